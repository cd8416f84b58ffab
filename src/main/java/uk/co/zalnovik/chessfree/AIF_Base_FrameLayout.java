/*
 * Sizes this frame to the largest box with an 8:12 width-to-height ratio that fits the space its
 * parent offers. onMeasure passes the offered width and height to getBaseViewSize, then has
 * FrameLayout measure at that exact size.
 */
package uk.co.zalnovik.chessfree;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A simple frame layout that keeps its aspect ratio. */
public class AIF_Base_FrameLayout extends FrameLayout
{

	private static final int ASPECT_RATIO_WIDTH = 8;
	private static final int ASPECT_RATIO_HEIGHT = 12;
	private int mAspectRatioWidth;
	private int mAspectRatioHeight;


	public AIF_Base_FrameLayout(Context context) {
		super(context);
	}

	public AIF_Base_FrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AIF_Base_FrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Returns {width, height}. Example: 800x1000 gives 800*12/8=1200, which is over 1000, so the
	 * result is 1000*8/12=666 by 1000, with integer division rounding down.
	 */
	static int[] getBaseViewSize(int maxWidth, int maxHeight) {

		int[] ret = new int[2];	
		
		int widthSize = maxWidth;
		int heightSize = maxHeight;
		
		int heightAtMaxWidth = maxWidth * ASPECT_RATIO_HEIGHT / ASPECT_RATIO_WIDTH;
		if(heightAtMaxWidth>maxHeight){
			// height is bigger
			widthSize = maxHeight * ASPECT_RATIO_WIDTH / ASPECT_RATIO_HEIGHT;
			heightSize = maxHeight;
		} else {
			// width is bigger
			heightSize = heightAtMaxWidth;
		}
		ret[0] = widthSize;
		ret[1] = heightSize;
		return ret;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The spec modes are dropped, so only the sizes act as bounds.
		int[] size = getBaseViewSize(MeasureSpec.getSize(widthMeasureSpec) , MeasureSpec.getSize(heightMeasureSpec));

		int widthSize = size[0];
		int heightSize = size[1];
		// EXACTLY makes FrameLayout take the computed size and not its content size.
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
