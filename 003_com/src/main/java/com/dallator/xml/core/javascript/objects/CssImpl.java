/*
 * Backs the script CSS object: supports checks a declaration or condition text against the owning
 * document's support query mode and feature manager, and escape serializes an identifier.
 */
package com.dallator.xml.core.javascript.objects;

import com.dallator.css.CssProperty;
import com.dallator.css.parser.MediaQueryEvaluator;
import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.util.CssSerializer;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

public class CssImpl {

	private PSVIDocumentImplExt document;

	public CssImpl(final PSVIDocumentImplExt document) {
		this.document = document;
	}

	public boolean supports(final String property, final String value) {
		// writing-mode, matched case-insensitively, is reported unsupported whatever the value.
		if (property != null && property.equalsIgnoreCase(CssProperty.WRITING_MODE.toString())) {
			return false;
		}
		return CssPropertyValidator.isValidDeclaration(property, value, document.getCssSupportQueryMode(), document.getCssFeatureManager());
	}

	public boolean supports(final String conditionText) {
		// The condition is wrapped in spaced parentheses, so display: grid is evaluated as (
		// display: grid ).
		return MediaQueryEvaluator.matches(" ( " + conditionText + " ) ", document.getCssSupportQueryMode(), document.getCssFeatureManager());
	}

	public static String escape(final String ident) {
		return ident == null ? "null" : CssSerializer.appendIdentifier(ident, new StringBuilder()).toString();
	}
}
