/*
 * A margin rule detached from any tree, used to hold the merged and computed style of one named
 * margin box. Its style is a ComputedCSSMarginStyleImpl. It reports no parent, child or siblings,
 * fires no events and has CSSOM type -1. Merging goes through addPropertiesBySpecificity, and
 * computation goes through makeComputed with the owning declaration as parent.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.event.StyleChangeEvent;
import com.dallator.css.parser.selectors.SpecificityImpl;

import org.w3c.dom.DOMException;

public class ComputedCSSMarginRuleImpl extends CSSMarginRuleImpl implements CSSMarginRule {

    private static final long serialVersionUID = 899273311811390881L;

    /**
     * The style built by the superclass is replaced so that the style is always a
     * ComputedCSSMarginStyleImpl, which getComputedStyle casts to.
     */
    public ComputedCSSMarginRuleImpl(String margin) {
        super(null, null, margin);
        style = new ComputedCSSMarginStyleImpl(this);
    }

    /**
     * Copies the margin name and the source style's properties as new objects, so later merges
     * leave the source unchanged. The copy keeps the source's global rule id, by which the merged
     * styles record the rules that apply.
     */
    public ComputedCSSMarginRuleImpl(CSSMarginRuleImpl src) {
        this(src.margin);
        setGlobalRuleId(src.getGlobalRuleId());
        ((ComputedCSSMarginStyleImpl)style).addStyle(src.getStyle());
    }

    @Override
    void appendCssText(StringBuilder s) {
        s.append('@').append(margin).append(" { ");
        getComputedStyle().appendCssText(s);
        s.append(" }");
    }

    @Override
    public void setCssText(String text) throws DOMException {
        // Parsing type 10 must yield a ComputedCSSMarginRuleImpl for the cast. Only the margin
        // name and style are taken over, and the global rule id stays as it was.
        ComputedCSSMarginRuleImpl tmpMargin = (ComputedCSSMarginRuleImpl)parseRule(text, 10);
        margin = tmpMargin.margin;
        style = tmpMargin.style;
    }

    @Override
    protected void fireEvent(StyleChangeEvent evt) {
    }

    @Override
    public AbstractCSSNode getParent() {
        return null;
    }

    @Override
    public AbstractCSSNode getFirstChild() {
        return null;
    }

    @Override
    public AbstractCSSNode getNextSibling() {
        return null;
    }

    @Override
    public AbstractCSSNode getPreviousSibling() {
        return null;
    }

    @Override
    public int getCSSOMType() {
        return -1;
    }

    public ComputedCSSStyleDeclaration getComputedStyle() {
        return (ComputedCSSStyleDeclaration)style;
    }

    public void addPropertiesBySpecificity(ComputedCSSMarginRuleImpl margin, SpecificityImpl spec, String documentHref) {
        // A null rule selector is passed, so properties compete only by spec and documentHref.
        getComputedStyle().addStyleFromSpecificity(margin.getComputedStyle(), spec, documentHref, null);
    }

    public void makeComputed(ComputedCSSMarginOrDeclarationImpl parent) {
        // A margin style is computed without a DOM node, deduper or dependency manager, inheriting
        // from the owning declaration.
        getComputedStyle().makeComputed(null, parent, null, null);
    }

}
