/*
 * Answers, per attribute, whether it carries style, id, class or language, and per node, whether
 * selectors, their names and their values match case-sensitively; getLanguage takes a
 * caller-supplied default.
 */
package com.dallator.css;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public interface CSSConfiguration extends DomStyleHelper {
    boolean isStyleAttribute(Attr attribute);

    boolean isIdAttribute(Attr attribute);

    boolean isClassAttribute(Attr attribute);

    boolean isLanguageAttribute(Attr attribute);

    String getLanguage(Element element, String defaultValue);

    boolean useCaseSensitiveSelector(Node node);

    boolean useCaseSensitiveSelectorName(Node node);

    boolean useCaseSensitiveSelectorValue(Node node);

}
