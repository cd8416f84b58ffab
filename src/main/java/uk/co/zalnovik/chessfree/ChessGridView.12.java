/*
 * A chess board view that highlights legal moves, animates moves, keeps the per-move timer and
 * ends games, built on the GridBaseView3 grid and a native engine reached through the eng_
 * methods. Selecting a piece sets mHighlightedID, and setupLegalSquaresAnim asks the engine for
 * legal moves and marks that piece's targets. It leaves the last move record it read in
 * m_animateMoveInfo, which setupMoveAnim then reads to run the animation, queue the sound and set
 * the castling and confirm flags. startTimer and stopTimer post and cancel the shared timer task,
 * and swapSides exchanges both the players and each side's widgets.
 */
package uk.co.zalnovik.chessfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.zalnovik.fireballUI.GridBaseView3;
import uk.co.zalnovik.fireballUI.GridSquareBase;

public class ChessGridView extends GridBaseView3
{
    /**
     * Set true by each setupMoveAnim call and cleared again only for a Chess960 castling move.
     */
    public boolean m_pushPiecesThisAnimation = false;
    public boolean m_moveNeedsConfirming = false;

    /**
     * Indexed 0 and 1 and compared with PLAYER_HUMAN; by the win and loss checks below, index 0 is
     * White and index 1 is Black.
     */
    public int[] m_playerType = new int[2];
    public boolean m_isMultiplayerMatch = false;

    public int m_gameType;

    public int m_gameTestGameState = 0;
    public boolean m_hdBoards;
    public boolean m_3d;
    public int m_ProMode;

    private boolean m_flippedBoard;
    private TextView m_timerText1;
    private TextView m_timerText2;
    private ImageView m_thinkingAnim;
    // chess specific
    private boolean m_showUnsafeMoves;
    private boolean m_showAdvancedUnsafeMoves;
    private boolean m_showThreats;
    public int m_currentLegalMoveCount;
    /**
     * Most recent record from eng_getMoveData. Element 0 is the source square and element 1 the
     * target. setupLegalSquaresAnim also reads elements 3 and 7, and setupMoveAnim reads element
     * 2.
     */
    public int[] m_animateMoveInfo;
    private Handler mTimerHandler = new Handler();
    /**
     * Uptime in milliseconds when startTimer ran, paired with mTimeIntoMove, the move time already
     * used before that point.
     */
    public long mStartTime = 0;
    public long mTimeIntoMove = 0;
    public int m_gameCompleted;
    public int m_gameElapsedTimeHangover;
    public boolean m_castlingMove = false;
    public boolean m_castlingMove_JumpMade = false;
    /**
     * Starts true and is cleared only by unlockBoard.
     */
    public boolean m_boardLocked = true;
    private boolean m_showAids_1;
    private boolean m_dangerMultiplayer;
    public int m_hintSquare1;
    public int m_hintSquare2;
    private LinearLayout m_info1;
    private LinearLayout m_info2;
    private ImageView m_check1;
    private ImageView m_check2;
    private Button m_confirm1 = null;
    private Button m_confirm2 = null;
    private ImageView[] m_takenArray1 = null;
    private ImageView[] m_takenArray2 = null;
    public boolean m_aiThinking = false;
    public boolean m_abandonSearch = false;
    public boolean m_tutorMoving = false;
    /**
     * Target square of the move set up by setupMoveAnim, kept so later animation steps can reach
     * it.
     */
    protected GridSquareBase m3d_TargetSquare = null;


    public ChessGridView(Context context)
    {
       super(context);
    }


    public ChessGridView(Context context, AttributeSet attrs)
    {
      super(context, attrs);

    }



    /**
     * Returns true so the base grid draws highlights. The fixed values from here to
     * gameSpecificIsLegalDragTarget set how the shared grid behaves for chess.
     */
    @Override
    public boolean getRenderHighlights()
    {
        return(true);
    }

    @Override
    public int getMaxBitmaps()
    {
        return(100);
    }

    @Override
    public boolean getRenderHighlightsAlways()
    {
        return(true);
    }

    @Override
    public boolean getRenderHighlightsOnAnim()
    {
        return(true);
    }

    @Override
    public boolean getIgnoreSelectedPieceForHighlights()
    {
        return(true);
    }

    @Override
    public boolean inputNotAllowInEndGame()
    {
        return(false);
    }

    /**
     * Both drag hooks return constants, and gameSpecificIsLegalDragTarget below rejects every
     * square.
     */
    @Override
    public int gameSpecificDragFunction(short s, short s1)
    {
        return(1);
    }

