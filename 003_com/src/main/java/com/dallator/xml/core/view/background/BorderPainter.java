/*
 * Builds a box border from a PaintStyle: snapped outer, inner and innermost bounds, corner radii
 * scaled to fit, four corner segments and four edge bands between them, returned as filled or
 * stroked PaintedShape entries in a PaintShapes. buildBorder drives every step, and the steps pass
 * data mostly through instance fields, so their order matters and one instance serves one build at
 * a time. Under a transform, bounds, corners and segments are recomputed in transformed space and
 * the shapes are mapped back. One-color solid borders merge into one path where possible; other
 * borders are painted band by band, with mitred or rounded corners, dashes or dots.
 */
package com.dallator.xml.core.view.background;

import com.dallator.css.CssKeyword;
import com.dallator.xml.core.color.ColorUtils;
import com.dallator.util.awt.PixelSnapper;
import com.dallator.xml.core.color.ColorContext;
import com.dallator.xml.core.util.FloatRect;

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
 * Per-call geometry lives in the fields below; every build overwrites them, and the private
 * helpers read what earlier helpers wrote rather than taking it as arguments.
 */
public final class BorderPainter {
    private static final boolean ENABLED = true;

    /**
     * Sides in clockwise order starting at TOP; only collectSegments walks them, to find where a
     * run of painted sides begins.
     */
    private enum Side {
        TOP, RIGHT, BOTTOM, LEFT;
        /**
         * Cached so each walk does not copy the array that values() returns.
         */
        private static final Side[] SIDES = values();

        /**
         * Steps one side clockwise (true) or counterclockwise (false), wrapping at both ends:
         * LEFT.next(true) gives TOP and TOP.next(false) gives LEFT.
         */
        public Side next(final boolean clockwise) {
            int ordinal = ordinal();
            if (clockwise) {
                ordinal += 1;
            } else {
                ordinal -= 1;
            }

            if (ordinal >= SIDES.length) {
                return TOP;
            } else if (ordinal < 0) {
                return LEFT;
            }
            return SIDES[ordinal];
        }
    }

    /**
     * Snaps every coordinate and length (applyRounding) and maps values and shapes back out of
     * clipTransform (untransformValue, untransformShape); fixed at construction.
     */
    private final PixelSnapper graphics;
    /**
     * Must be set before buildBorder produces any edge, corner or outer shape, since those calls
     * dereference it without a null check.
     */
    private ShapeFactory shapeFactory;
    /**
     * Must be set before any edge or corner is painted: outerShade and innerShade fetch its
     * ColorUtils before looking at the style, even for SOLID.
     */
    private ColorContext colorFactory;
    /**
     * When false, box.transform is ignored, clipTransform stays null and buildBorder does a single
     * untransformed pass.
     */
    private boolean enabled;
    /**
     * The transform of the current box or null; non-null selects the second, transformed geometry
     * pass and the mapping of shapes back through untransformShape.
     */
    private AffineTransform clipTransform;

    /**
     * Style of the build in progress; paintSides reads its outline colors from here.
     */
    private PaintStyle box;

    /*
     * borders
     */
    private float topWidth;
    /**
     * Effective band widths, 0 when the style is NONE or the width is not positive. computeBounds
     * uses topWidth for the top band, bottomWidth for the bottom, leftWidth for the left and
     * rightWidth for the right.
     */
    private float bottomWidth;
    private float leftWidth;
    private float rightWidth;
    /**
     * Taken from the box insets and clamped at 0; they only move the innermost bounds inward in
     * computeBounds (topLeftRadius on the left, topRightRadius on the top, bottomRightRadius on
     * the right, bottomLeftRadius on the bottom) and play no part in the corner curves.
     */
    private float topRightRadius;
    private float bottomRightRadius;
    private float bottomLeftRadius;
    private float topLeftRadius;
    /**
     * Snapped bounds on three levels: outer is the frame, inner is outer moved in by the band
     * widths, innermost is inner moved in by the insets. The transformed pass overwrites all
     * twelve.
     */
    private float outerLeft;
    private float outerTop;
    private float outerRight;
    private float outerBottom;
    private float innerLeft;
    private float innerTop;
    private float innerRight;
    private float innerBottom;
    private float innermostLeft;
    private float innermostTop;
    private float innermostRight;
    private float innermostBottom;
    /**
     * Corner radii from loadCorners, each pair either both positive or both 0.
     * computeCornerSegments maps bottomLeft* to the top-left corner, topLeft* to the top-right,
     * topRight* to the bottom-right and bottomRight* to the bottom-left.
     */
    private float bottomLeftX;
    private float bottomLeftY;
    private float topLeftX;
    private float topLeftY;
    private float bottomRightX;
    private float bottomRightY;
    private float topRightX;
    private float topRightY;
    /**
     * Per-corner origin and signed radius, rewritten by computeCornerSegments on each pass; the
     * radius sign points from the origin toward the box corner, x negative on the left and y
     * negative on the top.
     */
    private final CornerClipper geometry = new CornerClipper();

    /**
     * Normalized styles. topStyle goes with the top band, leftStyle with the right band,
     * rightStyle with the bottom band and bottomStyle with the left band, the same pairing
     * effectiveWidth and the paint methods use.
     */
    private CssKeyword topStyle = CssKeyword.NONE;
    private CssKeyword rightStyle = CssKeyword.NONE;
    private CssKeyword bottomStyle = CssKeyword.NONE;
    private CssKeyword leftStyle = CssKeyword.NONE;

    /**
     * One CornerPath per box corner: topSegment is top-left, rightSegment top-right, leftSegment
     * bottom-right and bottomSegment bottom-left, as computeSegments initializes them.
     */
    private final CornerPath topSegment = new CornerPath();
    private final CornerPath rightSegment = new CornerPath();
    private final CornerPath bottomSegment = new CornerPath();
    private final CornerPath leftSegment = new CornerPath();

    /**
     * Rectangles of the four straight bands between the corners, filled by computeClipAreas:
     * topRightClip is the top band, bottomRightClip the bottom, bottomLeftClip the left and
     * topLeftClip the right.
     */
    private final EdgeBounds topRightClip = new EdgeBounds();
    private final EdgeBounds bottomRightClip = new EdgeBounds();
    private final EdgeBounds bottomLeftClip = new EdgeBounds();
    private final EdgeBounds topLeftClip = new EdgeBounds();
    /**
     * Length of the partial top band, or -1 when unset; offsetOutward anchors it at the band's end
     * instead of its start.
     */
    private float offset;
    private boolean offsetOutward;

    /*
     * dashes & dots
     */
    private int topDashes;
    /**
     * Dash or dot counts from computeDashes: topDashes for the top band, rightDashes the bottom,
     * bottomDashes the left, leftDashes the right. A value of 1 means the style is neither dashed
     * nor dotted or the band is shorter than it is thick.
     */
    private int leftDashes;
    private int rightDashes;
    private int bottomDashes;


    /*
     * paths
     */
    private final ArrayList<PaintedShape> paths = new ArrayList<PaintedShape>();
    /**
     * Set in buildBorder when the right band alone covers the full frame width (or the bottom band
     * alone the full height); the matching paint method then relocates that band's rectangle.
     */
    private boolean horizontalOnly;
    private boolean verticalOnly;
    /**
     * Result of geometry.clone(), set only when some corner is rounded; stays null for square
     * boxes.
     */
    private CornerClipper clipSegments;
    /**
     * Filled only when box.showBorder is false, by buildOuterShapes; otherwise all three stay null
     * in the result.
     */
    private Shape outerShape;
    private Shape middleShape;
    private Shape innerShape;

    public BorderPainter(final PixelSnapper graphics) {
        this.graphics = graphics;
    }

    public void setShapeFactory(final ShapeFactory shapeFactory) {
        this.shapeFactory = shapeFactory;
    }

    public ShapeFactory getShapeFactory() {
        return this.shapeFactory;
    }

