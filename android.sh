#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml): Capacitor from npm, the AARs' classes, the resources by aapt.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
t=target
rm -rf $t/aar $t/res $t/gen && mkdir -p $t/classes $t/gen $t/res $t/aar
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
pk=com.getcapacitor.android
for a in $t/aar-files/*.aar; do
  n=$(basename "$a" .aar) && d=$t/aar/$n
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $t/classes
  done
  if [ -d "$d/res" ]; then
    # aapt1 knows neither <id name=".."/> nor android:lStar (API 31).
    cp -r "$d/res" $t/res/$n
    find $t/res/$n -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)" *\/>/<item name="\1" type="id"\/>/g' \
      -e '/android:lStar/d' {} +
    res+=(-S $t/res/$n)
  fi
  [ -s "$d/R.txt" ] && pk=$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
# That framework-res predates API 34's foregroundServiceType="specialUse"; Robolectric reads the real manifest.
sed 's/ *android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > $t/aar/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/aar/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" --extra-packages $pk -J $t/gen -F $t/app.ap_
# The app's own R is the hand-written src/main/java/.../R.java; public.xml pins its ids.
rm $t/gen/vn/rendatix/caosukontum/xecongtac/R.java
