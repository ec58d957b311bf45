/*
 * Turns one box's border parameters into paintable geometry: styles and widths are cleaned up,
 * pixel-aligned outer, inner and content rectangles and the corner radii are laid out, per-side
 * extents and dash counts are derived, and then filled trapezoids, stroked dash or dot lines,
 * gradient-filled rounded corners or one merged path are collected into a list. That list and the
 * clip shapes are returned wrapped in a BorderPainter. Every intermediate result lives in instance
 * fields that each renderStyle call overwrites, so one instance holds a single render's state at a
 * time and calls must not overlap. The work runs first in untransformed coordinates and, when a
 * transform is active, again in device space, after which the drawn shapes are mapped back to user
 * space.
 */
package com.dallator.xml.core.view.css.border;

import com.dallator.util.awt.PaintHelper;
import com.dallator.util.awt.Painter;
import com.dallator.util.awt.PixelAligner;
import com.dallator.util.SystemUtils;
import com.dallator.xml.core.util.BoxRect;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * Holds mutable per-render state in fields and reuses its corner boxes and extents between calls,
 * so one instance must not be used by two threads at once.
 */
public final class BorderRenderer {

	/**
	 * Constant gate around drawBorders; with it false, clip shapes would still be built but no
	 * border shapes would be added.
	 */
	private static final boolean ENABLED = true;

	/**
	 * Converts between user and device coordinates with the rounding modes NEAREST, SNAP and
	 * IDENTITY; every coordinate below passes through it, with a boolean telling whether the value
	 * lies on the vertical axis.
	 */
	private final PixelAligner aligner;
	private BorderShapes shapeFactory;
	private PaintHelper canvas;
	/**
	 * Only when this is set does renderStyle use params.transform; otherwise the transform field
	 * is null and alignment happens without it.
	 */
	private boolean transformed;
	private AffineTransform transform;
	/**
	 * Parameters of the render in progress, read back by drawBorders for the side colors.
	 */
	private BorderParams currentStyle;
	/**
	 * Created lazily by create on its first call and then reused.
	 */
	private BorderFactory descriptorFactory;

	/**
	 * Effective border widths; zero when the side's style is none (1) or the given width is not
	 * positive.
	 */
	private float topWidth, bottomWidth, rightWidth, leftWidth;
	/**
	 * Padding values clamped to zero or more; they only shift the content rectangle.
	 */
	private float paddingTop, paddingRight, paddingBottom, paddingLeft;

	/**
	 * Outer edges are the aligned border box, inner edges sit inside them by the snapped border
	 * widths, and content edges sit inside the inner ones by the snapped padding.
	 */
	private float outerLeft, outerTop, outerRight, outerBottom;
	private float innerLeft, innerTop, innerRight, innerBottom;
	private float contentLeft, contentTop, contentRight, contentBottom;

	/**
	 * Corner radii after applyRadii; a pair is either both positive or both zero.
	 */
	private float topLeftHorizontal, topLeftVertical;
	private float topRightHorizontal, topRightVertical;
	private float bottomLeftHorizontal, bottomLeftVertical;
	private float bottomRightHorizontal, bottomRightVertical;

	/**
	 * Sides in clockwise order, used by collectSides to walk around the box.
	 */
	private enum BorderSide {
		TOP, RIGHT, BOTTOM, LEFT;

		private static final BorderSide[] sides = BorderSide.values();

		/**
		 * Wraps around the four sides: LEFT moving forward gives TOP, and TOP moving backward
		 * gives LEFT.
		 */
		public BorderSide next(boolean forward) {
			int next = ordinal();
			if (forward) {
				next++;
			} else {
				next--;
			}
			if (next >= sides.length) {
				return TOP;
			} else if (next < 0) {
				return LEFT;
			} else {
				return sides[next];
			}
		}
	}

	/**
	 * Four corner rectangles set by layoutCorners; each is anchored at the point the radius is
	 * measured from and its width and height are negative toward the left or top, so the signs
	 * encode which way the corner faces.
	 */
	private final RoundedClipShape corners = new RoundedClipShape();
	// style codes: 1 none, 192 dotted, 193 dashed, 194 solid, 195 double, 196 groove, 197 ridge, 198 inset, 199 outset
	private short topStyle, rightStyle, bottomStyle, leftStyle;

	/**
	 * Per-corner boxes, reinitialised by computeEdges on every pass and read by the extent, path
	 * and gradient code.
	 */
	private final RoundedBox topLeftBox = new RoundedBox();
	private final RoundedBox topRightBox = new RoundedBox();
	private final RoundedBox bottomLeftBox = new RoundedBox();
	private final RoundedBox bottomRightBox = new RoundedBox();
	/**
	 * Per-side strips; the bottom and right extents keep their outer edge in the top and left
	 * fields, as the thickness helpers below show.
	 */
	private final Extents topExtents = new Extents();
	private final Extents bottomExtents = new Extents();
	private final Extents leftExtents = new Extents();
	private final Extents rightExtents = new Extents();

	/**
	 * Length the top side is trimmed to; -1 means no trimming, and a value of zero or more also
	 * stops drawUniformBorder from merging sides.
	 */
	private float offset;
	private boolean offsetAtEnd;

	/**
	 * One dash or dot count per side; 1 for styles that are neither dotted nor dashed, otherwise
	 * at least 2.
	 */
	private int topDashCount, rightDashCount, bottomDashCount, leftDashCount;
	/**
	 * Output list, cleared at the start of each render and filled by the draw methods.
	 */
	private final ArrayList<PaintedShape> shapes = new ArrayList<PaintedShape>();

	/**
	 * True when there is no left border and the right border width equals the whole box width;
	 * drawRightBorder then moves its strip to start at the left extent.
	 */
	private boolean rightOnly;
	/**
	 * Vertical counterpart of rightOnly, used by drawBottomBorder.
	 */
	private boolean bottomOnly;

	/**
	 * The clip shape is set only when some corner is rounded; the three edge shapes are set only
	 * when params.startOpen is false.
	 */
	private RoundedClipShape clipShape;
	private Shape outerShape, innerShape, contentShape;

	public BorderRenderer(PixelAligner aligner) {
		this.aligner = aligner;
	}

	public void setShapeFactory(BorderShapes shapeFactory) {
		this.shapeFactory = shapeFactory;
	}

	public BorderShapes getShapeFactory() {
		return shapeFactory;
	}

	/**
	 * The canvas provides lighten and darken, which adjustColor calls for groove, ridge, inset and
	 * outset sides, so it must be set before such a side is drawn.
	 */
	public void setCanvas(PaintHelper canvas) {
		this.canvas = canvas;
	}

	public PaintHelper getCanvas() {
		return canvas;
	}

	/**
	 * Read at the start of renderStyle, so it has to be set before the call it should affect.
	 */
	public void setTransformed(boolean transformed) {
		this.transformed = transformed;
	}

	public boolean isTransformed() {
		return transformed;
	}

	/**
	 * Creates the border of a box of the older view.css box layer (BoxView) from its descriptor,
	 * through that layer's factory, whose dark/bright style colors come from the shared painter.
	 */
	public Border create(BorderDescriptor descriptor) {
		// The factory and the painter it takes are fixed on the first call; later calls reuse
		// both.
		if (descriptorFactory == null) {
			descriptorFactory = new BorderFactory();
			descriptorFactory.setPainter(Painter.getPainter());
		}
		return descriptorFactory.create(descriptor);
	}

	/**
	 * Treats an empty border box as nothing to draw, so the result is null.
	 */
	public BorderPainter render(BorderParams params) {
		return renderStyle(params, false);
	}

