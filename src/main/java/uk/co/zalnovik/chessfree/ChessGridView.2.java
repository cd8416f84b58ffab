/*
 * Chess board view built on a grid base view: a Handler-driven runnable ticks every 200 ms while
 * the game continues, pushing elapsed move time into the eng_ layer, stopping AI or hint searches
 * at their target time, and painting the search's current candidate move on the board. When
 * eng_testTimerState reports a timeout or insufficient material, the tick stops rescheduling,
 * records the result and posts a delayed game-over message. An animation listener finishes tutor
 * hint moves. Static tables map a 10x10 grid, border included, to square IDs and cell sizes for
 * small, normal and 3D layouts.
 */
package uk.co.zalnovik.chessfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.zalnovik.fireballUI.GridBaseView3;
import uk.co.zalnovik.fireballUI.GridSquareBase;

public class ChessGridView extends GridBaseView3
{
	public ChessGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Chooses the 3D or 2D drawable set for every overlay below and turns off piece rotation in
	 * two-player games.
	 */
	public boolean m_3d;
	public int m_ProMode;
	public int m_AIStrength;
	public int m_hintType;
	public int m_hintSquare1;
	/**
	 * Read only by the tutor animation: 3 turns player 1's hint piece by 180, 2 turns odd piece
	 * types.
	 */
	private int m_flippedPiecesMode;

	private boolean m_showThinking;

	private TextView m_timerText1, m_timerText2;
	private LinearLayout m_info2;

	/**
	 * Latest data from eng_getMoveData(-1); elements 0 and 1 are used as the from and to squares,
	 * and element 0 of -1 means there is nothing to draw.
	 */
	public int[] mMidThinkMove;
	/**
	 * Squares painted on the last mid-search redraw, restored before new ones are painted.
	 */
	public int[] mMidThinkMove_Prev;
	/**
	 * In the same milliseconds as mTimeIntoMove; used to limit mid-search redraws to about one per
	 * second.
	 */
	public long mlastMidThinkUpdateTime;

	/**
	 * The last move's squares, given back their inactive marker when a mid-search overlay that
	 * covered them is cleared.
	 */
	public int mLastMoveSquare1 = -1, mLastMoveSquare2 = -1;

	public boolean m_tempBlockTimerUpdate = false;

	public int m_gameCompleted;
	/**
	 * Per player; 0 means untimed, so the clock shows time spent on the move rather than time
	 * left.
	 */
	public int[] m_gameTimers = new int[2];
    private Handler mTimerHandler = new Handler();
	public long mStartTime = 0;
	public long mTimeIntoMove = 0;
	/**
	 * Once mTimeIntoMove reaches this, a running search is abandoned and m_aiForceStop is set.
	 */
	public long mTargetThinkingTime = 0;
	public int m_gameElapsedTimeHangover;
	
