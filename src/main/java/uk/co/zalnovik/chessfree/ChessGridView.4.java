/*
 * Chess board view on top of the shared grid view: it moves, fades, scales or swaps the frames of
 * animated squares, draws those squares, shuts down its handlers and AI thread, and applies a move
 * once the player confirms it. Each call to animationUpdate turns elapsed time into a fraction of
 * the animation's duration and applies it to every square flagged beingAnimated. When the time is
 * up it sets m_animateDone, and the next call makes the move, chains to the next animation or
 * notifies the activity handler. After cleanUpGridBaseView drops mActivityHandler, the paths that
 * check it for null send nothing.
 */
package uk.co.zalnovik.chessfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.ImageView;

import uk.co.zalnovik.fireballUI.GridBaseView3;
import uk.co.zalnovik.fireballUI.GridSquareBase;

public class ChessGridView extends GridBaseView3 
{
		/**
		 * Index 3 gets the move's time in whole seconds from confirmPlayMove, so the array needs
		 * at least four entries by then.
		 */
		public int[] m_animateMoveInfo;
		/**
		 * confirmPlayMove clears this flag just before it applies the pending move.
		 */
		public boolean m_moveNeedsConfirming = false;
		private Handler mTimerHandler = new Handler();
		/**
		 * confirmPlayMove reads this as milliseconds and rounds it up to whole seconds.
		 */
		public long mTimeIntoMove = 0;

	/**
	 * Volatile so a write on one thread is seen on another; cleanup sets it back to false after
	 * interrupting the AI thread.
	 */
	public volatile boolean m_aiThinking = false;
    public boolean m_tutorMoving = false;
	private ImageView m_thinkingAnim_Teach;

    public boolean m_3d;
	/**
	 * Cleanup copies this to a local and nulls the field before interrupting, so the field never
	 * points at the thread being stopped.
	 */
	private volatile Thread m_currentAIThread = null;


