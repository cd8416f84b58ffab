package uk.co.zalnovik.chess;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

import uk.co.zalnovik.fireballUI.GridSquareBase;

/** Starts ChessActivity as the program does and plays on it as a user would. */
@Config(qualifiers = "w400dp-h700dp")
public abstract class ChessTestBase {

	protected ActivityController<ChessActivity> controller;
	protected ChessActivity activity;
	protected ChessGridView board;

	// square id of a square such as "e2": 10*(rank+1) + (9-file), so h1 is 21 and a8 is 98
	protected static int sq(String name) {
		// Only a lowercase file letter and a one-digit rank are read. Worked example: "e2" gives
		// 10*3 + (9-5) = 34.
		return 10 * (name.charAt(1) - '0' + 1) + (9 - (name.charAt(0) - 'a' + 1));
	}

	// game options and settings as the settings dialogs store them, before the activity starts
	protected static void setPreference(String key, Object value) {
		android.content.SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
				.getSharedPreferences(ChessActivity.SETTINGS, Context.MODE_PRIVATE).edit();
		// Any value that is not a Boolean is cast to Integer, so any other type throws
		// ClassCastException.
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			editor.putInt(key, (Integer) value);
		}
		// commit writes synchronously, so the values are in place when the activity reads them at
		// start.
		editor.commit();
	}

	// a phone's screen is in touch mode; a D-pad test turns it off first
	protected boolean inTouchMode = true;

	protected void start(int startMode) {
		// This is set before the activity is built, so that its views see the mode from the start.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(inTouchMode);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChessActivity.class).putExtra("mStartMode", startMode);
		controller = Robolectric.buildActivity(ChessActivity.class, intent).setup();
		activity = controller.get();
		board = activity.mBoard;
		settle(300);
	}

	protected void settle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	// lets the game run (clock, animations and the CPU's search thread) until the condition holds
	protected void playUntil(BooleanSupplier condition) throws InterruptedException {
		// The loop allows at most 1500 rounds of 100 ms looper time, which is 150 s of game time.
		// The real 5 ms sleep lets threads outside the looper, such as the search, make progress.
		for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
			settle(100);
			Thread.sleep(5);
		}
		assertTrue("the game did not get there in time", condition.getAsBoolean());
	}

	protected void tap(int square) {
		GridSquareBase s = board.getSquare(square);
		long now = SystemClock.uptimeMillis();
		// Both events share one down time and hit the square's centre; the up event comes 50 ms
		// after the down.
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, s.posX + s.sizeX / 2, s.posY + s.sizeY / 2, 0);
		board.dispatchTouchEvent(down);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, s.posX + s.sizeX / 2, s.posY + s.sizeY / 2, 0);
		board.dispatchTouchEvent(up);
	}

	// a move by touch; returns once the move is played and its animation is over
	protected void move(String from, String to) throws InterruptedException {
		int before = board.eng_getCurrentMoveInHistory();
		tap(sq(from));
		tap(sq(to));
		// A rising move count alone is not enough: the view must also be back in gameplay mode,
		// with the animation over.
		playUntil(() -> board.eng_getCurrentMoveInHistory() > before && board.viewAccessMode == ChessGridView.MODE_GAMEPLAY);
	}

	protected void waitForCpuMove(int movesBefore) throws InterruptedException {
		// The count can rise before the AI's thinking flag clears, so all three conditions must
		// hold.
		playUntil(() -> board.eng_getCurrentMoveInHistory() > movesBefore && board.viewAccessMode == ChessGridView.MODE_GAMEPLAY && !board.isAIThinking());
	}
}
