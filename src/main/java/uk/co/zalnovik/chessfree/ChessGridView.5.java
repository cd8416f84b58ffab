/*
 * Draws chess pieces and their decorations onto a Canvas for a grid of squares. It works either
 * flat, at each square's position, or through 3D matrices that add a reflection and a shadow
 * clipped to the board. Each of the four drawing methods walks importantSquares from first
 * (inclusive) to last (exclusive) and skips squares whose id is 11. They all share mPaint and set
 * its alpha before each draw. drawStaticPieces renders squares that are not animating and clears
 * their needsRendering flag. drawMovingPieces renders animating or force-render-last squares,
 * raising them on a jump arc computed from elapsed animation time.
 */
package uk.co.zalnovik.chessfree;

import android.graphics.Canvas;
import android.graphics.Path;
import android.os.SystemClock;

import uk.co.zalnovik.fireballUI.GridBaseView3;
import uk.co.zalnovik.fireballUI.GridSquareBase;

/**
 * Drawing routines for moving pieces, overlays and static pieces,
 * including 3D reflections and shadows.
 */
public class ChessGridView extends GridBaseView3 {

	/**
	 * Chooses matrix-based 3D drawing, with reflections and shadows, over plain
	 * position-plus-offset drawing in every method here.
	 */
	public boolean m_3d;
	/**
	 * Indexes boardReflectionIntensities, so it must stay within 0 to 3.
	 */
	public int m_boardType;

	/**
	 * Only when both castling flags are true does a non-knight moving piece jump, up to
	 * mGridHeight / 8.
	 */
	public boolean m_castlingMove = false;
	public boolean m_castlingMove_JumpMade = false;

	//for 3d drawing
	protected Path m3d_Clipping = null;

	/**
	 * Compared by identity in drawStaticPieces; that square's reflection, shadow and floater
	 * alphas are scaled by m3d_TargetSquare_Alpha.
	 */
	protected GridSquareBase m3d_TargetSquare = null;
	protected double m3d_TargetSquare_Alpha = 1.0f;

	/**
	 * Both tables map floaterTypeID to an index in mBitmapArray, so a piece type must be below 16.
	 */
	protected int[] mReflectionBitmaps = new int[16];
	protected int[] mShadowBitmaps = new int[16];

	/**
	 * Added to every shadow offset, which is multiplied by 1.5 and then moved 1.73 times that much
	 * along x; a value of 10 gives an offset of 15, moving the shadow right 25 and up 15.
	 */
	protected double m3d_DefaultShadowShift_yChange = 0;

	public static final int[] boardReflectionIntensities = new int[] { 60, 80, 40, 80 };

