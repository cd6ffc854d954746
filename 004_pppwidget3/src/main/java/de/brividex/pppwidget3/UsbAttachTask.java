/*
 * Checks the single device carried by the latest attach or permission intent and requests the
 * state that the check gives.
 */
package de.brividex.pppwidget3;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/** Takes up the device of an attach or of a permission answer in the provider's lastIntent. */
final class UsbAttachTask implements Runnable {

  final PPPWidget3Provider owner;

  UsbAttachTask(PPPWidget3Provider provider) {
    owner = provider;
  }

  @Override
  public void run() {
    UsbDevice device = PPPWidget3Provider.lastIntent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    ModemScanner scanner = PPPWidget3Provider.modemScanner;
    ConnectAction result = ConnectAction.NOMODEM;
    // A permission answer is followed only when it was granted; a refusal, or a missing scanner,
    // leaves NOMODEM, so the widget shows no modem instead of waiting.
    if (scanner != null && (!"ppw3.USB_PERMISSION".equals(PPPWidget3Provider.lastIntent.getAction())
        || PPPWidget3Provider.lastIntent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))) {
      result = scanner.check(device);
    }
    // null means check has just asked for permission again, and that answer comes back through a
    // new intent.
    if (result != null) {
      VpnController.requestState(result);
    }
  }
}
