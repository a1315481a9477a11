/*
 * Measures how much time each app used since the previous run and appends the differences to the
 * app table. Where running-process listing can't be used, it reads cumulative foreground time from
 * UsageStatsManager and persists the last totals in shared preferences, so differences survive a
 * new instance. Otherwise it reads per-process CPU ticks from /proc and keeps the last totals only
 * in memory. Packages starting with jp.elnedor. get their differences scaled down, more strongly
 * on early runs, based on count. getApplicationData caches names and icons per package.
 */
package jp.elnedor.batterymix_pro.task;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jp.elnedor.batterymix_pro.BatteryMix;
import jp.elnedor.batterymix_pro.DBHelper;

@SuppressWarnings("deprecation")
public class ProcessWatchTask {
	/**
	 * Last cumulative time per package or process name; each difference is taken against this
	 * baseline.
	 */
	HashMap<String, Long> lastTimes = new HashMap<String, Long>();
	/**
	 * Filled by getApplicationData; the shown code never removes entries, and clear leaves it
	 * intact.
	 */
	HashMap<String, ApplicationData> appDatas = new HashMap<String, ApplicationData>();
	/**
	 * In the usage-stats branch this advances only when stats were returned; it drives the
	 * jp.elnedor. discount.
	 */
	int count = 0;	//何回目の処理か

	public ProcessWatchTask() {
	}

