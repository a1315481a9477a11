/*
 * Drives the settings, alarm and pro screens and the launcher's subscription check under
 * Robolectric, then checks what reaches the shadowed notification, alarm and widget managers, the
 * default preferences, the database and the dialogs. Helpers act for the user: tap clicks a
 * preference's row through the screen's list, choose runs the change listener before storing a
 * value, and comeBack cycles the launched activity. The tests here that launch the app send a
 * sticky battery broadcast first. The alarm test saves its slots before starting the service and
 * sending battery changes.
 */
package jp.elnedor.batterymix_pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import jp.elnedor.batterymix_pro.x_inappbilling_v3.IabHelper;
import jp.elnedor.batterymix_pro.x_inappbilling_v3.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Status-bar icon, alarms, settings, pro settings and the pro check. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
	}

	/** A tap on the preference's row, as the screen's list hands it on. */
	static void tap(PreferenceActivity activity, String key) {
		// The row is matched by identity against the adapter's items, so the click goes through
		// the list as a real tap would. A key with no row, such as a missing or hidden preference,
		// fails the test with "no row <key>".
		Preference preference = activity.findPreference(key);
		for (int i = 0; i < activity.getListView().getAdapter().getCount(); i++) {
			if (activity.getListView().getAdapter().getItem(i) == preference) {
				// The view is null, and the position i is passed both as the position and as the
				// id.
				activity.getListView().performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}

	/** Picking a value in a list preference's dialog. */
	static void choose(PreferenceActivity activity, String key, String value) {
		// The cast fails for a key that is not a ListPreference. The order follows the platform's:
		// a listener that returns false vetoes the value and nothing is stored, and with no
		// listener the value is stored directly.
		ListPreference preference = (ListPreference) activity.findPreference(key);
		Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
		if (listener == null || listener.onPreferenceChange(preference, value)) {
			preference.setValue(value);
		}
	}

	static Notification statusIcon() {
		NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The status-bar icon is posted under the id R.string.app_name, so this gives null
		// whenever the icon is off.
		return shadowOf(nm).getNotification(R.string.app_name);
	}

	static android.content.SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(AppHost.app());
	}

	/** The subscription dialog that stands open now, checked by its title and buttons. */
	static AlertDialog subscriptionDialog() {
		// Fails unless the most recent alert dialog is still showing with the subscription title
		// and both buttons. In the unpaid test the positive button starts a purchase and the
		// negative one leads to the free edition.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(AppHost.app().getString(R.string.billing_dialog_title), shadowOf(dialog).getTitle().toString());
		assertEquals(AppHost.app().getString(R.string.billing_dialog_to), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(AppHost.app().getString(R.string.billing_dialog_free), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		return dialog;
	}

	/** An app that views the scheme's pages is installed. */
	static void handles(String pkg, String scheme) throws Exception {
		// Registers a fake viewer activity named pkg + ".View" with a VIEW filter for the scheme
		// in the DEFAULT category, so Robolectric's package manager resolves intents for that
		// scheme.
		ComponentName viewer = new ComponentName(pkg, pkg + ".View");
		shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme(scheme);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	/** The user leaves the app and comes back to it. */
	static void comeBack() {
		// Runs the activity through pause, stop, restart, start and resume in that order, then
		// idles. The unpaid test expects a fresh subscription dialog to be showing after this.
		AppHost.launched.pause().stop().restart().start().resume();
		AppHost.idle(1000);
	}

	@Test
	public void unpaidStoreLeavesTheIconOffAndAsksToSubscribe() throws Exception {
		// The broadcast is sticky and goes out before launch, so the app finds a battery state
		// when it starts: level 70, discharging, unplugged, 300 tenths of a degree (30.0, as
		// StartApp scales it) and 3900 as the voltage.
		AppHost.app().sendStickyBroadcast(AppHost.batteryChanged(70, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 300, 3900));
		Activity activity = AppHost.launch();
		// The IabHelper stub's inventory is empty, so no purchase time is recorded and no icon is
		// posted.
		assertEquals(0, BatteryMix.getPurchaseTime_v3(AppHost.app()));
		assertNull(statusIcon());

		// the store's purchase flow fails, and the dialog comes back
		AlertDialog first = subscriptionDialog();
		// The stub's purchase flow answers with response 4 (ITEM_UNAVAILABLE). The app shows this
		// as a toast and opens a new dialog, a different instance from the first.
		first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(0);
		assertEquals(AppHost.app().getString(R.string.billing_error04_item_unavailable), ShadowToast.getTextOfLatestToast());
		AlertDialog again = subscriptionDialog();
		assertTrue(again != first);

		// free edition: the web page without a store app, the store's page with one
		shadowOf(AppHost.app()).checkActivities(true);
		handles("com.android.browser", "http");
		again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.idle(0);
		assertEquals("http://play.google.com/store/apps/details?id=jp.elnedor.battery_mix",
				shadowOf(activity).getNextStartedActivity().getDataString());
		comeBack();
		handles("com.android.vending", "market");
		subscriptionDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.idle(0);
		assertEquals("market://details?id=jp.elnedor.battery_mix", shadowOf(activity).getNextStartedActivity().getDataString());

		// cancelling closes the app
		comeBack();
		// Cancelling the dialog finishes the activity and still leaves no icon.
		subscriptionDialog().cancel();
		AppHost.idle(0);
		assertTrue(activity.isFinishing());
		assertNull(statusIcon());
	}

	@Test
	public void recordedPurchaseTurnsTheStatusIconOnAndTheSwitchTogglesIt() throws Exception {
		// A day ago, in milliseconds. The app stores the purchase time in seconds, so bought /
		// 1000 is expected: 1,700,000,000,000 ms would be stored as 1,700,000,000.
		long bought = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
		IabHelper.addPurchase(new Purchase("jp.elnedor.batterymix_pro.item1", bought, 0));
		// With the red design and level 70, the expected icon id is R.drawable.red000 + 70, so the
		// assertion counts on the red drawables taking consecutive ids upward from red000.
		prefs().edit().putString("icon_design", "red").commit();
		AppHost.app().sendStickyBroadcast(AppHost.batteryChanged(70, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 300, 3900));
		AppHost.launch();

		assertEquals(bought / 1000, BatteryMix.getPurchaseTime_v3(AppHost.app()));
		assertTrue(BatteryMix.getExpireCheckTime_v3(AppHost.app()) > 0);
		Notification icon = statusIcon();
		assertNotNull(icon);
		assertEquals(R.drawable.red000 + 70, icon.getSmallIcon().getResId());
		// When the purchase is owned, no subscription dialog is ever created.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		MainPreference settings = Robolectric.buildActivity(MainPreference.class).setup().get();
		// Each tap flips the check box, and the icon is cancelled or posted at once, with no idle
		// in between.
		tap(settings, "status_icon");
		assertFalse(prefs().getBoolean("status_icon", true));
		assertNull(statusIcon());
		tap(settings, "status_icon");
		assertNotNull(statusIcon());
	}

	static Notification notification(int id) {
		NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(id);
	}

	static void battery(int level, int status) {
		// The broadcast is not sticky and goes to the running service, and the idle lets it be
		// handled before the test asserts.
		AppHost.app().sendBroadcast(AppHost.batteryChanged(level, status, 0, 300, 3900));
		AppHost.idle(0);
	}

	@Test
	public void alarmSlotPostsAtItsLevelAndStatusAndTheListSummarisesIt() throws Exception {
		// Slot 1 is enabled at status "1", level "50", vibration "2". Slot 3 is enabled at status
		// "2", level "50". The assertions below show status 1 firing while discharging, while
		// status 2 does not fire.
		AlermPreference alarms = Robolectric.buildActivity(AlermPreference.class).setup().get();
		tap(alarms, "alerm1_enable");
		choose(alarms, "alerm1_status", "1");
		choose(alarms, "alerm1_level", "50");
		choose(alarms, "alerm1_vibration", "2");
		tap(alarms, "alerm3_enable");
		choose(alarms, "alerm3_status", "2");
		choose(alarms, "alerm3_level", "50");
		// The service is started only after the slots are saved.
		AppHost.startService();

		// 51 is above the threshold, so nothing fires. At exactly 50, slot 1 posts notification id
		// 1, so the level check includes equality.
		battery(51, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertNull(notification(1));
		battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING);
		Notification alarm = notification(1);
		assertNotNull(alarm);
		// Vibration choice "2" gives a vibrate pattern of four entries.
		assertEquals(4, alarm.vibrate.length);
		// slot 3 waits for charging
		assertNull(notification(3));

		// Slot 2's test row posts notification 2 even though slot 2 was never enabled, and
		// notification 1 is gone at that point.
		tap(alarms, "alerm2_test");
		assertNotNull(notification(2));
		assertNull(notification(1));

		// The summary dialog has one text per slot. Slot 1's text names its level and "Type2", and
		// the never-enabled slot 2 shows the disabled string.
		tap(alarms, "alerm_list");
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		String slot1 = ((TextView) list.findViewById(R.id.alerm1_text)).getText().toString();
		assertTrue(slot1.contains("50%"));
		assertTrue(slot1.contains("Type2"));
		assertEquals(AppHost.app().getString(R.string.alarm_select_lights_disable),
				((TextView) list.findViewById(R.id.alerm2_text)).getText().toString());
	}

	@Test
	public void settingsChangesReachWidgetsAlarmsAndGraphSettings() throws Exception {
		AppHost.startService();
		AppWidgetManager widgets = AppWidgetManager.getInstance(AppHost.app());
		// Both widget kinds exist on the shadow manager before the screen opens, so the background
		// changes have widgets to redraw.
		int icon = shadowOf(widgets).createWidget(BatteryMixWidgetProvider.class, R.layout.widget);
		int detail = shadowOf(widgets).createWidget(BatteryMixWidgetDetailProvider.class, R.layout.widget_detail);
		MainPreference settings = Robolectric.buildActivity(MainPreference.class).setup().get();

		// "white" gives widgetbg_white on the icon widget, and "none" gives widgetbg_trans on the
		// detail widget, read back from the resource each ImageView's drawable was made from.
		choose(settings, "widgetbg", "white");
		choose(settings, "widgetbg_detail", "none");
		assertEquals(R.drawable.widgetbg_white, shadowOf(((ImageView) shadowOf(widgets).getViewFor(icon)
				.findViewById(R.id.widgetbg)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.widgetbg_trans, shadowOf(((ImageView) shadowOf(widgets).getViewFor(detail)
				.findViewById(R.id.widgetbg)).getDrawable()).getCreatedFromResId());
		assertEquals("white", prefs().getString("widgetbg", ""));

		// "5" must leave exactly one WatchAlarmReceiver alarm, repeating every 5 * 60 * 1000 =
		// 300000 ms. The count of 1 also rules out a second watch alarm left beside the old one.
		choose(settings, "watch_interval", "5");
		AlarmManager alarms = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
		int watches = 0;
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().endsWith("WatchAlarmReceiver")) {
				watches++;
				assertEquals(5 * 60 * 1000, alarm.interval);
			}
		}
		assertEquals(1, watches);

		// realtime_drawing is disabled while monitoring_process is on, and it becomes enabled as
		// soon as the tap turns monitoring off.
		CheckBoxPreference realtime = (CheckBoxPreference) settings.findPreference("realtime_drawing");
		assertFalse(realtime.isEnabled());
		tap(settings, "monitoring_process");
		assertFalse(prefs().getBoolean("monitoring_process", true));
		assertTrue(realtime.isEnabled());
	}

	static int rows(String table) {
		// Opens a fresh DBHelper for each count and closes only the cursor.
		android.database.Cursor c = new DBHelper(AppHost.app()).getWritableDatabase().query(table, null, null, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	static void clearLog(MainPreference settings, int item) {
		// Opens the clearlog dialog, picks the item at that index and confirms with the positive
		// button.
		tap(settings, "clearlog");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(0);
	}

	@Test
	public void settingsDialogsClearLogsOpenStoreShowInfoAndTerm() throws Exception {
		// One app row is written directly, and starting the service adds battery or running rows,
		// so the clear choices below have rows to remove.
		SQLiteDatabase db = new DBHelper(AppHost.app()).getWritableDatabase();
		ContentValues app = new ContentValues();
		app.put("name", "com.example.app");
		app.put("time", 60);
		app.put("created", System.currentTimeMillis() / 1000);
		db.insert("app", "", app);
		MainPreference settings = Robolectric.buildActivity(MainPreference.class).setup().get();
		AppHost.startService();
		int batteryRows = rows("battery");
		assertTrue(batteryRows + rows("running") > 0);

		// Item 1 empties the battery table but keeps the app row. Item 0 then empties both app and
		// running.
		clearLog(settings, 1);
		assertEquals(0, rows("battery"));
		assertEquals(1, rows("app"));
		clearLog(settings, 0);
		assertEquals(0, rows("app"));
		assertEquals(0, rows("running"));

		tap(settings, "otherapps");
		// The first entry of the other-apps list opens a VIEW intent whose data names the
		// smarttaskkiller package.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent store = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().contains("jp.elnedor.smarttaskkiller"));

		tap(settings, "appinfo");
		// The appinfo dialog's view is a single TextView holding the pro state and the update
		// line.
		String info = ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
		assertTrue(info.contains("pro:Yes"));
		assertTrue(info.contains("Update : 2026/08/01"));

		tap(settings, "select_term");
		// Picking the item at index 1 stores 3 under select_term, so the saved value is a mapped
		// term, not the index.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(3, prefs().getInt("select_term", 0));

		tap(settings, "batterybar_detail");
		assertEquals(BatteryBarPreference.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void proSettingsShowProInfoAndOpenExport() {
		ProPreference pro = Robolectric.buildActivity(ProPreference.class).setup().get();
		// pro_hidead's summary is the platform's yes string. The proinfo dialog wraps the pro
		// message in a ScrollView whose first child is the text.
		assertEquals(AppHost.app().getString(android.R.string.yes), pro.findPreference("pro_hidead").getSummary());
		tap(pro, "proinfo");
		android.widget.ScrollView view = (android.widget.ScrollView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(AppHost.app().getString(R.string.pro_dialog_message_for_pro), ((TextView) view.getChildAt(0)).getText().toString());
		tap(pro, "pro_export");
		assertEquals(ExportActivity.class.getName(), shadowOf(pro).getNextStartedActivity().getComponent().getClassName());
	}
}
