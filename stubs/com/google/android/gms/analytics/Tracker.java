/*
 * Stand-in for Google Analytics' Tracker: each hit it is sent is written to the log under the tag
 * "Tracker" with the tracking id, the current screen name and the hit's fields. No network.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void enableExceptionReporting(boolean enable) {
	}

	public void enableAdvertisingIdCollection(boolean enable) {
	}

	public void enableAutoActivityTracking(boolean enable) {
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.i("Tracker", trackingId + " screen=" + screenName + " " + new TreeMap<String, String>(hit));
	}
}
