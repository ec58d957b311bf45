package com.dallator.xml.core.view.css.border;

import com.dallator.util.awt.ClipShape;
import com.dallator.xml.core.view.css.BoxLayoutInfo;
import com.dallator.xml.core.view.css.CssValue;
import com.dallator.xml.core.view.css.InlineBox;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.Collections;
import java.util.List;

/**
 * Graphic object to paint one border. It has one or multiple painted segments
 * and also provides the outer, border and padding shapes of the box.
 */
public final class BorderPainter implements ClipShape {

	/**
	 * Shared empty array, so callers need not allocate one for the no-border case.
	 */
	public static final BorderPainter EMPTY[] = new BorderPainter[0];

	private final PaintedShape[] segments;

	/**
	 * Set if complex handling is not forced and all segments are anti-aliased.
	 */
	private final boolean simple;

	/**
	 * CSS outer border shape.
	 */
	private final Shape outerShape;

	/**
	 * CSS border shape.
	 */
	private final Shape borderShape;

	/**
	 * CSS padding shape.
	 */
	private final Shape paddingShape;

	/**
	 * Optional shape that builds the clip shapes of this border.
	 */
	private final RoundedClipShape shapeBorder;

	/**
	 * Construct a border from a single segment.
	 *
	 * @param box the segment, may be <code>null</code>
	 */
	public BorderPainter(PaintedShape box) {
		this((box != null) ? Collections.singletonList(box) : Collections.<PaintedShape>emptyList(),
				null, null, null, null, false);
	}

	public BorderPainter(List<PaintedShape> buffs, Shape outerShape, Shape borderShape, Shape paddingShape,
			RoundedClipShape shapeBorder, boolean forceComplex) {
		this.segments = toSegments(buffs);
		// Computed once at construction; without segments a border is never simple.
		this.simple = !forceComplex && allSolid();
		this.outerShape = outerShape;
		this.borderShape = borderShape;
		this.paddingShape = paddingShape;
		this.shapeBorder = shapeBorder;
	}

	public boolean hasSegments() {
		// An empty segment list is stored as null, so this also reports false for an empty list.
		return (this.segments != null);
	}

	private PaintedShape[] toSegments(List<PaintedShape> buffs) {
		// Null and empty lists both become null, which keeps null as the single marker for no
		// segments.
		if (buffs == null) {
			return null;
		} else {
			int size = buffs.size();
			if (size > 0) {
				return buffs.toArray(new PaintedShape[size]);
			} else {
				return null;
			}
		}
	}

	/**
	 * Specifies if the painted border is simple.
	 *
	 * @return <code>true</code> if complex handling is not forced and all
	 *         segments are anti-aliased
	 */
	public boolean isSimple() {
		return this.simple;
	}

	private boolean allSolid() {
		if (this.segments != null) {
			for (int k = 0; k < this.segments.length; k++) {
				if (!this.segments[k].isAntiAliased()) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void paint(Graphics g) {
		if (this.segments != null) {
			// Segments paint with Graphics2D, so the graphics passed in must be a Graphics2D.
			Graphics2D g2d = (Graphics2D) g;
			for (int k = 0; k < segments.length; k++) {
				this.segments[k].paint(g2d);
			}
		}
	}

	public Shape getOuterShape() {
		return this.outerShape;
	}

	public Shape getBorderShape() {
		return this.borderShape;
	}

	public Shape getPaddingShape() {
		return this.paddingShape;
	}

	public PaintedShape[] getSegments() {
		return this.segments;
	}

	public RoundedClipShape getShapeBorder() {
		return this.shapeBorder;
	}

	/**
	 * Create a border from the inline info of a box fragment. The left side gets
	 * style 1 unless the fragment is floated, the right side unless it is
	 * positioned, and the corner radii of such open sides are dropped.
	 *
	 * @param textBox the text painter
	 * @return the border built by the border factory of the view root
	 */
	public static BorderPainter create(BoxLayoutInfo textBox) {
		InlineBox inline = textBox.getInlineInfo();
		BorderStyles styles = new BorderStyles(inline.getBorderStyles());
		// Style 1 is the default code, so these sides are left without a style of their own.
		if (!textBox.isFloated()) {
			styles.setLeft((short) 1);
		}
		if (!textBox.isAtEnd()) {
			styles.setRight((short) 1);
		}

		BorderParams params = new BorderParams();
		params.borderBox = textBox.getBorderBox();
		params.borderTop = inline.getBorderTopWidth();
		params.borderBottom = inline.getBorderBottomWidth();
		params.borderLeft = inline.getBorderLeftWidth();
		params.borderRight = inline.getBorderRightWidth();
		params.paddingTop = inline.getPaddingTop();
		params.paddingBottom = inline.getPaddingBottom();
		params.paddingLeft = inline.getPaddingLeft();
		params.paddingRight = inline.getPaddingRight();
		params.styles = styles;
		params.colors = inline.getBorderColors();
		params.transform = inline.getViewRoot().getTransform();

		BorderRadius radii = inline.getBorderRadii();
		if (radii != null) {
			// Start and end map to left or right according to text direction.
			boolean ltr = textBox.isLeftToRightTextDirection();
			boolean startIsFloated = ltr ? textBox.isFloated() : textBox.isAtEnd();
			boolean endIsPositioned = ltr ? textBox.isAtEnd() : textBox.isFloated();
			// When both ends are open all radii are kept; when only one is, the radii of the other
			// side are dropped on a copy so the shared instance stays unchanged.
			if (!(endIsPositioned && startIsFloated)) {
				if (startIsFloated) {
					radii = new BorderRadius(radii);
					radii.topRightHorizontal = CssValue.ZERO_PIXELS;
					radii.topRightVertical = CssValue.ZERO_PIXELS;
					radii.bottomRightHorizontal = CssValue.ZERO_PIXELS;
					radii.bottomRightVertical = CssValue.ZERO_PIXELS;
				} else if (endIsPositioned) {
					radii = new BorderRadius(radii);
					radii.topLeftHorizontal = CssValue.ZERO_PIXELS;
					radii.topLeftVertical = CssValue.ZERO_PIXELS;
					radii.bottomLeftHorizontal = CssValue.ZERO_PIXELS;
					radii.bottomLeftVertical = CssValue.ZERO_PIXELS;
				} else {
					// Neither end is open, so no radii are kept.
					radii = null;
				}
			}
		}
		params.radii = radii;
		return inline.getViewRoot().getBorderFactory().renderStyle(params, true);
	}
}
