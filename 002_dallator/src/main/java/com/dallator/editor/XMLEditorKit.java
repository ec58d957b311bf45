/*
 * Editor kit that ties one XMLDocumentView to its document, caret, toolkits and a pool of named
 * editor actions. The constructor fills that pool and the handler chains behind Return, Backspace,
 * Delete, Tab and Shift+Tab. setComponent moves the log binding, transfer handlers, pooled actions
 * and a document listener to the new view. That listener calls setDocumentInternal, which detaches
 * the actions, swaps the styled document, runs releaseDocument or initDocument and reattaches
 * them. Edits run as recorded operations with format updates paused. Style and editability queries
 * read computed CSS and return null, -1 or false until a styled document exists.
 */
package com.dallator.editor;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.edf.action.ActionContext;
import com.dallator.edf.action.ActionHandler;
import com.dallator.edf.action.BooleanCondition;
import com.dallator.edf.action.ElementEditabilityRequirement;
import com.dallator.edf.action.RequirementList;
import com.dallator.edf.block.BlockFormatChange;
import com.dallator.edf.block.BlockFragment;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.block.NodeLabeler;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.changes.ChangeToolkit;
import com.dallator.edf.changes.DeletionChangeKind;
import com.dallator.edf.clipboard.DocumentTransferHandler;
import com.dallator.edf.clipboard.ExportFlavor;
import com.dallator.edf.clipboard.ExportProcessor;
import com.dallator.edf.clipboard.FlavorHandler;
import com.dallator.edf.clipboard.FlavorHandlerList;
import com.dallator.edf.clipboard.FlavorHandlerRegistry;
import com.dallator.edf.clipboard.TransferableData;
import com.dallator.edf.comments.CommentList;
import com.dallator.edf.comments.CommentListStyleRange;
import com.dallator.edf.comments.CommentToolkit;
import com.dallator.edf.container.ContainerInfo;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.editop.BlockFormatResolver;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.DeletionChange;
import com.dallator.edf.editop.DeletionOperation;
import com.dallator.edf.editop.ElementCollector;
import com.dallator.edf.editop.ElementFilter;
import com.dallator.edf.editop.ElementFormattingOperation;
import com.dallator.edf.editop.FormatState;
import com.dallator.edf.editop.GenericFormatEdit;
import com.dallator.edf.editop.ImageSizeFormats;
import com.dallator.edf.editop.InsertionOperation;
import com.dallator.edf.editop.InsertionOperation2;
import com.dallator.edf.editop.ObjectFormatResolver;
import com.dallator.edf.editop.RangeCollectionOperation;
import com.dallator.edf.editop.ReplacementEditOp;
import com.dallator.edf.editop.RestrictionInfo;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.edf.text.TextExporter;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatFactory;
import com.dallator.edf.format.FormatManager;
import com.dallator.edf.format.FormatMapper;
import com.dallator.edf.format.FormatToolkit;
import com.dallator.edf.format.FormatValue;
import com.dallator.edf.inline.InlineDescriptor;
import com.dallator.edf.inline.InlineFormatting;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListStyleProvider;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.misc.Placeholder;
import com.dallator.edf.references.ReferenceToolkit;
import com.dallator.edf.rootblock.RootBlockFormattingRule;
import com.dallator.edf.rootblock.RootBlockToolkit;
import com.dallator.edf.search.SearchController;
import com.dallator.edf.styletemplates.StyleTemplateManager;
import com.dallator.edf.tables.TableConfig;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.EntryIterator;
import com.dallator.util.GeneralUtils;
import com.dallator.util.Log;
import com.dallator.util.ObserverList;
import com.dallator.util.StreamUtils;
import com.dallator.util.StringUtils;
import com.dallator.util.action.ActionMap2;
import com.dallator.util.action.ActionMapEvent;
import com.dallator.util.action.ActionMapListener;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.PropertyBinding;
import com.dallator.util.styles.properties.ReplacedElementProperty;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.swing.ScrollHelper;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.xml.core.model.dom.PSVIDOMImplementationImplExt;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;
import com.dallator.xml.core.model.style.AbstractStyleResolver;
import com.dallator.xml.core.model.style.ComputedStyleView;
import com.dallator.xml.core.view.comments.CommentConfig;
import com.dallator.xml.core.view.css.FirstLetterStyles;
import com.dallator.xml.load.XhtmlSerializer;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.TransferHandler;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.ranges.Range;

/**
 * The editor kit of a document view. It holds the document, the caret, the
 * styling, the edit actions and the toolkits for the element kinds of the
 * document and provides several core editing services.
 */
public class XMLEditorKit extends BeanObject {

	/** URL of the default style sheet for context menus. */
	public static final String contextActionCssUrl = UrlUtil.findResource(
			Placeholder.class, "contextActionXml.css").toExternalForm();

	/**
	 * Property names passed to firePropertyChange: MARKUP_LANGUAGE_CONFIG by
	 * setMarkupLanguageConfig, COMPONENT by setComponent, CARET by setCaret and DOCUMENT by
	 * setDocumentInternal. Listeners registered under these strings must match them exactly.
	 */
	public static final String MARKUP_LANGUAGE_CONFIG = "markupLanguageConfig";
	public static final String COMPONENT = "component";
	public static final String CARET = "caret";
	public static final String DOCUMENT = "document";
	/**
	 * A typed null that deinstall passes to setComponent, so uninstalling runs the same teardown
	 * path as switching to another component.
	 */
	public static final XMLDocumentView NULL_COMPONENT = null;
	/**
	 * Fired by ElementElementList.listChanged with a null old value and the freshly collected list
	 * as the new value, each time that list model reports a change.
	 */
	public static final String CURRENT_ELEMENTS = "currentElements";
	/**
	 * Fired by updateCurrentAncestorFragment, and only when the newly computed spanning range
	 * differs from the stored one according to GeneralUtils.isEqual.
	 */
	public static final String CURRENT_ANCESTOR_FRAGMENT = "currentAncestorFragment";

	/** Name of the ID property for elements. */
	public static final String RO_ID = "-ro-id";

	///////////////////////////////
	//    Editor Action Names    //
	///////////////////////////////

	public static final String MOVE_UP = "move-up";
	/**
	 * Action names are the keys of the action pool. putAction stores each action under its
	 * fallback name, and the constructor builds each action with one of these constants as that
	 * name, so invokeAction(MOVE_DOWN) finds the action built with it.
	 */
	public static final String MOVE_DOWN = "move-down";
	public static final String MOVE_LEFT = "move-left";
	public static final String MOVE_RIGHT = "move-right";
	public static final String MOVE_WORD_LEFT = "move-word-left";
	public static final String MOVE_WORD_RIGHT = "move-word-right";
	public static final String MOVE_NEXT_WORD = "move-next-word";
	public static final String MOVE_PREVIOUS_WORD = "move-previous-word";
	public static final String MOVE_NEXT_PAGE = "move-next-page";
	public static final String MOVE_PREVIOUS_PAGE = "move-previous-page";
	public static final String MOVE_LINE_START = "move-line-start";
	public static final String MOVE_LINE_END = "move-line-end";
	public static final String MOVE_PAGE_START = "move-page-start";
	public static final String MOVE_PAGE_END = "move-page-end";
	public static final String MOVE_DOCUMENT_START = "move-document-start";
	public static final String MOVE_DOCUMENT_END = "move-document-end";
	public static final String MOVE_PAGE_UP = "move-page-up";
	public static final String MOVE_PAGE_DOWN = "move-page-down";
	public static final String MOVE_NEXT_BLOCK = "move-next-block";
	public static final String MOVE_PREVIOUS_BLOCK = "move-previous-block";
	public static final String MOVE_NEXT_TABLE_CELL = "move-next-table-cell";
	public static final String MOVE_PREVIOUS_TABLE_CELL = "move-previous-table-cell";

	/**
	 * Selection names. The constructor binds most of them to SelectionActionBase subclasses that
	 * call the caret; the five table names are bound to TableToolkit actions instead.
	 */
	public static final String SELECT_UP = "select-up";
	public static final String SELECT_DOWN = "select-down";
	public static final String SELECT_LEFT = "select-left";
	public static final String SELECT_RIGHT = "select-right";
	public static final String SELECT_WORD_LEFT = "select-word-left";
	public static final String SELECT_WORD_RIGHT = "select-word-right";
	public static final String SELECT_NEXT_WORD = "select-next-word";
	public static final String SELECT_PREVIOUS_WORD = "select-previous-word";
	public static final String SELECT_NEXT_BLOCK = "select-next-block";
	public static final String SELECT_PREVIOUS_BLOCK = "select-previous-block";
	public static final String SELECT_NEXT_PAGE = "select-next-page";
	public static final String SELECT_PREVIOUS_PAGE = "select-previous-page";
	public static final String SELECT_LINE_START = "select-line-start";
	public static final String SELECT_LINE_END = "select-line-end";
	public static final String SELECT_PAGE_START = "select-page-start";
	public static final String SELECT_PAGE_END = "select-page-end";
	public static final String SELECT_DOCUMENT_START = "select-document-start";
	public static final String SELECT_DOCUMENT_END = "select-document-end";
	public static final String SELECT_PAGE_UP = "select-page-up";
	public static final String SELECT_PAGE_DOWN = "select-page-down";
	public static final String SELECT_WORD = "select-word";
	public static final String SELECT_SENTENCE = "select-sentence";
	public static final String SELECT_LINE = "select-line";
	public static final String SELECT_BLOCK = "select-block";
	public static final String SELECT_PAGE = "select-page";
	public static final String SELECT_TABLE = "select-table";
	public static final String SELECT_TABLE_CAPTION = "select-table-caption";
	public static final String SELECT_TABLE_ROW = "select-table-row";
	public static final String SELECT_TABLE_COLUMN = "select-table-column";
	public static final String SELECT_TABLE_CELL = "select-table-cell";
	public static final String SELECT_LIST = "select-list";
	public static final String SELECT_LIST_ITEM = "select-list-item";
	public static final String SELECT_ALL = "select-all";

	/**
	 * Scroll names bound to actions that move the component's view by one unit without touching
	 * the caret.
	 */
	public static final String SCROLL_UP = "scroll-up";
	public static final String SCROLL_DOWN = "scroll-down";
	public static final String SCROLL_LEFT = "scroll-left";
	public static final String SCROLL_RIGHT = "scroll-right";

	/**
	 * These three names are bound to actions that do no editing themselves: each asks one of the
	 * kit's handler lists to find a handler willing to act.
	 */
	public static final String RETURN_KEY = "return-key";
	public static final String DELETE_FORWARD = "delete-forward";
	public static final String DELETE_BACKWARD = "delete-backward";

	/**
	 * DEFAULT_KEY_TYPED is bound to the inline toolkit's typing action; TAB_KEY and SHIFT_TAB_KEY
	 * go through the tab and shift-tab handler lists.
	 */
	public static final String DEFAULT_KEY_TYPED = "default-key-typed";
	public static final String TAB_KEY = "tab-key";
	public static final String SHIFT_TAB_KEY = "shift-tab-key";

	/**
	 * DeleteSelectionHandler and DeleteSelectionSpecialHandler invoke the first two names by
	 * string, so whatever action currently sits under those names is what Backspace and Delete run
	 * when a selection exists.
	 */
	public static final String DELETE_SELECTION = "delete-selection";
	public static final String DELETE_SELECTION_SPECIAL = "delete-selection-special";
	public static final String DELETE_TAB = "delete-tab";
	public static final String DELETE_NEXT_CHARACTER = "delete-next-character";
	public static final String DELETE_PREVIOUS_CHARACTER = "delete-previous-character";
	public static final String DELETE_NEXT_PARAGRAPH_BREAK = "delete-next-paragraph-break";
	public static final String DELETE_PREVIOUS_PARAGRAPH_BREAK = "delete-previous-paragraph-break";
	public static final String DELETE_BLOCK = "delete-block";
	public static final String DELETE_NEXT_WORD = "delete-next-word";
	public static final String DELETE_PREVIOUS_WORD = "delete-previous-word";

	/**
	 * The LEAVE_ELEMENT and INSERT_PARAGRAPH names all map to BlockToolkit.InsertEmptyBlockAction
	 * instances that differ only by an integer level and a before/after flag.
	 */
	public static final String INSERT_TAB = "insert-tab";
	public static final String INSERT_PARAGRAPH_BREAK = "insert-paragraph-break";
	public static final String INSERT_LIST_ITEM_BREAK = "insert-list-item-break";
	public static final String INSERT_NEXT_ELEMENT_TEMPLATE = "insert-next-element-template";
	public static final String LEAVE_ELEMENT_BEFORE = "leave-element-before";
	public static final String LEAVE_ELEMENT_AFTER = "leave-element-after";
	public static final String INSERT_PARAGRAPH_BEFORE_BLOCK = "insert-paragraph-before-block";
	public static final String INSERT_PARAGRAPH_AFTER_BLOCK = "insert-paragraph-after-block";
	public static final String INSERT_PARAGRAPH_BEFORE_CONTAINER = "insert-paragraph-before-container";
	public static final String INSERT_PARAGRAPH_AFTER_CONTAINER = "insert-paragraph-after-container";
	public static final String INSERT_PARAGRAPH_BEFORE_LIST = "insert-paragraph-before-list";
	public static final String INSERT_PARAGRAPH_AFTER_LIST = "insert-paragraph-after-list";
	public static final String INSERT_PARAGRAPH_BEFORE_TABLE = "insert-paragraph-before-table";
	public static final String INSERT_PARAGRAPH_AFTER_TABLE = "insert-paragraph-after-table";

	/**
	 * Clipboard names; the bound actions delegate to the component's own cut, copy and paste.
	 */
	public static final String CUT = "cut";
	public static final String COPY = "copy";
	public static final String PASTE = "paste";

	/**
	 * View toggles bound to BooleanStateAction instances that each track one boolean bean property
	 * of the component.
	 */
	public static final String TOGGLE_GRAPHIC_ANTIALIASING = "toggle-graphic-antialiasing";
	public static final String TOGGLE_TEXT_ANTIALIASING = "toggle-text-antialiasing";
	public static final String TOGGLE_IMAGE_ANTIALIASING = "toggle-image-antialiasing";
	public static final String TOGGLE_FRACTIONAL_METRICS = "toggle-fractional-metrics";

	/**
	 * Zoom names. The fixed ones carry their factor as a constant, from 0.10f for ZOOM_10 up to
	 * 5.00f for ZOOM_500.
	 */
	public static final String ZOOM = "zoom";
	public static final String ZOOM_10 = "zoom-10";
	public static final String ZOOM_25 = "zoom-25";
	public static final String ZOOM_50 = "zoom-50";
	public static final String ZOOM_75 = "zoom-75";
	public static final String ZOOM_100 = "zoom-100";
	public static final String ZOOM_125 = "zoom-125";
	public static final String ZOOM_150 = "zoom-150";
	public static final String ZOOM_175 = "zoom-175";
	public static final String ZOOM_200 = "zoom-200";
	public static final String ZOOM_300 = "zoom-300";
	public static final String ZOOM_400 = "zoom-400";
	public static final String ZOOM_500 = "zoom-500";
	public static final String INCREASE_ZOOM = "increase-zoom";
	public static final String DECREASE_ZOOM = "decrease-zoom";
	/**
	 * Zoom mode names; each item action compares the component's zoomMode against one of the
	 * integers 0 to 3 given in the constructor.
	 */
	public static final String ZOOM_MODE = "zoom-mode";
	public static final String ZOOM_MODE_USER_DEFINED = "zoom-mode-user-defined";
	public static final String ZOOM_MODE_WINDOW_WIDTH = "zoom-mode-window-width";
	public static final String ZOOM_MODE_WINDOW_HEIGHT = "zoom-mode-window-height";
	public static final String ZOOM_MODE_WINDOW_CONTAIN = "zoom-mode-window-contain";

	/**
	 * Text size names; the fixed actions use 1.4f, 1.0f and 0.75f, and increase or decrease read
	 * the next value from the component.
	 */
	public static final String TEXT_SIZE = "text-size";
	public static final String TEXT_SIZE_LARGE = "text-size-large";
	public static final String TEXT_SIZE_NORMAL = "text-size-normal";
	public static final String TEXT_SIZE_SMALL = "text-size-small";
	public static final String INCREASE_TEXT_SIZE = "increase-text-size";
	public static final String DECREASE_TEXT_SIZE = "decrease-text-size";

	/**
	 * Page mode names; each item compares pageMode against 0, 1 or 2.
	 */
	public static final String PAGE_MODE = "page-mode";
	public static final String PAGE_MODE_CONTINUOUS = "page-mode-continuous";
	public static final String PAGE_MODE_SINGLE_SIDED = "page-mode-single-sided";
	public static final String PAGE_MODE_DOUBLE_SIDED = "page-mode-double-sided";

	/**
	 * Page index names; the bound actions read or change the component's pageIndex property, using
	 * pageCount to clamp or derive values.
	 */
	public static final String PAGE_INDEX = "page-index";
	public static final String PAGE_INDEX_FIRST = "page-index-first";
	public static final String PAGE_INDEX_LAST = "page-index-last";
	public static final String INCREASE_PAGE_INDEX = "increase-page-index";
	public static final String DECREASE_PAGE_INDEX = "decrease-page-index";

	/**
	 * Refresh names, bound to RefreshAction with modes 0 to 4 in the order listed here.
	 */
	public static final String REFRESH_ALL = "refresh-all";
	public static final String REFRESH_BOXES = "refresh-boxes";
	public static final String REFRESH_STYLE = "refresh-style";
	public static final String REFRESH_LAYOUT = "refresh-layout";
	public static final String REFRESH_POSITION = "refresh-position";

	/**
	 * Toggles for marks, table grid and container grid, each a BooleanStateAction over a component
	 * property.
	 */
	public static final String TOGGLE_SHOW_MARKS = "toggle-show-marks";
	public static final String TOGGLE_SHOW_TABLE_GRID = "toggle-show-table-grid";
	public static final String TOGGLE_SHOW_CONTAINER_GRID = "toggle-show-container-grid";

	/**
	 * Auto spell check toggle name; its action is enabled only while the component has a spell
	 * check engine and the kit has a document.
	 */
	public static final String TOGGLE_AUTO_SPELLCHECK = "toggle-auto-spellcheck";
	public static final String SET_SPELLCHECK_LANGUAGE = "set-spellcheck-language";

	/**
	 * Comment names: two removal actions from CommentToolkit and three display styles that pass 1,
	 * 2 and 3 to CommentListStyleRange.CommentStyleAction.
	 */
	public static final String REMOVE_COMMENT = "remove-comment";
	public static final String REMOVE_ALL_COMMENTS = "remove-all-comments";
	public static final String SHOW_COMMENTS_DISABLED = "show-comments-disabled";
	public static final String SHOW_COMMENTS_INLINE = "show-comments-inline";
	public static final String SHOW_COMMENTS_BUBBLES = "show-comments-bubbles";

	///////////////////////
	//    Cursor Data    //
	///////////////////////

	private static final Cursor selectTopCursor = loadCursor("selectTopCursor.gif", 7, 17, "selectTopCursor");
	/**
	 * Like selectTopCursor, each cursor is read once when the class loads, from a resource located
	 * relative to Placeholder. The two numbers are the hot-spot x and y handed to
	 * StreamUtils.readCursor. A cursor whose image fails to load is null, and that null becomes
	 * the kit's default for the matching table cursor.
	 */
	private static final Cursor selectBottomCursor = loadCursor("selectBottomCursor.gif", 7, 0, "selectBottomCursor");
	private static final Cursor selectLeftCursor = loadCursor("selectLeftCursor.gif", 17, 7, "selectLeftCursor");
	private static final Cursor selectRightCursor = loadCursor("selectRightCursor.gif", 0, 7, "selectRightCursor");
	private static final Cursor resizeWidthCursor = loadCursor("resizeWidthCursor.gif", 11, 5, "resizeWidthCursor");
	private static final Cursor resizeHeightCursor = loadCursor("resizeHeightCursor.gif", 5, 11, "resizeHeightCursor");

	//////////////////////////
	//    Instance Data     //
	//////////////////////////

	private Log log = new Log();

	/**
	 * Binds the log of this kit to the log of the component.
	 */
	private PropertyBinding logBinding;

	/**
	 * The action pool containing the edit actions for this kit.
	 */
	private ActionMap2 actionPool = new ActionMap2();

	/**
	 * The observers notified about performed actions.
	 */
	private ObserverList actionObservers;
	/**
	 * True while observers are being notified. Either fireActionObservers method sets it for the
	 * duration of its loop, and a nested call during that time throws instead of notifying again.
	 */
	private boolean notifyingObservers;

	/**
	 * The iterator for the editable elements.
	 */
	private RangeFinder editableElementIterator = new RangeFinder();

	/**
	 * The iterator for block-level elements.
	 */
	private BlockRangeFinder blockLevelIterator = new BlockRangeFinder();

	/**
	 * The manager for element IDs.
	 */
	private IdManager idManager;

	/**
	 * The trigger for word-finished events.
	 */
	private com.dallator.edf.autocorrect.word.WordFinishedTrigger wordFinishedTrigger;

	/**
	 * The rules applied to a cloned node.
	 */
	private ArrayList cloneRules;

	/**
	 * The manager for resizing elements.
	 */
	private ImageSizeFormats elementResizeManager;

	/**
	 * The provider for markup language configuration information.
	 */
	private DefaultProvider markupLanguageConfig = new DefaultProvider();

	/**
	 * The format list for the document root elements.
	 */
	private FormatManager documentRootFormats;

	/**
	 * The list model for the document root elements.
	 */
	private DocumentRootElementList documentRoots = new DocumentRootElementList();

	/**
	 * The collector for document elements.
	 */
	private ElementCollector elementCollector;

	/**
	 * The manager for change markup recording.
	 */
	private ChangeToolkit changeToolkit;

	/**
	 * The range collector for inline-level elements.
	 */
	final RangeCollectionOperation inlineLevelElementsIterator;

	/**
	 * The list model for the inline-level elements.
	 */
	final InlineLevelElementList inlineLevelElements = new InlineLevelElementList();

	/**
	 * The format resolver for inline-level format applications.
	 */
	final BlockFormatResolver inlineLevelFormatProvider;

	/**
	 * The format list for inline-level elements.
	 */
	final FormatManager inlineLevelFormatList = new FormatManager();

	/**
	 * The range collector for block-level elements.
	 */
	final RangeCollectionOperation blockLevelIterator2;

	/**
	 * The list model for block-level elements.
	 */
	final BlockLevelElementList blockLevelElements = new BlockLevelElementList();

	/**
	 * The format resolver for block-level format applications.
	 */
	final BlockFormatResolver blockLevelFormatProvider;

	/**
	 * The format list for block-level elements.
	 */
	final FormatManager blockLevelFormatList = new FormatManager();

	/**
	 * The list model for all current elements.
	 */
	private ElementElementList currentElementList = new ElementElementList();

	/**
	 * The bounding range containing all current elements.
	 */
	private Range currentAncestorFragment;

	/**
	 * The bread crumb model.
	 */
	private SelectionRangeTracker breadCrumbModel;

	//////////////////////////////
	//    Document Extension    //
	//////////////////////////////

	/**
	 * The formatting toolkit for the document.
	 */
	private final FormatToolkit formatToolkit = new FormatToolkit(this);

	/**
	 * The extension for inline elements.
	 */
	private final InlineToolkit inlineToolkit = new InlineToolkit(this);

	/**
	 * The extension for block-level elements (paragraphs).
	 */
	private final BlockToolkit blockToolkit = new BlockToolkit(this);

	/**
	 * The extension for container elements.
	 */
	private final ContainerToolkit containerToolkit = new ContainerToolkit(this);

	/**
	 * The extension for lists.
	 */
	private final ListToolkit listToolkit = new ListToolkit(this);

	/**
	 * The extension for tables.
	 */
	private final TableToolkit tableToolkit = new TableToolkit(this);

	/**
	 * The extension for root blocks.
	 */
	private final RootBlockToolkit rootBlockToolkit = new RootBlockToolkit(this);

	/**
	 * The extension for comments.
	 */
	private final CommentToolkit commentToolkit = new CommentToolkit(this);

	/**
	 * The manager for style templates.
	 */
	private final StyleTemplateManager styleTemplateManager = new StyleTemplateManager(this);

	/**
	 * The references toolkit.
	 */
	private final ReferenceToolkit referenceToolkit = new ReferenceToolkit(this);

	/**
	 * The text extension.
	 */
	private final SearchController searchController = new SearchController(this);

	/**
	 * The document statistics support.
	 */
	private final DocumentStatisticsToolkit documentStatisticsToolkit = new DocumentStatisticsToolkit(this);

	//////////////////
	//    Slots     //
	//////////////////

	/**
	 * The component this kit is installed in.
	 */
	private XMLDocumentView component;
	/**
	 * Held and published by setCaret; actions reach the caret through their own accessors rather
	 * than through this field directly.
	 */
	private Caret caret;
	/**
	 * Created when a component is installed and registered with it; removed and set to null when
	 * that component is replaced.
	 */
	private DocumentListener2 documentListener;

	/**
	 * The document model.
	 */
	private PSVIDocumentImplExt document;
	/**
	 * The component's computed-style view, set when a document is installed and cleared when it is
	 * removed. Every computed-style, editability and display query in this kit reads it, so those
	 * queries return null, -1 or false while it is null.
	 */
	private ComputedStyleView styledDocument;

	/**
	 * The import handler.
	 */
	private FlavorHandlerRegistry importHandler;

	/**
	 * The export handler.
	 */
	private ExportProcessor exportHandler;

	/**
	 * The localization manager.
	 */
	private StringConverter localizationManager;