	public boolean m_aiThinking = false, m_aiForceStop = false;
	public boolean m_abandonSearch = false;
	public boolean m_tutorMoving = false;
	/**
	 * Without force only the player to move is refreshed. Values are rounded up to whole seconds:
	 * 61001 ms gives (61001+999)/1000 = 62, shown as 1:02, and 200 ms already shows 0:01.
	 */
	private void updateTimerText(boolean force) {
		if (m_tempBlockTimerUpdate) return;
		int player = eng_getCurrentPlayer();

		for (int i = 0; i < 2; i ++) {
			if (player == i || force) {
				int minutes = 0;
				int seconds = 0;
				TextView t1 = null;
				if (i == 0) {
					t1 = m_timerText1;
				} else {
					t1 = m_timerText2;
				}
				if (t1 != null) {
					if (m_gameTimers[i] == 0)  {
						// Untimed: the mover's clock counts up; the other side shows the seconds
						// stored at index 6 of its last move in history, or 0:00 when
						// eng_getPreviousPieceMoveInHistory returns a negative value.
						if (i == player) {
							int timeRem = (int) ((mTimeIntoMove + 999) / 1000);
							minutes = (timeRem / 60);
							seconds = (timeRem % 60);
						} else {
							int halfmove = eng_getPreviousPieceMoveInHistory(eng_getCurrentMoveInHistory());
							if (halfmove >= 0) {
								int timeRem = eng_getMoveFromHistory(halfmove)[6];
								minutes = (timeRem / 60);
								seconds = (timeRem % 60);
							}
						}
					} else {
						// Timed: remaining milliseconds, rounded up as above, so 59001 ms shows
						// 1:00.
						int timeRem = ((eng_getTimeRemaining(i) + 999) / 1000);
						minutes = (timeRem / 60);
						seconds = (timeRem % 60);
					}
					// After a loss on time the loser's clock reads 0:00, even if rounding would
					// leave a second showing.
					if (this.m_gameCompleted == EGameWhiteWinOnTime && i == 1) {minutes = 0; seconds = 0;}
					if (this.m_gameCompleted == EGameBlackWinOnTime && i == 0) {minutes = 0; seconds = 0;}
					
					CharSequence old = t1.getText();
					CharSequence one;
					if (seconds < 10) {
						one = minutes + ":0" + seconds;
					} else {
						one = minutes + ":" + seconds;
					}
					// The text is only set when it changes, so the 200 ms tick does not reset an
					// unchanged label; in a two-player game the second label's container is also
					// invalidated.
					if (old.toString().trim().equals(one.toString().trim()) == false) {
						t1.setText(one);
						if (t1 == m_timerText2) {
							if (isTwoPlayerGame()) {
								if (m_info2 != null) m_info2.invalidate();
							}
						}
					}
					
				}

			}
		}

	}
	
