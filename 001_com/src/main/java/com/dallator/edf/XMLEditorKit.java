package com.dallator.edf;
import com.dallator.edf.action.ContextHandler;
import com.dallator.edf.action.ContextHandlerList;
import com.dallator.edf.autocorrect.trigger.WordFinishedTrigger;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.changes.ChangeToolkit;
import com.dallator.edf.comments.CommentToolkit;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.editop.ElementPathCollector;
import com.dallator.edf.editop.ElementResizeManager;
import com.dallator.edf.editop.ElementSiblingCollector;
import com.dallator.edf.editop.GenericFormatProvider;
import com.dallator.edf.format.FormatList;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.references.ReferenceToolkit;
import com.dallator.edf.resources.EDFAnchor;
import com.dallator.edf.rootblock.RootBlockToolkit;
import com.dallator.edf.styletemplates.StyleTemplateManager;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.edf.transfer.ExportHandler;
import com.dallator.edf.transfer.ImportHandler;
import com.dallator.util.ListenerList;
import com.dallator.util.Log;
import com.dallator.util.action.ActionPool;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.BeanPropertySynchronizer;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.style.StyleResolver;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;
import com.dallator.edf.changes.DefaultFinalizer;
import com.dallator.edf.comments.CommentListStyleRange;
import com.dallator.edf.editop.DeletionFinalizer;
import com.dallator.edf.editop.InsertionFinalizer;
import com.dallator.edf.action.ActionObserver;
import com.dallator.edf.action.ActionPerformedEvent;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockConfig;
import com.dallator.edf.comments.CommentConfig;
import com.dallator.edf.comments.CommentList;
import com.dallator.edf.container.ContainerConfig;
import com.dallator.edf.editop.ElementHandler;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.NodeFormatProvider;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatProvider;
import com.dallator.edf.inline.InlineConfig;
import com.dallator.edf.lists.ListConfig;
import com.dallator.edf.rootblock.RootBlockFormattingRule;
import com.dallator.edf.tables.TableConfig;
import com.dallator.edf.transfer.DefaultImportHandler;
import com.dallator.edf.transfer.ImportFlavor;
import com.dallator.edf.transfer.XMLTransferHandler;
import com.dallator.util.MapIterator;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.model.dom.PSVIDOMImplementationImplExt;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;
import java.awt.event.ActionEvent;
import java.util.Collection;
import javax.swing.TransferHandler;
import org.w3c.dom.DocumentType;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.edf.editop.CloneRule;
import com.dallator.edf.editop.Deletion;
import com.dallator.edf.editop.Insertion;
import com.dallator.edf.editop.Replacement;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.transfer.DefaultExportHandler;
import com.dallator.edf.transfer.ExportFlavor;
import com.dallator.util.dom.RangeToolkit;
import org.w3c.dom.Element;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.edf.block.BlockFragment;
import com.dallator.util.StringToolkit;
import com.dallator.util.css.properties.ReplacedElementProperty;
import com.dallator.xml.core.model.style.PseudoElementToolkit;
import com.dallator.xml.sourceloader.XMLSerializer;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import com.dallator.edf.action.BooleanPropertyAction;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.IntegerPropertyAction;
import com.dallator.edf.util.ToPlainTextTransformer;
import com.dallator.util.ResourceToolkit;
import com.dallator.util.action.ActionPoolEvent;
import com.dallator.util.action.ActionPoolListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import com.dallator.edf.action.ElementEditabilityRequirement;
import com.dallator.edf.action.FloatPropertyAction;
import com.dallator.edf.action.FormatIterationAction;
import com.dallator.edf.action.FormattingAction;
import com.dallator.edf.editop.ElementFormattingOperation;
import com.dallator.edf.editop.GenericFormatting;
import com.dallator.edf.format.FormatRule;
import com.dallator.edf.format.FormatRuleCleanup;
import com.dallator.edf.format.FormatRuleList;
import com.dallator.edf.inline.InlineContextAdjuster;
import com.dallator.util.swing.SwingToolkit;
import java.awt.event.KeyEvent;

/**
 * Editing kit bound to a EditorComponent. It owns the caret, document, action pool, handler lists
 * and per-area toolkits, and exposes its state as bean properties under the names declared below.
 */
public class XMLEditorKit extends BeanObject {
	
	//
	// STATIC FIELD
    //
	public final static String XML_CONTEXTACTION_STYLESHEET = URLToolkit.getResource( EDFAnchor.class, "contextActionXml.css" ).toExternalForm();
	
	
	//
	// PROPERTY FIELDS
	//

	public static final String MARKUP_LANGUAGE_CONFIG_PROPERTY_NAME = "markupLanguageConfig";
	/**
	 * These strings serve as property keys, so changing the text changes the key for every user of
	 * the name.
	 */
	public static final String COMPONENT_PROPERTY_NAME = "component";
	public static final String CARET_PROPERTY_NAME = "caret";
	
	public static final String DOCUMENT_PROPERTY_NAME = "document";

	/**
	 * A kit starts without a component.
	 */
	public static final EditorComponent COMPONENT_DEFAULT_VALUE = null;
	public static final String CURRENT_ELEMENTS_PROPERTY_NAME = "currentElements";
	public static final String CURRENT_ANCESTOR_FRAGMENT_PROPERTY_NAME = "currentAncestorFragment";

	
	public static final String ID_PROPERTY = "-ro-id";

	
	public static final String MOVE_UP_ACTION = "move-up";
	public static final String MOVE_DOWN_ACTION = "move-down";
	public static final String MOVE_LEFT_ACTION = "move-left";
	public static final String MOVE_RIGHT_ACTION = "move-right";
	
	public static final String MOVE_WORD_LEFT_ACTION = "move-word-left";
	public static final String MOVE_WORD_RIGHT_ACTION = "move-word-right";

	public static final String MOVE_NEXT_WORD_ACTION = "move-next-word";
	public static final String MOVE_PREVIOUS_WORD_ACTION = "move-previous-word";

	public static final String MOVE_NEXT_PAGE_ACTION = "move-next-page";
	public static final String MOVE_PREVIOUS_PAGE_ACTION = "move-previous-page";
	
	public static final String MOVE_LINE_START_ACTION = "move-line-start";
	public static final String MOVE_LINE_END_ACTION = "move-line-end";
	
	public static final String MOVE_PAGE_START_ACTION = "move-page-start";
	public static final String MOVE_PAGE_END_ACTION = "move-page-end";
	
	public static final String MOVE_DOCUMENT_START_ACTION = "move-document-start";
	public static final String MOVE_DOCUMENT_END_ACTION = "move-document-end";
	
	public static final String MOVE_PAGE_UP_ACTION = "move-page-up";
	public static final String MOVE_PAGE_DOWN_ACTION = "move-page-down";

	public static final String MOVE_NEXT_BLOCK_ACTION = "move-next-block";
	public static final String MOVE_PREVIOUS_BLOCK_ACTION = "move-previous-block";

	public static final String MOVE_NEXT_TABLE_CELL_ACTION = "move-next-table-cell";
	public static final String MOVE_PREVIOUS_TABLE_CELL_ACTION = "move-previous-table-cell";
	
	
	public static final String SELECT_UP_ACTION = "select-up";
	public static final String SELECT_DOWN_ACTION = "select-down";
	public static final String SELECT_LEFT_ACTION = "select-left";
	public static final String SELECT_RIGHT_ACTION = "select-right";
	
	public static final String SELECT_WORD_LEFT_ACTION = "select-word-left";
	public static final String SELECT_WORD_RIGHT_ACTION = "select-word-right";

	public static final String SELECT_NEXT_WORD_ACTION = "select-next-word";
	public static final String SELECT_PREVIOUS_WORD_ACTION = "select-previous-word";

	public static final String SELECT_NEXT_BLOCK_ACTION = "select-next-block";
	public static final String SELECT_PREVIOUS_BLOCK_ACTION = "select-previous-block";

	public static final String SELECT_NEXT_PAGE_ACTION = "select-next-page";
	public static final String SELECT_PREVIOUS_PAGE_ACTION = "select-previous-page";
	
	public static final String SELECT_LINE_START_ACTION = "select-line-start";
	public static final String SELECT_LINE_END_ACTION = "select-line-end";
	
	public static final String SELECT_PAGE_START_ACTION = "select-page-start";
	public static final String SELECT_PAGE_END_ACTION = "select-page-end";
	
	public static final String SELECT_DOCUMENT_START_ACTION = "select-document-start";
	public static final String SELECT_DOCUMENT_END_ACTION = "select-document-end";
	
	public static final String SELECT_PAGE_UP_ACTION = "select-page-up";
	public static final String SELECT_PAGE_DOWN_ACTION = "select-page-down";

	public static final String SELECT_WORD_ACTION = "select-word";
	public static final String SELECT_SENTENCE_ACTION = "select-sentence";
	public static final String SELECT_LINE_ACTION = "select-line";

	public static final String SELECT_BLOCK_ACTION = "select-block";

	public static final String SELECT_PAGE_ACTION = "select-page";

	public static final String SELECT_TABLE_ACTION = "select-table";

	public static final String SELECT_TABLE_CAPTION_ACTION = "select-table-caption";

	public static final String SELECT_TABLE_ROW_ACTION = "select-table-row";

	public static final String SELECT_TABLE_COLUMN_ACTION = "select-table-column";

	public static final String SELECT_TABLE_CELL_ACTION = "select-table-cell";

	public static final String SELECT_LIST_ACTION = "select-list";
	
	public static final String SELECT_LIST_ITEM_ACTION = "select-list-item";
	
	public static final String SELECT_ALL_ACTION = "select-all";
	
	
	public static final String SCROLL_UP_ACTION = "scroll-up";
	public static final String SCROLL_DOWN_ACTION = "scroll-down";
	public static final String SCROLL_LEFT_ACTION = "scroll-left";
	public static final String SCROLL_RIGHT_ACTION = "scroll-right";
	
	
	/**
	 * The key actions are named after the physical key. Delete and backspace use "delete-forward"
	 * and "delete-backward", which are separate from the character-level delete actions.
	 */
	public static final String RETURN_KEY_ACTION = "return-key";
	public static final String DELETE_KEY_ACTION = "delete-forward";
	public static final String BACKSPACE_KEY_ACTION = "delete-backward";
	public static final String DEFAULT_KEY_TYPED_ACTION = "default-key-typed";
	public static final String TAB_KEY_ACTION = "tab-key";
	public static final String SHIFT_TAB_KEY_ACTION = "shift-tab-key";
	
	
	public static final String DELETE_SELECTION_ACTION = "delete-selection";
	public static final String DELETE_SELECTION_SPECIAL_ACTION = "delete-selection-special";
	public static final String DELETE_TAB_ACTION = "delete-tab";
	public static final String DELETE_NEXT_CHARACTER_ACTION = "delete-next-character";
	public static final String DELETE_PREVIOUS_CHARACTER_ACTION = "delete-previous-character";
	public static final String DELETE_NEXT_PARAGRAPH_BREAK_ACTION = "delete-next-paragraph-break";
	public static final String DELETE_PREVIOUS_PARAGRAPH_BREAK_ACTION = "delete-previous-paragraph-break";
	public static final String DELETE_BLOCK_ACTION = "delete-block";

	public static final String DELETE_NEXT_WORD_ACTION = "delete-next-word";
	public static final String DELETE_PREVIOUS_WORD_ACTION = "delete-previous-word";
	
	public static final String INSERT_TAB_ACTION = "insert-tab";
	public static final String INSERT_PARAGRAPH_BREAK_ACTION = "insert-paragraph-break";
	public static final String INSERT_LIST_ITEM_BREAK_ACTION = "insert-list-item-break";
	public static final String INSERT_NEXT_ELEMENT_TEMPLATE_ACTION = "insert-next-element-template";
	public static final String INSERT_PARAGRAPH_BEFORE_BLOCK_ACTION = "insert-paragraph-before-block";
	public static final String INSERT_PARAGRAPH_AFTER_BLOCK_ACTION = "insert-paragraph-after-block";
	public static final String INSERT_PARAGRAPH_BEFORE_CONTAINER_ACTION = "insert-paragraph-before-container";
	public static final String INSERT_PARAGRAPH_AFTER_CONTAINER_ACTION = "insert-paragraph-after-container";
	public static final String INSERT_PARAGRAPH_BEFORE_LIST_ACTION = "insert-paragraph-before-list";
	public static final String INSERT_PARAGRAPH_AFTER_LIST_ACTION = "insert-paragraph-after-list";
	public static final String INSERT_PARAGRAPH_BEFORE_TABLE_ACTION = "insert-paragraph-before-table";
	public static final String INSERT_PARAGRAPH_AFTER_TABLE_ACTION = "insert-paragraph-after-table";

	public static final String CUT_ACTION = "cut";
	public static final String COPY_ACTION = "copy";
	public static final String PASTE_ACTION = "paste";
	
	
	public static final String TOGGLE_GRAPHIC_ANTIALIASING_ACTION = "toggle-graphic-antialiasing";
	public static final String TOGGLE_TEXT_ANTIALIASING_ACTION = "toggle-text-antialiasing";
	public static final String TOGGLE_IMAGE_ANTIALIASING_ACTION = "toggle-image-antialiasing";
	public static final String TOGGLE_FRACTIONAL_METRICS_ACTION = "toggle-fractional-metrics";
	
	public static final String ZOOM_ACTION = "zoom";
	public static final String ZOOM_10_ACTION = "zoom-10";
	public static final String ZOOM_25_ACTION = "zoom-25";
	public static final String ZOOM_50_ACTION = "zoom-50";
	public static final String ZOOM_75_ACTION = "zoom-75";
	public static final String ZOOM_100_ACTION = "zoom-100";
	public static final String ZOOM_125_ACTION = "zoom-125";
	public static final String ZOOM_150_ACTION = "zoom-150";
	public static final String ZOOM_175_ACTION = "zoom-175";
	public static final String ZOOM_200_ACTION = "zoom-200";
	public static final String ZOOM_300_ACTION = "zoom-300";
	public static final String ZOOM_400_ACTION = "zoom-400";
	public static final String ZOOM_500_ACTION = "zoom-500";
	
	public static final String INCREASE_ZOOM_ACTION = "increase-zoom";
	public static final String DECREASE_ZOOM_ACTION = "decrease-zoom";
	public static final String ZOOM_MODE_ACTION = "zoom-mode";
	public static final String ZOOM_MODE_USER_DEFINED_ACTION = "zoom-mode-user-defined";
	public static final String ZOOM_MODE_WINDOW_WIDTH_ACTION = "zoom-mode-window-width";
	public static final String ZOOM_MODE_WINDOW_HEIGHT_ACTION = "zoom-mode-window-height";
	
	public static final String TEXT_SIZE_ACTION = "text-size";
	public static final String TEXT_SIZE_LARGE_ACTION = "text-size-large";
	public static final String TEXT_SIZE_NORMAL_ACTION = "text-size-normal";
	public static final String TEXT_SIZE_SMALL_ACTION = "text-size-small";
	public static final String INCREASE_TEXT_SIZE_ACTION = "increase-text-size";
	public static final String DECREASE_TEXT_SIZE_ACTION = "decrease-text-size";
	
	public static final String PAGE_MODE_ACTION = "page-mode";
	public static final String PAGE_MODE_CONTINUOUS_ACTION = "page-mode-continuous";
	public static final String PAGE_MODE_SINGLE_SIDED_ACTION = "page-mode-single-sided";
	public static final String PAGE_MODE_DOUBLE_SIDED_ACTION = "page-mode-double-sided";

	public static final String PAGE_INDEX_ACTION = "page-index";
	public static final String PAGE_INDEX_FIRST_ACTION = "page-index-first";
	public static final String PAGE_INDEX_LAST_ACTION = "page-index-last";
	public static final String INCREASE_PAGE_INDEX_ACTION = "increase-page-index";
	public static final String DECREASE_PAGE_INDEX_ACTION = "decrease-page-index";
	
	public static final String REFRESH_ALL_ACTION = "refresh-all";
	public static final String REFRESH_BOXES_ACTION = "refresh-boxes";
	public static final String REFRESH_STYLE_ACTION = "refresh-style";
	public static final String REFRESH_LAYOUT_ACTION = "refresh-layout";
	public static final String REFRESH_POSITION_ACTION = "refresh-position";
	
	
	/**
	 * The action key is "toggle-show-marks"; lookups go by this string, not by the constant's
	 * name.
	 */
	public static final String TOGGLE_SHOW_MARKERS_ACTION = "toggle-show-marks";
	public static final String TOGGLE_SHOW_TABLE_GRID_ACTION = "toggle-show-table-grid";
	public static final String TOGGLE_SHOW_CONTAINER_GRID_ACTION = "toggle-show-container-grid";
	public static final String TOGGLE_AUTO_SPELLCHECK_ACTION = "toggle-auto-spellcheck";
	public static final String SET_SPELLCHECK_LANGUAGE_ACTION = "set-spellcheck-language";
	
	public static final String REMOVE_COMMENT_ACTION = "remove-comment";
	public static final String REMOVE_ALL_COMMENTS_ACTION = "remove-all-comments";
	public static final String SHOW_COMMENTS_DISABLED_ACTION = "show-comments-disabled";
	public static final String SHOW_COMMENTS_INLINE_ACTION = "show-comments-inline";
	public static final String SHOW_COMMENTS_BUBBLES_ACTION = "show-comments-bubbles";
	
	

	/**
	 * Both flags default to false, so insertion and inline formatting are not disabled until a
	 * flag is set.
	 */
	public static final String INSERTION_DISABLED_PROPERTY_NAME = "insertionDisabled";
	public static final boolean INSERTION_DISABLED_DEFAULT_VALUE = false;
	public static final String INLINE_FORMATTING_DISABLED_PROPERTY_NAME = "inlineFormattingDisabled";
	public static final boolean INLINE_FORMATTING_DISABLED_DEFAULT_VALUE = false;
	
	
	/**
	 * Cursors are created once at class initialization and shared by every kit instance.
	 */
	private static final Cursor selectTopCursor = getCursor( "selectTopCursor.gif", 7, 17, "selectTopCursor" );
	/**
     * The default cursor for the bottom border of a table selection.
     */
	private static final Cursor selectBottomCursor = getCursor( "selectBottomCursor.gif", 7, 0, "selectBottomCursor" );
	/**
     * The default cursor for the left border of a table selection.
     */
	private static final Cursor selectLeftCursor = getCursor( "selectLeftCursor.gif", 17, 7, "selectLeftCursor" );
	/**
     * The default cursor for the right border of a table selection.
     */
	private static final Cursor selectRightCursor = getCursor( "selectRightCursor.gif", 0, 7, "selectRightCursor" );
	/**
     * The default cursor shown when a column width is changed.
     */
	private static final Cursor resizeWidthCursor = getCursor( "resizeWidthCursor.gif", 11, 5, "resizeWidthCursor" );
	/**
     * The default cursor shown when a row height is changed.
     */
	private static final Cursor resizeHeightCursor = getCursor( "resizeHeightCursor.gif", 5, 11, "resizeHeightCursor" );
	
	
	
	//
	// PRIVATE FIELDS
	//

	private Log log = new Log();
	private BeanPropertySynchronizer propertySynchronizer;
	/**
	 * The pool gets its listener as the first step of construction, before any action is
	 * registered through putAction.
	 */
	private ActionPool actionPool = new ActionPool();
	private ListenerList actionObservers;
	private boolean observerNotifying;
	
	private EditableElementIterator editableElementIterator = new EditableElementIterator();
	private BlockLevelIterator blockLevelIterator = new BlockLevelIterator();
	private IdManager idManager;
	private WordFinishedTrigger wordFinishedTrigger;
	/**
     * All clone rules for the editor kit in priority order.
     */
	private ArrayList cloneRules;
	
	/**
     * The manager for element resize operations.
     */
	private ElementResizeManager elementResizeManager;
	
	/**
	 * Starts with a default config, so it is not null before another config is assigned.
	 */
	private MarkupLanguageConfig markupLanguageConfig = new MarkupLanguageConfig();

	private FormatList documentRootFormats;
	private DocumentRootElementList documentRootElementList = new DocumentRootElementList();
	
	private ElementSiblingCollector siblingCollector;
	private ChangeToolkit changeToolkit;
	
	/**
	 * Final but not initialized here, so every constructor must assign it. The inline element list
	 * reads it only when it collects, which must not happen before that assignment.
	 */
	final ElementPathCollector inlinePathCollector;
	final InlineLevelElementList inlineElementList = new InlineLevelElementList();
	final GenericFormatProvider inlineFormatProvider;
	
	final FormatList inlineFormatList = new FormatList();
	
	/**
	 * Final and assigned only in the constructor; the block element list reads it at collect time,
	 * so collecting must wait until it is set.
	 */
	final ElementPathCollector blockPathCollector;
	final BlockLevelElementList blockElementList = new BlockLevelElementList();
	final GenericFormatProvider blockFormatProvider;

	final FormatList blockFormatList = new FormatList();
	
	private ElementElementList currentElementList = new ElementElementList();
	/**
	 * Null until a current ancestor fragment is set.
	 */
	private Range currentAncestorFragment;
	
	/**
	 * These toolkits are built in field initializers and receive this before the constructor body
	 * runs. At that point fields declared further down, such as component, caret and the handler
	 * lists, are still null, and the final path collectors and format providers are unassigned, so
	 * a toolkit constructor must not rely on any of them.
	 */
	private InlineToolkit inlineToolkit = new InlineToolkit( this );
	/**
     * A block toolkit takes care of blocks and block operations.
     */
	private BlockToolkit blockToolkit = new BlockToolkit( this );
	/**
     * The toolkit for container elements.
     */
	private ContainerToolkit containerToolkit = new ContainerToolkit( this );
	/**
     * The toolkit for lists.
     */
	private ListToolkit listToolkit = new ListToolkit( this );
	/**
     * The toolkit for tables.
     */
	private TableToolkit tableToolkit = new TableToolkit( this );
	private RootBlockToolkit rootBlockToolkit = new RootBlockToolkit( this );
	private CommentToolkit commentToolkit = new CommentToolkit( this );
	private StyleTemplateManager styleTemplateManager = new StyleTemplateManager( this );
	/**
     * The toolkit for references like bookmark anchors.
     */
	private ReferenceToolkit referenceToolkit = new ReferenceToolkit( this );
	private DocumentStatisticsToolkit documentStatisticsToolkit = new DocumentStatisticsToolkit( this );
	
	/**
     * The component to which this EditorKit is associated.
     */
	private EditorComponent component;
	private Caret caret;
    private ComponentDocumentListener componentDocumentListener;
    private PSVIDocumentImplExt document;
    private StyleResolver styledDocument;
    private ImportHandler importHandler;
    /**
     * The currently used export handler.
     */
    private ExportHandler exportHandler;
	
    /**
     * A kit starts enabled.
     */
    private boolean enabled = true;
    
	/**
	 * Each list starts empty. The constructor fills it, and registration order is kept.
	 */
	private ContextHandlerList insertHandlers = new ContextHandlerList();
	private ContextHandlerList backspaceHandlerList = new ContextHandlerList();
	private ContextHandlerList deleteForwardHandlers = new ContextHandlerList();
	private ContextHandlerList quaternaryContextHandlers = new ContextHandlerList();
	private ContextHandlerList quinaryContextHandlers = new ContextHandlerList();

