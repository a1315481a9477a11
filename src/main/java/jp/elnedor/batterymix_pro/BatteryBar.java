/*
 * Draws a thin battery-level bar along one screen edge in a full-screen system overlay window,
 * with an optional percentage image that follows the bar's tip. create adds the window and stores
 * it and the WindowManager in static fields that every other method reads, and destroy removes it.
 * updateBatteryBar shows or hides the bar from the batterybar_view preference. showBatteryBar
 * schedules drawBatteryBar, which re-reads all batterybar_* preferences and the level in
 * BatteryMixService.battery on every call. When the window cannot be added, overlayView stays null
 * and later calls draw nothing.
 */
package jp.elnedor.batterymix_pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class BatteryBar {

	// 装飾用Viewと、システム上に画面描画を行うためのマネージャ参照
	public static WindowManager wm;
	/**
	 * Null until create succeeds, and set back to null when the window is refused.
	 */
	public static View overlayView;

	// BatteryBarを生成する。
	public static void create(Context context) {
		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater inflater = LayoutInflater.from(context);
		overlayView = inflater.inflate(R.layout.overlay, null);

		// Not focusable or touchable, so the overlay draws over other apps without taking their
		// input.
		LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                LayoutParams.TYPE_SYSTEM_OVERLAY,
                LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                PixelFormat.TRANSLUCENT);

        try {
            wm.addView(overlayView, params);
        }catch(SecurityException | WindowManager.BadTokenException e){
        	// Without the overlay permission (Android 8 and later refuse the window type with
        	// BadTokenException) there is no bar: nothing to draw or remove
        	overlayView = null;
        }

		updateBatteryBar(context);

	}

	// BatteryBarを破棄する。
	public static void destroy() {
		// Skipped when the window was refused, since there is nothing to remove.
		if (overlayView != null) {
			wm.removeView(overlayView);
		}
	}

	/**
	 * Reads the saved switch with default false, so the bar starts hidden until it is turned on.
	 */
	public static void updateBatteryBar(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean batterybar_view = sp.getBoolean("batterybar_view", false);
		updateBatteryBar(context, batterybar_view);
	}

	public static void updateBatteryBar(Context context, boolean batterybar_view) {
		if (batterybar_view) {
			showBatteryBar(context);
		} else {
			hideBatteryBar(context);
		}
	}

	/**
	 * The work is posted with a 100 ms delay to the calling thread's looper. A call made from a
	 * preference change listener on that thread therefore reads preferences only after the
	 * accepted value has been stored.
	 */
	public static void drawBatteryBar(final Context context) {

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Any of the three may be missing, e.g. before create or before a Battery receiver
				// exists; then nothing is drawn.
				if (wm != null && overlayView != null && BatteryMixService.battery != null) {

					ImageView batterybartext = (ImageView) overlayView.findViewById(R.id.batterybartext);
					LinearLayout batterybarmargin = (LinearLayout) overlayView.findViewById(R.id.batterybarmargin);
					ImageView batterybarimage = (ImageView) overlayView.findViewById(R.id.batterybarimage);

					// Prefrenceから値をロード
					int	batterybar_width = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("batterybar_width", "3"));
					String	batterybar_position = PreferenceManager.getDefaultSharedPreferences(context).getString("batterybar_position", "top");
					boolean	batterybar_opposite = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("batterybar_opposite", false);
					String 	batterybar_color = PreferenceManager.getDefaultSharedPreferences(context).getString("batterybar_color", "auto");
					boolean	batterybar_chargecolor_red = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("batterybar_chargecolor_red", true);
					// List preferences keep numbers as strings, hence parseInt. Both alpha values
					// are percentages, e.g. 70, scaled to 0–255 below.
					int	batterybar_alpha = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("batterybar_alpha", "70"));
					boolean	batterybar_text = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("batterybar_text", true);
					String	batterybar_tposition = PreferenceManager.getDefaultSharedPreferences(context).getString("batterybar_tposition", "auto");
					int	batterybar_tsize = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("batterybar_tsize", "0"));
					boolean batterybar_tresize = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("batterybar_tresize", true);
					int	batterybar_talpha = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("batterybar_talpha", "90"));

					DisplayMetrics metrics = context.getResources().getDisplayMetrics();

					// テキスト画像設定
					if (batterybar_text) {
						batterybartext.setVisibility(View.VISIBLE);
						// Converts the percentage to 0–255: 90 gives 90*255/100 = 229 after
						// integer division.
						batterybartext.setAlpha(batterybar_talpha * 255 / 100);
						int batterybartext_resources_id;
						// Ids are computed by offset, so each of percent07_000, percent10_000 and percent14_000
						// must start a run of consecutive ids in level order; level 42 at size 7
						// gives percent07_000 + 42. Sizes other than 7 or 14, including 0, use the 10
						// set.
						if(batterybar_tsize == 7) {
							batterybartext_resources_id = R.drawable.percent07_000 + BatteryMixService.battery.level;
						}else if(batterybar_tsize == 14) {
							batterybartext_resources_id = R.drawable.percent14_000 + BatteryMixService.battery.level;
						}else{
							batterybartext_resources_id = R.drawable.percent10_000 + BatteryMixService.battery.level;
						}
						Bitmap batterybartext_bitmap;
						// With resizing on, the image is decoded with inScreenDensity 240 and then
						// tagged with the display's densityDpi, which sets the density it scales
						// from when drawn. Otherwise the normal resource density scaling applies.
						if (batterybar_tresize) {
							BitmapFactory.Options factory = new BitmapFactory.Options();
							factory.inScreenDensity = 240;
							batterybartext_bitmap = BitmapFactory.decodeResource(context.getResources(), batterybartext_resources_id, factory);
							batterybartext_bitmap.setDensity(metrics.densityDpi);
						}else{
							batterybartext_bitmap = BitmapFactory.decodeResource(context.getResources(), batterybartext_resources_id);
						}
						batterybartext.setImageBitmap(batterybartext_bitmap);
						Log.d("dens", "d="+ batterybartext_bitmap.getDensity() +",w="+ batterybartext_bitmap.getWidth() +",h="+ batterybartext_bitmap.getHeight());
					}else{
						batterybartext.setVisibility(View.GONE);
					}

					// 画面サイズ取得
					int device_width = wm.getDefaultDisplay().getWidth();
					int device_height = wm.getDefaultDisplay().getHeight();
					// These are the image's size from the last layout pass, not the bitmap just
					// set, and 0 before the first layout. The tip offset therefore uses the
					// previous size until a later draw.
					int text_width = batterybartext.getWidth();
					int text_height = batterybartext.getHeight();

					// バーの色設定
					String color = "";
					// The charging colour takes priority over both the auto scale and a fixed
					// colour.
					if (batterybar_chargecolor_red && BatteryMixService.battery.isCharging()) {		// 充電時を赤色にする
						color = "ff0000";
					}else{
						if (batterybar_color.equals("auto")) {
							if (BatteryMixService.battery.level <= 15) {		// 15%以下
								color = "ff0000";		// 赤
							}else if (BatteryMixService.battery.level < 30) {		// 30%未満
								color = "ffa500";		// 橙
							}else if (BatteryMixService.battery.level < 50) {		// 50%未満
								color = "ffff00";		// 黄
							}else if (BatteryMixService.battery.level < 75) {		// 75%未満
								color = "00ff00";		// 緑
							}else{
								color = "0000ff";		// 青
							}
						}else{
							// A fixed choice must be six hex digits, because the alpha prefix
							// below turns it into #AARRGGBB for Color.parseColor.
							color = batterybar_color;
						}						
					}
					// E.g. 70 gives 178, hex "b2". A result under 16 gives one digit, so it is
					// padded: 5 gives 12, "c", which becomes "0c" and keeps the ARGB string at
					// eight digits.
					String alpha = Integer.toHexString(batterybar_alpha * 255/ 100);
					if (alpha.length() == 1) {
						alpha = "0" + alpha;
					}
					color = "#" + alpha + color;
					Log.d("color", color);	
					batterybarimage.setBackgroundColor(Color.parseColor(color));

					// バーの座標設定
					int margin = 0;
					if (batterybar_position.equals("top") || batterybar_position.equals("bottom")) {

						// Bar length scales with the level: level 42 on a 1080-pixel-wide screen
						// gives 42*1080/100 = 453. With a 60-pixel text image the margin box is
						// 453 + 30 = 483 wide, so text at its far edge is centred on the bar's
						// tip. The clamp keeps the box between the text width and the screen
						// width.
						int size = BatteryMixService.battery.level * device_width / 100;
						margin = size + text_width / 2;
						if (margin > device_width) {
							margin = device_width;
						}else if(margin < text_width)  {
							margin = text_width;
						}

						// バーの伸びる起点側と、テキストを寄せる側
						int base_gravity = Gravity.LEFT;
						int text_gravity = Gravity.RIGHT;
						if(batterybar_opposite) {
							base_gravity = Gravity.RIGHT;
							text_gravity = Gravity.LEFT;
						}

						if (batterybar_position.equals("top")) {
							batterybarimage.setLayoutParams(new FrameLayout.LayoutParams(size, batterybar_width, base_gravity | Gravity.TOP));
							// Only "auto" ties the text box to the bar; the corner values are
							// applied after this block.
							if (batterybar_tposition.equals("auto")) {
								batterybarmargin.setLayoutParams(new FrameLayout.LayoutParams(margin, LayoutParams.MATCH_PARENT, base_gravity));
								batterybarmargin.setGravity(text_gravity | Gravity.TOP);
							}
						}else{
							batterybarimage.setLayoutParams(new FrameLayout.LayoutParams(size, batterybar_width, base_gravity | Gravity.BOTTOM));
							if (batterybar_tposition.equals("auto")) {
								batterybarmargin.setLayoutParams(new FrameLayout.LayoutParams(margin, LayoutParams.MATCH_PARENT, base_gravity));
								batterybarmargin.setGravity(text_gravity | Gravity.BOTTOM);
							}
						}
					}else{

						// Any position other than top or bottom takes this vertical path, measured
						// against screen height. Any value other than left puts the bar on the
						// right edge.
						int size = BatteryMixService.battery.level * device_height / 100;
						margin = size + text_height / 2;
						if (margin > device_height) {
							margin = device_height;
						}else if(margin < text_height)  {
							margin = text_height;
						}

						// バーの伸びる起点側と、テキストを寄せる側
						int base_gravity = Gravity.TOP;
						int text_gravity = Gravity.BOTTOM;
						if(batterybar_opposite) {
							base_gravity = Gravity.BOTTOM;
							text_gravity = Gravity.TOP;
						}

						if (batterybar_position.equals("left")) {
							batterybarimage.setLayoutParams(new FrameLayout.LayoutParams(batterybar_width, size, base_gravity | Gravity.LEFT));
							if (batterybar_tposition.equals("auto")) {
								batterybarmargin.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, margin, base_gravity));
								batterybarmargin.setGravity(text_gravity | Gravity.LEFT);
							}
						}else{
							batterybarimage.setLayoutParams(new FrameLayout.LayoutParams(batterybar_width, size, base_gravity | Gravity.RIGHT));
							if (batterybar_tposition.equals("auto")) {
								batterybarmargin.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, margin, base_gravity));
								batterybarmargin.setGravity(text_gravity | Gravity.RIGHT);
							}
						}
					}

					// Corner modes make the text box fill the screen and pin the text to that
					// corner, whatever the bar position. A value that is neither auto nor a corner
					// leaves the box laid out as the previous draw left it.
					if (batterybar_tposition.equals("tl")) {
						batterybarmargin.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP));
						batterybarmargin.setGravity(Gravity.LEFT | Gravity.TOP);
					}else if (batterybar_tposition.equals("tr")) {
						batterybarmargin.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.TOP));
						batterybarmargin.setGravity(Gravity.RIGHT | Gravity.TOP);
					}else if (batterybar_tposition.equals("bl")) {
						batterybarmargin.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.BOTTOM));
						batterybarmargin.setGravity(Gravity.LEFT | Gravity.BOTTOM);
					}else if (batterybar_tposition.equals("br")) {
						batterybarmargin.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.BOTTOM));
						batterybarmargin.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
					}
				}
			}
		}, 100);
	}

	/**
	 * Redraws even when the window is missing; the draw then finds overlayView null and does
	 * nothing.
	 */
	public static void showBatteryBar(Context context) {
		if (overlayView != null) {
			overlayView.setVisibility(View.VISIBLE);
		}
		drawBatteryBar(context);
	}

	/**
	 * Only hides the window; no redraw is scheduled, so the next show refreshes its contents.
	 */
	public static void hideBatteryBar(Context context) {
		if (overlayView != null) {
			overlayView.setVisibility(View.GONE);
		}
	}

}
