package com.dallator.xml.core.view.css;

import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.util.Bidi.BidiProcessor;
import com.dallator.util.ListenerList;
import com.dallator.util.Log;
import com.dallator.util.SortedList;
import com.dallator.util.SystemToolkit;
import com.dallator.util.awt.Painter;
import com.dallator.util.awt.StringPainter;
import com.dallator.util.beans.BeanPropertySynchronizer;
import com.dallator.util.breakiterator.BreakIteratorFactory;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.util.image.ImagePool;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.SequenceListener;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.core.util.CSSColorConverter;
import com.dallator.xml.core.util.ColorBarPainterData;
import com.dallator.xml.core.util.FontMatcher;
import com.dallator.xml.core.util.TagCreator;
import com.dallator.xml.core.util.ViewInfo;
import com.dallator.xml.core.view.FontMapper;
import com.dallator.xml.core.view.LayoutStates;
import com.dallator.xml.core.view.css.border.BorderFactory;
import com.dallator.xml.core.view.css.border.ShapeFactory;
import com.dallator.xml.core.view.css.boxData.ViewRootData;
import com.dallator.xml.core.view.css.crossreferences.TargetTextManager;
import com.dallator.xml.core.view.css.dom.CSSStyleChangedEventListener;
import com.dallator.xml.core.view.css.dom.DOMViewTreeManager;
import com.dallator.xml.core.view.css.dom.NodeMap;
import com.dallator.xml.core.view.css.dom.UIEventDispatcher;
import com.dallator.xml.core.view.css.events.BoxModifiedListener;
import com.dallator.xml.core.view.css.events.TreeStructureManager;
import com.dallator.xml.core.view.css.events.ViewEventListener;
import com.dallator.xml.core.view.css.events.ViewEventManager;
import com.dallator.xml.core.view.css.floats.FloatCache;
import com.dallator.xml.core.view.css.hyphenation.Hyphenator;
import com.dallator.xml.core.view.css.lists.AbstractCollectionBoxGroup;
import com.dallator.xml.core.view.css.lists.BoxGroup;
import com.dallator.xml.core.view.css.lists.BoxListManager;
import com.dallator.xml.core.view.css.lists.InnerViewRootBoxGroup;
import com.dallator.xml.core.view.css.marker.MarkerHandler;
import com.dallator.xml.core.view.css.marker.ViewMarkerChangeListener;
import com.dallator.xml.core.view.css.pagination.PaginationToolkit;
import com.dallator.xml.core.view.css.scope.ScopeManager;
import com.dallator.xml.core.view.css.scope.counter.CounterManager;
import com.dallator.xml.core.view.css.scope.namedStrings.NamedStringManager;
import com.dallator.xml.core.view.css.selection.StyleRangeManager;
import com.dallator.xml.core.view.css.text.AbstractViewCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharacterIterator;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLStreamHandler;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.ViewCSS;
import org.w3c.dom.ranges.Range;
import org.w3c.dom.views.DocumentView;

/**
 * The implementation of this class is not synchronized!
 */
public class ViewRoot extends BoxView implements ViewCSS {
	/**
	 * Default number of CSS pixels per inch used for layout. getPixelConversionFactor divides by
	 * the current value, so it must never be set to 0.
	 */
	public static final int		CSS_PIXEL_RESOLUTION_DEFAULT_VALUE			= 96;

	/**
	 * Default, minimum and maximum output device resolution in dots per inch.
	 * setOutputDeviceResolution does not clamp to this range.
	 */
	public static final int		CSS_OUTPUT_DEVICE_RESOLUTION_DEFAULT_VALUE	= 96;
	public static final int		CSS_OUTPUT_DEVICE_RESOLUTION_MIN_VALUE		= 48;
	public static final int		CSS_OUTPUT_DEVICE_RESOLUTION_MAX_VALUE		= 2400;

	/**
	 * Range for setFontSizeMultiplier. Values outside it are clamped, not rejected.
	 */
	public static final float	FONT_SIZE_MULTIPLIER_DEFAULT_VALUE			= 1f;
	public static final float	FONT_SIZE_MULTIPLIER_MIN_VALUE				= 0.05f;
	public static final float	FONT_SIZE_MULTIPLIER_MAX_VALUE				= 10f;

	/**
	 * Range for setLineHeightNormalValue. Values outside it are clamped to 1.0 to 1.2.
	 */
	public static final float	LINE_HEIGHT_NORMAL_VALUE_DEFAULT_VALUE		= 1.1f;
	public static final float	LINE_HEIGHT_NORMAL_VALUE_MIN_VALUE			= 1f;
	public static final float	LINE_HEIGHT_NORMAL_VALUE_MAX_VALUE			= 1.2f;

	/**
	 * These are stateless and shared by every ViewRoot, so one instance serves all paint listener
	 * dispatches.
	 */
	static final PrePaintHandler	prePaintHandler		= new PrePaintHandler();
	static final PostPaintHandler	postPaintHandler	= new PostPaintHandler();

	private final Log								log										= new Log();

	private final TreeStructureManager				treeStructureManager					= new TreeStructureManager(this);
	private final NodeMap							nodeMap									= new NodeMap(this);
	private final DOMViewTreeManager				domViewTreeManager						= new DOMViewTreeManager(this);
	private final UIEventDispatcher					uiEventDispatcher						= new UIEventDispatcher(this);
	private final RevalidateManager					revalidateManager						= new RevalidateManager();
	private final RepaintManager					repaintManager							= new RepaintManager();
	private final BoxAreaIndex						boxAreaIndex							= new BoxAreaIndex(this);
	private final WhiteSpaceManager					whiteSpaceManager						= new WhiteSpaceManager();
	private final Hyphenator						hyphenator								= new Hyphenator(this);
	private final PaginationToolkit					paginationToolkit						= new PaginationToolkit();
	private final StyleRangeManager					styleRangeManager						= new StyleRangeManager(this);

	private boolean									autoUpdate								= true;
	private boolean									animateImages;
	private boolean									rebuildRequested;
	private boolean									editMode;
	private boolean									enableMisspelledMarker;
	private boolean									enableOverlayText;
	private boolean									showTableGrid;
	private String									targetTextErrorString					= "";
	private boolean									showPDFPageBoxes;
	private Color									overrideColor;

	/**
	 * cssPixelResolution and outputDeviceResolution must stay declared above oneCorePixel. Its
	 * initializer calls getCorePixel, which reads both fields. Declared below it, both would still
	 * be 0 and the division would give NaN.
	 */
	private int										cssPixelResolution						= CSS_PIXEL_RESOLUTION_DEFAULT_VALUE;
	private int										outputDeviceResolution					= CSS_OUTPUT_DEVICE_RESOLUTION_DEFAULT_VALUE;
	/**
	 * One CSS pixel in device pixels, truncated and floored at 1. With 96 dpi for both resolutions
	 * it is 1. At 300 dpi output it is (int) 3.125 = 3. At 48 dpi output the factor is 0.5, which
	 * truncates to 0 and is raised to 1.
	 */
	private int										oneCorePixel							= Math.max(1, (int) getCorePixel(1));
	private float									fontSizeMultiplier						= FONT_SIZE_MULTIPLIER_DEFAULT_VALUE;
	private float									lineHeightNormalValue					= LINE_HEIGHT_NORMAL_VALUE_DEFAULT_VALUE;
	private float									pageSizeMultiplier						= 1;

	private MarkerHandler							misspelledMarkerHandler;
	private final ViewMarkerChangeListener			markerListener							= new ViewMarkerChangeListener(this);

	boolean											pagedMedia								= false;
	private final FontMatcher						fontMatcher								= new FontMatcher();
	private BreakIterator							lineBreakIterator;
	private BidiProcessor							bidiProcessor;

	ProgressMonitor									progressMonitor;
	private ListenerList							paintListeners;
	private int										displayedPagesInRow						= 1;
	private boolean									pileLayout								= true;
	private boolean									centeredPagesEnabled;

	private boolean									initialized;
	private boolean									aborted;
	private DallaTorException					terminatingException;
	boolean											inLayout;
	private boolean									validating;

	private final CSSViewFactory					viewFactory								= new CSSViewFactory(this);
	private final CSSFormatterFactory				formatterFactory						= new CSSFormatterFactory(this);

	private int										sequenceNumber;
	private URLStreamHandler						urlStreamHandler;
	private CSSStyledDocument						cssStyledDocument;

	private ImagePool								imageCache								= new ImagePool(this);

	private Rectangle								viewport								= new Rectangle();
	private Dimension								layoutSize								= new Dimension();
	private final Rectangle							layoutRectangle							= new Rectangle();
	private Rectangle								clipportRectangle;
	private Dimension								canvasSize;
	private final Rectangle							canvasRectangle							= new Rectangle();

	private BoxView									currentLayoutedChild;
	/**
	 * Holds the ColumnBox instances that have been started but not finished. The top element is
	 * the column box currently being laid out.
	 */
	private Stack									layoutStack								= new Stack();
	/**
	 * Created lazily on first use. It stays null until addPendingBlockView is called.
	 */
	private ArrayList								pendingBlockViews;

	private int										lastRequestedWidth;

	private FontRenderContext						fontRenderContext						= new FontRenderContext(null, true, true);
	private AffineTransform							transform;

	BoxView											currentContinuousView;
	private CSSStyleChangedEventListener			styleChangedListener;
	private AutoUpdateSequenceListener				autoUpdateSequenceListener;
	/**
	 * When false, recordLayoutInvalidation drops requests. relayoutBounds turns it off only during
	 * its follow-up passes.
	 */
	private boolean									recordingInvalidations					= true;
	/**
	 * Maps a view node to its requested layout state. Created lazily as a WeakHashMap, so a node
	 * that is otherwise unreachable does not stay alive just because it has a pending
	 * invalidation.
	 */
	private Map										pendingInvalidations;
	private int										floatsInDocument;

	private final FloatCache						floatCache								= new FloatCache(this);
	final ArrayList									paintBoxes								= new ArrayList();

	private CSSColorConverter						colorConverter;
	private Painter									boxPainter;
	private BorderFactory							borderFactory;
	final StringPainter								stringPainter							= new StringPainter();
	private HashMap									properties								= new HashMap();
	final ViewEventManager							viewEventManager						= new ViewEventManager();
	private final BoxListManager					boxListManager							= new BoxListManager(this);
	final AbstractCollectionBoxGroup				bubblesBoxGroup							= new BubblesBoxGroup(this);
	private final BubblesComparator					bubblesComparator						= new BubblesComparator();
	private final TargetTextManager					targetTextManager						= new TargetTextManager(this);

	/**
	 * The ScopeManager objects of this view tree.
	 */
	private final Map								scopeManagers							= new HashMap();
	/**
	 * Keeps the same managers as scopeManagers, in insertion order, so they can be iterated by
	 * index. addScopeManager and removeScopeManager keep both collections in step.
	 */
	private final List								scopeManagerList						= new ArrayList(2);
	private boolean									fontFallbackEnabled						= false;
	private String[]								customFontFallbackFamilies				= null;

	private TagCreator								tagCreator;
	private InnerXHTMLReplacedElement				viewRootWrapper;
	private ColorBarPainterData						colorBarPainterData;

	/**
	 * The root view has no DOM node and no parent. It refers to itself as viewRoot, so code shared
	 * with BoxView can always reach the root. The counter and named-string managers are registered
	 * before any tree is built.
	 */
	public ViewRoot() {
		// The color converter and box painter are set before any layout can happen. setBoxPainter
		// also passes the painter on to the lazily created border factory.
		super((Node) null, null, null);

		viewRoot = this;
		setColorConverter(new CSSColorConverter());
		setBoxPainter(new Painter());

		addScopeManager("Counter", new CounterManager(this));
		addScopeManager("NamedString", new NamedStringManager(this));
	}

	public ViewRoot(InnerXHTMLReplacedElement viewRootWrapper) {
		this();

		this.viewRootWrapper = viewRootWrapper;
	}

	public final Log getLog() {
		return log;
	}

	public final TreeStructureManager getTreeStructureManager() {
		return treeStructureManager;
	}

	public final NodeMap getNodeMap() {
		return nodeMap;
	}

	public final DOMViewTreeManager getDOMViewTreeManager() {
		return domViewTreeManager;
	}

	public final UIEventDispatcher getUIEventDispatcher() {
		return uiEventDispatcher;
	}

	public final RevalidateManager getRevalidateManager() {
		return revalidateManager;
	}

	public final RepaintManager getRepaintManager() {
		return repaintManager;
	}

	public final BoxAreaIndex getBoxAreaIndex() {
		return boxAreaIndex;
	}

	public final WhiteSpaceManager getWhiteSpaceManager() {
		return whiteSpaceManager;
	}

	public final Hyphenator getHyphenator() {
		return hyphenator;
	}

	public PaginationToolkit getPaginationToolkit() {
		return paginationToolkit;
	}

	public StyleRangeManager getStyleRangeManager() {
		return styleRangeManager;
	}

	public void setSynchronousImageLoading(boolean synchronousImageLoading) {
		getImageCache().setSynchronousLoading(synchronousImageLoading);
	}

	public final boolean isSynchronousImageLoading() {
		return getImageCache().isSynchronousLoading();
	}

