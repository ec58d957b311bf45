/*
 * Holds the settings and geometry of one text bubble tied to a BlockBox. readStyle reads line
 * width, color, end type, style code and orientation from the box's CSS, falling back to other
 * values when a property is missing. computePosition stores the border-box corner and the
 * static-position origin. BubbleLayout resets and then sets size, gap, offset, bubble box and
 * weight. setSize and setGap invalidate the box's absolute position only when the value really
 * changes, and report whether it did.
 */
package com.dallator.xml.core.view.css.bubble;

import com.dallator.css.CSSPropertyConstantsUtil;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.css.CssValueUtil;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.CssValue;

import java.awt.Color;
import java.awt.geom.Line2D;

/**
 * This class is meant to hold information for text bubbles.
 */
public final class BubbleData {

    /**
     * Marker drawn at the end of the bubble line; readStyle picks ARROW only when the property is
     * the exact string "arrow", and NONE otherwise.
     */
    public enum BubbleEnd {

        BUBBLE_END_NONE,
        BUBBLE_END_ARROW;
    }
    public static final int BUBBLE_END_WIDTH = 4;
    public static final int BUBBLE_RADIUS = 28;
    public static final int BUBBLE_SPACING = 8;
    public static final int BUBBLE_MARGIN = 6;
    public static final String UP_KEYWORD = "up"; //NOI18N
    private BlockBox box;
    private float gap;
    private float size;
    private float borderBoxX;
    private float borderBoxY;
    private float originX;
    private float originY;
    private CssValue lineWidth;
    private BlockBox bubbleBox;
    /**
     * -1 marks a bubble that has not been placed; BubbleLayout.reset puts it back to -1, and
     * placeBubble always stores zero or more.
     */
    private float offset = -1f;
    /**
     * Style code taken from the line-style identifier; readStyle uses 193 when no identifier is
     * given, and isStyled tests it against 194.
     */
    private short style;
    private Color color;
    private BubbleEnd endType = BubbleEnd.BUBBLE_END_NONE;
    /**
     * Each line object lives as long as this data; the getters hand out this same instance rather
     * than a copy, so changes made through it are seen by every holder.
     */
    private final Line2D.Float horizontalLine = new Line2D.Float();
    private final Line2D.Float verticalLine = new Line2D.Float();
    /**
     * Set by BubbleLayout.spreadUp to the height change of a shrunk box, which is zero or
     * negative; 0 also means the box has not been resized, and spreadUp only resizes boxes whose
     * weight is still 0.
     */
    private float weight = 0f;
    private boolean up = false;

    public BubbleData(BlockBox box) {
        this.box = box;
    }

    public void readStyle() {
        CSSValueImpl lineWidth = box.getCSSValue(CssProperty.RO_BUBBLE_LINE_WIDTH);
        // A percentage width is not resolved, so lineWidth keeps whatever an earlier call stored;
        // the check below then catches the case where nothing usable is stored.
        if (CssValueUtil.isNotPercentage(lineWidth)) {
            this.lineWidth = box.getViewRoot().getLengthFactory().resolveValue(lineWidth);
        }
        // An unset, zero or negative width falls back to the top border length; for example, a
        // width that resolves to 0 takes the top border's length instead.
        if (getLineWidth() == null || getLineWidth().number <= 0) {
            this.lineWidth = box.getBorderTopLength();
        }

        // Color is chosen in this order: the bubble line color, then the top border color, then
        // black.
        this.color = box.parseColor(CssProperty.RO_BUBBLE_LINE_COLOR);
        if (this.color == null) {
            if (box.getBorderColors() != null) {
                this.color = box.getBorderColors().getTopColor();
            } else {
                this.color = box.getViewRoot().getColorConverter().parseColor("black"); //NOI18N
            }
        }
        CSSValueImpl lineEnd = box.getCSSValue(CssProperty.RO_BUBBLE_LINE_END);
        // Reset on every call so that removing the property later returns the end type to NONE.
        endType = BubbleEnd.BUBBLE_END_NONE;
        if (lineEnd != null && lineEnd.isString() && lineEnd.getStringValue().equals("arrow")) { //NOI18N
            endType = BubbleEnd.BUBBLE_END_ARROW;
        }

        this.style = 193;
        final CSSValueImpl lineStyle = box.getCSSValue(CssProperty.RO_BUBBLE_LINE_STYLE);
        if (lineStyle != null && lineStyle.isIdentifier()) {
            this.style = lineStyle.getNumericalStringValue();
        }
        final CSSValueImpl lineEndOrientation = box.getCSSValue(CssProperty.RO_BUBBLE_LINE_END_ORIENTATION);
        // The match ignores case, so "UP" counts too; a missing property leaves up false.
        this.up = lineEndOrientation != null && UP_KEYWORD.equalsIgnoreCase(lineEndOrientation.getStringValue());
    }

