package com.dallator.edf.format;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.css.parser.CssParser;
import com.dallator.util.SystemToolkit;
import com.dallator.util.css.CSSToolkit;

import com.dallator.w3c.dom.css.CSSPrimitiveValue;

import java.util.ArrayList;

/**
 * Steps a CSS length or percentage up or down by a fixed delta, stopping at custom values on the
 * way. Absolute lengths use the absolute bounds and relative lengths or percentages use the
 * relative bounds. Each bound is compared in its own unit, converted to the current value's unit.
 */
public class FloatStyleIterator implements FormatIterator {

    public static final int INCREASE = 0;
    public static final int DECREASE = 1;

    /**
     * Holds INCREASE or DECREASE; next returns null for any other value.
     */
    private int type = INCREASE;

    /**
     * Defaults: absolute lengths step by 1pt between 4pt and 1000pt, and 12pt means "no explicit
     * format".
     */
    private CSSValueImpl absoluteMinValue = new CSSValueImpl(4, CSSPrimitiveValue.CSS_PT);
    private CSSValueImpl absoluteMaxValue = new CSSValueImpl(1000, CSSPrimitiveValue.CSS_PT);
    private CSSValueImpl absoluteDefaultValue = new CSSValueImpl(12, CSSPrimitiveValue.CSS_PT);
    private CSSValueImpl absoluteDeltaValue = new CSSValueImpl(1, CSSPrimitiveValue.CSS_PT);
    private ArrayList absoluteCustomValues = new ArrayList();

    /**
     * Defaults: relative values step by 10% between 0% and 10000%, and 100% means "no explicit
     * format".
     */
    private CSSValueImpl relativeMinValue = new CSSValueImpl(0, CSSPrimitiveValue.CSS_PERCENTAGE);
    private CSSValueImpl relativeMaxValue = new CSSValueImpl(10000, CSSPrimitiveValue.CSS_PERCENTAGE);
    private CSSValueImpl relativeDefaultValue = new CSSValueImpl(100, CSSPrimitiveValue.CSS_PERCENTAGE);
    private CSSValueImpl relativeDeltaValue = new CSSValueImpl(10, CSSPrimitiveValue.CSS_PERCENTAGE);
    private ArrayList relativeCustomValues = new ArrayList();

    private float screenResolution = SystemToolkit.SCREEN_RESOLUTION;

    private CssParser cssParser;
    private CssParser defaultCssParser;

    /**
     * Remembers whether the last value produced was relative, so a format with no usable value
     * falls back to the matching default kind.
     */
    private CSSValueImpl lastValue;


    public FloatStyleIterator(int type) {
        this.type = type;
    }

    public void setType(int type) {
        this.type = type;
    }
    public int getType() {
        return type;
    }


    /**
     * Sets the absolute minimum value.
     *
     * @param value      the CSS value; must be a length value
     */
    public void setAbsoluteMinValue(CSSValueImpl value) {
        absoluteMinValue = value;
    }

    /**
     * Sets the absolute minimum value.
     *
     * @param text   the CSS value; must be a length value
     */
    public void setAbsoluteMinValue(String text) {
        // An unparsable text sets the bound to null, and the next step that compares against it
        // fails.
        setAbsoluteMinValue(parseCSSValue(text));
    }

    public CSSValueImpl getAbsoluteMinValue() {
        return absoluteMinValue;
    }


    /**
     * Sets the absolute maximum value.
     *
     * @param value      the CSS value; must be a length value
     */
    public void setAbsoluteMaxValue(CSSValueImpl value) {
        absoluteMaxValue = value;
    }

    /**
     * Sets the absolute maximum value.
     *
     * @param text   the CSS value; must be a length value
     */
    public void setAbsoluteMaxValue(String text) {
        setAbsoluteMaxValue(parseCSSValue(text));
    }

    public CSSValueImpl getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    /**
     * Sets the absolute default value.
     *
     * @param value      the CSS value; must be a length value
     */
    public void setAbsoluteDefaultValue(CSSValueImpl value) {
        absoluteDefaultValue = value;
    }

    /**
     * Sets the absolute default value.
     *
     * @param text   the CSS value; must be a length value
     */
    public void setAbsoluteDefaultValue(String text) {
        setAbsoluteDefaultValue(parseCSSValue(text));
    }

    public CSSValueImpl getAbsoluteDefaultValue() {
        return absoluteDefaultValue;
    }

    /**
     * Sets the absolute delta (or step size) value. This is the value by
     * which the current value is increased or decreased.
     *
     * @param value      the CSS value; must be a length value
     */
    public void setAbsoluteDeltaValue(CSSValueImpl value) {
        absoluteDeltaValue = value;
    }

