package com.dallator.edf;

import com.dallator.edf.accessibility.AccessibleActionImpl;
import com.dallator.edf.accessibility.AccessibleEditableTextImpl;
import com.dallator.edf.accessibility.AccessibleTextImpl;
import com.dallator.edf.autocorrect.AutoCorrectEngine;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretEvent;
import com.dallator.edf.caret.CaretListener;
import com.dallator.edf.caret.SelectionDescriptor;
import com.dallator.edf.caret.SelectionManager;
import com.dallator.edf.changes.ChangeListStyleRange;
import com.dallator.edf.comments.CommentListStyleRange;
import com.dallator.edf.spellcheck.SpellCheckEngine;
import com.dallator.edf.spellcheck.SpellChecker;
import com.dallator.edf.tooltip.JXHTMLToolTip;
import com.dallator.edf.tooltip.ToolTipHandlerList;
import com.dallator.edf.transfer.XMLTransferHandler;
import com.dallator.css.MediaAcceptor;
import com.dallator.util.bidi.BidiProcessor;
import com.dallator.util.FloatIterator;
import com.dallator.util.FloatIteratorImpl;
import com.dallator.util.GroupMap;
import com.dallator.util.LanguageToolkit;
import com.dallator.util.ListenerList;
import com.dallator.util.Log;
import com.dallator.util.SystemToolkit;
import com.dallator.util.awt.AWTToolkit;
import com.dallator.util.awt.AutoscrollSupport;
import com.dallator.util.awt.ClipboardSupport;
import com.dallator.util.awt.PaintSupport;
import com.dallator.util.awt.Paintable;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.swing.ComponentScroller;
import com.dallator.util.swing.JComponentExt;
import com.dallator.util.swing.SwingToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;
import com.dallator.xml.core.model.style.StyleResolver;
import com.dallator.xml.core.model.style.MediaAcceptorImpl;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.util.NodeBoxKey;
import com.dallator.xml.core.util.ViewInfo;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.BoxViewBoundary;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.BoundsConsumer;
import com.dallator.xml.core.view.css.RepaintListener;
import com.dallator.xml.core.view.css.FlagHolder;
import com.dallator.xml.core.view.css.RevalidateEvent;
import com.dallator.xml.core.view.css.RevalidateListener;
import com.dallator.xml.core.view.css.ViewChangeListener;
import com.dallator.xml.core.util.BubbleStyleSheetManager;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.WhitespaceChecker;
import com.dallator.xml.core.view.css.dom.IntrinsicEventListener;
import com.dallator.xml.core.view.css.hyphenation.HyphenationProvider;
import com.dallator.xml.core.view.css.component.ComponentModule;
import com.dallator.xml.core.view.css.p.TextModel;
import com.dallator.xml.core.view.css.text.TextModelCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharacterIterator;
import com.dallator.xml.sourceloader.XMLContainer;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.print.Pageable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TooManyListenersException;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleAction;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleEditableText;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;
import javax.accessibility.AccessibleText;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;

import org.w3c.dom.Node;

/**
 * This is the main user interface component for editing and
 * displaying either XHTML documents or CSS styled XML.
 *
 * @see XMLEditorKit
 */
public class EditorComponent extends JComponentExt implements Scrollable, Autoscroll, Accessible {

  /**
   * Graphic antialiasing property name.
   */
  public static final String GRAPHIC_ANTIALIASING_PROPERTY_NAME = "graphicAntialiasing";

  /**
   * Graphic antialiasing default value.
   */
  public static final boolean GRAPHIC_ANTIALIASING_DEFAULT_VALUE = true;

  /**
   * Text antialiasing property name.
   */
  public static final String TEXT_ANTIALIASING_PROPERTY_NAME = "textAntialiasing";

  /**
   * Text antialiasing default value.
   */
  public static final boolean TEXT_ANTIALIASING_DEFAULT_VALUE = true;

  /**
   * Image antialiasing property name.
   */
  public static final String IMAGE_ANTIALIASING_PROPERTY_NAME = "imageAntialiasing";

  /**
   * Image antialiasing default value.
   */
  public static final boolean IMAGE_ANTIALIASING_DEFAULT_VALUE = true;

  /**
   * Fractional font metrics property name.
   */
  public static final String FRACTIONAL_METRICS_PROPERTY_NAME = "fractionalMetrics";

  /**
   * Fractional font metrics default value.
   */
  public static final boolean FRACTIONAL_METRICS_DEFAULT_VALUE = false;

  /**
   * Output device resolution property name.
   *
   * @see #setOutputDeviceResolution(int)
   * @see #setFractionalMetrics(boolean)
   */
  public static final String OUTPUT_DEVICE_RESOLUTION_PROPERTY_NAME = "outputDeviceResolution";

  /**
   * Output device resolution default value.
   */
  public static final int OUTPUT_DEVICE_RESOLUTION_DEFAULT_VALUE = SystemToolkit.SCREEN_RESOLUTION;

  /**
   * CSS pixel resolution property name.
   *
   * @see #setOutputDeviceResolution(int)
   * @see #setFractionalMetrics(boolean)
   */
  public static final String CSS_PIXEL_RESOLUTION_PROPERTY_NAME = "cssPixelResolution";

  /**
   * CSS pixel resolution default value.
   */
  public static final int CSS_PIXEL_RESOLUTION_DEFAULT_VALUE = SystemToolkit.SCREEN_RESOLUTION;

  /**
   * Default value for the background property.
   *
   * @see #setBackground(java.awt.Color)
   */
  public static final Color BACKGROUND_COLOR = SwingToolkit.getDefaultTextPaneColor("background");

  /**
   * Background property name.
   *
   * @see #setBackground(java.awt.Color)
   */
  public static final String BACKGROUND_PROPERTY_NAME = "background";

  /**
   * Background default value.
   *
   * @see #setBackground(java.awt.Color)
   */
  public static final Color BACKGROUND_DEFAULT_VALUE = SwingToolkit.getDefaultTextPaneColor("background");

  /**
   * Default value for the foreground property.
   *
   * @see #setForeground(java.awt.Color)
   */
  public static final Color FOREGROUND_COLOR = SwingToolkit.getDefaultTextPaneColor("foreground");

  /**
   * Foreground property name.
   *
   * @see #setForeground(java.awt.Color)
   */
  public static final String FOREGROUND_PROPERTY_NAME = "foreground";

  /**
   * Foreground default value.
   *
   * @see #setForeground(java.awt.Color)
   */
  public static final Color FOREGROUND_DEFAULT_VALUE = SwingToolkit.getDefaultTextPaneColor("foreground");

  /**
   * Default value for the inactive background property.
   *
   * @see #setInactiveBackground(java.awt.Color)
   */
  public static final Color INACTIVE_BACKGROUND_COLOR = SwingToolkit.getDefaultTextPaneColor("inactiveBackground");

  /**
   * Inactive background property name.
   *
   * @see #setInactiveBackground(java.awt.Color)
   */
  public static final String INACTIVE_BACKGROUND_PROPERTY_NAME = "inactiveBackground";

  /**
   * Inactive background default value.
   *
   * @see #setInactiveBackground(java.awt.Color)
   */
  public static final Color INACTIVE_BACKGROUND_DEFAULT_VALUE = SwingToolkit.getDefaultTextPaneColor("inactiveBackground");

  /**
   * Default value for the inactive foreground property.
   *
   * @see #setInactiveForeground(java.awt.Color)
   */
  public static final Color INACTIVE_FOREGROUND_COLOR = SwingToolkit.getDefaultTextPaneColor("inactiveForeground");

  /**
   * Inactive foreground property name.
   *
   * @see #setInactiveForeground(java.awt.Color)
   */
  public static final String INACTIVE_FOREGROUND_PROPERTY_NAME = "inactiveForeground";

  /**
   * Inactive foreground default value.
   *
   * @see #setInactiveForeground(java.awt.Color)
   */
  public static final Color INACTIVE_FOREGROUND_DEFAULT_VALUE = SwingToolkit.getDefaultTextPaneColor("inactiveForeground");

  /**
   * Canvas background property name.
   *
   * @see #setCanvasBackground(java.awt.Paint)
   */
  public static final String CANVAS_BACKGROUND_PROPERTY_NAME = "canvasBackground";

  /**
   * Canvas background default value (grey).
   *
   * @see #setCanvasBackground(java.awt.Paint)
   */
  public static final Color CANVAS_BACKGROUND_DEFAULT_VALUE = new Color(192, 192, 192);
  public static final Color DEFAULT_BACKGROUND = CANVAS_BACKGROUND_DEFAULT_VALUE;

  /**
   * Show markers property name.
   */
  public static final String SHOW_MARKERS_PROPERTY_NAME = "showMarkers";

  /**
   * Show markers default value.
   */
  public static final boolean SHOW_MARKERS_DEFAULT_VALUE = false;

  /**
   * Show table grid property name.
   */
  public static final String SHOW_TABLE_GRID_PROPERTY_NAME = "showTableGrid";

  /**
   * Show table grid default value.
   */
  public static final boolean SHOW_TABLE_GRID_DEFAULT_VALUE = true;

  /**
   * Show container grid property name.
   */
  public static final String SHOW_CONTAINER_GRID_PROPERTY_NAME = "showContainerGrid";

  /**
   * Show container grid default value.
   */
  public static final boolean SHOW_CONTAINER_GRID_DEFAULT_VALUE = true;

  /**
   * Show printer boxes property name.
   */
  public static final String SHOW_PRINTER_BOXES_PROPERTY_NAME = "showPrinterBoxes";

  /**
   * Show printer boxes default value.
   */
  public static final boolean SHOW_PRINTER_BOXES_DEFAULT_VALUE = false;

  /**
   * Zoom property name.
   */
  public static final String ZOOM_PROPERTY_NAME = "zoom";

  /**
   * Default zoom value.
   */
  public static final float ZOOM_DEFAULT_VALUE = 1.0f;

  /**
   * Minimum zoom property name.
   */
  public static final String ZOOM_MIN_PROPERTY_NAME = "zoomMin";

  /**
   * Default minimum zoom value.
   */
  public static final float ZOOM_MIN_DEFAULT_VALUE = 1 / 10.0f;

  /**
   * Maximum zoom property name.
   */
  public static final String ZOOM_MAX_PROPERTY_NAME = "zoomMax";

  /**
   * Default maximum zoom value.
   */
  public static final float ZOOM_MAX_DEFAULT_VALUE = 5.0f;

  /**
   * Zoom mode property name.
   */
  public static final String ZOOM_MODE_PROPERTY_NAME = "zoomMode";

  /**
   * User defined zoom mode.
   *
   * @see #setZoomMode(int)
   */
  public static final int ZOOM_MODE_USER_DEFINED = 0;

  /**
   * Window wide zoom mode.
   *
   * @see #setZoomMode(int)
   */
  public static final int ZOOM_MODE_WINDOW_WIDTH = 1;

  /**
   * Window height zoom mode.
   *
   * @see #setZoomMode(int)
   */
  public static final int ZOOM_MODE_WINDOW_HEIGHT = 2;

  /**
   * Default zoom mode value.
   *
   * @see #setZoomMode(int)
   */
  public static final int ZOOM_MODE_DEFAULT_VALUE = ZOOM_MODE_USER_DEFINED;

  /**
   * Text size property name.
   */
  public static final String TEXT_SIZE_PROPERTY_NAME = "textSize";

  /**
   * Default text size value.
   */
  public static final float TEXT_SIZE_DEFAULT_VALUE = 1.0f;

  /**
   * Minimum text size property name.
   */
  public static final String TEXT_SIZE_MIN_PROPERTY_NAME = "textSizeMin";

  /**
   * Default minimum text size value.
   */
  public static final float TEXT_SIZE_MIN_DEFAULT_VALUE = 0.5f;

  /**
   * Maximum text size property name.
   */
  public static final String TEXT_SIZE_MAX_PROPERTY_NAME = "textSizeMax";

  /**
   * Default maximum text size value.
   */
  public static final float TEXT_SIZE_MAX_DEFAULT_VALUE = 4;

  /**
   * Normal line height property name.
   */
  public static final String LINE_HEIGHT_NORMAL_PROPERTY_NAME = "lineHeightNormal";

  /**
   * Default normal line height default value.
   */
  public static final float LINE_HEIGHT_NORMAL_DEFAULT_VALUE = 1.1f;

  /**
   * Page mode property name.
   */
  public static final String PAGE_MODE_PROPERTY_NAME = "pageMode";

  /**
   * Continuous page mode.
   *
   * @see #setPageMode(int)
   *      {@value #PAGE_MODE_PROPERTY_NAME}
   */
  public static final int PAGE_MODE_CONTINUOUS = 0;

  /**
   * Single sided page mode.
   *
   * @see #setPageMode(int)
   *      {@value #PAGE_MODE_PROPERTY_NAME}
   */
  public static final int PAGE_MODE_SINGLE_SIDED = 1;

  /**
   * Double sided page mode.
   *
   * @see #setPageMode(int)
   *      {@value #PAGE_MODE_PROPERTY_NAME}
   */
  public static final int PAGE_MODE_DOUBLE_SIDED = 2;

  /**
   * Default page mode value.
   *
   * @see #setPageMode(int)
   *      {@value #PAGE_MODE_PROPERTY_NAME}
   */
  public static final int PAGE_MODE_DEFAULT_VALUE = PAGE_MODE_CONTINUOUS;

  /**
   * Page index property name.
   */
  public static final String PAGE_INDEX_PROPERTY_NAME = "pageIndex";

  /**
   * Default page index value.
   */
  public static final int PAGE_INDEX_DEFAULT_VALUE = -1;

  /**
   * Page count property name.
   */
  public static final String PAGE_COUNT_PROPERTY_NAME = "pageCount";

  /**
   * Default page count value.
   */
  public static final int PAGE_COUNT_DEFAULT_VALUE = 0;

  /**
   * Continuous layout property name.
   */
  public static final String CONTINUOUS_LAYOUT_PROPERTY_NAME = "continuousLayout";

  /**
   * Continuous layout default value.
   *
   * @see #setContinuousLayout(boolean)
   */
  public static final boolean CONTINUOUS_LAYOUT_DEFAULT_VALUE = false;

  /**
   * State property name.
   */
  public static final String STATE_PROPERTY_NAME = "state";

  /**
   * Closed state.
   *
   * @see #getState()
   *      {@value #STATE_PROPERTY_NAME}
   */
  public static final int STATE_CLOSED = 0;

  /**
   * Initializing state.
   *
   * @see #getState()
   */
  public static final int STATE_INITIALIZING = 1;

  /**
   * Initialized state.
   *
   * @see #getState()
   */
  public static final int STATE_INITIALIZED = 2;

  /**
   * Closing state.
   *
   * @see #getState()
   */
  public static final int STATE_CLOSING = 3;

  /**
   * Default state value for a XMLComponent.
   *
   * @see #getState()
   */
  public static final int STATE_DEFAULT_VALUE = STATE_CLOSED;

  /**
   * Full refresh.
   *
   * @see #refresh(int)
   */
  public static final int REFRESH_ALL = 0;
  /**
   * Partial refresh, only boxes are updated.
   *
   * @see #refresh(int)
   */
  public static final int REFRESH_BOXES = 1;

  /**
   * Partial refresh, only styles are updated.
   *
   * @see #refresh(int)
   */
  public static final int REFRESH_STYLE = 2;

  /**
   * Partial refresh of the layout.
   *
   * @see #refresh(int)
   */
  public static final int REFRESH_LAYOUT = 3;

  /**
   * Partial refresh, only postion are updated.
   *
   * @see #refresh(int)
   */
  public static final int REFRESH_POSITION = 4;

  /**
   * Locale property name.
   *
   * @see #setLocale(Locale)
   */
  public static final String LOCALE_PROPERTY_NAME = "locale";

  /**
   * Default locale.
   *
   * @see #setLocale(Locale)
   */
  public static final Locale LOCALE_DEFAULT_VALUE = null;

  /**
   * Editable property name.
   *
   * @see #setEditable(boolean)
   */
  public static final String EDITABLE_PROPERTY_NAME = "editable";

  /**
   * Default editable value.
   *
   * @see #setEditable(boolean)
   */
  public static final boolean EDITABLE_DEFAULT_VALUE = true;

