package com.dallator.edf.editop;

import com.dallator.editor.BlockRangeFinder;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.block.BlockFormatAction;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.nodeedit.ChildInsertion;
import com.dallator.edf.nodeedit.RangeDeletion;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Cleans up the content of a given root node according to the toolkit's
 * default paragraph appearance, inserting or rebuilding an empty paragraph
 * where needed.
 * 
 */
public class EditRootCleanup extends EditOperation {
	private Node root;
	private boolean preserveEmpty;
	private XMLEditorKit editorKit;
	private BlockToolkit toolkit;
	private ChildInsertion deleteOp;
	private BlockFormatAction paragraphOp;
	private RangeDeletion wrapOp;


	public EditRootCleanup() {
		this(null);
	}

	
	/**
	 * Creates a cleanup op configured for action.
	 * @param kit the owning kit
	 */
	public EditRootCleanup(final XMLEditorKit kit) {
		super(kit, "Edit Root Cleanup");
	}
	
	/**
	 * Specifies the root node to work on.
	 * @param root may be null (disables cleanup)
	 */
	public void setRoot(final Node root) {
		this.root = root;
	}
	
	
	public Node getRoot() {
		return root;
	}

	
	/**
	 * Controls the rebuild of empty block structures.
	 * @param empty if true, the editor tries to preserve an empty
	 * text-block, otherwise the editor creates an empty
	 * paragraph
	 */
	public void setPreserveEmpty(final boolean empty) {
		preserveEmpty = empty;
	}
	
	
	public boolean isPreserveEmpty() {
		return preserveEmpty;
	}


	@Override
	public void setEditorKit(final XMLEditorKit kit) {
		super.setEditorKit(kit);
		if (deleteOp != null) {
			deleteOp.setEditorKit(kit);
		}
		if (paragraphOp != null) {
			paragraphOp.setEditorKit(kit);
		}
		if (wrapOp != null) {
			wrapOp.setEditorKit(kit);
		}
	}

	
	@Override
	public void doEdit() {
		// The kit and toolkit are cached only for the duration of this call and cleared in
		// finally.
		begin();
		try {
		if (root != null) {
			editorKit = getEditorKit();
			toolkit = editorKit.getBlockToolkit();
			final int paragraphRule = toolkit.getDefaultParagraphAppearance(root);
			// A rule of 0 disables cleanup. Rules 1 and 2 choose between a default paragraph and a
			// non-breaking-space placeholder.
			if (paragraphRule != 0) {
				final BlockRangeFinder iterator = editorKit.getBlockLevelIterator();
				final CaretRange first = iterator.findFirstChildBlock(root);
				if (first == null) {
					insertEmptyParagraph(paragraphRule);
				} else if (iterator.isWithinOneBlock(first)) {
					if (preserveEmpty) {
						// Rebuilding in place is done only for a real BlockRange outside the
						// document root element; otherwise the content is wrapped in a new node.
						if (first instanceof BlockRange && ! editorKit.hasDocumentRootName(root)) {
							cleanupParagraph(first, paragraphRule, true);
						} else {
							wrapRangeInNode(first, paragraphRule);
						}
					} else {
						cleanupParagraph(first, paragraphRule, false);
					}
				}
			}
			}
		} finally {
			clearContext();
		}
	}


	private void insertEmptyParagraph(final int paragraphRule) {
		// Silent operations skip the restriction check on text-block edits of root.
		if (isSilent() || ! editorKit.isRestrictedNode(root, true,  EditCategory.CAT_TEXT_BLOCK_EDIT)) { 
			ensureDeleteOp();
			deleteOp.setPosition(root, 0);
			deleteOp.setChild(createReplacement(paragraphRule));
			deleteOp.setItems(getItems());
			deleteOp.doEdit();
		}
	}
	
	
	/**
	 * Replaces a block range of root by a paragraph, depending on the paragraph rule.
	 * @param rangeToDelete
	 * @param paragraphRule
	 * @param recreateEmpty if true, the paragraph is replaced without checking its content
	 */
	private void cleanupParagraph(
				final Range rangeToDelete,
				final int paragraphRule,
				boolean recreateEmpty) {
		if (rangeToDelete instanceof BlockRange) {
			// Rule 1 replaces only anonymous blocks, and rule 2 replaces only default paragraphs,
			// unless recreateEmpty forces the replacement.
			if (paragraphRule == 1) {
				if (recreateEmpty || toolkit.isAnonymous(rangeToDelete)) {
					replaceWithParagraph(rangeToDelete, false);
				}
			} else if (paragraphRule == 2) {
				if (recreateEmpty || toolkit.isDefaultParagraph(rangeToDelete, true)) {
					replaceWithParagraph(rangeToDelete, true);
				}
			} // else ignored
		}
	}
	
