/*
 * Copies the styles that the host document gives an embedded SVG subtree into the SVG document's
 * own CSS engine, so rendering follows the host's cascade. initializeDocument walks the host
 * subtree under rootNode and the SVG document element in lockstep. For each element pair with
 * declared or inline styles it builds a rule that selects only the SVG element and carries the
 * host's computed values, and it collects all rules in one user style sheet. Colors are created as
 * CurrentColorValue, which resolves currentColor and value substitution against the host model.
 * The URI resolver maps links that point into the host document to elements by id.
 */
package com.dallator.xml.core.view.svg.bridge;

import com.dallator.apache.batik.anim.dom.SVGOMDocument;
import com.dallator.apache.batik.bridge.DocumentLoader;
import com.dallator.apache.batik.bridge.URIResolver;
import com.dallator.apache.batik.bridge.UserAgent;
import com.dallator.apache.batik.css.engine.CSSEngine;
import com.dallator.apache.batik.css.engine.CSSStylableElement;
import com.dallator.apache.batik.css.engine.StyleDeclaration;
import com.dallator.apache.batik.css.engine.StyleRule;
import com.dallator.apache.batik.css.engine.StyleSheet;
import com.dallator.apache.batik.css.engine.sac.ExtendedSelector;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.PropertyAliases;
import com.dallator.css.dom.CSSObject;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.declarations.DeclaredValue;
import com.dallator.css.dom.shorthand.ShorthandRegistry;
import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.security.SecurityContext;
import com.dallator.util.TextUtils;
import com.dallator.w3c.css.sac.SACMediaList;
import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.SelectorList;
import com.dallator.w3c.dom.css.ElementCSSInlineStyle;
import com.dallator.w3c.dom.svg.SVGDocument;
import com.dallator.xml.core.color.ColorContext;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.core.util.SvgUtils;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.awt.Color;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Bridge context implementation. <tt>InlineStyleBridgeContext</tt> inlines style
 * information from SVG parent- and style stylesheet-elements for the specified
 * <tt>rootNode</tt> and transfers them to the CSS engine of the SVG document
 * as a user style sheet.
 *
 */
public class InlineStyleBridgeContext extends ColorAwareBridgeContext {

    public static final String FILL_PROPERTY = "fill";
    public static final String STROKE_WIDTH_PROPERTY = "stroke-width";
    /**
     * Host view whose model supplies computed and matched styles and whose document URIs decide
     * which links are local.
     */
    private final ViewRoot viewContext;

    public InlineStyleBridgeContext(UserAgent userAgent, DocumentLoader documentLoader, Node rootNode, ViewRoot root) {
        super(userAgent, documentLoader, root.getColorContext());
        this.rootNode = rootNode;
        this.viewContext = root;
    }