    /**
     * Sets the absolute delta (or step size) value. This is the value by
     * which the current value is increased or decreased.
     *
     * @param text       the CSS value; must be a length value
     */
    public void setAbsoluteDeltaValue(String text) {
        setAbsoluteDeltaValue(parseCSSValue(text));
    }

    public CSSValueImpl getAbsoluteDeltaValue() {
        return absoluteDeltaValue;
    }

    /**
     * Adds a custom absolute value to the list of custom values. Care should
     * be taken to define all possible values from low to high to ensure a
     * proper iteration.
     *
     * @param value      the CSS value; must be a length value
     * @return           the CSS value object added (or null if the value could
     *                   not be parsed)
     */
    public CSSValueImpl addAbsoluteCustomValue(String value) {
        // The custom list keeps insertion order. applyStepValue scans it front to back when
        // increasing and back to front when decreasing, so only a low-to-high list gives the
        // nearest custom value.
        CSSValueImpl cssValue = parseCSSValue(value);
        if (cssValue != null) {
            absoluteCustomValues.add(cssValue);
        }
        return cssValue;
    }

    /**
     * Removes a custom absolute value from the list of custom values.
     *
     * @param cssValue   the CSS value object
     */
    public void removeAbsoluteCustomValue(CSSValueImpl cssValue) {
        // Removal uses equals on the stored object, so pass the instance returned by
        // addAbsoluteCustomValue.
        absoluteCustomValues.remove(cssValue);
    }

    public void removeAllAbsoluteCustomValues() {
        absoluteCustomValues.clear();
    }

    /**
     * Sets the relative minimum value.
     *
     * @param value      the CSS value; must be a percentage or length value
     */
    public void setRelativeMinValue(CSSValueImpl value) {
        relativeMinValue = value;
    }

    /**
     * Sets the relative minimum value.
     *
     * @param text      the CSS value; must be a percentage or length value
     */
    public void setRelativeMinValue(String text) {
        setRelativeMinValue(parseCSSValue(text));
    }

    public CSSValueImpl getRelativeMinValue() {
        return relativeMinValue;
    }


    /**
     * Sets the relative maximum value.
     *
     * @param value      the CSS value; must be a percentage or length value
     */
    public void setRelativeMaxValue(CSSValueImpl value) {
        relativeMaxValue = value;
    }

    /**
     * Sets the relative maximum value.
     *
     * @param text      the CSS value; must be a percentage or length value
     */
    public void setRelativeMaxValue(String text) {
        setRelativeMaxValue(parseCSSValue(text));
    }

    public CSSValueImpl getRelativeMaxValue() {
        return relativeMaxValue;
    }

    /**
     * Sets the relative default value.
     *
     * @param value      the CSS value; must be a percentage or length value
     */
    public void setRelativeDefaultValue(CSSValueImpl value) {
        relativeDefaultValue = value;
    }

    /**
     * Sets the relative default value.
     *
     * @param text      the CSS value; must be a percentage or length value
     */
    public void setRelativeDefaultValue(String text) {
        setRelativeDefaultValue(parseCSSValue(text));
    }

    public CSSValueImpl getRelativeDefaultValue() {
        return relativeDefaultValue;
    }

    /**
     * Sets the relative delta (or step size) value. This is the value by
     * which the current value is increased or decreased.
     *
     * @param value      the CSS value; must be a percentage or length value
     */
    public void setRelativeDeltaValue(CSSValueImpl value) {
        relativeDeltaValue = value;
    }

    /**
     * Sets the relative delta (or step size) value. This is the value by
     * which the current value is increased or decreased.
     *
     * @param text      the CSS value; must be a percentage or length value
     */
    public void setRelativeDeltaValue(String text) {
        setRelativeDeltaValue(parseCSSValue(text));
    }

    public CSSValueImpl getRelativeDeltaValue() {
        return relativeDeltaValue;
    }

    /**
     * Adds a relative value to the list of custom values. Care should be
     * taken to define all possible values from low to high.
     *
     * @param value      the CSS value; must be a percentage or length value
     * @return           the CSS value object added (or null if the value could
     *                   not be parsed)
     */
    public CSSValueImpl addRelativeCustomValue(String value) {
        CSSValueImpl cssValue = parseCSSValue(value);
        if (cssValue != null) {
            relativeCustomValues.add(cssValue);
        }
        return cssValue;
    }

    /**
     * Removes a custom relative value from the list of custom values.
     *
     * @param cssValue   the CSS value object
     */
    public void removeRelativeCustomValue(CSSValueImpl cssValue) {
        relativeCustomValues.remove(cssValue);
    }

    public void removeAllRelativeCustomValues() {
        relativeCustomValues.clear();
    }

