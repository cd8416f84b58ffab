/*
 * Provides the chess board view: it answers questions about the game (who moves, whether a CPU is
 * thinking, whether the game is over), replays a three-character-per-move match string into the
 * engine, draws the board in layers, and turns D-pad input into square selection and moves. Most
 * queries combine m_playerType with the engine's current player and game stage. m_animateMoveInfo
 * is the shared move record: key handling fills it from eng_getMoveData and reorders it before
 * animating, and match loading builds it by hand for eng_playUserMove. In 3D mode onDraw splits
 * the static pieces at frontStartIndex so pieces in front of a moving piece are drawn over it.
 */
package uk.co.zalnovik.chessfree;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;

import uk.co.zalnovik.fireballUI.GridBaseView3;
import uk.co.zalnovik.fireballUI.GridSquareBase;

public class ChessGridView extends GridBaseView3
{
	/**
	 * Width factors indexed by floaterTypeID; onDraw multiplies them by the target square's sizeX
	 * to get the overlap radius used to push a piece aside.
	 */
	public static final double pieceImages_3d_01_piece_width[] = { 0.45, 0.45, 0.61, 0.61, 0.53, 0.53, 0.53, 0.53, 0.56, 0.56, 0.57, 0.57 };
	/**
	 * Shared move record, reused by key handling and match loading; the arrays from
	 * eng_getMoveData and the one built here are laid out differently (see the two isAPieceMove
	 * checks).
	 */
	public int m_animateMoveInfo[];
	public int m_animateMoveType;
	public int m_ProMode;
	public boolean m_3d;
	protected int mReflectiveBoard_bottom_Y = 0;
	public int m_gameTestGameState = 0;
	public int m_gameCompleted;
	public int m_gameElapsedTimeHangover;
	public int m_selectorX;
	public int m_selectorY;
	/**
	 * Treated as milliseconds: onKeyDown rounds it up to whole seconds for the move record, and
	 * pausingGame keeps it as the hangover value.
	 */
	public long mTimeIntoMove = 0L;
	/**
	 * Starts true, so onKeyDown ignores input and onFocusChanged skips refreshing until the board
	 * is unlocked.
	 */
	public boolean m_boardLocked = true;
	public int m_currentLegalMoveCount;
	public boolean m_aiThinking = false;
	public boolean m_tutorMoving = false;
	public int[] mMidThinkMove_Prev;
	public int[] mMidThinkMove;
	public int m_AIType;
	public int m_AIStrength;
	public int m_AIStyle;
	public int m_hintSquare1;
	public int m_hintSquare2;
	public int m_hintType;
	private boolean m_confirmMoves;
	private boolean m_flippedBoard;
	private boolean m_inactiveBoard;
	private boolean m_showAdvancedUnsafeMoves;
	/**
	 * Square whose piece onDraw shifts away from the moving 3D piece and fades by
	 * m3d_TargetSquare_Alpha when the two overlap.
	 */
	protected GridSquareBase m3d_TargetSquare = null;
	protected double m3d_TargetSquare_Alpha = 1.0;
	public boolean m_pushPiecesThisAnimation = false;
	/**
	 * Indexed by the player number from eng_getCurrentPlayer; isSinglePlayerGame and
	 * isTwoPlayerGame test the sum of both entries.
	 */
	public int[] m_playerType = new int[2];
	public boolean m_isMultiplayerMatch = false;
	public int mMultiplayerMatchOver = 0;
	
	void invalidateThisView()
	{
		invalidate ();
	}
	
	/**
	 * Keeps the elapsed time only on a human turn, truncated to int.
	 */
	public void pausingGame()
	{
		if (isAIMove() == false)
		{
			m_gameElapsedTimeHangover = (int)mTimeIntoMove;
		}
	}

	public boolean isSinglePlayerGame()
	{		
		if (m_playerType[0] + m_playerType [1] == 1)
			return true;
		
		return false;
	}
	
	public boolean isCurrentPracticeLevel()
	{
		if ((m_AIStrength == practiceLevel) && (m_AIStyle == practiceStyle) && (m_AIType == practiceType))
		{
			return true;
		}
		return false;
	}
	
    public boolean isHumanPlayer(int currentPlayer)
    {
		if (m_playerType[currentPlayer] == PLAYER_CPU)
			return false;
    	else
    		return true;
    }    
    
