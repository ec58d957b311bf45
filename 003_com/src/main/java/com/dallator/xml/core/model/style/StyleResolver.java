/*
 * Computes the cascaded style of a DOM node for the document given at construction, and answers
 * the lookups the view's layout asks of its style engine. For an element it matches the document's
 * indexed rules, adds pseudo-class styles chosen by some property values, then either derives the
 * result straight from the parent style or finishes it by resolving content functions, merging the
 * style attribute and provider styles, reusing a dependent cached style when the style is not
 * locked, and cascading from the parent. Text and CDATA nodes build on their parent element's
 * computed style. Registered StyleProviders supply extra declarations and, if one is a
 * FunctionResolver, values for content functions.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.CssFunction;
import com.dallator.css.MediaAcceptor;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSNonOMRuleListImpl;
import com.dallator.css.dom.CSSObject;
import com.dallator.css.dom.CSSPageRuleImpl;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.CssPageConstants;
import com.dallator.css.dom.CounterStyleRule;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.support.NodeDependencyCache;
import com.dallator.css.dom.util.Deduper;
import com.dallator.css.parser.CssParser;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.util.Log;
import com.dallator.util.css.CssValues;
import com.dallator.w3c.css.sac.CSSException;
import com.dallator.w3c.dom.css.ElementCSSInlineStyle;
import com.dallator.w3c.dom.html.HTMLDocument;
import com.dallator.xml.core.model.dom.html.util.HtmlDoctype;
import com.dallator.xml.core.util.FontEngine;
import com.dallator.xml.core.view.css.PageBox;

import java.awt.Dimension;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Style resolver primarily resolves Pseudo-linked style to computation style
 * for a style.
 * <p>
 * It is also the style engine of the view.css layout (ViewRoot.getCSSStyledDocument()): the computed-declaration
 * lookups it inherits from {@link ComputedStyleView}; a resolver created with no context serves only as that engine.
 */
public class StyleResolver extends ComputedStyleView {
    private final boolean preferInline = false;

    private final CSSStyledDocument context;
    /**
     * Registered providers in registration order; null until the first addProvider.
     */
    private List<StyleProvider> providers = null;
    private PageSettings pageLayout = null;
    /**
     * The view's font engine; while it is null the default page size uses a resolution of 96.
     */
    private FontEngine unitConverter = null;

    public StyleResolver(final CSSStyledDocument context) {
        this.context = context;
    }

    public StyleResolver() {
        this(null);
    }

