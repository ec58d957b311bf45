/*
 * Immutable CSS value made of a float, a DOM primitive value type, a keyword code and an optional
 * calc expression. Keywords are built with valueType CSS_IDENT and number 0, with the code held in
 * unitType; pixels and percentages keep unitType 0. The is-methods test these fields, and resolve
 * turns percentages and percentage calcs into lengths against a base. equals and hashCode compare
 * all four fields, and toString prints CSS-like text.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.CSSPropertyConstantsUtil;
import com.dallator.css.dom.CalcValue;
import com.dallator.util.ObjectUtils;
import com.dallator.util.StringUtils;
import com.dallator.util.css.CssValueUtil;

import org.w3c.dom.css.CSSPrimitiveValue;

public final class CssValue
{
    public static final CssValue KEYWORD_ONE = keyword((short)1);
    public static final CssValue KEYWORD_TWO = keyword((short)2);
    public static final CssValue KEYWORD_SIX = keyword((short)6);
    public static final CssValue ZERO_PIXELS = pixels(0.0f);
    public static final CssValue HALF_PERCENT = percentage(0.5f);

    /**
     * Each alias shares one instance with its target, so the isZero and isKeyword tests built on
     * them behave identically. Static fields initialise in order, so each alias must stay below
     * the constant it copies, or it would read null.
     */
    public static final CssValue ZERO_VALUE = ZERO_PIXELS;
    public static final CssValue ZERO_HEIGHT = ZERO_PIXELS;
    public static final CssValue ZERO_SIZE = ZERO_PIXELS;
    public static final CssValue KEYWORD_TWO_ALT = KEYWORD_TWO;
    public static final CssValue KEYWORD_TWO_B = KEYWORD_TWO;
    public static final CssValue KEYWORD_ONE_B = KEYWORD_ONE;
    public static final CssValue KEYWORD_TWO_C = KEYWORD_TWO;
    public static final CssValue KEYWORD_TWO_D = KEYWORD_TWO;
    public static final CssValue KEYWORD_ONE_C = KEYWORD_ONE;
    public static final CssValue KEYWORD_TWO_E = KEYWORD_TWO;
    public static final CssValue KEYWORD_SIX_B = KEYWORD_SIX;

    // The names the callers use. Keyword codes are those of CSSPropertyConstantsUtil: 1 none,
    // 2 auto, 5 unset, 6 normal, 489 min-content, 490 max-content.
    public static final CssValue AUTO = KEYWORD_TWO;
    public static final CssValue AUTO_TWO = KEYWORD_TWO;
    public static final CssValue AUTO_TWO_ALT = KEYWORD_TWO_ALT;
    public static final CssValue AUTO_TWO_C = KEYWORD_TWO_C;
    public static final CssValue NORMAL = KEYWORD_SIX;
    public static final CssValue MIN_WIDTH_DEFAULT = KEYWORD_TWO_B;
    public static final CssValue MAX_WIDTH_DEFAULT = KEYWORD_ONE_B;
    public static final CssValue MIN_HEIGHT_DEFAULT = KEYWORD_TWO_D;
    public static final CssValue MAX_HEIGHT_DEFAULT = KEYWORD_ONE_C;

    public final float number;
    public final short valueType;
    public final short unitType;
    public final CalcValue calcValue;
    /** The number under the name the callers read. */
    public final float value;

    /**
     * Rejects an absolute calc, so a stored calcValue is never absolute; number is copied into
     * value, so both fields always hold the same float.
     */
    private CssValue(float number, short valueType, short unitType, CalcValue calcValue)
    {
        if (calcValue != null && calcValue.isAbsolute())
            throw new IllegalArgumentException("calc value may not be absolute");
        this.number = number;
        this.valueType = valueType;
        this.unitType = unitType;
        this.calcValue = calcValue;
        this.value = number;
    }

    public boolean isKeyword()
    {
        return valueType == CSSPrimitiveValue.CSS_IDENT;
    }

    /**
     * These unit tests read unitType alone and ignore valueType, so any value created with that
     * code matches; pixels and percentages carry 0 and match none of them.
     */
    public boolean isUnitOne()
    {
        return unitType == 1;
    }

    public boolean isUnitTwo()
    {
        return unitType == 2;
    }

    public boolean isUnitSix()
    {
        return unitType == 6;
    }

    public boolean isUnit489()
    {
        return unitType == 489;
    }

    public boolean isUnit490()
    {
        return unitType == 490;
    }

    public boolean isPixels()
    {
        return valueType == CSSPrimitiveValue.CSS_PX;
    }

    /**
     * Unlike isZeroValue, this ignores unitType and calcValue.
     */
    public boolean isZeroPixels()
    {
        return isPixels() && number == 0.0f;
    }

	public boolean isPercentOrCalc() {
		return isPercentage() || isCalc();
	}

	public boolean isPercentage()
    {
        return valueType == CSSPrimitiveValue.CSS_PERCENTAGE;
    }

    /**
     * number holds a fraction, so base must be one too: HALF_PERCENT.isPercentageOf(0.5f) is true,
     * while isPercentageOf(50f) is false.
     */
    public boolean isPercentageOf(float base)
    {
        return isPercentage() && number == base;
    }

	/**
	 * A calc counts only when it is a percentage calc; calcs that are neither percentage nor
	 * absolute fall through resolve as the plain number.
	 */
	public boolean isCalc() {
		return calcValue != null && calcValue.isPercentage();
	}

	/**
	 * Percentages multiply the base by the stored fraction, so HALF_PERCENT.resolve(200) gives
	 * 100. Percentage calcs delegate to the calc; lengths and keywords return number unchanged,
	 * which is 0 for every keyword made by keyword().
	 */
	public float resolve(float base) {
		if (isPercentage()) {
			return base * number;
		}
		if (isCalc()) {
			return calcValue.resolve(base).getValue();
		}
		return number;
	}

    /**
     * Equality with ZERO_PIXELS demands pixels, number 0, unitType 0 and no calc; the next two
     * methods test the very same instance.
     */
    public boolean isZeroValue()
    {
        return equals(ZERO_VALUE);
    }

    public boolean isZeroSize()
    {
        return equals(ZERO_SIZE);
    }

    public boolean isZeroHeight()
    {
        return equals(ZERO_HEIGHT);
    }

    /**
     * The TWO aliases are all KEYWORD_TWO, so these five tests coincide, and each differs from
     * isAuto only in also requiring number 0 and no calc. The ONE and SIX variants follow the same
     * pattern.
     */
    public boolean isKeywordAlt()
    {
        return equals(KEYWORD_TWO_ALT);
    }

    public boolean isKeywordTwoB()
    {
        return equals(KEYWORD_TWO_B);
    }

    public boolean isKeywordOneB()
    {
        return equals(KEYWORD_ONE_B);
    }

    public boolean isKeywordTwoC()
    {
        return equals(KEYWORD_TWO_C);
    }

    public boolean isKeywordTwoD()
    {
        return equals(KEYWORD_TWO_D);
    }

    public boolean isKeywordOneC()
    {
        return equals(KEYWORD_ONE_C);
    }

    public boolean isKeywordTwoE()
    {
        return equals(KEYWORD_TWO_E);
    }

    public boolean isKeywordSixB()
    {
        return equals(KEYWORD_SIX_B);
    }

    public boolean isAuto()
    {
        return isKeyword() && unitType == 2;
    }

    public boolean isNormal()
    {
        return isKeyword() && unitType == 6;
    }

    /** An absolute length; lengths are held in pixels. */
    public boolean isLength()
    {
        return isPixels();
    }

    public boolean isZero()
    {
        return isZeroPixels();
    }

    public boolean isUnset()
    {
        return isKeyword() && unitType == 5;
    }

    public boolean isMinContent()
    {
        return isKeyword() && unitType == 489;
    }

    public boolean isMaxContent()
    {
        return isKeyword() && unitType == 490;
    }

    /** A percentage or a percentage calc, resolved against a reference length. */
    public boolean isRelative()
    {
        return isPercentOrCalc();
    }

    /** A length or percentage, not a keyword. */
    public boolean isFixed()
    {
        return !isKeyword();
    }

    public boolean isDefaultPaddingLength()
    {
        return isZeroHeight();
    }

    public boolean isDefaultBorderLength()
    {
        return isZeroSize();
    }

    public boolean isDefaultOffset()
    {
        return isKeywordTwoE();
    }

    public boolean isInitialWidth()
    {
        return isKeywordAlt();
    }

    public boolean isInitialMinWidth()
    {
        return isKeywordTwoB();
    }

    public boolean isInitialMaxWidth()
    {
        return isKeywordOneB();
    }

    public boolean isInitialHeight()
    {
        return isKeywordTwoC();
    }

    public boolean isInitialMinHeight()
    {
        return isKeywordTwoD();
    }

    public boolean isInitialMaxHeight()
    {
        return isKeywordOneC();
    }

    /**
     * Keywords keep the code in unitType and 0 in number.
     */
    static CssValue keyword(short unit)
    {
        return create(0, CSSPrimitiveValue.CSS_IDENT, unit, null);
    }

    public static CssValue pixels(float number)
    {
        return create(number, CSSPrimitiveValue.CSS_PX, (short)0, null);
    }

    static CssValue percentage(float percentage)
    {
        return create(percentage, CSSPrimitiveValue.CSS_PERCENTAGE, (short)0, null);
    }

    /**
     * Builds a new object on each call, so two equal values may be distinct instances; compare
     * them with equals, not ==.
     */
    static CssValue create(float number, short valueType, short unitType, CalcValue calcValue)
    {
        return new CssValue(number, valueType, unitType, calcValue);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;

        if (obj instanceof CssValue)
        {
            final CssValue other = (CssValue)obj;
            // Floats compare with ==, so a NaN number equals only the same instance, through the
            // identity check above.
            return other.number == this.number && other.valueType == this.valueType && other.unitType == this.unitType && ObjectUtils.areEqual(other.calcValue, this.calcValue);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return hashOf(number, valueType, unitType, calcValue);
    }

    public static int hashOf(float number, short valueType, short unitType, CalcValue calcValue)
	{
        // Multiplication binds before XOR: pixels(0) gives 0 ^ (CSS_PX 5 * 7 + 0) * 7 = 245. When
        // a calc is present, its hash is XORed in as well.
        int result = Float.floatToIntBits(number) ^ (valueType * 7 + unitType) * 7;
        if (calcValue != null)
			result = result ^ calcValue.hashCode();
		return result;
	}

    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder();
        // Pixels print as the number followed by px, so pixels(12) gives 12.0px.
        if (isPixels())
        {
            b.append(number);
            b.append("px");
        }
        else
        {
            final String unitString = CSSPropertyConstantsUtil.getCSSStringValue(unitType);
            // Keywords whose code has a CSS string print as that string alone. Otherwise the
            // number is printed, scaled by 100 for percentages and calcs, so HALF_PERCENT shows
            // 50.0 before its suffix; a non-empty code string then follows after a slash.
            if (isKeyword() && !StringUtils.isEmpty((CharSequence)unitString))
            {
                b.append(unitString);
            }
            else
            {
                b.append(isPercentOrCalc() ? (number * 100) : number);
                b.append(CssValueUtil.unitSuffix(valueType));
                if (!StringUtils.isEmpty((CharSequence)unitString))
                {
                    b.append("/");
                    b.append(unitString);
                }
            }
        }
        return b.toString();
    }
}