	private ContextHandlerList increaseIndentList = new ContextHandlerList();
	private ContextHandlerList decreaseIndentList = new ContextHandlerList();
	
	
	/**
	 * Both selection handlers are inner classes that reach the caret and the actions through the
	 * enclosing kit. handle() dereferences getCaret(), so a caret must be set before it runs.
	 */
	private ContextHandler deleteSelectionHandler = new DeleteSelectionHandler();
	private ContextHandler deleteSelectionSpecialHandler = new DeleteSelectionSpecialHandler();
	/**
	 * Like the toolkits, these handlers get this during field initialization, so their
	 * constructors see only the fields declared above them.
	 */
	private ContextHandler deleteTabDotHandler = new InlineToolkit.DeleteTabDotHandler( this );
	private ContextHandler deleteNextCharacterDotHandler = new InlineToolkit.DeleteNextCharacterDotHandler( this );
	private ContextHandler deletePreviousCharacterDotHandler = new InlineToolkit.DeletePreviousCharacterDotHandler( this );
	private ContextHandler deleteNextParagraphBreakDotHandler = new BlockToolkit.DeleteNextParagraphBreakDotHandler( this );
	private ContextHandler deletePreviousParagraphBreakDotHandler = new BlockToolkit.DeletePreviousParagraphBreakDotHandler( this );
	private ContextHandler insertTabDotHandler = new InlineToolkit.InsertTabDotHandler( this );
	private ContextHandler insertParagraphBreakDotHandler = new BlockToolkit.InsertParagraphBreakDotHandler( this );
	private ContextHandler insertListItemBreakDotHandler = new ListToolkit.InsertListItemBreakDotHandler( this );
	private ContextHandler insertNextElementTemplateDotHandler = new BlockToolkit.InsertNextElementTemplateDotHandler( this );
	private ContextHandler insertParagraphBeforeContainerDotHandler = new ContainerToolkit.InsertParagraphBeforeContainerDotHandler( this );
	private ContextHandler insertParagraphAfterContainerDotHandler = new ContainerToolkit.InsertParagraphAfterContainerDotHandler( this );
	

	






	//
	// INNER CLASSES
	// 
	
	/**
	 * A <code>CaretElementList</code> which collects the block fragment at the dot,
	 * or the inline level path elements of the word selection or the selection.
	 */  
	final class InlineLevelElementList extends AbstractCaretElementList {
		/**
		 * Nothing happens when the collected elements change.
		 */
		protected void listChanged( List newElements ) {}
		protected void collectForDot( Caret caret, List list ) {
			// The fragment is looked up from the dot block and the dot offset. When none is found,
			// nothing is added and the list stays empty for the dot.
			BlockFragmentList fragment = getInlineToolkit().getBlockFragmentList( caret.getDotBlock(), caret.getDot() );
			if ( fragment != null ) {
				list.add( fragment );
			}
		}
		
		protected void collectForSelection( Caret caret, List list ) {
			// selection type 1 is a word selection
			if ( caret.getSelectionType() == 1 ) {
				// Only a word selection is collected from the word range; every other selection
				// type is collected from the selection list.
				inlinePathCollector.collect( caret.getWordSelection(), list );
			} else {
				inlinePathCollector.collect( caret.getSelectionList(), list );
			}
		}
	}
	
	
	/**
	 * A <code>CaretElementList</code> which collects the block level path elements
	 * of the dot element or of the selection.
	 */  
	final class BlockLevelElementList extends AbstractCaretElementList {
		
		protected void listChanged( List newElements ) {}
		
		protected void collectForDot( Caret caret, List list ) {
			// With no selection only the dot element's block path is collected; with a selection
			// the paths of all selected elements are collected instead.
			blockPathCollector.collect( caret.getDotElement(), list );
		}
		
		protected void collectForSelection( Caret caret, List list ) {
			blockPathCollector.collect( caret.getSelectionList(), list );
		}
	}
	
	
	/**
	 * A <code>CaretElementList</code> which holds the document root, if there is one,
	 * for both the dot and the selection.
	 */

	final class DocumentRootElementList extends AbstractCaretElementList {
		
		protected void listChanged( List newElements ) {}
				
		protected void collectForSelection( Caret caret, List list ) {
			addDocumentRoot( list );
		}
		
		
		protected void collectForDot( Caret caret, List list ) {
			addDocumentRoot( list );
		}
		
		
		/**
		 * Dot and selection give the same result, so this list depends only on whether a document
		 * root exists. Without a root the list is empty.
		 */
		private void addDocumentRoot( List list ) {
			Node documentRoot = getDocumentRoot();
			if ( documentRoot != null ) {
				list.add( documentRoot );
			}
		}
		
	}
	
	
	/**
	 * Sets the document of the component before its view is initialized and
	 * clears it after its view is closed.
	 */
	final class ComponentDocumentListener implements DocumentListener {
		/**
		 * The document is taken from the component before the view initializes, so the kit's
		 * document is already set when initialization starts.
		 */
		public void preViewInitialization() {
    		setDocument( getComponentDocument() );
		}
		
		public void afterViewInitialization() {}

		public void preViewClosing() {}
		/**
		 * The document is cleared only after closing has finished. The cast picks which
		 * setDocument overload receives the null.
		 */
		public void afterViewClosing() {
			setDocument( (PSVIDocumentImplExt)null );
		}
	}











	//
	// HANDLER INNER CLASSES
	// 
	
	/**
	 * Handles a delete selection operation
	 */	
	final class DeleteSelectionHandler extends ContextHandler {
		/**
		 * Acts only when the caret has a selection: it invokes the delete-selection action and
		 * returns true. With no selection it does nothing and returns false.
		 */
		public boolean handle() {
			if ( getCaret().hasSelection() ) {
				invokeAction( DELETE_SELECTION_ACTION );
				return true;
			}
			return false;
		}
	}


	/**
	 * Handles a special delete selection operation
	 */	
	final class DeleteSelectionSpecialHandler extends ContextHandler {
		/**
		 * Same rule as the plain delete-selection handler, but it invokes the special
		 * delete-selection action instead.
		 */
		public boolean handle() {
			if ( getCaret().hasSelection() ) {
				invokeAction( DELETE_SELECTION_SPECIAL_ACTION );
				return true;
			}
			return false;
		}
	}

	/**
	 * All field initializers, including those declared below this constructor, run before this
	 * body. So every handler added to the handler lists at the end is already non-null when it is
	 * appended.
	 */
	public XMLEditorKit() {
		actionPool.addActionPoolListener(new ActionPoolHandler());
		editableElementIterator.setEditorKit(this);
		blockLevelIterator.setEditorKit(this);
		documentRootElementList.setEditorKit(this);
		siblingCollector = new ElementSiblingCollector(this);
		currentElementList.setEditorKit(this);
		// inlinePathCollector, inlineFormatProvider, blockPathCollector and blockFormatProvider
		// are final. Each must be assigned exactly once here, and no statement above may read
		// them.
		inlinePathCollector = new ElementPathCollector(this);
		// Only the inline collector uses inline fragments. The block collector at line 41 keeps
		// whatever the default is.
		inlinePathCollector.setUseInlineFragments(true);
		inlineElementList.setEditorKit(this);
		// Inline and block formatting each get their own provider and FormatList, so the two lists
		// never share a provider instance.
		inlineFormatProvider = new GenericFormatProvider(this);
		inlineFormatList.setElementList(inlineElementList);
		inlineFormatList.setFormatProvider(inlineFormatProvider);
		blockPathCollector = new ElementPathCollector(this);
		blockElementList.setEditorKit(this);
		blockFormatProvider = new GenericFormatProvider(this);
		blockFormatList.setElementList(blockElementList);
		blockFormatList.setFormatProvider(blockFormatProvider);
		// register change finalization handlers
		ChangeToolkit changeToolkit = getChangeToolkit();
		changeToolkit.putFinalizationHandler("ro-edf-deletion", new DeletionFinalizer());
		changeToolkit.putFinalizationHandler("ro-edf-insertion", new InsertionFinalizer());
		changeToolkit.putFinalizationHandler("ro-edf-change", new DefaultFinalizer());
		// initialize cursors
		tableSelectionTopCursor = getSelectTopCursor();
		tableSelectionBottomCursor = getSelectBottomCursor();
		tableSelectionLeftCursor = getSelectLeftCursor();
		tableSelectionRightCursor = getSelectRightCursor();
		tableResizeWidthCursor = getResizeWidthCursor();
		tableResizeHeightCursor = getResizeHeightCursor();
		// initialize import/export handler
		setImportHandler(createImportHandler());
		setExportHandler(createExportHandler());
		// actions
		putAction(new MoveUpAction ("move-up", this, "Move Up"));
		putAction(new MoveDownAction ("move-down", this, "Move Down"));
		putAction(new MoveLeftAction ("move-left", this, "Move Left"));
		putAction(new MoveRightAction ("move-right", this, "Move Right"));
		putAction(new MoveWordLeftAction ("move-word-left", this, "Move Word Left"));
		putAction(new MoveWordRightAction ("move-word-right", this, "Move Word Right"));
		putAction(new MoveNextWordAction ("move-next-word", this, "Move Next Word"));
		putAction(new MovePreviousWordAction ("move-previous-word", this, "Move Previous Word"));
		putAction(new MoveNextBlockAction ("move-next-block", this, "Move Next Block"));
		putAction(new MovePreviousBlockAction ("move-previous-block", this, "Move Previous Block"));
		putAction(new MoveNextPageAction ("move-next-page", this, "Move Next Page"));
		putAction(new MovePreviousPageAction ("move-previous-page", this, "Move Previous Page"));
		putAction(new MovePageStartAction ("move-page-start", this, "Move Page Start"));
		putAction(new MovePageEndAction ("move-page-end", this, "Move Page End"));
		putAction(new MovePageUpAction ("move-page-up", this, "Move Page Up"));
		putAction(new MovePageDownAction ("move-page-down", this, "Move Page Down"));
		putAction(new MoveLineStartAction ("move-line-start", this, "Move Line Start"));
		putAction(new MoveLineEndAction ("move-line-end", this, "Move Line End"));
		putAction(new MoveDocumentStartAction ("move-document-start", this, "Move Document Start"));
		putAction(new MoveDocumentEndAction ("move-document-end", this, "Move Documet End"));
		putAction(new MoveNextTableCellAction("move-next-table-cell", this, "Move Next Table Cell"));
		putAction(new MovePreviousTableCellAction("move-previous-table-cell", this, "Move Previous Table Cell"));
		putAction(new SelectUpAction ("select-up", this, "Select Up"));
		putAction(new SelectDownAction ("select-down", this, "Select Down"));
		putAction(new SelectLeftAction ("select-left", this, "Select Left"));
		putAction(new SelectRightAction ("select-right", this, "Select Right"));
		putAction(new SelectLineAction("select-line", this, "Select Line"));
		putAction(new SelectLineStartAction("select-line-start", this, "Select Line Start"));
		putAction(new SelectLineEndAction("select-line-end", this, "Select Line End"));
		putAction(new SelectPageAction("select-page", this, "Select Page"));
		putAction(new SelectPageStartAction("select-page-start", this, "Select Page Start"));
		putAction(new SelectPageEndAction("select-page-end", this, "Select Page End"));
		putAction(new SelectNextPageAction("select-next-page", this, "Select Next Page"));
		putAction(new SelectPreviousPageAction("select-previous-page", this, "Select Previous Page"));
		putAction(new SelectPageUpAction ("select-page-up", this, "Select Page Up"));
		putAction(new SelectPageDownAction ("select-page-down", this, "Select Page Down"));
		putAction(new SelectDocumentStartAction ("select-document-start", this, "Select Document Start"));
		putAction(new SelectDocumentEndAction ("select-document-end", this, "Select Document End"));
		putAction(new SelectWordAction("select-word", this, "Select Word"));
		putAction(new SelectWordLeftAction ("select-word-left", this, "Select Word Left"));
		putAction(new SelectWordRightAction ("select-word-right", this, "Select Word Right"));
		putAction(new SelectNextWordAction ("select-next-word", this, "Select Next Word"));
		putAction(new SelectPreviousWordAction ("select-previous-word", this, "Select Previous Word"));
		putAction(new SelectSentenceAction("select-sentence", this, "Select Sentence"));
		putAction(new SelectBlockAction("select-block", this, "Select Paragraph"));
		putAction(new SelectNextBlockAction("select-next-block", this, "Select Next Block"));
		putAction(new SelectPreviousBlockAction("select-previous-block", this, "Select Previous Block"));
		putAction(new SelectListAction("select-list", this, "Select List"));
		putAction(new SelectListItemAction("select-list-item", this, "Select List Item"));
		putAction(new TableToolkit.SelectTableAction("select-table", this, "Select Table"));
		putAction(new TableToolkit.SelectRowAction("select-table-row", this, "Select Table Row"));
		putAction(new TableToolkit.SelectColumnAction("select-table-column", this, "Select Table Column"));
		putAction(new TableToolkit.SelectCellAction("select-table-cell", this, "Select Table Cell"));
		putAction(new TableToolkit.SelectCaptionAction("select-table-caption", this, "Select Table Caption"));
		putAction(new SelectAllAction("select-all", this, "Select All"));
		putAction(new ScrollUpAction("scroll-up", this, "Scroll Up"));
		putAction(new ScrollDownAction("scroll-down", this, "Scroll Down"));
		putAction(new ScrollLeftAction("scroll-left", this, "Scroll Left"));
		putAction(new ScrollRightAction("scroll-right", this, "Scroll Right"));
		putAction(new InlineToolkit.DefaultKeyTypedAction ("default-key-typed", this, "Key Typed"));
		putAction(new ReturnKeyAction ("return-key", this, "Return"));
		putAction(new BackspaceKeyAction ("delete-backward", this, "Backspace"));
		putAction(new DeleteKeyAction ("delete-forward", this, "Delete"));
		// In these constructors the boolean after the command is the editing flag. The wrapper
		// classes below pass it on under that name.
		putAction(new TabKeyAction("tab-key", true, this, "Tab"));
		putAction(new ShiftTabKeyAction("shift-tab-key", true, this, "Shift Tab"));
		// The two delete-selection entries differ only in the fifth argument: false for the plain
		// command, true for the special one. Backspace uses the plain handler and forward delete
		// the special one, see lines 213 and 217.
		putAction(new DeleteSelectionAction ("delete-selection", true, this, "Delete Selection", false, true));
		putAction(new DeleteSelectionAction ("delete-selection-special", true, this, "Delete Selection Special", true, true));
		putAction(new InlineToolkit.DeleteTabAction("delete-tab", true, this, "Delete Tab"));
		putAction(new InlineToolkit.DeleteNextCharacterAction("delete-next-character", true, this, "Delete Next Character"));
		putAction(new InlineToolkit.DeletePreviousCharacterAction("delete-previous-character", true, this, "Delete Previous Character"));
		putAction(new BlockToolkit.DeleteNextParagraphBreakAction("delete-next-paragraph-break", true, this, "Delete Next Paragraph Break"));
		putAction(new BlockToolkit.DeletePreviousParagraphBreakAction("delete-previous-paragraph-break", true, this, "Delete Previous Paragraph Break"));
		putAction(new BlockToolkit.DeleteParagraphAction("delete-block", true, this, "Delete Block"));
		// The trailing flag is false for the next word and true for the previous word.
		putAction(new InlineToolkit.DeleteWordAction ("delete-next-word", true, this, "Delete Next Word", false));
		putAction(new InlineToolkit.DeleteWordAction ("delete-previous-word", true, this, "Delete Previous Word", true));
		putAction(new InlineToolkit.InsertTabAction ("insert-tab", true, this, "Insert Tab"));
		putAction(new BlockToolkit.InsertParagraphBreakAction("insert-paragraph-break", true, this, "Insert Paragraph Break"));
		putAction(new ListToolkit.InsertListItemBreakAction("insert-list-item-break", true, this, "Insert List Item Break"));
		putAction(new BlockToolkit.InsertNextElementTemplateAction("insert-next-element-template", true, this, "Insert Next Element Template"));
		// The fifth argument selects the level: 0 block, 1 container, 2 list, 3 table. The last
		// argument selects before (false) or after (true).
		putAction(new BlockToolkit.InsertParagraphAction("insert-paragraph-before-block", true, this, "Insert Paragraph Before Block", 0, false));
		putAction(new BlockToolkit.InsertParagraphAction("insert-paragraph-after-block", true, this, "Insert Paragraph After Block", 0, true));
		putAction(new BlockToolkit.InsertParagraphAction("insert-paragraph-before-container", true, this, "Insert Paragraph Before Container", 1, false));
		putAction(new BlockToolkit.InsertParagraphAction("insert-paragraph-after-container", true, this, "Insert Paragraph After Container", 1, true));
		putAction(new BlockToolkit.InsertParagraphAction("insert-paragraph-before-list", true, this, "Insert Paragraph Before List", 2, false));
		putAction(new BlockToolkit.InsertParagraphAction("insert-paragraph-after-list", true, this, "Insert Paragraph After List", 2, true));
		putAction(new BlockToolkit.InsertParagraphAction("insert-paragraph-before-table", true, this, "Insert Paragraph Before Table", 3, false));
		putAction(new BlockToolkit.InsertParagraphAction("insert-paragraph-after-table", true, this, "Insert Paragraph After Table", 3, true));
		putAction(new CutAction ("cut", this, "Cut"));
		putAction(new CopyAction ("copy", this, "Copy"));
		putAction(new PasteAction ("paste", this, "Paste"));
		putAction(new ToggleGraphicAntialiasingAction("toggle-graphic-antialiasing", this, "Graphic Antialiasing"));
		putAction(new ToggleTextAntialiasingAction("toggle-text-antialiasing", this, "Text Antialiasing"));
		putAction(new ToggleImageAntialiasingAction("toggle-image-antialiasing", this, "Image Antialiasing"));
		putAction(new ToggleFractionalMetricsAction("toggle-fractional-metrics", this, "Fractional Metrics"));
		putAction(new ToggleShowMarkersAction("toggle-show-marks", this, "Show Markers"));
		putAction(new ToggleShowTableGridAction("toggle-show-table-grid", this, "Show Table Grid"));
		putAction(new ToggleShowContainerGridAction("toggle-show-container-grid", this, "Show Container Grid"));
		putAction(new ZoomAction("zoom", false, this, "Zoom"));
		// The factor is the percentage divided by 100. For example, 10% gives 0.1f and 125% gives
		// 1.25f; 1f is unscaled.
		putAction(new SetZoomAction("zoom-10", this, "10%", 0.1f));
		putAction(new SetZoomAction("zoom-25", this, "25%", 0.25f));
		putAction(new SetZoomAction("zoom-50", this, "50%", 0.5f));
		putAction(new SetZoomAction("zoom-75", this, "75%", 0.75f));
		putAction(new SetZoomAction("zoom-100", this, "100%", 1f));
		putAction(new SetZoomAction("zoom-125", this, "125%", 1.25f));
		putAction(new SetZoomAction("zoom-150", this, "150%", 1.5f));
		putAction(new SetZoomAction("zoom-175", this, "175%", 1.75f));
		putAction(new SetZoomAction("zoom-200", this, "200%", 2f));
		putAction(new SetZoomAction("zoom-300", this, "300%", 3f));
		putAction(new SetZoomAction("zoom-400", this, "400%", 4f));
		putAction(new SetZoomAction("zoom-500", this, "500%", 5f));
		putAction(new IncreaseZoomAction("increase-zoom", this, "Increase"));
		putAction(new DecreaseZoomAction("decrease-zoom", this, "Decrease"));
		putAction(new ZoomModeAction("zoom-mode", this, "Zoom Mode"));
		// The mode numbers are 0 for user defined, 1 for window width and 2 for window height.
		putAction(new SetZoomModeAction("zoom-mode-user-defined", this, "User Defined", 0));
		putAction(new SetZoomModeAction("zoom-mode-window-width", this, "Window Width", 1));
		putAction(new SetZoomModeAction("zoom-mode-window-height", this, "Window Height", 2));
		putAction(new TextSizeAction("text-size", false, this, "Text Size"));
		// The text size factors are relative to normal at 1f. Large is 1.4f, 40% bigger, and small
		// is 0.75f.
		putAction(new SetTextSizeAction("text-size-large", this, "Large", 1.4f));
		putAction(new SetTextSizeAction("text-size-normal", this, "Normal", 1f));
		putAction(new SetTextSizeAction("text-size-small", this, "Small", 0.75f));
		putAction(new IncreaseTextSizeAction("increase-text-size", this, "Increase"));
		putAction(new DecreaseTextSizeAction("decrease-text-size", this, "Decrease"));
		putAction(new PageModeAction("page-mode", this, "Page Mode"));
		// The page mode numbers are 0 for continuous, 1 for single sided and 2 for double sided.
		putAction(new SetPageModeAction("page-mode-continuous", this, "Continuous", 0));
		putAction(new SetPageModeAction("page-mode-single-sided", this, "Single Sided", 1));
		putAction(new SetPageModeAction("page-mode-double-sided", this, "Double Sided", 2));
		putAction(new PageIndexAction("page-index", false, this, "Page Index"));
		putAction(new SetPageIndexFirstAction("page-index-first", false, this, "Go to First Page"));
		putAction(new SetPageIndexLastAction("page-index-last", false, this, "Go to Last Page"));
		putAction(new IncreasePageIndexAction("increase-page-index", false, this, "Go to Next Page"));
		putAction(new DecreasePageIndexAction("decrease-page-index", false, this, "Go to Previous Page"));
		// Each refresh command carries its own number, 0 to 4. Zero is the full refresh.
		putAction(new RefreshAction("refresh-all", this, "Refresh", 0));
		putAction(new RefreshAction("refresh-boxes", this, "Refresh Boxes", 1));
		putAction(new RefreshAction("refresh-style", this, "Refresh Style", 2));
		putAction(new RefreshAction("refresh-layout", this, "Refresh Layout", 3));
		putAction(new RefreshAction("refresh-position", this, "Refresh Position", 4));
		putAction(new ToggleAutoSpellCheckAction("toggle-auto-spellcheck", this, "Auto Spell Check"));
		putAction(new CommentToolkit.RemoveCommentAction("remove-comment", true, this, "Remove Comment"));
		putAction(new CommentToolkit.RemoveAllCommentsAction("remove-all-comments", true, this, "Remove All Comments"));
		// The comment display modes are 0 for disabled, 1 for inline and 2 for bubbles.
		putAction(new CommentListStyleRange.SetDisplayModeAction("show-comments-disabled", this, "Disabled", 0));
		putAction(new CommentListStyleRange.SetDisplayModeAction("show-comments-inline", this, "Inline", 1));
		putAction(new CommentListStyleRange.SetDisplayModeAction("show-comments-bubbles", this, "Bubbles", 2));
		// prepare insert handlers
		insertHandlers.addLast(insertParagraphBeforeContainerDotHandler);
		insertHandlers.addLast(insertParagraphAfterContainerDotHandler);
		insertHandlers.addLast(insertParagraphBeforeTableDotHandler);
		insertHandlers.addLast(insertParagraphAfterTableDotHandler);
		insertHandlers.addLast(insertListItemBreakDotHandler);
		insertHandlers.addLast(insertNextElementTemplateDotHandler);
		insertHandlers.addLast(insertParagraphBreakDotHandler);
		// prepare backspace handlers
		backspaceHandlerList.addLast(deleteSelectionHandler);
		backspaceHandlerList.addLast(deletePreviousCharacterDotHandler);
		backspaceHandlerList.addLast(deletePreviousParagraphBreakDotHandler);
		// prepare delete handlers
		deleteForwardHandlers.addLast(deleteSelectionSpecialHandler);
		deleteForwardHandlers.addLast(deleteNextCharacterDotHandler);
		deleteForwardHandlers.addLast(deleteNextParagraphBreakDotHandler);
		// quaternary handlers
		quaternaryContextHandlers.addLast(insertRowAfterDotHandler);
		quaternaryContextHandlers.addLast(moveNextTableCellDotHandler);
		quaternaryContextHandlers.addLast(insertTabDotHandler);
		// quinary handlers
		quinaryContextHandlers.addLast(insertRowBeforeDotHandler);
		quinaryContextHandlers.addLast(movePreviousTableCellDotHandler);
		quinaryContextHandlers.addLast(deleteTabDotHandler);
	}

	/**
	 * This is a thin alias. It forwards its arguments unchanged to TableToolkit.SelectTableAction
	 * and takes no editing flag.
	 */
	public static class SelectTableAction extends TableToolkit.SelectTableAction {
		public SelectTableAction(String command, XMLEditorKit editorKit, String displayName) {
			super(command, editorKit, displayName);
		}
	}

	/**
	 * This wrapper always passes true as the editing flag, matching the registration of
	 * remove-comment in the constructor.
	 */
	public static class RemoveCommentAction extends CommentToolkit.RemoveCommentAction {
		public RemoveCommentAction(String command, XMLEditorKit editorKit, String displayName) {
			super(command, true, editorKit, displayName);
		}
	}

	public static class InsertListItemBreakAction extends ListToolkit.InsertListItemBreakAction {
		public InsertListItemBreakAction(String command, boolean editing, XMLEditorKit editorKit, String displayName) {
			super(command, editing, editorKit, displayName);
		}
	}

