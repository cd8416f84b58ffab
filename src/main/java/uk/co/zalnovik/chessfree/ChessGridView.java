/*
 * Holds the constants and per-board state behind a chess board view built on GridBaseView3; no
 * methods are declared here. The static tables cover game variants, result and offer codes, piece
 * codes, view message identifiers and AI level settings, plus resource identifier tables for
 * piece, coordinate and message resources. The instance fields are mutable state that other code
 * reads and writes directly, since most are public. They cover move and hint animation, the last
 * move, each player's type and clocks, multiplayer status, the engine search flags and the widget
 * references. The engine flags are volatile, so a search thread and the UI thread can see each
 * other's writes.
 */
package uk.co.zalnovik.chessfree;
import android.os.Handler;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Random;

import uk.co.zalnovik.fireballUI.GridBaseView3;

/**
 * Chess board view: game, player, hint and message constants, the piece and
 * board image tables, and the state fields used to run a chess board view.
 */
public class ChessGridView extends GridBaseView3
{
	/**
	 * Stays null until something assigns it, so readers must handle the null case.
	 */
	public String mEngineVersion = null;
	
	/**
	 * Sixteen ints, zero-filled at construction.
	 */
	public int [] mMoveData = new int [16];
	/**
	 * Unallocated at construction, so it must be assigned before any code indexes into it.
	 */
	public int [] m_animateMoveInfo;
	/**
	 * Starts at 0, which equals ANIMATION_TYPE_STANDARD, so a fresh view treats any pending
	 * animation as a normal move.
	 */
	public int m_animateMoveType;
	
	///////////////////////////////////////////////////////////////////
	// animation type for a normal move
	private static final int ANIMATION_TYPE_STANDARD = 0;
	// animation type for a hint - flash out start and end squares
	private static final int ANIMATION_TYPE_HINT = 1;
	public boolean m_animateHintPauseDone; // flag purely used for hint/flash animations          
	/////////////////////////////////////////////////////////////////

	public int m_selectorX;
	/**
	 * Both selector coordinates start at 0 because Java zero-initialises int fields.
	 */
	public int m_selectorY;

	/**
	 * -1 lies outside the square range 0 to MAX_BOARD_SQUARES - 1, so these initial values mark
	 * that no last move has been recorded yet.
	 */
	public int mLastMoveSquare1 = -1;
	public int mLastMoveSquare2 = -1;
	public int m_hintSquare1; // used by hint system to flash out a hint to a user
	public int m_hintSquare2; // used by hint system to flash out a hint to a user
	/**
	 * Defaults to 0 until set.
	 */
	public int m_currentLegalMoveCount;
	
	/**
	 * Starts false, so no animation pushes pieces until this is set.
	 */
	public boolean m_pushPiecesThisAnimation = false;
	// this is set when a human player clicks a square normally.  we can wait for a ok/cncl before commiting the move
	public boolean m_moveNeedsConfirming = false;
	// temp flag to stop timers updating
	public boolean m_tempBlockTimerUpdate = false;
	// temp flag to force confirm move box up
	public boolean m_tempForceConfirmMove = false;
	// flag to tell that an end game anim is running
	public boolean m_EndGameAnim_InProgress = false;
	///////////////////////////////////////////////////////////////////
	// game type 0=normal 1=checkless chess 2=random chess
	public static final int EGt_Normal = 0;
	/**
	 * The variant codes run consecutively from 0 to 7, so a variant index can be range-checked
	 * against EGt_Chess960.
	 */
	public static final int EGt_ChecklessChess = 1;
	public static final int EGt_RandomChess = 2;
	public static final int EGt_RifleChess = 3;
	public static final int EGt_SwapChess = 4;
	public static final int EGt_KingToBankRank = 5;
	public static final int EGt_LosingChess = 6;
	public static final int EGt_Chess960 = 7;
	