	/**
	 * Returns null for missing params or a missing border box; with ignoreIfEmpty true an empty
	 * but present box is still processed, so its clip shapes can be built.
	 */
	public BorderPainter renderStyle(BorderParams params, boolean ignoreIfEmpty) {
		// check parameters
		if (params == null) {
			return null;
		}
		BoxRect borderBox = params.borderBox;
		if (borderBox == null || (!ignoreIfEmpty && borderBox.isEmpty())) {
			return null;
		}

		// save parameters
		currentStyle = params;
		transform = transformed ? params.transform : null;

		// compute border widths
		BorderStyles styles = params.styles;
		// Unknown style codes turn into 1 (none), and missing styles make every side none, which
		// in turn forces its width to zero.
		if (styles != null) {
			topStyle = sanitizeStyle(styles.getTop());
			bottomStyle = sanitizeStyle(styles.getBottom());
			leftStyle = sanitizeStyle(styles.getLeft());
			rightStyle = sanitizeStyle(styles.getRight());
		} else {
			topStyle = bottomStyle = leftStyle = rightStyle = 1;
		}
		topWidth = effectiveWidth(params.borderTop, topStyle);
		bottomWidth = effectiveWidth(params.borderBottom, bottomStyle);
		leftWidth = effectiveWidth(params.borderLeft, leftStyle);
		rightWidth = effectiveWidth(params.borderRight, rightStyle);
		// Compares floats exactly: a 10-wide box with right width 10 and left width 0 sets the
		// flag, while a right width of 9.99 does not.
		rightOnly = rightWidth > 0f && leftWidth == 0f && rightWidth == borderBox.getWidth();
		bottomOnly = bottomWidth > 0f && topWidth == 0f && bottomWidth == borderBox.getHeight();
		paddingTop = clampNonNegative(params.paddingTop);
		paddingRight = clampNonNegative(params.paddingRight);
		paddingBottom = clampNonNegative(params.paddingBottom);
		paddingLeft = clampNonNegative(params.paddingLeft);
		applyRadii(params.radii);

		// initialize border box computation
		setOffset(params.scale, params.inline);

		// Reset so nothing from the previous render leaks into this result.
		boolean solid = false;
		clipShape = null;
		outerShape = null;
		innerShape = null;
		contentShape = null;
		shapes.clear();

		// performs computations without transform
		computeBoxes(borderBox, false);
		// The clip shape and dash counts are taken from this untransformed pass; dashCount
		// converts lengths through the transform itself.
		layoutCorners(false);
		computeEdges();
		// Clones the corners now, before the transformed pass lays them out again in device units.
		computeCorners();
		computeDashCounts();

		// apply transform
		if (transform != null) {
			// Overwrites the boxes, corners and extents in device space, so all drawing below uses
			// device coordinates and has to be mapped back afterwards.
			computeBoxes(borderBox, true);
			layoutCorners(true);
			computeEdges();
		}

		// render shapes
		if (!params.startOpen) {
			// With startOpen set, the outer, inner and content shapes stay null.
			buildShapes();
		}

		// render borders
		if (!params.endOpen && (topWidth > 0f || bottomWidth > 0f || leftWidth > 0f || rightWidth > 0f)) {
			// Must run after computeEdges, since it overwrites the top extents; the top dash count
			// was already computed from the untrimmed length.
			applyOffset();

			if (ENABLED) {
				solid = drawBorders();
			}
			// convert coordinates
			if (transform != null) {
				// Shapes were built in device coordinates; each non-null one is mapped back to
				// user space with the same transform.
				ArrayList<PaintedShape> paintedShapes = shapes;
				int c = paintedShapes.size();
				for (int i = 0; i < c; i++) {
					PaintedShape paintedShape = paintedShapes.get(i);
					Shape shape = paintedShape.getShape();
					if (shape != null) {
						shape = aligner.toUserShape(shape, true, transform);
						paintedShape.setShape(shape);
					}
				}
			}
		}

		// return result
		return new BorderPainter(shapes, outerShape, innerShape, contentShape, clipShape, solid);
	}

	/**
	 * Positions are rounded with NEAREST and widths with SNAP, so a side's thickness comes from
	 * the width alone and does not depend on where the box starts. Example with an identity
	 * aligner: box x 0, width 100 and left width 2 give outerLeft 0, innerLeft 2, and with padding
	 * 3 contentLeft 5. A false applyTransform passes a null transform.
	 */
	private void computeBoxes(BoxRect borderBox, boolean applyTransform) {
		AffineTransform canvasTransform = applyTransform ? transform : null;
		outerLeft = aligner.toDeviceCoordinate(borderBox.x, PixelAligner.NEAREST, false, true, canvasTransform);
		outerTop = aligner.toDeviceCoordinate(borderBox.y, PixelAligner.NEAREST, true, true, canvasTransform);
		outerRight = aligner.toDeviceCoordinate(borderBox.x + borderBox.width, PixelAligner.NEAREST, false, true, canvasTransform);
		outerBottom = aligner.toDeviceCoordinate(borderBox.y + borderBox.height, PixelAligner.NEAREST, true, true, canvasTransform);
		innerLeft = outerLeft + aligner.toDeviceCoordinate(leftWidth, PixelAligner.SNAP, false, true, canvasTransform);
		innerTop = outerTop + aligner.toDeviceCoordinate(topWidth, PixelAligner.SNAP, true, true, canvasTransform);
		innerRight = outerRight - aligner.toDeviceCoordinate(rightWidth, PixelAligner.SNAP, false, true, canvasTransform);
		innerBottom = outerBottom - aligner.toDeviceCoordinate(bottomWidth, PixelAligner.SNAP, true, true, canvasTransform);
		contentLeft = innerLeft + aligner.toDeviceCoordinate(paddingLeft, PixelAligner.SNAP, false, true, canvasTransform);
		contentTop = innerTop + aligner.toDeviceCoordinate(paddingTop, PixelAligner.SNAP, true, true, canvasTransform);
		contentRight = innerRight - aligner.toDeviceCoordinate(paddingRight, PixelAligner.SNAP, false, true, canvasTransform);
		contentBottom = innerBottom - aligner.toDeviceCoordinate(paddingBottom, PixelAligner.SNAP, true, true, canvasTransform);
	}

	/**
	 * applyRadii already zeroes half-set pairs, so testing both halves only matters if that step
	 * changes.
	 */
	private void computeCorners() {
		if (topLeftHorizontal > 0f && topLeftVertical > 0f
				|| topRightHorizontal > 0f && topRightVertical > 0f
				|| bottomLeftHorizontal > 0f && bottomLeftVertical > 0f
				|| bottomRightHorizontal > 0f && bottomRightVertical > 0f) {
			clipShape = corners.clone();
		}
	}

	/**
	 * All three shapes use the same corner layout at different rectangles and are then mapped to
	 * user space; when a transform is active that layout is the device-space one from the second
	 * pass.
	 */
	private void buildShapes() {
		outerShape = corners.buildClipShape(outerLeft, outerTop, outerRight, outerBottom, shapeFactory);
		innerShape = corners.buildClipShape(innerLeft, innerTop, innerRight, innerBottom, shapeFactory);
		contentShape = corners.buildClipShape(contentLeft, contentTop, contentRight, contentBottom, shapeFactory);
		outerShape = aligner.toUserShape(outerShape, true, transform);
		innerShape = aligner.toUserShape(innerShape, true, transform);
		contentShape = aligner.toUserShape(contentShape, true, transform);
	}

	/**
	 * Tries a single merged path first; when that is not possible, each side is drawn on its own
	 * and then the rounded corners are added. The result is true only when the per-side branch ran
	 * and some side with a positive width had an invisible color; the merged branch always leaves
	 * it false.
	 */
	private boolean drawBorders() {
		boolean solid = false;
		if (!drawUniformBorder(outerLeft, outerTop, outerRight, outerBottom,
				innerLeft, innerTop, innerRight, innerBottom,
				currentStyle.colors, topWidth, rightWidth, bottomWidth, leftWidth)) {
			solid |= drawTopBorder(currentStyle.colors, topWidth);
			solid |= drawBottomBorder(currentStyle.colors, bottomWidth);
			solid |= drawLeftBorder(currentStyle.colors, leftWidth);
			solid |= drawRightBorder(currentStyle.colors, rightWidth);
			addTopLeftCorner(currentStyle.colors);
			addTopRightCorner(currentStyle.colors);
			addBottomLeftCorner(currentStyle.colors);
			addBottomRightCorner(currentStyle.colors);
		}
		return solid;
	}

	/**
	 * Reads each radius's value field; null radii mean square corners.
	 */
	private void applyRadii(BorderRadius radii) {
		//setup radii
		if (radii != null) {
			topRightHorizontal = radii.topRightHorizontal.value;
			topRightVertical = radii.topRightVertical.value;
			bottomRightHorizontal = radii.bottomRightHorizontal.value;
			bottomRightVertical = radii.bottomRightVertical.value;
			bottomLeftHorizontal = radii.bottomLeftHorizontal.value;
			bottomLeftVertical = radii.bottomLeftVertical.value;
			topLeftHorizontal = radii.topLeftHorizontal.value;
			topLeftVertical = radii.topLeftVertical.value;
		} else {
			topRightHorizontal = 0;
			topRightVertical = 0;
			bottomRightHorizontal = 0;
			bottomRightVertical = 0;
			bottomLeftHorizontal = 0;
			bottomLeftVertical = 0;
			topLeftHorizontal = 0;
			topLeftVertical = 0;
		}

		// ignore corners having only one parameter set to 0
		if (topRightHorizontal <= 0f || topRightVertical <= 0f) {
			topRightVertical = topRightHorizontal = 0f;
		}
		if (bottomRightHorizontal <= 0f || bottomRightVertical <= 0f) {
			bottomRightVertical = bottomRightHorizontal = 0f;
		}
		if (bottomLeftHorizontal <= 0f || bottomLeftVertical <= 0f) {
			bottomLeftVertical = bottomLeftHorizontal = 0f;
		}
		if (topLeftHorizontal <= 0f || topLeftVertical <= 0f) {
			topLeftVertical = topLeftHorizontal = 0f;
		}
	}

