/*
 * Debug screen that lists raw rows from the app's SQLite log tables, shows preference values and
 * static battery state, clears tables from the options menu, and can fill tables with generated
 * demo data. Each button click opens a writable database through DBHelper, builds a new
 * ArrayAdapter from one table, the preferences or the static BatteryMixService.battery object, and
 * then sets that adapter on the list. demo() replaces the battery, cpu, device and statistics_data
 * tables and also overwrites fields of BatteryMixService.battery, so the calc button and other
 * readers of that object see the demo values.
 */
package jp.elnedor.batterymix_pro;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import jp.elnedor.batterymix_pro.receiver.Battery;
import jp.elnedor.batterymix_pro.receiver.DeleteAlarmReceiver;
import jp.elnedor.batterymix_pro.x_billing.InAppBilling.PurchaseLogActivity;

/**
 * ログ(生値)を表示する<br>
 * 【検証用】
 *
 */
public class RawLogActivity extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rawlog);

		MainApplication.sendScreenview(this, "/activity/RawLogActivity");

		((Button)findViewById(R.id.log_btn_battery)).setOnClickListener(this);
		((Button)findViewById(R.id.log_btn_cpu)).setOnClickListener(this);
		((Button)findViewById(R.id.log_btn_device)).setOnClickListener(this);
		((Button)findViewById(R.id.log_btn_app)).setOnClickListener(this);
		((Button)findViewById(R.id.log_btn_log)).setOnClickListener(this);
		((Button)findViewById(R.id.log_btn_sdata)).setOnClickListener(this);
		((Button)findViewById(R.id.log_btn_shistory)).setOnClickListener(this);
		((Button)findViewById(R.id.log_btn_sscores)).setOnClickListener(this);
		((Button)findViewById(R.id.log_btn_demo)).setOnClickListener(this);
		((Button)findViewById(R.id.log_btn_delalarm)).setOnClickListener(this);
		((Button)findViewById(R.id.log_btn_display)).setOnClickListener(this);
		((Button)findViewById(R.id.log_btn_running)).setOnClickListener(this);
		((Button)findViewById(R.id.log_btn_calc)).setOnClickListener(this);
		((Button)findViewById(R.id.log_btn_pref)).setOnClickListener(this);

		((Button)findViewById(R.id.log_btn_billing)).setOnClickListener(this);
		
		// 広告クリックフラグを初期化
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// Every time the screen is created, last_ad_click is reset to 0, and commit() writes it
		// synchronously before onCreate returns.
		editor.putLong("last_ad_click", 0);
		editor.commit();
	}

	/**
	 * Every branch falls through to setAdapter at the end. Buttons that add nothing (sscores,
	 * demo, delalarm, billing) therefore leave the list empty.
	 */
	@Override
	public void onClick(View v) {

		DBHelper dbHelper = new DBHelper(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ListView view = (ListView)findViewById(R.id.loglist);
		// A new adapter is built on each click, so earlier output is replaced rather than appended
		// to.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.test_list_item);
		Cursor cursor;

		if(v.getId() == R.id.log_btn_battery) {

			// Rows are sorted by created DESC, so the newest entry comes first, just below the
			// "count" line.
			cursor = db.query("battery", new String[] {"status", "level", "voltage", "temperature", "created"},
					null, null, null, null, "created DESC");

			adapter.add("count : " + cursor.getCount());

			// moveToFirst's result is not used. Each row is reached by moveToPosition(i), and an
			// empty table skips the loop and shows only "count : 0".
			cursor.moveToFirst();
			for(int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				// Voltage is divided by 1000 and temperature by 10 before formatting. For example,
				// the demo values 3920 and 300 show as "3.92V" and "30.0℃". Level is shown as
				// stored, with no unit.
				adapter.add(
						Battery.getStatusString(cursor.getInt(0)) + "\n" +
						cursor.getLong(1) + "\n" +
						new DecimalFormat("#0.00").format(cursor.getLong(2)/1000.0) + "V" + "\n" +
						new DecimalFormat("##0.0").format(cursor.getInt(3)/10.0) + "℃" + "\n" +
						BatteryMix.dateDebugConvert(cursor.getLong(4))
				);
			}
			cursor.close();
		} else if(v.getId() == R.id.log_btn_cpu) {

			cursor = db.query("cpu", new String[] {"level", "created"},
					null, null, null, null, "created DESC");
			
			adapter.add("count : " + cursor.getCount());

			cursor.moveToFirst();
			for(int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				adapter.add(cursor.getLong(0)+ "\n" + BatteryMix.dateDebugConvert(cursor.getLong(1)));
			}
			cursor.close();
		} else if(v.getId() == R.id.log_btn_device) {

			cursor = db.query("device", new String[] {"wifi", "bluetooth", "gps", "created"},
					null, null, null, null, "created DESC");

			adapter.add("count : " + cursor.getCount());

			cursor.moveToFirst();
			for(int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				// The demo writes these flags as booleans, which SQLite stores as 1 or 0, so they
				// are read back here as ints.
				adapter.add(
						"wifi:" + cursor.getInt(0) + "\n" +
						"bluetooth:" + cursor.getInt(1) + "\n" +
						"gps:" + cursor.getInt(2) + "\n" +
						BatteryMix.dateDebugConvert(cursor.getLong(3))
				);
			}
			cursor.close();

		} else if(v.getId() == R.id.log_btn_app) {
			cursor = db.query("app", new String[] {"name", "time", "created"},
					null, null, null, null, "created DESC");
			
			adapter.add("count : " + cursor.getCount());
			cursor.moveToFirst();
			for(int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				adapter.add(cursor.getString(0) + "\n" + cursor.getLong(1) + "\n" + BatteryMix.dateDebugConvert(cursor.getLong(2)));
			}
			cursor.close();	
		} else if(v.getId() == R.id.log_btn_log) {
			cursor = db.query("log", new String[] {"tag", "msg", "created"},
					null, null, null, null, "created DESC");
			
			adapter.add("count : " + cursor.getCount());

			cursor.moveToFirst();
			for(int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				adapter.add(cursor.getString(0) + "\n" + cursor.getString(1) + "\n" + BatteryMix.dateDebugConvert(cursor.getLong(2)));
			}
			cursor.close();
		} else if(v.getId() == R.id.log_btn_sdata) {
			cursor = db.query("statistics_data", new String[] {"score", "created"},
					null, null, null, null, "created DESC");
			
			adapter.add("count : " + cursor.getCount());
			cursor.moveToFirst();
			for(int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				// Each stored score goes through Battery.getCalcString before display, just like
				// the history scores below.
				adapter.add(Battery.getCalcString(cursor.getInt(0)) + "\n" + BatteryMix.dateDebugConvert(cursor.getLong(1)));
			}
			cursor.close();
		} else if(v.getId() == R.id.log_btn_shistory) {
			// The getInt indices 0 to 5 follow this projection order, and created is read from
			// index 6. Keep the projection and the reads in step.
			cursor = db.query("statistics_history", new String[] {
					"use_max_score", "use_average_score", "use_min_score",
					"charge_max_score", "charge_average_score","charge_min_score",
					"created"},
					null, null, null, null, "created DESC");
			
			adapter.add("count : " + cursor.getCount());
			cursor.moveToFirst();
			for(int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				adapter.add(
						"use_max_score : " + Battery.getCalcString(cursor.getInt(0)) + "\n" +
						"use_average_score : " + Battery.getCalcString(cursor.getInt(1)) + "\n" +
						"use_min_score : " + Battery.getCalcString(cursor.getInt(2)) + "\n" +
						"charge_max_score : " + Battery.getCalcString(cursor.getInt(3)) + "\n" +
						"charge_average_score : " + Battery.getCalcString(cursor.getInt(4)) + "\n" +
						"charge_min_score : " + Battery.getCalcString(cursor.getInt(5)) + "\n" +
						BatteryMix.dateDebugConvert(cursor.getLong(6))
				);
			}
			cursor.close();
		} else if(v.getId() == R.id.log_btn_sscores) {

		} else if(v.getId() == R.id.log_btn_demo) {
			// デモデータを生成
			demo(db);

		} else if(v.getId() == R.id.log_btn_delalarm) {
			// After this call the list is cleared, because no rows were added to the adapter.
			DeleteAlarmReceiver.run(this);
		} else if(v.getId() == R.id.log_btn_display) {
			cursor = db.query("display", new String[] {"screen", "created"},
					null, null, null, null, "created DESC");
			
			adapter.add("count : " + cursor.getCount());
			cursor.moveToFirst();
			for(int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				adapter.add(cursor.getInt(0)+ "\n" + BatteryMix.dateDebugConvert(cursor.getLong(1)));
			}
			cursor.close();
		} else if(v.getId() == R.id.log_btn_running) {
			cursor = db.query("running", new String[] {"status", "created"},
					null, null, null, null, "created DESC");
			
			adapter.add("count : " + cursor.getCount());
			cursor.moveToFirst();
			for(int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				adapter.add(cursor.getInt(0)+ "\n" + BatteryMix.dateDebugConvert(cursor.getLong(1)));
			}
			cursor.close();
		} else if(v.getId() == R.id.log_btn_calc) {
			// Shows the calc log of the static battery object as a single list entry. After demo()
			// has run, that log reflects the values demo() wrote.
			adapter.add(BatteryMixService.battery.getCalcLog());

		} else if(v.getId() == R.id.log_btn_pref) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			Map<String, ?> map = sp.getAll();

			// Keys are listed in MainPreference.PREF_KEY order, then PREF_NODISPATCH_KEY order. A
			// key with no stored value shows the literal text "NULL".
			for(String key : MainPreference.PREF_KEY) {
				String value = "NULL";
				if(map.containsKey(key)) {
					value = String.valueOf(map.get(key));
				}
				adapter.add(key + "=\n " + value);
			}
			for(String key : MainPreference.PREF_NODISPATCH_KEY) {
				String value = "NULL";
				if(map.containsKey(key)) {
					value = String.valueOf(map.get(key));
				}
				adapter.add(key + "=\n " + value);
			}
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

			// These dates are stored in seconds, so they are multiplied by 1000 for Date. A
			// missing key defaults to 0 and prints the epoch in the device's time zone.
			adapter.add("dispatch_preference_lastdate(date)=\n " +
					sdf.format(new Date(sp.getLong("dispatch_preference_lastdate", 0) * 1000L)));
			
			adapter.add("dispatch_tracker_lastdate(date)=\n " +
					sdf.format(new Date(sp.getLong("dispatch_tracker_lastdate", 0) * 1000L)));
		
			// The amount and term pairs go through Battery.getStatisticsInt, and Math.abs drops
			// the sign, so a result of -12 is shown as 12.
			int s_charge = Math.abs(Battery.getStatisticsInt(
					sp.getInt("total_charge_amount", 0),
					sp.getInt("total_charge_term", 0)));
			int s_use = Math.abs(Battery.getStatisticsInt(
					sp.getInt("total_use_amount", 0),
					sp.getInt("total_use_term", 0)));
			
			adapter.add("total_charge(statistics)=\n " + s_charge);
			adapter.add("total_use(statistics)=\n " + s_use);
		} else if(v.getId() == R.id.log_btn_billing) {
			// The purchase log opens in its own activity, and this list is then cleared by the
			// empty adapter.
			startActivity(new Intent(this, PurchaseLogActivity.class));
		}

		view.setAdapter(adapter);
	}

	/**
	 * Menu ids 0 to 5 must match the ids tested in onOptionsItemSelected. Every item uses the
	 * delete icon because every item clears tables.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    MenuItem menuItem0 = menu.add(0, 0, 0, "battery");
	    menuItem0.setIcon(android.R.drawable.ic_menu_delete);
	    MenuItem menuItem1 = menu.add(0, 1, 0, "statistics");
	    menuItem1.setIcon(android.R.drawable.ic_menu_delete);
	    MenuItem menuItem2 = menu.add(0, 2, 0, "cpu");
	    menuItem2.setIcon(android.R.drawable.ic_menu_delete);
	    MenuItem menuItem3 = menu.add(0, 3, 0, "device");
	    menuItem3.setIcon(android.R.drawable.ic_menu_delete);
	    MenuItem menuItem4 = menu.add(0, 4, 0, "app");
	    menuItem4.setIcon(android.R.drawable.ic_menu_delete);
	    MenuItem menuItem5 = menu.add(0, 5, 0, "log");
	    menuItem5.setIcon(android.R.drawable.ic_menu_delete);

	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){

		DBHelper dbHelper = new DBHelper(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

	    // An empty where clause makes SQLiteDatabase.delete remove every row of the table. Item 1
	    // clears both statistics tables. The visible list is not refreshed afterwards.
	    if(item.getItemId() == 0) {
			db.delete("battery", "", null);

	    } else if(item.getItemId() == 1) {
			db.delete("statistics_data", "", null);
			db.delete("statistics_history", "", null);

	    } else if(item.getItemId() == 2) {
			db.delete("cpu", "", null);

	    } else if(item.getItemId() == 3) {
			db.delete("device", "", null);

	    } else if(item.getItemId() == 4) {
			db.delete("app", "", null);

	    } else if(item.getItemId() == 5) {
			db.delete("log", "", null);

	    }

	    return true;
	}


	/**
	 * デモ用のログを生成する
	 * @param db
	 */
	public void demo(SQLiteDatabase db) {
		// バッテリーログテーブル
		db.delete("battery", "", null);
		// CPU活動レポートテーブル
		db.delete("cpu", "", null);
		// 端末の状態ログテーブル
		db.delete("device", "", null);
		// 各統計データテーブル
		db.delete("statistics_data", "", null);

		// 状態遷移パターン
		// 0 : フル
		// 1 : 放電中
		// 2 : 充電中
		int status = 0;
		// stat is the simulated phase (0 full, 1 discharging, 2 charging). status is the
		// BatteryManager constant written to each row for that phase.
		int stat = 0;
		
		// Counts consecutive full samples; after 10 of them the phase switches to discharging.
		int count = 0;
		
		// Because stat starts at 0, the first sample sets level to 100, so this 50 is never
		// written. Temperature is in tenths of a degree, so 300 is 30.0℃.
		int level = 50;
		int tempr = 300;
		
		// ログ更新間隔
		int term = 600;

		// デバイス
		boolean wifi = false;
		boolean bluetooth = false;
		boolean gps = true;

		// now
		long now = System.currentTimeMillis() / 1000L;
		// Samples start two days back (172800 s). Steps of 600 s plus a random 0 to 1200 s, so 10
		// to 30 minutes apart, give roughly 96 to 288 samples.
		long last = now - (86400 * 2);
		
		for(long created = last; created < now;) {
			
			// This default is always overwritten by one of the three phases below.
			status = BatteryManager.BATTERY_STATUS_FULL;
			
			if(stat == 0) {
				// フル
				status = BatteryManager.BATTERY_STATUS_FULL;
				level = 100;
				count++;
				if(count == 10) {
					stat = 1;
					count = 0;
				}
			} else if(stat == 1) {
				// 放電中
				status = BatteryManager.BATTERY_STATUS_DISCHARGING;

				// Level drops 2 per sample. From 100 it reaches 30 after 35 samples. Between 10
				// and 30 each sample has a 1-in-10 chance of starting a charge. Below 10 the level
				// is clamped back to 10 (8 becomes 10) and charging starts.
				level -= 2 ;
				if(10 <= level && level <= 30 && (int)(Math.random() * 10) == 0) {
					stat = 2;
				} else if(level < 10) {
					level = 10;
					stat = 2;
				}
				
				// Temperature rises 10 (1.0℃) per discharging sample and falls 10 per charging
				// sample. Nothing clamps it, so it can drift over many cycles.
				tempr += 10;
			} else if(stat == 2) {
				// 充電中
				status = BatteryManager.BATTERY_STATUS_CHARGING;

				// Level rises 5 per sample, so going from 10 to 100 takes 18 samples. The clamp at
				// 100 then moves the phase to full.
				level += 5;
				if(level >= 100) {
					level = 100;
					stat = 0;
				}
				
				// 温度変化
				tempr -= 10;
			}
			
			// デバイス
			if((int)(Math.random() * 20) == 0) {
				if(!wifi) {
					wifi = true;
				} else {
					wifi = false;
				}
			}
			if((int)(Math.random() * 20) == 0) {
				if(!bluetooth) {
					bluetooth = true;
				} else {
					bluetooth = false;
				}
			}
			if((int)(Math.random() * 20) == 0) {
				if(!gps) {
					gps = true;
				} else {
					gps = false;
				}
			}
			
			// Only status, level, temperature and created vary. Health, plugged (AC, even while
			// discharging), voltage 3920 and technology are the same in every battery row.
			ContentValues values1 = new ContentValues();
			values1.put("status", status);
			values1.put("level", level);
			values1.put("created", created);
			values1.put("health", BatteryManager.BATTERY_HEALTH_GOOD);
			values1.put("plugged", BatteryManager.BATTERY_PLUGGED_AC);
			values1.put("voltage", 3920);
			values1.put("temperature", tempr);
			values1.put("technology", "Li-ion");
			db.insert("battery","",values1);
			
			ContentValues values2 = new ContentValues();
			// The CPU level is random in the range 10 to 59 and is independent of the battery
			// phase.
			values2.put("level", 10 + (int)(Math.random() * 50));
			values2.put("created", created);
			db.insert("cpu","",values2);
			
			ContentValues values3 = new ContentValues();
			values3.put("wifi", wifi);
			values3.put("bluetooth", bluetooth);
			values3.put("gps", gps);
			values3.put("created", created);
			db.insert("device","",values3);
			
			// battery
			BatteryMixService.battery.created = created;
			
			// created is long and the step is a double; the compound assignment casts back to
			// long, dropping the fractional seconds.
			created += term + (Math.random() * 20 * 60);
		}
		
		// battery
		BatteryMixService.battery.status = status;
		// Status and level keep their values from the last generated sample. Temperature is set to
		// a fixed 430 (43.0℃) instead of the last simulated value.
		BatteryMixService.battery.level = level;
		BatteryMixService.battery.voltage = 3920;
		BatteryMixService.battery.temperature = 430;
		BatteryMixService.battery.technology = "Li-ion";

		// 充電、放電予測割合
		BatteryMixService.battery.calcUseScore = -1087;
		// Both calc scores are fixed constants and are not derived from the generated rows.
		BatteryMixService.battery.calcChargeScore = 4523;
	}
}
