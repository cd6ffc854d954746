/*
 * Adapts a connected BluetoothSocket to ModemConnection as type BT, turning the socket's blocking
 * input into a read that gives up after a timeout.
 */
package de.brividex.pppwidget3;

import android.bluetooth.BluetoothSocket;
import java.io.IOException;

/** A Bluetooth modem's RFCOMM serial socket. */
final class BtConnection extends ModemConnection {

  final BluetoothSocket socket;

  BtConnection(BluetoothSocket socket) {
    this.socket = socket;
  }

  @Override
  ModemType getModemType() {
    return ModemType.BT;
  }

  @Override
  int read(byte[] buffer, int timeoutMs) throws IOException {
    // Polls available() every 10 ms until bytes arrive or timeoutMs passes. A timeout or an
    // interrupt returns 0, meaning no bytes, and a read then takes at most buffer.length bytes.
    long end = System.currentTimeMillis() + timeoutMs;
    while (socket.getInputStream().available() == 0) {
      if (System.currentTimeMillis() >= end) {
        return 0;
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        return 0;
      }
    }
    return socket.getInputStream().read(buffer);
  }

  @Override
  void write(byte[] data) throws IOException {
    socket.getOutputStream().write(data);
    // Flushing after every write puts each command or frame on the link at once.
    socket.getOutputStream().flush();
  }

  @Override
  void close() throws IOException {
    socket.close();
  }
}