	/**
	 * Get the value that determines whether animated images shall be animated.
	 * 
	 * @return <code>true</code> if animated images shall be animated, <code>false</code> otherwise.
	 */
	public final boolean isAnimateImages() {
		return animateImages;
	}

	/**
	 * Set the value that determines whether animated images shall be animated.
	 * 
	 * @param animateImages - The value.
	 * @return the previous value.
	 */
	public boolean setAnimateImages(boolean animateImages) {
		// Returns the value held before the change, so a caller can restore it later.
		boolean oldvalue = isAnimateImages();
		this.animateImages = animateImages;
		return oldvalue;
	}

	/**
	 * Gets the override color that is applied to all elements making up this document.
	 * 
	 * @return The override color or null if an override color is not defined.
	 */
	public final Color getOverrideColor() {
		return overrideColor;
	}

	/**
	 * Sets the override color that is applied to all elements making up this document.
	 * 
	 * @param overrideColor The override color or null if an override color is not defined.
	 */
	public final void setOverrideColor(Color overrideColor) {
		// Only a real change triggers a style revalidation and validation. Passing the same color,
		// or null twice, does nothing.
		if (!SystemToolkit.objectEquals(overrideColor, this.overrideColor)) {
			this.overrideColor = overrideColor;
			revalidate((short) 2);
			validate();
		}
	}

	public final void setEditMode(boolean editMode) {
		if (editMode != this.editMode) {
			this.editMode = editMode;

			// The white-space manager is switched even before initialization, so the first build
			// already uses the edit-mode rules. A relayout is requested only when a tree exists.
			whiteSpaceManager.setEditMode(editMode);
			if (isInitialized()) {
				invalidate((short) 1);
			}
		}
	}

	public final boolean isEditMode() {
		return editMode;
	}

	/**
	 * Get the listener for changes of the markers shared for the entire document.
	 * 
	 * @return the ViewMarkerChangeListener assigned to this ViewRoot.
	 */
	public ViewMarkerChangeListener getMarkerListener() {
		return markerListener;
	}

	/**
	 * Get the {@link MarkerHandler} for handling misspelled markers in this document.
	 * 
	 * @return the MarkerHandler assigned to this ViewRoot.
	 */
	public final MarkerHandler getMisspelledMarkerHandler() {
		return misspelledMarkerHandler;
	}

	/**
	 * Set MarkerHandler for handling misspelled markers in this document.
	 * 
	 * @param misspelledMarkerHandler - the implementation of the MarkerHandler
	 */
	public void setMisspelledMarkerHandler(MarkerHandler misspelledMarkerHandler) {
		// The previous handler is detached first, so at most one misspelled-marker handler stays
		// registered. The new one is attached only once the tree is initialized.
		markerListener.removeMarkerHandler(this.misspelledMarkerHandler);
		this.misspelledMarkerHandler = misspelledMarkerHandler;
		if (this.misspelledMarkerHandler != null && initialized) {
			markerListener.addMarkerHandler(this.misspelledMarkerHandler);
		}
	}

	/**
	 * Determines whether highlighting of misspelled items is enabled.
	 * 
	 * @return true if highlighting is enabled
	 */
	public final boolean isEnableMisspelledMarker() {
		return enableMisspelledMarker;
	}

	/**
	 * Switch on/off highlighting of misspelled items.
	 * 
	 * @param enableMisspelledMarker - true to activate highlighting
	 */
	public void setEnableMisspelledMarker(boolean enableMisspelledMarker) {
		if (this.enableMisspelledMarker != enableMisspelledMarker) {
			this.enableMisspelledMarker = enableMisspelledMarker;
			repaint();
		}
	}

	/**
	 * Determines whether overlay text is enabled.
	 * 
	 * @return true if overlay text is enabled
	 */
	public final boolean isEnableOverlayText() {
		return enableOverlayText;
	}

	/**
	 * Switch on/off overlay text. Refreshes the style of the whole document.
	 * 
	 * @param enableOverlayText - true to enable overlay text
	 */
	public void setEnableOverlayText(boolean enableOverlayText) {
		if (this.enableOverlayText != enableOverlayText) {
			this.enableOverlayText = enableOverlayText;
			// Refreshes at level 2 from the document node, which invalidates the style of every
			// view generated by it.
			refresh(node, 2);
		}
	}

	public void setShowTableGrid(boolean showTableGrid) {
		if (showTableGrid != this.showTableGrid) {
			this.showTableGrid = showTableGrid;

			// Toggling the grid changes what tables draw, so computed positions are reset and
			// layout is redone at once.
			invalidateComputedPosition(this);
			invalidate((short) 1);
			validate();
		}
	}

	public boolean getShowTableGrid() {
		return this.showTableGrid;
	}

	public void setShowPDFPageBoxes(boolean showPDFPageBoxes) {
		if (showPDFPageBoxes != this.showPDFPageBoxes) {
			this.showPDFPageBoxes = showPDFPageBoxes;
			repaint();
		}
	}

	public boolean getShowPDFPageBoxes() {
		return this.showPDFPageBoxes;
	}

	public void setTargetTextErrorString(String targetTextErrorString) {
		// Null-safe comparison. Only a changed error string triggers revalidation.
		if (!SystemToolkit.objectEquals(targetTextErrorString, this.targetTextErrorString)) {
			this.targetTextErrorString = targetTextErrorString;
			revalidate((short) 1);
		}
	}

	public String getTargetTextErrorString() {
		return this.targetTextErrorString;
	}

	public void setFontSizeMultiplier(float fontSizeMultiplier) {
		// Clamped before the comparison, so any out-of-range value maps to the nearest limit. For
		// example, 20 becomes 10 and 0 becomes 0.05. Repeating it then causes no extra
		// revalidation.
		fontSizeMultiplier = Math.min(Math.max(fontSizeMultiplier, FONT_SIZE_MULTIPLIER_MIN_VALUE), FONT_SIZE_MULTIPLIER_MAX_VALUE);
		if (fontSizeMultiplier != this.fontSizeMultiplier) {
			this.fontSizeMultiplier = fontSizeMultiplier;
			revalidate((short) 2);
		}
	}

	public float getFontSizeMultiplier() {
		return this.fontSizeMultiplier;
	}

	public void setLineHeightNormalValue(float lineHeightNormalValue) {
		// Clamped to 1.0 to 1.2 before the comparison. For example, 1.5 is stored as 1.2.
		lineHeightNormalValue = Math.min(Math.max(lineHeightNormalValue, LINE_HEIGHT_NORMAL_VALUE_MIN_VALUE), LINE_HEIGHT_NORMAL_VALUE_MAX_VALUE);
		if (lineHeightNormalValue != this.lineHeightNormalValue) {
			this.lineHeightNormalValue = lineHeightNormalValue;
			revalidate((short) 2);
		}
	}

	public float getLineHeightNormalValue() {
		return this.lineHeightNormalValue;
	}

	public void setPageSizeMultiplier(float pageSizeMultiplier) {
		// Not clamped and not compared with the old value, so every call refreshes styles.
		this.pageSizeMultiplier = pageSizeMultiplier;
		refresh(2);
	}

	public float getPageSizeMultiplier() {
		return this.pageSizeMultiplier;
	}

	/**
	 * Returns the factor by which page content is scaled, taken from the -ro-scale-content
	 * property of the first page box. Paged media only; otherwise it returns 1.
	 */
	public float determinePageSizeMultiplier() {
		if (isInitialized() && pagedMedia) {
			CSSValueImpl scaleContentValue = (CSSValueImpl) getFirstChild().getComputedStyle().getPropertyCSSValueSimple("-ro-scale-content");
			if (scaleContentValue != null) {
				if (scaleContentValue.isLengthOrPercentage()) {
					// A percentage is turned into its inverse and clamped to 0.01 to 10. For
					// example, 50% gives 1 / 0.5 = 2, and 200% gives 0.5. Very small percentages
					// stop at 10.
					return Math.min(Math.max(1 / (scaleContentValue.getFloatValue((short) 2) / 100f), 0.01f), 10f);
				}
				else if (scaleContentValue.isString()) {
					String contentValueString = scaleContentValue.getStringValue();
					if (contentValueString != null && contentValueString.equalsIgnoreCase("auto")) {
						// The value "auto" asks for a factor large enough to fit the widest or
						// tallest overflowing page content.
						return computeShrinkToFitMultiplier();
					}
				}
			}
		}
		return 1;
	}

	/**
	 * Returns the largest overflow ratio over all pages, never less than 1. Every child is assumed
	 * to be a PageBox.
	 */
	private float computeShrinkToFitMultiplier() {
		float scaleMultiplier = 1;
		Rectangle maxPageContentRect = new Rectangle();
		for (BoxViewNode pageBox = getFirstChild(); pageBox != null; pageBox = pageBox.getNextSibling()) {
			BoxViewNode pageContentBox = ((PageBox) pageBox).getPageContentChild();
			Rectangle pageContentBounds = ((BoxView) pageBox).getBorderBounds();
			// The rectangle is reset for each page, so the union collects content from the current
			// page only.
			maxPageContentRect.setBounds(0, 0, 0, 0);
			((BoxView) pageContentBox).unionContentBounds(maxPageContentRect);

			// Worked example: a page bordered at x = 0 with width 500 and content reaching maxX =
			// 600 gives 600 / 500 = 1.2. The page would have to shrink by that factor to fit.
			float pageContentExpandWidth = (float) ((maxPageContentRect.getMaxX() - pageContentBounds.getX()) / pageContentBounds.getWidth());
			float pageContentExpandHeight = (float) ((maxPageContentRect.getMaxY() - pageContentBounds.getY()) / pageContentBounds.getHeight());

			if (pageContentExpandWidth > scaleMultiplier) {
				scaleMultiplier = pageContentExpandWidth;
			}

			if (pageContentExpandHeight > scaleMultiplier) {
				scaleMultiplier = pageContentExpandHeight;
			}
		}
		return scaleMultiplier;
	}

	public void logException(Throwable t) {
		StringWriter sw = new StringWriter();
		// The full stack trace is logged at "finer" level instead of being rethrown. Callers
		// continue after the failure.
		t.printStackTrace(new PrintWriter(sw));
		getLog().finer(sw.toString());
	}

	/**
	 * Any previous tree is released first, because setCSSStyledDocument ignores the call while
	 * initialized.
	 */
	public void init(CSSStyledDocument cssStyledDocument) {
		if (initialized) {
			release();
		}
		setCSSStyledDocument(cssStyledDocument);
		init();
	}

	/**
	 * Rebuilds from the node already set. An initialized tree is released first.
	 */
	public void init() {
		if (initialized) {
			release();
		}

		if (node != null) {
			domViewTreeManager.setDocument((PSVIDocumentImplExt) getNode());

			hyphenator.init();
			viewEventManager.init();

			if (colorBarPainterData != null) {
				colorBarPainterData.reset();
			}

			// If auto update is turned off the initial build is performed upon the next validate.
			if (!isAutoUpdating()) {
				rebuildRequested = true;
			}
			else {
				// Steps must run in this order. buildViewTree resets state and listeners, the
				// child views are then created, and completeInitialization styles and lays them
				// out. A failure is only logged, and the finally block still validates and
				// repaints.
				try {
					prepareInitialBuild();

					buildViewTree();
					viewFactory.createChildViewsForViewRoot();
					completeInitialization();
				}
				catch (Exception e) {
					logException(e);
				}
				finally {
					validateAndRepaint();
				}
			}
		}
	}

	/**
	 * Same sequence as the initial build, but it tears down the existing tree first. It returns
	 * early when aborted, and the finally block still validates.
	 */
	public void rebuildViewTree() {
		if (!isAutoUpdating()) {
			rebuildRequested = true;
		}
		else {
			try {
				if (isAborted()) {
					return;
				}

				resetViewTree();

				buildViewTree();
				viewFactory.createChildViewsForViewRoot();
				completeInitialization();
				if (isAborted()) {
					return;
				}
			}
			catch (Exception e) {
				logException(e);
			}
			finally {
				validateAndRepaint();
			}
		}
	}

	/**
	 * Prepares a fresh build. It clears the abort flag and sequence numbers, caches whether the
	 * document is paged, registers listeners once, and initializes each scope manager.
	 */
	private void buildViewTree() {
		getLog().finest("Building ViewTree");
		if (progressMonitor != null) {
			progressMonitor.progressStateReached(0, 3);
		}

		setAborted(false);
		resetSequenceNumber();

		// Cached here because many layout paths read pagedMedia directly. A change in the
		// document's media type only takes effect on the next build.
		pagedMedia = viewRoot.isPagedMedia();

		// Register listener that disables auto updates while a sequence is being processed.
		if (autoUpdateSequenceListener == null) {
			autoUpdateSequenceListener = new AutoUpdateSequenceListener();
		}

		if (styleChangedListener == null) {
			styleChangedListener = new CSSStyleChangedEventListener(this);
		}

		List scopelist = getScopeManagerList();
		for (int i = 0; i < scopelist.size(); i++) {
			((ScopeManager) scopelist.get(i)).init();
		}

		getTargetTextManager().init();

		// Level 2 marks the whole root as needing a style update before layout.
		setLayoutState((short) 2);
	}

