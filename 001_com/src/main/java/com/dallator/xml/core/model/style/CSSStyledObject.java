/*
 * Computes CSS styles for DOM elements and pages from one CSSObject, using the current
 * configuration, media acceptor, default language and application properties. An element's base
 * style is built from its matching rules, with function values such as element(), content(),
 * applicationValue and the attribute functions resolved against that element, then its inline
 * style, and is then computed against its parent's base style. Pseudo-class styles are computed
 * against the element's own base style. Page styles are grouped by page name and page side, merged
 * with the default page name's styles, and then computed. Nothing is cached, so every lookup
 * recomputes from the CSSObject. Every setter that changes shared state calls updatePagedMedia.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.MediaAcceptor;
import com.dallator.css.dom.CSSObject;
import com.dallator.css.dom.CSSPageRuleImpl;
import com.dallator.css.dom.CssPageConstants;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSMarginOrDeclarationImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.Property;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.css.parser.CssParser;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.css.parser.selectors.LangConditionImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.util.Log;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.dallator.w3c.css.sac.InputSource;
import com.dallator.w3c.css.sac.LexicalUnit;
import com.dallator.w3c.css.sac.CSSException;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import com.dallator.w3c.dom.css.ElementCSSInlineStyle;
import com.dallator.w3c.dom.css.CSSValueList;

/**
 * Convienience methods for CSS documents referencing to DOM documents.
 */
public class CSSStyledObject {

    /**
     * Names of the functions that are resolved against the current element.
     */
    public static final String ATTR_BY_UNIT = "AttrByUnit";
    /**
     * These names are matched case-insensitively in resolveFunctionValues; both attribute
     * functions read an attribute, and only ATTR_BY_UNIT also converts a parsed value of primitive
     * type 1 to pixels.
     */
    public static final String ATTR_VALUE = "AttrValue";
    public static final String ELEMENT_FUNCTION_NAME = "element";
    public static final String CONTENT_FUNCTION_NAME = "content";
    public static final String APPLICATION_FUNCTION_NAME = "applicationValue";

    /**
     * getPageDefaultSize reads item 0 of this list as the width and item 1 as the height.
     */
    private static final CSSValueList a4PageSize = CSSPageRuleImpl.SIZE_A4;

    /**
     * Source of every element and page style; while it is null, computeClassedStyle and
     * getPageStyleMap return null.
     */
    CSSObject cssObject;
    /**
     * Passed to every style and page-style lookup and to language detection; setCSSConfiguration
     * keeps the change listener registered on whichever instance is current.
     */
    ViewCSSConfiguration cssConfiguration = null;

    public static final boolean FIRST_PAGE_IS_LEFT = true;
    /**
     * Together with the page number, this decides which pages are left pages (see
     * isLeftPageNumber) and which side the first page's style is merged from.
     */
    private boolean firstPageIsLeft = FIRST_PAGE_IS_LEFT;

    /**
     * The constructor installs the log as this parser's error handler, so parse errors go to
     * getLog().
     */
    private CssParser cssomParser = new CssParser();
    private final Log log = new Log();

    /**
     * Passed to the CSSObject lookups to filter rules by media; updatePagedMedia derives
     * pagedMedia from it.
     */
    private MediaAcceptor mediaAcceptor = MediaAcceptorImpl.SCREEN_MEDIA_ACCEPTOR;

    private String defaultLanguage;
    /**
     * Values read by the applicationValue function; a null value removes the key instead of
     * storing null.
     */
    private HashMap applicationProperties = new HashMap();

    /**
     * Configuration changes only refresh pagedMedia; styles pick up the new configuration on their
     * next lookup because nothing is cached.
     */
    private ViewCSSConfiguration.CSSConfigurationChangedEventListener cssConfigurationChangedListener = new ViewCSSConfiguration.CSSConfigurationChangedEventListener() {
        public void cssConfigurationChanged() {
            updatePagedMedia();
        }
    };

    public CSSStyledObject() {
        // Every constructor runs this, so the parser reports to the log from the start.
        cssomParser.setErrorHandler(log);
    }

    /**
     * Creates a new <code>CSSStyledObject</code> with the given <code>cssObject</code>.
     */
    public CSSStyledObject(CSSObject cssObject) {
        // Chains to the no-argument constructor so the parser's error handler is installed before
        // the CSS object is set.
        this();
        this.cssObject = cssObject;
    }