	/**
	 * The level and after values are forwarded unchanged, with the same meaning as at line 141.
	 */
	public static class InsertParagraphAction extends BlockToolkit.InsertParagraphAction {
		public InsertParagraphAction(String command, boolean editing, XMLEditorKit editorKit, String displayName, int level, boolean after) {
			super(command, editing, editorKit, displayName, level, after);
		}
	}

	public static class InsertNextElementTemplateAction extends BlockToolkit.InsertNextElementTemplateAction {
		public InsertNextElementTemplateAction(String command, boolean editing, XMLEditorKit editorKit, String displayName) {
			super(command, editing, editorKit, displayName);
		}
	}

	public static class DeletePreviousParagraphBreakAction extends BlockToolkit.DeletePreviousParagraphBreakAction {
		public DeletePreviousParagraphBreakAction(String command, boolean editing, XMLEditorKit editorKit, String displayName) {
			super(command, editing, editorKit, displayName);
		}
	}

	public static class DeleteNextParagraphBreakAction extends BlockToolkit.DeleteNextParagraphBreakAction {
		public DeleteNextParagraphBreakAction(String command, boolean editing, XMLEditorKit editorKit, String displayName) {
			super(command, editing, editorKit, displayName);
		}
	}

	public static class DeletePreviousCharacterAction extends InlineToolkit.DeletePreviousCharacterAction {
		public DeletePreviousCharacterAction(String command, boolean editing, XMLEditorKit editorKit, String displayName) {
			super(command, editing, editorKit, displayName);
		}
	}

	public static class DeleteNextCharacterAction extends InlineToolkit.DeleteNextCharacterAction {
		public DeleteNextCharacterAction(String command, boolean editing, XMLEditorKit editorKit, String displayName) {
			super(command, editing, editorKit, displayName);
		}
	}

	public static class DeleteTabAction extends InlineToolkit.DeleteTabAction {
		public DeleteTabAction(String command, boolean editing, XMLEditorKit editorKit, String displayName) {
			super(command, editing, editorKit, displayName);
		}
	}

	public static class InsertParagraphBreakAction extends BlockToolkit.InsertParagraphBreakAction {
		public InsertParagraphBreakAction(String command, boolean editing, XMLEditorKit editorKit, String displayName) {
			super(command, editing, editorKit, displayName);
		}
	}

	/**
	 * These handlers, and those at lines 249 to 261, receive this while field initializers are
	 * still running, before the constructor body. At that moment inlinePathCollector,
	 * blockPathCollector and both format providers are still null. Their constructors must not
	 * read them.
	 */
	private ContextHandler insertParagraphBeforeTableDotHandler = new TableToolkit.InsertParagraphBeforeTableDotHandler(this);
	private ContextHandler insertParagraphAfterTableDotHandler = new TableToolkit.InsertParagraphAfterTableDotHandler(this);
	private ContextHandler insertRowBeforeDotHandler = new TableToolkit.InsertRowBeforeDotHandler(this);
	private ContextHandler insertRowAfterDotHandler = new TableToolkit.InsertRowAfterDotHandler(this);
	private ContextHandler moveNextTableCellDotHandler = new TableToolkit.MoveNextTableCellDotHandler(this);
	private ContextHandler movePreviousTableCellDotHandler = new TableToolkit.MovePreviousTableCellDotHandler(this);
	private Cursor defaultCursor;

    /**
     * The <code>Cursor</code> to be displayed when the table selection bottom cursor is active.
     */
    private Cursor tableSelectionBottomCursor;


	public Log getLog() {
		return log;
	}

	/** Sets the component this editor kit is currently associated with. Note that an editor kit <em>cannot</em>
	 * be associated with more than one component at a time.
	 * @param component The component to associate with.
	 */
	public final void setComponent( EditorComponent component ) {
		// Setting the same component again does nothing and fires no event.
		if ( !SystemToolkit.objectEquals( component, this.component ) ) {
            // Teardown runs before the field changes, so the listener, actions, transfer handler
            // and log synchronizer are all detached from the old component. Actions stay in the
            // pool and are initialized again for the next component.
            if (this.component != null){
                this.component.removeDocumentListener(componentDocumentListener);
                componentDocumentListener = null;
                
                for (MapIterator iterator = actionPool.iterator(); iterator.hasNext();) {
                    iterator.next();
                    XMLAction action = (XMLAction) iterator.getValue();
                    releaseAction(action);
                }
				// Only an XMLTransferHandler receives the import and export handlers. Any other
				// transfer handler is left as it is.
				TransferHandler transferHandler = this.component.getTransferHandler();
				if (transferHandler instanceof XMLTransferHandler){
					((XMLTransferHandler) transferHandler).setImportHandler(null);
					((XMLTransferHandler) transferHandler).setExportHandler(null);
				}
				// propertySynchronizer is non-null whenever component is, since this method sets
				// and clears both together.
				propertySynchronizer.release();
				propertySynchronizer=null;
            }
            
            EditorComponent oldComponent = this.component;
			this.component = component;
            if (this.component != null){
                
    			// Ties the "logger" property of this kit's log to that of the component's log
    			// while the component is set.
    			propertySynchronizer=new BeanPropertySynchronizer(log,"logger",this.component.getLog(),"logger",2);

				TransferHandler transferHandler = this.component.getTransferHandler();
				if (transferHandler instanceof XMLTransferHandler){
					((XMLTransferHandler) transferHandler).setImportHandler(importHandler);
					((XMLTransferHandler) transferHandler).setExportHandler(exportHandler);
				}
                
                // Actions are initialized after the transfer handler is wired and before the
                // document listener is added, so they are ready when the first document arrives.
                for (MapIterator iterator = actionPool.iterator(); iterator.hasNext();) {
                    iterator.next();
                    XMLAction action = (XMLAction) iterator.getValue();
                    initAction(action);
                }
                
                // A new listener is made per component. The previous one was removed above, so a
                // component never holds two listeners from this kit.
                componentDocumentListener = new ComponentDocumentListener();
                this.component.addDocumentListener(componentDocumentListener);
            }
            // Fired once with the previous and the new component, after all wiring is done.
            // Listeners therefore see the fully installed or fully removed state.
            firePropertyChange("component",oldComponent,this.component );
        }
    }

	/** Gets the component this editor kit is currently associated with.
	 * @return the component this editor kit is currently associated with.
	 */
	public final EditorComponent getComponent() {
		return component;
	}

    /** Determines wether the editor kit is currently associated with a 
     * component.
     * @return <code>true</code>if currently a component is set.
     * <code>false</code> otherwise.
     */
    public final boolean hasComponent(){
        return component != null;
    }

	/** Installes the associated component editor kit.
	 */
	public final void install(EditorComponent component) {
		setComponent(component);
	}

	public final void deinstall() {
		// Releases every pooled action and detaches the handlers, listener and log synchronizer
		// from the current component.
		setComponent(null);
	}

	public final boolean isInstalled() {
		return hasComponent();
	}

	/**
	 * Sets the caret for this editor kit instance.
	 * @param caret the caret for this editor kit.
	 */
	public final void setCaret( Caret caret ) {
		if ( !SystemToolkit.objectEquals( caret, this.caret ) ) {
            Caret oldCaret = this.caret;
			this.caret = caret;
			firePropertyChange( "caret",oldCaret, this.caret );
		}
	}

    /** Gets the caret currently associated with this editor kit.
     * @return the caret currently associated with this editor kit.
     */
	public final Caret getCaret() {
		return caret;
	}

    /** 
	 * Sets the document of this editor kit, releasing the actions for the
	 * old document and initializing them for the new one.
	 * @param  document the new document, may be <code>null</code>.
	 */
	private final void setDocument( PSVIDocumentImplExt document ) {
		// Setting the same document again does nothing and fires no event.
		if ( !SystemToolkit.objectEquals( document, this.document ) ) {
			PSVIDocumentImplExt oldDocument = this.document;
			// The field is assigned before the old document is released. During releaseDocument
			// and the actions' releaseDocument calls, getDocument already returns the new
			// document, or null.
			this.document= document;
            // Release runs actions first, then the releaseDocument hook, then the styled document.
            // The init branch runs in reverse, so initDocument and the actions always find a
            // styled document set.
            if ( oldDocument != null){
                // Release all actions.
                for (MapIterator iterator = actionPool.iterator(); iterator
                        .hasNext();) {
                    iterator.next();
                    XMLAction actionHandler = (XMLAction) iterator.getValue();
                    actionHandler.releaseDocument();
                }
                releaseDocument();
                setStyledDocument((StyleResolver) null);
            }
            // In this class a non-null document only comes from getComponentDocument, which
            // returns null without a component. So component is set whenever this branch runs.
            if ( document != null ) {
                // Recreate styled document.
                setStyledDocument(component.getStyledDocument());
                // Re-initialize.
                initDocument();
                for (MapIterator iterator = actionPool.iterator(); iterator
                        .hasNext();) {
                    iterator.next();
                    XMLAction actionHandler = (XMLAction) iterator.getValue();
                    actionHandler.initDocument();
                }
            }
            firePropertyChange("document",oldDocument,this.document);
		}
	}

    /**
     * Returns the document currently set for this editor kit.
     * @return the document currently set for this editor kit.
     */
    public final PSVIDocumentImplExt getDocument() {
        return document;
    }

    public final boolean hasDocument(){
		return document != null;
	}
    
    final PSVIDocumentImplExt getComponentDocument(){
        // Returns null when there is no component or the component has no styled document yet.
        if ( component != null ) {
            StyleResolver styledDocument = component.getStyledDocument();
            if (styledDocument != null ) {
                return (PSVIDocumentImplExt) styledDocument.getDocument();
            }
        }
        return null;
    }
            
    /** Override this method to write document initialization code. Note that
     * actions are initialized after this call.
     */
    public void initDocument(){
    }

    /** Override this method to write document release code. Note that actions
     * are released before this call.
     */
    public void releaseDocument(){
    }

    /** 
     * Returns the undoable edit manager of the current document.
     * @return the undoable edit manager, or <code>null</code> if no document is set.
     */
    public UndoableEditManager getUndoableEditManager() {
		PSVIDocumentImplExt document = getDocument();
		if ( document != null ) {
			return document.getUndoableEditManager();
		}
		return null;
	}

	private void setStyledDocument( StyleResolver styledDocument ) {
		// The event fires only when the styled document actually changes, including the change to
		// null during release.
		if ( !SystemToolkit.objectEquals( styledDocument, this.styledDocument ) ) {
			StyleResolver oldDocument = this.styledDocument;
			this.styledDocument = styledDocument;
			firePropertyChange( "styledDocument", oldDocument, this.styledDocument );
		}
	}

		/** 
		 * Returns the style document instance for this component.
		 * @return the style document instance for this component.
		 */
		public StyleResolver getStyledDocument() {
			return styledDocument;
		}

        /** 
         * Adds an action observer.
         * @param observer ActionObserver to add.
         */
        public void addActionObserver( ActionObserver observer ) {
            if ( observer != null ) {
                // Changing the observer list while filterAction or fireActionPerformed is running
                // is rejected, which keeps their loop count valid.
                if ( observerNotifying ) {
                    throw new RuntimeException(
                            "Adding a listener during event notification is not supported");
                }

                // The list is created on the first add. A null observer is ignored.
                if ( actionObservers == null ) {
                    actionObservers = new ListenerList();
                }
                actionObservers.add( observer );
            }
        }
        
        /** 
         * Removes an action observer.
         * @param observer ActionObserver to remove.
         */
        public void removeActionObserver( ActionObserver observer ) {
            if ( observer != null ) {
                if ( observerNotifying ) {
                    throw new RuntimeException(
                            "Removing a listener during event notification is not supported");
                }

                if ( actionObservers != null ) {
                    actionObservers.remove( observer );
                }
            }
        }
        
        /** 
         * Asks the registered observers whether the action is to be filtered.
         * @return <code>true</code> if an observer filtered the action.
         */
        boolean filterAction( XMLAction action, ActionEvent event) {
            // Only one notification may run at a time. A nested call throws here, for example from
            // an observer that triggers another action. Inside an outer loop that exception is
            // caught and logged like any other observer failure.
            if ( !observerNotifying ) {
                if ( actionObservers != null ) {
                    observerNotifying = true;
                    // The count is taken once. Adding or removing observers throws while the flag
                    // is set, so the list cannot change size during the loop.
                    int count = actionObservers.size();
                    for ( int i = 0; i < count; i++) {
                        try{
                            // The first observer that returns true ends the loop, and later
                            // observers are not asked. The flag is cleared before returning so the
                            // next notification is accepted.
                            if(((ActionObserver)actionObservers.get( i )).filter( action, event)) {
                                observerNotifying = false;
                                return true;
                            }
                        } catch ( Throwable e){
                            getLog().throwable( e );
                        }
                    }
                    observerNotifying = false;
                }
                return false;
            } else {
                throw new RuntimeException(
                        "Multiple event notifications are not supported");
            }
        }
        
        /**
         * The same single-notification rule as filterAction applies, but every observer is called
         * and none can stop the others.
         */
        void fireActionPerformed( ActionPerformedEvent event) {
            if ( !observerNotifying ) {
                if ( actionObservers != null ) {
                    observerNotifying = true;
                    int count = actionObservers.size();
                    for ( int i = 0; i < count; i++) {
                        try{
                            ((ActionObserver) actionObservers.get( i ))
                                    .performed( event );
                        } catch ( Throwable e){
                            getLog().throwable( e );
                        }
                    }
                    observerNotifying = false;
                }
            } else {
                throw new RuntimeException(
                        "Multiple event notifications are not supported");
            }
        }
        
    public void putCSSApplicationValue(String name, Object value){
        // Without a component, values are neither stored nor read, and get and remove return null.
        if (component != null){
			component.getCSSApplicationValues().putValue(name, value);
        }
    }
        
    public Object getCSSApplicationValue(String name){
        if (component != null){
			return component.getCSSApplicationValues().getValue(name);
        }
        return null;
    }
        
    public Object removeCSSApplicationValue(String name){
        if (component != null){
			return component.getCSSApplicationValues().removeValue(name);
        }
        return null;
    }

	public static PSVIDocumentImplExt createNewDocument(String namespaceUri,
			String qualifiedName, DocumentType createDocumentType) {
		// The cast requires the PSVI DOM implementation to create PSVIDocumentImplExt documents.
		return (PSVIDocumentImplExt) PSVIDOMImplementationImplExt
				.getDOMImplementation().createDocument(namespaceUri,
						qualifiedName, createDocumentType);
	}
	
    public void setMarkupLanguageConfig(MarkupLanguageConfig documentConfig){
		// An equal config neither replaces the current one nor fires an event.
		if (!SystemToolkit.objectEquals(documentConfig,this.markupLanguageConfig)){
			MarkupLanguageConfig oldConfig = this.markupLanguageConfig;
			this.markupLanguageConfig=documentConfig;
			firePropertyChange("markupLanguageConfig",oldConfig,this.markupLanguageConfig);
		}
    }

	public MarkupLanguageConfig getMarkupLanguageConfig() {
		return markupLanguageConfig;
	}
	
    public MarkupLanguageConfig getDocumentConfig(){
        return markupLanguageConfig;
    }
	
    public void addDocumentRootFormat(Format format){
        if (format != null){
            // The root format list is created on the first add and wired to the root element list
            // and a node format provider. Null formats are ignored.
            if (documentRootFormats == null){
                documentRootFormats = new FormatList();
                documentRootFormats.setElementList(documentRootElementList);
                documentRootFormats.setFormatProvider(new NodeFormatProvider());
            }
            documentRootFormats.addFormat(format);
        }
    }

    public void removeDocumentRootFormat(Format format){
        // Before the first add there is no list, so removal does nothing.
        if (documentRootFormats != null){
            documentRootFormats.removeFormat(format);
        }
    }		
    
	public final EditableElementIterator getEditableElementIterator() {
		return editableElementIterator;
	}
    
	public final BlockLevelIterator getBlockLevelIterator() {
		return blockLevelIterator;
	}
    /**
	 * @return Returns the idManager.
	 */
	public final IdManager getIdManager() {
        // Created on the first request and reused afterward. The word-finished trigger and change
        // toolkit follow the same rule.
        if (idManager == null){
            idManager = new IdManager(this);
        }
		return idManager;
	}
    
    /**
	 * @return Returns the wordFinishedTrigger.
	 */
	public final WordFinishedTrigger getWordFinishedTrigger() {
        if (wordFinishedTrigger == null){
            wordFinishedTrigger = new WordFinishedTrigger(this);
        }
		return wordFinishedTrigger;
	}
    /**
	 * @return Returns the changeToolkit.
	 */
	public final ChangeToolkit getChangeToolkit() {
        if (changeToolkit == null){
            changeToolkit = new ChangeToolkit(this);
        }
		return changeToolkit;
	}
       
    /** Returns the inline level caret element list.
     * @return the inline level caret element list.
     */
    public final ElementList getInlineLevelElements(){
        return inlineElementList;
    }

    /** Returns the inline level format provider.
     * @return the inline level format provider.
     */
    public final FormatProvider getInlineLevelFormatProvider(){
        return inlineFormatProvider;
    }

    /** Returns the inline level format list.
     * @return the inline level format list.
     */
    public final FormatList getInlineLevelFormatList(){
        return inlineFormatList;
    }

    /** Returns the block level caret element list.
     * @return the block level caret element list.
     */
    public final ElementList getBlockLevelElements(){
        return blockElementList;
    }

    /** Returns the block level format provider.
     * @return the block level format provider.
     */
    public final FormatProvider getBlockLevelFormatProvider(){
        return blockFormatProvider;
    }

    /** Returns the block level format list.
     * @return the block level format list.
     */
    public final FormatList getBlockLevelFormatList(){
        return blockFormatList;
    }
    
		
	/**
	 * @return Returns the inlineToolkit.
	 */
	public InlineToolkit getInlineToolkit() {
		return inlineToolkit;
	}
	
	public void setInlineConfig(InlineConfig config) {
		inlineToolkit.setConfig(config);
	}
	public InlineConfig getInlineConfig() {
		return inlineToolkit.getConfig();
	}
	
	public void setFormatUpdateEnabled(boolean enabled){
		// isFormatUpdateEnabled returns this field, not a value read back from the inline toolkit.
		this.enabled=enabled;
		inlineToolkit.setFormatUpdateEnabled(enabled);
	}
	
	public boolean isFormatUpdateEnabled(){
		return enabled;
	}
	
	public void addInlineFormat(Format format){
		inlineToolkit.addInlineFormat(format);
	}
	public void removeInlineFormat(Format format){
		inlineToolkit.removeInlineFormat(format);
	}
	public int getInlineFormatCount(){
		return inlineToolkit.getInlineFormatCount();
	}
	public Format getInlineFormat(int i){
		return inlineToolkit.getInlineFormat(i);
	}

	public boolean isInlineFragmentFormatted(BoundaryContainer fragment, Block block, Format format){
		return inlineToolkit.isFragmentFormatted(fragment,block,format);
	}
	public Format getFormatForInlineFragment(BoundaryContainer fragment, Block block, Format defaultFormat){
		// defaultFormat must not be null, because its descriptor is read before the toolkit is
		// called.
		return inlineToolkit.getFormatForBlockFragment(fragment,block,defaultFormat.getFormatDescriptor());
	}

	/**
	 * @return Returns the blockToolkit.
	 */
	public BlockToolkit getBlockToolkit() {
		return blockToolkit;
	}
	
	/**
	 * Sets the block config.
	 */
	public void setBlockConfig(BlockConfig config) {
		blockToolkit.setConfig(config);
	}
	
	/**
	 * @return Returns the block config.
	 */
	public BlockConfig getBlockConfig() {
		return blockToolkit.getConfig();
	}

	public Block getBlock(BoundaryPoint point){
		// Only a real Block is returned. The BoundaryContainer made for an empty element gives
		// null here.
		Range result=getEditableBlockElement(point);
		if (result instanceof Block){
			return (Block)result;
		}
		return null;
	}
	
	/** Returns an editable block range.
	 * The editable block element may either actually be a block or an empty fragment
	 * like a <code>br</code>.
	 * @param point boundary point to find element for.
	 * @return an editable block range. 
	 */
	public Range getEditableBlockElement(BoundaryPoint point){
		// A null point yields null rather than an exception.
		if (point == null){
			return null;
		}
		Block block = blockToolkit.determineBlock(point);
		// A non-empty block wins unless the point sits on its edge facing an empty neighbour; see
		// isEditableBlockPoint.
		if (isEditableBlockPoint(block,point)){
			return block;
		}
		Node result;
		// The direction picks the node the point faces. For offset 3, forwards looks at child 3
		// and backwards at child 2.
		if (point.isForwards()){
			result = DOMToolkit.getChild(point.getContainer(),point.getOffset());
		} else {
			result = DOMToolkit.getChild(point.getContainer(),point.getOffset()-1);
		}
		// An empty block element such as a br is returned wrapped in a BoundaryContainer, not as a
		// Block.
		if (isEmptyBlockElement(result)){
			return new BoundaryContainer(result);
		}
		return null;
	}
	
	private boolean isEditableBlockPoint(Block block, BoundaryPoint point){
		// An empty block is never the editable element. The caller then falls back to the node the
		// point faces.
		if (block.isEmpty()){
			return false;
		}
		// At the block start, a forwards point belongs to the block. A backwards point belongs to
		// it only when there is no previous sibling or that sibling is not an empty block element.
		// The end position mirrors this with the next sibling.
		if (point.equals(block.getStartPosition())){
			if (point.isForwards()){
				return true;
			}
			BoundaryContainer previousSibling = blockLevelIterator.getPreviousSibling(block);
			if (previousSibling == null || !this.isEmptyBlockElement(previousSibling)){
				return true;
			}
		} else if (point.equals(block.getEndPosition())){
			if (!point.isForwards()){
				return true;
			}
			BoundaryContainer nextSibling = blockLevelIterator.getNextSibling(block);
			if (nextSibling == null || !this.isEmptyBlockElement(nextSibling)){
				return true;
			}
		} else {
			// Any point strictly inside the block belongs to it.
			return true;
		}
		return false;
	}

	public void addBlockFormat(Format format){
		getBlockToolkit().addParagraphFormat(format);
	}
	
	public void removeBlockFormat(Format format){
		getBlockToolkit().removeParagraphFormat(format);
	}
	
	public void collectBlocks(Range[] ranges, Collection result){
		blockToolkit.collectParagraphs(ranges,result,false);
	}
	
	public void collectBlocks(Range range, Collection result){
		blockToolkit.collectParagraphs(range,result,false);
	}
	
	public void collectBlockFragments(Range[] ranges, Collection result){
		blockToolkit.collectParagraphsFragments(ranges,result,false);
	}
	
	public void collectBlockFragments(Range range, Collection result){
		blockToolkit.collectParagraphsFragments(range,result,false);
	}
	
	/**
	 * @return Returns the containerToolkit.
	 */
	public ContainerToolkit getContainerToolkit() {
		return containerToolkit;
	}
	
	public void setContainerConfig(ContainerConfig config){
		containerToolkit.setConfig(config);
	}
	
	public ContainerConfig getContainerConfig(){
		return containerToolkit.getConfig();
	}
	
	/**
	 * Same as {@link #isContainerElement(Node)}.
	 */	
	public boolean isContainer(Node element){
		return containerToolkit.isContainer(element);
	}
	
	public boolean isContainerElement(Node element){
		return containerToolkit.isContainer(element);
	}
	
	/**
	 * Same as {@link #isContainerElement(Range)}.
	 */
	public boolean isContainer(Range range){
		return containerToolkit.isContainer(range);
	}
	
	public boolean isContainerElement(Range range){
		return containerToolkit.isContainer(range);
	}
	
    public boolean filterRootElement(Range element){
		return rootBlockToolkit.filterRootBlock(element);
	}
	
	public ListToolkit getListToolkit() {
		return listToolkit;
	}
	/**
	 * @return Returns the tableToolkit.
	 */
	public TableToolkit getTableToolkit() {
		return tableToolkit;
	}
	
	public void setTableConfig(TableConfig config) {
		tableToolkit.setTableConfig(config);
	}
	public TableConfig getTableConfig() {
		return tableToolkit.getTableConfig();
	}
	
	public void addTableCellFormat(Format format){
		tableToolkit.addTableCellFormat(format);
	}

	public void removeTableCellFormat(Format format){
		tableToolkit.removeTableCellFormat(format);
	}

