/*
 * Accepts the current item of a CssValueObj when it belongs to the value category chosen by a
 * CssValidatorConstants code, then advances the cursor by one, or by zero for a peek. matchesType
 * maps each code to a predicate on the item, and many numeric categories also admit calc
 * expressions. A finished value can still be matched again if the caller allowed a step back, and
 * a missing value list matches only the NULL code.
 */
package com.dallator.css.data.validator;

import com.dallator.css.data.CssData;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.RGBColorImpl;

import com.dallator.w3c.dom.css.CSSPrimitiveValue;

public class CssPrimitiveTypeValidator implements CssValidator {

	private final Short primitiveType;

	public CssPrimitiveTypeValidator(Short data) {
		super();
		primitiveType = data;
	}

	/**
	 * 0 is none of the type codes, so this instance falls to the default case and rejects every
	 * value.
	 */
	public CssPrimitiveTypeValidator() {
		super();
		primitiveType = (short) 0;
	}

	@Override
	public boolean validate(CssValueObj cssValueObj, boolean increase) {
		if (CssData.isDebug()) {
			System.out.println(this + " checks "
					+ cssValueObj.getCurrentItem());
		}
		if (cssValueObj.isDone()) {
			// a done value may still be stepped back by the allowed decreasement
			if (cssValueObj.getDecreasement() > 0) {
				// Stepping back by exactly the allowance passes incIndex's check and clears both
				// the allowance and the done flag. For example, size 3, index 3 and allowance 1
				// leave index 2 to be matched.
				cssValueObj.incIndex(-cssValueObj.getDecreasement());
			}
			else {
				return false;
			}
		}

		int increment = increase ? 1 : 0;
		CSSValueImpl valueList = cssValueObj.getValues();
		if (valueList == null) {
			// A null list is accepted only by the NULL code, which marks the value done without
			// moving the index.
			if (primitiveType == CssValidatorConstants.NULL) {
				cssValueObj.setDone();
				return true;
			}
			return false;
		}

		CSSValueImpl primitive = null;

		int index = cssValueObj.getIndex();
		// A length of 0 means a single value, so the list object itself is the item.
		primitive = valueList.getLength() == 0 ? valueList : (CSSValueImpl) valueList
				.item(index);
		if (matchesType(primitiveType, primitive)) {
			return cssValueObj.incIndex(increment);
		}

		return false;
	}

