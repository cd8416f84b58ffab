/*
 * Rebuilds everything the chess board view shows from the engine's current state, and is meant to
 * run after each change to the position or settings. refreshBoardState asks the engine for the
 * side to move, the legal move count, the move history, the pieces, threats, captures, check and
 * opening name through eng_* calls. It picks background and piece image sets by 2D or 3D mode,
 * board type and piece type, then walks all 64 squares, loading piece floaters plus highlight,
 * base and coordinate layers. After that it updates the side widgets, including captured-piece
 * trays, check markers, the turn panel, the CPU face, the opening or seed text and the menu,
 * confirm and undo buttons. Last, it derives 3D perspective scaling values from the two corner
 * squares and invalidates the view.
 */
package uk.co.zalnovik.chessfree;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import java.io.UnsupportedEncodingException;

import uk.co.zalnovik.fireballUI.GridBaseView3;
import uk.co.zalnovik.fireballUI.GridSquareBase;

/**
 * Chess board view built on GridBaseView3; most of the fields used here (engine wrappers, widgets,
 * hint squares and m3d_* values) are inherited and are only set or read by this class.
 */
public class ChessGridView extends GridBaseView3 {

    /**
     * When true, 3D backgrounds and per-piece reflection and shadow floaters are used, and the
     * 180-degree piece rotation for two-player games is skipped.
     */
    public boolean m_3d;
    /**
     * A value of 1 makes the undo button show its alternative image and stay visible and enabled.
     */
    public int m_ProMode;
    /**
     * Selects the background image; in 2D, values 0 to 11 each have their own image and any other
     * value uses the last one, while in 3D it also indexes boardReflectionBlurred.
     */
    public int m_boardType;
    /**
     * Shows a face image picked from the engine's CPU mood value; when null, that step is skipped.
     */
    private ImageView m_AIHappyFace;
    /**
     * Check markers: m_check1 is shown when player 0 is in check, m_check2 when player 1 is.
     */
    private ImageView m_check1,m_check2;
    /**
     * Compared against EGt_Chess960 to decide whether the opening label shows the game seed
     * instead of an opening name.
     */
    public int m_gameType;
    /**
     * Rank labels indexed by y - 2, so board rows y = 2..9 use entries 0..7; they are drawn on the
     * coordinate column chosen in the square loop.
     */
    public static final int coords_Number[]={
            2131231472,
            2131231474,
            2131231476,
            2131231478,
            2131231480,
            2131231482,
            2131231484,
            2131231486};
    /**
     * File labels indexed by 8 - x, so column x = 8 uses entry 0 and x = 1 uses entry 7.
     */
    public static final int coords_Letter[]={
            2131231488,
            2131231492,
            2131231494,
            2131231496,
            2131231498,
            2131231500,
            2131231502,
            2131231504
    };
    // indexed by 3D board type
    public static final boolean boardReflectionBlurred [] = {
            true,
            false,
            true,
            false,
    };
    /**
     * 3D reflection images for piece type 0, indexed by the 12 piece codes 0..11 from
     * eng_getPieceOnBoard; even and odd codes are the two colours of the same kind.
     */
    public static final int pieceImages_3d_01_reflect[] ={
            2131232104,
            2131231134,
            2131232049,
            2131231026,
            2131231933,
            2131230876,
            2131232214,
            2131231246,
            2131232159,
            2131231190,
            2131231994,
            2131230968};
    /**
     * Used in place of the plain reflection set when boardReflectionBlurred is true for the
     * current board type.
     */
    public static final int pieceImages_3d_01_reflect_blurred[] = {
            2131232106,
            2131231136,
            2131232051,
            2131231028,
            2131231935,
            2131230878,
            2131232216,
            2131231248,
            2131232161,
            2131231192,
            2131231996,
            2131230970 };
    /**
     * Shadows are shared by colour, so entries 2k and 2k+1 hold the same image for each piece
     * kind.
     */
    public static final int pieceImages_3d_01_shadow[] = {
            2131231759,
            2131231759,
            2131231730,
            2131231730,
            2131230855,
            2131230855,
            2131231796,
            2131231796,
            2131231789,
            2131231789,
            2131231645,
            2131231645 };
    /**
     * Image sets for m_pieceType 1, laid out the same way as the type 0 arrays.
     */
    public static final int pieceImages_3d_02_reflect[] ={
            2131232110,
            2131231140,
            2131232055,
            2131231032,
            2131231939,
            2131230882,
            2131232220,
            2131231252,
            2131232165,
            2131231196,
            2131232000,
            2131230974};
    public static final int pieceImages_3d_02_reflect_blurred[] = {
            2131232112,
            2131231142,
            2131232057,
            2131231034,
            2131231941,
            2131230884,
            2131232222,
            2131231254,
            2131232167,
            2131231198,
            2131232002,
            2131230976 };
    /**
     * Same shadow entries as the type 0 set.
     */
    public static final int pieceImages_3d_02_shadow[] = {
            2131231759,
            2131231759,
            2131231730,
            2131231730,
            2131230855,
            2131230855,
            2131231796,
            2131231796,
            2131231789,
            2131231789,
            2131231645,
            2131231645 };
    /**
     * Image sets for m_pieceType 2.
     */
    public static final int pieceImages_3d_03_reflect[] ={
            2131232116,
            2131231146,
            2131232061,
            2131231038,
            2131231945,
            2131230888,
            2131232226,
            2131231258,
            2131232171,
            2131231202,
            2131232006,
            2131230980};
    public static final int pieceImages_3d_03_reflect_blurred[] = {
            2131232118,
            2131231148,
            2131232063,
            2131231040,
            2131231947,
            2131230890,
            2131232228,
            2131231260,
            2131232173,
            2131231204,
            2131232008,
            2131230982 };
    /**
     * This shadow set differs from those of types 0 and 1 but keeps the same pairing by colour.
     */
    public static final int pieceImages_3d_03_shadow[] = {
            2131231762,
            2131231762,
            2131231733,
            2131231733,
            2131230858,
            2131230858,
            2131231799,
            2131231799,
            2131231792,
            2131231792,
            2131231648,
            2131231648 };
    /**
     * Image sets for m_pieceType 3.
     */
    public static final int pieceImages_3d_04_reflect[] ={
            2131232122,
            2131231152,
            2131232067,
            2131231044,
            2131231951,
            2131230894,
            2131232232,
            2131231264,
            2131232177,
            2131231208,
            2131232012,
            2131230986};
    public static final int pieceImages_3d_04_reflect_blurred[] = {
            2131232124,
            2131231154,
            2131232069,
            2131231046,
            2131231953,
            2131230896,
            2131232234,
            2131231266,
            2131232179,
            2131231210,
            2131232014,
            2131230988 };
    public static final int pieceImages_3d_04_shadow[] = {
            2131231764,
            2131231764,
            2131231735,
            2131231735,
            2131230860,
            2131230860,
            2131231801,
            2131231801,
            2131231794,
            2131231794,
            2131231650,
            2131231650 };
    /**
     * Image sets for m_pieceType 4; its shadow array repeats the type 0 entries.
     */
    public static final int pieceImages_3d_05_reflect[] ={
            2131232128,
            2131231158,
            2131232073,
            2131231050,
            2131231957,
            2131230900,
            2131232238,
            2131231270,
            2131232183,
            2131231214,
            2131232018,
            2131230992};
    public static final int pieceImages_3d_05_reflect_blurred[] = {
            2131232130,
            2131231160,
            2131232075,
            2131231052,
            2131231959,
            2131230902,
            2131232240,
            2131231272,
            2131232185,
            2131231216,
            2131232020,
            2131230994 };
    public static final int pieceImages_3d_05_shadow[] = {
            2131231759,
            2131231759,
            2131231730,
            2131231730,
            2131230855,
            2131230855,
            2131231796,
            2131231796,
            2131231789,
            2131231789,
            2131231645,
            2131231645 };
    /**
     * Image sets for m_pieceType 5; its shadow array repeats the type 3 entries.
     */
    public static final int pieceImages_3d_06_reflect[] ={
            2131232134,
            2131231164,
            2131232079,
            2131231056,
            2131231963,
            2131230906,
            2131232244,
            2131231276,
            2131232189,
            2131231220,
            2131232024,
            2131230998};
    public static final int pieceImages_3d_06_reflect_blurred[] = {
            2131232136,
            2131231166,
            2131232081,
            2131231058,
            2131231965,
            2131230908,
            2131232246,
            2131231278,
            2131232191,
            2131231222,
            2131232026,
            2131231000 };
    public static final int pieceImages_3d_06_shadow[] = {
            2131231764,
            2131231764,
            2131231735,
            2131231735,
            2131230860,
            2131230860,
            2131231801,
            2131231801,
            2131231794,
            2131231794,
            2131231650,
            2131231650 };

