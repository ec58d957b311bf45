/*
 * Checks that the current item of a CssValueObj is a call to a known CSS function, optionally
 * limited to one name or a list of names, and that its parameters pass the CssFunction registered
 * under that name. Names are lowercased before the registry lookup. A match advances the cursor by
 * one, or by zero when the caller only peeks.
 */
package com.dallator.css.data.validator;

import com.dallator.css.data.CssData;
import com.dallator.css.dom.CSSValueImpl;

import java.util.List;

import org.w3c.dom.css.CSSPrimitiveValue;

public class CssFunctionValidator implements CssValidator {

	private String functionName = null;
	
	private List<String> functionNames = null;

	public CssFunctionValidator(List<String> functionNames) {
		super();
		this.functionNames = functionNames;
	}

	public CssFunctionValidator(String functionName) {
		super();
		this.functionName = functionName != null ? functionName
				.toLowerCase() : null;
	}

	@Override
	public boolean validate(CssValueObj value, boolean increase) {
		if (CssData.isDebug()) {
			System.out.println(this + " checks "
					+ value.getCurrentItem());
		}

		if (value.isDone()) {
			return false;
		}

		// With neither a single name nor a non-empty list configured, the validator rejects every
		// value.
		if ((functionName == null) && ((functionNames == null) || functionNames.isEmpty())) {
			return false;
		}

		CSSValueImpl valueItem = value
				.getCurrentItem();

		String fName = getFunctionName(valueItem);
		if ((fName == null) || !CssData.getFunctionNames().contains(fName.toLowerCase())) {
			return false;
		}
		// Lowercased so the known-function check, the filter and the registry lookup all see the
		// same name.
		fName = fName.toLowerCase();

		// Entries of functionNames are compared with the lowercased name, so they only match if
		// they are stored in lowercase.
		if (((functionName != null) && !fName.equals(functionName))
				|| ((functionNames != null) && !functionNames.contains(fName))) {
			return false;
		}
		
		int increment = increase ? 1 : 0;
		
		CSSValueImpl params = valueItem
				.getFunctionParams();
		
		// Parameters flagged by CssData.hasGlobalFunction are accepted without running the
		// function's own validator.
		if (CssData.hasGlobalFunction(params)) {
			return value.incIndex(increment);
		}

		CssValueObj paramObj  = new CssValueObj(params);
		CssFunction function = (CssFunction) CssData
				.getFunctionMap().get(fName);

		if (!function.isValid(paramObj)){
			return false;
		}
		
		return value.incIndex(increment);
	}

	public static String getFunctionName(CSSValueImpl valueItem) {
		// Attribute references report their name as attr, so they go through the same lookup as
		// ordinary functions.
		return valueItem.getPrimitiveType() == CSSPrimitiveValue.CSS_ATTR ? "attr" : valueItem
				.getFunctionName();
	}

	@Override
	public String toString() {
		return "Function(" + (functionName != null ? functionName : functionNames.toString()) + ")";
	}

}
