package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for Android's VPN tunnel, which Robolectric does not have: establish() gives the
 * service one end of a raw pseudo-terminal pair made by socat, and the network side here reads
 * and writes the other end. The addresses, routes and DNS servers the builder got are recorded.
 */
@Implements(VpnService.Builder.class)
public class TunnelStandIn {

  public static final List<String> config = Collections.synchronizedList(new ArrayList<String>());
  static final LinkedBlockingQueue<byte[]> fromApp = new LinkedBlockingQueue<>();
  static Process socat;
  static RandomAccessFile network;

  @RealObject VpnService.Builder builder;

  @Implementation
  protected VpnService.Builder addAddress(String address, int prefixLength) {
    // Any string and prefix length are recorded unchecked here and in addRoute and addDnsServer,
    // unlike Android, whose builder throws IllegalArgumentException for an address or prefix it
    // cannot accept.
    config.add("address " + address + "/" + prefixLength);
    return builder;
  }

  @Implementation
  protected VpnService.Builder addRoute(String address, int prefixLength) {
    config.add("route " + address + "/" + prefixLength);
    return builder;
  }

  @Implementation
  protected VpnService.Builder addDnsServer(String address) {
    config.add("dns " + address);
    return builder;
  }

  @Implementation
  protected ParcelFileDescriptor establish() throws Exception {
    // This stub always hands back a descriptor, unlike Android, where establish() returns null
    // when the app is not prepared or its VPN was revoked.
    close();
    File dir = Files.createTempDirectory("tunnel").toFile();
    socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/app",
        "pty,raw,echo=0,link=" + dir + "/net").start();
    File app = new File(dir, "app");
    File net = new File(dir, "net");
    for (int i = 0; i < 100 && !(app.exists() && net.exists()); i++) {
      Thread.sleep(20);
    }
    network = new RandomAccessFile(net, "rw");
    RandomAccessFile reading = network;
    new Thread(() -> {
      byte[] buffer = new byte[4096];
      try {
        for (int count; (count = reading.read(buffer)) > 0; ) {
          fromApp.add(Arrays.copyOf(buffer, count));
        }
      } catch (IOException e) {
        // the tunnel is gone
      }
    }, "tunnel network side").start();
    return ParcelFileDescriptor.open(app, ParcelFileDescriptor.MODE_READ_WRITE);
  }

  /** A packet into the tunnel, as from the network. */
  public static void write(byte[] packet) throws IOException {
    network.write(packet);
  }

  /** What the service wrote into the tunnel within timeoutMs, or null. */
  public static byte[] read(long timeoutMs) throws InterruptedException {
    return fromApp.poll(timeoutMs, TimeUnit.MILLISECONDS);
  }

  /** Ends the tunnel: both ends are hung up. */
  public static void close() {
    if (socat != null) {
      socat.destroy();
      socat = null;
    }
    fromApp.clear();
  }
}
