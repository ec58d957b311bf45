/*
 * Acts as the root box of a CSS box tree and as the hub that creates, owns and hands out the
 * shared layout, painting, font, pagination and event services. A StyleResolver must be set with
 * setCSSStyledDocument before init(), which prepares scope managers and fonts, builds the root
 * box, lays it out and validates. release() tears this down so that init() can run again. Later
 * changes go through invalidate(), which marks a dirty level or queues it while the layouter is
 * busy, and validate(), which restyles and relays out only when the root is initialized,
 * auto-updating and not terminated. Abort and failure state are forwarded to the outer root when a
 * wrapper is set.
 */
package com.dallator.xml.core.view.css;

import com.ibm.icu.text.BreakIterator;
import com.ibm.icu.util.ULocale;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.security.SecurityContext;
import com.dallator.util.GroupMap;
import com.dallator.util.CollectionUtils;
import com.dallator.util.FloatUtils;
import com.dallator.util.ListenerList;
import com.dallator.util.Log;
import com.dallator.util.SystemUtils;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.awt.PaintHelper;
import com.dallator.util.awt.PixelAligner;
import com.dallator.util.awt.StringPainter;
import com.dallator.util.bidi.BidiProcessor;
import com.dallator.util.css.CssValueUtil;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.util.font.TextWidthCache;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.w3c.dom.css.ViewCSS;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.SequenceListener;
import com.dallator.xml.core.model.dom.html.util.Quirks;
import com.dallator.xml.core.model.style.PageSettings;
import com.dallator.xml.core.model.style.StyleResolver;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.util.BoxRectFinder;
import com.dallator.xml.core.util.BubbleStyleSheetManager;
import com.dallator.xml.core.util.ColorPalette;
import com.dallator.xml.core.util.CssColorConverter;
import com.dallator.xml.core.util.FontEngine;
import com.dallator.xml.core.util.FontMapper2;
import com.dallator.xml.core.util.FontFaceLoader;
import com.dallator.xml.core.util.FontRegistry;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.changes.ChangeHandler;
import com.dallator.xml.core.view.comments.CommentListHolder;
import com.dallator.xml.core.view.css.block.BlockFormatter;
import com.dallator.xml.core.view.css.block.ViewRootFormatter;
import com.dallator.xml.core.view.css.block.BoxLayouter;
import com.dallator.xml.core.view.css.block.FormatterFactory;
import com.dallator.xml.core.view.css.block.IntrinsicWidthCalculator;
import com.dallator.xml.core.view.css.border.BackgroundPainter;
import com.dallator.xml.core.view.css.border.BorderRenderer;
import com.dallator.xml.core.view.css.border.BorderShapes;
import com.dallator.xml.core.view.css.boxgroup.AnchorBoxGroup;
import com.dallator.xml.core.view.css.boxgroup.BoxGroup;
import com.dallator.xml.core.view.css.boxgroup.BoxGroupManager;
import com.dallator.xml.core.view.css.boxgroup.BoxGroupMember;
import com.dallator.xml.core.view.css.bubble.BubbleLayout;
import com.dallator.xml.core.view.css.content.ContentRelationManager;
import com.dallator.xml.core.view.css.content.TargetCounterValueHandler;
import com.dallator.xml.core.view.css.continuation.ContinuationMarkers;
import com.dallator.xml.core.view.css.counterstyle.CounterStyleRegistry;
import com.dallator.xml.core.view.css.decoration.CssTextKeys;
import com.dallator.xml.core.view.css.decoration.FractionalMetricsDetector;
import com.dallator.xml.core.view.css.grid.GridToolkit;
import com.dallator.xml.core.view.css.highlight.RangeStyleSet;
import com.dallator.xml.core.view.css.hyphenation.HyphenationManager;
import com.dallator.xml.core.view.css.image.ImageCache;
import com.dallator.xml.core.view.css.image.ImageResolver;
import com.dallator.xml.core.view.css.invalidation.BoxRegistry;
import com.dallator.xml.core.view.css.invalidation.DomLayoutUpdater;
import com.dallator.xml.core.view.css.invalidation.UIEventDispatcher;
import com.dallator.xml.core.view.css.marker.MarkerDispatcher;
import com.dallator.xml.core.view.css.marker.MarkerManager;
import com.dallator.xml.core.view.css.marker.MarkerSource;
import com.dallator.xml.core.view.css.pagination.PageBreakResolver;
import com.dallator.xml.core.view.css.paint.BoxPainter;
import com.dallator.xml.core.view.css.regions.RegionsManager;
import com.dallator.xml.core.view.css.replacedelement.ReplacedElementManager;
import com.dallator.xml.core.view.css.traversal.BoxSearcher;
import com.dallator.xml.core.view.css.scope.ScopeManager;
import com.dallator.xml.core.view.css.scope.counter.CounterManager;
import com.dallator.xml.core.view.css.scope.namedStrings.NamedStringManager;
import com.dallator.xml.core.view.css.p.SequenceFactory;
import com.dallator.xml.core.view.css.table2.CollapsedBorderBuilder;
import com.dallator.xml.core.view.css.anchors.RunningManager;
import com.dallator.xml.core.view.css.events.ChangeDispatcher;
import com.dallator.xml.core.view.css.events.NodeChangeNotifier;
import com.dallator.xml.core.view.css.events.PhasedListener;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import com.dallator.util.LogLevel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.views.DocumentView;

/**
 * Root of the box tree and the ViewCSS entry point: computed styles are not resolved here but
 * taken from the StyleResolver set by setCSSStyledDocument. Most helpers keep a reference to this
 * root and reach the other services through its getters.
 */