	/**
	 * Reposts itself only in the EGameContinues branch, so any other state stops the ticking.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			final int player = eng_getCurrentPlayer();
			// The hangover is added to the time since mStartTime, and eng_setTimeIntoMove runs
			// before eng_testTimerState so the test sees this tick's time.
			mTimeIntoMove = (SystemClock.uptimeMillis() - mStartTime) + m_gameElapsedTimeHangover;
			eng_setTimeIntoMove(player, (int) mTimeIntoMove);
			
			int state = eng_testTimerState();
			if (state == EGameContinues) {
				if (isAIMove() || isHintThinkingInProgress()) { 
					if (mTimeIntoMove >= mTargetThinkingTime) {
						if (m_aiThinking == true) {
							eng_generateAIMove_Abandon();
						}
						m_aiForceStop = true;
					}
				}
				// && binds tighter than ||, so this is three cases: a single-player AI search that
				// is still running and not force-stopped, with thinking display on, pro mode 0 and
				// strength at least 2; an analyse hint that is not force-stopped; or any tutor
				// hint.
				if (m_showThinking && isAPieceMove() && m_ProMode == 0 && m_AIStrength >= 2 && isAIMove() && m_aiForceStop == false && m_aiThinking && isSinglePlayerGame() 
					|| (isHintThinkingInProgress() && m_hintType == HINT_ANALYSE && m_aiForceStop == false)
					|| (isHintThinkingInProgress() && m_hintType == HINT_TUTOR)) {
					
					int[] tempOld = mMidThinkMove;
					mMidThinkMove = eng_getMoveData(-1);
					
					// Redraw when more than 1000 ms have passed since the last redraw, or when
					// data first appears after none.
					boolean thinkspeed = (mlastMidThinkUpdateTime + 1000 < mTimeIntoMove) && (mMidThinkMove != null);
					boolean newData = (tempOld == null) && (mMidThinkMove != null);

					if (thinkspeed || newData) {
						mlastMidThinkUpdateTime = mTimeIntoMove;
						if (mMidThinkMove != null) {
							if (mMidThinkMove[0] == -1) {
							} else {
								
								// Each previously painted square is loaded with -1; if it is one
								// of the last-move squares it also gets its inactive marker back.
								if (mMidThinkMove_Prev != null) {
									loadBaseImage(mMidThinkMove_Prev[0], -1, Bitmap.Config.ARGB_8888);
									loadBaseImage(mMidThinkMove_Prev[1], -1, Bitmap.Config.ARGB_8888);
									if (mLastMoveSquare1 == mMidThinkMove_Prev[0] || mLastMoveSquare1 == mMidThinkMove_Prev[1]) {
										if (m_3d) {
											loadBaseImage(mLastMoveSquare1, R.drawable.ic_move_select_inact_b, Bitmap.Config.ARGB_8888);
										} else {
											loadBaseImage(mLastMoveSquare1, R.drawable.ic_move_select_inactive, Bitmap.Config.ARGB_8888);
										}
									}
									if (mLastMoveSquare2 == mMidThinkMove_Prev[0] || mLastMoveSquare2 == mMidThinkMove_Prev[1]) {
										if (m_3d) {
											loadBaseImage(mLastMoveSquare2, R.drawable.ic_move_select_inact_b, Bitmap.Config.ARGB_8888);
										} else {
											loadBaseImage(mLastMoveSquare2, R.drawable.ic_move_select_inactive, Bitmap.Config.ARGB_8888);
										}
									}
								}
								
								mMidThinkMove_Prev = mMidThinkMove;
								// A tutor hint marks only the from square, using the hint drawable
								// in ARGB_4444; other searches mark both squares in ARGB_8888.
								if (isHintThinkingInProgress() && m_hintType == HINT_TUTOR) {
									loadBaseImage(mMidThinkMove[0], -1, Bitmap.Config.ARGB_4444);
									if (m_3d) {
										loadBaseImage(mMidThinkMove[0], R.drawable.ic_hint_3d_square, Bitmap.Config.ARGB_4444);
									} else {
										loadBaseImage(mMidThinkMove[0], R.drawable.ic_hint_2d_square, Bitmap.Config.ARGB_4444);
									}
									
								} else {
									loadBaseImage(mMidThinkMove[0], -1, Bitmap.Config.ARGB_8888);
									loadBaseImage(mMidThinkMove[1], -1, Bitmap.Config.ARGB_8888);
									if (m_3d) {
										loadBaseImage(mMidThinkMove[0], R.drawable.ic_move_3d_select, Bitmap.Config.ARGB_8888);
										loadBaseImage(mMidThinkMove[1], R.drawable.ic_move_3d_select, Bitmap.Config.ARGB_8888);
									} else {
										loadBaseImage(mMidThinkMove[0], R.drawable.ic_move_inactive, Bitmap.Config.ARGB_8888);
										loadBaseImage(mMidThinkMove[1], R.drawable.ic_move_inactive, Bitmap.Config.ARGB_8888);
									}
								}
								
							}
						}
						
					}
				}
				// Runs even when no overlay changed, so the clock keeps moving.
				updateTimerText(false);
				mTimerHandler.postDelayed(this, 200);
			} else {
				// the clock has ended the game
				switch (state) {
					// Only these three states are handled; any other ending state matches no case,
					// does nothing, and the runnable is not reposted. The search is abandoned and
					// the clock text set before stopTimer, and the game-over message is sent 200
					// ms after the board refresh.
					case EGameWhiteWinOnTime:
					case EGameBlackWinOnTime:
					case EGameDrawNoEnoughPieces:
						if (m_aiThinking) {
							eng_generateAIMove_Abandon();
						}
						m_abandonSearch = true;
						updateTimerText(false);
						stopTimer();
						m_gameCompleted = state;
						refreshBoardState(false);
						
						mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_CHESS_GAME_OVER), 200);	
				}
			}
		}
	};

	/**
	 * Needs gameplay mode and an unlocked board; the multiplayer and save checks below test only
	 * the mode.
	 */
	public boolean IsGameInterruptibleNow() {
		if (viewAccessMode == MODE_GAMEPLAY && !this.isBoardLocked()) return true;
		return false;
	}
	
	public boolean IsGameInterruptibleNow_Multiplayer() {
		if (viewAccessMode == MODE_GAMEPLAY) return true;
		return false;
	}

	public boolean IsGameSavableNow() {
		if (viewAccessMode == MODE_GAMEPLAY) return true;
		return false;
	}
		
