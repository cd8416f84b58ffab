/*
 * Saves and restores a chess game as a byte stream and controls abandoning of AI searches and
 * hints. A save is a version byte, a fixed run of 4-byte ints and then a packed move buffer. A
 * restore reads the same sequence, with version checks deciding which fields exist. It rebuilds
 * the board from the saved seed and replays every move through the engine, then restores
 * evaluation, timing and threat display. The abandon methods stop the engine search, the thinking
 * animation and the AI thread that the fields below track.
 */
package uk.co.zalnovik.chessfree;

import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import uk.co.zalnovik.fireballUI.GridBaseView3;

/**
 * Board view that holds the settings and timers persisted with a game; the field order written by
 * SaveCurrentGame must match the order RestoreSavedGame reads.
 */
public class ChessGridView extends GridBaseView3 {

    /**
     * Saved elapsed time of the current move; a restore sets it only when a human is to move.
     */
    public int m_gameElapsedTimeHangover;

    public int m_gameType;

    public int m_ProMode;
    public int m_GameID;
    public int m_StatsLogged;

    /**
     * Scratch array for one move during replay; SaveCurrentGame replaces it with the engine's
     * array for the last saved move.
     */
    public int[] mMoveData = new int[16];
    /**
     * One entry per side; a restore accepts only 0 or 1 here.
     */
    public int[] m_playerType = new int[2];
    public int m_AIStrength;
    private boolean m_showAdvancedUnsafeMoves;
    public int m_AIType;
    public int m_AIStyle;
    public int m_gameCompleted;
    public int m_targetScore;

