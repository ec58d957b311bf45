package com.dallator.xml.core.model.style;

import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.apache.xerces.util.WeakValueHashMap;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.dom2.CornerRadii;
import com.dallator.css.dom2.ValueResolver;
import com.dallator.css.dom.CSSNonOMRuleListImpl;
import com.dallator.css.dom.CSSObject;
import com.dallator.css.dom.CSSPageRuleImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.dom.CounterStyleRule;
import com.dallator.css.dom.CssPageConstants;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.CssValueSubstituter;
import com.dallator.css.dom.RuleIdentifier;
import com.dallator.css.dom.SourceInfo;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.declarations.DeclaredValue;
import com.dallator.css.dom.declarations.PageDeclarations;
import com.dallator.css.dom.declarations.ValueFactoryImpl;
import com.dallator.css.dom.support.NodeDependencyCache;
import com.dallator.css.parser.CssParser;
import com.dallator.css.parser.selectors.DomChangeProcessor;
import com.dallator.css.parser.selectors.DomMutationProcessor;
import com.dallator.css.parser.selectors.ExtendedSimpleSelector;
import com.dallator.css.parser.selectors.LangConditionImpl;
import com.dallator.css.parser.selectors.ModificationData;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.css.parser.selectors.SelectorEvaluator;
import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.security.SecurityContext;
import com.dallator.util.CanonicalSet;
import com.dallator.util.ClassNames;
import com.dallator.util.CollectionUtils;
import com.dallator.util.Log;
import com.dallator.util.css.CssValues;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.font.RenderableFont;
import com.dallator.util.text.decode.TextDecoder;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.w3c.css.sac.SelectorList;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.ViewCSS;
import com.dallator.w3c.dom.events.MutationNameEvent;
import com.dallator.xml.core.model.dom.EncodingHelper;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.events.CSSStyleChangedEvent;
import com.dallator.xml.core.util.CssFontUtil;
import com.dallator.xml.core.util.FontContext;
import com.dallator.xml.core.util.FontFace2;
import com.dallator.xml.core.view.layout.LengthFactory;
import com.dallator.xml.core.view.layout.LengthValue;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.sidenote.SidenoteArea;

import java.awt.Dimension;
import java.awt.font.FontRenderContext;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * The class provides access to CSS style
 * information of a document and its style sheets.
 */

@SuppressWarnings({"unchecked", "rawtypes"})
public final class CSSStyledDocument implements ViewCSS, ValueResolver {

	/**
	 * The possible processing modes.
	 */
	public static enum PageMode {
		/**
		 * Print media is used if the media types match "print".
		 */
		AUTO,
		
		/**
		 * Always use print media.
		 */
		PAGED,
		
		/**
		 * Never use print media.
		 */
		CONTINUOUS;
	};

	/**
	 * The default media types.
	 */
	private static final MediaQuery defaultMediaTypes = 
			new MediaQuery("screen, continuous, visual, audio, bitmap, interactive, static"); //$NON-NLS-1$
	/**
	 * The default page size.
	 */
	private static final ComputedValue defaultPageSize = CssPageConstants.SIZE_A4;

	/**
	 * Constant for an empty array of nodes, used when a {@link Set} of nodes
	 * is converted into an array by calling {@link Set#toArray(Object[])}.
	 */
	private static final NodeImpl[] EMPTY_NODES = new NodeImpl[0];

	/**
	 * The metrics used if no font can be resolved.
	 */
	private static final FontMetrics defaultFontMetrics = new FontMetrics();

	/**
	 * The default value which is used as viewport width.
	 */
	public static final int DEFAULT_VIEWPORT_WIDTH = 1280;
	
	/**
	 * The default value which is used as viewport height.
	 */
	public static final int DEFAULT_VIEWPORT_HEIGHT = 720;
	
	/**
	 * A {@link SelectorFilter} for context dependent selectors.
	 */
	private static final SelectorFilter contextDependentFilter = selector -> selector.isContextDependentSelector();

	/**
	 * A {@link SelectorFilter} for character data dependent selectors.
	 */
	private static final SelectorFilter characterDataFilter = selector -> selector.isCharacterDataDependentSelector();

	/**
	 * A {@link SelectorFilter} for relationship selectors.
	 */
	private static final SelectorFilter relationshipFilter = selector -> selector.isRelationshipSelector();

	/**
	 * A {@link SelectorFilter} for attribute selectors.
	 */
	private static final SelectorFilter attributeFilter = selector -> selector.isAttributeSelector();

	/**
	 * A {@link SelectorFilter} for attributed relationship selectors.
	 */
	private static final SelectorFilter attributedRelationshipFilter = selector -> selector.isAttributedRelationshipSelector();

	// -----------------------------------------------------------------------
    // Configuration / global settings
    // -----------------------------------------------------------------------

	/**
	 * The merged style rules, set together with {@link #sheetRules}.
	 */
	protected CSSObject mergedRules;

	/**
	 * The engine's configuration.
	 */
	protected CssAttributeHandler configuration = null;

	/**
	 * The listener for configuration change events.
	 */
	private CssAttributeHandler.CssConfigurationListener configListener = new ConfigChangeListener();

	/**
	 * A {@link CssParser} used to build the style sheet object tree.
	 */
	private final CssParser parser = new CssParser();

	/**
	 * Log instance for collecting messages.
	 */
	private final Log log = new Log();

	/**
	 * Supported media types.
	 */
	private MediaQuery mediaTypes = defaultMediaTypes;

	/**
	 * True if property and rule matching should be performed
	 * for printing, false for screen.
	 */
	private boolean printMedia = false;

	/**
	 * How to process @media rules.
	 */
	private PageMode pageMode = PageMode.AUTO;

	/**
	 * The name of the current output media.
	 */
	private String mediaTypeName;

    /**
     * The selector properties.
     */
	private HashMap<String, Object> properties = new HashMap();

	  /**
     * A {@link NodeDependencyCache} for selector property keys.
     * 
     * @see NodeDependencyCache
     */
	private final NodeDependencyCache propertyStore = new NodeDependencyCache(properties);

	// -----------------------------------------------------------------------
	// Style collector and Style Resolver
	// -----------------------------------------------------------------------

	/**
	 * The {@link StyleRuleMatcher} that collects page rules, named styles and counter styles.
	 */
	private final StyleRuleMatcher ruleCollector = new StyleRuleMatcher(this);

	/**
	 * The object that merges style sheets into one rule list.
	 */
	private final RuleCollector sheetMerger = new RuleCollector(this);

	/**
	 * The {@link StyleResolver} that computes styles.
	 */
	protected final StyleResolver styleResolver = new StyleResolver(this);

	/**
	 * {@link CascadedStyle} objects of page styles.
	 */
	protected HashMap<PageStyleKey, CascadedStyle> pageStyleCache = null;

	/**
     * Last page rule state flag.
     */
	private boolean lastPageRule = false;

	/**
     * Last page rule checked state.
     */
    protected boolean lastPageChecked = false;

	private final ValueFactoryImpl valueContext = new ValueFactoryImpl(true);

	/**
	 * The substituter for CSS values.
	 */
	private final CssValueSubstituter valueSubstituter;

	/**
	 * The object that resolves inheritance between styles.
	 */
	private final CascadeResolver styleRelations;

	/**
	 * Cache of styles that can be shared between nodes.
	 */
	private WeakValueHashMap dependentStyleCache = null;

	/**
     * {@link CascadedStyle} objects for DOM nodes.
     */
	private WeakHashMap<Node, Map<PseudoClassCombination, CascadedStyle>> nodeStyleCache = null;

	/**
	 * A list of all {@link CSSPageRuleImpl} found in the sheets.
	 */
	private ArrayList<CSSPageRuleImpl> pageRules = null;

	/**
     * Cache of page box styles.
     */
    private WeakValueHashMap pageBoxStyleCache = null;

	/**
	 * Map of named styles.
	 * Note: The map is built lazily.
	 */
	private Map<String, CascadedStyle> namedStyles = null;

	/**
	 * Cache for font metric data.
	 */
	private HashMap<String, FontMetrics> fontMetricsCache = null;

    /**
	 * The registered @counter-style rules.
	 */
	private Map<String, CounterStyleRule> counterStyles = null;

	/**
	 * Contains target document.
	 */
	private PSVIDocumentImplExt document;

	/**
	 * The list of user agent style sheets.
	 */
	private final CSSStyleSheetListImpl userAgentSheets = new CSSStyleSheetListImpl(SourceInfo.SourceOrigin.USER_AGENT);

	/**
	 * The list of user style sheets.
	 */
	private final CSSStyleSheetListImpl userSheets = new CSSStyleSheetListImpl(SourceInfo.SourceOrigin.USER);

	/**
	 * The list of style sheets with important declarations.
	 */
	private final CSSStyleSheetListImpl importantSheets = new CSSStyleSheetListImpl(SourceInfo.SourceOrigin.USER_IMPORTANT);

	/**
	 * List of all style rules from all sheet lists.
	 */
	private CSSNonOMRuleListImpl sheetRules;

	/**
	 * An index of the merged style rules.
	 */
	private SelectorIndex sheetIndex;

	/**
	 * Dirty node set. This collects nodes that must be re-styled.
	 */
	private final Set<Node> dirtyNodes = new CanonicalSet<>();