	/**
	 * Result codes are plain ints, with EGameContinues (0) as the only value meaning play goes on.
	 */
	public static final int EGameContinues = 0;
	public static final int EGameInvalid = 1;
	public static final int EGameHomeWin = 2;
	public static final int EGameOppWin = 3;
	/**
	 * These two share their values with EGameHomeWin (2) and EGameOppWin (3). A switch cannot list
	 * both names of a pair, and a stored 2 or 3 cannot tell the two namings apart.
	 */
	public static final int EGameWhiteWin = 2;
	public static final int EGameBlackWin = 3;
	/**
	 * Codes 4 and 5 are not assigned to any name here, so the on-time and resignation results
	 * start at 6.
	 */
	public static final int EGameWhiteWinOnTime = 6;
	public static final int EGameBlackWinOnTime = 7;
	public static final int EGameWhiteResigned = 8;
	public static final int EGameBlackResigned = 9;
	public static final int EGameDrawNoEnoughPieces = 10;
	public static final int EGameDraw50Move = 11;
	public static final int EGameDrawRepeat = 12;
	public static final int EGameStaleMateDraw = 13;
	public static final int EGameDrawAgreed = 14;
	public static final int EGameDraw = 15;
	
	/**
	 * The multiplayer result codes run from 16 to 21, above every single-device result code.
	 */
	public static final int EGameHomeWin_Cancelled_Multiplayer = 16;
	public static final int EGameOppWin_Cancelled_Multiplayer = 17;
	public static final int EGame_Cancelled_Multiplayer = 18;
	public static final int EGame_InviteDeclined_Multiplayer = 20;
	/**
	 * Declared after the value-20 constant but numbered 19, so declaration order does not match
	 * numeric order in this block.
	 */
	public static final int EGameExpired_Multiplayer = 19;
	public static final int EGame_InviteExpired_Multiplayer = 21;
	
	// values for the players
	public static final int PLAYER_HUMAN = 0;
	/**
	 * Both player slots start as PLAYER_HUMAN, because m_playerType is a zero-filled int array and
	 * this value is 1.
	 */
	public static final int PLAYER_CPU = 1;
	
	/**
	 * Both arrays are null until assigned.
	 */
	public int [] mMidThinkMove;
	public int [] mMidThinkMove_Prev;
	/**
	 * A long, so it can hold a millisecond-scale timestamp without int overflow.
	 */
	public long mlastMidThinkUpdateTime;
	
	// type of each player
	public int [] m_playerType = new int [2];
	// game timing for clocks for each player
	public int [] m_gameTimers = new int [2];
	/**
	 * Two-entry arrays indexed per player; KWhite (0) and KBlack (1) fall inside that range.
	 */
	public int [] m_moveTimers = new int [2];
	/**
	 * Starts at 0.
	 */
	public int m_gameElapsedTimeHangover;
	/**
	 * Starts false, so a new view runs as a local game until this is set.
	 */
	public boolean m_isMultiplayerMatch = false;
	public boolean isMultiplayerMoveOnServer = false;
	/**
	 * An int rather than a boolean, starting at 0.
	 */
	public int mMultiplayerMatchOver = 0;

	/**
	 * Timing values are kept as longs and start at 0.
	 */
	public long mStartTime = 0;
	public long mTimeIntoMove = 0;
	public long mTargetThinkingTime = 0;
	
	/**
	 * Null until assigned, unlike m_engineFilePathPersist below, which is allocated up front.
	 */
	public byte [] m_engineFilePath;
	/**
	 * Preallocated as 21600 zero bytes, so a history up to that size needs no reallocation.
	 */
	public byte [] mMoveHistory = new byte [21600];
    public byte [] m_engineFilePathPersist = new byte [400];

	/**
	 * An 8 by 8 board gives 64 squares.
	 */
	public static final int MAX_BOARD_SQUARES = 64;
	public static final int MAX_DEMO_MOVES = 60;
	/**
	 * Declared as a byte, so it fits in one byte of a saved stream.
	 */
	public static final byte SAVE_VERSION_NUMBER_GAME = 8;

	// piece animation timing for the 3d boards
	public static final int PIECE_ANIMATION_FRAMES_BASE_3D = 40;
	/**
	 * Kept alongside the base frame count as a separate per-distance value.
	 */
	public static final int PIECE_ANIMATION_FRAMES_PER_DIST_3D = 5;
	public static final int PIECE_SOUND_LAG = 120;
	
