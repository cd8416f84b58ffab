package uk.co.zalnovik.chess;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program with Robolectric as its host: ChessActivity, with "mStartMode" from the
 * system property startMode when given. It lets the game settle, prints one line of what the
 * screen shows and writes a screenshot to target/screenshot.png. The README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class ChessRunner {

	@Test
	public void run() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// Without the startMode property the extra stays unset; a value that is not an integer
		// makes Integer.parseInt throw and the run fails.
		if (System.getProperty("startMode") != null) {
			intent.putExtra("mStartMode", Integer.parseInt(System.getProperty("startMode")));
		}
		ChessActivity activity = Robolectric.buildActivity(ChessActivity.class, intent).setup().get();
		// This advances the main looper's clock by one second so that work posted during start-up
		// runs before the screen is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ChessGridView board = activity.mBoard;
		if (board.isGameOver()) {
			System.out.println("Game over. " + activity.getResultText());
		} else {
			// The history counts plies, so plies 0 and 1 print as move 1 and ply 2 as move 2.
			System.out.println((board.eng_getCurrentPlayer() == ChessGridView.KWhite ? "White" : "Black") + " to move, move "
					+ (board.eng_getCurrentMoveInHistory() / 2 + 1) + (board.isAIMove() ? " (the computer)" : " (you)"));
		}
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if the target
		// directory does not exist.
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
	}
}
