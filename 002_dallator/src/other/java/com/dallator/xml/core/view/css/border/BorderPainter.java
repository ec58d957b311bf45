/*
 * Turns a BorderBoxSpec into a BorderRenderer: a list of PaintCommand shapes with colors for the
 * four border sides and any rounded corners, plus three clip outlines at the outer, border and
 * padding edges. buildPaint does the geometry twice. A first pass in the spec's own units fixes
 * the corner radii, the four Bounds rectangles, the background-image span and the dash counts and
 * ratios. A second pass repeats the layout in device units scaled by the transform, and there the
 * side painters and corner fills append commands, whose shapes are then mapped back by the inverse
 * scale. All intermediate results live in instance fields that each call overwrites, so the
 * helpers rely on buildPaint's order, and the path factory (plus the canvas for shaded style
 * codes) must be set beforehand.
 */
package com.dallator.xml.core.view.css.border;

import com.dallator.util.GeneralUtils;
import com.dallator.util.awt.ArrowPainter;
import com.dallator.util.awt.AwtUtils;
import com.dallator.xml.core.view.css.CssLength;
import com.dallator.xml.core.view.css.Edge;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;

/**
 * Besides the three collaborators supplied through the setters, every field is scratch state
 * rewritten by each buildPaint call that gets past its early null checks.
 */
public final class BorderPainter {
    /**
     * Creates the trapezoids, dash and dot runs and the plain clip rectangle; it is needed
     * whenever a side is painted or a clip outline has no rounded corner.
     */
    private PathFactory pathFactory;
    /**
     * Supplies brighter and darker variants of a color, used only by shadeForSide and
     * shadeForCorner for style codes 177 to 180.
     */
    private ArrowPainter canvas;
    /**
     * Only its X and Y scale factors are read, so translation, rotation and shear play no part;
     * when null, lengths are used as given and shapes are not rescaled.
     */
    private AffineTransform transform;
    /**
     * Cached from the transform at the start of the second pass and read by scaleLength,
     * unscaleShape and unscaleValue; set to 1 when there is no transform.
     */
    private double scaleX;
    private double scaleY;

    /**
     * Corner radii in spec units, one X and one Y extent per corner, filled by loadBorderWidths;
     * layoutSides reads them but writes its shrunken or scaled copies only into the corner boxes,
     * so these stay unscaled between the two passes.
     */
    private float bottomRightX;
    private float bottomRightY;
    private float topLeftX;
    private float topLeftY;
    private float bottomLeftX;
    private float bottomLeftY;
    private float topRightX;
    private float topRightY;
    /**
     * Anchor points inset from each box corner by a radius pair, with signed offsets dx and dy
     * leading from the anchor back toward that corner; they feed BorderEdge.update and the rounded
     * clip outlines.
     */
    private final CornerBox topLeftCorner = new CornerBox();
    private final CornerBox topRightCorner = new CornerBox();
    private final CornerBox bottomLeftCorner = new CornerBox();
    private final CornerBox bottomRightCorner = new CornerBox();
    /**
     * Style codes after validStyle: one of 173 to 180, or 1 for anything else; a code of 1 hides
     * the border width paired with it.
     */
    private short topStyle;
    private short rightStyle;
    private short bottomStyle;
    private short leftStyle;
    /**
     * Per-side edge geometry refreshed by setCorners; computeBounds, edgeOffset and the corner
     * fills read its outer, inner and corner coordinates and whether it is rounded.
     */
    private final BorderEdge topEdge = new BorderEdge();
    private final BorderEdge rightEdge = new BorderEdge();
    private final BorderEdge bottomEdge = new BorderEdge();
    private final BorderEdge leftEdge = new BorderEdge();
    /**
     * Rectangles derived from the edges by computeBounds; the top painter reads outerBounds, the
     * bottom painter paddingBounds, the left painter borderBounds and the right painter
     * contentBounds, so a change to one mapping must be matched in its painter.
     */
    private final Bounds outerBounds = new Bounds();
    private final Bounds paddingBounds = new Bounds();
    private final Bounds borderBounds = new Bounds();
    private final Bounds contentBounds = new Bounds();
    /**
     * Optional length that, when present, replaces one end of outerBounds so the top band spans
     * exactly that width; imageAtEnd chooses which end is moved.
     */
    private CssLength backgroundImage;
    private boolean imageAtEnd;
    /**
     * Per-side dash counts and thickness-to-length ratios, fixed in the unscaled first pass and
     * passed unchanged to the path factory in the second.
     */
    private int topDashCount;
    private int leftDashCount;
    private int rightDashCount;
    private int bottomDashCount;
    private float topDashLength;
    private float leftDashLength;
    private float rightDashLength;
    private float bottomDashLength;
    /**
     * Commands collected during the second pass; cleared just before the painters run and handed
     * to the BorderRenderer once every shape is unscaled.
     */
    private final ArrayList<PaintCommand> paintCommands = new ArrayList<>();

    public void setPathFactory(PathFactory value) {
        pathFactory = value;
    }

    public PathFactory getPathFactory() {
        return pathFactory;
    }

    public void setCanvas(ArrowPainter value) {
        canvas = value;
    }

    public ArrowPainter getCanvas() {
        return canvas;
    }

    public void setTransform(AffineTransform value) {
        transform = value;
    }

    public AffineTransform getTransform() {
        return transform;
    }

