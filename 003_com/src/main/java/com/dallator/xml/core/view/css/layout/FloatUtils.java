package com.dallator.xml.core.view.css.layout;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageContainerBox;

/**
 * Snaps float areas to a baseline grid whose step is the grid box's line height.
 */
public class FloatUtils {

	public static enum LineSnap {
		NONE, BASELINE, CONTAIN
	}

	private final BlockBox box;

	private final float lineHeight;

	/**
	 * This is the offset of first baseline from top edge of line box
	 * (ascent + (line-height - ascent - descent)/2).
	 */
	private final float baselineOffset;

	public FloatUtils(BlockBox box) {
		this.box = box;
		this.lineHeight = InlineBox.computeLineHeight(box);
		// Example: ascent 12, descent 4 and line height 20 give 12 + (20 - 16) / 2, which is 14.
		this.baselineOffset = box.getFontData().getAscent2()
				+ (lineHeight - box.getFontData().getAscent2() - box
						.getFontData().getDescent2()) / 2f;
	}

	/**
	 * Rounds the height of a float area up to the baseline grid.
	 * 
	 * @param height
	 *            Float area height.
	 * @param snapBox
	 *            The box specifying the snap grid (must be a line box or block level
	 *            box with line-snap set to something other than "none").
	 */
	public static float snapHeight(float height, BlockBox snapBox) {
		// Uses the grid creator's line height, not that of this instance.
		FloatUtils imp = findBaselineGrid(snapBox, getLineSnap(snapBox));
		if (imp == null) {
			return height;
		}

		// round height up to a multiple of the line height
		float fraction = roundingRemainder(height, imp.lineHeight);

		// roundingRemainder returns half the gap, so this adds the whole gap. Example: height 25
		// and line height 10 give a gap of 5 and a result of 30.
		return height + fraction * 2f;
	}

	/**
	 * Snaps a float area to the baseline grid.
	 * 
	 * @param y0
	 *            Unsnapped y-coordinate.
	 * @param yBaseline
	 *            Baseline distance from y0.
	 * @param height
	 *            Float area height.
	 * @param snapBox
	 *            The box specifying the snap grid (must be a line box or block level
	 *            box with line-snap set to something other than "none").
	 */
	public float applySnap(float y0, float yBaseline, float height,
			BlockBox snapBox, LineSnap snap) {
		// NONE leaves y0 unchanged.
		switch (snap) {
		case BASELINE:
			y0 += baselineShift(y0, yBaseline, snapBox);
			break;

		case CONTAIN:
			y0 += containShift(y0, height, snapBox);
			break;
		
		// nothing to do
		case NONE:
		default:
			
		}
		return y0;
	}

	/**
	 * Returns shift that must be added to y-axis of float area to align baseline
	 * with grid.
	 * 
	 * @param snapBox
	 *            Box that defines the grid.
	 */
	private float baselineShift(float y0, float yBaseline, BlockBox snapBox) {
		float offset = gridOffset(y0, yBaseline, baselineOffset, lineHeight,
				snapBox, box);
		float shift = snapAdjust(offset, lineHeight);
		return shift;
	}

	/**
	 * Returns shift that must be added to y-axis of float area to align top with
	 * grid.
	 * 
	 * @param yMin
	 *            y-coordinate of top range.
	 * @param height
	 *            height of snap area.
	 * @param snapBox
	 *            Box that defines the grid.
	 */
	private float containShift(float yMin, float height, BlockBox snapBox) {
		float offset = gridOffset(yMin, 0, 0, lineHeight, snapBox, box);
		float shift = snapAdjust(offset, lineHeight);
		// Adds half the growth needed to reach a whole number of lines, centering the area in that
		// span. Example: height 25 and line height 10 move it down 2.5.
		shift += roundingRemainder(height, lineHeight);
		return shift;
	}

	/**
	 * This method returns the parsed line-snap property of {@code box}.
	 * 
	 * @param box
	 *            The box for which to get the line-snap property.
	 * 
	 * @return The {@link LineSnap} constant of {@code box.line-snap}.
	 */
	public static LineSnap getLineSnap(BlockBox box) {
		CSSValueImpl value = box.getComputedStyle()
				.getPropertyCSSValueSimple(CssProperty.RO_LINE_SNAP);
		// Null and any unlisted value map to NONE.
		if (value != null) {
			switch (value.getNumericalStringValue()) {
			case 395:
				return LineSnap.BASELINE;
			case 191:
				return LineSnap.CONTAIN;
			}
		}
		return LineSnap.NONE;
	}

