package uk.co.zalnovik.fireballUI;

import android.view.MotionEvent;

/**
 * Static helpers for the multi-pointer MotionEvent calls (API level 5 and later).
 */
public class PointerAPIWrapper {

	public static int getActionType(MotionEvent event) {
		return event.getActionMasked();
	}

	public static boolean isACTION_POINTER_UP_event(MotionEvent event) {
		return event.getActionMasked() == MotionEvent.ACTION_POINTER_UP;
	}

	public static int getPointerId(MotionEvent event, int pointerIndex) {
		return event.getPointerId(pointerIndex);
	}

	public static int findPointerIndex(MotionEvent event, int pointerId) {
		return event.findPointerIndex(pointerId);
	}

	public static float getXFromIndex(MotionEvent event, int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public static float getYFromIndex(MotionEvent event, int pointerIndex) {
		return event.getY(pointerIndex);
	}
}