	protected void drawMovingPieces( Canvas c, int first, int last )
	{
		for( int i=first; i<last; i++)
		{
			GridSquareBase b = importantSquares[i];
			if( b.id == 11 ) continue;

			if( b.floaterImageID >= 0 && (b.beingAnimated || b.forceRenderLast) )
			{
				// save() happens only when a transform is needed, and the restore below tests the
				// same condition so the save and restore always pair up.
				if( b.floaterRotation != 0 || b.scaleX != 1 || b.scaleY != 1 )
				{
					c.save();

					if( b.floaterRotation != 0 ) c.rotate( b.floaterRotation, b.posX + b.floaterShiftX + b.sizeX / 2, b.posY + b.floaterShiftY + b.sizeY / 2 );

					if( b.scaleX != 1 || b.scaleY != 1 )
					{
						c.scale( b.scaleX, b.scaleY, b.posX + b.floaterShiftX + b.sizeX / 2, b.posY + b.floaterShiftY + b.sizeY / 2 );
					}
				}

				mPaint.setAlpha(b.floaterAlpha);

				if( m_3d )
				{
					// Fraction of the animation elapsed, capped at 1 so the arc ends at zero
					// height.
					float intensity = (float)(SystemClock.uptimeMillis() - m_animateTimeStart) / m_animateTimeDuration;
					if( intensity > 1 )
					{
						intensity = 1;
					}

					// eased jump arc: 0 at the start and end of the animation, 1 halfway
					double arcAngle = intensity * Math.PI;
					arcAngle -= Math.PI / 2;

					arcAngle = Math.sin(arcAngle);

					// Worked: intensity 0.25 gives an angle of -π/4 and a sine of -0.707. Then (1
					// - 0.707) / 2 = 0.146, times π gives 0.46, so the jump is about 0.44; the
					// sine easing makes the rise start slowly.
					arcAngle = 1 + arcAngle;
					arcAngle /= 2;
					arcAngle *= Math.PI;

					double jump = Math.sin(arcAngle);

					if( jump < 0 ) jump = 0;

					if(jump > 0.5) jump += 0.001f;

					if( jump > 1 ) jump = 1;

					double extra = 0;

					// Knights rise up to mGridHeight / 16; other pieces stay flat unless castling.
					if( b.floaterTypeID == KKnight || b.floaterTypeID == KKnight+1 )
					{
						extra = jump * (mGridHeight) / 16;
					}
					else
					if( m_castlingMove )
					{
						if( m_castlingMove_JumpMade)
							extra = jump * mGridHeight / 8;
					}

					// Alpha-fade animations never lift the piece.
					if( m_animationType == ANIMATION_ALPHA )
					{
						extra = 0;
					}

					int shadowsize = mGridHeight / 16;

					// the higher the piece jumps, the fainter its shadow
					int alpha = 255 - ((int)extra * 255 / shadowsize);
					// Worked: with mGridHeight 160, shadowsize is 10, so extra 5 gives alpha 128
					// and extra 10 gives 0; castling heights up to 20 are clamped to 0.
					if( alpha > 255 ) alpha = 255;
					if( alpha < 0 ) alpha = 0;

					if( b.floaterTypeID >= 0 )
					{
						c.save();

						// reflection and shadow are clipped to the board
						c.clipPath(m3d_Clipping);

						// The reflection uses the board's fixed intensity rather than
						// floaterAlpha, and it shifts down by the jump while the piece shifts up,
						// mirroring it.
						int reflectionAlpha = boardReflectionIntensities[m_boardType];
						mPaint.setAlpha( reflectionAlpha );
						c.drawBitmap( mBitmapArray[mReflectionBitmaps[b.floaterTypeID]], get3DPieceMatrixReflection( b, b.floaterShiftX, b.floaterShiftY + (int)extra ), mPaint );

						mPaint.setAlpha(b.floaterAlpha);

						// The shadow slides further from the piece as the jump height grows.
						int offset2 = (int)((extra + m3d_DefaultShadowShift_yChange) * 1.5);

						mPaint.setAlpha(alpha * 1 / 1);

						c.drawBitmap( mBitmapArray[mShadowBitmaps[b.floaterTypeID]], get3DPieceMatrixShadow( b, b.floaterShiftX + (int)(offset2 * 1.73), b.floaterShiftY - offset2), mPaint );

						mPaint.setAlpha(b.floaterAlpha);

						c.restore();
					}

					// The final argument is 1 for pieces with a type and 0 otherwise.
					c.drawBitmap( mBitmapArray[b.floaterImageID], get3DPieceMatrix( b, b.floaterShiftX, b.floaterShiftY - (int)extra, b.floaterTypeID >= 0 ? 1 : 0 ), mPaint );
				}
				else
				{
					c.drawBitmap( mBitmapArray[b.floaterImageID], b.posX + b.floaterShiftX, b.posY + b.floaterShiftY, mPaint );
				}

				//extra image on top of the floater
				if( b.extraImageID >= 0 )
				{
					// Any Throwable from drawing the extra image is caught and ignored so the loop
					// continues; the alpha is reset afterwards either way.
					try
					{
						mPaint.setAlpha(b.extraAlpha);
						if( m_3d )
						{
							c.drawBitmap( mBitmapArray[b.extraImageID], get3DPieceMatrix( b, b.floaterShiftX + b.extraShiftX, b.floaterShiftY + b.extraShiftY, 0 ), mPaint );
						}
						else
						{
							c.drawBitmap( mBitmapArray[b.extraImageID], b.posX + b.floaterShiftX + b.extraShiftX, b.posY + b.floaterShiftY + b.extraShiftY, mPaint );
						}
					} catch (Throwable t )
					{
						b.extraImageID = b.extraImageID;
					}
					mPaint.setAlpha(255);
				}

				if( b.floaterRotation != 0 || b.scaleX != 1 || b.scaleY != 1 )
				{
					c.restore();
				}

			}
		}
	}