    /**
     * Returns null when the spec is null or its bounds are null or empty; otherwise it always
     * returns a renderer, whose command list stays empty when no side has a visible width.
     */
    public BorderRenderer buildPaint(BorderBoxSpec spec) {
        if (spec == null) {
            return null;
        }
        Rectangle outerRect = spec.getBounds();
        if (outerRect == null || outerRect.isEmpty()) {
            return null;
        }
        // Each style is normalized to 173..180 or 1; a missing styles object makes all four codes
        // 1, which in turn zeroes every border width below.
        BorderStyles borderStyles = spec.getStyles();
        if (borderStyles != null) {
            topStyle = validStyle(borderStyles.getTopStyle());
            rightStyle = validStyle(borderStyles.getRightStyle());
            bottomStyle = validStyle(borderStyles.getBottomStyle());
            leftStyle = validStyle(borderStyles.getLeftStyle());
        } else {
            topStyle = 1;
            rightStyle = 1;
            bottomStyle = 1;
            leftStyle = 1;
        }
        float topBorder = 0F;
        float bottomBorder = 0F;
        float leftBorder = 0F;
        float rightBorder = 0F;
        // visibleWidth keeps a width only if it is positive and its paired code is not 1; the
        // pairings here are top with topStyle, bottom with rightStyle, left with bottomStyle and
        // right with leftStyle. A width of 2 with code 175 stays 2, while the same width with code
        // 1, or a width of -3, becomes 0.
        Edge widthEdge = spec.getBorderWidths();
        if (widthEdge != null) {
            topBorder = visibleWidth(widthEdge.top.getValue(), topStyle);
            bottomBorder = visibleWidth(widthEdge.bottom.getValue(), rightStyle);
            leftBorder = visibleWidth(widthEdge.left.getValue(), bottomStyle);
            rightBorder = visibleWidth(widthEdge.right.getValue(), leftStyle);
        }
        // Padding is clamped at zero so an inset never moves outward; a missing padding edge
        // leaves all four at zero.
        float topPadding = 0F;
        float rightPadding = 0F;
        float bottomPadding = 0F;
        float leftPadding = 0F;
        Edge paddingEdge = spec.getPadding();
        if (paddingEdge != null) {
            topPadding = nonNegative(paddingEdge.top.getValue());
            rightPadding = nonNegative(paddingEdge.right.getValue());
            bottomPadding = nonNegative(paddingEdge.bottom.getValue());
            leftPadding = nonNegative(paddingEdge.left.getValue());
        }
        // Nested edges in spec units: border edges step in by the border widths and padding edges
        // by the paddings. With outerRect (10, 20, 100, 50), a left border of 2 and left padding
        // of 3, outerLeft is 10, borderLeft 12 and paddingLeft 15, while outerRight is 110.
        float outerLeft = outerRect.x;
        float outerTop = outerRect.y;
        float outerRight = outerRect.x + outerRect.width;
        float outerBottom = outerRect.y + outerRect.height;
        float borderLeft = outerLeft + leftBorder;
        float borderTop = outerTop + topBorder;
        float borderRight = outerRight - rightBorder;
        float borderBottom = outerBottom - bottomBorder;
        float paddingLeft = borderLeft + leftPadding;
        float paddingTop = borderTop + topPadding;
        float paddingRight = borderRight - rightPadding;
        float paddingBottom = borderBottom - bottomPadding;
        // First pass, unscaled: radii, corner boxes, edges and bounds must be computed in this
        // order because each step reads fields the previous one wrote.
        loadBorderWidths(outerLeft, outerTop, outerRight - outerLeft, outerBottom - outerTop, spec.getCornerWidths());
        layoutSides(outerLeft, outerTop, outerRight - outerLeft, outerBottom - outerTop, false);
        setCorners(outerLeft, outerTop, outerRight, outerBottom, borderLeft, borderTop, borderRight, borderBottom, false);
        computeBounds();
        // The image width is resolved against outerWidth, so this must follow computeBounds;
        // placing it then trims outerBounds before the dash sizes are measured from it.
        setBackgroundImage(spec.getBackgroundImage(), spec.isBackgroundImageAtEnd());
        placeBackgroundImage(false);
        // Dash counts and ratios come from unscaled bounds, so they do not change with the
        // transform's scale; the second pass does not recompute them.
        computeDashCounts();
        computeDashLengths();
        // Scale factors are read only now; nothing in the first pass scales, but every scaleLength
        // call below depends on them.
        if (transform != null) {
            scaleX = transform.getScaleX();
            scaleY = transform.getScaleY();
        } else {
            scaleX = 1F;
            scaleY = 1F;
        }
        // Second pass in device units: box edges are scaled and rounded, while border and padding
        // thicknesses use the no-zero mode so a thin but non-zero inset keeps some size. With
        // scaleX 2 and outerRect.x 10, outerLeft becomes 20; a left border of 0.2 scales to 0.4
        // and is kept as 1.
        outerLeft = scaleLength(outerRect.x, false, false);
        outerTop = scaleLength(outerRect.y, false, true);
        outerRight = scaleLength(outerRect.x + outerRect.width, false, false);
        outerBottom = scaleLength(outerRect.y + outerRect.height, false, true);
        borderLeft = outerLeft + scaleLength(leftBorder, true, false);
        borderTop = outerTop + scaleLength(topBorder, true, true);
        borderRight = outerRight - scaleLength(rightBorder, true, false);
        borderBottom = outerBottom - scaleLength(bottomBorder, true, true);
        paddingLeft = borderLeft + scaleLength(leftPadding, true, false);
        paddingTop = borderTop + scaleLength(topPadding, true, true);
        paddingRight = borderRight - scaleLength(rightPadding, true, false);
        paddingBottom = borderBottom - scaleLength(bottomPadding, true, true);
        // Re-runs the corner layout with scaled radii, so shrink-to-fit and rounding happen again
        // in device units; only the corner boxes change, not the radius fields.
        layoutSides(outerLeft, outerTop, outerRight - outerLeft, outerBottom - outerTop, true);
        // Emptied before any painter runs so a previous call's commands are not carried into this
        // renderer.
        paintCommands.clear();
        // The test uses the unscaled widths; when all four are zero nothing is painted and the
        // edges and bounds keep their first-pass values, while the clip outlines below still use
        // the scaled corner boxes.
        if (topBorder > 0F || bottomBorder > 0F || leftBorder > 0F || rightBorder > 0F) {
            // Edges, bounds and the image span are rebuilt from scaled coordinates so the painters
            // work in device units.
            setCorners(outerLeft, outerTop, outerRight, outerBottom, borderLeft, borderTop, borderRight, borderBottom, false);
            computeBounds();
            placeBackgroundImage(true);
            BorderColors borderColors = spec.getColors();
            // The four side painters run before the four corner fills, so corner fill commands
            // always come after the side commands in the list.
            paintTopBorder(borderColors);
            paintBottomBorder(borderColors);
            paintLeftBorder(borderColors);
            paintRightBorder(borderColors);
            addTopBackground(borderColors);
            addRightBackground(borderColors);
            addBottomBackground(borderColors);
            addLeftBackground(borderColors);
        }
        // Shapes were built in device units; each is mapped back by the inverse scale, in place
        // when it is a GeneralPath.
        int count = paintCommands.size();
        for (int i = 0; i < count; i++) {
            PaintCommand paintCommand = paintCommands.get(i);
            paintCommand.shape = unscaleShape(paintCommand.shape);
        }
        // Clip outlines for the outer, border and padding rectangles, all rounded with the same
        // scaled corner anchors; a corner whose anchor falls outside a smaller rectangle becomes
        // square in that outline.
        Shape outerPath = unscaleShape(clipToSegments(outerLeft, outerTop, outerRight, outerBottom));
        Shape borderPath = unscaleShape(clipToSegments(borderLeft, borderTop, borderRight, borderBottom));
        Shape paddingPath = unscaleShape(clipToSegments(paddingLeft, paddingTop, paddingRight, paddingBottom));
        return new BorderRenderer(paintCommands, outerPath, borderPath, paddingPath);
    }

    /**
     * Copies the eight radii from the spec, or uses zeros when none are given.
     */
    private void loadBorderWidths(float x, float y, float width, float height, BorderWidths borderWidths) {
        if (borderWidths != null) {
            topLeftX = borderWidths.topLeftX.getValue();
            topLeftY = borderWidths.topLeftY.getValue();
            topRightX = borderWidths.topRightX.getValue();
            topRightY = borderWidths.topRightY.getValue();
            bottomLeftX = borderWidths.bottomLeftX.getValue();
            bottomLeftY = borderWidths.bottomLeftY.getValue();
            bottomRightX = borderWidths.bottomRightX.getValue();
            bottomRightY = borderWidths.bottomRightY.getValue();
        } else {
            topLeftX = 0F;
            topLeftY = 0F;
            topRightX = 0F;
            topRightY = 0F;
            bottomLeftX = 0F;
            bottomLeftY = 0F;
            bottomRightX = 0F;
            bottomRightY = 0F;
        }
        // A corner stays rounded only when both its extents are positive; otherwise both are
        // zeroed, so topLeftX 5 with topLeftY 0 yields a square corner.
        if (topLeftX <= 0F || topLeftY <= 0F) {
            topLeftX = 0F;
            topLeftY = 0F;
        }
        if (topRightX <= 0F || topRightY <= 0F) {
            topRightX = 0F;
            topRightY = 0F;
        }
        if (bottomLeftX <= 0F || bottomLeftY <= 0F) {
            bottomLeftX = 0F;
            bottomLeftY = 0F;
        }
        if (bottomRightX <= 0F || bottomRightY <= 0F) {
            bottomRightX = 0F;
            bottomRightY = 0F;
        }
    }