	/**
	 * Shrinks all eight radii by one common factor so that the two radii along any side never
	 * exceed its length. Example: width 100 with top-left 80 and top-right 40 gives 100 / 120 ≈
	 * 0.83, and every radius is multiplied by it. The factor is only ever applied below 1, so
	 * radii never grow. The corner rectangles are then anchored inside the box, for instance
	 * top-left radii 10 and 5 at origin 0,0 give x 10, y 5, width -10, height -5.
	 */
	private void layoutCorners(boolean useTransform) {
		float leftPos = outerLeft;
		float topPos = outerTop;
		float width = outerRight - outerLeft;
		float height = outerBottom - outerTop;

		float trH = topRightHorizontal;
		float trV = topRightVertical;
		float brH = bottomRightHorizontal;
		float brV = bottomRightVertical;
		float blH = bottomLeftHorizontal;
		float blV = bottomLeftVertical;
		float tlH = topLeftHorizontal;
		float tlV = topLeftVertical;

		// In the transformed pass the radii are snapped to device units like the widths, so
		// corners stay consistent with the aligned edges.
		if (useTransform && transform != null) {
			trH = aligner.toDeviceCoordinate(trH, PixelAligner.SNAP, false, true, transform);
			trV = aligner.toDeviceCoordinate(trV, PixelAligner.SNAP, true, true, transform);
			brH = aligner.toDeviceCoordinate(brH, PixelAligner.SNAP, false, true, transform);
			brV = aligner.toDeviceCoordinate(brV, PixelAligner.SNAP, true, true, transform);
			blH = aligner.toDeviceCoordinate(blH, PixelAligner.SNAP, false, true, transform);
			blV = aligner.toDeviceCoordinate(blV, PixelAligner.SNAP, true, true, transform);
			tlH = aligner.toDeviceCoordinate(tlH, PixelAligner.SNAP, false, true, transform);
			tlV = aligner.toDeviceCoordinate(tlV, PixelAligner.SNAP, true, true, transform);
		}

		// ratio returns 1 when a radius sum is zero, so sides without radii never shrink the
		// factor.
		float scale = ratio(width, tlH + trH);
		scale = Math.min(scale, ratio(height, trV + brV));
		scale = Math.min(scale, ratio(width, blH + brH));
		scale = Math.min(scale, ratio(height, tlV + blV));
		if (scale < 1f) {
			trH *= scale;
			trV *= scale;
			brH *= scale;
			brV *= scale;
			blH *= scale;
			blV *= scale;
			tlH *= scale;
			tlV *= scale;
		}

		corners.topLeft.x = leftPos + tlH;
		corners.topLeft.y = topPos + tlV;
		corners.topLeft.width = -tlH;
		corners.topLeft.height = -tlV;
		corners.topRight.x = leftPos + width - trH;
		corners.topRight.y = topPos + trV;
		corners.topRight.width = trH;
		corners.topRight.height = -trV;
		corners.bottomLeft.x = leftPos + blH;
		corners.bottomLeft.y = topPos + height - blV;
		corners.bottomLeft.width = -blH;
		corners.bottomLeft.height = blV;
		corners.bottomRight.x = leftPos + width - brH;
		corners.bottomRight.y = topPos + height - brV;
		corners.bottomRight.width = brH;
		corners.bottomRight.height = brV;
	}

	/**
	 * Each box gets its outer and inner corner points and its corner rectangle; the side strips
	 * are then derived from those boxes.
	 */
	private void computeEdges() {
		topLeftBox.init(outerLeft, outerTop, innerLeft, innerTop, corners.topLeft, false);
		topRightBox.init(outerRight, outerTop, innerRight, innerTop, corners.topRight, false);
		bottomLeftBox.init(outerLeft, outerBottom, innerLeft, innerBottom, corners.bottomLeft, false);
		bottomRightBox.init(outerRight, outerBottom, innerRight, innerBottom, corners.bottomRight, false);
		computeSideExtents();
	}

	/**
	 * For a rounded corner a side's end comes from the opposite edge of that corner's box (for
	 * example topExtents.left = topLeftBox.outerRight rather than outerLeft), which leaves the
	 * corner area to the shape added by the corner methods. For a square corner the side reaches
	 * the box's outer edge, and neighbouring sides meet there through the insets from sideOffset.
	 */
	private void computeSideExtents() {
		if (topLeftBox.isRounded()) {
			topExtents.left = topLeftBox.outerRight;
			topExtents.top = topLeftBox.outerTop;
		} else {
			topExtents.left = topLeftBox.outerLeft;
			topExtents.top = topLeftBox.outerTop;
		}
		if (topRightBox.isRounded()) {
			topExtents.right = topRightBox.outerRight;
			topExtents.bottom = topRightBox.innerBottom;
		} else {
			topExtents.right = topRightBox.outerLeft;
			topExtents.bottom = topRightBox.innerBottom;
		}
		if (bottomLeftBox.isRounded()) {
			bottomExtents.left = bottomLeftBox.outerRight;
			bottomExtents.top = bottomLeftBox.outerTop;
		} else {
			bottomExtents.left = bottomLeftBox.outerLeft;
			bottomExtents.top = bottomLeftBox.outerTop;
		}
		if (bottomRightBox.isRounded()) {
			bottomExtents.right = bottomRightBox.outerRight;
			bottomExtents.bottom = bottomRightBox.innerBottom;
		} else {
			bottomExtents.right = bottomRightBox.outerLeft;
			bottomExtents.bottom = bottomRightBox.innerBottom;
		}
		if (topLeftBox.isRounded()) {
			leftExtents.left = topLeftBox.outerLeft;
			leftExtents.top = topLeftBox.outerBottom;
		} else {
			leftExtents.left = topLeftBox.outerLeft;
			leftExtents.top = topLeftBox.outerTop;
		}
		if (bottomLeftBox.isRounded()) {
			leftExtents.right = bottomLeftBox.innerRight;
			leftExtents.bottom = bottomLeftBox.outerBottom;
		} else {
			leftExtents.right = bottomLeftBox.innerRight;
			leftExtents.bottom = bottomLeftBox.outerTop;
		}
		if (topRightBox.isRounded()) {
			rightExtents.left = topRightBox.outerLeft;
			rightExtents.top = topRightBox.outerBottom;
		} else {
			rightExtents.left = topRightBox.outerLeft;
			rightExtents.top = topRightBox.outerTop;
		}
		if (bottomRightBox.isRounded()) {
			rightExtents.right = bottomRightBox.innerRight;
			rightExtents.bottom = bottomRightBox.outerBottom;
		} else {
			rightExtents.right = bottomRightBox.innerRight;
			rightExtents.bottom = bottomRightBox.outerTop;
		}
	}

	/**
	 * Guards the radius fitting against division by zero; a non-positive sum means no scaling.
	 */
	private float ratio(float a, float b) {
		if (b > 0f) {
			return a / b;
		} else {
			return 1f;
		}
	}

	/**
	 * Anything outside the eight known codes, zero and negatives included, becomes 1 (none).
	 */
	private short sanitizeStyle(short style) {
		switch (style) {
		case 192:
		case 193:
		case 194:
		case 195:
		case 196:
		case 197:
		case 198:
		case 199:
			return style;
		default:
			return 1;
		}
	}

	/**
	 * A none style hides the side even when a width was given.
	 */
	private float effectiveWidth(float width, short style) {
		return (style != 1 && width > 0f) ? width : 0f;
	}

	private float clampNonNegative(float value) {
		return value > 0f ? value : 0f;
	}

	/**
	 * Top and left strips subtract in the usual order; bottom and right keep their outer edge in
	 * the top and left fields, so their thickness subtracts the other way, and drawBottomBorder
	 * and drawRightBorder swap the fields back.
	 */
	private float topLength() {
		return topExtents.right - topExtents.left;
	}

	private float topThickness() {
		return topExtents.bottom - topExtents.top;
	}

	private float bottomLength() {
		return bottomExtents.right - bottomExtents.left;
	}

	private float bottomThickness() {
		return bottomExtents.top - bottomExtents.bottom;
	}

	private float leftThickness() {
		return leftExtents.right - leftExtents.left;
	}

	private float leftLength() {
		return leftExtents.bottom - leftExtents.top;
	}

	private float rightThickness() {
		return rightExtents.left - rightExtents.right;
	}

	private float rightLength() {
		return rightExtents.bottom - rightExtents.top;
	}

	/**
	 * Halves and thirds never go below one unit, so thin borders still split into visible parts:
	 * thickness 2 gives a third of 1 rather than 0.67.
	 */
	private float halfTopThickness() {
		return divideAtLeastOne(topThickness(), 2f);
	}

	private float thirdTopThickness() {
		return divideAtLeastOne(topThickness(), 3f);
	}

	private float halfBottomThickness() {
		return divideAtLeastOne(bottomThickness(), 2f);
	}

	private float thirdBottomThickness() {
		return divideAtLeastOne(bottomThickness(), 3f);
	}

	private float halfLeftThickness() {
		return divideAtLeastOne(leftThickness(), 2f);
	}

	private float thirdLeftThickness() {
		return divideAtLeastOne(leftThickness(), 3f);
	}

	private float halfRightThickness() {
		return divideAtLeastOne(rightThickness(), 2f);
	}

