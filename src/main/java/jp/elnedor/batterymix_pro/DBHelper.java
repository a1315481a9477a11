/*
 * Opens the app's SQLite database and builds its schema in five numbered steps. A new install runs
 * all five `createTablesV*` steps. An upgrade runs only the steps above the old version, so each
 * step creates only the tables added in its own version. The class also has static helpers: `log`
 * stores debug messages in the log table, and the stopwatch methods add up elapsed milliseconds
 * per tag in static maps until `dumpWatch` writes the totals through `log`. `getWritableDatabase`
 * caches one connection that all helper instances share.
 */
package jp.elnedor.batterymix_pro;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * DB設定
 *
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "battery_mix.db";
	/**
	 * Raising this needs a new `createTablesV6` called from `onCreate` and, under an `oldVersion <
	 * 6` check, from `onUpgrade`.
	 */
	public static final int DB_VERSION = 5;
	/**
	 * Shared by every `DBHelper` instance and filled on the first `getWritableDatabase` call; this
	 * class never closes it.
	 */
	private static SQLiteDatabase db = null;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	public void onCreate(SQLiteDatabase db) {
		Log.d(this.getClass().getName(), "create");
		createTablesV1(db);
		createTablesV2(db);
		createTablesV3(db);
		createTablesV4(db);
		createTablesV5(db);
	}
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// `SQLiteOpenHelper` calls this for upgrades; the guard makes an equal or lower old
		// version do nothing.
		if (oldVersion >= newVersion) {
			return;
		}
		Log.d(this.getClass().getName(), "upgrade");
		// The checks are independent and run in ascending order, so an upgrade from version 3 to 5
		// runs V4 and then V5. Version 1 tables are never created here because any existing
		// database already has them.
		if (oldVersion < 2) {
			createTablesV2(db);
		}
		if (oldVersion < 3) {
			createTablesV3(db);
		}
		if (oldVersion < 4) {
			createTablesV4(db);
		}
		if (oldVersion < 5) {
			createTablesV5(db);
		}
	}
	void createTablesV1(SQLiteDatabase db) {
		// アプリ情報
		db.execSQL("CREATE TABLE IF NOT EXISTS app("
				+ "name TEXT, "
				+ "time INTEGER, "
				+ "created INTEGER"
				+ ")");
		db.execSQL("CREATE INDEX app_name_idx ON app(name)");
		db.execSQL("CREATE INDEX app_created_idx ON app(created)");
		// バッテリー情報
		db.execSQL("CREATE TABLE IF NOT EXISTS battery("
				+ "status INTEGER NOT NULL, "
				+ "health INTEGER NOT NULL, "
				+ "level INTEGER NOT NULL, "
				+ "plugged INTEGER NOT NULL, "
				+ "voltage INTEGER NOT NULL, "
				+ "temperature INTEGER NOT NULL, "
				+ "technology TEXT, "
				+ "created INTEGER"
				+ ")");
		db.execSQL("CREATE INDEX battery_created_idx ON battery(created)");
		// CPU使用率
		db.execSQL("CREATE TABLE IF NOT EXISTS cpu("
				+ "level INTEGER, "
				+ "created INTEGER"
				+ ")");
		db.execSQL("CREATE INDEX cpu_created_idx ON cpu(created)");
		// ログ
		db.execSQL("CREATE TABLE IF NOT EXISTS log("
				+ "tag TEXT, "
				+ "msg TEXT, "
				+ "created INTEGER"
				+ ")");
		db.execSQL("CREATE INDEX log_idx ON log(created)");
	}
	void createTablesV2(SQLiteDatabase db) {
		// デバイス（構成など）
		db.execSQL("CREATE TABLE IF NOT EXISTS device("
				+ "wifi INTEGER, "
				+ "bluetooth INTEGER, "
				+ "gps INTEGER, "
				+ "created INTEGER"
				+ ")");
		db.execSQL("CREATE INDEX device_created_idx ON device(created)");
	}
	void createTablesV3(SQLiteDatabase db) {
		// 統計
		db.execSQL("CREATE TABLE IF NOT EXISTS statistics_data("
				+ "score INTEGER, "
				+ "created INTEGER"
				+ ")");
		db.execSQL("CREATE INDEX statistics_data_created_idx ON statistics_data(created)");
		// 統計
		db.execSQL("CREATE TABLE IF NOT EXISTS statistics_history("
				+ "use_max_score INTEGER, "
				+ "use_average_score INTEGER, "
				+ "use_min_score INTEGER, "
				+ "charge_max_score INTEGER, "
				+ "charge_average_score INTEGER, "
				+ "charge_min_score INTEGER, "
				+ "created INTEGER"
				+ ")");
		db.execSQL("CREATE INDEX statistics_history_created_idx ON statistics_history(created)");
	}
	void createTablesV4(SQLiteDatabase db) {
		// ディスプレイ
		db.execSQL("CREATE TABLE IF NOT EXISTS display("
				+ "screen INTEGER, "
				+ "created INTEGER"
				+ ")");
		db.execSQL("CREATE INDEX display_created_idx ON display(created)");
	}
	void createTablesV5(SQLiteDatabase db) {
		// アプリ起動状態
		db.execSQL("CREATE TABLE IF NOT EXISTS running("
				+ "status INTEGER, "
				+ "created INTEGER"
				+ ")");
		db.execSQL("CREATE INDEX running_created_idx ON running(created)");
	}

	// ログ
	public static void log(Context context, String tag, String msg) {
		Log.d(tag, msg);
		ContentValues values = new ContentValues();
		values.put("tag", tag);
		values.put("msg", msg);
		values.put("created", System.currentTimeMillis() / 1000);
		// Each call builds a new helper, but the overridden `getWritableDatabase` returns the one
		// shared static connection.
		new DBHelper(context).getWritableDatabase().insert("log", "", values);
	}

	/**
	 * Per-tag start time, running total in milliseconds, and number of completed measurements.
	 */
	static HashMap<String, Long> watchNowTimes = new HashMap<String, Long>();
	static HashMap<String, Long> watchSumTimes = new HashMap<String, Long>();
	static HashMap<String, Integer> watchCount = new HashMap<String, Integer>();
	public static void startWatch(String tag) {
		watchNowTimes.put(tag, System.currentTimeMillis());
	}
	/**
	 * A stop with no recorded start adds zero time but still counts as a measurement. The start
	 * entry is not removed, so a second stop measures again from the same start.
	 */
	public static void stopWatch(String tag) {
		// 経過時間を計測
		long elapsedTime = 0;
		if (watchNowTimes.containsKey(tag)) {
			elapsedTime = System.currentTimeMillis() - watchNowTimes.get(tag);
		}
		// 合計計測時間
		if (watchSumTimes.containsKey(tag)) {
			long sumTime = watchSumTimes.get(tag);
			watchSumTimes.put(tag, sumTime+elapsedTime);
			watchCount.put(tag, watchCount.get(tag)+1);
		}
		else {
			watchSumTimes.put(tag, elapsedTime);
			watchCount.put(tag, 1);
		}
	}
	public static void dumpWatch(Context context) {
		// The total is shown in seconds with two decimals and the count in brackets. For example,
		// 1234 ms over 3 runs gives "1.23 (3)", and 500 ms gives ".50" because the integer digits
		// are optional.
		DecimalFormat format = new DecimalFormat("####.00");
		for (String tag: watchSumTimes.keySet()) {
			double sec = ( (double)watchSumTimes.get(tag) / 1000.0);
			DBHelper.log(context, "runtime[" + tag + "]", format.format(sec) + " (" + String.valueOf(watchCount.get(tag)) + ")");
		}
		watchSumTimes.clear();
	}

	/**
	 * Locks the class, not the instance, so that concurrent first calls through different helpers
	 * open only one connection.
	 */
	@Override
	public SQLiteDatabase getWritableDatabase() {
		synchronized (DBHelper.class) {
			if (db == null) {
				db = super.getWritableDatabase();
			}
			return db;
		}
	}
}
