/*
 * Tests BatteryGraphView on its own, without an activity. Each test builds the view over the
 * application context, lays it out at 480 by 400 and calls init, then either draws into a bitmap
 * or calls the gesture methods directly. The view's term, end and isPointerMode fields are read
 * straight from the test, which shares its package.
 */
package jp.elnedor.batterymix_pro.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import jp.elnedor.batterymix_pro.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The battery graph draws the recorded history; pointer mode, double tap and drag. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatteryGraphViewTest {
	BatteryGraphView view;

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		view = new BatteryGraphView(RuntimeEnvironment.getApplication(), null);
		view.layout(0, 0, 480, 400);
	}

	int pixelsOf(int color) {
		// init runs again before each draw, so battery rows added after setUp are read into the
		// graph.
		view.init();
		Bitmap bitmap = Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888);
		view.drawGraph(new Canvas(bitmap));
		return AppHost.pixelsOf(bitmap, color);
	}

	@Test
	public void recordedBatteryHistoryIsDrawn() {
		// Counting against the empty graph keeps pixels already in that colour from passing the
		// test. Two recorded rows, at 90 and 60, must add more than 50 such pixels.
		int withoutData = pixelsOf(BatteryGraphView.COLOR_USING);
		AppHost.addBattery(90, 300, 6 * 60 * 60);
		AppHost.addBattery(60, 300, 60 * 60);
		assertTrue(pixelsOf(BatteryGraphView.COLOR_USING) > withoutData + 50);
	}

	static MotionEvent event(int action, float x) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, 200, 0);
	}

	@Test
	public void longPressEntersPointerModeAndBackLeavesIt() {
		view.init();
		view.onLongPress(event(MotionEvent.ACTION_DOWN, 200));
		assertTrue(view.isPointerMode);
		// The first back press only leaves pointer mode and returns false. With pointer mode
		// already off, the next press returns true.
		assertFalse(view.onBackButton());
		assertFalse(view.isPointerMode);
		assertTrue(view.onBackButton());
	}

	@Test
	public void doubleTapNarrowsTheRangeAndSavesIt() {
		view.init();
		// The default term is 86400 s. A double tap halves it to 43200 and saves it under
		// graph_saveterm_battery, and the next init reads it back.
		assertEquals(24 * 60 * 60, view.term);
		view.onDoubleTap(event(MotionEvent.ACTION_DOWN, 200));
		assertEquals(12 * 60 * 60, view.term);
		assertEquals(12 * 60 * 60, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getInt("graph_saveterm_battery", 0));
		view.init();
		assertEquals(12 * 60 * 60, view.term);
	}

	@Test
	public void dragMovesTheRangeBackButNotPastNow() {
		view.init();
		// Dragging right by 200 px moves end earlier. Dragging back left past the start clamps end
		// at the value init set, never later.
		long limitEnd = view.end;
		view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100));
		view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 300));
		assertTrue(view.end < limitEnd);
		view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 0));
		assertEquals(limitEnd, view.end);
	}
}
