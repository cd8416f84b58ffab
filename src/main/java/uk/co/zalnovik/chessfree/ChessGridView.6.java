/*
 * Runs the computer's move search and hint search on a worker thread, then animates and commits
 * the resulting moves for a grid-based chess board view. findAIMove picks search strength, type
 * and thinking time from lookup tables for either the CPU player or a hint. It then starts a
 * thread that drives the eng_ search calls until they finish or are stopped, and posts
 * MESSAGE_CHESS_AI_MOVE_FOUND to the activity handler. Move data held in m_animateMoveInfo is read
 * by gameSpecificGetNextAnimation, which adds a castling rook jump or a hint pause, and by
 * gameSpecificMakeMove, which previews or plays the move and reports results as handler messages.
 * The volatile flags and m_currentAIThread are shared between the UI thread and the search thread.
 */
package uk.co.zalnovik.chessfree;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import uk.co.zalnovik.fireballUI.GridBaseView3;
import uk.co.zalnovik.fireballUI.GridSquareBase;

public class ChessGridView extends GridBaseView3
{
    /**
     * Each search that findAIMove starts clears both of these to null and sets
     * mlastMidThinkUpdateTime to -1000.
     */
    public int[]    mMidThinkMove, mMidThinkMove_Prev;
    public int      m_gameCompleted;
    /**
     * The hint squares are -1 when no hint is held. Both must be set for a basic hint to be
     * reused, and every committed piece move resets them.
     */
    public int      m_hintType, m_hintSquare1, m_hintSquare2;

    private boolean    m_allowCPUDrawResign;
    private int        m_flippedPiecesMode;
    private boolean    m_showThinking;
    public long        mlastMidThinkUpdateTime;

    private ImageView  m_thinkingAnim;
    private ImageView  m_thinkingAnim_Teach;

    public int         m_ProMode;
    
    public  boolean    m_3d;
    
    public boolean     m_animateHintPauseDone;
    public int[]       m_animateMoveInfo;
    public int         m_animateMoveType;

    public int         m_gameType;
    /**
     * The two temp flags below are true only while gameSpecificMakeMove redraws the board for a
     * move that still needs confirming.
     */
    public boolean     m_moveNeedsConfirming   = false;
    public boolean     m_tempBlockTimerUpdate  = false;
    public boolean     m_tempForceConfirmMove  = false;
    /**
     * Indexed by player 0 or 1. A value above 0 marks that player as timed, which caps hint
     * thinking time at half the remaining clock and skips the post-search display delay.
     */
    public int[]       m_gameTimers            = new int[2];
    public boolean     m_isMultiplayerMatch    = false;
    /**
     * Set true when a committed move came from a multiplayer view-only move. gameSpecificMakeMove
     * uses it to decide whether to schedule the game-over message.
     */
    public boolean     isMultiplayerMoveOnServer = false;
    public int         m_gameTestGameState     = 0;
    public int         m_gameElapsedTimeHangover;
    /**
     * Reset to 0 on each committed move. The hint deadline and the 600 wait in the search thread
     * are both measured against this value.
     */
    public long        mTimeIntoMove           = 0;
    public long        mTargetThinkingTime     = 0;

    /**
     * m_castlingMove_JumpMade stays false until the rook-jump step has been queued.
     * gameSpecificMakeMove holds back the commit until it is true, and clears both flags after the
     * move is played.
     */
    public boolean     m_castlingMove, m_castlingMove_JumpMade;

    /**
     * Volatile because the search thread and the UI thread both read and write these flags without
     * always holding a lock.
     */
    public  volatile boolean m_aiThinking      = false;
    public  volatile boolean m_aiForceStop     = false;
    public  volatile boolean m_abandonSearch   = false;
    
    public  boolean    m_tutorMoving           = false;
    
    /**
     * Identifies the newest search. Each search thread compares itself with this field so that a
     * superseded thread stops looping and leaves the flags alone.
     */
    private volatile Thread m_currentAIThread  = null;

    boolean            isMultiplayerViewOnlyMove = false;
    protected GridSquareBase m3d_TargetSquare  = null;

