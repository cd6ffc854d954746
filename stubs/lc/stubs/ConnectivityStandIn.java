/*
 * Each checkService("connectivity") builds a new local Binder around a proxy that records every
 * call; unlike the real service, all its methods return only 0, false or null.
 */
package stubs;

import android.net.IConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.ServiceManager;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for Android 5's connectivity service, which Robolectric does not have:
 * ServiceManager.checkService("connectivity") gives a binder whose IConnectivityManager records
 * each call with its arguments, as the system would receive it.
 */
@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ConnectivityStandIn extends ShadowServiceManager {
  /** The calls received: method name, then its arguments. */
  public static final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());

  @Implementation
  protected static IBinder checkService(String name) {
    if (!"connectivity".equals(name)) {
      return ShadowServiceManager.checkService(name);
    }
    IConnectivityManager service = (IConnectivityManager) Proxy.newProxyInstance(
        IConnectivityManager.class.getClassLoader(), new Class<?>[] {IConnectivityManager.class},
        (proxy, method, args) -> {
          calls.add(new Object[] {method.getName(), args});
          Class<?> type = method.getReturnType();
          return type == int.class ? 0 : type == boolean.class ? (Object) false : null;
        });
    Binder binder = new Binder();
    binder.attachInterface(service, IConnectivityManager.class.getName());
    return binder;
  }
}
