/*
 * Backs script CSS helpers: identifier escaping and support queries judged under the owning
 * document's support query mode.
 */
package com.dallator.xml.core.bom;

import com.dallator.css.data.CssData;
import com.dallator.css.parser.SupportsConditionParser;
import com.dallator.util.CssEscaper;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

public class CssImpl {

	/**
	 * A null identifier gives the string "null" rather than an error.
	 */
	public static String escape(String ident) {
		if (ident == null) {
			return "null";
		}
		return CssEscaper.appendEscaped(ident, new StringBuffer()).toString();
	}

	private PSVIDocumentImplExt document;

	public CssImpl(PSVIDocumentImplExt document) {
		this.document = document;
	}

	public boolean supports(String property, String value) {
		return CssData.isValid(property, value, document.getCssSupportQueryMode());
	}

	public boolean supports(String conditionText) {
		// The added parentheses let a bare declaration such as "display: grid" parse as one
		// condition.
		return SupportsConditionParser.validateCondition(" ( " + conditionText + " ) ", document.getCssSupportQueryMode());
	}

}