	private boolean matchesType(Short primitiveType,
			CSSValueImpl primitive) {
		boolean isOneFloat;
		float value;
		
		// Codes without a case, such as NULL and ZERO, reach the default and fail.
		switch (primitiveType.intValue()) {
		case CssValidatorConstants.ABSOLUTE_LENGTH:
			return primitive.isAbsoluteLength();
		case CssValidatorConstants.ANGLE:
			return primitive.isAngle();
		case CssValidatorConstants.BACKGROUND_ATTACHMENT:
			return primitive.isBackgroundAttachment();
		case CssValidatorConstants.BACKGROUND_REPEAT:
			return primitive.isBackgroundRepeat();
		case CssValidatorConstants.BACKGROUND_SINGLE_POSITION:
			return primitive.isBackgroundSinglePosition();
		case CssValidatorConstants.BACKGROUND_SINGLE_SIZE:
			return primitive.isBackgroundSingleSize()
					|| primitive.isCalcFunction();
		case CssValidatorConstants.BORDER_STYLE:
			// Besides isBorderStyle, this also accepts fixed numeric string codes: the range 190
			// to 197, code 324 and code 1.
			return CSSValueImpl.isBorderStyle(primitive.getNumericalStringValue())
					|| primitive.isNumericalString((short) 190, (short) 197)
					|| primitive.isNumericalStringValue((short) 324) 
					|| primitive.getNumericalStringValue() == 1;
		case CssValidatorConstants.FONT_LINEHEIGHT:
			return primitive.isFontLineHeight();
		case CssValidatorConstants.FLOATED:
			return primitive.isFloated();
		case CssValidatorConstants.CALC_FUNCTION:
			return primitive.isCalcFunction();
		case CssValidatorConstants.COVER_OR_CONTAIN:
			return primitive.isCoverOrContain();
		case CssValidatorConstants.CSS_COLORSTRING:
			return primitive.isCSSColorString();
		case CssValidatorConstants.CUSTOM:
			return primitive.isCustom();
		case CssValidatorConstants.FONT_SIZE:
			return primitive.isFontSize() || primitive.isCalcFunction();
		case CssValidatorConstants.FONT_STYLE:
			return primitive.isFontStyle();
		case CssValidatorConstants.FONT_VARIANT:
			return primitive.isFontVariant();
		case CssValidatorConstants.FONT_WEIGHT:
			return primitive.isFontWeight();
		case CssValidatorConstants.FUNCTION:
			return primitive.isFunction();
		case CssValidatorConstants.IDENTIFIER:
			return primitive.isIdentifier();
		case CssValidatorConstants.IMAGE:
			return primitive.isNumericalStringValue((short) 1);
		case CssValidatorConstants.INHERIT:
			return primitive.isInherit();
		case CssValidatorConstants.INTEGER:
			// The remainder test admits whole numbers only: 3.0 % 1 is 0 and passes, while 2.5 % 1
			// is 0.5 and fails. Calc and applicationValue calls are accepted without that test.
			return ((primitive.isNumber()) && (primitive
					.getFloatValue(CSSPrimitiveValue.CSS_NUMBER) % 1f == 0f)) || primitive.isCalcFunction() || "applicationValue".equals(CssFunctionValidator.getFunctionName(primitive));
		case CssValidatorConstants.LENGTH:
			return primitive.isLength() || primitive.isCalcFunction();
		case CssValidatorConstants.LENGTH_OR_PERCENTAGE:
			return primitive.isLengthOrPercentage() || primitive.isCalcFunction();
		case CssValidatorConstants.LINEWIDTH:
			return primitive.isLength() || primitive.isCalcFunction() || primitive.isNumericalString((short) 198, (short) 200);
		case CssValidatorConstants.LIST_STYLE_POSITION:
			return primitive.isListStylePosition();
		case CssValidatorConstants.LIST_STYLE_TYPE:
			return primitive.isListStyleType();
		case CssValidatorConstants.LOADABLE_DESTINATION:
			return primitive.isLoadableDestination();
		case CssValidatorConstants.NON_NEGATIVE_LENGTH_OR_PERCENTAGE:
			// The sign is read from the first lexical unit, so -5px fails while 0% passes.
			return (primitive.isLengthOrPercentage() && primitive
					.getFirstLexicalUnit().getFloatValue() >= 0.0f) || primitive.isCalcFunction();
		case CssValidatorConstants.NORMED_NUMBER:
			// value is assigned inside the condition, so the inclusive range 0 to 1 is checked on
			// the parsed number: 0.5 passes and 1.2 fails.
			return primitive.isNumber()
					&& ((value = primitive.getFloatValue(CSSPrimitiveValue.CSS_NUMBER)) <= 1)
					&& (value >= 0);
		case CssValidatorConstants.NUMBER:
			return primitive.isNumber() || primitive.isCalcFunction();
		case CssValidatorConstants.NUMERICAL_FONT_WEIGHT:
			// Only multiples of 100 from 100 to 900 pass. 400 passes, 450 fails with a remainder
			// of 50, and 0 and 1000 fail the bounds.
			isOneFloat = primitive.isNumber()
			&& (primitive.getFloatValue(CSSPrimitiveValue.CSS_NUMBER) % 100f == 0);
			value = isOneFloat ? primitive
					.getFloatValue(CSSPrimitiveValue.CSS_NUMBER) : 0;
			return isOneFloat && value > 99 && value < 901;
		case CssValidatorConstants.PAGE_SIZE:
			int numValue = primitive.getNumericalStringValue();
			// Accepts two inclusive ranges of numeric string codes, 332 to 368 and 483 to 500.
			return (numValue >= 332
					&& numValue <= 368) 
			|| (numValue >= 483
					&& numValue <= 500);
		case CssValidatorConstants.PERCENTAGE:
			return primitive.isPercentage() || primitive.isCalcFunction();
		case CssValidatorConstants.PRIMITIVE_COLOR:
			// An RGB item counts only when its color object is not an RGBColorImpl. Code 162, CSS
			// color strings and system colors also pass.
			return (primitive.getPrimitiveType() == CSSPrimitiveValue.CSS_RGBCOLOR && !(primitive
					.getRGBColorValue() instanceof RGBColorImpl))
					|| primitive.getNumericalStringValue() == 162
					|| primitive.isCSSColorString()
					|| primitive.isSystemColorString();
		case CssValidatorConstants.PRIMITIVE_VALUE:
			return primitive.isPrimitiveValue();
		case CssValidatorConstants.RELATIVE_LENGTH:
			return primitive.isRelativeLength() || primitive.isCalcFunction();
		case CssValidatorConstants.RELATIVE_LENGTH_OR_PERCENTAGE:
			return primitive.isRelativeLengthOrPercentage()
					|| primitive.isCalcFunction();
		case CssValidatorConstants.RESOLUTION:
			return primitive.isResolution();
		case CssValidatorConstants.STRING:
			// Items that are identifiers fail here even if isString holds for them.
			return primitive.isString() && !primitive.isIdentifier();
		case CssValidatorConstants.STRING_LIST:
			return primitive.isStringList();
		case CssValidatorConstants.SYSTEM_COLORSTRING:
			return primitive.isSystemColorString();
		case CssValidatorConstants.SYSTEM_FONT:
			return primitive.isSystemFont();
		case CssValidatorConstants.TRANSFORM_FUNCTION:
			return primitive.isFunction()
					&& CssValidatorConstants.TRANSFORM_FUNCTIONS.contains(primitive
							.getFunctionName().toLowerCase());
		// URL and URI both use isURI, so the two codes accept the same items.
		case CssValidatorConstants.URL:
			return primitive.isURI();
		case CssValidatorConstants.URI:
			return primitive.isURI();
		case CssValidatorConstants.VALUE_LIST:
			return primitive.isValueList();
		default:
			return false;
		}
	}

	@Override
	public String toString() {
		return "ValueOperator[" + primitiveType + "]";
	}
}
