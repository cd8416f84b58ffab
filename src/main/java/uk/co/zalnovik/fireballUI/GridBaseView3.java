package uk.co.zalnovik.fireballUI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

// Base class for grid-based game board, with common utilities for drawing, dragging and animating pieces.
public abstract class GridBaseView3 extends View
{
	/////////////////////////////////////////////////
	// public member constants
	
	public final static int MODE_GAMEPLAY = 0;
	public final static int MODE_ANIMATING = 1;
	public final static int MODE_LOCKED = 2;
	
	public final static int FRAMES_OF_PIECE_ANIM = 15;

	public final static int INVALID_POINTER_ID = -1;

	// UI message types
	public final static int MESSAGE_ANIMATION_COMPLETE_MOVE = 0;
	public final static int MESSAGE_ANIMATION_COMPLETE_FRAME = 1;
	public final static int MESSAGE_ANIMATION_COMPLETE_ALPHA = 2;
	public final static int MESSAGE_ANIMATION_COMPLETE_CUSTOM = 3;
	public final static int MESSAGE_ANIMATION_COMPLETE_MOVE_DROP = 4;
	public final static int MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI = 5;
	public final static int MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI_SHIFT = 6;
	public final static int MESSAGE_ANIMATION_COMPLETE_SCALE = 7;
	public final static int MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI_OFFSET = 8;

	public final static int MESSAGE_REFRESH = 5;

	// animation types
	public final static int ANIMATION_MOVE = 0;
	public final static int ANIMATION_FRAME = 1;
	public final static int ANIMATION_ALPHA = 2;
	public final static int ANIMATION_CUSTOM = 3;		// animation handled by child control
	public final static int ANIMATION_MOVE_DROP = 4;
	public final static int ANIMATION_MOVE_MULTI = 5;
	public final static int ANIMATION_MOVE_MULTI_SHIFT = 6;
	public final static int ANIMATION_SCALE = 7;
	public final static int ANIMATION_MOVE_MULTI_OFFSET = 8;
	
	public final static int ANIMATION_FRAME_FLOATER = 0;
	public final static int ANIMATION_FRAME_BASE = 1;
	public final static int ANIMATION_FRAME_HIGHLIGHT = 2;
	public final static int ANIMATION_FRAME_EXTRA = 3;

	/////////////////////////////////////////////////
	// protected member variables

	protected Handler mActivityHandler;
	
	// current position of selected item
	protected short mDragStartX, mDragStartY;
	// selection offsets from top left of square as % of square width
	protected short m_selectionPctX, m_selectionPctY;
	// offset from closest square, as established by getSquareFromPointer_Clostest()
	protected int m_relativeX_Closest, m_relativeY_Closest;
	protected boolean mRotate90Degrees;

	/////////////////////////////////////////////////
	// public member variables

	// current piece highlight type, or -1
	public short mHighlightedID = -1;
	
	/////////////////////////////////////////////////
	// protected memeber variables
	
	// true while a piece is selected
	protected boolean mPieceSelected = false;
	// if true, pieces are selected by floater type rather than by square id
	protected boolean mFloaterTypeBasedMovement = false;
	
	protected int mActivePointerId = INVALID_POINTER_ID;
	protected int m_movesMadeThisDrag = 0;
	protected long m_animationFrameTime = 20;
	// if > MODE_GAMEPLAY, do not process pointer input
	public int viewAccessMode = MODE_GAMEPLAY;
	protected boolean mViewInitialised = false;
	// width and height of control
	protected int mControlWidth = 0;
	protected int mControlHeight = 0;
	protected short mCurrentPointerX = 0;
	protected short mCurrentPointerY = 0;
	protected long mCurrentPointerTime = 0;
	protected float mCurrentPointerPressure = 0;
	protected long mPointerDownTime = 0;
	protected long mPointerUpTime = 0;
	protected boolean mDraggingAllowed = true;
	protected boolean mKeepSelectionAfterPointerPress = false;
	protected boolean mTouchBooleanOnConsume = true;
	protected boolean mAutoRefreshAfterPassiveAnim = false;
	protected boolean mTopLevelDealsWithEndAnimation = false;
	// board aggregate width and height in pixels
	protected int mGridWidth = 0;
	protected int mGridHeight = 0;
	// current bitmap count
	protected short mBitmapCount = 0;
	// table of stored drawables
	protected Bitmap[] mBitmapArray = new Bitmap[getMaxBitmaps()];
	// reference table for stored drawables
	protected int[] mDrawableRefArray = new int[getMaxBitmaps()];
	// type of square
	protected short[] mSquareTypeRefArray = new short[getMaxBitmaps()];
	// background image of complete grid
	protected Bitmap mBitmapBackground = null;
	protected Bitmap mBitmapBackground2 = null;
	protected Bitmap mBitmapForeground = null;
	// board data
	protected GridSquareBase[][] gridDefinition;
	// list of squares with states other than default
	protected GridSquareBase[] importantSquares;
	// time when current animation started
	protected long m_animateTimeStart;
	// duration of current animation
	protected long m_animateTimeDuration;
	// total repeats; -1 is infinite
	protected int m_animateFrameRepeats;
	protected boolean m_animationPassive;
	// move, frame.
	protected int m_animationType;
	protected float m_animateRotateStart;
	protected float m_animateRotateEnd;
	protected int m_animateMoveStartShiftX;
	protected int m_animateMoveStartShiftY;
	protected int m_animateMoveEndShiftX;
	protected int m_animateMoveEndShiftY;
	protected int[] m_animateFrameDrawableIDs;
	// direction, used for frame reversal animation
	protected int m_animationDirection;
	// floater, base, highlight or extra
	protected int m_animateFrameType;
	protected int m_animateAlphaStart;
	protected int m_animateAlphaEnd;
	protected float m_animateScaleStartX;
	protected float m_animateScaleStartY;
	protected float m_animateScaleEndX;
	protected float m_animateScaleEndY;
	// set to true when current animation finishes
	protected boolean m_animateDone;
	protected float m_animateMoveDropSpeedScaler;
	// paint used for drawing bitmaps
	protected final Paint mPaint;
	// handler driving animation updates
	protected GridBaseView3.RefreshHandler mRedrawHandler;
	// has keyboard focus
	protected boolean mHasFocus;

	/////////////////////////////////////////////////
	// constructors
	
	public GridBaseView3(Context context)
	{
		super(context);
		mPaint = new Paint();
		// create animation handler
		mRedrawHandler = new GridBaseView3.RefreshHandler();
	}

	public GridBaseView3(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mPaint = new Paint();
		// create animation handler
		mRedrawHandler = new GridBaseView3.RefreshHandler();
	}

	public GridBaseView3(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mPaint = new Paint();
		// create animation handler
		mRedrawHandler = new GridBaseView3.RefreshHandler();
	}

	/////////////////////////////////////////////////
	// public

	public void InitGridBaseView(Handler activityHandler)
	{
		// store reference to the activity main handler
		mActivityHandler = activityHandler;
	}

