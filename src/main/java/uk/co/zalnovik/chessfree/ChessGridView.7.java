/*
 * Draws and drives a chess board on a shared grid base view, linking the passed-in UI widgets to a
 * native engine. initView loads that engine, stores the widgets and display options, lays out the
 * grid in one of three size variants, copies the engine path into a fixed buffer and starts a new
 * match, so it must run before any engine-backed query. In 3D mode, piece bitmaps are rendered
 * once at double size and then placed by a perspective matrix built from each square's depth
 * between the back and front rows. Game-state queries read the engine's move history,
 * getGameOverState merges the multiplayer, test and completed states, and getWinner maps the
 * result to a side or a draw.
 */
package uk.co.zalnovik.chessfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import uk.co.zalnovik.fireballUI.GridBaseView3;
import uk.co.zalnovik.fireballUI.GridSquareBase;

public class ChessGridView extends GridBaseView3 {
	public boolean m_moveNeedsConfirming = false;
	public int m_currentLegalMoveCount;
	public int[] m_animateMoveInfo;
    public int m_gameType, m_pieceType;
    public boolean m_hdBoards, m_3d;
    public int[] m_playerType = new int[2];
    private boolean m_showAdvancedUnsafeMoves, m_showUnsafeMoves, m_showThreats, m_showThinking;
    public boolean m_isMultiplayerMatch = false;
    public int mMultiplayerMatchOver = 0;
    public int m_gameTestGameState = 0;

    public int m_gameCompleted;
    private int m_flippedPiecesMode;
    private boolean m_flippedBoard;
    private boolean m_openingsOn;
    private TextView m_opening1;
    private boolean m_coords;
    private boolean m_hideUndo;
    private boolean m_inactiveBoard;
    private ImageView m_AIHappyFace;
    private boolean m_allowCPUDrawResign;
    private boolean m_confirmMoves;
    private boolean m_dangerMultiplayer;

    private int m_tutorLevel;

    public static final int[] levels_difficultyArray = {1, 1, 2, 3, 2, 6, 10, 15, 15, 17, 23, 30};
    /**
     * Level -1 returns the practice value; any other level indexes the twelve-entry table
     * directly, so it must lie in 0 to 11 or an ArrayIndexOutOfBoundsException is thrown.
     */
    public int getAIDifficulty(int level) {
    	if (level==-1) return practiceLevel;
    	return levels_difficultyArray[level];
    }
    
	public static final int[] levels_typeArray = {8448, 8448, 8448, 8448, 8448, 8448, 256, 256, 257, 2088971, 2088971, 2088971};
    /**
     * Uses the same level rule as getAIDifficulty: -1 gives the practice type, and 0 to 11 index
     * the table.
     */
    public int getAIType(int level) {
    	if (level==-1) return practiceType;
    	return levels_typeArray[level];
    }
    
    public static final int[] levels_styleArray = {61865984, 39845888, 35651584, 35651584, 2103424, 2103328, 1054720, 1054720, 6144, 6144, 6144, 6144};
    /**
     * Uses the same level rule again: -1 gives the practice style, and 0 to 11 index the table.
     */
    public int getAIStyle(int level) {
    	if (level==-1) return practiceStyle;
    	return levels_styleArray[level];
    }

    public int m_boardType;

    private boolean m_showAids_1, m_showAids_2;
    private TextView m_timerText1, m_timerText2;
    private TextView m_messageText1, m_messageText2;
    private LinearLayout m_info1, m_info2;
    private ImageButton m_undoButton = null;
    private ImageView m_check1, m_check2;
    private ImageView m_thinkingAnim, m_thinkingAnim_Teach;

