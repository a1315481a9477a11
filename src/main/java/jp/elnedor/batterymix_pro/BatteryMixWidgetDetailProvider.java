/*
 * Keeps the detailed home-screen battery widget current from the shared `Battery` object held in
 * `BatteryMixService.battery`. Every update and every other broadcast this provider receives
 * starts the service and then rebuilds the widget. The one-argument `updateWidget` reads the
 * background choice from default preferences and hands it to the two-argument version. That
 * version builds one `RemoteViews` with the status icon, a background and text colour for that
 * choice and orientation, the status text and the temperature. It then pushes the views to every
 * placed instance.
 */
package jp.elnedor.batterymix_pro;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import jp.elnedor.batterymix_pro.receiver.Battery;
import jp.elnedor.batterymix_pro.view.BatteryGraphView;

public class BatteryMixWidgetDetailProvider extends AppWidgetProvider {

    public void onEnabled (Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        context.startService(new Intent(context, BatteryMixService.class));
        updateWidget(context);
    }
    public void onDeleted (Context context, int[] id) {
        super.onDeleted(context, id);
    }
    public void onDisabled (Context context) {
        super.onDisabled(context);
    }

    /**
     * The base `AppWidgetProvider.onReceive` passes an update broadcast on to `onUpdate`, so for
     * that action the service start and refresh run once there and again here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        context.startService(new Intent(context, BatteryMixService.class));
        updateWidget(context);
    }

    /**
     * Static so other code can refresh the widget without a provider instance; "gray" is the
     * background used when the user has never chosen one.
     */
    public static void updateWidget(Context context) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        String widgetbg = shared.getString("widgetbg_detail", "gray");
        updateWidget(context, widgetbg);
    }

    public static void updateWidget(Context context, String widgetbg) {
        int idbg;
        int color;
        // Creates the shared `Battery` here when the static field is still null, so every later
        // call on it in this method has an object to use.
        if (BatteryMixService.battery == null)
            BatteryMixService.battery = new Battery(context);
        RemoteViews remote_views = new RemoteViews( context.getPackageName(), R.layout.widget_detail );
        // BatteryMixを起動するIntent
        Intent launch = new Intent( context, BatteryMix.class );
        // Tapping the status image opens the `BatteryMix` activity.
        PendingIntent pi = PendingIntent.getActivity(context, 0, launch, 0);
        remote_views.setOnClickPendingIntent(R.id.widget_image, pi);
        remote_views.setImageViewResource(R.id.widget_image, BatteryMixService.battery.getBatteryIcon(context));
        // Only "gray" and "white" are matched exactly; any other stored value gets the transparent
        // background with white text. For the two named backgrounds, orientation chooses the
        // horizontal or vertical drawable.
        if (widgetbg.equals("gray")) {
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                idbg = R.drawable.widgetbg_gray_h;
            else
                idbg = R.drawable.widgetbg_gray_v;
            color = Color.WHITE;
        }
        else if (widgetbg.equals("white")) {
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                idbg = R.drawable.widgetbg_white_h;
            else
                idbg = R.drawable.widgetbg_white_v;
            color = Color.BLACK;
        }
        else {
            idbg = R.drawable.widgetbg_trans;
            color = Color.WHITE;
        }
        remote_views.setImageViewResource(R.id.widgetbg, idbg);
        // 使用中・充電中で文字色を切り替え
        if (BatteryMixService.battery.isUsing()) {
            remote_views.setTextColor(R.id.widget_score, BatteryGraphView.COLOR_USING);
            remote_views.setTextViewText(R.id.widget_score, BatteryMixService.battery.getBatteryUseRemaining(context));
        }
        else {
            if (BatteryMixService.battery.isFull()) {
                remote_views.setTextColor(R.id.widget_score, BatteryGraphView.COLOR_CHARGE);
                remote_views.setTextViewText(R.id.widget_score, context.getString(R.string.battery_result_string_full));
            }
            else {
                remote_views.setTextColor(R.id.widget_score, BatteryGraphView.COLOR_CHARGE);
                remote_views.setTextViewText(R.id.widget_score, BatteryMixService.battery.getBatteryChargeRemaining(context));
            }
        }
        // The background-derived colour applies only to the temperature text.
        remote_views.setTextColor(R.id.widget_temp, color);
        // Landscape shows the two-line temperature string; portrait shows the single-line one.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            remote_views.setTextViewText(R.id.widget_temp, BatteryMixService.battery.getBatteryTwolineTemperature(context));
        else
            remote_views.setTextViewText(R.id.widget_temp, BatteryMixService.battery.getBatteryTemperature(context));

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Updating by `ComponentName` rather than by the `appWidgetIds` passed to `onUpdate`
        // refreshes every instance of this widget at once.
        ComponentName widget = new ComponentName(context, BatteryMixWidgetDetailProvider.class);
        manager.updateAppWidget(widget, remote_views);
    }
}
