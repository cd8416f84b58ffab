/*
 * Checks that getBaseViewSize fits the largest 8:12 width-to-height box into the given width and
 * height.
 */
package uk.co.zalnovik.chessfree;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AIF_Base_FrameLayoutTest {

	@Test
	public void fitsTheLargest8By12BoxInTallAndWideSpaces() {
		// 600×800 is height-bound (800·8/12 = 533 wide), while 600×1000 is width-bound (600·12/8 =
		// 900 high).
		assertArrayEquals(new int[] {533, 800}, AIF_Base_FrameLayout.getBaseViewSize(600, 800));
		assertArrayEquals(new int[] {600, 900}, AIF_Base_FrameLayout.getBaseViewSize(600, 1000));
	}
}
