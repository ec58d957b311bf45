/*
 * Central editor kit that connects an editor component to a pool of editing actions keyed by id.
 * It also holds toolkits for inline, block, container, list, table, root-block and comment
 * handling, plus helpers that read computed CSS to decide what may be edited or inserted.
 * setComponent wires the actions, the transfer handlers, a log binding and a document listener
 * into a component; that listener then calls setDocumentInternal when the component loads or
 * unloads a document, which notifies every pooled action and fires property changes. Return,
 * Backspace, Delete, Tab and Shift-Tab actions only run handler lists that the constructor fills
 * in a fixed order. Caret-driven element lists gather the inline, block, root and current elements
 * that the format lists and the current-element properties are built from.
 */
package com.dallator.edf;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.edf.action.ActionObserver;
import com.dallator.edf.action.ActionPerformedEvent;
import com.dallator.edf.action.BooleanPropertyAction;
import com.dallator.edf.action.EditorAction;
import com.dallator.edf.action.ElementEditabilityRequirement;
import com.dallator.edf.action.ElementListRequirement;
import com.dallator.edf.action.FloatPropertyAction;
import com.dallator.edf.action.Handler;
import com.dallator.edf.action.HandlerList;
import com.dallator.edf.action.IntPropertyAction;
import com.dallator.edf.action.StyleFormatAction;
import com.dallator.edf.action.ToggleFormatAction;
import com.dallator.edf.autocorrect.trigger.WordFinishedTrigger;
import com.dallator.edf.block.BlockConfig;
import com.dallator.edf.block.BlockElement;
import com.dallator.edf.block.BlockFormattingFinalizationHandler;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.block.LockableBlock;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.changes.ChangeFinalizationHandler;
import com.dallator.edf.changes.ChangeToolkit;
import com.dallator.edf.comments.CommentList;
import com.dallator.edf.comments.CommentListStyleRange;
import com.dallator.edf.comments.CommentToolkit;
import com.dallator.edf.container.ContainerConfig;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.editop.CaretFormatProvider;
import com.dallator.edf.editop.CloneRule;
import com.dallator.edf.editop.DefaultFormatOperation;
import com.dallator.edf.editop.DeleteEdit;
import com.dallator.edf.editop.DeletionFinalizationHandler;
import com.dallator.edf.editop.DocumentRootFormatProvider;
import com.dallator.edf.editop.EditabilityMask;
import com.dallator.edf.editop.ElementCollector;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.ElementResizeManager;
import com.dallator.edf.editop.InsertEdit;
import com.dallator.edf.editop.InsertionFinalizationHandler;
import com.dallator.edf.editop.LevelElementCollector;
import com.dallator.edf.editop.ReplaceEdit;
import com.dallator.edf.editop.RestrictionInfo;
import com.dallator.edf.editop.RootElementFilter;
import com.dallator.edf.editop.RootFormatOperation;
import com.dallator.edf.format.FormatList;
import com.dallator.edf.format.FormatProvider;
import com.dallator.edf.format.FormatRule;
import com.dallator.edf.format.FormatToolkit;
import com.dallator.edf.format.IdFormat;
import com.dallator.edf.format.IdFormatDescriptor;
import com.dallator.edf.inline.InlineConfig;
import com.dallator.edf.inline.InlineFormattingFinalizationHandler;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListConfig;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.presentation.ContentPresenter;
import com.dallator.edf.references.ReferenceToolkit;
import com.dallator.edf.regions.RegionToolkit;
import com.dallator.edf.resources.ResourceAnchor;
import com.dallator.edf.rootblock.RootBlockFormattingRule;
import com.dallator.edf.rootblock.RootBlockToolkit;
import com.dallator.edf.shapes.ShapeToolkit;
import com.dallator.edf.styletemplates.StyleTemplateManager;
import com.dallator.edf.tables.TableConfig;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.edf.text.TextToolkit;
import com.dallator.edf.transfer.DefaultExportHandler;
import com.dallator.edf.transfer.DefaultImportHandler;
import com.dallator.edf.transfer.EditorTransferHandler;
import com.dallator.edf.transfer.ExportFlavor;
import com.dallator.edf.transfer.ExportHandler;
import com.dallator.edf.transfer.ImportFlavor;
import com.dallator.edf.transfer.ImportHandler;
import com.dallator.security.SecurityContext;
import com.dallator.util.CursorFactory;
import com.dallator.util.EntryIterator;
import com.dallator.util.ListenerList;
import com.dallator.util.Log;
import com.dallator.util.ObjectUtils;
import com.dallator.util.StringUtil;
import com.dallator.util.action.ActionPool;
import com.dallator.util.action.PoolEvent;
import com.dallator.util.action.PoolListener;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.PropertyBinding;
import com.dallator.util.dom.ElementRange;
import com.dallator.util.dom.NodePath;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.dom.RangePoint;
import com.dallator.util.dom.RangeUtils;
import com.dallator.util.elements.replaced.ReplacedElementFactory;
import com.dallator.util.swing.ColorResources;
import com.dallator.xml.core.model.dom.PSVIDOMImplementationImplExt;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;
import com.dallator.xml.core.model.styled.StyledDocument;
import com.dallator.xml.core.view.comments.CommentConfig;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.GeneratedContentUtil;
import com.dallator.xml.core.view.css.extensions.replaced.ReplacedElementExtension;
import com.dallator.xml.replacedElements.ReplacedElement;
import com.dallator.xml.serialize.XMLSerializer;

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
import org.w3c.dom.css.CSSValue;
import org.w3c.dom.ranges.Range;

public class XMLEditorKit extends BeanObject {

    /**
     * External-form URL string of the context-action stylesheet stored beside ResourceAnchor. It
     * is looked up once when the class initializes and shared by every kit instance.
     */
    public static final String CONTEXT_ACTION_CSS = SecurityContext.trusted().getResource(ResourceAnchor.class, "contextActionXml.css").toExternalForm();

    /**
     * Property names used with firePropertyChange. setMarkupLanguageConfig, setComponent, setCaret
     * and setDocumentInternal fire these only after their ObjectUtils.equals check finds a real
     * change.
     */
    public static final String MARKUP_LANGUAGE_CONFIG_PROPERTY = "markupLanguageConfig";
    public static final String COMPONENT_PROPERTY = "component";
    public static final String CARET_PROPERTY = "caret";
    public static final String DOCUMENT_PROPERTY = "document";

    /**
     * A null component. deinstall passes it to setComponent, which then detaches actions, transfer
     * handlers, the log binding and the document listener from the previous component and stores
     * null.
     */
    public static final EditorComponent EMPTY_COMPONENT = null;

    /**
     * Fired by ElementElementList.listChanged with null as the old value each time the
     * caret-driven element list is rebuilt. The ancestor-fragment property is fired from the same
     * place, but only when the newly computed range differs by equals from the stored one.
     */
    public static final String CURRENT_ELEMENTS_PROPERTY = "currentElements";
    public static final String CURRENT_ANCESTOR_FRAGMENT_PROPERTY = "currentAncestorFragment";

    public static final String RO_ID_SUFFIX = "-ro-id";

    // movement
    public static final String MOVE_UP = "move-up";
    /**
     * Movement action ids. The constructor registers one action under each of these strings in the
     * action pool, and invokeAction and getAction find actions by the same strings, so changing a
     * constant changes the lookup key.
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
    
    // selection
    public static final String SELECT_UP = "select-up";
    /**
     * Selection action ids, each registered in the constructor. The table ids map to TableToolkit
     * selection actions, and the list ids map to SelectListAction and SelectListItemAction defined
     * further down.
     */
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

    // scrolling
    public static final String SCROLL_UP = "scroll-up";
    /**
     * Scroll ids. Their actions move the component by one unit through its scroll methods and do
     * not touch the caret.
     */
    public static final String SCROLL_DOWN = "scroll-down";
    public static final String SCROLL_LEFT = "scroll-left";
    public static final String SCROLL_RIGHT = "scroll-right";

    // typing
    public static final String RETURN_KEY = "return-key";
    /**
     * Typing and editing ids. RETURN_KEY, DELETE_BACKWARD, DELETE_FORWARD, TAB_KEY and
     * SHIFT_TAB_KEY map to actions that only run a handler list. DELETE_SELECTION and
     * DELETE_SELECTION_SPECIAL are the ids that the selection handlers invoke by name.
     */
    public static final String DELETE_FORWARD = "delete-forward";
    public static final String DELETE_BACKWARD = "delete-backward";
    public static final String DEFAULT_KEY_TYPED = "default-key-typed";
    public static final String TAB_KEY = "tab-key";
    public static final String SHIFT_TAB_KEY = "shift-tab-key";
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

    // edit
    public static final String CUT = "cut";
    /**
     * Clipboard ids whose actions forward to the component's cut, copy and paste methods.
     */
    public static final String COPY = "copy";
    public static final String PASTE = "paste";

    // actions
    public static final String TOGGLE_GRAPHIC_ANTIALIASING = "toggle-graphic-antialiasing";
    /**
     * Rendering toggles. Each id maps to a BooleanPropertyAction constructed with a property name
     * such as textAntialiasing and a default value.
     */
    public static final String TOGGLE_TEXT_ANTIALIASING = "toggle-text-antialiasing";
    public static final String TOGGLE_IMAGE_ANTIALIASING = "toggle-image-antialiasing";
    public static final String TOGGLE_FRACTIONAL_METRICS = "toggle-fractional-metrics";
    public static final String EDIT_ELEMENT_EXTENSION = "edit-element-extension";

    // zoom
    public static final String ZOOM = "zoom";
    /**
     * Zoom ids. ZOOM is the editable value action, the numbered ids are presets from 0.1 to 5.0,
     * and the zoom-mode ids are option actions with integer presets 0 to 3.
     */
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
    public static final String ZOOM_MODE = "zoom-mode";
    public static final String ZOOM_MODE_USER_DEFINED = "zoom-mode-user-defined";
    public static final String ZOOM_MODE_WINDOW_WIDTH = "zoom-mode-window-width";
    public static final String ZOOM_MODE_WINDOW_HEIGHT = "zoom-mode-window-height";
    public static final String ZOOM_MODE_WINDOW_CONTAIN = "zoom-mode-window-contain";

    // text size
    public static final String TEXT_SIZE = "text-size";
    /**
     * Text size ids: presets 1.4, 1.0 and 0.75 for large, normal and small, plus computed increase
     * and decrease actions.
     */
    public static final String TEXT_SIZE_LARGE = "text-size-large";
    public static final String TEXT_SIZE_NORMAL = "text-size-normal";
    public static final String TEXT_SIZE_SMALL = "text-size-small";
    public static final String INCREASE_TEXT_SIZE = "increase-text-size";
    public static final String DECREASE_TEXT_SIZE = "decrease-text-size";

    // page
    public static final String PAGE_MODE = "page-mode";
    /**
     * Page ids that work on the pageMode and pageIndex properties. First, last, next and previous
     * compute their target index from the page count.
     */
    public static final String PAGE_MODE_CONTINUOUS = "page-mode-continuous";
    public static final String PAGE_MODE_SINGLE_SIDED = "page-mode-single-sided";
    public static final String PAGE_MODE_DOUBLE_SIDED = "page-mode-double-sided";
    public static final String PAGE_INDEX = "page-index";
    public static final String PAGE_INDEX_FIRST = "page-index-first";
    public static final String PAGE_INDEX_LAST = "page-index-last";
    public static final String INCREASE_PAGE_INDEX = "increase-page-index";
    public static final String DECREASE_PAGE_INDEX = "decrease-page-index";

    // refresh
    public static final String REFRESH_ALL = "refresh-all";
    /**
     * Refresh ids. Each maps to a RefreshAction carrying mode 0 through 4 in the order listed, and
     * an action command string may override that mode at run time.
     */
    public static final String REFRESH_BOXES = "refresh-boxes";
    public static final String REFRESH_STYLE = "refresh-style";
    public static final String REFRESH_LAYOUT = "refresh-layout";
    public static final String REFRESH_POSITION = "refresh-position";

    // markers
    public static final String TOGGLE_SHOW_MARKS = "toggle-show-marks";
    /**
     * Visual aid toggles for marks, table grid and container grid, each a BooleanPropertyAction
     * with its own property name.
     */
    public static final String TOGGLE_SHOW_TABLE_GRID = "toggle-show-table-grid";
    public static final String TOGGLE_SHOW_CONTAINER_GRID = "toggle-show-container-grid";

    // spellcheck
    public static final String TOGGLE_AUTO_SPELLCHECK = "toggle-auto-spellcheck";
    /**
     * TOGGLE_AUTO_SPELLCHECK maps to AutoSpellCheckAction, which stays disabled until a spell
     * check engine and a document are both present.
     */
    public static final String SET_SPELLCHECK_LANGUAGE = "set-spellcheck-language";

    // comments
    public static final String REMOVE_COMMENT = "remove-comment";
    /**
     * Comment ids. The show-comments ids map to CommentStyleAction instances with styles 1, 2 and
     * 3, in the order listed.
     */
    public static final String REMOVE_ALL_COMMENTS = "remove-all-comments";
    public static final String SHOW_COMMENTS_DISABLED = "show-comments-disabled";
    public static final String SHOW_COMMENTS_INLINE = "show-comments-inline";
    public static final String SHOW_COMMENTS_BUBBLES = "show-comments-bubbles";

    // cursors
    private final static Cursor selectTopCursor = loadCursor("selectTopCursor.gif", 7, 17, "selectTopCursor");
    /**
     * Class-wide cursors loaded from GIF resources beside ResourceAnchor with the given hotspot x
     * and y. loadCursor prints an IOException and returns null, so any of them may be null. The
     * constructor copies them into per-instance fields, which setters can later replace.
     */
    private final static Cursor selectBottomCursor = loadCursor("selectBottomCursor.gif", 7, 0, "selectBottomCursor");
    private final static Cursor selectLeftCursor = loadCursor("selectLeftCursor.gif", 17, 7, "selectLeftCursor");
    private final static Cursor selectRightCursor = loadCursor("selectRightCursor.gif", 0, 7, "selectRightCursor");
    private final static Cursor resizeWidthCursor = loadCursor("resizeWidthCursor.gif", 11, 5, "resizeWidthCursor");
    private final static Cursor resizeHeightCursor = loadCursor("resizeHeightCursor.gif", 5, 11, "resizeHeightCursor");

    /**
     * Line separator pattern. The two-character alternative is tried first, so a CRLF pair counts
     * as one break: "a\r\nb" splits into "a" and "b" rather than leaving an empty piece between
     * the carriage return and the line feed.
     */
    private final static Pattern newLinePattern = Pattern.compile("\r\n|\r|\n");
    
    /**
     * Kit log. While a component is installed, componentLogBinding ties its logger property to the
     * logger of the component's log.
     */
    private Log log = new Log();
    /**
     * Created in setComponent for each non-null component and unbound before the component is
     * replaced. It is therefore non-null exactly while component is non-null.
     */
    private PropertyBinding componentLogBinding;
    /**
     * Holds every action by id. The ActionPoolListener added in the constructor attaches and
     * detaches actions as entries are added, replaced or removed.
     */
    private ActionPool actionPool = new ActionPool();
    /**
     * Created on the first addActionObserver call. It stays null while nobody observes, and the
     * fire methods then skip notification entirely.
     */
    private ListenerList actionObservers;
    /**
     * Guard set while observers are being notified. A nested filterActionEvent or
     * firePerformedEvent during a notification throws a RuntimeException instead of notifying
     * again.
     */
    private boolean notifyingEvents;

    /**
     * Shared iterators, given this kit in the constructor. The getters return these instances
     * rather than new ones, and isUsableBlock and isRootElement use blockLevelIterator directly.
     */
    private final EditableElementIterator editableElementIterator = new EditableElementIterator();
    private final BlockLevelIterator blockLevelIterator = new BlockLevelIterator();

    /**
     * Created on first access by getIdManager. applyCloneRules forces that creation whenever a
     * node is cloned.
     */
    private IdManager idManager;
    /**
     * Created on first access by getWordFinishedTrigger.
     */
    private WordFinishedTrigger wordFinishedTrigger;

    /**
     * Clone rules in insertion order, created by the first addCloneRule. applyCloneRules runs them
     * in this order on every node passed to it, including the clones made by cloneParagraph,
     * wrapWithAncestorClones and createListItemBreak.
     */
    private ArrayList cloneRules;

    /**
     * Created on first access by getElementResizeManager.
     */
    private ElementResizeManager elementResizeManager;

    /**
     * Starts as a default MarkupLanguageConfig. The paragraph, inline, line break and document
     * root names used by the factory and test methods below all come from it.
     */
    private MarkupLanguageConfig markupLanguageConfig = new MarkupLanguageConfig();
    /**
     * Created by the first addDocumentRootFormat, with documentRoots as its element list and a
     * DocumentRootFormatProvider. It stays null while no root format is registered.
     */
    private FormatList documentRootFormatList;
    /**
     * Caret element list that yields the document root, when there is one, for both a dot and a
     * selection.
     */
    private DocumentRootElementList documentRoots = new DocumentRootElementList();

    /**
     * Backs collectElements, which ElementElementList uses to gather the current elements at the
     * caret.
     */
    private ElementCollector collectElementsHelper;

    public Log getLog() {
        return log;
    }

    // CHANGE TOOLKIT
    private ChangeToolkit changeToolkit;

    // INLINE LEVEL (TEXT)
    // the following are for inline level Elements only
    final LevelElementCollector inlineLevelElementsIterator;
    /**
     * Inline level. inlineLevelElements asks the inline-only inlineLevelElementsIterator for the
     * elements at the caret, and inlineLevelFormatList reads the formats of those elements through
     * inlineLevelFormatProvider. The constructor does the wiring.
     */
    final InlineLevelElementList inlineLevelElements = new InlineLevelElementList();
    final CaretFormatProvider inlineLevelFormatProvider;
    final FormatList inlineLevelFormatList = new FormatList();

    // BLOCK LEVEL (PARAGRAPH)
    final LevelElementCollector blockLevelIterator2;
    /**
     * Block-level counterpart. blockLevelElements collects through blockLevelIterator2, which is
     * not restricted to inline elements, and feeds blockLevelFormatList.
     */
    final BlockLevelElementList blockLevelElements = new BlockLevelElementList();
    final CaretFormatProvider blockLevelFormatProvider;
    final FormatList blockLevelFormatList = new FormatList();

    /**
     * Current elements at the caret. Its listChanged fires CURRENT_ELEMENTS_PROPERTY and
     * recomputes currentAncestorFragment.
     */
    private ElementElementList elementList = new ElementElementList();
    /**
     * Range from the start of the first current element to the end of the last one. It is null
     * when there are no current elements or computing the range threw.
     */
    private Range currentAncestorFragment;

    /**
     * Created on first access by getBreadCrumbModel.
     */
    private BreadCrumbModel breadCrumbModel;

    // TOOLKITS
    private final FormatToolkit formatToolkit = new FormatToolkit(this);
    /**
     * Toolkits receive this kit from field initializers, which run before the constructor body. A
     * toolkit constructor therefore sees a kit whose iterators, format lists and actions are not
     * yet set up.
     */
    private final InlineToolkit inlineToolkit = new InlineToolkit(this);
    private final BlockToolkit blockToolkit = new BlockToolkit(this);
    private final ContainerToolkit containerToolkit = new ContainerToolkit(this);
    private final ListToolkit listToolkit = new ListToolkit(this);
    private final TableToolkit tableToolkit = new TableToolkit(this);
    private final RootBlockToolkit rootBlockToolkit = new RootBlockToolkit(this);
    private final CommentToolkit commentToolkit = new CommentToolkit(this);
    private final StyleTemplateManager styleTemplateManager = new StyleTemplateManager(this);
    private final ReferenceToolkit referenceToolkit = new ReferenceToolkit(this);
    private final RegionToolkit regionToolkit = new RegionToolkit(this);
    private final ShapeToolkit shapeToolkit = new ShapeToolkit(this);
    private final TextToolkit textToolkit = new TextToolkit(this);
    private final DocumentStatisticsToolkit documentStatisticsToolkit = new DocumentStatisticsToolkit(this);

    /**
     * Element list for editable replaced element extensions at the caret.
     * EditElementExtensionAction binds its requirement to it through the
     * editableElementExtensionElementList property.
     */
    private EditableElementExtensionElementList editableElementExtensionList = new EditableElementExtensionElementList(this);

    /**
     * Installed component. It is set only through setComponent, which keeps actions, transfer
     * handlers and listeners consistent with it.
     */
    private EditorComponent component;
    /**
     * Current caret. The kit only stores it and fires CARET_PROPERTY; actions and handlers read it
     * through the kit.
     */
    private Caret caret;
    /**
     * Listener registered on the installed component. setComponent creates and removes it together
     * with the component.
     */
    private DocumentListener documentListener;
    /**
     * Document taken from the component's styled document on load and cleared on unload, in both
     * cases through setDocumentInternal.
     */
    private PSVIDocumentImplExt document;
    /**
     * Styled document that matches document. While it is null, the computed-style, restriction and
     * context lookups return null or false.
     */
    private StyledDocument styledDocument;
    
    /**
     * Handlers pushed into the component's transfer handler when that handler is an
     * EditorTransferHandler, both on install and whenever the handlers are replaced.
     */
    private ImportHandler importHandler;
    private ExportHandler exportHandler;

    /**
     * Only stored and returned here; nothing in this class reads it otherwise.
     */
    private LocalizationManager localizationManager;

    /**
     * Id of the action used for editing element extensions. It defaults to EDIT_ELEMENT_EXTENSION
     * and is only stored and returned here.
     */
    private String defaultEditElementExtensionAction = EDIT_ELEMENT_EXTENSION;

    // handlers
    private HandlerList returnHandlerList = new HandlerList();
    /**
     * Key handler lists, filled in the constructor. The return list, this one, deleteHandlerList,
     * tabHandlerList and shiftTabHandlerList are what ReturnKeyAction, BackspaceAction,
     * DeleteForwardAction, TabKeyAction and ShiftTabKeyAction invoke.
     */
    private HandlerList backspaceHandlerList = new HandlerList();
    private HandlerList deleteHandlerList = new HandlerList();
    private HandlerList tabHandlerList = new HandlerList();
    private HandlerList shiftTabHandlerList = new HandlerList();

    /**
     * The indent lists start empty. The kit adds no handlers to them and only exposes them through
     * getters.
     */
    private HandlerList increaseIndentList = new HandlerList();
    private HandlerList decreaseIndentList = new HandlerList();

    /**
     * Single handler instances. Each is added to one key list in the constructor and also returned
     * by a getter, so callers get the same object that sits in the list.
     */
    private Handler deleteSelectionHandler = new DeleteSelectionHandler();
    private Handler deleteSelectionSpecialHandler = new DeleteSelectionSpecialHandler();
    private Handler deleteTabHandler = new InlineToolkit.DeleteTabCondition(this);
    private Handler deleteNextCharacterHandler = new InlineToolkit.DeleteNextCharacterCondition(this);
    private Handler deletePreviousCharacterHandler = new InlineToolkit.DeletePreviousCharacterCondition(this);
    private Handler deleteNextParagraphBreakHandler = new BlockToolkit.DeleteNextParagraphBreakCondition(this);
    private Handler deletePreviousParagraphBreakHandler = new BlockToolkit.DeletePreviousParagraphBreakCondition(this);

