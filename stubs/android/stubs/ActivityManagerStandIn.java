/*
 * Each getDefault() gives a new proxy that records broadcastIntent and resends it in-process;
 * unlike the real service, every other method only answers 0, false or null.
 */
package stubs;

import android.app.ActivityManagerNative;
import android.app.Application;
import android.app.IActivityManager;
import android.content.Intent;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Android's activity manager service, which Robolectric does not have:
 * ActivityManagerNative.getDefault() gives an IActivityManager whose broadcastIntent records the
 * intent and delivers it to the application, sticky or not, as the system would.
 */
@Implements(value = ActivityManagerNative.class, isInAndroidSdk = false)
public class ActivityManagerStandIn {
  /** What the system received: the intent, and whether it was sticky. */
  public static final List<Object[]> broadcasts = Collections.synchronizedList(new ArrayList<Object[]>());

  @Implementation
  protected static IActivityManager getDefault() {
    return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
        new Class<?>[] {IActivityManager.class}, (proxy, method, args) -> {
          if (!method.getName().equals("broadcastIntent")) {
            return method.getReturnType() == int.class ? 0
                : method.getReturnType() == boolean.class ? (Object) false : null;
          }
          Intent intent = (Intent) args[1];
          boolean sticky = (Boolean) args[args.length - 2];
          broadcasts.add(new Object[] {intent, sticky});
          Application app = RuntimeEnvironment.application;
          if (sticky) {
            app.sendStickyBroadcast(intent);
          } else {
            app.sendBroadcast(intent);
          }
          return 0;
        });
  }
}
