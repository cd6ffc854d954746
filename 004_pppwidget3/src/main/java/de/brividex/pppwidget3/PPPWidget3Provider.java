/*
 * Drives a home-screen widget that sets up a data link through a USB or Bluetooth modem, acting as
 * a state machine over ConnectAction values. Widget lifecycle, button clicks, USB attach and
 * detach, Bluetooth power changes and external connect or disconnect requests all arrive in
 * onReceive, which turns most of them into setState calls. setState records the new state in
 * G.connectionState, redraws the shared RemoteViews, and hands slow work to background task
 * threads and per-modem-type controllers. Android creates a new receiver object for each
 * broadcast, so controllers and flags live in static fields, and resetState drops them all
 * together.
 */
package de.brividex.pppwidget3;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.util.Timer;

public final class PPPWidget3Provider extends AppWidgetProvider {

  /**
   * These flags mirror whether the enabled or the disabled view of each button is shown.
   * setButtonState uses them to skip redundant updates, and onUpdate resets both to false when it
   * redraws the disabled views.
   */
  private static boolean actEnabled = false;
  static boolean confEnabled = false;
  /**
   * autoDial is latched from G.dialOnStart in PREPARED, and dialRequested from G.reconnectOnFail
   * at each dial. Either one makes PPP_DOWN or UNLOCKED dial again unless a disconnect is pending.
   * DISCONNECTING clears both.
   */
  private static boolean autoDial = false;
  private static boolean dialRequested = false;

  /**
   * Shared by the USB attach path and the search states. It is created lazily, stopped and dropped
   * once PREPARED is reached, and nulled by resetState.
   */
  static ModemScanner modemScanner = null;
  /**
   * Latest USB attach or permission intent, stored statically just before UsbAttachTask is
   * started.
   */
  static Intent lastIntent;

  /**
   * One controller per link type, created lazily by the states that need it and released by
   * resetState. When the activate button is pressed, a non-null PPP, serial or ECM controller
   * marks a link still in progress.
   */
  private static PppController pppController = null;
  private static BtSerialController serialController = null;
  private static EcmController ecmController = null;
  private static QmiController qmiController = null;

  @Override
  public void onEnabled(Context context) {
    G.widgetEnabled = true;
  }

