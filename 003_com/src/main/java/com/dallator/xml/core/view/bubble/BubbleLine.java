package com.dallator.xml.core.view.bubble;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssKeywords;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.css.CssValues;
import com.dallator.xml.core.color.SpotColor2;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.LengthValue;
import com.dallator.xml.core.view.inline.BlockBox;

import java.awt.Color;
import java.awt.geom.Line2D;

/**
 * Style and geometry of the line connecting a bubble to its owner.
 */
public final class BubbleLine {

    /*
     * Constants
     */

    /**
     * Padding between bubble and text.
     */
    public static final int PADDING = 4;

    /**
     * Length of bubble or target.
     */
    public static final int LINE_LENGTH = 28;

    /**
     * Size of arrow.
     */
    public static final int ARROW_SIZE = 8;

    /**
     * Width of arrow.
     */
    public static final int ARROW_WIDTH = 6;

    /**
     * The line will be drawn above an upper border rather than underneath a lower one.
     */
    public static final String ORIENTATION_UP = "up";

    /*
     * Fields
     */

    private BlockBox context;

    /**
     * Offset to position of text. This will move the whole bubble upwards/downwards.
     */
    private float offset;

    /**
     * Horizontal gap between the page content and the bubble area.
     */
    private float gap;

    /**
     * Starting point to draw tail.
     */
    private float anchorX;

    /**
     * Starting point to draw tail.
     */
    private float anchorY;

    /**
     * End point to draw tail.
     */
    private float endX;

    /**
     * End point to draw tail.
     */
    private float endY;

    /**
     * Width of the line.
     */
    private LengthValue bubbleTarget;

    /**
     * The previous bubble in vertical order, set by BubbleRenderer. It is null for the first
     * bubble of a flow or page.
     */
    private LayoutBox owner;

    /**
     * Stays -1 until BubbleRenderer lays the bubble out. It is how far this bubble may still move
     * up, and takeSlack uses it before any bubble is shrunk.
     */
    private float slack = -1.0f;

    /**
     * Dashed or solid.
     */
    private CssKeyword lineStyle = CssKeyword.DASHED;

    /**
     * Color of line.
     */
    private Color color;

    /**
     * Type of bubble line end.
     */
    private LineEnd lineEnd = LineEnd.BUBBLE_END_NONE;

    /**
     * Tail of bubble.
     */
    private final Line2D.Float tailLine = new Line2D.Float();

    /**
     * Body of bubble.
     */
    private final Line2D.Float bodyLine = new Line2D.Float();

    /**
     * Offset to apply to height of object, to make its height suffice for the bubble alongside.
     */
    private float layoutOffset = 0;

    /** Flag whether the direction of the line is up or down. */
    private boolean orientationUp = false;

    /*
     * Enums
     */

    public enum LineEnd {
        /** No line end. */
        BUBBLE_END_NONE,

        /**
         * Arrow end. See {@link #ARROW_SIZE} and {@link #ARROW_WIDTH}.
         */
        BUBBLE_END_ARROW;
    }

    /*
     * Constructor
     */

    public BubbleLine(BlockBox context) {
        this.context = context;
    }

    /*
     * Public Methods
     */

    public void applyStyle() {
        // Line width
        ComputedValue lineWidthValue = context.getCssValue(CssProperty.RO_BUBBLE_LINE_WIDTH);
        if (CssValues.isNotAuto(lineWidthValue)) bubbleTarget = context.getContextLengthFactory().resolveValue(lineWidthValue);
        // A missing, auto, zero or negative line width falls back to the block's top border.
        if ((getBubbleTarget() == null) || (getBubbleTarget().value <= 0)) bubbleTarget = context.getBorderTop();

        // Color style
        color = context.getInheritedColor(CssProperty.RO_BUBBLE_LINE_COLOR);
        // The color is taken from the inherited bubble line color, then from the block's border
        // color, and finally falls back to black from the color manager.
        if (color == null) {
            if (context.getBorderColors() != null) {
                color = context.getBorderColors().getTopLeftColor();
            } else {
                SpotColor2 black = context.getLayoutContext().getColorContext().getColorFactory().parseString(CssKeyword.BLACK.toString());
                color = context.getLayoutContext().getColorContext().getColorConverter().cachedColor(black);
            }
        }

        // Line end style
        ComputedValue lineEndValue = context.getCssValue(CssProperty.RO_BUBBLE_LINE_END);
        // Each style field is reset to its default before it is read. A repeated call after the
        // property is removed therefore restores the default instead of keeping the old value.
        lineEnd = LineEnd.BUBBLE_END_NONE;
        // Only the exact string "arrow" selects an arrow. Any other value means no line end.
        if ((lineEndValue != null) && lineEndValue.isStringOrIdent()) {
            if (lineEndValue.getStringValue().equals("arrow")) lineEnd = LineEnd.BUBBLE_END_ARROW;
        }

        // Line style
        lineStyle = CssKeyword.DASHED;
        ComputedValue lineStyleValue = context.getCssValue(CssProperty.RO_BUBBLE_LINE_STYLE);
        if ((lineStyleValue != null) && lineStyleValue.isIdent()) {
            lineStyle = lineStyleValue.getIdentValue(CssKeyword.DASHED);
        }

        // Line orientation
        ComputedValue orientationValue = context.getCssValue(CssProperty.RO_BUBBLE_LINE_END_ORIENTATION);
        orientationUp = (orientationValue != null) && orientationValue.isIdentValue(CssKeyword.UP);
    }

