/*
 * Models a CSS @page rule: an optional page identifier, an optional pseudo page, and one
 * margin-or-declaration block that holds the page properties and margin rules. Text goes out
 * through buildCssText, which prefixes "@page" to the selector from getSelectorText. Text comes
 * back in through parseCssText, which re-parses a full rule and copies its identifier and pseudo
 * page into this instance. The rule does not change element styles. Instead, getPageStyles merges
 * its declarations into a nested map keyed first by page name, then by pseudo page, weighted by
 * computeSpecificity. Each setter reports its change through fireEvent with a StyleChangeEvent.
 */
package com.dallator.css.dom;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.MediaAcceptor;
import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.css.parser.selectors.SpecificityImpl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.e.b_2;
import org.w3c.dom.e.d;
import org.w3c.dom.e.q;

/**
 * Holds mutable selector state (ident, pseudoPage) and a replaceable declaration block; setCssText
 * is the only shown code that swaps the block itself.
 */
public class CSSPageRuleImpl extends AbstractCSSRule implements CSSObject, q, Serializable {

    /**
     * The pseudo page names compared in computeSpecificity. The comparison ignores case, so
     * ":FIRST" and ":first" get the same weight.
     */
    public static final String FIRST_PAGE_CLASS = "first";

    public static final String LEFT_PAGE_CLASS = "left";

    public static final String RIGHT_PAGE_CLASS = "right";

    /**
     * Fixed serialization id, so Java serialization accepts streams written by builds whose
     * computed id would otherwise differ.
     */
    private static final long serialVersionUID = -3069297578928630875L;

    // Constants --------------------------------------------------------------

    /**
     * The name of the default page.
     */
    public static final String DEFAULT_PAGE_NAME = ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE.getPropertyValueSimple("page");

