/*
 * Abstract Android view that lays out a grid of squares, caches their images, draws them in
 * layers, turns touches into piece selection and drags, and steps timed animations. defineGrid
 * builds the squares. refreshGridPositions scales them to the view, empties the bitmap cache and
 * rebuilds importantSquares, the list that drawing and animation walk; onSizeChanged calls it once
 * mViewInitialised is true. Images are cached per resource id in mBitmapArray, and each square
 * holds indexes into that cache. Subclasses supply the game rules through the abstract hooks.
 * RefreshHandler messages tick animationUpdate, which reports completion to the activity handler.
 */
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
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * InitGridBaseView must supply the activity handler before any non-passive animation finishes,
 * because completion posts a message to it.
 */
abstract public class GridBaseView2 extends View
{
/**
 * Touches are handled only in MODE_GAMEPLAY. animationUpdate steps only in MODE_ANIMATING, or in
 * MODE_GAMEPLAY for a passive animation, so MODE_LOCKED shuts out both.
 */
public final static int MODE_GAMEPLAY = 0;
public final static int MODE_ANIMATING = 1;
public final static int MODE_LOCKED = 2;
protected boolean mHasFocus;
protected Handler mActivityHandler;
public static final int MESSAGE_REFRESH = 0x05;
/**
 * Every scheduling call checks this for null, so once handlerCleanUp has nulled it, animations
 * stop ticking.
 */
protected RefreshHandler mRedrawHandler = new RefreshHandler();
protected short mDragStartY =  0;
/**
 * Holds a floater type id when mFloaterTypeBasedMovement is set and a square id otherwise; -1
 * means nothing is highlighted. onDraw compares it with each square's floaterTypeID when choosing
 * which highlight to draw.
 */
public short mHighlightedID = -1;
protected boolean mPieceSelected = false;
protected boolean mFloaterTypeBasedMovement = false;
protected int mActivePointerId = INVALID_POINTER_ID;
/**
 * Reset to 0 on each new selection and by clearAllDraggingAndAnimation; nothing else in this class
 * changes it.
 */
protected int m_movesMadeThisDrag = 0;
/**
 * Delay in milliseconds between animation ticks, replaced by each setup call's animSpeed.
 */
protected long m_animationFrameTime = 20;
protected int viewAccessMode = MODE_GAMEPLAY;
/**
 * Where the last hit in getSquareFromPointer fell inside its square, as a percentage from 0 to 99
 * of its width and height; both are 0 after a miss.
 */
protected short m_selectionPctX;
protected short m_selectionPctY;
protected boolean mViewInitialised = false;
protected boolean mRotate90Degrees;
protected int mControlWidth = 0;
protected int mControlHeight = 0;
protected short mCurrentPointerX = 0;
protected short mCurrentPointerY = 0;
protected long mCurrentPointerTime = 0;
protected float mCurrentPointerPressure = 0.0f;
protected boolean mDraggingAllowed = true;
protected boolean mKeepSelectionAfterPointerPress = false;
/**
 * Returned from onTouchEvent when a touch is dropped early: game over, a non-gameplay mode, or a
 * press that selects nothing. Every other path returns true.
 */
protected boolean mTouchBooleanOnConsume = true; 
/**
 * When set, a passive animation that finishes calls refreshBoardState(false).
 */
protected boolean mAutoRefreshAfterPassiveAnim = false; 
/**
 * Pixel size of the laid-out grid in grid orientation, summed from truncated square sizes; the
 * full-grid bitmaps are created at this size.
 */
protected int mGridWidth = 0;
protected int mGridHeight = 0;
protected short mBitmapCount =  0;
/**
 * These arrays are sized by the abstract getMaxBitmaps during construction, before a subclass's
 * own fields are initialised, so its implementation must not depend on them. The three arrays are
 * parallel: slot i holds the bitmap, the resource id it was drawn from, and a square-type
 * reference.
 */
protected Bitmap[] mBitmapArray = new Bitmap [getMaxBitmaps()];
protected int[] mDrawableRefArray = new int [getMaxBitmaps()];
protected short[] mSquareTypeRefArray = new short[getMaxBitmaps()];
protected Bitmap mBitmapBackground =  null;
protected Bitmap mBitmapBackground2 =  null;
protected Bitmap mBitmapForeground =  null;
protected final Paint mPaint = new Paint();
/**
 * Squares whose id is not -1, in row-major order, rebuilt by refreshGridPositions. Drawing, drag
 * shifts and animations walk only this list, so it must exist before onDraw or any animation runs.
 */
protected GridSquareBase[] importantSquares;
/**
 * ANIMATION_CUSTOM has no stepping branch in animationUpdate, so it only advances its tick count
 * and reschedules.
 */
public static final int ANIMATION_MOVE =  0;
public static final int ANIMATION_FRAME =  1;
public static final int ANIMATION_ALPHA =  2;
public static final int ANIMATION_CUSTOM =  3;
public static final int ANIMATION_MOVE_DROP =  4;
public static final int ANIMATION_MOVE_MULTI =  5;
/**
 * A passive animation runs while the view stays in gameplay mode; when it ends, no move is made
 * and no message is sent.
 */
protected boolean m_animationPassive; 
protected int m_animationType; 
protected int m_animateFrameRepeats; 
/**
 * Flips between 1 and -1 each time a repeating animation restarts; only the alpha animation reads
 * it, to run from end back to start.
 */
protected int m_animationDirection; 
protected int m_animateAlphaEnd; 
protected int m_animateAlphaStart; 
/**
 * Resource ids shown one per tick by a frame animation.
 */
protected int[] m_animateFrameDrawableIDs;
protected float m_animateMoveDropSpeedScaler; 
protected int m_animateMoveStartShiftX; 
protected int m_animateMoveStartShiftY; 
protected int m_animateMoveEndShiftX; 
protected int m_animateMoveEndShiftY; 
protected float m_animateRotateStart; 
protected float m_animateRotateEnd; 
/**
 * Tick counter and its limit. The counter starts at -1 or 0, and animationUpdate finishes the
 * animation on the first tick that finds it at the limit.
 */
protected int m_animateMoveIntervalsPassed; 
protected int m_animateMoveIntervalsMax; 
public static final int INVALID_POINTER_ID = -1;
/**
 * These select which image layer a frame or alpha animation changes. FLOATER and any unlisted
 * value fall through to the floater layer, and only the alpha animation honours EXTRA.
 */
public static final int ANIMATION_FRAME_BASE = 1;
public static final int ANIMATION_FRAME_FLOATER = 0;
public static final int ANIMATION_FRAME_HIGHLIGHT = 2;
public static final int ANIMATION_FRAME_EXTRA = 3;
public static final int ANIMATION_MAX_FRAMES = 20;
protected int m_animateFrameType; 
public static final int FRAMES_OF_PIECE_ANIM = 15;    
/**
 * Each completion number equals its ANIMATION_ type, because animationUpdate sends m_animationType
 * + MESSAGE_ANIMATION_COMPLETE_MOVE.
 */
public static final int MESSAGE_ANIMATION_COMPLETE_MOVE =  0;
public static final int MESSAGE_ANIMATION_COMPLETE_FRAME = 1;
public static final int MESSAGE_ANIMATION_COMPLETE_ALPHA = 2;
public static final int MESSAGE_ANIMATION_COMPLETE_CUSTOM = 3;
public static final int MESSAGE_ANIMATION_COMPLETE_MOVE_DROP = 4;
public static final int MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI = 5;
/**
 * Where the current drag began, set by selectPieceFromPointer together with mDragStartY.
 */
protected short mDragStartX  = 0;
/**
 * Drives the animation loop: each MESSAGE_REFRESH runs one animationUpdate tick, and that tick
 * schedules the next through sleep.
 */
class RefreshHandler extends Handler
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
// Any pending refresh is dropped first, so repeated calls leave a single queued tick and restart
// its delay rather than doubling the rate.
this.removeMessages(MESSAGE_REFRESH);
sendMessageDelayed(obtainMessage(MESSAGE_REFRESH), delayMillis);
}
};
/**
 * Rows of squares indexed [y][x]. Rows may differ in length, but layout reads row heights from
 * column 0 and column widths from row 0.
 */
protected GridSquareBase gridDefinition[][];
public GridBaseView2(Context context, AttributeSet attrs)
{
super(context, attrs);
}
public GridBaseView2(Context context, AttributeSet attrs, int defStyle)
{
super(context, attrs, defStyle);
}
public void InitGridBaseView(Handler activityHandler )
{
this.mActivityHandler = activityHandler;
}
/**
 * Builds one GridSquareBase per entry, passing its column and row; all three arrays must have the
 * same shape. Existing squares and their state are replaced. Nothing is positioned or listed in
 * importantSquares until refreshGridPositions runs.
 */
public void defineGrid(short[][] gridIDs, short[][] gridEstateX, short[][] gridEstateY)
{
gridDefinition = new GridSquareBase[gridIDs.length][];
for(int y=0; y<gridIDs.length; y++)
{
gridDefinition[y] = new GridSquareBase[gridIDs[y].length];
}
for(int y=0; y<gridIDs.length; y++)
{
for(int x=0; x<gridIDs[y].length; x++)
{
gridDefinition[y][x] = new GridSquareBase(gridIDs[y][x], (short) x, (short) y, gridEstateX[y][x], gridEstateY[y][x]);
}
}
}
/**
 * The values are stored directly as base image ids, which onDraw uses as indexes into
 * mBitmapArray, not as resource ids. The array must cover the grid's shape.
 */