    /**
     * Insert handlers. The container and table ones are added to returnHandlerList ahead of list
     * item break, next element template and paragraph break.
     */
    private Handler insertTabHandler = new InlineToolkit.InsertTabCondition(this);
    private Handler insertParagraphBreakHandler = new BlockToolkit.ParagraphBreakCondition(this);
    private Handler insertListItemBreakHandler = new ListToolkit.ListItemBreakCondition(this);
    private Handler insertNextElementTemplateHandler = new BlockToolkit.NextElementTemplateCondition(this);
    private Handler insertParagraphBeforeContainerHandler = new ContainerToolkit.ParagraphBeforeContainerCondition(this);
    private Handler insertParagraphAfterContainerHandler = new ContainerToolkit.ParagraphAfterContainerCondition(this);
    private Handler insertParagraphBeforeTableHandler = new TableToolkit.LeaveTableBeforeAction(this);
    private Handler insertParagraphAfterTableHandler = new TableToolkit.LeaveTableAfterAction(this);

    /**
     * Table handlers, added ahead of the plain tab handlers. Tab holds insertRowAfter and
     * moveNextTableCell before insertTab, and shift-tab holds insertRowBefore and
     * movePreviousTableCell before deleteTab.
     */
    private Handler insertRowBeforeHandler = new TableToolkit.InsertRowBeforeAction(this);
    private Handler insertRowAfterHandler = new TableToolkit.InsertRowAfterAction(this);
    private Handler moveNextTableCellHandler = new TableToolkit.NextCellAction(this);
    private Handler movePreviousTableCellHandler = new TableToolkit.PreviousCellAction(this);

    // cursors
    private Cursor defaultCursor;
    /**
     * Per-instance table cursors, copied from the class-wide cursors in the constructor.
     * defaultCursor has no initial value and stays null until setDefaultCursor is called.
     */
    private Cursor tableSelectionTopCursor;
    private Cursor tableSelectionBottomCursor;
    private Cursor tableSelectionLeftCursor;
    private Cursor tableSelectionRightCursor;
    private Cursor tableResizeWidthCursor;
    private Cursor tableResizeHeightCursor;

    /**
     * The pool listener is added before any putAction, so every action registered below passes
     * through ActionPoolListener.entryAdded and attachAction. Without a component attachAction
     * does nothing, and setComponent attaches all pooled actions later. Iterators, element lists,
     * format lists, finalization handlers, cursors and transfer handlers are all set up before the
     * actions are registered.
     */
    public XMLEditorKit() {
        // register (and listen for) actions
        actionPool.addPoolListener(new ActionPoolListener());

        // init iterators
        editableElementIterator.setEditorKit(this);
        // The iterators, the root list, the collector and the current-element list all need the
        // kit reference before any caret activity queries them.
        blockLevelIterator.setEditorKit(this);
        // init document roots extension
        documentRoots.setEditorKit(this);
        collectElementsHelper = new ElementCollector(this);
        elementList.setEditorKit(this);

        // init format
        inlineLevelElementsIterator = new LevelElementCollector(this);
        // Being inline-only distinguishes this collector from blockLevelIterator2, which is
        // created the same way but left unrestricted.
        inlineLevelElementsIterator.setInlineOnly(true);
        inlineLevelElements.setEditorKit(this);
        inlineLevelFormatProvider = new CaretFormatProvider(this);
        // Each format list pairs an element list with its own CaretFormatProvider, so inline and
        // block formats are looked up independently.
        inlineLevelFormatList.setElementList(inlineLevelElements);
        inlineLevelFormatList.setFormatProvider(inlineLevelFormatProvider);

        blockLevelIterator2 = new LevelElementCollector(this);
        blockLevelElements.setEditorKit(this);
        blockLevelFormatProvider = new CaretFormatProvider(this);
        blockLevelFormatList.setElementList(blockLevelElements);
        blockLevelFormatList.setFormatProvider(blockLevelFormatProvider);

        // register standard change finalization handlers
        ChangeToolkit changeToolkit = getChangeToolkit();
        // Finalization handlers are stored in the change toolkit under fixed string keys.
        // getChangeToolkit creates that toolkit during construction, so the field is never null
        // afterwards.
        changeToolkit.putFinalizationHandler("ro-edf-insertion", new InsertionFinalizationHandler());
        changeToolkit.putFinalizationHandler("ro-edf-deletion", new DeletionFinalizationHandler());
        changeToolkit.putFinalizationHandler("ro-edf-inline-formatting", new InlineFormattingFinalizationHandler());
        changeToolkit.putFinalizationHandler("ro-edf-block-formatting", new BlockFormattingFinalizationHandler());
        changeToolkit.putFinalizationHandler("ro-edf-change", new ChangeFinalizationHandler());

        // Copies the class-wide cursors so that the public setters change the cursors of this kit
        // only. A cursor that failed to load is copied as null.
        tableSelectionTopCursor = topCursor();
        tableSelectionBottomCursor = bottomCursor();
        tableSelectionLeftCursor = leftCursor();
        tableSelectionRightCursor = rightCursor();
        tableResizeWidthCursor = widthResizeCursor();
        tableResizeHeightCursor = heightResizeCursor();

        // transfer
        setImportHandler(createImportHandler());
        // This handler and the import handler set just above come from overridable factory hooks
        // called in this constructor, so a subclass override runs before the subclass's own field
        // initializers. No component exists yet, so the setters only store the handlers.
        setExportHandler(createExportHandler());

        // register action ids
        putAction(new MoveUpAction(MOVE_UP, this, "Move Up"));
        // Movement actions. Each is built with its id constant, this kit and a display name, and
        // putAction keys it by that id.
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

        // Selection actions. The table selections come from TableToolkit; the rest are nested
        // classes below that call the caret.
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
        putAction(new TableToolkit.SelectCaptionElementsAction(SELECT_TABLE_CAPTION, this, "Select Table Caption"));
        putAction(new SelectAllAction(SELECT_ALL, this, "Select All"));

        // Scroll actions, each calling a unit scroll method on the component.
        putAction(new ScrollUpAction(SCROLL_UP, this, "Scroll Up"));
        putAction(new ScrollDownAction(SCROLL_DOWN, this, "Scroll Down"));
        putAction(new ScrollLeftAction(SCROLL_LEFT, this, "Scroll Left"));
        putAction(new ScrollRightAction(SCROLL_RIGHT, this, "Scroll Right"));

        // Default key typing is handled by an InlineToolkit action registered under
        // DEFAULT_KEY_TYPED.
        putAction(new InlineToolkit.TypingAction(DEFAULT_KEY_TYPED, this, "Key Typed"));

        // The five key actions from here on only run their handler list, so what they do depends
        // on the handlers placed in those lists further down.
        putAction(new ReturnKeyAction(RETURN_KEY, this, "Return"));
        putAction(new BackspaceAction(DELETE_BACKWARD, this, "Backspace"));
        putAction(new DeleteForwardAction(DELETE_FORWARD, this, "Delete"));
        putAction(new TabKeyAction(TAB_KEY, true, this, "Tab"));
        putAction(new ShiftTabKeyAction(SHIFT_TAB_KEY, true, this, "Shift Tab"));
        // Both delete-selection actions set preserveContent. The special variant also sets
        // tabsOnly, which makes DeleteSelectionAction apply filter 3 and deletion type 1 instead
        // of type 2.
        putAction(new DeleteSelectionAction(DELETE_SELECTION, true, this, "Delete Selection", false, true));
        putAction(new DeleteSelectionAction(DELETE_SELECTION_SPECIAL, true, this, "Delete Selection Special", true, true));
        putAction(new InlineToolkit.DeleteSpacesAction(DELETE_TAB, true, this, "Delete Tab"));
        putAction(new InlineToolkit.DeleteNextCharacterAction(DELETE_NEXT_CHARACTER, true, this, "Delete Next Character"));
        putAction(new InlineToolkit.DeletePreviousCharacterAction(DELETE_PREVIOUS_CHARACTER, true, this, "Delete Previous Character"));
        putAction(new BlockToolkit.DeleteBlockForwardAction(DELETE_NEXT_PARAGRAPH_BREAK, true, this, "Delete Next Paragraph Break"));
        putAction(new BlockToolkit.DeleteBlockBackwardAction(DELETE_PREVIOUS_PARAGRAPH_BREAK, true, this, "Delete Previous Paragraph Break"));
        putAction((new BlockToolkit.ClearParagraphsAction(DELETE_BLOCK, true, this, "Delete Block")));
        // Both word deletions use InlineToolkit.SelectWordAction and differ only in the final
        // boolean: false for next and true for previous.
        putAction(new InlineToolkit.SelectWordAction(DELETE_NEXT_WORD, true, this, "Delete Next Word", false));
        putAction(new InlineToolkit.SelectWordAction(DELETE_PREVIOUS_WORD, true, this, "Delete Previous Word", true));
        putAction(new InlineToolkit.IndentAction(INSERT_TAB, true, this, "Insert Tab"));
        // Paragraph break, list item break and template insertion come from their toolkits and are
        // also reachable through the return handlers.
        putAction(new BlockToolkit.NewParagraphAction(INSERT_PARAGRAPH_BREAK, true, this, "Insert Paragraph Break"));
        putAction(new ListToolkit.ListItemBreakAction(INSERT_LIST_ITEM_BREAK, true, this, "Insert List Item Break"));
        putAction(new BlockToolkit.PasteNextElementTemplateAction(INSERT_NEXT_ELEMENT_TEMPLATE, true, this, "Insert Next Element Template"));

        // ParagraphBoundaryAction takes a boundary type and an after flag. The ids pair type 4
        // with leave-element, 0 with block, 1 with container, 2 with list and 3 with table, with
        // false for before and true for after.
        putAction(new BlockToolkit.ParagraphBoundaryAction(LEAVE_ELEMENT_BEFORE, true, this, "Leave Element Before", 4, false));
        putAction(new BlockToolkit.ParagraphBoundaryAction(LEAVE_ELEMENT_AFTER, true, this, "Leave Element After", 4, true));

        putAction(new BlockToolkit.ParagraphBoundaryAction(INSERT_PARAGRAPH_BEFORE_BLOCK, true, this, "Insert Paragraph Before Block", 0, false));
        putAction(new BlockToolkit.ParagraphBoundaryAction(INSERT_PARAGRAPH_AFTER_BLOCK, true, this, "Insert Paragraph After Block", 0, true));
        putAction(new BlockToolkit.ParagraphBoundaryAction(INSERT_PARAGRAPH_BEFORE_CONTAINER, true, this, "Insert Paragraph Before Container", 1, false));
        putAction(new BlockToolkit.ParagraphBoundaryAction(INSERT_PARAGRAPH_AFTER_CONTAINER, true, this, "Insert Paragraph After Container", 1, true));
        putAction(new BlockToolkit.ParagraphBoundaryAction(INSERT_PARAGRAPH_BEFORE_LIST, true, this, "Insert Paragraph Before List", 2, false));
        putAction(new BlockToolkit.ParagraphBoundaryAction(INSERT_PARAGRAPH_AFTER_LIST, true, this, "Insert Paragraph After List", 2, true));
        putAction(new BlockToolkit.ParagraphBoundaryAction(INSERT_PARAGRAPH_BEFORE_TABLE, true, this, "Insert Paragraph Before Table", 3, false));
        putAction(new BlockToolkit.ParagraphBoundaryAction(INSERT_PARAGRAPH_AFTER_TABLE, true, this, "Insert Paragraph After Table", 3, true));

        // Clipboard actions that forward to the component.
        putAction(new CutAction(CUT, this, "Cut"));
        putAction(new CopyAction(COPY, this, "Copy"));
        putAction(new PasteAction(PASTE, this, "Paste"));

        // actions
        putAction(new GraphicAntialiasingAction(TOGGLE_GRAPHIC_ANTIALIASING, this, "Graphic Antialiasing"));
        // Rendering and marker toggles bound by property name.
        putAction(new TextAntialiasingAction(TOGGLE_TEXT_ANTIALIASING, this, "Text Antialiasing"));
        putAction(new ImageAntialiasingAction(TOGGLE_IMAGE_ANTIALIASING, this, "Image Antialiasing"));
        putAction(new FractionalMetricsAction(TOGGLE_FRACTIONAL_METRICS, this, "Fractional Metrics"));
        putAction(new ShowMarkersAction(TOGGLE_SHOW_MARKS, this, "Show Markers"));
        putAction(new ShowTableGridAction(TOGGLE_SHOW_TABLE_GRID, this, "Show Table Grid"));
        putAction(new ShowContainerGridAction(TOGGLE_SHOW_CONTAINER_GRID, this, "Show Container Grid"));

        // zoom
        putAction(new ZoomAction(ZOOM, false, this, "Zoom"));
        // Zoom presets from 10% to 500%. Each stores its factor as the preset value for the zoom
        // property, so 1.25f is the 125% entry.
        putAction(new ZoomPresetAction(ZOOM_10, this, "10%", 0.1f));
        putAction(new ZoomPresetAction(ZOOM_25, this, "25%", 0.25f));
        putAction(new ZoomPresetAction(ZOOM_50, this, "50%", 0.50f));
        putAction(new ZoomPresetAction(ZOOM_75, this, "75%", 0.75f));
        putAction(new ZoomPresetAction(ZOOM_100, this, "100%", 1f));
        putAction(new ZoomPresetAction(ZOOM_125, this, "125%", 1.25f));
        putAction(new ZoomPresetAction(ZOOM_150, this, "150%", 1.50f));
        putAction(new ZoomPresetAction(ZOOM_175, this, "175%", 1.75f));
        putAction(new ZoomPresetAction(ZOOM_200, this, "200%", 2f));
        putAction(new ZoomPresetAction(ZOOM_300, this, "300%", 3f));
        putAction(new ZoomPresetAction(ZOOM_400, this, "400%", 4f));
        putAction(new ZoomPresetAction(ZOOM_500, this, "500%", 5f));
        // Increase and decrease zoom compute their target from the component rather than from a
        // preset.
        putAction(new IncreaseZoomAction(INCREASE_ZOOM, this, "Increase"));
        putAction(new DecreaseZoomAction(DECREASE_ZOOM, this, "Decrease"));
        putAction(new ZoomModeAction(ZOOM_MODE, this, "Zoom Mode"));
        // Zoom mode options store presets 0 to 3 for the zoomMode property, in the order user
        // defined, window width, window height, window contain.
        putAction(new ZoomModeOptionAction(ZOOM_MODE_USER_DEFINED, this, "User Defined", 0));
        putAction(new ZoomModeOptionAction(ZOOM_MODE_WINDOW_WIDTH, this, "Window Width", 1));
        putAction(new ZoomModeOptionAction(ZOOM_MODE_WINDOW_HEIGHT, this, "Window Height", 2));
        putAction(new ZoomModeOptionAction(ZOOM_MODE_WINDOW_CONTAIN, this, "Window Contain", 3));

        // text size
        putAction(new TextSizeAction(TEXT_SIZE, false, this, "Text Size"));
        // Text size presets for the textSize property: 1.4 large, 1.0 normal, 0.75 small.
        putAction(new TextSizePresetAction(TEXT_SIZE_LARGE, this, "Large", 1.4f));
        putAction(new TextSizePresetAction(TEXT_SIZE_NORMAL, this, "Normal", 1.0f));
        putAction(new TextSizePresetAction(TEXT_SIZE_SMALL, this, "Small", 0.75f));
        putAction(new IncreaseTextSizeAction(INCREASE_TEXT_SIZE, this, "Increase"));
        putAction(new DecreaseTextSizeAction(DECREASE_TEXT_SIZE, this, "Decrease"));
        // page
        putAction(new PageModeAction(PAGE_MODE, this, "Page Mode"));
        // Page mode options store presets 0 to 2 for the pageMode property.
        putAction(new PageModeOptionAction(PAGE_MODE_CONTINUOUS, this, "Continuous", 0));
        putAction(new PageModeOptionAction(PAGE_MODE_SINGLE_SIDED, this, "Single Sided", 1));
        putAction(new PageModeOptionAction(PAGE_MODE_DOUBLE_SIDED, this, "Double Sided", 2));
        // The page index actions pass false for updateEnabled, unlike most other registrations
        // here.
        putAction(new PageIndexAction(PAGE_INDEX, false, this, "Page Index"));
        putAction(new FirstPageAction(PAGE_INDEX_FIRST, false, this, "Go to First Page"));
        putAction(new LastPageAction(PAGE_INDEX_LAST, false, this, "Go to Last Page"));
        putAction((new NextPageAction(INCREASE_PAGE_INDEX, false, this, "Go to Next Page")));
        putAction((new PreviousPageAction(DECREASE_PAGE_INDEX, false, this, "Go to Previous Page")));

        // refresh
        putAction(new RefreshAction(REFRESH_ALL, this, "Refresh", 0));
        // Refresh actions with modes 1 to 4 follow REFRESH_ALL with mode 0.
        putAction(new RefreshAction(REFRESH_BOXES, this, "Refresh Boxes", 1));
        putAction(new RefreshAction(REFRESH_STYLE, this, "Refresh Style", 2));
        putAction(new RefreshAction(REFRESH_LAYOUT, this, "Refresh Layout", 3));
        putAction(new RefreshAction(REFRESH_POSITION, this, "Refresh Position", 4));

        // spellcheck
        putAction(new AutoSpellCheckAction(TOGGLE_AUTO_SPELLCHECK, this, "Auto Spell Check"));

        // comment
        putAction(new CommentToolkit.RemoveCommentAction(REMOVE_COMMENT, true, this, "Delete Comment"));
        // Comment removal actions, then comment display styles 1 to 3.
        putAction(new CommentToolkit.RemoveAllCommentsAction(REMOVE_ALL_COMMENTS, true, this, "Delete All Comments"));
        putAction(new CommentListStyleRange.CommentStyleAction(SHOW_COMMENTS_DISABLED, this, "Disabled", 1));
        putAction(new CommentListStyleRange.CommentStyleAction(SHOW_COMMENTS_INLINE, this, "Inline", 2));
        putAction(new CommentListStyleRange.CommentStyleAction(SHOW_COMMENTS_BUBBLES, this, "Bubbles", 3));
        // register for extensions
        putAction(new EditElementExtensionAction(EDIT_ELEMENT_EXTENSION, true, this, "Edit Element Extension..."));

        // Return handlers are added in this order: paragraph before a container, after a
        // container, before a table, after a table, list item break, next element template, and
        // plain paragraph break last.
        returnHandlerList.addHandler(insertParagraphBeforeContainerHandler);
        returnHandlerList.addHandler(insertParagraphAfterContainerHandler);
        returnHandlerList.addHandler(insertParagraphBeforeTableHandler);
        returnHandlerList.addHandler(insertParagraphAfterTableHandler);
        returnHandlerList.addHandler(insertListItemBreakHandler);
        returnHandlerList.addHandler(insertNextElementTemplateHandler);
        returnHandlerList.addHandler(insertParagraphBreakHandler);

        // Backspace handlers: delete selection, then previous character, then previous paragraph
        // break. DeleteSelectionHandler reports that it handled the key only when the caret has a
        // selection.
        backspaceHandlerList.addHandler(deleteSelectionHandler);
        backspaceHandlerList.addHandler(deletePreviousCharacterHandler);
        backspaceHandlerList.addHandler(deletePreviousParagraphBreakHandler);

        // Delete handlers mirror the backspace ones but start with the special selection handler,
        // which invokes DELETE_SELECTION_SPECIAL.
        deleteHandlerList.addHandler(deleteSelectionSpecialHandler);
        deleteHandlerList.addHandler(deleteNextCharacterHandler);
        deleteHandlerList.addHandler(deleteNextParagraphBreakHandler);

        // Tab handlers: insert row after, move to next table cell, then insert tab.
        tabHandlerList.addHandler(insertRowAfterHandler);
        tabHandlerList.addHandler(moveNextTableCellHandler);
        tabHandlerList.addHandler(insertTabHandler);

        // Shift-tab handlers: insert row before, move to previous table cell, then delete tab.
        shiftTabHandlerList.addHandler(insertRowBeforeHandler);
        shiftTabHandlerList.addHandler(movePreviousTableCellHandler);
        shiftTabHandlerList.addHandler(deleteTabHandler);
    }

    /**
     * Switches the kit between components in two halves. The old component loses its document
     * listener, every pooled action is detached, its EditorTransferHandler gets null handlers, and
     * the log binding is released. The new component then gets the log binding, the transfer
     * handlers, attached actions and a fresh document listener.
     */
    public final void setComponent(EditorComponent component) {
        // Passing the component that is already installed does nothing at all, including no event.
        if (!ObjectUtils.equals(component, this.component)) {
            if (this.component != null) {
                this.component.removeDocumentListener(documentListener);
                documentListener = null;

                // detachAction sends documentReleased before detach when the old component is
                // initialized or initializing, so actions release document state while the old
                // component is still the stored one.
                EntryIterator iter = actionPool.entryIterator();
                while (iter.hasNext()) {
                    iter.next();
                    detachAction((AbstractEditorAction) iter.getValue());
                }

                // Only an EditorTransferHandler is cleared; any other transfer handler type is
                // left as it is.
                TransferHandler transferHandler = this.component.getTransferHandler();
                if (transferHandler instanceof EditorTransferHandler) {
                    ((EditorTransferHandler) transferHandler).setImportHandler((ImportHandler) null);
                    ((EditorTransferHandler) transferHandler).setExportHandler((ExportHandler) null);
                }

                // Non-null here, because it is created whenever a non-null component is stored
                // below.
                componentLogBinding.unbind();
                componentLogBinding = null;
            }

            // The previous component is kept for the property change event fired at the end.
            EditorComponent oldComponent = this.component;
            this.component = component;

            // The new component is stored before actions are attached, because attachAction does
            // nothing unless hasComponent is true.
            if (this.component != null) {
                // bind the logger to the component's log
                componentLogBinding = new PropertyBinding(log, "logger", this.component.getLog(), "logger", 2);

                // Pushes the kit's current import and export handlers into the new component, if
                // its transfer handler is an EditorTransferHandler.
                TransferHandler transferHandler = this.component.getTransferHandler();
                if (transferHandler instanceof EditorTransferHandler) {
                    ((EditorTransferHandler) transferHandler).setImportHandler(importHandler);
                    ((EditorTransferHandler) transferHandler).setExportHandler(exportHandler);
                }

                // Attaching each action also sends documentInitialized when the component already
                // has a document loaded or loading, so the actions catch up with a document loaded
                // before install.
                EntryIterator iter = actionPool.entryIterator();
                while (iter.hasNext()) {
                    iter.next();
                    attachAction((AbstractEditorAction) iter.getValue());
                }

                // The document listener is added last; from then on the component's load and
                // unload events drive setDocumentInternal.
                documentListener = new DocumentListener();
                this.component.addDocumentListener(documentListener);
            }

            // Fires once per real change, with the previous and the new component.
            firePropertyChange(COMPONENT_PROPERTY, oldComponent, this.component);
        }
    }

    public final EditorComponent getComponent() {
        return component;
    }

    /**
     * install and deinstall are aliases of setComponent with a component or with null, and
     * isInstalled is hasComponent.
     */
    public final boolean hasComponent() {
        return component != null;
    }

    public final void install(EditorComponent component) {
        setComponent(component);
    }

    public final void deinstall() {
        setComponent(EMPTY_COMPONENT);
    }

    public final boolean isInstalled() {
        return hasComponent();
    }

    /**
     * Stores the caret and fires CARET_PROPERTY on change. No listeners are wired to the caret
     * here.
     */
    public final void setCaret(Caret caret) {
        if (!ObjectUtils.equals(caret, this.caret)) {
            Caret oldCaret = this.caret;
            this.caret = caret;
            firePropertyChange(CARET_PROPERTY, oldCaret, this.caret);
        }
    }

