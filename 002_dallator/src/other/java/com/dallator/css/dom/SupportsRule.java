/*
 * Represents an @supports block: it holds the condition text, a flag for whether the condition is
 * met, and a child rule list whose parent is this rule. Each style query (applying rules, element
 * style, page styles, font-face styles) goes to the child list only when the flag is true.
 * Otherwise the accumulator passed in comes back unchanged. Serialization writes the condition and
 * then each child rule inside braces.
 */
package com.dallator.css.dom;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.MediaAcceptor;
import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.parser.selectors.PseudoClassCombination;

import java.util.ArrayList;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.css.CSSRule;

public class SupportsRule extends AbstractCSSRule implements CSSObject {
	/**
	 * Set once in the constructor. setCssText replaces only the rule list, so this flag and the
	 * condition text stay as first given.
	 */
	private final boolean conditionSupported;
	private final String condition;
	private CSSRuleListImpl ruleList = new CSSRuleListImpl();

	public SupportsRule(CSSStyleSheetImpl parentStyleSheet, CSSRule parentRule,
			boolean conditionSupported, String condition) {
		super(parentStyleSheet, parentRule);
		ruleList.setParent(this);
		this.conditionSupported = conditionSupported;
		this.condition = condition;
	}

	@Override
	public short getType() {
		return 9002;
	}

	@Override
	public void setCssText(String cssText) throws DOMException {
		// Parses the text as a whole rule and keeps only its child list. The cast requires
		// parseRule to return a SupportsRule. The list's parent is reset afterwards so it points
		// at this rule instead of the temporary one.
		ruleList = ((SupportsRule) parseRule(cssText, 7)).ruleList;
		ruleList.setParent(this);

		// The change event fires only after the new list is installed and reparented, so listeners
		// see the new rules.
		fireEvent(new StyleChangeEvent(this, (short) 1,
				null));
	}

	@Override
	void appendCssText(StringBuffer buffer) {
		buffer.append("@supports ");
		buffer.append(condition);
		buffer.append(" { ");

		// Child rules are appended one after another with no separator between them.
		for (int i = 0; i < ruleList.getLength(); i++)
			buffer.append(ruleList.item(i));
		buffer.append(" }");
	}

	@Override
	public AbstractCSSNode getFirstChild() {
		return ruleList;
	}

	@Override
	public CSSNonOMRuleListImpl getApplyingRules(CSSNonOMRuleListImpl rules,
			CSSConfiguration configuration, MediaAcceptor mediaAcceptor) {
		if (conditionSupported)
			return ruleList.getApplyingRules(rules, configuration,
					mediaAcceptor);
		else
			return rules;
	}

	@Override
	public ComputedCSSStyleDeclaration getStyle(
			ComputedCSSStyleDeclaration style, Element element,
			PseudoClassCombination pseudoClasses,
			CSSConfiguration configuration, MediaAcceptor mediaAcceptor,
			String pseudoElement) {
		if (conditionSupported)
			return ruleList.getStyle(style, element, pseudoClasses,
					configuration, mediaAcceptor, pseudoElement);
		else
			return style;
	}

	@Override
	public ArrayList<CSSPageRuleImpl> getPageStyles(
			ArrayList<CSSPageRuleImpl> pageRules,
			CSSConfiguration configuration, MediaAcceptor mediaAcceptor) {
		if (conditionSupported)
			return ruleList.getPageStyles(pageRules, configuration,
					mediaAcceptor);
		else
			return pageRules;
	}

	@Override
	public Map<String, ComputedCSSStyleDeclaration> getFontFaceStyles(
			Map<String, ComputedCSSStyleDeclaration> fontFaceRules,
			CSSConfiguration configuration, MediaAcceptor mediaAcceptor) {
		if (conditionSupported)
			return ruleList.getFontFaceStyles(fontFaceRules, configuration,
					mediaAcceptor);
		else
			return fontFaceRules;
	}

}
