/*
 * Runs lc on its own thread, then prints the status and the recorded connectivity calls.
 */
package stubs;

import com.android.commands.lc.Lc;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Host runner, a stand-in for app_process on a rooted Android 5 device: runs lc with the
 * arguments in -Dargs on a thread of its own inside Robolectric and prints the exit status and
 * what the connectivity service received. lc stays while /sys/class/net/tun0 exists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ConnectivityStandIn.class, RealNetworkInfo.class, NumericAddresses.class})
public class LcHost {
  @Test
  public void start() throws Exception {
    System.out.println("lc exit status: " + run(System.getProperty("args", "").trim().split("\\s+")));
    for (Object[] call : ConnectivityStandIn.calls) {
      System.out.println("connectivity service: " + call[0]);
      for (Object argument : (Object[]) call[1]) {
        System.out.println("  " + argument);
      }
    }
    if (!new java.io.File("/sys/class/net/tun0").exists()) {
      System.out.println("lc ended: /sys/class/net/tun0 is absent");
    }
  }

  /** Runs lc as app_process does, on its own main thread; the exit status. */
  public static int run(String... args) throws Exception {
    // Stays -1 when an Error other than Exit ends the thread, since only Exception is caught.
    int[] status = {-1};
    Exception[] failure = {null};
    Thread main = new Thread(() -> {
      try {
        status[0] = AppProcess.run(Lc::main, args);
      } catch (Exception e) {
        failure[0] = e;
      }
    }, "main");
    main.start();
    main.join();
    if (failure[0] != null) {
      throw failure[0];
    }
    return status[0];
  }
}