    /**
     * Computes the corner anchors for the box at (x, y, width, height), working on local copies so
     * the radius fields stay unscaled. When isScaled is true, X radii use the horizontal scale and
     * Y radii the vertical, each kept non-zero by scaleLength.
     */
    private void layoutSides(float x, float y, float width, float height, boolean isScaled) {
        float tlX = topLeftX;
        float tlY = topLeftY;
        float trX = topRightX;
        float trY = topRightY;
        float blX = bottomLeftX;
        float blY = bottomLeftY;
        float brX = bottomRightX;
        float brY = bottomRightY;
        if (isScaled) {
            tlX = scaleLength(tlX, true, false);
            tlY = scaleLength(tlY, true, true);
            trX = scaleLength(trX, true, false);
            trY = scaleLength(trY, true, true);
            blX = scaleLength(blX, true, false);
            blY = scaleLength(blY, true, true);
            brX = scaleLength(brX, true, false);
            brY = scaleLength(brY, true, true);
        }
        // Each ratio compares a box dimension with the sum of two radii; the smallest one below 1
        // shrinks all eight radii by the same factor and rounds them to whole units. For width 100
        // against radii 80 and 60, the ratio is 100 / 140, about 0.714, and those radii become 57
        // and 43, filling the width exactly.
        float leftRatio = ratio(width, brX + tlX);
        float topRatio = ratio(height, tlY + trY);
        float rightRatio = ratio(width, blX + trX);
        float bottomRatio = ratio(height, brY + blY);
        float ratio = Math.min(leftRatio, Math.min(topRatio, Math.min(rightRatio, bottomRatio)));
        if (ratio < 1F) {
            tlX = Math.round(tlX * ratio);
            tlY = Math.round(tlY * ratio);
            trX = Math.round(trX * ratio);
            trY = Math.round(trY * ratio);
            blX = Math.round(blX * ratio);
            blY = Math.round(blY * ratio);
            brX = Math.round(brX * ratio);
            brY = Math.round(brY * ratio);
        }
        // Each anchor is inset from its box corner by a radius pair, and dx, dy hold the signed
        // distance back to that corner; with zero radii the anchor sits on the corner itself and
        // clipToSegments treats that corner as square.
        topLeftCorner.x = x + brX;
        topLeftCorner.y = y + brY;
        topLeftCorner.dx = -brX;
        topLeftCorner.dy = -brY;
        topRightCorner.x = x + width - tlX;
        topRightCorner.y = y + tlY;
        topRightCorner.dx = tlX;
        topRightCorner.dy = -tlY;
        bottomLeftCorner.x = x + blX;
        bottomLeftCorner.y = y + height - blY;
        bottomLeftCorner.dx = -blX;
        bottomLeftCorner.dy = blY;
        bottomRightCorner.x = x + width - trX;
        bottomRightCorner.y = y + height - trY;
        bottomRightCorner.dx = trX;
        bottomRightCorner.dy = trY;
    }

    /**
     * Returns share over total, or 1 when total is not positive, so a pair of zero radii never
     * forces shrinking.
     */
    private float ratio(float share, float total) {
        if (total > 0F) {
            return share / total;
        }
        return 1F;
    }

    /**
     * Codes 173 through 180 pass through unchanged; any other value maps to 1.
     */
    private short validStyle(short style) {
        switch (style) {
            case 173:
            case 174:
            case 175:
            case 176:
            case 177:
            case 178:
            case 179:
            case 180:
                return style;
            default:
                return 1;
        }
    }

    /**
     * Returns the width when the code is not 1 and the width is positive, else 0; a NaN width also
     * gives 0 because the comparison fails.
     */
    private float visibleWidth(float width, short style) {
        if (style != 1 && width > 0F) {
            return width;
        } else {
            return 0F;
        }
    }

    /**
     * Clamps zero, negative values and NaN to 0.
     */
    private float nonNegative(float value) {
        if (value > 0F) {
            return value;
        } else {
            return 0F;
        }
    }

    /**
     * Feeds each BorderEdge an outer point, a border point and one corner box; the top and bottom
     * edges take the left-hand coordinates, the right and left edges the right-hand ones.
     */
    private void setCorners(float outerLeft, float outerTop, float outerRight, float outerBottom, float borderLeft, float borderTop, float borderRight,
            float borderBottom, boolean vertical) {
        topEdge.update(outerLeft, outerTop, borderLeft, borderTop, topLeftCorner, vertical);
        rightEdge.update(outerRight, outerTop, borderRight, borderTop, topRightCorner, vertical);
        bottomEdge.update(outerLeft, outerBottom, borderLeft, borderBottom, bottomLeftCorner, vertical);
        leftEdge.update(outerRight, outerBottom, borderRight, borderBottom, bottomRightCorner, vertical);
    }

    /**
     * outerBounds takes its first point from the top edge and its second from the right edge,
     * paddingBounds from the bottom and left edges, borderBounds from the top and bottom edges,
     * and contentBounds from the right and left edges. For a rounded edge the corner coordinate
     * replaces the outer one on one axis: X for the first two rectangles, Y for the last two.
     */
    private void computeBounds() {
        if (topEdge.isRounded()) {
            outerBounds.x1 = topEdge.cornerX;
            outerBounds.y1 = topEdge.outerY;
        } else {
            outerBounds.x1 = topEdge.outerX;
            outerBounds.y1 = topEdge.outerY;
        }
        if (rightEdge.isRounded()) {
            outerBounds.x2 = rightEdge.cornerX;
            outerBounds.y2 = rightEdge.innerY;
        } else {
            outerBounds.x2 = rightEdge.outerX;
            outerBounds.y2 = rightEdge.innerY;
        }
        if (bottomEdge.isRounded()) {
            paddingBounds.x1 = bottomEdge.cornerX;
            paddingBounds.y1 = bottomEdge.outerY;
        } else {
            paddingBounds.x1 = bottomEdge.outerX;
            paddingBounds.y1 = bottomEdge.outerY;
        }
        if (leftEdge.isRounded()) {
            paddingBounds.x2 = leftEdge.cornerX;
            paddingBounds.y2 = leftEdge.innerY;
        } else {
            paddingBounds.x2 = leftEdge.outerX;
            paddingBounds.y2 = leftEdge.innerY;
        }
        if (topEdge.isRounded()) {
            borderBounds.x1 = topEdge.outerX;
            borderBounds.y1 = topEdge.cornerY;
        } else {
            borderBounds.x1 = topEdge.outerX;
            borderBounds.y1 = topEdge.outerY;
        }
        if (bottomEdge.isRounded()) {
            borderBounds.x2 = bottomEdge.innerX;
            borderBounds.y2 = bottomEdge.cornerY;
        } else {
            borderBounds.x2 = bottomEdge.innerX;
            borderBounds.y2 = bottomEdge.outerY;
        }
        if (rightEdge.isRounded()) {
            contentBounds.x1 = rightEdge.outerX;
            contentBounds.y1 = rightEdge.cornerY;
        } else {
            contentBounds.x1 = rightEdge.outerX;
            contentBounds.y1 = rightEdge.outerY;
        }
        if (leftEdge.isRounded()) {
            contentBounds.x2 = leftEdge.innerX;
            contentBounds.y2 = leftEdge.cornerY;
        } else {
            contentBounds.x2 = leftEdge.innerX;
            contentBounds.y2 = leftEdge.outerY;
        }
    }

