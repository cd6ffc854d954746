package stubs;

import android.net.NetworkInfo;
import org.robolectric.annotation.Implements;

/**
 * Stand-in that replaces Robolectric's fake NetworkInfo with none, so that the framework's own
 * NetworkInfo (its CREATOR and parcel reader) runs as on the device.
 */
@Implements(NetworkInfo.class)
public class RealNetworkInfo {}
