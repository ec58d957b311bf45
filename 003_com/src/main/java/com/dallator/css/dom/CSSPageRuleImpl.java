/*
 * Models one @page rule: an optional page name, a list of pseudo pages held either as strings or
 * as PseudoClassConditionImpl objects, and a CSSMarginOrDeclarationImpl that holds both the
 * declarations and the margin rules. The selector text is always rebuilt from ident and
 * pseudoPages. Setting the selector or the whole CSS text builds or takes an '@page' string and
 * reparses it through copyFromCssText. During layout, getStyleForPage runs checkPageName and then
 * checkPseudoClasses to decide whether the rule applies to a page. getPageStyles merges the rule
 * into a nested map keyed by page name and pseudo page text, weighted by getSelectorSpecificity.
 * The mutators notify listeners by passing a StyleChangeEvent to fireEvent.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.declarations.PageDeclarations;
import com.dallator.css.dom.declarations.ValueFactoryImpl;
import com.dallator.css.dom.event.StyleChangeEvent;
import com.dallator.css.dom.support.CssValueUtils;
import com.dallator.css.dom2.Parameterized;
import com.dallator.css.parser.selectors.PseudoClassConditionImpl;
import com.dallator.css.parser.selectors.SpecificityBuilder;
import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.w3c.dom.css.CSSPageRule;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.bom.script.proto.ProtoCSSPageRule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.DOMException;

/**
 * This is part of the implementation of the CSS object model. It represents a CSS page rule.<br/>
 * This rule contains :
 *  - an optional page name
 *  - a set of pseudo classes that identify the pages on which the content of this rule has to
 *  be applied, e.g.:
 *     :first match the first page
 *     :left match pages on the left side
 *     :right match pages on the right side
 *     :blank match for pages that contain no page content
 *  - a declaration block that also holds the margin rules (@top-left, @top-right...).
 */
public class CSSPageRuleImpl extends AbstractCSSRule implements CSSObject, CSSPageRule, ProtoCSSPageRule, Serializable {

    private static final long serialVersionUID = -3069297578928630875L;

    /** Parameters that have to be fired to listeners */
    private static final String IDENT_PROPERTY = "_ident";
    /**
     * PSEUDO_PAGE_PROPERTY is used by setPseudoPage, SELECTOR_TEXT_PROPERTY by setSelectorText,
     * and IDENT_PROPERTY by setIdent.
     */
    private static final String PSEUDO_PAGE_PROPERTY = "_pseudoPage";
    private static final String SELECTOR_TEXT_PROPERTY = "selectorText";

