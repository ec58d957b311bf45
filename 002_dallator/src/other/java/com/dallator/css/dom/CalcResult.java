/*
 * Holds the outcome of evaluating a calc expression: a float value, its SAC unit type and an
 * invalid flag. The constructor is package-private, so instances are created and filled in within
 * this package, as CalcValue does.
 */
package com.dallator.css.dom;

public class CalcResult {

	float value;
	// 9001 marks a result whose type has not been determined
	short sacType = 9001;
	boolean invalid;

	CalcResult() {
		
	}
	
	public float getValue() {
		return value;
	}

	public short getSACType() {
		return sacType;
	}

	public short getCSSType() {
		return CSSValueImpl.toCSSType(sacType);
	}

	public boolean isValid() {
		return !invalid;
	}
	
	public boolean isInvalid() {
		return invalid;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName());
		builder.append("[value=");
		builder.append(value);
		builder.append(", type=");
		builder.append(sacType);
		builder.append(", invalid=");
		builder.append(invalid);
		builder.append("]");
		return builder.toString();
	}
}
