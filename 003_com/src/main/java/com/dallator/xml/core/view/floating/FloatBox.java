/*
 * Block box for a floated element. In applyStyles it resolves the float side and the
 * shape-outside, shape-margin and shape-image-threshold values, then hands on to the superclass.
 * Its getters expose these values to the float layout, which can also attach a LineBox of
 * exclusions and a Shape; paintShape fills that shape at the box's position. Until applyStyles
 * runs, the box reports no float side, no reference box, and a zero margin and threshold.
 */
package com.dallator.xml.core.view.floating;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.css.CssValues;
import com.dallator.xml.core.view.inline.BlockBox;
import com.dallator.xml.core.view.inline.LineBox;
import com.dallator.xml.core.view.layout.BoxType2;
import com.dallator.xml.core.view.layout.LengthValue;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

import org.w3c.dom.Element;

public final class FloatBox extends BlockBox {

    /**
     * NONE stands for the absence of a reference-box keyword in shape-outside.
     */
    public enum ReferenceBox {
        NONE, MARGIN_BOX, BORDER_BOX, PADDING_BOX, CONTENT_BOX;
    }

    /**
     * Only NONE, LEFT or RIGHT are ever stored, so isLeft and isRight cover every floating case.
     */
    private CssKeyword floatSide = CssKeyword.NONE;
    private LineBox exclusions;

    private ComputedValue shapeImage = null;

    private LengthValue shapeMargin = LengthValue.zeroValue;

    private ReferenceBox referenceBox = ReferenceBox.NONE;

    private float shapeThreshold = 0.0F;

    /**
     * Held in the box's own coordinates; paintShape translates to the box position before filling
     * it.
     */
    private Shape shape;

    public FloatBox(ViewRoot root, Element element, PseudoClassCombination pseudoClass) {
        super(root, element, pseudoClass);
    }

    public CssKeyword getFloatSide(boolean localOnly) {
        return floatSide;
    }

    public boolean isFloating(boolean localOnly) {
        return getFloatSide(localOnly) != CssKeyword.NONE;
    }

    public boolean isLeft(boolean localOnly) {
        return getFloatSide(localOnly) == CssKeyword.LEFT;
    }

    public boolean isRight(boolean localOnly) {
        return getFloatSide(localOnly) == CssKeyword.RIGHT;
    }

    /**
     * The side is reset first, so a value with no matching keyword leaves the box not floating.
     */
    private void applyFloat(final ComputedValue cssFloat) {

        floatSide = CssKeyword.NONE;

        if ((cssFloat != null) && (cssFloat.getIdentValue() != null)) {

            switch (cssFloat.getIdentValue()) {
            case LEFT:
                floatSide = CssKeyword.LEFT;
                break;

            case RIGHT:
                floatSide = CssKeyword.RIGHT;
                break;

            // RO_TOP maps to LEFT and RO_BOTTOM to RIGHT, and both are swapped in a right-to-left
            // context.
            case RO_TOP:
                floatSide = isRtlContext() ? CssKeyword.RIGHT : CssKeyword.LEFT;
                break;
            case RO_BOTTOM:
                floatSide = isRtlContext() ? CssKeyword.LEFT : CssKeyword.RIGHT;
                break;
            }
        }
    }

    /**
     * Both results are reset and then every item of the value is scanned. When several items set
     * the same thing, the last one wins.
     */
    private void applyShapeOutside(ComputedValue shapeValue) {

        referenceBox = ReferenceBox.NONE;
        shapeImage = null;

        if (CssValues.isNotNone(shapeValue)) {

            for (int i = 0; i < shapeValue.getItemCount(); i++) {
                ComputedValue item = shapeValue.getItemAt(i);
                if (item.isIdent()) {
                    if (item.getIdentValue() != null) {
                        switch (item.getIdentValue()) {
                        case MARGIN_BOX:
                            referenceBox = ReferenceBox.MARGIN_BOX;
                            break;
                        case BORDER_BOX:
                            referenceBox = ReferenceBox.BORDER_BOX;
                            break;
                        case PADDING_BOX:
                            referenceBox = ReferenceBox.PADDING_BOX;
                            break;
                        case CONTENT_BOX:
                            referenceBox = ReferenceBox.CONTENT_BOX;
                            break;
                        // RO_SELF is kept as the shape image itself, in the same way as a function
                        // or URI item.
                        case RO_SELF:
                            shapeImage = item;
                            break;

                        default:
                            break;
                        }
                    }
                } else {
                    if (item.isFunction() || item.isURI()) {
                        shapeImage = item;
                    }
                }
            }
        }
    }

    @Override
    public BoxType2 getBoxType() {
        return BoxType2.FLOATED;
    }

    /**
     * This box's own values are resolved before super.applyStyles runs.
     */
    @Override
    public void applyStyles() {
        applyFloat(getCssValue(CssProperty.FLOAT));
        applyShapeOutside(getCssValue(CssProperty.SHAPE_OUTSIDE));
        shapeMargin = getContextLengthFactory().resolveValue(getCssValue(CssProperty.SHAPE_MARGIN));

        // A percentage is divided by 100 and a number is taken as is; any other value leaves 0.
        // After clipping to the range 0 to 1, 150% becomes 1 and -0.2 becomes 0. The value
        // returned for the threshold property is dereferenced, so it must not be null.
        shapeThreshold = 0.0F;
        ComputedValue shapeThresholdValue = getCssValue(CssProperty.SHAPE_IMAGE_THRESHOLD);
        if (shapeThresholdValue.isPercentage()) {
            shapeThreshold = shapeThresholdValue.getRawFloatValue() / 100F;
        } else {
            if (shapeThresholdValue.isNumber()) {
                shapeThreshold = shapeThresholdValue.getRawFloatValue();
            }
        }

        // Clip to 0...1
        shapeThreshold = Math.max(Math.min(shapeThreshold, 1.0F), 0.0F);

        super.applyStyles();
    }

    public LineBox getExclusions() {
        return exclusions;
    }

    public void setExclusions(LineBox exclusion) {
        exclusions = exclusion;
    }

    /**
     * If the box has not been laid out yet, the event bus is asked to lay it out first; the result
     * is the outer width.
     */
    public float getShapeOffset(float rawOffset) {

        if (!isLayouted()) {
            getEventBus().layoutBox(this);
        }
        float offset = getOuterWidth2();

        return offset;
    }

    public ReferenceBox getReferenceBox() {
        return referenceBox;
    }

    public ComputedValue getShapeImage() {
        return shapeImage;
    }

    public LengthValue getShapeMargin() {
        return shapeMargin;
    }

    public float getShapeThreshold() {
        return shapeThreshold;
    }

    /**
     * The transform is saved and restored so the translation does not carry over to later painting
     * on the same Graphics2D.
     */
    public void paintShape(Graphics2D g2d) {
        if (shape != null) {
            AffineTransform transform = g2d.getTransform();
            g2d.translate(getPositionX(), getPositionY());
            g2d.fill(shape);
            g2d.setTransform(transform);
        }
    }

    public void setShape(Shape shape) {
        this.shape = shape;
    }
}
