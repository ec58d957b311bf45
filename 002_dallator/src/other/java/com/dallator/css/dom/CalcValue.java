/*
 * Evaluates a parsed calc expression, a chain of lexical units, to one number with a SAC type.
 * resolve hands the chain to evaluate, which folds each operand into a single CalcResult through
 * applyOperation and recurses through applySubExpression for parenthesised groups and functions.
 * The pending operator is kept in a local between units, so evaluation runs strictly left to
 * right. Lengths become pixels times scaleFactor and angles become radians. A percentage is turned
 * into the target type against a reference value once it meets another type, or at the end.
 * resolve then checks the allowed type set and the non-negative range.
 */
package com.dallator.css.dom;

import com.dallator.css.parser.LexicalUnitImpl;

import org.w3c.css.sac.LexicalUnit;
import org.w3c.dom.css.CSSPrimitiveValue;

public final class CalcValue {

	/**
	 * Type sets for allowedTypes: resolve marks a result invalid when its final SAC type is not in
	 * the chosen set.
	 */
	public static final short[] TYPE_SET_PIXEL = new short[] {
		LexicalUnit.SAC_PIXEL
	};

	public static final short[] TYPE_SET_PIXEL_AND_NUMBER = new short[] {
		LexicalUnit.SAC_PIXEL,
		LexicalUnit.SAC_INTEGER,
		LexicalUnit.SAC_REAL
	};

	public static final short[] TYPE_SET_NUMBER = new short[] {
		LexicalUnit.SAC_INTEGER,
		LexicalUnit.SAC_REAL,
	};

	public static final short[] TYPE_SET_RADIAN = new short[] {
		LexicalUnit.SAC_RADIAN,
	};

	/**
	 * Of these range values, only RANGE_NON_NEGATIVE is acted on in this class.
	 */
	public static final byte RANGE_UNDEFINED = 0;

	public static final byte RANGE_NON_NEGATIVE = 1;

	public static final byte RANGE_INTEGER = 2;

	private final LexicalUnitImpl lexicalUnit;
	private final short targetType;
	/**
	 * May be null; any relative length in the expression then makes the whole result invalid.
	 */
	private final ComputedCSSStyleDeclaration.RelativeUnitResolver unitResolver;
	private final short[] allowedTypes;
	/**
	 * fontSize is passed along when lengths are converted to pixels; scaleFactor multiplies every
	 * length after that conversion, but never numbers or angles.
	 */
	private final int fontSize;
	private final float scaleFactor;
	private final boolean percentage;
	private final short range;
	
	public CalcValue(
			LexicalUnitImpl lexicalUnit, 
			short targetType, 
			ComputedCSSStyleDeclaration.RelativeUnitResolver unitResolver,
			short[] allowedTypes, 
			int fontSize,
			float scaleFactor,
			byte range) {

		this.lexicalUnit = lexicalUnit;
		this.targetType = targetType;
		this.unitResolver = unitResolver;
		this.allowedTypes = allowedTypes;
		this.fontSize = fontSize;
		this.scaleFactor = scaleFactor;
		// Worked out once here. Only nested sub-expressions are searched, so a percentage inside a
		// function unit is not counted.
		this.percentage = containsPercentage(lexicalUnit.isSubExpression() ? lexicalUnit.getParameters() : lexicalUnit);
		this.range = range;
	}

	public boolean isAbsolute() {
		return !percentage;
	}

	public boolean isPercentage() {
		return percentage;
	}

	/**
	 * Resolves the calc-property.
	 * 
	 * @param relativeValue
	 *            The reference value used to resolve percentages.
	 * @return A {@link CalcResult}, where {@link CalcResult#isInvalid()}
	 *         returns <code>false</code> if calc-value could be resolved
	 *         successfully.
	 */
	public CalcResult resolve(float relativeValue) {
		CalcResult result = evaluate(lexicalUnit.isSubExpression() ? lexicalUnit.getParameters() : lexicalUnit, relativeValue);
		// A result still typed as a percentage never met another type, so it is resolved now: 50%
		// with relativeValue 200 becomes 100 of targetType.
		if (result.sacType == LexicalUnit.SAC_PERCENTAGE) {
			result.value = (relativeValue * result.value) / 100f;
			result.sacType = targetType;
		}
		// A failed evaluation falls back to the reference value and loses its type.
		if (result.invalid) {
			result.value = relativeValue;
			result.sacType = 9001;
		}
		// A null allowedTypes rejects every result, because containsType returns false for null.
		if (!containsType(allowedTypes, result.sacType)) {
			result.value = relativeValue;
			result.invalid = true;
		}
		// Clamping comes last, so it also covers the fallback value: -5px becomes 0.
		if (range == RANGE_NON_NEGATIVE && result.value < 0) {
			result.value = 0;
		}
		return result;
	}

