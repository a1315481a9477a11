/*
 * Plots the logged time values of each app checked in ProcessMiniListView against when they were
 * logged, over the last select_term hours. setProcessMiniListView must be called first. start sets
 * started and calls init, which queries the "app" table once per checked app into appPoints and
 * tracks the largest time. drawGraph only invalidates, so onDraw paints the grid, the time labels
 * and one line per app in the colour the mini list maps to it. Until start runs, onDraw draws only
 * the black background.
 */
package jp.elnedor.batterymix_pro.view;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.elnedor.batterymix_pro.DBHelper;

/**
 * Draws, for each app checked in the mini list, its logged time over the chosen term in the
 * colour the list gave it. init reads the rows, drawGraph draws them.
 */
public class ProcessGraphView extends View {
	/**
	 * COLORS[0] doubles as the fallback for an app that has no entry in the mini list's colour
	 * map.
	 */
	public static final int[] COLORS = {
		Color.rgb(0xff, 0x50, 0x50), Color.rgb(0x50, 0x96, 0xff), Color.rgb(0x00, 0xff, 0x00),
		Color.rgb(0xff, 0xc8, 0x00), Color.rgb(0xff, 0x00, 0xff), Color.rgb(0x00, 0xff, 0xff),
		Color.rgb(0xff, 0x96, 0x64), Color.rgb(0xc8, 0xc8, 0xff),
	};
	static final int COLOR_DATEGRID = Color.rgb(0x00, 0xc8, 0xff);
	static final int COLOR_HOURGRID = Color.rgb(0x64, 0x64, 0x64);
	static final int COLOR_GRID = Color.rgb(0xc8, 0xc8, 0xc8);
	static final int COLOR_STRING = Color.rgb(0xff, 0xff, 0xff);
	/**
	 * Number of grid bands on each axis: 4 gives five value lines and five labelled time lines.
	 */
	static final int PARTITION = 4;

	Context context;
	ProcessMiniListView processMiniListView;
	boolean started = false;
	long rangeStart;
	long rangeEnd;
	/**
	 * Top of the value axis. It starts at 1 so the y division never divides by zero when no rows,
	 * or only zero values, are found.
	 */
	long maxTime;
	// app -> { time, created } rows, oldest first
	LinkedHashMap<String, ArrayList<long[]>> appPoints = new LinkedHashMap<String, ArrayList<long[]>>();

	public ProcessGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setBackgroundColor(Color.BLACK);
	}

	public void setProcessMiniListView(ProcessMiniListView processMiniListView) {
		this.processMiniListView = processMiniListView;
	}

	public void start() {
		started = true;
		init();
		drawGraph();
	}

	public boolean isStarted() {
		return started;
	}

	public void init() {
		// The term is in hours and defaults to 24. The range is kept in seconds to match the
		// created column, so 24 hours spans 86400 seconds ending now.
		int hour = PreferenceManager.getDefaultSharedPreferences(context).getInt("select_term", 24);
		rangeEnd = System.currentTimeMillis() / 1000;
		rangeStart = rangeEnd - hour * 60 * 60;
		maxTime = 1;
		appPoints.clear();
		// The WHERE clause bounds created inclusively at both ends and binds the app name as an
		// argument. Rows come back oldest first, so each line joins points that are neighbours in
		// time.
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		for (String app : processMiniListView.getCheckedApp()) {
			ArrayList<long[]> points = new ArrayList<long[]>();
			Cursor c = db.query("app", new String[] { "time", "created" }, "?<=created AND created<=? AND name=?",
					new String[] { String.valueOf(rangeStart), String.valueOf(rangeEnd), app }, null, null, "created ASC");
			while (c.moveToNext()) {
				points.add(new long[] { c.getLong(0), c.getLong(1) });
				maxTime = Math.max(maxTime, c.getLong(0));
			}
			c.close();
			appPoints.put(app, points);
		}
	}

	public void drawGraph() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!started) {
			return;
		}
		int mLeft = 10, mTop = 10, mBottom = 20;
		// The 10-pixel left and right margins take 20 from the width. The 10-pixel top margin and
		// the 20-pixel bottom margin, which holds the labels, take 30 from the height.
		int gW = getWidth() - 20;
		int gH = getHeight() - 30;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(12);

		// grid: value lines, then time lines with their labels
		paint.setColor(COLOR_GRID);
		for (int i = 0; i <= PARTITION; i++) {
			// Integer division places the lines. With gH 170, they fall at y 10, 52, 95, 137 and
			// 180.
			canvas.drawLine(mLeft, mTop + i * gH / PARTITION, mLeft + gW, mTop + i * gH / PARTITION, paint);
		}
		for (int i = 0; i <= PARTITION; i++) {
			Date date = new Date((rangeStart + (rangeEnd - rangeStart) * i / PARTITION) * 1000);
			// A time line whose time falls in hour 0 of the day, in the default time zone, gets
			// the date colour. The other lines get the hour colour.
			paint.setColor(new SimpleDateFormat("H").format(date).equals("0") ? COLOR_DATEGRID : COLOR_HOURGRID);
			canvas.drawLine(mLeft + i * gW / PARTITION, mTop, mLeft + i * gW / PARTITION, mTop + gH, paint);
			// labels stay inside the view at both ends
			String label = new SimpleDateFormat("HH:mm").format(date);
			// Centres the label on its line, then clamps its left edge between 0 and the view
			// width minus the label width. The first and last labels therefore shift inward
			// instead of being cut off.
			float labelX = Math.max(0, Math.min(mLeft + i * gW / PARTITION - paint.measureText(label) / 2, getWidth() - paint.measureText(label)));
			paint.setColor(COLOR_STRING);
			canvas.drawText(label, labelX, getHeight() - 5, paint);
		}

		// each checked app in its colour
		paint.setStrokeWidth(3);
		Map<String, Integer> colorMap = processMiniListView.getColorMap();
		for (Map.Entry<String, ArrayList<long[]>> entry : appPoints.entrySet()) {
			Integer color = colorMap.get(entry.getKey());
			paint.setColor(color != null ? color : COLORS[0]);
			float lastX = -1, lastY = -1;
			for (long[] point : entry.getValue()) {
				// x is the share of the range elapsed at created. In a 24-hour range, a row logged
				// 6 hours ago lands three quarters of the way across gW.
				float x = mLeft + gW * (point[1] - rangeStart) / (float) (rangeEnd - rangeStart);
				// Canvas y grows downward, so the value maxTime sits on the top line mTop and 0
				// sits on the bottom line mTop + gH.
				float y = mTop + gH - gH * point[0] / (float) maxTime;
				// lastX starts at -1, so the first point of each app draws only its dot. Each
				// later point is joined to the one before it.
				if (lastX >= 0) {
					canvas.drawLine(lastX, lastY, x, y, paint);
				}
				canvas.drawCircle(x, y, 3, paint);
				lastX = x;
				lastY = y;
			}
		}
	}
}
