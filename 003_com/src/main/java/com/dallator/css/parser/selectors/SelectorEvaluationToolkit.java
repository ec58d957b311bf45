/*
 * Provides static helpers for selector matching: comparing names under a case rule that an
 * optional DomStyleHelper decides, and finding an element's language from the nearest ancestor
 * with a language attribute. With no helper, matching is case-sensitive and only an attribute
 * named lang counts.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.DomStyleHelper;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * <code>SelectorEvaluationToolkit</code> is a set of static utility methods for evaluating selectors.
 *
 */
public class SelectorEvaluationToolkit  {

	private static final boolean ALWAYS_TRUE = true;
	private static final String LANGUAGE_ATTRIBUTE = "lang";

	/**
	 * The value flag picks which helper rule applies: true asks about selector values, false about
	 * selector names.
	 */
	public static final boolean useCaseSensitive(Node node, DomStyleHelper styleHelper, boolean value) {
		if (styleHelper == null) {
			return ALWAYS_TRUE;
		} else {
			if (value) {
				return styleHelper.useCaseSensitiveSelectorValue(node);
			} else {
				return styleHelper.useCaseSensitiveSelectorName(node);
			}
		}
	}

	static final boolean matchIdentifier(String identifier, String name, Node node, DomStyleHelper styleHelper) {
		return matchIdentifier(identifier, name, node, styleHelper, false, null);
	}
	
	static final boolean matchIdentifier(String identifier, String name, Node node, DomStyleHelper styleHelper, boolean value, Boolean caseSensitivity) {
		// Reference equality also covers both arguments being null; after that, one null means no
		// match, and unequal lengths fail before any case comparison.
		if (identifier == name) {
			return true;
		} else if ((null == identifier) || (null == name)) {
			return false;
		} else if (identifier.length() != name.length()) {
			return false;
		}

		// A non-null caseSensitivity decides directly and the helper is not consulted.
		return matchString(identifier, name, (null != caseSensitivity) ? !(caseSensitivity.booleanValue()) : useCaseSensitive(node, styleHelper, value));
	}

	public static final boolean matchString(String pattern, Attr attr, DomStyleHelper styleHelper) {
		return matchIdentifier(attr.getLocalName(), pattern, attr, styleHelper);
	}

	public static final boolean matchString(String pattern, String name, boolean useCaseSensitive) {
		if (useCaseSensitive) {
			return name.equals(pattern);
		} else {
			return name.equalsIgnoreCase(pattern);
		}
	}

	public static final String determineLanguage(Element element, DomStyleHelper styleHelper, String lastResortLanguage) {
		if (null != element) {
			Node node = element;
			// Starts at the element itself and stops at the first non-element parent, such as the
			// document; with no helper, a p without lang inside a div with lang="de" yields "de",
			// and if nothing is found the fallback is returned.
			do {
				Attr languageAttribute = findLanguageAttribute((Element)node, styleHelper);
				if (languageAttribute != null) {
					return languageAttribute.getValue();
				}

				node = node.getParentNode();
			} while ((null != node) && (Node.ELEMENT_NODE == node.getNodeType()));
		}

		return lastResortLanguage;
	}

	static final String determineLanguageOfNode(Node node, DomStyleHelper styleHelper, String lastResortLanguage) {
		if ((null == node) || (Node.ELEMENT_NODE != node.getNodeType())) {
			return lastResortLanguage;
		} else {
			return determineLanguage((Element)node, styleHelper, lastResortLanguage);
		}
	}

	private static final Attr findLanguageAttribute(Element element, DomStyleHelper styleHelper) {
		if (null == styleHelper) {
			return element.getAttributeNode(LANGUAGE_ATTRIBUTE);
		} else {
			if (element.hasAttributes()) {
				NamedNodeMap attributes = element.getAttributes();

				// Scans from the last attribute down, so when several attributes qualify, the one
				// with the highest index in the map wins.
				for (int i=attributes.getLength()-1; i>=0; --i) {
					Attr attribute = (Attr)attributes.item(i);

					if (styleHelper.isLanguageAttribute(attribute)) {
						return attribute;
					}
				}
			}

			return null;
		}
	}
}
