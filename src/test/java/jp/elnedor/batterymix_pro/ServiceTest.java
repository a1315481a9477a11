/*
 * Tests the background service and its receivers against the app database and Robolectric's alarm,
 * service, usage and widget shadows. Helpers read the database directly: lastRunning gives the
 * newest running status, scores flattens chosen columns of matching rows, and add writes a row
 * with a created time in seconds. Battery tests feed level broadcasts through
 * SettingsTest.battery, spaced over a second apart. The watch alarm then turns a day-old set of
 * scores into a history row and records app, cpu and device rows. Boot and shutdown, screen rows,
 * age-based cleanup and both widget layouts in landscape are checked too.
 */
package jp.elnedor.batterymix_pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.elnedor.batterymix_pro.receiver.BootReceiver;
import jp.elnedor.batterymix_pro.receiver.DeleteAlarmReceiver;
import jp.elnedor.batterymix_pro.receiver.ShutdownReceiver;
import jp.elnedor.batterymix_pro.receiver.WatchAlarmReceiver;
import jp.elnedor.batterymix_pro.view.BiconListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** Widgets, background service, periodic monitoring and log cleanup. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
	}

	static int rows(String table) {
		return SettingsTest.rows(table);
	}

	/**
	 * Reads status from the running row with the highest rowid, the last one written. At least one
	 * such row must exist, or getInt fails on the empty cursor.
	 */
	static int lastRunning() {
		android.database.Cursor c = new DBHelper(AppHost.app()).getWritableDatabase().query("running",
				new String[] { "status" }, null, null, null, null, "rowid DESC", "1");
		c.moveToFirst();
		int status = c.getInt(0);
		c.close();
		return status;
	}

	/**
	 * Counts the alarms the AlarmManager shadow holds as scheduled.
	 */
	static int scheduledAlarms() {
		return shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
	}

	@Test
	public void serviceRegistersRunsSetsAlarmsAndStops() {
		// Creating the service writes running status 1, schedules two alarms, records device rows
		// and registers battery and screen-off receivers. destroy undoes this: status 0, no alarms
		// and no battery receiver.
		ServiceController<BatteryMixService> controller = Robolectric.buildService(BatteryMixService.class).create();
		assertEquals(1, lastRunning());
		assertEquals(2, scheduledAlarms());
		assertTrue(rows("device") > 0);
		assertTrue(shadowOf(AppHost.app()).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
		assertTrue(shadowOf(AppHost.app()).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));

		controller.destroy();
		assertEquals(0, lastRunning());
		assertEquals(0, scheduledAlarms());
		assertTrue(!shadowOf(AppHost.app()).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
	}

	@Test
	public void bootStartsTheServiceOnlyWithStartupOnAndShutdownStopsIt() {
		// With startup left at its default, boot starts BatteryMixService. Once startup is false,
		// boot starts nothing.
		new BootReceiver().onReceive(AppHost.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(BatteryMixService.class.getName(), shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());
		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("startup", false).commit();
		new BootReceiver().onReceive(AppHost.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(AppHost.app()).getNextStartedService());

		// Shutdown stops the service rather than starting anything.
		new ShutdownReceiver().onReceive(AppHost.app(), new Intent(Intent.ACTION_SHUTDOWN));
		assertEquals(BatteryMixService.class.getName(), shadowOf(AppHost.app()).getNextStoppedService().getComponent().getClassName());
	}

	/**
	 * Level changes a second or more apart, as the service's battery receiver gets them. The
	 * status's first broadcast ends the old segment and its second starts the new one.
	 */
	static void levels(int status, int... levels) throws InterruptedException {
		SettingsTest.battery(levels[0], status);
		SettingsTest.battery(levels[0], status);
		for (int i = 1; i < levels.length; i++) {
			Thread.sleep(1100);
			SettingsTest.battery(levels[i], status);
		}
	}

	/**
	 * Values come out row by row. Rows (a,b) and (c,d) give a,b,c,d, because index i reads row i /
	 * columns and column i % columns. An empty result gives an empty array.
	 */
	static int[] scores(String table, String columns, String selection) {
		android.database.Cursor c = new DBHelper(AppHost.app()).getWritableDatabase().query(table,
				columns.split(","), selection, null, null, null, null);
		int[] values = new int[c.getCount() * c.getColumnCount()];
		for (int i = 0; i < values.length; i++) {
			c.moveToPosition(i / c.getColumnCount());
			values[i] = c.getInt(i % c.getColumnCount());
		}
		c.close();
		return values;
	}

	@Test
	public void watchAlarmRecordsProcessesCpuDevicesAndDailyStatistics() throws Exception {
		AppHost.startService();
		// Discharging 80, 79, 77 should give two negative use scores, and charging 77, 78 one
		// positive charge score. The raw log's sdata list counts all three.
		levels(BatteryManager.BATTERY_STATUS_DISCHARGING, 80, 79, 77);
		levels(BatteryManager.BATTERY_STATUS_CHARGING, 77, 78);
		int[] use = scores("statistics_data", "score", "score<0");
		int[] charge = scores("statistics_data", "score", "score>0");
		assertEquals(2, use.length);
		assertEquals(1, charge.length);
		RawLogActivity log = Robolectric.buildActivity(RawLogActivity.class).setup().get();
		assertEquals("count : 3", LogTest.click(log, R.id.log_btn_sdata).getItem(0));
		// the scores are a day old when the next day's alarm comes
		new DBHelper(AppHost.app()).getWritableDatabase().execSQL("UPDATE statistics_data SET created = created - ?",
				new Object[] { 24 * 60 * 60 });
		// Counts taken before the alarms, so each alarm's additions can be checked.
		int apps = rows("app"), devices = rows("device");

		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("monitoring_cpurun", true).commit();
		UsageStatsManager usage = (UsageStatsManager) AppHost.app().getSystemService(Context.USAGE_STATS_SERVICE);
		long now = System.currentTimeMillis();
		// One usage record for alpha with 5000 ms in the foreground. This alarm adds one app row
		// and one device row.
		shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
				.setPackageName("com.example.alpha").setFirstTimeStamp(now - 60000).setLastTimeStamp(now - 1000)
				.setTotalTimeInForeground(5000).build());
		WatchAlarmReceiver receiver = new WatchAlarmReceiver();
		receiver.onReceive(AppHost.app(), new Intent(WatchAlarmReceiver.PROCESS_WATCH));
		assertEquals(apps + 1, rows("app"));
		assertEquals(devices + 1, rows("device"));
		// The daily statistics run marks last_statistics_start_time at or after today's start.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getLong("last_statistics_start_time", 0)
				>= BatteryMix.getTodayStartTime());
		// The use part is the max, the integer-division mean and the min of the two negative
		// scores; charge repeats its single score three times. Scores of -3 and -6 would give -3,
		// -4, -6, since -9 / 2 truncates to -4.
		int[] day = { Math.max(use[0], use[1]), (use[0] + use[1]) / 2, Math.min(use[0], use[1]), charge[0], charge[0], charge[0] };
		assertArrayEquals(day, scores("statistics_history",
				"use_max_score,use_average_score,use_min_score,charge_max_score,charge_average_score,charge_min_score", null));
		// The day's scores leave statistics_data empty once history is written.
		assertEquals(0, rows("statistics_data"));
		int history = rows("statistics_history");

		// A second alpha record ending at now with 9000 ms. After this alarm the cpu table holds
		// exactly one row, with monitoring_cpurun on.
		shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
				.setPackageName("com.example.alpha").setFirstTimeStamp(now - 60000).setLastTimeStamp(now)
				.setTotalTimeInForeground(9000).build());
		receiver.onReceive(AppHost.app(), new Intent(WatchAlarmReceiver.PROCESS_WATCH));
		assertEquals(apps + 2, rows("app"));
		assertEquals(1, rows("cpu"));
		assertEquals(devices + 2, rows("device"));
		// statistics run once a day
		assertEquals(history, rows("statistics_history"));
	}

	@Test
	public void screenBroadcastsWriteDisplayRowsAndOnlyOneOffWhileDeviceMonitoringIsOff() {
		AppHost.startService();
		// On, off and on each write a display row, three in all.
		AppHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		AppHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		AppHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		AppHost.idle(0);
		assertEquals(3, rows("display"));
		// With monitoring_device false, only one row is added from off, on, off, giving four.
		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("monitoring_device", false).commit();
		AppHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		AppHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		AppHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		AppHost.idle(0);
		assertEquals(4, rows("display"));
	}

	/**
	 * created is epoch seconds minus secondsAgo, matching the age the cleanup works from.
	 */
	static void add(String table, String column, int value, long secondsAgo) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		values.put("created", System.currentTimeMillis() / 1000 - secondsAgo);
		new DBHelper(AppHost.app()).getWritableDatabase().insert(table, "", values);
	}

	@Test
	public void cleanupDeletesRowsPastTheirAge() {
		// The ages bracket each table's limit. cpu loses 9 days and keeps 7, display loses 9, and
		// app and log lose 2 days and keep half a day.
		long day = 24 * 60 * 60;
		add("cpu", "level", 10, 9 * day);
		add("cpu", "level", 20, 7 * day);
		add("display", "screen", 1, 9 * day);
		add("app", "time", 5, 2 * day);
		add("app", "time", 6, day / 2);
		add("log", "msg", 1, 2 * day);
		add("log", "msg", 2, day / 2);
		// LOG_DELETE runs the cleanup, which also writes a log line of its own.
		new DeleteAlarmReceiver().onReceive(AppHost.app(), new Intent(DeleteAlarmReceiver.LOG_DELETE));
		assertEquals(1, rows("cpu"));
		assertEquals(0, rows("display"));
		assertEquals(1, rows("app"));
		// the half-day-old row and the receiver's own line stay
		assertEquals(2, rows("log"));
	}

	@Test
	@Config(qualifiers = "land")
	public void widgetsShowIconTemperatureAndRemainingAndOpenTheApp() throws Exception {
		// Each widget is tied to its provider and layout. The service's full-battery broadcast
		// then updates by provider, which HostShadows.WidgetHost spreads to every widget id.
		AppWidgetManager widgets = AppWidgetManager.getInstance(AppHost.app());
		int icon = shadowOf(widgets).createWidget(BatteryMixWidgetProvider.class, R.layout.widget);
		int detail = shadowOf(widgets).createWidget(BatteryMixWidgetDetailProvider.class, R.layout.widget_detail);
		AppHost.startService();
		SettingsTest.battery(100, BatteryManager.BATTERY_STATUS_FULL);

		View iconView = shadowOf(widgets).getViewFor(icon);
		// The icon's resource id is expected to be getIconDesign's value plus 100 for the full
		// level.
		assertEquals(BiconListView.getIconDesign(AppHost.app()) + 100,
				shadowOf(((ImageView) iconView.findViewById(R.id.widget_image)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.widgetbg_gray,
				shadowOf(((ImageView) iconView.findViewById(R.id.widgetbg)).getDrawable()).getCreatedFromResId());
		View detailView = shadowOf(widgets).getViewFor(detail);
		assertEquals(AppHost.app().getString(R.string.battery_result_string_full),
				((TextView) detailView.findViewById(R.id.widget_score)).getText().toString());
		// The land qualifier gives landscape, where the detail widget splits its temperature over
		// two lines and uses the _h background.
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, AppHost.app().getResources().getConfiguration().orientation);
		assertTrue(((TextView) detailView.findViewById(R.id.widget_temp)).getText().toString().contains("\n"));
		assertEquals(R.drawable.widgetbg_gray_h,
				shadowOf(((ImageView) detailView.findViewById(R.id.widgetbg)).getDrawable()).getCreatedFromResId());

		// Clicking the icon widget starts BatteryMix.
		iconView.performClick();
		Intent opened = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(BatteryMix.class.getName(), opened.getComponent().getClassName());
	}
}
