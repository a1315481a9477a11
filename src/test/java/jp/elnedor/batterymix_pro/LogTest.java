/*
 * Checks the raw-log and purchase-log screens, which show table contents in the loglist ListView
 * after a button press. The click helper presses a button and returns that list's adapter; its
 * item 0 is a "count : n" line. The raw log is filled from a started service, a battery broadcast,
 * a hand-made log row and the demo button, then emptied through menu items. The purchase test
 * sends a store broadcast with a made-up signature and expects the billing service to record
 * nothing for it.
 */
package jp.elnedor.batterymix_pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import jp.elnedor.batterymix_pro.receiver.Battery;
import jp.elnedor.batterymix_pro.x_billing.InAppBilling.BillingService;
import jp.elnedor.batterymix_pro.x_billing.InAppBilling.PurchaseLogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Raw log, purchase log and the store's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
	}

	/**
	 * Reads the adapter straight after the click, so the list each button builds has to be in
	 * place by the time performClick returns.
	 */
	static ListAdapter click(android.app.Activity activity, int button) {
		activity.findViewById(button).performClick();
		return ((ListView) activity.findViewById(R.id.loglist)).getAdapter();
	}

	@Test
	public void rawLogListsDemoDataDeletesAndDumps() {
		AppHost.startService();
		SettingsTest.battery(70, BatteryManager.BATTERY_STATUS_DISCHARGING);
		RawLogActivity log = Robolectric.buildActivity(RawLogActivity.class).setup().get();
		// A single discharging broadcast leaves exactly one battery row.
		assertEquals("count : 1", click(log, R.id.log_btn_battery).getItem(0));
		ServiceTest.add("log", "msg", 0, 60 * 60);
		ListAdapter lines = click(log, R.id.log_btn_log);
		// The shown count has to match the log table's own row count, read straight from the
		// database.
		assertEquals("count : " + SettingsTest.rows("log"), lines.getItem(0));
		boolean received = false;
		for (int i = 1; i < lines.getCount(); i++) {
			// At least one line must come from Battery's onReceive, written as the class name, a
			// newline and the method call.
			received |= ((String) lines.getItem(i)).startsWith(Battery.class.getName() + "\nonReceive(");
		}
		assertTrue(received);
		// newest first: the hour-old line comes last
		assertTrue(((String) lines.getItem(lines.getCount() - 1)).startsWith("null\n0\n"));

		// The demo button fills battery, cpu and device with more than ten rows each.
		click(log, R.id.log_btn_demo);
		int battery = SettingsTest.rows("battery");
		assertTrue(battery > 10);
		assertEquals("count : " + battery, click(log, R.id.log_btn_battery).getItem(0));
		assertEquals("count : " + SettingsTest.rows("cpu"), click(log, R.id.log_btn_cpu).getItem(0));
		assertTrue(SettingsTest.rows("cpu") > 10);
		assertTrue(SettingsTest.rows("device") > 10);

		// The delete-alarm button may remove old rows, so the battery count can only stay the same
		// or drop.
		click(log, R.id.log_btn_delalarm);
		assertTrue(SettingsTest.rows("battery") <= battery);
		// Menu item 0 empties the battery table, and item 2 empties cpu.
		shadowOf(log).clickMenuItem(0);
		assertEquals(0, SettingsTest.rows("battery"));
		shadowOf(log).clickMenuItem(2);
		assertEquals(0, SettingsTest.rows("cpu"));

		assertEquals(1, click(log, R.id.log_btn_calc).getCount());
		ListAdapter prefs = click(log, R.id.log_btn_pref);
		// The preference dump has one line per key in PREF_KEY and PREF_NODISPATCH_KEY, plus four
		// more.
		assertEquals(MainPreference.PREF_KEY.length + MainPreference.PREF_NODISPATCH_KEY.length + 4, prefs.getCount());

		click(log, R.id.log_btn_billing);
		assertEquals(PurchaseLogActivity.class.getName(), shadowOf(log).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Counts all rows of a table in the purchase database, opened through PurchaseDBHelper, and
	 * closes the cursor before returning.
	 */
	static int purchaseRows(String table) {
		android.database.Cursor c = new jp.elnedor.batterymix_pro.x_billing.InAppBilling.PurchaseDBHelper(AppHost.app())
				.getWritableDatabase().query(table, null, null, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void purchaseLogTriesTheStoreAndRefusesUnsignedPurchases() {
		PurchaseLogActivity log = Robolectric.buildActivity(PurchaseLogActivity.class).setup().get();
		assertEquals("count : 0", click(log, R.id.log_btn_state).getItem(0));

		// Taken before the three store buttons, which together must add at least one
		// purchase_debug row.
		int debug = purchaseRows("purchase_debug");
		click(log, R.id.log_btn_cbs);
		click(log, R.id.log_btn_rt);
		click(log, R.id.log_btn_rp);
		assertTrue(purchaseRows("purchase_debug") > debug);
		assertEquals("count : " + purchaseRows("purchase_debug"), click(log, R.id.log_btn_debug).getItem(0));

		Intent changed = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
		// One order with purchaseState 0, sent with a signature the test expects the service to
		// refuse: no purchase_state or purchase_log row, and an empty log list.
		changed.putExtra("inapp_signed_data", "{\"nonce\":1,\"orders\":[{\"productId\":\"jp.elnedor.batterymix_pro.item1\",\"purchaseState\":0}]}");
		changed.putExtra("inapp_signature", "forged");
		AppHost.app().sendBroadcast(changed);
		AppHost.idle(0);
		// the host starts the service that the receiver asked for
		Intent forService = shadowOf(AppHost.app()).getNextStartedService();
		assertEquals(BillingService.class.getName(), forService.getComponent().getClassName());
		// Runs the service on the receiver's intent: onCreate, then onStartCommand with start id
		// 1.
		Robolectric.buildService(BillingService.class, forService).create().startCommand(0, 1);
		assertEquals(0, purchaseRows("purchase_state"));
		assertEquals(0, purchaseRows("purchase_log"));
		assertEquals("count : 0", click(log, R.id.log_btn_log).getItem(0));

		// Menu item 0 empties purchase_debug.
		shadowOf(log).clickMenuItem(0);
		assertEquals(0, purchaseRows("purchase_debug"));
	}
}
