/*
 * Represents one CSS style rule: a selector list paired with the declaration block it applies,
 * both linked back to the rule. The block starts empty in the constructor. setCssText replaces
 * both parts from a reparsed rule, and setSelectorText replaces only the selector; each then fires
 * a change event. Two static helpers feed the cascade: originRank turns the origin of the rule's
 * outermost sheet into a rank, and determineStyleFromStyleRule adds the rule's declarations to a
 * computed style when a selector matches an element.
 */
package com.dallator.css.dom;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.dom.event.StyleChangeEvent;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.css.parser.PositionedInputSource;
import com.dallator.css.parser.SelectorListImpl;
import com.dallator.css.parser.selectors.ExtendedSimpleSelector;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.css.parser.selectors.SelectorEvaluator;
import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.w3c.css.sac.CSSException;
import com.dallator.w3c.css.sac.SelectorList;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.w3c.dom.css.CSSStyleRule;
import com.dallator.w3c.dom.css.CSSStyleSheet;
import com.dallator.w3c.dom.stylesheets.StyleSheet;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.bom.script.proto.ProtoCSSStyleRule;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

public class CSSStyleRuleImpl extends AbstractCSSRule implements CSSObject, CSSStyleRule, Serializable, ProtoCSSStyleRule {

    private static final long serialVersionUID2 = 2401731674314771458L;

    /**
     * Attribute name carried by the event fired when the selector text changes.
     */
    private static final String SELECTOR_TEXT = "selectorText";

    private SelectorListImpl selectorList = null;

    private CSSStyleDeclarationImpl style = null;

    /**
     * The list must be a SelectorListImpl. It is cast and given this rule as its parent, and the
     * new empty declaration block gets this rule as its parent too.
     */
    public CSSStyleRuleImpl(CSSStyleSheetImpl parentSheet, CSSRule parentRule, SelectorList list) {
        super(parentSheet, parentRule);

        style = new CSSStyleDeclarationImpl(this);
        selectorList = (SelectorListImpl) list;
        ((SelectorListImpl) list).setParentRule(this);
    }

    @Override
    public short getType() {
        return 1;
    }

    @Override
    void appendCssText(StringBuilder builder) {
        // Serializes as the selector text, then the declarations between braces, with single
        // spaces inside the braces.
        builder.append(getSelectorText()).append(" { ");
        style.appendCssText(builder);
        builder.append(" }");
    }

    @Override
    public void setCssText(String cssText) throws DOMException {
        // Parses the whole text as a rule and takes over its selector list and block, so the
        // parsed rule must be a style rule for the cast to succeed. The adopted block is then
        // reparented to this rule.
        CSSStyleRuleImpl rule = (CSSStyleRuleImpl) parseRule(cssText, 4);
        selectorList = rule.selectorList;
        style = rule.style;
        style.setParentRule(this);
        fireEvent(new StyleChangeEvent(this, (short) 1, null));
    }

    @Override
    public final String getSelectorText() {
        return selectorList.toString();
    }

    @HideFromJs
    public final SelectorList getSelectorList() {
        return selectorList;
    }

    public final Map<String, String> getNamespacePrefixMap() {
        final CSSStyleSheet styleSheet = getParentStyleSheet();
        // Prefixes come from the parent sheet, and a rule with no sheet gives null.
        // determineStyleFromStyleRule passes this map to the selector evaluator.
        return styleSheet != null ? ((CSSStyleSheetImpl) styleSheet).getNamespacePrefixMap() : null;
    }

    @Override
    public void setSelectorText(String selectorText) throws DOMException {
        // A read-only parent sheet rejects the change; with no sheet the selector can always be
        // replaced.
        if (this.parentSheet != null && parentSheet.isReadOnly()) {
            throw new DOMExceptionImpl(DOMException.NO_MODIFICATION_ALLOWED_ERR, 2);
        }
        try {
            // Captured before parsing so the event can carry both the old and the new text.
            String oldSelectorText = selectorList.toString();
            PositionedInputSource stream = new PositionedInputSource();
            stream.setText(selectorText);
            SelectorListImpl newSelectorList = (SelectorListImpl) createParser().parseSelectorList(stream);
            // A null parse result is reported as a syntax error, and the current selector list
            // stays in place.
            if (newSelectorList == null) {
                throw new DOMExceptionImpl(DOMException.SYNTAX_ERR, 0, "Could not parse selector '" + selectorText + "'.");
            } else {
                newSelectorList.setParentRule(this);
                this.selectorList = newSelectorList;
            }

            // The new text is re-serialized from the parsed list, so it can differ in form from
            // the input.
            fireEvent(new StyleChangeEvent(this, SELECTOR_TEXT, oldSelectorText, selectorList.toString()));
        } catch (CSSException e) {
            // Parser and I/O failures both become SYNTAX_ERR; the selector list is replaced only
            // after a successful parse.
            throw new DOMExceptionImpl(DOMException.SYNTAX_ERR, 0, e.getMessage());
        } catch (IOException e) {
            throw new DOMExceptionImpl(DOMException.SYNTAX_ERR, 0, e.getMessage());
        }
    }

