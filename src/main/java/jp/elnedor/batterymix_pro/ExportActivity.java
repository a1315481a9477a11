/*
 * Exports the battery table to a CSV file in a chosen directory, either for all rows or for a date
 * and time range. The directory is picked in the `FileExplorer` activity, returned through
 * `onActivityResult` and saved under the `export_dir` preference. The range buttons hold their
 * values as text in `yyyy/MM/dd` and `HH:mm`. The pickers, their callbacks and `datestr2long` all
 * parse or write that exact text, so the formats must stay the same everywhere. Pressing start
 * runs an `ExportTask`, which shows a progress dialog, writes the rows newest first off the UI
 * thread and reports the file path or error in a dialog.
 */
package jp.elnedor.batterymix_pro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.elnedor.batterymix_pro.receiver.Battery;

/**
 * エクスポート
 *
 */
@SuppressLint("SimpleDateFormat")
public class ExportActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	RadioGroup period;
	Button btn_export_dir, from_date, from_time, to_date, to_time, export_start;
	String curFileName;
	/**
	 * Request code that `onActivityResult` checks to recognise the reply from `FileExplorer`.
	 */
	private static final int REQUEST_PATH = 1;
	private File firstdir;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.export_activity);

	    period = (RadioGroup) findViewById(R.id.period);
	    period.setOnCheckedChangeListener(this);

	    btn_export_dir = (Button) findViewById(R.id.export_dir);
	    btn_export_dir.setOnClickListener(this);
	    from_date = (Button) findViewById(R.id.from_date);
	    from_date.setOnClickListener(this);
	    from_time = (Button) findViewById(R.id.from_time);
	    from_time.setOnClickListener(this);

	    to_date = (Button) findViewById(R.id.to_date);
	    to_date.setOnClickListener(this);
	    to_time = (Button) findViewById(R.id.to_time);
	    to_time.setOnClickListener(this);
	    export_start = (Button) findViewById(R.id.export_start);
	    export_start.setOnClickListener(this);

	    // The range buttons stay disabled until the "specify" period option is checked in
	    // `onCheckedChanged`.
	    setAllPeriodButton(false);
	    SimpleDateFormat ymd = new SimpleDateFormat("yyyy/MM/dd");
	    SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
	    // The default range runs from the same clock time three days ago up to now.
	    Calendar cal = Calendar.getInstance();
	    to_date.setText( ymd.format(cal.getTime()));
	    to_time.setText( hm.format(cal.getTime()));
	    cal.add(Calendar.DAY_OF_MONTH, -3);
	    from_date.setText( ymd.format(cal.getTime()));
	    from_time.setText( hm.format(cal.getTime()));

        // The default export location comes from `FileExplorer`, which may create a folder under
        // external storage.
        File path = FileExplorer.getDefaultStragePath();
        firstdir = new File( path.toString());
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
		String export_dir = shared.getString("export_dir", firstdir.getPath());
		export_dir = firstdir.getPath();
	    btn_export_dir.setText(export_dir);
	}

	private void setAllPeriodButton(boolean f) {
	    from_date.setEnabled(f);
	    to_date.setEnabled(f);
	    from_time.setEnabled(f);
	    to_time.setEnabled(f);
	}

	public void onClick(View v) {
		if (v == btn_export_dir) {
			Intent intent = new Intent(this, FileExplorer.class);
			intent.putExtra("dir_name", btn_export_dir.getText().toString());
			startActivityForResult(intent, REQUEST_PATH);
		}
		else if (v==from_date || v==to_date) {
			// Reads the starting date from the button's own text. The text month is 1-based and
			// `DatePickerDialog` months are 0-based, hence the −1 here and the +1 in `onDateSet`.
			final Button dateview = (Button)v;
			String[] dateParts = dateview.getText().toString().split("/");
			int year = Integer.parseInt( dateParts[0] );
			int month = Integer.parseInt( dateParts[1] ) - 1;
			int day = Integer.parseInt( dateParts[2] );
		    DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
		    {
		        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				    // Zero-pads so the text keeps the `yyyy/MM/dd` shape; `monthOfYear` 2 and day
				    // 5 become "03" and "05".
				    dateview.setText( year + "/" + String.format("%02d", monthOfYear+1) + "/" + String.format("%02d", dayOfMonth) );
		        }
		    }, year, month, day);
		    dpd.show();
		}
		else if (v==from_time || v==to_time) {
			final Button timeview = (Button)v;
			String[] timeParts = timeview.getText().toString().split(":");
			int hour = Integer.parseInt( timeParts[0] );
			int min = Integer.parseInt( timeParts[1] );
			TimePickerDialog tpd = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				    timeview.setText( String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute) );
			    }
			}, hour, min, true);
			tpd.show();
		}
		else if (v == export_start) {
			// An `AsyncTask` can run only once, so each click creates a new task.
			ExportTask task = new ExportTask(this);
			task.execute();
		}
	}
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCodeは戻るボタンで戻ってきた時には0
        if (requestCode == REQUEST_PATH && resultCode == Activity.RESULT_OK) {
        	// `FileExplorer` returns the chosen directory path under the `dir_name` extra.
        	curFileName = data.getStringExtra("dir_name");
        	btn_export_dir.setText(curFileName);
    		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
    		SharedPreferences.Editor edit = shared.edit();
    		edit.putString("export_dir", curFileName);
    		edit.commit();
        }
    }

	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		int id = radioGroup.getCheckedRadioButtonId();
		// A checked id of −1 means no button is selected, and the range buttons are left as they
		// are.
		if (id != -1) {
			if (id == R.id.period_specify) {
				setAllPeriodButton(true);
			}
			else {
				setAllPeriodButton(false);
			}
	    }
	}

	/**
	 * Turns the two button texts into epoch seconds in the device's default time zone, the same
	 * unit stored in `created`. The month text is 1-based and `Calendar` expects 0-based.
	 */
	long datestr2long(String date, String time) {
		Calendar cal = Calendar.getInstance();
		String[] ds = date.split("/");
		String[] ts = time.split(":");
		cal.set(Integer.parseInt(ds[0]), Integer.parseInt(ds[1])-1, Integer.parseInt(ds[2]),
				Integer.parseInt(ts[0]), Integer.parseInt(ts[1]));
		return ( cal.getTime().getTime() / 1000 );
	}

	/**
	 * Carries the outcome from `doInBackground` to `onPostExecute`. The file path is set at
	 * construction, and `errorMsg` is filled only when an exception was caught.
	 */
	class ExportResult {
		boolean result;
		String file;
		String errorMsg;

		ExportResult(String export_file) {
			result = false;
			file = "";
			errorMsg = "";
			file = export_file;
		}
	}

	public class ExportTask extends AsyncTask<Void, Integer, ExportResult>{
		Context context;
		ProgressDialog dialog;

		public ExportTask(Context context){
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled, and its maximum of 100 matches the percentages
			// passed to `publishProgress`.
			dialog = new ProgressDialog(context);
			dialog.setMessage( context.getString(R.string.export_ing) );
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setCancelable(false);
			dialog.setMax(100);
			dialog.setProgress(0);
			dialog.show();
		}

		@Override
		protected ExportResult doInBackground(Void... params) {
			String export_dir = btn_export_dir.getText().toString();
			// The filename is the current timestamp including a milliseconds field, so two exports
			// in the same second still get different names.
			String export_filename = new SimpleDateFormat("yyyyMMdd_HHmmss_S").format(new Date()) + ".csv";
			String export_file = export_dir + "/" + export_filename;
			ExportResult res = new ExportResult(export_file);
			BufferedOutputStream ostream = null;
			Cursor cursor = null;
			try {
				ostream = new BufferedOutputStream(new FileOutputStream(export_file));
				// The header names five columns and lines end in CRLF. The temperature unit in the
				// header follows the same setting that formats each row's value.
				ostream.write(("Level(%),Temp(" + Battery.getTemperatureUnitRoughString(context) + "),Voltage(V),Status,Date\r\n").getBytes());
				SQLiteDatabase db = (new DBHelper(context)).getWritableDatabase();
				// With no option checked, or with any option other than "specify", all battery
				// rows are exported newest first.
				int id =  period.getCheckedRadioButtonId();
				if (id==-1) {
					cursor = db.query("battery", new String[]{"status","health","level","plugged","voltage","temperature","technology","created"}, null, null, null, null, "created DESC");
				}
				else if (id==R.id.period_specify) {
					long from = datestr2long(from_date.getText().toString(), from_time.getText().toString());
					long to = datestr2long(to_date.getText().toString(), to_time.getText().toString());
					// Swaps the bounds so that a start later than the end still selects the rows
					// between them.
					if (from > to) {
						long tmp = from;
						from = to;
						to = tmp;
					}
					// Both bounds are inclusive and are numbers built from parsed integers, placed
					// directly into the selection.
					cursor = db.query("battery", new String[]{"status","health","level","plugged","voltage","temperature","technology","created"}, from+"<=created AND created<="+to, null, null, null, "created DESC");
				}
				else {
					cursor = db.query("battery", new String[]{"status","health","level","plugged","voltage","temperature","technology","created"}, null, null, null, null, "created DESC");
				}
				cursor.moveToFirst();
				int step = 0;
				// stepNum is rows per twentieth of the export. With 1000 rows, stepNum is 50 and
				// progress is published every 50 rows. With fewer than 20 rows, stepNum is 0 and
				// progress is published on every row. Progress is the percentage of rows written.
				int stepNum = (cursor.getCount() <= 0) ? 1 : cursor.getCount() / 20;	// 20分割
				for (int i=0; i<cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					int status = cursor.getInt(0);
					int health = cursor.getInt(1);
					int level = cursor.getInt(2);
					int plugged = cursor.getInt(3);
					int voltage = cursor.getInt(4);
					int temperature = cursor.getInt(5);
					String technology = cursor.getString(6);
					long created = cursor.getLong(7);
					// `status` and `plugged` together give one result code, and that code provides
					// the Status column text.
					int result = Battery.getResultInt(status, plugged);
					String str = level+","+Battery.getTemperatureNoUnitString(context,temperature)+","+Battery.getVoltageNoUnitString(voltage)+
							","+Battery.getResultString(result)+","+BatteryMix.dateFullConvert(context, created)+"\r\n";
					ostream.write( (str).getBytes() );

					// With 1000 rows and `stepNum` 50, progress is published at rows 50, 100, …
					// 950, as 5%, 10%, … 95%.
					if (i >= stepNum * (step+1)) {
						step++;
						publishProgress( i * 100 / cursor.getCount());
					}
				}
				cursor.close();
				ostream.close();
				res.result = true;
			}
			catch (Exception e) {
				res.errorMsg = e.getLocalizedMessage();
				res.result = false;
				if (cursor != null) cursor.close();
				try {
					if (ostream != null) ostream.close();
				} catch (Exception ce) {
				}
			}
			return res;
		}
		protected void onProgressUpdate(Integer... values){
			dialog.setProgress(values[0]);
		}

		// 作業後の処理
		@Override
		protected void onPostExecute(ExportResult res) {
			// Runs on the UI thread after the background work, so the dialog can be dismissed and
			// the alert shown here.
			dialog.dismiss();
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			if (res.result) {
				alertDialog.setTitle(R.string.export_success);
				alertDialog.setMessage(res.file);
			}
			else {
				alertDialog.setTitle(R.string.export_error);
				alertDialog.setMessage( res.errorMsg );
			}
		    alertDialog.setPositiveButton("OK", null);
		    alertDialog.create();
		    alertDialog.show();
		}
	}
}