    /**
     * Determine bubble positions assuming height of block as in view.
     */
    public void computePositions() {
        anchorX = context.getMarginBoxX() + context.getBeforeMargin();
        anchorY = context.getMarginBoxY();

        // This local value is separate from the offset field. In paged layout the page area's left
        // padding is added to the end point. In continuous layout nothing is added.
        float offset = context.getLayoutContext().isPaged() ? context.getPageArea().getPaddingLeft() : 0f;

        FloatRect bounds = context.getBounds2();
        endX = bounds.x + context.getIntrinsicWidth() + offset;
        endY = bounds.y + context.getStaticTop();
    }

    public float getOffset() {
        return offset;
    }

    /**
     * The block is invalidated only when the value changes. The return value tells whether it did.
     */
    boolean setOffset(float offset) {
        if (offset != this.offset) {
            this.offset = offset;
            context.invalidate();
            return true;
        }
        return false;
    }

    boolean setGap(float gap) {
        // Negative gaps are clamped to 0 before the comparison, so any negative input is treated
        // as 0.
        if (gap < 0.0f) gap = 0.0f;
        if (gap != this.gap) {
            this.gap = gap;
            context.invalidate();
            return true;
        }
        return false;
    }

    public float getGap() {
        return gap;
    }

    public FloatRect getBounds() {
        FloatRect bounds = new FloatRect();
        bounds.setLocation(getAnchorX(), getAnchorY());
        bounds.add(getEndX(), getEndY());
        return bounds;
    }

    /**
     * Returns AUTO when the value is missing, is auto, or is neither a string nor an identifier.
     * Otherwise it returns the keyword found for the string.
     */
    public CssKeyword getPosition() {
        ComputedValue positionValue = context.getCssValue(CssProperty.RO_BUBBLE_POSITION);
        CssKeyword position = CssKeyword.AUTO;
        if (CssValues.isNotAuto(positionValue) && positionValue.isStringOrIdent()) {
            position = CssKeywords.findKeyword(positionValue.getStringValue(), false);
        }
        return position;
    }

    public LayoutBox getOwner() {
        return owner;
    }

    public void setOwner(LayoutBox owner) {
        this.owner = owner;
    }

    public float getSlack() {
        return slack;
    }

    public void setSlack(float slack) {
        this.slack = slack;
    }

    public LengthValue getBubbleTarget() {
        return bubbleTarget;
    }

    public CssKeyword getLineStyle() {
        return lineStyle;
    }

    public Color getColor() {
        return color;
    }

    public LineEnd getLineEnd() {
        return lineEnd;
    }

    public float getAnchorX() {
        return anchorX;
    }

    public float getAnchorY() {
        return anchorY;
    }

    public float getEndX() {
        return endX;
    }

    public float getEndY() {
        return endY;
    }

    public Line2D.Float getBodyLine() {
        return bodyLine;
    }

    public Line2D.Float getTailLine() {
        return tailLine;
    }

    public boolean isOrientationUp() {
        return orientationUp;
    }

    /**
     * Every style other than SOLID counts as dashed, not only DASHED.
     */
    public boolean isDashed() {
        return lineStyle != CssKeyword.SOLID;
    }

    public float getLayoutOffset() {
        return layoutOffset;
    }

    /**
     * BubbleRenderer stores a zero or negative shrink here: the amount by which the bubble's
     * height is reduced.
     */
    public void setLayoutOffset(float layoutOffset) {
        this.layoutOffset = layoutOffset;
    }

    /**
     * Returns 0 when the container is null or has no bubble line.
     */
    public static float lineOffsetOf(LayoutBox container) {
        if (container != null) {
            BubbleLine line = container.getLineBox();
            if (line != null) {
                return line.getLayoutOffset();
            }
        }
        return 0;
    }
}