	///////////////////////////////////////////////////
	///////////////////////////////////////////////////
	public static final int EPC_IllegalStage = 0;
    /**
     * The EPC values run consecutively from 0 to 4, with EPC_IllegalStage at 0, so a
     * zero-initialised stage field reads as illegal.
     */
    public static final int EPC_GameContinues = 1;
    public static final int EPC_DrawOffer   = 2;
    public static final int EPC_ResignOffer = 3;
	public static final int EPC_GameOver = 4;

	/**
	 * Piece codes are even (0 to 10) and colours are 0 or 1, so piece plus colour gives twelve
	 * distinct values from 0 to 11. For example, KBishop 4 plus KBlack 1 gives 5. That matches the
	 * twelve entries in each piece image table.
	 */
	public static final int KKnight = 2;
    public static final int KPawn = 0;
    public static final int KBishop = 4;
    public static final int KQueen = 8;
    public static final int KKing = 10;
    public static final int KRook = 6;
    public static final int KWhite = 0;
    public static final int KBlack = 1;
    /**
     * 16 is above every piece plus colour value (at most 11), so it cannot collide with a real
     * piece.
     */
    public static final int KEmpty = 16;
    /**
     * These action codes run from 0x22 to 0x26 (34 to 38), above KEdge (0x20).
     */
    public static final int KResign = 0x22;
    public static final int KTimeOut = 0x23;
    public static final int KDrawOffer = 0x24;
    public static final int KAccept = 0x25;
    public static final int KReject = 0x26;
    /**
     * 0xc is 12, the first value past the piece plus colour range of 0 to 11.
     */
    public static final int KNullPiece = 0xc;
    /**
     * The two castle codes are 0x28 and 0x29 (40 and 41), after a gap at 0x27.
     */
    public static final int KKingSide960Castle  = 0x28;
    public static final int KQueenSide960Castle = 0x29;
    /**
     * 0x20 is 32, distinct from KEmpty (16) and from every piece code.
     */
    public static final int KEdge = 0x20;
    /**
     * 99 sits well above every other piece code here.
     */
    public static final int KIllegalPc = 99;

	/**
	 * These settings are all zero (or false) until assigned.
	 */
	public int m_pieceType;
	public int m_GameID;
	public int m_seed;
	public boolean m_3d;
	public int m_AIStrength;
	public int m_targetScore;
	public int m_AIType;
	public int m_AIStyle;
	public int m_handicap;
	public int m_boardType;
	public int m_gameType;
	public int m_hintType;
	public int m_gameCompleted;
    public int [] m_tempMoveData;
    /**
     * The explicit 0 matches the default that Java would give anyway.
     */
    public int m_gameTestGameState=0;
    public int m_StatsLogged;
    public int m_ProMode;

	///////////////////////////////////////////////////
	///////////////////////////////////////////////////
	
	private Random mRandom = new Random();
	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that creates it and
	 * throws if that thread has none. The view must therefore be constructed on a thread with a
	 * Looper.
	 */
	private Handler mTimerHandler = new Handler();

	/**
	 * Private, unlike most fields in this class, so only code inside this class can change it.
	 */
	private int m_tutorLevel;
	private boolean m_showThreats;

	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	public static final int practiceLevel = 1;
	/////////////////////////////////////////////////////////////////
	public static final int practiceType = (EGt_Normal<<12) | 0x1100;
	/**
	 * Uses the same value as levels_styleArray[0], and practiceLevel matches
	 * levels_difficultyArray[0] (1). In practiceType the variant sits in bits 12 and up, so with
	 * EGt_Normal (0) the value is just 0x1100.
	 */
	public static final int practiceStyle = 61865984;

	/////////////////////////////////////////////////////////////////
	// game modes stuff now - AI levels etc. lower=weaker
	/////////////////////////////////////////////////////////////////
	public static final int [] levels_typeArray = 
	{
			8448,
			8448,
			8448,
			8448,
			8448,
			8448,
			256,
			256,
			257,
			2088971,
			2088971,
			2088971,
	};


	/**
	 * levels_typeArray, levels_styleArray, levels_difficultyArray and levels_autoTutorLevelIndex
	 * each hold twelve entries, so one level index from 0 to 11 reads all four in parallel.
	 */
	public static final int [] levels_styleArray = 
	{
			61865984,
			39845888,
			35651584,
			35651584,
			2103424,
			2103328,
			1054720,
			1054720,
			6144,
			6144,
			6144,
			6144,
	};

	
	/**
	 * The difficulty values never decrease along the array, from 1 at index 0 to 30 at index 11.
	 */
	final public static int [] levels_difficultyArray = {1,1,2,3,2,6,10,15,15,17,23,30};
	
