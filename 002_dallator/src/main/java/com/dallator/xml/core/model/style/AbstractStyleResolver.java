/*
 * Resolves CSS styles for DOM nodes and for page boxes. Node lookups, with or without a
 * pseudo-element, go through the abstract computeStyle, which subclasses build on the rule sets
 * returned by getCssObject and getRootCssObject. Page styles come from the root rule set: each
 * named page is merged with the default page, each side with the side-less style and the first
 * page with the side it falls on, and then every one is resolved by the shared StyleComputer. The
 * media acceptor, configuration, language, left-first flag and application property map are shared
 * state, and changes to most of them refresh the cached print flag.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.MediaAcceptor;
import com.dallator.css.CSSConfiguration;
import com.dallator.css.dom.CSSObject;
import com.dallator.css.dom.CSSPageRuleImpl;
import com.dallator.css.dom.CssPageConstants;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSMarginOrDeclarationImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.css.dom.util.StyleDependencyManager;
import com.dallator.css.parser.CssParser;
import com.dallator.css.parser.selectors.LangConditionImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.Log;
import com.dallator.util.ObjectUtils;
import com.dallator.util.css.CssUtil;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import com.dallator.w3c.dom.css.CSSValueList;

public abstract class AbstractStyleResolver {
        
    /**
     * printMedia starts false and is recomputed only when updatePrintFlag runs, so this default
     * acceptor affects isPrintMedia only after the first refresh.
     */
    private static final MediaAcceptor defaultMediaAcceptor = MediaTypeFilter.screenFilter;  
    /**
     * Width at index 0 and height at index 1; getPageSize reads only these two values.
     */
    private static final CSSValueImpl[] defaultPageSizes = { CSSPageRuleImpl.VALUE_A4_WIDTH, CSSPageRuleImpl.VALUE_A4_HEIGHT };
    
    public static final boolean trueFlag = true;    
    public static final boolean falseFlag = false;    
    public static final boolean enabledFlag = true;
    
    public static final String attrByUnitName = "AttrByUnit";
    public static final String attrValueName = "AttrValue";
    public static final String elementName = "element";
    public static final String contentName = "content";
    public static final String applicationValueName = "applicationValue";
    public static final String sectionDescriptionName = "ro-section-description";
    

    
    /**
     * This class assigns it only in the one-argument constructor; subclasses may read it in their
     * getCssObject.
     */
    protected CSSObject cssObject;

    /**
     * hasStyle casts this to CSSConfiguration, so a non-null configuration must also implement
     * that type or hasStyle throws ClassCastException.
     */
    protected CssAttributeHandler configuration = null;
    /**
     * One listener instance is kept so that setConfiguration can remove exactly the listener it
     * added earlier.
     */
    private CssAttributeHandler.CssConfigurationListener configListener = new ConfigurationChangeListener();

    private CssParser parser = new CssParser();
    private final Log log = new Log();

    private MediaAcceptor mediaAcceptor = defaultMediaAcceptor;
    private boolean printMedia = false;
    private boolean leftFirst = true;
    private String language;

    /**
     * Field initializers run in declaration order, so this map must be declared before styleCache,
     * which receives the same map reference at construction.
     */
    private HashMap properties = new HashMap();
    private final StyleDependencyManager styleCache = new StyleDependencyManager(properties);
    protected StyleComputer styleComputer = new StyleComputer(this);

    public AbstractStyleResolver() {
        // Parse errors are reported to this resolver's log, which getLog exposes.
        parser.setErrorHandler(log);
    }


    public AbstractStyleResolver(CSSObject cssObject) {
        this();
        this.cssObject = cssObject;
    }


    public String getPropertyValueText(final Node element, final String propertyName) {
        final NonOMProperty prop = getProperty(element, propertyName);
        // A missing property yields an empty string, not null.
        return prop != null ? prop.getValue().getCssText() : "";
    }


    public NonOMProperty getProperty(final Node element, final String propertyName) {
        // A null combination selects the node's own style rather than a pseudo-element style.
        return getCombinationProperty(element, (PseudoClassCombination) null, propertyName);
    }


    public NonOMProperty findProperty(final Node element, final String propertyName) {
        // Performs exactly the same lookup as getProperty.
        return getCombinationProperty(element, (PseudoClassCombination) null, propertyName);
    }


    public NonOMProperty getPseudoProperty(final Node element, final String pseudo, final String propertyName) {
        return getCombinationProperty(element, pseudo != null ? PseudoClassCombination.create(pseudo) : null, propertyName);
    }



    public NonOMProperty getCombinationProperty(final Node element, final PseudoClassCombination combination, final String propertyName) {
        // A null element gets the default initial style from getStyleFor, so the cast below
        // returns null only when the style has no such declaration or computeStyle itself returned
        // null.
        final ComputedCSSStyleDeclaration styleDeclaration = getStyleFor(element, combination);
        return (NonOMProperty) (styleDeclaration != null ? styleDeclaration.getPropertyDeclarationSimple(propertyName) : null);
    }


    public final ComputedCSSStyleDeclaration getComputedStyle(final Node element) {
        return getStyleFor(element, (PseudoClassCombination) null);
    }

    
    public final ComputedCSSStyleDeclaration getElementStyle(final Element element) {
        // Unlike getComputedStyle there is no null guard, so a null element is passed straight to
        // the subclass's computeStyle.
        return computeStyle(element, (PseudoClassCombination) null);
    }

    
    public final ComputedCSSStyleDeclaration getNodeStyle(final Node element) {
        return getComputedStyle(element);
    }


    public final ComputedCSSStyleDeclaration getPseudoStyle(final Node element, final String pseudo) {
        return getStyleFor(element, pseudo != null ? PseudoClassCombination.create(pseudo) : null);
    }


    public final ComputedCSSStyleDeclaration getStyleFor(final Node element, final PseudoClassCombination pseudoElement) {
        // A null node gets the shared DEFAULT_INITIALSTYLE constant instead of a call to
        // computeStyle.
        if (element == null) {
            return ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE;
        } else {
            return computeStyle(element, pseudoElement);
        }
    }


    public final ComputedCSSStyleDeclaration getElementStyleFor(final Element element, final PseudoClassCombination pseudoElement) {
        return computeStyle(element, pseudoElement);
    }


    public boolean hasStyle(final Node element, final PseudoClassCombination pseudoElement) {
        boolean result = false;
        // Only element nodes can match rules, so null, text and other node types report false
        // without querying any rule set.
        if (element != null && element.getNodeType() == Node.ELEMENT_NODE) {
            final Element el = (Element) element;
            final CSSObject cssObject = getCssObject(el);
            if (cssObject == null) {
                return result;
            }
            // Queries the rule set directly, bypassing computeStyle, with no style model to add
            // to; the answer is true only when at least one declaration matched.
            final ComputedCSSStyleDeclaration style = cssObject.getStyle(null, el, pseudoElement, (CSSConfiguration) configuration, mediaAcceptor, language);
            result = style != null && style.getLength() > 0;
        }
        return result;
    }



    public abstract ComputedCSSStyleDeclaration computeStyle(final Node node,
                                                             final PseudoClassCombination pseudoElement);


    protected void updatePrintFlag() {
        // The result is cached in printMedia; isPrintMedia reflects a change only after this has
        // run.
        printMedia = mediaAcceptor.acceptMediaType("print");
    }


    public boolean isLeftPage(final int pageNumber) {
        // Precedence is %, then ==, then ^. With leftFirst true, page 1 gives true ^ false = left
        // and page 2 gives true ^ true = right; with leftFirst false the sides swap.
        return leftFirst ^ pageNumber % 2 == 0;
    }


    public ComputedCSSStyleDeclaration getPageStyle(final int pageNr, String pageName) {
        ComputedCSSStyleDeclaration result = null;
        // getPageStyles merges and resolves the page maps again on every call.
        final Map styles = getPageStyles();
        if (styles != null) {
            // A null page name means the default page.
            Map pageStyles = (Map) styles.get(pageName != null ? pageName : CssPageConstants.DEFAULT_PAGE_NAME);
            if (pageStyles == null && pageName != null && !pageName.equals(CssPageConstants.DEFAULT_PAGE_NAME)) {
                // if there is no specific style -> get default
                pageStyles = (Map) styles.get(CssPageConstants.DEFAULT_PAGE_NAME);
            }
            if (pageStyles != null) {
                if (pageNr == 1) {
                    // The first-page style applies only to page 1; without one, page 1 falls
                    // through to the left/right lookup below.
                    result = (ComputedCSSStyleDeclaration) pageStyles.get("first");
                    if (result != null) {
                    	return result;
                    }
                } 
                result = (ComputedCSSStyleDeclaration) (isLeftPage(pageNr) ? pageStyles.get("left") : pageStyles.get("right"));
                if (result == null) {
                    // if there are only styles for all pages
                    result = (ComputedCSSStyleDeclaration) pageStyles.get(null);
                }
            }
        }
        // Without a root rule set or any matching page style, callers get the shared default
        // initial style rather than null.
        return result != null ? result : ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE;
    }


    public Dimension getPageSize(final int page) {
        // Each float is rounded to the nearest int, and the page number is passed through to
        // getFloatValue.
        return new Dimension(
                Math.round(defaultPageSizes[0].getFloatValue((short) 5, page)),
                Math.round(defaultPageSizes[1].getFloatValue((short) 5, page))
        );
    }


    public final String getLinkOf(final Element element) {
        // Goes through getNodeStyle, so a null element is read from the default initial style.
        return getLinkValue(getNodeStyle(element));
    }


    public String getLinkValue(final CSSStyleDeclarationImpl style) {
        return CssUtil.getPropertyText(style, "-ro-link", (short) 20);
    }


    protected Map getPageStyles() {
        final CSSObject rootCssObject = getRootCssObject();
        if (rootCssObject == null) {
            return null;
        }
        final Map styles = rootCssObject.getPageStyles(null);
        if (styles != null) {
            final Map defaultValues = (Map) styles.get(CssPageConstants.DEFAULT_PAGE_NAME);
            // The default page is merged first, with no source map, so that named pages below
            // inherit from an already completed default.
            mergePageStyles(defaultValues, null);
            for (final Iterator it = styles.values().iterator(); it.hasNext();) {
                final Map elements = (Map) it.next();
                // The comparison is by identity and keeps the default map from being merged into
                // itself.
                if (elements != defaultValues) {
                    mergePageStyles(elements, defaultValues);
                }
            }
            // Resolution runs as a second pass, after every map has received its inherited values.
            for (final Iterator it = styles.values().iterator(); it.hasNext();) {
                final Map elements = (Map) it.next();
                applyStyleMap(elements);
            }
        }
        return styles;
    }


    private void mergePageStyles(final Map styles, final Map mergeFrom) {
        if (styles != null) {
            mergeStyleMaps(styles, mergeFrom);
            mergeFirstPage(styles);
        }
    }


    /**
     * For each side key in the source map, an empty declaration is created in the target when that
     * key is missing, and the source entry is then merged into it.
     */
    private void mergeStyleMaps(final Map mergeInto, final Map mergeFrom) {
        if (mergeFrom != null) {
            for (final Iterator it = mergeFrom.entrySet().iterator(); it.hasNext();) {
                final Map.Entry entry = (Map.Entry) it.next();
                final String left = (String) entry.getKey();
                ComputedCSSMarginOrDeclarationImpl styles = (ComputedCSSMarginOrDeclarationImpl) mergeInto.get(left);
                if (styles == null) {
                    styles = new ComputedCSSMarginOrDeclarationImpl();
                    mergeInto.put(left, styles);
                }
                styles.mergePropertiesAndMargins((ComputedCSSMarginOrDeclarationImpl) entry.getValue());
            }
        }
    }


    /**
     * defaultStyle is the side-less entry, stored under the null key, and may itself be null.
     */
    private void mergeFirstPage(final Map styles) {
        final ComputedCSSMarginOrDeclarationImpl defaultStyle = (ComputedCSSMarginOrDeclarationImpl) styles.get(null);
        for (final Iterator it = styles.entrySet().iterator(); it.hasNext();) {
            final Map.Entry entry = (Map.Entry) it.next();
            final String side = (String) entry.getKey();
            // Comparing against null first avoids calling equals on the null key. Every entry
            // except the first page receives the side-less style.
            if (side == null || !side.equals("first")) {
                final ComputedCSSMarginOrDeclarationImpl style = (ComputedCSSMarginOrDeclarationImpl) entry.getValue();
                style.mergePropertiesAndMargins(defaultStyle);
            }
        }
        final ComputedCSSMarginOrDeclarationImpl firstPageStyle = (ComputedCSSMarginOrDeclarationImpl) styles.get("first");
        if (firstPageStyle != null) {
            // Page 1 takes the style of the side it lands on: with leftFirst true, isLeftPage(1)
            // is true and "left" is chosen.
            String sideName = isLeftPage(1) ? "left" : "right";
            ComputedCSSMarginOrDeclarationImpl nextPageStyle = (ComputedCSSMarginOrDeclarationImpl) styles.get(sideName);
            if (nextPageStyle == null) {
                nextPageStyle = defaultStyle;
            }
            firstPageStyle.mergePropertiesAndMargins(nextPageStyle);
        }
    }


    private void applyStyleMap(final Map styles) {
        if (styles != null) {
            for (final Iterator it = styles.values().iterator(); it.hasNext();) {
                final ComputedCSSStyleDeclaration style = (ComputedCSSStyleDeclaration) it.next();
                // Each style is resolved in place by the shared StyleComputer with no parent,
                // element or pseudo-element.
                styleComputer.resolveStyle(style, null, null, null, falseFlag, null);
            }
        }
    }


    protected void applyStyleMapTo(final Map<String, ComputedCSSStyleDeclaration> styles, final Element element) {
        if (styles != null) {
            for (final Map.Entry<String, ComputedCSSStyleDeclaration> entry : styles.entrySet()) {
                final ComputedCSSStyleDeclaration style = entry.getValue();
                // Resolves each value in the same way as applyStyleMap.
                styleComputer.resolveStyle(style, null, null, null, falseFlag, null);
            }
        }
    }


    public String getLanguageOfElement(final Element element) {
        // Uses this resolver's configuration and its language setting to determine the element's
        // language.
        return LangConditionImpl.determineLanguage(element, getConfiguration(), getLanguage());
    }


    void onStyleChanged(final String property) {
        // Every property change, whatever its name, only refreshes the print flag.
        updatePrintFlag();
    }


    protected abstract CSSObject getCssObject(final Element element);


    protected abstract CSSObject getRootCssObject();


    /** The indexed rules for the element (the name the style computer calls). */
    public CSSObject getElementObject(final Element element) {
        return getCssObject(element);
    }

    /** The media acceptor (the name the style computer calls). */
    public MediaAcceptor getMediaList() {
        return getMediaAcceptor();
    }


    public CssAttributeHandler getConfiguration() {
        return configuration;
    }


    public void setConfiguration(final CssAttributeHandler configuration) {
        // The comparison is by identity; re-setting the same object keeps the current listener
        // registration and does not refresh the flag.
        if (this.configuration != configuration) {
            if (this.configuration != null) {
                this.configuration.removeCSSConfigurationChangedListener(configListener);
            }
            this.configuration = configuration;
            if (configuration != null) {
                configuration.addCSSConfigurationChangedListener(configListener);
            }
            // Also runs when the new configuration is null, once the old listener has been
            // detached.
            updatePrintFlag();
        }
    }


    public CssParser getParser() {
        return parser;
    }


    public Log getLog() {
        return log;
    }


    public StyleDependencyManager getStyleDependencyManager() {
        return styleCache;
    }

    /**
     * Element-independent styles already handed out, by parent style and then by node type, first
     * letter flag and declared text: nodes with the same parent style and the same declarations
     * share one computed style. The parents are held weakly, so the entries go with them.
     */
    private final Map<ComputedCSSStyleDeclaration, Map<String, ComputedCSSStyleDeclaration>> mergedStyles = new WeakHashMap<>();

    /**
     * Returns the computed style of an earlier node that has the same parent style and the same
     * declarations as the given, still uncomputed, style; or null when there is none, in which
     * case the given style is remembered for later nodes (the caller computes it in place). A
     * style that turned out to depend on its element while it was computed is never returned.
     *
     * @param node the node the style is for
     * @param style the declared (cascaded) style of the node, not yet computed
     * @param parent the computed style of the parent; without one (the root) nothing is shared
     * @return the shared computed style, or null
     */
    public ComputedCSSStyleDeclaration getMergedStyle(final Node node, final ComputedCSSStyleDeclaration style, final ComputedCSSStyleDeclaration parent) {
        // Without a parent or a style there is no sharing, so the caller computes the style
        // itself.
        if (parent == null || style == null) {
            return null;
        }
        // Example: an element node (type 1) without the first-letter flag and with cssText "color:
        // red" gives the key "1-color: red"; a null node contributes 0.
        final String key = (node != null ? node.getNodeType() : 0) + (style.isFirstLetterStyle() ? "f" : "-") + style.getCssText();
        // WeakHashMap is not synchronized, so the lookup and insertion happen under one lock.
        synchronized (mergedStyles) {
            Map<String, ComputedCSSStyleDeclaration> byText = mergedStyles.get(parent);
            if (byText == null) {
                byText = new HashMap<>();
                mergedStyles.put(parent, byText);
            }
            final ComputedCSSStyleDeclaration shared = byText.get(key);
            if (shared == null) {
                // The first style seen with this key becomes the candidate for later nodes, and
                // returning null tells the caller to compute it in place.
                byText.put(key, style);
                return null;
            }
            // Asking again with the same style object returns null, and a candidate that became
            // element dependent is never shared.
            return shared != style && !shared.isElementDependent() ? shared : null;
        }
    }


    public MediaAcceptor getMediaAcceptor() {
        return mediaAcceptor;
    }


    public void setMediaType(final String mediaType) {
        // Equality is decided by ObjectUtils.isEqual, so an equal filter keeps the current
        // acceptor and skips the refresh.
        final MediaTypeFilter ownMediaAcceptor = new MediaTypeFilter(mediaType);
        if (!ObjectUtils.isEqual(mediaAcceptor, ownMediaAcceptor)) {
            mediaAcceptor = ownMediaAcceptor;
            updatePrintFlag();
        }
    }


    public void setMediaAcceptor(final MediaAcceptor mediaAcceptor) {
        if (!ObjectUtils.isEqual(this.mediaAcceptor, mediaAcceptor)) {
            this.mediaAcceptor = mediaAcceptor;
            updatePrintFlag();
        }
    }


    public final boolean isPrintMedia() {
        return printMedia;
    }


    public boolean isLeftFirst() {
        return leftFirst;
    }


    public void setLeftFirst(final boolean value) {
        // Unlike the other setters, this refreshes the print flag even when the value is
        // unchanged.
        leftFirst = value;
        updatePrintFlag();
    }


    public void setLanguage(final String language) {
        if (!ObjectUtils.isEqual(language, this.language)) {
            this.language = language;
            updatePrintFlag();
        }
    }


    public String getLanguage() {
        return language;
    }


    public void setStringProperty(final String propertyName, final String propertyValue) {
        // Wraps the text in single quotes so that it is stored as a CSS string; for example, abc
        // is stored as 'abc'.
        setProperty(propertyName, "\'" + propertyValue + '\'');
    }


    /**
     * This method allows to set an arbitrary property.
     * It is stored in the map based "simple" property mechanism;
     * a null value removes the property.
     */
    public void setProperty(final String propertyName, final Object propertyValue) {
        if (propertyName != null) {
            // put and remove both return the previous value. Listeners are notified only when it
            // differs from the new one: storing an equal value, or removing a key that is absent
            // (null against null), changes nothing, while a null value removes the key.
            if (!ObjectUtils.isEqual(propertyValue, propertyValue != null ? properties.put(propertyName, propertyValue) : properties.remove(propertyName))) {
                onStyleChanged(propertyName);
            }
        }
    }


    public Object getPropertyValue(final String propertyName) {
        return propertyName != null ? properties.get(propertyName) : null;
    }


    public HashMap copyProperties() {
        // The clone is shallow: the keys and values are the same objects.
        return (HashMap) properties.clone();
    }


    public void setProperties(final HashMap properties) {
        // The map is replaced by reference and handed to styleCache, so both keep sharing one map.
        this.properties = properties;
        styleCache.setApplicationProperties(properties);
        updatePrintFlag();
    }


    /** listener for the configuration to refresh the print flag */
    private class ConfigurationChangeListener implements CssAttributeHandler.CssConfigurationListener {
        @Override
        public void onChanged() {
            updatePrintFlag();
        }
    }
}