	/**
	 * Each 3D set holds twelve image entries; getPieceImages picks a set by m_pieceType, and any
	 * type above 5 falls through to the seventh set.
	 */
	public static final int[] pieceImages_3d_01 = {2131232102, 2131231132, 2131232047, 2131231024, 2131231931, 2131230874, 2131232212, 2131231244, 2131232157, 2131231188, 2131231992, 2131230966};
	public static final int[] pieceImages_3d_02 = {2131232108, 2131231138, 2131232053, 2131231030, 2131231937, 2131230880, 2131232218, 2131231250, 2131232163, 2131231194, 2131231998, 2131230972};
	public static final int[] pieceImages_3d_03 = {2131232114, 2131231144, 2131232059, 2131231036, 2131231943, 2131230886, 2131232224, 2131231256, 2131232169, 2131231200, 2131232004, 2131230978};
	public static final int[] pieceImages_3d_04 = {2131232120, 2131231150, 2131232065, 2131231042, 2131231949, 2131230892, 2131232230, 2131231262, 2131232175, 2131231206, 2131232010, 2131230984};
	public static final int[] pieceImages_3d_05 = {2131232126, 2131231156, 2131232071, 2131231048, 2131231955, 2131230898, 2131232236, 2131231268, 2131232181, 2131231212, 2131232016, 2131230990};
	public static final int[] pieceImages_3d_06 = {2131232132, 2131231162, 2131232077, 2131231054, 2131231961, 2131230904, 2131232242, 2131231274, 2131232187, 2131231218, 2131232022, 2131230996};
	public static final int[] pieceImages_3d_07 = {2131232138, 2131231168, 2131232083, 2131231060, 2131231967, 2131230910, 2131232248, 2131231280, 2131232193, 2131231224, 2131232028, 2131231002};

	/**
	 * In 2D mode getPieceImages indexes this array directly by m_pieceType, so the type must be 0
	 * to 6 there.
	 */
	public static final int[][] pieceArray = {pieceImages_orig,pieceImages_alt,pieceImages_alt2,pieceImages_alt3,pieceImages_xmas,pieceImages_alt4,pieceImages_alt5};

	public boolean m_boardLocked = true;

  	public byte[] m_engineFilePath;
  	/**
  	 * initView copies the path bytes into this 400-byte buffer one by one, so the path must fit in
  	 * 400 ASCII bytes.
  	 */
  	public byte[] m_engineFilePathPersist = new byte[400];

	public String mEngineVersion = null;

	/**
	 * getMultiplayerMatchString replaces this array with each record returned by
	 * eng_getMoveFromHistory, so the initial 16 elements are only a placeholder.
	 */
	public int[] mMoveData = new int[16];

	/**
	 * getBitmapIndex reads its sizes from mLargestSquare in 3D mode, so it must be set before the
	 * first 3D bitmap is built.
	 */
	protected GridSquareBase mLargestSquare = null;
	protected int m3d_PieceBitmapWidth = 0;
	protected int m3d_PieceBitmapHeight = 0;
	/**
	 * The matrix methods read these values: m3d_YBack and m3d_YFront bound the board's depth, and
	 * the per-Y factors make scale grow linearly with distance from the back row.
	 */
	protected float m3d_AspectPerY = 0.0F;
	protected float m3d_SquareHeightBack = 0.0F;
	protected float m3d_SquareWidthBack = 0.0F;
	protected float m3d_YBack = 0.0F;
	protected float m3d_YFront = 0.0F;
	protected float m3d_ScaleNeededForBack = 0.0F;
	protected float m3d_YShiftScaler_Piece = 0.0F;
	protected float m3d_ScalePerY_Bipmap = 0.0F;
	protected float m3d_ScalePerY_Square = 0.0F;

