/*
 * Stand-in for the analytics library's tracker (see EasyTracker): logs each event.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	public void sendEvent(String category, String action, String label, Long value) {
		// The library sends this as an event hit, but nothing is sent here.
		Log.d("EasyTracker", category + "/" + action + "/" + label + "/" + value);
	}
}
