/*
 * Stand-in for Google Analytics v3's EasyTracker (a Google service that can't be had here).
 * It sends nothing: each call is written to the log.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * getInstance ignores its context, which the library's EasyTracker uses to read its settings.
 */
public class EasyTracker {
	private static final String TAG = "EasyTracker";
	private static EasyTracker instance;

	public static synchronized EasyTracker getInstance(Context ctx) {
		if (instance == null)
			instance = new EasyTracker();
		return instance;
	}

	public void activityStart(Activity activity) {
		Log.d(TAG, "activityStart " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.d(TAG, "activityStop " + activity.getClass().getSimpleName());
	}

	public void send(Map<String, String> params) {
		Log.d(TAG, "send " + params);
	}
}
