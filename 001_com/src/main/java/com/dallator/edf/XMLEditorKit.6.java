package com.dallator.edf;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.edf.action.BooleanPropertyAction;
import com.dallator.edf.action.ContextHandler;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.IntegerPropertyAction;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.comments.CommentListStyleRange;
import com.dallator.edf.comments.CommentToolkit;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.ElementPathCollector;
import com.dallator.edf.editop.ElementSiblingCollector;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.resources.EDFAnchor;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.edf.util.ToPlainTextTransformer;
import com.dallator.util.ResourceToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.action.ActionPoolEvent;
import com.dallator.util.action.ActionPoolListener;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.style.CSSStyledDocument;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class XMLEditorKit extends BeanObject {

	private DocumentRootElementList documentRootElementList = new DocumentRootElementList();

	private ElementSiblingCollector siblingCollector;

	final ElementPathCollector inlinePathCollector;

	final ElementPathCollector blockPathCollector;

	private ElementElementList currentElementList = new ElementElementList();

	private Range currentAncestorFragment;

	private BlockToolkit blockToolkit = new BlockToolkit(this);

	private JXMLComponent component;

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
		CSSStyledDocument styled = getStyledDocument();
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

	public static class SelectTableAction extends TableToolkit.SelectTableAction {

		public SelectTableAction(String name, XMLEditorKit kit, String actionCommand) {
			super(name, kit, actionCommand);
		}
	}

	public static class ShowCommentsAction extends CommentListStyleRange.SetDisplayModeAction {

		public ShowCommentsAction(String name, XMLEditorKit kit, String actionCommand, int displayMode) {
			super(name, kit, actionCommand, displayMode);
		}
	}

	public static class RemoveCommentAction extends CommentToolkit.RemoveCommentAction {

		public RemoveCommentAction(String name, XMLEditorKit kit, String actionCommand) {
			super(name, true, kit, actionCommand);
		}
	}

	public static class InsertListItemBreakAction extends ListToolkit.InsertListItemBreakAction {

		public InsertListItemBreakAction(String name, boolean insertAction, XMLEditorKit kit, String command) {
			super(name, insertAction, kit, command);
		}
	}

	public static class InsertParagraphAction extends BlockToolkit.InsertParagraphAction {

		public InsertParagraphAction(String name, boolean insertAction, XMLEditorKit kit, String command,
				int handleModifiers, boolean allowModal) {
			super(name, insertAction, kit, command, handleModifiers, allowModal);
		}
	}

	public static class InsertNextElementTemplateAction extends BlockToolkit.InsertNextElementTemplateAction {

		public InsertNextElementTemplateAction(String name, boolean cyclic, XMLEditorKit kit, String command) {
			super(name, cyclic, kit, command);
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

	public static class DeletePreviousParagraphBreakAction extends BlockToolkit.DeletePreviousParagraphBreakAction {

		public DeletePreviousParagraphBreakAction(String name, boolean canInsertText, XMLEditorKit kit,
				String command) {
			super(name, canInsertText, kit, command);
		}
	}

	public static class DeleteNextParagraphBreakAction extends BlockToolkit.DeleteNextParagraphBreakAction {

		public DeleteNextParagraphBreakAction(String name, boolean canInsertText, XMLEditorKit kit, String command) {
			super(name, canInsertText, kit, command);
		}
	}

	public static class DeletePreviousCharacterAction extends InlineToolkit.DeletePreviousCharacterAction {

		public DeletePreviousCharacterAction(String name, boolean canInsertText, XMLEditorKit kit, String command) {
			super(name, canInsertText, kit, command);
		}
	}

	public static class DeleteNextCharacterAction extends InlineToolkit.DeleteNextCharacterAction {

		public DeleteNextCharacterAction(String name, boolean canInsertText, XMLEditorKit kit, String command) {
			super(name, canInsertText, kit, command);
		}
	}

	public static class DeleteTabAction extends InlineToolkit.DeleteTabAction {

		public DeleteTabAction(String name, boolean canInsertText, XMLEditorKit kit, String command) {
			super(name, canInsertText, kit, command);
		}
	}

	public static class InsertParagraphBreakAction extends BlockToolkit.InsertParagraphBreakAction {

		public InsertParagraphBreakAction(String name, boolean canInsertText, XMLEditorKit kit, String command) {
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

	final class BlockLevelElementList extends AbstractCaretElementList {

		protected void collectForDot(Caret caret, List list) {
			blockPathCollector.collect(caret.getDotElement(), list);
		}

		protected void collectForSelection(Caret caret, List list) {
			blockPathCollector.collect(caret.getSelectionList(), list);
		}

		protected void listChanged(List list) {
		}
	}

	final class InlineLevelElementList extends AbstractCaretElementList {

		protected void collectForDot(Caret caret, List list) {
			// At the dot, the list holds at most the one fragment list of the dot block at the dot
			// position. It stays empty when there is none.
			BlockFragmentList frags = XMLEditorKit.this.getInlineToolkit().getBlockFragmentList(caret.getDotBlock(),
					caret.getDot());
			if (frags != null) {
				list.add(frags);
			}
		}

		protected void collectForSelection(Caret caret, List list) {
			// selection type 1: word selection
			if (caret.getSelectionType() == 1) {
				inlinePathCollector.collect(caret.getWordSelection(), list);
			}
			else {
				inlinePathCollector.collect(caret.getSelectionList(), list);
			}
		}

		protected void listChanged(List list) {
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

	final class DocumentRootElementList extends AbstractCaretElementList {

		protected void collectForSelection(Caret caret, List list) {
			addDocumentRoot(list);
		}

		protected void collectForDot(Caret caret, List list) {
			addDocumentRoot(list);
		}

		protected void listChanged(List list) {
		}

		/**
		 * Dot and selection give the same result: at most one entry, the document root, or none
		 * when no root exists.
		 */
		private void addDocumentRoot(List list) {
			Node root = XMLEditorKit.this.getDocumentRoot();
			if (root != null) {
				list.add(root);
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

	final class ComponentDocumentListener implements DocumentListener {

		/**
		 * The kit picks up the component's document before the view is set up, and drops it only
		 * after the view has closed.
		 */
		public void preViewInitialization() {
			XMLEditorKit.this.setDocument(XMLEditorKit.this.getComponentDocument());
		}

		public void afterViewInitialization() {
		}

		public void preViewClosing() {
		}

		public void afterViewClosing() {
			XMLEditorKit.this.setDocument((PSVIDocumentImplExt) null);
		}
	}

	final class DeleteSelectionSpecialHandler extends ContextHandler {

		/**
		 * Acts only when there is a selection. It returns false otherwise, so no action is
		 * invoked.
		 */
		public boolean handle() {
			Caret caret = XMLEditorKit.this.getCaret();
			if (caret.hasSelection()) {
				XMLEditorKit.this.invokeAction("delete-selection-special");
				return true;
			}
			return false;
		}
	}

	final class DeleteSelectionHandler extends ContextHandler {

		/**
		 * Acts only when there is a selection. It returns false otherwise, so no action is
		 * invoked.
		 */
		public boolean handle() {
			Caret caret = XMLEditorKit.this.getCaret();
			if (caret.hasSelection()) {
				XMLEditorKit.this.invokeAction("delete-selection");
				return true;
			}
			return false;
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
			JXMLComponent component = getComponent();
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
			JXMLComponent component = getComponent();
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
			JXMLComponent component = getComponent();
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
}
