package uk.co.zalnovik.fireballUI;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

abstract public class GridBaseView extends View  {

	public static final int ANIMATION_MAX_FRAMES = 20;
	public static final int FRAMES_OF_PIECE_ANIM = 15;

	public static final int ANIMATION_MOVE = 0;
	public static final int ANIMATION_FRAME = 1;
	public static final int ANIMATION_ALPHA = 2;
	public static final int ANIMATION_CUSTOM = 3;
	public static final int ANIMATION_MOVE_DROP = 4;

	/** Which image layer of a square a frame or alpha animation changes. **/
	public static final int ANIMATION_FRAME_FLOATER = 0;
	public static final int ANIMATION_FRAME_BASE = 1;
	public static final int ANIMATION_FRAME_HIGHLIGHT = 2;
	public static final int ANIMATION_FRAME_EXTRA = 3;

	public static final int MESSAGE_ANIMATION_COMPLETE_MOVE = ANIMATION_MOVE;
	public static final int MESSAGE_ANIMATION_COMPLETE_FRAME = ANIMATION_FRAME;
	public static final int MESSAGE_ANIMATION_COMPLETE_ALPHA = ANIMATION_ALPHA;
	public static final int MESSAGE_ANIMATION_COMPLETE_CUSTOM = ANIMATION_CUSTOM;
	public static final int MESSAGE_ANIMATION_COMPLETE_MOVE_DROP = ANIMATION_MOVE_DROP;
	public static final int MESSAGE_REFRESH = 5;

	/** Gameplay modes. **/
	public static final int MODE_GAMEPLAY = 0;			// Standard game mode, can select, drag and move, get animation callbacks, call moves.
	public static final int MODE_ANIMATING = 1;			
	public static final int MODE_LOCKED = 2;
	 
	protected boolean mHasFocus;

	public short mHighlightedID = -1; //this is the ID of the currently-highlighted or currently-dragged object. -1= none.
	protected boolean mPieceSelected = false;		// The piece is actually selected, if true dragging ON.
	
	protected GridSquareBase[][] gridDefinition;		// The only grid representation.
	protected boolean mRotate90Degrees;				// If true, the grid is laid out rotated by 90 degrees.
	
	protected boolean mFloaterTypeBasedMovement = false;	
		// If true, a selection picks every square sharing the touched square's floater type ID.
		// Otherwise only the touched square (by square ID) is selected.

	protected int mActivePointerId = INVALID_POINTER_ID;

	protected Handler mActivityHandler;
	
	protected int m_movesMadeThisDrag = 0;

	protected long m_animationFrameTime = 20;		// Default delay between animation updates, in ms.

	/** Current access state of the view.
	 *  While MODE_ANIMATING, touch input is ignored until the animation has completed.
	 */
	protected int viewAccessMode = MODE_GAMEPLAY;

	protected boolean mViewInitialised = false;

	
	/** Must be called from a derived view, passing the hosting activity's handler,
	 *  which receives the animation-complete messages. **/
	public void InitGridBaseView(Handler activityHandler) {
		mActivityHandler = activityHandler;
	}
	
	
	public GridBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridBaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	

