package uk.co.zalnovik.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChessActivityTest extends ChessTestBase {

	@Test
	public void startsWithTheBoardPanelsAndClocks() {
		start(1);
		assertEquals(ChessGridView.KRook + ChessGridView.KWhite, board.eng_getPieceOnBoard(sq("a1")));
		assertEquals(ChessGridView.KKing + ChessGridView.KBlack, board.eng_getPieceOnBoard(sq("e8")));
		assertEquals(ChessGridView.KWhite, board.eng_getCurrentPlayer());
		assertTrue(board.getSquare(sq("e4")).sizeX > 0);
		assertNotEquals(-1, board.getSquare(sq("e2")).floaterImageID);
		assertEquals("0:00", ((android.widget.TextView) activity.findViewById(R.id.panel_top).findViewById(R.id.timer)).getText().toString());
	}

	@Test
	public void aTappedPawnShowsItsTargetsThenMovesAndTheComputerAnswers() throws Exception {
		start(2);
		tap(sq("e2"));
		assertEquals(sq("e2"), board.mHighlightedID);
		assertNotEquals(-1, board.getSquare(sq("e4")).floaterImageID);
		assertEquals(-1, board.getSquare(sq("e5")).floaterImageID);
		tap(sq("e4"));
		waitForCpuMove(1);
		assertEquals(ChessGridView.KPawn, board.eng_getPieceOnBoard(sq("e4")));
		assertEquals(ChessGridView.KEmpty, board.eng_getPieceOnBoard(sq("e2")));
		int[] reply = board.eng_getMoveFromHistory(1);
		assertEquals(ChessGridView.KBlack, board.eng_getPieceOnBoard(reply[1]) % 2);
		assertEquals(ChessGridView.KWhite, board.eng_getCurrentPlayer());
	}

	@Test
	public void theDpadMovesTheSelectorSelectsAndMoves() throws Exception {
		inTouchMode = false;
		start(2);
		board.requestFocus();
		// the selector starts on e4; seen from white the keys are turned round
		for (int key : new int[] {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER,
				KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER}) {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		}
		playUntil(() -> board.eng_getCurrentMoveInHistory() >= 1);
		assertEquals(ChessGridView.KPawn, board.eng_getPieceOnBoard(sq("e4")));
	}

	@Test
	public void aPawnOnTheLastRankAsksForItsPieceAndPromotes() throws Exception {
		setPreference("game0", 2);		// two players
		start(2);
		String[] moves = {"h2", "h4", "g7", "g5", "h4", "g5", "h7", "h6", "g5", "h6", "f8", "g7", "h6", "g7", "g8", "f6"};
		for (int i = 0; i < moves.length; i += 2) {
			move(moves[i], moves[i + 1]);
		}
		tap(sq("g7"));
		tap(sq("g8"));
		settle(100);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(4, dialog.getListView().getAdapter().getCount());
		shadowOf(dialog).clickOnItem(1);		// rook
		playUntil(() -> board.eng_getCurrentMoveInHistory() == 9);
		assertEquals(ChessGridView.KRook + ChessGridView.KWhite, board.eng_getPieceOnBoard(sq("g8")));
	}

	@Test
	public void hintsShowAMoveAndATapAbandonsAStrongHint() throws Exception {
		start(2);
		shadowOf(activity).clickMenuItem(ChessActivity.MENU_HINT);
		playUntil(() -> board.m_hintSquare1 != -1 && board.viewAccessMode == ChessGridView.MODE_GAMEPLAY && !board.isAIThinking());
		assertEquals(ChessGridView.KWhite, board.eng_getPieceOnBoard(board.m_hintSquare1) % 2);
		assertNotEquals(-1, board.getSquare(board.m_hintSquare1).baseImageID);
		assertEquals(0, board.eng_getCurrentMoveInHistory());

		shadowOf(activity).clickMenuItem(ChessActivity.MENU_STRONG_HINT);
		assertTrue(board.isHintThinkingInProgress());
		Thread.sleep(100);		// the search thread is under way
		long tapped = System.currentTimeMillis();
		tap(sq("d2"));
		playUntil(() -> !board.isHintThinkingInProgress());
		// abandoned at once: the strong hint's own search would run for seconds
		assertTrue(System.currentTimeMillis() - tapped < 1500);
		assertEquals(sq("d2"), board.mHighlightedID);
	}

	@Test
	public void aFixedLevelTutorOnAClockGetsAtLeastASecond() {
		setPreference("choice" + ChessActivity.CHOICE_TUTOR_LEVEL, 2);
		setPreference("game" + ChessActivity.GAME_WHITE_MINUTES, 10);
		start(2);
		shadowOf(activity).clickMenuItem(ChessActivity.MENU_TUTOR);
		assertTrue(board.mTargetThinkingTime - board.mTimeIntoMove >= 1000);
	}

	@Test
	public void undoGoesBackToTheHumansMove() throws Exception {
		start(2);
		move("d2", "d4");
		waitForCpuMove(1);
		shadowOf(activity).clickMenuItem(ChessActivity.MENU_UNDO);
		assertEquals(0, board.eng_getCurrentMoveInHistory());
		assertEquals(ChessGridView.KPawn, board.eng_getPieceOnBoard(sq("d2")));
		assertEquals(ChessGridView.KWhite, board.eng_getCurrentPlayer());
	}

	@Test
	public void aDrawOfferGetsTheComputersAnswer() throws Exception {
		start(2);
		shadowOf(activity).clickMenuItem(ChessActivity.MENU_OFFER_DRAW);
		playUntil(() -> ShadowToast.getTextOfLatestToast() != null && board.viewAccessMode == ChessGridView.MODE_GAMEPLAY && !board.isAIThinking());
		if (board.isGameOver()) {
			assertEquals(ChessGridView.EGameDrawAgreed, board.getGameOverState());
		} else {
			assertEquals("The computer declines.", ShadowToast.getTextOfLatestToast());
			assertEquals(ChessGridView.KWhite, board.eng_getCurrentPlayer());
			assertTrue(board.isAPieceMove());
		}
	}

	// the computer, black, gives queen odds and offers to resign once the human has moved
	private AlertDialog startQueenOddsGameUntilTheComputerOffersToResign() throws Exception {
		setPreference("game" + ChessActivity.GAME_LEVEL, 8);
		setPreference("game" + ChessActivity.GAME_HANDICAP, 4);
		start(2);
		assertEquals(ChessGridView.KEmpty, board.eng_getPieceOnBoard(sq("d8")));
		assertEquals(ChessGridView.KQueen, board.eng_getPieceOnBoard(sq("d1")));
		move("e2", "e4");
		playUntil(() -> board.eng_getCurrentMoveInHistory() == 2 && !board.isAIThinking());
		assertTrue(board.isQuestionResponseMove());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The computer offers to resign.", shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	@Test
	public void theComputerOffersToResignAndTheHumanAccepts() throws Exception {
		startQueenOddsGameUntilTheComputerOffersToResign().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(500);
		assertEquals(ChessGridView.EGameBlackResigned, board.getGameOverState());
		assertEquals("You win: black resigned", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void theHumanDeclinesTheComputersOfferAndTheComputerPlaysOn() throws Exception {
		startQueenOddsGameUntilTheComputerOffersToResign().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitForCpuMove(3);
		assertFalse(board.isGameOver());
		assertTrue(board.isAPieceMove());
		assertEquals(ChessGridView.KWhite, board.eng_getCurrentPlayer());
		assertTrue(board.isAPieceMove_MOVE_DATA(board.eng_getMoveFromHistory(3)));
	}

	@Test
	public void resigningEndsTheGameWithTheResultTold() throws Exception {
		start(2);
		shadowOf(activity).clickMenuItem(ChessActivity.MENU_RESIGN);
		settle(500);
		assertTrue(board.isGameOver());
		assertEquals("You lose: white resigned", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// a tap on the finished board offers a new game
		tap(sq("e4"));
		settle(100);
		assertEquals("New game", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void aGameSavedOnPauseIsResumedAtTheNextStart() throws Exception {
		start(2);
		move("e2", "e4");
		waitForCpuMove(1);
		int[] reply = board.eng_getMoveFromHistory(1);
		controller.pause().stop().destroy();
		start(1);
		assertEquals(2, board.eng_getCurrentMoveInHistory());
		assertEquals(ChessGridView.KPawn, board.eng_getPieceOnBoard(sq("e4")));
		assertEquals(reply[1], board.eng_getMoveFromHistory(1)[1]);
	}

	@Test
	public void theWidgetBindsResumeAndNewGameAndNewGameStartsAfresh() throws Exception {
		AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		int[] ids = shadowOf(manager).createWidgets(Widget.class, R.layout.layout_widget, 1);
		View widget = shadowOf(manager).getViewFor(ids[0]);
		widget.findViewById(R.id.Widget_NewGame).performClick();
		Intent newGame = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(new ComponentName(RuntimeEnvironment.getApplication(), ChessActivity.class), newGame.getComponent());
		assertEquals(2, newGame.getIntExtra("mStartMode", 0));
		widget.findViewById(R.id.Widget_Resume).performClick();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getIntExtra("mStartMode", 0));

		start(1);
		move("e2", "e4");
		controller.pause();
		controller.newIntent(newGame);
		controller.resume();
		settle(300);
		assertEquals(0, board.eng_getCurrentMoveInHistory());
		assertEquals(ChessGridView.KPawn, board.eng_getPieceOnBoard(sq("e2")));
		assertNotNull(board.getSquare(sq("e2")));
	}
}