	// perspective transform for a 3d piece; style 1 leans the piece, 0 and others skew it one way or the other
	protected Matrix get3DPieceMatrix(GridSquareBase square, int offsetX, int offsetY, int style) {
		Matrix matrix = new Matrix();
		// Depth is measured from the back row, so there the bitmap scale equals
		// m3d_ScaleNeededForBack and the square scale is 1. With a square factor of 0.002 and a
		// depth of 100, squareScale is 1.2, so a back square 50 wide becomes 60 wide.
		float depth = square.posY + offsetY - m3d_YBack;
		float bitmapScale = m3d_ScalePerY_Bipmap * depth + m3d_ScaleNeededForBack;
		matrix.setScale(bitmapScale, bitmapScale);
		float squareScale = m3d_ScalePerY_Square * depth + 1.0F;
		float squareWidth = m3d_SquareWidthBack * squareScale;
		float squareHeight = m3d_SquareHeightBack * squareScale;
		float halfWidth = squareWidth / 2.0F;
		// horizontal distance of the piece centre from the board centre
		float fromCentre = square.posX + offsetX + halfWidth - (gridDefinition[0][0].posX + mGridWidth / 2);
		float shiftY;
		if (style == 1) {
			// The angle grows with the offset from centre, so a piece at the right edge
			// (fromCentre = mGridWidth/2) turns 10 degrees. The pivot sits at half width and 70%
			// of the square height.
			matrix.postRotate(fromCentre / mGridWidth * 20.0F, halfWidth, squareHeight * 7.0F / 10.0F);
			// The downward shift is zero on the front row and grows linearly toward the back.
			shiftY = (m3d_YFront - (square.posY + offsetY)) * m3d_YShiftScaler_Piece;
		} else if (style == 0) {
			float distFront = m3d_YFront - (square.posY + offsetY);
			// squash is 1 on the front row. With m3d_AspectPerY at 0.001 and distFront at 200 it
			// is 1/1.2 ≈ 0.833, and shiftY then moves the piece down by the 16.7% of square height
			// that the squash removed.
			float squash = 1.0F / (m3d_AspectPerY * distFront + 1.0F);
			matrix.postScale(1.0F, squash);
			shiftY = squareHeight * (1.0F - squash);
			// The skew factor reaches ±0.2 at the board edges and uses the same pivot as the
			// rotation.
			matrix.postSkew(fromCentre / mGridWidth * 0.4F, 0.0F, halfWidth, squareHeight * 7.0F / 10.0F);
		} else {
			float distFront = m3d_YFront - (square.posY + offsetY);
			float squash = 1.0F / (m3d_AspectPerY * distFront + 1.0F);
			matrix.postScale(1.0F, squash);
			shiftY = squareHeight * (1.0F - squash);
			// Same squash as style 0, but the skew runs the opposite way.
			matrix.postSkew(-(fromCentre / mGridWidth * 0.4F), 0.0F, halfWidth, squareHeight * 7.0F / 10.0F);
		}
		// Translating last means the scale, rotate and skew steps all act around the piece's own
		// pivot before it is placed on the square.
		matrix.postTranslate(square.posX + offsetX, square.posY + offsetY + shiftY);
		return matrix;
	}

	protected Matrix get3DPieceMatrixReflection(GridSquareBase square, int offsetX, int offsetY) {
		Matrix matrix = new Matrix();
		float depth = square.posY + offsetY - m3d_YBack;
		float bitmapScale = m3d_ScalePerY_Bipmap * depth + m3d_ScaleNeededForBack;
		matrix.setScale(bitmapScale, bitmapScale);
		float squareScale = m3d_ScalePerY_Square * depth + 1.0F;
		float squareWidth = m3d_SquareWidthBack * squareScale;
		float squareHeight = m3d_SquareHeightBack * squareScale;
		float halfWidth = squareWidth / 2.0F;
		float fromCentre = square.posX + offsetX + halfWidth - (gridDefinition[0][0].posX + mGridWidth / 2);
		// flipped upside down for the reflection
		matrix.postRotate(fromCentre / mGridWidth * 20.0F + 180.0F, halfWidth, squareHeight * 7.0F / 10.0F);
		// Uses the same vertical shift as style 1, so the reflection lines up under an upright
		// piece on the same square.
		float shiftY = (m3d_YFront - (square.posY + offsetY)) * m3d_YShiftScaler_Piece;
		matrix.postTranslate(square.posX + offsetX, square.posY + offsetY + shiftY);
		return matrix;
	}