public class ViewRoot extends BlockBox
	implements ViewCSS
{
	/**
	 * With both resolutions at their default of 96, getPixelConversionFactor is 96 / 96 = 1, so
	 * one CSS pixel maps to one core pixel.
	 */
	public static final int CSS_PIXEL_RESOLUTION_DEFAULT_VALUE = 96;
	public static final int CSS_OUTPUT_DEVICE_RESOLUTION = 96;
	public static final float FONT_SIZE_MULTIPLIER_DEFAULT_VALUE = 1.0F;
	/**
	 * Bounds used by setFontSizeMultiplier to clamp its argument, so that a request of 0.01 is
	 * stored as 0.05 and a request of 25 is stored as 10.
	 */
	public static final float FONT_SIZE_MULTIPLIER_MIN_VALUE = 0.05F;
	public static final float FONT_SIZE_MULTIPLIER_MAX_VALUE = 10.0F;
	public static final float LINE_HEIGHT_NORMAL_VALUE_DEFAULT_VALUE = 1.1F;
	/**
	 * Bounds used by setLineHeightNormalValue to clamp its argument: 0.9 is stored as 1.0 and 1.5
	 * is stored as 1.2.
	 */
	public static final float LINE_HEIGHT_NORMAL_VALUE_MIN_VALUE = 1.0F;
	public static final float LINE_HEIGHT_NORMAL_VALUE_MAX_VALUE = 1.2F;

	/**
	 * Shared, stateless handlers. init() fires PRE_INIT_HANDLER on every renderer state listener,
	 * which calls onStart(). release() fires POST_RELEASE_HANDLER, which calls onEnd().
	 */
	public static final PreInitHandler PRE_INIT_HANDLER = new PreInitHandler();
	public static final PostReleaseHandler POST_RELEASE_HANDLER = new PostReleaseHandler();

	private final Log log;
	private final CssLengthResolver lengthFactory;
	private final BoxSearcher boxViewCollector;
	private final NodeChangeNotifier treeStructureManager;
	private final BoxRegistry nodeMap;
	private final DomLayoutUpdater domViewTreeManager;
	private final UIEventDispatcher uiEventDispatcher;
	private final RevalidateManager revalidateManager;
	private final RepaintManager repaintManager;
	private final BoxDimensionResolver boxSizeToolkit;
	private final AlignmentResolver alignmentToolkit;
	private final IntrinsicWidthCalculator minMaxWidthToolkit;
	private final CssBoxOffsets staticPositionToolkit;
	private final BoxFinder boxAreaIndex;
	private final CssWhitespaceCursor whiteSpaceManager;
	private final FirstLetterSupport pseudoElementToolkit;
	private final ReplacedElementManager replacedElementToolkit;
	private final HyphenationManager hyphenator;
	private final PageBreakResolver paginationToolkit;
	private final CaretNavigator caretToolkit;
	private final RangeStyleSet styleRangeManager;
	private final BubbleStyleSheetManager bubbleManager;
	private final SequenceFactory boxSequenceProvider;
	private final BoxRectFinder viewInfoRetriever;
	private GridToolkit gridToolkit;
	private final CommentListHolder commentManager;
	private final ChangeHandler changesManager;
	private final ContinuationMarkers continuationMarkersManager;

	private InnerXHTMLReplacedElement viewRootWrapper;

	/**
	 * When false, validate() does nothing, and init() and rebuildViewTree() only set
	 * rebuildAfterAutoUpdate. AutoUpdateSuspender clears it for the length of a document sequence,
	 * and setAutoUpdate(true) validates at once.
	 */
	private boolean autoUpdate;
	private boolean synchronousImageLoading;
	private boolean animateImages;
	/**
	 * When set, the next validate() or validateInternal() rebuilds the whole tree instead of
	 * restyling it in place. init() and rebuildViewTree() set it when auto-update is off.
	 * clearLayoutState resets it.
	 */
	private boolean rebuildAfterAutoUpdate;
	private WhitespaceChecker editModeManager;
	private boolean enableOverlayText;
	private boolean showTableGrid;
	private boolean showPDFPageBoxes;
	private String targetTextErrorString;
	private boolean anchorsEnabled;
	private Color overrideColor;

	/**
	 * Starts at 0 through the field default, so the constructor's setCssPixelResolution(96) sees a
	 * change and computes oneCorePixel and the DPI of the length resolver.
	 */
	private float cssPixelResolution;
	/**
	 * Core pixels per CSS pixel, truncated and kept at no less than 1. It is recomputed whenever
	 * either resolution changes.
	 */
	private int oneCorePixel;
	private int dpiBlockFactor;
	private float fontSizeMultiplier;
	private float lineHeightNormalValue;
	private boolean lineLayoutLegacyMode;

	private float pageSizeMultiplier;

	private MarkerSource misspelledMarkerHandler;
	private final MarkerDispatcher markerListener;
	private final MarkerManager markerManager;

	/**
	 * A copy of the resolver's paged mode, taken in prepareLayout. The page count, the page lookup
	 * and the child add and remove hooks read this copy rather than asking the resolver each time.
	 */
	boolean pagedMedia;

	private final FontEngine fontMatcher;
	private final FontFaceLoader fontFaceManager;

	private boolean useNonWeakImageMap;
	private TextWidthCache stringWidthCache;

	private final CounterStyleRegistry counterStyleManager;

	private FractionalMetricsDetector nonLinearFontDetector;
	private BreakIterator lineBreakIterator;
	/**
	 * Keys are the break rule sets registered by addCustomLineBreakData. A key maps to null until
	 * getCustomLineBreakIterator builds its iterator. The map is dropped by clearLayoutState, and
	 * shareViewRootProperties passes the same map object to an inner root.
	 */
	private HashMap<RegexBreakIterator.BreakRules, RegexBreakIterator> customLineBreakIterators;
	private BreakIterator characterBreakIterator;
	private BidiProcessor bidiProcessor;

	private CoordinateListener progressMonitor;
	/**
	 * Indexed by BlockBox.BoxType ordinal and read by hasBoxes. This class only zeroes it in
	 * clearLayoutState. totalNumberOfBoxes is checked by release() for boxes that were not freed.
	 */
	int totalNumberOfBoxes;
	final int[] boxTypeCounts;

	private int displayedPagesInRow;
	private boolean pileLayout;
	private boolean centeredPagesEnabled;

	private final BoxLayouter cssLayouter;
	private NodeFilter shapeFilter;
	/**
	 * Set true at the end of a completed performLayout, or after init() fails so that release()
	 * can still tear down. clearLayoutState sets it false again.
	 */
	private boolean initialized;
	/**
	 * Volatile so that abort() from another thread is seen by the isAborted() checks between the
	 * layout steps. init() and release() reset both this flag and the exception.
	 */
	private volatile boolean aborted;
	private volatile DallaTorException terminatingException;
	private final ListenerList<Updatable> rendererStateListeners;

	private final BoxKind viewFactory;
	private final FormatterFactory formatterFactory;

	/**
	 * Reset to 0 in prepareLayout. nextBoxNumber pre-increments it, so the first box built after a
	 * reset gets 1.
	 */
	private int boxNumber;

	private URLStreamHandler urlStreamHandler;

	private StyleResolver styleResolver;

	private ImageCache imagePool;

	/**
	 * The viewport counts toward contains() and intersects() in addition to the margin box, so a
	 * point inside the visible area hits the root even where no content was laid out.
	 */
	private BoxRect viewport;
	private float layoutSizeWidth;
	private float layoutSizeHeight;
	/**
	 * Its size follows setLayoutSize, which also marks the root as needing layout.
	 */
	private final BoxRect initialContainingBlock;
	private Dimension canvasSize;
	/**
	 * A single reusable rectangle: each getCanvasRectangle() call resizes and returns this same
	 * object.
	 */
	private final BoxRect canvasRectangle;
	/**
	 * Blocks recorded by queueBlockForMove and handled by moveBlocksToCorrectPlace before each
	 * style and layout pass.
	 */
	private ArrayList<BlockBox> pendingBlocks;
	private FontRenderContext fontRenderContext;
	private AffineTransform transform;

	private BlockBox canvasElement;
	private AutoUpdateSuspender sequenceListener;
	private boolean permitDeferrence;
	/** While true, boxes that already have an absolute position keep it (read by BlockBox); nothing freezes it yet. */
	boolean absolutePositionsFrozen;
	/**
	 * Created on first use by deferInvalidate. It is a LinkedHashMap, so
	 * processDeferredInvalidates replays the boxes in the order they were first queued, and it
	 * holds one level per box.
	 */
	private Map<BlockBox, UpdateLevel> deferredInvalidates;

	private PaintHelper painter;
	private BorderShapes shapeFactory;
	private CssColorConverter colorConverter;
	private ImageResolver imageFactory;
	private final PixelAligner gridAlign;
	private final BorderRenderer borderFactory;
	private BackgroundPainter backgroundFactory;
	private final CollapsedBorderBuilder collapsedBorderFactory;
	private final CssTextKeys textToolkit;
	private HashMap<String, Object> properties;

	/**
	 * Both dispatchers get every added and changed box. Only changeDispatcher is told of removals,
	 * and listeners pick one of the two through the phased flag of addViewEventListener.
	 */
	final ChangeDispatcher changeDispatcher;
	final ChangeDispatcher phasedChangeDispatcher;

	private final BoxGroupManager boxListManager;
	private final BubbleLayout bubblesModule;
	private GroupMap authorGroupMap;
	private final ContentRelationManager targetTextManager;

	/**
	 * The map and the list hold the same managers. The map is for lookup by name, and the list
	 * keeps registration order for init(), release() and the auto-update states saved in detach().
	 */
	private final Map<String, ScopeManager<?>> scopeManagerMap;
	private final List<ScopeManager<?>> scopeManagers;
	private String[] customFontFallbackFamilies;

	/**
	 * State for updatePagePlaceholders: the page last marked as the last page, an extra copy
	 * inserted after it when content spilled over, and flags requesting or guarding a recheck.
	 */
	private PageBox lastPageBox;
	private PageBox overflowPageBox;
	protected boolean pageCheckNeeded;
	private boolean pageCheckInProgress;

	private com.dallator.xml.core.util.BoxPainter tagCreator;
	private final BoxPainter treePainter;
	private final BreakMarkPainter breakPainter;
	private ColorPalette colorBarPainterData;

	private final RunningManager runningElementManager;
	private final RegionsManager regionsManager;
	private final SubtreeTraitsManager subtreeTraitsManager;

	/**
	 * Builds every owned helper before the first setter runs. gridAlign has to exist before
	 * borderFactory and textToolkit, which receive it. cssLayouter and lengthFactory have to exist
	 * before setCssPixelResolution, which calls invalidate() and setDpi. borderFactory has to
	 * exist before setPainter and setShapeFactory, which configure it.
	 */
	public ViewRoot()
	{
		// The root starts with no node. setCSSStyledDocument later assigns the document node
		// through updateNodeMapping.
		super((Node) null, null, null);

		log = new Log();
		lengthFactory = new CssLengthResolver();
		boxViewCollector = new BoxSearcher();
		treeStructureManager = new NodeChangeNotifier(this);
		nodeMap = new BoxRegistry();
		domViewTreeManager = new DomLayoutUpdater(this);
		uiEventDispatcher = new UIEventDispatcher(this);
		revalidateManager = new RevalidateManager();
		repaintManager = new RepaintManager();
		boxSizeToolkit = new BoxDimensionResolver(this);
		alignmentToolkit = new AlignmentResolver(this);
		minMaxWidthToolkit = new IntrinsicWidthCalculator(this);
		staticPositionToolkit = new CssBoxOffsets();
		boxAreaIndex = new BoxFinder(this);
		whiteSpaceManager = new CssWhitespaceCursor(this);
		pseudoElementToolkit = new FirstLetterSupport(this);
		replacedElementToolkit = new ReplacedElementManager(this);
		hyphenator = new HyphenationManager(this);
		paginationToolkit = new PageBreakResolver(this);
		caretToolkit = new CaretNavigator(this);
		styleRangeManager = new RangeStyleSet(this);
		bubbleManager = new BubbleStyleSheetManager();
		boxSequenceProvider = new SequenceFactory();
		viewInfoRetriever = new BoxRectFinder(this);
		commentManager = new CommentListHolder(this);
		changesManager = new ChangeHandler(this);
		continuationMarkersManager = new ContinuationMarkers(this);

		autoUpdate = true;
		targetTextErrorString = "";
		anchorsEnabled = false;

		dpiBlockFactor = 1;
		fontSizeMultiplier = FONT_SIZE_MULTIPLIER_DEFAULT_VALUE;
		lineHeightNormalValue = LINE_HEIGHT_NORMAL_VALUE_DEFAULT_VALUE;
		lineLayoutLegacyMode = false;

		pageSizeMultiplier = 1;
		markerListener = new MarkerDispatcher(this);
		markerManager = new MarkerManager();
		pagedMedia = false;
		fontMatcher = new FontEngine(this);
		fontFaceManager = new FontFaceLoader();
		useNonWeakImageMap = false;
		stringWidthCache = null;
		counterStyleManager = new CounterStyleRegistry();

		customLineBreakIterators = null;

		boxTypeCounts = new int[BlockBox.BoxType.values().length];
		displayedPagesInRow = 1;
		pileLayout = true;

		cssLayouter = new BoxLayouter(this);
		shapeFilter = null;

		rendererStateListeners = new ListenerList<Updatable>();
		viewFactory = new BoxKind(this);
		formatterFactory = new FormatterFactory(this);
		urlStreamHandler = SecurityContext.DEFAULT_PUBLIC_API_URL_HANDLER;
		viewport = new BoxRect();
		initialContainingBlock = new BoxRect();
		canvasRectangle = new BoxRect();
		permitDeferrence = true;

		gridAlign = new PixelAligner();
		borderFactory = new BorderRenderer(gridAlign);
		collapsedBorderFactory = new CollapsedBorderBuilder(this);
		textToolkit = new CssTextKeys(this, gridAlign);
		properties = new HashMap<String, Object>();

		changeDispatcher = new ChangeDispatcher();
		phasedChangeDispatcher = new ChangeDispatcher();
		boxListManager = new BoxGroupManager(this);
		bubblesModule = new BubbleLayout();
		targetTextManager = new ContentRelationManager(this);
		scopeManagerMap = new HashMap<String, ScopeManager<?>>();
		scopeManagers = new ArrayList<ScopeManager<?>>(2);
		lastPageBox = null;
		overflowPageBox = null;
		pageCheckNeeded = true;
		pageCheckInProgress = false;

		treePainter = new BoxPainter(this);
		breakPainter = new BreakMarkPainter(this);
		runningElementManager = new RunningManager(this);
		regionsManager = new RegionsManager(this);
		subtreeTraitsManager = new SubtreeTraitsManager();

		// The root registers itself as its own view root, the same as every box below it.
		setViewRoot(this);
		// At this point outputDeviceResolution already holds 96, because field initializers run
		// before the constructor body. The call therefore yields a factor of 1 and oneCorePixel =
		// 1.
		setCssPixelResolution(CSS_PIXEL_RESOLUTION_DEFAULT_VALUE);
		// A FontRenderContext with a null transform uses the identity transform; the two flags
		// turn on antialiasing and fractional metrics. styleResolver is still null here, so only
		// the field is set and the root is invalidated.
		setFontRenderContext(new FontRenderContext(null, true, true));
		setColorConverter(new CssColorConverter());
		setPainter(new PaintHelper());
		setShapeFactory(new BorderShapes());

		// These keys are the ones getCounterManager and getNamedStringManager look up, and the
		// casts there rely on them.
		addScopeManager("Counter", new CounterManager(this));
		addScopeManager("NamedString", new NamedStringManager(this));
	}

	/**
	 * The wrapper is set after this() has finished. From then on abort(), isAborted() and the
	 * terminating exception are forwarded to the wrapper's view root whenever that root is
	 * non-null.
	 */
	public ViewRoot(InnerXHTMLReplacedElement viewRootWrapper)
	{
		this();
		this.viewRootWrapper = viewRootWrapper;
	}


	public final Log getLog()
	{
		return log;
	}


	public final CssLengthResolver getLengthFactory()
	{
		return lengthFactory;
	}

	public final BoxSearcher getBoxViewCollector()
	{
		return boxViewCollector;
	}

	public final NodeChangeNotifier getTreeStructureManager()
	{
		return treeStructureManager;
	}

	public final BoxRegistry getNodeMap()
	{
		return nodeMap;
	}

	public final DomLayoutUpdater getDOMViewTreeManager()
	{
		return domViewTreeManager;
	}

	public final UIEventDispatcher getUIEventDispatcher()
	{
		return uiEventDispatcher;
	}

	public final RevalidateManager getRevalidateManager()
	{
		return revalidateManager;
	}

	public final RepaintManager getRepaintManager()
	{
		return repaintManager;
	}

	public final BoxDimensionResolver getBoxSizeToolkit()
	{
		return boxSizeToolkit;
	}

	public final AlignmentResolver getAlignmentToolkit()
	{
		return alignmentToolkit;
	}

	public final IntrinsicWidthCalculator getMinMaxWidthToolkit()
	{
		return minMaxWidthToolkit;
	}

	public final CssBoxOffsets getStaticPositionToolkit()
	{
		return staticPositionToolkit;
	}

	public final BoxFinder getBoxAreaIndex()
	{
		return boxAreaIndex;
	}

	public final CssWhitespaceCursor getWhiteSpaceManager()
	{
		return whiteSpaceManager;
	}

	public final FirstLetterSupport getPseudoElementToolkit()
	{
		return pseudoElementToolkit;
	}

	public final ReplacedElementManager getReplacedElementToolkit()
	{
		return replacedElementToolkit;
	}

	public final HyphenationManager getHyphenator()
	{
		return hyphenator;
	}

	public PageBreakResolver getPaginationToolkit()
	{
		return paginationToolkit;
	}

	public CaretNavigator getCaretToolkit()
	{
		return caretToolkit;
	}

	public RangeStyleSet getStyleRangeManager()
	{
		return styleRangeManager;
	}

	public final BubbleStyleSheetManager getBubbleManager()
	{
		return bubbleManager;
	}

	public SequenceFactory getBoxSequenceProvider()
	{
		return boxSequenceProvider;
	}

	public final BoxPainter getTreePainter()
	{
		return treePainter;
	}

	/**
	 * Created on first request and kept until release(), which only resets it.
	 */
	public final GridToolkit getGridToolkit()
	{
		if (gridToolkit == null)
		{
			gridToolkit = new GridToolkit(this);
		}
		return gridToolkit;
	}

	public final CommentListHolder getCommentManager()
	{
		return commentManager;
	}

	public final ChangeHandler getChangesManager()
	{
		return changesManager;
	}

	public final ContinuationMarkers getContinuationMarkersManager()
	{
		return continuationMarkersManager;
	}

	public void setSynchronousImageLoading(boolean synchronousImageLoading)
	{
		this.synchronousImageLoading = synchronousImageLoading;
	}

	public final boolean isSynchronousImageLoading()
	{
		return synchronousImageLoading;
	}

	public final boolean isAnimateImages()
	{
		return animateImages;
	}

	/**
	 * Returns the previous value, so a caller can change the flag for a while and restore it
	 * afterwards.
	 */
	public boolean setAnimateImages(boolean animateImages)
	{
		boolean old = this.animateImages;
		this.animateImages = animateImages;
		return old;
	}

	public final Color getOverrideColor()
	{
		return overrideColor;
	}

	/**
	 * A changed color, compared with SystemUtils.areEqual so that null is allowed, restyles the
	 * whole tree and validates at once. The validation does nothing until the root is initialized
	 * and auto-updating.
	 */
	public final void setOverrideColor(Color overrideColor)
	{
		if (!SystemUtils.areEqual(overrideColor, this.overrideColor))
		{
			this.overrideColor = overrideColor;
			this.invalidate(UpdateLevel.NEED_STYLE);
			this.validate();
		}
	}


	/**
	 * Compared by identity. The whitespace cursor runs forward exactly while a checker is
	 * installed, and a relayout is requested only once the root is initialized.
	 */
	public void setEditModeManager(WhitespaceChecker editModeManager)
	{
		if (editModeManager != this.editModeManager)
		{
			this.editModeManager = editModeManager;
			this.whiteSpaceManager.setForward(editModeManager != null);
			if (isInitialized())
			{
				this.invalidate(UpdateLevel.NEED_LAYOUT);
			}
		}
	}

	public WhitespaceChecker getEditModeManager()
	{
		return editModeManager;
	}

	public MarkerDispatcher getMarkerListener()
	{
		return markerListener;
	}

	public MarkerManager getMarkerManager()
	{
		return markerManager;
	}

	public final MarkerSource getMisspelledMarkerHandler()
	{
		return misspelledMarkerHandler;
	}

	/**
	 * The previous handler is always detached, even when it is null. The new one is attached only
	 * if the root is already initialized, so a handler set before init() is stored but not
	 * attached by this method.
	 */
	public void setMisspelledMarkerHandler(MarkerSource misspelledMarkerHandler)
	{
		markerListener.detach(this.misspelledMarkerHandler);
		this.misspelledMarkerHandler = misspelledMarkerHandler;
		if (this.misspelledMarkerHandler != null && isInitialized())
		{
			markerListener.attach(this.misspelledMarkerHandler);
		}
	}

	/**
	 * Whether misspelled items are highlighted (the editor switches it on).
	 */
	private boolean enableMisspelledMarker;

	public final boolean isEnableMisspelledMarker()
	{
		return enableMisspelledMarker;
	}

	/**
	 * Switches highlighting of misspelled items on or off; a change repaints the view.
	 */
	public void setEnableMisspelledMarker(boolean enableMisspelledMarker)
	{
		if (this.enableMisspelledMarker != enableMisspelledMarker)
		{
			this.enableMisspelledMarker = enableMisspelledMarker;
			repaint();
		}
	}

	public final boolean isEnableOverlayText()
	{
		return enableOverlayText;
	}

	/**
	 * A change restyles the boxes of the document node through refresh type 2, which then
	 * validates.
	 */
	public void setEnableOverlayText(boolean enableOverlayText)
	{
		if (this.enableOverlayText != enableOverlayText)
		{
			this.enableOverlayText = enableOverlayText;
			refresh(getNode(), 2);
		}
	}

	public final boolean isVisualiseSoftHyphen()
	{
		return enableOverlayText;
	}

	/**
	 * A change invalidates the absolute positions in the subtree, requests layout and validates at
	 * once. An unchanged value does nothing.
	 */
	public void setShowTableGrid(boolean showTableGrid)
	{
		if (showTableGrid != this.showTableGrid)
		{
			this.showTableGrid = showTableGrid;
			invalidateAbsolutePositionInSubtree();
			this.invalidate(UpdateLevel.NEED_LAYOUT);
			this.validate();
		}
	}

	public boolean getShowTableGrid()
	{
		return showTableGrid;
	}

	public void setShowPDFPageBoxes(boolean showPDFPageBoxes)
	{
		if (showPDFPageBoxes != this.showPDFPageBoxes)
		{
			this.showPDFPageBoxes = showPDFPageBoxes;
			this.repaint();
		}
	}

	public boolean getShowPDFPageBoxes()
	{
		return showPDFPageBoxes;
	}

	public boolean isAnchorsEnabled()
	{
		return anchorsEnabled;
	}

	public void setAnchorsEnabled(boolean anchorsEnabled)
	{
		this.anchorsEnabled = anchorsEnabled;
	}

	/**
	 * Compared with SystemUtils.areEqual; the initial value is the empty string. A change only
	 * requests layout and leaves validation to the caller.
	 */
	public void setTargetTextErrorString(String errorString)
	{
		if (!SystemUtils.areEqual(errorString, targetTextErrorString))
		{
			targetTextErrorString = errorString;
			invalidate(UpdateLevel.NEED_LAYOUT);
		}
	}

	public String getTargetTextErrorString()
	{
		return targetTextErrorString;
	}

	/**
	 * The value is clamped before it is compared: 0.01 becomes 0.05 and 12 becomes 10. If the
	 * clamped value equals the current one, no restyle is requested.
	 */
	public void setFontSizeMultiplier(float value)
	{
		float value2 = Math.min(Math.max(value, FONT_SIZE_MULTIPLIER_MIN_VALUE), FONT_SIZE_MULTIPLIER_MAX_VALUE);
		if (value2 != fontSizeMultiplier)
		{
			fontSizeMultiplier = value2;
			invalidate(UpdateLevel.NEED_STYLE);
		}
	}

	public float getFontSizeMultiplier()
	{
		return fontSizeMultiplier;
	}

	/**
	 * For example, 1.5 is clamped to 1.2. The whole subtree is restyled only if the clamped value
	 * differs from the current one.
	 */
	public void setLineHeightNormalValue(float value)
	{
		float value2 = Math.min(Math.max(value, LINE_HEIGHT_NORMAL_VALUE_MIN_VALUE), LINE_HEIGHT_NORMAL_VALUE_MAX_VALUE);
		if (value2 != lineHeightNormalValue)
		{
			lineHeightNormalValue = value2;
			invalidate(UpdateLevel.NEED_STYLE);
		}
	}

	public float getLineHeightNormalValue()
	{
		return lineHeightNormalValue;
	}

	public void setLineLayoutLegacyMode(boolean lineLayoutLegacyMode)
	{
		if (this.lineLayoutLegacyMode != lineLayoutLegacyMode)
		{
			this.lineLayoutLegacyMode = lineLayoutLegacyMode;
			invalidate(UpdateLevel.NEED_STYLE);
		}
	}

	public boolean isLineLayoutLegacyMode()
	{
		return lineLayoutLegacyMode;
	}

	/**
	 * Unlike the other setters, this one refreshes with type 2 even when the value is unchanged.
	 * determinePageSizeMultiplier never reads this field.
	 */
	public void setPageSizeMultiplier(float pageSizeMultiplier)
	{
		this.pageSizeMultiplier = pageSizeMultiplier;
		refresh(2);
	}

	public float getPageSizeMultiplier()
	{
		return pageSizeMultiplier;
	}

	/**
	 * Returns 1 unless the root is initialized in paged mode and its first child's
	 * RO_SCALE_CONTENT value passes the check below. A percentage p gives 100 / p clamped to
	 * [0.01, 10]; the string "auto" measures the overflow of the laid-out pages; anything else
	 * also gives 1.
	 */
	public float determinePageSizeMultiplier()
	{
		if (isInitialized() && pagedMedia)
		{
			BlockBox child = getFirstChild();
			if (child != null)
			{
				CSSValueImpl value = child.getComputedStyle()
					.getPropertyCSSValueSimple(CssProperty.RO_SCALE_CONTENT);
				if (CssValueUtil.isNotNumber((CSSValue) value))
				{
					if (value.isPercentage())
					{
						// unit type 2: percentage
						return Math.min(Math.max(1 / (value.getFloatValue((short) 2) / 100), 0.01F), 10);
					}
					else if (value.isString())
					{
						String str = value.getStringValue();
						if (str != null && str.equalsIgnoreCase("auto"))
						{
							return computeAutoPageSizeMultiplier();
						}
					}
				}
			}
		}

		return 1;
	}

	/**
	 * Walks every child of the root. For a page box it measures the last content child, otherwise
	 * the child itself. It returns the largest ratio of reached extent to page size, and never
	 * less than 1. Example: a page at x = 0 with width 600 whose content reaches x = 900 yields
	 * 900 / 600 = 1.5.
	 */
	private float computeAutoPageSizeMultiplier()
	{
		float result = 1;

		BoxRect tempRect = new BoxRect();
		BlockBox page = getFirstChild();
		while (page != null)
		{
			BlockBox area = page.isPageBox() ? ((PageBox) page).getLastContentChild() : page;
			if (area != null)
			{
				BoxRect pageRect = page.getBorderBox();
				// The rectangle is reset at the origin for each page. Because accumulateBoxBounds
				// takes the union with the current rectangle, the origin is always part of the
				// measured area.
				tempRect.setRect(0, 0, 0, 0);
				accumulateBoxBounds(area, tempRect, true);

				float boxFactor = (float) (tempRect.getMaxX() - pageRect.getX());
				// Only an overshoot that FloatUtils judges significant counts, so rounding noise
				// at the page edge does not give a factor slightly above 1.
				if (FloatUtils.isSignificantlyGreater(boxFactor, (float) pageRect.getWidth()))
				{
					boxFactor = (float) (boxFactor / pageRect.getWidth());
					if (boxFactor > result)
					{
						result = boxFactor;
					}
				}

				boxFactor = (float) (tempRect.getMaxY() - pageRect.getY());
				if (FloatUtils.isSignificantlyGreater(boxFactor, (float) pageRect.getHeight()))
				{
					boxFactor = (float) (boxFactor / pageRect.getHeight());
					if (boxFactor > result)
					{
						result = boxFactor;
					}
				}
			}

			page = page.getNextSibling();
		}

		return result;
	}

	public NodeFilter getShapeFilter()
	{
		return shapeFilter;
	}

	/**
	 * Compared by identity; a different filter only triggers a repaint, not a relayout.
	 */
	public void setShapeFilter(NodeFilter shapeFilter)
	{
		if (this.shapeFilter != shapeFilter)
		{
			this.shapeFilter = shapeFilter;
			repaint();
		}
	}

	/**
	 * Releases a previous run, then works only when a document node exists. The abort state is
	 * cleared and the listeners are notified. With auto-update on, the formatter, scopes, root box
	 * and layout are built in turn, with an abort check after each step so that a cancelled run
	 * stops early. With auto-update off, only a rebuild is flagged for later.
	 */
	public void init()
	{
		if (isInitialized())
		{
			release();
		}

		if (getNode() != null)
		{
			aborted = false;
			terminatingException = null;
			// isAborted() can still answer true right after the flag is cleared, either through
			// the outer root of a wrapper or through a pending thread interrupt.
			if (isAborted())
			{
				return;
			}

			rendererStateListeners.fireEvent(PRE_INIT_HANDLER);

			domViewTreeManager.setDocument(getPsviDocument());
			hyphenator.activate();
			changeDispatcher.start();
			phasedChangeDispatcher.start();
			if (colorBarPainterData != null)
			{
				colorBarPainterData.reset();
			}

			if (isAutoUpdating())
			{
				try
				{
					createFormatter();
					if (isAborted())
					{
						return;
					}

					prepareLayout();
					if (isAborted())
					{
						return;
					}

					viewFactory.buildRootBox();
					if (isAborted())
					{
						return;
					}

					performLayout();
					if (isAborted())
					{
						return;
					}

					validate();
				}
				catch (Exception ex)
				{
					logException(ex, "Unable to init ViewRoot");
					setTerminatingException(new DallaTorException("Unable to init ViewRoot", ex));
					// The failure is recorded, which also aborts. Marking the root initialized
					// lets a later release() or init() tear down the partly built tree, since both
					// check isInitialized.
					initialized = true;
				}

				this.repaint();
			}
			else
			{
				rebuildAfterAutoUpdate = true;
			}
		}

		if (isAborted())
		{
			return;
		}
	}

	/**
	 * Discards the current box tree and builds it again. It runs only when initialized and
	 * auto-updating; otherwise the rebuild is flagged for the next validate(). A failure is stored
	 * as the terminating exception and a repaint follows in both cases.
	 */
	public void rebuildViewTree()
	{
		if (isAutoUpdating() && isInitialized())
		{
			try
			{
				if (isAborted())
				{
					return;
				}

				getLog().finest("Starting full relayout.");
				// Scheduled DOM updates are dropped because the tree is about to be built again
				// from the DOM.
				domViewTreeManager.clearScheduled();

				clearLayoutState();

				prepareLayout();

				viewFactory.buildRootBox();

				performLayout();

				validate();
			}
			catch (Exception ex)
			{
				logException(ex, "Unable to rebuild ViewTree");
				setTerminatingException(new DallaTorException("Unable to rebuild ViewTree", ex));
			}

			this.repaint();
		}
		else
		{
			rebuildAfterAutoUpdate = true;
		}
	}

	/**
	 * Step 0 of 3 of a full build. It needs styleResolver to be set, because isPagedMedia() reads
	 * it. The sequence listener is created only once and survives until detach(). The scope
	 * managers are initialized in registration order, the root is marked for a full restyle, and
	 * font faces and counter styles are loaded from the resolver.
	 */
	private void prepareLayout()
	{
		if (progressMonitor != null)
		{
			progressMonitor.onChangeFirst(0, 3);
		}

		boxNumber = 0;

		pagedMedia = isPagedMedia();

		if (sequenceListener == null)
		{
			sequenceListener = new AutoUpdateSuspender();
		}

		List<ScopeManager<?>> managers = getScopeManagers();
		for (int i = 0, size = managers.size(); i < size; i++)
		{
			managers.get(i).init();
		}

		getTargetTextManager().connect();

		setLayoutState(UpdateLevel.NEED_STYLE);

		// The web font listener is added before load() is called, so it is in place for the loads
		// it starts. release() removes it again.
		fontFaceManager.addListener(fontMatcher.getWebFontLoader().getListener());
		fontFaceManager.load(styleResolver);
		counterStyleManager.load(styleResolver);
		runningElementManager.refresh();
		regionsManager.attach();
	}

	/**
	 * Runs steps 1 to 3: it moves queued blocks, restyles and lays out the root, and reports
	 * progress between them. initialized becomes true only if no abort occurred during style or
	 * layout.
	 */
	private void performLayout()
	{
		if (isAborted())
		{
			return;
		}

		if (progressMonitor != null)
		{
			progressMonitor.onChangeFirst(1, 3);
		}

		prepareUpdate();
		updateStyle();
		if (isAborted())
		{
			return;
		}

		if (progressMonitor != null)
		{
			progressMonitor.onChangeFirst(2, 3);
		}

		cssLayouter.layoutRoot();
		if (isAborted())
		{
			return;
		}

		if (progressMonitor != null)
		{
			progressMonitor.onChangeFirst(3, 3);
		}

		initialized = true;
	}

	/**
	 * Runs before a style update and layout: blocks queued for moving (queueBlockForMove, e.g. by
	 * boxes built during a DOM update) are moved to their correct place first, so that styling and
	 * layout see the final tree.
	 */
	private void prepareUpdate()
	{
		moveBlocksToCorrectPlace();
	}

	/**
	 * Does nothing unless initialized. It clears the page check state and the box tree, releases
	 * the scope managers, markers, fonts, dispatchers, running elements, regions and caches, and
	 * detaches the document. It then warns about boxes or node mappings that are still left and
	 * clears the abort state last.
	 */
	public void release()
	{
		if (isInitialized())
		{
			lastPageBox = null;
			overflowPageBox = null;
			pageCheckNeeded = true;

			domViewTreeManager.clearScheduled();

			clearLayoutState();

			for (int i = 0, size = scopeManagers.size(); i < size; i++)
			{
				scopeManagers.get(i).release();
			}

			targetTextManager.disconnect();

			markerListener.releaseAll();
			hyphenator.deactivate();

			fontMatcher.clearCaches();

			changeDispatcher.reset();
			phasedChangeDispatcher.reset();
			fontFaceManager.onLoadStart();
			fontFaceManager.removeListener(fontMatcher.getWebFontLoader().getListener());
			runningElementManager.reset();
			regionsManager.detach();
			continuationMarkersManager.reset();

			stringWidthCache = null;
			// Auto-update is forced back on and the resolver is dropped. Since clearLayoutState
			// has already cleared initialized, setCSSStyledDocument accepts a new document
			// afterwards.
			autoUpdate = true;
			styleResolver = null;
			if (imagePool != null)
				imagePool.clear();

			setLayoutWidth(0);

			setFormatter(null);

			// Removing the root's own node mapping before the size check means any mapping still
			// present belongs to boxes that were not released.
			updateNodeMapping(null);
			domViewTreeManager.setDocument(null);

			lengthFactory.clearCache();
			if (gridToolkit != null)
			{
				gridToolkit.reset();
			}

			if (totalNumberOfBoxes != 0)
			{
				getLog().warning("incomplete shutdown, number of unreleased boxes: " + totalNumberOfBoxes);
			}

			if (nodeMap.size() > 0)
			{
				getLog().warning("incomplete shutdown, number of unreleased node mappings: " + nodeMap.size());
			}

			rendererStateListeners.fireEvent(POST_RELEASE_HANDLER);

			aborted = false;
			terminatingException = null;
		}
	}

	/**
	 * Marks the root uninitialized. Both dispatchers are notified, all children are detached, and
	 * both are flushed so that the removals marked during detach() reach their listeners. Then
	 * queued invalidations, pending moves, custom break iterators, bubble caches and box type
	 * counts are cleared.
	 */
	private void clearLayoutState()
	{
		initialized = false;
		rebuildAfterAutoUpdate = false;

		notifyBoxModifiedListenersStart(false);
		notifyBoxModifiedListenersStart(true);

		detach();

		notifyBoxModifiedListeners(false);
		notifyBoxModifiedListeners(true);

		boxListManager.notifyDirty();

		deferredInvalidates = null;
		cssLayouter.reset();
		((ViewRootFormatter) getFormatter()).resetInitialLayoutPending();
		if (pendingBlocks != null)
		{
			pendingBlocks.clear();
		}

		customLineBreakIterators = null;
		bubblesModule.clearCache();

		for (int i = 0; i < boxTypeCounts.length; i++)
		{
			boxTypeCounts[i] = 0;
		}
	}

	/**
	 * Copies rendering settings from an outer root into this inner root. With selfLayout the
	 * property map and the image pool are shared by reference. Otherwise the map and the pooled
	 * images are copied and the synchronous loading flag is taken over. The font configuration is
	 * cloned, while the provider, substitution table, break iterators, bidi processor, URL handler
	 * and color converter are taken as they are.
	 */
	public void shareViewRootProperties(ViewRoot viewRoot, boolean selfLayout)
	{
		// Inner log records go to the outer root's logger with an "Inner XHTML: " prefix and the
		// given FINEST and WARNING levels.
		getLog().setLoggerPrefixed(viewRoot.getLog().getLogger(), "Inner XHTML: ", LogLevel.from(Level.FINEST), LogLevel.from(Level.WARNING));
		setCssPixelResolution(viewRoot.getCssPixelResolution());
		setFontRenderContext(viewRoot.getFontRenderContext());
		setTransform(viewRoot.getTransform());
		setAnimateImages(viewRoot.isAnimateImages());
		setFontSizeMultiplier(viewRoot.getFontSizeMultiplier());
		setLineHeightNormalValue(viewRoot.getLineHeightNormalValue());
		setLineLayoutLegacyMode(viewRoot.isLineLayoutLegacyMode());

		if (selfLayout)
		{
			// The same map object is shared, so setProperty on either root is visible to both.
			properties = viewRoot.properties;
			this.imagePool = viewRoot.getImagePool();
		}
		else
		{
			properties = new HashMap<String, Object>(viewRoot.properties);
			this.setSynchronousImageLoading(viewRoot.isSynchronousImageLoading());
			getImagePool().addAll(viewRoot.getImagePool());
		}

		// The map object itself is shared, so break iterators built by either root are stored in
		// the same map.
		this.customLineBreakIterators = viewRoot.customLineBreakIterators;

		setFontMapper((FontMapper2) viewRoot.getFontMatcher().getFontConfig().clone());
		getFontMatcher().setFontProvider(viewRoot.getFontMatcher().getFontProvider());
		getFontMatcher().setSubstitutionTable(viewRoot.getFontMatcher().getSubstitutionTable());
		getFontMatcher().setDefaultFamily(viewRoot.getFontMatcher().getDefaultFamily());
		setLineBreakIterator(viewRoot.getLineBreakIterator());
		setCharacterBreakIterator(viewRoot.getCharacterBreakIterator());
		setBidiProcessor(viewRoot.getBidiProcessor());
		getTextToolkit().setTextOptions(viewRoot.getTextToolkit().getTextOptions());
		getShapeFactory().setPreferRectangles(viewRoot.getShapeFactory().getPreferRectangles());
		getHyphenator().setMode(viewRoot.getHyphenator().getMode());
		getHyphenator().setProvider(viewRoot.getHyphenator().getProvider());

		setURLStreamHandler(viewRoot.getURLStreamHandler());

		setCustomFontFallbackFamilies(viewRoot.getCustomFontFallbackFamilies());

		setColorConverter(viewRoot.getColorConverter());
	}

	public final boolean isInitialized()
	{
		return initialized;
	}

	public void addRendererStateListener(Updatable listener)
	{
		rendererStateListeners.add(listener);
	}

	public void removeRendererStateListener(Updatable listener)
	{
		rendererStateListeners.remove(listener);
	}

	/**
	 * Sets the flag on the wrapper's view root when one exists, otherwise on this root. The
	 * volatile write is seen by isAborted() in the thread doing the layout.
	 */
	public final void abort()
	{
		ViewRoot viewRoot = getViewRootWrapper() == null || getViewRootWrapper().getViewRoot() == null
			? this : getViewRootWrapper().getViewRoot();
		viewRoot.aborted = true;
	}

	/**
	 * Forwards to the wrapper's root when there is one. Otherwise an interrupt of the current
	 * thread becomes an abort: Thread.interrupted() clears the interrupt status, and
	 * setTerminatingException stores an InterruptedException and calls abort(), so this call
	 * already returns true.
	 */
	public final boolean isAborted()
	{
		if (getViewRootWrapper() != null && getViewRootWrapper().getViewRoot() != null)
		{
			return getViewRootWrapper().getViewRoot().isAborted();
		}
		if (!aborted && Thread.interrupted())
		{
			log.info("Thread interrupted. Aborting...");
			setTerminatingException(new com.dallator.util.exceptions.InterruptedException());
		}
		return aborted;
	}

	public final DallaTorException getTerminatingException()
	{
		if (getViewRootWrapper() != null && getViewRootWrapper().getViewRoot() != null)
		{
			return getViewRootWrapper().getViewRoot().getTerminatingException();
		}
		return terminatingException;
	}

	/**
	 * Only the first exception is kept and logged; later ones are ignored. Storing it also aborts,
	 * and validate() then refuses to run until init() or release() clears it.
	 */
	public final void setTerminatingException(DallaTorException terminatingException)
	{
		if (getViewRootWrapper() != null && getViewRootWrapper().getViewRoot() != null)
		{
			getViewRootWrapper().getViewRoot().setTerminatingException(terminatingException);
			return;
		}
		if (this.terminatingException == null)
		{
			this.terminatingException = terminatingException;
			log.severe("Terminating Exception set: " + terminatingException.toString());
			abort();
		}
	}


	/**
	 * Needs styleResolver to be set; no null check is made here, unlike getDocument().
	 */
	@Override
	public CSSStyleDeclaration getComputedStyle(Element element, String pseudoElement)
	{
		return styleResolver.getComputedStyle(element, pseudoElement);
	}

	@Override
	public DocumentView getDocument()
	{
		if (styleResolver != null)
			return styleResolver.getDocument();
		return null;
	}

	/**
	 * Pre-increment: after prepareLayout has reset the counter, the first call returns 1.
	 */
	int nextBoxNumber()
	{
		return ++boxNumber;
	}

	/**
	 * Null keys are ignored, so they never enter the map; getProperty returns null for them, and
	 * removeProperty does nothing.
	 */
	public void setProperty(String key, Object value)
	{
		if (key != null)
		{
			properties.put(key, value);
		}
	}

	public Object getProperty(String key)
	{
		if (key != null)
		{
			return properties.get(key);
		}

		return null;
	}

	public void removeProperty(String key)
	{
		if (key != null)
		{
			properties.remove(key);
		}
	}

	/**
	 * A context whose transform contains NaN is ignored and the old one is kept. A different
	 * context is passed on to the resolver, if one is set, and the whole tree is restyled.
	 */
	public final void setFontRenderContext(FontRenderContext fontRenderContext)
	{
		if (fontRenderContext != this.fontRenderContext)
		{
			if (AwtUtils.hasNaNTransform(fontRenderContext))
				return;
			this.fontRenderContext = fontRenderContext;
			if (styleResolver != null)
				styleResolver.setFontRenderContext(fontRenderContext);
			invalidate(UpdateLevel.NEED_STYLE);
		}
	}

	public final FontRenderContext getFontRenderContext()
	{
		return fontRenderContext;
	}

	public void setTransform(AffineTransform transform)
	{
		this.transform = transform;
	}

	public AffineTransform getTransform()
	{
		return transform;
	}

	public boolean isPagedMedia()
	{
		return styleResolver.isPagedMode();
	}

	public boolean getUseNonWeakImageMap()
	{
		return useNonWeakImageMap;
	}

	/**
	 * The choice must be made before the image pool exists, that is, before the first
	 * getImagePool(). shareViewRootProperties also creates the pool when selfLayout is false.
	 */
	public void setUseNonWeakImageMap(boolean useNonWeakImageMap)
	{
		if (imagePool != null)
		{
			throw new IllegalStateException("Can't change the type of the imageMap, ImagePool already exists!");
		}

		this.useNonWeakImageMap = useNonWeakImageMap;
	}

	/**
	 * Accepts -1, which means the value is taken from the document's page layout, and any positive
	 * count. Both 0 and values below -1 are rejected. A change requests layout only once the root
	 * is initialized.
	 */
	public void setDisplayedPagesInRow(int displayedPagesInRow)
	{
		if (displayedPagesInRow < -1 || displayedPagesInRow == 0)
			throw new IllegalArgumentException("The number of pages displayed in a row needs to be 1 or higher.");

		if (displayedPagesInRow != this.displayedPagesInRow)
		{
			this.displayedPagesInRow = displayedPagesInRow;

			if (isInitialized())
			{
				this.invalidate(UpdateLevel.NEED_LAYOUT);
			}
		}
	}

	/**
	 * For -1 the page settings decide: 2 when a layout value is present and it is a two-page
	 * layout, otherwise 1. Positive settings are returned as they were set.
	 */
	public int getDisplayedPagesInRow()
	{
		if (displayedPagesInRow == -1)
		{
			PageSettings pageSettings = getCSSStyledDocument().getPageLayout();
			if (pageSettings.hasLayoutValue() && pageSettings.isTwoPageLayout())
			{
				return 2;
			}
			else
			{
				return 1;
			}
		}
		else
		{
			return displayedPagesInRow;
		}
	}

	public void setPileLayout(boolean pileLayout)
	{
		this.pileLayout = pileLayout;
	}

	public boolean isPileLayout()
	{
		return pileLayout;
	}

	public void setCenteredPagesEnabled(boolean centeredPagesEnabled)
	{
		this.centeredPagesEnabled = centeredPagesEnabled;
	}

	public boolean isCenteredPagesEnabled()
	{
		return centeredPagesEnabled;
	}

	public CoordinateListener getProgressMonitor()
	{
		return progressMonitor;
	}

	public void setProgressMonitor(CoordinateListener progressMonitor)
	{
		this.progressMonitor = progressMonitor;
	}

	public int getTotalNumberOfBoxes()
	{
		return totalNumberOfBoxes;
	}

	public FontEngine getFontMatcher()
	{
		return fontMatcher;
	}

	public void setFontMapper(FontMapper2 fontMapper)
	{
		fontMatcher.setFontConfig(fontMapper);
		refresh(2);
	}

	public FontRegistry getFontFaceManager()
	{
		return fontFaceManager;
	}

	/**
	 * Created on first use; release() drops it, so a new cache is built after the next init().
	 */
	public TextWidthCache getStringWidthCache()
	{
		if (stringWidthCache == null)
		{
			stringWidthCache = new TextWidthCache();
		}
		return stringWidthCache;
	}

	public final BoxGroupMember getBoxGroup(Object key)
	{
		return boxListManager.getGroup(key);
	}

	public final BoxGroupManager getBoxListManager()
	{
		return boxListManager;
	}

	public BubbleLayout getBubblesModule()
	{
		return bubblesModule;
	}

	/**
	 * Compared by identity. A new map refreshes the change tracking and the comment styling, both
	 * of which depend on author groups.
	 */
	public void setAuthorGroupMap(GroupMap authorGroupMap)
	{
		if (authorGroupMap != this.authorGroupMap)
		{
			this.authorGroupMap = authorGroupMap;

			changesManager.refresh();
			commentManager.refreshStyle();
		}
	}

	public final GroupMap getAuthorGroupMap()
	{
		return authorGroupMap;
	}

	/**
	 * Null is ignored and the list is created on first use. The queued blocks are moved by
	 * prepareUpdate at the start of the next style and layout pass.
	 */
	final void queueBlockForMove(BlockBox block)
	{
		if (block != null)
		{
			if (pendingBlocks == null)
			{
				pendingBlocks = new ArrayList<BlockBox>();
			}
			pendingBlocks.add(block);
		}
	}

	/**
	 * Works on a copy and clears the queue first, so blocks queued while moving wait for the next
	 * call. The most recently queued block is handled first. While its parent is an inline box
	 * that is not a block formatting context, the pagination toolkit repositions it and the walk
	 * climbs until the parent stops changing.
	 */
	public final void moveBlocksToCorrectPlace()
	{
		if (!CollectionUtils.isEmpty(pendingBlocks))
		{
			ArrayList<BlockBox> boxes = new ArrayList<BlockBox>(pendingBlocks);
			pendingBlocks.clear();

			while (!boxes.isEmpty())
			{
				BlockBox block = boxes.remove(boxes.size() - 1);
				BlockBox parent = block.getParent();
				boolean moved = false;

				BlockBox next;
				while (parent != null && parent.isInline() && !parent.isBlockFormattingContext())
				{
					paginationToolkit.repositionFragment(block);
					moved = true;

					next = block.getParent();
					if (next == null || next == parent)
					{
						break;
					}
					parent = next;
				}

				if (moved && parent != null)
				{
					// After a move, the new parent resets its formatting from the moved block's
					// next sibling onward.
					parent.changeFormatter(block.getNextSibling());
				}

				// If the parent's layout state isBefore the block's, the parent is invalidated to
				// the block's level, so that it is never left less dirty than a child it now
				// contains.
				if (block.getParent() != null && block.getParent().getLayoutState().isBefore(block.getLayoutState()))
				{
					block.getParent().invalidate(block.getLayoutState());
				}
			}
		}
	}

	@Override
	public boolean contains(float x, float y)
	{
		return getMarginBox().contains(x, y) || viewport != null && viewport.contains(x, y);
	}

	@Override
	public boolean intersects(float x, float higherThanX, float y, float higherThanY)
	{
		return getMarginBox().intersects(x, higherThanX, y, higherThanY) || viewport != null && viewport.intersects(x, higherThanX, y, higherThanY);
	}

	public final BoxKind getViewFactory()
	{
		return viewFactory;
	}

	public final FormatterFactory getFormatterFactory()
	{
		return formatterFactory;
	}

	public void setURLStreamHandler(URLStreamHandler urlStreamHandler)
	{
		this.urlStreamHandler = urlStreamHandler;
	}

	public final URLStreamHandler getURLStreamHandler()
	{
		return urlStreamHandler;
	}

	public final StyleResolver getCSSStyledDocument()
	{
		return styleResolver;
	}

	/**
	 * Accepted only before initialization and only when non-null. The resolver is then wired into
	 * the whitespace cursor, the node map, the font engine as unit converter and the current
	 * FontRenderContext.
	 */
	public void setCSSStyledDocument(StyleResolver styledDocument)
	{
		if (!isInitialized() && styledDocument != null)
		{
			this.styleResolver = styledDocument;
			whiteSpaceManager.setStyleResolver(styleResolver);
			updateNodeMapping((Node) this.styleResolver.getDocument());
			styleResolver.setUnitConverter(fontMatcher);
			styleResolver.setFontRenderContext(fontRenderContext);
		}
	}

	/**
	 * Keeps the node map in step with the root's node: the old node's entry is removed and the new
	 * one added, and nothing changes when the same node is passed again.
	 */
	private void updateNodeMapping(Node document)
	{
		if (document != node)
		{
			if (node != null)
			{
				getNodeMap().remove(this);
			}

			this.node = document;

			if (this.node != null)
			{
				getNodeMap().add(this);
			}
		}
	}

	public final ImageCache getImagePool()
	{
		if (imagePool == null)
		{
			imagePool = new ImageCache(this);
		}

		return imagePool;
	}

	/**
	 * Requires a completed layout, because it measures the laid-out pages. Example: at 96 with
	 * content reaching 1.5 page widths the resolution becomes 144, so the conversion factor drops
	 * to 96 / 144 ≈ 0.67 and the content shrinks.
	 */
	public void setCssPixelResolutionShrinkToFit()
	{
		if (!isInitialized())
		{
			throw new IllegalStateException("ViewRoot must be initialized to compute the shrink to fit pixel resolution.");
		}

		setCssPixelResolution(getCssPixelResolution() * computeAutoPageSizeMultiplier());
	}

	/**
	 * oneCorePixel is recomputed after the new value is stored. At 48 with output 96 the factor is
	 * 2 and oneCorePixel is 2. At 192 the factor is 0.5, which truncates to 0 and is raised to 1.
	 */
	public void setCssPixelResolution(float cssPixelResolution)
	{
		if (cssPixelResolution != this.cssPixelResolution)
		{
			this.cssPixelResolution = cssPixelResolution;
			this.oneCorePixel = Math.max(1, (int) getCorePixel(1));
			this.lengthFactory.setDpi(cssPixelResolution);

			invalidate(UpdateLevel.NEED_STYLE);
		}
	}

	public float getCssPixelResolution()
	{
		return cssPixelResolution;
	}

	public void setDPIBlockFactor(int dpiBlockFactor)
	{
		this.dpiBlockFactor = dpiBlockFactor;
	}

	public int getDPIBlockFactor()
	{
		return dpiBlockFactor;
	}

	public final float getPixelConversionFactor()
	{
		// Device pixels per CSS pixel: the output device resolution (96 unless set) divided by the
		// CSS pixel resolution. At the default of 96 this is 1.0 and CSS and core pixels coincide.
		// A resolution of 0 would make this infinite.
		return (float) outputDeviceResolution / cssPixelResolution;
	}

	/**
	 * Multiplies by output resolution / CSS resolution; at 96 and 144 one CSS pixel is about 0.67
	 * core pixels.
	 */
	public final float getCorePixel(float cssPixel)
	{
		return cssPixel * getPixelConversionFactor();
	}

	public final float getCssPixel(float corePixel)
	{
		return corePixel / getPixelConversionFactor();
	}

	public int getOneCorePixel()
	{
		return oneCorePixel;
	}

	// Members that the editor of part 001 uses (first written for the older box layer): output
	// resolution, string painter, paint listeners, clip capture and the float count.

	private int outputDeviceResolution = CSS_OUTPUT_DEVICE_RESOLUTION;
	/**
	 * A single painter instance, returned by getStringPainter to every caller.
	 */
	private final StringPainter stringPainter = new StringPainter();
	private final ArrayList<PaintListener> paintListeners = new ArrayList<>();
	private Rectangle clipportRectangle;
	private int floatsInDocument;

	/**
	 * Sets the output device resolution to which the generated content is mapped; the layout
	 * itself uses the CSS pixel resolution.
	 */
	public void setOutputDeviceResolution(int outputDeviceResolution)
	{
		// Mirrors setCssPixelResolution for the other side of the ratio: at 192 with a CSS
		// resolution of 96 the factor becomes 2 and oneCorePixel becomes 2.
		if (outputDeviceResolution != this.outputDeviceResolution)
		{
			this.outputDeviceResolution = outputDeviceResolution;
			this.oneCorePixel = Math.max(1, (int) getCorePixel(1));
			this.lengthFactory.setOutputDpi(outputDeviceResolution);
			invalidate(UpdateLevel.NEED_STYLE);
		}
	}

	public int getOutputDeviceResolution()
	{
		return outputDeviceResolution;
	}

	public final StringPainter getStringPainter()
	{
		return stringPainter;
	}

	/**
	 * Null and duplicate listeners are ignored. The fire methods call the listeners by index in
	 * the order they were added.
	 */
	public void addPaintListener(PaintListener listener)
	{
		if (listener != null && !paintListeners.contains(listener))
		{
			paintListeners.add(listener);
		}
	}

	public void removePaintListener(PaintListener listener)
	{
		paintListeners.remove(listener);
	}

	public void firePrePaintListeners(BlockBox box, Graphics2D g)
	{
		for (int i = 0; i < paintListeners.size(); i++)
		{
			paintListeners.get(i).prePaint(box, g);
		}
	}

	public void firePostPaintListeners(BlockBox box, Graphics2D g)
	{
		for (int i = 0; i < paintListeners.size(); i++)
		{
			paintListeners.get(i).postPaint(box, g);
		}
	}

	/**
	 * Returns the clip bounds last captured while painting, or null before any painting.
	 */
	public final Rectangle getClipportRectangle()
	{
		return clipportRectangle;
	}

	/**
	 * Graphics.getClipBounds returns null when no clip is set, so the captured rectangle can be
	 * null even after painting.
	 */
	final void captureClipBounds(Graphics2D g)
	{
		clipportRectangle = g.getClipBounds();
	}

	/**
	 * Graphics2D.clip intersects the shape with the current clip; the resulting bounds are then
	 * captured as the clip rectangle.
	 */
	final void clipToShape(Graphics2D g, Shape clipShape)
	{
		g.clip(clipShape);
		captureClipBounds(g);
	}

	final void incrementFloatCount()
	{
		floatsInDocument++;
	}

	final void decrementFloatCount()
	{
		floatsInDocument--;
	}

	/**
	 * Returns the number of floated boxes of the older box layer in this document.
	 */
	public final int getFloatsInDocument()
	{
		return floatsInDocument;
	}

	/**
	 * Each coordinate is converted and rounded: at a factor of 1.5, x = 3 gives 4.5, which
	 * Math.round turns into 5. Null input gives null, as in the other conversion helpers.
	 */
	public Point getCorePoint(Point fixedLengthPoint)
	{
		if (fixedLengthPoint != null)
		{
			return new Point(Math.round(getCorePixel(fixedLengthPoint.x)), Math.round(getCorePixel(fixedLengthPoint.y)));
		}

		return null;
	}

	public Point getCssPoint(Point corePoint)
	{
		if (corePoint != null)
		{
			return new Point(Math.round(getCssPixel(corePoint.x)), Math.round(getCssPixel(corePoint.y)));
		}

		return null;
	}

	public Dimension getCoreDimension(Dimension f)
	{
		if (f != null)
		{
			return new Dimension(Math.round(getCorePixel(f.width)), Math.round(getCorePixel(f.height)));
		}

		return null;
	}

	public Dimension getCssDimension(Dimension cssDimension)
	{
		if (cssDimension != null)
		{
			return new Dimension(Math.round(getCssPixel(cssDimension.width)), Math.round(getCssPixel(cssDimension.height)));
		}

		return null;
	}

	public Rectangle getCoreRectangle(Rectangle cssRectangle)
	{
		if (cssRectangle != null)
		{
			return new Rectangle(Math.round(getCorePixel(cssRectangle.x)),
				Math.round(getCorePixel(cssRectangle.y)),
				Math.round(getCorePixel(cssRectangle.width)),
				Math.round(getCorePixel(cssRectangle.height)));
		}

		return null;
	}

	public Rectangle getCssRectangle(Rectangle coreRectangle)
	{
		if (coreRectangle != null)
		{
			return new Rectangle(Math.round(getCssPixel(coreRectangle.x)),
				Math.round(getCssPixel(coreRectangle.y)),
				Math.round(getCssPixel(coreRectangle.width)),
				Math.round(getCssPixel(coreRectangle.height)));
		}

		return null;
	}

	/**
	 * Same conversion as the Rectangle variant, but the values are kept as floats without
	 * rounding.
	 */
	public BoxRect getCssRectangle(BoxRect Rectangle)
	{
		if (Rectangle != null)
		{
			return new BoxRect(
				getCssPixel(Rectangle.x),
				getCssPixel(Rectangle.y),
				getCssPixel(Rectangle.width),
				getCssPixel(Rectangle.height));
		}

		return null;
	}

	/**
	 * Validates before it measures, so pending changes are laid out first. An uninitialized root
	 * reports 0 × 0.
	 */
	public Dimension getSize()
	{
		if (isInitialized())
		{
			validate();

			return getMarginBox().toDimension();
		}

		return new Dimension(0, 0);
	}

	public final BoxRect getInitialContainingBlock()
	{
		return initialContainingBlock;
	}

	@Override
	public boolean isAnonymous()
	{
		return false;
	}

	@Override
	public BlockBox.BoxType getBoxViewType()
	{
		return BoxType.VIEW_ROOT;
	}

	/**
	 * The root does not resolve a style of its own; it always reports the shared default initial
	 * style.
	 */
	@Override
	ComputedCSSStyleDeclaration resolveStyle()
	{
		return ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE;
	}

	/**
	 * In paged mode any change to the list of pages requests a new check by
	 * updatePagePlaceholders.
	 */
	@Override
	protected void childRemoved(BlockBox child)
	{
		if (pagedMedia)
		{
			pageCheckNeeded = true;
		}
	}

	@Override
	protected void childAdded(BlockBox child)
	{
		if (pagedMedia)
		{
			pageCheckNeeded = true;
		}
	}

	public void setCanvasSize(Dimension canvasSize)
	{
		if (!SystemUtils.areEqual(canvasSize, this.canvasSize))
		{
			this.canvasSize = canvasSize;
			this.repaint();
		}
	}

	public Dimension getCanvasSize()
	{
		return canvasSize;
	}

	/**
	 * Resizes and returns the shared canvasRectangle. The explicit canvas size is used when set,
	 * otherwise the margin box size, so callers must not keep the result across calls.
	 */
	public final BoxRect getCanvasRectangle()
	{
		if (canvasSize != null)
		{
			canvasRectangle.setSize(canvasSize.width, canvasSize.height);
		}
		else
		{
			canvasRectangle.setSize(getMarginBoxWidth(), getMarginBoxHeight());
		}
		return canvasRectangle;
	}

	/**
	 * Expects the first child of the root to be a PageContainerBox; a root without children yields
	 * a null canvas element.
	 */
	public final void updateCanvasElement()
	{
		PageContainerBox pageBox = (PageContainerBox) getFirstChild();
		canvasElement = determineCanvasElement(pageBox);
	}

	public final BlockBox getCanvasElement()
	{
		return canvasElement;
	}

	public final boolean hasCanvasElement()
	{
		return canvasElement != null;
	}

	/**
	 * Chooses the box whose background paints the canvas. The first non-anonymous child of the
	 * page container is used, going one level further to the first child with a node in continuous
	 * mode. It is returned if it has a visible background. Otherwise, for an html element, its
	 * first body child is returned if that has one; in every other case the result is null.
	 */
	public final BlockBox determineCanvasElement(PageContainerBox pageBox)
	{
		if (pageBox == null)
		{
			return null;
		}

		BlockBox document = pageBox.getFirstNonAnonymousChild();
		if (pageBox.isContinuousBox() && document != null)
		{
			document = document.getFirstChild();
			while (document != null && document.getNode() == null)
			{
				document = document.getNextSibling();
			}
		}

		if (document != null)
		{
			document.updateBackgroundLayerList();
			if (document.hasVisibleBackgroundStyles())
			{
				return document;
			}

			if (document.getNode() != null && "html".equalsIgnoreCase(document.getNode().getNodeName()))
			{
				BlockBox body = document.getFirstChild();
				while (body != null && (body.getNode() == null || !"body".equalsIgnoreCase(body.getNode().getNodeName())))
				{
					body = body.getNextSibling();
				}

				if (body != null)
				{
					body.updateBackgroundLayerList();
					if (body.hasVisibleBackgroundStyles())
					{
						return body;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Stores a copy, so later changes to the caller's rectangle do not move the viewport; an equal
	 * rectangle keeps the old object.
	 */
	public void setViewport(BoxRect rect)
	{
		if (!SystemUtils.areEqual(rect, viewport))
		{
			viewport = new BoxRect(rect);
		}
	}

	public BoxRect getViewport()
	{
		return viewport;
	}

	public void setLayoutSize(Dimension size)
	{
		setLayoutSize(size.width, size.height);
	}

	/**
	 * A changed size requests layout and resizes the initial containing block. An unchanged size
	 * does neither.
	 */
	public void setLayoutSize(float width, float height)
	{
		if (width != layoutSizeWidth || height != layoutSizeHeight)
		{
			this.layoutSizeWidth = width;
			this.layoutSizeHeight = height;

			invalidate(UpdateLevel.NEED_LAYOUT);

			this.initialContainingBlock.setSize(layoutSizeWidth, layoutSizeHeight);
		}
	}

	public Dimension getLayoutSize()
	{
		return new Dimension(Math.round(layoutSizeWidth), Math.round(layoutSizeHeight));
	}

	public float getLayoutSizeWidth()
	{
		return layoutSizeWidth;
	}

	public float getLayoutSizeHeight()
	{
		return layoutSizeHeight;
	}

	/**
	 * The root has no box style of its own to update; its style is fixed by resolveStyle.
	 */
	@Override
	public void updateBoxStyle()
	{
	}

	public final BoxLayouter getCSSLayouter()
	{
		return cssLayouter;
	}

	public boolean isPermitDeferrence()
	{
		return permitDeferrence;
	}

	public void setPermitDeferrence(boolean permitDeferrence)
	{
		this.permitDeferrence = permitDeferrence;
	}

	public Map<String, ScopeManager<?>> getScopeManagerMap()
	{
		return scopeManagerMap;
	}

	public void setRebuildViewAfterAutoUpdate(boolean rebuildAfterAutoUpdate)
	{
		this.rebuildAfterAutoUpdate = rebuildAfterAutoUpdate;
	}

	/**
	 * Unites the margin boxes of all children and their descendants, starting from an empty
	 * rectangle at the origin. A negative origin is then clipped to 0, shrinking the size: x = -10
	 * with width 100 becomes x = 0 with width 90.
	 */
	public final BoxRect computeBoundingBox()
	{
		BoxRect result = new BoxRect();
		BlockBox box = getFirstChild();
		while (box != null)
		{
			accumulateBoxBounds(box, result, false);
			box = box.getNextSibling();
		}

		if (result.x < 0)
		{
			result.width += result.x;
			result.x = 0;
		}
		if (result.y < 0)
		{
			result.height += result.y;
			result.y = 0;
		}

		return result;
	}

	/**
	 * Computes the absolute position first, then unions the box's border or margin rectangle into
	 * result. For a line-split inline box, the fragments reached from getFirstFragment through
	 * getParentBox are united instead. Children are then added recursively.
	 */
	private void accumulateBoxBounds(BlockBox fragment, BoxRect result, boolean border)
	{
		float x, y, w, h;
		fragment.computeAbsolutePosition();
		if (fragment.isInline() && ((InlineBox) fragment).isLineSplitted())
		{
			x = Float.MAX_VALUE;
			y = Float.MAX_VALUE;
			float maxX = -Float.MAX_VALUE;
			float maxY = -Float.MAX_VALUE;

			BaseFragment frag = ((InlineBox) fragment).getFirstFragment();
			while (frag != null)
			{
				BoxRect fragRect = border ? frag.getBorderBox() : frag.getMarginBox();
				x = Math.min(x, fragRect.x);
				y = Math.min(y, fragRect.y);
				maxX = Math.max(maxX, fragRect.x + fragRect.width);
				maxY = Math.max(maxY, fragRect.y + fragRect.height);

				frag = frag.getParentBox();
			}

			w = maxX - x;
			h = maxY - y;
		}
		else if (border)
		{
			x = fragment.getBorderBoxX();
			y = fragment.getBorderBoxY();
			w = fragment.getBorderBoxWidth();
			h = fragment.getBorderBoxHeight();
		}
		else
		{
			x = fragment.getMarginBoxX();
			y = fragment.getMarginBoxY();
			w = fragment.getMarginBoxWidth();
			h = fragment.getMarginBoxHeight();
		}

		float minX = Math.min(x, result.x);
		float maxX = Math.max(x + w, result.x + result.width);
		float minY = Math.min(y, result.y);
		float maxY = Math.max(y + h, result.y + result.height);

		result.x = minX;
		result.y = minY;
		result.width = maxX - minX;
		result.height = maxY - minY;

		// Boxes whose inline content is clipped to them are not descended into; their own bounds
		// are taken as covering their content.
		if (fragment.isInlineFormattingContext() && fragment.getInlineFormattingData().isOverflowClipped())
		{
			return;
		}

		BlockBox child = fragment.getFirstChild();
		while (child != null)
		{
			accumulateBoxBounds(child, result, border);
			child = child.getNextSibling();
		}
	}

	/**
	 * Returns the previous setting so that a caller can restore it. Switching it back on validates
	 * at once, which applies all changes collected while it was off.
	 */
	public boolean setAutoUpdate(boolean autoUpdate)
	{
		boolean oldAutoUpdate = this.autoUpdate;
		if (this.autoUpdate != autoUpdate)
		{
			this.autoUpdate = autoUpdate;

			if (this.autoUpdate)
			{
				validate();
			}
		}
		return oldAutoUpdate;
	}

	public final boolean isAutoUpdating()
	{
		return autoUpdate;
	}

	/**
	 * While the layouter is busy, the request is only queued for this root and replayed by
	 * processDeferredInvalidates. Otherwise it takes effect at once.
	 */
	@Override
	public void invalidate(UpdateLevel updateLevel)
	{
		if (getCSSLayouter().isBusy())
		{
			deferInvalidate(this, updateLevel);
		}
		else
		{
			invalidateLocal(updateLevel);
		}
	}

	/**
	 * NEED_STYLE marks every box in the subtree. Any other level only sets the root's own state.
	 */
	void invalidateLocal(UpdateLevel updateLevel)
	{
		if (updateLevel == UpdateLevel.NEED_STYLE)
		{
			setLayoutStateInSubtree(UpdateLevel.NEED_STYLE);
		}

		setLayoutState(updateLevel);
	}

	/**
	 * Runs only when initialized, auto-updating and free of a terminating exception. A pending
	 * full rebuild takes priority over an incremental validation.
	 */
	@Override
	public void validate()
	{
		if (isInitialized()
			&& isAutoUpdating()
			&& getTerminatingException() == null)
		{
			if (rebuildAfterAutoUpdate)
			{
				rebuildViewTree();
			}
			else
				validateInternal();
		}
	}

	/**
	 * Refused while the layouter is busy, and skipped while a validation is already in progress.
	 * Otherwise it replays queued invalidations, flushes scheduled DOM updates and moves queued
	 * blocks, then restyles and lays out, or only lays out, according to the root's state. The
	 * page placeholders are checked last.
	 */
	public void validateInternal()
	{
		if (getCSSLayouter().isBusy())
		{
			log.finer("Invalid validation call from inside layout...");
		}
		else if (!getCSSLayouter().isDeferred())
		{
			if (rebuildAfterAutoUpdate)
			{
				rebuildViewTree();
			}
			else
			{
				// The deferred flag makes nested validateInternal calls during this pass do
				// nothing. The finally block clears it even if style or layout throws.
				getCSSLayouter().setDeferred(true);
				try
				{
					processDeferredInvalidates();

					domViewTreeManager.flushScheduled();

					prepareUpdate();

					// Other states need neither style nor layout, so nothing is done and no
					// repaint is requested.
					switch (getLayoutState())
					{
						case NEED_STYLE:
							updateStyle();
							cssLayouter.layoutRoot();
							this.repaint();
							break;

						case NEED_LAYOUT:
							cssLayouter.layoutRoot();
							this.repaint();
							break;

						default:
							break;
					}
				}
				finally
				{
					getCSSLayouter().setDeferred(false);
				}
			}

			updatePagePlaceholders();
		}
	}

	/**
	 * Does nothing when deferral is not permitted. Each box keeps one level: a new request
	 * replaces the stored one only if the stored level isBefore it, so a later lesser request does
	 * not lower what is already queued.
	 */
	final void deferInvalidate(BlockBox box, UpdateLevel updateLevel)
	{
		if (permitDeferrence)
		{
			UpdateLevel lastUpdateLevel;
			if (deferredInvalidates == null)
			{
				deferredInvalidates = new LinkedHashMap<BlockBox, UpdateLevel>();
				lastUpdateLevel = null;
			}
			else
			{
				lastUpdateLevel = deferredInvalidates.get(box);
			}
			if (lastUpdateLevel == null || lastUpdateLevel.isBefore(updateLevel))
			{
				deferredInvalidates.put(box, updateLevel);
			}
		}
	}

	public final boolean hasDeferredInvalidates()
	{
		return deferredInvalidates != null && !deferredInvalidates.isEmpty();
	}

	public final boolean isDeferredInvalidate(BlockBox box)
	{
		if (deferredInvalidates == null)
		{
			return false;
		}

		return deferredInvalidates.containsKey(box);
	}

	/**
	 * The entries are copied into arrays and the map is cleared before replaying, so invalidations
	 * raised during the replay are queued for the next round. Boxes whose view root is now null
	 * are skipped.
	 */
	public void processDeferredInvalidates()
	{
		if (hasDeferredInvalidates())
		{
			int size = deferredInvalidates.size();
			BlockBox[] boxes = new BlockBox[size];
			UpdateLevel[] updates = new UpdateLevel[size];

			int i = 0;
			for (Map.Entry<BlockBox, UpdateLevel> entry : deferredInvalidates.entrySet())
			{
				boxes[i] = entry.getKey();
				updates[i] = entry.getValue();
				i++;
			}

			deferredInvalidates.clear();
			for (i = 0; i < size; i++)
			{
				BlockBox box = boxes[i];
				if (box.getViewRoot() != null)
				{
					box.invalidateInternal(updates[i], true);
				}
			}
		}
	}

	public final void addViewEventListener(int changeMask, PhasedListener listener)
	{
		addViewEventListener(changeMask, listener, false);
	}

	public final void addViewEventListener(int changeMask, PhasedListener listener, boolean phased)
	{
		if (phased)
		{
			phasedChangeDispatcher.addListener(changeMask, listener);
		}
		else
		{
			changeDispatcher.addListener(changeMask, listener);
		}
	}

	public final void removeViewEventListener(int changeMask, PhasedListener listener)
	{
		removeViewEventListener(changeMask, listener, false);
	}

	public final void removeViewEventListener(int changeMask, PhasedListener listener, boolean phased)
	{
		if (phased)
		{
			phasedChangeDispatcher.removeListener(changeMask, listener);
		}
		else
		{
			changeDispatcher.removeListener(changeMask, listener);
		}
	}

	final void notifyBoxAdded(BlockBox box)
	{
		changeDispatcher.markAdded(box);
		phasedChangeDispatcher.markAdded(box);
	}

	final void notifyBoxChanged(BlockBox box)
	{
		changeDispatcher.markChanged(box);
		phasedChangeDispatcher.markChanged(box);
	}

	/**
	 * Besides removing the box from all box groups, only the non-phased dispatcher is told of the
	 * removal.
	 */
	final void notifyBoxRemoved(BlockBox box)
	{
		getBoxListManager().removeBoxFromGroups(box);
		changeDispatcher.markRemoved(box);
	}

	public final void notifyBoxModifiedListenersStart(boolean phased)
	{
		if (phased)
		{
			phasedChangeDispatcher.notifyAfterLayout(this);
		}
		else
		{
			changeDispatcher.notifyAfterLayout(this);
		}
	}

	public final void notifyBoxModifiedListeners(boolean phased)
	{
		if (phased)
		{
			phasedChangeDispatcher.flush();
		}
		else
		{
			changeDispatcher.flush();
		}
	}

	public final void notifyBoxModifiedListenersEnd(boolean phased)
	{
		if (phased)
		{
			phasedChangeDispatcher.notifyBeforeLayout(this);
		}
		else
		{
			changeDispatcher.notifyBeforeLayout(this);
		}
	}

	public final boolean hasFloats()
	{
		return hasBoxes(BoxType.FLOATED);
	}

	public final boolean hasRegions()
	{
		return hasBoxes(BoxType.REGION_FLOW_CONTENT);
	}

	public final boolean hasFlexItems()
	{
		return hasBoxes(BoxType.FLEX_ITEM);
	}

	/**
	 * Looks up the count by the type's ordinal, the same index used for boxTypeCounts.
	 */
	public final boolean hasBoxes(BoxType type)
	{
		return boxTypeCounts[type.ordinal()] > 0;
	}

	public final boolean hasRunningElements()
	{
		return runningElementManager.hasRunning();
	}

	public void refresh(int refreshTypes)
	{
		refresh(getNode(), refreshTypes);
	}

	/**
	 * Does nothing before init(). Type 0 reports a node change to the resolver, 2 restyles the
	 * node's boxes, and 3 marks their subtrees and requests layout. Type 4 only validates, and any
	 * other value rebuilds the node's boxes. Every handled type ends with validate().
	 */
	public void refresh(Node node, int refreshTypes)
	{
		if (isInitialized())
		{
			switch (refreshTypes)
			{
				case 0:
					styleResolver.nodeChanged(node);
					break;

				case 2:
					invalidateNodeBoxes(node, UpdateLevel.NEED_STYLE, false);
					break;

				case 3:
					invalidateNodeBoxes(node, UpdateLevel.NEED_LAYOUT, true);
					break;

				case 4:
					// only revalidates
					break;

				default:
					rebuildBoxesForNode(node);
					break;
			}


			validate();
		}
	}

	/**
	 * findBoxViews(Node) may return null when the node has no boxes; the list is then walked from
	 * its end.
	 */
	private void invalidateNodeBoxes(Node node, UpdateLevel updateLevel, boolean invalidateInSubtree)
	{
		List<BlockBox> boxes = findBoxViews(node);
		if (boxes != null)
		{
			for (int i = boxes.size() - 1; i >= 0; i--)
			{
				BlockBox box = boxes.get(i);
				if (invalidateInSubtree)
				{
					box.setLayoutStateInSubtree(updateLevel);
				}
				box.invalidate(updateLevel);
			}
		}
	}

	/**
	 * Detaches every box of the node and keeps the parent that compares lowest. Boxes for the node
	 * are then inserted again under that parent. If no such parent exists, or it is the root, the
	 * whole tree is rebuilt.
	 */
	private void rebuildBoxesForNode(Node node)
	{
		List<BlockBox> boxes = findBoxViews(node);

		if (boxes != null)
		{
			BlockBox ancestor = null;
			for (int i = boxes.size() - 1; i >= 0; i--)
			{
				BlockBox box = boxes.get(i);
				BlockBox parentBox = box.getParent();

				if (ancestor == null || ancestor.compareTo(parentBox) > 0)
				{
					ancestor = parentBox;
				}

				if (!box.isViewRoot() && box.getParent() != null)
				{
					box.detach();
				}
			}

			if (ancestor != null && !ancestor.isViewRoot())
			{
				getDOMViewTreeManager().insertBoxFor(ancestor, node);
			}
			else
			{
				rebuildViewTree();
			}
		}
	}


	public final BlockBox findBoxView(int x, int y)
	{
		return boxAreaIndex.findTopmostAt(x, y);
	}

	public final List<BlockBox> findBoxViews(int x, int y)
	{
		return (List<BlockBox>) boxAreaIndex.collectAt(x, y, null);
	}

	public final Collection<BlockBox> findBoxViews(int x, int y, int width, int height, Collection<BlockBox> result)
	{
		return boxAreaIndex.collectIntersecting(x, y, width, height, result);
	}

	/**
	 * In paged mode every child is a page. Otherwise an initialized root counts as one page and an
	 * uninitialized one as none.
	 */
	public final int getPageCount()
	{
		if (pagedMedia)
		{
			return getChildCount();
		}

		if (isInitialized())
		{
			return 1;
		}

		return 0;
	}

	public PageBox getPage(int index)
	{
		if (pagedMedia)
		{
			return (PageBox) getChild(index);
		}

		return null;
	}

	/**
	 * True only when the formatter's static switch is on, the document is in paged mode and the
	 * last child lies in a named page.
	 */
	public boolean hasInitialLayoutPage()
	{
		return ViewRootFormatter.initialLayoutPageEnabled
			&& isPagedMedia()
			&& PageBox.isInNamedPage(getLastChild());
	}

	public final List<BlockBox> findBoxViews(Node node)
	{
		return nodeMap.collectBoxes(node, BoxRegistry.Scope.MAIN_AND_RO_GC, null);
	}

	public final List<BlockBox> findBoxViews(Node node, BoxRegistry.Scope filter)
	{
		return nodeMap.collectBoxes(node, filter, null);
	}

	public final boolean hasBoxes(Node node)
	{
		return nodeMap.containsBox(node, BoxRegistry.Scope.ALL);
	}

	/**
	 * Searches every scope. The first twin is preferred, falling back to the first box found, and
	 * null is returned when the node has no boxes.
	 */
	public final BlockBox findBoxView(Node node)
	{
		BlockBox view = null;

		List<BlockBox> views = nodeMap.collectBoxes(node, BoxRegistry.Scope.ALL, null);
		if (views != null)
		{
			view = nodeMap.findFirstTwin(views, false);
			if (view == null)
			{
				view = views.get(0);
			}
		}

		return view;
	}

	/**
	 * In paged mode with running elements, a node inside an element that has a running name is
	 * looked up in the main scope and only its first twins are kept. In every other case the
	 * single box from findBoxView is wrapped in a list, or null is returned.
	 */
	public final List<BlockBox> findBoxViewsRunningElements(Node node)
	{
		if (isPagedMedia() && hasRunningElements())
		{
			boolean matchRunningName = false;

			Node ancestor = node;
			while (ancestor != null)
			{
				if (NodeUtils.isElement(ancestor))
				{
					Element element = (Element) ancestor;

					if (runningElementManager.getRunningName(element) != null)
					{
						matchRunningName = true;
						break;
					}
				}
				ancestor = ancestor.getParentNode();
			}

			if (matchRunningName)
			{
				List<BlockBox> views = nodeMap.collectBoxes(node, BoxRegistry.Scope.MAIN, null);

				if (views != null)
				{
					Iterator<BlockBox> it = views.iterator();
					while (it.hasNext())
					{
						if (!it.next().isFirstTwin())
						{
							it.remove();
						}
					}

					return views;
				}
			}
		}

		BlockBox view = findBoxView(node);
		return view != null ? Collections.singletonList(view) : null;
	}


	/**
	 * The border renderer keeps its own reference, so the painter must be set through this method
	 * for borders to use it; setShapeFactory works the same way.
	 */
	public void setPainter(PaintHelper painter)
	{
		this.painter = painter;
		borderFactory.setCanvas(painter);
	}

	public final PaintHelper getPainter()
	{
		return painter;
	}

	public void setShapeFactory(BorderShapes shapeFactory)
	{
		this.shapeFactory = shapeFactory;
		borderFactory.setShapeFactory(shapeFactory);
	}

	public final BorderShapes getShapeFactory()
	{
		return shapeFactory;
	}

	public void setColorConverter(CssColorConverter converter)
	{
		this.colorConverter = converter;
	}

	public final CssColorConverter getColorConverter()
	{
		return colorConverter;
	}

	public final ImageResolver getImageFactory()
	{
		if (imageFactory == null)
		{
			imageFactory = new ImageResolver(this);
		}
		return imageFactory;
	}

	public final PixelAligner getGridAlign()
	{
		return gridAlign;
	}

	public final BorderRenderer getBorderFactory()
	{
		return borderFactory;
	}

	public final BackgroundPainter getBackgroundFactory()
	{
		if (backgroundFactory == null)
		{
			backgroundFactory = new BackgroundPainter(this);
		}
		return backgroundFactory;
	}

	public final CollapsedBorderBuilder getCollapsedBorderFactory()
	{
		return collapsedBorderFactory;
	}

	public final CssTextKeys getTextToolkit()
	{
		return textToolkit;
	}

	/**
	 * Created on first use as an ICU line break iterator for the US locale, unless one was set or
	 * shared by shareViewRootProperties.
	 */
	public final BreakIterator getLineBreakIterator()
	{
		if (lineBreakIterator == null)
		{
			lineBreakIterator = BreakIterator.getLineInstance(ULocale.US);
		}
		return lineBreakIterator;
	}

	public void setLineBreakIterator(BreakIterator lineBreakIterator)
	{
		this.lineBreakIterator = lineBreakIterator;
	}

	/**
	 * Returns the stored instance when equal rules were registered before, so later lookups find
	 * it as the same key. New rules are mapped to null until their iterator is built.
	 */
	public RegexBreakIterator.BreakRules addCustomLineBreakData(RegexBreakIterator.BreakRules customBreakData)
	{
		if (customLineBreakIterators == null)
		{
			customLineBreakIterators = new HashMap<RegexBreakIterator.BreakRules, RegexBreakIterator>();
		}

		boolean reuseable = false;
		for (Iterator<RegexBreakIterator.BreakRules> it = customLineBreakIterators.keySet().iterator(); it.hasNext();)
		{
			RegexBreakIterator.BreakRules object = it.next();
			if (object.equals(customBreakData))
			{
				customBreakData = object;
				reuseable = true;
				break;
			}
		}

		if (!reuseable)
		{
			customLineBreakIterators.put(customBreakData, null);
		}

		return customBreakData;
	}

	/**
	 * Needs the rules to have been registered first, since the map is created by
	 * addCustomLineBreakData. An invalid regex is logged once, and the rules are marked loaded so
	 * that later calls return null at once without retrying.
	 */
	public RegexBreakIterator getCustomLineBreakIterator(RegexBreakIterator.BreakRules customBreakData)
	{
		if (customBreakData.loaded)
		{
			return null;
		}
		RegexBreakIterator result = customLineBreakIterators.get(customBreakData);
		if (result == null)
		{
			try
			{
				result = new RegexBreakIterator(customBreakData, getLineBreakIterator());
				customLineBreakIterators.put(customBreakData, result);
			}
			catch (IllegalArgumentException ex)
			{
				getViewRoot().getLog().fine("The regex set by \"" + CssProperty.RO_LINE_BREAK_OPPORTUNITY.toString() + "\" property is invalid: " + ex.getMessage());
				customBreakData.loaded = true;
				return null;
			}
		}
		return result;
	}

	public final BreakIterator getCharacterBreakIterator()
	{
		if (characterBreakIterator == null)
		{
			characterBreakIterator = BreakIterator.getCharacterInstance(ULocale.US);
		}
		return characterBreakIterator;
	}

	public void setCharacterBreakIterator(BreakIterator characterBreakIterator)
	{
		this.characterBreakIterator = characterBreakIterator;
	}

	public BidiProcessor getBidiProcessor()
	{
		return bidiProcessor;
	}

	public void setBidiProcessor(BidiProcessor bidiProcessor)
	{
		this.bidiProcessor = bidiProcessor;
	}

	public void setNonLinearFontDetector(FractionalMetricsDetector nonLinearFontDetector)
	{
		this.nonLinearFontDetector = nonLinearFontDetector;
	}

	public FractionalMetricsDetector getNonLinearFontDetector()
	{
		return nonLinearFontDetector;
	}

	public BoxRectFinder getViewInfoRetriever()
	{
		return viewInfoRetriever;
	}

	public CounterManager getCounterManager()
	{
		return (CounterManager) scopeManagerMap.get("Counter");
	}

	public CounterStyleRegistry getCounterStyleManager()
	{
		return counterStyleManager;
	}

	public NamedStringManager getNamedStringManager()
	{
		return (NamedStringManager) scopeManagerMap.get("NamedString");
	}

	public ScopeManager<?> getScopeManager(String managerName)
	{
		return scopeManagerMap.get(managerName);
	}

	public final ContentRelationManager getTargetTextManager()
	{
		return targetTextManager;
	}

	public AnchorBoxGroup getAnchorBoxGroup()
	{
		return (AnchorBoxGroup) getBoxListManager().getGroup(AnchorBoxGroup.GROUP_KEY);
	}

	public TargetCounterValueHandler getTargetCounterBoxGroup()
	{
		return (TargetCounterValueHandler) getBoxListManager().getGroup(TargetCounterValueHandler.CLASS_NAME);
	}

	public RunningManager getRunningElementManager()
	{
		return runningElementManager;
	}

	public RegionsManager getRegionsManager()
	{
		return regionsManager;
	}

	public SubtreeTraitsManager getSubtreeTraitsManager()
	{
		return subtreeTraitsManager;
	}

	public InnerXHTMLReplacedElement getViewRootWrapper()
	{
		return viewRootWrapper;
	}

	public com.dallator.xml.core.util.BoxPainter getTagCreator()
	{
		return tagCreator;
	}

	public void setTagCreator(com.dallator.xml.core.util.BoxPainter tagCreator)
	{
		this.tagCreator = tagCreator;
	}

	public final BreakMarkPainter getBreakPainter()
	{
		return breakPainter;
	}

	/**
	 * Returns null when the converter has alpha enabled and its color mode is not 1. Otherwise the
	 * palette is created on first use and initialized before it is returned.
	 */
	public ColorPalette getColorBarPainterData()
	{
		if (colorConverter.getAlphaEnabled() &&
			colorConverter.getColorMode() != 1)
		{
			return null;
		}
		if (colorBarPainterData == null)
		{
			colorBarPainterData = new ColorPalette(this);
		}
		if (!colorBarPainterData.isInitialized())
		{
			colorBarPainterData.initialize();
		}

		return colorBarPainterData;
	}

	public String[] getCustomFontFallbackFamilies()
	{
		return customFontFallbackFamilies;
	}

	public void setCustomFontFallbackFamilies(String[] customFontFallbackFamilies)
	{
		this.customFontFallbackFamilies = customFontFallbackFamilies;
	}

	public Quirks getQuirks()
	{
		return getPsviDocument().getQuirks();
	}

	private PSVIDocumentImplExt getPsviDocument()
	{
		return (PSVIDocumentImplExt) getNode();
	}

	/**
	 * Scope manager auto-update is switched off so that detaching boxes does not trigger scope
	 * updates, and the previous states are saved. Then the sequence listener is removed and every
	 * child is detached. Finally each manager's state is restored, every manager is released, and
	 * the target text is disconnected.
	 */
	@Override
	public void detach()
	{
		boolean[] currentAutoUpdateStates = suspendScopeManagers(false);

		if (sequenceListener != null)
		{
			sequenceListener.removeListener();
			sequenceListener = null;
		}
		releaseCachedData();

		BlockBox nextChild;
		for (BlockBox child = getFirstChild(); child != null; child = nextChild)
		{
			// The next sibling is read before the child is detached, because detaching unlinks the
			// child from its siblings.
			nextChild = child.getNextSibling();
			child.detachRecursively();
		}

		for (int i = 0; i < currentAutoUpdateStates.length; i++)
		{
			ScopeManager<?> manager = scopeManagers.get(i);
			manager.setAutoUpdateEnabled(currentAutoUpdateStates[i]);

			manager.release();
		}

		targetTextManager.disconnect();
	}

	/**
	 * Replacing an existing key removes the old manager from the list and appends the new one at
	 * the end, so the registration order changes.
	 */
	public void addScopeManager(String key, ScopeManager<?> manager)
	{
		ScopeManager<?> oldMapped = scopeManagerMap.put(key, manager);
		if (oldMapped != null)
		{
			scopeManagers.remove(oldMapped);
		}

		scopeManagers.add(manager);
	}

	public void removeScopeManager(String key)
	{
		ScopeManager<?> oldMapped = scopeManagerMap.remove(key);
		if (oldMapped != null)
		{
			scopeManagers.remove(oldMapped);
		}
	}

	List<ScopeManager<?>> getScopeManagers()
	{
		return scopeManagers;

	}
	/**
	 * Returns each manager's previous auto-update flag, indexed like scopeManagers, so detach()
	 * can restore them in the same order.
	 */
	private boolean[] suspendScopeManagers(boolean resumeAutoUpdate)
	{
		boolean[] currentAutoUpdateStates = new boolean[scopeManagers.size()];
		for (int i = 0; i < currentAutoUpdateStates.length; i++)
		{
			ScopeManager<?> manager = scopeManagers.get(i);
			currentAutoUpdateStates[i] = manager.isAutoUpdateEnabled();
			manager.setAutoUpdateEnabled(resumeAutoUpdate);
		}

		return currentAutoUpdateStates;
	}

	/**
	 * Runs only in paged mode, outside quirks mode, when a check was requested and the resolver
	 * reports a last page. pageCheckInProgress blocks re-entry through restyleAndValidate. The old
	 * marks are cleared and the current last page is marked as the last page. If that triggers a
	 * new check, or an extra page or overflow appears where there was none before, the mark moves
	 * to a copy of the page inserted by the view factory.
	 */
	private void updatePagePlaceholders()
	{
		if (!pageCheckInProgress && pagedMedia && pageCheckNeeded && !getCSSStyledDocument().isQuirksMode()
			&& getCSSStyledDocument().isLastPage())
		{
			pageCheckInProgress = true;

			boolean needValidation = false;
			if (overflowPageBox != null && overflowPageBox.getViewRoot() == this)
			{
				setPageDirty(overflowPageBox, false);
				needValidation = true;
			}

			overflowPageBox = null;

			if (lastPageBox != null && lastPageBox.getViewRoot() == this)
			{
				setPageDirty(lastPageBox, false);
				needValidation = true;
			}

			if (needValidation)
			{
				restyleAndValidate();
			}

			// Expects the last child to be a page box with content; the overflow is measured
			// before it is marked and again after the restyle.
			lastPageBox = (PageBox) getLastChild();
			double pageBoxBottom = lastPageBox.getLastContentChild().getBorderBox().getMaxY();
			boolean needOverflowPageBox = pageBoxBottom > lastPageBox.getContentBox().getMaxY();

			setPageDirty(lastPageBox, true);
			pageCheckNeeded = false;
			restyleAndValidate();
			pageBoxBottom = lastPageBox.getLastContentChild().getBorderBox().getMaxY();

			if (pageCheckNeeded
				|| (!needOverflowPageBox
				&& (lastPageBox.getNextSibling() != null
				|| pageBoxBottom > lastPageBox.getContentBox().getMaxY())))
			{
				setPageDirty(lastPageBox, false);

				overflowPageBox = getViewFactory().copyBox(lastPageBox);
				insert(overflowPageBox, getLastChild(), false);

				setPageDirty(overflowPageBox, true);
				restyleAndValidate();
			}
			pageCheckNeeded = false;
			pageCheckInProgress = false;
		}
	}

	/**
	 * Forces a full restyle of the root before validating, so that the changed last-page flags
	 * take effect.
	 */
	private void restyleAndValidate()
	{
		setLayoutState(UpdateLevel.NEED_STYLE);
		validateInternal();
	}

	/**
	 * Sets the page's last-page flag and requests layout in its whole subtree and a restyle of the
	 * page itself.
	 */
	private void setPageDirty(PageBox pageBox, boolean dirty)
	{
		pageBox.setRoLastPage(dirty);
		pageBox.setLayoutStateInSubtree(UpdateLevel.NEED_LAYOUT);
		pageBox.setLayoutState(UpdateLevel.NEED_STYLE);
	}

	/**
	 * A page change asks for another check only while an overflow copy exists and the page is
	 * either the marked last page or that copy.
	 */
	protected void pageChanged(PageBox pageBox)
	{

		pageCheckNeeded |= overflowPageBox != null
			&& (pageBox == lastPageBox || pageBox == overflowPageBox);
	}

	/**
	 * Box group matching fixed-positioned boxes; the root itself is always excluded.
	 */
	final static class FixedPositionFilter extends BoxGroup
	{
		public FixedPositionFilter(ViewRoot viewRoot)
		{
			super(viewRoot);
		}

		@Override
		public boolean matches(BlockBox box)
		{
			return !box.isViewRoot() && box.isFixedPositioned();
		}
	}

	/**
	 * Registers with the document's sequence manager when it is created, which requires the node
	 * to be a PSVIDocumentImplExt. Auto-update is off between the start and the end of a sequence,
	 * and turning it back on validates once for all the changes made in between.
	 */
	private class AutoUpdateSuspender implements SequenceListener
	{
		public AutoUpdateSuspender()
		{
			getPsviDocument().getSequenceManager().addSequenceListener(this);
		}

		final void removeListener()
		{
			getPsviDocument().getSequenceManager().removeSequenceListener(this);
		}

		@Override
		public void sequenceStart()
		{
			setAutoUpdate(false);
		}

		@Override
		public void sequenceEnd()
		{
			setAutoUpdate(true);
		}
	}

	/**
	 * Calls onStart on each renderer state listener when init() fires it.
	 */
	static final class PreInitHandler implements ListenerList.ZeroParamHandler
	{
		@Override
		public void handleEvent(Object listener)
		{
			((Updatable) listener).onStart();
		}
	}

	/**
	 * Calls onEnd on each renderer state listener when release() fires it.
	 */
	static final class PostReleaseHandler implements ListenerList.ZeroParamHandler
	{
		@Override
		public void handleEvent(Object listener)
		{
			((Updatable) listener).onEnd();
		}
	}
}
