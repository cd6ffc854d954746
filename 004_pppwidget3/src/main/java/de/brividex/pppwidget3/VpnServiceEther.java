package de.brividex.pppwidget3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The VPN of ECM, NCM, HUAWEI_NCM and QMI modems: packets over the modem's data interface, in
 * Ethernet frames, or as they are for QMI's raw IP.
 */
public final class VpnServiceEther extends VpnServicePpp {

  static final byte[] HEADER = {-1, -1, -1, -1, -1, -1, 2, 0, 0, 0, 0, 1, 8, 0};

  @Override
  int mode() {
    return 2;
  }

  @Override
  ModemConnection link() {
    return G.modem.data;
  }

  boolean rawIp() {
    return G.modem.getType() == ModemType.QMI;
  }

  @Override
  byte[] wrap(byte[] packet) {
    if (rawIp()) {
      return packet;
    }
    byte[] frame = Arrays.copyOf(HEADER, HEADER.length + packet.length);
    System.arraycopy(packet, 0, frame, HEADER.length, packet.length);
    return frame;
  }

  @Override
  List<byte[]> unwrap(byte[] data, int count) {
    List<byte[]> packets = new ArrayList<>();
    if (rawIp() && count > 0) {
      packets.add(Arrays.copyOf(data, count));
    } else if (count > HEADER.length && data[12] == 8 && data[13] == 0) {
      packets.add(Arrays.copyOfRange(data, HEADER.length, count));
    }
    return packets;
  }
}
