/*
 * Asks the static PPPWidget3Provider.modemScanner for a state and passes a non-null result to
 * VpnController; with no scanner set, nothing is requested.
 */
package de.brividex.pppwidget3;

/** Looks for a USB modem: PREPARED, PREPARING or NOMODEM; nothing while permission is asked. */
final class DevSearchTask implements Runnable {

  final PPPWidget3Provider owner;

  DevSearchTask(PPPWidget3Provider provider) {
    owner = provider;
  }

  @Override
  public void run() {
    ModemScanner scanner = PPPWidget3Provider.modemScanner;
    ConnectAction result = scanner == null ? null : scanner.scan();
    if (result != null) {
      VpnController.requestState(result);
    }
  }
}