	/**
	 * @return Baseline grid for child of baseline grid creator box or null if
	 *         lineSnap is {@link LineSnap#NONE}.
	 */
	public static FloatUtils findBaselineGrid(BlockBox box, LineSnap lineSnap) {
		if (lineSnap == LineSnap.NONE) {
			return null;
		}
		return findBaselineGridCreator(box).getBaselineGrid();
	}

	private static BlockBox findBaselineGridCreator(BlockBox box) {
		// find first ancestor-or-self that creates a baseline grid
		while (!box.isBaselineGridCreator()) {
			BlockBox parent = box.getParent();

			// fallback if no grid creator is found
			if (parent == box.getViewRoot()) {
				// Climbing stops below the view root; that box's first child then stands in as the
				// grid creator.
				return box.getFirstChild();
			}

			box = parent;
		}
		return box;
	}

	/**
	 * Offset of the snap position from the grid, modulo the line height.
	 * 
	 * @param y0
	 *            Unsnapped y-coordinate.
	 * @param yBaseline
	 *            Baseline distance from y0.
	 * @param baselineOffset
	 *            Offset for snap-baseline for row.
	 * @param lineHeight
	 *            Snap distance.
	 * @param target
	 *            The box whose offset is measured.
	 * @param reference
	 *            The reference box relative to which we compute the grid offset.
	 */
	private static final float gridOffset(float y0, float yBaseline,
			float baselineOffset, float lineHeight, BlockBox target,
			BlockBox reference) {
		float offset = boxOffset(target, reference) + y0 + yBaseline
				- baselineOffset;
		// Java's % keeps the sign of the dividend, so the result lies in (-lineHeight,
		// lineHeight).
		return offset % lineHeight;
	}

	/**
	 * Returns value that must be added to offset in order to snap to grid.
	 */
	private static final float snapAdjust(float offset, float lineHeight) {
		// Example with line height 10: offset 3 gives +7 and offset -3 gives +3, both moving down
		// onto a grid line. An insignificant positive offset is pulled back by its own amount.
		return com.dallator.util.FloatUtils.isSignificantlyGreater(offset,
				0f) ? lineHeight - offset : -offset;
	}

	/**
	 * @return distance between box top edge and reference top edge. May be
	 *         negative.
	 */
	private static final float boxOffset(BlockBox target, BlockBox reference) {
		float result = accumulateOffset(target, reference);

		if (reference.isPageBox()) {
			result += reference.getSurroundingAreaTop();
		}
		return result;
	}

	private static final float accumulateOffset(BlockBox target,
			BlockBox reference) {
		float result = 0f;
		BlockBox rover = target;
		boolean foreignAbsoluteParent = false;
		// Sums top offsets from target up to reference. An absolutely positioned box jumps to its
		// containing block instead of its parent.
		while (!foreignAbsoluteParent && rover != reference && rover != null) {
			result += rover.getSurroundingAreaTop();

			if (rover.isUndividableContainerBox()) {
				result += ((PageContainerBox) rover).getFloatAreaTop();
			}

			if (!rover.isAbsolutelyPositioned()) {
				result += rover.getBoxOffsetY();
				rover = rover.getParent();
			} else {
				result += rover.getTop();
				rover = rover.getContainingBlockBox();

				// check whether the containing block lies inside reference
				BlockBox abs = rover;
				while (abs != reference && abs != null) {
					abs = abs.getParent();
				}
				// Stops the walk when the containing block is not reference or inside it.
				foreignAbsoluteParent = abs != reference;
			}
		}
		if (foreignAbsoluteParent) {
			// Subtracting reference's offset within that containing block keeps the result
			// relative to reference.
			result -= accumulateOffset(reference, rover);
		}
		return result;
	}

	/**
	 * @return half the amount by which {@code height} must grow to reach a
	 *         multiple of {@code lineHeight}.
	 */
	private static final float roundingRemainder(float height, float lineHeight) {
		float result = 0f;
		// Any exact multiple also yields 0 through the formula below.
		if (height != lineHeight) {
			float snapDelta = (int) Math.ceil(height / lineHeight) * lineHeight
					- height;
			result = snapDelta / 2f;
		}
		return result;
	}

}