	protected Matrix get3DPieceMatrixShadow(GridSquareBase square, int offsetX, int offsetY) {
		Matrix matrix = new Matrix();
		float depth = square.posY + offsetY - m3d_YBack;
		float bitmapScale = m3d_ScalePerY_Bipmap * depth + m3d_ScaleNeededForBack;
		matrix.setScale(bitmapScale, bitmapScale);
		float squareScale = m3d_ScalePerY_Square * depth + 1.0F;
		// The shadow turns a fixed 60 degrees about the usual pivot, with no dependence on
		// horizontal position.
		matrix.postRotate(60.0F, m3d_SquareWidthBack * squareScale / 2.0F, m3d_SquareHeightBack * squareScale * 7.0F / 10.0F);
		float shiftY = (m3d_YFront - (square.posY + offsetY)) * m3d_YShiftScaler_Piece;
		matrix.postTranslate(square.posX + offsetX, square.posY + offsetY + shiftY);
		return matrix;
	}

	@Override
	public int getBitmapIndex(int squareId, int drawableId, Bitmap.Config config, boolean useExtraSize, boolean useCustomSize) {
		// 2D mode and square id 11 use the base class; 3D pieces go through this separate cache.
		if (m_3d && squareId != 11) {
			// reuse a bitmap already made from this drawable
			for (int loop = 0; loop < mBitmapCount; loop++) {
				// A linear search keeps one bitmap per drawable. The first match is returned
				// whatever the size flags, so a later request with other flags gets the bitmap
				// built at the first size.
				if (mDrawableRefArray[loop] == drawableId) return loop;
			}
			if (mBitmapCount < getMaxBitmaps()) {
				// -1 means no bitmap, whether the square is absent or the cache is full.
				if (getSquare(squareId) == null) return -1;
				Drawable drawable = getContext().getResources().getDrawable(drawableId);
				short sizeX = mLargestSquare.sizeX;
				short sizeY = mLargestSquare.sizeY;
				// Extra size wins over custom size when both flags are set.
				if (useExtraSize) {
					sizeX = mLargestSquare.extraSizeX;
					sizeY = mLargestSquare.extraSizeY;
				}
				else if (useCustomSize) {
					sizeX = mLargestSquare.customSizeX;
					sizeY = mLargestSquare.customSizeY;
				}
				// 3d pieces are drawn at double size and scaled down by the piece matrix
				int width = sizeX * 2;
				int height = sizeY * 2;
				// These record the size of the most recent bitmap, for example 120×120 for a 60×60
				// largest square.
				m3d_PieceBitmapWidth = width;
				m3d_PieceBitmapHeight = height;
				Bitmap bitmap = Bitmap.createBitmap(width, height, config);
				Canvas canvas = new Canvas(bitmap);
				drawable.setBounds(0, 0, width, height);
				drawable.draw(canvas);
				mBitmapArray[mBitmapCount] = bitmap;
				mDrawableRefArray[mBitmapCount] = drawableId;
				mBitmapCount++;
				// Returns the index of the slot just filled.
				return mBitmapCount - 1;
			}
			return -1;
		}
		return super.getBitmapIndex(squareId, drawableId, config, useExtraSize, useCustomSize);
	}

	public int getCPUPlayer() {
		// Returns side 1 whenever side 0 is not the CPU, even if neither side is.
		if (m_playerType[0] == PLAYER_CPU) return 0;
		return 1;
	}
	
	protected int getPieceAnimationFrames(final int fromSquare, final int toSquare) {
		if (m_3d) {
			// Squares are read as row*10 + column. A move from 12 to 34 has xdist 2 and ydist 2, a
			// distance of about 2.83, so the frame count is the 3D base plus the per-distance
			// factor times 2.83, truncated. 2D moves always take 40 frames.
			int xdist = Math.abs((fromSquare%10)-(toSquare%10));
			int ydist = Math.abs((fromSquare/10)-(toSquare/10));
			return PIECE_ANIMATION_FRAMES_BASE_3D+(int)(PIECE_ANIMATION_FRAMES_PER_DIST_3D*Math.sqrt(xdist*xdist + ydist*ydist));
	
		}
		else return 40;
	}
	
	protected int[] getPieceImages() {
		if (m_3d) {
			if (m_pieceType == 0) return pieceImages_3d_01;
			else if (m_pieceType == 1) return pieceImages_3d_02;
			else if (m_pieceType == 2) return pieceImages_3d_03;
			else if (m_pieceType == 3) return pieceImages_3d_04;
			else if (m_pieceType == 4) return pieceImages_3d_05;
			else if (m_pieceType == 5) return pieceImages_3d_06;
			else return pieceImages_3d_07;
		}
		else return pieceArray[m_pieceType];
	}
	