	///////////////////////////////////////////////////////////////////////////////////////
	// offer up levels for tutor mode
	public static final int [] levels_fixedTutorLevel = {12,14,16,18,21,26,27,30};

	/**
	 * This array and levels_fixedTutorLevel both have eight entries, so one tutor index from 0 to
	 * 7 reads both.
	 */
	public static final int [] levels_fixedTutorAI = {1,1,1,0x1fe00b,0x1fe00b,0x1fe00b,0x1fe00b,0x1fe00b};
	   
	/**
	 * Every entry (2, 5 or 6) is below 8, so each one is a valid index into the eight-entry fixed
	 * tutor tables. Level 0 maps to tutor index 2, and levels 9 to 11 map to 6.
	 */
	public static final int [] levels_autoTutorLevelIndex = {2,5,5,5,5,5,5,5,5,6,6,6};
	
	/**
	 * TUTOR_AUTO_MODE and HINT_BASIC are both 0, so a zeroed field matches either name.
	 */
	public static final int TUTOR_AUTO_MODE = 0;
	public static final int HINT_ANALYSE = 2;
	public static final int HINT_TUTOR = 1;
	public static final int HINT_BASIC = 0;

	// string resources for multiplayer messages
	public static final int [] multiplayerMessages = {2131886705, 2131886706, 2131886707, 2131886708, 2131886709,
			2131886710, 2131886711, 2131886712};

	// board coordinate images
	public static final int [] coords_Number = {2131231472, 2131231474, 2131231476, 2131231478, 2131231480, 2131231482,
			2131231484, 2131231486};
	/**
	 * Eight entries each, one per rank number and one per file letter of the board.
	 */
	public static final int [] coords_Letter = {2131231488, 2131231492, 2131231494, 2131231496, 2131231498, 2131231500,
			2131231502, 2131231504};

	// 2d piece image sets
	public static final int [] pieceImages_orig = {2131232091, 2131231121, 2131232036, 2131231013, 2131231920,
			2131230863, 2131232201, 2131231233, 2131232146, 2131231177, 2131231981, 2131230955};
	/**
	 * Each 2D set has twelve entries, in the same order as the other sets, so one index selects
	 * the matching piece across sets.
	 */
	public static final int [] pieceImages_alt = {2131232144, 2131231174, 2131232089, 2131231066, 2131231973, 2131230916,
			2131232254, 2131231286, 2131232199, 2131231230, 2131232034, 2131231008};
	public static final int [] pieceImages_alt2 = {2131232092, 2131231122, 2131232037, 2131231014, 2131231921,
			2131230864, 2131232202, 2131231234, 2131232147, 2131231178, 2131231982, 2131230956};
	public static final int [] pieceImages_alt3 = {2131232095, 2131231125, 2131232040, 2131231017, 2131231924,
			2131230867, 2131232205, 2131231237, 2131232150, 2131231181, 2131231985, 2131230959};
	public static final int [] pieceImages_xmas = {2131232097, 2131231127, 2131232042, 2131231019, 2131231926,
			2131230869, 2131232207, 2131231239, 2131232152, 2131231183, 2131231987, 2131230961};
	public static final int [] pieceImages_alt4 = {2131232098, 2131231128, 2131232043, 2131231020, 2131231927,
			2131230870, 2131232208, 2131231240, 2131232153, 2131231184, 2131231988, 2131230962};
	public static final int [] pieceImages_alt5 = {2131232100, 2131231130, 2131232045, 2131231022, 2131231929,
			2131230872, 2131232210, 2131231242, 2131232155, 2131231186, 2131231990, 2131230964};

	// reflection settings per 3d board
	public static final int [] boardReflectionIntensities = {60, 80, 40, 80};
	/**
	 * Four entries, parallel to boardReflectionIntensities, so both are read with the same board
	 * index.
	 */
	public static final boolean [] boardReflectionBlurred = {true, false, true, false};