    /*
     * Lengths used to build paper sizes.
     */
    private static final CSSValueImpl SIZE_26_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 26));
    /**
     * Millimetre lengths, built once at class initialisation and shared by every rule. Each is a
     * single-length CSSValueImpl created with a null previous lexical unit.
     */
    private static final CSSValueImpl SIZE_37_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 37));
    private static final CSSValueImpl SIZE_52_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 52));
    private static final CSSValueImpl SIZE_74_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 74));
    private static final CSSValueImpl SIZE_105_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 105));
    private static final CSSValueImpl SIZE_148_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 148));
    private static final CSSValueImpl SIZE_210_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 210));
    private static final CSSValueImpl SIZE_297_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 297));
    private static final CSSValueImpl SIZE_420_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 420));
    private static final CSSValueImpl SIZE_594_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 594));
    private static final CSSValueImpl SIZE_841_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 841));
    private static final CSSValueImpl SIZE_1189_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 1189));
    private static final CSSValueImpl SIZE_31_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 31));
    private static final CSSValueImpl SIZE_44_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 44));
    private static final CSSValueImpl SIZE_62_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 62));
    private static final CSSValueImpl SIZE_88_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 88));
    private static final CSSValueImpl SIZE_125_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 125));
    private static final CSSValueImpl SIZE_176_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 176));
    private static final CSSValueImpl SIZE_250_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 250));
    private static final CSSValueImpl SIZE_353_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 353));
    private static final CSSValueImpl SIZE_500_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 500));
    private static final CSSValueImpl SIZE_707_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 707));
    private static final CSSValueImpl SIZE_1000_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 1000));
    private static final CSSValueImpl SIZE_28_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 28));
    private static final CSSValueImpl SIZE_40_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 40));
    private static final CSSValueImpl SIZE_57_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 57));
    private static final CSSValueImpl SIZE_81_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 81));
    private static final CSSValueImpl SIZE_114_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 114));
    private static final CSSValueImpl SIZE_162_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 162));
    private static final CSSValueImpl SIZE_229_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 229));
    private static final CSSValueImpl SIZE_324_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 324));
    private static final CSSValueImpl SIZE_458_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 458));
    private static final CSSValueImpl SIZE_648_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 648));
    private static final CSSValueImpl SIZE_917_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 917));
    private static final CSSValueImpl SIZE_53_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 53));
    private static final CSSValueImpl SIZE_76_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 76));
    private static final CSSValueImpl SIZE_107_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 107));
    private static final CSSValueImpl SIZE_152_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 152));
    private static final CSSValueImpl SIZE_215_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 215));
    private static final CSSValueImpl SIZE_305_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 305));
    private static final CSSValueImpl SIZE_430_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 430));
    private static final CSSValueImpl SIZE_610_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 610));
    private static final CSSValueImpl SIZE_860_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 860));
    private static final CSSValueImpl SIZE_1220_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 1220));
    private static final CSSValueImpl SIZE_56_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 56));
    private static final CSSValueImpl SIZE_80_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 80));
    private static final CSSValueImpl SIZE_112_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 112));
    private static final CSSValueImpl SIZE_160_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 160));
    private static final CSSValueImpl SIZE_225_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 225));
    private static final CSSValueImpl SIZE_320_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 320));
    private static final CSSValueImpl SIZE_450_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 450));
    private static final CSSValueImpl SIZE_640_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 640));
    private static final CSSValueImpl SIZE_900_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 900));
    private static final CSSValueImpl SIZE_1280_MM = new CSSValueImpl (LexicalUnitImpl.createMillimeter(null, 1280));
    /**
     * Inch lengths are passed as float, so fractional sizes such as 5.5 and 7.25 are kept exactly,
     * since both are representable in binary.
     */
    private static final CSSValueImpl SIZE_5_5_INCH = new CSSValueImpl (LexicalUnitImpl.createInch(null, (float) 5.5));
    private static final CSSValueImpl SIZE_7_25_INCH = new CSSValueImpl (LexicalUnitImpl.createInch(null, (float) 7.25));
    private static final CSSValueImpl SIZE_8_5_INCH = new CSSValueImpl (LexicalUnitImpl.createInch(null, (float) 8.5));
    private static final CSSValueImpl SIZE_10_5_INCH = new CSSValueImpl (LexicalUnitImpl.createInch(null, (float) 10.5));
    private static final CSSValueImpl SIZE_11_INCH = new CSSValueImpl (LexicalUnitImpl.createInch(null, (float) 11));
    private static final CSSValueImpl SIZE_14_INCH = new CSSValueImpl (LexicalUnitImpl.createInch(null, (float) 14));
    private static final CSSValueImpl SIZE_17_INCH = new CSSValueImpl (LexicalUnitImpl.createInch(null, (float) 17));
    private static final CSSValueImpl SIZE_22_INCH = new CSSValueImpl (LexicalUnitImpl.createInch(null, (float) 22));

    // Aliases ------------------------------------------------------------

    static final CSSValueImpl SIZE_26_MM_ALIAS = SIZE_26_MM;

    /**
     * Every alias below is assigned the same object as its base constant, not a copy, so
     * SIZE_37_MM_ALIAS_1 == SIZE_37_MM_ALIAS_2 == SIZE_37_MM by identity. Anything done to one
     * shared value is seen through all of its names.
     */
    static final CSSValueImpl SIZE_37_MM_ALIAS_1 = SIZE_37_MM;

    static final CSSValueImpl SIZE_37_MM_ALIAS_2 = SIZE_37_MM;

    static final CSSValueImpl SIZE_52_MM_ALIAS_1 = SIZE_52_MM;

    static final CSSValueImpl SIZE_52_MM_ALIAS_2 = SIZE_52_MM;

    static final CSSValueImpl SIZE_74_MM_ALIAS_1 = SIZE_74_MM;

    static final CSSValueImpl SIZE_74_MM_ALIAS_2 = SIZE_74_MM;

    static final CSSValueImpl SIZE_105_MM_ALIAS_1 = SIZE_105_MM;

    static final CSSValueImpl SIZE_105_MM_ALIAS_2 = SIZE_105_MM;

    static final CSSValueImpl SIZE_148_MM_ALIAS_1 = SIZE_148_MM;

    static final CSSValueImpl SIZE_148_MM_ALIAS_2 = SIZE_148_MM;

    static final CSSValueImpl SIZE_210_MM_ALIAS_1 = SIZE_210_MM;

    static final CSSValueImpl SIZE_210_MM_ALIAS_2 = SIZE_210_MM;

    static final CSSValueImpl SIZE_297_MM_ALIAS_1 = SIZE_297_MM;

    static final CSSValueImpl SIZE_297_MM_ALIAS_2 = SIZE_297_MM;

    static final CSSValueImpl SIZE_420_MM_ALIAS_1 = SIZE_420_MM;

    static final CSSValueImpl SIZE_420_MM_ALIAS_2 = SIZE_420_MM;

    static final CSSValueImpl SIZE_594_MM_ALIAS_1 = SIZE_594_MM;

    static final CSSValueImpl SIZE_594_MM_ALIAS_2 = SIZE_594_MM;

    static final CSSValueImpl SIZE_841_MM_ALIAS_1 = SIZE_841_MM;

    static final CSSValueImpl SIZE_841_MM_ALIAS_2 = SIZE_841_MM;

    static final CSSValueImpl SIZE_1189_MM_ALIAS = SIZE_1189_MM;

    static final CSSValueImpl SIZE_31_MM_ALIAS = SIZE_31_MM;

    static final CSSValueImpl SIZE_44_MM_ALIAS_1 = SIZE_44_MM;

    static final CSSValueImpl SIZE_44_MM_ALIAS_2 = SIZE_44_MM;

    static final CSSValueImpl SIZE_62_MM_ALIAS_1 = SIZE_62_MM;

    static final CSSValueImpl SIZE_62_MM_ALIAS_2 = SIZE_62_MM;

    static final CSSValueImpl SIZE_88_MM_ALIAS_1 = SIZE_88_MM;

    static final CSSValueImpl SIZE_88_MM_ALIAS_2 = SIZE_88_MM;

    static final CSSValueImpl SIZE_125_MM_ALIAS_1 = SIZE_125_MM;

    static final CSSValueImpl SIZE_125_MM_ALIAS_2 = SIZE_125_MM;

    static final CSSValueImpl SIZE_176_MM_ALIAS_1 = SIZE_176_MM;

    static final CSSValueImpl SIZE_176_MM_ALIAS_2 = SIZE_176_MM;

    static final CSSValueImpl SIZE_250_MM_ALIAS_1 = SIZE_250_MM;

    static final CSSValueImpl SIZE_250_MM_ALIAS_2 = SIZE_250_MM;

    static final CSSValueImpl SIZE_353_MM_ALIAS_1 = SIZE_353_MM;

    static final CSSValueImpl SIZE_353_MM_ALIAS_2 = SIZE_353_MM;

    static final CSSValueImpl SIZE_500_MM_ALIAS_1 = SIZE_500_MM;

    static final CSSValueImpl SIZE_500_MM_ALIAS_2 = SIZE_500_MM;

    static final CSSValueImpl SIZE_707_MM_ALIAS_1 = SIZE_707_MM;

    static final CSSValueImpl SIZE_707_MM_ALIAS_2 = SIZE_707_MM;

    static final CSSValueImpl SIZE_1000_MM_ALIAS = SIZE_1000_MM;

    static final CSSValueImpl SIZE_28_MM_ALIAS = SIZE_28_MM;

    static final CSSValueImpl SIZE_40_MM_ALIAS_1 = SIZE_40_MM;

    static final CSSValueImpl SIZE_40_MM_ALIAS_2 = SIZE_40_MM;

    static final CSSValueImpl SIZE_57_MM_ALIAS_1 = SIZE_57_MM;

    static final CSSValueImpl SIZE_57_MM_ALIAS_2 = SIZE_57_MM;

    static final CSSValueImpl SIZE_81_MM_ALIAS_1 = SIZE_81_MM;

    static final CSSValueImpl SIZE_81_MM_ALIAS_2 = SIZE_81_MM;

    static final CSSValueImpl SIZE_114_MM_ALIAS_1 = SIZE_114_MM;

    static final CSSValueImpl SIZE_114_MM_ALIAS_2 = SIZE_114_MM;

    static final CSSValueImpl SIZE_162_MM_ALIAS_1 = SIZE_162_MM;

    static final CSSValueImpl SIZE_162_MM_ALIAS_2 = SIZE_162_MM;

    static final CSSValueImpl SIZE_229_MM_ALIAS_1 = SIZE_229_MM;

    static final CSSValueImpl SIZE_229_MM_ALIAS_2 = SIZE_229_MM;

    static final CSSValueImpl SIZE_324_MM_ALIAS_1 = SIZE_324_MM;

    static final CSSValueImpl SIZE_324_MM_ALIAS_2 = SIZE_324_MM;

    static final CSSValueImpl SIZE_458_MM_ALIAS_1 = SIZE_458_MM;

    static final CSSValueImpl SIZE_458_MM_ALIAS_2 = SIZE_458_MM;

    static final CSSValueImpl SIZE_648_MM_ALIAS_1 = SIZE_648_MM;

    static final CSSValueImpl SIZE_648_MM_ALIAS_2 = SIZE_648_MM;

    static final CSSValueImpl SIZE_917_MM_ALIAS = SIZE_917_MM;

    static final CSSValueImpl SIZE_53_MM_ALIAS = SIZE_53_MM;

    static final CSSValueImpl SIZE_76_MM_ALIAS_1 = SIZE_76_MM;

    static final CSSValueImpl SIZE_76_MM_ALIAS_2 = SIZE_76_MM;

    static final CSSValueImpl SIZE_107_MM_ALIAS_1 = SIZE_107_MM;

    static final CSSValueImpl SIZE_107_MM_ALIAS_2 = SIZE_107_MM;

    static final CSSValueImpl SIZE_152_MM_ALIAS_1 = SIZE_152_MM;

    static final CSSValueImpl SIZE_152_MM_ALIAS_2 = SIZE_152_MM;

    static final CSSValueImpl SIZE_215_MM_ALIAS_1 = SIZE_215_MM;

    static final CSSValueImpl SIZE_215_MM_ALIAS_2 = SIZE_215_MM;

    static final CSSValueImpl SIZE_305_MM_ALIAS_1 = SIZE_305_MM;

    static final CSSValueImpl SIZE_305_MM_ALIAS_2 = SIZE_305_MM;

    static final CSSValueImpl SIZE_430_MM_ALIAS_1 = SIZE_430_MM;

    static final CSSValueImpl SIZE_430_MM_ALIAS_2 = SIZE_430_MM;

    static final CSSValueImpl SIZE_610_MM_ALIAS_1 = SIZE_610_MM;

    static final CSSValueImpl SIZE_610_MM_ALIAS_2 = SIZE_610_MM;

    static final CSSValueImpl SIZE_860_MM_ALIAS_1 = SIZE_860_MM;

    static final CSSValueImpl SIZE_860_MM_ALIAS_2 = SIZE_860_MM;

    static final CSSValueImpl SIZE_1220_MM_ALIAS = SIZE_1220_MM;

    static final CSSValueImpl SIZE_56_MM_ALIAS = SIZE_56_MM;

    static final CSSValueImpl SIZE_80_MM_ALIAS_1 = SIZE_80_MM;

    static final CSSValueImpl SIZE_80_MM_ALIAS_2 = SIZE_80_MM;

    static final CSSValueImpl SIZE_112_MM_ALIAS_1 = SIZE_112_MM;

    static final CSSValueImpl SIZE_112_MM_ALIAS_2 = SIZE_112_MM;

    static final CSSValueImpl SIZE_160_MM_ALIAS_1 = SIZE_160_MM;

    static final CSSValueImpl SIZE_160_MM_ALIAS_2 = SIZE_160_MM;

    static final CSSValueImpl SIZE_225_MM_ALIAS_1 = SIZE_225_MM;

    static final CSSValueImpl SIZE_225_MM_ALIAS_2 = SIZE_225_MM;

    static final CSSValueImpl SIZE_320_MM_ALIAS_1 = SIZE_320_MM;

    static final CSSValueImpl SIZE_320_MM_ALIAS_2 = SIZE_320_MM;

    static final CSSValueImpl SIZE_450_MM_ALIAS_1 = SIZE_450_MM;

    static final CSSValueImpl SIZE_450_MM_ALIAS_2 = SIZE_450_MM;

    static final CSSValueImpl SIZE_640_MM_ALIAS_1 = SIZE_640_MM;

    static final CSSValueImpl SIZE_640_MM_ALIAS_2 = SIZE_640_MM;

    static final CSSValueImpl SIZE_900_MM_ALIAS_1 = SIZE_900_MM;

    static final CSSValueImpl SIZE_900_MM_ALIAS_2 = SIZE_900_MM;

    static final CSSValueImpl SIZE_1280_MM_ALIAS = SIZE_1280_MM;

    /**
     * The inch aliases follow the same identity rule. SIZE_8_5_INCH_ALIAS_1, _2 and _3 are all the
     * single SIZE_8_5_INCH instance.
     */
    static final CSSValueImpl SIZE_8_5_INCH_ALIAS_1 = SIZE_8_5_INCH;

    static final CSSValueImpl SIZE_11_INCH_ALIAS_1 = SIZE_11_INCH;

    static final CSSValueImpl SIZE_8_5_INCH_ALIAS_2 = SIZE_8_5_INCH;

    static final CSSValueImpl SIZE_14_INCH_ALIAS = SIZE_14_INCH;

    static final CSSValueImpl SIZE_11_INCH_ALIAS_2 = SIZE_11_INCH;

    static final CSSValueImpl SIZE_17_INCH_ALIAS_1 = SIZE_17_INCH;

    static final CSSValueImpl SIZE_5_5_INCH_ALIAS = SIZE_5_5_INCH;

    static final CSSValueImpl SIZE_8_5_INCH_ALIAS_3 = SIZE_8_5_INCH;

    static final CSSValueImpl SIZE_7_25_INCH_ALIAS = SIZE_7_25_INCH;

    static final CSSValueImpl SIZE_10_5_INCH_ALIAS = SIZE_10_5_INCH;

    static final CSSValueImpl SIZE_17_INCH_ALIAS_2 = SIZE_17_INCH;

    static final CSSValueImpl SIZE_22_INCH_ALIAS = SIZE_22_INCH;

    /**
     * A4 paper size as CSSValue
     */
    public static final CSSValueImpl SIZE_A4 = new CSSValueImpl (SIZE_210_MM_ALIAS_2, SIZE_297_MM_ALIAS_1);

    /**
     * Letter paper size as CSSValue
     */
    public static final CSSValueImpl SIZE_LETTER = new CSSValueImpl (SIZE_8_5_INCH_ALIAS_1, SIZE_11_INCH_ALIAS_1);

    // Class Properties --------------------------------------------------

    /**
     * Property name reported when the page identifier changes.
     */
    private static final String IDENT_PROPERTY = "_ident";

    /**
     * Property name reported when the pseudo page changes.
     */
    private static final String PSEUDO_PAGE_PROPERTY = "_pseudoPage";

    /**
     * Property name carried by the event from setSelectorText, together with the old and new
     * selector strings.
     */
    private static final String SELECTOR_TEXT_PROPERTY = "selectorText";

    /**
     * Null means the rule names no page. getSelectorText then omits it, and getPageStyles files
     * the rule under DEFAULT_PAGE_NAME.
     */
    private String ident = null;

    /**
     * Null means no pseudo page. The selector then has no colon part, and getPageStyles uses null
     * itself as the inner map key, which HashMap permits.
     */
    private String pseudoPage = null;
    
    // Attributes ---------------------------------------------------------

    private CSSMarginOrDeclarationImpl marginDeclaration = new CSSMarginOrDeclarationImpl(this);

    /**
     * Creates a page rule with the given page identifier and pseudo page.
     */
    public CSSPageRuleImpl(CSSStyleSheetImpl parentStyleSheet, b_2 parentRule, String ident, String pseudoPage) {
        // The parent style sheet and parent rule go to AbstractCSSRule. The selector parts are
        // stored as given, with no validation or case change.
        super(parentStyleSheet, parentRule);
        this.ident = ident;
        this.pseudoPage = pseudoPage;
    }

    /**
     * Returns the type of this rule.
     */
    @Override
	public short getType() {
        // A fixed rule type code, identical for every instance regardless of selector or contents.
        return 6;
    }

    private StringBuffer buildCssText(StringBuffer s, String selector) {
        s.append("@page");
        if (selector.length() > 0) {
            if (selector.charAt(0) != ':')
                s.append(' ');
            s.append(selector);
        }
        s.append(" { ");
        marginDeclaration.appendCssText(s);
        s.append(" }");
        return s;
    }

    private CSSPageRuleImpl parseCssText(String s) {
        // The cast assumes the parsed text yields a page rule. Only ident and pseudoPage are
        // copied here; the parsed rule's declaration block is returned to the caller, which
        // decides whether to keep it.
        CSSPageRuleImpl newPageRule = (CSSPageRuleImpl) parseRuleText(s, 9);
        ident = newPageRule.ident;
        pseudoPage = newPageRule.pseudoPage;
        return newPageRule;
    }

    /**
     * Serialises the current selector and declarations into the caller's buffer, so an enclosing
     * sheet can append many rules to one buffer.
     */
    void appendCssText(StringBuffer s) {
        buildCssText(s, getSelectorText());
    }

    /**
     * Parses the given CSS text and takes over its selector and declarations.
     *
     * @param cssText The new CSS text of this rule.
     */
    @Override
	public void setCssText(String cssText) throws DOMException {
        // Takes the selector through parseCssText and also adopts the freshly parsed declaration
        // block, replacing the old one entirely. The single event is fired only after both
        // updates, so listeners see the new state.
        marginDeclaration = parseCssText(cssText).marginDeclaration;
        fireEvent(new StyleChangeEvent(this, (short) 1, null));
    }

    /**
     * Gets the selectorText of this page style.
     */
    public String getSelectorText() {
        // Worked cases: ident "cover" with no pseudo page gives "cover"; both null give ""; pseudo
        // page "first" alone gives ":first"; both set, "cover" and "left", give "cover:left".
        if (pseudoPage == null) {
            return (ident != null) ? ident : "";
        }
        else {
            StringBuffer result = new StringBuffer();
            if (ident != null) {
                result.append(ident);
            }
            return result.append(':').append(pseudoPage).toString();
        }
    }

    /**
     * Sets the selectorText.
     */
    public void setSelectorText(String selectorText) throws DOMException {
        // The old text must be read before parsing, because parseCssText overwrites ident and
        // pseudoPage.
        String val = getSelectorText();
        // Builds a complete rule from the new selector plus the current declarations and re-parses
        // it, so only the selector parts change. The declaration block parsed along with it is
        // discarded here, unlike in setCssText.
        parseCssText(buildCssText(new StringBuffer(), selectorText).toString());
        fireEvent(new StyleChangeEvent(this, SELECTOR_TEXT_PROPERTY, val, getSelectorText()));
    }

    /**
     * This method returns the style declarations for this page rule.
     */
    @Override
	public d getStyle() {
        // Returns the live block, not a copy, so edits through it change this rule directly.
        return marginDeclaration;
    }

    protected void setIdent(String ident) {
        // The previous value is captured before assignment, so the event carries both old and new
        // values; the new value may be null.
        String val = this.ident;
        this.ident = ident;
        fireEvent(new StyleChangeEvent(this, IDENT_PROPERTY, val, this.ident));
    }

    protected void setPseudoPage(String pseudoPage) {
        // Same old-then-new capture as setIdent, reported under PSEUDO_PAGE_PROPERTY.
        String val = this.pseudoPage;
        this.pseudoPage = pseudoPage;
        fireEvent(new StyleChangeEvent(this, PSEUDO_PAGE_PROPERTY, val, this.pseudoPage));
    }

    @Override
	public void addMarginRule(CSSMarginRuleImpl marginRule) {
        // The margin rule is stored by the declaration block. The event names the margin rule as
        // its source and passes the block as its value.
        marginDeclaration.addMarginRule(marginRule);
        fireEvent(new StyleChangeEvent(marginRule, (short) 4, marginDeclaration));
    }

    @Override
	public CSSMarginRuleImpl getMarginRule(String type) {
        // Lookup is delegated to the declaration block. How an unknown type is answered depends on
        // that block.
        return marginDeclaration.getMarginRule(type);
    }

    /**
     * Page rules only contribute through getPageStyles, so element style computation passes
     * through this rule unchanged.
     */
    @Override
	public ComputedCSSStyleDeclaration getStyle(ComputedCSSStyleDeclaration parentStyle, Element element,
                                                PseudoClassCombination pseudoElements,
                                                CSSConfiguration configuration,
                                                MediaAcceptor mediaAcceptor,
                                                String inheritableMediaName) {
        // A page rule is not applied to element styles
        return parentStyle;
    }

    @Override
	public CSSNonOMRuleListImpl getApplyingRules(CSSNonOMRuleListImpl result, CSSConfiguration configuration, MediaAcceptor mediaAcceptor) {
        // A disabled rule contributes nothing, and the incoming list, possibly null, is returned
        // as is.
        if (getDisabled()) {
            return result;
        }
        if (result == null) {
            // A null list is replaced by a new one seeded with this rule. Otherwise the rule is
            // appended to the caller's list, which is returned so calls can be chained across
            // rules.
            return new CSSNonOMRuleListImpl(this);
        }
        else {
            result.add(this);
            return result;
        }
    }

    private SpecificityImpl computeSpecificity() {
        // Weights are added per selector part. A named page adds SPECIFICITY_F. ":first" adds
        // SPECIFICITY_G. ":left" or ":right" adds SPECIFICITY_H. Any other pseudo page adds
        // nothing. So "cover:first" scores F+G, while a bare "@page" scores zero.
        SpecificityImpl result = new SpecificityImpl();
        if (ident != null) {
            result.add(SpecificityImpl.SPECIFICITY_F);
        }
        if (pseudoPage != null) {
            if (FIRST_PAGE_CLASS.equalsIgnoreCase(pseudoPage)) {
                result.add(SpecificityImpl.SPECIFICITY_G);
            }
            else if (LEFT_PAGE_CLASS.equalsIgnoreCase(pseudoPage) || RIGHT_PAGE_CLASS.equalsIgnoreCase(pseudoPage)) {
                result.add(SpecificityImpl.SPECIFICITY_H);
            }
        }
        return result;
    }

    /**
     * Merges this rule into the page styles, keyed by page name and pseudo page.
     *
     * @param cachedPagestyles  the page styles so far, or null
     * @param configuration     the CSS configuration
     * @param mediaAcceptor     the media acceptor
     * @return the given or newly created page styles
     */
    public Map getPageStyles(Map cachedPagestyles, CSSConfiguration configuration, MediaAcceptor mediaAcceptor) {
        // Disabled rules leave the map untouched, and a null input stays null.
        if (getDisabled()) {
            return cachedPagestyles;
        }
        // Rules without an identifier share one bucket. For example, "@page" and "@page :first"
        // both land under DEFAULT_PAGE_NAME, with inner keys null and "first".
        String pageName = (ident != null) ? ident : DEFAULT_PAGE_NAME;

        Map cachedPageStyle = null;
        if (cachedPagestyles == null) {
            // The outer map is created lazily, so the first enabled rule in a chain of calls
            // allocates it and later rules reuse it through the returned reference.
            cachedPagestyles = new HashMap(2);
        }
        else {
            cachedPageStyle = (Map) cachedPagestyles.get(pageName);
        }
        if (cachedPageStyle == null) {
            // The inner map for this page name is created on first use and registered immediately,
            // so later rules with the same name find it.
            cachedPageStyle = new HashMap(2);
            cachedPagestyles.put(pageName, cachedPageStyle);
        }
        // The pseudo page string is used verbatim as the key, so ":First" and ":first" fill
        // separate entries even though computeSpecificity weighs them alike.
        ComputedCSSMarginOrDeclarationImpl cachedMarginDeclaration = (ComputedCSSMarginOrDeclarationImpl) cachedPageStyle.get(pseudoPage);
        if (cachedMarginDeclaration == null) {
            cachedMarginDeclaration = new ComputedCSSMarginOrDeclarationImpl();
            cachedPageStyle.put(pseudoPage, cachedMarginDeclaration);
        }
        // The merge receives this rule's specificity and the href of the style sheet that owns its
        // declaration block, reached through the block's parent rule. Repeated calls for the same
        // page name and pseudo page accumulate in one computed declaration.
        cachedMarginDeclaration.mergePropertiesAndMargins(marginDeclaration, computeSpecificity(), marginDeclaration.getParentRule().getParentStyleSheet().getHref());
        return cachedPagestyles;
    }

    @Override
	public AbstractCSSNode getFirstChild() {
        // The declaration block is exposed as the single child node, the same object that getStyle
        // returns.
        return marginDeclaration;
    }
}