	/**
	 * Handler chains consulted by the key actions. The constructor fills the Return, Backspace,
	 * Delete, Tab and Shift+Tab lists; the two indent lists start empty and are reachable only
	 * through their getters.
	 */
	private RequirementList returnHandlers = new RequirementList();
	private RequirementList backspaceHandlers = new RequirementList();
	private RequirementList deleteHandlers = new RequirementList();
	private RequirementList tabHandlers = new RequirementList();
	private RequirementList shiftTabHandlers = new RequirementList();
	private RequirementList increaseIndentHandlers = new RequirementList();
	private RequirementList decreaseIndentHandlers = new RequirementList();

	/**
	 * Each BooleanCondition here performs its work inside isSatisfied and reports whether it
	 * acted, which is what lets a handler list try candidates in turn until one handles the key.
	 */
	private BooleanCondition deleteSelectionHandler = new DeleteSelectionHandler();
	private BooleanCondition deleteSelectionSpecialHandler = new DeleteSelectionSpecialHandler();
	/**
	 * Handlers supplied by the inline toolkit; each receives this kit so it can reach the caret,
	 * document and other toolkits when asked.
	 */
	private BooleanCondition deleteTabHandler = new InlineToolkit.DeleteTabHandler(this);
	private BooleanCondition deleteNextCharacterHandler = new InlineToolkit.NextCharDeleter(this);
	private BooleanCondition deletePreviousCharacterHandler = new InlineToolkit.PreviousCharDeleter(this);
	/**
	 * Paragraph break deletion guards from the block toolkit, used as the last entries of the
	 * Delete and Backspace chains.
	 */
	private BooleanCondition deleteNextParagraphBreakHandler = new BlockToolkit.DeleteNextParagraphGuard(this);
	private BooleanCondition deletePreviousParagraphBreakHandler = new BlockToolkit.DeletePreviousParagraphGuard(this);

	/**
	 * Insertion handlers. The tab inserter ends the Tab chain; the paragraph, list item and
	 * element template handlers belong to the Return chain.
	 */
	private BooleanCondition insertTabHandler = new InlineToolkit.TabInserter(this);
	private BooleanCondition insertParagraphBreakHandler = new BlockToolkit.InsertParagraphBreakGuard(this);
	private BooleanCondition insertListItemBreakHandler = new ListToolkit.ListItemBreakHandler(this);
	private BooleanCondition insertNextElementTemplateHandler = new BlockToolkit.InsertElementTemplateGuard(this);

	/**
	 * Handlers that leave a container or table by adding a paragraph before or after it; they head
	 * the Return chain.
	 */
	private BooleanCondition insertParagraphBeforeContainerHandler = new ContainerToolkit.LeaveContainerBeforeAction(this);
	private BooleanCondition insertParagraphAfterContainerHandler = new ContainerToolkit.LeaveContainerAfterAction(this);
	private BooleanCondition insertParagraphBeforeTableHandler = new TableToolkit.LeaveTableBeforeAction(this);
	private BooleanCondition insertParagraphAfterTableHandler = new TableToolkit.LeaveTableAfterAction(this);

	/**
	 * Table handlers used by the Tab and Shift+Tab chains ahead of plain tab insertion or
	 * deletion.
	 */
	private BooleanCondition insertRowBeforeHandler = new TableToolkit.InsertRowBeforeAction(this);
	private BooleanCondition insertRowAfterHandler = new TableToolkit.InsertRowAfterAction(this);
	private BooleanCondition moveNextTableCellHandler = new TableToolkit.MoveToNextCellAction(this);
	private BooleanCondition movePreviousTableCellHandler = new TableToolkit.MoveToPreviousCellAction(this);

	/**
	 * Cursor slots. defaultCursor starts null; the six table cursors receive the class-level
	 * defaults in the constructor and can be replaced through their setters, which fire no events.
	 */
	private Cursor defaultCursor;
	private Cursor tableSelectionTopCursor;
	private Cursor tableSelectionBottomCursor;
	private Cursor tableSelectionLeftCursor;
	private Cursor tableSelectionRightCursor;
	private Cursor tableResizeWidthCursor;
	private Cursor tableResizeHeightCursor;

	///////////////////////////
	//    Initialization     //
	///////////////////////////

	/**
	 * Creates an editor kit that is not installed in any component.
	 */
	public XMLEditorKit() {
		// The pool listener is registered first so that every putAction below reaches
		// attachAction. While no component is installed, attachAction does nothing, so no action
		// starts updating yet.
		actionPool.addListener(new ActionPoolListener());

		// Iterators and list models receive a back reference to this kit; they are created as
		// field initialisers but cannot reach the kit until these calls.
		editableElementIterator.setEditorKit(this);
		blockLevelIterator.setEditorKit(this);
		documentRoots.setEditorKit(this);
		elementCollector = new ElementCollector(this);
		currentElementList.setEditorKit(this);
		// The inline-level collector gathers whole blocks; the block-level collector created below
		// keeps its default setting.
		inlineLevelElementsIterator = new RangeCollectionOperation(this);
		inlineLevelElementsIterator.setWholeBlocks(true);
		inlineLevelElements.setEditorKit(this);
		inlineLevelFormatProvider = new BlockFormatResolver(this);
		// Each format list is wired to its element list as the selection and to its own
		// BlockFormatResolver, so queries on the format list resolve against the elements
		// collected for the caret.
		inlineLevelFormatList.setSelection(inlineLevelElements);
		inlineLevelFormatList.setResolver(inlineLevelFormatProvider);
		blockLevelIterator2 = new RangeCollectionOperation(this);
		blockLevelElements.setEditorKit(this);
		blockLevelFormatProvider = new BlockFormatResolver(this);
		blockLevelFormatList.setSelection(blockLevelElements);
		blockLevelFormatList.setResolver(blockLevelFormatProvider);

		// getChangeToolkit creates the change toolkit on first use, so it always exists after
		// construction. Finalisation handlers are registered under fixed change names that the
		// change toolkit uses to look them up.
		ChangeToolkit changeToolkit = getChangeToolkit();
		changeToolkit.putFinalizationHandler(
			"ro-edf-insertion", new InsertionOperation());
		changeToolkit.putFinalizationHandler(
			"ro-edf-deletion", new DeletionChange());
		changeToolkit.putFinalizationHandler(
			"ro-edf-inline-formatting", new InlineFormatting());
		changeToolkit.putFinalizationHandler(
			"ro-edf-block-formatting", new BlockFormatChange());
		changeToolkit.putFinalizationHandler(
			"ro-edf-change", new DeletionChangeKind());

		// The table cursors start as the shared static cursors; a setter call later replaces them
		// for this kit only.
		tableSelectionTopCursor = getDefaultTopCursor();
		tableSelectionBottomCursor = getDefaultBottomCursor();
		tableSelectionLeftCursor = getDefaultLeftCursor();
		tableSelectionRightCursor = getDefaultRightCursor();
		tableResizeWidthCursor = getDefaultResizeWidthCursor();
		tableResizeHeightCursor = getDefaultResizeHeightCursor();

		// Both factories are protected and run here during construction, so a subclass override
		// executes before that subclass's own field initialisers have run and must not rely on
		// them.
		setImportHandler(createImportHandler());
		setExportHandler(createExportHandler());

		// Every action is keyed by the constant passed as its name. Putting another action under
		// an existing name replaces it and triggers actionReplaced on the pool listener, which
		// detaches the old one and attaches the new.
		putAction(new MoveUpAction(MOVE_UP, this, "Move Up"));
		putAction(new MoveDownAction(MOVE_DOWN, this, "Move Down"));
		putAction(new MoveLeftAction(MOVE_LEFT, this, "Move Left"));
		putAction(new MoveRightAction(MOVE_RIGHT, this, "Move Right"));
		putAction(new MoveWordLeftAction(MOVE_WORD_LEFT, this, "Move Word Left"));
		putAction(new MoveWordRightAction(MOVE_WORD_RIGHT, this, "Move Word Right"));
		putAction(new MoveNextWordAction(MOVE_NEXT_WORD, this, "Move Next Word"));
		putAction(new MovePreviousWordAction(MOVE_PREVIOUS_WORD, this, "Move Previous Word"));
		putAction(new MoveNextBlockAction(MOVE_NEXT_BLOCK, this, "Move Next Block"));
		putAction(new MovePreviousBlockAction(MOVE_PREVIOUS_BLOCK, this, "Move Previous Block"));
		putAction(new MoveNextPageAction(MOVE_NEXT_PAGE, this, "Move Next Page"));
		putAction(new MovePreviousPageAction(MOVE_PREVIOUS_PAGE, this, "Move Previous Page"));
		putAction(new MovePageStartAction(MOVE_PAGE_START, this, "Move Page Start"));
		putAction(new MovePageEndAction(MOVE_PAGE_END, this, "Move Page End"));
		putAction(new MovePageUpAction(MOVE_PAGE_UP, this, "Move Page Up"));
		putAction(new MovePageDownAction(MOVE_PAGE_DOWN, this, "Move Page Down"));
		putAction(new MoveLineStartAction(MOVE_LINE_START, this, "Move Line Start"));
		putAction(new MoveLineEndAction(MOVE_LINE_END, this, "Move Line End"));
		putAction(new MoveDocumentStartAction(MOVE_DOCUMENT_START, this, "Move Document Start"));
		putAction(new MoveDocumentEndAction(MOVE_DOCUMENT_END, this, "Move Documet End"));
		putAction(new MoveNextTableCellAction(MOVE_NEXT_TABLE_CELL, this, "Move Next Table Cell"));
		putAction(new MovePreviousTableCellAction(MOVE_PREVIOUS_TABLE_CELL, this, "Move Previous Table Cell"));

		// Selection actions. The table entries come from TableToolkit while the rest are the
		// SelectionActionBase subclasses declared below.
		putAction(new SelectUpAction(SELECT_UP, this, "Select Up"));
		putAction(new SelectDownAction(SELECT_DOWN, this, "Select Down"));
		putAction(new SelectLeftAction(SELECT_LEFT, this, "Select Left"));
		putAction(new SelectRightAction(SELECT_RIGHT, this, "Select Right"));
		putAction(new SelectLineAction(SELECT_LINE, this, "Select Line"));
		putAction(new SelectLineStartAction(SELECT_LINE_START, this, "Select Line Start"));
		putAction(new SelectLineEndAction(SELECT_LINE_END, this, "Select Line End"));
		putAction(new SelectPageAction(SELECT_PAGE, this, "Select Page"));
		putAction(new SelectPageStartAction(SELECT_PAGE_START, this, "Select Page Start"));
		putAction(new SelectPageEndAction(SELECT_PAGE_END, this, "Select Page End"));
		putAction(new SelectNextPageAction(SELECT_NEXT_PAGE, this, "Select Next Page"));
		putAction(new SelectPreviousPageAction(SELECT_PREVIOUS_PAGE, this, "Select Previous Page"));
		putAction(new SelectPageUpAction(SELECT_PAGE_UP, this, "Select Page Up"));
		putAction(new SelectPageDownAction(SELECT_PAGE_DOWN, this, "Select Page Down"));
		putAction(new SelectDocumentStartAction(SELECT_DOCUMENT_START, this, "Select Document Start"));
		putAction(new SelectDocumentEndAction(SELECT_DOCUMENT_END, this, "Select Document End"));
		putAction(new SelectWordAction(SELECT_WORD, this, "Select Word"));
		putAction(new SelectWordLeftAction(SELECT_WORD_LEFT, this, "Select Word Left"));
		putAction(new SelectWordRightAction(SELECT_WORD_RIGHT, this, "Select Word Right"));
		putAction(new SelectNextWordAction(SELECT_NEXT_WORD, this, "Select Next Word"));
		putAction(new SelectPreviousWordAction(SELECT_PREVIOUS_WORD, this, "Select Previous Word"));
		putAction(new SelectSentenceAction(SELECT_SENTENCE, this, "Select Sentence"));
		putAction(new SelectBlockAction(SELECT_BLOCK, this, "Select Paragraph"));
		putAction(new SelectNextBlockAction(SELECT_NEXT_BLOCK, this, "Select Next Block"));
		putAction(new SelectPreviousBlockAction(SELECT_PREVIOUS_BLOCK, this, "Select Previous Block"));
		putAction(new SelectListAction(SELECT_LIST, this, "Select List"));
		putAction(new SelectListItemAction(SELECT_LIST_ITEM, this, "Select List Item"));
		putAction(new TableToolkit.SelectTablesAction(SELECT_TABLE, this, "Select Table"));
		putAction(new TableToolkit.SelectRowsAction(SELECT_TABLE_ROW, this, "Select Table Row"));
		putAction(new TableToolkit.SelectColumnsAction(SELECT_TABLE_COLUMN, this, "Select Table Column"));
		putAction(new TableToolkit.SelectCellsAction(SELECT_TABLE_CELL, this, "Select Table Cell"));
		putAction(new TableToolkit.SelectCaptionsAction(SELECT_TABLE_CAPTION, this, "Select Table Caption"));
		putAction(new SelectAllAction(SELECT_ALL, this, "Select All"));

		// Scroll actions; only the vertical ones receive accelerators in their constructors.
		putAction(new ScrollUpAction(SCROLL_UP, this, "Scroll Up"));
		putAction(new ScrollDownAction(SCROLL_DOWN, this, "Scroll Down"));
		putAction(new ScrollLeftAction(SCROLL_LEFT, this, "Scroll Left"));
		putAction(new ScrollRightAction(SCROLL_RIGHT, this, "Scroll Right"));

		// Key-driven editing actions. Return, Backspace, Delete, Tab and Shift+Tab each delegate
		// to a handler list filled at the end of this constructor.
		putAction(new InlineToolkit.TypingAction(DEFAULT_KEY_TYPED, this, "Key Typed"));
		putAction(new ReturnKeyAction(RETURN_KEY, this, "Return"));
		putAction(new BackspaceAction(DELETE_BACKWARD, this, "Backspace"));
		putAction(new DeleteForwardAction(DELETE_FORWARD, this, "Delete"));
		putAction(new TabKeyAction(TAB_KEY, true, this, "Tab"));
		putAction(new ShiftTabKeyAction(SHIFT_TAB_KEY, true, this, "Shift Tab"));

		// Two DeleteSelectionAction instances that differ only by the special flag; both set
		// adjustWordSeparators to true. The special one is what the Delete chain invokes, the
		// plain one the Backspace chain.
		putAction(new DeleteSelectionAction(DELETE_SELECTION, true, this, "Delete Selection", false, true));
		putAction(new DeleteSelectionAction(DELETE_SELECTION_SPECIAL, true, this, "Delete Selection Special", true, true));
		// Fine-grained deletion and insertion actions supplied by the toolkits; the handler chains
		// and other code reach them by these names.
		putAction(new InlineToolkit.DeleteSurroundingSpacesAction(DELETE_TAB, true, this, "Delete Tab"));
		putAction(new InlineToolkit.ToggleInlineElementAction(DELETE_NEXT_CHARACTER, true, this, "Delete Next Character"));
		putAction(new InlineToolkit.PreviousInlineElementAction(DELETE_PREVIOUS_CHARACTER, true, this, "Delete Previous Character"));
		putAction(new BlockToolkit.DeleteNextParagraphAction(DELETE_NEXT_PARAGRAPH_BREAK, true, this, "Delete Next Paragraph Break"));
		putAction(new BlockToolkit.DeletePreviousParagraphAction(DELETE_PREVIOUS_PARAGRAPH_BREAK, true, this, "Delete Previous Paragraph Break"));
		putAction(new BlockToolkit.DeleteParagraphsAction(DELETE_BLOCK, true, this, "Delete Block"));
		// The same InlineToolkit.SelectWordAction class serves both word deletions; its trailing
		// boolean is false for the next word and true for the previous word.
		putAction(new InlineToolkit.SelectWordAction(DELETE_NEXT_WORD, true, this, "Delete Next Word", false));
		putAction(new InlineToolkit.SelectWordAction(DELETE_PREVIOUS_WORD, true, this, "Delete Previous Word", true));
		putAction(new InlineToolkit.IndentAction(INSERT_TAB, true, this, "Insert Tab"));
		putAction(new BlockToolkit.NewParagraphAction(INSERT_PARAGRAPH_BREAK, true, this, "Insert Paragraph Break"));
		putAction(new ListToolkit.NewListItemAction(INSERT_LIST_ITEM_BREAK, true, this, "Insert List Item Break"));
		putAction(new BlockToolkit.InsertElementTemplateAction(INSERT_NEXT_ELEMENT_TEMPLATE, true, this, "Insert Next Element Template"));

		// The integer chooses the level at which an empty block is inserted: 4 pairs with the
		// LEAVE_ELEMENT names, 0 with block, 1 with container, 2 with list and 3 with table. The
		// boolean is false for before and true for after.
		putAction(new BlockToolkit.InsertEmptyBlockAction(
			LEAVE_ELEMENT_BEFORE, true, this, "Leave Element Before",
			4, false));
		putAction(new BlockToolkit.InsertEmptyBlockAction(
			LEAVE_ELEMENT_AFTER, true, this, "Leave Element After",
			4, true));
		putAction(new BlockToolkit.InsertEmptyBlockAction(
			INSERT_PARAGRAPH_BEFORE_BLOCK, true, this, "Insert Paragraph Before Block",
			0, false));
		putAction(new BlockToolkit.InsertEmptyBlockAction(
			INSERT_PARAGRAPH_AFTER_BLOCK, true, this, "Insert Paragraph After Block",
			0, true));
		putAction(new BlockToolkit.InsertEmptyBlockAction(
			INSERT_PARAGRAPH_BEFORE_CONTAINER, true, this, "Insert Paragraph Before Container",
			1, false));
		putAction(new BlockToolkit.InsertEmptyBlockAction(
			INSERT_PARAGRAPH_AFTER_CONTAINER, true, this, "Insert Paragraph After Container",
			1, true));
		putAction(new BlockToolkit.InsertEmptyBlockAction(
			INSERT_PARAGRAPH_BEFORE_LIST, true, this, "Insert Paragraph Before List",
			2, false));
		putAction(new BlockToolkit.InsertEmptyBlockAction(
			INSERT_PARAGRAPH_AFTER_LIST, true, this, "Insert Paragraph After List",
			2, true));
		putAction(new BlockToolkit.InsertEmptyBlockAction(
			INSERT_PARAGRAPH_BEFORE_TABLE, true, this, "Insert Paragraph Before Table",
			3, false));
		putAction(new BlockToolkit.InsertEmptyBlockAction(
			INSERT_PARAGRAPH_AFTER_TABLE, true, this, "Insert Paragraph After Table",
			3, true));

		// Clipboard actions; each only forwards to the component when one is installed.
		putAction(new CutAction(CUT, this, "Cut"));
		putAction(new CopyAction(COPY, this, "Copy"));
		putAction(new PasteAction(PASTE, this, "Paste"));

		// View switches that each mirror one boolean property of the component, with a default
		// used until the property is read.
		putAction(new GraphicAntialiasingAction(TOGGLE_GRAPHIC_ANTIALIASING, this, "Graphic Antialiasing"));
		putAction(new TextAntialiasingAction(TOGGLE_TEXT_ANTIALIASING, this, "Text Antialiasing"));
		putAction(new ImageAntialiasingAction(TOGGLE_IMAGE_ANTIALIASING, this, "Image Antialiasing"));
		putAction(new FractionalMetricsAction(TOGGLE_FRACTIONAL_METRICS, this, "Fractional Metrics"));
		putAction(new ShowMarkersAction(TOGGLE_SHOW_MARKS, this, "Show Markers"));
		putAction(new ShowTableGridAction(TOGGLE_SHOW_TABLE_GRID, this, "Show Table Grid"));
		putAction(new ShowContainerGridAction(TOGGLE_SHOW_CONTAINER_GRID, this, "Show Container Grid"));

		// ZoomAction edits the zoom directly; each fixed action holds its factor, so ZOOM_150 sets
		// 1.50f, which is 150% in the formatted display.
		putAction(new ZoomAction(ZOOM, false, this, "Zoom"));
		putAction(new FixedZoomAction(ZOOM_10, this, "10%", 0.10f));
		putAction(new FixedZoomAction(ZOOM_25, this, "25%", 0.25f));
		putAction(new FixedZoomAction(ZOOM_50, this, "50%", 0.50f));
		putAction(new FixedZoomAction(ZOOM_75, this, "75%", 0.75f));
		putAction(new FixedZoomAction(ZOOM_100, this, "100%", 1.00f));
		putAction(new FixedZoomAction(ZOOM_125, this, "125%", 1.25f));
		putAction(new FixedZoomAction(ZOOM_150, this, "150%", 1.50f));
		putAction(new FixedZoomAction(ZOOM_175, this, "175%", 1.75f));
		putAction(new FixedZoomAction(ZOOM_200, this, "200%", 2.00f));
		putAction(new FixedZoomAction(ZOOM_300, this, "300%", 3.00f));
		putAction(new FixedZoomAction(ZOOM_400, this, "400%", 4.00f));
		putAction(new FixedZoomAction(ZOOM_500, this, "500%", 5.00f));
		// Increase and decrease read the next or previous zoom step from the component instead of
		// computing a factor here.
		putAction(new IncreaseZoomAction(INCREASE_ZOOM, this, "Increase"));
		putAction(new DecreaseZoomAction(DECREASE_ZOOM, this, "Decrease"));
		// Zoom mode list and its four items, compared against the integers 0 to 3.
		putAction(new ZoomModeAction(ZOOM_MODE, this, "Zoom Mode"));
		putAction(new ZoomModeItemAction(ZOOM_MODE_USER_DEFINED, this, "User Defined", 0));
		putAction(new ZoomModeItemAction(ZOOM_MODE_WINDOW_WIDTH, this, "Window Width", 1));
		putAction(new ZoomModeItemAction(ZOOM_MODE_WINDOW_HEIGHT, this, "Window Height", 2));
		putAction(new ZoomModeItemAction(ZOOM_MODE_WINDOW_CONTAIN, this, "Window Contain", 3));

		// Text size list, three fixed sizes and step actions that ask the component for the next
		// or previous size.
		putAction(new TextSizeAction(TEXT_SIZE, false, this, "Text Size"));
		putAction(new FixedTextSizeAction(TEXT_SIZE_LARGE, this, "Large", 1.4f));
		putAction(new FixedTextSizeAction(TEXT_SIZE_NORMAL, this, "Normal", 1.0f));
		putAction(new FixedTextSizeAction(TEXT_SIZE_SMALL, this, "Small", 0.75f));
		putAction(new IncreaseTextSizeAction(INCREASE_TEXT_SIZE, this, "Increase"));
		putAction(new DecreaseTextSizeAction(DECREASE_TEXT_SIZE, this, "Decrease"));

		// Page mode list and its three items with values 0, 1 and 2.
		putAction(new PageModeAction(PAGE_MODE, this, "Page Mode"));
		putAction(new PageModeItemAction(PAGE_MODE_CONTINUOUS, this, "Continuous", 0));
		putAction(new PageModeItemAction(PAGE_MODE_SINGLE_SIDED, this, "Single Sided", 1));
		putAction(new PageModeItemAction(PAGE_MODE_DOUBLE_SIDED, this, "Double Sided", 2));

		// Page index actions are created disabled (the false argument) and rely on their enabled
		// conditions to turn on.
		putAction(new PageIndexAction(PAGE_INDEX, false, this, "Page Index"));
		putAction(new FirstPageAction(PAGE_INDEX_FIRST, false, this, "Go to First Page"));
		putAction(new LastPageAction(PAGE_INDEX_LAST, false, this, "Go to Last Page"));
		putAction(new NextPageAction(INCREASE_PAGE_INDEX, false, this, "Go to Next Page"));
		putAction(new PreviousPageAction(DECREASE_PAGE_INDEX, false, this, "Go to Previous Page"));

		// The last argument is the refresh mode used when the action command does not parse as an
		// integer.
		putAction(new RefreshAction(REFRESH_ALL, this, "Refresh", 0));
		putAction(new RefreshAction(REFRESH_BOXES, this, "Refresh Boxes", 1));
		putAction(new RefreshAction(REFRESH_STYLE, this, "Refresh Style", 2));
		putAction(new RefreshAction(REFRESH_LAYOUT, this, "Refresh Layout", 3));
		putAction(new RefreshAction(REFRESH_POSITION, this, "Refresh Position", 4));

		// Built disabled by its own constructor; it enables itself in beginUpdate once attached to
		// a component.
		putAction(new ToggleSpellCheckAction(TOGGLE_AUTO_SPELLCHECK, this, "Auto Spell Check"));

		// Comment removal actions supplied by the comment toolkit.
		putAction(new CommentToolkit.RemoveCommentAction(REMOVE_COMMENT, true, this, "Delete Comment"));
		putAction(new CommentToolkit.RemoveAllCommentsAction(REMOVE_ALL_COMMENTS, true, this, "Delete All Comments"));

		// Comment display styles 1, 2 and 3, one action per style.
		putAction(new CommentListStyleRange.CommentStyleAction(SHOW_COMMENTS_DISABLED, this, "Disabled", 1));
		putAction(new CommentListStyleRange.CommentStyleAction(SHOW_COMMENTS_INLINE, this, "Inline", 2));
		putAction(new CommentListStyleRange.CommentStyleAction(SHOW_COMMENTS_BUBBLES, this, "Bubbles", 3));

		// Return handlers in the order added: leaving a container or table before or after it,
		// then the list item break, the element template and finally the plain paragraph break.
		returnHandlers.add(insertParagraphBeforeContainerHandler);
		returnHandlers.add(insertParagraphAfterContainerHandler);
		returnHandlers.add(insertParagraphBeforeTableHandler);
		returnHandlers.add(insertParagraphAfterTableHandler);
		returnHandlers.add(insertListItemBreakHandler);
		returnHandlers.add(insertNextElementTemplateHandler);
		returnHandlers.add(insertParagraphBreakHandler);

		// Backspace tries deleting the selection first; DeleteSelectionHandler reports false when
		// there is no selection, leaving the character and paragraph break deleters to act.
		backspaceHandlers.add(deleteSelectionHandler);
		backspaceHandlers.add(deletePreviousCharacterHandler);
		backspaceHandlers.add(deletePreviousParagraphBreakHandler);

		// Delete mirrors Backspace but uses the special selection deletion and the forward
		// deleters.
		deleteHandlers.add(deleteSelectionSpecialHandler);
		deleteHandlers.add(deleteNextCharacterHandler);
		deleteHandlers.add(deleteNextParagraphBreakHandler);

		// Tab first considers inserting a row, then moving to the next table cell, and last
		// inserts a tab.
		tabHandlers.add(insertRowAfterHandler);
		tabHandlers.add(moveNextTableCellHandler);
		tabHandlers.add(insertTabHandler);

		// Shift+Tab mirrors Tab: row before, previous cell, then tab deletion.
		shiftTabHandlers.add(insertRowBeforeHandler);
		shiftTabHandlers.add(movePreviousTableCellHandler);
		shiftTabHandlers.add(deleteTabHandler);
	}

