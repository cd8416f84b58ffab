package uk.co.zalnovik.fireballUI;

import android.app.Activity;
import android.content.res.Configuration;

public class HelperAPIWrappers_ConfigScreensize {

	/**
	 * Undefined density is treated as medium, 160.
	 */
	public static int getConfigDensity(Activity act) {
		int density = act.getResources().getDisplayMetrics().densityDpi;
		return (density == 0) ? HelperAPIs.SCREEN_CONFIG_DENSITY_UNDEFINED : density;
	}

	public static int getConfigScreenSize(Activity act) {
		return act.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}
}
