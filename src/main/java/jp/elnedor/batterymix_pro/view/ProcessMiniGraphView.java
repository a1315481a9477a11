/*
 * Draws a fixed 100-pixel-high bar chart of one app's logged run times over the last box × 6 hours
 * (24 by default), ending at the next 3-hour mark after now. onDraw works out the time range,
 * reads that app's rows from the "app" table, and scales each with AppPoint.makePoint against the
 * largest time logged for any app by getMaxTime. It then draws the bars, a quarter grid and hour
 * labels.
 */
package jp.elnedor.batterymix_pro.view;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.elnedor.batterymix_pro.DBHelper;

public class ProcessMiniGraphView extends View {
	static final int COLOR_DATEGRID = Color.rgb(0x00, 0xc8, 0xff); //Color.CYAN;
	static final int COLOR_HOURGRID = Color.rgb(0x64, 0x64, 0x64); //Color.GRAY;
	static final int COLOR_GRID = Color.rgb(0xc8, 0xc8, 0xc8);
	static final int COLOR_STRING = Color.rgb(0xff, 0xff, 0xff);	//Color.WHITE;
	static final int COLOR_FULL = Color.rgb(0x00, 0xff, 0x00);	//Color.GREEN;

	Context context;
	String app;

	int startBox;
	/**
	 * Number of 6-hour columns; set to 4 in the constructor and used for both the time range and
	 * the vertical grid.
	 */
	int box;

	public ProcessMiniGraphView(Context context, String app) {
		super(context);
		this.context = context;
		this.app = app;
		setBackgroundColor(Color.BLACK);
		box = 4;	// default: 24h, 1box = 6h
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 100));
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(COLOR_STRING);
		paint.setTextSize(12);
		paint.setStyle(Paint.Style.STROKE);

		int w = getWidth();
		int h = getHeight();

		int mLeft = 10;
		int mRight = 10;
		int mTop = 10;
		int mBottom = 20;

		// The plot area is the view minus the margins: 10 left and 10 right, 10 top and 20 bottom
		// for the hour labels.
		int gW = w - 20;
		int gH = h - 30;

		// move the end of the range up to the next 3-hour mark
		Calendar calendar = Calendar.getInstance();
		// The result is strictly after the current hour: at 14:20 it adds 1 and, after zeroing the
		// minutes, gives 15:00; at 15:40 the remainder is 0, so 3 is added for 18:00.
		int addHour = (24 - calendar.get(Calendar.HOUR_OF_DAY)) % 3;
		if (addHour == 0) {
			addHour = 3;
		}
		calendar.add(Calendar.HOUR_OF_DAY, addHour);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);

		// decide half box display
		boolean hour3 = false;
		// An end at 3, 9, 15 or 21 o'clock falls halfway through a 6-hour column, so the vertical
		// lines are shifted half a column to sit on 0, 6, 12 and 18 o'clock.
		if (calendar.get(Calendar.HOUR_OF_DAY) % 6 == 3) {
			hour3 = true;
		}

		// decide time range
		long now = System.currentTimeMillis() / 1000;
		long rangeEnd = calendar.getTimeInMillis() / 1000;
		long rangeStart = rangeEnd - box * 6 * 60 * 60;	// 6 hour per box

		// get log point
		ArrayList<AppPoint> cPoints = new ArrayList<AppPoint>();
		// Scaling by the maximum over all apps, not just this one, lets bars in different rows'
		// graphs be compared.
		long maxTime = getMaxTime();
		SQLiteDatabase db;
		Cursor c;
		db = new DBHelper(context).getWritableDatabase();
		c = db.query("app", new String[] { "time", "created" }, rangeStart + "<=created AND created<=" + rangeEnd + " AND name=?", new String[] { app }, null, null, "created ASC");
		c.moveToFirst();
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			AppPoint ap = new AppPoint(c.getLong(0), c.getLong(1));
			cPoints.add(ap);
		}
		c.close();

		for (int i = 0; i < cPoints.size(); i++) {
			cPoints.get(i).makePoint(maxTime, gW, gH, rangeStart, rangeEnd);
		}

		// draw graph
		paint.setColor(COLOR_FULL);
		paint.setStrokeWidth(4);
		for (int i = 0; i < cPoints.size(); i++) {
			AppPoint point = cPoints.get(i);
			// Each log row is a vertical bar from its scaled height down to the plot's baseline at
			// mTop + gH.
			canvas.drawLine(mLeft + point.x, mTop + point.y, mLeft + point.x, mTop + gH, paint);
		}

		// draw grid
		paint.setColor(COLOR_GRID);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(1);
		for(int i=0; i <= 4; i++) {	// PARTITION_HEIGHT
			canvas.drawLine(mLeft, mTop + i * gH / 4, w - mRight, mTop + i * gH / 4 , paint);
		}
		int offsetX;
		if (hour3) {
			offsetX = gW / (box * 2);
		} else {
			offsetX = 0;
		}
		// draw grid
		for(int i=0; i <= box; i++) {
			if (hour3) {
				// In the shifted case the last line would lie half a column past the range end, so
				// only box lines are drawn.
				if (i == box) {
					break;
				}
			}
			Date date = new Date((rangeStart + ((i * 6 * 60 * 60) + ((hour3) ? 3 * 60 * 60 : 0))) * 1000);
			String hStr = new SimpleDateFormat("H").format(date);
			String hmStr = new SimpleDateFormat("HH:mm").format(date);
			paint.setColor(COLOR_STRING);
			// Unshifted, the first and last labels are nudged 7 pixels inward so they stay inside
			// the view.
			canvas.drawText(hmStr, -5 + (i * gW / box) + ((!hour3 && i == 0) ? 7 : 0) + ((!hour3 && i == box) ? -7 : 0) + offsetX, h - 5, paint);
			// Midnight lines get the date colour, all others the hour colour.
			if (hStr.equals("0")) {
				paint.setColor(COLOR_DATEGRID);
			} else {
				paint.setColor(COLOR_HOURGRID);
			}
			canvas.drawLine(mLeft + (i * gW / box) + offsetX, mTop, mLeft + (i * gW / box) + offsetX, h - mBottom , paint);
		}
	}

	public long getMaxTime() {
		// Starts at 1 so there is a value when the query returns no row; makePoint adds 1 again
		// before dividing.
		long maxTime = 1;
		String query_where = "";
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hide_base", true)) {
			query_where += "NOT (name='system' OR name LIKE 'android%')";
		}
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		Cursor c = db.query("app", new String[] { "MAX(time)" }, query_where, null, null, null, "", "1");
		if (c.getCount() == 1) {
			c.moveToFirst();
			maxTime =  c.getLong(0);
		}
		c.close();
		return maxTime;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	class AppPoint {
		long time;
		long created;
		float x;
		float y;

		AppPoint(long time, long created) {
			this.time = time;
			this.created = created;
		}

		void makePoint(long maxTime, int width, int height, long rangeStart, long rangeEnd) {
			// Position in the range scaled to the plot width with long arithmetic, truncated
			// before it becomes a float.
			this.x = width * (this.created - rangeStart) / (rangeEnd - rangeStart);
			int p = (int) ((this.time * 100) / (1 + maxTime));	// safety 0
			// Any nonzero time is raised one percent so it shows as at least a short bar: with
			// maxTime 999 and time 500, p = 50000/1000 = 50, then 51, and with height 70 y =
			// 70*49/100 = 34.
			if (this.time > 0) {
				p = p + 1; 
			}
			this.y = height * (100 - p) / 100 ;
		}
	}

}
