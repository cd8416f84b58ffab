/*
 * Robolectric tests that drive the chess activity's more-games screen and its background picture
 * through menu clicks, using the base class's start, settle, activity, controller and board. The
 * slot, button, tick and name helpers find one of the twelve game entries by walking child indexes
 * in mMoreGamesLayout, so they break if that view tree changes shape. The background tests write a
 * PNG and return its Uri to the activity as a picker's result. The Uri is either a file Uri or a
 * content Uri served by PickedImages, a provider that has no file path to give.
 */
package uk.co.zalnovik.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MoreGamesAndBackgroundTest extends ChessTestBase {

	// makes the paid sudoku game count as installed
	private static void installSudoku() {
		// The activity is registered before its MAIN/LAUNCHER/DEFAULT filter is attached to it, so
		// a launcher query for this package finds an entry.
		ComponentName game = new ComponentName("uk.co.zalnovik.sudoku", "uk.co.zalnovik.sudoku.Sudoku");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		launcher.addCategory(Intent.CATEGORY_DEFAULT);
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.addActivityIfNotPresent(game);
		packages.addIntentFilterForActivity(game, launcher);
	}

	// the twelve slots of the more games screen, three to a row below the title
	private ViewGroup slot(int i) {
		// Layout child 0 comes before the rows, so slot 7 is row child 1 + 7/3 = 3, column 7 % 3 =
		// 1.
		return (ViewGroup) ((ViewGroup) activity.mMoreGamesLayout.getChildAt(1 + i / 3)).getChildAt(i % 3);
	}

	private View button(int i) {
		// Each slot's first child holds the button at index 0 and the tick at index 1, and the
		// slot's child 1 is the name label.
		return ((ViewGroup) slot(i).getChildAt(0)).getChildAt(0);
	}

	private View tick(int i) {
		return ((ViewGroup) slot(i).getChildAt(0)).getChildAt(1);
	}

	private String name(int i) {
		return ((TextView) slot(i).getChildAt(1)).getText().toString();
	}

	private int slotOf(String game) {
		// Labels must match exactly, and -1 means no slot shows that game.
		for (int i = 0; i < 12; i++) {
			if (name(i).equals(game)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void moreGamesShowsTwelveGamesOpensTheStoreAndGoesBackToTheGame() throws Exception {
		installSudoku();
		start(2);
		move("e2", "e4");
		// After the CPU's reply the history stands at move 2, which is checked again once the game
		// screen returns.
		waitForCpuMove(1);
		View gameScreen = activity.mGameRoot;
		shadowOf(activity).clickMenuItem(ChessActivity.MENU_MORE_GAMES);
		settle(2000);
		assertEquals(6, activity.mMoreGamesLayout.getChildCount());
		for (int i = 0; i < 12; i++) {
			assertTrue(name(i).length() > 0);
		}
		int sudoku = slotOf("Sudoku");
		// Each check on a named game runs only if that game is listed, since the layout need not
		// hold it.
		if (sudoku >= 0) {
			assertEquals(View.VISIBLE, tick(sudoku).getVisibility());
		}
		int chess = slotOf("Chess");
		if (chess >= 0) {
			button(chess).performClick();
			// Tapping this app's own entry starts nothing.
			assertNull(shadowOf(activity).getNextStartedActivity());
		}
		// The test takes Checkers, else Go, else slot 0, or slot 1 when slot 0 is Chess.
		int other = (slotOf("Checkers") >= 0) ? slotOf("Checkers") : slotOf("Go");
		if (other < 0) {
			other = (chess == 0) ? 1 : 0;
		}
		String name = name(other);
		button(other).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString(), store.getDataString().startsWith("market://details?id=uk.co.zalnovik."));
		// Checkers must link to the id holding "checkersfree"; any other game only needs "free"
		// somewhere in its link.
		assertTrue(name.equals("Checkers") ? store.getDataString().contains("checkersfree") : store.getDataString().contains("free"));

		// Back closes the more-games screen, which nulls its layout, and the same game-root view
		// is shown again with the history unchanged.
		activity.onBackPressed();
		settle(3000);
		assertNull(activity.mMoreGamesLayout);
		assertSame(gameScreen, activity.findViewById(R.id.game_root));
		assertEquals(2, board.eng_getCurrentMoveInHistory());
	}

	// a small picture in the app's cache, as a gallery would hand one over
	private static File writePicture() throws Exception {
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		// The picture is a 40 by 60 bitmap in one solid colour, saved losslessly as a PNG.
		Bitmap image = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
		image.eraseColor(0xFF2080C0);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return picture;
	}

	@Test
	public void aPickedImageBecomesTheBackgroundAndStaysAfterARestart() throws Exception {
		File picture = writePicture();
		start(2);
		shadowOf(activity).clickMenuItem(ChessActivity.MENU_BACKGROUND);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// This hands the picker's answer back as a file Uri, as if the user chose the picture.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertTrue(activity.mGameRoot.getBackground() instanceof BitmapDrawable);

		// Destroying and restarting the activity shows the background was saved, not just held in
		// the view.
		controller.pause().stop().destroy();
		start(1);
		assertTrue(activity.mGameRoot.getBackground() instanceof BitmapDrawable);
		shadowOf(activity).clickMenuItem(ChessActivity.MENU_CLEAR_BACKGROUND);
		assertTrue(activity.mGameRoot.getBackground() instanceof ColorDrawable);
		// Clearing the background both restores a plain colour and removes the saved "background"
		// setting.
		assertNull(activity.getSharedPreferences(ChessActivity.SETTINGS, 0).getString("background", null));
	}

	// a picker's provider that answers with a display name only, without the "_data" column
	public static class PickedImages extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * The cursor has one row whatever the Uri, projection or selection.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			cursor.addRow(new Object[] { "picked.png" });
			return cursor;
		}
		public String getType(Uri uri) { return "image/png"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void anImagePickedFromAProviderWithoutAFilePathBecomesTheBackground() throws Exception {
		File picture = writePicture();
		Uri picked = Uri.parse("content://picked.images/1");
		Robolectric.setupContentProvider(PickedImages.class, "picked.images");
		// Opening the content Uri streams the PNG file, and the checked FileNotFoundException is
		// wrapped because the supplier cannot throw it.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(picked, () -> {
			try {
				return new FileInputStream(picture);
			} catch (java.io.FileNotFoundException e) {
				throw new RuntimeException(e);
			}
		});
		start(2);
		shadowOf(activity).clickMenuItem(ChessActivity.MENU_BACKGROUND);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		// The bitmap background shows the activity read the image through the content resolver
		// rather than through a file path.
		assertTrue(activity.mGameRoot.getBackground() instanceof BitmapDrawable);
	}
}
