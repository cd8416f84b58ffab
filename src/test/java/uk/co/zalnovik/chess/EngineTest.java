/*
 * Drives the native chess engine through a ChessGridView built outside any activity, with no
 * screen or touch involved. setUp starts the engine and a fresh game whose files go to a temporary
 * directory. Moves are always looked up in the engine's own legal-move list, then played back
 * through eng_playUserMove in SETUP form, so each played move is one the engine generated. Helpers
 * read the board, the history and the clocks back so each test can compare them with known chess
 * outcomes, saved files and rating arithmetic.
 */
package uk.co.zalnovik.chess;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The native engine's jobs, driven through the real ChessGridView. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

	/**
	 * Rebuilt for each test, so no game state carries over between tests.
	 */
	private ChessGridView board;
	/**
	 * Directory handed to the engine at each new game; saves and the PGN export are written here.
	 */
	private File dir;

	/**
	 * initEngine runs before the first eng_initNewGame.
	 */
	@Before
	public void setUp() throws Exception {
		board = new ChessGridView(RuntimeEnvironment.getApplication());
		board.initEngine();
		dir = Files.createTempDirectory("engine").toFile();
		newGame(0, 0, 0, 0);
	}

	// square id of a square such as "e2": 10*(rank+1) + (9-file), so h1 is 21 and a8 is 98
	private static int sq(String name) {
		// Worked: "e2" gives 10*(2+1) + (9-5) = 34, and "a8" gives 10*9 + 8 = 98.
		return 10 * (name.charAt(1) - '0' + 1) + (9 - (name.charAt(0) - 'a' + 1));
	}

	/**
	 * The copy is one byte longer than the text, and that last byte is zero, so the engine
	 * receives a zero-terminated string.
	 */
	private static byte[] nul(String s) {
		byte[] b = s.getBytes(ISO_8859_1);
		return Arrays.copyOf(b, b.length + 1);
	}

	private void newGame(int gameW, int gameB, int moveW, int moveB) {
		// The trailing "/" is there so the engine can append a file name straight onto the
		// directory path.
		assertTrue(board.eng_initNewGame(1234, 0, gameW, gameB, moveW, moveB, nul(dir.getAbsolutePath() + "/")));
	}

	// MOVE_DATA shifted into SETUP as playAIMove does: 3 -> 2, seconds in 3, 8..14 -> 4..10, score in 11
	private static int[] setup(int[] m, int seconds) {
		// Worked: MOVE_DATA slot 11 lands in SETUP slot 7, and slot 14 lands in slot 10, which
		// act() also uses for the acting player.
		return new int[] {m[0], m[1], m[3], seconds, m[8], m[9], m[10], m[11], m[12], m[13], m[14], m[5], 0, 0, 0, 0};
	}

	private List<int[]> legalMoves() {
		List<int[]> moves = new ArrayList<>();
		// eng_generateLegalMoves fills the list and returns its size; eng_getMoveData(i) then
		// reads entry i from it.
		for (int i = 0, n = board.eng_generateLegalMoves(); i < n; i++) {
			moves.add(board.eng_getMoveData(i));
		}
		return moves;
	}

	// the legal-move entry from-to; with a promotion piece >= 0 the one promoting to it
	private int[] legal(String from, String to, int promotion) {
		for (int[] m : legalMoves()) {
			// A negative promotion matches the first entry with that from and to, so it must only
			// be used where the move is not a promotion.
			if (m[0] == sq(from) && m[1] == sq(to) && (promotion < 0 || m[3] == promotion)) {
				return m;
			}
		}
		throw new AssertionError("no legal move " + from + to);
	}

	// moves such as "e2e4 c7d8n": a fifth letter names the promotion piece
	private void play(String line) {
		for (String m : line.split(" ")) {
			// Worked: "c7d8n" for white gives 2 + 2*0 + 0 = 2, and a white queen gives 2 + 2*3 =
			// 8; this matches the set {2, 4, 6, 8} checked below.
			int promotion = m.length() > 4 ? 2 + 2 * "nbrq".indexOf(m.charAt(4)) + board.eng_getCurrentPlayer() : -1;
			// Each move is charged one second, and clocksCountDownAndFlagTheSideToAct relies on
			// that.
			assertTrue(m, board.eng_playUserMove(setup(legal(m.substring(0, 2), m.substring(2, 4), promotion), 1)));
		}
	}

	// an offer or answer: the flag in its SETUP slot, the acting player in slot 10
	private boolean act(int slot) {
		// Every other slot stays zero, so the request carries no squares and no time.
		int[] s = new int[16];
		s[slot] = 1;
		s[10] = board.eng_getCurrentPlayer();
		return board.eng_playUserMove(s);
	}

	private String position() {
		// Reads every id from 21 to 98, including ids off the board, so two equal strings mean the
		// same side to move and the same piece on every id.
		StringBuilder b = new StringBuilder().append(board.eng_getCurrentPlayer());
		for (int i = 21; i <= 98; i++) {
			b.append(',').append(board.eng_getPieceOnBoard(i));
		}
		return b.toString();
	}

	// the history entries, with the slots a save keeps
	private String entries() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < board.eng_getTotalMovesInHistory(); i++) {
			int[] h = board.eng_getMoveFromHistory(i);
			// Slots outside this list are left out, so the string compares only what a save and
			// restore must bring back.
			for (int slot : new int[] {0, 1, 3, 5, 6, 8, 9, 10, 11, 12, 13, 14}) {
				b.append(h[slot]).append(slot == 14 ? "\n" : ",");
			}
		}
		return b.toString();
	}

	// pieces such as "g1=10 h1=16"
	private void assertPieces(String pieces) {
		for (String p : pieces.split(" ")) {
			// The text after "=" (index 3) is the expected piece code.
			assertEquals(p, Integer.parseInt(p.substring(3)), board.eng_getPieceOnBoard(sq(p)));
		}
	}

	private void assertTurn(int player, int stage) {
		assertEquals(player, board.eng_getCurrentPlayer());
		assertEquals(stage, board.eng_getGameStage());
	}

	private void assertHistory(int current, int total) {
		assertEquals(current, board.eng_getCurrentMoveInHistory());
		assertEquals(total, board.eng_getTotalMovesInHistory());
	}

	// the flag state once player has spent ms on this move
	private int timerAfter(int player, int ms) {
		// Sets how long the player has spent on the current move, then reads the flag state from
		// the engine; 0 means no flag.
		board.eng_setTimeIntoMove(player, ms);
		return board.eng_testTimerState();
	}

	private void assertOver(int state) {
		// An ended game must show the expected state, stage 4 and no legal moves.
		assertEquals(state, board.eng_testGameState());
		assertEquals(4, board.eng_getGameStage());
		assertEquals(0, board.eng_generateLegalMoves());
	}

	@Test
	public void aNewGameHasTheStartPositionAndTwentyMoves() {
		// Index file-1 is square id 20+file, so the array runs from h1 to a1, and each black piece
		// is one more than its white counterpart.
		int[] backRank = {6, 2, 4, 10, 8, 4, 2, 6};	// h1 .. a1
		for (int file = 1; file <= 8; file++) {
			assertEquals(backRank[file - 1], board.eng_getPieceOnBoard(20 + file));
			assertEquals(0, board.eng_getPieceOnBoard(30 + file));
			for (int rank = 4; rank <= 7; rank++) {
				assertEquals(ChessGridView.KEmpty, board.eng_getPieceOnBoard(rank * 10 + file));
			}
			assertEquals(1, board.eng_getPieceOnBoard(80 + file));
			assertEquals(backRank[file - 1] + 1, board.eng_getPieceOnBoard(90 + file));
		}
		List<int[]> moves = legalMoves();
		assertEquals(20, moves.size());
		for (int[] m : moves) {
			// Without a promotion, the piece placed (slot 3) equals the piece moved (slot 2), and
			// slot 14 is the mover, 0 for white.
			assertEquals(m[2], m[3]);
			assertEquals(0, m[14]);
		}
		assertTurn(0, 1);
		assertEquals(0, board.eng_testGameState());
		assertHistory(0, 0);
	}

	@Test
	public void aGameWithEnPassantPromotionAndCastling() {
		// e5d6 takes en passant, so d6 holds the pawn while d5 is emptied.
		play("e2e4 a7a6 e4e5 d7d5 e5d6");
		assertPieces("d6=0 d5=16");
		assertEquals(1, board.eng_getPiecesCaptured(1));
		// black to act: a6 (by Bf1), c7 and e7 (by the pawn on d6) are threatened
		assertEquals(3, board.eng_processThreatenedPieces());
		assertTrue(board.eng_getThreatenedPiece(sq("a6")) > 0 && board.eng_getThreatenedPiece(sq("c7")) > 0);
		assertEquals(0, board.eng_getThreatenedPiece(sq("d6")));
		play("b8c6 d6c7 g8f6");
		Set<Integer> promotions = new HashSet<>();
		for (int[] m : legalMoves()) {
			if (m[0] == sq("c7") && m[1] == sq("d8")) {
				assertEquals(0, m[2]);
				promotions.add(m[3]);
			}
		}
		assertEquals(Set.of(2, 4, 6, 8), promotions);
		play("c7d8n");
		assertPieces("d8=2 c7=16");
		assertEquals(1, board.eng_getPiecesCaptured(9));
		play("e8d8 g1f3 e7e6 f1e2 f8d6 e1g1");
		assertPieces("g1=10 f1=6 h1=16 e1=16");
		// two black pawns, the queen and the knight taken; the promoted pawn is not counted as taken
		assertArrayEquals(new int[] {2, 1, 1, 0}, new int[] {board.eng_getPiecesCaptured(1),
				board.eng_getPiecesCaptured(9), board.eng_getPiecesCaptured(2), board.eng_getPiecesCaptured(0)});
		String[] moves = "e2e4 a7a6 e4e5 d7d5 e5d6 b8c6 d6c7 g8f6 c7d8 e8d8 g1f3 e7e6 f1e2 f8d6 e1g1".split(" ");
		assertHistory(moves.length, moves.length);
		for (int i = 0; i < moves.length; i++) {
			int[] h = board.eng_getMoveFromHistory(i);
			assertArrayEquals(new int[] {sq(moves[i].substring(0, 2)), sq(moves[i].substring(2, 4)), i % 2},
					new int[] {h[0], h[1], h[14]});
		}
		// History entry 8 is c7d8, and its slot 3 keeps the promoted knight, 2.
		assertEquals(2, board.eng_getMoveFromHistory(8)[3]);
		assertTurn(1, 1);
	}

	@Test
	public void mateStalemateRepetitionAndBareKingsEndTheGame() {
		play("f2f3 e7e5 g2g4 d8h4");
		assertOver(3);
		assertTrue(board.eng_getInCheck());
		newGame(0, 0, 0, 0);	// Loyd's ten-move stalemate
		play("e2e3 a7a5 d1h5 a8a6 h5a5 h7h5 h2h4 a6h6 a5c7 f7f6 c7d7 e8f7 d7b7 d8d3 b7b8 d3h7 b8c8 f7g6");
		assertEquals(0, board.eng_testGameState());
		play("c8e6");
		assertOver(13);
		assertFalse(board.eng_getInCheck());
		newGame(0, 0, 0, 0);
		play("g1f3 g8f6 f3g1 f6g8 g1f3 g8f6 f3g1");
		assertEquals(0, board.eng_testGameState());
		play("f6g8");
		assertOver(12);
		newGame(0, 0, 0, 0);	// everything but the kings is captured
		play("e2e4 d7d5 e4d5 d8d5 d1h5 d5a2 h5h7 a2b1 h7g8 h8h2 g8g7 h2h1 a1a7 h1g1 a7b7 g1g2 b7b8 b1c2 g7f7 e8f7 b8c8 "
				+ "g2f2 c8c7 c2b2 c7e7 f8e7 c1b2 f2d2 e1d2 e7a3 b2a3 a8a3 f1d3 a3d3");
		assertEquals(0, board.eng_testGameState());
		play("d2d3");
		assertOver(10);
	}

	@Test
	public void aHundredQuietPliesDrawByTheFiftyMoveRule() {
		// Once these moves are made, every piece has a non-pawn move, and from here on pawns never
		// move again.
		play("e2e4 e7e5 d2d3 d7d6 b2b3 b7b6 g2g3 g7g6");	// the last pawn moves open the lines
		// then each ply a piece (not a pawn) moves to an empty square, reaching a position not seen before
		Set<String> seen = new HashSet<>(List.of(position()));
		for (int ply = 0; ply < 100; ply++) {
			assertEquals(0, board.eng_testGameState());
			boolean moved = false;
			for (int[] m : legalMoves()) {
				// m[2] > 1 rules out pawns, and requiring an empty target rules out captures; that
				// leaves only quiet moves, which is what the fifty-move count needs.
				if (m[2] > 1 && board.eng_getPieceOnBoard(m[1]) == ChessGridView.KEmpty && board.eng_playUserMove(setup(m, 1))) {
					if (moved = seen.add(position())) {
						break;
					}
					// A move that repeats a position already seen is undone and another move is
					// tried, so the game cannot end by repetition before the hundredth ply.
					board.eng_rewindSingleMove();
				}
			}
			assertTrue("ply " + ply, moved);
		}
		// Only the fifty-move rule can end the game here.
		assertOver(11);
	}

	@Test
	public void offersAnswersAndResignations() {
		int[] e4 = setup(legal("e2", "e4", -1), 1);
		assertTrue(act(5));		// white offers a draw
		// While a draw offer is pending the stage is 2, the opponent is to act, and no board move
		// is legal.
		assertTurn(1, 2);
		assertTrue(board.getLastMoveWasDrawRequestForCurrentPlayer());
		assertEquals("offers a draw", new String(board.eng_getCurrentMoveText(), ISO_8859_1));
		assertEquals(0, board.eng_generateLegalMoves());
		assertFalse(board.eng_isMoveLegal(e4));
		assertTrue(act(9));		// black rejects
		assertTurn(0, 1);
		assertFalse(board.getLastMoveWasDrawRequestForCurrentPlayer());
		assertTrue(act(5));
		assertTrue(act(8));		// black accepts
		assertOver(14);
		for (int i = 0; i < 4; i++) {		// flags draw offer (9), reject (13), offer, accept (12); players
			int[] h = board.eng_getMoveFromHistory(i);
			assertArrayEquals(new int[] {1, i % 2}, new int[] {h[new int[] {9, 13, 9, 12}[i]], h[14]});
		}

		newGame(0, 0, 0, 0);	// a move with a draw offer attached; the opponent rejects, then moves
		play("e2e4");
		int[] e5 = setup(legal("e7", "e5", -1), 1);
		// SETUP slot 7 is MOVE_DATA slot 11 under the shift, which is why the offer appears in the
		// history entry's slot 11.
		e5[7] = 1;
		assertTrue(board.eng_playUserMove(e5));
		assertTurn(0, 2);
		assertEquals(1, board.eng_getMoveFromHistory(1)[11]);
		assertTrue(act(9));
		assertTurn(0, 1);
		play("g1f3");

		newGame(0, 0, 0, 0);	// white resigns
		int[] resign = new int[16];
		// SETUP slot 2 goes to MOVE_DATA slot 3, where the history shows KResign.
		resign[2] = ChessGridView.KResign;
		assertTrue(board.eng_playUserMove(resign));
		assertOver(8);
		assertEquals(ChessGridView.KResign, board.eng_getMoveFromHistory(0)[3]);

		newGame(0, 0, 0, 0);	// black offers to resign, white accepts
		play("e2e4");
		assertTrue(act(6));
		// A pending resignation offer sets stage 3, and the answer uses the same accept flag (8)
		// as for a draw.
		assertTurn(0, 3);
		assertTrue(act(8));
		assertOver(9);
	}

	@Test
	public void rewindAndJumpKeepTheHistoryAndANewMoveTruncatesIt() {
		play("e2e4 e7e5 g1f3");
		// Rewinding moves the current position back but keeps the total, so the later moves can
		// still be replayed.
		board.eng_rewindSingleMove();
		assertHistory(2, 3);
		assertPieces("g1=2 f3=16");
		assertEquals(0, board.eng_getCurrentPlayer());
		board.eng_jumpToGivenMove(0);
		assertHistory(0, 3);
		assertPieces("e2=0 e4=16");
		assertEquals(sq("f3"), board.eng_getMoveFromHistory(2)[1]);
		board.eng_jumpToGivenMove(3);
		assertPieces("f3=2 e5=1");
		assertEquals(1, board.eng_getCurrentPlayer());
		board.eng_jumpToGivenMove(1);
		// Playing from move 1 drops entries 2 and 3, so the total falls from 3 to 2.
		play("c7c5");
		assertHistory(2, 2);
		assertPieces("c5=1 e7=1 e5=16");
		assertTrue(act(5));
		assertTrue(act(9));
		play("g1f3");
		// Entries 2 and 3 are the offer and the reject, so the piece move before entry 4 is entry
		// 1, the move after entry 2 is entry 4, and there is none before entry 0.
		assertEquals(1, board.eng_getPreviousPieceMoveInHistory(4));	// skips the offer and the reject
		assertEquals(4, board.eng_getPreviousPieceMoveInHistory(5));
		assertEquals(-1, board.eng_getPreviousPieceMoveInHistory(0));
		assertEquals(4, board.eng_getNextPieceMoveInHistory(2));
		assertEquals(1, board.eng_numDrawResignOffers());
	}

	@Test
	public void aSavedGameRestoresItsPositionHistoryAndClocks() throws Exception {
		// SaveCurrentGame is given a history buffer to write into before the game is saved.
		board.mMoveHistory = new byte[21600];
		// The view's own timers are set to the same ten minutes as the engine's clocks.
		board.m_gameTimers[0] = board.m_gameTimers[1] = 600000;
		newGame(600000, 600000, 0, 0);
		play("e2e4 c7c5");
		assertTrue(act(5));
		assertTrue(act(9));
		play("g1f3");
		// seconds over one byte and a negative score, which the restore hands to eng_setEvaluationFromMoveScore
		int[] nc6 = setup(legal("b8", "c6", -1), 300);
		nc6[11] = -300;
		assertTrue(board.eng_playUserMove(nc6));
		String position = position();
		String history = entries();
		File file = new File(dir, "save.dat");
		try (FileOutputStream out = new FileOutputStream(file)) {
			assertTrue(board.SaveCurrentGame(out, true));
		}
		newGame(0, 0, 0, 0);
		assertHistory(0, 0);
		try (FileInputStream in = new FileInputStream(file)) {
			assertTrue(board.RestoreSavedGame(in));
		}
		assertEquals(position, position());
		assertHistory(6, 6);
		assertEquals(history, entries());
		assertArrayEquals(new int[] {-300, 300}, Arrays.copyOfRange(board.eng_getMoveFromHistory(5), 5, 7));
		// White's two moves cost one second each; black's cost 1 s + 300 s. Offers and rejects
		// carry zero seconds, so they cost nothing.
		assertEquals(600000 - 2000, board.eng_getTimeRemaining(0));
		assertEquals(600000 - 301000, board.eng_getTimeRemaining(1));
	}

	@Test
	public void aSaveWithAnUnknownPlayerTypeOrTooManyMovesIsNotRestored() throws Exception {
		board.mMoveHistory = new byte[21600];
		newGame(0, 0, 0, 0);
		play("e2e4");
		File file = new File(dir, "save.dat");
		try (FileOutputStream out = new FileOutputStream(file)) {
			assertTrue(board.SaveCurrentGame(out, true));
		}
		byte[] data = Files.readAllBytes(file.toPath());
		// One byte comes before the ints, so the second int occupies bytes 5 to 8 and byte 8 is
		// its last byte.
		data[8] = 2;		// black's player type, the last byte of the second int
		Files.write(file.toPath(), data);
		newGame(0, 0, 0, 0);
		try (FileInputStream in = new FileInputStream(file)) {
			assertFalse(board.RestoreSavedGame(in));
		}
		assertHistory(0, 0);

		for (int i = 0; i < 600; i++) {		// a full history of 1200 offers and rejections
			assertTrue(act(5));
			assertTrue(act(9));
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			assertTrue(board.SaveCurrentGame(out, true));
		}
		data = Files.readAllBytes(file.toPath());
		data[8] = 0;		// black's player type, which the refused restore left at 2
		// The count occupies bytes 65 to 68; 1201 = 4*256 + 177, so its two low bytes are 4 and
		// 177.
		data[67] = 1201 / 256;		// the move count, the int after the 16 header ints, claims 1201
		data[68] = (byte) (1201 % 256);
		Files.write(file.toPath(), data);
		newGame(0, 0, 0, 0);
		try (FileInputStream in = new FileInputStream(file)) {
			assertFalse(board.RestoreSavedGame(in));
		}
		// Because the restore is refused, the fresh empty game is left as it was.
		assertHistory(0, 0);
	}

	@Test
	public void clocksCountDownAndFlagTheSideToAct() {
		newGame(2000, 0, 0, 0);
		// Only white has a clock here, so black's timer mode is 0.
		assertArrayEquals(new int[] {1, 0}, new int[] {board.eng_getTimerMode(0), board.eng_getTimerMode(1)});
		board.eng_setTimeIntoMove(0, 500);
		assertEquals(1500, board.eng_getTimeRemaining(0));
		assertEquals(0, board.eng_testTimerState());
		// 2500 ms is past white's 2000 ms, so the flag is 7 and the time remaining reads 0, not a
		// negative value.
		assertEquals(7, timerAfter(0, 2500));
		assertEquals(0, board.eng_getTimeRemaining(0));
		play("e2e4");		// one second charged, the time into the move reset
		assertEquals(1000, board.eng_getTimeRemaining(0));
		assertEquals(0, timerAfter(1, 10000000));		// black has no clock
		play("e7e5");
		// After e2e4 white has 1000 ms left, so the flag comes at exactly 1000 ms and not at 999
		// ms.
		assertEquals(0, timerAfter(0, 999));
		assertEquals(7, timerAfter(0, 1000));

		newGame(0, 0, 0, 5000);		// a move limit for black
		assertArrayEquals(new int[] {0, 2}, new int[] {board.eng_getTimerMode(0), board.eng_getTimerMode(1)});
		play("e2e4");
		assertEquals(0, timerAfter(1, 5000));
		// With a per-move limit, 5000 ms is still allowed, and the flag (6) comes only past it.
		assertEquals(6, timerAfter(1, 5001));
		newGame(60000, 60000, 3000, 3000);
		// Giving both a game clock and a move limit yields mode 3.
		assertEquals(3, board.eng_getTimerMode(0));

		newGame(0, 0, 0, 0);
		assertEquals(0, timerAfter(0, 10000000));
	}

	@Test
	public void theAiSearchesOnAWorkerThreadAndAnswersWithALegalMove() throws Exception {
		play("e2e4 e7e5");
		String position = position();
		Thread worker = new Thread(() -> {
			// Start takes the arguments, and each call to Continue runs one slice of the search
			// and returns true once it is done.
			board.eng_generateAIMove_Start(6, 0, 256, 0, 0);
			while (!board.eng_generateAIMove_Continue()) {
				// one slice of search per call
			}
		});
		worker.setDaemon(true);
		worker.start();
		long deadline = System.currentTimeMillis() + 10000;
		while (worker.isAlive()) {		// the UI thread reads on while the search runs
			assertTrue("the search ends", System.currentTimeMillis() < deadline);
			// While the worker searches, the best-move buffer keeps its 16 slots and the board
			// does not change.
			assertEquals(16, board.eng_getMoveData(-1).length);
			assertEquals(position, position());
		}
		worker.join();
		int[] best = board.eng_getMoveData(-1);
		assertEquals(0, best[14]);
		assertTrue(board.eng_isMoveLegal(setup(best, 1)));
		// eng_isMoveLegal also leaves a modified copy of the move, whose from and to must match
		// the search result.
		assertArrayEquals(Arrays.copyOf(best, 2), Arrays.copyOf(board.eng_getIsMoveLegalModifiedMove(), 2));
		// Plays the move the search produced, so the history gains a third entry.
		board.eng_playAIMove();
		assertHistory(3, 3);
		assertEquals(best[1], board.eng_getMoveFromHistory(2)[1]);

		// an abandoned strong search still leaves a legal move, and Continue then reports done
		assertTrue(board.eng_generateAIMove_Start(30, 0, 2088971, 0, 0));
		Thread.sleep(20);
		board.eng_generateAIMove_Abandon();
		long start = System.currentTimeMillis();
		assertTrue(board.eng_generateAIMove_Continue());
		// After eng_generateAIMove_Abandon, the next Continue returns done within half a second
		// even at the strongest setting.
		assertTrue(System.currentTimeMillis() - start < 500);
		assertTrue(board.eng_isMoveLegal(setup(board.eng_getMoveData(-1), 1)));
	}

	@Test
	public void theStrongestLevelFindsAMateInOne() {
		// After these moves, Qh5xf7 is mate.
		play("e2e4 e7e5 f1c4 b8c6 d1h5 g8f6");
		assertTrue(board.eng_generateAIMove_Start(30, 0, 2088971, 0, 0));
		long deadline = System.currentTimeMillis() + 10000;
		while (!board.eng_generateAIMove_Continue()) {
			assertTrue("the search ends", System.currentTimeMillis() < deadline);
		}
		int[] best = board.eng_getMoveData(-1);
		assertArrayEquals(new int[] {sq("h5"), sq("f7")}, Arrays.copyOf(best, 2));
		assertTrue(board.eng_playUserMove(setup(best, 1)));
		// State 2 is what the engine gives for this mate by white.
		assertEquals(2, board.eng_testGameState());
	}

	@Test
	public void aFinishedGameExportsItsPgnAndUpdatesTheRatings() throws Exception {
		double[] mean = new double[2], kAverage = new double[2];
		int[] base = {1500, 1600}, kFactor = {32, 16};
		// A game still in progress returns -1, and base is not updated.
		assertEquals(-1, board.eng_getELO(mean, base, kAverage, kFactor));
		assertArrayEquals(new int[] {1500, 1600}, base);
		play("f2f3 e7e5 g2g4 d8h4");
		assertEquals("Qh4#", new String(board.eng_getCurrentMoveText(), ISO_8859_1));

		int length = board.eng_exportPGN(nul("Caf\u00e9 Open"), nul("Here"), nul("2024.01.02"), nul("1"),
				nul("Alice"), nul("Bob"), nul("a short game"));
		File pgn = new File(dir, "game.pgn");
		// The returned length is the size of the file game.pgn written into the game's directory.
		assertEquals(pgn.length(), length);
		String text = new String(Files.readAllBytes(pgn.toPath()), ISO_8859_1);
		for (String part : new String[] {"[Event \"Caf\u00e9 Open\"]", "[Site \"Here\"]", "[Date \"2024.01.02\"]",
				"[Round \"1\"]", "[White \"Alice\"]", "[Black \"Bob\"]", "[Result \"0-1\"]",
				"1. f3 e5 2. g4 Qh4#", "{a short game}"}) {
			assertTrue(part + " in " + text, text.contains(part));
		}
		assertTrue(text.trim().endsWith("0-1"));

		// Expected white score 1/(1+10^0.25) ≈ 0.3599; white 1500 - 32*0.3599 ≈ 1488.48 becomes
		// 1488, and black 1600 + 16*0.3599 ≈ 1605.76 becomes 1606, so the ratings are rounded to
		// the nearest whole number.
		assertEquals(1488, board.eng_getELO(mean, base, kAverage, kFactor));
		double expected = 1 / (1 + Math.pow(10, 100 / 400.0));		// white's expected score
		assertArrayEquals(new double[] {expected, 1 - expected}, mean, 1e-6);
		assertArrayEquals(new double[] {32 * (0 - expected), 16 * (1 - (1 - expected))}, kAverage, 1e-6);
		assertArrayEquals(new int[] {1488, 1606}, base);

		// A directory that does not exist still lets a game start, but the export then returns -1.
		assertTrue(board.eng_initNewGame(1, 0, 0, 0, 0, 0, nul(dir.getAbsolutePath() + "/missing/")));
		play("f2f3 e7e5 g2g4 d8h4");
		assertEquals(-1, board.eng_exportPGN(nul("E"), nul("S"), nul("2024.01.02"), nul("1"), nul("W"), nul("B"), nul("")));
	}
}
