/*
 * Runs jc, then prints what ActivityManagerStandIn recorded; unlike app_process, an empty -Dargs
 * gives jc one empty-string argument, since splitting "" yields [""].
 */
package stubs;

import android.content.Intent;
import android.net.NetworkUtils;
import android.net.wifi.WifiInfo;
import com.android.commands.jc.Jc;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Host runner, a stand-in for app_process on a rooted Android 4.4 device: runs jc with the
 * arguments in -Dargs inside Robolectric and prints the exit status and what the system received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ActivityManagerStandIn.class, RealNetworkInfo.class, NumericAddresses.class})
public class JcHost {
  @Test
  public void start() throws Exception {
    int status = AppProcess.run(Jc::main, System.getProperty("args", "").trim().split("\\s+"));
    System.out.println("jc exit status: " + status);
    for (Object[] broadcast : ActivityManagerStandIn.broadcasts) {
      print((Intent) broadcast[0], (Boolean) broadcast[1]);
    }
  }

  static void print(Intent intent, boolean sticky) {
    System.out.println("broadcast " + intent.getAction() + (sticky ? " (sticky)" : ""));
    for (String key : intent.getExtras().keySet()) {
      Object value = intent.getExtras().get(key);
      System.out.println("  " + key + ": " + value + (value instanceof WifiInfo
          ? " IP: " + NetworkUtils.intToInetAddress(((WifiInfo) value).getIpAddress()) : ""));
    }
  }
}
