/*
 * Answers display and white-space questions for a node by its element name, using two lookup
 * tables filled once when the class is initialised. The display table starts from the element
 * selectors of the default stylesheet and is then overlaid with a fixed list of names forced to
 * BLOCK. The white-space table is a fixed list of names. getComputedStyle falls back to INLINE and
 * getDefaultStyle to NORMAL when a node has no name or its lowercased name is absent. The tables
 * are only read after class setup.
 */
package com.dallator.xml.htmlmodel;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.parser.SelectorListImpl;
import com.dallator.css.parser.selectors.ElementSelectorImpl;
import com.dallator.util.dom.NodeUtils;
import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.SelectorList;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSRuleList;
import com.dallator.xml.core.model.dom.markup.StyleResolver;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

import org.w3c.dom.Node;

/**
 * Derives element display modes from a stylesheet and lists the elements
 * with preformatted white space.
 */
final class DisplayPolicy implements StyleResolver {
    
    /**
     * Maps element names to a display keyword other than inline. It is filled from the stylesheet
     * first, and registerBlockNames may then overwrite a stylesheet entry with BLOCK.
     */
    private static final HashMap<String, CssKeyword> displayModes;
    static {
        displayModes = buildDisplayModes();
    }
    
    private static final HashSet<String> preformattedNames;
    static {
        preformattedNames = new HashSet<String>();
        registerPreformattedNames();
        // This fills displayModes, not preformattedNames. It relies on displayModes having been
        // set by the earlier static block, because static initialisers run top to bottom; moving
        // this block above that one would make putDisplayMode hit a null map.
        registerBlockNames();
    }
    
    private static void registerBlockNames() {
        registerBlockName("attribute");
        registerBlockName("class");
        registerBlockName("change");
        registerBlockName("commentbody");
        registerBlockName("formatdescriptors");
        registerBlockName("formatting");
        registerBlockName("formattingchanges");
        registerBlockName("generic");
        registerBlockName("name");
        registerBlockName("trackchanges");
        registerBlockName("value");
    }

    private static void registerPreformattedNames() {
        preformattedNames.add("pre");
        preformattedNames.add("script");
        preformattedNames.add("style");
        preformattedNames.add("xmp");
        preformattedNames.add("plaintext");
        preformattedNames.add("listing");
        preformattedNames.add("nobr");
        // Entries are matched against the whole lowercased node name, so this one applies only to
        // a node whose name is exactly this string.
        preformattedNames.add("textarea:-ro-static-form");
    }

    /**
     * Creates a new instance.
     */
    DisplayPolicy() {
        super();
    }
    
    /**
     * @see com.dallator.xml.core.model.dom.markup.StyleResolver#getComputedStyle(org.w3c.dom.Node)
     */
    @Override
    public CssKeyword getComputedStyle(final Node node) {
        final String name = NodeUtils.getNodeLocalNameOrName(node);
        if (name != null) {
            // The lookup key is lowercased, but stylesheet keys are stored as the selector wrote
            // them; for example, a node named DIV is looked up as div.
            final CssKeyword mode = displayModes.get(name.toLowerCase());
            if (mode != null) {
                return mode;
            } else {
                return CssKeyword.INLINE;
            }
        } else {
            return CssKeyword.INLINE;
        }
    }

    /**
     * @see com.dallator.xml.core.model.dom.markup.StyleResolver#getDefaultStyle(org.w3c.dom.Node)
     */
    @Override
    public CssKeyword getDefaultStyle(final Node node) {
        final String name = NodeUtils.getNodeLocalNameOrName(node);
        if (name != null) {
            if (preformattedNames
                    .contains(name.toLowerCase())) {
                return CssKeyword.PRE;
            }
        }
        return CssKeyword.NORMAL;
    }

    private static void registerBlockName(final String name) {
        putDisplayMode(name, CssKeyword.BLOCK);
    }

    private static void putDisplayMode(final String name, final CssKeyword mode) {
        displayModes.put(name, mode);
    }

    private static HashMap<String, CssKeyword> buildDisplayModes() {
        final HashMap<String, CssKeyword> map = new HashMap<String, CssKeyword>();
        CSSStyleSheetImpl stylesheet;
        try {
            // A failure here happens during class initialisation, so the wrapped exception
            // surfaces as an ExceptionInInitializerError and the class cannot be used afterwards.
            stylesheet = XhtmlDocuments.loadDefaultStyleSheet();
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
        final CSSRuleList cssRules = stylesheet.getCssRules();
        for (int i = 0; i < cssRules.getLength(); i++) {
            final CSSRule rule = cssRules.item(i);
            if (rule.getType() == CSSRule.STYLE_RULE) {
                final CSSStyleRuleImpl styleRule = (CSSStyleRuleImpl) rule;
                final CSSValueImpl value = getDisplayValue(styleRule,
                        CssProperty.DISPLAY);
                final CssKeyword mode = toDisplayMode(value);
                // Inline is skipped because getComputedStyle already returns it for missing names.
                // Rules with no display declaration, or with a value list, give null and are
                // skipped as well.
                if ((mode != null) && (mode != CssKeyword.INLINE)) {
                    final SelectorList selectorList = styleRule
                            .getSelectorList();
                    for (int sl = 0; sl < selectorList.getLength(); sl++) {
                        // Only selectors that are a bare element name contribute. Each one
                        // overwrites any mode stored for that name by an earlier rule, so the last
                        // matching rule in the sheet wins.
                        final String name = selectorName(map, mode, sl,
                                selectorList);
                        if (name != null) {
                            putSelectorDisplay(map, mode, name);
                        }
                    }
                }
            }
        }
        return map;
    }

    private static String selectorName(final HashMap<String, CssKeyword> map,
            final CssKeyword mode, final int sl, final SelectorList selectorList) {
        // The casts assume the stylesheet was built from this CSS package's own implementation
        // classes; any other implementation would fail with ClassCastException.
        final Selector selector = ((SelectorListImpl) selectorList).item(sl);
        // 4: element selector
        if (selector.getSelectorType() == 4) {
            final String name = ((ElementSelectorImpl) selector).getLocalName();
            return name;
        } else {
            return null;
        }
    }

    private static void putSelectorDisplay(final HashMap<String, CssKeyword> map,
            final CssKeyword display, final String name) {
        CssKeyword thisDisplay;
        // A rule such as head { display: none } therefore maps head to BLOCK, so hidden elements
        // are still treated as block-level here.
        if (display == CssKeyword.NONE) {
            thisDisplay = CssKeyword.BLOCK;
        } else {
            thisDisplay = display;
        }
        map.put(name, thisDisplay);
    }

    private static CssKeyword toDisplayMode(final CSSValueImpl value) {
        if (value == null) {
            return null;
        }
        // Only a single identifier yields a mode; a missing declaration or a value list gives
        // null, which the caller skips.
        if (value.isValueList()) {
            return null;
        } else {
            return value.getIdentValue();
        }
    }

    private static CSSValueImpl getDisplayValue(final CSSStyleRuleImpl rule,
            final CssProperty p) {
        final CSSStyleDeclarationImpl style = getStyleDeclaration(rule);
        // Reads display from the rule's own declaration block. The cast assumes this package's
        // declaration implementation.
        final CSSValueImpl value = (CSSValueImpl) style.getPropertyCSSValue(CssProperty.DISPLAY);
        return value;
    }

    private static CSSStyleDeclarationImpl getStyleDeclaration(
            final CSSStyleRuleImpl rule) {
        return (CSSStyleDeclarationImpl) rule.getStyle();
    }

}