	/**
	 * Styles, then sizes the new tree, reporting progress steps 1 to 3. Each step checks for an
	 * abort, and initialized is set only if all of them finish.
	 */
	private void completeInitialization() {
		if (isAborted()) {
			return;
		}

		if (progressMonitor != null) {
			progressMonitor.progressStateReached(1, 3);
		}

		updateStyle();
		if (isAborted()) {
			return;
		}

		if (progressMonitor != null) {
			progressMonitor.progressStateReached(2, 3);
		}

		// Size the view.
		relayout();
		if (isAborted()) {
			return;
		}

		if (progressMonitor != null) {
			progressMonitor.progressStateReached(3, 3);
		}

		// Only reached when no abort happened, so an aborted build leaves the root uninitialized.
		// validate then does nothing.
		initialized = true;
	}

	/**
	 * Validation may itself abort. In that case no repaint is issued.
	 */
	private void validateAndRepaint() {
		validate();

		if (isAborted()) {
			return;
		}

		repaint();
	}

	/**
	 * Does nothing unless initialized. It also restores auto update and drops the document and
	 * node, so init(CSSStyledDocument) must be called again before reuse.
	 */
	public void release() {
		if (isInitialized()) {
			resetViewTree();

			for (int i = 0; i < scopeManagerList.size(); i++) {
				((ScopeManager) scopeManagerList.get(i)).release();
			}

			targetTextManager.release();
			markerListener.release();
			hyphenator.release();
			fontMatcher.clearCache();
			viewEventManager.release();

			// Reset so a later init starts building immediately instead of deferring.
			autoUpdate = true;
			cssStyledDocument = null;

			imageCache.clear();

			clipportRectangle = null;
			totalContentBounds.setBounds(0, 0, 0, 0);
			lastRequestedWidth = 0;

			viewCharSequence = null;
			textCache = null;
			node = null;
			domViewTreeManager.setDocument(null);
		}
	}

	/**
	 * Marks the root uninitialized and removes all child views. Tree events are framed by the
	 * start and modified notifications, and the box groups are flushed so listeners see the
	 * removals.
	 */
	private void resetViewTree() {
		initialized = false;
		rebuildRequested = false;

		// Notify listeners
		notifyViewTreeStart();

		detachAllTwins();

		// Notify listeners
		notifyViewTreeModified();

		// Fire any outstanding notifications.
		boxListManager.modificationEnd();
		// The box group consistency check runs only when assertions are enabled.
		assert (boxListManager.checkBoxGroupContentConsistency());

		paintBoxes.clear();

		floatCache.invalidate();
		floatsInDocument = 0;

		pendingInvalidations = null;

		// Reset transient data
		currentLayoutedChild = null;
		if (pendingBlockViews != null) {
			pendingBlockViews.clear();
		}

		// Cleared last, after the detached children no longer need their node mappings.
		nodeMap.clear();
	}

	/**
	 * Copy view root properties from another view tree.
	 */
	public void shareViewRootProperties(ViewRoot root, boolean shareImageCache) {
		// Copies settings from another root, typically so that an inner document renders like its
		// host. The resolutions are copied first because the later setters revalidate using them.
		getLog().setLogger(root.getLog().getLogger());

		setCssPixelResolution(root.getCssPixelResolution());
		setOutputDeviceResolution(root.getOutputDeviceResolution());

		setFontRenderContext(root.getFontRenderContext());
		setTransform(root.getTransform());

		setAnimateImages(root.isAnimateImages());
		setFontSizeMultiplier(root.getFontSizeMultiplier());
		setLineHeightNormalValue(root.getLineHeightNormalValue());

		// When shared, both roots use the same properties map and image pool, so changes made
		// through one are visible in the other. Otherwise the map is copied and only the pool's
		// content is shared.
		if (shareImageCache) {
			properties = root.properties;
			imageCache = root.getImageCache();
		}
		else {
			properties = new HashMap(root.properties);
			setSynchronousImageLoading(root.getImageCache().isSynchronousLoading());
			imageCache.shareContent(root.getImageCache());
		}

		setFontMapper(root.getFontMatcher().getFontMapper());
		setLineBreakIterator(root.getLineBreakIterator());
		setBidiProcessor(root.getBidiProcessor());

		getStringPainter().setIgnoreBidi(root.getStringPainter().getIgnoreBidi());
		ShapeFactory borderShapeFactory = getBorderFactory().getShapeFactory();
		ShapeFactory rootBorderShapeFactory = root.getBorderFactory().getShapeFactory();
		borderShapeFactory.setDetectRectangles(rootBorderShapeFactory.getDetectRectangles());
		borderShapeFactory.setSplitRectangles(rootBorderShapeFactory.getSplitRectangles());
		getHyphenator().setHyphenateMode(root.getHyphenator().getHyphenateMode());
		getHyphenator().setHyphenationEngine(root.getHyphenator().getHyphenationEngine());

		// Properties saved in the ViewRoot
		setURLStreamHandler(root.getURLStreamHandler());
		setFontFallbackEnabled(root.isFontFallbackEnabled());
		setCustomFontFallbackFamilies(root.getCustomFontFallbackFamilies());
	}

	/**
	 * Was this root view initialized?
	 */
	public final boolean isInitialized() {
		return initialized;
	}

	/**
	 * Is this view tree currently performing layout?
	 */
	public final boolean isInLayout() {
		return inLayout;
	}

	public final boolean isAborted() {
		return aborted;
	}

	public void abort() {
		setAborted(true);
	}

	void setAborted(boolean aborted) {
		this.aborted = aborted;
	}

	public DallaTorException getTerminatingException() {
		return this.terminatingException;
	}

	public void setTerminatingException(DallaTorException terminatingException) {
		// Only the first terminating exception is kept. Later ones are ignored, and the first one
		// also aborts processing.
		if (this.terminatingException == null) {
			this.terminatingException = terminatingException;
			getLog().finer(this.terminatingException.toString());
			abort();
		}
	}

	public CSSStyleDeclaration getComputedStyle(Element elt, String pseudoElt) {
		// Requires a styled document to be set; otherwise this throws NullPointerException.
		return cssStyledDocument.getComputedStyle(elt, pseudoElt);
	}

	public DocumentView getDocument() {
		// Returns null before a styled document is set.
		return cssStyledDocument != null ? cssStyledDocument.getDocument() : null;
	}

	/**
	 * Pre-increment, so after resetSequenceNumber the first number handed out is 1.
	 */
	int nextSequenceNumber() { return ++sequenceNumber; }

	void resetSequenceNumber() { sequenceNumber = 0; }

	/**
	 * Applications or sub-classes can associate an object to a string identifier.
	 * 
	 * @param identifier A string uniquely identifying the property.
	 * @param value The object associated to the identifier.
	 */
	public void setProperty(String identifier, Object value) {
		// Null identifiers are ignored rather than stored. getProperty returns null for them.
		if (identifier != null) {
			properties.put(identifier, value);
		}
	}

	/**
	 * Applications or sub-classes can associate an object to a string identifier.
	 * 
	 * @param identifier A string uniquely identifying the property.
	 */
	public Object getProperty(String identifier) {
		return (identifier != null) ? properties.get(identifier) : null;
	}

	/**
	 * Applications or sub-classes can mark an identifier so that it references no object any more.
	 * 
	 * @param identifier A string uniquely identifying the property.
	 */
	public void removeProperty(String identifier) {
		if (identifier != null) {
			properties.remove(identifier);
		}
	}

	public final void setFontRenderContext(FontRenderContext frc) {
		// Compared by reference. An equal but distinct context still invalidates styles.
		if (frc != fontRenderContext) {
			fontRenderContext = frc;
			invalidate((short) 2);
		}
	}

	public final FontRenderContext getFontRenderContext() {
		return fontRenderContext;
	}

	/**
	 * All elements in this view tree are rendered using this transform.
	 * 
	 * @param transform an affine transform applied to all drawing of this view tree.
	 */
	public void setTransform(AffineTransform transform) {
		// The border factory gets the same transform so borders are drawn consistently. Positions
		// are recomputed for the whole tree.
		this.transform = transform;
		getBorderFactory().setTransform(transform);

		invalidateComputedPosition(this);
		invalidate((short) 1);
	}

	/**
	 * All elements in this view tree are rendered using this transform.
	 * 
	 * @return transformation applied to the content of this view tree.
	 */
	public AffineTransform getTransform() {
		return transform;
	}

	public boolean isPagedMedia() {
		// Requires a styled document. buildViewTree reads it once into pagedMedia.
		return cssStyledDocument.isPagedMedia();
	}

	public void setDisplayedPagesInRow(int pagesInRow) {
		// Negative counts are rejected. A changed count relayouts only once the tree is
		// initialized.
		if (pagesInRow < 0) {
			throw new IllegalArgumentException("The number of pages displayed in a row needs to be 1 or higher.");
		}
		if (pagesInRow != displayedPagesInRow) {
			displayedPagesInRow = pagesInRow;
			if (isInitialized()) {
				invalidate((short) 1);
			}
		}
	}

	public int getDisplayedPagesInRow() {
		return this.displayedPagesInRow;
	}

	public void setPileLayout(boolean pileLayout) {
		this.pileLayout = pileLayout;
	}

	public boolean isPileLayout() {
		return this.pileLayout;
	}

	public void setCenteredPagesEnabled(boolean centeredPagesEnabled) {
		this.centeredPagesEnabled = centeredPagesEnabled;
	}

	public boolean isCenteredPagesEnabled() {
		return this.centeredPagesEnabled;
	}

	public ProgressMonitor getProgressMonitor() {
		return progressMonitor;
	}

	public void setProgressMonitor(ProgressMonitor progressMonitor) {
		this.progressMonitor = progressMonitor;
	}

	public FontMatcher getFontMatcher() {
		return fontMatcher;
	}

	public void setFontMapper(FontMapper fontMapper) {
		fontMatcher.setFontMapper(fontMapper);
		refresh(2);
	}

	/**
	 * Gets the BoxView that is currently being laid out.
	 * 
	 * @return The BoxView being laid out or null if no layout operation is currently active.
	 */
	public final BoxView getCurrentLayoutedChild() {
		return currentLayoutedChild;
	}

	final void setCurrentLayoutedChild(BoxView laidoutChild) {
		this.currentLayoutedChild = laidoutChild;
	}

	/**
	 * Gets the top column box of all ColumnBoxes that have been started but not yet completed.
	 * 
	 * @return The top column box or null if there isn't a current column box.
	 */
	private final ColumnBox getTopColumnBox() {
		// Returns null when no column box is being laid out.
		if (layoutStack.isEmpty()) {
			return null;
		}
		else {
			return (ColumnBox) layoutStack.peek();
		}
	}

	/**
	 * Gets the stack of column boxes currently being laid out.
	 * 
	 * @return The layout stack.
	 */
	final Stack getLayoutStack() {
		return layoutStack;
	}

	/**
	 * Is the container passed as a parameter currently laid out?
	 * 
	 * @param container Any kind of container.
	 * @return <tt>true</tt> if the container is currently laid out. For column boxes only the top
	 *         of the layout stack counts.
	 */
	final boolean isCurrentLayoutedContainer(UndividableContainerBox container) {
		// Column boxes count only when they are on top of the layout stack. Page boxes and
		// continuous boxes count when they are the current laid-out child. Any other container
		// gives false.
		return container != null && (container.isColumnBox() ? getTopColumnBox() == container : ((container.isPageBox() || container.isContinuousBox()) && getCurrentLayoutedChild() == container));
	}

	/**
	 * Gets the last UndividableContainerBox to be started but not yet completed.
	 * 
	 * @param undividableType The type of the undividable container.
	 * @return The current UndividableContainerBox or null if there isn't one.
	 */
	public final UndividableContainerBox getCurrentLayoutedUndividableContainer(short undividableType) {
		// Types 1 and 2 are answered from the current laid-out child, type 3 from the column
		// stack. Other values give null.
		switch (undividableType) {
		case 1:
		case 2:
			BoxViewNode currentChild = getCurrentLayoutedChild();
			if (currentChild != null && currentChild.isUndividableContainerBox()) {
				return (UndividableContainerBox) currentChild;
			}
			else {
				return null;
			}

		case 3:
			return getTopColumnBox();

		default:
			return null;
		}
	}

	/**
	 * Get a box group by its identifier.
	 * 
	 * @param identifier Must not be null.
	 * @return BoxGroup or null if not found.
	 */
	public final BoxGroup getBoxGroup(Object identifier) {
		return boxListManager.getBoxGroup(identifier);
	}

	/**
	 * Get the manager object for all boxgroups.
	 * 
	 * @return BoxListManager
	 */
	public final BoxListManager getBoxListManager() {
		return boxListManager;
	}

	/**
	 * Reset the vertical offset of all bubbles of this root view.
	 */
	void invalidateBubblePositions() {
		if (hasBubbles()) {
			// Reset the bubble offset on all bubbles
			ArrayList bubbles = (ArrayList) bubblesBoxGroup.getBoxGroupCollection();
			int bubblesNumber = bubbles.size();
			for (int i = 0; i < bubblesNumber; i++) {
				BlockBoxView bubble = (BlockBoxView) bubbles.get(i);
				if (bubble.bubbleData.offset != 0) {
					bubble.bubbleData.offset = 0;
					bubble.invalidateComputedPosition();
				}
			}
		}
	}

