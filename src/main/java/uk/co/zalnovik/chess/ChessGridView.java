/*
 * Renders an 8x8 chess board inside a 10x10 grid of square IDs and turns taps and D-pad keys into
 * moves. Every move, search and game-state query goes to a native engine through the eng_ methods.
 * selectPieceFromPointer and onKeyDown pick a legal move and animate it, and gameSpecificMakeMove
 * commits it. findAIMove searches for CPU and hint moves on a background thread that posts
 * MESSAGE_CHESS_AI_MOVE_FOUND, and playAIMove then converts and animates the result. A 200 ms
 * timer task advances mTimeIntoMove, stops overdue searches and detects loss on time, while
 * refreshBoardState redraws the board and panels from engine state after each change.
 */
package uk.co.zalnovik.chess;

import android.content.Context;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import org.apache.http.util.EncodingUtils;

import uk.co.zalnovik.fireballUI.GridBaseView3;
import uk.co.zalnovik.fireballUI.GridSquareBase;

/**
 * The search flags m_aiThinking, m_aiForceStop, m_abandonSearch and m_currentAIThread are shared
 * between the UI thread and the search thread. They are volatile, and the search thread takes this
 * view's own monitor whenever it sets or clears them.
 */
public class ChessGridView extends GridBaseView3 {

	// Messages sent to the activity handler.
	public static final int	MESSAGE_CHESS_GAME_OVER = 101;
	public static final int	MESSAGE_CHESS_MATCH_OVER = 102;
	public static final int	MESSAGE_CHESS_PIECE_SFX = 103;
	public static final int	MESSAGE_CHESS_READY_FOR_ACTION = 104;
	public static final int	MESSAGE_CHESS_AI_MOVE_FOUND = 105;
	public static final int	MESSAGE_CHESS_REQUEST_PROMOTION = 106;
	public static final int	MESSAGE_CHESS_MATE_SFX = 107;
	public static final int	MESSAGE_CHESS_ENPASSANT = 108;
	public static final int	MESSAGE_CHESS_CASTLING = 109;
	public static final int	MESSAGE_CHESS_REFRESH_ACTION_BAR = 110;
	public static final int	MESSAGE_CHESS_FINISH_GAME = 111;
	public static final int	MESSAGE_CHESS_CPU_ACCEPTS = 112;
	public static final int	MESSAGE_CHESS_CPU_REJECTS = 113;
	public static final int	MESSAGE_CHESS_CPU_OFFERS_DRAW = 114;
	public static final int	MESSAGE_CHESS_CPU_OFFERS_RESIGN = 115;

	// Move types
	private static final int ANIMATION_TYPE_STANDARD = 0;
	/**
	 * A hint type in m_animateMoveType means gameSpecificMakeMove never commits the move, and
	 * gameSpecificGetNextAnimation inserts one pause before the hint is shown.
	 */
	private static final int ANIMATION_TYPE_HINT = 1;

	//---------------------------------------------------------------------------------------------
	// Important Member Variables
	//---------------------------------------------------------------------------------------------
	public int					mMoveData[] = new int[16];
	/**
	 * Raw save-file move records, allocated in initView at 21600 bytes: 1200 moves of 18 bytes
	 * each, the most RestoreSavedGame accepts. In each record, bytes 0-4 and 7-14 hold the low
	 * byte of history slots 0-4 and 7-14. Bytes 5-6 hold slot 6, low byte first, and bytes 15-17
	 * hold slot 5 as a sign-and-magnitude score.
	 */
	public byte[]				mMoveHistory;
	/**
	 * Squares of the last piece move, set by refreshBoardState. They are -1 when no last move is
	 * shown: in a demo, with aids off on an active board, or after a resignation.
	 */
	public int					mLastMoveSquare1 = -1;
	public int					mLastMoveSquare2 = -1;
	/**
	 * D-pad cursor position on the board, each coordinate 1..8. The square ID is
	 * (m_selectorY+1)*10 + m_selectorX, so the starting 4,4 is square 54.
	 */
	public int					m_selectorX;
	public int					m_selectorY;
	/**
	 * True while a pro-mode move with confirmation is shown on the board but not committed.
	 * refreshBoardState then treats the other side as the effective player and shows a confirm
	 * button.
	 */
	public boolean				m_moveNeedsConfirming = false;
	/**
	 * Set around the preview redraw in gameSpecificMakeMove so that updateTimerText leaves the
	 * clocks alone while the engine briefly holds the unconfirmed move.
	 */
	public boolean				m_tempBlockTimerUpdate = false;
	public boolean				m_EndGameAnim_InProgress = false;

	/**
	 * Index 0 is white and 1 is black, each PLAYER_HUMAN or PLAYER_CPU. The sum gives the mode: 0
	 * is two humans, 1 is one human against the CPU, and 2 is a demo.
	 */
	public int					m_playerType[] = new int[2];
	public int					m_AIStrength;
	public int					m_AIStyle;
	public int					m_AIType;
	public int					m_handicap;
	/**
	 * Per-side game clock in milliseconds. 0 means no game limit, so that side's clock counts up
	 * instead of down, and thinking time comes from the untimed formula.
	 */
	public int					m_gameTimers[] = new int[2];
	/**
	 * Per-move limits in milliseconds, converted from seconds in setUpNewMatch and passed to
	 * eng_initNewGame.
	 */
	public int					m_moveTimers[] = new int[2];
	/**
	 * Outcome decided by the timer rather than by the engine's game-state test, such as a win on
	 * time, and EGameContinues otherwise. getGameOverState reports it only while
	 * m_gameTestGameState is EGameContinues.
	 */
	public int					m_gameCompleted;
	/**
	 * Milliseconds already spent on the current move before a pause or a restore. The timer task
	 * adds it to the time elapsed since mStartTime.
	 */
	public int					m_gameElapsedTimeHangover;
	/**
	 * A value of 1 blocks hints in findAIMove. Any value other than 0 hides threat highlights and
	 * the thinking display. setUpNewMatch drops the handicap for any positive value.
	 */
	public int					m_ProMode;
	public int					m_GameID;
	public int					m_StatsLogged;

	/**
	 * ASCII bytes of the engine path given to initView. They are copied into the 400-byte
	 * m_engineFilePathPersist passed to eng_initNewGame, and the bytes after the path stay zero.
	 */
	public byte[]				m_engineFilePath;
	public byte[]				m_engineFilePathPersist = new byte[400];

	/**
	 * Last result of eng_testGameState. It is refreshed after each committed move, rewind,
	 * restore, offer response and new game.
	 */
	public int					m_gameTestGameState = 0;

	// Move being animated / played
	public int[]				m_animateMoveInfo;
	public int					m_animateMoveType;
	/**
	 * Count from the most recent eng_generateLegalMoves call. The pointer and key handlers read
	 * eng_getMoveData from index 0 up to this count.
	 */
	public int					m_currentLegalMoveCount;

	// Hint
	public int					m_hintSquare1;
	public int					m_hintSquare2;
	/**
	 * Hint type 0 can reuse a hint already found. Type 1 is the tutor. Type 2 is a long search at
	 * strength 30 with a 72 s limit. Any other value searches at strength 3.
	 */
	public int					m_hintType;

	private Random				mRandom = new Random();

	/**
	 * Runs mUpdateTimeTask. cleanUpGridBaseView nulls both, and after that startTimer and
	 * stopTimer no longer touch them.
	 */
	private Handler				mTimerHandler = new Handler();
	public long					mStartTime = 0;				// Used for CPU timing
	/**
	 * Milliseconds the side to move has used. Only the timer task advances it, and it is zeroed
	 * when a move is committed. Every thinking-time check and every recorded move time uses this
	 * clock.
	 */
	public long					mTimeIntoMove = 0;
	/**
	 * Compared against mTimeIntoMove. Once the timer task sees mTimeIntoMove reach it during a CPU
	 * or hint search, the search is forced to stop.
	 */
	public long					mTargetThinkingTime = 0;	// in Milliseconds.
	/**
	 * Value of mTimeIntoMove when the mid-search move was last drawn. findAIMove sets it to -1000
	 * so the first redraw can happen as soon as the clock passes 0.
	 */
	public long					mlastMidThinkUpdateTime;

	public boolean				m_boardLocked = true;		// Lock interaction while animating to new screen etc

	// Internal values
	private ImageButton			m_undoButton = null;
	private Button				m_menuButton = null;
	private Button				m_confirm1 = null;
	private Button				m_confirm2 = null;
	private ImageButton			m_endGameButton = null;
	/**
	 * Fifteen captured-piece slots per panel. refreshBoardState fills array 2 with captured white
	 * pieces and array 1 with captured black pieces.
	 */
	private ImageView[]			m_takenArray1 = null;
	private ImageView[]			m_takenArray2 = null;
	private float				m_menuButtonTextSize = 1.0F;

	public int					m_targetScore;

	// Match/Player Setting
	private boolean				m_showAids;
	private boolean				m_showThreats;
	private boolean				m_showThinking;
	private boolean				m_confirmMoves;
	private boolean				m_flippedBoard;	
	/**
	 * In two-player games, mode 2 draws black pieces rotated 180 degrees and mode 3 rotates every
	 * piece while black is the effective player. Mode 1 makes black use the second confirm button.
	 */
	private int					m_flippedPiecesMode;
	private boolean				m_hideUndo;
	private boolean				m_coords;
	/**
	 * A board shown for viewing only. Taps and keys are ignored, the last move is highlighted even
	 * with aids off, and onSizeChangedSpecific makes the view unfocusable.
	 */
	private boolean				m_inactiveBoard;

	// Tutor Setting
	private int					m_tutorLevel; // 0=auto, 1-8 fixed
	private ImageView			m_check1;
	private ImageView			m_check2;
	private TextView			m_timerText1;
	private TextView			m_timerText2;
	private LinearLayout		m_info1;
	private LinearLayout		m_info2;
	private ImageView			m_thinkingAnim;
	private ImageView			m_thinkingAnim_Teach;
	/**
	 * Background choice in refreshBoardState: values 0..11 pick a specific board image, and any
	 * other value uses board_13.
	 */
	private int					m_boardType;
	/**
	 * Index into pieceArray, 0..6, choosing the piece image set for the board and the
	 * captured-piece panels.
	 */
	private int					m_pieceType;
	/**
	 * Lets a CPU move carry a draw or resign offer. The offer is never enabled for hints or demos.
	 */
	private boolean				m_allowCPUDrawResign;

	/**
	 * True from findAIMove until the search thread finishes. UI-side code reads it to decide
	 * whether eng_generateAIMove_Abandon is needed.
	 */
	public volatile boolean		m_aiThinking = false;
	/**
	 * A force stop ends the search loop but still lets the thread post its best move. An abandon
	 * ends the loop and suppresses the result.
	 */
	public volatile boolean		m_aiForceStop = false;			// Should we stop this thread now?
	public volatile boolean		m_abandonSearch = false;		// Abandon the search, decision no longer needed.
	/**
	 * Cleared when a hint starts, so gameSpecificGetNextAnimation inserts its pause exactly once.
	 */
	public boolean				m_animateHintPauseDone;
	/**
	 * True while the teacher sprite flies to the hint square. isHintThinkingInProgress stays true
	 * until the animation listener clears it.
	 */
	public boolean				m_tutorMoving = false;
	/**
	 * The search thread whose result is wanted. Replacing or nulling it tells an older thread to
	 * stop looping and not post its result.
	 */
	private volatile Thread		m_currentAIThread = null;

	//---------------------------------------------------------------------------------------------
	// GRID
	//---------------------------------------------------------------------------------------------
	public final static int	practiceLevel = 1;
	public final static int	practiceType  =	4352;
	public final static int	practiceStyle = 61865984;

	//---------------------------------------------------------------------------------------------
	// AI LEVELS
	//---------------------------------------------------------------------------------------------

	public final static int	levels_difficultyArray[] =	{	1,	1,	2,	3, 2,  6, 10, 15, 15, 17, 23, 30};	// HIGH NUMBERS = STRONGER
	/**
	 * The three level arrays are parallel, with one entry per CPU level 0..11. findAIMove
	 * identifies the current level by matching all three against m_AIStrength, m_AIStyle and
	 * m_AIType.
	 */
	public final static int	levels_typeArray[] =		{	256,	256,	256,	256,	256,	256,	256,	256,	257,	2088971,	2088971,	2088971};
	public final static int	levels_styleArray[] =		{	practiceStyle,	39845888,	35651584,	35651584,	2103424,	2103328,	1054720,	1054720,	6144,	6144,	6144,	6144};
	/**
	 * Search strength for each tutor level 1..8, read at m_tutorLevel-1. Index 6 (16) is the
	 * boosted tutor strength and index 4 (12) is the fallback when no CPU level matches.
	 */
	public final static int	levels_fixedTutorLevel[] =	{   4,   6,  8,   10, 12, 14, 16, 21 };
	/**
	 * Maps a matched CPU level 0..11 to an index into levels_fixedTutorLevel. For example, level 9
	 * maps to index 5, which is strength 14.
	 */
	public final static int	levels_autoTutorLevelIndex[] =	{   0,   1, 1,    2,  3, 3,  3,  4,  4,  5,  6, 6 };

	//---------------------------------------------------------------------------------------------
	// DRAWABLES
	//---------------------------------------------------------------------------------------------
	
	public final static int[]	coords_Number =		{R.drawable.coords_1,R.drawable.coords_2,R.drawable.coords_3,R.drawable.coords_4,R.drawable.coords_5,R.drawable.coords_6,R.drawable.coords_7,R.drawable.coords_8};
	/**
	 * refreshBoardState reads letters as coords_Letter[8-x] and numbers as coords_Number[y-2], for
	 * board column x and row y.
	 */
	public final static int[]	coords_Letter =		{R.drawable.coords_a,R.drawable.coords_b,R.drawable.coords_c,R.drawable.coords_d,R.drawable.coords_e,R.drawable.coords_f,R.drawable.coords_g,R.drawable.coords_h};
	
	/**
	 * Indexed by engine piece code, which is the piece type plus its colour: white pawn is 0,
	 * black pawn 1, and so on up to black king at 11.
	 */
	public final static int[]	pieceImages_orig =	{R.drawable.wp,R.drawable.bp,R.drawable.wn,R.drawable.bn,R.drawable.wb,R.drawable.bb,R.drawable.wr,R.drawable.br,R.drawable.wq,R.drawable.bq,R.drawable.wk,R.drawable.bk};
	public final static int[]	pieceImages_alt =	{R.drawable.wp_alt,R.drawable.bp_alt,R.drawable.wn_alt,R.drawable.bn_alt,R.drawable.wb_alt,R.drawable.bb_alt,R.drawable.wr_alt,R.drawable.br_alt,R.drawable.wq_alt,R.drawable.bq_alt,R.drawable.wk_alt,R.drawable.bk_alt};
	public final static int[]	pieceImages_alt2 =	{R.drawable.wp3,R.drawable.bp3,R.drawable.wn3,R.drawable.bn3,R.drawable.wb3,R.drawable.bb3,R.drawable.wr3,R.drawable.br3,R.drawable.wq3,R.drawable.bq3,R.drawable.wk3,R.drawable.bk3};
	public final static int[]	pieceImages_alt3 =	{R.drawable.wp_04,R.drawable.bp_04,R.drawable.wn_04,R.drawable.bn_04,R.drawable.wb_04,R.drawable.bb_04,R.drawable.wr_04,R.drawable.br_04,R.drawable.wq_04,R.drawable.bq_04,R.drawable.wk_04,R.drawable.bk_04};
	public final static int[]	pieceImages_xmas = 	{R.drawable.wp_05,R.drawable.bp_05,R.drawable.wn_05,R.drawable.bn_05,R.drawable.wb_05,R.drawable.bb_05,R.drawable.wr_05,R.drawable.br_05,R.drawable.wq_05,R.drawable.bq_05,R.drawable.wk_05,R.drawable.bk_05};
	public final static int[]	pieceImages_alt4 =	{R.drawable.wp_06,R.drawable.bp_06,R.drawable.wn_06,R.drawable.bn_06,R.drawable.wb_06,R.drawable.bb_06,R.drawable.wr_06,R.drawable.br_06,R.drawable.wq_06,R.drawable.bq_06,R.drawable.wk_06,R.drawable.bk_06};
	public final static int[]	pieceImages_alt5 =	{R.drawable.wp_07,R.drawable.bp_07,R.drawable.wn_07,R.drawable.bn_07,R.drawable.wb_07,R.drawable.bb_07,R.drawable.wr_07,R.drawable.br_07,R.drawable.wq_07,R.drawable.bq_07,R.drawable.wk_07,R.drawable.bk_07};
	
	/**
	 * Selected by m_pieceType. Every set follows the same 12-entry order.
	 */
	public final static int[][]	pieceArray = { pieceImages_orig,pieceImages_alt,pieceImages_alt2,pieceImages_alt3,pieceImages_xmas,pieceImages_alt4,pieceImages_alt5 };

	/**
	 * The move the running search currently favours, from eng_getMoveData(-1), and the one drawn
	 * before it. The timer task clears the old squares before marking the new ones, and cancelling
	 * a long hint keeps mMidThinkMove_Prev as the hint.
	 */
	public int[] mMidThinkMove;
	public int[] mMidThinkMove_Prev;

	//---------------------------------------------------------------------------------------------
	// Game Over State
	//---------------------------------------------------------------------------------------------
	public final static int	EGameContinues = 0;
	public final static int	EGameInvalid = 1;
	public final static int	EGameOppWin = 3;
	public final static int	EGameWhiteResigned = 8;
	public final static int	EGameBlackResigned = 9;
	public final static int	EGameWhiteWinOnTime = 6;
	public final static int	EGameBlackWinOnTime = 7;
	/**
	 * EGameHomeWin equals EGameWhiteWin (2) and EGameOppWin equals EGameBlackWin (3), so checks
	 * against either name behave the same.
	 */
	public final static int	EGameHomeWin = 2;
	public final static int	EGameWhiteWin = 2;
	public final static int	EGameBlackWin = 3;
	
	/**
	 * Every draw code lies in 10..15, and userDrawVsAI accepts each of them.
	 */
	public final static int	EGameDraw = 15;
	public final static int	EGameDraw50Move = 11;
	public final static int	EGameDrawNoEnoughPieces = 10;
	public final static int	EGameDrawRepeat = 12;
	public final static int	EGameDrawAgreed = 14;
	public final static int	EGameStaleMateDraw = 13;
	
	//---------------------------------------------------------------------------------------------------------------
	// Piece Types as used by the engine.
	//---------------------------------------------------------------------------------------------------------------

	// Chess Pieces 
	public final static int KWhite           = 0;
	/**
	 * A piece code is its type plus its colour, so odd codes are black. refreshBoardState and the
	 * animation listener use piece%2 to tell the colours apart.
	 */
	public final static int KBlack           = 1;
	public final static int KPawn            = 0;
	public final static int KKnight          = 2;
	public final static int KBishop          = 4;
	public final static int KRook            = 6;
	public final static int KQueen           = 8;
	public final static int KKing            = 10;
	public final static int KNullPiece       = 12;
	public final static int KEmpty           = 16; // No piece present on square.
	public final static int KEdge            = 32;
	public final static int KIllegalPc       = 99;
	/**
	 * playUserResignMove puts this in slot 2 of a resign record. refreshBoardState finds it in
	 * slot 3 of the history entry and then skips the last-move highlight.
	 */
	public final static int KResign          = 34;
	public final static int KTimeOut         = 35;


