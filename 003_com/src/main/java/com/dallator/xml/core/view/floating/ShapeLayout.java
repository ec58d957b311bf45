package com.dallator.xml.core.view.floating;

import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.inline.LineBox;

import java.util.ArrayList;

/**
 * Logic for laying out floats and the text around them.
 */
public class ShapeLayout {

	/**
	 * Check if a float will fit on the line being laid out.
	 *
	 * @param box the float to check
	 * @param line the line about to get the float
	 * @return true if it will fit
	 */
	public static final boolean fitsLine(FloatBox box, LineBox line) {
		// The usable width is the full width minus the float margins on both sides.
		float width = line.getFullWidth();
		FloatMargins floatBox = line.getFloatBox();
		if(floatBox != null)
			width -= floatBox.getRight() + floatBox.getBottom();

		// The shape offset is measured against the full width. Equality within tolerance counts as
		// a fit.
		return FloatTolerance.isNotGreaterThan(line.getConsumedWidth() + box.getShapeOffset(line.getFullWidth()), width);
	}

	/**
	 * Add the float to the line layout.  The float box is always placed in the float formatter of its parent.  If
	 * the nearest scroll box of the float is the containing block, the float is added to the floats of the line and
	 * the float margins of the line are updated.
	 *
	 * @param box float to be placed on the line
	 * @param line the line currently being built
	 * @param containingBlock block box the float is inside of
	 * @param halfLeading the total half leading for elements on the line
	 * @param maxLineHeight the maximum height of this line
	 * @return false if the float was added to the floats of the line
	 */
	public static final boolean addFloat(final FloatBox box, LineBox line, final LayoutBox containingBlock, float halfLeading, float maxLineHeight) {

        // Exclusions are set from the line before the float is placed.
        box.setExclusions(line);

        //place the float
        boolean satisfiedFloats = true;
        FloatFormatter floatFormatter = box.getParent().getOrCreateFloatFormatter();
        // The float is placed in its parent's formatter, even when it is not added to the line.
        floatFormatter.placeFloat(box, line.getYPos(), line.getFullWidth(), maxLineHeight);

        // This is an identity check. Only then are the line's floats and margins updated.
        if (box.findNearestScrollBox() == containingBlock) {
			//compute the float margins at the position of the line
            FloatMargins floatData = floatFormatter.computeClearanceOf(containingBlock, line.getYPos(), halfLeading);

			//add the float to the line
			ArrayList<FloatBox> floats = line.getFloats();
			if(floats == null)
			{
				// The list is created on first use, so a line without floats keeps null.
				floats = new ArrayList<FloatBox>(2);
				line.setFloats(floats);
			}
			floats.add(box);
			line.setFloatBox(floatData);
			// A return of false means the line's floats and float margins were changed.
			satisfiedFloats = false;
		}
		return satisfiedFloats;
	}

	/**
	 * Find the space that is available on the line.  If the line has floats, move the line down by the float offset
	 * as long as there is no space left and the offset is positive.
	 *
	 * @param containingBlock box the float is going into
	 * @param line line currently being built
	 * @param yPos position this line will occur at
	 * @return the available width of the line
	 */
	public static float findClearance(LayoutBox containingBlock, LineBox line, float yPos) {
		float freeSpace;
		FloatMargins floatBox = line.getFloatBox();

        // Without a margin on either side, the whole line width is free.
        if (floatBox != null && (floatBox.hasRight() || floatBox.hasBottom())) {
			containingBlock = containingBlock.findScrollBoxWithin(true);
			float size = line.getAvailableWidth();
			FloatFormatter floats = containingBlock.getOrCreateFloatFormatter();

			//continue moving down as long as the space is full and the float offset is positive
			while(FloatTolerance.isNotGreaterThan(size, 0) && floatBox.getOffset() > 0){

				line.setOffsetX(line.getOffsetX() + floatBox.getOffset());
				floatBox = floats.computeClearanceOf(containingBlock, line.getYPos() + line.getOffsetX(), yPos);
				line.setFloatBox(floatBox);
				size = line.getAvailableWidth();
			}
			freeSpace = size;
		}
		else
			freeSpace = line.getFullWidth();

		return freeSpace;
	}

	/**
	 * Find a free space of size >= newLineWidth when the space given is inadequate.  The line is moved down past
	 * floats while the remaining content width is smaller than newLineWidth.  If the float margins are flagged, a gap
	 * the new line fits in is searched.  If the line was moved, it is updated with the new offset and float margins.
	 *
	 * @param containingBlock block the float is to be placed in
	 * @param line line currently being built
	 * @param yPos position the line currently is at
	 * @param newLineWidth the width of the next line
	 */
	public static void clearFloats(LayoutBox containingBlock, LineBox line, float yPos, float newLineWidth) {
        FloatMargins floatBox = line.getFloatBox();
		if(floatBox != null)
		{
            LayoutBox scrollBox = containingBlock.findScrollBoxWithin(true);
			FloatFormatter floats = scrollBox.getOrCreateFloatFormatter();
            float borderBoxW = scrollBox.getContentWidth();
			float srcOff = line.getOffsetX();

            // The search height is at least yPos, even if the block's computed height is smaller.
            float maxHeight = Math.max(yPos, containingBlock.getComputedHeight());
            //move down past floats while the remaining width is too small
            while(!floatBox.isFlagged() && (floatBox.hasRight() || floatBox.hasBottom())
				    && FloatTolerance.isLessThan(borderBoxW - floatBox.getRight() - floatBox.getBottom(), newLineWidth)){
                srcOff += floatBox.getOffset();
                floatBox = floats.computeClearanceOf(scrollBox, line.getYPos() + srcOff, maxHeight);
            }
		    if(floatBox.isFlagged()) {
                //find a gap the new line fits in
                srcOff = floats.findFloatGap(scrollBox, line.getYPos() + srcOff, maxHeight, newLineWidth) + line.getOffsetX();
                floatBox = floats.computeClearanceOf(scrollBox, line.getYPos() + srcOff, maxHeight);
            }

			//update the line to reflect the fit (or clearing of floats)
			if(srcOff > 0)
			{
				line.setOffsetX(srcOff);
				line.setFloatBox(floatBox);
			}
		}
	}

}
