/*
 * Negotiates PPP over G.connection on its own thread: start launches run, which calls negotiate
 * and then requests PPP_UP or BUILD_FAIL unless stop came first. negotiate sends our
 * Configure-Requests and answers the peer's, moving from LCP through PAP, when the peer's LCP
 * options ask for it, to IPCP, and stores the learned addresses in G. The static helpers build and
 * parse packets, type-length-value options and framed, FCS-checked bytes, and Deframer keeps a
 * partial frame between reads.
 */
package de.brividex.pppwidget3;

import android.util.Log;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * PPP over the serial link of SERIAL and BT modems: HDLC-like framing, LCP, PAP when the peer
 * asks for it, and IPCP for the local address and the DNS servers.
 */
final class BtSerialController implements Runnable {

  static final int LCP = 0xc021;
  static final int PAP = 0xc023;
  static final int IPCP = 0x8021;
  static final int IP = 0x0021;
  static final int CONF_REQ = 1;
  static final int CONF_ACK = 2;
  static final int CONF_NAK = 3;
  static final int CONF_REJ = 4;
  static final int ECHO_REQ = 9;
  static final int ECHO_REPLY = 10;

  /**
   * Total milliseconds negotiate may take; being static, it applies to every instance.
   */
  static int buildTimeout = 10000;

  /**
   * Written by stop from another thread and read by the loop, hence volatile; stop only ends the
   * loop at its next turn and suppresses the state request.
   */
  private volatile boolean stopped = false;
  /**
   * Identifier of our own requests, incremented on every send, so each resend carries a new one;
   * replies to the peer reuse the peer's identifier.
   */
  private int id = 0;

  void start() {
    stopped = false;
    new Thread(this, "BtSerialController").start();
  }

  void stop() {
    stopped = true;
  }

  @Override
  public void run() {
    boolean up = false;
    try {
      up = negotiate(G.connection);
    } catch (IOException e) {
      Log.w("PPPWidget3", "PPP failed: " + e);
    }
    if (!stopped) {
      VpnController.requestState(up ? ConnectAction.PPP_UP : ConnectAction.BUILD_FAIL);
    }
  }

