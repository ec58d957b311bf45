/*
 * Models an "@-ro-preferences" rule that owns one style declaration. It serializes as the
 * at-keyword around the declaration's text, and replaces the declaration by parsing new rule text,
 * then fires a style change event. The declaration is exposed as the rule's child node for tree
 * walks.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.event.StyleChangeEvent;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;

import java.io.Serializable;

import org.w3c.dom.DOMException;

public class RoPreferencesRuleImpl extends AbstractCSSRule implements CSSObject, Serializable {

	private static final long serialVersionUID = -1530964077158009403L;

	private CSSStyleDeclarationImpl declaration;

	public RoPreferencesRuleImpl(CSSStyleSheetImpl parentStyleSheet, CSSRule parentRule) {
		super(parentStyleSheet, parentRule);
		this.declaration = new CSSStyleDeclarationImpl(this);
	}

	@Override
	public short getType() {
		return 9001;
	}

	@Override
	void appendCssText(StringBuilder sb) {
		sb.append("@-ro-preferences { ");
		this.declaration.appendCssText(sb);
		sb.append(" }");
	}

    @Override
    public void setCssText(String cssText) throws DOMException {
        // The text is parsed as a whole rule and only its declaration is kept; the cast fails with
        // ClassCastException if the parsed rule is of another class.
        this.declaration = ((RoPreferencesRuleImpl) parseRule(cssText, 8)).declaration;

        fireEvent(new StyleChangeEvent(this, (short) 1, null));
    }

	public CSSStyleDeclaration getStyle() {
		return this.declaration;
	}

    @Override
    public AbstractCSSNode getFirstChild() {
        // When the superclass reports no child, the declaration stands in; getLastChild returns
        // the same node, so it acts as the only child.
        AbstractCSSNode result = super.getFirstChild();
        if (result != null) {
            return result;
        } else {
            return (AbstractCSSNode) getStyle();
        }
    }

    @Override
    public AbstractCSSNode getLastChild() {
        return getFirstChild();
    }

}
