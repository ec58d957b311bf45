/*
 * Holds the per-box state of a bubble box. This covers line width, color, end style and dashed
 * strokes read from the box's -ro-bubble-* properties, the box origin and static position, and the
 * vertical length and horizontal offset set by the layout. computeStyle fills the drawing values
 * and computePosition the coordinates. updateLength and updateOffset make the box recompute its
 * absolute position whenever they change a value.
 */
package com.dallator.xml.core.view.css.bubble;

import com.dallator.css.CSSPropertyConstantsUtil;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.CssLength;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Line2D;

public class BubbleData {

    public static final String  POSITION_UP     = "up";

    /**
     * Line end style set by "-ro-bubble-line-end: arrow".
     */
    public static final short   END_ARROW       = 1;
    
    /**
     * Default line end style.
     */
    public static final short   END_NONE        = 0;
    
    public static final int  BUBBLE_GAP         = 8;
    public static final int  BUBBLE_WIDTH       = 28;
    public static final int  CORNER_INSET       = 4;
    public static final int  TEXT_PADDING       = 6;
    
    /**
     * Both change only through updateOffset and updateLength, which invalidate and recompute the
     * box position. updateOffset clamps the offset at zero.
     */
    private int                 offset;
    private int                 length;
    private int                 originX;        // x-location of the inner border edge of the box
    private int                 originY;        // y-location of the border edge of the box
    private int                 absoluteX;      // static x-location if absolutely positioned, otherwise just 0
    private int                 absoluteY;      // static y-location if absolutely positioned, otherwise just 0
    private CssLength           lineWidth;
    private Color               color;

    private BlockBox            box;
    private BoxView             bubbleTarget;   // the previous bubble this one is linked to
    /**
     * Room the layout may still take from this bubble when a later bubble overflows the page. It
     * is -1 until the bubble is linked, and clearBubbles sets it back to -1.
     */
    private int                 remaining;
    private short               lineStyle;
    private short               endStyle;

    // Some computed rendering artifacts
    private Line2D              baseLine;
    private Stroke              strokeBase;
    private Line2D              arrowLine;
    private Stroke              activeStroke;
    /**
     * Height set by the layout when the bubble had to be compressed. It is null until then and is
     * reset to null when the bubbles are cleared.
     */
    private CssLength              positionValue;

    public BubbleData(BlockBox inBox) {
        this.offset = 0;
        this.length = 0;
        this.originX = 0;
        this.originY = 0;
        this.absoluteX = 0;
        this.absoluteY = 0;
        this.bubbleTarget = null;
        this.remaining = -1;
        this.endStyle = END_NONE;
        // The getters return these line objects by reference, so callers share the same instances.
        this.baseLine = new Line2D.Float();
        this.arrowLine = new Line2D.Float();
        this.positionValue = null;
        this.box = inBox;
    }
    
    /**
     * Drops the box. Every method that reads the box, including computeStyle, computeOffset,
     * getPosition and the update methods, needs it, so none of them may run after this call.
     */
    public void reset() {
        this.box = null;
    }

    public void computeStyle() {

        CSSValueImpl lineWidthValue = this.box.getCSSValue("-ro-bubble-line-width");
        if (lineWidthValue != null) {
            this.lineWidth = new CssLength(
                    lineWidthValue,
                    this.box.getViewRoot().getCssPixelResolution(),
                    this.box.getViewRoot().getPixelConversionFactor());
        }
        // A missing, zero or negative line width falls back to the top border width of the box.
        // The color falls back to the top border color in the same way below.
        if (   (this.getLineWidth() == null)
            || (this.getLineWidth().value <= 0)) {
            this.lineWidth = this.box.getBorderEdge().top;
        }

        this.color = this.box.parseColor("-ro-bubble-line-color");
        if (this.getColor() == null) {
            this.color = this.box.getBorderColors().getTopColor();
        }

        // Get the line end style
        CSSValueImpl endStyleValue = this.box.getCSSValue("-ro-bubble-line-end");
        int endStyleString = BubbleData.END_NONE;
        if (   (endStyleValue != null)
            && endStyleValue.isString()) {
            // Only the string arrow, in any letter case, selects END_ARROW; any other string keeps
            // END_NONE.
            if ("arrow".equalsIgnoreCase(endStyleValue.getStringValue())) {
                endStyleString = BubbleData.END_ARROW;
            }
        }
        this.endStyle = (short) endStyleString;
        
        // Get the line style
        short lineStyle = 174;
        CSSValueImpl lineStyleValue = this.box.getCSSValue("-ro-bubble-line-style");
        if (   (lineStyleValue != null)
            && lineStyleValue.isString()) {
            lineStyle = lineStyleValue.getNumericalStringValue();
        }
        this.lineStyle = lineStyle;
        
        // Every line style but 175 is drawn dashed
        int dash = 3 * this.getLineWidth().value;
        float[] dashes = null;
        float gap = 0;
        if ((this.lineStyle != 175) && (dash > 0)) {
            dashes = new float[] { dash, dash };
            gap = dash;
        }
        
        // Set the bubble drawing strokes
        this.strokeBase = new BasicStroke(this.getLineWidth().value, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0f, dashes, 0f);
        // The active stroke uses the same pattern with a phase of one dash length, so its dashes
        // are shifted by one dash against the base stroke.
        this.activeStroke = new BasicStroke(this.getLineWidth().value, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0f, dashes, gap);
    }

