/*
 * Fetches the licence on the calling thread; success continues at once into the access check on
 * that same thread, and a refusal opens the helper activity's alert carrying the refusal text.
 */
package de.brividex.pppwidget3;

import android.content.Intent;

/** Asks the licence service for a licence; refused: the d_error_lic_no alert. */
final class LicenseFetchTask implements Runnable {

  final PPPWidget3Provider owner;

  LicenseFetchTask(PPPWidget3Provider provider) {
    owner = provider;
  }

  @Override
  public void run() {
    if (LicenseManager.fetchLicense(G.context)) {
      new AccessCheckTask(owner).run();
    } else {
      G.context.startActivity(new Intent(G.context, PPPHelperActivity.class).setAction("ActionOpenAlert")
          .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          .putExtra("Alert", G.context.getString(R.string.d_error_lic_no)));
    }
  }
}
