/*
 * Reads document-wide page and viewer preferences from the style sheets' preference rules and from
 * the body or root element style, and exposes them through getters. collectCssValues merges the
 * declarations of every preference rule from the agent, user, document and important sheet lists
 * in that order, later entries replacing earlier ones, and caches the result in cssValues. Every
 * public getter calls ensureLoaded, which runs loadPageSettings once to derive the fields from
 * that map. reset drops the cache and the loaded flag, so the next getter rebuilds both from the
 * StyleResolver.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.CssProperty;
import com.dallator.css.CssPropertyToolkit;
import com.dallator.css.dom.CSSRuleListImpl;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.dom.RoPreferencesRuleImpl;
import com.dallator.w3c.dom.css.CSSPrimitiveValue;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.w3c.dom.html.HTMLDocument;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PageSettings {

    /**
     * Supplies the sheet lists, the document and the computed node styles read here.
     */
    protected StyleResolver source;

    /**
     * Null until the first getCssValues call and again after reset; otherwise an unmodifiable or
     * empty map.
     */
    protected Map<CssProperty, CSSValueImpl> cssValues = null;

    /** Whether style settings have been loaded */
    protected boolean loaded = false;

    /**
     * Set for the duration of loadPageSettings so ensureLoaded starts no nested load; reset does
     * not clear it, and an exception during the load leaves it set, after which ensureLoaded no
     * longer loads.
     */
    protected boolean loading = false;

    private boolean firstPageRight = false;

    private boolean directionRtl = false;

    private int pagesCounterOffset = 0;

    /**
     * in view mode, first page appears on the right
     */
    private boolean firstPageViewRight = true;

    /**
     * whether a side for the first page was specified
     */
    private boolean hasPageSide = false;

    /**
     * twoPageLayout and pagesLayout are not reset at the start of a load, so after reset they keep
     * the previous load's values when no matching keyword appears; hasLayoutValue and
     * layoutSpecified are reset.
     */
    private boolean twoPageLayout = false;

    private boolean hasLayoutValue = false;

    private boolean pagesLayout = false;

    private boolean layoutSpecified = false;

    /**
     * Null when the preferences hold no script action, or none with a string.
     */
    private TreeMap<String, String> pdfScriptActions = null;

    private String zoomString = null;

    /**
     * Zero means no numeric zoom was given, including the case where an identifier was stored in
     * zoomString.
     */
    private float initialZoom = 0.0f;

    private int initialPage = 0;

    private boolean pdfShapeOptimization = true;

    public PageSettings(StyleResolver source) {
        this.source = source;
    }

    public void reset() {
        if (cssValues != null) {
            cssValues = null;
        }
        loaded = false;
    }

    protected void loadPageSettings() {
        loading = true;
        firstPageRight = false;
        directionRtl = false;

        // The direction comes from the body or root element style, not from the preference map;
        // the first-page side then starts equal to it.
        directionRtl = findPropertyValue(CssProperty.DIRECTION) == 0xe2;
        firstPageRight = directionRtl;

        hasPageSide = false;
        // The preference value is tried first and the element's BREAK_BEFORE second; only the four
        // listed keywords count, anything else gives Integer.MIN_VALUE.
        int pageSide = matchKeywordValue((CSSValue) getCssValues().get(CssProperty.FIRST_PAGE_SIDE), 0xa6, 0xa4, 0xb0, 0xb1);
        if (pageSide == Integer.MIN_VALUE) {
            pageSide = findPropertyValue(CssProperty.BREAK_BEFORE, 0xa6, 0xa4, 0xb0, 0xb1);
        }
        if (pageSide != Integer.MIN_VALUE) {
            hasPageSide = true;
            // One keyword leaves the direction-based default and another sets its opposite; any
            // value found here also sets hasPageSide.
            switch (pageSide) {
            case 0xa4: // left
                firstPageRight = false;
                break;
            case 0xa6: // right
                firstPageRight = true;
                break;
            case 0xb1:
                firstPageRight = !directionRtl;
                break;
            case 0xb0:
                break;
            }
        }
        // The view side starts as the print side and is replaced only when FIRST_PAGE_SIDE_VIEW
        // holds one of the four keywords, which also sets hasPageSide.
        firstPageViewRight = firstPageRight;
        pageSide = matchKeywordValue(getCssValues().get(CssProperty.FIRST_PAGE_SIDE_VIEW), 0xa6, 0xa4, 0xb0, 0xb1);
        if (pageSide != Integer.MIN_VALUE) {
            hasPageSide = true;
            switch (pageSide) {
            case 0xa4: // left
                firstPageViewRight = false;
                break;
            case 0xa6: // right
                firstPageViewRight = true;
                break;
            case 0xb0:
                firstPageViewRight = directionRtl;
                break;
            case 0xb1:
                firstPageViewRight = !directionRtl;
                break;
            }
        }

        hasLayoutValue = false;
        layoutSpecified = false;
        CSSValueImpl layout = getCssValues().get(CssProperty.PAGE_LAYOUT);
        if (layout != null) {
            // Single values and lists are handled alike; each item is lower-cased, unknown words
            // are ignored and a later word overrides an earlier one of the same group. For example
            // "two pages" sets both twoPageLayout and pagesLayout.
            for (int i = 0, iCount = layout.isValueList() ? layout.getLength() : 1; i < iCount; i++) {
                String numberOfColumns = (layout.isValueList() ? layout.item(i).toString() : layout.toString())
                        .toLowerCase();
                if (numberOfColumns.equals("one") || numberOfColumns.equals("1") || numberOfColumns.equals("single")) {
                    twoPageLayout = false;
                    hasLayoutValue = true;
                } else if (numberOfColumns.equals("two") || numberOfColumns.equals("2")) {
                    twoPageLayout = true;
                    hasLayoutValue = true;
                } else if (numberOfColumns.equals("column") || numberOfColumns.equals("columns")) {
                    pagesLayout = false;
                    layoutSpecified = true;
                } else if (numberOfColumns.equals("page") || numberOfColumns.equals("pages")) {
                    pagesLayout = true;
                    layoutSpecified = true;
                }
            }
        }

        initialZoom = 0.0f;
        zoomString = null;
        layout = getCssValues().get(CssProperty.INITIAL_ZOOM);
        if (layout != null) {
            // A number is used as is, a percentage is divided by 100 so 150% gives 1.5, and an
            // identifier is kept as a string with zoom 0; any other type leaves both at their
            // reset values.
            switch (layout.getPrimitiveType()) {
            case CSSPrimitiveValue.CSS_NUMBER:
                initialZoom = layout.getFloatValue(CSSPrimitiveValue.CSS_NUMBER);
                zoomString = null;
                break;
            case CSSPrimitiveValue.CSS_PERCENTAGE:
                initialZoom = layout.getFloatValue(CSSPrimitiveValue.CSS_PERCENTAGE) / 100;
                zoomString = null;
                break;
            case CSSPrimitiveValue.CSS_IDENT:
                zoomString = layout.getStringValue();
                initialZoom = 0.0f;
                break;
            }
        }

        initialPage = 0;
        layout = getCssValues().get(CssProperty.INITIAL_PAGE);
        if (layout != null && layout.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER) {
            // Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2.
            initialPage = Math.round(layout.getFloatValue(CSSPrimitiveValue.CSS_NUMBER));
        }

        pdfScriptActions = null;
        layout = getCssValues().get(CssProperty.PDF_SCRIPT_ACTION);
        if (layout != null) {
            pdfScriptActions = parsePdfScriptActions(layout);
        }

        pagesCounterOffset = 0;
        layout = getCssValues().get(CssProperty.PAGES_COUNTER_OFFSET);
        if (layout != null && layout.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER) {
            pagesCounterOffset = Math.round(layout.getFloatValue(CSSPrimitiveValue.CSS_NUMBER));
        }

        pdfShapeOptimization = true;
        layout = getCssValues().get(CssProperty.PDF_SHAPE_OPTIMIZATION);
        if (layout != null && layout.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT) {
            // Only an identifier is considered; the optimization stays on unless its numerical
            // keyword equals 1.
            pdfShapeOptimization = (1 != layout.getNumericalStringValue());
        }

        // loaded is set only after every field is derived, so ensureLoaded repeats the whole load
        // until one completes.
        loaded = true;
        loading = false;
    }

    /**
     * Maps identifiers to script strings; a script without a preceding identifier is stored under "open".
     * 
     * @param value
     * @return The script actions, or null if there are none.
     */
    private TreeMap<String, String> parsePdfScriptActions(CSSValueImpl value) {
        // In each comma group the last identifier names the action and the last string is its
        // script; a group with no string is skipped and a repeated name is overwritten by the
        // later group. For example x "a()", "b()" gives {open=b(), x=a()}.
        TreeMap<String, String> result = new TreeMap<String, String>();
        if (value.getPrimitiveType() == CSSPrimitiveValue.CSS_STRING) {
            result.put("open", value.getStringValue());
        } else if (value.isValueList()) {
            for (int i = 0, iCount = value.getSubListCount(CSSValueImpl.DelimiterType.COMMA); i < iCount; i++) {
                CSSValueImpl.CSSValueSubList cssValueSubList = value.getSubList(i, CSSValueImpl.DelimiterType.COMMA);
                String script = null;
                String p = "open";
                for (int j = 0, jCount = cssValueSubList.length(); j < jCount; j++) {
                    CSSValueImpl item = cssValueSubList.get(j);
                    if (item.isIdentifier()) {
                        p = item.getStringValue();
                    } else if (item.getPrimitiveType() == CSSPrimitiveValue.CSS_STRING) {
                        script = item.getStringValue();
                    }
                }
                if (script != null) {
                    result.put(p, script);
                }
            }
        }
        // An empty result becomes null, so callers see null rather than an empty map.
        return result.size() > 0 ? result : null;
    }

    /**
     * @return Returns the cssValues.
     */
    public Map<CssProperty, CSSValueImpl> getCssValues() {
        // Built once and kept until reset, so sheet changes made after the first call are not seen
        // before then.
        if (cssValues == null) {
            cssValues = collectCssValues();
        }
        return cssValues;
    }

    /**
     * Collect all CSS properties according to CSS cascading rules.
     * 
     * @return Map of {@link CssProperty} and its {@link CSSValueImpl}.
     */
    protected Map<CssProperty, CSSValueImpl> collectCssValues() {
        // collect properties based on the CSS cascading order
        Map<CssProperty, CSSValueImpl> properties = null;

        // agent rules (lowest priority)
        properties = collectSheetProperties(source.getAgentSheetList(), properties);
        // user rules
        properties = collectSheetProperties(source.getUserSheetList(), properties);
        // author rules
        properties = collectSheetProperties(source.getDocumentSheets(), properties);
        // !important rules (highest priority)
        properties = collectSheetProperties(source.getImportantSheetList(), properties);

        // The map stays null only when no list held a preference rule; either way the returned map
        // cannot be modified.
        if (properties == null) {
            properties = Collections.emptyMap();
        } else {
            properties = Collections.unmodifiableMap(properties);
        }

        return properties;
    }

    /**
     * @param sheetList
     *            The sheets to look through.
     * @param propertyMap
     *            The properties map to fill (may be null)
     * @return The propertyMap or a newly created and filled instance.
     */
    protected Map<CssProperty, CSSValueImpl> collectSheetProperties(CSSStyleSheetListImpl sheetList,
            Map<CssProperty, CSSValueImpl> propertyMap) {
        if (sheetList == null) {
            // A missing list adds nothing and leaves the map as it was, possibly still null.
            return propertyMap;
        }
        for (int sheetNode = 0, countSheetNode = sheetList.getLength(); sheetNode < countSheetNode; sheetNode++) {
            CSSStyleSheetImpl currentSheet = (CSSStyleSheetImpl) sheetList.item(sheetNode);
            CSSRuleListImpl styleRules = (CSSRuleListImpl) currentSheet.getCssRules();
            for (int rule = 0, len = styleRules.getLength(); rule < len; rule++) {
                CSSRule cssRule = styleRules.item(rule);
                // Only rules of this type are read, cast to RoPreferencesRuleImpl; all other rules
                // are ignored.
                if (cssRule.getType() == 0x2329) { // RoPreferences
                    // The map is created on the first such rule, which lets collectCssValues tell
                    // that none existed.
                    if (propertyMap == null) {
                        propertyMap = new EnumMap<CssProperty, CSSValueImpl>(CssProperty.class);
                    }
                    for (Iterator it = ((CSSStyleDeclarationImpl) ((RoPreferencesRuleImpl) cssRule).getStyle())
                            .getPropertyIterator(); it.hasNext();) {
                        PropertyInterface property = (PropertyInterface) it.next();
                        // Declarations that CssPropertyToolkit cannot map are skipped; a later put
                        // for the same property replaces the earlier value, which gives the
                        // cascade order of collectCssValues.
                        CssProperty cssProperty = CssPropertyToolkit.parse(property);
                        if (cssProperty != null) {
                            propertyMap.put(cssProperty, property.getValue());
                        }
                    }
                }
            }
        }
        return propertyMap;
    }

    /**
     * Makes sure that the page settings are loaded.
     */
    protected void ensureLoaded() {
        if (!loaded && !loading) {
            loadPageSettings();
        }
    }

    public boolean isFirstPageRight() {
        ensureLoaded();
        return firstPageRight;
    }

    public boolean isFirstPageViewRight() {
        ensureLoaded();
        return firstPageViewRight;
    }

    public boolean chooseSide(boolean isPageRight, boolean isPageLeft) {
        ensureLoaded();
        // Without an explicit page side and with exactly one flag set, the page's own side wins:
        // isPageRight false and isPageLeft true give false. Otherwise the first-page view side is
        // returned.
        return !hasPageSide && isPageLeft != isPageRight ? isPageRight : firstPageViewRight;
    }

    public boolean isTwoPageLayout() {
        ensureLoaded();
        return twoPageLayout;
    }

    public boolean hasLayoutValue() {
        ensureLoaded();
        return hasLayoutValue;
    }

    public boolean isPagesLayoutView() {
        ensureLoaded();
        return pagesLayout;
    }

    public boolean isLayoutSpecified() {
        ensureLoaded();
        return layoutSpecified;
    }

    public float getInitialZoom() {
        ensureLoaded();
        return initialZoom;
    }

    public String getZoomString() {
        ensureLoaded();
        return zoomString;
    }

    public int getInitialPage() {
        ensureLoaded();
        return initialPage;
    }

    public TreeMap<String, String> getPdfScriptActions() {
        ensureLoaded();
        return pdfScriptActions;
    }

    public boolean isDirectionRtl() {
        ensureLoaded();
        return directionRtl;
    }

    public int getPagesCounterOffset() {
        ensureLoaded();
        return pagesCounterOffset;
    }

    public boolean isPdfShapeOptimization() {
        ensureLoaded();
        return pdfShapeOptimization;
    }

    /**
     * Finds the property value matching one of the supplied numerical keywords and MIN_VALUEs otherwise.
     * 
     * @param property
     *            The property.
     * @param values
     *            The expected values.
     * @return The corresponding numerical keyword if value matches a supplied value.
     */
    private int findPropertyValue(CssProperty property, int... values) {
        int value = Integer.MIN_VALUE;
        // For an HTML document the body is tried first and the document element is used only when
        // the body yields no match.
        if (source.getDocument() instanceof HTMLDocument) {
            value = findElementPropertyValue(((HTMLDocument) source.getDocument()).getBody(), property, values);
        }
        if (value == Integer.MIN_VALUE) {
            value = findElementPropertyValue(((Document) source.getDocument()).getDocumentElement(), property, values);
        }
        return value;
    }

    /**
     * Finds the property value of a node associated with supplied corresponding CSS property
     * 
     * @param element
     *            The element to query.
     * @param property
     *            The corresponding CSS property.
     * @param values
     *            The expected values.
     * @return The corresponding numerical keyword if value matches a supplied value.
     */
    private int findElementPropertyValue(Element element, CssProperty property, int... values) {
        int value = Integer.MIN_VALUE;
        if (element != null) {
            // The keyword is read from the element's computed style through the StyleResolver.
            value = matchKeywordValue(source.getNodeStyle(element).getPropertyCSSValueSimple(property), values);
        }
        return value;
    }

    /**
     * Finds the property value matching one of the supplied numerical keywords.
     * Any keyword matches if no values are supplied.
     * 
     * @param value
     *            The value of the property.
     * @param values
     *            The expected values.
     * @return The corresponding numerical keyword if value matches a supplied value.
     */
    private int matchKeywordValue(CSSValue value, int... values) {
        // A null value or one that is not a CSSValueImpl gives Integer.MIN_VALUE; with no expected
        // values any keyword is returned.
        if (value instanceof CSSValueImpl) {
            short keyword = ((CSSValueImpl) value).getNumericalStringValue();
            if (values == null || values.length == 0) {
                return keyword;
            }
            for (int v : values) {
                if (v == keyword) {
                    return keyword;
                }
            }
        }
        return Integer.MIN_VALUE;
    }

}