    /**
     * Returns null for non-StyleFormat input, for an unknown type, and when the value is already
     * at or past the bound in the step direction.
     */
    public Format next(Format format) {
        if (format instanceof StyleFormat) {
            if (type == INCREASE) {
                return increaseFormat(((StyleFormat)format));
            } else if (type == DECREASE) {
                return decreaseFormat(((StyleFormat) format));
            }
        }
        return null;

    }

    private Format increaseFormat(StyleFormat format) {
        CSSValueImpl oldValue = resolveValue(format);
        if (oldValue != null) {
            if (oldValue.isAbsoluteLength()) {
                // At or above the maximum there is nothing left to step to, so iteration ends here
                // rather than clamping.
                if (difference(oldValue, absoluteMaxValue) >= 0) {
                    return null;
                } else {
                    applyStepValue(oldValue, absoluteDeltaValue, absoluteCustomValues);
                    // Landing exactly on the default returns the empty format, so the property is
                    // removed instead of being written with its default value.
                    if (difference(oldValue, absoluteDefaultValue) == 0) {
                        return format.getEmptyFormat();
                    }
					// A step may overshoot the maximum, for example from 999.5pt to 1000.5pt with
					// a 1pt delta; the result is clamped to the maximum text.
					if (difference(oldValue, absoluteMaxValue) >= 0) {
						oldValue.setCssText(absoluteMaxValue.getCssText());
					}
                }
            } else if (oldValue.isRelativeLengthOrPercentage()) {
                if (difference(oldValue, relativeMaxValue) >= 0) {
                    return null;
                } else {
                    applyStepValue(oldValue, relativeDeltaValue, relativeCustomValues);
                    if (difference(oldValue, relativeDefaultValue) == 0) {
                        return format.getEmptyFormat();
                    }
					if (difference(oldValue, relativeMaxValue) >= 0) {
						oldValue.setCssText(relativeMaxValue.getCssText());
					}
                }
            }
            // Only set once a real value is produced; default and terminal returns leave it
            // unchanged.
            lastValue = oldValue;
            return format.getFormat(oldValue.getCssText());
        }
        return null;
    }

    private Format decreaseFormat(StyleFormat format) {
        CSSValueImpl oldValue = resolveValue(format);
        if (oldValue != null) {
            if (oldValue.isAbsoluteLength()) {
                // Mirrors increaseFormat: at or below the minimum, null ends the iteration.
                if (difference(oldValue, absoluteMinValue) <= 0) {
                    return null;
                } else {
                    applyStepValue(oldValue, absoluteDeltaValue, absoluteCustomValues);
                    if (difference(oldValue, absoluteDefaultValue) == 0) {
                        return format.getEmptyFormat();
                    }
					// A step may undershoot, for example from 4.5pt to 3.5pt with a 1pt delta, so
					// the result is clamped to the minimum.
					if (difference(oldValue, absoluteMinValue) <= 0) {
						oldValue.setCssText(absoluteMinValue.getCssText());
					}
                }
            } else if (oldValue.isRelativeLengthOrPercentage()) {
                if (difference(oldValue, relativeMinValue) <= 0) {
                    return null;
                } else {
                    applyStepValue(oldValue, relativeDeltaValue, relativeCustomValues);
                    if (difference(oldValue, relativeDefaultValue) == 0) {
                        return format.getEmptyFormat();
                    }
					if (difference(oldValue, relativeMinValue) <= 0) {
						oldValue.setCssText(relativeMinValue.getCssText());
					}
                }
            }
            lastValue = oldValue;
            return format.getFormat(oldValue.getCssText());
        }
        return null;
    }


    /**
     * Never returns null; a missing, invalid or unparsable value falls back to a fresh copy of a
     * default. The copy matters because the step methods mutate the returned object.
     */
    private CSSValueImpl resolveValue(StyleFormat format) {
        if (format != null && format.isValid()) {
            String oldValue = format.getPropertyValue();
            if (oldValue != null) {
                CSSValueImpl oldCSSValue = parseValue(oldValue);
                if (oldCSSValue != null) {
                    return oldCSSValue;
                }
            }
        }
        // When lastValue is null, the absolute default is used.
        if (lastValue != null && lastValue.isRelativeLengthOrPercentage()) {
            return new CSSValueImpl(relativeDefaultValue.getCssText());
        } else {
            return new CSSValueImpl(absoluteDefaultValue.getCssText());
        }
    }


    private CSSValueImpl parseValue(String value) {
        try {
            CssParser parser = getParser();
            if (parser == null) {
                return null;
            }
            // Any parse failure, including a ClassCastException from a non-CSSValueImpl result, is
            // caught below and yields null.
            return (CSSValueImpl)parser.parsePropertyValue(CSSToolkit.createInputSource(value));
        } catch (Throwable th) {
            th.printStackTrace();
            return null;
        }
    }