    private int  m_tutorLevel;
    private boolean    m_showAdvancedUnsafeMoves;

    /**
     * Three parallel 12-entry tables, one column per CPU level. A level is found only when
     * strength, style and type all match the same index.
     */
    public static final int[]levels_difficultyArray = {1,1,2,3,  2,6,10,15,  15,17,23,30};
    public static final int[]levels_typeArray       = {8448, 8448, 8448, 8448,
                                                       8448, 8448, 256, 256,
                                                       257, 2088971,
                                                       2088971,
                                                       2088971};
    public static final int[]levels_styleArray      = {61865984, 39845888, 35651584, 35651584,
                                                       2103424, 2103328, 1054720, 1054720,
                                                       6144, 6144, 6144, 6144};

    /**
     * Two parallel 8-entry tables indexed by tutor level minus 1, so a fixed tutor level must lie
     * in 1..8. Auto mode and the forced upgrade both use index 6.
     */
    public static final int[]levels_fixedTutorLevel       = {12, 14, 16, 18, 21, 26, 27, 30};
    public static final int[]levels_fixedTutorAI          = {1, 1, 1, 2088971, 2088971,
                                                             2088971,
                                                             2088971,
                                                             2088971};
    /**
     * Maps a matched CPU level index (0..11) to an index into the fixed tutor tables.
     */
    public static final int[]levels_autoTutorLevelIndex   = {2,5,5,5,  5,5,5,5,  5,6,6,6};

    public int  m_AIStrength, m_AIStyle, m_AIType;

    /**
     * Returns false when no search is started. Returns true when a search thread is launched or a
     * stored basic hint is replayed straight away. for_hint selects the hint path; force raises
     * weak single-player hints.
     */
    public boolean findAIMove( boolean for_hint, int hintType, boolean force )
    {
        if ( m_ProMode == 1 && for_hint )
            return false;
        
        m_tutorMoving          = false;
        
        // Only logs the problem. A second search still starts and replaces m_currentAIThread;
        // the first thread then ends without touching the flags or posting its result.
        if ( m_aiThinking == true )
            Log.e( "AI", "-------- AI ALREADY THINKING!!!!!!! -------  " );

        // Only search on the computer's turn or for a hint
        if ( (isAIMove() == false) && (isAIMove() || for_hint == false) )
            return false;

        int      searchStrength, searchType, searchStyle;
        boolean  allowDraw;

        // Standard animation is the default. Only the hint path switches to ANIMATION_TYPE_HINT.
        m_animateMoveType = ANIMATION_TYPE_STANDARD;

        // Start values for the search timing. The hint path recomputes mTargetThinkingTime, and
        // the CPU path passes through setThinkingTime_BasedOnCPULevel.
        mTargetThinkingTime = 1000;
        mlastMidThinkUpdateTime = -1000;
        mMidThinkMove = null;
        mMidThinkMove_Prev = null;

        if ( for_hint )
        {
            // No hints on computers turn
            if ( isAIMove() )
            {
                Log.e( "AI", "-------- HINT ON COMPUTER TURN!!!!!!! -------  " );
                return false;
            }

            // The new hint type is stored before the reuse test, so only a basic request can
            // replay a held hint.
            m_hintType = hintType;

            // Can we reuse the old hint?
            if ( m_hintSquare1 != -1 && m_hintSquare2 != -1 && m_hintType == HINT_BASIC )
            {
                // Reuse path: fetch the held move data and post MOVE_FOUND at once without
                // starting a thread. It falls through to a fresh search if the data is not a piece
                // move.
                m_animateMoveInfo = eng_getMoveData( -1 );
                if (isAPieceMove_MOVE_DATA(m_animateMoveInfo))
                {
                    refreshBoardState( true );
                    m_animateHintPauseDone = false;
                    m_animateMoveType = ANIMATION_TYPE_HINT;
                    m_aiThinking  = false;
                    m_aiForceStop = false;

                    if (mActivityHandler != null)
                        mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_AI_MOVE_FOUND));

                    m_abandonSearch = false;

                    return true;
                }
            }

