/*
 * Shows a list of apps ranked by their share of logged run time over a chosen period, read from
 * the "app" table and summed per name. makeList pulls the summed times from getLogAppTimes and the
 * set of live process names from getRunningApps. It builds one map per row under the keys
 * listIcon, listPsName, listPsPath, listActive and listPsPct, and hands them to ProcessListAdapter
 * for binding. Tapping a row toggles a ProcessMiniGraphView for that app inside the row, and a
 * long press opens the system app details screen. loading, nodata and stopped replace the list
 * with a single message row.
 */
package jp.elnedor.batterymix_pro.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.elnedor.batterymix_pro.BatteryMix;
import jp.elnedor.batterymix_pro.BatteryMixService;
import jp.elnedor.batterymix_pro.DBHelper;
import jp.elnedor.batterymix_pro.ProcessGraphActivity;
import jp.elnedor.batterymix_pro.R;
import jp.elnedor.batterymix_pro.task.ProcessWatchTask;

public class ProcessListView extends ListView {
	/**
	 * Kept from the constructor and used later for resources, the package manager and each adapter
	 * built.
	 */
	private Context context;

	public ProcessListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Rebuilds the rows and click handlers from the current log; if the "monitoring_process"
	 * preference (default on) is off it shows the stopped row instead and reads no data.
	 */
	public void makeList(final Activity activity) {
		if(!(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("monitoring_process", true))) {
			stopped();
			return;
		}
		
		// get list data
		LinkedHashMap<String ,Integer> runnings = getRunningApps(context);
		// The map comes back ordered by descending time, with small entries folded into a trailing
		// "other" key, so its order becomes the row order.
		LinkedHashMap<String,Long> times = getLogAppTimes(context);
		
		long sumTime = 0;
		for (long t : times.values()) {
			sumTime += t;
		}

		// Zero covers both an empty map and rows whose times sum to zero; the check also keeps the
		// percentage division below from dividing by zero.
		if (sumTime == 0) {
			nodata();
			return;
		}
		
		ArrayList<Map<String, Object>> cells = new ArrayList<Map<String, Object>>();
		Map<String, Object> cell;
		// List [0] [1] [2] [3] [4]
		// Data [Icon] [ProcessName] [ProcessPath] [Active] [Percentage]
		Drawable icon;
		String label;
		boolean active;
		String path;
		PackageManager pm = context.getPackageManager();
		
		// ProcessWatchTaskのApplicationDataを使う場合
		if (BatteryMixService.pTask == null) {
			BatteryMixService.pTask = new ProcessWatchTask();
		}
		ProcessWatchTask.ApplicationData aData;

		for (String app : times.keySet()) {
			cell = new HashMap<String, Object>();
			// The "other" bucket is not a package, so it gets the platform default icon and an
			// empty path, which the click handlers skip.
			if (app.equals("other")) {
				icon = getResources().getDrawable(android.R.drawable.sym_def_app_icon);
				label = "other";
				active = false;
				path = "";
			} else {
				aData = BatteryMixService.pTask.getApplicationData(app, context, pm);
				icon = aData.getApplicationIcon(); 
				label = aData.getApplicationName();
				// Active means a running process has exactly this logged name; when running
				// processes cannot be read the map is empty and every row shows inactive.
				active = runnings.containsKey(app);
				path = app;
			}
			// Integer division to hundredths of a percent, so the value is truncated, not rounded:
			// 1234 of 5000 gives 12340000/5000 = 2468, shown as "24.68%"; 1 of 3 gives 3333, shown
			// as "33.33%".
			String percentage = (new DecimalFormat("##0.00")).format(((double) (times.get(app) * 10000 / sumTime) / 100.0)) + "%";
			cell.put("listIcon", icon);
			cell.put("listPsName", label);
			cell.put("listPsPath", path);
			// The adapter casts this entry to Boolean when binding, so every row map must hold it.
			cell.put("listActive", active);
			cell.put("listPsPct", percentage);
			cells.add(cell);
		}
		if (cells.size() == 0) {
			nodata();
			return;
		}
		setAdapter(new ProcessListAdapter(context, R.layout.process_list_row, cells));
		
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The package name is read back from the bound row view, not from the cells list,
				// so it is whatever getView last set on that view.
				TextView listPsPath = (TextView) view.findViewById(R.id.listPsPath);
				String appName = "";
				try {
					appName = (String) listPsPath.getText();
				} catch(ClassCastException e) {
				}
				
				// An empty path marks the "other" row and the message rows, which have no app
				// details to open.
				if (!appName.equals("")) {
					try {
						// Targets the settings app's installed-app details activity directly,
						// passing the package as a "package:" URI; if no such activity exists a
						// toast is shown instead.
						ComponentName name = ComponentName.unflattenFromString("com.android.settings/.applications.InstalledAppDetails");
						Intent i = new Intent(Intent.ACTION_MAIN, null);
						i.addCategory(Intent.CATEGORY_LAUNCHER);
						i.setComponent(name);
						i.setData(Uri.fromParts("package", appName, null));
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						activity.startActivity(i);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(activity, "Error", Toast.LENGTH_LONG).show();
					}
				}
				// Returning true consumes the long press so the ordinary click does not also fire.
				return true;
			}
        });
		
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextView listPsPath = (TextView) view.findViewById(R.id.listPsPath);
				String appName = listPsPath.getText().toString();
				
				if (!appName.equals("")) {
					// listHideBox acts as a toggle: any child means the graph is open, so it is
					// removed; otherwise a new graph for this app is added. getView empties this
					// box on every bind, so a graph never follows a recycled view to another row.
					LinearLayout  listLayout = (LinearLayout) view.findViewById(R.id.listHideBox);
					if (listLayout.getChildCount() > 0) {
						listLayout.removeAllViews();
					} else {
						ProcessMiniGraphView psView = new ProcessMiniGraphView(context, appName);
						final String finalApp = appName;
						psView.setOnClickListener( new OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent(context, ProcessGraphActivity.class);
								intent.putExtra("app", finalApp);
								// Started for a result with BatteryMix.SIMPLE_REQUEST, so the
								// hosting activity gets a callback when the graph screen closes.
								activity.startActivityForResult(intent, BatteryMix.SIMPLE_REQUEST);	
							}
						});
						listLayout.addView(psView);
					}
				}
			}
		});
	}
	
	/**
	 * Shows one placeholder row with an empty path, so any click handlers left from an earlier
	 * list ignore it.
	 */
	public void loading() {
		ArrayList<Map<String, Object>> cells = new ArrayList<Map<String, Object>>();
		Map<String, Object> cell = new HashMap<String, Object>();
		Drawable icon;
		String label;
		boolean active;
		String percentage;
		icon = getResources().getDrawable(android.R.drawable.sym_def_app_icon);
		label = "loading...";
		active = false;
		percentage = "";

		cell.put("listIcon", icon);
		cell.put("listPsName", label);
		cell.put("listPsPath", "");
		cell.put("listActive", active);
		cell.put("listPsPct", percentage);
		cells.add(cell);
		setAdapter(new ProcessListAdapter(context, R.layout.process_list_row, cells));
	}

	/**
	 * Same single-row layout as loading, but with the app's default icon and a "No data" label.
	 */
	public void nodata() {
		ArrayList<Map<String, Object>> cells = new ArrayList<Map<String, Object>>();
		Map<String, Object> cell = new HashMap<String, Object>();
		Drawable icon;
		String label;
		boolean active;
		String percentage;
		icon = getResources().getDrawable(R.drawable.default_icon);
		label = "No data";
		active = false;
		percentage = "";

		cell.put("listIcon", icon);
		cell.put("listPsName", label);
		cell.put("listPsPath", "");
		cell.put("listActive", active);
		cell.put("listPsPct", percentage);
		cells.add(cell);
		setAdapter(new ProcessListAdapter(context, R.layout.process_list_row, cells));
	}

	/**
	 * Message row for when process monitoring is off; both strings come from resources, the second
	 * placed in the path field.
	 */
	public void stopped() {
		ArrayList<Map<String, Object>> cells = new ArrayList<Map<String, Object>>();
		Map<String, Object> cell = new HashMap<String, Object>();
		Drawable icon;
		String label;
		boolean active;
		String percentage;
		icon = getResources().getDrawable(R.drawable.default_icon);
		label = context.getString(R.string.saving_power1);
		active = false;
		percentage = "";

		cell.put("listIcon", icon);
		cell.put("listPsName", label);
		cell.put("listPsPath", context.getString(R.string.saving_power2));
		cell.put("listActive", active);
		cell.put("listPsPct", percentage);
		cells.add(cell);
		// The row's path is a message, not an app: the click listeners of an earlier list go.
		setOnItemClickListener(null);
		setOnItemLongClickListener(null);
		setAdapter(new ProcessListAdapter(context, R.layout.process_list_row, cells));
	}
	
	
	/**
	 * Maps a period choice 0 to 4 onto 1, 3, 6, 12 or 24 hours; any other index gives 1 hour.
	 */
	static public int index2hour(int index) {
		int hour = 1;
		switch (index) {
		case 0: hour = 1; break;			
		case 1: hour = 3; break;
		case 2: hour = 6; break;
		case 3: hour = 12; break;
		case 4: hour = 24; break;
		}
		return hour;
	}
	
	/**
	 * Inverse of index2hour on those five values; any other hour gives index 0.
	 */
	static public int hour2index(int hour) {
		int index = 0;
		switch (hour) {
		case 1: index = 0; break;			
		case 3: index = 1; break;
		case 6: index = 2; break;
		case 12: index = 3; break;
		case 24: index = 4; break;
		}
		return index;
	}
	
	/*																	*
	 * Get Application/process running time for period (default :24h)	*
	 * Get Application/process running order							*
	 * Get Application/process name/running time pairs					*
	 * 																	*/
	public static LinkedHashMap<String, Long> getLogAppTimes(Context context) {
		// Returns app name to summed run time for the last select_term hours, biggest first,
		// keeping at most processlist_num names and adding the rest under "other"; processlist_num
		// is stored as a string and parsed here.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		int processlist_num = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("processlist_num", "20"));

		LinkedHashMap<String, Long> times = new LinkedHashMap<String, Long>();
		SQLiteDatabase db;
		Cursor c;

		// DB Log

		long sumTime = 0;
		int hour = PreferenceManager.getDefaultSharedPreferences(context).getInt("select_term", 24);
		long now = System.currentTimeMillis() / 1000;
		// created is compared in seconds: with the default of 24 the border is now minus 86400.
		long border = now - hour * 60 * 60;
		String query_where = border + "<created";
		// With hide_base on (the default) system and base process names are left out of both the
		// rows and the total.
		if (pref.getBoolean("hide_base", true)) {
			query_where += " AND NOT (name='system' OR name LIKE 'android.process%' OR name LIKE 'com.google.process%' OR name LIKE 'com.android.systemui%')";
		}

		db = new DBHelper(context).getWritableDatabase();
		// Grouping by name and ordering by the summed column t DESC gives one row per app, largest
		// first; the LinkedHashMap keeps that order.
		c = db.query("app", new String[] { "name", "SUM(time) AS t", "created" }, query_where, null, "name", null, "t DESC");
		
		c.moveToFirst();
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			long t;
			t = c.getLong(1);
			sumTime += t;
			times.put(c.getString(0), t);
		}
		c.close();

		int count = 0;
		// One ten-thousandth of the total, that is 0.01%: with a total of 50000 any app at 5 or
		// less is folded.
		long removeBoundary = sumTime / 10000;
		long moreTotal = 0;
		ArrayList<String> removeApp = new ArrayList<String>();
		for (String app : times.keySet()) {
			// Entries past the first processlist_num are always folded; the small-share rule
			// applies only while running processes can be read.
			if (count >= processlist_num // beyond the configured list size
					|| (times.get(app) <= removeBoundary // Remove if time is less than 0.01%
					&& !BatteryMix.isCannotUseRunningAppProcess(context))) { // only when running processes can be read

				moreTotal += times.get(app);
				removeApp.add(app);
			}
			count++;
		}
		// Removal waits until after the loop because removing from the map while iterating its key
		// set would throw ConcurrentModificationException.
		for (String app : removeApp) {
			times.remove(app);
		}
		// "other" is inserted last, so it becomes the final row, and the folded times stay in the
		// total that makeList divides by.
		if (moreTotal > 0) {
			times.put("other", moreTotal);
		}
		return times;
	}

	/**
	 * Maps each running process name to its pid; empty when BatteryMix reports running processes
	 * cannot be read, or when the system returns no list.
	 */
	public static LinkedHashMap<String ,Integer> getRunningApps(Context context) {
		LinkedHashMap<String ,Integer> aRunnings;
		if (BatteryMix.isCannotUseRunningAppProcess(context)) {
			aRunnings = new LinkedHashMap<String ,Integer>();
			
		} else {
			aRunnings = new LinkedHashMap<String ,Integer>();
			ActivityManager mAm= (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> psInfo;
			psInfo= mAm.getRunningAppProcesses();
			if (psInfo != null) {
				for(ActivityManager.RunningAppProcessInfo app : psInfo) {
					aRunnings.put(app.processName, app.pid);
				}
			}
		}
 		return aRunnings;
 	}
	
	/**
	 * Binds the row maps to process_list_row views, reusing convertView when one is given.
	 */
	class ProcessListAdapter extends ArrayAdapter<Map<String, Object>> {
		private LayoutInflater inflater;
		List<Map<String, Object>> objects;
		PackageManager pm;
		public ProcessListAdapter(Context context, int textViewResourceId, List<Map<String, Object>> objects) {
			super(context, textViewResourceId, objects);
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.objects = objects;
			this.pm = context.getPackageManager();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.process_list_row, parent, false);
			}

			Map<String, Object> po = objects.get(position);
			
			LinearLayout label = (LinearLayout) view.findViewById(R.id.listBGLabel);
			// Green row label for an app with a live process, black otherwise.
			if ((Boolean) po.get("listActive")) {
				label.setBackgroundColor(0xff00ff00);
			} else {
				label.setBackgroundColor(0xff000000);
			}

			ImageView icon = (ImageView) view.findViewById(R.id.listIcon);
			icon.setImageDrawable((Drawable) po.get("listIcon"));

			TextView listPsName = (TextView) view.findViewById(R.id.listPsName);
			listPsName.setText((String) po.get("listPsName"));

			TextView listPsPath = (TextView) view.findViewById(R.id.listPsPath);
			listPsPath.setText((String) po.get("listPsPath"));

			TextView listPsPct = (TextView) view.findViewById(R.id.listPsPct);
			listPsPct.setText((String) po.get("listPsPct"));
			
			LinearLayout listLayout = (LinearLayout) view.findViewById(R.id.listHideBox);
			// Runs on every bind, closing any mini graph left in a reused view.
			listLayout.removeAllViews();
			return view;
		}
	}
}
