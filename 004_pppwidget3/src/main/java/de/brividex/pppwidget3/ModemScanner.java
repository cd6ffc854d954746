/*
 * Walks the attached USB devices until one of them yields a usable modem, a pending permission
 * request or a mode switch. check asks for permission first, then either sends the switch message
 * to a device in storage mode or opens the modem and writes it, its device and its connection into
 * G's fields. scan repeats find while a switched device comes back, and stop, called from another
 * thread, ends both the device walk and that wait.
 */
package de.brividex.pppwidget3;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

/** Finds the modem among the USB devices, asks for permission, opens it or switches its mode. */
final class ModemScanner {

  /** The usual message that switches a modem out of its mass storage mode. */
  static final byte[] SWITCH_MESSAGE = hex("55534243123456780000000000000011062000000100000000000000000000");

  /**
   * Volatile because stop runs on a different thread from the scan; nothing clears it again, so a
   * stopped scanner stays stopped.
   */
  private volatile boolean stopped = false;

  /** PREPARED, NOMODEM, or null when a permission request is under way; waits out a mode switch. */
  ConnectAction scan() {
    // NOMODEM, PREPARED and null go straight back; only PREPARING, a switch message just sent,
    // leads into the wait.
    ConnectAction result = find();
    if (result != ConnectAction.PREPARING) {
      return result;
    }
    // The widget learns of PREPARING now, because scan returns only when the wait is over.
    VpnController.requestState(ConnectAction.PREPARING);
    // Polls at most 40 times with 500 ms pauses, about 20 seconds, listing the devices afresh each
    // time; a storage device still listed is sent the switch message again, and PREPARING goes on.
    for (int i = 0; i < 40 && !stopped && result == ConnectAction.PREPARING; i++) {
      try {
        Thread.sleep(500);
      } catch (InterruptedException e) {
        // An interrupt ends the scan with null, which ManSearchTask treats like a pending
        // permission: no state is requested.
        return null;
      }
      result = find();
    }
    // A wait that runs out, or one ended by stop, while the result is still PREPARING is reported
    // as NOMODEM.
    return result == ConnectAction.PREPARING ? ConnectAction.NOMODEM : result;
  }

  private ConnectAction find() {
    UsbManager manager = (UsbManager) G.context.getSystemService(Context.USB_SERVICE);
    ConnectAction result = ConnectAction.NOMODEM;
    for (UsbDevice device : manager.getDeviceList().values()) {
      if (stopped) {
        break;
      }
      // The first device whose result isn't NOMODEM ends the walk, and a null result counts as
      // such a result; an empty list or an early stop leaves NOMODEM.
      result = check(device);
      if (result != ConnectAction.NOMODEM) {
        break;
      }
    }
    return result;
  }

  /** The same for one device. */
  ConnectAction check(UsbDevice device) {
    UsbManager manager = (UsbManager) G.context.getSystemService(Context.USB_SERVICE);
    if (device == null) {
      return ConnectAction.NOMODEM;
    }
    boolean massStorage = Modem.isMassStorage(device);
    // Devices that are neither storage-only nor of a known modem type are skipped before any
    // permission is asked for them.
    if (!massStorage && Modem.typeOf(device) == ModemType.UNDEFINED) {
      return ConnectAction.NOMODEM;
    }
    // Without permission the system dialog is raised and null returned. The answer comes as a
    // ppw3.USB_PERMISSION broadcast, kept to this package by setPackage, which UsbAttachTask
    // reads; FLAG_MUTABLE lets the system add the device and the granted flag to that intent.
    if (!manager.hasPermission(device)) {
      Intent permission = new Intent("ppw3.USB_PERMISSION").setPackage(G.context.getPackageName());
      manager.requestPermission(device, PendingIntent.getBroadcast(G.context, 0, permission,
          PendingIntent.FLAG_MUTABLE));
      return null;
    }
    UsbDeviceConnection usb = manager.openDevice(device);
    if (usb == null) {
      return ConnectAction.NOMODEM;
    }
    // The switch uses interface 0 only; the open connection is kept in G.usbConnection and
    // G.modeSwitching is set, and PREPARING makes scan wait for the modem to appear.
    if (massStorage) {
      UsbEndpoint out = Modem.bulkEndpoint(device.getInterface(0), false);
      usb.claimInterface(device.getInterface(0), true);
      G.modeSwitching = true;
      G.usbDevice = device;
      G.usbConnection = usb;
      usb.bulkTransfer(out, SWITCH_MESSAGE, SWITCH_MESSAGE.length, 1000);
      return ConnectAction.PREPARING;
    }
    Modem modem = Modem.open(device, usb);
    // Nothing else holds the connection opened above yet, so it is closed here.
    if (modem == null) {
      usb.close();
      return ConnectAction.NOMODEM;
    }
    // Only a fully opened modem is published; G.connection is the AT link, the one the AT dialogue
    // runs on.
    G.usbDevice = device;
    G.usbConnection = usb;
    G.modem = modem;
    G.connection = modem.connection;
    G.deviceLabel = device.getProductName();
    G.deviceInfo = device.getDeviceName();
    return ConnectAction.PREPARED;
  }

  void stop() {
    stopped = true;
  }

  /**
   * Two hex digits per byte, with values above 0x7f wrapping to negative bytes; an odd last digit
   * is dropped by the integer division. Example: "a1f" gives one byte, 0xa1.
   */
  static byte[] hex(String text) {
    byte[] bytes = new byte[text.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
    }
    return bytes;
  }
}
