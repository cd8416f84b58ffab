package uk.co.zalnovik.basegameutils;

import android.app.Activity;

/**
 * Stand-in for the Google Play games sign-in base activity, which is not available here. It signs
 * in to nothing; it only lets the activities built on it run. This is the Google Play build, not
 * the Amazon one.
 */
public class GooglePlusGameActivity_3 extends Activity {

	public GooglePlusGameActivity_3() {
	}

	public GooglePlusGameActivity_3(int requestedClients) {
	}

	public boolean IsAmazonVersion() {
		return false;
	}
}
