package com.android.commands.lc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Messenger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubs.AppProcess;
import stubs.ConnectivityStandIn;
import stubs.LcHost;
import stubs.NumericAddresses;
import stubs.RealNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ConnectivityStandIn.class, RealNetworkInfo.class, NumericAddresses.class})
public class LcTest {

  @Before
  public void clear() {
    // calls is static, so each test has to start from an empty record.
    ConnectivityStandIn.calls.clear();
  }

  @Test
  public void connectedRegistersOneAgentAndEndsWithoutTun0() throws Exception {
    assertEquals(0, LcHost.run("connected", "21", "TypeError:", "10.0.0.2", "10.0.0.1",
        "8.8.8.8", "8.8.4.4", "x", "proxy.local:3128"));

    assertEquals(1, ConnectivityStandIn.calls.size());
    assertEquals("registerNetworkAgent", ConnectivityStandIn.calls.get(0)[0]);
    // The recorded arguments by position are a Messenger, the NetworkInfo, the LinkProperties, the
    // NetworkCapabilities and the integer 10.
    Object[] args = (Object[]) ConnectivityStandIn.calls.get(0)[1];
    assertTrue(args[0] instanceof Messenger);
    NetworkInfo info = (NetworkInfo) args[1];
    assertEquals(NetworkInfo.State.CONNECTED, info.getState());
    // Unlike jc, the extra info has no surrounding quotes.
    assertEquals("PPPWIDGET", info.getExtraInfo());
    LinkProperties link = (LinkProperties) args[2];
    assertEquals(Arrays.asList(InetAddress.getByName("10.0.0.2")), link.getAddresses());
    assertEquals(Arrays.asList(InetAddress.getByName("8.8.8.8"), InetAddress.getByName("8.8.4.4")),
        new ArrayList<>(link.getDnsServers()));
    // The MTU of 1492 comes from none of the arguments, so lc sets it by itself.
    assertEquals(1492, link.getMtu());
    assertEquals("proxy.local", link.getHttpProxy().getHost());
    assertEquals(3128, link.getHttpProxy().getPort());
    assertTrue(((NetworkCapabilities) args[3]).hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
    assertEquals(10, args[4]);
  }

  @Test
  public void emptyDnsIsSkippedAndProxyFollowsFlag() throws Exception {
    // An empty sixth argument yields no DNS server, and -p proxy.local without a port gets port
    // 80.
    LcHost.run("connected", "21", "TypeError:", "10.0.0.2", "10.0.0.1", "", "-p", "proxy.local");
    LinkProperties link = (LinkProperties) ((Object[]) ConnectivityStandIn.calls.get(0)[1])[2];
    assertTrue(link.getDnsServers().isEmpty());
    assertEquals(80, link.getHttpProxy().getPort());
  }

  static void assertRefused(String printed, String... args) throws Exception {
    // As in JcTest, refusal still exits with 0; an empty printed prefix leaves only the check that
    // nothing was registered.
    assertEquals(0, LcHost.run(args));
    assertTrue(AppProcess.output, AppProcess.output.startsWith(printed));
    assertTrue(ConnectivityStandIn.calls.isEmpty());
  }

  @Test
  public void mistakesAreRefusedWithoutRegistering() throws Exception {
    // disconnected, which jc accepts, is refused here, as is connected with six arguments, which
    // 002's jc accepts.
    assertRefused("Parameters wrong, aborting", "connected");
    assertRefused("Parameters wrong, aborting", "connected", "twentyone");
    assertRefused("", "connected", "21", "Error:", "10.0.0.2", "10.0.0.1", "8.8.8.8", "8.8.4.4");
    assertRefused("Parameters wrong, aborting", "disconnected", "21");
    assertRefused("Parameters wrong, aborting", "connected", "21", "TypeError:", "10.0.0.2", "10.0.0.1", "8.8.8.8");
  }
}
