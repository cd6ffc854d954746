/*
 * Binding callback with empty bodies: only the bind and its release matter, because releasing the
 * binding makes VpnServicePpp.onUnbind stop the service.
 */
package de.brividex.pppwidget3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** The helper activity's binding to a VPN service, released at once to tear the service down. */
final class VpnServiceConnection implements ServiceConnection {

  final PPPHelperActivity owner;

  VpnServiceConnection(PPPHelperActivity activity) {
    owner = activity;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {}

  @Override
  public void onServiceDisconnected(ComponentName name) {}
}