    @Override
    protected void initializeDocument(Document doc) {
        super.initializeDocument(doc);
        CSSEngine engine = ((SVGOMDocument)doc).getCSSEngine();
        // Property names in the engine's own index order; count in the loop below is that same
        // index and is passed to StyleDeclaration.append.
        String[] properties = new String[engine.getNumberOfProperties()];
        for (int i = 0; i < engine.getNumberOfProperties(); i++) {
            properties[i] = engine.getPropertyName(i);
        }
        StyleSheet rootSheet = null;
        // styleStyleNode walks the host subtree and elementStyleNode the SVG tree; the pairing
        // holds only while both have the same element structure.
        Node  styleStyleNode   = rootNode;
        Node  elementStyleNode = (Node)doc.getDocumentElement();
        while (styleStyleNode != null) {
            // Pairs whose SVG side is not stylable get no rule, but the walk still descends
            // through them.
            if (elementStyleNode instanceof CSSStylableElement) {
                CascadedStyle parentStyles     = viewContext.getModel().getComputedStyle2((Element)styleStyleNode);
                CascadedStyle cascadeStyles    = null;
                // For rootNode the full computed style serves as the cascade; descendants use only
                // the rules indexed for that element, matched against it.
                if (styleStyleNode == rootNode) {
                    if (parentStyles != null) {
                        cascadeStyles = parentStyles;
                    }
                }
                else {
                    CSSStyledDocument domStyles = viewContext.getModel();
                    // A null result leaves no cascade, so only inline styles can mark properties
                    // for this element.
                    CSSObject styleRoot = domStyles.getIndexedRules((Element)styleStyleNode);
                    if (styleRoot != null) {
                        cascadeStyles = domStyles.getStyleRuleMatcher().matchObject(styleRoot, null, (Element)styleStyleNode, null);
                    }
                }
                CSSStyleDeclarationImpl inlineStyles = null;
                if (styleStyleNode instanceof ElementCSSInlineStyle) {
                    inlineStyles = (CSSStyleDeclarationImpl)((ElementCSSInlineStyle)styleStyleNode).getStyle();
                }
                // Only elements with a non-empty cascade or inline style produce a rule.
                if (((cascadeStyles != null) && (cascadeStyles.getLength() > 0)) || ((inlineStyles != null) && (inlineStyles.getLength() > 0))) {
                    StyleDeclaration sd = null;
                    int count = 0;
                    for (String prop : properties) {
                        CssProperty cssProp = PropertyAliases.findProperty(prop, true);
                        boolean isShorthand = CssPropertyValidator.isShorthand(cssProp);
                        boolean add   = false;
                        boolean impor = false;
                        // A property counts as set when a cascaded value has non-negative
                        // priority, and as important when it is flagged important or its priority
                        // is above zero. For a shorthand any longhand is enough, and the scan
                        // stops at the first important one.
                        if ((cascadeStyles != null) && (cascadeStyles.getLength() > 0)) {
                            if (! isShorthand) {
                                DeclaredValue val = cascadeStyles.findCascadedValue(prop);
                                if (val != null) {
                                    SpecificityImpl specificity = val.getSpecificity();
                                    if ((specificity != null) && (specificity.getPriority() >= 0)) {
                                        add   = true;
                                        impor = val.isImportant() || (specificity.getPriority() > 0);
                                    }
                                }
                            }
                            else {
                                for (CssProperty longhand : CssPropertyValidator.getShorthandLonghands(cssProp)) {
                                    DeclaredValue val = cascadeStyles.findCascadedValue(longhand.toString());
                                    if (val != null) {
                                        SpecificityImpl specificity = val.getSpecificity();
                                        if ((specificity != null) && (specificity.getPriority() >= 0)) {
                                            add   = true;
                                            impor = val.isImportant() || (specificity.getPriority() > 0);
                                            if (impor) break;
                                        }
                                    }
                                }
                            }
                        }
                        // Inline styles are checked only when the cascade has not already made the
                        // property important; an inline value with a non-empty priority marks it
                        // important.
                        if (! impor && (inlineStyles != null) && (inlineStyles.getLength() > 0)) {
                            if (! isShorthand) {
                                String val = inlineStyles.getPropertyValueSimple(prop);
                                if (! TextUtils.isEmpty(val)) {
                                    add   = true;
                                    impor = !TextUtils.isEmpty(inlineStyles.getPropertyPriority(prop));
                                }
                            }
                            else {
                                for (CssProperty longhand : CssPropertyValidator.getShorthandLonghands(cssProp)) {
                                    String val = inlineStyles.getPropertyValueSimple(longhand.toString());
                                    if (! TextUtils.isEmpty(val)) {
                                        add   = true;
                                        impor = !TextUtils.isEmpty(inlineStyles.getPropertyPriority(longhand.toString()));
                                        if (impor) break;
                                    }
                                }
                            }
                        }
                        if (add) {
                            // The value written is the host's computed value, not the declared
                            // text; a shorthand is rebuilt from computed longhands. Example: a
                            // declared stroke-width only marks the property, and its text comes
                            // from parentStyles.
                            String rval = !isShorthand ? parentStyles.getPropertyValue(prop) : ShorthandRegistry.shorthandValue(cssProp, parentStyles);
                            if (! TextUtils.isEmpty(rval)) {
                                if (sd == null) {
                                    sd = new StyleDeclaration();
                                }
                                // The text is parsed by the SVG document's engine for the paired
                                // SVG element; empty values add nothing.
                                sd.append(engine.parsePropertyValue((CSSStylableElement)elementStyleNode, prop, rval), count, impor);
                            }
                        }
                        count++;
                    }
                    if (sd != null) {
                        StyleRule rule = new StyleRule();
                        // The selector matches by identity with specificity 0, so the rule reaches
                        // this one SVG element and no other.
                        rule.setSelectorList(new DirectElementSelector((Element)elementStyleNode));
                        rule.setStyleDeclaration(sd);
                        if (rootSheet == null) {
                            rootSheet = new StyleSheet();
                            // The sheet is created on the first rule and applies to all media.
                            rootSheet.setMedia(new AllMediaList());
                        }
                        rootSheet.append(rule);
                    }
                }
            }
            // Depth-first step in lockstep: go to the first element child, else the next element
            // sibling, else climb until an ancestor below rootNode has a next sibling. The walk
            // stays inside rootNode's subtree, and a childless rootNode ends it at once.
            Node newStyleStyleNode   = nextElement(styleStyleNode.getFirstChild());
            Node newElementStyleNode = nextElement(elementStyleNode.getFirstChild());
            if (newStyleStyleNode != null) {
                styleStyleNode   = newStyleStyleNode;
                elementStyleNode = newElementStyleNode;
            }
            else {
                if (styleStyleNode == rootNode) {
                    styleStyleNode = null;
                }
                else {
                    newStyleStyleNode   = nextElement(styleStyleNode.getNextSibling());
                    newElementStyleNode = nextElement(elementStyleNode.getNextSibling());
                    if (newStyleStyleNode != null) {
                        styleStyleNode   = newStyleStyleNode;
                        elementStyleNode = newElementStyleNode;
                    }
                    else {
                        do {
                            styleStyleNode   = styleStyleNode.getParentNode();
                            elementStyleNode = elementStyleNode.getParentNode();
                            // At rootNode both candidates are null, which ends the do loop and
                            // then the outer walk.
                            newStyleStyleNode   = (styleStyleNode == rootNode ? null : nextElement(styleStyleNode.getNextSibling()));
                            newElementStyleNode = (styleStyleNode == rootNode ? null : nextElement(elementStyleNode.getNextSibling()));
                        }
                        while ((newStyleStyleNode == null) && (styleStyleNode != rootNode));
                        styleStyleNode   = newStyleStyleNode;
                        elementStyleNode = newElementStyleNode;
                    }
                }
            }
        }
        if (rootSheet != null) {
            // The user style sheet is set only when at least one rule was built.
            engine.setUserStyleSheet(rootSheet);
        }
    }

