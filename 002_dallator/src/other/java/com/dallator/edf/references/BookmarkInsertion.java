/*
 * Inserts a named bookmark for a single selection entry by one of three paths. At a collapsed
 * caret it inserts a new anchor element. On a selection covering a single element it sets the
 * bookmark id format on that element. Otherwise it wraps the selected range with the bookmark
 * format. Callers set the selection and name before doEdit. The editor kit and undo items are
 * gathered at the start of doEdit and released in endEdit. The three sub-operations are created on
 * first use, reused across runs, and kept on the current editor kit by setEditorKit.
 */
package com.dallator.edf.references;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.caret.CaretEditObserver;
import com.dallator.edf.caret.CaretSelectionOperation;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.ElementFormattingOperation2;
import com.dallator.edf.editop.InsertionOperation2;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.inline.InlineFormatting2;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.Strings;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * This class implements the bookmark insertion operation.
 */
public class BookmarkInsertion extends EditOperation {

	/**
	 * Must hold exactly one entry, which the non-collapsed path casts to BlockFragmentList;
	 * otherwise doEdit does nothing.
	 */
	private SelectionListModel selection;
	private String bookmarkName;
	private boolean insertBefore;

	/**
	 * Set only while doEdit runs; endEdit sets it back to null.
	 */
	private XMLEditorKit bookmarkEditorKit;
	/**
	 * Undo item lists collected at the start of doEdit. This same list object is handed to each
	 * sub-operation when that sub-operation is created, and endEdit clears it rather than
	 * replacing it.
	 */
	private ArrayList undoLists;
	private InsertionOperation2 bookmarkEdit;
	private InlineFormatting2 wrapEdit;
	private ElementFormattingOperation2 elementEdit;


	/**
	 * Default constructor.
	 */
	public BookmarkInsertion() {
		this(null);
	}

	/**
	 * Constructor
	 * @param editorKit The XMLEditorKit used.
	 */
	public BookmarkInsertion(XMLEditorKit editorKit) {
		super(editorKit, "Bookmark Insertion");
	}

	/**
	 * Sets the selection to adjust.
	 * @param selection A SelectionListModel not null.
	 */
	public void setSelection(SelectionListModel selection) {
		this.selection = selection;
	}

	/**
	 * Gets an adjusted SelectionListModel.
	 * @return Returns the SelectionListModel.
	 */
	public SelectionListModel getSelection() {
		return selection;
	}

	/**
	 * Sets the bookmark string.
	 * @param name A bookmark string.
	 */
	public void setBookmarkName(String name) {
		bookmarkName = name;
	}

	/**
	 * Returns the bookmark string.
	 * @return String
	 */
	public String getBookmarkName() {
		return bookmarkName;
	}

	/**
	 * Sets the insert before flag that is passed on to the insertion.
	 * @param value The flag value.
	 */
	public void setInsertBefore(boolean value) {
		insertBefore = value;
	}

	/**
	 * Returns the insert before flag.
	 * @return boolean
	 */
	public boolean isInsertBefore() {
		return insertBefore;
	}

	/**
	 * @see com.dallator.edf.editop.EditOperation#setEditorKit(com.dallator.editor.XMLEditorKit)
	 */
	@Override
	public void setEditorKit(XMLEditorKit kit) {
		super.setEditorKit(kit);

		if (bookmarkEdit != null) {
			bookmarkEdit.setEditorKit(kit);
		}
		if (wrapEdit != null) {
			wrapEdit.setEditorKit(kit);
		}
		if (elementEdit != null) {
			elementEdit.setEditorKit(kit);
		}
	}

    /**
     * @see com.dallator.edf.editop.EditOperation#doEdit()
     */
    @Override
	public void doEdit() {
		beginEdit();
		try {
			this.bookmarkEditorKit = this.getEditorKit();

			// Nothing happens for a missing selection, an empty name, or a selection with more or
			// fewer than one entry.
			if ( (selection != null) && (Strings.isNotEmpty(bookmarkName)) &&
				 (selection.getSize() == 1) ) {
				collectUndoList();

				// Collapsed range
				BlockFragmentList singleCollapsedBFL = this.bookmarkEditorKit.getInlineToolkit().getSingleCollapsedBFL(selection);
				// A non-null collapsed fragment list selects the caret path.
				if (singleCollapsedBFL != null) {
					insertCollapsedBookmark(singleCollapsedBFL.getBlock(),
											singleCollapsedBFL.getRange());
				}
				else {

					BlockFragmentList fragments = (BlockFragmentList)selection.getElementAt(0);
					// If the single Range maps to exactly one node, that node gets the format;
					// otherwise the whole range is wrapped.
					Node node = getNodeFromFragments(fragments);
					if (node != null) {
						insertBookmarkOnElement(node);
					}
					else {
						insertBookmarkOnRange(fragments.getBlock(), fragments.getRange());
					}
				}
			}
		}
		finally {
			// Runs even if an inner edit throws, so the kit reference and undo items are dropped
			// after every call.
			endEdit();
		}
	}