    /**
     * The standard page sizes of {@link CssPageConstants} as CSSOM values, for the computed page
     * style and its size resolution.
     */
    public static final CSSValueImpl VALUE_A10_WIDTH = pageSizeValue(CssPageConstants.VALUE_A10_WIDTH);
    public static final CSSValueImpl VALUE_A10_HEIGHT = pageSizeValue(CssPageConstants.VALUE_A10_HEIGHT);
    public static final CSSValueImpl VALUE_A9_WIDTH = pageSizeValue(CssPageConstants.VALUE_A9_WIDTH);
    public static final CSSValueImpl VALUE_A9_HEIGHT = pageSizeValue(CssPageConstants.VALUE_A9_HEIGHT);
    public static final CSSValueImpl VALUE_A8_WIDTH = pageSizeValue(CssPageConstants.VALUE_A8_WIDTH);
    public static final CSSValueImpl VALUE_A8_HEIGHT = pageSizeValue(CssPageConstants.VALUE_A8_HEIGHT);
    public static final CSSValueImpl VALUE_A7_WIDTH = pageSizeValue(CssPageConstants.VALUE_A7_WIDTH);
    public static final CSSValueImpl VALUE_A7_HEIGHT = pageSizeValue(CssPageConstants.VALUE_A7_HEIGHT);
    public static final CSSValueImpl VALUE_A6_WIDTH = pageSizeValue(CssPageConstants.VALUE_A6_WIDTH);
    public static final CSSValueImpl VALUE_A6_HEIGHT = pageSizeValue(CssPageConstants.VALUE_A6_HEIGHT);
    public static final CSSValueImpl VALUE_A5_WIDTH = pageSizeValue(CssPageConstants.VALUE_A5_WIDTH);
    public static final CSSValueImpl VALUE_A5_HEIGHT = pageSizeValue(CssPageConstants.VALUE_A5_HEIGHT);
    public static final CSSValueImpl VALUE_A4_WIDTH = pageSizeValue(CssPageConstants.VALUE_A4_WIDTH);
    public static final CSSValueImpl VALUE_A4_HEIGHT = pageSizeValue(CssPageConstants.VALUE_A4_HEIGHT);
    public static final CSSValueImpl VALUE_A3_WIDTH = pageSizeValue(CssPageConstants.VALUE_A3_WIDTH);
    public static final CSSValueImpl VALUE_A3_HEIGHT = pageSizeValue(CssPageConstants.VALUE_A3_HEIGHT);
    public static final CSSValueImpl VALUE_A2_WIDTH = pageSizeValue(CssPageConstants.VALUE_A2_WIDTH);
    public static final CSSValueImpl VALUE_A2_HEIGHT = pageSizeValue(CssPageConstants.VALUE_A2_HEIGHT);
    public static final CSSValueImpl VALUE_A1_WIDTH = pageSizeValue(CssPageConstants.VALUE_A1_WIDTH);
    public static final CSSValueImpl VALUE_A1_HEIGHT = pageSizeValue(CssPageConstants.VALUE_A1_HEIGHT);
    public static final CSSValueImpl VALUE_A0_WIDTH = pageSizeValue(CssPageConstants.VALUE_A0_WIDTH);
    public static final CSSValueImpl VALUE_A0_HEIGHT = pageSizeValue(CssPageConstants.VALUE_A0_HEIGHT);
    public static final CSSValueImpl VALUE_B10_WIDTH = pageSizeValue(CssPageConstants.VALUE_B10_WIDTH);
    public static final CSSValueImpl VALUE_B10_HEIGHT = pageSizeValue(CssPageConstants.VALUE_B10_HEIGHT);
    public static final CSSValueImpl VALUE_B9_WIDTH = pageSizeValue(CssPageConstants.VALUE_B9_WIDTH);
    public static final CSSValueImpl VALUE_B9_HEIGHT = pageSizeValue(CssPageConstants.VALUE_B9_HEIGHT);
    public static final CSSValueImpl VALUE_B8_WIDTH = pageSizeValue(CssPageConstants.VALUE_B8_WIDTH);
    public static final CSSValueImpl VALUE_B8_HEIGHT = pageSizeValue(CssPageConstants.VALUE_B8_HEIGHT);
    public static final CSSValueImpl VALUE_B7_WIDTH = pageSizeValue(CssPageConstants.VALUE_B7_WIDTH);
    public static final CSSValueImpl VALUE_B7_HEIGHT = pageSizeValue(CssPageConstants.VALUE_B7_HEIGHT);
    public static final CSSValueImpl VALUE_B6_WIDTH = pageSizeValue(CssPageConstants.VALUE_B6_WIDTH);
    public static final CSSValueImpl VALUE_B6_HEIGHT = pageSizeValue(CssPageConstants.VALUE_B6_HEIGHT);
    public static final CSSValueImpl VALUE_B5_WIDTH = pageSizeValue(CssPageConstants.VALUE_B5_WIDTH);
    public static final CSSValueImpl VALUE_B5_HEIGHT = pageSizeValue(CssPageConstants.VALUE_B5_HEIGHT);
    public static final CSSValueImpl VALUE_B4_WIDTH = pageSizeValue(CssPageConstants.VALUE_B4_WIDTH);
    public static final CSSValueImpl VALUE_B4_HEIGHT = pageSizeValue(CssPageConstants.VALUE_B4_HEIGHT);
    public static final CSSValueImpl VALUE_B3_WIDTH = pageSizeValue(CssPageConstants.VALUE_B3_WIDTH);
    public static final CSSValueImpl VALUE_B3_HEIGHT = pageSizeValue(CssPageConstants.VALUE_B3_HEIGHT);
    public static final CSSValueImpl VALUE_B2_WIDTH = pageSizeValue(CssPageConstants.VALUE_B2_WIDTH);
    public static final CSSValueImpl VALUE_B2_HEIGHT = pageSizeValue(CssPageConstants.VALUE_B2_HEIGHT);
    public static final CSSValueImpl VALUE_B1_WIDTH = pageSizeValue(CssPageConstants.VALUE_B1_WIDTH);
    public static final CSSValueImpl VALUE_B1_HEIGHT = pageSizeValue(CssPageConstants.VALUE_B1_HEIGHT);
    public static final CSSValueImpl VALUE_C10_WIDTH = pageSizeValue(CssPageConstants.VALUE_C10_WIDTH);
    public static final CSSValueImpl VALUE_C10_HEIGHT = pageSizeValue(CssPageConstants.VALUE_C10_HEIGHT);
    public static final CSSValueImpl VALUE_C9_WIDTH = pageSizeValue(CssPageConstants.VALUE_C9_WIDTH);
    public static final CSSValueImpl VALUE_C9_HEIGHT = pageSizeValue(CssPageConstants.VALUE_C9_HEIGHT);
    public static final CSSValueImpl VALUE_C8_WIDTH = pageSizeValue(CssPageConstants.VALUE_C8_WIDTH);
    public static final CSSValueImpl VALUE_C8_HEIGHT = pageSizeValue(CssPageConstants.VALUE_C8_HEIGHT);
    public static final CSSValueImpl VALUE_C7_WIDTH = pageSizeValue(CssPageConstants.VALUE_C7_WIDTH);
    public static final CSSValueImpl VALUE_C7_HEIGHT = pageSizeValue(CssPageConstants.VALUE_C7_HEIGHT);
    public static final CSSValueImpl VALUE_C6_WIDTH = pageSizeValue(CssPageConstants.VALUE_C6_WIDTH);
    public static final CSSValueImpl VALUE_C6_HEIGHT = pageSizeValue(CssPageConstants.VALUE_C6_HEIGHT);
    public static final CSSValueImpl VALUE_C5_WIDTH = pageSizeValue(CssPageConstants.VALUE_C5_WIDTH);
    public static final CSSValueImpl VALUE_C5_HEIGHT = pageSizeValue(CssPageConstants.VALUE_C5_HEIGHT);
    public static final CSSValueImpl VALUE_C4_WIDTH = pageSizeValue(CssPageConstants.VALUE_C4_WIDTH);
    public static final CSSValueImpl VALUE_C4_HEIGHT = pageSizeValue(CssPageConstants.VALUE_C4_HEIGHT);
    public static final CSSValueImpl VALUE_C3_WIDTH = pageSizeValue(CssPageConstants.VALUE_C3_WIDTH);
    public static final CSSValueImpl VALUE_C3_HEIGHT = pageSizeValue(CssPageConstants.VALUE_C3_HEIGHT);
    public static final CSSValueImpl VALUE_C2_WIDTH = pageSizeValue(CssPageConstants.VALUE_C2_WIDTH);
    public static final CSSValueImpl VALUE_C2_HEIGHT = pageSizeValue(CssPageConstants.VALUE_C2_HEIGHT);
    public static final CSSValueImpl VALUE_C1_WIDTH = pageSizeValue(CssPageConstants.VALUE_C1_WIDTH);
    public static final CSSValueImpl VALUE_C1_HEIGHT = pageSizeValue(CssPageConstants.VALUE_C1_HEIGHT);
    public static final CSSValueImpl VALUE_RA8_WIDTH = pageSizeValue(CssPageConstants.VALUE_RA8_WIDTH);
    public static final CSSValueImpl VALUE_RA8_HEIGHT = pageSizeValue(CssPageConstants.VALUE_RA8_HEIGHT);
    public static final CSSValueImpl VALUE_RA7_WIDTH = pageSizeValue(CssPageConstants.VALUE_RA7_WIDTH);
    public static final CSSValueImpl VALUE_RA7_HEIGHT = pageSizeValue(CssPageConstants.VALUE_RA7_HEIGHT);
    public static final CSSValueImpl VALUE_RA6_WIDTH = pageSizeValue(CssPageConstants.VALUE_RA6_WIDTH);
    public static final CSSValueImpl VALUE_RA6_HEIGHT = pageSizeValue(CssPageConstants.VALUE_RA6_HEIGHT);
    public static final CSSValueImpl VALUE_RA5_WIDTH = pageSizeValue(CssPageConstants.VALUE_RA5_WIDTH);
    public static final CSSValueImpl VALUE_RA5_HEIGHT = pageSizeValue(CssPageConstants.VALUE_RA5_HEIGHT);
    public static final CSSValueImpl VALUE_RA4_WIDTH = pageSizeValue(CssPageConstants.VALUE_RA4_WIDTH);
    public static final CSSValueImpl VALUE_RA4_HEIGHT = pageSizeValue(CssPageConstants.VALUE_RA4_HEIGHT);
    public static final CSSValueImpl VALUE_RA3_WIDTH = pageSizeValue(CssPageConstants.VALUE_RA3_WIDTH);
    public static final CSSValueImpl VALUE_RA3_HEIGHT = pageSizeValue(CssPageConstants.VALUE_RA3_HEIGHT);
    public static final CSSValueImpl VALUE_RA2_WIDTH = pageSizeValue(CssPageConstants.VALUE_RA2_WIDTH);
    public static final CSSValueImpl VALUE_RA2_HEIGHT = pageSizeValue(CssPageConstants.VALUE_RA2_HEIGHT);
    public static final CSSValueImpl VALUE_RA1_WIDTH = pageSizeValue(CssPageConstants.VALUE_RA1_WIDTH);
    public static final CSSValueImpl VALUE_RA1_HEIGHT = pageSizeValue(CssPageConstants.VALUE_RA1_HEIGHT);
    public static final CSSValueImpl VALUE_RA0_WIDTH = pageSizeValue(CssPageConstants.VALUE_RA0_WIDTH);
    public static final CSSValueImpl VALUE_RA0_HEIGHT = pageSizeValue(CssPageConstants.VALUE_RA0_HEIGHT);
    public static final CSSValueImpl VALUE_SRA8_WIDTH = pageSizeValue(CssPageConstants.VALUE_SRA8_WIDTH);
    public static final CSSValueImpl VALUE_SRA8_HEIGHT = pageSizeValue(CssPageConstants.VALUE_SRA8_HEIGHT);
    public static final CSSValueImpl VALUE_SRA7_WIDTH = pageSizeValue(CssPageConstants.VALUE_SRA7_WIDTH);
    public static final CSSValueImpl VALUE_SRA7_HEIGHT = pageSizeValue(CssPageConstants.VALUE_SRA7_HEIGHT);
    public static final CSSValueImpl VALUE_SRA6_WIDTH = pageSizeValue(CssPageConstants.VALUE_SRA6_WIDTH);
    public static final CSSValueImpl VALUE_SRA6_HEIGHT = pageSizeValue(CssPageConstants.VALUE_SRA6_HEIGHT);
    public static final CSSValueImpl VALUE_SRA5_WIDTH = pageSizeValue(CssPageConstants.VALUE_SRA5_WIDTH);
    public static final CSSValueImpl VALUE_SRA5_HEIGHT = pageSizeValue(CssPageConstants.VALUE_SRA5_HEIGHT);
    public static final CSSValueImpl VALUE_SRA4_WIDTH = pageSizeValue(CssPageConstants.VALUE_SRA4_WIDTH);
    public static final CSSValueImpl VALUE_SRA4_HEIGHT = pageSizeValue(CssPageConstants.VALUE_SRA4_HEIGHT);
    public static final CSSValueImpl VALUE_SRA3_WIDTH = pageSizeValue(CssPageConstants.VALUE_SRA3_WIDTH);
    public static final CSSValueImpl VALUE_SRA3_HEIGHT = pageSizeValue(CssPageConstants.VALUE_SRA3_HEIGHT);
    public static final CSSValueImpl VALUE_SRA2_WIDTH = pageSizeValue(CssPageConstants.VALUE_SRA2_WIDTH);
    public static final CSSValueImpl VALUE_SRA2_HEIGHT = pageSizeValue(CssPageConstants.VALUE_SRA2_HEIGHT);
    public static final CSSValueImpl VALUE_SRA1_WIDTH = pageSizeValue(CssPageConstants.VALUE_SRA1_WIDTH);
    public static final CSSValueImpl VALUE_SRA1_HEIGHT = pageSizeValue(CssPageConstants.VALUE_SRA1_HEIGHT);
    public static final CSSValueImpl VALUE_SRA0_WIDTH = pageSizeValue(CssPageConstants.VALUE_SRA0_WIDTH);
    public static final CSSValueImpl VALUE_SRA0_HEIGHT = pageSizeValue(CssPageConstants.VALUE_SRA0_HEIGHT);
    public static final CSSValueImpl VALUE_LETTER_WIDTH = pageSizeValue(CssPageConstants.VALUE_LETTER_WIDTH);
    public static final CSSValueImpl VALUE_LETTER_HEIGHT = pageSizeValue(CssPageConstants.VALUE_LETTER_HEIGHT);
    public static final CSSValueImpl VALUE_LEGAL_WIDTH = pageSizeValue(CssPageConstants.VALUE_LEGAL_WIDTH);
    public static final CSSValueImpl VALUE_LEGAL_HEIGHT = pageSizeValue(CssPageConstants.VALUE_LEGAL_HEIGHT);
    public static final CSSValueImpl VALUE_LEDGER_WIDTH = pageSizeValue(CssPageConstants.VALUE_LEDGER_WIDTH);
    public static final CSSValueImpl VALUE_LEDGER_HEIGHT = pageSizeValue(CssPageConstants.VALUE_LEDGER_HEIGHT);
    public static final CSSValueImpl VALUE_INVOICE_WIDTH = pageSizeValue(CssPageConstants.VALUE_INVOICE_WIDTH);
    public static final CSSValueImpl VALUE_INVOICE_HEIGHT = pageSizeValue(CssPageConstants.VALUE_INVOICE_HEIGHT);
    public static final CSSValueImpl VALUE_EXECUTIVE_WIDTH = pageSizeValue(CssPageConstants.VALUE_EXECUTIVE_WIDTH);
    public static final CSSValueImpl VALUE_EXECUTIVE_HEIGHT = pageSizeValue(CssPageConstants.VALUE_EXECUTIVE_HEIGHT);
    public static final CSSValueImpl VALUE_BROADSHEET_WIDTH = pageSizeValue(CssPageConstants.VALUE_BROADSHEET_WIDTH);
    public static final CSSValueImpl VALUE_BROADSHEET_HEIGHT = pageSizeValue(CssPageConstants.VALUE_BROADSHEET_HEIGHT);