	private CalcResult evaluate(LexicalUnitImpl lexicalUnit, float relativeValue) {
		CalcResult result = new CalcResult();
		// 9001 means no operator yet: the next operand is taken as is
		short nextOperation = 9001;
		LexicalUnitImpl unit = lexicalUnit; 
		while (unit != null) {
			short unitType = unit.getLexicalUnitType();
			if (unitType == LexicalUnit.SAC_SUB_EXPRESSION) {
				// A function's name is ignored. Its parameters are evaluated like a parenthesised
				// group, and the result counts as one operand.
				applySubExpression(result, nextOperation, (LexicalUnitImpl) unit.getSubValues(), relativeValue);
			}
			else if (unitType == LexicalUnit.SAC_FUNCTION) {
				applySubExpression(result, nextOperation, unit.getParameters(), relativeValue);
			}
			else if (unit.isPercentage()) {
				applyOperation(result, nextOperation, unit.getFloatValue(), LexicalUnit.SAC_PERCENTAGE, relativeValue);
			}
			else if (unit.isRelativeLength()) {
				// Relative units cannot be resolved without a resolver; the check after this chain
				// then stops the loop.
				if (unitResolver == null) {
					result.invalid = true;
				}
				else {
					applyOperation(result, nextOperation, new CSSValueImpl(unit, true).resolveRelative(unitResolver).getFloatValue(CSSPrimitiveValue.CSS_PX, fontSize) * scaleFactor, LexicalUnit.SAC_PIXEL, relativeValue);
				}
			}
			else if (unit.isNumber()) {
				// Numbers keep their INTEGER or REAL type, so integer results can survive
				// arithmetic.
				applyOperation(result, nextOperation, unit.getFloatValue(), unit.getLexicalUnitType(), relativeValue);
			}
			else if (unit.isAbsoluteLength()) {
				applyOperation(result, nextOperation, new CSSValueImpl(unit, true).getFloatValue(CSSPrimitiveValue.CSS_PX, fontSize) * scaleFactor, LexicalUnit.SAC_PIXEL, relativeValue);
			}
			else if (unit.isAngle()) {
				applyOperation(result, nextOperation, new CSSValueImpl(unit, true).getFloatValue(CSSPrimitiveValue.CSS_RAD), LexicalUnit.SAC_RADIAN, relativeValue);
			}
			else if (unit.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_PLUS) {
				// Operator units only record the operator; the next operand applies it to the
				// running result, with no precedence: 2 + 3 * 4 gives (2 + 3) * 4 = 20.
				nextOperation = LexicalUnit.SAC_OPERATOR_PLUS;
			}
			else if (unit.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_MINUS) {
				nextOperation = LexicalUnit.SAC_OPERATOR_MINUS;
			}
			else if (unit.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_MULTIPLY) {
				nextOperation = LexicalUnit.SAC_OPERATOR_MULTIPLY;
			}
			else if (unit.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_SLASH) {
				nextOperation = LexicalUnit.SAC_OPERATOR_SLASH;
			}
			else {
				result.invalid = true;
			}
			// Evaluation stops at the first invalid unit, and later units are never examined.
			if (result.invalid) {
				break;
			}
			unit = (LexicalUnitImpl) unit.getNextLexicalUnit();
		}
		return result;
	}

	/**
	 * A failed sub-expression invalidates the parent; otherwise its value and type enter as a
	 * single operand.
	 */
	private void applySubExpression(CalcResult result, short operation, LexicalUnitImpl lexicalUnit, float relativeValue) {
		CalcResult subResult = evaluate(lexicalUnit, relativeValue);
		if (subResult.invalid) {
			result.invalid = true;
		}
		else {
			applyOperation(result, operation, subResult.value, subResult.sacType, relativeValue);
			
		}
	}