  /**
   * Autoscroll property name.
   *
   * @see #setAutoscrolls(boolean)
   */
  public static final String AUTOSCROLLS_PROPERTY_NAME = "autoscrolls";

  /**
   * Default autoscroll value.
   */
  public static final boolean AUTOSCROLLS_DEFAULT_VALUE = true;

  /**
   * Autoscroll insets property name.
   *
   * @see #setAutoscrollInsets(java.awt.Insets)
   */
  public static final String AUTOSCROLL_INSETS_PROPERTY_NAME = "autoscrollInsets";

  /**
   * Default autoscroll insets.
   */
  public static final Insets AUTOSCROLL_INSETS_DEFAULT_VALUE = AutoscrollSupport.AUTOSCROLL_INSETS_DEFAULT_VALUE;

  /**
   * Media type list property name.
   *
   * @see #setMediaTypeList(String)
   */
  public static final String MEDIA_TYPE_LIST_PROPERTY_NAME = "mediaTypeList";

  /**
   * Default media type list value.
   */
  public static final String MEDIA_TYPE_LIST_DEFAULT_VALUE = "screen";

  /**
   * XML editor kit property name.
   */
  public static final String XML_EDITOR_KIT_PROPERTY_NAME = "editorKit";

  /** Editor kit property name. */
  public static final String EDITOR_KIT_PROPERTY_NAME = "editorKit";

  /**
   * XML editor kit default value.
   */
  public static final XMLEditorKit XML_EDITOR_KIT_DEFAULT_VALUE = null;

  /**
   * Editor kit default value.
   */
  public static final XMLEditorKit EDITOR_KIT_DEFAULT_VALUE = null;

  /**
   * Spell check engine property name.
   */
  public static final String SPELLCHECK_ENGINE_PROPERTY_NAME = "spellCheckEngine";

  /**
   * Spell check engine default value.
   */
  public static final SpellCheckEngine SPELLCHECK_ENGINE_DEFAULT_VALUE = null;

  /**
   * Autocorrect engine property name.
   */
  public static final String AUTOCORRECT_ENGINE_PROPERTY_NAME = "autoCorrectEngine";

  /**
   * Autocorrect engine default value.
   */
  public static final AutoCorrectEngine AUTOCORRECT_ENGINE_DEFAULT_VALUE = null;

  /**
   * Hyphenation engine property name.
   */
  public static final String HYPHENATION_ENGINE_PROPERTY_NAME = "hyphenationEngine";

  /**
   * Hyphenation engine default valie.
   */
  public static final HyphenationProvider HYPHENATION_ENGINE_DEFAULT_VALUE = null;

  /**
   * Hyphenation mode property name.
   */
  public static final String HYPHENATION_MODE_PROPERTY_NAME = "hyphenationMode";

  /**
   * Disabled hyphenation mode.
   */
  public static final int HYPHENATION_MODE_DISABLED = 0;

  /**
   * Auto hyphenation mode.
   */
  public static final int HYPHENATION_MODE_AUTO = 1;

  /**
   * Full hyphenation mode.
   */
  public static final int HYPHENATION_MODE_FULL = 2;

  /**
   * Default hyphenation mode.
   */
  public static final int HYPHENATION_MODE_DEFAULT = HYPHENATION_MODE_AUTO;

  /**
   * Cross reference error string property name.
   *
   * @see #setCrossRefErrorString(String)
   */
  public static final String CROSS_REF_ERROR_STRING_PROPERTY_NAME = "crossRefErrorString";

  /**
   * Default cross reference error string value.
   */
  public static final String CROSS_REF_ERROR_STRING_DEFAULT_VALUE = "Error: Unable to retrieve cross-reference value!";

  /**
   * Component scroller property name.
   */
  public static final String COMPONENT_SCROLLER_PROPERTY_NAME = "componentScroller";

  /**
   * Author group map property name.
   */
  public static final String AUTHOR_GROUP_MAP_PROPERTY_NAME = "authorGroupMap";

  /**
   * ScrennSize.
   */
  private static final Dimension screenSize = SystemToolkit.getScreenSize();

  /**
   * Shadow color.
   */
  private static final Color shadowColor = new Color(63, 63, 63, 191);

  /**
   * Light shadow color.
   */
  private static final Color lightShadowColor = new Color(63, 63, 63, 63);

  /**
   * Page spacing.
   */
  private static final int pageSpacing = 40;

  /**
   * Pre view initialization handler.
   */
  private static final PreViewInitializationHandler preViewInitializationHandler = new PreViewInitializationHandler();

  /**
   * After view initialization handler.
   */
  private static final AfterViewInitializationHandler afterViewInitializationHandler = new AfterViewInitializationHandler();

  /**
   * Pre view closing handler.
   */
  private static final PreViewClosingHandler preViewClosingHandler = new PreViewClosingHandler();

  /**
   * After view closing handler.
   */
  private static final AfterViewClosingHandler afterViewClosingHandler = new AfterViewClosingHandler();

  /**
   * The calculating and rendering core.
   */
  private ViewRoot viewRoot = new ViewRoot();

  /**
   * For bookkeeping text selection.
   */
  private Caret caret = new Caret();

  /**
   * The XMLContainer that holds the XML document.
   */
  private XMLContainer xmlContainer;

  /**
   * The documents's listeners.
   */
  private ListenerList documentListeners = new ListenerList();

  /**
   * The styled document implementation.
   */
  private StyleResolver styledDocument;

  /**
   * The current viewport size.
   */
  private int viewportWidth = 0;
  private int viewportHeight = 0;

  /**
   * The current viewport.
   */
  private JViewport viewport;

  /**
   * The viewport listener.
   */
  private ViewportListener viewportListener;

  /**
   * A mouse listener.
   */
  private ComponentMouseListener mouseListener;

  /**
   * The viewport box list.
   */
  private ViewportBoxList viewportBoxList = new ViewportBoxList(this);

  /**
   * The box view editor list.
   */
  private final BoxViewEditorList boxViewEditorList = new BoxViewEditorList(this);

  /**
   * The input handler
   */
  private InputHandler inputHandler = new EditInputHandler(this);

  /**
   * The tool tip handler list.
   */
  private ToolTipHandlerList toolTipHandlerList;

  /**
   * The context info.
   */
  private ContextInfo contextInfo = new ContextInfo(this);

  /**
   * The spell checker.
   */
  private SpellChecker spellChecker = new SpellChecker(this);

  /**
   * The box view editor factory.
   */
  private BoxViewEditorFactoryImpl boxViewEditorFactory = new BoxViewEditorFactoryImpl(this);

  /**
   * The active box view editor.
   */
  private BoxViewEditor activeEditor;

  /**
   * The module for the Swing support.
   */
  private final JComponentModuleImpl componentModule = new JComponentModuleImpl(this);

  /**
   * The autoscroll support.
   */
  private final AutoscrollSupport autoscrollSupport = new AutoscrollSupport(this);

  /**
   * The intrinsic event listener.
   */
  private IntrinsicEventListener intrinsicListener;

  /**
   * The log.
   */
  private final Log log = new Log();

  /**
   * Paint support.
   */
  private final PaintSupport paintSupport = new PaintSupport();

  /**
   * The CSS application values.
   */
  private final CSSApplicationValues cssApplicationValues = new CSSApplicationValues(this);

  /**
   * The change list style range.
   */
  private final ChangeListStyleRange changeListStyleRange;

  /**
   * The comment list style range.
   */
  private final CommentListStyleRange commentListStyleRange;

  /**
   * The clipboard support.
   */
  private ClipboardSupport clipboardSupport;

  /**
   * The graphic antialising value.
   */
  private boolean graphicAntialiasing = GRAPHIC_ANTIALIASING_DEFAULT_VALUE;

  /**
   * The text antialising value.
   */
  private boolean textAntialiasing = TEXT_ANTIALIASING_DEFAULT_VALUE;

  /**
   * The image antialising value.
   */
  private boolean imageAntialiasing = IMAGE_ANTIALIASING_DEFAULT_VALUE;

  /**
   * The fractional metrici value.
   */
  private boolean fractionalMetrics = FRACTIONAL_METRICS_DEFAULT_VALUE;

  /**
   * The CSS pixel resolution value.
   */
  private int cssPixelResolution = CSS_PIXEL_RESOLUTION_DEFAULT_VALUE;

  /**
   * The ouput device resolution.
   */
  private int outputDeviceResolution = OUTPUT_DEVICE_RESOLUTION_DEFAULT_VALUE;

  /**
   * Whether markers are shown.
   */
  private boolean showMarkers = false;

  /**
   * Whether the table grid is shown.
   */
  private boolean showTableGrid = SHOW_TABLE_GRID_DEFAULT_VALUE;

  /**
   * Whether the container grid is shown.
   */
  private boolean showContainerGrid = SHOW_CONTAINER_GRID_DEFAULT_VALUE;

  /**
   * Whether the printer boxes are shown.
   */
  private boolean showPrinterBoxes = SHOW_PRINTER_BOXES_DEFAULT_VALUE;

  /**
   * The zoom value.
   */
  private float zoom = ZOOM_DEFAULT_VALUE;

  /**
   * Minimum zoom value.
   */
  private float zoomMin = ZOOM_MIN_DEFAULT_VALUE;

  /**
   * Maximum zoom value.
   */
  private float zoomMax = ZOOM_MAX_DEFAULT_VALUE;

  /**
   * Zoom mode value.
   */
  private int zoomMode = ZOOM_MODE_DEFAULT_VALUE;

  /**
   * Zoom steps.
   */
  private FloatIterator zoomSteps = createZoomSteps();

  /**
   * Text size.
   */
  private float textSize = TEXT_SIZE_DEFAULT_VALUE;

  /**
   * Minimum text size.
   */
  private float textSizeMin = TEXT_SIZE_MIN_DEFAULT_VALUE;

  /**
   * Maximum text size.
   */
  private float textSizeMax = TEXT_SIZE_MAX_DEFAULT_VALUE;

  /**
   * Text size steps.
   */
  private FloatIterator textSizeSteps = createTextSizeSteps();

  /**
   * Line height normal.
   */
  private float lineHeightNormal = LINE_HEIGHT_NORMAL_DEFAULT_VALUE;

  /**
   * The inactive background.
   */
  private Color inactiveBackground = INACTIVE_BACKGROUND_DEFAULT_VALUE;

  /**
   * The inactive foreground.
   */
  private Color inactiveForeground = INACTIVE_FOREGROUND_DEFAULT_VALUE;

  /**
   * The canvas background.
   */
  private Paint canvasBackground = CANVAS_BACKGROUND_DEFAULT_VALUE;

  /**
   * The page mode.
   */
  private int pageMode = PAGE_MODE_CONTINUOUS;

  /**
   * The page index.
   */
  private int pageIndex = PAGE_INDEX_DEFAULT_VALUE;

  /**
   * The page count.
   */
  private int pageCount = PAGE_COUNT_DEFAULT_VALUE;

  /**
   * The current state.
   */
  private int state = STATE_DEFAULT_VALUE;

  /**
   * The continuous layout value.
   */
  private boolean continuousLayout = CONTINUOUS_LAYOUT_DEFAULT_VALUE;

  /**
   * The media type list.
   */
  private String mediaTypeList = "screen";

  /**
   * The editor kit.
   */
  XMLEditorKit editorKit = EDITOR_KIT_DEFAULT_VALUE;

  /**
   * The spell check engine.
   */
  private SpellCheckEngine spellCheckEngine = SPELLCHECK_ENGINE_DEFAULT_VALUE;

  /**
   * The auto correct engine.
   */
  private AutoCorrectEngine autoCorrectEngine = AUTOCORRECT_ENGINE_DEFAULT_VALUE;

  /**
   * The hyphenation engine.
   */
  private HyphenationProvider hyphenationEngine = HYPHENATION_ENGINE_DEFAULT_VALUE;

  /**
   * The hyphenation mode value.
   */
  private int hyphenationMode = HYPHENATION_MODE_DEFAULT;

  /**
   * The cross reference error string.
   */
  private String crossRefErrorString = CROSS_REF_ERROR_STRING_DEFAULT_VALUE;

  /**
   * The component scroller.
   */
  private ComponentScroller componentScroller;

  /**
   * The author group map.
   */
  private GroupMap authorGroupMap;

  /**
   * The editable flag.
   */
  private boolean editable = EDITABLE_DEFAULT_VALUE;

  /**
   * The document locale.
   */
  private Locale documentLocale = LOCALE_DEFAULT_VALUE;

  // -------------------------------------------------------------------------