    /**
     * Builds a new CSSOM value from the raw float and unit of a CssPageConstants size, so each
     * public constant above is its own CSSValueImpl instance rather than the CssValueExt it was
     * read from.
     */
    private static CSSValueImpl pageSizeValue(CssValueExt size) {
        return new CSSValueImpl(size.getRawFloatValue(), size.getUnit());
    }

    /** The name of the page, or null. */
    private String ident = null;
    /** The pseudo classes applied to this rule, either as strings or as instances of {@link PseudoClassConditionImpl}. */
    private ArrayList<Object> pseudoPages;

    /** Contains the style values plus the margin rules */
    private CSSMarginOrDeclarationImpl marginOrDeclaration = new CSSMarginOrDeclarationImpl(this);


    /**
     * Shared by both public constructors. It leaves pseudoPages unset, so each of them must fill
     * the list right after delegating here.
     */
    private CSSPageRuleImpl(CSSStyleSheetImpl parentStyleSheet, CSSRule parentRule, String ident) {
        super(parentStyleSheet, parentRule);
        this.ident = ident;
    }

    public CSSPageRuleImpl(CSSStyleSheetImpl parentStyleSheet, CSSRule parentRule, String ident, String pseudoPage) {
        this(parentStyleSheet, parentRule, ident);
        pseudoPages = new ArrayList<Object>();
        // The single pseudo page is normalized with CssValueUtils.addDashToRoPrefix, the same step
        // that setPseudoPages applies to string entries.
        pseudoPages.add(CssValueUtils.addDashToRoPrefix(pseudoPage));
    }

