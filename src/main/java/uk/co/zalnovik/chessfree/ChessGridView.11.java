/*
 * Sets up chess matches and games on a native engine, turns pointer presses into piece highlights
 * and moves, rewinds moves, picks the AI's target thinking time and lays out the 3D board.
 * setUpNewMatch stores the match settings in fields and then calls setUpNewGame, which hands them
 * to eng_initNewGame and resets hint and selection state. A press on the board works in two steps:
 * the first press highlights one of the current player's pieces in mHighlightedID, and the second
 * press is matched against the engine's legal moves to start an animation or ask for promotion.
 * refreshGridPositionsAfter3DChange picks the square size tables before refreshGridPositions lays
 * out the squares.
 */
package uk.co.zalnovik.chessfree;

import android.graphics.Path;
import android.os.SystemClock;
import java.util.Random;

import uk.co.zalnovik.fireballUI.GridBaseView3;
import uk.co.zalnovik.fireballUI.GridSquareBase;

// This file shows part of the class ChessGridView, the chess board view. This part covers
// laying out the grid for the 3D board, the thinking-time rules, starting new games and
// matches, rewinding moves, and handling a pointer press on the board.
// Members used here, declared in other parts of the class:
//   public short[][] basicBoardIDs
//   public short[][] basicBoardEstateX_small
//   public short[][] basicBoardEstateY_small
//   public short[][] basicBoardEstateX
//   public short[][] basicBoardEstateY
//   public short[][] basicBoardEstateX_3d
//   public short[][] basicBoardEstateY_3d
//   public void abandonAISearch()
//   public void clearTeacherAnim()
//   public int getChess960CastleOptions()
//   public GridSquareBase getSquareFromPointer(short s, short s1)
//   public boolean isAIMove()
//   public boolean isAPieceMove()
//   public boolean isAPieceMove_MOVE_DATA(int[] is)
//   public boolean isConfirmMovesActive()
//   public boolean isDemo()
//   public boolean isGameOver()
//   public boolean isHintThinkingInProgress()
//   public boolean isHumanPieceMove()
//   public void postRefreshGridPositionsSpecific(int i, int i1)
//   public void refreshBoardState(boolean z)
//   public void setupMoveAnim(boolean z)
//   public boolean showThreatenedPieces()
//   public void stopTimer()
//   public native boolean eng_generateAIMove_Abandon()
//   public native int eng_generateLegalMoves()
//   public native int eng_getCurrentMoveInHistory()
//   public native int eng_getCurrentPlayer()
//   public native int eng_getGameStage()
//   public native int[] eng_getMoveData(int p0)
//   public native int eng_getPieceOnBoard(int p0)
//   public native int eng_getTimeRemaining(int p0)
//   public native boolean eng_initNewGame(int p0, int p1, int p2, int p3, int p4, int p5, int p6, byte[] p7)
//   public native void eng_jumpToGivenMove(int p0)
//   public native int eng_processThreatenedPieces(boolean p0)
//   public native void eng_rewindSingleMove()
//   public native int eng_setTimeIntoMove(int p0, int p1)
//   public native int eng_testGameState()
public class ChessGridView extends GridBaseView3
{
	/**
	 * Adds random spread to the thinking time when no game clock is running.
	 */
	private Random mRandom = new Random();
	
	/**
	 * Engine data for the chosen move; entries 0 and 1 are compared with the from and to square
	 * ids, and entries 3 to 11 are rewritten before the move is animated.
	 */
	public int [] m_animateMoveInfo;
	
	
	/**
	 * Compared with EGt_Chess960 to drop the handicap, keep a given seed and skip the 960 castle
	 * moves on a press.
	 */
	public int m_gameType;	
	
	/**
	 * Selects both the square size tables and the 3D layout path in refreshGridPositions.
	 */
	public boolean m_3d;
	public boolean m_hdBoards;
			
	/**
	 * Forced to 0 in pro mode and in Chess960, whatever the caller passed.
	 */
	public int m_handicap;
	
	/**
	 * Indexed by player number like the clocks: entry 0 goes with the white settings, entry 1 with
	 * the black.
	 */
	public int [] m_playerType 	= new int [2];
	
