/*
 * Shows recorded battery samples from the local "battery" table as a list, newest first, loaded in
 * 12-hour windows that step back in time. onCreate finds the earliest recorded time and builds the
 * list. getList loads the first window on the main thread. Whenever the list is scrolled to its
 * footer, additionalReading loads the next window on a background task and appends it to the same
 * list the adapter holds. The field `now` marks the top of the next window, and once it falls
 * below the earliest record the footer is removed and loading stops.
 */
package jp.elnedor.batterymix_pro;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.elnedor.batterymix_pro.receiver.Battery;
import jp.elnedor.batterymix_pro.view.BatteryGraphView;

public class ListDisplayActivity extends Activity implements AbsListView.OnScrollListener {
	private ListView mListView;
	private View mFooter;
	private List<Map<String,String>> mList;
	SimpleAdapter mAdapter;
	
	/**
	 * Window length in seconds: 12 * 3600 = 43200, so each page covers 12 hours.
	 */
	private long term = 12 * 3600L;
	/**
	 * Upper bound, in seconds, of the next window to load; getNextList moves it back by term after
	 * each page.
	 */
	private long now;
	/**
	 * Holds the earliest `created` value in the table; additionalReading stops loading once `now`
	 * drops below it.
	 */
	private long start, end;
	private BatteryListAdapter bListAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.battery_list);
        MainApplication.sendScreenview(this, "/activity/ListDisplayActivity");

		// Seconds rather than milliseconds, because these values are compared directly with the
		// `created` column.
		start = now = System.currentTimeMillis() / 1000L;
		
		DBHelper helper = new DBHelper(this);
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = db.query("battery",
				new String[] { "MIN(created)" },
				"", null,
				null, null, null);
		// If no row comes back, or MIN yields NULL, end equals now, so the first scroll to the
		// bottom only removes the footer.
		if (c.getCount() > 0) {
			c.moveToFirst();
			// MIN() yields NULL when the table is empty
			end = c.isNull(0) ? now : c.getLong(0);
		}
		else {
			end = now;
		}
		c.close();

		ListView listView = getListView();
		// The footer is added before setAdapter because older platform versions only accept
		// footers before an adapter is set.
		listView.addFooterView(getFooter());
		listView.setAdapter(getBatteryListAdapter());
		listView.setOnScrollListener(this);
	}
	
	private ListView getListView() {
		if (mListView == null) {
			mListView = (ListView) findViewById(R.id.battery_list);
		}
		return mListView;
	}
	
	private View getFooter() {
		if (mFooter == null) {
			mFooter = getLayoutInflater().inflate(R.layout.listview_footer, null);
		}
		return mFooter;
	}
	
	/**
	 * The first call runs getNextList on the main thread and moves `now` back one window. Later
	 * windows are appended to this same list object.
	 */
	private List<Map<String,String>> getList() {
		if (mList == null) {
			mList = new ArrayList<Map<String,String>>();
        	
			for (Map<String,String> m : getNextList()) {
				mList.add(m);
			}
		}
		return mList;
	}
	
	private BatteryListAdapter getBatteryListAdapter() {
		if (bListAdapter == null) {
			// The adapter receives the list object itself rather than a copy, so rows appended to
			// getList() show up after notifyDataSetChanged.
			bListAdapter = new BatteryListAdapter(this, R.layout.battery_list_row, getList());
		}
		return bListAdapter;
	}
	
	private AsyncTask<Void, Void, Void> mTask;
	/**
	 * There are three cases. If `now` is below `end`, everything has been read and the footer is
	 * removed. If a task is still running, nothing happens, so repeated scroll callbacks start no
	 * second load. Otherwise the next window is read in the background.
	 */
	private void additionalReading() {
		if (now < end) {
			getListView().removeFooterView(getFooter());
		}
		else if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			// already loading
		}
		else {
			mTask = new AsyncTask<Void, Void, Void>() {
				List<Map<String, String>> nextlist = null;

				@Override
				protected Void doInBackground(Void... v) {
					nextlist = getNextList();
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					// onPostExecute runs on the main thread, so the adapter's list is only changed
					// here and not in doInBackground.
					if (nextlist != null) {
						List<Map<String,String>> list = getList();
						for (Map<String,String> m : nextlist) {
							list.add(m);
						}
					}
					(new Handler()).post(new Runnable() {
						@Override
						public void run() {
							// Posting defers the refresh to a later pass of the main-thread
							// message queue. An empty window adds no rows but still triggers this
							// refresh.
							getBatteryListAdapter().notifyDataSetChanged();
						}
					});
				}
			}.execute();
		}
	}
	
	/**
	 * Reads the rows with now - term < created <= now and turns each into a map of display
	 * strings. It then moves `now` back by term. For example, with now = 100000 it reads (56800,
	 * 100000] and leaves now = 56800.
	 */
	public List<Map<String,String>> getNextList() {
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		DBHelper helper = new DBHelper(this);
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = db.query("battery",
				new String[] { "status", "health", "level", "plugged", "voltage", "temperature", "technology", "created" },
				(now - term) + "<created AND created<=" + now, null,
				null, null, "created DESC");
		c.moveToFirst();
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			int status = c.getInt(0);
			int health = c.getInt(1);
			int level = c.getInt(2);
			int plugged = c.getInt(3);
			int voltage = c.getInt(4);
			int temperature = c.getInt(5);
			String technology = c.getString(6);
			long created = c.getLong(7);

			// The colour and the result text both come from a result code derived from status and
			// plugged together.
			int result = Battery.getResultInt(status, plugged);
			Map<String,String> map = new HashMap<String,String>();
			
			// Full, AC and USB results get their colours; any other result gets the in-use colour.
			int color = (result == Battery.BATTERY_RESULT_FULL) ? BatteryGraphView.COLOR_FULL
					: (result == Battery.BATTERY_RESULT_AC) ? BatteryGraphView.COLOR_AC
					: (result == Battery.BATTERY_RESULT_USB) ? BatteryGraphView.COLOR_USB
					: BatteryGraphView.COLOR_USING;
			// The colour int is stored as a decimal string. Negative ARGB values keep their minus
			// sign, which Integer.parseInt in getView reads back.
			map.put("color", "" + color);
			map.put("level", level + "%");
			map.put("temperature", Battery.getTemperatureString(this, temperature));
			map.put("voltage", Battery.getVoltageString(voltage));
			map.put("health", Battery.getHealthString(health));
			map.put("result", Battery.getResultString(this, result));
			map.put("created", BatteryMix.convertMediumDate(getApplicationContext(), created));
			
			list.add(map);
		}
		c.close();
		
		// `now` moves back even when the window held no rows, so gaps in the record are skipped
		// one window at a time.
		now -= term;

		return list;
	}
	
    /**
     * Binds each map to a row of the layout given by textViewResourceId. It reads the same keys
     * getNextList writes.
     */
    class BatteryListAdapter extends ArrayAdapter<Map<String,String>> {
		private int textViewResourceId;
		List<Map<String,String>> objects;
		private LayoutInflater inflater;
		
        public BatteryListAdapter(Context context, int textViewResourceId, List<Map<String,String>> objects) {
	        super(context, textViewResourceId, objects);
	        inflater = (LayoutInflater )context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        this.textViewResourceId = textViewResourceId;
	        this.objects = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            // XMLで設定した行のレイアウトをViewオブジェクトとして取り出す。
            View row = convertView;
            // Recycled rows are reused, and every field is set again below, so no value carries
            // over from an earlier item.
            if (row == null) {
                row = inflater.inflate(textViewResourceId, parent, false);
            }
            // リストの位置の項目データを取り出し、
            Map<String,String> po = objects.get(position);

            // 行内の各ビューに値を設定する。
            LinearLayout label;
            label = (LinearLayout) row.findViewById(R.id.battery_color);
            label.setBackgroundColor(Integer.parseInt(po.get("color")));
            
            TextView battery_level;
            battery_level = (TextView) row.findViewById(R.id.battery_level);
            battery_level.setText(po.get("level"));
            
            TextView battery_temperature;
            battery_temperature = (TextView) row.findViewById(R.id.battery_temperature);
            battery_temperature.setText(po.get("temperature"));
            
            TextView battery_voltage;
            battery_voltage = (TextView) row.findViewById(R.id.battery_voltage);
            battery_voltage.setText(po.get("voltage"));
            
            TextView battery_result;
            battery_result = (TextView) row.findViewById(R.id.battery_result);
            battery_result.setText(po.get("result"));
            
            TextView battery_created;
            battery_created = (TextView) row.findViewById(R.id.battery_created);
            battery_created.setText(po.get("created"));

            return row;
        }
    }

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // totalItemCount includes the footer. For example, 20 rows plus the footer gives 21, and
        // firstVisibleItem 15 with 6 visible sums to 21, which triggers a load.
        if (totalItemCount == firstVisibleItem + visibleItemCount) {
        	// bottom view
        	additionalReading();
        }
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

}
