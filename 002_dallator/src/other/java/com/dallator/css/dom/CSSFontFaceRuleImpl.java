/*
 * Holds a @font-face rule as one style declaration and feeds it only into font-face collection.
 * The element style, applying-rules and page queries hand their accumulator back unchanged.
 * getFontFaceStyles derives a key from family, weight and style, then merges the declaration into
 * the map entry for that key. setCssText swaps in the declaration parsed from new text and fires a
 * change event, and tree walks see the declaration as this node's child.
 */
package com.dallator.css.dom;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.MediaAcceptor;
import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.css.parser.selectors.SpecificityImpl;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.css.CSSFontFaceRule;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleDeclaration;

/**
 * An implementation of the CSSFontFaceRule interface. A CSS DOM representation
 * of a <code>@font-face</code> rule in the current data. A font face rule consists
 * of style information defining the font source and its characteristics like font,
 * weight, style ...
 *
 * @see org.w3c.dom.css.CSSFontFaceRule
 */
public class CSSFontFaceRuleImpl extends AbstractCSSRule
		implements CSSObject, CSSFontFaceRule, Serializable {

	private static final long serialVersionUID = 185173306541190008L;

	/** The CSSStyleDeclaration implementation. */
	private CSSStyleDeclarationImpl style = new CSSStyleDeclarationImpl(this);

	public CSSFontFaceRuleImpl(CSSStyleSheetImpl parentStyleSheetImpl, CSSRule parentRule) {
		super(parentStyleSheetImpl, parentRule);
	}

	public short getType() {
		return CSSRule.FONT_FACE_RULE;
	}

	void appendCssText(StringBuffer cssText) {
		cssText.append("@font-face { ");
		// write CSSStyleDeclaration
		style.appendCssText(cssText);
		cssText.append(" }");
	}

	public void setCssText(String cssText) throws DOMException {
		CSSFontFaceRuleImpl fontFaceRule = (CSSFontFaceRuleImpl)parseRuleText(
				cssText,
				8
		);
		// The old declaration object is replaced, not edited, so a reference taken earlier through
		// getStyle no longer reflects this rule.
		style = fontFaceRule.style;
		fireEvent(new StyleChangeEvent(this, (short) 1, null));
	}

	/**
	 * The style information that defines the font face.
	 */
	public CSSStyleDeclaration getStyle() {
		return style;
	}

	// ------------------------------------------------- API: AbstractCSSNode

	public AbstractCSSNode getFirstChild() {
		// The base returns null, so the declaration is the first child and, through getLastChild,
		// also the last.
		AbstractCSSNode firstChild = super.getFirstChild();
		if (firstChild == null) {
			firstChild = (AbstractCSSNode)getStyle();
		}
		return firstChild;
	}

	public AbstractCSSNode getLastChild() {
		return getFirstChild();
	}

	// ---------------------------------- API: CSSObject specific implementation

	public ComputedCSSStyleDeclaration getStyle(
			ComputedCSSStyleDeclaration style,
			Element targetElement,
			PseudoClassCombination targetElementPseudoClasses,
			CSSConfiguration configuration,
			MediaAcceptor filter,
			String mediaType
	) {
		// Font-face rules add nothing to element styling, so the accumulator is returned as
		// passed.
		return style;
	}

	public CSSNonOMRuleListImpl getApplyingRules(
			CSSNonOMRuleListImpl rules,
			CSSConfiguration configuration,
			MediaAcceptor filter
	) {
		return rules;
	}

	public Map getPageStyles(
			Map pageStyles,
			CSSConfiguration configuration,
			MediaAcceptor filter
	) {
		return pageStyles;
	}

	/**
	 * @see com.dallator.css.dom.CSSObject#getFontFaceStyles
	 */
	public Map<String, ComputedCSSStyleDeclaration> getFontFaceStyles(Map<String, ComputedCSSStyleDeclaration> selectors, CSSConfiguration configuration, MediaAcceptor mediaAcceptor) {
		// Unlike embedded rules, this rule is checked only against the disabled flag; no media
		// test is made.
		if (getDisabled()) {
			return selectors;
		} else {
			if (selectors == null) {
				// A LinkedHashMap keeps keys in the order the rules were first visited, so a later
				// walk over the map sees the fonts in that order.
				selectors = new LinkedHashMap<String, ComputedCSSStyleDeclaration>();
			}
			String fonts = buildFontKey();
			// A rule with no font family yields a null or empty key and is skipped, leaving the
			// map unchanged.
			if (fonts != null && fonts.length() > 0) {
				ComputedCSSStyleDeclaration fontStyle = selectors.get(fonts);
				// Two rules that give the same key share one entry, and each adds its own
				// declaration to it.
				if (fontStyle == null) {
					fontStyle = new ComputedCSSStyleDeclaration();
					selectors.put(fonts, fontStyle);
				}
				// Each declaration is added with null specificity and tagged with the href of the
				// style sheet reached through its parent rule. This chain needs the declaration to
				// have a parent rule that has a style sheet.
				fontStyle.addStyleFromSpecificity(
						style,
						SpecificityImpl.SPECIFICITY_NULL,
						style.getParentRule().getParentStyleSheet().getHref(),
						null);
			}
		}
		return selectors;
	}

	/**
	 * Builds a font key from some of the standard font face attributes
	 * @return String font face key
	 */
	private String buildFontKey() {
		// Example: if getFontFamily returns Arial and the two values print as bold and italic, the
		// key is Arial-bold-italic. With only a weight it is Arial-bold. An empty or null family
		// is returned as is, with no suffixes.
		String result = style.getFontFamily();
		if (result != null && result.length() > 0) {
			CSSValueImpl fontWeight = (CSSValueImpl)style.getPropertyCSSValue("font-weight");
			if (fontWeight != null) {
				result += "-" + fontWeight.getCssText();
			}
			CSSValueImpl fontStyle = (CSSValueImpl)style.getPropertyCSSValue("font-style");
			if (fontStyle != null) {
				result += "-" + fontStyle.getCssText();
			}
		}
		return result;
	}


}