    @Override
    public int gameSpecificFinishDrag(short s, short s1)
    {
        return(0);
    }

    @Override
    public boolean gameSpecificIsLegalDragTarget(int i)
    {
        return(false);
    }



    /**
     * Rebuilds the highlight layers for the piece at mHighlightedID. It only acts when a human is
     * to move and a piece is highlighted. It also sets m_currentLegalMoveCount and leaves the last
     * move record read in m_animateMoveInfo.
     */
    public void setupLegalSquaresAnim()
    {
        // Earlier highlights and animation are cleared first, so markers from a previous selection
        // never stay on the board.
        clearAllDraggingAndAnimation();


        // person to play
        if (isHumanPieceMove())
        {
            if (mHighlightedID != -1)
            {
                // Save array of moves relevant to this mouse location
                m_currentLegalMoveCount = eng_generateLegalMoves();


                // mark the target squares of the highlighted piece
                int squareCount2 = 0;
                // With zero legal moves the loop is skipped, squareCount2 stays 0 and the X
                // overlay below is shown.
                if (m_currentLegalMoveCount > 0)
                {
                    squareCount2 = 0;
                    // Walks every legal move the engine produced, but acts only on those whose
                    // source, element 0, is the highlighted square.
                    for(int i=0;i<m_currentLegalMoveCount;i++)
                    {
                        m_animateMoveInfo = eng_getMoveData(i);
                        if (m_animateMoveInfo[0] == mHighlightedID)
                        {
                            // The count is taken before the Chess960 castling skip, so a piece
                            // whose only moves are those castles still counts as movable and gets
                            // no X overlay.
                            squareCount2++;

                            // in game type 7 moves of type 40/41 get no underlay
                            if (m_gameType==EGt_Chess960)
                            {
                                if ((m_animateMoveInfo[3] == KKingSide960Castle)||(m_animateMoveInfo[3] == KQueenSide960Castle))
                                {
                                    continue;
                                }
                            }

                            // A floaterImageID of -1 means the target square has no floater image.
                            // The marker is then loaded as a floater, and otherwise it is layered
                            // onto the existing image.
                            int imageID = getSquare(m_animateMoveInfo[1]).floaterImageID;

                            // With aids on, every target gets a marker: the first image set when
                            // ProMode is 1, danger display is off or bit 0 of element 7 is set,
                            // and the second set in any other case. The 3D board uses
                            // loadHighlightImage for occupied targets, while the 2D board uses
                            // loadExtraImage.
                            if (m_showAids_1)
                            {
                                if (m_3d)
                                {
                                    // could be dangerous
                                    if ((m_ProMode==1) || (showDangerousMoves() == false) || ((m_animateMoveInfo[7] & 1) > 0))
                                    {
                                        // Loads one of two images by whether the target square
                                        // already holds a floater.
                                        if (imageID == -1)
                                        {
                                            loadFloaterImage(m_animateMoveInfo[1], 2131231571, (short) -1, Bitmap.Config.ARGB_8888);
                                        }
                                        else
                                        {
                                            loadHighlightImage(m_animateMoveInfo[1], 2131231567);
                                        }
                                    }
                                    else
                                    {
                                        if (imageID == -1)
                                        {
                                            loadFloaterImage(m_animateMoveInfo[1], 2131231573, (short) -1, Bitmap.Config.ARGB_8888);
                                        }
                                        else
                                        {
                                            loadHighlightImage(m_animateMoveInfo[1], 2131231575);
                                        }
                                    }
                                }
                                else
                                {
                                    // could be dangerous
                                    if ((m_ProMode==1) || (showDangerousMoves() == false) || ((m_animateMoveInfo[7] & 1) > 0))
                                    {
                                        if (imageID == -1)
                                        {
                                            loadFloaterImage(m_animateMoveInfo[1], 2131231568, (short) -1, Bitmap.Config.ARGB_8888);
                                        }
                                        else
                                        {
                                            loadExtraImage(m_animateMoveInfo[1], 2131231568, Bitmap.Config.ARGB_8888);
                                        }
                                    }
                                    else
                                    {
                                        if (imageID == -1)
                                        {
                                            loadFloaterImage(m_animateMoveInfo[1], 2131231570, (short) -1, Bitmap.Config.ARGB_8888);
                                        }
                                        else
                                        {
                                            loadExtraImage(m_animateMoveInfo[1], 2131231570, Bitmap.Config.ARGB_8888);
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // With aids off, only targets whose element 7 has bit 0 clear get
                                // the alternate marker, and only while dangerous moves are shown.
                                // Every other target stays unmarked.
                                if (m_3d)
                                {
                                    // could be dangerous
                                    if ((m_ProMode != 1) && (showDangerousMoves()) && ((m_animateMoveInfo[7] & 1) <= 0))
                                    {
                                        if (imageID == -1)
                                        {
                                            loadFloaterImage(m_animateMoveInfo[1], 2131231573, (short) -1, Bitmap.Config.ARGB_8888);
                                        }
                                        else
                                        {
                                            loadHighlightImage(m_animateMoveInfo[1], 2131231575);
                                        }
                                    }
                                }
                                else
                                {
                                    // could be dangerous
                                    if ((m_ProMode != 1) && (showDangerousMoves()) && ((m_animateMoveInfo[7] & 1) <= 0))
                                    {
                                        if (imageID == -1)
                                        {
                                            loadFloaterImage(m_animateMoveInfo[1], 2131231570, (short) -1, Bitmap.Config.ARGB_8888);
                                        }
                                        else
                                        {
                                            loadExtraImage(m_animateMoveInfo[1], 2131231570, Bitmap.Config.ARGB_8888);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }


                // should we show the dangerous tint underlay at all ?
                if ((showDangerousMoves())&&(m_showAdvancedUnsafeMoves))
                {
                    // Scans the 64 playing squares as tens digit 2 to 9 and units digit 1 to 8.
                    // For example, f=2 and r=1 give square 21, and f=9 and r=8 give 98.
                    for(int r=1;r<9;r++)
                    {
                        for(int f=2;f<10;f++)
                        {
                            int squareId = (f * 10) + r;
                            // The engine is asked, for each square, whether it is linked to the
                            // highlighted piece; each linked square gets the tint for the current
                            // board mode.
                            if (eng_getIsSquareLinkedPinTie(mHighlightedID, squareId) == true)
                            {
                                if (m_3d)
                                {
                                    loadHighlightImage(squareId, 2131231582);
                                }
                                else
                                {
                                    loadHighlightImage(squareId, 2131231581);
                                }
                            }
                        }
                    }
                }

                // add underlay to show selected object clearly
                if (m_3d)
                {
                    // The selected square's underlay is loaded after the target and tint layers,
                    // and the 3D and 2D boards use different images.
                    loadHighlightImage(mHighlightedID, 2131231577);
                }
                else
                {
                    loadHighlightImage(mHighlightedID, 2131231578);
                }


                // add X overlay to indicate no moves available
                if (squareCount2 == 0)
                {
                    // The X is drawn in ARGB_4444, while the move markers above use ARGB_8888.
                    if (m_3d)
                    {
                        loadOverlay2Image(mHighlightedID, 2131231523, Bitmap.Config.ARGB_4444);
                    }
                    else
                    {
                        loadOverlay2Image(mHighlightedID, 2131231522, Bitmap.Config.ARGB_4444);
                    }
                }
            }
        }
    }



    /**
     * Starts the animation for the move in m_animateMoveInfo, so the caller must have set that
     * array to the chosen move first. confirmAllowed decides only whether m_moveNeedsConfirming
     * may become true.
     */
    public void setupMoveAnim(boolean confirmAllowed)
    {

        // clear highlight underlays
        this.refreshBoardState(true);

        // All three flags are reset on each call, so a castling or confirm state never carries
        // over from the last move.
        m_castlingMove = false;
        m_castlingMove_JumpMade = false;
        m_moveNeedsConfirming = false;


        // If the source square cannot be found, no animation, sound or castling test happens.
        GridSquareBase sq1 = getSquare(m_animateMoveInfo[0]);
        if (sq1 != null)
        {
            // length of animation...
            int frameCount = getPieceAnimationFrames(m_animateMoveInfo[0], m_animateMoveInfo[1]);

            // A move whose source equals its target uses a quarter of the normal frame count, with
            // at least 10 frames. For example, 36 frames become 9 and are raised to 10, and 60
            // frames become 15.
            if (m_animateMoveInfo[0] == m_animateMoveInfo[1])
            {
                // short jump animation for dropping in piece square
                frameCount /= 4;
                if (frameCount<10)
                {
                    frameCount = 10;
                }
            }


            // The target is saved before the animation starts, and the piece keeps its fixed
            // rotation at both ends.
            m3d_TargetSquare = getSquare(m_animateMoveInfo[1]);
            setupAnimation_Auto(m_animateMoveInfo[0], m_animateMoveInfo[1], sq1.floaterRotation_Fixed, sq1.floaterRotation_Fixed, frameCount, 15);
            // On the 3D board every piece except the two knight values gets the slide sound after
            // a fixed 300 ms. The other cases wait until the animation ends.
            if ((m_3d)&&(sq1.floaterTypeID!=KKnight)&&(sq1.floaterTypeID!=KKnight+1))
            {
                mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_CHESS_PIECE_SFX_SLIDE), 300);
            }
            else
            {
                // The delay is frameCount times the same 15 passed to setupAnimation_Auto, less
                // PIECE_SOUND_LAG. For example, 40 frames give 600 ms minus the lag.
                mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_CHESS_PIECE_SFX), (frameCount * 15) - PIECE_SOUND_LAG);
            }

            if (confirmAllowed)
            {
                // A move needs confirming when confirm mode is on or when element 2 marks a
                // Chess960 castling move, so those castles always ask when confirmAllowed is true.
                m_moveNeedsConfirming = (isConfirmMovesActive()|| ((m_animateMoveInfo[2] == KKingSide960Castle)||(m_animateMoveInfo[2] == KQueenSide960Castle)));
            }

            // test for castling
            m_pushPiecesThisAnimation = true;

            // The piece on the source square is read from the engine, and only the two king values
            // take part in the castling test.
            if ((eng_getPieceOnBoard(m_animateMoveInfo[0])==KKing)||(eng_getPieceOnBoard(m_animateMoveInfo[0])==KKing+1))
            {
                if (m_gameType==EGt_Chess960)
                {
                    if ((m_animateMoveInfo[2] == KKingSide960Castle) || (m_animateMoveInfo[2] == KQueenSide960Castle))
                    {
                        m_castlingMove = true;
                        m_pushPiecesThisAnimation = false;
                    }
                }
                else
                {
                    // In standard chess a king move is treated as castling when source and target
                    // differ by exactly 2, for example 25 to 27. Such moves keep the normal piece
                    // push.
                    if ((m_animateMoveInfo[0] == m_animateMoveInfo[1] + 2) || (m_animateMoveInfo[0] == m_animateMoveInfo[1] - 2))
                    {
                        m_castlingMove = true;
                    }
                }
            }
        }
    }


    /**
     * Because multiplayer is excluded here, showThreatenedPieces reduces to its first clause. So
     * dangerous moves appear only with threats shown, ProMode 0, unsafe moves and aids 1 enabled,
     * and a human to move.
     */
    public boolean showDangerousMoves()
    {
        return(showThreatenedPieces() && m_showUnsafeMoves && m_showAids_1 && m_isMultiplayerMatch==false);
    }


    /**
     * True in a non-multiplayer game with threats enabled and ProMode 0, or in a multiplayer game
     * with the multiplayer danger option on. Either way a human must be to move.
     */
    public boolean showThreatenedPieces()
    {
        return((m_showThreats && isHumanPieceMove() && (m_ProMode == 0) && (m_isMultiplayerMatch==false)) || (m_dangerMultiplayer && isHumanPieceMove() && m_isMultiplayerMatch));
    }



    /**
     * startMS is the move time already used, so a resumed move keeps counting from that offset
     * instead of zero. Nothing happens once the game is over.
     */
    public void startTimer(long startMS)
    {
        if (isGameOver() == false)
        {
            mStartTime = SystemClock.uptimeMillis();
            mTimeIntoMove = startMS;

            // Any pending timer task is removed before it is posted again, so repeated calls leave
            // exactly one update queued, 100 ms ahead.
            if (mTimerHandler!=null)
            if (mUpdateTimeTask!=null)
            {
                mTimerHandler.removeCallbacks(mUpdateTimeTask);
                mTimerHandler.postDelayed(mUpdateTimeTask, 100);
            }


            if (m_thinkingAnim != null)
            {
                if (isAIMove())
                {
                    if (isGameOver() == false)
                    {
                        m_thinkingAnim.setVisibility(View.VISIBLE);

                        // The thinking image must hold an AnimationDrawable or this cast throws.
                        // Stopping before starting makes the animation restart each time the AI
                        // begins a move.
                        AnimationDrawable frameAnimation = (AnimationDrawable) m_thinkingAnim.getDrawable();
                        if (frameAnimation != null)
                        {
                            frameAnimation.stop();
                            frameAnimation.start();
                        }
                    }
                }
            }
        }
    }


    /**
     * Cancels the queued timer update and hides the thinking animation. The image is hidden only
     * when its drawable is not null.
     */
    public void stopTimer()
    {
        if (mTimerHandler!=null)
        if (mUpdateTimeTask!=null)
        {
            mTimerHandler.removeCallbacks(mUpdateTimeTask);
        }


        if (m_thinkingAnim != null)
        {
            AnimationDrawable frameAnimation = (AnimationDrawable) m_thinkingAnim.getDrawable();
            if (frameAnimation != null)
            {
                frameAnimation.stop();
                m_thinkingAnim.setVisibility(View.INVISIBLE);
            }
        }

        clearTeacherAnim();
    }






    /**
     * These methods are implemented in native code. A call fails with UnsatisfiedLinkError unless
     * a loaded native library supplies it.
     */
    public native boolean eng_generateAIMove_Continue();
    public native boolean eng_generateAIMove_Abandon();
    public native void eng_playAIMove();
    public native int eng_generateLegalMoves();
    public native boolean eng_generateAIMove_Start(int gameType, int aitype, int playerType, int depth, int varyStyle);
    public native byte[] eng_getEngineVersion();
    public native boolean eng_playUserMove(int[] int1);
    public native int[] eng_getIsMoveLegalModifiedMove();
    public native boolean eng_isMoveLegal(int[] input);
    public native boolean eng_getIsSquareLinkedPinTie(int piece, int target);
    public native int eng_testGameState();
    public native int eng_testTimerState();
    public native int eng_getTotalMovesInHistory();
    public native int eng_getCurrentMoveInHistory();
    public native int eng_getNextPieceMoveInHistory(int i);
    public native int eng_getPreviousPieceMoveInHistory(int i);
    public native void eng_jumpToGivenMove(int i);
    public native int eng_getThreatenedPiece(int i);
    public native int eng_setTimeIntoMove(int player, int msTime);
    public native int eng_getTimeRemaining(int player);
    public native int eng_getTimerMode(int player);
    public native int eng_isCpuHappy(int player);
    public native int eng_numDrawResignOffers();
    public native int eng_processThreatenedPieces(boolean showAdvancedMoves);
    public native int[] eng_getAIPlayerDataUsed();
    public native int eng_getGameStage();
    public native int eng_getCharacterCount();
    public native int eng_getELO(double[] eloDeviations, int[] moveCounts, double[] sumAccuracies, int[] sumAccuraciesCount);
    public native int eng_getCurrentPlayer();
    public native byte[] eng_getCurrentMoveText();
    public native int[] eng_getMoveData(int i);
    public native int[] eng_getMoveFromHistory(int i);
    public native byte[] eng_getOpening();
    public native boolean eng_getInCheck();
    public native int eng_getPieceOnBoard(int index);
    public native int eng_getPiecesCaptured(int i);
    public native boolean eng_initNewGame(int a, int b, int c, int d, int e, int f, int g, byte[] h);
    public native int eng_exportPGN(byte[] PGN, byte[] FEN, byte[] data2, byte[] data3, byte[] data4, byte[] data5, byte[] data6);
    public native void eng_setEvaluationFromMoveScore(int i, int v);
    public native void eng_rewindSingleMove();





    /**
     * Runs only in MODE_GAMEPLAY. It swaps which player controls each colour, redraws the grid
     * flipped or not, and resets all move and timer state.
     */
    public void swapSides(boolean flippedBoard)
    {
        if (viewAccessMode==MODE_GAMEPLAY)
        {
            int swap = m_playerType[0];
            m_playerType[0] = m_playerType[1];
            m_playerType[1] = swap;

            // The per-side widgets are swapped with the player types, so each timer, info panel,
            // confirm button, check icon and captured row stays with its player.
            swapObjectPointers();

            m_flippedBoard = flippedBoard;
            // Picks the grid layout in order: 3D, then HD, then small. The flip flag only chooses
            // between the normal and reversed square id tables.
            if (m_3d)
            {
                defineGrid((m_flippedBoard) ? basicBoardIDs_Reverse : basicBoardIDs, basicBoardEstateX_3d, basicBoardEstateY_3d);
            }
            else
            {
                if (m_hdBoards)
                {
                    defineGrid((m_flippedBoard) ? basicBoardIDs_Reverse : basicBoardIDs, basicBoardEstateX, basicBoardEstateY);
                }
                else
                {
                    defineGrid((m_flippedBoard) ? basicBoardIDs_Reverse : basicBoardIDs, basicBoardEstateX_small, basicBoardEstateY_small);
                }
            }


            // Re-init
            m_gameCompleted = EGameContinues;
            mHighlightedID = -1;
            m_hintSquare1 = -1;
            m_hintSquare2 = -1;
            m_gameElapsedTimeHangover = 0;
            mTimeIntoMove = 0;
            // A running AI search is abandoned before the state reset. m_abandonSearch is also set
            // so the search loop can see that it must stop.
            if (m_aiThinking == true)
            {
                eng_generateAIMove_Abandon();
            }
            m_tutorMoving = false;
            mPieceSelected = false;
            m_abandonSearch = true;
            stopTimer();

            resetDpadSelection();
            // The game state and threat data are fetched again after the reset, because the board
            // highlights depend on them.
            m_gameTestGameState = eng_testGameState();

            if (showThreatenedPieces())
            {
                eng_processThreatenedPieces(m_showAdvancedUnsafeMoves);
            }


            // Positions are rebuilt for the current control size, because defineGrid above may
            // have reversed the square order.
            refreshGridPositions(mControlWidth, mControlHeight);

            // Both engine timers are zeroed before updateTimerText, so the text shows the reset
            // times in the swapped views.
            eng_setTimeIntoMove(0, 0);
            eng_setTimeIntoMove(1, 0);
            updateTimerText(true);

            refreshBoardState(false);
        }
    }




    /**
     * Exchanges each pair of side-1 and side-2 widget references. Calling it twice restores the
     * original assignment.
     */
    private void swapObjectPointers()
    {
        ImageView[] takenTemp = m_takenArray1;
        m_takenArray1 = m_takenArray2;
        m_takenArray2 = takenTemp;

        LinearLayout infoTemp = m_info1;
        m_info1 = m_info2;
        m_info2 = infoTemp;

        Button confirmTemp = m_confirm1;
        m_confirm1 = m_confirm2;
        m_confirm2 = confirmTemp;

        TextView timerTemp = m_timerText1;
        m_timerText1 = m_timerText2;
        m_timerText2 = timerTemp;

        ImageView checkTemp = m_check1;
        m_check1 = m_check2;
        m_check2 = checkTemp;
    }

    //////////////////////////////////////////////////////////////////////////////////
    public void unlockBoard()
    {
        m_boardLocked = false;
    }

    //////////////////////////////////////////////////////////////////////////////////
    public boolean userWonVsAI()
    {
        // A human playing Black, index 1, wins on a Black win, a Black win on time or a White
        // resignation. A human playing White, index 0, wins on the mirrored states.
        if (isSinglePlayerGame())
        {
            int completed = getGameOverState();

            if ((m_playerType[1]==PLAYER_HUMAN) && ((completed==EGameBlackWin) || (completed==EGameBlackWinOnTime) || (completed==EGameWhiteResigned)))
            {
                return(true);
            }

            if ((m_playerType[0]==PLAYER_HUMAN) && ((completed==EGameWhiteWin) || (completed==EGameWhiteWinOnTime) || (completed==EGameBlackResigned)))
            {
                return(true);
            }
        }

        return(false);
    }

    /**
     * Mirrors userWonVsAI: a human playing White loses on the Black win states and a human playing
     * Black on the White ones. Outside a single-player game it returns false.
     */
    public boolean userLostVsAI()
    {
        if (isSinglePlayerGame())
        {
            int completed = getGameOverState();

            if ((m_playerType[0]==PLAYER_HUMAN) && ((completed==EGameBlackWin) || (completed==EGameBlackWinOnTime) || (completed==EGameWhiteResigned)))
            {
                return(true);
            }
            if ((m_playerType[1]==PLAYER_HUMAN) && ((completed==EGameWhiteWin) || (completed==EGameWhiteWinOnTime) || (completed==EGameBlackResigned)))
            {
                return(true);
            }
        }

        return(false);
    }

    /**
     * True only in a single-player game that ended in one of the six draw states, whichever side
     * the human played.
     */
    public boolean userDrawVsAI()
    {
        if (isSinglePlayerGame())
        {
            int completed = getGameOverState();

            if ((completed==EGameDraw50Move)||(completed==EGameDrawAgreed)||(completed==EGameDrawNoEnoughPieces)||(completed==EGameDrawRepeat)||(completed==EGameStaleMateDraw)||(completed==EGameDraw))
            {
                return(true);
            }
        }

        return(false);
    }




    public void showAIDataToast()
    {
    }



    public void setTextView(TextView text_view)
    {
        ;
    }


    public void updateInGameIndicators(boolean z)
    {
    }


}