	public void setListConfig(ListConfig config) {
		listToolkit.setListConfig(config);
	}
	public ListConfig getListConfig() {
		return listToolkit.getListConfig();
	}

	public void addListFormat(Format format){
		listToolkit.addListFormat(format);
	}

	public void removeListFormat(Format format){
		listToolkit.removeListFormat(format);
	}

	public RootBlockToolkit getRootBlockToolkit() {
		return rootBlockToolkit;
	}

	/** Get documents root elements.
	 * @return Returns root elements of document.
	 */
	public List getRootElements() {
		return rootBlockToolkit.getCurrentRootBlocks();
	}
	
	public void addRootBlockFormat(Format format){
		rootBlockToolkit.addRootBlockFormat(format);
	}
	public void removeRootBlockFormat(Format format){
		rootBlockToolkit.removeRootBlockFormat(format);
	}
	public int getRootBlockFormatCount(){
		return rootBlockToolkit.getRootBlockFormatCount();
	}
	public Format getRootBlockFormat(int index){
		return rootBlockToolkit.getRootBlockFormat(index);
	}

	public void addRootBlockFormattingRule(RootBlockFormattingRule rule){
		rootBlockToolkit.addRootBlockFormattingRule(rule);
	}
	public void removeRootBlockFormattingRule(RootBlockFormattingRule rule){
		rootBlockToolkit.removeRootBlockFormattingRule(rule);
	}
	public int getRootBlockFormattingRuleCount(){
		return rootBlockToolkit.getRootBlockFormattingRuleCount();
	}
	public RootBlockFormattingRule getRootBlockFormattingRule(int index){
		return rootBlockToolkit.getRootBlockFormattingRule(index);
	}

	public boolean addRootElementFilter(ElementHandler handler){
		return rootBlockToolkit.addRootBlockFilter(handler);
	}
	public boolean removeRootElementFilter(ElementHandler handler){
		return rootBlockToolkit.removeRootBlockFilter(handler);
	}
	public void removeAllRootElementFilters(){
		rootBlockToolkit.removeAllRootBlockFilters();
	}
	public int getRootElementFilterCount(){
		return rootBlockToolkit.getRootBlockFilterCount();
	}
	public ElementHandler getRootElementFilter(int index){
		return rootBlockToolkit.getRootBlockFilter(index);
	}

	public boolean isRootBlock(Range element){
		return isRootElement(element);
	}
	
	public boolean isRootElement(Range element){
		// An element counts as root when its block-level parent has the document root name.
		return hasDocumentRootName(blockLevelIterator.getParentNode(element));
	}

	public void collectRootElements(Range[] ranges, Collection rootBlocks, boolean fullContainment) {
		rootBlockToolkit.collectRootBlocks(ranges,rootBlocks,fullContainment);		
	}
	
	public Format findFirstRootFormat(Range node, Format defaultFormat, boolean ignoreEmptyNewLines){
		// defaultFormat must not be null, because its descriptor is read here.
		return rootBlockToolkit.findFirstRootFormat(node,defaultFormat.getFormatDescriptor(),ignoreEmptyNewLines);
	}

	public Format findFirstRootFormat(Range node, FormatDescriptor defaultFormat, boolean ignoreEmptyNewLines){
		return rootBlockToolkit.findFirstRootFormat(node,defaultFormat,ignoreEmptyNewLines);
	}

	public CommentToolkit getCommentToolkit() {
		return commentToolkit;
	}
	
	public void setCommentConfig(CommentConfig config) {
		// Without a comment list the config is not stored anywhere.
		CommentList commentList = commentToolkit.getCommentList();
		if (commentList != null){
			commentList.setSectionConfig(config);
		}
	}
	
	public CommentConfig getCommentConfig() {
		return commentToolkit.getCommentConfig();
	}

	public StyleTemplateManager getStyleTemplateManager(){
		return styleTemplateManager;
	}

	public ReferenceToolkit getReferenceToolkit() {
		return referenceToolkit;
	}
	
	public DocumentStatisticsToolkit getDocumentStatisticsToolkit(){
		return documentStatisticsToolkit;
	}
    
	/** Sets the import handler instance for this component.
	 * @param importHandler the import handler for this component.
	 */
	public void setImportHandler(ImportHandler importHandler) {
		// Compared by identity. The handler is stored even without a component and passed to the
		// transfer handler on the next setComponent.
		if (importHandler != this.importHandler) {
			this.importHandler= importHandler;
            if (hasComponent()){
				TransferHandler transferHandler = component.getTransferHandler();
                if (transferHandler instanceof XMLTransferHandler){
                    ((XMLTransferHandler) transferHandler).setImportHandler(this.importHandler);
                }
            }
		}
	}
    /**
	 * @return Returns the importHandler.
	 */
	public ImportHandler getImportHandler() {
		return importHandler;
	}
    
	protected ImportHandler createImportHandler(){
		return new DefaultImportHandler();
	}
	
	protected ImportFlavor createImportFlavor(String mimeType){
		return null;
	}

    /**
     * The <code>Cursor</code> to be displayed when the table selection top cursor is active.
     */
    private Cursor tableSelectionTopCursor;

    /**
     * The <code>Cursor</code> to be displayed when the table selection left cursor is active.
     */
    private Cursor tableSelectionLeftCursor;

    /**
     * The <code>Cursor</code> to be displayed when the table selection right cursor is active.
     */
    private Cursor tableSelectionRightCursor;

    /**
     * The <code>Cursor</code> to be displayed when the table selection resize width cursor is active.
     */
    private Cursor tableResizeWidthCursor;

    /**
     * The <code>Cursor</code> to be displayed when the table selection resize height cursor is active.
     */
    private Cursor tableResizeHeightCursor;

    /**
     * Sets the export handler for this editor kit.
     */
    public void setExportHandler(ExportHandler exportState) {
        // Setting the same instance again does nothing. The new handler reaches the component's
        // transfer handler only when a component is attached and its handler is an
        // XMLTransferHandler; otherwise the handler is just stored here.
        if (exportState != this.exportHandler) {
            this.exportHandler = exportState;
            if (hasComponent()) {
                TransferHandler transferHandler = component.getTransferHandler();
                if (transferHandler instanceof XMLTransferHandler) {
                    ((XMLTransferHandler) transferHandler).setExportHandler(this.exportHandler);
                }
            }
        }
    }

    /**
     * Returns the export handler for this editor kit.
     */
    public ExportHandler getExportHandler() {
        return exportHandler;
    }

    /**
     * Creates the export handler for the editor kit.
     */
    protected ExportHandler createExportHandler() {
        return new DefaultExportHandler();
    }

    /**
     * This method is intended to be overridden by subclasses for easy creation of custom export flavors.
     *
     * @param id the id of the export flavor
     */
    protected ExportFlavor createExportFlavor(String id) {
        return null;
    }

    /**
     * Returns the list of return key context pressed handlers.
     */
    public ContextHandlerList getReturnHandlerList() {
        return insertHandlers;
    }

    /**
     * Returns the list of back delete key context pressed handlers.
     */
    public ContextHandlerList getBackspaceHandlerList() {
        return backspaceHandlerList;
    }

    /**
     * Returns the list of delete key context pressed handlers.
     */
    public ContextHandlerList getDeleteHandlerList() {
        return deleteForwardHandlers;
    }

    /**
     * Returns the list of tab pressed handlers.
     */
    public ContextHandlerList getTabHandlerList() {
        return quaternaryContextHandlers;
    }

    /**
     * Returns the list of back tab pressed handlers.
     */
    public ContextHandlerList getShiftTabHandlerList() {
        return quinaryContextHandlers;
    }

    /**
     * Returns the list of increase indent handlers.
     */
    public ContextHandlerList getIncreaseIndentList() {
        return increaseIndentList;
    }

    /**
     * Returns the list of decrease indent handlers.
     */
    public ContextHandlerList getDecreaseIndentList() {
        return decreaseIndentList;
    }

    /**
     * Returns the handler invoked when keys pressed or typed delete the currently selected range.
     */
    public ContextHandler getDeleteSelectionHandler() {
        return deleteSelectionHandler;
    }

    /**
     * Returns the special delete selection handler for the XMLEditorKit.
     */
    public ContextHandler getDeleteSelectionSpecialHandler() {
        return deleteSelectionSpecialHandler;
    }

    public ContextHandler getDeleteTabDotHandler() {
        return deleteTabDotHandler;
    }

    public ContextHandler getDeleteNextCharacterDotHandler() {
        return deleteNextCharacterDotHandler;
    }

    public ContextHandler getDeletePreviousCharacterDotHandler() {
        return deletePreviousCharacterDotHandler;
    }

    public ContextHandler getDeleteNextParagraphBreakDotHandler() {
        return deleteNextParagraphBreakDotHandler;
    }

    public ContextHandler getDeletePreviousParagraphBreakDotHandler() {
        return deletePreviousParagraphBreakDotHandler;
    }

    public ContextHandler getInsertTabDotHandler() {
        return insertTabDotHandler;
    }

    public ContextHandler getInsertParagraphBreakDotHandler() {
        return insertParagraphBreakDotHandler;
    }

    public ContextHandler getInsertListItemBreakDotHandler() {
        return insertListItemBreakDotHandler;
    }

    public ContextHandler getInsertNextElementTemplateDotHandler() {
        return insertNextElementTemplateDotHandler;
    }

    public ContextHandler getInsertParagraphBeforeContainerDotHandler() {
        return insertParagraphBeforeContainerDotHandler;
    }

    public ContextHandler getInsertParagraphAfterContainerDotHandler() {
        return insertParagraphAfterContainerDotHandler;
    }

    public ContextHandler getInsertParagraphBeforeTableDotHandler() {
        return insertParagraphBeforeTableDotHandler;
    }

    public ContextHandler getInsertParagraphAfterTableDotHandler() {
        return insertParagraphAfterTableDotHandler;
    }

    public ContextHandler getInsertRowBeforeDotHandler() {
        return insertRowBeforeDotHandler;
    }

    public ContextHandler getInsertRowAfterDotHandler() {
        return insertRowAfterDotHandler;
    }

    public ContextHandler getMoveNextTableCellDotHandler() {
        return moveNextTableCellDotHandler;
    }

    public ContextHandler getMovePreviousTableCellDotHandler() {
        return movePreviousTableCellDotHandler;
    }

    /**
     * Sets the <code>Cursor</code> to be displayed when the standard cursor is active.
     */
    public void setDefaultCursor(Cursor defaultCursor) {
        this.defaultCursor = defaultCursor;
    }

    /**
     * Returns the <code>Cursor</code> to be displayed when the standard cursor is active.
     *
     * @return the default cursor
     * @see #setDefaultCursor
     */
    public Cursor getDefaultCursor() {
        return defaultCursor;
    }

    /**
     * Sets the <code>Cursor</code> to be displayed when the table selection top cursor is active.
     */
    public void setTableSelectionTopCursor(Cursor tableSelectionTopCursor) {
        this.tableSelectionTopCursor = tableSelectionTopCursor;
    }

    /**
     * Returns the <code>Cursor</code> to be displayed when the table selection top cursor is active.
     *
     * @return the table selection top cursor
     * @see #setTableSelectionTopCursor
     */
    public Cursor getTableSelectionTopCursor() {
        return tableSelectionTopCursor;
    }

    /**
     * Returns the default table selection top cursor of the XMLEditorKit.
     */
    private Cursor getSelectTopCursor() {
        return selectTopCursor;
    }

    /**
     * Sets the <code>Cursor</code> to be displayed when the table selection bottom cursor is active.
     */
    public void setTableSelectionBottomCursor(Cursor tableSelectionBottomCursor) {
        this.tableSelectionBottomCursor = tableSelectionBottomCursor;
    }

    /**
     * Returns the <code>Cursor</code> to be displayed when the table selection bottom cursor is active.
     *
     * @return the table selection bottom cursor
     * @see #setTableSelectionBottomCursor
     */
    public Cursor getTableSelectionBottomCursor() {
        return tableSelectionBottomCursor;
    }

    /**
     * Returns the default table selection bottom cursor of the XMLEditorKit.
     */
    private Cursor getSelectBottomCursor() {
        return selectBottomCursor;
    }

    /**
     * Sets the <code>Cursor</code> to be displayed when the table selection left cursor is active.
     */
    public void setTableSelectionLeftCursor(Cursor tableSelectionLeftCursor) {
        this.tableSelectionLeftCursor = tableSelectionLeftCursor;
    }

    /**
     * Returns the <code>Cursor</code> to be displayed when the table selection left cursor is active.
     *
     * @return the table selection left cursor
     * @see #setTableSelectionLeftCursor
     */
    public Cursor getTableSelectionLeftCursor() {
        return tableSelectionLeftCursor;
    }

    /**
     * Returns the default table selection left cursor of the XMLEditorKit.
     */
    private Cursor getSelectLeftCursor() {
        return selectLeftCursor;
    }

    /**
     * Sets the <code>Cursor</code> to be displayed when the table selection right cursor is active.
     */
    public void setTableSelectionRightCursor(Cursor tableSelectionRightCursor) {
        this.tableSelectionRightCursor = tableSelectionRightCursor;
    }

    /**
     * Returns the <code>Cursor</code> to be displayed when the table selection right cursor is active.
     *
     * @return the table selection right cursor
     * @see #setTableSelectionRightCursor
     */
    public Cursor getTableSelectionRightCursor() {
        return tableSelectionRightCursor;
    }

    /**
     * Returns the default table selection right cursor of the XMLEditorKit.
     */
    private Cursor getSelectRightCursor() {
        return selectRightCursor;
    }

    /**
     * Sets the <code>Cursor</code> to be displayed when the table selection resize width cursor is active.
     */
    public void setTableResizeWidthCursor(Cursor tableResizeWidthCursor) {
        this.tableResizeWidthCursor = tableResizeWidthCursor;
    }

    /**
     * Returns the <code>Cursor</code> to be displayed when the table selection resize width cursor is active.
     *
     * @return the table selection resize width cursor
     * @see #setTableResizeWidthCursor
     */
    public Cursor getTableResizeWidthCursor() {
        return tableResizeWidthCursor;
    }

    /**
     * Returns the default table selection resize width cursor of the XMLEditorKit.
     */
    private Cursor getResizeWidthCursor() {
        return resizeWidthCursor;
    }

    /**
     * Sets the <code>Cursor</code> to be displayed when the table selection resize height cursor is active.
     */
    public void setTableResizeHeightCursor(Cursor tableResizeHeightCursor) {
        this.tableResizeHeightCursor = tableResizeHeightCursor;
    }

    /**
     * Returns the <code>Cursor</code> to be displayed when the table selection resize height cursor is active.
     *
     * @return the table selection resize height cursor
     * @see #setTableResizeHeightCursor
     */
    public Cursor getTableResizeHeightCursor() {
        return tableResizeHeightCursor;
    }

    /**
     * Returns the default table selection resize height cursor of the XMLEditorKit.
     */
    private Cursor getResizeHeightCursor() {
        return resizeHeightCursor;
    }

    /**
     * Returns the actionPool of the XMLEditorKit.
     *
     * @return the value of actionPool
     */
    public final ActionPool getActionPool() {
        return actionPool;
    }

    /**
     * Adds a new action to the action pool of the XMLEditorKit.
     */
    public void putAction(XMLAction action) {
        if (action != null) {
            // Actions are keyed by their id, and a null action is ignored.
            actionPool.putAction(action.getId(), action);
        }
    }

    /**
     * Removes the given action from the action pool of the XMLEditorKit.
     */
    public void removeAction(XMLAction action) {
        if (action != null) {
            // Removal goes by id only, so whatever is registered under this action's id is
            // removed.
            actionPool.removeAction(action.getId());
        }
    }

    /**
     * Returns the action of the given id.
     */
    public XMLAction getAction(String id) {
        // The cast assumes the pool holds only XMLAction instances. An action of another type put
        // in through getActionPool fails here with a ClassCastException.
        return (XMLAction) actionPool.getAction(id);
    }

    /**
     * Returns the action of the given index. The index must be within [0,getActionCount()-1].
     */
    public XMLAction getAction(int index) {
        return (XMLAction) actionPool.getAction(index);
    }

    /**
     * Returns the number of registered actions.
     */
    public int getActionCount() {
        return actionPool.getActionCount();
    }

    /**
     * Returns all action ids.
     */
    public String[] getActionIds() {
        return actionPool.getActionIds();
    }

    /**
     * Invokes the action of the given id through the action pool.
     */
    public void invokeAction(String id) {
        actionPool.invokeAction(id, getComponent());
    }

    /**
     * Invokes the action of the given id through the action pool.
     *
     * @param id               the id of the action
     * @param sourceActionData the data passed along with the invocation
     */
    public void invokeAction(String id, String sourceActionData) {
        actionPool.invokeAction(id, sourceActionData, getComponent());
    }

    /**
     * This method initializes an action according to the current document and component if there's any.
     */
    final void initAction(XMLAction action) {
        if (hasComponent()) {
            // init always precedes initDocument. initDocument runs only once the component is
            // initializing or initialized, and without a component the action is not touched at
            // all.
            action.init();
            if (component.isInitialized() || component.isInitializing()) {
                action.initDocument();
            }
        }
    }

    /**
     * This method releases the action according to the current document and component if there's any.
     */
    final void releaseAction(XMLAction action) {
        if (hasComponent()) {
            // This is the reverse of initAction: the document part is released before the action
            // itself, and nothing happens without a component.
            if (component.isInitialized() || component.isInitializing()) {
                action.releaseDocument();
            }
            action.release();
        }
    }

    public void addCloneRule(CloneRule rule) {
        // The list is created on the first add; until then the count is 0 and lookups return null.
        // Duplicates are kept as separate entries.
        if (cloneRules == null) {
            cloneRules = new ArrayList();
        }
        cloneRules.add(rule);
    }

    public void removeCloneRule(CloneRule rule) {
        if (cloneRules != null) {
            // ArrayList.remove(Object) drops only the first equal entry, so a rule added twice
            // needs two removals.
            cloneRules.remove(rule);
        }
    }

    public int getCloneRuleCount() {
        if (cloneRules != null) {
            return cloneRules.size();
        } else {
            return 0;
        }
    }

    public CloneRule getCloneRule(int i) {
        // An index outside [0, count-1], or the absence of any rules, yields null instead of an
        // exception.
        if (cloneRules != null && i >= 0 && i < cloneRules.size()) {
            return (CloneRule) cloneRules.get(i);
        } else {
            return null;
        }
    }

