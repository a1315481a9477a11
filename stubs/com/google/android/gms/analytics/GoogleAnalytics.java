/*
 * Stand-in for Google Analytics (com.google.android.gms:play-services-analytics is not served here).
 * It makes trackers that write each hit to the log; nothing is sent over the network.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/** Hits are logged as they are sent, so there is no queue to dispatch. */
	public void setLocalDispatchPeriod(int seconds) {
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
