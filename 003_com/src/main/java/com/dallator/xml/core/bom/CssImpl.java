package com.dallator.xml.core.bom;

import com.dallator.css.CssProperty;
import com.dallator.css.parser.MediaQueryEvaluator;
import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.util.CssSerializer;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

/**
 * Simple partial implementation of the script css object.
 * It uses the style engine to find out what is supported and what not.
 */


public class CssImpl {

	private PSVIDocumentImplExt document;

	public CssImpl(PSVIDocumentImplExt document) {
		this.document = document;
	}

	public boolean supports(String property, String value) {
		// writing-mode is always reported as unsupported
		if (property != null && property.equalsIgnoreCase(CssProperty.WRITING_MODE.toString())) {
			return false;
		}
        // The answer comes from the style engine's validator, using the document's support query
        // mode and feature manager.
        return CssPropertyValidator.isValidDeclaration(property, value, document.getCssSupportQueryMode(), document.getCssFeatureManager());
    }

	public boolean supports(String conditionText) {
		// The text is wrapped in parentheses so a bare declaration such as "display: grid" is read
		// as one condition.
		return MediaQueryEvaluator.matches(" ( " + conditionText + " ) ", document.getCssSupportQueryMode(), document.getCssFeatureManager());
	}

	public static String escape(String obj) {
		// Null gives the literal text "null" instead of throwing.
		return obj == null ? "null" : CssSerializer.appendIdentifier(obj, new StringBuilder()).toString();

	}

}