    public void setColorFactory(final ColorContext colorFactory) {
        this.colorFactory = colorFactory;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Shorthand for buildBorder(box, false), so an empty frame yields null.
     */
    public PaintShapes buildBorder(final PaintStyle box) {
        return buildBorder(box, false);
    }

    /**
     * Returns null for a null box, null bounds, or empty bounds unless force is true. Otherwise it
     * runs the whole pipeline against this instance's fields; the result holds paths only when
     * showBackground is false and some band has width, and outer shapes only when showBorder is
     * false.
     */
    public PaintShapes buildBorder(final PaintStyle box, boolean force) {
        if (box == null) {
            return null;
        }

        final FloatRect frame = box.bounds;
        if ((frame == null) || (!force && frame.isEmpty())) {
            return null;
        }

        this.box = box;

        // The box transform is used only when the painter is enabled; a null clipTransform skips
        // the second pass and the final shape mapping.
        clipTransform = this.enabled ? box.transform : null;

        final BorderStyles borders = box.borders;
        if (borders != null) {
            this.topStyle = normalizeStyle(borders.getTop());
            this.rightStyle = normalizeStyle(borders.getBottom());
            this.bottomStyle = normalizeStyle(borders.getLeft());
            this.leftStyle = normalizeStyle(borders.getRight());
        } else {
            this.topStyle = CssKeyword.NONE;
            this.rightStyle = CssKeyword.NONE;
            this.bottomStyle = CssKeyword.NONE;
            this.leftStyle = CssKeyword.NONE;
        }

        // Widths pair with styles as described on the style fields; a positive offset under NONE
        // becomes 0, so later code can test widths alone.
        this.topWidth = effectiveWidth(box.topOffset, this.topStyle);
        this.bottomWidth = effectiveWidth(box.rightOffset, this.rightStyle);
        this.leftWidth = effectiveWidth(box.bottomOffset, this.bottomStyle);
        this.rightWidth = effectiveWidth(box.leftOffset, this.leftStyle);

        // Uses exact float equality with the frame size; e.g. rightWidth 100, leftWidth 0 and a
        // frame 100 wide set horizontalOnly.
        this.horizontalOnly = (this.rightWidth > 0) && (this.leftWidth == 0) && (this.rightWidth == frame.getWidth());
        this.verticalOnly = (this.bottomWidth > 0) && (this.topWidth == 0) && (this.bottomWidth == frame.getHeight());

        // Negative insets become 0 so a negative value is not passed on to computeBounds.
        this.topRightRadius = clampNonNegative(box.topInset);
        this.bottomRightRadius = clampNonNegative(box.leftInset);
        this.bottomLeftRadius = clampNonNegative(box.rightInset);
        this.topLeftRadius = clampNonNegative(box.bottomInset);

        // opacity holds the border length (-1 when none is set), hasClip anchors it at the end
        setOffset(box.opacity, box.hasClip);

        // Set when some band has width but an invisible color; then the lineWidths array is
        // withheld.
        boolean trailingEdges = false;

        // clipSegments and the three outer shapes stay null unless the steps below set them again.
        clipSegments = null;

        outerShape = null;
        middleShape = null;
        innerShape = null;

        paths.clear();

        // A clipper shape takes precedence over box.metrics; loadCorners must run before
        // computeCornerSegments reads the radius fields.
        loadCorners(box.metrics, box.shape);

        // First pass in untransformed coordinates: bounds, scaled corners, corner segments and
        // band rectangles. clipSegments and the dash counts are taken from this pass.
        computeBounds(frame, false);
        computeCornerSegments(false);
        computeSegments();
        buildClipSegments();
        computeDashes();

        // Second pass in transformed space: the same three steps rerun with snapping through
        // clipTransform, overwriting bounds, geometry and band rectangles; dash counts are not
        // recomputed.
        if (clipTransform != null) {
            computeBounds(frame, true);
            computeCornerSegments(true);
            computeSegments();
        }

        // The outer, middle and inner shapes come from whichever pass ran last and are mapped back
        // through clipTransform.
        if (!box.showBorder) {
            buildOuterShapes();
        }

        // Bands are painted only when showBackground is false and at least one band has width.
        if (!box.showBackground && ((this.topWidth > 0) || (this.bottomWidth > 0) || (this.leftWidth > 0) || (this.rightWidth > 0))) {
            // Must follow the last computeClipAreas, which would overwrite the trimmed top band,
            // and precede paintSides, which reads it.
            applyOffset();

            trailingEdges = paintSides();

            // Paint geometry was built in transformed coordinates, so each shape is mapped back;
            // entries with a null shape are left alone.
            if (clipTransform != null) {
                for (int i = 0, n = paths.size(); i < n; i++) {
                    PaintedShape shape = paths.get(i);
                    Shape path = shape.getShape();
                    if (path != null) {
                        shape.setShape(graphics.untransformShape(path, true, clipTransform));
                    }
                }
            }
        }
        // Half of each band width, in top, right, bottom, left order, handed out only when paths
        // exist, no band was skipped for an invisible color and every path is anti-aliased.
        float[] lineWidths = null;
        if (!trailingEdges && !paths.isEmpty() && !paths.stream().anyMatch(s -> !s.isAntiAlias())) {
            lineWidths = new float[]{this.topWidth / 2, this.rightWidth / 2, this.bottomWidth / 2, this.leftWidth / 2};
        }

        return new PaintShapes(paths, outerShape, middleShape, lineWidths, innerShape, clipSegments, trailingEdges);
    }

    /**
     * Snaps outer edges to the nearest pixel (the boolean after the mode is false for x and true
     * for y values), then steps inward by zero-snapped widths and insets. E.g. frame x 0,
     * leftWidth 4 and topLeftRadius 6 give outerLeft 0, innerLeft 4 and innermostLeft 10 when
     * snapping keeps whole numbers. With postTransform the snapping goes through clipTransform.
     */
    private void computeBounds(final FloatRect rect, final boolean postTransform) {
        final AffineTransform t = postTransform ? this.clipTransform : null;
        this.outerLeft = this.graphics.applyRounding(rect.x, PixelSnapper.NEAREST, false, true, t);
        this.outerTop = this.graphics.applyRounding(rect.y, PixelSnapper.NEAREST, true, true, t);
        this.outerRight = this.graphics.applyRounding(rect.x + rect.width, PixelSnapper.NEAREST, false, true, t);
        this.outerBottom = this.graphics.applyRounding(rect.y + rect.height, PixelSnapper.NEAREST, true, true, t);

        this.innerLeft = this.outerLeft + this.graphics.applyRounding(this.leftWidth, PixelSnapper.ZERO_SNAP, false, true, t);
        this.innerTop = this.outerTop + this.graphics.applyRounding(this.topWidth, PixelSnapper.ZERO_SNAP, true, true, t);
        this.innerRight = this.outerRight - this.graphics.applyRounding(this.rightWidth, PixelSnapper.ZERO_SNAP, false, true, t);
        this.innerBottom = this.outerBottom - this.graphics.applyRounding(this.bottomWidth, PixelSnapper.ZERO_SNAP, true, true, t);

        // Innermost bounds feed only buildOuterShapes.
        this.innermostLeft = this.innerLeft + this.graphics.applyRounding(this.topLeftRadius, PixelSnapper.ZERO_SNAP, false, true, t);
        this.innermostTop = this.innerTop + this.graphics.applyRounding(this.topRightRadius, PixelSnapper.ZERO_SNAP, true, true, t);
        this.innermostRight = this.innerRight - this.graphics.applyRounding(this.bottomRightRadius, PixelSnapper.ZERO_SNAP, false, true, t);
        this.innermostBottom = this.innerBottom - this.graphics.applyRounding(this.bottomLeftRadius, PixelSnapper.ZERO_SNAP, true, true, t);
    }

    /**
     * Clones geometry when any corner has both radii positive; after loadCorners a corner's radii
     * are either both positive or both 0, so this means any rounded corner.
     */
    private void buildClipSegments() {
        if (((this.bottomLeftX > 0) && (this.bottomLeftY > 0))
                || ((this.topLeftX > 0) && (this.topLeftY > 0))
                || ((this.bottomRightX > 0) && (this.bottomRightY > 0))
                || ((this.topRightX > 0) && (this.topRightY > 0))) {
            this.clipSegments = this.geometry.clone();
        }
    }

    /**
     * Builds three nested outlines from the current corner geometry at the outer, inner and
     * innermost bounds, then maps each back through clipTransform, which is null when there is no
     * transform.
     */
    private void buildOuterShapes() {
        this.outerShape = this.geometry.buildShape(this.outerLeft, this.outerTop, this.outerRight, this.outerBottom, this.shapeFactory);
        this.middleShape = this.geometry.buildShape(this.innerLeft, this.innerTop, this.innerRight, this.innerBottom, this.shapeFactory);
        this.innerShape = this.geometry.buildShape(this.innermostLeft, this.innermostTop, this.innermostRight, this.innermostBottom, this.shapeFactory);

        this.outerShape = this.graphics.untransformShape(this.outerShape, true, this.clipTransform);
        this.middleShape = this.graphics.untransformShape(this.middleShape, true, this.clipTransform);
        this.innerShape = this.graphics.untransformShape(this.innerShape, true, this.clipTransform);
    }

    /**
     * Tries the merged one-color path first; otherwise paints the four bands, collecting the
     * invisible-color flag from each, and then appends a blended shape for each rounded corner
     * whose two colors are visible.
     */
    private boolean paintSides() {
        boolean trailingEdges = false;
        if (!tryPaintUniform(this.outerLeft, this.outerTop, this.outerRight, this.outerBottom, this.innerLeft, this.innerTop, this.innerRight, this.innerBottom, this.box.outline,
                this.topWidth, this.rightWidth, this.bottomWidth, this.leftWidth)) {
            // Each edge painter gets the outline colors and the width of its own band:
            // paintTopEdge the top, paintRightEdge the bottom, paintBottomEdge the left and
            // paintLeftEdge the right.
            trailingEdges = paintTopEdge(this.box.outline, this.topWidth);
            trailingEdges |= paintRightEdge(this.box.outline, this.bottomWidth);
            trailingEdges |= paintBottomEdge(this.box.outline, this.leftWidth);
            trailingEdges |= paintLeftEdge(this.box.outline, this.rightWidth);

            paintTopSegment(this.box.outline);
            paintLeftSegment(this.box.outline);
            paintBottomSegment(this.box.outline);
            paintRightSegment(this.box.outline);
        }
        return trailingEdges;
    }

    /**
     * Reads corner radii from the clipper when present, else from the radii, else zeros them. The
     * clipper branch negates the same components computeCornerSegments stores negated, so a
     * clipper built by this class reads back as positive radii.
     */
    private void loadCorners(final BorderRadii radii, final CornerClipper clipper) {
        if (clipper != null) {
            this.topLeftX = clipper.topRight.radiusX;
            this.topLeftY = -clipper.topRight.radiusY;
            this.topRightX = clipper.bottomRight.radiusX;
            this.topRightY = clipper.bottomRight.radiusY;
            this.bottomRightX = -clipper.bottomLeft.radiusX;
            this.bottomRightY = clipper.bottomLeft.radiusY;
            this.bottomLeftX = -clipper.topLeft.radiusX;
            this.bottomLeftY = -clipper.topLeft.radiusY;
        } else if (radii != null) {
            this.topLeftX = radii.topRightX.value;
            this.topLeftY = radii.topRightY.value;
            this.topRightX = radii.bottomRightX.value;
            this.topRightY = radii.bottomRightY.value;
            this.bottomRightX = radii.bottomLeftX.value;
            this.bottomRightY = radii.bottomLeftY.value;
            this.bottomLeftX = radii.topLeftX.value;
            this.bottomLeftY = radii.topLeftY.value;
        } else {
            this.topLeftX = 0;
            this.topLeftY = 0;
            this.topRightX = 0;
            this.topRightY = 0;
            this.bottomRightX = 0;
            this.bottomRightY = 0;
            this.bottomLeftX = 0;
            this.bottomLeftY = 0;
        }

        // A corner with either radius at or below 0 is square: both radii become 0, which keeps
        // the both-or-neither rule later code relies on.
        if ((this.topLeftX <= 0) || (this.topLeftY <= 0)) {
            this.topLeftX = 0;
            this.topLeftY = 0;
        }

        if ((this.topRightX <= 0) || (this.topRightY <= 0)) {
            this.topRightX = 0;
            this.topRightY = 0;
        }

        if ((this.bottomRightX <= 0) || (this.bottomRightY <= 0)) {
            this.bottomRightX = 0;
            this.bottomRightY = 0;
        }

        if ((this.bottomLeftX <= 0) || (this.bottomLeftY <= 0)) {
            this.bottomLeftX = 0;
            this.bottomLeftY = 0;
        }
    }

    /**
     * Scales radii so adjacent corners fit along each side, then writes each corner's origin and
     * signed radius into geometry. In the transformed pass the radii are first snapped through
     * clipTransform to match the snapped bounds.
     */
    private void computeCornerSegments(final boolean postTransform) {
        final float left = this.outerLeft;
        final float top = this.outerTop;

        float width = this.outerRight - this.outerLeft;
        float height = this.outerBottom - this.outerTop;

        float topLeftX = this.topLeftX;
        float topLeftY = this.topLeftY;
        float topRightX = this.topRightX;
        float topRightY = this.topRightY;
        float bottomRightX = this.bottomRightX;
        float bottomRightY = this.bottomRightY;
        float bottomLeftX = this.bottomLeftX;
        float bottomLeftY = this.bottomLeftY;

        if (postTransform && (this.clipTransform != null)) {
            topLeftX = this.graphics.applyRounding(topLeftX, PixelSnapper.ZERO_SNAP, false, true, this.clipTransform);
            topLeftY = this.graphics.applyRounding(topLeftY, PixelSnapper.ZERO_SNAP, true, true, this.clipTransform);
            topRightX = this.graphics.applyRounding(topRightX, PixelSnapper.ZERO_SNAP, false, true, this.clipTransform);
            topRightY = this.graphics.applyRounding(topRightY, PixelSnapper.ZERO_SNAP, true, true, this.clipTransform);
            bottomRightX = this.graphics.applyRounding(bottomRightX, PixelSnapper.ZERO_SNAP, false, true, this.clipTransform);
            bottomRightY = this.graphics.applyRounding(bottomRightY, PixelSnapper.ZERO_SNAP, true, true, this.clipTransform);
            bottomLeftX = this.graphics.applyRounding(bottomLeftX, PixelSnapper.ZERO_SNAP, false, true, this.clipTransform);
            bottomLeftY = this.graphics.applyRounding(bottomLeftY, PixelSnapper.ZERO_SNAP, true, true, this.clipTransform);
        }

        // Each ratio compares a side's length to the sum of the two radii on it: leftRatio the top
        // side's horizontal radii, topRatio the right side's vertical radii, rightRatio the bottom
        // side's horizontal radii and bottomRatio the left side's vertical radii. E.g. width 100
        // with top radii 80 and 40 gives 100 / 120, about 0.83.
        final float leftRatio = ratio(width, bottomLeftX + topLeftX);
        final float topRatio = ratio(height, topLeftY + topRightY);
        final float rightRatio = ratio(width, bottomRightX + topRightX);
        final float bottomRatio = ratio(height, bottomLeftY + bottomRightY);

        // The smallest ratio scales every radius, so corner shapes keep their proportions; in the
        // example all eight values shrink by 0.83 and the top radii become about 67 and 33.
        final float ratio = Math.min(leftRatio, Math.min(topRatio, Math.min(rightRatio, bottomRatio)));

        // scale all radii down when adjacent radii don't fit into the box
        if (ratio < 1) {
            topLeftX *= ratio;
            topLeftY *= ratio;
            topRightX *= ratio;
            topRightY *= ratio;
            bottomRightX *= ratio;
            bottomRightY *= ratio;
            bottomLeftX *= ratio;
            bottomLeftY *= ratio;
        }


        // Origins sit at the box corner moved inward by the radius on both axes; e.g. left 0, top
        // 0 and top-left radii 10 and 6 put that origin at (10, 6) with radius (-10, -6).
        this.geometry.topLeft.originX = left + bottomLeftX;
        this.geometry.topLeft.originY = top + bottomLeftY;
        this.geometry.topLeft.radiusX = -bottomLeftX;
        this.geometry.topLeft.radiusY = -bottomLeftY;

        this.geometry.topRight.originX = left + width - topLeftX;
        this.geometry.topRight.originY = top + topLeftY;
        this.geometry.topRight.radiusX = topLeftX;
        this.geometry.topRight.radiusY = -topLeftY;

        this.geometry.bottomLeft.originX = left + bottomRightX;
        this.geometry.bottomLeft.originY = top + height - bottomRightY;
        this.geometry.bottomLeft.radiusX = -bottomRightX;
        this.geometry.bottomLeft.radiusY = bottomRightY;

        this.geometry.bottomRight.originX = left + width - topRightX;
        this.geometry.bottomRight.originY = top + height - topRightY;
        this.geometry.bottomRight.radiusX = topRightX;
        this.geometry.bottomRight.radiusY = topRightY;
    }

    /**
     * Returns side length over radius sum, or 1 when the sum is 0 or less, so a side without radii
     * never forces scaling.
     */
    private float ratio(final float width, final float radiusSum) {
        if (radiusSum > 0) {
            return width / radiusSum;
        }
        return 1;
    }

    /**
     * Keeps only the styles that draw something and maps every other keyword to NONE; a null style
     * makes the switch throw NullPointerException.
     */
    private CssKeyword normalizeStyle(final CssKeyword style) {
        switch (style) {
            case SOLID:
            case INSET:
            case OUTSET:
            case DOUBLE:
            case RIDGE:
            case GROOVE:
            case DASHED:
            case DOTTED:
                return style;
            default:
                return CssKeyword.NONE;
        }
    }

    /**
     * A band counts only with a drawn style and a positive width: width 3 with NONE gives 0, width
     * -2 with SOLID gives 0.
     */
    private float effectiveWidth(final float width, final CssKeyword style) {
        if ((style != CssKeyword.NONE) && (width > 0)) {
            return width;
        }
        return 0;
    }

    private float clampNonNegative(final float toTest) {
        return toTest > 0 ? toTest : 0;
    }

    /**
     * Initializes each corner segment from its outer corner point, its inner corner point and its
     * geometry corner, then derives the band rectangles from them; must follow
     * computeCornerSegments on the same pass.
     */
    private void computeSegments() {
        this.topSegment.init(this.outerLeft, this.outerTop, this.innerLeft, this.innerTop, this.geometry.topLeft, false);
        this.rightSegment.init(this.outerRight, this.outerTop, this.innerRight, this.innerTop, this.geometry.topRight, false);
        this.bottomSegment.init(this.outerLeft, this.outerBottom, this.innerLeft, this.innerBottom, this.geometry.bottomLeft, false);
        this.leftSegment.init(this.outerRight, this.outerBottom, this.innerRight, this.innerBottom, this.geometry.bottomRight, false);

        computeClipAreas();
    }

    /**
     * Each band rectangle is bounded by its two corner segments; a rounded corner contributes one
     * of the segment's inner coordinates, a square one its outer coordinate. The length helpers
     * below read the rectangles back and fix which coordinate of each is the larger.
     */
    private void computeClipAreas() {
        if (this.topSegment.isRounded()) {
            this.topRightClip.x1 = this.topSegment.innerLeft;
            this.topRightClip.y1 = this.topSegment.top;
        } else {
            this.topRightClip.x1 = this.topSegment.left;
            this.topRightClip.y1 = this.topSegment.top;
        }

        if (this.rightSegment.isRounded()) {
            this.topRightClip.x2 = this.rightSegment.innerLeft;
            this.topRightClip.y2 = this.rightSegment.innerBottom;
        } else {
            this.topRightClip.x2 = this.rightSegment.left;
            this.topRightClip.y2 = this.rightSegment.innerBottom;
        }

        if (this.bottomSegment.isRounded()) {
            this.bottomRightClip.x1 = this.bottomSegment.innerLeft;
            this.bottomRightClip.y1 = this.bottomSegment.top;
        } else {
            this.bottomRightClip.x1 = this.bottomSegment.left;
            this.bottomRightClip.y1 = this.bottomSegment.top;
        }

        if (this.leftSegment.isRounded()) {
            this.bottomRightClip.x2 = this.leftSegment.innerLeft;
            this.bottomRightClip.y2 = this.leftSegment.innerBottom;
        } else {
            this.bottomRightClip.x2 = this.leftSegment.left;
            this.bottomRightClip.y2 = this.leftSegment.innerBottom;
        }

        if (this.topSegment.isRounded()) {
            this.bottomLeftClip.x1 = this.topSegment.left;
            this.bottomLeftClip.y1 = this.topSegment.innerTop;
        } else {
            this.bottomLeftClip.x1 = this.topSegment.left;
            this.bottomLeftClip.y1 = this.topSegment.top;
        }

        if (this.bottomSegment.isRounded()) {
            this.bottomLeftClip.x2 = this.bottomSegment.innerRight;
            this.bottomLeftClip.y2 = this.bottomSegment.innerTop;
        } else {
            this.bottomLeftClip.x2 = this.bottomSegment.innerRight;
            this.bottomLeftClip.y2 = this.bottomSegment.top;
        }

        if (this.rightSegment.isRounded()) {
            this.topLeftClip.x1 = this.rightSegment.left;
            this.topLeftClip.y1 = this.rightSegment.innerTop;
        } else {
            this.topLeftClip.x1 = this.rightSegment.left;
            this.topLeftClip.y1 = this.rightSegment.top;
        }

        if (this.leftSegment.isRounded()) {
            this.topLeftClip.x2 = this.leftSegment.innerRight;
            this.topLeftClip.y2 = this.leftSegment.innerTop;
        } else {
            this.topLeftClip.x2 = this.leftSegment.innerRight;
            this.topLeftClip.y2 = this.leftSegment.top;
        }
    }

    /**
     * Run length of the top band; it shrinks when applyOffset trims the band.
     */
    private float getTopLength() {
        return this.topRightClip.x2 - this.topRightClip.x1;
    }

    /**
     * Vertical extent of topRightClip, used as the top band's thickness by dashCount and the split
     * styles.
     */
    private float getRightLength() {
        return this.topRightClip.y2 - this.topRightClip.y1;
    }

    private float getBottomLength() {
        return this.bottomRightClip.x2 - this.bottomRightClip.x1;
    }

    /**
     * Thickness of the bottom band; paintRightEdge paints only when y2 < y1, so this is positive
     * for any painted bottom band.
     */
    private float getLeftLength() {
        return this.bottomRightClip.y1 - this.bottomRightClip.y2;
    }

    /**
     * Thickness and run length of the left band from bottomLeftClip.
     */
    private float getBottomLeftWidth() {
        return this.bottomLeftClip.x2 - this.bottomLeftClip.x1;
    }

    private float getBottomLeftHeight() {
        return this.bottomLeftClip.y2 - this.bottomLeftClip.y1;
    }

    /**
     * Thickness of the right band; paintLeftEdge paints only when x2 < x1, hence x1 - x2.
     */
    private float getTopLeftWidth() {
        return this.topLeftClip.x1 - this.topLeftClip.x2;
    }

    private float getTopLeftHeight() {
        return this.topLeftClip.y2 - this.topLeftClip.y1;
    }

    /**
     * Halves and thirds of band thicknesses for RIDGE, GROOVE and DOUBLE splits, never below 1.
     */
    private float halfRightLength() {
        return divideAtLeastOne(getRightLength(), 2);
    }

    private float thirdRightLength() {
        return divideAtLeastOne(getRightLength(), 3);
    }

    private float halfLeftLength() {
        return divideAtLeastOne(getLeftLength(), 2);
    }

    private float thirdLeftLength() {
        return divideAtLeastOne(getLeftLength(), 3);
    }

    private float halfBottomLeftWidth() {
        return divideAtLeastOne(getBottomLeftWidth(), 2);
    }

    private float thirdBottomLeftWidth() {
        return divideAtLeastOne(getBottomLeftWidth(), 3);
    }

    private float halfTopLeftWidth() {
        return divideAtLeastOne(getTopLeftWidth(), 2);
    }

    private float thirdTopLeftWidth() {
        return divideAtLeastOne(getTopLeftWidth(), 3);
    }

    /**
     * Divides but returns at least 1: a thickness of 2 split in thirds gives 1, not 0.67.
     */
    private float divideAtLeastOne(final float numerator, final float denominator) {
        return Math.max(numerator / denominator, 1);
    }

    /**
     * A negative length disables partial drawing and clears the anchor flag, so both fields read
     * as unset whatever outward is.
     */
    private void setOffset(final float offset, final boolean outward) {
        if (offset < 0) {
            this.offset = -1;
            this.offsetOutward = false;
        } else {
            this.offset = offset;
            this.offsetOutward = outward;
        }
    }

    /**
     * Trims the top band to the offset length, keeping the end chosen by offsetOutward: e.g. band
     * 0..100 with offset 30 becomes 70..100 when outward, else 0..30. Only topRightClip changes,
     * so only the top band is shortened.
     */
    private void applyOffset() {
        if (this.offset >= 0) {
            // The length is snapped to the nearest pixel through clipTransform, like the bounds of
            // the transformed pass.
            final float lineWidth = this.graphics.applyRounding(this.offset, PixelSnapper.NEAREST, false, true, this.clipTransform);
            if (this.offsetOutward) {
                this.topRightClip.x1 = this.topRightClip.x2 - lineWidth;
            } else {
                this.topRightClip.x2 = this.topRightClip.x1 + lineWidth;
            }
        }
    }

    /**
     * Counts use the first-pass, untrimmed band rectangles; vertical bands pass true as swizzle,
     * the same flag computeBounds passes for y values.
     */
    private void computeDashes() {
        this.topDashes = dashCount(getTopLength(), getRightLength(), this.topStyle, false);
        this.rightDashes = dashCount(getBottomLength(), getLeftLength(), this.rightStyle, false);

        this.bottomDashes = dashCount(getBottomLeftHeight(), getBottomLeftWidth(), this.bottomStyle, true);
        this.leftDashes = dashCount(getTopLeftHeight(), getTopLeftWidth(), this.leftStyle, true);
    }

    /**
     * Returns 1 unless the style is DASHED or DOTTED and the band is at least as long as it is
     * thick, with positive thickness. Otherwise it divides the rounded length by thickness times 2
     * for dots or 8 for dashes, rounds up and keeps at least 2. E.g. a 100-long, 4-thick band
     * gives ceil(100 / 32) = 4 dashes or ceil(100 / 8) = 13 dots, if rounding leaves the values
     * unchanged.
     */
    private int dashCount(final float length, final float width, final CssKeyword style, final boolean swizzle) {
        if (!((length >= width) && (width > 0) && ((style == CssKeyword.DOTTED) || (style == CssKeyword.DASHED)))) {
            return 1;
        }

        int n;
        int p;

        if (style == CssKeyword.DOTTED) {
            n = 2;
            p = 4;
        } else {
            n = 8;
            p = 2;
        }

        float round;
        float size;

        round = this.graphics.applyRounding(length, PixelSnapper.IDENTITY, swizzle, true, this.clipTransform);
        size = this.graphics.applyRounding(width, PixelSnapper.IDENTITY, swizzle, true, this.clipTransform);

        // Thickness below 1 is raised toward 1 by its p-th root (fourth for dots, square for
        // dashes), which lengthens the period for thin bands: 0.25 becomes 0.5 for dashes.
        if (size < 1) {
            size = (float) Math.pow(size, 1.0 / p);
        }

        final int dashCount = (int) Math.ceil(round / (size * n));

        // At least 2, so each of the two halves drawn from the ends gets a piece.
        if (dashCount <= 2) {
            return 2;
        }

        return dashCount;
    }

    /**
     * Paints the top band from topRightClip as a horizontal near-side band. Returns true only when
     * the band is non-empty, its color invisible and its width positive; every other case returns
     * false.
     */
    private boolean paintTopEdge(final BorderColors colors, final float width) {
        float x1 = this.topRightClip.x1;
        float y1 = this.topRightClip.y1;
        float x2 = this.topRightClip.x2;
        float y2 = this.topRightClip.y2;
        if (!(x1 >= x2) && !(y1 >= y2)) {
            // An invisible color paints nothing; the width test turns a skipped band into the
            // trailing-edges flag.
            if (!isVisible(colors.getTopLeftColor())) {
                return width > 0;
            }
            // Square corners mitre the inner edge by the neighbouring band's thickness; rounded
            // corners and dashed or dotted styles use 0. E.g. a top band 0..100 with a 5-thick
            // left band and a 10-thick right band gets an inner edge 5..90.
            float startInset = edgeInset(this.topSegment, getBottomLeftWidth(), this.topStyle);
            float endInset = edgeInset(this.rightSegment, getTopLeftWidth(), this.topStyle);
            // A partial band cuts one end free of its corner, so that end loses its mitre: the
            // start when anchored at the end, the end otherwise.
            if (this.offset >= 0) {
                if (this.offsetOutward) {
                    startInset = 0;
                } else {
                    endInset = 0;
                }
            }
            switch (this.topStyle) {
                case SOLID:
                case INSET:
                case OUTSET:
                    // One full-thickness trapezoid with outer span x1..x2 and inner span trimmed
                    // by the insets; checkOpaque is true, so the opacity flag follows the color.
                    addEdgeShape(x1, x2, x1 + startInset, x2 - endInset, y1, y2, false, false,
                            outerShade(colors.getTopLeftColor(), this.topStyle, false), true);
                    break;
                // Two stripes a third of the thickness each, at the inner (y2) and outer (y1)
                // edges. Their corner insets come from insetForDouble with ratio adjacent
                // thickness over this thickness; e.g. thickness 9 beside a 6-thick solid band
                // gives a third of 3 and an outer inset of 3 * 6 / 9 = 2.
                case DOUBLE: {
                    float outerStart = startInset > 0 ? insetForDouble(thirdBottomLeftWidth(), this.bottomStyle, thirdRightLength(),
                            halfBottomLeftWidth() / halfRightLength(), getBottomLeftWidth() / getRightLength()) : 0;
                    float innerStart = startInset > 0 ? insetForDouble(thirdBottomLeftWidth(), this.bottomStyle, thirdRightLength(),
                            (getBottomLeftWidth() - halfBottomLeftWidth()) / (getRightLength() - halfRightLength()), getBottomLeftWidth() / getRightLength()) : 0;
                    float outerEnd = endInset > 0 ? insetForDouble(thirdTopLeftWidth(), this.leftStyle, thirdRightLength(),
                            halfTopLeftWidth() / halfRightLength(), getTopLeftWidth() / getRightLength()) : 0;
                    // The inner stripe's inner span is the mitred edge itself and its outer span
                    // widens from there by innerStart and by the matching end value; checkOpaque
                    // is false for both stripes.
                    addEdgeShape(x1 + startInset - innerStart,
                            x2 - endInset + (endInset > 0 ? insetForDouble(thirdTopLeftWidth(), this.leftStyle, thirdRightLength(),
                                    (getTopLeftWidth() - halfTopLeftWidth()) / (getRightLength() - halfRightLength()), getTopLeftWidth() / getRightLength()) : 0),
                            x1 + startInset, x2 - endInset, y2 - thirdRightLength(), y2, false, false,
                            innerShade(colors.getTopLeftColor(), this.topStyle, false), false);
                    addEdgeShape(x1, x2, x1 + outerStart, x2 - outerEnd, y1, y1 + thirdRightLength(), false, false,
                            outerShade(colors.getTopLeftColor(), this.topStyle, false), false);
                    break;
                }
                // Two halves split at half the thickness: the inner half uses innerShade and the
                // outer half outerShade, so RIDGE and GROOVE get contrasting halves. splitStart
                // and splitEnd place the split line's ends through insetForSplit.
                case RIDGE:
                case GROOVE: {
                    float splitStart = startInset > 0 ? insetForSplit(halfBottomLeftWidth(), this.bottomStyle, halfRightLength(), getBottomLeftWidth() / getRightLength()) : 0;
                    float splitEnd = endInset > 0 ? insetForSplit(halfTopLeftWidth(), this.leftStyle, halfRightLength(), getTopLeftWidth() / getRightLength()) : 0;
                    addEdgeShape(x1 + splitStart, x2 - splitEnd, x1 + startInset, x2 - endInset, y1 + halfRightLength(), y2, false, false,
                            innerShade(colors.getTopLeftColor(), this.topStyle, false), true);
                    addEdgeShape(x1, x2, x1 + splitStart, x2 - splitEnd, y1, y1 + halfRightLength(), false, false,
                            outerShade(colors.getTopLeftColor(), this.topStyle, false), true);
                    break;
                }
                // Dashed and dotted bands use their full rectangle and the count from
                // computeDashes, with no mitre.
                case DASHED:
                    addDashes(x1, y1, x2, y2, width, false, this.topDashes, colors.getTopLeftColor());
                    break;
                case DOTTED:
                    addDots(x1, y1, x2, y2, width, false, this.topDashes, colors.getTopLeftColor());
                    break;
                default:
                    break;
            }
            return false;
        }
        return false;
    }

    /**
     * Paints the right band from topLeftClip as a vertical far-side band, with leftStyle, the
     * right band's width and getTopRightColor; x2 is the smaller (inner) coordinate and x1 the
     * outer.
     */
    private boolean paintLeftEdge(final BorderColors colors, final float width) {
        float x2 = this.topLeftClip.x2;
        float y1 = this.topLeftClip.y1;
        float x1 = this.topLeftClip.x1;
        float y2 = this.topLeftClip.y2;
        // When the right band spans the whole frame, the rectangle moves so its inner edge sits at
        // bottomLeftClip.x1 while keeping its thickness x1 - x2: e.g. x2 10, x1 40 and
        // bottomLeftClip.x1 0 become 0 and 30.
        if (this.horizontalOnly) {
            x2 = this.bottomLeftClip.x1;
            x1 = x1 - this.topLeftClip.x2 + this.bottomLeftClip.x1;
        }
        if (!(x2 >= x1) && !(y1 >= y2)) {
            if (!isVisible(colors.getTopRightColor())) {
                return width > 0;
            }
            // Start and end insets come from the top and bottom band thicknesses at the top-right
            // and bottom-right corners, measured along y.
            float startInset = edgeInset(this.rightSegment, getRightLength(), this.leftStyle);
            float endInset = edgeInset(this.leftSegment, getLeftLength(), this.leftStyle);
            switch (this.leftStyle) {
                case SOLID:
                case INSET:
                case OUTSET:
                    // Vertical bands pass their y span as the run and x as the cross axis, with
                    // the inner x2 as crossStart.
                    addEdgeShape(y1, y2, y1 + startInset, y2 - endInset, x2, x1, true, true,
                            outerShade(colors.getTopRightColor(), this.leftStyle, true), true);
                    break;
                case DOUBLE: {
                    float outerStart = startInset > 0 ? insetForDouble(thirdRightLength(), this.topStyle, thirdTopLeftWidth(),
                            halfRightLength() / halfTopLeftWidth(), getRightLength() / getTopLeftWidth()) : 0;
                    float innerStart = startInset > 0 ? insetForDouble(thirdRightLength(), this.topStyle, thirdTopLeftWidth(),
                            (getRightLength() - halfRightLength()) / (getTopLeftWidth() - halfTopLeftWidth()), getRightLength() / getTopLeftWidth()) : 0;
                    float outerEnd = endInset > 0 ? insetForDouble(thirdLeftLength(), this.rightStyle, thirdTopLeftWidth(),
                            halfLeftLength() / halfTopLeftWidth(), getLeftLength() / getTopLeftWidth()) : 0;
                    addEdgeShape(y1 + startInset - innerStart,
                            y2 - endInset + (endInset > 0 ? insetForDouble(thirdLeftLength(), this.rightStyle, thirdTopLeftWidth(),
                                    (getLeftLength() - halfLeftLength()) / (getTopLeftWidth() - halfTopLeftWidth()), getLeftLength() / getTopLeftWidth()) : 0),
                            y1 + startInset, y2 - endInset, x2, x2 + thirdTopLeftWidth(), true, true,
                            innerShade(colors.getTopRightColor(), this.leftStyle, true), false);
                    addEdgeShape(y1, y2, y1 + outerStart, y2 - outerEnd, x1 - thirdTopLeftWidth(), x1, true, true,
                            outerShade(colors.getTopRightColor(), this.leftStyle, true), false);
                    break;
                }
                case RIDGE:
                case GROOVE: {
                    float splitStart = startInset > 0 ? insetForSplit(halfRightLength(), this.topStyle, halfTopLeftWidth(), getRightLength() / getTopLeftWidth()) : 0;
                    float splitEnd = endInset > 0 ? insetForSplit(halfLeftLength(), this.rightStyle, halfTopLeftWidth(), getLeftLength() / getTopLeftWidth()) : 0;
                    addEdgeShape(y1 + splitStart, y2 - splitEnd, y1 + startInset, y2 - endInset, x2, x1 - halfTopLeftWidth(), true, true,
                            innerShade(colors.getTopRightColor(), this.leftStyle, true), true);
                    addEdgeShape(y1, y2, y1 + splitStart, y2 - splitEnd, x1 - halfTopLeftWidth(), x1, true, true,
                            outerShade(colors.getTopRightColor(), this.leftStyle, true), true);
                    break;
                }
                case DASHED:
                    // Dash geometry takes x2 as the left edge, since it is the smaller x here.
                    addDashes(x2, y1, x1, y2, width, true, this.leftDashes, colors.getTopRightColor());
                    break;
                case DOTTED:
                    addDots(x2, y1, x1, y2, width, true, this.leftDashes, colors.getTopRightColor());
                    break;
                default:
                    break;
            }
            return false;
        }
        return false;
    }

    /**
     * Paints the bottom band from bottomRightClip as a horizontal far-side band, with rightStyle,
     * bottomWidth and getBottomLeftColor; y2 is the smaller (inner) coordinate and y1 the outer.
     */
    private boolean paintRightEdge(final BorderColors colors, final float width) {
        float x1 = this.bottomRightClip.x1;
        float y2 = this.bottomRightClip.y2;
        float x2 = this.bottomRightClip.x2;
        float y1 = this.bottomRightClip.y1;
        // Mirror of the horizontalOnly case in paintLeftEdge: the rectangle moves so its inner
        // edge sits at topRightClip.y1, keeping thickness y1 - y2.
        if (this.verticalOnly) {
            y2 = this.topRightClip.y1;
            y1 = y1 - this.bottomRightClip.y2 + this.topRightClip.y1;
        }
        if (!(x1 >= x2) && !(y2 >= y1)) {
            if (!isVisible(colors.getBottomLeftColor())) {
                return width > 0;
            }
            // Insets come from the left and right band thicknesses at the bottom-left and
            // bottom-right corners.
            float startInset = edgeInset(this.bottomSegment, getBottomLeftWidth(), this.rightStyle);
            float endInset = edgeInset(this.leftSegment, getTopLeftWidth(), this.rightStyle);
            switch (this.rightStyle) {
                case SOLID:
                case INSET:
                case OUTSET:
                    addEdgeShape(x1, x2, x1 + startInset, x2 - endInset, y2, y1, false, true,
                            outerShade(colors.getBottomLeftColor(), this.rightStyle, true), true);
                    break;
                case DOUBLE: {
                    float outerStart = startInset > 0 ? insetForDouble(thirdBottomLeftWidth(), this.bottomStyle, thirdLeftLength(),
                            halfBottomLeftWidth() / halfLeftLength(), getBottomLeftWidth() / getLeftLength()) : 0;
                    float innerStart = startInset > 0 ? insetForDouble(thirdBottomLeftWidth(), this.bottomStyle, thirdLeftLength(),
                            (getBottomLeftWidth() - halfBottomLeftWidth()) / (getLeftLength() - halfLeftLength()), getBottomLeftWidth() / getLeftLength()) : 0;
                    float outerEnd = endInset > 0 ? insetForDouble(thirdTopLeftWidth(), this.leftStyle, thirdLeftLength(),
                            halfTopLeftWidth() / halfLeftLength(), getTopLeftWidth() / getLeftLength()) : 0;
                    addEdgeShape(x1 + startInset - innerStart,
                            x2 - endInset + (endInset > 0 ? insetForDouble(thirdTopLeftWidth(), this.leftStyle, thirdLeftLength(),
                                    (getTopLeftWidth() - halfTopLeftWidth()) / (getLeftLength() - halfLeftLength()), getTopLeftWidth() / getLeftLength()) : 0),
                            x1 + startInset, x2 - endInset, y2, y2 + thirdLeftLength(), false, true,
                            innerShade(colors.getBottomLeftColor(), this.rightStyle, true), false);
                    addEdgeShape(x1, x2, x1 + outerStart, x2 - outerEnd, y1 - thirdLeftLength(), y1, false, true,
                            outerShade(colors.getBottomLeftColor(), this.rightStyle, true), false);
                    break;
                }
                case RIDGE:
                case GROOVE: {
                    float splitStart = startInset > 0 ? insetForSplit(halfBottomLeftWidth(), this.bottomStyle, halfLeftLength(), getBottomLeftWidth() / getLeftLength()) : 0;
                    float splitEnd = endInset > 0 ? insetForSplit(halfTopLeftWidth(), this.leftStyle, halfLeftLength(), getTopLeftWidth() / getLeftLength()) : 0;
                    addEdgeShape(x1 + splitStart, x2 - splitEnd, x1 + startInset, x2 - endInset, y2, y1 - halfLeftLength(), false, true,
                            innerShade(colors.getBottomLeftColor(), this.rightStyle, true), true);
                    addEdgeShape(x1, x2, x1 + splitStart, x2 - splitEnd, y1 - halfLeftLength(), y1, false, true,
                            outerShade(colors.getBottomLeftColor(), this.rightStyle, true), true);
                    break;
                }
                case DASHED:
                    addDashes(x1, y2, x2, y1, width, false, this.rightDashes, colors.getBottomLeftColor());
                    break;
                case DOTTED:
                    addDots(x1, y2, x2, y1, width, false, this.rightDashes, colors.getBottomLeftColor());
                    break;
                default:
                    break;
            }
            return false;
        }
        return false;
    }

    /**
     * Paints the left band from bottomLeftClip as a vertical near-side band, with bottomStyle,
     * leftWidth and getBottomRightColor; insets come from the top and bottom band thicknesses.
     */
    private boolean paintBottomEdge(final BorderColors colors, final float width) {
        float x1 = this.bottomLeftClip.x1;
        float y1 = this.bottomLeftClip.y1;
        float x2 = this.bottomLeftClip.x2;
        float y2 = this.bottomLeftClip.y2;
        if (!(x1 >= x2) && !(y1 >= y2)) {
            if (!isVisible(colors.getBottomRightColor())) {
                return width > 0;
            }
            float startInset = edgeInset(this.topSegment, getRightLength(), this.bottomStyle);
            float endInset = edgeInset(this.bottomSegment, getLeftLength(), this.bottomStyle);
            switch (this.bottomStyle) {
                case SOLID:
                case INSET:
                case OUTSET:
                    addEdgeShape(y1, y2, y1 + startInset, y2 - endInset, x1, x2, true, false,
                            outerShade(colors.getBottomRightColor(), this.bottomStyle, false), true);
                    break;
                case DOUBLE: {
                    float outerStart = startInset > 0 ? insetForDouble(thirdRightLength(), this.topStyle, thirdBottomLeftWidth(),
                            halfRightLength() / halfBottomLeftWidth(), getRightLength() / getBottomLeftWidth()) : 0;
                    float innerStart = startInset > 0 ? insetForDouble(thirdRightLength(), this.topStyle, thirdBottomLeftWidth(),
                            (getRightLength() - halfRightLength()) / (getBottomLeftWidth() - halfBottomLeftWidth()), getRightLength() / getBottomLeftWidth()) : 0;
                    float outerEnd = endInset > 0 ? insetForDouble(thirdLeftLength(), this.rightStyle, thirdBottomLeftWidth(),
                            halfLeftLength() / halfBottomLeftWidth(), getLeftLength() / getBottomLeftWidth()) : 0;
                    addEdgeShape(y1 + startInset - innerStart,
                            y2 - endInset + (endInset > 0 ? insetForDouble(thirdLeftLength(), this.rightStyle, thirdBottomLeftWidth(),
                                    (getLeftLength() - halfLeftLength()) / (getBottomLeftWidth() - halfBottomLeftWidth()), getLeftLength() / getBottomLeftWidth()) : 0),
                            y1 + startInset, y2 - endInset, x2 - thirdBottomLeftWidth(), x2, true, false,
                            innerShade(colors.getBottomRightColor(), this.bottomStyle, false), false);
                    addEdgeShape(y1, y2, y1 + outerStart, y2 - outerEnd, x1, x1 + thirdBottomLeftWidth(), true, false,
                            outerShade(colors.getBottomRightColor(), this.bottomStyle, false), false);
                    break;
                }
                case RIDGE:
                case GROOVE: {
                    float splitStart = startInset > 0 ? insetForSplit(halfRightLength(), this.topStyle, halfBottomLeftWidth(), getRightLength() / getBottomLeftWidth()) : 0;
                    float splitEnd = endInset > 0 ? insetForSplit(halfLeftLength(), this.rightStyle, halfBottomLeftWidth(), getLeftLength() / getBottomLeftWidth()) : 0;
                    addEdgeShape(y1 + splitStart, y2 - splitEnd, y1 + startInset, y2 - endInset, x1 + halfBottomLeftWidth(), x2, true, false,
                            innerShade(colors.getBottomRightColor(), this.bottomStyle, false), true);
                    addEdgeShape(y1, y2, y1 + splitStart, y2 - splitEnd, x1, x1 + halfBottomLeftWidth(), true, false,
                            outerShade(colors.getBottomRightColor(), this.bottomStyle, false), true);
                    break;
                }
                case DASHED:
                    addDashes(x1, y1, x2, y2, width, true, this.bottomDashes, colors.getBottomRightColor());
                    break;
                case DOTTED:
                    addDots(x1, y1, x2, y2, width, true, this.bottomDashes, colors.getBottomRightColor());
                    break;
                default:
                    break;
            }
            return false;
        }
        return false;
    }

    /**
     * Paints all solid sides sharing one color as a single path. Returns false if the sides
     * have to be painted one by one.
     */
    private boolean tryPaintUniform(final float outerLeft, final float outerTop, final float outerRight, final float outerBottom,
            final float innerLeft, final float innerTop, final float innerRight, final float innerBottom, final BorderColors colors,
            final float topWidth, final float rightWidth, final float bottomWidth, final float leftWidth) {
        // Any partial-band offset forces band-by-band painting.
        if (this.offset >= 0) {
            return false;
        }
        // Sides are grouped by band, each with the style its width was built from: noRight uses
        // leftStyle, noBottom rightStyle and noLeft bottomStyle.
        final boolean noTop = (this.topStyle == CssKeyword.NONE) || (topWidth <= 0);
        final boolean noRight = (this.leftStyle == CssKeyword.NONE) || (rightWidth <= 0);
        final boolean noBottom = (this.rightStyle == CssKeyword.NONE) || (bottomWidth <= 0);
        final boolean noLeft = (this.bottomStyle == CssKeyword.NONE) || (leftWidth <= 0);
        // Nothing to draw counts as handled, so the caller skips edge and corner painting.
        if (noTop && noRight && noBottom && noLeft) {
            return true;
        }
        final boolean solidTop = !noTop && (this.topStyle == CssKeyword.SOLID);
        final boolean solidRight = !noRight && (this.leftStyle == CssKeyword.SOLID);
        final boolean solidBottom = !noBottom && (this.rightStyle == CssKeyword.SOLID);
        final boolean solidLeft = !noLeft && (this.bottomStyle == CssKeyword.SOLID);
        // Any drawn band that is not SOLID needs shading, splits or dashes, so the merged path is
        // abandoned.
        if ((!noTop && !solidTop) || (!noRight && !solidRight) || (!noBottom && !solidBottom) || (!noLeft && !solidLeft)) {
            return false;
        }
        final boolean rounded = this.topSegment.isRounded() || this.bottomSegment.isRounded()
                || this.rightSegment.isRounded() || this.leftSegment.isRounded();
        // With square corners the merged path needs a solid band on both axes (top or bottom, and
        // left or right); e.g. only top and bottom falls back to band-by-band painting.
        if (!rounded && ((!solidTop && !solidBottom) || (!solidRight && !solidLeft))) {
            return false;
        }
        // All drawn bands must share one color, compared with equals against the first drawn
        // band's color in top, right, bottom, left order; a mismatch returns false.
        Color color = null;
        if (solidTop) {
            color = colors.getTopLeftColor();
        }
        if (solidRight) {
            if (color == null) {
                color = colors.getTopRightColor();
            } else if (!color.equals(colors.getTopRightColor())) {
                return false;
            }
        }
        if (solidBottom) {
            if (color == null) {
                color = colors.getBottomLeftColor();
            } else if (!color.equals(colors.getBottomLeftColor())) {
                return false;
            }
        }
        if (solidLeft) {
            if (color == null) {
                color = colors.getBottomRightColor();
            } else if (!color.equals(colors.getBottomRightColor())) {
                return false;
            }
        }
        // A shared invisible color shows nothing, yet the borders count as handled.
        if (!isVisible(color)) {
            return true;
        }
        if (!rounded) {
            // Square four-sided ring: outer and inner rectangles in one even-odd path, so the hole
            // stays empty.
            if (solidTop && solidRight && solidBottom && solidLeft) {
                Path2D path = new Path2D.Float(Path2D.WIND_EVEN_ODD);
                path.moveTo(outerLeft, outerTop);
                path.lineTo(outerRight, outerTop);
                path.lineTo(outerRight, outerBottom);
                path.lineTo(outerLeft, outerBottom);
                path.closePath();
                path.moveTo(innerLeft, innerTop);
                path.lineTo(innerRight, innerTop);
                path.lineTo(innerRight, innerBottom);
                path.lineTo(innerLeft, innerBottom);
                path.closePath();
                this.paths.add(new PaintedShape(path, color, isOpaque(color)));
                return true;
            }
            // Square U shape open at the bottom: the outline runs down to outerBottom on both
            // inner verticals instead of closing along a bottom band.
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
                this.paths.add(new PaintedShape(path, color, isOpaque(color)));
                return true;
            }
            // Square U shape open at the top, the mirror of the case above.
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
                this.paths.add(new PaintedShape(path, color, isOpaque(color)));
                return true;
            }
        }
        // Every rounded layout and the square layouts not matched above are traced through the
        // corner segments.
        Path2D.Float path = new Path2D.Float(Path2D.WIND_EVEN_ODD);
        // Opposite bands with a gap between them become two outlines in one path: top-left to
        // top-right for the top band and bottom-right to bottom-left for the bottom band.
        if (solidTop && solidBottom && !solidLeft && !solidRight) {
            appendSegments(path, new CornerPath[]{this.topSegment, this.rightSegment}, false);
            appendSegments(path, new CornerPath[]{this.leftSegment, this.bottomSegment}, false);
        } else if (solidLeft && solidRight && !solidTop && !solidBottom) {
            appendSegments(path, new CornerPath[]{this.bottomSegment, this.topSegment}, false);
            appendSegments(path, new CornerPath[]{this.rightSegment, this.leftSegment}, false);
        } else {
            // An adjacent run yields k + 1 corners for k bands, traced as one open outline; all
            // four bands yield five entries with the first repeated, traced as a closed ring.
            CornerPath[] segments = collectSegments(solidTop, solidRight, solidBottom, solidLeft);
            appendSegments(path, segments, segments.length > 4);
        }
        this.paths.add(new PaintedShape(path, color, isOpaque(color)));
        return true;
    }

    /**
     * Traces the outer side of the given corner segments forward and their inner side backward.
     */
    private Path2D appendSegments(final Path2D path, final CornerPath[] segments, final boolean closed) {
        // One point object is reused and overwritten by each getPoint call.
        Point2D.Float point = new Point2D.Float();
        for (int i = 0; i < segments.length; i++) {
            CornerPath segment = segments[i];
            point = segment.getPoint(point, false, true);
            if (i == 0) {
                path.moveTo(point.getX(), point.getY());
            } else {
                path.lineTo(point.getX(), point.getY());
            }
            // In a closed ring the last entry repeats the first, whose curve was already drawn, so
            // its curve is skipped.
            if (segment.isRounded() && (!closed || i < segments.length - 1)) {
                segment.appendCurve(path, false);
            }
        }
        // A closed ring ends its outer loop here and starts the inner loop as a new subpath, so
        // even-odd filling leaves the middle empty.
        if (closed) {
            path.closePath();
        }
        // The inner side runs in reverse order; in an open outline it continues from the last
        // outer point, joining outer and inner into one band-shaped loop.
        int last = segments.length - 1;
        for (int i = last; i >= 0; i--) {
            CornerPath segment = segments[i];
            point = segment.getPoint(point, true, true);
            if (closed && i == last) {
                path.moveTo(point.getX(), point.getY());
            } else {
                path.lineTo(point.getX(), point.getY());
            }
            // Skips the curve of the repeated first entry at i == 0, mirroring the forward pass.
            if (segment.isRounded() && (!closed || i > 0)) {
                segment.appendCurve(path, true);
            }
        }
        path.closePath();
        return path;
    }

    /**
     * Collects the corner segments of one connected run of painted sides, starting at the first
     * painted side that follows an unpainted one.
     */
    private CornerPath[] collectSegments(final boolean top, final boolean right, final boolean bottom, final boolean left) {
        // Returns null with no painted side; tryPaintUniform reaches this only with at least one
        // solid band.
        if (!top && !right && !bottom && !left) {
            return null;
        }
        Side[] sides = Side.SIDES;
        ArrayList<CornerPath> list = new ArrayList<>();
        Side side = Side.TOP;
        // All four painted: every corner clockwise from top-left, with top-left again at the end
        // to close the ring.
        if (top && right && bottom && left) {
            return new CornerPath[]{this.topSegment, this.rightSegment, this.leftSegment, this.bottomSegment, this.topSegment};
        }
        // Searches for the run's start: clockwise past unpainted sides, or counterclockwise back
        // over painted ones, until a painted side follows an unpainted one clockwise. E.g. with
        // only top and left painted it visits TOP, LEFT, BOTTOM and settles on LEFT.
        boolean forward = true;
        Side previous = Side.LEFT;
        boolean previousSolid = left;
        while (true) {
            boolean solid = false;
            switch (side) {
                case TOP:
                    solid = top;
                    break;
                case RIGHT:
                    solid = right;
                    break;
                case BOTTOM:
                    solid = bottom;
                    break;
                case LEFT:
                    solid = left;
                    break;
                default:
                    break;
            }
            if (forward && solid && !previousSolid) {
                break;
            }
            // Walking back hit an unpainted side, so the side just left is the start of the run.
            if (!forward && previousSolid && !solid) {
                side = previous;
                break;
            }
            previous = side;
            if (solid) {
                side = side.next(false);
                forward = false;
            } else {
                side = side.next(true);
                forward = true;
            }
            previousSolid = solid;
        }
        // Walks clockwise from the start adding each side's starting corner (top-left for TOP,
        // top-right for RIGHT, bottom-right for BOTTOM, bottom-left for LEFT); the first unpainted
        // side adds its corner, which closes the run, and stops. E.g. top and right painted give
        // top-left, top-right, bottom-right.
        for (int i = 0; i < sides.length; i++) {
            boolean solid = true;
            CornerPath segment = null;
            switch (side) {
                case TOP:
                    solid = top;
                    segment = this.topSegment;
                    break;
                case RIGHT:
                    solid = right;
                    segment = this.rightSegment;
                    break;
                case BOTTOM:
                    solid = bottom;
                    segment = this.leftSegment;
                    break;
                case LEFT:
                    solid = left;
                    segment = this.bottomSegment;
                    break;
                default:
                    break;
            }
            if (!solid) {
                list.add(segment);
                break;
            }
            list.add(segment);
            side = side.next(true);
        }
        return list.toArray(new CornerPath[list.size()]);
    }

    /**
     * Adds the top-left corner when it is rounded and both its bands' colors are visible, blending
     * the top band's color into the left band's; a null shape from createShape adds nothing.
     */
    private void paintTopSegment(final BorderColors colors) {
        if (this.topSegment.isRounded() && isVisible(colors.getTopLeftColor()) && isVisible(colors.getBottomRightColor())) {
            Shape shape = this.topSegment.createShape(this.shapeFactory);
            if (shape != null) {
                this.paths.add(new PaintedShape(shape, cornerPaint(this.topSegment, outerShade(colors.getTopLeftColor(), this.topStyle, false),
                        outerShade(colors.getBottomRightColor(), this.bottomStyle, false)), true));
            }
        }
    }

    /**
     * Top-right corner: blends the top band's color with the right band's.
     */
    private void paintLeftSegment(final BorderColors colors) {
        if (this.rightSegment.isRounded() && isVisible(colors.getTopLeftColor()) && isVisible(colors.getTopRightColor())) {
            Shape shape = this.rightSegment.createShape(this.shapeFactory);
            if (shape != null) {
                this.paths.add(new PaintedShape(shape, cornerPaint(this.rightSegment, outerShade(colors.getTopLeftColor(), this.topStyle, false),
                        outerShade(colors.getTopRightColor(), this.leftStyle, true)), true));
            }
        }
    }

    /**
     * Bottom-left corner: blends the bottom band's color with the left band's.
     */
    private void paintBottomSegment(final BorderColors colors) {
        if (this.bottomSegment.isRounded() && isVisible(colors.getBottomLeftColor()) && isVisible(colors.getBottomRightColor())) {
            Shape shape = this.bottomSegment.createShape(this.shapeFactory);
            if (shape != null) {
                this.paths.add(new PaintedShape(shape, cornerPaint(this.bottomSegment, outerShade(colors.getBottomLeftColor(), this.rightStyle, true),
                        outerShade(colors.getBottomRightColor(), this.bottomStyle, false)), true));
            }
        }
    }

    /**
     * Bottom-right corner: blends the bottom band's color with the right band's.
     */
    private void paintRightSegment(final BorderColors colors) {
        if (this.leftSegment.isRounded() && isVisible(colors.getBottomLeftColor()) && isVisible(colors.getTopRightColor())) {
            Shape shape = this.leftSegment.createShape(this.shapeFactory);
            if (shape != null) {
                this.paths.add(new PaintedShape(shape, cornerPaint(this.leftSegment, outerShade(colors.getBottomLeftColor(), this.rightStyle, true),
                        outerShade(colors.getTopRightColor(), this.leftStyle, true)), true));
            }
        }
    }

    /**
     * Returns a gradient blending the two side colors across the corner, or the first color if
     * both are equal.
     */
    private Paint cornerPaint(final CornerPath segment, final Color first, final Color second) {
        // Equality goes through ColorUtils.equal, and then the first color is returned as a plain
        // Paint without building a gradient.
        if (ColorUtils.equal(first, second)) {
            return first;
        }
        float innerX = segment.innerRight;
        float arcEndY = segment.innerTop;
        float arcEndX = segment.innerLeft;
        float innerY = segment.innerBottom;
        // The angle grows with the horizontal span's share of the two spans, from 0 when the
        // horizontal span is 0 to the full constant when the vertical span is 0.
        float horizontal = Math.abs(segment.innerRight - segment.left);
        float angle = 1.5707964F * (horizontal / (horizontal + Math.abs(segment.innerBottom - segment.top)));
        // Gradient endpoints sit on a circle around the centre of the inner corner box, with
        // radius half its smaller side but at least 1; e.g. a 10 by 6 box gives radius 3.
        float radius = Math.max(Math.min(Math.abs(arcEndX - innerX) / 2, Math.abs(innerY - arcEndY) / 2), 1);
        float centerX = (innerX + arcEndX) / 2;
        float centerY = (arcEndY + innerY) / 2;
        float dx = (float) Math.cos(angle) * radius;
        float dy = (float) Math.sin(angle) * radius;
        // Which side of the inner point the outer point lies on picks the gradient direction and
        // the one-unit nudges of the endpoints.
        boolean rightSide = segment.left > segment.innerLeft;
        boolean bottomSide = segment.top > segment.innerTop;
        float x1;
        float y1;
        float x2;
        float y2;
        if (rightSide && bottomSide) {
            // Endpoints are computed in snapped space and mapped back through clipTransform like
            // the shapes.
            x1 = this.graphics.untransformValue(centerX + dx - 1, false, true, this.clipTransform);
            y1 = this.graphics.untransformValue(centerY - dy - 1, true, true, this.clipTransform);
            x2 = this.graphics.untransformValue(centerX - dx - 1, false, true, this.clipTransform);
            y2 = this.graphics.untransformValue(centerY + dy - 1, true, true, this.clipTransform);
        } else if (rightSide) {
            x1 = this.graphics.untransformValue(centerX + dx, false, true, this.clipTransform);
            y1 = this.graphics.untransformValue(centerY + dy - 1, true, true, this.clipTransform);
            x2 = this.graphics.untransformValue(centerX - dx, false, true, this.clipTransform);
            y2 = this.graphics.untransformValue(centerY - dy - 1, true, true, this.clipTransform);
        } else if (bottomSide) {
            x1 = this.graphics.untransformValue(centerX - dx - 1, false, true, this.clipTransform);
            y1 = this.graphics.untransformValue(centerY - dy, true, true, this.clipTransform);
            x2 = this.graphics.untransformValue(centerX + dx - 1, false, true, this.clipTransform);
            y2 = this.graphics.untransformValue(centerY + dy, true, true, this.clipTransform);
        } else {
            x1 = this.graphics.untransformValue(centerX - dx, false, true, this.clipTransform);
            y1 = this.graphics.untransformValue(centerY + dy, true, true, this.clipTransform);
            x2 = this.graphics.untransformValue(centerX + dx, false, true, this.clipTransform);
            y2 = this.graphics.untransformValue(centerY - dy, true, true, this.clipTransform);
        }
        // Runs from second at (x1, y1) to first at (x2, y2); GradientPaint keeps the end colors
        // beyond its endpoints, so outside the circle each side keeps its own color.
        return new GradientPaint(x1, y1, second, x2, y2, first);
    }

    /**
     * Adds a trapezoid band between two cross coordinates, with an outer and an inner span.
     * Nothing is added for an empty cross or outer span, an inner span that overhangs the outer
     * one, or an invisible color.
     */
    private void addEdgeShape(final float outerStart, final float outerEnd, float innerStart, float innerEnd,
            final float crossStart, final float crossEnd, final boolean vertical, final boolean farSide, final Color color,
            final boolean checkOpaque) {
        if (crossEnd > crossStart && outerEnd > outerStart && innerStart >= outerStart && outerEnd >= innerEnd && isVisible(color)) {
            // Insets from both ends can cross on a short band; swapping keeps a valid span, e.g.
            // outer 0..10 with inner 8..4 becomes 4..8.
            if (innerStart > innerEnd) {
                float swap = innerStart;
                innerStart = innerEnd;
                innerEnd = swap;
            }
            Shape shape;
            // crossStart is the smaller cross coordinate; for far-side bands (bottom, right) that
            // is the inner edge, so the spans go to the factory in the other order.
            if (!vertical) {
                if (!farSide) {
                    shape = this.shapeFactory.parallelogramHorizontal(outerStart, outerEnd, innerStart, innerEnd, crossStart, crossEnd);
                } else {
                    shape = this.shapeFactory.parallelogramHorizontal(innerStart, innerEnd, outerStart, outerEnd, crossStart, crossEnd);
                }
            } else if (!farSide) {
                shape = this.shapeFactory.parallelogramVertical(crossStart, crossEnd, outerStart, innerStart, outerEnd, innerEnd);
            } else {
                shape = this.shapeFactory.parallelogramVertical(crossStart, crossEnd, innerStart, outerStart, innerEnd, outerEnd);
            }
            // The opacity flag is true only with checkOpaque and an alpha of 255.
            this.paths.add(new PaintedShape(shape, color, checkOpaque && isOpaque(color)));
        }
    }

    /**
     * Adds a dashed edge as two halves growing from both ends, plus a centered dash for an odd
     * dash count.
     */
    private void addDashes(final float x1, final float y1, final float x2, final float y2, final float width,
            final boolean vertical, final int count, final Color color) {
        // Needs a rectangle with positive extent on both axes and a visible color; anything else
        // adds nothing.
        if (x2 > x1 && y2 > y1 && isVisible(color)) {
            // Stroke width is the snapped band width mapped back out of the transform, as the
            // shapes will be.
            float snappedWidth = this.graphics.applyRounding(width, PixelSnapper.ZERO_SNAP, vertical, true, this.clipTransform);
            float strokeWidth = this.graphics.untransformValue(snappedWidth, vertical, true, this.clipTransform);
            float length = vertical ? y2 - y1 : x2 - x1;
            // Dash and gap both come out as length / (2 * count - 1); e.g. length 90 and count 5
            // give dash 10 and gap (90 - 50) / 4 = 10.
            float dash = length / (count * 2 - 1);
            float gap = (length - count * dash) / (count - 1);
            if (dash <= 0 || gap <= 0) {
                return;
            }
            float halfDash = dash / 2;
            boolean odd = count % 2 != 0;
            // For an odd count the halves stop half a dash plus half a gap short of the centre and
            // a separate dash fills the middle: in the example the halves cover 0..35 and 55..90
            // and the middle dash 40..50, giving dashes at 0, 20, 40, 60 and 80.
            float centerGap = odd ? (dash + gap) / 2 : 0;
            float dashLength = this.graphics.untransformValue(dash, vertical, true, this.clipTransform);
            float gapLength = this.graphics.untransformValue(gap, vertical, true, this.clipTransform);
            BasicStroke stroke;
            // A non-finite mapped dash or gap falls back to an undashed stroke.
            if (Float.isFinite(dashLength) && Float.isFinite(gapLength)) {
                stroke = new BasicStroke(strokeWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0F,
                        new float[]{dashLength, gapLength}, 0);
            } else {
                stroke = new BasicStroke(strokeWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0F);
            }
            Line2D.Float middle = null;
            float centerX = (x1 + x2) / 2;
            float centerY = (y1 + y2) / 2;
            Line2D.Float first;
            Line2D.Float second;
            // Each half is drawn from its corner toward the centre, so both ends start with a full
            // dash.
            if (vertical) {
                first = new Line2D.Float(centerX, y1, centerX, centerY - centerGap);
                second = new Line2D.Float(centerX, y2, centerX, centerY + centerGap);
                if (odd) {
                    middle = new Line2D.Float(centerX, centerY - halfDash, centerX, centerY + halfDash);
                }
            } else {
                first = new Line2D.Float(x1, centerY, centerX - centerGap, centerY);
                second = new Line2D.Float(x2, centerY, centerX + centerGap, centerY);
                if (odd) {
                    middle = new Line2D.Float(centerX - halfDash, centerY, centerX + halfDash, centerY);
                }
            }
            // Dashes are stroked lines rather than filled shapes, and their opacity flag is false.
            this.paths.add(new PaintedShape(first, color, stroke, false));
            this.paths.add(new PaintedShape(second, color, stroke, false));
            if (odd) {
                this.paths.add(new PaintedShape(middle, color, stroke, false));
            }
        }
    }

    /**
     * Adds a dotted edge using round caps on zero-length dashes, drawn from both ends towards
     * the center.
     */
    private void addDots(final float x1, final float y1, final float x2, final float y2, final float width,
            final boolean vertical, final int count, final Color color) {
        if (x2 > x1 && y2 > y1 && isVisible(color)) {
            float snappedWidth = this.graphics.applyRounding(width, PixelSnapper.ZERO_SNAP, vertical, true, this.clipTransform);
            float strokeWidth = this.graphics.untransformValue(snappedWidth, vertical, true, this.clipTransform);
            boolean odd = count % 2 != 0;
            float halfLength = vertical ? (y2 - y1) / 2 : (x2 - x1) / 2;
            // Even counts leave half a dot at each end and odd counts a full dot, so the outermost
            // dot centres land half a dot in from each end.
            float endSpace = odd ? snappedWidth : snappedWidth / 2;
            // Centre-to-centre dot spacing in snapped units: e.g. length 100, dot width 4 and
            // count 5 give (50 - 6 - 4) / 2 + 4 = 24, dots at 2, 26, 50, 74 and 98; count 4 gives
            // (50 - 6 - 2) / 1.5 + 4 = 32, dots at 2, 34, 66 and 98. count / 2 is integer
            // division.
            float spacing = (halfLength - snappedWidth * (count / 2 - 0.5F) - endSpace) / ((count - 1.0F) / 2.0F) + snappedWidth;
            if (spacing <= 0) {
                return;
            }
            float spacingLength = this.graphics.untransformValue(spacing, vertical, true, this.clipTransform);
            Line2D.Float middle = null;
            float centerX = (x1 + x2) / 2;
            float centerY = (y1 + y2) / 2;
            float halfDot = snappedWidth / 2;
            // For odd counts each half stops half a spacing before the centre, where the separate
            // middle dot sits.
            float centerGap = odd ? spacingLength / 2 : 0;
            float halfDotLength = this.graphics.untransformValue(halfDot, vertical, true, this.clipTransform);
            // Zero-length dashes with round caps draw dots of the stroke width; a phase of spacing
            // minus half a dot puts the first dot centre half a dot from the line start, so it
            // lies flush inside the end.
            BasicStroke stroke = new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 1.0F,
                    new float[]{0, spacingLength}, Math.max(0, spacingLength - halfDotLength));
            Line2D.Float first;
            Line2D.Float second;
            if (vertical) {
                first = new Line2D.Float(centerX, y1, centerX, centerY - centerGap);
                second = new Line2D.Float(centerX, y2, centerX, centerY + centerGap);
                if (odd) {
                    middle = new Line2D.Float(centerX, centerY - halfDotLength, centerX, centerY + halfDotLength);
                }
            } else {
                first = new Line2D.Float(x1, centerY, centerX - centerGap, centerY);
                second = new Line2D.Float(x2, centerY, centerX + centerGap, centerY);
                if (odd) {
                    middle = new Line2D.Float(centerX - halfDotLength, centerY, centerX + halfDotLength, centerY);
                }
            }
            this.paths.add(new PaintedShape(first, color, stroke, false));
            this.paths.add(new PaintedShape(second, color, stroke, false));
            if (odd) {
                this.paths.add(new PaintedShape(middle, color, stroke, false));
            }
        }
    }

    /**
     * Where the adjacent band is also split (DOUBLE, RIDGE, GROOVE) the inset is that band's half
     * thickness (fixed); otherwise part is scaled by ratio, e.g. half 3 of a 6-thick band beside a
     * 10-thick one gives 3 * 10 / 6 = 5. A ratio of 0 or less gives 0.
     */
    private float insetForSplit(final float fixed, final CssKeyword adjacentStyle, final float part, final float ratio) {
        if (ratio > 0) {
            switch (adjacentStyle) {
                case DOUBLE:
                case RIDGE:
                case GROOVE:
                    return fixed;
                default:
                    return part * ratio;
            }
        }
        return 0;
    }

    /**
     * Same idea for DOUBLE: an adjacent DOUBLE uses its third (fixed), an adjacent RIDGE or GROOVE
     * scales part by splitRatio, and any other style scales it by ratio; a ratio of 0 or less
     * gives 0.
     */
    private float insetForDouble(final float fixed, final CssKeyword adjacentStyle, final float part, final float splitRatio,
            final float ratio) {
        if (ratio > 0) {
            switch (adjacentStyle) {
                case DOUBLE:
                    return fixed;
                case RIDGE:
                case GROOVE:
                    return part * splitRatio;
                default:
                    return part * ratio;
            }
        }
        return 0;
    }

    /**
     * Full alpha only; null counts as not opaque.
     */
    private boolean isOpaque(final Color color) {
        return color != null && color.getAlpha() == 255;
    }

    /**
     * Any nonzero alpha counts as visible; null does not.
     */
    private boolean isVisible(final Color color) {
        return color != null && color.getAlpha() > 0;
    }

    /**
     * Color for a band's outer part: INSET and GROOVE darken the top and left bands and brighten
     * the bottom and right ones, OUTSET and RIDGE do the opposite, and other styles keep the
     * color. The paint methods pass lowerRight as true for the bottom and right bands.
     */
    private Color outerShade(final Color color, final CssKeyword style, final boolean lowerRight) {
        ColorUtils shader = this.colorFactory.getColorUtils();
        switch (style) {
            case INSET:
            case GROOVE:
                if (lowerRight) {
                    return shader.brighten(color);
                }
                return shader.darken(color);
            case OUTSET:
            case RIDGE:
                if (lowerRight) {
                    return shader.darken(color);
                }
                return shader.brighten(color);
            default:
                return color;
        }
    }

    /**
     * Inner part: RIDGE and GROOVE swap relative to outerShade, so their halves contrast, while
     * INSET and OUTSET shade both parts alike.
     */
    private Color innerShade(final Color color, final CssKeyword style, final boolean lowerRight) {
        ColorUtils shader = this.colorFactory.getColorUtils();
        switch (style) {
            case INSET:
            case RIDGE:
                if (lowerRight) {
                    return shader.brighten(color);
                }
                return shader.darken(color);
            case OUTSET:
            case GROOVE:
                if (lowerRight) {
                    return shader.darken(color);
                }
                return shader.brighten(color);
            default:
                return color;
        }
    }

    /**
     * Mitre inset for one end of a band: the neighbouring band's thickness at a square corner, 0
     * at a rounded corner or for dashed and dotted styles.
     */
    private float edgeInset(final CornerPath segment, final float width, final CssKeyword style) {
        switch (style) {
            case DASHED:
            case DOTTED:
                return 0;
            default:
                if (segment.isRounded()) {
                    return 0;
                }
                return width;
        }
    }
}
