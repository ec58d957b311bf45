/*
 * Wraps an array of computed CSS values and offers typed, index-based lookups for the gradient
 * parsers. Each getter returns null, or NaN for angles, when the value at the index is missing or
 * of the wrong kind. This lets callers probe optional syntax and count how many values they
 * consumed. Lengths and colors are resolved through the given layout box and its layout context.
 */
package com.dallator.xml.core.view.gradient;

import com.dallator.css.CssUnit;
import com.dallator.css.dom.CalcValue;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.support.InitialValues;
import com.dallator.util.TextUtils;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.LengthValue;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.awt.Color;

public class ValueList {

	private final ComputedValue[] values;

	public ValueList(ComputedValue[] values) {
		if (values == null) {
			throw new IllegalArgumentException("value list may not be null");
		}
		this.values = values;
	}

	public final int getCount() {
		return values.length;
	}

	public final ComputedValue getValue(int index) {
		// Indexes at or past the end give null, so parsers can probe beyond the last value without
		// bounds checks.
		return (index < values.length ? values[index] : null);
	}

	public final String getKeyword(int index, String[] keywordSet) {
		String keyword = null;
		final ComputedValue value = getValue(index);
		if (value != null && value.isStringOrIdent()) {
			final String keywordCandidate = value.getStringValue();
			if (TextUtils.arrayContains(keywordSet, keywordCandidate, true)) {
				keyword = keywordCandidate;
			}
		}
		return keyword;
	}

	/**
	 * NaN signals "not an angle", since 0 is a valid angle. The value is converted to degrees.
	 */
	public final float getAngle(int index) {
		final ComputedValue value = getValue(index);
		if (isAngleValue(value)) {
			return value.getFloatValue(CssUnit.DEG);
		} else {
			return Float.NaN;
		}
	}

	public final Color getColor(int index, LayoutBox boxView) {
		final ComputedValue value = getValue(index);
		return (value != null && value.isColor() ?
				boxView.computeColor(value) :
				null);
	}

	/**
	 * Plain lengths are accepted, but percentages are not, unlike getLengthOrPercentage. A calc()
	 * expression is first evaluated in pixels using the context's dpi and default font size.
	 */
	public final LengthValue getLength(int index, LayoutBox boxView) {
		LengthValue length = null;
		final ComputedValue value = getValue(index);
		if (value != null) {
			final boolean isLength = value.isLength();
			final boolean isCalc = value.isCalcFunction();
			if (isLength || isCalc) {
				final ViewRoot root = boxView.getLayoutContext();
				final float dpi = root.getDpi();
				final float emBase = root.getDefaultFontSize();
				final CalcValue calculatedValue = (isCalc ?
						new CalcValue(value.getCalcTree(), CssUnit.PX, null, CalcValue.TYPE_SET_PIXEL,
								dpi, emBase, (byte) 2) :
						null);
				// only calc() expressions that resolve to absolute lengths are accepted
				if (calculatedValue == null || calculatedValue.isAbsolute()) {
					length = root.getContextLengthFactory().resolveValue(value);
				}
			}
		}
		return length;
	}

	public final LengthValue getLengthOrPercentage(int index, LayoutBox boxView) {
		LengthValue lengthOrPercentage = null;
		final ComputedValue value = getValue(index);
		// Any calc() expression is accepted here without the absolute-length check that getLength
		// applies.
		if (value != null && (value.isLengthOrPercentage() || value.isCalcFunction())) {
			lengthOrPercentage = boxView.getLayoutContext().getContextLengthFactory().resolveValue(value);
		}
		return lengthOrPercentage;
	}

	public final LengthValue getBackgroundPosition(int index, LayoutBox boxView) {
		LengthValue backgroundPosition = null;
		ComputedValue value = getValue(index);
		// Position keywords are replaced by percentages before resolving: left or top becomes 0%,
		// center 50%, and right or bottom 100%. Other identifiers are resolved unchanged.
		if (value != null && value.isBackgroundSinglePosition()) {
			if (value.isIdent()) {
				switch (value.getIdentValue()) {
					case LEFT:
					case TOP:
						value = InitialValues.zeroPercent;
						break;
					case CENTER :
						value = InitialValues.fiftyPercent;
						break;
					case RIGHT:
					case BOTTOM:
						value = InitialValues.hundredPercent;
						break;
					default:
						break;
				}
			}
			backgroundPosition = boxView.getLayoutContext().getContextLengthFactory().resolveValue(value);
		}
		return backgroundPosition;
	}

	private boolean isAngleValue(ComputedValue value) {
		return (value != null ? value.isAngle() : false);
	}

}