	boolean isMultiplayerViewOnlyMove = false;
	
	/**
	 * When the tutor's move animation ends, the hint square gets its marker and an alpha animation
	 * from 255 to 56 via setupAnimation_Alpha. It also gets its rotation, and the activity is
	 * asked to refresh its action bar.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			m_tutorMoving = false;
			if (m_3d) {
				loadBaseImage(m_hintSquare1, R.drawable.ic_hint_3d_square, Bitmap.Config.ARGB_4444);
			} else {
				loadBaseImage(m_hintSquare1, R.drawable.ic_hint_2d_square, Bitmap.Config.ARGB_4444);
			}

			setBeingAnimated_SquareID(m_hintSquare1);
			setupAnimation_Alpha(255, 56, ANIMATION_FRAME_BASE, 30, -1, 10, true);

			int player = eng_getCurrentPlayer();
			int pieceType = eng_getPieceOnBoard(m_hintSquare1);
			GridSquareBase b1 = getSquare(m_hintSquare1);
			// Reset every time so a 180 left from an earlier hint does not carry over.
			b1.floaterRotation = 0;

			if (isTwoPlayerGame() && m_3d == false) {
				// Example: with mode 2, a piece type of 3 is odd and is turned 180; with mode 3
				// only player 1's turn causes rotation.
				if (player == 1 && m_flippedPiecesMode == 3) {
					b1.floaterRotation = 180;
				} else if (pieceType % 2 == 1 && m_flippedPiecesMode == 2) {
					b1.floaterRotation = 180;
				}
			}
			invalidateThisView();
			// mActivityHandler is checked here but not in the timer's game-over branch.
			if (mActivityHandler != null) mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_REFRESH_ACTION_BAR));
		}
	};

	protected GridSquareBase mLargestSquare = null;
	
	protected Path m3d_Clipping = null;
	protected int mReflectiveBoard_bottom_Y = 0;
	
	protected GridSquareBase m3d_TargetSquare = null;
	protected double m3d_TargetSquare_Alpha = 1;
	
	protected int[] mReflectionBitmaps = new int[16];
	protected int[] mShadowBitmaps = new int[16];
	protected double m3d_DefaultShadowShift_yChange = 0;
	
	protected int m3d_PieceBitmapWidth = 0;
	protected int m3d_PieceBitmapHeight = 0;
	
	protected float m3d_AspectDiff = 0;
	protected float m3d_AspectPerY = 0;
	
	protected float m3d_SquareHeightBack = 0;
	protected float m3d_SquareWidthBack = 0;
	
	protected float m3d_SquareHeightFront = 0;
	protected float m3d_YBack = 0;
	
	protected float m3d_YFront = 0;
	protected float m3d_ScaleNeededForBack = 0;
	protected float m3d_ScaleNeededForFront = 0;
	protected float m3d_YDiff = 0;
	protected float m3d_YShiftScaler_Piece = 0;
	
	protected float m3d_ScaleDiff_Bitmap = 0;
	protected float m3d_ScaleDiff_Square = 0;
	protected float m3d_ScalePerY_Bipmap = 0;
	protected float m3d_ScalePerY_Square = 0;
	
	/**
	 * Big-endian; b[0] is not masked, so its sign carries into the result. {0,0,1,2} gives 258.
	 * Needs at least four bytes.
	 */
	public static final int byteArrayToInt(byte[] b) {
		return (b[0] << 24) + ((b[1] & 0xFF) << 16) + ((b[2] & 0xFF) << 8) + (b[3] & 0xFF);
	}

