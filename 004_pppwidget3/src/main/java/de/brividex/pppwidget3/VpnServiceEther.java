/*
 * Reuses VpnServicePpp's tunnel, threads and lifecycle and changes only the link and the framing.
 * link returns G.modem.data, and wrap and unwrap choose raw IP, bare frames or NTB16 blocks by the
 * modem type on every call.
 */
package de.brividex.pppwidget3;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The VPN of ECM, NCM, HUAWEI_NCM and QMI modems: packets over the modem's data interface, in
 * Ethernet frames (for NCM inside NCM transfer blocks, NTB16), or as they are for QMI's raw IP.
 */
public final class VpnServiceEther extends VpnServicePpp {

  /**
   * Fixed 14-byte header placed before each outgoing packet; unwrap keeps incoming frames only
   * when their bytes 12 and 13 equal this header's last two, and it strips the same 14 bytes.
   */
  static final byte[] HEADER = {-1, -1, -1, -1, -1, -1, 2, 0, 0, 0, 0, 1, 8, 0};

  @Override
  int mode() {
    return 2;
  }

  @Override
  ModemConnection link() {
    return G.modem.data;
  }

  /**
   * Block counter advanced only by wrap on the tunnel-to-modem thread; the cast keeps its low 16
   * bits, so it wraps after 65535.
   */
  private int sequence = 0;

  boolean rawIp() {
    return G.modem.getType() == ModemType.QMI;
  }

  boolean ncm() {
    return G.modem.getType() == ModemType.NCM || G.modem.getType() == ModemType.HUAWEI_NCM;
  }

  /** One Ethernet frame in an NTB16: block header, datagram pointer table, the frame. */
  byte[] block(byte[] frame) {
    // Everything is little-endian. The 12-byte block header holds a constant, its length 12, the
    // sequence, the block length and a table offset of 12; the 16-byte table follows with a
    // constant, its length 16, a zero field, one entry of offset 28 and the frame length, and a
    // zero end entry. The frame starts at 28. Example: a 34-byte frame gives a 62-byte block.
    ByteBuffer block = ByteBuffer.allocate(28 + frame.length).order(ByteOrder.LITTLE_ENDIAN);
    block.putInt(0x484d434e).putShort((short) 12).putShort((short) sequence++)
        .putShort((short) (28 + frame.length)).putShort((short) 12);
    block.putInt(0x304d434e).putShort((short) 16).putShort((short) 0)
        .putShort((short) 28).putShort((short) frame.length).putInt(0);
    return block.put(frame).array();
  }

  /** The Ethernet frames of an NTB16. */
  static List<byte[]> frames(byte[] data, int count) {
    List<byte[]> frames = new ArrayList<>();
    ByteBuffer block = ByteBuffer.wrap(data, 0, count).order(ByteOrder.LITTLE_ENDIAN);
    // A read shorter than a block header, or without the block constant at offset 0, yields no
    // frames, so its data is dropped.
    if (count < 12 || block.getInt(0) != 0x484d434e) {
      return frames;
    }
    // The table offset is at byte 10; entries start 8 bytes into the table, each a 16-bit offset
    // and a 16-bit length, and a zero offset ends the list. Lengths that run past count are
    // clipped to count.
    int table = block.getShort(10) & 0xffff;
    for (int entry = table + 8; entry + 4 <= count && block.getShort(entry) != 0; entry += 4) {
      int index = block.getShort(entry) & 0xffff;
      frames.add(Arrays.copyOfRange(data, index, Math.min(count, index + (block.getShort(entry + 2) & 0xffff))));
    }
    return frames;
  }

  @Override
  byte[] wrap(byte[] packet) {
    if (rawIp()) {
      // For QMI packets cross unchanged in both directions.
      return packet;
    }
    byte[] frame = Arrays.copyOf(HEADER, HEADER.length + packet.length);
    System.arraycopy(packet, 0, frame, HEADER.length, packet.length);
    return ncm() ? block(frame) : frame;
  }

  @Override
  List<byte[]> unwrap(byte[] data, int count) {
    List<byte[]> packets = new ArrayList<>();
    // Each raw IP read is taken as exactly one packet, and a read of 0 gives none.
    if (rawIp() && count > 0) {
      packets.add(Arrays.copyOf(data, count));
      return packets;
    }
    // An ECM read counts as one frame, while an NCM read is split by its table; frames of 14 bytes
    // or fewer, or with other bytes at 12 and 13, are dropped.
    for (byte[] frame : ncm() ? frames(data, count) : Collections.singletonList(Arrays.copyOf(data, count))) {
      if (frame.length > HEADER.length && frame[12] == 8 && frame[13] == 0) {
        packets.add(Arrays.copyOfRange(frame, HEADER.length, frame.length));
      }
    }
    return packets;
  }
}