    public void animationUpdate()
    {
    	if (viewAccessMode == MODE_ANIMATING || (viewAccessMode == MODE_GAMEPLAY && m_animationPassive))
		{
			long timenow = SystemClock.uptimeMillis();
			// progress without clamping, used by offset animations
			float rawPct = (float)(timenow-m_animateTimeStart)/(float)m_animateTimeDuration;
			float pct = rawPct;
			if (pct > 1.0f) pct = 1.0f;	// don't go over 100%
			// check if current animation has finished - moves are handled by game move processor
			if (timenow >= m_animateTimeStart + m_animateTimeDuration && m_animationType != ANIMATION_MOVE && m_animationType != ANIMATION_MOVE_MULTI)
    		{
				// cycle throug animation
				boolean loop = false;
				// A repeat count of -1 loops forever. A positive count is used up one pass at a
				// time, and zero lets the animation finish.
				if (m_animateFrameRepeats == -1)
					loop = true;
				if (m_animateFrameRepeats > 0)
				{
					m_animateFrameRepeats--;
					loop = true;
				}
				if (loop)
				{
					m_animateDone = false;
					m_animateTimeStart = timenow;
					// Flipping the direction on every repeat makes the alpha animation run back
					// and forth, so a fade becomes a pulse. The other animation types ignore the
					// direction.
					m_animationDirection = -m_animationDirection;
					timenow = SystemClock.uptimeMillis();
					pct = (float)(timenow-m_animateTimeStart)/(float)m_animateTimeDuration;
					if (pct > 1.0f) pct = 1.0f;	// don't go over 100%
				}
    		}
			// m_animateDone is set at the end of the previous update, so the finishing branch runs
			// one frame after the time ran out. That final frame has already drawn the end state.
			if (m_animateDone)
			{
				// if animation part of game move, make the move before returning to gameplay
				if (!m_animationPassive)
				{
					// A non-passive animation belongs to a game move. The move is applied first,
					// and then the subclass may chain another animation. The activity is only told
					// that the animation is complete when no further animation follows.
					gameSpecificMakeMove(false);
					if (!gameSpecificGetNextAnimation())
					{
						// pass control back to activity now, so it can update game labels etc
						mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_ANIMATION_COMPLETE_MOVE+m_animationType));
						// When the top level handles the end of the animation, the view stays in
						// MODE_ANIMATING, and input stays blocked until that code changes the
						// mode.
						if (!mTopLevelDealsWithEndAnimation)
						{
							// return to gameplay mode
							viewAccessMode = MODE_GAMEPLAY;
							postAnimationRefreshBoardState(false);
						}
					}
				}
				else
				{
					// return to gameplay mode
					viewAccessMode = MODE_GAMEPLAY;
					if (mAutoRefreshAfterPassiveAnim)
						refreshBoardState(false);
				}
    		}
			else
			{
				// if current animation incomplete, do animation step
				if (m_animationType == ANIMATION_MOVE)
				{
					// move from x to y
					double sinpct = Math.sin(pct*Math.PI-(Math.PI/2));
					sinpct = (sinpct+1)/2;
					int xshift = (int)((float)m_animateMoveEndShiftX*sinpct);
					int yshift = (int)((float)m_animateMoveEndShiftY*sinpct);
					// The rotation is eased with the same curve and truncated to whole degrees
					// before being added to the start angle.
					int rshift = (int)((m_animateRotateEnd-m_animateRotateStart)*sinpct);
					boolean rotate = false;
					if (m_animateRotateEnd-m_animateRotateStart != 0)
						rotate = true;	// only flag rotation when there is a rotation range
					// protect against overflow
					if (Math.abs(xshift) > Math.abs(m_animateMoveEndShiftX))
						xshift = m_animateMoveEndShiftX;
					if (Math.abs(yshift) > Math.abs(m_animateMoveEndShiftY))
						yshift = m_animateMoveEndShiftY;
					// Every square marked beingAnimated is moved by the same shift. The start
					// shift is a fixed offset added to the eased part.
					setDragShift(m_animateMoveStartShiftX+xshift, m_animateMoveStartShiftY+yshift, m_animateRotateStart+rshift, rotate);
				}
				else if (m_animationType == ANIMATION_MOVE_MULTI)
				{
					double sinpct = Math.sin(pct*Math.PI-(Math.PI/2));
					sinpct = (sinpct+1)/2;
					// Each animating square follows its own animShiftX/Y on a shared eased curve.
					// The shift is relative to the square's own position.
					for (int i = 0; i < importantSquares.length; i++)
					{
						if (importantSquares[i].beingAnimated)
						{
							int xshift = (int)((float)importantSquares[i].animShiftX*sinpct);
							int yshift = (int)((float)importantSquares[i].animShiftY*sinpct);
							// protect against overflow
							if (Math.abs(xshift) > Math.abs(importantSquares[i].animShiftX))
								xshift = importantSquares[i].animShiftX;
							if (Math.abs(yshift) > Math.abs(importantSquares[i].animShiftY))
								yshift = importantSquares[i].animShiftY;
							setDragShift_Single(importantSquares[i], xshift, yshift, true);
						}
					}
				}
				else if (m_animationType == ANIMATION_MOVE_MULTI_SHIFT)
				{
					double sinpct = Math.sin(pct*Math.PI-(Math.PI/2));
					sinpct = (sinpct+1)/2;
					for (int i = 0; i < importantSquares.length; i++)
					{
						if (importantSquares[i].beingAnimated)
						{
							int xshift = (int)((float)importantSquares[i].animShiftX*sinpct);
							int yshift = (int)((float)importantSquares[i].animShiftY*sinpct);
							// protect against overflow
							if (Math.abs(xshift) > Math.abs(importantSquares[i].animShiftX))
								xshift = importantSquares[i].animShiftX;
							if (Math.abs(yshift) > Math.abs(importantSquares[i].animShiftY))
								yshift = importantSquares[i].animShiftY;
							// Unlike MOVE_MULTI, the eased shift is added to animStartX/Y.
							// setBeingAnimated_FromTo_Reverse sets those to an offset, so the
							// piece starts away from its square and slides back to it.
							setDragShift_Single(importantSquares[i], xshift + importantSquares[i].animStartX, yshift + importantSquares[i].animStartY, true);
						}
					}
				}
				else if (m_animationType == ANIMATION_MOVE_MULTI_OFFSET)
				{
					boolean allDone = true;
					for (int i = 0; i < importantSquares.length; i++)
					{
						if (importantSquares[i].beingAnimated)
						{
							// delay each mover by its offset, given as a percentage of the animation duration
							float tempPct = rawPct-(float)importantSquares[i].frameAnimOffset/100f;
							if (tempPct < 0)
								tempPct = 0f;
							else if (tempPct > 1f)
								tempPct = 1f;
							// any mover still on its way keeps the animation running
							if (tempPct < 1f)
								allDone = false;
							double sinpct = Math.sin(tempPct*Math.PI-(Math.PI/2));
							sinpct = (sinpct+1)/2;
							// process offset animation for each animating mover
							int xshift = (int)((float)importantSquares[i].animShiftX*sinpct);
							int yshift = (int)((float)importantSquares[i].animShiftY*sinpct);
							// protect against overflow
							if (Math.abs(xshift) > Math.abs(importantSquares[i].animShiftX))
								xshift = importantSquares[i].animShiftX;
							if (Math.abs(yshift) > Math.abs(importantSquares[i].animShiftY))
								yshift = importantSquares[i].animShiftY;
							setDragShift_Single(importantSquares[i], xshift, yshift, true);
						}
					}
					// end the animation once every mover is complete, otherwise keep it running
					if (allDone)
					{
						m_animateTimeDuration = 0;
					}
					else
					{
						timenow = 0;
					}
				}
				else if (m_animationType == ANIMATION_MOVE_DROP)
				{
					// gravity
					boolean moveFinished = true;
					for (int i = 0; i < importantSquares.length; i++)
					{
						if (importantSquares[i].beingAnimated)
						{
							// get base offset of current frame
							int variation = (int)((timenow-m_animateTimeStart)/m_animationFrameTime);
							// subtract delay amount from repeats
							variation -= importantSquares[i].frameAnimOffset;
							if (variation < 0)
								variation = 0;
							// Squaring the scaled frame count makes the distance grow
							// quadratically, like falling under gravity. With a scaler of 2 at
							// frame 5, the dropper has fallen (5*2)^2 = 100 px from the start.
							float sqrVar = (float)variation*m_animateMoveDropSpeedScaler;
							// get square of frame count to make velocity increase over frames
							sqrVar *= sqrVar;
							// The end shift is treated as the bottom of the fall. Once the fall
							// reaches it, the square is pinned there exactly, so it cannot
							// overshoot.
							if ((float)m_animateMoveStartShiftY+sqrVar >= (float)m_animateMoveEndShiftY)
							{
								// clamp to end position
								setDragShift_Single(importantSquares[i], m_animateMoveStartShiftX, m_animateMoveEndShiftY, true);
							}
							else
							{
								moveFinished = false;
								// add start for offset along drop line
								setDragShift_Single(importantSquares[i], m_animateMoveStartShiftX, (int)sqrVar+m_animateMoveStartShiftY, false);
							}
						}
					}
					// set drop animation finished when all droppers finish
					if (moveFinished)
					{
						m_animateTimeDuration = 0;
					}
				}
				else if (m_animationType == ANIMATION_FRAME)
				{
					// set current floater image
					for (int i = 0; i < importantSquares.length; i++)
					{
						if (importantSquares[i].beingAnimated)
						{
							// Frame index is the elapsed frames plus a per-square offset. A
							// negative offset makes that square start later. Indexes outside the
							// ID table leave its current image in place.
							int variation = (int)((timenow-m_animateTimeStart)/m_animationFrameTime);
							variation += importantSquares[i].frameAnimOffset;
							if (variation >= 0 && variation < m_animateFrameDrawableIDs.length)
							{
								if (m_animateFrameType == ANIMATION_FRAME_BASE)
									loadBaseImage(importantSquares[i].id, m_animateFrameDrawableIDs[variation], Bitmap.Config.ARGB_8888);
								else if (m_animateFrameType == ANIMATION_FRAME_HIGHLIGHT)
									loadHighlightImage(importantSquares[i].id, m_animateFrameDrawableIDs[variation]);
								else
									loadFloaterImage(importantSquares[i].id, m_animateFrameDrawableIDs[variation], importantSquares[i].floaterTypeID, Bitmap.Config.ARGB_8888);
							}
						}
					}
				}
				else if (m_animationType == ANIMATION_ALPHA)
				{
					// alpha transition period
					float alphaRange = (float)(m_animateAlphaEnd-m_animateAlphaStart);
					// Linear, not eased. On a reverse pass the step is mirrored. For example, 0 to
					// 255 at pct 0.4 gives a step of 102, and 255-102 = 153 on the way back. The
					// start alpha is added last.
					int alphaStep = (int)(alphaRange*pct);
					short alpha = (short)(m_animationDirection==-1?(int)alphaRange-alphaStep:alphaStep);
					alpha = (short)(m_animateAlphaStart + alpha);
					// set for all animating squares
					for (int i = 0; i < importantSquares.length; i++)
					{
						if (importantSquares[i].beingAnimated)
						{
							// set alpha to current step of animation
							if (m_animateFrameType == ANIMATION_FRAME_BASE)
								importantSquares[i].baseAlpha = alpha;
							else if (m_animateFrameType == ANIMATION_FRAME_EXTRA)
								importantSquares[i].extraAlpha = alpha;
							else
								importantSquares[i].floaterAlpha = alpha;
							// Only the square's own bounds are invalidated. Alpha changes do not
							// move the square.
							invalidate(importantSquares[i].posX, importantSquares[i].posY, importantSquares[i].posX+importantSquares[i].sizeX, importantSquares[i].posY+importantSquares[i].sizeY);
						}
					}
				}
				else if (m_animationType == ANIMATION_SCALE)
				{
					float scaleRangeX = (m_animateScaleEndX-m_animateScaleStartX);
					float scaleRangeY = (m_animateScaleEndY-m_animateScaleStartY);
					// Linear scale between the start and end factors. The factors are applied
					// around each square's centre in onDraw.
					float scaleX = (pct*scaleRangeX+m_animateScaleStartX);
					float scaleY = (pct*scaleRangeY+m_animateScaleStartY);
					// set for all animating squares
					for (int i = 0; i < importantSquares.length; i++)
					{
						if (importantSquares[i].beingAnimated)
						{
							importantSquares[i].scaleX = scaleX;
							importantSquares[i].scaleY = scaleY;
							invalidate(importantSquares[i].posX, importantSquares[i].posY, importantSquares[i].posX+importantSquares[i].sizeX, importantSquares[i].posY+importantSquares[i].sizeY);
						}
					}
				}
				// schedule the next cycle of animation
				if (mRedrawHandler != null)
					mRedrawHandler.sleep(m_animationFrameTime);
			}
			// mark the animation finished once its time has elapsed
			if (timenow >= m_animateTimeStart + m_animateTimeDuration)
				m_animateDone = true;
		}
    }
	
	/**
	 * Teardown order: stop drags and queued animation steps, drop the handler, and then recycle
	 * the bitmaps, so no queued step can draw with recycled bitmaps. After this, animation calls
	 * skip scheduling because the handler is null.
	 */
	public void cleanUpGridBaseView()
	{
		// cancel the animation handler
		clearAllDraggingAndAnimation();
		// clear the handler
		handlerCleanUp();
		// free bitmap cache
		clearAllBitmaps();
		// clear reference to the activity handler
		mActivityHandler = null;
	}

	/**
	 * Clears all currently loaded bitmaps
	 */
	public void clearAllBitmaps()
	{
		// clear all bitmaps
		if (mBitmapBackground != null)
		{
			// Recycled bitmaps must not be drawn again. The field is nulled so the one-time
			// loaders will build a new bitmap.
			mBitmapBackground.recycle();
			mBitmapBackground = null;
		}
		if (mBitmapBackground2 != null)
		{
			mBitmapBackground2.recycle();
			mBitmapBackground2 = null;
		}
		if (mBitmapForeground != null)
		{
			mBitmapForeground.recycle();
			mBitmapForeground = null;
		}
		// Resetting the count lets getBitmapIndex reuse slots from 0. Any image index still stored
		// in a square then refers to whatever bitmap is cached in that slot next.
		mBitmapCount = 0;
		for (int i = 0; i < getMaxBitmaps(); i++)
		{
			if (mBitmapArray[i] != null)
			{
				mBitmapArray[i].recycle();
				mBitmapArray[i] = null;
				// -1 marks the slot as free in the lookup by resource ID.
				mDrawableRefArray[i] = -1;
				mSquareTypeRefArray[i] = -1;
			}
		}
	}
	
	/**
	 * Also resets any drag or animation shift on every square. Squares that had a shift or were
	 * animating are flagged for rendering, so their old position is repainted.
	 */
	public void clearAllDraggingAndAnimation()
	{
		// cancel pending animation messages
		if (mRedrawHandler != null)
			mRedrawHandler.removeCallbacksAndMessages(null);
		// reset piece selection state
		m_movesMadeThisDrag = 0;
		mPieceSelected = false;
		// reset all grid squares that may be being animated
		for (int i = 0; i < gridDefinition.length; i++)
		{
			for (int j = 0; j < gridDefinition[i].length; j++)
			{
				if (gridDefinition[i][j].beingAnimated || 
					gridDefinition[i][j].floaterShiftX != 0 ||
					gridDefinition[i][j].floaterShiftY != 0)
					gridDefinition[i][j].needsRendering = true;
				gridDefinition[i][j].beingAnimated = false;
				gridDefinition[i][j].floaterShiftX = 0;
				gridDefinition[i][j].floaterShiftY = 0;
				gridDefinition[i][j].floaterRotation = 0;
			}
		}
		invalidate();
	}
	
	/**
	 * Only clears the flags. Shifts and rotations stay as they are, and nothing is invalidated.
	 */
	public void clearBeingAnimated()
	{
		for (int i = 0; i < gridDefinition.length; i++)
		{
			for (int j = 0; j < gridDefinition[i].length; j++)
			{
				gridDefinition[i][j].beingAnimated = false;
			}
		}
	}
	
	// clear temporary data of every square and redraw it
	public void clearGridSquareTempData()
	{
		for (int i = 0; i < gridDefinition.length; i++)
		{
			for (int j = 0; j < gridDefinition[i].length; j++)
			{
				GridSquareBase square = gridDefinition[i][j];
				square.clearGridSquare_Temporary();
				invalidate(square.posX, square.posY, square.posX+square.sizeX, square.posY+square.sizeY);
			}
		}
	}
	
	/**
	 * squareIDs decides the row count and the length of each row. squareData1 and squareData2 must
	 * be at least that large in every row. Row i becomes y and column j becomes x in each square.
	 */
	public void defineGrid(short[][] squareIDs, short[][] squareData1, short[][] squareData2)
	{
		gridDefinition = new GridSquareBase[squareIDs.length][];
		// allocate a row for each line specified
		for (int i = 0; i < squareIDs.length; i++)
			gridDefinition[i] = new GridSquareBase[squareIDs[i].length];
		// store data
		for (int i = 0; i < squareIDs.length; i++)
		{
			for (int j = 0; j < squareIDs[i].length; j++)
			{
				gridDefinition[i][j] = new GridSquareBase(squareIDs[i][j], (short)j, (short)i, squareData1[i][j], squareData2[i][j]);
			}
		}
	}
	
	public abstract int gameSpecificDragFunction(short xPos, short yPos);
	
	public abstract int gameSpecificFinishDrag(short xPos, short yPos);
	
	public abstract boolean gameSpecificGetNextAnimation();
	
	public abstract boolean gameSpecificIsLegalDragTarget(int targetID);
	
	public abstract boolean gameSpecificMakeMove(boolean passiveAnim);
	
	// create if not found and return index in table
	public int getBitmapIndex(int xSize, int ySize, int resID)
	{
		int index = -1;
		// check if it's in the cache already
		for (int i = 0; i < mBitmapCount; i++)
		{
			if (mDrawableRefArray[i] == resID)
			{
				return i;
			}
		}
		if (mBitmapCount < getMaxBitmaps())
		{
			// not found, draw and add to cache
			Drawable loadedImage = getContext().getResources().getDrawable(resID);
			Bitmap newResource = Bitmap.createBitmap(xSize, ySize, Bitmap.Config.ARGB_8888);
			Canvas resultCanvas = new Canvas(newResource);
			loadedImage.setBounds(0, 0, xSize, ySize);
			loadedImage.draw(resultCanvas);
			mBitmapArray[mBitmapCount] = newResource;
			mDrawableRefArray[mBitmapCount] = resID;
			index = mBitmapCount;
			mBitmapCount++;
		}
		else
		{
			// max bitmap count too small
			assert(false);
		}
		return index;
	}
	
	// create if not found and return index, sized to the square
	public int getBitmapIndex(int squareID, int resID, Bitmap.Config bitmapQuality, boolean extraImage, boolean customSize)
	{
		int index = -1;
		// check if it's in the cache already
		for (int i = 0; i < mBitmapCount; i++)
		{
			if (mDrawableRefArray[i] == resID)
			{
				return i;
			}
		}
		if (mBitmapCount < getMaxBitmaps())
		{
			// not found, draw and add to cache
			GridSquareBase square = getSquare(squareID);
			if (square != null)
			{
				Drawable loadedImage = getContext().getResources().getDrawable(resID);
				short xSize = square.sizeX;
				short ySize = square.sizeY;
				if (extraImage)
				{
					xSize = square.extraSizeX;
					ySize = square.extraSizeY;
				}
				else if (customSize)
				{
					xSize = square.customSizeX;
					ySize = square.customSizeY;
				}
				Bitmap newResource = Bitmap.createBitmap(xSize, ySize, bitmapQuality);
				Canvas resultCanvas = new Canvas(newResource);
				loadedImage.setBounds(0, 0, xSize, ySize);
				loadedImage.draw(resultCanvas);
				mBitmapArray[mBitmapCount] = newResource;
				mDrawableRefArray[mBitmapCount] = resID;
				index = mBitmapCount;
				mBitmapCount++;
			}
		}
		else
		{
			// max bitmap count too small
			assert(false);
		}
		return index;
	}
	
	// create from a supplied bitmap and add to cache
	public int getBitmapIndex_Custom(int squareID, int resID, boolean extraImage, Bitmap sourceImage)
	{
		int index = -1;
		// check if it's in the cache already
		for (int i = 0; i < mBitmapCount; i++)
		{
			if (mDrawableRefArray[i] == resID)
			{
				return i;
			}
		}
		if (mBitmapCount < getMaxBitmaps())
		{
			// not found, draw and add to cache
			GridSquareBase square = getSquare(squareID);
			if (square != null)
			{
				short xSize = square.sizeX;
				short ySize = square.sizeY;
				if (extraImage)
				{
					xSize = square.extraSizeX;
					ySize = square.extraSizeY;
				}
				// perform aspect-preserving resize
				float asp = (float)sourceImage.getWidth()/(float)sourceImage.getHeight();
				Bitmap targetImage = null;
				if (asp > (float)xSize/(float)ySize)
				{
					// scale and crop left/right
					targetImage = Bitmap.createScaledBitmap(sourceImage, (int)((float)ySize*asp), ySize, false);
					int xoffset = (((int)((float)ySize*asp)-xSize)/2);
					// Rounding can make the scaled width fall short of the target, which gives a
					// negative offset. It is clamped to 0.
					if (xoffset <= 0)
						xoffset = 0;
					targetImage = Bitmap.createBitmap(targetImage, xoffset, 0, xSize, ySize, null, false);
				}
				else
				{
					// scale and crop top/bottom
					targetImage = Bitmap.createScaledBitmap(sourceImage, xSize, (int)((float)xSize/asp), false);
					int yoffset = (((int)((float)xSize/asp)-ySize)/2);
					if (yoffset <= 0)
						yoffset = 0;
					targetImage = Bitmap.createBitmap(targetImage, 0, yoffset, xSize, ySize, null, false);
				}
				mBitmapArray[mBitmapCount] = targetImage;
				mDrawableRefArray[mBitmapCount] = resID;
				index = mBitmapCount;
				mBitmapCount++;
			}
		}
		else
		{
			// max bitmap count too small
			assert(false);
		}
		return index;
	}
	
	// return true to draw highlights at full alpha even when no piece is selected
	public boolean getIgnoreSelectedPieceForHighlights()
	{
		return false;
	}
	
	public abstract int getMaxBitmaps();
	
	// by default render highlights only when not in touch mode and focused; override to change behavior
	public boolean getRenderHighlights()
	{
		// Highlights mark keyboard or trackball focus, so they are hidden in touch mode and
		// whenever the view lacks focus.
		return (isInTouchMode() || !mHasFocus)?false:true;
	}
	
	// return true if highlights should appear at all times on highlighted pieces
	public boolean getRenderHighlightsAlways()
	{
		return false;
	}
	
	// return true if highlights should be rendered after other floaters
	public boolean getRenderHighlightsLast()
	{
		return false;
	}
	
	public boolean getRenderHighlightsOnAnim()
	{
		return false;
	}
	
	// find square by id
	public GridSquareBase getSquare(int id)
	{
		for (int i = 0; i < gridDefinition.length; i++)
		{
			for (int j = 0; j < gridDefinition[i].length; j++)
			{
				if (gridDefinition[i][j].id == id)
				{
					return gridDefinition[i][j];
				}
			}
		}			
		return null;
	}
	
	// get square from grid coordinates
	public GridSquareBase getSquareFromGridPos(int xpos, int ypos)
	{
		// Rows can differ in length, so the column is checked against the row it is in. Returns
		// null when either coordinate is outside the grid.
		if (ypos >= gridDefinition.length)
			return null;
		if (ypos < 0)
			return null;
		if (xpos >= gridDefinition[ypos].length)
			return null;
		if (xpos < 0)
			return null;
		return gridDefinition[ypos][xpos];			
	}
	
	// returns square from screen coordinates and sets global variables with position relative to square
	public GridSquareBase getSquareFromPointer(short pointerX, short pointerY)
	{
		// The percentages are reset first, so a miss leaves them at 0 and not at values from an
		// earlier hit.
		m_selectionPctX = 0;
		m_selectionPctY = 0;
		// find the piece the user clicked on
		for (int i = 0; i < gridDefinition.length; i++)
		{
			for (int j = 0; j < gridDefinition[i].length; j++)
			{
				if (pointerX >= gridDefinition[i][j].posX && pointerX < gridDefinition[i][j].posX+gridDefinition[i][j].sizeX)
				{
					if (pointerY >= gridDefinition[i][j].posY && pointerY < gridDefinition[i][j].posY+gridDefinition[i][j].sizeY)
					{
						int targX = pointerX - gridDefinition[i][j].posX;
						int targY = pointerY - gridDefinition[i][j].posY;
						// Hit position as a whole percentage of the square size. A pointer 30 px
						// into a 60 px square gives 50.
						m_selectionPctX = (short)((targX*100)/gridDefinition[i][j].sizeX);
						m_selectionPctY = (short)((targY*100)/gridDefinition[i][j].sizeY);
						return gridDefinition[i][j];		
					}
				}
			}
		}
		return null;
	}

	// returns nearest square from screen coordinates and sets global variables with position relative to square
	public GridSquareBase getSquareFromPointer_Clostest(short pointerX, short pointerY)
	{
		long leastDistance = 99999999;
		GridSquareBase returnValue = gridDefinition[0][0];
		m_relativeX_Closest = 0;
		m_relativeY_Closest = 0;
		// find the piece the user clicked on
		for (int i = 0; i < gridDefinition.length; i++)
		{
			for (int j = 0; j < gridDefinition[i].length; j++)
			{
				GridSquareBase sq = gridDefinition[i][j];
				int targX = sq.posX+sq.sizeX/2 - pointerX;
				int targY = sq.posY+sq.sizeY/2 - pointerY;
				// The squared distance is enough for comparing, so no square root is taken.
				long newDistance = targX*targX + targY*targY;
				if (newDistance < leastDistance)
				{
					leastDistance = newDistance;
					m_relativeX_Closest = targX;
					m_relativeY_Closest = targY;
					returnValue = gridDefinition[i][j];
				}
			}
		}
		return returnValue;
	}
	
	// get square from table of important squares, using floater type as identifier
	public GridSquareBase getSquareOfFloaterID(short floaterID)
	{
		// find table entry for the specified square
		for (int i = 0; i < importantSquares.length; i++)
		{
			if (importantSquares[i].floaterTypeID == floaterID)
			{
				return importantSquares[i];
			}
		}				
		return null;
	}
	
	// get square from table of important squares, using square ID as identifier
	public GridSquareBase getSquareOfSquareID(short squareID)
	{
		// find table entry for the specified square
		for (int i = 0; i < importantSquares.length; i++)
		{
			if (importantSquares[i].id == squareID)
			{
				return importantSquares[i];
			}
		}				
		return null;
	}
	
	// stop the animation handler
	public void handlerCleanUp()
	{
		if (mRedrawHandler != null)
		{
			// clear handler messages
			mRedrawHandler.removeCallbacksAndMessages(null);
			mRedrawHandler = null;
		}
	}
	
	// return true to ignore touch input once the game is over
	public boolean inputNotAllowInEndGame()
	{
		return true;
	}
	
	public abstract boolean isGameOver();

	/**
	 * Built only once. Call clearAllBitmaps first to rebuild at a new size. When rotated, the
	 * bitmap is grid height by grid width.
	 */
	public void loadBackground2Image(int drawableLoadID)
	{
		// one time background load
		if (mBitmapBackground2 == null)
		{
			// create a canvas and draw background on it, first scaling
			Drawable loadedImage = getContext().getResources().getDrawable(drawableLoadID);
			if (mRotate90Degrees)
			{
				mBitmapBackground2 = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
				Canvas backCanvas = new Canvas(mBitmapBackground2);
				loadedImage.setBounds(0, 0, mGridHeight, mGridWidth);
				loadedImage.draw(backCanvas);
			}
			else
			{
				mBitmapBackground2 = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
				Canvas backCanvas = new Canvas(mBitmapBackground2);
				loadedImage.setBounds(0, 0, mGridWidth, mGridHeight);
				loadedImage.draw(backCanvas);
			}
		}
	}
	
	// one time background load
	public void loadBackgroundImage(int drawableLoadID)
	{
		if (mBitmapBackground == null)
		{
			// create a canvas and draw background on it, first scaling
			Drawable loadedImage = getContext().getResources().getDrawable(drawableLoadID);
			if (mRotate90Degrees)
			{
				mBitmapBackground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
				Canvas backCanvas = new Canvas(mBitmapBackground);
				loadedImage.setBounds(0, 0, mGridHeight, mGridWidth);
				loadedImage.draw(backCanvas);
			}
			else
			{
				mBitmapBackground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
				Canvas backCanvas = new Canvas(mBitmapBackground);
				loadedImage.setBounds(0, 0, mGridWidth, mGridHeight);
				loadedImage.draw(backCanvas);
			}
		}
	}

	// one time background load
	public void loadBackgroundImage_LowQual(int drawableLoadID)
	{
		if (mBitmapBackground == null)
		{
			// create a canvas and draw background on it, first scaling
			Drawable loadedImage = getContext().getResources().getDrawable(drawableLoadID);
			if (mRotate90Degrees)
			{
				mBitmapBackground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_4444);
				Canvas backCanvas = new Canvas(mBitmapBackground);
				loadedImage.setBounds(0, 0, mGridHeight, mGridWidth);
				loadedImage.draw(backCanvas);
			}
			else
			{
				mBitmapBackground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_4444);
				Canvas backCanvas = new Canvas(mBitmapBackground);
				loadedImage.setBounds(0, 0, mGridWidth, mGridHeight);
				loadedImage.draw(backCanvas);
			}
		}
	}

	// one time background load
	public void loadBackgroundImage_NoAlpha(int drawableLoadID)
	{
		if (mBitmapBackground == null)
		{
			// create a canvas and draw background on it, first scaling
			Drawable loadedImage = getContext().getResources().getDrawable(drawableLoadID);
			if (mRotate90Degrees)
			{
				mBitmapBackground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.RGB_565);
				Canvas backCanvas = new Canvas(mBitmapBackground);
				loadedImage.setBounds(0, 0, mGridHeight, mGridWidth);
				loadedImage.draw(backCanvas);
			}
			else
			{
				mBitmapBackground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.RGB_565);
				Canvas backCanvas = new Canvas(mBitmapBackground);
				loadedImage.setBounds(0, 0, mGridWidth, mGridHeight);
				loadedImage.draw(backCanvas);
			}
		}
	}

	// set image to appear at bottom layer of board square
	public void loadBaseImage(int id, int resID, Bitmap.Config bitmapQuality)
	{
		// clear specified image
		if (resID == -1)
		{	
			// locate the square
			GridSquareBase targetSquare = getSquare(id);
			if (targetSquare != null)
			{
				targetSquare.baseImageID = -1;
				targetSquare.needsRendering = true;
				invalidate(targetSquare.posX, targetSquare.posY, targetSquare.posX+targetSquare.sizeX, targetSquare.posY+targetSquare.sizeY);	
			}
		}
		else
		{
			int index = getBitmapIndex(id, resID, bitmapQuality, false, false);
			if (index != -1)
			{
				// locate the square
				GridSquareBase targetSquare = getSquare(id);
				if (targetSquare != null)
				{
					// only update the displayed image if this has changed
					if (targetSquare.baseImageID != (short)index)
					{
						// set square texture index
						targetSquare.baseImageID = (short)index;
						targetSquare.needsRendering = true;
						invalidate(targetSquare.posX, targetSquare.posY, targetSquare.posX+targetSquare.sizeX, targetSquare.posY+targetSquare.sizeY);
					}
				}
			}
		}
	}
	
	// set image drawn at the square's custom size
	public void loadCustomImage(int id, int resID, Bitmap.Config bitmapQuality)
	{
		// clear specified image
		if (resID == -1)
		{	
			// locate the square
			GridSquareBase targetSquare = getSquare(id);
			if (targetSquare != null)
			{
				targetSquare.customImageID = -1;
				targetSquare.needsRendering = true;
				invalidate(targetSquare.posX, targetSquare.posY, targetSquare.posX+targetSquare.sizeX, targetSquare.posY+targetSquare.sizeY);	
			}
		}
		else
		{
			int index = getBitmapIndex(id, resID, bitmapQuality, false, true);
			if (index != -1)
			{
				// locate the square
				GridSquareBase targetSquare = getSquare(id);
				if (targetSquare != null)
				{
					// only update the displayed image if this has changed
					if (targetSquare.customImageID != (short)index)
					{
						// set square texture index
						targetSquare.customImageID = (short)index;
						targetSquare.needsRendering = true;
						invalidate(targetSquare.posX, targetSquare.posY, targetSquare.posX+targetSquare.sizeX, targetSquare.posY+targetSquare.sizeY);
					}
				}
			}
		}
	}
	
	// set image drawn on top of the floater, at the square's extra size
	public void loadExtraImage(int id, int resID, Bitmap.Config bitmapQuality)
	{
		// clear specified image
		if (resID == -1)
		{	
			// locate the square
			GridSquareBase targetSquare = getSquare(id);
			if (targetSquare != null)
			{
				targetSquare.extraImageID = -1;
				targetSquare.needsRendering = true;
				invalidate(targetSquare.posX, targetSquare.posY, targetSquare.posX+targetSquare.sizeX, targetSquare.posY+targetSquare.sizeY);	
			}
		}
		else
		{
			int index = getBitmapIndex(id, resID, bitmapQuality, true, false);
			if (index != -1)
			{
				// locate the square
				GridSquareBase targetSquare = getSquare(id);
				if (targetSquare != null)
				{
					// only update the displayed image if this has changed
					if (targetSquare.extraImageID != (short)index)
					{
						// set square texture index
						targetSquare.extraImageID = (short)index;
						targetSquare.needsRendering = true;
						invalidate(targetSquare.posX, targetSquare.posY, targetSquare.posX+targetSquare.sizeX, targetSquare.posY+targetSquare.sizeY);
					}
				}
			}
		}
	}
	
	// custom scale version of loadExtraImage
	public void loadExtraImage_Custom(int id, int resID, Bitmap sourceImage)
	{
		// clear specified image
		if (resID == -1)
		{	
			// locate the square
			GridSquareBase targetSquare = getSquare(id);
			if (targetSquare != null)
			{
				targetSquare.extraImageID = -1;
				targetSquare.needsRendering = true;
				invalidate(targetSquare.posX, targetSquare.posY, targetSquare.posX+targetSquare.sizeX, targetSquare.posY+targetSquare.sizeY);	
			}
		}
		else
		{
			int index = getBitmapIndex_Custom(id, resID, true, sourceImage);
			if (index != -1)
			{
				// locate the square
				GridSquareBase targetSquare = getSquare(id);
				if (targetSquare != null)
				{
					// only update the displayed image if this has changed
					if (targetSquare.extraImageID != (short)index)
					{
						// set square texture index
						targetSquare.extraImageID = (short)index;
						targetSquare.needsRendering = true;
						invalidate(targetSquare.posX, targetSquare.posY, targetSquare.posX+targetSquare.sizeX, targetSquare.posY+targetSquare.sizeY);
					}
				}
			}
		}
	}
	
	// set movable piece image of square, with its floater type
	public GridSquareBase loadFloaterImage(int id, int resID, short floaterID, Bitmap.Config bitmapQuality)
	{
		// clear specified image
		GridSquareBase targetSquare = null;
		if (resID == -1)
		{	
			// locate the square
			targetSquare = getSquare(id);
			if (targetSquare != null)
			{
				targetSquare.floaterImageID = -1;
				targetSquare.floaterTypeID = -1;
				targetSquare.needsRendering = true;
				invalidate(targetSquare.posX, targetSquare.posY, targetSquare.posX+targetSquare.sizeX, targetSquare.posY+targetSquare.sizeY);	
			}
		}
		else
		{
			int index = getBitmapIndex(id, resID, bitmapQuality, false, false);
			if (index != -1)
			{
				// locate the square
				targetSquare = getSquare(id);
				if (targetSquare != null)
				{
					// only update the displayed image if this has changed
					if (targetSquare.floaterImageID != (short)index || targetSquare.floaterTypeID != floaterID)
					{
						// set square texture index
						targetSquare.floaterImageID = (short)index;
						targetSquare.floaterTypeID = floaterID;
						targetSquare.needsRendering = true;
						// A new floater always starts fully opaque, so an earlier alpha animation
						// does not carry over.
						targetSquare.floaterAlpha = 255;
						invalidate(targetSquare.posX, targetSquare.posY, targetSquare.posX+targetSquare.sizeX, targetSquare.posY+targetSquare.sizeY);	
					}
				}
			}
		}
		return targetSquare;
	}
	
	// load image for final rendering pass
	public void loadForegroundImage(int drawableLoadID)
	{
		// one time foreground load
		if (mBitmapForeground == null)
		{
			// create a canvas and draw foreground on it, first scaling
			Drawable loadedImage = getContext().getResources().getDrawable(drawableLoadID);
			if (mRotate90Degrees)
			{
				mBitmapForeground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
				Canvas backCanvas = new Canvas(mBitmapForeground);
				loadedImage.setBounds(0, 0, mGridHeight, mGridWidth);
				loadedImage.draw(backCanvas);
			}
			else
			{
				mBitmapForeground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
				Canvas backCanvas = new Canvas(mBitmapForeground);
				loadedImage.setBounds(0, 0, mGridWidth, mGridHeight);
				loadedImage.draw(backCanvas);
			}
		}
	}

	// load image for final rendering pass
	public void loadForegroundImage_LowQual(int drawableLoadID)
	{
		// one time foreground load
		if (mBitmapForeground == null)
		{
			// create a canvas and draw foreground on it, first scaling
			Drawable loadedImage = getContext().getResources().getDrawable(drawableLoadID);
			if (mRotate90Degrees)
			{
				mBitmapForeground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_4444);
				Canvas backCanvas = new Canvas(mBitmapForeground);
				loadedImage.setBounds(0, 0, mGridHeight, mGridWidth);
				loadedImage.draw(backCanvas);
			}
			else
			{
				mBitmapForeground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_4444);
				Canvas backCanvas = new Canvas(mBitmapForeground);
				loadedImage.setBounds(0, 0, mGridWidth, mGridHeight);
				loadedImage.draw(backCanvas);
			}
		}
	}

	// set highlight image of square
	public void loadHighlightImage(int id, int resID)
	{
		// clear specified image
		if (resID == -1)
		{	
			// locate the square
			GridSquareBase targetSquare = getSquare(id);
			if (targetSquare != null)
			{
				targetSquare.highlightImageID = -1;
				targetSquare.needsRendering = true;
				invalidate(targetSquare.posX, targetSquare.posY, targetSquare.posX+targetSquare.sizeX, targetSquare.posY+targetSquare.sizeY);	
			}
		}
		else
		{
			int index = getBitmapIndex(id, resID, Bitmap.Config.ARGB_8888, false, false);
			if (index != -1)
			{
				// locate the square
				GridSquareBase targetSquare = getSquare(id);
				if (targetSquare != null)
				{
					// only update the displayed image if this has changed
					if (targetSquare.highlightImageID != (short)index)
					{
						// set square texture index
						targetSquare.highlightImageID = (short)index;
						targetSquare.needsRendering = true;
						invalidate(targetSquare.posX, targetSquare.posY, targetSquare.posX+targetSquare.sizeX, targetSquare.posY+targetSquare.sizeY);	
					}
				}
			}
		}
	}
	
	// set image drawn over the square after the floaters
	public void loadOverlayImage(int id, int resID, Bitmap.Config bitmapQuality)
	{
		// clear specified image
		if (resID == -1)
		{	
			// locate the square
			GridSquareBase targetSquare = getSquare(id);
			if (targetSquare != null)
			{
				targetSquare.overlayImageID = -1;
				targetSquare.needsRendering = true;
				invalidate(targetSquare.posX, targetSquare.posY, targetSquare.posX+targetSquare.sizeX, targetSquare.posY+targetSquare.sizeY);	
			}
		}
		else
		{
			int index = getBitmapIndex(id, resID, bitmapQuality, false, false);
			if (index != -1)
			{
				// locate the square
				GridSquareBase targetSquare = getSquare(id);
				if (targetSquare != null)
				{
					// only update the displayed image if this has changed
					if (targetSquare.overlayImageID != (short)index)
					{
						// set square texture index
						targetSquare.overlayImageID = (short)index;
						targetSquare.needsRendering = true;
						invalidate(targetSquare.posX, targetSquare.posY, targetSquare.posX+targetSquare.sizeX, targetSquare.posY+targetSquare.sizeY);	
					}
				}
			}
		}
	}
	
	// draw the grid from the cached bitmaps
	@Override
	public void onDraw(Canvas canvas)
	{
		// do default work
		super.onDraw(canvas);
		if (mViewInitialised && gridDefinition != null)
		{
			boolean renderHighlights = getRenderHighlights();
			boolean renderHighlightsOnAnim = false;
			if (getRenderHighlightsOnAnim() && renderHighlights)
				renderHighlightsOnAnim = true;
			boolean renderHighlightsLast = getRenderHighlightsLast();
			boolean renderHighlightAlways = getRenderHighlightsAlways();
			boolean ignoreSelectedPieceForHighlights = getIgnoreSelectedPieceForHighlights();
			// check which squares are within the redraw rectangle
			Rect currentClip = canvas.getClipBounds();
			Rect squareRect = new Rect();
			mPaint.setAlpha(0xFF);
			// mark squares that are visible as needing to be drawn
			for (int i = 0; i < importantSquares.length; i++)
			{
				GridSquareBase square = importantSquares[i];
				squareRect.set(square.posX, square.posY, square.posX+square.sizeX, square.posY+square.sizeY);
				if (Rect.intersects(currentClip, squareRect))
				{
					square.needsRendering = true;
				}
			}
			// draw background of grid
			if (mBitmapBackground != null)
			{
				// When rotated, the top-left of the board is the first square of the last row,
				// which refreshGridPositions places at the top-left.
				if (mRotate90Degrees)
				{
					// render board background
					canvas.drawBitmap(mBitmapBackground, gridDefinition[gridDefinition.length-1][0].posX, gridDefinition[gridDefinition.length-1][0].posY, mPaint);
				}
				else
				{
					// render board background
					canvas.drawBitmap(mBitmapBackground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);	
				}
			}
			
			// draw background 2 of grid
			if (mBitmapBackground2 != null)
			{
				if (mRotate90Degrees)
				{
					// render board background
					canvas.drawBitmap(mBitmapBackground2, gridDefinition[gridDefinition.length-1][0].posX, gridDefinition[gridDefinition.length-1][0].posY, mPaint);
				}
				else
				{
					// render board background
					canvas.drawBitmap(mBitmapBackground2, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);	
				}
			}
			// render squares that are currently visible, starting with permanent squares
			// draw permanent squares
			for (int i = 0; i < importantSquares.length; i++)
			{
				if (importantSquares[i].baseImageID >= 0 && importantSquares[i].needsRendering)
				{
					mPaint.setAlpha(importantSquares[i].baseAlpha);
					canvas.drawBitmap(mBitmapArray[importantSquares[i].baseImageID], importantSquares[i].posX, importantSquares[i].posY, mPaint);	
				}
			}
			// draw floaters that are not animating
			for (int i = 0; i < importantSquares.length; i++)
			{
				if (importantSquares[i].floaterImageID >= 0 && !importantSquares[i].beingAnimated && !importantSquares[i].forceRenderLast && importantSquares[i].needsRendering)
				{
					// Fixed rotation is the resting angle of a still piece, separate from
					// floaterRotation, which is used while moving. Both rotate around the centre
					// of the shifted piece.
					if (importantSquares[i].floaterRotation_Fixed != 0)
					{
						// save canvas state before rotating
						canvas.save();
						// set up the rotation
						canvas.rotate(importantSquares[i].floaterRotation_Fixed, importantSquares[i].posX+importantSquares[i].floaterShiftX+importantSquares[i].sizeX/2, importantSquares[i].posY+importantSquares[i].floaterShiftY+importantSquares[i].sizeY/2);
					}
					// draw highlight if this tile is selected
					if (renderHighlights && !renderHighlightsLast)
					{
						if (importantSquares[i].highlightImageID >= 0 && 
							(importantSquares[i].floaterTypeID == mHighlightedID || renderHighlightAlways))
						{
							if (mPieceSelected || ignoreSelectedPieceForHighlights)
								mPaint.setAlpha(0xFF);
							else
								mPaint.setAlpha(128);
							// draw highlight
							canvas.drawBitmap(mBitmapArray[importantSquares[i].highlightImageID], importantSquares[i].posX+importantSquares[i].floaterShiftX, importantSquares[i].posY+importantSquares[i].floaterShiftY, mPaint);
						}
					}
					mPaint.setAlpha(importantSquares[i].floaterAlpha);
					// draw floater
					canvas.drawBitmap(mBitmapArray[importantSquares[i].floaterImageID], importantSquares[i].posX+importantSquares[i].floaterShiftX, importantSquares[i].posY+importantSquares[i].floaterShiftY, mPaint);
					if (importantSquares[i].extraImageID >= 0)
					{
						// ignore failures when drawing the extra image
						try
						{
							mPaint.setAlpha(importantSquares[i].extraAlpha);
							canvas.drawBitmap(mBitmapArray[importantSquares[i].extraImageID], importantSquares[i].posX+importantSquares[i].floaterShiftX+importantSquares[i].extraShiftX, importantSquares[i].posY+importantSquares[i].floaterShiftY+importantSquares[i].extraShiftY, mPaint);	
						}
						catch (Throwable t)
						{
							importantSquares[i].extraImageID = importantSquares[i].extraImageID;
						}
					}
					// draw highlight if this tile is selected
					if (renderHighlights && renderHighlightsLast)
					{
						if (importantSquares[i].highlightImageID >= 0 && 
							(importantSquares[i].floaterTypeID == mHighlightedID || renderHighlightAlways))
						{
							if (mPieceSelected || ignoreSelectedPieceForHighlights)
								mPaint.setAlpha(0xFF);
							else
								mPaint.setAlpha(128);
							// draw highlight
							canvas.drawBitmap(mBitmapArray[importantSquares[i].highlightImageID], importantSquares[i].posX+importantSquares[i].floaterShiftX, importantSquares[i].posY+importantSquares[i].floaterShiftY, mPaint);
						}
					}
					if (importantSquares[i].floaterRotation_Fixed != 0)
					{
						// undo the rotation
						canvas.restore();
					}
				}
			}
			// draw animating floaters, then overlays
			for (int i = 0; i < importantSquares.length; i++)
			{
				// Floaters marked forceRenderLast are drawn in this later pass with the moving
				// ones, so they sit above every still piece.
				if (importantSquares[i].floaterImageID >= 0 && (importantSquares[i].beingAnimated || importantSquares[i].forceRenderLast))
				{
					if (importantSquares[i].floaterRotation != 0 || importantSquares[i].scaleX != 1 || importantSquares[i].scaleY != 1)
					{
						// save canvas state before transforming
						canvas.save();
						if (importantSquares[i].floaterRotation != 0)
							// set up the rotation
							canvas.rotate(importantSquares[i].floaterRotation, importantSquares[i].posX+importantSquares[i].floaterShiftX+importantSquares[i].sizeX/2, importantSquares[i].posY+importantSquares[i].floaterShiftY+importantSquares[i].sizeY/2);
						if (importantSquares[i].scaleX != 1 || importantSquares[i].scaleY != 1)
							// set up the scale
							canvas.scale(importantSquares[i].scaleX, importantSquares[i].scaleY, importantSquares[i].posX+importantSquares[i].floaterShiftX+importantSquares[i].sizeX/2, importantSquares[i].posY+importantSquares[i].floaterShiftY+importantSquares[i].sizeY/2);
					}
					if (renderHighlightsOnAnim && !renderHighlightsLast)
					{
						if (importantSquares[i].highlightImageID >= 0 && 
							(importantSquares[i].floaterTypeID == mHighlightedID || renderHighlightAlways))
						{
							if (mPieceSelected || ignoreSelectedPieceForHighlights)
								mPaint.setAlpha(0xFF);
							else
								mPaint.setAlpha(128);
							// draw highlight
							canvas.drawBitmap(mBitmapArray[importantSquares[i].highlightImageID], importantSquares[i].posX+importantSquares[i].floaterShiftX, importantSquares[i].posY+importantSquares[i].floaterShiftY, mPaint);
						}
					}
					mPaint.setAlpha(importantSquares[i].floaterAlpha);
					// draw floater
					canvas.drawBitmap(mBitmapArray[importantSquares[i].floaterImageID], importantSquares[i].posX+importantSquares[i].floaterShiftX, importantSquares[i].posY+importantSquares[i].floaterShiftY, mPaint);
					if (importantSquares[i].extraImageID >= 0)
					{	// ignore failures when drawing the extra image
						try 
						{
							mPaint.setAlpha(importantSquares[i].extraAlpha);
							canvas.drawBitmap(mBitmapArray[importantSquares[i].extraImageID], importantSquares[i].posX+importantSquares[i].floaterShiftX+importantSquares[i].extraShiftX, importantSquares[i].posY+importantSquares[i].floaterShiftY+importantSquares[i].extraShiftY, mPaint);	
						}
						catch (Throwable t)
						{
							importantSquares[i].extraImageID = importantSquares[i].extraImageID;
						}
						mPaint.setAlpha(0xFF);
					}
					if (renderHighlightsOnAnim && renderHighlightsLast)
					{
						if (importantSquares[i].highlightImageID >= 0 && 
							(importantSquares[i].floaterTypeID == mHighlightedID || renderHighlightAlways))
						{
							if (mPieceSelected || ignoreSelectedPieceForHighlights)
								mPaint.setAlpha(0xFF);
							else
								mPaint.setAlpha(128);
							// draw highlight
							canvas.drawBitmap(mBitmapArray[importantSquares[i].highlightImageID], importantSquares[i].posX+importantSquares[i].floaterShiftX, importantSquares[i].posY+importantSquares[i].floaterShiftY, mPaint);
						}
					}
					if (importantSquares[i].floaterRotation != 0 || importantSquares[i].scaleX != 1 || importantSquares[i].scaleY != 1)
					{
						// undo the transformation
						canvas.restore();
					}
				}
				// Overlays are drawn in the same pass, so an overlay on a square drawn earlier can
				// cover a piece moving across a square drawn later.
				if (importantSquares[i].overlayImageID >= 0 && importantSquares[i].needsRendering)
				{
					mPaint.setAlpha(importantSquares[i].overlayAlpha);
					canvas.drawBitmap(mBitmapArray[importantSquares[i].overlayImageID], importantSquares[i].posX, importantSquares[i].posY, mPaint);
				}
				// The flag is cleared for every square, drawn or not, so a square is only redrawn
				// when flagged again or when it touches the next clip.
				importantSquares[i].needsRendering = false;
			}
			// draw foreground of grid if specified
			if (mBitmapForeground != null)
			{
				mPaint.setAlpha(0xFF);
				if (mRotate90Degrees)
				{
					// render board foreground
					canvas.drawBitmap(mBitmapForeground, gridDefinition[gridDefinition.length-1][0].posX, gridDefinition[gridDefinition.length-1][0].posY, mPaint);
				}
				else
				{
					// render board foreground
					canvas.drawBitmap(mBitmapForeground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);	
				}
			}
		}
    }
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect)
	{
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		// Highlight visibility depends on focus, so the whole view is repainted.
		mHasFocus = gainFocus;
		invalidate();
	}

	// draw scaling depends on control smallest dimension
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
		// Layout before initialisation is ignored. The subclass must set mViewInitialised before
		// the first size change it should handle, and the grid must already be defined.
		if (mViewInitialised)
		{
			mControlWidth = w;
			mControlHeight = h;
			mRotate90Degrees = false;
			setFocusable(true); // make sure we get key events
			// The subclass hook runs before positions are computed, so it can change estates or
			// the rotation flag first.
			onSizeChangedSpecific(w, h);
	    	refreshGridPositions(w, h);
	    	refreshBoardState(false);
		}
    }
    
	public abstract void onSizeChangedSpecific(int w, int h);

	/**
	 * touch control
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean returnValue = true;
		// if game over and we don't accept control after game over, do nothing
		if (isGameOver() && inputNotAllowInEndGame())
		{
			returnValue = mTouchBooleanOnConsume;
		}
		else
		{
			mCurrentPointerTime = event.getEventTime();
			mCurrentPointerPressure = event.getPressure();
			if (viewAccessMode == MODE_GAMEPLAY)
			{
				// API level 5 and later use the multi-pointer calls through PointerAPIWrapper.
				// Older levels only use the single-pointer actions.
				int version = Integer.parseInt(Build.VERSION.SDK);
				if (version >= Build.VERSION_CODES.ECLAIR) 
		       	{
		       		// use new multi-touch style input
		       		mCurrentPointerX = (short)event.getX();
		       		mCurrentPointerY = (short)event.getY();
		       		int actionType = PointerAPIWrapper.getActionType(event);
		       		// cancel pointer on "touch up" of extra finger
		       		if (PointerAPIWrapper.isACTION_POINTER_UP_event(event))
		       			actionType = MotionEvent.ACTION_UP;
		       		switch (actionType)
		       		{
		       			case MotionEvent.ACTION_DOWN:
		       				mPointerDownTime = mCurrentPointerTime;
		       				mActivePointerId = PointerAPIWrapper.getPointerId(event, 0);
		       				// always clear selection on new touch in case player is not content with last selection
							clearAllDraggingAndAnimation();
		       				boolean selected = selectPieceFromPointer((short)event.getX(), (short)event.getY());
		       				// nothing selected: report the configured consume value
		       				if (!selected)
		       				{
		       					returnValue = mTouchBooleanOnConsume;
		       				}
		       				else if (mDraggingAllowed)
		       				{
		       					// check if the selected piece may be dragged
		       					if (!gameSpecificIsLegalDragTarget(mHighlightedID) && !mKeepSelectionAfterPointerPress)
		       					{
		       						// selected piece cannot be dragged, so clear the selection
		       						clearAllDraggingAndAnimation();
		       						mHighlightedID = -1;
		       						mPieceSelected = false;
		       					}
		       				}
		       				break;
		       			case MotionEvent.ACTION_CANCEL:
		       			case MotionEvent.ACTION_UP:
		       				mPointerUpTime = mCurrentPointerTime;
		       				mActivePointerId = INVALID_POINTER_ID;
		       				if (mPieceSelected && mHighlightedID >= 0 && mDraggingAllowed)
		       					gameSpecificFinishDrag((short)event.getX(), (short)event.getY());
		       				break;
		       			case MotionEvent.ACTION_MOVE:
		       				// A move is ignored when no pointer is tracked, for example after the
		       				// extra finger has lifted.
		       				if (mActivePointerId != INVALID_POINTER_ID)
		       				{
		       					if (mPieceSelected && mHighlightedID >= 0 && mDraggingAllowed)
		       					{
		       						// get index of our active pointer via mActivePointerId
		       						int pointerIndex = PointerAPIWrapper.findPointerIndex(event, mActivePointerId);
		       						float x = PointerAPIWrapper.getXFromIndex(event, pointerIndex);
		       						float y = PointerAPIWrapper.getYFromIndex(event, pointerIndex);
		       						mCurrentPointerX = (short)x;
		       						mCurrentPointerY = (short)y;
		       						gameSpecificDragFunction((short)x, (short)y);
		       					}
		       					// draw drag piece
		       					invalidate();
		       				}
		       				break;
		       		}
				}
				else
		       	{
					mCurrentPointerX = (short)event.getX();
					mCurrentPointerY = (short)event.getY();
		       		if (event.getAction() == MotionEvent.ACTION_DOWN)
		       		{
		       			mPointerDownTime = mCurrentPointerTime;
						clearAllDraggingAndAnimation();
		       			boolean selected = selectPieceFromPointer((short)event.getX(), (short)event.getY());
		       			if (!selected)
		       			{
		       				returnValue = mTouchBooleanOnConsume;
		       			}
		       			else if (mDraggingAllowed)
		       			{
		       				// check if the selected piece may be dragged
		       				if (!gameSpecificIsLegalDragTarget(mHighlightedID) && !mKeepSelectionAfterPointerPress)
		       				{
		       					// selected piece cannot be dragged, so clear the selection
		       					clearAllDraggingAndAnimation();
		       					mHighlightedID = -1;
		       					mPieceSelected = false;
		       				}
		       			}
		       		}		
		       		else if (event.getAction() == MotionEvent.ACTION_MOVE)
		       		{
		       			if (mPieceSelected && mHighlightedID >= 0 && mDraggingAllowed)
		       			{
		       				gameSpecificDragFunction((short)event.getX(), (short)event.getY());
		       			}			
		       		}
		       		else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
		       		{
		       			mPointerUpTime = mCurrentPointerTime;
		       			if (mPieceSelected && mHighlightedID >= 0 && mDraggingAllowed)
		       				gameSpecificFinishDrag((short)event.getX(), (short)event.getY());
		       		}
		       	}
			}
			else
			{
				// if game in animation mode, return true
				returnValue = mTouchBooleanOnConsume;
			}
		}
		return returnValue;	
	}
	
	// handle results of animation if using this control for main gameplay view
	public abstract void postAnimationRefreshBoardState(boolean passiveAnim);
	
	// perform any additional processing required in refreshGridPositions
	public void postRefreshGridPositionsSpecific(int w, int h)
	{
		
	}
	
	// re-render the board - bring state into view; passive refresh indicates to repaint only, for stopping animation etc
	public abstract void refreshBoardState(boolean passiveRefresh);
	
	public void refreshGridPositions(int w, int h)
	{
		// ignore empty sizes
		if (w > 0 && h > 0)
		{
			// Without rotation the two values swap, so h holds the control width and w the height.
			// Every calculation below uses that swapped meaning.
			if (!mRotate90Degrees)
			{
				// swap dimensions
				int temp = w;
				w = h;
				h = temp;
			}
			// clear cached bitmaps as scale has changed
			clearAllBitmaps();
			
			// calculate scale from estate units
			int grandEstateX = 0;
			int grandEstateY = 0;
			// calculate estate height
			for (int i = 0; i < gridDefinition.length; i++)
			{
				// The board height in estate units comes from the first column and the width from
				// the first row, so every row is assumed to match them.
				grandEstateY += gridDefinition[i][0].estateY;
			}
			// calculate estate width
			for (int i = 0; i < gridDefinition[0].length; i++)
			{
				grandEstateX += gridDefinition[0][i].estateX;
			}
			// get scale factor
			float scaleX = (float)h / (float)grandEstateX;
			float scaleY = (float)w / (float)grandEstateY;
			// Uniform scale that fits both axes. For example, 8x8 estate units in a 480x800
			// control give 60 and 100 per unit, so 60 is used and the board is 480x480.
			float scale = scaleY < scaleX ? scaleY : scaleX;
	
			// now scale all squares to fit in control space
			for (int i = 0; i < gridDefinition.length; i++)
			{
				for (int j = 0; j < gridDefinition[i].length; j++)
				{
					gridDefinition[i][j].sizeX = (short)(gridDefinition[i][j].estateX*scale);
					gridDefinition[i][j].sizeY = (short)(gridDefinition[i][j].estateY*scale);
					// Extra and custom sizes are reset to the square size. Subclasses can override
					// them in postRefreshGridPositionsSpecific.
					gridDefinition[i][j].extraSizeX = gridDefinition[i][j].sizeX;
					gridDefinition[i][j].extraSizeY = gridDefinition[i][j].sizeY;
					gridDefinition[i][j].customSizeX = gridDefinition[i][j].sizeX;
					gridDefinition[i][j].customSizeY = gridDefinition[i][j].sizeY;
				}
			}			
			mGridWidth = 0;
			mGridHeight = 0;
			// calculate scaled estate height
			for (int i = 0; i < gridDefinition.length; i++)
			{
				mGridHeight += gridDefinition[i][0].sizeY;
			}
			// calculate estate width
			for (int i = 0; i < gridDefinition[0].length; i++)
			{
				mGridWidth += gridDefinition[0][i].sizeX;
			}
			// Centres the board. In the example above, the vertical offset is 800/2 - 480/2 = 160.
			int xoffset = (h/2)-(mGridWidth/2);
			int yoffset = (w/2)-(mGridHeight/2);
			if (mRotate90Degrees)
			{
				short xpos = (short)yoffset;
				for (int i = 0; i < gridDefinition.length; i++)
				{
					short ypos = 0;
					for (int j = 0; j < gridDefinition[i].length; j++)
					{
						// Rotated layout: rows become columns that fill from the right edge, and
						// columns fill downward from the top.
						gridDefinition[i][j].posX = (short)(w-xpos-gridDefinition[i][j].sizeY);
						gridDefinition[i][j].posY = (short)(xoffset+ypos);
						ypos += gridDefinition[i][j].sizeX;
					}
					xpos += gridDefinition[i][0].sizeY;;
				}
			}
			else
			{
				short ypos = (short)yoffset;
				for (int i = 0; i < gridDefinition.length; i++)
				{
					short xpos = (short)xoffset;
					for (int j = 0; j < gridDefinition[i].length; j++)
					{
						gridDefinition[i][j].posX = xpos;
						gridDefinition[i][j].posY = ypos;
						xpos += gridDefinition[i][j].sizeX;
					}
					ypos += gridDefinition[i][0].sizeY;;
				}
			}
			// Passing (h, w) undoes the swap, so the hook gets the real width and height.
			postRefreshGridPositionsSpecific(h, w);
			
			// count important squares
			int squareCounter = 0;
			for (int i = 0; i < gridDefinition.length; i++)
			{
				for (int j = 0; j < gridDefinition[i].length; j++)
				{
					if (gridDefinition[i][j].id != -1)
						squareCounter++;
				}
			}	
			// init map of important squares
			importantSquares = new GridSquareBase[squareCounter];
			int importantSquareCounter = 0;
			for (int i = 0; i < gridDefinition.length; i++)
			{
				for (int j = 0; j < gridDefinition[i].length; j++)
				{
					if (gridDefinition[i][j].id != -1)
					{
						importantSquares[importantSquareCounter] = gridDefinition[i][j];
						importantSquareCounter++;
					}
				}
			}
		}
	}
	
	/**
	 * Selects a piece of board hit by a pointer
	 * 
	 * @param pointerX
	 * @param pointerY
	 * @return true if square allowed to become drag start
	 */
	public boolean selectPieceFromPointer(short pointerX, short pointerY)
	{
		boolean returnValue = false;
		// check we can select this piece
		if (!isGameOver())
		{
			mHighlightedID = -1;
			mPieceSelected = false;
			// get square under pointer
			GridSquareBase square = getSquareFromPointer(pointerX, pointerY);
			if (square != null)
			{
				// check the square holds a piece
				if (square.floaterTypeID != -1)
				{
					// With type-based movement, every square holding that floater type moves
					// together. Otherwise only the touched square moves.
					if (mFloaterTypeBasedMovement)
					{
						mHighlightedID = square.floaterTypeID;
						setBeingAnimated_FloatType(mHighlightedID);
					}
					else
					{
						mHighlightedID = square.id;
						setBeingAnimated_SquareID(mHighlightedID);
					}
					m_movesMadeThisDrag = 0;
					mPieceSelected = true;
					mDragStartX = pointerX;
					mDragStartY = pointerY;
					// Resets the shift of the selected pieces, so a new drag starts from where
					// they rest.
					setDragShift(0, 0, 0f, false);
					returnValue = true;
				}
			}
			else
			{
				returnValue = false;
			}
		}
		else
		{
			returnValue = false;
		}
		return returnValue;
	}

	// set square being animated with animation update effects
	public void setBeingAnimated_FloatType(short floaterTypeID)
	{
		for (int i = 0; i < gridDefinition.length; i++)
		{
			for (int j = 0; j < gridDefinition[i].length; j++)
			{
				// Every other square is unmarked, so only pieces of this type move.
				gridDefinition[i][j].beingAnimated = false;
				if (gridDefinition[i][j].floaterTypeID == floaterTypeID)
				{
					gridDefinition[i][j].beingAnimated = true;
				}
			}
		}				
	}
	
	// add square movement to animation update effects
	public void setBeingAnimated_FromTo(int fromID, int toID)
	{
		GridSquareBase squareFrom = getSquare(fromID);
		GridSquareBase squareTo = getSquare(toID);
		if (squareFrom != null && squareTo != null)
		{
			squareFrom.beingAnimated = true;
			squareFrom.animStartX = squareFrom.posX;
			squareFrom.animStartY = squareFrom.posY;
			// The shift is in pixels from the current position of the source square to the target
			// square.
			squareFrom.animShiftX = (short)(squareTo.posX-squareFrom.animStartX);
			squareFrom.animShiftY = (short)(squareTo.posY-squareFrom.animStartY);
		}
	}
	
	// add square movement to animation update effects
	public void setBeingAnimated_FromToXY(int id, int toX, int toY)
	{
		GridSquareBase square = getSquare(id);
		if (square != null)
		{
			square.beingAnimated = true;
			square.animStartX = square.posX;
			square.animStartY = square.posY;
			square.animShiftX = (short)(toX-square.animStartX);
			square.animShiftY = (short)(toY-square.animStartY);
		}
	}
	
	// add square movement to animation update effects
	public void setBeingAnimated_FromToXY_Reverse(int id, int fromX, int fromY)
	{
		// The square's position is moved to the given start point, and the shift leads back to
		// where it was. The position is not restored here afterwards.
		GridSquareBase square = getSquare(id);
		if (square != null)
		{
			// mark it as needing to be animated
			square.beingAnimated = true;
			// record initial position
			square.animStartX = (short)fromX;
			square.animStartY = (short)fromY;
			// get shift between new position and original position
			square.animShiftX = (short)(square.posX-fromX);
			square.animShiftY = (short)(square.posY-fromY);
			// move square to the start position of the animation
			square.posX = (short)fromX;
			square.posY = (short)fromY;
		}
	}
	
	// add square movement to animation update effects
	public void setBeingAnimated_FromTo_Reverse(int fromID, int toID)
	{
		GridSquareBase squareFrom = getSquare(fromID);
		GridSquareBase squareTo = getSquare(toID);
		if (squareFrom != null && squareTo != null)
		{
			squareTo.beingAnimated = true;
			// The target square is animated with its start point set as an offset. Under
			// MOVE_MULTI_SHIFT it goes from the source position back to rest.
			squareTo.animStartX = (short)(squareFrom.posX-squareTo.posX);
			squareTo.animStartY = (short)(squareFrom.posY-squareTo.posY);
			squareTo.animShiftX = (short)(-squareTo.animStartX);
			squareTo.animShiftY = (short)(-squareTo.animStartY);
		}
	}
	
	// add square movement to animation update effects
	public void setBeingAnimated_FromXYToXY(int id, int fromX, int fromY, int toX, int toY)
	{
		GridSquareBase square = getSquare(id);
		if (square != null)
		{
			square.beingAnimated = true;
			square.animStartX = (short)fromX;
			square.animStartY = (short)fromY;
			square.animShiftX = (short)(toX-square.animStartX);
			square.animShiftY = (short)(toY-square.animStartY);
		}
	}
	
	// add square movement to animation update effects
	public void setBeingAnimated_SquareID(int squareID)
	{
		GridSquareBase square = getSquare(squareID);
		if (square != null)
		{
			square.beingAnimated = true;
		}
	}

	// set offset relative to base position of the piece that started the current drag-move
	public void setDragShift(int shiftX, int shiftY, float floaterRotation, boolean shapeChange)
	{
		// calculate invalidate rectangle to optimise redraw
		int minX = 9999;
		int minY = 9999;
		int maxX = 0;
		int maxY = 0;
		for (int i = 0; i < importantSquares.length; i++)
		{
			GridSquareBase square = importantSquares[i];
			if (square.beingAnimated)
			{
				short xPos = square.posX;
				short yPos = square.posY;
				int squareWidth = square.sizeX;
				int squareHeight = square.sizeY;
				if (shapeChange)
				{
					// use the larger dimension for both while rotating
					if (squareWidth > squareHeight)
						squareHeight = squareWidth;
					else
						squareWidth = squareHeight;
					// enlarge the area to cover the rotated image
					squareWidth = squareWidth*10/7;
					squareHeight = squareHeight*10/7;
					int diffX = squareWidth - square.sizeX;
					int diffY = squareHeight - square.sizeY;
					xPos -= diffX/2;
					yPos -= diffY/2;
				}
				// do clipping comparison using square location and square dimensions
				if (square.floaterShiftX+xPos < minX)
					minX = square.floaterShiftX+xPos;
				if (square.floaterShiftY+yPos < minY)
					minY = square.floaterShiftY+yPos;
				if (square.floaterShiftX+xPos+squareWidth > maxX)
					maxX = square.floaterShiftX+xPos+squareWidth;
				if (square.floaterShiftY+yPos+squareHeight > maxY)
					maxY = square.floaterShiftY+yPos+squareHeight;
				// Shift values are truncated to short.
				square.floaterShiftX = (short)shiftX;
				square.floaterShiftY = (short)shiftY;
				square.floaterRotation = floaterRotation;
				// do clipping comparison using square location and square dimensions
				if (square.floaterShiftX+xPos < minX)
					minX = square.floaterShiftX+xPos;
				if (square.floaterShiftY+yPos < minY)
					minY = square.floaterShiftY+yPos;
				if (square.floaterShiftX+xPos+squareWidth > maxX)
					maxX = square.floaterShiftX+xPos+squareWidth;
				if (square.floaterShiftY+yPos+squareHeight > maxY)
					maxY = square.floaterShiftY+yPos+squareHeight;
			}
		}
		invalidate(minX, minY, maxX, maxY);
	}

	// set offset relative to base position of the piece that started the current drag-move
	public void setDragShift_Single(GridSquareBase square, int shiftX, int shiftY, boolean forceRedrawEnable)
	{
		// calculate invalidate rectangle to optimise redraw
		int minX = 9999;
		int minY = 9999;
		int maxX = 0;
		int maxY = 0;
		// A square with a zero shift is skipped unless a redraw is forced, so an undelayed dropper
		// at its start is not repainted.
		if (square.beingAnimated && (shiftX != 0 || shiftY != 0 || forceRedrawEnable))
		{
			// do clipping comparison using square location and square dimensions
			if (square.posX+square.floaterShiftX < 9999)
				minX = square.posX+square.floaterShiftX;
			if (square.posY+square.floaterShiftY < 9999)
				minY = square.posY+square.floaterShiftY;
			if (square.posX+square.floaterShiftX+square.sizeX > 0)
				maxX = square.posX+square.floaterShiftX+square.sizeX;
			if (square.posY+square.floaterShiftY+square.sizeY > 0)
				maxY = square.posY+square.floaterShiftY+square.sizeY;
			// Any rotation is reset, so multi-square moves are never rotated.
			square.floaterShiftX = (short)shiftX;
			square.floaterShiftY = (short)shiftY;
			square.floaterRotation = 0;
			// do clipping comparison using square location and square dimensions
			if (square.posX+square.floaterShiftX < minX)
				minX = square.posX+square.floaterShiftX;
			if (square.posY+square.floaterShiftY < minY)
				minY = square.posY+square.floaterShiftY;
			if (square.posX+square.floaterShiftX+square.sizeX > maxX)
				maxX = square.posX+square.floaterShiftX+square.sizeX;
			if (square.posY+square.floaterShiftY+square.sizeY > maxY)
				maxY = square.posY+square.floaterShiftY+square.sizeY;
			invalidate(minX, minY, maxX, maxY);
		}
	}

	public void setFrameAnimOffset_SquareID(int squareID, int offset)
	{
		GridSquareBase square = getSquare(squareID);
		if (square != null)
		{
			square.frameAnimOffset = (short)offset;
		}
	}
	
	// list of square background image IDs
	public void setGridBackImages(short[][] importedvals)
	{
		// store data
		for (int i = 0; i < gridDefinition.length; i++)
		{
			for (int j = 0; j < gridDefinition[i].length; j++)
			{
				gridDefinition[i][j].baseImageID = importedvals[i][j];
			}
		}			
	}
	
	// list of square X estates
	public void setGridEstateX(short[][] importedvals)
	{
		// store data
		for (int i = 0; i < gridDefinition.length; i++)
		{
			for (int j = 0; j < gridDefinition[i].length; j++)
			{
				gridDefinition[i][j].estateX = importedvals[i][j];
			}
		}			
	}
	
	// list of square Y estates
	public void setGridEstateY(short[][] importedvals)
	{
		// store data
		for (int i = 0; i < gridDefinition.length; i++)
		{
			for (int j = 0; j < gridDefinition[i].length; j++)
			{
				gridDefinition[i][j].estateY = importedvals[i][j];
			}
		}			
	}

	// list of square floater image IDs
	public void setGridFloatImages(short[][] importedvals)
	{
		// store data
		for (int i = 0; i < gridDefinition.length; i++)
		{
			for (int j = 0; j < gridDefinition[i].length; j++)
			{
				gridDefinition[i][j].floaterImageID = importedvals[i][j];
			}
		}			
	}
	
	// list of square IDs
	public void setGridIDs(short[][] importedids)
	{
		// store data
		for (int i = 0; i < gridDefinition.length; i++)
		{
			for (int j = 0; j < gridDefinition[i].length; j++)
			{
				gridDefinition[i][j].id = importedids[i][j];
			}
		}			
	}
	
	public void setViewAccessMode(int mode)
	{
		viewAccessMode = mode;
	}	
	
	/**
	 * A single eased move of every selected square from the start shift to the start plus end
	 * shift, over frames*frameTime ms. The move is applied in animationUpdate once that time is
	 * up.
	 */
	public void setupAnimation(int xs, int ys, int xe, int ye, float rotatestart, float rotateend, int frames, int frameTime)
	{
		viewAccessMode = MODE_ANIMATING;
		m_animationPassive = false;
		m_animationType = ANIMATION_MOVE;
		m_animationFrameTime = frameTime;
		m_animateFrameRepeats = 0;
		m_animateMoveStartShiftX = xs;
		m_animateMoveStartShiftY = ys;
		m_animateMoveEndShiftX = xe;
		m_animateMoveEndShiftY = ye;
		m_animateRotateStart = rotatestart;
		m_animateRotateEnd = rotateend;
		m_animateDone = false;
		m_animateTimeStart = SystemClock.uptimeMillis();
		m_animateTimeDuration = (frames*frameTime);
		// schedule the next cycle of animation
		if (mRedrawHandler != null)
			mRedrawHandler.sleep(m_animationFrameTime);
	}
	
	/**
	 * A passive animation keeps gameplay input on, and ends without a game move.
	 */
	public void setupAnimation_Alpha(int startAlpha, int endAlpha, int frameType, int frames, int repeats, int frameTime, boolean passive)
	{
		m_animationPassive = passive;
		if (passive)
			viewAccessMode = MODE_GAMEPLAY;
		else
			viewAccessMode = MODE_ANIMATING;
		m_animationType = ANIMATION_ALPHA;
		m_animateFrameType = frameType;
		m_animationFrameTime = frameTime;
		m_animateFrameRepeats = repeats;
		m_animationDirection = 1;
		m_animateDone = false;
		m_animateTimeStart = SystemClock.uptimeMillis();
		m_animateTimeDuration = (frames*frameTime);
		m_animateAlphaStart = startAlpha;
		m_animateAlphaEnd = endAlpha;
		// Runs the first step at once instead of waiting one frame time.
		animationUpdate();
	}
	
	// set up sine-move animation based on positions specified by two grid squares
	public void setupAnimation_Auto(int from, int to, float rotatestart, float rotateend, int frames, int frameTime)
	{
		// mark square as needing to be animated
		setBeingAnimated_SquareID(from);
		// lookup squares to clarify their positions
		GridSquareBase fromSquare = getSquare(from);
		GridSquareBase toSquare = getSquare(to);
		if (fromSquare != null && toSquare != null)
		{
			viewAccessMode = MODE_ANIMATING;
			m_animationPassive = false;
			m_animationType = ANIMATION_MOVE;
			m_animationFrameTime = frameTime;
			m_animateFrameRepeats = 0;
			m_animateMoveStartShiftX = 0;
			m_animateMoveStartShiftY = 0;
			m_animateMoveEndShiftX = toSquare.posX-fromSquare.posX;
			m_animateMoveEndShiftY = toSquare.posY-fromSquare.posY;
			m_animateRotateStart = rotatestart;
			m_animateRotateEnd = rotateend;
			fromSquare.floaterRotation = rotatestart;
			m_animateDone = false;
			m_animateTimeStart = SystemClock.uptimeMillis();
			m_animateTimeDuration = (frames*frameTime);
			// schedule the next cycle of animation
			if (mRedrawHandler != null)
				mRedrawHandler.sleep(m_animationFrameTime);
		}
	}
	
	public void setupAnimation_Drop(int xs, int ys, int xe, int ye, float scaler, int frameTime)
	{
		viewAccessMode = MODE_ANIMATING;
		m_animationPassive = false;
		m_animationType = ANIMATION_MOVE_DROP;
		m_animationFrameTime = frameTime;
		m_animateFrameRepeats = 0;
		m_animateMoveStartShiftX = xs;
		m_animateMoveStartShiftY = ys;
		m_animateMoveEndShiftX = xe;
		m_animateMoveEndShiftY = ye;
		m_animateRotateStart = 0;
		m_animateRotateEnd = 0;
		m_animateMoveDropSpeedScaler = scaler;
		m_animateDone = false;
		m_animateTimeStart = SystemClock.uptimeMillis();
		// Not a real length. The drop ends when every dropper lands, and this only caps it at
		// 10000 frames.
		m_animateTimeDuration = (10000*frameTime);
		// schedule the next cycle of animation
		if (mRedrawHandler != null)
			mRedrawHandler.sleep(m_animationFrameTime);
	}
	
	// set up drop animation based on positions specified by two grid squares
	public void setupAnimation_Drop_Auto(int from, int to, float scaler, int frameTime)
	{
		// mark square as needing to be animated
		setBeingAnimated_SquareID(from);
		// lookup squares to clarify their positions
		GridSquareBase fromSquare = getSquare(from);
		GridSquareBase toSquare = getSquare(to);
		if (fromSquare != null && toSquare != null)
		{
			viewAccessMode = MODE_ANIMATING;
			m_animationPassive = false;
			m_animationType = ANIMATION_MOVE_DROP;
			m_animationFrameTime = frameTime;
			m_animateFrameRepeats = 0;
			m_animateMoveStartShiftX = 0;
			m_animateMoveStartShiftY = 0;
			m_animateMoveEndShiftX = toSquare.posX-fromSquare.posX;
			m_animateMoveEndShiftY = toSquare.posY-fromSquare.posY;
			m_animateRotateStart = 0;
			m_animateRotateEnd = 0;
			m_animateMoveDropSpeedScaler = scaler;
			m_animateDone = false;
			m_animateTimeStart = SystemClock.uptimeMillis();
			m_animateTimeDuration = (10000*frameTime);
			// schedule the next cycle of animation
			if (mRedrawHandler != null)
				mRedrawHandler.sleep(m_animationFrameTime);
		}
	}

	/**
	 * Duration is (frames-1+trim)*frameTime. A positive trim holds the last frame longer, and a
	 * negative one cuts the sequence short.
	 */
	public void setupAnimation_Frame(int[] data, int trim, int frameType, int repeats, int frameTime, boolean passive)
	{
		m_animationPassive = passive;
		if (passive)
			viewAccessMode = MODE_GAMEPLAY;
		else
			viewAccessMode = MODE_ANIMATING;
		m_animationType = ANIMATION_FRAME;
		m_animateFrameType = frameType;
		m_animationFrameTime = frameTime;
		m_animateFrameRepeats = repeats;
		m_animateDone = false;
		m_animateTimeStart = SystemClock.uptimeMillis();
		m_animateTimeDuration = ((data.length-1+trim)*frameTime);
		m_animateFrameDrawableIDs = data;
		animationUpdate();
	}
	
	public void setupAnimation_Multi(int frames, int frameTime)
	{
		viewAccessMode = MODE_ANIMATING;
		m_animationPassive = false;
		m_animationType = ANIMATION_MOVE_MULTI;
		m_animationFrameTime = frameTime;
		m_animateFrameRepeats = 0;
		m_animateDone = false;
		m_animateTimeStart = SystemClock.uptimeMillis();
		m_animateTimeDuration = (frames*frameTime);
		// schedule the next cycle of animation
		if (mRedrawHandler != null)
			mRedrawHandler.sleep(m_animationFrameTime);
	}
	
	/**
	 * Set frameAnimOffset for each mover as a percentage of the duration before starting.
	 */
	public void setupAnimation_Multi_Offset(int frames, int frameTime)
	{
		viewAccessMode = MODE_ANIMATING;
		m_animationPassive = false;
		m_animationType = ANIMATION_MOVE_MULTI_OFFSET;
		m_animationFrameTime = frameTime;
		m_animateFrameRepeats = 0;
		m_animateDone = false;
		m_animateTimeStart = SystemClock.uptimeMillis();
		m_animateTimeDuration = (frames*frameTime);
		// schedule the next cycle of animation
		if (mRedrawHandler != null)
			mRedrawHandler.sleep(m_animationFrameTime);
	}
	
	public void setupAnimation_Multi_Shift(int frames, int frameTime)
	{
		viewAccessMode = MODE_ANIMATING;
		m_animationPassive = false;
		m_animationType = ANIMATION_MOVE_MULTI_SHIFT;
		m_animationFrameTime = frameTime;
		m_animateFrameRepeats = 0;
		m_animateDone = false;
		m_animateTimeStart = SystemClock.uptimeMillis();
		m_animateTimeDuration = (frames*frameTime);
		// schedule the next cycle of animation
		if (mRedrawHandler != null)
			mRedrawHandler.sleep(m_animationFrameTime);
	}

	/**
	 * Scale is applied around each square's centre at draw time. It is not reset when the
	 * animation ends.
	 */
	public void setupAnimation_Scale(float startScaleX, float startScaleY, float endScaleX, float endScaleY, int frames, int frameTime, boolean passive)
	{
		m_animationPassive = passive;
		if (passive)
			viewAccessMode = MODE_GAMEPLAY;
		else
			viewAccessMode = MODE_ANIMATING;
		m_animationType = ANIMATION_SCALE;
		m_animationFrameTime = frameTime;
		m_animateFrameRepeats = 0;
		m_animationDirection = 1;
		m_animateDone = false;
		m_animateTimeStart = SystemClock.uptimeMillis();
		m_animateTimeDuration = (frames*frameTime);
		m_animateScaleStartX = startScaleX;
		m_animateScaleStartY = startScaleY;
		m_animateScaleEndX = endScaleX;
		m_animateScaleEndY = endScaleY;
		animationUpdate();
	}
	
	// select/deselect piece already being dragged
	public boolean toggleSelectPiece()
	{
		// Toggling without a highlighted piece leaves the state unchanged.
		if (mHighlightedID >= 0)
			mPieceSelected = !mPieceSelected;
		return mPieceSelected;
	}

	////////////////////////////////////////////////////////
	// classes
	////////////////////////////////////////////////////////
	
	// handler that drives animation updates
	public class RefreshHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if (msg.what == MESSAGE_REFRESH)
			{
				animationUpdate();
			}
		}

		public void sleep(long delayMillis)
		{
			// clear any old messages in queue
			this.removeMessages(MESSAGE_REFRESH);
			this.sendMessageDelayed(obtainMessage(MESSAGE_REFRESH), delayMillis);
		}
	}

}
