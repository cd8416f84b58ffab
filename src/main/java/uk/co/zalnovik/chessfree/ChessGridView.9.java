/*
 * Drives a chess board view: it turns engine move data into board animations, hint highlights,
 * tutor animations and game-flow messages for the activity. Engine moves come from eng_getMoveData
 * and are rewritten into the shared m_animateMoveInfo layout before they are played or animated.
 * User menu actions (draw offer, resign, accept, reject, promotion, Chess960 castling) build the
 * same layout and pass it to eng_playUserMove or setupMoveAnim. After a move, eng_testGameState
 * and refreshBoardState update the state and the screen. The reInit methods rebind widgets and
 * rebuild the grid for the chosen style and orientation, and they must run before any move can be
 * shown.
 */
package uk.co.zalnovik.chessfree;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Random;

import uk.co.zalnovik.fireballUI.GridBaseView3;
import uk.co.zalnovik.fireballUI.GridSquareBase;

public class ChessGridView extends GridBaseView3 {

	
	/**
	 * Scratch buffer holding one engine move while playChess960CastleOption scans the legal moves.
	 */
	public int [] m_tempMoveData;
	
	/**
	 * Move shared by the play and animate paths: 0 from, 1 to, 2 move code, 3 duration in whole
	 * seconds, 4 to 10 copied engine fields (flags at 5 to 9, player at 10), 11 evaluation.
	 */
	public int[] m_animateMoveInfo;
	public int m_animateMoveType;
	
	/**
	 * m_gameCompleted holds the result of eng_testTimerState, and it is only set once isGameOver
	 * reports an end.
	 */
	public int m_currentLegalMoveCount, m_gameType, m_gameCompleted;
	
	/**
	 * Source and target squares of the last hint; m_hintType picks whether the tutor animation
	 * runs.
	 */
	public int m_hintSquare1, m_hintSquare2, m_hintType;
	
	public boolean m_3d, m_hdBoards;
	/**
	 * Checked when choosing the tutor image for the second player in a two-player game; values 2
	 * and 3 change the choice.
	 */
	private int m_flippedPiecesMode;
		
	boolean isMultiplayerViewOnlyMove;
	private boolean m_flippedBoard;
	
