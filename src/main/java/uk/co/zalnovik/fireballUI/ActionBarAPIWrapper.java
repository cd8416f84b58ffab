/*
 * Wraps the platform action bar calls for an activity so callers need not check for a missing
 * action bar: hide, show and the showing query all do nothing or report false when the activity
 * has none.
 */
package uk.co.zalnovik.fireballUI;

import android.app.ActionBar;
import android.app.Activity;

public class ActionBarAPIWrapper {

	public static void hideActionBar(Activity activity) {
		ActionBar actionBar=activity.getActionBar();
		if(actionBar!=null)actionBar.hide();
	}

	public static void invalidateOptionsMenu(Activity activity) {
		activity.invalidateOptionsMenu();
	}

	/**
	 * Reports false rather than failing when getActionBar returns null, so a missing bar counts as
	 * hidden.
	 */
	public static boolean isShowing(Activity activity) {
		ActionBar actionBar=activity.getActionBar();
		if(actionBar==null)return false;
		return actionBar.isShowing();
	}

	/**
	 * The title setting is applied before show, and only when an action bar exists.
	 */
	public static void showActionBar(Activity activity, boolean showTitle) {
		ActionBar actionBar=activity.getActionBar();
		if(actionBar!=null)
		{
			actionBar.setDisplayShowTitleEnabled(showTitle);
			actionBar.show();
		}
	}

}
