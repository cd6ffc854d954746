package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;
import de.brividex.pppwidget3.PPPWidget3Provider;
import de.brividex.pppwidget3.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * Host runner, a stand-in for the launcher and for the system's part in starting activities and
 * services, which Robolectric leaves to its caller: it places the widget, presses what -Dargs
 * names in order, and after each step prints the widget's status text and buttons, and the title
 * and message of any dialog or started activity. It never sets the app's licence.
 * Steps: modem=SETTINGS (a ModemStandIn, attached), place, activate, configure, detect, attach,
 * detach, back (leaves the app's last activity), pin=DIGITS (typed into the PIN dialog), choose=N
 * (the device list's item), ok, cancel, later.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ModemStandIn.UsbLink.class, ModemStandIn.UsbPermission.class,
    ModemStandIn.BtLink.class, TunnelStandIn.class, WidgetHost.Launcher.class})
public class WidgetHost {

  static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  static AlertDialog shownDialog;
  static ActivityController<? extends Activity> lastController;
  static int widgetId;
  /** Every activity the app started. */
  public static final List<Intent> started = new ArrayList<>();
  static int unbound;

  @Test
  public void start() {
    for (String step : System.getProperty("args", "place").trim().split("\\s+")) {
      System.out.println("> " + step);
      step(step);
      settle(() -> false, 3000);
      if (widgetId > 0) {
        System.out.println("  widget: " + widget());
      }
    }
    TunnelStandIn.close();
  }