	/**
	 * Mutates oldValue in place. All comparisons use the delta's unit. Because the result snaps to
	 * a multiple of the step, an off-grid value such as 12.5pt goes to 13pt on increase and to
	 * 12pt on decrease.
	 */
	private void applyStepValue(CSSValueImpl oldValue, CSSValueImpl stepValue, ArrayList customValues) {
        short primitiveType = stepValue.getPrimitiveType();
		float step = stepValue.getFloatValue(primitiveType, screenResolution);
		float oldFloatValue = oldValue.getFloatValue(primitiveType, screenResolution);
		float newFloatValue = stepCount(oldFloatValue, step)*step;
		if (customValues != null) {
			int customCount = customValues.size();
			if (type == INCREASE) {
				for (int i = 0; i < customCount; i++) {
					CSSValueImpl customValue = (CSSValueImpl)customValues.get(i);
					short customType = customValue.getPrimitiveType();
					float customFloatValue = customValue.getFloatValue(primitiveType, screenResolution);
					// Only custom values strictly between the old and new grid values count. The
					// first match wins and keeps its own unit, so a value of 12px replaces the
					// grid value as px.
					if (customFloatValue > oldFloatValue && customFloatValue < newFloatValue) {
						float customFloatValue2 = customValue.getFloatValue(customType, screenResolution);
						oldValue.setFloatValue(customType, customFloatValue2);
						return;
					}
				}
			} else {
				for (int i = customCount-1; i >= 0; i--) {
					CSSValueImpl customValue = (CSSValueImpl)customValues.get(i);
					short customType = customValue.getPrimitiveType();
					float customFloatValue = customValue.getFloatValue(primitiveType, screenResolution);
					if (customFloatValue < oldFloatValue && customFloatValue > newFloatValue) {
						float customFloatValue2 = customValue.getFloatValue(customType, screenResolution);
						oldValue.setFloatValue(customType, customFloatValue2);
						return;
					}
				}
			}
		}
		// Reached when no custom value lies between the old and new grid values, or when the list
		// is null.
		oldValue.setFloatValue(primitiveType, newFloatValue);
    }


    /**
     * Determines the multiple of the step value that is the next value on the
     * step grid above (INCREASE) or below (DECREASE) the old value.
     *
     * @param oldValue   the old value
     * @param stepValue  the step value
     */
	private int stepCount(float oldValue, float stepValue) {
        if (type == INCREASE) {
			// floor + 1 always moves strictly up, even from an on-grid value: 12/1 gives 13, and
			// 12.4/1 gives 13. A zero step gives infinity cast to int.
			return (int)Math.floor(oldValue/stepValue) + 1;
        } else {
			// ceil - 1 always moves strictly down: 12/1 gives 11, and 12.4/1 gives 12.
			return (int)Math.ceil(oldValue/stepValue) - 1;
        }
    }

    /**
     * The result is in value's unit. Positive means value is larger than valueRef, and 0 means
     * they are exactly equal as floats.
     */
    private float difference(CSSValueImpl value, CSSValueImpl valueRef) {
	    short primitiveType1 = value.getPrimitiveType();
	    short primitiveType2 = valueRef.getPrimitiveType();
	    return value.getFloatValue(primitiveType1, screenResolution) - CSSUnitConversion.convertUnit(
		    valueRef.getFloatValue(primitiveType2, screenResolution), primitiveType2, primitiveType1);
    }

    /**
     * Sets the CSS parser to be used to parse CSS values. CSS values are
     * stored as CSSValueImpl objects and require a parser to extract the
     * style information.
     *
     * @param cssParser  the CSS parser
     */
    public void setCSSParser(CssParser cssParser) {
        this.cssParser = cssParser;
    }

    /**
     * Returns the CSS parser used to parse CSS values.
     *
     * @return the CSS parser
     */
    public CssParser getCSSParser() {
        return cssParser;
    }

    /**
     * Creates the default CSS parser to be used when no parser is
     * set.
     *
     * @see com.dallator.css.dom.CSSValueImpl
     * @see com.dallator.css.parser.CssParser
     */
    protected CssParser createDefaultParser() {
        return new CssParser();
    }

    /**
     * An explicitly set parser always wins. The default parser is created lazily once and then
     * reused.
     */
    private CssParser getParser() {
        if (cssParser != null) {
            return cssParser;
        }
        if (defaultCssParser == null) {
            defaultCssParser = createDefaultParser();
        }
        return defaultCssParser;
    }

    /**
     * Returns null for null text, when no parser is available, or on any parse error (the stack
     * trace is printed).
     */
    private CSSValueImpl parseCSSValue(String text) {
        if (text != null) {
            CssParser p = getParser();
            if (p != null) {
                try {
                    return (CSSValueImpl)p.parsePropertyValue(CSSToolkit.createInputSource(text));
                } catch (Throwable th) {
                    th.printStackTrace();
                    return null;
                }
            }
        }
        return null;
    }

}
