/*
 * Plays through ChessActivity as a user would, using menus, dialogs, buttons and taps on the
 * board, with start, move and the wait helpers from ChessTestBase. Each test starts the activity
 * in start mode 2, changes one option or setting through its dialog or stored preference, and then
 * checks what the game and the board did. The helpers settle the main looper after each dialog is
 * accepted, so the restarted game or recreated activity is in place before anything is read from
 * it.
 */
package uk.co.zalnovik.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each test builds its own activity, so stored preferences and any dialog affect only that test.
 */
@RunWith(RobolectricTestRunner.class)
public class GameOptionsTest extends ChessTestBase {

	private AlertDialog openDialog(int menuItem) {
		// Clicking the menu item opens the dialog, and the latest alert dialog is taken to be the
		// one just opened.
		shadowOf(activity).clickMenuItem(menuItem);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void accept(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits 300 ms so the actions the dialog starts (a restart or recreate) finish before any
		// checks run.
		settle(300);
	}

	@Test
	public void aChangedSettingIsSavedAndTheRecreatedBoardUsesItWithTheGameKept() throws Exception {
		start(2);
		move("e2", "e4");
		waitForCpuMove(1);
		assertTrue(board.getSquare(sq("a1")).overlayImageID >= 0);		// coordinates
		AlertDialog dialog = openDialog(ChessActivity.MENU_SETTINGS);
		((CheckBox) dialog.findViewById(R.id.setting_coords)).setChecked(false);
		((Spinner) dialog.findViewById(R.id.setting_board_type)).setSelection(5);
		ChessActivity before = activity;
		accept(dialog);
		// Accepting the settings recreates the activity, so activity and board are fetched again
		// from the controller.
		activity = controller.get();
		board = activity.mBoard;
		settle(300);
		assertNotSame(before, activity);
		assertFalse(activity.mOptions[ChessActivity.OPT_COORDS]);
		assertEquals(5, activity.mChoices[ChessActivity.CHOICE_BOARD_TYPE]);
		assertEquals(-1, board.getSquare(sq("a1")).overlayImageID);
		// The two moves played before the change are still in the history after the recreate.
		assertEquals(2, board.eng_getCurrentMoveInHistory());
		assertEquals(ChessGridView.KPawn, board.eng_getPieceOnBoard(sq("e4")));
	}

	@Test
	public void aNewGameAsBlackLetsTheComputerMoveFirst() throws Exception {
		start(2);
		move("e2", "e4");
		AlertDialog dialog = openDialog(ChessActivity.MENU_NEW_GAME);
		((Spinner) dialog.findViewById(R.id.new_game_play_mode)).setSelection(1);
		((Spinner) dialog.findViewById(R.id.new_game_level)).setSelection(0);
		accept(dialog);
		waitForCpuMove(0);
		assertEquals(1, board.eng_getCurrentMoveInHistory());
		assertEquals(ChessGridView.KBlack, board.eng_getCurrentPlayer());
		assertTrue(board.isHumanPlayer(ChessGridView.KBlack));
		// The chosen play mode is stored under "game0".
		assertEquals(1, activity.getSharedPreferences(ChessActivity.SETTINGS, 0).getInt("game0", 0));
	}

	@Test
	public void aFlagFallOnAShortClockLosesOnTime() throws Exception {
		start(2);
		AlertDialog dialog = openDialog(ChessActivity.MENU_NEW_GAME);
		((EditText) dialog.findViewById(R.id.new_game_white_minutes)).setText("1");
		((EditText) dialog.findViewById(R.id.new_game_white_seconds)).setText("3");
		accept(dialog);
		playUntil(() -> board.isGameOver());
		// More than 55000 ms is still on white's clock, so the flag came from the three-second
		// move limit and not from the minute running out.
		assertTrue(board.eng_getTimeRemaining(ChessGridView.KWhite) > 55000);
		assertEquals(ChessGridView.EGameBlackWinOnTime, board.getGameOverState());
		settle(500);
		assertEquals("You lose: white ran out of time", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void proModeWithConfirmMovesWaitsForTheConfirmButton() throws Exception {
		setPreference("option" + ChessActivity.OPT_CONFIRM_MOVES, true);
		setPreference("game" + ChessActivity.GAME_PRO_MODE, 1);
		// frames come at 60 Hz as on a device, so that the confirm button's endless pulse draws
		// one frame a step rather than endlessly at one instant
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		start(2);
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		// In pro mode with move confirmation, the options menu disables hint and undo.
		assertFalse(menu.findItem(ChessActivity.MENU_HINT).isEnabled());
		assertFalse(menu.findItem(ChessActivity.MENU_UNDO).isEnabled());
		tap(sq("e2"));
		tap(sq("e4"));
		playUntil(() -> board.m_moveNeedsConfirming && board.viewAccessMode == ChessGridView.MODE_GAMEPLAY);
		// The tapped move waits in place and does not enter the history until it is confirmed.
		assertEquals(0, board.eng_getCurrentMoveInHistory());
		View confirm = activity.findViewById(R.id.panel_bottom).findViewById(R.id.confirm);
		assertEquals(View.VISIBLE, confirm.getVisibility());
		// In this state the undo button discards the pending move instead of undoing one from the
		// history.
		activity.findViewById(R.id.undo_button).performClick();		// cancels the move
		assertFalse(board.m_moveNeedsConfirming);
		tap(sq("e2"));
		tap(sq("e4"));
		playUntil(() -> board.m_moveNeedsConfirming && board.viewAccessMode == ChessGridView.MODE_GAMEPLAY);
		confirm.performClick();
		assertEquals(1, board.eng_getCurrentMoveInHistory());
		waitForCpuMove(1);
	}

	@Test
	public void swappingSidesHandsTheMoveToTheComputer() throws Exception {
		// With touch mode off, swapping sides gives the board the focus.
		inTouchMode = false;		// with a D-pad the board takes the focus on the swap
		start(2);
		shadowOf(activity).clickMenuItem(ChessActivity.MENU_SWAP_SIDES);
		assertTrue(board.isHumanPlayer(ChessGridView.KBlack));
		assertTrue(board.hasFocus());
		waitForCpuMove(0);
		assertEquals(ChessGridView.KBlack, board.eng_getCurrentPlayer());
		// Swapping sides also flips the board.
		assertTrue(activity.mOptions[ChessActivity.OPT_FLIPPED_BOARD]);
	}

	@Test
	public void reviewStepsBackAndForthThroughAFinishedGame() throws Exception {
		// "game0" = 2 is two players, so both sides are played by taps and the game reaches mate
		// without the computer.
		setPreference("game0", 2);		// two players
		start(2);
		move("f2", "f3");
		move("e7", "e5");
		move("g2", "g4");
		move("d8", "h4");
		assertEquals(ChessGridView.EGameBlackWin, board.getGameOverState());
		shadowOf(activity).clickMenuItem(ChessActivity.MENU_REVIEW_PREVIOUS);
		// Review moves back through a finished game one entry at a time; 3 puts the mating queen
		// back on d8.
		assertEquals(3, board.eng_getCurrentMoveInHistory());
		assertEquals(ChessGridView.KQueen + ChessGridView.KBlack, board.eng_getPieceOnBoard(sq("d8")));
		shadowOf(activity).clickMenuItem(ChessActivity.MENU_REVIEW_PREVIOUS);
		assertEquals(2, board.eng_getCurrentMoveInHistory());
		shadowOf(activity).clickMenuItem(ChessActivity.MENU_REVIEW_NEXT);
		shadowOf(activity).clickMenuItem(ChessActivity.MENU_REVIEW_NEXT);
		assertEquals(4, board.eng_getCurrentMoveInHistory());
		assertEquals(ChessGridView.KQueen + ChessGridView.KBlack, board.eng_getPieceOnBoard(sq("h4")));
		// a new game leaves review
		accept(openDialog(ChessActivity.MENU_NEW_GAME));
		assertFalse(board.isGameOver());
		assertEquals(0, board.eng_getCurrentMoveInHistory());
	}
}
