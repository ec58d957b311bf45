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
	
	public CssValueExt getValue();

	public boolean isImportant();

	public boolean isIdentValue(CssKeyword pIdentValue);

	public void setValue(CssValueExt pValue);

	public void setImportant(boolean pImportant);

	/**
	 * Redeclared so implementations spell out their text form.
	 */
	@Override
	public String toString();

}