    public final Caret getCaret() {
        return caret;
    }

    /**
     * Called only from DocumentListener. The old document is released before the new one is
     * initialized: every action gets documentReleased, then the releaseDocument hook runs and the
     * styled document is cleared. For a new document, the styled document is taken from the
     * component first, so the initDocument hook and each action's documentInitialized can read it.
     */
    private final void setDocumentInternal(PSVIDocumentImplExt document) {
        if (!ObjectUtils.equals(document, this.document)) {
            PSVIDocumentImplExt oldDoc = this.document;
            this.document = document;
            
            if (oldDoc != null) {
                EntryIterator iter = actionPool.entryIterator();
                while (iter.hasNext()) {
                    iter.next();
                    ((AbstractEditorAction) iter.getValue()).documentReleased();
                }
                
                // The hook runs after the actions have released the document and before the styled
                // document is cleared, so an override can still read styles.
                releaseDocument();

                setStyledDocumentInternal((StyledDocument) null);
            }
            
            if (document != null) {
                // component is non-null here, because a non-null document only arrives from
                // getDocumentFromComponent, which reads it from the component.
                setStyledDocumentInternal(component.getStyledDocument());

                // Runs after the styled document is set and before the actions are told about the
                // document.
                initDocument();

                EntryIterator iter = actionPool.entryIterator();
                while (iter.hasNext()) {
                    iter.next();
                    ((AbstractEditorAction) iter.getValue()).documentInitialized();
                }
            }

            // Fires with the old and the new document after both halves have run, so listeners see
            // the kit's final state.
            firePropertyChange(DOCUMENT_PROPERTY, oldDoc, this.document);
        }
    }

    public final PSVIDocumentImplExt getDocument() {
        return document;
    }
    
    public final boolean hasDocument() {
        return document != null;
    }

    /**
     * Returns null unless a component with a styled document is installed. The styled document's
     * DOM is cast to the extended PSVI document type.
     */
    final PSVIDocumentImplExt getDocumentFromComponent() {
        if (component != null) {
            final StyledDocument styledDocument = component.getStyledDocument();
            if (styledDocument != null) {
                return (PSVIDocumentImplExt) styledDocument.getDocument();
            }
        }
        return null;
    }

    /**
     * Empty hook for subclasses. setDocumentInternal calls it after the styled document is set and
     * before actions get documentInitialized.
     */
    public void initDocument() {

    }

    /**
     * Empty hook for subclasses. It is called after actions got documentReleased and before the
     * styled document is cleared.
     */
    public void releaseDocument() {

    }

    /**
     * Undo comes from the loaded document; without a document the result is null.
     */
    public UndoableEditManager getUndoableEditManager() {
        PSVIDocumentImplExt document = getDocument();
        if (document != null) {
            return document.getUndoableEditManager();
        }
        return null;
    }

    /**
     * Fires the styledDocument property only when the value changes by equals.
     */
    private void setStyledDocumentInternal(StyledDocument styledDocument) {
        if (!ObjectUtils.equals(styledDocument, this.styledDocument)) {
            StyledDocument oldStyledDocument = this.styledDocument;
            this.styledDocument = styledDocument;
            firePropertyChange("styledDocument", oldStyledDocument, this.styledDocument);
        }
    }

    public StyledDocument getStyledDocument() {
        return styledDocument;
    }

    /**
     * Null observers are ignored. The list is created on first use.
     */
    public void addActionObserver(ActionObserver actionObserver) {
        if (actionObserver != null) {
            if (actionObservers == null) {
                actionObservers = new ListenerList();
            }
            actionObservers.add(actionObserver);
        }
    }

    public void removeActionObserver(ActionObserver actionObserver) {
        if (actionObserver != null) {
            if (actionObservers != null) {
                actionObservers.remove(actionObserver);
            }
        }
    }

    /**
     * Asks observers in order whether to filter the action. The first observer returning true ends
     * the loop and the method returns true. An observer that throws is logged and skipped. The
     * finally block clears notifyingEvents on the early return as well as on the normal end. With
     * no observers the answer is false.
     */
    boolean filterActionEvent(AbstractEditorAction action, ActionEvent actionEvent) {
        if (!notifyingEvents) {
            if (actionObservers != null) {
                notifyingEvents = true;
                try {
                    for (int i = 0, count = actionObservers.size(); i < count; i++) {
                        try {
                            if (((ActionObserver) actionObservers.get(i)).filterAction(action, actionEvent)) {
                                return true;
                            }
                        } catch (Exception ex) {
                            getLog().throwable(ex, "Unable to fire filter event");
                        }
                    }
                } finally {
                    notifyingEvents = false;
                }
            }
        } else {
            // Reached when an observer's callback leads to another filter or performed
            // notification while this one is still running.
            throw new RuntimeException("Multiple event notifications are not supported");
        }
        return false;
    }

    /**
     * Notifies each observer of a performed action. An exception from one observer is logged so
     * the rest still get the event, and the same reentry guard as in filterActionEvent applies.
     */
    void firePerformedEvent(ActionPerformedEvent performedEvent) {
        if (!notifyingEvents) {
            if (actionObservers != null) {
                notifyingEvents = true;
                try {
                    for (int i = 0, count = actionObservers.size(); i < count; i++) {
                        try {
                            ((ActionObserver) actionObservers.get(i)).actionPerformed(performedEvent);
                        } catch (Exception ex) {
                            getLog().throwable(ex, "Unable to fire performed event");
                        }
                    }
                } finally {
                    notifyingEvents = false;
                }
            }
        } else {
            throw new RuntimeException("Multiple event notifications are not supported");
        }
    }

    /**
     * CSS application values live in the component's map. Without a component, put is ignored and
     * get and remove return null.
     */
    public void putCSSApplicationValue(String name, Object value) {
        if (component != null) {
            component.getCSSApplicationValues().put(name, value);
        }
    }

    public Object getCSSApplicationValue(String name) {
        if (component != null) {
            return component.getCSSApplicationValues().get(name);
        }
        return null;
    }

    public Object removeCSSApplicationValue(String name) {
        if (component != null) {
            return component.getCSSApplicationValues().remove(name);
        }
        return null;
    }

    /**
     * Creates an empty document through the extended PSVI DOM implementation and casts it to the
     * extended document type. It does not depend on any kit state.
     */
    public static PSVIDocumentImplExt createNewDocument(String namespaceURI, String qualifiedName, DocumentType docType) {
        return (PSVIDocumentImplExt) PSVIDOMImplementationImplExt.getDOMImplementation().createDocument(namespaceURI, qualifiedName, docType);
    }

    /**
     * Date format supplied by ObjectUtils rather than configured per kit.
     */
    public DateFormat getDateFormat() {
        return ObjectUtils.getDateFormat();
    }

    // MARKUP LANGUAGE
    public void setMarkupLanguageConfig(MarkupLanguageConfig markupLanguageConfig) {
        // Replaces the config only when it differs by equals, then fires
        // MARKUP_LANGUAGE_CONFIG_PROPERTY. Nothing else is reconfigured here, so code that caches
        // names from the old config has to listen for that property.
        if (!ObjectUtils.equals(markupLanguageConfig, this.markupLanguageConfig)) {
            MarkupLanguageConfig oldMarkupLanguage = this.markupLanguageConfig;
            this.markupLanguageConfig = markupLanguageConfig;
            firePropertyChange(MARKUP_LANGUAGE_CONFIG_PROPERTY, oldMarkupLanguage, this.markupLanguageConfig);
        }
    }

    public MarkupLanguageConfig getMarkupLanguageConfig() {
        return markupLanguageConfig;
    }

    /**
     * Same object as getMarkupLanguageConfig.
     */
    public MarkupLanguageConfig getDocumentConfig() {
        return markupLanguageConfig;
    }

    /**
     * Ignores null formats. The first real format creates the root format list, which then reads
     * its elements from documentRoots.
     */
    public void addDocumentRootFormat(IdFormat format) {
        if (format != null) {
            if (documentRootFormatList == null) {
                documentRootFormatList = new FormatList();
                documentRootFormatList.setElementList(documentRoots);
                documentRootFormatList.setFormatProvider(new DocumentRootFormatProvider());
            }
            documentRootFormatList.addFormat(format);
        }
    }

    /**
     * Has no effect while no root format was ever added.
     */
    public void removeDocumentRootFormat(IdFormat format) {
        if (documentRootFormatList != null) {
            documentRootFormatList.removeFormat(format);
        }
    }

    public final EditableElementIterator getEditableElementIterator() {
        return editableElementIterator;
    }

    // -- get other iterators --
    public final BlockLevelIterator getBlockLevelIterator() {
        return blockLevelIterator;
    }

    // -- id manager --
    public final IdManager getIdManager() {
        // Created on first call and reused afterwards.
        if (idManager == null) {
            idManager = new IdManager(this);
        }
        return idManager;
    }

    // -- word finished trigger --
    public final WordFinishedTrigger getWordFinishedTrigger() {
        // Created on first call with this kit and reused afterwards.
        if (wordFinishedTrigger == null) {
            wordFinishedTrigger = new WordFinishedTrigger(this);
        }
        return wordFinishedTrigger;
    }

    /**
     * Lazily created, but the constructor already calls it, so it returns the same toolkit from
     * construction on.
     */
    public final ChangeToolkit getChangeToolkit() {
        if (changeToolkit == null) {
            changeToolkit = new ChangeToolkit(this);
        }
        return changeToolkit;
    }

    public final FormatToolkit getFormatToolkit() {
        return formatToolkit;
    }

    /**
     * The level getters return the live element lists, providers and format lists built in the
     * constructor, not copies.
     */
    public final ElementList getInlineLevelElements() {
        return inlineLevelElements;
    }

    public final FormatProvider getInlineLevelFormatProvider() {
        return inlineLevelFormatProvider;
    }

    public final FormatList getInlineLevelFormatList() {
        return inlineLevelFormatList;
    }

    public final ElementList getBlockLevelElements() {
        return blockLevelElements;
    }

    public final FormatProvider getBlockLevelFormatProvider() {
        return blockLevelFormatProvider;
    }

    public final FormatList getBlockLevelFormatList() {
        return blockLevelFormatList;
    }

    // -- inline --
    public InlineToolkit getInlineToolkit() {
        return inlineToolkit;
    }

    /**
     * Inline configuration is held by the inline toolkit; the kit only forwards to it.
     */
    public void setInlineConfig(InlineConfig inlineConfig) {
        inlineToolkit.setConfig(inlineConfig);
    }

    public InlineConfig getInlineConfig() {
        return inlineToolkit.getConfig();
    }

    /**
     * Format updates are switched through the inline toolkit's update manager. The insert, delete
     * and replace helpers below turn them off for the edit and back on afterwards.
     */
    public void setFormatUpdateEnabled(boolean enabled) {
        inlineToolkit.getFormatUpdateManager().setEnabled(enabled);
    }

    public boolean isFormatUpdateEnabled() {
        return inlineToolkit.getFormatUpdateManager().isEnabled();
    }

    /**
     * Inline formats are registered with the inline toolkit, which isInlineFormatted later
     * iterates.
     */
    public void addInlineFormat(IdFormat format) {
        inlineToolkit.addInlineFormat(format);
    }

    public void removeInlineFormat(IdFormat format) {
        inlineToolkit.removeInlineFormat(format);
    }

    public int getInlineFormatCount() {
        return inlineToolkit.getInlineFormatCount();
    }

    public IdFormat getInlineFormat(int index) {
        return inlineToolkit.getInlineFormat(index);
    }

    /**
     * Both fragment queries delegate to the inline toolkit with the block that contains the
     * fragment.
     */
    public boolean isInlineFragmentFormatted(ElementRange fragment, BlockElement block, IdFormat format) {
        return inlineToolkit.isFragmentFormatted(fragment, block, format);
    }

    /**
     * The descriptor is read from format, so format must not be null. The lookup itself goes to
     * the toolkit's block-fragment method.
     */
    public IdFormat getFormatForInlineFragment(ElementRange fragment, BlockElement block, IdFormat format) {
        return inlineToolkit.getFormatForBlockFragment(fragment, block, format.getDescriptor());
    }

    // -- block --
    public BlockToolkit getBlockToolkit() {
        return blockToolkit;
    }

    public void setBlockConfig(BlockConfig blockConfig) {
        blockToolkit.setConfig(blockConfig);
    }

    public BlockConfig getBlockConfig() {
        return blockToolkit.getConfig();
    }

    /**
     * Narrows getEditableBlockElement to BlockElement results. The empty-block fallback is an
     * ElementRange, so in that case this returns null.
     */
    public BlockElement getBlock(RangePoint point) {
        Range element = getEditableBlockElement(point);
        return (element instanceof BlockElement ? (BlockElement) element : null);
    }
    
    /**
     * Resolves the block element at a boundary point. If the toolkit's block is usable at the
     * point it is returned. Otherwise the child next to the point, in the point's direction, is
     * checked: a forward point looks at the child at its offset, a backward point at the child
     * before it. For a container with children text, empty div, text, a backward point at offset 2
     * yields the empty div wrapped in an ElementRange.
     */
    public Range getEditableBlockElement(RangePoint point) {
        if (point != null) {
            BlockElement block = blockToolkit.determineBlock(point);
            if (isUsableBlock(block, point)) {
                return block;
            } else {
                // fall back to an empty block element next to the point
                if (point.isForward()) {
                    Node node = NodeUtils.getChildAt(point.getContainer(), point.getOffset());
                    if (isEmptyBlockElement(node)) {
                        return new ElementRange(node);
                    }
                } else { // right
                    Node node = NodeUtils.getChildAt(point.getContainer(), point.getOffset() - 1);
                    if (isEmptyBlockElement(node)) {
                        return new ElementRange(node);
                    }
                }
            }
        }
        // A null point, or a point with no usable block and no empty block beside it, gives null.
        return null;
    }