    public boolean isLeftPageNumber(int pageNumber) {
        // XOR flips the result for even pages. With firstPageIsLeft true, page 1 gives true ^
        // false = true (left) and page 2 gives true ^ true = false (right); with false, the sides
        // swap. Negative odd numbers give a remainder of -1, so they count as odd.
        return firstPageIsLeft ^ (pageNumber % 2 == 0);
    }

    public boolean firstPageIsLeft() {
        return firstPageIsLeft;
    }

    public void setFirstPageIsLeft(boolean firstPageIsLeft) {
        this.firstPageIsLeft = firstPageIsLeft;
        // The page side is read again on each getPageStyle call, so the new setting applies to the
        // next page lookup.
        updatePagedMedia();
    }

    public CSSObject getCSSObject() {
        return cssObject;
    }

    /**
     * Returns the same object for every element; computeClassedStyle fetches all element styles
     * through this hook.
     */
    CSSObject getCSSObjectForElement(Element currentElement) {
        return cssObject;
    }

    CSSObject getStyleSourceObject() {
        return cssObject;
    }

    public ViewCSSConfiguration getCSSConfiguration() {
        return cssConfiguration;
    }

    public void setCSSConfiguration(ViewCSSConfiguration viewCSSConfiguration) {
        // The identity check skips re-registering the listener when the same configuration is set
        // again.
        if (cssConfiguration != viewCSSConfiguration) {
            if (cssConfiguration != null) {
                // The listener is detached from the old configuration so that only the current one
                // can trigger updatePagedMedia.
                cssConfiguration.removeCSSConfigurationChangedListener(cssConfigurationChangedListener);
            }

            cssConfiguration = viewCSSConfiguration;

            if (cssConfiguration != null) {
                cssConfiguration.addCSSConfigurationChangedListener(cssConfigurationChangedListener);
            }

            updatePagedMedia();
        }
    }

    public Log getLog() {
        return log;
    }

    public CssParser getCSSOMParser() {
        return cssomParser;
    }

    public CSSStyleSheetImpl parseStyleSheet(String styleSheetDocumentText) throws IOException {
        // Wraps the text in a StringReader and parses it with the same parser and error log.
        return parseStyleSheet(new InputSource(new java.io.StringReader(styleSheetDocumentText)));
    }

    public CSSStyleSheetImpl parseStyleSheet(InputSource styleSheetDocument) throws IOException {
        // The cast assumes the parser returns a CSSStyleSheetImpl.
        return (CSSStyleSheetImpl) getCSSOMParser().parseStyleSheet(styleSheetDocument);
    }

    public void setApplicationPropertyString(String name, String value) {
        // Wraps the value in single quotes so it is stored as CSS string text; for example "abc"
        // is stored as 'abc'.
        setApplicationProperty(name, "'" + value + '\'');
    }

    public void setApplicationProperty(String name, Object value) {
        // put and remove both return the previous value, so a notification fires only when the new
        // value differs from the old one under SystemToolkit.objectEquals. Setting "x" to "a"
        // twice notifies only once, and removing an absent key with null does not notify. A null
        // name is ignored.
        if (name != null && !SystemToolkit.objectEquals(value, value != null ? applicationProperties.put(name, value) : applicationProperties.remove(name))) {
            onApplicationPropertyChanged(name);
        }
    }

    public Object getApplicationProperty(String name) {
        return name != null ? applicationProperties.get(name) : null;
    }

    public HashMap getApplicationProperties() {
        // HashMap.clone is shallow: callers cannot change the keys stored here, but the values are
        // the same objects.
        return (HashMap) applicationProperties.clone();
    }

    public void setApplicationProperties(HashMap applicationProperties) {
        // Stores the given map itself, so later changes the caller makes to it are seen here
        // without any notification.
        this.applicationProperties = applicationProperties;
        updatePagedMedia();
    }

    public MediaAcceptor getMediaAcceptor() {
        return mediaAcceptor;
    }

    public void setMediaAcceptor(String mediaAcceptor) {
        // Builds an acceptor from the media string; pagedMedia is refreshed only when it differs
        // from the current acceptor under SystemToolkit.objectEquals.
        MediaAcceptor newAcceptor = new MediaAcceptorImpl(mediaAcceptor);
        if (!SystemToolkit.objectEquals(this.mediaAcceptor, newAcceptor)) {
            this.mediaAcceptor = newAcceptor;
            updatePagedMedia();
        }
    }

