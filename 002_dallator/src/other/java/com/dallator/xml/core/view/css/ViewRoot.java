package com.dallator.xml.core.view.css;

import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.util.GeneralUtils;
import com.dallator.util.Log;
import com.dallator.util.awt.ArrowPainter;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.util.textbreak.BreakIteratorFactory;
import com.dallator.xml.core.CSSRenderer;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.SequenceListener;
import com.dallator.xml.core.model.style.AbstractStyleResolver;
import com.dallator.xml.core.model.style.ComputedStyleView;
import com.dallator.xml.core.util.ColorConverter;
import com.dallator.xml.core.util.ColorPalette;
import com.dallator.xml.core.util.ContentPainter;
import com.dallator.xml.core.util.FontFaceSet;
import com.dallator.xml.core.util.FontManager;
import com.dallator.xml.core.util.ViewInfoRetriever;
import com.dallator.xml.core.view.css.border.PathFactory;
import com.dallator.xml.core.view.css.dispatch.CssChangeListener;
import com.dallator.xml.core.view.css.dispatch.CssNodeListener;
import com.dallator.xml.core.view.css.dispatch.CssRuleNotifier;
import com.dallator.xml.core.view.css.floating.ContainerStack;
import com.dallator.xml.core.view.css.floating.VirtualCell;
import com.dallator.xml.core.view.css.floats.FloatTracker;
import com.dallator.xml.core.view.css.fragmentation.PaginationToolkit;
import com.dallator.xml.core.view.css.markers.MarkerListener;
import com.dallator.xml.core.view.css.markers.MarkerSource;
import com.dallator.xml.core.view.css.text.ViewSequenceFactory;
import com.dallator.xml.core.view.css.traverse.NodeCollector;
import com.dallator.xml.core.view.css.event.BoxViewIndex;
import com.dallator.xml.core.view.css.tree.DOMViewTreeManager;
import com.dallator.xml.core.view.css.event.UIEventDispatcher;
import com.dallator.xml.core.view.css.tree.FloatCache;
import com.dallator.xml.core.view.css.scope.ScopeManager;
import com.dallator.xml.core.view.css.scope.counter.CounterManager;
import com.dallator.xml.core.view.css.scope.namedStrings.NamedStringManager;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLStreamHandler;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.ViewCSS;
import org.w3c.dom.views.DocumentView;

/**
 * Boxview-based version of ViewRoot.
 */