public void setGridBackImages(short[][] imageIDs)
{
for(int y=0; y<gridDefinition.length; y++)
{
for(int x=0; x<gridDefinition[y].length; x++)
{
gridDefinition[y][x].baseImageID = imageIDs[y][x];
}
}
}
/**
 * Estate values take effect only at the next refreshGridPositions, which turns them into pixel
 * sizes.
 */
public void setGridEstateX(short[][] estateX)
{
for(int y=0; y<gridDefinition.length; y++)
{
for(int x=0; x<gridDefinition[y].length; x++)
{
gridDefinition[y][x].estateX = estateX[y][x];
}
}
}
public void setGridEstateY(short[][] estateY)
{
for(int y=0; y<gridDefinition.length; y++)
{
for(int x=0; x<gridDefinition[y].length; x++)
{
gridDefinition[y][x].estateY = estateY[y][x];
}
}
}
/**
 * Like base image ids, these are cache slot indexes that onDraw reads from mBitmapArray.
 */
public void setGridFloatImages(short[][] imageIDs)
{
for(int y=0; y<gridDefinition.length; y++)
{
for(int x=0; x<gridDefinition[y].length; x++)
{
gridDefinition[y][x].floaterImageID = imageIDs[y][x];
}
}
}
/**
 * Changing ids does not rebuild importantSquares; only refreshGridPositions does that.
 */
public void setGridIDs(short[][] ids)
{
for(int y=0; y<gridDefinition.length; y++)
{
for(int x=0; x<gridDefinition[y].length; x++)
{
gridDefinition[y][x].id = ids[y][x];
}
}
}
public abstract int getMaxBitmaps();
public abstract boolean gameSpecificIsLegalDragTarget(int id);
public abstract int gameSpecificDragFunction(short x, short y);
/**
 * gameSpecificMakeMove runs when a non-passive animation ends. If gameSpecificGetNextAnimation
 * then returns false, the completion message is sent and gameplay mode is restored.
 */
public abstract boolean gameSpecificMakeMove(boolean calledInEndGameAllowedMode);
public abstract void refreshBoardState(boolean isLoadedGame);
public abstract void postAnimationRefreshBoardState(boolean isLoadedGame);
public abstract int gameSpecificFinishDrag(short x, short y);
public abstract boolean gameSpecificGetNextAnimation();
public abstract boolean isGameOver();
public abstract void onSizeChangedSpecific(int w, int h);
/**
 * Runs after every square is positioned but before importantSquares is rebuilt. It receives the
 * layout size, which is swapped when rotated.
 */
public void postRefreshGridPositionsSpecific (int w, int h)
{
}
/**
 * Override these to draw highlights on moving floaters, to draw highlights above the floater
 * instead of below it, or to draw every square's highlight rather than only the highlighted one.
 */
public boolean getRenderHighlightsOnAnim ()
{
return false;
}
public boolean getRenderHighlightsLast ()
{
return false;
}
public boolean getRenderHighlightsAlways ()
{
return false;
}
@Override
protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
{
super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
mHasFocus = gainFocus;
invalidate();
}
/**
 * Highlights appear only when the view is focused and not in touch mode; onFocusChanged redraws
 * whenever focus changes.
 */
public boolean getRenderHighlights ()
{
return !isInTouchMode() && mHasFocus;
}
/**
 * Return false to keep accepting touches after isGameOver becomes true.
 */
public boolean inputNotAllowInEndGame ()
{
return true;
}
@Override
protected void onSizeChanged(int w, int h, int oldw, int oldh)
{
// Nothing is laid out until mViewInitialised is set, and this class never sets it.
// mRotate90Degrees is reset before onSizeChangedSpecific, so a subclass that wants the rotated
// layout must set it there. refreshGridPositions empties the bitmap cache, so refreshBoardState
// follows to give the subclass a chance to load its images again.
if (mViewInitialised)
{
mControlWidth = w;
mControlHeight = h;
mRotate90Degrees =false;
setFocusable(true);
onSizeChangedSpecific(w,h);
refreshGridPositions(w,h);
refreshBoardState(false);
}
}
public void handlerCleanUp()
{
if (mRedrawHandler != null)
{
// Removes every pending message and runnable before the handler is dropped.
mRedrawHandler.removeCallbacksAndMessages(null);
mRedrawHandler = null;
}
}
/**
 * Recycles every cached bitmap and resets the count, so the next getBitmapIndex call renders into
 * slot 0 again. Squares keep their image indexes, which now point at empty or reused slots until
 * the images are reloaded.
 */
