/*
 * Builds the research monitor registration dialog, where the user picks a sex radio button and an
 * age from a spinner. The builder listens to both inputs and enables the enter button only when
 * each has a value. On enter, it converts the age to a birth year, logs it, stores the
 * authorization, birth year and sex, starts the monitor and closes the dialog. setDialog must be
 * called with the created dialog before the button is used, because onClick closes the dialog
 * through that field.
 */
package jp.elnedor.batterymix_pro.view.builder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.util.Calendar;

import jp.elnedor.batterymix_pro.BatteryMix;
import jp.elnedor.batterymix_pro.DBHelper;
import jp.elnedor.batterymix_pro.MainApplication;
import jp.elnedor.batterymix_pro.R;

public class ResearchMonitorInputBuilder extends AlertDialog.Builder implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, AdapterView.OnItemSelectedListener {
	private Activity activity;
	private RadioGroup sexRadioGroup;
	private Spinner birthyearSpinner;
	private Button monitor_enter;
	private AlertDialog dialog;

	public ResearchMonitorInputBuilder(Activity activity) {
		super(activity);
		this.activity = activity;
		
		// Analytics
		MainApplication.sendScreenview(activity, "/builder/ResearchMonitor");
		
		setTitle("登録");
		setIcon(R.drawable.icon);
		// The dialog is not cancelable, so the back key does not dismiss it. Its own enter button
		// is the way it closes itself.
		setCancelable(false);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.monitor_input_dialog, (ViewGroup) activity.findViewById(R.id.monitor_input_root));
		
		sexRadioGroup = (RadioGroup)layout.findViewById(R.id.sex_input);
		sexRadioGroup.setOnCheckedChangeListener(this);

		birthyearSpinner = (Spinner)layout.findViewById(R.id.birthyear);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The empty first entry is the initial selection and means no age has been chosen. The
		// entries "13" to "100" follow, giving 88 ages.
		adapter.add("");
		for(int y=13;y<=100;y++) {
			adapter.add("" + y);
		}
		birthyearSpinner.setAdapter(adapter);
		birthyearSpinner.setOnItemSelectedListener(this);
		
		monitor_enter = (Button)layout.findViewById(R.id.monitor_enter);
		monitor_enter.setOnClickListener(this);
		// The button starts disabled because no sex or age is selected yet.
		monitor_enter.setEnabled(false);
		
		setView(layout);
	}
	public void setDialog(AlertDialog dialog) {
		this.dialog = dialog;
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		checkBtn();
	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		checkBtn();
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		checkBtn();
	}
	/**
	 * Runs on every input change. It enables the button only if a radio button is checked (id not
	 * -1) and the selected entry is non-empty, so female with the empty entry keeps the button
	 * disabled.
	 */
	private void checkBtn() {
		int sexViewId = sexRadioGroup.getCheckedRadioButtonId();
		String year = (String)birthyearSpinner.getSelectedItem();
		if(sexViewId != -1 && year.length() > 0) {
			monitor_enter.setEnabled(true);
		} else {
			monitor_enter.setEnabled(false);
		}
	}
	@Override
	public void onClick(View v) {
		int sexViewId = sexRadioGroup.getCheckedRadioButtonId();
		String yearString = (String)birthyearSpinner.getSelectedItem();
		// Repeats checkBtn's condition. If the condition fails, the click stores nothing.
		if(sexViewId != -1 && yearString.length() > 0) {
			int age = Integer.parseInt(yearString);
			// The selected age is subtracted from the current calendar year. For example,
			// selecting 30 stores the current year minus 30.
			int year = Calendar.getInstance().get(Calendar.YEAR) - age;
			int sex = BatteryMix.USERSEX_UNKNOWN;

			// Sex stays unknown if any other button is checked.
			if(sexViewId == R.id.sex_male) {
				sex = BatteryMix.USERSEX_MALE;
			} else if(sexViewId == R.id.sex_female) {
				sex = BatteryMix.USERSEX_FEMALE;
			}
			// Year and sex are logged as one comma-joined string, for example the year 1994
			// followed by a comma and the sex code.
			DBHelper.log(activity, "year,sex", year + "," + sex);
			
			// Authorization, birth year and sex are stored before startResearchMonitor runs, and
			// the rm flag is enabled last.
			BatteryMix.setResearchMonitorAuthorization(activity, true);
			BatteryMix.setResearchMonitorBirthYearAndSex(activity, year, sex);
			BatteryMix.startResearchMonitor(activity);
			BatteryMix.enableRM(activity, true);
			
			// Closes the dialog that was passed to setDialog.
			dialog.cancel();
			dialog.dismiss();
		}
	}
}
