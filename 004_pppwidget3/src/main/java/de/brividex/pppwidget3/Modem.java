/*
 * Classifies a USB device by the class, subclass and protocol codes of its interfaces, and splits
 * those interfaces into a link for AT commands and a link for data. typeOf settles the ModemType
 * first, and open then uses that type to choose which interface carries data, claiming each chosen
 * interface through a UsbConnection. isMassStorage and bulkEndpoint are shared with ModemScanner:
 * the first spots a device still in its storage mode, and the second finds the endpoints a
 * transfer needs.
 */
package de.brividex.pppwidget3;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/** A modem: its type, the connection that takes AT commands and the one that carries data. */
final class Modem {

  /**
   * USB class code for vendor-specific interfaces; typeOf compares it with the class, the subclass
   * and the protocol.
   */
  static final int CLASS_VENDOR = 0xff;

  final ModemType type;
  final ModemConnection connection;
  final ModemConnection data;

  Modem(ModemType type, ModemConnection connection, ModemConnection data) {
    this.type = type;
    this.connection = connection;
    this.data = data;
  }

  ModemType getType() {
    return type;
  }

  /** The modem on a USB device, with its interfaces claimed; null when the device is none. */
  static Modem open(UsbDevice device, UsbDeviceConnection usb) {
    ModemType type = typeOf(device);
    UsbInterface at = null;
    UsbInterface data = null;
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      UsbInterface candidate = device.getInterface(i);
      // An interface without both a bulk IN and a bulk OUT endpoint can't carry bytes both ways,
      // so it takes neither role.
      if (bulkEndpoint(candidate, true) == null || bulkEndpoint(candidate, false) == null) {
        continue;
      }
      boolean network = candidate.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA
          || type == ModemType.QMI && candidate.getEndpointCount() == 3
          || isHuaweiNcm(candidate);
      // The first network interface becomes data unless the modem is SERIAL, which keeps a single
      // link. Every other interface fills at only while at is still empty, so the first eligible
      // interface wins each role and later ones are ignored.
      if (network && data == null && type != ModemType.SERIAL) {
        data = candidate;
      } else if (at == null) {
        at = candidate;
      }
    }
    // UNDEFINED is tested only after the loop; either way nothing has been claimed yet, and
    // ModemScanner.check closes the device connection on null.
    if (at == null || type == ModemType.UNDEFINED) {
      return null;
    }
    UsbConnection atConnection = new UsbConnection(type, usb, at);
    // Without a data interface the AT connection object is reused, so data and connection are the
    // same instance; in every case both links wrap the same UsbDeviceConnection.
    return new Modem(type, atConnection,
        data == null ? atConnection : new UsbConnection(type, usb, data));
  }

  /** The modem type from the interfaces a USB device shows. */
  static ModemType typeOf(UsbDevice device) {
    // ECM, NCM and HUAWEI_NCM return at the first matching interface, while QMI and SERIAL are
    // only remembered, so a later ECM or NCM interface still wins. SERIAL is set only while the
    // type is UNDEFINED, so QMI can replace it but never the reverse. Example: a vendor ff/00
    // interface followed by a three-endpoint ff/ff/ff interface gives SERIAL, then QMI.
    ModemType type = ModemType.UNDEFINED;
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      UsbInterface usbInterface = device.getInterface(i);
      int cls = usbInterface.getInterfaceClass();
      int sub = usbInterface.getInterfaceSubclass();
      if (cls == UsbConstants.USB_CLASS_COMM && sub == 6) {
        return ModemType.ECM;
      } else if (cls == UsbConstants.USB_CLASS_COMM && sub == 0x0d) {
        return ModemType.NCM;
      } else if (isHuaweiNcm(usbInterface)) {
        return ModemType.HUAWEI_NCM;
      } else if (cls == CLASS_VENDOR && sub == CLASS_VENDOR
          && usbInterface.getInterfaceProtocol() == CLASS_VENDOR && usbInterface.getEndpointCount() == 3) {
        type = ModemType.QMI;
      } else if (type == ModemType.UNDEFINED && (cls == CLASS_VENDOR || cls == UsbConstants.USB_CLASS_COMM)) {
        type = ModemType.SERIAL;
      }
    }
    return type;
  }

  /**
   * Only the low four bits of the protocol are compared, so protocols 0x06 and 0x16 both match.
   */
  static boolean isHuaweiNcm(UsbInterface usbInterface) {
    return usbInterface.getInterfaceClass() == CLASS_VENDOR && usbInterface.getInterfaceSubclass() == 2
        && (usbInterface.getInterfaceProtocol() & 0x0f) == 6;
  }

  /** A device that shows only mass storage has to be switched to its modem mode. */
  static boolean isMassStorage(UsbDevice device) {
    // One interface of any other class is enough to return false.
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      if (device.getInterface(i).getInterfaceClass() != UsbConstants.USB_CLASS_MASS_STORAGE) {
        return false;
      }
    }
    // A device with no interfaces would pass the empty loop, so this count check makes it false.
    return device.getInterfaceCount() > 0;
  }

  /**
   * Returns the first bulk endpoint of the requested direction, where in true means device to
   * host, or null; endpoints of other transfer types are skipped.
   */
  static UsbEndpoint bulkEndpoint(UsbInterface usbInterface, boolean in) {
    for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
      UsbEndpoint endpoint = usbInterface.getEndpoint(i);
      if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
          && (endpoint.getDirection() == UsbConstants.USB_DIR_IN) == in) {
        return endpoint;
      }
    }
    return null;
  }
}