    @Override
    public CSSStyleDeclaration getStyle() {
        return style;
    }

    /**
     * The declaration block is the rule's only child, so first and last child are the same node.
     */
    @Override
    public AbstractCSSNode getFirstChild() {
        return (AbstractCSSNode) getStyle();
    }

    @Override
    public AbstractCSSNode getLastChild() {
        return getFirstChild();
    }

    /**
     * The origin that the rule's sheet (for an imported sheet, the importing one) records, ranked in the order the
     * origins are merged (user agent, user, author, important sheets) with the author's as 0. An unknown origin
     * counts as the author's.
     */
    @HideFromJs
    public static short originRank(CSSStyleRuleImpl rule) {
        StyleSheet sheet = rule.getParentStyleSheet();
        // Walks up to the outermost sheet.
        while (sheet.getParentStyleSheet() != null) {
            sheet = sheet.getParentStyleSheet();
        }
        SourceInfo.SourceOrigin origin = ((AbstractCSSNode) sheet).getSourceInfo().getOrigin();
        // Enum compareTo follows declaration order. Origins declared at or before INITIAL give 0,
        // and later ones give their distance from AUTHOR, so the constant right after AUTHOR gives
        // 1.
        return origin.compareTo(SourceInfo.SourceOrigin.INITIAL) > 0 ? (short) (origin.ordinal() - SourceInfo.SourceOrigin.AUTHOR.ordinal()) : 0;
    }

    /**
     * Adds the declarations of the rule to the style when its selector matches the element with exactly the given
     * pseudo element (both null for the element itself), with the origin of the rule's sheet, the selector's
     * specificity and the declarations' priority; the style is created on the first match, so it stays null while
     * nothing matches.
     */
    public static ComputedCSSStyleDeclaration determineStyleFromStyleRule(ComputedCSSStyleDeclaration orderableStyle, Element node,
            PseudoClassCombination pseudoClasses, CSSStyleRuleImpl rule, ExtendedSimpleSelector selector, CSSConfiguration configuration, String language) {
        PseudoClassCombination selectorPseudoClasses = selector.getPseudoClass();
        // Identity covers the case where both are null (the element itself); otherwise the
        // combinations must be equal, so a null request never matches a selector that has a pseudo
        // element.
        if (pseudoClasses == selectorPseudoClasses || (pseudoClasses != null && pseudoClasses.equals(selectorPseudoClasses))) {
            // A new evaluator is built on each call from the configuration and language, and the
            // namespace prefixes come from the rule's sheet.
            if (new SelectorEvaluator(configuration, language).matches(selector, node, null, rule.getNamespacePrefixMap())) {
                if (orderableStyle == null) {
                    orderableStyle = new ComputedCSSStyleDeclaration();
                }
                CSSStyleDeclarationImpl ruleStyle = (CSSStyleDeclarationImpl) rule.getStyle();
                // The specificity is the selector's plus the block's style priority, then tagged
                // with the origin rank, and the sheet's href is passed along with the block.
                orderableStyle.addStyleFromSpecificity(ruleStyle, SpecificityImpl.withOrigin(SpecificityImpl.add(selector.getSpecificity(), ruleStyle.getStylePriority()),
                        originRank(rule)), rule.getParentStyleSheet().getHref(), null);
                // The first-letter flag is set only for a FIRST_LETTER selector whose block holds
                // one of the listed properties, and it is never cleared here.
                if (selectorPseudoClasses != null && selectorPseudoClasses.equals(PseudoClassCombination.FIRST_LETTER)
                        && ruleStyle.containsOneOf(ComputedCSSStyleDeclarationStatics.FIRST_LETTER_PROPERTIES)) {
                    orderableStyle.setFirstLetterStyle(true);
                }
            }
        }
        // Still null when called with null and nothing matched.
        return orderableStyle;
    }

}
