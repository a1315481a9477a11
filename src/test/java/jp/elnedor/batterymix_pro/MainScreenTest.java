/*
 * Launches the main activity through AppHost and checks where its buttons and options menu lead,
 * what reaches the Tracker log tag, and the research-monitor edition. That edition is switched on
 * by an application metadata flag. The started helper reads the next intent the activity shadow
 * recorded and gives its class name, or its data string when it has no component. Both research
 * tests go through answerResearchTerms, which sets the flag before launching because the terms
 * dialog comes up from the launch itself.
 */
package jp.elnedor.batterymix_pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;

import jp.elnedor.batterymix_pro.view.BiconListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Buttons and menu, analytics and the research monitor edition. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
	}

	/**
	 * Needs an activity to have been started since the last read, because getNextStartedActivity
	 * gives null otherwise.
	 */
	static String started(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
	}

	@Test
	public void buttonsAndMenuOpenTheirScreens() throws Exception {
		Activity activity = AppHost.launch();
		activity.findViewById(R.id.BtnTaskKiller).performClick();
		// The other apps and the system settings screens are reached by explicit component names.
		assertEquals("jp.elnedor.smarttaskkiller.view.QuickKillActivity", started(activity));
		activity.findViewById(R.id.BtnMobileData).performClick();
		assertEquals("jp.elnedor.mobiledatachecker.MainActivity", started(activity));
		activity.findViewById(R.id.BtnManageApplications).performClick();
		assertEquals("com.android.settings.ManageApplications", started(activity));
		activity.findViewById(R.id.BtnPowerUsage).performClick();
		assertEquals("com.android.settings.fuelgauge.PowerUsageSummary", started(activity));
		activity.findViewById(R.id.BtnProcessGraph).performClick();
		assertEquals(ProcessGraphActivity.class.getName(), started(activity));
		activity.findViewById(R.id.BtnBatteryBar).performClick();
		assertEquals(BatteryBarPreference.class.getName(), started(activity));
		activity.findViewById(R.id.BtnSetting).performClick();
		assertEquals(MainPreference.class.getName(), started(activity));

		// Menu items 1 to 3 open the alarm, main and pro preference screens. Item 2 goes to the
		// same screen as the settings button.
		shadowOf(activity).clickMenuItem(1);
		assertEquals(AlermPreference.class.getName(), started(activity));
		shadowOf(activity).clickMenuItem(2);
		assertEquals(MainPreference.class.getName(), started(activity));
		shadowOf(activity).clickMenuItem(3);
		assertEquals(ProPreference.class.getName(), started(activity));

		// without the task killer installed, its store page opens
		shadowOf(AppHost.app()).checkActivities(true);
		// With checkActivities(true), starting an intent that no activity resolves fails, so the
		// task killer's intent cannot start. The store package is given the market scheme here so
		// its details page can be opened instead.
		SettingsTest.handles("com.android.vending", "market");
		activity.findViewById(R.id.BtnTaskKiller).performClick();
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertTrue(page.getDataString().startsWith("market://details?id=jp.elnedor.smarttaskkiller"));
	}

	@Test
	public void screenViewsAndEventsReachTheTracker() throws Exception {
		Activity activity = AppHost.launch();
		activity.findViewById(R.id.BtnSetting).performClick();
		boolean screen = false, event = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
			// A screen view counts only with the root path "/" and type=screenview, and an event
			// only with action=btnSettings from the click above. Both need the same tracker id
			// prefix.
			screen |= item.msg.startsWith("UA-XXXXXXXX-14 screen=/ ") && item.msg.contains("type=screenview");
			event |= item.msg.startsWith("UA-XXXXXXXX-14") && item.msg.contains("action=btnSettings");
		}
		assertTrue(screen);
		assertTrue(event);
	}

	/** Starts the research-monitor edition and answers its terms dialog with the button. */
	static BatteryMix answerResearchTerms(int button) throws Exception {
		// Writes the flag into the app's own metadata through the package manager shadow. The
		// launch below reads it, so this has to come first.
		shadowOf(AppHost.app().getPackageManager()).getInternalMutablePackageInfo(AppHost.app().getPackageName())
				.applicationInfo.metaData.putBoolean("batterymix_research_monitor", true);
		BatteryMix activity = (BatteryMix) AppHost.launch();
		// researchMonitorDialog is the terms dialog from the launch. idle(0) runs what the answer
		// posted, such as the registration dialog or the finish.
		activity.researchMonitorDialog.getButton(button).performClick();
		AppHost.idle(0);
		return activity;
	}

	@Test
	public void researchMonitorTermsRegistrationAndRecommendedIcon() throws Exception {
		BatteryMix activity = answerResearchTerms(android.app.AlertDialog.BUTTON_POSITIVE);
		android.app.AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		Button enter = (Button) input.findViewById(R.id.monitor_enter);
		// Enter stays disabled until both a sex and a birth year are chosen; a sex alone is not
		// enough.
		assertTrue(!enter.isEnabled());
		((RadioButton) input.findViewById(R.id.sex_male)).setChecked(true);
		assertTrue(!enter.isEnabled());
		Spinner age = (Spinner) input.findViewById(R.id.birthyear);
		// Per the assertion below, spinner position 18 is stored as the birth year thirty years
		// before the current year.
		age.setSelection(18);
		AppHost.idle(0);
		assertTrue(enter.isEnabled());
		enter.performClick();
		int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 30;
		assertEquals(year, BatteryMix.getResearchMonitorBirthYear(AppHost.app()));
		assertEquals(BatteryMix.USERSEX_MALE, BatteryMix.getResearchMonitorSex(AppHost.app()));

		BiconListView designs = (BiconListView) activity.findViewById(R.id.BiconListView);
		int before = designs.getAdapter().getCount();
		// After registration, rebuilding the design list adds exactly one icon design.
		designs.makeList();
		assertEquals(before + 1, designs.getAdapter().getCount());
	}

	@Test
	public void decliningTheResearchTermsClosesTheApp() throws Exception {
		BatteryMix activity = answerResearchTerms(android.app.AlertDialog.BUTTON_NEGATIVE);
		// Declining the terms leaves the activity finishing.
		assertTrue(activity.isFinishing());
	}
}
