package com.dallator.css.dom;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;

/**
 * Read and write view of a declaration. getProperty may return null.
 */
public interface PropertyInterface {

	public String getName();
	
	public CssProperty getProperty();

	public CssKeyword getIdentValue();
	
	public CSSValueImpl getValue();

	public boolean isImportant();

	public boolean isIdentValue(CssKeyword pIdentValue);

	public void setValue(CssValueExt pValue);

	public void setImportant(boolean pImportant);

	public short getNumericalStringValue();

	public boolean isNumericalStringValue(short pType);

	/**
	 * A copy under the given name with a copy of the given value, the same priority and no parent.
	 */
	public PropertyInterface copy(String pName, CSSValueImpl pValue);

	public String getCssText();

	public boolean hasSourceInfo();

	public SourceInfo getSourceInfo();

	/**
	 * Redeclared so implementations spell out their text form.
	 */
	@Override
	public String toString();

}