  /** The activity the app started last. */
  public static Activity lastActivity() {
    return lastController == null ? null : lastController.get();
  }

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** One step of a person at the home screen. */
  public static void step(String step) {
    String value = step.replaceFirst("^[^=]*=?", "");
    if (step.startsWith("modem=")) {
      new ModemStandIn(value).attach();
    } else if (step.equals("place")) {
      services.clear();
      started.clear();
      unbound = 0;
      shownDialog = null;
      app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
          .setComponent(new ComponentName(app(), PPPWidget3Provider.class)));
      int id = widgetId = shadowOf(AppWidgetManager.getInstance(app())).createWidget(PPPWidget3Provider.class, R.layout.widget);
      Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
          .setClassName(app(), "de.brividex.pppwidget3.PPPHelperActivity")
          .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
      Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
      activity.startActivityForResult(configure, 1);
      lastController = null;
      settle(() -> lastController != null, 3000);
      System.out.println("  configure result: " + shadowOf(lastActivity()).getResultCode()
          + " widget " + shadowOf(lastActivity()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    } else if (step.equals("activate") || step.equals("configure")) {
      if (!visible(step.equals("activate") ? R.id.aboutbutton1 : R.id.button2)) {
        System.out.println("  " + step + " is greyed out");
        return;
      }
      app().sendBroadcast(new Intent(step.equals("activate") ? "ActionButtonActivate" : "ActionButtonConfigure")
          .setComponent(new ComponentName(app(), PPPWidget3Provider.class)));
    } else if (step.equals("detect")) {
      app().startActivity(new Intent("ActionButtonDetect").setClassName(app(),
          "de.brividex.pppwidget3.PPPHelperActivity").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } else if (step.equals("attach")) {
      ModemStandIn.current.attach();
      app().startActivity(new Intent("android.hardware.usb.action.USB_DEVICE_ATTACHED")
          .setClassName(app(), "de.brividex.pppwidget3.PPPHelperActivity").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          .putExtra("device", ModemStandIn.usbManager().getDeviceList().values().iterator().next()));
    } else if (step.equals("back")) {
      lastController.pause().stop().destroy();
    } else if (step.equals("detach")) {
      ModemStandIn.current.detach();
    } else if (step.startsWith("pin=")) {
      AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
      ((EditText) dialog.findViewById(R.id.pin)).setText(value);
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    } else if (step.startsWith("choose=")) {
      shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(Integer.parseInt(value));
    } else {
      int button = step.equals("ok") ? AlertDialog.BUTTON_POSITIVE
          : step.equals("cancel") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
      AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
      (dialog.getButton(button).getVisibility() == View.VISIBLE ? dialog.getButton(button)
          : dialog.getButton(AlertDialog.BUTTON_NEUTRAL)).performClick();
    }
  }

  /** Runs the main looper and does the system's part until done or timeoutMs passed quietly. */
  public static void settle(BooleanSupplier done, long timeoutMs) {
    long quietSince = System.currentTimeMillis();
    while (!done.getAsBoolean() && System.currentTimeMillis() - quietSince < timeoutMs) {
      ShadowLooper.idleMainLooper();
      if (systemStep()) {
        quietSince = System.currentTimeMillis();
      } else {
        try {
          Thread.sleep(20);
        } catch (InterruptedException e) {
          return;
        }
      }
    }
  }

  /** Starts what the app asked for: activities, services; tears released services down. */
  static boolean systemStep() {
    boolean acted = false;
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
      shownDialog = dialog;
      System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage());
      acted = true;
    }
    Intent intent = shadowOf(app()).getNextStartedActivity();
    if (intent != null) {
      acted = true;
      started.add(intent);
      System.out.println("  activity: " + intent.getAction() + " " + intent.getComponent()
          + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
      ShadowActivity.IntentForResult forResult =
          lastController == null ? null : shadowOf(lastActivity()).getNextStartedActivityForResult();
      // A request for a result whose intent names no component is answered at once with RESULT_OK
      // and no data, unlike Android, where the activity that handles it sets the result and may
      // refuse.
      if (forResult != null && forResult.intent.getComponent() == null) {
        System.out.println("  the person accepts: " + forResult.intent.getAction());
        shadowOf(lastActivity()).receiveResult(forResult.intent, Activity.RESULT_OK, null);
      } else if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app().getPackageName())) {
        try {
          lastController = Robolectric.buildActivity(
              Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    Intent start = shadowOf(app()).getNextStartedService();
    // A service already in the map is not started again, unlike Android, where startService on a
    // running service delivers another onStartCommand; here onStartCommand always gets flags 0 and
    // start id 1, while Android counts start ids up with each start.
    if (start != null && !services.containsKey(start.getComponent().getClassName())) {
      acted = true;
      System.out.println("  service started: " + start.getComponent().getShortClassName());
      try {
        ServiceController<? extends Service> controller = Robolectric.buildService(
            Class.forName(start.getComponent().getClassName()).asSubclass(Service.class), start);
        services.put(start.getComponent().getClassName(), controller);
        controller.create().startCommand(0, 1);
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
    }
    if (shadowOf(app()).getUnboundServiceConnections().size() > unbound) {
      unbound = shadowOf(app()).getUnboundServiceConnections().size();
      // Every tracked service gets onUnbind with an empty Intent whenever the count of unbound
      // connections grows, unlike Android, which calls onUnbind once all clients of that service
      // have unbound, passing the Intent they bound with.
      for (ServiceController<? extends Service> controller : services.values()) {
        controller.get().onUnbind(new Intent());
      }
      acted = true;
    }
    Intent stop = shadowOf(app()).getNextStoppedService();
    for (Map.Entry<String, ServiceController<? extends Service>> entry : services.entrySet()) {
      if (shadowOf(entry.getValue().get()).isStoppedBySelf()
          || stop != null && stop.getComponent().getClassName().equals(entry.getKey())) {
        System.out.println("  service stopped: " + entry.getKey());
        services.remove(entry.getKey()).destroy();
        return true;
      }
    }
    return acted;
  }

  static boolean visible(int id) {
    View view = render().findViewById(id);
    return view != null && view.getVisibility() == View.VISIBLE;
  }

  static View render() {
    return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId);
  }

  /** The launcher's side of updating a provider's widgets. */
  @Implements(AppWidgetManager.class)
  public static class Launcher extends ShadowAppWidgetManager {
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
      updateAppWidget(getAppWidgetIds(provider), views);
    }
  }

  /** The widget's status text and the buttons that show. */
  public static String widget() {
    View view = render();
    StringBuilder shown = new StringBuilder(((TextView) view.findViewById(R.id.indicator)).getText() + " |");
    for (int id : new int[] {R.id.imageButton1, R.id.aboutbutton1, R.id.button1_dis, R.id.button2, R.id.button2_dis}) {
      TextView button = view.findViewById(id);
      if (button.getVisibility() == View.VISIBLE) {
        shown.append(' ').append(button.getText()).append(button.isEnabled() ? "" : " (greyed)");
      }
    }
    return shown.toString();
  }
}