public void clearAllBitmaps()
{
if (mBitmapBackground != null)
{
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
mBitmapCount = 0;
for(int i=0; i<getMaxBitmaps(); i++)
{
if (mBitmapArray[i] != null)
{
mBitmapArray[i].recycle();
mBitmapArray[i] = null;
mDrawableRefArray[i] = -1;
mSquareTypeRefArray[i] = -1;
}
}
}
/**
 * Stops dragging and animation, then releases the refresh handler, all cached bitmaps and the
 * activity handler. After this, setup calls schedule nothing, because the refresh handler is null.
 */
public void cleanUpGridBaseView()
{
clearAllDraggingAndAnimation();
handlerCleanUp();
clearAllBitmaps();
mActivityHandler = null;
}
/**
 * Fits the grid into the view while keeping each square's estate proportions. A single scale
 * factor, the smaller of width/unitsX and height/unitsY, turns estate units into pixels, and the
 * grid is then centred. A zero or negative size does nothing.
 */
public void refreshGridPositions(int controlWidth, int controlHeight)
{
if(controlWidth > 0 && controlHeight > 0)
{
// When rotated, the grid is laid out against swapped dimensions and then mapped onto the screen
// below.
int DesiredWidth = controlHeight;
int DesiredHeight = controlWidth;
if (!mRotate90Degrees)
{
DesiredWidth = controlWidth;
DesiredHeight = controlHeight;
}
// Every cached bitmap was drawn at the old square size, so the cache is emptied here.
clearAllBitmaps();
int totalGridUnitsY = 0;
int totalGridUnitsX = 0;
float pixellationScaler;
for (int i=0; i<gridDefinition.length; i++)
{
totalGridUnitsY += gridDefinition[i][0].estateY;
}
for (int i=0; i<gridDefinition[0].length; i++)
{
totalGridUnitsX += gridDefinition[0][i].estateX;
}
// Example: a 480x800 view with 8 columns of estateX 10 and 10 rows of estateY 10 gives 480/80 = 6
// and 800/100 = 8. The smaller value, 6, keeps the whole grid on screen and makes each square
// 60x60.
pixellationScaler = (float)DesiredWidth / (float)totalGridUnitsX;
float pixellationScaler2 = (float)DesiredHeight / (float)totalGridUnitsY;
if (pixellationScaler2 < pixellationScaler)
{
pixellationScaler = pixellationScaler2;
}
for(int y=0; y<gridDefinition.length; y++)
{
for(int x=0; x<gridDefinition[y].length; x++)
{
// Truncation to whole pixels can leave the grid a few pixels smaller than the view; the totals
// below use the truncated sizes.
gridDefinition[y][x].sizeX =  (short)(gridDefinition[y][x].estateX * pixellationScaler);
gridDefinition[y][x].sizeY =  (short)(gridDefinition[y][x].estateY * pixellationScaler);
// Extra images default to the square size; postRefreshGridPositionsSpecific runs later and may
// change that.
gridDefinition[y][x].extraSizeX = gridDefinition[y][x].sizeX;
gridDefinition[y][x].extraSizeY = gridDefinition[y][x].sizeY;
}
}
mGridWidth = 0;
mGridHeight = 0;
for(int y=0; y<gridDefinition.length; y++)
{
mGridHeight += gridDefinition[y][0].sizeY;
}
for(int x=0; x<gridDefinition[0].length; x++)
{
mGridWidth += gridDefinition[0][x].sizeX;
}
// Continuing the example, the grid is 480x600, so X_off = 240 - 240 = 0 and Y_off = 400 - 300 =
// 100.
short X_off = (short) (DesiredWidth/2 - mGridWidth/2);
short Y_off = (short) (DesiredHeight/2 - mGridHeight/2);
// In rotated layout, grid row y runs right to left across the screen and grid column x runs top
// to bottom. The square's width and height trade roles.
if (mRotate90Degrees)
{
short yPixel = Y_off;
for(int y=0; y<gridDefinition.length; y++)
{
short xPixel = 0;
for(int x=0; x<gridDefinition[y].length; x++)
{
// yPixel is measured back from the right edge and X_off shifts columns down, so the last row's
// first square lands at the top-left corner of the rotated grid. onDraw uses that corner as the
// origin for the full-grid bitmaps.
gridDefinition[y][x].posX = (short) (controlWidth - yPixel - gridDefinition[y][x].sizeY);
gridDefinition[y][x].posY = (short) (X_off + xPixel);
xPixel += gridDefinition[y][x].sizeX;
}
yPixel += gridDefinition[y][0].sizeY;
}
}
else
{
short yPixel = Y_off;
for(int y=0; y<gridDefinition.length; y++)
{
short xPixel = X_off;
for(int x=0; x<gridDefinition[y].length; x++)
{
gridDefinition[y][x].posX = xPixel;
gridDefinition[y][x].posY = yPixel;
xPixel += gridDefinition[y][x].sizeX;
}
yPixel += gridDefinition[y][0].sizeY;
}
}
// This runs before importantSquares is rebuilt, so a hook that changes ids here affects the list.
postRefreshGridPositionsSpecific(DesiredWidth, DesiredHeight);
// One pass counts and a second fills, so the array is exactly sized and keeps row-major order.
int sizeOfImportantSquares = 0;
for(int y=0; y<gridDefinition.length; y++)
{
for(int x=0; x<gridDefinition[y].length; x++)
{
if (gridDefinition[y][x].id != -1)
{
sizeOfImportantSquares++;
}
}
}
importantSquares = new GridSquareBase[sizeOfImportantSquares];
int foundSquares = 0;
for(int y=0; y<gridDefinition.length; y++)
{
for(int x=0; x<gridDefinition[y].length; x++)
{
if (gridDefinition[y][x].id != -1)
{
importantSquares[foundSquares] = gridDefinition[y][x];
foundSquares++;
}
}
}
}
}
public void clearGridSquareTempData()
{
for(int y=0; y<gridDefinition.length; y++)
{
for(int x=0; x<gridDefinition[y].length; x++)
{
// Each square's temporary data is cleared by GridSquareBase, and its rectangle at its layout
// position is invalidated.
gridDefinition[y][x].clearGridSquare_Temporary();
invalidate(gridDefinition[y][x].posX, gridDefinition[y][x].posY, 
gridDefinition[y][x].posX + gridDefinition[y][x].sizeX, gridDefinition[y][x].posY + gridDefinition[y][x].sizeY);
}				
}
}
/**
 * Only the flag is cleared; shifts and rotation stay, unlike in clearAllDraggingAndAnimation.
 */
public void clearBeingAnimated()
{
for(int y=0; y<gridDefinition.length; y++)
{
for(int x=0; x<gridDefinition[y].length; x++)
{
gridDefinition[y][x].beingAnimated = false;
}				
}
}
/**
 * Scans the whole grid in row-major order, including squares missing from importantSquares, and
 * returns the first match or null. It works even before refreshGridPositions.
 */
public GridSquareBase getSquare(int squareID)
{
for(int y=0; y<gridDefinition.length; y++)
{
for(int x=0; x<gridDefinition[y].length; x++)
{
if (gridDefinition[y][x].id == squareID)
{
return  gridDefinition[y][x];
}
}				
}
return null;
}
/**
 * Searches importantSquares only, so refreshGridPositions must have run; returns the first square
 * holding that floater type.
 */
public GridSquareBase getSquareOfFloaterID (short floaterID)
{
for (int i=0; i<importantSquares.length; i++)
{
if (importantSquares[i].floaterTypeID == floaterID)
{
return importantSquares[i];
}
}
return null;
}
/**
 * An id of -1 is never found here, because such squares are left out of importantSquares.
 */
public GridSquareBase getSquareOfSquareID (short squareID)
{
for (int i=0; i<importantSquares.length; i++)
{
if (importantSquares[i].id == squareID)
{
return importantSquares[i];
}
}
return null;
}
/**
 * Out-of-range or negative coordinates give null.
 */
public GridSquareBase getSquareFromGridPos(int x, int y)
{
if (y<gridDefinition.length  && y>=0)
{
if (x<gridDefinition[y].length  && x>=0)
{
return  gridDefinition[y][x];
}
}
return null;
}
/**
 * Hit test by pixel over every square. Edges are half-open, so a pixel on a shared border belongs
 * to the right or lower square. Example: posX 100, sizeX 60 and pointerX 130 give m_selectionPctX
 * = 30*100/60 = 50.
 */
public GridSquareBase getSquareFromPointer(short pointerX, short pointerY)
{
int xPixel = 0, yPixel = 0;
m_selectionPctX =0;
m_selectionPctY =0;
for(int y=0; y<gridDefinition.length; y++)
{
for(int x=0; x<gridDefinition[y].length; x++)
{
if (pointerX >= gridDefinition[y][x].posX  && pointerX < gridDefinition[y][x].posX + gridDefinition[y][x].sizeX)
{
if (pointerY >= gridDefinition[y][x].posY  && pointerY < gridDefinition[y][x].posY + gridDefinition[y][x].sizeY)
{
xPixel = pointerX - gridDefinition[y][x].posX;
yPixel = pointerY - gridDefinition[y][x].posY;
m_selectionPctX = (short) ((xPixel * 100)/gridDefinition[y][x].sizeX);
m_selectionPctY = (short) ((yPixel * 100)/gridDefinition[y][x].sizeY);
return  gridDefinition[y][x];
}
}
}
}
return null;
}
/**
 * Flips the selection only while something is highlighted; otherwise it returns the current flag
 * unchanged.
 */
public boolean toggleSelectPiece ()
{
if (mHighlightedID >= 0)
{
mPieceSelected = !mPieceSelected;
}
return mPieceSelected ;
}
/**
 * During game over it returns false without touching the selection. Otherwise it first clears the
 * highlight, so a miss or a square without a floater returns false with nothing highlighted. The
 * zero drag shift invalidates the chosen squares so the new selection is redrawn.
 */
public boolean selectPieceFromPointer(short pointerX, short pointerY)
{
boolean pieceSelected = false;
if (!isGameOver())
{
mHighlightedID = -1;
mPieceSelected = false;
GridSquareBase selectedSquare= getSquareFromPointer(pointerX, pointerY);
if (selectedSquare != null)
{
if (selectedSquare.floaterTypeID != -1)
{
if (mFloaterTypeBasedMovement)
{
// Every square holding this floater type is marked animated, and they all move together during a
// drag.
mHighlightedID = selectedSquare.floaterTypeID;
setBeingAnimated_FloatType( mHighlightedID);
}
else
{
mHighlightedID = selectedSquare.id;
// This adds one flag without clearing others; on a press, clearAllDraggingAndAnimation has already
// cleared them.
setBeingAnimated_SquareID( mHighlightedID);
}
m_movesMadeThisDrag = 0;
mPieceSelected = true;
mDragStartX = pointerX;
mDragStartY = pointerY;
setDragShift( 0,  0, 0.0f,  false);
pieceSelected = true;
}
}
}
return pieceSelected;
}
public void setBeingAnimated_SquareID(int squareID)
{
GridSquareBase square = null;
square = getSquare(squareID);
if (square != null)
{
square.beingAnimated = true;
}
}
public void setBeingAnimated_FloatType( short floaterID)
{
for(int y=0; y<gridDefinition.length; y++)
{
for(int x=0; x<gridDefinition[y].length; x++)
{
gridDefinition[y][x].beingAnimated = false;
if (gridDefinition[y][x].floaterTypeID == floaterID )
{
gridDefinition[y][x].beingAnimated = true;
}
}				
}
}
/**
 * Records the start position and the shift to the target, for use by an ANIMATION_MOVE_MULTI run;
 * nothing happens unless both squares exist. The shifts are cast to short.
 */
public void setBeingAnimated_FromTo(int squareID, int targetID)
{
GridSquareBase square = getSquare(squareID);
GridSquareBase targetSquare = getSquare(targetID);
if (square != null && targetSquare != null)
{
square.beingAnimated = true;
square.animStartX = square.posX;
square.animStartY = square.posY;
square.animShiftX = (short) ((targetSquare.posX - square.animStartX));
square.animShiftY = (short) ((targetSquare.posY - square.animStartY));
}
}
public void setBeingAnimated_FromXYToXY(int squareID, int startX, int startY, int endX, int endY)
{
GridSquareBase square = getSquare(squareID);
if (square != null)
{
square.beingAnimated = true;
square.animStartX = (short) startX;
square.animStartY = (short) startY;
square.animShiftX = (short) ((endX - square.animStartX));
square.animShiftY = (short) ((endY - square.animStartY));
}
}
public void setBeingAnimated_FromToXY(int squareID, int targetX, int targetY)
{
GridSquareBase square = getSquare(squareID);
if (square != null)
{
square.beingAnimated = true;
square.animStartX = square.posX;
square.animStartY = square.posY;
square.animShiftX = (short) ((targetX - square.animStartX));
square.animShiftY = (short) ((targetY - square.animStartY));
}
}
/**
 * Moves the square to the target now and sets the shift back toward its old position, so a
 * multi-move animation slides it from the target back to where it was. posX and posY stay at the
 * target until refreshGridPositions recomputes them.
 */
public void setBeingAnimated_FromToXY_Reverse(int squareID, int targetX, int targetY)
{
GridSquareBase square = getSquare(squareID);
if (square != null)
{
square.beingAnimated = true;
square.animStartX = (short) targetX;
square.animStartY = (short) targetY;
square.animShiftX = (short) (square.posX - targetX);
square.animShiftY = (short) (square.posY - targetY);
square.posX = (short) targetX;
square.posY = (short) targetY;
}
}
/**
 * Per-square tick offset used by two animations: a drop starts that many ticks late, and a frame
 * animation shows frame (offset + tick).
 */
public void setFrameAnimOffset_SquareID(int squareID, int frameOffset)
{
GridSquareBase square = null;
square = getSquare(squareID);
if (square != null)
{
square.frameAnimOffset = (short) frameOffset;
}
}
/**
 * Returns the cache slot for resID, rendering the drawable at the given size on first use. The
 * lookup matches on resID alone, so the size matters only the first time a resource is loaded.
 * When the cache is full it returns -1; the assert fires only when assertions are enabled.
 */
public int getBitmapIndex(int xSize, int ySize, int resID)
{
int returnValue =  -1;
for( int i = 0; i < mBitmapCount ; i++ )
{
if( mDrawableRefArray[i] == resID )
{
returnValue = i;
break;
}
}
if (returnValue == -1)
{
if( mBitmapCount < getMaxBitmaps() )
{
Drawable  backgroundDrawable;
backgroundDrawable = getContext().getResources().getDrawable(resID);
Bitmap bitmapDrop = Bitmap.createBitmap( xSize, ySize, Bitmap.Config.ARGB_8888);
Canvas bitmapCanvas = new Canvas( bitmapDrop );
backgroundDrawable.setBounds(0, 0, xSize, ySize);
backgroundDrawable.draw(bitmapCanvas);
mBitmapArray[mBitmapCount] = bitmapDrop;
mDrawableRefArray[mBitmapCount] = resID;
mBitmapCount ++;
returnValue = mBitmapCount -1;
}
else
{
assert false;
}
}
return returnValue;
}
/**
 * Uses the same cache, sized from the square or its extra size and in the requested bitmap config.
 * An unknown squareID gives -1 before anything is allocated. A cache hit ignores size and config,
 * so the first square to load a resource fixes both for every later user.
 */
public int getBitmapIndex(int squareID, int resID, Bitmap.Config bitConfig, boolean useExtraSize)
{
int returnValue =  -1;
for( int i = 0; i < mBitmapCount ; i++ )
{
if( mDrawableRefArray[i] == resID )
{
returnValue = i;
break;
}
}
if (returnValue == -1)
{
if( mBitmapCount < getMaxBitmaps() )
{
Drawable  backgroundDrawable;
GridSquareBase square = getSquare(squareID);
if (square == null)
{
return returnValue;
}
short resolutionX = square.sizeX;
short resolutionY = square.sizeY;
backgroundDrawable = getContext().getResources().getDrawable(resID);
if (useExtraSize)
{
resolutionX = square.extraSizeX;
resolutionY = square.extraSizeY;
}
Bitmap bitmapDrop = Bitmap.createBitmap( resolutionX, resolutionY, bitConfig);
Canvas bitmapCanvas = new Canvas( bitmapDrop );
backgroundDrawable.setBounds(0, 0, resolutionX, resolutionY);
backgroundDrawable.draw(bitmapCanvas);
mBitmapArray[mBitmapCount] = bitmapDrop;
mDrawableRefArray[mBitmapCount] = resID;
mBitmapCount ++;
returnValue = mBitmapCount -1;
}
else
{
assert false;
}
}
return returnValue;		
}
/**
 * resID -1 clears the base layer. Otherwise the square is invalidated only when its slot actually
 * changes, so reloading the same resource each tick costs only a cache lookup.
 */
public void loadBaseImage(int squareID, int resID)
{
if (resID == -1)
{
GridSquareBase square = getSquare(squareID);
if (square != null)
{
square.baseImageID = -1;
square.needsRendering = true;
invalidate(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);
}
}
else
{
int bitmapIndex = getBitmapIndex(squareID, resID, Bitmap.Config.ARGB_8888, false);
if (bitmapIndex != -1)
{
GridSquareBase square = getSquare(squareID);
if (square != null && square.baseImageID != (short) bitmapIndex)
{
square.baseImageID = (short) bitmapIndex;
square.needsRendering = true;
invalidate(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);
}
}
}
}
/**
 * The extra bitmap is rendered at the square's extra size and drawn offset from the floater by
 * extraShiftX and extraShiftY.
 */
public void loadExtraImage(int squareID, int resID, Bitmap.Config bitConfig)
{
if (resID == -1)
{
GridSquareBase square = getSquare(squareID);
if (square != null)
{
square.extraImageID = -1;
square.needsRendering = true;
invalidate(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);
}
}
else
{
int bitmapIndex = getBitmapIndex(squareID, resID, bitConfig, true);
if (bitmapIndex != -1)
{
GridSquareBase square = getSquare(squareID);
if (square != null && square.extraImageID != (short) bitmapIndex)
{
square.extraImageID = (short) bitmapIndex;
square.needsRendering = true;
invalidate(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);
}
}
}
}
/**
 * Clearing with resID -1 also resets floaterTypeID, which makes the square unselectable. A change
 * of image or type resets floaterAlpha to 255, ending any fade on this square. Returns the square,
 * or null if the id is unknown or the cache is full.
 */
public GridSquareBase loadFloaterImage(int squareID, int resID, short floaterTypeID, Bitmap.Config bitConfig)
{
GridSquareBase square = null;
if (resID == -1)
{
square = getSquare(squareID);
if (square != null)
{
square.floaterImageID = -1;
square.floaterTypeID = -1;
square.needsRendering = true;
invalidate(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);
}
}
else
{
int bitmapIndex = getBitmapIndex(squareID, resID, bitConfig, false);
if (bitmapIndex != -1)
{
square = getSquare(squareID);
if (square != null && (square.floaterImageID != (short) bitmapIndex || square.floaterTypeID != floaterTypeID))
{
square.floaterImageID = (short) bitmapIndex;
square.floaterTypeID = floaterTypeID;
square.needsRendering = true;
square.floaterAlpha = 255;
invalidate(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);
}
}
}
return square;
}
/**
 * Highlight images use the plain square size and ARGB_8888.
 */
public void loadHighlightImage(int squareID, int resID)
{
if (resID == -1)
{
GridSquareBase square = getSquare(squareID);
if (square != null)
{
square.highlightImageID = -1;
square.needsRendering = true;
invalidate(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);
}
}
else
{
int bitmapIndex = getBitmapIndex(squareID, resID, Bitmap.Config.ARGB_8888, false);
if (bitmapIndex != -1)
{
GridSquareBase square = getSquare(squareID);
if (square != null && square.highlightImageID != (short) bitmapIndex)
{
square.highlightImageID = (short) bitmapIndex;
square.needsRendering = true;
invalidate(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);
}
}
}
}
/**
 * Created once and kept until clearAllBitmaps, so loading a different resource needs the cache
 * cleared first. It is sized to the whole grid, with width and height swapped when rotated, and
 * drawn over everything else.
 */
public void loadForegroundImage(int resID)
{
if( mBitmapForeground == null )
{
Drawable  backgroundDrawable = getContext().getResources().getDrawable(resID);
if (mRotate90Degrees)
{
mBitmapForeground = Bitmap.createBitmap( mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
Canvas bitmapCanvas = new Canvas( mBitmapForeground );
backgroundDrawable.setBounds(0, 0, mGridHeight, mGridWidth);
backgroundDrawable.draw(bitmapCanvas);
}
else
{
mBitmapForeground = Bitmap.createBitmap( mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
Canvas bitmapCanvas = new Canvas( mBitmapForeground  );
backgroundDrawable.setBounds(0, 0, mGridWidth, mGridHeight);
backgroundDrawable.draw(bitmapCanvas);
}
}
}
/**
 * Drawn first in onDraw. The three background loaders share mBitmapBackground, and each skips when
 * it already exists, so only the first call after a clear takes effect.
 */
public void loadBackgroundImage(int resID)
{
if( mBitmapBackground == null )
{
Drawable  backgroundDrawable = getContext().getResources().getDrawable(resID);
if (mRotate90Degrees)
{
mBitmapBackground = Bitmap.createBitmap( mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
Canvas bitmapCanvas = new Canvas( mBitmapBackground );
backgroundDrawable.setBounds(0, 0, mGridHeight, mGridWidth);
backgroundDrawable.draw(bitmapCanvas);
}
else
{
mBitmapBackground = Bitmap.createBitmap( mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
Canvas bitmapCanvas = new Canvas( mBitmapBackground  );
backgroundDrawable.setBounds(0, 0, mGridWidth, mGridHeight);
backgroundDrawable.draw(bitmapCanvas);
}
}
}
/**
 * RGB_565 has no alpha channel, so transparency in the drawable is not kept.
 */
public void loadBackgroundImage_NoAlpha(int resID)
{
if( mBitmapBackground == null )
{
Drawable  backgroundDrawable = getContext().getResources().getDrawable(resID);
if (mRotate90Degrees)
{
mBitmapBackground = Bitmap.createBitmap( mGridHeight, mGridWidth, Bitmap.Config.RGB_565);
Canvas bitmapCanvas = new Canvas( mBitmapBackground );
backgroundDrawable.setBounds(0, 0, mGridHeight, mGridWidth);
backgroundDrawable.draw(bitmapCanvas);
}
else
{
mBitmapBackground = Bitmap.createBitmap( mGridWidth, mGridHeight, Bitmap.Config.RGB_565  );
Canvas bitmapCanvas = new Canvas( mBitmapBackground  );
backgroundDrawable.setBounds(0, 0, mGridWidth, mGridHeight);
backgroundDrawable.draw(bitmapCanvas);
}
}
}
/**
 * ARGB_4444 stores 4 bits per channel, half the memory of ARGB_8888.
 */
public void loadBackgroundImage_LowQual(int resID)
{
if( mBitmapBackground == null )
{
Drawable  backgroundDrawable = getContext().getResources().getDrawable(resID);
if (mRotate90Degrees)
{
mBitmapBackground = Bitmap.createBitmap( mGridHeight, mGridWidth, Bitmap.Config.ARGB_4444);
Canvas bitmapCanvas = new Canvas( mBitmapBackground );
backgroundDrawable.setBounds(0, 0, mGridHeight, mGridWidth);
backgroundDrawable.draw(bitmapCanvas);
}
else
{
mBitmapBackground = Bitmap.createBitmap( mGridWidth, mGridHeight, Bitmap.Config.ARGB_4444);
Canvas bitmapCanvas = new Canvas( mBitmapBackground);
backgroundDrawable.setBounds(0, 0, mGridWidth, mGridHeight);
backgroundDrawable.draw(bitmapCanvas);
}
}
}
/**
 * Second full-grid layer, drawn just above mBitmapBackground.
 */
public void loadBackground2Image(int resID)
{
if( mBitmapBackground2 == null )
{
Drawable  backgroundDrawable = getContext().getResources().getDrawable(resID);
if (mRotate90Degrees)
{
mBitmapBackground2 = Bitmap.createBitmap( mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
Canvas bitmapCanvas = new Canvas( mBitmapBackground2 );
backgroundDrawable.setBounds(0, 0, mGridHeight, mGridWidth);
backgroundDrawable.draw(bitmapCanvas);
}
else
{
mBitmapBackground2 = Bitmap.createBitmap( mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
Canvas bitmapCanvas = new Canvas( mBitmapBackground2  );
backgroundDrawable.setBounds(0, 0, mGridWidth, mGridHeight);
backgroundDrawable.draw(bitmapCanvas);
}
}
}
@Override
public void onDraw(Canvas canvas)
{
super.onDraw(canvas);
// Draw order, back to front: both full-grid backgrounds, base images, resting floaters with their
// highlights and extras, then moving or forceRenderLast floaters, then the foreground.
if (!mViewInitialised)
{
return;
}
if (gridDefinition == null)
{
return;
}
boolean renderHighlights = getRenderHighlights();
boolean renderHighlightsOnAnim = getRenderHighlightsOnAnim()&& renderHighlights;
boolean renderHighlightsLast = getRenderHighlightsLast();
boolean renderHighlightsAlways = getRenderHighlightsAlways();
// Every square touching the clip rectangle is marked for rendering. Base images and resting
// floaters are drawn only when marked, and the marks are cleared at the end of the pass.
Rect clipRect = canvas.getClipBounds();
Rect intersectRect = new Rect();
mPaint.setAlpha(255);
for(int y=0; y<importantSquares.length; y++)
{
GridSquareBase square = importantSquares[y];
intersectRect.set(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);
if (Rect.intersects(clipRect, intersectRect))
{
{
importantSquares[y].needsRendering = true;
}
}
}
if( mBitmapBackground != null )
{
if (mRotate90Degrees)
{
int lastRow =  gridDefinition.length -1;
// In the rotated layout, the last row's first square is the top-left corner of the grid.
canvas.drawBitmap( mBitmapBackground, gridDefinition[lastRow][0].posX, gridDefinition[lastRow][0].posY, mPaint);
}
else
{
canvas.drawBitmap( mBitmapBackground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
}
}
if( mBitmapBackground2 != null )
{
if (mRotate90Degrees)
{
int lastRow =  gridDefinition.length -1;
canvas.drawBitmap( mBitmapBackground2, gridDefinition[lastRow][0].posX, gridDefinition[lastRow][0].posY, mPaint);
}
else
{
canvas.drawBitmap( mBitmapBackground2, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
}
}
for(int y=0; y<importantSquares.length; y++)
{
if( importantSquares[y].baseImageID >= 0 && importantSquares[y].needsRendering)
{
// baseAlpha is changed by an alpha animation on the base layer.
mPaint.setAlpha(importantSquares[y].baseAlpha);
canvas.drawBitmap( mBitmapArray[importantSquares[y].baseImageID], importantSquares[y].posX, importantSquares[y].posY, mPaint);
}
}
for(int y=0; y<importantSquares.length; y++)
{
if( importantSquares[y].floaterImageID >= 0 && !importantSquares[y].beingAnimated)
{
if( !importantSquares[y].forceRenderLast && importantSquares[y].needsRendering)
{
// Resting floaters turn by their fixed angle around the square's centre; save and restore keep
// that rotation from reaching later squares.
if (importantSquares[y].floaterRotation_Fixed  != 0)
{
canvas.save();
canvas.rotate(importantSquares[y].floaterRotation_Fixed  , 
importantSquares[y].posX + importantSquares[y].floaterShiftX + importantSquares[y].sizeX/2,
importantSquares[y].posY + importantSquares[y].floaterShiftY + importantSquares[y].sizeY/2);
}
// renderHighlightsLast decides whether the highlight goes under the floater, here, or over it,
// further down. A selected piece's highlight is opaque, while a merely highlighted one is drawn at
// 128.
if (renderHighlights && !renderHighlightsLast && importantSquares[y].highlightImageID >= 0
&& (importantSquares[y].floaterTypeID == mHighlightedID  || renderHighlightsAlways))
{
if (mPieceSelected)	{mPaint.setAlpha(255);}
else {mPaint.setAlpha(128);}
canvas.drawBitmap( mBitmapArray[importantSquares[y].highlightImageID] , importantSquares[y].posX + importantSquares[y].floaterShiftX,
importantSquares[y].posY + importantSquares[y].floaterShiftY, mPaint);
}
mPaint.setAlpha(importantSquares[y].floaterAlpha);
canvas.drawBitmap( mBitmapArray[importantSquares[y].floaterImageID] , importantSquares[y].posX + importantSquares[y].floaterShiftX,
importantSquares[y].posY + importantSquares[y].floaterShiftY, mPaint);
// The extra image follows the floater's shift plus its own offset.
if (importantSquares[y].extraImageID >= 0)
{try {
mPaint.setAlpha(importantSquares[y].extraAlpha);
canvas.drawBitmap( mBitmapArray[importantSquares[y].extraImageID] , importantSquares[y].posX + importantSquares[y].floaterShiftX + importantSquares[y].extraShiftX,
importantSquares[y].posY + importantSquares[y].floaterShiftY+ importantSquares[y].extraShiftY, mPaint);
}
catch(Throwable ex)
{
// an extra image that cannot be drawn is skipped
}
}
if (renderHighlights && renderHighlightsLast && importantSquares[y].highlightImageID >= 0
&& (importantSquares[y].floaterTypeID == mHighlightedID || renderHighlightsAlways))
{
if (mPieceSelected)	{mPaint.setAlpha(255);}
else {mPaint.setAlpha(128);}
canvas.drawBitmap( mBitmapArray[importantSquares[y].highlightImageID] , importantSquares[y].posX + importantSquares[y].floaterShiftX,
importantSquares[y].posY + importantSquares[y].floaterShiftY, mPaint);
}
if (importantSquares[y].floaterRotation_Fixed  != 0)
{
canvas.restore();
}
}
}
}
// animated and force-render-last floaters are drawn on top of the rest
for(int y=0; y<importantSquares.length; y++)
{
// Moving floaters are drawn whether or not their square was marked. They use the animated
// floaterRotation rather than the fixed one, and show highlights only when
// getRenderHighlightsOnAnim allows.
if( importantSquares[y].floaterImageID >= 0)
{
if( importantSquares[y].beingAnimated ||  importantSquares[y].forceRenderLast)
{
if (importantSquares[y].floaterRotation  != 0)
{
canvas.save();
canvas.rotate(importantSquares[y].floaterRotation , 
importantSquares[y].posX + importantSquares[y].floaterShiftX + importantSquares[y].sizeX/2,
importantSquares[y].posY + importantSquares[y].floaterShiftY + importantSquares[y].sizeY/2);
}
if ( renderHighlightsOnAnim && !renderHighlightsLast && importantSquares[y].highlightImageID >= 0
&& (importantSquares[y].floaterTypeID == mHighlightedID  || renderHighlightsAlways))
{
if (mPieceSelected)	{mPaint.setAlpha(255);}
else {mPaint.setAlpha(128);}
canvas.drawBitmap( mBitmapArray[importantSquares[y].highlightImageID] , importantSquares[y].posX + importantSquares[y].floaterShiftX,
importantSquares[y].posY + importantSquares[y].floaterShiftY, mPaint);
}
mPaint.setAlpha(importantSquares[y].floaterAlpha);
canvas.drawBitmap( mBitmapArray[importantSquares[y].floaterImageID] , importantSquares[y].posX + importantSquares[y].floaterShiftX,
importantSquares[y].posY + importantSquares[y].floaterShiftY, mPaint);
if (importantSquares[y].extraImageID >= 0)
{
try {
mPaint.setAlpha(importantSquares[y].extraAlpha);
canvas.drawBitmap( mBitmapArray[importantSquares[y].extraImageID] , importantSquares[y].posX + importantSquares[y].floaterShiftX + importantSquares[y].extraShiftX,
importantSquares[y].posY + importantSquares[y].floaterShiftY + importantSquares[y].extraShiftY, mPaint);}
catch(Throwable ex)
{
// an extra image that cannot be drawn is skipped
}
mPaint.setAlpha(255);
}
if ( renderHighlightsOnAnim && renderHighlightsLast && importantSquares[y].highlightImageID >= 0
&& (importantSquares[y].floaterTypeID == mHighlightedID  || renderHighlightsAlways))
{
if (mPieceSelected)	{mPaint.setAlpha(255);}
else {mPaint.setAlpha(128);}
canvas.drawBitmap( mBitmapArray[importantSquares[y].highlightImageID] , importantSquares[y].posX + importantSquares[y].floaterShiftX,
importantSquares[y].posY + importantSquares[y].floaterShiftY, mPaint);
}
if (importantSquares[y].floaterRotation  != 0)
{
canvas.restore();
}
}
}
{
// This is cleared for every listed square, so the next pass redraws only what the clip or a loader
// marks again.
importantSquares[y].needsRendering = false;
}
}
if( mBitmapForeground != null )
{
mPaint.setAlpha(255);
if (mRotate90Degrees)
{
int lastRow =  gridDefinition.length -1;
canvas.drawBitmap( mBitmapForeground, gridDefinition[lastRow][0].posX, gridDefinition[lastRow][0].posY, mPaint);
}
else
{
canvas.drawBitmap( mBitmapForeground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
}
}
}
/**
 * Moves every animated square's floater to the given shift and rotation. It invalidates the union
 * of each square's old and new rectangles, so both where the floater was and where it now is get
 * redrawn.
 */
public void setDragShift(int shiftX, int shiftY, float rotation, boolean scaleUp)
{
int total_left=9999;
int total_top=9999;
int total_right=0;
int total_bottom=0;
for(int y=0; y<importantSquares.length; y++)
{
GridSquareBase square = importantSquares[y];
if( square.beingAnimated)
{
int squareLeft=square.posX;
int squareTop=square.posY;
int squareWidth=square.sizeX;
int squareHeight=square.sizeY;
// scaleUp widens the redraw area to cover a rotating floater: a square turned about its centre
// reaches about 1.41 times its side, and 10/7 is about 1.43. Example: a 60x60 square becomes
// 85x85, and left and top move back by 12.
if (scaleUp)
{
// square up to the larger side, then grow by 10/7 around the centre
if (squareWidth > squareHeight)
{
squareHeight = squareWidth;
}
else
{
squareWidth = squareHeight;
}
int tempSizeX = (squareWidth * 10)/7;
int tempSizeY = (squareHeight * 10)/7;
int xDifference = tempSizeX - square.sizeX;
int yDifference = tempSizeY - square.sizeY;
squareLeft = squareLeft - xDifference/2;
squareTop = squareTop - yDifference/2;
squareWidth= tempSizeX;
squareHeight = tempSizeY;
}
if (squareLeft + square.floaterShiftX < total_left)
{
total_left = squareLeft + square.floaterShiftX;
}
if (squareTop + square.floaterShiftY < total_top)
{
total_top = squareTop + square.floaterShiftY;
}
if (squareLeft + square.floaterShiftX + squareWidth > total_right)
{
total_right = squareLeft + square.floaterShiftX + squareWidth;
}
if (squareTop + square.floaterShiftY + squareHeight > total_bottom)
{
total_bottom = squareTop + square.floaterShiftY + squareHeight;
}
// The new shift is applied between the two sets of bound checks, so the union covers both the old
// and the new position.
square.floaterShiftX = (short) shiftX;
square.floaterShiftY = (short) shiftY;
square.floaterRotation = rotation;
if (squareLeft + square.floaterShiftX < total_left)
{
total_left = squareLeft + square.floaterShiftX;
}
if (squareTop + square.floaterShiftY < total_top)
{
total_top = squareTop + square.floaterShiftY;
}
if (squareLeft + square.floaterShiftX + squareWidth> total_right)
{
total_right = squareLeft + square.floaterShiftX + squareWidth;
}
if (squareTop + square.floaterShiftY + squareHeight > total_bottom)
{
total_bottom = squareTop + square.floaterShiftY + squareHeight;
}
}
}
invalidate( total_left, total_top, total_right, total_bottom);
}
/**
 * Nothing happens unless the square is animated and there is a shift or forceRender. A zero shift
 * without forceRender leaves the square as it is. Rotation is always reset.
 */
public void setDragShift_Single(GridSquareBase square, int shiftX, int shiftY, boolean forceRender)
{
int total_left=9999;
int total_top=9999;
int total_right=0;
int total_bottom=0;
// This uses the same old-and-new union as setDragShift, but for one square at its plain size, and
// invalidates only when something changes.
if( square.beingAnimated && (shiftX != 0 || shiftY != 0 || forceRender))
{
if (square.posX + square.floaterShiftX < total_left)
{
total_left = square.posX + square.floaterShiftX;
}
if (square.posY + square.floaterShiftY < total_top)
{
total_top = square.posY + square.floaterShiftY;
}
if (square.posX + square.floaterShiftX + square.sizeX > total_right)
{
total_right = square.posX + square.floaterShiftX + square.sizeX;
}
if (square.posY + square.floaterShiftY + square.sizeY > total_bottom)
{
total_bottom = square.posY + square.floaterShiftY + square.sizeY;
}
square.floaterShiftX = (short) shiftX;
square.floaterShiftY = (short) shiftY;
square.floaterRotation = 0.0f;
if (square.posX + square.floaterShiftX < total_left)
{
total_left = square.posX + square.floaterShiftX;
}
if (square.posY + square.floaterShiftY < total_top)
{
total_top = square.posY + square.floaterShiftY;
}
if (square.posX + square.floaterShiftX + square.sizeX > total_right)
{
total_right = square.posX + square.floaterShiftX + square.sizeX;
}
if (square.posY + square.floaterShiftY + square.sizeY > total_bottom)
{
total_bottom = square.posY + square.floaterShiftY + square.sizeY;
}
invalidate( total_left, total_top, total_right, total_bottom);
}
}
@Override
public boolean onTouchEvent(MotionEvent event)
{
int action;
// A press clears any drag or animation and tries to select a piece. A move passes coordinates to
// gameSpecificDragFunction, and release or cancel calls gameSpecificFinishDrag. These drag
// callbacks run only while a piece is selected and highlighted and dragging is allowed.
if (isGameOver() && inputNotAllowInEndGame())
{
return mTouchBooleanOnConsume;
}
// Time and pressure are recorded even when the touch is then ignored because the mode is not
// gameplay.
mCurrentPointerTime = event.getEventTime();
mCurrentPointerPressure = event.getPressure();
if (viewAccessMode != MODE_GAMEPLAY)
{
return mTouchBooleanOnConsume;
}
// Below API level 5 (ECLAIR) there is no multi-touch, so this path reads coordinates straight from
// the event.
if (Integer.parseInt(Build.VERSION.SDK)  < Build.VERSION_CODES.ECLAIR)
{
{
mCurrentPointerX = (short) event.getX();
mCurrentPointerY = (short) event.getY();
if (event.getAction() == MotionEvent.ACTION_DOWN)
{
clearAllDraggingAndAnimation();
if (selectPieceFromPointer((short) event.getX(), (short) event.getY()))
{
if (mDraggingAllowed)
{
if (!gameSpecificIsLegalDragTarget(mHighlightedID))
{
// A piece that cannot be dragged is unselected on press unless mKeepSelectionAfterPointerPress
// keeps the selection.
if (!mKeepSelectionAfterPointerPress)
{
clearAllDraggingAndAnimation();
mHighlightedID = -1;
mPieceSelected = false;
}
}
}
}
else
{
return mTouchBooleanOnConsume;
}
}
else if (event.getAction() == MotionEvent.ACTION_MOVE)
{
if (mPieceSelected && mHighlightedID >= 0 && (mDraggingAllowed))
{
gameSpecificDragFunction ((short) event.getX(), (short) event.getY());
}
}
else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
{
if (mPieceSelected && mHighlightedID >= 0 && (mDraggingAllowed))
{
gameSpecificFinishDrag((short) event.getX(), (short) event.getY());
}
}
}
}
else
{
mCurrentPointerX = (short) event.getX();
mCurrentPointerY = (short) event.getY();
action = PointerAPIWrapper.getActionType(event);
// A pointer-up event is handled as ACTION_UP, so lifting any finger ends the drag.
if (PointerAPIWrapper.isACTION_POINTER_UP_event(event))
{
action = MotionEvent.ACTION_UP; 
}
int pointerIndex;
switch (action) 
{
case MotionEvent.ACTION_DOWN:
{
// The first finger is tracked, so later moves follow that pointer even after other fingers touch
// down.
mActivePointerId = PointerAPIWrapper.getPointerId(event, 0);
clearAllDraggingAndAnimation();
if (selectPieceFromPointer((short) event.getX(), (short) event.getY()))
{
if (mDraggingAllowed)
{
if (!gameSpecificIsLegalDragTarget(mHighlightedID))
{
if (!mKeepSelectionAfterPointerPress)
{
clearAllDraggingAndAnimation();
mHighlightedID = -1;
mPieceSelected = false;
}
}
}
}
else
{
return mTouchBooleanOnConsume;
}
break;
}
case MotionEvent.ACTION_MOVE:
if (mActivePointerId != INVALID_POINTER_ID)
{ 
if (mPieceSelected && mHighlightedID >= 0 && (mDraggingAllowed))
{
// Coordinates come from the tracked pointer's index, which can differ from 0 once several fingers
// are down.
pointerIndex = PointerAPIWrapper.findPointerIndex(event, mActivePointerId);
float x =  PointerAPIWrapper.getXFromIndex(event, pointerIndex);
float y =  PointerAPIWrapper.getYFromIndex(event, pointerIndex);
mCurrentPointerX = (short) x;
mCurrentPointerY = (short) y;
gameSpecificDragFunction ((short) x, (short) y);
}
invalidate();
}
break;
case MotionEvent.ACTION_UP:
mActivePointerId = INVALID_POINTER_ID;
if (mPieceSelected && mHighlightedID >= 0 && (mDraggingAllowed))
{
// Release uses the event's primary coordinates, not the tracked pointer's.
gameSpecificFinishDrag((short) event.getX(), (short) event.getY());
}
break;
case MotionEvent.ACTION_CANCEL:
mActivePointerId = INVALID_POINTER_ID;
if (mPieceSelected && mHighlightedID >= 0 && (mDraggingAllowed))
{
gameSpecificFinishDrag((short) event.getX(), (short) event.getY());
}
break;
}      
}
// Any event that reaches this point is consumed.
return true;
}
/**
 * Cancels pending animation ticks, including a passive animation, and returns every floater to its
 * resting place. Squares that were animated or shifted are marked for rendering, then flags,
 * shifts and rotation are cleared. viewAccessMode is left as it is.
 */
public void clearAllDraggingAndAnimation ()
{
if (mRedrawHandler != null)
{
mRedrawHandler.removeCallbacksAndMessages(null);
}
{
m_movesMadeThisDrag = 0;
mPieceSelected = false;
for(int y=0; y<gridDefinition.length; y++)
{
for(int x=0; x<gridDefinition[y].length; x++)
{
if (gridDefinition[y][x].beingAnimated || gridDefinition[y][x].floaterShiftX !=0 ||
gridDefinition[y][x].floaterShiftY !=0)
{
gridDefinition[y][x].needsRendering = true;
}
gridDefinition[y][x].beingAnimated = false;
gridDefinition[y][x].floaterShiftX = 0;
gridDefinition[y][x].floaterShiftY = 0;
gridDefinition[y][x].floaterRotation = 0.0f;
}			
}
invalidate();
}
}
protected void setViewAccessMode(int viewAccessMode)
{
this.viewAccessMode = viewAccessMode;
}
/**
 * One animation tick, run from RefreshHandler. It handles repeats, then either finishes the
 * animation or advances the counter, applies that tick's change and schedules the next tick after
 * m_animationFrameTime. In gameplay mode, only a passive animation is stepped.
 */
public void animationUpdate()
{
if (viewAccessMode == MODE_ANIMATING || (viewAccessMode == MODE_GAMEPLAY && m_animationPassive))
{
double xProjectedPos = 0, yProjectedPos =  0;
float currentAngle = 0;
int xPos = 0;
int yPos = 0;
int restartLoop = 0;
// non-move animations restart (and reverse direction) while repeats remain; -1 repeats forever
if (m_animateMoveIntervalsPassed >= m_animateMoveIntervalsMax &&
(m_animationType != ANIMATION_MOVE && m_animationType != ANIMATION_MOVE_MULTI))
{
restartLoop = 0; 
if (m_animateFrameRepeats == -1)
{
restartLoop =1;
}
if (m_animateFrameRepeats>0)
{
m_animateFrameRepeats--;
restartLoop =1;
}
if (restartLoop ==1)
{
// Resetting to -1 lets the increment below show tick 0 again in this same call. Example: an alpha
// fade from 0 to 255 over 10 ticks with repeatCount 1 rises, then falls with direction -1, then
// finishes.
m_animateMoveIntervalsPassed = -1;
m_animationDirection = -m_animationDirection;
}
}
if (m_animateMoveIntervalsPassed >= m_animateMoveIntervalsMax)
{ 
if (!m_animationPassive)
{				
// A non-passive animation ends by applying the move and asking for the next animation. Only when
// there is none is the activity told, with a message whose what equals the animation type;
// gameplay then resumes. No tick is scheduled on this path, so the loop continues only if
// gameSpecificGetNextAnimation started a new animation through a setup call.
gameSpecificMakeMove(false);
if (!gameSpecificGetNextAnimation())
{
mActivityHandler.sendMessage(mActivityHandler.obtainMessage(m_animationType + MESSAGE_ANIMATION_COMPLETE_MOVE));
viewAccessMode = MODE_GAMEPLAY;
postAnimationRefreshBoardState(false);
}
}
else
{
// A passive animation simply ends, with no move and no message.
viewAccessMode = MODE_GAMEPLAY;
if (mAutoRefreshAfterPassiveAnim)
{
refreshBoardState(false);
}
}
}
else
{
m_animateMoveIntervalsPassed++;
if (m_animationType == ANIMATION_MOVE)
{
// sine ease-in/ease-out progress from 0 to 1
xProjectedPos = ((Math.sin((float)m_animateMoveIntervalsPassed * Math.PI/(float)m_animateMoveIntervalsMax  -  Math.PI/2.0f) + 1.0f)/2.0f); 
yProjectedPos = ((Math.sin((float)m_animateMoveIntervalsPassed * Math.PI/(float)m_animateMoveIntervalsMax  -  Math.PI/2.0f) + 1.0f)/2.0f);  
// Example with 10 intervals: tick 5 gives (sin 0 + 1)/2 = 0.5, the halfway point. The clamps below
// keep rounding from pushing past the end shift.
xPos =  (int) (xProjectedPos  *	(double) m_animateMoveEndShiftX);
yPos =  (int) (yProjectedPos  *	(double) m_animateMoveEndShiftY);
// The angle is truncated to whole degrees. A non-zero rotation range turns on the enlarged redraw
// area in setDragShift.
currentAngle =  (int) (xProjectedPos * (m_animateRotateEnd - m_animateRotateStart));
boolean animRotation = true;
if (m_animateRotateEnd - m_animateRotateStart == 0)
{
animRotation = false;
}
if (Math.abs(xPos) > Math.abs(m_animateMoveEndShiftX))
{
xPos = m_animateMoveEndShiftX;
}
if (Math.abs(yPos) > Math.abs(m_animateMoveEndShiftY))
{
yPos = m_animateMoveEndShiftY;
}
setDragShift( xPos + m_animateMoveStartShiftX, yPos + m_animateMoveStartShiftY, m_animateRotateStart + currentAngle, animRotation);
}
else if (m_animationType == ANIMATION_MOVE_MULTI)
{
xProjectedPos = ((Math.sin((float)m_animateMoveIntervalsPassed * Math.PI/(float)m_animateMoveIntervalsMax  -  Math.PI/2.0f) + 1.0f)/2.0f);
yProjectedPos = ((Math.sin((float)m_animateMoveIntervalsPassed * Math.PI/(float)m_animateMoveIntervalsMax  -  Math.PI/2.0f) + 1.0f)/2.0f);
// Each square travels its own animShiftX and animShiftY, set by the setBeingAnimated_From methods,
// along the shared progress curve.
for (int loop = 0; loop < importantSquares.length; loop++)
{
if (importantSquares[loop].beingAnimated)
{
xPos =  (int) (xProjectedPos  *	(double) importantSquares[loop].animShiftX);
yPos =  (int) (yProjectedPos  *	(double) importantSquares[loop].animShiftY);
if (Math.abs(xPos) > Math.abs(importantSquares[loop].animShiftX))
{
xPos = importantSquares[loop].animShiftX;
}
if (Math.abs(yPos) > Math.abs(importantSquares[loop].animShiftY))
{
yPos = importantSquares[loop].animShiftY;
}
setDragShift_Single( importantSquares[loop], xPos, yPos, true);
}
}							
}  
else if (m_animationType == ANIMATION_MOVE_DROP)
{
boolean allReachedEndPos = true;
for (int loop = 0; loop < importantSquares.length; loop++)
{
if (importantSquares[loop].beingAnimated)
{
// A positive frameAnimOffset holds the square for that many ticks before it starts to fall.
// Example: speedScaler 2 and dropTime 5 give (5*2)^2 = 100 pixels below the start shift.
int dropTime = m_animateMoveIntervalsPassed - importantSquares[loop].frameAnimOffset;
if (dropTime < 0)
{
dropTime = 0;
}
// the fall distance grows with the square of the elapsed time
xProjectedPos = (float) dropTime * m_animateMoveDropSpeedScaler;
xProjectedPos = (float) (xProjectedPos * xProjectedPos);
yPos = m_animateMoveStartShiftY + (int) xProjectedPos;
// Reaching or passing the end snaps the square to endShiftY; the horizontal shift stays at the
// start value throughout.
if ( yPos >= m_animateMoveEndShiftY)
{
setDragShift_Single( importantSquares[loop], m_animateMoveStartShiftX, m_animateMoveEndShiftY, true);
}
else
{
setDragShift_Single( importantSquares[loop], m_animateMoveStartShiftX, yPos, false);
allReachedEndPos = false;
}
}
}							
if (allReachedEndPos)
{
// Jumping to the limit makes the next tick finish the animation; otherwise the drop ends only when
// the 10000-tick limit is reached.
m_animateMoveIntervalsPassed = m_animateMoveIntervalsMax;
}
}  
else if (m_animationType == ANIMATION_FRAME)
{
for (int loop = 0; loop < importantSquares.length; loop++)
{
if (importantSquares[loop].beingAnimated)
{
// Example: with 5 frames and offset 0, ticks 0 to 4 show frames 0 to 4. A square with offset -2
// starts two ticks later, and an index outside the array leaves its image unchanged.
int animIndex = importantSquares[loop].frameAnimOffset + m_animateMoveIntervalsPassed;
if (animIndex >= 0 && animIndex <  m_animateFrameDrawableIDs.length)
{
if (m_animateFrameType == ANIMATION_FRAME_BASE)
{
loadBaseImage (importantSquares[loop].id, m_animateFrameDrawableIDs[animIndex]);								
}
else if (m_animateFrameType == ANIMATION_FRAME_HIGHLIGHT)
{
loadHighlightImage(importantSquares[loop].id, m_animateFrameDrawableIDs[animIndex]);								
}
else
{
// Any frame type other than base or highlight loads the floater layer and keeps the square's
// floater type. Each new resource takes a bitmap cache slot.
loadFloaterImage(importantSquares[loop].id, m_animateFrameDrawableIDs[animIndex] , importantSquares[loop].floaterTypeID, Bitmap.Config.ARGB_8888);								
}
}
}
}
}
else if (m_animationType == ANIMATION_ALPHA)
{
int alphaValue = 0;
short tempAlpha = 0;
// Example: start 0 and end 255 over 10 intervals gives 4*255/10 = 102 at tick 4; with direction -1
// this becomes 255 - 102 = 153.
alphaValue = (int) (((float) m_animateMoveIntervalsPassed * (float)(m_animateAlphaEnd - 
m_animateAlphaStart)) / (float) m_animateMoveIntervalsMax);
if (m_animationDirection == -1)
{
alphaValue = (m_animateAlphaEnd - m_animateAlphaStart) - alphaValue;
}
alphaValue += m_animateAlphaStart;
tempAlpha = (short) alphaValue;
for (int loop = 0; loop < importantSquares.length; loop++)
{
if (importantSquares[loop].beingAnimated)
{
if (m_animateFrameType == ANIMATION_FRAME_BASE)
{
importantSquares[loop].baseAlpha = tempAlpha;								
}
else if (m_animateFrameType == ANIMATION_FRAME_EXTRA)
{
importantSquares[loop].extraAlpha = tempAlpha;								
}
else
{
importantSquares[loop].floaterAlpha = tempAlpha;								
}
invalidate( importantSquares[loop].posX, importantSquares[loop].posY, 
importantSquares[loop].posX + importantSquares[loop].sizeX, importantSquares[loop].posY + importantSquares[loop].sizeY);									
}
}
}
// Queues the next tick; after handlerCleanUp it is skipped.
if (mRedrawHandler != null)
{
mRedrawHandler.sleep(m_animationFrameTime );
}
}
}
}
/**
 * Moves the squares already marked animated from the start shift to the end shift, with rotation,
 * over intervals ticks spaced animSpeed ms apart. Counts of 0 or 1 become 2, so the sine curve
 * never divides by zero and the move takes at least two steps. The first tick runs after one frame
 * delay.
 */
public void setupAnimation(int startShiftX, int startShiftY, int endShiftX, int endShiftY,
float startRotate, float endRotate, int intervals, int animSpeed )
{
viewAccessMode = MODE_ANIMATING;
m_animationPassive = false;
m_animationType = ANIMATION_MOVE;
m_animationFrameTime = animSpeed;
m_animateMoveIntervalsPassed = 0;
m_animateFrameRepeats = 0; 
m_animateMoveStartShiftX = startShiftX;
m_animateMoveStartShiftY = startShiftY;
m_animateMoveEndShiftX = endShiftX;
m_animateMoveEndShiftY = endShiftY;
m_animateRotateStart = startRotate;
m_animateRotateEnd = endRotate;
m_animateMoveIntervalsMax = intervals;
if (m_animateMoveIntervalsMax  <= 1)
{
m_animateMoveIntervalsMax = 2;
}
if (mRedrawHandler != null)
{
mRedrawHandler.sleep(m_animationFrameTime);
}
}
/**
 * There is no fixed length: the drop ends when every animated square reaches endShiftY, with 10000
 * ticks as the limit.
 */
public void setupAnimation_Drop(int startShiftX, int startShiftY, int endShiftX, int endShiftY,
float speedScaler, int animSpeed )
{
viewAccessMode = MODE_ANIMATING;
m_animationPassive = false;
m_animationType = ANIMATION_MOVE_DROP;
m_animationFrameTime = animSpeed;
m_animateMoveIntervalsPassed = 0;
m_animateFrameRepeats = 0; 
m_animateMoveStartShiftX = startShiftX;
m_animateMoveStartShiftY = startShiftY;
m_animateMoveEndShiftX = endShiftX;
m_animateMoveEndShiftY = endShiftY;
m_animateRotateStart = 0;
m_animateRotateEnd = 0;
m_animateMoveIntervalsMax = 10000;
m_animateMoveDropSpeedScaler = speedScaler;
if (m_animateMoveIntervalsMax  <= 1)
{
m_animateMoveIntervalsMax = 2;
}
if (mRedrawHandler != null)
{
mRedrawHandler.sleep(m_animationFrameTime);
}
}
/**
 * Runs the per-square moves recorded by the setBeingAnimated_From methods on one shared timeline.
 */
public void setupAnimation_Multi(int intervals, int animSpeed)
{
viewAccessMode = MODE_ANIMATING;
m_animationPassive = false;
m_animationType = ANIMATION_MOVE_MULTI;
m_animationFrameTime = animSpeed;
m_animateMoveIntervalsPassed = 0;
m_animateFrameRepeats = 0; 
m_animateMoveIntervalsMax = intervals;
if (m_animateMoveIntervalsMax  <= 1)
{
m_animateMoveIntervalsMax = 2;
}
if (mRedrawHandler != null)
{
mRedrawHandler.sleep(m_animationFrameTime);
}
}
public void setupAnimation_Drop_Auto(int fromID, int toID, float speedScaler, int animSpeed )
{
// The square is marked animated even when an id is missing, but then no animation starts. The end
// shift is the pixel distance between the two squares.
setBeingAnimated_SquareID (fromID);
GridSquareBase fromSquare = getSquare(fromID);
GridSquareBase toSquare = getSquare(toID);
if (!((fromSquare == null) || (toSquare == null)))
{
viewAccessMode = MODE_ANIMATING;
m_animationPassive = false;
m_animationType = ANIMATION_MOVE_DROP;
m_animationFrameTime = animSpeed;
m_animateMoveIntervalsPassed = 0;
m_animateFrameRepeats = 0; 
m_animateMoveStartShiftX = 0;
m_animateMoveStartShiftY = 0;
m_animateMoveEndShiftX = toSquare.posX -  fromSquare.posX;
m_animateMoveEndShiftY = toSquare.posY -  fromSquare.posY;
m_animateRotateStart = 0;
m_animateRotateEnd = 0;
m_animateMoveIntervalsMax = 10000;
m_animateMoveDropSpeedScaler = speedScaler;
if (m_animateMoveIntervalsMax  <= 1)
{
m_animateMoveIntervalsMax = 2;
}
if (mRedrawHandler != null)
{
mRedrawHandler.sleep(m_animationFrameTime);
}
}
}
/**
 * Moves fromID's floater to toID's position. The starting angle is applied at once, so the first
 * drawn frame already shows it. If either id is unknown, only the animated flag is set.
 */
public void setupAnimation_Auto(int fromID, int toID, float startRotate, float endRotate, int intervals, int animSpeed )
{
setBeingAnimated_SquareID (fromID);
GridSquareBase fromSquare = getSquare(fromID);
GridSquareBase toSquare = getSquare(toID);
if (!((fromSquare == null) || (toSquare == null)))
{
viewAccessMode = MODE_ANIMATING;
m_animationPassive = false;
m_animationType = ANIMATION_MOVE;
m_animationFrameTime = animSpeed;
m_animateMoveIntervalsPassed = 0;
m_animateFrameRepeats = 0; 
m_animateMoveStartShiftX = 0;
m_animateMoveStartShiftY = 0;
m_animateMoveEndShiftX = toSquare.posX -  fromSquare.posX;
m_animateMoveEndShiftY = toSquare.posY -  fromSquare.posY;
m_animateRotateStart = startRotate;
m_animateRotateEnd = endRotate;
fromSquare.floaterRotation = startRotate;
m_animateMoveIntervalsMax = intervals;
if (m_animateMoveIntervalsMax  <= 1)
{
m_animateMoveIntervalsMax = 2;
}
if (mRedrawHandler != null)
{
mRedrawHandler.sleep(m_animationFrameTime);
}
}
}
/**
 * repeatCount -1 loops forever and n replays the frames n more times. passive keeps the view in
 * gameplay mode, so touches still work and a press cancels the animation. animationUpdate runs at
 * once, so the first frame appears without waiting for a tick.
 */
public void setupAnimation_Frame(int[] frameArray, int frameStart, int frameType,
int repeatCount, int animSpeed, boolean passive )
{
m_animationPassive = passive;
if (m_animationPassive)
{
viewAccessMode = MODE_GAMEPLAY;
}
else
{
viewAccessMode = MODE_ANIMATING;
}
m_animationType = ANIMATION_FRAME;
m_animateFrameType = frameType;
 
m_animationFrameTime = animSpeed;
m_animateFrameRepeats = repeatCount; 
m_animateMoveIntervalsPassed = -1; 
// Starting at -1 makes the immediate update land on frame 0. frameStart adds ticks after the last
// frame, so squares with negative offsets can still reach their final frame.
m_animateMoveIntervalsMax = frameArray.length-1 + frameStart; 
m_animateFrameDrawableIDs = frameArray;
animationUpdate (); 
}
/**
 * Fades the chosen layer of every animated square between alphaStart and alphaEnd. Repeats
 * alternate direction, so repeatCount 1 fades there and back.
 */
public void setupAnimation_Alpha(int alphaStart, int alphaEnd, int frameType,
int intervals, int repeatCount, int animSpeed, boolean passive )
{
m_animationPassive = passive;
if (m_animationPassive)
{
viewAccessMode = MODE_GAMEPLAY;
}
else
{
viewAccessMode = MODE_ANIMATING;
}
m_animationType = ANIMATION_ALPHA;
m_animateFrameType = frameType;
m_animationFrameTime = animSpeed;
m_animateFrameRepeats = repeatCount; 
 
m_animationDirection = 1; 
m_animateMoveIntervalsPassed = -1; 
m_animateMoveIntervalsMax = intervals; 
m_animateAlphaStart = alphaStart;
m_animateAlphaEnd = alphaEnd;
 
// Called at once, so the start alpha is applied before the first scheduled tick.
animationUpdate (); 
}
}
