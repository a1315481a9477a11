/*
 * Main settings screen, built from R.xml.pref. onCreate registers this activity as change or click
 * listener on selected entries and sets the starting state of realtime_drawing. onPreferenceChange
 * logs every change as an analytics event and then applies its side effect at once: widget
 * background, status notification, watch alarm interval, or enabling realtime_drawing.
 * onPreferenceClick logs the click and opens the matching dialog or the battery bar settings
 * screen. The key lists are public constants.
 */
package jp.elnedor.batterymix_pro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import jp.elnedor.batterymix_pro.view.builder.ClearLogDialogViewBuilder;
import jp.elnedor.batterymix_pro.view.builder.InfoDialogViewBuilder;
import jp.elnedor.batterymix_pro.view.builder.OtherappsDialogViewBuilder;
import jp.elnedor.batterymix_pro.view.builder.TermDialogViewBuilder;

public class MainPreference extends PreferenceActivity
		implements OnPreferenceChangeListener, OnPreferenceClickListener {
	
	/**
	 * Several entries, such as widgetbg, status_icon, watch_interval and monitoring_process, are
	 * also looked up by these literal strings below, so renaming a key means changing every place
	 * it appears.
	 */
	public static final String[] PREF_KEY = {
				"alerm1_enable",
				"alerm1_level",
				"alerm1_lights",
				"alerm1_sound",
				"alerm1_status",
				"alerm1_vibration",
				"alerm2_enable",
				"alerm2_level",
				"alerm2_lights",
				"alerm2_sound",
				"alerm2_status",
				"alerm2_vibration",
				"alerm3_enable",
				"alerm3_level",
				"alerm3_lights",
				"alerm3_sound",
				"alerm3_status",
				"alerm3_vibration",
				"graph_fontsize",
				"graph_saveterm",
				"graph_temperature",
				"graph_view_cpu",
				"graph_view_temperature",
				"batterybar_view",
				"batterybar_width",
				"batterybar_position",
				"batterybar_opposite",
				"batterybar_color",
				"batterybar_alpha",
				"batterybar_text",
				"batterybar_tposition",
				"batterybar_tsize",
				"batterybar_talpha",
				"hide_base",
				"icon_design",
				"monitoring_cpurun",
				"monitoring_device",
				"monitoring_process",
				"processlist_num",
				"realtime_drawing",
				"recording_battery",
				"select_term",
				"startup",
				"status_icon",
				"temperature",
				"watch_interval",
				"widgetbg",
				"widgetbg_detail",
				"pro_highspeed",
	};
				
	/**
	 * No key in this array also appears in PREF_KEY.
	 */
	public static final String[] PREF_NODISPATCH_KEY = {
				"dispatch_preference_lastdate",
				"dispatch_tracker_lastdate",
				"total_charge_count",
				"total_charge_amount",
				"total_charge_term",
				"total_use_amount",
				"total_use_term",
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref);
		MainApplication.sendScreenview(this, "/activity/MainPreference");

		// Each key looked up from here to monitoring_process must exist in R.xml.pref, because the
		// result is used without a null check. Only realtime_drawing is checked.
		ListPreference widgetbg = (ListPreference)findPreference("widgetbg");
		widgetbg.setOnPreferenceChangeListener(this);
		
		ListPreference widgetbg_detail = (ListPreference)findPreference("widgetbg_detail");
		widgetbg_detail.setOnPreferenceChangeListener(this);
		
		CheckBoxPreference status_icon = (CheckBoxPreference)findPreference("status_icon");
		status_icon.setOnPreferenceChangeListener(this);

		ListPreference watch_interval = (ListPreference)findPreference("watch_interval");
		watch_interval.setOnPreferenceChangeListener(this);
		
		Preference batterybar_detail = findPreference("batterybar_detail");
		batterybar_detail.setOnPreferenceClickListener(this);
		
		Preference select_term = findPreference("select_term");
		select_term.setOnPreferenceClickListener(this);
		
		Preference clearlog = findPreference("clearlog");
		clearlog.setOnPreferenceClickListener(this);

		Preference otherapps = findPreference("otherapps");
		otherapps.setOnPreferenceClickListener(this);
		
		Preference appinfo = findPreference("appinfo");
		appinfo.setOnPreferenceClickListener(this);
		
		CheckBoxPreference monitoring_process = (CheckBoxPreference)findPreference("monitoring_process");
		monitoring_process.setOnPreferenceChangeListener(this);

		CheckBoxPreference realtime_drawing = (CheckBoxPreference)findPreference("realtime_drawing");
		if (realtime_drawing != null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			// The default is true, so when monitoring_process has never been saved, realtime
			// drawing starts disabled. This matches the branch in onPreferenceChange, so the first
			// screen state agrees with what a toggle would produce.
			if (pref.getBoolean("monitoring_process", true)) {
				realtime_drawing.setEnabled(false);
				realtime_drawing.setSummary(R.string.pref_summary_realtime_drawing_invalid);
			}
			else {
				realtime_drawing.setEnabled(true);
				realtime_drawing.setSummary(R.string.pref_summary_realtime_drawing);
			}
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Every change is logged before any side effect, with the new value turned into text by
        // String.valueOf.
        MainApplication.sendEvent(this, "MainPreferenceChange", preference.getKey(), String.valueOf(newValue), 1L);
		// The listener runs before the new value is saved, so each branch uses newValue instead of
		// reading SharedPreferences.
		if (preference.getKey().equals("widgetbg")) {
			BatteryMixWidgetProvider.updateWidget(this, (String)newValue);
		}
		else if (preference.getKey().equals("widgetbg_detail")) {
			BatteryMixWidgetDetailProvider.updateWidget(this, (String)newValue);
		}
		else if (preference.getKey().equals("status_icon")) {
			// CheckBoxPreference delivers a Boolean, so this cast only holds for checkbox keys.
			boolean isOn = ((Boolean)newValue).booleanValue();
			// ステータスバー・ノーティフィケーション表示設定
			if (isOn) {
				BatteryMixService.battery.setNotification(this);
			}
			else {
				BatteryMixService.battery.cancelNotification(this);
			}
		}
		else if (preference.getKey().equals("watch_interval")) {
	        // アラーム解除
			BatteryMixService.clearWatchAlarm(this);
	        // アラーム設定
			int watch_interval_minute = Integer.parseInt((String)newValue);
			// ListPreference delivers a String, which is parsed as whole minutes. For example, "5"
			// gives 5. A value that is not numeric would make parseInt throw.
			BatteryMixService.setWatchAlarm(this, watch_interval_minute);
		}
		else if (preference.getKey().equals("monitoring_process")) {
			CheckBoxPreference realtime_drawing = (CheckBoxPreference)findPreference("realtime_drawing");
			if (realtime_drawing != null) {
				boolean isOn = ((Boolean)newValue).booleanValue();
				// プロセス監視・リアルタイム作画設定
				if (isOn) {
					realtime_drawing.setEnabled(false);
					realtime_drawing.setSummary(R.string.pref_summary_realtime_drawing_invalid);
				}
				else {
					realtime_drawing.setEnabled(true);
					realtime_drawing.setSummary(R.string.pref_summary_realtime_drawing);
				}
			}
		}
		// Returning true lets the framework save newValue. Returning false would reject the
		// change.
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
        // Every click is logged, including clicks on keys that match no branch below.
        MainApplication.sendEvent(this, "MainPreferenceClick", preference.getKey(), "onPreferenceClick", 1L);
		if (preference.getKey().equals("select_term")) {
			TermDialogViewBuilder appBuilder = new TermDialogViewBuilder(this, null);
			appBuilder.create().show();
		}
		else if (preference.getKey().equals("clearlog")) {
			ClearLogDialogViewBuilder appBuilder = new ClearLogDialogViewBuilder(this);
			appBuilder.create().show();
		}
		else if (preference.getKey().equals("otherapps")) {
			OtherappsDialogViewBuilder appBuilder = new OtherappsDialogViewBuilder(this);
			appBuilder.create().show();
		}
		else if (preference.getKey().equals("appinfo")) {
			InfoDialogViewBuilder appBuilder = new InfoDialogViewBuilder(this);
			appBuilder.create().show();
		}
		else if (preference.getKey().equals("batterybar_detail")) {
			Intent intent = new Intent(this, BatteryBarPreference.class);
			startActivity(intent);
		}
		// Returning true marks the click as handled.
		return true;
	}
}