    public void applyCloneRules(Node newNode) {
        IdManager idManager = getIdManager();

        // remove the id format
        String oldId = idManager.getIdForNode(newNode);
        if (oldId != null) {
            Format idFormat = idManager.createEmptyIdFormat();
            if (idFormat != null) {
                idFormat.removeFormat(newNode);
            }
        }

        // apply clone rules
        int count = getCloneRuleCount();
        for (int i = 0; i < count; i++) {
            // A null rule may be added, but reaching it here throws at the next line, so rules
            // must be non-null by the time clone rules are applied.
            CloneRule rule = getCloneRule(i);
            FormatDescriptor formatDesc = rule.getFormatDescriptor();
            if (formatDesc != null && formatDesc.isSameFormat(newNode)) {
                Format sourceFormat = getFormatForNode(newNode, formatDesc);
                if (sourceFormat != null) {
                    FormatIterator formatIterator = rule.getFormatIterator();
                    if (formatIterator != null) {
                        Format targetFormat = formatIterator.next(sourceFormat);
                        if (targetFormat != null) {
                            // A valid target format is added to the node and an empty one removes
                            // the format. A target that is neither leaves the node as it is.
                            if (targetFormat.isValid()) {
                                targetFormat.addFormat(newNode);
                            } else if (targetFormat.isEmpty()) {
                                targetFormat.removeFormat(newNode);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the manager for element resize operations.
     */
    public final ElementResizeManager getElementResizeManager() {
        // The manager is created on first request and then kept for the life of this kit.
        if (elementResizeManager == null) {
            elementResizeManager = new ElementResizeManager();
        }
        return elementResizeManager;
    }

    /**
     * Inserts a string at the cursor position.
     */
    public void insertString(String s, String presentationName) {
        // Format updates stay off for the whole edit and are switched back on afterwards. Because
        // every Throwable is caught and logged, re-enabling runs even when the edit fails, and the
        // caller never sees the exception. The other insert, delete and replace methods follow the
        // same pattern.
        setFormatUpdateEnabled(false);
        try {
            Insertion insert = new Insertion(this);
            insert.setNodeByString(s);
            insert.setPresentationName(presentationName);
            insert.setApplyInlineFormats(true);
            insert.setRecorderByChangeToolkit();
            insert.perform();
        } catch (Throwable e) {
            getLog().throwable(e);
        }
        setFormatUpdateEnabled(true);
    }

    /**
     * Inserts a string at the given index.
     */
    public void insertString(int index, String s, String presentationName) {
        setFormatUpdateEnabled(false);
        try {
            Insertion insert = new Insertion(this);
            insert.setPosition(index);
            insert.setNodeByString(s);
            insert.setPresentationName(presentationName);
            insert.setApplyInlineFormats(true);
            insert.setRecorderByChangeToolkit();
            insert.perform();
        } catch (Throwable e) {
            getLog().throwable(e);
        }
        setFormatUpdateEnabled(true);
    }

    /**
     * Inserts a node at the cursor position.
     */
    public void insertNode(Node insertNode, String presentationName) {
        setFormatUpdateEnabled(false);
        try {
            Insertion insert = new Insertion(this);
            insert.setNode(insertNode);
            insert.setPresentationName(presentationName);
            insert.setApplyInlineFormats(true);
            insert.setRecorderByChangeToolkit();
            insert.perform();
        } catch (Throwable e) {
            getLog().throwable(e);
        }
        setFormatUpdateEnabled(true);
    }

    /**
     * Inserts a node at the cursor position; the integer argument is not used.
     */
    public void insertNode(Node insertNode, int insertBefore, String presentationName) {
        setFormatUpdateEnabled(false);
        try {
            Insertion insert = new Insertion(this);
            insert.setNode(insertNode);
            insert.setPresentationName(presentationName);
            insert.setApplyInlineFormats(true);
            insert.setRecorderByChangeToolkit();
            insert.perform();
        } catch (Throwable e) {
            getLog().throwable(e);
        }
        setFormatUpdateEnabled(true);
    }

    /**
     * Inserts a node at the given index.
     */
    public void insertNode(int index, Node insertNode, int textPosition, String presentationName) {
        setFormatUpdateEnabled(false);
        try {
            Insertion insert = new Insertion(this);
            insert.setPosition(index);
            insert.setNode(insertNode);
            insert.setPresentationName(presentationName);
            insert.setApplyInlineFormats(true);
            insert.setRecorderByChangeToolkit();
            insert.perform();
        } catch (Throwable e) {
            getLog().throwable(e);
        }
        setFormatUpdateEnabled(true);
    }

    /**
     * Deletes the text between startIndex and endIndex.
     */
    public void delete(int startIndex, int endIndex, String presentationName) {
        setFormatUpdateEnabled(false);
        try {
            Deletion delete = new Deletion(this);
            delete.setRange(startIndex, endIndex);
            delete.setPresentationName(presentationName);
            delete.setRecorderByChangeToolkit();
            delete.perform();
        } catch (Throwable e) {
            getLog().throwable(e);
        }
        setFormatUpdateEnabled(true);
    }

    /**
     * Deletes the given node.
     */
    public void delete(Node delNode, String presentationName) {
        setFormatUpdateEnabled(false);
        try {
            Deletion delete = new Deletion(this);
            delete.setRangeByNode(delNode);
            delete.setPresentationName(presentationName);
            delete.setRecorderByChangeToolkit();
            delete.perform();
        } catch (Throwable e) {
            getLog().throwable(e);
        }
        setFormatUpdateEnabled(true);
    }

    /**
     * Replaces the text between startIndex and endIndex with the string.
     */
    public void replaceString(int startIndex, int endIndex, String s, String presentationName, int selection) {
        setFormatUpdateEnabled(false);
        try {
            Replacement replace = new Replacement(this);
            // Replacement takes a start and a length rather than an end index. For example,
            // startIndex 4 and endIndex 10 give a length of 6 starting at 4.
            replace.setRange(startIndex, endIndex - startIndex);
            replace.setNodeByString(s);
            replace.setCaretUpdate(selection);
            replace.setPresentationName(presentationName);
            replace.setRecorderByChangeToolkit();
            replace.perform();
        } catch (Throwable e) {
            getLog().throwable(e);
        }
        setFormatUpdateEnabled(true);
    }

    /**
     * Replaces the text between startIndex and endIndex with the string.
     */
    public void replaceString(int startIndex, int endIndex, String s, String presentationName) {
        // This overload always passes 3 as the caret update mode; use the five-argument form to
        // choose another.
        replaceString(startIndex, endIndex, s, presentationName, 3);
    }

    /**
     * Replaces the text between startIndex and endIndex with the node.
     */
    public void replaceNode(int startIndex, int endIndex, Node n, String presentationName) {
        setFormatUpdateEnabled(false);
        try {
            Replacement replace = new Replacement(this);
            replace.setRange(startIndex, endIndex - startIndex);
            replace.setNode(n);
            replace.setPresentationName(presentationName);
            replace.setRecorderByChangeToolkit();
            replace.perform();
        } catch (Throwable e) {
            getLog().throwable(e);
        }
        setFormatUpdateEnabled(true);
    }

    /**
     * Returns the computed style of the given node or null if the document has no StyledDocument.
     */
    public CSSStyleDeclaration getComputedStyle(Node node) {
        // Null is returned for a null node or when there is no styled document.
        if (node != null) {
            StyleResolver document = getStyledDocument();
            if (document != null) {
                return document.getComputedStyle(node);
            }
        }
        return null;
    }

    public String getComputedPropertyValue(Node node, String name) {
        if (node != null && name != null) {
            StyleResolver document = getStyledDocument();
            if (document != null) {
                CSSStyleDeclarationImpl style = document.getComputedStyle(node);
                if (style != null) {
                    return style.getPropertyValue(name);
                }
            }
        }
        return null;
    }

    public short getComputedNumericalPropertyValue(Node node, String name) {
        if (node != null && name != null) {
            StyleResolver document = getStyledDocument();
            if (document != null) {
                NonOMProperty property = document.getProperty(node, name);
                if (property != null) {
                    return property.getNumericalStringValue();
                }
            }
        }
        // -1 is returned when there is no styled document or no such base property. The value
        // comes from the base property, not from the computed style as in
        // getComputedPropertyValue.
        return -1;
    }

    public Node getAncestorWithComputedStyle(Node origOne, String name, String value) {
        if (origOne != null && name != null) {
            while (origOne != null) {
                String val = getComputedPropertyValue(origOne, name);
                // The comparison ignores case. The search starts with the given node itself and
                // walks up until getParentNode returns null.
                if (val != null && val.equalsIgnoreCase(value)) {
                    return origOne;
                }
                origOne = origOne.getParentNode();
            }
        }
        return null;
    }

    public boolean hasAncestorWithComputedStyle(Node origOne, String name, String value) {
        return getAncestorWithComputedStyle(origOne, name, value) != null;
    }

    public Node getAncestorWithComputedStyle(Node node, String name, int value) {
        return getAncestorWithComputedStyle(node, name, value, false);
    }

    public Node getAncestorWithComputedStyle(Node node, String name, int value, boolean includeThis) {
        if (node != null && name != null) {
            // Without includeThis the start node is skipped. If that node already has the document
            // root name, null is returned without looking further.
            if (!includeThis) {
                if (hasDocumentRootName(node)) {
                    return null;
                }
                node = node.getParentNode();
            }
            // A node with the document root name is never tested, so a value set only there is not
            // found.
            while (node != null && !hasDocumentRootName(node)) {
                // A node without the property yields -1, so a search for the value -1 matches the
                // first such node.
                int val = getComputedNumericalPropertyValue(node, name);
                if (val == value) {
                    return node;
                }
                node = node.getParentNode();
            }
        }
        return null;
    }

    public boolean hasAncestorWithComputedStyle(Node node, String name, int value) {
        return getAncestorWithComputedStyle(node, name, value) != null;
    }

    /**
     * Returns true if editablity of the given node is restricted in this XMLEditorKit.
     * If inside is set, the editable-inside property of the node will be taken into consideration. The first node upwards with editable-inside property will be used.
     * If inside is not set, the editable property of the node will be taken into consideration. The first node upwards with editable property will be used.
     *
     * @param node        whose editability should be checked.
     * @param inside      if set, consider the editable-inside property instead of the editable property.
     * @param restriction the values for which editablity is restricted.
     * @return true if editability of the node is restricted.
     */
    public boolean isRestrictedNode(Node node, boolean inside, RestrictionSet restriction) {
        if (node != null) {
            if (inside) {
                CSSValueImpl cssValue = getEditableInsideValue(node);
                // restriction must be non-null whenever node is non-null. The value handed to
                // contains may be null when no editable property is found anywhere up the tree.
                return restriction.contains(cssValue);
            } else {
                CSSValueImpl cssValue = getEditableValue(node);
                return restriction.contains(cssValue);
            }
        }
        return false;
    }

    /**
     * Returns true if the editablity of the given range is restricted in this editor kit.
     * If inside is set, the editable-inside property of the range will be taken into consideration. The first node upwards with editable-inside property will be used.
     * If inside is not set, the editable property of to the range will be taken into consideration. The first node upwards with editable property will be used.
     *
     * @param range       whose editability should be checked.
     * @param inside      if set, consider the editable-inside property instead of the editable property.
     * @param restriction the values for which editablity is restricted.
     * @return true if editability of the node is restricted.
     */
    public boolean isRestrictedElement(Range range, boolean inside, RestrictionSet restriction) {
        if (range instanceof Block) {
            Block block = (Block) range;
            if (block.isAnonymous()) {
                Node container = block.getBlockContainer();
                if (container != null) {
                    // An anonymous block has no element of its own, so its container is checked
                    // with inside forced to true, whatever the caller passed.
                    return isRestrictedNode(container, true, restriction);
                }
            } else {
                Element element = block.getBlockElement();
                if (element != null) {
                    return isRestrictedNode(element, inside, restriction);
                }
            }
        } else {
            // Any other range is checked only when it covers exactly one node; otherwise the
            // result is false.
            Node node = RangeToolkit.getSingleNodeFragmentNode(range);
            if (node != null) {
                return isRestrictedNode(node, inside, restriction);
            }
        }
        return false;
    }

    public boolean isRestrictedFragment(Node startNode, Node endNode, RestrictionSet restriction) {
        return isRestrictedSiblings(startNode, endNode, restriction);
    }

    public boolean isRestrictedFragment(Node startNode, int startOffset, int endOffset, RestrictionSet restriction) {
        return isRestrictedRange(startNode, startOffset, endOffset, restriction);
    }

    /**
     * Returns true if the editablity on the path between the given anchor and focus is restricted in the editor kit.
     *
     * @param anchor      one of the nodes that act as anchor of the path to be checked.
     * @param focus       the other end of the path to be checked.
     * @param checkAnchor whether the anchor itself is checked as well.
     * @param restriction the values for which editablity is restricted.
     * @return true if editability between the anchors is restricted.
     */
    public boolean isRestrictedPath(Node anchor, Node focus, boolean checkAnchor, RestrictionSet restriction) {
        // isEditableBetween expects the restriction before checkAnchor, so the last two arguments
        // swap places here.
        return isEditableBetween(anchor, focus, restriction, checkAnchor);
    }

    /**
     * Returns the value of the given node's -ro-editable declaration, falling back to the ancestors.
     */
    private CSSValueImpl getEditableValue(Node node) {
        if (node != null) {
            StyleResolver document = getStyledDocument();
            if (document != null) {
                ComputedCSSStyleDeclaration style = document.getComputedStyle(node);
                // Only the node's own -ro-editable is read at this first level. Its own
                // -ro-editable-inside is not consulted here; that property is used only once the
                // search has moved to the ancestors.
                PropertyInterface prop = style.getPropertyDeclaration("-ro-editable");
                if (prop != null) {
                    return prop.getValue();
                } else {
                    Node parent = node.getParentNode();
                    while (parent != null) {
                        style = document.getComputedStyle(parent);
                        // On every ancestor, -ro-editable-inside takes precedence over
                        // -ro-editable, so a parent that declares both decides by its inside
                        // value.
                        prop = style.getPropertyDeclaration("-ro-editable-inside");
                        if (prop != null) {
                            return prop.getValue();
                        } else {
                            prop = style.getPropertyDeclaration("-ro-editable");
                            if (prop != null) {
                                return prop.getValue();
                            }
                        }
                        parent = parent.getParentNode();
                    }
                }
            }
        }
        // Null when there is no styled document, or when neither the node nor any ancestor up to
        // the top of the tree declares either property.
        return null;
    }

    /**
     * Returns the value of the given node's -ro-editable-inside declaration, starting at the node itself.
     *
     * @param node whose property is to be returned.
     * @return the value of the node for the style property editable-inside.
     */
    private CSSValueImpl getEditableInsideValue(Node node) {
        if (node != null) {
            StyleResolver document = getStyledDocument();
            if (document != null) {
                // Unlike getEditableValue, the search begins at the node itself and applies the
                // inside-before-editable precedence at every level, the start node included.
                while (node != null) {
                    ComputedCSSStyleDeclaration style = document.getComputedStyle(node);
                    PropertyInterface prop = style.getPropertyDeclaration("-ro-editable-inside");
                    if (prop != null) {
                        return prop.getValue();
                    } else {
                        prop = style.getPropertyDeclaration("-ro-editable");
                        if (prop != null) {
                            return prop.getValue();
                        }
                    }
                    node = node.getParentNode();
                }
            }
        }
        return null;
    }


    // Restriction checks -----------------------------------------------------------------------------------------------

    /**
     * Check a range if its editing is restricted. The restrictions can be specified in the last parameter.
     * @param ancestorContainer The ancestor container of the range.
     * @param startOffset The start offset of the range.
     * @param endOffset The end offset of the range.
     * @param restrictions The edit restrictions.
     * @return True when editing is restricted, false if not.
     */
    private boolean isRestrictedRange(Node ancestorContainer, int startOffset, int endOffset, RestrictionSet restrictions) {
        // A range whose start offset is not below its end offset never counts as restricted. The
        // end offset is exclusive: offsets 2 to 5 check the children at indexes 2, 3 and 4.
        if ((ancestorContainer != null) && (startOffset < endOffset)) {
            // The container's own getEditableInsideValue result is checked before any child. If it
            // matches, the children are not looked at.
            if (restrictions.contains(getEditableInsideValue(ancestorContainer))) {
                return true;
            }
            return isEditableSiblingRange(DOMToolkit.getChild(ancestorContainer, startOffset), DOMToolkit.getChild(ancestorContainer, endOffset - 1), restrictions);
        }
        return false;
    }

    /**
     * Check if a range of sibling elements is restricted.
     * @param startSibling The first sibling to be checked.
     * @param endSibling The last sibling.
     * @param restrictions The edit restrictions.
     * @return True when sibling elements are restricted, false if not.
     */
    private boolean isRestrictedSiblings(Node startSibling, Node endSibling, RestrictionSet restrictions) {
        // Both siblings must share one non-null parent. Siblings under different parents are
        // reported as not restricted.
        if ((startSibling != null) && (endSibling != null)) {
            Node parentNode = startSibling.getParentNode();
            if ((parentNode) != null && (endSibling.getParentNode() == parentNode)) {
                if (restrictions.contains(getEditableInsideValue(parentNode))) {
                    return true;
                }
                return isEditableSiblingRange(startSibling, endSibling, restrictions);
            }
        }
        return false;
    }

    /**
     * Check a range of sibling elements if its editing is restricted. The restrictions can be specified in the third parameter.
     * @param startSibling The first sibling to be checked.
     * @param endSibling The last sibling.
     * @param restrictions The edit restrictions.
     * @return True when sibling elements are restricted, false if not.
     */
    private boolean isEditableSiblingRange(Node startSibling, Node endSibling, RestrictionSet restrictions) {
        // Returns true as soon as one sibling's -ro-editable value is in the restriction set.
        // Returns false when either sibling is null.
        if ((startSibling != null) && (endSibling != null)) {
            StyleResolver document = getStyledDocument();
            // Only -ro-editable is read here, not -ro-editable-inside. The walk follows next
            // siblings only. If endSibling does not come at or after startSibling, every following
            // sibling is checked, and the result is false unless one of them matches.
            for (Node sibling = startSibling; sibling != null; sibling = sibling.getNextSibling()) {
                PropertyInterface editableValue = document.getComputedStyle(sibling).getPropertyDeclaration("-ro-editable");
                if (editableValue != null) {
                    if (restrictions.contains(editableValue.getValue())) {
                        return true;
                    }
                }
                if (sibling == endSibling) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Check if the nodes from a start node up to an ancestor node are restricted.
     * @param startContainer The first node to be checked.
     * @param endContainer The ancestor node where the check ends.
     * @param restrictions The edit restrictions.
     * @param editable If true, the "-ro-editable-inside" and "-ro-editable" values of the end node are checked,
     *                 otherwise only its "-ro-editable-inside" value.
     * @return True when the range is restricted, false if not.
     */
    private boolean isEditableBetween(Node startContainer, Node endContainer, RestrictionSet restrictions, boolean editable) {
        // Returns false when either node is null or no styled document is available.
        if ((startContainer != null) && (endContainer != null)) {
            StyleResolver document = getStyledDocument();
            if (document != null) {
                // Every node strictly below endContainer has both its -ro-editable-inside and
                // -ro-editable values checked, and the first match ends the walk. endContainer is
                // expected to be startContainer itself or one of its ancestors.
                for (; startContainer != endContainer; startContainer = startContainer.getParentNode()) {
                    ComputedCSSStyleDeclaration style = document.getComputedStyle(startContainer);
                    PropertyInterface editableValue = style.getPropertyDeclaration("-ro-editable-inside");
                    if (editableValue != null) {
                        if (restrictions.contains(editableValue.getValue())) {
                            return true;
                        }
                    }
                    editableValue = style.getPropertyDeclaration("-ro-editable");
                    if (editableValue != null) {
                        if (restrictions.contains(editableValue.getValue())) {
                            return true;
                        }
                    }
                }
                if (startContainer == endContainer) {
                    // With editable false, the end node counts only through
                    // getEditableInsideValue. With editable true, its declared -ro-editable-inside
                    // value is checked first and then getEditableValue.
                    if (!editable) {
                        return restrictions.contains(getEditableInsideValue(startContainer)); // Me or my children is restricted
                    }
                    PropertyInterface editableValue = document.getComputedStyle(startContainer).getPropertyDeclaration("-ro-editable-inside");
                    if (editableValue != null) {
                        if (restrictions.contains(editableValue.getValue())) {
                            return true;
                        }
                    }
                    return restrictions.contains(getEditableValue(startContainer)); // Only me is restricted
                }
            }
        }
        return false;
    }

    // DOM functions ----------------------------------------------------------------------------------------------------

    /**
     * Is used to create text DOM nodes.
     * @param data The text to be inserted in the new DOM object.
     * @return The new text DOM node.
     */
    public Text createTextNode(String data) {
        // Like the other node factories here, this returns null when no document is attached, so
        // callers must check the result.
        Document document = getDocument();
        if (document != null) {
            return document.createTextNode(data);
        }
        return null;
    }

    /**
     * Is used to create CDATA section DOM nodes.
     * @param data The text to be inserted in the new DOM object.
     * @return The new CDATA DOM node.
     */
    public CDATASection createCDATASection(String data) {
        Document document = getDocument();
        if (document != null) {
            return document.createCDATASection(data);
        }
        return null;
    }

    /**
     * Is used to create XML comment DOM nodes.
     * @param data The text to be inserted in the new DOM object.
     * @return The new XML comment DOM node.
     */
    public Comment createComment(String data) {
        Document document = getDocument();
        if (document != null) {
            return document.createComment(data);
        }
        return null;
    }

    /**
     * Is used to create XML processing instruction DOM nodes.
     * @param target The target data oft the processing instruction.
     * @param data The instruction data.
     * @return The new XML processing instruction DOM node.
     */
    public ProcessingInstruction createProcessingInstruction(String target, String data) {
        Document document = getDocument();
        if (document != null) {
            return document.createProcessingInstruction(target, data);
        }
        return null;
    }

    /**
     * Is used to create XML element DOM nodes.
     * @param name The tag name of the inserted XML element.
     * @return The new XML element DOM node.
     */
    public Element createElement(String name) {
        Document document = getDocument();
        if (document != null) {
            // A DOM Level 1 element has a null local name. hasDocumentRootName and
            // isParagraphElement compare local names, so they never match elements made here.
            // isLineBreakElement compares node names and still does.
            return document.createElement(name);
        }
        return null;
    }

    /**
     * Is used to create XML element DOM nodes.
     * @param context The context can be a Document or the context Element. This can be null to determine the owner document.
     * @param name The tag name of the inserted XML element.
     * @return The new XML element DOM node.
     */
    public Element createElement(Node context, String name) {
        Document document = DOMToolkit.getOwnerDocument(context);
        if (document == null) {
            document = getDocument();
        }
        if (document != null) {
            // The new element takes the namespace looked up from the context. It is created in the
            // context's owner document when there is one, otherwise in the current document.
            return document.createElementNS(DOMToolkit.lookupNamespaceURI(context), name);
        }
        return null;
    }

    /**
     * Is used to create document fragment DOM nodes.
     * @return The new document fragment DOM node.
     */
    public DocumentFragment createDocumentFragment() {
        Document document = getDocument();
        if (document != null) {
            return document.createDocumentFragment();
        }
        return null;
    }

    /**
     * Is used to create range oriented DOM objects.
     * @return The new BoundaryContainer object.
     */
    public Range createRange() {
        // Needs no document, so unlike the node factories above it never returns null.
        return new BoundaryContainer();
    }

    /**
     * Is used to create a new BoundaryPoint object.
     * @return The new generic BoundaryPoint object.
     */
    public BoundaryPoint createBoundaryPoint() {
        return new BoundaryPoint();
    }

    /**
     * Is used to create a new BoundaryPoint object at the start or end of a range.
     * @param range The range.
     * @param startPoint True for the start point, false for the end point.
     * @return The new BoundaryPoint object.
     */
    public BoundaryPoint createBoundaryPoint(Range range, boolean startPoint) {
        // Unlike getStartBoundaryPoint and getEndBoundaryPoint, a Block gets no special handling
        // here. The point comes straight from the range's start or end.
        return BoundaryPoint.create(range, startPoint);
    }

    /**
     * Creates a default empty paragraph element including a text node with a non breaking space.
     * @return The new XML element.
     */
    public Element createEmptyDefaultParagraph() {
        return createDefaultParagraph(StringToolkit.STRING_NBSP);
    }

    /**
     * Creates a default empty paragraph element including a text node with a non breaking space.
     * @param context The context can be a Document or the context Element. This can be null to determine the owner document.
     * @return The new XML element.
     */
    public Element createEmptyDefaultParagraph(Node context) {
        return createDefaultParagraph(StringToolkit.STRING_NBSP, context);
    }

    /**
     * Creates a default paragraph element including a text node with a non breaking space.
     * @return The new XML element.
     */
    public Element createDefaultParagraph() {
        return buildDefaultParagraph(StringToolkit.STRING_NBSP, null);
    }

    /**
     * Creates a default paragraph element with a text node containing the specified text.
     * @param text The text of the new text node which will be appended to the paragraph.
     * @return The new XML element.
     */
    public Element createDefaultParagraph(String text) {
        return buildDefaultParagraph(text, null);
    }

    /**
     * Creates a default paragraph element with a text node containing the specified text.
     * @param text The text of the new text node which will be appended to the paragraph.
     * @param context The context can be a Document or the context Element. This can be null to determine the owner document.
     * @return The new XML element.
     */
    public Element createDefaultParagraph(String text, Node context) {
        return buildDefaultParagraph(text, context);
    }

    private Element buildDefaultParagraph(String text, Node context) {
        Element paragraph = null;
        if (markupLanguageConfig != null) {
            String elementName = markupLanguageConfig.getDefaultParagraphElement();
            if (elementName != null) {
                if (context != null) {
                    paragraph = createElement(context, elementName);
                } else {
                    paragraph = createElement(elementName);
                }
                if (paragraph != null) {
                    // A null text returns the paragraph without any child.
                    if (text == null) {
                        return paragraph;
                    }
                    Text textNode = null;

                    // appendChild only accepts a node from the paragraph's own document, so the
                    // text node is created in the context's owner document.
                    Document document = getOwnerDocumentOrDefault(context);
                    if (document != null) {
                        textNode = document.createTextNode(text);
                    }
                    // If no text node could be made, the paragraph is dropped and null is
                    // returned.
                    if (textNode != null) {
                        paragraph.appendChild(textNode);
                        return paragraph;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the owner document of the context node, or the current document if no context is given.
     * @param context The context node or null.
     * @return The document to be used.
     */
    private Document getOwnerDocumentOrDefault(Node context) {
        if (context != null) {
            return DOMToolkit.getOwnerDocument(context);
        }
        return getDocument();
    }

    /**
     * Creates a default line break element.
     * @return The new XML element.
     */
    public Element createDefaultLineBreakElement() {
        if (markupLanguageConfig != null) {
            String elementName = markupLanguageConfig.getDefaultLineBreakElement();
            if (elementName != null) {
                return createElement(elementName);
            }
        }
        return null;
    }

    /**
     * Creates a default line break element.
     * @param context The context can be a Document or the context Element. This can be null to determine the owner document.
     * @return The new XML element.
     */
    public Element createDefaultLineBreakElement(Node context) {
        if (markupLanguageConfig != null) {
            String elementName = markupLanguageConfig.getDefaultLineBreakElement();
            if (elementName != null) {
                return createElement(context, elementName);
            }
        }
        return null;
    }

    /**
     * Creates a default paragraph or clones an existing paragraph element including all text formatting.
     * The selected text will be inserted inside the paragraph.
     * @param block The paragraph to be cloned or null.
     * @param text The text to be inserted or null.
     * @param newParagraph If this parameter is false and no block is given, no paragraph will be created.
     * @return The new cloned paragraph.
     */
    public Node cloneParagraph(Block block, String text, boolean newParagraph) {
        // This overload always wraps content from an anonymous block in a default paragraph.
        return cloneParagraph(block, text, true, newParagraph);
    }

    /**
     * Creates a default paragraph or clones an existing paragraph element including all text formatting.
     * The selected text will be inserted inside the paragraph.
     * @param block The paragraph to be cloned or null.
     * @param text The text to be inserted or null.
     * @param wrapAnonymousContent If true, the content cloned from an anonymous block is wrapped in a new default paragraph.
     * @param newParagraph If this parameter is false and no block is given, no paragraph will be created.
     * @return The new cloned paragraph.
     */
    public Node cloneParagraph(Block block, String text, boolean wrapAnonymousContent, boolean newParagraph) {
        // A missing text becomes a non-breaking space, so every result carries a non-empty text
        // node.
        if (text == null) {
            text = StringToolkit.STRING_NBSP;
        }
        if (block != null) {
            Node container = block.getBlockContainer();
            Node child = createTextNode(text);
            child = wrapInlineFormats(block.getFirstEditableElement(), container, child);
            if (child != null) {
                if (!block.isAnonymous()) {
                    // The shallow clone copies the block element's attributes but none of its
                    // children. The new text, wrapped in the inline formats, becomes its only
                    // child.
                    Element newParagraph1 = (Element) block.getBlockElement().cloneNode(false);
                    applyCloneRules(newParagraph1);
                    newParagraph1.appendChild(child);
                    return newParagraph1;
                }
                if (wrapAnonymousContent) {
                    // Passing null makes the default paragraph come back without a text node, so
                    // the content appended below is its only child.
                    Element newParagraph2 = createDefaultParagraph(null);
                    newParagraph2.appendChild(child);
                    return newParagraph2;
                }
            }
            // Reached for an anonymous block when wrapping is off, or when no text node could be
            // created. The caller then gets the bare text or inline structure, or null.
            return child;
        }
        // Without a block, newParagraph alone decides between a default paragraph and null.
        if (newParagraph) {
            return createDefaultParagraph(text);
        }
        return null;
    }

    /**
     * Wraps the child in clones of all inline format elements between the first editable element and the block container.
     */
    private Node wrapInlineFormats(BoundaryContainer firstEditableElement, Node blockContainer, Node child) {
        if ((firstEditableElement != null) && (blockContainer != null) && (child != null)) {
            Node ancestor = firstEditableElement.getCommonAncestorContainer();
            Node childStructure = child;
            // Walks up from the common ancestor of the first editable element to the block
            // container, leaving out the container itself. The innermost format is cloned first
            // and each later clone wraps the previous result, so nesting order is kept: for p > b
            // > i > text the result is b(i(text)). Ancestors that are not elements, or not
            // configured inline formats, are skipped. If the container is not an ancestor, the
            // walk ends at the top of the tree.
            while ((ancestor != null) && (ancestor != blockContainer)) {
                if ((ancestor.getNodeType() == Node.ELEMENT_NODE) && isInlineFormat(ancestor)) {
                    // The shallow clone keeps the element's name and attributes but none of its
                    // children, so only the new content ends up inside.
                    Node inlineElement = ancestor.cloneNode(false);
                    applyCloneRules(inlineElement);
                    inlineElement.appendChild(childStructure);
                    childStructure = inlineElement;
                }
                ancestor = ancestor.getParentNode();
            }
            return childStructure;
        }
        return child;
    }

    private boolean isInlineFormat(Node container) {
        InlineToolkit inlineToolkit = getInlineToolkit();
        // Linear scan over the configured inline formats. A node matches if any of them reports it
        // as the same format.
        for (int i = 0, n = inlineToolkit.getInlineFormatCount(); i < n; i++) {
            if (inlineToolkit.getInlineFormat(i).isSameFormat(container)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates document fragment with the clone of the list item.
     * @param block The list item element which will be cloned.
     * @return The created document fragment.
     */
    public DocumentFragment createListItemBreak(Block block) {
        // The list item is cloned shallowly, so the new item keeps its attributes but not its
        // content. The inner paragraph is built with wrapping off, so content from an anonymous
        // block goes straight into the item.
        if (block != null) {
            Node listItem = block.getListItem();
            if (listItem != null) {
                DocumentFragment fragment = createDocumentFragment();
                Node listItemClone = listItem.cloneNode(false);
                applyCloneRules(listItemClone);
                listItemClone.appendChild(cloneParagraph(block, StringToolkit.STRING_NBSP, false, true));
                fragment.appendChild(listItemClone);
                return fragment;
            }
        }
        // Without a block or a list item, a default list item is used. If none can be created, the
        // fragment is returned empty.
        DocumentFragment fragment = createDocumentFragment();
        final Element listItem = listToolkit.createDefaultListItem(StringToolkit.STRING_NBSP);
        if (listItem != null) {
            fragment.appendChild(listItem);
        }
        return fragment;
    }

    /**
     * The document root is defined inside the markup language config.
     * @return The document root containing all other nodes.
     */
    public Node getDocumentRoot() {
        return markupLanguageConfig.getDocumentRoot(getDocument());
    }

    /**
     * The document root is defined inside the markup language config.
     * @param document The used document object.
     * @return The document root containing all other nodes.
     */
    public Node getDocumentRoot(Document document) {
        return markupLanguageConfig.getDocumentRoot(document);
    }

    /**
     * @return Returns the document root as formatted XML string.
     */
    public String getDocumentRootString() {
        Node root = getDocumentRoot();
        if (root != null) {
            XMLSerializer serializer = new XMLSerializer();
            serializer.setEncoding("US-ASCII");
            // The separator is fixed to "\n", so the string does not depend on the platform's line
            // separator.
            serializer.setLineSeparator("\n");
            serializer.setPrettyPrint(true);
            return serializer.serialize(root);
        }
        return null;
    }

    /**
     * Checks if the specified node object is the document root element.
     * @param node The specified node object.
     * @return True if the specified node is the document root element.
     */
    public boolean hasDocumentRootName(Node node) {
        if (node != null) {
            String nodeName = node.getLocalName();
            if (nodeName != null) {
                // Compares the local name ignoring case, unlike isParagraphElement, which compares
                // exactly. A node without a local name never matches.
                if (nodeName.equalsIgnoreCase(markupLanguageConfig.getRootElement())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Determines if a given range is a node fragment of the root node.
     * @param range The range to be determined.
     * @return True if the range is a node fragment of the root node.
     */
    public boolean isDocumentRoot(Range range) {
        if (range != null) {
            Node node = RangeToolkit.getSingleNodeFragmentNode(range);
            return hasDocumentRootName(node);
        }
        return false;
    }

    // CSS functions ------------------------------------------------------------------------------------------------

    /**
     * Checks if the specified node has any default generated content.
     * @param context The specified context.
     * @return True if the specified node has any default generated content.
     */
    public boolean isGeneratedContent(Node context) {
        return PseudoElementToolkit.containsGeneratedContent(getStyledDocument(), context);
    }

    /**
     * Checks if the specified node has default generated content before the node.
     * @param context The specified context.
     * @return True if the specified node has default generated content before the node.
     */
    public boolean isGeneratedContentBefore(Node context) {
        return PseudoElementToolkit.containsGeneratedContentBefore(getStyledDocument(), context);
    }

    /**
     * Checks if the specified node has default generated content after the node.
     * @param context The specified context.
     * @return True if the specified node has default generated content after the node.
     */
    public boolean isGeneratedContentAfter(Node context) {
        return PseudoElementToolkit.containsGeneratedContentAfter(getStyledDocument(), context);
    }

    /**
     * Checks if the specified node has default generated inline content before the node.
     * @param context The specified context.
     * @return True if the specified node has default generated content before the node.
     */
    public boolean isGeneratedContentBeforeInline(Node context) {
        return PseudoElementToolkit.containsGeneratedInlineContentBefore(getStyledDocument(), context);
    }

    /**
     * Checks if the specified node has default generated inline content after the node.
     * @param context The specified context.
     * @return True if the specified node has default generated inline content after the node.
     */
    public boolean isGeneratedContentAfterInline(Node context) {
        return PseudoElementToolkit.containsGeneratedInlineContentAfter(getStyledDocument(), context);
    }

    /**
     * This function checks the computed "white-space" value of a text node.
     * @param context The context can be a text node or an element or null if the default should be returned.
     * @return True if the computed value of "white-space" is "pre".
     */
    public boolean isPreformattedText(Node context) {
        // The computed value is compared as a numeric identifier, not as a keyword string.
        return (getComputedNumericalPropertyValue(context, "white-space") == 401);
    }

    /**
     * This function checks the computed "display" value.
     * @param context The context can be a text node or an element or null if the default should be returned.
     * @return True if the computed value of "display" is "block"
     */
    public boolean isBlock(Node context) {
        return (getComputedNumericalPropertyValue(context, "display") == 231);
    }

    /**
     * This function checks the computed "position" value of a object.
     * @param context The context can be a text node or an element or null if the default should be returned.
     * @return True if the computed value of "position" is "absolute".
     */
    public boolean isAbsolutePositioned(Node context) {
        return (getComputedNumericalPropertyValue(context, "position") == 337);
    }

    /**
     * This function checks the computed "display" value.
     * @param context The context can be a text node or an element or null if the default should be returned.
     * @return True if the computed value of "display" is "inline".
     */
    public boolean isInline(Node context) {
        return (getComputedNumericalPropertyValue(context, "display") == 230);
    }

    /**
     * This function checks if a range contains only inline elements.
     * @param range The range to be determined if it completely contains only inline elements.
     * @return True if the range is inline.
     */
    public boolean isInline(Range range) {
        return (inlineToolkit.isInline(range));
    }

    /**
     * This function checks the computed "display" value.
     * @param context The context can be a text node or an element or null if the default should be returned.
     * @return True if the computed value of "display" is "inline-block".
     */
    public boolean isInlineBlock(Node context) {
        return (getComputedNumericalPropertyValue(context, "display") == 234);
    }

    /**
     * This function checks the computed "position" value.
     * @param context The context can be a text node or an element or null if the default should be returned.
     * @return True if the computed value of "position" marks the node as positioned.
     */
    public boolean isPositioned(Node context) {
        short position = getComputedNumericalPropertyValue(context, "position");
        // Three position identifiers count as positioned. 337 is also the one isAbsolutePositioned
        // tests, so an absolutely positioned node always counts as positioned too.
        return (position == 336) || (position == 337) || (position == 179);
    }

    /**
     * This function checks the computed "float" value.
     * @param context The context can be a text node or an element or null if the default should be returned.
     * @return True if the computed value is "left" or "right".
     */
    public boolean isFloated(Node context) {
        short floated = getComputedNumericalPropertyValue(context, "float");
        // Accepts exactly the identifiers tested by isLeftFloated and isRightFloated, so this is
        // true whenever either of those is.
        return (floated == 166) || (floated == 164);
    }

    /**
     * This function checks the computed "float" value.
     * @param context The context can be a text node or an element or null if the default should be returned.
     * @return True if the computed value of "float" is "left".
     */
    public boolean isLeftFloated(Node context) {
        return (getComputedNumericalPropertyValue(context, "float") == 166);
    }

    /**
     * This function checks the computed "float" value.
     * @param context The context can be a text node or an element or null if the default should be returned.
     * @return True if the computed value of "float" is "right".
     */
    public boolean isRightFloated(Node context) {
        return (getComputedNumericalPropertyValue(context, "float") == 164);
    }

    /**
     * Checks wether a element is a replaced element.
     * @param context The context node containing the element.
     * @return True if a replaced element was found in the context.
     */
    public boolean isReplacedElement(Node context) {
        if (context != null) {
            StyleResolver document = getStyledDocument();
            if (document != null) {
                ComputedCSSStyleDeclaration style = document.getComputedStyle(context);
                // A node counts as replaced when its computed style yields a replaced-element
                // class string. A null context or a missing styled document gives false.
                return ReplacedElementProperty.getClassString(style) != null;
            }
        }
        return false;
    }

    /**
     * Determines if a given range is a node fragment of a paragraph element.
     * @param range The range to be determined.
     * @return True if the range is a node fragment of a paragraph element.
     */
    public boolean isParagraph(Range range) {
        return blockToolkit.isParagraph(range);
    }

    /**
     * Determines if a given node is a node of a paragraph element.
     * @param node The node to be determined.
     * @return True if the node is a paragraph element.
     */
    public boolean isParagraphElement(Node node) {
        if (node != null) {
            String localName = node.getLocalName();
            if (localName != null) {
                String[] paragraphElements = markupLanguageConfig.getParagraphElements();
                // Exact, case-sensitive match on the local name.
                for (String paragraphElement : paragraphElements) {
                    if (localName.equals(paragraphElement)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Determines if a given range is a node fragment of a paragraph element.
     * @param range The range to be determined.
     * @return True if the range is a node fragment of a paragraph element.
     */
    public boolean isParagraphElement(Range range) {
        return isParagraphElement(RangeToolkit.getSingleNodeFragmentNode(range));
    }

    /**
     * Determines if a given range is a node fragment of a line break element.
     * @param range The range to be determined.
     * @return True if the range is a node fragment of a line break element.
     */
    public boolean isLineBreakElement(Range range) {
        return isLineBreakElement(RangeToolkit.getSingleNodeFragmentNode(range));
    }

    /**
     * Determines if a given node is a node of a line break element.
     * @param node The node to be determined.
     * @return True if the node is a line break element.
     */
    public boolean isLineBreakElement(Node node) {
        if (node != null) {
            String[] elements = markupLanguageConfig.getLineBreakElements();
            if (elements != null) {
                for (int i = 0; i < elements.length; i++) {
                    // Compares the full node name, which includes any prefix, rather than the
                    // local name.
                    if (StringToolkit.stringEquals(elements[i], node.getNodeName(), true)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Determines if a given node is an empty block element.
     * @param node The node to be determined.
     * @return True if the node is an empty block element.
     */
    public boolean isEmptyBlockElement(Node node) {
        // The cheap checks (null, child nodes) run before the computed-style lookups. Paragraphs,
        // lists, the document root and replaced elements are never reported as empty blocks, even
        // when they have no children.
        return ((node != null) && (!node.hasChildNodes()) && (isBlock(node)) && (!isParagraphElement(node)) && (!listToolkit.isList(node)) && (!hasDocumentRootName(node)) && (!isReplacedElement(node)));
    }

    /**
     * Determines if a given range is containing an empty block element.
     * @param range The range to be determined.
     * @return True if the range is containing an empty block element.
     */
    public boolean isEmptyBlockElement(Range range) {
        return (range != null) && (isEmptyBlockElement(RangeToolkit.getSingleNodeFragmentNode(range)));
    }

    // Block functions ---------------------------------------------------------------------------------------------

    /**
     * Compares two ranges and returns <code>true</code> if the first range is earlier in the document.
     * @param range1 The first range.
     * @param range2 The second range.
     * @param withLastCharacter If true, equal ranges also count as earlier.
     * @return True if the first range is earlier in the document.
     */
    public boolean isEarlierElement(Range range1, Range range2, boolean withLastCharacter) {
        if (range1 != null && range2 != null) {
            if (withLastCharacter) {
                // Equality is decided by the range class's own equals. Only in this mode do equal
                // ranges count as earlier without comparing points.
                if (range1.equals(range2))
                    return true;
            }
            // range1 counts as earlier from its end point and range2's start point. A result of 0,
            // as when range1 ends exactly where range2 starts, also counts as earlier.
            return BoundaryPoint.compareBoundaryPoints(range2.getStartContainer(), range2.getStartOffset(), range1.getEndContainer(), range1.getEndOffset()) >= 0;
        }
        return false;
    }

    /**
     * Returns a range for the common ancestor element of two ranges.
     * @param range1 The first range.
     * @param range2 The second range.
     * @return A range containing the common ancestor, or null if there is none.
     */
    public BoundaryContainer getCAElement(BoundaryContainer range1, BoundaryContainer range2) {
        if ((range1 != null) && (range2 != null)) {
            // The result is the common ancestor of the two ranges' own common ancestors.
            Node caElement = DOMToolkit.getCommonAncestorContainer(range1.getCommonAncestorContainer(), range2.getCommonAncestorContainer());
            if (caElement != null) {
                return new BoundaryContainer(caElement);
            }
        }
        return null;
    }

    /**
     * Return a boundary point describing the start collapsed boundary point of this range or block.
     * @param range The range object for which the start point should be returned.
     * @return A start BoundaryPoint containing a range to the container object.
     */
    public BoundaryPoint getStartBoundaryPoint(Range range) {
        if (range != null) {
            if (range instanceof Block) {
                return ((Block) range).getStartPosition();
            }
            return BoundaryPoint.create(range, true);
        }
        return null;
    }

    /**
     * Return a boundary point describing the end collapsed boundary point of this range or block.
     * @param range The range object for which the end point should be returned.
     * @return A boundary point between the specified object and the boundary point containing a collapsed range to the end of the container object.
     */
    public BoundaryPoint getEndBoundaryPoint(Range range) {
        if (range != null) {
            if (range instanceof Block) {
                return ((Block) range).getEndPosition();
            }
            return BoundaryPoint.create(range, false);
        }
        return null;
    }

    /**
     * Return a boundary point describing the start or end collapsed boundary point of this range or block
     *  with the forward state specified.
     * @param range The range object for which the end point should be returned.
     * @param startPoint Flag to decide if the start or end boundary point should be returned.
     * @param forward The new forward state. This allows to switch the move direction of the boundary inside an inline node.
     * @return A BoundaryPoint with the specified forward state.
     */
    public BoundaryPoint getBoundaryPoint(Range range, boolean startPoint, boolean forward) {
        BoundaryPoint boundary;
        if (range != null) {
            // The start point gets the inverted flag and the end point gets the flag as given. For
            // example, forward true yields a start point with forwards false and an end point with
            // forwards true.
            if (startPoint) {
                boundary = getStartBoundaryPoint(range);
                if (boundary != null) {
                    boundary.setForwards(!forward);
                    return boundary;
                }
            } else {
                boundary = getEndBoundaryPoint(range);
                if (boundary != null) {
                    boundary.setForwards(forward);
                    return boundary;
                }
            }
        }
        return null;
    }

    /**
     * Return a boundary range covering the complete range of this range or block.
     * @param range The range object for which the range should be returned.
     * @return A BoundaryContainer containing the complete range of this object.
     */
    public BoundaryContainer getRangeForElement(Range range) {
        // A Block supplies its own block range. Any other range, including null, goes to the
        // BoundaryContainer constructor.
        if (range instanceof Block) {
            return ((Block) range).getBlockRange();
        }
        return new BoundaryContainer(range);
    }

    // Tracked Element Support Functions --------------------------------------------------------------------------

    /**
     * All ranges in the element list are locked.
     * @param elementList The element list containing all elements to be locked.
     */
    public void lockElements(ElementList elementList) {
        if (elementList != null) {
            int size = elementList.getSize();
            for (int i = 0; i < size; i++) {
                Object object = elementList.getElementAt(i);
                if (object instanceof BoundaryContainer) {
                    BoundaryContainer range = (BoundaryContainer) object;
                    // Text and CDATA fragments are skipped by both lock and unlock, so the two
                    // stay symmetric. Objects of any other type are ignored. The List overloads
                    // below follow the same rules and must be kept in step.
                    if (!range.isTextOrCDATAFragment()) {
                        range.lock(true);
                    }
                } else if (object instanceof BlockFragment) {
                    ((BlockFragment) object).lock();
                } else if (object instanceof BlockFragmentList) {
                    ((BlockFragmentList) object).lock();
                }
            }
        }
    }

    /**
     * All ranges in the element list are unlocked.
     * @param elementList The element list containing all elements to be unlocked.
     */
    public void unlockElements(ElementList elementList) {
        if (elementList != null) {
            int size = elementList.getSize();
            for (int i = 0; i < size; i++) {
                Object object = elementList.getElementAt(i);
                if (object instanceof BoundaryContainer) {
                    BoundaryContainer range = (BoundaryContainer) object;
                    if (!range.isTextOrCDATAFragment()) {
                        range.unlock();
                    }
                } else if (object instanceof BlockFragment) {
                    ((BlockFragment) object).unlock();
                } else if (object instanceof BlockFragmentList) {
                    ((BlockFragmentList) object).unlock();
                }
            }
        }
    }

    /**
     * All ranges in the list are locked.
     * @param elementList The list containing all elements to be locked.
     */
    public void lockElements(List elementList) {
        if (elementList != null) {
            int size = elementList.size();
            for (int i = 0; i < size; i++) {
                Object object = elementList.get(i);
                if (object instanceof BoundaryContainer) {
                    BoundaryContainer range = (BoundaryContainer) object;
                    if (!range.isTextOrCDATAFragment()) {
                        range.lock(true);
                    }
                } else if (object instanceof BlockFragment) {
                    ((BlockFragment) object).lock();
                } else if (object instanceof BlockFragmentList) {
                    ((BlockFragmentList) object).lock();
                }
            }
        }
    }

    /**
     * All ranges in the list are unlocked.
     * @param elementList The list containing all elements to be unlocked.
     */
    public void unlockElements(List elementList) {
        if (elementList != null) {
            int size = elementList.size();
            for (int i = 0; i < size; i++) {
                Object object = elementList.get(i);
                if (object instanceof BoundaryContainer) {
                    BoundaryContainer range = (BoundaryContainer) object;
                    if (!range.isTextOrCDATAFragment()) {
                        range.unlock();
                    }
                } else if (object instanceof BlockFragment) {
                    ((BlockFragment) object).unlock();
                } else if (object instanceof BlockFragmentList) {
                    ((BlockFragmentList) object).unlock();
                }
            }
        }
    }

    // Toolkits ----------------------------------------------------------------------------------------------------

    /**
     * Gets a suitable name for the type of a given range.
     * @param range The range to be compared.
     * @return A name describing the range.
     */
    public String getPresentableName(Range range) {
        if (range != null) {
            if (range instanceof Block) {
                Element blockElement = ((Block) range).getBlockElement();
                if (blockElement != null) {
                    BlockConfig blockConfig = blockToolkit.getConfig();
                    if (blockConfig != null) {
                        String name = blockConfig.getPresentableName(blockElement);
                        if (StringToolkit.hasContent(name)) {
                            return name;
                        }
                    }
                }
                // Every block whose config yields no name, including an anonymous block, is named
                // "Paragraph".
                return "Paragraph";
            }

            Node root = RangeToolkit.getSingleNodeFragmentNode(range);
            if (root != null) {
                // The first matching test wins, so the order decides the name of a node that
                // matches several kinds. Containers are tested before lists, and tables before
                // bookmark anchors.
                if (containerToolkit.isContainer(root)) {
                    return "Container";
                } else
                if (listToolkit.isList(root)) {
                    return "List";
                } else
                if (listToolkit.isListItem(root)) {
                    return "Item";
                } else {
                    // Tables
                    if (tableToolkit.isTable(root)) {
                        return "Table";
                    } else
                    if (tableToolkit.isTableGroup(root)) {
                        return "Group";
                    } else
                    if (tableToolkit.isTableRow(root)) {
                        return "Row";
                    } else
                    if (tableToolkit.isTableCell(root)) {
                        return "Cell";
                    } else
                    if (tableToolkit.isTableCaption(root)) {
                        return "Caption";
                    }
                    // Others
                    else
                    if (referenceToolkit.isBookmarkAnchor(root)) {
                        // A bookmark anchor is named by its id value rather than by a fixed label.
                        return referenceToolkit.getBookmarkAnchorIdValue(root);
                    } else
                    if (isEmptyBlockElement(root)) {
                        return "Empty Block";
                    } else
                    if (hasDocumentRootName(root)) {
                        return "Document";
                    }
                }
            }
        }

        // Also returned for a null range, or when the single-node fragment node is null.
        return "Unknown Element";
    }

	/**
	 * Sub-lists are left out of the plain text produced for the range.
	 */
	public String getPresentableContent(Range range) {
		ToPlainTextTransformer transformer = new ToPlainTextTransformer(this);
		transformer.setSubListIncluded(false);
		return transformer.transform(range);
	}

	/**
	 * The Format overloads only unwrap the descriptor. A null format gives null.
	 */
	public Format getFormatForElement(Range range, Format format) {
		if (format != null) {
			return getFormatForElement(range, format.getFormatDescriptor());
		}
		return null;
	}

	/**
	 * Block ranges are resolved by the block toolkit. Any other range is reduced to the single
	 * node it encloses.
	 */
	public Format getFormatForElement(Range range, FormatDescriptor adapter) {
		if (adapter != null) {
			if (range instanceof Block) {
				return getFormatForBlock((Block) range, adapter);
			}
			return getFormatForNode(RangeToolkit.getSingleNodeFragmentNode(range), adapter);
		}
		return null;
	}

	public Format getFormatForBlock(Block block, Format format) {
		if (format != null) {
			return getFormatForBlock(block, format.getFormatDescriptor());
		}
		return null;
	}

	public Format getFormatForBlock(Block block, FormatDescriptor adapter) {
		return blockToolkit.getFormatForBlock(block, adapter);
	}

	public Format getFormatForNode(Node node, Format format) {
		if (format != null) {
			return getFormatForNode(node, format.getFormatDescriptor());
		}
		return null;
	}

	/**
	 * A null adapter gives null. A null node, or a node the adapter does not treat as its format,
	 * gives the adapter's empty format instead of null.
	 */
	public Format getFormatForNode(Node node, FormatDescriptor adapter) {
		if (adapter != null) {
			if ((node != null) && adapter.isSameFormat(node)) {
				return adapter.getFormat(node);
			}
			else {
				return adapter.getEmptyFormat();
			}
		}
		return null;
	}

	public final ElementList getDocumentRoots() {
		return documentRootElementList;
	}

	public List getCurrentElements() {
		return currentElementList.getElements();
	}

	public Range getCurrentAncestorFragment() {
		return currentAncestorFragment;
	}

	public void collectElements(Range[] selections, Collection target, boolean reverse) {
		siblingCollector.collect(selections, target, reverse);
	}

	/**
	 * Returns null in a headless environment and when the cursor resource cannot be read, so
	 * callers must accept a missing cursor.
	 */
	protected static final Cursor getCursor(String name, int hotSpotX, int hotSpotY, String accessibilityDescription) {
		try {
			if (SystemToolkit.isHeadless()) {
				return null;
			}
			return ResourceToolkit.getCustomCursor(URLToolkit.getResource(EDFAnchor.class, name), hotSpotX, hotSpotY,
					accessibilityDescription);
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads the inherited -ro-context property of the node. A value list yields a set of its
	 * string items, skipping anything that is not a string. A single string yields a one-element
	 * set, except that "none" yields null.
	 */
	public Set/* <String> */getNodeContext(Node node) {
		StyleResolver styled = getStyledDocument();
		if (styled != null) {
			PropertyInterface property = styled.getComputedStyle(node).getPropertyDeclarationInherited("-ro-context");
			if (property != null) {
				CSSValueImpl value = property.getValue();
				if (value != null) {
					// Stays null when a value list contains no strings, so callers get null rather
					// than an empty set.
					Set context = null;
					if (value.isValueList()) {
						for (int i = 0; i < value.getChildCount(); i++) {
							CSSValueImpl child = (CSSValueImpl) value.getChild(i);
							if (child.isString()) {
								if (context == null) {
									context = new HashSet();
								}
								context.add(child.getStringValue());
							}
						}
					}
					else if (value.isString()) {
						String strValue = value.getStringValue();
						if (!strValue.equals("none")) {
							context = new HashSet();
							context.add(strValue);
						}
					}
					return context;
				}
			}
		}
		// Also the result when there is no styled document, no declaration or no value.
		return null;
	}

	public static class SelectTableCellAction extends TableToolkit.SelectCellAction {

		public SelectTableCellAction(String name, XMLEditorKit kit, String actionCommand) {
			super(name, kit, actionCommand);
		}
	}

	public static class SelectTableColumnAction extends TableToolkit.SelectColumnAction {

		public SelectTableColumnAction(String name, XMLEditorKit kit, String actionCommand) {
			super(name, kit, actionCommand);
		}
	}

	public static class SelectTableRowAction extends TableToolkit.SelectRowAction {

		public SelectTableRowAction(String name, XMLEditorKit kit, String actionCommand) {
			super(name, kit, actionCommand);
		}
	}

	public static class SelectTableCaptionAction extends TableToolkit.SelectCaptionAction {

		public SelectTableCaptionAction(String name, XMLEditorKit kit, String actionCommand) {
			super(name, kit, actionCommand);
		}
	}

	public static class ShowCommentsAction extends CommentListStyleRange.SetDisplayModeAction {

		public ShowCommentsAction(String name, XMLEditorKit kit, String actionCommand, int displayMode) {
			super(name, kit, actionCommand, displayMode);
		}
	}

	public static class BlockFormatIterationAction extends BlockToolkit.BlockFormatIterationAction {

		public BlockFormatIterationAction(String name, boolean cyclic, XMLEditorKit kit, String command,
				Format baseformat, FormatIterator iterator) {
			super(name, cyclic, kit, command, baseformat, iterator);
		}
	}

	public static class BlockFormattingAction extends BlockToolkit.BlockFormattingAction {

		public BlockFormattingAction(String name, boolean isFormat, XMLEditorKit ekit, String command,
				Format baseFormat, Format blockFormat, boolean isExplicit) {
			super(name, isFormat, ekit, command, baseFormat, blockFormat, isExplicit);
		}
	}

	public static class DeleteBlockAction extends BlockToolkit.DeleteParagraphAction {

		public DeleteBlockAction(String name, boolean canInsertText, XMLEditorKit kit, String command) {
			super(name, canInsertText, kit, command);
		}
	}

	public static class InsertTabAction extends InlineToolkit.InsertTabAction {

		public InsertTabAction(String name, boolean canInsertText, XMLEditorKit kit, String command) {
			super(name, canInsertText, kit, command);
		}
	}

	public static class DefaultKeyTypedAction extends InlineToolkit.DefaultKeyTypedAction {

		public DefaultKeyTypedAction(String name, XMLEditorKit kit, String command) {
			super(name, kit, command);
		}
	}

	final class ElementElementList extends AbstractCaretElementList {

		protected void collectForSelection(Caret caret, List list) {
			XMLEditorKit.this.collectElements(caret.getSelectionList(), list, false);
		}

		protected void collectForDot(Caret caret, List list) {
			// The single dot element is wrapped in an array so the same collector serves both the
			// dot and a selection.
			XMLEditorKit.this.collectElements(new Range[] { caret.getDotElement() }, list, false);
		}

		protected void listChanged(List list) {
			// The element list event fires before the ancestor fragment is updated, so its
			// listeners still see the previous fragment.
			firePropertyChange("currentElements", null, list);
			updateCurrentAncestorFragment();
		}

		/**
		 * Recomputes the fragment that runs from the start boundary of the first current element
		 * to the end boundary of the last one. It is left null when the list is empty, when either
		 * end element or boundary point is null, or when computing it throws.
		 */
		private void updateCurrentAncestorFragment() {
			BoundaryContainer ancestorFragment = null;
			try {
				List elementList = XMLEditorKit.this.getCurrentElements();
				int size = elementList.size();
				Range firstElement, lastElement;
				if (size > 0) {
					firstElement = (Range) elementList.get(0);
					lastElement = (Range) elementList.get(size - 1);
					if ((firstElement != null) && (lastElement != null)) {
						BoundaryPoint startPoint = XMLEditorKit.this.getStartBoundaryPoint(firstElement);
						BoundaryPoint endPoint = XMLEditorKit.this.getEndBoundaryPoint(lastElement);
						if ((startPoint != null) && (endPoint != null)) {
							ancestorFragment = new BoundaryContainer(startPoint, endPoint);
						}
					}
				}
			}
			catch (Throwable t) {
				XMLEditorKit.this.getLog().throwable(t);
			}
			// The property change fires only when the fragment actually differs, so repeated caret
			// moves within the same elements stay silent.
			if (!SystemToolkit.objectEquals(ancestorFragment, currentAncestorFragment)) {
				Range oldFragment = currentAncestorFragment;
				currentAncestorFragment = ancestorFragment;
				firePropertyChange("currentAncestorFragment", oldFragment, ancestorFragment);
			}
		}
	}

	final class ActionPoolHandler implements ActionPoolListener {

		public void actionAdded(ActionPoolEvent evt) {
			XMLEditorKit.this.initAction((XMLAction) evt.getNewAction());
		}

		/**
		 * The old action is released before the new one is initialised, so both are never active
		 * at once.
		 */
		public void actionReplaced(ActionPoolEvent evt) {
			XMLEditorKit.this.releaseAction((XMLAction) evt.getOldAction());
			XMLEditorKit.this.initAction((XMLAction) evt.getNewAction());
		}

		public void actionRemoved(ActionPoolEvent evt) {
			XMLEditorKit.this.releaseAction((XMLAction) evt.getOldAction());
		}
	}

	private class ToggleAutoSpellCheckAction extends AbstractSpellCheckAction {

		private SpellCheckEnabledListener spellCheckListener = new SpellCheckEnabledListener();

		public ToggleAutoSpellCheckAction(String name, XMLEditorKit kit, String command) {
			super(name, true, kit, command, 3);
			// Starts disabled, and init is what enables it. Even then it stays disabled without an
			// engine and a document.
			setEnabled(false);
		}

		/**
		 * Guarded by isInitialized so the spell checker listener is added only once. super.init
		 * runs first, so the engine listener is registered before this one.
		 */
		public void init() {
			if (!isInitialized()) {
				super.init();
				XMLEditorKit.this.component.getSpellChecker().addPropertyChangeListener("spellCheckerEnabled",
						spellCheckListener);
				setEnabled(true);
				putValue("SelectedState", isSpellCheckEnabled());
			}
		}

		/**
		 * Tears down in reverse order of init. The spell checker listener is removed before
		 * super.release drops the engine listener.
		 */
		public void release() {
			if (isInitialized()) {
				XMLEditorKit.this.component.getSpellChecker().removePropertyChangeListener("spellCheckerEnabled",
						spellCheckListener);
				setEnabled(false);
				super.release();
			}
		}

		protected void actionPerformedImpl(ActionEvent e) {
			EditorComponent component = getComponent();
			if (component != null) {
				// The checker state is read again after toggling. Markers are cleared only when
				// the checker ends up disabled.
				component.getSpellChecker().setEnabled(!isSpellCheckEnabled());
				if (!isSpellCheckEnabled()) {
					component.getSpellChecker().removeAllMisspelledMarker();
				}
			}
		}

		private boolean isSpellCheckEnabled() {
			// Requires getComponent to return a component. Unlike actionPerformedImpl, there is no
			// null check here.
			return getComponent().getSpellChecker().isEnabled();
		}

		private class SpellCheckEnabledListener implements PropertyChangeListener {

			public void propertyChange(PropertyChangeEvent evt) {
				ToggleAutoSpellCheckAction.this.setSelectedState(ToggleAutoSpellCheckAction.this.isSpellCheckEnabled());
			}
		}
	}

	protected abstract class AbstractSpellCheckAction extends DefaultXMLAction {

		private EngineAvailableListener engineListener = new EngineAvailableListener();

		public AbstractSpellCheckAction(String name, boolean autoEnabledCheck, XMLEditorKit kit, String command,
				int contextFlags) {
			super(name, autoEnabledCheck, kit, command, contextFlags);
		}

		public void init() {
			if (!isInitialized()) {
				super.init();
				getComponent().addPropertyChangeListener("spellCheckEngine", engineListener);
			}
		}

		public void release() {
			if (isInitialized()) {
				getComponent().removePropertyChangeListener("spellCheckEngine", engineListener);
				super.release();
			}
		}

		private boolean hasSpellCheckEngine() {
			EditorComponent component = getComponent();
			if (component != null) {
				return component.getSpellCheckEngine() != null;
			}
			return false;
		}

		/**
		 * A request to enable is honoured only while a spell check engine exists and a document is
		 * loaded. Otherwise the action is forced to disabled, whatever the caller asked.
		 */
		public void setEnabled(boolean isEnabled) {
			if (isEnabled && hasSpellCheckEngine() && XMLEditorKit.this.hasDocument()) {
				super.setEnabled(isEnabled);
			}
			else {
				super.setEnabled(false);
			}
		}

		private class EngineAvailableListener implements PropertyChangeListener {

			/**
			 * Enabling happens only when an engine appears where there was none. Swapping one
			 * engine for another leaves the state as it is, and removing the engine always
			 * disables.
			 */
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getNewValue() != null) {
					if (evt.getOldValue() == null) {
						AbstractSpellCheckAction.this.setEnabled(true);
					}
				}
				else {
					AbstractSpellCheckAction.this.setEnabled(false);
				}
			}
		}
	}

	public static class ToggleShowContainerGridAction extends BooleanPropertyAction {

		public ToggleShowContainerGridAction(String name, XMLEditorKit kit, String command) {
			super(name, true, kit, command, 3, "showContainerGrid", true);
		}
	}

	public static class ToggleShowTableGridAction extends BooleanPropertyAction {

		public ToggleShowTableGridAction(String name, XMLEditorKit kit, String command) {
			super(name, true, kit, command, 3, "showTableGrid", true);
		}
	}

	public static class ToggleShowMarkersAction extends BooleanPropertyAction {

		public ToggleShowMarkersAction(String name, XMLEditorKit kit, String command) {
			super(name, true, kit, command, 3, "showMarkers", false);
		}
	}

	public static class RefreshAction extends DefaultXMLAction {

		private int refreshType = 0;

		public RefreshAction(String name, XMLEditorKit ekit, String command, int refreshType) {
			super(name, true, ekit, command, 1);
			this.refreshType = refreshType;
		}

		public int getRefreshType() {
			return refreshType;
		}

		protected void actionPerformedImpl(ActionEvent e) {
			EditorComponent component = getComponent();
			if (component != null) {
				component.refresh(parseRefreshType(e.getActionCommand()));
			}
		}

		// falls back to the configured refresh type if the command is not a number
		private int parseRefreshType(String command) {
			// A null command or one that Integer.parseInt rejects falls through to the configured
			// type. For example "2" gives 2, while "abc" gives refreshType.
			try {
				if (command != null) {
					return Integer.parseInt(command);
				}
			}
			catch (Throwable t) {
			}
			return refreshType;
		}
	}

	public static class DecreasePageIndexAction extends IntegerPropertyAction {

		public DecreasePageIndexAction(String name, boolean flag, XMLEditorKit kit, String command) {
			super(name, flag, kit, command, 3, "pageIndex", -1);
			setNewValueType(2);
			setStrictEnabledState(true);
		}

		/**
		 * With no pages the index is kept. Otherwise it steps down and stops at 0, so index 3
		 * becomes 2 and index 0 stays 0.
		 */
		protected int getNewValueFromIterator() {
			if (getComponent().getPageCount() == 0) {
				return getPropertyValue();
			}
			return Math.max(getPropertyValue() - 1, 0);
		}
	}

	public static class IncreasePageIndexAction extends IntegerPropertyAction {

		public IncreasePageIndexAction(String name, boolean flag, XMLEditorKit kit, String command) {
			super(name, flag, kit, command, 3, "pageIndex", -1);
			setNewValueType(2);
			setStrictEnabledState(true);
		}

		/**
		 * With no pages the index is kept. Otherwise it steps up and stops at the last page: with
		 * 5 pages, index 3 becomes 4 and index 4 stays 4.
		 */
		protected int getNewValueFromIterator() {
			int pageCount = getComponent().getPageCount();
			if (pageCount == 0) {
				return getPropertyValue();
			}
			return Math.min(getPropertyValue() + 1, pageCount - 1);
		}
	}

	public static class SetPageIndexLastAction extends IntegerPropertyAction {

		public SetPageIndexLastAction(String name, boolean flag, XMLEditorKit kit, String command) {
			super(name, flag, kit, command, 3, "pageIndex", -1);
			setNewValueType(1);
			// The new value is taken from the pageCount property and then adjusted by
			// adjustNewValueFromProperty.
			setNewValuePropertyName("pageCount");
			setStrictEnabledState(true);
		}

		/**
		 * Turns the page count into the last zero-based index, e.g. 5 pages give index 4. With 0
		 * pages the result is -1.
		 */
		protected int adjustNewValueFromProperty(int propertyValue) {
			return propertyValue - 1;
		}
	}

	public static class SelectAction
		extends DefaultXMLAction {

		/**
		 * needsSource is forwarded unchanged; every subclass in this file passes true.
		 */
		public SelectAction(String name, boolean needsSource,
			XMLEditorKit editorKit, String description) {
			// Every selection action passes the fixed value 35 to DefaultXMLAction.
			// MovePageDownAction and MovePageUpAction pass 35 directly as well, while MoveAction
			// passes 39.
			super(name, needsSource, editorKit, description, 35);
		}

	}

  public static class SetPageIndexFirstAction extends IntegerPropertyAction {

    public SetPageIndexFirstAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName) {
      // The pageIndex default of -1 is the same value that adjustNewValueFromProperty returns when
      // there are no pages.
      super(name, enabled, editorKit, propertyName, 3, "pageIndex", -1);
      setNewValueType(1);
      // The new value is read from pageCount and passed through adjustNewValueFromProperty. A
      // pageCount of 7 gives index 0, and a pageCount of 0 gives -1.
      setNewValuePropertyName("pageCount");
      setStrictEnabledState(true);
    }

    // no pages means no valid index, otherwise jump to the first page
    protected int adjustNewValueFromProperty(int newValue) {
      if (newValue == 0) {
        return -1;
      }
      else {
        return 0;
      }
    }

  }

  public static class SetPageIndexAction extends IntegerPropertyAction {

    public SetPageIndexAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName, int propertyValue) {
      super(name, enabled, editorKit, propertyName, 3, "pageIndex", -1);
      setNewValueConstant(propertyValue);
    }

  }

  public static class PageIndexAction extends IntegerPropertyAction {

    public PageIndexAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName) {
      super(name, enabled, editorKit, propertyName, 3, "pageIndex", -1);
      setNewValueType(3);
      setStringStateEnabled(true);
      // The displayed index is offset by 1 and followed by " / " and pageCount. Index 0 of 5 pages
      // reads as "1 / 5", and the -1 default reads as "0 / ...".
      setStringStateOffset(1);
      setStringStateSuffixType(3);
      setStringStateSuffixConstant(" / ");
      setStringStateSuffixPropertyName("pageCount");
    }

  }

  public static class SetPageModeAction extends IntegerPropertyAction {

    public SetPageModeAction(String name, XMLEditorKit editorKit, String propertyName, int propertyValue) {
      super(name, true, editorKit, propertyName, 3, "pageMode", 0);
      setNewValueConstant(propertyValue);
    }

  }

  public static class PageModeAction extends IntegerPropertyAction {

    public PageModeAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 3, "pageMode", 0);
      setNewValueType(3);
      setStringStateEnabled(true);
    }

  }

  public static class DecreaseTextSizeAction extends FloatPropertyAction {

    public DecreaseTextSizeAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 3, "textSize", 1f);
      setNewValueType(2);
      setStrictEnabledState(true);
    }

    public void setPropertyValue(float newValue) {
      EditorComponent component = getComponent();
      if (component != null) {
        // The text size is applied through the component, not stored as a plain property, and only
        // while the action is bound to a component.
        component.setTextSizeContextSensitive(newValue);
      }
    }

    /**
     * The previous size comes from the component's own sequence of text sizes, not from the
     * current value minus a fixed step.
     */
    protected float getNewValueFromIterator() {
      return getComponent().getPreviousTextSize();
    }

  }

  public static class IncreaseTextSizeAction extends FloatPropertyAction {

    public IncreaseTextSizeAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 3, "textSize", 1f);
      setNewValueType(2);
      setStrictEnabledState(true);
    }

    public void setPropertyValue(float newValue) {
      EditorComponent component = getComponent();
      if (component != null) {
        component.setTextSizeContextSensitive(newValue);
      }
    }

    /**
     * The next size comes from the component's own sequence of text sizes, not from the current
     * value plus a fixed step.
     */
    protected float getNewValueFromIterator() {
      return getComponent().getNextTextSize();
    }

  }

  public static class SetTextSizeAction extends FloatPropertyAction {

    public SetTextSizeAction(String name, XMLEditorKit editorKit, String propertyName, float propertyValue) {
      super(name, true, editorKit, propertyName, 3, "textSize", 1f);
      setNewValueConstant(propertyValue);
    }

    public void setPropertyValue(float newValue) {
      EditorComponent component = getComponent();
      if (component != null) {
        component.setTextSizeContextSensitive(newValue);
      }
    }

  }

  public static class TextSizeAction extends FloatPropertyAction {

    public TextSizeAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 3, "textSize", 1f);
      setNewValueType(3);
      setStringStateEnabled(true);
      // Shown as a rounded percentage with base 100, so a text size of 1.25 reads as "125%".
      setStringStateBase(100f);
      setStringStateRoundValue(true);
      setStringStateSuffixType(1);
      setStringStateSuffixConstant("%");
    }

    public void setPropertyValue(float newValue) {
      EditorComponent component = getComponent();
      if (component != null) {
        component.setTextSizeContextSensitive(newValue);
      }
    }

  }

  public static class SetZoomModeAction extends IntegerPropertyAction {

    public SetZoomModeAction(String name, XMLEditorKit editorKit, String propertyName, int propertyValue) {
      super(name, true, editorKit, propertyName, 3, "zoomMode", 0);
      setNewValueConstant(propertyValue);
    }

  }

  public static class ZoomModeAction extends IntegerPropertyAction {

    public ZoomModeAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 3, "zoomMode", 0);
      setNewValueType(3);
      setStringStateEnabled(true);
    }

  }

  public static class DecreaseZoomAction extends FloatPropertyAction {

    public DecreaseZoomAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 3, "zoom", 1f);
      setNewValueType(2);
      setStrictEnabledState(true);
    }

    public void setPropertyValue(float newValue) {
      EditorComponent component = getComponent();
      if (component != null) {
        component.setZoomContextSensitive(newValue);
        // The zoom mode is derived from the zoom, so it must be set after the new zoom. Stepping
        // therefore switches the mode to match the stepped value. SetZoomAction and ZoomAction set
        // only the zoom and leave the mode as it is.
        component.setZoomModeByZoom();
      }
    }

    /**
     * The previous zoom is taken from the component's sequence of zoom levels.
     */
    protected float getNewValueFromIterator() {
      return getComponent().getPreviousZoom();
    }

  }

  public static class IncreaseZoomAction extends FloatPropertyAction {

    public IncreaseZoomAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 3, "zoom", 1f);
      setNewValueType(2);
      setStrictEnabledState(true);
    }

    public void setPropertyValue(float newValue) {
      EditorComponent component = getComponent();
      if (component != null) {
        component.setZoomContextSensitive(newValue);
        component.setZoomModeByZoom();
      }
    }

    /**
     * The next zoom is taken from the component's sequence of zoom levels.
     */
    protected float getNewValueFromIterator() {
      return getComponent().getNextZoom();
    }

  }

  public static class SetZoomAction extends FloatPropertyAction {

    public SetZoomAction(String name, XMLEditorKit editorKit, String propertyName, float propertyValue) {
      super(name, true, editorKit, propertyName, 3, "zoom", 1f);
      setNewValueConstant(propertyValue);
    }

    public void setPropertyValue(float newValue) {
      EditorComponent component = getComponent();
      if (component != null) {
        component.setZoomContextSensitive(newValue);
      }
    }

  }

  public static class ZoomAction extends FloatPropertyAction {

    public ZoomAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 3, "zoom", 1f);
      setNewValueType(3);
      setStringStateEnabled(true);
      // Shown as a rounded percentage with base 100, so a zoom of 0.5 reads as "50%".
      setStringStateBase(100f);
      setStringStateRoundValue(true);
      setStringStateSuffixType(1);
      setStringStateSuffixConstant("%");
    }

    public void setPropertyValue(float newValue) {
      EditorComponent component = getComponent();
      if (component != null) {
        component.setZoomContextSensitive(newValue);
      }
    }

  }

  public static class ToggleFractionalMetricsAction extends BooleanPropertyAction {

    public ToggleFractionalMetricsAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 3, "fractionalMetrics", false);
    }

  }

  public static class ToggleImageAntialiasingAction extends BooleanPropertyAction {

    public ToggleImageAntialiasingAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 3, "imageAntialiasing", true);
    }

  }

  public static class ToggleTextAntialiasingAction extends BooleanPropertyAction {

    public ToggleTextAntialiasingAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 3, "textAntialiasing", true);
    }

  }

  public static class ToggleGraphicAntialiasingAction extends BooleanPropertyAction {

    public ToggleGraphicAntialiasingAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 3, "graphicAntialiasing", true);
    }

  }

  public static class PasteAction extends DefaultXMLAction {

    public PasteAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 39);

      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_V, true, false, false));
    }

    protected void actionPerformedImpl(ActionEvent e) {
      EditorComponent component = getComponent();
      if (component != null) {
        // The paste goes through the component. An action with no component bound does nothing.
        component.paste();
      }
    }

  }

  public static class CopyAction extends DefaultXMLAction {

    public CopyAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 19);

      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_C, true, false, false));
    }

    protected void actionPerformedImpl(ActionEvent e) {
      EditorComponent component = getComponent();
      if (component != null) {
        component.copy();
      }
    }

  }

  public static class CutAction extends DefaultXMLAction {

    public CutAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 23);

      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_X, true, false, false));
    }

    protected void actionPerformedImpl(ActionEvent e) {
      EditorComponent component = getComponent();
      if (component != null) {
        component.cut();
      }
    }

  }

  public static class BlockLevelFormatIterationAction extends FormatIterationAction {

    public BlockLevelFormatIterationAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName, Format iterationFormat, FormatIterator iterationIterator) {
      // Each action gets its own GenericFormatting. Block-level and inline-level actions differ
      // only in the element list taken from the editor kit.
      super(name, enabled, editorKit, propertyName, iterationFormat, iterationIterator, new GenericFormatting(), editorKit.getBlockLevelElements());
    }

  }

  public static class BlockLevelFormattingAction extends FormattingAction {

    public BlockLevelFormattingAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName, Format initialFormat, Format setToFormat, boolean toggle) {
      super(name, enabled, editorKit, propertyName, initialFormat, setToFormat, toggle, new GenericFormatting(), editorKit.getBlockLevelElements());
    }

  }

  public static class ClearFormattingAction extends DefaultXMLAction {

    public ClearFormattingAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName) {
      super(name, enabled, editorKit, propertyName, 39);
    }

    protected void actionPerformedImpl(ActionEvent e) {
      FormatRuleList ruleList = createFormatRuleList();
      // createFormatRuleList is protected and can be overridden. A null list means the action does
      // nothing: no cleanup runs and no inline formats are reset.
      if (ruleList != null) {
        InlineToolkit inlineToolkit = getInlineToolkit();
        FormatRuleCleanup cleanup = new FormatRuleCleanup(getEditorKit());
        // The cleanup is recorded through the change toolkit under this presentation name.
        cleanup.setPresentationName("Clear Formatting");
        cleanup.setFormatRuleList(ruleList);
        cleanup.setElementList(getAdjustedInlineLevelElements());
        cleanup.setRecorderByChangeToolkit();
        cleanup.perform();
        // The inline formats are reset only after the cleanup has run. The toolkit was read before
        // the cleanup, and its formats supplied the inline rules, so resetting earlier would leave
        // those rules with nothing to match.
        inlineToolkit.resetInlineFormats();
      }
    }

    protected FormatRuleList createFormatRuleList() {
      FormatRuleList ruleList = new FormatRuleList();
      ruleList.setDefaultMode(2);
      // The style attribute rule is added to the list as a whole, not to one element group like
      // the rules below.
      ruleList.addRule(FormatRule.forAttribute("style"));
      InlineToolkit inlineToolkit = getInlineToolkit();
      // Adds one inline rule for each format the inline toolkit knows, in index order. With a
      // count of zero, no inline rules are added, and only the attribute rules below apply to
      // those elements.
      int formatCount = inlineToolkit.getInlineFormatCount();
      for (int i = 0; i < formatCount; i++) {
        ruleList.addInlineRule(new FormatRule(inlineToolkit.getInlineFormat(i).getFormatDescriptor()));
      }
      // Attributes are grouped by element kind. The same attribute name, such as align or bgcolor,
      // is listed once for each kind it is cleared from.
      ruleList.addParagraphRule(FormatRule.forAttribute("align"));
      ruleList.addListRule(FormatRule.forAttribute("start"));
      ruleList.addListRule(FormatRule.forAttribute("type"));
      ruleList.addListItemRule(FormatRule.forAttribute("value"));
      ruleList.addListItemRule(FormatRule.forAttribute("type"));
      ruleList.addTableRule(FormatRule.forAttribute("align"));
      ruleList.addTableRule(FormatRule.forAttribute("border"));
      ruleList.addTableRule(FormatRule.forAttribute("width"));
      ruleList.addTableRule(FormatRule.forAttribute("cellpadding"));
      ruleList.addTableRule(FormatRule.forAttribute("cellspacing"));
      ruleList.addTableRule(FormatRule.forAttribute("bgcolor"));
      ruleList.addTableRule(FormatRule.forAttribute("valign"));
      ruleList.addTableRowRule(FormatRule.forAttribute("align"));
      ruleList.addTableRowRule(FormatRule.forAttribute("valign"));
      ruleList.addTableRowRule(FormatRule.forAttribute("bgcolor"));
      ruleList.addTableCellRule(FormatRule.forAttribute("bgcolor"));
      ruleList.addTableCellRule(FormatRule.forAttribute("width"));
      ruleList.addTableCellRule(FormatRule.forAttribute("height"));
      ruleList.addTableCellRule(FormatRule.forAttribute("align"));
      ruleList.addTableCellRule(FormatRule.forAttribute("valign"));
      ruleList.addEmptyBlockRule(FormatRule.forAttribute("width"));
      ruleList.addEmptyBlockRule(FormatRule.forAttribute("size"));
      ruleList.addInlineElementRule(FormatRule.forAttribute("width"));
      ruleList.addInlineElementRule(FormatRule.forAttribute("height"));
      return ruleList;
    }

    private final ElementList getAdjustedInlineLevelElements() {
      InlineContextAdjuster adjuster = new InlineContextAdjuster(getEditorKit());
      // The cleanup works on the inline-level elements after InlineContextAdjuster has adjusted
      // them, not on the raw list from the editor kit.
      return adjuster. adjustList(getEditorKit().getInlineLevelElements());
    }

  }

  public static class InlineLevelFormatIterationAction extends FormatIterationAction {

    public InlineLevelFormatIterationAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName, Format iterationFormat, FormatIterator iterationIterator) {
      super(name, enabled, editorKit, propertyName, iterationFormat, iterationIterator, new GenericFormatting(), editorKit.getInlineLevelElements());
    }

  }

  public static class InlineLevelFormattingAction extends FormattingAction {

    public InlineLevelFormattingAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName, Format initialFormat, Format setToFormat, boolean toggle) {
      super(name, enabled, editorKit, propertyName, initialFormat, setToFormat, toggle, new GenericFormatting(), editorKit.getInlineLevelElements());
    }

  }

  public static class DocumentRootFormatIterationAction extends FormatIterationAction {

    /**
     * This extra enabled-state requirement is added on top of those from the superclass. It is
     * registered once in the constructor and only has its element list swapped in init and
     * release.
     */
    private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement();

    public DocumentRootFormatIterationAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName, Format iterationFormat, FormatIterator iterationIterator) {
      // Document-root actions format the roots with an ElementFormattingOperation instead of the
      // GenericFormatting used by the block-level and inline-level actions.
      super(name, enabled, editorKit, propertyName, iterationFormat, iterationIterator, new ElementFormattingOperation(), editorKit.getDocumentRoots());
      editabilityRequirement.setEditorKit(editorKit);
      addEnabledStateRequirement(editabilityRequirement);
    }

    /**
     * The editability requirement gets the document roots only after the superclass has
     * initialised. Until init runs, and again after release, it has no element list to check.
     */
    public void init() {
      super.init();
      editabilityRequirement.setElementList(getEditorKit().getDocumentRoots());
    }

    public void release() {
      super.release();
      // Clearing the list here drops the requirement's reference to the document roots between
      // release and the next init.
      editabilityRequirement.setElementList(null);
    }

  }

  public static class DocumentRootFormattingAction extends FormattingAction {

    private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement();

    public DocumentRootFormattingAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName, Format initialFormat, Format setToFormat, boolean toggle) {
      super(name, enabled, editorKit, propertyName, initialFormat, setToFormat, toggle, new ElementFormattingOperation(), editorKit.getDocumentRoots());
      editabilityRequirement.setEditorKit(editorKit);
      addEnabledStateRequirement(editabilityRequirement);
    }

    /**
     * The editability requirement gets the document roots only after the superclass has
     * initialised. Until init runs, and again after release, it has no element list to check.
     */
    public void init() {
      super.init();
      editabilityRequirement.setElementList(getEditorKit().getDocumentRoots());
    }

    public void release() {
      super.release();
      // Clearing the list here drops the requirement's reference to the document roots between
      // release and the next init.
      editabilityRequirement.setElementList(null);
    }

  }

  public static class DeleteSelectionAction extends DefaultXMLAction {

    private final boolean specialMode;
    private final boolean adjustWordSeparators;

    /**
     * Both flags default to false. The longer constructors exist to set specialMode, and then
     * adjustWordSeparators as well.
     */
    public DeleteSelectionAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName) {
      super(name, enabled, editorKit, propertyName, 39);
      specialMode = false;
      adjustWordSeparators = false;
    }

    public DeleteSelectionAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName, boolean specialMode) {
      super(name, enabled, editorKit, propertyName, 39);
      this.specialMode = specialMode;
      adjustWordSeparators = false;
    }

    public DeleteSelectionAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName, boolean specialMode, boolean adjustWordSeparators) {
      super(name, enabled, editorKit, propertyName, 39);
      this.specialMode = specialMode;
      this.adjustWordSeparators = adjustWordSeparators;
    }

    public boolean isSpecialMode() {
      return specialMode;
    }

    public boolean getAdjustWordSeparators() {
      return adjustWordSeparators;
    }

    protected void actionPerformedImpl(ActionEvent e) {
      Caret caret = getCaret();
      // Without a caret, or with a caret that has no selection, nothing is deleted and no change
      // is recorded.
      if ((caret != null) && caret.hasSelection()) {
        Deletion deletion = new Deletion(getEditorKit());
        deletion.setRangeList(caret.getSelectionList());
        deletion.setRecorderByChangeToolkit();
        // specialMode changes two settings together: the caret update mode is set, and the table
        // preserve type becomes 1 instead of 2. With specialMode false, the caret update keeps the
        // Deletion's own setting.
        if (specialMode) {
          deletion.setCaretUpdate(3);
        }
        // Applied in every mode. The two shorter constructors leave this false.
        deletion.setAdjustWordSeparators(adjustWordSeparators);
        deletion.setTablePreserveType(specialMode ? 1 : 2);
        deletion.perform();
      }
    }

  }

  public static class ShiftTabKeyAction extends DefaultXMLAction {

    public ShiftTabKeyAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName) {
      super(name, enabled, editorKit, propertyName, 39);

      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_TAB, false, true, false));
    }

    protected void actionPerformedImpl(ActionEvent e) {
      XMLEditorKit xmlEditorKit = getEditorKit();
      if (xmlEditorKit != null) {
        // Shift+Tab handling is left entirely to the editor kit's handler list. Without an editor
        // kit, the key does nothing.
        xmlEditorKit.getShiftTabHandlerList().handle();
      }
    }

  }

  public static class TabKeyAction extends DefaultXMLAction {

    public TabKeyAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName) {
      super(name, enabled, editorKit, propertyName, 39);

      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_TAB, false, false, false));
    }

    protected void actionPerformedImpl(ActionEvent e) {
      XMLEditorKit xmlEditorKit = getEditorKit();
      if (xmlEditorKit != null) {
        // Tab handling is left entirely to the editor kit's handler list. Without an editor kit,
        // the key does nothing.
        xmlEditorKit.getTabHandlerList().handle();
      }
    }

  }

  public static class DeleteKeyAction extends DefaultXMLAction {

    public DeleteKeyAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 39);

      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_DELETE, false, false, false));
    }

    protected void actionPerformedImpl(ActionEvent e) {
      XMLEditorKit xmlEditorKit = getEditorKit();
      if (xmlEditorKit != null) {
        // Delete handling is left entirely to the editor kit's handler list.
        xmlEditorKit.getDeleteHandlerList().handle();
      }
    }

  }

  public static class BackspaceKeyAction extends DefaultXMLAction {

    public BackspaceKeyAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 39);

      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_BACK_SPACE, false, false, false));
    }

    protected void actionPerformedImpl(ActionEvent e) {
      XMLEditorKit xmlEditorKit = getEditorKit();
      if (xmlEditorKit != null) {
        // Backspace handling is left entirely to the editor kit's handler list.
        xmlEditorKit.getBackspaceHandlerList().handle();
      }
    }

  }

  public static class ReturnKeyAction extends DefaultXMLAction {

    public ReturnKeyAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 39);

      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_ENTER, false, false, false));
    }

    protected void actionPerformedImpl(ActionEvent e) {
      XMLEditorKit xmlEditorKit = getEditorKit();
      if (xmlEditorKit != null) {
        // Return handling is left entirely to the editor kit's handler list.
        xmlEditorKit.getReturnHandlerList().handle();
      }
    }

  }

  public static class ScrollRightAction extends DefaultXMLAction {

    public ScrollRightAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 3);
    }

    protected void actionPerformedImpl(ActionEvent e) {
      EditorComponent component = getComponent();
      if (component != null) {
        component.scrollUnitRight();
      }
    }

  }

  public static class ScrollLeftAction extends DefaultXMLAction {

    public ScrollLeftAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 3);
    }

    protected void actionPerformedImpl(ActionEvent e) {
      EditorComponent component = getComponent();
      if (component != null) {
        component.scrollUnitLeft();
      }
    }

  }

  public static class ScrollDownAction extends DefaultXMLAction {

    public ScrollDownAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 3);

      // Unlike the left and right scroll actions, the vertical scroll actions get an accelerator
      // from SwingToolkit.
      setAccelerator(SwingToolkit.getScrollKeyStroke(false));
    }

    protected void actionPerformedImpl(ActionEvent e) {
      EditorComponent component = getComponent();
      if (component != null) {
        component.scrollUnitDown();
      }
    }

  }

  public static class ScrollUpAction extends DefaultXMLAction {

    public ScrollUpAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 3);

      setAccelerator(SwingToolkit.getScrollKeyStroke(true));
    }

    protected void actionPerformedImpl(ActionEvent e) {
      EditorComponent component = getComponent();
      if (component != null) {
        component.scrollUnitUp();
      }
    }

  }

  /**
   * Select-all reuses the selection action's base setup and acts only when a caret is present.
   */
  public static class SelectAllAction extends SelectAction {

    public SelectAllAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName);

      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_A, true, false, false));
    }

    protected void actionPerformedImpl(ActionEvent e) {
      Caret caret = getCaret();
      if (caret != null) {
        caret.selectAll();
      }
    }

  }

	/*
 * The nested actions share one pattern: each asks its editor kit for the caret, does nothing when
 * that caret is null, and otherwise makes one move or select call on it. Selection actions derive
 * from SelectAction and most movement actions from MoveAction; the base class fixes the value
 * passed on to DefaultXMLAction.
 */

	/**
	 * This selects the list item that holds the caret as a whole node, not a text range.
	 */
	public static class SelectListItemAction
		extends SelectAction {

		public SelectListItemAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			// A null caret makes the action a silent no-op, and the list toolkit is not consulted
			// in that case.
			if (caret != null) {
				ListToolkit listToolkit = getListToolkit();
				Node listItemNode = listToolkit.getListItemForCaret(0);
				// When no list item is found for the caret, the selection is left as it is.
				if (listItemNode != null) {
					caret.selectNode(listItemNode);
				}
			}
		}

	}

	/**
	 * This selects the entire list that owns the caret's list item.
	 */
	public static class SelectListAction
		extends SelectAction {

		public SelectListAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				ListToolkit listToolkit = getListToolkit();
				// The list is reached only through the list item around the caret. If either this
				// lookup or the one below yields null, nothing is selected.
				Node listItemNode = listToolkit.getListItemForCaret(0);
				if (listItemNode != null) {
					Node listNode = listToolkit.getListForListItem(listItemNode);
					if (listNode != null) {
						caret.selectNode(listNode);
					}
				}
			}
		}

	}

	/**
	 * Selects a whole page.
	 */
	public static class SelectPageAction
		extends SelectAction {

		public SelectPageAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectPage();
			}
		}

	}

	/**
	 * Selects a whole block
	 */
	public static class SelectBlockAction
		extends SelectAction {

		public SelectBlockAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectBlock();
			}
		}

	}

	/**
	 * Selects a whole line
	 */
	public static class SelectLineAction
		extends SelectAction {

		public SelectLineAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectLine();
			}
		}

	}

	/**
	 * Selects a whole sentence
	 */
	public static class SelectSentenceAction
		extends SelectAction {

		public SelectSentenceAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectSentence();
			}
		}

	}

	/**
	 * Selects a whole word
	 */
	public static class SelectWordAction
		extends SelectAction {

		public SelectWordAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectWord();
			}
		}

	}

	public static class SelectPageDownAction
		extends SelectAction {

		public SelectPageDownAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			// A select action uses the same key as its move counterpart but passes true as the
			// third flag. Page down with flags false, false, false moves, and with false, true,
			// false it selects.
			setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_PAGE_DOWN, false,
				true, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectPageDown();
			}
		}

	}

	public static class SelectPageUpAction
		extends SelectAction {

		public SelectPageUpAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_PAGE_UP, false,
				true, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectPageUp();
			}
		}

	}

	public static class SelectDocumentEndAction
		extends SelectAction {

		public SelectDocumentEndAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			// The second argument is true for every select variant and false for the matching move
			// variant. The first chooses the document start (true) or end (false).
			setAccelerator(SwingToolkit.getDocumentKeyStroke(false, true));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectDocumentEnd();
			}
		}

	}

	public static class SelectDocumentStartAction
		extends SelectAction {

		public SelectDocumentStartAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getDocumentKeyStroke(true, true));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectDocumentStart();
			}
		}

	}

	public static class SelectPageEndAction
		extends SelectAction {

		/**
		 * This constructor sets no accelerator, unlike the document and line start and end actions
		 * in this file.
		 */
		public SelectPageEndAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectPageEnd();
			}
		}

	}

	public static class SelectPageStartAction
		extends SelectAction {

		public SelectPageStartAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectPageStart();
			}
		}

	}

	public static class SelectLineEndAction
		extends SelectAction {

		public SelectLineEndAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			// The second argument marks selection, as with the document key strokes. The first is
			// true for the line start and false for the line end.
			setAccelerator(SwingToolkit.getLineKeyStroke(false, true));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectLineEnd();
			}
		}

	}

	public static class SelectLineStartAction
		extends SelectAction {

		public SelectLineStartAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getLineKeyStroke(true, true));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectLineStart();
			}
		}

	}

	public static class SelectPreviousPageAction
		extends SelectAction {

		public SelectPreviousPageAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			// This is the same key as SelectPageUpAction except the first flag is true. That flag
			// alone separates selecting to the previous page from selecting one page up.
			setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_PAGE_UP, true,
				true, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectPreviousPage();
			}
		}

	}

	public static class SelectNextPageAction
		extends SelectAction {

		public SelectNextPageAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			// This is the same key as SelectPageDownAction except the first flag is true, which
			// separates it from the page-down selection.
			setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_PAGE_DOWN, true,
				true, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectNextPage();
			}
		}

	}

	public static class SelectPreviousBlockAction
		extends SelectAction {

		public SelectPreviousBlockAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			// The second argument is true for selection. The first is true for the next block and
			// false for the previous one, so this binding and SelectNextBlockAction's differ only
			// there.
			setAccelerator(SwingToolkit.getBlockKeyStroke(false, true));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectPreviousBlock();
			}
		}

	}

	public static class SelectNextBlockAction
		extends SelectAction {

		public SelectNextBlockAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getBlockKeyStroke(true, true));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectNextBlock();
			}
		}

	}

	public static class SelectPreviousWordAction
		extends SelectAction {

		/**
		 * This constructor sets no accelerator. The word key strokes in this file are bound to
		 * SelectWordLeftAction and SelectWordRightAction instead.
		 */
		public SelectPreviousWordAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectPreviousWord();
			}
		}

	}

	public static class SelectNextWordAction
		extends SelectAction {

		public SelectNextWordAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectNextWord();
			}
		}

	}

	public static class SelectWordRightAction
		extends SelectAction {

		public SelectWordRightAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			// The second argument is true for selection. The first is true for the right and false
			// for the left, mirroring MoveWordRightAction's true, false.
			setAccelerator(SwingToolkit.getWordKeyStroke(true, true));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectWordRight();
			}
		}

	}

	public static class SelectWordLeftAction
		extends SelectAction {

		public SelectWordLeftAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getWordKeyStroke(false, true));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectWordLeft();
			}
		}

	}

	public static class SelectRightAction
		extends SelectAction {

		public SelectRightAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			// The arrow-key selections differ from the matching moves only in the third flag being
			// true.
			setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_RIGHT, false, true,
				false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectRight();
			}
		}

	}

	public static class SelectLeftAction
		extends SelectAction {

		public SelectLeftAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_LEFT, false, true,
				false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectLeft();
			}
		}

	}

	public static class SelectDownAction
		extends SelectAction {

		public SelectDownAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_DOWN, false, true,
				false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectDown();
			}
		}

	}

	public static class SelectUpAction
		extends SelectAction {

		public SelectUpAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_UP, false, true,
				false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectUp();
			}
		}

	}

	/**
	 * This constructor sets no accelerator. With a null caret, nothing moves.
	 */
	public static class MovePreviousTableCellAction
		extends MoveAction {

		public MovePreviousTableCellAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.movePreviousTableCell();
			}
		}
	}

	public static class MoveNextTableCellAction
		extends MoveAction {

		public MoveNextTableCellAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.moveNextTableCell();
			}
		}
	}

	/**
	 * This extends DefaultXMLAction directly rather than MoveAction, so it passes 35, the value
	 * SelectAction uses, not MoveAction's 39. Moving it under MoveAction would change the value
	 * DefaultXMLAction receives.
	 */
	public static class MovePageDownAction
		extends DefaultXMLAction {

		public MovePageDownAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description, 35);
			setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_PAGE_DOWN, false,
				false, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.movePageDown();
			}
		}

	}

	/**
	 * Like MovePageDownAction, this bypasses MoveAction and passes 35 rather than 39 to
	 * DefaultXMLAction.
	 */
	public static class MovePageUpAction
		extends DefaultXMLAction {

		public MovePageUpAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description, 35);
			setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_PAGE_UP, false,
				false, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.movePageUp();
			}
		}

	}

	public static class MoveDocumentEndAction
		extends MoveAction {

		public MoveDocumentEndAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			// The move variants pass false as the second argument; the select variants pass true
			// for the same keys.
			setAccelerator(SwingToolkit.getDocumentKeyStroke(false, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.moveDocumentEnd();
			}
		}

	}

	public static class MoveDocumentStartAction
		extends MoveAction {

		public MoveDocumentStartAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getDocumentKeyStroke(true, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.moveDocumentStart();
			}
		}

	}

	public static class MovePageEndAction
		extends MoveAction {

		/**
		 * This constructor sets no accelerator, unlike the document and line start and end actions
		 * in this file.
		 */
		public MovePageEndAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.movePageEnd();
			}
		}

	}

	public static class MovePageStartAction
		extends MoveAction {

		public MovePageStartAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.movePageStart();
			}
		}

	}

	public static class MoveLineEndAction
		extends MoveAction {

		public MoveLineEndAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getLineKeyStroke(false, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.moveLineEnd();
			}
		}

	}

	public static class MoveLineStartAction
		extends MoveAction {

		public MoveLineStartAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getLineKeyStroke(true, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.moveLineStart();
			}
		}

	}

	public static class MovePreviousPageAction
		extends MoveAction {

		public MovePreviousPageAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			// Page up with the first flag true. MovePageUpAction binds page up with all flags
			// false, so the two bindings stay distinct only through that flag.
			setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_PAGE_UP, true,
				false, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.movePreviousPage();
			}
		}

	}

	public static class MoveNextPageAction
		extends MoveAction {

		public MoveNextPageAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			// Page down with the first flag true, kept distinct from MovePageDownAction's page
			// down with all flags false.
			setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_PAGE_DOWN, true,
				false, false));

		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.moveNextPage();
			}
		}

	}

	public static class MovePreviousBlockAction
		extends MoveAction {

		public MovePreviousBlockAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getBlockKeyStroke(false, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.movePreviousBlock();
			}
		}

	}

	public static class MoveNextBlockAction
		extends MoveAction {

		public MoveNextBlockAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getBlockKeyStroke(true, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.moveNextBlock();
			}
		}

	}

	public static class MovePreviousWordAction
		extends MoveAction {

		/**
		 * This constructor sets no accelerator. The word key strokes in this file go to
		 * MoveWordLeftAction and MoveWordRightAction.
		 */
		public MovePreviousWordAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.movePreviousWord();
			}
		}

	}

	public static class MoveNextWordAction
		extends MoveAction {

		public MoveNextWordAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.moveNextWord();
			}
		}

	}

	public static class MoveWordRightAction
		extends MoveAction {

		public MoveWordRightAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getWordKeyStroke(true, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.moveWordRight();
			}
		}

	}

	public static class MoveWordLeftAction
		extends MoveAction {

		public MoveWordLeftAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getWordKeyStroke(false, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.moveWordLeft();
			}
		}

	}

	public static class MoveRightAction
		extends MoveAction {

		public MoveRightAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_RIGHT, false,
				false, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.moveRight();
			}
		}

	}

	public static class MoveLeftAction
		extends MoveAction {

		public MoveLeftAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_LEFT, false,
				false, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.moveLeft();
			}
		}
	}

	public static class MoveDownAction
		extends MoveAction {

		public MoveDownAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_DOWN, false,
				false, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.moveDown();
			}
		}

	}

	public static class MoveUpAction
		extends MoveAction {

		public MoveUpAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_UP, false, false,
				false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.moveUp();
			}
		}

	}

	public static class MoveAction
		extends DefaultXMLAction {

		/**
		 * needsSource is forwarded unchanged; every subclass in this file passes true.
		 */
		public MoveAction(String name, boolean needsSource,
			XMLEditorKit editorKit, String description) {
			// This differs from SelectAction only in passing 39 instead of 35 to DefaultXMLAction.
			super(name, needsSource, editorKit, description, 39);
		}

	}







}