    private Node nextElement(Node start) {
        // Returns start itself if it is an element, else its next element sibling, or null when
        // none follows.
        while ((start != null) && (start.getNodeType() != Node.ELEMENT_NODE)) {
            start = start.getNextSibling();
        }
        return start;
    }

    /**
     * Serves as both the selector and a selector list whose only item is itself.
     */
    private static class DirectElementSelector implements ExtendedSelector, SelectorList {

        private final Element element;

        public DirectElementSelector(Element element) {
            this.element = element;
        }

        public boolean match(Element e, String pseudoElement) {
            return this.element == e;
        }

        public int getSpecificity() {
            return 0;
        }

        public short getSelectorType() {
            return 0;
        }

        /**
         * Matching uses identity only, so no attributes are reported.
         */
        public void fillAttributeSet(Set attrSet) {
        }

        public String toString() {
            return "DirectElementSelector(" + element + ")";
        }

        public int getLength() {
            return 1;
        }

        public Selector item(int index) {
            if (index != 0) {
                return null;
            }
            return this;
        }

    }

    private static final class AllMediaList implements SACMediaList {

        public String item(int index) {
            if (index != 0) {
                return null;
            }
            return "all";
        }

        public int getLength() {
            return 1;
        }

    }

    @Override
    protected CustomColors.CustomColorValue createColorValue(String text, String fallback) {
        // Same cache choice as the base class, but values also get the host model and rootNode so
        // currentColor can be resolved.
        Map<String, Color> colors = userAgent instanceof SvgUserAgent ? ((SvgUserAgent)userAgent).getNamedColors() : null;
        return new CurrentColorValue(text, colorContext, fallback, viewContext.getModel(), rootNode, colors);
    }

    /**
     * ColorValue supporting a special 'currentColor' cssText value.
     *
     */
    public static final class CurrentColorValue extends ColorValue {

        private final CSSStyledDocument        styles;
        private final Node                     contextNode;

        public CurrentColorValue(String text, ColorContext colorSpace, String fallback, CSSStyledDocument styles, Node contextNode, Map<String, Color> colorCache) {
            super(text, colorSpace, fallback, colorCache);
            this.styles = styles;
            this.contextNode = contextNode;
        }