    public CSSPageRuleImpl(CSSStyleSheetImpl parentStyleSheet, CSSRule parentRule, String ident, ArrayList<Object> pseudoPages) {
        this(parentStyleSheet, parentRule, ident);
        // The caller's list is copied rather than kept, so later changes to it do not reach this
        // rule.
        setPseudoPages(pseudoPages);
    }

    public short getType() {
        return 6;
    }

    private StringBuilder appendPageRule(StringBuilder builder, String selector) {
        builder.append("@page");
        if (selector.length() > 0) {
            if (selector.charAt(0) != ':') {
                builder.append(' ');
            }
            builder.append(selector);
        }
        builder.append(" { ");
        marginOrDeclaration.appendCssText(builder);
        builder.append(" }");
        return builder;
    }

    /**
     * Parses the given text and copies the page name and pseudo classes of the result to this rule.
     *
     * @param cssText the text of a page rule
     * @return the rule resulting from cssText
     */
    private CSSPageRuleImpl copyFromCssText(String cssText) {
        // The cast assumes that parseRule yields a page rule. Only the name and pseudo pages are
        // copied here. The declarations stay with the returned rule, so each caller decides
        // whether to take them. If parseRule throws, the two fields assigned after it are left as
        // they were.
        CSSPageRuleImpl rule = (CSSPageRuleImpl) parseRule(cssText, 9);
        ident = rule.ident;
        setPseudoPages(rule.pseudoPages);
        return rule;
    }