	/**
	 * Overlays are drawn at the square origin with no floater shift and matrix mode 0.
	 */
	protected void drawOverlays( Canvas c, int first, int last )
	{
		for( int i=first; i<last; i++)
		{
			GridSquareBase b = importantSquares[i];
			if( b.id == 11 ) continue;
			if( b.overlayImageID >= 0 )
			{
				mPaint.setAlpha(b.overlayAlpha);

				if( m_3d )
				{
					c.drawBitmap( mBitmapArray[b.overlayImageID], get3DPieceMatrix( b, 0, 0, 0 ), mPaint);
				}
				else
				{
					c.drawBitmap( mBitmapArray[b.overlayImageID], b.posX, b.posY, mPaint );
				}
			}
		}
	}

	/**
	 * Same as drawOverlays, but for overlay2ImageID with matrix mode 2, still using overlayAlpha.
	 */
	protected void drawOverlays2( Canvas c, int first, int last )
	{
		for( int i=first; i<last; i++)
		{
			GridSquareBase b = importantSquares[i];
			if( b.id == 11 ) continue;
			if( b.overlay2ImageID >= 0 )
			{
				mPaint.setAlpha(b.overlayAlpha);

				if( m_3d )
				{
					c.drawBitmap( mBitmapArray[b.overlay2ImageID], get3DPieceMatrix( b, 0, 0, 2 ), mPaint);
				}
				else
				{
					c.drawBitmap( mBitmapArray[b.overlay2ImageID], b.posX, b.posY, mPaint );
				}
			}
		}
	}