	public boolean playAIMove(boolean viewOnly) {
		
		// Cleared on each call so it only reflects the current call's viewOnly argument.
		isMultiplayerViewOnlyMove = false;
		
		// With viewOnly the caller must already have filled m_animateMoveInfo in engine layout,
		// because nothing is fetched here.
		if (viewOnly == false) {
			m_animateMoveInfo = eng_getMoveData(-1);
		} else {
			m_animateMoveType = ANIMATION_TYPE_STANDARD;
			isMultiplayerViewOnlyMove = true;
		}
		
		// A -1 square means the engine had no move, so nothing is played and the caller gets
		// false.
		if (m_animateMoveInfo[0] == -1 || m_animateMoveInfo[1] == -1) {
			return false; // move data doesn't exist
		}
		// Rewrites the engine layout into the animation layout. The evaluation at 5 is saved first
		// because the shift overwrites it. The duration is rounded up to whole seconds: 1500 ms
		// gives (1500+999)/1000 = 2, and 0 ms gives 0, which is raised to 1.
		m_animateMoveInfo[2] = m_animateMoveInfo[3];
		m_animateMoveInfo[3] = (((int)mTimeIntoMove + 999)/1000); // MOVE DURATION
		if (m_animateMoveInfo[3] < 1)
			m_animateMoveInfo[3] = 1;
		int evaluation = m_animateMoveInfo[5];
		m_animateMoveInfo[4] = m_animateMoveInfo[8];
		m_animateMoveInfo[5] = m_animateMoveInfo[9];
		m_animateMoveInfo[6] = m_animateMoveInfo[10];
		m_animateMoveInfo[7] = m_animateMoveInfo[11];
		m_animateMoveInfo[8] = m_animateMoveInfo[12];
		m_animateMoveInfo[9] = m_animateMoveInfo[13];
		m_animateMoveInfo[10] = m_animateMoveInfo[14];	
		m_animateMoveInfo[11] = evaluation;
		
		// If the engine's move fails the legality check, a random legal move replaces it and goes
		// through the same field shift. With zero legal moves the illegal move is kept.
		if (eng_isMoveLegal(m_animateMoveInfo) == false) {
			Log.e("AI", "******** ERROR : AI CHOSE ILLEGAL MOVE : TAKE RANDOM LEGAL MOVE INSTEAD *********");
			m_currentLegalMoveCount = eng_generateLegalMoves();
			if (m_currentLegalMoveCount > 0) {
				int randomMoveSelection = mRandom.nextInt(m_currentLegalMoveCount);
				m_animateMoveInfo = eng_getMoveData(randomMoveSelection);
				m_animateMoveInfo[2] = m_animateMoveInfo[3];
				m_animateMoveInfo[3] = (((int)mTimeIntoMove + 999)/1000); // MOVE DURATION
				if (m_animateMoveInfo[3] < 1)
					m_animateMoveInfo[3] = 1;
				evaluation = m_animateMoveInfo[5];
				m_animateMoveInfo[4] = m_animateMoveInfo[8];
				m_animateMoveInfo[5] = m_animateMoveInfo[9];
				m_animateMoveInfo[6] = m_animateMoveInfo[10];
				m_animateMoveInfo[7] = m_animateMoveInfo[11];
				m_animateMoveInfo[8] = m_animateMoveInfo[12];
				m_animateMoveInfo[9] = m_animateMoveInfo[13];
				m_animateMoveInfo[10] = m_animateMoveInfo[14];	
				m_animateMoveInfo[11] = evaluation;
			}
		}

		// Hints stop both thinking animations. Any other move type stops the move timer instead.
		if (m_animateMoveType == ANIMATION_TYPE_HINT) {
			m_hintSquare1 = m_animateMoveInfo[0];
			m_hintSquare2 = m_animateMoveInfo[1];
			
			AnimationDrawable frameAnimation = (AnimationDrawable) m_thinkingAnim.getDrawable();
			if (frameAnimation != null) {
				frameAnimation.stop();
				m_thinkingAnim.setVisibility(View.INVISIBLE);
			}
			AnimationDrawable frameAnimation_Teach = (AnimationDrawable) m_thinkingAnim_Teach.getDrawable();
			if (frameAnimation_Teach != null) {
				frameAnimation_Teach.stop();
				m_thinkingAnim_Teach.setVisibility(View.INVISIBLE);
			}
			
			// only show teacher anim for hint type 1
			if (m_hintType == HINT_TUTOR) {
				GridSquareBase tempNewSquare = null;
				// Scans square IDs x*10+y for x 2 to 9 and y 1 to 8 (21 up to 98). If the hint
				// square is outside that set, tempNewSquare stays null and the teacher animation
				// is cleared.
				for (int y=1; y<=8; y++) {
					for (int x=2; x<=9; x++) {
						int tempID = (x*10)+y;
						if (tempID == m_hintSquare1) 
							tempNewSquare = getSquare(tempID);
					}
				}
				if (tempNewSquare != null && m_thinkingAnim_Teach != null) {
					short currentSquareSize = tempNewSquare.sizeX;
					// Only player 1 in a two-player game with flipped-pieces mode 2 or 3 and a 2D
					// board gets the other frame image. Every other case uses the default.
					if (isTwoPlayerGame() && eng_getCurrentPlayer() == 1) {
						if (m_flippedPiecesMode == 2 || m_flippedPiecesMode == 3) {
							if (m_3d == false)
								m_thinkingAnim_Teach.setImageResource(2131231869);
							else 
								m_thinkingAnim_Teach.setImageResource(2131231868);
						} else 
							m_thinkingAnim_Teach.setImageResource(2131231868);

					} else 
						m_thinkingAnim_Teach.setImageResource(2131231868);

					// The drawable is fetched again because setImageResource replaced it, and it
					// is restarted from its first frame.
					frameAnimation_Teach = (AnimationDrawable) m_thinkingAnim_Teach.getDrawable();
					if (frameAnimation_Teach != null) {
						frameAnimation_Teach.stop();
						frameAnimation_Teach.start();
					}
					
					 // Over about two seconds the centred teacher image halves in size while it
					 // slides onto the hinted square. It fades from 0.6 up to full over the first
					 // second and fades out from 1.5 s to 2 s. The zero-distance translation adds
					 // no movement.
					 AnimationSet thinkingAnimGridAnim = new AnimationSet(true);
					 Animation tempAnim = new ScaleAnimation(1.0f, 0.5f, 1.0f,  0.5f, (float)currentSquareSize, (float)currentSquareSize);
					 tempAnim.setStartTime(0);
					 tempAnim.setStartOffset(0);
					 tempAnim.setDuration(1000);
					 tempAnim.setFillAfter(false);
					 thinkingAnimGridAnim.addAnimation(tempAnim);
					 // The view is centred in the control, so the offset is the square centre
					 // minus the control centre. For example, posX 100, width 800 and size 60 give
					 // 100-400+30 = -270.
					 tempAnim = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, tempNewSquare.posX - (mControlWidth/2) + (currentSquareSize/2),
							 Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, (tempNewSquare.posY - (mControlHeight/2) + (currentSquareSize/2)));
					 tempAnim.setStartTime(0);
					 tempAnim.setStartOffset(0);
					 tempAnim.setRepeatMode(0);
					 tempAnim.setDuration(1000);
					 tempAnim.setFillAfter(false);
					 
					 thinkingAnimGridAnim.addAnimation(tempAnim);
					 tempAnim = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
							 Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
					 tempAnim.setRepeatMode(0);
					 tempAnim.setStartOffset(1000);
					 tempAnim.setDuration(1000);
					 tempAnim.setFillAfter(false);
					 
					 thinkingAnimGridAnim.addAnimation(tempAnim);
					 tempAnim = new AlphaAnimation(0.6f, 1.0f);
					 tempAnim.setRepeatMode(0);
					 tempAnim.setStartOffset(0);
					 tempAnim.setDuration(1000);
					 tempAnim.setFillAfter(false);
					 
					 thinkingAnimGridAnim.addAnimation(tempAnim);
					 tempAnim = new AlphaAnimation(1.0f, 0.0f);
					 tempAnim.setRepeatMode(0);
					 tempAnim.setStartOffset(1500);
					 tempAnim.setDuration(500);
					 tempAnim.setFillAfter(false);
				
					 thinkingAnimGridAnim.addAnimation(tempAnim);
					 thinkingAnimGridAnim.setAnimationListener(animationListener);
					 
					 m_thinkingAnim_Teach.startAnimation(thinkingAnimGridAnim);
					 // Marks the tutor animation as running; the animationListener handles its
					 // end.
					 m_tutorMoving = true;
				} else {
					clearTeacherAnim();
				}
			}
		} else {
			stopTimer();
		}
		// A tutor hint only highlights the source square and returns without playing or animating
		// the move.
		if (m_animateMoveType == ANIMATION_TYPE_HINT && m_hintType == HINT_TUTOR) {
			refreshBoardState(false);
			// highlight the hinted source square
			if (m_3d == false)
				loadBaseImage(m_hintSquare1, 2131231563, Bitmap.Config.ARGB_4444);
			else
				loadBaseImage(m_hintSquare1, 2131231564, Bitmap.Config.ARGB_4444);
			return true;
		}
		// Flags 5 to 9 mark draw offer, resign, flag 7, accept and reject. Hints and demos with
		// any of them set return without playing anything.
		if ((m_animateMoveType == ANIMATION_TYPE_HINT || isDemo()) && (m_animateMoveInfo[5] == 1 || m_animateMoveInfo[6] == 1 || m_animateMoveInfo[7] == 1 || m_animateMoveInfo[8] == 1 || m_animateMoveInfo[9] == 1) ) {
			Log.e("AI", "******** ERROR with Hint/Demo *********");
			return true; // a hint or demo must not play one of these flagged moves
		} else if (m_animateMoveInfo[5] > 0) {
			if (m_isMultiplayerMatch == false) {
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_CPU_OFFERS_DRAW));
			}
				eng_playUserMove(m_animateMoveInfo);
				m_gameTestGameState = eng_testGameState();
				refreshBoardState(false);					
			
		} else if (m_animateMoveInfo[6] > 0) {
			if (m_isMultiplayerMatch == false) {
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_CPU_OFFERS_RESIGN));
			}
			eng_playUserMove(m_animateMoveInfo);
			m_gameTestGameState = eng_testGameState();
			refreshBoardState(false);				
			
		} else if (m_animateMoveInfo[7] > 0) {
			setupMoveAnim(false);
			
		} else if (m_animateMoveInfo[8] > 0) {
			if (m_isMultiplayerMatch == false) {
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_CPU_ACCEPTS));
			}
			eng_playUserMove(m_animateMoveInfo);
			m_gameTestGameState = eng_testGameState();
			// After an accept the board is only refreshed when the game has ended.
			if (isGameOver()) {
				m_gameCompleted = eng_testTimerState();
				refreshBoardState(false);
			}
		} else if (m_animateMoveInfo[9] > 0) {
			if (m_isMultiplayerMatch == false) {
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_CPU_REJECTS));
			}
			eng_playUserMove(m_animateMoveInfo);
			m_gameTestGameState = eng_testGameState();
			refreshBoardState(false);							
		} else {
			setupMoveAnim(false);
		}
		return true;
	}
	
	public void playChess960CastleOption(int targetID) {
		// Needs m_animateMoveInfo to already hold at least 12 entries, because it is written in
		// place rather than replaced. Legal moves are matched on their move code at index 3.
		if (m_gameType == EGt_Chess960) { // chess960
			m_currentLegalMoveCount = eng_generateLegalMoves();
			for (int i=0; i<m_currentLegalMoveCount; i++) {
				m_tempMoveData = eng_getMoveData(i);
				if (m_tempMoveData[3] == targetID) {
					// found it
					mHighlightedID = -1;
					mPieceSelected = false;
					m_animateMoveInfo[0] = m_tempMoveData[0]; // FROM
					m_animateMoveInfo[1] = m_tempMoveData[1]; // TO
					m_animateMoveInfo[2] = m_tempMoveData[3];
					m_animateMoveInfo[3] = (((int)mTimeIntoMove + 999)/1000); // MOVE DURATION
					if (m_animateMoveInfo[3] < 1)
						m_animateMoveInfo[3] = 1;
					m_animateMoveInfo[4] = m_tempMoveData[8];
					m_animateMoveInfo[5] = m_tempMoveData[9];
					m_animateMoveInfo[6] = m_tempMoveData[10];
					m_animateMoveInfo[7] = m_tempMoveData[11];
					m_animateMoveInfo[8] = m_tempMoveData[12];
					m_animateMoveInfo[9] = m_tempMoveData[13];
					m_animateMoveInfo[10] = m_tempMoveData[14];	
					// A user move carries no engine evaluation.
					m_animateMoveInfo[11] = 0;
					
					m_animateMoveType = ANIMATION_TYPE_STANDARD; 
					setupMoveAnim(true);
				}
			}
		}
	}
	
	
	/**
	 * Set when the tutor hint animation starts.
	 */
	public boolean m_tutorMoving = false;
	// MENU OPTIONS TO INTERRUPT
	public void playUserOfferDrawMove() {
		if (isHumanPieceMove()) {
	     	 // A fresh zeroed array per action, so from, to and the move code stay 0 unless set.
	     	 // Index 10 records which player acts.
	     	 m_animateMoveInfo = new int[16];
	     	 m_animateMoveInfo[5] = 1; // OFFER DRAW
	    	 m_animateMoveInfo[6] = 0; 
	    	 m_animateMoveInfo[7] = 0; 
	    	 m_animateMoveInfo[8] = 0;
	    	 m_animateMoveInfo[9] = 0;
	    	 m_animateMoveInfo[10] = eng_getCurrentPlayer();
	    	 m_animateMoveInfo[11] = 0;     	  
	    	 mHighlightedID = -1;
	    	 mPieceSelected = false;

	    	 stopTimer();

	    	 // Messages and the refresh only happen if the engine accepts the action.
	    	 if (eng_playUserMove(m_animateMoveInfo)) {
	    		 if (m_isMultiplayerMatch) 
	    			 mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_MOVE_PLAYED));
	    		 else 
	    			 mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_ANIMATION_COMPLETE_MOVE));

	    		 refreshBoardState(false);
	    	 }
		}
   }
   public void playUserResignMove() {
	   if (isHumanPieceMove()) {
		   m_animateMoveInfo = new int[16];
		   // Resign is carried in the move code at index 2, not in a flag.
		   m_animateMoveInfo[2] = KResign;
		   m_animateMoveInfo[5] = 0; // OFFER DRAW
		   m_animateMoveInfo[6] = 0; 
		   m_animateMoveInfo[7] = 0; 
		   m_animateMoveInfo[8] = 0;
		   m_animateMoveInfo[9] = 0;
		   m_animateMoveInfo[10] = eng_getCurrentPlayer();
		   m_animateMoveInfo[11] = 0;
		   
		   stopTimer();
		   if (eng_playUserMove(m_animateMoveInfo)) {
			   if (m_isMultiplayerMatch) 
				   mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_MOVE_PLAYED));
			   m_gameTestGameState = eng_testGameState();
			   if (isGameOver()) { 
				   m_gameCompleted = eng_testTimerState();
				   // The game-over message is delayed 200 ms and posted before the refresh.
				   mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_CHESS_GAME_OVER), 200);	   			
				   refreshBoardState(false);
			   }
		   }       				
	   }
   }
	
	// MENU OPTIONS TO RESPOND TO REQUESTS
    public void playUserAcceptMove() {
    	if (isHumanPieceMove()) {
	     	 m_animateMoveInfo = new int[16];
	     	 m_animateMoveInfo[5] = 0; // OFFER DRAW
	    	 m_animateMoveInfo[6] = 0; 
	    	 m_animateMoveInfo[7] = 0; 
	    	 // Index 8 is the accept flag that playAIMove also checks for engine replies.
	    	 m_animateMoveInfo[8] = 1;
	    	 m_animateMoveInfo[9] = 0;
	    	 m_animateMoveInfo[10] = eng_getCurrentPlayer();
	    	 m_animateMoveInfo[11] = 0;
	    	 
	    	 stopTimer();
	    	 if (eng_playUserMove(m_animateMoveInfo)) {

	    		 if (m_isMultiplayerMatch)
	    			mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_MOVE_PLAYED));

	    		 m_gameTestGameState = eng_testGameState();
	    		 if (isGameOver()) {	
	    			m_gameCompleted = eng_testTimerState();
	    			mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_CHESS_GAME_OVER), 200);	   			
	    		 }
	    		 refreshBoardState(false);
	    	 }
		}
    }
    
   
    public void playUserRejectMove() {
    	if (isHumanPieceMove()) {
		   m_animateMoveInfo = new int[16];
	   	   m_animateMoveInfo[5] = 0; // OFFER DRAW
		   m_animateMoveInfo[6] = 0; 
		   m_animateMoveInfo[7] = 0; 
		   m_animateMoveInfo[8] = 0;
		   // Index 9 is the reject flag.
		   m_animateMoveInfo[9] = 1;
		   m_animateMoveInfo[10] = eng_getCurrentPlayer();
		   m_animateMoveInfo[11] = 0;  
		   
		   stopTimer();
		   if (eng_playUserMove(m_animateMoveInfo)) {
			   
			   if (m_isMultiplayerMatch)
				   mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_MOVE_PLAYED));
			   else 
				   mActivityHandler.sendMessage(mActivityHandler.obtainMessage(0));
			   
			   refreshBoardState(false);
		   }      
    	}
   }
    

    // promotion move
    public void playUserPromotionMove(int currentPromotionFromID, int currentPromotionToID, int currentPromotionMove, int promoteWithPiece) {
    	
		int [] passedSelectedMoveData = null;

		// Only the first four entries are used for matching: from, to and the promotion move code
		// compared with legal move index 3.
		passedSelectedMoveData = new int[9];
		passedSelectedMoveData[0] = currentPromotionFromID; // from
		passedSelectedMoveData[1] = currentPromotionToID; // to
		passedSelectedMoveData[2] = currentPromotionMove; // promo move
		passedSelectedMoveData[3] = promoteWithPiece; // promoteWith
		
		m_currentLegalMoveCount = eng_generateLegalMoves();
		for (int i=0; i<m_currentLegalMoveCount; i++) {
			// Each legal move is loaded into m_animateMoveInfo. If none matches, nothing is played
			// and the field is left holding the last move scanned.
			m_animateMoveInfo = eng_getMoveData(i);
			if (m_animateMoveInfo[0] == passedSelectedMoveData[0] && m_animateMoveInfo[1] == passedSelectedMoveData[1]) {
				// we have a legal move from A to B
				 if (m_animateMoveInfo[3] == passedSelectedMoveData[2]) {
					 m_animateMoveInfo[2] = passedSelectedMoveData[2];
					 // we also found the correct promotion option
					 
					 m_animateMoveType = ANIMATION_TYPE_STANDARD; 
					 mHighlightedID = -1;
					 m_animateMoveInfo[3] = (((int)mTimeIntoMove + 999)/1000); // MOVE DURATION
					 if (m_animateMoveInfo[3] < 1)
						 m_animateMoveInfo[3] = 1;
					 m_animateMoveInfo[4] = 0;
					 m_animateMoveInfo[5] = 0; // OFFER DRAW
					 m_animateMoveInfo[6] = 0; 
					 m_animateMoveInfo[7] = 0; 
					 m_animateMoveInfo[8] = 0;
					 m_animateMoveInfo[9] = 0;
					 m_animateMoveInfo[10] = eng_getCurrentPlayer();
					 m_animateMoveInfo[11] = 0;
					 
					 // While move confirmation is active the timer keeps running, since the move
					 // is not final yet.
					 if (isConfirmMovesActive() == false)
						 stopTimer();
					 setupMoveAnim(true);
					 return;
				 }
			}
		}
    }

	
    @Override
    public void postAnimationRefreshBoardState(boolean wasCapture) {
    	// A move waiting for confirmation is not committed to the board display.
    	if (!m_moveNeedsConfirming)
    		refreshBoardState(wasCapture);
    }
    @Override
    public void postRefreshGridPositionsSpecific(int w, int h) {
    	
		if (m_thinkingAnim_Teach != null) {
			// Square 55 is used as a sample for the square size. The teacher image is sized to
			// four squares and centred, which matches the centre-based offsets in playAIMove.
			GridSquareBase currentSquare = getSquare(55);
			short currentSquareSize = currentSquare.sizeX;

			m_thinkingAnim_Teach.setLayoutParams(new FrameLayout.LayoutParams((int)currentSquareSize*4, (int)currentSquareSize*4, Gravity.CENTER));
		 }
    }
    
    /**
     * Switches off CPU offer and response messages and routes user actions to
     * MESSAGE_CHESS_MOVE_PLAYED.
     */
    public boolean m_isMultiplayerMatch = false;
    
    public boolean m_moveNeedsConfirming = false;
    
    private ImageView m_thinkingAnim, m_check1, m_check2, m_thinkingAnim_Teach;
    private ImageView[] m_takenArray1, m_takenArray2;
    private TextView m_messageText1, m_messageText2, m_timerText1, m_timerText2;
    private LinearLayout m_info1, m_info2;
    public int m_gameTestGameState = 0;
    private Button m_confirm1, m_confirm2;
	private Random mRandom = new Random();
	
	public long mTimeIntoMove=0;

	/**
	 * Rebuilds only the grid for a new orientation, keeping the widgets already bound.
	 */
	public boolean reInitViewMidGame_ForVisualsScreen(boolean flippedBoard) {
    	
    	m_flippedBoard = flippedBoard;
    	
    	// Grid size priority is 3D first, then HD, then small. A flipped board uses the reversed
    	// square ID table.
    	if (m_3d) {    		
    		defineGrid(m_flippedBoard ? basicBoardIDs_Reverse : basicBoardIDs, basicBoardEstateX_3d, basicBoardEstateY_3d);    		
    	} else if (m_hdBoards) {
	    	defineGrid(m_flippedBoard ? basicBoardIDs_Reverse : basicBoardIDs, basicBoardEstateX, basicBoardEstateY);
    	} else {
	    	defineGrid(m_flippedBoard ? basicBoardIDs_Reverse : basicBoardIDs, basicBoardEstateX_small, basicBoardEstateY_small);
    	}
    	
    	refreshGridPositions(mControlWidth, mControlHeight);
    	refreshBoardState(false);
    	    	
    	return true;
    }
    
    public boolean reInitViewMidGame(ImageView[] takenArray1, ImageView[] takenArray2, ImageView check1, ImageView check2,
    		TextView timerText1, TextView timerText2, TextView messageText1, TextView messageText2, 
    		LinearLayout info1, LinearLayout info2, Button confirm1, Button confirm2, boolean flippedBoard, boolean restoreBoard, boolean noScreen) {
    	    	
    	// Without a screen only the captured-piece and info panels are dropped. Timers, check
    	// icons, messages and confirm buttons are still bound.
    	if (noScreen) {
    		m_takenArray1 = null;
    		m_takenArray2 = null;
    		m_info1 = null;
    		m_info2 = null;
    	} else {
    		m_takenArray1 = takenArray1;
        	m_takenArray2 = takenArray2;
        	m_info1 = info1;
        	m_info2 = info2;
    	}
    	m_confirm1 = confirm1;
    	m_confirm2 = confirm2;    	
    	m_timerText1 = timerText1;
    	m_timerText2 = timerText2;
    	m_check1 = check1;
    	m_check2 = check2;    

    	m_messageText1 = messageText1;
    	m_messageText2 = messageText2;
 
    	m_flippedBoard = flippedBoard;
    	
    	if (m_3d) {    		
    		defineGrid(flippedBoard ? basicBoardIDs_Reverse : basicBoardIDs, basicBoardEstateX_3d, basicBoardEstateY_3d);    		
    	} else if (m_hdBoards) {
	    	defineGrid(flippedBoard ? basicBoardIDs_Reverse : basicBoardIDs, basicBoardEstateX, basicBoardEstateY);
    	} else {
	    	defineGrid(flippedBoard ? basicBoardIDs_Reverse : basicBoardIDs, basicBoardEstateX_small, basicBoardEstateY_small);
    	}
    	
    	// When restoreBoard is false the grid is defined but not positioned or drawn, so a later
    	// refresh must do that.
    	if (restoreBoard) {
    		refreshGridPositions(mControlWidth, mControlHeight);
        	refreshBoardState(false);
    	}
    	    	
    	return true;
    }
    
}
