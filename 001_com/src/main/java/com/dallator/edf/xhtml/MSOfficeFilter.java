/*
 * Strips vendor-specific markup from a DOM document in one recursive walk. On each element it
 * drops attributes with prefixed names and removes inline CSS properties starting with "mso", plus
 * text-align when the element also has an align attribute; hasAlignAttr carries that fact from the
 * attribute scan into filterProperty. Children with prefixed names and conditional comments are
 * unwrapped, while elements that fail the inline display check are removed with their subtree.
 * Rules in style elements get the same property filtering. An hr is lifted out of div or span
 * wrappers that hold no other elements, and its subtree is not visited.
 */
package com.dallator.edf.xhtml;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.edf.XMLEditorKit;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import com.dallator.w3c.dom.css.CSSFontFaceRule;
import com.dallator.w3c.dom.css.CSSMediaRule;
import com.dallator.w3c.dom.css.CSSPageRule;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSRuleList;
import com.dallator.w3c.dom.css.CSSStyleRule;
import com.dallator.w3c.dom.css.CSSStyleSheet;
import com.dallator.w3c.dom.css.ElementCSSInlineStyle;
import com.dallator.w3c.dom.stylesheets.LinkStyle;

public class MSOfficeFilter {

	/**
	 * The flag is set during one element's attribute scan and cleared after that element's inline
	 * style is filtered, so it applies only to that element's own properties.
	 */
	protected boolean hasAlignAttr = false;

	public void filter(Document document, XMLEditorKit xek) {
		// The editor kit is not used; filtering starts at the document node.
		filterNodes(document);
	}

	private void filterNodes(Node node) {
		if (node.hasAttributes() && node.getNodeType()==Node.ELEMENT_NODE) {
			Element ele = (Element) node;
			NamedNodeMap attrs = ele.getAttributes();
			CSSStyleDeclarationImpl style = null;
			Attr attr = null;
			assert(!hasAlignAttr);
			// Scanning from the end keeps lower indices valid while attributes are removed from
			// the live map.
			for (int i=attrs.getLength()-1; i>=0; i--) {
				attr = (Attr) attrs.item(i);
				if (filterAttribute(attr)) {
					ele.removeAttributeNode(attr);
				} else if (attr.getNodeName().equalsIgnoreCase("align")) {
					hasAlignAttr = true;
				} else if (attr.getNodeName().equalsIgnoreCase("style")) {
					style = (CSSStyleDeclarationImpl) ((ElementCSSInlineStyle) node).getStyle();
				}
			}
			// The style is filtered after the loop, so an align attribute placed before or after
			// style has already set hasAlignAttr.
			if (style != null) {
				filterStyleSheet(style);
			}
			hasAlignAttr = false;
		}
		// When filterSpecial returns true (an hr), this node's children are not walked.
		if (!filterSpecial(node)) {
			for (Node child = node.getFirstChild(); child!=null; ) {
				// The next sibling is saved first because the child may be removed below.
				Node nextChild = child.getNextSibling();
				if (filterNode(child)) {
					if(child.hasChildNodes()) {
						// For an unwrapped node, the walk continues from its first child instead
						// of its old next sibling.
						nextChild = child.getFirstChild();
					}
					DOMToolkit.removeNodeWithoutChildren(child);
					// Setting child to null skips the recursive call for a node that has just been
					// removed.
					child = null;
				} else if (filterNodeRec(child)) {
					DOMToolkit.remove(child);
					child = null;
				} else {
					// A style element keeps its place; only the properties inside its sheet's
					// rules are filtered.
					if (child.getNodeName().equalsIgnoreCase("style") && (child instanceof LinkStyle)) {
						CSSRuleList rules = ((CSSStyleSheet) ((LinkStyle) child).getSheet()).getCssRules();
						filterStyleElement(rules);
					}
				}
				if (child != null) {
					filterNodes(child);
				}
				child = nextChild;
			}
		}
	}

	protected void filterStyleElement(CSSRuleList rules) {
		CSSRule rule = null;
		CSSStyleDeclarationImpl style = null;
		// Media rules recurse into their nested rules, while other rule types leave style null and
		// are skipped.
		for (int i = 0; i < rules.getLength(); i++) {
			rule = rules.item(i);
			switch (rule.getType()) {
			case CSSRule.STYLE_RULE:
				style = (CSSStyleDeclarationImpl) ((CSSStyleRule) rule).getStyle();
				break;
			case CSSRule.MEDIA_RULE:
				filterStyleElement(((CSSMediaRule) rule).getCssRules());
				break;
			case CSSRule.FONT_FACE_RULE:
				style = (CSSStyleDeclarationImpl) ((CSSFontFaceRule) rule).getStyle();
				break;
			case CSSRule.PAGE_RULE:
				style = (CSSStyleDeclarationImpl) ((CSSPageRule) rule).getStyle();
				break;
			}
			// style is reset after each use so that a later rule without a declaration does not
			// filter the previous one again.
			if (style != null) {
				filterStyleSheet(style);
				style = null;
			}
		}
	}

	protected void filterStyleSheet(CSSStyleDeclarationImpl style) {
		String name = null;
		// Reverse order keeps indices valid as properties are removed.
		for (int i=style.getLength()-1; i>=0; i--) {
			name = style.item(i);
			if (filterProperty(name)) {
				style.removeProperty(name);
			}
		}
	}

	protected boolean filterNode(Node node) {
		String name = node.getNodeName();
		// Any prefixed node name, such as o:p, marks the node for unwrapping.
		if (name.indexOf(":")>-1) {
			return true;
		}

		if (node.getNodeType()==Node.COMMENT_NODE) {
			String comment = node.getNodeValue();
			// Matches conditional comments whose text looks like "[if gte vml 1]>...<![endif]".
			if (comment.startsWith("[if") && comment.endsWith("<![endif]")) {
				return true;
			}
		}

		return false;
	}

	protected boolean filterSpecial(Node node) {
		if (node.getNodeType()==Node.ELEMENT_NODE) {
			if (node.getNodeName().equals("hr")) {
				// Each replaceParent step lifts the hr out of one div or span wrapper that has no
				// other element children, and repeats while such wrappers remain.
				while((node.getParentNode().getNodeName().equals("div")|| node.getParentNode().getNodeName().equals("span")) && !DOMToolkit.hasSiblingElements(node)) {
					DOMToolkit.replaceParent(node);
				}
				return true;
			}
		}
		return false;
	}

	protected boolean filterNodeRec(Node node) {
		if (node.getNodeType()==Node.ELEMENT_NODE && node instanceof ElementCSSInlineStyle) {
			if (node.hasAttributes() && node.getAttributes().getNamedItem("style")!=null) {
				CSSStyleDeclarationImpl style = (CSSStyleDeclarationImpl) ((ElementCSSInlineStyle) node).getStyle();
				CSSValueImpl display = (CSSValueImpl) style.getPropertyCSSValueSimple("display");
				// Elements that pass this check on their inline display value are removed together
				// with their whole subtree.
				if (display!=null && display.isNumericalStringValue((short) 1)) {
					return true;
				}
			}
		}
		return false;
	}

	protected boolean filterAttribute(Attr attr) {
		String name = attr.getNodeName();
		// Any prefixed attribute name, for example xmlns:o, is removed.
		return (name.indexOf(":")>-1);
	}

	protected boolean filterProperty(String property) {
		// For <p align="center" style="text-align:left; mso-x:1">, both properties are removed and
		// align stays; without align, text-align is kept.
		return property.startsWith("mso") || (hasAlignAttr && property.startsWith("text-align"));
	}
}
