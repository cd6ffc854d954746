/*
 * Each modem keeps its settings and sets the static current, which the shadows below capture when
 * Robolectric creates them, so the modem must exist before the app connects. Writes reach fromApp,
 * which reads AT lines, PPP frames or data by channel; replies wait in one queue per channel until
 * bulkTransfer or the Bluetooth stream polls them.
 */
package stubs;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a mobile modem, a device that can't be had here. It attaches as a USB device (or
 * a bonded Bluetooth device) through Robolectric's shadows and answers on the far side of the
 * USB bulk transfers and the Bluetooth socket: AT commands from its settings, PPP (LCP, PAP,
 * IPCP) after CONNECT, and data packets. Settings, comma-separated key=value: type (serial, bt,
 * ecm, ncm, huawei, qmi, storage: switched to switchTo), sim (ready, pin, none), pin, retries,
 * silent, refuse (dial refused), pppSilent (no PPP after CONNECT), pap, user, password, address, gateway, dns1, dns2,
 * permission (granted when attached), grant (the user's answer to a permission request).
 */
public final class ModemStandIn {

  public static ModemStandIn current;

  public final Map<String, String> settings = new HashMap<>();
  /** IP packets that reached the modem. */
  public final List<byte[]> packets = Collections.synchronizedList(new ArrayList<byte[]>());
  /** AT commands the modem received. */
  public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());

  private final List<LinkedBlockingQueue<byte[]>> toApp =
      Arrays.asList(new LinkedBlockingQueue<byte[]>(), new LinkedBlockingQueue<byte[]>());
  private final StringBuilder line = new StringBuilder();
  private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
  private boolean escaped;
  private boolean ppp;
  private boolean lcpRequested;
  private boolean ipcpRequested;
  private UsbDevice usbDevice;

  public ModemStandIn(String description) {
    String defaults = "type=serial,sim=ready,pin=1234,retries=3,address=10.64.0.2,gateway=10.64.0.1,"
        + "dns1=10.11.12.13,dns2=10.11.12.14,permission=true,grant=true,switchTo=serial,";
    // Defaults come first so the description overrides them; a key without = becomes true and
    // empty keys are skipped, so "silent,type=bt" sets silent=true and type=bt.
    for (String pair : (defaults + description).split(",")) {
      String[] keyValue = pair.split("=", 2);
      if (!keyValue[0].isEmpty()) {
        settings.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "true");
      }
    }
    current = this;
  }

  String get(String key) {
    return settings.getOrDefault(key, "");
  }

  boolean is(String key) {
    return "true".equals(get(key));
  }

  /** Plugs the modem in: a USB device, or a bonded Bluetooth device for type bt. */
  public void attach() {
    if (get("type").equals("bt")) {
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
      shadowOf(device).setName("BT modem");
      shadowOf(adapter).setBondedDevices(Collections.singleton(device));
      return;
    }
    usbDevice = usbDevice(get("type"));
    shadowOf(usbManager()).addOrUpdateUsbDevice(usbDevice, is("permission"));
  }

  /** Unplugs the USB modem, as Android tells it. */
  public void detach() {
    hangUp();
    shadowOf(usbManager()).removeUsbDevice(usbDevice);
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName())
        .putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
  }

  /** Without its host the modem drops its call: back in command mode, nothing left to send. */
  synchronized void hangUp() {
    ppp = false;
    toApp.forEach(LinkedBlockingQueue::clear);
  }

  static UsbManager usbManager() {
    return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
  }

  static UsbDevice usbDevice(String type) {
    List<UsbInterface> interfaces = new ArrayList<>();
    if (type.equals("storage")) {
      interfaces.add(usbInterface(8, 6, 0x50, 1, false));
    } else {
      interfaces.add(usbInterface(0xff, 0xff, 0xff, 1, false));
      if (type.equals("ecm") || type.equals("ncm")) {
        interfaces.add(usbInterface(2, type.equals("ecm") ? 6 : 0x0d, 0, 0, true));
        interfaces.add(usbInterface(0x0a, 0, 0, 2, false));
      } else if (type.equals("huawei")) {
        interfaces.add(usbInterface(0xff, 2, 0x16, 2, true));
      } else if (type.equals("qmi")) {
        interfaces.add(usbInterface(0xff, 0xff, 0xff, 2, true));
      }
    }
    UsbConfiguration configuration = new UsbConfiguration(1, "modem", 0x80, 250);
    configuration.setInterfaces(interfaces.toArray(new UsbInterface[0]));
    return new UsbDevice.Builder("/dev/bus/usb/001/00" + (type.equals("storage") ? 2 : 3), 0x12d1,
        type.equals("storage") ? 0x1446 : 0x1506, 0, 0, 0, "Modem maker", "Modem " + type, "1.0",
        new UsbConfiguration[] {configuration}, "0123456789", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
          @Override
          public String getSerial(String packageName) {
            return "0123456789";
          }
        });
  }

  /** An interface; channel 1 carries AT and PPP, 2 data; 0 none. */
  static UsbInterface usbInterface(int cls, int subclass, int protocol, int channel, boolean interrupt) {
    UsbInterface usbInterface = new UsbInterface(channel + (interrupt ? 4 : 0), 0, "if", cls, subclass, protocol);
    List<UsbEndpoint> endpoints = new ArrayList<>();
    if (interrupt) {
      endpoints.add(new UsbEndpoint(0x83, 3, 16, 9));
    }
    if (channel > 0) {
      endpoints.add(new UsbEndpoint(0x80 | channel, 2, 512, 0));
      endpoints.add(new UsbEndpoint(channel, 2, 512, 0));
    }
    usbInterface.setEndpoints(endpoints.toArray(new UsbEndpoint[0]));
    return usbInterface;
  }

  /** What the app wrote to the modem on a channel (1 AT and PPP, 2 data). */
  synchronized void fromApp(int channel, byte[] data) {
    if (get("type").equals("storage")) {
      if (data.length > 4 && data[0] == 0x55 && data[1] == 0x53) {
        new Handler(Looper.getMainLooper()).post(this::switchMode);
      }
    } else if (channel == 2) {
      boolean raw = get("type").equals("qmi");
      if (ncm()) {
        // an NTB16 of one datagram: its first pointer table entry names the Ethernet frame
        int table = (data[10] & 0xff) | (data[11] & 0xff) << 8;
        int index = (data[table + 8] & 0xff) | (data[table + 9] & 0xff) << 8;
        data = Arrays.copyOfRange(data, index, index + ((data[table + 10] & 0xff) | (data[table + 11] & 0xff) << 8));
      }
      if (raw || data.length > 14 && data[12] == 8) {
        packets.add(Arrays.copyOfRange(data, raw ? 0 : 14, data.length));
      }
    } else if (ppp) {
      ppp(data);
    } else {
      for (byte b : data) {
        if (b == 0x7e) {
          line.setLength(0);
        } else if (b == '\r') {
          // Only the text from the last AT on the line is answered, so stray bytes before it are
          // ignored.
          answer(line.substring(Math.max(0, line.lastIndexOf("AT"))).trim());
          line.setLength(0);
        } else if (b != '\n') {
          line.append((char) b);
        }
      }
    }
  }

  /** Up to buffer.length bytes for the app on a channel within timeoutMs; 0 when none. */
  int toApp(int channel, byte[] buffer, int offset, int length, long timeoutMs) {
    try {
      byte[] chunk = toApp.get(channel - 1).poll(timeoutMs, TimeUnit.MILLISECONDS);
      if (chunk == null) {
        return 0;
      }
      int count = Math.min(length, chunk.length);
      System.arraycopy(chunk, 0, buffer, offset, count);
      // The unread rest goes to the back of the queue, behind chunks that were already waiting.
      if (count < chunk.length) {
        toApp.get(channel - 1).add(Arrays.copyOfRange(chunk, count, chunk.length));
      }
      return count;
    } catch (InterruptedException e) {
      return 0;
    }
  }

  /** Sends an IP packet from the network to the app. */
  public void sendPacket(byte[] packet) {
    String type = get("type");
    if (ppp) {
      toApp.get(0).add(frame(0x0021, packet));
    } else if (type.equals("qmi")) {
      toApp.get(1).add(packet);
    } else {
      byte[] ethernet = new byte[14 + packet.length];
      ethernet[12] = 8;
      System.arraycopy(packet, 0, ethernet, 14, packet.length);
      toApp.get(1).add(ncm() ? ntb(ethernet) : ethernet);
    }
  }

  boolean ncm() {
    return get("type").equals("ncm") || get("type").equals("huawei");
  }

  /** An NCM transfer block (NTB16) that carries one Ethernet frame. */
  static byte[] ntb(byte[] frame) {
    int length = 28 + frame.length;
    // A 54-byte frame gives an 82-byte block: length bytes 82 and 0, pointer table at 12, datagram
    // at 28, as the reader in fromApp expects.
    byte[] block = Arrays.copyOf(new byte[] {'N', 'C', 'M', 'H', 12, 0, 0, 0, (byte) length, (byte) (length >> 8),
        12, 0, 'N', 'C', 'M', '0', 16, 0, 0, 0, 28, 0, (byte) frame.length, (byte) (frame.length >> 8)}, length);
    System.arraycopy(frame, 0, block, 28, frame.length);
    return block;
  }

  private void switchMode() {
    detach();
    settings.put("type", get("switchTo"));
    settings.put("permission", "true");
    attach();
    RuntimeEnvironment.getApplication().startActivity(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        .setClassName(RuntimeEnvironment.getApplication(), "de.brividex.pppwidget3.PPPHelperActivity")
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
  }

  private void reply(String text) {
    toApp.get(0).add(("\r\n" + text + "\r\n").getBytes());
  }

  private void answer(String command) {
    commands.add(command);
    if (is("silent") || command.isEmpty()) {
      return;
    }
    String sim = get("sim");
    boolean refuse = is("refuse");
    if (command.equals("AT+CPIN?")) {
      reply(sim.equals("ready") ? "+CPIN: READY\r\n\r\nOK" : sim.equals("pin") ? "+CPIN: SIM PIN\r\n\r\nOK"
          : "+CME ERROR: 10");
    } else if (command.startsWith("AT+CPINR")) {
      reply("+CPINR: SIM PIN," + get("retries") + ",3\r\n\r\nOK");
    } else if (command.startsWith("AT+CPIN=")) {
      if (sim.equals("pin") && command.equals("AT+CPIN=\"" + get("pin") + "\"")) {
        settings.put("sim", "ready");
        reply("OK");
      } else {
        settings.put("retries", String.valueOf(Math.max(0, Integer.parseInt(get("retries")) - 1)));
        reply("+CME ERROR: 16");
      }
    } else if (command.startsWith("ATD")) {
      reply(refuse ? "NO CARRIER" : "CONNECT 7200000");
      ppp = !refuse && !is("pppSilent");
      // Only lcpRequested is reset per dial; ipcpRequested stays set, so the request carrying the
      // gateway address below is sent only after this modem's first dial.
      lcpRequested = false;
    } else if (command.startsWith("AT+CGCONTRDP")) {
      reply("+CGCONTRDP: 1,5,\"" + get("apn") + "\",\"" + get("address") + ".255.255.255.0\",\""
          + get("gateway") + "\",\"" + get("dns1") + "\",\"" + get("dns2") + "\"\r\n\r\nOK");
    } else if (command.startsWith("AT+CGDCONT=")) {
      settings.put("apn", command.replaceAll(".*,\"([^\"]*)\"$", "$1"));
      reply("OK");
    } else if (command.matches("AT(\\^NDISDUP=1,1|\\$QCRMCALL=1).*")) {
      reply(refuse ? "ERROR" : "OK");
    } else {
      reply(command.matches("AT(E0|Z|H|\\^NDISDUP=1,0|\\$QCRMCALL=0,1|\\+CGACT=0,1)?") ? "OK" : "ERROR");
    }
  }

  /** PPP after CONNECT: the peer's side of LCP, PAP and IPCP; "+++" returns to commands. */
  private void ppp(byte[] data) {
    if (new String(data).equals("+++")) {
      ppp = false;
      reply("OK");
      return;
    }
    for (byte value : data) {
      int b = value & 0xff;
      if (b == 0x7e) {
        byte[] raw = frame.toByteArray();
        frame.reset();
        escaped = false;
        // The check runs over the whole unescaped frame including its two check bytes; a frame
        // shorter than 8 bytes or failing it is dropped.
        if (raw.length >= 8 && fcs(raw, raw.length) == 0x0f47) {
          packet(raw);
        }
      } else if (b == 0x7d) {
        escaped = true;
      } else {
        frame.write(escaped ? b ^ 0x20 : b);
        escaped = false;
      }
    }
  }

  private void packet(byte[] raw) {
    int protocol = (raw[2] & 0xff) << 8 | raw[3] & 0xff;
    int code = raw[4];
    byte id = raw[5];
    byte[] options = Arrays.copyOfRange(raw, 8, raw.length - 2);
    if (protocol == 0x0021) {
      packets.add(Arrays.copyOfRange(raw, 4, raw.length - 2));
    } else if (protocol == 0xc021 && code == 1) {
      send(0xc021, 2, id, options);
      if (!lcpRequested) {
        lcpRequested = true;
        send(0xc021, 1, (byte) 1, is("pap") ? new byte[] {3, 4, (byte) 0xc0, 0x23} : new byte[0]);
      }
    } else if (protocol == 0xc023 && code == 1) {
      // Option bytes are user length, user, password length, password: user "u" and password "pw"
      // arrive as 1, 'u', 2, 'p', 'w'.
      String user = new String(options, 1, options[0]);
      String password = new String(options, 2 + options[0], options[1 + options[0]]);
      boolean ok = user.equals(get("user")) && password.equals(get("password"));
      send(0xc023, ok ? 2 : 3, id, new byte[] {0});
    } else if (protocol == 0x8021 && code == 1) {
      ByteArrayOutputStream nak = new ByteArrayOutputStream();
      // Each option's second byte is its length; type 3 is compared with address, 129 with dns1
      // and any other with dns2, and a mismatch is answered with the modem's own value.
      for (int i = 0; i + 1 < options.length; i += options[i + 1]) {
        String ours = get(options[i] == 3 ? "address" : options[i] == (byte) 129 ? "dns1" : "dns2");
        byte[] value = address(ours);
        if (!Arrays.equals(value, Arrays.copyOfRange(options, i + 2, i + 6))) {
          nak.write(options[i]);
          nak.write(6);
          nak.write(value, 0, 4);
        }
      }
      send(0x8021, nak.size() > 0 ? 3 : 2, id, nak.size() > 0 ? nak.toByteArray() : options);
      if (!ipcpRequested) {
        ipcpRequested = true;
        byte[] gateway = address(get("gateway"));
        send(0x8021, 1, (byte) 1, new byte[] {3, 6, gateway[0], gateway[1], gateway[2], gateway[3]});
      }
    } else if (protocol == 0xc021 && code == 5) {
      send(0xc021, 6, id, new byte[0]);
    }
  }

  static byte[] address(String text) {
    try {
      return InetAddress.getByName(text).getAddress();
    } catch (Exception e) {
      throw new IllegalArgumentException(text, e);
    }
  }

  private void send(int protocol, int code, byte id, byte[] data) {
    byte[] packet = new byte[4 + data.length];
    packet[0] = (byte) code;
    packet[1] = id;
    packet[3] = (byte) packet.length;
    System.arraycopy(data, 0, packet, 4, data.length);
    toApp.get(0).add(frame(protocol, packet));
  }

  static int fcs(byte[] data, int length) {
    int fcs = 0xffff;
    for (int i = 0; i < length; i++) {
      fcs ^= data[i] & 0xff;
      for (int bit = 0; bit < 8; bit++) {
        fcs = (fcs & 1) != 0 ? (fcs >>> 1) ^ 0x8408 : fcs >>> 1;
      }
    }
    return fcs ^ 0xffff;
  }

  static byte[] frame(int protocol, byte[] information) {
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    raw.write(0xff);
    raw.write(3);
    raw.write(protocol >> 8);
    raw.write(protocol);
    raw.write(information, 0, information.length);
    int fcs = fcs(raw.toByteArray(), raw.size());
    raw.write(fcs);
    raw.write(fcs >> 8);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(0x7e);
    for (byte b : raw.toByteArray()) {
      // Such a byte is sent as 0x7d then itself xor 0x20, so 0x03 goes out as 0x7d 0x23.
      if ((b & 0xff) < 0x20 || b == 0x7d || b == 0x7e) {
        out.write(0x7d);
        out.write(b ^ 0x20);
      } else {
        out.write(b);
      }
    }
    out.write(0x7e);
    return out.toByteArray();
  }

  /** The far side of the modem's USB connection. */
  @Implements(UsbDeviceConnection.class)
  public static class UsbLink {
    /** The modem plugged in when the connection was opened; a connection left over talks to no later one. */
    private final ModemStandIn modem = current;

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
      // claimInterface always succeeds here and close does nothing, so, unlike Android, a closed
      // connection still transfers to the captured modem.
      return true;
    }

    @Implementation
    protected void close() {}

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
      int channel = endpoint.getEndpointNumber();
      if (endpoint.getDirection() == 0) {
        modem.fromApp(channel, Arrays.copyOfRange(buffer, offset, offset + length));
        return length;
      }
      return modem.toApp(channel, buffer, offset, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
      return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
  }

  /** Android's USB permission dialog, answered with the modem's grant setting. */
  @Implements(UsbManager.class)
  public static class UsbPermission extends ShadowUsbManager {
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent intent) throws Exception {
      boolean granted = current.is("grant");
      if (granted) {
        grantPermission(device);
      }
      intent.send(RuntimeEnvironment.getApplication(), 0, new Intent()
          .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }
  }

  /** The far side of the Bluetooth modem's serial socket. */
  @Implements(BluetoothSocket.class)
  public static class BtLink extends ShadowBluetoothSocket {
    private final ModemStandIn modem = current;
    private InputStream in;

    /** Robolectric hands out one socket for every connection: the modem takes it again after a close. */
    @Implementation
    protected void connect() {}

    @Implementation
    protected void close() throws IOException {
      super.close();
      modem.hangUp();
    }

    @Implementation
    protected InputStream getInputStream() {
      return in != null ? in : (in = new InputStream() {
        private final byte[] pending = new byte[4096];
        private int start;
        private int end;

        @Override
        public int available() {
          if (start == end) {
            start = 0;
            end = modem.toApp(1, pending, 0, pending.length, 0);
          }
          return end - start;
        }

        @Override
        public int read() {
          byte[] one = new byte[1];
          return read(one, 0, 1) > 0 ? one[0] & 0xff : -1;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) {
          // Reads wait in 100 ms polls until bytes arrive, so the stream never reports its end,
          // even after close.
          while (available() == 0) {
            start = end = 0;
            end = modem.toApp(1, pending, 0, pending.length, 100);
          }
          int count = Math.min(length, end - start);
          System.arraycopy(pending, start, buffer, offset, count);
          start += count;
          return count;
        }
      });
    }

    @Implementation
    protected OutputStream getOutputStream() {
      return new OutputStream() {
        @Override
        public void write(int b) {
          write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) {
          modem.fromApp(1, Arrays.copyOfRange(buffer, offset, offset + length));
        }
      };
    }
  }
}
