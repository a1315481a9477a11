/*
 * Records screen on/off changes as rows in the display table and keeps the latest state in the
 * screen and created fields. The constructor seeds those fields from the newest stored row, or
 * assumes off at the current time when the table is empty, so the instance must be built before
 * broadcasts arrive. onReceive writes one row per screen on or off broadcast and redraws the
 * battery bar on configuration changes. When device monitoring is disabled, it writes one closing
 * off row only if the screen was last seen on.
 */
package jp.elnedor.batterymix_pro.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import jp.elnedor.batterymix_pro.BatteryBar;
import jp.elnedor.batterymix_pro.DBHelper;

public class DisplayReceiver extends BroadcastReceiver {
	/**
	 * 1 means screen on and 0 means off; created holds epoch seconds of the last change.
	 */
	public int screen;
	public long created;

	public DisplayReceiver(Context context) {
		//DBから直近のレコードを取得する
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		// An empty selection with created DESC and limit 1 returns just the most recent row, if
		// any.
		Cursor c = db.query("display", new String[] { "screen", "created" }, // String table, String[] columns
				"",	// String selection
				null, // String[] selectionArgs
				null, // String groupBy
				null, // String having
				"created DESC", // String orderBy
				"1"); // String limit
		if (c.getCount() > 0) {
			c.moveToFirst();
			this.screen = c.getInt(0);
			this.created = c.getLong(1);
		} else {
			this.screen = 0;
			this.created = System.currentTimeMillis() / 1000;
		}
		c.close();
	}

	/**
	 * Writes an off row unconditionally, even when the last stored state was already off.
	 */
	public void allOff(Context context) {
		this.screen = 0;
		this.created = System.currentTimeMillis() / 1000;

		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("screen", screen);
		values.put("created", created);
		db.insert("display", "", values);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context == null || intent == null) {
			return;
		}

		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		if (!pref.getBoolean("monitoring_device", true)) {
			//監視が無効な場合、画面ONのままなら画面OFFとして記録する
			if (this.screen == 1) {
				this.screen = 0;
				this.created = System.currentTimeMillis() / 1000;

				SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("screen", screen);
				values.put("created", created);
				db.insert("display", "", values);
			}
			return;
		}

		String action = intent.getAction();

		if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
			//画面の回転
			BatteryBar.updateBatteryBar(context);
			return;
		}

		// Any other action ends here without writing, so only screen on/off events reach the
		// insert below.
		if (!action.equals(Intent.ACTION_SCREEN_ON) && !action.equals(Intent.ACTION_SCREEN_OFF)) {
			return;
		}

		if (action.equals(Intent.ACTION_SCREEN_ON)) {
			Log.d(getClass().getName(), "ACTION_SCREEN_ON");
			this.screen = 1;
			this.created = System.currentTimeMillis() / 1000;
		} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			Log.d(getClass().getName(), "ACTION_SCREEN_OFF");
			this.screen = 0;
			this.created = System.currentTimeMillis() / 1000;
		}

		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("screen", screen);
		values.put("created", created);
		db.insert("display", "", values);
		return;
	}
}
