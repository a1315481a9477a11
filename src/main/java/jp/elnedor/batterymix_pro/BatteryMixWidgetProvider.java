/*
 * Redraws the home-screen icon widget. onReceive hands every broadcast to the framework, starts
 * BatteryMixService and then redraws. The redraw reads the "widgetbg" preference and builds one
 * RemoteViews: a tap opens BatteryMix, and it shows the current battery icon on the chosen
 * background. It then pushes those views to all placed instances of this provider at once.
 */
package jp.elnedor.batterymix_pro;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import jp.elnedor.batterymix_pro.receiver.Battery;

/**
 * The icon widget: the battery icon on the chosen background, one shared layout for every placed
 * instance. Each broadcast it receives starts the service and redraws.
 */
public class BatteryMixWidgetProvider extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // This runs on every broadcast the provider receives, not only on updates, so any widget
        // event also brings the service up.
        context.startService(new Intent(context, BatteryMixService.class));
        updateWidget(context);
    }

    public static void updateWidget(Context context) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        String widgetbg = shared.getString("widgetbg", "gray");
        updateWidget(context, widgetbg);
    }

    public static void updateWidget(Context context, String widgetbg) {
        // The icon comes from the static Battery shared with the service. It is created here when
        // the widget redraws before the service has set it, for example right after the process
        // starts.
        if (BatteryMixService.battery == null)
            BatteryMixService.battery = new Battery(context);
        RemoteViews remote_views = new RemoteViews( context.getPackageName(), R.layout.widget );
        // BatteryMixを起動するIntent
        Intent launch = new Intent( context, BatteryMix.class );
        PendingIntent pi = PendingIntent.getActivity(context, 0, launch, 0);
        remote_views.setOnClickPendingIntent(R.id.widget_main, pi);
        remote_views.setImageViewResource(R.id.widget_image, BatteryMixService.battery.getBatteryIcon(context));
        int idbg;
        // Only "gray" and "white" have their own drawable. Any other value falls back to the
        // transparent background.
        if (widgetbg.equals("gray"))
            idbg = R.drawable.widgetbg_gray;
        else if (widgetbg.equals("white"))
            idbg = R.drawable.widgetbg_white;
        else
            idbg = R.drawable.widgetbg_trans;
        remote_views.setImageViewResource(R.id.widgetbg, idbg);

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName widget = new ComponentName(context, BatteryMixWidgetProvider.class);
        // Updating by ComponentName rather than by widget ids gives every placed instance the same
        // views.
        manager.updateAppWidget(widget, remote_views);
    }
}
