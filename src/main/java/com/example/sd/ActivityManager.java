/*
 * Keeps one process-wide list of the activities that register in onCreate, so exit() can finish
 * every one and then empty the list; none is removed earlier.
 */
package com.example.sd;

import java.util.LinkedList;
import java.util.List;

import android.app.Activity;

public class ActivityManager {
	private static ActivityManager instance = new ActivityManager();
	private List<Activity> activityList = new LinkedList<Activity>();

	public static ActivityManager getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}
}