    public void setMediaAcceptor(MediaAcceptor acceptor) {
        if (!SystemToolkit.objectEquals(this.mediaAcceptor, acceptor)) {
            this.mediaAcceptor = acceptor;
            updatePagedMedia();
        }
    }

    /**
     * Holds whether the media acceptor accepts "print"; it is only recomputed by updatePagedMedia.
     */
    private boolean pagedMedia = false;

    public final boolean isPagedMedia() {
        return pagedMedia;
    }

    public void setDefaultLanguage(String defaultLanguage) {
        if (!SystemToolkit.objectEquals(defaultLanguage, this.defaultLanguage)) {
            this.defaultLanguage = defaultLanguage;
            updatePagedMedia();
        }
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public String getLanguage(Element element) {
        // Resolves the element's language from the document, using the configuration and this
        // object's default language as inputs.
        return LangConditionImpl.determineLanguage(element, getCSSConfiguration(), getDefaultLanguage());
    }

    /**
     * Any change to an application property recomputes pagedMedia.
     */
    void onApplicationPropertyChanged(String propertyName) {
        updatePagedMedia();
    }

    void updatePagedMedia() {
        // mediaAcceptor must be non-null here, since every setter that changes state ends up
        // calling this method.
        pagedMedia = mediaAcceptor.acceptMediaType("print");
    }

    public String getLinkTarget(CSSStyleDeclarationImpl style) {
        // Reads the -ro-link declaration; with no such declaration the element has no link target
        // and null is returned.
        final CSSValueImpl linkValue = (CSSValueImpl) style.getPropertyCSSValueSimple("-ro-link");
        if (linkValue == null) return null;
        // Values of primitive types 19, 20 and 21 give their string value without CSS quoting; any
        // other type gives its full CSS text.
        switch (linkValue.getPrimitiveType()) {
            //<p>value types returned by their string value
            case 19:
            case 20:
            case 21:
                return linkValue.getStringValue();
            default:
                return linkValue.getCssText();
        }
    }

    public final String getLinkTarget(Element element) {
        // Computes the element's base style first, so links declared by stylesheets, inline style
        // or resolved functions all count.
        return getLinkTarget(getComputedStyle(element));
    }

    public Dimension getPageDefaultSize(int pageNumber) {
        // Converts each A4 size value with unit code 5, passes the page number through, and rounds
        // the result to whole numbers.
        return new Dimension(
                Math.round(((CSSValueImpl) a4PageSize.item(0)).getFloatValue((short) 5, pageNumber)),
                Math.round(((CSSValueImpl) a4PageSize.item(1)).getFloatValue((short) 5, pageNumber))
        );
    }

    private static final CSSStyleDeclarationImpl getStyleDeclaration(Element element) throws CSSException {
        // The element must implement ElementCSSInlineStyle or the cast fails; a null element gives
        // null.
        return element != null ? (CSSStyleDeclarationImpl) ((ElementCSSInlineStyle) element).getStyle() : null;
    }

    String[] collectPropertyValues(PSVIDocumentImplExt doc, String propertyName) {
        // Returns null rather than an empty array when no element in the document declares the
        // property.
        final List list = collectPropertyValuesFrom(null, doc.getDocumentElement(), propertyName);

        return list == null ? null : (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Depth-first walk in document order: the element's own value is added before its descendants'
     * values. The list is created on the first match and passed down and returned through the
     * recursion, so it stays null if nothing matches.
     */
    private List collectPropertyValuesFrom(List collectedValues, Element elem, String property) {
        assert elem != null;

        // Each call computes the element's full base style, including its ancestors' base styles,
        // so the walk costs more for deep trees.
        final NonOMProperty prop = (NonOMProperty) getBaseStyle(elem).getPropertyDeclarationSimple(property);

        if (prop != null) {
            if (collectedValues == null) {
                collectedValues = new ArrayList();
            }
            collectedValues.add(prop.getValue().getCssText());
        }

        final Node child = elem.getFirstChild();

        for (Node n = child; n != null; n = n.getNextSibling()) {
            // Only element children are descended into; text, comments and other nodes cannot
            // carry a style.
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                collectedValues = collectPropertyValuesFrom(collectedValues, (Element) n, property);
            }
        }

        return collectedValues;
    }
    
    public static final String computeAttrContent(Element element, String attributeName, String namespaceURI) {
        // Reads the attribute without recording any style dependency.
        return computeAttrValue(element, attributeName, namespaceURI, null);
    }

    private static final String computeAttrValue(Element element, final String attributeName, final String namespaceURI, final StyleDependencyManager styleDependencyManager) {
        if (attributeName == null) return null;

        Element toAccess = element;

        // The second argument is compared case-insensitively with local names, starting at the
        // element itself and moving up through its ancestors. For a td inside a table, with the
        // names "border" and "table", the attribute is read from the table. If no node matches, or
        // the match is not an element, the element itself is read.
        if (namespaceURI != null) {
            //<p>If a name is given, we go bubbling up the nodes to find
            // the nearest one with that local name.
            Node node = toAccess;
            while (node != null && !namespaceURI.equalsIgnoreCase(node.getLocalName())) {
                node = node.getParentNode();
            }
            toAccess = node != null && node.getNodeType() == Node.ELEMENT_NODE ? (Element) node : element;
            
        }

        if (styleDependencyManager != null) {
            // Records both the styled element and the element actually read, so a change on an
            // ancestor's attribute can be traced back to the styled element.
            styleDependencyManager.recordAttributeDependency(element, attributeName, toAccess);
        }

        // DOM getAttribute returns an empty string, not null, for an absent attribute.
        return toAccess.getAttribute(attributeName);
    }

    /**
     * Returns the <code>StyleDependencyManager</code> to which external style
     * dependencies like element attributes are recorded; none by default.
     */
    protected StyleDependencyManager getStyleDependencyManager() {
        // While this returns null, resolveFunctionValues and computeAttrValue skip every
        // dependency record; subclasses return a manager to receive them.
        return null;
    }

    /**
     * Returns the same prop object when nothing was replaced, so the caller can detect changes by
     * identity. Otherwise it returns a new property container that holds the replaced value, with
     * the same name and importance.
     */
    private NonOMProperty resolveFunctionValues(Element element, NonOMProperty prop, StyleDependencyManager styleDependencyManager) {
        if (prop == null) return null;
        
        CSSValueImpl value = prop.getValue();
        CSSValueImpl newValue = null;

        int length = value.getLength();
        boolean replacedValue = false;

        // A list of three items gets three passes over items 0 to 2; a single value (length 0)
        // gets exactly one pass over the value itself.
        for (int i = 0; (i < length) || i < 1/*<p>at least once for a single value*/; ++i) {
            String functionName = null;
            CSSValueImpl cssSubValue = length == 0 ? value : (CSSValueImpl) value.item(i);
            short valueType = cssSubValue.getPrimitiveType();

            switch (valueType) {
                //<p>function values
                case 32767:
                    // element() becomes an identifier holding the node name, and content() becomes
                    // an identifier holding the element's text content. Functions other than
                    // these, applicationValue and the two attribute functions are left unchanged.
                    functionName = cssSubValue.getStringValue();
                    if (ELEMENT_FUNCTION_NAME.equalsIgnoreCase(functionName)) {
                        newValue = new CSSValueImpl(LexicalUnitImpl.createIdent(null, element.getNodeName()));
                        if (styleDependencyManager != null) {
                            styleDependencyManager.recordElementDependency(element);
                        }
                        break;
                    } else if (CONTENT_FUNCTION_NAME.equalsIgnoreCase(functionName)) {
                        newValue = new CSSValueImpl(LexicalUnitImpl.createIdent(null, DOMToolkit.getTextContent(element)));
                        if (styleDependencyManager != null) {
                            styleDependencyManager.recordContentDependency(element);
                        }
                        break;
                    } else if (APPLICATION_FUNCTION_NAME.equalsIgnoreCase(functionName)) {
                        // The key parameter arrives quoted, for example 'title', and the first and
                        // last characters are cut off to give title. A key shorter than two
                        // characters would make substring throw.
                        String key = cssSubValue.getParameterString(0);
                        if (key == null) break;
                        //<p>strip the surrounding quotes
                        key = key.substring(1, key.length() - 1);
                        Object applicationProperty = getApplicationProperty(key);
                        // A stored application property takes precedence over the optional second
                        // parameter. If neither exists, the item stays unchanged, but the
                        // dependency below is still recorded.
                        String value0 = applicationProperty != null ? applicationProperty.toString() : cssSubValue.getParameterString(1);
                        if (value0 != null) {
                            newValue = new CSSValueImpl(value0);
                        }
                        if (styleDependencyManager != null) {
                            styleDependencyManager.recordApplicationDependency(key, element);
                        }
                        break;
                    } else if (!(functionName.equalsIgnoreCase(ATTR_VALUE)) && !(functionName.equalsIgnoreCase(ATTR_BY_UNIT))) {
                        break;
                    }
                    //<p>the attribute functions are resolved like attr values
                case 22:
                    {
                        // The first parameter is the attribute name and the optional second one is
                        // the ancestor name passed to computeAttrValue.
                        LexicalUnit arg1 = cssSubValue.getParameter(0);
                        final String attributeName = arg1 != null ? arg1.getStringValue() : null;
                        if (attributeName != null) {
                            //<p>optional name of the ancestor whose attribute is read
                            arg1 = cssSubValue.getParameter(1);
                            final String namespaceURI = arg1 != null ? arg1.getStringValue() : null;
                            String attrValue = computeAttrValue(element, attributeName, namespaceURI, styleDependencyManager);
                            // A null functionName means this item arrived directly as type 22, and
                            // the raw attribute text becomes an identifier, even when it is empty.
                            if (functionName == null) {
                                newValue = new CSSValueImpl(LexicalUnitImpl.createIdent(null, attrValue));
                            } else if (!attrValue.equals("")) {
                                try {
                                    newValue = new CSSValueImpl(attrValue);
                                } catch (DOMException ignore) {
                                }
                                if (newValue != null && ATTR_BY_UNIT.equalsIgnoreCase(functionName) && (newValue.getPrimitiveType() == 1)) {
                                    newValue = newValue.getPixelConvertedValue();
                                }
                            }
                        }
                        break;
                    }
                default:
                    break;
            }
            // For a list, the first replacement creates a new value object from the list before
            // any setItem runs, and later items reuse it. A single value is replaced outright.
            if (newValue != null) {
                if (length > 0) {
                    if (!replacedValue) {
                        value = new CSSValueImpl(value);
                    }
                    value.setItem(i, newValue);
                } else {
                    value = newValue;
                }
                replacedValue = true;
                // Clearing the replacement here stops the next item, which may be left unchanged,
                // from receiving this item's replacement.
                newValue = null; //<p><stateteardown>
            }
        }
        if (replacedValue) {
            // The replaced property gets the base specificity constant 16777216, plus the original
            // specificity when prop carried one.
            SpecificityImpl specificity = new SpecificityImpl(16777216);
            if (prop instanceof ComputedCSSStyleDeclaration.PropertyContainer) {
                specificity.add(((ComputedCSSStyleDeclaration.PropertyContainer) prop).getSpecificity());
            }
            prop = new ComputedCSSStyleDeclaration.PropertyContainer(prop.getName(), value, prop.isImportant(), specificity);
        }
        return prop;
    }

    /**
     * Resolves function values in every rule-derived entry, optionally adds the element's inline
     * style with SPECIFICITY_A, then computes the result against basePropertyHolder. Inline
     * declarations are added after the resolution pass, so this method does not resolve function
     * values inside them.
     */
    private void computeStyle(ComputedCSSStyleDeclaration initialStyle, Element element, ComputedCSSStyleDeclaration basePropertyHolder, StyleDependencyManager styleDependencyManager, boolean addElementStyle) {
        final Iterator iter = initialStyle.getPropertyEntryIterator();
        for (; iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            Object prop = entry.getValue();
            if (prop instanceof Property) {
                // A plain Property is wrapped first because resolveFunctionValues works on
                // NonOMProperty. If nothing is resolved, the wrapper comes back unchanged and the
                // entry keeps its original Property.
                prop = new NonOMProperty((Property) prop);
            }
            NonOMProperty resolvedProp = resolveFunctionValues(element, (NonOMProperty) prop, styleDependencyManager);
            if (prop != resolvedProp) {
                // Replacing through the entry changes initialStyle in place without disturbing the
                // iteration.
                entry.setValue(resolvedProp);
            }
        }

        if (addElementStyle && element != null) {
            final CSSStyleDeclarationImpl elementDeclaration = getStyleDeclaration(element);
            if (elementDeclaration != null) {
                //<p>add the element declaration style
                initialStyle.addStyleFromSpecificity(elementDeclaration, SpecificityImpl.SPECIFICITY_A, element);
            }
        }

        // Must run last so that both the resolved values and the inline style take part in the
        // computation.
        initialStyle.makeComputed(element, basePropertyHolder);
    }

    public String getPropertyValue(Node node, String propertyName) {
        NonOMProperty prop = getBaseProperty(node, propertyName);
        // Gives an empty string, not null, when the property is not declared.
        return prop != null ? prop.getValue().getCssText() : "";
    }

    public NonOMProperty getBaseProperty(Node node, String propName) {
        return getClassedProperty(node, (PseudoClassCombination) null, propName);
    }

    public NonOMProperty getProperty(Node node, String propName) {
        // Uses the same base-style lookup as getBaseProperty.
        return getClassedProperty(node, (PseudoClassCombination) null, propName);
    }

    public NonOMProperty getClassedProperty(Node node, String pseudoClass, String propName) {
        // A null pseudo-class name selects the base style.
        return getClassedProperty(node, pseudoClass != null ? PseudoClassCombination.create(pseudoClass) : null, propName);
    }

    public NonOMProperty getClassedProperty(Node node, PseudoClassCombination pseudoClassCombination, String propName) {
        ComputedCSSStyleDeclaration style = getClassedStyle(node, pseudoClassCombination);
        return style != null ? (NonOMProperty) style.getPropertyDeclarationSimple(propName) : null;
    }

    /**
     * Returns the CSSStyle which results from all the styles specified via
     * stylesheets and style-attributes, computed against the parent's style.
     */
    public final ComputedCSSStyleDeclaration getBaseStyle(Node node) {
        return getClassedStyle(node, (PseudoClassCombination) null);
    }

    public final ComputedCSSStyleDeclaration getBaseStyle(Element element) {
        return getClassedStyle(element, (PseudoClassCombination) null);
    }

    /**
     * Same as getBaseStyle.
     */
    public final ComputedCSSStyleDeclaration getComputedStyle(Node node) {
        return getBaseStyle(node);
    }

    public final ComputedCSSStyleDeclaration getClassedStyle(Node node, String pseudoClass) {
        return getClassedStyle(node, pseudoClass != null ? PseudoClassCombination.create(pseudoClass) : null);
    }

    public final ComputedCSSStyleDeclaration getClassedStyle(Node node, PseudoClassCombination pseudoClassCombination) {
        // A null node gives the default initial style. A non-element node, such as text inside a p
        // element, gets the inherited part of its parent's style, computed recursively. A document
        // node has a null parent, so it gets the default style's inherited part.
        if (node == null) {
            return ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE;
        } else if (node.getNodeType() != Node.ELEMENT_NODE) {
            return getClassedStyle(node.getParentNode(), pseudoClassCombination).getInheritedStyle();
        } else {
            return getClassedStyle((Element) node, pseudoClassCombination);
        }
    }
    /**
     * Returns the CSSStyle which results from all the styles specified via
     * stylesheets and style-attributes for the given pseudo class combination.
     */
    public final ComputedCSSStyleDeclaration getClassedStyle(Element element, PseudoClassCombination pseudoClassCombination) {
        // Unlike the Node overload, a null element gives null here.
        if (element == null) return null;
        return computeClassedStyle(element, pseudoClassCombination);
    }

    /**
     * For page 1 the "first" style of the named page map is tried first. Next comes "left" or
     * "right" from isLeftPageNumber, then the side-less entry under the null key, and finally the
     * default initial style. With firstPageIsLeft true, page 2 uses "right". The whole page map is
     * rebuilt on every call.
     */
    public ComputedCSSStyleDeclaration getPageStyle(int pageNumber, String pageTypeName) {
        ComputedCSSStyleDeclaration pageStyle = null;
        final Map pageStyleMap = getPageStyleMap();
        if (pageStyleMap != null) {
            Map pageTypeStyles = (Map) pageStyleMap.get(pageTypeName != null ? pageTypeName : CssPageConstants.DEFAULT_PAGE_NAME);
            // An unknown page name falls back to the default page name's styles.
            if ((pageTypeStyles == null) && (pageTypeName != null) && (!pageTypeName.equals(CssPageConstants.DEFAULT_PAGE_NAME))) {
                pageTypeStyles = (Map) pageStyleMap.get(CssPageConstants.DEFAULT_PAGE_NAME);
            }
            if (pageTypeStyles != null) {
                if (pageNumber == 1) {
                    //<p> first page may be with or without left/right styles...
                    pageStyle = (ComputedCSSStyleDeclaration) pageTypeStyles.get("first");
                    if (pageStyle != null) {
                        return pageStyle;
                    }
                }

                pageStyle = (ComputedCSSStyleDeclaration) (isLeftPageNumber(pageNumber) ? pageTypeStyles.get("left") : pageTypeStyles.get("right"));
                if (pageStyle == null) {
                    pageStyle = (ComputedCSSStyleDeclaration) pageTypeStyles.get(null/*rules without pseudo-classes apply to both pages*/);
                }
            }
        }
        return pageStyle != null ? pageStyle : ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE;
    }

    /**
     * Nothing is cached: computing a base style recomputes the parent's base style, and so on up
     * to the root, for every call.
     */
    ComputedCSSStyleDeclaration computeClassedStyle(final Element element, final PseudoClassCombination pseudoClassCombination) {
        if (element == null) {
            return null;
        }
        final CSSObject sourceStyledObject = getCSSObjectForElement(element);
        if (sourceStyledObject == null) {
            return null;
        } else {
            ComputedCSSStyleDeclaration initialStyle = sourceStyledObject.getStyle(null, element, pseudoClassCombination, cssConfiguration, mediaAcceptor, defaultLanguage);

            // A pseudo-class style is computed against the element's own base style, and inline
            // style is not added to it.
            if (pseudoClassCombination != null) {
                //<p>When combined with pseudo classes the base style of the element is the property holder...
                final ComputedCSSStyleDeclaration baseStyle = getBaseStyle(element);
                if (initialStyle == null) {
                    // When no rule matches the pseudo-class, the result is the inherited part of
                    // the element's base style.
                    return baseStyle.getInheritedStyle(); //<p>base node style for those nodes without own style
                }
                computeStyle(initialStyle, element, baseStyle, getStyleDependencyManager(), false);
            } else {
                ComputedCSSStyleDeclaration basePropertyHolder;
                final Node parentNode = element.getParentNode();
                // A root element, whose parent is the document or null, is computed against the
                // default initial style.
                if (parentNode != null && parentNode.getNodeType() == Node.ELEMENT_NODE) {
                    basePropertyHolder = getBaseStyle((Element) parentNode);
                } else {
                    basePropertyHolder = ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE; //<p>root node
                }

                if (initialStyle == null) {
                    // An empty declaration still lets inline style and inheritance apply when no
                    // rule matches.
                    initialStyle = new ComputedCSSStyleDeclaration();
                } else {
                    // The link check reads the rule declarations before function values are
                    // resolved, so a -ro-link given by a function still counts as a link.
                    final String linkTarget = getLinkTarget(initialStyle);
                    if (linkTarget != null) {
                        //<p>links also get the style of the link pseudo class
                        ComputedCSSStyleDeclaration linkStyle = sourceStyledObject.getStyle(null, element, PseudoClassToolkit.LINK_PSEUDO_CLASS, cssConfiguration, mediaAcceptor, defaultLanguage);
                        if (linkStyle != null) {
                            // Link pseudo-class rules are merged in with a null specificity and no
                            // element.
                            initialStyle.addStyleFromSpecificity(linkStyle, null, null);
                        }
                    }
                }
                computeStyle(initialStyle, element, basePropertyHolder, getStyleDependencyManager(), true);
            }
            return initialStyle;
        }
    }

    /**
     * For each page type in the succeeding map, creates an empty entry in the preceding map if
     * needed, then merges the succeeding entry's properties and margins into it. A null succeeding
     * map does nothing.
     */
    private void mergePageStyleMap(Map precedingStyleMap, Map sucedingStyleMap) {
        if (sucedingStyleMap != null) {
            for (Iterator pageStylesFromTypes = sucedingStyleMap.entrySet().iterator(); pageStylesFromTypes.hasNext();) {
                Map.Entry entryFromType = (Map.Entry) pageStylesFromTypes.next();
                final String type = (String) entryFromType.getKey();
                ComputedCSSMarginOrDeclarationImpl precedingPageStyle = (ComputedCSSMarginOrDeclarationImpl) precedingStyleMap.get(type);
                if (precedingPageStyle == null) {
                    precedingPageStyle = new ComputedCSSMarginOrDeclarationImpl();
                    precedingStyleMap.put(type, precedingPageStyle);
                }
                precedingPageStyle.mergePropertiesAndMargins((ComputedCSSMarginOrDeclarationImpl) entryFromType.getValue());
            }
        }
    }

    private void applyDefaultPageMargins(Map pageStyles) {
        // The entry under the null key holds rules without a page pseudo-class.
        final ComputedCSSMarginOrDeclarationImpl defaultPageStyle = (ComputedCSSMarginOrDeclarationImpl) pageStyles.get(null);
        for (Iterator iter = pageStyles.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            final String type = (String) entry.getKey();
            if (type != null && type.equals("first")) continue; //the first page is merged separately below
            final ComputedCSSMarginOrDeclarationImpl pageStyle = (ComputedCSSMarginOrDeclarationImpl) entry.getValue();
            pageStyle.mergePropertiesAndMargins(defaultPageStyle);
        }

        final ComputedCSSMarginOrDeclarationImpl firstPageStyle = (ComputedCSSMarginOrDeclarationImpl) pageStyles.get("first");
        // This runs after left and right have received the default style, so the first page also
        // gets the default style through its side. With firstPageIsLeft true, "first" is merged
        // with "left".
        if (firstPageStyle != null) {
            //<p>the first page also takes the left or right style of the side it is on,
            // or else the default style
            ComputedCSSMarginOrDeclarationImpl precedingPageStyle = (ComputedCSSMarginOrDeclarationImpl) pageStyles.get(
                    isLeftPageNumber(1) ? "left" : "right");
            // With no style for that side, the first page merges the default style directly.
            if (precedingPageStyle == null) {
                precedingPageStyle = defaultPageStyle;
            }
            firstPageStyle.mergePropertiesAndMargins(precedingPageStyle);
        }
    }

    /**
     * Merges the succeeding page style map into the preceding one and then
     * applies the default page style to its entries.
     */
    private void mergePageStyleMaps(Map precedingStyleMap, Map sucedingStyleMap) {
        // A null preceding map is skipped, so the succeeding map's types are not added anywhere.
        if (precedingStyleMap != null) {
            mergePageStyleMap(precedingStyleMap, sucedingStyleMap);
            applyDefaultPageMargins(precedingStyleMap);
        }
    }

    private void computeAllPageStyles(Map pageStyles) {
        if (pageStyles != null) {
            for (Iterator iter = pageStyles.values().iterator(); iter.hasNext();) {
                final ComputedCSSStyleDeclaration pageStyle = (ComputedCSSStyleDeclaration) iter.next();
                // Each page style is computed in place with no element, no parent style and no
                // dependency manager; with no element, no inline style is added.
                computeStyle(pageStyle, null, null, null, true);
            }
        }
    }

    Map getPageStyleMap() {
        final CSSObject sourceStyledObject = getStyleSourceObject();
        if (sourceStyledObject == null) return null;

        // The result maps each page name to a map from page type ("first", "left", "right" or
        // null) to a style.
        final Map pageStyleMap = sourceStyledObject.getPageStyles(null, cssConfiguration, mediaAcceptor);
        if (pageStyleMap != null) {
            final Map defaultStyleMap = (Map) pageStyleMap.get(CssPageConstants.DEFAULT_PAGE_NAME);
            // The default page map is completed before any other map merges it, so every named map
            // receives an already-completed default.
            mergePageStyleMaps(defaultStyleMap, null); //<p>apply the default page style within the default page map first
            for (Iterator pageSpecificStyles = pageStyleMap.values().iterator(); pageSpecificStyles.hasNext();) {
                Map pageStyles = (Map) pageSpecificStyles.next();
                // The default map is skipped by identity so it is not merged into itself a second
                // time.
                if (pageStyles != defaultStyleMap) {
                    mergePageStyleMaps(pageStyles, defaultStyleMap);
                }
            }

            // Computation runs only after all merging has finished, so the computed values include
            // the merged declarations.
            for (Iterator iter = pageStyleMap.values().iterator(); iter.hasNext();) {
                final Map pageTypeMap = (Map) iter.next();
                computeAllPageStyles(pageTypeMap);
            }
        }
        return pageStyleMap;
    }
    
    /**
     * Provides hook points for recording style dependencies to external items influencing the style
     * like element attribute values or application values.
     */
    protected static class StyleDependencyManager {
        //<p/>By default no dependencies are recorded.
        
        void recordAttributeDependency(Element element, String attributeName, Element accessedElement) {
        }

        /**
         * Called when element() is resolved for the element.
         */
        void recordElementDependency(Element element) {
        }

        /**
         * Called when content() is resolved from the element's text.
         */
        void recordContentDependency(Element element) {
        }

        /**
         * Called for every applicationValue with a key, even when neither the property nor a
         * fallback gives a value.
         */
        void recordApplicationDependency(String applicationPropertyName, Element element) {
        }

    }
}