	//---------------------------------------------------------------------------------------------
	// Player Types.
	//---------------------------------------------------------------------------------------------
	public final static int	PLAYER_HUMAN = 0;
	/**
	 * isSinglePlayerGame and isTwoPlayerGame add these 0 and 1 values together to tell the game
	 * mode.
	 */
	public final static int	PLAYER_CPU = 1;

	//---------------------------------------------------------------------------------------------------------------
	// Engine Player Choices
	//---------------------------------------------------------------------------------------------------------------

	public final static int	EPC_IllegalStage         = 0;
	/**
	 * Stage values returned by eng_getGameStage. DrawOffer and ResignOffer mean the human must
	 * answer the offer before any piece can move.
	 */
	public final static int	EPC_GameContinues        = 1;
	public final static int	EPC_DrawOffer            = 2;
	public final static int	EPC_ResignOffer          = 3;
	public final static int	EPC_GameOver             = 4;

	//---------------------------------------------------------------------------------------------
	// Save Game Versions
	//---------------------------------------------------------------------------------------------

	public final static byte SAVE_VERSION_NUMBER_GAME = 5;

	public final static int	MAX_BOARD_SQUARES = 64;

	//---------------------------------------------------------------------------------------------
	// Board layout: square IDs and cell sizes
	//---------------------------------------------------------------------------------------------
	public short[][] basicBoardIDs_Reverse = {
			{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
			{-1, 21, 22, 23, 24, 25, 26, 27, 28, -1},
			{-1, 31, 32, 33, 34, 35, 36, 37, 38, -1},
			{-1, 41, 42, 43, 44, 45, 46, 47, 48, -1},
			{-1, 51, 52, 53, 54, 55, 56, 57, 58, -1},
			{-1, 61, 62, 63, 64, 65, 66, 67, 68, -1},
			{-1, 71, 72, 73, 74, 75, 76, 77, 78, -1},
			{-1, 81, 82, 83, 84, 85, 86, 87, 88, -1},
			{-1, 91, 92, 93, 94, 95, 96, 97, 98, -1},
			{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1}};
	/**
	 * Square IDs are row*10 + column, with rows 2..9, columns 1..8 and -1 for the border. This
	 * unflipped layout puts 98 at the top left, so screen direction runs opposite to ID order,
	 * which is why onKeyDown reverses the D-pad when m_flippedBoard is false.
	 */
	public short[][] basicBoardIDs = {
			{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
			{-1, 98, 97, 96, 95, 94, 93, 92, 91, -1},
			{-1, 88, 87, 86, 85, 84, 83, 82, 81, -1},
			{-1, 78, 77, 76, 75, 74, 73, 72, 71, -1},
			{-1, 68, 67, 66, 65, 64, 63, 62, 61, -1},
			{-1, 58, 57, 56, 55, 54, 53, 52, 51, -1},
			{-1, 48, 47, 46, 45, 44, 43, 42, 41, -1},
			{-1, 38, 37, 36, 35, 34, 33, 32, 31, -1},
			{-1, 28, 27, 26, 25, 24, 23, 22, 21, -1},
			{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1}};
	/**
	 * Cell sizes handed to defineGrid along with the IDs: the border ring is 8 units and each
	 * playing cell 58.
	 */
	public short[][] basicBoardEstateX_small = {
			{8, 58, 58, 58, 58, 58, 58, 58, 58, 8},
			{8, 58, 58, 58, 58, 58, 58, 58, 58, 8},
			{8, 58, 58, 58, 58, 58, 58, 58, 58, 8},
			{8, 58, 58, 58, 58, 58, 58, 58, 58, 8},
			{8, 58, 58, 58, 58, 58, 58, 58, 58, 8},
			{8, 58, 58, 58, 58, 58, 58, 58, 58, 8},
			{8, 58, 58, 58, 58, 58, 58, 58, 58, 8},
			{8, 58, 58, 58, 58, 58, 58, 58, 58, 8},
			{8, 58, 58, 58, 58, 58, 58, 58, 58, 8},
			{8, 58, 58, 58, 58, 58, 58, 58, 58, 8}};
	public short[][] basicBoardEstateY_small = {
			{8, 8, 8, 8, 8, 8, 8, 8, 8, 8},
			{58, 58, 58, 58, 58, 58, 58, 58, 58, 58},
			{58, 58, 58, 58, 58, 58, 58, 58, 58, 58},
			{58, 58, 58, 58, 58, 58, 58, 58, 58, 58},
			{58, 58, 58, 58, 58, 58, 58, 58, 58, 58},
			{58, 58, 58, 58, 58, 58, 58, 58, 58, 58},
			{58, 58, 58, 58, 58, 58, 58, 58, 58, 58},
			{58, 58, 58, 58, 58, 58, 58, 58, 58, 58},
			{58, 58, 58, 58, 58, 58, 58, 58, 58, 58},
			{8, 8, 8, 8, 8, 8, 8, 8, 8, 8}};
	/**
	 * The larger sizes (16 for the border, 96 per cell) replace the small tables when initView,
	 * reInitViewMidGame or swapSides get largerControls.
	 */
	public short[][] basicBoardEstateX = {
			{16, 96, 96, 96, 96, 96, 96, 96, 96, 16},
			{16, 96, 96, 96, 96, 96, 96, 96, 96, 16},
			{16, 96, 96, 96, 96, 96, 96, 96, 96, 16},
			{16, 96, 96, 96, 96, 96, 96, 96, 96, 16},
			{16, 96, 96, 96, 96, 96, 96, 96, 96, 16},
			{16, 96, 96, 96, 96, 96, 96, 96, 96, 16},
			{16, 96, 96, 96, 96, 96, 96, 96, 96, 16},
			{16, 96, 96, 96, 96, 96, 96, 96, 96, 16},
			{16, 96, 96, 96, 96, 96, 96, 96, 96, 16},
			{16, 96, 96, 96, 96, 96, 96, 96, 96, 16}};
	public short[][] basicBoardEstateY = {
			{16, 16, 16, 16, 16, 16, 16, 16, 16, 16},
			{96, 96, 96, 96, 96, 96, 96, 96, 96, 96},
			{96, 96, 96, 96, 96, 96, 96, 96, 96, 96},
			{96, 96, 96, 96, 96, 96, 96, 96, 96, 96},
			{96, 96, 96, 96, 96, 96, 96, 96, 96, 96},
			{96, 96, 96, 96, 96, 96, 96, 96, 96, 96},
			{96, 96, 96, 96, 96, 96, 96, 96, 96, 96},
			{96, 96, 96, 96, 96, 96, 96, 96, 96, 96},
			{96, 96, 96, 96, 96, 96, 96, 96, 96, 96},
			{16, 16, 16, 16, 16, 16, 16, 16, 16, 16}};

	//---------------------------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------------------------

	// Save Game String Conversion Methods.
	public static final int byteArrayToInt(byte [] b) {
		// Big-endian: b[0] keeps its sign and the other bytes are masked to unsigned. So {0,0,1,2}
		// gives 258 and {-1,-1,-1,-2} gives -2. It reverses intToByteArray for every int.
		return (b[0] << 24)
		+ ((b[1] & 0xFF) << 16)
		+ ((b[2] & 0xFF) << 8)
		+ (b[3] & 0xFF);
	}
	/**
	 * Writes the high byte first, so 258 becomes {0,0,1,2}. Every header field of a save file goes
	 * through this method.
	 */
	public static final byte[] intToByteArray(int value) {
		return new byte[] {
			(byte)(value >>> 24),
			(byte)(value >>> 16),
			(byte)(value >>> 8),
			(byte)value};
	}

	//---------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------

	private Runnable mUpdateTimeTask = new Runnable() {
		// Runs on the UI thread. startTimer schedules the first call, and each call reposts itself
		// 200 ms later only while the timer state is EGameContinues.
		public void run() {
			
			int pl = eng_getCurrentPlayer();
			
		    // Example: started at uptime 10000, now 13500, with 2000 ms carried over from before a
		    // pause, gives 5500 ms into the move. The engine gets the same value so its timer test
		    // sees it.
		    mTimeIntoMove   = SystemClock.uptimeMillis() - mStartTime + m_gameElapsedTimeHangover;
			eng_setTimeIntoMove(pl, (int)mTimeIntoMove);
			
			// eng_testTimerState judges the clocks only after the engine has been given the
			// updated time above.
			int timerState = eng_testTimerState();
			if (timerState == EGameContinues) {
				
				// Check if CPU (or a hint search) is overdue.
			    if ((isAIMove() || isHintThinkingInProgress()) && mTimeIntoMove>=mTargetThinkingTime) {
			    	// An overdue search is abandoned in the engine and told to stop, but
			    	// m_abandonSearch stays false, so the thread still posts its best move.
			    	if (m_aiThinking) {
						eng_generateAIMove_Abandon();
					}
					m_aiForceStop = true;
			    }

				// Check if the thinking anim is being show, and update the move.
				if ((m_showThinking && isAPieceMove() && m_ProMode == 0 &&
					  m_AIStrength >= 2 && isAIMove() && !m_aiForceStop && m_aiThinking && isSinglePlayerGame())  ||
					  (isHintThinkingInProgress() && m_hintType ==2 && !m_aiForceStop) ||
					  (isHintThinkingInProgress() && m_hintType ==1) 							// TEACHER
					) {
					
					// Three cases draw the move under consideration. The first is a CPU search at
					// strength 2 or more in a one-human game, with the thinking display on and pro
					// mode off. The second is a long hint (type 2) not yet stopped. The third is
					// any tutor search.
					int oldMoveData[] = mMidThinkMove;
					mMidThinkMove = eng_getMoveData( -1 ); // Current Player
					
					// Only updateDisplay if this is changed or at least a second later.
					boolean updateDisplay = mlastMidThinkUpdateTime + 1000 < mTimeIntoMove && mMidThinkMove != null;
					if (oldMoveData == null && mMidThinkMove != null) { // First time a move is visible, show it.
						updateDisplay = true;
					}
					
					if (updateDisplay) {
						mlastMidThinkUpdateTime = mTimeIntoMove;
						// eng_getMoveData(-1) may return null, or a from-square of -1, before the
						// search has a candidate. Such ticks change nothing on screen.
						if (mMidThinkMove !=null && mMidThinkMove[0] != -1) {
							// The previous candidate's squares are cleared back to plain. The
							// last-move highlight is then restored on any of them that was a
							// last-move square, so old thinking marks never linger.
							if (mMidThinkMove_Prev != null) {
								loadBaseImage(mMidThinkMove_Prev[0],-1,Config.ARGB_8888);
								loadBaseImage(mMidThinkMove_Prev[1],-1,Config.ARGB_8888);
								if (mLastMoveSquare1==mMidThinkMove_Prev[0] || mLastMoveSquare1==mMidThinkMove_Prev[1] ) {
									loadBaseImage(mLastMoveSquare1,R.drawable.highlight_last_move, Config.ARGB_8888);
								}
								if (mLastMoveSquare2==mMidThinkMove_Prev[0] || mLastMoveSquare2==mMidThinkMove_Prev[1] ) {
									loadBaseImage(mLastMoveSquare2,R.drawable.highlight_last_move, Config.ARGB_8888);
								}
							}
							mMidThinkMove_Prev = mMidThinkMove;
							
							// The tutor marks only the from-square, with the hint highlight. Other
							// searches clear both squares first and then mark them with the
							// thinking image.
							if (isHintThinkingInProgress() && m_hintType == 1) {
								loadBaseImage(mMidThinkMove[0],-1,Config.ARGB_4444);
								loadBaseImage(mMidThinkMove[0],R.drawable.highlight_hint, Config.ARGB_4444); // Reload again to fix Alpha			
							} else {
								loadBaseImage(mMidThinkMove[0],-1,Config.ARGB_8888);
								loadBaseImage(mMidThinkMove[1],-1,Config.ARGB_8888);
								loadBaseImage(mMidThinkMove[0],R.drawable.ai_thinking, Config.ARGB_8888);
								loadBaseImage(mMidThinkMove[1],R.drawable.ai_thinking, Config.ARGB_8888);
							}
						}
					}
				}
				
				// Refresh in 0.2 seconds
				 updateTimerText(false);
				 mTimerHandler.postDelayed(this, 200);
				 
			} else if (timerState == EGameWhiteWinOnTime || timerState == EGameBlackWinOnTime ) {
				
				// Loss on time: the search is abandoned so no result is posted, the clock stops
				// and is not rescheduled, and the game-over message follows after 200 ms.
				if (m_aiThinking) {
					eng_generateAIMove_Abandon();
				}
				m_abandonSearch = true;

				 updateTimerText(false);
				 stopTimer();
				 // Stored so that getGameOverState and updateTimerText see the time result.
				 // updateTimerText then shows the losing side's clock as 0:00.
				 m_gameCompleted = timerState;
				 refreshBoardState(false);
				 mActivityHandler.sendMessageDelayed( mActivityHandler.obtainMessage(MESSAGE_CHESS_GAME_OVER), 200);
			}
			
		}
	};

	// Called when the teacher's move animation ends: highlight the hint square and pulse the piece.
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		// m_tutorMoving is cleared first so isHintThinkingInProgress turns false. The hint square
		// is then highlighted, marked as animated and given an alpha animation. In two-player
		// games the piece's rotation follows the flipped-pieces mode: the side to move decides for
		// mode 3 and the piece's colour for mode 2.
		public void onAnimationEnd(Animation animation) {
			m_tutorMoving = false;
			loadBaseImage(m_hintSquare1, R.drawable.highlight_hint, Config.ARGB_4444);
			setBeingAnimated_SquareID(m_hintSquare1);
			setupAnimation_Alpha(255, 56, ANIMATION_FRAME_BASE, 30, -1, 10, true);
			int player = eng_getCurrentPlayer();
			int piece = eng_getPieceOnBoard(m_hintSquare1);
			getSquare(m_hintSquare1).floaterRotation = 0.0f;
			if (isTwoPlayerGame()) {
				if (player==1 && m_flippedPiecesMode ==3) {
					getSquare(m_hintSquare1).floaterRotation = 180.0f;
				} else if ((piece%2)==1 && m_flippedPiecesMode ==2) {
					getSquare(m_hintSquare1).floaterRotation = 180.0f;
				}
			}
			invalidateThisView();
			if (mActivityHandler != null) {
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_REFRESH_ACTION_BAR));
			}
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	};

	/**
	 * All three constructors only pass their arguments to the base class. The view is not usable
	 * until initView sets up the grid and the engine.
	 */
	public ChessGridView(Context context) {
		super(context);
	}

	public ChessGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ChessGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Native methods backed by the chess-engine library that initEngine loads. The history,
	 * current player and legal-move list they read and change are all held on the engine side.
	 */
	public native int eng_testGameState();
	public native int eng_testTimerState();
	public native int eng_getGameStage();
	public native boolean eng_getInCheck();
	public native byte[] eng_getCurrentMoveText();
	
	public native int eng_getELO( double mean[], int eloBase[], double KAverage[], int kFactor[] );
	public native int eng_exportPGN(
			byte eventName_ISO8859_1_Null_Term[],
			byte siteName_ISO8859_1_Null_Term[],
			byte dateString_In_YYYY_MM_DD[],
			byte roundString_1_Index[],
			byte white_ISO8859_1_Null_Term[],
			byte black_ISO8859_1_Null_Term[],
			byte extras_ISO8859_1_Null_Term[] );

	public native boolean eng_initNewGame(int seed, int handicap, int gameTimeLimitWhite, int gameTimeLimitBlack,
										  int moveTimeLimitWhite, int moveTimeLimitBlack, byte[] engineFilePath);

	/**
	 * History entries use the engine layout. Slot 6 is the move's time in seconds and slot 5 its
	 * score, as SaveCurrentGame and updateTimerText read them.
	 */
	public native int[] eng_getMoveFromHistory( int moveNumber );
	public native int[] eng_getIsMoveLegalModifiedMove();
	
	public native boolean eng_isMoveLegal( int moveData[] );
	
	/**
	 * Takes the play layout. Slots 0 and 1 are the from-square and to-square, 2 the promoted or
	 * special piece, 3 the seconds spent, 4-9 the flags (5 draw offer, 6 resign, 8 accept, 9
	 * reject), 10 the side to move and 11 the score.
	 */
	public native boolean eng_playUserMove(int moveData[]);
	public native void eng_playAIMove();

	public native int eng_getTimerMode( int chessPlayer );
	public native int eng_getTimeRemaining( int chessPlayer );
	public native int eng_setTimeIntoMove( int chessPlayer, int timeIntoMove );

	public native int eng_getCurrentPlayer( );
	public native int eng_getTotalMovesInHistory();
	public native int eng_getCurrentMoveInHistory();
	public native int eng_getNextPieceMoveInHistory(int moveNumber);
	public native int eng_getPreviousPieceMoveInHistory(int moveNumber);
	public native void eng_jumpToGivenMove(int moveNumber);
	public native void eng_rewindSingleMove( );

	public native int eng_numDrawResignOffers();
	public native int eng_getPiecesCaptured( int chessPiece );
	public native int eng_processThreatenedPieces();
	public native int eng_getThreatenedPiece( int square );
	
