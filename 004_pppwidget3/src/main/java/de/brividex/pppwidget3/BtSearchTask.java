/*
 * Collects the names of the bonded devices of the default Bluetooth adapter, fetched once into
 * G.bluetoothAdapter, and hands them to PPPHelperActivity as one string. With no adapter or no
 * bonded device it requests NOMODEM instead.
 */
package de.brividex.pppwidget3;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

/** Offers the bonded Bluetooth devices in the helper activity's device list. */
final class BtSearchTask implements Runnable {

  final PPPWidget3Provider owner;

  BtSearchTask(PPPWidget3Provider provider) {
    owner = provider;
  }

  @Override
  public void run() {
    if (G.bluetoothAdapter == null) {
      G.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }
    StringBuilder names = new StringBuilder();
    if (G.bluetoothAdapter != null) {
      for (BluetoothDevice device : G.bluetoothAdapter.getBondedDevices()) {
        // Names are joined with ##, so devices A, B and C become A##B##C.
        names.append(names.length() > 0 ? "##" : "").append(device.getName());
      }
    }
    if (names.length() == 0) {
      VpnController.requestState(ConnectAction.NOMODEM);
      return;
    }
    // G.context is the application context kept by G.init, and starting an activity from a
    // non-activity context needs the new-task flag.
    G.context.startActivity(new Intent(G.context, PPPHelperActivity.class).setAction("ActionDeviceList")
        .putExtra("DeviceList", names.toString()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }
}
