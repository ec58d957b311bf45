/*
 * Declares lookups of a node's computed style and default style, each returned as a CSS keyword.
 */
package com.dallator.xml.core.model.dom.markup;

import com.dallator.css.CssKeyword;

import org.w3c.dom.Node;

public interface StyleResolver {

	CssKeyword getComputedStyle(Node node);

	CssKeyword getDefaultStyle(Node node);

}
