/*
 * Runs one AT exchange on its own thread, chosen by the state set beforehand. In BUILDING it reads
 * the data context's addresses into G and requests PPP_UP or BUILD_FAIL; in DISCONNECTING it sends
 * AT+CGACT=0,1 and reports nothing. complete suppresses a report arriving after it, and start
 * clears that mark.
 */
package de.brividex.pppwidget3;

import android.util.Log;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The data link of ECM, NCM, HUAWEI_NCM and QMI modems: its addresses from the modem (BUILDING),
 * and the ECM data link ended (DISCONNECTING).
 */
final class EcmController implements Runnable {

  /** +CGCONTRDP: cid,bearer,"apn","address.mask","gateway","dns1","dns2" */
  static final Pattern CONTEXT = Pattern.compile(
      "\\+CGCONTRDP: *\\d+, *\\d+, *\"[^\"]*\", *\"(\\d+\\.\\d+\\.\\d+\\.\\d+)[.0-9]*\", *\"([.0-9]*)\""
      + "(?:, *\"([.0-9]*)\")?(?:, *\"([.0-9]*)\")?");

  /**
   * Volatile because setState and start run on another thread than run; setState must precede
   * start for run to see the new state.
   */
  private volatile ConnectAction state = ConnectAction.BUILDING;
  private volatile boolean completed = false;

  void setState(ConnectAction newState) {
    state = newState;
  }

  void start() {
    completed = false;
    new Thread(this, "EcmController").start();
  }

  /** The link is up: nothing more to report. */
  void complete() {
    completed = true;
  }

  @Override
  public void run() {
    // Uses the shared G.modemSession when there is one, else a new session on G.modem.
    ModemSession session = G.modemSession != null ? G.modemSession : new ModemSession(G.modem);
    ConnectAction next = null;
    try {
      if (state == ConnectAction.BUILDING) {
        next = readAddresses(session.command("AT+CGCONTRDP=1", PppController.TIMEOUT))
            ? ConnectAction.PPP_UP : ConnectAction.BUILD_FAIL;
      } else if (state == ConnectAction.DISCONNECTING) {
        session.command("AT+CGACT=0,1", PppController.TIMEOUT);
      }
    } catch (IOException e) {
      Log.w("PPPWidget3", "Data link failed: " + e);
      // An I/O failure is BUILD_FAIL while building and silent while disconnecting.
      next = state == ConnectAction.BUILDING ? ConnectAction.BUILD_FAIL : null;
    }
    if (next != null && !completed) {
      VpnController.requestState(next);
    }
  }

  /** The addresses of a +CGCONTRDP reply into G; false when it has none. */
  static boolean readAddresses(String reply) {
    Matcher m = CONTEXT.matcher(reply);
    if (!m.find()) {
      return false;
    }
    G.localAddress = m.group(1);
    G.modemAddress = m.group(2);
    G.dnsServers = new String[] {m.group(3) == null ? "" : m.group(3), m.group(4) == null ? "" : m.group(4)};
    return true;
  }
}