	/**
	 * The kit's own log; while a component is installed, its logger property is bound to the
	 * component log's logger.
	 */
	public Log getLog() {
		return this.log;
	}

	//////////////////////
	//    Properties    //
	//////////////////////

	/**
	 * Connects this kit to the given component: detaches the actions, the
	 * transfer handlers and the document listener from the previous
	 * component and attaches them to the new one.
	 * @param component
	 */
	public final void setComponent(XMLDocumentView component) {
		// Setting the component that is already installed, as judged by GeneralUtils.isEqual, does
		// nothing and fires nothing.
		if(!GeneralUtils.isEqual(component, this.component)) {
			// Teardown of the old component: the document listener first, so no document event
			// arrives while the actions are being detached.
			if(this.component != null) {
				this.component.removeDocumentListener(this.documentListener);
				this.documentListener = null;

				// Each pooled action is detached, which calls onDetach when the component is
				// initialised or initialising and then endUpdate.
				for(EntryIterator i = this.actionPool.iterator2(); i.hasNext(); ) {
					i.next();
					detachAction((EditorAction)i.currentValue());
				}

				// Import and export handlers are cleared only when the component's transfer
				// handler is a DocumentTransferHandler; any other handler is left untouched.
				TransferHandler transferHandler = this.component.getTransferHandler();
				if(transferHandler instanceof DocumentTransferHandler) {
					((DocumentTransferHandler)transferHandler).setImportFilter((FlavorHandlerRegistry)null);
					((DocumentTransferHandler)transferHandler).setExporter((ExportProcessor)null);
				}

				// The binding exists here because it is created whenever a component is installed,
				// and this branch runs only for a previously installed one.
				this.logBinding.unbind();
				this.logBinding = null;
			}
			// The previous component is kept so the property change event can report both old and
			// new values.
			Object oldComponent = this.component;
			this.component = component;
			if(this.component != null) {

				// Binds this kit's log logger to the component's log logger with mode 2 of
				// PropertyBinding.
				this.logBinding = new PropertyBinding(this.log, "logger", this.component.getLog(), "logger", 2);
				// Installs this kit's current import and export handlers into the new component's
				// transfer handler when it is a DocumentTransferHandler.
				TransferHandler transferHandler = this.component.getTransferHandler();
				if(transferHandler instanceof DocumentTransferHandler) {
					((DocumentTransferHandler)transferHandler).setImportFilter(this.importHandler);
					((DocumentTransferHandler)transferHandler).setExporter(this.exportHandler);
				}

				// Actions are attached before the document listener exists, so they begin updating
				// before any document installation is reported.
				for(EntryIterator i = this.actionPool.iterator2(); i.hasNext(); ) {
					i.next();
					attachAction((EditorAction)i.currentValue());
				}

				// From here on the component reports document installation to this kit, which in
				// turn calls setDocumentInternal.
				this.documentListener = new DocumentListener2();
				this.component.addDocumentListener(this.documentListener);
			}
			// Fired after all wiring, so COMPONENT listeners see a fully attached or fully
			// detached kit.
			firePropertyChange(COMPONENT, oldComponent, this.component);
		}
	}
	public final XMLDocumentView getComponent() {
		return this.component;
	}
	/**
	 * Same test as isInstalled.
	 */
	public final boolean hasComponent() {
		return this.component != null;
	}

	/**
	 * Installs the given component. This is equivalent to calling
	 * <code>setComponent(c)</code>.
	 */
	public final void install(XMLDocumentView c) {
		// Alias for setComponent, kept for the install/deinstall naming.
		setComponent(c);
	}
	/**
	 * Deinstalls the receiver's component.
	 * This is equivalent to calling <code>setComponent(NULL_COMPONENT)</code>.
	 */
	public final void deinstall() {
		// Passing NULL_COMPONENT runs the whole teardown and fires COMPONENT with null as the new
		// value.
		setComponent(NULL_COMPONENT);
	}
	/**
	 * Returns <code>true</code> if this kit has been installed in a component.
	 */
	public final boolean isInstalled() {
		// Same test as hasComponent.
		return hasComponent();
	}

	/**
	 * @param caret The caret to set.
	 */
	public final void setCaret(Caret caret) {
		// Setting an equal caret is a no-op; otherwise CARET fires with old and new values.
		if (!GeneralUtils.isEqual(caret, this.caret)) {
			Caret oldCaret = this.caret;
			this.caret = caret;
			firePropertyChange(CARET, oldCaret, this.caret);
		}
	}

	/**
	 * @return Returns the caret.
	 */
	public final Caret getCaret() {
		return this.caret;
	}