	/**
	 * Applies a paragraph format to the given block range.
	 * @param rangeToDelete
	 * @param empty true = use the empty paragraph format, false = use the default paragraph format
	 */
	private void replaceWithParagraph(final Range rangeToDelete, final boolean empty) {
		ensureParagraphOp();
		paragraphOp.setBlock((BlockRange)rangeToDelete);
		paragraphOp.setFormat(
				empty ?
					toolkit.getEmptyParagraphFormat() :
					toolkit.getDefaultParagraphFormat());
		paragraphOp.setItems(getItems());
		paragraphOp.setSilent(isSilent());
		paragraphOp.setRecorder(getRecorder());
		paragraphOp.doEdit();
	}
	
	
	private void wrapRangeInNode(final Range rangeToDelete, int paragraphRule) {
		// Skipped when the block already has the target form, i.e. its only content is a single
		// NBSP directly inside the paragraph container.
		if (rangeToDelete != null && ! needsCleanup(rangeToDelete, paragraphRule)) {
			if (isSilent() || ! editorKit.isRestrictedElement(rangeToDelete, false, EditCategory.CAT_INLINE)
					&& ! editorKit.isRestrictedNode(root, true, EditCategory.CAT_TEXT_BLOCK_EDIT)) {
				final Range rs = editorKit.getRangeForElement(rangeToDelete);
				final BoundaryPoint newStart = new BoundaryPoint(
						rs.getStartContainer(),
						rs.getStartOffset());
				// The insertion point is taken before the deletion, so the replacement goes where
				// the removed range started.
				newStart.setAfter(false);
				ensureWrapOp();
				wrapOp.setRange(rs);
				wrapOp.setItems(getItems());
				wrapOp.doEdit();
				ensureDeleteOp();
				deleteOp.setBoundary(newStart);
				deleteOp.setChild(createReplacement(paragraphRule));
				deleteOp.setItems(getItems());
				deleteOp.doEdit();
			}
		}
	}
	
	
	private boolean needsCleanup(final Range rangeToDelete, final int paragraphRule) {
		return matchesCase(rangeToDelete, paragraphRule) && hasSoleNbsp(rangeToDelete);
	}
	
	/**
	 * This pairing is the reverse of cleanupParagraph, where rule 1 tests isAnonymous and rule 2
	 * tests isDefaultParagraph.
	 */
	private boolean matchesCase(final Range rangeToDelete, final int paragraphRule) {
		switch (paragraphRule) {
			case 1:
				return toolkit.isDefaultParagraph(rangeToDelete, true);
			case 2:
				return toolkit.isAnonymous(rangeToDelete);
			default:
				return false;
		}
	}
	
	
	
	private boolean hasSoleNbsp(final Range rangeToDelete) {
		final CaretRange nbsp = toolkit.getSingleNBSP(rangeToDelete);
		if (nbsp != null) {
			final Node node = nbsp.getNode();
			if (node != null) {
				final Node parent = node.getParentNode();
				return parent != null && parent == toolkit.getParagraphContainer(rangeToDelete);
			}
		}
		return false;
	}



	/**
	 * Returns null for any rule other than 1 or 2.
	 */
	private Node createReplacement(final int paragraphRule) {
		switch (paragraphRule) {
			case 1:
				return editorKit.createEmptyDefaultParagraph(root);
			case 2:
				return createPlaceholder(root);
			default:
				return null;
		}
	}
	
	
	private Node createPlaceholder(final Node node) {
		if (node != null) {
			Document document = DomUtil.getDocument(node);
			if (document != null) {
				return document.createTextNode(StringUtils.NBSP);
			}
		}
		return null;
	}


	private void begin() {
		// nothing to do
	}
	
	
	private void clearContext() {
		editorKit = null;
		toolkit = null;
	}
	
	
	private void ensureDeleteOp() {
		if (deleteOp == null) {
			deleteOp = new ChildInsertion(editorKit);
			deleteOp.setSilent(true);
		}
	}
	
	
	private void ensureParagraphOp() {
		if (paragraphOp == null) {
			paragraphOp = new BlockFormatAction(editorKit);
		}
	}
	
	
	private void ensureWrapOp() {
		if (wrapOp == null) {
			wrapOp = new RangeDeletion(editorKit);
			wrapOp.setSilent(true);
		}
	}
}