  @Override
  public void onDisabled(Context context) {
    resetState();

    G.running = false;
    G.widgetEnabled = false;
    G.appWidgetManager = null;
    G.remoteViews = null;
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager,
      int[] appWidgetIds) {
    // A manager cached earlier is kept, and the passed one is adopted only when none is cached.
    // This lets ActionForceUpdate pass null here.
    if (G.appWidgetManager == null) {
      G.appWidgetManager = appWidgetManager;
    }
    // This is still null only when nothing was cached and nothing was passed, so the reset
    // activity is opened instead.
    if (G.appWidgetManager == null) {
      startResetActivity();
    } else {
      // A null id array comes from ActionForceUpdate; all instances of this provider are then
      // looked up.
      if (appWidgetIds == null) {
        ComponentName comp = new ComponentName(context, PPPWidget3Provider.class);
        appWidgetIds = G.appWidgetManager.getAppWidgetIds(comp);
      }
      // An empty id list means no instance is placed, so the widget is flagged disabled and
      // setState ignores later changes.
      if (appWidgetIds.length > 0) {
        G.widgetEnabled = true;
        // The cached RemoteViews are reused if present. Otherwise prepareViews must succeed, or no
        // instance is drawn.
        if (G.remoteViews != null || G.prepareViews()) {
          for (int widgetId : appWidgetIds) {
            // Register an onClickListener
            Intent intent = new Intent(context, PPPWidget3Provider.class);

            intent.setAction("ActionButtonActivate");
            // All PendingIntents use request code 0. They stay distinct because each intent
            // differs in action or target class.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                intent, 0);
            G.remoteViews.setOnClickPendingIntent(R.id.aboutbutton1, pendingIntent);

            intent = new Intent(context, PPPWidget3Provider.class);
            intent.setAction("ActionButtonConfigure");
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            G.remoteViews.setOnClickPendingIntent(R.id.button2, pendingIntent);

            intent = new Intent(context, PPPHelperActivity.class);

            intent.setAction("ActionButtonDetect");
            // The detect button opens PPPHelperActivity directly instead of going through this
            // receiver.
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            G.remoteViews.setOnClickPendingIntent(R.id.imageButton1, pendingIntent);

            // Resetting the flags together with the visibility below keeps setButtonState in step
            // with what is drawn, so the next enable call really changes the view.
            actEnabled = false;
            confEnabled = false;

            G.remoteViews.setViewVisibility(R.id.aboutbutton1, View.GONE);
            G.remoteViews.setViewVisibility(R.id.button1_dis, View.VISIBLE);
            G.remoteViews.setViewVisibility(R.id.button2, View.GONE);
            G.remoteViews.setViewVisibility(R.id.button2_dis, View.VISIBLE);
            G.appWidgetManager.updateAppWidget(widgetId, G.remoteViews);
          }
          super.onUpdate(context, appWidgetManager, appWidgetIds);
        }
      } else {
        G.widgetEnabled = false;
      }
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (G.context == null) {
      // A broadcast can arrive before any widget update, so shared state is initialised from the
      // first context seen.
      G.init(context);
    }

    String action = intent.getAction();

    // Attaching, connecting and configuring need a valid licence
    if (("ActionUsbDeviceAttached".equals(action)
        || "de.brividex.pppwidget3.ACTION_CONNECT".equals(action)
        || "ActionButtonConfigure".equals(action)) && !G.licensed) {
      // checkLicense returns false until a licence is confirmed, possibly after starting a fetch.
      // The action is then dropped and has to be sent again.
      if (!checkLicense()) {
        return;
      }
    }
    // The standard widget broadcasts go to AppWidgetProvider, which dispatches them to onEnabled,
    // onUpdate and onDisabled.
    if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
      super.onReceive(context, intent);
    } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
      super.onReceive(context, intent);
    } else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
      super.onReceive(context, intent);
    } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
      // The default of 0 never equals STATE_TURNING_OFF, so an intent without the extra is
      // ignored.
      int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);

      if (state == BluetoothAdapter.STATE_TURNING_OFF) {
        // This only matters when a Bluetooth modem is in use, shown by a non-empty address.
        // UNDEFINED resets everything and moves to NOMODEM.
        if (!G.btAddress.isEmpty()) {
          setState(ConnectAction.UNDEFINED);
        }
      }
    } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
      startResetActivity();
    } else if ("ActionUsbDeviceAttached".equals(action) || "ppw3.USB_PERMISSION".equals(action)) {
      VpnController.loadProfile();
      // A new attach ends any mode switch, so a later detach is treated as a real removal again.
      G.modeSwitching = false;

      lastIntent = intent;
      if (modemScanner == null) {
        modemScanner = new ModemScanner();
      }
      if (modemScanner != null) {
        new Thread(new UsbAttachTask(this)).start();
      }
    } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
      UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

      // Only a detach while a device is in use is handled. A different device id is ignored.
      if (G.usbDevice != null) {
        boolean detached = false;
        String detachMessage = "";

        try {
          if (device.getDeviceId() == G.usbDevice.getDeviceId()) {
            detached = true;
            detachMessage = "Our USB device was removed";
          }
        } catch (NullPointerException e) {
          // A device that can't be compared is treated as ours
          detached = true;
          detachMessage = "Something went wrong with the USB device";
        }
        // The USB handles are dropped either way. During a mode switch the device is expected to
        // disappear, so the widget state is kept.
        if (detached) {
          if (G.usbConnection != null) {
            G.usbConnection.close();
          }
          G.usbConnection = null;
          G.usbDevice = null;
          G.connection = null;

          if (G.modeSwitching) {
            Log.i("PPPWidget3", "Mode switch seems to have succeeded");
          } else {
            Log.i("PPPWidget3", detachMessage);
            G.usbConnection = null;
            G.usbDevice = null;
            // Outside a mode switch, all modem state is reset and the widget shows that no modem
            // is present.
            resetState();
            setState(ConnectAction.NOMODEM);
          }
        }
      }
    } else if ("ActionButtonActivate".equals(action)) {
      // Not running means the access check has not run, so the reset activity is opened instead of
      // acting on the button.
      if (!G.running) {
        startResetActivity();
      } else if (G.pppDown) {
        setState(ConnectAction.DIALLING);
      } else {
        if (G.ecmEnabled && G.modem.getType() == ModemType.ECM) {
          VpnController.handleEcmButton();
        } else {
          // A live controller means a dial or build is under way. The pending flag stops PPP_DOWN
          // or UNLOCKED from auto-dialling again until the next DIALLING clears it.
          if (ecmController != null || serialController != null || pppController != null) {
            G.disconnectPending = true;
          }
          setState(ConnectAction.DISCONNECTING);
        }
      }
    } else if ("ActionButtonConfigure".equals(action)) {
      if (!G.running) {
        startResetActivity();
      } else {
        if (G.connection == null && !G.profileName.contentEquals("")) {
          VpnController.refreshProfile();
        }

        Intent prefIntent = new Intent(G.context, MyPrefActivity.class);

        // A receiver context has no task of its own, so starting an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        prefIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        G.context.startActivity(prefIntent);
      }
    } else if ("de.brividex.pppwidget3.ACTION_CONNECT".equals(action)) {
      // External connect and disconnect requests act only when a modem connection exists and the
      // link is in the opposite state. Otherwise they are ignored.
      if (G.connection != null && !G.connected) {
        setState(ConnectAction.DIALLING);
      }

    } else if ("de.brividex.pppwidget3.ACTION_DISCONNECT".equals(action)) {
      if (G.connection != null && G.connected) {
        setState(ConnectAction.DISCONNECTING);
      }
    } else if ("ActionStateChange".equals(action)) {
      // Lets other components drive the state machine by sending the target ConnectAction as the
      // newState extra.
      ConnectAction newState = (ConnectAction) intent.getSerializableExtra("newState");

      setState(newState);
    } else if ("ActionForceUpdate".equals(action)) {
      // The null arguments make onUpdate use the cached manager and look up every widget id.
      onUpdate(context, null, null);
    }
  }

  /**
   * Updates the status line on all instances at once through the component name. Nothing happens
   * until the views and the manager are ready.
   */
  private void setStatusText(String s) {
    if (G.remoteViews != null && G.appWidgetManager != null) {
      G.remoteViews.setTextViewText(R.id.indicator, s);
      ComponentName comp = new ComponentName(G.context, PPPWidget3Provider.class);
      G.appWidgetManager.updateAppWidget(comp, G.remoteViews);
    }
  }

  /**
   * Relabels the activate button on all instances. Unlike setStatusText, it expects the views and
   * the manager to be ready already.
   */
  private void setButtonText(String s) {
    G.remoteViews.setTextViewText(R.id.aboutbutton1, s);
    ComponentName comp = new ComponentName(G.context, PPPWidget3Provider.class);
    G.appWidgetManager.updateAppWidget(comp, G.remoteViews);
  }

  /**
   * Each button exists as two views, enabled and disabled, and only one is visible. For example,
   * enabling ACT hides button1_dis and shows aboutbutton1. A repeat call with the same value
   * returns before touching the views.
   */
  private void setButtonState(ButtonId button, boolean enabled) {
    int reveal = 0;
    int hide = 0;

    if (button == ButtonId.ACT) {
      if (enabled == actEnabled) {
        return;
      }
      if (enabled) {
        reveal = R.id.aboutbutton1;
        hide = R.id.button1_dis;
      } else {
        reveal = R.id.button1_dis;
        hide = R.id.aboutbutton1;
      }
      actEnabled = enabled;
    } else if (button == ButtonId.CONF) {
      if (enabled == confEnabled) {
        return;
      }
      if (enabled) {
        reveal = R.id.button2;
        hide = R.id.button2_dis;
      } else {
        reveal = R.id.button2_dis;
        hide = R.id.button2;
      }
      confEnabled = enabled;
    }
    G.remoteViews.setViewVisibility(hide, View.GONE);
    G.remoteViews.setViewVisibility(reveal, View.VISIBLE);
    ComponentName comp = new ComponentName(G.context, PPPWidget3Provider.class);
    G.appWidgetManager.updateAppWidget(comp, G.remoteViews);

  }

  /**
   * Stops the VPN through the helper activity if connected, then halts the scanner and the PPP and
   * serial controllers and cleans up the VPN side. Unlike resetState, it keeps the references.
   */
  protected void stopConnection() {
    if (G.connected) {
      Intent vpnStopIntent = new Intent(G.context, PPPHelperActivity.class);

      vpnStopIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      vpnStopIntent.setAction("ActionStopService");
      G.context.startActivity(vpnStopIntent);
    }
    if (modemScanner != null) {
      modemScanner.stop();
    }
    if (pppController != null) {
      pppController.stop();
    }
    if (serialController != null) {
      serialController.stop();
    }
    VpnController.cleanup();
  }

  /**
   * Closes the modem session and the connection and forgets every controller and device field. It
   * neither stops running controllers nor changes the displayed state. An IOException on close is
   * only printed, and the fields are cleared anyway.
   */
  protected void resetState() {
    if (G.modemSession != null) {
      G.modemSession.close();
      G.modemSession = null;
    }
    if (qmiController != null) {
      qmiController = null;
    }
    if (modemScanner != null) {
      modemScanner = null;
    }
    if (pppController != null) {
      pppController = null;
    }
    if (serialController != null) {
      serialController = null;
    }
    if (ecmController != null) {
      ecmController = null;
    }
    try {
      if (G.connection != null) {
        G.connection.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    G.connection = null;
    G.modem = null;

    G.usbConnection = null;

    G.btDevice = null;
    G.btAddress = "";

    G.usbDevice = null;
    G.deviceInfo = null;
    G.deviceLabel = null;
  }

  /**
   * Repeating the current state does nothing, and a transition is dropped unless the manager,
   * views and widget are available. The state is recorded before acting, so nested calls already
   * see it: UNLOCKED to DIALLING, DIALLING to BUILDING, UNDEFINED to NOMODEM.
   */
  void setState(ConnectAction newState) {
    if (G.connectionState == newState) {
      return;
    }
    // G.init(null) is tried when no manager is cached. If it fails, the transition is dropped
    // without being recorded.
    if (G.appWidgetManager == null && !G.init(null)) {
      return;
    }
    if (G.remoteViews == null && !G.prepareViews()) {
      return;
    }
    if (!G.widgetEnabled) {
      return;
    }
    G.connectionState = newState;
    // Without an open connection the type is UNDEFINED, so type checks below fall to their default
    // branches.
    ModemType modemType = ModemType.UNDEFINED;
    if (G.connection != null) {
      modemType = G.connection.getModemType();
    }
    switch (newState) {

      case CHECKACCESS:
        if (G.widgetEnabled) {
          G.running = true;

          setButtonState(ButtonId.ACT, false);
          setButtonState(ButtonId.CONF, false);

          setStatusText(G.context.getString(R.string.m_checking));

          // If the licence does not hold, the state stays CHECKACCESS with both buttons disabled.
          // checkLicense may have started a fetch.
          if (!G.licensed && !checkLicense()) {
            break;
          }
          VpnController.loadProfile();
          G.checkingAccess = true;
          new Thread(new AccessCheckTask(this)).start();
        }
        break;

      case NOROOT:
        setStatusText(G.context.getString(R.string.m_no_haveroot));
        setButtonState(ButtonId.ACT, false);
        setButtonState(ButtonId.CONF, false);
        break;

      case DEVSEARCH:
        setStatusText(G.context.getString(R.string.m_check_modem));
        if (modemScanner == null) {
          modemScanner = new ModemScanner();
        }
        // Searches run on their own threads so that onReceive, which runs on the main thread,
        // returns at once.
        new Thread(new DevSearchTask(this)).start();
        break;

      case MANSEARCH:
        if (modemScanner == null) {
          modemScanner = new ModemScanner();
        }
        setStatusText(G.context.getString(R.string.m_check_modem));
        setButtonState(ButtonId.ACT, false);
        setButtonState(ButtonId.CONF, false);
        new Thread(new ManSearchTask(this)).start();
        break;

      case BTSEARCH:
        if (modemScanner == null) {
          modemScanner = new ModemScanner();
        }

        setStatusText(G.context.getString(R.string.m_check_bt));

        setButtonState(ButtonId.ACT, false);
        setButtonState(ButtonId.CONF, false);
        new Thread(new BtSearchTask(this)).start();
        break;

      case BT_SELECTED:
        if (modemScanner == null) {
          modemScanner = new ModemScanner();
        }
        new Thread(new BtSelectedTask(this)).start();
        break;

      case NOMODEM:
        resetState();
        setStatusText(G.context.getString(R.string.m_no_modem));
        setButtonText(G.context.getString(R.string.b_activate));

        setButtonState(ButtonId.ACT, false);

        setButtonState(ButtonId.CONF, true);
        break;

      case PREPARING:
        setStatusText(G.context.getString(R.string.m_switching));
        setButtonState(ButtonId.ACT, false);
        setButtonState(ButtonId.CONF, false);
        break;

      case PREPARED:
        // Scanning stops here. Non-ECM modems get a modem session, wrapping the BtConnection for
        // Bluetooth, plus a QMI or PPP controller started in PREPARED. ECM asks VpnController for
        // UNLOCKED instead.
        G.modeSwitching = false;

        autoDial = G.dialOnStart;

        if (modemScanner != null) {
          modemScanner.stop();
          modemScanner = null;
        }

        if (modemType == ModemType.ECM) {
          VpnController.requestState(ConnectAction.UNLOCKED);
        } else {
          setStatusText(G.context.getString(R.string.m_init_modem));

          // A session left from an earlier preparation is reused.
          if (G.modemSession == null) {
            if (modemType == ModemType.BT) {
              G.modemSession = new BtModem((BtConnection) G.connection);
            } else {
              G.modemSession = new ModemSession(G.modem);
            }
          }

          if (modemType == ModemType.QMI) {
            if (qmiController == null) {
              qmiController = new QmiController();
            }
            qmiController.setState(ConnectAction.PREPARED);
            qmiController.start();
          } else {
            if (pppController == null) {
              pppController = new PppController();
            }
            pppController.setState(newState);
            pppController.start();
          }
        }
        break;

      case NOREPLY:
        // NOREPLY shows its message and then falls into NOSIM, whose own message is shown only for
        // NOSIM. Both end with configure enabled and the activate button untouched.
        setStatusText(G.context.getString(R.string.m_no_response));
        // FALLTHROUGH
      case NOSIM:
        if (newState == ConnectAction.NOSIM) {
          setStatusText(G.context.getString(R.string.m_no_sim));
        }
        setButtonState(ButtonId.CONF, true);
        break;

      case LOCKED:
        // The helper activity is opened with ActionGetPin so the PIN can be entered.
        Intent newIntent = new Intent(G.context, PPPHelperActivity.class);

        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        newIntent.setAction("ActionGetPin");
        G.context.startActivity(newIntent);
        break;

      case UNLOCKING:
        if (modemType == ModemType.QMI) {
          if (qmiController == null) {
            qmiController = new QmiController();
          }
          qmiController.setState(newState);
          qmiController.start();
        } else {
          if (pppController == null) {
            pppController = new PppController();
          }
          pppController.setState(newState);
          pppController.start();
        }
        break;

      case PPP_DOWN:
        // PPP_DOWN also resets the button label, then shares the idle handling with UNLOCKED.
        setButtonText(G.context.getString(R.string.b_activate));
        // fall through
      case UNLOCKED:
        G.pppDown = true;
        setStatusText(G.context.getString(R.string.m_ppp_down));
        setButtonState(ButtonId.ACT, true);
        setButtonState(ButtonId.CONF, true);
        // For example, with dialOnStart set, PREPARED latches autoDial, and the first UNLOCKED
        // moves straight on to DIALLING. After a user disconnect both flags are false, so the
        // widget stays idle.
        if ((autoDial || dialRequested) && !G.disconnectPending) {
          setState(ConnectAction.DIALLING);
        }
        break;

      case DIALLING:
        // Non-ECM dialling needs a VPN profile. If none loads, settings open on the profile page
        // and this case ends with the state already set to DIALLING.
        if (modemType != ModemType.ECM && !VpnController.loadProfile()) {
          Intent vpnProfileIntent = new Intent(G.context, MyPrefActivity.class);

          vpnProfileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          vpnProfileIntent.putExtra("openProfile", true);
          G.context.startActivity(vpnProfileIntent);
          break;
        }

        G.pppDown = false;
        G.disconnectPending = false;

        // With reconnectOnFail on, a later PPP_DOWN dials again automatically.
        dialRequested = G.reconnectOnFail;

        setButtonText(G.context.getString(R.string.b_deactivate));
        setStatusText(G.context.getString(R.string.m_ppp_dial));

        setButtonState(ButtonId.ACT, true);
        setButtonState(ButtonId.CONF, false);
        VpnController.setConnected(false);
        // ECM needs no dialling and moves straight to BUILDING.
        if (modemType == ModemType.ECM) {
          setState(ConnectAction.BUILDING);
        } else {
          if (modemType == ModemType.HUAWEI_NCM || modemType == ModemType.NCM) {
            pppController.setState(newState);
            pppController.start();
          } else if (modemType == ModemType.QMI) {
            if (qmiController == null) {
              qmiController = new QmiController();
            }
            qmiController.setState(ConnectAction.DIALLING);
            qmiController.start();
          } else {
            if (pppController == null) {
              pppController = new PppController();
            }
            pppController.setState(newState);
            pppController.start();
          }
          // Only Bluetooth and serial types get a BtSerialController prepared here. BUILDING
          // starts it.
          if (modemType != ModemType.BT && modemType != ModemType.SERIAL) {
            break;
          }
          if (serialController == null) {
            serialController = new BtSerialController();
          }
        }
        break;

      case DIAL_FAIL:
        setStatusText(G.context.getString(R.string.m_ppp_fail));

        // After 3 seconds InitRequestTask runs on the timer's thread, and the failure message
        // stays shown meanwhile.
        new Timer("initRequest").schedule(
            new InitRequestTask(this), 3000L);
        break;

      case BUILDING:
        setStatusText(G.context.getString(R.string.m_ppp_connect));
        // ECM, NCM, Huawei NCM and QMI are built by EcmController. Other types start the serial
        // controller and release the PPP controller.
        if (modemType == ModemType.ECM || modemType == ModemType.HUAWEI_NCM || modemType == ModemType.NCM
            || modemType == ModemType.QMI) {
          if (ecmController == null) {
            ecmController = new EcmController();
          }
          ecmController.setState(newState);
          ecmController.start();
        } else {
          if (serialController == null) {
            serialController = new BtSerialController();
          }
          serialController.start();
          if (pppController != null) {
            pppController.stop();
            pppController = null;
          }
        }
        break;

      case BUILD_FAIL:
        // A failed build is shown as link down, which may redial through autoDial or
        // dialRequested.
        setState(ConnectAction.PPP_DOWN);
        break;

      case PPP_UP:
        // For NCM without an EcmController, PPP_UP starts one in BUILDING and stops the serial
        // controller instead of starting the VPN.
        if (modemType == ModemType.NCM && ecmController == null) {
          ecmController = new EcmController();
          ecmController.setState(ConnectAction.BUILDING);
          ecmController.start();
          if (serialController != null) {
            serialController.stop();
            serialController = null;
          }
          break;
        } else {
          Intent vpnStartIntent = new Intent(G.context, PPPHelperActivity.class);

          vpnStartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          vpnStartIntent.setAction("StartVpnService");
          // VpnVariant tells the helper activity whether the link is ECM-style or PPP.
          if (modemType == ModemType.ECM
              || modemType == ModemType.NCM || modemType == ModemType.HUAWEI_NCM || modemType == ModemType.QMI) {
            vpnStartIntent.putExtra("VpnVariant", "ECM");
          } else {
            vpnStartIntent.putExtra("VpnVariant", "PPP");
          }
          G.context.startActivity(vpnStartIntent);
          break;
        }
      case CONNECTED:
        setStatusText(G.context.getString(R.string.m_ppp_up));
        G.context.sendBroadcast(new Intent("de.brividex.pppwidget3.EVENT_CONNECTED"));
        // Once connected, the build helpers have finished, so they are completed or stopped and
        // dropped.
        if (ecmController != null) {
          ecmController.complete();
          ecmController = null;
        }
        if (serialController != null) {
          serialController.stop();
          serialController = null;
        }
        break;

      case DISCONNECTING:
        // Disconnect clears both auto-dial flags so the following PPP_DOWN does not redial. It
        // then tells the controller for the modem type to disconnect, and DisconnectTask is
        // started in every case.
        G.context.sendBroadcast(new Intent("de.brividex.pppwidget3.EVENT_DISCONNECTING"));
        G.pppDown = true;
        autoDial = false;
        dialRequested = false;
        setStatusText(G.context.getString(R.string.m_ppp_stop));
        setButtonText(G.context.getString(R.string.b_activate));

        setButtonState(ButtonId.ACT, false);
        // A QMI modem without a controller falls through to the else branch and matches neither
        // the ECM test nor the NCM test.
        if (modemType == ModemType.QMI && qmiController != null) {
          qmiController.setState(ConnectAction.DISCONNECTING);
          qmiController.start();
        } else {
          if (modemType == ModemType.ECM) {
            if (ecmController == null) {
              ecmController = new EcmController();
            }
            ecmController.setState(ConnectAction.DISCONNECTING);
            ecmController.start();
          } else if (modemType == ModemType.NCM || modemType == ModemType.HUAWEI_NCM) {
            if (pppController == null) {
              pppController = new PppController();
            }
            pppController.setState(ConnectAction.DISCONNECTING);
            pppController.start();
          }
        }
        new Thread(new DisconnectTask(this)).start();
        break;

      case UNDEFINED:
        // resetState runs here and again inside NOMODEM.
        resetState();
        setState(ConnectAction.NOMODEM);
        break;

      default:
        Log.w("PPPWidget3", "setState: unhandled state " + newState);
        break;
    }
  }

  /**
   * Returns true only when LicenseManager is available and reports a licence. If it is
   * unavailable, an alert is shown. If it is unlicensed, LicenseFetchTask starts on a new thread
   * and false is returned, so the caller gives up for now.
   */
  private boolean checkLicense() {
    boolean ok = false;

    if (!LicenseManager.checkAvailable()) {
      Intent licenseIntent = new Intent(G.context, PPPHelperActivity.class).setAction("ActionOpenAlert").setFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(
          "Alert",
          G.context.getString(R.string.d_error_lic_no));
      G.context.startActivity(licenseIntent);
    } else {
      G.licensed = LicenseManager.isLicensed();
      if (!G.licensed) {
        new Thread(new LicenseFetchTask(this)).start();
      } else {
        ok = true;
      }
    }
    return ok;
  }

  /**
   * Used whenever the widget is not running yet or has no manager.
   */
  private void startResetActivity() {
    Intent resetIntent = new Intent(G.context, PPPHelperActivity.class)
        .setAction("ActionReset")
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    G.context.startActivity(resetIntent);
  }
  
}