  /** LCP, PAP and IPCP; true with G.localAddress and G.dnsServers set. */
  boolean negotiate(ModemConnection link) throws IOException {
    Deframer deframer = new Deframer();
    // Three six-byte options of types 3, 129 and 131, each with a four-byte value. The ACK branch
    // reads type 3 as our address and the others as DNS servers, and a Nak or Reject rewrites this
    // array.
    byte[] ipcpOptions = {3, 6, 0, 0, 0, 0, (byte) 129, 6, 0, 0, 0, 0, (byte) 131, 6, 0, 0, 0, 0};
    boolean lcpAcked = false;
    boolean peerAcked = false;
    boolean papNeeded = false;
    boolean papDone = false;
    int phase = LCP;
    // The loop ends on stop, on this deadline, on a PAP rejection or on an IPCP acknowledgement;
    // only the last returns true.
    long end = System.currentTimeMillis() + buildTimeout;
    long resend = 0;
    byte[] buffer = new byte[2048];
    while (!stopped && System.currentTimeMillis() < end) {
      // Our request for the current phase is sent at once after a phase change, Nak or Reject,
      // which set resend to 0, and again every 3000 ms; in LCP it stops once ours is acknowledged.
      if (System.currentTimeMillis() >= resend) {
        if (phase == LCP && !lcpAcked) {
          link.write(frame(LCP, packet(CONF_REQ, ++id, new byte[0])));
        } else if (phase == PAP) {
          link.write(frame(PAP, packet(1, ++id, papRequest())));
        } else if (phase == IPCP) {
          link.write(frame(IPCP, packet(CONF_REQ, ++id, ipcpOptions)));
        }
        resend = System.currentTimeMillis() + 3000;
      }
      int count = link.read(buffer, 100);
      for (byte[] frame : deframer.feed(buffer, count)) {
        // Deframer has removed address, control and FCS, so the frame starts with two protocol
        // bytes, then the code at 2, the identifier at 3 and the packet length at 4 and 5.
        int protocol = (frame[0] & 0xff) << 8 | frame[1] & 0xff;
        int code = frame[2] & 0xff;
        // The length counts from the code byte, so the data ends at 2 + length: a length of 10
        // gives frame[6..12). Math.max keeps the range from reversing when the length is below 4.
        byte[] data = Arrays.copyOfRange(frame, 6, Math.max(6, 2 + length(frame)));
        if (protocol == LCP && code == CONF_REQ) {
          // The peer's LCP options are all acknowledged as they are; an option of type 3 among
          // them adds the PAP step before IPCP.
          papNeeded = hasOption(data, 3);
          peerAcked = true;
          link.write(frame(LCP, packet(CONF_ACK, frame[3], data)));
        } else if (protocol == LCP && code == CONF_ACK) {
          lcpAcked = true;
        } else if (protocol == LCP && code == ECHO_REQ) {
          link.write(frame(LCP, packet(ECHO_REPLY, frame[3], new byte[] {0, 0, 0, 0})));
        } else if (protocol == PAP && code == 2) {
          papDone = true;
        } else if (protocol == PAP && code == 3) {
          return false;
        } else if (protocol == IPCP && code == CONF_REQ) {
          // The peer's IPCP request is acknowledged unchanged; its type 3 option is the modem's
          // address.
          byte[] address = option(data, 3);
          if (address != null) {
            G.modemAddress = InetAddress.getByAddress(address).getHostAddress();
          }
          link.write(frame(IPCP, packet(CONF_ACK, frame[3], data)));
        } else if (protocol == IPCP && (code == CONF_NAK || code == CONF_REJ)) {
          // A Nak puts the peer's suggested values into ours, and a Reject removes the named
          // options; resend 0 sends the changed request immediately.
          ipcpOptions = code == CONF_NAK ? takeValues(ipcpOptions, data) : dropOptions(ipcpOptions, data);
          resend = 0;
        } else if (protocol == IPCP && code == CONF_ACK) {
          // A DNS option removed by a Reject becomes an empty string, so G.dnsServers keeps two
          // entries.
          G.localAddress = InetAddress.getByAddress(option(ipcpOptions, 3)).getHostAddress();
          byte[] dns1 = option(ipcpOptions, 129);
          byte[] dns2 = option(ipcpOptions, 131);
          G.dnsServers = new String[] {dns1 == null ? "" : InetAddress.getByAddress(dns1).getHostAddress(),
              dns2 == null ? "" : InetAddress.getByAddress(dns2).getHostAddress()};
          return true;
        }
      }
      // The phase stays LCP until both sides have acknowledged, is PAP while the peer asked for it
      // and it is unfinished, and is IPCP after that.
      int next = !(lcpAcked && peerAcked) ? LCP : papNeeded && !papDone ? PAP : IPCP;
      if (next != phase) {
        phase = next;
        resend = 0;
      }
    }
    return false;
  }