	/**
	 * Cleared to 0 whenever a new game starts or a move is rewound.
	 */
	public int m_gameElapsedTimeHangover;

	// clock timer
	public int [] m_gameTimers = new int[2];		// timing information for ongoing game
	/**
	 * Per-move time limits in milliseconds, set from seconds by setUpNewMatch and passed to the
	 * engine.
	 */
	public int [] m_moveTimers = new int[2];
	public boolean m_isMultiplayerMatch = false;
	public boolean isMultiplayerMoveOnServer = false;
	/**
	 * Cleared for each new match and set through setMultiplayerMatchOverState.
	 */
	public int mMultiplayerMatchOver = 0;
	
	/**
	 * 400-byte buffer passed as the last argument of eng_initNewGame.
	 */
	public byte [] m_engineFilePathPersist = new byte[400];
	
	public int [] mMidThinkMove;
	
	/**
	 * When an analyse hint is cut short by a press, its first two entries become the hint squares;
	 * may be null.
	 */
	public int [] mMidThinkMove_Prev;
		
	/**
	 * Result of eng_testGameState, cached after a new game and after each rewind.
	 */
	public int m_gameTestGameState = 0;

	/**
	 * The seed actually passed to the engine, after setUpNewMatch has replaced a caller seed it
	 * does not keep.
	 */
	public int m_seed;
	
	public int m_AIStrength;
	public int m_AIStyle;
	public int m_AIType;
	
	public int m_ProMode;
	public int m_GameID;
	public int m_StatsLogged;
	

	public int m_gameCompleted;
	
	public int m_hintType;

	public int m_hintSquare1;	// hint squares are both -1 if no hint active
	public int m_hintSquare2;

	public int m_animateMoveType;

	/**
	 * One-based index into levels_fixedTutorLevel and levels_fixedTutorAI, so it must lie between
	 * 1 and 8.
	 */
	private int m_tutorLevel;
	
	public int m_currentLegalMoveCount;
	
	/**
	 * Selector cell, put back to 4,4 by each new game.
	 */
	public int m_selectorX;
	public int m_selectorY;
	
	/**
	 * Milliseconds spent on the current move; a human move records it as whole seconds rounded up.
	 */
	public long mTimeIntoMove = 0;
	/**
	 * Milliseconds, set by the two setThinkingTime methods; with a game clock it keeps its old
	 * value when no time is left.
	 */
	public long mTargetThinkingTime = 0;
	
	/**
	 * While set, presses on the board are ignored and a rewind only cancels the pending move.
	 */
	public boolean m_moveNeedsConfirming = false;
	public boolean m_castlingMove = false;
	public boolean m_castlingMove_JumpMade = false;
	
	/**
	 * Starts true, so presses do nothing until the board is unlocked.
	 */
	public boolean m_boardLocked = true;

	public boolean m_aiThinking = false;
	public boolean m_abandonSearch = false;
	
	private boolean m_showAdvancedUnsafeMoves;
	public boolean m_tutorMoving = false;
		
	private boolean m_inactiveBoard;
	
	/**
	 * Set to the square at row 8, column 8 by the 3D layout.
	 */
	protected GridSquareBase mLargestSquare = null;
	
	/**
	 * Trapezoid outline of the 3D board, rebuilt on each 3D layout.
	 */
	protected Path m3d_Clipping = null;
	protected int mReflectiveBoard_bottom_Y = 0;
	
