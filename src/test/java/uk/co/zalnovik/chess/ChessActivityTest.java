package uk.co.zalnovik.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChessActivityTest {

	@Test
	public void startsWithTheBoardInTheStartPosition() {
		ActivityController<ChessActivity> controller = Robolectric.buildActivity(ChessActivity.class).setup();
		ChessActivity activity = controller.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		ChessGridView board = activity.mBoard;
		assertEquals(ChessGridView.KRook + ChessGridView.KWhite, board.eng_getPieceOnBoard(28));
		assertEquals(ChessGridView.KKing + ChessGridView.KBlack, board.eng_getPieceOnBoard(94));
		assertEquals(0, board.eng_getCurrentPlayer());
		assertTrue(board.getSquare(54).sizeX > 0);
	}
}
