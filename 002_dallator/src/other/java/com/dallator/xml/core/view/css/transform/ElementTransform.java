package com.dallator.xml.core.view.css.transform;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.FunctionImpl;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.CssLength;
import com.dallator.xml.core.view.css.gradient.ValueReader;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

/**
 * <p>
 * Purpose: Representation of an element's transformation including the origin and the resulting transformation matrix
 * </p>
 * 
 */
public final class ElementTransform {
    private ArrayList<TransformOperation> operations;

    // Default is the center of the box (determined at runtime)

    // CSS origin
    private CssLength originX;
    private CssLength originY;
    private CssLength originZ;

    // CSS transform style for the element (identifier code of the default value)
    private int transformStyle = 406;

    // Properties for the child elements

    private CssLength perspective;

    // CSS perspective origin
    private CssLength perspectiveOriginX;
    private CssLength perspectiveOriginY;

    // identifier code of the default backface visibility
    private int backfaceVisibility = 304;

    // The resulting transformation matrix
    private AffineTransform matrix;

    public boolean hasTransform() {
        return this.operations != null;
    }

    /**
     * The identifier check treats the value as "no transform", leaving operations null so
     * hasTransform() reports false; unknown or non-function entries are silently dropped.
     */
    private void parseTransform(final BoxView box, final CSSValueImpl cssValue) {
        if (cssValue.isNumericalStringValue((short) 1)) {
            this.operations = null;
        }
        else {
            final ValueReader reader = toValueArray(cssValue);
            final int count = reader.getCount();
            this.operations = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                final FunctionImpl function = reader.getValue(i).getFunctionValue();
                if (function != null) {
                    final TransformType type = TransformType.fromName(function.getFunctionName());
                    if (type != null) {
                        this.operations.add(new TransformOperation(type, function));
                    }
                }
            }
        }
    }

    /**
     * The origin X position can be anything from px to 0% or left to 100% or right
     *
     * @return the origin
     */
    public CssLength getOriginX() {
        return this.originX;
    }

    /**
     * Returns the originY.
     * 
     * @return the originY
     */
    public CssLength getOriginY() {
        return this.originY;
    }

    /**
     * @return the originZ
     */
    public CssLength getOriginZ() {
        return this.originZ;
    }

    /**
     * With one value only X is set and Y keeps its previous value; counts outside 1 to 3 clear all
     * three, making the box centre the origin again.
     */
    private void parseTransformOrigin(final BoxView box, final CSSValueImpl cssValue) {
        final ValueReader reader = toValueArray(cssValue);
        switch (reader.getCount()) {
            case 1:
                this.originX = reader.getBackgroundPosition(0, box);
                break;
            case 2:
                this.originX = reader.getBackgroundPosition(0, box);
                this.originY = reader.getBackgroundPosition(1, box);
                break;
            case 3:
                this.originX = reader.getBackgroundPosition(0, box);
                this.originY = reader.getBackgroundPosition(1, box);
                this.originZ = reader.getLength(2, box);
                break;
            default:
                this.originX = null;
                this.originY = null;
                this.originZ = null;
                break;
        }
    }

    /**
     * Without an explicit origin the centre of the border box is used; e.g. a width of 200 gives
     * 100.
     */
    private float resolveOriginX(final BoxView box) {
        if (this.originX != null) {
            return this.originX.resolve((float) box.getBorderBoxWidth());
        }
        else {
            return box.getBorderBoxWidth() / 2;
        }
    }

    private float resolveOriginY(final BoxView box) {
        if (this.originY != null) {
            return this.originY.resolve((float) box.getBorderBoxHeight());
        }
        else {
            return box.getBorderBoxHeight() / 2;
        }
    }

    /**
     * Returns the transformStyle.
     * 
     * @return int
     */
    public int getTransformStyle() {
        return this.transformStyle;
    }

    /**
     * Any value other than the single accepted identifier falls back to the default code.
     */
    private short parseTransformStyle(final CSSValueImpl cssValue) {
        if (cssValue.isIdentifier()) {
            final short value = cssValue.getNumericalStringValue();
            if (value == 407) {
                return value;
            }
        }
        return 406;
    }

    /**
     * Returns the perspective.
     * 
     * @return the perspective (no % allowed)
     */
    public CssLength getPerspective() {
        return this.perspective;
    }

    private CssLength parsePerspective(final BoxView box, final CSSValueImpl cssValue) {
        CssLength result;
        if (cssValue.isLength()) {
            final ValueReader reader = toValueArray(cssValue);
            result = reader.getLength(0, box);
        }
        else {
            result = null;
        }
        return result;
    }

    /**
     * Returns the perspectiveOriginX.
     * 
     * @return the perspectiveOriginX
     */
    public CssLength getPerspectiveOriginX() {
        return this.perspectiveOriginX;
    }

    /**
     * Returns the perspectiveOriginY.
     * 
     * @return the perspectiveOriginY
     */
    public CssLength getPerspectiveOriginY() {
        return this.perspectiveOriginY;
    }

    private void parsePerspectiveOrigin(final BoxView box, final CSSValueImpl cssValue) {
        final ValueReader reader = toValueArray(cssValue);
        switch (reader.getCount()) {
            case 1:
                this.perspectiveOriginX = reader.getBackgroundPosition(0, box);
                break;
            case 2:
                this.perspectiveOriginX = reader.getBackgroundPosition(0, box);
                this.perspectiveOriginY = reader.getBackgroundPosition(1, box);
                break;
            default:
                this.perspectiveOriginX = null;
                this.perspectiveOriginY = null;
                break;
        }
    }

    /**
     * Returns the backfaceVisibility.
     * 
     * @return int
     */
    public int getBackfaceVisibility() {
        return this.backfaceVisibility;
    }

    /**
     * Any value other than the single accepted identifier falls back to the default code.
     */
    private short parseBackfaceVisibility(final CSSValueImpl cssValue) {
        if (cssValue.isIdentifier()) {
            final short value = cssValue.getNumericalStringValue();
            if (value == 305) {
                return value;
            }
        }
        return 304;
    }

    /**
     * Returns the matrix.
     * 
     * @return AffineTransform
     */
    public AffineTransform getMatrix() {
        return this.matrix;
    }

    // CSS has only one transformation origin, therefore this origin applies to all the transformation operations

    private AffineTransform computeMatrix(final BoxView box) {
        AffineTransform result;
        if (this.operations != null) {
            result = new AffineTransform();
            final Rectangle bounds = box.getBorderBounds();

            // The origin is relative to the border box, so the box position is added to place it
            // in the same coordinate space as the box bounds.
            final float dx = bounds.x + this.resolveOriginX(box);
            final float dy = bounds.y + this.resolveOriginY(box);
            // Translating to the origin, applying the operations and translating back makes every
            // operation act around the transform origin; the operations are concatenated in list
            // order.
            result.translate(dx, dy);
            for (final TransformOperation structElement : this.operations) {
                structElement.apply(box, result);
            }
            result.translate(-dx, -dy);
        }
        else {
            result = null;
        }
        return result;
    }

    /**
     * reads and interprets all transform properties from the supplied declaration
     *
     * @param box the box providing the appropriate sizes for relative lengths
     * @param declaration the computed values
     * @return true if any transform property differs from its default
     */
    public boolean applyStyle(final BoxView box, final ComputedCSSStyleDeclaration declaration) {
        // The old matrix is cleared because it no longer matches the new style; updateMatrix must
        // be called before getMatrix returns a value.
        this.matrix = null;
        this.parseTransform(box, (CSSValueImpl) declaration.getPropertyCSSValueSimple("transform"));
        this.parseTransformOrigin(box, (CSSValueImpl) declaration.getPropertyCSSValueSimple("transform-origin"));
        this.transformStyle = this.parseTransformStyle((CSSValueImpl) declaration.getPropertyCSSValueSimple("transform-style"));
        this.perspective = this.parsePerspective(box, (CSSValueImpl) declaration.getPropertyCSSValueSimple("perspective"));
        this.parsePerspectiveOrigin(box, (CSSValueImpl) declaration.getPropertyCSSValueSimple("perspective-origin"));
        this.backfaceVisibility = this.parseBackfaceVisibility((CSSValueImpl) declaration.getPropertyCSSValueSimple("backface-visibility"));
        // Reports true as soon as any property differs from its default, even when the transform
        // list itself is empty.
        return !this.isIdentity();
    }

    private boolean isIdentity() {
        // Origins count as default when unset or at 50%, and originZ when unset or zero.
        return this.operations == null && (this.originX == null || this.originX.isFraction(0.5f))
                && (this.originY == null || this.originY.isFraction(0.5f)) && (this.originZ == null || this.originZ.hasValue(0)) && this.transformStyle == 406
                && this.perspective == null
                && (this.perspectiveOriginX == null || this.perspectiveOriginX.isFraction(0.5f))
                && (this.perspectiveOriginY == null || this.perspectiveOriginY.isFraction(0.5f))
                && this.backfaceVisibility == 304;
    }

    /**
     * Calculate the transformation matrix for the given layout box.
     * 
     * @param box the box providing the appropriate sizes for relative lengths
     */
    public void updateMatrix(final BoxView box) {
        this.matrix = this.computeMatrix(box);
    }

    /**
     * clears the transformation operations, origins, perspective and matrix
     */
    public void reset() {
        // transformStyle and backfaceVisibility are not reset here and keep their last parsed
        // values.
        if (this.operations != null) {
            this.operations.clear();
            this.operations = null;
        }
        this.originX = null;
        this.originY = null;
        this.originZ = null;
        this.perspective = null;
        this.perspectiveOriginX = null;
        this.perspectiveOriginY = null;
        this.matrix = null;
    }

    private ValueReader toValueArray(final CSSValueImpl cssValue) {
        if (cssValue.isValueList()) {
            final int length = cssValue.getLength();
            final CSSValueImpl[] values = new CSSValueImpl[length];
            for (int i = 0; i < length; i++) {
                values[i] = (CSSValueImpl) cssValue.item(i);
            }
            return new ValueReader(values);
        }
        else {
            return new ValueReader(new CSSValueImpl[] {
                cssValue
            });
        }
    }

}
