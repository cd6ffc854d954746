/*
 * Keeps PppController's echo, SIM and PIN steps and swaps the dial and the hang-up for a data-call
 * command pair, where success means a final OK rather than CONNECT.
 */
package de.brividex.pppwidget3;

import java.io.IOException;

/** The AT dialogue of a QMI modem, whose data call is started and stopped by AT command. */
final class QmiController extends PppController {

  @Override
  ConnectAction dial(ModemSession session) throws IOException {
    session.command("AT+CGDCONT=1,\"IP\",\"" + G.apn + "\"", TIMEOUT);
    return session.command("AT$QCRMCALL=1,1", DIAL_TIMEOUT).endsWith("OK")
        ? ConnectAction.BUILDING : ConnectAction.DIAL_FAIL;
  }

  @Override
  void hangUp(ModemSession session) throws IOException {
    session.command("AT$QCRMCALL=0,1", TIMEOUT);
  }
}
