/*
 * Answers, for each DOM attribute, whether it is the style, id, class or language attribute. It
 * also resolves an element's language and says whether selectors match case-sensitively at a node.
 */
package com.dallator.css;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public interface CSSConfiguration {

    boolean isStyleAttribute(Attr attr);

    boolean isIdAttribute(Attr attr);

    boolean isClassAttribute(Attr attr);

    boolean isLanguageAttribute(Attr attr);

    String getLanguage(Element element, String overrideLanguage);

    boolean useCaseSensitiveSelector(Node currentNode);
}
