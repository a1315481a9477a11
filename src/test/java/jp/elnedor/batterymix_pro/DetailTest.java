/*
 * Robolectric tests, drawn with native graphics, of the battery detail features. They cover the
 * detail dialog opened from the status area and the dialogs and activities its buttons open. They
 * also cover the temperature histogram, the charge and use totals, and the battery log list, which
 * loads more rows as it is scrolled to its end. Rows come from AppHost.addBattery or from battery
 * broadcasts.
 */
package jp.elnedor.batterymix_pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import jp.elnedor.batterymix_pro.view.TemplatureGraphView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Detail dialog, temperature histogram, totals and battery log list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailTest {

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
	}

	/**
	 * Shared with the other tests to read the text of a TextView found by id under a root view.
	 */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void detailDialogShowsTheBatteryAndOpensItsParts() throws Exception {
		// Sent sticky, so the battery state is still there for a receiver registered after the
		// send, such as the service that the launch starts.
		AppHost.app().sendStickyBroadcast(AppHost.batteryChanged(64, BatteryManager.BATTERY_STATUS_CHARGING,
				BatteryManager.BATTERY_PLUGGED_AC, 334, 4150));
		Activity activity = AppHost.launch();
		activity.findViewById(R.id.status_layout).performClick();
		AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("64%", text(detail.getWindow().getDecorView(), R.id.detail_dialog_battery_level));
		assertTrue(text(detail.getWindow().getDecorView(), R.id.detail_dialog_battery_temperature).contains("33.4"));
		assertEquals(AppHost.app().getString(R.string.battery_result_string_charging_ac),
				text(detail.getWindow().getDecorView(), R.id.detail_dialog_battery_status));
		assertEquals(AppHost.app().getString(R.string.battery_sequential_string_chargetime),
				text(detail.getWindow().getDecorView(), R.id.detail_dialog_sequential_string));

		// Each button opens a new dialog or starts an activity, and getLatestAlertDialog returns
		// the newest dialog after each click.
		detail.findViewById(R.id.BtnStatisticsGraph).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.temp_graph_view) instanceof TemplatureGraphView);
		detail.findViewById(R.id.BtnTotalInfo).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.detail_dialog_total_use_amount) != null);
		detail.findViewById(R.id.BtnListDisplay).performClick();
		assertEquals(ListDisplayActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The raw log opens on a long press of the picture, not on a click.
		detail.findViewById(R.id.detail_dialog_image).performLongClick();
		assertEquals(RawLogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		shadowOf(activity).clickMenuItem(0);
		// Menu item 0 opens another dialog, so the latest dialog is no longer the detail dialog.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != detail);
	}

	@Test
	public void temperatureHistogramDrawsTimePerDegree() {
		TemplatureGraphView view = new TemplatureGraphView(AppHost.app(), null);
		// Counts the white pixels with no rows yet, as a baseline for what the view draws
		// regardless of data.
		int empty = AppHost.pixelsOf(view, 400, 200, Color.WHITE);
		AppHost.addBattery(80, 300, 3000);
		AppHost.addBattery(79, 300, 2400);
		AppHost.addBattery(78, 320, 1800);
		AppHost.addBattery(77, 320, 600);
		// Four rows at 30.0 and 32.0 degrees over the last 50 minutes must add more than 500 white
		// pixels.
		assertTrue(AppHost.pixelsOf(view, 400, 200, Color.WHITE) > empty + 500);
	}

	@Test
	public void totalsCountChargeAndUse() throws Exception {
		AppHost.startService();
		// These levels give +2 while charging (49 to 51) and -1 while discharging (50 to 49).
		SettingsTest.battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING);
		SettingsTest.battery(49, BatteryManager.BATTERY_STATUS_DISCHARGING);
		SettingsTest.battery(49, BatteryManager.BATTERY_STATUS_CHARGING);
		SettingsTest.battery(51, BatteryManager.BATTERY_STATUS_CHARGING);
		Activity activity = AppHost.launch();
		activity.findViewById(R.id.status_layout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.BtnTotalInfo).performClick();
		View totals = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
		assertEquals("2 P", text(totals, R.id.detail_dialog_total_charge_amount));
		assertEquals("-1 P", text(totals, R.id.detail_dialog_total_use_amount));
		// The charge term ends with the number of charges in parentheses, here one.
		assertTrue(text(totals, R.id.detail_dialog_total_charge_term).endsWith("(1)"));
	}

	static void scrollToEnd(ListDisplayActivity activity, ListView list) {
		int total = list.getAdapter().getCount();
		// Reports the last visible item as the adapter's last item, which is what makes the
		// activity load its next page.
		activity.onScroll(list, 0, total, total);
		AppHost.idle(0);
	}

	@Test
	public void batteryLogListsTwelveHoursAtATimeNewestFirst() {
		// The rows are 1, 2, 20 and 40 hours old, so only the first two fall in the first
		// twelve-hour page.
		AppHost.addBattery(80, 300, 1 * 3600);
		AppHost.addBattery(81, 300, 2 * 3600);
		AppHost.addBattery(90, 300, 20 * 3600);
		AppHost.addBattery(95, 300, 40 * 3600);
		ListDisplayActivity activity = Robolectric.buildActivity(ListDisplayActivity.class).create().get();
		ListView list = (ListView) activity.findViewById(R.id.battery_list);
		assertEquals(1, list.getFooterViewsCount());
		// Two rows plus the loading footer.
		assertEquals(2 + 1, list.getAdapter().getCount());
		assertEquals("80%", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("level"));
		// A discharging row carries the "using" colour, stored as its decimal string.
		assertEquals("" + jp.elnedor.batterymix_pro.view.BatteryGraphView.COLOR_USING,
				((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("color"));

		scrollToEnd(activity, list);
		// The second page, 12 to 24 hours, adds the 20-hour row.
		assertEquals(3 + 1, list.getAdapter().getCount());
		assertEquals("90%", ((java.util.Map<?, ?>) list.getAdapter().getItem(2)).get("level"));
		scrollToEnd(activity, list);
		// The 40-hour row needs more than one further scroll, because the page for 24 to 36 hours
		// holds no rows.
		scrollToEnd(activity, list);
		assertEquals(4 + 1, list.getAdapter().getCount());
		scrollToEnd(activity, list);
		// One more scroll finds no further rows, and the footer is removed.
		assertEquals(0, list.getFooterViewsCount());
	}
}
