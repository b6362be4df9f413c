package com.qualatec.android.xdoolii.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Which of the app's activities exist and which one is in front, from a tracker that follows
 * every activity's lifecycle; MainApp registers it when the process starts.
 */
public class ActivityUtils {

	private static Tracker tracker = new Tracker();

	/** A new tracker for a new process, replacing the last one. */
	public static synchronized Application.ActivityLifecycleCallbacks newTracker() {
		tracker = new Tracker();
		return tracker;
	}

	private static synchronized Tracker tracker() {
		return tracker;
	}

	/** True when an activity of that class is the resumed one. */
	public static boolean isActivityFront(Context context, Class<?> cls) {
		Tracker t = tracker();
		synchronized (t) {
			return t.resumed != null && t.resumed.getClass() == cls;
		}
	}

	/** True when an activity of that class exists (created and not yet destroyed). */
	public static boolean isSingleTaskAtivityRunning(Context context, Class<?> cls) {
		Tracker t = tracker();
		synchronized (t) {
			for (Activity a : t.alive) {
				if (a.getClass() == cls) {
					return true;
				}
			}
			return false;
		}
	}

	private static class Tracker implements Application.ActivityLifecycleCallbacks {
		private final List<Activity> alive = new ArrayList<Activity>();
		private Activity resumed;

		@Override
		public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			alive.add(activity);
		}

		@Override
		public synchronized void onActivityResumed(Activity activity) {
			resumed = activity;
		}

		@Override
		public synchronized void onActivityPaused(Activity activity) {
			if (resumed == activity) {
				resumed = null;
			}
		}

		@Override
		public synchronized void onActivityDestroyed(Activity activity) {
			alive.remove(activity);
			if (resumed == activity) {
				resumed = null;
			}
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}
	}
}
