/*
 * Draws a histogram of how long the battery stayed at each whole temperature over the last seven
 * days, from the "battery" table opened through DBHelper. Each onDraw first queries the lowest and
 * highest temperature to set the x range and label spacing. It then walks the readings in time
 * order, shares each interval's seconds across the temperatures between two readings, and scales
 * the bars to the tallest one. Axis lines, tick labels converted by Battery, and a time-weighted
 * average are drawn last. All database reads run again on every draw.
 */
package jp.elnedor.batterymix_pro.view;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.Calendar;
import java.util.LinkedHashMap;

import jp.elnedor.batterymix_pro.DBHelper;
import jp.elnedor.batterymix_pro.R;
import jp.elnedor.batterymix_pro.receiver.Battery;

public class TemplatureGraphView extends View {
	
	Context context;

	public TemplatureGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setTextSize(12);
		paint.setStyle(Style.STROKE);
		int w = this.getWidth();
		int h = this.getHeight();
		int mLeft = 15;
		int mRight = 15;
		int mTop = 5;
		int gW = w - (mLeft + mRight);
		int gH = h - 35;
		int charWidth = 7;
		int scaleInterval = 5;
		Calendar calendar = Calendar.getInstance();
		int endHour = (3 - calendar.get(Calendar.HOUR_OF_DAY) % 3);
		endHour = endHour == 0 ? 3 : endHour;
		calendar.add(Calendar.HOUR_OF_DAY, endHour);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		long now = System.currentTimeMillis() / 1000;
		long end = now;
		// created is compared in seconds, so the window is the 604800 seconds before now.
		long start = end - 60 * 60 * 24 * 7;
		
		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// These defaults are kept only if a query returns no row. Stored temperatures are divided
		// by 10 here and multiplied by 10 again when passed back to Battery.
		int endTemp = 100;
		int startTemp = 0;
		Cursor cursor = db.query("battery", 
			new String[]{"MAX(temperature)"}, 
			start + "<=created AND created<="+ end, 
			null, null, null, null); 
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			endTemp = cursor.getInt(0) / 10;
		}
		cursor.close();
		cursor = db.query("battery", 
			new String[]{"MIN(temperature)"}, 
			start + "<=created AND created<="+ end, 
			null, null, null, null); 
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			startTemp = cursor.getInt(0) / 10;
		}
		cursor.close();
		// Wider ranges get sparser ticks: a range of 60 gives a tick every 10, and a range of 30
		// keeps the tick every 5.
		if (endTemp - startTemp > 200) {
			scaleInterval = 40;
		} else if (endTemp - startTemp > 100) {
			scaleInterval = 20;
		} else if (endTemp - startTemp > 50) {
			scaleInterval = 10;
		}
		// Widening the range by one on each side leaves an empty bar of margin beyond both
		// extremes.
		startTemp--; endTemp++;
		int sumPoint = 0, maxPoint = 1;
		// 温度ごとのポイント集計マップ
		LinkedHashMap<Integer, TempPoint> tMap = new LinkedHashMap<Integer, TempPoint>();
		// One bucket exists for every whole temperature in the widened range, so tMap.get below
		// finds a key for each reading in the window.
		for (int x = startTemp; x <= endTemp; x++) {
			tMap.put(x, new TempPoint(x));
		}
		// -1000 marks that there is no previous reading yet.
		int befTemp = -1000;
		long befDate = 0;
		cursor = db.query("battery", 
			new String[]{"temperature", "created"}, 
			start + "<=created AND created<="+ end, 
			null, null, null, "created ASC"); 
		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			int temp = cursor.getInt(0) / 10;
			long created = cursor.getLong(1);
			if (befTemp == -1000) {
				befTemp = temp;
				befDate = created;
			} else if (created - befDate > 3600) {
				befTemp = temp;
				befDate = created;
				continue;
			} else {
				// The seconds between two readings are split evenly over every temperature they
				// span, ends included. For example, 600 seconds going from 30 to 32 gives 600 / 3
				// = 200 points each to 30, 31 and 32.
				int addPoint = (int)(created - befDate) / (Math.abs(temp - befTemp) + 1);
				int min = Math.min(temp, befTemp);
				int max = Math.max(temp, befTemp);
				for (int x = min; x <= max; x++) {
					tMap.get(x).addPoint(addPoint);
				}
				befTemp = temp;
				befDate = created;
			}
		}
		cursor.close();
		// 全時間の計測
		int y;
		// maxPoint starts at 1, so the bar heights never divide by zero. endTemp is left out
		// because it sits one above the highest reading and gets no points.
		for (int x = startTemp; x < endTemp; x++) {
			y = tMap.get(x).point;
			sumPoint += y;
 			if (y > maxPoint) {
				maxPoint = y;
			}
		}
		
		// 温度別の棒グラフを描画
		paint.setStyle(Style.FILL);
		// Each temperature gets an equal slot minus a 1 px gap, with a floor of 1 px. For example,
		// gW 290 over 22 slots gives 290 / 22 - 1 ≈ 12.18.
		float barW =  (float)gW / (endTemp - startTemp + 1) - 1;
		if (barW < 1)
			barW = 1;
		for (int x = startTemp; x <= endTemp; x++) {
			Log.d(x + "",tMap.get(x).point + "");
			float xRatio = (float)(x - startTemp) / (endTemp - startTemp + 1);
			// Grid lines and labels go only on multiples of scaleInterval. Labels are roughly
			// centered using byte length times charWidth / 2.
			if (x % scaleInterval == 0) {
				float xPoint = mLeft + gW * xRatio + barW / 2;
				String sx = new StringBuilder().
					append(Battery.getTemperatureInteger(context, x * 10)).toString(); 
				paint.setColor(Color.GRAY);
				canvas.drawLine(xPoint, mTop, xPoint, mTop + gH, paint);
				paint.setColor(Color.WHITE);
				canvas.drawText(sx, xPoint - sx.getBytes().length * charWidth/2, mTop + gH + 13, paint);
			}
			paint.setColor(Color.WHITE);
			// The tallest bar reaches 90% of the plot height, and the other bars scale to it.
			canvas.drawRect(
				mLeft + gW * xRatio,
				mTop + gH - (float)tMap.get(x).point / (float)maxPoint * gH * 0.9f,
				mLeft + gW * xRatio + barW,
				mTop + gH,
				paint
			);
		}
		// 単位を追加
		if (Battery.isCelsius(context))
			canvas.drawText("(℃)", mLeft + gW - 12, mTop + gH + 25, paint);
		else
			canvas.drawText("(℉)", mLeft + gW - 12, mTop + gH + 25, paint);
		// 軸線を追加
		paint.setStyle(Style.FILL);
		paint.setStrokeWidth(2);
		paint.setColor(Color.WHITE);
		// 横軸
		canvas.drawLine(mLeft, mTop + gH, w - mRight, mTop + gH, paint);
		// 縦軸
		canvas.drawLine(mLeft, mTop, mLeft, mTop + gH, paint);
		// スケール文字
		paint.setStrokeWidth(1);
		// The first temperature gets its own label unless the temperature after it is a tick,
		// where the two labels would overlap.
		if (startTemp % scaleInterval != 0 && startTemp % scaleInterval != scaleInterval - 1) {
			float xPoint = mLeft + barW / 2;
			String sx = new StringBuilder().
				append(Battery.getTemperatureInteger(context, startTemp * 10)).toString();
			canvas.drawText(sx, xPoint - sx.getBytes().length * charWidth/2, mTop + gH + 12, paint);
		}
		// The last temperature is labelled unless it is itself a tick or sits just one past a
		// tick.
		if (endTemp % scaleInterval != 0 && endTemp % scaleInterval != 1) {
			float xPoint = mLeft + gW - 1;
			String sx = new StringBuilder().
				append(Battery.getTemperatureInteger(context, endTemp * 10)).toString();
			canvas.drawText(sx, xPoint - sx.getBytes().length * charWidth/2, mTop + gH + 12, paint);
		}
		
		// アベレージを表示
		int totalPoint = 0, totalDen = 0;
		// Each temperature is weighted by its seconds. For example, 200 at 30 and 600 at 32 gives
		// 25200 * 10 / 800 = 315, which is passed on in the same tenths unit as the stored values.
		for (TempPoint tempPoint : tMap.values()) {
			totalPoint += tempPoint.temp * tempPoint.point;
			totalDen += tempPoint.point;
		}
		if (totalDen > 0) {
			paint.setTextAlign(Paint.Align.RIGHT);
			String averageDesc = this.context.getString(R.string.temperature_average) + ":" + Battery.getTemperatureString(context, totalPoint * 10 / totalDen);
			// Views narrower than 300 px use 12 px text; wider ones use 24 px text set lower. The
			// eight offset black copies make an outline so the white text stays readable over the
			// bars.
			if (w < 300) {
				float px = mLeft + gW;
				float py = 17;
				paint.setTextSize(12);
				paint.setColor(Color.BLACK);
				canvas.drawText(averageDesc, px - 1, py - 1, paint);
				canvas.drawText(averageDesc, px - 2, py , paint);
				canvas.drawText(averageDesc, px - 1, py + 1, paint);
				canvas.drawText(averageDesc, px , py - 2, paint);
				canvas.drawText(averageDesc, px, py + 2, paint);
				canvas.drawText(averageDesc, px + 1, py - 1, paint);
				canvas.drawText(averageDesc, px + 2, py , paint);
				canvas.drawText(averageDesc, px + 1, py + 1, paint);
				paint.setColor(Color.WHITE);
				canvas.drawText(averageDesc, px, py, paint);
			} else {
				float px = mLeft + gW;
				float py = 29;
				paint.setTextSize(24);
				paint.setColor(Color.BLACK);
				canvas.drawText(averageDesc, px - 1, py - 1, paint);
				canvas.drawText(averageDesc, px - 2, py , paint);
				canvas.drawText(averageDesc, px - 1, py + 1, paint);
				canvas.drawText(averageDesc, px , py - 2, paint);
				canvas.drawText(averageDesc, px, py + 2, paint);
				canvas.drawText(averageDesc, px + 1, py - 1, paint);
				canvas.drawText(averageDesc, px + 2, py , paint);
				canvas.drawText(averageDesc, px + 1, py + 1, paint);
				paint.setColor(Color.WHITE);
				canvas.drawText(averageDesc, px, py, paint);
			}
			paint.setTextAlign(Paint.Align.LEFT);
		}
	}
	
	/**
	 * Holds one temperature's total: point is the summed seconds and count is how many intervals
	 * were added to it.
	 */
	class TempPoint {
		int temp;
		int point;
		int count;
		float x, y;
		TempPoint(int temp) {
			this.temp = temp;
			this.point = 0;
			this.count = 0;
		}
		void addPoint(int point) {
			this.point += point;
			this.count++;
		}
	}
}