	/**
	 * Pending updates are removed before the handler is dropped, and bitmaps are recycled last, so
	 * no queued refresh runs against freed bitmaps.
	 */
	public void cleanUpGridBaseView() {
		clearAllDraggingAndAnimation();
		handlerCleanUp();
		clearAllBitmaps();
		mActivityHandler = null;
	}
	
	
	public void animationUpdate() {

		if (viewAccessMode == MODE_ANIMATING || (viewAccessMode == MODE_GAMEPLAY && m_animationPassive)) {

			// This applies only to non-move animations that have reached the end. A repeat count
			// of -1 loops forever, a positive count is used up one per loop, and 0 lets the
			// animation finish.
			if (m_animateMoveIntervalsPassed >= m_animateMoveIntervalsMax && m_animationType != ANIMATION_MOVE) {
				boolean restartLoop = false;
				if (m_animateFrameRepeats == -1) {
					restartLoop = true;
				}
				if (m_animateFrameRepeats > 0) {
					m_animateFrameRepeats--;
					restartLoop = true;
				}
				if (restartLoop) {
					// The count is set to -1 because the update below increments before use, so
					// the restarted loop starts again at interval 0.
					m_animateMoveIntervalsPassed = -1;		// Restart the interval count.
					// Flipping direction makes each repeat play the alpha ramp backwards and then
					// forwards. Frame animations ignore the direction.
					m_animationDirection = -m_animationDirection;		// Toggle the ping-pong animation.
	
				}
			}

			// When the end is reached for a non-passive animation, the move is applied first and
			// the next animation is requested second. Nothing is rescheduled here, so a finished
			// passive animation simply stops receiving updates.
			if (m_animateMoveIntervalsPassed >= m_animateMoveIntervalsMax) {
				if (!m_animationPassive) {
					gameSpecificMakeMove(m_animationPassive);
					// Pick up the next animation, if any.
					if (gameSpecificGetNextAnimation()) {
						// Another animation follows, don't notify the activity of finishing, stay locked.
						
					} else {
						// Finished and no further animation, so notify activity and allow access.
						mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_ANIMATION_COMPLETE_MOVE + m_animationType));
						viewAccessMode = MODE_GAMEPLAY;
						postAnimationRefreshBoardState(m_animationPassive);
					}
				} else {
					/** For passive animations optionally refresh the board once finished. */
					if (mAutoRefreshAfterPassiveAnim) {
						refreshBoardState(false);
					}
				}

			} else {
				// At this point we are short of the finish point.
	
				m_animateMoveIntervalsPassed++;

				if (m_animationType == ANIMATION_MOVE) {
					// One big move, eased with a sine curve from 0 to 1.
					double inc = ((double) m_animateMoveIntervalsPassed * Math.PI / (double) m_animateMoveIntervalsMax - Math.PI / 2.0d);
					inc = ((1 + Math.sin(inc)) / 2.0d);
		
					// The shift is measured from the start shift. For BSX 0, BEX 60 and inc 0.5,
					// the squares are drawn 30 px along.
					int moveIncX = (int) (m_animateMoveEndShiftX * inc);
					int moveIncY = (int) (m_animateMoveEndShiftY * inc);
					if (Math.abs(moveIncX) > Math.abs(m_animateMoveEndShiftX)) {
						//Stop Dragging from going too far.
						moveIncX = m_animateMoveEndShiftX;           
					}
					if (Math.abs(moveIncY) > Math.abs(m_animateMoveEndShiftY)) {
						//Stop Dragging from going too far.
						moveIncY = m_animateMoveEndShiftY;           
					}
					setDragShift(moveIncX + m_animateMoveStartShiftX,  moveIncY + m_animateMoveStartShiftY);
		
				} else if (m_animationType == ANIMATION_MOVE_DROP) {
					// Each animated square falls on its own, delayed by its frame offset.
					
					boolean finishedAll = true;
					for (int ix=0; ix<gridDefinition.length; ix++) {
						for (int iy=0; iy<gridDefinition[ix].length; iy++) {
							if (gridDefinition[ix][iy].beingAnimated) {
								
								/** Distance grows with the square of the elapsed ticks. */
								int tick = m_animateMoveIntervalsPassed - gridDefinition[ix][iy].frameAnimOffset;
								if (tick < 0) {
									tick = 0;
								}
								float smallDisFl = m_animateMoveDropSpeedScaler * (float)tick;
								float distanceFl = smallDisFl * smallDisFl;
	
								// stop at the end position.
								if ((float)((int)distanceFl + m_animateMoveStartShiftY) >= (float)m_animateMoveEndShiftY) {
									//Stop Dragging from going too far.
									setDragShift_Single(gridDefinition[ix][iy], m_animateMoveStartShiftX, m_animateMoveEndShiftY, true);			// force at stop because frames keep going.
								} else {
									setDragShift_Single(gridDefinition[ix][iy], m_animateMoveStartShiftX, m_animateMoveStartShiftY + (int)distanceFl, false);
									finishedAll = false;
								}
							}
						}
					}
					if (finishedAll) {
						// The drop never counts up to its very large interval limit. It ends only
						// here, once every animated square has landed, and then it follows the
						// normal move-complete path.
						m_animateMoveIntervalsPassed = m_animateMoveIntervalsMax;		// works like the move mode and send the 'move complete' message.
					}
	
				} else if (m_animationType == ANIMATION_FRAME) {
	
					/** m_animateFrameType says which image layer receives the frames. **/
					for (int x=0; x<gridDefinition.length; x++) {
						for (int y=0; y<gridDefinition[x].length; y++) {
	
							GridSquareBase drawingPos = gridDefinition[x][y];			
							if (drawingPos.beingAnimated) {
								
								// The offset shifts which frame each square shows. Indexes outside
								// the frame array are skipped, so a square can sit on its current
								// image before or after its frames run.
								int index = m_animateMoveIntervalsPassed + drawingPos.frameAnimOffset;
								if (index >= 0 && index < m_animateFrameDrawableIDs.length) {
									if (m_animateFrameType == ANIMATION_FRAME_BASE) {
										// Frame types other than BASE and HIGHLIGHT, including
										// EXTRA, load into the floater layer, keeping the
										// square's floater type.
										loadBaseImage(drawingPos.id, m_animateFrameDrawableIDs[index]);
									} else if (m_animateFrameType == ANIMATION_FRAME_HIGHLIGHT) {
										loadHighlightImage(drawingPos.id, m_animateFrameDrawableIDs[index]);
									} else {
										loadFloaterImage(drawingPos.id, m_animateFrameDrawableIDs[index], drawingPos.floaterTypeID);
									}
								}
							}
						}
					}

				} else if (m_animationType == ANIMATION_ALPHA) {
				
					/** Alpha changes linearly between start and end over the intervals. */
					
					int alphaDist_Max = m_animateAlphaEnd - m_animateAlphaStart;
					// This interpolates linearly between the start and end alpha. For start 0, end
					// 255, 10 intervals and 4 passed, alphaDist is 102. Running backwards gives
					// 255 - 102 = 153.
					int alphaDist = (int)((float)((m_animateMoveIntervalsPassed * alphaDist_Max)) / (float)m_animateMoveIntervalsMax);
	
					if (m_animationDirection == -1) {
						alphaDist = alphaDist_Max - alphaDist;		// Running backwards.
					}

					short currentAlphaValue = (short)(m_animateAlphaStart + alphaDist);
					

					for (int x=0; x<gridDefinition.length; x++) {
						for (int y=0; y<gridDefinition[x].length; y++) {
	
							GridSquareBase drawingPos = gridDefinition[x][y];			
							if (drawingPos.beingAnimated) {

								// HIGHLIGHT and any other value fall through to the floater alpha,
								// because there is no highlight alpha field.
								if (m_animateFrameType == ANIMATION_FRAME_BASE) {
									drawingPos.baseAlpha = currentAlphaValue;
								} else if (m_animateFrameType == ANIMATION_FRAME_EXTRA) {
									drawingPos.extraAlpha = currentAlphaValue;
								} else {
									drawingPos.floaterAlpha = currentAlphaValue;
								}

							}
						}
					}
				
					// Only the animated squares' rectangles are invalidated, so onDraw re-renders
					// just those cells.
					for (int x=0; x<gridDefinition.length; x++) {
						for (int y=0; y<gridDefinition[x].length; y++) {
							GridSquareBase drawingPos = gridDefinition[x][y];
							if (drawingPos.beingAnimated) {
								invalidate(drawingPos.posX, drawingPos.posY, drawingPos.posX+drawingPos.sizeX, drawingPos.posY+drawingPos.sizeY);
							}
						}
					}
				}
	
				/** Schedule the next animation update. **/
				if (mRedrawHandler != null) {
					mRedrawHandler.sleep(m_animationFrameTime);
				}
			}
		}
	}
	



	
	/** Interface methods that need over-riding. **/
	public abstract void onSizeChangedSpecific(int w, int h);
	


	public void clearAllBitmaps() {
		if (mBitmapBackground != null) {
			mBitmapBackground.recycle();
			mBitmapBackground = null;
		}
		if (mBitmapBackground2 != null) {
			mBitmapBackground2.recycle();
			mBitmapBackground2 = null;
		}
		if (mBitmapForeground != null) {
			mBitmapForeground.recycle();
			mBitmapForeground = null;
		}
		mBitmapCount = 0;
		// The cache counter is reset and the whole array is cleared, so later image loads rebuild
		// bitmaps at the current square sizes.
		for (int i=0; i<getMaxBitmaps(); i++) {
			if (mBitmapArray[i] != null) {
				mBitmapArray[i].recycle();
				mBitmapArray[i] = null;
				// -1 marks the slot as unused for the resource lookup.
				mDrawableRefArray[i] = -1;		//Used as an array-usage indicator.
				mSquareTypeRefArray[i] = -1;	//Used to key what size the bitmap is.
			}
		}
	}

	public void clearAllDraggingAndAnimation() {
		
		/** Cancels pending animation updates, ends the current drag
		 *  and clears all floater shifts.
		 */

		if (mRedrawHandler != null) {
			// Unlike handlerCleanUp(), this keeps the handler so that animations can be started
			// again.
			mRedrawHandler.removeCallbacksAndMessages(null);
		}
		m_movesMadeThisDrag = 0;
		mPieceSelected = false;
		for (int x=0; x<gridDefinition.length; x++) {
			for (int y=0; y<gridDefinition[x].length; y++) {
				// Squares that were moving or shifted are marked for redraw before their flags and
				// shifts are cleared.
				if (gridDefinition[x][y].beingAnimated ||
					gridDefinition[x][y].floaterShiftX != 0 || gridDefinition[x][y].floaterShiftY != 0) {
						gridDefinition[x][y].needsRendering = true;
					}
				
					gridDefinition[x][y].beingAnimated = false;

					gridDefinition[x][y].floaterShiftX = 0;	// Clear and unset all the shifts at the same time.
					gridDefinition[x][y].floaterShiftY = 0;
			}
		}
		invalidate();

	}

	public void clearBeingAnimated() {
		for (int x=0; x<gridDefinition.length; x++) {
			for (int y=0; y<gridDefinition[x].length; y++) {
				gridDefinition[x][y].beingAnimated = false;
			}
		}
	}


	public void clearGridSquareTempData() {
		for (int x=0; x<gridDefinition.length; x++) {
			for (int y=0; y<gridDefinition[x].length; y++) {
				gridDefinition[x][y].clearGridSquare_Temporary();
				invalidate(gridDefinition[x][y].posX,
						gridDefinition[x][y].posY,
						gridDefinition[x][y].posX + gridDefinition[x][y].sizeX,
						gridDefinition[x][y].posY + gridDefinition[x][y].sizeY);
			}
		}
	}


	public void defineGrid(short[][] gridID, short[][] estateX, short[][] estateY) {
		gridDefinition = new GridSquareBase[gridID.length][];
		// The grid is indexed [row][column], but each square is constructed with (column, row).
		// The estate arrays must have the same jagged shape as gridID.
		for (int x=0; x<gridID.length; x++) {
			gridDefinition[x] = new GridSquareBase[gridID[x].length];
		}
		for (int y=0; y<gridID.length; y++) {
			for (int x=0; x<gridID[y].length; x++) {
				gridDefinition[y][x] = new GridSquareBase(gridID[y][x], (short)x, (short)y, estateX[y][x], estateY[y][x]);
			}
		}
	}


	/**
	 * Lookup is by resource ID only. A resource already cached at another square's size is
	 * returned as it is, whatever the size of this square.
	 */
	public int getBitmapIndex(int gridSquareID, int imageID) {
		/** Returns the index of the cached bitmap for this resource, creating it
		 *  at the size of the given square if it is not cached yet. **/

		// search for this resource id.
		for (int i=0; i<mBitmapCount; i++) {
			if (mDrawableRefArray[i] == imageID) {
				return i;
			}
		}
		// When the cache is full, -1 is returned and the load methods leave the square unchanged.
		// The assert only fires when assertions are enabled.
		if (mBitmapCount	< getMaxBitmaps()) {
			
			/** need the bitmap size. **/
			GridSquareBase sq = getSquare(gridSquareID);
			// An unknown square ID returns -1 without caching anything.
			if (sq == null) {
				//Error.
				return -1;
			}
			/**  Get the image resource we reference. **/
			Resources  res = getContext().getResources();
			Drawable drawable = res.getDrawable(imageID);

			/**  Draw it. **/
			Bitmap bit = Bitmap.createBitmap(sq.sizeX, sq.sizeY, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bit);
			drawable.setBounds(0, 0, sq.sizeX, sq.sizeY);
			drawable.draw(canvas);
			mBitmapArray[mBitmapCount] = bit;
						
			mDrawableRefArray[mBitmapCount] = imageID;
			mBitmapCount++;
			return mBitmapCount - 1;
			
		} else {
			assert(false);
		}
		return -1;
	}
	
	public int getBitmapIndex(int cellXSize, int cellYSize, int imageID) {
		/** Returns the index of the cached bitmap for this resource, creating it
		 *  at the given size if it is not cached yet. **/

		// search for this resource id.
		for (int i=0; i<mBitmapCount; i++) {
			if (mDrawableRefArray[i] == imageID) {
				return i;
			}
		}
		if (mBitmapCount	< getMaxBitmaps()) {
			
			/**  Get the image resource we reference. **/
			Resources  res = getContext().getResources();
			Drawable drawable = res.getDrawable(imageID);

			/**  Draw it. **/
			Bitmap bit = Bitmap.createBitmap(cellXSize, cellYSize, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bit);
			drawable.setBounds(0, 0, cellXSize, cellYSize);
			drawable.draw(canvas);
			mBitmapArray[mBitmapCount] = bit;
						
			mDrawableRefArray[mBitmapCount] = imageID;
			mBitmapCount++;
			return mBitmapCount - 1;
			
		} else {
			assert(false);
		}
		return -1;
	}

	public boolean getRenderHighlightsOnAnim() {	//Standard is to not do this for performance.
		return false;
	}
	
	public boolean getRenderHighlights() {
		// Highlights are drawn only outside touch mode while the view has focus.
		if (isInTouchMode()) {
			return false;
		}
		if (mHasFocus) {
			return true;
		}
		return false;
	}


	public boolean getSizeSet() {
		if (mControlWidth != 0) {
			return true;
		} else {
			return false;
		}
	}	

	
	public GridSquareBase getSquare(int squareID) {
		for (int y=0; y<gridDefinition.length; y++) {
			for (int x=0; x<gridDefinition[y].length; x++) {
				if (gridDefinition[y][x].id == squareID) {
					return gridDefinition[y][x];
				}
			}
		}
		return null;
	}


	public GridSquareBase getSquareFromGridPos(int x, int y) {
		if (y < gridDefinition.length) {
			if (y >= 0) {
				if (x < gridDefinition[y].length) {
					if (x >= 0) {
						return gridDefinition[y][x];
					}
				}
			}
		}
		return null;
	}


	/** Translates pointer coordinates into the grid square underneath them.
	 *  Returns null if there is none underneath the coordinates.
	 *  Also stores the pointer position within the square as a percentage.
	 **/
	protected short m_selectionPctX;
	protected short m_selectionPctY;
	public GridSquareBase getSquareFromPointer(short pointerX, short pointerY) {
		m_selectionPctX = 0;
		m_selectionPctY = 0;
		for (int y=0; y<gridDefinition.length; y++) {
			for (int x=0; x<gridDefinition[y].length; x++) {
				// The square covers the half-open range [posX, posX+size), so a point on a shared
				// edge belongs to the right or lower square.
				if (pointerX >= gridDefinition[y][x].posX && pointerX < gridDefinition[y][x].posX + gridDefinition[y][x].sizeX) {
					if (pointerY >= gridDefinition[y][x].posY && pointerY < gridDefinition[y][x].posY + gridDefinition[y][x].sizeY) {
						
						// Found the square.
						int offX = pointerX - gridDefinition[y][x].posX;
						int offY = pointerY - gridDefinition[y][x].posY;

						// The pointer position inside the square is stored as a percentage. An
						// offset of 15 px in a 60 px square gives 25.
						m_selectionPctX = (short)((offX * 100) / (int)gridDefinition[y][x].sizeX);
						m_selectionPctY = (short)((offY * 100) / (int)gridDefinition[y][x].sizeY);
																						   								
						return gridDefinition[y][x];
					}
				}
			}
		}
		return null;
	}
	
	
	public GridSquareBase getSquareOfFloaterID(short floaterTypeID) {
		for (int y=0; y<gridDefinition.length; y++) {
			for (int x=0; x<gridDefinition[y].length; x++) {
				if (gridDefinition[y][x].floaterTypeID == floaterTypeID) {
					return gridDefinition[y][x];
				}
			}
		}
		return null;
	}


	public GridSquareBase getSquareOfSquareID(short squareID) {
		for (int y=0; y<gridDefinition.length; y++) {
			for (int x=0; x<gridDefinition[y].length; x++) {
				if (gridDefinition[y][x].id == squareID) {
					return gridDefinition[y][x];
				}
			}
		}
		return null;
	}

	public int getViewAccessMode() {
		return viewAccessMode;
	}

	public void handlerCleanUp() {
		/** Cancel the time handler and any pending messages. **/
		if (mRedrawHandler != null) {
			mRedrawHandler.removeCallbacksAndMessages(null);
			mRedrawHandler = null;
		}
	}

    public boolean hasViewBeenInitialised() {
    	return mViewInitialised;
    }
  
    public void loadBackground2Image(int imageID) {
    	if (mBitmapBackground2 == null) {
    		Resources  res = getContext().getResources();
			Drawable drawable = res.getDrawable(imageID);

	    	// Full-grid images are built only once, at the laid-out grid size with the axes
	    	// swapped when rotated. Later calls are ignored until clearAllBitmaps() runs.
	    	if (mRotate90Degrees) {
		    	mBitmapBackground2 = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
		        Canvas canvas = new Canvas(mBitmapBackground2);
				drawable.setBounds(0, 0, mGridHeight, mGridWidth);
		        drawable.draw(canvas);
	    	} else {
		    	mBitmapBackground2 = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
		        Canvas canvas = new Canvas(mBitmapBackground2);
				drawable.setBounds(0, 0, mGridWidth, mGridHeight);
		        drawable.draw(canvas);
	    	}
    	}
    }

    public void loadBackgroundImage(int imageID) {
    	if (mBitmapBackground == null) {
    		Resources  res = getContext().getResources();
			Drawable drawable = res.getDrawable(imageID);

	    	if (mRotate90Degrees) {
		    	mBitmapBackground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
		        Canvas canvas = new Canvas(mBitmapBackground);
				drawable.setBounds(0, 0, mGridHeight, mGridWidth);
		        drawable.draw(canvas);
	    	} else {
		    	mBitmapBackground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
		        Canvas canvas = new Canvas(mBitmapBackground);
				drawable.setBounds(0, 0, mGridWidth, mGridHeight);
		        drawable.draw(canvas);
	    	}
    	}
    }

    public void loadBackgroundImage_LowQual(int imageID) {
    	if (mBitmapBackground == null) {
    		Resources  res = getContext().getResources();
			Drawable drawable = res.getDrawable(imageID);

	    	if (mRotate90Degrees) {
		    	// ARGB_4444 halves memory compared with ARGB_8888 at the cost of colour depth.
		    	mBitmapBackground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_4444);
		        Canvas canvas = new Canvas(mBitmapBackground);
				drawable.setBounds(0, 0, mGridHeight, mGridWidth);
		        drawable.draw(canvas);
	    	} else {
		    	mBitmapBackground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_4444);
		        Canvas canvas = new Canvas(mBitmapBackground);
				drawable.setBounds(0, 0, mGridWidth, mGridHeight);
		        drawable.draw(canvas);
	    	}
    	}
    }

    public void loadBackgroundImage_NoAlpha(int imageID) {
    	if (mBitmapBackground == null) {
    		Resources  res = getContext().getResources();
			Drawable drawable = res.getDrawable(imageID);

	    	if (mRotate90Degrees) {
		    	// RGB_565 has no alpha channel, so transparent parts of the drawable do not show
		    	// through.
		    	mBitmapBackground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.RGB_565);
		        Canvas canvas = new Canvas(mBitmapBackground);
				drawable.setBounds(0, 0, mGridHeight, mGridWidth);
		        drawable.draw(canvas);
	    	} else {
		    	mBitmapBackground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.RGB_565);
		        Canvas canvas = new Canvas(mBitmapBackground);
				drawable.setBounds(0, 0, mGridWidth, mGridHeight);
		        drawable.draw(canvas);
	    	}
    	}
    }

    public void loadBaseImage(int gridSquareID, int imageID) {		// This is the shaded Icon.
    	// An image ID of -1 clears the layer instead of loading a resource.
    	if (imageID == -1) {
        	GridSquareBase square = getSquare(gridSquareID);
        	if (square != null) {
        		square.baseImageID = -1;
    			square.needsRendering = true;
    			invalidate(square.posX, square.posY, square.posX+square.sizeX, square.posY+square.sizeY);
        	}
    	} else {
	    	int imageIndex = getBitmapIndex(gridSquareID, imageID);
	    	if (imageIndex != -1) {
	        	GridSquareBase square = getSquare(gridSquareID);
	        	// Reloading the image already shown causes no redraw.
	        	if (square != null && square.baseImageID != imageIndex) {
	        		square.baseImageID = (short)imageIndex;
	    			square.needsRendering = true;
	    			invalidate(square.posX, square.posY, square.posX+square.sizeX, square.posY+square.sizeY);
	        	}
	    	}
    	}
    }

    public void loadExtraImage(int gridSquareID, int imageID) {		// Extra layer drawn over the floater.
    	if (imageID == -1) {
        	GridSquareBase square = getSquare(gridSquareID);
        	if (square != null) {
        		square.extraImageID = -1;
    			square.needsRendering = true;
    			invalidate(square.posX, square.posY, square.posX+square.sizeX, square.posY+square.sizeY);
        	}
    	} else {
	    	int imageIndex = getBitmapIndex(gridSquareID, imageID);
	    	if (imageIndex != -1) {
	        	GridSquareBase square = getSquare(gridSquareID);
	        	if (square != null && square.extraImageID != imageIndex) {
	        		square.extraImageID = (short)imageIndex;
	    			square.needsRendering = true;
	    			invalidate(square.posX, square.posY, square.posX+square.sizeX, square.posY+square.sizeY);
	        	}
	    	}
    	}
    }

	public void loadFloaterImage(int gridSquareID, int imageID, short floaterTypeID) {		// This is the counter.
    	if (imageID == -1) {
        	GridSquareBase square = getSquare(gridSquareID);
        	if (square != null) {
        		square.floaterImageID = -1;
        		// Clearing the floater also clears its type, which makes the square unselectable.
        		square.floaterTypeID = -1;
    			square.needsRendering = true;
    			invalidate(square.posX, square.posY, square.posX+square.sizeX, square.posY+square.sizeY);
        	}
    	} else {
	    	int imageIndex = getBitmapIndex(gridSquareID, imageID);
	    	if (imageIndex != -1) {
	        	GridSquareBase square = getSquare(gridSquareID);
	        	// A change of image or floater type also resets the floater alpha to fully opaque.
	        	if (square != null && ((square.floaterImageID != imageIndex) || (square.floaterTypeID != floaterTypeID))) {
	        		square.floaterImageID = (short)imageIndex;
	        		square.floaterTypeID = floaterTypeID;
	    			square.needsRendering = true;
	    			square.floaterAlpha = 255;
	    			invalidate(square.posX, square.posY, square.posX+square.sizeX, square.posY+square.sizeY);
	        	}
	    	}
    	}
	}

	
	public void loadForegroundImage(int imageID) {
    	if (mBitmapForeground == null) {
    		Resources  res = getContext().getResources();
			Drawable drawable = res.getDrawable(imageID);

	    	if (mRotate90Degrees) {
		    	mBitmapForeground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
		        Canvas canvas = new Canvas(mBitmapForeground);
				drawable.setBounds(0, 0, mGridHeight, mGridWidth);
		        drawable.draw(canvas);
	    	} else {
		    	mBitmapForeground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
		        Canvas canvas = new Canvas(mBitmapForeground);
				drawable.setBounds(0, 0, mGridWidth, mGridHeight);
		        drawable.draw(canvas);
	    	}
    	}
    }


	public void loadForegroundImage_LowQual(int imageID) {
    	if (mBitmapForeground == null) {
    		Resources  res = getContext().getResources();
			Drawable drawable = res.getDrawable(imageID);

	    	if (mRotate90Degrees) {
		    	mBitmapForeground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_4444);
		        Canvas canvas = new Canvas(mBitmapForeground);
				drawable.setBounds(0, 0, mGridHeight, mGridWidth);
		        drawable.draw(canvas);
	    	} else {
		    	mBitmapForeground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_4444);
		        Canvas canvas = new Canvas(mBitmapForeground);
				drawable.setBounds(0, 0, mGridWidth, mGridHeight);
		        drawable.draw(canvas);
	    	}
    	}
    }

    public void loadHighlightImage(int gridSquareID, int imageID) {		// This is the special-shaded Icon.
    	if (imageID == -1) {
        	GridSquareBase square = getSquare(gridSquareID);
        	if (square != null) {
        		square.highlightImageID = -1;
    			square.needsRendering = true;
    			invalidate(square.posX, square.posY, square.posX+square.sizeX, square.posY+square.sizeY);
        	}
    	} else {
	    	int imageIndex = getBitmapIndex(gridSquareID, imageID);
	    	if (imageIndex != -1) {
	        	GridSquareBase square = getSquare(gridSquareID);
	        	if (square != null && square.highlightImageID != imageIndex) {
	        		square.highlightImageID = (short)imageIndex;
	    			square.needsRendering = true;
	    			invalidate(square.posX, square.posY, square.posX+square.sizeX, square.posY+square.sizeY);
	        	}
	    	}
    	}
	}
    
    
    protected final Paint mPaint = new Paint();

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Nothing is drawn until the view is initialised and the grid is defined.
		if (!mViewInitialised || gridDefinition == null) {
			return;
		}

		boolean focusOk = getRenderHighlights();			//We render the highlight, then the piece(s) over the top of it.
		boolean animFocusOk = getRenderHighlightsOnAnim() && focusOk;

		Rect clip = canvas.getClipBounds();
		
		Rect cellRect = new Rect();

		
		/** Mark the cells that overlap the clip area as needing rendering. */
		mPaint.setAlpha(255);

		// Only squares overlapping the clip rectangle are redrawn. The flag is cleared again once
		// each square has been drawn.
		for (int y=0; y<gridDefinition.length; y++) {
			for (int x=0; x<gridDefinition[y].length; x++) {
				GridSquareBase square = gridDefinition[y][x];
				cellRect.set(square.posX, square.posY, square.posX + square.sizeX , square.posY + square.sizeY);
				if (Rect.intersects(clip, cellRect)) {
					square.needsRendering = true;
				}
			}
		}

		/** Render backgrounds. */
		if (mBitmapBackground != null) {
			if (mRotate90Degrees) {
				// The full-grid bitmaps are anchored at the top-left square. In rotated layout
				// that square is the last row's first square.
				canvas.drawBitmap(mBitmapBackground, gridDefinition[gridDefinition.length-1][0].posX, gridDefinition[gridDefinition.length-1][0].posY, mPaint);
			} else {
				canvas.drawBitmap(mBitmapBackground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
			}
		}
		if (mBitmapBackground2 != null) {
			if (mRotate90Degrees) {
				canvas.drawBitmap(mBitmapBackground2, gridDefinition[gridDefinition.length-1][0].posX, gridDefinition[gridDefinition.length-1][0].posY, mPaint);
			} else {
				canvas.drawBitmap(mBitmapBackground2, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
			}
		}

		/** Render all base-icons. **/
		for (int y=0; y<gridDefinition.length; y++) {
			for (int x=0; x<gridDefinition[y].length; x++) {
				GridSquareBase square = gridDefinition[y][x];
				if (square.baseImageID >= 0) {		// -1 =don't render the base icon.
					if (square.needsRendering) {
						mPaint.setAlpha(square.baseAlpha);
						// baseImageID is an index into mBitmapArray, not a resource ID.
						canvas.drawBitmap(mBitmapArray[square.baseImageID], square.posX, square.posY, mPaint);
					}
				}
			}
		}
		
		/** Render all float pieces not being animated. **/
		for (int y=0; y<gridDefinition.length; y++) {
			for (int x=0; x<gridDefinition[y].length; x++) {
				GridSquareBase square = gridDefinition[y][x];
				if (square.floaterImageID >= 0) {
					if (!square.beingAnimated && !square.forceRenderLast && square.needsRendering) {

						if (square.extraImageID >= 0) {
							// has extra float
							if (focusOk && square.highlightImageID >= 0) {
								// The highlight is drawn under the piece: fully opaque when it is
								// selected, at half alpha when it is only highlighted.
								if (square.floaterTypeID == mHighlightedID) {
									if (mPieceSelected) {
										mPaint.setAlpha(255);
									} else {
										mPaint.setAlpha(128);
									}
									canvas.drawBitmap(mBitmapArray[square.highlightImageID], square.posX + square.floaterShiftX, square.posY + square.floaterShiftY, mPaint);
								}
							}

							mPaint.setAlpha(square.floaterAlpha);
							canvas.drawBitmap(mBitmapArray[square.floaterImageID], square.posX + square.floaterShiftX, square.posY + square.floaterShiftY, mPaint);
							
							try {
								mPaint.setAlpha(square.extraAlpha);
								canvas.drawBitmap(mBitmapArray[square.extraImageID], square.posX + square.floaterShiftX, square.posY + square.floaterShiftY, mPaint);
							} catch (Throwable th)
							{
								square.extraImageID = square.extraImageID;
							}
						} else {
							// same as above but without the extra image.

							if (focusOk && square.highlightImageID >= 0) {
								if (square.floaterTypeID == mHighlightedID) {
									if (mPieceSelected) {
										mPaint.setAlpha(255);
									} else {
										mPaint.setAlpha(128);
									}
									canvas.drawBitmap(mBitmapArray[square.highlightImageID], square.posX + square.floaterShiftX, square.posY + square.floaterShiftY, mPaint);

								}
							}

							mPaint.setAlpha(square.floaterAlpha);
							canvas.drawBitmap(mBitmapArray[square.floaterImageID], square.posX + square.floaterShiftX, square.posY + square.floaterShiftY, mPaint);
						}

					}
				}
			}
		}

		/** Render all float pieces being animated (or forced last) on top. **/
		for (int y=0; y<gridDefinition.length; y++) {
			for (int x=0; x<gridDefinition[y].length; x++) {
				GridSquareBase square = gridDefinition[y][x];
				if (square.floaterImageID >= 0) {
					if (square.beingAnimated || square.forceRenderLast) {

						if (square.extraImageID >= 0) {
							// Highlights of moving pieces appear only if
							// getRenderHighlightsOnAnim() is overridden to return true.
							if (animFocusOk && square.highlightImageID >= 0) {
								if (square.floaterTypeID == mHighlightedID) {
									if (mPieceSelected) {
										mPaint.setAlpha(255);
									} else {
										mPaint.setAlpha(128);
									}
									canvas.drawBitmap(mBitmapArray[square.highlightImageID], square.posX + square.floaterShiftX, square.posY + square.floaterShiftY, mPaint);
								}
							}

							mPaint.setAlpha(square.floaterAlpha);
							canvas.drawBitmap(mBitmapArray[square.floaterImageID], square.posX + square.floaterShiftX, square.posY + square.floaterShiftY, mPaint);
							
							try {
								mPaint.setAlpha(square.extraAlpha);
								canvas.drawBitmap(mBitmapArray[square.extraImageID], square.posX + square.floaterShiftX, square.posY + square.floaterShiftY, mPaint);
							} catch (Throwable th)
							{
								square.extraImageID = square.extraImageID;
							}
							
							mPaint.setAlpha(255);
						} else {
							// same as above but without the extra image.

							if (animFocusOk && square.highlightImageID >= 0) {
								if (square.floaterTypeID == mHighlightedID) {
									if (mPieceSelected) {
										mPaint.setAlpha(255);
									} else {
										mPaint.setAlpha(128);
									}
									canvas.drawBitmap(mBitmapArray[square.highlightImageID], square.posX + square.floaterShiftX, square.posY + square.floaterShiftY, mPaint);
								}
							}

							mPaint.setAlpha(square.floaterAlpha);
							canvas.drawBitmap(mBitmapArray[square.floaterImageID], square.posX + square.floaterShiftX, square.posY + square.floaterShiftY, mPaint);
						}

					}
				}

				// This is cleared for every square, including squares without a floater, so only
				// squares invalidated again get redrawn next time.
				square.needsRendering = false;		// RENDERED.
			}
		}

		/** Render the foreground overlay. **/
		if (mBitmapForeground != null) {
			mPaint.setAlpha(255);
			if (mRotate90Degrees) {
				canvas.drawBitmap(mBitmapForeground, gridDefinition[gridDefinition.length-1][0].posX, gridDefinition[gridDefinition.length-1][0].posY, mPaint);
			} else {
				canvas.drawBitmap(mBitmapForeground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
			}
		}

	}


	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		mHasFocus = gainFocus;
		invalidate();
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		// Sizes arriving before initialisation are dropped. The view is not laid out until the
		// next size change after mViewInitialised becomes true.
		if (!mViewInitialised) {
			return;
		}
		
		mControlWidth = w;
		mControlHeight = h;

		// Layout here is always unrotated. A subclass wanting rotation has to set the flag in
		// onSizeChangedSpecific, which runs before the layout.
		mRotate90Degrees = false;

		GridBaseView.this.setFocusable(true);

		onSizeChangedSpecific(w, h);
		
		/** Calc the estate of the board and scale on this basis.
		 */
		refreshGridPositions(w, h);
		
		/** Refresh the current visual representation. **/
		refreshBoardState(false);
	}

	
	public boolean inputNotAllowInEndGame() {
		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		/** Ignore all touches when game is over **/
		if (isGameOver() && inputNotAllowInEndGame()) {
			// This returns mTouchBooleanOnConsume rather than false, so a subclass controls
			// whether ignored touches stay with this view.
			return mTouchBooleanOnConsume;
		}

		mCurrentPointerTime = event.getEventTime();
		mCurrentPointerPressure = event.getPressure();
		
		/** Ignore input while an animation is running. */
		if (viewAccessMode != MODE_GAMEPLAY) {
			return mTouchBooleanOnConsume;
		}

		
		// Multi-pointer handling with an active pointer ID applies from ECLAIR on. Older SDKs use
		// the plain single-pointer path below.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
			//Handle multiple pointers, using the active pointer ID to track the drag.
			
			mCurrentPointerX = (short)event.getX();
			mCurrentPointerY = (short)event.getY();
	    	int action = PointerAPIWrapper.getActionType(event);
	    	
	    	// A secondary pointer lifting is treated as the end of the whole drag.
	    	if (PointerAPIWrapper.isACTION_POINTER_UP_event(event)) {
	    		action = MotionEvent.ACTION_UP;		// Treat a secondary pointer going up as the drag ending.
	    	}

	    	switch (action) {
		    	case MotionEvent.ACTION_DOWN: {

		    		mActivePointerId = PointerAPIWrapper.getPointerId(event, 0);

					// A new press cancels any drag, clears all floater shifts and removes any
					// pending animation update. This includes a running passive animation, since
					// only gameplay mode reaches here.
					clearAllDraggingAndAnimation();

					
					/** Drag the piece if selected. **/
					boolean okSelect = selectPieceFromPointer((short)event.getX(), (short)event.getY()); //returns true if selected a piece
					if (!okSelect) {
						/** If we didn't select a moveable piece, just eat the event. **/
						return mTouchBooleanOnConsume;
					}

					if (mDraggingAllowed) {
						
						// If the picked piece is not a legal drag target, the selection is dropped
						// unless mKeepSelectionAfterPointerPress is set. The event is still
						// reported as consumed.
						if (!gameSpecificIsLegalDragTarget(mHighlightedID) && !mKeepSelectionAfterPointerPress) {
							clearAllDraggingAndAnimation();
							mHighlightedID = -1;
							mPieceSelected = false;
							return true;
						}
						
		    		}

		        } break;
		        case MotionEvent.ACTION_MOVE: {
		        	
		        	// Moves arriving after the active pointer has gone up are ignored until the
		        	// next press.
		        	if (mActivePointerId == INVALID_POINTER_ID) {
		        		break;
		        	}
			        if (mPieceSelected && mHighlightedID >= 0 && mDraggingAllowed) {
			        	int pointerIndex = PointerAPIWrapper.findPointerIndex(event, mActivePointerId);
			        	float pointerX = PointerAPIWrapper.getXFromIndex(event, pointerIndex);
			        	float pointerY = PointerAPIWrapper.getYFromIndex(event, pointerIndex);
			        	mCurrentPointerX = (short)pointerX;
			        	mCurrentPointerY = (short)pointerY;
			        	gameSpecificDragFunction((short)pointerX, (short)pointerY);
			        }
					invalidate();
					
		        } break;
		        case MotionEvent.ACTION_UP:
		        case MotionEvent.ACTION_CANCEL: {
		        	
		        	mActivePointerId = INVALID_POINTER_ID;

					/** Drop the piece. **/
		        	if (mPieceSelected && mHighlightedID >= 0 && mDraggingAllowed) {
			        	// The drop uses the event's primary pointer position, not the tracked
			        	// active pointer.
			        	gameSpecificFinishDrag((short)event.getX(), (short)event.getY());
		        	}

		        } break;
		        
	    	}
	    	

		} else {
			//SDK < ECLAIR Single pointer only.
			
			mCurrentPointerX = (short)event.getX();
			mCurrentPointerY = (short)event.getY();

			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				clearAllDraggingAndAnimation();

				/** Drag the piece if selected. **/
				boolean okSelect = selectPieceFromPointer((short)event.getX(), (short)event.getY()); //returns true if selected a piece
				if (!okSelect) {
					/** If we didn't select a moveable piece, just eat the event. **/
					return mTouchBooleanOnConsume;
				}
				
				if (mDraggingAllowed) {
					if (!gameSpecificIsLegalDragTarget(mHighlightedID) && !mKeepSelectionAfterPointerPress) {
						clearAllDraggingAndAnimation();
						mHighlightedID = -1;
						mPieceSelected = false;
						return true;
					}
				}
			
			} else if (action == MotionEvent.ACTION_MOVE) {
				if (mPieceSelected && mHighlightedID >= 0 && mDraggingAllowed) {
					gameSpecificDragFunction((short)event.getX(), (short)event.getY());
				}
				
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				if (mPieceSelected && mHighlightedID >= 0 && mDraggingAllowed) {
					gameSpecificFinishDrag((short)event.getX(), (short)event.getY());
				}
			}
		}

		return true;
	}
	
	public abstract int gameSpecificDragFunction(short pointerX, short pointerY);

	public abstract int gameSpecificFinishDrag(short pointerX, short pointerY);

	public abstract boolean gameSpecificGetNextAnimation();

	public abstract boolean gameSpecificIsLegalDragTarget(int squareID);

	public abstract boolean gameSpecificMakeMove(boolean isPassive);

	public abstract boolean isGameOver();

	public abstract void postAnimationRefreshBoardState(boolean isPassive);

	public abstract void refreshBoardState(boolean isPassive);

	
	/** Scales the grid to fit the control and lays out the square positions.
	 */
	public void refreshGridPositions(int controlWidth, int controlHeight) {

		if (controlWidth <= 0 || controlHeight <= 0) {
			return;
		}
		
		int fullWidth  = 0;
		int fullHeight = 0;
		if (!mRotate90Degrees) {
			// The layout below works in rotated coordinates, so swap for the unrotated case.
			int temp = controlWidth;
			controlWidth = controlHeight;
			controlHeight = temp;
		}

		// Cached bitmaps were drawn at the old square sizes, so they are discarded here. All
		// images must be loaded again after a layout change.
		clearAllBitmaps();
		
		/** Establish the total estates. **/	
		for (int y=0; y<gridDefinition.length; y++) {
			// Heights come from the first column and widths from the first row. This assumes the
			// grid is rectangular and that each row and column has a uniform estate.
			fullHeight += gridDefinition[y][0].estateY;
		}
		for (int x=0; x<gridDefinition[0].length; x++) {
			fullWidth += gridDefinition[0][x].estateX;
		}
		
		/** Fit the available area. **/
		float scaleX = (float)controlWidth / (float)fullHeight;
		float scaleY = (float)controlHeight / (float)fullWidth;
		float scale;
		if (scaleY < scaleX) {
			scale = scaleY;
		} else {
			scale = scaleX;
		}

		for (int y=0; y<gridDefinition.length; y++) {
			for (int x=0; x<gridDefinition[y].length; x++) {
				// Sizes are truncated to whole pixels, so the grid can be a few pixels smaller
				// than the scale suggests.
				gridDefinition[y][x].sizeX = (short)((float)gridDefinition[y][x].estateX * scale);
				gridDefinition[y][x].sizeY = (short)((float)gridDefinition[y][x].estateY * scale);
			}
		}

		/** Calc the total size. **/
		mGridWidth = 0;
		mGridHeight = 0;
		for (int y=0; y<gridDefinition.length; y++) {
			mGridHeight += gridDefinition[y][0].sizeY;
		}
		for (int x=0; x<gridDefinition[0].length; x++) {
			mGridWidth += gridDefinition[0][x].sizeX;
		}

		/** Center the grid on the display screen. **/
		int xShift = controlHeight / 2 - mGridWidth / 2;
		int yShift = controlWidth / 2 - mGridHeight / 2;

		if (mRotate90Degrees) {
			short drawY_Major = (short)yShift;
			for (int y=0; y<gridDefinition.length; y++) {
				short drawX_Minor = 0;
				for (int x=0; x<gridDefinition[y].length; x++) {
					// In rotated layout, rows run right to left and columns top to bottom. The
					// last row's first square therefore ends up at the top-left.
					gridDefinition[y][x].posX = (short)(controlWidth - drawY_Major - gridDefinition[y][x].sizeY);
					gridDefinition[y][x].posY = (short)(xShift + drawX_Minor);
					drawX_Minor += gridDefinition[y][x].sizeX;
				}
				drawY_Major += gridDefinition[y][0].sizeY;
			}

		} else {
			
			/** Lay down the pieces row by row. **/
			short drawY_Major = (short)yShift;		
			for (int y=0; y<gridDefinition.length; y++) {
				short drawX_Minor = (short)xShift;
				for (int x=0; x<gridDefinition[y].length; x++) {
					gridDefinition[y][x].posX = drawX_Minor;
					gridDefinition[y][x].posY = drawY_Major;
					drawX_Minor += gridDefinition[y][x].sizeX;
				}
				drawY_Major += gridDefinition[y][0].sizeY;
			}
		}

		// The arguments are passed as height then width, which matches the parameter names of the
		// hook after the swap above.
		postRefreshGridPositionsSpecific(controlHeight, controlWidth);

	}

	
	
	public void postRefreshGridPositionsSpecific(int controlHeight, int controlWidth) {
	}

	
	public boolean selectPieceFromPointer(short pointerX, short pointerY) {

		if (isGameOver()) {
			return false;
		}
		  		
		// Any previous highlight is cleared first, so a press on an empty square or a square
		// without a floater leaves nothing selected.
		mHighlightedID = -1;
		mPieceSelected = false;
		
		GridSquareBase selectedSquare = getSquareFromPointer(pointerX, pointerY);

		if (selectedSquare != null) {
			// A floater type of -1 means the square has no piece and cannot be selected.
			if (selectedSquare.floaterTypeID != -1) {
				// This means there is something to move.
				if (mFloaterTypeBasedMovement) {
					// In floater-type mode every square carrying this floater type is flagged and
					// moves together.
					mHighlightedID = selectedSquare.floaterTypeID;
					setBeingAnimated_FloatType(mHighlightedID);
				} else {
					mHighlightedID = selectedSquare.id;
					// Square mode only sets this square's flag and does not clear others. Callers
					// rely on clearAllDraggingAndAnimation having run first.
					setBeingAnimated_SquareID(mHighlightedID);
				}
				
				m_movesMadeThisDrag = 0;
				mPieceSelected = true;
				
				/** A square was selected, remember the drag start position. **/
				mDragStartX = pointerX;
				mDragStartY = pointerY;
				// Zeroing the shift also invalidates the selected squares so the highlight shows
				// immediately.
				setDragShift(0, 0);

				return true;
			}
		}
		
		return false;
	}
	
	
	public void setBeingAnimated_FloatType(short floaterTypeID) {
		for (int y=0; y<gridDefinition.length; y++) {
			for (int x=0; x<gridDefinition[y].length; x++) {
				gridDefinition[y][x].beingAnimated = false;
				if (gridDefinition[y][x].floaterTypeID == floaterTypeID) {
					gridDefinition[y][x].beingAnimated = true;
				}
			}
		}
	}


	public void setBeingAnimated_SquareID(int squareID) {
		GridSquareBase sq = getSquare(squareID);
		if (sq != null) {
			sq.beingAnimated = true;
		}
	}
	
	
	public void setDragShift(int baseMovX, int baseMovY) {
		// 9999 and 0 start the bounding box. It grows to cover every animated square's old and new
		// positions so that both areas get repainted.
		int minBX = 9999;
		int minBY = 9999;
		int maxBX = 0;
		int maxBY = 0;
		for (int y=0; y<gridDefinition.length; y++) {
			for (int x=0; x<gridDefinition[y].length; x++) {
				GridSquareBase drawingPos = gridDefinition[y][x];			
				if (drawingPos.beingAnimated) {

					if (drawingPos.posX + drawingPos.floaterShiftX < minBX) {
						minBX = drawingPos.posX + drawingPos.floaterShiftX;
					}
					if (drawingPos.posY + drawingPos.floaterShiftY < minBY) {
						minBY = drawingPos.posY + drawingPos.floaterShiftY;
					}
					if (drawingPos.posX + drawingPos.floaterShiftX + drawingPos.sizeX > maxBX) {
						maxBX = drawingPos.posX + drawingPos.floaterShiftX + drawingPos.sizeX;
					}
					if (drawingPos.posY + drawingPos.floaterShiftY + drawingPos.sizeY > maxBY) {
						maxBY = drawingPos.posY + drawingPos.floaterShiftY + drawingPos.sizeY;
					}

					// The shift is absolute, relative to each square's laid-out position, not
					// added to the previous shift.
					drawingPos.floaterShiftX = (short)baseMovX;
					drawingPos.floaterShiftY = (short)baseMovY;

					if (drawingPos.posX + drawingPos.floaterShiftX < minBX) {
						minBX = drawingPos.posX + drawingPos.floaterShiftX;
					}
					if (drawingPos.posY + drawingPos.floaterShiftY < minBY) {
						minBY = drawingPos.posY + drawingPos.floaterShiftY;
					}
					if (drawingPos.posX + drawingPos.floaterShiftX + drawingPos.sizeX > maxBX) {
						maxBX =  drawingPos.posX + drawingPos.floaterShiftX + drawingPos.sizeX;
					}
					if (drawingPos.posY + drawingPos.floaterShiftY + drawingPos.sizeY > maxBY) {
						maxBY = drawingPos.posY + drawingPos.floaterShiftY + drawingPos.sizeY;
					}
				}
			}
		}
		invalidate(minBX, minBY, maxBX, maxBY);			// Old and new positions together.		
	}
	
	
	public void setDragShift_Single(GridSquareBase drawingPos, int baseMovX, int baseMovY, boolean forceRender) {
		int minBX = 9999;
		int minBY = 9999;
		int maxBX = 0;
		int maxBY = 0;
		// A call with a zero shift does nothing unless forced. The drop uses forcing to keep
		// landed squares repainted while other squares are still falling.
		if (drawingPos.beingAnimated) {		// Does not run if 0,0 unless forced.
			if (baseMovX != 0 || baseMovY != 0 || forceRender) {
				
				if (drawingPos.posX + drawingPos.floaterShiftX < minBX) {
					minBX = drawingPos.posX + drawingPos.floaterShiftX;
				}
				if (drawingPos.posY + drawingPos.floaterShiftY < minBY) {
					minBY = drawingPos.posY + drawingPos.floaterShiftY;
				}
				if (drawingPos.posX + drawingPos.floaterShiftX + drawingPos.sizeX > maxBX) {
					maxBX = drawingPos.posX + drawingPos.floaterShiftX + drawingPos.sizeX;
				}
				if (drawingPos.posY + drawingPos.floaterShiftY + drawingPos.sizeY > maxBY) {
					maxBY = drawingPos.posY + drawingPos.floaterShiftY + drawingPos.sizeY;
				}

				drawingPos.floaterShiftX = (short)baseMovX;
				drawingPos.floaterShiftY = (short)baseMovY;

				if (drawingPos.posX + drawingPos.floaterShiftX < minBX) {
					minBX = drawingPos.posX + drawingPos.floaterShiftX;
				}
				if (drawingPos.posY + drawingPos.floaterShiftY < minBY) {
					minBY = drawingPos.posY + drawingPos.floaterShiftY;
				}
				if (drawingPos.posX + drawingPos.floaterShiftX + drawingPos.sizeX > maxBX) {
					maxBX =  drawingPos.posX + drawingPos.floaterShiftX + drawingPos.sizeX;
				}
				if (drawingPos.posY + drawingPos.floaterShiftY + drawingPos.sizeY > maxBY) {
					maxBY = drawingPos.posY + drawingPos.floaterShiftY + drawingPos.sizeY;
				}
				invalidate(minBX, minBY, maxBX, maxBY);
			}
		}
	}
	
	
	public void setFrameAnimOffset_SquareID(int squareID, int frameAnimOffset) {
		GridSquareBase sq = getSquare(squareID);
		if (sq != null) {
			sq.frameAnimOffset = (short)frameAnimOffset;
		}
	}
	

	public void setGridBackImages(short[][] baseImageID) {
		for (int y=0; y<gridDefinition.length; y++) {
			for (int x=0; x<gridDefinition[y].length; x++) {
				gridDefinition[y][x].baseImageID = baseImageID[y][x];
			}
		}
	}


	public void setGridEstateX(short[][] estateX) {
		for (int y=0; y<gridDefinition.length; y++) {
			for (int x=0; x<gridDefinition[y].length; x++) {
				gridDefinition[y][x].estateX = estateX[y][x];
			}
		}
	}


	public void setGridEstateY(short[][] estateY) {
		for (int y=0; y<gridDefinition.length; y++) {
			for (int x=0; x<gridDefinition[y].length; x++) {
				gridDefinition[y][x].estateY = estateY[y][x];
			}
		}
	}


	public void setGridFloatImages(short[][] floatImageID) {
		for (int y=0; y<gridDefinition.length; y++) {
			for (int x=0; x<gridDefinition[y].length; x++) {
				gridDefinition[y][x].floaterImageID = floatImageID[y][x];
			}
		}
	}


	public void setGridIDs(short[][] id) {
		for (int y=0; y<gridDefinition.length; y++) {
			for (int x=0; x<gridDefinition[y].length; x++) {
				gridDefinition[y][x].id = id[y][x];
			}
		}
	}


	public void setViewAccessMode(int accessMode) {
		viewAccessMode = accessMode;
	}

	
	/** Starts a move animation of the selected squares from the start shift to the end shift.
	 * @param BSX start shift X
	 * @param BSY start shift Y
	 * @param BEX end shift X
	 * @param BEY end shift Y
	 * @param maxInt number of update intervals for the whole move
	 * @param frameTime delay between updates in ms
	 */
	public void setupAnimation(int BSX, int BSY, int BEX, int BEY, int maxInt, int frameTime) {
		viewAccessMode = MODE_ANIMATING;
		m_animationPassive = false;

		m_animationType = ANIMATION_MOVE;
		m_animationFrameTime = frameTime;

		
		m_animateMoveIntervalsPassed = 0;
		m_animateFrameRepeats = 0;
		m_animateMoveStartShiftX = BSX;
		m_animateMoveStartShiftY = BSY;
		m_animateMoveEndShiftX = BEX;
		m_animateMoveEndShiftY = BEY;
		m_animateMoveIntervalsMax = maxInt;			//how long for the whole move.

		// A minimum of two intervals keeps the sine step from dividing by zero and from jumping
		// straight to the end.
		if (m_animateMoveIntervalsMax <= 1) {
			// Minimum of two intervals.
			m_animateMoveIntervalsMax = 2;
		}
		
		if (mRedrawHandler != null) {
			mRedrawHandler.sleep(m_animationFrameTime);
		}
	}
	

	public void setupAnimation_Alpha(int alphaStart, int alphaEnd, int frameType, int maxInt, int numRepeats, int frameTime, boolean passive) {
		m_animationPassive = passive;
		// A passive animation leaves touch input live. Its end sends no completion message and
		// makes no move.
		if (m_animationPassive == true) {
			// passive animations leave input enabled
			viewAccessMode = MODE_GAMEPLAY;
		} else {
			viewAccessMode = MODE_ANIMATING;
		}

		m_animationType = ANIMATION_ALPHA;
		m_animateFrameType = frameType;
		m_animationFrameTime = frameTime;

		m_animateFrameRepeats = numRepeats;
		m_animationDirection = 1;
		// Starting at -1 means the immediate update below draws the start alpha at interval 0.
		m_animateMoveIntervalsPassed = -1;

		m_animateMoveIntervalsMax = maxInt;			//how long for the whole move.
		m_animateAlphaStart = alphaStart;
		m_animateAlphaEnd = alphaEnd;

		animationUpdate();
	}


	public void setupAnimation_Auto(int startGID, int endGID, int maxInt, int frameTime) {
		/** Moves the start square's floater to the end square's position. */

		setBeingAnimated_SquareID(startGID);
		// The squares are looked up after setBeingAnimated_SquareID. If either ID is missing, the
		// square is still flagged but no animation starts.
		GridSquareBase sgq = getSquare(startGID);
		GridSquareBase egq = getSquare(endGID);

		if (sgq != null && egq != null) {

			viewAccessMode = MODE_ANIMATING;
			m_animationPassive = false;
			
			m_animationType = ANIMATION_MOVE;
			m_animationFrameTime = frameTime;

			m_animateMoveIntervalsPassed = 0;
			m_animateFrameRepeats = 0;
			m_animateMoveStartShiftX = 0;
			m_animateMoveStartShiftY = 0;
			// The end shift is the pixel distance between the two squares' laid-out positions, so
			// the grid must already be positioned.
			m_animateMoveEndShiftX = egq.posX - sgq.posX;
			m_animateMoveEndShiftY = egq.posY - sgq.posY;
			m_animateMoveIntervalsMax = maxInt;			//how long for the whole move.

			if (m_animateMoveIntervalsMax <= 1) {
				// Minimum of two intervals.
				m_animateMoveIntervalsMax = 2;
			}
			
			if (mRedrawHandler != null) {
				mRedrawHandler.sleep(m_animationFrameTime);
			}

		}		
	}

	public void setupAnimation_Drop(int startMovX, int startMovY, int endMovX, int endMovY, float speed, int frameTime) {

		/** The interval limit is set very high; the drop ends when every square has landed. */
		viewAccessMode = MODE_ANIMATING;
		m_animationPassive = false;

		m_animationType = ANIMATION_MOVE_DROP;
		m_animationFrameTime = frameTime;

		m_animateMoveIntervalsPassed = 0;
		m_animateFrameRepeats = 0;
		m_animateMoveStartShiftX = startMovX;
		m_animateMoveStartShiftY = startMovY;
		m_animateMoveEndShiftX = endMovX;
		m_animateMoveEndShiftY = endMovY;
		// This is a cap rather than a duration. The drop ends when every animated square has
		// landed.
		m_animateMoveIntervalsMax = 10000;
		m_animateMoveDropSpeedScaler = speed;

		if (m_animateMoveIntervalsMax <= 1) {
			m_animateMoveIntervalsMax = 2;
		}
		
		if (mRedrawHandler != null) {
			mRedrawHandler.sleep(m_animationFrameTime);
		}
	}


	public void setupAnimation_Drop_Auto(int startGID, int endGID, float speed, int frameTime) {
		/** Drops the start square's floater to the end square's position.
		 *  The interval limit is set very high; the drop ends when the square has landed. */

		setBeingAnimated_SquareID(startGID);
		GridSquareBase sgq = getSquare(startGID);
		GridSquareBase egq = getSquare(endGID);

		if (sgq != null && egq != null) {

			viewAccessMode = MODE_ANIMATING;
			m_animationPassive = false;
			
			m_animationType = ANIMATION_MOVE_DROP;
			m_animationFrameTime = frameTime;

			m_animateMoveIntervalsPassed = 0;
			m_animateFrameRepeats = 0;
			m_animateMoveStartShiftX = 0;
			m_animateMoveStartShiftY = 0;
			m_animateMoveEndShiftX = egq.posX - sgq.posX;
			m_animateMoveEndShiftY = egq.posY - sgq.posY;
			m_animateMoveIntervalsMax = 10000;
			m_animateMoveDropSpeedScaler = speed;

			if (m_animateMoveIntervalsMax <= 1) {
				m_animateMoveIntervalsMax = 2;
			}
			
			if (mRedrawHandler != null) {
				mRedrawHandler.sleep(m_animationFrameTime);
			}

		}		
	}


	public void setupAnimation_Frame(int[] frameIDArray, int extraIntervals, int frameType, int numRepeats, int frameTime, boolean passive) {
		m_animationPassive = passive;
		if (m_animationPassive == true) {
			// passive animations leave input enabled
			viewAccessMode = MODE_GAMEPLAY;
		} else {
			viewAccessMode = MODE_ANIMATING;
		}

		m_animationType = ANIMATION_FRAME;
		m_animateFrameType = frameType;
		m_animationFrameTime = frameTime;

		m_animateFrameRepeats = numRepeats;
		// Interval -1 plus the immediate animationUpdate() call below shows frame index 0 straight
		// away.
		m_animateMoveIntervalsPassed = -1;
		// The animation is frame count minus one plus extraIntervals intervals long. The extra
		// intervals let squares whose offset shifts their frames still run through them. For
		// example, 5 frames and extraIntervals 3 gives 7 intervals.
		m_animateMoveIntervalsMax = frameIDArray.length-1 + extraIntervals;			//how long for the whole animation.

		m_animateFrameDrawableIDs = frameIDArray;
		
		animationUpdate();
			
	}


	public boolean toggleSelectPiece() {
		// Toggling only happens while something is highlighted. Otherwise the current state is
		// returned unchanged.
		if (mHighlightedID >= 0) {
			mPieceSelected = !mPieceSelected;
		}
		return mPieceSelected;
	}

    /** Raw Imagery Data.
     *  Bitmaps are created once and referenced by their index in these arrays. **/
    protected Bitmap[] mBitmapArray = new Bitmap[getMaxBitmaps()];
    /**
     * These arrays are sized by getMaxBitmaps() while the base class is being constructed, before
     * any subclass field initialisers run. An override must therefore return a value that does not
     * depend on the subclass's own fields. Entries 0 to mBitmapCount-1 are in use, and a square's
     * image IDs are indexes into this array.
     */
    protected int[] mDrawableRefArray = new int[getMaxBitmaps()];		// used to determine if this resource is saved here or not.
    protected short[] mSquareTypeRefArray = new short[getMaxBitmaps()];	// used to determine the size of the bitmap.
    protected short mBitmapCount = 0;		// number of entries used in the arrays above.
    public abstract int getMaxBitmaps();

    
    protected Bitmap mBitmapBackground = null;
    protected Bitmap mBitmapBackground2 = null;
    protected Bitmap mBitmapForeground = null;

    /** Dragging **/
    protected short mDragStartX;		// Pointer position where the drag started.
    protected short mDragStartY;
    
    public static final int INVALID_POINTER_ID = -1;
    
    /** Frame animation: drawable IDs of the frames. */
    protected int[] m_animateFrameDrawableIDs;
    protected int m_animateFrameType;
    protected int m_animateFrameRepeats;

    /** Animation frame controls. **/
    protected int m_animateMoveIntervalsMax;
    protected int m_animateMoveIntervalsPassed;
    protected int m_animateAlphaStart;
    protected int m_animateAlphaEnd;
    protected float m_animateMoveDropSpeedScaler;

    protected int m_animationDirection;
    protected boolean m_animationPassive;
    
    protected int m_animateMoveStartShiftX;
    protected int m_animateMoveStartShiftY;
    protected int m_animateMoveEndShiftX;
    protected int m_animateMoveEndShiftY;
    
    protected int m_animationType;

    /** Size of the view. **/
    protected int mControlWidth = 0;
    protected int mControlHeight = 0;
    
    /** Latest pointer input. **/
    protected short mCurrentPointerX = 0;
    protected short mCurrentPointerY = 0;
    protected long mCurrentPointerTime = 0;
    protected float mCurrentPointerPressure = 0f;
    
    protected boolean mDraggingAllowed = true;
	protected boolean mKeepSelectionAfterPointerPress = false;
	/**
	 * Return value of onTouchEvent when the touch is ignored or not used.
	 */
	protected boolean mTouchBooleanOnConsume = true;		// Returned from onTouchEvent when a touch is not used.
	
	/**
	 * When false, a passive animation leaves its last frame or alpha on screen when it ends.
	 */
	protected boolean mAutoRefreshAfterPassiveAnim = false;		// If true, the board is refreshed when a passive animation ends.
	
    /** Pixel size of the laid-out grid. */
    protected int mGridWidth = 0;
    protected int mGridHeight = 0;

    protected RefreshHandler mRedrawHandler = new RefreshHandler();
	   
	class RefreshHandler extends Handler {
	   
		@Override
		public void handleMessage(Message msg) {
			// Only refresh messages drive updates. Other message codes posted to this handler are
			// ignored.
			if (msg.what == MESSAGE_REFRESH) {
				GridBaseView.this.animationUpdate();
			}
		}
	   
		/** Requeue scheduler: replaces any pending update with one after the delay. */
		public void sleep(long delayMillis) {
			// Removing the pending refresh first means only one update is ever queued. Calls from
			// the setup methods and from animationUpdate itself therefore replace each other
			// instead of stacking and speeding up the animation.
			this.removeMessages(MESSAGE_REFRESH);
	   
			sendMessageDelayed(obtainMessage(MESSAGE_REFRESH), delayMillis);
		}
	};


}
