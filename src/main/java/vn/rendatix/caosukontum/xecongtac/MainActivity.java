/*
 * Capacitor entry activity registering two native plugins, which must happen before super.onCreate
 * starts the bridge.
 */
package vn.rendatix.caosukontum.xecongtac;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(XePlugin.class);
    registerPlugin(ApkInstallerPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