  /**
   * Creates an empty component.
   * Use <code>init(XMLContainer)</code> to load the XML document.
   */
  public EditorComponent() {
    setOpaque(true);
    setDoubleBuffered(true);
    setActionMap(new ActionMapExt());
    setInputMap(WHEN_FOCUSED, new InputMapExt());
    setRedispatchMouseWheelEvents(true);

    setBackground(BACKGROUND_DEFAULT_VALUE);
    setForeground(FOREGROUND_DEFAULT_VALUE);

    setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, createForwardTraversalKeys());
    setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, createBackwardTraversalKeys());
    setTransferHandler(new XMLTransferHandler());

    // synchronize log of the paintSupport with the master log
    log.addPropertyChangeListener("logger", new LoggerListener(paintSupport.getLog()));

    paintSupport.setCreateCopy(true);

    // add painter of the viewRoot
    paintSupport.addPaintable(new ViewRootPainter());

    setComponentScroller(createDefaultComponentScroller());
    setAuthorGroupMap(createDefaultAuthorGroupMap());

    // instanciate and set listeners
    addComponentListener(new ComponentComponentListener());
    addPropertyChangeListener("viewport", new ViewportChangedListener());
    addPropertyChangeListener("enabled", new ComponentEnabledListener());

    // forward property changes of the autoscroll support
    autoscrollSupport.addPropertyChangeListener(new PropertyDelegator());

    // synchronize log of the viewRoot with the master log
    log.addPropertyChangeListener("logger", new LoggerListener(viewRoot.getLog()));

    viewRoot.getRevalidateManager().addListener(new ViewRootRevalidateListener());
    viewRoot.getRepaintManager().addListener(new ViewRootRepaintListener());
    viewRoot.setPileLayout(false);
    viewRoot.setCenteredPagesEnabled(true);
    viewRoot.setCssPixelResolution(getCSSPixelResolution());
    viewRoot.setOutputDeviceResolution(getOutputDeviceResolution());
    viewRoot.setFontRenderContext(createFontRenderContext());
    viewRoot.setTransform(createTransform());
    viewRoot.getStringPainter().setMethod(1);
    viewRoot.setBidiProcessor(new BidiProcessor(false));
    viewRoot.setAnimateImages(true);
    viewRoot.setProperty(ComponentModule.MODULE_PROPERTY, componentModule);
    viewRoot.setEditModeManager(isEditable() ? new WhitespaceChecker() : null);
    viewRoot.setEnableOverlayText(getShowMarkers());
    viewRoot.setShowTableGrid(getShowTableGrid());
    viewRoot.setTargetTextErrorString(getCrossRefErrorString());
    viewRoot.setEnableMisspelledMarker(true);

    // caret
    caret.setComponent(this);
    caret.addCaretListener(new ComponentCaretListener());

    // style ranges
    changeListStyleRange = new ChangeListStyleRange(this);

    commentListStyleRange = new CommentListStyleRange(this);

    // attach DropTargetListener
    try {
      final DropTarget dropTarget = getDropTarget();
      if (dropTarget != null) {
        dropTarget.addDropTargetListener(new ComponentDropTargetListener());
      }
    } catch (TooManyListenersException e1) {
      throw new RuntimeException(e1);
    }
  }

  /**
   * Returns the log.
   *
   * @return the log
   */
  public final Log getLog() {
    return log;
  }

  /**
   * Returns the paint support.
   *
   * @return the paint support
   */
  public final PaintSupport getPaintSupport() {
    return paintSupport;
  }

  /**
   * Getter for the caret.
   *
   * @return the caret
   */
  public Caret getCaret() {
    return caret;
  }

  /**
   * Getter for the box view editor list.
   *
   * @return the box view editor list
   */
  public BoxViewEditorList getBoxViewEditorList() {
    return boxViewEditorList;
  }

  /**
   * Getter for the box view list.
   *
   * @return the box view list
   */
  public ViewportBoxList getViewportBoxList() {
    return viewportBoxList;
  }

  /**
   * Returns the bubble manager.
   *
   * @return the bubble manager
   */
  public final BubbleStyleSheetManager getBubbleManager() {
    return viewRoot.getBubbleManager();
  }

  /**
   * Returns the CSS application values.
   *
   * @return cssApplicationValues the CSS application values
   */
  public final CSSApplicationValues getCSSApplicationValues() {
    return cssApplicationValues;
  }

  /**
   * Getter for the change list style range.
   *
   * @return the change list style range
   */
  public final ChangeListStyleRange getChangeListStyleRange() {
    return changeListStyleRange;
  }

  /**
   * Getter for the comment list style range.
   *
   * @return the comment list style range
   */
  public final CommentListStyleRange getCommentListStyleRange() {
    return commentListStyleRange;
  }

  /**
   * Getter for the clipboard support.
   *
   * @return the clipboardSupport
   */
  public final ClipboardSupport getClipboardSupport() {
    if (clipboardSupport == null) {
      clipboardSupport = new ClipboardSupport(this);
    }
    return clipboardSupport;
  }

  /**
   * Getter for the graphic antialiasing state.
   *
   * @return the graphic antialiasing state
   * @see #setGraphicAntialiasing(boolean)
   */
  public boolean getGraphicAntialiasing() {
    return graphicAntialiasing;
  }

  // ------------------------------------------------------------------------------------
  // PUBLIC METHODS
  // ------------------------------------------------------------------------------------

  /**
   * Returns the viewRoot for this component.
   *
   * @return the viewRoot of this component
   */
  public ViewRoot getViewRoot() {
    return viewRoot;
  }

  /**
   * Returns the view character sequence of the viewRoot.
   *
   * @return the view character sequence of the viewRoot
   */
  public ViewCharSequence getViewCharSequence() {
    TextModel model = viewRoot.getViewCharSequence();
    if (viewCharSequence == null || viewCharSequence.getModel() != model) {
      viewCharSequence = model != null ? new TextModelCharSequence(model) : null;
    }
    return viewCharSequence;
  }

  /**
   * The editor's view of the root's text model, kept while the root hands out the same model.
   */
  private TextModelCharSequence viewCharSequence;

  /**
   * Returns the view character iterator of the viewRoot.
   *
   * @return the view character iterator of the viewRoot
   */
  public ViewCharacterIterator getViewCharacterIterator() {
    ViewCharSequence sequence = getViewCharSequence();
    return sequence != null ? new ViewCharacterIterator(sequence) : null;
  }

  /**
   * Returns a pageable for Java printing.
   */
  public Pageable getPageable() {
    return new JXMLComponentPageable(this);
  }

  /**
   * Enables or disables graphic antialiasing.
   *
   * @param value the graphic antialising enabled
   * @see #getGraphicAntialiasing()
   */
  public void setGraphicAntialiasing(boolean value) {
    if (value != graphicAntialiasing) {
      boolean oldValue = graphicAntialiasing;
      graphicAntialiasing = value;
      repaint();
      firePropertyChange(GRAPHIC_ANTIALIASING_PROPERTY_NAME, oldValue, value);
    }
  }

  /**
   * Enables or disables text antialiasing.
   *
   * @param value the text antialiasing enabled
   * @see #getTextAntialiasing()
   */
  public void setTextAntialiasing(boolean value) {
    if (value != textAntialiasing) {
      boolean oldValue = textAntialiasing;
      textAntialiasing = value;
      viewRoot.setFontRenderContext(createFontRenderContext());
      viewRoot.setTransform(createTransform());
      repaint();
      firePropertyChange(TEXT_ANTIALIASING_PROPERTY_NAME, oldValue, value);
    }
  }

  /**
   * Getter for the text antialiasing state.
   *
   * @return the text antialiasing state
   */
  public boolean getTextAntialiasing() {
    return textAntialiasing;
  }

  /**
   * Getter for the image antialiasing state.
   *
   * @return the image antialiasing state
   *
   * @see #setImageAntialiasing(boolean)
   */
  public boolean getImageAntialiasing() {
    return imageAntialiasing;
  }

  /**
   * Setter for the image antialiasing.
   *
   * @param value the image antialiasing
   * @see #getImageAntialiasing()
   */
  public void setImageAntialiasing(boolean value) {
    if (value != imageAntialiasing) {
      boolean oldValue = imageAntialiasing;
      imageAntialiasing = value;
      repaint();
      firePropertyChange(IMAGE_ANTIALIASING_PROPERTY_NAME, oldValue, value);
    }
  }

  /**
   * Getter for the fractional metrics state.
   *
   * @return the fractional metrics state
   * @see #setFractionalMetrics(boolean)
   */
  public boolean getFractionalMetrics() {
    return fractionalMetrics;
  }

  /**
   * Enables the fractional metrics, this is used for fractional font sizes.
   *
   * @param value the fractional metrics enabled
   * @see #getFractionalMetrics()
   */
  public void setFractionalMetrics(boolean value) {
    if (value != fractionalMetrics) {
      boolean oldValue = fractionalMetrics;
      fractionalMetrics = value;
      try {
        viewRoot.setFontRenderContext(createFontRenderContext());
        viewRoot.setTransform(createTransform());
        revalidate();
        repaint();
      } catch (Throwable ex) {
        getLog().throwable(ex);
      }
      firePropertyChange(FRACTIONAL_METRICS_PROPERTY_NAME, oldValue, value);
    }
  }

  /**
   * The ouput device resolution property represents the resolution of a output device like a screen or printer.
   * The value is clamped to the range 48 to 2400.
   *
   * @param resolution the ouput device resolution
   * @see #getOutputDeviceResolution()
   */
  public void setOutputDeviceResolution(int resolution) {
    // Clamps to 48..2400 before comparing, so an out-of-range value equal after clamping to the
    // current one changes nothing and fires no event. Example: 10 becomes 48 and 5000 becomes
    // 2400.
    int min = Math.min(Math.max(resolution, 48), 2400);
    if (min != outputDeviceResolution) {
      int oldResolution = outputDeviceResolution;
      outputDeviceResolution = min;
      try {
        viewRoot.setOutputDeviceResolution(outputDeviceResolution);
        viewRoot.setFontRenderContext(createFontRenderContext());
        viewRoot.setTransform(createTransform());
        revalidate();
        repaint();
      } catch (Throwable ex) {
        getLog().throwable(ex);
      }
      firePropertyChange(OUTPUT_DEVICE_RESOLUTION_PROPERTY_NAME, oldResolution, outputDeviceResolution);
    }
  }

  /**
   * The ouput device resolution property represents the resolution of a output device like a screen or printer.
   *
   * @return the ouput device resolution
   * @see #setOutputDeviceResolution(int)
   */
  public int getOutputDeviceResolution() {
    return outputDeviceResolution;
  }

  /**
   * The CSS pixel resolution property represents the resolution of a CSS pixel.
   *
   * @param value the CSS pixel resolution
   * @see #getCSSPixelResolution()
   * @see #setOutputDeviceResolution(int)
   */
  public void setCSSPixelResolution(int value) {
    if (value != cssPixelResolution) {
      int oldValue = cssPixelResolution;
      cssPixelResolution = value;
      try {
        viewRoot.setCssPixelResolution(cssPixelResolution);
        viewRoot.setFontRenderContext(createFontRenderContext());
        viewRoot.setTransform(createTransform());
        revalidate();
        repaint();
      } catch (Throwable ex) {
        getLog().throwable(ex);
      }
      firePropertyChange(CSS_PIXEL_RESOLUTION_PROPERTY_NAME, oldValue, cssPixelResolution);
    }
  }

  /**
   * The CSS pixel resolution property represents the resolution of a CSS pixel.
   *
   * @return the CSS pixel resolution
   * @see #setCSSPixelResolution(int)
   */
  public int getCSSPixelResolution() {
    return cssPixelResolution;
  }

  /**
   * The inactive background is used instead of the background property when the editor
   * is disabled.
   *
   * @param value the inactive background
   * @see #getInactiveBackground()
   */
  public void setInactiveBackground(Color value) {
    if (!SystemToolkit.objectEquals(value, inactiveBackground)) {
      Color oldValue = inactiveBackground;
      inactiveBackground = value;
      repaint();
      firePropertyChange(INACTIVE_BACKGROUND_PROPERTY_NAME, oldValue, value);
    }
  }

  /**
   * Returns the inactive background color.
   *
   * @return the inactive background color
   * @see #setInactiveBackground(java.awt.Color)
   */
  public Color getInactiveBackground() {
    return inactiveBackground;
  }

  /**
   * The inactive foreground is used instead of the foreground property when the editor
   * is disabled.
   *
   * @param value the inactive foreground
   * @see #getInactiveForeground()
   */
  public void setInactiveForeground(Color value) {
    if (!SystemToolkit.objectEquals(value, inactiveForeground)) {
      Color oldValue = inactiveForeground;
      inactiveForeground = value;
      updateOverrideColor();
      repaint();
      firePropertyChange(INACTIVE_FOREGROUND_PROPERTY_NAME, oldValue, value);
    }
  }

  /**
   * Returns the inactive foreground color.
   *
   * @return the inactive foreground color
   * @see #setInactiveForeground(java.awt.Color)
   */
  public Color getInactiveForeground() {
    return inactiveForeground;
  }

  /**
   * The canvas background is displayed around the document pages, when the window size is
   * bigger than the document size.
   *
   * @param value the canvas background
   * @see #getCanvasBackground()
   */
  public void setCanvasBackground(Paint value) {
    if (!SystemToolkit.objectEquals(value, canvasBackground)) {
      Paint oldValue = canvasBackground;
      canvasBackground = value;
      repaint();
      firePropertyChange(CANVAS_BACKGROUND_PROPERTY_NAME, oldValue, value);
    }
  }

  /**
   * Returns the canvas background color.
   *
   * @return the canvas background color
   * @see #setCanvasBackground(java.awt.Paint)
   */
  public Paint getCanvasBackground() {
    return canvasBackground;
  }

  /**
   * If enabled, the markers of the displayed document are shown.
   *
   * @param value show markers
   */
  public void setShowMarkers(boolean value) {
    if (value != showMarkers) {
      boolean oldValue = showMarkers;

      SelectionDescriptor selectionDescriptor = getCaret().getSelectionDescriptor();

      showMarkers = value;
      viewRoot.setEnableOverlayText(value);

      if (selectionDescriptor.hasDot()) {
        selectionDescriptor.setDot(getCaret().getSelectionManager().getCaretDot(selectionDescriptor.getDot()));
      }

      if (selectionDescriptor.hasMark()) {
        selectionDescriptor.setMark(getCaret().getSelectionManager().getCaretDot(selectionDescriptor.getMark()));
      }

      getCaret().select(selectionDescriptor);
      repaint();
      firePropertyChange(SHOW_MARKERS_PROPERTY_NAME, oldValue, value);
    }
  }

  /**
   * Returns if the markers of the displayed document are shown.
   *
   * @return show markers
   */
  public boolean getShowMarkers() {
    return showMarkers;
  }

  /**
   * Sets whether tables grid should be shown.
   *
   * @param value <code>true</code> If the tables grid should be shown;<br><code>false</code> Otherwise.
   */
  public void setShowTableGrid(boolean value) {
    if (value != showTableGrid) {
      boolean oldValue = showTableGrid;
      showTableGrid = value;
      viewRoot.setShowTableGrid(showTableGrid);
      firePropertyChange(SHOW_TABLE_GRID_PROPERTY_NAME, oldValue, value);
    }
  }

  /**
   * Gets the showTableGrid property (<code>boolean</code>) value.
   *
   * @return The showTableGrid property value
   *
   * @see #setShowTableGrid
   */
  public boolean getShowTableGrid() {
    return showTableGrid;
  }

  /**
   * Sets whether container grid should be shown.
   *
   * @param value <code>true</code> If the container grid should be shown;<br><code>false</code> Otherwise.
   */
  public void setShowContainerGrid(boolean value) {
    if (value != showContainerGrid) {
      boolean oldValue = showContainerGrid;
      showContainerGrid = value;
      repaint();
      firePropertyChange(SHOW_CONTAINER_GRID_PROPERTY_NAME, oldValue, value);
    }
  }

  /**
   * Gets the showContainerGrid property (<code>boolean</code>) value.
   *
   * @return The showContainerGrid property value
   * @see #setShowContainerGrid
   */
  public boolean getShowContainerGrid() {
    return showContainerGrid;
  }

  /**
   * If enabled, the PDF page boxes are displayed.
   *
   * @param value show printer boxes
   */
  public void setShowPrinterBoxes(boolean value) {
    if (value != showPrinterBoxes) {
      showPrinterBoxes = value;
      try {
        viewRoot.setShowPDFPageBoxes(showPrinterBoxes);
      } catch (Throwable ex) {
        getLog().throwable(ex);
      }
      firePropertyChange(SHOW_PRINTER_BOXES_PROPERTY_NAME, !showPrinterBoxes, showPrinterBoxes);
    }
  }

  /**
   * Gets the showPrinterBoxes property (<code>boolean</code>) value.
   *
   * @return The showPrinterBoxes property value
   */
  public boolean getShowPrinterBoxes() {
    return showPrinterBoxes;
  }

  /**
   * Setter for the zoom property.
   *
   * The value controls the scaling of the displayed document.
   *
   * @param value the zoom value
   */
  public void setZoom(float value) {
    // The zoom is clamped to zoomMin..zoomMax first, so the change check and the event both use
    // the clamped value, never the raw argument.
    float min = Math.min(Math.max(value, zoomMin), zoomMax);
    if (min != zoom) {
      try {
        // The fit zooms are clamped the same way as the requested zoom, so a window-fit zoom that
        // lands on a bound still counts as matching its mode and the mode is kept.
        float min1 = Math.min(Math.max(zoomMin, getZoomForWindowWidthMode()), zoomMax);
        float min2 = Math.min(Math.max(zoomMin, getZoomForWindowHeightMode()), zoomMax);
        // A zoom that differs from what the active window mode would produce drops the mode back
        // to user defined, so a later resize does not override the explicit zoom.
        if ((zoomMode == ZOOM_MODE_WINDOW_WIDTH && min != min1) || (zoomMode == ZOOM_MODE_WINDOW_HEIGHT && min != min2)) {
          setZoomMode(ZOOM_MODE_USER_DEFINED);
        }
      } catch (Throwable ex) {
        getLog().throwable(ex);
      }
      float oldZoom = zoom;
      zoom = min;
      // Auto update is switched off while viewport, layout size, render context and transform are
      // replaced one by one, and the previous flag is restored in finally even if a step throws.
      boolean autoUpdating = viewRoot.isAutoUpdating();
      try {
        viewRoot.setAutoUpdate(false);
        viewRoot.setViewport(new BoxRect(computeViewportRectangle()));
        viewRoot.setLayoutSize(computeLayoutSize());
        // With fractional metrics the font render context carries no transform, so only the
        // integer-metrics case needs a new context for the new zoom.
        if (!fractionalMetrics) {
          viewRoot.setFontRenderContext(createFontRenderContext());
        }
        viewRoot.setTransform(createTransform());
        invalidate();
        getValidateRoot().validate();
        repaint();
        // The canvas size is taken from getWidth()/getHeight() after validate(), so it uses the
        // component size produced by the new zoom.
        viewRoot.setCanvasSize(computeCanvasSize());
        componentModule.updateAllBounds();
      } catch (Throwable ex) {
        getLog().throwable(ex);
      } finally {
        viewRoot.setAutoUpdate(autoUpdating);
      }
      firePropertyChange(ZOOM_PROPERTY_NAME, oldZoom, min);
    }
  }

  /**
   * Returns the zoom value.
   *
   * @return the zoom value
   */
  public float getZoom() {
    return zoom;
  }

  /**
   * Getter for the minimum zoom property
   *
   * @return minimum zoom value
   */
  public float getZoomMin() {
    return zoomMin;
  }

  /**
   * Getter for the maximum zoom property
   *
   * @return maximum zoom value
   */
  public float getZoomMax() {
    return zoomMax;
  }

  /**
   * Setter for the zoom mode property.
   *
   * @param value the new zoom mode
   */
  public void setZoomMode(int value) {
    // Mode values outside 0..2 are clamped to the nearest valid mode rather than rejected.
    int min = Math.min(Math.max(value, ZOOM_MODE_USER_DEFINED), ZOOM_MODE_WINDOW_HEIGHT);
    if (min != zoomMode) {
      int oldMode = zoomMode;
      zoomMode = min;
      applyWindowZoom();
      firePropertyChange(ZOOM_MODE_PROPERTY_NAME, oldMode, min);
    }
  }

  /**
   * Returns the current zoom mode.
   *
   * @return the zoom mode
   */
  public int getZoomMode() {
    return zoomMode;
  }

  /**
   * Checks if the current zoom mode is user defined.
   *
   * @return <code>true</code> if the zoom is user defined, <code>false</code> otherwise
   */
  public final boolean isZoomModeUserDefined() {
    return zoomMode == ZOOM_MODE_USER_DEFINED;
  }

  /**
   * Checks if the current zoom mode is wide as the window width.
   *
   * @return <code>true</code> if the zoom is wide as the window width, <code>false</code> otherwise
   */
  public final boolean isZoomModeWindowWidth() {
    return zoomMode == ZOOM_MODE_WINDOW_WIDTH;
  }

  /**
   * Checks if the current zoom mode is high as the window height.
   *
   * @return <code>true</code> if the zoom is wide as the window height, <code>false</code> otherwise
   */
  public final boolean isZoomModeWindowHeight() {
    return zoomMode == ZOOM_MODE_WINDOW_HEIGHT;
  }

  /**
   * Sets the zoom mode according to the the current zoom value.
   */
  public void setZoomModeByZoom() {
    if (!isClosed() && viewRoot.isPagedMedia()) {
      if (zoom == getZoomForWindowWidthMode()) {
        setZoomMode(ZOOM_MODE_WINDOW_WIDTH);
      } else if (zoom == getZoomForWindowHeightMode()) {
        setZoomMode(ZOOM_MODE_WINDOW_HEIGHT);
      } else {
        setZoomMode(ZOOM_MODE_USER_DEFINED);
      }
    }
  }

  /**
   * Returns a zoom value for the window width mode.
   *
   * @return the zoom value
   */
  public float getZoomForWindowWidthMode() {
    if (!isClosed()) {
      // Float division; the result is the zoom at which the content width fills the viewport.
      // Example: viewport 800 and content 1000 give 0.8.
      return viewportWidth / computeContentWidth();
    } else {
      return 1.0f;
    }
  }

  /**
   * Computes the content width.
   *
   * @return the content width
   */
  private float computeContentWidth() {
    if (isWindowFitRequired()) {
      // minX starts at Integer.MAX_VALUE so the first child sets it; maxX starts at 0. With no
      // children the result is negative and the screen width is used instead.
      int minX = Integer.MAX_VALUE;
      int maxX = 0;
      for (BlockBox boxView = viewRoot.getFirstChild(); boxView != null; boxView = boxView.getNextSibling()) {
        minX = Math.min(minX, (int) boxView.getMarginBoxX());
        maxX = Math.max(maxX, (int) (boxView.getMarginBoxX() + boxView.getMarginBoxWidth()));
      }
      float result = maxX - minX;
      if (pageMode != PAGE_MODE_CONTINUOUS) {
        // In paged modes a 20 CSS pixel margin, rounded up to whole core pixels, is added on each
        // side of the pages.
        result += (int) Math.ceil(viewRoot.getCorePixel(20.0f)) * 2;
      }
      result = viewRoot.getCssPixel(result);
      // A negative width only comes from an empty child list; the screen width is returned as a
      // fallback.
      if (result >= 0) {
        return result;
      }
    }
    return screenSize.width;
  }

  /**
   * Returns a zoom value for the window height mode.
   *
   * @return the zoom value
   */
  public float getZoomForWindowHeightMode() {
    if (!isClosed() && viewport != null) {
      int v = computeViewportHeight();
      if (pageMode == PAGE_MODE_CONTINUOUS) {
        // Continuous mode fits the viewport height against the screen height, because there is no
        // page height to fit.
        return ((float) v) / screenSize.height;
      } else {
        // Paged modes fit the tallest page plus page spacing, converted to CSS pixels.
        return v / viewRoot.getCssPixel(computePageStackHeight());
      }
    } else {
      return 1.0f;
    }
  }

  /**
   * Computes the viewport height.
   *
   * @return the viewport height
   */
  private int computeViewportHeight() {
    if (viewport != null) {
      Container parent = viewport.getParent();
      if (parent instanceof JScrollPane) {
        JScrollPane scrollPane = (JScrollPane) parent;
        int v = scrollPane.getHeight();
        Insets insets = scrollPane.getInsets();
        if (insets != null) {
          // The scroll pane height minus its insets and column header is used instead of the
          // viewport height, so the result does not depend on whether a horizontal scroll bar is
          // currently shown.
          v -= (insets.top + insets.bottom);
        }
        JViewport columnHeader = scrollPane.getColumnHeader();
        if (columnHeader != null) {
          v -= columnHeader.getHeight();
        }
        return v;
      } else {
        return viewport.getHeight();
      }
    } else {
      return 0;
    }
  }

  /**
   * Returns the next zoom value.
   *
   * @return the zoom value
   */
  public float getNextZoom() {
    // The fit-width and fit-height zooms are offered as intermediate stops when they fall strictly
    // between the current zoom and the next fixed step; the smaller one is tried first.
    float next = zoomSteps.next(zoom);
    if (isWindowFitRequired()) {
      float fitWidth = getZoomForWindowWidthMode();
      float fitHeight = getZoomForWindowHeightMode();
      float f1 = Math.min(fitWidth, fitHeight);
      float f2 = Math.max(fitWidth, fitHeight);
      if (f1 > zoom && f1 < next) {
        return f1;
      }
      if (f2 > zoom && f2 < next) {
        return f2;
      }
    }
    // The fixed step is capped at zoomMax. Example: at zoom 5.0 the result stays at 5.0.
    return Math.min(next, zoomMax);
  }

  /**
   * Returns the previous zoom value.
   *
   * @return the zoom value
   */
  public float getPreviousZoom() {
    float previous = zoomSteps.previous(zoom);
    if (isWindowFitRequired()) {
      float fitWidth = getZoomForWindowWidthMode();
      float fitHeight = getZoomForWindowHeightMode();
      // Going down, the larger fit zoom is tried first, because it is the one closer to the
      // current zoom.
      float f1 = Math.max(fitWidth, fitHeight);
      float f2 = Math.min(fitWidth, fitHeight);
      if (f1 > previous && f1 < zoom) {
        return f1;
      }
      if (f2 > previous && f2 < zoom) {
        return f2;
      }
    }
    return Math.max(previous, zoomMin);
  }

  /**
   * Increases the zoom to the next step.
   */
  public void increaseZoom() {
    setZoomContextSensitive(getNextZoom());
    // After a step the mode is recomputed, so landing exactly on a fit zoom switches to that
    // window mode.
    setZoomModeByZoom();
  }

  /**
   * Decreases the zoom to the previous step.
   */
  public void decreaseZoom() {
    setZoomContextSensitive(getPreviousZoom());
    setZoomModeByZoom();
  }

  /**
   * Sets the zoom while keeping the current context.
   *
   * @param value the context sensitive zoom value
   */
  public void setZoomContextSensitive(float value) {
    // contextInfo.begin() and end() are paired in finally, so the context is restored even if
    // setZoom throws.
    Object pathPoint = contextInfo.begin();
    try {
      setZoom(value);
    } finally {
      contextInfo.end(pathPoint);
    }
  }

  /**
   * Setter for the text size property.
   *
   * @param value the text size
   */
  public void setTextSize(float value) {
    // Text size is clamped to textSizeMin..textSizeMax before the change check, in the same way as
    // the zoom.
    float min = Math.min(Math.max(value, textSizeMin), textSizeMax);
    if (min != textSize) {
      float oldSize = textSize;
      textSize = min;
      try {
        viewRoot.setFontSizeMultiplier(textSize);
        revalidate();
        repaint();
      } catch (Throwable ex) {
        getLog().throwable(ex);
      }
      firePropertyChange(TEXT_SIZE_PROPERTY_NAME, oldSize, min);
    }
  }

  /**
   * Returns the text size value.
   *
   * @return the text size
   */
  public float getTextSize() {
    return textSize;
  }

  /**
   * Getter for the minimum text size property.
   *
   * @return the minimum text size value
   */
  public float getTextSizeMin() {
    return textSizeMin;
  }

  /**
   * Getter for the maximum text size property.
   *
   * @return the maximum text size value
   */
  public float getTextSizeMax() {
    return textSizeMax;
  }

  /**
   * Returns the next text size.
   *
   * @return the next text size
   */
  public float getNextTextSize() {
    return Math.min(textSizeSteps.next(textSize), textSizeMax);
  }

  /**
   * Returns the previous text size.
   *
   * @return the previous text size
   */
  public float getPreviousTextSize() {
    return Math.max(textSizeSteps.previous(textSize), textSizeMin);
  }

  /**
   * Increases the text size.
   */
  public void increaseTextSize() {
    setTextSizeContextSensitive(getNextTextSize());
  }

  /**
   * Decreases the text size.
   */
  public void decreaseTextSize() {
    setTextSizeContextSensitive(getPreviousTextSize());
  }

  /**
   * Sets the context sensitive text size.
   *
   * @param value the context sensitive text size value
   */
  public void setTextSizeContextSensitive(float value) {
    Object pathPoint = contextInfo.begin();
    try {
      setTextSize(value);
    } finally {
      contextInfo.end(pathPoint);
    }
  }

  /**
   * Setter for the normal line height property.
   *
   * @param value the normal line height value
   */
  public void setLineHeightNormal(float value) {
    if (value != lineHeightNormal) {
      float oldValue = lineHeightNormal;
      lineHeightNormal = value;
      try {
        viewRoot.setLineHeightNormalValue(lineHeightNormal);
        revalidate();
        repaint();
      } catch (Throwable ex) {
        getLog().throwable(ex);
      }
      firePropertyChange(LINE_HEIGHT_NORMAL_PROPERTY_NAME, oldValue, value);
    }
  }

  /**
   * Returns the normal line height value.
   *
   * @return the normal line height
   */
  public float getLineHeightNormal() {
    return lineHeightNormal;
  }

  /**
   * The media the document is laid out for: print media in the paged modes, else screen media.
   */
  protected MediaAcceptor getMediaAcceptor(boolean print) {
    return print ? MediaAcceptorImpl.PRINT_MEDIA_ACCEPTOR : MediaAcceptorImpl.SCREEN_MEDIA_ACCEPTOR;
  }

  /**
   * Setter for the page mode property.
   *
   * @param value the page mode
   */
  public void setPageMode(int value) {
    int min = Math.min(Math.max(value, PAGE_MODE_CONTINUOUS), PAGE_MODE_DOUBLE_SIDED);
    if (min != pageMode) {
      // autoUpdating stays false if setAutoUpdate throws, so the finally block only re-enables
      // auto update when it had been enabled before.
      boolean autoUpdating = false;
      try {
        autoUpdating = getViewRoot().setAutoUpdate(false);
        // Continuous mode has no page to fit, so a window zoom mode is replaced by user defined at
        // 100% before switching.
        if (min == PAGE_MODE_CONTINUOUS && zoomMode != ZOOM_MODE_USER_DEFINED) {
          setZoomMode(ZOOM_MODE_USER_DEFINED);
          setZoom(1.0f);
        }
        int oldPageMode = pageMode;
        pageMode = min;
        try {
          // The selection is captured before the media acceptor changes, because the boxes are
          // rebuilt and the selection has to be reapplied afterwards.
          SelectionDescriptor selectionDescriptor = caret.getSelectionDescriptor();
          if (!isClosed()) {
            switch (pageMode) {
              case PAGE_MODE_CONTINUOUS:
                // Continuous mode lays out with screen media; both paged modes use print media and
                // differ only in pages per row.
                styledDocument.setMediaAcceptor(getMediaAcceptor(false));
                break;
              case PAGE_MODE_SINGLE_SIDED:
                viewRoot.setDisplayedPagesInRow(1);
                styledDocument.setMediaAcceptor(getMediaAcceptor(true));
                break;
              case PAGE_MODE_DOUBLE_SIDED:
                viewRoot.setDisplayedPagesInRow(2);
                styledDocument.setMediaAcceptor(getMediaAcceptor(true));
                break;
            }
            applyWindowZoom();
            revalidate();
            repaint();
          }
          // Auto update is re-enabled before the caret is restored, so the reselection works on
          // updated boxes. The finally block may enable it a second time.
          if (autoUpdating) {
            getViewRoot().setAutoUpdate(true);
          }
          // A selection with a range list is restored as ranges; otherwise only the dot is
          // restored, as a caret position.
          if (selectionDescriptor.hasRangeList()) {
            caret.clear();
            caret.select(selectionDescriptor.getRangeList());
          } else {
            caret.clear();
            caret.move((BoundaryPoint) selectionDescriptor.getDot());
          }
        } catch (Throwable ex) {
          getLog().throwable(ex);
        }
        firePropertyChange(PAGE_MODE_PROPERTY_NAME, oldPageMode, min);
      } catch (Throwable ex) {
        getLog().throwable(ex);
      } finally {
        if (autoUpdating) {
          getViewRoot().setAutoUpdate(true);
        }
      }
    }
  }

  /**
   * Returns the page mode.
   *
   * @return the page mode value
   */
  public int getPageMode() {
    return pageMode;
  }

  /**
   * Setter for the page index property.
   *
   * @param value the page index
   */
  public void setPageIndex(int value) {
    applyPageIndex(value, true);
  }

  /**
   * Setter for the page index property.
   *
   * @param value the page index
   * @param scroll whether to scroll to the page
   */
  private void applyPageIndex(int value, boolean scroll) {
    // Clamps to 0..pageCount-1. With pageCount 0 the upper bound is -1, so the index becomes -1,
    // the default value meaning no page.
    int min = Math.min(Math.max(value, 0), pageCount - 1);
    if (min != pageIndex) {
      int oldIndex = pageIndex;
      pageIndex = min;
      try {
        if (scroll) {
          scrollToPage(pageIndex);
        }
      } catch (Throwable ex) {
        getLog().throwable(ex);
      }
      firePropertyChange(PAGE_INDEX_PROPERTY_NAME, oldIndex, min);
    }
  }

  /**
   * Returns the page index.
   *
   * @return the page index
   */
  public int getPageIndex() {
    return pageIndex;
  }

  /**
   * Updates and validates the page count value.
   *
   * @param value the page count value
   */
  private void updatePageCount(int value) {
    if (value != pageCount) {
      int oldCount = pageCount;
      pageCount = value;
      try {
        // Re-setting the current index clamps it into the new page range, and may scroll to the
        // clamped page.
        setPageIndex(pageIndex);
      } catch (Throwable ex) {
        getLog().throwable(ex);
      }
      firePropertyChange(PAGE_COUNT_PROPERTY_NAME, oldCount, value);
    }
  }

  /**
   * Returns the number of pages.
   *
   * @return the page count value
   */
  public int getPageCount() {
    return pageCount;
  }

  /**
   * Setter for the continuous layout property.
   *
   * @param value the continuous layout value.
   */
  public void setContinuousLayout(boolean value) {
    if (value != continuousLayout) {
      continuousLayout = value;
      firePropertyChange(CONTINUOUS_LAYOUT_PROPERTY_NAME, !continuousLayout, continuousLayout);
    }
  }

  /**
   * Returns the continuous layout value.
   *
   * @return the continuous layout value
   */
  public boolean getContinuousLayout() {
    return continuousLayout;
  }

  /**
   * Method to register a document listener.
   */
  public void addDocumentListener(DocumentListener listener) {
    documentListeners.add(listener);
  }

  /**
   * Method to remove a document listener.
   */
  public void removeDocumentListener(DocumentListener listener) {
    documentListeners.remove(listener);
  }

  /**
   * Clears the current document and initializes the given one.
   * A <code>null</code> container only closes the current document.
   *
   * @param value the container with a XML document
   */
  private void applyXMLContainer(XMLContainer value) {
    // Only acts from a settled state: a call made while initializing or closing is ignored, as is
    // passing the container already held.
    if (!SystemToolkit.objectEquals(value, xmlContainer) && (isClosed() || isInitialized())) {
      XMLContainer oldValue = xmlContainer;
      if (oldValue != null) {
        // Teardown runs in this order: listeners are detached first, then document listeners are
        // told, then the view is released, and the styled document is unregistered last, after the
        // after-closing event.
        state = STATE_CLOSING;
        intrinsicListener.setComponent(null);
        intrinsicListener.setViewRoot(null);
        intrinsicListener.setTargetNode(null);
        intrinsicListener = null;
        removeMouseListener(mouseListener);
        mouseListener = null;
        viewportBoxList.setEnabled(false);
        spellChecker.release();
        if (componentScroller != null) {
          componentScroller.setEnabled(false);
        }
        documentListeners.fireEvent(preViewClosingHandler);
        viewRoot.release();
        // After release the view page count is expected to drop, so page count and page index are
        // reset with it.
        updatePageCount(viewRoot.getPageCount());
        if (authorGroupMap != null) {
          authorGroupMap.clear();
        }
        removeAll();
        setCursorLater(Cursor.getDefaultCursor());
        documentListeners.fireEvent(afterViewClosingHandler);
        styledDocument.reset();
        styledDocument = null;
        xmlContainer = null;

        // State is set back to closed before a new document is initialized, so a replace passes
        // through closed between the two documents.
        state = STATE_CLOSED;
      }
      if (value != null) {
        state = STATE_INITIALIZING;
        xmlContainer = value;
        styledDocument = StyledDocumentSupport.create(xmlContainer.getDocument());
        // The default language comes from getLocale(), the document locale, which is null unless
        // set.
        styledDocument.setLanguage(LanguageToolkit.getLanguageTag(getLocale()));
        viewRoot.setCSSStyledDocument(styledDocument);
        // The media acceptor has to be chosen before viewRoot.init(), so the first layout already
        // uses the right media.
        switch (pageMode) {
          case PAGE_MODE_CONTINUOUS:
            styledDocument.setMediaAcceptor(getMediaAcceptor(false));
            break;
          case PAGE_MODE_SINGLE_SIDED:
            viewRoot.setDisplayedPagesInRow(1);
            styledDocument.setMediaAcceptor(getMediaAcceptor(true));
            break;
          case PAGE_MODE_DOUBLE_SIDED:
            viewRoot.setDisplayedPagesInRow(2);
            styledDocument.setMediaAcceptor(getMediaAcceptor(true));
            break;
        }
        // Listeners are told before the view is initialized, so they can adjust the component
        // before the first layout.
        documentListeners.fireEvent(preViewInitializationHandler);
        // Page 1 takes the side the document gives it, as in the converter: right in a left-to-right
        // document unless first-page-side says otherwise. The page layout's isFirstPageRight holds the
        // converter's first-page-left flag (true for a left first page).
        styledDocument.setLeftFirst(styledDocument.getPageLayout().isFirstPageRight());
        viewRoot.setViewport(new BoxRect(computeViewportRectangle()));
        viewRoot.setLayoutSize(computeLayoutSize());
        // Without continuous layout, images load synchronously, so the first layout already knows
        // their sizes.
        viewRoot.setSynchronousImageLoading(!continuousLayout);
        viewRoot.init();
        // Window zoom and page count are only meaningful after init, once pages exist.
        applyWindowZoom();
        updatePageCount(viewRoot.getPageCount());
        intrinsicListener = new IntrinsicEventListener();
        intrinsicListener.setComponent(this);
        intrinsicListener.setViewRoot(viewRoot);
        intrinsicListener.setTargetNode(xmlContainer.getDocument());
        mouseListener = new ComponentMouseListener();
        addMouseListener(mouseListener);
        viewportBoxList.setEnabled(true);
        spellChecker.init();
        if (componentScroller != null) {
          componentScroller.setEnabled(true);
        }
        documentListeners.fireEvent(afterViewInitializationHandler);
        // State becomes initialized only after every listener has run; isFocusable() and refresh()
        // depend on it.
        state = STATE_INITIALIZED;
      }
      revalidate();
      repaint();
      // The event carries the documents, not the containers; either value can be null.
      firePropertyChange("document", oldValue != null ? oldValue.getDocument() : null, xmlContainer != null ? xmlContainer.getDocument() : null);
    }
  }

  /**
   * Getter for the XML document.
   *
   * @return the XML container
   */
  public XMLContainer getXMLContainer() {
    return xmlContainer;
  }

  /**
   * Getter for the document.
   *
   * @return the document
   */
  public PSVIDocumentImplExt getDocument() {
    if (xmlContainer != null) {
      return xmlContainer.getDocument();
    }
    return null;
  }

  /**
   * Returns the undoable edit manager.
   *
   * @return undoable edit manager
   */
  public UndoableEditManager getUndoableEditManager() {
    PSVIDocumentImplExt document = getDocument();
    if (document != null) {
      return document.getUndoableEditManager();
    }
    return null;
  }

  /**
   * Returns the CSS styled document which represents a link
   * between the underlying DOM & stylsheet and the view model.
   */
  public final StyleResolver getStyledDocument() {
    return styledDocument;
  }

  /**
   * Clear the current document and initialize a new document.
   *
   * @param value the container with a XML document
   */
  public void init(XMLContainer value) {
    applyXMLContainer(value);
  }

  /**
   * Closes this document
   */
  public void close() {
    applyXMLContainer((XMLContainer) null);
  }

  /**
   * Reserved for cancelling a running initialization; currently does nothing.
   */
  public void cancel() {
    // The check has an empty body, so this method never has any effect.
    if (state == STATE_INITIALIZING) {
    }
  }

  /**
   * Returns the current state.
   *
   * @return current state
   */
  public final int getState() {
    return state;
  }

  /**
   * Test if the document is closed.
   *
   * @return <code>tue</code> if closed, <code>false</code> otherwise
   */
  public final boolean isClosed() {
    return state == STATE_CLOSED;
  }

  /**
   * Test if the document is initializing.
   *
   * @return <code>tue</code> if initializing, <code>false</code> otherwise
   */
  public final boolean isInitializing() {
    return state == STATE_INITIALIZING;
  }

  /**
   * Test if the document is initialized.
   *
   * @return <code>tue</code> if initialized, <code>false</code> otherwise
   */
  public final boolean isInitialized() {
    return state == STATE_INITIALIZED;
  }

  /**
   * Test if the document is closing.
   *
   * @return <code>tue</code> if closing, <code>false</code> otherwise
   */
  public final boolean isClosing() {
    return state == STATE_CLOSING;
  }

  /**
   * Updates the treenodes that need a recalculation to display
   * the current content.
   *
   * @see #REFRESH_ALL
   * @see #REFRESH_BOXES
   * @see #REFRESH_LAYOUT
   * @see #REFRESH_POSITION
   * @see #REFRESH_STYLE
   *
   */
  public void refresh(int refreshType) {
    refresh(getDocument(), refreshType);
  }

  /**
   * Updates the treenodes that need a recalculation to display
   * the current content.
   *
   * @see #REFRESH_ALL
   * @see #REFRESH_BOXES
   * @see #REFRESH_LAYOUT
   * @see #REFRESH_POSITION
   * @see #REFRESH_STYLE
   *
   */
  public void refresh(Node node, int refreshType) {
    // Does nothing before initialization or for a null node. The selection is captured first and
    // reapplied after the refresh, because the boxes it points into are rebuilt.
    if (isInitialized() && node != null) {
      BoundaryContainer[] selection = caret.getSelectionList();
      viewportBoxList.reset();
      viewRoot.refresh(node, refreshType);
      if (selection != null) {
        caret.clear();
        caret.select(selection);
      }
      revalidate();
      repaint();
    }
  }

  /**
   * A preference setter that controls which layout
   * and view algorithms are used.
   * You may specify a media type (e.g. <code>screen, print</code>)
   * as an argument.
   *
   * @param value the commadelimited list of media types
   */
  public void setMediaTypeList(String value) {
    // The values are compared by reference, so an equal but distinct string still fires an event.
    if (value != mediaTypeList) {
      String oldValue = mediaTypeList;
      mediaTypeList = value;
      firePropertyChange(MEDIA_TYPE_LIST_PROPERTY_NAME, oldValue, value);
    }
  }

  /**
   * A preference getter that controls which layout
   * and view algorithms are used.
   *
   * @return the comma delimited media list being used
   */
  public String getMediaTypeList() {
    return mediaTypeList;
  }

  /**
   * Sets the xml editor kit supplies document model, run support and input processing.
   *
   * @param value the xml editor kit
   */
  public void setEditorKit(XMLEditorKit value) {
    if (!SystemToolkit.objectEquals(value, editorKit)) {
      // The old kit is detached before the caret is switched, so it is never linked to the caret
      // of another kit.
      if (editorKit != null) {
        editorKit.setComponent(null);
        editorKit.setCaret(null);
      }

      XMLEditorKit oldEditorKit = editorKit;
      editorKit = value;

      caret.setEditorKit(editorKit);

      if (editorKit != null) {
        editorKit.setCaret(caret);
        editorKit.setComponent(this);
      }

      firePropertyChange(XML_EDITOR_KIT_PROPERTY_NAME, oldEditorKit, editorKit);
    }
  }

  /**
   * Returns the editor kit supplies document
   * model, run support and input processing.
   *
   * @return the xml editor kit
   */
  public XMLEditorKit getEditorKit() {
    return editorKit;
  }

  /**
   * Setter for the spell check engine property.
   *
   * @param value the spell check engine
   */
  public void setSpellCheckEngine(SpellCheckEngine value) {
    if (!SystemToolkit.objectEquals(value, spellCheckEngine)) {
      // While a document is open the checker is stopped, its markers are cleared and it is
      // released before the engine is swapped, then it is re-initialized with its previous enabled
      // state.
      boolean spellCheckerEnabled = false;
      if (!isClosed()) {
        spellCheckerEnabled = spellChecker.isEnabled();
        spellChecker.setEnabled(false);
        spellChecker.removeAllMisspelledMarker();
        spellChecker.release();
      }
      SpellCheckEngine oldValue = spellCheckEngine;
      spellCheckEngine = value;
      firePropertyChange(SPELLCHECK_ENGINE_PROPERTY_NAME, oldValue, spellCheckEngine);
      if (!isClosed()) {
        spellChecker.setEnabled(spellCheckerEnabled);
        spellChecker.init();
      }
    }
  }

  /**
   * Getter for the spell check engine property.
   *
   * @return the spell check engine value
   */
  public SpellCheckEngine getSpellCheckEngine() {
    return spellCheckEngine;
  }

  /**
   * Getter for the spell checker.
   *
   * @return the spell checker
   */
  public SpellChecker getSpellChecker() {
    return spellChecker;
  }

  /**
   * Setter for the autocorrect engine property.
   *
   * @param value the autocorrect engine value
   */
  public void setAutoCorrectEngine(AutoCorrectEngine value) {
    // The engine can only be changed while no document is open; calls made while a document is
    // open are silently ignored.
    if (isClosed() && !SystemToolkit.objectEquals(value, autoCorrectEngine)) {
      AutoCorrectEngine oldValue = autoCorrectEngine;
      autoCorrectEngine = value;
      firePropertyChange(AUTOCORRECT_ENGINE_PROPERTY_NAME, oldValue, autoCorrectEngine);
    }
  }

  /**
   * Getter fort the autocorrect engine property.
   *
   * @return the autocorrect engine value
   */
  public AutoCorrectEngine getAutoCorrectEngine() {
    return autoCorrectEngine;
  }

  /**
   * Setter for the hypenhation engine property.
   *
   * @param hyphenationEngine the hyphenation engine value
   */
  public void setHyphenationEngine(HyphenationProvider hyphenationEngine) {
    // Like the autocorrect engine, the hyphenation engine is only accepted while the component is
    // closed.
    if (isClosed() && !SystemToolkit.objectEquals(hyphenationEngine, this.hyphenationEngine)) {
      HyphenationProvider oldValue = this.hyphenationEngine;
      this.hyphenationEngine = hyphenationEngine;
      try {
        viewRoot.getHyphenator().setProvider(this.hyphenationEngine);
      } catch (Throwable ex) {
        getLog().throwable(ex);
      }
      firePropertyChange(HYPHENATION_ENGINE_PROPERTY_NAME, oldValue, this.hyphenationEngine);
    }
  }

  /**
   * Getter for the hypenhation engine property.
   *
   * @return the hyphenation engine value
   */
  public HyphenationProvider getHyphenationEngine() {
    return hyphenationEngine;
  }

  /**
   * Setter for the hyphenation mode property.
   *
   * @param value the hyphenation mode
   */
  public void setHyphenationMode(int value) {
    if (value != hyphenationMode) {
      int oldValue = hyphenationMode;
      hyphenationMode = value;
      try {
        viewRoot.getHyphenator().setMode(hyphenationMode);
      } catch (Throwable ex) {
        getLog().throwable(ex);
      }
      firePropertyChange(HYPHENATION_MODE_PROPERTY_NAME, oldValue, hyphenationMode);
    }
  }

  /**
   * Getter for the hyphenation mode property.
   *
   * @return the hyphenation mode value
   */
  public final int getHyphenationMode() {
    return hyphenationMode;
  }

  /**
   * Setter for the cross reference error string. A cross reference can not be
   * resolved if a path is given wich does not exist in the document.
   *
   * @param value the cross reference error string
   */
  public void setCrossRefErrorString(String value) {
    if (!SystemToolkit.objectEquals(value, crossRefErrorString)) {
      String oldValue = crossRefErrorString;
      crossRefErrorString = value;
      try {
        viewRoot.setTargetTextErrorString(crossRefErrorString);
        revalidate();
        repaint();
      } catch (Throwable ex) {
        getLog().throwable(ex);
      }
      firePropertyChange(CROSS_REF_ERROR_STRING_PROPERTY_NAME, oldValue, crossRefErrorString);
    }
  }

  /**
   * Getter for the cross reference error string.
   *
   * @return the cross reference error string
   * @see #setCrossRefErrorString(String)
   */
  public String getCrossRefErrorString() {
    return crossRefErrorString;
  }

  /**
   * Setter for the component scroller.
   *
   * @param value the component scroller
   */
  public void setComponentScroller(ComponentScroller value) {
    if (!SystemToolkit.objectEquals(value, componentScroller)) {
      try {
        if (componentScroller != null) {
          paintSupport.removePaintable(componentScroller);
          componentScroller.setComponent(null);
          componentScroller.setEnabled(false);
        }
      } catch (Throwable ex) {
        getLog().throwable(ex);
      }
      ComponentScroller oldValue = componentScroller;
      componentScroller = value;
      try {
        if (componentScroller != null) {
          paintSupport.addPaintable(componentScroller);
          componentScroller.setComponent(this);
          // A new scroller is enabled only while a document is present, which matches what
          // applyXMLContainer does.
          componentScroller.setEnabled(isInitializing() || isInitialized());
        }
      } catch (Throwable ex) {
        getLog().throwable(ex);
      }
      firePropertyChange(COMPONENT_SCROLLER_PROPERTY_NAME, oldValue, componentScroller);
    }
  }

  /**
   * Getter for the component scroller.
   *
   * @return the component scroller
   */
  public ComponentScroller getComponentScroller() {
    return componentScroller;
  }

  /**
   * Creates the default component scroller.
   *
   * @return the component scroller
   */
  protected ComponentScroller createDefaultComponentScroller() {
    return new ComponentScroller();
  }

  /**
   * Setter for the author group map.
   *
   * @param value the author group map
   */
  public void setAuthorGroupMap(GroupMap value) {
    if (!SystemToolkit.objectEquals(value, authorGroupMap)) {
      GroupMap oldValue = authorGroupMap;
      authorGroupMap = value;
      firePropertyChange(AUTHOR_GROUP_MAP_PROPERTY_NAME, oldValue, authorGroupMap);
    }
  }

  /**
   * Getter for the author group map.
   *
   * @return the author group map
   */
  public GroupMap getAuthorGroupMap() {
    return authorGroupMap;
  }

  /**
   * Creates an author group map.
   *
   * @return the author group map
   */
  protected GroupMap createDefaultAuthorGroupMap() {
    return new GroupMap(8);
  }

  /**
   * The component is only focusable once a document is initialized.
   *
   * @return the focusable value
   */
  public boolean isFocusable() {
    // Focus is refused while no document is initialized, in addition to the inherited focusability
    // rules.
    return isInitialized() && super.isFocusable();
  }

  /**
   * Setter for the document locale.
   *
   * @param value the locale
   */
  public void setLocale(Locale value) {
    // This overrides Component locale handling. The value is stored only here, so
    // super.getLocale() is never used, and null is a legal value.
    if (!SystemToolkit.objectEquals(value, documentLocale)) {
      Locale oldValue = documentLocale;
      documentLocale = value;
      try {
        if (styledDocument != null) {
          styledDocument.setLanguage(LanguageToolkit.getLanguageTag(documentLocale));
        }
      } catch (Throwable ex) {
        getLog().throwable(ex);
      }
      firePropertyChange(LOCALE_PROPERTY_NAME, oldValue, value);
    }
  }

  /**
   * Returns the document locale.
   *
   * @return the document locale
   */
  public Locale getLocale() {
    return documentLocale;
  }

  /**
   * Setter the editable flag.
   *
   * @param value the editable flag.
   */
  public void setEditable(boolean value) {
    if (value != editable) {
      boolean oldValue = editable;
      editable = value;
      try {
        viewRoot.setEditModeManager(editable ? new WhitespaceChecker() : null);
        viewportBoxList.reset();
        revalidate();
        repaint();
      } catch (Throwable ex) {
        getLog().throwable(ex);
      }
      firePropertyChange(EDITABLE_PROPERTY_NAME, oldValue, value);
    }
  }

  /**
   * Test if the XMLEditor is editable.
   *
   * @return true if the XML document is editable, otherwise false
   */
  public boolean isEditable() {
    return editable;
  }

  /**
   * Gets the ToolTip manger.
   *
   * @return the toolTipHandlerList
   */
  public final ToolTipHandlerList getToolTipHandlerList() {
    if (toolTipHandlerList == null) {
      toolTipHandlerList = new ToolTipHandlerList(this);
    }
    return toolTipHandlerList;
  }

  // ------------------------------------------------------------------------------------
  // INPUT HANDLING
  // ------------------------------------------------------------------------------------

  /**
   * Returns the tool tip text based on property toolTipHandlerList.
   */
  public String getToolTipText(MouseEvent event) {
    if (toolTipHandlerList != null && toolTipHandlerList.getToolTipHandlerCount() > 0) {
      return toolTipHandlerList.getToolTip(event);
    } else {
      return super.getToolTipText(event);
    }
  }

  /**
   * Creates the XHTML tool tip.
   *
   * @return the tool tip
   */
  public JToolTip createToolTip() {
    JXHTMLToolTip toolTip = new JXHTMLToolTip();
    toolTip.setComponent(this);
    return toolTip;
  }

  // ------------------------------------------------------------------------------------
  // AUTOSCROLL
  // ------------------------------------------------------------------------------------

  /**
   * Setter autoscrolling property.
   *
   * @param value the autoscrolling enabled
   */
  public void setAutoscrolls(boolean value) {
    autoscrollSupport.setAutoscrolls(value);
  }

  /**
   * Getter autoscrolling property.
   *
   * @return the autoscrolling enabled
   */
  public boolean getAutoscrolls() {
    return autoscrollSupport.getAutoscrolls();
  }

  /**
   * Setter for the input handler.
   *
   * @param value the input handler
   */
  public void setInputHandler(InputHandler value) {
    if (value != inputHandler) {
      InputHandler oldValue = inputHandler;
      inputHandler = value;
      try {
        if (oldValue != null) {
          oldValue.setComponent(null);
        }
        if (value != null) {
          value.setComponent(this);
        }
      } catch (Exception ex) {
        getLog().throwable(ex);
      }
      firePropertyChange("inputHandler", oldValue, value);
    }
  }

  /**
   * Returns the inputHandler used by this editor.
   *
   * @return the inputHandler used by this editor
   */
  public InputHandler getInputHandler() {
    return inputHandler;
  }

  // ------------------------------------------------------------------------------------
  // EDITING/CUT-N-PASTE
  // ------------------------------------------------------------------------------------

  /**
   * Perform the cut operation using the ClipBoard.
   */
  public void cut() {
    if (isEditable() && isEnabled()) {
      getClipboardSupport().cut();
    }
  }

  /**
   * Perform the copy operation using the ClipBoard.
   */
  public void copy() {
    if (isEnabled()) {
      getClipboardSupport().copy();
    }
  }

  /**
   * Perform the paste operation from the ClipBoard.
   */
  public void paste() {
    if (isEditable() && isEnabled()) {
      getClipboardSupport().paste();
    }
  }

  /**
   * Perform the paste operation from the ClipBoard.
   */
  public void paste(Map hints) {
    if (isEditable() && isEnabled()) {
      getClipboardSupport().paste(hints);
    }
  }

  /**
   * Perform the paste operation from the ClipBoard.
   */
  public void paste(Clipboard clipboard) {
    if (isEditable() && isEnabled()) {
      getClipboardSupport().paste(clipboard);
    }
  }

  /**
   * Perform the paste operation from the ClipBoard.
   */
  public void paste(Clipboard clipboard, Map hints) {
    if (isEditable() && isEnabled()) {
      getClipboardSupport().paste(clipboard, hints);
    }
  }

  /**
   * Perform the paste operation from a Transferable object.
   */
  public void paste(Transferable transferable) {
    if (isEditable() && isEnabled()) {
      getClipboardSupport().paste(transferable);
    }
  }

  /**
   * Perform the paste operation from a Transferable object.
   */
  public void paste(Transferable transferable, Map hints) {
    if (isEditable() && isEnabled()) {
      getClipboardSupport().paste(transferable, hints);
    }
  }

  /**
   * Perform the paste operation from String.
   */
  public void pasteString(String value, String dataFlavorMimeType) {
    if (isEditable() && isEnabled()) {
      getClipboardSupport().pasteString(value, dataFlavorMimeType);
    }
  }

  /**
   * Perform the paste operation from String.
   */
  public void pasteString(String value, String dataFlavorMimeType, Map hints) {
    if (isEditable() && isEnabled()) {
      getClipboardSupport().pasteString(value, dataFlavorMimeType, hints);
    }
  }

  /**
   * Gets the ViewInfo structures for the specified Node.
   *
   * @see ViewRoot#getViewInfo(org.w3c.dom.Node)
   */
  public ArrayList getViewInfo(Node node) {
    return toViewInfos(viewRoot.getViewInfoRetriever().getNodeRects(node));
  }

  /**
   * Gets the ViewInfo structures for the specified text range.
   *
   * @see ViewRoot#getViewInfo(org.w3c.dom.Node)
   */
  public ArrayList getViewInfoForText(int offset, int length) {
    // The second value is the end index of the text (callers pass start and start + length); the
    // two may come in either order.
    int start = Math.min(offset, length);
    int end = Math.max(offset, length);
    return toViewInfos(viewRoot.getViewInfoRetriever().getCharRangeRects(start, end));
  }

  /**
   * The root's box rectangles as ViewInfos: both hold padding, content, border, margin and line
   * rectangle in this order, and the page number.
   */
  private static ArrayList toViewInfos(List<NodeBoxKey> keys) {
    if (keys == null) {
      return null;
    }
    ArrayList viewInfos = new ArrayList(keys.size());
    for (NodeBoxKey key : keys) {
      viewInfos.add(new ViewInfo(new Rectangle[] {
          key.getCenterRect(), key.getTopRect(), key.getLeftRect(), key.getBottomRect(), key.getRightRect() },
          key.getKind()));
    }
    return viewInfos;
  }

  // ------------------------------------------------------------------------------------
  // UIManager
  // ------------------------------------------------------------------------------------

  /**
   * Updates the used ui colors with the current look and feel.
   */
  public void updateUI() {
    setBackground(SwingToolkit.getDefaultTextPaneColor("background"));
    setForeground(SwingToolkit.getDefaultTextPaneColor("foreground"));
    caret.setSelectionColor(SwingToolkit.getDefaultTextPaneColor("selectionForeground"));
    caret.setSelectionBackgroundColor(SwingToolkit.getDefaultTextPaneColor("selectionBackground"));
  }

  // ------------------------------------------------------------------------------------
  // LAYOUT
  // ------------------------------------------------------------------------------------

  /**
   * Returns the preferred size.
   *
   * @return the preferred size
   */
  public Dimension getPreferredSize() {
    if (isPreferredSizeSet()) {
      return super.getPreferredSize();
    } else {
      Dimension result = new Dimension();
      if (!isClosed()) {
        // Preferred size is the view size converted to CSS pixels and scaled by zoom. Example: 500
        // CSS px at zoom 2 gives 1000.
        result.width = Math.round(viewRoot.getCssPixel(viewRoot.getWidth()) * zoom);
        result.height = Math.round(viewRoot.getCssPixel(viewRoot.getHeight()) * zoom);
      }
      return result;
    }
  }

  /**
   * Prepares the viewRoot and style ranges before laying out this component.
   */
  public void doLayout() {
    // The view and both style ranges are validated before the children are laid out, so the
    // children see the current geometry.
    viewRoot.validate();
    changeListStyleRange.validate();
    commentListStyleRange.validate();
    super.doLayout();
  }

  /**
   * Paints the component through the paint support.
   */
  public void paintComponent(Graphics g) {
    paintSupport.paint(g);
  }

  /**
   * Scrolls to the provided page number.
   *
   * @param pageNumber The page number
   */
  public void scrollToPage(int pageNumber) {
    scrollToPage(pageNumber, true);
  }

  /**
   * Scrolls to the provided page number.
   *
   * @param pageNumber The page number
   * @param moveCaret  The moveCaret flag
   */
  public void scrollToPage(int pageNumber, boolean moveCaret) {
    if (isInitialized() && viewRoot.isPagedMedia()) {
      PageBox pageBox = viewRoot.getPage(pageNumber);
      if (pageBox != null) {
        scrollToRectangle(viewRoot.getCssRectangle(pageBox.getMarginBox()).toRectangle());
        if (moveCaret) {
          caret.moveToPage(pageNumber, true, false);
        }
      }
    }
  }

  /**
   * Scrolls to the provided boxView.
   *
   * @param boxView The BlockBox
   */
  public void scrollToBoxView(BlockBox boxView) {
    if (isInitialized() && boxView != null) {
      scrollToRectangle(getBoxViewRectangle(boxView));
    }
  }

  private void scrollToRectangle(Rectangle rect) {
    {
      JViewport vp = getViewport();
      if (vp != null) {
        if (rect != null) {
          // A 10 px margin, scaled by zoom, is left above and to the left of the target. The width
          // and height are set to the viewport extent, so the target ends up at the top left.
          int border = (int) (10 * zoom);
          rect.x *= zoom;
          rect.x -= border;
          rect.y *= zoom;
          rect.y -= border;
          Dimension sizeDim = vp.getExtentSize();
          rect.width = sizeDim.width;
          rect.height = sizeDim.height;
          scrollRectToVisible(rect);
        }
      }
    }
  }

  /**
   * Returns the box view rectanlge.
   *
   * @param boxView the box view
   * @return the document rectangle describing the content bounds of the box view
   */
  private Rectangle getBoxViewRectangle(BlockBox boxView) {
    if (boxView != null) {
      // For an inline box split over several lines, only its first fragment is used, so scrolling
      // goes to where the box starts.
      if (boxView.isInline() && ((InlineBox) boxView).isLineSplitted()) {
        return viewRoot.getCssRectangle(((InlineBox) boxView).getFirstFragment().getBorderBox().toRectangle());
      } else {
        return viewRoot.getCssRectangle(boxView.getBorderBox().toRectangle());
      }
    } else {
      return null;
    }
  }

  /**
   * Scrolls to the provided node.
   *
   * @param node the node to be visible
   */
  public void scrollToNode(Node node) {
    if (isInitialized() && node != null) {
      // Passes 1 to getBoxView for the node.
      scrollToBoxView(viewRoot.findBoxView(node));
    }
  }

  // ------------------------------------------------------------------------------------
  // COORDINATE CONVERSION
  // ------------------------------------------------------------------------------------

  public int normalize(int value) {
    // Converts a component pixel to core units: first the zoom is removed, then CSS is converted
    // to core, then the result is floored. Example: 100 at zoom 2 gives the core value of 50 CSS
    // px.
    return (int) Math.floor(viewRoot.getCorePixel(value / zoom));
  }

  public float removeZoom(int value) {
    return value / zoom;
  }

  public Rectangle removeZoom(Rectangle rect) {
    if (rect != null) {
      rect.x = Math.round(removeZoom(rect.x));
      rect.y = Math.round(removeZoom(rect.y));
      rect.width = Math.round(removeZoom(rect.width));
      rect.height = Math.round(removeZoom(rect.height));
    }
    return rect;
  }

  public Rectangle normalize(Rectangle rect) {
    if (rect != null) {
      rect.x = normalize(rect.x);
      rect.y = normalize(rect.y);
      rect.width = normalize(rect.width);
      rect.height = normalize(rect.height);
    }
    return rect;
  }

  public int makeAbsolute(int value) {
    // Applies the zoom only; it does not convert between core and CSS pixels.
    return Math.round(value * zoom);
  }

  public Rectangle makeAbsolute(Rectangle rect) {
    if (rect != null) {
      rect.x = makeAbsolute(rect.x);
      rect.y = makeAbsolute(rect.y);
      rect.width = makeAbsolute(rect.width);
      rect.height = makeAbsolute(rect.height);
    }
    return rect;
  }

  public Point makeAbsolute(Point point) {
    if (point != null) {
      // Unlike the other makeAbsolute overloads, the point is first converted to CSS pixels and
      // then zoomed, so this one is the inverse of normalize(Point).
      point.x = makeAbsolute(Math.round(viewRoot.getCssPixel(point.x)));
      point.y = makeAbsolute(Math.round(viewRoot.getCssPixel(point.y)));
    }
    return point;
  }

  public Point normalize(Point point) {
    if (point != null) {
      point.x = normalize(point.x);
      point.y = normalize(point.y);
    }
    return point;
  }

  // ------------------------------------------------------------------------------------
  // PRIVATE METHODS
  // ------------------------------------------------------------------------------------

  /**
   * Sets a new viewport size.
   *
   * @param width  the viewport width
   * @param height the viewport height
   */
  private void setViewportSize(int width, int height) {
    viewportWidth = width;
    viewportHeight = height;
  }

  /**
   * Updates the layout size.
   *
   * @param value the layout size
   */
  private void applyLayoutSize(Dimension value) {
    try {
      // Layout size is compared first, because relayout and re-validation are costly and this runs
      // on every viewport change.
      if (!SystemToolkit.objectEquals(value, viewRoot.getLayoutSize())) {
        Object pathPoint = contextInfo.begin();
        try {
          viewRoot.setLayoutSize(value);
          viewRoot.validate();
          applyWindowZoom();
          invalidate();
          getValidateRoot().validate();
          repaint();
        } finally {
          contextInfo.end(pathPoint);
        }
      }
    } catch (Throwable ex) {
      getLog().throwable(ex);
    }
  }

  /**
   * Updates the zoom value with respect to the window size and zoom mode.
   */
  private void applyWindowZoom() {
    if (!isClosed()) {
      Object pathPoint = contextInfo.begin();
      try {
        // User defined mode falls through the switch and leaves the zoom unchanged.
        switch (zoomMode) {
          case ZOOM_MODE_WINDOW_WIDTH:
            setZoom(getZoomForWindowWidthMode());
            break;
          case ZOOM_MODE_WINDOW_HEIGHT:
            setZoom(getZoomForWindowHeightMode());
            break;
        }
      } finally {
        contextInfo.end(pathPoint);
      }
    }
  }

  /**
   * Computes the height of the highest page plus the page spacing.
   *
   * @return the page stack height
   */
  private int computePageStackHeight() {
    if (!isClosed() && viewRoot.isPagedMedia()) {
      int max = 0;
      int pageCount = viewRoot.getPageCount();
      for (int index = 0; index < pageCount; index++) {
        max = Math.max(max, Math.round(viewRoot.getPage(index).getMarginBoxHeight()));
      }
      // Page spacing is 40 CSS px, converted to core units and added once.
      return max + Math.round(viewRoot.getCorePixel((float) pageSpacing));
    } else {
      return Math.round(viewRoot.getHeight());
    }
  }

  /**
   * Tests if the window fit zoom values are taken into account.
   *
   * @return <code>true</code> if the window should be fitted, <code>false</code> otherwise
   */
  private boolean isWindowFitRequired() {
    // Fit zooms are only taken into account in paged mode or with fractional metrics.
    return pageMode != PAGE_MODE_CONTINUOUS || fractionalMetrics;
  }

  /**
   * Finds the index of a page visible in the viewport, starting at the current page index.
   *
   * @return the page Index
   */
  private int findVisiblePage() {
    if (!isClosed() && viewRoot.isPagedMedia()) {
      PageBox pageView = viewRoot.getPage(pageIndex);
      if (pageView != null) {
        Rectangle pageRect = viewRoot.getCssRectangle(pageView.getMarginBox()).toRectangle();
        float f = zoom;
        pageRect.x *= f;
        pageRect.y *= f;
        pageRect.width *= f;
        pageRect.height *= f;
        Rectangle vpRect = getViewPortRectangle();
        int pageCount = viewRoot.getPageCount();
        // Only when the current page is off screen: pages at or after it are searched first, then
        // pages at or before it. If none intersects, the current index is kept.
        if (!vpRect.intersects(pageRect)) {
          for (int i = pageIndex; i < pageCount; i++) {
            PageBox p = viewRoot.getPage(i);
            Rectangle r = viewRoot.getCssRectangle(p.getMarginBox()).toRectangle();
            r.x *= f;
            r.y *= f;
            r.width *= f;
            r.height *= f;
            if (vpRect.intersects(r)) {
              return i;
            }
          }
          for (int i = pageIndex; i >= 0; i--) {
            PageBox p = viewRoot.getPage(i);
            Rectangle r = viewRoot.getCssRectangle(p.getMarginBox()).toRectangle();
            r.x *= f;
            r.y *= f;
            r.width *= f;
            r.height *= f;
            if (vpRect.intersects(r)) {
              return i;
            }
          }
        }
      }
    }
    return pageIndex;
  }

  /**
   * Creates a forward focus traversal key set.
   *
   * @return the traversal key set
   */
  private Set createForwardTraversalKeys() {
    Set result = new HashSet();
    // Ctrl+Tab replaces plain Tab for focus traversal, so plain Tab reaches the editor as input.
    result.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.CTRL_MASK));
    return result;
  }

  /**
   * Creates a backward focus traversal key set.
   *
   * @return the traversal key set
   */
  private Set createBackwardTraversalKeys() {
    Set result = new HashSet();
    result.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK));
    return result;
  }

  /**
   * Creates a standard FontRenderContext.
   *
   * @return the context
   */
  private FontRenderContext createFontRenderContext() {
    if (!fractionalMetrics) {
      // Without fractional metrics the context carries the zoom transform, so glyph measurement
      // follows the on-screen scale. With them it is left untransformed.
      return new FontRenderContext(createTransform(), textAntialiasing, fractionalMetrics);
    } else {
      return new FontRenderContext(null, textAntialiasing, fractionalMetrics);
    }
  }

  /**
   * Creates the drawing transform for the current zoom.
   *
   * @return the drawing transform
   */
  private AffineTransform createTransform() {
    final AffineTransform retval = new AffineTransform();
    // The scale includes the conversion from core to CSS pixels as well as the zoom.
    final float scale = viewRoot.getCssPixel(zoom);
    retval.scale(scale, scale);
    return retval;
  }

  /**
   * Create the viewRoot layout size.
   *
   * @return the layout size
   */
  private Dimension computeLayoutSize() {
    if (pageMode == PAGE_MODE_CONTINUOUS && fractionalMetrics) {
      // In continuous mode with fractional metrics the layout width ignores zoom, so text reflows
      // at the unscaled viewport size. In all other cases the viewport is divided by zoom.
      // Example: 1000 at zoom 2 gives 500.
      return viewRoot.getCoreDimension(new Dimension(viewportWidth, viewportHeight));
    } else {
      int w = Math.round(viewportWidth / zoom);
      int h = Math.round(viewportHeight / zoom);
      return viewRoot.getCoreDimension(new Dimension(w, h));
    }
  }

  /**
   * Computes the viewportRectangle.
   *
   * @return the viewport rectangle
   */
  private Rectangle computeViewportRectangle() {
    return normalize(getViewPortRectangle());
  }

  /**
   * Computes the canvas size.
   *
   * @return the canvas size
   */
  private Dimension computeCanvasSize() {
    int width = getWidth();
    int height = getHeight();
    // The size is divided by zoom and rounded up first, so the canvas covers any partial pixel.
    int canvasWidth = Math.round(viewRoot.getCorePixel((int) Math.ceil(width / zoom)));
    int canvasHeight = Math.round(viewRoot.getCorePixel((int) Math.ceil(height / zoom)));
    return new Dimension(canvasWidth, canvasHeight);
  }

  /**
   * Updates the override color.
   */
  private void updateOverrideColor() {
    if (isEnabled()) {
      viewRoot.setOverrideColor(null);
    } else {
      viewRoot.setOverrideColor(inactiveForeground);
    }
  }

  /**
   * Propagates a property change event.
   *
   * @param event the property change event
   */
  final void propagatePropertyChange(PropertyChangeEvent event) {
    firePropertyChange(event.getPropertyName(), event.getOldValue(), event.getNewValue());
  }

  // ------------------------------------------------------------------------------------
  // PRIVATE STATIC METHODS
  // ------------------------------------------------------------------------------------

  /**
   * Returns a zoom step iterator set up with fixed values.
   *
   * @return the zoom iterator
   */
  private static FloatIterator createZoomSteps() {
    FloatIteratorImpl result = new FloatIteratorImpl();
    result.add(0.074f);
    result.add(0.084f);
    result.add(0.096f);
    result.add(0.109f);
    result.add(0.124f);
    result.add(0.142f);
    result.add(0.161f);
    result.add(0.184f);
    result.add(0.209f);
    result.add(0.239f);
    result.add(0.272f);
    result.add(0.3f);
    result.add(0.35f);
    result.add(0.4f);
    result.add(0.45f);
    result.add(0.5f);
    result.add(0.57f);
    result.add(0.65f);
    result.add(0.75f);
    result.add(0.85f);
    result.add(1.00f);
    result.add(1.12f);
    result.add(1.25f);
    result.add(1.40f);
    result.add(1.60f);
    result.add(1.80f);
    result.add(2.00f);
    result.add(2.25f);
    result.add(2.50f);
    result.add(2.80f);
    result.add(3.10f);
    result.add(3.50f);
    result.add(4.00f);
    result.add(4.50f);
    result.add(5.00f);
    // Zoom steps run from 0.074 to 5.0; the iterator deltas govern behaviour outside the table.
    result.setLowerDelta(0.01f);
    result.setUpperDelta(0.5f);
    return result;
  }

  /**
   * Returns a text size step iterator set up with fixed values.
   *
   * @return the text size iterator
   */
  private static FloatIterator createTextSizeSteps() {
    FloatIteratorImpl result = new FloatIteratorImpl();
    result.add(0.5f);
    result.add(0.6f);
    result.add(0.7f);
    result.add(0.8f);
    result.add(0.9f);
    result.add(1.0f);
    result.add(1.1f);
    result.add(1.2f);
    result.add(1.3f);
    result.add(1.4f);
    result.add(1.5f);
    result.add(1.65f);
    result.add(1.8f);
    result.add(2.0f);
    result.add(2.25f);
    result.add(2.5f);
    result.add(2.75f);
    result.add(3.0f);
    result.add(3.25f);
    result.add(3.5f);
    result.add(3.75f);
    result.add(4.0f);
    // Text size steps run from 0.5 to 4.0, matching the default minimum and maximum.
    result.setLowerDelta(0.1f);
    result.setUpperDelta(0.25f);
    return result;
  }

  // ------------------------------------------------------------------------------------
  // INNER CLASSES
  // ------------------------------------------------------------------------------------

  final class ViewRootPainter implements Paintable {

    public void paint(Graphics g) {
      Graphics2D g2d = (Graphics2D) g;
      if (isInitialized()) {
        if (viewRoot.isPagedMedia()) {
          paintPagedMedia(g2d);
        } else {
          paintContinuousMedia(g2d);
        }
      } else if (canvasBackground != null) {
        g2d.setPaint(canvasBackground);
        g2d.fillRect(0, 0, getWidth(), getHeight());
      }
    }

    /**
     * Paints the viewRoot as paged media. Page bounds are converted to full pixel
     * coordinates before painting the page background and shadow.
     *
     * @param g2d the graphics context
     */
    private void paintPagedMedia(Graphics2D g2d) {
      if (canvasBackground != null) {
        // Antialiasing is turned off for the background, page fill and shadow, so their
        // pixel-aligned edges stay sharp.
        applyRenderingHints(g2d, false);
        g2d.setPaint(canvasBackground);
        g2d.fillRect(0, 0, getWidth(), getHeight());
      }
      AffineTransform tx = g2d.getTransform();
      float scale = zoom * viewRoot.getCssPixel(1.0f);
      final int pageCount = viewRoot.getPageCount();
      for (int index = 0; index < pageCount; index++) {
        PageBox pageView = viewRoot.getPage(index);
        int pX = (int) pageView.getMarginBoxX();
        int pY = (int) pageView.getMarginBoxY();
        int pW = (int) pageView.getMarginBoxWidth();
        int pH = (int) pageView.getMarginBoxHeight();
        // The page edges are rounded inward, ceil for the start and floor for the end, so the fill
        // never spills into the neighbouring canvas. Example: x 10.4 to 20.6 becomes 11 and width
        // 9.
        int sX = (int) Math.ceil(pX * scale);
        int sY = (int) Math.ceil(pY * scale);
        int sW = (int) Math.floor((pX + pW) * scale) - sX;
        int sH = (int) Math.floor((pY + pH) * scale) - sY;
        // hit test
        if (g2d.hitClip(sX - 2, sY - 2, sW + 4, sH + 4)) {
          applyRenderingHints(g2d, false);
          // The transform is reset before each stage, because paintPage leaves the graphics
          // scaled.
          g2d.setTransform(tx);
          fillPageBackground(sX, sY, sW, sH, g2d);
          applyRenderingHints(g2d, graphicAntialiasing);
          g2d.setTransform(tx);
          g2d.scale(scale, scale);
          viewRoot.getTreePainter().paintPage(index, g2d);
          applyRenderingHints(g2d, false);
          g2d.setTransform(tx);
          paintPageShadow(sX, sY, sW, sH, g2d);
        }
      }
      applyRenderingHints(g2d, graphicAntialiasing);
      g2d.setTransform(tx);
      g2d.scale(scale, scale);
      // Editors are painted once after all pages, in the same scaled space as the pages.
      boxViewEditorList.paint(g2d);
      g2d.setTransform(tx);
    }

    /**
     * Fills the given rectangle with the (inactive) background color.
     *
     * @param x   page x
     * @param y   page y
     * @param w   page width
     * @param h   page height
     * @param g2d the graphics
     */
    private void fillPageBackground(int x, int y, int w, int h, Graphics2D g2d) {
      if (isEnabled()) {
        g2d.setColor(getBackground());
      } else {
        g2d.setColor(getInactiveBackground());
      }
      g2d.fillRect(x, y, w, h);
    }

    /**
     * Paints a drop shadow and a black border.
     *
     * @param x   page x
     * @param y   page y
     * @param w   page width
     * @param h   page height
     * @param g2d the graphics
     */
    private void paintPageShadow(int x, int y, int w, int h, Graphics2D g2d) {
      g2d.setColor(shadowColor);
      g2d.fillRect(x + w + 1, y + 1, 1, h + 1);
      g2d.fillRect(x + 1, y + h + 1, w, 1);
      g2d.setColor(lightShadowColor);
      g2d.fillRect(x + w + 2, y + 2, 1, h + 1);
      g2d.fillRect(x + 2, y + h + 2, w, 1);
      g2d.setColor(Color.BLACK);
      // The border is drawn one pixel outside the filled area; drawRect adds one pixel to the
      // width and height, which is why 1 is subtracted.
      g2d.drawRect(x - 1, y - 1, w + 2 - 1, h + 2 - 1);
    }

    /**
     * Paints the viewRoot as one continuous page. This algorithm uses
     * the background color of the component and the canvas background if the color is not opaque.
     *
     * @param g2d the graphics context
     */
    private void paintContinuousMedia(Graphics2D g2d) {
      AffineTransform tx = g2d.getTransform();

      applyRenderingHints(g2d, false);

      Color paintBackground = getPaintBackground();
      // The canvas is painted under the background only when the background is missing or
      // translucent.
      if (paintBackground == null || paintBackground.getAlpha() < 255) {
        if (canvasBackground != null) {
          g2d.setPaint(canvasBackground);
          g2d.fillRect(0, 0, getWidth(), getHeight());
        }
      }
      if (paintBackground != null) {
        g2d.setColor(paintBackground);
        g2d.fillRect(0, 0, getWidth(), getHeight());
      }

      applyRenderingHints(g2d, graphicAntialiasing);

      // do additional scaling to set viewRoot to core pixel resolution
      float scale = zoom * viewRoot.getCssPixel(1.0f);
      g2d.scale(scale, scale);
      viewRoot.getTreePainter().paintContinuousBox(g2d);
      boxViewEditorList.paint(g2d);

      g2d.setTransform(tx);
    }

    /**
     * Returns the effective background color for painting.
     * A null retrun value means a transparent background.
     * The enabled state is taken into account.
     *
     * @return the background color
     */
    private Color getPaintBackground() {
      if (isEnabled()) {
        if (isBackgroundSet()) {
          return getBackground();
        } else {
          // Null means no background was set explicitly, so only the canvas shows.
          return null;
        }
      } else {
        return getInactiveBackground();
      }
    }

    /**
     * Sets the graphic rendering context.
     *
     * @param hints     the rendering hints
     * @param antialias applies antialiasing, else disables antialiasing
     * @see java.awt.RenderingHints
     */
    private void applyRenderingHints(Graphics2D hints, boolean antialias) {
      if (antialias) {
        hints.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      } else {
        hints.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
      }
      if (textAntialiasing) {
        hints.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, AWTToolkit.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
      } else {
        hints.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
      }
      if (imageAntialiasing) {
        hints.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      } else {
        hints.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
      }
      if (fractionalMetrics) {
        hints.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
      } else {
        hints.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
      }
      hints.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
      hints.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
      hints.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
    }

  }

  /**
   * Listener attached to the viewRoot.
   */
  final class ViewRootRevalidateListener implements RevalidateListener, ViewChangeListener {

    /** The view root's revalidate manager reports here whether the document size changed. */
    public void notifyChanged(FlagHolder sizeChanged) {
      revalidateComponent(new RevalidateEvent(sizeChanged.getFlag()));
    }

    public void revalidateComponent(RevalidateEvent event) {
      try {
        // Only changes in document size affect the scroll extent, window zoom and page count.
        if (event.getDocSizeHasChanged()) {
          revalidate();
          applyWindowZoom();
          updatePageCount(viewRoot.getPageCount());
        }
      } catch (Throwable ex) {
        getLog().throwable(ex);
      }
    }
  }

  /**
   * Repaint listener for the viewRoot.
   */
  final class ViewRootRepaintListener implements RepaintListener, BoundsConsumer {
    public void repaintComponent(Rectangle dirty) {
      repaint();
    }

    /** The view root's repaint manager reports the dirty area here. */
    public void accept(Rectangle dirty) {
      repaintComponent(dirty);
    }
  }

  /**
   * Listens to the viewport.
   */
  final class ViewportChangedListener implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent event) {
      JViewport newViewport = (JViewport) event.getNewValue();
      if (viewport != null) {
        viewport.removeChangeListener(viewportListener);
        viewportListener = null;
        viewport = null;
      }
      // The component is tracked only when it is the direct view of the viewport. Simple scroll
      // mode is always set, because the component repaints itself completely.
      if (newViewport != null && getParent() == newViewport) {
        viewport = newViewport;
        viewportListener = new ViewportListener();
        viewport.addChangeListener(viewportListener);
      }
      if (newViewport != null) {
        newViewport.setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
      }
    }
  }

  /**
   * Listens to component size changes.
   */
  final class ComponentComponentListener extends ComponentAdapter {
    public void componentResized(ComponentEvent event) {
      try {
        viewRoot.setCanvasSize(computeCanvasSize());
        // Without a viewport the component's own size serves as the viewport; otherwise
        // ViewportListener handles the size.
        if (viewport == null) {
          setViewportSize(getWidth(), getHeight());
          viewRoot.setViewport(new BoxRect(computeViewportRectangle()));
          applyLayoutSize(computeLayoutSize());
        }
      } catch (Throwable ex) {
        getLog().throwable(ex);
      }
    }
  }

  /**
   * Listens to the viewport.
   */
  final class ViewportListener implements ChangeListener {
    public void stateChanged(ChangeEvent event) {
      try {
        Dimension newExtendedSize = viewport.getExtentSize();
        setViewportSize(newExtendedSize.width, newExtendedSize.height);
        viewRoot.setViewport(new BoxRect(computeViewportRectangle()));
        applyLayoutSize(computeLayoutSize());
        // Passes false so that scrolling by the user updates the page index without scrolling
        // again.
        applyPageIndex(findVisiblePage(), false);
      } catch (Throwable ex) {
        getLog().throwable(ex);
      }
    }
  }

  /**
   * Mouse listener for the EditorComponent.
   */
  final class ComponentMouseListener extends MouseAdapter {
    public void mousePressed(MouseEvent event) {
      try {
        requestFocusInWindow();
      } catch (Throwable ex) {
        getLog().throwable(ex);
      }
    }
  }

  /**
   * Listens if the component gets enabled/disabled.
   */
  final class ComponentEnabledListener implements PropertyChangeListener {

    public void propertyChange(PropertyChangeEvent event) {
      viewportBoxList.reset();
      updateOverrideColor();
    }

  }

  /**
   * Looks up actions in the editor kit's action pool first.
   */
  final class ActionMapExt extends ActionMap {

    public Action get(Object key) {
      // Actions from the kit take precedence over the ones registered locally.
      if (editorKit != null && key instanceof String) {
        Action action = editorKit.getActionPool().getAction((String) key);
        if (action != null) {
          return action;
        }
      }
      return super.get(key);
    }

  }

  /**
   * Looks up action ids in the editor kit's action pool first.
   */
  final class InputMapExt extends InputMap {

    public Object get(KeyStroke key) {
      if (editorKit != null) {
        String key2ActionId = editorKit.getActionPool().getActionId(key);
        if (key2ActionId != null) {
          return key2ActionId;
        }
      }
      Object superKey2ActionId = super.get(key);
      if (superKey2ActionId != null) {
        return superKey2ActionId;
      }
      // Unmapped printable characters go to the default key-typed action. Space qualifies only as
      // KEY_TYPED without Ctrl, and DEL (127) is excluded.
      if (isTypedCharacter(key)) {
        return "default-key-typed";
      }
      return null;
    }

    /**
     * Checks if a key stroke is a typed character.
     *
     * @param keyStroke the key stroke
     * @return true if typed character, otherwise false
     */
    private boolean isTypedCharacter(KeyStroke keyStroke) {
      if (keyStroke != null) {
        char keyChar = keyStroke.getKeyChar();
        if (keyChar != KeyEvent.CHAR_UNDEFINED) {
          String keyString = String.valueOf(keyChar);
          if (keyString != null && keyString.length() > 0) {
            char newC = keyString.charAt(0);
            if ((newC > ' ' && newC != 127)
                || (newC == ' ' && keyStroke.getKeyEventType() == KeyEvent.KEY_TYPED
                && (AWTToolkit.getCurrentEventModifiers() & InputEvent.CTRL_MASK) == 0)) {
              return true;
            }
          }
        }
      }
      return false;
    }

  }

  /**
   * Javax.swing.JComponent module for the EditorComponent.
   */
  final class JComponentModuleImpl extends ComponentModule {

    public JComponentModuleImpl(JComponent parent) {
      super(parent);
    }

    /**
     * The scaling factor used when hitting the View.
     */
    public float getScale() {
      // Hit testing uses the zoom divided by the view's pixel conversion factor.
      return EditorComponent.this.getZoom() / EditorComponent.this.getViewRoot().getPixelConversionFactor();
    }

  }

  /**
   * For synchronizing the logger.
   */
  final class LoggerListener implements PropertyChangeListener {

    private final Log log;

    public LoggerListener(Log log) {
      this.log = log;
    }

    public void propertyChange(PropertyChangeEvent event) {
      log.setLogger(EditorComponent.this.log.getLogger());
    }

  }

  /**
   * Delegates some property changes to the component.
   */
  final class PropertyDelegator implements PropertyChangeListener {

    public void propertyChange(PropertyChangeEvent event) {
      propagatePropertyChange(event);
    }

  }

  /**
   * Event handler.
   */
  static final class PreViewInitializationHandler implements ListenerList.ZeroParamHandler {

    public void handleEvent(Object listener) {
      ((DocumentListener) listener).preViewInitialization();
    }

  }

  /**
   * Event handler.
   */
  static final class AfterViewInitializationHandler implements ListenerList.ZeroParamHandler {

    public void handleEvent(Object listener) {
      ((DocumentListener) listener).afterViewInitialization();
    }

  }

  /**
   * Event handler.
   */
  static final class PreViewClosingHandler implements ListenerList.ZeroParamHandler {

    public void handleEvent(Object listener) {
      ((DocumentListener) listener).preViewClosing();
    }

  }

  /**
   * Event handler.
   */
  static final class AfterViewClosingHandler implements ListenerList.ZeroParamHandler {

    public void handleEvent(Object listener) {
      ((DocumentListener) listener).afterViewClosing();
    }

  }

  // -------------------------------------------------------------------------------------------
  // Scrollable support
  // -------------------------------------------------------------------------------------------

  public boolean getScrollableTracksViewportWidth() {
    if (viewport != null) {
      if (!isClosed()) {
        float scaledWidth = viewRoot.getCssPixel(viewRoot.getWidth());
        if (zoom >= 1) {
          return Math.round(scaledWidth) <= Math.round(viewportWidth / zoom);
        } else {
          return Math.round(scaledWidth * zoom) <= viewportWidth;
        }
      } else {
        return true;
      }
    } else {

      return false;
    }
  }

  public boolean getScrollableTracksViewportHeight() {
    if (viewport != null) {
      if (!isClosed()) {
        float scaledHeight = viewRoot.getCssPixel(viewRoot.getHeight());
        if (zoom >= 1) {
          return Math.round(scaledHeight) <= Math.round(viewportHeight / zoom);
        } else {
          return Math.round(scaledHeight * zoom) <= viewportHeight;
        }
      } else {
        return true;
      }
    } else {
      return false;
    }
  }

  public Dimension getPreferredScrollableViewportSize() {
    return getPreferredSize();
  }

  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
    switch (orientation) {
      case SwingConstants.HORIZONTAL:
        return visibleRect.width;
      case SwingConstants.VERTICAL:
        return visibleRect.height;
      default:
        return 40;
    }
  }

  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation,
                                        int direction) {
    switch (orientation) {
      case SwingConstants.HORIZONTAL:
        return 40;
      case SwingConstants.VERTICAL:
        return 40;
      default:
        return 40;
    }
  }

  // -------------------------------------------------------------------------------------------
  // Autoscroll support
  // -------------------------------------------------------------------------------------------

  /**
   * Setter autoscrolling insets property.
   *
   * @param insets the insets for the autoscrolling
   * @see #getAutoscrollInsets()
   */
  public void setAutoscrollInsets(Insets insets) {
    autoscrollSupport.setAutoscrollInsets(insets);
  }

  /**
   * Getter autoscrolling insets property.
   *
   * @return insets for the autoscrolling
   * @see #setAutoscrollInsets(java.awt.Insets)
   */
  public Insets getAutoscrollInsets() {
    return autoscrollSupport.getAutoscrollInsets();
  }

  public void autoscroll(Point cursorLocn) {
    autoscrollSupport.autoscroll(cursorLocn);
  }

  // -------------------------------------------------------------------------------------------
  // Caret state transfer
  // -------------------------------------------------------------------------------------------

  final class ComponentCaretListener implements CaretListener {

    public void caretUpdate(CaretEvent e) {
      if (e.selectionChanged()) {
        // The editor of the previous selection is released on every selection change, before an
        // editor for the new selection is created.
        if (activeEditor != null) {
          boxViewEditorList.removeEditor(activeEditor);
          activeEditor.release();
          activeEditor = null;
        }
        if (caret.hasSelection()) {
          BoundaryContainer container = caret.getSelection();
          if (container != null) {
            BoxViewEditor boxViewEditor = boxViewEditorFactory.getEditor(container);
            if (boxViewEditor != null) {
              activeEditor = boxViewEditor;
              activeEditor.init();
              activeEditor.update();
              boxViewEditorList.addEditor(activeEditor);
            }
          }
        }
      }
    }

  }

  // -------------------------------------------------------------------------------------------
  // Drag and drop
  // -------------------------------------------------------------------------------------------

  /**
   * Shows a dashed caret at the drop location while dragging and restores
   * the previous selection when the drag leaves the component.
   */
  final class ComponentDropTargetListener implements DropTargetListener {

    private SelectionDescriptor savedSelection;

    public void dragEnter(DropTargetDragEvent event) {
      Caret dragCaret = getCaret();
      if (dragCaret != null) {
        try {
          savedSelection = dragCaret.getSelectionDescriptor();
        } catch (Throwable ex) {
          getLog().throwable(ex);
        }
        try {
          dragCaret.setDashed(true);
        } catch (Throwable ex) {
          getLog().throwable(ex);
        }
      }
    }

    public void dragExit(DropTargetEvent event) {
      Caret dragCaret = getCaret();
      if (dragCaret != null) {
        try {
          // Leaving the component restores the selection saved in dragEnter and clears the dashed
          // caret.
          dragCaret.select(savedSelection, false);
        } catch (Throwable ex) {
          getLog().throwable(ex);
        }
        try {
          dragCaret.setDashed(false);
        } catch (Throwable ex) {
          getLog().throwable(ex);
        }
      }
      savedSelection = null;
    }

    public void dragOver(DropTargetDragEvent event) {
      try {
        if (event != null) {
          Point location = event.getLocation();
          if (location != null) {
            // Drop coordinates are converted to core units, so the boundary lookup works at any
            // zoom.
            int x = normalize(location.x);
            int y = normalize(location.y);
            SelectionManager selectionManager = caret.getSelectionManager();
            if (selectionManager != null) {
              BoxViewBoundary boxViewBoundary = selectionManager.getBoxViewBoundary(x, y);
              if (boxViewBoundary != null) {
                // Moves the caret to the boundary under the pointer while dragging, so it shows
                // where the drop would land.
                caret.select(boxViewBoundary, null, null, true, false, false, false, 0);
              }
            }
          }
        }
      } catch (Throwable ex) {
        getLog().throwable(ex);
      }
    }

    public void drop(DropTargetDropEvent event) {
      try {
        // The saved selection is discarded on drop, so the caret stays at the drop location.
        savedSelection = null;
        Caret dragCaret = getCaret();
        if (dragCaret != null) {
          dragCaret.setDashed(false);
        }
      } catch (Throwable ex) {
        getLog().throwable(ex);
      }
    }

    public void dropActionChanged(DropTargetDragEvent event) {
    }

  }

  // -------------------------------------------------------------------------------------------
  // Accessibility support
  // -------------------------------------------------------------------------------------------

  public AccessibleContext getAccessibleContext() {
    if (accessibleContext == null) {
      accessibleContext = new AccessibleJXMLComponent();
    }
    return accessibleContext;
  }


  /**
   * Implementation of <code>AccessibleContext</code> interface.
   * Delegates the functionality to the used <code>Accessible...Impl</code> classes.
   */
  public class AccessibleJXMLComponent extends AccessibleJComponent implements AccessibleAction, AccessibleText, AccessibleEditableText {

    private final AccessibleActionImpl actionSupport;
    private final AccessibleTextImpl textSupport;
    private final AccessibleEditableTextImpl editableTextSupport;

    public AccessibleJXMLComponent() {
      super();
      actionSupport = new AccessibleActionImpl(EditorComponent.this);
      textSupport = new AccessibleTextImpl(EditorComponent.this);
      editableTextSupport = new AccessibleEditableTextImpl(EditorComponent.this);
    }

    /**
     * Overrides the getAccessibleStateSet to add the MULTI_LINE and EDITABLE states.
     *
     * @see AccessibleStateSet
     */
    public AccessibleStateSet getAccessibleStateSet() {
      AccessibleStateSet stateSet = super.getAccessibleStateSet();
      // MULTI_LINE is always reported; EDITABLE only while the editable flag is set.
      stateSet.add(AccessibleState.MULTI_LINE);
      if (isEditable()) {
        stateSet.add(AccessibleState.EDITABLE);
      }
      return stateSet;
    }

    public AccessibleRole getAccessibleRole() {
      return AccessibleRole.TEXT;
    }

    // ACCESSIBLE ACTION

    public AccessibleAction getAccessibleAction() {
      return this;
    }

    public int getAccessibleActionCount() {
      return actionSupport.getAccessibleActionCount();
    }

    public String getAccessibleActionDescription(int index) {
      return actionSupport.getAccessibleActionDescription(index);
    }

    public boolean doAccessibleAction(int index) {
      return actionSupport.doAccessibleAction(index);
    }

    // ACCESSIBLE TEXT

    public AccessibleText getAccessibleText() {
      return this;
    }

    public String getAfterIndex(int part, int index) {
      return textSupport.getAfterIndex(part, index);
    }

    public String getAtIndex(int part, int index) {
      return textSupport.getAtIndex(part, index);
    }

    public String getBeforeIndex(int part, int index) {
      return textSupport.getBeforeIndex(part, index);
    }

    public int getCaretPosition() {
      return textSupport.getCaretPosition();
    }

    public int getCharCount() {
      return textSupport.getCharCount();
    }

    public AttributeSet getCharacterAttribute(int index) {
      return textSupport.getCharacterAttribute(index);
    }

    public Rectangle getCharacterBounds(int index) {
      return textSupport.getCharacterBounds(index);
    }

    public int getIndexAtPoint(Point point) {
      return textSupport.getIndexAtPoint(point);
    }

    public String getSelectedText() {
      return textSupport.getSelectedText();
    }

    public int getSelectionEnd() {
      return textSupport.getSelectionEnd();
    }

    public int getSelectionStart() {
      return textSupport.getSelectionStart();
    }

    // ACCESSIBLE EDITABLE TEXT

    public AccessibleEditableText getAccessibleEditableText() {
      return this;
    }

    public void cut(int startIndex, int endIndex) {
      editableTextSupport.cut(startIndex, endIndex);
    }

    public void delete(int startIndex, int endIndex) {
      editableTextSupport.delete(startIndex, endIndex);
    }

    public String getTextRange(int startIndex, int endIndex) {
      return editableTextSupport.getTextRange(startIndex, endIndex);
    }

    public void insertTextAtIndex(int index, String text) {
      editableTextSupport.insertTextAtIndex(index, text);
    }

    public void paste(int position) {
      editableTextSupport.paste(position);
    }

    public void replaceText(int startIndex, int endIndex, String text) {
      editableTextSupport.replaceText(startIndex, endIndex, text);
    }

    public void selectText(int startIndex, int endIndex) {
      editableTextSupport.selectText(startIndex, endIndex);
    }

    public void setAttributes(int startIndex, int endIndex, AttributeSet attributes) {
      editableTextSupport.setAttributes(startIndex, endIndex, attributes);
    }

    public void setTextContents(String text) {
      editableTextSupport.setTextContents(text);
    }

  }

}