	/**
	 * @param document The document to set.
	 */
	private final void setDocumentInternal(PSVIDocumentImplExt document) {
		// Only a document different from the current one, by GeneralUtils.isEqual, starts the
		// swap.
		if (!GeneralUtils.isEqual(document, this.document)) {
			// The field is assigned before the old document is released, so initDocument,
			// releaseDocument and the actions' hooks already see the new value in getDocument.
			Object oldDocument = this.document;
			this.document = document;

			// Old document teardown: every action gets onDetach, then the releaseDocument hook
			// runs, then the styled document is cleared.
			if (oldDocument != null) {

				for(EntryIterator i = this.actionPool.iterator2(); i.hasNext(); ) {
					i.next();
					((EditorAction)i.currentValue()).onDetach();
				}

				releaseDocument();
				setStyledDocumentInternal((ComputedStyleView)null);
			}

			// This path reads the styled document from this.component, so it requires an installed
			// component; DocumentListener2, the caller, only exists while one is installed.
			if (document != null) {

				// The styled document is set before initDocument so a subclass can already query
				// computed styles there; actions get onAttach afterwards.
				setStyledDocumentInternal(this.component.getStyledDocument());
				initDocument();

				for(EntryIterator i = this.actionPool.iterator2(); i.hasNext(); ) {
					i.next();
					((EditorAction)i.currentValue()).onAttach();
				}
			}

			// DOCUMENT fires last, after actions and styled document are consistent with the new
			// document.
			this.firePropertyChange(DOCUMENT, oldDocument, this.document);
		}
	}
	/**
	 * @return Returns the document.
	 */
	public final PSVIDocumentImplExt getDocument() {
		return this.document;
	}
	public final boolean hasDocument() {
		return this.document != null;
	}
	/**
	 * Derives the document from the component's styled document; returns null when no component or
	 * no styled document exists. DocumentListener2 uses it to pick up the installed document.
	 */
	final PSVIDocumentImplExt getDocumentInternal() {
		if(this.component != null) {
			ComputedStyleView styledDocument = this.component.getStyledDocument();
			if(styledDocument != null) {
				return (PSVIDocumentImplExt)styledDocument.getDocument();
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Extension point for subclasses to do any initialization work that is
	 * required before the document can be used.
	 * This method is invoked when a new document is set.
	 */
	public void initDocument() {
	}

	/**
	 * Extension point for subclasses to release the document.
	 * This method is invoked when the previous document is replaced.
	 */
	public void releaseDocument() {
	}

	/**
	 * Null without a document; otherwise the document's own undo manager.
	 */
	public UndoableEditManager getUndoableEditManager() {
		PSVIDocumentImplExt doc = getDocument();
		if(doc != null) {
			return doc.getUndoableEditManager();
		} else {
			return null;
		}

	}

	/**
	 * Fires the literal name "styledDocument", which has no constant; only a different view, by
	 * GeneralUtils.isEqual, triggers it.
	 */
	private void setStyledDocumentInternal(ComputedStyleView styledDocument) {
		if (!GeneralUtils.isEqual(styledDocument, this.styledDocument)) {
			Object oldStyledDocument = this.styledDocument;
			this.styledDocument = styledDocument;
			firePropertyChange("styledDocument", oldStyledDocument, this.styledDocument);
		}
	}
	/**
	 * @return Returns the styledDocument.
	 */
	public ComputedStyleView getStyledDocument() {
		return this.styledDocument;
	}

	/**
	 * Adds the specified observer of performed actions.
	 */
	public void addActionObserver(ActionHandler observer) {
		// Null observers are ignored; the observer list is created on first add.
		if (observer != null) {
			if (this.actionObservers == null) {
				this.actionObservers = new ObserverList();
			}
			this.actionObservers.add(observer);
		}
	}

	/**
	 * Removes the specified observer of performed actions.
	 */
	public void removeActionObserver(ActionHandler observer) {
		// Does nothing before the first add or for a null observer.
		if (observer != null && this.actionObservers != null) {
			this.actionObservers.remove(observer);
		}
	}

	/**
	 * Notifies the registered action observers about an action event.
	 * @return <code>true</code> if the event was consumed, <code>false</code> otherwise.
	 */
	boolean fireActionObservers(EditorAction action, ActionEvent event) {
		// Observers are asked in registration order and the first returning true consumes the
		// event, so later observers are not called. An exception from one observer is logged and
		// the loop moves on. The finally block resets the re-entrancy flag even on the early
		// return.
		if (!this.notifyingObservers) {
			if (this.actionObservers != null) {
				this.notifyingObservers = true;
				try {
					// The size is captured once, so observers added during notification are not
					// called in this pass.
					for (int i = 0, count = this.actionObservers.size(); i < count; i++) {
						try {
							if (((ActionHandler)this.actionObservers.get(i)).handleEvent(action, event)) {
								return true;
							}
						} catch (Exception e) {
							getLog().throwable(e);
						}
					}
				} finally {
					this.notifyingObservers = false;
				}
			}
		} else {
			// Reached when an observer triggers another notification while one is running, for
			// example by performing an action from inside handleEvent.
			throw new RuntimeException("Multiple event notifications are not supported");
		}
		return false;
	}

	/**
	 * Context variant: every observer receives the context, none can consume it, and the same
	 * re-entrancy rule applies.
	 */
	void fireActionObservers(ActionContext context) {
		if (!this.notifyingObservers) {
			if (this.actionObservers != null) {
				this.notifyingObservers = true;
				try {
					for (int i = 0, count = this.actionObservers.size(); i < count; i++) {
						try {
							((ActionHandler)this.actionObservers.get(i)).handleContext(context);
						} catch (Exception e) {
							getLog().throwable(e);
						}
					}
				} finally {
					this.notifyingObservers = false;
				}
			}
		} else {
			throw new RuntimeException("Multiple event notifications are not supported");
		}
	}

	/**
	 * Sets a CSS application value of the component. Does nothing if no
	 * component is installed.
	 */
	public void putCSSApplicationValue(String name, Object value) {
		// Writes into the component's CSS application values map; silently ignored without a
		// component.
		if(this.component != null)
			this.component.getCSSApplicationValues().put(name, value);
	}

	/**
	 * Looks up a CSS application value of the component by name.
	 */
	public Object getCSSApplicationValue(String name) {
		// Returns null both when no component is installed and when the name is absent.
		if(this.component != null)
			return this.component.getCSSApplicationValues().get(name);
		else
			return null;
	}

	/**
	 * Removes a CSS application value of the component by name.
	 */
	public Object removeCSSApplicationValue(String name) {
		// Returns the removed value, or null without a component.
		if(this.component != null)
			return this.component.getCSSApplicationValues().remove(name);
		else
			return null;
	}

	/**
	 * Creates a document through the PSVI DOM implementation and casts it to the extended document
	 * type this kit works with.
	 */
	public static PSVIDocumentImplExt createNewDocument(String namespaceURI, String qualifiedName, DocumentType doctype) {
		return (PSVIDocumentImplExt)PSVIDOMImplementationImplExt.getDOMImplementation().createDocument(namespaceURI, qualifiedName, doctype);
	}

	/**
	 * Returns the date format for this kit.
	 * @return the date format for this kit.
	 */
	public DateFormat getDateFormat() {
		// Builds a new ISO date format on every call, so callers get an instance of their own.
		return GeneralUtils.createIsoDateFormat();
	}


	////////////////////////////////////////////////
	//    Markup Language Configuration Support   //
	////////////////////////////////////////////////

	public void setMarkupLanguageConfig(DefaultProvider config) {
		// Only a different config by GeneralUtils.isEqual is stored and announced under
		// MARKUP_LANGUAGE_CONFIG.
		if (!GeneralUtils.isEqual(config, this.markupLanguageConfig)) {
			Object oldConfig = this.markupLanguageConfig;
			this.markupLanguageConfig = config;
			firePropertyChange(MARKUP_LANGUAGE_CONFIG, oldConfig, this.markupLanguageConfig);
		}
	}

	public DefaultProvider getMarkupLanguageConfig() {
		return this.markupLanguageConfig;
	}

	/**
	 * Returns the same object as getMarkupLanguageConfig.
	 */
	public DefaultProvider getDocumentConfig() {
		return this.markupLanguageConfig;
	}

	////////////////////////////////////////////////
	//    Document Root Support                   //
	////////////////////////////////////////////////

	public void addDocumentRootFormat(FormatValue format) {
		// Null formats are ignored. The first add creates the format manager, wires it to the
		// document root list and gives it an ObjectFormatResolver.
		if(format != null) {
			if(this.documentRootFormats == null) {
				this.documentRootFormats = new FormatManager();
				this.documentRootFormats.setSelection(this.documentRoots);
				this.documentRootFormats.setResolver(new ObjectFormatResolver());
			}
			this.documentRootFormats.addFormat(format);

		}
	}

	/**
	 * A no-op until the first format has been added.
	 */
	public void removeDocumentRootFormat(FormatValue format) {
		if(this.documentRootFormats != null) {
			this.documentRootFormats.removeFormat(format);
		}
	}

	public final RangeFinder getEditableElementIterator() {
		return this.editableElementIterator;
	}

	public final BlockRangeFinder getBlockLevelIterator() {
		return this.blockLevelIterator;
	}

	/**
	 * Created on first request and then reused for the life of the kit.
	 */
	public final IdManager getIdManager() {
		if(this.idManager == null) {
			this.idManager = new IdManager(this);
		}
		return this.idManager;
	}

	/**
	 * Created on first request and bound to this kit.
	 */
	public final com.dallator.edf.autocorrect.word.WordFinishedTrigger getWordFinishedTrigger() {
		if(this.wordFinishedTrigger == null) {
			this.wordFinishedTrigger = new com.dallator.edf.autocorrect.word.WordFinishedTrigger(this);
		}
		return this.wordFinishedTrigger;
	}

	/**
	 * Created lazily; the constructor calls this, so the change toolkit already exists once
	 * construction finishes.
	 */
	public final ChangeToolkit getChangeToolkit() {
		if(this.changeToolkit == null) {
			this.changeToolkit = new ChangeToolkit(this);
		}
		return this.changeToolkit;
	}

	public final FormatToolkit getFormatToolkit() {
		return this.formatToolkit;
	}

	public final SelectionListModel getInlineLevelElements() {
		return this.inlineLevelElements;
	}

	/**
	 * The resolver is a BlockFormatResolver exposed through the FormatFactory type.
	 */
	public final FormatFactory getInlineLevelFormatProvider() {
		return this.inlineLevelFormatProvider;
	}

	public final FormatManager getInlineLevelFormatList() {
		return this.inlineLevelFormatList;
	}

	public final SelectionListModel getBlockLevelElements() {
		return this.blockLevelElements;
	}

	public final FormatFactory getBlockLevelFormatProvider() {
		return this.blockLevelFormatProvider;
	}

	public final FormatManager getBlockLevelFormatList() {
		return this.blockLevelFormatList;
	}

	///////////////////////////////////////////////////
	//    Document Extension: Inline Level Control   //
	///////////////////////////////////////////////////

	public InlineToolkit getInlineToolkit() {
		return this.inlineToolkit;
	}

	/**
	 * Inline configuration lives in the inline toolkit; these methods only forward.
	 */
	public void setInlineConfig(InlineDescriptor config) {
		this.inlineToolkit.setConfig(config);
	}

	public InlineDescriptor getInlineConfig() {
		return this.inlineToolkit.getConfig();
	}

	/**
	 * Switches the inline toolkit's format update manager. The edit methods of this kit turn it
	 * off around their operation and back on afterwards.
	 */
	public void setFormatUpdateEnabled(boolean enabled) {
		this.inlineToolkit.getFormatUpdateManager().setEnabled(enabled);
	}

	public boolean isFormatUpdateEnabled() {
		return this.inlineToolkit.getFormatUpdateManager().isEnabled();
	}

	public void addInlineFormat(FormatValue format) {
		this.inlineToolkit.addInlineFormat(format);
	}

	public void removeInlineFormat(FormatValue format) {
		this.inlineToolkit.removeInlineFormat(format);
	}

	/**
	 * The inline format list is held by the inline toolkit; the count and index accessors read it
	 * directly.
	 */
	public int getInlineFormatCount() {
		 return this.inlineToolkit.getInlineFormatCount();
	}

	public FormatValue getInlineFormat(int formatNum) {
		 return this.inlineToolkit.getInlineFormat(formatNum);
	}

	/**
	 * Asks the inline toolkit whether the fragment given by caret range and block already carries
	 * the format.
	 */
	public boolean isInlineFragmentFormatted(CaretRange range, BlockRange blockRange, FormatValue format) {
		return this.inlineToolkit.isFragmentFormatted(range, blockRange, format);
	}

	/**
	 * Passes the format's base to the inline toolkit, so a non-null format is required.
	 */
	public FormatValue getFormatForInlineFragment(CaretRange range, BlockRange blockRange, FormatValue format) {
		return this.inlineToolkit.getFormatForBlockFragment(range, blockRange, format.getBase());
	}

	////////////////////////////////////////////////////
	//    Document Extension: Block Level Control     //
	////////////////////////////////////////////////////

	public BlockToolkit getBlockToolkit() {
		return this.blockToolkit;
	}

	/**
	 * Block configuration is a NodeLabeler, which getPresentableName also uses to label
	 * paragraphs.
	 */
	public void setBlockConfig(NodeLabeler config) {
		this.blockToolkit.setConfig(config);
	}

	public NodeLabeler getBlockConfig() {
		return this.blockToolkit.getConfig();
	}

	/**
	 * Narrows getEditableBlockElement to BlockRange results; an empty block element, which comes
	 * back as a CaretRange, yields null here.
	 */
	public BlockRange getBlock(BoundaryPoint position) {
		Range range = getEditableBlockElement(position);
		if (range instanceof BlockRange) {
			return (BlockRange)range;
		} else {
			return null;
		}
	}

	/**
	 * Resolves the position to a block and returns it when the position is an editable boundary of
	 * it. Otherwise it looks for an empty block element next to the position: the child at the
	 * offset when the position is start-flagged, the child before it otherwise. A null position
	 * returns null.
	 */
	public Range getEditableBlockElement(BoundaryPoint position) {
		if(position != null) {
			BlockRange block = this.blockToolkit.determineBlock(position);
			if (isBoundaryEditable(block, position)) {
				return block;
			} else if(position.isStart()) {
				// For container P and offset 2, a start-flagged position examines child index 2 of
				// P, the node just after the point.
				Node node = DomUtil.nodeAt(position.container(), position.offset());
				if(isEmptyBlockElement(node)) {
					return new CaretRange(node);
				}
			} else {
				// An end-flagged position at offset 2 examines child index 1, the node just before
				// the point.
				Node node = DomUtil.nodeAt(position.container(), position.offset() - 1);
				if(isEmptyBlockElement(node)) {
					return new CaretRange(node);
				}
			}
		}
		return null;
	}

	/**
	 * Empty blocks are never editable boundaries. A point strictly inside the block always is. At
	 * the block start, a start-flagged point qualifies; an end-flagged one only when there is no
	 * previous block or that block is not an empty block element. The end of the block mirrors
	 * this with the next block.
	 */
	private boolean isBoundaryEditable(BlockRange block, BoundaryPoint position) {
		if(!block.isEmptyBlock()) {
			if (position.equals(block.getStartPosition())) {
				if (position.isStart()) {
					return true;
				} else {
					// An end-flagged point at the block start belongs to the preceding block when
					// that block is an empty block element, so the empty element gets the caret
					// instead.
					CaretRange blockRange = getBlockLevelIterator().getPreviousBlock(block);
					return blockRange == null || !isEmptyBlockElement(blockRange);
				}
			} else if (position.equals(block.getEndPosition())) {
				if (!position.isStart()) {
					return true;
				} else {
					CaretRange blockRange = getBlockLevelIterator().getNextBlock(block);
					return blockRange == null || !isEmptyBlockElement(blockRange);
				}
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Block formats are registered with the block toolkit as paragraph formats.
	 */
	public void addBlockFormat(FormatValue format) {
		getBlockToolkit().addParagraphFormat(format);
	}

	public void removeBlockFormat(FormatValue format) {
		getBlockToolkit().removeParagraphFormat(format);
	}

	/**
	 * Both collectBlocks variants pass false as the block toolkit's third argument.
	 */
	public void collectBlocks(Range[] ranges, Collection collection) {
		this.blockToolkit.collectParagraphs(ranges, collection, false);
	}

	public void collectBlocks(Range range, Collection collection) {
		this.blockToolkit.collectParagraphs(range, collection, false);
	}

	/**
	 * Fragment variants collect partial paragraphs covered by the ranges, again passing false.
	 */
	public void collectBlockFragments(Range[] ranges, Collection collection) {
		this.blockToolkit.collectParagraphsFragments(ranges, collection, false);
	}

	public void collectBlockFragments(Range range, Collection collection) {
		this.blockToolkit.collectParagraphsFragments(range, collection, false);
	}

	///////////////////////////////////////////
	//    Document Extension: Containers     //
	///////////////////////////////////////////

	public ContainerToolkit getContainerToolkit() {
		return this.containerToolkit;
	}

	public void setContainerConfig(ContainerInfo config) {
		this.containerToolkit.setConfig(config);
	}

	public ContainerInfo getContainerConfig() {
		return this.containerToolkit.getConfig();
	}

	/**
	 * isContainer and isContainerElement delegate to the same container toolkit test, for nodes
	 * and for ranges alike.
	 */
	public boolean isContainer(Node node) {
		return this.containerToolkit.isContainer(node);
	}

	public boolean isContainerElement(Node node) {
		return this.containerToolkit.isContainer(node);
	}

	public boolean isContainer(Range node) {
		return this.containerToolkit.isContainer(node);
	}

	public boolean isContainerElement(Range node) {
		return this.containerToolkit.isContainer(node);
	}

	//////////////////////////////////////
	//    Document Extension: Lists     //
	//////////////////////////////////////

	public ListToolkit getListToolkit() {
		return this.listToolkit;
	}

	/**
	 * List configuration is held by the list toolkit.
	 */
	public void setListConfig(ListStyleProvider config) {
		this.listToolkit.setListConfig(config);
	}

	public ListStyleProvider getListConfig() {
		return this.listToolkit.getListConfig();
	}

	public void addListFormat(FormatValue format) {
		this.listToolkit.addListFormat(format);
	}

	public void removeListFormat(FormatValue format) {
		this.listToolkit.removeListFormat(format);
	}

	//////////////////////////////////////
	//    Document Extension: Tables    //
	//////////////////////////////////////

	public TableToolkit getTableToolkit() {
		return this.tableToolkit;
	}

	/**
	 * Table configuration is held by the table toolkit.
	 */
	public void setTableConfig(TableConfig config) {
		this.tableToolkit.setTableConfig(config);
	}

	public TableConfig getTableConfig() {
		return this.tableToolkit.getTableConfig();
	}

	public void addTableCellFormat(FormatValue format) {
		this.tableToolkit.addTableCellFormat(format);
	}

	public void removeTableCellFormat(FormatValue format) {
		this.tableToolkit.removeTableCellFormat(format);
	}

	/////////////////////////////////////////////////
	//    Document Extensions: Root Block Level    //
	/////////////////////////////////////////////////

	public RootBlockToolkit getRootBlockToolkit() {
		return this.rootBlockToolkit;
	}

	/**
	 * Returns a list of all current document roots.
	 * @return A list of all roots in this document.
	 * @see RootBlockToolkit#getCurrentRootBlocks()
	 */
	public List getRootElements() {
		// The list comes from the root block toolkit's current root blocks.
		return this.rootBlockToolkit.getCurrentRootBlocks();
	}

	/**
	 * Root block formats, rules and filters are all stored in the root block toolkit; these
	 * methods only forward.
	 */
	public void addRootBlockFormat(FormatValue format) {
		this.rootBlockToolkit.addRootBlockFormat(format);
	}

	public void removeRootBlockFormat(FormatValue format) {
		this.rootBlockToolkit.removeRootBlockFormat(format);
	}

	public int getRootBlockFormatCount() {
		 return this.rootBlockToolkit.getRootBlockFormatCount();
	}

	public FormatValue getRootBlockFormat(int formatNum) {
		 return this.rootBlockToolkit.getRootBlockFormat(formatNum);
	}

	public void addRootBlockFormattingRule(RootBlockFormattingRule rule) {
		this.rootBlockToolkit.addRootBlockFormattingRule(rule);
	}

	public void removeRootBlockFormattingRule(RootBlockFormattingRule rule) {
		this.rootBlockToolkit.removeRootBlockFormattingRule(rule);
	}

	public int getRootBlockFormattingRuleCount() {
		return this.rootBlockToolkit.getRootBlockFormattingRuleCount();
	}

	public RootBlockFormattingRule getRootBlockFormattingRule(int formatNum) {
		return this.rootBlockToolkit.getRootBlockFormattingRule(formatNum);
	}

	/**
	 * Returns whatever the toolkit reports for the add, typically whether the filter was accepted.
	 */
	public boolean addRootElementFilter(ElementFilter filter) {
		return this.rootBlockToolkit.addRootBlockFilter(filter);
	}

	public boolean removeRootElementFilter(ElementFilter filter) {
		return this.rootBlockToolkit.removeRootBlockFilter(filter);
	}

	public void removeAllRootElementFilters() {
		this.rootBlockToolkit.removeAllRootBlockFilters();
	}

	public int getRootElementFilterCount() {
		return this.rootBlockToolkit.getRootBlockFilterCount();
	}

	public ElementFilter getRootElementFilter(int index) {
		return this.rootBlockToolkit.getRootBlockFilter(index);
	}

	/**
	 * Applies the root block filters to the range.
	 */
	public boolean filterRootElement(Range node) {
		return this.rootBlockToolkit.filterRootBlock(node);
	}

	/**
	 * Same as {@link #isRootElement(Range)}.
	 */
	public boolean isRootBlock(Range node) {
		// Alias for isRootElement.
		return isRootElement(node);
	}

	/**
	 * Maps the range to its block through the block-level iterator, then tests that block against
	 * the configured root name or a comment body.
	 */
	public boolean isRootElement(Range node) {
		return hasDocumentRootName(this.blockLevelIterator.getBlockOf(node));
	}

	/**
	 * wholeNodes is passed to the root block toolkit unchanged.
	 */
	public void collectRootElements(Range[] ranges, Collection collection, boolean wholeNodes) {
		this.rootBlockToolkit.collectRootBlocks(ranges, collection, wholeNodes);
	}

	/**
	 * Takes the base of the sample format, so the sample must not be null.
	 */
	public FormatValue findFirstRootFormat(Range blockRange, FormatValue sampleFormat, boolean ignoreRestrictions) {
		return this.rootBlockToolkit.findFirstRootFormat(blockRange, sampleFormat.getBase(), ignoreRestrictions);
	}

	public FormatValue findFirstRootFormat(Range blockRange, FormatBase sampleFormatBase, boolean ignoreRestrictions) {
		return this.rootBlockToolkit.findFirstRootFormat(blockRange, sampleFormatBase, ignoreRestrictions);
	}

	////////////////////////////////////////////
	//    Comment Extension: Comments Level   //
	////////////////////////////////////////////

	public CommentToolkit getCommentToolkit() {
		return this.commentToolkit;
	}

	/**
	 * The config is applied only when the comment toolkit already has a comment list; otherwise
	 * the call has no effect.
	 */
	public void setCommentConfig(CommentConfig config) {
		CommentList commentList = this.commentToolkit.getCommentList();
		if(commentList != null) {
			commentList.setSectionConfig(config);
		}
	}

	/**
	 * Read from the comment toolkit.
	 */
	public CommentConfig getCommentConfig() {
		return this.commentToolkit.getCommentConfig();
	}

	/**
	 * Returns a style template manager that maintains the style templates.
	 * The returned object is not <code>NULL</code>.
	 *
	 * @return The style template manager.
	 */
	public StyleTemplateManager getStyleTemplateManager() {
		// Created with the kit and never replaced.
		return this.styleTemplateManager;
	}

	/**
	 * Returns the references toolkit for internal document references.
	 *
	 * @return The references toolkit.
	 *
	 * @see	com.dallator.edf.references.ReferenceToolkit
	 */
	public ReferenceToolkit getReferenceToolkit() {
		return this.referenceToolkit;
	}

	/**
	 * Returns the text toolkit of this kit.
	 *
	 * @return The text toolkit.
	 */
	public final SearchController getTextToolkit() {
		// Returns the search controller held in the searchController field.
		return this.searchController;
	}

	/**
	 * Returns the document statistics toolkit of this kit. The returned
	 * value is not <code>NULL</code>.
	 *
	 * @return The instance of the document statistics toolkit for this kit.
	 */
	public DocumentStatisticsToolkit getDocumentStatisticsToolkit() {
		return this.documentStatisticsToolkit;
	}

	//////////////////////////////////
	//    Import/Export Handling    //
	//////////////////////////////////

	public void setImportHandler(FlavorHandlerRegistry importHandler) {
		// Compared by identity; a new handler is pushed into the installed component's
		// DocumentTransferHandler at once, otherwise it is installed on the next setComponent.
		if (importHandler != this.importHandler) {
			this.importHandler = importHandler;
			if (hasComponent()) {
				TransferHandler transferHandler = this.component.getTransferHandler();
				if (transferHandler instanceof DocumentTransferHandler) {
					((DocumentTransferHandler)transferHandler).setImportFilter(this.importHandler);
				}
			}
		}
	}
	public FlavorHandlerRegistry getImportHandler() {
		return this.importHandler;
	}
	/**
	 * Default import handler; overriding this changes what the constructor installs.
	 */
	protected FlavorHandlerRegistry createImportHandler() {
		return new FlavorHandlerList();
	}
	/**
	 * Hook for subclasses; the default returns null.
	 */
	protected FlavorHandler createImportFlavor(String mimeType) {
		return null;
	}

	/**
	 * Same rules as setImportHandler: identity comparison and immediate push to an installed
	 * DocumentTransferHandler.
	 */
	public void setExportHandler(ExportProcessor exportHandler) {
		if (exportHandler != this.exportHandler) {
			this.exportHandler = exportHandler;
			if (hasComponent()) {
				TransferHandler transferHandler = this.component.getTransferHandler();
				if (transferHandler instanceof DocumentTransferHandler) {
					((DocumentTransferHandler)transferHandler).setExporter(this.exportHandler);
				}
			}
		}
	}
	public ExportProcessor getExportHandler() {
		return this.exportHandler;
	}
	/**
	 * Default export handler used by the constructor.
	 */
	protected ExportProcessor createExportHandler() {
		return new TransferableData();
	}
	/**
	 * Hook for subclasses; the default returns null.
	 */
	protected ExportFlavor createExportFlavor(String mimeType) {
		return null;
	}

	//////////////////////////////////
	//    Localization Handling     //
	//////////////////////////////////

	public void setLocalizationManager(StringConverter localizationManager) {
		// Stored as given, with no event.
		this.localizationManager = localizationManager;
	}
	public StringConverter getLocalizationManager() {
		return this.localizationManager;
	}

	//////////////////////////
	//    Handler Lists     //
	//////////////////////////

	public RequirementList getReturnHandlerList() {
		return returnHandlers;
	}

	public RequirementList getBackspaceHandlerList() {
		return backspaceHandlers;
	}

	public RequirementList getDeleteHandlerList() {
		return deleteHandlers;
	}

	public RequirementList getTabHandlerList() {
		return tabHandlers;
	}

	public RequirementList getShiftTabHandlerList() {
		return shiftTabHandlers;
	}

	public RequirementList getIncreaseIndentList() {
		return increaseIndentHandlers;
	}

	public RequirementList getDecreaseIndentList() {
		return decreaseIndentHandlers;
	}

	/**
	 * Direct accessors for the handler instances created as fields, so callers can place them into
	 * other lists or remove them from the chains.
	 */
	public BooleanCondition getDeleteSelectionHandler() {
		return this.deleteSelectionHandler;
	}
	public BooleanCondition getDeleteSelectionSpecialHandler() {
		return this.deleteSelectionSpecialHandler;
	}
	public BooleanCondition getDeleteTabDotHandler() {
		return this.deleteTabHandler;
	}
	public BooleanCondition getDeleteNextCharacterDotHandler() {
		return this.deleteNextCharacterHandler;
	}
	public BooleanCondition getDeletePreviousCharacterDotHandler() {
		return this.deletePreviousCharacterHandler;
	}
	public BooleanCondition getDeleteNextParagraphBreakDotHandler() {
		return this.deleteNextParagraphBreakHandler;
	}
	public BooleanCondition getDeletePreviousParagraphBreakDotHandler() {
		return this.deletePreviousParagraphBreakHandler;
	}
	public BooleanCondition getInsertTabDotHandler() {
		return this.insertTabHandler;
	}
	public BooleanCondition getInsertParagraphBreakDotHandler() {
		return this.insertParagraphBreakHandler;
	}
	public BooleanCondition getInsertListItemBreakDotHandler() {
		return this.insertListItemBreakHandler;
	}
	public BooleanCondition getInsertNextElementTemplateDotHandler() {
		return this.insertNextElementTemplateHandler;
	}
	public BooleanCondition getInsertParagraphBeforeContainerDotHandler() {
		return this.insertParagraphBeforeContainerHandler;
	}
	public BooleanCondition getInsertParagraphAfterContainerDotHandler() {
		return this.insertParagraphAfterContainerHandler;
	}
	public BooleanCondition getInsertParagraphBeforeTableDotHandler() {
		return this.insertParagraphBeforeTableHandler;
	}
	public BooleanCondition getInsertParagraphAfterTableDotHandler() {
		return this.insertParagraphAfterTableHandler;
	}
	public BooleanCondition getInsertRowBeforeDotHandler() {
		return this.insertRowBeforeHandler;
	}
	public BooleanCondition getInsertRowAfterDotHandler() {
		return this.insertRowAfterHandler;
	}
	public BooleanCondition getMoveNextTableCellDotHandler() {
		return this.moveNextTableCellHandler;
	}
	public BooleanCondition getMovePreviousTableCellDotHandler() {
		return this.movePreviousTableCellHandler;
	}

	//////////////////////////////////////
	//    Drag and Drop Configuration   //
	//////////////////////////////////////

	public void setDefaultCursor(Cursor cursor) {
		// Cursor setters accept any value, null included, and fire no event.
		this.defaultCursor = cursor;
	}
	public Cursor getDefaultCursor() {
		return this.defaultCursor;
	}
	public void setTableSelectionTopCursor(Cursor cursor) {
		this.tableSelectionTopCursor = cursor;
	}
	public Cursor getTableSelectionTopCursor() {
		return this.tableSelectionTopCursor;
	}
	/**
	 * The getDefault methods return the class-level cursors loaded once per class.
	 */
	private Cursor getDefaultTopCursor() {
		return selectTopCursor;
	}
	public void setTableSelectionBottomCursor(Cursor cursor) {
		this.tableSelectionBottomCursor = cursor;
	}
	public Cursor getTableSelectionBottomCursor() {
		return this.tableSelectionBottomCursor;
	}
	private Cursor getDefaultBottomCursor() {
		return selectBottomCursor;
	}
	public void setTableSelectionLeftCursor(Cursor cursor) {
		this.tableSelectionLeftCursor = cursor;
	}
	public Cursor getTableSelectionLeftCursor() {
		return this.tableSelectionLeftCursor;
	}
	private Cursor getDefaultLeftCursor() {
		return selectLeftCursor;
	}
	public void setTableSelectionRightCursor(Cursor cursor) {
		this.tableSelectionRightCursor = cursor;
	}
	public Cursor getTableSelectionRightCursor() {
		return this.tableSelectionRightCursor;
	}
	private Cursor getDefaultRightCursor() {
		return selectRightCursor;
	}

	public void setTableResizeWidthCursor(Cursor cursor) {
		this.tableResizeWidthCursor = cursor;
	}
	public Cursor getTableResizeWidthCursor() {
		return this.tableResizeWidthCursor;
	}
	private Cursor getDefaultResizeWidthCursor() {
		return resizeWidthCursor;
	}
	public void setTableResizeHeightCursor(Cursor cursor) {
		this.tableResizeHeightCursor = cursor;
	}
	public Cursor getTableResizeHeightCursor() {
		return this.tableResizeHeightCursor;
	}
	private Cursor getDefaultResizeHeightCursor() {
		return resizeHeightCursor;
	}

	/**
	 * Return the editor action pool for the this kit.
	 * The action pool contains the primary actions for the kit,
	 * and can be used by views to load individual actions to act
	 * upon the view.
	 */
	public final com.dallator.util.action.ActionMap2 getActionPool() {
		// The live pool; actions added or removed through it are attached or detached by
		// ActionPoolListener.
		return this.actionPool;
	}

	/**
	 * Puts the specified action into the kit's action pool. If an action
	 * with the same name as the action already exists in the action pool it
	 * is replaced with the specified action.
	 */
	public void putAction(EditorAction action) {
		// Keyed by the action's fallback name; a null action is ignored.
		if (action != null) {
			this.actionPool.put(action.getFallbackName(), action);
		}
	}

	/**
	 * Removes the specified action from the kit's action pool.
	 * <p>
	 * This method is a convenience method and is equivalent to calling
	 * <code>getActionPool().remove2(action.getFallbackName())</code>.
	 *
	 * @param action the action to be removed from this kit's action pool
	 */
	public void removeAction(EditorAction action) {
		if (action != null) {
			// Removes by name, so it removes whichever action currently holds that name, even if
			// it is a different instance.
			this.actionPool.remove2(action.getFallbackName());
		}
	}

	/**
	 * Returns the action with the specified name from the action pool.
	 */
	public EditorAction getAction(String actionName) {
		// Looks the name up in the pool and casts the result to EditorAction.
		return (EditorAction)this.actionPool.get(actionName);
	}

	/**
	 * Returns the action with the specified index from the action pool.
	 */
	public EditorAction getAction(int index) {
		// Index-based access in the pool's own order.
		return (EditorAction)this.actionPool.getActionAt(index);
	}

	/**
	 * Returns the number of actions contained in the action pool.
	 */
	public int getActionCount() {
		return this.actionPool.size();
	}

	/**
	 * Returns the names of all actions in the action pool.
	 */
	public String[] getActionIds() {
		// Names in the pool, suitable for getAction(String).
		return this.actionPool.getKeys();
	}

	/**
	 * Triggers the action with the specified name.
	 */
	public void invokeAction(String actionName) {
		// The component is passed as the event source; without one, the pool receives null.
		this.actionPool.performAction(actionName, getComponent());
	}

	/**
	 * Triggers the action with the specified name and command.
	 */
	public void invokeAction(String actionName, String parameter) {
		// Passes the parameter as the action command, which RefreshAction for example parses as a
		// refresh mode.
		this.actionPool.performActionWithCommand(actionName, parameter, getComponent());
	}

	/**
	 * Attaches the specified action to the current component.
	 */
	final void attachAction(EditorAction action) {
		// beginUpdate runs whenever a component is installed, but onAttach only once the component
		// is initialised or initialising; setDocumentInternal calls onAttach later for a document
		// that arrives afterwards.
		if (hasComponent()) {
			action.beginUpdate();
			if(this.component.isInitialized() || this.component.isInitializing()) {
				action.onAttach();
			}
		}
	}

	/**
	 * Detaches the specified action from the current component.
	 */
	final void detachAction(EditorAction action) {
		// Reverse order of attachAction: onDetach under the same initialisation condition, then
		// endUpdate.
		if (hasComponent()) {
			if(this.component.isInitialized() || this.component.isInitializing()) {
				action.onDetach();
			}
			action.endUpdate();
		}
	}

	/////////////////////////////////////////////
	//    Post-Editing Cloning Instructions    //
	/////////////////////////////////////////////

	public void addCloneRule(FormatState rule) {
		// Rules are kept in insertion order and applied in that order by applyCloneRules.
		if (this.cloneRules == null) {
			this.cloneRules = new ArrayList();
		}
		this.cloneRules.add(rule);
	}

	/**
	 * A no-op before the first rule is added.
	 */
	public void removeCloneRule(FormatState rule) {
		if (this.cloneRules != null) {
			this.cloneRules.remove(rule);
		}
	}

	public int getCloneRuleCount() {
		if(this.cloneRules != null) {
			return this.cloneRules.size();
		} else {
			return 0;
		}
	}

	/**
	 * Indices outside 0 to count-1 return null rather than throwing.
	 */
	public FormatState getCloneRule(int ruleNum) {
		if (this.cloneRules != null) {
			if(ruleNum >= 0 && ruleNum < this.cloneRules.size()) {
				return (FormatState)this.cloneRules.get(ruleNum);
			}
		}
		return null;
	}

	/**
	 * Adjusts a freshly cloned node. A node that carries an id first gets the format from
	 * createEmptyIdFormat applied. Then each rule whose format matches the node maps the node's
	 * current format through the rule's mapper: a mapped format reporting isValid is removed from
	 * the node, one reporting isEmpty is applied, and any other result is ignored.
	 */
	public void applyCloneRules(Node newNode) {
		IdManager idManager = getIdManager();
		if(idManager.getIdForNode(newNode) != null) {
			FormatValue format = idManager.createEmptyIdFormat();
			if(format != null) {
				format.applyTo(newNode);
			}
		}

		int ruleCount = getCloneRuleCount();
		for(int ruleNum = 0; ruleNum < ruleCount; ruleNum++) {
			FormatState rule = getCloneRule(ruleNum);

			FormatBase base = rule.getFormat();
			if(base != null && base.matches(newNode)) {
				// Since the base already matched, this reads the node's actual format rather than
				// a default.
				FormatValue currentFormat = getFormatForNode(newNode, base);
				if(currentFormat != null) {
					FormatMapper mapper = rule.getStyle();
					if(mapper != null) {
						FormatValue newFormat = mapper.map(currentFormat);
						if(newFormat != null) {
							if(newFormat.isValid()) {
								newFormat.removeFrom(newNode);
							} else if(newFormat.isEmpty()) {
								newFormat.applyTo(newNode);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Created on first request and reused.
	 */
	public final ImageSizeFormats getElementResizeManager() {
		if(this.elementResizeManager == null) {
			this.elementResizeManager = new ImageSizeFormats();
		}
		return this.elementResizeManager;
	}

	////////////////////////////
	//    Element Changing    //
	////////////////////////////

	public void insertString(String value, String changeName) {
		// Format updates are paused during the operation. Any Throwable is logged instead of
		// propagating, so the closing call runs after failures too and always leaves updates
		// enabled, whatever their state before.
		setFormatUpdateEnabled(false);
		try {
			// A fresh operation per call, with recording enabled and the recorder attached before
			// execute so the insertion can be undone.
			InsertionOperation2 operation = new InsertionOperation2(this);
			operation.setText(value);
			operation.setPresentationName(changeName);
			operation.setRecordingEnabled(true);
			operation.attachRecorder();
			operation.execute();
		} catch(Throwable t) {
			getLog().throwable(t);
		}
		setFormatUpdateEnabled(true);
	}

	/**
	 * Same as insertString(String, String) but at an explicit position.
	 */
	public void insertString(int position, String value, String changeName) {
		setFormatUpdateEnabled(false);
		try {
			InsertionOperation2 operation = new InsertionOperation2(this);
			operation.setPosition(position);
			operation.setText(value);
			operation.setPresentationName(changeName);
			operation.setRecordingEnabled(true);
			operation.attachRecorder();
			operation.execute();
		} catch(Throwable t) {
			getLog().throwable(t);
		}
		setFormatUpdateEnabled(true);
	}

	/**
	 * Inserts a node with recording enabled, under the same pause and logging rules.
	 */
	public void insertNode(Node node, String changeName) {
		setFormatUpdateEnabled(false);
		try {
			InsertionOperation2 operation = new InsertionOperation2(this);
			operation.setNode(node);
			operation.setPresentationName(changeName);
			operation.setRecordingEnabled(true);
			operation.attachRecorder();
			operation.execute();
		} catch(Throwable t) {
			getLog().throwable(t);
		}
		setFormatUpdateEnabled(true);
	}

	public void insertNode(Node node, int flags, String changeName) {
		setFormatUpdateEnabled(false);
		try {
			InsertionOperation2 operation = new InsertionOperation2(this);
			operation.setNode(node);
			operation.setPresentationName(changeName);
			operation.setRecordingEnabled(true);
			operation.attachRecorder();
			operation.execute();
		} catch(Throwable t) {
			getLog().throwable(t);
		}
		setFormatUpdateEnabled(true);
	}

	/**
	 * Inserts the node at the given position, following the same sequence as the other insertions.
	 */
	public void insertNode(int position, Node node, int flags, String changeName) {
		setFormatUpdateEnabled(false);
		try {
			InsertionOperation2 operation = new InsertionOperation2(this);
			operation.setPosition(position);
			operation.setNode(node);
			operation.setPresentationName(changeName);
			operation.setRecordingEnabled(true);
			operation.attachRecorder();
			operation.execute();
		} catch(Throwable t) {
			getLog().throwable(t);
		}
		setFormatUpdateEnabled(true);
	}

	/**
	 * Deletes between two offsets, with the recorder attached before execute; failures are logged.
	 */
	public void delete(int startPosition, int endPosition, String changeName) {
		setFormatUpdateEnabled(false);
		try {
			DeletionOperation operation = new DeletionOperation(this);
			operation.setOffsets(startPosition, endPosition);
			operation.setPresentationName(changeName);
			operation.attachRecorder();
			operation.execute();
		} catch(Throwable t) {
			getLog().throwable(t);
		}
		setFormatUpdateEnabled(true);
	}

	/**
	 * Deletes a single target node under the same rules.
	 */
	public void delete(Node node, String changeName) {
		setFormatUpdateEnabled(false);
		try {
			DeletionOperation operation = new DeletionOperation(this);
			operation.setTargetNode(node);
			operation.setPresentationName(changeName);
			operation.attachRecorder();
			operation.execute();
		} catch(Throwable t) {
			getLog().throwable(t);
		}
		setFormatUpdateEnabled(true);
	}

	/**
	 * The operation takes a start and a length, so offsets 10 and 14 become start 10 and length 4.
	 * flags sets the caret mode after replacement.
	 */
	public void replaceString(int startPosition, int endPosition, String value, String changeName, int flags) {
		setFormatUpdateEnabled(false);
		try {
			ReplacementEditOp operation = new ReplacementEditOp(this);
			operation.setRangeFromOffsets(startPosition, endPosition - startPosition);
			operation.setReplacementText(value);
			operation.setCaretMode(flags);
			operation.setPresentationName(changeName);
			operation.attachRecorder();
			operation.execute();
		} catch(Throwable t) {
			getLog().throwable(t);
		}
		setFormatUpdateEnabled(true);
	}

	/**
	 * Uses caret mode 3 when the caller gives none.
	 */
	public void replaceString(int startPosition, int endPosition, String value, String changeName) {
		replaceString(startPosition, endPosition, value, changeName, 3);
	}

	/**
	 * Replaces the offset span with a node; computes the length from the offsets the same way and
	 * sets no caret mode.
	 */
	public void replaceNode(int startPosition, int endPosition, Node node, String changeName) {
		setFormatUpdateEnabled(false);
		try {
			ReplacementEditOp operation = new ReplacementEditOp(this);
			operation.setRangeFromOffsets(startPosition, endPosition - startPosition);
			operation.setReplacementNode(node);
			operation.setPresentationName(changeName);
			operation.attachRecorder();
			operation.execute();
		} catch(Throwable t) {
			getLog().throwable(t);
		}
		setFormatUpdateEnabled(true);
	}

	////////////////////////////////////
	//    RO-XML Document Accessors   //
	////////////////////////////////////

	/**
	 * Returns the computed style of a node.
	 * @param node The formatted node.
	 */
	public CSSStyleDeclaration getComputedStyle(Node node) {
		// Computed style without a pseudo element.
		return getComputedStyle(node, null);
	}

	/**
	 * Returns the computed style of a node's pseudo element.
	 * @param node The formatted node.
	 * @param pseudoElt The pseudo element.
	 */
	public CSSStyleDeclaration getComputedStyle(Node node, String pseudoElt) {
		// Returns null when node or styled document is missing; otherwise the styled document
		// resolves the pseudo element.
		if (node != null) {
			ComputedStyleView styledDocument = getStyledDocument();
			if (styledDocument != null) {
				return styledDocument.getComputedStyle(node, pseudoElt);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Returns the value of a computed CSS value.
	 * @param node The formatted node.
	 * @param propertyName The CSS property.
	 */
	public String getComputedPropertyValue(Node node, String propertyName) {
		// Reads from the style declaration of the node, not from getComputedStyle, and returns
		// null when node, property, styled document or declaration is missing.
		if (node != null && propertyName != null) {
			ComputedStyleView styledDocument = getStyledDocument();
			if (styledDocument != null) {
				CSSStyleDeclarationImpl style = styledDocument.getStyleDeclaration(node);
				if (style != null) {
					return style.getPropertyValue(propertyName);
				} else {
					return null;
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Returns the numerical value of a css property, or -1.
	 * @param node The formatted node.
	 * @param propertyName The CSS property.
	 */
	public short getComputedNumericalPropertyValue(Node node, String propertyName) {
		// Returns the property's numerical code, or -1 when node, property, styled document or
		// property is missing. The styled document is cast to AbstractStyleResolver, so it must be
		// one. The display and float tests below compare this code against fixed constants.
		if (node != null && propertyName != null) {
			ComputedStyleView styledDocument = getStyledDocument();
			if (styledDocument != null) {
				NonOMProperty property = ((AbstractStyleResolver)styledDocument).getProperty(node, propertyName);
				if(property != null) {
					return property.getNumericalStringValue();
				} else {
					return -1;
				}
			} else {
				return -1;
			}
		} else {
			return -1;
		}
	}

	/**
	 * Comparison ignores case, so "BLOCK" matches "block"; a null value matches nothing because
	 * equalsIgnoreCase(null) is false.
	 */
	public Node getAncestorWithComputedStyle(Node start, String propertyId, String value) {
		if (start != null && propertyId != null) {
			// The walk includes start itself. getComputedPropertyValue can return null, for
			// example when there is no styled document, and such a value never matches.
			for(Node ancestor = start; ancestor != null; ancestor = ancestor.getParentNode()) {
				String currentValue = getComputedPropertyValue(ancestor, propertyId);
				if(currentValue != null && currentValue.equalsIgnoreCase(value)) {
					return ancestor;
				}
			}
		}
		return null;
	}

	/**
	 * True when the case-insensitive string search finds a match on the node or an ancestor.
	 */
	public boolean hasAncestorWithComputedStyle(Node node, String propertyId, String value) {
		return getAncestorWithComputedStyle(node, propertyId, value) != null;
	}

	/**
	 * Numeric variant that skips the start node.
	 */
	public Node getAncestorWithComputedStyle(Node start, String propertyId, int value) {
		return getAncestorWithComputedStyle(start, propertyId, value, false);
	}

	/**
	 * Unless self is true, the start itself is skipped, and a start that is already a document
	 * root returns null. The walk stops before any node with the root name. For a span inside a p
	 * inside the root element, it tests only the p.
	 */
	public Node getAncestorWithComputedStyle(Node start, String propertyId, int value, boolean self) {
		if (start != null && propertyId != null) {
			if(!self) {
				if(hasDocumentRootName(start)) {
					return null;
				} else {
					start = start.getParentNode();
				}
			}
			for(Node ancestor = start; ancestor != null && !hasDocumentRootName(ancestor); ancestor = ancestor.getParentNode()) {
				if(getComputedNumericalPropertyValue(ancestor, propertyId) == value) {
					return ancestor;
				}
			}
		}
		return null;
	}

	/**
	 * Numeric variant of the ancestor test, excluding the node itself.
	 */
	public boolean hasAncestorWithComputedStyle(Node node, String propertyId, int value) {
		return getAncestorWithComputedStyle(node, propertyId, value) != null;
	}

	/////////////////////////////////////////////
	//    RO-XML Document Element Utilities    //
	/////////////////////////////////////////////

	public int determineDeletability(Range range, boolean ignoreRestrictions) {
		// Returns 3 for a document root. Otherwise, unless restrictions are ignored, the nearest
		// editability declaration decides: when its value matches the default flag matcher, the
		// result is 2 if it came from -ro-editable-inside and 3 if from -ro-editable. Every other
		// case returns 1.
		if(isDocumentRoot(range)) {
			return 3;
		} else {
			if(!ignoreRestrictions) {
				// getRestrictionInfo is null only when the range yields no node or there is no
				// styled document; otherwise it returns an info object, filled or not.
				RestrictionInfo restrictInfo = getRestrictionInfo(range, false, null);
				if (restrictInfo != null) {
					if (CssFlagMatcher.DEFAULT_MATCHER.matchesFlag(restrictInfo.getCssValue())) {
						if (restrictInfo.isFlag()) {
							return 2;
						} else {
							return 3;
						}
					} else {
						return 1;
					}
				} else {
					return 1;
				}
			} else {
				return 1;
			}
		}
	}

	/**
	 * Node variant of the same decision; the root test is by name instead of by range.
	 */
	public int determineDeletability(Node node, boolean ignoreRestrictions) {
		if(hasDocumentRootName(node)) {
			return 3;
		} else {
			if(!ignoreRestrictions) {
				RestrictionInfo restrictInfo = getRestrictionInfo(node, false, null);
				if (restrictInfo != null) {
					if (CssFlagMatcher.DEFAULT_MATCHER.matchesFlag(restrictInfo.getCssValue())) {
						if (restrictInfo.isFlag()) {
							return 2;
						} else {
							return 3;
						}
					} else {
						return 1;
					}
				} else {
					return 1;
				}
			} else {
				return 1;
			}
		}
	}

	/**
	 * Element-boundary blocks never count; a block with one paragraph element is judged by that
	 * element, and other ranges by their node.
	 */
	public boolean isRestrictionContainer(Range range) {
		if(range instanceof BlockRange) {
			BlockRange block = (BlockRange)range;
			if(block.isElementBoundary()) {
				return false;
			} else {
				return isRestrictionContainer(block.getSingleElement());
			}
		} else {
			Node node = DomDisplayUtils.nodeOf(range);
			if(node != null) {
				return isRestrictionContainer(node);
			} else {
				return false;
			}
		}
	}

	/**
	 * True only when the nearest declaration sits on this node itself, came from
	 * -ro-editable-inside, matches the default flag matcher, and the next outer declaration, if
	 * any, does not match it. ignoreSelf is true, which skips the node's own -ro-editable but
	 * still reads its -ro-editable-inside, since the walk starts at the node.
	 */
	public boolean isRestrictionContainer(Node node) {
		RestrictionInfo restrictInfo = getRestrictionInfo(node, true, null);
		if(restrictInfo != null) {
			if(restrictInfo.getNode() == node) {
				if(restrictInfo.isFlag()) {
					if(CssFlagMatcher.DEFAULT_MATCHER.matchesFlag(restrictInfo.getCssValue())) {
						if(!CssFlagMatcher.DEFAULT_MATCHER.matchesFlag(restrictInfo.getCssValue2())) {
							return true;
						} else {
							return false;
						}
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * An element-boundary block is judged by its paragraph container with ignoreSelf forced to
	 * true; a single-element block by that element; other ranges by their node.
	 */
	public RestrictionInfo getRestrictionInfo(Range range, boolean ignoreSelf, RestrictionInfo info) {
		if(range instanceof BlockRange) {
			BlockRange block = (BlockRange)range;
			if(block.isElementBoundary()) {
				return getRestrictionInfo(block.getParagraphContainer2(), true, info);
			} else {
				return getRestrictionInfo(block.getSingleElement(), ignoreSelf, info);
			}
		} else {
			Node node = DomDisplayUtils.nodeOf(range);
			if(node != null) {
				return getRestrictionInfo(node, ignoreSelf, info);
			} else {
				return null;
			}
		}
	}

	/**
	 * Collects at most two editability declarations while walking up. Without ignoreSelf, the
	 * node's own -ro-editable is the first hit. Each ancestor is checked for -ro-editable-inside
	 * before -ro-editable; the first hit fills node, flag and value, and the second fills wrapper,
	 * flag2 and value2 and ends the walk. A p with -ro-editable inside a div with
	 * -ro-editable-inside gives node p, flag false, wrapper div, flag2 true.
	 */
	public RestrictionInfo getRestrictionInfo(Node parent, boolean ignoreSelf, RestrictionInfo info) {
		if (parent != null) {
			ComputedStyleView styledDocument = getStyledDocument();
			if (styledDocument != null) {
				// A caller-supplied info is reset and reused, which avoids allocating one per
				// query.
				if(info == null) {
					info = new RestrictionInfo();
				} else {
					info.reset();
				}

				boolean found = false;
				if (!ignoreSelf) {
					ComputedCSSStyleDeclaration style = styledDocument.getStyleDeclaration(parent);
					PropertyInterface declaration = style.getPropertyDeclaration("-ro-editable");
					if (declaration != null) {
						info.setNode(parent);
						info.setFlag(false);
						info.setCssValue(declaration.getValue());
						found = true;
					}

					// When self was examined, the walk continues from the parent so the node is
					// not counted twice.
					parent = parent.getParentNode();
				}
				for (; parent != null; parent = parent.getParentNode()) {
					ComputedCSSStyleDeclaration style = styledDocument.getStyleDeclaration(parent);
					PropertyInterface declaration = style.getPropertyDeclaration("-ro-editable-inside");

					if (declaration != null) {
						// When one element declares both properties, the inside value becomes the
						// first hit and its -ro-editable the second, with the same element as node
						// and wrapper.
						if (found) {
							info.setWrapper(parent);
							info.setFlag2(true);
							info.setCssValue2(declaration.getValue());
							return info;
						} else {
							info.setNode(parent);
							info.setFlag(true);
							info.setCssValue(declaration.getValue());
							found = true;
						}
					}

					declaration = style.getPropertyDeclaration("-ro-editable");

					if (declaration != null) {
						if (found) {
							info.setWrapper(parent);
							info.setFlag2(false);
							info.setCssValue2(declaration.getValue());
							return info;
						} else {
							info.setNode(parent);
							info.setFlag(false);
							info.setCssValue(declaration.getValue());
							found = true;
						}
					}
				}
				// Reached when fewer than two declarations exist up to the document top; a
				// partially filled or empty info is returned, never null here.
				return info;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * editable true looks up the nearest -ro-editable-inside or -ro-editable starting at the node
	 * itself; false prefers the node's own -ro-editable and then its ancestors. A null node is not
	 * restricted.
	 */
	public boolean isRestrictedNode(Node node, boolean editable, CssFlagMatcher matcher) {
		if (node != null) {
			if(editable) {
				return matcher.matchesFlag(getEditableInsideCssValue(node));
			} else {
				return matcher.matchesFlag(getEditableCssValue(node));
			}
		} else {
			return false;
		}
	}

	/**
	 * The ignoreSelf argument is passed on as isRestrictedNode's editable flag. An
	 * element-boundary block always uses the inside lookup on its paragraph container.
	 */
	public boolean isRestrictedElement(Range range, boolean ignoreSelf, CssFlagMatcher matcher) {
		if(range instanceof BlockRange) {
			BlockRange block = (BlockRange)range;
			if(block.isElementBoundary()) {
				Node container = block.getParagraphContainer2();
				if(container != null) {
					return isRestrictedNode(container, true, matcher);
				} else {
					return false;
				}
			} else {
				Element paragraph = block.getSingleElement();
				if(paragraph != null) {
					return isRestrictedNode(paragraph, ignoreSelf, matcher);
				} else {
					return false;
				}
			}
		} else {
			Node node = DomDisplayUtils.nodeOf(range);
			if(node != null) {
				return isRestrictedNode(node, ignoreSelf, matcher);
			} else {
				return false;
			}
		}
	}

	/**
	 * Sibling fragment test; both nodes must share a parent.
	 */
	public boolean isRestrictedFragment(Node startSibling, Node endSibling, CssFlagMatcher matcher) {
		return isRestrictedSiblingRange(startSibling, endSibling, matcher);
	}

	/**
	 * Offset fragment test over children of the parent from startOffset up to endOffset minus 1.
	 */
	public boolean isRestrictedFragment(Node parent, int startOffset, int endOffset, CssFlagMatcher matcher) {
		return isRestrictedOffsetRange(parent, startOffset, endOffset, matcher);
	}

	/**
	 * Forwards with the matcher and flag in a different argument order.
	 */
	public boolean isRestrictedPath(Node node, Node ancestor, boolean isEditable, CssFlagMatcher matcher) {
		return isRestrictedAlongPath(node, ancestor, matcher, isEditable);
	}

	/**
	 * The node's own -ro-editable wins. Its own -ro-editable-inside is never consulted. Otherwise
	 * the nearest ancestor declaring -ro-editable-inside or -ro-editable supplies the value, with
	 * the inside property preferred on the same ancestor. Null when nothing is declared.
	 */
	private CSSValueImpl getEditableCssValue(Node node) {

		if (node != null) {
			ComputedStyleView styledDocument = getStyledDocument();
			if (styledDocument != null) {
				ComputedCSSStyleDeclaration style = styledDocument.getStyleDeclaration(node);
				PropertyInterface declaration = style.getPropertyDeclaration("-ro-editable");

				if (declaration != null) {
					return declaration.getValue();
				} else {
					for(Node parent = node.getParentNode(); parent != null; parent = parent.getParentNode()) {
						style = styledDocument.getStyleDeclaration(parent);
						declaration = style.getPropertyDeclaration("-ro-editable-inside");

						if (declaration != null) {
							return declaration.getValue();
						} else {
							declaration = style.getPropertyDeclaration("-ro-editable");

							if (declaration != null) {
								return declaration.getValue();
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Like getEditableCssValue, but the walk starts at the node itself, so the node's own
	 * -ro-editable-inside counts and takes precedence over its -ro-editable.
	 */
	private CSSValueImpl getEditableInsideCssValue(Node node) {
		if (node != null) {
			ComputedStyleView styledDocument = getStyledDocument();
			if (styledDocument != null) {

				for(Node parent = node; parent != null; parent = parent.getParentNode()) {
					ComputedCSSStyleDeclaration style = styledDocument.getStyleDeclaration(parent);
					PropertyInterface declaration = style.getPropertyDeclaration("-ro-editable-inside");

					if (declaration != null) {
						return declaration.getValue();
					} else {
						declaration = style.getPropertyDeclaration("-ro-editable");

						if (declaration != null) {
							return declaration.getValue();
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * An empty or reversed span is never restricted. A matching inside value on the common
	 * ancestor restricts the whole span; otherwise the children in range are tested. Offsets 1 and
	 * 3 test children 1 and 2.
	 */
	private boolean isRestrictedOffsetRange(Node commonAncestor, int startOffset, int endOffset, CssFlagMatcher matcher) {
		if (commonAncestor != null && startOffset < endOffset) {
			if(matcher.matchesFlag(getEditableInsideCssValue(commonAncestor))) {
				return true;
			} else {
				Node startChild = DomUtil.nodeAt(commonAncestor, startOffset);
				Node endChild = DomUtil.nodeAt(commonAncestor, endOffset - 1);
				return isRestrictedSiblings(startChild, endChild, matcher);
			}
		} else {
			return false;
		}
	}

	/**
	 * Nodes with different parents, or without a parent, are reported as not restricted.
	 */
	private boolean isRestrictedSiblingRange(Node node1, Node node2, CssFlagMatcher matcher) {
		if (node1 != null && node2 != null) {
			Node parent = node1.getParentNode();
			if (parent != null && node2.getParentNode() == parent) {
				if(matcher.matchesFlag(getEditableInsideCssValue(parent))) {
					return true;
				} else {
					return isRestrictedSiblings(node1, node2, matcher);
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Walks forward from node1, checking only each sibling's own -ro-editable, and stops at node2
	 * inclusive. If node2 does not follow node1, the walk continues to the last sibling.
	 */
	private boolean isRestrictedSiblings(Node node1, Node node2, CssFlagMatcher matcher) {
		if (node1 != null && node2 != null) {
			ComputedStyleView styledDocument = getStyledDocument();
			for(Node child = node1; child != null; child = child.getNextSibling()) {
				ComputedCSSStyleDeclaration style = styledDocument.getStyleDeclaration(child);
				PropertyInterface declaration = style.getPropertyDeclaration("-ro-editable");

				if (declaration != null && matcher.matchesFlag(declaration.getValue())) {
					return true;
				} else if(child == node2) {
					return false;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Walks from start up to end, excluding end. Each node is checked for -ro-editable-inside,
	 * then -ro-editable, and any match ends the search with true. If end is not an ancestor of
	 * start, the walk reaches null and the result is false.
	 */
	private boolean isRestrictedAlongPath(Node start, Node end, CssFlagMatcher matcher, boolean ignoreInside) {
		if (start != null && end != null) {
			ComputedStyleView styledDocument = getStyledDocument();
			if (styledDocument != null) {
				Node child = start;
				for(; child != null && child != end; child = child.getParentNode()) {
					ComputedCSSStyleDeclaration style = styledDocument.getStyleDeclaration(child);
					PropertyInterface declaration = style.getPropertyDeclaration("-ro-editable-inside");
					if (declaration != null && matcher.matchesFlag(declaration.getValue())) {
						return true;
					} else {
						declaration = style.getPropertyDeclaration("-ro-editable");
						if (declaration != null && matcher.matchesFlag(declaration.getValue())) {
							return true;
						}
					}
				}
				// At end itself, ignoreInside false asks the inside lookup from end upward; true
				// first checks end's own -ro-editable-inside, then the lookup that prefers end's
				// own -ro-editable.
				if(child==end) {
					if(!ignoreInside) {
						return matcher.matchesFlag(getEditableInsideCssValue(child));
					} else {
						ComputedCSSStyleDeclaration style = styledDocument.getStyleDeclaration(child);
						PropertyInterface declaration = style.getPropertyDeclaration("-ro-editable-inside");
						if (declaration != null && matcher.matchesFlag(declaration.getValue())) {
							return true;
						} else {
							return matcher.matchesFlag(getEditableCssValue(child));
						}
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/////////////////////////////////////////////////
	//    RO-XML Document Node Structure Builder   //
	/////////////////////////////////////////////////

	/**
	 * Creates a new text node in this editor kit's document.
	 */
	public Text createTextNode(String text) {
		// All create methods return null when no document is installed.
		Document document = getDocument();
		if (document != null) {
			return document.createTextNode(text);
		} else {
			return null;
		}
	}

	/**
	 * Creates a new CDATA section in this editor kit's document.
	 */
	public CDATASection createCDATASection(String text) {
		Document document = getDocument();
		if (document != null) {
			return document.createCDATASection(text);
		} else {
			return null;
		}
	}

	/**
	 * Creates a new comment in this editor kit's document.
	 */
	public Comment createComment(String text) {
		Document document = getDocument();
		if (document != null) {
			return document.createComment(text);
		} else {
			return null;
		}
	}

	/**
	 * Creates a new processing instruction in this editor kit's document.
	 */
	public ProcessingInstruction createProcessingInstruction(String target, String data) {
		Document document = getDocument();
		if (document != null) {
			return document.createProcessingInstruction(target, data);
		} else {
			return null;
		}
	}

	/**
	 * Creates a new element in this editor kit's document.
	 */
	public Element createElement(String localName) {
		Document document = getDocument();
		if (document != null) {
			return document.createElement(localName);
		} else {
			return null;
		}
	}

	/**
	 * The element goes into the context node's owner document, or the kit's document when the
	 * context has none, in the context's namespace; localName is used as the qualified name.
	 */
	public Element createElement(Node context, String localName) {
		Document document = DomUtil.ownerDocument(context);
		if (document == null) {
			document = getDocument();
		}
		if (document != null) {
			return document.createElementNS(DomUtil.namespaceUri(context), localName);
		} else {
			return null;
		}
	}

	/**
	 * Returns an empty document fragment for this editor kit's document.
	 */
	public DocumentFragment createDocumentFragment() {
		// Null without a document.
		Document document = getDocument();
		if (document != null) {
			return document.createDocumentFragment();
		} else {
			return null;
		}
	}

	/**
	 * Creates a new empty range.
	 */
	public Range createRange() {
		// A new empty CaretRange, not tied to any document content.
		return new CaretRange();
	}

	/**
	 * Creates a new boundary point.
	 */
	public BoundaryPoint createBoundaryPoint() {
		return new BoundaryPoint();
	}

	/**
	 * Creates a boundary point at the start or end of the given range.
	 */
	public BoundaryPoint createBoundaryPoint(Range range, boolean start) {
		// Delegates to BoundaryPoint.of with the start flag.
		return BoundaryPoint.of(range, start);
	}

	/**
	 * Both empty paragraph variants fill the paragraph with a single non-breaking space.
	 */
	public Element createEmptyDefaultParagraph() {
		return createDefaultParagraph(StringUtils.NBSP);
	}

	public Element createEmptyDefaultParagraph(Node sampleParagraph) {
		return createDefaultParagraph(StringUtils.NBSP, sampleParagraph);
	}

	/**
	 * Same content as createEmptyDefaultParagraph: a non-breaking space.
	 */
	public Element createDefaultParagraph() {
		return createDefaultParagraphInternal(StringUtils.NBSP, null);
	}

	/**
	 * A null content yields a paragraph with no children, since the internal method skips the
	 * fragment step.
	 */
	public Element createDefaultParagraph(String content) {
		return createDefaultParagraphInternal(content, null);
	}

	public Element createDefaultParagraph(String content, Node sampleParagraph) {
		return createDefaultParagraphInternal(content, sampleParagraph);
	}

	/**
	 * The paragraph tag name comes from the markup config's getType. With a sample, the element is
	 * created in the sample's document and namespace. Returns null when config, tag name, element
	 * or fragment is missing.
	 */
	private Element createDefaultParagraphInternal(String content, Node sampleParagraph) {
		if(this.markupLanguageConfig != null) {
			String tagName = this.markupLanguageConfig.getType();
			if (tagName != null) {
				Element paragraph;
				if(sampleParagraph != null) {
					paragraph = createElement(sampleParagraph, tagName);
				} else {
					paragraph = createElement(tagName);
				}
				if (paragraph != null) {
					if (content != null) {
						// The fragment uses the sample's owner document, or the kit's document
						// without a sample, so its text lands in the same document as the
						// paragraph.
						DocumentFragment fragment = createParagraphFragment(content, getDocumentForNode(sampleParagraph));
						if (fragment != null) {
							paragraph.appendChild(fragment);
						} else {
							return null;
						}
					}
					return paragraph;
				} else {
					return null;
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	// The owner document of the sample node, or the kit's document if there is no sample.
	private Document getDocumentForNode(Node sampleParagraph) {
		return sampleParagraph != null ? DomUtil.ownerDocument(sampleParagraph) : getDocument();
	}

	/**
	 * The alternation tries CRLF first, so "a\r\nb" splits into two lines, not three with an empty
	 * middle.
	 */
	private static final Pattern LINE_BREAK_PATTERN = Pattern.compile("\r\n|\r|\n");
	/**
	 * One text node per line with a line-break element between lines but not after the last, so
	 * "one\ntwo" gives text, break, text. Pattern.split drops trailing empty strings, so "a\n"
	 * yields just "a" with no break. Empty content yields one empty text node. A null context
	 * returns null.
	 */
	private DocumentFragment createParagraphFragment(String content, Document context) {
		if (context != null) {
			DocumentFragment fragment = context.createDocumentFragment();

			String[] lines = LINE_BREAK_PATTERN.split(content);
			for (int i = 0; i < lines.length; i++) {
				fragment.appendChild(context.createTextNode(lines[i]));
				if (i < (lines.length - 1)) {
					// When the config has no line-break tag, consecutive lines become adjacent
					// text nodes with nothing between them.
					Element lineBreak = createDefaultLineBreakElement(context);
					if (lineBreak != null) {
						fragment.appendChild(lineBreak);
					}
				}
			}

			return fragment;
		} else {
			return null;
		}
	}

	/**
	 * Tag name from the markup config's getId; null when no config or no name.
	 */
	public Element createDefaultInlineElement() {
		if(this.markupLanguageConfig != null) {
			String tagName = this.markupLanguageConfig.getId();
			if (tagName != null) {
				return createElement(tagName);
			}
		}
		return null;
	}

	/**
	 * Tag name from the markup config's getLabel, created in the kit's document.
	 */
	public Element createDefaultLineBreakElement() {
		if(this.markupLanguageConfig != null) {
			String tagName = this.markupLanguageConfig.getLabel();
			if (tagName != null) {
				return createElement(tagName);
			}
		}
		return null;
	}

	/**
	 * Same tag as the other overload, but created through createElement(Node, String) with the
	 * given context.
	 */
	public Element createDefaultLineBreakElement(Node context) {
		if(this.markupLanguageConfig != null) {
			String tagName = this.markupLanguageConfig.getLabel();
			if (tagName != null) {
				return createElement(context, tagName);
			}
		}
		return null;
	}

	/**
	 * keepStyle defaults to true.
	 */
	public Node cloneParagraph(BlockRange block, String content, boolean self) {
		return cloneParagraph(block, content, true, self);
	}

	/**
	 * Builds a new paragraph for a split. A text node with the content (NBSP for null) is wrapped
	 * in clones of the inline-formatted ancestors. With a single paragraph element, a shallow
	 * clone of it receives the wrapped text; for an element-boundary block, keepStyle creates a
	 * default paragraph without content instead. Otherwise only the wrapped inline content is
	 * returned.
	 */
	public Node cloneParagraph(BlockRange block, String content, boolean keepStyle, boolean self) {
		if (content == null) {
			content = StringUtils.NBSP;
		}
		if(block != null) {
			Node content2 = block.getParagraphContainer2();
			// If no text node can be created, wrapInAncestors returns that null and the method
			// returns null.
			Node innerParagraph = wrapInAncestors(block.getStartRange(), content2, createTextNode(content));
			if(innerParagraph != null) {
				if(!block.isElementBoundary()) {
					// cloneNode(false) copies the element without children, and clone rules then
					// adjust its attributes, such as the id handled in applyCloneRules.
					Element paragraph = (Element)block.getSingleElement().cloneNode(false);
					applyCloneRules(paragraph);

					paragraph.appendChild(innerParagraph);

					return paragraph;
				} else if(keepStyle) {
					Node paragraph = createDefaultParagraph(null);
					paragraph.appendChild(innerParagraph);

					return paragraph;
				}
			}
			return innerParagraph;
		} else if(self) {
			return createDefaultParagraph(content);
		} else {
			return null;
		}
	}

	// Wraps the content into clones of the inline-formatted ancestors between the range and the boundary.
	private Node wrapInAncestors(CaretRange start, Node boundary, Node content) {
		// Walks from the start range's common ancestor up to the boundary, excluding it, and wraps
		// the content in a shallow clone of each element that matches an inline format. For text
		// inside i inside b inside p, it returns b holding i holding the text, keeping the
		// original nesting. Null arguments return the content unchanged.
		if(start != null && boundary != null && content != null) {
			Node child = content;
			for(Node parent = start.getCommonAncestorContainer(); parent != null && parent != boundary; parent = parent.getParentNode()) {
				if(parent.getNodeType() == Node.ELEMENT_NODE && hasInlineFormat(parent)) {
					Node elem = parent.cloneNode(false);
					applyCloneRules(elem);

					elem.appendChild(child);

					child = elem;
				}
			}
			return child;
		} else {
			return content;
		}
	}

	/**
	 * True when any registered inline format matches the node.
	 */
	private boolean hasInlineFormat(Node node) {
		InlineToolkit inlineToolkit = getInlineToolkit();
		for(int i = 0, count = inlineToolkit.getInlineFormatCount(); i < count; i++) {
			if(inlineToolkit.getInlineFormat(i).matchesNode(node)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Inside a list item, the result is a shallow clone of that item, adjusted by clone rules,
	 * holding a cloned paragraph with a non-breaking space; keepStyle is false there. Otherwise
	 * the list toolkit's default list item is used, and the fragment stays empty when it cannot
	 * create one.
	 */
	public DocumentFragment createListItemBreak(BlockRange block) {
		if(block != null) {
			Node listItem = block.getListItem();
			if(listItem != null) {
				DocumentFragment fragment = createDocumentFragment();
				Node paragraph = listItem.cloneNode(false);
				applyCloneRules(paragraph);
				paragraph.appendChild(this.cloneParagraph(block, StringUtils.NBSP, false, true));
				fragment.appendChild(paragraph);
				return fragment;
			}
		}
		DocumentFragment fragment = createDocumentFragment();
		Element item = this.listToolkit.createDefaultListItem(StringUtils.NBSP);
		if (item != null) {
			fragment.appendChild(item);
		}
		return fragment;
	}

	/**
	 * The markup config locates the root element inside the kit's document.
	 */
	public Node getDocumentRoot() {
		return this.markupLanguageConfig.getDocumentRoot(getDocument());
	}

	public Node getDocumentRoot(Document document) {
		return this.markupLanguageConfig.getDocumentRoot(document);
	}

	/**
	 * Serialises the root as indented US-ASCII text with LF line ends; null when no root is found.
	 */
	public String getDocumentRootString() {
		Node root = getDocumentRoot();
		if(root != null) {
			XhtmlSerializer parser = new XhtmlSerializer();
			parser.setEncoding("US-ASCII");
			parser.setLineSeparator("\n");
			parser.setIndenting(true);
			return parser.serializeToString(root);
		} else {
			return null;
		}
	}

	/**
	 * A node counts as a root when its local name equals the config's description, ignoring case,
	 * or when it is a comment body node. Nodes without a local name are only checked for the
	 * comment body case.
	 */
	public boolean hasDocumentRootName(Node node) {
		if(node != null) {
			String name = node.getLocalName();
			if (name != null && (name.equalsIgnoreCase(this.markupLanguageConfig.getDescription()))) {
				return true;
			} else {
				return isSubRoot(node);
			}
		} else {
			return false;
		}
	}

	/**
	 * Range variant; resolves the range to its node first.
	 */
	public boolean isDocumentRoot(Range element) {
		if(element != null) {
			Node node = DomDisplayUtils.nodeOf(element);
			return hasDocumentRootName(node);
		} else {
			return false;
		}
	}

	public boolean isSubRoot(Range element) {
		return isSubRoot(DomDisplayUtils.nodeOf(element));
	}

	/**
	 * Comment body nodes act as roots of their own sub-documents in the root tests.
	 */
	public boolean isSubRoot(Node node) {
		return this.commentToolkit.isCommentBodyNode(node);
	}

	/**
	 * The generated content tests ask FirstLetterStyles about the styled document, always passing
	 * "display" as the property.
	 */
	public boolean isGeneratedContent(Node node) {
		return FirstLetterStyles.isGenerated(getStyledDocument(), node, "display");
	}

	public boolean isGeneratedContentBefore(Node node) {
		return FirstLetterStyles.isGeneratedBefore(getStyledDocument(), node, "display");
	}

	public boolean isGeneratedContentAfter(Node node) {
		return FirstLetterStyles.isGeneratedAfter(getStyledDocument(), node, "display");
	}

	public boolean isGeneratedContentBeforeInline(Node node) {
		return FirstLetterStyles.isGeneratedBeforeInline(getStyledDocument(), node, "display");
	}

	public boolean isGeneratedContentAfterInline(Node node) {
		return FirstLetterStyles.isGeneratedAfterInline(getStyledDocument(), node, "display");
	}

	public boolean isPreformattedText(Node node) {
		// The numeric code is -1 when node, property or styled document is missing, which matches
		// no constant, so each of these display tests is false then.
		short whiteSpace = getComputedNumericalPropertyValue(node, "white-space");
		return whiteSpace == 369;
	}

	public boolean isBlock(Node node) {
		// Block display is a single numerical code; the inline and inline-block tests below each
		// compare against a different single code.
		short display = getComputedNumericalPropertyValue(node, "display");
		return display == 210;
	}

	public boolean isAbsolutePositioned(Node node) {
		short position = getComputedNumericalPropertyValue(node, "position");
		return position == 310;
	}

	public boolean isInline(Node node) {
		short display = getComputedNumericalPropertyValue(node, "display");
		return display == 209;
	}

	public boolean isInlineBlock(Node node) {
		short display = getComputedNumericalPropertyValue(node, "display");
		return display == 213;
	}

	public boolean isPositioned(Node node) {
		// Accepts three position codes; isAbsolutePositioned accepts only one of them.
		short position = getComputedNumericalPropertyValue(node, "position");
		return position == 309
			|| position == 310
			|| position == 165;
	}

	public boolean isFloated(Node parent) {
		// Floated is the union of the codes used by isLeftFloated and isRightFloated.
		short cssFloat = getComputedNumericalPropertyValue(parent, "float");
		return cssFloat == 162
			|| cssFloat == 160;
	}

	public boolean isLeftFloated(Node parent) {
		short cssFloat = getComputedNumericalPropertyValue(parent, "float");
		return cssFloat == 162;
	}

	public boolean isRightFloated(Node parent) {
		short cssFloat = getComputedNumericalPropertyValue(parent, "float");
		return cssFloat == 160;
	}

	/**
	 * True when the style declaration names a replaced element type; false without node or styled
	 * document.
	 */
	public boolean isReplacedElement(Node node) {
		if(node != null) {
			ComputedStyleView styledDocument = getStyledDocument();
			if(styledDocument != null) {
				return ReplacedElementProperty.getReplacedElementType(styledDocument.getStyleDeclaration(node)) != null;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Range-based paragraph test of the block toolkit.
	 */
	public boolean isParagraph(Range node) {
		return this.blockToolkit.isParagraph(node);
	}

	/**
	 * Compares the local name, case-sensitively, with each alias from the markup config.
	 */
	public boolean isParagraphElement(Node node) {
		if(node != null) {
			String localName = node.getLocalName();
			if(localName != null) {
				String[] aliases = this.markupLanguageConfig.getAliases();
				if (aliases != null) {
					for (int i = 0; i < aliases.length; i++) {
						if (localName.equals (aliases[i])) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public boolean isParagraphElement(Range node) {
		return isParagraphElement(DomDisplayUtils.nodeOf(node));
	}

	public boolean isLineBreakElement(Range node) {
		return isLineBreakElement(DomDisplayUtils.nodeOf(node));
	}

	/**
	 * Compares the full node name, prefix included, with each configured name, unlike
	 * isParagraphElement, which uses the local name.
	 */
	public boolean isLineBreakElement(Node node) {
		if(node != null) {
			String[] names = this.markupLanguageConfig.getNames();
			if(names != null) {
				for (int i = 0; i < names.length; i++) {
					if (StringUtils.stringsEqual(names[i], node.getNodeName(), true)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Childless, displayed as block, and not a paragraph, list, root or replaced element. An empty
	 * block div qualifies; an empty replaced image does not.
	 */
	public boolean isEmptyBlockElement(Node node) {
		if(node != null) {
			if(!node.hasChildNodes() && isBlock(node) && !isParagraphElement(node) && !this.listToolkit.isList(node) && !hasDocumentRootName(node) && !isReplacedElement(node)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Range variant; null ranges are not empty blocks.
	 */
	public boolean isEmptyBlockElement(Range range) {
		if(range != null) {
			Node node = DomDisplayUtils.nodeOf(range);
			return isEmptyBlockElement(node);
		} else {
			return false;
		}
	}

	/**
	 * Leaves for block navigation: every BlockRange, plus ranges whose node is an empty block
	 * element.
	 */
	public boolean isBlockLeaf(Range blockRange) {
		return blockRange instanceof BlockRange || isEmptyBlockElement(blockRange);
	}

	//////////////////////////////////////
	//    RO-XML Boundary Point Tools   //
	//////////////////////////////////////

	/**
	 * Decides if the first range lies before the second one in document
	 * order. The test compares the end point of the first range with the
	 * start point of the second range.
	 *
	 * @param node1	The first range.
	 * @param node2	The range to test.
	 * @param inclusive <code>true</code> to also accept equal ranges.
	 * @return <code>true</code> if the second range starts at or after the end of the first range, <code>false</code> otherwise.
	 */
	public boolean isEarlierElement(Range node1, Range node2, boolean inclusive) {
		// Equal ranges pass only with inclusive set. Without it, an identical range from offset 2
		// to 5 compares start 2 with end 5, giving a negative result and false. Touching ranges,
		// where node2 starts exactly where node1 ends, compare 0 and pass.
		if (node1 != null && node2 != null) {
			if (inclusive && node1.equals(node2)) {
				return true;
			} else {
				return BoundaryPoint.compare(node2.getStartContainer(), node2.getStartOffset(), node1.getEndContainer(), node1.getEndOffset()) >= 0;
			}
		} else {
			return false;
		}
	}

	/**
	 * Takes the common ancestor of the two ranges' common ancestors and returns a range around
	 * that node; null when either range is null or they share no ancestor.
	 */
	public CaretRange getCAElement(CaretRange element1, CaretRange element2) {
		if (element1 != null && element2 != null) {
			Node ancestor1 = element1.getCommonAncestorContainer();
			Node ancestor2 = element2.getCommonAncestorContainer();
			Node ancestor = DomUtil.commonAncestor(ancestor1, ancestor2);
			if (ancestor != null) {
				return new CaretRange(ancestor);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * BlockRange supplies its own start position; other ranges use BoundaryPoint.of.
	 */
	public BoundaryPoint getStartBoundaryPoint(Range node) {
		if (node != null) {
			if (node instanceof BlockRange) {
				BlockRange block = (BlockRange)node;
				return block.getStartPosition();
			} else {
				return BoundaryPoint.of(node, true);
			}
		} else {
			return null;
		}
	}

	/**
	 * End counterpart of getStartBoundaryPoint.
	 */
	public BoundaryPoint getEndBoundaryPoint(Range node) {
		if (node != null) {
			if (node instanceof BlockRange) {
				BlockRange block = (BlockRange)node;
				return block.getEndPosition();
			} else {
				return BoundaryPoint.of(node, false);
			}
		} else {
			return null;
		}
	}

	/**
	 * Sets the edge flag on the returned point: !toEndBoundary for a start point and toEndBoundary
	 * for an end point.
	 */
	public BoundaryPoint getBoundaryPoint(Range node, boolean getStart, boolean toEndBoundary) {
		if(node != null) {
			if(getStart) {
				BoundaryPoint position = getStartBoundaryPoint(node);
				if(position != null) {
					position.setEdgeFlag(!toEndBoundary);
					return position;
				}
			} else {
				BoundaryPoint position = getEndBoundaryPoint(node);
				if(position != null) {
					position.setEdgeFlag(toEndBoundary);
					return position;
				}
			}
		}
		return null;
	}

	/**
	 * BlockRange provides its own range; any other range is wrapped in a new CaretRange.
	 */
	public CaretRange getRangeForElement(Range node) {
		if(node instanceof BlockRange) {
			BlockRange blockRange = (BlockRange)node;
			return blockRange.getBlockRange();
		} else {
			return new CaretRange(node);
		}
	}

	//////////////////////////
	//    Element Locking   //
	//////////////////////////

	public void lockElements(SelectionListModel elements) {
		// Each element is locked through lockElement; a null model is ignored.
		if(elements != null) {
			for(int i = 0, count = elements.getSize(); i < count; i++) {
				lockElement(elements.getElementAt(i));
			}
		}
	}
	public void lockElements(List elements) {
		if(elements != null) {
			for(int i = 0, count = elements.size(); i < count; i++) {
				lockElement(elements.get(i));
			}
		}
	}

	/**
	 * CaretRange objects are locked if not yet locked, block fragments and fragment lists are
	 * activated, and any other type is ignored.
	 */
	public void lockElement(Object element) {
		if(element instanceof CaretRange) {
			CaretRange caretRange = (CaretRange)element;
			if(!caretRange.isLocked()) {
				caretRange.setLocked(true);
			}
		} else if(element instanceof BlockFragment) {
			((BlockFragment)element).activate();
		} else if(element instanceof BlockFragmentList) {
			((BlockFragmentList)element).activate();
		}
	}

	/**
	 * Mirror of lockElements for the list model.
	 */
	public void unlockElements(SelectionListModel elements) {
		if(elements != null) {
			for(int i = 0, count = elements.getSize(); i < count; i++) {
				unlockElement(elements.getElementAt(i));
			}
		}
	}
	public void unlockElements(List elements) {
		if(elements != null) {
			for(int i = 0, count = elements.size(); i < count; i++) {
				unlockElement(elements.get(i));
			}
		}
	}

	/**
	 * Mirror of lockElement: unlocks locked caret ranges and deactivates fragments.
	 */
	public void unlockElement(Object element) {
		if(element instanceof CaretRange) {
			CaretRange caretRange = (CaretRange)element;
			if(caretRange.isLocked()) {
				caretRange.unlock();
			}
		} else if(element instanceof BlockFragment) {
			((BlockFragment)element).deactivate();
		} else if(element instanceof BlockFragmentList) {
			((BlockFragmentList)element).deactivate();
		}
	}

	//////////////////////////////////////
	//    Element Information Control   //
	//////////////////////////////////////

	public String getPresentableName(Range element) {
		// BlockRange elements get the block labeler's label, or "Paragraph" when it is empty.
		// Other ranges are tested in a fixed order: container, list, list item, table parts,
		// bookmark anchor (its id value), empty block, then document root. Anything else is
		// "Unknown Element".
		if(element != null) {
			if(element instanceof BlockRange) {
				BlockRange blockRange = (BlockRange)element;
				Element paragraph = blockRange.getSingleElement();
				if(paragraph != null) {
					NodeLabeler labeler = this.blockToolkit.getConfig();
					if(labeler != null) {
						String paragraphName = labeler.getLabel(paragraph);
						if(StringUtils.isNotEmpty(paragraphName)) {
							return paragraphName;
						}
					}
				}
				return "Paragraph";
			} else {
				Node node = DomDisplayUtils.nodeOf(element);
				if(node != null) {
					if(this.containerToolkit.isContainer(node)) {
						return "Container";
					}

					if(this.listToolkit.isList(node)) {
						return "List";
					} else if(this.listToolkit.isListItem(node)) {
						return "Item";
					}

					if(this.tableToolkit.isTable(node)) {
						return "Table";
					} else if(this.tableToolkit.isTableGroup(node)) {
						return "Group";
					} else if(this.tableToolkit.isTableRow(node)) {
						return "Row";
					} else if(this.tableToolkit.isTableCell(node)) {
						return "Cell";
					} else if(this.tableToolkit.isTableCaption(node)) {
						return "Caption";
					}

					if(this.referenceToolkit.isBookmarkAnchor(node)) {
						return this.referenceToolkit.getBookmarkAnchorIdValue(node);
					}

					if(this.isEmptyBlockElement(node)) {
						return "Empty Block";
					}

					if(hasDocumentRootName(node)) {
						return "Document";
					}
				}
			}
		}

		return "Unknown Element";
	}

	/**
	 * Exports the range's text, leaving out nested lists.
	 */
	public String getPresentableContent(Range element) {
		TextExporter exporter = new TextExporter(this);
		exporter.setIncludeNestedLists(false);
		return exporter.rangeToText(element);
	}

	/**
	 * A null sample returns null; otherwise the sample's base is used.
	 */
	public FormatValue getFormatForElement(Range node, FormatValue sample) {
		if(sample != null) {
			return getFormatForElement(node, sample.getBase());
		} else {
			return null;
		}
	}

	/**
	 * BlockRange elements are resolved by the block toolkit; other ranges by their node.
	 */
	public FormatValue getFormatForElement(Range node, FormatBase sample) {
		if(sample != null) {
			if(node instanceof BlockRange) {
				return getFormatForBlock((BlockRange)node, sample);
			} else {
				return getFormatForNode(DomDisplayUtils.nodeOf(node), sample);
			}
		} else {
			return null;
		}
	}

	public FormatValue getFormatForBlock(BlockRange node, FormatValue sample) {
		if(sample != null) {
			return getFormatForBlock(node, sample.getBase());
		} else {
			return null;
		}
	}

	/**
	 * Block formats are read by the block toolkit.
	 */
	public FormatValue getFormatForBlock(BlockRange range, FormatBase sample) {
		return this.blockToolkit.getFormatForBlock(range, sample);
	}

	public FormatValue getFormatForNode(Node node, FormatValue sample) {
		if(sample != null) {
			return getFormatForNode(node, sample.getBase());
		} else {
			return null;
		}
	}

	/**
	 * A node matching the sample yields its actual format; a null or non-matching node yields the
	 * sample's default format.
	 */
	public FormatValue getFormatForNode(Node node, FormatBase sample) {
		if(sample != null) {
			if (node != null && sample.matches(node)) {
				return sample.fromNode(node);
			} else {
				return sample.createDefaultFormat();
			}
		} else {
			return null;
		}
	}

	//////////////////////////////////////
	//    Selection Tracker Criterion   //
	//////////////////////////////////////

	public final SelectionListModel getDocumentRoots() {
		// A list model holding just the document root, if one exists.
		return this.documentRoots;
	}

	/**
	 * Elements collected for the current caret by ElementElementList.
	 */
	public List getCurrentElements() {
		return this.currentElementList.getElements();
	}

	/**
	 * Range from the first current element's start to the last one's end, or null.
	 */
	public Range getCurrentAncestorFragment() {
		return this.currentAncestorFragment;
	}

	/**
	 * Created on first request and reused.
	 */
	public final SelectionRangeTracker getBreadCrumbModel() {
		if(this.breadCrumbModel == null) {
			this.breadCrumbModel = new SelectionRangeTracker(this);
		}
		return this.breadCrumbModel;
	}

	///////////////////////////////////////
	//    Caret Collection Interactions  //
	///////////////////////////////////////

	public void collectElements(Range[] elements, Collection harvest, boolean ignoreRestrictions) {
		// Delegates to the element collector; ignoreRestrictions decides whether editability
		// limits are applied.
		this.elementCollector.collect(elements, harvest, ignoreRestrictions);
	}

	/////////////////////
	//    Utilities    //
	/////////////////////

	private static Cursor loadCursor(String resourceName, int hotSpotX, int hotSpotY, String description) {
		// IOException prints a stack trace and yields null, so class loading never fails on a
		// missing cursor image.
		try {
			return StreamUtils.readCursor(Placeholder.class, resourceName, hotSpotX, hotSpotY, description);
		} catch(IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Unites the string values of -ro-default-context and -ro-context, both looked up with
	 * inheritance. With default "a" and context "b" "c" the result is {a, b, c}. Returns null, not
	 * an empty set, when neither yields a string.
	 */
	public Set<String> getNodeContext(Node node) {
		Set<String> context = null;
		context = collectContext(node, "-ro-default-context", context);
		context = collectContext(node, "-ro-context", context);
		return context;
	}

	/**
	 * A value list contributes every string item; a single string contributes itself unless it is
	 * "none". Without a styled document, the incoming set is returned unchanged. The set is
	 * created only when the first string is added.
	 */
	private Set<String> collectContext(Node node, String contextKey, Set<String> context) {
		ComputedStyleView view = getStyledDocument();
		if(view != null) {
			PropertyInterface prop = view.getStyleDeclaration(node).getPropertyDeclarationInherited(contextKey);
			if(prop != null) {
				CSSValueImpl value = prop.getValue();
				if(value != null) {
					if(value.isValueList()) {
						for(int i = 0; i < value.getLength(); i++) {
							CSSValueImpl item = (CSSValueImpl)value.item(i);
							if(item.isString()) {
								if(context == null) {
									context = new HashSet<String>();
								}
								context.add(item.getStringValue());
							}
						}
					} else if(value.isString()) {
						String item = value.getStringValue();
						if(!item.equals("none")) {
							if(context == null) {
								context = new HashSet<String>();
							}
							context.add(item);
						}
					}
				}
			}
		}
		return context;
	}

	//////////////////////////
	//    Inner Classes     //
	//////////////////////////

	/**
	 * Base class for the caret movement actions.
	 */
	public static class ActionBase extends com.dallator.edf.action.ContextAction {
		/**
		 * Movement actions share context value 39 with the edit actions; SelectionActionBase and
		 * the page up and down actions use 35 instead.
		 */
		public ActionBase(String actionName, boolean enabled, XMLEditorKit kit, String presentationName) {
			super(actionName, enabled, kit, presentationName, 39);
		}
	}

	public static class MoveUpAction extends ActionBase {
		public MoveUpAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
			// Plain up arrow; the Select counterparts pass true as the third argument of
			// createKeyStroke and are otherwise identical.
			setAccelerator(ScrollHelper.createKeyStroke(KeyEvent.VK_UP, false, false, false));
		}
		@Override
		protected void performAction(ActionEvent e) {
			// The action does nothing when no caret is available; the same guard is in every caret
			// action below.
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.moveUp();
			}
		}
	}
	public static class MoveDownAction extends ActionBase {
		public MoveDownAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
			setAccelerator(ScrollHelper.createKeyStroke(KeyEvent.VK_DOWN, false, false, false));
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.moveDown();
			}
		}
	}
	public static class MoveLeftAction extends ActionBase {
		public MoveLeftAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
			setAccelerator(ScrollHelper.createKeyStroke(KeyEvent.VK_LEFT, false, false, false));
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.moveLeft();
			}
		}
	}
	public static class MoveRightAction extends ActionBase {
		public MoveRightAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
			setAccelerator(ScrollHelper.createKeyStroke(KeyEvent.VK_RIGHT, false, false, false));
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.moveRight();
			}
		}
	}
	public static class MoveWordLeftAction extends ActionBase {
		public MoveWordLeftAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
			// Word movement keys come from ScrollHelper; the Select variants pass true as the
			// second argument.
			setAccelerator(ScrollHelper.horizontalArrowKey(false, false));
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.moveWordLeft();
			}
		}
	}
	public static class MoveWordRightAction extends ActionBase {
		public MoveWordRightAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
			setAccelerator(ScrollHelper.horizontalArrowKey(true, false));
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.moveWordRight();
			}
		}
	}

	/**
	 * No accelerator; these actions are reached only by name.
	 */
	public static class MoveNextWordAction extends ActionBase {
		public MoveNextWordAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.moveNextWord();
			}
		}
	}
	public static class MovePreviousWordAction extends ActionBase {
		public MovePreviousWordAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.movePreviousWord();
			}
		}
	}
	public static class MoveNextBlockAction extends ActionBase {
		public MoveNextBlockAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
			// Block movement uses vertical arrow keys from ScrollHelper with false as the second
			// argument.
			setAccelerator(ScrollHelper.verticalArrowKey(true, false));
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.moveNextBlock();
			}
		}
	}
	public static class MovePreviousBlockAction extends ActionBase {
		public MovePreviousBlockAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
			setAccelerator(ScrollHelper.verticalArrowKey(false, false));
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.movePreviousBlock();
			}
		}
	}

	public static class MoveNextPageAction extends ActionBase {
		public MoveNextPageAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
			// Page down with true as the second argument of createKeyStroke; MovePageDownAction
			// uses the same key with all flags false.
			setAccelerator(ScrollHelper.createKeyStroke(KeyEvent.VK_PAGE_DOWN, true, false, false));
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.moveNextPage();
			}
		}
	}
	public static class MovePreviousPageAction extends ActionBase {
		public MovePreviousPageAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
			setAccelerator(ScrollHelper.createKeyStroke(KeyEvent.VK_PAGE_UP, true, false, false));
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.movePreviousPage();
			}
		}
	}
	public static class MoveLineStartAction extends ActionBase {
		public MoveLineStartAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
			// Line start and end use the home and end keys from ScrollHelper.
			setAccelerator(ScrollHelper.homeEndKey(true, false));
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.moveLineStart();
			}
		}
	}
	public static class MoveLineEndAction extends ActionBase {
		public MoveLineEndAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
			setAccelerator(ScrollHelper.homeEndKey(false, false));
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.moveLineEnd();
			}
		}
	}
	/**
	 * No accelerators for page start and end.
	 */
	public static class MovePageStartAction extends ActionBase {
		public MovePageStartAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.movePageStart();
			}
		}
	}
	public static class MovePageEndAction extends ActionBase {
		public MovePageEndAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.movePageEnd();
			}
		}
	}
	public static class MoveDocumentStartAction extends ActionBase {
		public MoveDocumentStartAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
			// Document start and end keys from ScrollHelper's documentHomeEndKey.
			setAccelerator(ScrollHelper.documentHomeEndKey(true, false));
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.moveDocumentStart();
			}
		}
	}
	public static class MoveDocumentEndAction extends ActionBase {
		public MoveDocumentEndAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
			setAccelerator(ScrollHelper.documentHomeEndKey(false, false));
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.moveDocumentEnd();
			}
		}
	}
	/**
	 * Built directly on ContextAction with context 35, unlike ActionBase with 39.
	 */
	public static class MovePageUpAction extends com.dallator.edf.action.ContextAction {
		public MovePageUpAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName, 35);
			setAccelerator(ScrollHelper.createKeyStroke(KeyEvent.VK_PAGE_UP, false, false, false));
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.movePageUp();
			}
		}
	}
	public static class MovePageDownAction extends com.dallator.edf.action.ContextAction {
		public MovePageDownAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName, 35);
			setAccelerator(ScrollHelper.createKeyStroke(KeyEvent.VK_PAGE_DOWN, false, false, false));
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.movePageDown();
			}
		}
	}
	/**
	 * No accelerators here; Tab and Shift+Tab reach cell movement through the handler chains
	 * instead.
	 */
	public static class MoveNextTableCellAction extends ActionBase {
		public MoveNextTableCellAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.moveNextTableCell();
			}
		}
	}
	public static class MovePreviousTableCellAction extends ActionBase {
		public MovePreviousTableCellAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.movePreviousTableCell();
			}
		}
	}

	/**
	 * Base for caret selection actions, with context value 35.
	 */
	public static class SelectionActionBase extends com.dallator.edf.action.ContextAction {
		public SelectionActionBase(String actionName, boolean enabled, XMLEditorKit kit, String presentationName) {
			super(actionName, enabled, kit, presentationName, 35);
		}
	}
	public static class SelectUpAction extends SelectionActionBase {
		public SelectUpAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
			// Shift-style variant of the up key: only the third createKeyStroke argument differs
			// from MoveUpAction.
			setAccelerator(ScrollHelper.createKeyStroke(KeyEvent.VK_UP, false, true, false));
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.selectUp();
			}
		}
	}
	public static class SelectDownAction extends SelectionActionBase {
		public SelectDownAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
			setAccelerator(ScrollHelper.createKeyStroke(KeyEvent.VK_DOWN, false, true, false));
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.selectDown();
			}
		}
	}
	public static class SelectLeftAction extends SelectionActionBase {
		public SelectLeftAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
			setAccelerator(ScrollHelper.createKeyStroke(KeyEvent.VK_LEFT, false, true, false));
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.selectLeft();
			}
		}
	}
	public static class SelectRightAction extends SelectionActionBase {
		public SelectRightAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
			setAccelerator(ScrollHelper.createKeyStroke(KeyEvent.VK_RIGHT, false, true, false));
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.selectRight();
			}
		}
	}
	public static class SelectWordLeftAction extends SelectionActionBase {
		public SelectWordLeftAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
			// Word selection keys: the second argument of horizontalArrowKey is true for
			// selection.
			setAccelerator(ScrollHelper.horizontalArrowKey(false, true));
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.selectWordLeft();
			}
		}
	}
	public static class SelectWordRightAction extends SelectionActionBase {
		public SelectWordRightAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
			setAccelerator(ScrollHelper.horizontalArrowKey(true, true));
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.selectWordRight();
			}
		}
	}
	public static class SelectNextWordAction extends SelectionActionBase {
		public SelectNextWordAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.selectNextWord();
			}
		}
	}
	public static class SelectPreviousWordAction extends SelectionActionBase {
		public SelectPreviousWordAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.selectPreviousWord();
			}
		}
	}
	public static class SelectNextBlockAction extends SelectionActionBase {
		public SelectNextBlockAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
			setAccelerator(ScrollHelper.verticalArrowKey(true, true));
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.selectNextBlock();
			}
		}
	}
	public static class SelectPreviousBlockAction extends SelectionActionBase {
		public SelectPreviousBlockAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
			setAccelerator(ScrollHelper.verticalArrowKey(false, true));
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.selectPreviousBlock();
			}
		}
	}

	public static class SelectNextPageAction extends SelectionActionBase {
		public SelectNextPageAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
			// Page down with the second and third arguments true; SelectPageDownAction uses only
			// the third.
			setAccelerator(ScrollHelper.createKeyStroke(KeyEvent.VK_PAGE_DOWN, true, true, false));
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.selectNextPage();
			}
		}
	}
	public static class SelectPreviousPageAction extends SelectionActionBase {
		public SelectPreviousPageAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
			setAccelerator(ScrollHelper.createKeyStroke(KeyEvent.VK_PAGE_UP, true, true, false));
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.selectPreviousPage();
			}
		}
	}
	public static class SelectLineStartAction extends SelectionActionBase {
		public SelectLineStartAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
			setAccelerator(ScrollHelper.homeEndKey(true, true));
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.selectLineStart();
			}
		}
	}
	public static class SelectLineEndAction extends SelectionActionBase {
		public SelectLineEndAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
			setAccelerator(ScrollHelper.homeEndKey(false, true));
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.selectLineEnd();
			}
		}
	}
	public static class SelectPageStartAction extends SelectionActionBase {
		public SelectPageStartAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.selectPageStart();
			}
		}
	}
	public static class SelectPageEndAction extends SelectionActionBase {
		public SelectPageEndAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.selectPageEnd();
			}
		}
	}
	public static class SelectDocumentStartAction extends SelectionActionBase {
		public SelectDocumentStartAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
			setAccelerator(ScrollHelper.documentHomeEndKey(true, true));
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.selectDocumentStart();
			}
		}
	}
	public static class SelectDocumentEndAction extends SelectionActionBase {
		public SelectDocumentEndAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
			setAccelerator(ScrollHelper.documentHomeEndKey(false, true));
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.selectDocumentEnd();
			}
		}
	}
	public static class SelectPageUpAction extends SelectionActionBase {
		public SelectPageUpAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
			setAccelerator(ScrollHelper.createKeyStroke(KeyEvent.VK_PAGE_UP, false, true, false));
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.selectPageUp();
			}
		}
	}
	public static class SelectPageDownAction extends SelectionActionBase {
		public SelectPageDownAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
			setAccelerator(ScrollHelper.createKeyStroke(KeyEvent.VK_PAGE_DOWN, false, true, false));
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.selectPageDown();
			}
		}
	}
	/**
	 * Word, sentence, line, block and page selection have no accelerators and are reached by name.
	 */
	public static class SelectWordAction extends SelectionActionBase {
		public SelectWordAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.selectWord();
			}
		}
	}
	public static class SelectSentenceAction extends SelectionActionBase {
		public SelectSentenceAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.selectSentence();
			}
		}
	}
	public static class SelectLineAction extends SelectionActionBase {
		public SelectLineAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.selectLine();
			}
		}
	}
	public static class SelectBlockAction extends SelectionActionBase {
		public SelectBlockAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.selectBlock();
			}
		}
	}
	public static class SelectPageAction extends SelectionActionBase {
		public SelectPageAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.selectPage();
			}
		}
	}
	/**
	 * Finds the list item at the caret with argument 0, then its list, and selects the whole list
	 * node; outside a list nothing happens.
	 */
	public static class SelectListAction extends SelectionActionBase {
		public SelectListAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				ListToolkit listToolkit = this.getListToolkit2();
				Node listItem = listToolkit.getListItemForCaret(0);
				if(listItem != null) {
					Node list = listToolkit.getListForListItem(listItem);
					if(list != null) {
						caret.selectNode(list);
					}
				}
			}
		}
	}

	/**
	 * Selects the list item at the caret; outside a list nothing happens.
	 */
	public static class SelectListItemAction extends SelectionActionBase {
		public SelectListItemAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				Node listItem = this.getListToolkit2().getListItemForCaret(0);
				if(listItem != null) {
					caret.selectNode(listItem);
				}
			}
		}
	}

	public static class SelectAllAction extends SelectionActionBase {
		public SelectAllAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName);
			// A with true as the second argument, as used for the other combinations in this file.
			setAccelerator(ScrollHelper.createKeyStroke(KeyEvent.VK_A, true, false, false));
		}
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				caret.selectAll();
			}
		}
	}

	/**
	 * Scroll actions use context value 3 and move the view by one unit without moving the caret.
	 */
	public static class ScrollUpAction extends com.dallator.edf.action.ContextAction {
		public ScrollUpAction(String scrollUpAction, XMLEditorKit kit, String s) {
			super(scrollUpAction, true, kit, s, 3);
			setAccelerator(ScrollHelper.verticalArrowAltKey(true));
		}
		@Override
		protected void performAction(ActionEvent e) {
			XMLDocumentView component = this.getComponent2();
			if (component != null) {
				component.scrollUnitUp();
			}
		}
	}
	public static class ScrollDownAction extends com.dallator.edf.action.ContextAction {
		public ScrollDownAction(String scrollDownAction, XMLEditorKit kit, String s) {
			super(scrollDownAction, true, kit, s, 3);
			setAccelerator(ScrollHelper.verticalArrowAltKey(false));
		}
		@Override
		protected void performAction(ActionEvent e) {
			XMLDocumentView component = this.getComponent2();
			if (component != null) {
				component.scrollUnitDown();
			}
		}
	}
	/**
	 * Horizontal scrolling has no accelerator.
	 */
	public static class ScrollLeftAction extends com.dallator.edf.action.ContextAction {
		public ScrollLeftAction(String scrollLeftAction, XMLEditorKit kit, String s) {
			super(scrollLeftAction, true, kit, s, 3);
		}
		@Override
		protected void performAction(ActionEvent e) {
			XMLDocumentView component = this.getComponent2();
			if (component != null) {
				component.scrollUnitLeft();
			}
		}
	}
	public static class ScrollRightAction extends com.dallator.edf.action.ContextAction {
		public ScrollRightAction(String scrollRightAction, XMLEditorKit kit, String s) {
			super(scrollRightAction, true, kit, s, 3);
		}
		@Override
		protected void performAction(ActionEvent e) {
			XMLDocumentView component = this.getComponent2();
			if (component != null) {
				component.scrollUnitRight();
			}
		}
	}

	////////////////////////
	//    Edit Actions    //
	////////////////////////

	public static class ReturnKeyAction extends com.dallator.edf.action.ContextAction {
		/**
		 * Delegates to the Return handler list; the result of anySatisfied is ignored.
		 */
		public ReturnKeyAction(String returnKeyAction, XMLEditorKit kit, String s) {
			super(returnKeyAction, true, kit, s, 39);
			setAccelerator(ScrollHelper.createKeyStroke(KeyEvent.VK_ENTER, false, false, false));
		}
		@Override
		protected void performAction(ActionEvent e) {
			XMLEditorKit kit = getEditorKit2();
			if(kit != null) {
				kit.getReturnHandlerList().anySatisfied();
			}
		}
	}

	/**
	 * Delegates to the Backspace handler list.
	 */
	public static class BackspaceAction extends com.dallator.edf.action.ContextAction {
		public BackspaceAction(String backspaceAction, XMLEditorKit kit, String s) {
			super(backspaceAction, true, kit, s, 39);
			setAccelerator(ScrollHelper.createKeyStroke(KeyEvent.VK_BACK_SPACE, false, false, false));
		}
		@Override
		protected void performAction(ActionEvent e) {
			XMLEditorKit kit = getEditorKit2();
			if(kit != null) {
				kit.getBackspaceHandlerList().anySatisfied();
			}
		}
	}
	/**
	 * Delegates to the Delete handler list.
	 */
	public static class DeleteForwardAction extends com.dallator.edf.action.ContextAction {
		public DeleteForwardAction(String deleteForwardAction, XMLEditorKit kit, String s) {
			super(deleteForwardAction, true, kit, s, 39);
			setAccelerator(ScrollHelper.createKeyStroke(KeyEvent.VK_DELETE, false, false, false));
		}
		@Override
		protected void performAction(ActionEvent e) {
			XMLEditorKit kit = getEditorKit2();
			if(kit != null) {
				kit.getDeleteHandlerList().anySatisfied();
			}
		}
	}

	/**
	 * Delegates to the Tab handler list; the enabled flag is passed through.
	 */
	public static class TabKeyAction extends com.dallator.edf.action.ContextAction {
		public TabKeyAction(String defaultKeyTyped, boolean b, XMLEditorKit kit, String s) {
			super(defaultKeyTyped, b, kit, s, 39);
			setAccelerator(ScrollHelper.createKeyStroke(KeyEvent.VK_TAB, false, false, false));
		}
		@Override
		protected void performAction(ActionEvent e) {
			XMLEditorKit kit = getEditorKit2();
			if(kit != null) {
				kit.getTabHandlerList().anySatisfied();
			}
		}
	}

	/**
	 * Same key as TabKeyAction with the third createKeyStroke argument true, delegating to the
	 * Shift+Tab list.
	 */
	public static class ShiftTabKeyAction extends com.dallator.edf.action.ContextAction {
		public ShiftTabKeyAction(String defaultKeyTyped, boolean b, XMLEditorKit kit, String s) {
			super(defaultKeyTyped, b, kit, s, 39);
			setAccelerator(ScrollHelper.createKeyStroke(KeyEvent.VK_TAB, false, true, false));
		}
		@Override
		protected void performAction(ActionEvent e) {
			XMLEditorKit kit = getEditorKit2();
			if(kit != null) {
				kit.getShiftTabHandlerList().anySatisfied();
			}
		}
	}

	/**
	 * special chooses delete mode 3 and table deletion mode 1; otherwise the default delete mode
	 * and table deletion mode 2 are used. adjustWordSeparators is passed to the operation.
	 */
	public static class DeleteSelectionAction extends com.dallator.edf.action.ContextAction {
		private final boolean special;
		private final boolean adjustWordSeparators;

		/**
		 * The shorter constructors leave adjustWordSeparators false; only the six-argument one
		 * sets it.
		 */
		public DeleteSelectionAction(String deleteSelectionAction, boolean b, XMLEditorKit kit, String s) {
			super(deleteSelectionAction, b, kit, s, 39);
			this.special = false;
			this.adjustWordSeparators = false;
		}

		public DeleteSelectionAction(String deleteSelectionAction, boolean b, XMLEditorKit kit, String s, boolean isSpecial) {
			super(deleteSelectionAction, b, kit, s, 39);
			this.special = isSpecial;
			this.adjustWordSeparators = false;
		}

		public DeleteSelectionAction(String deleteSelectionAction, boolean b, XMLEditorKit kit, String s, boolean isSpecial, boolean adjustWordSeparators) {
			super(deleteSelectionAction, b, kit, s, 39);
			this.special = isSpecial;
			this.adjustWordSeparators = adjustWordSeparators;
		}

		public boolean isSpecial() {
			return this.special;
		}

		public boolean isAdjustWordSeparators() {
			return this.adjustWordSeparators;
		}

		/**
		 * Runs only with a selection; the operation deletes every range in the caret's selection
		 * list, with the recorder attached before execute.
		 */
		@Override
		protected void performAction(ActionEvent e) {
			Caret caret = this.getCaret2();
			if(caret != null) {
				if(caret.hasSelection()) {
					DeletionOperation operation = new DeletionOperation(this.getEditorKit2());
					operation.setRanges(caret.getSelectionList());
					operation.attachRecorder();
					if(this.special) {
						operation.setDeleteMode(3);
					}
					operation.setAdjustWordSeparators(this.adjustWordSeparators);
					operation.setTableDeletionMode(this.special ? 1 : 2);
					operation.execute();
				}
			}
		}
	}

	///////////////////////////
	//    Selection Action   //
	///////////////////////////

	public static class ElementActionListBase extends com.dallator.edf.action.ListBackedAction {
		/**
		 * Editability requirement checked against the document root list, set while the action
		 * updates and cleared in endUpdate, so a detached action holds no list.
		 */
		private ElementEditabilityRequirement requirement = new ElementEditabilityRequirement();

		public ElementActionListBase(String elementActionList, boolean b, XMLEditorKit kit, String s, FormatValue add, FormatValue remove, boolean applySelected) {
			super(elementActionList, b, kit, s, add, remove, applySelected, new ElementFormattingOperation(), kit.getDocumentRoots());
			this.requirement.setEditorKit(kit);
			addRequirement(this.requirement);
		}

		/**
		 * super.beginUpdate runs first, then the requirement gets the kit's current root list.
		 */
		@Override
		public void beginUpdate() {
			super.beginUpdate();
			this.requirement.setElementList(this.getEditorKit2().getDocumentRoots());
		}
		@Override
		public void endUpdate() {
			// The list reference is dropped after super.endUpdate.
			super.endUpdate();
			this.requirement.setElementList(null);
		}
	}

	/**
	 * Format variant with the same requirement lifecycle as ElementActionListBase.
	 */
	public static class ElementActionFormatBase extends com.dallator.edf.action.FormatAction {
		private ElementEditabilityRequirement requirement = new ElementEditabilityRequirement();

		public ElementActionFormatBase(String elementActionList, boolean b, XMLEditorKit kit, String s, FormatValue defaultFormat, FormatMapper formatMapper) {
			super(elementActionList, b, kit, s, defaultFormat, formatMapper, new ElementFormattingOperation(), kit.getDocumentRoots());
			this.requirement.setEditorKit(kit);
			addRequirement(this.requirement);
		}

		@Override
		public void beginUpdate() {
			super.beginUpdate();
			this.requirement.setElementList(this.getEditorKit2().getDocumentRoots());
		}
		@Override
		public void endUpdate() {
			super.endUpdate();
			this.requirement.setElementList(null);
		}
	}

	//////////////////////////////
	//    Inline Level Action   //
	//////////////////////////////

	public static class InlineLevelListAction extends com.dallator.edf.action.ListBackedAction {
		/**
		 * Applies list-backed inline formats to the inline-level elements and turns the action's
		 * own format updating off.
		 */
		public InlineLevelListAction(String inlineLevelListAction, boolean b, XMLEditorKit kit, String s, FormatValue add, FormatValue remove, boolean applySelected) {
			super(inlineLevelListAction, b, kit, s, add, remove, applySelected, new GenericFormatEdit(), kit.getInlineLevelElements());
			setFormatUpdateEnabled2(false);
		}
	}

	/**
	 * Format action over the inline-level elements; format updating keeps the action's default.
	 */
	public static class InlineLevelFormatAction extends com.dallator.edf.action.FormatAction {
		public InlineLevelFormatAction(String inlineLevelFormatAction, boolean b, XMLEditorKit kit, String s, FormatValue defaultFormat, FormatMapper formatMapper) {
			super(inlineLevelFormatAction, b, kit, s, defaultFormat, formatMapper, new GenericFormatEdit(), kit.getInlineLevelElements());
		}
	}

	//////////////////////////////
	//    Block Level Action    //
	//////////////////////////////

	public static class BlockLevelListAction extends com.dallator.edf.action.ListBackedAction {
		/**
		 * List-backed formats applied to the block-level elements.
		 */
		public BlockLevelListAction(String blockLevelListAction, boolean b, XMLEditorKit kit, String s, FormatValue add, FormatValue remove, boolean applySelected) {
			super(blockLevelListAction, b, kit, s, add, remove, applySelected, new GenericFormatEdit(), kit.getBlockLevelElements());
		}
	}

	/**
	 * Format action over the block-level elements.
	 */
	public static class BlockLevelFormatAction extends com.dallator.edf.action.FormatAction {
		public BlockLevelFormatAction(String blockLevelFormatAction, boolean b, XMLEditorKit kit, String s, FormatValue defaultFormat, FormatMapper formatMapper) {
			super(blockLevelFormatAction, b, kit, s, defaultFormat, formatMapper, new GenericFormatEdit(), kit.getBlockLevelElements());
		}
	}

	//////////////////////
	//    Clipboard     //
	//////////////////////

	public static class CutAction extends com.dallator.edf.action.ContextAction {
		/**
		 * Cut uses context 23, copy 19 and paste 39; each forwards to the component.
		 */
		public CutAction(String action, XMLEditorKit kit, String s) {
			super(action, true, kit, s, 23);
			setAccelerator(ScrollHelper.cutKeyStroke());
		}
		@Override
		protected void performAction(ActionEvent e) {
			XMLDocumentView component = this.getComponent2();
			if (component != null) {
				component.cut();
			}
		}
	}

	public static class CopyAction extends com.dallator.edf.action.ContextAction {
		public CopyAction(String action, XMLEditorKit kit, String s) {
			super(action, true, kit, s, 19);
			setAccelerator(ScrollHelper.copyKeyStroke());
		}
		@Override
		protected void performAction(ActionEvent e) {
			XMLDocumentView component = this.getComponent2();
			if (component != null) {
				component.copy();
			}
		}
	}

	public static class PasteAction extends com.dallator.edf.action.ContextAction {
		public PasteAction(String action, XMLEditorKit kit, String s) {
			super(action, true, kit, s, 39);
			setAccelerator(ScrollHelper.pasteKeyStroke());
		}
		@Override
		protected void performAction(ActionEvent e) {
			XMLDocumentView component = this.getComponent2();
			if (component != null) {
				component.paste();
			}
		}
	}

	///////////////////////////////////////
	//    View Configuration Switches    //
	///////////////////////////////////////

	public static class GraphicAntialiasingAction extends com.dallator.edf.action.BooleanStateAction {
		/**
		 * Each antialiasing toggle binds a component property name with a default used until the
		 * property is read.
		 */
		public GraphicAntialiasingAction(String graphicAntialiasing, XMLEditorKit kit, String s) {
			super(graphicAntialiasing, true, kit, s, 3, "graphicAntialiasing", true);
		}
	}
	public static class TextAntialiasingAction extends com.dallator.edf.action.BooleanStateAction {
		public TextAntialiasingAction(String textAntialiasing, XMLEditorKit kit, String s) {
			super(textAntialiasing, true, kit, s, 3, "textAntialiasing", true);
		}
	}
	public static class ImageAntialiasingAction extends com.dallator.edf.action.BooleanStateAction {
		public ImageAntialiasingAction(String imageAntialiasing, XMLEditorKit kit, String s) {
			super(imageAntialiasing, true, kit, s, 3, "imageAntialiasing", true);
		}
	}
	/**
	 * Fractional metrics default to false, unlike the three antialiasing toggles.
	 */
	public static class FractionalMetricsAction extends com.dallator.edf.action.BooleanStateAction {
		public FractionalMetricsAction(String fractionalMetricsAction, XMLEditorKit kit, String s) {
			super(fractionalMetricsAction, true, kit, s, 3, "fractionalMetrics", false);
		}
	}
	/**
	 * Displays the zoom scaled by 100 with grouping, so a zoom of 1.25 shows as 125; values are
	 * written through setZoomContextSensitive.
	 */
	public static class ZoomAction extends com.dallator.edf.action.BeanFloatAction {
		public ZoomAction(String action, boolean b, XMLEditorKit kit, String s) {
			super(action, true, kit, s, 3, "zoom", 1.0f);
			setValueType(3);
			setShowFormatted(true);
			setFormatScale(100f);
			setFormatGrouping(true);
			setTextType(1);
			setTextPrefix("%");
		}
		@Override
		public void setTargetValue(float value) {
			XMLDocumentView component = getComponent2();
			if(component != null) {
				component.setZoomContextSensitive(value);
			}
		}
	}
	/**
	 * Writes its constant factor into the zoom; the initial value 1.0f is only the property
	 * default.
	 */
	public static class FixedZoomAction extends com.dallator.edf.action.BeanFloatAction {
		public FixedZoomAction(String zoom10Action, XMLEditorKit kit, String s, float setZoom) {
			super(zoom10Action, true, kit, s, 3, "zoom", 1.0f);
			setConstantValue(setZoom);
		}
		@Override
		public void setTargetValue(float value) {
			XMLDocumentView component = getComponent2();
			if(component != null) {
				component.setZoomContextSensitive(value);
			}
		}
	}
	/**
	 * The target value is the component's next zoom step; after setting it, setZoomModeByZoom
	 * derives the mode from the new zoom.
	 */
	public static class IncreaseZoomAction extends com.dallator.edf.action.BeanFloatAction {
		public IncreaseZoomAction(String increaseZoomAction, XMLEditorKit kit, String s) {
			super(increaseZoomAction, true, kit, s, 3, "zoom", 1.0f);
			setValueType(2);
			setConditional(true);
		}
		@Override
		public void setTargetValue(float value) {
			XMLDocumentView component = getComponent2();
			if(component != null) {
				component.setZoomContextSensitive(value);
				component.setZoomModeByZoom();
			}
		}
		@Override
		protected float readTargetValue() {
			return getComponent2().getNextZoom();
		}
	}
	/**
	 * Same as IncreaseZoomAction but takes the previous zoom step.
	 */
	public static class DecreaseZoomAction extends com.dallator.edf.action.BeanFloatAction {
		public DecreaseZoomAction(String decreaseZoomAction, XMLEditorKit kit, String s) {
			super(decreaseZoomAction, true, kit, s, 3, "zoom", 1.0f);
			setValueType(2);
			setConditional(true);
		}
		@Override
		public void setTargetValue(float value) {
			XMLDocumentView component = getComponent2();
			if(component != null) {
				component.setZoomContextSensitive(value);
				component.setZoomModeByZoom();
			}
		}
		@Override
		protected float readTargetValue() {
			return getComponent2().getPreviousZoom();
		}
	}
	/**
	 * Integer state over zoomMode with text enabled.
	 */
	public static class ZoomModeAction extends com.dallator.edf.action.IntegerStateAction {
		public ZoomModeAction(String zoomModeAction, XMLEditorKit kit, String s) {
			super(zoomModeAction, true, kit, s, 3, "zoomMode", 0);
			setNewValueType(3);
			setTextEnabled(true);
		}
	}
	/**
	 * Selected when zoomMode equals its compare value.
	 */
	public static class ZoomModeItemAction extends com.dallator.edf.action.IntegerStateAction {
		public ZoomModeItemAction(String zoomModeItemAction, XMLEditorKit kit, String s, int zoomMode) {
			super(zoomModeItemAction, true, kit, s, 3, "zoomMode", 0);
			setCompareValue(zoomMode);
		}
	}

	/**
	 * Text size with the same percentage display as zoom; writes through
	 * setTextSizeContextSensitive.
	 */
	public static class TextSizeAction extends com.dallator.edf.action.BeanFloatAction {
		public TextSizeAction(String textSizeAction, boolean b, XMLEditorKit kit, String s) {
			super(textSizeAction, true, kit, s, 3, "textSize", 1.0f);
			setValueType(3);
			setShowFormatted(true);
			setFormatScale(100f);
			setFormatGrouping(true);
			setTextType(1);
			setTextPrefix("%");
		}
		@Override
		public void setTargetValue(float value) {
			XMLDocumentView component = getComponent2();
			if(component != null) {
				component.setTextSizeContextSensitive(value);
			}
		}
	}
	/**
	 * Writes its constant size, e.g. 1.4f for large.
	 */
	public static class FixedTextSizeAction extends com.dallator.edf.action.BeanFloatAction {
		public FixedTextSizeAction(String textSizeSmallAction, XMLEditorKit kit, String s, float textSize) {
			super(textSizeSmallAction, true, kit, s, 3, "textSize", 1.0f);
			setConstantValue(textSize);
		}
		@Override
		public void setTargetValue(float value) {
			XMLDocumentView component = getComponent2();
			if(component != null) {
				component.setTextSizeContextSensitive(value);
			}
		}
	}
	/**
	 * Takes the next size from the component; unlike zoom, no mode is updated.
	 */
	public static class IncreaseTextSizeAction extends com.dallator.edf.action.BeanFloatAction {
		public IncreaseTextSizeAction(String increaseTextSizeAction, XMLEditorKit kit, String s) {
			super(increaseTextSizeAction, true, kit, s, 3, "textSize", 1.0f);
			setValueType(2);
			setConditional(true);
		}
		@Override
		public void setTargetValue(float value) {
			XMLDocumentView component = getComponent2();
			if(component != null) {
				component.setTextSizeContextSensitive(value);
			}
		}
		@Override
		protected float readTargetValue() {
			return getComponent2().getNextTextSize();
		}
	}
	/**
	 * Takes the previous size from the component.
	 */
	public static class DecreaseTextSizeAction extends com.dallator.edf.action.BeanFloatAction {
		public DecreaseTextSizeAction(String decreaseTextSizeAction, XMLEditorKit kit, String s) {
			super(decreaseTextSizeAction, true, kit, s, 3, "textSize", 1.0f);
			setValueType(2);
			setConditional(true);
		}
		@Override
		public void setTargetValue(float value) {
			XMLDocumentView component = getComponent2();
			if(component != null) {
				component.setTextSizeContextSensitive(value);
			}
		}
		@Override
		protected float readTargetValue() {
			return getComponent2().getPreviousTextSize();
		}
	}
	/**
	 * Integer state over pageMode with text enabled.
	 */
	public static class PageModeAction extends com.dallator.edf.action.IntegerStateAction {
		public PageModeAction(String pageModeAction, XMLEditorKit kit, String s) {
			super(pageModeAction, true, kit, s, 3, "pageMode", 0);
			setNewValueType(3);
			setTextEnabled(true);
		}
	}
	/**
	 * Selected when pageMode equals its compare value.
	 */
	public static class PageModeItemAction extends com.dallator.edf.action.IntegerStateAction {
		public PageModeItemAction(String pageMode, XMLEditorKit kit, String s, int pageMode2) {
			super(pageMode, true, kit, s, 3, "pageMode", 0);
			setCompareValue(pageMode2);
		}
	}
	/**
	 * Shows the page index with " / " and the pageCount property as the second part of the text;
	 * the initial index is -1.
	 */
	public static class PageIndexAction extends com.dallator.edf.action.IntegerStateAction {
		public PageIndexAction(String pageIndex, boolean b, XMLEditorKit kit, String s) {
			super(pageIndex, b, kit, s, 3, "pageIndex", -1);
			setNewValueType(3);
			setTextEnabled(true);
			setFormatIndex(1);
			setTextMode(3);
			setTextPrefix(" / ");
			setTextPropertyName("pageCount");
		}
	}
	/**
	 * Compares pageIndex against a fixed index given at construction.
	 */
	public static class PageIndexItemAction extends com.dallator.edf.action.IntegerStateAction {
		public PageIndexItemAction(String pageIndex, boolean b, XMLEditorKit kit, String s, int pageIndex2) {
			super(pageIndex, b, kit, s, 3, "pageIndex", -1);
			setCompareValue(pageIndex2);
		}
	}
	/**
	 * Derives the target from pageCount: no pages gives -1, otherwise 0. Five pages give index 0.
	 */
	public static class FirstPageAction extends com.dallator.edf.action.IntegerStateAction {
		public FirstPageAction(String firstPageAction, boolean b, XMLEditorKit kit, String s) {
			super(firstPageAction, b, kit, s, 3, "pageIndex", -1);
			setNewValueType(1);
			setSecondaryPropertyName("pageCount");
			setUsesEnabledCondition(true);
		}
		@Override
		protected int adjustSecondaryValue(int secondaryValue) {
			return secondaryValue == 0 ? -1 : 0;
		}
	}
	/**
	 * Last index is pageCount minus 1, so five pages give 4 and zero pages give -1.
	 */
	public static class LastPageAction extends com.dallator.edf.action.IntegerStateAction {
		public LastPageAction(String lastPageAction, boolean b, XMLEditorKit kit, String s) {
			super(lastPageAction, b, kit, s, 3, "pageIndex", -1);
			setNewValueType(1);
			setSecondaryPropertyName("pageCount");
			setUsesEnabledCondition(true);
		}
		@Override
		protected int adjustSecondaryValue(int secondaryValue) {
			return secondaryValue - 1;
		}
	}
	/**
	 * Stays put when there are no pages; otherwise increments but caps at the last page. On page 3
	 * of 5 the result is 4; on page 4 it remains 4.
	 */
	public static class NextPageAction extends com.dallator.edf.action.IntegerStateAction {
		public NextPageAction(String nextPageAction, boolean b, XMLEditorKit kit, String s) {
			super(nextPageAction, b, kit, s, 3, "pageIndex", -1);
			setNewValueType(2);
			setUsesEnabledCondition(true);
		}
		@Override
		protected int getFallbackValue() {
			final int numPages = this.getComponent2().getPageCount();
			return numPages == 0 ? this.getCurrentValue() : Math.min(this.getCurrentValue() + 1, numPages - 1);
		}
	}
	/**
	 * Stays put when there are no pages; otherwise decrements but not below 0.
	 */
	public static class PreviousPageAction extends com.dallator.edf.action.IntegerStateAction {
		public PreviousPageAction(String previousPageAction, boolean b, XMLEditorKit kit, String s) {
			super(previousPageAction, b, kit, s, 3, "pageIndex", -1);
			setNewValueType(2);
			setUsesEnabledCondition(true);
		}
		@Override
		protected int getFallbackValue() {
			final int numPages = this.getComponent2().getPageCount();
			return numPages == 0 ? this.getCurrentValue() : Math.max(this.getCurrentValue() - 1, 0);
		}
	}
	/**
	 * Context value 1; the refresh mode given at construction is the fallback for the action
	 * command.
	 */
	public static class RefreshAction extends com.dallator.edf.action.ContextAction {
		private int refreshMode = 0;

		public RefreshAction(String action, XMLEditorKit kit, String s, int refreshMode) {
			super(action, true, kit, s, 1);
			this.refreshMode = refreshMode;
		}
		public int getRefreshMode() {
			return this.refreshMode;
		}
		@Override
		protected void performAction(ActionEvent e) {
			XMLDocumentView view = this.getComponent2();
			if(view != null) {
				// A numeric action command such as "3" overrides the configured mode for this
				// call.
				int mode = parseRefreshMode(e.getActionCommand());
				view.refresh(mode);
			}
		}
		// The action command may carry the refresh mode as a number; otherwise the configured mode is used.
		private int parseRefreshMode(String actionCommand) {
			// Any parse failure, including a non-numeric command, is swallowed and the configured
			// mode is used; any integer is accepted, not just 0 to 4.
			try {
				if(actionCommand != null) {
					int result = Integer.parseInt(actionCommand);
					return result;
				}
			} catch(Throwable t) {}
			return this.refreshMode;
		}
	}
	/**
	 * Markers are off by default; the grid toggles default to on.
	 */
	public static class ShowMarkersAction extends com.dallator.edf.action.BooleanStateAction {
		public ShowMarkersAction(String showMarkersAction, XMLEditorKit kit, String s) {
			super(showMarkersAction, true, kit, s, 3, "showMarkers", false);
		}
	}
	public static class ShowTableGridAction extends com.dallator.edf.action.BooleanStateAction {
		public ShowTableGridAction(String action, XMLEditorKit kit, String s) {
			super(action, true, kit, s, 3, "showTableGrid", true);
		}
	}
	public static class ShowContainerGridAction extends com.dallator.edf.action.BooleanStateAction {
		public ShowContainerGridAction(String action, XMLEditorKit kit, String s) {
			super(action, true, kit, s, 3, "showContainerGrid", true);
		}
	}

	///////////////////////////
	//    Spell Checking     //
	///////////////////////////

	/**
	 * Base class for actions that are only enabled while the component has a
	 * spell check engine and the kit has a document.
	 */
	protected abstract class SpellCheckAction extends com.dallator.edf.action.ContextAction {
		/**
		 * Inner class, so it can ask the outer kit whether a document is present. It listens for
		 * the component's spellCheckEngine property while updating.
		 */
		private SpellCheckAction.SpellCheckEngineListener engineListener = new SpellCheckAction.SpellCheckEngineListener();

		public SpellCheckAction(String name, boolean enabled, XMLEditorKit kit, String presentableName, int context) {
			super(name, enabled, kit, presentableName, context);
		}

		/**
		 * The isActive check keeps a repeated beginUpdate from registering the engine listener
		 * twice.
		 */
		@Override
		public void beginUpdate() {
			if (!isActive()) {
				super.beginUpdate();
				getComponent2().addPropertyChangeListener("spellCheckEngine", this.engineListener);
			}
		}

		/**
		 * The listener is removed before super.endUpdate, while the component is still reachable
		 * through getComponent2.
		 */
		@Override
		public void endUpdate() {
			if (isActive()) {
				getComponent2().removePropertyChangeListener("spellCheckEngine", this.engineListener);
				super.endUpdate();
			}
		}

		private boolean hasSpellCheckEngine() {
			XMLDocumentView component = getComponent2();
			if (component != null) {
				return component.getSpellCheckEngine() != null;
			}
			return false;
		}

		/**
		 * Any request to enable becomes a disable unless the component has a spell check engine
		 * and the kit has a document.
		 */
		@Override
		public void setEnabled(boolean enabled) {
			if (enabled && hasSpellCheckEngine() && XMLEditorKit.this.hasDocument()) {
				super.setEnabled(enabled);
			} else {
				super.setEnabled(false);
			}
		}

		private class SpellCheckEngineListener implements PropertyChangeListener {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				// Enables when an engine appears where there was none and disables when it goes
				// away; swapping one engine for another leaves the state unchanged.
				if (event.getNewValue() != null) {
					if (event.getOldValue() == null) {
						SpellCheckAction.this.setEnabled(true);
					}
				} else {
					SpellCheckAction.this.setEnabled(false);
				}
			}
		}
	}

	/**
	 * Toggles the component's spell checker and tracks its spellCheckerEnabled property for the
	 * selected state.
	 */
	private class ToggleSpellCheckAction extends SpellCheckAction {
		private ToggleSpellCheckAction.SpellCheckerEnabledListener enabledListener = new ToggleSpellCheckAction.SpellCheckerEnabledListener();

		public ToggleSpellCheckAction(String name, XMLEditorKit kit, String presentableName) {
			super(name, true, kit, presentableName, 3);
			// Starts disabled; beginUpdate turns it on once attached.
			setEnabled(false);
		}

		@Override
		public void beginUpdate() {
			if (!isActive()) {
				super.beginUpdate();
				// Reaches the component through the outer kit's field, which is set whenever
				// actions are attached.
				XMLEditorKit.this.component.getSpellChecker().addPropertyChangeListener("spellCheckerEnabled", this.enabledListener);
				// Goes through SpellCheckAction.setEnabled, so it still needs an engine and a
				// document.
				setEnabled(true);
				// Initialises the selected state from the spell checker so the toggle reflects it
				// before any change event.
				putValue("SelectedState", isSpellCheckerEnabled());
			}
		}

		@Override
		public void endUpdate() {
			if (isActive()) {
				XMLEditorKit.this.component.getSpellChecker().removePropertyChangeListener("spellCheckerEnabled", this.enabledListener);
				setEnabled(false);
				super.endUpdate();
			}
		}

		/**
		 * Flips the checker, then re-reads it: after turning it off, all misspelling markers are
		 * removed.
		 */
		@Override
		protected void performAction(ActionEvent e) {
			XMLDocumentView component = getComponent2();
			if (component != null) {
				component.getSpellChecker().setEnabled(!isSpellCheckerEnabled());
				if (!isSpellCheckerEnabled()) {
					component.getSpellChecker().removeAllMisspelledMarker();
				}
			}
		}

		private boolean isSpellCheckerEnabled() {
			return getComponent2().getSpellChecker().isEnabled();
		}

		/**
		 * Keeps the selected state in step with the spell checker whenever its enabled flag
		 * changes.
		 */
		private class SpellCheckerEnabledListener implements PropertyChangeListener {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				ToggleSpellCheckAction.this.setSelectedState(ToggleSpellCheckAction.this.isSpellCheckerEnabled());
			}
		}
	}

	//////////////////////////////
	//    Handlers & Listeners  //
	//////////////////////////////

	final class DeleteSelectionHandler extends BooleanCondition {
		/**
		 * Invokes DELETE_SELECTION by name and reports the key handled; without a selection it
		 * reports false so the next Backspace handler can act.
		 */
		@Override
		public boolean isSatisfied() {
			if (XMLEditorKit.this.getCaret().hasSelection()) {
				XMLEditorKit.this.invokeAction(DELETE_SELECTION);
				return true;
			}
			return false;
		}
	}

	/**
	 * Like DeleteSelectionHandler but invokes DELETE_SELECTION_SPECIAL, for the Delete chain.
	 */
	final class DeleteSelectionSpecialHandler extends BooleanCondition {
		@Override
		public boolean isSatisfied() {
			if (XMLEditorKit.this.getCaret().hasSelection()) {
				XMLEditorKit.this.invokeAction(DELETE_SELECTION_SPECIAL);
				return true;
			}
			return false;
		}
	}

	/**
	 * Tracks the document of the component.
	 */
	final class DocumentListener2 implements DocumentListener {
		/**
		 * Reads the document through the component's styled document; the installing and
		 * uninstalling phases are ignored.
		 */
		@Override
		public void documentInstalled() {
			XMLEditorKit.this.setDocumentInternal(XMLEditorKit.this.getDocumentInternal());
		}

		@Override
		public void documentInstalling() {}

		@Override
		public void documentUninstalling() {}

		/**
		 * Clears the document, which runs the detach and release path of setDocumentInternal.
		 */
		@Override
		public void documentUninstalled() {
			XMLEditorKit.this.setDocumentInternal((PSVIDocumentImplExt) null);
		}
	}

	/**
	 * Attaches actions added to the pool and detaches removed ones.
	 */
	final class ActionPoolListener implements ActionMapListener {
		/**
		 * Each pool change reaches attachAction or detachAction, which act only while a component
		 * is installed.
		 */
		@Override
		public void actionAdded(ActionMapEvent event) {
			XMLEditorKit.this.attachAction((EditorAction) event.getNewValue());
		}

		@Override
		public void actionReplaced(ActionMapEvent event) {
			// Detaches the old action before attaching its replacement.
			XMLEditorKit.this.detachAction((EditorAction) event.getOldValue());
			XMLEditorKit.this.attachAction((EditorAction) event.getNewValue());
		}

		@Override
		public void actionRemoved(ActionMapEvent event) {
			XMLEditorKit.this.detachAction((EditorAction) event.getOldValue());
		}
	}

	/**
	 * Holds only the document root, whether the caret has a selection or just a dot.
	 */
	final class DocumentRootElementList extends AbstractCaretElementList {
		@Override
		protected void collectForSelection(Caret caret, List list) {
			addDocumentRoot(list);
		}

		@Override
		protected void collectForDot(Caret caret, List list) {
			addDocumentRoot(list);
		}

		@Override
		protected void listChanged(List list) {}

		private void addDocumentRoot(List list) {
			Node documentRoot = XMLEditorKit.this.getDocumentRoot();
			if (documentRoot != null) {
				list.add(documentRoot);
			}
		}
	}

	/**
	 * Collects elements for the selection list, or for the dot element alone, with restrictions
	 * applied.
	 */
	final class ElementElementList extends AbstractCaretElementList {
		@Override
		protected void collectForSelection(Caret caret, List list) {
			XMLEditorKit.this.collectElements(caret.getSelectionList(), list, false);
		}

		@Override
		protected void collectForDot(Caret caret, List list) {
			XMLEditorKit.this.collectElements(new Range[]{caret.getDotElement()}, list, false);
		}

		/**
		 * Publishes the new list, then recomputes the spanning range, which may fire its own
		 * event.
		 */
		@Override
		protected void listChanged(List list) {
			firePropertyChange(CURRENT_ELEMENTS, null, list);
			updateCurrentAncestorFragment();
		}

		// Recomputes the range spanning from the first to the last current element.
		private void updateCurrentAncestorFragment() {
			// Stays null for an empty list; any error is logged and also leaves it null. For
			// elements A, B and C the range runs from the start of A to the end of C.
			CaretRange fragment = null;
			try {
				List currentElements = XMLEditorKit.this.getCurrentElements();
				int size = currentElements.size();
				if (size > 0) {
					Range first = (Range) currentElements.get(0);
					Range last = (Range) currentElements.get(size - 1);
					if (first != null && last != null) {
						BoundaryPoint startBoundaryPoint = XMLEditorKit.this.getStartBoundaryPoint(first);
						BoundaryPoint endBoundaryPoint = XMLEditorKit.this.getEndBoundaryPoint(last);
						if (startBoundaryPoint != null && endBoundaryPoint != null) {
							fragment = new CaretRange(startBoundaryPoint, endBoundaryPoint);
						}
					}
				}
			} catch (Throwable t) {
				XMLEditorKit.this.getLog().throwable(t);
			}
			if (!GeneralUtils.isEqual(fragment, XMLEditorKit.this.currentAncestorFragment)) {
				Range oldFragment = XMLEditorKit.this.currentAncestorFragment;
				XMLEditorKit.this.currentAncestorFragment = fragment;
				firePropertyChange(CURRENT_ANCESTOR_FRAGMENT, oldFragment, fragment);
			}
		}
	}

	/**
	 * With a dot, the inline toolkit's block fragment list at the dot is the only entry.
	 */
	final class InlineLevelElementList extends AbstractCaretElementList {
		@Override
		protected void collectForDot(Caret caret, List list) {
			BlockFragmentList blockFragmentList = XMLEditorKit.this.getInlineToolkit()
					.getBlockFragmentList(caret.getDotBlock(), caret.getDot());
			if (blockFragmentList != null) {
				list.add(blockFragmentList);
			}
		}

		@Override
		protected void collectForSelection(Caret caret, List list) {
			// Selection type 1 collects from the word selection; any other type uses the selection
			// list.
			if (caret.getSelectionType() == 1) {
				XMLEditorKit.this.inlineLevelElementsIterator.collect(caret.getWordSelection(), list);
			} else {
				XMLEditorKit.this.inlineLevelElementsIterator.collect(caret.getSelectionList(), list);
			}
		}

		@Override
		protected void listChanged(List list) {}
	}

	/**
	 * Block-level elements for the dot element or the selection list, gathered by the block-level
	 * collector.
	 */
	final class BlockLevelElementList extends AbstractCaretElementList {
		@Override
		protected void collectForDot(Caret caret, List list) {
			XMLEditorKit.this.blockLevelIterator2.collect(caret.getDotElement(), list);
		}

		@Override
		protected void collectForSelection(Caret caret, List list) {
			XMLEditorKit.this.blockLevelIterator2.collect(caret.getSelectionList(), list);
		}

		@Override
		protected void listChanged(List list) {}
	}

	////////////////////////////////////
	//    Toolkit Action Subclasses   //
	////////////////////////////////////

	public static class InlineFormatAction extends InlineToolkit.TypingAction {
		public InlineFormatAction(String action, XMLEditorKit kit, String s) {
			super(action, kit, s);
		}
	}

	public static class InlineFormatToggleAction extends InlineToolkit.IndentAction {
		public InlineFormatToggleAction(String action, boolean b, XMLEditorKit kit, String s) {
			super(action, b, kit, s);
		}
	}

	public static class BlockFormatToggleAction extends BlockToolkit.NewParagraphAction {
		public BlockFormatToggleAction(String action, boolean b, XMLEditorKit kit, String s) {
			super(action, b, kit, s);
		}
	}

	public static class DeleteTabAction extends InlineToolkit.DeleteSurroundingSpacesAction {
		public DeleteTabAction(String action, boolean b, XMLEditorKit kit, String s) {
			super(action, b, kit, s);
		}
	}
	public static class DeleteNextCharacterAction extends InlineToolkit.ToggleInlineElementAction {
		public DeleteNextCharacterAction(String action, boolean b, XMLEditorKit kit, String s) {
			super(action, b, kit, s);
		}
	}
	public static class DeletePreviousCharacterAction extends InlineToolkit.PreviousInlineElementAction {
		public DeletePreviousCharacterAction(String action, boolean b, XMLEditorKit kit, String s) {
			super(action, b, kit, s);
		}
	}

	public static class DeleteNextParagraphBreakAction extends BlockToolkit.DeleteNextParagraphAction {
		public DeleteNextParagraphBreakAction(String action, boolean b, XMLEditorKit kit, String s) {
			super(action, b, kit, s);
		}
	}
	public static class DeletePreviousParagraphBreakAction extends BlockToolkit.DeletePreviousParagraphAction {
		public DeletePreviousParagraphBreakAction(String action, boolean b, XMLEditorKit kit, String s) {
			super(action, b, kit, s);
		}
	}
	public static class DeleteBlockAction extends BlockToolkit.DeleteParagraphsAction {
		public DeleteBlockAction(String action, boolean b, XMLEditorKit kit, String s) {
			super(action, b, kit, s);
		}
	}

	public static class InsertParagraphAction extends BlockToolkit.ApplyParagraphFormatAction {
		public InsertParagraphAction(String insertParagraphAction, boolean b, XMLEditorKit kit, String s, FormatValue add, FormatValue remove, boolean applySelected) {
			super(insertParagraphAction, b, kit, s, add, remove, applySelected);
		}
	}

	public static class InsertFormatParagraphAction extends BlockToolkit.AdjustParagraphFormatAction {
		public InsertFormatParagraphAction(String insertParagraphFormatAction, boolean b, XMLEditorKit kit, String s, FormatValue defaultFormat, FormatMapper formatMapper) {
			super(insertParagraphFormatAction, b, kit, s, defaultFormat, formatMapper);
		}
	}

	public static class InsertNextElementTemplateAction extends BlockToolkit.InsertElementTemplateAction {
		public InsertNextElementTemplateAction(String insertNextElementTemplateAction, boolean b, XMLEditorKit kit, String s) {
			super(insertNextElementTemplateAction, b, kit, s);
		}
	}

	public static class LeaveElementAction extends BlockToolkit.InsertEmptyBlockAction {
		public LeaveElementAction(String action, boolean b, XMLEditorKit kit, String s, int blockLevel, boolean enterAfter) {
			super(action, b, kit, s, blockLevel, enterAfter);
		}
	}

	public static class InsertListItemBreakAction extends ListToolkit.NewListItemAction {
		public InsertListItemBreakAction(String action, boolean b, XMLEditorKit kit, String s) {
			super(action, b, kit, s);
		}
	}

	/**
	 * Always passes true as the enabled flag to the comment toolkit action.
	 */
	public static class DeleteCommentAction extends CommentToolkit.RemoveCommentAction {
		public DeleteCommentAction(String action, XMLEditorKit kit, String s) {
			super(action, true, kit, s);
		}
	}

	/**
	 * The display mode is forwarded to the comment style action.
	 */
	public static class ShowCommentsAction extends CommentListStyleRange.CommentStyleAction {
		public ShowCommentsAction(String action, XMLEditorKit kit, String s, int displayMode) {
			super(action, kit, s, displayMode);
		}
	}

	/**
	 * Table selection aliases forward to the TableToolkit selection actions.
	 */
	public static class SelectTableAction extends TableToolkit.SelectTablesAction {
		public SelectTableAction(String actionId, XMLEditorKit kit, String presentationName) {
			super(actionId, kit, presentationName);
		}
	}

	public static class SelectTableCaptionAction extends TableToolkit.SelectCaptionsAction {
		public SelectTableCaptionAction(String actionId, XMLEditorKit kit, String presentationName) {
			super(actionId, kit, presentationName);
		}
	}

	public static class SelectTableRowAction extends TableToolkit.SelectRowsAction {
		public SelectTableRowAction(String actionId, XMLEditorKit kit, String presentationName) {
			super(actionId, kit, presentationName);
		}
	}

	public static class SelectTableColumnAction extends TableToolkit.SelectColumnsAction {
		public SelectTableColumnAction(String actionId, XMLEditorKit kit, String presentationName) {
			super(actionId, kit, presentationName);
		}
	}

	public static class SelectTableCellAction extends TableToolkit.SelectCellsAction {
		public SelectTableCellAction(String actionId, XMLEditorKit kit, String presentationName) {
			super(actionId, kit, presentationName);
		}
	}
}
