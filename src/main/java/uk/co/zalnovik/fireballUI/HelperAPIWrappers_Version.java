package uk.co.zalnovik.fireballUI;

import android.os.Build;

public class HelperAPIWrappers_Version {

	public static int getAndroidVersionAfterCupcake() {
		return Build.VERSION.SDK_INT;
	}
}