    /**
     * Decides whether block should win at point. A disposed block never does. At the block's start
     * a forward point keeps the block, while a backward point keeps it only if the previous
     * element is not an empty block, which leaves the caller to pick that empty block instead. The
     * end works the same way with the next element. Points strictly inside always keep the block.
     */
    private boolean isUsableBlock(BlockElement block, RangePoint point) {
        if (!block.isDisposed()) {
            if (point.equals(block.getStartPoint())) {
                if (point.isForward()) {
                    return true;
                } else {
                    // the preceding block element may be empty
                    ElementRange left = blockLevelIterator.getPreviousElement(block);
                    // A null neighbour means there is nothing before the block, so the block is
                    // kept.
                    return (left == null || !isEmptyBlockElement(left));
                }
            } else if (point.equals(block.getEndPoint())) {
                if (!point.isForward()) {
                    return true;
                } else {
                    // the following block element may be empty
                    ElementRange right = blockLevelIterator.getNextElement(block);
                    // Same rule at the end: keep the block unless the next element is an empty
                    // block.
                    return (right == null || !isEmptyBlockElement(right));
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Block formats are registered as paragraph formats in the block toolkit.
     */
    public void addBlockFormat(IdFormat format) {
        getBlockToolkit().addParagraphFormat(format);
    }

    public void removeBlockFormat(IdFormat format) {
        getBlockToolkit().removeParagraphFormat(format);
    }

    /**
     * Collects whole blocks, or block fragments, for the given ranges into the caller's
     * collection. The trailing false is passed unchanged to the toolkit.
     */
    public void collectBlocks(Range[] ranges, Collection collection) {
        blockToolkit.collectParagraphs(ranges, collection, false);
    }

    public void collectBlocks(Range range, Collection collection) {
        blockToolkit.collectParagraphs(range, collection, false);
    }

    public void collectBlockFragments(Range[] ranges, Collection collection) {
        blockToolkit.collectParagraphsFragments(ranges, collection, false);
    }

    public void collectBlockFragments(Range range, Collection collection) {
        blockToolkit.collectParagraphsFragments(range, collection, false);
    }

    // -- container --
    public ContainerToolkit getContainerToolkit() {
        return containerToolkit;
    }

    public void setContainerConfig(ContainerConfig containerConfig) {
        containerToolkit.setConfig(containerConfig);
    }

    public ContainerConfig getContainerConfig() {
        return containerToolkit.getConfig();
    }

    /**
     * Both container test names delegate to the same toolkit check, for nodes and for ranges
     * alike.
     */
    public boolean isContainer(Node node) {
        return containerToolkit.isContainer(node);
    }

    public boolean isContainerElement(Node node) {
        return containerToolkit.isContainer(node);
    }

    public boolean isContainer(Range range) {
        return containerToolkit.isContainer(range);
    }

    public boolean isContainerElement(Range range) {
        return containerToolkit.isContainer(range);
    }

    public ListToolkit getListToolkit() {
        return listToolkit;
    }

    /**
     * List configuration and formats are held by the list toolkit; the kit only forwards.
     */
    public void setListConfig(ListConfig listConfig) {
        listToolkit.setListConfig(listConfig);
    }

    public ListConfig getListConfig() {
        return listToolkit.getListConfig();
    }

    public void addListFormat(IdFormat format) {
        listToolkit.addListFormat(format);
    }

    public void removeListFormat(IdFormat format) {
        listToolkit.removeListFormat(format);
    }

    // -- table --
    public TableToolkit getTableToolkit() {
        return tableToolkit;
    }

    /**
     * Table configuration and cell formats are held by the table toolkit; the kit only forwards.
     */
    public void setTableConfig(TableConfig tableConfig) {
        tableToolkit.setTableConfig(tableConfig);
    }

    public TableConfig getTableConfig() {
        return tableToolkit.getTableConfig();
    }

    public void addTableCellFormat(IdFormat format) {
        tableToolkit.addTableCellFormat(format);
    }

    public void removeTableCellFormat(IdFormat format) {
        tableToolkit.removeTableCellFormat(format);
    }

    // -- root block --
    public RootBlockToolkit getRootBlockToolkit() {
        return rootBlockToolkit;
    }

    /**
     * Returns the root-block toolkit's current root blocks, not a list computed here.
     */
    public List getRootElements() {
        return rootBlockToolkit.getCurrentRootBlocks();
    }

    public void addRootBlockFormat(IdFormat format) {
        rootBlockToolkit.addRootBlockFormat(format);
    }

    public void removeRootBlockFormat(IdFormat format) {
        rootBlockToolkit.removeRootBlockFormat(format);
    }

    public int getRootBlockFormatCount() {
        return rootBlockToolkit.getRootBlockFormatCount();
    }

    public IdFormat getRootBlockFormat(int index) {
        return rootBlockToolkit.getRootBlockFormat(index);
    }

    public void addRootBlockFormattingRule(RootBlockFormattingRule rule) {
        rootBlockToolkit.addRootBlockFormattingRule(rule);
    }

    public void removeRootBlockFormattingRule(RootBlockFormattingRule rule) {
        rootBlockToolkit.removeRootBlockFormattingRule(rule);
    }

    public int getRootBlockFormattingRuleCount() {
        return rootBlockToolkit.getRootBlockFormattingRuleCount();
    }

    public RootBlockFormattingRule getRootBlockFormattingRule(int index) {
        return rootBlockToolkit.getRootBlockFormattingRule(index);
    }

    /**
     * Root filters are kept in the root-block toolkit. The add and remove results are the
     * toolkit's.
     */
    public boolean addRootElementFilter(RootElementFilter filter) {
        return rootBlockToolkit.addRootBlockFilter(filter);
    }

    public boolean removeRootElementFilter(RootElementFilter filter) {
        return rootBlockToolkit.removeRootBlockFilter(filter);
    }

    public void removeAllRootElementFilters() {
        rootBlockToolkit.removeAllRootBlockFilters();
    }

    public int getRootElementFilterCount() {
        return rootBlockToolkit.getRootBlockFilterCount();
    }

    public RootElementFilter getRootElementFilter(int index) {
        return rootBlockToolkit.getRootBlockFilter(index);
    }

    public boolean filterRootElement(Range element) {
        return rootBlockToolkit.filterRootBlock(element);
    }

    /**
     * Alias of isRootElement.
     */
    public boolean isRootBlock(Range element) {
        return isRootElement(element);
    }

    /**
     * An element counts as a root element when its parent node has the document root name or is a
     * comment body sub-root. Direct children of the root and of comment bodies therefore qualify.
     */
    public boolean isRootElement(Range element) {
        return hasDocumentRootName(blockLevelIterator.getParentNode(element));
    }

    public void collectRootElements(Range[] ranges, Collection collection, boolean ignoreFiltered) {
        rootBlockToolkit.collectRootBlocks(ranges, collection, ignoreFiltered);
    }

    /**
     * Reads the descriptor from format, so format must not be null.
     */
    public IdFormat findFirstRootFormat(Range range, IdFormat format, boolean excludeSelf) {
        return rootBlockToolkit.findFirstRootFormat(range, format.getDescriptor(), excludeSelf);
    }

    public IdFormat findFirstRootFormat(Range range, IdFormatDescriptor formatDescriptor, boolean excludeSelf) {
        return rootBlockToolkit.findFirstRootFormat(range, formatDescriptor, excludeSelf);
    }

    // -- comment --
    public CommentToolkit getCommentToolkit() {
        return commentToolkit;
    }

    /**
     * The config goes to the comment toolkit's comment list when that list exists. With no list
     * the call has no effect, while getCommentConfig asks the toolkit directly.
     */
    public void setCommentConfig(CommentConfig config) {
        CommentList list = commentToolkit.getCommentList();
        if (list != null) {
            list.setSectionConfig(config);
        }
    }

    public CommentConfig getCommentConfig() {
        return commentToolkit.getCommentConfig();
    }

    // -- style templates --
    public StyleTemplateManager getStyleTemplateManager() {
        return styleTemplateManager;
    }
    
    public ReferenceToolkit getReferenceToolkit() {
        return referenceToolkit;
    }
    
    public ShapeToolkit getShapeToolkit() {
        return shapeToolkit;
    }
    
    public RegionToolkit getRegionToolkit() {
        return regionToolkit;
    }
    
    public final TextToolkit getTextToolkit() {
        return textToolkit;
    }

    public DocumentStatisticsToolkit getDocumentStatisticsToolkit() {
        return documentStatisticsToolkit;
    }

    /**
     * Stored and returned only; nothing in this class reads it otherwise.
     */
    public void setDefaultEditElementExtensionAction(String defaultEditElementExtensionAction) {
        this.defaultEditElementExtensionAction = defaultEditElementExtensionAction;
    }

    public String getDefaultEditElementExtensionAction() {
        return defaultEditElementExtensionAction;
    }

    /**
     * Returned as the bean property editableElementExtensionElementList that
     * EditElementExtensionAction binds to.
     */
    public ElementList getEditableElementExtensionElementList() {
        return editableElementExtensionList;
    }

    /**
     * Finds the editable replaced element extension at the caret: the node of the selection, its
     * box view in the component's view root, and that box's replaced element, which must be a
     * ReplacedElementExtension that reports itself editable. Any missing link yields null.
     * getComponent is used without a null check, so this expects an installed component whenever a
     * caret is present.
     */
    final ReplacedElementExtension getReplacedElementExtensionAtCaret() {
        if (getCaret() != null) {
            Node node = RangeUtils.getNode(getCaret().getSelection());
            if (node != null) {
                BoxView box = getComponent().getViewRoot().findBoxView(node);
                if (box != null && box.isReplacedElement()) {
                    ReplacedElement replacedElement = box.getReplacedElement();
                    if (replacedElement instanceof ReplacedElementExtension) {
                        ReplacedElementExtension extension = (ReplacedElementExtension) replacedElement;
                        if (extension.isEditable()) {
                            return extension;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Compares by identity. On a change the new handler is pushed into the installed component's
     * transfer handler if it is an EditorTransferHandler; otherwise it takes effect at the next
     * setComponent.
     */
    public void setImportHandler(ImportHandler importHandler) {
        if (importHandler != this.importHandler) {
            this.importHandler = importHandler;
            if (hasComponent()) {
                TransferHandler transferHandler = component.getTransferHandler();
                if (transferHandler instanceof EditorTransferHandler) {
                    ((EditorTransferHandler) transferHandler).setImportHandler(this.importHandler);
                }
            }
        }
    }

    public ImportHandler getImportHandler() {
        return importHandler;
    }

    /**
     * Factory hook called from the constructor. An overriding method runs before the subclass's
     * own fields are initialized.
     */
    protected ImportHandler createImportHandler() {
        return new DefaultImportHandler();
    }

    /**
     * Returns null here; a subclass can return a flavor for a MIME type.
     */
    protected ImportFlavor createImportFlavor(String mimeType) {
        return null;
    }

    /**
     * Same identity check and push to the component's EditorTransferHandler as setImportHandler.
     */
    public void setExportHandler(ExportHandler exportHandler) {
        if (exportHandler != this.exportHandler) {
            this.exportHandler = exportHandler;
            if (hasComponent()) {
                TransferHandler transferHandler = component.getTransferHandler();
                if (transferHandler instanceof EditorTransferHandler) {
                    ((EditorTransferHandler) transferHandler).setExportHandler(this.exportHandler);
                }
            }
        }
    }

    public ExportHandler getExportHandler() {
        return exportHandler;
    }

    /**
     * Factory hook called from the constructor, like createImportHandler.
     */
    protected ExportHandler createExportHandler() {
        return new DefaultExportHandler();
    }

    /**
     * Returns null here; a subclass can return a flavor for a MIME type.
     */
    protected ExportFlavor createExportFlavor(String mimeType) {
        return null;
    }

    /**
     * Stored only; callers read it back through getLocalizationManager.
     */
    public void setLocalizationManager(LocalizationManager localizationManager) {
        this.localizationManager = localizationManager;
    }

    public LocalizationManager getLocalizationManager() {
        return localizationManager;
    }

    /**
     * The handler lists are returned live, so handlers added by callers become part of what the
     * key actions invoke.
     */
    public HandlerList getReturnHandlerList() {
        return returnHandlerList;
    }

    public HandlerList getBackspaceHandlerList() {
        return backspaceHandlerList;
    }

    public HandlerList getDeleteHandlerList() {
        return deleteHandlerList;
    }

    public HandlerList getTabHandlerList() {
        return tabHandlerList;
    }

    public HandlerList getShiftTabHandlerList() {
        return shiftTabHandlerList;
    }

    /**
     * Indent lists are empty unless callers fill them.
     */
    public HandlerList getIncreaseIndentList() {
        return increaseIndentList;
    }

    public HandlerList getDecreaseIndentList() {
        return decreaseIndentList;
    }

    /**
     * Each handler getter returns the same instance that the constructor placed in a key handler
     * list.
     */
    public Handler getDeleteSelectionHandler() {
        return deleteSelectionHandler;
    }

    public Handler getDeleteSelectionSpecialHandler() {
        return deleteSelectionSpecialHandler;
    }

    /**
     * The deleteTab handler is the last entry in the shift-tab list.
     */
    public Handler getDeleteTabDotHandler() {
        return deleteTabHandler;
    }

    public Handler getDeleteNextCharacterDotHandler() {
        return deleteNextCharacterHandler;
    }

    public Handler getDeletePreviousCharacterDotHandler() {
        return deletePreviousCharacterHandler;
    }

    public Handler getDeleteNextParagraphBreakDotHandler() {
        return deleteNextParagraphBreakHandler;
    }

    public Handler getDeletePreviousParagraphBreakDotHandler() {
        return deletePreviousParagraphBreakHandler;
    }

    public Handler getInsertTabDotHandler() {
        return insertTabHandler;
    }

    public Handler getInsertParagraphBreakDotHandler() {
        return insertParagraphBreakHandler;
    }

    public Handler getInsertListItemBreakDotHandler() {
        return insertListItemBreakHandler;
    }

    public Handler getInsertNextElementTemplateDotHandler() {
        return insertNextElementTemplateHandler;
    }

    /**
     * The container handlers are the first two entries of the return list.
     */
    public Handler getInsertParagraphBeforeContainerDotHandler() {
        return insertParagraphBeforeContainerHandler;
    }

    public Handler getInsertParagraphAfterContainerDotHandler() {
        return insertParagraphAfterContainerHandler;
    }

    public Handler getInsertParagraphBeforeTableDotHandler() {
        return insertParagraphBeforeTableHandler;
    }

    public Handler getInsertParagraphAfterTableDotHandler() {
        return insertParagraphAfterTableHandler;
    }

    /**
     * The row handlers are the first entries of the tab and shift-tab lists.
     */
    public Handler getInsertRowBeforeDotHandler() {
        return insertRowBeforeHandler;
    }

    public Handler getInsertRowAfterDotHandler() {
        return insertRowAfterHandler;
    }

    public Handler getMoveNextTableCellDotHandler() {
        return moveNextTableCellHandler;
    }

    public Handler getMovePreviousTableCellDotHandler() {
        return movePreviousTableCellHandler;
    }

    /**
     * Stored only; no initial value is set.
     */
    public void setDefaultCursor(Cursor defaultCursor) {
        this.defaultCursor = defaultCursor;
    }

    public Cursor getDefaultCursor() {
        return defaultCursor;
    }

    /**
     * Setter and getter pairs over the instance cursors, which start as copies of the class-wide
     * cursors.
     */
    public void setTableSelectionTopCursor(Cursor tableSelectionTopCursor) {
        this.tableSelectionTopCursor = tableSelectionTopCursor;
    }

    public Cursor getTableSelectionTopCursor() {
        return tableSelectionTopCursor;
    }

    /**
     * Private accessors over the class-wide cursors, used only by the constructor to seed the
     * instance fields.
     */
    private Cursor topCursor() {
        return selectTopCursor;
    }

    public void setTableSelectionBottomCursor(Cursor tableSelectionBottomCursor) {
        this.tableSelectionBottomCursor = tableSelectionBottomCursor;
    }

    public Cursor getTableSelectionBottomCursor() {
        return tableSelectionBottomCursor;
    }

    private Cursor bottomCursor() {
        return selectBottomCursor;
    }

    public void setTableSelectionLeftCursor(Cursor tableSelectionLeftCursor) {
        this.tableSelectionLeftCursor = tableSelectionLeftCursor;
    }

    public Cursor getTableSelectionLeftCursor() {
        return tableSelectionLeftCursor;
    }

    private Cursor leftCursor() {
        return selectLeftCursor;
    }

    public void setTableSelectionRightCursor(Cursor tableSelectionRightCursor) {
        this.tableSelectionRightCursor = tableSelectionRightCursor;
    }

    public Cursor getTableSelectionRightCursor() {
        return tableSelectionRightCursor;
    }

    private Cursor rightCursor() {
        return selectRightCursor;
    }

    public void setTableResizeWidthCursor(Cursor tableResizeWidthCursor) {
        this.tableResizeWidthCursor = tableResizeWidthCursor;
    }

    public Cursor getTableResizeWidthCursor() {
        return tableResizeWidthCursor;
    }

    private Cursor widthResizeCursor() {
        return resizeWidthCursor;
    }

    public void setTableResizeHeightCursor(Cursor tableResizeHeightCursor) {
        this.tableResizeHeightCursor = tableResizeHeightCursor;
    }

    public Cursor getTableResizeHeightCursor() {
        return tableResizeHeightCursor;
    }

    private Cursor heightResizeCursor() {
        return resizeHeightCursor;
    }

    // -- actions --
    public final ActionPool getActionPool() {
        return actionPool;
    }

    /**
     * Null actions are ignored. The action's id is the pool key, so putting a second action with
     * the same id replaces the first, and the pool listener then detaches the old one and attaches
     * the new one.
     */
    public void putAction(AbstractEditorAction action) {
        if (action != null) {
            actionPool.putAction(action.getId(), action);
        }
    }

    /**
     * Removal is by the action's id; the pool listener then detaches the removed entry.
     */
    public void removeAction(AbstractEditorAction action) {
        if (action != null) {
            actionPool.removeAction(action.getId());
        }
    }

    /**
     * Casts pool entries to AbstractEditorAction, the only type putAction accepts.
     */
    public AbstractEditorAction getAction(String id) {
        return (AbstractEditorAction) actionPool.getAction(id);
    }

    public AbstractEditorAction getAction(int index) {
        return (AbstractEditorAction) actionPool.getAction(index);
    }

    public int getActionCount() {
        return actionPool.getActionCount();
    }

    public String[] getActionIds() {
        return actionPool.getActionIds();
    }

    /**
     * Invokes by id with the installed component, which is null while the kit is not installed.
     */
    public void invokeAction(String id) {
        actionPool.invokeAction(id, getComponent());
    }

    /**
     * Same, with an action command string; RefreshAction, for example, reads its mode from that
     * command.
     */
    public void invokeAction(String id, String command) {
        actionPool.invokeAction(id, command, getComponent());
    }

    /**
     * Does nothing without a component. Otherwise the action is attached, and when the component
     * has a document loaded or loading it also receives documentInitialized, so an action attached
     * after the load still gets the init event.
     */
    final void attachAction(AbstractEditorAction action) {
        if (hasComponent()) {
            action.attach();
            // if component is already initialized, then send init event
            if (component.isInitialized() || component.isInitializing()) {
                action.documentInitialized();
            }
        }
    }

    /**
     * Mirror of attachAction: documentReleased is sent first when the component holds a document,
     * and the action is detached afterwards.
     */
    final void detachAction(AbstractEditorAction action) {
        if (hasComponent()) {
            if (component.isInitialized() || component.isInitializing()) {
                action.documentReleased();
            }
            action.detach();
        }
    }

    // -- clone rules --
    public void addCloneRule(CloneRule rule) {
        // The list is created lazily. Rules are kept in insertion order and duplicates are not
        // filtered.
        if (cloneRules == null) {
            cloneRules = new ArrayList<CloneRule>();
        }
        cloneRules.add(rule);
    }

    public void removeCloneRule(CloneRule rule) {
        if (cloneRules != null) {
            cloneRules.remove(rule);
        }
    }

    /**
     * An empty rule list counts as zero rules.
     */
    public int getCloneRuleCount() {
        return (cloneRules != null ? cloneRules.size() : 0);
    }

    /**
     * Out-of-range indexes and a missing list give null instead of an exception.
     */
    public CloneRule getCloneRule(int index) {
        return (cloneRules != null && index >= 0 && index < cloneRules.size() ? (CloneRule) cloneRules.get(index) : null);
    }

    /**
     * Prepares a freshly cloned node. If it already carries an id, an empty id format from the id
     * manager is applied to it first. Then each clone rule whose descriptor matches the node maps
     * the node's current format through its FormatRule: a removal result is removed from the node,
     * an applicable result is applied, and a null or other result leaves the node alone.
     */
    public void applyCloneRules(Node node) {
        // reset an id that the node already carries
        IdManager manager = getIdManager();
        if (manager.getIdForNode(node) != null) {
            IdFormat newIdFormat = manager.createEmptyIdFormat();
            if (newIdFormat != null) {
                newIdFormat.applyTo(node);
            }
        }

        // Rules run in insertion order, so a later rule sees any format an earlier rule applied.
        int ruleCount = getCloneRuleCount();
        for (int i = 0; i < ruleCount; i++) {
            CloneRule rule = getCloneRule(i);

            IdFormatDescriptor descriptor = rule.getFormatDescriptor();
            if (descriptor != null && descriptor.matches(node)) {
                // The descriptor matched just above, so getFormatForNode returns the node's own
                // format here rather than the default.
                IdFormat format = getFormatForNode(node, descriptor);
                if (format != null) {
                    FormatRule formatRule = rule.getFormatRule();
                    if (formatRule != null) {
                        IdFormat newFormat = formatRule.apply(format);
                        if (newFormat != null) {
                            if (newFormat.isRemoval()) {
                                newFormat.removeFrom(node);
                            } else if (newFormat.isApplicable()) {
                                newFormat.applyTo(node);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Created on first call and reused afterwards.
     */
    public final ElementResizeManager getElementResizeManager() {
        if (elementResizeManager == null) {
            elementResizeManager = new ElementResizeManager();
        }
        return elementResizeManager;
    }

    // -- convenience methods --
    /** Inserts a string (at caret position) with optional comment. This will not update formats. */
    public void insertString(String string, String comment) {
        // Format updates are off during the edit and switched on afterwards, even if they were off
        // before the call. An exception in prepare or execute is logged and not rethrown, and the
        // enable step still runs.
        setFormatUpdateEnabled(false);

        try {
            InsertEdit edit = new InsertEdit(this);
            edit.setString(string);
            edit.setComment(comment);
            // Asks the edit to move the caret as part of the insertion.
            edit.setUpdateCaret(true);

            // prepare must run before execute; every edit helper below keeps this order.
            edit.prepare();
            edit.execute();
        } catch (Exception ex) {
            getLog().throwable(ex, "Unable to insert string");
        }

        setFormatUpdateEnabled(true);
    }

    /** Inserts a string with optional comment. This will not update formats. */
    public void insertString(int position, String string, String comment) {
        // Same as the caret version, but at an explicit position.
        setFormatUpdateEnabled(false);

        try {
            InsertEdit edit = new InsertEdit(this);
            edit.setPosition(position);
            edit.setString(string);
            edit.setComment(comment);
            edit.setUpdateCaret(true);

            edit.prepare();
            edit.execute();
        } catch (Exception ex) {
            getLog().throwable(ex, "Unable to insert string");
        }

        setFormatUpdateEnabled(true);
    }
    
    /** Inserts a node (at caret position) with optional comment. This will not update formats. */
    public void insertNode(Node node, String comment) {
        // Node insertion at the caret, with the same format-update and error handling as
        // insertString.
        setFormatUpdateEnabled(false);

        try {
            InsertEdit edit = new InsertEdit(this);
            edit.setNode(node);
            edit.setComment(comment);
            edit.setUpdateCaret(true);

            edit.prepare();
            edit.execute();
        } catch (Exception ex) {
            getLog().throwable(ex, "Unable to insert node");
        }

        setFormatUpdateEnabled(true);
    }

    /** Inserts a node with optional comment. This will not update formats. */
    public void insertNode(Node node, int position, String comment) {
        // Node insertion at an explicit position.
        setFormatUpdateEnabled(false);

        try {
            InsertEdit edit = new InsertEdit(this);
            edit.setPosition(position);
            edit.setNode(node);
            edit.setComment(comment);
            edit.setUpdateCaret(true);

            edit.prepare();
            edit.execute();
        } catch (Exception ex) {
            getLog().throwable(ex, "Unable to insert node");
        }

        setFormatUpdateEnabled(true);
    }
    
    /** Inserts a node with optional comment. This will not update formats. */
    public void insertNode(int position, Node node, int count, String comment) {
        // Inserts node at position through an InsertEdit, like the other node helpers.
        setFormatUpdateEnabled(false);

        try {
            InsertEdit edit = new InsertEdit(this);
            edit.setPosition(position);
            edit.setNode(node);
            edit.setComment(comment);
            edit.setUpdateCaret(true);

            edit.prepare();
            edit.execute();
        } catch (Exception ex) {
            getLog().throwable(ex, "Unable to insert node");
        }

        setFormatUpdateEnabled(true);
    }
    
    /** Deletes range with optional comment. This will not update formats. */
    public void delete(int offset, int count, String comment) {
        // Deletes count units starting at offset through a DeleteEdit. Unlike the insert helpers,
        // it does not ask the edit to update the caret.
        setFormatUpdateEnabled(false);
       
        try {
            DeleteEdit edit = new DeleteEdit(this);
            edit.setRange(offset, count);
            edit.setComment(comment);

            edit.prepare();
            edit.execute();
        } catch (Exception ex) {
            getLog().throwable(ex, "Unable to delete range");
        }

        setFormatUpdateEnabled(true);
    }
    
    /** Deletes node with optional comment. This will not update formats. */
    public void delete(Node node, String comment) {
        // Deletes a single node through a DeleteEdit, with the same format-update and error
        // handling.
        setFormatUpdateEnabled(false);
        
        try {
            DeleteEdit edit = new DeleteEdit(this);
            edit.setNode(node);
            edit.setComment(comment);
            
            edit.prepare();
            edit.execute();
        } catch (Exception ex) {
            getLog().throwable(ex, "Unable to delete node");
        }
        
        setFormatUpdateEnabled(true);
    }
    
    /** Replaces string with optional comment. This will not update formats. */
    public void replaceString(int offset, int _offset, String string, String comment, int insertionMode) {
        // Replaces the span from offset up to _offset with string. The edit takes a start and a
        // length, so offset 5 and _offset 9 become start 5, length 4.
        setFormatUpdateEnabled(false);
        
        try {
            ReplaceEdit edit = new ReplaceEdit(this);
            edit.setRange(offset, _offset - offset);
            edit.setString(string);
            // The insertion mode is passed to the edit unchanged.
            edit.setInsertionMode(insertionMode);
            edit.setComment(comment);

            edit.prepare();
            edit.execute();
        } catch (Exception ex) {
            getLog().throwable(ex, "Unable to replace string");
        }
        
        setFormatUpdateEnabled(true);        
    }
    
    /** Replaces string (insertion mode 3) with optional comment. This will not update formats. */
    public void replaceString(int offset, int _offset, String string, String comment) {
        // Uses insertion mode 3 for callers that do not choose one.
        replaceString(offset, _offset, string, comment, 3);
    }
    
    /** Replaces a node with optional comment. This will not update formats. */
    public void replaceNode(int offset, int _offset, Node node, String comment) {
        // Same span handling as replaceString, with a node as the replacement.
        setFormatUpdateEnabled(false);
        
        try {
            ReplaceEdit edit = new ReplaceEdit(this);
            edit.setRange(offset, _offset - offset);
            edit.setNode(node);
            edit.setComment(comment);

            edit.prepare();
            edit.execute();
        } catch (Exception ex) {
            getLog().throwable(ex, "Unable to replace node");
        }
        
        setFormatUpdateEnabled(true);
    }
    
    // --
    public CSSStyleDeclaration getComputedStyle(Node node) {
        // Computed style of the element itself, without a pseudo-element.
        return getComputedStyle(node, null);
    }

    // @param pseudoElement (according to the CSS 2.1 Specification: 'first-line', 'first-letter', 'before' and 'after')
    public CSSStyleDeclaration getComputedStyle(Node node, String pseudoElement) {
        // A null node or a missing styled document gives null. pseudoElement is passed through
        // unchanged.
        if (node != null) {
            StyledDocument styledDocument = getStyledDocument();
            if (styledDocument != null) {
                return styledDocument.getComputedStyle(node, pseudoElement);
            }
        }
        return null;
    }

    /**
     * Returns the computed string value of property, or null when node, property, the styled
     * document or the computed declaration is missing.
     */
    public String getComputedPropertyValue(Node node, String property) {
        if (node != null && property != null) {
            StyledDocument styledDocument = getStyledDocument();
            if (styledDocument != null) {
                CSSStyleDeclarationImpl style = styledDocument.getComputedStyleDeclaration(node);
                if (style != null) {
                    return style.getPropertyValue(property);
                }
            }
        }
        return null;
    }

    /**
     * Returns the numeric code of a property's computed value, or -1 when it cannot be read. The
     * predicates further down compare this code against fixed constants, so -1 matches none of
     * them.
     */
    public short getComputedNumericalPropertyValue(Node node, String property) {
        if (node != null && property != null) {
            StyledDocument styledDocument = getStyledDocument();
            if (styledDocument != null) {
                NonOMProperty _property = styledDocument.getNonOMProperty(node, property);
                if (_property != null) {
                    return _property.getNumericalStringValue();
                }
            }
        }
        return -1;
    }

    /**
     * Walks from node itself up through its ancestors and returns the first whose computed value
     * of property equals value ignoring case. A null value never matches, and no match gives null.
     */
    public Node getAncestorWithComputedStyle(Node node, String property, String value) {
        if (node != null && property != null) {
            while (node != null) {
                String computedValue = getComputedPropertyValue(node, property);
                if (computedValue != null && computedValue.equalsIgnoreCase(value)) {
                    return node;
                }
                node = node.getParentNode();
            }
        }
        return null;
    }

    /**
     * True when the string search above finds any node.
     */
    public boolean hasAncestorWithComputedStyle(Node node, String property, String value) {
        return (getAncestorWithComputedStyle(node, property, value) != null);
    }

    /**
     * Numeric form; by default the start node itself is skipped.
     */
    public Node getAncestorWithComputedStyle(Node node, String property, int value) {
        return getAncestorWithComputedStyle(node, property, value, false);
    }

    /**
     * Walks ancestors comparing numeric codes and stops at a node with the document root name,
     * which is never returned. A non-reflexive search starts at the parent and returns null at
     * once for a root node; a reflexive one tests node first. For a p inside a div inside the
     * root, a non-reflexive search from p tests only the div.
     */
    public Node getAncestorWithComputedStyle(Node node, String property, int value, boolean reflexive) {
        if (node != null && property != null) {
            if (!reflexive) {
                if (hasDocumentRootName(node)) {
                    return null;
                }
                node = node.getParentNode();
            }

            while (node != null && !hasDocumentRootName(node)) {
                if (getComputedNumericalPropertyValue(node, property) == value) {
                    return node;
                }
                node = node.getParentNode();
            }
        }
        return null;
    }

    public boolean hasAncestorWithComputedStyle(Node node, String property, int value) {
        return (getAncestorWithComputedStyle(node, property, value) != null);
    }

    // -- restrictions --
    public int determineDeletability(Range range, boolean override) {
        // Returns 3 for the document root. Without override, it also returns 3 when the nearest
        // governing declaration is a not-editable -ro-editable, on the range or on an ancestor,
        // and 2 when it is a not-editable -ro-editable-inside. In all other cases it returns 1.
        // override skips the restriction check but not the root check.
        if (isDocumentRoot(range)) {
            return 3;
        } else if (!override) {
            RestrictionInfo restrictionInfo = getRestrictionInfo(range, false, null);
            if (restrictionInfo != null) {
                if (EditabilityMask.NOT_EDITABLE.matches(restrictionInfo.getValue())) {
                    return (restrictionInfo.isInside() ? 2 : 3);
                }
            }
        }
        return 1;
    }

    /**
     * Same rules for a node; the root test is by document root name.
     */
    public int determineDeletability(Node node, boolean override) {
        if (hasDocumentRootName(node)) {
            return 3;
        } else if (!override) {
            RestrictionInfo restrictionInfo = getRestrictionInfo(node, false, null);
            if (restrictionInfo != null) {
                if (EditabilityMask.NOT_EDITABLE.matches(restrictionInfo.getValue())) {
                    return (restrictionInfo.isInside() ? 2 : 3);
                }
            }
        }
        return 1;
    }

    /**
     * Anonymous blocks are never restriction containers. Named blocks are judged by their
     * paragraph element, other ranges by their node.
     */
    public boolean isRestrictionContainer(Range range) {
        if (range instanceof BlockElement) {
            BlockElement blockElement = (BlockElement) range;
            if (blockElement.isAnonymous()) {
                return false;
            } else {
                return isRestrictionContainer(blockElement.getParagraphElement());
            }
        } else {
            Node node = RangeUtils.getNode(range);
            if (node != null) {
                return isRestrictionContainer(node);
            }
        }

        return false;
    }

    /**
     * A node is a restriction container when the first declaration found from the node itself
     * upward is its own -ro-editable-inside with a not-editable value, and the next declaration
     * after it, the node's own -ro-editable or an ancestor's, does not match not-editable.
     * excludeReflexive true makes the lookup begin with the node's inside property.
     */
    public boolean isRestrictionContainer(Node node) {
        RestrictionInfo restrictionInfo = getRestrictionInfo(node, true, null);
        return (restrictionInfo != null && restrictionInfo.getNode() == node && restrictionInfo.isInside() && EditabilityMask.NOT_EDITABLE.matches(restrictionInfo.getValue()) && !EditabilityMask.NOT_EDITABLE.matches(restrictionInfo.getOuterValue()));
    }

    /**
     * For anonymous blocks the lookup starts at the container node with excludeReflexive forced
     * true, so the container's inside and own declarations are read in the ancestor loop. Named
     * blocks use the paragraph element; other ranges use their node.
     */
    public RestrictionInfo getRestrictionInfo(Range range, boolean excludeReflexive, RestrictionInfo restrictionInfo) {
        if (range instanceof BlockElement) {
            BlockElement blockElement = (BlockElement) range;
            if (blockElement.isAnonymous()) {
                return getRestrictionInfo(blockElement.getContainerNode(), true, restrictionInfo);
            } else {
                return getRestrictionInfo(blockElement.getParagraphElement(), excludeReflexive, restrictionInfo);
            }
        } else {
            Node node = RangeUtils.getNode(range);
            if (node != null) {
                return getRestrictionInfo(node, excludeReflexive, restrictionInfo);
            }
        }
        return null;
    }

    /**
     * Collects up to two editability declarations: the first one found becomes node, inside and
     * value; the second becomes outer node, outer inside and outer value, and the search stops.
     * The info is returned even when fewer than two were found; null comes back only when there is
     * no node or no styled document.
     */
    public RestrictionInfo getRestrictionInfo(Node node, boolean excludeReflexive, RestrictionInfo restrictionInfo) {
        if (node != null) {
            StyledDocument styledDocument = getStyledDocument();
            if (styledDocument != null) {
                // A caller-supplied info is reset and reused instead of allocating a new one per
                // query.
                if (restrictionInfo == null) {
                    restrictionInfo = new RestrictionInfo();
                } else {
                    restrictionInfo.reset();
                }

                boolean haveReflexive = false;
                // Unless excluded, the node's own -ro-editable is read first and the walk
                // continues at its parent. Example: a p with -ro-editable inside a div with
                // -ro-editable-inside yields p as the primary with inside false and the div as the
                // outer with inside true.
                if (!excludeReflexive) {
                    ComputedCSSStyleDeclaration style = styledDocument.getComputedStyleDeclaration(node);

                    // self (-ro-editable)
                    PropertyInterface property = style.getPropertyDeclaration("-ro-editable");
                    if (property != null) {
                        haveReflexive = true;
                        restrictionInfo.setNode(node);
                        restrictionInfo.setInside(false);
                        restrictionInfo.setValue(property.getValue());
                    }

                    node = node.getParentNode();
                }

                // ancestors (-ro-editable-inside and -ro-editable)
                while (node != null) {
                    ComputedCSSStyleDeclaration style = styledDocument.getComputedStyleDeclaration(node);

                    // On every node visited, the inside property is read before the node's own
                    // -ro-editable.
                    PropertyInterface property = style.getPropertyDeclaration("-ro-editable-inside");
                    if (property != null) {
                        // A second declaration becomes the outer one and ends the search.
                        if (haveReflexive) {
                            restrictionInfo.setOuterNode(node);
                            restrictionInfo.setOuterInside(true);
                            restrictionInfo.setOuterValue(property.getValue());
                            return restrictionInfo;
                        }
                        haveReflexive = true;
                        restrictionInfo.setNode(node);
                        restrictionInfo.setInside(true);
                        restrictionInfo.setValue(property.getValue());
                    }

                    // Read after the inside property of the same node, so a node declaring both
                    // can supply the primary and the outer value in a single step.
                    property = style.getPropertyDeclaration("-ro-editable");
                    if (property != null) {
                        if (haveReflexive) {
                            restrictionInfo.setOuterNode(node);
                            restrictionInfo.setOuterInside(false);
                            restrictionInfo.setOuterValue(property.getValue());
                            return restrictionInfo;
                        }
                        haveReflexive = true;
                        restrictionInfo.setNode(node);
                        restrictionInfo.setInside(false);
                        restrictionInfo.setValue(property.getValue());
                    }

                    node = node.getParentNode();
                }
                 
                return restrictionInfo;
            }
        }
        return null;
    }

    /**
     * insideFlag picks which effective value is tested: the one governing the node's content, or
     * the one governing the node itself. A null node is never restricted.
     */
    public boolean isRestrictedNode(Node node, boolean insideFlag, EditabilityMask restrictions) {
        if (node != null) {
            if (insideFlag) {
                return restrictions.matches(getEditableInsideCssValue(node));
            } else {
                return restrictions.matches(getEditableCssValue(node));
            }
        }
        return false;
    }

    /**
     * Anonymous blocks always test their container's inside value, whatever insideFlag says; named
     * blocks test their paragraph element.
     */
    public boolean isRestrictedElement(Range element, boolean insideFlag, EditabilityMask mask) {
        if (element instanceof BlockElement) {
            BlockElement blockElement = (BlockElement) element;
            if (blockElement.isAnonymous()) {
                Node node = blockElement.getContainerNode();
                return (node != null && isRestrictedNode(node, true, mask));
            } else {
                Node node = blockElement.getParagraphElement();
                return (node != null && isRestrictedNode(node, insideFlag, mask));
            }
        } else {
            Node node = RangeUtils.getNode(element);
            return (node != null && isRestrictedNode(node, insideFlag, mask));
        }
    }

    /**
     * Public wrappers over the private sibling, range and ancestor-path tests below.
     */
    public boolean isRestrictedFragment(Node startNode, Node endNode, EditabilityMask mask) {
        return isRestrictedSiblings(startNode, endNode, mask);
    }

    public boolean isRestrictedFragment(Node node, int offset, int _offset, EditabilityMask mask) {
        return isRestrictedRange(node, offset, _offset, mask);
    }

    public boolean isRestrictedPath(Node startNode, Node endNode, boolean insideFlag, EditabilityMask mask) {
        return isRestrictedAncestorPath(startNode, endNode, mask, insideFlag);
    }

    /**
     * Effective editability of the node itself: its own -ro-editable if present, else the nearest
     * ancestor declaration, where an ancestor's -ro-editable-inside is preferred over its
     * -ro-editable. The node's own -ro-editable-inside is not consulted. Returns null when nothing
     * is declared.
     */
    private CSSValueImpl getEditableCssValue(Node node) {
        if (node != null) {
            StyledDocument styledDocument = getStyledDocument();
            if (styledDocument != null) {
                PropertyInterface property = styledDocument.getComputedStyleDeclaration(node).getPropertyDeclaration("-ro-editable");
                if (property != null) {
                    return property.getValue();
                } else {
                    node = node.getParentNode();
                    while (node != null) {
                        ComputedCSSStyleDeclaration style = styledDocument.getComputedStyleDeclaration(node);

                        property = style.getPropertyDeclaration("-ro-editable-inside");
                        if (property != null) {
                            return property.getValue();
                        }

                        property = style.getPropertyDeclaration("-ro-editable");
                        if (property != null) {
                            return property.getValue();
                        }

                        node = node.getParentNode();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Effective editability of the node's content. The walk starts at the node itself and on each
     * level prefers -ro-editable-inside over -ro-editable; the result is null when nothing is
     * declared up to the top.
     */
    private CSSValueImpl getEditableInsideCssValue(Node node) {
        if (node != null) {
            StyledDocument styledDocument = getStyledDocument();
            if (styledDocument != null) {
                while (node != null) {
                    ComputedCSSStyleDeclaration style = styledDocument.getComputedStyleDeclaration(node);

                    PropertyInterface property = style.getPropertyDeclaration("-ro-editable-inside");
                    if (property != null) {
                        return property.getValue();
                    }

                    property = style.getPropertyDeclaration("-ro-editable");
                    if (property != null) {
                        return property.getValue();
                    }

                    node = node.getParentNode();
                }
            }
        }
        return null;
    }

    /**
     * Tests the children from offset to _offset - 1 of node: first the node's inside value, then
     * each child's own -ro-editable. For offset 1 and _offset 3 the children at 1 and 2 are
     * tested. An empty or inverted span is never restricted.
     */
    private boolean isRestrictedRange(Node node, int offset, int _offset, EditabilityMask mask) {
        if (node != null && offset < _offset) {
            if (mask.matches(getEditableInsideCssValue(node))) {
                return true;
            } else {
                return isRestrictedSiblingRange(NodeUtils.getChildAt(node, offset), NodeUtils.getChildAt(node, _offset - 1), mask);
            }
        }
        return false;
    }

    // both nodes must share the same parent
    private boolean isRestrictedSiblings(Node startNode, Node endNode, EditabilityMask mask) {
        // The parent's content value is tested before the siblings' own values. Nodes with
        // different parents, or without a parent, give false.
        if (startNode != null && endNode != null) {
            Node parentNode = startNode.getParentNode();
            if (parentNode != null) {
                if (endNode.getParentNode() == parentNode) {
                    if (mask.matches(getEditableInsideCssValue(parentNode))) {
                        return true;
                    } else {
                        return isRestrictedSiblingRange(startNode, endNode, mask);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Walks next siblings from firstNode to lastNode inclusive, reading only each sibling's own
     * -ro-editable. If lastNode is not a later sibling, the walk runs to the end of the sibling
     * list.
     */
    private boolean isRestrictedSiblingRange(Node firstNode, Node lastNode, EditabilityMask mask) {
        if (firstNode != null && lastNode != null) {
            StyledDocument styledDocument = getStyledDocument();
            for (Node node = firstNode; node != null; node = node.getNextSibling()) {
                PropertyInterface property = styledDocument.getComputedStyleDeclaration(node).getPropertyDeclaration("-ro-editable");
                if (property != null && mask.matches(property.getValue())) {
                    return true;
                }
                if (node == lastNode) {
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Tests every node from firstNode up to, but not including, lastNode for either editability
     * property, then tests lastNode itself: without insideFlag its content value, with insideFlag
     * its own -ro-editable-inside followed by its effective own value. If lastNode is not an
     * ancestor of firstNode, the walk ends at null and the result is false.
     */
    private boolean isRestrictedAncestorPath(Node firstNode, Node lastNode, EditabilityMask mask, boolean insideFlag) {
        if (firstNode != null && lastNode != null) {
            StyledDocument styledDocument = getStyledDocument();
            if (styledDocument != null) {
                Node node = firstNode;
                while (node != lastNode) {
                    ComputedCSSStyleDeclaration style = styledDocument.getComputedStyleDeclaration(node);

                    PropertyInterface property = style.getPropertyDeclaration("-ro-editable-inside");
                    if (property != null && mask.matches(property.getValue())) {
                        return true;
                    }

                    property = style.getPropertyDeclaration("-ro-editable");
                    if (property != null && mask.matches(property.getValue())) {
                        return true;
                    }

                    node = node.getParentNode();
                }

                if (node == lastNode) {
                    if (!insideFlag) {
                        return mask.matches(getEditableInsideCssValue(node));
                    } else {
                        PropertyInterface property = styledDocument.getComputedStyleDeclaration(node).getPropertyDeclaration("-ro-editable-inside");
                        if (property != null && mask.matches(property.getValue())) {
                            return true;
                        }

                        return mask.matches(getEditableCssValue(node));
                    }
                }
            }
        }
        return false;
    }

    // -- insertion prevention rules --
    public boolean isInsertionPrevented(Node node, boolean leading) {
        // Insertion is prevented only when the nearest -ro-prevent-insertions-before (leading) or
        // -ro-prevent-insertions-after declaration on the node or an ancestor is the string
        // "true". A nearer declaration with another value hides one higher up.
        if (node == null) {
            return false;
        }
        String value = getStringValueOrNull(getInsertionPreventionValue(node, leading));
        return (value != null && value.equals("true"));
    }

    private CSSValueImpl getInsertionPreventionValue(Node node, boolean leading) {
        if (node != null) {
            StyledDocument styledDocument = getStyledDocument();
            if (styledDocument != null) {
                // leading selects the before property, otherwise the after property; only the
                // first declaration found upward counts.
                String property = (leading ? "-ro-prevent-insertions-before" : "-ro-prevent-insertions-after");
                while (node != null) {
                    PropertyInterface style = styledDocument.getComputedStyleDeclaration(node).getPropertyDeclaration(property);
                    if (style != null) {
                        return style.getValue();
                    }
                    node = node.getParentNode();
                }
            }
        }
        return null;
    }

    /**
     * Only primitive string values are returned; any other kind of value yields null.
     */
    private String getStringValueOrNull(CSSValueImpl value) {
        return (value != null && value.isString() && value.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE ? value.getStringValue() : null);
    }

    // DOM Operations
    public Text createTextNode(String string) {
        // DOM factories that create in the kit's document and return null while no document is
        // loaded.
        Document document = getDocument();
        if (document != null) {
            return document.createTextNode(string);
        }
        return null;
    }

    public CDATASection createCDATASection(String string) {
        Document document = getDocument();
        if (document != null) {
            return document.createCDATASection(string);
        }
        return null;
    }

    public Comment createComment(String string) {
        Document document = getDocument();
        if (document != null) {
            return document.createComment(string);
        }
        return null;
    }

    public ProcessingInstruction createProcessingInstruction(String target, String data) {
        Document document = getDocument();
        if (document != null) {
            return document.createProcessingInstruction(target, data);
        }
        return null;
    }

    public Element createElement(String name) {
        Document document = getDocument();
        if (document != null) {
            return document.createElement(name);
        }
        return null;
    }

    /**
     * Creates the element in node's owner document, or in the kit's document when node has none,
     * using node's namespace URI with name as the qualified name.
     */
    public Element createElement(Node node, String name) {
        Document document = NodeUtils.getOwnerDocument(node);
        if (document == null) {
            document = getDocument();
        }
        if (document != null) {
            return document.createElementNS(NodeUtils.getNamespaceURI(node), name);
        }
        return null;
    }

    public DocumentFragment createDocumentFragment() {
        Document document = getDocument();
        if (document != null) {
            return document.createDocumentFragment();
        }
        return null;
    }

    /**
     * Creates a fresh element range and a default boundary point; neither is tied to the loaded
     * document.
     */
    public Range createRange() {
        return new ElementRange();
    }

    public RangePoint createBoundaryPoint() {
        return new RangePoint();
    }

    /**
     * Point at the start (leading) or end of range, built by RangePoint.create.
     */
    public RangePoint createBoundaryPoint(Range range, boolean leading) {
        return RangePoint.create(range, leading);
    }

    // -- lineBreaks are added using '\n' --
    public Element createEmptyDefaultParagraph() {
        // An empty string still produces a child: splitting "" gives one empty line, so the
        // paragraph holds one empty text node.
        return createDefaultParagraph(StringUtil.EMPTY);
    }

    public Element createEmptyDefaultParagraph(Node pos) {
        return createDefaultParagraph(StringUtil.EMPTY, pos);
    }

    public Element createDefaultParagraph() {
        // Same as createEmptyDefaultParagraph. A null content instead gives a paragraph with no
        // children at all.
        return createParagraphInternal(StringUtil.EMPTY, (Node) null);
    }

    // default node created from null node
    public Element createDefaultParagraph(String content) {
        // Content goes into the kit's document, with no namespace taken from another node.
        return createParagraphInternal(content, (Node) null);
    }

    // default node created from specific node
    public Element createDefaultParagraph(String content, Node pos) {
        // pos supplies the document and namespace for both the element and its text.
        return createParagraphInternal(content, pos);
    }

    /**
     * Builds an element named by the config's paragraph name, in pos's document and namespace when
     * pos is given. A null content returns the bare element; otherwise the text is split into
     * lines joined by line break elements. Returns null when the config or name is missing, the
     * element cannot be created, or no document is found for the content.
     */
    private Element createParagraphInternal(String content, Node pos) {
        if (markupLanguageConfig != null) {
            String paragraphName = markupLanguageConfig.getParagraphElementName();
            if (paragraphName != null) {
                Element element = (pos != null ? createElement(pos, paragraphName) : createElement(paragraphName));
                if (element != null) {
                    if (content == null) {
                        return element;
                    } else {
                        // With pos, the fragment comes from pos's owner document, the same
                        // document the element was created in.
                        DocumentFragment fragment = createTextFragment(content, getDocumentForNode(pos));
                        if (fragment != null) {
                            element.appendChild(fragment);
                            return element;
                        }
                    }
                }
            }
        }
        return null;
    }

    private Document getDocumentForNode(Node pos) {
        return (pos != null ? NodeUtils.getOwnerDocument(pos) : getDocument());
    }

    // CAUTION: creates text nodes separated by default LINEBREAK nodes
    private DocumentFragment createTextFragment(String content, Document document) {
        // Returns null without a document, which makes createParagraphInternal return null too.
        if (document != null) {
            DocumentFragment fragment = document.createDocumentFragment();

            // split drops trailing empty strings: "a\nb" gives text a, a break and text b; "a\n"
            // gives only text a with no break; "\na" gives an empty text node, a break and text a.
            String[] lines = newLinePattern.split(content);
            for (int i = 0; i < lines.length; i++) {
                fragment.appendChild(document.createTextNode(lines[i]));
                // Breaks go only between lines. If the config has no line break name, lines end up
                // as adjacent text nodes.
                if (i < lines.length - 1) {
                    Element element = createDefaultLineBreakElement(document);
                    if (element != null) {
                        fragment.appendChild(element);
                    }
                }
            }

            return fragment;
        }
        return null;
    }

    /**
     * Default inline element in the kit's document, or null when no inline name is configured.
     */
    public Element createDefaultInlineElement() {
        if (markupLanguageConfig != null) {
            String inlineName = markupLanguageConfig.getInlineElementName();
            if (inlineName != null) {
                return createElement(inlineName);
            }
        }
        return null;
    }

    /**
     * Default line break in the kit's document.
     */
    public Element createDefaultLineBreakElement() {
        if (markupLanguageConfig != null) {
            String lineBreakName = markupLanguageConfig.getLineBreakElementName();
            if (lineBreakName != null) {
                return createElement(lineBreakName);
            }
        }
        return null;
    }

    // default lineBreak created from specific node
    public Element createDefaultLineBreakElement(Node node) {
        // Default line break created in node's document and namespace; createTextFragment uses
        // this form.
        if (markupLanguageConfig != null) {
            String lineBreakName = markupLanguageConfig.getLineBreakElementName();
            if (lineBreakName != null) {
                return createElement(node, lineBreakName);
            }
        }
        return null;
    }

    // -- cloning --
    public Node cloneParagraph(BlockElement block, String content, boolean create) {
        // Wraps the content of an anonymous block in a default paragraph.
        return cloneParagraph(block, content, true, create);
    }

    // @param wrapInParagraph wrap the content of an anonymous block into a default paragraph
    // @param create create a default paragraph if block is null
    public Node cloneParagraph(BlockElement block, String content, boolean wrapInParagraph, boolean create) {
        // Builds a new paragraph carrying content together with the inline formatting around the
        // block's fragment. A null block gives a default paragraph with content when create is
        // set, and null otherwise.
        if (content == null) {
            content = StringUtil.EMPTY;
        }

        if (block != null) {
            Node node = block.getContainerNode();

            // The text node is wrapped in shallow clones of the formatted inline ancestors between
            // the fragment and the block's container node.
            node = wrapWithAncestorClones(block.getContentFragment(), node, createTextNode(content));
            if (node != null) {
                if (!block.isAnonymous()) {
                    Element rc = block.getParagraphElement();
                    // Shallow clone: attributes without children. Clone rules then run, so ids and
                    // rule-driven formats are reset before the inline chain is appended.
                    rc = (Element) rc.cloneNode(false);
                    applyCloneRules(rc);
                    rc.appendChild(node);

                    node = rc;
                } else if (wrapInParagraph) {
                    Node paragraph = createDefaultParagraph(null);
                    paragraph.appendChild(node);
                    node = paragraph;
                }
            }

            return node;
        } else if (create) {
            return createDefaultParagraph(content);
        }
        return null;
    }

    /**
     * Walks up from the fragment's common ancestor until endNode, wrapping node in a shallow,
     * rule-processed clone of each inline-formatted element passed, innermost first. For container
     * > b > i > text with common ancestor i, the result is b(i(text)). endNode itself is not
     * cloned; if it is never met, the walk goes on to the top.
     */
    private Node wrapWithAncestorClones(ElementRange fragment, Node endNode, Node node) {
        if (fragment != null && endNode != null && node != null) {
            Node ca = fragment.getCommonAncestorContainer();
            while (ca != null) {
                if (ca != endNode) {
                    if (ca.getNodeType() == Node.ELEMENT_NODE && isInlineFormatted(ca)) {
                        Node inlineClone = ca.cloneNode(false);
                        applyCloneRules(inlineClone);
                        inlineClone.appendChild(node);
                        node = inlineClone;
                    }
                    ca = ca.getParentNode();
                } else {
                    return node;
                }
            }
        }
        return node;
    }

    /**
     * True when any registered inline format reports the node as formatted.
     */
    private boolean isInlineFormatted(Node node) {
        InlineToolkit inlineToolkit = getInlineToolkit();
        int formatCount = inlineToolkit.getInlineFormatCount();
        for (int i = 0; i < formatCount; i++) {
            IdFormat format = inlineToolkit.getInlineFormat(i);
            if (format.isFormatted(node)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the fragment inserted for a list item break. Inside a list item it holds a shallow,
     * rule-processed clone of that item containing an empty clone of the block's paragraph.
     * Otherwise it holds a default list item from the list toolkit, or nothing if none can be
     * created.
     */
    public DocumentFragment createListItemBreak(BlockElement block) {
        if (block != null) {
            Node li = block.getListItem();
            if (li != null) {
                DocumentFragment fragment = createDocumentFragment();
                Node listItem = li.cloneNode(false);
                applyCloneRules(listItem);
                // wrapInParagraph false keeps an anonymous block's content unwrapped inside the
                // new item.
                listItem.appendChild(cloneParagraph(block, StringUtil.EMPTY, false, true));
                fragment.appendChild(listItem);
                return fragment;
            }
        }

        DocumentFragment fragment = createDocumentFragment();
        Element listItem = listToolkit.createDefaultListItem(StringUtil.EMPTY);
        if (listItem != null) {
            fragment.appendChild(listItem);
        }
        return fragment;
    }

    // -- convenience methods --
    public Node getDocumentRoot() {
        // Document root of the loaded document as the config defines it.
        return markupLanguageConfig.getDocumentRoot(getDocument());
    }

    public Node getDocumentRoot(Document document) {
        return markupLanguageConfig.getDocumentRoot(document);
    }

    /**
     * Serializes the root without an XML declaration, with "\n" line separators and US-ASCII
     * encoding; null when there is no root.
     */
    public String getDocumentRootString() {
        Node documentRoot = getDocumentRoot();
        if (documentRoot != null) {
            XMLSerializer printer = new XMLSerializer();
            printer.setEncoding("US-ASCII");
            printer.setLineSeparator("\n");
            printer.setOmitXMLDeclaration(true);

            return printer.serialize(documentRoot);
        }
        return null;
    }

    /**
     * A node counts as a root when its local name matches the config's root name ignoring case, or
     * when it is a comment body. Nodes without a local name, such as text, can only match through
     * the comment check.
     */
    public boolean hasDocumentRootName(Node node) {
        if (node != null) {
            String local = node.getLocalName();
            if (local != null && local.equalsIgnoreCase(markupLanguageConfig.getDocumentRootName())) {
                return true;
            } else if (isSubRoot(node)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null range, or a range without a node, is not the root.
     */
    public boolean isDocumentRoot(Range range) {
        return (range != null && hasDocumentRootName(RangeUtils.getNode(range)));
    }

    public boolean isSubRoot(Range range) {
        return isSubRoot(RangeUtils.getNode(range));
    }

    /**
     * Comment bodies count as sub-roots, which makes hasDocumentRootName and the root-stopping
     * walks treat them like the document root.
     */
    public boolean isSubRoot(Node node) {
        // comment bodies are treated as sub roots
        return commentToolkit.isCommentBodyNode(node);
    }

    /**
     * Generated content checks are delegated with "display" as the property name.
     */
    public boolean isGeneratedContent(Node node) {
        return GeneratedContentUtil.isGeneratedContent(this.getStyledDocument(), node, "display");
    }

    public boolean isGeneratedContentBefore(Node node) {
        return GeneratedContentUtil.isGeneratedContentBefore(this.getStyledDocument(), node, "display");
    }

    public boolean isGeneratedContentAfter(Node node) {
        return GeneratedContentUtil.isGeneratedContentAfter(this.getStyledDocument(), node, "display");
    }

    public boolean isGeneratedContentBeforeInline(Node node) {
        return GeneratedContentUtil.isGeneratedContentBeforeInline(this.getStyledDocument(), node, "display");
    }

    public boolean isGeneratedContentAfterInline(Node node) {
        return GeneratedContentUtil.isGeneratedContentAfterInline(this.getStyledDocument(), node, "display");
    }

    /**
     * The layout predicates from here on compare numeric codes from
     * getComputedNumericalPropertyValue with fixed constants. Without a styled document or a
     * declaration the code is -1, so each of them answers false.
     */
    public boolean isPreformattedText(Node node) {
        return getComputedNumericalPropertyValue(node, "white-space") == 394;
    }

    public boolean isBlock(Node node) {
        return (getComputedNumericalPropertyValue(node, "display") == 226);
    }

    public boolean isAbsolutePositioned(Node node) {
        return (getComputedNumericalPropertyValue(node, "position") == 330);
    }

    public boolean isInline(Node node) {
        return (getComputedNumericalPropertyValue(node, "display") == 225);
    }

    public boolean isInlineBlock(Node node) {
        return (getComputedNumericalPropertyValue(node, "display") == 229);
    }

    /**
     * Accepts three position codes, one of which is the code isAbsolutePositioned tests.
     */
    public boolean isPositioned(Node node) {
        short position = getComputedNumericalPropertyValue(node, "position");
        return ((position == 329)
                || (position == 330)
                || (position == 177));
    }

    /**
     * Accepts exactly the two codes that isLeftFloated and isRightFloated test separately.
     */
    public boolean isFloated(Node node) {
        short float_ = getComputedNumericalPropertyValue(node, "float");
        return ((float_ == 166) || (float_ == 164));
    }

    public boolean isLeftFloated(Node node) {
        return (getComputedNumericalPropertyValue(node, "float") == 166);
    }

    public boolean isRightFloated(Node node) {
        return (getComputedNumericalPropertyValue(node, "float") == 164);
    }

    /**
     * Asks the replaced element factory to build a replaced element from the computed style and
     * treats a non-null result as a yes.
     */
    public boolean isReplacedElement(Node node) {
        if (node != null) {
            StyledDocument styledDocument = getStyledDocument();
            if (styledDocument != null) {
                return (ReplacedElementFactory.createReplacedElement(styledDocument.getComputedStyleDeclaration(node), node) != null);
            }
        }
        return false;
    }

    public boolean isParagraph(Range range) {
        return blockToolkit.isParagraph(range);
    }

    /**
     * Matches the local name exactly against the config's paragraph names. Nodes without a local
     * name never match.
     */
    public boolean isParagraphElement(Node node) {
        if (node != null) {
            String localname = node.getLocalName();
            if (localname != null) {
                String[] paragraphNames = markupLanguageConfig.getParagraphElementNames();
                if (paragraphNames != null) {
                    for (String paragraphName : paragraphNames) {
                        if (localname.equals(paragraphName)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public boolean isParagraphElement(Range range) {
        return isParagraphElement(RangeUtils.getNode(range));
    }

    public boolean isLineBreakElement(Range range) {
        return isLineBreakElement(RangeUtils.getNode(range));
    }

    /**
     * Compares each configured line break name with the node's local name through
     * StringUtil.equals, with its flag set to true.
     */
    public boolean isLineBreakElement(Node node) {
        if (node != null) {
            String[] names = markupLanguageConfig.getLineBreakElementNames();
            if (names != null) {
                for (int i = 0; i < names.length; i++) {
                    if (StringUtil.equals(names[i], NodeUtils.getLocalName(node), true)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * An empty block element is a childless node with block display that is not a paragraph, a
     * list, a document root or a replaced element; all six conditions must hold.
     */
    public boolean isEmptyBlockElement(Node node) {
        if (node != null && !node.hasChildNodes() && isBlock(node) && !isParagraphElement(node) && !listToolkit.isList(node) && !hasDocumentRootName(node) && !isReplacedElement(node)) {
            return true;
        }
        return false;
    }

    public boolean isEmptyBlockElement(Range range) {
        return (range != null && isEmptyBlockElement(RangeUtils.getNode(range)));
    }

    /**
     * Leaves of the block structure are block elements and empty block elements.
     */
    public boolean isBlockLeaf(Range range) {
        return ((range instanceof BlockElement) || isEmptyBlockElement(range));
    }

    // tests if element1 is before element2 (or equal to it if strictFlag is set)
    // elements must not overlap
    public boolean isEarlierElement(Range element1, Range element2, boolean strictFlag) {
        // With strictFlag, equal elements count as earlier. Otherwise the start of element2 is
        // compared with the end of element1, and a result of zero or more counts as earlier.
        if (element1 != null && element2 != null) {
            if (strictFlag && element1.equals(element2)) {
                return true;
            }
            int preceding = RangePoint.compare(element2.getStartContainer(), element2.getStartOffset(), element1.getEndContainer(), element1.getEndOffset());
            return (preceding >= 0);
        }
        return false;
    }

    /**
     * Wraps the common ancestor of the two ranges' own common ancestors; null when either range is
     * null or they share no ancestor.
     */
    public ElementRange getCAElement(ElementRange element1, ElementRange element2) {
        if (element1 != null && element2 != null) {
            Node node = NodeUtils.getCommonAncestor(element1.getCommonAncestorContainer(), element2.getCommonAncestorContainer());
            if (node != null) {
                return new ElementRange(node);
            }
        }
        return null;
    }

    /**
     * Block elements supply their own start and end points; other ranges get a new point created
     * from the range.
     */
    public RangePoint getStartBoundaryPoint(Range element) {
        if (element != null) {
            if (element instanceof BlockElement) {
                return ((BlockElement) element).getStartPoint();
            } else {
                return RangePoint.create(element, true);
            }
        }
        return null;
    }

    public RangePoint getEndBoundaryPoint(Range element) {
        if (element != null) {
            if (element instanceof BlockElement) {
                return ((BlockElement) element).getEndPoint();
            } else {
                return RangePoint.create(element, false);
            }
        }
        return null;
    }

    /**
     * Picks the start or end point and sets its direction: a leading point faces forward when
     * inner and backward when outer; a trailing point faces backward when inner and forward when
     * outer. Leading and outer, for example, gives the start point facing backward, out of the
     * element.
     */
    public RangePoint getBoundaryPoint(Range element, boolean leadingFlag, boolean outerFlag) {
        if (element != null) {
            if (leadingFlag) {
                RangePoint leftPoint = getStartBoundaryPoint(element);
                if (leftPoint != null) {
                    leftPoint.setForward(!outerFlag);
                    return leftPoint;
                }
            } else {
                RangePoint rightPoint = getEndBoundaryPoint(element);
                if (rightPoint != null) {
                    rightPoint.setForward(outerFlag);
                    return rightPoint;
                }
            }
        }
        return null;
    }

    /**
     * Block elements supply their element range; any other range is wrapped in a new ElementRange.
     */
    public ElementRange getRangeForElement(Range element) {
        if (element instanceof BlockElement) {
            return ((BlockElement) element).getElementRange();
        } else {
            return new ElementRange(element);
        }
    }

    /**
     * Locks every entry of the list through lockElement.
     */
    public void lockElements(ElementList elementList) {
        if (elementList != null) {
            for (int i = 0, size = elementList.getSize(); i < size; i++) {
                lockElement(elementList.getElementAt(i));
            }
        }
    }

    public void lockElements(List elementList) {
        if (elementList != null) {
            for (int i = 0, size = elementList.size(); i < size; i++) {
                lockElement(elementList.get(i));
            }
        }
    }

    // @param object (ElementRange, LockableBlock, BlockFragmentList)
    public void lockElement(Object object) {
        // Handles three kinds: element ranges that are not detached, lockable blocks, and block
        // fragment lists. Other objects are ignored.
        if (object instanceof ElementRange) {
            ElementRange element = (ElementRange) object;
            if (!element.isDetached()) {
                element.setLocked(true);
            }
        } else if (object instanceof LockableBlock) {
            ((LockableBlock) object).lock();
        } else if (object instanceof BlockFragmentList) {
            ((BlockFragmentList) object).lock();
        }
    }

    public void unlockElements(ElementList elementList) {
        if (elementList != null) {
            for (int i = 0, size = elementList.getSize(); i < size; i++) {
                unlockElement(elementList.getElementAt(i));
            }
        }
    }

    public void unlockElements(List elementList) {
        if (elementList != null) {
            for (int i = 0, size = elementList.size(); i < size; i++) {
                unlockElement(elementList.get(i));
            }
        }
    }

    // @param object (ElementRange, LockableBlock, BlockFragmentList)
    public void unlockElement(Object object) {
        // Mirror of lockElement: detached element ranges and unknown types are skipped.
        if (object instanceof ElementRange) {
            ElementRange element = (ElementRange) object;
            if (!element.isDetached()) {
                element.unlock();
            }
        } else if (object instanceof LockableBlock) {
            ((LockableBlock) object).unlock();
        } else if (object instanceof BlockFragmentList) {
            ((BlockFragmentList) object).unlock();
        }
    }

    // -- get human readable content for element --
    public String getPresentableName(Range element) {
        // Block elements are named by the block config's label for their paragraph element, with
        // Paragraph as the fallback. Other ranges are tested in a fixed order, so a node that is
        // both a container and a list reads as Container. Bookmark anchors are named by their id
        // value. Anything unmatched, including null, is Unknown Element.
        if (element != null) {
            if (element instanceof BlockElement) {
                BlockElement paragraph = (BlockElement) element;
                Element pe = paragraph.getParagraphElement();
                if (pe != null) {
                    BlockConfig config = blockToolkit.getConfig();
                    if (config != null) {
                        String label = config.getLabel(pe);
                        if (StringUtil.hasText(label)) {
                            return label;
                        }
                    }
                }
                return "Paragraph";
            } else {
                Node node = RangeUtils.getNode(element);
                if (node != null) {
                    if (containerToolkit.isContainer(node)) {
                        return "Container";
                    } else if (listToolkit.isList(node)) {
                        return "List";
                    } else if (listToolkit.isListItem(node)) {
                        return "Item";
                    } else if (tableToolkit.isTable(node)) {
                        return "Table";
                    } else if (tableToolkit.isTableGroup(node)) {
                        return "Group";
                    } else if (tableToolkit.isTableRow(node)) {
                        return "Row";
                    } else if (tableToolkit.isTableCell(node)) {
                        return "Cell";
                    } else if (tableToolkit.isTableCaption(node)) {
                        return "Caption";
                    } else if (referenceToolkit.isBookmarkAnchor(node)) {
                        return referenceToolkit.getBookmarkAnchorIdValue(node);
                    } else if (isEmptyBlockElement(node)) {
                        return "Empty Block";
                    } else if (shapeToolkit.isShape(node)) {
                        return "Shape";
                    } else if (hasDocumentRootName(node)) {
                        return "Document";
                    }
                }
            }
        }
        return "Unknown Element";
    }

    /**
     * Uses a new non-detailed ContentPresenter on each call.
     */
    public String getPresentableContent(Range element) {
        ContentPresenter formatter = new ContentPresenter(this);
        formatter.setDetailed(false);
        return formatter.getContent(element);
    }

    public IdFormat getFormatForElement(Range element, IdFormat idFormat) {
        if (idFormat != null) {
            return getFormatForElement(element, idFormat.getDescriptor());
        }
        return null;
    }

    /**
     * Block elements go to the block toolkit; other ranges are resolved through their node.
     */
    public IdFormat getFormatForElement(Range element, IdFormatDescriptor idFormatDescriptor) {
        if (idFormatDescriptor != null) {
            if (element instanceof BlockElement) {
                return getFormatForBlock((BlockElement) element, idFormatDescriptor);
            } else {
                return getFormatForNode(RangeUtils.getNode(element), idFormatDescriptor);
            }
        }
        return null;
    }

    public IdFormat getFormatForBlock(BlockElement element, IdFormat format) {
        if (format != null) {
            return getFormatForBlock(element, format.getDescriptor());
        }
        return null;
    }

    public IdFormat getFormatForBlock(BlockElement element, IdFormatDescriptor idFormatDescriptor) {
        return blockToolkit.getFormatForBlock(element, idFormatDescriptor);
    }

    public IdFormat getFormatForNode(Node node, IdFormat format) {
        if (format != null) {
            return getFormatForNode(node, format.getDescriptor());
        }
        return null;
    }

    /**
     * Returns the node's own format when the descriptor matches it. For a null or non-matching
     * node the descriptor's default format is returned; only a null descriptor gives null.
     */
    public IdFormat getFormatForNode(Node node, IdFormatDescriptor idFormatDescriptor) {
        if (idFormatDescriptor != null) {
            if (node != null && idFormatDescriptor.matches(node)) {
                return idFormatDescriptor.getFormat(node);
            }
            return idFormatDescriptor.getDefaultFormat();
        }
        return null;
    }

    // -- elements --
    public final ElementList getDocumentRoots() {
        return documentRoots;
    }

    /**
     * Current element list as last rebuilt by ElementElementList.
     */
    public List getCurrentElements() {
        return elementList.getElements();
    }

    public Range getCurrentAncestorFragment() {
        return currentAncestorFragment;
    }

    /**
     * Created on first call with this kit and reused afterwards.
     */
    public final BreadCrumbModel getBreadCrumbModel() {
        if (breadCrumbModel == null) {
            breadCrumbModel = new BreadCrumbModel(this);
        }
        return breadCrumbModel;
    }

    /**
     * excludeBuffered is passed to the collector; ElementElementList always calls this with false.
     */
    public void collectElements(Range[] ranges, Collection collection, boolean excludeBuffered) {
        collectElementsHelper.collectElements(ranges, collection, excludeBuffered);
    }

    /**
     * An IOException is printed and yields a null cursor, so class initialization continues. Other
     * exceptions are not caught here.
     */
    private static Cursor loadCursor(String fileName, int x, int y, String name) {
        try {
            return CursorFactory.createCursor(ResourceAnchor.class, fileName, x, y, name);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            return null;
        }
    }

    /**
     * Gathers context names: first from -ro-default-context, then from -ro-context into the same
     * set, so the result is their union. A node with default context a and a context list b, c
     * yields a, b and c; a node with neither yields null rather than an empty set.
     */
    public Set<String> getNodeContext(Node node) {
        Set<String> contextSet = null;
        contextSet = getInheritedContextSet(node, "-ro-default-context", contextSet);// "-ro-default-context" is just the fallback
        contextSet = getInheritedContextSet(node, "-ro-context", contextSet);
        return contextSet;
    }

    private Set<String> getInheritedContextSet(Node node, String propertyName, Set<String> set) {
        StyledDocument styledDocument = getStyledDocument();
        if (styledDocument != null) {
            PropertyInterface style = styledDocument.getComputedStyleDeclaration(node).getPropertyDeclarationInherited(propertyName);
            if (style != null) {
                CSSValueImpl styleValue = style.getValue();
                if (styleValue != null) {
                    // From a list only string items are added. The keyword none is skipped only
                    // for a single string value, not inside a list.
                    if (styleValue.isValueList()) {
                        for (int i = 0; i < styleValue.getLength(); i++) {
                            CSSValueImpl value = (CSSValueImpl) styleValue.item(i);
                            if (value.isString()) {
                                if (set == null) {
                                    set = new HashSet<String>();
                                }
                                set.add(value.getStringValue());
                            }
                        }
                    } else if (styleValue.isString()) {
                        String strStyleValue = styleValue.getStringValue();
                        if (!strStyleValue.equals("none")) {
                            if (set == null) {
                                set = new HashSet<String>();
                            }
                            set.add(strStyleValue);
                        }
                    }
                }
            }
        }
        return set;
    }

    // ====================================================
    // Observers
    // ====================================================
    final class ActionPoolListener implements PoolListener {

        /**
         * Keeps attachment in step with the pool: an added action is attached, a replaced one
         * detached and its successor attached, a removed one detached. All of these do nothing
         * while no component is installed.
         */
        @Override
        public void entryAdded(PoolEvent event) {
            XMLEditorKit.this.attachAction((AbstractEditorAction) event.getNewValue());
        }

        @Override
        public void entryReplaced(PoolEvent event) {
            XMLEditorKit.this.detachAction((AbstractEditorAction) event.getOldValue());
            XMLEditorKit.this.attachAction((AbstractEditorAction) event.getNewValue());
        }

        @Override
        public void entryRemoved(PoolEvent event) {
            XMLEditorKit.this.detachAction((AbstractEditorAction) event.getOldValue());
        }
    }

    /**
     * Bridges the component's document life cycle to the kit. A load takes the document from the
     * component, an unload clears it, and the loading and unloading notifications are ignored.
     */
    final class DocumentListener implements DocumentChangeListener {

        @Override
        public void documentLoaded() {
            // The document is read from the component only at this point, so the kit has no
            // document between install and the first load.
            XMLEditorKit.this.setDocumentInternal(XMLEditorKit.this.getDocumentFromComponent());
        }

        @Override
        public void documentLoading() {
            // DO NOTHING HERE
        }

        @Override
        public void documentUnloading() {
            // DO NOTHING HERE
        }

        /**
         * Unloading passes null, which releases the old document and clears the styled document.
         */
        @Override
        public void documentUnloaded() {
            XMLEditorKit.this.setDocumentInternal((PSVIDocumentImplExt) null);
        }
    }

    /**
     * Inline elements at the caret. With only a dot, the result is the inline toolkit's fragment
     * list for the dot's block. With a selection, the inline-only collector runs over the word
     * selection when the selection type is 1, or over the selection ranges otherwise.
     */
    final class InlineLevelElementList extends AbstractCaretElementList {

        @Override
        protected void collectForDot(Caret caret, List elementList) {
            BlockFragmentList blockFragment = XMLEditorKit.this.getInlineToolkit().getBlockFragmentList(caret.getDotBlock(), caret.getDot());
            if (blockFragment != null) {
                elementList.add(blockFragment);
            }
        }

        @Override
        protected void collectForSelection(Caret caret, List elementList) {
            if (caret.getSelectionType() == 1) {
                XMLEditorKit.this.inlineLevelElementsIterator.collect(caret.getWordSelection(), elementList);
            } else {
                XMLEditorKit.this.inlineLevelElementsIterator.collect(caret.getSelectionList(), elementList);
            }
        }

        @Override
        protected void listChanged(List list) {
            // DO NOTHING
        }
    }

    /**
     * Block elements at the caret, gathered by blockLevelIterator2 from the dot element or from
     * every selection range.
     */
    final class BlockLevelElementList extends AbstractCaretElementList {

        @Override
        protected void collectForDot(Caret caret, List elementList) {
            XMLEditorKit.this.blockLevelIterator2.collect(caret.getDotElement(), elementList);
        }

        @Override
        protected void collectForSelection(Caret caret, List elementList) {
            XMLEditorKit.this.blockLevelIterator2.collect(caret.getSelectionList(), elementList);
        }

        @Override
        protected void listChanged(List list) {
            // DO NOTHING
        }
    }

    /**
     * Root list holding only the document root, the same for a dot and for a selection.
     */
    final class DocumentRootElementList extends AbstractCaretElementList {

        @Override
        protected void collectForSelection(Caret caret, List elementList) {
            addDocumentRoot(elementList);
        }

        @Override
        protected void collectForDot(Caret caret, List elementList) {
            addDocumentRoot(elementList);
        }

        @Override
        protected void listChanged(List list) {
            // DO NOTHING HERE
        }

        private void addDocumentRoot(List elementList) {
            Node documentRoot = XMLEditorKit.this.getDocumentRoot();
            if (documentRoot != null) {
                elementList.add(documentRoot);
            }
        }
    }

    /**
     * Current elements at the caret. Dot and selection both go through collectElements, the dot as
     * a one-range array.
     */
    final class ElementElementList extends AbstractCaretElementList {

        @Override
        protected void collectForSelection(Caret caret, List elementList) {
            XMLEditorKit.this.collectElements(caret.getSelectionList(), elementList, false);
        }

        @Override
        protected void collectForDot(Caret caret, List elementList) {
            XMLEditorKit.this.collectElements(new Range[]{caret.getDotElement()}, elementList, false);
        }

        @Override
        protected void listChanged(List list) {
            // Fired with null as the old value on every rebuild, before the ancestor fragment is
            // recomputed.
            firePropertyChange(CURRENT_ELEMENTS_PROPERTY, null, list);
            updateAncestorFragment();
        }

        /**
         * Builds a range from the start point of the first current element to the end point of the
         * last; for elements p1, p2, p3 it spans p1's start to p3's end. Any exception is logged
         * and leaves the new value null. The property fires only when the result differs by
         * equals.
         */
        private void updateAncestorFragment() {
            ElementRange currentAncestorFragment = null;
            try {
                List elements = XMLEditorKit.this.getCurrentElements();
                int size = elements.size();
                if (size > 0) {
                    Range first = (Range) elements.get(0);
                    Range last = (Range) elements.get(size - 1);
                    if (first != null && last != null) {
                        RangePoint left = XMLEditorKit.this.getStartBoundaryPoint(first);
                        RangePoint right = XMLEditorKit.this.getEndBoundaryPoint(last);
                        if (left != null && right != null) {
                            currentAncestorFragment = new ElementRange(left, right);
                        }
                    }
                }
            } catch (Exception ex) {
                XMLEditorKit.this.getLog().throwable(ex, "Failed to update currentAncestorFragment");
            }

            if (!ObjectUtils.equals(currentAncestorFragment, XMLEditorKit.this.currentAncestorFragment)) {
                Range oldCurrentAncestorFragment = XMLEditorKit.this.currentAncestorFragment;
                XMLEditorKit.this.currentAncestorFragment = currentAncestorFragment;
                firePropertyChange(CURRENT_ANCESTOR_FRAGMENT_PROPERTY, oldCurrentAncestorFragment, currentAncestorFragment);
            }
        }
    }

    /**
     * Backspace handler that invokes DELETE_SELECTION and returns true when the caret has a
     * selection, and returns false otherwise.
     */
    final class DeleteSelectionHandler extends Handler {

        @Override
        public boolean handle() {
            if (XMLEditorKit.this.getCaret().hasSelection()) {
                XMLEditorKit.this.invokeAction(DELETE_SELECTION);
                return true;
            }
            return false;
        }
    }

    /**
     * Delete-key counterpart that invokes DELETE_SELECTION_SPECIAL under the same condition.
     */
    final class DeleteSelectionSpecialHandler extends Handler {

        @Override
        public boolean handle() {
            if (XMLEditorKit.this.getCaret().hasSelection()) {
                XMLEditorKit.this.invokeAction(DELETE_SELECTION_SPECIAL);
                return true;
            }
            return false;
        }
    }

    /**
     * Holds at most the node of the editable extension at the caret. Only selections contribute; a
     * plain dot adds nothing.
     */
    final class EditableElementExtensionElementList extends AbstractCaretElementList {

        public EditableElementExtensionElementList(XMLEditorKit editorKit) {
            setEditorKit(editorKit);
        }

        @Override
        protected void collectForDot(Caret caret, List elementList) {
            // DO NOTHING HERE
        }

        @Override
        protected void collectForSelection(Caret caret, List elementList) {
            ReplacedElementExtension replacedElementExtension = XMLEditorKit.this.getReplacedElementExtensionAtCaret();
            if (replacedElementExtension != null) {
                elementList.add(replacedElementExtension.getBoxView().getNode());
            }
        }

        @Override
        protected void listChanged(List list) {
            // DO NOTHING HERE
        }
    }

    // ===================================================
    // basic actions
    public static class CaretActionBase extends EditorAction {

        /**
         * Base for caret movement actions. It passes 39 as the last EditorAction argument, the
         * same value the key, delete-selection and paste actions use.
         */
        public CaretActionBase(String id, boolean updateEnabled, XMLEditorKit editorKit, String presentationName) {
            super(id, updateEnabled, editorKit, presentationName, 39);
        }
    }

    // ---------------------------------------
    public static class MoveUpAction extends CaretActionBase {

        /**
         * Each movement action binds a default keystroke from ColorResources when one is given,
         * and its performAction calls the matching caret method, doing nothing while no caret is
         * set.
         */
        public MoveUpAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
            setDefaultKeyStroke(ColorResources.keyStroke(KeyEvent.VK_UP, false, false, false));
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.moveUp();
            }
        }
    }

    public static class MoveDownAction extends CaretActionBase {

        public MoveDownAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
            setDefaultKeyStroke(ColorResources.keyStroke(KeyEvent.VK_DOWN, false, false, false));
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.moveDown();
            }
        }
    }

    public static class MoveLeftAction extends CaretActionBase {

        public MoveLeftAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
            setDefaultKeyStroke(ColorResources.keyStroke(KeyEvent.VK_LEFT, false, false, false));
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.moveLeft();
            }
        }
    }

    public static class MoveRightAction extends CaretActionBase {

        public MoveRightAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
            setDefaultKeyStroke(ColorResources.keyStroke(KeyEvent.VK_RIGHT, false, false, false));
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.moveRight();
            }
        }
    }

    public static class MoveWordLeftAction extends CaretActionBase {

        public MoveWordLeftAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
            // Word movement uses ColorResources.wordKeyStroke with false as the second argument;
            // the select variants pass true.
            setDefaultKeyStroke(ColorResources.wordKeyStroke(false, false));
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.moveWordLeft();
            }
        }
    }

    public static class MoveWordRightAction extends CaretActionBase {

        public MoveWordRightAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
            setDefaultKeyStroke(ColorResources.wordKeyStroke(true, false));
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.moveWordRight();
            }
        }
    }

    /**
     * No default keystroke: reachable only by id or through a binding that callers assign.
     */
    public static class MoveNextWordAction extends CaretActionBase {

        public MoveNextWordAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.moveNextWord();
            }
        }
    }

    public static class MovePreviousWordAction extends CaretActionBase {

        public MovePreviousWordAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.movePreviousWord();
            }
        }
    }

    public static class MoveNextBlockAction extends CaretActionBase {

        public MoveNextBlockAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
            setDefaultKeyStroke(ColorResources.blockKeyStroke(true, false));
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.moveNextBlock();
            }
        }
    }

    public static class MovePreviousBlockAction extends CaretActionBase {

        public MovePreviousBlockAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
            setDefaultKeyStroke(ColorResources.blockKeyStroke(false, false));
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.movePreviousBlock();
            }
        }
    }

    public static class MoveNextPageAction extends CaretActionBase {

        public MoveNextPageAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
            // Next and previous page use the page keys with the first flag set, while the page up
            // and down actions use them with all flags cleared.
            setDefaultKeyStroke(ColorResources.keyStroke(KeyEvent.VK_PAGE_DOWN, true, false, false));
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.moveNextPage();
            }
        }
    }

    public static class MovePreviousPageAction extends CaretActionBase {

        public MovePreviousPageAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
            setDefaultKeyStroke(ColorResources.keyStroke(KeyEvent.VK_PAGE_UP, true, false, false));
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.movePreviousPage();
            }
        }
    }

    public static class MoveLineStartAction extends CaretActionBase {

        public MoveLineStartAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
            setDefaultKeyStroke(ColorResources.lineKeyStroke(true, false));
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.moveLineStart();
            }
        }
    }

    public static class MoveLineEndAction extends CaretActionBase {

        public MoveLineEndAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
            setDefaultKeyStroke(ColorResources.lineKeyStroke(false, false));
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.moveLineEnd();
            }
        }
    }

    public static class MovePageStartAction extends CaretActionBase {

        public MovePageStartAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.movePageStart();
            }
        }
    }

    public static class MovePageEndAction extends CaretActionBase {

        public MovePageEndAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.movePageEnd();
            }
        }
    }

    public static class MoveDocumentStartAction extends CaretActionBase {

        public MoveDocumentStartAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
            setDefaultKeyStroke(ColorResources.documentKeyStroke(true, false));
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.moveDocumentStart();
            }
        }
    }

    public static class MoveDocumentEndAction extends CaretActionBase {

        public MoveDocumentEndAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
            setDefaultKeyStroke(ColorResources.documentKeyStroke(false, false));
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.moveDocumentEnd();
            }
        }
    }

    /**
     * Extends EditorAction directly with flag 35, the value SelectActionBase uses, instead of
     * CaretActionBase's 39.
     */
    public static class MovePageUpAction extends EditorAction {

        public MovePageUpAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName, 35);
            setDefaultKeyStroke(ColorResources.keyStroke(KeyEvent.VK_PAGE_UP, false, false, false));
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.movePageUp();
            }
        }
    }

    public static class MovePageDownAction extends EditorAction {

        public MovePageDownAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName, 35);
            setDefaultKeyStroke(ColorResources.keyStroke(KeyEvent.VK_PAGE_DOWN, false, false, false));
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.movePageDown();
            }
        }
    }

    public static class MoveNextTableCellAction extends CaretActionBase {

        public MoveNextTableCellAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.moveNextTableCell();
            }
        }
    }

    public static class MovePreviousTableCellAction extends CaretActionBase {

        public MovePreviousTableCellAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.movePreviousTableCell();
            }
        }
    }

    // =================================================
    public static class SelectActionBase extends EditorAction {

        /**
         * Base for selection actions; it passes 35 where CaretActionBase passes 39.
         */
        public SelectActionBase(String id, boolean updateEnabled, XMLEditorKit editorKit, String presentationName) {
            super(id, updateEnabled, editorKit, presentationName, 35);
        }
    }

    // -------------------------------------------------
    public static class SelectUpAction extends SelectActionBase {

        public SelectUpAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
            // Same key as MoveUpAction with the third keystroke flag set. Most select actions with
            // a keystroke pair with a move action in this way.
            setDefaultKeyStroke(ColorResources.keyStroke(KeyEvent.VK_UP, false, true, false));
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.selectUp();
            }
        }
    }

