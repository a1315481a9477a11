/*
 * Robolectric tests of the battery bar overlay. The first test drives the real settings screen: it
 * turns the bar on and checks its size, gravity, colour with alpha and text bitmap height. It then
 * moves the bar right with a custom colour, sends a charging broadcast and turns the bar off. The
 * second test gives BatteryBar a context whose WindowManager throws on addView, and checks that
 * create, update and destroy run through without throwing.
 */
package jp.elnedor.batterymix_pro;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The battery bar overlay follows the level and the battery bar settings. */
@RunWith(RobolectricTestRunner.class)
public class BatteryBarTest {

	@Before
	public void setUp() throws Exception {
		// Clears the app's static fields so overlay and service state from an earlier test does
		// not carry over.
		AppHost.reset();
	}

	/**
	 * Reads from the static overlay view that BatteryBar keeps, so this helper and the two below
	 * need the bar created first.
	 */
	static ImageView bar() {
		return (ImageView) BatteryBar.overlayView.findViewById(R.id.batterybarimage);
	}

	static FrameLayout.LayoutParams barParams() {
		return (FrameLayout.LayoutParams) bar().getLayoutParams();
	}

	static int barColor() {
		return ((ColorDrawable) bar().getBackground()).getColor();
	}

	@Test
	public void barFollowsLevelEdgeColourAndText() {
		// Text size 14 with resizing off lets the test expect a text bitmap exactly 14 pixels
		// high.
		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit()
				.putString("batterybar_tsize", "14").putBoolean("batterybar_tresize", false).commit();
		AppHost.startService();
		SettingsTest.battery(40, BatteryManager.BATTERY_STATUS_DISCHARGING);
		BatteryBarPreference screen = Robolectric.buildActivity(BatteryBarPreference.class).setup().get();
		// The settings screen is open but the bar setting is off, so the overlay exists and is
		// hidden.
		assertEquals(View.GONE, BatteryBar.overlayView.getVisibility());

		SettingsTest.tap(screen, "batterybar_view");
		// Advancing the main looper by 200 ms lets the redraw posted after the preference change
		// run.
		AppHost.idle(200);
		assertEquals(View.VISIBLE, BatteryBar.overlayView.getVisibility());
		int width = BatteryBar.wm.getDefaultDisplay().getWidth();
		int height = BatteryBar.wm.getDefaultDisplay().getHeight();
		// Along the top edge the bar is level percent of the screen width and 3 pixels thick; at
		// level 40 on a display 480 wide that is 192 pixels.
		assertEquals(40 * width / 100, barParams().width);
		assertEquals(3, barParams().height);
		assertEquals(Gravity.LEFT | Gravity.TOP, barParams().gravity);
		// level 40 is yellow, at 70 % alpha
		assertEquals(0xb2ffff00, barColor());
		ImageView text = (ImageView) BatteryBar.overlayView.findViewById(R.id.batterybartext);
		assertEquals(14, ((BitmapDrawable) text.getDrawable()).getBitmap().getHeight());

		SettingsTest.choose(screen, "batterybar_position", "right");
		SettingsTest.choose(screen, "batterybar_color", "0000ff");
		AppHost.idle(200);
		// On the right edge the two sizes swap: 3 pixels across, and level percent of the screen
		// height down.
		assertEquals(3, barParams().width);
		assertEquals(40 * height / 100, barParams().height);
		assertEquals(Gravity.TOP | Gravity.RIGHT, barParams().gravity);
		assertEquals(0xb20000ff, barColor());

		SettingsTest.battery(41, BatteryManager.BATTERY_STATUS_CHARGING);
		AppHost.idle(200);
		// While charging the bar turns 0xb2ff0000 even though the custom colour 0000ff is chosen;
		// the alpha byte stays the same.
		assertEquals(0xb2ff0000, barColor());

		SettingsTest.tap(screen, "batterybar_view");
		assertEquals(View.GONE, BatteryBar.overlayView.getVisibility());
	}

	@Test
	public void withoutOverlayPermissionThereIsNoBarToDrawOrRemove() {
		final WindowManager real = (WindowManager) AppHost.app().getSystemService(Context.WINDOW_SERVICE);
		final WindowManager refusing = (WindowManager) Proxy.newProxyInstance(WindowManager.class.getClassLoader(),
				new Class<?>[] { WindowManager.class }, (proxy, method, args) -> {
					if (method.getName().equals("addView")) {
						// Acts like a system that refuses the overlay: addView throws
						// BadTokenException and every other call goes to the real WindowManager.
						throw new WindowManager.BadTokenException("permission denied for window type");
					}
					return method.invoke(real, args);
				});
		Context noOverlay = new ContextWrapper(AppHost.app()) {
			@Override
			public Object getSystemService(String name) {
				return Context.WINDOW_SERVICE.equals(name) ? refusing : super.getSystemService(name);
			}
		};
		BatteryBar.create(noOverlay);
		BatteryBar.updateBatteryBar(noOverlay, true);
		// There is no assertion; the test passes only if none of the three calls throws.
		BatteryBar.destroy();
	}
}
