/*
 * Every method returns false and ignores its context.
 */
package de.brividex.pppwidget3;

import android.content.Context;

/**
 * Stand-in for the licence service, which can't be had here: it always refuses. Nothing but a
 * test's own call sets G.licensed.
 */
final class LicenseManager {

  private LicenseManager() {}

  /** Whether the licence service can be reached. */
  static boolean checkAvailable() {
    return false;
  }

  static boolean isLicensed() {
    return false;
  }

  /** Asks the service for a licence. */
  static boolean fetchLicense(Context context) {
    return false;
  }
}