	@SuppressLint("NewApi")
	public void run(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		//プリファレンスのmonitoring_processチェック
		if (!pref.getBoolean("monitoring_process", true)) {
			return;
		}

		DBHelper.log(context, getClass().getName(), "run(" + count + ")");

		//データベースに接続
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();

		//現在時刻を取得
		long now_time = System.currentTimeMillis() / 1000;

		//RunningAppProcessが使えない場合はUsageStatsManagerを使う
		if (BatteryMix.isCannotUseRunningAppProcess(context)) {
			try {
				{
					UsageStatsManager mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
					// Aggregates from epoch 0 to now, so values are cumulative milliseconds rather
					// than per-interval amounts. That is why the differences are taken against
					// lastTimes.
					Map<String, UsageStats> statsMap = mUsageStatsManager.queryAndAggregateUsageStats(0, System.currentTimeMillis());
					if (statsMap != null && statsMap.size() > 0) {
						Log.d("UsageStatsManager", "db.beginTransaction()");
						db.beginTransaction();
						// Reloads the persisted totals on each run, replacing whatever the
						// in-memory map held.
						lastTimes = loadHashMap(context);
						// Tells a first run with no saved set apart from a package that appeared
						// after saving began.
						boolean isSaved = isHashMapSaved(context);

						try {
							Log.d("UsageStatsManager", "size:" + statsMap.size());
							//UsageStatsManager を使う
							for (String pkgName : statsMap.keySet()) {
								UsageStats stats = statsMap.get(pkgName);
								long now_foreground = stats.getTotalTimeInForeground();

								//差分を求める
								if (lastTimes.containsKey(pkgName)) {
									// In this branch times are milliseconds, while the
									// ActivityManager branch stores CPU ticks. A difference of
									// zero or less means no new foreground time and writes no row.
									long delta_time = now_foreground - lastTimes.get(pkgName);

									if (delta_time > 0) {
										//delta_timeがゼロより大きい場合のみDBに記録する
										if (delta_time > 0 && pkgName.startsWith("jp.elnedor.")) {
											//jp.elnedor.のアプリの場合は時間を調整する
											delta_time = delta_time / 2 + 1;
											// Example: a raw difference of 100 becomes 51 after
											// halving. On count 2 it is then 51/4 = 12. On count
											// 38 it is 51/(1+34/34) = 25. From count 73 on, only
											// the halving applies.
											if (1 <= count && count <= 3) {
												//1回目～3回目はさらに割引する
												// 1回目…1/5, 2回目…1/4, 3回目…1/3
												delta_time = delta_time / (6 - count);
											} else if (4 <= count && count <= 72) {
												// 4回目～72回目は回数に応じて段階的に割引する
												delta_time = (long) (delta_time / (1.0 + (72.0 - count) / 34.0));
											}
										}

										ContentValues values = new ContentValues();
										values.put("name", pkgName);
										values.put("time", delta_time);
										values.put("created", now_time);
										db.insert("app", "", values);
									}

									if (delta_time > 0) {
										Log.d("[+]UsageStatsManager", pkgName + ":" + now_foreground + "(" + (delta_time) + ")");
									} else {
										Log.d("[ ]UsageStatsManager", pkgName + ":" + now_foreground + "(" + (delta_time) + ")");
									}
								} else if (isSaved) {
									//新しく現れたアプリは差分の調整は行わない
									ContentValues values = new ContentValues();
									values.put("name", pkgName);
									// A package first seen after saving began is charged its
									// entire cumulative foreground time, since there is no earlier
									// total to subtract.
									values.put("time", now_foreground);
									values.put("created", now_time);
									db.insert("app", "", values);
									Log.d("[*]UsageStatsManager", pkgName + ":" + now_foreground + "(" + (now_foreground) + ")");
								} else {
									//保存データが無い初回は時間1として記録する
									ContentValues values = new ContentValues();
									values.put("name", pkgName);
									// With no saved set at all, each package gets a placeholder of
									// 1, so it is listed without being charged its lifetime total.
									values.put("time", 1);
									values.put("created", now_time);
									db.insert("app", "", values);
									Log.d("[s]UsageStatsManager", pkgName + ":" + now_foreground + "(start)");
								}
								// Stored even when no row was written, so the next difference
								// starts from this total.
								lastTimes.put(pkgName, now_foreground);
							}
							db.setTransactionSuccessful();
						} finally {
							db.endTransaction();
						}
						// If an exception escapes the loop, it is caught below and neither the
						// saved totals nor count are updated.
						saveHashMap(context, lastTimes);
						++count;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			//ActivityManager を使う
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Only processes seen in this run become the new baseline, so a process that
			// disappears and later returns writes no row on its first reappearance.
			HashMap<String, Long> nowTimes = new HashMap<String, Long>();

			//プロセスの一覧を取得
			List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
			if (list != null) {
				db.beginTransaction();	//トランザクション開始
				try {
					//データベースに時間を書き込む
					for (ActivityManager.RunningAppProcessInfo info : list) {
						final String pName = info.processName;
						final int pId = info.pid;
						// A process restarted under the same name can report fewer ticks, giving a
						// negative difference and no row.
						final long proc_time = getProcTime(pId);

						//時間を書き込む
						setAppTime(db, pName, proc_time, now_time);

						//nowTimesにセット
						nowTimes.put(pName, proc_time);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			//最新の値をコピーする
			lastTimes = nowTimes;
			++count;
		}
	}

	/**
	 * HashMapの情報をPreferenceに保存します。
	 *
	 * @param context
	 * @param hashmap 保存するHashMap
	 */
	void saveHashMap(Context context, HashMap<String, Long> hashmap) {
		// Each entry is stored as name==total, for example com.example.app==5000, because a string
		// set can't hold pairs.
		Set<String> set = new TreeSet<String>();
		for (Map.Entry<String, Long> item : hashmap.entrySet()) {
			set.add(item.getKey() + "==" + String.valueOf(item.getValue()));
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putStringSet("ProcessWatchTask_saveHashMap", set);
		editor.commit();
	}

	/**
	 * HashMapの情報をPreferenceから取得します。
	 *
	 * @param context
	 * @return HashMap
	 */
	HashMap<String, Long> loadHashMap(Context context) {
		HashMap<String, Long> hashmap = new HashMap<String, Long>();
		// The null default lets a missing set yield an empty map; entries without == are skipped.
		Set<String> set = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("ProcessWatchTask_saveHashMap", null);
		if (set != null) {
			for (String s : set) {
				String[] keyvalues = s.split("==", 2);
				if (keyvalues.length == 2) {
					hashmap.put(keyvalues[0], Long.parseLong(keyvalues[1]));
				}
			}
		}
		return hashmap;
	}

	/**
	 * HashMapの情報がPreferenceに保存されているかを確認します。
	 *
	 * @param context
	 * @return 保存されている場合はtrue
	 */
	boolean isHashMapSaved(Context context) {
		Set<String> set = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("ProcessWatchTask_saveHashMap", null);
		if (set != null) {
			return true;
		}
		return false;
	}

	/**
	 * 各アプリの前回取得時間との差分をセットする
	 */
	void setAppTime(SQLiteDatabase db, String pName, long proc_time, long now_time) {
		// A name with no earlier total writes nothing here; it only gains a baseline through
		// nowTimes in run.
		if (lastTimes.containsKey(pName)) {
			long delta_time = proc_time - lastTimes.get(pName);
			if (delta_time > 0) {
				//delta_timeがゼロより大きい場合のみDBに記録する
				if (delta_time > 0 && pName.startsWith("jp.elnedor.")) {
					//jp.elnedor.のアプリの場合は時間を調整する
					delta_time = delta_time / 2 + 1;
					if (1 <= count && count <= 3) {
						//1回目～3回目はさらに割引する
						// 1回目…1/5, 2回目…1/4, 3回目…1/3
						delta_time = delta_time / (6 - count);
					} else if (4 <= count && count <= 72) {
						// 4回目～72回目は回数に応じて段階的に割引する
						delta_time = (long) (delta_time / (1.0 + (72.0 - count) / 34.0));
					}
				}

				ContentValues values = new ContentValues();
				values.put("name", pName);
				values.put("time", delta_time);
				values.put("created", now_time);
				db.insert("app", "", values);
			}
		}
	}

	/**
	 * 指定されたPIDのCPU時間を取得する
	 * @param pId PID
	 * @return CPU時間(utime+stime)
	 */
	long getProcTime(int pId) {
		// Splitting on spaces puts utime and stime, fields 14 and 15 of the stat line, at indexes
		// 13 and 14. A line with 15 or fewer fields gives 0.
		String strs[] = BatteryMix.getFileText("/proc/" + pId + "/stat").split(" +");
		long ret = 0L;
		if (strs.length > 15) {
			ret = Long.parseLong(strs[13]) + Long.parseLong(strs[14]);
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
		lastTimes = new HashMap<String, Long>();
		count = 0;
	}

	public ApplicationData getApplicationData(String appPath, Context context, PackageManager pm) {
		// One ApplicationData per package name, built on the first request and reused afterwards.
		ApplicationData ret = appDatas.get(appPath);
		if (ret == null) {
			ret = new ApplicationData(appPath, context, pm);
			appDatas.put(appPath, ret);
		}
		return ret;
	}

	public class ApplicationData {
		String appPath;
		String appName;
		Drawable icon;

		public ApplicationData(String appPath, Context context, PackageManager pm) {
			this.appPath = appPath;
			try {
				ApplicationInfo ai = pm.getApplicationInfo(appPath, 0);
				icon = pm.getApplicationIcon(ai);
				appName = (String) pm.getApplicationLabel(ai);
			} catch (PackageManager.NameNotFoundException e) {
				// Unknown packages fall back to the default icon and the last dot-separated part
				// of the name, so com.example.app shows as app.
				icon = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
				String strs[] = appPath.split("\\.");
				if (strs.length > 0) {
					appName = strs[strs.length - 1];
				} else {
					appName = "(" + appPath + ")";
				}
			}
		}

		public String getApplicationName() {
			return appName;
		}

		public Drawable getApplicationIcon() {
			return icon;
		}
	}
}
