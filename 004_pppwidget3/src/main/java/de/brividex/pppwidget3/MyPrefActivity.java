/*
 * Shows the preferences, and on every pause reloads the profile, so later dials use the values
 * just edited. When it is opened with openProfile, it narrows to the profile screen and, on
 * leaving, requests UNLOCKED again.
 */
package de.brividex.pppwidget3;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

/** The profile and the options; with the extra openProfile, the profile alone, then UNLOCKED. */
@SuppressWarnings("deprecation")
public final class MyPrefActivity extends PreferenceActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
    if (getIntent().getBooleanExtra("openProfile", false)) {
      // The cast holds only while the "profile" key in the preferences resource names a
      // PreferenceScreen.
      setPreferenceScreen((PreferenceScreen) findPreference("profile"));
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    VpnController.refreshProfile();
    // Every pause requests the state again, so leaving the profile screen repeatedly repeats the
    // request.
    if (getIntent().getBooleanExtra("openProfile", false)) {
      VpnController.requestState(ConnectAction.UNLOCKED);
    }
  }
}