    public boolean isAPieceMove_MOVE_DATA( int moveData[] )
    {
    	if ((moveData[8] == 0) && (moveData[9] == 0) && (moveData[10] == 0) && (moveData[12] == 0) && (moveData[13] == 0))
    		return true;    	    	
    	
    	return false;    	
    }
    
    /**
     * The indices checked are those of isAPieceMove_MOVE_DATA shifted down by four, matching the
     * reordering onKeyDown applies (8→4, 9→5, 10→6, 12→8, 13→9).
     */
    public boolean isAPieceMove_MOVE_SETUP( int moveData[] )
    {
    	if ((moveData[4] == 0) && (moveData[5] == 0) && (moveData[6] == 0) && (moveData[8] == 0) && (moveData[9] == 0))
    		return true;    	    	
    	
    	return false;    	
    }
    
    
	public boolean isAPieceMove()
	{    		
		if (eng_getGameStage() == EPC_GameContinues)	// 1 = move
			return true;
		
		return false;		
	}
	
	public boolean isHumanPieceMove()
	{		
		if (isGameOver())
			return false;
		
		if (isAIMove() == false)	// ie. is Human
			return true;
		
		return false;		
	}
	
	public boolean isQuestionResponseMove()
	{		
		if (isGameOver())
			return false;
		
		if ((eng_getGameStage() == EPC_DrawOffer) || (eng_getGameStage() == EPC_ResignOffer))	// computer question
			return true;
		
		return false;		
	}
	
    public boolean isDemo()
    {
    	if (m_playerType[0] == PLAYER_CPU && m_playerType[1] == PLAYER_CPU)
    		return true;
    	else
    		return false;
    }    
	
	public boolean isAIMove()
	{		
		// A demo counts as an AI move whatever the current player is.
		if (isDemo() == true)
			return true;
		
		int currentPlayer = eng_getCurrentPlayer();		
		if (m_playerType[currentPlayer] == PLAYER_CPU)	// 1 = Computer
			return true;
		
		return false;		
	}
	
	
    public boolean isAIThinking()
    {
    	return m_aiThinking;
    }
    
    public boolean isMultiplayerGame()
    {
    	return m_isMultiplayerMatch;
    }
    
	@Override
	public boolean isGameOver()
	{		
		// Checked in order: multiplayer end flag, the demo move cap, the engine test state, then
		// the completed flag; any one of them ends the game.
		if (m_isMultiplayerMatch == true && mMultiplayerMatchOver > 0)
		{
			return true;
		}
		
		if (isDemo())
		{
			if (eng_getCurrentMoveInHistory() >= MAX_DEMO_MOVES)
			{
				return true;
			}
		}
		if (m_gameTestGameState != EGameContinues)
		{			
			return true;
		}
		
		if (m_gameCompleted != EGameContinues)
		{			
			return true;
		}
		
		return false;		
	}

	public boolean lastMoveWasAHint()
	{
		return m_animateMoveType == ANIMATION_TYPE_HINT;
	}
	

	public boolean isBoardLocked()
	{		
		return m_boardLocked ;		
	}
	
	public boolean isBoardInactive()
	{		
		return m_inactiveBoard ;		
	}
	
	/**
	 * True only when all four hold: the AI is searching, it is a human turn, the animation type is
	 * a hint and the hint type is the tutor.
	 */
	public boolean isTutorThinkingInProgress()
	{	
		if (m_aiThinking == true)
		{
			if (isHumanPieceMove())
			{
				if (m_animateMoveType == ANIMATION_TYPE_HINT)
				{
					if (m_hintType == HINT_TUTOR)
					{
						return true;
					}
				}
			}		
		}	
		return false;		
	}
	
	public boolean isTwoPlayerGame()
	{
		if (m_playerType[0] + m_playerType [1] == 0)
			return true;
		return false;
	}
	
	public boolean isConfirmMovesActive()
	{
		// The confirm-moves setting counts only in pro mode or a multiplayer match; otherwise
		// moves are never held for confirmation.
		if ((m_ProMode == 1) || (m_isMultiplayerMatch == true))
			return m_confirmMoves;
		else
			return false;
	}
	
	public boolean isHintThinkingInProgress()
	{	
		if ((m_aiThinking == true) && (isHumanPieceMove()))
		{
			if (m_animateMoveType == ANIMATION_TYPE_HINT)
			{
				return true;
			}
		}	
		
		// A tutor move in progress also counts, even when the AI is not searching.
		if (m_tutorMoving == true)
			return true;
		else
			return false;		
	}
	
