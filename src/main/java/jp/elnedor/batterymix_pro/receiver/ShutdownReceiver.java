/*
 * Stops the monitoring service whenever this broadcast arrives, with no preference check.
 */
package jp.elnedor.batterymix_pro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.elnedor.batterymix_pro.BatteryMixService;

public class ShutdownReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.stopService(new Intent(context, BatteryMixService.class));
	}
}