    /**
     * Makes offsetY relative to the top of innerBox. For block boxes it also adds a fraction taken
     * from the bubble position: 0 for 159, 1 for 161, 0.5 otherwise. With top set, it adds that
     * fraction of the top margin, so a margin of 10 at 0.5 adds 5. Otherwise it adds the margin
     * box height less the remaining fraction of the bottom margin: height 100 and margin 10 at 0.5
     * add 95. The compound assignment truncates the float sum to an int.
     */
    public int computeOffset(BoxView innerBox, int offsetY, boolean top) {

        // Get the vertical position of the bubble with respect to innerBox
        // (the margins only count for block boxes).
        int inOffset = 0;
        if (innerBox.isBlockBoxView()) {
            float position = 0.5f;
            CSSValueImpl positionValue = this.box.getCSSValue("-ro-bubble-position");
            inOffset = offsetY - innerBox.getBoxData().getBounds().y;
            switch (this.getPosition()) {
                case 159:
                    position = 0f;
                    break;
                case 161:
                    position = 1f;
                    break;
                default:
                    break;
            }
            if (top) {
                inOffset += (((BlockBox) innerBox).getMarginTopValue() * position);
            }
            else {
                inOffset += (  (((BlockBox) innerBox).getMarginRectangle().height)
                             - ((BlockBox) innerBox).getMarginBottomValue() * (1f - position));
            }
        }
        else {
            inOffset = offsetY - innerBox.getBoxData().getBounds().y;
        }
            
        // Add the top padding of the page in paged media.
        if (innerBox.getViewRoot().isPagedMedia()) {
            inOffset += innerBox.getPageBox().getPaddingEdge().top.intValue();
        }
        return inOffset;
    }

    /**
     * Computes the origin from the border bounds of the box and, if the box
     * is absolutely positioned, its static position.
     */
    public void computePosition() {
        this.originX = this.box.getBorderBounds().x + this.box.getBorderEdge().left.intValue();
        this.originY = this.box.getBorderBounds().y;
        // When the box is not absolutely positioned, absoluteX and absoluteY keep their previous
        // values, which are 0 on a new instance.
        if (this.box.isAbsolutePositioned()) {
            Rectangle rect = this.box.getContainingBlock();
            int originX = 0;
            if (this.box.getViewRoot().isPagedMedia()) {
                originX = this.box.getPageBox().getPaddingEdge().left.intValue();
            }
            this.absoluteX = rect.x + this.box.computeStaticPositionLeft() + originX;
            this.absoluteY = rect.y + this.box.computeStaticPositionTop();
        }
    }

    public final int getLength() {
        return this.length;
    }

    /**
     * Returns true only when the length changes; the layout uses this to decide whether to check
     * the box for page overflow. The box position is invalidated and recomputed before the method
     * returns.
     */
    boolean updateLength(int val) {
        if (val != this.length) {
            this.length = val;
            this.box.invalidateComputedPosition();
            this.box.computeAbsolutePosition();
            return true;
        }
        return false;
    }

    boolean updateOffset(int val) {
        // Negative offsets are stored as 0. An offset of -20 therefore returns true only when the
        // old offset was nonzero.
        if (val < 0) {
            val = 0;
        }
        if (val != this.offset) {
            this.offset = val;
            this.box.invalidateComputedPosition();
            this.box.computeAbsolutePosition();
            return true;
        }
        return false;
    }

    public final int getOffset() {
        return this.offset;
    }

    /**
     * Returns the rectangle spanning the origin and the absolute position.
     */
    public Rectangle getBubbleBounds() {
        // Starts as a zero-size rectangle at the origin and grows to include the absolute point.
        // For example, origin (10, 20) and absolute (50, 5) give x 10, y 5, width 40, height 15.
        Rectangle rect = new Rectangle();
        rect.setLocation(
                this.getOriginX(),
                this.getOriginY());
        rect.add(
                this.getAbsoluteX(),
                this.getAbsoluteY());
        return rect;
    }

    public BoxView getBubbleTarget() {
        return this.bubbleTarget;
    }

    public void setBubbleTarget(BoxView target) {
        this.bubbleTarget = target;
    }

    public int getRemaining() {
        return this.remaining;
    }

    public void setRemaining(int remaining) {
        this.remaining = remaining;
    }

    public void setPositionValue(CssLength lengthValue) {
        this.positionValue = lengthValue;
    }

    /**
     * @return the length set while fitting the bubble to the page. May return null.
     */
    public CssLength getPositionValue() {
        return this.positionValue;
    }

    public short getPosition() {
        // Reads the property on every call instead of caching it. 2 is returned when the property
        // is missing or not a string; otherwise the result is the string's numeric constant.
        CSSValueImpl positionValue = this.box.getCSSValue("-ro-bubble-position");
        short position = 2;
        if (   (positionValue != null)
            && positionValue.isString()) {
            position = CSSPropertyConstantsUtil.getCSSNumericalValue(positionValue.getStringValue());
        }
        return position;
    }

    public CssLength getLineWidth() {
        return this.lineWidth;
    }

    public Color getColor() {
        return this.color;
    }

    public short getEndStyle() {
        return this.endStyle;
    }

    public int getOriginX() {
        return this.originX;
    }

    public int getOriginY() {
        return this.originY;
    }

    public int getAbsoluteX() {
        return this.absoluteX;
    }

    public int getAbsoluteY() {
        return this.absoluteY;
    }

    public Stroke getStrokeBase() {
        return this.strokeBase;
    }

    public Line2D getBaseLine() {
        return this.baseLine;
    }

    public Stroke getActiveStroke() {
        return this.activeStroke;
    }

    public Line2D getArrowLine() {
        return this.arrowLine;
    }
}
