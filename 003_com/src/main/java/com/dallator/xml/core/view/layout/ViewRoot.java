package com.dallator.xml.core.view.layout;

import com.dallator.util.bidi.BidiHelper;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.util.Log;
import com.dallator.util.awt.PixelSnapper;
import com.dallator.xml.core.color.ColorContext;
import com.dallator.xml.core.view.image.ImagePool;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.core.util.BoxLocator;
import com.dallator.xml.core.util.BubbleStyleSheet;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.util.FontContext;
import com.dallator.xml.core.util.FontFaceRegistry;
import com.dallator.xml.core.util.PaintHandler;
import com.dallator.xml.core.view.adoption.FragmentBreaker;
import com.dallator.xml.core.view.background.BackgroundPainter;
import com.dallator.xml.core.view.background.BorderPainter;
import com.dallator.xml.core.view.background.ShapeFactory;
import com.dallator.xml.core.view.bubble.BubbleRenderer;
import com.dallator.xml.core.view.caret.CaretPositioner;
import com.dallator.xml.core.view.caret.CompositeHighlighter;
import com.dallator.xml.core.view.changes.EditDisplayFormatter;
import com.dallator.xml.core.view.comments.CommentListHolder;
import com.dallator.xml.core.view.counter.PageCounterManager;
import com.dallator.xml.core.view.counterstyle.CounterStyleRegistry;
import com.dallator.xml.core.view.decoration.DecoratedTextLayout;
import com.dallator.xml.core.view.effect.ViewPainter;
import com.dallator.xml.core.view.events.EventDispatcher;
import com.dallator.xml.core.view.events.HitIndex;
import com.dallator.xml.core.view.events.LayoutUpdater;
import com.dallator.xml.core.view.events2.MarkerPainter;
import com.dallator.xml.core.view.flow.FlowRegionResolver;
import com.dallator.xml.core.view.grid.GridTemplateResolver;
import com.dallator.xml.core.view.hyphenation.HyphenationProperties;
import com.dallator.xml.core.view.inline.TextHelper;
import com.dallator.xml.core.view.inline.RegexBreakIterator;
import com.dallator.xml.core.util.KeyedValueCache;
import com.ibm.icu.text.BreakIterator;
import com.dallator.xml.core.view.layout.hover.HoverManager;
import com.dallator.xml.core.view.layout.hover.HrefGroup;
import com.dallator.xml.core.view.layout.hover.ReplacedElementHover;
import com.dallator.xml.core.view.layout.replaced.ReplacedElementFactory;
import com.dallator.xml.core.view.layout.text.RangeFactory;
import com.dallator.xml.core.view.liststyle.ListItemLayout;
import com.dallator.xml.core.view.page.BreakIndicatorPainter;
import com.dallator.xml.core.view.page.ColorSwatchPainter;
import com.dallator.xml.core.view.page.ContinuationSearch;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.FootnoteLayout;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.pagefloat.FloatLayouter;
import com.dallator.xml.core.view.pseudocontent.ContentRefManager;
import com.dallator.xml.core.view.pseudocontent.CounterReferenceResolver;
import com.dallator.xml.core.view.pseudocontent.TargetTextResolver;
import com.dallator.xml.core.view.running.RunningElementResolver;
import com.dallator.xml.core.view.stringset.StringSetManager;
import com.dallator.xml.replacedElements.InnerXhtmlElement;

