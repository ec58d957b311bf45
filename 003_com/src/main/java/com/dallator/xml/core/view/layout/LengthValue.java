/*
 * An immutable CSS length: a float value with an optional unit, keyword and non-absolute calc
 * expression. Percentages are stored as fractions and are resolved against a base length by
 * resolve. Shared constants cover the common keywords, zero and half-percent; the alias constants
 * let the isZeroMargin-style tests compare against property defaults. equals and hashOf compare
 * all four fields, and toString prints pixels, keywords or scaled percentages.
 */
package com.dallator.xml.core.view.layout;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.CalcValue;
import com.dallator.util.ClassNames;
import com.dallator.util.TextUtils;

public final class LengthValue {
	/**
	 * These initialise in declaration order, so the aliases below point to the very same
	 * instances.
	 */
	public static final LengthValue noneValue = ofKeyword(CssKeyword.NONE);
	public static final LengthValue autoValue = ofKeyword(CssKeyword.AUTO);
	public static final LengthValue normalValue = ofKeyword(CssKeyword.NORMAL);
	public static final LengthValue maxContentValue = ofKeyword(CssKeyword.MAX_CONTENT);
	public static final LengthValue zeroValue = ofPixels(0.0f);
	/**
	 * Stored as a fraction: 0.5 means 50%.
	 */
	public static final LengthValue halfPercentValue = ofPercent(0.5f);
	public static final LengthValue zeroMarginValue = zeroValue;
	public static final LengthValue zeroPaddingValue = zeroValue;
	public static final LengthValue zeroBorderValue = zeroValue;
	public static final LengthValue autoWidthValue = autoValue;
	public static final LengthValue autoMinWidthValue = autoValue;
	public static final LengthValue noneMaxWidthValue = noneValue;
	public static final LengthValue autoHeightValue = autoValue;
	public static final LengthValue autoMinHeightValue = autoValue;
	public static final LengthValue noneMaxHeightValue = noneValue;
	public static final LengthValue autoOffsetValue = autoValue;
	public static final LengthValue normalDefaultValue = normalValue;
	public final float value;
	public final CssUnit unit;
	public final CssKeyword keyword;
	public final CalcValue calcValue;

	private LengthValue(float v, CssUnit u, CssKeyword i, CalcValue c) {
		// An absolute calc value raises IllegalArgumentException; absolute calcs must arrive as
		// plain pixels instead.
		if (c == null || !c.isAbsolute()) {
			this.value = v;
			this.unit = u;
			this.keyword = i;
			this.calcValue = c;
		} else {
			throw new IllegalArgumentException("calc value may not be absolute");
		}
	}

	public boolean isKeywordOnly() {
		// A keyword with no unit; keyword values made by ofKeyword have a null unit and a value of
		// 0.
		return unit == null && keyword != null;
	}

	public boolean isNone() {
		return keyword == CssKeyword.NONE;
	}

	public boolean isAuto() {
		return keyword == CssKeyword.AUTO;
	}

	public boolean isNormal() {
		return keyword == CssKeyword.NORMAL;
	}

	public boolean isMinContent() {
		return keyword == CssKeyword.MIN_CONTENT;
	}

	public boolean isMaxContent() {
		return keyword == CssKeyword.MAX_CONTENT;
	}

	public boolean isFitContent() {
		return keyword == CssKeyword.FIT_CONTENT;
	}

	public boolean isPixel() {
		return unit == CssUnit.PX;
	}

	public boolean isZero() {
		// Only pixel zero counts; 0% and keyword values are not zero.
		return isPixel() && value == 0.0f;
	}

	/** A length with a unit other than a percentage (calc values and keywords are none). */
	public boolean isLength() {
		return unit != null && unit != CssUnit.PERCENTAGE && calcValue == null;
	}

	/** One of the content keywords min-content, max-content and fit-content. */
	public boolean isContentSized() {
		return isMinContent() || isMaxContent() || isFitContent();
	}

	public boolean isPercentLike() {
		return isPercentage() || isCalcPercentage();
	}

	public boolean isPercentage() {
		return unit == CssUnit.PERCENTAGE;
	}