	// 3d piece image sets, with their reflections and shadows
	public static final int [] pieceImages_3d_01 = {2131232102, 2131231132, 2131232047, 2131231024, 2131231931,
			2131230874, 2131232212, 2131231244, 2131232157, 2131231188, 2131231992, 2131230966};
	/**
	 * Each 3D set comes with reflect, blurred-reflect and shadow tables of twelve entries, in the
	 * same order as the main set.
	 */
	public static final int [] pieceImages_3d_01_reflect = {2131232104, 2131231134, 2131232049, 2131231026, 2131231933,
			2131230876, 2131232214, 2131231246, 2131232159, 2131231190, 2131231994, 2131230968};
	public static final int [] pieceImages_3d_01_reflect_blurred = {2131232106, 2131231136, 2131232051, 2131231028,
			2131231935, 2131230878, 2131232216, 2131231248, 2131232161, 2131231192, 2131231996, 2131230970};
	/**
	 * Values repeat in adjacent pairs, so each two neighbouring indices share one shadow image.
	 */
	public static final int [] pieceImages_3d_01_shadow = {2131231759, 2131231759, 2131231730, 2131231730, 2131230855,
			2131230855, 2131231796, 2131231796, 2131231789, 2131231789, 2131231645, 2131231645};
	public static final int [] pieceImages_3d_02 = {2131232108, 2131231138, 2131232053, 2131231030, 2131231937,
			2131230880, 2131232218, 2131231250, 2131232163, 2131231194, 2131231998, 2131230972};
	public static final int [] pieceImages_3d_02_reflect = {2131232110, 2131231140, 2131232055, 2131231032, 2131231939,
			2131230882, 2131232220, 2131231252, 2131232165, 2131231196, 2131232000, 2131230974};
	public static final int [] pieceImages_3d_02_reflect_blurred = {2131232112, 2131231142, 2131232057, 2131231034,
			2131231941, 2131230884, 2131232222, 2131231254, 2131232167, 2131231198, 2131232002, 2131230976};
	public static final int [] pieceImages_3d_02_shadow = {2131231759, 2131231759, 2131231730, 2131231730, 2131230855,
			2131230855, 2131231796, 2131231796, 2131231789, 2131231789, 2131231645, 2131231645};
	public static final int [] pieceImages_3d_03 = {2131232114, 2131231144, 2131232059, 2131231036, 2131231943,
			2131230886, 2131232224, 2131231256, 2131232169, 2131231200, 2131232004, 2131230978};
	public static final int [] pieceImages_3d_03_reflect = {2131232116, 2131231146, 2131232061, 2131231038, 2131231945,
			2131230888, 2131232226, 2131231258, 2131232171, 2131231202, 2131232006, 2131230980};
	public static final int [] pieceImages_3d_03_reflect_blurred = {2131232118, 2131231148, 2131232063, 2131231040,
			2131231947, 2131230890, 2131232228, 2131231260, 2131232173, 2131231204, 2131232008, 2131230982};
	public static final int [] pieceImages_3d_03_shadow = {2131231762, 2131231762, 2131231733, 2131231733, 2131230858,
			2131230858, 2131231799, 2131231799, 2131231792, 2131231792, 2131231648, 2131231648};
	public static final int [] pieceImages_3d_04 = {2131232120, 2131231150, 2131232065, 2131231042, 2131231949,
			2131230892, 2131232230, 2131231262, 2131232175, 2131231206, 2131232010, 2131230984};
	public static final int [] pieceImages_3d_04_reflect = {2131232122, 2131231152, 2131232067, 2131231044, 2131231951,
			2131230894, 2131232232, 2131231264, 2131232177, 2131231208, 2131232012, 2131230986};
	public static final int [] pieceImages_3d_04_reflect_blurred = {2131232124, 2131231154, 2131232069, 2131231046,
			2131231953, 2131230896, 2131232234, 2131231266, 2131232179, 2131231210, 2131232014, 2131230988};
	public static final int [] pieceImages_3d_04_shadow = {2131231764, 2131231764, 2131231735, 2131231735, 2131230860,
			2131230860, 2131231801, 2131231801, 2131231794, 2131231794, 2131231650, 2131231650};
	public static final int [] pieceImages_3d_05 = {2131232126, 2131231156, 2131232071, 2131231048, 2131231955,
			2131230898, 2131232236, 2131231268, 2131232181, 2131231212, 2131232016, 2131230990};
	public static final int [] pieceImages_3d_05_reflect = {2131232128, 2131231158, 2131232073, 2131231050, 2131231957,
			2131230900, 2131232238, 2131231270, 2131232183, 2131231214, 2131232018, 2131230992};
	public static final int [] pieceImages_3d_05_reflect_blurred = {2131232130, 2131231160, 2131232075, 2131231052,
			2131231959, 2131230902, 2131232240, 2131231272, 2131232185, 2131231216, 2131232020, 2131230994};
	public static final int [] pieceImages_3d_05_shadow = {2131231759, 2131231759, 2131231730, 2131231730, 2131230855,
			2131230855, 2131231796, 2131231796, 2131231789, 2131231789, 2131231645, 2131231645};
	public static final int [] pieceImages_3d_06 = {2131232132, 2131231162, 2131232077, 2131231054, 2131231961,
			2131230904, 2131232242, 2131231274, 2131232187, 2131231218, 2131232022, 2131230996};
	public static final int [] pieceImages_3d_06_reflect = {2131232134, 2131231164, 2131232079, 2131231056, 2131231963,
			2131230906, 2131232244, 2131231276, 2131232189, 2131231220, 2131232024, 2131230998};
	public static final int [] pieceImages_3d_06_reflect_blurred = {2131232136, 2131231166, 2131232081, 2131231058,
			2131231965, 2131230908, 2131232246, 2131231278, 2131232191, 2131231222, 2131232026, 2131231000};
	public static final int [] pieceImages_3d_06_shadow = {2131231764, 2131231764, 2131231735, 2131231735, 2131230860,
			2131230860, 2131231801, 2131231801, 2131231794, 2131231794, 2131231650, 2131231650};
	public static final int [] pieceImages_3d_07 = {2131232138, 2131231168, 2131232083, 2131231060, 2131231967,
			2131230910, 2131232248, 2131231280, 2131232193, 2131231224, 2131232028, 2131231002};
	public static final int [] pieceImages_3d_07_reflect = {2131232140, 2131231170, 2131232085, 2131231062, 2131231969,
			2131230912, 2131232250, 2131231282, 2131232195, 2131231226, 2131232030, 2131231004};
	public static final int [] pieceImages_3d_07_reflect_blurred = {2131232142, 2131231172, 2131232087, 2131231064,
			2131231971, 2131230914, 2131232252, 2131231284, 2131232197, 2131231228, 2131232032, 2131231006};
	public static final int [] pieceImages_3d_07_shadow = {2131231762, 2131231762, 2131231733, 2131231733, 2131230858,
			2131230858, 2131231799, 2131231799, 2131231792, 2131231792, 2131231648, 2131231648};