    public boolean inGameOverPausedState() {
    	// Paused means the game is over, the board is unlocked, the board is active and the game
    	// is not a demo.
    	if (isGameOver() && !m_boardLocked && !m_inactiveBoard && !isDemo()) return true;
    	return false;
    }

    @Override
    public GridSquareBase getSquareFromPointer(final short x, final short y) {
		// These are reset first, so a pointer that hits no square leaves both percentages at 0.
		m_selectionPctX = 0;
		m_selectionPctY = 0;
		for (int loop = 0; loop < gridDefinition.length; loop++) {
			for (int loop2 = 0; loop2 < gridDefinition[loop].length; loop2++) {
				GridSquareBase square = gridDefinition[loop][loop2];
				// Square id 11 is never selectable. Bounds are half-open, so a shared edge belongs
				// to the right or lower square.
				if (square.id != 11) {
					if (x >= square.posX && x < square.posX + square.sizeX &&
						y >= square.posY && y < square.posY + square.sizeY) {
						// For a square at posX 100 and 50 wide, x = 125 gives 50 percent.
						m_selectionPctX = (short)(((x - square.posX) * 100)/square.sizeX);
						m_selectionPctY = (short)(((y - square.posY) * 100)/square.sizeY);
						return square;
					}
				}
			}
		}
		return null;
	}

