/*
 * Reports the running platform version and screen configuration. Each query first checks
 * getAndroidVersion and then hands off to a helper wrapper class only on versions that support the
 * needed calls, returning a fallback value on older ones. Screen density and size buckets are
 * re-exported as constants so callers can compare results without touching the platform classes.
 */
package uk.co.zalnovik.fireballUI;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

public class HelperAPIs {

	/**
	 * An undefined density is treated as medium, so it shares its value with
	 * SCREEN_CONFIG_DENSITY_MEDIUM and cannot be told apart from it.
	 */
	public final static int SCREEN_CONFIG_DENSITY_UNDEFINED=DisplayMetrics.DENSITY_MEDIUM;
	public final static int SCREEN_CONFIG_DENSITY_LOW=DisplayMetrics.DENSITY_LOW;
	public final static int SCREEN_CONFIG_DENSITY_MEDIUM=DisplayMetrics.DENSITY_MEDIUM;
	public final static int SCREEN_CONFIG_DENSITY_HIGH=DisplayMetrics.DENSITY_HIGH;
	public final static int SCREEN_CONFIG_DENSITY_XHIGH=DisplayMetrics.DENSITY_XHIGH;
	public final static int SCREEN_CONFIG_DENSITY_XXHIGH=DisplayMetrics.DENSITY_XXHIGH;

	public final static int SCREEN_CONFIG_SIZE_SMALL=Configuration.SCREENLAYOUT_SIZE_SMALL;
	public final static int SCREEN_CONFIG_SIZE_NORMAL=Configuration.SCREENLAYOUT_SIZE_NORMAL;
	public final static int SCREEN_CONFIG_SIZE_UNDEFINED=Configuration.SCREENLAYOUT_SIZE_UNDEFINED;
	public final static int SCREEN_CONFIG_SIZE_LARGE=Configuration.SCREENLAYOUT_SIZE_LARGE;
	public final static int SCREEN_CONFIG_SIZE_XLARGE=Configuration.SCREENLAYOUT_SIZE_XLARGE;

	public static int getAndroidVersion() {
		// The string field Build.VERSION.SDK is read first because the integer SDK_INT only exists
		// from API 4, so API 3 is matched by text before any newer field is touched.
		if(Build.VERSION.SDK.contentEquals("3"))return 3;
		return HelperAPIWrappers_Version.getAndroidVersionAfterCupcake();
	}

	public static int getConfigDensity(Activity act) {
		// Below Donut (API 4) this returns 0, which matches none of the density constants.
		if(getAndroidVersion()>=Build.VERSION_CODES.DONUT)return HelperAPIWrappers_ConfigScreensize.getConfigDensity(act);
		return 0;
	}

	public static int getConfigScreenSize(Activity act) {
		if(getAndroidVersion()>=Build.VERSION_CODES.DONUT)return HelperAPIWrappers_ConfigScreensize.getConfigScreenSize(act);
		return 0;
	}

	public static int[] getScreenSize(Activity act) {
		int[] ret;
		// From API 13 the size comes from the helper; older versions fall back to the default
		// display's width and height, giving width at index 0 and height at index 1.
		if(getAndroidVersion()>=Build.VERSION_CODES.HONEYCOMB_MR2)
			ret=HelperAPIWrappers_Screensize.getScreenSizeAfter3pt1(act);
		else
		{
			ret=new int[2];
			Display displ=act.getWindowManager().getDefaultDisplay();
			ret[0]=displ.getWidth();
			ret[1]=displ.getHeight();
		}
		return ret;
	}
}
