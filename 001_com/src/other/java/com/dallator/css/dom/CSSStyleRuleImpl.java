/*
 * Pairs a parsed selector list with a style declaration and applies them to DOM elements. Matching
 * goes through SelectorListImpl, using the namespace prefix map of the parent stylesheet. When
 * computing styles, each selector is tried on its own against an element and its pseudo-class
 * combination. On a match, the declaration goes into a ComputedCSSStyleDeclaration with that
 * selector's specificity and the declaration's priority. setSelectorText and setCssText replace
 * the rule's parts by reparsing and then fire change events.
 */
package com.dallator.css.dom;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.MediaAcceptor;
import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.parser.CSSOMParser;
import com.dallator.css.parser.InputSourceExt;
import com.dallator.css.parser.SelectorListImpl;
import com.dallator.css.parser.selectors.ExtendedSimpleSelector;
import com.dallator.css.parser.selectors.PseudoClassCombination;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import org.w3c.b.b.m;
import org.w3c.b.b.u;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.e.b_2;
import org.w3c.dom.e.d;
import org.w3c.dom.e.t;
import org.w3c.dom.e.v;

public class CSSStyleRuleImpl extends AbstractCSSRule implements CSSObject, v, Serializable {

    private static final long serialVersion = 2401731674314771458L;

    private SelectorListImpl selectorList = null;
    private CSSStyleDeclarationImpl style;

    final private static String SELECTOR_TEXT = "selectorText";

    public CSSStyleRuleImpl(final CSSStyleSheetImpl parentStyleSheet, final b_2 parentRule,
                    final m selector) {
        super(parentStyleSheet, parentRule);
        // Passing this as parent makes the declaration's getCSSOMParser use this rule's
        // createParser.
        style = new CSSStyleDeclarationImpl(this);
        // Any selector implementation other than SelectorListImpl fails this cast with a
        // ClassCastException.
        selectorList = (SelectorListImpl) selector;
    }

    /**
     * @return Type of this rule
     */
    public short getType() {
        // CSSRuleListImpl.getNamespacePrefixMap stops scanning when it meets a rule of this type.
        return 1;
    }

    void appendCssText(final StringBuffer sb) {
        // Example: selector "p" with two properties gives "p { A; B }", where A and B are each
        // property's own text. An empty declaration gives "p {  }".
        sb.append(getSelectorText()).append(" { ");
        style.appendCssText(sb);
        sb.append(" }");
    }

    public void setCssText(String cssText) throws DOMException {
        // go on and parse the string

        CSSStyleRuleImpl other = (CSSStyleRuleImpl) parseRuleText(cssText, 4);

        // The rule parsed from the text is only a carrier: its selector list and declaration are
        // moved into this object.
        this.selectorList = other.selectorList;
        this.style = other.style;
        // Without this, the adopted declaration would still name the temporary parsed rule as its
        // parent.
        style.setParentRule(this);
        // notify listeners of event
        fireEvent(new StyleChangeEvent(this, (short) 1, null));
    }

    public final String getSelectorText() {
        return selectorList.toString();
    }

    /**
     * @return List containing of ExtendedSimpleSelector objects.
     */
    public final m getSelectorList() {
        return selectorList;
    }

    /**
     * Returns the prefix namespace mappings defined in the stylesheet to which this rule belongs to, or null.
     * 
     * @return namespace map
     */
    public final Map getNamespacePrefixMap() {
        t p = getParentStyleSheet();
        // A rule without a parent stylesheet matches with a null namespace map.
        return p != null ? ((CSSStyleSheetImpl) p).getNamespacePrefixMap() : null;
    }

    public final boolean coversNode(Node node, CSSConfiguration config, String lang) {
        // Non-element nodes never match. Elements are tested against the whole selector list.
        return node.getNodeType() == Node.ELEMENT_NODE ? selectorList
                        .coversNode((Element) node, config, getNamespacePrefixMap(), lang) : false;
    }

    public final boolean coversTree(Element el, CSSConfiguration config, String lang) {
        return selectorList.coversTree(el, config, getNamespacePrefixMap(), lang);
    }

    public final Set selectNodes(Element root, CSSConfiguration config, String lang) {
        // The overloads without the flag pass false for doQuirksForAttrContains.
        return selectNodes(root, config, lang, false);


    }

    public final Set selectNodes(Element root, CSSConfiguration config, String lang, boolean doQuirksForAttrContains) {
        return selectorList.selectNodes(root, config, getNamespacePrefixMap(), lang, doQuirksForAttrContains);
    }