	/**
	 * Compute and set the vertical bubble offset in this root view.
	 */
	void layoutBubbles() {
		if (hasBubbles()) {
			List bubbles = (List) bubblesBoxGroup.getBoxGroupCollection();

			int bubblesNumber = bubbles.size();
			if (bubblesNumber > 0) {
				// Sorting is skipped when the list is already in order.
				if (!SortedList.listIsSorted(bubbles, bubblesComparator)) {
					Collections.sort(bubbles, bubblesComparator);
				}
				BlockBoxView previousBubbleBox = (BlockBoxView) bubbles.get(0);
				PageBox previousPageBox = null;
				PageBox pageBox = null;
				if (pagedMedia) {
					previousPageBox = previousBubbleBox.getPageBox();
				}

				for (int i = 1; i < bubblesNumber; i++) {
					BlockBoxView bubbleBox = (BlockBoxView) bubbles.get(i);
					BlockBoxView.BubbleData bubbleData = bubbleBox.bubbleData;

					if (pagedMedia) {
						pageBox = bubbleBox.getPageBox();
					}
					// The first bubble on a new page keeps its own position. Stacking restarts on
					// every page.
					if (pagedMedia && previousPageBox != pageBox) {
						// The current bubble is on a different page than the previous one.
						bubbleData.setOffset(0);
					}
					else {
						Rectangle marginRect1 = previousBubbleBox.getMarginBounds();
						Rectangle marginRect2 = bubbleBox.getMarginBounds();

						// Move the current bubble below the bottom of the previous one.
						int minYPosition2 = marginRect1.y + marginRect1.height - marginRect2.y + 1;

						final boolean offsetChanged = bubbleData.setOffset(bubbleData.offset + minYPosition2);

						// A bubble pushed past the bottom of its page content needs another layout
						// pass. That pass is recorded and applied later, not done now.
						if (offsetChanged && pagedMedia) {
							// The bubble might have been moved beyond its page's content.
							Rectangle marginRect = bubbleBox.getMarginBounds();
							Rectangle pageBoundsRect = pageBox.getContentBounds();
							if (marginRect.y + marginRect.height > pageBoundsRect.y + pageBoundsRect.height) {
								recordLayoutInvalidation(bubbleBox, (short) 1);
							}
						}
					}
					previousBubbleBox = bubbleBox;
					previousPageBox = pageBox;
				}
			}
		}
	}

	public final boolean hasBubbles() {
		return !bubblesBoxGroup.isEmpty();
	}

	/**
	 * Registers a block box view whose location must be propagated to its block formatting parent.
	 * 
	 * @param bv The BlockBoxView that has been relocated.
	 */
	final void addPendingBlockView(BlockBoxView bv) {
		if (bv != null) {
			if (pendingBlockViews == null) {
				pendingBlockViews = new ArrayList();
			}
			pendingBlockViews.add(bv);
		}
	}

	/**
	 * Moves each pending block box view up to its parents until its parent has a block formatter.
	 */
	final void relocatePendingBlockViews() {
		if (pendingBlockViews != null) {
			while (!pendingBlockViews.isEmpty()) {
				BlockBoxView bv = (BlockBoxView) pendingBlockViews.remove(pendingBlockViews.size() - 1);
				BoxView nextAncestor = (BoxView) bv.getParent();
				while (!nextAncestor.getFormatter().isBlockFormatter()) {
					paginationToolkit.moveBoxToParent(bv);
					BoxViewNode newParent = bv.getParent();
					// Stops when moving no longer changes the parent, or when the view lost its
					// parent. This prevents an endless loop when moveBoxToParent cannot move the
					// box.
					if (newParent != null && newParent != nextAncestor) {
						nextAncestor = (BoxView) newParent;
					}
					else {
						break;
					}
				}
			}
		}
	}

	/**
	 * Checks whether the rendered area or the viewport contains a point.
	 */
	public boolean contains(int x, int y) {
		// Before initialization this is always false. Afterwards a point counts when it is inside
		// the rendered content or inside the viewport, if one is set.
		return initialized && ((totalContentBounds.contains(x, y)) || (viewport != null && viewport.contains(x, y)));
	}

	/**
	 * Checks whether the rendered area intersects a rectangular area.
	 * 
	 * @param x Left side of the given rectangle.
	 * @param y Top side of the given rectangle.
	 * @param width Width of the given rectangle.
	 * @param height Height of the given rectangle.
	 * @return <tt>true</tt> if the given rectangle intersects the rendered area.
	 */
	public boolean intersects(int x, int y, int width, int height) {
		return initialized && ((totalContentBounds.intersects(x, y, width, height)) || (viewport != null && viewport.intersects(x, y, width, height)));
	}

	public final CSSViewFactory getViewFactory() {
		return viewFactory;
	}

	public final CSSFormatterFactory getFormatterFactory() {
		return formatterFactory;
	}

	public void setURLStreamHandler(URLStreamHandler urlStreamHandler) {
		this.urlStreamHandler = urlStreamHandler;
	}

	public final URLStreamHandler getURLStreamHandler() {
		return urlStreamHandler;
	}

	public final CSSStyledDocument getCSSStyledDocument() {
		return cssStyledDocument;
	}

	public void setCSSStyledDocument(CSSStyledDocument cssStyledDocument) {
		// Ignored while initialized. Call release first, as init(CSSStyledDocument) does.
		if (!initialized) {
			this.cssStyledDocument = cssStyledDocument;
			whiteSpaceManager.setStyledDocument(cssStyledDocument);
			// The root view's node is the document itself. It is later cast to
			// PSVIDocumentImplExt, so the document must be of that type.
			this.node = (NodeImpl) this.cssStyledDocument.getDocument();
		}
	}

	public final ImagePool getImageCache() {
		return this.imageCache;
	}

	/**
	 * Sets the pixel resolution for shrink to fit paged media.
	 */
	public void setCssPixelResolutionShrinkToFit() {
		if (!initialized) {
			throw new IllegalStateException("ViewRoot must be initialized to compute the shrink to fit pixel resolution.");
		}
		// Worked example: at 96 dpi with a shrink factor of 1.25, the layout resolution becomes
		// round(120) = 120. More CSS pixels per inch makes content smaller.
		setCssPixelResolution(Math.round(getCssPixelResolution() * computeShrinkToFitMultiplier()));
	}

	/**
	 * Sets the pixel resolution used by the layout algorithm.
	 * 
	 * @param cssPixelResolution The number of pixels per inch used for layout.
	 * 
	 * @see #setOutputDeviceResolution(int)
	 */
	public void setCssPixelResolution(int cssPixelResolution) {
		if (cssPixelResolution != this.cssPixelResolution) {
			this.cssPixelResolution = cssPixelResolution;

			// Recomputed with every resolution change, using the same truncate-and-floor rule as
			// the field initializer.
			oneCorePixel = Math.max(1, (int) getCorePixel(1));

			revalidate((short) 2);
		}
	}

	/**
	 * Returns the pixel resolution used by the layout algorithm.
	 * 
	 * @return the pixel resolution in dpi (dots per inch).
	 */
	public int getCssPixelResolution() {
		return cssPixelResolution;
	}

	/**
	 * Sets the output device resolution to which the generated content must be mapped.
	 * The layout is performed using {@link #setCssPixelResolution(int)}.
	 * 
	 * @param outputDeviceResolution The output device's resolution in dots per inch.
	 */
	public void setOutputDeviceResolution(int outputDeviceResolution) {
		if (outputDeviceResolution != this.outputDeviceResolution) {
			this.outputDeviceResolution = outputDeviceResolution;

			oneCorePixel = Math.max(1, (int) getCorePixel(1));

			revalidate((short) 2);
		}
	}

	/**
	 * Returns the dpi of the output device.
	 * 
	 * @return the dpi.
	 */
	public int getOutputDeviceResolution() {
		return this.outputDeviceResolution;
	}

	/**
	 * Returns the resolution in dots per css pixel.
	 * 
	 * @return the resolution as a fraction number.
	 * 
	 * @see #getCorePixel(float)
	 * @see #getCssPixel(float)
	 */
	public final float getPixelConversionFactor() {
		// Worked example: 300 dpi output and 96 CSS dpi give 3.125 device pixels per CSS pixel.
		return (float) outputDeviceResolution / (float) cssPixelResolution;
	}

	/**
	 * Converts the parameter value from css pixels to core pixels.
	 * 
	 * @param cssPixels The size to convert in css pixels.
	 * 
	 * @return The corresponding size within the device's geometry.
	 */
	public final float getCorePixel(float cssPixels) {
		return cssPixels * getPixelConversionFactor();
	}

	/**
	 * Converts the parameter from device pixels to css pixels.
	 * 
	 * @param corePixel The size in core pixels to convert
	 * @return The corresponding size used within the ViewRoot geometry.
	 */
	public final float getCssPixel(float corePixel) {
		return corePixel / getPixelConversionFactor();
	}

	/**
	 * Returns one css pixel in the core resolution, but at least 1.
	 * 
	 * @return int
	 */
	public int getOneCorePixel() {
		return oneCorePixel;
	}

	/**
	 * Converts the parameter point from css pixels to core pixels.
	 * 
	 * @param cssPixelPoint The point to convert in css pixels.
	 * 
	 * @return The corresponding point within the device's geometry.
	 */
	public Point getCorePoint(Point cssPixelPoint) {
		// Each coordinate is rounded separately. At factor 3.125, the CSS point (10, 3) becomes
		// (31, 9). A null input returns null.
		return cssPixelPoint != null ? new Point(Math.round(getCorePixel(cssPixelPoint.x)), Math.round(getCorePixel(cssPixelPoint.y))) : null;
	}

	/**
	 * Converts the parameter point from device pixels to css pixels.
	 * 
	 * @param corePixelPoint the point in core pixels to convert.
	 * 
	 * @return The corresponding point within the ViewRoot geometry.
	 */
	public Point getCssPoint(Point corePixelPoint) {
		return corePixelPoint != null ? new Point(Math.round(getCssPixel(corePixelPoint.x)), Math.round(getCssPixel(corePixelPoint.y))) : null;
	}

	/**
	 * Converts the parameter dimension from css pixels to core pixels.
	 * 
	 * @param cssPixelDimension The dimension to convert in css pixels.
	 * 
	 * @return The corresponding dimension within the device's geometry.
	 */
	public Dimension getCoreDimension(Dimension cssPixelDimension) {
		return cssPixelDimension != null ? new Dimension(Math.round(getCorePixel(cssPixelDimension.width)), Math.round(getCorePixel(cssPixelDimension.height))) : null;
	}

	/**
	 * Converts the parameter dimension from device pixels to css pixels.
	 * 
	 * @param corePixelDimension the dimension in core pixels to convert.
	 * 
	 * @return The corresponding dimension within the ViewRoot geometry.
	 */
	public Dimension getCssDimension(Dimension corePixelDimension) {
		return corePixelDimension != null ? new Dimension(Math.round(getCssPixel(corePixelDimension.width)), Math.round(getCssPixel(corePixelDimension.height))) : null;
	}

	/**
	 * Converts the parameter rectangle from css pixels to core pixels.
	 * 
	 * @param cssPixelRectangle The rectangle to convert in css pixels.
	 * 
	 * @return The corresponding rectangle within the device's geometry.
	 */
	public Rectangle getCoreRectangle(Rectangle cssPixelRectangle) {
		// Each field is rounded independently, so the right edge of the result may differ by one
		// pixel from the rounded converted right edge.
		return cssPixelRectangle != null ? new Rectangle(Math.round(getCorePixel(cssPixelRectangle.x)), Math.round(getCorePixel(cssPixelRectangle.y)), Math.round(getCorePixel(cssPixelRectangle.width)), Math.round(getCorePixel(cssPixelRectangle.height))) : null;
	}

	/**
	 * Converts the parameter rectangle from device pixels to css pixels.
	 * 
	 * @param corePixelRectangle the rectangle in core pixels to convert.
	 * 
	 * @return The corresponding rectangle within the ViewRoot geometry.
	 */
	public Rectangle getCssRectangle(Rectangle corePixelRectangle) {
		return corePixelRectangle != null ? new Rectangle(Math.round(getCssPixel(corePixelRectangle.x)), Math.round(getCssPixel(corePixelRectangle.y)), Math.round(getCssPixel(corePixelRectangle.width)), Math.round(getCssPixel(corePixelRectangle.height))) : null;
	}

	/**
	 * Get the total content size.
	 * 
	 * @return Dimension
	 */
	Dimension getContentSize() {
		// Validates first so the size reflects pending changes. Before initialization the size is
		// 0 by 0.
		if (initialized) {
			validate();
			return totalContentBounds.getSize();
		}
		else {
			return new Dimension(0, 0);
		}
	}

	/**
	 * Get a <code>ViewCharacterIterator</code> over the view character sequence.
	 * 
	 * @return <code>ViewCharacterIterator</code>
	 */
	public ViewCharacterIterator getViewCharacterIterator() {
		return new ViewCharacterIterator(getViewCharSequence());
	}

