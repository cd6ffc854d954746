/*
 * Static helpers shared by the widget parts. loadProfile copies the stored preferences into G's
 * fields, requestState turns a state into a broadcast to PPPWidget3Provider, and getMode and
 * stopService inspect and stop the two VPN services through VpnServicePpp.instance.
 */
package de.brividex.pppwidget3;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** Profile, state requests and the VPN services, for the provider, the activity and the tasks. */
final class VpnController {

  private VpnController() {}

  /** The profile and options into G; false when the profile can't be dialled. */
  static boolean loadProfile() {
    // Without a context no preferences can be read, and G's fields keep their old values.
    if (G.context == null) {
      return false;
    }
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(G.context);
    G.profileName = prefs.getString("profileName", "");
    G.apn = prefs.getString("apn", "");
    G.dialNumber = prefs.getString("dialNumber", "");
    G.user = prefs.getString("user", "");
    G.password = prefs.getString("password", "");
    G.dialOnStart = prefs.getBoolean("dialOnStart", false);
    G.reconnectOnFail = prefs.getBoolean("reconnectOnFail", false);
    G.ecmEnabled = prefs.getBoolean("ecmEnabled", false);
    // Only a profile name and a dial number are required, so an empty APN still counts as
    // dialable.
    return !G.profileName.isEmpty() && !G.dialNumber.isEmpty();
  }

  static void refreshProfile() {
    // The dialable flag is dropped here; callers that need it call loadProfile.
    loadProfile();
  }

  /** Hands a new state to the widget provider. */
  static void requestState(ConnectAction state) {
    // An explicit intent to the provider class, so only the provider receives it; its receiver
    // runs on the main thread whatever thread calls this.
    Intent intent = new Intent(G.context, PPPWidget3Provider.class);
    intent.setAction("ActionStateChange");
    intent.putExtra("newState", state);
    G.context.sendBroadcast(intent);
  }

  /** An ECM modem is disconnected on its own page: ask first. */
  static void handleEcmButton() {
    Intent intent = new Intent(G.context, PPPHelperActivity.class);
    intent.setAction("ActionDisconnectAlert");
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    G.context.startActivity(intent);
  }

  static void setConnected(boolean connected) {
    G.connected = connected;
  }

  /** Forgets the link's addresses once the connection is stopped. */
  static void cleanup() {
    setConnected(false);
    G.localAddress = "";
    G.dnsServers = new String[] {"", ""};
  }

  /** 0 no VPN service runs, 1 VpnServicePpp, 2 VpnServiceEther. */
  static int getMode() {
    // VpnServiceEther extends VpnServicePpp and overrides mode, so this one instance field covers
    // both services.
    return VpnServicePpp.instance == null ? 0 : VpnServicePpp.instance.mode();
  }

  /** Stops the VPN service other than the one of mode. */
  static void stopService(int mode) {
    if (G.context == null) {
      return;
    }
    // Example: stopService(0) stops both services, stopService(1) keeps the PPP one and
    // stopService(2) keeps the Ether one.
    if (mode != 1) {
      G.context.stopService(new Intent(G.context, VpnServicePpp.class));
    }
    if (mode != 2) {
      G.context.stopService(new Intent(G.context, VpnServiceEther.class));
    }
  }
}
