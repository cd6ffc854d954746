/*
 * Opens an RFCOMM socket to G.btDevice, which DeviceClickListener sets. On success it stores the
 * connection, a new Modem and the device name in G before requesting PREPARED.
 */
package de.brividex.pppwidget3;

import android.bluetooth.BluetoothSocket;
import android.util.Log;
import java.io.IOException;
import java.util.UUID;

/** Connects the chosen Bluetooth device's serial port: PREPARED, or NOMODEM. */
final class BtSelectedTask implements Runnable {

  static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  final PPPWidget3Provider owner;

  BtSelectedTask(PPPWidget3Provider provider) {
    owner = provider;
  }

  @Override
  public void run() {
    try {
      BluetoothSocket socket = G.btDevice.createRfcommSocketToServiceRecord(SERIAL_PORT);
      // connect blocks until the link is up or fails; any IOException or RuntimeException is
      // logged and becomes NOMODEM, leaving G untouched if it came before the assignments.
      socket.connect();
      BtConnection connection = new BtConnection(socket);
      G.connection = connection;
      G.modem = new Modem(ModemType.BT, connection, connection);
      G.deviceLabel = G.btDevice.getName();
      VpnController.requestState(ConnectAction.PREPARED);
    } catch (IOException | RuntimeException e) {
      Log.w("PPPWidget3", "Bluetooth modem not reached: " + e);
      VpnController.requestState(ConnectAction.NOMODEM);
    }
  }
}