	/**
	 * Inverse of byteArrayToInt: 258 gives {0,0,1,2}, and a negative value keeps its sign in the
	 * first byte.
	 */
	public static final byte[] intToByteArray(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	/**
	 * Grid cell [r][c] holds (r+1)*10+c for the 8x8 playing area, with -1 on the border except the
	 * corner cell [0][9], which holds 11; [1][1] is 21.
	 */
	public short basicBoardIDs_Reverse[][] = {
				{ -1, -1, -1, -1, -1, -1, -1, -1, -1, 11 }, 
				{ -1, 21, 22, 23, 24, 25, 26, 27, 28, -1 },
				{ -1, 31, 32, 33, 34, 35, 36, 37, 38, -1 },
				{ -1, 41, 42, 43, 44, 45, 46, 47, 48, -1 },
				{ -1, 51, 52, 53, 54, 55, 56, 57, 58, -1 },
				{ -1, 61, 62, 63, 64, 65, 66, 67, 68, -1 },
				{ -1, 71, 72, 73, 74, 75, 76, 77, 78, -1 },
				{ -1, 81, 82, 83, 84, 85, 86, 87, 88, -1 },
				{ -1, 91, 92, 93, 94, 95, 96, 97, 98, -1 },
				{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }};
	
	/**
	 * The same IDs turned 180 degrees: [1][1] holds 98 and [8][8] holds 21.
	 */
	public short basicBoardIDs[][] = {
			{ -1, -1, -1, -1, -1, -1, -1, -1, -1, 11 }, 
			{ -1, 98, 97, 96, 95, 94, 93, 92, 91, -1 },
			{ -1, 88, 87, 86, 85, 84, 83, 82, 81, -1 },
			{ -1, 78, 77, 76, 75, 74, 73, 72, 71, -1 },
			{ -1, 68, 67, 66, 65, 64, 63, 62, 61, -1 },
			{ -1, 58, 57, 56, 55, 54, 53, 52, 51, -1 },
			{ -1, 48, 47, 46, 45, 44, 43, 42, 41, -1 },
			{ -1, 38, 37, 36, 35, 34, 33, 32, 31, -1 },
			{ -1, 28, 27, 26, 25, 24, 23, 22, 21, -1 },
			{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }};

	/**
	 * Cell widths for the small layout: 8 for the border columns, 58 for the playing columns.
	 */
	public short basicBoardEstateX_small[][] = {
				{ 8, 58, 58, 58, 58, 58, 58, 58, 58, 8 }, 
				{ 8, 58, 58, 58, 58, 58, 58, 58, 58, 8 },
				{ 8, 58, 58, 58, 58, 58, 58, 58, 58, 8 },
				{ 8, 58, 58, 58, 58, 58, 58, 58, 58, 8 },
				{ 8, 58, 58, 58, 58, 58, 58, 58, 58, 8 },
				{ 8, 58, 58, 58, 58, 58, 58, 58, 58, 8 },
				{ 8, 58, 58, 58, 58, 58, 58, 58, 58, 8 },
				{ 8, 58, 58, 58, 58, 58, 58, 58, 58, 8 },
				{ 8, 58, 58, 58, 58, 58, 58, 58, 58, 8 },
				{ 8, 58, 58, 58, 58, 58, 58, 58, 58, 8 }};
	/**
	 * Cell heights matching the table above: 8 for the top and bottom border rows, 58 elsewhere.
	 */
	public short basicBoardEstateY_small[][] = {
				{ 8, 8, 8, 8, 8, 8, 8, 8, 8, 8 }, 
				{ 58, 58, 58, 58, 58, 58, 58, 58, 58, 58 },
				{ 58, 58, 58, 58, 58, 58, 58, 58, 58, 58 },
				{ 58, 58, 58, 58, 58, 58, 58, 58, 58, 58 },
				{ 58, 58, 58, 58, 58, 58, 58, 58, 58, 58 },
				{ 58, 58, 58, 58, 58, 58, 58, 58, 58, 58 },
				{ 58, 58, 58, 58, 58, 58, 58, 58, 58, 58 },
				{ 58, 58, 58, 58, 58, 58, 58, 58, 58, 58 },
				{ 58, 58, 58, 58, 58, 58, 58, 58, 58, 58 },
				{ 8, 8, 8, 8, 8, 8, 8, 8, 8, 8 }};

	/**
	 * Same pattern as the small tables, with 16 for the border and 96 for the playing cells.
	 */
	public short basicBoardEstateX[][] = {
				{ 16, 96, 96, 96, 96, 96, 96, 96, 96, 16 }, 
				{ 16, 96, 96, 96, 96, 96, 96, 96, 96, 16 },
				{ 16, 96, 96, 96, 96, 96, 96, 96, 96, 16 },
				{ 16, 96, 96, 96, 96, 96, 96, 96, 96, 16 },
				{ 16, 96, 96, 96, 96, 96, 96, 96, 96, 16 },
				{ 16, 96, 96, 96, 96, 96, 96, 96, 96, 16 },
				{ 16, 96, 96, 96, 96, 96, 96, 96, 96, 16 },
				{ 16, 96, 96, 96, 96, 96, 96, 96, 96, 16 },
				{ 16, 96, 96, 96, 96, 96, 96, 96, 96, 16 },
				{ 16, 96, 96, 96, 96, 96, 96, 96, 96, 16 }};
	public short basicBoardEstateY[][] = {
				{ 16, 16, 16, 16, 16, 16, 16, 16, 16, 16 }, 
				{ 96, 96, 96, 96, 96, 96, 96, 96, 96, 96 },
				{ 96, 96, 96, 96, 96, 96, 96, 96, 96, 96 },
				{ 96, 96, 96, 96, 96, 96, 96, 96, 96, 96 },
				{ 96, 96, 96, 96, 96, 96, 96, 96, 96, 96 },
				{ 96, 96, 96, 96, 96, 96, 96, 96, 96, 96 },
				{ 96, 96, 96, 96, 96, 96, 96, 96, 96, 96 },
				{ 96, 96, 96, 96, 96, 96, 96, 96, 96, 96 },
				{ 96, 96, 96, 96, 96, 96, 96, 96, 96, 96 },
				{ 16, 16, 16, 16, 16, 16, 16, 16, 16, 16 }};

	/**
	 * 3D widths: playing cells go from about 168 in row 1 to 211 in row 8, while column 0 shrinks
	 * from 230 to 56.
	 */
	public short basicBoardEstateX_3d[][] = {
				{ 180, 180, 180, 180, 180, 180, 180, 180, 180, 180 }, 
				{ 230, 168, 168, 168, 168, 167, 167, 167, 167, 0 },
				{ 210, 172, 172, 173, 173, 173, 173, 172, 172, 0 },
				{ 188, 178, 178, 178, 178, 178, 178, 178, 178, 0 },
				{ 166, 184, 184, 184, 184, 184, 184, 184, 184, 0 },
				{ 141, 190, 190, 190, 190, 190, 190, 190, 190, 0 },
				{ 114, 197, 197, 197, 197, 197, 197, 197, 197, 0 },
				{ 86, 204, 204, 204, 204, 204, 204, 204, 204, 0 },
				{ 56, 211, 211, 211, 211, 211, 211, 211, 211, 0 },
				{ 180, 180, 180, 180, 180, 180, 180, 180, 180, 180 }};

	/**
	 * 3D heights by row: 124 for row 1 up to 198 for row 8, with 142 for the top border and 96 for
	 * the bottom one.
	 */
	public short basicBoardEstateY_3d[][] = {
				{ 142, 142, 142, 142, 142, 142, 142, 142, 142, 142 }, 
				{ 124, 124, 124, 124, 124, 124, 124, 124, 124, 124 },
				{ 128, 128, 128, 128, 128, 128, 128, 128, 128, 128 },
				{ 140, 140, 140, 140, 140, 140, 140, 140, 140, 140 },
				{ 148, 148, 148, 148, 148, 148, 148, 148, 148, 148 }, 
				{ 156, 156, 156, 156, 156, 156, 156, 156, 156, 156 },
				{ 170, 170, 170, 170, 170, 170, 170, 170, 170, 170 },
				{ 182, 182, 182, 182, 182, 182, 182, 182, 182, 182 },
				{ 198, 198, 198, 198, 198, 198, 198, 198, 198, 198 },
				{ 96, 96, 96, 96, 96, 96, 96, 96, 96, 96 }};
}
