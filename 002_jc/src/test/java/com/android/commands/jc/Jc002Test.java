package com.android.commands.jc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.Intent;
import android.net.LinkProperties;
import android.net.wifi.WifiInfo;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import stubs.ActivityManagerStandIn;
import stubs.AppProcess;
import stubs.NumericAddresses;
import stubs.RealNetworkInfo;

/** What 002's jc does beyond 001's. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ActivityManagerStandIn.class, RealNetworkInfo.class, NumericAddresses.class})
public class Jc002Test {

  @Before
  public void clear() {
    ActivityManagerStandIn.broadcasts.clear();
  }

  @Test
  public void connectedTakesSixArguments() throws Exception {
    assertEquals(0, AppProcess.run(Jc::main, "connected", "19", "TypeError:", "10.0.0.2",
        "192.168.1.1", "8.8.8.8"));
    Intent state = (Intent) ActivityManagerStandIn.broadcasts.get(2)[0];
    LinkProperties link = state.getParcelableExtra("linkProperties");
    assertEquals(InetAddress.getByName("8.8.8.8"), link.getDnses().iterator().next());
  }

  @Test
  public void emptyRemoteAddressGivesWifiWithoutAddress() throws Exception {
    // An empty argument from the command line, not the interned "" of the code
    assertEquals(0, AppProcess.run(Jc::main, "connected", "19", "TypeError:", "10.0.0.2",
        new String(""), "8.8.8.8"));
    assertEquals(4, ActivityManagerStandIn.broadcasts.size());
    Intent state = (Intent) ActivityManagerStandIn.broadcasts.get(2)[0];
    assertEquals(0, ((WifiInfo) state.getParcelableExtra("wifiInfo")).getIpAddress());
  }

  /** An activity manager that turns every broadcast down, as for a caller without the right. */
  @Implements(value = ActivityManagerNative.class, isInAndroidSdk = false)
  public static class RefusingManager {
    @Implementation
    protected static IActivityManager getDefault() {
      return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
          new Class<?>[] {IActivityManager.class}, (proxy, method, args) -> {
            throw new SecurityException("Permission Denial: not allowed to send broadcast");
          });
    }
  }

  @Test
  @Config(shadows = RefusingManager.class)
  public void refusedBroadcastEndsWithFailure() throws Exception {
    assertEquals(1, AppProcess.run(Jc::main, "disconnected", "19"));
    assertTrue(ActivityManagerStandIn.broadcasts.isEmpty());
  }
}
