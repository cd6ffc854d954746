/*
 * A ModemSession over a BtConnection that adds nothing to its parent.
 */
package de.brividex.pppwidget3;

/** The AT session of a Bluetooth modem, over its serial socket. */
final class BtModem extends ModemSession {

  BtModem(BtConnection connection) {
    super(connection);
  }
}
