package com.dallator.edf;

import com.dallator.edf.action.ContextHandler;
import com.dallator.edf.action.ContextHandlerList;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.changes.ChangeToolkit;
import com.dallator.edf.changes.DefaultFinalizer;
import com.dallator.edf.comments.CommentListStyleRange;
import com.dallator.edf.comments.CommentToolkit;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.editop.DeletionFinalizer;
import com.dallator.edf.editop.ElementPathCollector;
import com.dallator.edf.editop.ElementSiblingCollector;
import com.dallator.edf.editop.GenericFormatProvider;
import com.dallator.edf.editop.InsertionFinalizer;
import com.dallator.edf.format.FormatList;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.action.ActionPool;
import com.dallator.util.beans.BeanObject;

import java.awt.Cursor;

public class XMLEditorKit extends BeanObject {

	/**
	 * All field initializers, including those declared below this constructor, run before this
	 * body. So every handler added to the handler lists at the end is already non-null when it is
	 * appended.
	 */
	public XMLEditorKit() {
		actionPool.addActionPoolListener(new ActionPoolHandler());
		editableElementIterator.setEditorKit(this);
		blockLevelIterator.attachEditorKit(this);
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
		secondaryCursor = getSelectTopCursor();
		tableSelectionBottomCursor = getSelectBottomCursor();
		quaternaryCursor = getSelectLeftCursor();
		quinaryCursor = getSelectRightCursor();
		senaryCursor = getResizeWidthCursor();
		septenaryCursor = getResizeHeightCursor();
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
	 * The pool gets its listener as the first step of construction, before any action is
	 * registered through putAction.
	 */
	private ActionPool actionPool = new ActionPool();
	private EditableElementIterator editableElementIterator = new EditableElementIterator();
	private BlockLevelIterator blockLevelIterator = new BlockLevelIterator();
	private DocumentRootElementList documentRootElementList = new DocumentRootElementList();
	private ElementSiblingCollector siblingCollector;
	final ElementPathCollector inlinePathCollector;
	final InlineLevelElementList inlineElementList = new InlineLevelElementList();
	final GenericFormatProvider inlineFormatProvider;
	final FormatList inlineFormatList = new FormatList();
	final ElementPathCollector blockPathCollector;
	final BlockLevelElementList blockElementList = new BlockLevelElementList();
	final GenericFormatProvider blockFormatProvider;
	final FormatList blockFormatList = new FormatList();
	private ElementElementList currentElementList = new ElementElementList();
	/**
	 * Each list starts empty. The constructor fills it, and registration order is kept.
	 */
	private ContextHandlerList insertHandlers = new ContextHandlerList();
	private ContextHandlerList backspaceHandlerList = new ContextHandlerList();
	private ContextHandlerList deleteForwardHandlers = new ContextHandlerList();
	private ContextHandlerList quaternaryContextHandlers = new ContextHandlerList();
	private ContextHandlerList quinaryContextHandlers = new ContextHandlerList();
	/**
	 * The plain and special selection handlers are separate instances. The backspace list and the
	 * forward delete list hold different objects.
	 */
	private ContextHandler deleteSelectionHandler = new DeleteSelectionHandler();
	private ContextHandler deleteSelectionSpecialHandler = new DeleteSelectionSpecialHandler();
	private ContextHandler deleteTabDotHandler = new InlineToolkit.DeleteTabDotHandler(this);
	private ContextHandler deleteNextCharacterDotHandler = new InlineToolkit.DeleteNextCharacterDotHandler(this);
	private ContextHandler deletePreviousCharacterDotHandler = new InlineToolkit.DeletePreviousCharacterDotHandler(this);
	private ContextHandler deleteNextParagraphBreakDotHandler = new BlockToolkit.DeleteNextParagraphBreakDotHandler(this);
	private ContextHandler deletePreviousParagraphBreakDotHandler = new BlockToolkit.DeletePreviousParagraphBreakDotHandler(this);
	private ContextHandler insertTabDotHandler = new InlineToolkit.InsertTabDotHandler(this);
	private ContextHandler insertParagraphBreakDotHandler = new BlockToolkit.InsertParagraphBreakDotHandler(this);
	private ContextHandler insertListItemBreakDotHandler = new ListToolkit.InsertListItemBreakDotHandler(this);
	private ContextHandler insertNextElementTemplateDotHandler = new BlockToolkit.InsertNextElementTemplateDotHandler(this);
	private ContextHandler insertParagraphBeforeContainerDotHandler = new ContainerToolkit.InsertParagraphBeforeContainerDotHandler(this);
	private ContextHandler insertParagraphAfterContainerDotHandler = new ContainerToolkit.InsertParagraphAfterContainerDotHandler(this);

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
	/**
	 * The six cursors that follow are assigned in the constructor from the getSelect and getResize
	 * methods.
	 */
	private Cursor defaultCursor;
	private Cursor secondaryCursor;
	private Cursor tableSelectionBottomCursor;
	private Cursor quaternaryCursor;
	private Cursor quinaryCursor;
	private Cursor senaryCursor;
	private Cursor septenaryCursor;

}