	// relative width of each 3d piece
	public static final double [] pieceImages_3d_01_piece_width = {0.45, 0.45, 0.61, 0.61, 0.53, 0.53, 0.53, 0.53, 0.56,
			0.56, 0.57, 0.57};

	// all 2d piece image sets, indexed by piece type
	public static final int [][] pieceArray = {pieceImages_orig, pieceImages_alt,
			pieceImages_alt2, pieceImages_alt3, pieceImages_xmas,
			pieceImages_alt4, pieceImages_alt5};
	   
	/**
	 * The display option flags are all false until assigned.
	 */
	private boolean m_showAids_1;            
	private boolean m_showAids_2;            
	private boolean m_showAdvancedUnsafeMoves;
	private boolean m_showUnsafeMoves;
	private boolean m_showThinking;
	private boolean m_allowCPUDrawResign;
	private boolean m_flippedBoard;
	private int m_flippedPiecesMode;
	private boolean m_hideUndo;
	/**
	 * Public, unlike the neighbouring option flags, so code outside the class can set it directly.
	 */
	public boolean m_hdBoards;
	private boolean m_dangerMultiplayer;
	private boolean m_openingsOn;
	private boolean m_inactiveBoard;
	private boolean m_confirmMoves;
	private boolean m_coords;
	/**
	 * The message codes are distinct from each other (101 to 117 and 120 to 123, with 118 and 119
	 * unused), so one switch can tell them apart.
	 */
	public static final int MESSAGE_CHESS_AI_MOVE_FOUND = 105;
	public static final int MESSAGE_CHESS_GAME_OVER = 101;
	public static final int MESSAGE_CHESS_MATCH_OVER = 102;
	public static final int MESSAGE_CHESS_PIECE_SFX = 103;
	/**
	 * Numbered 120, out of sequence with the other sound message at 103.
	 */
	public static final int MESSAGE_CHESS_PIECE_SFX_SLIDE = 120;
	public static final int MESSAGE_CHESS_READY_FOR_ACTION = 104;
	public static final int MESSAGE_CHESS_REQUEST_PROMOTION = 106;
	public static final int MESSAGE_CHESS_MATE_SFX = 107;
	public static final int MESSAGE_CHESS_ENPASSANT = 108;
	public static final int MESSAGE_CHESS_CASTLING = 109;
	public static final int MESSAGE_CHESS_REFRESH_ACTION_BAR = 110;
	public static final int MESSAGE_CHESS_FINISH_GAME = 111;
	public static final int MESSAGE_CHESS_CPU_ACCEPTS = 112;
	public static final int MESSAGE_CHESS_CPU_REJECTS = 113;
	public static final int MESSAGE_CHESS_CPU_OFFERS_DRAW = 114;
	public static final int MESSAGE_CHESS_CPU_OFFERS_RESIGN = 115;
	public static final int MESSAGE_CHESS_MOVE_PLAYED = 116;
	public static final int MESSAGE_CHESS_MOVE_VIEWED = 117;
	public static final int MESSAGE_CHESS_ILLEGAL_MOVE = 121;
	public static final int MESSAGE_CHESS_SHOW_DEBUG_LEVEL_TOAST = 122;
	public static final int MESSAGE_CHESS_SHOW_960_CASTLE_POPUP = 123;
 