    /**
     * forceNoAnim only suppresses the legal-square animation near the end; every other part of the
     * refresh runs either way.
     */
    @Override
    public void refreshBoardState(boolean forceNoAnim){
        // Per-square temporary data is cleared before any image is loaded for the new state.
        clearGridSquareTempData();

        // Clears the 3D target square and sets its alpha to 255, the top of the 0..255 range.
        m3d_TargetSquare = null;
        m3d_TargetSquare_Alpha = 255;

        if (m_3d)
        {
            if (m_boardType == 0)
                loadBackgroundImage(2131231100);
            else if (m_boardType == 1)
                loadBackgroundImage(2131231103);
            else if (m_boardType == 2)
                loadBackgroundImage(2131231106);
            else
                loadBackgroundImage(2131231109);
            // Loads an extra floater at square id 11, which the piece loop below never touches
            // because its squares start at 21.
            loadFloaterImage(11, 2131231112, (short) 0, Bitmap.Config.ARGB_4444);
        }
        else
        {
            if (m_boardType == 0)
                loadBackgroundImage(2131231113);
            else if (m_boardType == 1)
                loadBackgroundImage(2131231069);
            else if (m_boardType == 2)
                loadBackgroundImage(2131231116);
            else if (m_boardType == 3)
                loadBackgroundImage(2131231070);
            else if (m_boardType == 4)
                loadBackgroundImage(2131231073);
            else if (m_boardType == 5)
                loadBackgroundImage(2131231076);
            else if (m_boardType == 6)
                loadBackgroundImage(2131231079);
            else if (m_boardType == 7)
                loadBackgroundImage(2131231082);
            else if (m_boardType == 8)
                loadBackgroundImage(2131231085);
            else if (m_boardType == 9)
                loadBackgroundImage(2131231088);
            else if (m_boardType == 10)
                loadBackgroundImage(2131231091);
            else if (m_boardType == 11)
                loadBackgroundImage(2131231094);
            else
                loadBackgroundImage(2131231097);
        }

        // While a move is waiting for confirmation, the displayed side is flipped with 1 - player
        // (0 becomes 1 and 1 becomes 0). This value drives piece rotation, the turn panel, the
        // opening background and which confirm button appears.
        int playerToDisplay=eng_getCurrentPlayer();
        if (m_moveNeedsConfirming)
            playerToDisplay=1-playerToDisplay;
        // Legal moves are generated on every refresh, and the count is stored for use elsewhere.
        m_currentLegalMoveCount=eng_generateLegalMoves();

        // History position; 0 means no move has been made, which leaves both last-move squares at
        // -1 and later disables the undo button.
        int hindex=eng_getCurrentMoveInHistory();
        // -1 stands for no square, and it never matches a board square because those run from 21
        // to 98.
        mLastMoveSquare1=-1;
        mLastMoveSquare2=-1;
        if (hindex>0) {
            int index = eng_getPreviousPieceMoveInHistory(hindex);
            if (index >= 0) {
                // Last-move highlighting is skipped in demos and needs either m_showAids_2 or
                // m_inactiveBoard to be set.
                if (!(isDemo())) {
                    if (m_showAids_2 || m_inactiveBoard) {
                        // move[0] and move[1] are the two squares to highlight and move[3] is the
                        // move type.
                        int move[] = eng_getMoveFromHistory(index);
                        mLastMoveSquare1 = move[0];
                        mLastMoveSquare2 = move[1];
                        // move type 34 is not shown as a last move
                        if (move[3] == KResign) {
                            mLastMoveSquare1 = -1;
                            mLastMoveSquare2 = -1;
                        }
                    }
                }
            }
        }

        int highlightimg;
        // Main piece images, indexed by piece code; they are also reused for the captured-piece
        // trays.
        int piece_imgs[]=getPieceImages();

        int pieceImages_3d_reflect[] = null;
        int pieceImages_3d_shadow[] = null;

        // Picks 3D reflection and shadow sets by m_pieceType, with 0 to 5 handled explicitly and
        // any other value taking the 07 sets. Blurred reflections are chosen per board type.
        if (m_3d)
        {
            if (m_pieceType == 0) {
                pieceImages_3d_reflect = boardReflectionBlurred[m_boardType]?pieceImages_3d_01_reflect_blurred:pieceImages_3d_01_reflect;
                pieceImages_3d_shadow = pieceImages_3d_01_shadow;
            }
            else if (m_pieceType == 1) {
                pieceImages_3d_reflect = boardReflectionBlurred[m_boardType]?pieceImages_3d_02_reflect_blurred:pieceImages_3d_02_reflect;
                pieceImages_3d_shadow = pieceImages_3d_02_shadow;
            }
            else if (m_pieceType == 2) {
                pieceImages_3d_reflect = boardReflectionBlurred[m_boardType]?pieceImages_3d_03_reflect_blurred:pieceImages_3d_03_reflect;
                pieceImages_3d_shadow = pieceImages_3d_03_shadow;
            }
            else if (m_pieceType == 3) {
                pieceImages_3d_reflect = boardReflectionBlurred[m_boardType]?pieceImages_3d_04_reflect_blurred:pieceImages_3d_04_reflect;
                pieceImages_3d_shadow = pieceImages_3d_04_shadow;
            }
            else if (m_pieceType == 4) {
                pieceImages_3d_reflect = boardReflectionBlurred[m_boardType]?pieceImages_3d_05_reflect_blurred:pieceImages_3d_05_reflect;
                pieceImages_3d_shadow = pieceImages_3d_05_shadow;
            }
            else if (m_pieceType == 5) {
                pieceImages_3d_reflect = boardReflectionBlurred[m_boardType]?pieceImages_3d_06_reflect_blurred:pieceImages_3d_06_reflect;
                pieceImages_3d_shadow = pieceImages_3d_06_shadow;
            }
            else {
                pieceImages_3d_reflect = boardReflectionBlurred[m_boardType]?pieceImages_3d_07_reflect_blurred:pieceImages_3d_07_reflect;
                pieceImages_3d_shadow = pieceImages_3d_07_shadow;
            }
        }

        GridSquareBase floater;

        // x runs over columns 1..8 and y over rows 2..9, giving squares 21 (x=1, y=2) through 98
        // (x=8, y=9).
        for(int x=1;x<=8;x++)
            for(int y=2;y<=9;y++) {
                // board squares are numbered y * 10 + x
                int square=y*10+x;

                // Piece code for this square, usable directly as an index into the 12-entry image
                // arrays.
                int p=eng_getPieceOnBoard(square);

                // 16 marks an empty square
                if (p!=KEmpty){
                    if (m_3d)
                    {
                        // In 3D each piece gets three floaters, in this order: reflection, shadow,
                        // then the main image. The first two have their image ids recorded in
                        // mReflectionBitmaps and mShadowBitmaps under the floater's type id.
                        floater=loadFloaterImage(square, pieceImages_3d_reflect[p], (short)p, Bitmap.Config.ARGB_4444);
                        mReflectionBitmaps[floater.floaterTypeID]=floater.floaterImageID;
                        floater=loadFloaterImage(square, pieceImages_3d_shadow[p], (short)p, Bitmap.Config.ARGB_4444);
                        mShadowBitmaps[floater.floaterTypeID]=floater.floaterImageID;
                    }

                    // The main piece uses ARGB_8888, while reflections, shadows and small overlays
                    // use ARGB_4444.
                    floater=loadFloaterImage(square,piece_imgs[p], (short)p, Bitmap.Config.ARGB_8888);

                    if (floater!=null) {
                        // Rotation is reset on every refresh so a 180-degree turn from an earlier
                        // state does not carry over.
                        floater.floaterRotation_Fixed=0;

                        // Only in two-player 2D games: mode 3 turns every piece 180 degrees while
                        // player 1 is displayed, and mode 2 turns only odd-coded pieces. For
                        // example, p = 3 in mode 2 is rotated.
                        if (isTwoPlayerGame()) {
                            if (!m_3d) {
                                if ((playerToDisplay == 1) && (m_flippedPiecesMode == 3))
                                    floater.floaterRotation_Fixed = 180;
                                else if (((p % 2) == 1) && (m_flippedPiecesMode == 2))
                                    floater.floaterRotation_Fixed = 180;
                            }
                        }
                    }
                }

                // The threat highlight is loaded as its own layer, separate from the base image
                // chosen below.
                if (showThreatenedPieces()) {
                    if (eng_getThreatenedPiece(square) > 0) {
                        if (m_3d)
                            highlightimg = 2131231561;
                        else
                            highlightimg = 2131231560;
                        loadHighlightImage(square, highlightimg);
                    }
                }

                // Base image priority is hint, then last move, then none (-1). A square that is
                // both a hint and the last move shows the hint, and the second hint square is
                // ignored when the hint type is HINT_TUTOR.
                if ((square == m_hintSquare1) || ((square == m_hintSquare2)&&(m_hintType!=HINT_TUTOR))) {
                    if (m_3d)
                        highlightimg=2131231564;
                    else
                        highlightimg=2131231563;
                    loadBaseImage(square, highlightimg, Bitmap.Config.ARGB_4444);
                }
                else if ((square==mLastMoveSquare1)||(square==mLastMoveSquare2)) {
                    if (m_3d)
                        highlightimg=2131231565;
                    else
                        highlightimg=2131231566;
                    loadBaseImage(square, highlightimg, Bitmap.Config.ARGB_8888);
                }
                else
                    loadBaseImage(square, -1, Bitmap.Config.ARGB_8888);

                // Coordinates go on column 8 and row 9 normally, or on column 1 and row 2 when the
                // board is flipped, and the meeting square gets a single corner image. For
                // example, unflipped x=8, y=5 uses coords_Number[3], and y=9, x=3 uses
                // coords_Letter[5].
                if (m_coords && !isDemo()) {
                    int cornerImage;
                    int posx = 8;
                    int posy = 9;

                    if (m_flippedBoard) {
                        cornerImage = 2131231505;
                        posx = 1;
                        posy = 2;
                    } else
                        cornerImage = 2131231489;

                    if ((x==posx)&&(y==posy))
                        loadOverlayImage(square, cornerImage, Bitmap.Config.ARGB_4444);
                    else {
                        if (x == posx)
                            loadOverlayImage(square, coords_Number[y - 2], Bitmap.Config.ARGB_4444);
                        if (y == posy)
                            loadOverlayImage(square, coords_Letter[8-x], Bitmap.Config.ARGB_4444);
                    }
                }
            }

        // Both trays have 15 slots, and all of them are cleared first so captures from a previous
        // state do not linger.
        if ((m_takenArray1!=null)&&(m_takenArray2!=null)) {
            for (int t = 0; t < 15; t++) {
                m_takenArray1[t].setImageDrawable(null);
                m_takenArray2[t].setImageDrawable(null);
            }

            int t1 = 0;
            int t2 = 0;
            // Even-coded captured pieces fill m_takenArray2 and odd-coded ones fill m_takenArray1,
            // grouped by kind 0..5. If eng_getPiecesCaptured(2) returns 2, two copies of
            // piece_imgs[2] are appended to tray 2.
            for (int p = 0; p < 6; p++) {
                for (int c = 0; c < eng_getPiecesCaptured(p * 2); c++) {
                    m_takenArray2[t2++].setImageResource(piece_imgs[p * 2]);
                }
            }
            for (int p = 0; p < 6; p++) {
                for (int c = 0; c < eng_getPiecesCaptured((p * 2) + 1); c++) {
                    m_takenArray1[t1++].setImageResource(piece_imgs[(p * 2) + 1]);
                }
            }
        }

        // Both markers are hidden first, and then only the side to move is marked, using the
        // engine's current player rather than playerToDisplay. Nothing is shown once the game is
        // over.
        if ((m_check1!=null)&&(m_check2!=null)) {
            m_check1.setVisibility(View.INVISIBLE);
            m_check2.setVisibility(View.INVISIBLE);
            if (eng_getInCheck() && !isGameOver()) {
                if (eng_getCurrentPlayer()==0) {
                    m_check1.setImageResource(2131231447);
                    m_check1.setVisibility(View.VISIBLE);
                }
                else {
                    m_check2.setImageResource(2131231447);
                    m_check2.setVisibility(View.VISIBLE);
                }
            }
        }

        // When playerToDisplay is 0, m_info1 loses its background and m_info2 gets one; for 1 it
        // is the other way round. The image used depends on whether the control is wider than it
        // is tall.
        if ((m_info1!=null)&&(m_info2!=null)) {
            if (playerToDisplay==0) {
                m_info1.setBackgroundDrawable(null);
                if (mControlWidth > mControlHeight)
                    m_info2.setBackgroundResource(2131231784);
                else
                    m_info2.setBackgroundResource(2131231782);
            }
            else {
                m_info2.setBackgroundDrawable(null);
                if (mControlWidth > mControlHeight)
                    m_info1.setBackgroundResource(2131231784);
                else
                    m_info1.setBackgroundResource(2131231782);
            }
        }

        if (m_AIHappyFace!=null) {
            // The default image covers a mood of 0 and any value outside -6..6; each value from -6
            // to 6 other than 0 has its own image.
            int faceId = 2131231514;

            int happyFace = eng_isCpuHappy(getCPUPlayer());
            switch (happyFace) {
                case -6:
                    faceId = 2131231508;
                    break;
                case -5:
                    faceId = 2131231509;
                    break;
                case -4:
                    faceId = 2131231510;
                    break;
                case -3:
                    faceId = 2131231511;
                    break;
                case -2:
                    faceId = 2131231512;
                    break;
                case -1:
                    faceId = 2131231513;
                    break;
                case 1:
                    faceId = 2131231515;
                    break;
                case 2:
                    faceId = 2131231516;
                    break;
                case 3:
                    faceId = 2131231517;
                    break;
                case 4:
                    faceId = 2131231518;
                    break;
                case 5:
                    faceId = 2131231519;
                    break;
                case 6:
                    faceId = 2131231520;
                    break;
            }
            m_AIHappyFace.setImageResource(faceId);
        }

        if (m_opening1!=null) {
            boolean handled = false;

            // The seed is shown only for the EGt_Chess960 game type and only when m_info1 is
            // absent.
            if ((m_gameType==EGt_Chess960)&&(m_info1==null)) {
                m_opening1.setText(" ");
                m_opening1.setVisibility(View.VISIBLE);
                // Masking with 0xffffffffL prints the int seed as unsigned, so a seed of -1
                // appears as 4294967295.
                long unsignedSeed=(long)m_seed;
                unsignedSeed=unsignedSeed & 0xffffffffL;
                m_opening1.setText(getContext().getString(2131886887) + " " + String.valueOf(unsignedSeed));
                handled=true;
            }
            else if (m_openingsOn && m_finishedAnimating) {
                m_opening1.setText(" ");
                m_opening1.setVisibility(View.VISIBLE);

                String openingStr=null;
                byte[] opening = eng_getOpening();
                int characterCount = eng_getCharacterCount();
                // A first byte of 0 means there is no opening name; otherwise the first
                // characterCount bytes are decoded as UTF-8. If decoding fails, openingStr stays
                // null and the label is hidden.
                if (opening[0]!=0) {
                    try {
                        openingStr = new String(opening, 0, characterCount, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                if (openingStr != null) {
                    handled = true;
                    m_opening1.setText(openingStr);
                    // The label background follows the displayed side, but only in layouts that
                    // have m_info1.
                    if (m_info1!=null) {
                        if (playerToDisplay == 0)
                            m_opening1.setBackgroundResource(2131231752);
                        else
                            m_opening1.setBackgroundResource(2131231753);
                    }
                } else
                    m_opening1.setVisibility(View.INVISIBLE);
            }
            // When nothing was shown, INVISIBLE keeps the label's space while openings are
            // enabled, and GONE removes it from the layout when they are disabled.
            if (!handled)
                m_opening1.setVisibility(m_openingsOn?View.INVISIBLE:View.GONE);
        }

        if (viewAccessMode==MODE_GAMEPLAY) {
            // The legal-square animation runs only in gameplay mode, when not forced off, with the
            // board unlocked, on a non-AI move and with a piece selected (mHighlightedID != -1).
            if ((!forceNoAnim)&&(!isBoardLocked())&&(!isAIMove())&&(mHighlightedID != -1))
                setupLegalSquaresAnim();
        }

        updateTimerText(true);

        // The menu and end-game buttons swap places once the game is over.
        if (m_menuButton!=null) {
            if (isGameOver()) {
                m_menuButton.setVisibility(View.INVISIBLE);
                m_endGameButton.setVisibility(View.VISIBLE);
            }
            else {
                m_menuButton.setVisibility(View.VISIBLE);
                m_endGameButton.setVisibility(View.INVISIBLE);
            }
        }

        // Both confirm buttons are reset here, with animation cleared and view hidden. The undo
        // logic below shows one again if a move is pending.
        if (m_confirm1!=null) {
            m_confirm1.setAnimation(null);
            m_confirm2.setAnimation(null);
            m_confirm1.setVisibility(View.INVISIBLE);
            m_confirm2.setVisibility(View.INVISIBLE);
        }

        if (m_messageText1!=null) {
            m_messageText1.setVisibility(View.INVISIBLE);
            m_messageText2.setVisibility(View.INVISIBLE);
        }

        if (m_undoButton!=null) {
            // Confirmation applies when the setting is active or m_tempForceConfirmMove is set.
            // Without a pending move (or once the game is over), pro mode and multiplayer keep
            // their usual undo states, and otherwise the button is left as it was.
            if (isConfirmMovesActive() || m_tempForceConfirmMove) {
                if (!m_moveNeedsConfirming || isGameOver()) {
                    if (m_ProMode == 1) {
                        m_undoButton.setImageResource(2131231413);
                        m_undoButton.setVisibility(View.VISIBLE);
                        m_undoButton.setEnabled(true);
                    } else if (m_isMultiplayerMatch) {
                        m_undoButton.setVisibility(View.INVISIBLE);
                        m_undoButton.setEnabled(false);
                    }
                } else {
                    // In two-player games m_confirm2 is used only with flipped mode 1 while player
                    // 1 is displayed. In other games it is used whenever player 1 is displayed.
                    View confirm = m_confirm1;
                    if (isTwoPlayerGame()) {
                        if ((m_flippedPiecesMode == 1) && (playerToDisplay != 0))
                            confirm = m_confirm2;
                    } else if (playerToDisplay != 0)
                        confirm = m_confirm2;

                    confirm.setVisibility(View.VISIBLE);
                    confirm.setEnabled(true);

                    // The AnimationSet is built with shared interpolation. The rotation has equal
                    // start and end angles, so with fillAfter it holds the button at 180 or 0
                    // degrees instead of spinning, and 180 is used only in two-player 2D games
                    // with flipped mode of at least 2 while player 1 is displayed.
                    AnimationSet animationSet = new AnimationSet(true);

                    Animation a;
                    if ((m_flippedPiecesMode >= 2) && isTwoPlayerGame() && (playerToDisplay != 0) && (!m_3d))
                        a = new RotateAnimation(180f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    else
                        a = new RotateAnimation(0f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

                    a.setDuration(1000);
                    a.setRepeatCount(0);
                    a.setRepeatMode(Animation.REVERSE);
                    a.setFillAfter(true);
                    animationSet.addAnimation(a);

                    // Scaling from 1.1 to 0.9 over 600 ms, repeated forever in reverse, makes the
                    // confirm button pulse until the next refresh clears its animation.
                    final float from = 1.1f;
                    final float to = 0.9f;
                    a = new ScaleAnimation(
                            from, to, from, to,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f
                    );

                    a.setDuration(600L);
                    a.setStartTime(0L);
                    a.setStartOffset(0L);
                    a.setFillBefore(false);
                    a.setFillAfter(false);
                    a.setRepeatCount(Animation.INFINITE);
                    a.setRepeatMode(Animation.REVERSE);

                    animationSet.addAnimation(a);

                    confirm.startAnimation(animationSet);

                    // While a move is pending, the undo button uses the same image as the normal
                    // undo state, so it can take back the unconfirmed move.
                    m_undoButton.setImageResource(2131231873);
                    m_undoButton.setVisibility(View.VISIBLE);
                    m_undoButton.setEnabled(true);
                }
            } else {
                if (m_ProMode == 1) {
                    m_undoButton.setImageResource(2131231413);
                    m_undoButton.setVisibility(View.VISIBLE);
                    m_undoButton.setEnabled(true);
                } else if (m_isMultiplayerMatch) {
                    m_undoButton.setVisibility(View.INVISIBLE);
                    m_undoButton.setEnabled(false);
                } else {
                    m_undoButton.setImageResource(2131231873);

                    // Undo is enabled only in gameplay mode, after at least one move (hindex > 0)
                    // and when m_hideUndo is not set. When disabled it is also hidden.
                    boolean undoButtonEnable = true;

                    if (viewAccessMode != MODE_GAMEPLAY)
                        undoButtonEnable = false;
                    else if (hindex <= 0)
                        undoButtonEnable = false;
                    else if (m_hideUndo)
                        undoButtonEnable = false;

                    m_undoButton.setVisibility(undoButtonEnable ? View.VISIBLE : View.INVISIBLE);
                    m_undoButton.setEnabled(undoButtonEnable);
                }
            }
        }

        // The 3D perspective is measured from the corner squares, with gridDefinition[1][1] as the
        // back row and [8][8] as the front row.
        GridSquareBase topLeft=gridDefinition[1][1];
        GridSquareBase bottomRight=gridDefinition[8][8];

        m3d_SquareHeightBack=topLeft.sizeY;
        m3d_SquareWidthBack=topLeft.sizeX;
        m3d_SquareHeightFront=bottomRight.sizeY;

        m3d_YBack=topLeft.posY;
        m3d_YFront=bottomRight.posY;

        // Each scale is the square height divided by the piece bitmap height. With a 120-pixel
        // bitmap, 60-pixel back squares and 90-pixel front squares, the results are 0.5 and 0.75,
        // a bitmap difference of 0.25.
        m3d_ScaleNeededForBack=m3d_SquareHeightBack/(float)m3d_PieceBitmapHeight;
        m3d_ScaleNeededForFront=m3d_SquareHeightFront/(float)m3d_PieceBitmapHeight;

        m3d_YDiff=m3d_YFront-m3d_YBack;

        m3d_YShiftScaler_Piece=0.01f;

        m3d_ScaleDiff_Bitmap=m3d_ScaleNeededForFront-m3d_ScaleNeededForBack;
        m3d_ScaleDiff_Square=(m3d_SquareHeightFront/m3d_SquareHeightBack)-1;

        m3d_AspectDiff=0.25f;

        // Each difference is spread over the vertical distance between back and front. Using the
        // numbers above with YDiff = 500, the bitmap scale grows by 0.0005 per pixel and the
        // aspect change by 0.0005 per pixel.
        m3d_ScalePerY_Bipmap=m3d_ScaleDiff_Bitmap/m3d_YDiff;
        m3d_ScalePerY_Square=m3d_ScaleDiff_Square/m3d_YDiff;

        m3d_AspectPerY=m3d_AspectDiff/m3d_YDiff;

        m3d_DefaultShadowShift_yChange=0;

        // Requests a redraw so the rebuilt layers and values are drawn.
        invalidate();
    }
}
