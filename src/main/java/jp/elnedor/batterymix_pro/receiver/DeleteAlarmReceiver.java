/*
 * Prunes old rows from the app's SQLite tables when its alarm fires. onReceive logs the call and
 * then does the work through the public static run.
 */
package jp.elnedor.batterymix_pro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import jp.elnedor.batterymix_pro.DBHelper;

/**
 * DBの不要なレコードを削除するためのアラームを受け取るレシーバ。
 */
public class DeleteAlarmReceiver extends BroadcastReceiver {
	public static final String LOG_DELETE = "Log Delete";

	@Override
	public void onReceive(Context context, Intent intent) {
		DBHelper.log(context, getClass().getName(), "onReceive()");
		run(context);
	}

	public static void run(Context context) {
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		// Cutoffs are in seconds to match created, which the writers store as
		// currentTimeMillis()/1000. For example, 60*60*24*8 = 691,200 s keeps eight days of the
		// sampling tables.
		long now_time = System.currentTimeMillis() / 1000L;
		db.delete("battery", "created<" + (now_time - 60 * 60 * 24 * 8), null);
		db.delete("cpu", "created<" + (now_time - 60 * 60 * 24 * 8), null);
		db.delete("device", "created<" + (now_time - 60 * 60 * 24 * 8), null);
		db.delete("display", "created<" + (now_time - 60 * 60 * 24 * 8), null);
		db.delete("running", "created<" + (now_time - 60 * 60 * 24 * 8), null);
		// The app and log tables keep only one day (86,400 s), so they are trimmed much sooner
		// than the sampling tables.
		db.delete("app", "created<" + (now_time - 60 * 60 * 24 * 1), null);
		db.delete("log", "created<" + (now_time - 60 * 60 * 24 * 1), null);
	}
}
