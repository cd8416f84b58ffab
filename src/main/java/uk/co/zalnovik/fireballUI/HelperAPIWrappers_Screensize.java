package uk.co.zalnovik.fireballUI;

import android.app.Activity;
import android.graphics.Point;

public class HelperAPIWrappers_Screensize {

	// index 0 is width, index 1 is height
	public static int[] getScreenSizeAfter3pt1(Activity act) {
		Point size = new Point();
		act.getWindowManager().getDefaultDisplay().getSize(size);
		return new int[] {size.x, size.y};
	}
}