public class ViewRoot
        extends BoxView
        implements ViewCSS {

    /**
     * Default resolution of a CSS pixel.
     */
    public static final int CSS_PIXEL_RESOLUTION_DEFAULT_VALUE = 96;

    /**
     * Default output device resolution.
     */
    public static final int CSS_OUTPUT_DEVICE_RESOLUTION_DEFAULT_VALUE = 96;

    /**
     * Lowest output device resolution in DPI that the defaults allow; setOutputDeviceResolution
     * itself does not clamp to this range.
     */
    public static final int CSS_OUTPUT_DEVICE_RESOLUTION_MIN_VALUE = 48;

    /**
     * Highest output device resolution in DPI that the defaults allow; setOutputDeviceResolution
     * does not enforce it.
     */
    public static final int CSS_OUTPUT_DEVICE_RESOLUTION_MAX_VALUE = 2400;

    /**
     * A multiplier of 1 leaves computed font sizes unchanged.
     */
    public static final float FONT_SIZE_MULTIPLIER_DEFAULT_VALUE = 1.0f;

    /**
     * Lower clamp for setFontSizeMultiplier; any smaller request, including zero or a negative
     * value, is stored as 0.05.
     */
    public static final float FONT_SIZE_MULTIPLIER_MIN_VALUE = 0.05f;

    /**
     * Upper clamp for setFontSizeMultiplier; any larger request is stored as 10.
     */
    public static final float FONT_SIZE_MULTIPLIER_MAX_VALUE = 10f;

    /**
     * Factor applied when line-height is normal, so a 10px font gets about 11px of line height.
     */
    public static final float LINE_HEIGHT_NORMAL_VALUE_DEFAULT_VALUE = 1.1f;

    /**
     * Lower clamp for setLineHeightNormalValue.
     */
    public static final float LINE_HEIGHT_NORMAL_VALUE_MIN_VALUE = 1.0f;

    /**
     * Upper clamp for setLineHeightNormalValue.
     */
    public static final float LINE_HEIGHT_NORMAL_VALUE_MAX_VALUE = 1.2f;

    /**
     * Family names tried in this order when font fallback is enabled and no custom list is given.
     */
    public static final String[] DEFAULT_FONT_FALLBACK_FAMILIES = new String[]{"Arial Unicode MS",
            "Arial Unicode",
            "Code2000",
            "Gentium",
            "Free Serif",
            "Free Sans",
            "Free Monospaced",
            "Arial",
            "Times New Roman",
            "Courier New",
            "Helvetica",
            "Times",
            "Courier",
            "SimSun",
            "DejaVu",
            "Lucida Sans Unicode",
            "Lucida Sans",
            "Palatino Linotype",
            "Palatino",
            "Aharoni",
            "David",
            "Levenim mt",
            "Miriam",
            "Narkisim",
            "Rod",
            "SimSun-18030",
            "NSimSun",
            "Simhei",
            "YouYuan",
            "PMingLiU",
            "MingLiU",
            "Ming",
            "STSong",
            "Last Resort"
    };

    /**
     * The logger used for logging errors and warnings.
     */
    private final Log logger = new Log();

    /**
     * Variable to hold a collector to gather boxes from a subtree.
     */
    private final NodeCollector boxViewCollector = new NodeCollector();

    /**
     * Variable to hold the tree structure manager.
     */
    private final CssRuleNotifier treeStructureManager = new CssRuleNotifier(this);

    /**
     * Variable to hold the node map.
     */
    private final BoxViewIndex nodeMap = new BoxViewIndex(this);

    /**
     * Created in the constructor rather than inline because it needs the fully constructed root.
     */
    private final DOMViewTreeManager dOMViewTreeManager;

    /**
     * Variable to hold a handler for UI-events.
     */
    private final UIEventDispatcher uIEventDispatcher;

    /**
     * Variable to hold the manager of revalidation requests.
     */
    private final FragmentListenerList revalidateManager = new FragmentListenerList();

    /**
     * Variable to hold the manager of repaint requests.
     */
    private final RectangleListenerList repaintManager = new RectangleListenerList();

    /**
     * Answers point and rectangle queries for boxes; the findBoxViewNodes overloads that take
     * coordinates delegate to it.
     */
    private final BoxHitTester boxAreaIndex;

    /**
     * Collapses white space; it is switched into backward mode whenever an edit mode manager is
     * set.
     */
    private final WhiteSpaceProcessor whiteSpaceManager = new WhiteSpaceProcessor();

    /**
     * Created in the constructor together with the other helpers that receive this root.
     */
    private final FirstLetterStyles pseudoElementToolkit;

    /**
     * Chain of factories that produce replaced element content for boxes of this tree.
     */
    private final com.dallator.xml.core.view.css.replaced.ReplacedElementFactoryChain replacedElementToolkit = new com.dallator.xml.core.view.css.replaced.ReplacedElementFactoryChain(this);

    /**
     * Enabled in init and disabled in release, so hyphenation only runs while a document is
     * attached.
     */
    private final com.dallator.xml.core.view.css.ab.HyphenationController hyphenator = new com.dallator.xml.core.view.css.ab.HyphenationController(this);

    /**
     * Used by processPendingBoxes to paginate the collected block boxes.
     */
    private final PaginationToolkit paginationToolkit = new PaginationToolkit();

    /**
     * Created in the constructor because it receives this root.
     */
    private final CaretNavigator caretToolkit;

    /**
     * Style ranges applied to the boxes of this tree.
     */
    private final com.dallator.xml.core.view.css.range.StyleRangeList styleRangeManager = new com.dallator.xml.core.view.css.range.StyleRangeList(this);

    /**
     * Checks transforms for the boxes of this tree.
     */
    private final com.dallator.xml.core.view.css.transform.TransformChecker transformToolkit = new com.dallator.xml.core.view.css.transform.TransformChecker(this);

    /**
     * Paints change bars.
     */
    private final ChangeBarRenderer changeBarManager = new ChangeBarRenderer();

    /**
     * Builds the view sequences used for text.
     */
    private final ViewSequenceFactory boxSequenceProvider = new ViewSequenceFactory();

    /**
     * Paints the box tree.
     */
    private final com.dallator.xml.core.view.css.paint.BoxPainter treePainter = new com.dallator.xml.core.view.css.paint.BoxPainter(this);

    /**
     * Attached in buildViewTree and detached in release.
     */
    private com.dallator.xml.core.view.css.running.RunningElementResolver runningElementManager = new com.dallator.xml.core.view.css.running.RunningElementResolver(this);

    /**
     * Installed in buildViewTree and uninstalled in release.
     */
    private com.dallator.xml.core.view.css.flow.FlowManager regionsManager = new com.dallator.xml.core.view.css.flow.FlowManager(this);

    /**
     * The scope managers by name.
     */
    private final Map scopeManagerMap = new HashMap();

    /**
     * Keeps the scope managers in insertion order; detach depends on this list matching the array
     * from setScopeManagersAutoUpdate index for index.
     */
    private final List scopeManagerList = new ArrayList(2);

    /**
     * The custom font fallback families.
     */
    private String[] customFontFallbackFamilies = null;

    /**
     * Retrieves view information for this root.
     */
    private ViewInfoRetriever viewInfoRetriever = new ViewInfoRetriever(this);

    /**
     * Whether the view tree is updated automatically.
     */
    private boolean autoUpdating = true;

    /**
     * The value of whether images are loaded synchronously.
     */
    private boolean synchronousImageLoading;

    /**
     * The value whether to animate images.
     */
    private boolean animateImages;

    /**
     * Flag to rebuild the view tree on the next validation request.
     */
    private boolean rebuildAfterAutoUpdate;

    /**
     * Variable to hold current manager handling edit state.
     */
    private WhitespaceChecker editModeManager;

    /**
     * Unused flag.
     */
    private boolean unusedFlag;

    /**
     * The flag if overlay text is visualised.
     */
    private boolean overlayTextEnabled;

    /**
     * The flag if a simple grid is painted for tables.
     */
    private boolean showTableGrid;

    /**
     * The PDF page box rendering state.
     */
    private boolean showPdfPageBoxes;

    /**
     * The color to use for the text and line objects.
     */
    private Color overrideColor;

    /**
     * The mode for pixel compensation.
     */
    private byte roundingMode;

    /**
     * The target text error string.
     */
    private String targetTextErrorString = "";

    /**
     * The CSS pixel resolution.
     */
    private int cssPixelResolution = CSS_PIXEL_RESOLUTION_DEFAULT_VALUE;

    /**
     * The target device resolutions in DPI.
     */
    private int outputDeviceResolution = CSS_OUTPUT_DEVICE_RESOLUTION_DEFAULT_VALUE;

    /**
     * The length (in output device pixels) of one CSS pixel.
     */
    private int oneCorePixel = Math.max(1, (int) getCorePixel(1f));

    /**
     * The font size multiplier.
     */
    private float fontSizeMultiplier = FONT_SIZE_MULTIPLIER_DEFAULT_VALUE;

    /**
     * The line height normal value.
     */
    private float lineHeightNormalValue = LINE_HEIGHT_NORMAL_VALUE_DEFAULT_VALUE;

    /**
     * The page size multiplier.
     */
    private float pageSizeMultiplier = 1f;

    /**
     * Also registered with markerListener, but only once the tree is initialized.
     */
    private MarkerSource misspelledMarkerHandler;

    /**
     * Collects marker sources; release calls refreshAll on it.
     */
    private final MarkerListener markerListener = new MarkerListener(this);

    /**
     * The flag whether the document represents printable content
     */
    boolean pagedMedia = false;

    /**
     * Its family registry listener is added to fontFaceManager during the build and removed again
     * on release.
     */
    private final FontManager fontMatcher = new FontManager(this);

    /**
     * Loads the font faces declared by the style document in buildViewTree and is cleared on
     * release.
     */
    private final FontFaceSet fontFaceManager = new FontFaceSet();

    /**
     * The line break iterator to use.
     */
    private BreakIterator lineBreakIterator;

    /**
     * The BidiBase instance to work with.
     */
    private com.dallator.util.bidi.BidiBase bidiProcessor;

    /**
     * Receives step counts from 0 to 3 during buildViewTree and layoutViewTree; it may be null.
     */
    private SizeAdjustable progressMonitor;

    /**
     * Must not be negative; the setter rejects negative values but accepts zero.
     */
    private int displayedPagesInRow = 1;

    /**
     * True stacks pages from top to bottom, false lays them out side by side.
     */
    private boolean pileLayout = true;

    /**
     * When true, pages are centered in the free horizontal space of the viewport.
     */
    private boolean centeredPagesEnabled;

    /**
     * Off by default, so anchors and their CSS properties are not processed unless enabled.
     */
    private boolean anchorsEnabled = false;

    /**
     * Created lazily by getCSSLayouter; always access it through that getter.
     */
    private ContainerStack cssLayouter;

    /**
     * Variable to hold a flag whether this box and its subtree have been initialized/laid out.
     */
    private boolean initialized;

    /**
     * The boolean for aborting the construction and layout of the view tree. volatile in order to be changed from other
     * threads.
     */
    private volatile boolean aborted;

    /**
     * Stores an exception that made it impossible to continue the layout. Only the first exception making layout
     * impossible is stored here.
     */
    private volatile DallaTorException terminatingException;

    /**
     * Builds the box tree and attaches the root box after the tree is built.
     */
    private final BoxTreeBuilder viewFactory = new BoxTreeBuilder(this);

    /**
     * Creates formatters for boxes of this tree.
     */
    private final VirtualCell formatterFactory = new VirtualCell(this);

    /**
     * Variable to hold the layout counter.
     */
    private int layoutCounter;

    /**
     * The URLStreamHandler to use to resolve resources which are not part of the document.
     */
    private URLStreamHandler urlStreamHandler;

    /**
     * The style information to use.
     */
    private ComputedStyleView cssStyledDocument;

    /**
     * The pool of images.
     */
    private com.dallator.xml.core.view.css.raster.ImagePool imagePool = new com.dallator.xml.core.view.css.raster.ImagePool(this);

    /**
     * The bounds of the CSS viewport.
     */
    private Rectangle viewport = new Rectangle();

    /**
     * The size of the CSS viewport to layout. The initial containing block is sized according to this size.
     */
    private Dimension layoutSize = new Dimension();

    /**
     * The bounds of the initial containing block.
     */
    private final Rectangle initialContainingBlock = new Rectangle();

    /**
     * The canvas size.
     */
    private Dimension canvasSize;

    /**
     * The canvas bounds, taken from the canvas size or else from the margin box size.
     */
    private final Rectangle canvasRectangle = new Rectangle();

    /**
     * Boxes pending pagination.
     */
    private ArrayList pendingBoxes;

    /**
     * The font render context to use.
     */
    private FontRenderContext fontRenderContext;

    /**
     * The view transformation to use.
     */
    private AffineTransform transform;

    /**
     * The canvas element box.
     */
    private BoxView canvasElement;

    /**
     * Created lazily in buildViewTree and released and cleared in detach.
     */
    private FloatCache floatCache;

    /**
     * Created in buildViewTree once a document node exists, because its constructor registers
     * itself with that document's sequence manager.
     */
    private SequenceAutoUpdater sequenceListener;

    /**
     * Variable to hold whether setting a layout state is deferred or immediately applied
     */
    private boolean permitDeferrence = true;

    /**
     * the collection of all currently blocked/skipped invalidates
     */
    private Map deferredInvalidates;

    /**
     * the number of floats in the document
     */
    private int floatsCount;

    /**
     * Invalidated in resetViewTree; getFloatCache returns this tracker rather than floatCache.
     */
    private final FloatTracker floatTracker = new FloatTracker(this);

    /**
     * Variable to hold the current painter.
     */
    private ArrowPainter painter;

    /**
     * Variable to hold current outline factory.
     */
    private PathFactory shapeFactory;

    /**
     * Variable to hold current color converter.
     */
    private ColorConverter colorConverter;

    /**
     * Variable to hold current image factory.
     */
    private com.dallator.xml.core.view.css.raster.ImageFactory imageFactory;

    /**
     * Variable to hold current border painters.
     */
    private final com.dallator.xml.core.view.css.border.BorderPainter borderFactory = new com.dallator.xml.core.view.css.border.BorderPainter();

    /**
     * Variable to hold current background painters.
     */
    private com.dallator.xml.core.view.css.border.BackgroundFactory backgroundFactory;

    /**
     * Receives the font render context and transform set on this root.
     */
    private final com.dallator.xml.core.view.css.decoration.DecorationSettings textToolkit = new com.dallator.xml.core.view.css.decoration.DecorationSettings(this);

    /**
     * Hashmap for an arbitrary set of properties associated with this box. The ViewRoot can store renderer specific
     * items there.
     */
    private HashMap properties = new HashMap();

    /**
     * Left package-private so that boxes in this package can reach the dispatcher directly.
     */
    final com.dallator.xml.core.view.css.dispatch.CssChangeDispatcher changeDispatcher = new com.dallator.xml.core.view.css.dispatch.CssChangeDispatcher();

    /**
     * Tracks box group membership; removed boxes are cleared from it in notifyBoxRemoved.
     */
    private final com.dallator.xml.core.view.css.groups.GroupManager boxListManager = new com.dallator.xml.core.view.css.groups.GroupManager(this);

    /**
     * Layout module returned by getBubblesModule.
     */
    private final com.dallator.xml.core.view.css.bubble.BubbleLayout bubbleLayout = new com.dallator.xml.core.view.css.bubble.BubbleLayout(this);

    /**
     * Attached in buildViewTree and detached in release and detach.
     */
    private final com.dallator.xml.core.view.css.targets.TargetManager targetTextManager = new com.dallator.xml.core.view.css.targets.TargetManager(this);

    /**
     * Optional; it stays null until setTagCreator is called.
     */
    private ContentPainter tagCreator;

    /**
     * Set only by the wrapper constructor; null for a standalone root.
     */
    private InnerXHTMLReplacedElement viewRootWrapper;

    /**
     * Created on first use by getColorBarPainterData; init clears its colors so they are loaded
     * again.
     */
    private ColorPalette colorBarPainterData;

    /**
     * Creates a view tree helper with a defined output device.
     */
    public ViewRoot() {
        // Passes no renderer; getCSSRenderer then returns null until one is set.
        this((CSSRenderer) null);
    }

    /**
     * Creates and initializes a view tree helper with a defined output device.
     */
    public ViewRoot(CSSRenderer cssRenderer) {
        // The root has no node or parent of its own; the document node is set later through
        // setCSSStyledDocument.
        super((Node) null, null, null);
        // These helpers receive this root, so they are built here rather than in field
        // initializers.
        dOMViewTreeManager = new DOMViewTreeManager(this);
        boxAreaIndex = new BoxHitTester(this);
        pseudoElementToolkit = new FirstLetterStyles(this);
        caretToolkit = new CaretNavigator(this);
        uIEventDispatcher = new UIEventDispatcher(this);
        // The root refers to itself so that code walking up through viewRoot stops here.
        viewRoot = this;
        this.cssRenderer = cssRenderer;
        // Starts with an identity transform, anti-aliasing and fractional metrics.
        setFontRenderContext(new FontRenderContext(null, true, true));
        setColorConverter(new ColorConverter());
        setPainter(new ArrowPainter());
        setShapeFactory(new PathFactory());
        // Registration order is the order in which detach and release process the managers.
        addScopeManager("Counter", new CounterManager(this));
        addScopeManager("NamedString", new NamedStringManager(this));
    }

    /**
     * Builds a root that is embedded inside the given replaced element.
     */
    public ViewRoot(InnerXHTMLReplacedElement viewRootWrapper) {
        // The delegated constructor already sets up every helper; only the wrapper is stored
        // afterwards.
        this();
        this.viewRootWrapper = viewRootWrapper;
    }

    /**
     * Returns the logger shared by this tree.
     */
    public final Log getLog() {
        return logger;
    }

    /**
     * Returns the collector used to gather boxes from a subtree.
     */
    public final NodeCollector getBoxViewCollector() {
        return boxViewCollector;
    }

    /**
     * Returns the notifier that handles structural changes of the tree.
     */
    public final CssRuleNotifier getTreeStructureManager() {
        return treeStructureManager;
    }

    /**
     * Returns the index that maps nodes to their boxes.
     */
    public final BoxViewIndex getNodeMap() {
        return nodeMap;
    }

    /**
     * Returns the manager that binds the DOM document to the box tree.
     */
    public final DOMViewTreeManager getDOMViewTreeManager() {
        return dOMViewTreeManager;
    }

    /**
     * Returns the dispatcher for UI events.
     */
    public final UIEventDispatcher getUIEventDispatcher() {
        return uIEventDispatcher;
    }

    /**
     * Returns the list that collects revalidation requests.
     */
    public final FragmentListenerList getRevalidateManager() {
        return revalidateManager;
    }

    /**
     * Returns the list that collects repaint requests.
     */
    public final RectangleListenerList getRepaintManager() {
        return repaintManager;
    }

    /**
     * Returns the index used for hit testing.
     */
    public final BoxHitTester getBoxAreaIndex() {
        return boxAreaIndex;
    }

    /**
     * Returns the white-space processor.
     */
    public final WhiteSpaceProcessor getWhiteSpaceManager() {
        return whiteSpaceManager;
    }

    /**
     * Returns the first-letter style helper.
     */
    public final FirstLetterStyles getPseudoElementToolkit() {
        return pseudoElementToolkit;
    }

    /**
     * Returns the chain of replaced element factories.
     */
    public final com.dallator.xml.core.view.css.replaced.ReplacedElementFactoryChain getReplacedElementToolkit() {
        return replacedElementToolkit;
    }

    /**
     * Returns the hyphenation controller.
     */
    public final com.dallator.xml.core.view.css.ab.HyphenationController getHyphenator() {
        return hyphenator;
    }

    /**
     * Returns the pagination toolkit.
     */
    public PaginationToolkit getPaginationToolkit() {
        return paginationToolkit;
    }

    /**
     * Returns the caret navigator.
     */
    public CaretNavigator getCaretToolkit() {
        return caretToolkit;
    }

    /**
     * Returns the list of style ranges.
     */
    public com.dallator.xml.core.view.css.range.StyleRangeList getStyleRangeManager() {
        return styleRangeManager;
    }

    /**
     * Returns the transform checker.
     */
    public final com.dallator.xml.core.view.css.transform.TransformChecker getTransformToolkit() {
        return transformToolkit;
    }

    /**
     * Returns the change bar renderer.
     */
    public ChangeBarRenderer getChangeBarManager() {
        return changeBarManager;
    }

    /**
     * Returns the factory for view sequences.
     */
    public ViewSequenceFactory getBoxSequenceProvider() {
        return boxSequenceProvider;
    }

    /**
     * Returns the painter for the box tree.
     */
    public final com.dallator.xml.core.view.css.paint.BoxPainter getTreePainter() {
        return treePainter;
    }

    /**
     * Stores the flag only; it does not trigger any revalidation.
     */
    public void setSynchronousImageLoading(final boolean loadSync) {
        synchronousImageLoading = loadSync;
    }

    /**
     * Returns the value of whether images are loaded synchronously.
     *
     * @return the value of whether images are loaded synchronously.
     */
    public final boolean isSynchronousImageLoading() {
        return synchronousImageLoading;
    }

    /**
     * Return if animation of image is enabled.
     *
     * @return the boolean value if image animation is enabled.
     */
    public final boolean isAnimateImages() {
        return animateImages;
    }

    /**
     * Sets if animation of image is enabled.
     *
     * @param animateImages boolean value if animation of this image is enabled
     * @return the last set value, initial value is <code>false</code>
     */
    public boolean setAnimateImages(final boolean animateImages) {
        // The caller receives the previous value.
        final boolean oldValue = this.animateImages;
        this.animateImages = animateImages;
        return oldValue;
    }

    /**
     * Gets the override color.
     *
     * @return The color to use for the text and line objects.
     */
    public final Color getOverrideColor() {
        return overrideColor;
    }

    /**
     * Sets the override color.
     *
     * @param overrideColor The color to use for the text.
     */
    public final void setOverrideColor(final Color overrideColor) {
        // An equal color, including null replaced by null, is ignored so it causes no relayout.
        if (!GeneralUtils.isEqual(overrideColor, this.overrideColor)) {
            this.overrideColor = overrideColor;
            // A color change forces a restyle and is applied at once through validate.
            revalidate((short) 2);
            validate();
        }
    }

    /**
     * Sets the edit mode manager.
     *
     * @param editModeManager the edit mode manager to use.
     */
    public void setEditModeManager(final WhitespaceChecker editModeManager) {
        // Compared by identity, so setting the same manager again does nothing.
        if (editModeManager != this.editModeManager) {
            this.editModeManager = editModeManager;
            // White space is kept in backward mode whenever an edit mode manager is present.
            whiteSpaceManager.setBackward(editModeManager != null);
            // Before initialization there is no tree to invalidate; the next build picks up the
            // change.
            if (isInitialized()) {
                invalidate((short) 1);
            }
        }
    }

    /**
     * Gets the edit mode manager.
     *
     * @return the edit mode manager in use.
     */
    public WhitespaceChecker getEditModeManager() {
        return editModeManager;
    }

    /**
     * Get the marker listener.
     *
     * @return the marker listener
     */
    public MarkerListener getMarkerListener() {
        return markerListener;
    }

    /**
     * Returns the misspelling marker source, which may be null.
     */
    public final MarkerSource getMisspelledMarkerHandler() {
        return misspelledMarkerHandler;
    }

    /**
     * Replaces the misspelling marker source.
     */
    public void setMisspelledMarkerHandler(final MarkerSource handler) {
        // The old source is always removed from the listener, even when it is null.
        markerListener.removeSource(misspelledMarkerHandler);
        misspelledMarkerHandler = handler;
        // Before initialization the new source is only stored, not registered with the listener.
        if (misspelledMarkerHandler != null && initialized) {
            markerListener.addSource(misspelledMarkerHandler);
        }
    }

    /**
     * Returns if overlay text is visualized or not.
     *
     * @return boolean value if overlay text is visible
     */
    public final boolean isEnableOverlayText() {
        return overlayTextEnabled;
    }

    /**
     * Set overlay text visible if input param is true.
     *
     * @param visible boolean value if overlay text should be visible
     */
    public void setEnableOverlayText(final boolean visible) {
        if (overlayTextEnabled != visible) {
            overlayTextEnabled = visible;
            // Refreshes at level 2, which restyles every box bound to the document node.
            refresh(node, 2);
        }
    }

    /**
     * Returns the visualize soft hyphen flag
     *
     * @return The visualize soft hyphen flag
     */
    public final boolean isVisualiseSoftHyphen() {
        // Returns the same flag as isEnableOverlayText; there is no separate soft hyphen setting.
        return overlayTextEnabled;
    }

    /**
     * Sets the property for showing of table grid.
     *
     * @param showTableGrid boolean value if table grid is shown
     */
    public void setShowTableGrid(final boolean showTableGrid) {
        if (showTableGrid != this.showTableGrid) {
            this.showTableGrid = showTableGrid;
            // Cached positions are dropped before the relayout because the grid can change
            // geometry.
            invalidateComputedPosition(this);
            invalidate((short) 1);
            validate();
        }
    }

    /**
     * Indicates if table grid is shown or not.
     *
     * @return the boolean value if table grid is visible
     */
    public boolean getShowTableGrid() {
        return showTableGrid;
    }

    /**
     * Sets if page boxes should be shown in the PDF document or not.
     *
     * @param showPdfPageBoxes <code>true</code> to visualize page boxes of the PDF document, otherwise
     *                         <code>false</code>.
     */
    public void setShowPDFPageBoxes(final boolean showPdfPageBoxes) {
        if (showPdfPageBoxes != this.showPdfPageBoxes) {
            this.showPdfPageBoxes = showPdfPageBoxes;
            // Only a repaint is needed; layout is not touched.
            repaint();
        }
    }

    /**
     * Indicates if page boxes are shown in the PDF document or not.
     *
     * @return the boolean value if page boxes are visible in the PDF document.
     */
    public boolean getShowPDFPageBoxes() {
        return showPdfPageBoxes;
    }

    /**
     * Gets the anchor enabled mode for this RootView.
     * <p/>
     * The anchor enabled mode defines if anchors (including the processing of corresponding CSS properties) shall be
     * enabled or disabled.
     *
     * @return <code>true</code> if anchors are enabled, <code>false</code> otherwise.
     */
    public boolean isAnchorsEnabled() {
        return anchorsEnabled;
    }

    /**
     * Sets the anchor enabled mode for this RootView.
     * <p/>
     * The anchor enabled mode defines if anchors (including the processing of corresponding CSS properties) shall be
     * enabled or disabled.
     *
     * @param anchorsEnabled <code>true</code> to enable anchors, <code>false</code> to disable anchors.
     */
    public void setAnchorsEnabled(final boolean anchorsEnabled) {
        // Stores the flag only; no relayout is started.
        this.anchorsEnabled = anchorsEnabled;
    }

    /**
     * Sets the target text error string.
     *
     * @param targetTextErrorString the target text error string
     */
    public void setTargetTextErrorString(final String targetTextErrorString) {
        // An equal string is ignored, so there is no revalidation.
        if (!GeneralUtils.isEqual(targetTextErrorString, this.targetTextErrorString)) {
            this.targetTextErrorString = targetTextErrorString;
            revalidate((short) 1);
        }
    }

    /**
     * Returns the target text error string.
     *
     * @return the target text error string.
     */
    public String getTargetTextErrorString() {
        return targetTextErrorString;
    }

    /**
     * Sets the font size multiplier to the new value.
     */
    public void setFontSizeMultiplier(final float fontSizeMultiplier) {
        // Clamped to the range from 0.05 to 10; for example 20 becomes 10 and 0 becomes 0.05.
        final float fontSizeMultiplierValue =
                Math.min(Math.max(fontSizeMultiplier, FONT_SIZE_MULTIPLIER_MIN_VALUE), FONT_SIZE_MULTIPLIER_MAX_VALUE);

        // The clamped value is compared, so an out-of-range request equal to the current bound
        // causes no revalidation.
        if (fontSizeMultiplierValue != this.fontSizeMultiplier) {
            this.fontSizeMultiplier = fontSizeMultiplierValue;
            revalidate((short) 2);
        }
    }

    /**
     * Returns the value of the font size multiplier.
     */
    public float getFontSizeMultiplier() {
        return fontSizeMultiplier;
    }

    /**
     * Sets the line-height to normal value to the new value.
     */
    public void setLineHeightNormalValue(final float lineHeightNormalValue) {
        // Clamped to the range from 1.0 to 1.2; for example 1.5 becomes 1.2.
        final float lineHeightNormalDecisionValue =
                Math.min(Math.max(lineHeightNormalValue, LINE_HEIGHT_NORMAL_VALUE_MIN_VALUE),
                        LINE_HEIGHT_NORMAL_VALUE_MAX_VALUE);

        if (lineHeightNormalDecisionValue != this.lineHeightNormalValue) {
            this.lineHeightNormalValue = lineHeightNormalDecisionValue;
            revalidate((short) 2);
        }
    }

    /**
     * Returns the value of the element-specific line-height value if line-height is set to normal.
     */
    public float getLineHeightNormalValue() {
        return lineHeightNormalValue;
    }

    /**
     * Sets the size of the pages.
     *
     * @param pageSizeMultiplier the factor by which the root page should be resized.
     */
    public void setPageSizeMultiplier(final float pageSizeMultiplier) {
        // No range check or equality test, so every call refreshes all boxes.
        this.pageSizeMultiplier = pageSizeMultiplier;
        refresh(2);
    }

    /**
     * Returns the page size multiplier.
     */
    public float getPageSizeMultiplier() {
        return pageSizeMultiplier;
    }

    /**
     * Returns the actual page size multiplier as defined in the '-ro-scale-content' property of the root element.
     *
     * @return the page size multiplier as float
     */
    public float determinePageSizeMultiplier() {
        // Returns 1 unless the tree is initialized paged media and the root element sets
        // -ro-scale-content.
        float defaultSizeMultiplier = 1f;
        if (isInitialized() && pagedMedia) {
            // The first child is the first page box, and its style reflects the root element.
            final ComputedCSSStyleDeclaration computedStyle = getFirstChild().getComputedStyle();
            final CSSValueImpl pageScaleStyle = (CSSValueImpl) computedStyle.getPropertyCSSValueSimple("-ro-scale-content");
            if (pageScaleStyle != null) {
                if (pageScaleStyle.isLengthOrPercentage()) {
                    // Unit type 2 is read as a percentage. For example 50% gives 1/0.5 = 2, and
                    // the result is clamped to 0.01..10.
                    float factor = pageScaleStyle.getFloatValue((short) 2);
                    // A factor of 0% divides by zero and gives infinity, which the clamp turns
                    // into 10.
                    return Math.min(Math.max(1f / (factor / 100f), 0.01f), 10f);
                } else if (pageScaleStyle.isString()) {
                    final String value = pageScaleStyle.getStringValue();
                    if (value != null && value.equalsIgnoreCase("auto")) {
                        // find the maximum extent of its children and use that as default size
                        return computeMaxChildScale();
                    }
                }
            }
        }
        return defaultSizeMultiplier;
    }

    /**
     * Returns the largest ratio by which the content of any page extends past its border box; it
     * never returns less than 1.
     */
    private float computeMaxChildScale() {
        float scale = 1f;
        Box firstChild;
        Box lastChild;
        Rectangle rect = new Rectangle();
        float bottomWidth;
        float bottomHeight;
        for (firstChild = getFirstChild(); firstChild != null; firstChild = firstChild.getNextSibling()) {
            // Assumes that every child is a PageBox with content; a page whose last content child
            // is null would fail on the next cast.
            lastChild = ((PageBox) firstChild).getLastContentChild();
            Rectangle bounds = ((BoxView) firstChild).getBorderBounds();
            // The rectangle is reset for each page so that no extent carries over from the
            // previous page.
            rect.setBounds(0, 0, 0, 0);
            ((BoxView) lastChild).unionWithBounds(rect);
            // For example, content ending at x=1200 on a page with x=0 and width 800 gives 1.5.
            bottomWidth = (float) ((rect.getMaxX() - bounds.getX()) / bounds.getWidth());
            bottomHeight = (float) ((rect.getMaxY() - bounds.getY()) / bounds.getHeight());
            if (bottomWidth > scale) {
                scale = bottomWidth;
            }
            if (bottomHeight > scale) {
                scale = bottomHeight;
            }
        }
        return scale;
    }

    /**
     * Returns 1 by default or 2 for floor, as set by determineRoundingMode.
     */
    final byte getRoundingMode() {
        return roundingMode;
    }

    /**
     * Collects the rounding mode to use for pixel-compensation.
     */
    private byte determineRoundingMode() {
        // Mode 1 is the default; only the exact value floor of -ro-rounding-mode on the root
        // element selects mode 2.
        byte result = 1;
        final Document document = (Document) getNode();
        final ComputedStyleView view = getCSSStyledDocument();
        if (document != null && view != null) {
            final Element rootElement = document.getDocumentElement();
            if (rootElement != null) {
                // Assumes the style view is an AbstractStyleResolver; any other implementation
                // would throw a ClassCastException.
                final AbstractStyleResolver resolver = (AbstractStyleResolver) view;
                final String mode = resolver.getPropertyValueText(rootElement, "-ro-rounding-mode");
                if (mode != null && mode.equals("floor")) {
                    result = 2;
                }
            }
        }
        return result;
    }

    /**
     * Logs an exception.
     *
     * @param t The exception to log.
     */
    @Override
    public void logException(final Throwable t) {
        // Writes the full stack trace to the log at finer level instead of rethrowing.
        final StringWriter s = new StringWriter();
        t.printStackTrace(new PrintWriter(s));
        logger.finer(s.toString());
    }

    /**
     * Initializes the view tree with the given styled document.
     *
     * @param newStyledDocument The styled document.
     */
    public void init(final ComputedStyleView newStyledDocument) {
        // A second init releases the old tree first, so that setCSSStyledDocument, which is
        // ignored while initialized, takes effect.
        if (initialized) {
            release();
        }
        setCSSStyledDocument(newStyledDocument);
        init();
    }

    /**
     * Initializes the view tree.
     */
    public void init() {
        // Releasing first resets initialized, which the build relies on.
        if (initialized) {
            release();
        }
        if (node != null) {
            // The document node must be a PSVIDocumentImplExt, and the sequence listener assumes
            // the same.
            dOMViewTreeManager.attachDocument((PSVIDocumentImplExt) getNode());
            // The mode is read from the root element's style before any box is laid out.
            roundingMode = determineRoundingMode();
            hyphenator.enable();
            changeDispatcher.onStart();
            if (colorBarPainterData != null) {
                colorBarPainterData.clearColors();
            }
            // While auto updating is off the build is postponed, and validate rebuilds the tree
            // once updating resumes.
            if (!isAutoUpdating()) {
                rebuildAfterAutoUpdate = true;
            } else {
                // intercept layouting exception and write to log.
                try {
                    // Create Formatter
                    createFormatter();
                    // build the complete view tree.
                    buildViewTree();
                    // The root box is attached only after the tree is built and before layout.
                    getViewFactory().attachRootBox();
                    layoutViewTree();
                } // intercept unchecked exceptions and write to log
                catch (Exception x) {
                    // A failed build is only logged; initialized stays false unless layout reached
                    // its end.
                    logException(x);
                } finally {
                    // validate does nothing unless layoutViewTree set initialized.
                    validate();
                    repaint();
                }
            }
        }
    }

    /**
     * Rebuilds the view tree.
     */
    public void rebuildViewTree() {
        // While auto updating is off, the rebuild is recorded and run by validate later.
        if (!isAutoUpdating()) {
            rebuildAfterAutoUpdate = true;
        } else {
            try {
                // An abort prevents the rebuild; the finally block below still validates and
                // repaints.
                if (isAborted()) {
                    return;
                }
                // remove all boxes from the viewRoot, (thus all
                // formatters)
                resetViewTree();
                // build the complete view tree.
                buildViewTree();
                getViewFactory().attachRootBox();
                layoutViewTree();
            }
            // intercept unchecked exceptions and write to log
            catch (Exception x) {
                logException(x);
            } finally {
                validate();
                repaint();
            }
        }
    }

    /**
     * Prepares the managers and state for a fresh build. It must run before layoutViewTree.
     */
    private void buildViewTree() {
        getLog().finest("Building ViewTree");
        // Reports step 0 of 3.
        if (progressMonitor != null) {
            progressMonitor.resize(0, 3);
        }
        // Clears any abort left over from a previous build so that this build can proceed.
        aborted = false;
        resetLayoutCounter();
        // isPagedMedia reads the style document, so one must be set before building.
        pagedMedia = viewRoot.isPagedMedia();
        nodeMap.reindexView(this);
        // Reused across rebuilds; detach clears it so that a new one registers again.
        if (sequenceListener == null) {
            sequenceListener = new SequenceAutoUpdater();
        }
        if (floatCache == null) {
            floatCache = new FloatCache(this);
        }
        // Scope managers are initialized before the target text manager is attached.
        final List scopeManagers = getScopeManagerList();
        for (int i = 0; i < scopeManagers.size(); i++) {
            ((ScopeManager) scopeManagers.get(i)).init();
        }
        // attach the text position manager:
        getTargetTextManager().attach();
        // State 2 requests a full restyle together with layout.
        setLayoutState((short) 2);
        // The listener is added before the font faces are loaded so that it sees each new face.
        fontFaceManager.addListener(fontMatcher.getFamilyRegistry().getListener());
        fontFaceManager.loadFontFaces(cssStyledDocument);
        runningElementManager.attach();
        regionsManager.install();
    }

    /**
     * Styles and lays out the tree, checking for an abort between steps.
     */
    private void layoutViewTree() {
        // early exit if aborted
        if (isAborted()) {
            return;
        }
        if (progressMonitor != null) {
            progressMonitor.resize(1, 3);
        }
        // Set CSS attributes
        buildStyles();
        updateStyle();
        // early exit if aborted
        if (isAborted()) {
            return;
        }
        if (progressMonitor != null) {
            progressMonitor.resize(2, 3);
        }
        // Layout is the longest step; an abort during it leaves the tree uninitialized.
        getCSSLayouter().layoutContent(this);
        // early exit if aborted
        if (isAborted()) {
            return;
        }
        if (progressMonitor != null) {
            progressMonitor.resize(3, 3);
        }
        // Set only after a layout that was not aborted; validate, refresh and getRootSize rely on
        // it.
        initialized = true;
    }

    /**
     * Releases everything tied to the current document. It does nothing on an uninitialized tree,
     * so a tree whose build failed keeps its state.
     */
    public void release() {
        if (isInitialized()) {
            resetViewTree();
            final List scopeManagers = getScopeManagerList();
            for (int i = 0; i < scopeManagers.size(); i++) {
                ((ScopeManager) scopeManagers.get(i)).release();
            }
            targetTextManager.detach();
            markerListener.refreshAll();
            hyphenator.disable();
            fontMatcher.clearCaches();
            changeDispatcher.reset();
            fontFaceManager.clear();
            // This undoes the listener added in buildViewTree, so repeated builds do not stack
            // listeners.
            fontFaceManager.removeListener(fontMatcher.getFamilyRegistry().getListener());
            runningElementManager.detach();
            regionsManager.uninstall();
            // null some variables
            autoUpdating = true;
            // Clearing the style document here allows setCSSStyledDocument to be called again.
            cssStyledDocument = null;
            imagePool.clear();
            boxSize.setBounds(0, 0, 0, 0);
            setLayoutWidth(0);
            formatter = null;
            // The field is cleared directly and then through the setter.
            setFormatter(null);
            setDocumentNode(null);
            // Detaches the DOM only after the node is cleared and its index entries are dropped.
            dOMViewTreeManager.attachDocument(null);
        }
    }

    /**
     * Tears down the boxes but keeps the document and style. It is used before rebuilding and by
     * release.
     */
    private void resetViewTree() {
        // no longer initialized
        initialized = false;
        rebuildAfterAutoUpdate = false;
        // clear out any previously pending notices
        notifyBoxModifiedListenersStart();
        detach();
        notifyBoxModifiedListeners();
        boxListManager.flushPending();
        floatTracker.invalidate();
        floatsCount = 0;
        deferredInvalidates = null;
        // Reset the layouter
        getCSSLayouter().setCurrentBox((BoxView) null);
        // Clear any collected boxes.
        if (pendingBoxes != null) {
            pendingBoxes.clear();
        }
        // erase the map
        nodeMap.clear();
    }

    /**
     * Copies the rendering settings of newView into this root. When replaceCachedResources is true
     * the properties map and image pool are shared; otherwise they are copied.
     */
    public void shareViewRootProperties(final ViewRoot newView, final boolean replaceCachedResources) {
        // Get the logger
        getLog().setLogger(newView.getLog().getLogger());
        // Override settings
        setCssPixelResolution(newView.getCssPixelResolution());
        // The CSS pixel resolution is set first; each setter recomputes oneCorePixel from both
        // resolutions.
        setOutputDeviceResolution(newView.getOutputDeviceResolution());
        setFontRenderContext(newView.getFontRenderContext());
        setTransform(newView.getTransform());
        setAnimateImages(newView.isAnimateImages());
        // These setters clamp again, so values that were already valid pass through unchanged.
        setFontSizeMultiplier(newView.getFontSizeMultiplier());
        setLineHeightNormalValue(newView.getLineHeightNormalValue());
        if (replaceCachedResources) {
            // Share these properties
            properties = newView.properties;
            // The synchronous image loading flag is copied only in the other branch.
            imagePool = newView.getImagePool();
        } else {
            // Create a copy of these properties preserving the existing
            // elements.
            properties = new HashMap(newView.properties);
            // Only the copy branch takes over the synchronous loading flag.
            setSynchronousImageLoading(newView.isSynchronousImageLoading());
            // Keeps this root's own pool and adds the entries of the other pool.
            imagePool.copyFrom(newView.getImagePool());
        }
        // Create a copy of the fontFamilyResolver2
        setFontMapper((com.dallator.xml.core.util.FontFamilyResolver2) newView.getFontMatcher().getFontConfig().clone());
        // The font config is cloned but the family source is shared.
        getFontMatcher().setFamilySource(newView.getFontMatcher().getFamilySource());
        // Share the variant factories and tools:
        setLineBreakIterator(newView.getLineBreakIterator());
        // The line breaker, bidi processor and text layout cache are shared by reference.
        setBidiProcessor(newView.getBidiProcessor());
        getTextToolkit().setLayoutCache(newView.getTextToolkit().getLayoutCache());
        PathFactory shapeFactoryTarget = getShapeFactory();
        PathFactory shapeFactorySource = newView.getShapeFactory();
        // Only the flatness and smoothness are copied; each root keeps its own shape factory.
        shapeFactoryTarget.setFlatness(shapeFactorySource.getFlatness());
        shapeFactoryTarget.setSmoothness(shapeFactorySource.getSmoothness());
        // Share the hyphenation settings
        getHyphenator().setMode(newView.getHyphenator().getMode());
        getHyphenator().setHyphenator(newView.getHyphenator().getHyphenator());
        // Share the stream handler
        setURLStreamHandler(newView.getURLStreamHandler());
        // The fallback list array is shared by reference.
        setFontFallbackEnabled(newView.isFontFallbackEnabled());
        setCustomFontFallbackFamilies(newView.getCustomFontFallbackFamilies());
        setColorConverter(newView.getColorConverter());
    }

    /**
     * Returns if box hierarchy was built.
     *
     * @return the boolean value if box hierarchy was built
     */
    public final boolean isInitialized() {
        return initialized;
    }

    /**
     * Method to abort constructing and layouting. It only sets a volatile flag, so it may be called from another
     * thread.
     */
    public final void abort() {
        // Only sets the volatile flag; the build stops at its next isAborted check.
        aborted = true;
    }

    /**
     * Method to determine if we have been aborted or not.
     *
     * @return <code>true</code> if we've been aborted, else <code>false</code>.
     */
    public final boolean isAborted() {
        return aborted;
    }

    /**
     * Return the exception causing layout to not exist (if any).
     *
     * @return The exception, or <code>null</code> if no exception was set.
     */
    public final DallaTorException getTerminatingException() {
        return terminatingException;
    }

    /**
     * Sets the exception responsible for the failure to layout a document. The viewTree is aborted when this is called.
     * Only the first exception is kept.
     *
     * @param terminatingException The exception stopping the layout.
     */
    public final void setTerminatingException(final DallaTorException terminatingException) {
        // The first exception wins; later calls are ignored and do not abort again.
        if (this.terminatingException == null) {
            this.terminatingException = terminatingException;
            // The argument must not be null on the first call, because toString is called on it.
            logger.finer(terminatingException.toString());
            abort();
        }
    }

    // implementation of ViewCSS

    @Override
    public CSSStyleDeclaration getComputedStyle(final Element elt, final String pseudoElt) {
        // Fails with a NullPointerException when no style document is set, unlike getDocument.
        return cssStyledDocument.getComputedStyle(elt, pseudoElt);
    }

    /**
     * Returns null before a style document is set.
     */
    @Override
    public DocumentView getDocument() {
        if (cssStyledDocument != null) {
            return cssStyledDocument.getDocument();
        }
        return null;
    }

    /**
     * Returns the next layout index.
     *
     * @return the next layout index
     */
    int nextLayoutIndex() {
        // The first call after a reset returns 1.
        return ++layoutCounter;
    }

    /**
     * Resets the layout index
     */
    private void resetLayoutCounter() {
        // Called at the start of every build so that the indices restart at 1.
        layoutCounter = 0;
    }

    /**
     * A null name is ignored, and a null value is stored.
     */
    public void setProperty(final String name, final Object property) {
        if (name != null) {
            properties.put(name, property);
        }
    }

    /**
     * Returns null for a null name or an absent key.
     */
    public Object getProperty(final String name) {
        if (name != null) {
            return properties.get(name);
        }
        return null;
    }

    /**
     * A null name is ignored.
     */
    public void removeProperty(final String name) {
        if (name != null) {
            properties.remove(name);
        }
    }

    /**
     * Sets the font render context.
     */
    public final void setFontRenderContext(final FontRenderContext frc) {
        // Compared by identity; the same context does nothing, while an equal but separate one
        // still invalidates.
        if (frc != fontRenderContext) {
            // A context whose transform contains NaN is rejected and the old one is kept.
            if (AwtUtils.hasNaNTransform(frc)) {
                // ignore render contexts with an unusable transform
                return;
            }
            fontRenderContext = frc;
            textToolkit.setFontRenderContext(frc);
            // The text metrics depend on the context, so a full restyle is requested.
            invalidate((short) 2);
        }
    }

    /**
     * Return the font rendering context.
     */
    public final FontRenderContext getFontRenderContext() {
        return fontRenderContext;
    }

    /**
     * Gets the synthetic font render context.
     *
     * @return the font render context including the transformation
     */
    public final FontRenderContext getPaintFontRenderContext() {
        // Builds a new context on every call, combining the view transform with the hints of the
        // layout context.
        return new FontRenderContext(transform, fontRenderContext.getAntiAliasingHint(),
                fontRenderContext.getFractionalMetricsHint());
    }

    /**
     * Sets transform to be used by the view tree.
     */
    public void setTransform(final AffineTransform transform) {
        // Not checked for equality, so every call invalidates the layout. A null transform is
        // passed on to the toolkits unchanged.
        this.transform = transform;
        getTextToolkit().setTransform(transform);
        getBorderFactory().setTransform(transform);
        // Going through the getter creates the background factory if it does not exist yet.
        getBackgroundFactory().setTransform(transform);
        invalidateComputedPosition(this);
        invalidate((short) 1);
    }

    /**
     * Gets the transform to be used when laying out the tree.
     * Returns null in case none has been set.
     *
     * @return Returns the transform to be used when laying out the tree.
     */
    public AffineTransform getTransform() {
        return transform;
    }

    /**
     * Determine if the document represents printable content
     *
     * @return <code>true</code> if the document represents printable content else <code>false</code>.
     */
    public boolean isPagedMedia() {
        // Throws a NullPointerException when no style document is set.
        return cssStyledDocument.isPrintMedia();
    }

    /**
     * Determines the amount of page boxes being shown in a row.
     *
     * @param pagesPerRow the number of page boxes shown in a row
     */
    public void setDisplayedPagesInRow(final int pagesPerRow) {
        // Zero passes this check even though the message asks for at least 1.
        if (pagesPerRow < 0) {
            throw new IllegalArgumentException("The number of pages displayed in a row needs to be 1 or higher.");
        }
        if (pagesPerRow != displayedPagesInRow) {
            displayedPagesInRow = pagesPerRow;
            if (isInitialized()) {
                invalidate((short) 1);
            }
        }
    }

    /**
     * Gets the number of pages shown in a row.
     *
     * @return The number of pages that should be shown in a row
     */
    public int getDisplayedPagesInRow() {
        return displayedPagesInRow;
    }

    /**
     * Sets the Page Layout Mode, defining if the pages are layed out topdown (pile layout) or left to right (spread
     * layout).
     *
     * @param pileLayout <code>true</code> for pile layout, <code>false</code> for spread layout
     * @see #getDisplayedPagesInRow()
     */
    public void setPileLayout(final boolean pileLayout) {
        // Stores the mode only; no relayout is started.
        this.pileLayout = pileLayout;
    }

    /**
     * @see #setPileLayout(boolean)
     */
    public boolean isPileLayout() {
        return pileLayout;
    }

    /**
     * Sets a flag if pages will be centered in the remaining horizontal space of the view port.
     *
     * @param centered <code>true</code> if the pages should be centered
     */
    public void setCenteredPagesEnabled(final boolean centered) {
        // Stores the flag only; no relayout is started.
        centeredPagesEnabled = centered;
    }

    /**
     * Gets a flag if pages are centered in the remaining horizontal space of the view port.
     * @return <code>true</code> of the pages should be centered
     */
    public boolean isCenteredPagesEnabled() {
        return centeredPagesEnabled;
    }

    /**
     * Returns the progress monitor.
     *
     * @return The progress monitor.
     */
    public SizeAdjustable getProgressMonitor() {
        return progressMonitor;
    }

    /**
     * Sets the progress monitor.
     *
     * @param progressMonitor The progress monitor.
     */
    public void setProgressMonitor(final SizeAdjustable progressMonitor) {
        // Null disables progress reporting.
        this.progressMonitor = progressMonitor;
    }

    /**
     * Returns the font matcher being used.
     *
     * @return the font matcher in action
     */
    public FontManager getFontMatcher() {
        return fontMatcher;
    }

    /**
     * Installs a new font configuration and restyles all boxes.
     */
    public void setFontMapper(final com.dallator.xml.core.util.FontFamilyResolver2 newFontMapper) {
        fontMatcher.setFontConfig(newFontMapper);
        refresh(2);
    }

    /**
     * Returns the set of font faces loaded from the style document.
     */
    public FontFaceSet getFontFaceManager() {
        return fontFaceManager;
    }

    /**
     * Returns the style group registered under the given name.
     */
    public final com.dallator.xml.core.view.css.groups.StyleGroup getBoxGroup(final Object name) {
        return boxListManager.getGroup(name);
    }

    /**
     * Returns the manager of box groups.
     */
    public final com.dallator.xml.core.view.css.groups.GroupManager getBoxListManager() {
        return boxListManager;
    }

    /**
     * Returns the bubble layout module.
     */
    public com.dallator.xml.core.view.css.bubble.BubbleLayout getBubblesModule() {
        return bubbleLayout;
    }

    /**
     * Adds a box to the pending boxes.
     *
     * @param box The box to be added.
     */
    final void addPendingBox(final BlockBox box) {
        // Null boxes are ignored; the list is created on first use.
        if (box != null) {
            if (pendingBoxes == null) {
                pendingBoxes = new ArrayList();
            }
            pendingBoxes.add(box);
        }
    }

    /**
     * Processes pending boxes.
     */
    final void processPendingBoxes() {
        // Boxes are taken from the end, so the last added box is paginated first.
        if (pendingBoxes != null) {
            while (!pendingBoxes.isEmpty()) {
                final Box box = (BlockBox) pendingBoxes.remove(pendingBoxes.size() - 1);
                Box parent;
                // Paginates repeatedly while the box's parent is not a content block. The loop
                // stops when pagination leaves the box without a parent or under the same parent.
                for (BoxView border = (BoxView) box.getParent(); !border.isContentBlock(); border = (BoxView) parent) {
                    paginationToolkit.paginateBox(box);
                    parent = box.getParent();
                    if (parent == null || parent == border) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Check if this box or the viewport contains an absolute coordinate.
     */
    @Override
    public boolean contains(final int x, final int y) {
        // A null viewport is treated as empty.
        return boxSize.contains(x, y) || viewport != null && viewport.contains(x, y);
    }

    /**
     * Check if the given rectangle intersects this box's bounds or the viewport.
     *
     * @param x0     The left bound of the rectangle.
     * @param y0     The top bound of the rectangle.
     * @param width  The width of the rectangle.
     * @param height The height of the rectangle.
     * @return true if the given rectangle intersects the bounds of this box, or the viewport of the initial containing
     *         block.
     */
    @Override
    public boolean intersects(final int x0, final int y0, final int width, final int height) {
        // A null viewport is treated as empty.
        return boxSize.intersects(x0, y0, width, height) || viewport != null
                && viewport.intersects(x0, y0, width, height);
    }

    /**
     * Gets the view factory.
     */
    public final BoxTreeBuilder getViewFactory() {
        // Returns the builder that creates and attaches boxes.
        return viewFactory;
    }

    /**
     * Gets the formatter factory.
     */
    public final VirtualCell getFormatterFactory() {
        // Returns the factory for formatters.
        return formatterFactory;
    }

    /**
     * Set the url stream handler to be used to resolve absolute resources.
     *
     * @param newStreamHandler The URLStreamHandler object used to resolve resources; may be null.
     */
    public void setURLStreamHandler(final URLStreamHandler newStreamHandler) {
        // Null is allowed.
        urlStreamHandler = newStreamHandler;
    }

    /**
     * Get the stream handler instance used to resolve network resources.
     *
     * @return The URLStreamHandler instance used to resolve absolute references.
     */
    public final URLStreamHandler getURLStreamHandler() {
        return urlStreamHandler;
    }

    /**
     * Gets the view style document.
     */
    public final ComputedStyleView getCSSStyledDocument() {
        // Returns null before init and after release.
        return cssStyledDocument;
    }

    /**
     * Sets the view style document. If this object is already initialized, this method has no effect.
     */
    public void setCSSStyledDocument(final ComputedStyleView newCSSStyledDocument) {
        // Ignored while initialized; call release or init with a document to switch documents.
        if (!initialized) {
            cssStyledDocument = newCSSStyledDocument;
            whiteSpaceManager.setStyleResolver(cssStyledDocument);
            // Requires a non-null argument whose document is a NodeImpl.
            setDocumentNode((NodeImpl) cssStyledDocument.getDocument());
        }
    }

    /**
     * Rebinds the node index when the node changes. The old node is dropped from the index before
     * the new node is indexed.
     */
    private final void setDocumentNode(final NodeImpl newNode) {
        if (node == newNode) {
            return;
        }
        if (node != null) {
            nodeMap.onViewChanged(this);
        }
        node = newNode;
        if (newNode != null) {
            nodeMap.reindexView(this);
        }
    }

    /**
     * Get the image cache used for this view.
     *
     * @return The image cache.
     */
    public final com.dallator.xml.core.view.css.raster.ImagePool getImagePool() {
        // After a shareViewRootProperties call with replaceCachedResources set to true, this pool
        // may be shared with another root.
        return imagePool;
    }

    /**
     * Sets the scale (ratio between the core pixel resolution and the css pixel resolution) to make the content
     * shrink-to-fit. The view must be initialized.
     */
    public void setCssPixelResolutionShrinkToFit() {
        // A laid-out tree is needed because the scale is measured from page content.
        if (!initialized) {
            throw new IllegalStateException("ViewRoot must be initialized to compute the shrink to fit pixel " +
                    "resolution.");
        }
        float maxDeviation = computeMaxChildScale();
        // For example 96 × 1.5 gives 144, so a larger CSS pixel resolution shrinks the content.
        setCssPixelResolution(Math.round(getCssPixelResolution() * maxDeviation));
    }

    /**
     * Sets CSS pixel resolution for devices and units used with the CSS.
     */
    public void setCssPixelResolution(final int newCssPixelResolution) {
        if (newCssPixelResolution != cssPixelResolution) {
            // Zero would make the conversion factor infinite; the cast then turns it into
            // Integer.MAX_VALUE.
            cssPixelResolution = newCssPixelResolution;
            // Never less than 1 device pixel. For example, 96 dpi output at 96 CSS pixels gives 1,
            // and 300 dpi gives 3.
            oneCorePixel = Math.max(1, (int) getCorePixel(1f));
            revalidate((short) 2);
        }
    }

    /**
     * Get the CSS pixel resolution being used.
     *
     * @return The CSS pixel resolution being used.
     */
    public int getCssPixelResolution() {
        return cssPixelResolution;
    }

    /**
     * Sets the output device resolution.
     *
     * @param newOutputDeviceResolution The output device resolution.
     */
    public void setOutputDeviceResolution(final int newOutputDeviceResolution) {
        if (newOutputDeviceResolution != outputDeviceResolution) {
            outputDeviceResolution = newOutputDeviceResolution;
            // The cached device pixel length is recomputed whenever either resolution changes.
            oneCorePixel = Math.max(1, (int) getCorePixel(1f));
            revalidate((short) 2);
        }
    }

    /**
     * Get the output device resolution.
     *
     * @return the output device resolution
     */
    public int getOutputDeviceResolution() {
        return outputDeviceResolution;
    }

    /**
     * Device pixels per CSS pixel. For example, 300 / 96 is about 3.125.
     */
    public final float getPixelConversionFactor() {
        return (float) outputDeviceResolution / cssPixelResolution;
    }

    /**
     * Converts a CSS length to device pixels.
     */
    public final float getCorePixel(final float length) {
        return length * getPixelConversionFactor();
    }

    /**
     * Converts a device pixel length to CSS pixels.
     */
    public final float getCssPixel(final float length) {
        return length / getPixelConversionFactor();
    }

    /**
     * Returns the cached device pixel length of one CSS pixel.
     */
    public int getOneCorePixel() {
        return oneCorePixel;
    }

    /**
     * Gets a core point (document coordinates) from a css point.
     */
    public Point getCorePoint(final Point point) {
        if (point != null) {
            // Each coordinate is rounded on its own; null gives null.
            return new Point(Math.round(getCorePixel(point.x)), Math.round(getCorePixel(point.y)));
        }
        return null;
    }

    /**
     * Gets a css point from a core point (document coordinates).
     */
    public Point getCssPoint(final Point point) {
        if (point != null) {
            // Each coordinate is rounded on its own; null gives null.
            return new Point(Math.round(getCssPixel(point.x)), Math.round(getCssPixel(point.y)));
        }
        return null;
    }

    /**
     * Gets a core dimension (document coordinates) from a css dimension.
     */
    public Dimension getCoreDimension(final Dimension dimension) {
        if (dimension != null) {
            // Each side is rounded on its own; null gives null.
            return new Dimension(Math.round(getCorePixel(dimension.width)),
                    Math.round(getCorePixel(dimension.height)));
        }
        return null;
    }

    /**
     * Gets a css dimension from a core dimension (document coordinates).
     */
    public Dimension getCssDimension(final Dimension dimension) {
        if (dimension != null) {
            // Each side is rounded on its own; null gives null.
            return new Dimension(Math.round(getCssPixel(dimension.width)),
                    Math.round(getCssPixel(dimension.height)));
        }
        return null;
    }

    /**
     * Get a core rectangle (document coordinates) from a css rectangle.
     */
    public Rectangle getCoreRectangle(final Rectangle rectangle) {
        if (rectangle != null) {
            // Each field is rounded on its own, so the right edge can differ by one from the
            // converted edge.
            return new Rectangle(Math.round(getCorePixel(rectangle.x)),
                    Math.round(getCorePixel(rectangle.y)),
                    Math.round(getCorePixel(rectangle.width)),
                    Math.round(getCorePixel(rectangle.height))
            );
        }
        return null;
    }

    /**
     * Get a css rectangle from a core rectangle (document coordinates).
     */
    public Rectangle getCssRectangle(final Rectangle rectangle) {
        if (rectangle != null) {
            // Each field is rounded on its own; null gives null.
            return new Rectangle(Math.round(getCssPixel(rectangle.x)),
                    Math.round(getCssPixel(rectangle.y)),
                    Math.round(getCssPixel(rectangle.width)),
                    Math.round(getCssPixel(rectangle.height))
            );
        }
        return null;
    }

    /**
     * Gets the size of the root box after validating, or an empty size if not initialized.
     */
    Dimension getRootSize() {
        // Validates first so that the size reflects any pending layout.
        if (initialized) {
            validate();
            return boxSize.getSize();
        }
        return new Dimension(0, 0);
    }

    /**
     * Creates a character iterator over the view's character sequence.
     */
    public com.dallator.xml.core.view.css.text.ViewCharacterIterator getViewCharacterIterator() {
        // Creates a new iterator on every call.
        return new com.dallator.xml.core.view.css.text.ViewCharacterIterator(getViewCharSequence());
    }

    /**
     * Gets the area of the initial containing block.
     */
    public final Rectangle getInitialContainingBlock() {
        // Returns the live rectangle, so callers should not change it.
        return initialContainingBlock;
    }

    /**
     * The root always counts as a real box.
     */
    @Override
    public boolean isAnonymous() {
        return false;
    }

    /**
     * The root is box view type 0.
     */
    @Override
    public short getBoxViewType() {
        return 0;
    }

    /**
     * The root is styled with the initial style.
     */
    @Override
    ComputedCSSStyleDeclaration getDefaultComputedStyle() {
        return ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE;
    }

    /**
     * Null selects the margin box size as the canvas size.
     */
    public void setCanvasSize(final Dimension size) {
        if (!GeneralUtils.isEqual(size, canvasSize)) {
            canvasSize = size;
            repaint();
        }
    }

    /**
     * Returns null when the canvas follows the margin box.
     */
    public Dimension getCanvasSize() {
        return canvasSize;
    }

    /**
     * Returns a shared rectangle that is resized on every call.
     */
    public final Rectangle getCanvasRectangle() {
        if (canvasSize != null) {
            canvasRectangle.setSize(canvasSize.width, canvasSize.height);
        } else {
            canvasRectangle.setSize(getMarginBoxWidth(), getMarginBoxHeight());
        }
        return canvasRectangle;
    }

    /**
     * Recomputes the canvas element from the current boxes.
     */
    public final void updateCanvasElement() {
        canvasElement = findCanvasElement();
    }

    /**
     * Returns null until updateCanvasElement finds a box.
     */
    public final BoxView getCanvasElement() {
        return canvasElement;
    }

    /**
     * Returns the first box bound to a node, or the html element's body when the html box has no
     * background.
     */
    private BoxView findCanvasElement() {
        final UnboundedBoxView root = getContinuousBox();
        if (root == null) {
            return null;
        }
        // search the first box bound to a node
        Box check;
        // Skips anonymous leading boxes, which have no node.
        for (check = root.getFirstChild(); check != null && check.node == null; check = check.nextSiblingBox) {
        }
        if (check != null) {
            final BoxView rootBox = (BoxView) check;
            // the root box is the canvas element unless it is a plain html element
            if (!ArrowPainter.isTransparent(rootBox.getBackgroundColor())
                    || rootBox.hasBackgroundImage() || !check.node.getNodeName().equalsIgnoreCase("html")) {
                return (BoxView) check;
            }
            // otherwise use the body element
            for (Box child = check.firstChildBox; child != null; child = child.nextSiblingBox) {
                if (child.node != null && child.node.getNodeName().equalsIgnoreCase("body")) {
                    return (BoxView) child;
                }
            }
        }
        return null;
    }

    /**
     * Stores the reference without copying it and without starting a relayout.
     */
    public void setViewport(final Rectangle vp) {
        if (!GeneralUtils.isEqual(vp, viewport)) {
            viewport = vp;
        }
    }

    /**
     * Returns the stored reference, which may be null.
     */
    public Rectangle getViewport() {
        return viewport;
    }

    /**
     * Stores the reference, resizes the initial containing block, and lays out again.
     */
    public void setLayoutSize(final Dimension layoutSize) {
        if (!GeneralUtils.isEqual(layoutSize, this.layoutSize)) {
            this.layoutSize = layoutSize;
            invalidate((short) 1);
            // Null shrinks the initial containing block to zero.
            if (this.layoutSize != null) {
                initialContainingBlock.setSize(this.layoutSize.width, this.layoutSize.height);
            } else {
                initialContainingBlock.setSize(0, 0);
            }
        }
    }

    /**
     * Returns the stored reference, which may be null.
     */
    public Dimension getLayoutSize() {
        return layoutSize;
    }

    /**
     * The root has no box style of its own to update.
     */
    @Override
    public void updateBoxStyle() {
    }

    /**
     * Creates the layouter on first use.
     */
    public ContainerStack getCSSLayouter() {
        if (cssLayouter == null) {
            cssLayouter = new ContainerStack();
        }
        return cssLayouter;
    }

    /**
     * Returns whether invalidate() calls made inside page context are recorded for later processing.
     */
    public boolean isPermitDeferrence() {
        return permitDeferrence;
    }

    /**
     * Sets whether invalidate() calls made inside page context are recorded for later processing.
     */
    public void setPermitDeferrence(final boolean permitDeferrence) {
        this.permitDeferrence = permitDeferrence;
    }

    /**
     * Returns the live map of scope managers.
     */
    public Map getScopeManagerMap() {
        return scopeManagerMap;
    }

    /**
     * Sets or clears the request to rebuild the tree on the next validation.
     */
    public void setRebuildViewAfterAutoUpdate(final boolean rebuildAfterAutoUpdate) {
        this.rebuildAfterAutoUpdate = rebuildAfterAutoUpdate;
    }

    /**
     * Allow a box to be included in the repainting range.
     *
     * @param totalRepaintRect The rectangle of the repaint region to be (possibly) updated.
     */
    @Override
    public void unionWithMarginRectangle(final Rectangle totalRepaintRect) {
        // include all children
        for (BoxView currentChildBox = (BoxView) firstChildBox; currentChildBox != null; currentChildBox =
                (BoxView) currentChildBox.getNextSibling()) {
            // The union is clipped only after every child has been added.
            currentChildBox.unionWithMarginRectangle(totalRepaintRect);
        }
        // clip negative coordinates to the origin
        if (totalRepaintRect.x < 0) {
            // The width is reduced by the overhang. For example, x=-5 with width 20 becomes x=0
            // with width 15.
            totalRepaintRect.width = totalRepaintRect.width + totalRepaintRect.x;
            totalRepaintRect.x = 0;
        }
        if (totalRepaintRect.y < 0) {
            totalRepaintRect.height = totalRepaintRect.height + totalRepaintRect.y;
            totalRepaintRect.y = 0;
        }
    }

    /**
     * Increase the number of floats in document by one
     */
    void incrementFloatsCount() {
        // Paired with decrementFloatsCount; resetViewTree sets the count back to zero.
        floatsCount++;
    }

    /**
     * Decrease the number of floats in document by one
     */
    void decrementFloatsCount() {
        // No bound is checked, so unbalanced calls can make the count negative.
        floatsCount--;
    }

    /**
     * The root is not part of the normal flow.
     */
    @Override
    public boolean isNormalFlow() {
        return false;
    }

    /**
     * The root never floats.
     */
    @Override
    public short getFloatType(final boolean horizontally) {
        return 0;
    }

    /**
     * Turning updating back on validates at once and runs any postponed rebuild. The previous
     * value is returned.
     */
    public boolean setAutoUpdate(final boolean autoUpdating) {
        final boolean oldValue = this.autoUpdating;
        if (this.autoUpdating != autoUpdating) {
            this.autoUpdating = autoUpdating;
            if (this.autoUpdating) {
                validate();
            }
        }
        return oldValue;
    }

    /**
     * Returns whether changes are applied at once.
     */
    public final boolean isAutoUpdating() {
        return autoUpdating;
    }

    /**
     * During page layout the invalidation is recorded and applied later in
     * processDeferredInvalidates.
     */
    @Override
    public void invalidate(final short newState) {
        if (getCSSLayouter().isInPageContext()) {
            deferInvalidate(this, newState);
        }
        else {
            applyLayoutState(newState);
        }
    }

    /**
     * State 2 spreads to the whole subtree before the root takes the state.
     */
    @Override
    void applyLayoutState(final short newState) {
        if (newState == 2) {
            // propagate layout state on all children and the subtree
            setLayoutStateInSubtree((short) 2);
        }
        setLayoutState(newState);
    }

    /**
     * Does nothing before initialization or while auto updating is off.
     */
    @Override
    public void validate() {
        if (isInitialized() && isAutoUpdating()) {
            if (rebuildAfterAutoUpdate) {
                rebuildViewTree();
            }
            else {
                validateInternal();
            }
        }
    }

    /**
     * Runs one layout pass unless layout is already running.
     */
    public void validateInternal() {
        if (!getCSSLayouter().isInPageContext()) {
            // A call during column layout returns quietly, which prevents reentry.
            if (!getCSSLayouter().isInColumnContext()) {
                if (rebuildAfterAutoUpdate) {
                    rebuildViewTree();
                }
                else {
                    // The column context flag acts as a reentry guard; the finally block always
                    // clears it.
                    getCSSLayouter().setInColumnContext(true);
                    try {
                        // Deferred invalidates are applied before layout so that layout sees them.
                        processDeferredInvalidates();
                        buildStyles();

                        switch (getLayoutState()) {
                            // State 1 lays out again without restyling.
                            case 1:
                                getCSSLayouter().layoutContent(this);
                                repaint();
                                break;
                            // State 2 restyles and then lays out.
                            case 2:
                                updateStyle();
                                getCSSLayouter().layoutContent(this);
                                repaint();
                                break;
                            default:
                                break;
                        }
                    } finally {
                        getCSSLayouter().setInColumnContext(false);
                    }
                }
            }
        } else {
            logger.finer("Invalid validation call from inside layout...");
        }
    }

    /**
     * Records a layout state for a box, to be applied when the deferred invalidates are processed.
     */
    public void deferInvalidate(final Box target, final short state) {
        // Only invalidations that raise a box's state may be deferred; the root is exempt.
        assert target.getLayoutState() < state || target.isViewRoot();
        // When deferral is switched off, the request is dropped, not applied.
        if (permitDeferrence) {
            Short deferState;
            if (deferredInvalidates == null) {
                // Weak keys mean that a box collected before processing drops its pending state.
                deferredInvalidates = new WeakHashMap();
                deferState = null;
            } else {
                deferState = (Short) deferredInvalidates.get(target);
            }
            // When a box already has an entry, the larger state is kept.
            if (deferState == null || deferState.shortValue() < state) {
                // Uses the shared boxed Short for the state, so state must be a valid index into
                // SHORT_VALUES.
                deferredInvalidates.put(target, com.dallator.xml.core.view.ViewConstants.SHORT_VALUES[state]);
            }
        }
    }

    /**
     * Returns whether deferred invalidates are pending.
     */
    public final boolean hasDeferredInvalidates() {
            // Is false when no map exists or the map is empty.
            return deferredInvalidates != null && !deferredInvalidates.isEmpty();
    }

    /**
     * Applies every recorded state and then empties the map. It must not be called during page
     * layout.
     */
    public void processDeferredInvalidates() {
        assert !getCSSLayouter().isInPageContext();
        if (hasDeferredInvalidates()) {
            for (Iterator iterator = deferredInvalidates.entrySet().iterator(); iterator.hasNext(); ) {
                final Map.Entry entry = (Map.Entry) iterator.next();
                final Box target = (Box) entry.getKey();
                final short state = ((Short) entry.getValue()).shortValue();
                // Skips boxes already at that state or later, and boxes no longer attached to a
                // root.
                if (target.getLayoutState() < state && target.viewRoot != null) {
                    target.applyLayoutState(state);
                }
            }
            // reset the now applied restrictions
            deferredInvalidates.clear();
        }
    }

    /**
     * Registers a listener for box modification notices.
     */
    public final void addBoxModifiedListener(final CssNodeListener l) {
        changeDispatcher.addListener(l);
    }

    /**
     * Removes a box modification listener.
     */
    public final void removeBoxModifiedListener(final CssNodeListener l) {
        changeDispatcher.removeListener(l);
    }

    /**
     * Registers a handler for the given event token.
     */
    public final void addViewEventListener(final int token,
                                           final CssChangeListener handler) {
        changeDispatcher.addHandler(token, handler);
    }

    /**
     * Removes a handler for the given event token.
     */
    public final void removeViewEventListener(final int token,
                                              final CssChangeListener handler) {
        changeDispatcher.removeHandler(token, handler);
    }

    /**
     * Registers a handler for the token that is limited to the given box extent.
     */
    public final void addViewEventListener(final int token,
                                           final CssChangeListener handler,
                                           final Box extent) {
        changeDispatcher.addScopedHandler(token, handler, extent);
    }

    /**
     * Removes a handler that was limited to the given box extent.
     */
    public final void removeViewEventListener(final int token,
                                              final CssChangeListener handler,
                                              final Box extent) {
        changeDispatcher.removeScopedHandler(token, handler, extent);
    }

    /**
     * Queues an insertion notice; it is delivered on flush.
     */
    final void notifyBoxInserted(final Box box) {
        changeDispatcher.queueInsert(box);
    }

    /**
     * Queues a change notice; it is delivered on flush.
     */
    final void notifyBoxChanged(final Box box) {
        changeDispatcher.queueChange(box);
    }

    /**
     * Queues an update notice; it is delivered on flush.
     */
    final void notifyBoxUpdated(final Box box) {
        changeDispatcher.queueUpdate(box);
    }

    /**
     * Group membership is cleared before the notice, so listeners no longer find the box in a
     * group.
     */
    final void notifyBoxRemoved(final Box box) {
        // clear any group membership of the box
        viewRoot.getBoxListManager().clearMembership(box);
        // the notify event itself
        changeDispatcher.queueRemove(box);
    }

    /**
     * Opens a dispatch around a batch of notices.
     */
    public final void notifyBoxModifiedListenersStart() {
        changeDispatcher.dispatchBegin(this);
    }

    /**
     * Flushes the queued box notifications.
     */
    public final void notifyBoxModifiedListeners() {
        // Delivers the queued notices.
        changeDispatcher.flush();
    }

    /**
     * Closes the dispatch that notifyBoxModifiedListenersStart opened.
     */
    public final void notifyBoxModifiedListenersEnd() {
        changeDispatcher.dispatchEnd(this);
    }

    /**
     * Returns the float tracker, not the FloatCache field.
     */
    public final FloatTracker getFloatCache() {
        return floatTracker;
    }

    /**
     * Returns the counter kept by incrementFloatsCount and decrementFloatsCount.
     */
    public final int getFloatsInDocument() {
        return floatsCount;
    }

    /**
     * True when at least one float is counted.
     */
    public final boolean hasFloats() {
        return floatsCount > 0;
    }

    /**
     * Refreshes from the document node.
     */
    public void refresh(final int level) {
        refresh(node, level);
    }

    /**
     * Refreshes the view tree for the given node.
     *
     * @param n The node to refresh.
     */
    public void refresh(final Node n, final int level) {
        // Does nothing before initialization. Level 0 restyles, 2 restyles the bound boxes, 3 lays
        // out whole subtrees, 4 only validates, and any other level reinserts the boxes.
        if (isInitialized()) {
            switch (level) {
                case 0:
                    // Update this node's styling information and update the children.
                    cssStyledDocument.refreshTree(n);
                    break;

                case 2:
                    refreshBoxes(n, (short) 2, false);
                    break;

                case 3:
                    refreshBoxes(n, (short) 1, true);
                    break;

                case 4:
                    break;

                default:
                    reinsertNodes(n);
                    break;

            }
            validate();
        }
    }

    /**
     * Notifies all attached boxes with the given layout state.
     *
     * @param n              the root node for fetching the attached boxes
     * @param newState       the state to be set
     * @param applyInSubtree <code>true</code> if the state is to be applied on the subtree of the notified boxes
     */
    private void refreshBoxes(final Node n, final short newState, final boolean applyInSubtree) {
        // Goes from the last box to the first.
        final List boxes = findBoxViewNodes(n);
        if (boxes != null && !boxes.isEmpty()) {
            // Boxes are visited in reverse order.
            for (int counter = boxes.size() - 1; counter >= 0; counter--) {
                final Box box = (Box) boxes.get(counter);
                if (applyInSubtree) {
                    // For level 3 the state is set in the subtree first, then the box itself is
                    // invalidated.
                    box.setLayoutStateInSubtree(newState);
                }
                box.invalidate(newState);
            }
        }
    }

    /**
     * Reinserts a subtree defined by the given node. This is done by locating and detaching all bound boxes for the
     * given node and inserting the node on the least located box's parent.
     *
     * @param n The Node
     */
    private void reinsertNodes(final Node n) {
        // Detaches all boxes of the node and rebuilds from the parent that compareTo ranks
        // smallest.
        final List boxes = findBoxViewNodes(n);
        if (boxes != null && !boxes.isEmpty()) {
            Box leastCommonParent = null;
            for (int counter = boxes.size() - 1; counter >= 0; counter--) {
                final Box box = (Box) boxes.get(counter);
                final Box commonParent = box.getParent();
                // compareTo decides which parent is kept; the smallest one wins.
                if (leastCommonParent == null || leastCommonParent.compareTo(commonParent) > 0) {
                    leastCommonParent = commonParent;
                }
                // The root and boxes that are already detached are left in place.
                if (!box.isViewRoot() && box.getParent() != null) {
                    box.detach();
                }
            }
            // When no usable parent is found, or the parent is the root, the whole tree is
            // rebuilt.
            if (leastCommonParent == null || leastCommonParent.isViewRoot()) {
                rebuildViewTree();
            } else {
                ((BoxView) leastCommonParent).insertNodeAndAdjustFormatter(n);
            }
        }
    }

    /**
     * Finds the first box bound to the given node.
     *
     * @param n The node.
     * @return The first box, or <code>null</code> if there are no boxes for the node.
     */
    public final Box findBoxViewNode(final Node n) {
        // Returns the first indexed box, or null when the index returns null.
        final List boxes = findBoxViewNodes(n);
        if (boxes != null) {
            // An empty non-null list would throw here.
            return (Box) boxes.get(0);
        }
        return null;
    }

    /**
     * Finds all boxes bound to the given node.
     *
     * @param n The node.
     * @return The boxes of the node.
     */
    public final List findBoxViewNodes(final Node n) {
        // Returns the index's list for the node, which may be null.
        return nodeMap.getBoxes(n);
    }

    /**
     * Find an arbitrary box lying below a given point on the screen.
     *
     * @param tx1 The x location of the point.
     * @param ty1 The y location of the point.
     * @return The box found; may be null.
     */
    public final Box findBoxViewNode(final int tx1, final int ty1) {
        // Returns null when no box lies at the point.
        return boxAreaIndex.findBoxAt(tx1, ty1);
    }

    /**
     * Collects all boxes below a given point.
     *
     * @param x The X position.
     * @param y The Y position.
     * @return A list of all boxes that have been fetched from the specified position.
     */
    public final List findBoxViewNodes(final int x, final int y) {
        // Passes no target collection and casts the result to a List.
        return (List) boxAreaIndex.collectBoxesAt(x, y, null);
    }

    /**
     * Collects all boxes intersecting the given rectangle.
     *
     * @param x      The X position.
     * @param y      The Y position.
     * @param width  The Width.
     * @param height The Height.
     * @param target The collection to add the boxes to.
     * @return A collection of all boxes that have been fetched from the specified area.
     */
    public final Collection findBoxViewNodes(final int x, final int y, final int width, final int height,
                                             final Collection target) {
        // Adds the boxes to the target collection and returns it.
        return boxAreaIndex.collectBoxesIntersecting(x, y, width, height, target);
    }

    /**
     * Returns the number of pages.
     *
     * @return The int for the total page count.
     */
    public final int getPageCount() {
        // Each child of the root is a page in paged media; otherwise a laid-out document counts as
        // one page.
        if (pagedMedia) {
            return getChildCount();
        }
        if (isInitialized()) {
            return 1;
        }
        return 0;
    }

    /**
     * The view root provides no child box list.
     *
     * @return <code>null</code>.
     */
    @Override
    protected List getChildBoxes(short flags) {
        // The root exposes no child list through this call.
        return null;
    }

    /**
     * Get the page box of the specified page.
     *
     * @param index The page index.
     * @return The page box represening the specified page.
     */
    public PageBox getPage(final int index) {
        // Returns null for continuous media.
        if (pagedMedia) {
            return (PageBox) getChild(index);
        }
        return null;
    }

    /**
     * Gets the total page count from the counter manager, or 0 if there is no counter manager.
     *
     * @return The total page count or 0.
     */
    public final int getTotalPages() {
        // Returns 0 when the Counter manager has been removed.
        final CounterManager manager = (CounterManager) scopeManagerMap.get("Counter");
        return manager != null ? manager.getTotalPagesCounter() : 0;
    }

    /**
     * Sets the painter.
     *
     * @param painter The painter for this view tree.
     */
    public void setPainter(final ArrowPainter painter) {
        // The border painter draws with the same painter.
        this.painter = painter;
        borderFactory.setCanvas(painter);
    }

    /**
     * Gets the painter currently being used.
     */
    public final ArrowPainter getPainter() {
        return painter;
    }

    /**
     * Sets the shape factory.
     *
     * @param factory The outline factory which has to be used to create outlines for border and background painters.
     */
    public void setShapeFactory(final PathFactory factory) {
        // The border painter uses the same path factory.
        shapeFactory = factory;
        borderFactory.setPathFactory(factory);
    }

    /**
     * Gets the shape factory currently being used.
     *
     * @return the path factory in action
     */
    public final PathFactory getShapeFactory() {
        return shapeFactory;
    }

    /**
     * Specifies which color converter is to be used.
     *
     * @param converter The ColorConverter.
     */
    public void setColorConverter(final ColorConverter converter) {
        // getColorBarPainterData dereferences it, so it must not be null when that method is
        // called.
        colorConverter = converter;
    }

    /**
     * Gets the color converter.
     */
    public final ColorConverter getColorConverter() {
        return colorConverter;
    }

    /**
     * Gets the image factory, creating it on first use.
     *
     * @return the image factory in action
     */
    public final com.dallator.xml.core.view.css.raster.ImageFactory getImageFactory() {
        // Created on first use.
        if (imageFactory == null) {
            imageFactory = new com.dallator.xml.core.view.css.raster.ImageFactory(this);
        }
        return imageFactory;
    }

    /**
     * Gets the border factory currently being used.
     *
     * @return the border factory in action
     */
    public final com.dallator.xml.core.view.css.border.BorderPainter getBorderFactory() {
        // Returns the painter that draws borders.
        return borderFactory;
    }

    /**
     * Gets the background factory, creating it on first use.
     *
     * @return the background factory in action
     */
    public final com.dallator.xml.core.view.css.border.BackgroundFactory getBackgroundFactory() {
        // Created on first use.
        if (backgroundFactory == null) {
            backgroundFactory = new com.dallator.xml.core.view.css.border.BackgroundFactory();
        }
        return backgroundFactory;
    }

    /**
     * Gets the textToolkit to use to format text.
     *
     * @return the text toolkit
     */
    public final com.dallator.xml.core.view.css.decoration.DecorationSettings getTextToolkit() {
        // Returns the text and decoration settings.
        return textToolkit;
    }

    /**
     * Gets the line break iterator to use while laying out text. If none have been specified, a default line break
     * iterator is used.
     */
    public final BreakIterator getLineBreakIterator() {
        // A default line iterator is created on first use.
        if (lineBreakIterator == null) {
            lineBreakIterator = BreakIteratorFactory.getLineIterator();
        }
        return lineBreakIterator;
    }

    /**
     * Sets the line break iterator to use while laying out text.
     */
    public void setLineBreakIterator(final BreakIterator newLineBreakIterator) {
        // Null makes the getter create the default iterator again.
        lineBreakIterator = newLineBreakIterator;
    }

    /**
     * Returns the BidiBase instance used for Bidi layouting.
     */
    public com.dallator.util.bidi.BidiBase getBidiProcessor() {
        // Returns null unless a processor has been set.
        return bidiProcessor;
    }

    /**
     * Allows to set a BidiBase instance to be used for Bidi layouting.
     */
    public void setBidiProcessor(final com.dallator.util.bidi.BidiBase bidiProcessor) {
        // Null is allowed.
        this.bidiProcessor = bidiProcessor;
    }

    /**
     * Get the instance of the view info retriever for this viewRoot.
     *
     * @return The viewInfoRetriever instance
     */
    public ViewInfoRetriever getViewInfoRetriever() {
        // Returns the retriever for this root.
        return viewInfoRetriever;
    }

    /**
     * Gets the counter manager.
     *
     * @return The counter manager.
     */
    public CounterManager getCounterManager() {
        // Returns null after the Counter manager is removed.
        return (CounterManager) scopeManagerMap.get("Counter");
    }

    /**
     * Gets the named string manager.
     *
     * @return The named string manager.
     */
    public NamedStringManager getNamedStringManager() {
        // Returns null after the NamedString manager is removed.
        return (NamedStringManager) scopeManagerMap.get("NamedString");
    }

    /**
     * Return a scope manager by specifying its name.
     *
     * @param name The scope name
     * @return The scope manager or <code>null</code> if no scope manager for that name exists.
     */
    public ScopeManager getScopeManager(final String name) {
        // Returns null for unknown names.
        return (ScopeManager) scopeManagerMap.get(name);
    }

    /**
     * Get the target text manager.
     *
     * @return The target text manager.
     */
    public final com.dallator.xml.core.view.css.targets.TargetManager getTargetTextManager() {
        // Returns the target text manager.
        return targetTextManager;
    }

    /**
     * Returns the resolver for running elements.
     */
    public com.dallator.xml.core.view.css.running.RunningElementResolver getRunningElementManager() {
        return runningElementManager;
    }

    /**
     * @return The flow manager
     */
    public com.dallator.xml.core.view.css.flow.FlowManager getRegionsManager() {
        // Returns the flow manager.
        return regionsManager;
    }

    /**
     * Gets the view root wrapper.
     *
     * @return The view root wrapper.
     */
    public InnerXHTMLReplacedElement getViewRootWrapper() {
        // Returns null unless this root was created with the wrapper constructor.
        return viewRootWrapper;
    }

    /**
     * Returns the tag creator.
     *
     * @return the tag creator
     */
    public ContentPainter getTagCreator() {
        // Returns null unless a tag creator has been set.
        return tagCreator;
    }

    /**
     * Sets the tag creator.
     *
     * @param tagCreator the tag creator
     */
    public void setTagCreator(final ContentPainter tagCreator) {
        // Null is allowed.
        this.tagCreator = tagCreator;
    }

    /**
     * Returns information which can be used to paint color bars.
     *
     * @return ColorPalette instance or <code>null</code> if the color converter uses a palette in a non-default mode
     */
    public ColorPalette getColorBarPainterData() {
        // A palette in a non-default mode suppresses color bars.
        if (colorConverter.isUsingPalette() && colorConverter.getMode() != ColorConverter.MODE_DEFAULT) {
            return null;
        }
        if (colorBarPainterData == null) {
            colorBarPainterData = new ColorPalette(this);
        }
        // Colors are loaded lazily and loaded again after init clears them.
        if (!colorBarPainterData.hasColors()) {
            colorBarPainterData.loadColors();
        }
        return colorBarPainterData;
    }

    /**
     * Off by default.
     */
    private boolean fontFallbackEnabled = false;

    /**
     * Gets the value of the flag whether font fallback is enabled.
     *
     * @return <code>true</code> or <code>false</code>.
     */
    public boolean isFontFallbackEnabled() {
        // Returns whether font fallback is on.
        return fontFallbackEnabled;
    }

    /**
     * Sets the value of the flag whether font fallback is enabled.
     *
     * @param fontFallbackEnabled the value of the flag whether font fallback is enabled.
     */
    public void setFontFallbackEnabled(final boolean fontFallbackEnabled) {
        // Stores the flag only; no relayout is started.
        this.fontFallbackEnabled = fontFallbackEnabled;
    }

    /**
     * Specifies the custom defined list of font families, that are used as fall back method when font fallback is
     * activated.
     *
     * @return The custom defined list of font families or <code>null</code> if no list is specified.
     */
    public String[] getCustomFontFallbackFamilies() {
        // Returns the array as it was stored, or null.
        return customFontFallbackFamilies;
    }

    /**
     * Specifies a custom defined list of font families, that are used as fall back method when font fallback is
     * activated.
     *
     * @param customFontFallbackFamilies The custom defined list of font families.
     */
    public void setCustomFontFallbackFamilies(final String[] customFontFallbackFamilies) {
        // Stores the array reference without copying it.
        this.customFontFallbackFamilies = customFontFallbackFamilies;
    }

    /**
     * Returns the custom defined CSS renderer instance.
     *
     * @return the custom defined CSS renderer instance or <code>null</code> if no custom CSS renderer is set.
     */
    public CSSRenderer getCSSRenderer() {
        // Returns null unless a renderer has been set.
        return cssRenderer;
    }

    /**
     * Sets a custom defined CSS renderer.
     *
     * @param cssRenderer the custom defined CSS renderer instance
     */
    public void setCSSRenderer(final CSSRenderer cssRenderer) {
        // Null is allowed.
        this.cssRenderer = cssRenderer;
    }

    /**
     * Declared after the field initializers that run before the constructor, and the constructor
     * assigns it afterwards.
     */
    private CSSRenderer cssRenderer = null;

    /**
     * Detaches the sequence listener, the float cache and all pages, and releases the scope managers.
     */
    @Override
    public void detach() {
        // Auto updating of the scope managers is paused while the pages are released, then
        // restored for each manager.
        final boolean[] autoUpdate = setScopeManagersAutoUpdate(false);

        // Unregisters from the document's sequence manager, so buildViewTree must create a new
        // listener.
        if (sequenceListener != null) {
            sequenceListener.detach();
            sequenceListener = null;
        }
        if (floatCache != null) {
            floatCache.release();
            floatCache = null;
        }
        // The next sibling is read before each page is released, because release can unlink the
        // page.
        clearSubtreeState();
        // Detach and release the pages
        Box currentBox;
        Box nextBox;
        currentBox = getFirstChild();
        while (currentBox != null) {
            nextBox = currentBox.getNextSibling();
            currentBox.releaseBox();
            currentBox = nextBox;
        }
        // Iterates over the saved states, so the managers must not be added or removed during
        // detach.
        for (int i = 0; i < autoUpdate.length; i++) {
            final ScopeManager scopeManager = (ScopeManager) scopeManagerList.get(i);
            scopeManager.setAutoUpdateEnabled(autoUpdate[i]);
            // The saved flag is restored before the manager is released.
            scopeManager.release();
        }
        targetTextManager.detach();
    }

    /**
     * Adds a scope manager.
     *
     * @param scopeManagerName The name of the scope manager.
     * @param manager          The manager.
     */
    public void addScopeManager(final String scopeManagerName, final ScopeManager manager) {
        // Replacing a name removes the old manager from the list, and the new one is added at the
        // end.
        final ScopeManager oldManager = (ScopeManager) scopeManagerMap.put(scopeManagerName, manager);
        if (oldManager != null) {
            scopeManagerList.remove(oldManager);
        }
        scopeManagerList.add(manager);
    }

    /**
     * Removes a scope manager.
     *
     * @param scopeManagerName The name of the scope manager.
     */
    public void removeScopeManager(final String scopeManagerName) {
        // Removes the manager from the list as well as the map.
        final ScopeManager scopeManager = (ScopeManager) scopeManagerMap.remove(scopeManagerName);
        if (scopeManager != null) {
            scopeManagerList.remove(scopeManager);
        }
    }

    /**
     * Returns the live list, in registration order.
     */
    List getScopeManagerList() {
        return scopeManagerList;
    }

    /**
     * Sets every manager's flag and returns the previous flags in list order, for detach to
     * restore.
     */
    private boolean[] setScopeManagersAutoUpdate(final boolean autoUpdate) {
        final boolean[] enabledStates = new boolean[scopeManagerList.size()];
        for (int i = 0; i < enabledStates.length; i++) {
            final ScopeManager scopeManager = (ScopeManager) scopeManagerList.get(i);
            enabledStates[i] = scopeManager.isAutoUpdateEnabled();
            scopeManager.setAutoUpdateEnabled(autoUpdate);
        }
        return enabledStates;
    }

    /**
     * Pauses auto updating for the length of a document edit sequence.
     */
    private class SequenceAutoUpdater implements SequenceListener {

        /**
         * Requires node to be a PSVIDocumentImplExt.
         */
        public SequenceAutoUpdater() {
            ((PSVIDocumentImplExt) node).getSequenceManager().addSequenceListener(this);
        }

        /**
         * Must use the same node as the constructor for the removal to succeed.
         */
        final void detach() {
            ((PSVIDocumentImplExt) node).getSequenceManager().removeSequenceListener(this);
        }

        @Override
        public void sequenceStart() {
            // Layout is postponed until the sequence ends.
            setAutoUpdate(false);
        }

        @Override
        public void sequenceEnd() {
            // Resuming validates at once.
            setAutoUpdate(true);
        }

    }

    /**
     * A custom filter set to grab all fixed-positioned boxes
     */
    final static class FixedBoxFilter extends com.dallator.xml.core.view.css.groups.AbstractGroup {

        /**
         * @param viewRoot the view root
         */
        public FixedBoxFilter(final ViewRoot viewRoot) {
            // Registers the group with the given root.
            super(viewRoot);
        }

        @Override
        public boolean matches(final Box box) {
            // The root never matches.
            return !box.isViewRoot() && ((BoxView) box).isFixedPositioned();
        }
    }
}
