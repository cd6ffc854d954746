/*
 * Sends one AT command at a time over a ModemConnection and gathers the reply until a final result
 * line ends it or the timeout passes. command is synchronized, so callers on different threads get
 * whole exchanges, and close ends a running wait and refuses every later call.
 */
package de.brividex.pppwidget3;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** AT commands over the modem's connection. */
class ModemSession {

  /**
   * Matched with startsWith, so a line such as "+CME ERROR: 10" also ends the reply.
   */
  static final String[] FINAL_REPLIES = {"OK", "ERROR", "+CME ERROR", "CONNECT", "NO CARRIER",
      "BUSY", "NO DIALTONE", "NO ANSWER"};

  final ModemConnection connection;
  private volatile boolean closed = false;

  ModemSession(Modem modem) {
    this(modem.connection);
  }

  ModemSession(ModemConnection connection) {
    this.connection = connection;
  }

  /**
   * Sends command (the escape "+++" without CR) and returns the reply up to its final line; ""
   * when the modem is silent.
   */
  synchronized String command(String command, int timeoutMs) throws IOException {
    if (closed) {
      throw new IOException("session closed");
    }
    connection.write((command.equals("+++") ? command : command + "\r").getBytes(StandardCharsets.US_ASCII));
    StringBuilder reply = new StringBuilder();
    byte[] buffer = new byte[512];
    long end = System.currentTimeMillis() + timeoutMs;
    // Reads in 100 ms slices, so a close or the deadline is noticed within about that time.
    while (System.currentTimeMillis() < end && !closed) {
      int count = connection.read(buffer, 100);
      if (count > 0) {
        reply.append(new String(buffer, 0, count, StandardCharsets.US_ASCII));
        if (isComplete(reply.toString())) {
          break;
        }
      }
    }
    // A silent modem gives "", so callers testing for OK or CONNECT see a failure.
    return reply.toString().trim();
  }

  static boolean isComplete(String reply) {
    for (String line : reply.split("\r\n|\r|\n")) {
      for (String last : FINAL_REPLIES) {
        // Any line, not only the last, may carry the final prefix, but the whole reply must also
        // end in CR or LF, so a line still arriving isn't cut off. Example: "\r\nOK" keeps waiting
        // and "\r\nOK\r\n" ends the read.
        if (line.trim().startsWith(last) && reply.matches("(?s).*[\r\n]$")) {
          return true;
        }
      }
    }
    return false;
  }

  void close() {
    closed = true;
  }
}
