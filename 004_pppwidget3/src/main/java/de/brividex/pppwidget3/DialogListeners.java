/*
 * Dialog listeners for PPPHelperActivity. The click listeners store the user's choice in G,
 * request the matching state from VpnController and then dismiss the dialog. The dismiss listeners
 * finish the activity, so every click path ends there. The PIN and browser dialogs inherit
 * AlertDismissListener's finish, and DeviceListDismissListener adds a NOMODEM request when no
 * device was chosen.
 */
package de.brividex.pppwidget3;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

/** The helper activity's dialog listeners. */
final class AlertOkListener implements DialogInterface.OnClickListener {

  final PPPHelperActivity owner;

  AlertOkListener(PPPHelperActivity activity) {
    owner = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}

/** Any dialog gone: the helper activity is done. */
class AlertDismissListener implements DialogInterface.OnDismissListener {

  final PPPHelperActivity owner;

  AlertDismissListener(PPPHelperActivity activity) {
    owner = activity;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    owner.finish();
  }
}

/** The PIN entered: the modem is unlocked with it. */
final class PinOkListener implements DialogInterface.OnClickListener {

  final PPPHelperActivity owner;
  final View pinView;

  PinOkListener(PPPHelperActivity activity, View view) {
    owner = activity;
    pinView = view;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The PIN is put in G before UNLOCKING is requested.
    G.enteredPin = ((EditText) pinView.findViewById(R.id.pin)).getText().toString();
    VpnController.requestState(ConnectAction.UNLOCKING);
    dialog.dismiss();
  }
}

final class PinDismissListener extends AlertDismissListener {

  PinDismissListener(PPPHelperActivity activity) {
    super(activity);
  }
}

/** A Bluetooth device chosen from the list. */
final class DeviceClickListener implements DialogInterface.OnClickListener {

  final PPPHelperActivity owner;

  DeviceClickListener(PPPHelperActivity activity) {
    owner = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The chosen entry is matched by name against the bonded devices; if two share that name, each
    // match sets G.btDevice and requests BT_SELECTED, and the last one stays.
    for (BluetoothDevice device : G.bluetoothAdapter.getBondedDevices()) {
      if (owner.devices[which].equals(device.getName())) {
        G.btDevice = device;
        G.btAddress = device.getAddress();
        VpnController.requestState(ConnectAction.BT_SELECTED);
      }
    }
    // This dismissal runs the dismiss listener with G.btDevice already set, so no NOMODEM follows.
    dialog.dismiss();
  }
}

/** The device list gone without a choice leaves no modem. */
final class DeviceListDismissListener implements DialogInterface.OnDismissListener {

  final PPPHelperActivity owner;

  DeviceListDismissListener(PPPHelperActivity activity) {
    owner = activity;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // Any non-null G.btDevice, whether set by this list or earlier, counts as chosen.
    if (G.btDevice == null) {
      VpnController.requestState(ConnectAction.NOMODEM);
    }
    owner.finish();
  }
}

/** Browse: the modem's own page, where its link is ended. */
final class BrowserOpenListener implements DialogInterface.OnClickListener {

  final PPPHelperActivity owner;

  BrowserOpenListener(PPPHelperActivity activity) {
    owner = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // G.modemAddress comes from the modem, through EcmController.readAddresses or
    // BtSerialController's IPCP exchange.
    owner.openUrl(G.modemAddress);
    dialog.dismiss();
  }
}

final class BrowserCancelListener implements DialogInterface.OnClickListener {

  final PPPHelperActivity owner;

  BrowserCancelListener(PPPHelperActivity activity) {
    owner = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // cancel also dismisses the dialog, so its dismiss listener still runs.
    dialog.cancel();
  }
}

/** Disconnect now, browse later. */
final class BrowserLaterListener implements DialogInterface.OnClickListener {

  final PPPHelperActivity owner;

  BrowserLaterListener(PPPHelperActivity activity) {
    owner = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Only the disconnection is requested; nothing here opens the page.
    VpnController.requestState(ConnectAction.DISCONNECTING);
    dialog.dismiss();
  }
}

final class BrowserDismissListener extends AlertDismissListener {

  BrowserDismissListener(PPPHelperActivity activity) {
    super(activity);
  }
}