	// for tutor getmove request
	public boolean m_tutorMoving = false;

    /**
     * The widget references are plain fields that stay null until assigned.
     */
    private LinearLayout m_info1;
    private LinearLayout m_info2;
    // these wont be ready initially
    private ImageButton m_undoButton=null;
	/**
	 * The _1 and _2 widget pairs are kept separately, one for each side.
	 */
	private ImageView m_check1; 
	private ImageView m_check2; 
	private Button m_menuButton=null; 
	private TextView m_opening1; 
	private TextView m_messageText1; 
	private TextView m_messageText2; 
	private Button m_confirm1=null; 
	private Button m_confirm2=null; 
	private ImageView m_thinkingAnim; 
	private ImageView m_AIHappyFace; 
	private TextView m_timerText1; 
	private TextView m_timerText2; 
	private ImageButton m_endGameButton=null;
	/**
	 * Null until assigned, so any code that walks them must wait until they are created.
	 */
	private ImageView [] m_takenArray1 = null;
	private ImageView [] m_takenArray2 = null;
	
	/**
	 * Kept separate from m_thinkingAnim.
	 */
	private ImageView m_thinkingAnim_Teach; 
	
	/**
	 * Starts true, so the board begins locked until this is cleared.
	 */
	public boolean m_boardLocked=true;

	// used to insert a pause on the action to allow pieces to slide across the screen
    public boolean m_finishedAnimating = false;
	/**
	 * Starts false.
	 */
	public boolean m_onlyOnePlayerOnline = false;
    
	/**
	 * Starts at 1 until a real text size is stored.
	 */
	private float m_menuButtonTextSize = 1;
	
	/**
	 * volatile makes a write from one thread visible to others, but a check followed by a set on
	 * these flags is still not atomic.
	 */
	public volatile boolean m_aiThinking = false;
	// forces the AI to stop and play its move
	public volatile boolean m_aiForceStop = false; 
	/**
	 * Also volatile, so a write from another thread is seen by the next read of this flag.
	 */
	public volatile boolean m_abandonSearch = false; 
	/**
	 * A volatile reference, so a swap to a new Thread object is seen by the next read on any
	 * thread; it starts null.
	 */
	private volatile Thread m_currentAIThread = null;

	// castling move state
	public boolean m_castlingMove = false;
	/**
	 * Starts false, like m_castlingMove.
	 */
	public boolean m_castlingMove_JumpMade = false;

}