	public native void eng_setEvaluationFromMoveScore(int player, int score);
	/**
	 * Index i reads legal move i from the last eng_generateLegalMoves call. Index -1 reads the
	 * search's move for the side to move.
	 */
	public native int[] eng_getMoveData( int moveIndex );
	public native int eng_getPieceOnBoard(int i);
	public native int eng_generateLegalMoves();
	/**
	 * The search thread in findAIMove calls Start once and then Continue until Continue returns
	 * true. Abandon is called from the UI side.
	 */
	public native boolean eng_generateAIMove_Start(int difficulty, int style, int type, int enable_draw_resign_offer, int for_hint);
	public native boolean eng_generateAIMove_Continue();
	public native boolean eng_generateAIMove_Abandon();
	
	
	/**
	 * Starts a background search for the CPU's move or for a human hint. It returns true when a
	 * search was started or a stored hint is replayed. Hints never run in pro mode or on the CPU's
	 * turn. When done, the thread posts MESSAGE_CHESS_AI_MOVE_FOUND unless it was abandoned or
	 * replaced, and playAIMove reads the result through eng_getMoveData(-1).
	 */
	public boolean findAIMove( boolean isHint, int typeOfHint, boolean allowBoost ) {
		if (m_ProMode == 1 && isHint)
		{
			return false;
		}
		
		boolean success = false;

		m_tutorMoving = false;
		
		// A second call while a search is running only logs this. The newer thread takes over
		// m_currentAIThread, and the older one stops at its next loop check without posting.
		if (m_aiThinking) {
			Log.e("AI","-------- AI ALREADY THINKING!!!!!!! -------  ");
		}
		
		// Look for legal moves for CPU players OR accept hints.
		if (isAIMove() || (!isAIMove() && isHint)) {
			
			// Defaults for both branches: a 1 s target, no hint animation type, and no mid-search
			// move drawn yet.
			m_animateMoveType = ANIMATION_TYPE_STANDARD;
			mTargetThinkingTime = 1000;
			mlastMidThinkUpdateTime = -1000;
			mMidThinkMove_Prev = mMidThinkMove = null; // Initially no thoughts to display.
			
			int tmp_AIStrength;
			int tmp_AIStyle;
			int tmp_AIType;
			
			if (isHint) {
				if (isAIMove()) {
					Log.e("AI","-------- HINT ON COMPUTER TURN!!!!!!! -------  ");
					return success;
				}
								
				m_hintType = typeOfHint;
				
				// A normal hint asked for again, with squares already known, replays the engine's
				// stored move at once without a new search, as long as that move is still a plain
				// piece move.
				if ( m_hintSquare1 != -1 && m_hintSquare2 != -1 && m_hintType == 0 ) {
					m_animateMoveInfo = eng_getMoveData( -1 ); // current player
					if (isAPieceMove_MOVE_DATA(m_animateMoveInfo)) {
						
						// Do animation straight away
						refreshBoardState(true);
						
						m_animateHintPauseDone = false;
						m_animateMoveType = ANIMATION_TYPE_HINT;
						
						m_aiThinking = false;
						m_aiForceStop = false;
						if (mActivityHandler != null) {
							mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_AI_MOVE_FOUND));
						}
						m_abandonSearch = false;

						return true;
					}
				}
				m_hintSquare1 = m_hintSquare2 = -1; // otherwise on next hint it flashes on a square found incorrectly earlier.				

				// Tutor strength. Two-player games use the fixed tutor level, with index 6 (16)
				// when the level is auto. Against the CPU, an auto tutor or a normal hint looks up
				// the CPU level: strength 3, style 35651584, type 256 is level 3, which gives
				// index 2 and strength 8. A boost then lifts any strength under 21 to 16.
				if (m_hintType == 0 || m_hintType == 1) {
					if (isTwoPlayerGame()) {
						tmp_AIStrength = levels_fixedTutorLevel[ (m_tutorLevel==0)?(6):(m_tutorLevel-1) ];
					} else {
						int tutorStrength;
						if (m_tutorLevel == 0 || m_hintType == 0) { // AUTO
							// Match the current CPU level to pick the tutor strength.
							int matchingLevel = -1;
							for (int n=0; n<levels_difficultyArray.length; n++) {
								if (m_AIStrength == levels_difficultyArray[n] &&
									m_AIStyle == levels_styleArray[n] &&
									m_AIType == levels_typeArray[n]) {
									matchingLevel = n;
									break;
								}
							}
							tutorStrength =
								(matchingLevel==-1) ?  levels_fixedTutorLevel[ 4 ] :
												levels_fixedTutorLevel[ levels_autoTutorLevelIndex[matchingLevel] ];

						} else {
							// Normal Fixed Levels
							tutorStrength = levels_fixedTutorLevel[ m_tutorLevel-1 ];
						}
						
						tmp_AIStrength = (allowBoost && tutorStrength<21) ? levels_fixedTutorLevel[ 6 ] : tutorStrength;
					}
				} else {
					// Long hints search at strength 30, and any other non-tutor hint type at
					// strength 3.
					tmp_AIStrength = (m_hintType == 2) ? 30 : 3;
				}
				
				// Passing true skips rebuilding the legal-move marks of a highlighted piece during
				// this redraw.
				refreshBoardState(true);
				m_animateHintPauseDone = false;
				m_animateMoveType = ANIMATION_TYPE_HINT;
				
				if (m_hintType == 0 || m_hintType == 2) { // Normal Thinking Anim
					m_thinkingAnim.setVisibility(View.VISIBLE);
					AnimationDrawable frameAnimation = (AnimationDrawable) m_thinkingAnim.getDrawable();
					if (frameAnimation != null) {
						frameAnimation.stop();
						frameAnimation.start();
					}
				} else {
					// The teacher sprite is two squares high and 98/120 of that wide, centred in
					// the view: with 60-pixel squares it is 98 by 120. The upside-down image is
					// used when black's pieces are flipped in a two-player game.
					if (m_thinkingAnim_Teach != null) {
						final int shortSize = (int)getSquare(55).sizeX;
						if (isTwoPlayerGame() && eng_getCurrentPlayer()==1 && (m_flippedPiecesMode ==2 || m_flippedPiecesMode ==3)) {
							m_thinkingAnim_Teach.setImageResource(R.drawable.src_teacher_anim1_u);
						} else {
							m_thinkingAnim_Teach.setImageResource(R.drawable.src_teacher_anim1);
						}
						m_thinkingAnim_Teach.setLayoutParams(
								new android.widget.FrameLayout.LayoutParams( (shortSize*2)*98/120, shortSize*2, android.view.Gravity.CENTER ));
						m_thinkingAnim_Teach.setVisibility(View.VISIBLE);
					
						AnimationDrawable frameAnimation = (AnimationDrawable) m_thinkingAnim_Teach.getDrawable();
						if (frameAnimation != null) {
							frameAnimation.stop();
							frameAnimation.start();
						}
					}
				}
				
				// Base budget: tutor-level timing for a fixed-level tutor, CPU-level timing in a
				// one-human game, and 20 s otherwise. The block below turns this budget into the
				// hint's own limit.
				if (m_tutorLevel >0 && m_hintType == 1) {
					setThinkingTime_BasedOnTutorLevel();
				} else if (isSinglePlayerGame() ) {
					setThinkingTime_BasedOnCPULevel();
				} else {
					mTargetThinkingTime = 20000;
				}

				final int player = eng_getCurrentPlayer();
				if (m_hintType == 2) {
					mTargetThinkingTime = 72000;
				} else {
					long hintTime;
					if (m_tutorLevel >0 && m_hintType == 1) {
						// The tutor gets at least 10 s, so half of it minus 4 s is at least 1 s.
						// For example, 12 s gives 2 s.
						if (mTargetThinkingTime<10000) {
							mTargetThinkingTime = 10000;
						}
						hintTime = (mTargetThinkingTime/2) - (4000);
					} else {
						// Example: a 10000 ms budget gives 1000 + 334 = 1334 ms.
						hintTime = ( 1000 + ( mTargetThinkingTime + 29) / 30 ); // 30th part, rounding up
					}
					
					// The strongest tutor level always gets 72 s, still subject to the clock cap
					// below.
					if (m_hintType == 1 && m_tutorLevel ==8) {
						hintTime = 72000;
					}
					
					// With a game timer, never use more than half of the remaining time.
					if (m_gameTimers[player] > 0) {
						mTargetThinkingTime = eng_getTimeRemaining( player )/2;
						if (mTargetThinkingTime > hintTime) {
							mTargetThinkingTime = hintTime;
						}
					} else {
						mTargetThinkingTime = hintTime;
					}
				}
				// The hint runs on the human's own move clock, so the limit is offset by the time
				// already used. The timer task compares it with mTimeIntoMove.
				mTargetThinkingTime += mTimeIntoMove;

				// Hints use the last CPU type with style 0, whatever the human's opponent settings
				// are.
				tmp_AIType = levels_typeArray[levels_typeArray.length-1];
				tmp_AIStyle = 0;

			} else {
				// A CPU move uses the match settings. Its target is measured from the start of the
				// move, because committing the previous move zeroed mTimeIntoMove.
				tmp_AIStrength = m_AIStrength;
				tmp_AIStyle = m_AIStyle;
				tmp_AIType = m_AIType;

				setThinkingTime_BasedOnCPULevel();
			}

			// Start CPU Thinking Thread
			m_aiThinking = true;		// Now Thinking!
			m_aiForceStop = false;
			m_abandonSearch = false;
			
			final int strength_final = tmp_AIStrength;
			final int style_final = tmp_AIStyle;
			final int type_final = tmp_AIType;

			// Draw and resign offers are allowed only for a real CPU move outside a demo, and only
			// when allowCPUDrawResign is on.
			final int resign_allowed = (!isHint && !isDemo() && m_allowCPUDrawResign) ? 1 : 0;
			final int for_hint = isHint ? 1 : 0;
			
			m_currentAIThread = new Thread() {
	            @Override
	            public void run() {
	            	synchronized (ChessGridView.this) {
	            		if (m_currentAIThread == this) {	// an abandon before the thread ran stays in force
	            			m_aiThinking = true;		// Now Thinking!
	            			m_aiForceStop = false;
	            			m_abandonSearch = false;
	            		}
	            	}
	    			
	    			// The player is read before the search starts, so the display hold below
	    			// checks that side's game timer.
	    			final int player = eng_getCurrentPlayer();
	    			
	            	eng_generateAIMove_Start(strength_final, style_final, type_final, resign_allowed, for_hint);
	            	// A busy loop: each Continue call does a slice of search and returns true when
	            	// finished. The loop also ends on a force stop, on an abandon, or when another
	            	// thread or null replaces m_currentAIThread.
	            	while (!eng_generateAIMove_Continue() && !m_aiForceStop && !m_abandonSearch && m_currentAIThread == this) {
	            	}
	            		
	            	// mTimeIntoMove advances only when the timer task runs, so the 600 ms hold is
	            	// measured on that clock. The hold ends early on a stop, an abandon or an
	            	// interrupt.
	            	long time = mTimeIntoMove;
	            	// Hold a little so the thinking display can be seen, only when no game timer is running.
	    	        if (m_AIStrength >= 2 && m_showThinking && m_ProMode == 0 &&
	    	            	m_gameTimers[player]==0 ) {
	    				while (mTimeIntoMove - time < 600 && !m_aiForceStop && !m_abandonSearch) {
	    					try { Thread.sleep(50);
	    					} catch(InterruptedException e) {
	    						break;
	    					}
	    				}
	    			}
					
	            	// A replaced thread leaves the flags to its successor. Otherwise thinking
	            	// ends, and the result is posted only if the search was not abandoned and this
	            	// thread is still current. After abandonAISearch nulls m_currentAIThread, the
	            	// flags still clear but nothing is posted.
	            	synchronized (ChessGridView.this) {
	            		// Once a newer search has started, the flags are its own.
	            		if (m_currentAIThread != this && m_currentAIThread != null) {
	            			return;
	            		}
						m_aiThinking = false;		// No Longer Thinking
		    			m_aiForceStop = false;
		    			
		    			if (mActivityHandler != null && !m_abandonSearch && m_currentAIThread == this) {
							mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_AI_MOVE_FOUND));
		    			}
		    			m_abandonSearch = false;
	            	}
	            }
	        };
	        m_currentAIThread.start(); // This thread ends quickly if exit is forced.
			
			success = true;
		}
		
		return success;
		
	}

/**
 * Writes m:ss into the side panels, for the side to move only or for both sides when force is set.
 * Nothing changes while m_tempBlockTimerUpdate is set.
 */
