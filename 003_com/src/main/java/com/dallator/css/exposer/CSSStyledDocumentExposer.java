package com.dallator.css.exposer;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.util.StyleDependencyManager;

/**
 * Exposer interface for the styled CSS document.<br>
 * <br>
 * Provides access to some otherwise package private or protected methods.<br>
 */
public interface CSSStyledDocumentExposer {

	/**
	 * Gets the content size of the page with the given index.
	 * 
	 * @param pageIndex
	 */
	PageDimensions getPageContentSize(final int pageIndex);

	/**
	 * The five font-related values are passed in the same order to each unit getter.
	 */
	float getExUnit(final CSSValueImpl fontSize, final CSSValueImpl fontFamily, final CSSValueImpl fontStyle, final CSSValueImpl fontWeight, final CSSValueImpl lineHeight);

	float getChUnit(final CSSValueImpl fontSize, final CSSValueImpl fontFamily, final CSSValueImpl fontStyle, final CSSValueImpl fontWeight, final CSSValueImpl lineHeight);

	float getIcUnit(final CSSValueImpl fontSize, final CSSValueImpl fontFamily, final CSSValueImpl fontStyle, final CSSValueImpl fontWeight, final CSSValueImpl lineHeight);

	float getCapUnit(final CSSValueImpl fontSize, final CSSValueImpl fontFamily, final CSSValueImpl fontStyle, final CSSValueImpl fontWeight, final CSSValueImpl lineHeight);

	float getLhNormal(final CSSValueImpl fontSize, final CSSValueImpl fontFamily, final CSSValueImpl fontStyle, final CSSValueImpl fontWeight, final CSSValueImpl lineHeight);

	/**
	 * Reached by StyleDependencyManager.hasAttr, which assumes a non-null result.
	 */
	StyleDependencyManager getStyleDependencyManager();
}
