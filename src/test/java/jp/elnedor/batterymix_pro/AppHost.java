package jp.elnedor.batterymix_pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
import java.time.Duration;

import jp.elnedor.batterymix_pro.x_billing.InAppBilling.PurchaseDBHelper;
import jp.elnedor.batterymix_pro.x_inappbilling_v3.IabHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does the host's part, as Android would: battery broadcasts, the service created when it is
 * started and its binder handed to the bind, the launcher activity started from its intent.
 */
public class AppHost {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The ACTION_BATTERY_CHANGED the system sends; temperature in tenths of a degree. */
	static Intent batteryChanged(int level, int status, int plugged, int temperature, int voltage) {
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
		intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
		intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
		intent.putExtra(BatteryManager.EXTRA_STATUS, status);
		intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
		intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature);
		intent.putExtra(BatteryManager.EXTRA_VOLTAGE, voltage);
		intent.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD);
		intent.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
		intent.putExtra(BatteryManager.EXTRA_PRESENT, true);
		return intent;
	}

	static BatteryMixService service;

	/** Creates BatteryMixService as Android does for startService, and serves its binder. */
	static BatteryMixService startService() {
		service = Robolectric.buildService(BatteryMixService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), BatteryMixService.class), service.onBind(null));
		idle(0);
		return service;
	}

	static ActivityController<? extends Activity> launched;

	/** Starts the launcher activity from the launcher intent, as the home screen does. */
	static Activity launch() throws Exception {
		if (service == null) {
			startService();
		}
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		launched = Robolectric.buildActivity(launcher, launch).setup();
		idle(1000);
		return launched.get();
	}

	/** A battery log row, as the Battery receiver stores it; temperature in tenths of a degree. */
	public static void addBattery(int level, int temperature, long secondsAgo) {
		ContentValues values = new ContentValues();
		values.put("status", BatteryManager.BATTERY_STATUS_DISCHARGING);
		values.put("health", BatteryManager.BATTERY_HEALTH_GOOD);
		values.put("level", level);
		values.put("plugged", 0);
		values.put("voltage", 3900);
		values.put("temperature", temperature);
		values.put("technology", "Li-ion");
		values.put("created", System.currentTimeMillis() / 1000 - secondsAgo);
		new DBHelper(app()).getWritableDatabase().insert("battery", "", values);
	}

	/** How many pixels of the colour the view draws at the given size. */
	public static int pixelsOf(View view, int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.layout(0, 0, width, height);
		view.draw(new Canvas(bitmap));
		return pixelsOf(bitmap, color);
	}

	public static int pixelsOf(Bitmap bitmap, int color) {
		int count = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				if (bitmap.getPixel(x, y) == color) {
					count++;
				}
			}
		}
		return count;
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Static state of the app outlives a test in the same sandbox; a new process starts without it. */
	public static void reset() throws Exception {
		for (Class<?> c : new Class<?>[] { DBHelper.class, PurchaseDBHelper.class, BatteryMixService.class,
				MainApplication.class, BatteryBar.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !java.lang.reflect.Modifier.isFinal(f.getModifiers())
						&& !f.getType().isPrimitive()) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		IabHelper.clearPurchases();
		// Background tasks run at once; their results still come back through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		service = null;
	}
}