	public void paint(Graphics2D g) {
		ContinuousBox continuousBox = getContinuousBox();

		if (continuousBox != null) {
			// The graphics object is copied so clipping and state changes here do not leak back to
			// the caller. The copy is disposed at the end.
			Graphics2D g2 = (Graphics2D) g.create();

			// Paint any background colors belonging to this RootView
			currentContinuousView = findBackgroundPaintBox((BoxView) continuousBox.getFirstChild());
			captureClipBounds(g2);
			paintContinuousBackground(g2);

			// Boxes deferred during the child paint are collected in paintBoxes and drawn
			// afterwards, then bubbles on top. The list is cleared before and after so no pass
			// sees stale entries.
			paintBoxes.clear();
			firstChild.paint(g2);
			// A null page means continuous media, which matches boxes whose getPageBox is null.
			paintCollectedBoxes(g2, null);
			paintBubbles(g2, null);

			paintBoxes.clear();

			g2.dispose();
			currentContinuousView = null;
		}
	}

	public void paintPage(int pageIndex, Graphics2D g) {
		// Returns without painting when the index is not a page. In continuous media getPage is
		// always null.
		PageBox pageBox = getPage(pageIndex);
		if (pageBox != null) {
			Graphics2D g2 = (Graphics2D) g.create();

			// Content is clipped to the bleed rectangle.
			clipportRectangle = null;
			clipToShape(g2, pageBox.getBleedRectangle());

			paintBoxes.clear();
			pageBox.paint(g2);

			paintCollectedBoxes(g2, pageBox);
			paintBubbles(g2, pageBox);

			paintBoxes.clear();

			g2.dispose();

			// A second copy is needed because the first one is clipped to the bleed area. Printer
			// marks and page boxes are drawn outside it, up to the media rectangle.
			g2 = (Graphics2D) g.create();
			clipportRectangle = null;
			clipToShape(g2, pageBox.getMediaRectangle());
			pageBox.paintPrinterMarks(g2, tagCreator);
			pageBox.paintPageBoxes(g2, tagCreator);
			g2.dispose();
		}
	}

	/**
	 * Finds the BoxView that paints the document background.
	 * This is the first non-anonymous BoxView when it has background properties or is not the
	 * html element's view, otherwise the body's view among that view's children.
	 * 
	 * @param topBox The first view to test.
	 * 
	 * @return BoxView painting the background or null.
	 */
	private BoxView findBackgroundPaintBox(BoxView topBox) {
		BoxView testBox = topBox;
		// Find first non anonymous BoxView.
		while (testBox != null && testBox.node == null) {
			testBox = (BoxView) testBox.nextSibling;
		}
		if (testBox != null) {
			// The first real view paints the background when it has a visible color or an image,
			// or when it is not the html element. An html view without a background hands the job
			// to its body child.
			if (Painter.isVisibleColor(testBox.getBackgroundColor()) || (testBox.getBackgroundImage() != null) || !testBox.node.getNodeName().equalsIgnoreCase("html"))
				// This view contributes a background
				return testBox;
			else {
				// Select the body's view among the children of the html element's view.
				testBox = (BoxView) testBox.firstChild;
				while (testBox != null) {
					if (testBox.node != null && testBox.node.getNodeName().equalsIgnoreCase("body")) {
						return testBox;
					}
					testBox = (BoxView) testBox.nextSibling;
				}
				// Returns null when the html view has no body child.
				return null;
			}
		}
		else
			return null;
	}

	private void paintContinuousBackground(Graphics2D g) {
		if (currentContinuousView != null) {
			currentContinuousView.paintBackground(g, currentContinuousView.getBackgroundShape(), currentContinuousView.getBackgroundShape().getBounds(), currentContinuousView.getUsedBackgroundColor());
		}
	}

	private void paintBubbles(Graphics2D g, BoxView pageBox) {
		if (hasBubbles()) {
			List bubbles = (List) bubblesBoxGroup.getBoxGroupCollection();
			paintBoxesInList(g, pageBox, bubbles);
		}
	}

	private void paintCollectedBoxes(Graphics2D g, BoxView pageBox) {
		paintBoxesInList(g, pageBox, paintBoxes);
	}

	private void paintBoxesInList(Graphics2D g, BoxView pageBox, List boxes) {
		for (int i = 0; i < boxes.size(); i++) {
			BoxView boxView = (BoxView) boxes.get(i);
			// Only boxes belonging to the given page are painted. Reference comparison, with null
			// matching continuous media.
			if (boxView.getPageBox() == pageBox) {
				boxView.paint(g);
			}
		}
	}

	Rectangle getBoxRectangle() {
		return layoutRectangle;
	}

	/**
	 * The root view has no containing block.
	 * 
	 * @return null
	 */
	public BoxViewNode getContainingBlockBox() {
		return null;
	}

	/**
	 * The root view is never anonymous.
	 * 
	 * @return <code>false</code>
	 */
	public boolean isAnonymous() {
		return false;
	}

	/**
	 * Checks the type of this view.
	 */
	public short getBoxViewType() {
		return 0;
	}

	/**
	 * Get the computed style of the root view.
	 * 
	 * @return the default initial style.
	 */
	ComputedCSSStyleDeclaration determineComputedStyle() {
		return ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE;
	}

	/**
	 * Sets the size of the canvas.
	 * 
	 * @param size the canvas' size
	 */
	public void setCanvasSize(Dimension size) {
		if (!SystemToolkit.objectEquals(size, this.canvasSize)) {
			canvasSize = size;
			repaint();
		}
	}

	/**
	 * Gets the canvas size.
	 * 
	 * @return the canvas size.
	 */
	public Dimension getCanvasSize() {
		return this.canvasSize;
	}

	/**
	 * Gets the canvas rectangle. If the canvas size is defined it is used to set the rectangle
	 * size. Otherwise the viewroot's size is used.
	 * 
	 * @return the canvas rectangle.
	 */
	public final Rectangle getCanvasRectangle() {
		// An explicit canvas size wins over the root's own size. The same rectangle object is
		// returned on every call, so callers must not keep it.
		if (canvasSize != null) {
			canvasRectangle.setSize(canvasSize.width, canvasSize.height);
		}
		else {
			canvasRectangle.setSize(getWidth(), getHeight());
		}
		return canvasRectangle;
	}

	/**
	 * Sets the viewport.
	 * 
	 * @param rect The viewport or <tt>null</tt>.
	 */
	public void setViewport(Rectangle rect) {
		if (!SystemToolkit.objectEquals(rect, this.viewport)) {
			viewport = rect;
		}
	}

	/**
	 * Get the viewport.
	 * 
	 * @return Rectangle
	 */
	public Rectangle getViewport() {
		return this.viewport;
	}

	/**
	 * Sets the area definition to be exclusively used for laying out the contents.
	 * 
	 * @param size The size or <tt>null</tt>.
	 */
	public void setLayoutSize(Dimension size) {
		if (!SystemToolkit.objectEquals(size, this.layoutSize)) {
			// A null layout size is allowed here, but relayout() reads layoutSize.width and would
			// throw on null.
			layoutSize = size;
			invalidate((short) 1);
			if (layoutSize != null) {
				layoutRectangle.setSize(layoutSize.width, layoutSize.height);
			}
			else {
				layoutRectangle.setSize(0, 0);
			}
		}
	}

	public Dimension getLayoutSize() {
		return this.layoutSize;
	}

	/**
	 * Gets the last clip bounds that was used for painting.
	 * 
	 * @return Rectangle or null if no painting operation has occurred.
	 */
	public final Rectangle getClipportRectangle() {
		return clipportRectangle;
	}

	final void captureClipBounds(Graphics2D g) {
		// May store null when the graphics object has no clip.
		clipportRectangle = g.getClipBounds();
	}

	final void clipToShape(Graphics2D g, Shape clipShape) {
		g.clip(clipShape);
		captureClipBounds(g);
	}

	public int getLastRequestedWidth() {
		return lastRequestedWidth;
	}

	public void updateBoxStyle() {
		// Nothing to do.
	}

	/**
	 * Relayout to the current layout size.
	 */
	public void relayout() {
		// The style is updated before layout, even when only the layout is invalid.
		updateStyle();

		relayout(layoutSize.width);
	}

	/**
	 * @param layoutWidth The width to lay out to.
	 */
	public void relayout(int layoutWidth) {
		relayout(layoutWidth, 0);
	}

	/**
	 * Lays out the view tree at the origin.
	 * 
	 * @param layoutWidth The width to lay out to.
	 * @param layoutHeight The height to lay out to.
	 */
	public void relayout(int layoutWidth, int layoutHeight) {
		relayoutBounds(0, 0, layoutWidth, layoutHeight);
	}

	/**
	 * Lays out the view tree at the given position.
	 * 
	 * @param x The x offset of the view in the layouting space.
	 * @param y The y offset of the view in the layouting space.
	 * @param layoutWidth The width to lay out to.
	 * @param layoutHeight The height to lay out to.
	 */
	void relayoutBounds(int x, int y, int layoutWidth, int layoutHeight) {
		// Runs only when the layout is invalid or the requested width has changed. Negative widths
		// are ignored.
		if (getLayoutState() >= 1 || lastRequestedWidth != layoutWidth) {
			if (layoutWidth >= 0) {
				int oldWidth = totalContentBounds.width;
				int oldHeight = totalContentBounds.height;

				lastRequestedWidth = layoutWidth;

				if (isInitialized()) {
					notifyViewTreeStart();
				}

				/*
				 * 1. Invalidate all bubbles so that we start with a clean sheet.
				 */
				assert (recordingInvalidations);
				invalidateBubblePositions();

				/*
				 * 2. Invoke the layout engine, recording any requests to re-layout while
				 * processing the layout operation.
				 */
				layoutInternal(x, y, layoutWidth, layoutHeight);

				// Update the number of all pages within the document
				CounterManager counterManager = (CounterManager) scopeManagers.get("Counter");
				// Only a top-level root sets the total page count. A root wrapped in a replaced
				// element must not overwrite it.
				if (counterManager != null && getViewRootWrapper() == null) {
					counterManager.setTotalPagesCounter(getChildCount());
				}

				/*
				 * 3. Dependency cycle resolving loop: lay out again, at most three times, while the
				 * layout is invalid or invalidations are pending.
				 */
				for (int cycles = 2; (cycles >= 0) && ((getLayoutState() >= 1) || hasPendingInvalidations()); cycles--) {
					recordingInvalidations = false;
					try {
						layoutInternal(x, y, layoutWidth, layoutHeight);
					}
					finally {
						recordingInvalidations = true;
					}
				}

				/*
				 * 4. Complete the layout and fire any outstanding notifications.
				 */
				boxListManager.modificationEnd();
				notifyViewTreeModified();

				notifyViewTreeEnd();

				if (revalidateManager.hasRevalidateListeners()) {
					// The event flag tells listeners whether the content size changed as a result
					// of this layout.
					revalidateManager.fireRevalidateComponentEvent(new RevalidateEvent((oldWidth != totalContentBounds.width) || (oldHeight != totalContentBounds.height)));
				}
			}
		}
	}

	private final void layoutInternal(int x, int y, int layoutWidth, int layoutHeight) {
		// Must be called while inLayout is still false. Recorded invalidations are applied before
		// the flag is set.
		applyPendingInvalidations();

		inLayout = true;
		try {
			ViewRootFormatter formatter = (ViewRootFormatter) getFormatter();
			// Level 1 marks the root's layout as in progress. updateLayoutState(0) afterwards
			// marks it valid again.
			setLayoutState((short) 1);
			if (formatter != null) {
				ViewRootData viewRootData = getViewRootData();
				viewRootData.setXValue(x);
				viewRootData.setYValue(y);
				formatter.layout(layoutWidth, layoutHeight);
			}

			updateLayoutState((short) 0);
			// Cleared before absolute positions and bubbles are computed. Invalidations raised
			// from there apply directly instead of being recorded.
			inLayout = false;

			// Update style and position for all descendants nodes.
			updateAbsolutePositions();
			// Update the bubble's vertical offset
			layoutBubbles();

			// Set the content dimension on commit
			if (formatter != null) {
				// Content size includes the origin offset. For x = 10 and a formatter width of
				// 500, the width is 510.
				totalContentBounds.width = x + formatter.getWidth();
				totalContentBounds.height = y + formatter.getHeight();
			}

			// Run a second time because laying out bubbles may have shifted boxes after the first
			// position update.
			updateLayoutState((short) 0);
			updateAbsolutePositions();

		}
		catch (Throwable e) {
			// Any failure, including errors, is logged, and a full rebuild is requested for the
			// next validate. The finally block always clears inLayout.
			this.logException(e);
			rebuildRequested = true;
			return;
		}
		finally {
			inLayout = false;
		}
	}

	/**
	 * This method is used to compute the absolute positions of each box after layouting. 
	 */
	private final void updateAbsolutePositions() {
		// Continuous media accumulate content bounds directly. Paged media compute absolute
		// positions per subtree.
		if (!pagedMedia) {
			accumulateContentBounds(totalContentBounds);
		}
		else {
			computeAbsolutePositionInSubtree();
		}
	}

	void accumulateContentBounds(Rectangle bounds) {

		// Update style and position for all descendants nodes.
		BoxView curChild = (BoxView) firstChild;
		while (curChild != null) {
			curChild.accumulateContentBounds(bounds);
			curChild = (BoxView) curChild.getNextSibling();
		}

		/*
		 * Negative offsets are cut off so that the bounds start at the origin.
		 */
		if (bounds.x < 0) {
			bounds.width += bounds.x;
			bounds.x = 0;
		}

		if (bounds.y < 0) {
			bounds.height += bounds.y;
			bounds.y = 0;
		}
	}

	void incrementFloatCount() {
		floatsInDocument++;
	}