	private void applyOperation(CalcResult result, short operation, float number, short type, float relativeValue) {
		switch (operation) {
		case LexicalUnit.SAC_OPERATOR_PLUS:
		case LexicalUnit.SAC_OPERATOR_MINUS:
			// When a percentage meets another type, the percentage side is first resolved against
			// relativeValue into targetType. With relativeValue 200 and a pixel targetType, 50% +
			// 10px gives 100 + 10 = 110 px.
			if (result.sacType != type) {
				if (result.sacType == LexicalUnit.SAC_PERCENTAGE) {
					result.value = (relativeValue * result.value) / 100f;
					result.sacType = targetType;
				}
				else if (type == LexicalUnit.SAC_PERCENTAGE) {
					number = (relativeValue * number) / 100f;
					type = targetType;
				}
			}
			// Addition needs equal types, except that INTEGER and REAL combine to REAL; px + 3 is
			// invalid.
			short commonType = commonType(result.sacType, type);
			if (commonType == 9001) {
				result.invalid = true;
			}
			else {
				result.value = operation == LexicalUnit.SAC_OPERATOR_PLUS ? result.value + number : result.value - number;
				result.sacType = commonType;
			}
			break;
		case LexicalUnit.SAC_OPERATOR_MULTIPLY:
			// At least one side must be a plain number. INTEGER times INTEGER stays INTEGER, a
			// number times a unit keeps the unit (2 * 10px = 20 px), and INTEGER with REAL gives
			// REAL. A percentage times a number stays a percentage until resolve handles it.
			short multiplyType = multiplyType(result.sacType, type);
			if (multiplyType == 9001) {
				result.invalid = true;
			}
			else {
				result.value = result.value * number;
				result.sacType = multiplyType;
			}
			break;
		case LexicalUnit.SAC_OPERATOR_SLASH:
			short divideType = divideType(result.sacType, type);
			// The divisor must be a non-zero number. A unit keeps its type, and an INTEGER
			// dividend becomes REAL: 7 / 2 gives 3.5.
			if (number == 0f || divideType == 9001) {
				result.invalid = true;
			}
			else {
				result.value = result.value / number;
				result.sacType = divideType;
			}
			break;
		// No operator is pending, so the operand replaces the running result; this is how the
		// first operand is taken.
		case 9001:
			result.value = number;
			result.sacType = type;
			break;
		default:
			result.invalid = true;
		}
	}

	private short commonType(short sacType1, short sacType2) {
		short commonType = 9001;
		if (sacType1 == sacType2) {
			commonType = sacType2;
		}
		else if ((sacType1 == LexicalUnit.SAC_REAL && sacType2 == LexicalUnit.SAC_INTEGER) || (sacType2 == LexicalUnit.SAC_REAL && sacType1 == LexicalUnit.SAC_INTEGER)) {
			commonType = LexicalUnit.SAC_REAL;
		}
		return commonType;
	}

	private short multiplyType(short sacType1, short sacType2) {
		short multiplyType = 9001;
		if (sacType1 == LexicalUnit.SAC_INTEGER || sacType1 == LexicalUnit.SAC_REAL || sacType2 == LexicalUnit.SAC_INTEGER || sacType2 == LexicalUnit.SAC_REAL) {
			if (sacType1 == LexicalUnit.SAC_INTEGER && sacType2 == LexicalUnit.SAC_INTEGER) {
				multiplyType = LexicalUnit.SAC_INTEGER;
			}
			else if (sacType1 == LexicalUnit.SAC_INTEGER || sacType1 == LexicalUnit.SAC_REAL) {
				multiplyType = sacType2 == LexicalUnit.SAC_INTEGER ? LexicalUnit.SAC_REAL : sacType2;
			}
			else if (sacType2 == LexicalUnit.SAC_INTEGER || sacType2 == LexicalUnit.SAC_REAL) {
				multiplyType = sacType1 == LexicalUnit.SAC_INTEGER ? LexicalUnit.SAC_REAL : sacType1;
			}
		}
		return multiplyType;
	}

	private short divideType(short sacType1, short sacType2) {
		short divideType = 9001;
		if (sacType2 == LexicalUnit.SAC_INTEGER || sacType2 == LexicalUnit.SAC_REAL) {
			divideType = sacType1 == LexicalUnit.SAC_INTEGER ? LexicalUnit.SAC_REAL : sacType1; 
		}
		return divideType;
	}

	/**
	 * Recurses into sub-expressions and stops at the first percentage found.
	 */
	private boolean containsPercentage(LexicalUnit lexicalUnit) {
		boolean containsPercentage = false;
		while (lexicalUnit != null) {
			if (lexicalUnit.getLexicalUnitType() == LexicalUnit.SAC_SUB_EXPRESSION) {
				if (containsPercentage(lexicalUnit.getSubValues())) {
					containsPercentage = true;
					break;
				}
			}
			else if (lexicalUnit.getLexicalUnitType() == LexicalUnit.SAC_PERCENTAGE) {
				containsPercentage = true;
				break;
			}
			lexicalUnit = lexicalUnit.getNextLexicalUnit();
		}
		return containsPercentage;
	}
	
	private boolean containsType(short[] types, short type) {
		if (types != null) {
			for (int i = 0; i < types.length; i++) {
				if (types[i] == type) {
					return true;
				}
			}
		}
		return false;
	}
}
