package com.dallator.css.parser;

import com.dallator.css.dom2.CssFeatureManager;
import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.css.properties.CssPropertyValidator.ValidationMode;

/**
 * This class enables media query processing. This enables testing whether media query matches the current context is
 * aware of.
 */
public class MediaQueryEvaluator {

	/**
	 * Null input or a syntax error yields false instead of an exception.
	 */
	public static final boolean matches(String value, ValidationMode validationMode, CssFeatureManager featureManager) {
		boolean result = false;
		try {
			result = value != null
					&& evaluate(value, validationMode, featureManager);
		} catch (MediaQuerySyntaxError error) {
			// Upon syntax error, it will be treated as false.
		}
		return result;
	}

	/**
	 * Expects parenthesised terms joined by a single operator, such as "(a) and (b)", with an
	 * optional leading "not". Each term is first checked as CSS text. If that check fails, the
	 * term is evaluated as a nested query. Mixing different operators yields false.
	 */
	private static final boolean evaluate(String value, ValidationMode validationMode, CssFeatureManager featureManager) {
		value = value.trim();
		int depthRoundBracket = 0;
		int depthSquareBracket = 0;
		int depthCurlyBracket = 0;
		char quotation = '\0';
		boolean escaped = false;
		StringBuilder bracketConst = new StringBuilder();
		StringBuilder bracketExpr = new StringBuilder();
		boolean firstExpression = true;
		boolean overallResult = false;
		String overallOp = "";
		for (char c : value.toCharArray()) {
			// A quote character directly after a backslash neither opens nor closes a quotation.
			if (!escaped) {
				if (quotation == '\0') {
					if (c == '"' || c == '\'') {
						quotation = c;
					}
				} else {
					if (quotation == c) {
						quotation = '\0';
					}
				}
			}
			
			if (quotation == '\0' && c == '(') {
				if (depthRoundBracket > 0) {
					bracketExpr.append(c);
				}
				depthRoundBracket++;
			} else if (quotation == '\0' && c == ')') {
				depthRoundBracket--;
				if (depthRoundBracket < 0) {
					throw new MediaQuerySyntaxError();
				}
				if (depthRoundBracket == 0) {
					// Sub-expression has terminated and can now be evaluated

					// Check outer op
					String op = "";
					boolean invalidOuterExpr = false;
					if (!bracketConst.toString().trim().isEmpty()) {
						String outerStr = bracketConst.toString();
						// The leading space makes "not" at the very start split like an operator
						// between terms. For example, " and " plus "x" splits into "", "and", "x".
						// "and foo" plus "x" ends in "foox", which marks the text as invalid.
						if (outerStr.startsWith("not")) {
							outerStr = " " + outerStr;
						}
						// A trailing dummy character reveals any text following the operator.
						outerStr = outerStr + "x";
						String[] opChunks = outerStr.split("\\s+");
						invalidOuterExpr = true;
						if (opChunks.length == 3 && opChunks[0].isEmpty()) {
							op = opChunks[1];
							if (opChunks[2].length() > 1) {
								// Text after the operator is not allowed.
								invalidOuterExpr = true;
							} else {
								invalidOuterExpr = false;
							}
						}
					}
					if (firstExpression) {
						if (op.length() > 0) {
							if (op.equals("not")) {
								overallOp = op;
							} else {
								// There is garbage before the first expression.
								return false;
							}
						}
					} else if (overallOp.isEmpty()) {
						if (op.equals("and") || op.equals("or")
								|| op.equals("not")) {
							overallOp = op;
						} else {
							// There is garbage between subsequent expressions.
							return false;
						}
					} else {
						// There is garbage after a terminated expression.
						if (!overallOp.equals(op)) {
							return false;
						}
					}

					boolean subResult = false;
					// A term with malformed operator text counts as false.
					if (!invalidOuterExpr) {
						String theExpr = bracketExpr.toString();
						subResult = 
							CssPropertyValidator.isValidCssText(theExpr, validationMode, featureManager)
							// Assume that it is a sub-expression if the property check fails.
							|| evaluate(theExpr, validationMode, featureManager);
					}
	
					// For the first term, overallOp is "" or "not", so the result is assigned
					// directly rather than combined.
					if (overallOp.equals("and")) {
						overallResult &= subResult;
					} else if (overallOp.equals("or")) {
						overallResult |= subResult;
					} else {
						if (overallOp.equals("not")) {
							subResult = !subResult;
						}
						overallResult = subResult;
					}
					bracketConst.setLength(0);
					bracketExpr.setLength(0);

					firstExpression = false;
				} else {
					// A nested bracket has closed inside the sub-expression.
					bracketExpr.append(c);
				}
			} else {
				if (quotation == '\0') {
					if (c == '{') {
						depthCurlyBracket++;
					} else if (c == '}') {
						depthCurlyBracket--;
						if (depthCurlyBracket < 0) {
							throw new MediaQuerySyntaxError();
						}
					} else if (c == '[') {
						depthSquareBracket++;
					} else if (c == ']') {
						depthSquareBracket--;
						if (depthSquareBracket < 0) {
							throw new MediaQuerySyntaxError();
						}
					}
				}
				// Text outside any round bracket collects as the operator text for the next term.
				if (depthRoundBracket == 0) {
					bracketConst.append(c);
				} else {
					bracketExpr.append(c);
				}
			}
			
			escaped = c == '\\';
		}
		
		if (depthRoundBracket != 0 || depthCurlyBracket != 0 || depthSquareBracket != 0 || quotation != '\0' || escaped) {
			// Unbalanced brackets or quotes, or a trailing escape
			throw new MediaQuerySyntaxError();
		}

		// Text left after the last term, as in "(a) and", makes the result false. So does an empty
		// value.
		return overallResult && bracketConst.length() == 0;
	}

	/**
	 * Unchecked and private; matches() catches it, so it never reaches callers.
	 */
	private static final class MediaQuerySyntaxError extends IllegalStateException {
	}

}