	public void initEngine() {
		// Every eng_ call depends on this native library, which is why initView loads it before
		// reading the engine version.
		System.loadLibrary("chessfree-engine");
	}

public int getWinner() {
	// Returns 0 for a white or home win, 1 for a black or opponent win, and 2 for draws and for
	// cancelled, expired or declined matches. Any other state, including 0, returns -1.
	final int gameOverState = this.getGameOverState();
	switch (gameOverState) {
	case EGameWhiteWin:
	case EGameWhiteWinOnTime:
	case EGameBlackResigned:
	case EGameHomeWin_Cancelled_Multiplayer:
		return 0;
		
	case EGameBlackWin:
	case EGameBlackWinOnTime:
	case EGameWhiteResigned:
	case EGameOppWin_Cancelled_Multiplayer:
		return 1;
		
	case EGameDrawNoEnoughPieces:
	case EGameDraw50Move:
	case EGameDrawRepeat:
	case EGameStaleMateDraw:
	case EGameDrawAgreed:
	case EGameDraw:
	case EGame_Cancelled_Multiplayer:
	case EGameExpired_Multiplayer:
	case EGame_InviteDeclined_Multiplayer:
		return 2;
	}
	return -1;	// not over
}

public String getMultiplayerMatchString() {
	// encode the whole move history as a string
	final int totalMoves = eng_getTotalMovesInHistory();
	// An empty history encodes as "0".
	if (totalMoves == 0) return "0";
	String output = "";
	for (int moveIndex=0; moveIndex < totalMoves; moveIndex++) {
		this.mMoveData = eng_getMoveFromHistory(moveIndex);
		
		// Each move takes three characters: from and to, each offset by 14, then a flag or type
		// character. A move from 12 to 34 of type 0 gives char 26, '0' and '#'.
		output = output + (char)(14+mMoveData[0]/* fromSquare*/) + (char)(14+mMoveData[1]/* toSquare*/);
		// The flags are tested in order, so a draw offer hides the move type and at most one flag
		// is written per move.
		if (mMoveData[9]>0) output = output + "G"; // draw offered
		else if (mMoveData[12]>0) output = output + "H"; // draw accepted
		else if (mMoveData[13]>0) output = output + "I"; // draw declined
		else output = output + (char)(mMoveData[3]+35);
	}
	return output;
}

public boolean getLastMoveWasDrawOffer() {
	// The current history position is one past the last move played, so 0 means no move has been
	// made yet.
	final int moveNo = (eng_getCurrentMoveInHistory()-1);
	if (moveNo<0) return false;
	// Each getLastMoveWas helper overwrites m_animateMoveInfo as a side effect.
	this.m_animateMoveInfo = eng_getMoveFromHistory(moveNo);
	  if (this.m_animateMoveInfo[9] == 1) return true;
	return false;
}

public boolean getLastMoveWasResign() {
	final int moveNo = (eng_getCurrentMoveInHistory()-1);
	if (moveNo<0) return false;
 	this.m_animateMoveInfo = eng_getMoveFromHistory(moveNo);
	  if (this.m_animateMoveInfo[3] == KResign) return true;
	return false;
}

public boolean getLastMoveWasAccept() {
	final int moveNo = (eng_getCurrentMoveInHistory()-1);
	if (moveNo<0) return false;
 	this.m_animateMoveInfo = eng_getMoveFromHistory(moveNo);
	  if (this.m_animateMoveInfo[12] == 1) return true;
	return false;
}

public boolean getLastMoveWasDecline() {
	final int moveNo = (eng_getCurrentMoveInHistory()-1);
	if (moveNo<0) return false;
 	this.m_animateMoveInfo = eng_getMoveFromHistory(moveNo);
	  if (this.m_animateMoveInfo[13] == 1) return true;
	return false;
}

public boolean getLastMoveWasDrawRequestForCurrentPlayer() {
	final int moveNo = (eng_getCurrentMoveInHistory()-1);
	if (moveNo<0) return false;
 	final int[] moveInfo = eng_getMoveFromHistory(moveNo);
	  // True only for a draw offer whose element 14 equals the player not to move, that is, an
	  // offer made to the player now on turn.
	  if (moveInfo[9] > 0 && moveInfo[14] == (1-eng_getCurrentPlayer())) return true;
	return false;
}

public boolean initView(Handler boardHandler,
		Button menuButton,
		ImageButton endGameButton,
		ImageButton undoButton,
		ImageView[] takenArray1,
		ImageView[] takenArray2,
		ImageView check1,
		ImageView check2,
		TextView timerText1,
		TextView timerText2,
		
		TextView messageText1,
		TextView messageText2,
		ImageView thinkingAnim,
		ImageView thinkingAnim_Teach,
		LinearLayout info1,
		LinearLayout info2,
		
		Button confirm1, Button confirm2,
		boolean showAids_1, boolean showAids_2, boolean showThreats, boolean showUnsafeMoves,
		boolean showAdvancedUnsafeMoves, int tutorLevel, boolean showThinking, boolean coords, boolean flippedBoard, boolean hideUndo,
		int flippedPiecesMode, boolean inactiveBoard, int boardType, int pieceType,
		boolean testing3d, boolean hdBoards, boolean allowCPUDrawResign, boolean confirmMoves,
		String path, boolean openingsOn, TextView opening1, ImageView AIHappyFace,
		boolean dangerMultiplayer
) {

	// Base grid setup runs first, and the engine must be loaded before eng_getEngineVersion.
	InitGridBaseView(boardHandler);
	
	initEngine();
	// The engine returns its version as bytes, which are decoded as UTF-8.
	mEngineVersion = new String(eng_getEngineVersion(), StandardCharsets.UTF_8);
	m_boardLocked = true;
	m_undoButton = undoButton;
	m_menuButton = menuButton;
	m_endGameButton = endGameButton;
	// Menu text size is captured only when a menu button is supplied.
	if (m_menuButton != null) {
		m_menuButtonTextSize = m_menuButton.getTextSize();
	}
	m_moveNeedsConfirming = false;
	m_takenArray1 = takenArray1;
	m_takenArray2 = takenArray2;
	m_info1 = info1;
	m_info2 = info2;
	m_AIHappyFace = AIHappyFace;
	m_confirm1 = confirm1;
	m_confirm2 = confirm2;
	m_showAids_1 = showAids_1;
	m_showAids_2 = showAids_2;
	m_showThreats = showThreats;
	m_showUnsafeMoves = showUnsafeMoves;
	m_showAdvancedUnsafeMoves = showAdvancedUnsafeMoves;
	m_showThinking = showThinking;
	m_timerText1 = timerText1;
	m_timerText2 = timerText2;
	m_messageText1 = messageText1;
	m_messageText2 = messageText2;
	m_thinkingAnim = thinkingAnim;
	m_thinkingAnim_Teach = thinkingAnim_Teach;
	m_tutorLevel = tutorLevel;
	m_inactiveBoard = inactiveBoard;
	m_check1 = check1;
	m_check2 = check2;
	m_boardType = boardType;
	m_pieceType = pieceType;
	m_flippedBoard = flippedBoard;
	m_flippedPiecesMode = flippedPiecesMode;
    m_hideUndo = hideUndo;
    
    m_coords = coords;
    this.m_allowCPUDrawResign = allowCPUDrawResign;
    this.m_confirmMoves = confirmMoves;
    this.m_dangerMultiplayer = dangerMultiplayer;
	m_3d = testing3d;
	m_hdBoards = hdBoards;
	m_openingsOn = openingsOn;
	m_opening1 = opening1;

        // 3D layout wins over HD, and small estate tables are used when neither is set; a flipped
        // board swaps in the reversed id layout.
        if (m_3d)
			defineGrid(m_flippedBoard ? basicBoardIDs_Reverse : basicBoardIDs, basicBoardEstateX_3d, basicBoardEstateY_3d);
		else if (hdBoards)
			defineGrid(m_flippedBoard ? basicBoardIDs_Reverse : basicBoardIDs, basicBoardEstateX, basicBoardEstateY);
   	    else {
   	    	defineGrid(m_flippedBoard ? basicBoardIDs_Reverse : basicBoardIDs, basicBoardEstateX_small, basicBoardEstateY_small);
   	    }

    mViewInitialised = true;
	mKeepSelectionAfterPointerPress=true;
    mTouchBooleanOnConsume = false;
    
 	try {
 	    // Convert the same set of characters to bytes using the US-ASCII
 		m_engineFilePath = path.getBytes("US-ASCII");
 	} catch (UnsupportedEncodingException e) {
 	    // This cannot happen since US-ASCII is a
 	    // required character encoding for all standard JREs.
 		throw new RuntimeException(e);
 	}
	// The path bytes are copied into the persistent buffer after the grid is defined.
	for (int loop=0; loop < m_engineFilePath.length; loop++) {
		m_engineFilePathPersist[loop] = m_engineFilePath[loop];
	}
	// A default match is started on every initView call, and the method always returns true.
	setUpNewMatch(0, 0, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1);
	
    return true;
 }

