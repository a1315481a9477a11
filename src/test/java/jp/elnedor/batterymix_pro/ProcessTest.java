/*
 * Tests the process tab of the main activity and ProcessGraphActivity against three app rows
 * written before each test: alpha 600 ten minutes ago, beta 300 two hours ago and gamma 100 twenty
 * minutes ago. Native graphics mode lets AppHost.pixelsOf count drawn pixels of one colour, so the
 * graph test can see which apps are drawn. The list test caps the list at two named rows plus an
 * other row, narrows the term to one hour, then turns monitoring off.
 */
package jp.elnedor.batterymix_pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import jp.elnedor.batterymix_pro.view.ProcessGraphView;
import jp.elnedor.batterymix_pro.view.ProcessListView;
import jp.elnedor.batterymix_pro.view.ProcessMiniGraphView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Process list and process graph. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProcessTest {

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		addApp("com.example.alpha", 600, 10 * 60);
		addApp("com.example.beta", 300, 2 * 60 * 60);
		addApp("com.example.gamma", 100, 20 * 60);
	}

	/**
	 * created is in epoch seconds, secondsAgo before now. time is the usage value the shares come
	 * from: alpha's 600 of 1000 is 60%.
	 */
	static void addApp(String name, long time, long secondsAgo) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("time", time);
		values.put("created", System.currentTimeMillis() / 1000 - secondsAgo);
		new DBHelper(AppHost.app()).getWritableDatabase().insert("app", "", values);
	}

	/**
	 * getChildAt counts only child views on screen, so the row must be laid out and visible.
	 */
	static String path(ListView list, int position) {
		return ((TextView) list.getChildAt(position).findViewById(R.id.listPsPath)).getText().toString();
	}

	@Test
	public void processListSharesTermRowsAndMonitoringSwitch() throws Exception {
		// A limit of 2 keeps the two largest apps, alpha and beta, and folds gamma into a third
		// row named other.
		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putString("processlist_num", "2").commit();
		BatteryMix activity = (BatteryMix) AppHost.launch();
		activity.getTabHost().setCurrentTab(1);
		// monitoring starts off where usage access is needed; the user turns it on
		CheckBox monitoring = (CheckBox) activity.findViewById(R.id.ProcessListCheckBox);
		monitoring.performClick();
		AppHost.idle(100);
		ListView list = (ListView) activity.findViewById(R.id.ProcessListView);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("com.example.alpha", path(list, 0));
		// 600 out of the total 1000 shows as 60.00%.
		assertEquals("60.00%", ((TextView) list.getChildAt(0).findViewById(R.id.listPsPct)).getText().toString());
		assertEquals("other", ((TextView) list.getChildAt(2).findViewById(R.id.listPsName)).getText().toString());

		// the row opens and closes its mini graph, which opens the process graph
		LinearLayout box = (LinearLayout) list.getChildAt(0).findViewById(R.id.listHideBox);
		// The first click puts a ProcessMiniGraphView into the row's hidden box, and the second
		// click empties it. Clicking the mini graph in between starts the process graph for that
		// row's app.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(box.getChildAt(0) instanceof ProcessMiniGraphView);
		box.getChildAt(0).performClick();
		Intent graph = shadowOf((android.app.Activity) activity).getNextStartedActivity();
		assertEquals(ProcessGraphActivity.class.getName(), graph.getComponent().getClassName());
		assertEquals("com.example.alpha", graph.getStringExtra("app"));
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(0, box.getChildCount());

		// a long press asks for the app's details screen
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		// A long press opens the settings app's details screen for the package, given as a
		// package: URI.
		Intent details = shadowOf((android.app.Activity) activity).getNextStartedActivity();
		assertEquals("com.android.settings", details.getComponent().getPackageName());
		assertEquals("package:com.example.alpha", details.getDataString());

		// the term dialog: one hour leaves beta out
		activity.findViewById(R.id.ListTitle).performClick();
		// Term item 0 stores select_term 1 and keeps only the last hour. Beta, two hours old,
		// drops out, leaving alpha and then gamma, with no other row.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppHost.idle(100);
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getInt("select_term", 0));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("com.example.gamma", path(list, 1));

		// monitoring off shows the power-saving row
		monitoring.performClick();
		AppHost.idle(100);
		// Turning monitoring off is stored as monitoring_process false. The list then holds one
		// map row whose listPsName is the saving_power1 text.
		assertTrue(!PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getBoolean("monitoring_process", true));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(AppHost.app().getString(R.string.saving_power1),
				((Map<?, ?>) list.getAdapter().getItem(0)).get("listPsName"));
	}

	@Test
	public void processGraphDrawsTheCheckedAppsInTheirColours() {
		// An empty app extra leaves every app in the mini list checked.
		Intent open = new Intent(AppHost.app(), ProcessGraphActivity.class).putExtra("app", "");
		ProcessGraphActivity activity = Robolectric.buildActivity(ProcessGraphActivity.class, open).setup().get();
		AppHost.idle(100);
		ListView mini = (ListView) activity.findViewById(R.id.ProcessMiniListView);
		assertEquals(3, mini.getAdapter().getCount());
		// The mini list's checkbox text carries the app's share, 60.00% for alpha.
		assertTrue(((TextView) mini.getChildAt(0).findViewById(R.id.minilistCheckBox)).getText().toString().contains("60.00%"));
		ProcessGraphView graph = (ProcessGraphView) activity.findViewById(R.id.ProcessGraphView);
		for (int i = 0; i < 3; i++) {
			assertTrue(((CheckBox) mini.getChildAt(i).findViewById(R.id.minilistCheckBox)).isChecked());
			// Each checked app is drawn in COLORS at its list position, checked here at a size of
			// 400 by 300.
			assertTrue(AppHost.pixelsOf(graph, 400, 300, ProcessGraphView.COLORS[i]) > 0);
		}
		((CheckBox) mini.getChildAt(0).findViewById(R.id.minilistCheckBox)).setChecked(false);
		// Unchecking alpha removes its colour from the graph at once, while beta's stays.
		assertEquals(0, AppHost.pixelsOf(graph, 400, 300, ProcessGraphView.COLORS[0]));
		assertTrue(AppHost.pixelsOf(graph, 400, 300, ProcessGraphView.COLORS[1]) > 0);

		// opened for one app, only that app is checked
		open.putExtra("app", "com.example.beta");
		activity = Robolectric.buildActivity(ProcessGraphActivity.class, open).setup().get();
		AppHost.idle(100);
		mini = (ListView) activity.findViewById(R.id.ProcessMiniListView);
		assertTrue(!((CheckBox) mini.getChildAt(0).findViewById(R.id.minilistCheckBox)).isChecked());
		assertTrue(((CheckBox) mini.getChildAt(1).findViewById(R.id.minilistCheckBox)).isChecked());
	}
}
