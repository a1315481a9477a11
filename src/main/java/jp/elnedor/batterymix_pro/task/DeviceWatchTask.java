/*
 * When device monitoring is on (default true), polls Wi-Fi, Bluetooth and GPS state and appends
 * one row per run to the device table. Each state is 1 for on and 0 for off, and -1 when its check
 * threw. The latest values stay in public fields for callers to read. allOff writes an all-off row
 * without checking the preference.
 */
package jp.elnedor.batterymix_pro.task;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import jp.elnedor.batterymix_pro.DBHelper;

public class DeviceWatchTask {
	/**
	 * -1 until the first run, and again whenever the matching check fails.
	 */
	public int wifi = -1, bluetooth = -1, gps = -1;
	int count = 0;

	public DeviceWatchTask() {
	}

	public void run(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		if (!pref.getBoolean("monitoring_device", true)) {
			return;
		}

		DBHelper.log(context, getClass().getName(), "run(" + count + ")");

		//Wifiをまず調べる
		wifi = checkWifi(context);
		//Bluetoothの状態を調べる
		bluetooth = checkBluetooth(context);
		//GPSの状態を調べる
		gps = checkGps(context);

		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		long created = System.currentTimeMillis() / 1000;
		ContentValues values = new ContentValues();
		values.put("wifi", wifi);
		values.put("bluetooth", bluetooth);
		values.put("gps", gps);
		values.put("created", created);
		db.insert("device", "", values);
		++count;
	}

	public void allOff(Context context) {
		wifi = 0;
		bluetooth = 0;
		gps = 0;

		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		long created = System.currentTimeMillis() / 1000;
		ContentValues values = new ContentValues();
		values.put("wifi", wifi);
		values.put("bluetooth", bluetooth);
		values.put("gps", gps);
		values.put("created", created);
		db.insert("device", "", values);
	}

	private int checkWifi(Context context) {
		int ret = -1;
		try {
			WifiManager w_manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			int w_state = w_manager.getWifiState();
			// Enabling counts as on, so a Wi-Fi radio that is still turning on is recorded as 1.
			if (w_state == WifiManager.WIFI_STATE_ENABLING || w_state == WifiManager.WIFI_STATE_ENABLED) {
				ret = 1;
			} else {
				ret = 0;
			}
		} catch (Exception e) {
		}
		return ret;
	}

	private int checkBluetooth(Context context) {
		int ret = -1;
		try {
			BluetoothAdapter bluetooth_adapter = BluetoothAdapter.getDefaultAdapter();
			// No default adapter means the device has no Bluetooth, which is recorded as off
			// rather than -1.
			if (bluetooth_adapter == null) {
				ret = 0;
			} else if (bluetooth_adapter.isEnabled()) {
				ret = 1;
			} else {
				ret = 0;
			}
		} catch (Exception e) {
		}
		return ret;
	}

	private int checkGps(Context context) {
		int ret = -1;
		try {
			String provider = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			// Matches gps anywhere in the allowed-providers list, so network,gps gives 1. A null
			// setting throws here and leaves -1.
			ret = (provider.indexOf("gps", 0) < 0) ? 0 : 1;
		} catch (Exception e) {
		}
		return ret;
	}

	int getCount() {
		return count;
	}
}