            // Clearing the squares means a later basic request cannot reuse a hint until a new one
            // is stored.
            m_hintSquare1 = -1;
            m_hintSquare2 = -1;

            if ( m_hintType == HINT_BASIC || m_hintType == HINT_TUTOR )
            {
                // 2 player game - all level tutor can use the same thinking needs
                if ( isTwoPlayerGame() )
                {
                    // In two-player games the tutor level alone picks the search. Auto mode uses
                    // index 6, giving strength 27 and type 2088971.
                    searchStrength = (m_tutorLevel == TUTOR_AUTO_MODE) ? levels_fixedTutorLevel[6] : levels_fixedTutorLevel[m_tutorLevel-1];
                    searchType     = (m_tutorLevel == TUTOR_AUTO_MODE) ? levels_fixedTutorAI[6]     : levels_fixedTutorAI[m_tutorLevel-1];
                }

                // Single player game - tries to match tutor level with cpu
                else
                {
                    if ( m_tutorLevel == TUTOR_AUTO_MODE || m_hintType == HINT_BASIC )
                    {
                        // Finds the first CPU level whose strength, style and type all match. For
                        // example, strength 15, style 1054720 and type 256 first match index 6.
                        // That gives autoTutorLevelIndex[6] = 5, so strength 26 with type 2088971.
                        int level_index = -1;
                        for ( int scan = 0 ; scan < levels_difficultyArray.length ; scan++ )
                            if ( m_AIStrength == levels_difficultyArray[scan] && m_AIStyle == levels_styleArray[scan] && m_AIType == levels_typeArray[scan] )
                            {
                                level_index = scan;
                                break;
                            }

                        // Unmatched CPU settings fall back to tutor index 4, which is strength 21.
                        if ( level_index == -1 )
                        {
                            searchStrength = levels_fixedTutorLevel[4];
                            searchType     = levels_fixedTutorAI[4];
                        }
                        else
                        {
                            searchStrength = levels_fixedTutorLevel[levels_autoTutorLevelIndex[level_index]];
                            searchType     = levels_fixedTutorAI[levels_autoTutorLevelIndex[level_index]];
                        }
                    } else
                    {
                        searchStrength     = levels_fixedTutorLevel[m_tutorLevel-1];
                        searchType         = levels_fixedTutorAI[m_tutorLevel-1];
                    }

                    // A forced single-player hint gets at least index 6 (strength 27). For
                    // example, strength 16 becomes 27, while 21 and above are kept.
                    if (force && searchStrength < 21)
                    {
                        searchStrength     = levels_fixedTutorLevel[6];
                        searchType         = levels_fixedTutorAI[6];
                    }
                }
            }
            else if ( m_hintType == HINT_ANALYSE )
            {
                // Analyse and any other hint type skip the tables. Analyse uses the top strength
                // 30; any other type uses strength 3 with type 1.
                searchStrength = 30;
                searchType     = 2088971;
            }
            else
            {
                searchStrength = 3;
                searchType     = 1;
            }

            // Show thinking meters
            refreshBoardState( true );

            m_animateHintPauseDone = false;
            m_animateMoveType = ANIMATION_TYPE_HINT;