        @Override
        protected String resolveCssText(Element element) {
            // Example: for currentColor on an SVG element, the host node in the same place is
            // found and its computed color is read, climbing to parents while the result is still
            // currentColor.
            String cssText = super.resolveCssText(element);
            if ((element instanceof Element) && CssKeyword.CURRENTCOLOR.toString().equalsIgnoreCase(cssText)) {
                Node node = SvgUtils.findEquivalentNode(element, contextNode);
                while ((node instanceof Element) && CssKeyword.CURRENTCOLOR.toString().equalsIgnoreCase(cssText)) {
                    cssText = styles.getComputedStyle2((Element)node).getValue(CssProperty.COLOR).getCssText();
                    node    = node.getParentNode();
                }
            }
            // If the chain ends without a concrete color, black is used.
            if (CssKeyword.CURRENTCOLOR.toString().equalsIgnoreCase(cssText)) {
                return CssKeyword.BLACK.toString();
            }
            // The remaining text goes through the host's value substitution with a style stack
            // that starts at this element. An empty substituted value means no color, and a null
            // result keeps the text unchanged.
            ComputedValue value = styles.getValueSubstituter().substituteValue(CssProperty.COLOR, null, styles.getValueContext().parseValue(cssText, CssProperty.COLOR), new ElementStyleStack(element), element, styles.getDomStyleContext());
            if (value != null) {
                if (value.isEmpty()) {
                    return null;
                }
                return value.getCssText();
            }
            return cssText;
        }

    }

    /**
     * Getter for root style node.
     *
     */
    public Node getRootNode() {
        return rootNode;
    }

    /**
     * Host node whose subtree initializeDocument mirrors; ElementStyleStack also uses it as the
     * style source for elements directly under an SVG document.
     */
    private final Node rootNode;

    @Override
    public URIResolver createURIResolver(SVGDocument doc, DocumentLoader loader) {
        // The user agent is cast to SvgUserAgent, so this resolver requires one.
        return new LocalFragmentURIResolver(doc, loader, viewContext.getDocument(), (SvgUserAgent)userAgent);
    }

    private static final class LocalFragmentURIResolver extends SVGURIResolver {

        private final Document document;
        private final SvgUserAgent agent;

        private LocalFragmentURIResolver(SVGDocument svgDocument, DocumentLoader documentLoader, Document document, SvgUserAgent agent) {
            super(svgDocument, documentLoader);
            this.document = document;
            this.agent = agent;
        }

        @Override
        public Node getNode(String uri, Element ref) throws MalformedURLException, IOException, SecurityException {
            String href = resolveHref(uri, ref);
            if (TextUtils.isEmpty(href)) return null;
            try {
                URL url = null;
                // A fragment-only href is local. Otherwise the URL counts as local when its
                // protocol, host, port and path equal those of the host document URI, or failing
                // that its base URI; queries and fragments are not compared.
                boolean local = href.startsWith("#");
                if (! local) {
                    url = SecurityContext.inert().newURL(href);
                    URL url2 = SecurityContext.inert().newURL(document.getDocumentURI());
                    local = Objects.equals(url.getPath(), url2.getPath()) && Objects.equals(url.getHost(), url2.getHost()) && Objects.equals(url.getProtocol(), url2.getProtocol()) && (url.getPort() == url2.getPort());
                }
                if (! local) {
                    URL url2 = SecurityContext.inert().newURL(document.getBaseURI());
                    local = Objects.equals(url.getPath(), url2.getPath()) && Objects.equals(url.getHost(), url2.getHost()) && Objects.equals(url.getProtocol(), url2.getProtocol()) && (url.getPort() == url2.getPort());
                }
                if (local) {
                    // Example: "page.xml#logo" gives the id "logo", looked up first in the
                    // referencing element's document, then through the user agent.
                    String fid = href.substring(href.indexOf("#") + 1); //NON-NLS
                    if ((ref != null) && (ref.getOwnerDocument() != null)) {
                        Element sym = ref.getOwnerDocument().getElementById(fid);
                        if (sym != null) {
                            return sym;
                        }
                    }
                    Node n = agent.findNodeExternal(fid, ref);
                    if (n != null) return n;
                }
            }
            catch (Exception ex) {
                // fall back to the default resolution below
            }
            // Any exception during the local lookup, such as a malformed URI, falls through to the
            // inherited resolution, which also handles every non-local href.
            return super.getNode(href, ref);
        }

    }

}