	private float thirdRightThickness() {
		return divideAtLeastOne(rightThickness(), 3f);
	}

	/**
	 * Also returns 1 for a zero or negative value.
	 */
	private float divideAtLeastOne(float value, float divisor) {
		return Math.max(value / divisor, 1f);
	}

	/**
	 * A negative value turns trimming off and forces offsetAtEnd to false.
	 */
	private void setOffset(float offset, boolean offsetAtEnd) {
		if (offset >= 0) {
			this.offset = offset;
			this.offsetAtEnd = offsetAtEnd;
		} else {
			this.offset = -1f;
			this.offsetAtEnd = false;
		}
	}

	/**
	 * Trims only the top side. Example: extents 10 to 110 with offset 30 become 10 to 40, or 80 to
	 * 110 when offsetAtEnd is set.
	 */
	private void applyOffset() {
		if (offset >= 0f) {
			float adjustedOffset = aligner.toDeviceCoordinate(offset, PixelAligner.NEAREST, false, true, transform);
			if (offsetAtEnd) {
				topExtents.left = topExtents.right - adjustedOffset;
			} else {
				topExtents.right = topExtents.left + adjustedOffset;
			}
		}
	}

	/**
	 * Left and right pass true so their lengths are converted along the vertical axis.
	 */
	private void computeDashCounts() {
		topDashCount = dashCount(topLength(), topThickness(), topStyle, false);
		bottomDashCount = dashCount(bottomLength(), bottomThickness(), bottomStyle, false);
		leftDashCount = dashCount(leftLength(), leftThickness(), leftStyle, true);
		rightDashCount = dashCount(rightLength(), rightThickness(), rightStyle, true);
	}

	/**
	 * Dashed sides use a unit of 8 × thickness and dotted sides 2 × thickness; a thickness below
	 * one device unit is first raised to its square root (dashed) or fourth root (dotted) so the
	 * unit does not collapse. Example: dashed, length 100, thickness 2 gives a unit of 16, 6.25
	 * units, rounded up to 7. Dotted with thickness 0.25 gives 0.707 and a unit of about 1.41. The
	 * result is at least 2, and is 1 when the side is shorter than it is thick.
	 */
	private int dashCount(float length, float thickness, short style, boolean vertical) {
		if (length >= thickness && thickness > 0f && (style == 192 || style == 193)) {
			int dashLength = 8;
			int dashScale = 2;
			if (style == 192) {
				dashLength = 2;
				dashScale = 4;
			}
			float actualSize = aligner.toDeviceCoordinate(length, PixelAligner.IDENTITY, vertical, true, transform);
			float actualDash = aligner.toDeviceCoordinate(thickness, PixelAligner.IDENTITY, vertical, true, transform);
			if (actualDash < 1f) {
				// enlarge the segment unit of very thin borders
				actualDash = (float) Math.pow(actualDash, 1.0 / dashScale);
			}
			float dashedLength = actualDash * dashLength;
			float count = actualSize / dashedLength;
			float rounded = (float) Math.ceil(count);
			int dashedCount = (int) rounded;
			return dashedCount > 2 ? dashedCount : 2;
		} else {
			return 1;
		}
	}

	/**
	 * Empty extents add nothing; an invisible color adds nothing and reports width > 0. Otherwise
	 * shapes are added according to the top style.
	 */
	private boolean drawTopBorder(BorderColors colors, float width) {
		float left = topExtents.left;
		float top = topExtents.top;
		float right = topExtents.right;
		float bottom = topExtents.bottom;
		if (left >= right || top >= bottom) {
			return false;
		}
		Color color = colors.getTopColor();
		if (!isVisible(color)) {
			return width > 0f;
		}
		// Square corners pull the inner edge in by the neighbouring thickness, which gives mitered
		// trapezoid ends; dotted and dashed sides keep straight ends.
		float startInset = sideOffset(topLeftBox, leftThickness(), topStyle);
		float endInset = sideOffset(topRightBox, rightThickness(), topStyle);
		// The end that applyOffset trimmed gets no inset, so the cut edge is square: with
		// offsetAtEnd the start was trimmed, otherwise the end.
		if (offset >= 0f) {
			if (offsetAtEnd) {
				startInset = 0f;
			} else {
				endInset = 0f;
			}
		}
		switch (topStyle) {
		case 192:
			addDottedBorder(left, top, right, bottom, width, false, topDashCount, color);
			break;
		case 193:
			addDashedBorder(left, top, right, bottom, width, false, topDashCount, color);
			break;
		case 194:
		case 198:
		case 199:
			// The outer pair spans the full extent and the inset pair sits on the inner edge; the
			// flat colors are unchanged for solid, while inset and outset are lightened or
			// darkened through the canvas.
			addTrapezoid(left, right, left + startInset, right - endInset, top, bottom, false, false, adjustColor(color, topStyle, false), true);
			break;
		case 195: {
			// double: outer and inner third
			float startOuter = startInset > 0f ? scaledCornerLength(thirdLeftThickness(), leftStyle, thirdTopThickness(), halfLeftThickness() / halfTopThickness(), leftThickness() / topThickness()) : 0f;
			float startInner = startInset > 0f ? scaledCornerLength(thirdLeftThickness(), leftStyle, thirdTopThickness(), (leftThickness() - halfLeftThickness()) / (topThickness() - halfTopThickness()), leftThickness() / topThickness()) : 0f;
			float endOuter = endInset > 0f ? scaledCornerLength(thirdRightThickness(), rightStyle, thirdTopThickness(), halfRightThickness() / halfTopThickness(), rightThickness() / topThickness()) : 0f;
			float endInner = endInset > 0f ? scaledCornerLength(thirdRightThickness(), rightStyle, thirdTopThickness(), (rightThickness() - halfRightThickness()) / (topThickness() - halfTopThickness()), rightThickness() / topThickness()) : 0f;
			// Inner third, lying against the inner edge; together with the outer third below it
			// leaves the middle third empty.
			addTrapezoid(left + startInset - startInner, right - endInset + endInner,
					left + startInset, right - endInset,
					bottom - thirdTopThickness(), bottom,
					false, false, adjustColorInverse(color, topStyle, false), false);
			addTrapezoid(left, right, left + startOuter, right - endOuter,
					top, top + thirdTopThickness(),
					false, false, adjustColor(color, topStyle, false), false);
			break;
		}
		case 196:
		case 197: {
			// groove and ridge: two halves in different shades
			float startPart = startInset > 0f ? scaledLength(halfLeftThickness(), leftStyle, halfTopThickness(), leftThickness() / topThickness()) : 0f;
			float endPart = endInset > 0f ? scaledLength(halfRightThickness(), rightStyle, halfTopThickness(), rightThickness() / topThickness()) : 0f;
			// Inner half, shaded with the inverse adjustment, so a groove's inner half is darkened
			// where its outer half is lightened.
			addTrapezoid(left + startPart, right - endPart, left + startInset, right - endInset,
					top + halfTopThickness(), bottom,
					false, false, adjustColorInverse(color, topStyle, false), true);
			addTrapezoid(left, right, left + startPart, right - endPart,
					top, top + halfTopThickness(),
					false, false, adjustColor(color, topStyle, false), true);
			break;
		}
		default:
			break;
		}
		return false;
	}

