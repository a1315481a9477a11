package jp.elnedor.batterymix_pro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.elnedor.batterymix_pro.BatteryMixService;
import jp.elnedor.batterymix_pro.DBHelper;
import jp.elnedor.batterymix_pro.task.CpuWatchTask;
import jp.elnedor.batterymix_pro.task.DeviceWatchTask;
import jp.elnedor.batterymix_pro.task.ProcessWatchTask;
import jp.elnedor.batterymix_pro.task.StatisticsTask;

public class WatchAlarmReceiver extends BroadcastReceiver {
	public static final String PROCESS_WATCH = "WatchTask";

	@Override
	public void onReceive(Context context, Intent intent) {
		DBHelper.log(context, getClass().getName(), "onReceive()");

		context.startService(new Intent(context, BatteryMixService.class));
		run(context);
	}

	/**
	 * Runs the process, CPU and device checks in that order. The tasks live in static service
	 * fields, so the previous readings that CPU and process differences need carry over from one
	 * alarm to the next. The statistics task comes last and runs at most once a day.
	 */
	public static void run(Context context) {
		//プロセス監視を実行する
		if (BatteryMixService.pTask == null) {
			BatteryMixService.pTask = new ProcessWatchTask();
		}
		BatteryMixService.pTask.run(context);

		//CPU監視を実行する
		if (BatteryMixService.cTask == null) {	//初回
			BatteryMixService.cTask = new CpuWatchTask();
		}
		BatteryMixService.cTask.run(context);

		//デバイス監視を実行する
		if (BatteryMixService.dTask == null) {	//初回
			BatteryMixService.dTask = new DeviceWatchTask();
		}
		BatteryMixService.dTask.run(context);

		//統計を記録する(1日に1回だけ)
		StatisticsTask.run(context);
	}
}
