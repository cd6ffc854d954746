/*
 * Robolectric tests that drive the widget end to end through WidgetHost steps and the ModemStandIn
 * modem, checking the reached G.connectionState, the widget text, the dialogs, the AT commands
 * sent and the packets carried. A few tests call the framing and parsing helpers directly.
 * newProcess resets static state before each test and unplug stops the connection and its threads
 * afterwards, so one test's connection never leaks into the next.
 */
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
    // Every static non-final field of G and PPPWidget3Provider is set by reflection to false, 0 or
    // null; a static primitive of another type, such as long, would make set throw, so only these
    // kinds may be added there.
    for (Class<?> type : new Class<?>[] {G.class, PPPWidget3Provider.class}) {
      for (Field field : type.getDeclaredFields()) {
        if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
          field.setAccessible(true);
          field.set(null, field.getType() == boolean.class ? false : field.getType() == int.class ? 0 : null);
        }
      }
    }
    // The blanket reset nulled these, so they get the values a fresh start has; the two empty DNS
    // entries are skipped by onStartCommand.
    G.btAddress = G.pinRetryInfo = G.enteredPin = G.dialNumber = G.localAddress = G.modemAddress = "";
    G.dnsServers = new String[] {"", ""};
    G.connectionState = ConnectAction.UNDEFINED;
    G.pppDown = true;
    VpnServicePpp.instance = null;
    // buildTimeout is static and one test lowers it, so it is restored here.
    BtSerialController.buildTimeout = 10000;
    // Licensed by default so the tests reach the steps after the licence check; the refusal test
    // clears it.
    G.licensed = true;
    // commit, not apply, so the profile is stored before the widget reads it; a profile name and a
    // dial number pass loadProfile's check.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("profileName", "Home").putString("apn", "internet").putString("dialNumber", "*99#").commit();
  }

  /** The process ends: a VPN service left running stops its threads, and so do the controllers. */
  @After
  public void unplug() {
    G.connected = false; // the service is stopped below, not through the helper activity
    new PPPWidget3Provider().stopConnection();
    if (VpnServicePpp.instance != null) {
      // Called directly so that running and instance are cleared and both tunnel threads end
      // before the next test.
      VpnServicePpp.instance.onDestroy();
    }
    TunnelStandIn.close();
  }

  // The assert after the wait makes a timeout fail with the state that was actually reached.
  static void await(ConnectAction state) {
    WidgetHost.settle(() -> G.connectionState == state, 10000);
    assertEquals(state, G.connectionState);
  }

  // Attaches a modem with the given settings and then places the widget.
  static ModemStandIn start(String modem) {
    ModemStandIn standIn = new ModemStandIn(modem);
    standIn.attach();
    WidgetHost.step("place");
    return standIn;
  }

  // Without a licence the start stays at CHECKACCESS with Activate and Configure greyed, and the
  // refusal alert from LicenseFetchTask is the latest dialog.
  @Test
  public void withoutLicenceTheStartEndsInTheRefusal() {
    G.licensed = false;
    start("");
    // A condition that is never true makes settle wait the full second, giving any wrong later
    // state time to show up.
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
    // The packet holds 0x7e and 0x7d, bytes the PPP framing must escape on the way out and restore
    // on the way in.
    byte[] packet = {0x45, 0, 0, 20, 1, 2, 0x7e, 0x7d, 3, 4};
    TunnelStandIn.write(packet);
    WidgetHost.settle(() -> !modem.packets.isEmpty(), 3000);
    assertArrayEquals(packet, modem.packets.get(0));
    modem.sendPacket(packet);
    assertArrayEquals(packet, TunnelStandIn.read(3000));

    // A second activate disconnects: PPP_DOWN, the VPN service gone, getMode 0 and ATH sent.
    WidgetHost.step("activate");
    await(ConnectAction.PPP_DOWN);
    WidgetHost.settle(() -> VpnServicePpp.instance == null, 3000);
    assertEquals(0, VpnController.getMode());
    assertTrue(modem.commands.contains("ATH"));

    // A third activate dials again, so a disconnect must leave the modem ready; ATD then appears
    // exactly twice.
    WidgetHost.step("activate");
    await(ConnectAction.CONNECTED);
    assertEquals(2, java.util.Collections.frequency(modem.commands, "ATD*99#"));
  }

  // Same wait for any condition; asserting it after settle turns a timeout into a failure.
  static void await(java.util.function.BooleanSupplier done) {
    WidgetHost.settle(done, 10000);
    assertTrue(done.getAsBoolean());
  }

  // String.valueOf turns a null message into text, so the comparison fails cleanly instead of
  // throwing.
  static String dialogMessage() {
    return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
  }

  @Test
  public void connectAndDisconnectActionsFromOtherApps() {
    start("");
    await(ConnectAction.UNLOCKED);
    // The connect and disconnect broadcasts reach CONNECTED and PPP_DOWN without any widget step.
    RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent("de.brividex.pppwidget3.ACTION_CONNECT"));
    await(ConnectAction.CONNECTED);
    RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent("de.brividex.pppwidget3.ACTION_DISCONNECT"));
    await(ConnectAction.PPP_DOWN);
  }

  // A wrong PIN keeps LOCKED with one retry fewer, read from a new AT+CPINR reply; only the right
  // PIN reaches UNLOCKED.
  @Test
  public void pinLockedSimTakesTheRightPinOnly() {
    start("sim=pin,pin=1234,retries=3");
    await(ConnectAction.LOCKED);
    assertEquals("Retries left: 3", dialogMessage());
    WidgetHost.step("pin=0000");
    // The state stays LOCKED throughout, so only the retry count shows that the wrong PIN was
    // handled.
    await(() -> "2".equals(G.pinRetryInfo) && G.connectionState == ConnectAction.LOCKED);
    WidgetHost.step("pin=1234");
    await(ConnectAction.UNLOCKED);
  }

  @Test
  public void modemWithoutSimOrReplyStops() throws Exception {
    start("sim=none");
    await(ConnectAction.NOSIM);
    // NOSIM greys Activate but leaves Configure usable.
    assertEquals("no SIM card | Detect Activate (greyed) Configure", WidgetHost.widget());
    // Called by hand so that the second modem in the same test starts from fresh state.
    newProcess();
    // A silent modem gives an empty ATE0 reply, so PREPARED leads to NOREPLY.
    start("silent");
    await(ConnectAction.NOREPLY);
  }

  @Test
  public void attachedModemIsTakenUpAfterPermissionAndDroppedOnDetach() throws Exception {
    // With permission missing, placing the widget and then attaching under a refused answer both
    // stay at NOMODEM; once the grant setting changes, the next attach reaches UNLOCKED.
    new ModemStandIn("permission=false,grant=false");
    WidgetHost.step("place");
    await(ConnectAction.NOMODEM);
    assertEquals("no modem | Detect Activate (greyed) Configure", WidgetHost.widget());
    WidgetHost.step("attach");
    WidgetHost.settle(() -> false, 1000);
    assertEquals(ConnectAction.NOMODEM, G.connectionState);
    ModemStandIn.current.settings.put("grant", "true");
    WidgetHost.step("attach");
    await(ConnectAction.UNLOCKED);
    WidgetHost.step("activate");
    await(ConnectAction.CONNECTED);
    // A detach during a connection drops to NOMODEM and ends the VPN service, and a new attach
    // connects again.
    WidgetHost.step("detach");
    await(ConnectAction.NOMODEM);
    await(() -> VpnController.getMode() == 0);
    WidgetHost.step("attach");
    await(ConnectAction.UNLOCKED);
    WidgetHost.step("activate");
    await(ConnectAction.CONNECTED);
  }

  @Test
  public void massStorageIsSwitchedToItsModem() {
    // The storage-mode device passes through PREPARING, the mode switch, before the modem it turns
    // into reaches UNLOCKED with its own product name as deviceLabel.
    start("type=storage");
    await(ConnectAction.PREPARING);
    await(ConnectAction.UNLOCKED);
    assertEquals("Modem serial", G.deviceLabel);
  }

  @Test
  public void bluetoothModemIsChosenFromBondedDevices() {
    // A Bluetooth modem isn't found by the USB search, so placing gives NOMODEM; detect opens the
    // list of bonded devices, and choose=0 picks the first.
    new ModemStandIn("type=bt").attach();
    WidgetHost.step("place");
    await(ConnectAction.NOMODEM);
    WidgetHost.step("detect");
    await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    WidgetHost.step("choose=0");
    await(ConnectAction.UNLOCKED);
    assertEquals("00:11:22:33:44:55", G.btAddress);
    // A Bluetooth turning-off broadcast to the provider drops the modem, and a later detect goes
    // to BTSEARCH instead.
    RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(
        android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED).setClass(RuntimeEnvironment.getApplication(),
        PPPWidget3Provider.class).putExtra(android.bluetooth.BluetoothAdapter.EXTRA_STATE,
        android.bluetooth.BluetoothAdapter.STATE_TURNING_OFF));
    await(ConnectAction.NOMODEM);
    WidgetHost.step("detect");
    await(() -> G.connectionState == ConnectAction.BTSEARCH);
  }

  @Test
  public void refusedDialFailsAndTheModemIsInitialisedAgain() {
    // A refused dial shows DIAL_FAIL, then the modem is initialised again up to UNLOCKED, which is
    // why AT+CPIN? is sent twice.
    ModemStandIn modem = start("refuse");
    await(ConnectAction.UNLOCKED);
    WidgetHost.step("activate");
    await(ConnectAction.DIAL_FAIL);
    assertEquals("dial failed | Detect Deactivate Configure (greyed)", WidgetHost.widget());
    await(ConnectAction.UNLOCKED);
    assertEquals(2, java.util.Collections.frequency(modem.commands, "AT+CPIN?"));
  }

  @Test
  public void silentPeerFailsTheBuildAndReconnectDialsAgain() {
    // A 500 ms build timeout makes the silent PPP peer fail quickly; with reconnectOnFail the
    // widget dials again, so ATD appears at least twice.
    BtSerialController.buildTimeout = 500;
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putBoolean("reconnectOnFail", true).commit();
    ModemStandIn modem = start("pppSilent");
    await(ConnectAction.UNLOCKED);
    WidgetHost.step("activate");
    await(() -> java.util.Collections.frequency(modem.commands, "ATD*99#") >= 2);
  }

  @Test
  public void ecmModemConnectsThroughItsDataInterfaceAndDisconnectsInTheBrowser() throws Exception {
    // ECM runs only with ecmEnabled, and uses VpnServiceEther, vpnMode 2, with the modem address
    // read from the modem. Deactivating asks first and, after ok, opens the modem's page in the
    // browser as the last started activity.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putBoolean("ecmEnabled", true).commit();
    ModemStandIn modem = start("type=ecm");
    await(ConnectAction.UNLOCKED);
    WidgetHost.step("activate");
    await(ConnectAction.CONNECTED);
    assertEquals(2, G.vpnMode);
    assertEquals("10.64.0.1", G.modemAddress);
    byte[] packet = {0x45, 0, 0, 20, 9, 9};
    TunnelStandIn.write(packet);
    WidgetHost.settle(() -> !modem.packets.isEmpty(), 3000);
    assertArrayEquals(packet, modem.packets.get(0));
    WidgetHost.step("activate");
    await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    WidgetHost.step("ok");
    WidgetHost.settle(() -> false, 500);
    assertEquals("http://10.64.0.1", WidgetHost.started.get(WidgetHost.started.size() - 1).getDataString());
  }

  @Test
  public void ncmAndQmiModemsDialWithTheirOwnCommands() throws Exception {
    // Both types run in one test, so newProcess and unplug are called by hand around each round;
    // NCM dials with the APN in AT^NDISDUP and QMI with AT$QCRMCALL, and small packets cross both
    // ways through VpnServiceEther's framing.
    for (String type : new String[] {"ncm", "qmi"}) {
      newProcess();
      ModemStandIn modem = start("type=" + type);
      await(ConnectAction.UNLOCKED);
      WidgetHost.step("activate");
      await(ConnectAction.CONNECTED);
      assertTrue(modem.commands.contains(type.equals("ncm") ? "AT^NDISDUP=1,1,\"internet\"" : "AT$QCRMCALL=1,1"));
      modem.sendPacket(new byte[] {0x45, 1, 2});
      assertArrayEquals(new byte[] {0x45, 1, 2}, TunnelStandIn.read(3000));
      TunnelStandIn.write(new byte[] {0x45, 3, 4});
      WidgetHost.settle(() -> !modem.packets.isEmpty(), 3000);
      assertArrayEquals(new byte[] {0x45, 3, 4}, modem.packets.get(0));
      unplug();
    }
  }

  @Test
  public void configureOpensTheSettingsAndAnUnusableProfileAsksForOne() {
    start("");
    await(ConnectAction.UNLOCKED);
    WidgetHost.step("configure");
    WidgetHost.settle(() -> WidgetHost.lastActivity() instanceof MyPrefActivity, 3000);
    // An empty dial number makes the profile undialable, so activate opens the profile screen with
    // openProfile instead of dialling.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("dialNumber", "").commit();
    WidgetHost.step("activate");
    WidgetHost.settle(() -> false, 500);
    MyPrefActivity profile = (MyPrefActivity) WidgetHost.lastActivity();
    assertTrue(profile.getIntent().getBooleanExtra("openProfile", false));
    assertEquals("profile", profile.getPreferenceScreen().getKey());
    UpdatingListPreference dial = (UpdatingListPreference) profile.findPreference("dialNumber");
    dial.setValue("*99***1#");
    // UpdatingListPreference shows its chosen value as the summary.
    assertEquals("*99***1#", dial.getSummary());
    // Leaving the screen requests UNLOCKED, and the newly chosen number then dials.
    WidgetHost.step("back");
    await(ConnectAction.UNLOCKED);
    WidgetHost.step("activate");
    await(ConnectAction.CONNECTED);
  }

  @Test
  public void helperActivityWithoutWidgetAsksToPlaceItAndOpensUrls() {
    // Without a placed widget the helper activity shows the workspace hint; ActionOpenUrl adds a
    // web scheme to a bare host name and then finishes.
    G.init(RuntimeEnvironment.getApplication());
    org.robolectric.Robolectric.buildActivity(PPPHelperActivity.class, new android.content.Intent(
        "android.hardware.usb.action.USB_DEVICE_ATTACHED")).setup();
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.d_workspace), dialogMessage());
    PPPHelperActivity activity = org.robolectric.Robolectric.buildActivity(PPPHelperActivity.class,
        new android.content.Intent("ActionOpenUrl").putExtra("Url", "example.org")).setup().get();
    assertEquals("http://example.org", shadowOf(activity).getNextStartedActivity().getDataString());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void pppFramingEscapesChecksAndNegotiates() {
    // The frame starts with 0x7e, and in between it holds no 0x7e and no byte below 0x20. The
    // deframer returns the payload behind its two protocol bytes, and a bit flipped in the
    // second-to-last byte makes it drop the frame.
    byte[] info = {0x7e, 0x7d, 0x01, 0x41};
    byte[] frame = BtSerialController.frame(BtSerialController.IP, info);
    assertEquals(0x7e, frame[0]);
    for (int i = 1; i < frame.length - 1; i++) {
      assertTrue((frame[i] & 0xff) >= 0x20 && frame[i] != 0x7e);
    }
    java.util.List<byte[]> frames = new BtSerialController.Deframer().feed(frame, frame.length);
    assertArrayEquals(new byte[] {0, 0x21, 0x7e, 0x7d, 0x01, 0x41}, frames.get(0));
    frame[frame.length - 2] ^= 0x01;
    assertTrue(new BtSerialController.Deframer().feed(frame, frame.length).isEmpty());

    // takeValues copies the values the answer suggests into our option of that type, and
    // dropOptions removes the options the answer names. Example: the zeroed option 129 becomes 8,
    // 8, 8, 8, or disappears.
    byte[] ours = {3, 6, 0, 0, 0, 0, (byte) 129, 6, 0, 0, 0, 0};
    byte[] nak = {(byte) 129, 6, 8, 8, 8, 8};
    assertArrayEquals(new byte[] {3, 6, 0, 0, 0, 0, (byte) 129, 6, 8, 8, 8, 8},
        BtSerialController.takeValues(ours, nak));
    assertArrayEquals(new byte[] {3, 6, 0, 0, 0, 0}, BtSerialController.dropOptions(ours, nak));
  }

  @Test
  public void modemRepliesAreReadAsTheyEnd() {
    // A reply is complete only once a final line and a trailing line end have arrived.
    assertTrue(ModemSession.isComplete("\r\n+CPIN: READY\r\n\r\nOK\r\n"));
    assertTrue(!ModemSession.isComplete("\r\n+CPIN: READY\r\n"));
    // readAddresses fails on ERROR; on a +CGCONTRDP reply it cuts the local address from the
    // address-and-mask field and fills dnsServers, leaving a missing second entry empty.
    assertTrue(!EcmController.readAddresses("ERROR"));
    assertTrue(EcmController.readAddresses(
        "+CGCONTRDP: 1,5,\"apn\",\"10.1.2.3.255.0.0.0\",\"10.1.2.1\",\"9.9.9.9\""));
    assertEquals("10.1.2.3", G.localAddress);
    assertArrayEquals(new String[] {"9.9.9.9", ""}, G.dnsServers);
  }
}