	/**
	 * Mirrors drawTopBorder with the inner edge at the smaller y, which is why the inverted flag
	 * is true and the trapezoids take the inner pair first.
	 */
	private boolean drawBottomBorder(BorderColors colors, float width) {
		float left = bottomExtents.left;
		float top = bottomExtents.bottom;
		float right = bottomExtents.right;
		float bottom = bottomExtents.top;
		// When the bottom border fills the whole height, the strip is moved so it starts at the
		// top extent and keeps its thickness.
		if (bottomOnly) {
			top = topExtents.top;
			bottom = bottom - bottomExtents.bottom + topExtents.top;
		}
		if (left >= right || top >= bottom) {
			return false;
		}
		Color color = colors.getRightColor();
		if (!isVisible(color)) {
			return width > 0f;
		}
		float startInset = sideOffset(bottomLeftBox, leftThickness(), bottomStyle);
		float endInset = sideOffset(bottomRightBox, rightThickness(), bottomStyle);
		switch (bottomStyle) {
		case 192:
			addDottedBorder(left, top, right, bottom, width, false, bottomDashCount, color);
			break;
		case 193:
			addDashedBorder(left, top, right, bottom, width, false, bottomDashCount, color);
			break;
		case 194:
		case 198:
		case 199:
			// The inverted flag passes the inset pair first, so the narrower edge lands at the
			// inner top of the strip.
			addTrapezoid(left, right, left + startInset, right - endInset, top, bottom, false, true, adjustColor(color, bottomStyle, true), true);
			break;
		case 195: {
			// double: outer and inner third
			float startOuter = startInset > 0f ? scaledCornerLength(thirdLeftThickness(), leftStyle, thirdBottomThickness(), halfLeftThickness() / halfBottomThickness(), leftThickness() / bottomThickness()) : 0f;
			float startInner = startInset > 0f ? scaledCornerLength(thirdLeftThickness(), leftStyle, thirdBottomThickness(), (leftThickness() - halfLeftThickness()) / (bottomThickness() - halfBottomThickness()), leftThickness() / bottomThickness()) : 0f;
			float endOuter = endInset > 0f ? scaledCornerLength(thirdRightThickness(), rightStyle, thirdBottomThickness(), halfRightThickness() / halfBottomThickness(), rightThickness() / bottomThickness()) : 0f;
			float endInner = endInset > 0f ? scaledCornerLength(thirdRightThickness(), rightStyle, thirdBottomThickness(), (rightThickness() - halfRightThickness()) / (bottomThickness() - halfBottomThickness()), rightThickness() / bottomThickness()) : 0f;
			addTrapezoid(left + startInset - startInner, right - endInset + endInner,
					left + startInset, right - endInset,
					top, top + thirdBottomThickness(),
					false, true, adjustColorInverse(color, bottomStyle, true), false);
			addTrapezoid(left, right, left + startOuter, right - endOuter,
					bottom - thirdBottomThickness(), bottom,
					false, true, adjustColor(color, bottomStyle, true), false);
			break;
		}
		case 196:
		case 197: {
			// groove and ridge: two halves in different shades
			float startPart = startInset > 0f ? scaledLength(halfLeftThickness(), leftStyle, halfBottomThickness(), leftThickness() / bottomThickness()) : 0f;
			float endPart = endInset > 0f ? scaledLength(halfRightThickness(), rightStyle, halfBottomThickness(), rightThickness() / bottomThickness()) : 0f;
			addTrapezoid(left + startPart, right - endPart, left + startInset, right - endInset,
					top, bottom - halfBottomThickness(),
					false, true, adjustColorInverse(color, bottomStyle, true), true);
			addTrapezoid(left, right, left + startPart, right - endPart,
					bottom - halfBottomThickness(), bottom,
					false, true, adjustColor(color, bottomStyle, true), true);
			break;
		}
		default:
			break;
		}
		return false;
	}

	/**
	 * Vertical counterpart of drawTopBorder: the start and end run along y and the cross range
	 * along x.
	 */
	private boolean drawLeftBorder(BorderColors colors, float width) {
		float left = leftExtents.left;
		float top = leftExtents.top;
		float right = leftExtents.right;
		float bottom = leftExtents.bottom;
		if (left >= right || top >= bottom) {
			return false;
		}
		Color color = colors.getBottomColor();
		if (!isVisible(color)) {
			return width > 0f;
		}
		float startInset = sideOffset(topLeftBox, topThickness(), leftStyle);
		float endInset = sideOffset(bottomLeftBox, bottomThickness(), leftStyle);
		switch (leftStyle) {
		case 192:
			addDottedBorder(left, top, right, bottom, width, true, leftDashCount, color);
			break;
		case 193:
			addDashedBorder(left, top, right, bottom, width, true, leftDashCount, color);
			break;
		case 194:
		case 198:
		case 199:
			// For vertical trapezoids the pairs run along y, with left and right as the cross
			// range.
			addTrapezoid(top, bottom, top + startInset, bottom - endInset, left, right, true, false, adjustColor(color, leftStyle, false), true);
			break;
		case 195: {
			// double: outer and inner third
			float startOuter = startInset > 0f ? scaledCornerLength(thirdTopThickness(), topStyle, thirdLeftThickness(), halfTopThickness() / halfLeftThickness(), topThickness() / leftThickness()) : 0f;
			float startInner = startInset > 0f ? scaledCornerLength(thirdTopThickness(), topStyle, thirdLeftThickness(), (topThickness() - halfTopThickness()) / (leftThickness() - halfLeftThickness()), topThickness() / leftThickness()) : 0f;
			float endOuter = endInset > 0f ? scaledCornerLength(thirdBottomThickness(), bottomStyle, thirdLeftThickness(), halfBottomThickness() / halfLeftThickness(), bottomThickness() / leftThickness()) : 0f;
			float endInner = endInset > 0f ? scaledCornerLength(thirdBottomThickness(), bottomStyle, thirdLeftThickness(), (bottomThickness() - halfBottomThickness()) / (leftThickness() - halfLeftThickness()), bottomThickness() / leftThickness()) : 0f;
			addTrapezoid(top + startInset - startInner, bottom - endInset + endInner,
					top + startInset, bottom - endInset,
					right - thirdLeftThickness(), right,
					true, false, adjustColorInverse(color, leftStyle, false), false);
			addTrapezoid(top, bottom, top + startOuter, bottom - endOuter,
					left, left + thirdLeftThickness(),
					true, false, adjustColor(color, leftStyle, false), false);
			break;
		}
		case 196:
		case 197: {
			// groove and ridge: two halves in different shades
			float startPart = startInset > 0f ? scaledLength(halfTopThickness(), topStyle, halfLeftThickness(), topThickness() / leftThickness()) : 0f;
			float endPart = endInset > 0f ? scaledLength(halfBottomThickness(), bottomStyle, halfLeftThickness(), bottomThickness() / leftThickness()) : 0f;
			addTrapezoid(top + startPart, bottom - endPart, top + startInset, bottom - endInset,
					left + halfLeftThickness(), right,
					true, false, adjustColorInverse(color, leftStyle, false), true);
			addTrapezoid(top, bottom, top + startPart, bottom - endPart,
					left, left + halfLeftThickness(),
					true, false, adjustColor(color, leftStyle, false), true);
			break;
		}
		default:
			break;
		}
		return false;
	}

	/**
	 * Mirrors drawLeftBorder with the inner edge at the smaller x; the extents' left and right
	 * fields are read swapped, as noted at the thickness helpers.
	 */
	private boolean drawRightBorder(BorderColors colors, float width) {
		float left = rightExtents.right;
		float top = rightExtents.top;
		float right = rightExtents.left;
		float bottom = rightExtents.bottom;
		// When the right border fills the whole width, the strip is moved to start at the left
		// extent and keeps its thickness.
		if (rightOnly) {
			left = leftExtents.left;
			right = right - rightExtents.right + leftExtents.left;
		}
		if (left >= right || top >= bottom) {
			return false;
		}
		Color color = colors.getLeftColor();
		if (!isVisible(color)) {
			return width > 0f;
		}
		float startInset = sideOffset(topRightBox, topThickness(), rightStyle);
		float endInset = sideOffset(bottomRightBox, bottomThickness(), rightStyle);
		switch (rightStyle) {
		case 192:
			addDottedBorder(left, top, right, bottom, width, true, rightDashCount, color);
			break;
		case 193:
			addDashedBorder(left, top, right, bottom, width, true, rightDashCount, color);
			break;
		case 194:
		case 198:
		case 199:
			addTrapezoid(top, bottom, top + startInset, bottom - endInset, left, right, true, true, adjustColor(color, rightStyle, true), true);
			break;
		case 195: {
			// double: outer and inner third
			float startOuter = startInset > 0f ? scaledCornerLength(thirdTopThickness(), topStyle, thirdRightThickness(), halfTopThickness() / halfRightThickness(), topThickness() / rightThickness()) : 0f;
			float startInner = startInset > 0f ? scaledCornerLength(thirdTopThickness(), topStyle, thirdRightThickness(), (topThickness() - halfTopThickness()) / (rightThickness() - halfRightThickness()), topThickness() / rightThickness()) : 0f;
			float endOuter = endInset > 0f ? scaledCornerLength(thirdBottomThickness(), bottomStyle, thirdRightThickness(), halfBottomThickness() / halfRightThickness(), bottomThickness() / rightThickness()) : 0f;
			float endInner = endInset > 0f ? scaledCornerLength(thirdBottomThickness(), bottomStyle, thirdRightThickness(), (bottomThickness() - halfBottomThickness()) / (rightThickness() - halfRightThickness()), bottomThickness() / rightThickness()) : 0f;
			addTrapezoid(top + startInset - startInner, bottom - endInset + endInner,
					top + startInset, bottom - endInset,
					left, left + thirdRightThickness(),
					true, true, adjustColorInverse(color, rightStyle, true), false);
			addTrapezoid(top, bottom, top + startOuter, bottom - endOuter,
					right - thirdRightThickness(), right,
					true, true, adjustColor(color, rightStyle, true), false);
			break;
		}
		case 196:
		case 197: {
			// groove and ridge: two halves in different shades
			float startPart = startInset > 0f ? scaledLength(halfTopThickness(), topStyle, halfRightThickness(), topThickness() / rightThickness()) : 0f;
			float endPart = endInset > 0f ? scaledLength(halfBottomThickness(), bottomStyle, halfRightThickness(), bottomThickness() / rightThickness()) : 0f;
			addTrapezoid(top + startPart, bottom - endPart, top + startInset, bottom - endInset,
					left, right - halfRightThickness(),
					true, true, adjustColorInverse(color, rightStyle, true), true);
			addTrapezoid(top, bottom, top + startPart, bottom - endPart,
					right - halfRightThickness(), right,
					true, true, adjustColor(color, rightStyle, true), true);
			break;
		}
		default:
			break;
		}
		return false;
	}

