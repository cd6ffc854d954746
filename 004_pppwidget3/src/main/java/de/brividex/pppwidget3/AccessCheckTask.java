/*
 * Asks su for the user id on the running thread and writes the answer to G before handing
 * VpnController the next state. checkingAccess is cleared and modemReady set before the request is
 * made.
 */
package de.brividex.pppwidget3;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** Root check: "su -c id" answering uid=0 makes the modem usable (DEVSEARCH), else NOROOT. */
final class AccessCheckTask implements Runnable {

  final PPPWidget3Provider owner;

  AccessCheckTask(PPPWidget3Provider provider) {
    owner = provider;
  }

  @Override
  public void run() {
    String reply = "";
    try {
      Process su = Runtime.getRuntime().exec(new String[] {"su", "-c", "id"});
      // Only the first line is read; readLine gives null when su prints nothing, and the null
      // check below treats that as no root.
      reply = new BufferedReader(new InputStreamReader(su.getInputStream())).readLine();
      su.waitFor();
    } catch (Exception e) {
      // no su: no root
    }
    G.checkingAccess = false;
    G.modemReady = reply != null && reply.contains("uid=0");
    VpnController.requestState(G.modemReady ? ConnectAction.DEVSEARCH : ConnectAction.NOROOT);
  }
}
