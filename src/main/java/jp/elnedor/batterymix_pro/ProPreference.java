/*
 * Settings screen built from R.xml.pref_pro. On the pro edition it shows "yes" as the summary of
 * two entries. Otherwise it disables those two plus the high-speed and export entries. A click
 * opens either the info dialog or ExportActivity.
 */
package jp.elnedor.batterymix_pro;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;

import jp.elnedor.batterymix_pro.view.builder.ProDialogViewBuilder;

public class ProPreference extends PreferenceActivity
		implements OnPreferenceChangeListener, OnPreferenceClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_pro);
		MainApplication.sendScreenview(this, "/activity/ProPreference");
		
		Preference proinfo = findPreference("proinfo");
		proinfo.setOnPreferenceClickListener(this);

		Preference pro_export = findPreference("pro_export");
		pro_export.setOnPreferenceClickListener(this);

		// Every id in both arrays must exist in R.xml.pref_pro, because findPreference's result is
		// used without a null check.
		if (BatteryMix.isPro(this)) {
			for (String id : new String[] {"pro_hidead","pro_exicon"}) {
				findPreference(id).setSummary(android.R.string.yes);
			}
		}
		else {
			// pro_export is disabled here, so on a non-pro build its click listener never reaches
			// ExportActivity.
			for (String id : new String[] {"pro_hidead","pro_exicon","pro_highspeed","pro_export"}) {
				findPreference(id).setEnabled(false);
			}
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Accepts every change as given.
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals("proinfo")) {
			ProDialogViewBuilder appBuilder = new ProDialogViewBuilder(this);
			appBuilder.create().show();
		}
		else if (preference.getKey().equals("pro_export")) {
			Intent intent = new Intent(this, ExportActivity.class);
			startActivity(intent);
		}
		return true;
	}
}