    private float outerWidth() {
        return outerBounds.x2 - outerBounds.x1;
    }

    private float outerHeight() {
        return outerBounds.y2 - outerBounds.y1;
    }

    private float innerWidth() {
        return paddingBounds.x2 - paddingBounds.x1;
    }

    /**
     * Subtracts y2 from y1 because computeBounds stores the bottom edge's outer Y in y1 and an
     * inner Y in y2; paintBottomBorder reads them in the same swapped order.
     */
    private float innerHeight() {
        return paddingBounds.y1 - paddingBounds.y2;
    }

    private float borderWidth() {
        return borderBounds.x2 - borderBounds.x1;
    }

    private float borderHeight() {
        return borderBounds.y2 - borderBounds.y1;
    }

    /**
     * Uses x1 minus x2 because computeBounds stores the right edge's outer X in x1 and the left
     * edge's inner X in x2; paintRightBorder reads them in the same swapped order.
     */
    private float contentWidth() {
        return contentBounds.x1 - contentBounds.x2;
    }

    private float contentHeight() {
        return contentBounds.y2 - contentBounds.y1;
    }

    /**
     * The half and third helpers divide a span through roundedDivide, so each returns a whole
     * number of at least 1, even for an empty or negative span.
     */
    private float halfOuterHeight() {
        return roundedDivide(outerHeight(), 2F);
    }

    private float thirdOuterHeight() {
        return roundedDivide(outerHeight(), 3F);
    }

    private float halfInnerHeight() {
        return roundedDivide(innerHeight(), 2F);
    }

    private float thirdInnerHeight() {
        return roundedDivide(innerHeight(), 3F);
    }

    private float halfBorderWidth() {
        return roundedDivide(borderWidth(), 2F);
    }

    private float thirdBorderWidth() {
        return roundedDivide(borderWidth(), 3F);
    }

    private float halfContentWidth() {
        return roundedDivide(contentWidth(), 2F);
    }

    private float thirdContentWidth() {
        return roundedDivide(contentWidth(), 3F);
    }

    /**
     * Rounds the quotient to the nearest integer and floors it at 1: 7 / 3 gives 2, 1 / 3 rounds
     * to 0 and becomes 1, and any negative dividend also gives 1.
     */
    private float roundedDivide(float dividend, float divisor) {
        return Math.max(Math.round(dividend / divisor), 1);
    }

    /**
     * Sets the percentage base to the current outer width before the value is ever read, so a
     * percentage resolves against the unscaled first-pass outer bounds; a null value clears both
     * fields.
     */
    private void setBackgroundImage(CssLength value, boolean atEnd) {
        if (value != null) {
            backgroundImage = value;
            value.setPercentageBase(outerWidth());
            imageAtEnd = atEnd;
        } else {
            backgroundImage = null;
            imageAtEnd = false;
        }
    }

    /**
     * Overwrites one end of outerBounds with the image width, so it must run after computeBounds.
     * With x1 10, x2 110 and a width of 30, the end-anchored case moves x1 to 80 and the other
     * case moves x2 to 40; in the scaled pass the width is rounded through scaleLength without the
     * no-zero mode.
     */
    private void placeBackgroundImage(boolean scaled) {
        if (backgroundImage != null) {
            float width = backgroundImage.getValue();
            if (scaled) {
                width = scaleLength(width, false, false);
            }
            if (imageAtEnd) {
                outerBounds.x1 = outerBounds.x2 - width;
            } else {
                outerBounds.x2 = outerBounds.x1 + width;
            }
        }
    }

    /**
     * Each side measures its length against its thickness; the bottom and left sides pass a Y span
     * as the length and an X span as the unit.
     */
    private void computeDashCounts() {
        topDashCount = countDashes(outerWidth(), outerHeight(), topStyle);
        rightDashCount = countDashes(innerWidth(), innerHeight(), rightStyle);
        bottomDashCount = countDashes(borderHeight(), borderWidth(), bottomStyle);
        leftDashCount = countDashes(contentHeight(), contentWidth(), leftStyle);
    }

    /**
     * Rounds the number of units along the length up to a multiple of the spacing, which is 8 for
     * code 174 and 1 otherwise. Length 100 with unit 6 is 16.67 units: 17 for code 173, and
     * ceil(2.08) = 3 groups of 8, so 24, for code 174. A length shorter than the unit, or a
     * non-positive unit, returns the spacing alone.
     */
    private int countDashes(float length, float unit, short style) {
        int spacing;
        switch (style) {
            case 174:
                spacing = 8;
                break;
            default:
                spacing = 1;
                break;
        }
        if (length >= unit && unit > 0F) {
            int dashes = (int) Math.ceil(length / unit / spacing);
            dashes *= spacing;
            return dashes;
        } else {
            return spacing;
        }
    }

    /**
     * Uses the same length and thickness pairings as computeDashCounts, so each ratio matches its
     * side's count.
     */
    private void computeDashLengths() {
        topDashLength = dashLength(outerWidth(), outerHeight());
        rightDashLength = dashLength(innerWidth(), innerHeight());
        bottomDashLength = dashLength(borderHeight(), borderWidth());
        leftDashLength = dashLength(contentHeight(), contentWidth());
    }

    /**
     * Returns thickness over length, which lies in (0, 1] when the length is at least the
     * thickness and the thickness is positive, otherwise 0; total 100 and width 6 give 0.06.
     */
    private float dashLength(float total, float width) {
        if (total >= width && width > 0F) {
            return width / total;
        } else {
            return 0F;
        }
    }

