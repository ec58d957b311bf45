/*
 * Converts relative CSS lengths and percentages inside computed values into concrete dimensions.
 * resolveRelativeValue walks value lists and rect() functions, and passes each single relative
 * length or percentage to resolveRelativeDimension. That method scales the number by one of these:
 * font metrics, line height, root font size, or viewport, page or box sizes taken from a
 * SpacingLimits container. Font properties come from the constructor arguments when given,
 * otherwise from the cascaded style. The style's value factory builds every new value, and a
 * missing container switches to fixed fallback ratios and A4-based sizes.
 */
package com.dallator.css.dom;

import com.dallator.css.CssFunction;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.declarations.FunctionValue3;
import com.dallator.css.dom.support.SpacingLimits;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

public final class RelativeValueResolver {

    private final CascadedStyle styleDeclaration;
    /**
     * Optional font overrides; a null field makes the matching getter fall back to the cascaded
     * style's value for that property.
     */
    private final CssValueExt fontFamily;
    private final CssValueExt fontSize;
    private final CssValueExt fontWeight;
    private final CssValueExt fontStretch;
    private final CssValueExt fontStyle;
    private final CssValueExt lineHeight;
    /**
     * Supplies font metric factors, root font size and line height, and viewport, page and box
     * sizes; when null, resolution uses fixed fallback ratios and A4-based pixel sizes.
     */
    private final SpacingLimits relativeUnitsContainer;

    public RelativeValueResolver(final CascadedStyle styleDeclaration, final CssValueExt fontFamily,
            final CssValueExt fontSize, final CssValueExt fontWeight, final CssValueExt fontStyle, final CssValueExt fontStretch,
            final CssValueExt lineHeight, final SpacingLimits relativeUnitsContainer) {
        super();
        this.styleDeclaration = styleDeclaration;
        this.fontFamily = fontFamily;
        this.fontSize = fontSize;
        this.fontWeight = fontWeight;
        this.fontStretch = fontStretch;
        this.fontStyle = fontStyle;
        this.lineHeight = lineHeight;
        this.relativeUnitsContainer = relativeUnitsContainer;
    }

    /**
     * Leaves every font override null, so all font getters read from the cascaded style.
     */
    public RelativeValueResolver(final CascadedStyle styleDeclaration, SpacingLimits container) {
        this(styleDeclaration, null, null, null, null, null, null,container);
    }

    public CascadedStyle getStyleDeclaration() {
        return this.styleDeclaration;
    }

    /**
     * Each font getter returns its constructor override if one was given, else looks up the
     * property in the cascaded style.
     */
    public CssValueExt getFontFamily() {
        if (this.fontFamily != null) {
            return this.fontFamily;
        } else {
            return this.styleDeclaration.getValue(CssProperty.FONT_FAMILY);
        }
    }

    public CssValueExt getFontSize() {
        if (this.fontSize != null) {
            return this.fontSize;
        } else {
            return this.styleDeclaration.getValue(CssProperty.FONT_SIZE);
        }
    }

    public CssValueExt getFontWeight() {
        if (this.fontWeight != null) {
            return this.fontWeight;
        } else {
            return this.styleDeclaration.getValue(CssProperty.FONT_WEIGHT);
        }
    }

    public CssValueExt getFontStretch() {
        if (this.fontStretch != null) {
            return this.fontStretch;
        } else {
            return this.styleDeclaration.getValue(CssProperty.FONT_STRETCH);
        }
    }

    public CssValueExt getFontStyle() {
        if (this.fontStyle != null) {
            return this.fontStyle;
        } else {
            return this.styleDeclaration.getValue(CssProperty.FONT_STYLE);
        }
    }

    public CssValueExt getLineHeight() {
        if (this.lineHeight != null) {
            return this.lineHeight;
        } else {
            return this.styleDeclaration.getValue(CssProperty.LINE_HEIGHT);
        }
    }

    public SpacingLimits getRelativeUnitsContainer() {
        return relativeUnitsContainer;
    }