import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Root box of the layout tree. Every other box of one view registers with it on construction
 * (id, per-type counts, node index) and reaches the view's shared helpers through it
 * ({@link LayoutBox#getLayoutContext()}, {@link BoxContextHolder}). The pages (or the continuous
 * container) are its children.
 */
public class ViewRoot extends LayoutBox {

  /**
   * Thrown out of a layout pass when the layout was aborted (see {@link #checkAborted()}).
   */
  public static final class LayoutAbortException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public LayoutAbortException() {
      super("layout aborted");
    }
  }

  /** Switches of this view; see {@link #setOption(Option, boolean)} for the defaults. */
  public enum Option {
    ENABLED,
    FIXED_LINE_SPACING,
    BIDI,
    CHANGE_BARS,
    FOOTNOTE_LAYOUT,
    CACHE_BYPASS,
    FLEX_FRAGMENTATION,
    SUBSTITUTION,
    POSITION_ORIGIN,
    OPTIMIZED_PAINTING,
    FLOAT_CHECK,
    COLUMN_BREAKS,
    PAGE_BREAKS,
    REGION_BREAKS,
    TABLE_GUIDES,
    EMPTY_BORDERS,
    FLOAT_AREAS,
    DEBUG,
    LINE_HEIGHT_COMPAT,
    SPREAD_VIEW,
    PAGE_AREA_RELATIVE
  }

  /** Counters of the work done on this view. */
  public static final class Statistics {
    public int createdBoxes;
    public int styleResolutions;
    public int invalidations;
    public int layoutPasses;
  }

  /** Counter of layout passes. */
  public static final class LayoutStats {
    public int layoutCount;
  }

  /** Modification count of the box tree, read to detect changes during a walk. */
  public static final class TreeChanges {
    public int modCount;
  }

  // Box registry, read and written by LayoutBox's constructor and detach.
  int boxCounter;
  Map<Integer, LayoutBox> boxesById;
  int boxCount;
  final int[] boxCountsByType = new int[BoxType2.values().length];
  final Statistics statistics = new Statistics();
  final LayoutStats layoutStats = new LayoutStats();
  final TreeChanges treeChanges = new TreeChanges();
  int footnoteCallCount;
  LayoutBox currentBox;
  private boolean boxMapEnabled;
  private final List<LayoutBox> registeredBoxes = new ArrayList<>();

  private final InnerXhtmlElement innerElement;
  private CSSStyledDocument model;
  private float dpi = 96f;
  /** The window's resolution as a multiple of the CSS pixel (96 dpi): the scale of the page areas and margins. */
  private float windowDpi = 1f;
  private float scaleFactor = 1f;
  private float fontScale = 1f;
  private boolean paged;
  private boolean strictLayout;
  private final EnumSet<Option> options = EnumSet.of(Option.ENABLED, Option.BIDI, Option.FOOTNOTE_LAYOUT, Option.FLEX_FRAGMENTATION, Option.SUBSTITUTION, Option.FLOAT_CHECK, Option.COLUMN_BREAKS, Option.PAGE_BREAKS, Option.REGION_BREAKS);
  private volatile boolean aborted;
  private DallaTorException terminatingException;
  private BidiHelper bidiHelper;
  private boolean updateSuspended;
  private FontRenderContext fontRenderContext = new FontRenderContext(null, true, true);
  private URLStreamHandler urlStreamHandler;
  private boolean active;
  private ViewRoot parentRoot;
  private ColorContext colorContext = new ColorContext();
  private java.awt.Color contextColor;
  private PaintHandler paintHandler;
  private final ImagePool imagePool = new ImagePool(this);
  private final LayoutObserverList layoutObservers = new LayoutObserverList();

  // Shared helpers of the view; LayoutBox reads these fields directly.
  final Log log = new Log();
  final LengthFactory lengthFactory = new LengthFactory();
  final HitIndex hitIndex = new HitIndex();
  final BoxFlags boxFlags = new BoxFlags();
  final BoxListenerList boxListeners = new BoxListenerList();
  final RectangleListenerList rectangleListeners = new RectangleListenerList();
  final RangeFactory rangeFactory = new RangeFactory();
  final ShapeFactory shapeFactory = new ShapeFactory();
  /** Gradients and images of CSS image values (LayoutBox.getContextGradientFactory reads it). */
  final com.dallator.xml.core.view.image.GradientFactory gradientFactory = new com.dallator.xml.core.view.image.GradientFactory(this);
  final CounterStyleRegistry counterStyleRegistry = new CounterStyleRegistry();
  final ReplacedElementHover replacedElementHover = new ReplacedElementHover();
  private final PixelSnapper pixelSnapper = new PixelSnapper();
  private final FontFaceRegistry fontFaceRegistry = new FontFaceRegistry();
  private final BubbleStyleSheet bubbleStyleSheet = new BubbleStyleSheet();
  final BorderPainter borderPainter = new BorderPainter(pixelSnapper);
  final StyleResolver styleResolver;
  final FormatterFactory formatterFactory;
  final BoxTreeBuilder boxTreeBuilder;
  final HoverManager hoverManager;
  final HrefGroup hrefGroup;
  final CounterReferenceResolver counterReferenceResolver;
  final TargetTextResolver targetTextResolver;
  final HitTester hitTester;
  final InlineWhiteSpaceCollapser whiteSpaceCollapser;
  final FlowLayout flowLayout;
  final FlexAlignmentResolver flexAlignmentResolver;
  final ContentWidthCalculator contentWidthCalculator;
  final PagePositioner pagePositioner;
  final GeneratedContent generatedContent;
  final ReplacedElementFactory replacedElementFactory;
  final LayoutEngine layoutEngine;
  final FragmentBreaker fragmentBreaker;
  final HyphenationProperties hyphenationProperties;
  final CaretPositioner caretPositioner;
  final CompositeHighlighter compositeHighlighter;
  final BubbleRenderer bubbleRenderer;
  final TextHelper textHelper;
  final ListItemLayout listItemLayout;
  final GridTemplateResolver gridTemplateResolver;
  final com.dallator.xml.core.view.table2.TableBorderPainter tableBorderPainter;
  final RunningElementResolver runningElementResolver;
  final FlowRegionResolver flowRegionResolver;
  final FloatLayouter floatLayouter;
  final FootnoteLayout footnoteLayout;
  final ContinuationSearch continuationSearch;
  final ContentRefManager contentRefManager;
  final PageCounterManager pageCounterManager;
  final StringSetManager stringSetManager;
  final WhitespaceRules whitespaceRules;
  final MarkerPainter markerPainter;
  final BackgroundPainter backgroundPainter;
  final DecoratedTextLayout decoratedTextLayout;
  final ViewPainter viewPainter;
  final ColorSwatchPainter colorSwatchPainter;
  final BreakIndicatorPainter breakIndicatorPainter;
  final LayoutUpdater layoutUpdater;
  final EventDispatcher eventDispatcher;
  private final FontContext fontContext;
  private final BoxLocator boxLocator;
  private final CommentListHolder commentListHolder;
  private final EditDisplayFormatter editDisplayFormatter;
  private FloatRect defaultBounds = new FloatRect();
  private SizeListener progressListener;
  private boolean relayoutActive;
  private boolean revalidationActive;
  private boolean validationPass;
  private boolean trackingChanges = true;
  private boolean layoutInvalid;
  private boolean layoutComplete;
  private boolean pagesChanged;
  private final Set<LayoutBox> relayoutBoxes = new LinkedHashSet<>();

  public ViewRoot() {
    this(null);
  }

  /**
   * @param innerElement the element this view is the content of, when it lays out an embedded
   *        document; null for a document's own view
   */
  public ViewRoot(InnerXhtmlElement innerElement) {
    super(null, null, null);
    this.innerElement = innerElement;
    lengthFactory.setDeviceDpi(dpi);
    // Helpers that take other helpers come after them.
    styleResolver = new StyleResolver(this);
    formatterFactory = new FormatterFactory(this);
    boxTreeBuilder = new BoxTreeBuilder(this);
    hoverManager = new HoverManager(this);
    hrefGroup = new HrefGroup(hoverManager);
    counterReferenceResolver = new CounterReferenceResolver(hoverManager);
    targetTextResolver = new TargetTextResolver(hoverManager);
    hitTester = new HitTester(this);
    whiteSpaceCollapser = new InlineWhiteSpaceCollapser(this);
    flowLayout = new FlowLayout(this);
    layoutObservers.add(flowLayout);
    borderPainter.setShapeFactory(new com.dallator.xml.core.view.background.ShapeFactory());
    borderPainter.setColorFactory(colorContext);
    flexAlignmentResolver = new FlexAlignmentResolver(this);
    contentWidthCalculator = new ContentWidthCalculator(this);
    pagePositioner = new PagePositioner(this);
    generatedContent = new GeneratedContent(this);
    replacedElementFactory = new ReplacedElementFactory(this);
    layoutEngine = new LayoutEngine(this);
    fragmentBreaker = new FragmentBreaker(this);
    hyphenationProperties = new HyphenationProperties(this);
    caretPositioner = new CaretPositioner(this);
    compositeHighlighter = new CompositeHighlighter(this);
    bubbleRenderer = new BubbleRenderer(this);
    textHelper = new TextHelper(this);
    listItemLayout = new ListItemLayout(this);
    gridTemplateResolver = new GridTemplateResolver(this);
    tableBorderPainter = new com.dallator.xml.core.view.table2.TableBorderPainter(this);
    runningElementResolver = new RunningElementResolver(this);
    flowRegionResolver = new FlowRegionResolver(this);
    floatLayouter = new FloatLayouter(this);
    footnoteLayout = new FootnoteLayout(this);
    continuationSearch = new ContinuationSearch(this);
    contentRefManager = new ContentRefManager(this);
    pageCounterManager = new PageCounterManager(this);
    stringSetManager = new StringSetManager(this);
    whitespaceRules = new WhitespaceRules(this);
    markerPainter = new MarkerPainter(this);
    backgroundPainter = new BackgroundPainter(this);
    decoratedTextLayout = new DecoratedTextLayout(this, pixelSnapper);
    viewPainter = new ViewPainter(this);
    colorSwatchPainter = new ColorSwatchPainter(this);
    breakIndicatorPainter = new BreakIndicatorPainter(this);
    layoutUpdater = new LayoutUpdater(this);
    eventDispatcher = new EventDispatcher(this);
    fontContext = new FontContext(this);
    boxLocator = new BoxLocator(this);
    commentListHolder = new CommentListHolder(this);
    editDisplayFormatter = new EditDisplayFormatter(this);
    // boxes with an anchor join the href group as they are laid out (internal links look them up),
    // generated text with target-counter() joins the counter references (the layout of its target
    // refreshes it)
    hoverManager.addTarget(hrefGroup);
    hoverManager.addTarget(counterReferenceResolver);
    // counters and named strings follow the boxes as they are built (their scope observers)
    pageCounterManager.attach();
    stringSetManager.attach();
  }

  @Override
  public BoxType2 getBoxType() {
    return BoxType2.VIEW_ROOT;
  }

  public final InnerXhtmlElement getInnerElement() {
    return innerElement;
  }

  // ---- box registry

  final void registerBox(LayoutBox box) {
    registeredBoxes.add(box);
  }

  final void unregisterBox(LayoutBox box) {
    registeredBoxes.remove(box);
  }

  public final boolean isBoxMapEnabled() {
    return boxMapEnabled;
  }

  public final void setBoxMapEnabled(boolean enabled) {
    boxMapEnabled = enabled;
  }

  /** @return the box of the given id, when the id map is enabled */
  public final LayoutBox getBoxById(int id) {
    if (id == 0) {
      return this;
    }
    return boxesById == null ? null : boxesById.get(id);
  }

  /** @return the boxes of the node (main boxes) in tree order, empty when it has none */
  public final List<LayoutBox> getBoxes(Node node) {
    return getBoxes(node, HitIndex.Scope.MAIN);
  }

  public final List<LayoutBox> getBoxes(Node node, HitIndex.Scope scope) {
    return hitIndex.collectHits(node, scope, new ArrayList<LayoutBox>());
  }

  public final List<LayoutBox> findBoxes(Node node, HitIndex.Scope scope) {
    return getBoxes(node, scope);
  }

  public final List<LayoutBox> getScopedBoxes(Node node, HitIndex.Scope scope) {
    return getBoxes(node, scope);
  }

  public final List<LayoutBox> getNodeBoxes(Node node) {
    return getBoxes(node, HitIndex.Scope.ALL);
  }

  public final List<LayoutBox> getBoxesForNode(Node node) {
    return getBoxes(node);
  }

  /** @return the first active box of the node, or null */
  public final LayoutBox getBox(Node node) {
    List<LayoutBox> boxes = getBoxes(node);
    return boxes.isEmpty() ? null : hitIndex.selectHit(boxes, true);
  }

  /** @return whether the node has more than one main box (it is split over lines, pages …) */
  public final boolean hasSeparateBoxes(Node node) {
    return getBoxes(node).size() > 1;
  }

  // ---- document

  public final CSSStyledDocument getModel() {
    return model;
  }

  public final void setModel(CSSStyledDocument model) {
    this.model = model;
    whiteSpaceCollapser.setModel(model);
  }

  public final CSSStyledDocument getStyledDocument() {
    return model;
  }

  public final void setDocument(CSSStyledDocument model) {
    setModel(model);
  }

  // ---- life cycle: the boxes of the model are built and laid out

  /**
   * Switches the view on or off. Switched on, it builds and lays out the boxes of its model when
   * it has one and holds no boxes yet; switched off, it drops its boxes.
   */
  public final void activate(boolean active) {
    this.active = active;
    if (!active) {
      dispose();
    } else if (model != null && getFirstChild() == null) {
      reset();
    }
  }

  public final boolean isActive() {
    return active;
  }

  /** Switches the view off; its boxes are dropped. */
  public final void release() {
    activate(false);
  }

  /**
   * Marks the view as the content of an element of another view (see {@link #setParentRoot}):
   * it is laid out when that element asks for it, not as a document's own view.
   */
  public final void setDetached(boolean detached) {
    setFlagValue(BoxFlag.IS_DETACHED, detached);
  }

  /** @return the view this view is embedded in, or null */
  public final ViewRoot getParentRoot() {
    return parentRoot;
  }

  public final void setParentRoot(ViewRoot parentRoot) {
    this.parentRoot = parentRoot;
  }

  /** @return the document element of the model, or null */
  public final Element getDocumentRoot() {
    return getDocumentElement3();
  }

  /** Drops the boxes of the last build (pages or continuous container and all below them). */
  public final void dispose() {
    boolean detached = isDetached();
    // a detached root keeps its flag, but its boxes go
    setFlagValue(BoxFlag.IS_DETACHED, false);
    detachFromParent();
    setFlagValue(BoxFlag.IS_DETACHED, detached);
    relayoutBoxes.clear();
    layoutComplete = false;
    layoutInvalid = false;
    pagesChanged = false;
    // the root itself is laid out again with its new boxes
    invalidateLayoutSelf();
  }

  /**
   * Builds the boxes of the model anew and lays them out: the first container (the first page
   * when the view is paged, else the continuous container) with the boxes of the document
   * element; the paging pass ({@link PageLayout}) adds the pages that follow.
   */
  public final void reset() {
    dispose();
    active = true;
    // the document's @font-face rules go to the user fonts before any text is measured
    fontFaceRegistry.addListener(fontContext.getUserFonts().getListener());
    fontFaceRegistry.reload(model);
    if (boxTreeBuilder.buildDocument(paged) != null) {
      for (LayoutListener listener : layoutListeners) {
        listener.beginLayout();
      }
      try {
        layoutEngine.layoutBox(this, getAvailableWidth(), getViewHeight());
      } finally {
        for (LayoutListener listener : layoutListeners) {
          listener.endLayout();
        }
      }
    }
    layoutChangeCount = documentChangeCount();
  }

  /** The document's change count when the boxes were built: a later DOM change makes the layout stale. */
  private int layoutChangeCount;

  private int documentChangeCount() {
    return getDocument() instanceof HTMLDocumentImpl ? ((HTMLDocumentImpl) getDocument()).getChangeCount() : 0;
  }

  /** Lays the whole view out again, from new boxes (after a change of resolution or scale). */
  public final void fullRelayout() {
    reset();
  }

  public final PSVIDocumentImplExt getDocument() {
    return model == null ? null : model.getDocument();
  }

  public final Element getDocumentElement3() {
    PSVIDocumentImplExt document = getDocument();
    return document == null ? null : document.getDocumentElement();
  }

  // ---- pages

  public final boolean hasPages() {
    return getFirstPage() != null;
  }

  /** @return the first page child, or null in continuous mode or before the layout */
  public final PageBox getFirstPage() {
    for (LayoutBox child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.isPage2()) {
        return (PageBox) child;
      }
    }
    return null;
  }

  public final PageBox getPageAt(int index) {
    int i = 0;
    for (LayoutBox child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.isPage2() && i++ == index) {
        return (PageBox) child;
      }
    }
    return null;
  }

  /** @return the number of containers the output paints: pages, or the continuous container */
  public final int getRenderPageCount() {
    return getChildCount();
  }

  public final int getPageCount() {
    int count = 0;
    for (LayoutBox child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.isPage2()) {
        count++;
      }
    }
    return count;
  }

  // ---- media and units

  public final boolean isPaged() {
    return paged;
  }

  public final void setPaged(boolean paged) {
    this.paged = paged;
  }

  /** Applies the layout switches of a converter: paged layout and the box id map. */
  public final void setLayoutOptions(com.dallator.util.config.LayoutOptions options) {
    setPaged(options.isPaged());
    setBoxMapEnabled(options.isBoxMapEnabled());
  }

  public final boolean isPaginated() {
    return paged && hasPages();
  }

  public final boolean isPagedMode() {
    return paged;
  }

  public final boolean isScreenMedia() {
    return !paged;
  }

  public final float getDpi() {
    return dpi;
  }

  public final void setDpi(float dpi) {
    this.dpi = dpi;
    lengthFactory.setDeviceDpi(dpi);
  }

  public final float getWindowDpi() {
    return windowDpi;
  }

  public final float getScaleFactor() {
    return scaleFactor;
  }

  public final float getScale() {
    return scaleFactor;
  }

  /**
   * The factor the pages are enlarged by so that the content fits them, from -ro-scale-content
   * of the first page: 1 for none, 100 / the percentage (kept within 0.01 and 10), or for auto the
   * largest factor by which a page's content overflows the page.
   */
  public final float getContentScale() {
    PageBox page = getFirstPage();
    if (page != null) {
      com.dallator.css.dom.declarations.ComputedValue value = page.getCssValue(com.dallator.css.CssProperty.RO_SCALE_CONTENT);
      if (value != null && value.isPercentage()) {
        return Math.min(Math.max(1 / (value.getFloatValue(com.dallator.css.CssUnit.PERCENTAGE) / 100), 0.01f), 10);
      } else if (value != null && value.isIdentValue(com.dallator.css.CssKeyword.AUTO)) {
        return computeOverflowFactor();
      }
    }
    return 1;
  }

  /** Enlarges the pages by the factor (see {@link #getContentScale()}) and lays the view out again. */
  public final void setContentScale(float contentScale) {
    if (contentScale != scaleFactor) {
      scaleFactor = contentScale;
      fullRelayout();
    }
  }

  /**
   * Raises the resolution by the factor the content overflows the pages, so that absolute lengths
   * (the page sizes) grow against CSS pixels and the content fits; the caller lays out again.
   */
  public final void prepareShrinkLayout() {
    setDpi(getDpi() * computeOverflowFactor());
  }

  /** The configured fallback font families, tried for characters the element's fonts lack. */
  private String[] fallbackFamilies;

  public final void setFontNames(String[] fontNames) {
    this.fallbackFamilies = fontNames;
  }

  /** @return the fallback font families (see {@link #setFontNames(String[])}), or null */
  public final String[] getFallbackFamilies() {
    return fallbackFamilies;
  }

  /** Text that generated content shows when its value can't be resolved (none sets it: nothing is shown). */
  private String fallbackText;

  public final String getFallbackText() {
    return fallbackText;
  }

  /** Rewrites the text of text boxes before layout (none is set: texts stay as they are). */
  public interface TextProcessor {
    String process(String text);
  }

  private TextProcessor textProcessor;

  public final TextProcessor getTextProcessor() {
    return textProcessor;
  }

  /** @return the page settings of the document's page styles (first page side, spreads …) */
  public final com.dallator.xml.core.model.style.PageStyleResolver getPageSettings() {
    return getModel().getMediaContext();
  }

  /**
   * @return the largest factor by which the boxes of a page reach beyond the page's right or
   *         bottom edge, never below 1
   */
  private float computeOverflowFactor() {
    float result = 1;
    for (PageBox page = getFirstPage(); page != null; page = page.getNextContainer()) {
      FloatRect pageRect = page.getRectangle();
      float[] extent = { pageRect.x, pageRect.y };
      for (LayoutBox child = page.getFirstChild(); child != null; child = child.getNextSibling()) {
        accumulateExtent(child, extent);
      }
      if (pageRect.width > 0 && extent[0] - pageRect.x > pageRect.width) {
        result = Math.max(result, (extent[0] - pageRect.x) / pageRect.width);
      }
      if (pageRect.height > 0 && extent[1] - pageRect.y > pageRect.height) {
        result = Math.max(result, (extent[1] - pageRect.y) / pageRect.height);
      }
    }
    return result;
  }

  private static void accumulateExtent(LayoutBox box, float[] extent) {
    FloatRect rect = box.getRectangle();
    extent[0] = Math.max(extent[0], rect.x + rect.width);
    extent[1] = Math.max(extent[1], rect.y + rect.height);
    for (LayoutBox child = box.getFirstChild(); child != null; child = child.getNextSibling()) {
      accumulateExtent(child, extent);
    }
  }

  public final float getFontScale() {
    return fontScale;
  }

  /** Converts a length of CSS pixels at this view's resolution into layout units. */
  public final float scaleLength(float px) {
    return px * dpi / 96f;
  }

  public final float toPixels(float length) {
    return scaleLength(length);
  }

  public final float convertPx(float px) {
    return scaleLength(px);
  }

  public final float toLayoutUnits(float deviceLength) {
    return deviceLength * 96f / dpi;
  }

  public final float fromLayoutUnits(float length) {
    return scaleLength(length);
  }

  public final float toDeviceUnits(float length) {
    return scaleLength(length);
  }

  /** Converts a length of layout units (dpi per inch) into points (72 per inch). */
  public final float toPoints(float length) {
    return length * 72f / dpi;
  }

  /** Converts a length of points (72 per inch) into layout units (dpi per inch). */
  public final float fromPoints(float points) {
    return points * dpi / 72f;
  }

  public final FontRenderContext getFontRenderContext() {
    return fontRenderContext;
  }

  public final void setFontRenderContext(FontRenderContext fontRenderContext) {
    this.fontRenderContext = fontRenderContext;
  }

  /**
   * Sets the transform from layout units to the device (see {@link #getViewTransform()}); the
   * font render context keeps its antialiasing and fractional metrics hints.
   */
  public final void setTransform(AffineTransform transform) {
    fontRenderContext = new FontRenderContext(transform, fontRenderContext.getAntiAliasingHint(), fontRenderContext.getFractionalMetricsHint());
  }

  public final boolean isStrictLayout() {
    return strictLayout;
  }

  public final void setStrictLayout(boolean strictLayout) {
    this.strictLayout = strictLayout;
  }

  public final URLStreamHandler getUrlStreamHandler() {
    return urlStreamHandler;
  }

  public final URLStreamHandler getURLStreamHandler() {
    return urlStreamHandler;
  }

  public final void setUrlStreamHandler(URLStreamHandler urlStreamHandler) {
    this.urlStreamHandler = urlStreamHandler;
  }

  // ---- options

  public final void setOption(Option option, boolean on) {
    if (on) {
      options.add(option);
    } else {
      options.remove(option);
    }
  }

  public final boolean isEnabled() {
    return options.contains(Option.ENABLED);
  }

  /** Line spacing in ems used with fixed line spacing (CSS's "normal" 1.2 unless set). */
  private float lineSpacingFactor = 1.2f;

  public final float getLineSpacingFactor() {
    return lineSpacingFactor;
  }

  public final void setLineSpacingFactor(float lineSpacingFactor) {
    this.lineSpacingFactor = lineSpacingFactor;
  }

  public final boolean isFixedLineSpacing() {
    return options.contains(Option.FIXED_LINE_SPACING);
  }

  public final boolean isBidiEnabled() {
    return options.contains(Option.BIDI);
  }

  public final boolean isChangeBarsEnabled() {
    return options.contains(Option.CHANGE_BARS);
  }

  public final boolean isFootnoteLayoutEnabled() {
    return options.contains(Option.FOOTNOTE_LAYOUT);
  }

  /** The observers told when the layout of each box starts and ends. */
  public final LayoutObserverList getLayoutObserver() {
    return layoutObservers;
  }

  /** The images loaded for this root. */
  public final ImagePool getImagePool() {
    return imagePool;
  }

  /**
   * Set for conversions, whose layout waits for image sizes: a loaded image then schedules no
   * relayout of its box (ImageHolder).
   */
  public final boolean isCacheBypass() {
    return options.contains(Option.CACHE_BYPASS);
  }

  public final boolean isFlexFragmentationEnabled() {
    return options.contains(Option.FLEX_FRAGMENTATION);
  }

  public final boolean isSubstitutionEnabled() {
    return options.contains(Option.SUBSTITUTION);
  }

  public final boolean isPositionOriginEnabled() {
    return options.contains(Option.POSITION_ORIGIN);
  }

  /** @return whether the pages or the continuous container paint a background on the canvas (progressListener) */
  public final boolean isOptimizedPainting() {
    return progressListener() != null;
  }

  public final boolean isFloatCheckEnabled() {
    return options.contains(Option.FLOAT_CHECK);
  }

  public final boolean isColumnBreakEnabled() {
    return options.contains(Option.COLUMN_BREAKS);
  }

  public final boolean isPageBreakEnabled() {
    return options.contains(Option.PAGE_BREAKS);
  }

  public final boolean isRegionBreakEnabled() {
    return options.contains(Option.REGION_BREAKS);
  }

  public final boolean showsTableGuides() {
    return options.contains(Option.TABLE_GUIDES);
  }

  public final boolean showsEmptyBorders() {
    return options.contains(Option.EMPTY_BORDERS);
  }

  public final boolean isShowFloatAreas() {
    return options.contains(Option.FLOAT_AREAS);
  }

  public final boolean isDebugEnabled() {
    return options.contains(Option.DEBUG);
  }

  public final boolean isLineHeightCompat() {
    return options.contains(Option.LINE_HEIGHT_COMPAT);
  }

  public final boolean isSpreadView() {
    return options.contains(Option.SPREAD_VIEW);
  }

  public final boolean isPageAreaRelative() {
    return options.contains(Option.PAGE_AREA_RELATIVE);
  }

  // ---- abort, updates, errors

  public final void abort() {
    aborted = true;
  }

  public final boolean isAborted() {
    return aborted;
  }

  /**
   * The error that ended the conversion, kept for the converter to throw once layout returns.
   * Setting it does not abort by itself: callers call abort() where the layout must stop.
   */
  public final void setTerminatingException(DallaTorException e) {
    terminatingException = e;
  }

  public final DallaTorException getTerminatingException() {
    return terminatingException;
  }

  /** Reorders right-to-left runs for display; null (the default) leaves text in logical order. */
  public final BidiHelper getBidiHelper() {
    return bidiHelper;
  }

  public final void setBidiHelper(BidiHelper bidiHelper) {
    this.bidiHelper = bidiHelper;
  }

  private BreakIterator lineBreakIterator;
  private BreakIterator characterBreakIterator;
  private final KeyedValueCache<RegexBreakIterator.BreakIteratorSpec, RegexBreakIterator.BreakIteratorFactory> breakIteratorFactories =
      new KeyedValueCache<>(RegexBreakIterator.BreakIteratorSpec::new);

  /** The line break iterator of this layout, shared by its text boxes (each sets its text before use). */
  public final BreakIterator getLineBreakIterator() {
    if (lineBreakIterator == null) {
      lineBreakIterator = BreakIterator.getLineInstance();
    }
    return lineBreakIterator;
  }

  /** The character (grapheme cluster) break iterator of this layout, used to break anywhere. */
  public final BreakIterator getCharacterBreakIterator() {
    if (characterBreakIterator == null) {
      characterBreakIterator = BreakIterator.getCharacterInstance();
    }
    return characterBreakIterator;
  }

  /**
   * The factory of the break iterator for the given -ro-line-break-opportunity rules; equal rules
   * share one factory (and so one compiled iterator).
   */
  public final RegexBreakIterator.BreakIteratorFactory createBreakIteratorFactory(String[][] rules, String[][] exceptionRules, boolean strict) {
    RegexBreakIterator.BreakIteratorSpec spec = breakIteratorFactories.getKey();
    spec.breakRules = rules;
    spec.exceptionRules = exceptionRules;
    spec.strict = strict;
    return breakIteratorFactories.getValue();
  }

  /** Device pixels per pattern pixel of the wavy text decorations (1 unless a renderer sets it). */
  private int pixelScale = 1;
  /** Tells which fonts need their glyphs placed one by one; null when none is set. */
  private com.dallator.xml.core.view.css.decoration.FractionalMetricsDetector fractionalMetricsCache;

  /** Objects shared by the users of this document (caches, configurations), by name. */
  private final java.util.Map<String, Object> namedProperties = new java.util.concurrent.ConcurrentHashMap<>();

  /** @return the object stored under the name, or null */
  public final Object getProperty(String name) {
    return namedProperties.get(name);
  }

  /** Stores the object under the name; null removes the entry. */
  public final void setProperty(String name, Object value) {
    if (value == null) {
      namedProperties.remove(name);
    } else {
      namedProperties.put(name, value);
    }
  }

  /**
   * @return the color of a CSS color value (computed or parsed) in the output color space, or null
   * for no value or one that is not a color
   */
  public final java.awt.Color toColor(com.dallator.css.dom.CssValueExt value) {
    if (value == null) {
      return null;
    }
    try {
      com.dallator.xml.core.color.ColorContext colors = getColorContext();
      return colors.getColorConverter().cachedColor(colors.getColorFactory().parseValue(value));
    } catch (DallaTorException e) {
      return null;
    }
  }

  public final com.dallator.xml.core.view.image.GradientFactory getGradientFactory() {
    return gradientFactory;
  }

  public final int getPixelScale() {
    return pixelScale;
  }

  public final void setPixelScale(int pixelScale) {
    this.pixelScale = pixelScale;
  }

  public final com.dallator.xml.core.view.css.decoration.FractionalMetricsDetector getFractionalMetricsCache() {
    return fractionalMetricsCache;
  }

  public final void setFractionalMetricsCache(com.dallator.xml.core.view.css.decoration.FractionalMetricsDetector cache) {
    this.fractionalMetricsCache = cache;
  }

  public final void checkAborted() {
    if (aborted) {
      throw new LayoutAbortException();
    }
  }

  public final boolean isUpdateSuspended() {
    return updateSuspended;
  }

  public final void setUpdateSuspended(boolean suspended) {
    updateSuspended = suspended;
  }

  public final void reportError(DallaTorException e) {
    log.throwable(e, e.getMessage());
  }

  // ---- colours and painting

  /**
   * The colour that the layout context imposes on the text, markers and replaced content of every
   * box before their own colours (the render context's colour); null while none is imposed.
   */
  public final java.awt.Color getContextColor() {
    return contextColor;
  }

  public final ColorContext getColorContext() {
    return colorContext;
  }

  public final void setColorContext(ColorContext colorContext) {
    this.colorContext = colorContext;
    borderPainter.setColorFactory(colorContext);
  }

  /** @return the handler that paints elements, content sequences and pages itself (tagged output), or null */
  public final PaintHandler getPaintHandler() {
    return paintHandler;
  }

  public final void setStructureListener(PaintHandler paintHandler) {
    this.paintHandler = paintHandler;
  }

  // ---- shared helpers

  public final Log getLogger() {
    return log;
  }

  public final LengthFactory getLengthFactory() {
    return lengthFactory;
  }

  public final HitIndex getHitIndex() {
    return hitIndex;
  }

  public final StyleResolver getStyleResolver() {
    return styleResolver;
  }

  public final FormatterFactory getFormatterFactory() {
    return formatterFactory;
  }

  public final BoxTreeBuilder getBoxTreeBuilder() {
    return boxTreeBuilder;
  }

  public final HoverManager getHoverManager() {
    return hoverManager;
  }

  public final HrefGroup getHrefGroup() {
    return hrefGroup;
  }

  public final CounterReferenceResolver getCounterReferenceResolver() {
    return counterReferenceResolver;
  }

  public final TargetTextResolver getTargetTextResolver() {
    return targetTextResolver;
  }

  public final ReplacedElementHover getReplacedElementHover() {
    return replacedElementHover;
  }

  public final HitTester getHitTester() {
    return hitTester;
  }

  public final InlineWhiteSpaceCollapser getInlineWhiteSpaceCollapser() {
    return whiteSpaceCollapser;
  }

  public final FontContext getFontContext() {
    return fontContext;
  }

  public final FontFaceRegistry getFontFaceRegistry() {
    return fontFaceRegistry;
  }

  public final FlowLayout getLengthResolver() {
    return flowLayout;
  }

  public final FlexAlignmentResolver getFlexAlignmentResolver() {
    return flexAlignmentResolver;
  }

  public final ContentWidthCalculator getContentWidthCalculator() {
    return contentWidthCalculator;
  }

  public final PagePositioner getPagePositioner() {
    return pagePositioner;
  }

  public final GeneratedContent getGeneratedContent() {
    return generatedContent;
  }

  public final ReplacedElementFactory getReplacedElementFactory() {
    return replacedElementFactory;
  }

  public final LayoutEngine getLayoutEngine() {
    return layoutEngine;
  }

  public final FragmentBreaker getFragmentBreaker() {
    return fragmentBreaker;
  }

  /** Clears the fragment breaker's operation state, so the next break search starts fresh. */
  public final void clearBreakState() {
    fragmentBreaker.reset();
  }

  public final HyphenationProperties getHyphenationProperties() {
    return hyphenationProperties;
  }

  public final CaretPositioner getCaretPositioner() {
    return caretPositioner;
  }

  public final CompositeHighlighter getCompositeHighlighter() {
    return compositeHighlighter;
  }

  public final BubbleStyleSheet getBubbleStyleSheet() {
    return bubbleStyleSheet;
  }

  public final BubbleRenderer getBubbleRenderer() {
    return bubbleRenderer;
  }

  public final RangeFactory getRangeFactory() {
    return rangeFactory;
  }

  public final BoxLocator getBoxLocator() {
    return boxLocator;
  }

  public final TextHelper getTextHelper() {
    return textHelper;
  }

  public final ListItemLayout getListItemLayout() {
    return listItemLayout;
  }

  public final GridTemplateResolver getGridTemplateResolver() {
    return gridTemplateResolver;
  }

  public final com.dallator.xml.core.view.table2.TableBorderPainter getTableBorderPainter() {
    return tableBorderPainter;
  }

  public final RunningElementResolver getRunningElementResolver() {
    return runningElementResolver;
  }

  public final FlowRegionResolver getFlowRegionResolver() {
    return flowRegionResolver;
  }

  public final FloatLayouter getFloatLayouter() {
    return floatLayouter;
  }

  public final FootnoteLayout getFootnoteLayout() {
    return footnoteLayout;
  }

  /** Side notes of this root (LayoutBox.getContextSidenoteFloatHandler() reads the field). */
  final com.dallator.xml.core.view.sidenote.SidenoteFloatHandler sidenoteFloatHandler =
      new com.dallator.xml.core.view.sidenote.SidenoteFloatHandler(this);

  public final com.dallator.xml.core.view.sidenote.SidenoteFloatHandler getSidenoteFloatHandler() {
    return sidenoteFloatHandler;
  }

  public final ContinuationSearch getContinuationSearch() {
    return continuationSearch;
  }

  public final CounterStyleRegistry getCounterStyleRegistry() {
    return counterStyleRegistry;
  }

  public final ContentRefManager getContentRefManager() {
    return contentRefManager;
  }

  public final PageCounterManager getPageCounterManager() {
    return pageCounterManager;
  }

  public final StringSetManager getStringSetManager() {
    return stringSetManager;
  }

  public final CommentListHolder getCommentListHolder() {
    return commentListHolder;
  }

  public final EditDisplayFormatter getEditDisplayFormatter() {
    return editDisplayFormatter;
  }

  /** The filter of elements that take anchor markers (see AnchorMarker.isAcceptedByFilter); none set: null. */
  private org.w3c.dom.traversal.NodeFilter nodeFilter;

  public final org.w3c.dom.traversal.NodeFilter getNodeFilter() {
    return nodeFilter;
  }

  public final WhitespaceRules getWhitespaceRules() {
    return whitespaceRules;
  }

  public final MarkerPainter getMarkerPainter() {
    return markerPainter;
  }

  public final PixelSnapper getPixelSnapper() {
    return pixelSnapper;
  }

  public final ShapeFactory getShapeFactory() {
    return shapeFactory;
  }

  public final BorderPainter getBorderPainter() {
    return borderPainter;
  }

  public final BackgroundPainter getBackgroundPainter() {
    return backgroundPainter;
  }

  public final DecoratedTextLayout getDecoratedTextLayout() {
    return decoratedTextLayout;
  }

  public final BoxFlags getBoxFlags() {
    return boxFlags;
  }

  public final ViewPainter getNotifiers() {
    return viewPainter;
  }

  public final ColorSwatchPainter getColorSwatchPainter() {
    return colorSwatchPainter;
  }

  public final BreakIndicatorPainter getBreakIndicatorPainter() {
    return breakIndicatorPainter;
  }

  public final LayoutUpdater getLayoutUpdater() {
    return layoutUpdater;
  }

  /**
   * Called by the layout updater's DOM listeners after each handled change: applies the layout
   * work the change scheduled (see {@link LayoutUpdater#flushPending()}).
   */
  public final void afterUpdate() {
    layoutUpdater.flushPending();
  }

  public final EventDispatcher getEventDispatcher() {
    return eventDispatcher;
  }

  public final BoxListenerList getBoxListenerList() {
    return boxListeners;
  }

  public final RectangleListenerList getRectangleListenerList() {
    return rectangleListeners;
  }

  // ---- viewport, relayout requests and the paging pass (PageLayout)

  /**
   * Sets the area the view is laid out into; its size is the available width and the size of the
   * view when it is not paginated.
   */
  public final void setViewport(FloatRect viewport) {
    defaultBounds = new FloatRect(viewport);
  }

  public final void setBounds(FloatRect viewport) {
    setViewport(viewport);
  }

  /** Sets the size of the root box (the page size of a view rendered as one image) before layout. */
  public final void setPageSize(float width, float height) {
    setWidth(width);
    setHeight(height);
  }

  /** @return the viewport; the reference rectangle of boxes without another containing block */
  public final FloatRect getDefaultBounds() {
    return defaultBounds;
  }

  public final float getAvailableWidth() {
    return defaultBounds.width;
  }

  public final float getViewportWidth() {
    return defaultBounds.width;
  }

  public final float getViewWidth() {
    return defaultBounds.width;
  }

  public final float getViewHeight() {
    return defaultBounds.height;
  }

  public final float getPageHeight() {
    PageBox page = getFirstPage();
    return page != null ? page.getPageHeight() : defaultBounds.height;
  }

  /** @return 2 when the pages are shown as spreads, else 1 */
  public final int getPagesPerRow() {
    return isSpreadView() ? 2 : 1;
  }

  public final SizeListener getProgressListener() {
    return progressListener;
  }

  public final void setProgressListener(SizeListener progressListener) {
    this.progressListener = progressListener;
  }

  /** @return the height the progress of a layout is measured against: the pages' height */
  public final float getProgressTotal() {
    float total = 0;
    for (PageBox page = getFirstPage(); page != null; page = page.getNextContainer()) {
      total += page.getPageHeight();
    }
    return total > 0 ? total : Math.max(defaultBounds.height, 1);
  }

  /** @return the first container of the content: the first page, or the continuous container */
  public final Container2 getFirstContainer() {
    PageBox page = getFirstPage();
    return page != null ? page : getContinuousContainer();
  }

  public final PageBox getInitialPage() {
    return getFirstPage();
  }

  /** @return whether the last page is a blank page added after the content */
  public final boolean hasExtraPage() {
    PageBox last = getPageAt(getPageCount() - 1);
    return last != null && last.getFirstChild() == null;
  }

  /** @return the first box in tree order (this root included) that the filter accepts */
  public final LayoutBox findBox(Predicate<LayoutBox> filter) {
    for (LayoutBox box = this; box != null; box = box.findNextInFlow()) {
      if (filter.test(box)) {
        return box;
      }
    }
    return null;
  }

  public final LayoutBox findBox(Node node) {
    return getBox(node);
  }

  /** @return the union of the rectangles of the pages or the continuous container */
  public final FloatRect getContentBounds() {
    FloatRect result = null;
    for (LayoutBox child = getFirstChild(); child != null; child = child.getNextSibling()) {
      FloatRect rect = child.getRectangle();
      if (result == null) {
        result = rect;
      } else {
        FloatRect.union(result, rect, result);
      }
    }
    return result != null ? result : new FloatRect();
  }

  /** Sizes the root to the pages it holds. */
  public final void fitToPages() {
    float width = 0;
    float height = 0;
    for (PageBox page = getFirstPage(); page != null; page = page.getNextContainer()) {
      width = Math.max(width, page.getPositionX() + page.getOuterWidth2());
      height = Math.max(height, page.getPositionY() + page.getOuterHeight());
    }
    setWidth(width);
    setHeight(height);
  }

  /** Sizes the root to its content, but not below the viewport. */
  public final void fitToContent() {
    FloatRect content = getContentBounds();
    setWidth(Math.max(content.x + content.width, defaultBounds.width));
    setHeight(Math.max(content.y + content.height, defaultBounds.height));
  }

  /** Brings the paint bounds of the root up to date with its size. */
  public final void validateBounds() {
    getBounds3().setBounds(0, 0, (int) Math.ceil(getComputedWidth()), (int) Math.ceil(getComputedHeight()));
  }

  public final void insertPageBefore(PageBox page, PageBox newPage) {
    insertChild(newPage, page);
    pagesChanged = true;
  }

  /** Puts the page after the reference page; a reference page not yet in the view goes in front of the page. */
  public final void insertPageAfter(PageBox page, PageBox ref) {
    if (ref.getParent() == null) {
      insertChild(ref, page);
    } else {
      insertAfter(page, ref);
    }
    pagesChanged = true;
  }

  public final void markPagesChanged() {
    pagesChanged = true;
  }

  public final boolean hasPagesChanged() {
    return pagesChanged;
  }

  /** Marks every page for layout again. */
  public final void resetPages() {
    for (PageBox page = getFirstPage(); page != null; page = page.getNextContainer()) {
      resetPage(page);
    }
  }

  public final void resetPage(PageBox page) {
    page.resetAreas();
    page.invalidateLayout();
  }

  public final void setRelayoutActive(boolean relayoutActive) {
    this.relayoutActive = relayoutActive;
  }

  public final boolean isRelayoutActive() {
    return relayoutActive;
  }

  public final void setRevalidationActive(boolean revalidationActive) {
    this.revalidationActive = revalidationActive;
  }

  public final boolean isRevalidationActive() {
    return revalidationActive;
  }

  public final void setValidationPass(boolean validationPass) {
    this.validationPass = validationPass;
  }

  public final boolean isValidationPass() {
    return validationPass;
  }

  public final void setTrackingChanges(boolean trackingChanges) {
    this.trackingChanges = trackingChanges;
  }

  /** @return whether boxes that change during a relayout pass are recorded for another pass */
  public final boolean isTrackingChanges() {
    return trackingChanges;
  }

  public final void setLayoutInvalid(boolean layoutInvalid) {
    this.layoutInvalid = layoutInvalid;
  }

  /** @return whether the layout is done and nothing has asked for another pass */
  public final boolean isLayoutValid() {
    return layoutComplete && !layoutInvalid && relayoutBoxes.isEmpty() && layoutChangeCount == documentChangeCount();
  }

  public final void setLayoutComplete(boolean layoutComplete) {
    this.layoutComplete = layoutComplete;
  }

  /** @return whether the current pass is the last: no relayout is being validated */
  public final boolean isLayoutFinal() {
    return !relayoutActive || !trackingChanges;
  }

  /** @return whether a pass has asked for a relayout that has not started yet */
  public final boolean isLayoutRequested() {
    return layoutInvalid || !relayoutBoxes.isEmpty();
  }

  public final void requestRelayout() {
    layoutInvalid = true;
  }

  /** @return whether a change of the box must be handled by another pass, not by marking it dirty */
  public final boolean needsRelayout(LayoutBox box) {
    return relayoutActive && trackingChanges && box.isLayouted();
  }

  /**
   * @return whether a change of the generated text of the box goes to another pass; in the first
   *         pass too (the layout is not complete), as its page may already be placed
   */
  public final boolean canRelayout(LayoutBox box) {
    return !box.isDetached() && (needsRelayout(box) || !layoutComplete && trackingChanges && box.isLayouted());
  }

  public final void scheduleRelayout(LayoutBox box) {
    if (trackingChanges) {
      relayoutBoxes.add(box);
    }
  }

  public final void relayout(LayoutBox box) {
    scheduleRelayout(box);
  }

  public final void relayoutBox(LayoutBox box) {
    if (needsRelayout(box)) {
      scheduleRelayout(box);
    } else {
      box.markDirty(true);
    }
  }

  public final boolean needsRelayout() {
    return isLayoutRequested() || !isLayouted();
  }

  /** Forgets the requests left over from the pass before. */
  public final void prepareRelayout() {
    pagesChanged = false;
  }

  /**
   * Starts a relayout pass: the boxes scheduled for it are invalidated; the pass takes the request
   * (layoutInvalid) once it has flushed the footnotes placed before it.
   */
  public final void startRelayout() {
    List<LayoutBox> boxes = new ArrayList<>(relayoutBoxes);
    relayoutBoxes.clear();
    for (LayoutBox box : boxes) {
      if (!box.isDetached()) {
        box.invalidateLayout();
      }
    }
  }

  /** Ends a layout pass: every box gets its absolute position from its laid-out offsets. */
  public final void finishLayout() {
    layoutComplete = true;
    updateLayoutTree();
  }

  /** Ends a layout: the root's bounds follow its size. */
  public final void commitLayout() {
    validateBounds();
  }

  // ---- names other parts of the view use for the state above

  /** @return the element this view is the content of, or null for a document's own view */
  public final InnerXhtmlElement getHostElement() {
    return innerElement;
  }

  public final ReplacedElementHover getReplacedHover() {
    return replacedElementHover;
  }

  public final BoxListenerList getBoxListeners() {
    return boxListeners;
  }

  public final Node getRootNode() {
    return getDocument();
  }

  /**
   * @return the box that holds the box of the document element (the first page, or the content
   *         container of the continuous container), or null before the boxes are built
   */
  public final LayoutBox getRootBox() {
    Element root = getDocumentElement3();
    LayoutBox box = root == null ? null : getBox(root);
    return box == null ? null : box.getParent();
  }

  public final String getBaseUri() {
    PSVIDocumentImplExt document = getDocument();
    return document == null ? null : document.getBaseURI();
  }

  /** @return the transform from layout units to the device, the one text is measured with */
  public final AffineTransform getViewTransform() {
    return fontRenderContext.getTransform();
  }

  public final AffineTransform getTransform2() {
    return getViewTransform();
  }

  /** @return whether any box of the tree is region flow content (named flows are in use) */
  public final boolean hasRegionFlows() {
    return boxCountsByType[BoxType2.REGION_FLOW_CONTENT.ordinal()] > 0;
  }

  /**
   * @return the box whose background is painted on the canvas: the document's root element's, or
   *         where that has none the body's (CSS 2.1 14.2); null when neither has a background
   */
  public final LayoutBox progressListener() {
    return getNextBox(this);
  }

  /** Tells the rectangle listeners (repaint) that a box moved: its bounds changed. */
  public final void onPositionChanged(LayoutBox box) {
    getRectangleListenerList().fireRectangleChange(box.getBounds3());
  }

  // ---- state of the change, comment, scope and counter layers

  /** Groups of the change and comment highlighting (set by the converter). */
  private com.dallator.util.GroupCounter groupCounter;
  private final ViewUpdateQueue updateQueue = new ViewUpdateQueue();
  private boolean editMode;
  private final List<LayoutListener> layoutListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

  public final com.dallator.util.GroupCounter getGroupCounter() {
    return groupCounter;
  }

  public final void setGroupCounter(com.dallator.util.GroupCounter groupCounter) {
    this.groupCounter = groupCounter;
  }

  /** @return the queue of added (phase 0) and removed (phase 1) boxes, flushed to its node visitors */
  public final ViewUpdateQueue getUpdateQueue() {
    return updateQueue;
  }

  /**
   * Registers a visitor of the update queue for the phase (0 boxes added, 1 boxes removed, 2 after
   * a flush, 3 on a flush). The flag is the callers' request to be notified on flush, the only way
   * the queue notifies.
   */
  public final void addNodeVisitor(int phase, NodeVisitor visitor, boolean onFlush) {
    updateQueue.addVisitor(phase, visitor);
  }

  public final void removeNodeVisitor(int phase, NodeVisitor visitor, boolean onFlush) {
    updateQueue.removeVisitor(phase, visitor);
  }

  /** @return the previous edit mode */
  public final boolean setEditMode(boolean editMode) {
    boolean old = this.editMode;
    this.editMode = editMode;
    return old;
  }

  public final boolean isEditMode() {
    return editMode;
  }

  /** @return the number of pages laid out so far, where the "pages" counter starts */
  public final int getInitialPageNumber() {
    return getPageCount();
  }

  /** @return the root's font size, against which view-wide lengths (filters, shadows) resolve */
  public final float getDefaultFontSize() {
    return getTextMetricsOrCreate().getFontSize();
  }

  /** @return the box painted on the canvas (see progressListener) inside the page or continuous container */
  public final LayoutBox getNextBox(LayoutBox container) {
    LayoutBox root = container.findDescendant(box -> {
      Element element = box.getElement();
      return element != null && element.getOwnerDocument() != null && element == element.getOwnerDocument().getDocumentElement();
    }, false, true);
    if (root != null && !root.hasBackground())
      root = root.findFirstChild(LayoutBox::isBodyElement);
    return root != null && root.hasBackground() ? root : null;
  }

  public final void addLayoutListener(LayoutListener listener) {
    layoutListeners.add(listener);
  }

  public final void removeLayoutListener(LayoutListener listener) {
    layoutListeners.remove(listener);
  }

  /** Marker sources (spelling and the like) whose markers the marker painter applies. */
  private final com.dallator.xml.core.view.events2.MarkerDispatcher markerDispatcher = new com.dallator.xml.core.view.events2.MarkerDispatcher(this);

  public final com.dallator.xml.core.view.events2.MarkerDispatcher getMarkerDispatcher() {
    return markerDispatcher;
  }
}
