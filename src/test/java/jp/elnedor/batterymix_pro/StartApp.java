package jp.elnedor.batterymix_pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;


import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import jp.elnedor.batterymix_pro.view.BatteryGraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start, not a test: runs the app under Robolectric as Android would. It does the host's part
 * (the battery broadcast, BatteryMixService created and its binder handed to the bind), launches
 * the launcher activity, prints what the Battery tab shows and any dialog standing open over it,
 * and writes target/start.png.
 * mvn test -Dtest=StartApp -Dlevel=80 -Dstatus=charging -Dplug=ac -Dtemperature=31.5 -Dvoltage=4100
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	static int status(String name) {
		switch (name) {
		case "charging": return BatteryManager.BATTERY_STATUS_CHARGING;
		case "full": return BatteryManager.BATTERY_STATUS_FULL;
		case "not_charging": return BatteryManager.BATTERY_STATUS_NOT_CHARGING;
		default: return BatteryManager.BATTERY_STATUS_DISCHARGING;
		}
	}

	static int plug(String name) {
		switch (name) {
		case "ac": return BatteryManager.BATTERY_PLUGGED_AC;
		case "usb": return BatteryManager.BATTERY_PLUGGED_USB;
		default: return 0;
		}
	}

	@Test
	public void start() throws Exception {
		Application app = AppHost.app();
		// The battery state the system would broadcast, from -D settings with defaults.
		app.sendStickyBroadcast(AppHost.batteryChanged(Integer.parseInt(System.getProperty("level", "80")),
				status(System.getProperty("status", "discharging")), plug(System.getProperty("plug", "none")),
				(int) Math.round(Double.parseDouble(System.getProperty("temperature", "30.0")) * 10),
				Integer.parseInt(System.getProperty("voltage", "4000"))));
		AppHost.startService();
		Activity activity = AppHost.launch();

		for (int id : new int[] { R.id.battery_level, R.id.battery_detail, R.id.battery_status,
				R.id.battery_use_remaining, R.id.battery_use_score, R.id.battery_charge_remaining, R.id.battery_charge_score }) {
			System.out.println(app.getResources().getResourceEntryName(id) + ": "
					+ ((TextView) activity.findViewById(id)).getText());
		}
		// The dialog standing open over the app, as the subscription check leaves it for an unpaid user.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
					+ " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
					+ dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
		}

		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Android composites the graph's own surface into the window; here it draws into its place.
		View graph = activity.findViewById(R.id.graph_view);
		int[] at = new int[2];
		graph.getLocationInWindow(at);
		Canvas surface = new Canvas(bitmap);
		surface.translate(at[0], at[1]);
		surface.clipRect(0, 0, graph.getWidth(), graph.getHeight());
		Method drawGraph = BatteryGraphView.class.getDeclaredMethod("drawGraph", Canvas.class);
		drawGraph.setAccessible(true);
		drawGraph.invoke(graph, surface);
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath());
	}
}
