/*
 * A LinearLayout that animates its children in when first laid out and out again when dismissed,
 * and reports each finished animation to an optional Handler. The constructor reads the start
 * style, end style and per-child delay from XML attributes. State runs STARTING, ACTIVE, ENDING,
 * DEAD: onLayout runs the intro, dismissLayout runs the outro, and a listener on one child posts a
 * message to the handler. On the animated paths the state leaves STARTING or ENDING only when
 * animationEndMessageReceived is called; with no style or with animations off, the state is set
 * directly.
 */
package uk.co.zalnovik.chess;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import java.util.Random;

public class AIF_LinearLayout extends LinearLayout{
	
	/**
	 * Lifecycle states, entered in this order; dismissLayout acts only in ACTIVE, so a call while
	 * STARTING, ENDING or DEAD is ignored.
	 */
	public static final int 	STATE_STARTING = 0;
	public static final int 	STATE_ACTIVE = 1;
	public static final int 	STATE_ENDING = 2;
	public static final int 	STATE_DEAD = 3;

	/**
	 * What codes posted to the activity handler when the intro (START) or outro (END) has finished
	 * or been skipped.
	 */
	public static final int 	MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START = 10998;
	public static final int 	MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END = 10999;

	/**
	 * Animation styles; RANDOM is never played itself but is replaced by one of the four values
	 * from FADE to EXPAND.
	 */
	public static final int	ANIMATION_NONE = 0;
	public static final int	ANIMATION_FADE = 1;
	public static final int	ANIMATION_CASCADE = 2;
	public static final int	ANIMATION_SLIDE  = 3;
	public static final int	ANIMATION_EXPAND  = 4;
	public static final int	ANIMATION_RANDOM  = 20;
	
	
	private Handler mActivityHandler;

	
	/**
	 * Attached only to the child whose animation ends last, so it fires once per intro or outro.
	 * It picks the message from the state at that moment and does not change the state itself.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		public void onAnimationStart(Animation animation) {}
		public void onAnimationRepeat(Animation animation) {}
		public void onAnimationEnd(Animation animation) {
			
			if(mCurrentLayoutState == STATE_ENDING){
				if(mActivityHandler != null)
					mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END));
			}
			else if(mCurrentLayoutState == STATE_STARTING){
				if(mActivityHandler != null)
					mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START));
			}
		}
	};
	
	public Interpolator 		mInterp_in = null;
	public Interpolator 		mInterp_out = null;
	private int 				mCurrentLayoutState = STATE_STARTING;
	private boolean				mAnimationsActive = true;
	private boolean				mStartAnimationRunning = false;
	
	private int					mAnimationStart = ANIMATION_NONE;
	private int					mAnimationEnd = ANIMATION_NONE;
	/**
	 * Delay in ms between successive children's start offsets; default 100 unless the animationLag
	 * attribute overrides it.
	 */
	private int					mAnimationElementLag = 100;
	
	
	public AIF_LinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mCurrentLayoutState = STATE_STARTING;
		
		// In the layout editor preview animations are off, so onLayout takes the skip path
		// straight to ACTIVE.
		if(this.isInEditMode())
			mAnimationsActive = false;
		

		TypedArray atArray = getContext().obtainStyledAttributes(attrs, R.styleable.AIF_AnimatedLayout);
		String animationStart = atArray.getString(R.styleable.AIF_AnimatedLayout_animationStart);
		// An unrecognised string leaves the style at ANIMATION_NONE.
		if(animationStart != null){
        	if(animationStart.contentEquals("none"))
        		mAnimationStart = ANIMATION_NONE;
        	else if(animationStart.contentEquals("fade"))
        		mAnimationStart = ANIMATION_FADE;
        	else if(animationStart.contentEquals("cascade"))
        		mAnimationStart = ANIMATION_CASCADE;
        	else if(animationStart.contentEquals("slide"))
        		mAnimationStart = ANIMATION_SLIDE;
        	else if(animationStart.contentEquals("expand"))
        		mAnimationStart = ANIMATION_EXPAND;
        	else if(animationStart.contentEquals("random"))
        		mAnimationStart = ANIMATION_RANDOM;
			
    		String animationEnd = atArray.getString(R.styleable.AIF_AnimatedLayout_animationEnd);
			if(animationEnd != null){
				if(animationEnd.contentEquals("none"))
					mAnimationEnd = ANIMATION_NONE;
				else if(animationEnd.contentEquals("fade"))
					mAnimationEnd = ANIMATION_FADE;
				else if(animationEnd.contentEquals("cascade"))
					mAnimationEnd = ANIMATION_CASCADE;
				else if(animationEnd.contentEquals("slide"))
					mAnimationEnd = ANIMATION_SLIDE;
				else if(animationEnd.contentEquals("expand"))
					mAnimationEnd = ANIMATION_EXPAND;
				else if(animationEnd.contentEquals("random"))
					mAnimationEnd = ANIMATION_RANDOM;
			}
		}
		