	public boolean isMatchOver()
	{
		return isGameOver();
	}
	
	public boolean loadMultiplayerMatchFromString(String szMatch)
	{
		// Always resets the board first, so a null or one-character string yields a fresh game and
		// still returns true.
		setUpNewGame((int)SystemClock.elapsedRealtime ());
		
		if ((szMatch != null) && (szMatch.length() > 1))
		{
			int p = 0;			
			m_animateMoveInfo = new int[16];
			
			// each move is stored as three characters: from, to and a piece code
			p = szMatch.length() / 3;
			
			for (int i = 0; i < p; i++)
			{
				// load the encoded string item

				int from = (szMatch.charAt(i * 3 + 0) - 14);
				int to = (szMatch.charAt(i * 3 + 1) - 14);
				int targetPiece = (szMatch.charAt(i * 3 + 2) - 35);

				eng_getPieceOnBoard(from);
		
				// Entries 0 to 11 are cleared for every move so flags from the previous move do
				// not carry over; 12 to 15 stay zero from allocation.
				m_animateMoveInfo[0] = 0;
				m_animateMoveInfo[1] = 0;
				m_animateMoveInfo[2] = 0;
				m_animateMoveInfo[3] = 0;
				m_animateMoveInfo[4] = 0;
				m_animateMoveInfo[5] = 0;
				m_animateMoveInfo[6] = 0;
				m_animateMoveInfo[7] = 0;
				m_animateMoveInfo[8] = 0;
				m_animateMoveInfo[9] = 0;
				m_animateMoveInfo[10] = eng_getCurrentPlayer();
				m_animateMoveInfo[11] = 0;
				
				
				// These special target codes set a single flag, leaving from and to at zero; any
				// other code is played as an ordinary from/to move.
				if (targetPiece == 0x24)
				{
					m_animateMoveInfo[5] = 1;
				}
				else if (targetPiece == 0x25)
				{
					m_animateMoveInfo[8] = 1;
				}
				else if (targetPiece == 0x26)
				{
					m_animateMoveInfo[9] = 1;
				}
				else if (targetPiece == 0x22)
				{
					m_animateMoveInfo[2] = 0x22;
				}
				else
				{
					m_animateMoveInfo[0] = from;
					m_animateMoveInfo[1] = to;
					m_animateMoveInfo[2] = targetPiece;
				}
				
				boolean success = eng_playUserMove(m_animateMoveInfo);			

				// Stops at the first move the engine rejects: earlier moves stay applied and the
				// game-state test below is skipped.
				if (success == false)
				{
					return false;
				}	
			}
					
			// Runs only after every move has been replayed.
			m_gameTestGameState = eng_testGameState();
			
			if (showThreatenedPieces())
				eng_processThreatenedPieces(m_showAdvancedUnsafeMoves);
		}
		return true;
	}
	
