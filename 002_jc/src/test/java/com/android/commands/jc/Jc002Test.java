/*
 * Runs 002's Jc::main under the same Robolectric shadows as JcTest and checks that connected
 * accepts six arguments, the last being a single DNS server. The static broadcast list is cleared
 * before each test.
 */
package com.android.commands.jc;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.LinkProperties;
import java.net.InetAddress;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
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
    // Index 2 relies on the broadcast order seen in JcTest, where the third broadcast is the
    // STATE_CHANGE carrying the link properties.
    Intent state = (Intent) ActivityManagerStandIn.broadcasts.get(2)[0];
    LinkProperties link = state.getParcelableExtra("linkProperties");
    assertEquals(InetAddress.getByName("8.8.8.8"), link.getDnses().iterator().next());
  }
}
