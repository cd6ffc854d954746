/*
 * Runs one scan; a null scanner counts as no modem, so the Bluetooth start still runs through the
 * helper activity.
 */
package de.brividex.pppwidget3;

import android.content.Intent;

/** The search the Detect button asks for: a USB modem, else Bluetooth through the helper activity. */
final class ManSearchTask implements Runnable {

  final PPPWidget3Provider owner;

  ManSearchTask(PPPWidget3Provider provider) {
    owner = provider;
  }

  @Override
  public void run() {
    ModemScanner scanner = PPPWidget3Provider.modemScanner;
    ConnectAction result = scanner == null ? ConnectAction.NOMODEM : scanner.scan();
    if (result == ConnectAction.NOMODEM) {
      G.context.startActivity(new Intent(G.context, PPPHelperActivity.class)
          .setAction("StartBluetooth").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } else if (result != null) {
      VpnController.requestState(result);
    }
  }
}