	public void lockBoard()
	{
		m_boardLocked = true;
	}
	
	
	@Override
	public void onDraw(Canvas canvas)
	{		
		if (mViewInitialised == false)
			return;
		
		if (gridDefinition == null)
			return;
		
		Rect mClipRect = canvas.getClipBounds();
		Rect newRect;
		
		// assume any special square could intersect
		newRect = new Rect ();

		
		mPaint.setAlpha(255);
				
		// Marks every important square that touches the clip rectangle for rendering.
		for (int i = 0; i < importantSquares.length; i++)
		{
			GridSquareBase s = importantSquares [i];
			
			short x = s.posX;
			short y = s.posY;

			newRect.set (x, y, x + s.sizeX, y + s.sizeY);
		
			if (Rect.intersects(mClipRect, newRect)) 
			{				
				s.needsRendering = true;
			}
		}

		if (m_3d)
		{
			// In 3D, square 11's floater image is drawn under everything else; the highlight loop
			// below skips it too.
			GridSquareBase s = getSquare (11);		
				
			canvas.drawBitmap(mBitmapArray [s.floaterImageID], s.posX, s.posY, mPaint); 
		}
		
		if (mBitmapBackground != null)
		{
			GridSquareBase s = gridDefinition [0][0];		
			canvas.drawBitmap(mBitmapBackground, s.posX, s.posY, mPaint);
		}

		// index of the first square whose static piece is drawn on top of the moving pieces
		int frontStartIndex = importantSquares.length;
		
		if (m_3d == true)
		{
			
			if (m_pushPiecesThisAnimation == true)
			{
				GridSquareBase floaterPiece = null;
				
				int i = 0;
				
				// Takes the first floater that is being animated or forced to render last as the
				// moving piece.
				for (i = 0; i < importantSquares.length; i++)
				{
					if (importantSquares [i].floaterImageID >= 0)
					{
						GridSquareBase f = importantSquares [i];
						
						if ((f.beingAnimated == true) || (f.forceRenderLast == true))
						{
							floaterPiece = importantSquares [i];
							break;
						}
					}
				}
				
				if (floaterPiece != null)
				{				
					int floaterPieceBoardPosY = floaterPiece.posY + floaterPiece.floaterShiftY;
					
					// The first square whose shifted Y is below the moving piece marks where
					// static pieces begin to be drawn over it.
					for (i = 0; i < importantSquares.length; i++)
					{
						GridSquareBase psTest = importantSquares [i];
						
						int shiftedY = psTest.posY + psTest.floaterShiftY;
						
						if ( shiftedY > floaterPieceBoardPosY)
						{
							frontStartIndex = i;
							break;
						}
					}
					
					// push the piece on the target square aside if the moving piece overlaps it
					m3d_TargetSquare_Alpha = 1.0;
					
					if ((m3d_TargetSquare != null) && (m3d_TargetSquare.floaterTypeID >= 0))
					{						
						// magnitude measures from the target square to the moving piece's shifted
						// position; magnitude2 uses unshifted positions and only gives the unit
						// direction (nx, ny).
						final double dx = m3d_TargetSquare.posX - (floaterPiece.posX + floaterPiece.floaterShiftX);
						final double dy = m3d_TargetSquare.posY - (floaterPiece.posY + floaterPiece.floaterShiftY);
		               
						final double magnitude = Math.sqrt( dx * dx + dy * dy );

						final double dx2 = (floaterPiece.posX) - (m3d_TargetSquare.posX);
						final double dy2 = (floaterPiece.posY) - (m3d_TargetSquare.posY);							 
						final double magnitude2 = Math.sqrt( dx2 * dx2 + dy2 * dy2 );
						
	                     
						final double nx = dx2 / magnitude2;
						final double ny = dy2 / magnitude2;
						
						// Average of both pieces' widths scaled by the target square: widths 0.45
						// and 0.61 with sizeX 100 give (45 + 61) / 2 = 53.
						final double overlapRadius = (( pieceImages_3d_01_piece_width [m3d_TargetSquare.floaterTypeID] * m3d_TargetSquare.sizeX) + (pieceImages_3d_01_piece_width [floaterPiece.floaterTypeID] * m3d_TargetSquare.sizeX)) / 2.0;
						
						if ( magnitude < overlapRadius )
						{							
							// With magnitude 40 and radius 53 this is -13, so the target moves 13
							// pixels away from the moving piece and its alpha becomes 40 / 53 ≈
							// 0.75.
							final double overlapAmount = magnitude - overlapRadius; // negative value

							m3d_TargetSquare.floaterShiftX =(short) (nx * overlapAmount);
							m3d_TargetSquare.floaterShiftY =(short) (ny * overlapAmount);
							
							m3d_TargetSquare_Alpha =  magnitude / overlapRadius;
						}
					}
				}					
			}
			else
			{
				final boolean highlightSquares = getRenderHighlights();
				final boolean showRedOnlyOn3DBoard = getRenderHighlightsOnAnim() && highlightSquares;
				final boolean makeSureRedHighlightSquaresOnTopOfCorrectPiece = getRenderHighlightsAlways();
				
				// The loop does not stop, so the last qualifying square sets frontStartIndex.
				for (int i = 0; i < importantSquares.length; i++)
				{						
					GridSquareBase ps = importantSquares [i];
					
					if (ps.id == 11)
						continue;
					
					if (ps.floaterImageID >= 0)
					{							
						if ((ps.beingAnimated == true) || (ps.forceRenderLast == true))
						{
							// In an alpha animation with highlights shown, an animated floater
							// that is highlighted sets the split point; the always-highlight
							// setting also sets it for any highlighted animated floater.
							if (m_animationType == ANIMATION_ALPHA)
							{
								if (showRedOnlyOn3DBoard == true)
								{
									if (ps.highlightImageID >= 0)
									{									
										// if this square is highlighted
										if ((ps.floaterTypeID == mHighlightedID) || (makeSureRedHighlightSquaresOnTopOfCorrectPiece == true))
										{										
											frontStartIndex = i;
										}
									}
								}
							}								
						}	
					}
					
					if (ps.baseImageID >= 0)
					{
						if (ps.beingAnimated == true)
						{
							frontStartIndex = i;
						}
					}							
				}
			}
		}
		
		// Every pass starts at index zero: overlays, static pieces, animated highlights, moving
		// pieces, the front static pieces, second overlays, foreground, then the reflection.
		int squaresDrawn = 0;
								
		drawOverlays (canvas, squaresDrawn , importantSquares.length);
		
		if (m_3d == true)
		{	
			// In 3D the static pieces take two passes with different flags: the first over all
			// squares, the second only up to frontStartIndex.
			drawStaticPieces (canvas, squaresDrawn , importantSquares.length, false, true);
			drawStaticPieces (canvas, squaresDrawn , frontStartIndex, true, false);
		}
		else
		{
			drawStaticPieces (canvas, squaresDrawn , frontStartIndex, false, false);
		}
		
		drawAnimatedHighlights (canvas, squaresDrawn , importantSquares.length	);
			
		drawMovingPieces (canvas, squaresDrawn , importantSquares.length);
			
		// draw the static pieces that lie in front of the moving piece
		if (m_3d == true)
			drawStaticPieces (canvas, frontStartIndex , importantSquares.length, true, false);
			
		drawOverlays2 (canvas, squaresDrawn , importantSquares.length);
		
		if (mBitmapForeground != null)
		{
			mPaint.setAlpha(255);
			GridSquareBase s = gridDefinition [0][0];		
			canvas.drawBitmap(mBitmapForeground, s.posX, s.posY, mPaint); 
		}
				
		// draw the reflective board on top of it all
				
		if ((m_3d == true) && (mBitmapBackground != null))
		{			
			GridSquareBase s = gridDefinition [0][0];
			
			// cut out the part of the grid that we need to reflect only
			
			canvas.clipRect(new Rect (0, mReflectiveBoard_bottom_Y, s.posX + mGridWidth, s.posY + mGridHeight)); 
			
			canvas.drawBitmap(mBitmapBackground, s.posX, s.posY, mPaint); 
		}
	}
	
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect
	previouslyFocusedRect)
	{	    
	    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	    mHasFocus = gainFocus;
	    invalidate();		
	    // Refreshes the board only during gameplay and only while the board is unlocked.
	    if (gridDefinition != null && viewAccessMode == MODE_GAMEPLAY)
		{
			if (!isBoardLocked())
			{
				refreshBoardState(false);
			}
		}
	
	}
	
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
	    // Returning true consumes the key, so other modes, non-down actions, finished games and
	    // locked or inactive boards swallow input.
	    if (viewAccessMode != MODE_GAMEPLAY)
        {
            return true;
        }
	    
	    if (msg.getAction() != KeyEvent.ACTION_DOWN)
	    {
			return true;
	    }
	    
	    if (isGameOver() || m_boardLocked || m_inactiveBoard)
	    {
			return true;
	    }

	    if (isHumanPieceMove())
		{
        	// While a CPU question is pending, the key only posts the dialog message and reports
        	// the key as unhandled.
        	if (eng_getGameStage() == EPC_DrawOffer)	// question!
    		{
    			// send dialog
    			mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_CPU_OFFERS_DRAW));
    	    	return false;	// not handled
    		}
        	
        	if (eng_getGameStage() == EPC_ResignOffer)	// question!
    		{
    			// send dialog
        		if (m_isMultiplayerMatch == false)
        		{
    				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_CPU_OFFERS_RESIGN));
        		}
    	    	return false;	// not handled
    		}
		}
			
		if (isHintThinkingInProgress())
		{
			// Stop the AI!			
			
			if ((isHintThinkingInProgress() == true) && (m_hintType == HINT_ANALYSE))
			{
				if (mMidThinkMove_Prev != null)
				{			
					m_hintSquare1 = mMidThinkMove_Prev[0];
					m_hintSquare2 = mMidThinkMove_Prev[1];
				}	
			}
			
			abandonAISearch();
		}
		
		clearTeacherAnim();
		
		if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) || (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) ||(keyCode == KeyEvent.KEYCODE_DPAD_UP) || (keyCode == KeyEvent.KEYCODE_DPAD_DOWN))
		{	
			// invert cursors unless the board is flipped
			
			if (m_flippedBoard == false)
			{
				if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
					keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
				else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
						keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
				else if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
					keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
				else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
					keyCode = KeyEvent.KEYCODE_DPAD_UP;
			}
			
			// The selector stays within 1 to 8 on each axis; a key pressed at the edge falls
			// through to the base class.
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
			{
				if (m_selectorX > 1)
				{
					m_selectorX--;
					refreshBoardState(false);
					return true;
				}
			}
			else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
			{
				if (m_selectorX < 8)
				{
					m_selectorX++;
					refreshBoardState(false);
					return true;
				}
			}
			
			else if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
			{
				if (m_selectorY > 1)
				{
					m_selectorY--;
					refreshBoardState(false);
					return true;
				}
			}
			else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
			{
				if (m_selectorY < 8)
				{
					m_selectorY++;
					refreshBoardState(false);
					return true;
				}
			}
			
			return super.onKeyDown(keyCode, msg);
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
		{
			// Converts the selector to a square id: x 3, y 2 gives 3 + 10 × 3 = 33.
			int squareId = (m_selectorX + (10 * (1 + m_selectorY)));
			
			int selectedId = mHighlightedID;
			
			if (selectedId != -1)
			{
				// Pressing the highlighted square again clears the selection.
				if (selectedId == squareId)
				{
					mHighlightedID = -1;
					refreshBoardState(false);
					return true;
				}
				else
				{						
					// if it is a legal piece move, make it and exit
					for (int m = 0; m < m_currentLegalMoveCount; m++)
					{
						m_animateMoveInfo = eng_getMoveData(m);
						
						if ((m_animateMoveInfo[0] == mHighlightedID) && (m_animateMoveInfo[1] == squareId) && (isAPieceMove_MOVE_DATA(m_animateMoveInfo)))
						{
							// When entries 2 and 3 differ the move is not animated yet; a
							// promotion request is posted instead.
							boolean twoStageMove = m_animateMoveInfo[2] != m_animateMoveInfo[3];
							
							m_animateMoveType = ANIMATION_TYPE_STANDARD;
							
							mHighlightedID = -1;
							
							// elapsed move time rounded up to whole seconds, at least one
							m_animateMoveInfo[3] = (((int)mTimeIntoMove + 999) / 1000);
														
							if (m_animateMoveInfo[3] < 1)
								m_animateMoveInfo[3] = 1;

							// Moves entries 8 to 14 down by four and clears 11, giving the layout
							// isAPieceMove_MOVE_SETUP checks.
							m_animateMoveInfo[4] = m_animateMoveInfo[8];
							m_animateMoveInfo[5] = m_animateMoveInfo[9];
							m_animateMoveInfo[6] = m_animateMoveInfo[10];
							m_animateMoveInfo[7] = m_animateMoveInfo[11];
							
							m_animateMoveInfo[8] = m_animateMoveInfo[12];
							m_animateMoveInfo[9] = m_animateMoveInfo[13];	
							m_animateMoveInfo[10] = m_animateMoveInfo[14];
							m_animateMoveInfo[11] = 0;
							
							// With confirm moves active the timer keeps running until the move is
							// confirmed.
							if (isConfirmMovesActive() == false)
							{
								stopTimer();
							}
							
							if (twoStageMove == false)
								setupMoveAnim(true);							
							else
							{
								mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_REQUEST_PROMOTION));
							}												

							return true;
						}
					}					
				}
			}
			
			// see if we can select a square for movement

			for (int m = 0; m < m_currentLegalMoveCount; m++)
			{
				m_animateMoveInfo = eng_getMoveData(m);
				
				if (m_animateMoveInfo [0] == squareId)
				{											
					// move selected, ui update
					mHighlightedID = (short)squareId;			
					refreshBoardState(false);
					return true;
				}
			}
		}
				
        return super.onKeyDown(keyCode, msg);
	}
	
    @Override
    public void onSizeChangedSpecific(int w, int h)
    {
    	// Demo and inactive boards cannot take focus, so they receive no D-pad input.
    	if (isDemo() || m_inactiveBoard)
    	{
    		setFocusable(false);
    	}
    }
}