	/**
	 * playerWhite 0 makes white human against the CPU, 1 makes white the CPU, -1 makes both CPU,
	 * and any other value makes both human; 3 also marks a multiplayer match. All fields must be
	 * set before the final setUpNewGame call, which reads them.
	 */
	public void setUpNewMatch( int gameType, int playerWhite, int AIStrength, int AIStyle, int AIType, int handicap,
							int whiteMinutes, int blackMinutes, int whiteMoveSecs, int blackMoveSecs, int ProMode, int gameID, int seed ) 
	{

		m_gameType = gameType;

		switch ( playerWhite )
		{
		case 0:
			m_playerType[0] = PLAYER_HUMAN;
			m_playerType[1] = PLAYER_CPU;
			break;
		case 1:
			m_playerType[0] = PLAYER_CPU;
			m_playerType[1] = PLAYER_HUMAN;
			break;
		case -1:
			m_playerType[0] = PLAYER_CPU;
			m_playerType[1] = PLAYER_CPU;
			break;
		case 2:
		case 3:
		default:
			m_playerType[0] = PLAYER_HUMAN;
			m_playerType[1] = PLAYER_HUMAN;
		}
		
		if ( playerWhite == 3 )
			m_isMultiplayerMatch = true;
		else
			m_isMultiplayerMatch = false;
		
		mMultiplayerMatchOver = 0;
			
		m_gameCompleted = EGameContinues;

		m_AIStrength = AIStrength;
		m_AIStyle = AIStyle;
		m_AIType = AIType;

		// no handicap in pro mode or for game type 7
		if (( ProMode > 0) || ( gameType == EGt_Chess960 ))
			m_handicap = 0;
		else
			m_handicap = handicap;
		//-------------------------

		// game timers & yield times
		m_gameTimers[0] = whiteMinutes * 60000;
		m_gameTimers[1] = blackMinutes * 60000;				
		m_moveTimers[0] = whiteMoveSecs * 1000;
		m_moveTimers[1] = blackMoveSecs * 1000;	
		//-------------------------
		
		m_ProMode = ProMode;
		
		m_GameID = gameID;
		
		m_StatsLogged = 0;
		
		m_moveNeedsConfirming = false;
		isMultiplayerMoveOnServer = false;
		
		// The caller's seed is kept only for Chess960 outside pro mode 1 and when it is not -1;
		// otherwise the uptime in milliseconds, truncated to int, becomes the seed.
		if (( seed == -1 ) || ( gameType != EGt_Chess960) || ( ProMode == 1 ))
		{
			long currentTime = SystemClock.elapsedRealtime();
			seed = (int) currentTime;
		}
		
		m_seed = seed;
		
		setUpNewGame(seed);
	}
	
	/**
	 * Moves the engine to the given history index and redraws the board from the engine's state.
	 */
	public void repositionGameInReview(int index)
	{
		eng_jumpToGivenMove(index);
		refreshBoardState(false);
	}
	
	/**
	 * A move that still awaits confirmation is only cancelled. Otherwise, in gameplay with at
	 * least one move in history, the hint, highlight and AI search state is cleared and the timer
	 * is stopped before moves are taken back.
	 */
	public void rewindSingleMove( boolean doUnlock )
	{		
		m_castlingMove = false;
		m_castlingMove_JumpMade = false;

		if ( m_moveNeedsConfirming )
		{
			m_moveNeedsConfirming = false;
			refreshBoardState(false);
		}
		else if (( viewAccessMode == MODE_GAMEPLAY) && ( eng_getCurrentMoveInHistory() > 0 ))
		{
			m_gameCompleted = EGameContinues;
			
			mHighlightedID = -1;
			
			m_hintSquare1 = -1;
			m_hintSquare2 = -1;
			m_gameElapsedTimeHangover = 0;
			
			if ( m_aiThinking )
			{
				// Stops an AI search that is running, so the engine does not reply from the
				// position being rewound.
				eng_generateAIMove_Abandon();
			}
			
			m_tutorMoving = false;
			
			mPieceSelected = false;
			
			m_abandonSearch = true;
			
			stopTimer();

			resetDpadSelection();
			
			// step back past AI moves and non-piece moves
			do
			{
				eng_rewindSingleMove();
			}	
			while (( isAIMove() || (isAPieceMove() == false) ) && ( eng_getCurrentMoveInHistory() > 0 ));
			
			// Game state and threatened-piece data are recomputed for the position now reached.
			m_gameTestGameState = eng_testGameState();
			
			//------------------------------------------------------
			// set up data for threatened pieces display
			if ( showThreatenedPieces() )
				eng_processThreatenedPieces(m_showAdvancedUnsafeMoves);
			//------------------------------------------------------
			refreshBoardState(false);
		}
	}
	public void resetAfterHint()
	{
		mHighlightedID = -1;
		mPieceSelected = false;		
		refreshBoardState(false);
		resetDpadSelection();
	}
	