    private void setPseudoPages(ArrayList<Object> pseudoPages) {
        // A new list is always allocated, so the argument list is not shared with this rule.
        // String entries are normalized with CssValueUtils.addDashToRoPrefix, while condition
        // objects are added unchanged.
        this.pseudoPages = new ArrayList<Object>();
        for (final Object pseudoPage : pseudoPages) {
            if (pseudoPage instanceof String) {
                final String page = (String) pseudoPage;
                this.pseudoPages.add(CssValueUtils.addDashToRoPrefix(page));
            } else {
                this.pseudoPages.add(pseudoPage);
            }
        }
    }

    void appendCssText(StringBuilder buf) {
        // Serialization starts from getSelectorText, so it reflects ident and pseudoPages as they
        // are at the moment of the call.
        appendPageRule(buf, getSelectorText());
    }

    /**
     * The parsable textual representation of this rule.
     */
    public void setCssText(String cssText) throws DOMException {
        // The reparse replaces the name and pseudo pages before any declaration state is touched.
        CSSPageRuleImpl newPage = copyFromCssText(cssText);
        // The parsed rule's declaration block is taken over and then re-parented to this rule.
        // Without setParentRule, getBaseUrl, which climbs through marginOrDeclaration's parent
        // rule, would reach the throwaway parsed rule instead of this one.
        this.marginOrDeclaration = newPage.marginOrDeclaration;
        this.marginOrDeclaration.setParentRule(this);
        // A single event with this rule as source is fired only after the swap, so listeners see
        // the new declarations.
        fireEvent(new StyleChangeEvent(this, (short) 1, null));
    }

