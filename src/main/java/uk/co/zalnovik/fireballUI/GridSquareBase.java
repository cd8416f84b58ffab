package uk.co.zalnovik.fireballUI;

/**
 * One square of a GridBaseView grid: its id, grid position, screen rectangle and the images
 * (base, highlight, floater, extra, overlay) drawn on it. Image ids are indices into the view's
 * bitmap array, -1 for none.
 */
public class GridSquareBase {

	public short id;
	public short column;
	public short row;
	public short estateX;
	public short estateY;

	public short posX;
	public short posY;
	public short sizeX;
	public short sizeY;
	public short customSizeX;
	public short customSizeY;
	public short extraSizeX;
	public short extraSizeY;

	public short baseImageID = -1;
	public short highlightImageID = -1;
	public short floaterImageID = -1;
	public short floaterTypeID = -1;
	public short extraImageID = -1;
	public short overlayImageID = -1;
	public short customImageID = -1;

	public int baseAlpha = 255;
	public int floaterAlpha = 255;
	public int extraAlpha = 255;
	public int overlayAlpha = 255;

	public short floaterShiftX;
	public short floaterShiftY;
	public short extraShiftX;
	public short extraShiftY;
	public short animStartX;
	public short animStartY;
	public short animShiftX;
	public short animShiftY;
	public short frameAnimOffset;

	public float floaterRotation;
	public float floaterRotation_Fixed;
	public float scaleX = 1.0f;
	public float scaleY = 1.0f;

	public boolean beingAnimated;
	public boolean forceRenderLast;
	public boolean needsRendering;

	public GridSquareBase(short id, short column, short row, short estateX, short estateY) {
		this.id = id;
		this.column = column;
		this.row = row;
		this.estateX = estateX;
		this.estateY = estateY;
	}

	// clears what a move or drag put on the square; the base and overlay images stay
	public void clearGridSquare_Temporary() {
		floaterImageID = -1;
		floaterTypeID = -1;
		extraImageID = -1;
		highlightImageID = -1;
	}
}