    /**
     * Returns the same instance when nothing needed resolving, so callers can compare by identity
     * to detect a change.
     */
    public ComputedValue resolveRelativeValue(final ComputedValue value) {
        if (value.isValueList()) {
            // Each item is resolved recursively; a new list is built only when some item came back
            // as a different object.
            boolean changed = false;
            final int length = value.getItemCount();
            ComputedValue[] values = new ComputedValue[length];
            for (int i = 0; i < length; i++) {
                ComputedValue innerValue = value.getItemAt(i);
                values[i] = resolveRelativeValue(innerValue);
                if (innerValue != values[i]) {
                    changed = true;
                }
            }
            if (changed) {
                return this.styleDeclaration.getValueFactory().createValueList(values);
            } else {
                return value;
            }
        }
        // The dimension from resolveRelativeDimension is handed to the factory's ensureValue
        // before it is returned.
        if (value.isRelativeLengthOrPercentage()) {
            return this.styleDeclaration.getValueFactory().ensureValue(
                    resolveRelativeDimension(value, this.styleDeclaration.getValueFactory()));
        }
        // rect() edges resolve through this resolver; only when RectData.resolve returns a
        // different object is a new comma-separated rect() built, edges in top, right, bottom,
        // left order, and a null from createFunction falls back to the original value.
        FunctionValue3.RectData rect = value.getRectValue();
        if (null != rect) {
            FunctionValue3.RectData resolved = rect.resolve(this);
            if (resolved != rect) {
                ComputedValue newValue = this.styleDeclaration.getValueFactory().createFunction(CssFunction.RECT,
                        this.styleDeclaration.getValueFactory().createValueList(
                                new ComputedValue[] {resolved.getTop(), resolved.getRight(),
                                resolved.getBottom(), resolved.getLeft()}, true,
                                CssFunction.RECT));
        
                if (newValue != null) {
                    return newValue;
                }
            }
        }
        return value;
    }