    /**
     * The identification(s) of the page selector for targeting CSS pseudo-classes. If the selector text is empty, then the page rule
     * applies to all pages in the document.
     */
    public String getSelectorText() {
        // With no pseudo pages the selector is just the name. For an unnamed rule it is the empty
        // string, which the class comment describes as applying to all pages.
        if (pseudoPages == null || pseudoPages.isEmpty()) {
            return ident != null ? ident : "";
        } else {
            StringBuilder pagesBuffer = new StringBuilder();
            if (ident != null) {
                pagesBuffer.append(ident);
            }
            // Each pseudo page is appended after the name, with a leading colon added only when
            // the entry lacks one. Conditions contribute their toString form. For example, ident
            // 'toc' with entries 'first' and ':left' gives 'toc:first:left'.
            for (int i = 0; i < pseudoPages.size(); i++) {
                Object pseudoClassSelector = pseudoPages.get(i);
                String pseudoPage;
                if (pseudoClassSelector instanceof PseudoClassConditionImpl) {
                    PseudoClassConditionImpl pseudoPageCondition = (PseudoClassConditionImpl) pseudoClassSelector;
                    pseudoPage = pseudoPageCondition.toString();
                } else {
                    pseudoPage = (String) pseudoClassSelector;
                }
                if (!pseudoPage.startsWith(":")) {
                    pagesBuffer.append(':');
                }
                pagesBuffer.append(pseudoPage);
            }
            return pagesBuffer.toString();
        }
    }

    /**
     * The identification(s) of the page selector for targeting CSS pseudo-classes.
     *
     * @param selectorText the new selector text
     * @throws DOMException
     */
    public void setSelectorText(String selectorText) throws DOMException {
        // The old text is captured first so the event can carry both the old and the new value.
        String selectorTextBefore = getSelectorText();
        StringBuilder selectorRuleBuilder = new StringBuilder();
        // The new selector is wrapped into complete rule text, together with the serialized
        // current declarations, because copyFromCssText parses whole rules.
        selectorRuleBuilder = appendPageRule(selectorRuleBuilder, selectorText);
        String selectorRuleString = selectorRuleBuilder.toString();
        // Only the name and pseudo pages are taken from the reparse. Unlike setCssText, the
        // existing marginOrDeclaration is kept, so declarations and margin rules survive a
        // selector change.
        copyFromCssText(selectorRuleString);
        fireEvent(new StyleChangeEvent(this, SELECTOR_TEXT_PROPERTY, selectorTextBefore, getSelectorText()));
    }

    /**
     * The declaration-block of this rule.
     */
    public CSSStyleDeclaration getStyle() {
        // Returns the live block that also carries the margin rules, so changes made through it
        // affect this rule.
        return marginOrDeclaration;
    }

    protected void setIdent(String ident) {
        // Only the name changes here; pseudo pages and declarations stay as they were.
        String identBefore = this.ident;
        this.ident = ident;
        fireEvent(new StyleChangeEvent(this, IDENT_PROPERTY, identBefore, this.ident));
    }

    protected void setPseudoPage(String pseudoPage) {
        // The old value is recorded as the list's toString, so listeners receive text such as
        // '[first, left]' rather than a selector. Every previous entry, conditions included, is
        // then replaced by the single normalized string.
        String oldPseudoPage = pseudoPages.toString();
        pseudoPages.clear();
        pseudoPages.add(CssValueUtils.addDashToRoPrefix(pseudoPage));
        fireEvent(new StyleChangeEvent(this, PSEUDO_PAGE_PROPERTY, oldPseudoPage, pseudoPages.toString()));
    }

    public void addMarginRule(CSSMarginRuleImpl marginRule) {
        marginOrDeclaration.addMarginRule(marginRule);
        // The event's source is the margin rule, with the declaration block as the related node.
        fireEvent(new StyleChangeEvent(marginRule, (short) 4, marginOrDeclaration));
    }

    public void removeMarginRule(CSSMarginRuleImpl marginRule) {
        // When the margin rule is not held, nothing happens and no event is fired. Otherwise one
        // event is fired before the removal and another after it.
        if (marginOrDeclaration.hasMarginRule(marginRule)) {
            fireEvent(new StyleChangeEvent(marginRule, (short) 8, marginOrDeclaration));
            marginOrDeclaration.removeMarginRule(marginRule);
            fireEvent(new StyleChangeEvent(marginRule, (short) 9, marginOrDeclaration));
        }
    }

    public CSSMarginRuleImpl[] getMarginRules(String marginAtKeyword) {
        return marginOrDeclaration.getMarginRules(marginAtKeyword);
    }