	void decrementFloatCount() {
		floatsInDocument--;
	}

	public BoxViewBoundary getCaretForIndex(int startIndex) {
		// A negative index gives null. Otherwise the boundary after index - 1 is returned, which
		// is the boundary before the character at index.
		return startIndex < 0 ? null : ((AbstractViewCharSequence) getViewCharSequence()).getBoxViewBoundaryAfter(startIndex - 1);
	}

	/**
	 * Convert a given boundary point to a boundary in this view root.
	 * 
	 * @param startPoint The boundary point to convert.
	 * 
	 * @return BoxViewBoundary The corresponding boundary or <code>null</code> on failure
	 */
	public BoxViewBoundary getCaretForBoundary(BoundaryPoint startPoint) {
		if (startPoint == null) {
			return null;
		}
		ViewCharSequence viewCharSequence = getViewCharSequence();
		int startIndex = viewCharSequence.getFirstIndexForBoundaryPoint(startPoint);
		BoxViewBoundary boundaryForNewIndex = getCaretForIndex(startIndex);
		// When the computed boundary equals the given one, the given object is returned so callers
		// keep its identity. Otherwise the new boundary takes over the given one's magic position.
		if (boundaryForNewIndex != null && startPoint instanceof BoxViewBoundary) {
			// If the given boundary is equal to the computed one it is preferred.
			BoxViewBoundary oldBoundary = (BoxViewBoundary) startPoint;
			if (boundaryForNewIndex.equals(startPoint)) {
				boundaryForNewIndex = oldBoundary;
			}
			else {
				// Keep the magic position
				boundaryForNewIndex.setMagicPosition(oldBoundary.getMagicPosition());
			}
		}
		return boundaryForNewIndex;
	}

	/**
	 * Gets most suitable boundary point obtained from any subviews.
	 * 
	 * @param x x position of entry point.
	 * @param y y position of entry point.
	 * 
	 * @return BoxViewBoundary the boundary point or <tt>null</tt> if no boundary point can be
	 *         obtained.
	 * 
	 * @see BoxView#getBoxViewBoundary(int, int)
	 */
	public BoxViewBoundary getBoxViewBoundary(int x, int y) {
		return getBoxViewBoundary(this, x, y);
	}

	/**
	 * Gets most suitable boundary point obtained from the given view or, failing that, the
	 * boundary closest to the given point among this root view's children.
	 * 
	 * @param container the view that starts the boundary search.
	 * @param x x position of entry point.
	 * @param y y position of entry point.
	 * 
	 * @return BoxViewBoundary the boundary point or <tt>null</tt> if no boundary point can be
	 *         obtained.
	 * 
	 * @see BoxView#getBoxViewBoundary(int, int)
	 */
	public BoxViewBoundary getBoxViewBoundary(BoxViewNode container, int x, int y) {
		// The view root always qualifies. Other containers must contain the point first.
		if (container != null && (container.isViewRoot() || container.contains(x, y))) {
			BoxViewBoundary boundary = null;
			if (container != this) {
				boundary = container.getBoxViewBoundary(x, y);
			}
			else {
				BoxViewNode child = getBoxViewNodeAt(x, y);
				if (child != null) {
					boundary = child.getFormatter().getBoxViewBoundary(x, y);
				}
			}
			if (boundary != null) {
				return boundary;
			}
		}

		// no boundary point found, check the children of this root view
		BoxView curChild = (BoxView) firstChild;
		if (curChild != null) {
			BoxViewBoundary bestBoundary = null;
			do {
				bestBoundary = BoxViewBoundary.chooseCloser(bestBoundary, curChild.getBoxViewBoundary(x, y), x, y);
				curChild = (BoxView) curChild.nextSibling;
			} while (curChild != null);
			return bestBoundary;
		}
		else {
			return null;
		}
	}

	public boolean isNormalFlow() {
		return false;
	}

	/**
	 * This implementation returns 0.
	 */
	public final int getBaseline() {
		return 0;
	}

	/**
	 * The root view is never floated.
	 * 
	 * @return 0
	 */
	public short getFloatType(boolean allowUndeterminate) {
		return 0;
	}

	/**
	 * Sets whether the layout is updated instantly upon invalidation.
	 * 
	 * @param autoUpdate If <tt>true</tt> layout updates are performed at all invalidation.
	 * 
	 * @return <code>true</code> if auto update was set before.
	 */
	public boolean setAutoUpdate(boolean autoUpdate) {
		boolean oldvalue = this.autoUpdate;
		// Turning auto update back on validates at once, which also performs any build or rebuild
		// that was deferred.
		if (this.autoUpdate != autoUpdate) {
			this.autoUpdate = autoUpdate;
			if (this.autoUpdate) {
				validate();
			}
		}
		return oldvalue;
	}

	/**
	 * Checks whether the layout is updated instantly upon invalidation or manually.
	 * 
	 * @return The current update policy flag.
	 */
	public final boolean isAutoUpdating() {
		return autoUpdate;
	}

	public void invalidate(short level) {
		// While a layout runs, an invalidation only takes effect later. Otherwise it is applied
		// now.
		if (inLayout) {
			// Remember this view and invalidate it after the layout.
			recordLayoutInvalidation(this, level);
		}
		else {
			invalidateInternal(level);
		}
	}

	void invalidateInternal(short level) {
		// Level 2 also marks every descendant, because a style change affects the whole subtree.
		if (level == 2) {
			setLayoutStateInSubtree((short) 2);
		}
		setLayoutState(level);
	}

	/**
	 * The layout must be updated before any painting operation to refresh its state.
	 */
	public void validate() {
		// Does nothing while auto update is off, or before initialization unless a build was
		// deferred. Deferred work waits until the next call that passes this check.
		if (!isInitialized() && isAutoUpdating() && rebuildRequested) {
			rebuildRequested = false;
			init();
		}
		else if (isInitialized() && isAutoUpdating()) {
			if (rebuildRequested) {
				rebuildViewTree();
			}
			else {
				validateInternal();
			}
		}
	}

	/**
	 * Rebuilds the view tree if requested, otherwise applies pending invalidations and updates
	 * style and layout according to the layout state. Does nothing while layouting or validating.
	 */
	public void validateInternal() {
		// Calls from inside a layout are only logged. The validating flag stops re-entry from
		// relayout or repaint.
		if (!inLayout) {
			if (!validating) {
				if (rebuildRequested) {
					rebuildViewTree();
				}
				else {
					validating = true;
					try {
						applyPendingInvalidations();

						// Level 1 relayouts. Level 2 restyles, then relayouts. A valid state, 0,
						// does nothing.
						switch (getLayoutState()) {
						case 1:
							relayout();
							repaint();
							break;
						case 2:
							updateStyle();
							relayout();
							repaint();
							break;
						default:
							break;
						}
					}
					finally {
						validating = false;
					}
				}
			}
		}
		else {
			log.finer("Invalid validation call from inside layout...");
		}
	}

	void recordLayoutInvalidation(BoxViewNode viewNode, short level) {
		// A node should be recorded only when it is not already in a worse state than requested.
		// The root is exempt.
		assert (viewNode.getLayoutState() < level || viewNode.isViewRoot());
		if (recordingInvalidations) {
			Short oldLevel;
			if (pendingInvalidations == null) {
				pendingInvalidations = new WeakHashMap();
				oldLevel = null;
			}
			else {
				oldLevel = (Short) pendingInvalidations.get(viewNode);
			}

			// When a node is recorded more than once, the higher level is kept.
			if (oldLevel == null || oldLevel.shortValue() < level) {
				pendingInvalidations.put(viewNode, LayoutStates.LAYOUT_STATES[level]);
			}
		}
	}

	final boolean hasPendingInvalidations() {
		return pendingInvalidations != null && !pendingInvalidations.isEmpty();
	}