    /**
     * Resolves a font-, line-, viewport- or box-relative length or a percentage
     * to a dimension in the font size's unit or in pixels.
     */
    @HideFromJs
    private CssValueExt resolveRelativeDimension(
            ComputedValue value, StyleValueFactory valueFactory) {
        // fontSize may be replaced by the root font size for rem; every case that breaks out of
        // the switch ends at the final createDimension, which multiplies factor by this size.
        SpacingLimits relative = getRelativeUnitsContainer();
        CssValueExt fontSize = getFontSize();
        CssValueExt lineHeightValue = null;
        // Set for the ex, ch, ic and cap families so that font-size-adjust is applied after the
        // switch.
        boolean withExHead = false;
        float factor = value.getRawFloatValue();
        CssUnit unit = value.getUnit();
        // A null unit or an unlisted unit such as em leaves factor as the raw number, so 2em with
        // a 16px font gives 2 × 16 = 32px.
        if (unit != null)
        switch (unit) {
        // A percentage resolves against the font size: 150% with a 16px font gives 1.5 × 16 =
        // 24px.
        case PERCENTAGE:
            factor /= 100;
            break;
        /** The exHeight of the font. If no exHeight is available it defaults to 0.5em. */
        case EX:
            withExHead = true;
            if (null != relative) {
                factor *= relative.firstFactor(getFontFamily(), fontSize, getFontWeight(), getFontStyle(), getFontStretch());
            } else {
                factor *= 0.5f;
            }
            break;
        /** The advance measure (width) of the glyph "0" of the font. 
        If no such glyph exists, it defaults to 0.5em. */
        case CH:
            withExHead = true;
            if (null != relative) {
                factor *= relative.secondFactor(getFontFamily(), fontSize, getFontWeight(), getFontStyle(), getFontStretch());
            } else {
                factor *= 0.5f;
            }
            break;
        // Without a container, ic and its RO_ variant count as one font size.
        case IC:
        case RO_IC:
            withExHead = true;
            if (null != relative) {
                factor *= relative.thirdFactor(getFontFamily(), fontSize, getFontWeight(), getFontStyle(), getFontStretch());
            } else {
                factor *= 1.0f;
            }
            break;
        /** The cap-height of the font. If no cap-height is available, it defaults to 2/3em. */
        case CAP:
        case RO_CAP:
            withExHead = true;
            if (null != relative) {
                factor *= relative.fourthFactor(getFontFamily(), fontSize, getFontWeight(), getFontStyle(), getFontStretch());
            } else {
                factor *= 0.6666667f;
            }
            break;
        /** Relative to the root font size, if available */
        case REM:
            // Without a container, rem falls back to the element's own font size.
            if (null != relative) {
                fontSize = relative.startValue;
            }
            break;
        /** Equal to 1/100th of the viewport width ("vi" is the icb's inline axis). */
        case VW:
        // These cases return pixels at once: the number times the container's matching per-unit
        // size, or, without a container, one hundredth of the A4 width in pixels.
        case VI:
        case LVW:
        case LVI:
        case SVW:
        case SVI:
        case DVW:
        case DVI:
            return valueFactory.createDimension(factor * (null != relative ? relative.dSecond : CssPageConstants.VALUE_A4_WIDTH.getFloatValue(CssUnit.PX) / 100f), CssUnit.PX);
        /**  
            <ul>
                <li>"vh" is the icb's block axis.</li>
		        <li>"vb" is the icb's block axis.</li>
            </ul> */
        case VH:
        // Block-axis viewport units use the container's dFirst; the fallback is still the A4-width
        // hundredth.
        case VB:
        case LVH:
        case LVB:
        case SVH:
        case SVB:
        case DVH:
        case DVB:
            return valueFactory.createDimension(factor * (null != relative ? relative.dFirst : CssPageConstants.VALUE_A4_WIDTH.getFloatValue(CssUnit.PX) / 100f), CssUnit.PX);
        /** 
            <ul>
                <li>"vmin" is the smaller of the "vb"/"vi" unit</li>
                <li>"vmax" is the larger of the "vb"/"vi" unit</li>
            </ul>
          */
        case VMIN:
        // vmin and vmax variants read dMin and dMax, with the same A4-width fallback.
        case LVMIN:
        case SVMIN:
        case DVMIN:
            return valueFactory.createDimension(factor * (null != relative ? relative.dMin : CssPageConstants.VALUE_A4_WIDTH.getFloatValue(CssUnit.PX) / 100f), CssUnit.PX);
        case VMAX:
        case LVMAX:
        case SVMAX:
        case DVMAX:
            return valueFactory.createDimension(factor * (null != relative ? relative.dMax : CssPageConstants.VALUE_A4_WIDTH.getFloatValue(CssUnit.PX) / 100f), CssUnit.PX);
        // The page-relative RO_P units read the container's c sizes and the box-relative RO_B
        // units its b sizes, all with the A4-width fallback.
        case RO_PW:
        case RO_PI:
            return valueFactory.createDimension(factor * (null != relative ? relative.cSecond : CssPageConstants.VALUE_A4_WIDTH.getFloatValue(CssUnit.PX) / 100f), CssUnit.PX);
        case RO_PH:
        case RO_PB:
            return valueFactory.createDimension(factor * (null != relative ? relative.cFirst : CssPageConstants.VALUE_A4_WIDTH.getFloatValue(CssUnit.PX) / 100f), CssUnit.PX);
        case RO_PMIN:
            return valueFactory.createDimension(factor * (null != relative ? relative.cMin : CssPageConstants.VALUE_A4_WIDTH.getFloatValue(CssUnit.PX) / 100f), CssUnit.PX);
        case RO_PMAX:
            return valueFactory.createDimension(factor * (null != relative ? relative.cMax : CssPageConstants.VALUE_A4_WIDTH.getFloatValue(CssUnit.PX) / 100f), CssUnit.PX);
        case RO_BW:
        case RO_BI:
            return valueFactory.createDimension(factor * (null != relative ? relative.bSecond : CssPageConstants.VALUE_A4_WIDTH.getFloatValue(CssUnit.PX) / 100f), CssUnit.PX);
        case RO_BH:
        case RO_BB:
            return valueFactory.createDimension(factor * (null != relative ? relative.bFirst : CssPageConstants.VALUE_A4_WIDTH.getFloatValue(CssUnit.PX) / 100f), CssUnit.PX);
        case RO_BMIN:
            return valueFactory.createDimension(factor * (null != relative ? relative.bMin : CssPageConstants.VALUE_A4_WIDTH.getFloatValue(CssUnit.PX) / 100f), CssUnit.PX);
        case RO_BMAX:
            return valueFactory.createDimension(factor * (null != relative ? relative.bMax : CssPageConstants.VALUE_A4_WIDTH.getFloatValue(CssUnit.PX) / 100f), CssUnit.PX);
        case RLH:
        case RO_RLH:
            // rlh takes the container's root line height and falls through into the lh case; the
            // null check there keeps it and uses the element's line height only when none was set.
            if (relative != null) {
                lineHeightValue = relative.endValue;
            }
        /**
            Equal to the line-height (for "rlh" the container's root line-height, if available).
            Equal to the "number" used (not computed) value, or alternatively to the
            "length" computed value, as described in the section on the 'line-height' property.
            The chosen behavior is the same as for the 'line-height' property.
        */
        case LH:
        case RO_LH:
            if (null != relative) {
                if (null == lineHeightValue) {
                    lineHeightValue = getLineHeight();
                }
                // An absolute line height gives pixels directly: 2lh with a 20px line height gives
                // 40px.
                if (lineHeightValue.isAbsoluteLength()) {
                    return valueFactory.createDimension(factor * lineHeightValue.getFloatValue(CssUnit.PX), CssUnit.PX);
                } else {
                    // Numbers and percentages scale the font size, a negative one keeps the 1.1
                    // default, and any other kind asks the container; 2lh with line-height 1.5 and
                    // a 10px font gives 2 × 1.5 × 10 = 30px.
                    float relativeFactor = 1.1f;
                    if (lineHeightValue.isNumber()) {
                        float value2 = lineHeightValue.getFloatValue(CssUnit.NUMBER);
                        if (value2 >= 0) {
                            relativeFactor = value2;
                        }
                    } else if (lineHeightValue.isPercentage()) {
                        float value2 = lineHeightValue.getFloatValue(CssUnit.PERCENTAGE);
                        if (value2 >= 0) {
                            relativeFactor = value2 / 100f;
                        }
                    } else {
                        relativeFactor = relative.fifthFactor(getFontFamily(), fontSize, getFontWeight(), getFontStyle(), getFontStretch());
                    }
                    factor *= relativeFactor;
                }
            } else {
                // Without a container lh and rlh use 1.1 times the font size.
                factor *= 1.1f;
            }
            break;
        default:
            break;
        }
        // With a numeric font-size-adjust the factor is rescaled by adjust divided by the
        // ex-height ratio: 1ex, no container, adjust 0.6, 10px font gives 0.5 × 0.6 / 0.5 = 0.6,
        // so 6px.
        if (withExHead) {
            CascadedStyle style = getStyleDeclaration();
        	ComputedValue fontSizeAdjust = style.getValue(CssProperty.FONT_SIZE_ADJUST);
        	if (fontSizeAdjust.isNumber()) {
        		// These font properties come straight from the cascaded style, not from the
        		// constructor overrides.
        		float heightFactor = null != relative ? relative.firstFactor(style.getValue(CssProperty.FONT_FAMILY), fontSize, style.getValue(CssProperty.FONT_WEIGHT), style.getValue(CssProperty.FONT_STYLE), style.getValue(CssProperty.FONT_STRETCH)) : 0.5f;
        		factor = factor * (fontSizeAdjust.getFloatValue(CssUnit.NUMBER) / heightFactor);
        	}
            
    	}
        
        // The result keeps the font size's unit, so 2em with a 12pt font gives 24pt.
        return valueFactory.createDimension(fontSize.getRawFloatValue() * factor, fontSize.getUnit());
    }

}