private void updateTimerText(boolean force) {
	if (!m_tempBlockTimerUpdate) {
		int currentPlayer = eng_getCurrentPlayer();
		for (int index=0; index<2; index++) {
			if (currentPlayer == index || force) {
				TextView timer = index==0?m_timerText1:m_timerText2;
				if (timer != null) {
					int seconds = 0;
					int minutes = 0;
					if (m_gameTimers[index] == 0) {	// Count-Up Mode
					   // Count-up mode: the side to move shows its running time rounded up to
					   // whole seconds, so 61500 ms shows 1:02. The other side shows the seconds
					   // stored in history slot 6 of the previous piece move, or 0:00 if there is
					   // none.
					   if (index == currentPlayer) {
					   	int totalSeconds = (int) ((mTimeIntoMove + 999)/1000);
					   	seconds = totalSeconds % 60;
					   	minutes = totalSeconds / 60;
					   } else {
						   int lastPlayerMove = eng_getPreviousPieceMoveInHistory(eng_getCurrentMoveInHistory());
						   if (lastPlayerMove >= 0) {
							   int move[] = eng_getMoveFromHistory(lastPlayerMove);
							   seconds = move[6] % 60;
							   minutes = move[6] / 60;
						   }
					   }
					} else { // Count down Timer
					   // +999 gives us the next highest second
					   int totalSeconds = (eng_getTimeRemaining(index) + 999)/1000;
					   // Example: 59001 ms remaining rounds up to 60 s and shows 1:00.
					   seconds = totalSeconds % 60;
					   minutes = totalSeconds / 60;
					}
	
					 // After a win on time, the losing side's clock always reads 0:00.
					 if (m_gameCompleted == EGameWhiteWinOnTime && index==1) {
						 seconds = minutes = 0;
					 } else if (m_gameCompleted == EGameBlackWinOnTime && index==0) {
						 seconds = minutes = 0;
					 }
	
					 // The text is set only when it changes, so the 200 ms ticks cause no redraw
					 // between seconds. In two-player games the second panel is also invalidated.
					 final CharSequence oldTime = timer.getText();
					 final CharSequence newTime = (seconds < 10) ? (minutes + ":" + "0" + seconds) : (minutes + ":" + seconds);
					 if (!oldTime.toString().trim().equals(newTime.toString().trim())) {
						timer.setText( newTime );
							
						// Refresh Panel
					    if (timer == m_timerText2 && isTwoPlayerGame()) {
					    	if (m_info2 != null) {
					    		m_info2.invalidate();
					    	}
					    }
					}
				}
			}
		}
	}
}
	
	/**
	 * A game can be interrupted only in gameplay with the board unlocked, while saving needs
	 * gameplay only.
	 */
	public boolean IsGameInterruptibleNow() {
		return viewAccessMode == MODE_GAMEPLAY && isBoardLocked()==false;
	}
	public boolean IsGameSavableNow() {
		return viewAccessMode == MODE_GAMEPLAY;
	}

	/**
	 * Reads a save written by SaveCurrentGame: a version byte, big-endian 4-byte header fields,
	 * then move records that are replayed through the engine from a fresh game. It returns true
	 * only when every move replays. Saves with a version above SAVE_VERSION_NUMBER_GAME are not
	 * read, and fields missing from older versions are set to 0.
	 */
	public boolean RestoreSavedGame(FileInputStream inputStream) {
		boolean IsRestoredOk = false;
		
		try {
			byte[] data32 = new byte[4];
			byte[] version = new byte[1];
			version[0] = 0;
			inputStream.read(version);
			
			byte saveVersion = version[0];
			
			if (saveVersion > SAVE_VERSION_NUMBER_GAME) {
				// Saved by a newer version
				assert(false);
				
			} else {

				inputStream.read(data32);
				m_playerType[0] = byteArrayToInt(data32);
				inputStream.read(data32);
				m_playerType[1] = byteArrayToInt(data32);

				inputStream.read(data32);
				m_AIStrength = byteArrayToInt(data32);
				inputStream.read(data32);
				m_AIStyle = byteArrayToInt(data32);

				// The AI type field exists only from save version 3 on.
				if (saveVersion > 2) {
					inputStream.read(data32);
					m_AIType = byteArrayToInt(data32);
				} else {
					m_AIType = 0;
				}

				inputStream.read(data32);
				m_targetScore = byteArrayToInt(data32);

				inputStream.read(data32);
				m_handicap = byteArrayToInt(data32);

				inputStream.read(data32);
				m_gameTimers[0] = byteArrayToInt(data32);
				inputStream.read(data32);
				m_gameTimers[1] = byteArrayToInt(data32);

				inputStream.read(data32);
				m_moveTimers[0] = byteArrayToInt(data32);
				inputStream.read(data32);
				m_moveTimers[1] = byteArrayToInt(data32);

				inputStream.read(data32);
				m_gameCompleted = byteArrayToInt(data32);

				inputStream.read(data32);
				int gameElapsedTime = byteArrayToInt(data32);

				// ProMode, GameID and StatsLogged exist only from save version 4 on.
				if (saveVersion >= 4) {
					inputStream.read(data32);
					m_ProMode = byteArrayToInt(data32);
					
					inputStream.read(data32);
					m_GameID = byteArrayToInt(data32);
					
					inputStream.read(data32);
					m_StatsLogged = byteArrayToInt(data32);
				} else {
					m_ProMode = 0;
					m_GameID = 0;
					m_StatsLogged = 0;
				}

				inputStream.read(data32);
				int totalMoves = byteArrayToInt(data32);

				// Player types must be 0 or 1 and the move count 0..1200, the capacity of
				// mMoveHistory. Otherwise nothing after the header is applied, though the header
				// fields above have already been stored.
				if ( m_playerType[0] < 0 || m_playerType[1] < 0 || 
					 m_playerType[0] > 1 || m_playerType[1] > 1 || 
					 totalMoves<0 ||
					 totalMoves > 1200) {
					 ; // Invalid data, not restored.
				} else {
				
					if (totalMoves > 0) {
						// mMoveHistory has 21600 bytes, which is 1200 moves of 18 bytes, the
						// totalMoves limit. One read call fills the whole buffer, whatever
						// totalMoves is.
						inputStream.read(mMoveHistory);
					}

					// Perform Game Setup code.
					setUpNewGame();
					
					// Replay starts from the fresh game set up just above, which uses the restored
					// handicap and timers. These two variables track the side and score of the
					// last record, so the engine's evaluation can be restored afterwards.
					int playerOfLastMove = 0;
					int lastScore = 0;
					
					for (int index=0; index<totalMoves; index++) {
						
						if (saveVersion < 5) {
							// Older saves store 10 bytes per move.
							int moveTime = mMoveHistory[index*10 +6]; if (moveTime<0) moveTime += 256;
							// Time is two unsigned bytes, low byte first at offset 6, so bytes 44
							// and 1 give 300. Bytes 0, 1 and 3 fill slots 0-2, byte 9 fills slot
							// 4, and the other slots are zeroed.
							int moveTime_high = mMoveHistory[index*10 +7]; if (moveTime_high<0) moveTime_high += 256;
							
							mMoveData[0] = mMoveHistory[index*10 +0];
							mMoveData[1] = mMoveHistory[index*10 +1];
							mMoveData[2] = mMoveHistory[index*10 +3];
							mMoveData[3] = (moveTime_high<<8) + moveTime;
							mMoveData[4] = mMoveHistory[index*10 +9];
							mMoveData[5] = 0;
							mMoveData[6] = 0;
							mMoveData[7] = 0;
							mMoveData[8] = 0;
							mMoveData[9] = 0;
							mMoveData[10] = 0;
							mMoveData[11] = 0;
						} else {
							// Version 5 records: bytes 0, 1 and 3 give the squares and piece,
							// bytes 5-6 the seconds spent, bytes 8-14 the flag and side slots
							// 4-10, and bytes 15-17 the score.
							mMoveData[0] = mMoveHistory[index*18 +0];
							mMoveData[1] = mMoveHistory[index*18 +1];
							mMoveData[2] = mMoveHistory[index*18 +3];
							
							// Adding 256 undoes Java's byte sign extension, so a stored 0xC8 reads
							// as 200, not -56.
							int ap_time_into_move = mMoveHistory[index*18 +5];				if (ap_time_into_move<0) ap_time_into_move += 256;
							int ap_time_into_move_high = mMoveHistory[index*18 +6];			if (ap_time_into_move_high<0) ap_time_into_move_high += 256;
							ap_time_into_move = (ap_time_into_move_high<<8) + ap_time_into_move;
							
							mMoveData[3] = ap_time_into_move;
							mMoveData[4] = mMoveHistory[index*18 +8];
							mMoveData[5] = mMoveHistory[index*18 +9];
							mMoveData[6] = mMoveHistory[index*18 +10];
							mMoveData[7] = mMoveHistory[index*18 +11];
							
							mMoveData[8] = mMoveHistory[index*18 +12];
							mMoveData[9] = mMoveHistory[index*18 +13];
							mMoveData[10] = mMoveHistory[index*18 +14];
							
							// 23-bit score with the sign in the top bit of the high byte
							int score1lo = mMoveHistory[index*18 +15]; if (score1lo<0) score1lo += 256;
							int score1mid = mMoveHistory[index*18 +16]; if (score1mid<0) score1mid += 256;
							int score1hi = mMoveHistory[index*18 +17];
							
							// Example: bytes 16, 39 and 0x80 give a magnitude of 39*256 + 16 =
							// 10000 with the sign bit set, so the score is -10000.
							boolean scoreIsNegative = false;
							if ((score1hi&0x80) != 0) {
								score1hi = (score1hi & 0x7f);
								scoreIsNegative = true;
							}
							
							mMoveData[11] = (score1hi<<16) + (score1mid<<8) + score1lo;
							
							if (scoreIsNegative) {
								mMoveData[11] = -mMoveData[11];
							}
							
							playerOfLastMove = mMoveData[10];
							lastScore = mMoveData[11];
						}

						// A record the engine rejects ends the restore with false, leaving the
						// engine at the last move that replayed.
						if (!eng_playUserMove(mMoveData)) {
							
							// Data Error
							return IsRestoredOk;
						}
					}
					
					// The engine's evaluation is seeded from the last record's score. Records
					// older than version 5 carry no score, so lastScore stays 0 and this step is
					// skipped.
					if (totalMoves>0 && lastScore !=0) {
						eng_setEvaluationFromMoveScore(playerOfLastMove, lastScore);
					}


					m_gameTestGameState = eng_testGameState();
					// The saved elapsed time is restored only when a human is to move. A CPU move
					// keeps the zero set by setUpNewGame.
					if (isAIMove()==false) {
						m_gameElapsedTimeHangover = gameElapsedTime;		// Restore Human BaseTime offset
						mTimeIntoMove = m_gameElapsedTimeHangover;
						
						int pl = eng_getCurrentPlayer();
						eng_setTimeIntoMove(pl, (int)mTimeIntoMove);
					}
					mPieceSelected = false;
		
					// Highlight Threatened Squares
					if (isHumanPieceMove() && m_showThreats && m_ProMode == 0) {
						eng_processThreatenedPieces();
					}

					// Game Loaded OK.
					IsRestoredOk = true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return IsRestoredOk;
	}
	
	/**
	 * Writes the version-5 format that RestoreSavedGame reads. With wholeHistory false, only moves
	 * up to the engine's current position are saved, so moves stepped back from in review are
	 * dropped. Returns false on any IOException.
	 */
	public boolean SaveCurrentGame(FileOutputStream fs, boolean wholeHistory) {
		boolean IsSaved = true;
		
		try {
			fs.write(SAVE_VERSION_NUMBER_GAME);
			
			// Header settings, then the move history.
			int gameElapsedTimeByHumanLocal_into_move = (int) mTimeIntoMove;
			
			// mTimeIntoMove goes into the elapsed field, so a restore resumes the human's clock
			// from it.
			fs.write( intToByteArray(m_playerType[0]) );
			fs.write( intToByteArray(m_playerType[1]) );

			fs.write( intToByteArray(m_AIStrength) );
			fs.write( intToByteArray(m_AIStyle) );
			fs.write( intToByteArray(m_AIType) );

			fs.write( intToByteArray(m_targetScore) );

			fs.write( intToByteArray(m_handicap) );

			fs.write( intToByteArray(m_gameTimers[0]) );
			fs.write( intToByteArray(m_gameTimers[1]) );

			fs.write( intToByteArray(m_moveTimers[0]) );
			fs.write( intToByteArray(m_moveTimers[1]) );
			
			fs.write( intToByteArray(m_gameCompleted ) );
			fs.write( intToByteArray(gameElapsedTimeByHumanLocal_into_move) );
			
			fs.write( intToByteArray(m_ProMode) );
			fs.write( intToByteArray(m_GameID) );
			fs.write( intToByteArray(m_StatsLogged) );

			int totalMoves = eng_getCurrentMoveInHistory();
			if (wholeHistory) {
				totalMoves = eng_getTotalMovesInHistory();
			}
			fs.write( intToByteArray(totalMoves) );
			for (int index=0; index<totalMoves; index++) {
				
				// 18 bytes per move
				mMoveData = eng_getMoveFromHistory( index );
				// mMoveData now refers to the array the engine returned for this move. Each byte
				// keeps only the low 8 bits of its slot, except slot 6 (the seconds), which keeps
				// 16 bits across bytes 5-6.
				mMoveHistory[index*18 +0] = (byte) mMoveData[0];
				mMoveHistory[index*18 +1] = (byte) mMoveData[1];
				mMoveHistory[index*18 +2] = (byte) mMoveData[2];
				mMoveHistory[index*18 +3] = (byte) mMoveData[3];
				mMoveHistory[index*18 +4] = (byte) mMoveData[4];
				mMoveHistory[index*18 +5] = (byte) (mMoveData[6] & 0xff);
				mMoveHistory[index*18 +6] = (byte) (mMoveData[6]>>8);
				mMoveHistory[index*18 +7] = (byte) mMoveData[7];
				mMoveHistory[index*18 +8] = (byte) mMoveData[8];
				mMoveHistory[index*18 +9] = (byte) mMoveData[9];
				mMoveHistory[index*18 +10] = (byte) mMoveData[10];
				mMoveHistory[index*18 +11] = (byte) mMoveData[11];
				mMoveHistory[index*18 +12] = (byte) mMoveData[12];
				mMoveHistory[index*18 +13] = (byte) mMoveData[13];
				mMoveHistory[index*18 +14] = (byte) mMoveData[14];
				
				int score1 = mMoveData[5];  // stored as magnitude, with the sign in the top bit
				boolean scoreIsNegative = false;
				if (score1<0) {
					scoreIsNegative = true;
					score1 = -score1;
				}
				
				// Example: a score of -10000 is written as 16, 39 and 0x80, which is a top byte of
				// 0 plus the sign bit.
				mMoveHistory[index*18 +15] = (byte) (score1&0xff);
				mMoveHistory[index*18 +16] = (byte) ((score1>>8)&0xff);
				score1 = (byte) ((score1>>16)&0xff);
				
				if (scoreIsNegative) {
					score1 = score1 | 0x80;
				}
				mMoveHistory[index*18 +17] = (byte) score1;
			}
			// The whole 21600-byte buffer follows the header, matching the single read that fills
			// the buffer in RestoreSavedGame.
			if (totalMoves>0) {
				fs.write(mMoveHistory);
			}
		
		} catch (IOException e) {
			e.printStackTrace();
			IsSaved = false;
		}
		
		return IsSaved;
	}
	
	/**
	 * Stops the current search and suppresses its result. The engine is told to abandon,
	 * m_abandonSearch is set, and m_currentAIThread is nulled so the thread's loop exits and its
	 * final block posts nothing. The interrupt cuts the thread's display hold short. The thinking
	 * and teacher animations are hidden.
	 */
	public void abandonAISearch() {
		
		if (m_aiThinking) {
			eng_generateAIMove_Abandon();
		}
		m_abandonSearch = true;
		
		// Stop showing anim
		if (m_thinkingAnim != null) {
			AnimationDrawable frameAnimation = (AnimationDrawable) m_thinkingAnim.getDrawable();
			if (frameAnimation != null) {
				frameAnimation.stop();
				m_thinkingAnim.setVisibility(View.INVISIBLE);
			}
		}
		clearTeacherAnim();

		Thread oldThread = m_currentAIThread;
		m_currentAIThread = null;
		if (oldThread != null) {
			oldThread.interrupt();
		}
		
	}
	
	/**
	 * Cancels a hint search in progress and redraws. For a long hint, the last candidate the timer
	 * task drew becomes the hint.
	 */
	public void abandonHint() {
		
		if (isHintThinkingInProgress()) {
			if (m_hintType ==2 && mMidThinkMove_Prev !=null) {
				// Keep the best move seen so far as the hint: mMidThinkMove_Prev is the last
				// mid-search move displayed.
				m_hintSquare1 = mMidThinkMove_Prev[0];
				m_hintSquare2 = mMidThinkMove_Prev[1];
			}
			abandonAISearch();
			clearTeacherAnim();
			refreshBoardState(false);
		}
	}
	
	/**
	 * Tears the view down. Animations, bitmaps and the clock stop, the timer task and its handler
	 * are dropped, and any search thread is stopped and released. Pending messages of this view
	 * are removed, and then the activity handler is nulled, so methods that post to it must not
	 * run afterwards.
	 */
	public void cleanUpGridBaseView() {
		clearAllDraggingAndAnimation();
		handlerCleanUp();
		clearAllBitmaps();
		stopTimer();
		mUpdateTimeTask = null;
		mTimerHandler = null;

		if (m_currentAIThread !=null) {
			forceAIStop();
			Thread oldThread = m_currentAIThread;
			m_currentAIThread = null;
			oldThread.interrupt();
			
			m_aiThinking = false;
		}
		
		if (mActivityHandler != null) {
			mActivityHandler.removeMessages(MESSAGE_ANIMATION_COMPLETE_MOVE);
			mActivityHandler.removeMessages(MESSAGE_ANIMATION_COMPLETE_FRAME);
			mActivityHandler.removeMessages(MESSAGE_ANIMATION_COMPLETE_ALPHA);
			mActivityHandler.removeMessages(MESSAGE_ANIMATION_COMPLETE_CUSTOM);
			mActivityHandler.removeMessages(MESSAGE_CHESS_GAME_OVER);
			mActivityHandler.removeMessages(MESSAGE_CHESS_MATCH_OVER);
			mActivityHandler.removeMessages(MESSAGE_CHESS_PIECE_SFX);
			mActivityHandler.removeMessages(MESSAGE_CHESS_READY_FOR_ACTION);
			mActivityHandler.removeMessages(MESSAGE_CHESS_AI_MOVE_FOUND);
			mActivityHandler.removeMessages(MESSAGE_CHESS_REQUEST_PROMOTION);
			mActivityHandler.removeMessages(MESSAGE_CHESS_MATE_SFX);
			mActivityHandler.removeMessages(MESSAGE_CHESS_ENPASSANT);
			mActivityHandler.removeMessages(MESSAGE_CHESS_CASTLING);
			mActivityHandler.removeMessages(MESSAGE_CHESS_REFRESH_ACTION_BAR);
			mActivityHandler.removeMessages(MESSAGE_CHESS_FINISH_GAME);
		}
		mActivityHandler = null;
	}

	/**
	 * Stops the teacher sprite's movement and frame animation, hides the sprite and asks for an
	 * action-bar refresh. stopTimer, abandonAISearch and the input handlers all call it.
	 */
	public void clearTeacherAnim() {
		m_tutorMoving = false;
		if (m_thinkingAnim_Teach != null) {
			if (m_thinkingAnim_Teach.getAnimation() != null) {
				m_thinkingAnim_Teach.setAnimation(null);
			}
			AnimationDrawable frameAnimation = (AnimationDrawable) m_thinkingAnim_Teach.getDrawable();
			if (frameAnimation != null) {
				frameAnimation.stop();
				m_thinkingAnim_Teach.setVisibility(View.INVISIBLE);
			}
			if (mActivityHandler != null) {
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_REFRESH_ACTION_BAR));
			}
		}
	}

	/**
	 * Commits the move shown for confirmation. The time is stored in whole seconds rounded up,
	 * with a minimum of 1: 0 ms gives 1 and 1500 ms gives 2. Clearing the flag makes
	 * gameSpecificMakeMove play the move for real, and the move-complete message is sent unless
	 * the game just ended, in which case the game-over message is already queued.
	 */
	public void confirmPlayMove() {
		m_animateMoveInfo[3] = (int) ((mTimeIntoMove + 999)/1000);
		if (m_animateMoveInfo[3]<1) m_animateMoveInfo[3]=1;
		m_moveNeedsConfirming = false;
		gameSpecificMakeMove(false);
		if (!isGameOver()) {
			mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_ANIMATION_COMPLETE_MOVE));
		}
	}
	
	/**
	 * Records focus for refreshBoardState, which draws the D-pad cursor only while the view has
	 * focus. The redraw happens only in unlocked gameplay once a grid exists.
	 */
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	    mHasFocus = gainFocus;
	    
	    invalidate();
		
		if (gridDefinition != null && viewAccessMode == MODE_GAMEPLAY && !isBoardLocked()) {
			refreshBoardState(false);
		}
	}
	
	// Stops a search ASAP
	public void forceAIStop() {
		
		// Unlike abandonAISearch, this leaves the thread free to post the best move found so far.
		if (m_aiThinking) {
			eng_generateAIMove_Abandon();
		}
		
		m_aiForceStop = true;
	}

	/**
	 * Dragging is not used: gameSpecificDragFunction, gameSpecificFinishDrag and
	 * gameSpecificIsLegalDragTarget all return fixed values.
	 */
	public int gameSpecificDragFunction(short px, short py) {
		return 1;
	}

	public int gameSpecificFinishDrag(short px, short py) {
		return 0;
	}

	// A hint gets one short pause animation before it is shown.
	public boolean gameSpecificGetNextAnimation() {
		boolean animationStarted = false;
		if (m_animateMoveType == ANIMATION_TYPE_HINT && !m_animateHintPauseDone) {
			// The from-square is set to -1 so no move is taken from this step, and alpha 255 to
			// 255 leaves the square unchanged while the animation runs.
			m_animateMoveInfo[0] = -1;
			setupAnimation_Alpha(255, 255, ANIMATION_FRAME_FLOATER, 20, 0, 20, false);
			m_animateHintPauseDone = true;
			animationStarted = true;
		}
		return animationStarted;
	}

	public boolean gameSpecificIsLegalDragTarget(int squareId) {
		return false;
	}

	/**
	 * Plays m_animateMoveInfo, which is in the play layout, and ignores hint moves and a
	 * from-square of -1. With confirmation pending the move is only previewed. Otherwise it is
	 * committed, the clocks reset, the game-over check runs, and the activity is told about mate,
	 * a draw offer, en passant or castling. Returns true when a preview or a move happened.
	 */
	public boolean gameSpecificMakeMove(boolean fromDrag) {
		boolean moveMade = false;
		if (m_animateMoveType != ANIMATION_TYPE_HINT && m_animateMoveInfo[0] != -1) {
			boolean aiMove = isAIMove();
			boolean castling = false;
			boolean enPassant = false;
			// Detection runs before the move is played, while the pieces are still on their
			// starting squares. A pawn (code 0 or 1) moving to an empty square on another file,
			// such as 55 to 64 (files 5 and 4), is en passant. A king whose square ID changes by
			// exactly 2 is castling.
			if (eng_getPieceOnBoard(m_animateMoveInfo[0]) <= 1 && eng_getPieceOnBoard(m_animateMoveInfo[1]) == KEmpty) {
				// Pawn changing file onto an empty square
				enPassant = m_animateMoveInfo[0] % 10 != m_animateMoveInfo[1] % 10;
			} else if ((eng_getPieceOnBoard(m_animateMoveInfo[0]) == KKing || eng_getPieceOnBoard(m_animateMoveInfo[0]) == KKing+1)
					&& (m_animateMoveInfo[0] == m_animateMoveInfo[1] + 2 || m_animateMoveInfo[0] == m_animateMoveInfo[1] - 2)) {
				castling = true;
			}

			// Preview: the move is played so that refreshBoardState draws it, then rewound. The
			// engine has already switched sides at that point, and refreshBoardState's swap for a
			// pending confirmation turns the effective player back to the mover. Slot 3 is 0
			// because no time is committed yet.
			if (m_moveNeedsConfirming) {
				// Show the move on the board without committing it.
				m_animateMoveInfo[3] = 0;
				boolean shown = false;
				if (eng_isMoveLegal(m_animateMoveInfo)) {
					shown = eng_playUserMove(m_animateMoveInfo);
				}
				m_tempBlockTimerUpdate = true;
				refreshBoardState(false);
				m_tempBlockTimerUpdate = false;
				if (shown) {
					eng_rewindSingleMove();
				}
				moveMade = true;
			} else if (eng_playUserMove(m_animateMoveInfo)) {
				// Both engine clocks and mTimeIntoMove restart at 0 for the next move, and any
				// carried-over time is dropped.
				eng_setTimeIntoMove(0, 0);
				eng_setTimeIntoMove(1, 0);
				mTimeIntoMove = 0;
				m_gameElapsedTimeHangover = 0;
				// A piece move uses up any hint, while offers and responses leave the hint in
				// place.
				if (isAPieceMove_MOVE_SETUP(m_animateMoveInfo)) {
					m_hintSquare1 = -1;
					m_hintSquare2 = -1;
				}
				m_gameTestGameState = eng_testGameState();
				if (isGameOver()) {
					// A mate (a white or black win) also asks for the mate sound, and the
					// game-over message follows 200 ms later.
					m_gameCompleted = eng_testTimerState();
					if (m_gameTestGameState == EGameWhiteWin || m_gameTestGameState == EGameBlackWin) {
						mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_MATE_SFX));
					}
					refreshBoardState(false);
					mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_CHESS_GAME_OVER), 200);
				} else {
					if (isHumanPieceMove() && m_showThreats && m_ProMode == 0) {
						eng_processThreatenedPieces();
					}
					// Slot 7 flags a piece move that also offers a draw, and the activity hears of
					// the offer only once the move is on the board. En passant and castling
					// messages are sent only for CPU moves.
					if (m_animateMoveInfo[7] > 0) {
						mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_CPU_OFFERS_DRAW));
					} else if (aiMove) {
						if (enPassant) {
							mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_ENPASSANT));
						} else if (castling) {
							mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_CASTLING));
						}
					}
				}
				moveMade = true;
			}
		}
		return moveMade;
	}

	/**
	 * -1 selects the practice settings used for hints. Any other value indexes the level tables
	 * and must be 0..11.
	 */
	public int getAIDifficulty( int levelIndex ) {
		
		// -1 = Hint
		return  (levelIndex==-1) ? 1 : levels_difficultyArray[levelIndex];
	}

	public int getAIStyle( int levelIndex ) {
		// -1 = Hint
		return  (levelIndex==-1) ? practiceStyle : levels_styleArray[levelIndex];
	}

	public int getAIType( int levelIndex ) {
		return  (levelIndex==-1) ? practiceType : levels_typeArray[levelIndex];
	}

	/**
	 * The engine's game-state result takes precedence. A time result in m_gameCompleted is
	 * reported only while the engine says the game continues.
	 */
	public int getGameOverState() {
		int state = m_gameTestGameState;
		if (state == EGameContinues) {
			if (m_gameCompleted != EGameContinues) {
				state =  m_gameCompleted;
			} else {
				state =  EGameContinues;
			}
		}
		return state;
	}
	
	/**
	 * Fixed rendering switches read by onDraw. Highlights are on, shown whichever piece is
	 * selected, also drawn during animation, and drawn at full alpha because selection is ignored.
	 */
	public boolean getIgnoreSelectedPieceForHighlights() {
		return true;
	}
	
	public boolean getLastMoveWasDrawRequestForCurrentPlayer() {
		int lastMoveNo = eng_getCurrentMoveInHistory()  -1;
		if (lastMoveNo>=0) {
			int[] move = eng_getMoveFromHistory(lastMoveNo);
			// Slot 9 flags a draw request and slot 14 is the side that made it. A true result
			// means the opponent has just offered a draw.
			if (move[9]>0 && move[14]==(1-eng_getCurrentPlayer())) { // Flag was set and flag applies to current player
				return true;
			}
		}
		return false;
	}
	
	public int getMaxBitmaps() {
		return 100;
	}

	public boolean getRenderHighlights() {
		return true;
	}

	public boolean getRenderHighlightsAlways() {
		
		return true;
	}

	public boolean getRenderHighlightsOnAnim() {
		return true;
	}

	/**
	 * A finished game still shown on an active, unlocked, non-demo board. It waits for the tap
	 * that sends MESSAGE_CHESS_FINISH_GAME.
	 */
	public boolean inGameOverPausedState() {
		return (isGameOver() && m_boardLocked==false && m_inactiveBoard == false && !isDemo()); 
	}

	/**
	 * Loads the native library behind every eng_ method. initView calls it before any engine call.
	 */
	public void initEngine() {
		System.loadLibrary("chess-engine");
	}

	/**
	 * Binds widgets and settings, builds the grid for the chosen orientation and control size, and
	 * starts a default match: human white against the CPU at strength 30, untimed. It must run
	 * before the other methods, because it allocates mMoveHistory and loads the engine.
	 */
	public boolean initView(Handler handler, Button menuButton, ImageButton endGameButton, ImageButton undoButton,
			ImageView[] takenArray1, ImageView[] takenArray2, ImageView c1, ImageView c2,
			TextView t1, TextView t2, ImageView thinkingAnim, ImageView thinkingAnim_Teach,
			LinearLayout info1, LinearLayout info2, Button confirm1, Button confirm2, boolean showAids,
			boolean showThreats, int tutorLevel, boolean showThinking, boolean coords, boolean flippedBoard,
			boolean hideUndo, int flippedPiecesMode, boolean inactiveBoard, int boardType, int pieceType,
			boolean largerControls, boolean allowCPUDrawResign, boolean confirmMoves, String engineFilePath) {
		InitGridBaseView(handler);
		initEngine();
		mMoveHistory = new byte[21600];
		m_boardLocked = true;
		m_undoButton = undoButton;
		m_menuButton = menuButton;
		m_endGameButton = endGameButton;
		if (m_menuButton != null) {
			m_menuButtonTextSize = m_menuButton.getTextSize();
		}
		m_moveNeedsConfirming = false;
		m_takenArray1 = takenArray1;
		m_takenArray2 = takenArray2;
		m_info1 = info1;
		m_info2 = info2;
		m_confirm1 = confirm1;
		m_confirm2 = confirm2;
		m_showAids = showAids;
		m_showThreats = showThreats;
		m_showThinking = showThinking;
		m_timerText1 = t1;
		m_timerText2 = t2;
		m_thinkingAnim = thinkingAnim;
		m_thinkingAnim_Teach = thinkingAnim_Teach;
		m_tutorLevel = tutorLevel;
		m_inactiveBoard = inactiveBoard;
		m_check1 = c1;
		m_check2 = c2;
		m_boardType = boardType;
		m_pieceType = pieceType;
		m_flippedBoard = flippedBoard;
		m_flippedPiecesMode = flippedPiecesMode;
		m_hideUndo = hideUndo;
		m_coords = coords;
		m_allowCPUDrawResign = allowCPUDrawResign;
		m_confirmMoves = confirmMoves;

		if (largerControls) {
			defineGrid((m_flippedBoard ? basicBoardIDs_Reverse : basicBoardIDs), basicBoardEstateX, basicBoardEstateY);
		} else {
			defineGrid((m_flippedBoard ? basicBoardIDs_Reverse : basicBoardIDs), basicBoardEstateX_small, basicBoardEstateY_small);
		}
		mViewInitialised = true;
		mKeepSelectionAfterPointerPress = true;
		mTouchBooleanOnConsume = false;

		// The path is copied into the 400-byte persistent buffer handed to eng_initNewGame, and
		// the bytes after the path stay zero.
		m_engineFilePath = EncodingUtils.getAsciiBytes(engineFilePath);
		for (int i=0; i<m_engineFilePath.length; i++) {
			m_engineFilePathPersist[i] = m_engineFilePath[i];
		}

		setUpNewMatch(0, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		return true;
	}

	public boolean inputNotAllowInEndGame() {
		return false;
	}

	void invalidateThisView() {
		invalidate();
	}

	/**
	 * In a demo every turn counts as the CPU's. Otherwise the result depends on the type of the
	 * side to move.
	 */
	public boolean isAIMove() {
		boolean p = true;
		if (!isDemo()) {
			int player = eng_getCurrentPlayer( );
	
			if (m_playerType[player] != PLAYER_CPU) {
				p = false;
			}
		}
		return p;
	}
	
	public boolean isAIThinking() {
		return m_aiThinking;
	}
	
	/**
	 * True only in the engine's normal move stage, not while a draw or resign offer awaits an
	 * answer.
	 */
	public boolean isAPieceMove() {
		return eng_getGameStage()==EPC_GameContinues;
	}
	
	// Move as returned by eng_getMoveData
	public boolean isAPieceMove_MOVE_DATA(int moveData[]) {
		// A legal move is a plain piece move when engine slots 8, 9, 10, 12 and 13 are all 0.
		// These slots shift to play slots 4, 5, 6, 8 and 9, which are the ones
		// isAPieceMove_MOVE_SETUP checks.
		boolean p = true;
		if (moveData[8] != 0 || moveData[9] != 0 || moveData[10] != 0 ||moveData[12] != 0 || moveData[13] != 0 ) {
			p = false;
		}
		return p;
	}

	// Move as passed to eng_playUserMove
	public boolean isAPieceMove_MOVE_SETUP(int moveData[]) {
		return moveData[4] == 0 && moveData[5] == 0 && moveData[6] == 0 && moveData[8] == 0 && moveData[9] == 0;
	}

	public boolean isBoardInactive() {
		return m_inactiveBoard;
	}
	public boolean isBoardLocked() {
		return m_boardLocked;
	}
	
	public boolean isDemo() {
		return m_playerType[0] == PLAYER_CPU && m_playerType[1] == PLAYER_CPU;
	}

	/**
	 * The game is over when the engine reports a result or when a time result has been recorded.
	 */
	public boolean isGameOver() {
		return (m_gameTestGameState != EGameContinues || m_gameCompleted != EGameContinues);
	}

	/**
	 * Also covers the teacher's fly-in after its search has ended, so input during that animation
	 * still cancels the hint.
	 */
	public boolean isHintThinkingInProgress() {
		return (m_aiThinking && isHumanPieceMove() && m_animateMoveType == ANIMATION_TYPE_HINT) || m_tutorMoving;
	}

	/**
	 * Never true in a demo, because isAIMove always is.
	 */
	public boolean isHumanPieceMove() {
		return !isGameOver() && !isAIMove();
	}
	
	public boolean isHumanPlayer( int player ) {
		return (m_playerType[player] != PLAYER_CPU);
	}
	
	public boolean isMatchOver() {
		return isGameOver();
	}
	
	public boolean isQuestionResponseMove() { // User must say yes or no to question
		return !isGameOver() && (eng_getGameStage()==EPC_DrawOffer || eng_getGameStage()==EPC_ResignOffer);
	}
	
	/**
	 * The player types add up to 1 only with one human and one CPU. Two humans give 0
	 * (isTwoPlayerGame) and a demo gives 2.
	 */
	public boolean isSinglePlayerGame() {
		return m_playerType[0] + m_playerType[1] == 1;
	}
	
	/**
	 * Unlike isHintThinkingInProgress, this counts only the tutor's search itself, not its
	 * animation.
	 */
	public boolean isTutorThinkingInProgress() {
		return m_aiThinking && isHumanPieceMove() && m_animateMoveType == ANIMATION_TYPE_HINT && m_hintType == 1;
	}
	
	public boolean isTwoPlayerGame() {
		return m_playerType[0] + m_playerType[1] == 0;		
	}

	public boolean lastMoveWasAHint() {
		return m_animateMoveType == ANIMATION_TYPE_HINT;
	}
	
	/**
	 * Draws in layers so moving pieces end up on top: the background images, then each still
	 * square (highlight, base colour, piece, extra image), then the highlights and bases of
	 * animated squares, then animated pieces with rotation and scale plus every overlay, and
	 * finally the foreground. needsRendering marks are set from the clip and cleared at the end.
	 */
	@Override
	public void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    
		if (!mViewInitialised) {
			return;
		}
		if (gridDefinition == null ) {
			return;
		}

		boolean gameHasHighlights = getRenderHighlights();
		boolean withHighlights = getRenderHighlightsOnAnim() && gameHasHighlights;
		boolean alwaysHighlights = getRenderHighlightsAlways();
		boolean ignoreSelected = getIgnoreSelectedPieceForHighlights();
		
		final Rect clipBounds = canvas.getClipBounds();
		final Rect sq = new Rect();
		mPaint.setAlpha(255);
		
		// Mark which squares need to be rendered
		int sq_index=0;
		// Marks each square that crosses the dirty rectangle. Later passes draw only marked
		// squares, except animated pieces and their highlights, which are drawn whatever their
		// mark.
		while (sq_index<importantSquares.length) {
			GridSquareBase square = importantSquares[sq_index];
			sq.set((int)square.posX,(int)square.posY,((int)square.posX+square.sizeX),((int)square.posY+square.sizeY));
			if (Rect.intersects(clipBounds, sq)) {
				square.needsRendering = true;
			}
			sq_index++;
		}
		
		// Background (if loaded)
		if (mBitmapBackground!=null) {
			// With the grid rotated 90 degrees, the background is anchored at the last row's first
			// cell instead of the first row's.
			if (mRotate90Degrees) {
				canvas.drawBitmap(mBitmapBackground, gridDefinition[gridDefinition.length-1][0].posX, gridDefinition[gridDefinition.length-1][0].posY, mPaint);
			} else {
				canvas.drawBitmap(mBitmapBackground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
			}
		}
		if (mBitmapBackground2!=null) {
			if (mRotate90Degrees) {
				canvas.drawBitmap(mBitmapBackground2, gridDefinition[gridDefinition.length-1][0].posX, gridDefinition[gridDefinition.length-1][0].posY, mPaint);
			} else {
				canvas.drawBitmap(mBitmapBackground2, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
			}
		}
		
		// Grid Base Pieces / Highlights
		sq_index=0;
		while (sq_index<importantSquares.length) {
			// Fill empty square with highlight colour
			if (importantSquares[sq_index].floaterImageID >= 0 &&
					!importantSquares[sq_index].beingAnimated && !importantSquares[sq_index].forceRenderLast) {
				if (importantSquares[sq_index].needsRendering) {
					
					// The fixed rotation for upside-down pieces turns around the piece's shifted
					// centre and is applied before the highlight, so both turn together. The
					// restore below runs under the same conditions.
					if (importantSquares[sq_index].floaterRotation_Fixed!=0.0f) {
						canvas.save();
						canvas.rotate(importantSquares[sq_index].floaterRotation_Fixed,
								(importantSquares[sq_index].posX + importantSquares[sq_index].floaterShiftX + importantSquares[sq_index].sizeX/2),
								(importantSquares[sq_index].posY + importantSquares[sq_index].floaterShiftY + importantSquares[sq_index].sizeY/2) );
					}
					
					if (gameHasHighlights &&
							importantSquares[sq_index].highlightImageID>=0 && (importantSquares[sq_index].floaterTypeID == mHighlightedID || alwaysHighlights)) {
						// This class returns true from getIgnoreSelectedPieceForHighlights, so it
						// draws highlights at alpha 255.
						if (mPieceSelected==false && ignoreSelected==false) {
							mPaint.setAlpha(128);
						} else {
							mPaint.setAlpha(255);
						}
						canvas.drawBitmap(mBitmapArray[importantSquares[sq_index].highlightImageID], importantSquares[sq_index].posX, importantSquares[sq_index].posY, mPaint);
					}
				}
			}
			
			// Base Colours
			if (importantSquares[sq_index].baseImageID>=0 && importantSquares[sq_index].needsRendering && !importantSquares[sq_index].beingAnimated) {
				// Base images such as hints, last-move marks, thinking marks and the cursor go
				// under the piece and use each square's own alpha.
				mPaint.setAlpha(importantSquares[sq_index].baseAlpha);
				canvas.drawBitmap(mBitmapArray[importantSquares[sq_index].baseImageID], importantSquares[sq_index].posX, importantSquares[sq_index].posY, mPaint);
			}
			if (importantSquares[sq_index].floaterImageID >= 0 &&
					!importantSquares[sq_index].beingAnimated && !importantSquares[sq_index].forceRenderLast) {
				if (importantSquares[sq_index].needsRendering) {
					
					mPaint.setAlpha(importantSquares[sq_index].floaterAlpha);
						canvas.drawBitmap(mBitmapArray[importantSquares[sq_index].floaterImageID],
								(importantSquares[sq_index].posX + importantSquares[sq_index].floaterShiftX),
								(importantSquares[sq_index].posY + importantSquares[sq_index].floaterShiftY), mPaint);
					
					if (importantSquares[sq_index].extraImageID >= 0) {
						try {
							mPaint.setAlpha(importantSquares[sq_index].extraAlpha);
								canvas.drawBitmap(mBitmapArray[importantSquares[sq_index].extraImageID],
										(importantSquares[sq_index].posX + importantSquares[sq_index].floaterShiftX + importantSquares[sq_index].extraShiftX),
										(importantSquares[sq_index].posY + importantSquares[sq_index].floaterShiftY + importantSquares[sq_index].extraShiftY), mPaint);
						} catch (Throwable e) {
							importantSquares[sq_index].extraImageID = importantSquares[sq_index].extraImageID;
						}
					}
					
					if (importantSquares[sq_index].floaterRotation_Fixed!=0.0f) {
						canvas.restore();
					}
				}
			}
			sq_index++;
		}

		// Highlights and base images of animated squares
		sq_index=0;
		// Animated squares get their highlight only during an alpha animation. Their base colour
		// is drawn in this pass, so it lands after every still square.
		while (sq_index<importantSquares.length) {
			// Fill empty square with highlight colour
			if (importantSquares[sq_index].floaterImageID >= 0 &&
					(importantSquares[sq_index].beingAnimated || importantSquares[sq_index].forceRenderLast) && m_animationType==ANIMATION_ALPHA) {
				if (withHighlights &&
						importantSquares[sq_index].highlightImageID>=0 && 
						(importantSquares[sq_index].floaterTypeID == mHighlightedID || alwaysHighlights) ) {
					if (mPieceSelected==false && ignoreSelected==false) {
						mPaint.setAlpha(128);
					} else {
						mPaint.setAlpha(255);
					}
					canvas.drawBitmap(mBitmapArray[importantSquares[sq_index].highlightImageID], importantSquares[sq_index].posX, importantSquares[sq_index].posY, mPaint);
				}
			}
			
			// Base Colours
			if (importantSquares[sq_index].baseImageID>=0 && importantSquares[sq_index].needsRendering && importantSquares[sq_index].beingAnimated) {
				mPaint.setAlpha(importantSquares[sq_index].baseAlpha);
				canvas.drawBitmap(mBitmapArray[importantSquares[sq_index].baseImageID], importantSquares[sq_index].posX, importantSquares[sq_index].posY, mPaint);
			}
			sq_index++;
		}
		
		// Grid Animated Pieces ---------------------------------------------------------------------------------
		sq_index=0;
		while (sq_index<importantSquares.length) {
			
			// Animated or force-last pieces: rotation and scale are applied around the piece
			// centre inside one save and restore.
			if (importantSquares[sq_index].floaterImageID >= 0 &&
					(importantSquares[sq_index].beingAnimated || importantSquares[sq_index].forceRenderLast)) {

				// Rotation / scale
				if (importantSquares[sq_index].floaterRotation!=0.0f || importantSquares[sq_index].scaleX!=1.0f || importantSquares[sq_index].scaleY!=1.0f) {
					canvas.save();
					if (importantSquares[sq_index].floaterRotation!=0.0f) {
						canvas.rotate(importantSquares[sq_index].floaterRotation,
								(importantSquares[sq_index].posX + importantSquares[sq_index].floaterShiftX + importantSquares[sq_index].sizeX/2),
								(importantSquares[sq_index].posY + importantSquares[sq_index].floaterShiftY + importantSquares[sq_index].sizeY/2) );
					}
					if (importantSquares[sq_index].scaleX!=1.0f || importantSquares[sq_index].scaleY!=1.0f) {
						canvas.scale(importantSquares[sq_index].scaleX, importantSquares[sq_index].scaleY,
								(importantSquares[sq_index].posX + importantSquares[sq_index].floaterShiftX + importantSquares[sq_index].sizeX/2),
								(importantSquares[sq_index].posY + importantSquares[sq_index].floaterShiftY + importantSquares[sq_index].sizeY/2) );
					}
				}
				
				mPaint.setAlpha(importantSquares[sq_index].floaterAlpha);
				canvas.drawBitmap(mBitmapArray[importantSquares[sq_index].floaterImageID],
						(importantSquares[sq_index].posX + importantSquares[sq_index].floaterShiftX),
						(importantSquares[sq_index].posY + importantSquares[sq_index].floaterShiftY), mPaint);
				
				if (importantSquares[sq_index].extraImageID >= 0) {
					try {
						mPaint.setAlpha(importantSquares[sq_index].extraAlpha);
						canvas.drawBitmap(mBitmapArray[importantSquares[sq_index].extraImageID],
								(importantSquares[sq_index].posX + importantSquares[sq_index].floaterShiftX + importantSquares[sq_index].extraShiftX),
								(importantSquares[sq_index].posY + importantSquares[sq_index].floaterShiftY + importantSquares[sq_index].extraShiftY), mPaint);
					} catch (Throwable e) {
						importantSquares[sq_index].extraImageID = importantSquares[sq_index].extraImageID;
					}
					mPaint.setAlpha(255);
				}
				
				if (importantSquares[sq_index].floaterRotation!=0.0f || importantSquares[sq_index].scaleX!=1.0f || importantSquares[sq_index].scaleY!=1.0f) {
					canvas.restore();
				}
				
			}
			// Overlay Colours
			if (importantSquares[sq_index].overlayImageID>=0 && importantSquares[sq_index].needsRendering) {
				// Overlays such as coordinates go over everything except the foreground, on every
				// marked square.
				mPaint.setAlpha(importantSquares[sq_index].overlayAlpha);
				canvas.drawBitmap(mBitmapArray[importantSquares[sq_index].overlayImageID], importantSquares[sq_index].posX, importantSquares[sq_index].posY, mPaint);
			}
			// Clearing the mark here means a square is redrawn next time only if it crosses the
			// new clip.
			importantSquares[sq_index].needsRendering = false;
			sq_index++;
		}

		// Foreground (if loaded)
		if (mBitmapForeground!=null) {
			mPaint.setAlpha(255);
			if (mRotate90Degrees) {
				canvas.drawBitmap(mBitmapForeground, gridDefinition[gridDefinition.length-1][0].posX, gridDefinition[gridDefinition.length-1][0].posY, mPaint);
			} else {
				canvas.drawBitmap(mBitmapForeground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
			}
		}
	}

	/**
	 * Handles key presses in unlocked gameplay. Pending offers are passed back to the activity, a
	 * running hint is cancelled, the D-pad moves the cursor, and the centre key selects or moves
	 * like a tap. Keys it does not use go to the base view, and when the gameplay guard fails it
	 * returns true without acting.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean canHandle = true;
		if (viewAccessMode == MODE_GAMEPLAY && msg.getAction() == KeyEvent.ACTION_DOWN
				&& !isGameOver() && !m_boardLocked && !m_inactiveBoard) {
					
			if (isHumanPieceMove()) {
				
				// An offer must be answered first, so the activity is asked to show it again and
				// the key is reported as unhandled.
				if (eng_getGameStage()==EPC_DrawOffer) {
					mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_CPU_OFFERS_DRAW));
					return false;
				} else if (eng_getGameStage()==EPC_ResignOffer) {
					mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_CPU_OFFERS_RESIGN));
					return false;
				}
			}

			// Disable hint/tutor when user presses a key
			if (isHintThinkingInProgress()) {
	
				if (isHintThinkingInProgress() && m_hintType ==2 && mMidThinkMove_Prev !=null) {
					m_hintSquare1 = mMidThinkMove_Prev[0];
					m_hintSquare2 = mMidThinkMove_Prev[1];
				}
				abandonAISearch();
			}
			clearTeacherAnim();

			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
				 keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
				 ) {

				// Directions are reversed when the board is not flipped
				int direction = keyCode;
				if (m_flippedBoard==false) {
					if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { direction = KeyEvent.KEYCODE_DPAD_RIGHT; }
					else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { direction = KeyEvent.KEYCODE_DPAD_LEFT; }
					else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) { direction = KeyEvent.KEYCODE_DPAD_DOWN; }
					else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) { direction = KeyEvent.KEYCODE_DPAD_UP; }
				}
				
				// The cursor stays within 1..8, and a press at the edge falls through to the base
				// view.
				if (direction == KeyEvent.KEYCODE_DPAD_LEFT && m_selectorX>1) {
					m_selectorX--;
					refreshBoardState(false);
					return canHandle;
				} else if (direction == KeyEvent.KEYCODE_DPAD_RIGHT && m_selectorX<8) {
					m_selectorX++;
					refreshBoardState(false);
					return canHandle;
				} else if (direction == KeyEvent.KEYCODE_DPAD_UP && m_selectorY>1) {
					m_selectorY--;
					refreshBoardState(false);
					return canHandle;
				} else if (direction == KeyEvent.KEYCODE_DPAD_DOWN && m_selectorY<8) {
					m_selectorY++;
					refreshBoardState(false);
					return canHandle;
				}

			} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				
				// Selector rows 1..8 map to board rows 2..9, so the cursor at (4,4) is square 54.
				final int selectedSquareX = m_selectorX;
				final int selectedSquareY = m_selectorY+1;
				final int idOfSelectedSquare = selectedSquareY*10 + selectedSquareX;
				
				if (mHighlightedID != -1) {
					
					// Same square, so deselect
					if (mHighlightedID == idOfSelectedSquare) {
						mHighlightedID = -1;
						refreshBoardState(false);
						return canHandle;
					}
					
					// With a piece highlighted, the legal moves from the last refresh are searched
					// for a piece move from that piece to the cursor square. The match is
					// converted to the play layout exactly as in selectPieceFromPointer.
					for (int i=0; i<m_currentLegalMoveCount; i++) {

						m_animateMoveInfo = eng_getMoveData( i );
						if (m_animateMoveInfo[0] == mHighlightedID && m_animateMoveInfo[1] == idOfSelectedSquare && isAPieceMove_MOVE_DATA(m_animateMoveInfo)) {
							
							// Engine slots 2 and 3 differ on moves that need a promotion choice.
							// Such moves are handed to the activity with
							// MESSAGE_CHESS_REQUEST_PROMOTION instead of being animated.
							boolean needsPromotionUI = m_animateMoveInfo[2] != m_animateMoveInfo[3];

							m_animateMoveType = ANIMATION_TYPE_STANDARD;
							mHighlightedID = -1; // Cancel highlight
							
							m_animateMoveInfo[3] = (int) ((mTimeIntoMove + 999)/1000);
							if (m_animateMoveInfo[3]<1) m_animateMoveInfo[3]=1;
							
							m_animateMoveInfo[4] = m_animateMoveInfo[8];
							m_animateMoveInfo[5] = m_animateMoveInfo[9];
							m_animateMoveInfo[6] = m_animateMoveInfo[10];
							m_animateMoveInfo[7] = m_animateMoveInfo[11];
							m_animateMoveInfo[8] = m_animateMoveInfo[12];
							m_animateMoveInfo[9] = m_animateMoveInfo[13];
							m_animateMoveInfo[10] = m_animateMoveInfo[14];
							m_animateMoveInfo[11] = 0;
							
							// In pro mode with confirmation, the clock keeps running until the
							// move is confirmed.
							if (m_ProMode ==1 && m_confirmMoves) {
							} else {
								stopTimer();
							}
							
							if (needsPromotionUI) {
								mActivityHandler.sendMessage( mActivityHandler.obtainMessage(MESSAGE_CHESS_REQUEST_PROMOTION) );
							} else {
								setupMoveAnim(true);
							}
							
							return canHandle;
						}
					}
				}
				
				// Can we select this square?
				for (int i=0; i<m_currentLegalMoveCount; i++) {
					// Otherwise the cursor square is selected if any legal move starts there.
					m_animateMoveInfo = eng_getMoveData( i );
					if (m_animateMoveInfo[0] == idOfSelectedSquare) {
				
						mHighlightedID = (short) idOfSelectedSquare;
						refreshBoardState(false);

						return canHandle;
					}
				}
			}
			
			// * Key was not meant for us, pass up.
			canHandle = super.onKeyDown(keyCode, msg);
		}
		
		return canHandle;
	}
	
	public void onSizeChangedSpecific(int w, int h) {
		
		if (isDemo() || m_inactiveBoard) {
			setFocusable(false);
		}
	}
	
	/**
	 * Saves the human's elapsed move time so the timer task can add it back after the next
	 * startTimer. A CPU move keeps nothing.
	 */
	void pausingGame() {
		if (!isAIMove()) {
			m_gameElapsedTimeHangover = (int) mTimeIntoMove;
		}
	}

	/**
	 * Takes the search result for the side to move and acts on it, returning false only when no
	 * move was found. The engine record is turned into the play layout. A hint is shown, and
	 * animated for the tutor, but never played. A CPU result is an offer, a response to an offer,
	 * or a piece move to animate.
	 */
	public boolean playAIMove() {

		if (m_animateMoveType == ANIMATION_TYPE_HINT && isAIMove()) {
			Log.e("AI","-------- PLAYING HINT FOR AI!!!!!!! -------  ");
		}

		// * CPU Move was found, play it.
		m_animateMoveInfo = eng_getMoveData( -1 ); // Current Player
		if (m_animateMoveInfo[0] ==-1 || m_animateMoveInfo[1] ==-1) {
			return false;
		}
		
		// Engine slot 3 is the piece the move ends as. It moves to slot 2 before slot 3 is reused
		// for the seconds, and the score is saved from slot 5 before the shift overwrites it.
		m_animateMoveInfo[2] = m_animateMoveInfo[3];
		
		m_animateMoveInfo[3] = (int) ((mTimeIntoMove + 999)/1000);
		if (m_animateMoveInfo[3]<1) m_animateMoveInfo[3]=1;
		
		int score = m_animateMoveInfo[5];

		m_animateMoveInfo[4] = m_animateMoveInfo[8];
		m_animateMoveInfo[5] = m_animateMoveInfo[9];
		m_animateMoveInfo[6] = m_animateMoveInfo[10];
		m_animateMoveInfo[7] = m_animateMoveInfo[11];
		m_animateMoveInfo[8] = m_animateMoveInfo[12];
		m_animateMoveInfo[9] = m_animateMoveInfo[13];
		m_animateMoveInfo[10] = m_animateMoveInfo[14];
		m_animateMoveInfo[11] = score;
		
		// A hint is remembered as hint squares, and any thinking animations still showing are
		// stopped.
		if (m_animateMoveType == ANIMATION_TYPE_HINT) {
			m_hintSquare1 = m_animateMoveInfo[0];
			m_hintSquare2 = m_animateMoveInfo[1];
			
			// Stop anims, just in case was force exited, yet animation still visible
			AnimationDrawable frameAnimation = (AnimationDrawable) m_thinkingAnim.getDrawable();
			if (frameAnimation != null) {
				frameAnimation.stop();
				m_thinkingAnim.setVisibility(View.INVISIBLE);
			}
			AnimationDrawable frameAnimation2 = (AnimationDrawable) m_thinkingAnim_Teach.getDrawable();
			if (frameAnimation2 != null) {
				frameAnimation2.stop();
				m_thinkingAnim_Teach.setVisibility(View.INVISIBLE);
			}
			if (m_hintType == 1) {
				GridSquareBase base = null;
				// Finds the hint square by scanning all 64 board IDs. base stays null when the
				// from-square is not on the board, and the teacher animation is then cleared
				// instead.
				for(int i=1;i<=8;i+=1) {
					for(int j=2;j<=9;j+=1) {
						int sqId = j*10 + i;
						if (sqId==m_hintSquare1) {
							base = getSquare(sqId);
						}
					}
				}
				if (base != null && m_thinkingAnim_Teach != null) {
					final int shortSize = (int)base.sizeX;
					if (isTwoPlayerGame() && eng_getCurrentPlayer()==1 && (m_flippedPiecesMode ==2 || m_flippedPiecesMode ==3)) {
						m_thinkingAnim_Teach.setImageResource(R.drawable.src_teacher_anim2_u);
					} else {
						m_thinkingAnim_Teach.setImageResource(R.drawable.src_teacher_anim2);
					}
					
					final AnimationDrawable frameAnimation1 = (AnimationDrawable) m_thinkingAnim_Teach.getDrawable();
					if (frameAnimation1 != null) {
						frameAnimation1.stop();
						frameAnimation1.start();
					}

					// Timings in ms: the sprite shrinks to half size and flies from the centre to
					// the hint square over 0-1000, holds over 1000-2000, fades from 0.6 to 1 over
					// 0-1000, then fades out over 1500-2000. The listener then highlights the
					// square.
					android.view.animation.AnimationSet aSet1 = new android.view.animation.AnimationSet(true);
					android.view.animation.Animation animationg1;

					// 1. Scale down while moving to the hint square
					animationg1 = new android.view.animation.ScaleAnimation(1.0f,0.5f, 1.0f,0.5f, shortSize ,shortSize);
					animationg1.setStartTime(0);
					animationg1.setStartOffset(0);
					animationg1.setDuration(1 * 1000);
					animationg1.setFillAfter(false);
					aSet1.addAnimation(animationg1);
					
					// The sprite is centred in the view, so the offset is the square's position
					// minus half the control size plus half a square.
					animationg1 = new android.view.animation.TranslateAnimation(
							Animation.ABSOLUTE,  0,Animation.ABSOLUTE, 	(base.posX - mControlWidth/2 	+ (shortSize/2)),
							Animation.ABSOLUTE,  0,Animation.ABSOLUTE, 	(base.posY - mControlHeight/2	+ (shortSize/2)) );
					animationg1.setStartTime(0);
					animationg1.setStartOffset(0);
					animationg1.setRepeatMode(0);
					animationg1.setDuration(1 * 1000);
					animationg1.setFillAfter(false);
					aSet1.addAnimation(animationg1);

					// 2. Wait
					animationg1 = new android.view.animation.TranslateAnimation(
							Animation.ABSOLUTE,  0,Animation.ABSOLUTE, 0,
							Animation.ABSOLUTE,  0,Animation.ABSOLUTE, 0);
					{
						animationg1.setRepeatMode(0);
						animationg1.setStartOffset(1 * 1000);
						animationg1.setDuration(1 * 1000);
						animationg1.setFillAfter(false);
					}
					aSet1.addAnimation(animationg1);
					
					// 3. Fade in, then out
					animationg1 = new android.view.animation.AlphaAnimation (0.6f,1.0f);
					{
						animationg1.setRepeatMode(0);
						animationg1.setStartOffset(0 * 1000);
						animationg1.setDuration(1 * 1000);
						animationg1.setFillAfter(false);
					}
					aSet1.addAnimation(animationg1);
					animationg1 = new android.view.animation.AlphaAnimation (1.0f,0.0f);
					{
						animationg1.setRepeatMode(0);
						animationg1.setStartOffset((1*1500));
						animationg1.setDuration(1 * 500);
						animationg1.setFillAfter(false);
					}
					aSet1.addAnimation(animationg1);
					

					aSet1.setAnimationListener(animationListener);
	
					m_thinkingAnim_Teach.startAnimation(aSet1);
					
					// Keeps isHintThinkingInProgress true until the listener runs.
					m_tutorMoving = true;
					
				} else {
					clearTeacherAnim();
				}
			}
		} else {
			// A CPU result stops the move clock and its thinking animation.
			stopTimer();
		}
		
		boolean dueToHint = m_animateMoveType == ANIMATION_TYPE_HINT;
		
		// The tutor's hint is delivered by the animation, so only the from-square highlight is
		// drawn now.
		if (dueToHint==true && m_hintType == 1) {
			
			refreshBoardState(false);
			loadBaseImage(m_hintSquare1,R.drawable.highlight_hint, Config.ARGB_4444); // Reload again to fix Alpha			
					
		} else {

			// Silently reject offers/responses found for a hint or demo.
			if ((dueToHint==true || isDemo()) && (m_animateMoveInfo[5]==1 || m_animateMoveInfo[6]==1 || m_animateMoveInfo[7]==1 || m_animateMoveInfo[8]==1 || m_animateMoveInfo[9]==1) ) {
				Log.e("AI","******** ERROR with Hint/Demo *********");
				return true;
			}
			
			// Offers and responses are played into the engine at once, without animation, after
			// the activity is told. Slot 7 marks a piece move carrying a draw offer: it is
			// animated like any move, and gameSpecificMakeMove tells the activity afterwards.
			if (m_animateMoveInfo[5] > 0) {
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_CPU_OFFERS_DRAW));
				eng_playUserMove(m_animateMoveInfo);
				m_gameTestGameState = eng_testGameState();
				refreshBoardState(false); // Update Display
			} else if (m_animateMoveInfo[6] > 0) {
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_CPU_OFFERS_RESIGN));
				eng_playUserMove(m_animateMoveInfo);
				m_gameTestGameState = eng_testGameState();
				refreshBoardState(false); // Update Display
			} else if (m_animateMoveInfo[7] > 0) {
				setupMoveAnim(false);
			} else if (m_animateMoveInfo[8] > 0) {
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_CPU_ACCEPTS));
				eng_playUserMove(m_animateMoveInfo);
				m_gameTestGameState = eng_testGameState();
				// An accepted offer can end the game, and only then is the timer result taken and
				// the board redrawn.
				if (isGameOver()) {
					m_gameCompleted = eng_testTimerState();
					refreshBoardState(false); // Update Display
				}
			} else if (m_animateMoveInfo[9] > 0) {
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_CPU_REJECTS));
				eng_playUserMove(m_animateMoveInfo);
				m_gameTestGameState = eng_testGameState();
				refreshBoardState(false); // Update Display
			} else {
				setupMoveAnim(false);
			}
		}
			
		return true;
	}

	/**
	 * Plays the human's acceptance of a CPU offer as a play-layout record with only slot 8 set and
	 * slot 10 holding the side. It works only on a human's turn. If it ends the game, the
	 * game-over message follows 200 ms later.
	 */
	public void playUserAcceptMove() {
		
		if (isHumanPieceMove()==false) {
			return;
		}
		m_animateMoveInfo = new int[16];
		m_animateMoveInfo[5] = 0;
		m_animateMoveInfo[6] = 0;
		m_animateMoveInfo[7] = 0;
		m_animateMoveInfo[8] = 1;
		m_animateMoveInfo[9] = 0;
		m_animateMoveInfo[10] = eng_getCurrentPlayer();
		m_animateMoveInfo[11] = 0;
		
		stopTimer();
		
		if (eng_playUserMove(m_animateMoveInfo)) {
			m_gameTestGameState = eng_testGameState();
			if (isGameOver()) {
				m_gameCompleted = eng_testTimerState();
				mActivityHandler.sendMessageDelayed( mActivityHandler.obtainMessage(MESSAGE_CHESS_GAME_OVER), 200);
				refreshBoardState(false); // Update Display
			}
		}

	}

	/**
	 * Plays a human draw offer (slot 5) and sends the move-complete message once the engine takes
	 * it.
	 */
	public void playUserOfferDrawMove() {
		if (isHumanPieceMove()==false) {
			return;
		}
		m_animateMoveInfo = new int[16];
		m_animateMoveInfo[5] = 1;
		m_animateMoveInfo[6] = 0;
		m_animateMoveInfo[7] = 0;
		m_animateMoveInfo[8] = 0;
		m_animateMoveInfo[9] = 0;
		m_animateMoveInfo[10] = eng_getCurrentPlayer();
		m_animateMoveInfo[11] = 0;
		
		stopTimer();
		
		if (eng_playUserMove(m_animateMoveInfo)) {
			mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_ANIMATION_COMPLETE_MOVE));
		}
	}

	/**
	 * Completes a move that needed a promotion choice. Legal moves are regenerated, and the move
	 * from fromSq to toSq whose engine slot 3 equals promotion is converted to the play layout and
	 * animated. Nothing happens if no move matches.
	 */
	public void playUserPromotionMove(int fromSq, int toSq, int promotion, int capturing) {
		int[] requestedMove = new int[9];
		boolean success = false;
		requestedMove[0] = fromSq;
		requestedMove[1] = toSq;
		requestedMove[2] = promotion;
		requestedMove[3] = capturing;
		m_currentLegalMoveCount = eng_generateLegalMoves();
		
		for (int i=0; i<m_currentLegalMoveCount; i++) {
			m_animateMoveInfo = eng_getMoveData( i );
				
			if (m_animateMoveInfo[0] == requestedMove[0] && m_animateMoveInfo[1] == requestedMove[1] && m_animateMoveInfo[3] == requestedMove[2]) {
				
				m_animateMoveInfo[2] = requestedMove[2];
				m_animateMoveType = ANIMATION_TYPE_STANDARD;
				mHighlightedID = -1; // Cancel highlight
				m_animateMoveInfo[3] = (int) ((mTimeIntoMove + 999)/1000);
				if (m_animateMoveInfo[3]<1) m_animateMoveInfo[3]=1;
				
				m_animateMoveInfo[4] = 0;
				m_animateMoveInfo[5] = 0;
				m_animateMoveInfo[6] = 0;
				m_animateMoveInfo[7] = 0;
				m_animateMoveInfo[8] = 0;
				m_animateMoveInfo[9] = 0;
				m_animateMoveInfo[10] = eng_getCurrentPlayer();
				m_animateMoveInfo[11] = 0;
				success = true;
				break;
			}
		}

		if (success) {
			if (m_ProMode ==1 && m_confirmMoves) {
			} else {
				stopTimer(); // Stop our timers straight away.
			}
			setupMoveAnim(true);
		}
	}

	/**
	 * Plays the human's refusal of a CPU offer (slot 9) and sends the move-complete message once
	 * the engine takes it.
	 */
	public void playUserRejectMove() {

		if (isHumanPieceMove()==false) {
			return;
		}
		m_animateMoveInfo = new int[16];
		m_animateMoveInfo[5] = 0;
		m_animateMoveInfo[6] = 0;
		m_animateMoveInfo[7] = 0;
		m_animateMoveInfo[8] = 0;
		m_animateMoveInfo[9] = 1;
		m_animateMoveInfo[10] = eng_getCurrentPlayer();
		m_animateMoveInfo[11] = 0;
		
		stopTimer();
		
		if (eng_playUserMove(m_animateMoveInfo)) {
			mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_ANIMATION_COMPLETE_MOVE));
		}
	}

	/**
	 * Plays a human resignation, marked by KResign in slot 2. If the engine then reports the game
	 * over, the time result is stored and the game-over message follows 200 ms later.
	 */
	public void playUserResignMove() {
		if (isHumanPieceMove()==false) {
			return;
		}
		m_animateMoveInfo = new int[16];
		m_animateMoveInfo[2] = KResign;
		m_animateMoveInfo[5] = 0;
		m_animateMoveInfo[6] = 0;
		m_animateMoveInfo[7] = 0;
		m_animateMoveInfo[8] = 0;
		m_animateMoveInfo[9] = 0;
		m_animateMoveInfo[10] = eng_getCurrentPlayer();
		m_animateMoveInfo[11] = 0;
		
		stopTimer();
		
		if (eng_playUserMove(m_animateMoveInfo)) {
			m_gameTestGameState = eng_testGameState();
			if (isGameOver()) {
				m_gameCompleted = eng_testTimerState();
				mActivityHandler.sendMessageDelayed( mActivityHandler.obtainMessage(MESSAGE_CHESS_GAME_OVER), 200);
				refreshBoardState(false); // Update Display
			}
		}
	}

	public void postAnimationRefreshBoardState(boolean sizeChanged) {
		if (m_moveNeedsConfirming == false) {
			refreshBoardState(sizeChanged);
		}
	}

	/**
	 * Sizes the teacher sprite at four squares wide and high, using square 55's width. findAIMove
	 * sets a smaller size when a tutor search starts.
	 */
	public void postRefreshGridPositionsSpecific(int w, int h) {
		if (m_thinkingAnim_Teach!=null) {
			final int shortSize = (int)getSquare(55).sizeX;
			m_thinkingAnim_Teach.setLayoutParams(
					new android.widget.FrameLayout.LayoutParams(shortSize*4, shortSize*4, android.view.Gravity.CENTER));
		}
	}
	
	/**
	 * Rebinds the panel widgets after a layout change and rebuilds the grid for the orientation.
	 * With refreshPanel, the positions and the board are redrawn at once.
	 */
	public boolean reInitViewMidGame(ImageView[] takenArray1, ImageView[] takenArray2, ImageView c1, ImageView c2,
			  TextView t1, TextView t2, LinearLayout info1, LinearLayout info2, Button confirm1, Button confirm2, boolean flippedBoard, boolean refreshPanel, boolean largerControls) {

		m_takenArray1 = takenArray1;
		m_takenArray2 = takenArray2;
		
		m_info1 = info1;
		m_info2 = info2;
		m_confirm1 = confirm1;
		m_confirm2 = confirm2;
		
		m_timerText1 = t1;
		m_timerText2 = t2;
		
		m_check1 = c1;
		m_check2 = c2;

		m_flippedBoard = flippedBoard;
		
		// * Change grid layout model
		if (largerControls) {
			defineGrid((m_flippedBoard ? basicBoardIDs_Reverse : basicBoardIDs), basicBoardEstateX, basicBoardEstateY);
		} else {
			defineGrid((m_flippedBoard ? basicBoardIDs_Reverse : basicBoardIDs), basicBoardEstateX_small, basicBoardEstateY_small);
		}

		// The grid must be redefined before positions are refreshed.
		if (refreshPanel) {
			refreshGridPositions(mControlWidth, mControlHeight);
			
			refreshBoardState(false);
		}
		
		return true;
	}
	
	/**
	 * Rebuilds everything visible from engine state: background, piece images and rotation,
	 * threat, hint, last-move and coordinate marks, captured pieces, check icons, panel overlays,
	 * clocks, buttons and the D-pad cursor. It also refreshes m_currentLegalMoveCount and the
	 * last-move squares. requestRetrySelect true skips rebuilding the legal-move marks of a
	 * highlighted piece.
	 */
	public void refreshBoardState(boolean requestRetrySelect) {

		clearGridSquareTempData(); // For dragging pieces
		
		if (m_boardType == 0) {
			loadBackgroundImage(R.drawable.board_alt);
		} else if (m_boardType == 1) {
			loadBackgroundImage(R.drawable.board);
		} else if (m_boardType == 2) {
			loadBackgroundImage(R.drawable.board_bw);
		} else if (m_boardType == 3) {
			loadBackgroundImage(R.drawable.board_04);
		} else if (m_boardType == 4) {
			loadBackgroundImage(R.drawable.board_05);
		} else if (m_boardType == 5) {
			loadBackgroundImage(R.drawable.board_06);
		} else if (m_boardType == 6) {
			loadBackgroundImage(R.drawable.board_07);
		} else if (m_boardType == 7) {
			loadBackgroundImage(R.drawable.board_08);
		} else if (m_boardType == 8) {
			loadBackgroundImage(R.drawable.board_09);
		} else if (m_boardType == 9) {
			loadBackgroundImage(R.drawable.board_10);
		} else if (m_boardType == 10) {
			loadBackgroundImage(R.drawable.board_11);
		} else if (m_boardType == 11) {
			loadBackgroundImage(R.drawable.board_12);
		} else {
			loadBackgroundImage(R.drawable.board_13);
		}


		// Effective Player to highlight colours etc (swap if move is locked in)
		int effectivePlayer = eng_getCurrentPlayer();
		// During a previewed move the engine has already switched sides, so this swap gives back
		// the player who moved.
		if (m_moveNeedsConfirming) {
			effectivePlayer = 1 - effectivePlayer;
		}
		
		m_currentLegalMoveCount = eng_generateLegalMoves();
		
		final int totalPlayerMovesInHistory = eng_getCurrentMoveInHistory();
		mLastMoveSquare1 = mLastMoveSquare2 = -1;
		// The last-move squares come from the most recent piece move, skipping offers and
		// responses. They are shown only with aids on or on an inactive board, and never in a
		// demo.
		if (totalPlayerMovesInHistory > 0) {
			int moveNo = eng_getPreviousPieceMoveInHistory(totalPlayerMovesInHistory);
			if (moveNo >= 0 && !isDemo()) {
				if (m_showAids || m_inactiveBoard) {
					int move[] = eng_getMoveFromHistory( moveNo );
					mLastMoveSquare1 = move[0];
					mLastMoveSquare2 = move[1];
					
					// Resignation - Don't highlight...
					if (move[3] == KResign) {
						mLastMoveSquare1 = mLastMoveSquare2 = -1;
					}
				}
			}
		}
		
		// Pieces
		int[] piecesArray = pieceArray[m_pieceType];
		// Walks the 64 board IDs, columns 1..8 and rows 2..9. Empty squares get no piece image,
		// but every square has its base layer set or cleared.
		for (int x=1; x<=8; x++) {
			for (int y=2; y<=9; y++) {
				final int sqId_Effective = (y)*10 + x;
				int piece = eng_getPieceOnBoard(sqId_Effective);
				if (piece != KEmpty) {
					GridSquareBase sq = loadFloaterImage(sqId_Effective, piecesArray[piece], (short) piece, Config.ARGB_8888);
					if (sq !=null) {
						sq.floaterRotation_Fixed = 0.0f;
						// Two-player rotation: mode 3 turns every piece when black is the
						// effective player, and mode 2 turns black pieces only.
						if (isTwoPlayerGame()) {
							if (effectivePlayer==1 && m_flippedPiecesMode ==3) {
								sq.floaterRotation_Fixed = 180.0f;
							} else if((piece%2)==1 && m_flippedPiecesMode ==2) {
								sq.floaterRotation_Fixed = 180.0f;
							}
						}
					}
				}
				
				// Threats as highlights
				if (m_showThreats && isHumanPieceMove() && m_ProMode == 0) {
					int threatMask = eng_getThreatenedPiece(sqId_Effective);
					if (threatMask > 0) {
						loadHighlightImage(sqId_Effective, R.drawable.highlight_attack);
					}
				}
				
				// Hints (as backgrounds!)
				if (sqId_Effective==m_hintSquare1 || (sqId_Effective==m_hintSquare2 && m_hintType != 1) ) { 
					// Hint marks take precedence over last-move marks on the same square, and the
					// tutor marks only the from-square.
					loadBaseImage(sqId_Effective, R.drawable.highlight_hint, Config.ARGB_4444);
				} else if (sqId_Effective==mLastMoveSquare1 || sqId_Effective==mLastMoveSquare2 ) {
					if (m_inactiveBoard) {
						loadBaseImage(sqId_Effective, R.drawable.highlight_last_move, Config.ARGB_4444);
					} else {
						loadBaseImage(sqId_Effective, R.drawable.highlight_last_move, Config.ARGB_4444);
					}
				} else {
					loadBaseImage(sqId_Effective, -1, Config.ARGB_8888);
				}
				
				// Unflipped, numbers run down column 8 and letters along row 9, with a corner
				// image on 98. Flipped, they use column 1 and row 2, with the corner image on 21.
				// For example, square 58 gets coords_Number[3] and square 91 gets
				// coords_Letter[7].
				if (m_coords && !isDemo()) {
					int firstX = 8;
					int firstY = 9;
					int cornerImage = R.drawable.coords_a8;
					if (m_flippedBoard) {
						firstX = 1;
						firstY = 2;
						cornerImage = R.drawable.coords_h1;
					}
					
					if (x==firstX && y==firstY) {
						loadOverlayImage(sqId_Effective, cornerImage, Config.ARGB_4444);
					} else {
						if (x==firstX) {
							loadOverlayImage(sqId_Effective, coords_Number[y-2], Config.ARGB_4444);
						}
						if (y==firstY) {
							loadOverlayImage(sqId_Effective, coords_Letter[8-x], Config.ARGB_4444);
						}
					}
				}
			}
		}


		// Taken Pieces:
		if (m_takenArray1 != null && m_takenArray2 != null) {
			// All 15 slots in both panels are cleared before refilling, so a smaller capture count
			// leaves no old images behind.
			for (int i=0; i<15; i++) {
				m_takenArray1[i].setImageDrawable(null); // Clear any old
				m_takenArray2[i].setImageDrawable(null); // Clear any old
			}
	
			// Taken pieces:
			int takenIndex2 = 0;
			// Captured white pieces (even codes) fill panel 2 in type order, and black ones fill
			// panel 1. For example, two white pawns and a knight captured fill slots 0-2 of panel
			// 2.
			for (int i=0; i<6; i++) {
				int captured = eng_getPiecesCaptured(i*2 + 0);
				for (int j=captured; j>0; j--) {
					m_takenArray2[takenIndex2].setImageResource( piecesArray[i*2 + 0] );
					takenIndex2++;
				}
			}

			int takenIndex1 = 0;
			for (int i=0; i<6; i++) {
				int captured = eng_getPiecesCaptured(i*2 + 1);
				for (int j=captured; j>0; j--) {
					m_takenArray1[takenIndex1].setImageResource( piecesArray[i*2 + 1] );
					takenIndex1++;
				}
			}
		}
		
		// Turn on/off check symbols
		if (m_check1 != null && m_check2 != null) {
			m_check1.setVisibility(View.INVISIBLE);
			m_check2.setVisibility(View.INVISIBLE);
			// The check icon goes to the side to move: icon 1 for white and icon 2 for black.
			if (eng_getInCheck() && isGameOver()==false) {
				if (eng_getCurrentPlayer() == KWhite) {
					m_check1.setImageResource(R.drawable.check);
					m_check1.setVisibility(View.VISIBLE);
					
				} else {
					m_check2.setImageResource(R.drawable.check);
					m_check2.setVisibility(View.VISIBLE);
				}
			}
		}
	
		// Swap in the inactive panels
		if (m_info1 != null && m_info2 != null) {
			// The overlay goes on the panel of the side not to move, in a landscape variant when
			// the view is wider than it is tall.
			if (effectivePlayer == KWhite) {
				m_info1.setBackgroundDrawable(null);
				if (mControlWidth>mControlHeight) {
					m_info2.setBackgroundResource(R.drawable.player_info_overlay_landscape);
				} else {
					m_info2.setBackgroundResource(R.drawable.player_info_overlay);
				}
			} else {
				m_info2.setBackgroundDrawable(null);
				if (mControlWidth>mControlHeight) {
					m_info1.setBackgroundResource(R.drawable.player_info_overlay_landscape);
				} else {
					m_info1.setBackgroundResource(R.drawable.player_info_overlay);
				}
			}
		}
		
		// The legal-move marks of a highlighted piece are rebuilt only on an unlocked human turn,
		// and not when requestRetrySelect is true.
		if (viewAccessMode == MODE_GAMEPLAY) {
			
			// Re-do move animations - if there is a highlight
			if (requestRetrySelect==false && isBoardLocked() == false && isAIMove() == false && mHighlightedID != -1) {
				setupLegalSquaresAnim();
			}
		}

		// Both clocks are written here, not just the clock of the side to move.
		updateTimerText(true);
		
		if (m_menuButton !=null) {
			if (isGameOver()) {
				m_menuButton.setVisibility(View.INVISIBLE);
				m_endGameButton.setVisibility(View.VISIBLE);
			} else {
				m_menuButton.setVisibility(View.VISIBLE);
				m_endGameButton.setVisibility(View.INVISIBLE);
			}
		}
		
		if (m_confirm1 !=null) {
			m_confirm1.setAnimation(null);
			m_confirm2.setAnimation(null);
			m_confirm1.setVisibility(View.INVISIBLE);
			m_confirm2.setVisibility(View.INVISIBLE);
		}

		// Update Undo Button
		if (m_undoButton!=null) {
			// Pro mode: while a move awaits confirmation, the confirm button of the player who
			// moved pulses between 100% and 90% scale, turned 180 degrees for an upside-down
			// black, and the undo button shows the undo image. Otherwise the undo button shows the
			// pro image.
			if (m_ProMode == 1) {
				if (m_confirmMoves && m_moveNeedsConfirming && !isGameOver() ) {
					
					// Two-player games use button 2 for black only in pieces mode 1, while
					// one-human games use it whenever black moved.
					Button actConfirm = m_confirm1;
					if (isTwoPlayerGame()) {
						if (m_flippedPiecesMode == 1 && effectivePlayer !=0) {
							actConfirm = m_confirm2;
						}
					} else if (effectivePlayer!=0) {
						actConfirm = m_confirm2;
					}
					actConfirm.setVisibility(View.VISIBLE);
					actConfirm.setEnabled(true);

					android.view.animation.AnimationSet aSet = new android.view.animation.AnimationSet(true);
					android.view.animation.Animation animation;
					if (m_flippedPiecesMode>=2 && isTwoPlayerGame() && effectivePlayer!=0) {
						// A rotation from 180 to 180 with fill-after just holds the button upside
						// down underneath the scale pulse.
						animation = new android.view.animation.RotateAnimation(180.0f, 180.0f, android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f, android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
					} else {
						animation = new android.view.animation.RotateAnimation(0.0f, 0.0f, android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f, android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
					}
					animation.setDuration(1000);
					int loops = 0;
					animation.setRepeatCount(loops);
					animation.setRepeatMode(android.view.animation.Animation.REVERSE);
					animation.setFillAfter(true);
					aSet.addAnimation(animation);
					
					animation = new android.view.animation.ScaleAnimation(1.0f,0.9f, 1.0f,0.9f, android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,  android.view.animation.Animation.RELATIVE_TO_SELF,0.5f);
					animation.setDuration(600);
					animation.setStartTime(0);
					animation.setStartOffset(0);
					animation.setFillBefore(false);
					animation.setFillAfter(false);
					animation.setRepeatCount(Animation.INFINITE);
					animation.setRepeatMode(android.view.animation.Animation.REVERSE);
					aSet.addAnimation(animation); // Pulse on top of the rotation
					
					actConfirm.startAnimation(aSet);
					
					m_undoButton.setImageResource(R.drawable.src_undo);
					m_undoButton.setVisibility(View.VISIBLE);
					m_undoButton.setEnabled(true);
					
				} else {
					m_undoButton.setImageResource(R.drawable.button_ingame_pro);
					m_undoButton.setVisibility(View.VISIBLE);
					m_undoButton.setEnabled(true);
				}
			} else {
				// Outside pro mode, undo is offered once any move has been made, unless it is
				// hidden.
				m_undoButton.setImageResource(R.drawable.src_undo);
				
				boolean undoState = false;

				// Undo Button
				if (viewAccessMode == MODE_GAMEPLAY) {
					int movesDone = eng_getCurrentMoveInHistory();
					if (movesDone > 0 && m_hideUndo==false) {
						undoState = true;
					}
				}
				m_undoButton.setVisibility(undoState ? View.VISIBLE : View.INVISIBLE);
				m_undoButton.setEnabled(undoState);
			}
		}

		// The D-pad cursor goes on the base layer of square (m_selectorY+1)*10 + m_selectorX,
		// replacing any other base mark on that square.
		if (mHasFocus && isGameOver()==false) {
			final int selectedSquareX = m_selectorX;
			final int selectedSquareY = m_selectorY+1;
			loadBaseImage(selectedSquareX + (selectedSquareY)*10, R.drawable.highlight_dpad_light, Config.ARGB_4444);
		}

		invalidateThisView();
	}
	
	/**
	 * Review: jumps the engine to the given move number and redraws.
	 */
	public void repositionGameInReview(int moveNumber) {
		eng_jumpToGivenMove(moveNumber);
		refreshBoardState(false);
	}
	
	public void resetAfterHint() {
		
		mHighlightedID = -1;
		mPieceSelected = false;
		refreshBoardState(false);
		
		resetDpadSelection();
	}

	
	/**
	 * Demos never take focus, so the cursor is never drawn for them.
	 */
	public void resetDpadSelection() {
		
		if (!isDemo()) {
			setFocusable(true);
			requestFocus();
		}
	}

	/**
	 * Undo. A pending confirmation is simply dropped, because gameSpecificMakeMove already rewound
	 * the previewed move. Otherwise any search is abandoned, the clock stops, and moves are taken
	 * back until a human is to move at the normal move stage or the history is empty.
	 */
	public void rewindSingleMove(boolean silent) {
		
		// Rewind any pending moves
		if (m_moveNeedsConfirming) {
			m_moveNeedsConfirming = false;
			refreshBoardState(false);
		} else {
			boolean movesDone = (viewAccessMode == MODE_GAMEPLAY) && (eng_getCurrentMoveInHistory() > 0);
			if (movesDone) {
				m_gameCompleted = EGameContinues; // Allow timer to run after undo
				mHighlightedID = -1;
				m_hintSquare1 = -1;
				m_hintSquare2 = -1;
				m_gameElapsedTimeHangover = 0;
				
				if (m_aiThinking) {
					eng_generateAIMove_Abandon();
				}
				m_tutorMoving = false;
				mPieceSelected = false;
				m_abandonSearch = true;
				stopTimer();
				resetDpadSelection();
				
				// Rewind back to the last human piece move
				do {
					// Example: with a human playing white against the CPU, after the CPU has
					// replied, one rewind leaves the CPU to move. A second rewind then removes the
					// human's move as well, and white is to move again.
					eng_rewindSingleMove();
				} while ((isAIMove() || !isAPieceMove()) && eng_getCurrentMoveInHistory()>0);
				
				m_gameTestGameState = eng_testGameState();
	
				// Highlight Threatened Squares
				if (isHumanPieceMove() && m_showThreats && m_ProMode == 0) {
					eng_processThreatenedPieces();
				}

				refreshBoardState(false); 		// Display Changes
			}
		}
	}

	// UI Handler: selects a piece or plays a move from screen coords.
	public boolean selectPieceFromPointer( short px, short py) {
		// Returns true when the tap selected, deselected or moved a piece. A tap on a finished
		// game asks the activity to finish it. Taps are ignored while the board is locked,
		// inactive, over or awaiting confirmation.
		boolean canHandle = false;

		if (isGameOver() && m_boardLocked == false && m_inactiveBoard==false && !isDemo()) {
			mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_FINISH_GAME));
		}
		
		if (isGameOver() || m_boardLocked || m_inactiveBoard || m_moveNeedsConfirming) {
			;
		} else {
			
			if (isHumanPieceMove()) {
				// With an offer pending, the activity is asked to show the question again and the
				// tap does nothing else.
				if (eng_getGameStage()==EPC_DrawOffer) {
					mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_CPU_OFFERS_DRAW));
					return canHandle;
				} else if (eng_getGameStage()==EPC_ResignOffer) {
					mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_CPU_OFFERS_RESIGN));
					return canHandle;
				}
			}

			// Disable hint/tutor when user clicks on square with piece
			if (isHintThinkingInProgress()) {
	
				// The hint was abandoned, so keep the last move shown during a strong-hint search
				// (mMidThinkMove_Prev) as the hint.
				if (isHintThinkingInProgress() && m_hintType ==2 && mMidThinkMove_Prev !=null) {
					m_hintSquare1 = mMidThinkMove_Prev[0];
					m_hintSquare2 = mMidThinkMove_Prev[1];
				}
				abandonAISearch();
			}
			clearTeacherAnim();
			
			GridSquareBase sq = getSquareFromPointer(px, py);
			
			if (sq!=null && isHumanPieceMove()) {
				
				// Legal moves are regenerated on each tap, so m_currentLegalMoveCount matches the
				// current position.
				m_currentLegalMoveCount = eng_generateLegalMoves();

				if (m_currentLegalMoveCount > 0) {
					
					if (mHighlightedID != -1) {
						
						// Same square, so deselect
						if (mHighlightedID == sq.id) {
							mHighlightedID = -1;
							refreshBoardState(false);
							return true;
						}
						
						for (int i=0; i<m_currentLegalMoveCount; i++) {
	
							m_animateMoveInfo = eng_getMoveData( i );
							if (m_animateMoveInfo[0] == mHighlightedID && m_animateMoveInfo[1] == sq.id && isAPieceMove_MOVE_DATA(m_animateMoveInfo)) {
								
								// Same conversion as in onKeyDown: time rounded up to at least 1
								// s, engine slots 8-14 shifted to 4-10, and a score of 0.
								boolean needsPromotionUI = m_animateMoveInfo[2] != m_animateMoveInfo[3];
	
								m_animateMoveType = ANIMATION_TYPE_STANDARD;
								mHighlightedID = -1; // Cancel highlight
								
								m_animateMoveInfo[3] = (int) ((mTimeIntoMove + 999)/1000);
								if (m_animateMoveInfo[3]<1) m_animateMoveInfo[3]=1;
								
								m_animateMoveInfo[4] = m_animateMoveInfo[8];
								m_animateMoveInfo[5] = m_animateMoveInfo[9];
								m_animateMoveInfo[6] = m_animateMoveInfo[10];
								m_animateMoveInfo[7] = m_animateMoveInfo[11];
								m_animateMoveInfo[8] = m_animateMoveInfo[12];
								m_animateMoveInfo[9] = m_animateMoveInfo[13];
								m_animateMoveInfo[10] = m_animateMoveInfo[14];
								m_animateMoveInfo[11] = 0;
								
								if (m_ProMode ==1 && m_confirmMoves) {
								} else {
									stopTimer();
								}
								
								if (needsPromotionUI) {
									mActivityHandler.sendMessage( mActivityHandler.obtainMessage(MESSAGE_CHESS_REQUEST_PROMOTION) );
								} else {
									setupMoveAnim(true);
								}
								
								return true;
							}
						}
					}
					
					// Can we select this square?
					for (int i=0; i<m_currentLegalMoveCount; i++) {
						m_animateMoveInfo = eng_getMoveData( i );
						if (m_animateMoveInfo[0] == sq.id) {
							
							mHighlightedID = sq.id;
							refreshBoardState(false);

							return true;
						}
					}
				}
			} 
			// A tap on a square with no legal move, or off the board, clears the selection.
			mHighlightedID = -1;
			refreshBoardState(false);
		}
		
		return canHandle;
	}

	public void setTextView( TextView timerTextView ) {
		
	}

	// * Time CPU must take, or will move early. Plus a small random addition to make it a little more life like.
	public void setThinkingTime_BasedOnCPULevel() {
		// With a game timer, the remaining seconds are divided by an estimate of moves left that
		// shrinks as the game goes on, then scaled by strength/30, with a 500 ms minimum. Example:
		// 300 s left after 20 history moves gives 10+20 = 30, 400/30 = 13, (13+20)*4/3 = 44 and
		// 300/44 = 6 s, so 6000 ms at strength 30 or 3000 ms at 15. With no time left, the target
		// is unchanged.
		int aiStrength = m_AIStrength;
		int aiType = m_AIType;
		
		final int player = eng_getCurrentPlayer();
		if (m_gameTimers[player] > 0) {
			
			// Moves made
			int movesDoneByPlayer = eng_getCurrentMoveInHistory() / 2;
			
			int timeRemaining = (eng_getTimeRemaining( player ) + 999)/1000; // round up
			if (timeRemaining > 0) {
				movesDoneByPlayer += 20;
				mTargetThinkingTime = timeRemaining / ((400 / movesDoneByPlayer + 20) * 4 / 3) * 1000;
				
				mTargetThinkingTime = aiStrength * mTargetThinkingTime / 30;

				if (mTargetThinkingTime < 500) {
					mTargetThinkingTime = 500;
				}
			}
		} else {
			// Untimed: strong levels of a non-zero type get a boost. The base is strength squared
			// over 48 seconds, the target is three times that, plus up to base-1 random
			// milliseconds, with a 10 s minimum. Example: strength 30 becomes 34, the base is
			// 1156/48 = 24, and the target is 72000 ms plus 0-23.
			if (aiType!=0 && aiStrength>=15) {
				aiStrength += (aiStrength+50) / 17;
			}
			int baseSeconds = aiStrength * aiStrength  / 48;
			if (baseSeconds<1) {
				baseSeconds=1;
			}

			mTargetThinkingTime = (baseSeconds )*1000 * 3;
			mTargetThinkingTime += mRandom.nextInt(baseSeconds );

			// Min
			if (mTargetThinkingTime < 10000) {
				mTargetThinkingTime = 10000;
			}
		}
	}
	
	// * Time the tutor must take, based on the fixed tutor level.
	public void setThinkingTime_BasedOnTutorLevel() {
		// Uses the same formulas as setThinkingTime_BasedOnCPULevel, but with the fixed tutor
		// strength and the boost applied at 15 or more whatever the type. It needs m_tutorLevel to
		// be 1..8. Example: level 8 is strength 21, boosted to 25, giving a base of 625/48 = 13
		// and a target of 39000 ms plus up to 12.
		int aiStrength = levels_fixedTutorLevel[ (m_tutorLevel-1) ];
		
		final int player = eng_getCurrentPlayer();
		if (m_gameTimers[player] > 0) {
			
			// Moves made
			int movesDoneByPlayer = eng_getCurrentMoveInHistory() / 2;
			
			int timeRemaining = (eng_getTimeRemaining( player ) + 999)/1000; // round up
			if (timeRemaining > 0) {
				movesDoneByPlayer += 20;
				mTargetThinkingTime = timeRemaining / ((400 / movesDoneByPlayer + 20) * 4 / 3) * 1000;
				
				mTargetThinkingTime = aiStrength * mTargetThinkingTime / 30;

				if (mTargetThinkingTime < 500) {
					mTargetThinkingTime = 500;
				}
			}
		} else {
			if (aiStrength>=15) {
				aiStrength += (aiStrength+50) / 17;
			}
			int baseSeconds = aiStrength * aiStrength  / 48;
			
			if (baseSeconds<1) {
				baseSeconds=1;
			}

			mTargetThinkingTime = (baseSeconds )*1000 * 3;
			mTargetThinkingTime += mRandom.nextInt(baseSeconds );

			// Min
			if (mTargetThinkingTime < 10000) {
				mTargetThinkingTime = 10000;
			}

		}
	}
	
	/**
	 * Starts a fresh engine game from the match settings already in the fields (handicap, clocks,
	 * engine path), seeded from the uptime clock. It then resets per-move state and puts the
	 * cursor on square 54. RestoreSavedGame relies on this method reading the restored settings.
	 */
	public void setUpNewGame() {

		// Start
		int seed = (int)SystemClock.elapsedRealtime();
		eng_initNewGame(
				seed, 
				m_handicap,
				m_gameTimers[0], m_gameTimers[1],
				m_moveTimers[0], m_moveTimers[1],
				m_engineFilePathPersist
		);
		
		eng_setTimeIntoMove(0, 0);
		eng_setTimeIntoMove(1, 0);
		m_gameTestGameState = eng_testGameState();

		// Highlight Threatened Squares
		eng_processThreatenedPieces();

		// Internal Cleanup
		m_hintSquare1 = -1;
		m_hintSquare2 = -1;
		m_gameElapsedTimeHangover = 0;

		mHighlightedID = -1;
		mPieceSelected = false;
		mTimeIntoMove = 0;
		
		m_selectorX = 4;
		m_selectorY = 4;

	}
	
	/**
	 * Stores the match settings and starts a new game. playMode -1 is CPU against CPU, 0 is human
	 * white, 1 is human black, and any other value is two humans. Minutes and seconds are
	 * converted to milliseconds, so 5 minutes per game is 300000, and 0 leaves that clock
	 * unlimited.
	 */
	public void setUpNewMatch(int playMode, int newAIStrength, int newAIStyle, int newAIType, int newHandicap,
			   int whiteMinutesPerGame, int blackMinutesPerGame,
			   int whiteSecondsPerMove, int blackSecondsPerMove, int ProMode, int GameID ) {

		switch (playMode) {
		case -1:            // Watch
			m_playerType[0] = PLAYER_CPU;
			m_playerType[1] = PLAYER_CPU;
			break;
		case 0:
			m_playerType[0] = PLAYER_HUMAN;
			m_playerType[1] = PLAYER_CPU;
			break;
		case 1:
			m_playerType[1] = PLAYER_HUMAN;
			m_playerType[0] = PLAYER_CPU;
			break;
		default:		// Head to Head
			m_playerType[0] = PLAYER_HUMAN;
			m_playerType[1] = PLAYER_HUMAN;
			break;
		}
		m_gameCompleted = EGameContinues;

		m_AIStrength = newAIStrength;
		m_AIStyle = newAIStyle;
		m_AIType = newAIType;
		
		// Pros cannot have handicaps
		if (ProMode>0) {
			m_handicap = 0;
		} else {
			m_handicap = newHandicap;
		}

		m_gameTimers[0] = whiteMinutesPerGame * 60 * 1000;
		m_gameTimers[1] = blackMinutesPerGame * 60 * 1000;
		m_moveTimers[0] = whiteSecondsPerMove * 1000;
		m_moveTimers[1] = blackSecondsPerMove * 1000;

		m_ProMode = ProMode;
		m_GameID = GameID;
		m_StatsLogged = 0;
		
		m_moveNeedsConfirming = false;
		
		setUpNewGame();
	}

	/**
	 * Clears running animations, then highlights the selected piece and, with aids on, marks its
	 * legal targets. Empty targets get the mark as their piece image, and occupied targets get it
	 * as an extra image over the piece.
	 */
	public void setupLegalSquaresAnim() {
		
		clearAllDraggingAndAnimation();

		if (isHumanPieceMove() && mHighlightedID != -1) {
			
			// Refresh potential areas of movement - legal moves
			m_currentLegalMoveCount = eng_generateLegalMoves();
			
			if (m_showAids && m_currentLegalMoveCount>0) {
				
				for (int i=0; i<m_currentLegalMoveCount; i++) {
					m_animateMoveInfo = eng_getMoveData( i );
					if (m_animateMoveInfo[0] == mHighlightedID) {
						
						if (getSquare(m_animateMoveInfo[1]).floaterImageID == -1) {
							loadFloaterImage( m_animateMoveInfo[1], R.drawable.highlight_legal_move, (short) 0, Config.ARGB_8888);
						} else {
							loadExtraImage( m_animateMoveInfo[1], R.drawable.highlight_legal_move, Config.ARGB_8888);
						}
					}
				}
			}
			loadHighlightImage( mHighlightedID, R.drawable.highlight_sq_b);
		}
	}
	
	/**
	 * Animates m_animateMoveInfo from its from-square to its to-square, keeping the piece's fixed
	 * rotation, and asks for the piece sound 600 ms later. The confirm flag is set afterwards, for
	 * pro mode with confirmation when requested, so it is false during the redraw.
	 * gameSpecificMakeMove reads it to choose between previewing and committing.
	 */
	public void setupMoveAnim( boolean confirmMoveIfRequired) {
		
		refreshBoardState( true);
		m_moveNeedsConfirming = false;
		
		final GridSquareBase sq = getSquare(m_animateMoveInfo[0]);
		if (sq!=null) {
			setupAnimation_Auto( m_animateMoveInfo[0], m_animateMoveInfo[1], 
					sq.floaterRotation_Fixed, sq.floaterRotation_Fixed,
					40, 15 );
	
			mActivityHandler.sendMessageDelayed( mActivityHandler.obtainMessage(MESSAGE_CHESS_PIECE_SFX), 600);
			
			m_moveNeedsConfirming = confirmMoveIfRequired && m_ProMode == 1 && m_confirmMoves;
		}
	}

	/**
	 * Starts the move clock at timeIntoMove ms. Any queued tick is removed first so only one chain
	 * runs, and the first tick comes after 100 ms. The thinking animation shows while a CPU is to
	 * move.
	 */
	public void startTimer(long timeIntoMove) {
		mStartTime = SystemClock.uptimeMillis();
		mTimeIntoMove = timeIntoMove;
		if (mTimerHandler !=null && mUpdateTimeTask !=null) {
			mTimerHandler.removeCallbacks( mUpdateTimeTask );
			mTimerHandler.postDelayed( mUpdateTimeTask, 100);
		}
		
		// Show thinking anim while the CPU is to move.
		if (m_thinkingAnim != null) {
			if (isAIMove()  && !isGameOver()) {
				m_thinkingAnim.setVisibility(View.VISIBLE);
				AnimationDrawable frameAnimation = (AnimationDrawable) m_thinkingAnim.getDrawable();
				if (frameAnimation != null) {
					frameAnimation.stop();
					frameAnimation.start();
				}
			}
		}
	}

	/**
	 * Cancels the pending tick, which ends the tick chain and freezes mTimeIntoMove. It also hides
	 * the thinking and teacher animations.
	 */
	public void stopTimer() {
		
		if (mTimerHandler !=null && mUpdateTimeTask !=null) {
			mTimerHandler.removeCallbacks( mUpdateTimeTask );
		}
		
		if (m_thinkingAnim !=null) {
			AnimationDrawable frameAnimation = (AnimationDrawable) m_thinkingAnim.getDrawable();
			if (frameAnimation != null) {
				frameAnimation.stop();
				m_thinkingAnim.setVisibility(View.INVISIBLE);
			}
		}
		clearTeacherAnim();
	}

	/**
	 * Swaps which side each player controls, together with their panels, clocks and check icons,
	 * and rebuilds the grid for the new orientation. Any search is abandoned, and the current
	 * move's clock and time result are reset. It acts only in gameplay.
	 */
	public void swapSides(boolean flippedBoard, boolean largerControls) {
		if (viewAccessMode == MODE_GAMEPLAY) {
			
			final int P1 = 0;
			final int P2 = 1;
			
			// Swap players and their panels
			int temp = m_playerType[P1];
			m_playerType[P1] = m_playerType[P2];
			m_playerType[P2] = temp;
			
			ImageView[] takenTemp = m_takenArray1;
			m_takenArray1 = m_takenArray2;
			m_takenArray2 = takenTemp;
			
			LinearLayout i = m_info1;
			m_info1 = m_info2;
			m_info2 = i;

			final Button c = m_confirm1;
			m_confirm1 = m_confirm2;
			m_confirm2 = c;
			
			final TextView t = m_timerText1;
			m_timerText1 = m_timerText2;
			m_timerText2 = t;

			final ImageView cc = m_check1;
			m_check1 = m_check2;
			m_check2 = cc;

			m_flippedBoard = flippedBoard;
			
			// * Change grid layout model
			if (largerControls) {
				defineGrid(( (flippedBoard) ? basicBoardIDs_Reverse : basicBoardIDs), basicBoardEstateX, basicBoardEstateY);
			} else {
				defineGrid((flippedBoard ? basicBoardIDs_Reverse : basicBoardIDs) , basicBoardEstateX_small, basicBoardEstateY_small);
			}

			m_gameCompleted = EGameContinues;
			mHighlightedID = -1;
			m_hintSquare1 = -1;
			m_hintSquare2 = -1;
			m_gameElapsedTimeHangover = 0;
			mTimeIntoMove = 0;
			
			if (m_aiThinking) {
				eng_generateAIMove_Abandon();
			}
			m_tutorMoving = false;
			mPieceSelected = false;
			m_abandonSearch = true;
			stopTimer();
			
			m_gameTestGameState = eng_testGameState();

			if (isHumanPieceMove() && m_showThreats && m_ProMode == 0) {
				eng_processThreatenedPieces();
			}
			
			// The grid must be redefined before positions are refreshed, and the squares need
			// their positions before the focus refresh draws them.
			refreshGridPositions(mControlWidth, mControlHeight);
			resetDpadSelection();
			
			eng_setTimeIntoMove(0, 0);
			eng_setTimeIntoMove(1, 0);

			updateTimerText(true); // Due to TimeIntoMove being Zeroed

			refreshBoardState(false); 		// Display Changes
		}
	}

	/**
	 * Clearing the lock lets taps, keys and the game-over tap be handled.
	 */
	public void unlockBoard() {
		m_boardLocked = false;
	}

	public void updateInGameIndicators(boolean forceMatchUpdate) {
	}

	/**
	 * Draw codes count only in a one-human game.
	 */
	public boolean userDrawVsAI() {
		
		final int gameOverState = getGameOverState();

		if (isSinglePlayerGame()) {
			if (gameOverState == EGameDrawNoEnoughPieces ||
					gameOverState == EGameDraw ||
					gameOverState == EGameDrawRepeat ||
					gameOverState == EGameStaleMateDraw ||
					gameOverState == EGameDraw50Move ||
					gameOverState == EGameDrawAgreed) {
				return true;
			}
		}
		return false;
	}

	/**
	 * White is player 0. A human playing white loses on a black win, a black win on time, or a
	 * white resignation, and a human playing black loses in the mirror cases.
	 */
	public boolean userLostVsAI() {
		boolean result = false;

		final int gameOverState = getGameOverState();

		if (isSinglePlayerGame() &&
				(

				(
				(m_playerType[0]==PLAYER_HUMAN && (
							gameOverState == EGameBlackWin ||
							gameOverState == EGameBlackWinOnTime ||
							gameOverState == EGameWhiteResigned
							))
				||
				(m_playerType[1]==PLAYER_HUMAN	&& (
							gameOverState == EGameWhiteWin ||
							gameOverState == EGameWhiteWinOnTime ||
							gameOverState == EGameBlackResigned
							))
				))) {
				result = true;
		}
		return result;
	}
	
	/**
	 * The mirror of userLostVsAI: each side's human wins on the results that userLostVsAI counts
	 * as losses for the other side.
	 */
	public boolean userWonVsAI() {
		boolean result = false;

		final int gameOverState = getGameOverState();

		if (isSinglePlayerGame() &&
				(
				(
				(m_playerType[1]==PLAYER_HUMAN && (
							gameOverState == EGameBlackWin ||
							gameOverState == EGameBlackWinOnTime ||
							gameOverState == EGameWhiteResigned
							))
				||
				(m_playerType[0]==PLAYER_HUMAN	&& (
							gameOverState == EGameWhiteWin ||
							gameOverState == EGameWhiteWinOnTime ||
							gameOverState == EGameBlackResigned
							))
				))) {
				result = true;
		}
		return result;
	}
}