	/**
	 * Advances the current animation by one step. A non-move type whose time has run out can
	 * restart, flipping direction. While not done, the type picks how the animated squares change.
	 * Once elapsed time reaches the duration it sets m_animateDone, so the finishing work runs on
	 * the following call, after the clamped end state has been drawn.
	 */
	@Override
	public void animationUpdate()
	{
		// access mode 1, or mode 0 while a passive animation runs
		if (viewAccessMode == MODE_ANIMATING || viewAccessMode == MODE_GAMEPLAY && m_animationPassive) {
			long nowTime = SystemClock.uptimeMillis();
			// The unclamped fraction is kept for the offset type, where each square can still be
			// partway while the overall fraction is past 1.
			float rawFactor = ((float) (nowTime - m_animateTimeStart)) / (float) m_animateTimeDuration;
			float factor = rawFactor;
			if (factor > 1.0f) factor = 1.0f;


			//take care of repeats
			if (nowTime >= m_animateTimeStart + m_animateTimeDuration) {
				if (m_animationType != ANIMATION_MOVE && m_animationType != ANIMATION_MOVE_MULTI) {
					boolean bAnimate = false;
					// A count of -1 repeats endlessly, and a positive count is used up one restart
					// at a time. At 0 the animation ends.
					if (m_animateFrameRepeats == -1) {
						bAnimate = true;
					} else if (m_animateFrameRepeats > 0) {
						m_animateFrameRepeats--;
						bAnimate = true;
					}
					if (bAnimate) {
						m_animateDone = false;
						m_animateTimeStart = nowTime;

						// With the direction flipped, the alpha branch counts back from the end
						// value, so repeats give a back-and-forth fade.
						m_animationDirection = -m_animationDirection;

						nowTime = SystemClock.uptimeMillis();
						factor = ((float) (nowTime - m_animateTimeStart)) / (float) m_animateTimeDuration;
						if (factor > 1.0f) factor = 1.0f;
					}
				}
			}

			// A non-passive animation ends in a move. A passive one only hands the view back to
			// gameplay, refreshing the board if asked.
			if (m_animateDone) {
				if (m_animationPassive == false) {
					gameSpecificMakeMove(false);
					// If another animation is queued, it takes over and no message is sent yet.
					// Otherwise the activity is told which type finished.
					if (!gameSpecificGetNextAnimation())
					{
						mActivityHandler.sendMessage(mActivityHandler.obtainMessage(m_animationType));
						// When the top level deals with the end, the view stays in animating mode
						// until that code changes it.
						if (!mTopLevelDealsWithEndAnimation) {
							viewAccessMode = MODE_GAMEPLAY;
							postAnimationRefreshBoardState(false);
						}
					}
				} else {
					viewAccessMode = MODE_GAMEPLAY;
					if (mAutoRefreshAfterPassiveAnim) {
						refreshBoardState(false);
					}
				}
			} else {
				if (m_animationType == ANIMATION_MOVE) {
					// single move: eased shift and rotation
					double animationStep = 1.0;
					if (m_3d) {
						// In 3D the sine easing is applied twice, which gives a slower start and
						// end. The clamp below keeps the step at 1.0 if the result goes past 1.
						double xf = (Math.sin((Math.sin(factor * Math.PI - Math.PI / 2) + 1.0) / 2.0 * Math.PI - Math.PI / 2) + 1.0) / 2.0;

						if (xf < 0) xf = 0;
						if (xf > 0.5) xf += 0.001f;
						if (!(xf > 1)) animationStep = xf;
					} else {
						// Sine ease from 0 to 1. For example, factor 0.25 gives (sin(-π/4)+1)/2 ≈
						// 0.146, and 0.5 gives exactly 0.5.
						animationStep = (Math.sin(factor * Math.PI - Math.PI / 2) + 1.0) / 2.0;
					}
					int dx = (int) (m_animateMoveEndShiftX * animationStep);
					int dy = (int) (m_animateMoveEndShiftY * animationStep);
					int dr = (int) ((m_animateRotateEnd - m_animateRotateStart) * animationStep);
					boolean bRotate = (m_animateRotateEnd - m_animateRotateStart) != 0.0f;

					// Clamps the shift so the piece never goes past its end offset in either axis.
					if (Math.abs(dx) > Math.abs(m_animateMoveEndShiftX)) dx = m_animateMoveEndShiftX;
					if (Math.abs(dy) > Math.abs(m_animateMoveEndShiftY)) dy = m_animateMoveEndShiftY;

					setDragShift(m_animateMoveStartShiftX + dx, m_animateMoveStartShiftY + dy,
							m_animateRotateStart + dr, bRotate);
				} else {
					// Every animated square moves by its own animShiftX/Y, starting from zero and
					// using the shared eased fraction.
					if (m_animationType == ANIMATION_MOVE_MULTI) {
						double animationStep = (Math.sin(factor * Math.PI - Math.PI / 2) + 1.0) / 2.0;
						int i;
						for (i = 0; i < importantSquares.length; i++) {
							if (importantSquares[i].beingAnimated) {
								int dx = (int) (importantSquares[i].animShiftX * animationStep);
								int dy = (int) (importantSquares[i].animShiftY * animationStep);

								if (Math.abs(dx) > Math.abs(importantSquares[i].animShiftX))
									dx = importantSquares[i].animShiftX;
								if (Math.abs(dy) > Math.abs(importantSquares[i].animShiftY))
									dy = importantSquares[i].animShiftY;

								setDragShift_Single(importantSquares[i], dx, dy, true);
							}
						}
					} else {
						if (m_animationType == ANIMATION_MOVE_MULTI_OFFSET) {
							// each square starts later by its frame offset (in hundredths of the duration)
							boolean allAtEnds = true;

							int i;
							for (i = 0; i < importantSquares.length; i++) {
								if (importantSquares[i].beingAnimated) {
									// The offset is in hundredths of the duration. For example,
									// offset 20 at rawFactor 0.5 gives 0.3, so that square lags
									// behind the others.
									float animFactor = rawFactor - importantSquares[i].frameAnimOffset / 100.0f;
									if (animFactor < 0) animFactor = 0.0f;
									else {
										if (animFactor > 1.0f) animFactor = 1.0f;
									}
									if (animFactor < 1.0f) {
										allAtEnds = false;
									}
									double animationStep = (Math.sin(animFactor * Math.PI - Math.PI / 2) + 1.0) / 2.0;

									int dx = (int) (importantSquares[i].animShiftX * animationStep);
									int dy = (int) (importantSquares[i].animShiftY * animationStep);


									if (Math.abs(dx) > Math.abs(importantSquares[i].animShiftX))
										dx = importantSquares[i].animShiftX;
									if (Math.abs(dy) > Math.abs(importantSquares[i].animShiftY))
										dy = importantSquares[i].animShiftY;

									setDragShift_Single(importantSquares[i], dx, dy, true);
								}
							}
							// When all squares have landed, a zero duration lets the closing check
							// end the animation. Otherwise nowTime is set to 0 so that check
							// fails, and late squares can run past the nominal duration.
							if (allAtEnds) {
								m_animateTimeDuration = 0;
							} else {
								nowTime = 0;
							}
						} else {
							// Like the multi move, but each square's offset is added to its
							// animStartX/Y instead of to zero.
							if (m_animationType == ANIMATION_MOVE_MULTI_SHIFT) {
								double animationStep = (Math.sin(factor * Math.PI - Math.PI / 2) + 1.0) / 2.0;
								int i;
								for (i = 0; i < importantSquares.length; i++) {
									if (importantSquares[i].beingAnimated) {
										int dx = (int) (importantSquares[i].animShiftX * animationStep);
										int dy = (int) (importantSquares[i].animShiftY * animationStep);

										if (Math.abs(dx) > Math.abs(importantSquares[i].animShiftX))
											dx = importantSquares[i].animShiftX;
										if (Math.abs(dy) > Math.abs(importantSquares[i].animShiftY))
											dy = importantSquares[i].animShiftY;

										setDragShift_Single(importantSquares[i], importantSquares[i].animStartX + dx, importantSquares[i].animStartY + dy, true);
									}
								}
							} else {
								if (m_animationType == ANIMATION_MOVE_DROP) {
									// falling pieces: drop distance grows with the square of the frame count
									boolean allAtEnds = true;

									int i;
									for (i = 0; i < importantSquares.length; i++) {
										if (importantSquares[i].beingAnimated) {
											// Integer division by m_animationFrameTime, so the
											// frame time must be nonzero for this type and for
											// frame animations.
											int useFrame = (int) ((nowTime - m_animateTimeStart) / m_animationFrameTime);

											useFrame -= importantSquares[i].frameAnimOffset;
											if (useFrame < 0) useFrame = 0;

											float dropStep = useFrame * m_animateMoveDropSpeedScaler;
											// Squaring the step makes the fall speed up. With a
											// scaler of 2 at frame 5, the step is 10 and the drop
											// is 100 pixels.
											int dy = (int) (dropStep * dropStep);
											// Once the drop reaches the end offset, the square
											// snaps to it and is passed true. Squares still
											// falling are passed false.
											if (m_animateMoveStartShiftY + dy >= m_animateMoveEndShiftY) {
												dy = m_animateMoveEndShiftY;
												setDragShift_Single(importantSquares[i], m_animateMoveStartShiftX, dy, true);
											} else {
												allAtEnds = false;
												setDragShift_Single(importantSquares[i], m_animateMoveStartShiftX, m_animateMoveStartShiftY + dy, false);
											}
										}
									}
									if (allAtEnds) {
										m_animateTimeDuration = 0;
									}
								} else {
									if (m_animationType == ANIMATION_FRAME) {
										int i;
										for (i = 0; i < importantSquares.length; i++) {
											if (importantSquares[i].beingAnimated) {
												int useFrame = (int) ((nowTime - m_animateTimeStart) / m_animationFrameTime);

												useFrame += importantSquares[i].frameAnimOffset;
												// The square's frame offset moves it along the
												// drawable list. Frame indices outside the list
												// leave the square's current image as it is.
												if (useFrame >= 0 && useFrame < m_animateFrameDrawableIDs.length) {
													if (m_animateFrameType == ANIMATION_FRAME_BASE) {
														loadBaseImage(importantSquares[i].id, m_animateFrameDrawableIDs[useFrame], Bitmap.Config.ARGB_8888);
													} else {
														if (m_animateFrameType == ANIMATION_FRAME_HIGHLIGHT) {
															loadHighlightImage(importantSquares[i].id, m_animateFrameDrawableIDs[useFrame]);
														} else {
															loadFloaterImage(importantSquares[i].id, m_animateFrameDrawableIDs[useFrame], (short) 0, Bitmap.Config.ARGB_8888);
														}
													}
												}
											}
										}
									} else {
										if (m_animationType == ANIMATION_ALPHA) {
											int alphaDiff = m_animateAlphaEnd - m_animateAlphaStart;
											int alphaValue = (int) (factor * alphaDiff);
											// For example, start 0, end 255 and factor 0.25 give
											// 63 going forward, or 255 - 63 = 192 in reverse.
											short alphaValue0 = (short) (m_animateAlphaStart + (m_animationDirection == -1 ? alphaDiff - alphaValue : alphaValue));

											int i;
											for (i = 0; i < importantSquares.length; i++) {
												if (importantSquares[i].beingAnimated) {
													if (m_animateFrameType == ANIMATION_FRAME_BASE) {
														importantSquares[i].baseAlpha = alphaValue0;
													} else {
														if (m_animateFrameType == ANIMATION_FRAME_EXTRA) {
															importantSquares[i].extraAlpha = alphaValue0;
														} else {
															importantSquares[i].floaterAlpha = alphaValue0;
														}
													}
													invalidate(importantSquares[i].posX, importantSquares[i].posY, importantSquares[i].posX + importantSquares[i].sizeX, importantSquares[i].posY + importantSquares[i].sizeY);
												}
											}
										} else {
											if (m_animationType == ANIMATION_SCALE) {
												// Linear blend between the start and end scales,
												// with the same value given to every animated
												// square.
												float xScale = m_animateScaleStartX + ((m_animateScaleEndX - m_animateScaleStartX) * factor);
												float yScale = m_animateScaleStartY + ((m_animateScaleEndY - m_animateScaleStartY) * factor);
												int i;
												for (i = 0; i < importantSquares.length; i++) {
													if (importantSquares[i].beingAnimated) {
														importantSquares[i].scaleX = xScale;
														importantSquares[i].scaleY = yScale;
														invalidate(importantSquares[i].posX, importantSquares[i].posY, importantSquares[i].posX + importantSquares[i].sizeX, importantSquares[i].posY + importantSquares[i].sizeY);
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}

				// Pacing of the next tick is handed to the redraw handler with the frame time.
				// When the handler is null, nothing is requested here.
				if (mRedrawHandler != null) {
					mRedrawHandler.sleep(m_animationFrameTime);
				}
			}
			// For repeating types, the repeat block above has already moved the start time
			// forward, so this check only ends the animation once no restart is left.
			if (nowTime >= m_animateTimeStart + m_animateTimeDuration) {
				m_animateDone = true;
			}

		}


	}

        /**
         * Draws squares from startI up to but not including endI. A highlight is drawn only during
         * alpha animations, when highlights are on both in general and during animation, and when
         * the square's floater matches the highlighted id or the always flag is set. It goes under
         * the square's base image, which is drawn afterwards with its own baseAlpha. mPaint keeps
         * the last alpha set here.
         */
        protected void drawAnimatedHighlights(Canvas canvas, int startI, int endI)
        {
		int i;

		boolean showSelectedPieceMoveOnDragHighlight = getRenderHighlights();
		boolean showSelectedPieceMoveOnDragHighlight2 = getRenderHighlightsOnAnim() && showSelectedPieceMoveOnDragHighlight;
		boolean showSelectedPieceMoveOnDragHighlight3 = getRenderHighlightsAlways();
		boolean doAllHighlights = getIgnoreSelectedPieceForHighlights();

		for (i = startI; i < endI; i++)
		{
			// square id 11 is skipped here
			if (importantSquares[i].id != 11)
			{
				if ((importantSquares[i].floaterImageID >= 0)
					&& (importantSquares[i].beingAnimated || importantSquares[i].forceRenderLast)
				)
				{
					if (m_animationType == ANIMATION_ALPHA
						&& showSelectedPieceMoveOnDragHighlight2
						&& importantSquares[i].highlightImageID >= 0
						&& (importantSquares[i].floaterTypeID == mHighlightedID || showSelectedPieceMoveOnDragHighlight3)
					)
					{
						{
							// If no piece is selected and not every highlight is wanted, the
							// highlight is drawn at half opacity.
							if (mPieceSelected == false && !doAllHighlights)
							{
								mPaint.setAlpha(128);
							}
							else
							{
								mPaint.setAlpha(255);
							}
							if (m_3d)
							{
								canvas.drawBitmap(mBitmapArray[importantSquares[i].highlightImageID], get3DPieceMatrix(importantSquares[i], 0, 0, 0), mPaint);
							}
							else canvas.drawBitmap(mBitmapArray[importantSquares[i].highlightImageID],
								(float) importantSquares[i].posX, (float) importantSquares[i].posY, mPaint);
						}
					}
				}
				// Only beingAnimated counts here, so squares drawn just for forceRenderLast show
				// no base image.
				if (importantSquares[i].baseImageID >= 0 && importantSquares[i].beingAnimated)
				{
					mPaint.setAlpha(importantSquares[i].baseAlpha);
					if (m_3d)
					{
						canvas.drawBitmap(mBitmapArray[importantSquares[i].baseImageID], get3DPieceMatrix(importantSquares[i], 0, 0, 0), mPaint);
					}
					else canvas.drawBitmap(mBitmapArray[importantSquares[i].baseImageID],
							(float) importantSquares[i].posX, (float) importantSquares[i].posY, mPaint);
				}
			}
		}
	}

	/**
	 * Teardown order: animations and drag state first, then handlers, bitmaps and the timer. After
	 * that comes the AI thread, and last the pending activity messages. The timer task and handler
	 * are nulled, so stopTimer must run before them.
	 */
	@Override
	public void cleanUpGridBaseView()
	{
		clearAllDraggingAndAnimation();
		handlerCleanUp();
		clearAllBitmaps();
		stopTimer();
        mUpdateTimeTask = null;
        mTimerHandler = null;

        // The AI search is asked to stop before its thread is interrupted, and the thinking flag
        // is cleared last.
        if (m_currentAIThread != null)
        {
			forceAIStop();

            Thread currentThread = m_currentAIThread;
            m_currentAIThread = null;

            currentThread.interrupt();

            m_aiThinking = false;
        }
        
        // Removing every listed message code means none of them is handled after teardown. The
        // handler is then dropped, so later sends guarded by a null check do nothing.
        if (mActivityHandler != null)
        {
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
        	mActivityHandler.removeMessages(MESSAGE_CHESS_CPU_ACCEPTS);
        	mActivityHandler.removeMessages(MESSAGE_CHESS_CPU_REJECTS);
        	mActivityHandler.removeMessages(MESSAGE_CHESS_CPU_OFFERS_DRAW);
        	mActivityHandler.removeMessages(MESSAGE_CHESS_CPU_OFFERS_RESIGN);
        	mActivityHandler.removeMessages(MESSAGE_CHESS_PIECE_SFX_SLIDE);
        	mActivityHandler.removeMessages(MESSAGE_CHESS_ILLEGAL_MOVE);
        	mActivityHandler.removeMessages(MESSAGE_CHESS_SHOW_DEBUG_LEVEL_TOAST);
        	mActivityHandler.removeMessages(MESSAGE_CHESS_SHOW_960_CASTLE_POPUP);
            mActivityHandler.removeMessages(MESSAGE_CHESS_MOVE_PLAYED);
            mActivityHandler.removeMessages(MESSAGE_CHESS_MOVE_VIEWED);
        }
        mActivityHandler = null;

    }
    
    /**
     * Clears the tutor-moving flag, stops the teaching animation and hides it. The view's drawable
     * must be an AnimationDrawable or null, or the cast fails. The action-bar refresh is sent
     * whenever the image view exists, even without a drawable.
     */
    public void clearTeacherAnim()
    {
    	m_tutorMoving = false;
        if (m_thinkingAnim_Teach != null)
        {
	    	if (m_thinkingAnim_Teach.getAnimation() != null)
	    	{
	    		m_thinkingAnim_Teach.setAnimation(null);
	    	}
            final AnimationDrawable aniFrames = (AnimationDrawable) m_thinkingAnim_Teach.getDrawable();
            if (aniFrames != null)
            {
                aniFrames.stop();
                m_thinkingAnim_Teach.setVisibility(INVISIBLE);
            }
            if (mActivityHandler != null)
            {
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_REFRESH_ACTION_BAR));
            }
        }
    }

    /**
     * Commits a move held for confirmation: it records its time, makes the move and reports that
     * the move is complete. mActivityHandler must be non-null unless the game has ended.
     */
    public void confirmPlayMove()
	{
		// seconds spent on the move, rounded up, at least 1
		m_animateMoveInfo[3] = ((int) mTimeIntoMove + 999) / 1000;
		// Rounds up to at least one second. For example, 1500 ms gives (1500+999)/1000 = 2, 1000
		// ms gives 1, and 0 ms gives 0, which is raised to 1.
		if (m_animateMoveInfo[3] < 1) m_animateMoveInfo[3] = 1;

		m_moveNeedsConfirming = false;
		gameSpecificMakeMove(false);
		{
			// No move-complete message is sent once the game is over.
			if (!isGameOver())
			{
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_ANIMATION_COMPLETE_MOVE));
			}
		}
	}

}