	public boolean isPercentageOf(float f) {
		return isPercentage() && value == f;
	}

	public boolean isCalcPercentage() {
		return calcValue != null && calcValue.isPercentage();
	}

	public float resolve(float f) {
		// A percentage multiplies the base, so 0.5 against 200 gives 100. A calc percentage
		// resolves against the base, and anything else returns its stored value, which is 0 for
		// keywords.
		if (isPercentage()) {
			return f * value;
		}
		if (isCalcPercentage()) {
			return calcValue.resolve(f).getValue();
		}
		return value;
	}

	public boolean isZeroMargin() {
		// The margin, border and padding tests all compare against zeroValue, so they give the
		// same answer.
		return equals(zeroMarginValue);
	}

	public boolean isZeroBorder() {
		return equals(zeroBorderValue);
	}

	public boolean isZeroPadding() {
		return equals(zeroPaddingValue);
	}

	public boolean isAutoWidth() {
		// Width, min-width, height, min-height and offset defaults all alias autoValue, and the
		// max defaults alias noneValue.
		return equals(autoWidthValue);
	}

	public boolean isAutoMinWidth() {
		return equals(autoMinWidthValue);
	}

	public boolean isNoneMaxWidth() {
		return equals(noneMaxWidthValue);
	}

	public boolean isAutoHeight() {
		return equals(autoHeightValue);
	}

	public boolean isAutoMinHeight() {
		return equals(autoMinHeightValue);
	}

	public boolean isNoneMaxHeight() {
		return equals(noneMaxHeightValue);
	}

	public boolean isAutoOffset() {
		return equals(autoOffsetValue);
	}

	public boolean isNormalDefault() {
		return equals(normalDefaultValue);
	}

	static LengthValue ofKeyword(CssKeyword keyword) {
		return create(0.0f, null, keyword, null);
	}

	public static LengthValue ofPixels(float f) {
		return create(f, CssUnit.PX, null, null);
	}

	static LengthValue ofPercent(float f) {
		return create(f, CssUnit.PERCENTAGE, null, null);
	}

	static LengthValue create(float value, CssUnit unit, CssKeyword keyword, CalcValue calcValue) {
		return new LengthValue(value, unit, keyword, calcValue);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof LengthValue)) {
			return false;
		}
		LengthValue that = (LengthValue) o;
		// The float values are compared with ==, so 0.0 equals -0.0 and NaN never equals itself.
		return that.value == this.value && that.unit == this.unit && that.keyword == this.keyword && ClassNames.equal(that.calcValue, this.calcValue);
	}

	@Override
	public int hashCode() {
		return hashOf(value, unit, keyword, calcValue);
	}

	public static int hashOf(float value, CssUnit unit, CssKeyword keyword, CalcValue calcValue) {
		// A missing unit or keyword is coded as 32767. A unit ordinal of 2 with no keyword gives
		// (2 * 7 + 32767) * 7 for that term.
		int unitCode = unit != null ? unit.ordinal() : 32767;
		int keywordCode = keyword != null ? keyword.ordinal() : 32767;
		int hash = Float.floatToIntBits(value) ^ ((unitCode * 7 + keywordCode) * 7);
		if (calcValue != null) {
			hash ^= calcValue.hashCode();
		}
		return hash;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Pixels print as the value followed by px. A lone keyword prints its name. Otherwise a
		// percentage prints times 100, so 0.5 becomes 50.0 followed by the unit. A keyword
		// attached to a number follows a slash.
		if (isPixel()) {
			builder.append(value).append("px");
		} else {
			String keywordStr = keyword != null ? keyword.toString() : "";
			if (isKeywordOnly() && !TextUtils.isEmpty((CharSequence) keywordStr)) {
				builder.append(keywordStr);
			} else {
				builder.append(isPercentLike() ? value * 100.0f : value);
				if (unit != null) {
					builder.append(unit);
				}
				if (!TextUtils.isEmpty((CharSequence) keywordStr)) {
					builder.append("/").append(keywordStr);
				}
			}
		}
		return builder.toString();
	}
}
