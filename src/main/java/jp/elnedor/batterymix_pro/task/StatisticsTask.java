/*
 * Once per day, rolls the raw scores in statistics_data into daily summaries in
 * statistics_history, then deletes raw rows older than the value from getTodayStartTime. A
 * start-of-day marker stored in preferences gates the work, so repeated calls with the same start
 * value do nothing. For each day from the one before that start back to the oldest raw row, it
 * computes max, average and min separately for negative (use) and positive (charge) scores.
 */
package jp.elnedor.batterymix_pro.task;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import jp.elnedor.batterymix_pro.BatteryMix;
import jp.elnedor.batterymix_pro.DBHelper;

public class StatisticsTask {
	public static void run(Context context) {
		//1日に1回だけ実行される
		long now_time = BatteryMix.getTodayStartTime();
		long last_time = PreferenceManager.getDefaultSharedPreferences(context).getLong("last_statistics_start_time", 0);
		if (last_time < now_time) {
			DBHelper.log(context, "StatisticsTask", "run(starttime=" + now_time + ")");

			SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
			long search_stat_time = System.currentTimeMillis() / 1000;

			//統計データを記録するべき最も古い時刻(検索開始時間)を取得
			Cursor c = db.query("statistics_data", new String[] { "created" }, // String table, String[] columns
					"",	// String selection
					null, // String[] selectionArgs
					null, // String groupBy
					null, // String having
					"created ASC", // String orderBy
					"1"); // String limit
			if (c.getCount() > 0) {
				c.moveToFirst();
				search_stat_time = c.getLong(0);
			}
			c.close();

			//集計データの再集計
			{
				long stat_time = now_time - 60 * 60 * 24;
				// With the oldest row 30 hours before the start value T, the loop summarises
				// T-86,400 (window end T), then T-172,800 (window end T-86,400, still at or after
				// that row), then stops. With no raw rows, search_stat_time is the current time,
				// so the loop runs only if that is not later than T.
				while (search_stat_time <= stat_time + 60 * 60 * 24) {
					// The half-open window [stat_time, stat_time + 86,400) counts a row at a day
					// boundary in exactly one day.
					String select = stat_time + "<=created AND created<" + (stat_time + 60 * 60 * 24);

					int use_max = 0;
					int use_average = 0;
					int use_min = 0;
					int charge_max = 0;
					int charge_average = 0;
					int charge_min = 0;

					//使用バーの統計を取得
					int sum = 0;
					c = db.query("statistics_data", new String[] { "score" }, // String table, String[] columns
							select + " AND score<0",	// String selection
							null, // String[] selectionArgs
							null, // String groupBy
							null, // String having
							null); // String orderBy
					for (int pos = 0; pos < c.getCount(); ++pos) {
						c.moveToPosition(pos);
						int score = c.getInt(0);
						// Use scores are negative, so 0 serves as the unset marker. For example,
						// -5, -20 and -8 give max -5, min -20 and average -33/3 = -11.
						if (use_max == 0 || score > use_max) use_max = score;
						if (use_min == 0 || score < use_min) use_min = score;
						sum += score;
					}
					// Guarding on the row count keeps the average at 0 for a day with no such
					// rows, instead of dividing by zero.
					if (c.getCount() > 0) {
						use_average = sum / c.getCount();
					}
					c.close();

					//充電バーの統計を取得
					int value;
					sum = 0;
					c = db.query("statistics_data", new String[] { "score" }, // String table, String[] columns
							select + " AND score>0",	// String selection
							null, // String[] selectionArgs
							null, // String groupBy
							null, // String having
							null); // String orderBy
					for (int pos = 0; pos < c.getCount(); ++pos) {
						c.moveToPosition(pos);
						value = c.getInt(0);
						if (charge_max == 0 || value > charge_max) charge_max = value;
						if (charge_min == 0 || value < charge_min) charge_min = value;
						sum += value;
					}
					if (c.getCount() > 0) {
						charge_average = sum / c.getCount();
					}
					c.close();

					// When battery recording is off, the day is still processed and its raw rows
					// are still deleted below; only the summary row is skipped.
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

					//記録の許可を確認
					if (pref.getBoolean("recording_battery", true)) {
						//バッテリーのデータを記録
						ContentValues values = new ContentValues();
						values.put("use_max_score", use_max);
						values.put("use_average_score", use_average);
						values.put("use_min_score", use_min);
						values.put("charge_max_score", charge_max);
						values.put("charge_average_score", charge_average);
						values.put("charge_min_score", charge_min);
						values.put("created", stat_time);
						db.insert("statistics_history", "", values);
					}

					//1日ずつ遡ってすべて処理が終わるまで繰り返す
					stat_time -= 60 * 60 * 24;
				}
				// Raw rows before the start value are removed after summarising, so later runs
				// work from rows created since then.
				db.delete("statistics_data", "created<" + now_time, null);

				//本日実行済の印をつける
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();
				// Storing the start value keeps the check at the top false until getTodayStartTime
				// returns a later value.
				editor.putLong("last_statistics_start_time", now_time);
				editor.commit();
			}
		}
	}
}
