/*
 * Timer task that, once it fires, broadcasts a request for the PREPARED state to the widget
 * provider, whose AT step starts again with the modem echo check.
 */
package de.brividex.pppwidget3;

import java.util.TimerTask;

/** After a failed dial: the modem is initialised again. */
final class InitRequestTask extends TimerTask {

  final PPPWidget3Provider owner;

  InitRequestTask(PPPWidget3Provider provider) {
    owner = provider;
  }

  @Override
  public void run() {
    VpnController.requestState(ConnectAction.PREPARED);
  }
}
