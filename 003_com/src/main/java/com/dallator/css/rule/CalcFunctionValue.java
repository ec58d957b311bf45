package com.dallator.css.rule;

import com.dallator.css.CssFunction;
import com.dallator.css.dom.CalcTree;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.css.parser2.CssFunctionParameters;

/**
 * Function value that holds a calc expression.
 */
final class CalcFunctionValue extends CssValue {

	// ---------------------------------------------------------------------------
	// Members.
	// ---------------------------------------------------------------------------

	/** The function parameters. */
	final CssFunctionParameters functionParameters;

	/** The calc tree. */
	private final Object calcTree;

	// ---------------------------------------------------------------------------
	// Constructors.
	// ---------------------------------------------------------------------------

	/**
	 * Creates a new <code>CalcFunctionValue</code>.
	 * @param functionParameters
	 *            The parameters. If it is a calc function, a calc tree is prepared.
	 */
	CalcFunctionValue(final CssFunctionParameters functionParameters) {
		super(functionParameters.getParameters());
		this.functionParameters = functionParameters;
		// The tree is built once, and only for calc. All other functions keep a null tree.
		// Building it requires the parameters to be a LexicalUnitImpl.
		if (this.functionParameters.getFunction() == CssFunction.CALC) {
			this.calcTree = new CalcTree(
					(LexicalUnitImpl) functionParameters.getParameters());
		} else {
			this.calcTree = null;
		}
	}

	// ---------------------------------------------------------------------------
	// Public methods.
	// ---------------------------------------------------------------------------

	/**
	 * The calc tree if the function is defined and is a "calc" function.
	 * @return The calc tree.
	 */
	@Override
	public CalcTree getCalcTree() {
		// The function is checked again so that non-calc values return null, even though the field
		// is only typed as Object.
		if (this.functionParameters.getFunction() == CssFunction.CALC) {
			return (CalcTree) this.calcTree;
		} else {
			return null;
		}
	}

}