    /**
     * Returns null for a null node and for node types other than element, text and CDATA; text and
     * CDATA nodes also get null when their parent is not an element.
     */
    CascadedStyle computeCascadedStyle(final Node node, final PseudoClassCombination pseudo) {
        if (node == null) {
            return null;
        }

        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE: {
                final Element element = (Element) node;
                final CSSObject ruleObject = context.getIndexedRules(element);
                if (ruleObject == null) {
                    return DefaultStyleTables.DEFAULT_TABLES; // tag completely ignored
                }

                // matchObject returns null when no rule applies; the provider style is looked up
                // once here and used by both branches below.
                CascadedStyle newStyle = context.getStyleRuleMatcher().matchObject(ruleObject, null, element, pseudo);
                final CSSStyleDeclarationImpl inlineStyle = findStyleFromProviders(node, pseudo);
                final CascadedStyle parentStyle;
                // For the element's own style the parent is the parent element's computed style,
                // or the default tables at the root; newStyle is never null after this branch, so
                // the parent-derived shortcut below runs only for pseudo styles.
                if (pseudo == null) {
                    final Node parentNode = element.getParentNode();
                    if ((parentNode == null) || (parentNode.getNodeType() != Node.ELEMENT_NODE)) {
                        parentStyle = DefaultStyleTables.DEFAULT_TABLES;
                    } else {
                        final Element parentElement = (Element) parentNode;
                        parentStyle = context.getComputedStyle2(parentElement);
                    }
                    if (newStyle == null) {
                        newStyle = new CascadedStyle(context.getValueContext(), pseudo);
                    } else {
                        // Extra pseudo-class styles are cascaded in depending on properties the
                        // element already has: LINK when RO_LINK holds something other than none,
                        // RO_FORM when RO_PDF_FORMAT does not, and the auto height and width
                        // styles when RO_HEIGHT or RO_WIDTH is set, each matched against the same
                        // rule object.
                        if (CssValues.hasNonNoneValue(newStyle, CssProperty.RO_LINK)) {
                            applyPseudoStyle(PseudoClassCombination.LINK, element, newStyle, ruleObject);
                        }
                        if (!CssValues.hasNonNoneValue(newStyle, CssProperty.RO_PDF_FORMAT)) {
                            applyPseudoStyle(PseudoClassCombination.RO_FORM, element, newStyle, ruleObject);
                        }
                        if (CssValues.hasNonNoneValue(newStyle, CssProperty.RO_HEIGHT)) {
                            applyPseudoStyle(PseudoClassCombination.RO_AUTO_HEIGHT, element, newStyle, ruleObject);
                        }
                        if (CssValues.hasNonNoneValue(newStyle, CssProperty.RO_WIDTH)) {
                            applyPseudoStyle(PseudoClassCombination.RO_AUTO_WIDTH, element, newStyle, ruleObject);
                        }

                    }
                } else {
                    // A pseudo style inherits from the element's own computed style; when no rule
                    // matched, only a marker matched through a SelectorBucket still gets an empty
                    // style to finish, and any other pseudo takes the parent-derived style below.
                    parentStyle = context.getComputedStyle2(element);
                    if (newStyle == null) {
                        if (PseudoClassCombination.MARKER.equals(pseudo) && (ruleObject instanceof SelectorBucket)) {
                            newStyle = new CascadedStyle(context.getValueContext(), pseudo);
                        }
                    }
                }
                if (newStyle == null) {
                    final CascadeResolver cascade = context.getStyleRelations();
                    final CascadedStyle newComputedStyle;
                    // Without a provider style a cached copy of the parent style can be shared;
                    // with one, a separate derived style is made so the provider's declarations do
                    // not touch a shared copy. Either way the result is locked before it is
                    // returned.
                    if (inlineStyle == null) {
                        newComputedStyle = cascade.getCachedCopy(parentStyle);
                    } else {
                        newComputedStyle = cascade.createDerivedStyle(parentStyle);
                        applyStyle(node, newComputedStyle, inlineStyle);
                    }
                    newComputedStyle.markLocked();

                    return newComputedStyle; // includes default and parent style; maybe cached style
                }

                final NodeDependencyCache dependencies = context.getDomStyleContext();

                // The style attribute is merged only for the element's own style, never for pseudo
                // styles.
                return resolveStyle(newStyle, element, parentStyle, dependencies, pseudo == null, inlineStyle);
            }
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE: {
                final Node parentNode = node.getParentNode();
                if ((parentNode == null) || (parentNode.getNodeType() != Node.ELEMENT_NODE)) {
                    return null;
                }
                final Element parentElement = (Element) parentNode;

                return computeTextStyle((CharacterData)node, parentElement);
            }
            default: {
                return null;
            }
        }
    }

    private void applyPseudoStyle(final PseudoClassCombination jjPseudo, final Element element, final CascadedStyle newStyle, final CSSObject ruleObject) {
        final CascadedStyle pseudoStyle = context.getStyleRuleMatcher().matchObject(ruleObject, null, element, jjPseudo);
        if (pseudoStyle != null) {
            newStyle.cascadeFromStyle(pseudoStyle, null, null, null);
        }
    }

    private CascadedStyle computeTextStyle(final CharacterData node, final Element parentElement) {
        // A text node has no rules of its own: its style is built on a cached copy of the parent
        // element's computed style, and no style attribute is merged.
        final CascadedStyle parentStyle = context.getStyleRelations().getCachedCopy(context.getComputedStyle2(parentElement));
        final CascadedStyle style = new CascadedStyle(parentStyle);

        return finishStyle(style, node, parentStyle, false, findStyleFromProviders(node, null), context.getDomStyleContext());
    }

    public CascadedStyle resolveStyle(final CascadedStyle newStyle, final Element element, final CascadedStyle parentStyle, final NodeDependencyCache dependencies, final boolean applyInline,
                                      final CSSStyleDeclarationImpl userStyle) {
        // resolve transient values
        final ComputedValue content = newStyle.getValue(CssProperty.CONTENT);
        // Only content other than normal can hold functions to expand; the style is updated and
        // locked only when resolution returned a different value object.
        if ((content != null) && !content.isIdentValue(CssKeyword.NORMAL)) {
            final ComputedValue computed = resolveContentValue(element, content, dependencies);
            if (content != computed) {
                newStyle.cascadeDeclaration(CssProperty.CONTENT, computed);
                newStyle.markLocked();
            }
        }

        return finishStyle(newStyle, element, parentStyle, applyInline, userStyle, dependencies);
    }

    /**
     * Order matters: the style attribute at its specificity, then the provider style, each locking
     * the style when it adds declarations. Only an unlocked style may be swapped for a matching
     * dependent style the document already holds; when that happens the found style is returned as
     * is, without cascading it again.
     */
    private CascadedStyle finishStyle(final CascadedStyle newStyle, final Node node, final CascadedStyle parentStyle, final boolean applyInline, final CSSStyleDeclarationImpl userStyle,
                                      final NodeDependencyCache dependencies) {
        // merge in inline style
        if (applyInline && (node != null)) {
            final CSSStyleDeclarationImpl inlineStyle = getInlineStyle(node);
            if ((inlineStyle != null) && (inlineStyle.getLength() > 0)) {
                newStyle.cascadeFrom(inlineStyle, SpecificityImpl.SPECIFICITY_STYLE_ATTRIBUTE, node);
                if (inlineStyle.getLength() > 0) {
                    newStyle.markLocked();
                }
            }
        }

        applyStyle(node, newStyle, userStyle);
        CascadedStyle resultStyle = newStyle;
        if (!newStyle.isLocked()) {
            resultStyle = context.findDependentStyle(node, newStyle, parentStyle);
            if (resultStyle == null) {
                resultStyle = newStyle;
            }
        }
        // Maybe cached style. If so then do not re-cascade!!!
        if (resultStyle == newStyle) {
            // Text, CDATA and a null node are cascaded without a node, elements with their node;
            // any other node type is returned uncascaded.
            if ((node == null) || (node.getNodeType() == Node.TEXT_NODE) || (node.getNodeType() == Node.CDATA_SECTION_NODE)) {
                context.getStyleRelations().cascadeStyle(newStyle, null, parentStyle, dependencies);
            } else {
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    context.getStyleRelations().cascadeStyle(newStyle, node, parentStyle, dependencies);
                }
            }
        }

        return resultStyle;
    }

    private final CSSStyleDeclarationImpl getInlineStyle(final Node node) throws CSSException {
        // Every element node is cast to ElementCSSInlineStyle, so the DOM's elements must
        // implement it.
        if ((node != null) && (node.getNodeType() == Node.ELEMENT_NODE)) {
            return (CSSStyleDeclarationImpl) ((ElementCSSInlineStyle) node).getStyle();
        }

        return null;
    }

    /**
     * Each RO_SECTION_DESCRIPTION function item is evaluated, and the element is added to the
     * dependency cache's second set whether or not a value came back. A single value is replaced
     * whole; in a list, each replaced item and its new value are recorded as a pair and all are
     * swapped in one replaceItems call at the end. For example, a list of a string and one such
     * function whose resolver returns a text gives indexed holding the function item and newItems
     * the new string value, while the first string stays.
     */
    private ComputedValue resolveContentValue(final Element element, ComputedValue content, final NodeDependencyCache dependencies) {
        if (content == null) {
            return null;
        }

        ComputedValue newValue = null;
        boolean enterSpecial = false;

        ArrayList<ComputedValue> indexed = null;
        ArrayList<ComputedValue> newItems = null;

        // must expand ContentFunction specials
        for (int i = 0; i < content.getItemCount(); i++) {
            final ComputedValue value = content.getItemAt(i);
            if (value.isFunction(CssFunction.RO_SECTION_DESCRIPTION)) {
                newValue = evaluateFunction(value, element);
                if (dependencies != null) {
                    dependencies.addToSecondSet(element);
                }
            }
            if (newValue != null) {
                if (!content.isValueList()) {
                    content = newValue;
                } else {
                    if (indexed == null) {
                        indexed = new ArrayList<ComputedValue>();
                        newItems = new ArrayList<ComputedValue>();
                    }
                    indexed.add(value);
                    newItems.add(newValue);
                }
                // Reset so that a following item that is not such a function, or resolves to null,
                // is not taken as replaced by this item's value.
                newValue = null;
                enterSpecial = true;
            }
        }

        if (enterSpecial && (newItems != null)) {
            content = context.getValueContext().replaceItems(content, indexed, newItems);
        }

        return content;
    }

    private ComputedValue evaluateFunction(final ComputedValue value, final Element element) {
        final FunctionResolver resolver = findFunctionResolver();
        if (resolver != null) {
            final ComputedValue params = value.getFunctionParams();
            // Only a string parameter is passed to the resolver; no resolver, another kind of
            // parameter or a null answer gives null, so the item stays as written.
            if ((params != null) && params.isString()) {
                final String result = resolver.resolve(element, params.getStringValue());
                if (result != null) {
                    return context.getValueContext().createString(result);
                }
            }
        }

        return null;
    }

    private FunctionResolver findFunctionResolver() {
        // The first provider that is also a FunctionResolver is used, in registration order.
        if ((providers != null) && !providers.isEmpty()) {
            for (final StyleProvider provider : providers) {
                if (provider instanceof FunctionResolver) {
                    return (FunctionResolver) provider;
                }
            }
        }

        return null;
    }

    private CSSStyleDeclarationImpl findStyleFromProviders(final Node node, final PseudoClassCombination pseudo) {
        if ((providers != null) && !providers.isEmpty() && (node != null)) {
            // Providers are asked in registration order and the first non-null declaration wins;
            // later providers are not asked.
            for (final StyleProvider provider : providers) {
                final CSSStyleDeclarationImpl style = provider.getStyle(node, pseudo);
                if (style != null) {
                    return style;
                }
            }
        }

        return null;
    }

    private void applyStyle(final Node node, final CascadedStyle newStyle, final CSSStyleDeclarationImpl userStyle) {
        if (userStyle != null) {
            // Copying provider declarations locks the style, so finishStyle will not swap it for a
            // cached dependent style.
            newStyle.putAllFrom(userStyle);
            newStyle.markLocked();
        }
    }

    // The view.css engine's names for the lookups held by ComputedStyleView and AbstractStyleResolver.

    public ComputedCSSStyleDeclaration getStyle(final Node node) {
        return getNodeStyle(node);
    }

    public ComputedCSSStyleDeclaration getStyle(final Node node, final PseudoClassCombination pseudo) {
        return getStyleFor(node, pseudo);
    }

    public boolean hasVisibleStyle(final Node node, final PseudoClassCombination pseudo) {
        return hasStyle(node, pseudo);
    }

    public boolean isFirstPageLeft() {
        return isLeftFirst();
    }

    public boolean isRightPageNumber(final int pageNumber) {
        return !isLeftPage(pageNumber);
    }

    /**
     * Uses a resolution of 96 when no font engine or no render context has been set.
     */
    public Dimension getDefaultPageSize() {
        // getPageSize hands its argument to getFloatValue as the resolution: the view's device resolution
        return getPageSize(unitConverter != null && unitConverter.getRenderContext() != null
                ? unitConverter.getRenderContext().getOutputDeviceResolution() : 96);
    }

    public String getLanguageOf(final Element element) {
        return getLanguageOfElement(element);
    }

    public Log getErrorLog() {
        return getLog();
    }

    public CssParser getStyleParser() {
        return getParser();
    }

    public Deduper getDeduper() {
        return styleComputer.getDeduper();
    }

    public CSSStyleSheetListImpl getUserSheetList() {
        return getUserSheets();
    }

    /** The lowest cascade position (user agent): the list ComputedStyleView merges first. */
    public CSSStyleSheetListImpl getAgentSheetList() {
        return getAuthorSheets();
    }

    /** The highest cascade position (important): the list ComputedStyleView merges last. */
    public CSSStyleSheetListImpl getImportantSheetList() {
        return getAgentSheets();
    }

    public void setMediaList(final MediaAcceptor mediaList) {
        setMediaAcceptor(mediaList);
    }

    public boolean isPagedMode() {
        return isPrintMedia();
    }

    /** An HTML document without a standards-mode doctype is rendered in quirks mode. */
    public boolean isQuirksMode() {
        final Object document = getDocument();
        return (document instanceof HTMLDocument)
                && !HtmlDoctype.isNonQuirksMode(HtmlDoctype.from(((Document) document).getDoctype()));
    }

    /** Recomputes the style of a changed node and notifies its listeners. */
    public void nodeChanged(final Node node) {
        // The single node is wrapped in a set because refreshNodes works on a set of nodes.
        final Set<Node> nodes = new HashSet<Node>();
        nodes.add(node);
        refreshNodes(nodes);
    }

    public ComputedCSSStyleDeclaration computePageStyle(final int pageNumber, final PageBox.PageState pageState,
            final boolean isEmpty, final boolean bypassCache) {
        // Only the page number and the state's page name reach the lookup; a null state passes a
        // null page name.
        return getPageStyle(pageNumber, (pageState != null) ? pageState.getPageName() : null);
    }

    /** Whether a page rule has the pseudo class :-ro-last, so the view has to find and mark its last page. */
    public boolean isLastPage() {
        if (context != null) {
            return context.hasLastPageRule();
        }
        // Without a document context only the top-level entries of the root rule list are checked,
        // so page rules nested inside other objects are not seen.
        final CSSObject rules = getRootCssObject();
        if (rules instanceof CSSNonOMRuleListImpl) {
            final CSSNonOMRuleListImpl list = (CSSNonOMRuleListImpl) rules;
            for (int i = 0; i < list.getLength(); i++) {
                if (list.item(i) instanceof CSSPageRuleImpl
                        && ((CSSPageRuleImpl) list.item(i)).hasPseudoClass(CssPageConstants.RO_LAST_CLASS)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Keeps the view's font engine, the converter of font-relative lengths of the view this engine styles. */
    public void setUnitConverter(final FontEngine unitConverter) {
        this.unitConverter = unitConverter;
    }

    public PageSettings getPageLayout() {
        // Created on the first request with this resolver passed in, then reused.
        if (pageLayout == null) {
            pageLayout = new PageSettings(this);
        }
        return pageLayout;
    }

    public HashMap copyApplicationProperties() {
        return copyProperties();
    }

    public void setApplicationProperties(final HashMap properties) {
        setProperties(properties);
    }

    // What only the document's cascade holds: answered by the CSSStyledDocument this resolver works for.

    public boolean isRightToLeft() {
        // Reports false when there is no document context.
        return (context != null) && context.isRtl();
    }

    public boolean isElementHidden(final Element element, final boolean ignoreDisplayNone) {
        // False without a document context, whatever ignoreDisplayNone is.
        return (context != null) && context.isHidden(element, ignoreDisplayNone);
    }

    public void setFontRenderContext(final FontRenderContext fontRenderContext) {
        // Without a document context the render context is not kept anywhere.
        if (context != null) {
            context.setFontRenderContext(fontRenderContext);
        }
    }

    /** Like the document's own: an empty map when no counter style rule is known (here: no document context). */
    public Map<String, CounterStyleRule> getCounterStyles() {
        return (context != null) ? context.getCounterStyles() : java.util.Collections.<String, CounterStyleRule>emptyMap();
    }

    /**
     * Implemented by a StyleProvider registered with addProvider; the resolver then uses it for
     * RO_SECTION_DESCRIPTION content items, passing the function's string parameter.
     */
    public interface FunctionResolver {
        // resolves a content function parameter for the node
        String resolve(Node node, String param);
    }

    public void addProvider(final StyleProvider provider) {
        // The list is created on first use; the same provider can be added more than once, and the
        // order of adding decides which provider answers first.
        if (providers == null) {
            providers = new ArrayList<StyleProvider>();
        }
        providers.add(provider);
    }

    public boolean removeProvider(final StyleProvider provider) {
        // Removes one registration of the provider; false when it is not registered or no provider
        // was ever added.
        if (providers != null) {
            return providers.remove(provider);
        } else {
            return false;
        }
    }

}