	/**
	 * Returns true when it dealt with the whole border, either because nothing is visible or
	 * because it added one merged path, and false to fall back to drawing each side. Merging needs
	 * no offset, every present side solid (194), matching colors on all solid sides, and, when no
	 * corner is rounded, at least one solid horizontal and one solid vertical side.
	 */
	private boolean drawUniformBorder(float outerLeft, float outerTop, float outerRight, float outerBottom,
			float innerLeft, float innerTop, float innerRight, float innerBottom,
			BorderColors colors, float topWidth, float rightWidth, float bottomWidth, float leftWidth) {
		// check if we have got an offset
		if (offset >= 0f) {
			return false;
		}

		// check transparency
		boolean topTransparent = topStyle == 1 || topWidth <= 0f;
		boolean rightTransparent = rightStyle == 1 || rightWidth <= 0f;
		boolean bottomTransparent = bottomStyle == 1 || bottomWidth <= 0f;
		boolean leftTransparent = leftStyle == 1 || leftWidth <= 0f;
		// Nothing to draw, so true is returned without adding any shape, which also skips the
		// per-side pass.
		if (topTransparent && rightTransparent && bottomTransparent && leftTransparent) {
			return true;
		}

		// only solid sides can be merged into one shape
		final Color color;
		boolean solidTop = (!topTransparent && topStyle == 194);
		boolean solidRight = (!rightTransparent && rightStyle == 194);
		boolean solidBottom = (!bottomTransparent && bottomStyle == 194);
		boolean solidLeft = (!leftTransparent && leftStyle == 194);
		if (!topTransparent && !solidTop || !rightTransparent && !solidRight || !bottomTransparent && !solidBottom || !leftTransparent && !solidLeft) {
			return false;
		}

		boolean hasRounded = (topLeftBox.isRounded() || bottomLeftBox.isRounded() || topRightBox.isRounded() || bottomRightBox.isRounded());
		if (!hasRounded) {
			// Square corners with only top and bottom, or only left and right, go back to separate
			// trapezoids.
			if (!(solidTop || solidBottom) || !(solidRight || solidLeft)) {
				return false;
			}
		}

		// check if we have matching colors
		Color tempColor = null;
		// Colors are compared with equals, so the alpha must match as well; the first solid side
		// found sets the reference color.
		if (solidTop) {
			tempColor = colors.getTopColor();
		}
		if (solidRight) {
			if (tempColor == null) {
				tempColor = colors.getLeftColor();
			} else if (!tempColor.equals(colors.getLeftColor())) {
				return false;
			}
		}
		if (solidBottom) {
			if (tempColor == null) {
				tempColor = colors.getRightColor();
			} else if (!tempColor.equals(colors.getRightColor())) {
				return false;
			}
		}
		if (solidLeft) {
			if (tempColor == null) {
				tempColor = colors.getBottomColor();
			} else if (!tempColor.equals(colors.getBottomColor())) {
				return false;
			}
		}
		color = tempColor;

		// no rounded edges --> special handling
		if (!hasRounded) {
			// The even-odd rule turns the outer and inner rectangles into a frame.
			if (solidTop && solidRight && solidBottom && solidLeft) {
				Path2D path = new Path2D.Float(Path2D.WIND_EVEN_ODD);
				path.moveTo(outerLeft, outerTop);
				path.lineTo(outerLeft, outerBottom);
				path.lineTo(outerRight, outerBottom);
				path.lineTo(outerRight, outerTop);
				path.closePath();
				path.moveTo(innerLeft, innerTop);
				path.lineTo(innerLeft, innerBottom);
				path.lineTo(innerRight, innerBottom);
				path.lineTo(innerRight, innerTop);
				path.closePath();
				shapes.add(new PaintedShape(path, color, isOpaque(color)));
				return true;
			}
			// U shape open at the bottom: the outline goes up the outer edge and back down the
			// inner one to the bottom edge.
			if (solidTop && solidRight && solidLeft) {
				Path2D path = new Path2D.Float(Path2D.WIND_EVEN_ODD);
				path.moveTo(outerLeft, outerBottom);
				path.lineTo(outerLeft, outerTop);
				path.lineTo(outerRight, outerTop);
				path.lineTo(outerRight, outerBottom);
				path.lineTo(innerRight, outerBottom);
				path.lineTo(innerRight, innerTop);
				path.lineTo(innerLeft, innerTop);
				path.lineTo(innerLeft, outerBottom);
				path.closePath();
				shapes.add(new PaintedShape(path, color, isOpaque(color)));
				return true;
			}
			// U shape open at the top, built the same way from the bottom.
			if (solidRight && solidBottom && solidLeft) {
				Path2D path = new Path2D.Float(Path2D.WIND_EVEN_ODD);
				path.moveTo(outerLeft, outerTop);
				path.lineTo(outerLeft, outerBottom);
				path.lineTo(outerRight, outerBottom);
				path.lineTo(outerRight, outerTop);
				path.lineTo(innerRight, outerTop);
				path.lineTo(innerRight, innerBottom);
				path.lineTo(innerLeft, innerBottom);
				path.lineTo(innerLeft, innerTop);
				path.closePath();
				shapes.add(new PaintedShape(path, color, isOpaque(color)));
				return true;
			}
		}

		// build the path from the corner boxes
		Path2D.Float path = new Path2D.Float(Path2D.WIND_EVEN_ODD);
		// Two opposite sides become two separate bands inside one even-odd path.
		if (solidTop && solidBottom && !solidLeft && !solidRight) {
			appendSides(path, new RoundedBox[] { topLeftBox, topRightBox }, false);
			appendSides(path, new RoundedBox[] { bottomRightBox, bottomLeftBox }, false);
		} else if (solidLeft && solidRight && !solidTop && !solidBottom) {
			appendSides(path, new RoundedBox[] { bottomLeftBox, topLeftBox }, false);
			appendSides(path, new RoundedBox[] { topRightBox, bottomRightBox }, false);
		} else {
			// The remaining cases hand a clockwise run of corner boxes to appendSides; only the
			// all-sides case returns five boxes, which asks for a closed ring.
			RoundedBox[] sides = collectSides(solidTop, solidRight, solidBottom, solidLeft);
			appendSides(path, sides, sides.length > 4);
		}
		shapes.add(new PaintedShape(path, color, isOpaque(color)));
		return true;
	}

	/**
	 * Walks the boxes forward, adding curves at rounded ones, then back in reverse with the
	 * getPoint and curve flags flipped, so the two walks form the two edges of one band. With
	 * close set, the forward walk is closed into a loop and the return walk starts a new subpath,
	 * which the even-odd rule turns into a ring; the repeated first box then gets no curve on the
	 * closing step. Each call ends its path with closePath.
	 */
	private Path2D appendSides(Path2D path, RoundedBox[] sides, boolean close) {
		Point2D.Float point = new Point2D.Float();
		// trace the boxes in order
		for (int i = 0; i < sides.length; i++) {
			RoundedBox side = sides[i];
			point = side.getPoint(point, false, true);
			if (i == 0) {
				path.moveTo(point.getX(), point.getY());
			} else {
				path.lineTo(point.getX(), point.getY());
			}
			if (side.isRounded() && (!close || i < sides.length - 1)) {
				side.appendCurve(path, false);
			}
		}
		if (close) {
			path.closePath();
		}

		// cover all sides in reversed order
		int c = sides.length - 1;
		for (int i = c; i >= 0; i--) {
			RoundedBox side = sides[i];
			point = side.getPoint(point, true, true);
			if (close && i == c) {
				path.moveTo(point.getX(), point.getY());
			} else {
				path.lineTo(point.getX(), point.getY());
			}
			if (side.isRounded() && (!close || i > 0)) {
				side.appendCurve(path, true);
			}
		}

		// close border
		path.closePath();
		return path;
	}

