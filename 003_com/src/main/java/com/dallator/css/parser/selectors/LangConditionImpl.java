/*
 * Represents :lang(x) and supplies the lookup of an element's effective language.
 * determineLanguage walks from the element up through its element ancestors and returns the value
 * of the first language attribute it finds, or else the default. findLangAttribute decides what
 * counts as that attribute: either the plain lang attribute, or whatever the style helper accepts.
 * The condition counts as an attribute selector with B-level specificity.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.DomStyleHelper;
import com.dallator.w3c.css.sac.LangCondition;

import java.io.Serializable;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implements a LangCondition.
 */
public class LangConditionImpl extends ExtendedSelector implements LangCondition, Serializable {
    public static final String DEFAULT_LANGUAGE_ATTRIBUTE_NAME = "lang";

	private String lang;

	public LangConditionImpl(final String lang) {
		this.lang = lang;
	}

    @Override
    public short getConditionType() {
            return 6;
        }

    @Override
    public String getLang() {
            return lang;
        }

	@Override
	public final SpecificityImpl getSpecificity() {
		return SpecificityImpl.SPECIFICITY_B;
	}

	@Override
	public final boolean isAttributeSelector() {
		return true;
	}

	public static final String determineLanguage(Element e, DomStyleHelper styleHelper, String defaultLang) {
		// A null element skips the walk and returns defaultLang directly.
		if (e != null) {
			Node node = e;
			// Example: for <div lang="de"><p>, starting at p finds no attribute on p, moves to the
			// div and returns "de". The loop ends at the first parent that is not an element, such
			// as the document node.
			do {
				e = (Element)node;
				Attr attr = findLangAttribute(e, styleHelper);
				if (attr != null) {
					return attr.getValue();
				} else {
					node = node.getParentNode();
				}
			} while (node != null && node.getNodeType() == Node.ELEMENT_NODE);
			// default language if present:
			return defaultLang;
		} else {
			return defaultLang;
		}
	}

	private static final Attr findLangAttribute(final Element e, DomStyleHelper styleHelper) {
		Attr attr;
		// Without a helper, only an attribute named exactly lang is used. With a helper, the
		// attributes are scanned from last to first, and the first one the helper accepts is
		// returned.
		if (styleHelper == null) {
			attr = e.getAttributeNode(DEFAULT_LANGUAGE_ATTRIBUTE_NAME);
		} else {
			if (e.hasAttributes()) {
				final NamedNodeMap attrMap = e.getAttributes();
				for (int index = attrMap.getLength() - 1; index >= 0; index--) {
					attr = (Attr) attrMap.item(index);
					if (styleHelper.isLanguageAttribute(attr)) {
						return attr;
					}
				}
			}
			return null;
		}
		return attr;
	}

	@Override
	final void appendTo(final StringBuilder buf) {
		buf.append(':').append("lang").append('(').append(getLang()).append(')');
	}
}
