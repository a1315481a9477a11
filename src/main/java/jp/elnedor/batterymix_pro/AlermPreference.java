/*
 * Settings screen for three alarm slots that logs every change and click as an analytics event. It
 * lets the user open the alarm list dialog or fire a test notification for slot 1, 2 or 3. Test
 * notifications use the status and level held in the static BatteryMixService.battery, and this
 * screen creates that receiver if the service has not.
 */
package jp.elnedor.batterymix_pro;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import jp.elnedor.batterymix_pro.receiver.Battery;
import jp.elnedor.batterymix_pro.view.builder.AlermDialogViewBuilder;

public class AlermPreference extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.alerm);

		MainApplication.sendScreenview(AlermPreference.this, "/activity/AlermPreference");

		Preference alerm_list = findPreference("alerm_list");
		alerm_list.setOnPreferenceClickListener(this);

		Preference alerm1_test = findPreference("alerm1_test");
		alerm1_test.setOnPreferenceClickListener(this);

		Preference alerm2_test = findPreference("alerm2_test");
		alerm2_test.setOnPreferenceClickListener(this);

		Preference alerm3_test = findPreference("alerm3_test");
		alerm3_test.setOnPreferenceClickListener(this);

		// Each slot must define all eight keys, alermN_cate through alermN_test, because a missing
		// one makes findPreference return null and p.getTitle() fail. The suffix turns a shared
		// title into, e.g., "... 3".
		for(int n=1; n <=3; n++) {
			for (String k: new String[] {"cate","enable","status","level","sound","vibration","lights","test"}) {
				Preference p = findPreference("alerm" + n + "_" + k);
				p.setTitle(p.getTitle().toString() + " " + n);
				// each change is logged through onPreferenceChange
				p.setOnPreferenceChangeListener(this);
			}
		}

	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		MainApplication.sendEvent(AlermPreference.this, "AlermPreferenceChange", preference.getKey(), String.valueOf(newValue), 1L);
		// Returning true lets the new value be saved.
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		MainApplication.sendEvent(AlermPreference.this, "AlermPreferenceClick", preference.getKey(), "onPreferenceClick", 1L);
		// The test branches read status and level from this object, so it must exist even when the
		// service is not running.
		if(BatteryMixService.battery == null) {BatteryMixService.battery = new Battery(this);}
		if (preference.getKey().equals("alerm_list")) {
			AlermDialogViewBuilder builder = new AlermDialogViewBuilder(this);
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
		else if (preference.getKey().equals("alerm1_test")) {
			Battery.alermNotification(AlermPreference.this, 1, BatteryMixService.battery.status, BatteryMixService.battery.level);
		}
		else if (preference.getKey().equals("alerm2_test")) {
			Battery.alermNotification(AlermPreference.this, 2, BatteryMixService.battery.status, BatteryMixService.battery.level);
		}
		else if (preference.getKey().equals("alerm3_test")) {
			Battery.alermNotification(AlermPreference.this, 3, BatteryMixService.battery.status, BatteryMixService.battery.level);
		}
		// Returning true marks the click as handled for every key, including unmatched ones.
		return true;
	}
}