            if ( m_hintType != HINT_BASIC && m_hintType != HINT_ANALYSE )
            {
                if ( m_thinkingAnim_Teach != null )
                {
                    // The teaching loader is sized from square 55. For example, a size of 60 gives
                    // 60*196/120 = 98 wide and 120 high, centred.
                    int fullsize = getSquare( 55 ).sizeX;
                    if (isTwoPlayerGame() == true && eng_getCurrentPlayer() == 1)
                    {
                        // For player 1 in a two-player 2D game, flipped modes 2 and 3 use the
                        // inverted drawable.
                        if ((m_flippedPiecesMode == 2 || m_flippedPiecesMode == 3) && (m_3d == false))
                            m_thinkingAnim_Teach.setImageResource(R.drawable.loader_teach2vert_inv);
                        else
                            m_thinkingAnim_Teach.setImageResource(R.drawable.loader_teach2vert);
                    }
                    else
                    {
                        m_thinkingAnim_Teach.setImageResource(R.drawable.loader_teach2vert);
                    }

                    m_thinkingAnim_Teach.setLayoutParams( new FrameLayout.LayoutParams( ((fullsize * 196) / 120), (fullsize * 2), Gravity.CENTER ));

                    m_thinkingAnim_Teach.setVisibility( View.VISIBLE );

                    AnimationDrawable loader = (AnimationDrawable)m_thinkingAnim_Teach.getDrawable();
                    if ( loader != null )
                    {
                        // Stopping before starting restarts the frame animation from its first
                        // frame, even if it was already running.
                        loader.stop();
                        loader.start();
                    }
                }
            }
            else
            {
                m_thinkingAnim.setVisibility( View.VISIBLE );

                AnimationDrawable loader = (AnimationDrawable)m_thinkingAnim.getDrawable();
                if ( loader != null )
                {
                    loader.stop();
                    loader.start();
                }
            }

            // A fixed-level tutor hint takes its time from the tutor level. Otherwise
            // single-player uses the CPU level, and two-player gets 20000.
            if ( m_tutorLevel != TUTOR_AUTO_MODE && m_hintType == HINT_TUTOR )
            {
                setThinkingTime_BasedOnTutorLevel();
            }
            else if ( isSinglePlayerGame() )
            {
                setThinkingTime_BasedOnCPULevel();
            }
            else
            {
                mTargetThinkingTime = 20 * 1000;
            }

            int forPlayer = eng_getCurrentPlayer();

            if ( m_hintType == HINT_ANALYSE )
            {
                // 60 * 20 * 60 = 72000. Analyse also skips the timer cap below.
                mTargetThinkingTime = 60 * 20 * 60;
            }
            else
            {
                long targetThinkingTime;
                if ( m_tutorLevel != TUTOR_AUTO_MODE && m_hintType == HINT_TUTOR )
                {
                    // With a 10000 ms floor the result is at least 10000 / 2 - 4000 = 1000 ms.
                    if ( mTargetThinkingTime < 10000 )  mTargetThinkingTime = 10000;
                    targetThinkingTime = ((mTargetThinkingTime / 2) - 4000);
                } else
                {
                    // One thirtieth of the time, rounded up, plus 1 s. For example, 20000 ms
                    // gives (20000 + 29) / 30 + 1000 = 1667 ms.
                    targetThinkingTime = ((mTargetThinkingTime + 29) / 30) + 1000;
                }

                // Tutor level 8 replaces the computed target with 72000, which the clock cap below
                // can still lower.
                if (m_hintType == HINT_TUTOR && m_tutorLevel == 8)  targetThinkingTime = 60 * 20 * 60;

                // On a timed player the hint uses half the remaining clock, capped at the target.
                // For example, 30000 remaining gives 15000, which is capped to 1667.
                if (m_gameTimers[forPlayer] > 0)
                {
                    int timeRemaining = eng_getTimeRemaining( forPlayer );
                    mTargetThinkingTime = timeRemaining / 2;

                    if ( mTargetThinkingTime > targetThinkingTime )
                        mTargetThinkingTime = targetThinkingTime;
                }
                else
                { mTargetThinkingTime = targetThinkingTime; }
            }

            if ( m_hintType == HINT_TUTOR )
            {
                Log.i( "HINTHINTHINT", "HINT_TUTOR: Level = " + String.valueOf(searchStrength) + ", Type = " + String.valueOf(searchType) + ", Time = " + String.valueOf(mTargetThinkingTime) );
            }
            else if ( m_hintType == HINT_BASIC )
            {
                Log.i( "HINTHINTHINT", "HINT_BASIC: Level = " + String.valueOf(searchStrength) + ", Type = " + String.valueOf(searchType) + ", Time = " + String.valueOf(mTargetThinkingTime) );
            } 
            else if ( m_hintType == HINT_ANALYSE )
            {
                Log.i( "HINTHINTHINT", "HINT_ANALYSE: Level = " + String.valueOf(searchStrength) + ", Type = " + String.valueOf(searchType) + ", Time = " + String.valueOf(mTargetThinkingTime) );
            }

