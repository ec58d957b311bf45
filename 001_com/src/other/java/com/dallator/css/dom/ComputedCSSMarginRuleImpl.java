/*
 * Computed counterpart of a margin rule. It owns a ComputedCSSMarginStyleImpl built for itself and
 * takes properties from other margin rules by specificity. It is detached from any node tree:
 * every navigation method returns null and its OM type is -1.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.parser.selectors.SpecificityImpl;

import org.w3c.dom.DOMException;

public class ComputedCSSMarginRuleImpl extends CSSMarginRuleImpl implements CSSMarginRule {

	private static final long serialVersionUID = 899273311811390881L;

	public ComputedCSSMarginRuleImpl(String margin) {
        // Passes null for the first two superclass arguments and replaces _style with a computed
        // margin style whose parent rule is this rule.
        super(null, null, margin);
        _style = new ComputedCSSMarginStyleImpl(this);
    }

    public ComputedCSSMarginRuleImpl(CSSMarginRuleImpl mryule) {
        // Copies only the margin name and the source's style properties; the source rule itself is
        // not kept.
        this(mryule._margin);
        ((ComputedCSSMarginStyleImpl)_style).addStyle(mryule.getStyle());
    }

    // ==========================================================================

    protected void fireEvent(StyleChangeEvent evt) {
        // Not implemented
    }

    // ==========================================================================

    void appendCssText(StringBuffer cssBuffer) {
        // Serializes as "@", the name, " { ", the computed properties and " }".
        cssBuffer.append('@').append(_margin).append(" { ");
        getComputedStyle().appendCssText(cssBuffer);
        cssBuffer.append(" }");
    }

    // ==========================================================================

    public void setCssText(String cssText) throws DOMException {
        // Parses with rule code 10, and the result must be a ComputedCSSMarginRuleImpl or the cast
        // throws. Only its margin name and style object are taken over.
        ComputedCSSMarginRuleImpl rrul = (ComputedCSSMarginRuleImpl)parseRuleText(cssText, 10);
        _margin = rrul._margin;
        _style = rrul._style;
    }

    public ComputedCSSStyleDeclaration getComputedStyle() {
        return (ComputedCSSStyleDeclaration)_style;
    }

    public void addPropertiesBySpecificity(ComputedCSSMarginRuleImpl pstyle, SpecificityImpl specificity) {
        // The margin names must match ignoring case, or be the same reference; this is checked
        // only when assertions are enabled. The merge passes an empty href.
        assert getMargin() == pstyle.getMargin() ||
               (getMargin() != null && pstyle.getMargin() != null &&
                getMargin().equalsIgnoreCase(pstyle.getMargin()));
        getComputedStyle().addStyleFromSpecificity(pstyle.getComputedStyle(), specificity, "", null);
    }

    // ==============================================================================

    public void makeComputed(ComputedCSSMarginOrDeclarationImpl parentDeclaration) {
        ((ComputedCSSStyleDeclaration)_style).makeComputed(null, parentDeclaration);
    }

    // ==============================================================================

    public AbstractCSSNode getParent() {
        return null;
    }

    public AbstractCSSNode getFirstChild() {
        return null;
    }

    public AbstractCSSNode getNextSibling() {
        return null;
    }

    public AbstractCSSNode getPreviousSibling() {
        return null;
    }

    public int getCSSOMType() {
        return -1;
    }
}
