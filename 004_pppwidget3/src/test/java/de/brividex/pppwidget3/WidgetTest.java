package de.brividex.pppwidget3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.ModemStandIn;
import stubs.TunnelStandIn;
import stubs.WidgetHost;

/** The widget's jobs behind the licence check, with the stand-in modem. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ModemStandIn.UsbLink.class, ModemStandIn.UsbPermission.class,
    ModemStandIn.BtLink.class, TunnelStandIn.class, WidgetHost.Launcher.class})
public class WidgetTest {

  /** The app's static state as a new process has it; the sandbox keeps it between tests. */
  @Before
  public void newProcess() throws Exception {
    for (Class<?> type : new Class<?>[] {G.class, PPPWidget3Provider.class}) {
      for (Field field : type.getDeclaredFields()) {
        if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
          field.setAccessible(true);
          field.set(null, field.getType() == boolean.class ? false : field.getType() == int.class ? 0 : null);
        }
      }
    }
    G.btAddress = G.pinRetryInfo = G.enteredPin = G.localAddress = G.modemAddress = "";
    G.dnsServers = new String[] {"", ""};
    G.connectionState = ConnectAction.UNDEFINED;
    G.pppDown = true;
    VpnServicePpp.instance = null;
    BtSerialController.buildTimeout = 10000;
    G.licensed = true;
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("profileName", "Home").putString("apn", "internet").putString("dialNumber", "*99#").commit();
  }

  @After
  public void unplug() {
    TunnelStandIn.close();
  }

  static void await(ConnectAction state) {
    WidgetHost.settle(() -> G.connectionState == state, 10000);
    assertEquals(state, G.connectionState);
  }

  static ModemStandIn start(String modem) {
    ModemStandIn standIn = new ModemStandIn(modem);
    standIn.attach();
    WidgetHost.step("place");
    return standIn;
  }

  @Test
  public void withoutLicenceTheStartEndsInTheRefusal() {
    G.licensed = false;
    start("");
    WidgetHost.settle(() -> false, 1000);
    assertEquals(ConnectAction.CHECKACCESS, G.connectionState);
    assertEquals("checking | Detect Activate (greyed) Configure (greyed)", WidgetHost.widget());
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.d_error_lic_no),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
  }

  @Test
  public void serialModemDialsConnectsCarriesPacketsAndDisconnects() throws Exception {
    ModemStandIn modem = start("pap,user=u,password=p");
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("user", "u").putString("password", "p").commit();
    await(ConnectAction.UNLOCKED);
    assertEquals("down | Detect Activate Configure", WidgetHost.widget());

    WidgetHost.step("activate");
    await(ConnectAction.CONNECTED);
    assertEquals("connected | Detect Deactivate Configure (greyed)", WidgetHost.widget());
    assertTrue(modem.commands.contains("ATD*99#"));
    assertEquals("10.64.0.2", G.localAddress);
    assertTrue(TunnelStandIn.config.contains("dns 10.11.12.14"));
    byte[] packet = {0x45, 0, 0, 20, 1, 2, 0x7e, 0x7d, 3, 4};
    TunnelStandIn.write(packet);
    WidgetHost.settle(() -> !modem.packets.isEmpty(), 3000);
    assertArrayEquals(packet, modem.packets.get(0));
    modem.sendPacket(packet);
    assertArrayEquals(packet, TunnelStandIn.read(3000));

    WidgetHost.step("activate");
    await(ConnectAction.PPP_DOWN);
    WidgetHost.settle(() -> VpnServicePpp.instance == null, 3000);
    assertEquals(0, VpnController.getMode());
    assertTrue(modem.commands.contains("ATH"));
  }
}