  /**
   * One length byte and the bytes of G.user, then the same for G.password.
   */
  private byte[] papRequest() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(G.user.length());
    out.write(G.user.getBytes(), 0, G.user.length());
    out.write(G.password.length());
    out.write(G.password.getBytes(), 0, G.password.length());
    return out.toByteArray();
  }

  static int length(byte[] frame) {
    return (frame[4] & 0xff) << 8 | frame[5] & 0xff;
  }

  /** A control packet: code, identifier, length, data. */
  static byte[] packet(int code, int identifier, byte[] data) {
    // Example: an IPCP request with 18 option bytes becomes 22 bytes, with length bytes 0x00 and
    // 0x16.
    byte[] packet = new byte[4 + data.length];
    packet[0] = (byte) code;
    packet[1] = (byte) identifier;
    packet[2] = (byte) (packet.length >> 8);
    packet[3] = (byte) packet.length;
    System.arraycopy(data, 0, packet, 4, data.length);
    return packet;
  }

  static boolean hasOption(byte[] options, int type) {
    return option(options, type) != null;
  }

  /** The value of an option of type in a list of type-length-value options, or null. */
  static byte[] option(byte[] options, int type) {
    // Steps by each option's length byte, which counts type and length too, and stops at a length
    // below 2 read as a signed byte, which would not advance. Example: in our IPCP list, type 129
    // is found at index 6 and bytes 8 to 11 are returned.
    for (int i = 0; i + 1 < options.length && options[i + 1] >= 2; i += options[i + 1]) {
      if ((options[i] & 0xff) == type) {
        return Arrays.copyOfRange(options, i + 2, i + options[i + 1]);
      }
    }
    return null;
  }

  /** Our options with the values that the peer's Nak suggests. */
  static byte[] takeValues(byte[] ours, byte[] nak) {
    byte[] result = ours.clone();
    // Only values of the same length as ours are copied, so the layout is kept; options the Nak
    // omits keep their value.
    for (int i = 0; i + 1 < result.length && result[i + 1] >= 2; i += result[i + 1]) {
      byte[] value = option(nak, result[i] & 0xff);
      if (value != null && value.length == result[i + 1] - 2) {
        System.arraycopy(value, 0, result, i + 2, value.length);
      }
    }
    return result;
  }

  /** Our options without the ones that the peer rejected. */
  static byte[] dropOptions(byte[] ours, byte[] rejected) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Copies each of our options whole unless the rejected list has the same type; rejecting 131
    // leaves the 12 bytes of types 3 and 129.
    for (int i = 0; i + 1 < ours.length && ours[i + 1] >= 2; i += ours[i + 1]) {
      if (!hasOption(rejected, ours[i] & 0xff)) {
        out.write(ours, i, ours[i + 1]);
      }
    }
    return out.toByteArray();
  }

  /** FCS-16 of RFC 1662. */
  static int fcs(byte[] data, int offset, int length) {
    // Bitwise, least significant bit first, with the reversed polynomial 0x8408 and a start of
    // 0xffff; the result comes back complemented.
    int fcs = 0xffff;
    for (int i = offset; i < offset + length; i++) {
      fcs ^= data[i] & 0xff;
      for (int bit = 0; bit < 8; bit++) {
        fcs = (fcs & 1) != 0 ? fcs >>> 1 ^ 0x8408 : fcs >>> 1;
      }
    }
    return fcs ^ 0xffff;
  }

  /** An HDLC-like frame: flag, address, control, protocol, information, FCS, flag; escaped. */
  static byte[] frame(int protocol, byte[] information) {
    // Address 0xff, control 0x03 and two protocol bytes come before the information, and the FCS
    // over all of them follows, low byte first.
    byte[] raw = new byte[6 + information.length];
    raw[0] = (byte) 0xff;
    raw[1] = 0x03;
    raw[2] = (byte) (protocol >> 8);
    raw[3] = (byte) protocol;
    System.arraycopy(information, 0, raw, 4, information.length);
    int fcs = fcs(raw, 0, raw.length - 2);
    raw[raw.length - 2] = (byte) fcs;
    raw[raw.length - 1] = (byte) (fcs >> 8);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(0x7e);
    for (byte b : raw) {
      // Every byte below 0x20, and 0x7e and 0x7d, goes out as 0x7d followed by the byte XOR 0x20:
      // control 0x03 becomes 0x7d 0x23 and 0x7e becomes 0x7d 0x5e. The FCS is computed before
      // escaping.
      if ((b & 0xff) < 0x20 || b == 0x7e || b == 0x7d) {
        out.write(0x7d);
        out.write(b ^ 0x20);
      } else {
        out.write(b);
      }
    }
    out.write(0x7e);
    return out.toByteArray();
  }

  /** Takes the bytes of the link apart into frames: protocol and information, FCS checked. */
  static final class Deframer {
    /**
     * current and escaped persist between feed calls, so a frame split across two reads is joined.
     */
    private final ByteArrayOutputStream current = new ByteArrayOutputStream();
    private boolean escaped = false;

    List<byte[]> feed(byte[] data, int count) {
      List<byte[]> frames = new ArrayList<>();
      for (int i = 0; i < count; i++) {
        int b = data[i] & 0xff;
        if (b == 0x7e) {
          byte[] raw = current.toByteArray();
          current.reset();
          escaped = false;
          // Over a frame together with its own FCS, the checksum's uncomplemented value is 0xf0b8
          // when nothing is damaged. Other frames are dropped, as are runs under 4 bytes, such as
          // the empty one between back-to-back flags.
          if (raw.length >= 4 && fcs(raw, 0, raw.length) == (0xf0b8 ^ 0xffff)) {
            // Address and control are removed only when present; the two FCS bytes are always cut.
            int start = (raw[0] & 0xff) == 0xff && raw[1] == 0x03 ? 2 : 0;
            frames.add(Arrays.copyOfRange(raw, start, raw.length - 2));
          }
        } else if (b == 0x7d) {
          escaped = true;
        } else {
          current.write(escaped ? b ^ 0x20 : b);
          escaped = false;
        }
      }
      return frames;
    }
  }
}
