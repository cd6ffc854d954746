/*
 * Claims one interface when it is built and moves bytes over that interface's bulk endpoints on
 * the shared UsbDeviceConnection.
 */
package de.brividex.pppwidget3;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import java.io.IOException;

/** A modem interface's bulk endpoints over a UsbDeviceConnection. */
final class UsbConnection extends ModemConnection {

  final ModemType type;
  final UsbDeviceConnection usb;
  final UsbEndpoint in;
  final UsbEndpoint out;

  UsbConnection(ModemType type, UsbDeviceConnection usb, UsbInterface usbInterface) {
    this.type = type;
    this.usb = usb;
    // force true makes Android detach any kernel driver bound to the interface, so the endpoints
    // can be used here.
    usb.claimInterface(usbInterface, true);
    in = Modem.bulkEndpoint(usbInterface, true);
    out = Modem.bulkEndpoint(usbInterface, false);
  }

  @Override
  ModemType getModemType() {
    return type;
  }

  @Override
  int read(byte[] buffer, int timeoutMs) throws IOException {
    // A negative bulkTransfer result, from a timeout or an error, reads as 0, so read never
    // reports a failure and callers simply poll again.
    return Math.max(0, usb.bulkTransfer(in, buffer, buffer.length, timeoutMs));
  }

  @Override
  void write(byte[] data) throws IOException {
    // Writes get one second; a failure becomes an IOException, which ends the AT step or the
    // tunnel thread.
    if (usb.bulkTransfer(out, data, data.length, 1000) < 0) {
      throw new IOException("USB write failed");
    }
  }

  @Override
  void close() {
    // Closes the whole device connection, not only this interface, so a modem's AT and data links
    // go down together.
    usb.close();
  }
}