	/**
	 * stopBase suppresses highlights, bases, reflections, shadows and extras, and stopFloater
	 * suppresses the piece itself. Per square the order is highlight, base, reflection, shadow,
	 * piece, extra.
	 */
	protected void drawStaticPieces( Canvas c, int first, int last, boolean stopBase, boolean stopFloater )
	{
		boolean highlights = getRenderHighlights();
		boolean highlightsSelectedPiece = getRenderHighlightsAlways();
		boolean ignoreSelectedPiece = getIgnoreSelectedPieceForHighlights();

		for( int i=first; i<last; i++)
		{
			GridSquareBase b = importantSquares[i];
			if( b.id == 11 ) continue;

			if( stopBase == false && b.floaterImageID >= 0 && (b.beingAnimated == false))
			{
				if( !b.forceRenderLast && b.needsRendering )
				{
					// The base image and highlight are also drawn under this rotation. The restore
					// further down tests matching conditions, so the save and restore pair up.
					if( b.floaterRotation_Fixed != 0 )
					{
						c.save();
						c.rotate( b.floaterRotation_Fixed, b.posX + b.floaterShiftX + b.sizeX / 2, b.posY + b.floaterShiftY + b.sizeY / 2 );
					}

					if( highlights )
					{
						if( b.highlightImageID >= 0 && (b.floaterTypeID == mHighlightedID || highlightsSelectedPiece)  )
						{
							// Highlights are fully opaque while a piece is selected or when
							// selection is ignored, and half opaque otherwise.
							if( mPieceSelected || ignoreSelectedPiece)
							{
								mPaint.setAlpha(255);
							}
							else
							{
								mPaint.setAlpha(128);
							}

							if( m_3d )
							{
								c.drawBitmap( mBitmapArray[b.highlightImageID], get3DPieceMatrix( b, 0, 0, 0 ), mPaint );
							}
							else
							{
								c.drawBitmap( mBitmapArray[b.highlightImageID], b.posX, b.posY, mPaint );
							}
						}
					}
				}
			}

			if( stopBase == false && b.baseImageID >= 0 && b.needsRendering && b.beingAnimated == false )
			{
				mPaint.setAlpha(b.baseAlpha);

				if( m_3d )
				{
					c.drawBitmap( mBitmapArray[b.baseImageID], get3DPieceMatrix(b, 0, 0, 0 ), mPaint );
				}
				else
				{
					c.drawBitmap( mBitmapArray[b.baseImageID], b.posX, b.posY, mPaint );
				}
			}

			if( b.floaterImageID >= 0 && !b.beingAnimated && !b.forceRenderLast && b.needsRendering )
			{
				mPaint.setAlpha(b.floaterAlpha);

				if( m_3d )
				{
					if( stopBase == false && b.floaterTypeID >= 0 )
					{
						//REFLECTION
						int reflectionAlpha = boardReflectionIntensities[m_boardType];
						if( m3d_TargetSquare == b )
						{
							// Worked: a reflection intensity of 60 with a target alpha of 0.5
							// gives 30.
							mPaint.setAlpha( (int)((float)reflectionAlpha * m3d_TargetSquare_Alpha ) );
						}
						else
						{
							mPaint.setAlpha( reflectionAlpha );
						}
						c.drawBitmap( mBitmapArray[mReflectionBitmaps[b.floaterTypeID]], get3DPieceMatrixReflection( b, b.floaterShiftX, b.floaterShiftY ), mPaint );
						if( m3d_TargetSquare == b )
						{
							mPaint.setAlpha((int)((float)b.floaterAlpha * m3d_TargetSquare_Alpha) );
						}
						else
						{
							mPaint.setAlpha(b.floaterAlpha);
						}
						//SHADOW
						int offset = (int)(m3d_DefaultShadowShift_yChange * 1.5);
						c.drawBitmap( mBitmapArray[mShadowBitmaps[b.floaterTypeID]], get3DPieceMatrixShadow( b, b.floaterShiftX + (int)(offset * 1.73), b.floaterShiftY - offset ), mPaint );
					}

					if( stopFloater == false )
					{
						// The target square's piece fades from 255 regardless of floaterAlpha;
						// other pieces keep the alpha set above.
						if( m3d_TargetSquare == b )
						{
							mPaint.setAlpha( (int)(255 * m3d_TargetSquare_Alpha ));
						}

						c.drawBitmap( mBitmapArray[b.floaterImageID], get3DPieceMatrix(b, b.floaterShiftX, b.floaterShiftY, b.floaterTypeID >= 0 ? 1 : 0 ), mPaint );
						mPaint.setAlpha(255);
					}
				}
				else if(stopFloater == false )
				{
					c.drawBitmap( mBitmapArray[b.floaterImageID], b.posX + b.floaterShiftX, b.posY + b.floaterShiftY, mPaint );
				}

				if( stopBase == false && b.extraImageID >= 0 )
				{
					try
					{
						mPaint.setAlpha(b.extraAlpha);
						if( m_3d )
						{
							c.drawBitmap( mBitmapArray[b.extraImageID], get3DPieceMatrix( b, b.floaterShiftX + b.extraShiftX, b.floaterShiftY + b.extraShiftY, 0 ), mPaint );
						}
						else
						{
							c.drawBitmap( mBitmapArray[b.extraImageID], b.posX + b.floaterShiftX + b.extraShiftX, b.posY + b.floaterShiftY + b.extraShiftY, mPaint );
						}
					}
					catch( Throwable t )
					{
						b.extraImageID = b.extraImageID;
					}
				}

				//undo the fixed rotation applied above
				if( stopBase == false && b.floaterRotation_Fixed != 0 )
				{
					c.restore();
				}
			}

			// needsRendering is cleared only by a pass that draws the piece, so a base-only pass
			// leaves it set for a later floater pass.
			if( stopFloater == false )
			{
				b.needsRendering = false;
			}
		}
	}

}
