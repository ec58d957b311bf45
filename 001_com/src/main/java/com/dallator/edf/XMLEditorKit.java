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
import com.dallator.xml.core.model.style.CSSStyledDocument;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Editing kit bound to a JXMLComponent. It owns the caret, document, action pool, handler lists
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
	public static final JXMLComponent COMPONENT_DEFAULT_VALUE = null;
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
	private static final Cursor selectBottomCursor = getCursor( "selectBottomCursor.gif", 7, 0, "selectBottomCursor" );
	private static final Cursor selectLeftCursor = getCursor( "selectLeftCursor.gif", 17, 7, "selectLeftCursor" );
	private static final Cursor selectRightCursor = getCursor( "selectRightCursor.gif", 0, 7, "selectRightCursor" );
	private static final Cursor resizeWidthCursor = getCursor( "resizeWidthCursor.gif", 11, 5, "resizeWidthCursor" );
	private static final Cursor resizeHeightCursor = getCursor( "resizeHeightCursor.gif", 5, 11, "resizeHeightCursor" );
	
	
	
	//
	// PRIVATE FIELDS
	//

	private Log log = new Log();
	private BeanPropertySynchronizer propertySynchronizer;
	private ActionPool actionPool = new ActionPool();
	private ListenerList actionObservers;
	private boolean observerNotifying;
	
	private EditableElementIterator editableElementIterator = new EditableElementIterator();
	private BlockLevelIterator blockLevelIterator = new BlockLevelIterator();
	private IdManager idManager;
	private WordFinishedTrigger wordFinishedTrigger;
	private ArrayList cloneRules;
	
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
	private BlockToolkit blockToolkit = new BlockToolkit( this );
	private ContainerToolkit containerToolkit = new ContainerToolkit( this );
	private ListToolkit listToolkit = new ListToolkit( this );
	private TableToolkit tableToolkit = new TableToolkit( this );
	private RootBlockToolkit rootBlockToolkit = new RootBlockToolkit( this );
	private CommentToolkit commentToolkit = new CommentToolkit( this );
	private StyleTemplateManager styleTemplateManager = new StyleTemplateManager( this );
	private ReferenceToolkit referenceToolkit = new ReferenceToolkit( this );
	private DocumentStatisticsToolkit documentStatisticsToolkit = new DocumentStatisticsToolkit( this );
	
	private JXMLComponent component;
	private Caret caret;
    private ComponentDocumentListener componentDocumentListener;
    private PSVIDocumentImplExt document;
    private CSSStyledDocument styledDocument;
    private ImportHandler importHandler;
    private ExportHandler exportHandler;
	
    /**
     * A kit starts enabled.
     */
    private boolean enabled = true;
    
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







}