    @HideFromJs
    public SpecificityImpl getSelectorSpecificity() {
        // Specificity is summed from the selector parts. A page name adds SPECIFICITY_A and a
        // condition object adds its own specificity. The strings left, right, recto and verso add
        // SPECIFICITY_C, while first, blank and -ro-last add SPECIFICITY_B. For example,
        // 'toc:first:left' adds A, B and C. The string switch is case-sensitive, and any other
        // string adds nothing.
        SpecificityBuilder selectorSpecificity = new SpecificityBuilder();
        if (ident != null) {
            selectorSpecificity.add(SpecificityImpl.SPECIFICITY_A);
        }
        for (int i = 0; i < pseudoPages.size(); i++) {
            Object pseudoClassSelector = pseudoPages.get(i);
            if (pseudoClassSelector instanceof PseudoClassConditionImpl) {
                PseudoClassConditionImpl pseudoPageCondition = (PseudoClassConditionImpl) pseudoClassSelector;
                selectorSpecificity.add(pseudoPageCondition.getSpecificity());
            } else {
                String pseudoPageName = (String) pseudoClassSelector;
                if (pseudoPageName != null) {
                    switch (pseudoPageName) {
                        case "left":
                        case "right":
                        case "recto":
                        case "verso":
                            selectorSpecificity.add(SpecificityImpl.SPECIFICITY_C);
                            break;
                        case "first":
                        case "blank":
                        case "-ro-last":
                            selectorSpecificity.add(SpecificityImpl.SPECIFICITY_B);
                            break;
                    }
                }
            }
        }
        // The declaration block's style priority is folded in last, and only when the block is a
        // CSSStyleDeclarationImpl.
        CSSStyleDeclaration style = getStyle();
        if (style instanceof CSSStyleDeclarationImpl) {
            selectorSpecificity.addPriority(((CSSStyleDeclarationImpl) style).getStylePriority());
        }
        return selectorSpecificity.toSpecificity();
    }

    @Override
    public AbstractCSSNode getFirstChild() {
        // The declaration block, which also holds the margin rules, serves as this rule's first
        // child when the CSS node tree is walked.
        return marginOrDeclaration;
    }

    /**
     * Merges this rule's declarations and margin rules, with its specificity, into the page
     * styles: page name (DEFAULT_PAGE_NAME for a rule without one) to pseudo pages (e.g. "first",
     * or "first:left" for several; null for none) to the computed style. A disabled rule adds
     * nothing.
     */
    @Override
    public Map getPageStyles(Map pageStyles) {
        // A disabled rule returns the argument unchanged, even when it is null.
        if (getDisabled()) {
            return pageStyles;
        }
        // Unnamed rules are filed under DEFAULT_PAGE_NAME, so all of them share one entry in the
        // outer map.
        String name = (ident != null) ? ident : CssPageConstants.DEFAULT_PAGE_NAME;
        String pseudoPage = null;
        if (pseudoPages != null) {
            // Null entries are skipped and the rest are joined in list order, so 'left' followed
            // by 'first' yields the key 'left:first', which differs from 'first:left'. Conditions
            // contribute their toString form, and no leading colon is added. An empty or null list
            // leaves the key null, which HashMap accepts.
            for (Object page : pseudoPages) {
                if (page != null) {
                    pseudoPage = (pseudoPage == null) ? String.valueOf(page) : pseudoPage + ":" + page;
                }
            }
        }
        // A null map is allowed; a new one is created and returned, so callers must use the return
        // value.
        if (pageStyles == null) {
            pageStyles = new HashMap(2);
        }
        Map pseudoPageMap = (Map) pageStyles.get(name);
        if (pseudoPageMap == null) {
            pseudoPageMap = new HashMap(2);
            pageStyles.put(name, pseudoPageMap);
        }
        // Both map levels and the computed style are created on first use. Rules with the same
        // name and pseudo page key therefore merge into one style object, each bringing its own
        // specificity and base URL.
        ComputedCSSMarginOrDeclarationImpl style = (ComputedCSSMarginOrDeclarationImpl) pseudoPageMap.get(pseudoPage);
        if (style == null) {
            style = new ComputedCSSMarginOrDeclarationImpl();
            pseudoPageMap.put(pseudoPage, style);
        }
        // Specificity is recomputed on every call from the current name, pseudo pages and style
        // priority.
        style.mergePropertiesAndMargins(marginOrDeclaration, getSelectorSpecificity(), getBaseUrl());
        return pageStyles;
    }

    public String getBaseUrl() {
        // Walks from the declaration block to its parent rule and then to that rule's style sheet.
        // After setCssText the parent rule is this rule again.
        return marginOrDeclaration.getParentRule().getParentStyleSheet().getHref();
    }

    /**
     * @param absolutePage  the absolute page (e.g. in the content flow)
     * @param parameterized the relative page description
     * @param isLeft        whether the page is a left page
     * @param isVerso       whether the page is a verso page
     * @param isBlank       whether the page is blank
     * @param valueFactory  the value factory for the resulting declarations
     * @return null if this rule does not match the page
     */
    @HideFromJs
    public PageDeclarations getStyleForPage(int absolutePage, Parameterized parameterized, boolean isLeft, boolean isVerso, boolean isBlank, ValueFactoryImpl valueFactory) {
        // first check the name
        if (checkPageName(parameterized.getName())) {
            // check pseudo classes
            final boolean matching = checkPseudoClasses(absolutePage, isLeft, isVerso, isBlank, parameterized);
            // A new PageDeclarations is built on every match. It wraps the live declaration block
            // together with the side flags and the value factory.
            if (matching) {
                PageDeclarations pageDeclarations = new PageDeclarations(marginOrDeclaration, isLeft, isVerso, valueFactory);
                return pageDeclarations;
            }
        }
        // otherwise:
        return null;
    }

