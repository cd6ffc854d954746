/*
 * Static fields that the widget provider, helper activity, tasks and controllers read and write
 * directly. init must have succeeded before prepareViews can build the views: it keeps a context,
 * looks up the AppWidgetManager and has VpnController load the profile.
 */
package de.brividex.pppwidget3;

import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.widget.RemoteViews;

/**
 * The app's static state, shared by the widget provider, the helper activity, the services and
 * the tasks.
 */
final class G {

  static Context context;
  static AppWidgetManager appWidgetManager;
  static RemoteViews remoteViews;

  static boolean widgetEnabled = false;
  static boolean running = false;
  static boolean licensed = false;
  /**
   * AccessCheckTask clears checkingAccess and sets modemReady from su's answer.
   */
  static boolean checkingAccess = false;
  static boolean modemReady = false;
  static boolean modeSwitching = false;
  static boolean pppDown = true;
  static boolean connected = false;
  static boolean disconnectPending = false;
  static ConnectAction connectionState = ConnectAction.UNDEFINED;
  static int vpnMode = 0;

  // The modem and its link
  static UsbDevice usbDevice;
  static UsbDeviceConnection usbConnection;
  static ModemConnection connection;
  static Modem modem;
  static ModemSession modemSession;
  static BluetoothAdapter bluetoothAdapter;
  static BluetoothDevice btDevice;
  static String btAddress = "";
  static String deviceInfo;
  static String deviceLabel;
  /**
   * PinOkListener fills enteredPin before requesting UNLOCKING.
   */
  static String pinRetryInfo = "";
  static String enteredPin = "";

  // Addresses of the data link, from the modem
  static String localAddress = "";
  /**
   * Written, together with localAddress, by EcmController.readAddresses or BtSerialController's
   * IPCP exchange.
   */
  static String modemAddress = "";
  /**
   * Always two entries, with an empty string for a missing server.
   */
  static String[] dnsServers = {"", ""};

  // The profile and the options
  static String profileName = "";
  static String apn = "";
  static String dialNumber = "";
  static String user = "";
  static String password = "";
  static boolean dialOnStart = false;
  static boolean reconnectOnFail = false;
  static boolean ecmEnabled = false;

  private G() {}

  /** Keeps the application context; init(null) reuses the one it has. False without one. */
  static boolean init(Context ctx) {
    if (ctx != null) {
      // Prefers the application context, which outlives any activity, and falls back to ctx when
      // there is none.
      context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }
    // A call with null and no earlier context fails here.
    if (context == null) {
      return false;
    }
    appWidgetManager = AppWidgetManager.getInstance(context);
    // The profile is loaded on every call that has a context, even if the AppWidgetManager then
    // turns out null.
    VpnController.loadProfile();
    return appWidgetManager != null;
  }

  static boolean prepareViews() {
    if (context == null) {
      return false;
    }
    // A new RemoteViews is built on each call, dropping whatever the earlier one held.
    remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
    return true;
  }
}
