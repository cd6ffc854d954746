/*
 * Byte link that the AT dialogue and the VPN services read and write without knowing the
 * transport; each implementation reports its ModemType, so callers such as PppController.dial can
 * choose their commands.
 */
package de.brividex.pppwidget3;

import java.io.IOException;

/** A byte link to the modem: a USB interface's bulk endpoints or a Bluetooth serial socket. */
abstract class ModemConnection {

  abstract ModemType getModemType();

  /** Reads what the modem sent within timeoutMs into buffer; the count, 0 when nothing came. */
  abstract int read(byte[] buffer, int timeoutMs) throws IOException;

  abstract void write(byte[] data) throws IOException;

  abstract void close() throws IOException;
}