    public void computePosition() {
        // The x position is measured from inside the left border, while the y position is the
        // plain border-box top.
        borderBoxX = box.getBorderBoxX() + box.getBorderLeftWidth();
        borderBoxY = box.getBorderBoxY();
        final float pageMarginLeft = box.getViewRoot().isPagedMedia() ? box.getPageBox().getPaddingLeft() : 0f;
        final BoxRect parentBlock = box.getContainingBlock();
        // Example: containing block x 100, static left 20 and page padding 30 in paged media give
        // originX 150; without paged media the padding term is 0, giving 120.
        originX = parentBlock.x + box.computeStaticPositionLeft() + pageMarginLeft;
        originY = parentBlock.y + box.computeStaticPositionTop();
    }

    public float getSize() {
        return size;
    }

    boolean setSize(float size) {
        // An equal value returns false and skips invalidation, so callers can use the result to
        // tell whether a relayout is needed.
        if (size != this.size) {
            this.size = size;
            box.invalidateAbsolutePosition();
            return true;
        }
        return false;
    }

    boolean setGap(float gap) {
        // A negative gap is clamped first; for example, -5 becomes 0 and returns false when the
        // gap is already 0.
        if (gap < 0f) {
            gap = 0f;
        }
        if (gap != this.gap) {
            this.gap = gap;
            box.invalidateAbsolutePosition();
            return true;
        }
        return false;
    }

    public float getGap() {
        return gap;
    }

    public BoxRect getBubbleBounds() {
        // Built on each call from the values computePosition stored, so it is stale until
        // computePosition has run.
        final BoxRect bounds = new BoxRect();
        bounds.setLocation(getBorderBoxX(), getBorderBoxY());
        bounds.add(getOriginX(), getOriginY());
        return bounds;
    }

    public short getPosition() {
        final CSSValueImpl value = box.getCSSValue(CssProperty.RO_BUBBLE_POSITION);
        // Falls back to 2 unless the property is a non-percentage string, which is then mapped
        // through CSSPropertyConstantsUtil.
        short position = 2;
        if (CssValueUtil.isNotPercentage(value) && value.isString()) {
            position = CSSPropertyConstantsUtil.getCSSNumericalValue(value.getStringValue());
        }
        return position;
    }

    public BlockBox getBubbleBox() {
        return bubbleBox;
    }

    public void setBubbleBox(BlockBox bubbleBox) {
        this.bubbleBox = bubbleBox;
    }

    public float getOffset() {
        return offset;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    public CssValue getLineWidth() {
        return lineWidth;
    }

    public short getStyle() {
        return style;
    }

    public Color getColor() {
        return color;
    }

    public BubbleEnd getEndType() {
        return endType;
    }

    public float getBorderBoxX() {
        return borderBoxX;
    }

    public float getBorderBoxY() {
        return borderBoxY;
    }

    public float getOriginX() {
        return originX;
    }

    public float getOriginY() {
        return originY;
    }

    public Line2D.Float getVerticalLine() {
        return verticalLine;
    }

    public Line2D.Float getHorizontalLine() {
        return horizontalLine;
    }

    public boolean isUp() {
        return up;
    }

    public boolean isStyled() {
        // Only the style code 194 counts as unstyled; the default 193 counts as styled.
        return this.style != 194;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public static float weightOf(BlockBox b) {
        // Returns 0 for a null box and for a box that has no bubble data, so callers need no null
        // checks.
        if (b != null) {
            BubbleData bubbleData = b.getBubbleData();
            if (bubbleData != null) {
                return bubbleData.getWeight();
            }
        }
        return 0f;
    }
}
