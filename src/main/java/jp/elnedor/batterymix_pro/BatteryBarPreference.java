/*
 * Settings screen for the battery bar that logs each change as an analytics event and forwards it
 * to BatteryBar, so the overlay reflects it right away. On first open it picks a default
 * percentage-text size from the screen density and stores it. Turning the bar on also shows an
 * informational dialog.
 */
package jp.elnedor.batterymix_pro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

public class BatteryBarPreference extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.batterybar_pref);
		addPreferencesFromResource(R.xml.batterybar);

		// Every key registered here must exist in R.xml.batterybar with the cast type, or onCreate
		// fails.
		CheckBoxPreference batterybar_view = (CheckBoxPreference) findPreference("batterybar_view");
		batterybar_view.setOnPreferenceChangeListener(this);

		ListPreference batterybar_width = (ListPreference) findPreference("batterybar_width");
		batterybar_width.setOnPreferenceChangeListener(this);

		ListPreference batterybar_position = (ListPreference) findPreference("batterybar_position");
		batterybar_position.setOnPreferenceChangeListener(this);

		CheckBoxPreference batterybar_opposite = (CheckBoxPreference) findPreference("batterybar_opposite");
		batterybar_opposite.setOnPreferenceChangeListener(this);

		ListPreference batterybar_color = (ListPreference) findPreference("batterybar_color");
		batterybar_color.setOnPreferenceChangeListener(this);

		CheckBoxPreference batterybar_chargecolor_red = (CheckBoxPreference) findPreference("batterybar_chargecolor_red");
		batterybar_chargecolor_red.setOnPreferenceChangeListener(this);

		ListPreference batterybar_alpha = (ListPreference) findPreference("batterybar_alpha");
		batterybar_alpha.setOnPreferenceChangeListener(this);

		CheckBoxPreference batterybar_text = (CheckBoxPreference) findPreference("batterybar_text");
		batterybar_text.setOnPreferenceChangeListener(this);

		ListPreference batterybar_tposition = (ListPreference) findPreference("batterybar_tposition");
		batterybar_tposition.setOnPreferenceChangeListener(this);

		ListPreference batterybar_tsize = (ListPreference) findPreference("batterybar_tsize");
		batterybar_tsize.setOnPreferenceChangeListener(this);
		// A stored 0 means no size has been chosen yet. The density then picks one from the image
		// sets BatteryBar offers: 480 dpi gives 14, exactly 320 gives 10, and 240 gives 7.
		int	batterybar_tsize_save = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("batterybar_tsize", "0"));
		if(batterybar_tsize_save == 0) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			if(metrics.densityDpi > 320) {
				batterybar_tsize_save = 14;
			}else if(metrics.densityDpi == 320) {
				batterybar_tsize_save = 10;
			}else {
				batterybar_tsize_save = 7;
			}
			// Setting both the list and the stored string keeps the shown choice and the value
			// BatteryBar reads in step from the first open.
			batterybar_tsize.setValue(Integer.toString(batterybar_tsize_save));
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putString("batterybar_tsize", Integer.toString(batterybar_tsize_save));
			editor.commit();
		}
		Log.d("batterybar_tsize.getValue()", batterybar_tsize.getValue());

		CheckBoxPreference batterybar_tresize = (CheckBoxPreference) findPreference("batterybar_tresize");
		batterybar_tresize.setOnPreferenceChangeListener(this);

		ListPreference batterybar_talpha = (ListPreference) findPreference("batterybar_talpha");
		batterybar_talpha.setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		MainApplication.sendEvent(BatteryBarPreference.this, "BatteryBarPreferenceChange", preference.getKey(), String.valueOf(newValue), 1L);

		// The listener runs before the new value is stored, so this branch passes newValue
		// directly instead of rereading preferences.
		if (preference.getKey().equals("batterybar_view")) {
			if ((Boolean)newValue == true) {
				AlertDialog.Builder dlg = new AlertDialog.Builder(BatteryBarPreference.this);
				dlg.setTitle(R.string.dialog_batterybar_title);
				dlg.setMessage(R.string.dialog_batterybar_message);
				// The OK button only dismisses the dialog; the bar is updated whether or not it is
				// pressed.
				dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										  @Override
										  public void onClick(DialogInterface dialog, int which) {
										  }
									  }
						);
				dlg.show();
			}
			BatteryBar.updateBatteryBar(BatteryBarPreference.this, (Boolean)newValue);
		}
		// BatteryBarの表示内容を更新
		else if (preference.getKey().equals("batterybar_width") ||
				preference.getKey().equals("batterybar_position") ||
				preference.getKey().equals("batterybar_opposite") ||
				preference.getKey().equals("batterybar_color") ||
				preference.getKey().equals("batterybar_chargecolor_red") ||
				preference.getKey().equals("batterybar_alpha") ||
				preference.getKey().equals("batterybar_text") ||
				preference.getKey().equals("batterybar_tposition") ||
				preference.getKey().equals("batterybar_tsize") ||
				preference.getKey().equals("batterybar_tresize") ||
				preference.getKey().equals("batterybar_talpha")
			) {
				// Rereading preferences here still picks up the new value. The drawing is posted
				// for later and reads preferences after this listener returns and the value is
				// saved.
				BatteryBar.updateBatteryBar(BatteryBarPreference.this);
			}

		// Returning true accepts every change, including keys not listed above.
		return true;
	}
}
