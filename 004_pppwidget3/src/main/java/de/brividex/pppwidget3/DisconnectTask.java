/*
 * Runs owner.stopConnection, then, for a SERIAL or BT modem with a G.modemSession, sends the
 * escape and hang-up commands. PPP_DOWN is requested in every case, even when hanging up failed.
 */
package de.brividex.pppwidget3;

import android.util.Log;
import java.io.IOException;

/** Stops the connection, hangs the modem up, then PPP_DOWN. */
final class DisconnectTask implements Runnable {

  final PPPWidget3Provider owner;

  DisconnectTask(PPPWidget3Provider provider) {
    owner = provider;
  }

  @Override
  public void run() {
    owner.stopConnection();
    ModemConnection connection = G.connection;
    if (connection != null && G.modemSession != null
        && (connection.getModemType() == ModemType.SERIAL || connection.getModemType() == ModemType.BT)) {
      try {
        // A second of silence before +++ lets the modem take it as an escape and not as data; each
        // command waits up to PppController.TIMEOUT.
        Thread.sleep(1000);
        G.modemSession.command("+++", PppController.TIMEOUT);
        G.modemSession.command("ATH", PppController.TIMEOUT);
      } catch (IOException | InterruptedException e) {
        Log.w("PPPWidget3", "Hang-up failed: " + e);
      }
    }
    VpnController.requestState(ConnectAction.PPP_DOWN);
  }
}
