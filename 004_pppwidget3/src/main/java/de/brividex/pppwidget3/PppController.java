/*
 * Runs one step of the AT dialogue on a new thread for each start. setState picks the step, run
 * passes it to work with G.modemSession, and the state that work returns goes back through
 * VpnController.requestState, so each outcome leads to the next round. dial and hangUp are what
 * QmiController overrides; the base versions serve serial and NCM modems.
 */
package de.brividex.pppwidget3;

import android.util.Log;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The AT dialogue: modem reply and SIM check, the PIN, the dial and the NCM hang-up. */
class PppController implements Runnable {

  static final int TIMEOUT = 3000;
  static final int DIAL_TIMEOUT = 30000;

  /**
   * Volatile because setState runs on another thread than the run that reads it; UNDEFINED does no
   * work and requests nothing.
   */
  private volatile ConnectAction state = ConnectAction.UNDEFINED;
  private volatile boolean stopped = false;

  void setState(ConnectAction newState) {
    state = newState;
  }

  void start() {
    // Cleared before each thread starts, so stop silences only the run already going, and a later
    // start gets its answer through again.
    stopped = false;
    new Thread(this, "PppController").start();
  }

  void stop() {
    stopped = true;
  }

  @Override
  public void run() {
    ConnectAction next;
    try {
      next = work(state, G.modemSession);
    } catch (IOException e) {
      Log.w("PPPWidget3", "Modem dialogue failed: " + e);
      // A failed exchange is only logged and then mapped by step: a dial becomes DIAL_FAIL, a
      // hang-up ends without a request, anything else becomes NOREPLY.
      next = state == ConnectAction.DIALLING ? ConnectAction.DIAL_FAIL
          : state == ConnectAction.DISCONNECTING ? null : ConnectAction.NOREPLY;
    }
    // stop suppresses only the result; commands already sent stay sent.
    if (!stopped && next != null) {
      VpnController.requestState(next);
    }
  }

  /** The state that follows the work of state, or null when none follows. */
  ConnectAction work(ConnectAction state, ModemSession session) throws IOException {
    switch (state) {
      case PREPARED:
        // The echo is switched off first; a reply without OK counts as no answer, and the SIM
        // isn't asked.
        if (!session.command("ATE0", TIMEOUT).contains("OK")) {
          return ConnectAction.NOREPLY;
        }
        return simState(session);
      case UNLOCKING:
        // endsWith requires the reply to finish with OK. Otherwise the SIM is asked again, which
        // after a wrong PIN gives LOCKED with the retry count lowered.
        if (session.command("AT+CPIN=\"" + G.enteredPin + "\"", TIMEOUT).endsWith("OK")) {
          return ConnectAction.UNLOCKED;
        }
        return simState(session);
      case DIALLING:
        return dial(session);
      case DISCONNECTING:
        hangUp(session);
        return null;
      default:
        return null;
    }
  }

  /** UNLOCKED, LOCKED with the retries in G.pinRetryInfo, or NOSIM. */
  static ConnectAction simState(ModemSession session) throws IOException {
    // READY wins over everything else; a reply without "SIM PIN", including the empty reply of a
    // silent modem, counts as NOSIM.
    String reply = session.command("AT+CPIN?", TIMEOUT);
    if (reply.contains("READY")) {
      return ConnectAction.UNLOCKED;
    }
    if (!reply.contains("SIM PIN")) {
      return ConnectAction.NOSIM;
    }
    // The quotes around SIM PIN are optional. Example: the reply +CPINR: "SIM PIN",3,10 gives "3",
    // and a reply that doesn't match leaves "?".
    Matcher retries = Pattern.compile("\\+CPINR: *\"?SIM PIN\"?, *(\\d+)")
        .matcher(session.command("AT+CPINR=\"SIM PIN\"", TIMEOUT));
    G.pinRetryInfo = retries.find() ? retries.group(1) : "?";
    return ConnectAction.LOCKED;
  }

  /** BUILDING once the modem has dialled, else DIAL_FAIL. */
  ConnectAction dial(ModemSession session) throws IOException {
    ModemType type = G.connection.getModemType();
    // NCM modems dial with a single command whose reply must end in OK; no CONNECT is awaited.
    if (type == ModemType.NCM || type == ModemType.HUAWEI_NCM) {
      return session.command("AT^NDISDUP=1,1,\"" + G.apn + "\"", DIAL_TIMEOUT).endsWith("OK")
          ? ConnectAction.BUILDING : ConnectAction.DIAL_FAIL;
    }
    // The reply to setting context 1's APN is ignored; the dial then waits up to 30 seconds for
    // CONNECT.
    session.command("AT+CGDCONT=1,\"IP\",\"" + G.apn + "\"", TIMEOUT);
    return session.command("ATD" + G.dialNumber, DIAL_TIMEOUT).contains("CONNECT")
        ? ConnectAction.BUILDING : ConnectAction.DIAL_FAIL;
  }

  /**
   * Sent whatever the modem type is; work returns null after it, so the reply has no effect on the
   * state.
   */
  void hangUp(ModemSession session) throws IOException {
    session.command("AT^NDISDUP=1,0", TIMEOUT);
  }
}