	/**
	 * Demo mode leaves focus alone; otherwise the view takes focus back so the d-pad drives it
	 * again.
	 */
	public void resetDpadSelection()
	{
		// get the dpad back if not in demo mode
		if ( isDemo() == false )
		{
			setFocusable(true);
			requestFocus();
		}
	}

	public void setMultiplayerMatchOverState(int value)
	{
		mMultiplayerMatchOver = value;
	}

	/**
	 * Returns true when a press highlights a piece, clears a highlight by pressing the same
	 * square, or makes a move; false otherwise. A press on a finished, unlocked, active board
	 * outside demo mode posts the finish message and then returns false.
	 */
	@Override
	public boolean selectPieceFromPointer( short x, short y )
	{
		if (( isGameOver() ) && (m_boardLocked == false) && (m_inactiveBoard == false) && ( isDemo() == false ))
		{
			mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_FINISH_GAME));
		}

		if ((! isGameOver()) && (m_boardLocked == false) && ( m_inactiveBoard == false ) && (m_moveNeedsConfirming == false) )
		{			
			if ( isHumanPieceMove() )
			{
				// While a draw or resign offer is pending on the human's turn, a press only posts
				// the message and is consumed with false; in a multiplayer match the resign case
				// posts nothing.
				if ( eng_getGameStage() == EPC_DrawOffer )
				{
					mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_CPU_OFFERS_DRAW));
					return false;
				}
				else if ( eng_getGameStage() == EPC_ResignOffer )
				{
					if ( m_isMultiplayerMatch == false )
						mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_CPU_OFFERS_RESIGN));
					
					return false;
				}
			}
			
			// interrupt any ongoing search
			if ( isHintThinkingInProgress() )
			{
				if (( isHintThinkingInProgress() ) && ( m_hintType == HINT_ANALYSE ) )
				{
					// The hint squares come from the last mid-think move shown, when one exists.
					if ( mMidThinkMove_Prev != null )
					{
						m_hintSquare1 = mMidThinkMove_Prev[0];
						m_hintSquare2 =  mMidThinkMove_Prev[1];
					}
				}

				abandonAISearch();
			}
			
			clearTeacherAnim();
			
			GridSquareBase targetSquare = getSquareFromPointer( x, y );
		
			// A press off the grid, or when it is not a human's turn, falls through to the
			// unhighlight at the end.
			if (( targetSquare != null ) && ( isHumanPieceMove() ))
			{	
				m_currentLegalMoveCount = eng_generateLegalMoves();
				
				if ( m_currentLegalMoveCount > 0 )
				{									
					if ( mHighlightedID == -1 )
					{						
						int pieceOnSquare = eng_getPieceOnBoard( targetSquare.id );
						
						// The piece code's parity gives its colour, so only the current player's
						// pieces can be highlighted.
						if (( pieceOnSquare != KEmpty ) && ( (pieceOnSquare%2) == eng_getCurrentPlayer() ))
						{
							mHighlightedID 	= targetSquare.id;	
							refreshBoardState(false);
							
							// Pressing the current player's king when Chess960 castling is
							// available also posts the castle popup message after 50 ms.
							if (( pieceOnSquare == KKing+eng_getCurrentPlayer() ) && ( getChess960CastleOptions() > 0 ))	// castling available
							{
								mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_CHESS_SHOW_960_CASTLE_POPUP), 50 );
							}
							return true;
						}
						else
						{
							// any other square - unhighlight
							mHighlightedID = -1;	
							refreshBoardState(false);
							return false;
						}	
					}
					else
					{			
						if ( mHighlightedID == targetSquare.id )
						{
							// toggle piece highlighting
							mHighlightedID = -1;	
							refreshBoardState(false);
							return true;
						}
						
						// Finds the legal move from the highlighted square to the pressed square.
						// Entries that are not piece moves, and in Chess960 the two 960 castle
						// types, are skipped, so a press never picks them.
						for (int moveIndex = 0; moveIndex < m_currentLegalMoveCount; moveIndex++)
						{
							m_animateMoveInfo = eng_getMoveData(moveIndex);
							
							if ( m_animateMoveInfo[0] == mHighlightedID )
							{	
								if ( m_animateMoveInfo[1] == targetSquare.id )
								{
									if ( isAPieceMove_MOVE_DATA( m_animateMoveInfo ) == false )
										continue;
									
									if ( m_gameType == EGt_Chess960 )
									{
										int type = m_animateMoveInfo[3];
										
										if (( type == KKingSide960Castle ) || ( type == KQueenSide960Castle ) )
											continue;
									}
											
									int twoStageMove;
									
									// Entries 2 and 3 differing makes it a two-stage move, which
									// posts the promotion request instead of animating. This is
									// read before entry 3 is overwritten below.
									if ( m_animateMoveInfo[2] != m_animateMoveInfo[3] )
									{
										twoStageMove = 1;
									}
									else
									{
										twoStageMove = 0;
									}
									
									m_animateMoveType = ANIMATION_TYPE_STANDARD;
									mHighlightedID = -1;
																	
									//--------------------------------------------
									
									// seconds spent on this move, at least 1
									m_animateMoveInfo[3] = ((int) mTimeIntoMove + 999 ) / 1000;
									
									if (m_animateMoveInfo[3] < 1)
										m_animateMoveInfo[3] = 1;
									
									// Entries 8 to 14 move down to 4 to 10 and entry 11 is zeroed,
									// so the array holds the layout the animation reads.
									m_animateMoveInfo[4] = m_animateMoveInfo[ 8];
									m_animateMoveInfo[5] = m_animateMoveInfo[ 9];
									m_animateMoveInfo[6] = m_animateMoveInfo[10];
									m_animateMoveInfo[7] = m_animateMoveInfo[11];
									m_animateMoveInfo[8] = m_animateMoveInfo[12];
									m_animateMoveInfo[9] = m_animateMoveInfo[13];
									m_animateMoveInfo[10] = m_animateMoveInfo[14];
									m_animateMoveInfo[11] = 0;
													
									// With confirm moves active the timer is left running here.
									if ( isConfirmMovesActive() == false )
										stopTimer();
									
									if ( twoStageMove == 0 )
										setupMoveAnim( true );
									else
									{
										mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_REQUEST_PROMOTION));
									}
									
									return true;
								}
							}
						}
						
						// No move matched: pressing another of the player's own pieces moves the
						// highlight there, anything else keeps the highlight and returns false.
						int pieceOnSquare = eng_getPieceOnBoard( targetSquare.id );
						
						if (( pieceOnSquare != KEmpty ) && ( (pieceOnSquare%2) == eng_getCurrentPlayer() ))
						{
							mHighlightedID 	= targetSquare.id;
							refreshBoardState(false);							
							if (( pieceOnSquare == KKing+eng_getCurrentPlayer() ) && ( getChess960CastleOptions() > 0 ))	// castling available
							{
								mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_CHESS_SHOW_960_CASTLE_POPUP), 50 );
							}
							return true;
						}
						else
						{
							refreshBoardState(false);
							return false;
						}	
					}			
				}
			}
			mHighlightedID = -1;	
			refreshBoardState(false);
		}
		return false;
	}

	/**
	 * With a game clock the target is remaining seconds over ((400/(move+20))+20)*4/3, scaled by
	 * strength/30. E.g. 300 s left at move 0: divisor 53, 300/53 = 5, giving 5000 ms at strength
	 * 30 and 2500 at 15, never below 500. Without a clock, strength 30 with a nonzero AI type
	 * becomes 34, 34*34/48 = 24 base seconds, giving 72000 ms plus up to 23 more; the floor is
	 * 10000 ms.
	 */
	public void setThinkingTime_BasedOnCPULevel()
	{
		int AIStrength = m_AIStrength;
		int AIType = m_AIType;
		
		int currentPlayer = eng_getCurrentPlayer();
		
		if ( m_gameTimers[currentPlayer] > 0 )
		{
			int moveNumber = (eng_getCurrentMoveInHistory() / 2);
			// Time left is rounded up to whole seconds, so 1 ms still counts as 1.
			int remainSecs = ( eng_getTimeRemaining(currentPlayer) + 999 ) / 1000;
			
			if ( remainSecs > 0 )
			{
				int target = ( remainSecs / (((400 / (moveNumber+20)) + 20) * 4 / 3 )) * 1000;
				
				mTargetThinkingTime = (long) target * AIStrength / 30;
				
				if ( mTargetThinkingTime < 500 )
					mTargetThinkingTime = 500;
			}				
		}
		else	// based on playing strength setting
		{
			if (( AIType != 0 ) && ( AIStrength >= 1 * 15 ))
				AIStrength += (AIStrength + 50) / 17;
			int baseSeconds = ((AIStrength * AIStrength) / 48);
			
			if ( baseSeconds < 1 )
				baseSeconds = 1;

			mTargetThinkingTime = baseSeconds * 3000;
				
			// add a bit of random
			mTargetThinkingTime += mRandom.nextInt(baseSeconds);
			
			if ( mTargetThinkingTime < 10000 )
				mTargetThinkingTime = 10000;
		}					
	}
	
	// tutor level used for timings instead of AIStrength
	public void setThinkingTime_BasedOnTutorLevel()
	{
		int AIStrength = levels_fixedTutorLevel[m_tutorLevel - 1];
		int AIType = levels_fixedTutorAI[m_tutorLevel - 1];
		
		int currentPlayer = eng_getCurrentPlayer();
		
		if ( m_gameTimers[currentPlayer] > 0 )
		{
			int moveNumber = (eng_getCurrentMoveInHistory() / 2);
			int remainSecs = ( eng_getTimeRemaining(currentPlayer) + 999 ) / 1000;
			
			if ( remainSecs > 0 )
			{
				int target = ( remainSecs / (((400 / (moveNumber+20)) + 20) * 4 / 3 )) * 1000;
				
				mTargetThinkingTime = (long) target * AIStrength / 30;
				
				if ( mTargetThinkingTime < 500 )
					mTargetThinkingTime = 500;
			}				
		}
		else	// based on playing strength setting
		{
			if (( AIType != 0 ) && ( AIStrength >= 1 * 15 ))
				AIStrength += (AIStrength + 50) / 17;
			int baseSeconds = ((AIStrength * AIStrength) / 48);
			
			if ( baseSeconds < 1 )
				baseSeconds = 1;

			mTargetThinkingTime = baseSeconds * 3000;
				
			// add a bit of random
			mTargetThinkingTime += mRandom.nextInt(baseSeconds);
			
			if ( mTargetThinkingTime < 10000 )
				mTargetThinkingTime = 10000;
		}						
	}
	
	/**
	 * Starts the engine game from the stored type, handicap and clocks, zeroes both players' time
	 * into the move, then caches the game state and threatened-piece data. Hint, highlight and
	 * selector state are also reset.
	 */
	public void setUpNewGame( int seed )
	{
		eng_initNewGame( m_gameType, seed, m_handicap, m_gameTimers[0], m_gameTimers[1], m_moveTimers[0], m_moveTimers[1], m_engineFilePathPersist );
	
		eng_setTimeIntoMove(0, 0);	
		eng_setTimeIntoMove(1, 0);
		
		m_gameTestGameState = eng_testGameState();
		
		//-----------------------------------------------
		// set up data for threatened pieces display
		if ( showThreatenedPieces() )
			eng_processThreatenedPieces(m_showAdvancedUnsafeMoves);
		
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
	 * The 2D board uses the base layout. For 3D, the squares are scaled to fit, laid out row by
	 * row, and every row after the first is made taller for perspective. The method then places
	 * the title square, rebuilds importantSquares and traces the clipping outline.
	 */
	@Override
	public void refreshGridPositions( int displayWidth, int displayHeight )
	{
		if ( m_3d == false )
			super.refreshGridPositions(displayWidth, displayHeight);
		else
		{		
			if (( displayWidth <= 0 ) || ( displayHeight <= 0 ))
				return;
			
			clearAllBitmaps();
			
			float maxRatio;

			float workWidth 	= displayWidth;
			float workHeight 	= displayHeight;
			
			// Caps the width-to-height ratio, e.g. a 1200x600 landscape view is laid out as if it
			// were about 730 wide.
			if ( displayWidth > displayHeight )	// horizontal
				maxRatio = 1.2162162f;
			else
				maxRatio = 1.125f;

			if ( workWidth /	workHeight > maxRatio )
				workWidth = workHeight * maxRatio;

			int currentY = 0;
			
			for ( int row = 0; row < gridDefinition.length; row++ )
			{
				currentY += gridDefinition[row][0].estateY;
			}
			
			//----------------------------------------------------------------
			// downsize to fit correct viewable width - squares look like squares
			int tSizeX = 0;					// this doesn't change with display size
			
			for ( int j = 0; j < gridDefinition[0].length; j++ )
				tSizeX += gridDefinition[0][j].estateX;
						
			// One scale from the first row's summed estate widths is applied to both axes, so
			// squares keep their estate proportions.
			float tempScale = ( workWidth / tSizeX );		// same for both directions
			
			int t;
			
			for ( int row = 0; row < gridDefinition.length; row++ )
			{
				for ( int col = 0; col < gridDefinition[row].length; col++ )
				{  
					t = gridDefinition[row][col].estateX;	
					
					gridDefinition[row][col].sizeX_f = (float) ( t ) * tempScale;
					gridDefinition[row][col].sizeY_f = (float) ( gridDefinition[row][col].estateY ) * tempScale;	
					
					gridDefinition[row][col].sizeX 		= (short) gridDefinition[row][col].sizeX_f;
					gridDefinition[row][col].sizeY 		= (short) gridDefinition[row][col].sizeY_f;
					
					gridDefinition[row][col].extraSizeX = gridDefinition[row][col].sizeX;
					gridDefinition[row][col].extraSizeY = gridDefinition[row][col].sizeY;
					gridDefinition[row][col].customSizeX = gridDefinition[row][col].extraSizeX;
					gridDefinition[row][col].customSizeY = gridDefinition[row][col].extraSizeY;
				}
			}

			mGridWidth 	= 0;
			mGridHeight = 0;

			float tSizeY = 0;
			float tWidth = 0;

			for ( int j = 0; j < gridDefinition.length; j++ )
				tSizeY += gridDefinition[j][0].sizeY_f;
			
			for ( int j = 0; j < gridDefinition[0].length; j++ )
				tWidth += gridDefinition[0][j].sizeX_f;

			mGridWidth = (short) tWidth;
			mGridHeight = (short) tSizeY;
			
			//------------------------------------------------------------------
			mLargestSquare = gridDefinition[8][8];
			//------------------------------------------------------------------			
			
			int mLeftMost 	= displayWidth / 2 - mGridWidth / 2;
			
			int mOffset;
			
			// In portrait the board is shifted down by half of 8.1% of its height.
			if ( displayWidth > displayHeight )
				mOffset = 0;
			else
				mOffset = (int) ( (float) mGridHeight * 0.081f );
			
			float mTopMost 	= (int) ( displayHeight / 2 - mGridHeight / 2 + (float) mOffset/2);
			
			float startMove_X = mLeftMost;
			float startMove_Y = mTopMost;
			
			for ( int j = 0; j < gridDefinition.length; j++ )
			{
				startMove_X = mLeftMost;
				
				for ( int i = 0; i < gridDefinition[j].length; i++ )
				{
					gridDefinition[j][i].posX = (short) (startMove_X);			
					gridDefinition[j][i].posY = (short) (startMove_Y );			
				
					startMove_X += gridDefinition[j][i].sizeX_f;
				}
				
				startMove_Y += gridDefinition[j][0].sizeY_f;
			}
			
			//--------------------------------------------------------------
			// rescale board as it is going into the distance
			
			float mScale = 1.36f;	// zoom at the back, which entails adjusting the sizes
			
			// Row 0 keeps its height; every later square becomes 1.36 times its width tall and
			// moves up by the growth, so its bottom edge stays put. E.g. an 80x80 square becomes
			// 108.8 tall and moves up 28.8.
			for ( int j = 1; j < gridDefinition.length; j++ )
			{
				for ( int i = 0; i < gridDefinition[j].length; i++ )
				{
					float newSize = gridDefinition[j][i].sizeX_f * mScale;
					float diff = newSize - gridDefinition[j][i].sizeY_f;
										
					gridDefinition[j][i].sizeY = (short) newSize;
					gridDefinition[j][i].sizeY_f = newSize;
					
					gridDefinition[j][i].posY -= diff;
				}
			}
			//--------------------------------------------------------------

			GridSquareBase titleSquareGS = getSquare( 11 );
			
			//--------------------------------------------------------------			
			titleSquareGS.sizeY = (short) mGridHeight;
			// The title square spans the whole grid height with width in a 251:740 ratio, e.g. 251
			// wide for a 740-high grid.
			titleSquareGS.sizeX = (short) (mGridHeight * 251 / 740);
			
			titleSquareGS.posX = gridDefinition[8][8].posX;
			titleSquareGS.posY = gridDefinition[0][0].posY;
			//-------------------------------------------------------------
			
			postRefreshGridPositionsSpecific(  displayWidth,  displayHeight );
			
			// squares other than empty (-1) and the title square (11)
			int importantSquaresCount = 0;
			
			// Two passes: the first counts the squares that are neither -1 nor 11, and the second
			// fills an array of exactly that size.
			for ( int row = 0; row < gridDefinition.length; row++ )
			{
				for ( int col = 0; col < gridDefinition[row].length; col++ )
				{
					short id=  gridDefinition[row][col].id;
					
					if (( id != -1 ) && ( id != 11 ))
						importantSquaresCount++;
					
				}
			}
		
			importantSquares = new GridSquareBase[ importantSquaresCount ];
			
			int cIndex = 0;
			
			for ( int row = 0; row < gridDefinition.length; row++ )
			{
				for ( int col = 0; col < gridDefinition[row].length; col++ )
				{
					short id = gridDefinition[row][col].id;
					
					if (( id != -1 ) && ( id != 11 ))
					{
						importantSquares[cIndex] = gridDefinition[row][col];
						cIndex++;
					}
				}
			}

			// The clipping trapezoid runs from 0.5% to 99.5% of the width at 96% of the height,
			// narrowing to 12.5% to 87.5% at 8% of the height. It is measured from the top-left
			// square, which the perspective step does not move.
			int offsetX = gridDefinition[0][0].posX;
			int offsetY = gridDefinition[0][0].posY;
			
			mReflectiveBoard_bottom_Y = (int) ((float) mGridHeight * 0.96) + offsetY;
			
			int boardWidth = mGridWidth;
			
			m3d_Clipping = new Path();

			m3d_Clipping.setLastPoint( (int) ((float) boardWidth * 0.005 ) + offsetX, mReflectiveBoard_bottom_Y );
			
			m3d_Clipping.lineTo( (int) ((float) boardWidth *  0.995 ) + offsetX, mReflectiveBoard_bottom_Y );
			m3d_Clipping.lineTo( (int) ((float) boardWidth * 0.875 ) + offsetX, (int) ((float) mGridHeight * 0.08) + offsetY );
			m3d_Clipping.lineTo( (int) ((float) boardWidth * 0.125 ) + offsetX, (int) ((float) mGridHeight * 0.08) + offsetY );
			m3d_Clipping.lineTo( (int) ((float) boardWidth * 0.005 ) + offsetX, mReflectiveBoard_bottom_Y );
			
		}
	}
	
	/**
	 * The grid must be redefined from the matching size tables before the layout runs: 3D tables,
	 * else HD or small tables. The layout then reuses the stored control size.
	 */
	public void refreshGridPositionsAfter3DChange()
	{
		if ( m_3d )
			defineGrid( basicBoardIDs, basicBoardEstateX_3d, basicBoardEstateY_3d );
		else
		{
			if ( m_hdBoards )
				defineGrid( basicBoardIDs, basicBoardEstateX, basicBoardEstateY );
			else
				defineGrid( basicBoardIDs, basicBoardEstateX_small, basicBoardEstateY_small );
		}
		
		refreshGridPositions( mControlWidth, mControlHeight );				
	}
	
	/**
	 * Indexed by tutor level minus one; levels 1 to 3 use AI type 1 and the rest share the other
	 * value. Every type is nonzero, so the strength boost applies from strength 15 up.
	 */
	public static final int[] levels_fixedTutorLevel = new int [] { 12,	14,		16,		18,		21,		26,		27,		30 };
	public static final int[] levels_fixedTutorAI = new   int [] { 1,		1,		1,		2088971, 2088971, 2088971, 2088971, 2088971 };

}
