/*
 * Builds a compact list of logged apps with checkboxes, where each row shows the app's icon and
 * name and its share of the total logged time, and gives each app a color from
 * ProcessGraphView.COLORS. makeList reads the per-app times, fills colorMap and checkedApp, and
 * installs the inner adapter. Each row's checkbox listener keeps checkedApp and the row's
 * "checked" and "color" entries in step with the user, and redraws the attached graph view once
 * that view has started. The graph side can read the same shared collections through getColorMap
 * and getCheckedApp. setInitialApp only affects the preselection if it is called before makeList.
 */
package jp.elnedor.batterymix_pro.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.elnedor.batterymix_pro.BatteryMixService;
import jp.elnedor.batterymix_pro.R;
import jp.elnedor.batterymix_pro.task.ProcessWatchTask;

public class ProcessMiniListView extends ListView {
	
	ArrayList<String> checkedApp;
	LinkedHashMap<String, Integer> colorMap;
	private Context context;
	private ProcessGraphView processGraphView;
	/**
	 * When set, only this app is pre-checked by makeList; when null, the first three listed apps
	 * are pre-checked instead.
	 */
	String initialApp = null;
	
	public ProcessMiniListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.checkedApp = new ArrayList<String>();
		this.colorMap = new LinkedHashMap<String, Integer>();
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
	 * Null or empty input is ignored, so any earlier value stays in place.
	 */
	public void setInitialApp(String app) {
		if (app != null && app.length() > 0)
			this.initialApp = app;
	}
	
	public void makeList() {
		LinkedHashMap<String, Long> times = ProcessListView.getLogAppTimes(this.context);
		long sumTime = 0;
		int index = 0;
		this.colorMap.clear();
		// 全合計を求める
		for (Iterator<Long> it = times.values().iterator() ; it.hasNext() ;) {
			long dTime = it.next();
			sumTime += dTime;
		}
		// A zero total, from no logs or only zero times, sets no adapter and avoids dividing by
		// zero in the ratio below.
		if (sumTime != 0) {
			ArrayList<Map<String, Object>> adapterData = new ArrayList<Map<String, Object>>();
			PackageManager packageManager = this.context.getPackageManager();
			Map<String, Object> rowData;
			// The shared task is created here if it does not exist yet, so that icon and name
			// lookups work even before the service has made one.
			if (BatteryMixService.pTask == null)
				BatteryMixService.pTask = new ProcessWatchTask();
			for (Iterator<String> it = times.keySet().iterator() ; it.hasNext() ;) {
				String app = it.next();
				// The "other" entry gets no row, but its time is still part of sumTime, so the
				// shown percentages can add up to less than 100.
				if (app.equals("other")) continue;
				rowData = new HashMap<String, Object>();
				ProcessWatchTask.ApplicationData aData = BatteryMixService.pTask.getApplicationData(app, this.context, packageManager);
				Drawable listIcon = aData.getApplicationIcon();
				String appName = aData.getApplicationName();
				// Integer math truncates the ratio to hundredths of a percent before formatting:
				// 1234 out of 5000 gives 12340000 / 5000 = 2468, then 24.68, shown as "24.68%".
				String appRatio = new StringBuilder().
					append(new DecimalFormat("##0.00").format(times.get(app) * 10000L / sumTime / 100.0)).
					append("%").toString();
				// index counts only the rows that are shown, so colors cycle through COLORS in
				// list order. The color is stored for unchecked rows too, so it can be restored
				// when the row is checked.
				int color = ProcessGraphView.COLORS[index++ % ProcessGraphView.COLORS.length];
				this.colorMap.put(app, color);
				rowData.put("listIcon", listIcon);
				rowData.put("listText", new StringBuilder()
					.append(" ").append(appName).append(" (").append(appRatio).append(")").toString());
				// With no initial app and five apps, the first three are checked. checkedApp is
				// not cleared here, so its existing size also counts toward the limit of three.
				if ((this.initialApp != null && app.equals(this.initialApp)) || (this.initialApp == null && this.checkedApp.size() < 3)) {
					this.checkedApp.add(app);
					rowData.put("checked", true);
					rowData.put("color", color);
				} else {
					rowData.put("checked", false);
					rowData.put("color", Color.BLACK);
				}
				rowData.put("app", app);
				adapterData.add(rowData);
			}
			// No adapter is set when "other" was the only logged entry.
			if (adapterData.size() != 0) {
				ProcessListAdapter adapter = new ProcessListAdapter(
					this.context, 
					R.layout.process_minilist_row, 
					adapterData
				);
				this.setAdapter(adapter);
			}
		}
	}
	
	public LinkedHashMap<String, Integer> getColorMap() {
		return this.colorMap;
	}

	public ArrayList<String> getCheckedApp() {
		return this.checkedApp;
	}
	
	public void setProcessGraphView(ProcessGraphView processGraphView) {
		this.processGraphView = processGraphView;
	}
	
	class ProcessListAdapter extends ArrayAdapter<Map<String, Object>> {
		private LayoutInflater inflater;
		/**
		 * This is the same list that was given to super, so changes written into a row map outlive
		 * view recycling.
		 */
		List<Map<String, Object>> objects;
		
		public ProcessListAdapter(Context context, int textViewResourceId, List<Map<String, Object>> objects) {
			super(context, textViewResourceId, objects);
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.objects = objects;
		}
		
		/**
		 * Reuses convertView when one is given. It fills the color strip, icon and text from the
		 * row map, then binds the listener to this row's app and index.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
                view = inflater.inflate(R.layout.process_minilist_row, parent, false);
            }
			final String app = (String)this.objects.get(position).get("app");
			
			((LinearLayout)view.findViewById(R.id.listLineColor)).setBackgroundColor((Integer)this.objects.get(position).get("color"));
			
			((ImageView)view.findViewById(R.id.listIcon)).setImageDrawable((Drawable)this.objects.get(position).get("listIcon"));

			final int index = position;
			final LinearLayout colorLabel = (LinearLayout)view.findViewById(R.id.listLineColor);
			CheckBox minilistCheckBox = (CheckBox)view.findViewById(R.id.minilistCheckBox);
			minilistCheckBox.setText((String)this.objects.get(position).get("listText"));
			// The listener must be set before setChecked below. On a recycled view that call can
			// fire the listener, and it has to update this row rather than the row the view showed
			// before.
			minilistCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					int color;
					if (isChecked) {
						if (!ProcessMiniListView.this.checkedApp.contains(app))
							ProcessMiniListView.this.checkedApp.add(app);
						if (ProcessMiniListView.this.colorMap != null)
							color = ProcessMiniListView.this.colorMap.get(app);
						else
							color = ProcessGraphView.COLORS[0];
					} else {
						color = Color.BLACK;
						ProcessMiniListView.this.checkedApp.remove(app);
					}
					// The graph is rebuilt with init and then drawGraph only when one is attached
					// and has started.
					if (ProcessMiniListView.this.processGraphView != null && ProcessMiniListView.this.processGraphView.isStarted()) {
						ProcessMiniListView.this.processGraphView.init();
						ProcessMiniListView.this.processGraphView.drawGraph();
					}
					// Writing the state back into the row map lets a recycled view show this row
					// the same way later.
					ProcessListAdapter.this.objects.get(index).put("checked", isChecked);
				    ProcessListAdapter.this.objects.get(index).put("color", color);
					colorLabel.setBackgroundColor(color);
				}
			});
			minilistCheckBox.setChecked((Boolean)this.objects.get(position).get("checked"));

			return view;
		}
	}
}
