/*
 * Builds the Android VPN tunnel from G.localAddress and G.dnsServers, then runs two threads. run
 * copies tunnel packets through wrap onto link, and fromModem reads link, splits what arrives with
 * unwrap and writes the packets into the tunnel. mode, link, wrap and unwrap are the hooks
 * VpnServiceEther overrides. Clearing running in onDestroy is what ends both loops.
 */
package de.brividex.pppwidget3;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The VPN of SERIAL and BT modems: a tunnel with the addresses that PPP brought into G, its
 * packets passed to and from the modem in PPP frames.
 */
public class VpnServicePpp extends VpnService implements Runnable {

  /**
   * Set in onCreate and cleared in onDestroy; VpnController.getMode reads it to tell which service
   * is running.
   */
  static VpnServicePpp instance;

  private ParcelFileDescriptor tunnel;
  /**
   * Blocks a second start and stops both threads; volatile because onDestroy clears it on another
   * thread than the loops.
   */
  private volatile boolean running = false;
  /**
   * Keeps partial frames between feeds, so a frame split across two link reads is still joined;
   * only the modem-to-tunnel thread uses it.
   */
  private final BtSerialController.Deframer deframer = new BtSerialController.Deframer();

  int mode() {
    return 1;
  }

  /** The connection that carries the data. */
  ModemConnection link() {
    return G.connection;
  }

  /** A packet from the tunnel as the link carries it. */
  byte[] wrap(byte[] packet) {
    return BtSerialController.frame(BtSerialController.IP, packet);
  }

  /** The packets in what the link brought; LCP echoes are answered on the way. */
  List<byte[]> unwrap(byte[] data, int count) throws IOException {
    List<byte[]> packets = new ArrayList<>();
    for (byte[] frame : deframer.feed(data, count)) {
      // The first two bytes are the protocol number, big-endian, and the payload follows them.
      // Example: a frame starting 0, 0x21 gives 0x21, and its payload is everything from byte 2
      // on.
      int protocol = (frame[0] & 0xff) << 8 | frame[1] & 0xff;
      if (protocol == BtSerialController.IP) {
        packets.add(Arrays.copyOfRange(frame, 2, frame.length));
      } else if (protocol == BtSerialController.LCP && frame[2] == BtSerialController.ECHO_REQ) {
        link().write(BtSerialController.frame(BtSerialController.LCP, BtSerialController.packet(
            BtSerialController.ECHO_REPLY, frame[3], new byte[] {0, 0, 0, 0})));
      }
    }
    return packets;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A repeated start while the loops run is ignored, so the tunnel and its threads exist only
    // once.
    if (running) {
      return START_NOT_STICKY;
    }
    // A /32 address and a route of prefix length 0 send all IPv4 traffic into the tunnel.
    Builder builder = new Builder().setSession(getString(R.string.app_name))
        .addAddress(G.localAddress, 32).addRoute("0.0.0.0", 0).setMtu(1500);
    for (String dns : G.dnsServers) {
      // Empty entries, as cleanup leaves them, are skipped.
      if (!dns.isEmpty()) {
        builder.addDnsServer(dns);
      }
    }
    tunnel = builder.establish();
    // establish gives null when the app isn't prepared as the VPN; the service then stops without
    // marking the connection.
    if (tunnel == null) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // running is set before the threads start, or both loops would end on their first check.
    running = true;
    new Thread(this, "tunnel to modem").start();
    new Thread(this::fromModem, "modem to tunnel").start();
    // CONNECTED is requested only once the tunnel and both threads exist.
    VpnController.setConnected(true);
    VpnController.requestState(ConnectAction.CONNECTED);
    return START_NOT_STICKY;
  }

  /** Tunnel to modem. */
  @Override
  public void run() {
    // Each read of the tunnel descriptor yields one packet, and 2048 bytes hold a packet of the
    // 1500-byte MTU.
    byte[] buffer = new byte[2048];
    try (FileInputStream in = new FileInputStream(tunnel.getFileDescriptor())) {
      int count;
      // A read of 0 or less ends the loop, just as a cleared running flag does.
      while (running && (count = in.read(buffer)) > 0) {
        link().write(wrap(Arrays.copyOf(buffer, count)));
      }
    } catch (IOException | RuntimeException e) {
      Log.i("PPPWidget3", "Tunnel closed: " + e);
    }
  }

  /** Modem to tunnel; a link that is closed or gone ends the service. */
  private void fromModem() {
    byte[] buffer = new byte[4096];
    try (FileOutputStream out = new FileOutputStream(tunnel.getFileDescriptor())) {
      while (running) {
        // Each read waits at most 100 ms, so the running flag is checked at least that often.
        for (byte[] packet : unwrap(buffer, link().read(buffer, 100))) {
          out.write(packet);
        }
      }
    } catch (IOException | RuntimeException e) {
      Log.i("PPPWidget3", "Modem link closed: " + e);
      // Only an end while still running clears the connected flag and stops the service; during
      // onDestroy running is already false.
      if (running) {
        VpnController.setConnected(false);
        stopSelf();
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // The system's VPN binding gets VpnService's own binder; any other bind, such as the helper
    // activity's, gets a plain Binder.
    return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : new Binder();
  }

  /** Bound and released by the helper activity's ActionStopService: the VPN is torn down. */
  @Override
  public boolean onUnbind(Intent intent) {
    // Returning false means onRebind isn't called; once all clients have unbound, the service
    // stops.
    stopSelf();
    return false;
  }

  @Override
  public void onRevoke() {
    // After the VPN is revoked the service stops and DISCONNECTING is requested, the state whose
    // AT step hangs up the modem.
    stopSelf();
    VpnController.requestState(ConnectAction.DISCONNECTING);
  }

  @Override
  public void onDestroy() {
    // Clearing running before the tunnel is closed makes both loops stop at their next check.
    running = false;
    try {
      if (tunnel != null) {
        tunnel.close();
      }
    } catch (IOException e) {
      Log.w("PPPWidget3", "Tunnel close failed: " + e);
    }
    // Cleared last, so getMode reports 0 only after the tunnel has been closed.
    instance = null;
    super.onDestroy();
  }
}