    public static class SelectDownAction extends SelectActionBase {

        public SelectDownAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
            setDefaultKeyStroke(ColorResources.keyStroke(KeyEvent.VK_DOWN, false, true, false));
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.selectDown();
            }
        }
    }

    public static class SelectLeftAction extends SelectActionBase {

        public SelectLeftAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
            setDefaultKeyStroke(ColorResources.keyStroke(KeyEvent.VK_LEFT, false, true, false));
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.selectLeft();
            }
        }
    }

    public static class SelectRightAction extends SelectActionBase {

        public SelectRightAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
            setDefaultKeyStroke(ColorResources.keyStroke(KeyEvent.VK_RIGHT, false, true, false));
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.selectRight();
            }
        }
    }

    public static class SelectWordLeftAction extends SelectActionBase {

        public SelectWordLeftAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
            setDefaultKeyStroke(ColorResources.wordKeyStroke(false, true));
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.selectWordLeft();
            }
        }
    }

    public static class SelectWordRightAction extends SelectActionBase {

        public SelectWordRightAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
            setDefaultKeyStroke(ColorResources.wordKeyStroke(true, true));
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.selectWordRight();
            }
        }
    }

    public static class SelectNextWordAction extends SelectActionBase {

        public SelectNextWordAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.selectNextWord();
            }
        }
    }

    public static class SelectPreviousWordAction extends SelectActionBase {

        public SelectPreviousWordAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.selectPreviousWord();
            }
        }
    }

    public static class SelectNextBlockAction extends SelectActionBase {

        public SelectNextBlockAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
            setDefaultKeyStroke(ColorResources.blockKeyStroke(true, true));
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.selectNextBlock();
            }
        }
    }

    public static class SelectPreviousBlockAction extends SelectActionBase {

        public SelectPreviousBlockAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
            setDefaultKeyStroke(ColorResources.blockKeyStroke(false, true));
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.selectPreviousBlock();
            }
        }
    }

    public static class SelectNextPageAction extends SelectActionBase {

        public SelectNextPageAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
            setDefaultKeyStroke(ColorResources.keyStroke(KeyEvent.VK_PAGE_DOWN, true, true, false));
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.selectNextPage();
            }
        }
    }

    public static class SelectPreviousPageAction extends SelectActionBase {

        public SelectPreviousPageAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
            setDefaultKeyStroke(ColorResources.keyStroke(KeyEvent.VK_PAGE_UP, true, true, false));
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.selectPreviousPage();
            }
        }
    }

    public static class SelectLineStartAction extends SelectActionBase {

        public SelectLineStartAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
            setDefaultKeyStroke(ColorResources.lineKeyStroke(true, true));
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.selectLineStart();
            }
        }
    }

    public static class SelectLineEndAction extends SelectActionBase {

        public SelectLineEndAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
            setDefaultKeyStroke(ColorResources.lineKeyStroke(false, true));
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.selectLineEnd();
            }
        }
    }

    public static class SelectPageStartAction extends SelectActionBase {

        public SelectPageStartAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.selectPageStart();
            }
        }
    }

    public static class SelectPageEndAction extends SelectActionBase {

        public SelectPageEndAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.selectPageEnd();
            }
        }
    }

    public static class SelectDocumentStartAction extends SelectActionBase {

        public SelectDocumentStartAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
            setDefaultKeyStroke(ColorResources.documentKeyStroke(true, true));
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.selectDocumentStart();
            }
        }
    }

    public static class SelectDocumentEndAction extends SelectActionBase {

        public SelectDocumentEndAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
            setDefaultKeyStroke(ColorResources.documentKeyStroke(false, true));
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.selectDocumentEnd();
            }
        }
    }

    public static class SelectPageUpAction extends SelectActionBase {

        public SelectPageUpAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
            setDefaultKeyStroke(ColorResources.keyStroke(KeyEvent.VK_PAGE_UP, false, true, false));
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.selectPageUp();
            }
        }
    }

    public static class SelectPageDownAction extends SelectActionBase {

        public SelectPageDownAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
            setDefaultKeyStroke(ColorResources.keyStroke(KeyEvent.VK_PAGE_DOWN, false, true, false));
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.selectPageDown();
            }
        }
    }

    // WORD (cursor position)
    public static class SelectWordAction extends SelectActionBase {

        public SelectWordAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.selectWord();
            }
        }
    }

    // SENTENCE (cursor position)
    public static class SelectSentenceAction extends SelectActionBase {

        public SelectSentenceAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.selectSentence();
            }
        }
    }

    // LINE (cursor position)
    public static class SelectLineAction extends SelectActionBase {

        public SelectLineAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.selectLine();
            }
        }
    }

    // PARAGRAPH (cursor position)
    public static class SelectBlockAction extends SelectActionBase {

        public SelectBlockAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.selectBlock();
            }
        }
    }

    // PAGE (cursor position)
    public static class SelectPageAction extends SelectActionBase {

        public SelectPageAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.selectPage();
            }
        }
    }

    // LIST (cursor position)
    public static class SelectListAction extends SelectActionBase {

        public SelectListAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                // getListItemForCaret is called with 0, and the list is reached from the item.
                // Nothing is selected when the caret is not in a list item or the item has no
                // list.
                ListToolkit listToolkit = getListToolkit();
                Node listItem = listToolkit.getListItemForCaret(0);
                if (listItem != null) {
                    Node list = listToolkit.getListForListItem(listItem);
                    if (list != null) {
                        caret.selectNode(list);
                    }
                }
            }
        }
    }

    // ITEM (cursor position)
    public static class SelectListItemAction extends SelectActionBase {

        public SelectListItemAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                ListToolkit listToolkit = getListToolkit();
                // Selects the whole list item node at the caret, if there is one.
                Node listItem = listToolkit.getListItemForCaret(0);
                if (listItem != null) {
                    caret.selectNode(listItem);
                }
            }
        }
    }

    // -------------------------------------------------
    public static class SelectAllAction extends SelectActionBase {

        public SelectAllAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
            // VK_A with the first keystroke flag set.
            setDefaultKeyStroke(ColorResources.keyStroke(KeyEvent.VK_A, true, false, false));
        }

        @Override
        protected void performAction(ActionEvent e) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.selectAll();
            }
        }
    }

    // =================================================
    public static class ScrollUpAction extends EditorAction {

        /**
         * Scroll actions use flag 3 and the component's unit scroll methods. Only up and down get
         * default keystrokes.
         */
        public ScrollUpAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName, 3);
            setDefaultKeyStroke(ColorResources.scrollKeyStroke(true));
        }

        @Override
        protected void performAction(ActionEvent e) {
            EditorComponent component = getComponent();
            if (component != null) {
                component.scrollUnitUp();
            }
        }
    }

    public static class ScrollDownAction extends EditorAction {

        public ScrollDownAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName, 3);
            setDefaultKeyStroke(ColorResources.scrollKeyStroke(false));
        }

        @Override
        protected void performAction(ActionEvent e) {
            EditorComponent component = getComponent();
            if (component != null) {
                component.scrollUnitDown();
            }
        }
    }

    public static class ScrollLeftAction extends EditorAction {

        public ScrollLeftAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName, 3);
        }

        @Override
        protected void performAction(ActionEvent e) {
            EditorComponent component = getComponent();
            if (component != null) {
                component.scrollUnitLeft();
            }
        }
    }

    public static class ScrollRightAction extends EditorAction {

        public ScrollRightAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName, 3);
        }

        @Override
        protected void performAction(ActionEvent e) {
            EditorComponent component = getComponent();
            if (component != null) {
                component.scrollUnitRight();
            }
        }
    }

    // =================================================
    public static class ReturnKeyAction extends EditorAction {

        public ReturnKeyAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName, 39);
            setDefaultKeyStroke(ColorResources.keyStroke(KeyEvent.VK_ENTER, false, false, false));
        }

        /**
         * Runs the return handler list, whose contents the kit's constructor decides.
         */
        @Override
        protected void performAction(ActionEvent e) {
            XMLEditorKit editorKit = getEditorKit();
            if (editorKit != null) {
                editorKit.getReturnHandlerList().invoke();
            }
        }
    }

    public static class BackspaceAction extends EditorAction {

        public BackspaceAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName, 39);
            setDefaultKeyStroke(ColorResources.keyStroke(KeyEvent.VK_BACK_SPACE, false, false, false));
        }

        @Override
        protected void performAction(ActionEvent e) {
            XMLEditorKit editorKit = getEditorKit();
            if (editorKit != null) {
                editorKit.getBackspaceHandlerList().invoke();
            }
        }
    }

    public static class DeleteForwardAction extends EditorAction {

        public DeleteForwardAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName, 39);
            setDefaultKeyStroke(ColorResources.keyStroke(KeyEvent.VK_DELETE, false, false, false));
        }

        @Override
        protected void performAction(ActionEvent e) {
            XMLEditorKit editorKit = getEditorKit();
            if (editorKit != null) {
                editorKit.getDeleteHandlerList().invoke();
            }
        }
    }

    public static class TabKeyAction extends EditorAction {

        /**
         * Unlike the return and delete actions, the tab actions pass their caretDependant argument
         * through instead of true.
         */
        public TabKeyAction(String id, boolean caretDependant, XMLEditorKit editorKit, String presentationName) {
            super(id, caretDependant, editorKit, presentationName, 39);
            setDefaultKeyStroke(ColorResources.keyStroke(KeyEvent.VK_TAB, false, false, false));
        }

        @Override
        protected void performAction(ActionEvent e) {
            XMLEditorKit editorKit = getEditorKit();
            if (editorKit != null) {
                editorKit.getTabHandlerList().invoke();
            }
        }
    }

    public static class ShiftTabKeyAction extends EditorAction {

        public ShiftTabKeyAction(String id, boolean caretDependant, XMLEditorKit editorKit, String presentationName) {
            super(id, caretDependant, editorKit, presentationName, 39);
            setDefaultKeyStroke(ColorResources.keyStroke(KeyEvent.VK_TAB, false, true, false));
        }

        @Override
        protected void performAction(ActionEvent e) {
            XMLEditorKit editorKit = getEditorKit();
            if (editorKit != null) {
                editorKit.getShiftTabHandlerList().invoke();
            }
        }
    }

    public static class DeleteSelectionAction extends EditorAction {

        /**
         * Fixed per instance: tabsOnly narrows the deletion and preserveContent is passed to the
         * edit.
         */
        private final boolean tabsOnly;
        private final boolean preserveContent;

        public DeleteSelectionAction(String id, boolean caretDependent, XMLEditorKit editorKit, String presentationName) {
            super(id, caretDependent, editorKit, presentationName, 39);
            tabsOnly = false;
            preserveContent = false;
        }

        public DeleteSelectionAction(String id, boolean caretDependent, XMLEditorKit editorKit, String presentationName, boolean tabsOnly) {
            super(id, caretDependent, editorKit, presentationName, 39);
            this.tabsOnly = tabsOnly;
            this.preserveContent = false;
        }

        public DeleteSelectionAction(String id, boolean caretDependent, XMLEditorKit editorKit, String presentationName, boolean tabsOnly, boolean preserveContent) {
            super(id, caretDependent, editorKit, presentationName, 39);
            this.tabsOnly = tabsOnly;
            this.preserveContent = preserveContent;
        }

        public boolean isTabsOnly() {
            return tabsOnly;
        }

        public boolean isPreserveContent() {
            return preserveContent;
        }

        @Override
        protected void performAction(ActionEvent e) {
            // Deletes all selection ranges in one edit. The ranges are set and prepare runs; then
            // the filter, preserveContent and deletion type are set before execute. tabsOnly adds
            // filter 3 and selects deletion type 1; otherwise type 2 is used with no filter.
            Caret caret = getCaret();
            if (caret != null && caret.hasSelection()) {
                DeleteEdit edit = new DeleteEdit(getEditorKit());
                edit.setRanges(caret.getSelectionList());

                edit.prepare();
                if (tabsOnly) {
                    edit.setFilter(3);
                }
                edit.setPreserveContent(preserveContent);
                edit.setDeletionType((tabsOnly ? 1 : 2));
                edit.execute();
            }
        }
    }

    /**
     * Toggle format action that works on the document roots through RootFormatOperation. Its
     * editability requirement watches the root list only while the action is attached.
     */
    public static class EditabilityRestrictedAction extends ToggleFormatAction {

        private ElementEditabilityRequirement requirement = new ElementEditabilityRequirement();

        public EditabilityRestrictedAction(String id, boolean caretDependent, XMLEditorKit editorKit, String presentationName, IdFormat idFormat1, IdFormat idFormat2, boolean toggled) {
            super(id, caretDependent, editorKit, presentationName, idFormat1, idFormat2, toggled, new RootFormatOperation(), editorKit.getDocumentRoots());

            requirement.setEditorKit(editorKit);
            addRequirement(requirement);
        }

        @Override
        public void attach() {
            super.attach();
            // The requirement's list is set on attach and cleared on detach, so a detached action
            // holds no reference to the root list.
            requirement.setElementList(getEditorKit().getDocumentRoots());
        }

        @Override
        public void detach() {
            super.detach();
            requirement.setElementList(null);
        }
    }

    /**
     * Style counterpart of EditabilityRestrictedAction, with the same attach and detach handling
     * of its requirement.
     */
    public static class EditabilityRestrictedStyleAction extends StyleFormatAction {

        private ElementEditabilityRequirement requirement = new ElementEditabilityRequirement();

        public EditabilityRestrictedStyleAction(String id, boolean caretDependent, XMLEditorKit editorKit, String presentationName, IdFormat idFormat, FormatRule _styleRule) {
            super(id, caretDependent, editorKit, presentationName, idFormat, _styleRule, new RootFormatOperation(), editorKit.getDocumentRoots());

            requirement.setEditorKit(editorKit);
            addRequirement(requirement);
        }

        @Override
        public void attach() {
            super.attach();
            requirement.setElementList(getEditorKit().getDocumentRoots());
        }

        @Override
        public void detach() {
            super.detach();
            requirement.setElementList(null);
        }
    }

    public static class InlineFormatAction extends ToggleFormatAction {

        /**
         * Inline toggle over the inline element list, with word expansion switched off.
         */
        public InlineFormatAction(String id, boolean caretDependent, XMLEditorKit editorKit, String presentationName, IdFormat idFormat1, IdFormat idFormat2, boolean toggled) {
            super(id, caretDependent, editorKit, presentationName, idFormat1, idFormat2, toggled, new DefaultFormatOperation(), editorKit.getInlineLevelElements());
            setExpandToWord(false);
        }
    }

    public static class InlineFormatStyleAction extends StyleFormatAction {

        /**
         * Inline style action over the inline element list through DefaultFormatOperation.
         */
        public InlineFormatStyleAction(String id, boolean caretDependent, XMLEditorKit editorKit, String presentationName, IdFormat idFormat, FormatRule _styleRule) {
            super(id, caretDependent, editorKit, presentationName, idFormat, _styleRule, new DefaultFormatOperation(), editorKit.getInlineLevelElements());
        }
    }

    public static class BlockFormatAction extends ToggleFormatAction {

        /**
         * Block toggle and style actions use the block element list instead of the inline one.
         */
        public BlockFormatAction(String id, boolean caretDependent, XMLEditorKit editorKit, String presentationName, IdFormat idFormat1, IdFormat idFormat2, boolean toggled) {
            super(id, caretDependent, editorKit, presentationName, idFormat1, idFormat2, toggled, new DefaultFormatOperation(), editorKit.getBlockLevelElements());
        }
    }

    public static class BlockFormatStyleAction extends StyleFormatAction {

        public BlockFormatStyleAction(String id, boolean caretDependent, XMLEditorKit editorKit, String presentationName, IdFormat idFormat, FormatRule _styleRule) {
            super(id, caretDependent, editorKit, presentationName, idFormat, _styleRule, new DefaultFormatOperation(), editorKit.getBlockLevelElements());
        }
    }

    // =================================================
    public static class CutAction extends EditorAction {

        /**
         * Cut, copy and paste forward to the component. Cut and copy pass flags 23 and 19, paste
         * passes 39.
         */
        public CutAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName, 23);
            setDefaultKeyStroke(ColorResources.cutKeyStroke());
        }

        @Override
        protected void performAction(ActionEvent e) {
            EditorComponent component = getComponent();
            if (component != null) {
                component.cut();
            }
        }
    }

    public static class CopyAction extends EditorAction {

        public CopyAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName, 19);
            setDefaultKeyStroke(ColorResources.copyKeyStroke());
        }

        @Override
        protected void performAction(ActionEvent e) {
            EditorComponent component = getComponent();
            if (component != null) {
                component.copy();
            }
        }
    }

    public static class PasteAction extends EditorAction {

        public PasteAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName, 39);
            setDefaultKeyStroke(ColorResources.pasteKeyStroke());
        }

        @Override
        protected void performAction(ActionEvent e) {
            EditorComponent component = getComponent();
            if (component != null) {
                component.paste();
            }
        }
    }

    // =================================================
    public static class GraphicAntialiasingAction extends BooleanPropertyAction {

        /**
         * The rendering toggles differ only in property name and default: graphic, text and image
         * antialiasing default to true, fractional metrics to false.
         */
        public GraphicAntialiasingAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName, 3, "graphicAntialiasing", true);
        }
    }

    public static class TextAntialiasingAction extends BooleanPropertyAction {

        public TextAntialiasingAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName, 3, "textAntialiasing", true);
        }
    }

    public static class ImageAntialiasingAction extends BooleanPropertyAction {

        public ImageAntialiasingAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName, 3, "imageAntialiasing", true);
        }
    }

    public static class FractionalMetricsAction extends BooleanPropertyAction {

        public FractionalMetricsAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName, 3, "fractionalMetrics", false);
        }
    }

    // =================================================
    // zoom
    public static class ZoomAction extends FloatPropertyAction {

        public ZoomAction(String id, boolean updateEnabled, XMLEditorKit editorKit, String presentationName) {
            // Editable zoom value on the zoom property with default 1.0, displayed with factor
            // 100, one decimal and a % unit. applyValue goes to the component's
            // setZoomContextSensitive.
            super(id, true, editorKit, presentationName, 3, "zoom", 1.0f);
            setPresentationType(3);
            setEditable(true);
            setDisplayFactor(100f);
            setDecimalsShown(true);
            setDecimalCount(1);
            setUnit("%");
        }

        @Override
        public void applyValue(float value) {
            EditorComponent component = getComponent();
            if (component != null) {
                component.setZoomContextSensitive(value);
            }
        }
    }

    public static class ZoomPresetAction extends FloatPropertyAction {

        /**
         * Preset zoom: the fixed value is applied through the same component call as the editable
         * zoom.
         */
        public ZoomPresetAction(String id, XMLEditorKit editorKit, String presentationName, float presetValue) {
            super(id, true, editorKit, presentationName, 3, "zoom", 1.0f);
            setPresetValue(presetValue);
        }

        @Override
        public void applyValue(float value) {
            EditorComponent component = getComponent();
            if (component != null) {
                component.setZoomContextSensitive(value);
            }
        }
    }

    public static class IncreaseZoomAction extends FloatPropertyAction {

        /**
         * Increase and decrease zoom take their value from the component's next or previous zoom
         * step, and after applying it they call setZoomModeByZoom.
         */
        public IncreaseZoomAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName, 3, "zoom", 1.0f);
            setPresentationType(2);
            setUsesComputedValue(true);
        }

        @Override
        public void applyValue(float value) {
            EditorComponent component = getComponent();
            if (component != null) {
                component.setZoomContextSensitive(value);
                component.setZoomModeByZoom();
            }
        }

        @Override
        protected float computeValue() {
            return getComponent().getNextZoom();
        }
    }

    public static class DecreaseZoomAction extends FloatPropertyAction {

        public DecreaseZoomAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName, 3, "zoom", 1.0f);
            setPresentationType(2);
            setUsesComputedValue(true);
        }

        @Override
        public void applyValue(float value) {
            EditorComponent component = getComponent();
            if (component != null) {
                component.setZoomContextSensitive(value);
                component.setZoomModeByZoom();
            }
        }

        @Override
        protected float computeValue() {
            return getComponent().getPreviousZoom();
        }
    }

    /**
     * Editable zoom mode selector with default 0; the option actions below set presets on the same
     * property.
     */
    public static class ZoomModeAction extends IntPropertyAction {

        public ZoomModeAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName, 3, "zoomMode", 0);
            setPresentationType(3);
            setEditable(true);
        }
    }

    public static class ZoomModeOptionAction extends IntPropertyAction {

        public ZoomModeOptionAction(String id, XMLEditorKit editorKit, String presentationName, int zoomMode) {
            super(id, true, editorKit, presentationName, 3, "zoomMode", 0);
            setPresetValue(zoomMode);
        }
    }

    // =================================================
    // text size
    public static class TextSizeAction extends FloatPropertyAction {

        /**
         * Text size counterpart of ZoomAction, applying values through
         * setTextSizeContextSensitive.
         */
        public TextSizeAction(String id, boolean updateEnabled, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName, 3, "textSize", 1.0f);
            setPresentationType(3);
            setEditable(true);
            setDisplayFactor(100f);
            setDecimalsShown(true);
            setDecimalCount(1);
            setUnit("%");
        }

        @Override
        public void applyValue(float value) {
            EditorComponent component = getComponent();
            if (component != null) {
                component.setTextSizeContextSensitive(value);
            }
        }
    }

    public static class TextSizePresetAction extends FloatPropertyAction {

        public TextSizePresetAction(String id, XMLEditorKit editorKit, String presentationName, float presetValue) {
            super(id, true, editorKit, presentationName, 3, "textSize", 1.0f);
            setPresetValue(presetValue);
        }

        @Override
        public void applyValue(float value) {
            EditorComponent component = getComponent();
            if (component != null) {
                component.setTextSizeContextSensitive(value);
            }
        }
    }

    public static class IncreaseTextSizeAction extends FloatPropertyAction {

        /**
         * Increase and decrease text size step through the component's next and previous text
         * sizes. Unlike zoom, no mode is updated afterwards.
         */
        public IncreaseTextSizeAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName, 3, "textSize", 1.0f);
            setPresentationType(2);
            setUsesComputedValue(true);
        }

        @Override
        public void applyValue(float value) {
            EditorComponent component = getComponent();
            if (component != null) {
                component.setTextSizeContextSensitive(value);
            }
        }

        @Override
        protected float computeValue() {
            return getComponent().getNextTextSize();
        }
    }

    public static class DecreaseTextSizeAction extends FloatPropertyAction {

        public DecreaseTextSizeAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName, 3, "textSize", 1.0f);
            setPresentationType(2);
            setUsesComputedValue(true);
        }

        @Override
        public void applyValue(float value) {
            EditorComponent component = getComponent();
            if (component != null) {
                component.setTextSizeContextSensitive(value);
            }
        }

        @Override
        protected float computeValue() {
            return getComponent().getPreviousTextSize();
        }
    }

    // =================================================
    // page
    public static class PageModeAction extends IntPropertyAction {

        /**
         * Editable page mode selector with default 0; options 0 to 2 are registered separately.
         */
        public PageModeAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName, 3, "pageMode", 0);
            setPresentationType(3);
            setEditable(true);
        }
    }

    public static class PageModeOptionAction extends IntPropertyAction {

        public PageModeOptionAction(String id, XMLEditorKit editorKit, String presentationName, int pageViewMode) {
            super(id, true, editorKit, presentationName, 3, "pageMode", 0);
            setPresetValue(pageViewMode);
        }
    }

    public static class PageIndexAction extends IntPropertyAction {

        /**
         * Editable page index with default -1, displayed with offset 1, three columns, and the
         * page count as a secondary value after " / ".
         */
        public PageIndexAction(String id, boolean updateEnabled, XMLEditorKit editorKit, String presentationName) {
            super(id, updateEnabled, editorKit, presentationName, 3, "pageIndex", -1);
            setPresentationType(3);
            setEditable(true);
            setDisplayOffset(1);
            setColumns(3);
            setSeparator(" / ");
            setSecondaryProperty("pageCount");
        }
    }

    /**
     * Preset variant that targets one fixed page index.
     */
    public static class PageIndexOptionAction extends IntPropertyAction {

        public PageIndexOptionAction(String id, boolean updateEnabled, XMLEditorKit editorKit, String presentationName, int pageIndex) {
            super(id, updateEnabled, editorKit, presentationName, 3, "pageIndex", -1);
            setPresetValue(pageIndex);
        }
    }

    public static class FirstPageAction extends IntPropertyAction {

        /**
         * First and last page take pageCount as the source for their computed preset.
         */
        public FirstPageAction(String id, boolean updateEnabled, XMLEditorKit editorKit, String presentationName) {
            super(id, updateEnabled, editorKit, presentationName, 3, "pageIndex", -1);
            setPresentationType(1);
            setPresetSourceProperty("pageCount");
            setUsesComputedValue(true);
        }

        /**
         * No pages gives -1, the property's default; otherwise the first page, 0.
         */
        @Override
        protected int computePresetValue(int pageCount) {
            return (pageCount == 0 ? -1 : 0);
        }
    }

    public static class LastPageAction extends IntPropertyAction {

        public LastPageAction(String id, boolean updateEnabled, XMLEditorKit editorKit, String presentationName) {
            super(id, updateEnabled, editorKit, presentationName, 3, "pageIndex", -1);
            setPresentationType(1);
            setPresetSourceProperty("pageCount");
            setUsesComputedValue(true);
        }

        /**
         * pageCount - 1: 12 pages give 11, and 0 pages give -1, the same as the first-page action.
         */
        @Override
        protected int computePresetValue(int pageCount) {
            return pageCount - 1;
        }
    }

    public static class NextPageAction extends IntPropertyAction {

        public NextPageAction(String id, boolean updateEnabled, XMLEditorKit editorKit, String presentationName) {
            super(id, updateEnabled, editorKit, presentationName, 3, "pageIndex", -1);
            setPresentationType(2);
            setUsesComputedValue(true);
        }

        /**
         * Steps one page forward, clamped to the last page: index 3 of 5 pages gives 4, index 4
         * stays 4, and index -1 gives 0. Without pages the index is kept.
         */
        @Override
        protected int computeValue() {
            int pageCount = getComponent().getPageCount();
            if (pageCount == 0) {
                return getIntValue();
            } else {
                return Math.min(getIntValue() + 1, pageCount - 1);
            }
        }
    }

    public static class PreviousPageAction extends IntPropertyAction {

        public PreviousPageAction(String id, boolean updateEnabled, XMLEditorKit editorKit, String presentationName) {
            super(id, updateEnabled, editorKit, presentationName, 3, "pageIndex", -1);
            setPresentationType(2);
            setUsesComputedValue(true);
        }

        /**
         * Steps one page back, clamped at 0: index 3 gives 2, while index 0 and index -1 both give
         * 0. Without pages the index is kept.
         */
        @Override
        protected int computeValue() {
            int pageCount = getComponent().getPageCount();
            if (pageCount == 0) {
                return getIntValue();
            } else {
                return Math.max(getIntValue() - 1, 0);
            }
        }
    }

    // =================================================
    public static class RefreshAction extends EditorAction {

        /**
         * Mode used when the action command does not supply one.
         */
        private int refreshMode = 0;

        public RefreshAction(String id, XMLEditorKit editorKit, String presentationName, int mode) {
            super(id, true, editorKit, presentationName, 1);
            refreshMode = mode;
        }

        public int getRefreshMode() {
            return refreshMode;
        }

        @Override
        protected void performAction(ActionEvent e) {
            EditorComponent component = getComponent();
            if (component != null) {
                // The action command may choose the refresh mode; otherwise the configured mode is
                // used.
                component.refresh(parseRefreshMode(e.getActionCommand()));
            }
        }

        // the action command may carry a refresh mode; falls back to the configured mode
        private int parseRefreshMode(String mode) {
            // A numeric command wins, so "3" gives 3. A null command, or one that fails to parse
            // such as "refresh", gives the configured mode because the parse exception is
            // swallowed.
            try {
                if (mode != null) {
                    return Integer.parseInt(mode);
                }
            } catch (Exception ex) {
            }
            return refreshMode;
        }
    }

    // =================================================
    // markers
    public static class ShowMarkersAction extends BooleanPropertyAction {

        public ShowMarkersAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName, 3, "showMarkers", false);
        }
    }

    public static class ShowTableGridAction extends BooleanPropertyAction {

        public ShowTableGridAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName, 3, "showTableGrid", true);
        }
    }

    public static class ShowContainerGridAction extends BooleanPropertyAction {

        public ShowContainerGridAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName, 3, "showContainerGrid", true);
        }
    }

    // =================================================
    // SpellCheckXX
    protected abstract class SpellCheckActionBase extends EditorAction {

        /**
         * Listener on the component's spellCheckEngine property, registered only while the action
         * is attached.
         */
        private SpellCheckEngineListener engineListener = new SpellCheckEngineListener();

        public SpellCheckActionBase(String id, boolean updateEnabled, XMLEditorKit editorKit, String presentationName, int componentFlag) {
            super(id, updateEnabled, editorKit, presentationName, componentFlag);
        }

        /**
         * The isAttached guards make attach and detach idempotent, so the engine listener is never
         * added or removed twice.
         */
        @Override
        public void attach() {
            if (!isAttached()) {
                super.attach();
                EditorComponent component = getComponent();
                component.addPropertyChangeListener("spellCheckEngine", engineListener);
            }
        }

        @Override
        public void detach() {
            if (isAttached()) {
                EditorComponent component = getComponent();
                component.removePropertyChangeListener("spellCheckEngine", engineListener);
                super.detach();
            }
        }

        private boolean hasSpellCheckEngine() {
            EditorComponent component = getComponent();
            if (component != null) {
                return (component.getSpellCheckEngine() != null);
            } else {
                return false;
            }
        }

        /**
         * A request to enable is honoured only when a spell check engine and a document are
         * present; every other case disables the action.
         */
        @Override
        public void setEnabled(boolean updateEnabled) {
            if (updateEnabled && hasSpellCheckEngine() && XMLEditorKit.this.hasDocument()) {
                super.setEnabled(updateEnabled);
            } else {
                super.setEnabled(false);
            }
        }

        private class SpellCheckEngineListener implements PropertyChangeListener {

            @Override
            public void propertyChange(PropertyChangeEvent event) {
                // Enables only when an engine appears where there was none, and disables when it
                // goes away. Swapping one engine for another leaves the state unchanged, and
                // enabling still passes through setEnabled's engine and document checks.
                if (event.getNewValue() != null) {
                    if (event.getOldValue() == null) {
                        SpellCheckActionBase.this.setEnabled(true);
                    }
                } else {
                    SpellCheckActionBase.this.setEnabled(false);
                }
            }
        }
    }

    private class AutoSpellCheckAction extends SpellCheckActionBase {

        /**
         * Keeps the selected state in step with the spell checker's spellCheckerEnabled property.
         */
        private SpellCheckerEnabledListener enabledListener = new SpellCheckerEnabledListener();

        public AutoSpellCheckAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName, 3);
            // Starts disabled; attach re-evaluates the state through setEnabled.
            setEnabled(false);
        }

        @Override
        public void attach() {
            if (!isAttached()) {
                super.attach();
                // Reaches the component through the kit field and registers the enabled listener
                // before the state is evaluated.
                XMLEditorKit.this.component.getSpellChecker().addPropertyChangeListener("spellCheckerEnabled", enabledListener);
                setEnabled(true);
                // On attach, the selected state is taken from the spell checker's current enabled
                // flag.
                putValue("SelectedState", isSpellCheckEnabled());
            }
        }

        @Override
        public void detach() {
            if (isAttached()) {
                XMLEditorKit.this.component.getSpellChecker().removePropertyChangeListener("spellCheckerEnabled", enabledListener);
                setEnabled(false);
                super.detach();
            }
        }

        @Override
        protected void performAction(ActionEvent e) {
            EditorComponent component = getComponent();
            if (component != null) {
                // Toggles the spell checker. The second read sees the new state, so markers are
                // removed only when checking was just turned off.
                component.getSpellChecker().setEnabled(!isSpellCheckEnabled());
                if (!isSpellCheckEnabled()) {
                    component.getSpellChecker().removeAllMisspelledMarker();
                }
            }
        }

        private boolean isSpellCheckEnabled() {
            return getComponent().getSpellChecker().isEnabled();
        }

        private class SpellCheckerEnabledListener implements PropertyChangeListener {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Any change of the checker's enabled flag is mirrored into the selected state.
                AutoSpellCheckAction.this.setSelected(AutoSpellCheckAction.this.isSpellCheckEnabled());
            }
        }
    }

    // =================================================
    // aliases of toolkit actions
    public static class DefaultKeyTypedAction extends InlineToolkit.TypingAction {

        /**
         * Alias classes: each constructor forwards its arguments to the toolkit action it extends
         * and adds nothing, so these names reach toolkit actions through this class.
         */
        public DefaultKeyTypedAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, editorKit, presentationName);
        }
    }

    public static class InsertTabAction extends InlineToolkit.IndentAction {

        public InsertTabAction(String id, boolean caretDependent, XMLEditorKit editorKit, String presentationName) {
            super(id, caretDependent, editorKit, presentationName);
        }
    }

    public static class InsertParagraphBreakAction extends BlockToolkit.NewParagraphAction {

        public InsertParagraphBreakAction(String id, boolean caretDependent, XMLEditorKit editorKit, String presentationName) {
            super(id, caretDependent, editorKit, presentationName);
        }
    }

    public static class DeleteTabAction extends InlineToolkit.DeleteSpacesAction {

        public DeleteTabAction(String id, boolean caretDependent, XMLEditorKit editorKit, String presentationName) {
            super(id, caretDependent, editorKit, presentationName);
        }
    }

    public static class ForwardCharacterDeleteAction extends InlineToolkit.DeleteNextCharacterAction {

        public ForwardCharacterDeleteAction(String id, boolean caretDependent, XMLEditorKit editorKit, String presentationName) {
            super(id, caretDependent, editorKit, presentationName);
        }
    }

    public static class BackwardCharacterDeleteAction extends InlineToolkit.DeletePreviousCharacterAction {

        public BackwardCharacterDeleteAction(String id, boolean caretDependent, XMLEditorKit editorKit, String presentationName) {
            super(id, caretDependent, editorKit, presentationName);
        }
    }

    public static class NextParagraphBreakDeleteAction extends BlockToolkit.DeleteBlockForwardAction {

        public NextParagraphBreakDeleteAction(String id, boolean caretDependent, XMLEditorKit editorKit, String presentationName) {
            super(id, caretDependent, editorKit, presentationName);
        }
    }

    public static class PreviousParagraphBreakDeleteAction extends BlockToolkit.DeleteBlockBackwardAction {

        public PreviousParagraphBreakDeleteAction(String id, boolean caretDependent, XMLEditorKit editorKit, String presentationName) {
            super(id, caretDependent, editorKit, presentationName);
        }
    }

    public static class BlockDeleteAction extends BlockToolkit.ClearParagraphsAction {

        public BlockDeleteAction(String id, boolean caretDependent, XMLEditorKit editorKit, String presentationName) {
            super(id, caretDependent, editorKit, presentationName);
        }
    }

    public static class ParagraphToggleAction extends BlockToolkit.ParagraphFormatAction {

        public ParagraphToggleAction(String id, boolean caretDependent, XMLEditorKit editorKit, String presentationName, IdFormat idFormat1, IdFormat idFormat2, boolean toggled) {
            super(id, caretDependent, editorKit, presentationName, idFormat1, idFormat2, toggled);
        }
    }

    public static class ParagraphStyleRuleAction extends BlockToolkit.ParagraphStyleAction {

        public ParagraphStyleRuleAction(String id, boolean caretDependent, XMLEditorKit editorKit, String presentationName, IdFormat idFormat, FormatRule _styleRule) {
            super(id, caretDependent, editorKit, presentationName, idFormat, _styleRule);
        }
    }

    public static class InsertNextElementTemplateAction extends BlockToolkit.PasteNextElementTemplateAction {

        public InsertNextElementTemplateAction(String id, boolean caretDependent, XMLEditorKit editorKit, String presentationName) {
            super(id, caretDependent, editorKit, presentationName);
        }
    }

    public static class InsertParagraphAtBoundaryAction extends BlockToolkit.ParagraphBoundaryAction {

        public InsertParagraphAtBoundaryAction(String id, boolean caretDependent, XMLEditorKit editorKit, String presentationName, int boundaryType, boolean after) {
            super(id, caretDependent, editorKit, presentationName, boundaryType, after);
        }
    }

    public static class InsertListItemBreakAction extends ListToolkit.ListItemBreakAction {

        public InsertListItemBreakAction(String id, boolean caretDependent, XMLEditorKit editorKit, String presentationName) {
            super(id, caretDependent, editorKit, presentationName);
        }
    }

    public static class DeleteCommentAction extends CommentToolkit.RemoveCommentAction {

        public DeleteCommentAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, true, editorKit, presentationName);
        }
    }

    public static class ShowCommentsAction extends CommentListStyleRange.CommentStyleAction {

        public ShowCommentsAction(String id, XMLEditorKit editorKit, String presentationName, int commentStyle) {
            super(id, editorKit, presentationName, commentStyle);
        }
    }

    public static class SelectTableAction extends TableToolkit.SelectTablesAction {

        public SelectTableAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, editorKit, presentationName);
        }
    }

    public static class SelectTableCaptionAction extends TableToolkit.SelectCaptionElementsAction {

        public SelectTableCaptionAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, editorKit, presentationName);
        }
    }

    public static class SelectTableRowAction extends TableToolkit.SelectRowsAction {

        public SelectTableRowAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, editorKit, presentationName);
        }
    }

    public static class SelectTableColumnAction extends TableToolkit.SelectColumnsAction {

        public SelectTableColumnAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, editorKit, presentationName);
        }
    }

    public static class SelectTableCellAction extends TableToolkit.SelectCellsAction {

        public SelectTableCellAction(String id, XMLEditorKit editorKit, String presentationName) {
            super(id, editorKit, presentationName);
        }
    }

    // =================================================
    // element extensions
    public static class EditElementExtensionAction extends EditorAction {

        /**
         * Requirement whose element list follows the kit's editable element extension list,
         * through the binding set up in the constructor.
         */
        private ElementListRequirement requirement = new ElementListRequirement();

        public EditElementExtensionAction(String id, boolean caretDependent, XMLEditorKit editorKit, String presentationName) {
            super(id, caretDependent, editorKit, presentationName, 23);
            addRequirement(requirement);
            // keeps the requirement's element list in sync with the kit's extension element list
            new PropertyBinding(editorKit, "editableElementExtensionElementList", requirement, "elementList", 1);
        }

        /**
         * Looks up the editable extension at the caret, records a path to its element, starts
         * editing, and moves the caret to a point at the resolved path. The path is resolved only
         * after startEditing, so the caret target is found by path rather than through the node
         * reference held before editing began.
         */
        @Override
        protected void performAction(ActionEvent e) {
            ReplacedElementExtension extension = getEditorKit().getReplacedElementExtensionAtCaret();
            if (extension != null) {
                NodePath path = new NodePath((Element) extension.getBoxView().getNode());
                extension.startEditing();
                getEditorKit().getCaret().move(RangePoint.createAt(path.resolve()));
            }
        }
    }
}
