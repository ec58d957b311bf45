package com.dallator.css.exposer;

import com.dallator.css.properties.CssPropertyValidator;

import org.w3c.dom.Element;

/**
 * Exposer interface for the document implementation.<br>
 * <br>
 * Provides access to some otherwise package private or protected methods.<br>
 */
public interface PSVIDocumentImplExtExposer {

	/**
	 * Gets the CSSStyledDocument for this DOM-tree.
	 *
	 * @return the CSS styles available for this DOM-tree
	 */
	CSSStyledDocumentExposer getCSSStyledDocument();

	/**
	 * Gets the CSS validation mode of this document.
	 */
	CssPropertyValidator.ValidationMode getCssValidationMode();

	/**
	 * Checks if the given element covers the given class-attribute.
	 * 
	 * @param element
	 * @param classAttribute
	 */
	boolean coversClass(Element element, final String classAttribute);

}
