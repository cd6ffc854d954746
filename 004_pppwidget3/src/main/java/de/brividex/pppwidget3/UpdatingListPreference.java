/*
 * A list preference whose summary may contain %s, which is replaced by the selected entry's label.
 * setValue also calls notifyChanged, so the shown summary is redrawn right after each change.
 */
package de.brividex.pppwidget3;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class UpdatingListPreference extends ListPreference {

  public UpdatingListPreference(Context context) {
    super(context);

  }

  public UpdatingListPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public CharSequence getSummary() {
    String currentSummary = super.getSummary().toString();


    if (currentSummary.contains("%s")) {
    return String.format(currentSummary, getEntry());
    }
    return currentSummary;
  }

  @Override
  public void setValue(String value) {
    super.setValue(value);
    notifyChanged();
  }
}