	/*
	 * Applies the recorded invalidations to nodes that are still attached to a view root.
	 */
	void applyPendingInvalidations() {
		// Nodes detached in the meantime, where viewRoot is null, are skipped. So are nodes
		// already at or beyond the recorded level. The map is emptied afterwards.
		assert (!inLayout);
		if (hasPendingInvalidations()) {
			Iterator iterator = pendingInvalidations.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry nextEntry = (Map.Entry) iterator.next();
				BoxViewNode viewNode = (BoxViewNode) nextEntry.getKey();
				short level = ((Short) nextEntry.getValue()).shortValue();
				if (viewNode.getLayoutState() < level && viewNode.viewRoot != null) {
					viewNode.invalidateInternal(level);
				}
			}
			pendingInvalidations.clear();
		}
	}

	/**
	 * Registers a listener for modified boxes.
	 * <p/>
	 * See {@link ViewEventManager} for the handled notification types.
	 */
	public final void addBoxModifiedListener(BoxModifiedListener listener) {
		viewEventManager.addBoxModifiedListener(listener);
	}

	/**
	 * Removes a box modification listener.
	 * See {@link ViewEventManager} for the handled modification type.
	 */
	public final void removeBoxModifiedListener(BoxModifiedListener listener) {
		viewEventManager.removeBoxModifiedListener(listener);
	}

	/**
	 * Registers a view event listener.
	 * See {@link ViewEventManager} for the handled modification types.
	 */
	public final void addViewEventListener(int modificationType, ViewEventListener listener) {
		viewEventManager.addViewEventListener(modificationType, listener);

	}

	/**
	 * Removes a view event listener.
	 * See {@link ViewEventManager} for the handled modification types.
	 */
	public final void removeViewEventListener(int modificationType, ViewEventListener listener) {
		viewEventManager.removeViewEventListener(modificationType, listener);
	}

	/**
	 * Registers a view event listener for the specified node.
	 * See {@link ViewEventManager} for the handled modification types.
	 */
	public final void addViewEventListener(int modificationType, ViewEventListener listener, BoxViewNode boxNode) {
		viewEventManager.addViewEventListener(modificationType, listener, boxNode);
	}

	/**
	 * Removes a view event listener for the specified node.
	 * See {@link ViewEventManager} for the handled modification types.
	 */
	public final void removeViewEventListener(int modificationType, ViewEventListener listener, BoxViewNode boxNode) {
		viewEventManager.removeViewEventListener(modificationType, listener, boxNode);
	}

	/**
	 * Marks a box as added.
	 * 
	 * @param node The added box.
	 */
	final void notifyBoxAdded(BoxViewNode node) {
		viewEventManager.markBoxAdded(node);
	}

	/**
	 * Marks a box as changed.
	 * 
	 * @param node The changed box.
	 */
	final void notifyBoxChanged(BoxViewNode node) {
		viewEventManager.markBoxChanged(node);
	}

	/**
	 * Marks a box as moved.
	 * 
	 * @param node The moved box.
	 */
	final void notifyBoxMoved(BoxViewNode node) {
		viewEventManager.markBoxMoved(node);
	}

	/**
	 * Removes the box from all box groups and marks it as removed.
	 * 
	 * @param node The removed box.
	 */
	final void notifyBoxRemoved(BoxViewNode node) {
		// The box is removed from all box groups before the event manager is told, so listeners
		// never see a removed box still in a group.
		viewRoot.getBoxListManager().removeBoxMemberships(node);
		viewEventManager.markBoxRemoved(node);
	}

	/**
	 * Start recording of box modifications.
	 */
	private final void notifyViewTreeStart() {
		viewEventManager.notifyStart(this);
	}

	/**
	 * Finish recording of relocated, removed and changed boxes.
	 */
	private final void notifyViewTreeModified() {
		viewEventManager.notifyModified();
	}

	/**
	 * Notifies the listeners of all previously reported box modifications.
	 */
	private final void notifyViewTreeEnd() {
		viewEventManager.notifyEnd(this);
	}

	/**
	 * Returns the float cache.
	 * 
	 * @return FloatCache.
	 */
	public final FloatCache getFloatCache() {
		return floatCache;
	}

	/**
	 * Returns the total number of floating elements in this document.
	 * 
	 * @return The number of float elements in this view root.
	 */
	public final int getFloatsInDocument() {
		return floatsInDocument;
	}

	/**
	 * Checks whether floats exist in this document.
	 * 
	 * @return <code>true</code> if floats exist in this document, <code>false<code> otherwise.
	 */
	public final boolean hasFloats() {
		return floatsInDocument > 0;
	}

	public void refresh(int level) {
		refresh(node, level);
	}

	public void refresh(Node n, int level) {
		// Ignored before initialization. Level 0 only empties the style cache. Level 2 restyles
		// the views of the node. Level 3 relayouts them and their subtrees. Level 4 only
		// validates. Any other level detaches the node's views and inserts them again.
		if (isInitialized()) {
			switch (level) {
			case 0:
				cssStyledDocument.emptyCache(n);
				break;

			case 2:
				invalidateBoxViewNodes(n, (short) 2, false);
				break;

			case 3:
				invalidateBoxViewNodes(n, (short) 1, true);
				break;

			case 4:
				break;

			default:
				relayoutNode(n);
				break;
			}
			validate();
		}
	}

	private void invalidateBoxViewNodes(Node n, short layoutState, boolean invalidateChildren) {
		List boxViewNodes = findBoxViewNodes(n);
		if (boxViewNodes != null && !boxViewNodes.isEmpty()) {
			// Walks the list backwards.
			for (int j = boxViewNodes.size() - 1; j >= 0; j--) {
				BoxViewNode boxViewNode = (BoxViewNode) boxViewNodes.get(j);
				if (invalidateChildren) {
					boxViewNode.setLayoutStateInSubtree(layoutState);
				}
				boxViewNode.invalidate(layoutState);
			}
		}
	}

	private void relayoutNode(Node n) {
		List boxViewNodes = findBoxViewNodes(n);
		if (boxViewNodes != null && !boxViewNodes.isEmpty()) {
			case1Relayout(n, boxViewNodes);
		}
	}

	/**
	 * Detaches all BoxViews associated with the node from the view tree and reinserts the node
	 * at their common ancestor, or rebuilds the view tree if there is none below the view root.
	 * 
	 * @param node The node for which the content changed
	 * @param viewTreeNodes A list of views generated by node
	 */
	private void case1Relayout(Node node, List viewTreeNodes) {
		BoxViewNode commonAncestor = null;
		// Keeps the parent that compares lowest in the list as the insertion point. Views are
		// detached only after their parent has been read.
		for (int i = viewTreeNodes.size() - 1; i >= 0; i--) {
			BoxViewNode viewTreeNode = (BoxViewNode) viewTreeNodes.get(i);
			/*
			 * Determine the common ancestor of all affected nodes.
			 */
			BoxViewNode ancestor = viewTreeNode.getParent();
			if (commonAncestor == null || commonAncestor.compareTo(ancestor) > 0) {
				commonAncestor = ancestor;
			}

			if (!viewTreeNode.isViewRoot() && viewTreeNode.getParent() != null) {
				viewTreeNode.detachAllTwins();
			}
		}

		// When the root is the only parent, the views cannot be reinserted below it, so the whole
		// tree is rebuilt.
		if (commonAncestor == null || commonAncestor.isViewRoot()) {
			/*
			 * No ancestor below the view root: the view tree must be rebuilt.
			 */
			rebuildViewTree();
		}
		else {
			((BoxView) commonAncestor).insertNodeAndAdjustFormatter(node);
		}
	}

	/**
	 * Returns the first BoxViewNode associated with the node.
	 * 
	 * @param n The node.
	 * 
	 * @return The first boxview contained in the list (if any)
	 */
	public BoxViewNode findBoxViewNode(Node n) {
		List boxViews = findBoxViewNodes(n);
		if (boxViews != null) {
			return (BoxViewNode) boxViews.get(0);
		}
		else {
			return null;
		}
	}

	/**
	 * Returns the BoxViewNode nodes that reflect the passed in Node.
	 * 
	 * @param n The node of which the box view nodes are requested.
	 * 
	 * @return A list of views, or null if no view is found. The list may not be modified in any
	 *         way.
	 */
	public final List findBoxViewNodes(Node n) {
		// Returns null for nodes without views. The list belongs to the node map and must not be
		// modified.
		List nodeBoxes = nodeMap.getBoxViews(n);
		return nodeBoxes;
	}

	/**
	 * Gets the BoxViewNode that is under the point passed.
	 * 
	 * @param x The point's X coordinate.
	 * @param y The point's Y coordinate.
	 * 
	 * @return BoxViewNode or null for not found.
	 */
	public final BoxViewNode findBoxViewNode(int x, int y) {
		return boxAreaIndex.getBoxView(x, y);
	}

	/**
	 * Gets all BoxViewNodes that are under the point passed.
	 * 
	 * @param x The point's X coordinate.
	 * @param y The point's Y coordinate.
	 * 
	 * @return The list with all found views.
	 */
	public final List findBoxViewNodes(int x, int y) {
		return (List) boxAreaIndex.getBoxViews(x, y, null);
	}

	/**
	 * Gets all BoxViewNodes that are under the area passed.
	 * 
	 * @param x Left upper corner x position.
	 * @param y Left upper corner y position.
	 * @param width Width of the area.
	 * @param height Height of the area.
	 * @param boxViewNodes Collection to put the views in.
	 * 
	 * @return The collection with all found views.
	 */
	public final Collection findBoxViewNodes(int x, int y, int width, int height, Collection boxViewNodes) {
		return boxAreaIndex.getBoxViews(x, y, width, height, boxViewNodes);
	}

	public final int getPageCount() {
		// Paged media count page boxes. Continuous media count one page once initialized,
		// otherwise zero.
		if (pagedMedia) {
			return getChildCount();
		}
		else if (isInitialized()) {
			return 1;
		}
		else {
			return 0;
		}
	}

	protected List getGeneratedBoxesBoxes(short groupIdentifier) {
		return null;
	}

	public PageBox getPage(int i) {
		if (pagedMedia) {
			// Indices are not checked here; getChild decides what happens out of range.
			return (PageBox) getChild(i);
		}
		else {
			return null;
		}
	}

	/**
	 * Returns the total page count held by the counter manager.
	 */
	public final int getTotalPages() {
		CounterManager counterManager = (CounterManager) scopeManagers.get("Counter");
		if (counterManager != null) {
			return counterManager.getTotalPagesCounter();
		}
		else {
			return 0;
		}
	}

	/**
	 * Register pre- and post-paint listener.
	 * 
	 * @param pl PaintListener. Ignored if null.
	 */
	public void addPaintListener(PaintListener pl) {
		if (pl != null) {
			if (paintListeners == null) {
				paintListeners = new ListenerList();
				// The listener list's logger is kept in sync with this root's logger.
				new BeanPropertySynchronizer(log, "logger", paintListeners.getLog(), "logger", 1);
			}
			paintListeners.add(pl);

			// A listener flagged to be passed down is also registered with the inner view roots
			// box group, so nested documents notify it too.
			if (pl.isPassedDown()) {
				InnerViewRootBoxGroup innerViewRootBoxGroup = (InnerViewRootBoxGroup) getBoxGroup(InnerViewRootBoxGroup.INNER_VIEWROOT_BOX_GROUP_IDENTIFIER);
				innerViewRootBoxGroup.addPaintListener(pl);
			}
		}
	}

	public void removePaintListener(PaintListener pl) {
		if (pl != null) {
			if (paintListeners != null) {
				paintListeners.remove(pl);
			}

			if (pl.isPassedDown()) {
				InnerViewRootBoxGroup innerViewRootBoxGroup = (InnerViewRootBoxGroup) getBoxGroup(InnerViewRootBoxGroup.INNER_VIEWROOT_BOX_GROUP_IDENTIFIER);
				innerViewRootBoxGroup.removePaintListener(pl);
			}
		}
	}

	/**
	 * Gets the list of any registered PaintListener objects.
	 * 
	 * @return ListenerList or null if no listener has been registered.
	 */
	public final ListenerList getPaintListers() {
		return paintListeners;
	}

	void firePrePaintListeners(BoxView bv, Graphics2D g2) {
		if (paintListeners != null) {
			paintListeners.fireEvent(bv, g2, prePaintHandler);
		}
	}

	void firePostPaintListeners(BoxView bv, Graphics2D g2) {
		if (paintListeners != null) {
			paintListeners.fireEvent(bv, g2, postPaintHandler);
		}
	}

	public void setColorConverter(CSSColorConverter colorConverter) {
		this.colorConverter = colorConverter;
	}

	public final CSSColorConverter getColorConverter() {
		return colorConverter;
	}

	public final Painter getBoxPainter() {
		return boxPainter;
	}

	public void setBoxPainter(Painter boxPainter) {
		this.boxPainter = boxPainter;
		getBorderFactory().setPainter(this.boxPainter);
	}

	public final BorderFactory getBorderFactory() {
		if (borderFactory == null) {
			borderFactory = new BorderFactory();
		}
		return borderFactory;
	}

	public final StringPainter getStringPainter() {
		return stringPainter;
	}

	public final BreakIterator getLineBreakIterator() {
		if (lineBreakIterator == null) {
			lineBreakIterator = BreakIteratorFactory.getLineInstance();
		}

		return this.lineBreakIterator;
	}

	public void setLineBreakIterator(BreakIterator newLineBreakIterator) {
		lineBreakIterator = newLineBreakIterator;
	}

	public BidiProcessor getBidiProcessor() {
		return this.bidiProcessor;
	}

	public void setBidiProcessor(BidiProcessor bidiProcessor) {
		this.bidiProcessor = bidiProcessor;
	}

	/**
	 * Returns the ViewInfo objects with the padding, content, border and margin rectangles and
	 * the page number of each view of the node.
	 * 
	 * @param n The node.
	 * 
	 * @return ArrayList of ViewInfo objects, or null if the node has no views.
	 */
	public ArrayList getViewInfo(Node n) {
		List boxViews = viewRoot.findBoxViewNodes(n);
		if (boxViews != null) {
			ArrayList ViewInfoList = new ArrayList();
			// One array is reused for all views. ViewInfo is handed the same array each time, with
			// index 2 as border, 1 as content, 0 as padding, 3 as margin and 4 empty.
			Rectangle[] viewRectangles = new Rectangle[5];
			int spanPage = 1;
			for (Iterator iter = boxViews.iterator(); iter.hasNext();) {
				BoxView bv = (BoxView) iter.next();
				if (viewRoot.pagedMedia) {
					spanPage = bv.getPageBox().getPageNumber();
				}
				viewRectangles[2] = bv.getBorderRectangle();
				viewRectangles[1] = bv.getContentBounds();
				viewRectangles[0] = bv.getPaddingRectangle();
				viewRectangles[3] = bv.getMarginRectangle();
				viewRectangles[4] = null;
				ViewInfo info = new ViewInfo(viewRectangles, spanPage);
				ViewInfoList.add(info);
			}
			return ViewInfoList;
		}
		else {
			return null;
		}
	}

	/**
	 * Returns the ViewInfo objects for a range of characters of the view character sequence.
	 * The offsets are swapped if startOffset is greater than endOffset.
	 * 
	 * @param startOffset
	 * @param endOffset
	 * @return ArrayList<ViewInfo> - ViewInfo objects for the range of characters defined between
	 *         startOffset and endOffset
	 */
	public ArrayList getViewInfoForText(int startOffset, int endOffset) {
		int newtmp;
		// Offsets may come in either order. They are swapped so the range runs forward.
		if (startOffset > endOffset) {
			// switch vars
			newtmp = startOffset;
			startOffset = endOffset;
			endOffset = newtmp;
		}

		ViewCharSequence csq = getViewCharSequence();
		return viewRoot.getViewInfosForRange(csq.getBoundaryContainer(startOffset, endOffset));
	}

	/**
	 * Returns the ViewInfo objects for a single text node only for a range of offsets
	 * 
	 * @param c The <code>CharacterData</code> obj to be found in the view tree.
	 * @param startOffset
	 * @param endOffset
	 * @return list of ViewInfo objects for the passed text node, null if no view node
	 *         was found for the specified node
	 */
	private ArrayList getViewInfosForCharacterData(CharacterData c, int startOffset, int endOffset) {
		List boxViewNodes = viewRoot.findBoxViewNodes(c);
		if (boxViewNodes == null) {
			return null;
		}
		ArrayList resArr = new ArrayList();

		for (int i = 0; i < boxViewNodes.size(); i++) {

			ArrayList viewArr = getViewInfosForView((BoxView) boxViewNodes.get(i), startOffset, endOffset);
			if (viewArr != null) {
				resArr.addAll(viewArr);
			}
		}
		return resArr;
	}

	/**
	 * Returns the ViewInfo objects for the text nodes of a range
	 * 
	 * @param dRange
	 * @return list of ViewInfo objects
	 */
	private ArrayList getViewInfosForRange(Range dRange) {
		// normalize the range
		BoundaryContainer domRange = (BoundaryContainer) dRange;
		// The range is normalized in place before its containers are read.
		domRange.normalize();

		ArrayList textNodes;
		int i;
		ArrayList result = new ArrayList();

		Node startContainer = domRange.getStartContainer();
		Node endContainer = domRange.getEndContainer();

		// if both containers are the same text node, just add its character data to the result
		if (startContainer.equals(endContainer) && DOMToolkit.isTextOrCDATANode(endContainer)) {
			ArrayList tmpArr = getViewInfosForCharacterData((CharacterData) startContainer, domRange.getStartOffset(), domRange.getEndOffset());
			if (tmpArr != null) {
				result.addAll(tmpArr);
			}
			return result;
		}
		else {

			// get All Text Nodes within range
			textNodes = RangeToolkit.getAllTextNodes(domRange);
			if (textNodes == null || textNodes.size() <= 0) {
				// nothing found
				return result;
			}

			CharacterData cData;
			int textNodesSize = textNodes.size();

			// for each node, get ViewInfo objects
			for (i = 0; i < textNodesSize; i++) {
				cData = (CharacterData) textNodes.get(i);

				ArrayList tmpArr = null;
				// The first node starts at the range's start offset, the last one ends at its end
				// offset, and the nodes in between are taken whole.
				if (i == 0 && startContainer.equals(cData)) {
					// From startOffset to the end
					tmpArr = getViewInfosForCharacterData(cData, domRange.getStartOffset(), cData.getLength());
				}
				else if (i == textNodes.size() - 1 && endContainer.equals(cData)) {
					// From 0 to the endOffset
					tmpArr = getViewInfosForCharacterData(cData, 0, domRange.getEndOffset());
				}
				else {
					// Whole node
					tmpArr = getViewInfosForCharacterData(cData, 0, cData.getLength());
				}

				if (tmpArr != null) {
					result.addAll(tmpArr);
				}
			}

			return result;
		}
	}

	/**
	 * Creates the ViewInfo objects for a text view of a CharacterData. Each holds the rectangles
	 * at the indices padding 0, content 1, margin 3 and selection 4.
	 * 
	 * @param view View that was generated by a CharacterData
	 * @param startOffset
	 * @param endOffset
	 * @return list of ViewInfo objects
	 */
	private ArrayList getViewInfosForView(BoxView view, int startOffset, int endOffset) {
		ArrayList resArr = new ArrayList();
		int spanPage = 1;

		if (viewRoot.pagedMedia) {
			spanPage = view.getPageBox().getPageNumber();
		}

		Formatter formatter = view.getFormatter();
		if (formatter.isTextFormatter()) {
			TextFormatter textFormatter = (TextFormatter) formatter;
			String viewTextContent = textFormatter.getViewTextContent();

			// map text offsets
			startOffset = textFormatter.convertDomToViewTextOffset(startOffset);
			endOffset = textFormatter.convertDomToViewTextOffset(endOffset);
			if (startOffset < 0 || startOffset > endOffset || viewTextContent.length() < endOffset) {
				return resArr;
			}

			InlineBoxView bv = (InlineBoxView) view;

			if (!bv.isLineSplitted()) {
				// just get ViewInfo for inline box view
				resArr.add(new ViewInfo(computeFragmentRectangles(bv, startOffset, endOffset, formatter), spanPage));
			}
			else {
				// create view infos for the fragments that contain the range
				InlineBoxViewFragment firstInlineBoxViewFragment = bv.getFirstInlineBoxViewFragment();
				while (firstInlineBoxViewFragment != null) {

					int fragmentStartIndex = firstInlineBoxViewFragment.getFragmentTextOffset();
					int fragmentEndIndex = fragmentStartIndex + firstInlineBoxViewFragment.getFragmentText().length();

					// Every fragment that holds or overlaps the range produces a result for its
					// part of the range.
					if ((startOffset >= fragmentStartIndex && endOffset <= fragmentEndIndex)
							|| (startOffset < fragmentEndIndex && endOffset > fragmentStartIndex)) {

						resArr.add(new ViewInfo(computeFragmentRectangles(firstInlineBoxViewFragment,
								Math.max(startOffset, fragmentStartIndex) - fragmentStartIndex,
								Math.min(endOffset, fragmentEndIndex) - fragmentStartIndex, formatter), spanPage));
					}
					firstInlineBoxViewFragment = firstInlineBoxViewFragment.getNextInlineBoxViewFragment();
				}
			}
		}
		return resArr;
	}

	/**
	 * Create the 5 rectangle list, initializing the ViewInfo
	 * @param fragment
	 * @param startOffset starting index inside the string
	 * @param endOffset ending index inside the string
	 * @param formatter
	 * @return the rectangles
	 */
	private Rectangle[] computeFragmentRectangles(LineFragment fragment, int startOffset, int endOffset, Formatter formatter) {

		Rectangle[] viewRectangles = new Rectangle[5];

		// Offsets are relative to the fragment's text.
		String str = fragment.getFragmentText();
		Rectangle contentRect = fragment.getContentRectangle();

		// get string width up to index
		int beforeStrWidth = formatter.getStringWidth(
				str.substring(0, startOffset), fragment.getOverrideFont(), false);
		// get substring width for the given range
		int substringWidth = formatter.getStringWidth(
				str.substring(startOffset, endOffset),
				fragment.getOverrideFont(), false);

		// The rectangles start at the box's x position plus the width of the preceding text.
		// The selection rectangle spans the height of the fragment's line box.
		int topInlineRenderingBounds = fragment.getInlineBoxView().getInlineFormattingContext().getContentRectangle().y;
		viewRectangles[4] = new Rectangle(
				contentRect.x + beforeStrWidth,
				fragment.getYPos() + topInlineRenderingBounds,
				substringWidth,
				fragment.getLineBox().getHeight());

		viewRectangles[1] = new Rectangle(
				contentRect.x + beforeStrWidth,
				contentRect.y,
				substringWidth,
				contentRect.height);

		Rectangle margins = fragment.getMarginRectangle();
		viewRectangles[3] = new Rectangle(
				margins.x + beforeStrWidth,
				margins.y,
				substringWidth,
				margins.height);

		Rectangle padding = fragment.getPaddingRectangle();
		viewRectangles[0] = new Rectangle(
				padding.x + beforeStrWidth,
				padding.y,
				substringWidth,
				padding.height);

		return viewRectangles;
	}

	/**
	 * Returns the Counter Manager.
	 * 
	 * @return the Counter Manager.
	 */
	public CounterManager getCounterManager() {
		return (CounterManager) scopeManagers.get("Counter");
	}

	/**
	 * Returns the Named String Manager.
	 * 
	 * @return the Named String Manager.
	 */
	public NamedStringManager getNamedStringManager() {
		return (NamedStringManager) scopeManagers.get("NamedString");
	}

	/**
	 * @param scope
	 * @return the ScopeManager object.
	 */
	public ScopeManager getScopeManager(String scope) {
		return (ScopeManager) scopeManagers.get(scope);
	}

	/**
	 * @return The manager for target text.
	 */
	public final TargetTextManager getTargetTextManager() {
		return targetTextManager;
	}

	/**
	 * @return the replaced element wrapping this view root, or null.
	 */
	public InnerXHTMLReplacedElement getViewRootWrapper() {
		return this.viewRootWrapper;
	}

	/**
	 * @return the TagCreator.
	 */
	public TagCreator getTagCreator() {
		return tagCreator;
	}

	/**
	 * Set the tag creator used when painting page marks.
	 * 
	 * @param tagCreator The TagCreator.
	 */
	public void setTagCreator(TagCreator tagCreator) {
		this.tagCreator = tagCreator;
	}

	public ColorBarPainterData getColorBarPainterData() {
		// When a non-CMYK color space is enforced, no color bars exist. The data is created on
		// first use and its colors are filled in lazily.
		if (colorConverter.isEnforceColorSpace() && colorConverter.getPreferredColorSpace() != CSSColorConverter.COLOR_SPACE_CMYK)
			return null; // no color bars for other than CMYK output
		if (colorBarPainterData == null) {
			colorBarPainterData = new ColorBarPainterData(this);
		}

		if (!colorBarPainterData.isColorsAvailable()) {
			colorBarPainterData.createColors();
		}

		return colorBarPainterData;
	}

	public boolean isFontFallbackEnabled() {
		return fontFallbackEnabled;
	}

	public void setFontFallbackEnabled(boolean b) {
		fontFallbackEnabled = b;
	}

	public String[] getCustomFontFallbackFamilies() {
		return customFontFallbackFamilies;
	}

	public void setCustomFontFallbackFamilies(String[] customFontFallbackFamilies) {
		this.customFontFallbackFamilies = customFontFallbackFamilies;
	}

	/**
	 * Default font families tried in this order.
	 */
	public static final String[] DEFAULT_FONT_FALLBACK_FAMILIES = new String[] {
		"Arial Unicode MS",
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
		"Last Resort",
	};

	/**
	 * Removes all child views and listeners. Scope manager auto updates are switched off during
	 * teardown so the removals cause no recomputation. The old flags are restored before each
	 * manager is released.
	 */
	void detachAllTwins() {
		// Disable auto updating of the scope managers while the tree is torn down
		boolean[] te = swapScopeManagerAutoUpdate(false);
		if (autoUpdateSequenceListener != null) {
			autoUpdateSequenceListener.detachSequenceListener();
			autoUpdateSequenceListener = null;
		}

		if (styleChangedListener != null) {
			styleChangedListener.unregister();

			styleChangedListener = null;
		}

		releaseResources();

		BoxViewNode child = getFirstChild();
		while (child != null) {
			BoxViewNode nextChild = child.getNextSibling();
			child.removeFromTree();
			child = nextChild;
		}

		/*
		 * Restore the auto update flags and release the scope managers
		 */
		for (int i = 0; i < te.length; i++) {
			ScopeManager scopeManager = (ScopeManager) scopeManagerList.get(i);
			scopeManager.setAutoUpdateEnabled(te[i]);
			scopeManager.release();
		}
		targetTextManager.release();
	}

	/**
	 * Adds a <code>ScopeManager</code>.
	 * 
	 * @param scope the scope identifier.
	 * @param scopeManager the <code>ScopeManager</code> to add.
	 */
	public void addScopeManager(String scope, ScopeManager scopeManager) {
		// Replacing a scope removes the old manager from the list too, so each scope has one
		// entry. The new manager goes to the end.
		Object oldValue = scopeManagers.put(scope, scopeManager);
		if (oldValue != null) {
			scopeManagerList.remove(oldValue);
		}
		scopeManagerList.add(scopeManager);
	}

	/**
	 * Removes a <code>ScopeManager</code>.
	 * 
	 * @param scope the scope identifier.
	 */
	public void removeScopeManager(String scope) {
		Object oldValue = scopeManagers.remove(scope);
		if (oldValue != null) {
			scopeManagerList.remove(oldValue);
		}
	}

	/**
	 * The list can be accessed for tree traversing. It shall not be used to modify the list
	 * directly.
	 * 
	 * @return List
	 */
	List getScopeManagerList() {
		return scopeManagerList;
	}

	private boolean[] swapScopeManagerAutoUpdate(boolean updateing) {
		// Stores each manager's old flag and sets the new one, so the caller can restore them.
		boolean te[] = new boolean[scopeManagerList.size()];
		for (int i = 0; i < te.length; i++) {
			ScopeManager scopeManager = (ScopeManager) scopeManagerList.get(i);
			te[i] = scopeManager.isAutoUpdateEnabled();
			scopeManager.setAutoUpdateEnabled(updateing);
		}

		return te;
	}

	/**
	 * Auto update is off while a document sequence runs and back on at its end. Turning it back on
	 * validates everything changed during the sequence at once.
	 */
	private class AutoUpdateSequenceListener implements SequenceListener {
		public AutoUpdateSequenceListener() {
			// Registers with the document's sequence manager. The node must already be a
			// PSVIDocumentImplExt when this is constructed.
			PSVIDocumentImplExt implDoc = (PSVIDocumentImplExt) node;
			implDoc.getSequenceManager().addSequenceListener(this);
		}

		final void detachSequenceListener() {
			PSVIDocumentImplExt implDoc = (PSVIDocumentImplExt) node;
			implDoc.getSequenceManager().removeSequenceListener(this);
		}

		public void sequenceStart() {
			setAutoUpdate(false);
		}

		public void sequenceEnd() {
			setAutoUpdate(true);
		}
	}

	class BubblesComparator implements Comparator {
		public int compare(Object obj1, Object obj2) {
			BoxView bubbleBox1 = (BoxView) obj1;
			BoxView bubbleBox2 = (BoxView) obj2;

			assert (bubbleBox1.isBubble());
			assert (bubbleBox2.isBubble());

			// In paged media, bubbles on different pages are ordered by page first.
			if (pagedMedia) {
				PageBox page1 = bubbleBox1.getPageBox();
				PageBox page2 = bubbleBox2.getPageBox();
				if (page1 != page2) {
					// Bubbles on different pages are ordered by their pages
					assert (page1 != null && page2 != null);
					return page1.compareTo(page2);
				}
			}

			// Compare the start position of the bubbles by comparing the upper margin bounds
			Rectangle marginRect1 = bubbleBox1.getMarginBounds();
			Rectangle marginRect2 = bubbleBox2.getMarginBounds();
			// The current offset is subtracted, so bubbles sort by their unshifted position. For
			// example, a bubble at y = 151 with offset 31 sorts as 120, so repeated layouts do not
			// reorder it.
			int boxPosition = (marginRect1.y - bubbleBox1.getBubbleData().offset) - (marginRect2.y - bubbleBox2.getBubbleData().offset);
			if (boxPosition != 0) {
				return boxPosition;
			}

			// For the tie breaker, re-use the overall order in the document
			return bubbleBox1.compareTo(bubbleBox2);
		}
	}

	static final class FixedBoxGroup extends AbstractCollectionBoxGroup {
		public FixedBoxGroup(ViewRoot viewRoot) {
			super(viewRoot);
		}

		public boolean isMember(BoxViewNode boxViewNode) {
			// The root itself is never a member.
			return !boxViewNode.isViewRoot() && ((BoxView) boxViewNode).isFixedPositioned();
		}
	}

	static final class BubblesBoxGroup extends AbstractCollectionBoxGroup {
		public BubblesBoxGroup(ViewRoot viewRoot) {
			super(viewRoot);
		}

		public boolean isMember(BoxViewNode boxViewNode) {
			return !boxViewNode.isViewRoot() && ((BoxView) boxViewNode).isBubble();
		}
	}

	static final class PrePaintHandler implements ListenerList.DoubleParamHandler {
		public void handleEvent(Object pl, Object bv, Object g2) {
			((PaintListener) pl).prePaint((BoxView) bv, (Graphics2D) g2);
		}
	}

	static final class PostPaintHandler implements ListenerList.DoubleParamHandler {
		public void handleEvent(Object pl, Object bv, Object g2) {
			((PaintListener) pl).postPaint((BoxView) bv, (Graphics2D) g2);
		}
	}
}
