/*
 * Holds a single process-wide analytics instance and tracker in static fields, both created on
 * first use. It offers static helpers that screens call to send screen views and events. onCreate
 * creates both early, but the getters also create them if another caller reaches them first. Which
 * tracker ID is used depends on BatteryMix.isPro, then isRM, with a third ID otherwise.
 */
package jp.elnedor.batterymix_pro;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MainApplication extends Application {
	
	public static GoogleAnalytics analytics;
	public static Tracker tracker;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(getClass().getName(), "onCreate()");

		getAnalytics(this);
		getTracker(this);
	}

	public static GoogleAnalytics getAnalytics(Context context) {
		if (analytics == null) {
            analytics = GoogleAnalytics.getInstance(context);
            // The dispatch period is in seconds, so queued hits are sent about once an hour.
            analytics.setLocalDispatchPeriod(3600);
		}
		return analytics;
	}
	
    public static Tracker getTracker(Context context) {
        if (tracker == null) {
        	// The first matching check wins, so a context that passes isPro never reaches the isRM
        	// branch.
        	if (BatteryMix.isPro(context)) {
        		tracker = getAnalytics(context).newTracker("UA-XXXXXXXX-14");	
        	}
        	else if (BatteryMix.isRM(context)) {
        		tracker = getAnalytics(context).newTracker("UA-XXXXXXXX-15");	
        	}
        	else {
        		tracker = getAnalytics(context).newTracker("UA-XXXXXXXX-13");
        	}

            // 以下、詳細については Android SDK に含まれている com.google.android.gms.analytics.Tracker を参照してください。
            tracker.enableExceptionReporting(true);
            tracker.enableAdvertisingIdCollection(true);
            // Automatic activity tracking is off, so each screen reports itself by calling
            // sendScreenview in its onCreate.
            tracker.enableAutoActivityTracking(false);
        }
        return tracker;
    }
    
	/**
	 * The screen name is set on the shared tracker and then sent. The class-wide lock, which
	 * sendEvent also takes, keeps another call from changing the name between the two steps.
	 */
	public synchronized static void sendScreenview(Context context, String screenName) {
		getTracker(context).setScreenName(screenName);
		getTracker(context).send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	public synchronized static void sendEvent(Context context, String category, String action, String label, long value) {
		getTracker(context).send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.v(getClass().getName(), "onTerminate()");
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.v(getClass().getName(), "onLowMemory()");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.v(getClass().getName(), "onConfigurationChanged()");
	}

}
