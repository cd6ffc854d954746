package com.android.commands.jc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stubs.ActivityManagerStandIn;
import stubs.AppProcess;
import stubs.NumericAddresses;
import stubs.RealNetworkInfo;

/** The jobs both versions of jc share: 002_jc runs these too. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ActivityManagerStandIn.class, RealNetworkInfo.class, NumericAddresses.class})
public class JcTest {

  @Before
  public void clear() {
    // The list is static and outlives each test, so without this a test would see earlier
    // broadcasts and every index would be off.
    ActivityManagerStandIn.broadcasts.clear();
  }

  // Returns the Intent of the index-th recorded broadcast after asserting its action and that its
  // recorded sticky flag equals sticky.
  static Intent sent(int index, String action, boolean sticky) {
    Object[] broadcast = ActivityManagerStandIn.broadcasts.get(index);
    Intent intent = (Intent) broadcast[0];
    assertEquals(action, intent.getAction());
    assertEquals(sticky, broadcast[1]);
    return intent;
  }

  @Test
  public void connectedAnnouncesWifiWithAddressesDnsAndProxy() throws Exception {
    // Exit status 0 alone proves nothing, because refused input also returns 0; the recorded
    // broadcasts below show the line was accepted.
    assertEquals(0, AppProcess.run(Jc::main, "connected", "19", "TypeError:", "10.0.0.2",
        "10.0.0.1", "8.8.8.8", "-p", "proxy.local:8080"));

    // Exactly four broadcasts, in this order: two sticky state changes, the STATE_CHANGE with the
    // network details, and an RSSI change.
    assertEquals(4, ActivityManagerStandIn.broadcasts.size());
    assertEquals(3, sent(0, "android.net.wifi.WIFI_STATE_CHANGED", true).getIntExtra("wifi_state", 0));
    assertEquals(11, sent(1, "android.net.wifi.WIFI_AP_STATE_CHANGED", true).getIntExtra("wifi_state", 0));
    // Registering a null receiver returns the current sticky Intent for the filter, so a non-null
    // result confirms the first broadcast stayed sticky.
    assertNotNull(RuntimeEnvironment.application.registerReceiver(null,
        new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED")));
    Intent state = sent(2, "android.net.wifi.STATE_CHANGE", false);
    NetworkInfo info = state.getParcelableExtra("networkInfo");
    assertEquals(NetworkInfo.State.CONNECTED, info.getState());
    // The extra info holds the name inside literal double quotes, whereas lc's test expects it
    // bare.
    assertEquals("\"PPPWIDGET\"", info.getExtraInfo());
    LinkProperties link = state.getParcelableExtra("linkProperties");
    assertEquals("tun0", link.getInterfaceName());
    assertEquals(InetAddress.getByName("10.0.0.2"), link.getAddresses().iterator().next());
    assertEquals(Arrays.asList(InetAddress.getByName("8.8.8.8")), new ArrayList<>(link.getDnses()));
    // proxy.local:8080 after -p is split at the colon into host and port.
    assertEquals("proxy.local", link.getHttpProxy().getHost());
    assertEquals(8080, link.getHttpProxy().getPort());
    WifiInfo wifi = state.getParcelableExtra("wifiInfo");
    assertEquals("E0:B9:A5:00:00:FF", wifi.getBSSID());
    assertEquals(0x0100000a, wifi.getIpAddress());
    assertEquals(-50, sent(3, "android.net.wifi.RSSI_CHANGED", false).getIntExtra("newRssi", 0));
  }

  @Test
  public void secondDnsAndNinthArgumentAsProxy() throws Exception {
    // With no -p, the sixth and seventh arguments become two DNS servers, the eighth is not
    // asserted on, and the ninth is read as the proxy.
    AppProcess.run(Jc::main, "connected", "19", "TypeError:", "10.0.0.2", "10.0.0.1",
        "8.8.8.8", "8.8.4.4", "ignored", "proxy.local");
    LinkProperties link = sent(2, "android.net.wifi.STATE_CHANGE", false).getParcelableExtra("linkProperties");
    assertEquals(Arrays.asList(InetAddress.getByName("8.8.8.8"), InetAddress.getByName("8.8.4.4")),
        new ArrayList<>(link.getDnses()));
    // The proxy has no port, so it gets 80.
    assertEquals(80, link.getHttpProxy().getPort());
  }

  @Test
  public void disconnectedAnnouncesDisconnectedWifi() throws Exception {
    // Only the command and 19: one broadcast, with no sticky state changes and no RSSI.
    assertEquals(0, AppProcess.run(Jc::main, "disconnected", "19"));
    assertEquals(1, ActivityManagerStandIn.broadcasts.size());
    Intent state = sent(0, "android.net.wifi.STATE_CHANGE", false);
    NetworkInfo info = state.getParcelableExtra("networkInfo");
    assertEquals(NetworkInfo.State.DISCONNECTED, info.getState());
    assertFalse(info.isAvailable());
    assertFalse(state.hasExtra("linkProperties"));
  }

  // An empty printed prefix matches any output, so then only the empty broadcast list is checked.
  static void assertRefused(String printed, String... args) throws Exception {
    assertEquals(0, AppProcess.run(Jc::main, args));
    assertTrue(AppProcess.output, AppProcess.output.startsWith(printed));
    assertTrue(ActivityManagerStandIn.broadcasts.isEmpty());
  }

  @Test
  public void mistakesAreRefusedWithoutBroadcasting() throws Exception {
    // Too few arguments, a second argument that is not all digits, an unknown command and
    // connected with five arguments each print the abort message; Error: in place of TypeError: is
    // refused with unchecked output.
    assertRefused("Parameters wrong, aborting", "connected");
    assertRefused("Parameters wrong, aborting", "disconnected", "nineteen");
    assertRefused("Parameters wrong, aborting", "disconnected", "19_x");
    assertRefused("Parameters wrong, aborting", "restart", "19");
    assertRefused("Parameters wrong, aborting", "connected", "19", "TypeError:", "10.0.0.2", "10.0.0.1");
    assertRefused("", "connected", "19", "Error:", "10.0.0.2", "10.0.0.1", "8.8.8.8", "8.8.4.4");
  }
}