    public boolean hasPseudoClass(String pseudoClass) {
        // Comparison ignores case and uses a condition's getValue, whereas getSelectorText uses
        // its toString.
        Iterator<Object> itPseudoPages = pseudoPages.iterator();
        while (itPseudoPages.hasNext()) {
            Object next = itPseudoPages.next();
            String thisPseudoPage;
            if (next instanceof PseudoClassConditionImpl) {
                thisPseudoPage = ((PseudoClassConditionImpl) next).getValue();
            } else {
                thisPseudoPage = (String) next;
            }
            if (pseudoClass.equalsIgnoreCase(thisPseudoPage)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the given page name matches this page rule.
     * Page rules without a page name match all pages. Page rules named explicitly with the default page name
     * match no page. Other page rules match only for pages that have exactly this page name.
     *
     * @param pageName the page name or null for the default page name
     * @return true if this page rule matches
     */
    @HideFromJs
    public boolean checkPageName(String pageName) {
        // Checked first, so a rule explicitly named with the default name is rejected before the
        // fallback below could make it match.
        if (CssPageConstants.DEFAULT_PAGE_NAME.equals(ident)) {
            return false;
        }
        String eqPageName = ident != null ? ident : CssPageConstants.DEFAULT_PAGE_NAME;
        String eqActualPageName = pageName != null ? pageName : CssPageConstants.DEFAULT_PAGE_NAME;
        // For an unnamed rule, eqPageName is the DEFAULT_PAGE_NAME constant itself, so the
        // identity test passes for any page. Otherwise the names must be equal. For example, rule
        // 'toc' matches page 'toc' but not a page with a null name, because a null name is mapped
        // to DEFAULT_PAGE_NAME.
        return (CssPageConstants.DEFAULT_PAGE_NAME == eqPageName) || (eqPageName.equals(eqActualPageName));
    }

    /**
     * Check if the given parameters match the pseudo classes of this page rule.
     *
     * @param absolutePage  the absolute page number
     * @param isLeft        whether the page is a left page
     * @param isVerso       whether the page is a verso page
     * @param isBlank       whether the page is blank
     * @param parameterized the relative page description
     * @return true if the parameters match the pseudo classes
     */
    @HideFromJs
    public boolean checkPseudoClasses(int absolutePage, boolean isLeft, boolean isVerso, boolean isBlank, Parameterized parameterized) {
        boolean result = true;
        // Every pseudo class must hold, and the loop stops at the first one that fails. An empty
        // list matches every page.
        for (int j = 0; result && j < pseudoPages.size(); j++) {
            String pseudoClass = null;
            final Object pseudoClassObj = pseudoPages.get(j);
            PseudoClassConditionImpl cond = null;
            if (pseudoClassObj instanceof PseudoClassConditionImpl) {
                cond = (PseudoClassConditionImpl) pseudoClassObj;
                pseudoClass = cond.getValue();
            } else {
                pseudoClass = (String) pseudoClassObj;
            }
            // Null entries are skipped and do not affect the result. Names compare
            // case-insensitively, and an unknown name makes the rule fail. For example, 'first'
            // plus 'left' on absolute page 1 with isLeft false passes 'first' and then fails on
            // 'left'.
            if (pseudoClass != null) {
                if ("first".equalsIgnoreCase(pseudoClass)) {
                    result = result && absolutePage == 1;
                } else if ("blank".equalsIgnoreCase(pseudoClass)) {
                    result = result && isBlank;
                } else if ("left".equalsIgnoreCase(pseudoClass)) {
                    result = result && isLeft;
                } else if ("right".equalsIgnoreCase(pseudoClass)) {
                    result = result && !isLeft;
                } else if ("recto".equalsIgnoreCase(pseudoClass)) {
                    result = result && !isVerso;
                } else if ("verso".equalsIgnoreCase(pseudoClass)) {
                    result = result && isVerso;
                } else if ("-ro-nth".equalsIgnoreCase(pseudoClass)) {
                    // An -ro-nth entry can match only when it is a condition object, since
                    // coversPage is called on the condition. A plain string of that name fails.
                    result = result && cond != null && cond.coversPage(absolutePage, parameterized);
                } else if ("-ro-last".equalsIgnoreCase(pseudoClass)) {
                    // -ro-last depends only on whether the page description is repeatable, not on
                    // absolutePage.
                    result = result && parameterized.isRepeatable();
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * @return e.g. '@page :blank' or '@page name:left'
     */
    @HideFromJs
    public String getHead() {
        // Uses the same spacing rule as appendPageRule: a space follows '@page' only when the
        // selector is non-empty and does not start with a colon.
        String selector = getSelectorText();
        return "@page" + (selector.length() > 0 && selector.charAt(0) != ':' ? " " : "") + selector;
    }
}
