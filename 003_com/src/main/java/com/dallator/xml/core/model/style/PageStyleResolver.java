/*
 * Derives document-wide viewer and page settings from preference rules in the document's style
 * sheets and from styles on the body or root element. These settings are page sides, layout,
 * initial zoom and page, page counter offset, and shape optimization. Preference declarations are
 * collected once from the user-agent, user, author and important sheets in that order, so a later
 * sheet overwrites an earlier value for the same property. Every public getter calls
 * ensureComputed, which runs computePageSettings once until reset clears the cache and the loaded
 * flag. The computing flag stops that computation from being re-entered while it runs.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.CSSMediaRuleImpl;
import com.dallator.css.dom.CSSRuleListImpl;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.MediaListImpl;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.dom.RoPreferencesRuleImpl;
import com.dallator.css.dom.SupportsRule;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSRuleList;
import com.dallator.w3c.dom.html.HTMLDocument;
import com.dallator.w3c.dom.html.HTMLElement;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;

public class PageStyleResolver
{
    /**
     * Identifiers accepted for the initial zoom. Any other identifier leaves the zoom at 0 with no
     * keyword.
     */
    private static final EnumSet<CssKeyword> ZOOM_KEYWORDS = EnumSet.of(CssKeyword.FIT_PAGE, CssKeyword.FIT_CONTENT, CssKeyword.FIT_PAGE_WIDTH, CssKeyword.FIT_CONTENT_WIDTH, CssKeyword.FIT_PAGE_HEIGHT, CssKeyword.FIT_CONTENT_HEIGHT);

    /**
     * Null until getPageStyles first runs; reset sets it back to null.
     */
    protected Map<CssProperty, CssValueExt> cachedStyles = null;
    protected CSSStyledDocument styleContext;
    protected boolean stylesLoaded = false;
    /**
     * True only while computePageSettings runs. A getter called during that time returns the field
     * as it stands instead of starting a second computation.
     */
    protected boolean computing = false;

    private boolean rtl = false;
    private boolean rtlDirection = false;
    private int pagesCounterOffset = 0;
    private boolean viewLeft = true;
    private boolean pageSideSet = false;
    private boolean twoPage = false;
    private boolean layoutSet = false;
    private boolean pagesLayout = false;
    private boolean columnsLayout = false;
    private CssKeyword initialZoomKeyword = null;
    private float initialZoom = 0f;
    private int initialPage = 0;
    private boolean shapeOptimization = true;

    public PageStyleResolver(CSSStyledDocument styleContext)
    {
        this.styleContext = styleContext;
    }

    public void reset()
    {
        // Only the cache and the loaded flag are cleared. The setting fields keep their values
        // until the next getter recomputes them.
        if (cachedStyles != null)
        {
            cachedStyles = null;
        }
        stylesLoaded = false;
    }

    protected void computePageSettings()
    {
        computing = true;
        rtl = false;
        rtlDirection = false;
        // The direction comes from the computed style of the HTML body, or of the root element.
        // Any value other than rtl counts as left-to-right.
        rtlDirection = findPageSide(CssProperty.DIRECTION) == CssKeyword.RTL ? true : false;
        rtl = rtlDirection;
        pageSideSet = false;
        // A first-page-side preference takes precedence; break-before on the body or root element
        // is used only when no such preference is found.
        CssKeyword firstPageSide = matchIdentValue(getPageStyles().get(CssProperty.FIRST_PAGE_SIDE), CssKeyword.LEFT, CssKeyword.RIGHT, CssKeyword.RECTO, CssKeyword.VERSO);
        if (firstPageSide == null)
        {
            firstPageSide = findPageSide(CssProperty.BREAK_BEFORE, CssKeyword.LEFT, CssKeyword.RIGHT, CssKeyword.RECTO, CssKeyword.VERSO);
        }
        if (firstPageSide != null)
        {
            pageSideSet = true;
            // RECTO leaves rtl equal to the direction. VERSO inverts it: in a right-to-left
            // document, verso gives false, which places the first page on the right.
            switch (firstPageSide)
            {
                case LEFT:
                    rtl = true;
                    break;
                case RIGHT:
                    rtl = false;
                    break;
                case VERSO:
                    rtl = !rtlDirection;
                    break;
            }
        }
        // The view side follows the first page side unless first-page-side-view names its own
        // side.
        viewLeft = rtl;
        CssKeyword firstPageSideView = matchIdentValue(getPageStyles().get(CssProperty.FIRST_PAGE_SIDE_VIEW), CssKeyword.LEFT, CssKeyword.RIGHT, CssKeyword.RECTO, CssKeyword.VERSO);
        if (firstPageSideView != null)
        {
            pageSideSet = true;
            switch (firstPageSideView)
            {
                case LEFT:
                    viewLeft = true;
                    break;
                case RIGHT:
                    viewLeft = false;
                    break;
                case VERSO:
                    viewLeft = !rtlDirection;
                    break;
                case RECTO:
                    viewLeft = rtlDirection;
                    break;
            }
        }
        layoutSet = false;
        columnsLayout = false;
        // Each item is compared in lower case, and items combine. For example, "two columns" sets
        // twoPage and columnsLayout; unknown items are ignored.
        CssValueExt layoutSsv = getPageStyles().get(CssProperty.PAGE_LAYOUT);
        if (layoutSsv != null)
        {
            for (int i = 0; i < layoutSsv.getItemCount(); i++)
            {
                String item = layoutSsv.getItemAt(i).toString().toLowerCase();
                if (item.equals("one") || item.equals("1") || item.equals("single"))
                {
                    twoPage = false;
                    layoutSet = true;
                }
                else if (item.equals("two") || item.equals("2"))
                {
                    twoPage = true;
                    layoutSet = true;
                }
                else if (item.equals("column") || item.equals("columns"))
                {
                    pagesLayout = false;
                    columnsLayout = true;
                }
                else if (item.equals("page") || item.equals("pages"))
                {
                    pagesLayout = true;
                    columnsLayout = true;
                }
            }
        }

        initialZoom = 0f;
        initialZoomKeyword = null;
        CssValueExt initialZoomSsv = getPageStyles().get(CssProperty.INITIAL_ZOOM);
        if (initialZoomSsv != null)
        {
            // Example: a keyword such as fit-page gives zoom 0 with that keyword, 150% gives 1.5,
            // and a plain number is used as it is. Other value types keep 0 and null.
            if (initialZoomSsv.isIdent() && ZOOM_KEYWORDS.contains(initialZoomSsv.getIdentValue()))
            {
                initialZoomKeyword = initialZoomSsv.getIdentValue();
                initialZoom = 0;
            }
            else if (initialZoomSsv.isPercentage())
            {
                initialZoom = initialZoomSsv.getFloatValue(CssUnit.PERCENTAGE) / 100;
                initialZoomKeyword = null;
            }
            else if (initialZoomSsv.isNumber())
            {
                initialZoom = initialZoomSsv.getFloatValue(CssUnit.NUMBER);
                initialZoomKeyword = null;
            }
        }

        initialPage = 0;
        CssValueExt initialPageSsv = getPageStyles().get(CssProperty.INITIAL_PAGE);
        if ((initialPageSsv != null) && initialPageSsv.isNumber())
        {
            // Only a number is used, rounded to an integer; any other value keeps 0.
            initialPage = initialPageSsv.getIntegerValueRounded();
        }

        pagesCounterOffset = 0;
        CssValueExt pagesCounterOffsetSsv = getPageStyles().get(CssProperty.PAGES_COUNTER_OFFSET);
        if ((pagesCounterOffsetSsv != null) && pagesCounterOffsetSsv.isNumber())
        {
            pagesCounterOffset = pagesCounterOffsetSsv.getIntegerValueRounded();
        }

        shapeOptimization = true;
        CssValueExt shapeOptimizationSsv = getPageStyles().get(CssProperty.PDF_SHAPE_OPTIMIZATION);
        if ((shapeOptimizationSsv != null) && shapeOptimizationSsv.isIdent())
        {
            // Any identifier other than none keeps optimization on; a non-identifier value is
            // ignored.
            shapeOptimization = !shapeOptimizationSsv.isIdentValue(CssKeyword.NONE);
        }

        stylesLoaded = true;
        computing = false;
    }

    public Map<CssProperty, CssValueExt> getPageStyles()
    {
        // Collected on first call and then reused until reset. The result cannot be modified.
        if (cachedStyles == null)
        {
            cachedStyles = collectPageStyles();
        }
        return cachedStyles;
    }

    protected Map<CssProperty, CssValueExt> collectPageStyles()
    {
        // Each call passes the map returned by the previous one, so the map is created by the
        // first preference rule found in any list.
        Map<CssProperty, CssValueExt> styles = collectFromSheets(styleContext.getUserAgentSheets(), null);
        styles = collectFromSheets(styleContext.getUserSheets(), styles);
        styles = collectFromSheets(styleContext.getAuthorSheets(), styles);
        styles = collectFromSheets(styleContext.getImportantSheets(), styles);
        // A null map means no preference rule was found, and an empty map is returned.
        return styles == null ? Collections.emptyMap() : Collections.unmodifiableMap(styles);
    }

    protected Map<CssProperty, CssValueExt> collectFromSheets(CSSStyleSheetListImpl styleSheetList, Map<CssProperty, CssValueExt> inout)
    {
        if (styleSheetList == null)
        {
            return inout;
        }
        int nSheets = styleSheetList.getLength();
        for (int i = 0; i < nSheets; i++)
        {
            // Each list entry and its rule list are cast to the implementation classes.
            CSSStyleSheetImpl styleSheet = (CSSStyleSheetImpl) styleSheetList.item(i);
            CSSRuleListImpl ruleList = (CSSRuleListImpl) styleSheet.getCssRules();
            inout = collectFromRules(ruleList, inout);
        }
        return inout;
    }

    private Map<CssProperty, CssValueExt> collectFromRules(CSSRuleList ruleList, Map<CssProperty, CssValueExt> inout)
    {
        int length = ruleList.getLength();
        for (int i = 0; i < length; i++)
        {
            CSSRule cssRule = ruleList.item(i);
            switch (cssRule.getType())
            {
                // Rule type codes as noted: 4 for media rules, 9001 for preference rules and 9002
                // for supports rules. Nested rules are searched only when their condition holds;
                // other types are skipped.
                case 4: // media rule
                    CSSMediaRuleImpl mediaRule = (CSSMediaRuleImpl) cssRule;
                    // The media rule is filtered against the document's media types and
                    // configuration; a null configuration is tested as screen.
                    if (styleContext.getMediaTypes().matchesConfig((MediaListImpl) mediaRule.getMedia(), styleContext.getConfiguration()))
                    {
                        inout = collectFromRules(mediaRule.getCssRules(), inout);
                    }
                    break;
                case 9001: // preferences rule
                    if (inout == null)
                    {
                        inout = new HashMap<>();
                    }
                    CSSStyleDeclarationImpl roPreferencesStyle = (CSSStyleDeclarationImpl) ((RoPreferencesRuleImpl) cssRule).getStyle();
                    Iterator<?> roPrefIt = roPreferencesStyle.getPropertyIterator(true);
                    while (roPrefIt.hasNext())
                    {
                        PropertyInterface property = (PropertyInterface) roPrefIt.next();
                        CssProperty cssProperty = property.getProperty();
                        // Declarations with no known CssProperty are skipped. A later declaration
                        // of the same property replaces the earlier one.
                        if (cssProperty != null)
                        {
                            inout.put(cssProperty, property.getValue());
                        }
                    }
                    break;
                case 9002: // supports rule
                    SupportsRule supportsRule = (SupportsRule) cssRule;
                    if (supportsRule.isSupported())
                    {
                        inout = collectFromRules(supportsRule.getCssRules(), inout);
                    }
                    break;
                default:
                    break;
            }
        }
        return inout;
    }

    protected void ensureComputed()
    {
        if (!stylesLoaded && !computing)
        {
            computePageSettings();
        }
    }

    public boolean isFirstPageLeft()
    {
        ensureComputed();
        return rtl;
    }

    public boolean isViewLeft()
    {
        ensureComputed();
        return viewLeft;
    }

    public boolean pickByPageSide(boolean left, boolean right)
    {
        ensureComputed();
        // Example: with no explicit side, left true and right false returns true. When a side was
        // set, or both arguments are equal, the computed view side is returned.
        return (pageSideSet || (left == right)) ? viewLeft : left;
    }

    public boolean isTwoPage()
    {
        ensureComputed();
        return twoPage;
    }

    public boolean isPageLayoutSet()
    {
        ensureComputed();
        return layoutSet;
    }

    public boolean isPagesLayout()
    {
        ensureComputed();
        return pagesLayout;
    }

    public boolean isColumnsLayout()
    {
        ensureComputed();
        return columnsLayout;
    }

    public float getInitialZoom()
    {
        ensureComputed();
        return initialZoom;
    }

    public CssKeyword getInitialZoomKeyword()
    {
        ensureComputed();
        return initialZoomKeyword;
    }

    public int getInitialPage()
    {
        ensureComputed();
        return initialPage;
    }

    public boolean isRtl()
    {
        ensureComputed();
        // Returns the document direction, while isFirstPageLeft reports the side chosen for the
        // first page.
        return rtlDirection;
    }

    public int getPagesCounterOffset()
    {
        ensureComputed();
        return pagesCounterOffset;
    }

    public boolean useShapeOptimization()
    {
        ensureComputed();
        return shapeOptimization;
    }

    private CssKeyword findPageSide(CssProperty key, CssKeyword... expected)
    {
        CssKeyword styleValue = null;
        // The HTML body is tried first; the root element is used when there is no body or the body
        // gives no match.
        if (styleContext.getDocument() instanceof HTMLDocument)
        {
            HTMLElement body = ((HTMLDocument) styleContext.getDocument()).getBody();
            styleValue = findPageSideOnElement(body, key, expected);
        }
        if (styleValue == null)
        {
            Element documentElement = styleContext.getDocument().getDocumentElement();
            styleValue = findPageSideOnElement(documentElement, key, expected);
        }
        return styleValue;
    }

    private CssKeyword findPageSideOnElement(Element element, CssProperty key, CssKeyword... expected)
    {
        if (element != null)
        {
            // The element's computed value for the property is matched against the expected
            // keywords.
            CascadedStyle computedStyle = styleContext.getComputedStyle2(element);
            CssValueExt styleValue = computedStyle.getValue(key);
            return matchIdentValue(styleValue, expected);
        }
        return null;
    }

    private CssKeyword matchIdentValue(CssValueExt value, CssKeyword... keywords)
    {
        if (value != null)
        {
            CssKeyword identValue = value.getIdentValue();
            // An empty keyword list returns any identifier, which is how the direction lookup
            // works. A value outside the list returns null.
            if ((keywords == null) || (keywords.length == 0))
            {
                return identValue;
            }
            if (Arrays.asList(keywords).contains(identValue))
            {
                return identValue;
            }
        }
        return null;
    }
}
