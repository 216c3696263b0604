// Stand-in for Google Analytics v2 (EasyTracker), which is not served here: it holds one Tracker
// and writes activity starts and stops to the log instead of sending them.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
	private static final EasyTracker sInstance = new EasyTracker();
	private static final Tracker sTracker = new Tracker();

	public static EasyTracker getInstance() {
		return sInstance;
	}

	public static Tracker getTracker() {
		return sTracker;
	}

	/**
	 * Ignores the context, which the library's EasyTracker uses to load its configuration.
	 */
	public void setContext(Context ctx) {
	}

	public void activityStart(Activity activity) {
		Log.i(Tracker.TAG, "activityStart: " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.i(Tracker.TAG, "activityStop: " + activity.getClass().getSimpleName());
	}
}