    public final Set selectNodes(Document doc, CSSConfiguration config, String lang) {
        return selectNodes(doc, config, lang, false);
    }

    public final Set selectNodes(Document doc, CSSConfiguration config, String lang, boolean doQuirksForAttrContains) {

        // Selection over a document starts from its document element.
        return selectNodes(doc.getDocumentElement(), config, lang, doQuirksForAttrContains);
    }

    public void setSelectorText(final String selector) throws DOMException {

        // check for read-only
        if (parentStyleSheet != null && parentStyleSheet.isReadOnly())
            throw new DOMExceptionImpl(DOMException.NO_MODIFICATION_ALLOWED_ERR, 2);

        // The selector list is only reassigned after parseSelectors returns. On a parse failure
        // the old selectors stay, and u or IOException is rethrown as SYNTAX_ERR.
        try {
            // save old value
            String oldValue = selectorList.toString();

            // go on and parse the string
            InputSourceExt source = new InputSourceExt();
            source.setCharacterStream(selector);
            CSSOMParser parser = createParser();
            selectorList = (SelectorListImpl) parser.parseSelectors(source);
            // notify listeners of event
            fireEvent(new StyleChangeEvent(this, SELECTOR_TEXT, oldValue, selectorList.toString()));
        } catch (u e) {
            throw new DOMExceptionImpl(DOMException.SYNTAX_ERR,0, e.getMessage());
        } catch (IOException e) {
            throw new DOMExceptionImpl(DOMException.SYNTAX_ERR,0, e.getMessage());
        }

    }

    /**
     * @return Style declaration of this rule
     */
    public d getStyle() {
        return style;
    }

    public CSSNonOMRuleListImpl getApplyingRules(CSSNonOMRuleListImpl result, CSSConfiguration config,
                    MediaAcceptor acceptor) {
        // A disabled rule leaves result as it is, which may be null.
        if (getDisabled()) {
            return result;
        }
        if (result == null) {
            // A null result starts a new list holding just this rule. Otherwise the passed list is
            // extended and returned.
            return new CSSNonOMRuleListImpl(this);
        }
        result.add(this);
        return result;
    }

    public ComputedCSSStyleDeclaration getStyle(ComputedCSSStyleDeclaration result, Element el, PseudoClassCombination pseudoClasses,
                    CSSConfiguration config, final MediaAcceptor acceptor, String lang) {
        if (!getDisabled()) {
            // Each selector is tried separately, so the declaration can be added once per matching
            // selector, each time with that selector's specificity.
            for (int i = 0, len = selectorList.getLength(); i < len; i++) {
                result = determineStyleFromStyleRule(result, el, pseudoClasses, this,
                                (ExtendedSimpleSelector) selectorList.item(i), config, lang);
            }
        }
        return result;
    }

    public static ComputedCSSStyleDeclaration determineStyleFromStyleRule(ComputedCSSStyleDeclaration result, Element el, PseudoClassCombination pseudoClasses,
                    CSSStyleRuleImpl rule, ExtendedSimpleSelector selector,
                    CSSConfiguration config, String lang) {
        PseudoClassCombination selectorIDPattern = selector.getPseudoClass();
        assert !rule.getDisabled();

        /*
         * pseudo-class pattern of rule and element must be the same.
         */
        if (pseudoClasses == selectorIDPattern || pseudoClasses != null && pseudoClasses.equals(selectorIDPattern)) {
            if (selector.coversNode(el, config, rule.getNamespacePrefixMap(), lang)) {

                // The computed declaration is created on the first match, so a call that matches
                // nothing returns the result it was given.
                if (result == null)
                    result = new ComputedCSSStyleDeclaration();

                short priority = 0;
                CSSStyleDeclarationImpl style = (CSSStyleDeclarationImpl) rule.getStyle();
                // getStylePriority reads a "-ro-priority" property of primitive type 1 and returns
                // 0 otherwise.
                priority = style.getStylePriority();
                // The rule must have a parent stylesheet here, since its href is read for every
                // match.
                result.addStyleFromSpecificity(style, selector.getSpecificity().addPriority(priority),
                                rule.getParentStyleSheet().getHref(), null);
            }
        }
        return result;
    }

    public Map getPageStyles(final Map result, CSSConfiguration config, final MediaAcceptor acceptor) {
        // Returns result unchanged.
        return result;
    }

    public AbstractCSSNode getFirstChild() {
        // The declaration is the rule's only child, so getLastChild returns the same node.
        return (AbstractCSSNode) getStyle();
    }

    public AbstractCSSNode getLastChild() {
        return getFirstChild();
    }

}
