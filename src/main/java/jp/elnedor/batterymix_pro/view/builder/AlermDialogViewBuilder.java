/*
 * Builds a read-only dialog summarizing the settings of three alarms, read from the default shared
 * preferences under keys of the form "alerm<n>_<field>". The constructor does all the work: it
 * inflates the dialog layout, fills one text view per alarm with a multi-line summary, and adds an
 * OK button. Callers only need to call create() and show() on the builder.
 */
package jp.elnedor.batterymix_pro.view.builder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.elnedor.batterymix_pro.MainApplication;
import jp.elnedor.batterymix_pro.R;

public class AlermDialogViewBuilder extends AlertDialog.Builder {

	private Activity activity;
	// コンストラクタ
	public AlermDialogViewBuilder(Activity activity) {
		super(activity);
		this.activity = activity;
		
		// Analytics
		MainApplication.sendScreenview(activity, "/builder/AlermDialog");
		
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.alerm_dialog, (ViewGroup) activity.findViewById(R.id.layout_root));
		
		setTitle(R.string.alarm_name);
		setIcon(R.drawable.alerm);
		// Alarm numbers run from 1 to 3. Each number is the suffix in every preference key and,
		// minus one, the offset from the first text view id.
		for (int alermNo = 1; alermNo <= 3; alermNo++) {
			// the alarm text views have consecutive ids
			TextView textView = (TextView) layout.findViewById(R.id.alerm1_text + (alermNo - 1));
			// An alarm that was never configured reads as disabled. Status and level default to -1
			// so they print as "??", and sound, vibration and lights default to 0 so they print as
			// disabled.
			boolean enable = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("alerm" + alermNo + "_enable", false);
			// These values are stored as strings, so each is read with getString and then parsed.
			// A stored string that is not an integer throws NumberFormatException out of the
			// constructor.
			int status = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(activity).getString(
					"alerm" + alermNo + "_status", "-1"));
			int level = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(activity).getString(
					"alerm" + alermNo + "_level", "-1"));
			int sound = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(activity).getString(
					"alerm" + alermNo + "_sound", "0"));
			int vibration = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(activity).getString(
					"alerm" + alermNo + "_vibration", "0"));
			int lights = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(activity).getString(
					"alerm" + alermNo + "_lights", "0"));

			String text = "";
			if(enable) {
				text += activity.getString(R.string.alarm_level) + " : ";
				// Any negative level, including the -1 default, prints as "??%". A level of 80
				// prints as " 80%" after the colon.
				if(level >= 0) {
					text += " " + level + "%";
				} else {
					text += "??%";
				}
				text += "\n";
				
				text += activity.getString(R.string.alarm_status) + " : ";
				// Status codes 1, 2 and 3 map to using, charging and full. Any other value,
				// including the default -1, prints "??".
				if(status == 1) {
					text += activity.getString(R.string.battery_result_string_using);
				} else if(status == 2) {
					text += activity.getString(R.string.battery_result_string_charging);
				} else if(status == 3) {
					text += activity.getString(R.string.battery_result_string_full);
				} else {
					text += "??";
				}
				text += "\n";
				
				text += activity.getString(R.string.alarm_sound) + " : ";
				// Sound reuses the lights enable and disable strings. Only 0 counts as off, and
				// any other number counts as on.
				if(sound == 0) {
					text += activity.getString(R.string.alarm_select_lights_disable);
				} else {
					text += activity.getString(R.string.alarm_select_lights_enable);
				}
				text += "\n";
				
				text += activity.getString(R.string.alarm_vibration) + " : ";
				if(vibration == 0) {
					text += activity.getString(R.string.alarm_select_lights_disable);
				} else {
					// Vibration shows its raw pattern number, so a stored 2 prints "Type2".
					text += "Type" + vibration;
				}
				text += "\n";

				text += activity.getString(R.string.alarm_lights) + " : ";
				if(lights == 0) {
					text += activity.getString(R.string.alarm_select_lights_disable);
				} else {
					text += activity.getString(R.string.alarm_select_lights_enable);
				}


			} else {
				// A disabled alarm shows only the disabled string, with none of the detail lines.
				text = text + activity.getString(R.string.alarm_select_lights_disable);
			}
			textView.setText(text);
		}
		
		setView(layout);
		
		// The button only cancels the dialog and starts no other action.
		setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.cancel();
            }
        });
	}
}