	/**
	 * The selectors for all rules that are context-dependent.
	 */
	private SelectorBucket contextSelectors;

	/**
	 * The selectors for all rules that are character data 
	 * dependent.
	 */
	private SelectorBucket characterDataSelectors;

	/**
	 * The selectors for all rules that are relationship rules,
	 * looked up by element name.
	 * 
	 * @see #collectNameChanges(MutationNameEvent, String, Set)
	 */
	private final SelectorMap relationshipSelectors = new KeyedSelectorMap(true);

	/**
	 * The selectors for all rules that are attribute selector
	 * rules but not attributed relationship selectors.
	 */
	private final SelectorConditionBuilder attributeSelectors = new SelectorConditionBuilder(false);

	/**
	 * The selectors for all rules that are attributed relationship 
	 * selectors, looked up by the changed attribute.
	 * 
	 * @see #collectAttributeChanges(MutationEvent, Set)
	 */
	private final SelectorConditionBuilder attributedRelationshipSelectors = new SelectorConditionBuilder(true);

	/**
	 * The {@link SelectorEvaluator} for the current document media.
	 */
	private SelectorEvaluator defaultEvaluator;

	/**
	 * All {@link SelectorEvaluator}s except the one for the
	 * document media type.
	 */
	private HashMap<String, SelectorEvaluator> evaluators = null;

	/**
	 * The {@link DomChangeProcessor} for the document media type.
	 */
	private DomChangeProcessor changeProcessor = null;

	/**
	 * The {@link DomMutationProcessor} for the document media type.
	 */
	private DomMutationProcessor mutationProcessor = null;

	/**
	 * A listener for changes of the style sheets and the document.
	 */
	private final ChangeHandler documentListener = new ChangeHandler(this);


	// -----------------------------------------------------------------------
	// Media Context
	// -----------------------------------------------------------------------

	/**
	 * The context with page settings for resolving style properties.
	 */
	protected PageStyleResolver mediaContext;

 	/**
	 * The object used for resolving fonts for text metrics.
	 */
	private FontContext textMeasurer;


	/**
	 * The object used for retrieving font rendering information for resolving
	 * relative lengths.
	 */
	private FontRenderContext fontRenderContext;

	/**
	 * Flag that suppresses layout.
	 */
	private boolean suppressLayout = false;

	/**
	 * Whether the document is rendered in several passes (segmented rendering).
	 */
	private boolean multiPass = false;

	/**
	 * The numerical offset that is added to a page number to get a page index.
	 */
	private int pageOffset = 0;
	
	/**
	 * The viewport width used if no print media is used.
	 */
	private float viewportWidth = DEFAULT_VIEWPORT_WIDTH;
	
	/**
	 * The viewport height used if no print media is used.
	 */
	private float viewportHeight = DEFAULT_VIEWPORT_HEIGHT;
	
    // -----------------------------------------------------------------------

    /**
	 * Creates an instance without a document.
	 * If a style document is needed for a document, use constructor {@link #CSSStyledDocument(PSVIDocumentImplExt)}.
	 */
	public CSSStyledDocument() {
		// documentListener and valueContext are field initializers, so they are set before this
		// body runs.
		parser.setLog(log);
		parser.setValidationMode(CssPropertyValidator.ValidationMode.defaultMode);
		parser.setEncodingHelper(new EncodingHelper());
		this.registerDocumentListeners();
		mediaContext = new PageStyleResolver(this);
		valueSubstituter = new CssValueSubstituter(getValueContext());
		styleRelations = new CascadeResolver(getValueContext(), valueSubstituter);
	}

	/**
	 * A CSS style document for a given document.
	 *
	 * @param document the document to match against.
	 */
	public CSSStyledDocument(PSVIDocumentImplExt document) {
		this();
		// The document's validation mode is applied before attaching, and attaching may trigger
		// style invalidation.
		parser.setValidationMode(document.getCssValidationMode());
		attachDocument(document);
	}