    /**
     * Paints the top side inside outerBounds, which the background image may have trimmed; an
     * empty or inverted box adds nothing.
     */
    private void paintTopBorder(BorderColors colors) {
        float x0 = outerBounds.x1;
        float y0 = outerBounds.y1;
        float x1 = outerBounds.x2;
        float y1 = outerBounds.y2;
        if (x0 >= x1 || y0 >= y1) {
            return;
        }
        // y00 and y01 are how far the inner ends of the band step in at each end, taken from
        // neighbouring thicknesses; edgeOffset gives 0 for rounded edges and for codes 173 and
        // 174.
        float y00 = edgeOffset(topEdge, borderWidth(), topStyle);
        float y01 = edgeOffset(rightEdge, contentWidth(), topStyle);
        // With an image, the step at the end that placeBackgroundImage moved is dropped: x1 moves
        // when imageAtEnd is true and y00 is its step, otherwise x2 moves and y01 is dropped.
        if (backgroundImage != null) {
            if (imageAtEnd) {
                y00 = 0F;
            } else {
                y01 = 0F;
            }
        }
        // Codes 173 and 174 emit one dot or dash run over the whole box; 175, 179 and 180 emit one
        // trapezoid going from the full x0..x1 span to the span stepped in by y00 and y01.
        switch (topStyle) {
            case 173:
                addDottedLine(x0, y0, x1, y1, topDashCount, topDashLength, colors.getTopColor());
                break;
            case 174:
                addDashedLine(x0, y0, x1, y1, topDashCount, topDashLength, colors.getTopColor());
                break;
            case 175:
            case 179:
            case 180:
                addCurvedSegment(x0, x1, x0 + y00, x1 - y01, y0, y1, shadeForSide(colors.getTopColor(), topStyle, false), true);
                break;
            // Code 176 draws two bands a third of the height thick: the inner one ends at y1 with
            // the corner shade, the outer one starts at y0 with the side shade, and the middle
            // third stays unpainted. cornerScale sets each band's step at its ends from the
            // neighbouring style, and both bands are added with fill off.
            case 176: {
                float color = y00 > 0F ? cornerScale(thirdBorderWidth(), bottomStyle, thirdOuterHeight(), halfBorderWidth() / halfOuterHeight(), borderWidth() / outerHeight()) : 0F;
                float innerColor = y00 > 0F ? cornerScale(thirdBorderWidth(), bottomStyle, thirdOuterHeight(), (borderWidth() - halfBorderWidth()) / (outerHeight() - halfOuterHeight()),
                        borderWidth() / outerHeight()) : 0F;
                float offset = y01 > 0F ? cornerScale(thirdContentWidth(), leftStyle, thirdOuterHeight(), halfContentWidth() / halfOuterHeight(), contentWidth() / outerHeight()) : 0F;
                addCurvedSegment(x0 + y00 - innerColor, x1 - y01 + (y01 > 0F ? cornerScale(thirdContentWidth(), leftStyle, thirdOuterHeight(), (contentWidth() - halfContentWidth()) / (outerHeight() - halfOuterHeight()),
                        contentWidth() / outerHeight()) : 0F), x0 + y00, x1 - y01, y1 - thirdOuterHeight(), y1, shadeForCorner(colors.getTopColor(), topStyle, false), false);
                addCurvedSegment(x0, x1, x0 + color, x1 - offset, y0, y0 + thirdOuterHeight(), shadeForSide(colors.getTopColor(), topStyle, false), false);
                break;
            }
            // Codes 177 and 178 split the height at its rounded half, so a height of 10 gives
            // bands of 5: the outer half uses the side shade, the inner half the corner shade, and
            // they meet at the step from sideScale.
            case 177:
            case 178: {
                float color = y00 > 0F ? sideScale(halfBorderWidth(), bottomStyle, halfOuterHeight(), borderWidth() / outerHeight()) : 0F;
                float innerColor = y01 > 0F ? sideScale(halfContentWidth(), leftStyle, halfOuterHeight(), contentWidth() / outerHeight()) : 0F;
                addCurvedSegment(x0 + color, x1 - innerColor, x0 + y00, x1 - y01, y0 + halfOuterHeight(), y1, shadeForCorner(colors.getTopColor(), topStyle, false), true);
                addCurvedSegment(x0, x1, x0 + color, x1 - innerColor, y0, y0 + halfOuterHeight(), shadeForSide(colors.getTopColor(), topStyle, false), true);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Paints the bottom side inside paddingBounds using the right-hand style, color and dash
     * settings; y0 is read from y2 because computeBounds stores the outer Y in y1.
     */
    private void paintBottomBorder(BorderColors colors) {
        float x0 = paddingBounds.x1;
        float y0 = paddingBounds.y2;
        float x1 = paddingBounds.x2;
        float y1 = paddingBounds.y1;
        if (x0 > x1 || y0 > y1) {
            return;
        }
        float y00 = edgeOffset(bottomEdge, borderWidth(), rightStyle);
        float y01 = edgeOffset(leftEdge, contentWidth(), rightStyle);
        switch (rightStyle) {
            case 173:
                addDottedLine(x0, y0, x1, y1, rightDashCount, rightDashLength, colors.getRightColor());
                break;
            case 174:
                addDashedLine(x0, y0, x1, y1, rightDashCount, rightDashLength, colors.getRightColor());
                break;
            case 175:
            case 179:
            case 180:
                // Mirror of the top case: the stepped-in span sits at y0 and the full span at y1.
                addCurvedSegment(x0 + y00, x1 - y01, x0, x1, y0, y1, shadeForSide(colors.getRightColor(), rightStyle, true), true);
                break;
            // Same two third-height bands as the top side, but the corner-shaded band starts at y0
            // and the side-shaded band ends at y1.
            case 176: {
                float color = y00 > 0F ? cornerScale(thirdBorderWidth(), bottomStyle, thirdInnerHeight(), halfBorderWidth() / halfInnerHeight(), borderWidth() / innerHeight()) : 0F;
                float innerColor = y00 > 0F ? cornerScale(thirdBorderWidth(), bottomStyle, thirdInnerHeight(), (borderWidth() - halfBorderWidth()) / (innerHeight() - halfInnerHeight()),
                        borderWidth() / innerHeight()) : 0F;
                float offset = y01 > 0F ? cornerScale(thirdContentWidth(), leftStyle, thirdInnerHeight(), halfContentWidth() / halfInnerHeight(), contentWidth() / innerHeight()) : 0F;
                addCurvedSegment(x0 + y00, x1 - y01, x0 + y00 - innerColor,
                        x1 - y01 + (y01 > 0F ? cornerScale(thirdContentWidth(), leftStyle, thirdInnerHeight(), (contentWidth() - halfContentWidth()) / (innerHeight() - halfInnerHeight()),
                                contentWidth() / innerHeight()) : 0F), y0, y0 + thirdInnerHeight(), shadeForCorner(colors.getRightColor(), rightStyle, true), false);
                addCurvedSegment(x0 + color, x1 - offset, x0, x1, y1 - thirdInnerHeight(), y1, shadeForSide(colors.getRightColor(), rightStyle, true), false);
                break;
            }
            case 177:
            case 178: {
                float color = y00 > 0F ? sideScale(halfBorderWidth(), bottomStyle, halfInnerHeight(), borderWidth() / innerHeight()) : 0F;
                float innerColor = y01 > 0F ? sideScale(halfContentWidth(), leftStyle, halfInnerHeight(), contentWidth() / innerHeight()) : 0F;
                // The split-in-half bands are mirrored too: the corner-shaded half runs from y0,
                // the side-shaded half ends at y1.
                addCurvedSegment(x0 + y00, x1 - y01, x0 + color, x1 - innerColor, y0, y1 - halfInnerHeight(), shadeForCorner(colors.getRightColor(), rightStyle, true), true);
                addCurvedSegment(x0 + color, x1 - innerColor, x0, x1, y1 - halfInnerHeight(), y1, shadeForSide(colors.getRightColor(), rightStyle, true), true);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Paints the left side inside borderBounds with the bottom-side style, color and dash
     * settings, using vertical trapezoids and vertical runs; the steps here move the band's ends
     * along Y and come from the outer and padding heights.
     */
    private void paintLeftBorder(BorderColors colors) {
        float x0 = borderBounds.x1;
        float y0 = borderBounds.y1;
        float x1 = borderBounds.x2;
        float y1 = borderBounds.y2;
        if (x0 >= x1 || y0 >= y1) {
            return;
        }
        float y00 = edgeOffset(topEdge, outerHeight(), bottomStyle);
        float y01 = edgeOffset(bottomEdge, innerHeight(), bottomStyle);
        switch (bottomStyle) {
            case 173:
                addDottedLineReversed(x0, y0, x1, y1, bottomDashCount, bottomDashLength, colors.getBottomColor());
                break;
            case 174:
                addDashedLineReversed(x0, y0, x1, y1, bottomDashCount, bottomDashLength, colors.getBottomColor());
                break;
            case 175:
            case 179:
            case 180:
                // One Y span covers y0..y1 and the other is stepped in by y00 and y01, across the
                // full x0..x1 width.
                addCurvedSegmentMirror(x0, x1, y0, y0 + y00, y1, y1 - y01, shadeForSide(colors.getBottomColor(), bottomStyle, false), true);
                break;
            // Code 176: the corner-shaded band fills the last third of the width up to x1, the
            // side-shaded band the first third from x0.
            case 176: {
                float color = y00 > 0F ? cornerScale(thirdOuterHeight(), topStyle, thirdBorderWidth(), halfOuterHeight() / halfBorderWidth(), outerHeight() / borderWidth()) : 0F;
                float innerColor = y00 > 0F ? cornerScale(thirdOuterHeight(), topStyle, thirdBorderWidth(), (outerHeight() - halfOuterHeight()) / (borderWidth() - halfBorderWidth()),
                        outerHeight() / borderWidth()) : 0F;
                float offset = y01 > 0F ? cornerScale(thirdInnerHeight(), rightStyle, thirdBorderWidth(), halfInnerHeight() / halfBorderWidth(), innerHeight() / borderWidth()) : 0F;
                float innerOffset = y01 > 0F ? cornerScale(thirdInnerHeight(), rightStyle, thirdBorderWidth(), (innerHeight() - halfInnerHeight()) / (borderWidth() - halfBorderWidth()),
                        innerHeight() / borderWidth()) : 0F;
                addCurvedSegmentMirror(x1 - thirdBorderWidth(), x1, y0 + y00 - innerColor, y0 + y00, y1 - y01 + innerOffset, y1 - y01,
                        shadeForCorner(colors.getBottomColor(), bottomStyle, false), false);
                addCurvedSegmentMirror(x0, x0 + thirdBorderWidth(), y0, y0 + color, y1, y1 - offset, shadeForSide(colors.getBottomColor(), bottomStyle, false), false);
                break;
            }
            // The split-in-half bands divide the width at halfBorderWidth, with the side-shaded
            // half against x0.
            case 177:
            case 178: {
                float color = y00 > 0F ? sideScale(halfOuterHeight(), topStyle, halfBorderWidth(), outerHeight() / borderWidth()) : 0F;
                float innerColor = y01 > 0F ? sideScale(halfInnerHeight(), rightStyle, halfBorderWidth(), innerHeight() / borderWidth()) : 0F;
                addCurvedSegmentMirror(x0 + halfBorderWidth(), x1, y0 + color, y0 + y00, y1 - innerColor, y1 - y01, shadeForCorner(colors.getBottomColor(), bottomStyle, false), true);
                addCurvedSegmentMirror(x0, x0 + halfBorderWidth(), y0, y0 + color, y1, y1 - innerColor, shadeForSide(colors.getBottomColor(), bottomStyle, false), true);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Paints the right side inside contentBounds with the left-side style, color and dash
     * settings; x0 comes from x2 and x1 from x1 because of how computeBounds fills contentBounds.
     */
    private void paintRightBorder(BorderColors colors) {
        float x0 = contentBounds.x2;
        float y0 = contentBounds.y1;
        float x1 = contentBounds.x1;
        float y1 = contentBounds.y2;
        if (x0 >= x1 || y0 >= y1) {
            return;
        }
        float y00 = edgeOffset(rightEdge, outerHeight(), leftStyle);
        float y01 = edgeOffset(leftEdge, innerHeight(), leftStyle);
        switch (leftStyle) {
            case 173:
                addDottedLineReversed(x0, y0, x1, y1, leftDashCount, leftDashLength, colors.getLeftColor());
                break;
            case 174:
                addDashedLineReversed(x0, y0, x1, y1, leftDashCount, leftDashLength, colors.getLeftColor());
                break;
            case 175:
            case 179:
            case 180:
                addCurvedSegmentMirror(x0, x1, y0 + y00, y0, y1 - y01, y1, shadeForSide(colors.getLeftColor(), leftStyle, true), true);
                break;
            case 176: {
                float color = y00 > 0F ? cornerScale(thirdOuterHeight(), topStyle, thirdContentWidth(), halfOuterHeight() / halfContentWidth(), outerHeight() / contentWidth()) : 0F;
                float innerColor = y00 > 0F ? cornerScale(thirdOuterHeight(), topStyle, thirdContentWidth(), (outerHeight() - halfOuterHeight()) / (contentWidth() - halfContentWidth()),
                        outerHeight() / contentWidth()) : 0F;
                float offset = y01 > 0F ? cornerScale(thirdInnerHeight(), rightStyle, thirdContentWidth(), halfInnerHeight() / halfContentWidth(), innerHeight() / contentWidth()) : 0F;
                float innerOffset = y01 > 0F ? cornerScale(thirdInnerHeight(), rightStyle, thirdContentWidth(), (innerHeight() - halfInnerHeight()) / (contentWidth() - halfContentWidth()),
                        innerHeight() / contentWidth()) : 0F;
                // Code 176 mirrors the left case: the corner-shaded band lies against x0 and the
                // side-shaded band against x1.
                addCurvedSegmentMirror(x0, x0 + thirdContentWidth(), y0 + y00, y0 + y00 - innerColor, y1 - y01, y1 - y01 + innerOffset,
                        shadeForCorner(colors.getLeftColor(), leftStyle, true), false);
                addCurvedSegmentMirror(x1 - thirdContentWidth(), x1, y0 + color, y0, y1 - offset, y1, shadeForSide(colors.getLeftColor(), leftStyle, true), false);
                break;
            }
            case 177:
            case 178: {
                float color = y00 > 0F ? sideScale(halfOuterHeight(), topStyle, halfContentWidth(), outerHeight() / contentWidth()) : 0F;
                float innerColor = y01 > 0F ? sideScale(halfInnerHeight(), rightStyle, halfContentWidth(), innerHeight() / contentWidth()) : 0F;
                // The split-in-half bands divide the width at halfContentWidth, with the
                // side-shaded half against x1.
                addCurvedSegmentMirror(x0, x1 - halfContentWidth(), y0 + y00, y0 + color, y1 - y01, y1 - innerColor, shadeForCorner(colors.getLeftColor(), leftStyle, true), true);
                addCurvedSegmentMirror(x1 - halfContentWidth(), x1, y0 + color, y0, y1 - innerColor, y1, shadeForSide(colors.getLeftColor(), leftStyle, true), true);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Only a rounded edge contributes a corner fill, shaped by its BorderEdge and painted with a
     * blend of two shaded side colors, here top and bottom; a null shape adds nothing, and the
     * command asks for fill whatever the alpha.
     */
    private void addTopBackground(BorderColors colors) {
        if (topEdge.isRounded()) {
            Shape path = topEdge.createShape(pathFactory);
            if (path != null) {
                paintCommands.add(new PaintCommand(path, createEdgePaint(topEdge, shadeForSide(colors.getTopColor(), topStyle, false),
                        shadeForSide(colors.getBottomColor(), bottomStyle, false)), true));
            }
        }
    }

    /**
     * The right edge's fill blends the shaded top and left colors.
     */
    private void addRightBackground(BorderColors colors) {
        if (rightEdge.isRounded()) {
            Shape path = rightEdge.createShape(pathFactory);
            if (path != null) {
                paintCommands.add(new PaintCommand(path, createEdgePaint(rightEdge, shadeForSide(colors.getTopColor(), topStyle, false),
                        shadeForSide(colors.getLeftColor(), leftStyle, true)), true));
            }
        }
    }

    /**
     * The bottom edge's fill blends the shaded right and bottom colors.
     */
    private void addBottomBackground(BorderColors colors) {
        if (bottomEdge.isRounded()) {
            Shape path = bottomEdge.createShape(pathFactory);
            if (path != null) {
                paintCommands.add(new PaintCommand(path, createEdgePaint(bottomEdge, shadeForSide(colors.getRightColor(), rightStyle, true),
                        shadeForSide(colors.getBottomColor(), bottomStyle, false)), true));
            }
        }
    }

    /**
     * The left edge's fill blends the shaded right and left colors.
     */
    private void addLeftBackground(BorderColors colors) {
        if (leftEdge.isRounded()) {
            Shape path = leftEdge.createShape(pathFactory);
            if (path != null) {
                paintCommands.add(new PaintCommand(path, createEdgePaint(leftEdge, shadeForSide(colors.getRightColor(), rightStyle, true),
                        shadeForSide(colors.getLeftColor(), leftStyle, true)), true));
            }
        }
    }

    /**
     * Equal colors return the start color itself with no gradient. Otherwise the gradient runs
     * across the box between the edge's inner and corner points, centred in it, with a half-length
     * of the smaller half side but at least 0.1 so its two ends never coincide.
     */
    private Paint createEdgePaint(BorderEdge edge, Color startColor, Color endColor) {
        if (GeneralUtils.isEqual(startColor, endColor)) {
            return startColor;
        }
        float x0 = edge.innerX;
        float y0 = edge.cornerY;
        float x1 = edge.cornerX;
        float y1 = edge.innerY;
        float widthX = Math.abs(edge.innerX - edge.outerX);
        // gradient direction: a quarter turn weighted by the share of the horizontal border width
        float angle = 1.5707964F * (widthX / (widthX + Math.abs(edge.innerY - edge.outerY)));
        float radius = Math.max(Math.min(Math.abs(x1 - x0) / 2F, Math.abs(y1 - y0) / 2F), 0.1F);
        float centerX = (x0 + x1) / 2F;
        float centerY = (y0 + y1) / 2F;
        // dx and dy project the half-length onto the angle: equal widths of 4 give 45 degrees, so
        // a radius of 10 yields about 7.07 for both.
        float dx = (float) Math.cos(angle) * radius;
        float dy = (float) Math.sin(angle) * radius;
        // Where the outer point lies relative to the corner point picks one of four orientations,
        // some shifting their ends by one device unit. Ends are divided back by the scale here
        // because unscaleShape rescales shapes only, not paints.
        boolean isRTL = edge.outerX > edge.cornerX;
        boolean isFaceBottom = edge.outerY > edge.cornerY;
        float startX;
        float startY;
        float endX;
        float endY;
        if (isRTL && isFaceBottom) {
            startX = unscaleValue(centerX + dx - 1F, false);
            startY = unscaleValue(centerY - dy - 1F, true);
            endX = unscaleValue(centerX - dx - 1F, false);
            endY = unscaleValue(centerY + dy - 1F, true);
        } else if (isRTL) {
            startX = unscaleValue(centerX + dx, false);
            startY = unscaleValue(centerY + dy - 1F, true);
            endX = unscaleValue(centerX - dx, false);
            endY = unscaleValue(centerY - dy - 1F, true);
        } else if (isFaceBottom) {
            startX = unscaleValue(centerX - dx - 1F, false);
            startY = unscaleValue(centerY - dy, true);
            endX = unscaleValue(centerX + dx - 1F, false);
            endY = unscaleValue(centerY + dy, true);
        } else {
            startX = unscaleValue(centerX - dx, false);
            startY = unscaleValue(centerY + dy, true);
            endX = unscaleValue(centerX + dx, false);
            endY = unscaleValue(centerY - dy, true);
        }
        // endColor is placed at the computed start point and startColor at the end point.
        return new GradientPaint(startX, startY, endColor, endX, endY, startColor);
    }

    /**
     * Adds a trapezoid only when its height is positive and either both spans are positive or one
     * collapses to a point while the other is positive, giving a triangle, and only for a non-null
     * color with alpha above 0. Spans (10, 10) and (5, 15) are accepted; spans (10, 10) and (5, 5)
     * are not.
     */
    private void addCurvedSegment(float x1, float x2, float x3, float x4, float y1, float y2, Color color, boolean fill) {
        if (y2 > y1 && (x2 > x1 && x4 > x3 || x1 == x2 && x4 > x3 || x2 > x1 && x3 == x4) && isVisible(color)) {
            Shape segment = pathFactory.createHorizontalTrapezoid(x1, x2, x3, x4, y1, y2);
            // Fill is kept only for fully opaque colors; a translucent color keeps fill off even
            // when the caller asks for it.
            paintCommands.add(new PaintCommand(segment, color, fill && isOpaque(color)));
        }
    }

    /**
     * Same rules as addCurvedSegment with the axes swapped: positive width, and Y spans that are
     * both positive or with one collapsed to a point.
     */
    private void addCurvedSegmentMirror(float x1, float x2, float y1, float y2, float y3, float y4, Color color, boolean fill) {
        if (x2 > x1 && (y3 > y1 && y4 > y2 || y1 == y3 && y4 > y2 || y3 > y1 && y2 == y4) && isVisible(color)) {
            Shape segment = pathFactory.createVerticalTrapezoid(x1, x2, y1, y2, y3, y4);
            paintCommands.add(new PaintCommand(segment, color, fill && isOpaque(color)));
        }
    }

    /**
     * Dash and dot runs need a box with positive width and height and a visible color, and are
     * added with fill off; the vertical and dotted variants below apply the same checks.
     */
    private void addDashedLine(float x1, float y1, float x2, float y2, int numDashes, float dashRatio, Color color) {
        if (x2 > x1 && y2 > y1 && isVisible(color)) {
            Shape shape = pathFactory.createDashedLine(x1, y1, x2, y2, numDashes, dashRatio);
            paintCommands.add(new PaintCommand(shape, color, false));
        }
    }

    private void addDashedLineReversed(float x1, float y1, float x2, float y2, int numDashes, float dashRatio, Color color) {
        if (x2 > x1 && y2 > y1 && isVisible(color)) {
            Shape shape = pathFactory.createVerticalDashedLine(x1, y1, x2, y2, numDashes, dashRatio);
            paintCommands.add(new PaintCommand(shape, color, false));
        }
    }

    private void addDottedLine(float x1, float y1, float x2, float y2, int numDashes, float dashRatio, Color color) {
        if (x2 > x1 && y2 > y1 && isVisible(color)) {
            Shape dots = pathFactory.createDottedLine(x1, y1, x2, y2, numDashes);
            paintCommands.add(new PaintCommand(dots, color, false));
        }
    }

    private void addDottedLineReversed(float x1, float y1, float x2, float y2, int numDashes, float dashRatio, Color color) {
        if (x2 > x1 && y2 > y1 && isVisible(color)) {
            Shape dots = pathFactory.createVerticalDottedLine(x1, y1, x2, y2, numDashes);
            paintCommands.add(new PaintCommand(dots, color, false));
        }
    }

    /**
     * Step for the split-in-half bands at a joint: 0 when the ratio is not positive; the
     * precomputed half thickness when the neighbouring code is 176, 177 or 178; otherwise the half
     * span times the ratio, so half outer height 5 with ratio 4 / 10 gives 2.
     */
    private float sideScale(float normal, short style, float side, float contentRatio) {
        if (contentRatio > 0F) {
            switch (style) {
                case 176:
                case 177:
                case 178:
                    return normal;
                default:
                    return side * contentRatio;
            }
        } else {
            return 0F;
        }
    }

    /**
     * Step for the thirds bands at a joint: 0 when outlineRatio is not positive; the third
     * thickness next to code 176; the third span times borderRatio next to 177 or 178; otherwise
     * the third span times outlineRatio.
     */
    private float cornerScale(float normal, short style, float side, float borderRatio, float outlineRatio) {
        if (outlineRatio > 0F) {
            switch (style) {
                case 176:
                    return normal;
                case 177:
                case 178:
                    return side * borderRatio;
                default:
                    return side * outlineRatio;
            }
        } else {
            return 0F;
        }
    }

    /**
     * Opaque means alpha 255; null counts as not opaque.
     */
    private boolean isOpaque(Color color) {
        return color != null && color.getAlpha() == 255;
    }

    /**
     * The segment, dash and dot add methods skip a color that is null or fully transparent.
     */
    private boolean isVisible(Color color) {
        return color != null && color.getAlpha() > 0;
    }

    /**
     * Codes 177 and 179 brighten when faceBottomOrLeft is true and darken otherwise, 178 and 180
     * do the reverse, and other codes keep the color; only those four codes call the canvas.
     */
    private Color shadeForSide(Color color, short style, boolean faceBottomOrLeft) {
        switch (style) {
            case 177:
            case 179:
                if (faceBottomOrLeft) {
                    return canvas.brighter(color);
                } else {
                    return canvas.darker(color);
                }
            case 178:
            case 180:
                if (faceBottomOrLeft) {
                    return canvas.darker(color);
                } else {
                    return canvas.brighter(color);
                }
            default:
                return color;
        }
    }

    /**
     * Compared with shadeForSide, codes 177 and 178 get the opposite shade here, so their two
     * bands contrast, while 179 and 180 get the same shade as their side.
     */
    private Color shadeForCorner(Color color, short style, boolean faceBottomOrLeft) {
        switch (style) {
            case 177:
            case 180:
                if (faceBottomOrLeft) {
                    return canvas.darker(color);
                } else {
                    return canvas.brighter(color);
                }
            case 178:
            case 179:
                if (faceBottomOrLeft) {
                    return canvas.brighter(color);
                } else {
                    return canvas.darker(color);
                }
            default:
                return color;
        }
    }

    /**
     * Step at one end of a band: 0 for codes 173 and 174, 0 when that edge is rounded, otherwise
     * the neighbouring thickness passed in.
     */
    private float edgeOffset(BorderEdge edge, float normal, short style) {
        switch (style) {
            case 173:
            case 174:
                return 0F;
            default:
                if (edge.isRounded()) {
                    return 0F;
                } else {
                    return normal;
                }
        }
    }

    /**
     * A corner is rounded when its anchor lies strictly inside the rectangle on both axes. With
     * none rounded, the path factory's rectangle is returned; otherwise the path runs top-left,
     * top-right, bottom-right, bottom-left, adding an AwtUtils rounded corner where needed, then
     * closes. An anchor at (15, 15) rounds a rectangle starting at (12, 12) but leaves one
     * starting at (17, 17) square.
     */
    private Shape clipToSegments(float left, float top, float right, float bottom) {
        boolean clip0 = topLeftCorner.x > left && topLeftCorner.y > top;
        boolean clip1 = topRightCorner.x < right && topRightCorner.y > top;
        boolean clip2 = bottomRightCorner.x < right && bottomRightCorner.y < bottom;
        boolean clip3 = bottomLeftCorner.x > left && bottomLeftCorner.y < bottom;
        if (!clip0 && !clip1 && !clip2 && !clip3) {
            return pathFactory.createRectangle(left, top, right, bottom);
        } else {
            GeneralPath path = new GeneralPath();
            if (clip0) {
                path.moveTo(left, topLeftCorner.y);
                AwtUtils.appendRoundedCorner(left, topLeftCorner.y, topLeftCorner.x, top, true, path);
            } else {
                path.moveTo(left, top);
            }
            if (clip1) {
                path.lineTo(topRightCorner.x, top);
                AwtUtils.appendRoundedCorner(topRightCorner.x, top, right, topRightCorner.y, false, path);
            } else {
                path.lineTo(right, top);
            }
            if (clip2) {
                path.lineTo(right, bottomRightCorner.y);
                AwtUtils.appendRoundedCorner(right, bottomRightCorner.y, bottomRightCorner.x, bottom, true, path);
            } else {
                path.lineTo(right, bottom);
            }
            if (clip3) {
                path.lineTo(bottomLeftCorner.x, bottom);
                AwtUtils.appendRoundedCorner(bottomLeftCorner.x, bottom, left, bottomLeftCorner.y, false, path);
            } else {
                path.lineTo(left, bottom);
            }
            path.closePath();
            return path;
        }
    }

    /**
     * Without a transform the length is returned unchanged; otherwise it is multiplied by the axis
     * scale and rounded to a whole unit.
     */
    private float scaleLength(float length, boolean noZero, boolean vertical) {
        if (transform != null) {
            double scaled = length * (vertical ? scaleY : scaleX);
            // keep thin, non-zero lengths visible after scaling
            if (noZero && length != 0F && scaled > -1D && scaled < 1D) {
                // In no-zero mode, a scaled magnitude below 0.3 is stretched by 1 / 0.3 instead of
                // rounded, and one from 0.3 up to 1 becomes the length's sign: 0.1 at scale 2
                // gives 0.2 and returns about 0.667, while 0.2 gives 0.4 and returns 1.
                double threshold = 0.3;
                if (scaled > -threshold && scaled < threshold) {
                    return (float) (scaled / threshold);
                }
                return Math.signum(length);
            }
            return Math.round(scaled);
        } else {
            return length;
        }
    }

    /**
     * Undoes only the scale part of the transform. A GeneralPath is transformed in place and the
     * same object returned; any other shape is first copied into a new GeneralPath.
     */
    private Shape unscaleShape(Shape shape) {
        if (transform != null) {
            AffineTransform inverse = new AffineTransform();
            inverse.scale(1D / scaleX, 1D / scaleY);
            if (shape instanceof GeneralPath) {
                GeneralPath path = (GeneralPath) shape;
                path.transform(inverse);
                return path;
            } else {
                GeneralPath path = new GeneralPath(shape);
                path.transform(inverse);
                return path;
            }
        } else {
            return shape;
        }
    }

    /**
     * Divides a device-unit coordinate by the axis scale; used for gradient end points, which
     * unscaleShape does not reach.
     */
    private float unscaleValue(float value, boolean vertical) {
        if (transform != null) {
            return (float) (value / (vertical ? scaleY : scaleX));
        } else {
            return value;
        }
    }

}
