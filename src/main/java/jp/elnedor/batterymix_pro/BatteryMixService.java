/*
 * Long-running service that wires up the app's monitoring. On creation it registers the battery
 * and screen receivers, starts the process, CPU and device watch tasks, adds the battery bar
 * overlay, schedules the watch and log-delete alarms, and records a running row. onDestroy undoes
 * these steps in roughly reverse order and records a stopped row. The receivers and tasks live in
 * static fields, so preference screens, the bar and other receivers can read them, e.g. the
 * current level in battery.
 */
package jp.elnedor.batterymix_pro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.Calendar;

import jp.elnedor.batterymix_pro.receiver.Battery;
import jp.elnedor.batterymix_pro.receiver.DeleteAlarmReceiver;
import jp.elnedor.batterymix_pro.receiver.DisplayReceiver;
import jp.elnedor.batterymix_pro.receiver.WatchAlarmReceiver;
import jp.elnedor.batterymix_pro.task.CpuWatchTask;
import jp.elnedor.batterymix_pro.task.DeviceWatchTask;
import jp.elnedor.batterymix_pro.task.ProcessWatchTask;

/**
 * 常駐サービスを行うクラスです.
 */
public class BatteryMixService extends Service {

	/**
	 * Shared with other screens, which may create it first; onCreate reuses an existing instance.
	 */
	public static Battery battery;					// バッテリーレシーバ
	public static DisplayReceiver display;		// 画面表示レシーバ

	public static ProcessWatchTask pTask;		// プロセス実行情報
	public static CpuWatchTask cTask;			// CPU状態監視
	public static DeviceWatchTask dTask;		// デバイス監視


	/**
	 * サービス生成時に実行されます.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		DBHelper.log(this, this.getClass().getName(), "onCreate()");

		// バッテリー情報受信
        if(battery == null) {battery = new Battery(this);}
	    // Battery-changed is a sticky broadcast, so the receiver gets the current state as soon as
	    // it registers.
	    registerReceiver(battery, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

	    // Screen ON Log登録
	    if(display == null) {display = new DisplayReceiver(this);}
	    registerReceiver(display, new IntentFilter(Intent.ACTION_SCREEN_ON));
	    registerReceiver(display, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	    // One receiver handles screen on, screen off and configuration changes.
	    registerReceiver(display, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));

		// 実行中プロセスの情報TASK実行
        pTask = new ProcessWatchTask();
        pTask.run(this);

        // CPU状態判断TASK実行
        cTask = new CpuWatchTask();
        cTask.run(this);

        // Device登録TASK実行
        dTask = new DeviceWatchTask();
        dTask.run(this);

        // Battery Bar 表示
        BatteryBar.create(this);

		// Periodic Task設定
		int watch_interval_minute = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("watch_interval", "10"));
		// The interval preference is stored as a string of minutes, with default 10.
		BatteryMixService.setWatchAlarm(this, watch_interval_minute);
		int delete_interval_hour = 6;
		BatteryMixService.setDeleteAlarm(this, delete_interval_hour);

        // RUN STATUS変更
        setRunningStatus(1);
	}

	/**
	 * サービスへバインドするための接点を公開
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder();
	}

	/**
	 * Lets a bound client reach this instance through getService.
	 */
	class ServiceBinder extends Binder {
		BatteryMixService getService() {
			return BatteryMixService.this;
		}
	}

	/**
	 * サービス終了時実行されます.
	 */
	@Override
	public void onDestroy() {

		// RUN STATUS変更
        setRunningStatus(0);

		DBHelper.log(this, this.getClass().getName(), "onDestroy()");

		unregisterReceiver(battery);			// バッテリー情報ブロードキャストの受信停止
		BatteryMixService.battery.cancelNotification(BatteryMixService.this);

		unregisterReceiver(display);
		BatteryMixService.display.allOff(this);

		BatteryMixService.dTask.allOff(this);	// Device紐付きのステータスをOFFにする

        BatteryBar.destroy();

		// 定期処理の終了
		clearWatchAlarm(this);
		clearDeleteAlarm(this);
	}

	/**
	 * 設定変更時にウィジェットを更新します.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		BatteryMix.updateWidget(this);
		super.onConfigurationChanged(newConfig);
	}

	// RUN STATUS変更
	public void setRunningStatus(int status) {
		// Seconds since the epoch. Each call inserts a new row, with status 1 for started or 0 for
		// stopped.
		long currentTime = System.currentTimeMillis() / 1000;
		SQLiteDatabase db = new DBHelper(this).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("created", currentTime);
		db.insert("running", "", values);
	}

	// 周期処理の設定
	public static void setWatchAlarm(Context context, int interval_minute) {
		Calendar calendar = Calendar.getInstance();

		// 次の実行時刻を間隔の区切りの分に合わせ、秒を20に設定する
		int addMinute = (60 - calendar.get(Calendar.MINUTE)) % interval_minute;
		// Steps to the next multiple of the interval counted back from the top of the hour. At
		// 14:37 with 10 minutes, (60-37)%10 = 3 gives 14:40. At 14:40 the remainder is 0, so a
		// full interval is added, giving 14:50. The interval must be positive, or the modulo
		// throws.
		if (addMinute == 0) {
			addMinute = interval_minute;
		}
		calendar.add(Calendar.MINUTE, addMinute);
		calendar.set(Calendar.SECOND, 20);

        Intent taskIntent = new Intent(context, WatchAlarmReceiver.class);
        taskIntent.setAction(WatchAlarmReceiver.PROCESS_WATCH);
        // clearWatchAlarm builds the same component, action and request code, so its cancel
        // matches this PendingIntent.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, taskIntent, 0);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), interval_minute * 60 * 1000, sender);
	}

	// 周期処理の解除
	public static void clearWatchAlarm(Context context) {
        Intent taskIntent = new Intent(context, WatchAlarmReceiver.class);
        taskIntent.setAction(WatchAlarmReceiver.PROCESS_WATCH);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, taskIntent, 0);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
	}

	// Log Delete 処理の設定
	public static void setDeleteAlarm(Context context, int interval_hour) {
		long start_time = System.currentTimeMillis() + 10 * 60 * 1000;		// 10分後

        Intent taskIntent = new Intent(context, DeleteAlarmReceiver.class);
        taskIntent.setAction(DeleteAlarmReceiver.LOG_DELETE);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, taskIntent, 0);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The first run is 10 minutes from now, then one every interval; 6 hours is 21,600,000 ms,
        // within int range.
        am.setRepeating(AlarmManager.RTC, start_time, interval_hour * 60 * 60 * 1000, sender);
	}

	// Log Delete 処理の解除
	public static void clearDeleteAlarm(Context context) {
        Intent taskIntent = new Intent(context, DeleteAlarmReceiver.class);
        taskIntent.setAction(DeleteAlarmReceiver.LOG_DELETE);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, taskIntent, 0);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
	}

	ProcessWatchTask getProcessWatchTask() {
		return pTask;
	}

	void runProcessWatch() {
		if(pTask != null)
			pTask.run(this);
	}

	int getWatchCount() {
		// -1 signals that the process task has not been created.
		return pTask == null ? -1 : pTask.getCount();
	}
}