    /**
     * Determines whether the style of an element contains any declaration
     * that may produce output.
     *
     * @param item the item
	 * @param pseudoClass possible pseudo class, may be null
     * @return true if the element may have visual content.
     */
	public boolean hasRenderableContent(Element item, PseudoClassCombination pseudoClass) {
		if (item == null) {
			return false;
		}

		CascadedStyle style = getComputedStyleFor(item, pseudoClass);
		if (style == null || style.getLength() == 0) {
			return false;
		}
		// See if there is anything output
		Iterator set = style.getPropertyEntries();
		while (set.hasNext()) {
			Map.Entry entry = (Map.Entry)set.next();
			CssProperty prop = (CssProperty)entry.getKey();
			// A declaration counts as output unless it is CONTENT with a value of none,
			// RO_PRIORITY or RO_DISPLAY, or an inherited property. A null property key counts.
			if ((CssValues.isNotNone(((DeclaredValue)entry.getValue()).getValue()) || prop != CssProperty.CONTENT) && prop != CssProperty.RO_PRIORITY) {
				if (prop != CssProperty.RO_DISPLAY && (prop == null || !prop.getInherited())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks whether an element is hidden. Hidden items are
	 * <ul>
	 * <li>elements with <code>display: none</code>, unless <code>ignoreDisplayNone</code> is set
	 * <li>elements with <code>display: -ro-fast-table</code>
	 * <li>elements with a <code>-ro-replacedelement</code> other than <code>none</code>
	 * </ul>
	 *
     * @param item the item
	 * @param ignoreDisplayNone true, if <code>display: none</code> alone does not make an element hidden
     * @return true if the element is hidden.
     */
	public boolean isHidden(Element item, boolean ignoreDisplayNone) {
		if (item == null) {
			return false;
		}

		CascadedStyle style = getComputedStyle2(item);
		if (style == null) {
			return false;
		}

		ComputedValue display = style.getValue(CssProperty.DISPLAY);
		// With ignoreDisplayNone set, display: none falls through to the replaced-element check
		// instead of returning.
		if (display.isIdentValue(CssKeyword.NONE)) {
			if (!ignoreDisplayNone) {
				return true;
			}
		} else if (display.isIdentValue(CssKeyword.RO_FAST_TABLE)) {
			return true;
		}
		if (!style.getValue(CssProperty.RO_REPLACEDELEMENT).isIdentValue(CssKeyword.NONE)) {
			return true;
		}

		return false;
	}

	// Only AUTO derives print media from the media types; PAGED and CONTINUOUS keep the flag that
	// setPageMode set.
	private void refreshPrintMode() {
		if (pageMode == PageMode.AUTO) {
			printMedia = mediaTypes.isMediaType("print");
		}
	}

	/**
	 * Changes the page mode.
	 *
	 * @param mode the new page mode
	 */
	public void setPageMode(PageMode mode) {
		// Every mode invalidates styles. The fixed modes set the print flag before invalidating.
		pageMode = mode;
		switch (mode) {
	        case PAGED: {
	            printMedia = true;
	            break;
	        }
	        case CONTINUOUS: {
	            printMedia = false;
	            break;
	        }
        }
		invalidateAll();
	}

	/**
     * Determines whether a page is a right page.
     *
	 * @param page the running page index.
	 *
     * @return TRUE if the page is a right page.
     */
	public boolean isRightPage(int page) {
	    // == binds tighter than ^, so this flips the first-page side on even pages. With the first
	    // page on the right: page 1 gives true ^ false = right, and page 2 gives true ^ true =
	    // left.
	    return isFirstPageSide() ^ (page % 2) == 0;
	}

    /**
     * Checks whether any page rule has the pseudo class ':-ro-last'.
     *
	 * @return true if there is a last page rule
     */
	public boolean hasLastPageRule() {
		// The result is computed once and kept until invalidateDocumentStyles resets
		// lastPageChecked.
		if (!lastPageChecked) {
			lastPageChecked = true;
			lastPageRule = hasPagePseudoClass("-ro-last");
		}
		return lastPageRule;
	}

    /**
     * Checks whether a page rule with a given pseudo class exists.
     *
     * @param pseudoClass the pseudo class to check.
     *
     * @return TRUE if a page rule with the given pseudo class was found.
     */
    private boolean hasPagePseudoClass(String pseudoClass) {
       ArrayList<CSSPageRuleImpl> pageRules = getPageRules();
        for (CSSPageRuleImpl pageRule : pageRules) {
            if (pageRule.hasPseudoClass(pseudoClass)) {
                return true;
            }
       }
        return false;
   }

  	/**
	 * Computes the style of a page.
	 * <p>
	 * The method merges the declarations from all page rules.
	 * Unless <code>bypassCache</code> is set, the resulting style is cached.
	 * </p>
  	 *
  	 * @param page the page number for that the style is computed.
	 * @param pageBoxState the page state, specifically the page name
	 * 		and the last page state.
	 * @param isEmpty if true, the page is an empty page.
  	 * @param bypassCache if TRUE, the page style cache will not be used and filled.
  	 *
  	 * @return the style of the page
  	 */
  	public CascadedStyle computePageStyle(int page, PageBox.PageBoxState pageBoxState, boolean isEmpty, boolean bypassCache) {
  		// The cache key uses the page index after the page offset is applied. It also includes the
  		// page name, the per-name counts, the last-page flag and the empty flag, because page
  		// rules can select on each of these.
  		int index = toPageIndex(page);
  		CascadedStyle result;
  		PageStyleKey key = null;
  		if (!bypassCache) {
  			key = new PageStyleKey(index, pageBoxState.getName(), pageBoxState.getParameters(), pageBoxState.isLast(), isEmpty);
  			result = findCachedPageStyle(key);
  			if (result != null) {
  				return result;
  			}
  		}

  		PageDeclarations pageDeclarations = null;
  		ArrayList<CSSPageRuleImpl> rules = getPageRules();

  		for (int i = 0; i < rules.size(); i++) {
  			CSSPageRuleImpl elem = rules.get(i);
         	// The page side and its verso flag, as the rules take them (left, verso), are the same
         	// for every rule. For example, a right page in RTL gives left = false, verso = true.
         	boolean left = !isRightPage(page);
         	boolean verso = left != getMediaContext().isRtl();
         	PageDeclarations declarations = elem.getStyleForPage(index, pageBoxState, left, verso, isEmpty, getValueContext());
         	if (pageDeclarations == null && declarations != null) {
         		pageDeclarations = new PageDeclarations(declarations.getSpecificity(), left, verso, getValueContext());
         	}
  			if (declarations != null) {
  				pageDeclarations.mergeFrom(declarations);
  			}
  		}

  		// Without any page rules the default tables are used. That result is still stored in the
  		// page style cache below.
  		if (pageDeclarations == null) {
  			result = DefaultStyleTables.DEFAULT_TABLES;
  		} else {
  			// A null key (no rule identifiers) means the page box style is resolved on every call
  			// and never shared. The bypass flag is part of the key, because bypassed styles are
  			// resolved without the root element style as parent and must not be mixed with cached
  			// ones.
  			StyleCacheKey bm = StyleCacheKey.create(pageDeclarations, bypassCache);
  			if (bm != null && pageBoxStyleCache != null) {
  				result = (CascadedStyle)pageBoxStyleCache.get(bm);
  			} else {
  				result = null;
  			}
  			if (result == null) {
  				result = styleResolver.resolveStyle(pageDeclarations, null, bypassCache ? null : getComputedStyle2(document.getDocumentElement()), null, false, null);
  				if (bm != null) {
  					if (pageBoxStyleCache == null) {
  						pageBoxStyleCache = new WeakValueHashMap();
  					}
  					pageBoxStyleCache.put(bm, result);
  				}
  			}
  		}

	    if (!bypassCache) {
	    	if (pageStyleCache == null) {
	    		pageStyleCache = new HashMap<>();
	    	}
	    	pageStyleCache.put(key, result);
	    }

  		return result;
  	}

  	private CascadedStyle findCachedPageStyle(PageStyleKey key) {
		return pageStyleCache != null ? pageStyleCache.get(key) : null;
	}

	/**
	 * Drops the cached page styles, so that the next layout pass computes the style of each page
	 * again. Unlike invalidateDocumentStyles, the node styles and the rule caches are kept.
	 */
	public void clearPageStyleCache() {
		pageStyleCache = null;
	}

	// ---------------------------------------------

    /**
     * Returns the default page size in pixels.
     *
     * @return the default page size
     */
	public Dimension getPageSize() {
		// The A4 size in millimetres is converted to pixels at 96 per inch and rounded. For
		// example, 210mm becomes about 793.7 and rounds to 794.
		return new Dimension(Math.round(defaultPageSize.getItemAt(0).getFloatValue(CssUnit.PX, 96.0F)),
							 Math.round(defaultPageSize.getItemAt(1).getFloatValue(CssUnit.PX, 96.0F)));
	}

    /**
     * Computes the content, page and bleed area sizes of a page.
     */
    private CornerRadii computePageBoxModel(int page) {
  		// Bypasses the page style cache and uses a state without a page name. The result describes
  		// a generic page rather than a specific one in the flow.
  		CascadedStyle pageStyle = computePageStyle(page, new PageBox.PageBoxState(null), false, true);
        // Lengths are converted at 96 dpi. The converter is created on first use and dropped again
        // by clearAllSheets.
        if (lengthConverter == null) {
            lengthConverter = new LengthFactory();
            lengthConverter.setDeviceDpi(96.0F);
        }
  		LengthValue left = lengthConverter.resolveDeclared(pageStyle, CssProperty.PADDING_LEFT);
  		LengthValue right = lengthConverter.resolveDeclared(pageStyle, CssProperty.PADDING_RIGHT);
  		LengthValue border_left = lengthConverter.resolveDeclared(pageStyle, CssProperty.BORDER_LEFT_WIDTH);
  		LengthValue border_right = lengthConverter.resolveDeclared(pageStyle, CssProperty.BORDER_RIGHT_WIDTH);
  		LengthValue margin_left = lengthConverter.resolveDeclared(pageStyle, CssProperty.MARGIN_LEFT);
  		LengthValue margin_right = lengthConverter.resolveDeclared(pageStyle, CssProperty.MARGIN_RIGHT);
  		LengthValue top = lengthConverter.resolveDeclared(pageStyle, CssProperty.PADDING_TOP);
  		LengthValue bottom = lengthConverter.resolveDeclared(pageStyle, CssProperty.PADDING_BOTTOM);
  		LengthValue border_top = lengthConverter.resolveDeclared(pageStyle, CssProperty.BORDER_TOP_WIDTH);
  		LengthValue border_bottom = lengthConverter.resolveDeclared(pageStyle, CssProperty.BORDER_BOTTOM_WIDTH);
  		LengthValue margin_top = lengthConverter.resolveDeclared(pageStyle, CssProperty.MARGIN_TOP);
  		LengthValue margin_bottom = lengthConverter.resolveDeclared(pageStyle, CssProperty.MARGIN_BOTTOM);
  		LengthValue bleed = lengthConverter.resolveDeclared(pageStyle, CssProperty.BLEED);

  		ComputedValue size = pageStyle.getValue(CssProperty.SIZE);
  		float width;
  		float height;
        // A size given as a value list supplies width and height as its first and second items.
        // Otherwise the default A4 size is used.
        if (size.isValueList()) {
            width = lengthConverter.resolveValue(size.getItemAt(0)).value;
            height = lengthConverter.resolveValue(size.getItemAt(1)).value;
        } else {
            Dimension pageSize = getPageSize();
            width = pageSize.width;
            height = pageSize.height;
        }

  		// Horizontal lengths resolve against the page width and vertical lengths against the page
  		// height.
  		float paddingLeft = left.resolve(width);
  		float paddingRight = right.resolve(width);
  		float borderLeft = border_left.resolve(width);
  		float borderRight = border_right.resolve(width);
  		float marginLeft = margin_left.resolve(width);
  		float marginRight = margin_right.resolve(width);
  		float paddingTop = top.resolve(height);
  		float paddingBottom = bottom.resolve(height);
  		float borderTop = border_top.resolve(height);
  		float borderBottom = border_bottom.resolve(height);
  		float marginTop = margin_top.resolve(height);
  		float marginBottom = margin_bottom.resolve(height);

  		// The content size is the page size minus margins, borders and padding on both sides.
  		// Example: a width of 794 with 50px margins and no padding or border gives 694.
  		CornerRadii.Radius content = new CornerRadii.Radius(
  				width - paddingLeft - paddingRight - borderLeft - borderRight - marginLeft - marginRight,
  				height - paddingTop - paddingBottom - borderTop - borderBottom - marginTop - marginBottom);
  		CornerRadii.Radius pageArea = new CornerRadii.Radius(width, height);
  		// Bleed extends every edge, so it is added twice per axis. A bleed of 10 adds 20 to both
  		// width and height.
  		float bleedSize = 2.0F * bleed.value;
  		CornerRadii.Radius bleedArea = new CornerRadii.Radius(width + bleedSize, height + bleedSize);
  		return new CornerRadii(content, pageArea, bleedArea);
  	}

	// ---------------------------------------------

	/**
	 * Get the link ('-ro-link') of an element.
	 * @param inline the element.
	 * @return the link
	 */
	public String getLinkUri(Element inline) {
		return getLinkUriOf(getComputedStyle2(inline));
	}

    /**
     * Get the link ('-ro-link') of a style.
     * @param style The CascadedStyle object.
     * @return the link
     */
	public String getLinkUriOf(CascadedStyle style) {
		return CssValues.extractTextByRef(style, CssProperty.RO_LINK, (valueItem) -> {
				return valueItem.isURI();
			});
	}

    /**
     * Resolves the styles in a map.
     *
     * @param map the map to process.
     * @param inline the element the map belongs to.
     */
	protected void refreshStyleMap(Map<String, CascadedStyle> map, Element inline) {
		if (map != null) {
			for (Map.Entry<String, CascadedStyle> entry : map.entrySet()) {
                entry.setValue(styleResolver.resolveStyle(entry.getValue(), null, null, null, false, null));
            }
		}
	}

	/**
	 * Gets the language in which the given element should be rendered.
	 *
	 * @param node the element.
	 * @return the language or NULL if there is no language.
	 */
	public String getLanguage(Element node) {
		return LangConditionImpl.determineLanguage(node, getConfiguration(), getDocumentMediaType());
	}

	public CssAttributeHandler getConfiguration() {
		return configuration;
	}

	/**
	 * Gets the parser that can be used to parse style sheets
	 * associated with this {@code CSSStyledDocument}.
	 *
	 * @return the parser
	 */
	public CssParser getParser() {
		// Settings are copied from the document on every call, so changes to its validation mode,
		// source info or URL handler apply to the next parse.
		parser.setValidationMode(document != null ? document.getCssValidationMode() : CssPropertyValidator.ValidationMode.defaultMode);
		parser.setSourceInfoEnabled(document != null ? document.isSourceInfoEnabled() : false);
		parser.setURLStreamHandler(document != null ? document.getURLStreamHandler() : SecurityContext.DEFAULT_PUBLIC_API_URL_HANDLER);
		return parser;
	}

	public Log getLog() {
		return log;
	}

	@Override
	public NodeDependencyCache getDomStyleContext() {
		return propertyStore;
	}

	/**
	 * Gets the associated media types.
	 *
	 * @return the current media types.
	 */
	public MediaQuery getMediaTypes() {
		return mediaTypes;
	}

	/**
	 * Returns the media query with the media features (such as the viewport's width and height)
	 * that <code>@media</code> rules are evaluated with. A document still on the shared default
	 * gets its own copy first, so that setting a feature changes this document alone.
	 */
	public MediaQuery getViewConfiguration() {
		if (mediaTypes == defaultMediaTypes) {
			mediaTypes = new MediaQuery(defaultMediaTypes);
		}
		return mediaTypes;
	}

	/**
	 * Sets the media types for <code>@media</code> rules.
	 * If the media types change, all styles are invalidated.
	 *
	 * @param newTypes the media types. The name of the media types must be separated by commas.
	 */
	public void setMediaTypes(String newTypes) {
		MediaQuery other = new MediaQuery(newTypes);
		if (!ClassNames.sameOrEqual(mediaTypes, other)) {
			mediaTypes = other;
			invalidateAll();
		}
	}

	/**
	 * Sets a new media type filter.
	 *
	 * @param newTypes the new types.
	 *
	 * @see #setMediaTypes(String)
	 */
	public void setMediaTypesObject(MediaQuery newTypes) {
		if (!ClassNames.sameOrEqual(mediaTypes, newTypes)) {
			mediaTypes = newTypes;
			invalidateAll();
		}
	}

	public boolean isPrintMedia() {
		return printMedia;
	}

    /**
     * Sets the document media type that is used for evaluating selectors.
     *
     * @param newType the desired media type
     */
	public void setDocumentMediaType(String newType) {
		if (!ClassNames.sameOrEqual(newType, mediaTypeName)) {
			mediaTypeName = newType;
			defaultEvaluator = null;
			changeProcessor = null;
			mutationProcessor = null;
			invalidateAll();
		}
	}

	public String getDocumentMediaType() {
		return mediaTypeName;
	}

	public void setStringProperty(String name, String value) {
		// The value is wrapped in single quotes. For example, abc becomes 'abc'.
		setProperty(name, "'"+value+'\'');
	}

    /**
     * Sets the named selector property.
     *
     * @param name the property name, as given in the selector expressions.
     * @param value the value of the property, or null to remove it.
     */
	public void setProperty(String name, Object value) {
		if (name != null) {
			// A null value removes the property. Invalidation happens only when the stored value
			// actually changed.
			Object oldValue = value != null ? properties.put(name, value) : properties.remove(name);
			if (!ClassNames.sameOrEqual(value, oldValue)) {
				invalidateProperty(name);
			}
		}
	}

	// The map is kept as given and shared with the dependency cache, and all styles are
	// invalidated.
	public void setProperties(HashMap<String, Object> properties) {
		this.properties = properties;
		propertyStore.setProperties(properties);
		invalidateAll();
	}

	public HashMap<String, Object> copyProperties() {
		return new HashMap<>(properties);
	}

	public Object getProperty(String name) {
		if (name != null) {
			return properties.get(name);
		}
		return null;
	}

	private void registerDocumentListeners() {
		userAgentSheets.addStyleChangeListener(documentListener);
		importantSheets.addStyleChangeListener(documentListener);
		userSheets.addStyleChangeListener(documentListener);
	}

	/**
	 * Removes all sheets, clears the caches and detaches the document.
	 */
	public void clearAllSheets() {
		userSheets.clear();
		importantSheets.clear();
		userAgentSheets.clear();
		clearCaches();
		detachDocument();
		if (lengthConverter != null) {
			lengthConverter.reset();
			lengthConverter = null;
		}
	}

	public CSSStyleSheetImpl parseStyleSheetText(String cssText) throws IOException {
		return parseStyleSheetSource(TextDecoder.resolveStylesheetSource(new InputSource(cssText), getParser().getURLStreamHandler(), null));
	}

	public CSSStyleSheetImpl parseStyleSheetSource(InputSource src) throws IOException {
		return (CSSStyleSheetImpl)getParser().parseStyleSheet(src, getDocument(), null);
	}

	/**
	 * Gets the style for an element without pseudo class.
	 */
	public CascadedStyle getComputedStyle2(Element node) {
		return node != null ? getNodeStyle(node, null) : null;
	}

	/**
	 * Gets the style for an element. Styles are cached.
	 *
	 * @param node the element to resolve.
	 * @param pseudo the pseudo class for that the style is selected, may be null.
	 */
	@Override
	public CascadedStyle getComputedStyle(Element node, String pseudo) {
		return node != null ? getNodeStyle(node, pseudo != null ? PseudoClassCombination.create(pseudo) : null) : null;
	}

	/**
	 * Gets the style for an element. Styles are cached.
	 *
	 * @param node the element to resolve.
	 * @param pseudoClass the pseudo class for that the style is selected, may be null.
	 */
	public CascadedStyle getComputedStyleFor(Element node, PseudoClassCombination pseudoClass) {
		return node != null ? getNodeStyle(node, pseudoClass) : null;
	}

	public CascadedStyle getComputedStyleOfText(CharacterData text) {
		return text != null ? getNodeStyle(text, null) : null;
	}

	public CascadedStyle getComputedStyleOfNode(Node node) {
		if (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				return getNodeStyle(node, null);
			} else if (NodeUtils.isTextOrCDATA(node)) {
				return getComputedStyleOfText((CharacterData)node);
			}
		}
		return null;
	}

	// Styles are cached per node (weakly, so collected nodes drop out) and then per pseudo class
	// combination, with null standing for none.
	private CascadedStyle getNodeStyle(Node node, PseudoClassCombination pseudoClass) {
		CascadedStyle result;
		Map styleMap = null;

		if (nodeStyleCache == null) {
			nodeStyleCache = new WeakHashMap<>();
		} else {
			styleMap = nodeStyleCache.get(node);
		}

		result = null;

		if (styleMap == null) {
			styleMap = new HashMap<>(4);
			nodeStyleCache.put(node, styleMap);
		} else {
			result = (CascadedStyle)styleMap.get(pseudoClass);
		}

		if (result == null) {
			result = styleResolver.computeCascadedStyle(node, pseudoClass);
			StyleSharingKey styleKey = StyleSharingKey.forNode(node, result);
			if (styleKey != null) {
				if (dependentStyleCache == null) {
					dependentStyleCache = new WeakValueHashMap();
				}
				// The first style stored for a sharing key is kept; later nodes with an equal key
				// do not replace it.
				if (!dependentStyleCache.containsKey(styleKey)) {
					dependentStyleCache.put(styleKey, result);
				}
			}
			styleMap.put(pseudoClass, result);
		}
		return result;
	}

	public void invalidateAll() {
		// The print flag is refreshed after the caches are cleared and before node styles are
		// dropped, so restyling uses the new media.
		clearCaches();
		refreshPrintMode();
		invalidateDocumentStyles();
	}

	/**
	 * Invalidates only some nodes and their descendants.
	 * @param nodes the nodes to invalidate.
	 */
	public void invalidateNodes(Set<Node> nodes) {
		if (nodes != null && !nodes.isEmpty()) {
			clearCaches();
			refreshPrintMode();
			invalidateNodeSet(nodes);
		}
	}

	/**
	 * Clears the merged rules, the selector indexes and the shared style caches.
	 */
	private void clearCaches() {
		// Only rule indexes and shared style caches are dropped here; per-node styles stay until
		// invalidateDocumentStyles or invalidateSubtree removes them.
		sheetRules = null;
		sheetIndex = null;
		contextSelectors = null;
		characterDataSelectors = null;
		relationshipSelectors.clear();
		attributeSelectors.clear();
		attributedRelationshipSelectors.clear();

		if (dependentStyleCache != null) {
			dependentStyleCache.clear();
		}
		if (pageBoxStyleCache != null) {
			pageBoxStyleCache.clear();
		}
	}

	// Only plain attribute selectors are checked here; attributed relationship selectors are
	// handled by collectAttributeChanges.
	boolean isAffectedByAttributeMutation(MutationEvent evt) {
		Attr changed = ModificationData.changedAttribute(evt);
		SelectorBucket selectors = attributeSelectors.bucketForNode(changed);
		if (selectors != null) {
			int length = selectors.getLength();
			if (length > 0) {
				DomChangeProcessor proc = getChangeProcessor();
				int i = 0;
				// A do-while is used because the length was checked to be positive.
				do {
					ExtendedSimpleSelector sel = (ExtendedSimpleSelector)selectors.item(i);
					if (proc.selectorAffectedByAttributeMutation(sel, evt, sel.getNamespacePrefixMap())) {
						return true;
					}
				} while (++i < length);
			}
		}
		return false;
	}

	Set<Node> collectAttributeChanges(MutationEvent evt, Set<Node> changes) {
		Attr a = ModificationData.changedAttribute(evt);
		changes = processSelectors(attributedRelationshipSelectors.bucketForNode(a), evt, changes);
		return changes;
	}

	Set<Node> collectNameChanges(MutationNameEvent evt, String localName, Set<Node> changes) {
		// Relationship selectors are looked up by the lower-cased local name.
		changes = processSelectors(relationshipSelectors.bucketFor(localName.toLowerCase()), evt, changes);
		return changes;
	}

	private Set<Node> processSelectors(SelectorBucket selectors, MutationEvent evt, Set<Node> changes) {
		if (selectors != null) {
			int length = selectors.getLength();
			if (length > 0) {
				DomChangeProcessor proc = getChangeProcessor();
				int i = 0;
				do {
					ExtendedSimpleSelector sel = (ExtendedSimpleSelector)selectors.item(i);
					changes = proc.process(sel, evt, sel.getNamespacePrefixMap(), changes);
				} while (++i < length);
			}
		}
		return changes;
	}

	/**
	 * Determines elements affected by context-dependent selectors.
	 *
	 * @param evt the DOM mutation event.
	 * @param changed the set to which affected nodes are added.
	 * @param mediaType the media type for evaluating selectors.
	 * @return the given set with all affected nodes added
	 */
	Set<Node> collectContextChanges(MutationEvent evt, Set<Node> changed, String mediaType) {
		return collectMutationChanges(contextSelectors, evt, changed, mediaType);
	}

	Set<Node> collectCharacterDataChanges(MutationEvent evt, Set<Node> changed, String mediaType) {
		return collectMutationChanges(characterDataSelectors, evt, changed, mediaType);
	}

	private Set<Node> collectMutationChanges(SelectorBucket selectors, MutationEvent evt, Set<Node> changed, String mediaType) {
		Set newChanges = processDomMutations(selectors, evt, mediaType);
		if (newChanges != null) {
			// The caller's set must not be null when changes are found.
			changed.addAll(newChanges);
		}
		return changed;
	}

	// Returns the union of the nodes leaving and entering a selector match, or null when no
	// selector reports any change or the bucket is null.
	private Set<Element> processDomMutations(SelectorBucket selectors, MutationEvent evt, String mediaType) {
		if (selectors == null) {
			return null;
		}
		DomMutationProcessor proc;
		// The processor for the document media type is reused. Every other media type gets a fresh
		// processor on each call.
		if (Objects.equals(mediaType, mediaTypeName)) {
			proc = getMutationProcessor();
		} else {
			proc = new DomMutationProcessor(getSelectorEvaluatorFor(mediaType));
		}
		int length = selectors.getLength();
		Set exiting = new HashSet(4);
		Set entered = new HashSet(4);
		Set combined = null;
		Set additions = null;
		for (int i = 0; i < length; i++) {
			ExtendedSimpleSelector sel = (ExtendedSimpleSelector)selectors.item(i);
			proc.processDomMutation(sel, evt, sel.getNamespacePrefixMap(), exiting, entered);
			// The first non-empty result set is taken over as the accumulator and a new working
			// set is allocated, which avoids copying it. Later results are merged in and the
			// working set is cleared for the next selector.
			if (!exiting.isEmpty()) {
				if (combined == null) {
					combined = exiting;
					exiting = new HashSet(4);
				} else {
					combined.addAll(exiting);
					exiting.clear();
				}
			}
			if (!entered.isEmpty()) {
				if (additions == null) {
					additions = entered;
					entered = new HashSet(4);
				} else {
					additions.addAll(entered);
					entered.clear();
				}
			}
		}

		if (combined != null) {
			if (additions != null) {
				combined.addAll(additions);
			}
			return combined;
		}
		return additions;
	}

	/**
	 * Invalidates the styles for all nodes listed in a set and dispatches
	 * style change events. The set is emptied by this method.
	 * Nodes whose ancestors are also in the set are only handled through their ancestor.
	 */
	public void invalidateNodeSet(Set<Node> set) {
		// Nodes whose ancestor element is also in the set are dropped first, so each subtree is
		// invalidated and reported only once.
		removeDescendantNodes(set);

		if (!set.isEmpty()) {
			if (set.size() <= 1) {
				Iterator iterator = set.iterator();
				if (iterator.hasNext()) {
					Node node = (Node)iterator.next();
					iterator.remove();
					invalidateNode(node);
				}
			} else {
				// The array's runtime type is NodeImpl[], so every node in the set must be a
				// NodeImpl; dispatching below casts to NodeImpl as well.
				Node[] nodes = set.toArray(EMPTY_NODES);
				int len = nodes.length;
				// The set is emptied before any event is dispatched. Nodes that event handlers add
				// to it stay there for a later call.
				set.clear();
				if (len >= 1) {
					CascadedStyle[] styles = new CascadedStyle[len];
					// All prior styles are captured and all subtrees are invalidated before the
					// first event goes out. No handler then sees a stale cache entry for another
					// node in the batch. The loop counts down to 0, and the dispatch loop below
					// reuses i counting up.
					int i = len;
					while (i > 0) {
						Node node = nodes[--i];
						styles[i] = getExistingNodeStyle(node);
						invalidateSubtree(node);
					}
					// One event object serves the whole batch; only its before-style is changed
					// per node.
					CSSStyleChangedEvent evt = (CSSStyleChangedEvent)document.createEvent("CSSStyleChangedEvent");
					evt.initCSSStyleChangedEvent("CSSStyleChanged", true, false, this, 0);
					while (i < len) {
						evt.setBeforeStyle(styles[i]);
						((NodeImpl)nodes[i]).dispatchEvent(evt);
						i++;
					}
				}
			}
		}
	}

	private void invalidateNode(Node node) {
		if (node != null) {
			CSSStyleChangedEvent evt = (CSSStyleChangedEvent)document.createEvent("CSSStyleChangedEvent");
			evt.initCSSStyleChangedEvent("CSSStyleChanged", true, false, this, 0);
			evt.setBeforeStyle(getExistingNodeStyle(node));
			invalidateSubtree(node);
			((NodeImpl)node).dispatchEvent(evt);
		}
	}

	// Returns only the cached style without a pseudo class (map key null), or null if it was never
	// computed. A text node borrows a cached copy of its parent element's style. A null parent
	// gives the default tables.
	private CascadedStyle getExistingNodeStyle(Node node) {
		if (node == null) {
			return DefaultStyleTables.DEFAULT_TABLES;
		}
		CascadedStyle style;
		if (node.getNodeType() != Node.ELEMENT_NODE) {
			style = getExistingNodeStyle(node.getParentNode());
			return style != null ? getStyleRelations().getCachedCopy(style) : null;
		}
		if (nodeStyleCache != null) {
			Map map = (Map)nodeStyleCache.get(node);
			if (map != null) {
				return (CascadedStyle)map.get(null);
			}
		}
		return null;
	}

	/**
	 * Removes nodes from a set whose ancestor element is also in the set
	 * or that are not attached to a parent.
	 *
	 * @param set a set with references to elements and other nodes
	 * @return the given set
	 */
	private Set<Node> removeDescendantNodes(Set<Node> set) {
		// Detached nodes (no parent) are removed. The ancestor walk stops at the first non-element
		// ancestor, such as the document or a fragment, and keeps the node. The loop ends once a
		// single node is left, so that node is always kept, even if detached.
		int size = set.size();
		// With zero or one node there is nothing to compare, and iter.next() below is only called
		// while at least two nodes remain.
		if (size <= 1) {
			return set;
		}
		Iterator iter = set.iterator();
		do {
			Node node = (Node)iter.next();
			while (true) {
				node = node.getParentNode();
				if (node == null) {
					iter.remove();
					size--;
					break;
				} else if (node.getNodeType() != Node.ELEMENT_NODE) {
					break;
				} else if (set.contains(node)) {
					iter.remove();
					size--;
					break;
				}
			}
		} while (iter.hasNext() && size > 1);
		return set;
	}


	/**
	 * Finds a cached style that can be shared by a node.
	 *
	 * @param node the DOM node
	 * @param nodeStyle the style of the node
	 * @param parentStyle the style of the parent of the node
	 *
	 * @return the shared style, or NULL if no appropriate style was found.
	 */
	public CascadedStyle findDependentStyle(Node node, CascadedStyle nodeStyle, CascadedStyle parentStyle) {
		StyleSharingKey styleKey = StyleSharingKey.forNodeWithParent(node, nodeStyle, parentStyle);
		return styleKey != null && dependentStyleCache != null ? (CascadedStyle)dependentStyleCache.get(styleKey) : null;
	}


	public void invalidateDomNode(Node node) {
		if (node == null) {
			return;
		}
		switch (node.getNodeType()) {
			case Node.DOCUMENT_NODE: {
				// A style change event goes out only for the attached document. For another
				// document only the cached styles under its root element are dropped.
				if (node == document) {
					invalidateDocumentStyles();
					break;
				}
				invalidateSubtree(((Document)node).getDocumentElement());
				break;
			}
			case Node.DOCUMENT_FRAGMENT_NODE: {
				Node child = node.getFirstChild();
				while (child != null) {
					invalidateDomNode(child);
					child = child.getNextSibling();
				}
				break;
			}
			default: {
				// Nodes of the attached document are invalidated with a style change event; nodes
				// of other documents only lose their cache entries.
				if (node.getOwnerDocument() == document) {
					invalidateNode(node);
				} else {
					invalidateSubtree(node);
				}
				break;
			}
		}
	}

	/**
	 * Drops all document-related style caches. If node styles were cached,
	 * a style change event is dispatched to the document.
	 */
	public void invalidateDocumentStyles() {
		// Page, named-style, font-metric and counter-style caches are always reset. An event is
		// only sent if node styles had been cached, and its null before-style means every node may
		// have changed.
		pageRules = null;
		pageStyleCache = null;
		namedStyles = null;
		fontMetricsCache = null;
		lastPageChecked = false;
		counterStyles = null;
		mediaContext.reset();

		if (nodeStyleCache != null) {
			getDomStyleContext().clear();
			nodeStyleCache = null;
			dependentStyleCache = null;
			pageBoxStyleCache = null;

			if (document != null) {
				CSSStyleChangedEvent evt = (CSSStyleChangedEvent)document.createEvent("CSSStyleChangedEvent");
				evt.initCSSStyleChangedEvent("CSSStyleChanged", true, false, this, 0);
				evt.setBeforeStyle(null);
				document.dispatchEvent(evt);
			}
		}
	}

	/**
	 * Removes a subtree from the style cache.
	 */
	void invalidateSubtree(Node root) {
		// Before the first style request there is no cache, so there is nothing to remove.
		if (nodeStyleCache == null) {
			// The style cache was not used yet
			return;
		}
		removeSubtreeCache(root);
	}

	// This recurses once per tree level, so the stack depth follows the depth of the subtree.
	private void removeSubtreeCache(Node root) {
		nodeStyleCache.remove(root);
		getDomStyleContext().removeNode(root);
		Node child = root.getFirstChild();
		while (child != null) {
			removeSubtreeCache(child);
			child = child.getNextSibling();
		}
	}

	void invalidateProperty(String key) {
		Set<Node> set = getDomStyleContext().getNamedSet(key, dirtyNodes);
		invalidateNodeSet(set);
	}

	private void setDocument(PSVIDocumentImplExt document) {
		// An old document is detached before the new one is attached. setConfiguration may already
		// invalidate all styles before the listeners are registered.
		if (this.document == document)
			return;

		if (this.document != null) {
			detachDocument();
		}

		if (document != null) {
			this.document = document;
			this.document.setCSSStyledDocument(this);
			setConfiguration(document.getCSSConfiguration());

			invalidateDocumentStyles();

			for (String key: ChangeHandler.MUTATION_EVENT_NAMES) {
				// The listeners are registered for the capture phase and must be removed with the
				// same flag in detachDocument.
				this.document.addEventListener(key, documentListener, true);
			}

			CSSStyleSheetListImpl slist = (CSSStyleSheetListImpl)this.document.getStyleSheets();
			slist.addStyleChangeListener(documentListener);
		}
	}

	private void detachDocument() {
		if (document != null) {
			document.setCSSStyledDocument(null);

			for (int i = ChangeHandler.MUTATION_EVENT_NAMES.length - 1; i >= 0; --i) {
				document.removeEventListener(ChangeHandler.MUTATION_EVENT_NAMES[i], documentListener, true);
			}

			CSSStyleSheetListImpl slist = (CSSStyleSheetListImpl)document.getStyleSheets();
			slist.removeStyleChangeListener(documentListener);
		}
		// The document is still referenced here, so if styles were cached, the change event goes
		// to the document being detached.
		invalidateDocumentStyles();
		document = null;
	}

	boolean hasSheetWithId(String id) {
		return sheetIndex != null && sheetIndex.hasIndexKey(id);
	}


	public String[] getTitles() {
		return getDocumentMetadata(CssProperty.RO_TITLE);
	}

	public String[] getAuthors() {
		return getDocumentMetadata(CssProperty.RO_AUTHOR);
	}

	public String[] getSubjects() {
		return getDocumentMetadata(CssProperty.RO_SUBJECT);
	}

	public String[] getKeywords() {
		return getDocumentMetadata(CssProperty.RO_KEYWORDS);
	}

    @Override
	public SelectorEvaluator getSelectorEvaluatorFor(String mediaType) {
		// The document media type shares the default evaluator. Other media types keep their own
		// evaluator until the configuration changes.
		if (Objects.equals(mediaType, mediaTypeName)) {
			return getSelectorEvaluator();
		}
		if (evaluators == null) {
			evaluators = new HashMap<>(4);
		}
		return evaluators.computeIfAbsent(mediaType, type -> new SelectorEvaluator(configuration, type));
	}

    @Override
	public SelectorEvaluator getSelectorEvaluator() {
		if (defaultEvaluator == null) {
			defaultEvaluator = new SelectorEvaluator(configuration, mediaTypeName);
		}
		return defaultEvaluator;
	}

	private DomChangeProcessor getChangeProcessor() {
		if (changeProcessor == null) {
			changeProcessor = new DomChangeProcessor(getSelectorEvaluator());
		}
		return changeProcessor;
	}

	private DomMutationProcessor getMutationProcessor() {
		if (mutationProcessor == null) {
			mutationProcessor = new DomMutationProcessor(getSelectorEvaluator());
		}
		return mutationProcessor;
	}

	/**
	 * Collects the values of a metadata property from all elements of the document.
	 *
	 * @param metadataProperty the property to extract the value from.
	 *
	 * @return the collected values in document order, or NULL if no values are set.
	 */
	private String[] getDocumentMetadata(CssProperty metadataProperty) {
		if (document == null || metadataProperty == null) {
			return null;
		}

		Element rootElm = document.getDocumentElement();
		if (rootElm == null) {
			return null;
		}
		List result = null;
		result = collectMetadata(result, rootElm, metadataProperty);
		if (result == null) {
			return null;
		}
		return (String[])result.toArray(new String [result.size()]);
	}

	private List<String> collectMetadata(List<String> result, Element node, CssProperty metadataProperty) {
		String value = CssValues.generatedContent(null, null, node, getComputedStyle2(node), metadataProperty);
		if (value != null) {
			if (result == null) {
				result = new ArrayList<>();
			}
			result.add(value);
		}
		// The node's own value is collected even if the node is hidden. Its children are skipped
		// only for fast tables and replaced elements, not for display: none.
		if (!isHidden(node, true)) {
			Node child = node.getFirstChild();
			while (child != null) {
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					result = collectMetadata(result, (Element)child, metadataProperty);
				}
				child = child.getNextSibling();
			}
		}
		return result;
	}

	public ValueFactoryImpl getValueContext() {
		return valueContext;
	}

	public CssValueSubstituter getValueSubstituter() {
		return valueSubstituter;
	}

	public CascadeResolver getStyleRelations() {
		return styleRelations;
	}

	public StyleRuleMatcher getStyleRuleMatcher() {
		return ruleCollector;
	}

	public CSSObject getUserSheetObject() {
		return userSheets;
	}

	/**
	 * Gets the indexed rules for an element, or null if no rules exist.
	 */
	public CSSObject getIndexedRules(Element element) {
		ensureRules();
		if (sheetIndex == null) {
			return null;
		}
		return sheetIndex.getMatchingSelectors(element);
	}

	protected CSSObject getMergedRules() {
		ensureRules();
		return mergedRules;
	}

	private void ensureRules() {
		if (sheetRules == null) {
			buildRules();
			// mergedRules is only reassigned when the rules are rebuilt, so it matches sheetRules
			// after every rebuild.
			mergedRules = sheetRules;
		}
	}

	/**
	 * Merges the rules of all sheet lists and builds the selector indexes.
	 */
	private void buildRules() {
		// Origins are merged in cascade order: user agent, user, author (the document's sheets),
		// then important sheets. Changing the order changes which rules win.
		if (sheetRules == null) {
			if (userAgentSheets != null) {
				sheetRules = sheetMerger.collectRules(userAgentSheets, null);
			}
			if (userSheets != null) {
				sheetRules = sheetMerger.collectRules(userSheets, sheetRules);
			}
			CSSStyleSheetListImpl authorSheets = getAuthorSheets();
			if (authorSheets != null) {
				sheetRules = sheetMerger.collectRules(authorSheets, sheetRules);
			}
			if (importantSheets != null) {
				sheetRules = sheetMerger.collectRules(importantSheets, sheetRules);
			}
			if (sheetRules != null) {
				sheetIndex = new SelectorIndex(sheetRules);
				contextSelectors = collectSelectors(sheetRules, contextDependentFilter);
				// Character data selectors are taken only from the context-dependent ones, so this
				// bucket is always a subset of contextSelectors.
				characterDataSelectors = addMatchingSelectors(contextSelectors, null, characterDataFilter);
				relationshipSelectors.indexSelectors(collectSelectors(sheetRules, relationshipFilter));
				SelectorBucket attributeBucket = collectSelectors(sheetRules, attributeFilter);
				SelectorBucket attributedRelationshipBucket = addMatchingSelectors(attributeBucket, null, attributedRelationshipFilter);
				if (attributeBucket != null) {
					// Attributed relationship selectors are taken out of the plain attribute
					// bucket, so each attribute selector ends up in exactly one of the two
					// builders.
					attributeBucket.removeAll(attributedRelationshipBucket);
					attributeSelectors.indexSelectors(attributeBucket);
				}
				attributedRelationshipSelectors.indexSelectors(attributedRelationshipBucket);
			} else {
				// An empty list stands for "no rules", which keeps sheetRules non-null so
				// ensureRules does not rebuild on every call.
				sheetRules = new CSSNonOMRuleListImpl();
			}
		}
	}

	private static SelectorBucket collectSelectors(CSSNonOMRuleListImpl rules, SelectorFilter filter) {
		if (rules == null) {
			return null;
		}
		SelectorBucket bucket = null;
		int length = rules.getLength();
		for (int i = 0; i < length; i++) {
			CSSRule rule = rules.item(i);
			if (rule.getType() == CSSRule.STYLE_RULE) {
				bucket = addMatchingSelectors(((CSSStyleRuleImpl)rule).getSelectorList(), bucket, filter);
			}
		}
		return bucket;
	}

	private static SelectorBucket addMatchingSelectors(SelectorList selectors, SelectorBucket bucket, SelectorFilter filter) {
		if (selectors != null) {
			int length = selectors.getLength();
			for (int i = 0; i < length; i++) {
				ExtendedSimpleSelector selector = (ExtendedSimpleSelector)selectors.item(i);
				if (filter.accept(selector)) {
					if (bucket == null) {
						bucket = new SelectorBucket();
					}
					bucket.add(selector);
				}
			}
		}
		return bucket;
	}

	public void setConfiguration(CssAttributeHandler configuration) {
		// The selector builders receive the configuration even when it is unchanged.
		attributeSelectors.setConfig(configuration);
		attributedRelationshipSelectors.setConfig(configuration);
		if (this.configuration != configuration) {
			if (this.configuration != null) {
				this.configuration.removeCSSConfigurationChangedListener(configListener);
			}
			this.configuration = configuration;
			if (configuration != null) {
				configuration.addCSSConfigurationChangedListener(configListener);
			}
			// Evaluators and processors were built with the old configuration and are recreated
			// lazily.
			defaultEvaluator = null;
			evaluators = null;
			changeProcessor = null;
			mutationProcessor = null;
			invalidateAll();
		}
	}

	public ArrayList<CSSPageRuleImpl> getPageRules() {
		if (pageRules == null) {
			CSSObject rules = getMergedRules();
			if (rules != null) {
				pageRules = getStyleRuleMatcher().collectPageRules(rules, (ArrayList)null);
			}
			// An empty list marks "no page rules" so they are not collected again until
			// invalidation.
			if (pageRules == null) {
				pageRules = new ArrayList<>(0);
			}
		}
		return pageRules;
	}

	public Map<String, CascadedStyle> getNamedStyles() {
		if (namedStyles == null) {
			ensureRules();
			namedStyles = collectNamedStyles();
			if (namedStyles == null) {
				namedStyles = new HashMap<>(1);
			}
		}
		return namedStyles;
	}

	private Map<String, CascadedStyle> collectNamedStyles() {
		Map map = null;
		StyleRuleMatcher matcher = getStyleRuleMatcher();
		if (userAgentSheets != null) {
			map = matcher.collectFontStyles(userAgentSheets, null);
		}
		if (userSheets != null) {
			map = matcher.collectFontStyles(userSheets, map);
		}
		CSSStyleSheetListImpl authorSheets = getAuthorSheets();
		if (authorSheets != null) {
			map = matcher.collectFontStyles(authorSheets, map);
		}
		if (importantSheets != null) {
			map = matcher.collectFontStyles(importantSheets, map);
		}
		// Without an attached document, no root element is passed.
		refreshStyleMap(map, document != null ? document.getDocumentElement() : null);
		return map;
	}

	public Map<String, CounterStyleRule> getCounterStyles() {
		if (counterStyles == null) {
			counterStyles = collectCounterStyles();
			if (counterStyles == null) {
				// The empty map is immutable.
				counterStyles = Collections.emptyMap();
			}
		}
		return counterStyles;
	}

	private Map<String, CounterStyleRule> collectCounterStyles() {
		Map map = null;
		StyleRuleMatcher matcher = getStyleRuleMatcher();
		if (userAgentSheets != null) {
			map = matcher.collectCounterStyles(userAgentSheets, map);
		}
		if (userSheets != null) {
			map = matcher.collectCounterStyles(userSheets, map);
		}
		CSSStyleSheetListImpl authorSheets = getAuthorSheets();
		if (authorSheets != null) {
			map = matcher.collectCounterStyles(authorSheets, map);
		}
		if (importantSheets != null) {
			map = matcher.collectCounterStyles(importantSheets, map);
		}
		return map;
	}

	/**
	 * Invalidates all styles when the configuration changes.
	 */
	private class ConfigChangeListener implements CssAttributeHandler.CssConfigurationListener {
		@Override
		public void onChanged() {
			CSSStyledDocument.this.invalidateAll();
		}
	}

	public PageStyleResolver getMediaContext() {
		return mediaContext;
	}

	public boolean isRtl() {
		return getMediaContext().isRtl();
	}

	public boolean isFirstPageSide() {
		return adjustForPageOffset(!getMediaContext().isFirstPageLeft());
	}

	public boolean isStartPageSide() {
		return adjustForPageOffset(!getMediaContext().isViewLeft());
	}

	public boolean isFirstPageFlipped() {
		// True when the first page side differs from the writing direction.
		return isFirstPageSide() != isRtl();
	}

	public boolean isStartPageFlipped() {
		return isStartPageSide() != isRtl();
	}

	public PSVIDocumentImplExt attachDocument(PSVIDocumentImplExt document) {
		setDocument(document);
		return document;
	}

	@Override
	public PSVIDocumentImplExt getDocument() {
		return document;
	}

	public CSSStyleSheetListImpl getUserAgentSheets() {
		return userAgentSheets;
	}

	public void addUserAgentSheet(CSSStyleSheetImpl sheet) {
		userAgentSheets.add(sheet);
	}

	public void removeUserAgentSheet(CSSStyleSheetImpl sheet) {
		userAgentSheets.delete(sheet);
	}

	public CSSStyleSheetListImpl getUserSheets() {
		return userSheets;
	}

	public void addUserSheet(CSSStyleSheetImpl sheet) {
		userSheets.add(sheet);
	}

	public void removeUserSheet(CSSStyleSheetImpl sheet) {
		userSheets.delete(sheet);
	}

	public CSSStyleSheetListImpl getAuthorSheets() {
		return document != null ? (CSSStyleSheetListImpl)document.getStyleSheets() : null;
	}

	public CSSStyleSheetListImpl getImportantSheets() {
		return importantSheets;
	}

	public void addImportantSheet(CSSStyleSheetImpl sheet) {
		importantSheets.add(sheet);
	}

	public void removeImportantSheet(CSSStyleSheetImpl sheet) {
		importantSheets.delete(sheet);
	}

	public ArrayList<CSSStyleSheetListImpl> getAllSheetLists() {
		ArrayList<CSSStyleSheetListImpl> list = new ArrayList<>();
		CSSStyleSheetListImpl agentSheets = getUserAgentSheets();
		if (agentSheets != null) {
			list.add(agentSheets);
		}
		CSSStyleSheetListImpl userList = getUserSheets();
		if (userList != null) {
			list.add(userList);
		}
		CSSStyleSheetListImpl authorSheets = getAuthorSheets();
		if (authorSheets != null) {
			list.add(authorSheets);
		}
		CSSStyleSheetListImpl importantList = getImportantSheets();
		if (importantList != null) {
			list.add(importantList);
		}
		return list;
	}

	Set<Node> getDirtyNodes() {
		return dirtyNodes;
	}

	public void addStyleListener(StyleProvider listener) {
		styleResolver.addProvider(listener);
	}

	public void removeStyleListener(StyleProvider listener) {
		styleResolver.removeProvider(listener);
	}

	public void setFontContext(FontContext textMeasurer) {
		this.textMeasurer = textMeasurer;
	}

	public void setFontRenderContext(FontRenderContext fontRenderContext) {
		this.fontRenderContext = fontRenderContext;
	}

	@Override
	public float computeCornerWidth(CssValueExt family, CssValueExt size, CssValueExt weight, CssValueExt style, CssValueExt stretch) {
		return getFontMetrics(family, size, style, weight, stretch).exHeight;
	}

	@Override
	public float computeCornerHeight(CssValueExt family, CssValueExt size, CssValueExt weight, CssValueExt style, CssValueExt stretch) {
		return getFontMetrics(family, size, style, weight, stretch).chWidth;
	}

	@Override
	public float computeEdgeWidth(CssValueExt family, CssValueExt size, CssValueExt weight, CssValueExt style, CssValueExt stretch) {
		return getFontMetrics(family, size, style, weight, stretch).icWidth;
	}

	@Override
	public float computeEdgeHeight(CssValueExt family, CssValueExt size, CssValueExt weight, CssValueExt style, CssValueExt stretch) {
		return getFontMetrics(family, size, style, weight, stretch).capHeight;
	}

	@Override
	public float computeRadius(CssValueExt family, CssValueExt size, CssValueExt weight, CssValueExt style, CssValueExt stretch) {
		return getFontMetrics(family, size, style, weight, stretch).lineHeight;
	}

	/**
	 * Gets the font metrics relative to the font size. The metrics are cached
	 * by family, style, weight and stretch; the default metrics are used if no
	 * font context is set or the size is not absolute.
	 */
	private FontMetrics getFontMetrics(CssValueExt family, CssValueExt size, CssValueExt style, CssValueExt weight, CssValueExt stretch) {
		// The size is not part of the key because the metrics are ratios of the font size, so one
		// entry serves all sizes of a face.
		String key = family + ";" + style + ";" + weight + ";" + stretch;
		FontMetrics metrics = null;
		if (fontMetricsCache == null) {
			fontMetricsCache = new HashMap<>();
		} else {
			metrics = fontMetricsCache.get(key);
		}
		if (metrics == null) {
			// Default metrics are returned but not cached, so a later call can still measure once
			// a font context is set and the size is absolute.
			if (textMeasurer != null && size.isAbsoluteLength()) {
				RenderableFont font = textMeasurer.findFontForFamilies(family.getCssText(), size.getFloatValue(CssUnit.PX),
						CssFontUtil.getFontWeight(weight), CssFontUtil.isItalicValue(style),
						FontFace2.FontStretch.fromCss(stretch));
				metrics = new FontMetrics(font, fontRenderContext);
				fontMetricsCache.put(key, metrics);
			} else {
				metrics = defaultFontMetrics;
			}
		}
		return metrics;
	}

	public void setSuppressLayout(boolean suppressLayout) {
		this.suppressLayout = suppressLayout;
	}

	public boolean isSuppressLayout() {
		return suppressLayout;
	}

	public void setMultiPass(boolean multiPass) {
		this.multiPass = multiPass;
	}

	public boolean isMultiPass() {
		return multiPass;
	}

	public void setPageOffset(int pageOffset) {
		this.pageOffset = pageOffset;
	}

	public int toPageIndex(int page) {
		// Example: page 1 with an offset of 2 gives index 3.
		return page + pageOffset;
	}

	/**
	 * Inverts a page side flag if the page offset is odd.
	 */
	public boolean adjustForPageOffset(boolean value) {
		// == binds tighter than ^, so the flag is inverted when pageOffset % 2 is 1. Offset 3
		// turns right into left; offset 2 leaves it as it is.
		return value ^ pageOffset % 2 == 1;
	}

	public CSSNonOMRuleListImpl getSheetRules() {
		return sheetRules;
	}

	/**
	 * Gets the box model of the first page for print media, or of the viewport otherwise.
	 */
	@Override
	public CornerRadii getCornerRadii() {
		// Print media uses the box of page 1. Otherwise the viewport serves as the content, page
		// and bleed area.
		if (isPrintMedia()) {
			return computePageBoxModel(1);
		}
		CornerRadii.Radius viewport = new CornerRadii.Radius(viewportWidth, viewportHeight);
		return new CornerRadii(viewport, viewport, viewport);
	}

	/**
	 * Sets the viewport size. Negative values select the defaults.
	 */
	public void setViewportSize(float width, float height) {
		// Negative values select the defaults, while zero is kept. Cached styles are not
		// invalidated.
		viewportWidth = width >= 0.0F ? width : DEFAULT_VIEWPORT_WIDTH;
		viewportHeight = height >= 0.0F ? height : DEFAULT_VIEWPORT_HEIGHT;
	}

	/**
	 * Key of the page style cache.
	 */
	private static final class PageStyleKey {
		private final int index;
		private final String pageName;
		private final boolean lastPage;
		private final boolean empty;
		private final Map<String, Integer> pageNameCounts;
		private final int hash;

		public PageStyleKey(int index, String pageName, Map<String, Integer> pageNameCounts, boolean lastPage, boolean empty) {
			this.index = index;
			this.pageName = pageName;
			this.lastPage = lastPage;
			this.empty = empty;
			// The counts are copied so that later changes to the page state cannot alter a key
			// already stored in the cache.
			this.pageNameCounts = CollectionUtils.unmodifiableCopy(pageNameCounts);
			hash = computeHash();
		}

		private int computeHash() {
			// 1231 and 1237 are the values Boolean.hashCode uses. The hash is computed once, and
			// the fields are final, so it stays valid.
			return 31 * (31 * (31 * (31 * (31 * 1 + (empty ? 1231 : 1237)) + (pageNameCounts == null ? 0 : pageNameCounts.hashCode()))
					+ (pageName == null ? 0 : pageName.hashCode())) + index) + (lastPage ? 1231 : 1237);
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			PageStyleKey other = (PageStyleKey)obj;
			if (empty != other.empty) {
				return false;
			}
			if (index != other.index) {
				return false;
			}
			if (lastPage != other.lastPage) {
				return false;
			}
			if (pageName == null) {
				if (other.pageName != null) {
					return false;
				}
			} else if (!pageName.equals(other.pageName)) {
				return false;
			}
			if (!pageNameCounts.equals(other.pageNameCounts)) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Key of the page box style cache, built from the matched rules and page flags.
	 */
	private static final class StyleCacheKey {
		/**
		 * Single bits, combined in flags. FLAG_PAGE_SIDE marks that a side is present, so "no
		 * side" and "left, not mirrored" differ.
		 */
		private static final int FLAG_BYPASS_CACHE = 1;
		private static final int FLAG_PAGE_SIDE = 2;
		private static final int FLAG_RIGHT = 4;
		private static final int FLAG_MIRRORED = 8;
		private final HashSet<RuleIdentifier> ruleIds;
		private final int flags;
		private final int hash;

		public static StyleCacheKey create(PageDeclarations declarations, boolean bypassCache) {
			PageDeclarations.PageSideData side;
			// The page side is only part of the key when sidenote start or end declarations exist.
			// Otherwise left and right pages with the same rules share an entry.
			if (declarations.getRule(SidenoteArea.START_PROPERTY) == null
					&& declarations.getRule(SidenoteArea.END_PROPERTY) == null) {
				side = null;
			} else {
				side = declarations.getSideData();
			}
			HashSet ruleIds = declarations.getRuleIds();
			if (ruleIds == null) {
				return null;
			}
			return new StyleCacheKey(ruleIds, bypassCache, side);
		}

		private StyleCacheKey(HashSet<RuleIdentifier> ruleIds, boolean bypassCache, PageDeclarations.PageSideData side) {
			this.ruleIds = ruleIds;
			int value = 0;
			if (bypassCache) {
				value |= FLAG_BYPASS_CACHE;
			}
			if (side != null) {
				value |= FLAG_PAGE_SIDE;
				if (!side.left) {
					value |= FLAG_RIGHT;
				}
				if (side.verso) {
					value |= FLAG_MIRRORED;
				}
			}
			flags = value;
			hash = Objects.hash(value, ruleIds);
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			StyleCacheKey other = (StyleCacheKey)obj;
			return flags == other.flags && Objects.equals(ruleIds, other.ruleIds);
		}
	}

	/**
	 * Font metrics relative to the font size.
	 */
	private static final class FontMetrics {
		public final float exHeight;
		public final float chWidth;
		public final float icWidth;
		public final float capHeight;
		public final float lineHeight;

		/**
		 * These are fallback ratios of the font size. At 16px, ex is 8px and the line height is
		 * 17.6px.
		 */
		public FontMetrics() {
			exHeight = 0.5F;
			chWidth = 0.5F;
			icWidth = 1.0F;
			capHeight = 0.6666667F;
			lineHeight = 1.1F;
		}

		public FontMetrics(RenderableFont font, FontRenderContext context) {
			float size = font.getSize();
			// Each metric is divided by the font size. A 5px x-height at a 10px size gives 0.5.
			exHeight = font.getXHeight(context) / size;
			chWidth = font.getAverageCharWidth(context) / size;
			icWidth = font.getIdeographicHeight(context) / size;
			capHeight = font.getCapHeight(context) / size;
			// The line height comes from the line metrics of an empty string.
			lineHeight = font.getLineMetrics("", context).getHeight() / size;
		}

		@Override
		public int hashCode() {
			return 31 * (31 * (31 * (31 * (31 * 1 + Float.floatToIntBits(chWidth)) + Float.floatToIntBits(exHeight))
					+ Float.floatToIntBits(icWidth)) + Float.floatToIntBits(capHeight)) + Float.floatToIntBits(lineHeight);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			FontMetrics other = (FontMetrics)obj;
			if (Float.floatToIntBits(chWidth) != Float.floatToIntBits(other.chWidth)) {
				return false;
			}
			if (Float.floatToIntBits(exHeight) != Float.floatToIntBits(other.exHeight)) {
				return false;
			}
			if (Float.floatToIntBits(icWidth) != Float.floatToIntBits(other.icWidth)) {
				return false;
			}
			if (Float.floatToIntBits(capHeight) != Float.floatToIntBits(other.capHeight)) {
				return false;
			}
			if (Float.floatToIntBits(lineHeight) != Float.floatToIntBits(other.lineHeight)) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Selects the selectors that are added to a {@link SelectorBucket}.
	 */
	private interface SelectorFilter {
		boolean accept(ExtendedSimpleSelector selector);
	}

    private LengthFactory lengthConverter;
}// class CSSStyledDocument