	private void insertCollapsedBookmark(BlockRange block, Range range) {
		// Only a collapsed range that has a block is handled.
		if ( (block == null) || (range == null) || (!range.getCollapsed()) ) {
			return;
		}

		InlineToolkit inlineTookit = this.bookmarkEditorKit.getInlineToolkit();

		BoundaryPoint bp = new BoundaryPoint(range.getStartContainer(),
											 range.getStartOffset());
		// The caret point is normalized within the block and the range start is moved to it, so
		// the same-format lookup and the insertion use the same point.
		inlineTookit.normalizePosition(bp, block, false);

		// adjust the range
		range.setStart(bp.getContainer(), bp.getOffset());

		Node element = inlineTookit.getNodeWithSameFormat(range,
				block, this.bookmarkEditorKit.getReferenceToolkit().getBookmarkAnchorIdDescriptor());

		// If a node with the bookmark format already exists at this point, nothing is inserted, so
		// no second anchor is created.
		if (element == null) {

			if (bookmarkEdit == null) {
				bookmarkEdit = new InsertionOperation2(this.bookmarkEditorKit);
				bookmarkEdit.updateItems(this.undoLists);
			}

			bookmarkEdit.setPosition(bp);
			// The anchor is created for the normalized container and carries the bookmark name
			// through the bookmark id descriptor.
			bookmarkEdit.setTextNode(createBookmarkAnchor(bp.getContainer()));
			bookmarkEdit.setInsertBefore(insertBefore);
			bookmarkEdit.setSilent(isSilent());
			bookmarkEdit.prepare();
			bookmarkEdit.doEdit();
		}
	}

	private Node createBookmarkAnchor(Node textNode) {
		final ReferenceToolkit referenceToolkit = bookmarkEditorKit.getReferenceToolkit();
		Node bookmarkAnchor = referenceToolkit.createAnchorElement(
				referenceToolkit.getBookmarkAnchorNodeName(),
				bookmarkName, textNode, referenceToolkit.getBookmarkAnchorIdDescriptor());
		return bookmarkAnchor;
	}

	private Node getNodeFromFragments(BlockFragmentList fragments) {
		if ( (fragments != null) && (fragments.size() == 1) ) {
			Object obj = fragments.get(0);
			if (obj instanceof Range) {
				return DomDisplayUtils.getSingleNode((Range) obj);
			}
		}
		return null;
	}

	private void insertBookmarkOnElement(Node node) {
		// Nodes that are not elements, such as text nodes, are left unchanged.
		if (node instanceof Element) {
			FormatBase desc = this.bookmarkEditorKit.getReferenceToolkit().getBookmarkAnchorIdDescriptor();

			if (elementEdit == null) {
				elementEdit = new ElementFormattingOperation2(this.bookmarkEditorKit);
				elementEdit.updateItems(this.undoLists);
			}
			elementEdit.setElement((Element) node);
			// The bookmark name becomes a format value of the bookmark id descriptor, which is
			// then set on the element.
			elementEdit.setFormat(desc.fromValue(bookmarkName));
			elementEdit.setRecorder(getRecorder());
			elementEdit.setSilent(isSilent());
			elementEdit.doEdit();
		}
	}

	private void insertBookmarkOnRange(BlockRange block, Range range) {
		if ( (block == null) || (range == null) ) {
			return;
		}

		FormatBase desc = this.bookmarkEditorKit.getReferenceToolkit().getBookmarkAnchorIdDescriptor();

		if (wrapEdit == null) {
			wrapEdit = new InlineFormatting2(this.bookmarkEditorKit);
			wrapEdit.updateItems(this.undoLists);
		}
		wrapEdit.setBlock(block);
		wrapEdit.setRange(range);
		wrapEdit.setMode(1);
		wrapEdit.setFormat(desc.fromValue(bookmarkName));
		wrapEdit.setRecorder(getRecorder());
		wrapEdit.setSilent(isSilent());
		wrapEdit.doEdit();
	}

	/**
	 * Creates a caret link for the current operation.
	 * @return The caret link.
	 */
	@Override
	protected CaretEditObserver createCaretLink() {
		CaretSelectionOperation mode = new CaretSelectionOperation();
		mode.setMode(1);
		return mode;
	}

	private final void beginEdit() {
	}

	private final void endEdit() {
		this.bookmarkEditorKit = null;
		if (this.undoLists != null) {
			this.undoLists.clear();
		}
	}

	/**
	 * Each call appends the current readItems result, so one doEdit adds at most one entry;
	 * endEdit empties the list again.
	 */
	private final void collectUndoList() {
		if (this.undoLists == null) {
			this.undoLists = new ArrayList();
		}

		List items = readItems();
		if (items != null) {
			this.undoLists.add(items);
		}
	}

}
