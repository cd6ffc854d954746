/*
 * Admits only hex digits, colons and dots; getByName failures become IllegalArgumentException.
 */
package stubs;

import android.net.NetworkUtils;
import java.net.InetAddress;
import java.net.UnknownHostException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for NetworkUtils.numericToInetAddress, whose libcore parser the JVM lacks: numeric
 * literals only, never a name lookup.
 */
@Implements(value = NetworkUtils.class, isInAndroidSdk = false)
public class NumericAddresses {
  @Implementation
  protected static InetAddress numericToInetAddress(String address) {
    if (address == null || !address.matches("[0-9a-fA-F:.]+")) {
      throw new IllegalArgumentException("Not a numeric address: " + address);
    }
    try {
      return InetAddress.getByName(address);
    } catch (UnknownHostException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
