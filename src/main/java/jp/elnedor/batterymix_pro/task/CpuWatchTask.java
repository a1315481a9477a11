/*
 * Samples the aggregate CPU line of /proc/stat and, when cpu-run monitoring is enabled (default
 * off), stores user-plus-nice load as a percentage in the cpu table. Each run compares its totals
 * with those kept from the previous run, so the same instance must be reused between calls. The
 * first run, or the first run after clear, only stores a baseline.
 */
package jp.elnedor.batterymix_pro.task;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import jp.elnedor.batterymix_pro.BatteryMix;
import jp.elnedor.batterymix_pro.DBHelper;

public class CpuWatchTask {
	/**
	 * Totals from the previous run; zero means no baseline yet.
	 */
	long lastAllTime, lastUserTime;
	int count = 0;	//何回目の処理か

	public CpuWatchTask() {
	}

	public void run(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		//プリファレンスのmonitoring_cpurunチェック
		if (!pref.getBoolean("monitoring_cpurun", false)) {
			return;
		}

		DBHelper.log(context, getClass().getName(), "run(" + count + ")");

		//CPU統計の1行目を取得
		String statline = BatteryMix.getFileText("/proc/stat").split("\n")[0];
		long allTime = getAllTime(statline);
		long userTime = getUserTime(statline);

		long dAllTime = allTime - lastAllTime;
		long dUserTime = userTime - lastUserTime;

		// lastAllTime > 0 skips the baseline run, and dAllTime > 0 also keeps the division below
		// from hitting zero.
		if (lastAllTime > 0 && dAllTime > 0) {
			//CPU負荷をログに記録する
			SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
			long now_time = System.currentTimeMillis() / 1000;

			// Example: 300 user ticks out of 1,200 total ticks since the last run gives
			// 100*300/1200 = 25.
			int level = (int) (100 * dUserTime / dAllTime);

			ContentValues values = new ContentValues();
			values.put("level", level);
			values.put("created", now_time);
			db.insert("cpu", "", values);
		}

		//今回の情報を記録する
		lastAllTime = allTime;
		lastUserTime = userTime;
		++count;
	}

	/**
	 * CPU全時間を取得する
	 *
	 * @param statline /proc/statの最初の1行目（総合CPU時間）
	 * @return cpu時間
	 */
	long getAllTime(String statline) {
		// Splitting on runs of spaces leaves the cpu label at index 0, so summing from index 1
		// adds every time column.
		String strs[] = statline.split(" +");
		long ret = 0L;
		for (int i = 1; i < strs.length; ++i) {
			ret += Long.parseLong(strs[i]);
		}
		return ret;
	}

	/**
	 * CPUユーザー時間を取得する
	 *
	 * @param statline /proc/statの最初の1行目（総合CPU時間）
	 * @return cpu時間
	 */
	long getUserTime(String statline) {
		String strs[] = statline.split(" +");
		long ret = 0L;
		if (strs.length > 1) {
			ret = Long.parseLong(strs[1]) + Long.parseLong(strs[2]);
		}
		return ret;
	}

	/**
	 * 呼び出し回数を取得します。
	 *
	 * @return 呼び出し回数
	 */
	public int getCount() {
		return count;
	}

	/**
	 * 初期化します。
	 */
	public void clear() {
		lastAllTime = 0L;
		lastUserTime = 0L;
		count = 0;
	}
}