    // Restores a saved game from the stream and replays its move history into the engine.
    public boolean RestoreSavedGame(InputStream stream) {
        byte[] iBuffer;
        byte[] vBuffer = new byte[1];

        try {
            iBuffer = new byte[4];

            // The first byte is the format version; a version above SAVE_VERSION_NUMBER_GAME skips
            // everything and falls through to return false.
            stream.read(vBuffer);

            if (vBuffer[0] <= SAVE_VERSION_NUMBER_GAME) {
                // Version 8 and later store the game type
                if (vBuffer[0] >= 8) {
                    stream.read(iBuffer);
                    m_gameType = byteArrayToInt(iBuffer);
                } else {
                    m_gameType = EGt_Normal;
                }

                // Each int is 4 bytes decoded by byteArrayToInt, read in the order SaveCurrentGame
                // writes them; leaving out a version check would shift every later field.
                stream.read(iBuffer);
                m_playerType[0] = byteArrayToInt(iBuffer);
                stream.read(iBuffer);
                m_playerType[1] = byteArrayToInt(iBuffer);

                stream.read(iBuffer);
                m_AIStrength = byteArrayToInt(iBuffer);
                stream.read(iBuffer);
                m_AIStyle = byteArrayToInt(iBuffer);
                // Versions 1 and 2 have no AI type, so it defaults to 0.
                if (vBuffer[0] > 2) {
                    stream.read(iBuffer);
                    m_AIType = byteArrayToInt(iBuffer);
                } else {
                    m_AIType = 0;
                }
                stream.read(iBuffer);
                m_targetScore = byteArrayToInt(iBuffer);
                stream.read(iBuffer);
                m_handicap = byteArrayToInt(iBuffer);
                // time control support
                stream.read(iBuffer);
                m_gameTimers[0] = byteArrayToInt(iBuffer);
                stream.read(iBuffer);
                m_gameTimers[1] = byteArrayToInt(iBuffer);
                stream.read(iBuffer);
                m_moveTimers[0] = byteArrayToInt(iBuffer);
                stream.read(iBuffer);
                m_moveTimers[1] = byteArrayToInt(iBuffer);
                stream.read(iBuffer);
                m_gameCompleted = byteArrayToInt(iBuffer);
                stream.read(iBuffer);
                // Comes from the saved mTimeIntoMove; it is held until replay ends and applied
                // only if the side to move is human.
                int gameElapsedTime = byteArrayToInt(iBuffer);

                // PRO mode
                if (vBuffer[0] >= 4) {
                    stream.read(iBuffer);
                    m_ProMode = byteArrayToInt(iBuffer);
                    stream.read(iBuffer);
                    m_GameID = byteArrayToInt(iBuffer);
                    stream.read(iBuffer);
                    m_StatsLogged = byteArrayToInt(iBuffer);
                } else {
                    m_ProMode = 0;
                    m_GameID = 0;
                    m_StatsLogged = 0;
                }

                // Saves before version 7 have no seed, so one is made up
                if (vBuffer[0] < 7) {
                    // elapsedRealtime returns a long; the cast keeps its low 32 bits.
                    m_seed = (int) SystemClock.elapsedRealtime();
                } else {
                    stream.read(iBuffer);
                    m_seed = byteArrayToInt(iBuffer);
                }


                if (vBuffer[0] > 5) {
                    // turn based multiplayer
                    stream.read(iBuffer);
                    // Versions up to 5 have none of these five ints; of them, the first four are
                    // read and dropped (a save writes zeros there) and only the fifth is kept.
                    stream.read(iBuffer);
                    stream.read(iBuffer);
                    stream.read(iBuffer);
                    stream.read(iBuffer);
                    mMultiplayerMatchOver = byteArrayToInt(iBuffer);
                }

                stream.read(iBuffer);
                int moveCount = byteArrayToInt(iBuffer);
                // The header is accepted only if the player types are 0 or 1 and moveCount is
                // between 0 and 1200, the moves mMoveHistory holds; otherwise nothing is replayed
                // and the method returns false.
                if (m_playerType[0] >= 0 && m_playerType[1] >= 0 && m_playerType[0] <= 1 && m_playerType[1] <= 1 &&
                        moveCount >= 0 && moveCount <= 1200) {
                    int scoreOfLastMove = 0, playerOfLastMove = 0;

                    // The whole 21600-byte buffer is read, not moveCount * 18 bytes, because a
                    // save writes the whole buffer whenever moveCount is positive; reading less
                    // would misalign the trailing ints. A zero count reads no buffer.
                    if (moveCount > 0)
                        stream.read(mMoveHistory);

                    // extra game timers
                    try {
                        // These four ints are discarded; an IOException here is only logged, so
                        // the restore carries on.
                        stream.read(iBuffer);
                        stream.read(iBuffer);
                        stream.read(iBuffer);
                        stream.read(iBuffer);
                    } catch (IOException e) {
                        Log.i("Multiplayer Restore", "Version mismatch");
                    }

                    // The board is rebuilt from the seed before any move is replayed, so replay
                    // starts from the position the game began with.
                    setUpNewGame(m_seed);
                    for (int current_move = 0; current_move < moveCount; current_move++) {
                        // Versions before 5 use 10 bytes per move entry, later ones 18
                        if (vBuffer[0] < 5) {
                            mMoveData[0] = mMoveHistory[current_move * 10];
                            mMoveData[1] = mMoveHistory[current_move * 10 + 1];
                            mMoveData[2] = mMoveHistory[current_move * 10 + 2];
                            mMoveData[3] = mMoveHistory[current_move * 10 + 3];
                            mMoveData[4] = mMoveHistory[current_move * 10 + 4];
                            mMoveData[5] = mMoveHistory[current_move * 10 + 5];

                            // Bytes 6 and 7 form an unsigned little-endian 16-bit value; adding
                            // 256 lifts a negative signed byte into 0..255, e.g. bytes -44 and 1
                            // give 212 + 256 = 468.
                            int score = mMoveHistory[current_move * 10 + 6];
                            if (score < 0) score += 256;
                            int score2 = mMoveHistory[current_move * 10 + 7];
                            if (score2 < 0) score2 += 256;

                            mMoveData[6] = score + (score2 << 8);
                            mMoveData[7] = mMoveHistory[current_move * 10 + 8];
                            mMoveData[8] = mMoveHistory[current_move * 10 + 9];
                            // The old fields are moved into the newer layout: byte 3 to slot 2,
                            // the 16-bit value to slot 3, byte 9 to slot 4, and slots 5 to 11
                            // cleared. Bytes 2, 4, 5 and 8 are not passed on, and scoreOfLastMove
                            // stays 0, so old saves get no evaluation feedback.
                            mMoveData[2] = mMoveData[3];
                            mMoveData[3] = mMoveData[6];
                            mMoveData[4] = mMoveData[8];
                            mMoveData[5] = 0;
                            mMoveData[6] = 0;
                            mMoveData[7] = 0;
                            mMoveData[8] = 0;
                            mMoveData[9] = 0;
                            mMoveData[10] = 0;
                            mMoveData[11] = 0;
                        } else {
                            // 18-byte entry: bytes 0, 1 and 3 go to slots 0 to 2, bytes 5 and 6 to
                            // slot 3 as an unsigned 16-bit value, bytes 8 to 13 to slots 4 to 9
                            // and byte 14 to slot 10; bytes 2, 4 and 7 are not read.
                            mMoveData[0] = mMoveHistory[current_move * 18];
                            mMoveData[1] = mMoveHistory[current_move * 18 + 1];
                            mMoveData[2] = mMoveHistory[current_move * 18 + 3];
                            int score = mMoveHistory[current_move * 18 + 5];
                            if (score < 0) score += 256;
                            int score2 = mMoveHistory[current_move * 18 + 6];
                            if (score2 < 0) score2 += 256;
                            mMoveData[3] = score + (score2 << 8);
                            mMoveData[4] = mMoveHistory[current_move * 18 + 8];
                            mMoveData[5] = mMoveHistory[current_move * 18 + 9];
                            mMoveData[6] = mMoveHistory[current_move * 18 + 10];
                            mMoveData[7] = mMoveHistory[current_move * 18 + 11];
                            mMoveData[8] = mMoveHistory[current_move * 18 + 12];
                            mMoveData[9] = mMoveHistory[current_move * 18 + 13];

                            // store for and then apply evaluation feedback
                            playerOfLastMove = mMoveData[10] = mMoveHistory[current_move * 18 + 14];
                            score = mMoveHistory[current_move * 18 + 15];
                            if (score < 0) score += 256;
                            score2 = mMoveHistory[current_move * 18 + 16];
                            if (score2 < 0) score2 += 256;
                            // Bytes 15 to 17 hold a 23-bit magnitude with a sign bit; e.g. 0x2C,
                            // 0x01, 0x80 gives 44 + (1 << 8) = 300, then the sign bit makes it
                            // -300.
                            int score3 = mMoveHistory[current_move * 18 + 17];
                            // top bit of the third byte is the sign
                            boolean r = false;
                            // score3 is a sign-extended byte (0x80 reads as -128), but testing
                            // 0x80 and then masking with 0x7f still yields the right sign and high
                            // bits.
                            if ((score3 & 0x80) != 0) {
                                score3 &= 0x7f;
                                r = true;
                            }
                            mMoveData[11] = score + (score2 << 8) + (score3 << 16);
                            if (r) mMoveData[11] = -mMoveData[11];
                            // Only the final move's player and evaluation survive the loop for the
                            // feedback below.
                            scoreOfLastMove = mMoveData[11];
                        }
                        // A rejected move ends the restore with false, with the engine holding the
                        // moves played so far.
                        if (!eng_playUserMove(mMoveData))
                            return false;
                    }

                    // apply evaluation feedback
                    if (moveCount > 0 && scoreOfLastMove != 0)
                        eng_setEvaluationFromMoveScore(playerOfLastMove, scoreOfLastMove);

                    // The game state is recomputed once all moves are replayed.
                    m_gameTestGameState = eng_testGameState();
                    Log.i("GAMELOG", "m_gameTestGameState = " + String.valueOf(m_gameTestGameState));

                    if (!isAIMove()) {
                        // preserve timings
                        m_gameElapsedTimeHangover = gameElapsedTime;
                        // The restored time is also passed to the engine for the player now to
                        // move.
                        mTimeIntoMove = gameElapsedTime;
                        eng_setTimeIntoMove(eng_getCurrentPlayer(), (int) mTimeIntoMove);
                    }
                    // deselect piece
                    mPieceSelected = false;
                    // Threatened pieces are recomputed for the restored position after the
                    // selection is cleared.
                    if (showThreatenedPieces())
                        eng_processThreatenedPieces(m_showAdvancedUnsafeMoves);
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    // Writes the game state and move history to the stream in the version 8 format.
    public boolean SaveCurrentGame(OutputStream stream, boolean saveFullHistory) {
        try {
            // write(int) writes only the low 8 bits of the version constant.
            stream.write(SAVE_VERSION_NUMBER_GAME);
            // Truncated to int; a restore reads this slot back as gameElapsedTime.
            int timeIntoMove = (int) mTimeIntoMove;
            stream.write(intToByteArray(m_gameType));
            stream.write(intToByteArray(m_playerType[0]));
            stream.write(intToByteArray(m_playerType[1]));
            stream.write(intToByteArray(m_AIStrength));
            stream.write(intToByteArray(m_AIStyle));
            stream.write(intToByteArray(m_AIType));
            stream.write(intToByteArray(m_targetScore));
            stream.write(intToByteArray(m_handicap));
            stream.write(intToByteArray(m_gameTimers[0]));
            stream.write(intToByteArray(m_gameTimers[1]));
            stream.write(intToByteArray(m_moveTimers[0]));
            stream.write(intToByteArray(m_moveTimers[1]));
            stream.write(intToByteArray(m_gameCompleted));
            stream.write(intToByteArray(timeIntoMove));
            stream.write(intToByteArray(m_ProMode));
            stream.write(intToByteArray(m_GameID));
            stream.write(intToByteArray(m_StatsLogged));
            stream.write(intToByteArray(m_seed));
            // Four zero placeholders fill the turn-based slots a restore skips, keeping
            // mMultiplayerMatchOver as the fifth int.
            stream.write(intToByteArray(0));
            stream.write(intToByteArray(0));
            stream.write(intToByteArray(0));
            stream.write(intToByteArray(0));
            stream.write(intToByteArray(mMultiplayerMatchOver));

            // By default only moves up to the engine's current position are saved; saveFullHistory
            // also keeps the moves beyond it.
            int moveCount = eng_getCurrentMoveInHistory();
            if (saveFullHistory)
                moveCount = eng_getTotalMovesInHistory();
            stream.write(intToByteArray(moveCount));

            for (int current_move = 0; current_move < moveCount; current_move++) {
                int[] move = eng_getMoveFromHistory(current_move);
                mMoveData = move;
                // Save layout: move[0..4] go to bytes 0 to 4, the low 16 bits of move[6] to bytes
                // 5 and 6, move[7..14] to bytes 7 to 14, and move[5] to bytes 15 to 17.
                mMoveHistory[current_move * 18] = (byte) move[0];
                mMoveHistory[current_move * 18 + 1] = (byte) move[1];
                mMoveHistory[current_move * 18 + 2] = (byte) move[2];
                mMoveHistory[current_move * 18 + 3] = (byte) move[3];
                mMoveHistory[current_move * 18 + 4] = (byte) move[4];
                // Only the low 16 bits survive, e.g. 70000 is stored as 4464.
                int score = move[6];
                mMoveHistory[current_move * 18 + 5] = (byte) score;
                mMoveHistory[current_move * 18 + 6] = (byte) (score >> 8);
                mMoveHistory[current_move * 18 + 7] = (byte) move[7];
                mMoveHistory[current_move * 18 + 8] = (byte) move[8];
                mMoveHistory[current_move * 18 + 9] = (byte) move[9];
                mMoveHistory[current_move * 18 + 10] = (byte) move[10];
                mMoveHistory[current_move * 18 + 11] = (byte) move[11];
                mMoveHistory[current_move * 18 + 12] = (byte) move[12];
                mMoveHistory[current_move * 18 + 13] = (byte) move[13];
                mMoveHistory[current_move * 18 + 14] = (byte) move[14];

                // evaluation stored as magnitude with the sign in the top bit of the third byte
                int evaluation = move[5];
                boolean negative = false;
                // The magnitude must fit in 23 bits; e.g. -300 becomes 300 and is written as 0x2C,
                // 0x01 and then 0x00 with the sign bit set, giving 0x80.
                if (evaluation < 0) {
                    evaluation = -evaluation;
                    negative = true;
                }
                mMoveHistory[current_move * 18 + 15] = (byte) evaluation;
                mMoveHistory[current_move * 18 + 16] = (byte) (evaluation >> 8);
                byte evaluationHigh = (byte) (evaluation >> 16);
                if (negative)
                    evaluationHigh |= 0x80;
                mMoveHistory[current_move * 18 + 17] = evaluationHigh;
            }
            // The whole buffer is written, including stale bytes after the first moveCount
            // entries; this matches the restore's full-buffer read.
            if (moveCount > 0)
                stream.write(mMoveHistory);

            // extra game timers
            stream.write(intToByteArray(0));
            stream.write(intToByteArray(0));
            stream.write(intToByteArray(0));
            stream.write(intToByteArray(0));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 1200 entries of 18 bytes, matching the restore's moveCount limit; also the staging area for
     * a save.
     */
    public byte[] mMoveHistory = new byte[21600];

    private ImageView m_thinkingAnim;

    // handicap games
    public int m_handicap;

    public int m_seed;

    public int m_hintSquare1, m_hintSquare2;
    public int m_hintType;
    public int[] mMidThinkMove;
    public int[] mMidThinkMove_Prev;

    // support for abandoning the AI search
    public volatile boolean m_aiThinking = false;
    public volatile boolean m_abandonSearch = false;
    /**
     * Thread running the current AI search; abandonAISearch clears and interrupts it.
     */
    private volatile Thread m_currentAIThread = null;

    /**
     * Stops an AI search: signals the engine only while it is thinking, sets m_abandonSearch,
     * hides the thinking animation, clears the teacher animation and interrupts the search thread.
     */
    public void abandonAISearch() {
        // tell engine to abandon search.
        if (m_aiThinking)
            eng_generateAIMove_Abandon();
        m_abandonSearch = true;
        if (m_thinkingAnim != null) {
            AnimationDrawable drawable = (AnimationDrawable) m_thinkingAnim.getDrawable();
            if (drawable != null) {
                drawable.stop();
                m_thinkingAnim.setVisibility(View.INVISIBLE);
            }
        }
        // hint stuff
        clearTeacherAnim();
        // The volatile field is read once, so the null check and the interrupt act on the same
        // thread even if another thread changes the field.
        Thread t = m_currentAIThread;
        m_currentAIThread = null;
        if (t != null)
            t.interrupt();
    }

    /**
     * Has no effect unless a hint search is running; otherwise it stops the search and redraws the
     * board.
     */
    public void abandonHint() {
        if (isHintThinkingInProgress()) {
            // For an analyse hint, the squares of the previous mid-think move become the hint
            // before the search stops.
            if (m_hintType == HINT_ANALYSE && mMidThinkMove_Prev != null) {
                m_hintSquare1 = mMidThinkMove_Prev[0];
                m_hintSquare2 = mMidThinkMove_Prev[1];
            }
            abandonAISearch();
            clearTeacherAnim();
            refreshBoardState(false);
        }
    }

    /**
     * Time into the current move; a save writes its low 32 bits and a restore may set it from the
     * saved value.
     */
    public long mTimeIntoMove = 0;

    /**
     * Stores each player's game timer.
     */
    public int[] m_gameTimers = new int[2];

    /**
     * Stores each player's move timer.
     */
    public int[] m_moveTimers = new int[2];

    /**
     * Match-over flag stored as the fifth turn-based int; a restore changes it only for versions
     * above 5.
     */
    public int mMultiplayerMatchOver = 0;

    public int[] m_animateMoveInfo = null;

    public int m_gameTestGameState = 0;

    /**
     * Moves the engine to the final history entry (index total - 1), takes that move as the
     * animation info and plays it through playAIMove(true).
     */
    public void animateLastMoveInHistory() {
        eng_jumpToGivenMove(eng_getTotalMovesInHistory() - 1);
        m_animateMoveInfo = eng_getMoveFromHistory(eng_getTotalMovesInHistory() - 1);
        playAIMove(true);
    }

}