	/**
	 * Each side stands for the corner box where it starts going clockwise: top for top-left, right
	 * for top-right, bottom for bottom-right and left for bottom-left. A run of k solid sides
	 * therefore yields k + 1 boxes, the last being the start box of the first non-solid side.
	 * Example: top and right solid gives top-left, top-right, bottom-right.
	 */
	private RoundedBox[] collectSides(boolean solidTop, boolean solidRight, boolean solidBottom, boolean solidLeft) {
		if (!solidTop && !solidRight && !solidBottom && !solidLeft) {
			return null;
		}

		BorderSide[] sides = BorderSide.sides;
		ArrayList<RoundedBox> rSides = new ArrayList<RoundedBox>();
		BorderSide pos = BorderSide.TOP;
		if (solidTop && solidRight && solidBottom && solidLeft) {
			// The first box is repeated so the ring closes back where it started.
			return new RoundedBox[] { topLeftBox, topRightBox, bottomRightBox, bottomLeftBox, topLeftBox };
		}

		// find the first side of the run of solid sides
		boolean prevSolid = solidLeft;
		boolean movingForward = true;
		BorderSide prev = BorderSide.LEFT;
		while (true) {
			boolean solid = false;
			switch (pos) {
			case TOP:
				solid = solidTop;
				break;
			case RIGHT:
				solid = solidRight;
				break;
			case BOTTOM:
				solid = solidBottom;
				break;
			case LEFT:
				solid = solidLeft;
				break;
			}
			if (movingForward && solid && !prevSolid) {
				break;
			}
			if (!movingForward && prevSolid && !solid) {
				pos = prev;
				break;
			}
			prev = pos;
			if (solid) {
				pos = pos.next(false);
				movingForward = false;
			} else {
				pos = pos.next(true);
				movingForward = true;
			}
			prevSolid = solid;
		}

		// collect the run up to and including the first non-solid side
		for (int i = 0; i < sides.length; i++) {
			boolean solid = true;
			RoundedBox side = null;
			switch (pos) {
			case TOP:
				solid = solidTop;
				side = topLeftBox;
				break;
			case RIGHT:
				solid = solidRight;
				side = topRightBox;
				break;
			case BOTTOM:
				solid = solidBottom;
				side = bottomRightBox;
				break;
			case LEFT:
				solid = solidLeft;
				side = bottomLeftBox;
				break;
			}
			// The non-solid side's box is still added, because it holds the end corner of the last
			// solid side.
			if (solid) {
				rSides.add(side);
				pos = pos.next(true);
			} else {
				rSides.add(side);
				break;
			}
		}
		RoundedBox[] ret = rSides.toArray(new RoundedBox[rSides.size()]);
		return ret;
	}

	/**
	 * Drawn only for a rounded corner whose two adjacent colors are both visible; the corner is
	 * filled with a gradient between the two sides' shaded colors.
	 */
	private void addTopLeftCorner(BorderColors colors) {
		if (!topLeftBox.isRounded()
				|| !isVisible(colors.getTopColor()) || !isVisible(colors.getBottomColor())) {
			return;
		}
		Shape shape = topLeftBox.createShape(shapeFactory);
		if (shape != null) {
			shapes.add(new PaintedShape(shape, createGradient(topLeftBox, adjustColor(colors.getTopColor(), topStyle, false), adjustColor(colors.getBottomColor(), leftStyle, false)), true));
		}
	}

	private void addTopRightCorner(BorderColors colors) {
		if (!topRightBox.isRounded()
				|| !isVisible(colors.getTopColor()) || !isVisible(colors.getLeftColor())) {
			return;
		}
		Shape shape = topRightBox.createShape(shapeFactory);
		if (shape != null) {
			shapes.add(new PaintedShape(shape, createGradient(topRightBox, adjustColor(colors.getTopColor(), topStyle, false), adjustColor(colors.getLeftColor(), rightStyle, true)), true));
		}
	}

	private void addBottomLeftCorner(BorderColors colors) {
		if (!bottomLeftBox.isRounded()
				|| !isVisible(colors.getRightColor()) || !isVisible(colors.getBottomColor())) {
			return;
		}
		Shape shape = bottomLeftBox.createShape(shapeFactory);
		if (shape != null) {
			shapes.add(new PaintedShape(shape, createGradient(bottomLeftBox, adjustColor(colors.getRightColor(), bottomStyle, true), adjustColor(colors.getBottomColor(), leftStyle, false)), true));
		}
	}

	private void addBottomRightCorner(BorderColors colors) {
		if (!bottomRightBox.isRounded()
				|| !isVisible(colors.getRightColor()) || !isVisible(colors.getLeftColor())) {
			return;
		}
		Shape shape = bottomRightBox.createShape(shapeFactory);
		if (shape != null) {
			shapes.add(new PaintedShape(shape, createGradient(bottomRightBox, adjustColor(colors.getRightColor(), bottomStyle, true), adjustColor(colors.getLeftColor(), rightStyle, true)), true));
		}
	}

	/**
	 * Equal colors (null on both sides included) return the plain color. Otherwise the gradient
	 * runs through the center of the corner band at an angle of π/2 · a / (a + b), so a square
	 * corner with a equal to b gets π/4. Its half-length is half of the smaller band thickness, at
	 * least 1. The start and end points are mirrored by whether the box's outer coordinates are
	 * reversed, and are converted to user coordinates, with the highlight at the start.
	 */
	private Paint createGradient(RoundedBox box, Color color, Color highlight) {
		if (SystemUtils.areEqual(color, highlight)) {
			return color;
		}
		float innerRight = box.innerRight;
		float bottom = box.outerBottom;
		float outerRight = box.outerRight;
		float innerBottom = box.innerBottom;

		// compute gradient angle
		float a = Math.abs(box.innerRight - box.outerLeft);
		float b = Math.abs(box.innerBottom - box.outerTop);
		float angle = (float) (0.5f * Math.PI) * (a / (a + b));

		// compute gradient size
		float size = Math.abs(outerRight - innerRight) / 2f;
		float size2 = Math.abs(innerBottom - bottom) / 2f;
		size = Math.min(size, size2);
		size = Math.max(size, 1f);

		// compute center point
		float centerX = (innerRight + outerRight) / 2f;
		float centerY = (bottom + innerBottom) / 2f;

		// compute gradient
		float deltaX = (float) Math.cos(angle) * size;
		float deltaY = (float) Math.sin(angle) * size;
		float startX, startY, endX, endY;

		boolean swapX = box.outerLeft > box.outerRight;
		boolean swapY = box.outerTop > box.outerBottom;
		if (swapX && swapY) {
			startX = aligner.toUserCoordinate(centerX + deltaX - 1f, false, true, transform);
			startY = aligner.toUserCoordinate(centerY - deltaY - 1f, true, true, transform);
			endX = aligner.toUserCoordinate(centerX - deltaX - 1f, false, true, transform);
			endY = aligner.toUserCoordinate(centerY + deltaY - 1f, true, true, transform);
		} else if (swapX) {
			startX = aligner.toUserCoordinate(centerX + deltaX, false, true, transform);
			startY = aligner.toUserCoordinate(centerY + deltaY - 1f, true, true, transform);
			endX = aligner.toUserCoordinate(centerX - deltaX, false, true, transform);
			endY = aligner.toUserCoordinate(centerY - deltaY - 1f, true, true, transform);
		} else if (swapY) {
			startX = aligner.toUserCoordinate(centerX - deltaX - 1f, false, true, transform);
			startY = aligner.toUserCoordinate(centerY - deltaY, true, true, transform);
			endX = aligner.toUserCoordinate(centerX + deltaX - 1f, false, true, transform);
			endY = aligner.toUserCoordinate(centerY + deltaY, true, true, transform);
		} else {
			startX = aligner.toUserCoordinate(centerX - deltaX, false, true, transform);
			startY = aligner.toUserCoordinate(centerY + deltaY, true, true, transform);
			endX = aligner.toUserCoordinate(centerX + deltaX, false, true, transform);
			endY = aligner.toUserCoordinate(centerY - deltaY, true, true, transform);
		}
		return new GradientPaint(startX, startY, highlight, endX, endY, color);
	}

	/**
	 * Outer and inner are the two pairs along the side and cross is the span across it. Input is
	 * rejected unless the cross span and outer span are positive and the inner pair lies within
	 * the outer pair. The inner pair is reordered when the insets cross: outer 10 to 20 with
	 * insets of 8 gives 18 and 12, which becomes 12 to 18.
	 */
	private void addTrapezoid(float outerStart, float outerEnd, float innerStart, float innerEnd,
			float crossStart, float crossEnd, boolean vertical, boolean inverted, Color color, boolean opaqueIfSolid) {
		if (!(crossEnd > crossStart && outerEnd > outerStart && innerStart >= outerStart && outerEnd >= innerEnd)) {
			return;
		}
		if (!isVisible(color)) {
			return;
		}
		if (innerStart > innerEnd) {
			float temp = innerStart;
			innerStart = innerEnd;
			innerEnd = temp;
		}
		Shape shape;
		// The inverted flag decides which pair is passed first to the factory, so the outer pair
		// always lies on the border's outer edge.
		if (!vertical) {
			if (!inverted) {
				shape = shapeFactory.horizontalTrapezoid(outerStart, outerEnd, innerStart, innerEnd, crossStart, crossEnd);
			} else {
				shape = shapeFactory.horizontalTrapezoid(innerStart, innerEnd, outerStart, outerEnd, crossStart, crossEnd);
			}
		} else {
			if (!inverted) {
				shape = shapeFactory.verticalTrapezoid(crossStart, crossEnd, outerStart, innerStart, outerEnd, innerEnd);
			} else {
				shape = shapeFactory.verticalTrapezoid(crossStart, crossEnd, innerStart, outerStart, innerEnd, outerEnd);
			}
		}
		// Marked opaque only when the caller allows it and the color's alpha is 255.
		shapes.add(new PaintedShape(shape, color, opaqueIfSolid && isOpaque(color)));
	}

