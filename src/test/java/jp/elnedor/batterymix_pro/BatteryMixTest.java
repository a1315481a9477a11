/*
 * Robolectric tests of the main activity. Launching starts and binds the service and shows three
 * tabs. Battery broadcasts are stored in the battery table, shown in the status view and added to
 * the use and charge totals. Choosing the red icon design on the Design tab saves it and changes
 * the icon. Each test starts from AppHost.reset, so static state left by an earlier test is gone.
 */
package jp.elnedor.batterymix_pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** Start, battery status and icon design. */
@RunWith(RobolectricTestRunner.class)
public class BatteryMixTest {

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
	}

	@Test
	public void startShowsThreeTabsAndStartsAndBindsTheService() throws Exception {
		Activity activity = AppHost.launch();
		// The next started service must be the one the launch requested, and a non-empty list of
		// bound connections shows that the activity also bound to it.
		assertEquals(BatteryMixService.class.getName(),
				shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());
		assertFalse(shadowOf(AppHost.app()).getBoundServiceConnections().isEmpty());

		TabHost tabHost = ((BatteryMix) activity).getTabHost();
		assertEquals(3, tabHost.getTabWidget().getTabCount());
		// Tabs are checked by their tag text: "Battery" is current at start and "Design" is at
		// index 2.
		assertEquals("Battery", tabHost.getCurrentTabTag());
		tabHost.setCurrentTab(2);
		assertEquals("Design", tabHost.getCurrentTabTag());
	}

	@Test
	public void batteryBroadcastIsRecordedShownAndTotalled() throws Exception {
		AppHost.startService();
		AppHost.app().sendBroadcast(AppHost.batteryChanged(56, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 312, 3900));
		// A broadcast is delivered only when the main looper runs, so idle(0) follows each send
		// before the next one.
		AppHost.idle(0);
		AppHost.app().sendBroadcast(AppHost.batteryChanged(55, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 315, 3890));
		AppHost.idle(0);

		Cursor c = new DBHelper(AppHost.app()).getWritableDatabase().query("battery",
				new String[] { "level", "temperature", "voltage" }, null, null, null, null, "created DESC");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		// With created DESC the first row is the newest broadcast: level 55 and temperature 315
		// tenths.
		assertEquals(55, c.getInt(0));
		assertEquals(315, c.getInt(1));
		c.close();

		Activity activity = AppHost.launch();
		assertEquals("55%", DetailTest.text(activity.getWindow().getDecorView(), R.id.battery_level));
		// A stored temperature of 315 tenths of a degree appears as 31.5 in the detail text.
		assertTrue(DetailTest.text(activity.getWindow().getDecorView(), R.id.battery_detail).contains("31.5"));
		assertEquals(AppHost.app().getString(R.string.battery_result_string_using), DetailTest.text(activity.getWindow().getDecorView(), R.id.battery_status));

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppHost.app());
		// The level fell from 56 to 55 while discharging, so the use total counts down to -1.
		assertEquals(-1, sp.getInt("total_use_amount", 0));
		AppHost.app().sendBroadcast(AppHost.batteryChanged(55, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 315, 4100));
		AppHost.idle(0);
		// The charging broadcast at the same level raises total_charge_count to 1.
		assertEquals(1, sp.getInt("total_charge_count", 0));
	}

	static Bitmap picture(Drawable drawable) {
		return ((BitmapDrawable) drawable).getBitmap();
	}

	static Bitmap listPicture(ListView list, int position) {
		// Each list item is a map, and its "listBicon" value is the design's preview drawable,
		// which picture casts to BitmapDrawable.
		return picture((Drawable) ((Map<?, ?>) list.getAdapter().getItem(position)).get("listBicon"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void choosingADesignSavesItAndChangesTheIcon() throws Exception {
		AppHost.startService();
		// Level 40 sets which icon is expected later: red000 + 40.
		AppHost.app().sendBroadcast(AppHost.batteryChanged(40, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 300, 3800));
		Activity activity = AppHost.launch();
		((BatteryMix) activity).getTabHost().setCurrentTab(2);
		AppHost.idle(100);

		ListView list = (ListView) activity.findViewById(R.id.BiconListView);
		// every design's picture in the list is its own
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			for (int j = 0; j < i; j++) {
				// Comparing only pairs with j < i checks every pair of designs once.
				assertFalse(listPicture(list, i).sameAs(listPicture(list, j)));
			}
		}
		RadioButton red = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			RadioButton button = (RadioButton) list.getChildAt(i).findViewById(R.id.listRadioButton);
			// Rows are matched by the radio button's hint, which holds the design name, and only
			// rows currently laid out as children are searched.
			if ("red".equals(button.getHint())) {
				red = button;
			}
		}
		red.performClick();

		assertEquals("red", PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getString("icon_design", ""));
		// A design's level icons are consecutive resources starting at red000, so level 40 maps to
		// red000 + 40.
		assertEquals(R.drawable.red000 + 40, BatteryMixService.battery.getBatteryIcon(AppHost.app()));
		((BatteryMix) activity).makeStatus();
		assertEquals(R.drawable.red000 + 40,
				shadowOf(((ImageView) activity.findViewById(R.id.status_bicon)).getDrawable()).getCreatedFromResId());
		// a recycled unchecked row rebound to the saved design is no new choice
		int redPosition = 0;
		while (!"red".equals(((Map<?, ?>) list.getAdapter().getItem(redPosition)).get("listBiconName"))) {
			redPosition++;
		}
		// Picks a laid-out row other than red's: child 1 if red is in child 0, otherwise child 0.
		View unchecked = list.getChildAt(red.getParent() == list.getChildAt(0) ? 1 : 0);
		ShadowLog.clear();
		// Rebinding that unchecked row to red's position must log nothing under the "Tracker" tag,
		// since it is no new choice.
		list.getAdapter().getView(redPosition, unchecked, list);
		assertTrue(ShadowLog.getLogsForTag("Tracker").isEmpty());
		// the level still shows in the chosen design
		assertFalse(picture(activity.getDrawable(R.drawable.red000 + 40)).sameAs(picture(activity.getDrawable(R.drawable.red000 + 70))));
	}
}