		// The lag is read as a string and parsed; spaces are trimmed, but a non-numeric value
		// makes parseInt throw NumberFormatException from the constructor.
		String lag = atArray.getString(R.styleable.AIF_AnimatedLayout_animationLag);
		if(lag != null)
			mAnimationElementLag = Integer.parseInt(lag.trim());
		// Recycling returns the TypedArray to the framework's pool, so no attribute may be read
		// after this.
		atArray.recycle();

	}
	
	/**
	 * Moves ENDING to DEAD, or STARTING to ACTIVE while re-enabling every child the intro
	 * disabled; in ACTIVE or DEAD it does nothing.
	 */
	public void animationEndMessageReceived(){
		if(mCurrentLayoutState == STATE_ENDING)
			mCurrentLayoutState = STATE_DEAD;
		else if(mCurrentLayoutState == STATE_STARTING){
			mCurrentLayoutState = STATE_ACTIVE;
			int i;
			int childCount = getChildCount();
			for(i=0;i<childCount;i++){
				View child = getChildAt(i);
				child.setEnabled(true);
			}
		}
	};
	
	public void dismissLayout(){
		if(mCurrentLayoutState == STATE_ACTIVE){
			if((mAnimationEnd != ANIMATION_NONE) && mAnimationsActive){
				mCurrentLayoutState = STATE_ENDING;
				int animationType = mAnimationEnd;
				
				if(mAnimationEnd == ANIMATION_RANDOM){
					Random random = new Random();
			        // nextInt(4) yields 0 to 3, so adding 1 picks FADE(1), CASCADE(2), SLIDE(3) or
			        // EXPAND(4).
			        animationType = random.nextInt(4) + 1;
				}
				
				int childCount = getChildCount();
				int i;
				for(i=0;i<childCount;i++){
					
					View child;
					child = getChildAt(i);
					short current_left = (short)child.getLeft();
			        short current_top = (short)child.getTop();
			        short current_width = (short)child.getWidth();
			        short current_height = (short)child.getHeight();
			        int bottom = this.getHeight();
			        
			        Animation anim = null;
			        
			        // The first child exits upward by top+height, putting its bottom edge at the
			        // layout's top; the last exits downward; middle children alternate, odd
			        // indices left by left+width and even indices right. A child at left 20 and
			        // width 100 moves 120 px left, just off the edge.
			        if(animationType == ANIMATION_SLIDE){
						if(i == 0){
							anim = new TranslateAnimation(0, 0, 0, (-current_top)-current_height);			
					        anim.setDuration(400);
						}
						else if(i == (childCount-1)){
							anim = new TranslateAnimation(0, 0, 0, current_top+current_height);
					        anim.setDuration(800);
						}
						else{
				            if((i%2) == 1){
				            	anim = new TranslateAnimation(0, -current_left-current_width, 0, 0);
				            }
				            else{
				            	anim = new TranslateAnimation(0, current_left+current_width, 0, 0);
				            }
				    		anim.setDuration(800);
						}

			            // Each child starts lag ms after the previous one; with the default 100,
			            // child 3 waits 300 ms.
			            anim.setStartOffset(i*mAnimationElementLag);

			            // fillAfter holds each child at its end transform, out of view, instead of
			            // snapping back when the outro finishes.
			            anim.setFillAfter(true);
			            if(mInterp_out != null)
			            	anim.setInterpolator(mInterp_out);
			            // The last child has the largest offset and the longest duration, so its
			            // end marks the end of the whole outro.
			            if(i == (childCount-1))
			            	anim.setAnimationListener(animationListener);
			        }
			        else if(animationType == ANIMATION_CASCADE){
						// Each child drops by the layout's full height, enough to clear the bottom
						// from any position inside it.
						anim = new TranslateAnimation(0, 0, 0, bottom);
						
						anim.setDuration(500);
			            // Offsets run in reverse, so the bottom child leaves first; with 4
			            // children and lag 100, child 0 starts at 300 ms, which is why it carries
			            // the listener.
			            anim.setStartOffset(((childCount-1)-i)*mAnimationElementLag);
			            
			            anim.setFillAfter(true);
			            if(mInterp_out != null)
			            	anim.setInterpolator(mInterp_out);
			            if(i==0)
				            anim.setAnimationListener(animationListener);
			        }
			        else if(animationType == ANIMATION_FADE){
						anim = new AlphaAnimation(1,0);
			            anim.setDuration(500);
			            anim.setStartOffset(i*mAnimationElementLag);
			            
			            anim.setFillAfter(true);
			            if(i==(childCount-1))
				            anim.setAnimationListener(animationListener);

			        }
			        else if(animationType == ANIMATION_EXPAND){
						// The pivot is the child's own centre in pixels, for example (100, 50) for
						// a 200x100 child, so it shrinks to a point in place.
						anim = new ScaleAnimation(1, 0, 1, 0, current_width/2, current_height/2);
			            anim.setDuration(500);
			            anim.setStartOffset(i*mAnimationElementLag);
			            
			            anim.setFillAfter(true);
			            if(mInterp_out != null)
			            	anim.setInterpolator(mInterp_out);
			            if(i==(childCount-1))
				            anim.setAnimationListener(animationListener);
			        }
					if(anim != null){
				        child.startAnimation(anim);
				        // Disabling stops touches on a leaving child; nothing re-enables children
				        // after ENDING.
				        child.setEnabled(false);
					}

				}
			}
			else{
				// With no outro, END is posted at once and the state jumps to DEAD without passing
				// through ENDING.
				if(mActivityHandler != null)
					mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END));
				mCurrentLayoutState = STATE_DEAD;
			}
		}
	};
	
	public int getLayoutState(){
		return mCurrentLayoutState;
	};

	@Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        
        // onLayout can run many times. The state and start checks stop the start animation restarting
        // on relayouts before it has finished.
        if(mCurrentLayoutState == STATE_STARTING && !mStartAnimationRunning){
        	if((mAnimationStart != ANIMATION_NONE) && mAnimationsActive){
        		mStartAnimationRunning = true;
        		int animationType = mAnimationStart;
        		if(mAnimationStart == ANIMATION_RANDOM){
        			Random random = new Random();
    		        animationType = random.nextInt(4) + 1;
        		}
        		
    			int childCount = getChildCount();
    			int i;
    			for(i=0;i<childCount;i++){
    				View child;
    				child = getChildAt(i);
    				
    				short current_left = (short)child.getLeft();
    		        short current_top = (short)child.getTop();
    		        short current_width = (short)child.getWidth();
    		        short current_height = (short)child.getHeight();
    		        Animation anim = null;
    		        // Intro slides mirror the outro: each child starts where the outro would leave
    		        // it and moves back to its laid-out place.
    		        if(animationType == ANIMATION_SLIDE){
    		        	if(i == 0){
    			            anim = new TranslateAnimation(0, 0, -current_top-current_height, 0);
    			            anim.setDuration(400);
    			        }
    			        else if(i == (childCount-1)){
    			            anim = new TranslateAnimation(0, 0, current_top+current_height, 0);
    			            anim.setDuration(800);
    			        }
    			        else{
    			            if((i%2) == 1){
    			            	anim = new TranslateAnimation(-current_left-current_width, 0, 0, 0);
    			        	}
    			            else{
    			            	anim = new TranslateAnimation(current_left+current_width, 0, 0, 0);
    			            }
    			    		anim.setDuration(800);
    			        }
    					if(mInterp_in != null)
    						anim.setInterpolator(mInterp_in);
    		            anim.setStartOffset(i*mAnimationElementLag);
    		        }
    		        else if(animationType == ANIMATION_CASCADE){
    		            // Every child drops in from just above the layout's top, in index order
    		            // rather than reversed as in the outro.
    		            anim = new TranslateAnimation(0, 0, -current_top-current_height, 0);
    		            anim.setDuration(500);
    					if(mInterp_in != null)
    						anim.setInterpolator(mInterp_in);
    		            anim.setStartOffset(i*mAnimationElementLag);
    		        }
    		        else if(animationType == ANIMATION_FADE){
    		        	// Fade uses neither interpolator, here or in the outro.
    		        	anim = new AlphaAnimation(0,1);
    		            anim.setDuration(500);
    		            anim.setStartOffset(i*mAnimationElementLag);
    		        }
    		        else if(animationType == ANIMATION_EXPAND){
    		        	anim = new ScaleAnimation(0, 1, 0, 1, current_width/2, current_height/2);
    		            anim.setDuration(500);
    		            if(mInterp_in != null)
    						anim.setInterpolator(mInterp_in);
    		            anim.setStartOffset(i*mAnimationElementLag);
    		        }
    				if(anim != null){
    					// In every style the last child has the greatest offset and ends last, so
    					// it alone gets the listener; with no children no listener is attached and
    					// no START message is posted.
    					if(i==(childCount-1))
    						anim.setAnimationListener(animationListener);
    		            // Children stay disabled until animationEndMessageReceived re-enables
    		            // them.
    		            child.setEnabled(false);
    		            child.startAnimation(anim);
    				}
    			}
        	}
        	else{
				// On the skip path START is posted at once and the state set to ACTIVE, so
				// children are never disabled.
				if(mActivityHandler != null)
					mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START));
				mCurrentLayoutState = STATE_ACTIVE;
        	}  
        }
	};
	
	/**
	 * With a null handler no messages are posted; it must be set before the first layout for START
	 * to reach it.
	 */
	public void setActivityHandler(Handler ah){
		mActivityHandler = ah;

	};
	
	/**
	 * Read only when an intro or outro begins, so changing it does not affect one already running.
	 */
	public void setAnimationsActive(boolean flag){
		mAnimationsActive = flag;
	};

	/**
	 * Either may be null, which leaves the default interpolator for that direction.
	 */
	public void setInterpolators(Interpolator in, Interpolator out){
		mInterp_in = in;
		mInterp_out = out;
	};
}