	/**
	 * Draws count dashes of equal length, with gaps equal to a dash, from both ends toward the
	 * middle so the pattern is symmetric. Example: length 50 and count 3 give dashes and gaps of
	 * 10, so the dashes cover 0 to 10, 20 to 30 and 40 to 50; the middle one comes from its own
	 * line.
	 */
	private void addDashedBorder(float left, float top, float right, float bottom, float width, boolean vertical, int count, Color color) {
		// check parameters
		if (!(right > left && bottom > top && isVisible(color))) {
			return;
		}
		// The stroke width is the width snapped to device units and converted back, so it matches
		// the aligned edges.
		float actualBorder = aligner.toDeviceCoordinate(width, PixelAligner.SNAP, vertical, true, transform);
		float virtualBorder = aligner.toUserCoordinate(actualBorder, vertical, true, transform);

		// compute total length
		float length;
		if (vertical) {
			length = bottom - top;
		} else {
			length = right - left;
		}

		// compute dash and space size
		float space = count * 2 - 1;
		float dash = length / space;
		space = (length - count * dash) / (count - 1);
		if (dash <= 0f || space <= 0f) {
			return;
		}

		// position shapes
		float halfDash = dash / 2f;
		boolean hasCenter = count % 2 != 0;
		// For an odd count the two end lines stop short of the middle by half a dash plus half a
		// gap, leaving room for the centered dash.
		float centerSize = hasCenter ? (dash + space) / 2f
				: 0f;

		// build stroking shapes
		dash = aligner.toUserCoordinate(dash, vertical, true, transform);
		space = aligner.toUserCoordinate(space, vertical, true, transform);
		BasicStroke stroke = new BasicStroke(virtualBorder, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] { dash, space }, 0f);
		Line2D line3 = null;
		float centerX = (left + right) / 2f;
		float centerY = (top + bottom) / 2f;
		Line2D line1;
		Line2D line2;
		if (vertical) {
			line1 = new Line2D.Float(centerX, top, centerX, centerY - centerSize);
			line2 = new Line2D.Float(centerX, bottom, centerX, centerY + centerSize);
			if (hasCenter) {
				line3 = new Line2D.Float(centerX, centerY - halfDash, centerX, centerY + halfDash);
			}
		} else {
			line1 = new Line2D.Float(left, centerY, centerX - centerSize, centerY);
			line2 = new Line2D.Float(right, centerY, centerX + centerSize, centerY);
			if (hasCenter) {
				line3 = new Line2D.Float(centerX - halfDash, centerY, centerX + halfDash, centerY);
			}
		}
		shapes.add(new PaintedShape(line1, color, stroke, false));
		shapes.add(new PaintedShape(line2, color, stroke, false));
		if (hasCenter) {
			shapes.add(new PaintedShape(line3, color, stroke, false));
		}
	}

	/**
	 * Dots come from zero-length dashes with round caps, each with a diameter of the border width.
	 * Example: length 100, count 5, width 4 and an identity aligner: half-length 50, gap 50 -
	 * 4·1.5 - 4 = 40, spacing 40 / 2 + 4 = 24, and a phase of 24 - 2 puts the first dot 2 from
	 * each end. That yields dots at 2, 26, 50, 74 and 98, the middle one from its own line.
	 */
	private void addDottedBorder(float left, float top, float right, float bottom, float width, boolean vertical, int count, Color color) {
		// check parameters
		if (!(right > left && bottom > top && isVisible(color))) {
			return;
		}
		float actualBorder = aligner.toDeviceCoordinate(width, PixelAligner.SNAP, vertical, true, transform);
		float virtualBorder = aligner.toUserCoordinate(actualBorder, vertical, true, transform);

		// compute dot distance
		boolean hasCenter = count % 2 != 0;
		float length = vertical ? ((bottom - top) / 2f) : ((right - left) / 2f);

		float centerSize = hasCenter ? actualBorder : (actualBorder / 2f);
		// count / 2 is an integer division, so for count 5 the factor is 1.5.
		float space = length - actualBorder * (count / 2 - 0.5f) - centerSize;
		float factor = (count - 1f) / 2f;
		space = (space / factor) + actualBorder;
		if (space <= 0f) {
			return;
		}
		space = aligner.toUserCoordinate(space, vertical, true, transform);

		// position shapes
		Line2D line3 = null;
		float centerX = (left + right) / 2f;
		float centerY = (top + bottom) / 2f;
		float halfSize = actualBorder / 2f;
		// After this point centerSize is reused as half the spacing, so the end lines stop before
		// the space reserved for the middle dot.
		centerSize = hasCenter ? (space / 2f) : 0f;
		float virtualHalf = aligner.toUserCoordinate(halfSize, vertical, true, transform);
		BasicStroke stroke = new BasicStroke(virtualBorder, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 1f, new float[] { 0f, space }, Math.max(0f, space - virtualHalf));
		Line2D line1;
		Line2D line2;
		if (vertical) {
			line1 = new Line2D.Float(centerX, top, centerX, centerY - centerSize);
			line2 = new Line2D.Float(centerX, bottom, centerX, centerY + centerSize);
			if (hasCenter) {
				line3 = new Line2D.Float(centerX, centerY - virtualHalf, centerX, centerY + virtualHalf);
			}
		} else {
			line1 = new Line2D.Float(left, centerY, centerX - centerSize, centerY);
			line2 = new Line2D.Float(right, centerY, centerX + centerSize, centerY);
			if (hasCenter) {
				line3 = new Line2D.Float(centerX - virtualHalf, centerY, centerX + virtualHalf, centerY);
			}
		}
		shapes.add(new PaintedShape(line1, color, stroke, false));
		shapes.add(new PaintedShape(line2, color, stroke, false));
		if (hasCenter) {
			shapes.add(new PaintedShape(line3, color, stroke, false));
		}
	}

	/**
	 * Gives where a side's two halves meet at a corner. A grooved, ridged or double neighbour uses
	 * its own half so the two halves line up; otherwise the own half is scaled by the thickness
	 * ratio, so left 6 and top 3 give 1.5 · 2 = 3. A ratio that is not positive, NaN included,
	 * gives 0.
	 */
	private float scaledLength(float neighborPart, short neighborStyle, float ownPart, float ratio) {
		if (ratio > 0f) {
			switch (neighborStyle) {
			case 195:
			case 196:
			case 197:
				return neighborPart;
			default:
				return ownPart * ratio;
			}
		} else {
			return 0f;
		}
	}

	/**
	 * Same as scaledLength for double sides: a double neighbour uses its third, a grooved or
	 * ridged neighbour scales by the ratio of the remaining halves, and any other neighbour scales
	 * by the plain thickness ratio.
	 */
	private float scaledCornerLength(float neighborPart, short neighborStyle, float ownPart, float grooveRatio, float ratio) {
		if (ratio > 0f) {
			switch (neighborStyle) {
			case 195:
				return neighborPart;
			case 196:
			case 197:
				return ownPart * grooveRatio;
			default:
				return ownPart * ratio;
			}
		} else {
			return 0f;
		}
	}

	/**
	 * Fully opaque colors only; a null color counts as not opaque.
	 */
	private boolean isOpaque(Color color) {
		return color != null && color.getAlpha() == 255;
	}

	/**
	 * Null and fully transparent colors are treated as invisible and skipped everywhere.
	 */
	private boolean isVisible(Color color) {
		return color != null && color.getAlpha() > 0;
	}

	/**
	 * Top and left sides pass false and bottom and right pass true, so inset (198) lightens top
	 * and left and darkens bottom and right, while outset (199) does the opposite; groove (196)
	 * follows inset and ridge (197) follows outset. Other styles keep the color.
	 */
	private Color adjustColor(Color color, short style, boolean vertical) {
		switch (style) {
		case 196:
		case 198:
			return vertical ? canvas.darken(color) : canvas.lighten(color);
		case 197:
		case 199:
			return vertical ? canvas.lighten(color) : canvas.darken(color);
		default:
			return color;
		}
	}

	/**
	 * The opposite shading, used for the inner half of grooves and ridges and for the inner part
	 * of two-part sides.
	 */
	private Color adjustColorInverse(Color color, short style, boolean vertical) {
		switch (style) {
		case 196:
		case 199:
			return vertical ? canvas.lighten(color) : canvas.darken(color);
		case 197:
		case 198:
			return vertical ? canvas.darken(color) : canvas.lighten(color);
		default:
			return color;
		}
	}

	/**
	 * Returns how far a side's inner edge moves in at one end. Example: a square top-left corner
	 * with a left thickness of 4 puts the top side's inner edge 4 further right than its outer
	 * edge, which gives a 45° miter when both thicknesses are equal.
	 */
	private float sideOffset(RoundedBox box, float thickness, short style) {
		switch (style) {
		case 192:
		case 193:
			// dotted and dashed sides are not inset
			return 0f;
		default:
			// square corners are inset by the neighboring side's thickness
			return box.isRounded() ? 0f : thickness;
		}
	}
}
