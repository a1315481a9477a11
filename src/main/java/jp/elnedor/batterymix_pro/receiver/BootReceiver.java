/*
 * On a broadcast, starts the monitoring service when the startup preference is on (default true),
 * then makes sure the service's static battery object exists and calls its notification method.
 */
package jp.elnedor.batterymix_pro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.elnedor.batterymix_pro.BatteryMixService;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		//プリファレンスのstartupチェック
		if (pref.getBoolean("startup", true)) {
			context.startService(new Intent(context, BatteryMixService.class));
			// The null check creates the Battery only once, so a live instance held by the service
			// is reused rather than replaced.
			if (BatteryMixService.battery == null) {
				BatteryMixService.battery = new Battery(context);	//Batteryを作成
			}
			BatteryMixService.battery.notification(context);
		}
	}
}