            // Turns the duration into a deadline on the mTimeIntoMove scale, since time already
            // spent into the move counts.
            mTargetThinkingTime += mTimeIntoMove;

            // Hints always search with style 0 and never allow the draw or resign option.
            searchStyle    = 0;
            allowDraw      = false;
        }
        else
        {
            searchStrength = m_AIStrength;
            searchStyle    = m_AIStyle;
            searchType     = m_AIType;

            // CPU moves use the configured strength, style and type. Draw or resign is allowed
            // only outside demo mode and only when m_allowCPUDrawResign is set.
            setThinkingTime_BasedOnCPULevel();

            allowDraw = false;
            if ( isDemo() == false && m_allowCPUDrawResign == true )
                allowDraw = true;
        }

        // Flags are set before the thread starts so that callers see a search in progress right
        // away.
        m_aiThinking  = true;
        m_aiForceStop = false;
        m_abandonSearch = false;

        // Copied into finals so the anonymous thread can capture them.
        final int    strength_final       = searchStrength;
        final int    style_final          = searchStyle;
        final int    type_final           = searchType;
        final int    resign_allowed       = (allowDraw == true) ? 1 : 0;

        m_currentAIThread = new Thread()
        {
            public void run()
            {
                // Create a loop that continues to process ai move generate while it is not being force terminated or completed
                synchronized (ChessGridView.this)
                {
                    if (m_currentAIThread == this)   // an abandon before the thread ran stays in force
                    {
                        m_aiThinking    = true;
                        m_aiForceStop   = false;
                        m_abandonSearch = false;
                    }
                }

                // The mover is read before the search so that the later timer check uses the side
                // that was searching.
                int playerMoving = eng_getCurrentPlayer();

                // The last argument tells the engine whether this is a hint (1) or a real move
                // (0).
                eng_generateAIMove_Start( strength_final, style_final, type_final, resign_allowed, for_hint ? 1 : 0 );

                // Busy-polls the engine until it reports completion. A force stop, an abandon, or
                // a newer thread replacing m_currentAIThread ends the loop early.
                while ( eng_generateAIMove_Continue() == false && m_aiForceStop == false && m_abandonSearch == false && m_currentAIThread == this )
                {
                }

                long startTime = mTimeIntoMove;
                // Unless the game is timed, in pro mode or at strength below 2, a shown search
                // lasts at least 600 units of mTimeIntoMove. The wait polls every 50 ms and also
                // ends on a stop, an abandon or an interrupt.
                if ( m_AIStrength >= 2 && m_showThinking == true && m_ProMode == 0 && m_gameTimers[playerMoving] == 0 )
                {
                    while ( mTimeIntoMove - startTime < 600 && m_aiForceStop == false && m_abandonSearch == false  )
                    {
                        try { Thread.sleep( 50 ); }
                        catch ( InterruptedException e ) { break; }
                    }
                }

                synchronized (ChessGridView.this)
                {
                    // Once a newer search has started, the flags are its own.
                    if (m_currentAIThread != this && m_currentAIThread != null)
                        return;

                    // A force stop still posts MOVE_FOUND, because only m_abandonSearch suppresses
                    // it. When m_currentAIThread is null, the flags are cleared but nothing is
                    // posted.
                    m_aiThinking  = false;
                    m_aiForceStop = false;

                    if (mActivityHandler != null && m_abandonSearch == false && m_currentAIThread == this)
                        mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_AI_MOVE_FOUND));

                    m_abandonSearch = false;
                }
            }
        };

        m_currentAIThread.start();

        return true;
    }

    /**
     * Asks the engine to abandon only while a search is flagged. Setting m_aiForceStop ends the
     * thread's loops, and the thread then clears the flag itself.
     */
    public void forceAIStop()
    {
        if ( m_aiThinking == true )
            eng_generateAIMove_Abandon();
        
        m_aiForceStop = true;
    }

    /**
     * Passes 0,0 as the old size so the view relays out as if it were new.
     */
    public void forceSizeChanged( int newX, int newY )
    {
        onSizeChanged( newX, newY, 0, 0 );
    }

    /**
     * Returns true when it has queued an extra animation step: a castling rook jump, a castling
     * pause or a hint pause. Returns false when nothing more is needed.
     */
    @Override
    public boolean gameSpecificGetNextAnimation()
    {
        if (m_animateMoveType == ANIMATION_TYPE_STANDARD)
        {
            if (m_castlingMove && m_castlingMove_JumpMade == false)
            {
                // Squares are numbered so that % 10 gives the column. The home rank rows here
                // start at 21 and 91.
                int fakeFrom = -1, fakeTo = -1, fakeFrom1 = -1, fakeFrom2 = -1, fakeTo1 = -1, fakeTo2 = -1;
            
                // Get the rook animation to jump to position
                if (m_gameType == EGt_Chess960)
                {
                    // Element 10 selects the side: 0 scans 21..28 and 1 scans 91..98, both looking
                    // for piece code currentMove+6.
                    int currentMove = m_animateMoveInfo[10];
                    
                    for (int scanA = 1 ; scanA <= 8 ; scanA++)
                    {
                        int soSearchFor = scanA + 20;
                        if (currentMove == 1)
                            soSearchFor += 70;
                        
                        if (eng_getPieceOnBoard(soSearchFor) == currentMove+6)
                        {
                            if (fakeFrom1 == -1)  fakeFrom1 = soSearchFor;
                            else                  fakeFrom2 = soSearchFor;
                        }
                    }
        
                    // The move is played and then rewound only so the scan can see where those
                    // pieces end up. The rewind restores the engine's position.
                    eng_playUserMove( m_animateMoveInfo );
                    
                    for (int scanA = 1 ; scanA <= 8 ; scanA++)
                    {
                        int soSearchFor = scanA + 20;
                        if (currentMove == 1)
                            soSearchFor += 70;
                        
                        if (eng_getPieceOnBoard(soSearchFor) == currentMove+6)
                        {
                            if (fakeTo1 == -1)  fakeTo1 = soSearchFor;
                            else                fakeTo2 = soSearchFor;
                        }
                    }
                    
                    eng_rewindSingleMove();
                    
                    // The square present before but not after is the source, and the one present
                    // after but not before is the target. For example, before {21,28} and after
                    // {21,26} give from 28 and to 26.
                    if (fakeFrom1 == fakeTo1 || fakeFrom1 == fakeTo2)
                        fakeFrom = fakeFrom2;
                    else
                        fakeFrom = fakeFrom1;
        
                    if (fakeTo1 == fakeFrom1 || fakeTo1 == fakeFrom2)
                        fakeTo = fakeTo2;
                    else
                        fakeTo = fakeTo1;
                }
                else
                {
                    // Outside Chess960 the rook squares come from the king's target square in
                    // element 1.
                    if (m_animateMoveInfo[1] == 22)         { fakeFrom = 21;  fakeTo = 23;  }
                    else if (m_animateMoveInfo[1] == 26)    { fakeFrom = 28;  fakeTo = 25;  }
                    else if (m_animateMoveInfo[1] == 92)    { fakeFrom = 91;  fakeTo = 93;  }
                    else if (m_animateMoveInfo[1] == 96)    { fakeFrom = 98;  fakeTo = 95;  }
                }
                
                // No rook found: just pause
                if (fakeFrom == -1 || fakeTo == -1)
                {
                    // The jump counts as done so that gameSpecificMakeMove can commit on its next
                    // call.
                    m_castlingMove_JumpMade = true;
                    setupAnimation_Alpha( 0xFF,0xFF, ANIMATION_FRAME_FLOATER,0x0A, 0,0x0A, false );
                    return true;
                }

                float   rotFrom;

                getPieceImages();

                // Only a king floater (KKing or KKing+1) triggers the jump. Any other piece falls
                // through and returns false with the jump still pending.
                int    pieceType_Moved = getSquare( m_animateMoveInfo[0] ).floaterTypeID;
                if ( pieceType_Moved == KKing || pieceType_Moved == KKing+1 )
                {
                    // Move the moved piece graphic onto its target square
                    GridSquareBase fromSquare = getSquare( m_animateMoveInfo[0] );
                    GridSquareBase toSquare   = getSquare( m_animateMoveInfo[1] );

                    // The king graphic is parked on its target square through its floater shift,
                    // so only the rook animates.
                    fromSquare.floaterShiftX = (short)(toSquare.posX - fromSquare.posX);
                    fromSquare.floaterShiftY = (short)(toSquare.posY - fromSquare.posY);
                    fromSquare.beingAnimated = false;

                    // Queue up the rook animation
                    GridSquareBase    sqAtPlace = getSquare( fakeFrom );
                    rotFrom   = sqAtPlace.floaterRotation_Fixed;
                    m3d_TargetSquare = getSquare(fakeTo);

                    int    frames = getPieceAnimationFrames(fakeFrom, fakeTo);

                    setupAnimation_Auto(fakeFrom, fakeTo, rotFrom, rotFrom, frames, 15 );
                    // The piece sound is timed to the rook landing. Each frame is 15 ms, so 10
                    // frames give 150 minus PIECE_SOUND_LAG.
                    mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_CHESS_PIECE_SFX), (frames*15) - PIECE_SOUND_LAG);

                    m_castlingMove_JumpMade = true;
                    return true;
                }
            }
        }
        else if (m_animateMoveType == ANIMATION_TYPE_HINT)
        {
            // Runs a single pause for a hint. Setting element 0 to -1 makes gameSpecificMakeMove
            // refuse this data, and the second call returns false.
            if (m_animateHintPauseDone == false)
            {
                m_animateMoveInfo[0] = -1;
                setupAnimation_Alpha( 0xFF,0xFF, ANIMATION_FRAME_FLOATER,0x14, 0,0x14, false );
                m_animateHintPauseDone = true;
                return true;
            }
        }
        
        return false;
    }
    
    
    /**
     * Returns true when the move was handled, including a preview or a wait for the rook jump.
     * Returns false for hint data, a -1 source, or a move the engine rejects.
     */
    @Override
    public boolean gameSpecificMakeMove(boolean playingBackUserMove)
    {
        if (m_animateMoveType == ANIMATION_TYPE_HINT) return false;
        
        if (m_animateMoveInfo[0] == -1) return false;
        
        boolean  checkForPawnDiag    = false;
        boolean  checkForCastling    = false;
        boolean  aiMove              = isAIMove();

        // A piece code of 1 or less moving to an empty square in another column is taken as an en
        // passant capture.
        if (eng_getPieceOnBoard(m_animateMoveInfo[0]) <= 1 && eng_getPieceOnBoard(m_animateMoveInfo[1]) == KEmpty)
        {
            if (m_animateMoveInfo[0] % 10 != m_animateMoveInfo[1] % 10)
                checkForPawnDiag = true;
        }
        else if (eng_getPieceOnBoard(m_animateMoveInfo[0]) == KKing || eng_getPieceOnBoard(m_animateMoveInfo[0]) == KKing+1)
        {
            if (m_gameType == EGt_Chess960)
            {
                int moveType = m_animateMoveInfo[2];
                if (moveType == KKingSide960Castle || moveType == KQueenSide960Castle)
                    m_castlingMove = true;
            }
            else
            {
                // In standard chess a king moving two squares sideways is castling. That is
                // reported only for computer moves.
                if (m_animateMoveInfo[0] == m_animateMoveInfo[1] + 2 || m_animateMoveInfo[0] == m_animateMoveInfo[1] - 2)
                    checkForCastling = true;
            }
        }
        
        if (m_moveNeedsConfirming)
        {
            // Preview path: the move is applied only for one redraw and then rewound, so nothing
            // is committed. Element 3 is zeroed first, and an illegal move just redraws the
            // current board.
            if (m_castlingMove == false || (m_castlingMove && m_castlingMove_JumpMade))
            {
                m_animateMoveInfo[3] = 0;
                boolean shown = false;
                
                if (eng_isMoveLegal( m_animateMoveInfo ))
                {
                    shown = eng_playUserMove( m_animateMoveInfo );
                }
                
                m_tempBlockTimerUpdate = true;
                m_tempForceConfirmMove = true;
                refreshBoardState( false );
                m_tempBlockTimerUpdate = false;
                m_tempForceConfirmMove = false;
                if (shown)
                    eng_rewindSingleMove();
                return true;
            }
        }
        
        // Wait for castling animation to complete
        if (m_castlingMove && m_castlingMove_JumpMade == false)
        {
            // The castle is not committed until the rook-jump step has been queued.
            return true;
        }
    
        // From here the move is committed. The handler is told whether it was a viewed multiplayer
        // move or one played here.
        if (eng_playUserMove( m_animateMoveInfo ))
        {
            if (isMultiplayerViewOnlyMove == true && m_isMultiplayerMatch == true)
            {
                mActivityHandler.sendMessage( mActivityHandler.obtainMessage(MESSAGE_CHESS_MOVE_VIEWED) );
                isMultiplayerMoveOnServer = true;
            }
            else
            {
                mActivityHandler.sendMessage( mActivityHandler.obtainMessage(MESSAGE_CHESS_MOVE_PLAYED) );
                isMultiplayerMoveOnServer = false;
            }
            
            isMultiplayerViewOnlyMove = false;
            
            // Both players' time into the move is reset, along with the local counter and any
            // carried-over elapsed time.
            eng_setTimeIntoMove(0, 0);
            eng_setTimeIntoMove(1, 0);
            mTimeIntoMove = 0;
            m_gameElapsedTimeHangover = 0;
            
            // A piece move clears the hint
            if (isAPieceMove_MOVE_SETUP(m_animateMoveInfo))
            {
                m_hintSquare1 = -1;
                m_hintSquare2 = -1;
            }
            
            // Store the game state
            m_gameTestGameState = eng_testGameState();
    
            // Demo games end after MAX_DEMO_MOVES. The early return skips the threatened-piece and
            // message steps, but it also leaves the castling flags set.
            if (isDemo() && eng_getCurrentMoveInHistory() >= MAX_DEMO_MOVES)
            {
                mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_CHESS_GAME_OVER), 50);
                return true;
            }

            if (isGameOver())
            {
                // The timer state is recorded for a finished game. Only a white or black win plays
                // the mate sound.
                m_gameCompleted = eng_testTimerState();
    
                if (m_gameTestGameState == EGameWhiteWin || m_gameTestGameState == EGameBlackWin)
                {
                    mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_MATE_SFX));
                }
                refreshBoardState( false );
                
                // Operator precedence makes this "(multiplayer and a view-only move, which set
                // isMultiplayerMoveOnServer above) or not multiplayer".
                // A multiplayer move made locally does not schedule message 101.
                if (m_isMultiplayerMatch == true && isMultiplayerMoveOnServer == true || m_isMultiplayerMatch == false)
                    mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_CHESS_GAME_OVER), 200);
            }
            else
            {
                if (showThreatenedPieces())
                    eng_processThreatenedPieces(m_showAdvancedUnsafeMoves);
                    
                 // Element 7 above 0 marks a draw offer, which is reported only outside
                 // multiplayer. It takes priority over the en passant and castling messages.
                 if (m_animateMoveInfo[7] > 0)
                 {
                    if (m_isMultiplayerMatch == false)
                        mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_CPU_OFFERS_DRAW));
                }
                
                else if (aiMove)
                {
                    if (checkForPawnDiag)
                    {
                        mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_ENPASSANT));
                    }
                    else if (checkForCastling)
                    {
                        mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_CASTLING));
                    }
                }
            }
            
            // Castling state is cleared only after a committed move, ready for the next move.
            m_castlingMove          = false;
            m_castlingMove_JumpMade = false;
            
            isMultiplayerViewOnlyMove = false;
            
            return true;
        }
        else
            return false;
    }
}