	public int getChess960CastleOptions() {
		// Outside Chess960 this returns 0. Otherwise bit 1 marks king-side and bit 2 marks
		// queen-side castling, so 3 means both are legal.
		if (this.m_gameType != EGt_Chess960) return 0; // not chess960
		// Regenerating legal moves overwrites m_currentLegalMoveCount and, inside the loop,
		// m_animateMoveInfo.
		this.m_currentLegalMoveCount = eng_generateLegalMoves();
		int runningTotal = 0;
		for (int loop = 0; loop < m_currentLegalMoveCount; loop++) {
			this.m_animateMoveInfo = eng_getMoveData(loop);
			// king moves only
			if ((eng_getPieceOnBoard(m_animateMoveInfo[0]) == KKing) || (eng_getPieceOnBoard(m_animateMoveInfo[0]) == KKing+1)){
				if (m_animateMoveInfo[3] == KKingSide960Castle) runningTotal |= 1;
				if (m_animateMoveInfo[3] == KQueenSide960Castle) runningTotal |= 2;
			}
		}
       	 return runningTotal;
    }
	
	public int getGameOverState() {
		// A positive multiplayer result wins first, then a test state, then the completed state; 0
		// is returned when none is set.
		if (m_isMultiplayerMatch) {
			if (mMultiplayerMatchOver>0) {
				return mMultiplayerMatchOver;
			}
		}
		if (m_gameTestGameState != EGameContinues) return m_gameTestGameState;
		if (m_gameCompleted != EGameContinues) return m_gameCompleted;
		return 0; // not complete
	}
}
