package jp.elnedor.batterymix_pro.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import jp.elnedor.batterymix_pro.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** J3: the battery graph draws the recorded history; pointer mode, double tap and drag. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatteryGraphViewTest {
	BatteryGraphView view;

	@Before
	public void setUp() throws Exception {
		java.lang.reflect.Field db = DBHelper.class.getDeclaredField("db");
		db.setAccessible(true);
		db.set(null, null);
		view = new BatteryGraphView(RuntimeEnvironment.getApplication(), null);
		view.layout(0, 0, 480, 400);
	}

	void addBattery(int level, int status, long secondsAgo) {
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("health", BatteryManager.BATTERY_HEALTH_GOOD);
		values.put("level", level);
		values.put("plugged", 0);
		values.put("voltage", 3900);
		values.put("temperature", 300);
		values.put("technology", "Li-ion");
		values.put("created", System.currentTimeMillis() / 1000 - secondsAgo);
		db.insert("battery", "", values);
	}

	int pixelsOf(int color) {
		view.init();
		Bitmap bitmap = Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888);
		view.drawGraph(new Canvas(bitmap));
		int count = 0;
		for (int x = 0; x < 480; x++) {
			for (int y = 0; y < 400; y++) {
				if (bitmap.getPixel(x, y) == color) {
					count++;
				}
			}
		}
		return count;
	}

	@Test
	public void recordedBatteryHistoryIsDrawn() {
		int withoutData = pixelsOf(BatteryGraphView.COLOR_USING);
		addBattery(90, BatteryManager.BATTERY_STATUS_DISCHARGING, 6 * 60 * 60);
		addBattery(60, BatteryManager.BATTERY_STATUS_DISCHARGING, 60 * 60);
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
		assertFalse(view.onBackButton());
		assertFalse(view.isPointerMode);
		assertTrue(view.onBackButton());
	}

	@Test
	public void doubleTapNarrowsTheRangeAndSavesIt() {
		view.init();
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
		long limitEnd = view.end;
		view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100));
		view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 300));
		assertTrue(view.end < limitEnd);
		view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 0));
		assertEquals(limitEnd, view.end);
	}
}
