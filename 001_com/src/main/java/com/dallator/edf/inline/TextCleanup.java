package com.dallator.edf.inline;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.dom.TextMerge;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Merges adjacent text or CDATA nodes around a node or the boundaries of a range, limited to the
 * block or an optional cleanup range.
 */
public class TextCleanup extends EditOperation {

	// ------------------------------------------------------ Fields

	private Block block;

	private CharacterData node;
	
	private Range range;
	
	private BoundaryContainer cleanupRange;

	private BoundaryContainer scope;

	private TextMerge textMerge;

	// ------------------------------------------------------ Constructors

	/**
	 * Constructor TextCleanup.
	 */
	public TextCleanup() {
		this(null);
	}

	/**
	 * Constructor TextCleanup.
	 * @param editorKit The Editorkit this TextCleanup belongs to.
	 */
	public TextCleanup(XMLEditorKit editorKit) {
		super(editorKit, "Text Cleanup");
	}

	// ------------------------------------------------------ Properties

	/**
	 * Sets the block.
	 *
	 * @param block Block to set
	 */
	public void setBlock(Block block) {
		this.block = block;
	}
	
	/**
	 * Returns the block.
	 *
	 * @return Block the block, or <code>null</code> if not set
	 */
	public Block getBlock() {
		return block;
	}

	/**
	 * Sets the node.
	 *
	 * @param node TextOrCDATA node to set
	 */
	public void setNode(CharacterData node) {
		// Node and range are mutually exclusive: setting one clears the other, and a range takes
		// precedence when both paths exist.
		this.node = node;
		this.range = null;
	}

	/**
	 * Returns the node.
	 *
	 * @return TextOrCDATA node
	 */
	public CharacterData getNode() {
		return node;
	}
	
	/**
	 * Sets the range.
	 *
	 * @param range Range
	 */
	public void setRange(Range range) {
		this.range = range;
		this.node = null;
	}

	/**
	 * Returns the range.
	 *
	 * @return Range
	 */
	public Range getRange() {
		return range;
	}
	
	public void setCleanupRange(BoundaryContainer cleanupRange) {
		this.cleanupRange = cleanupRange;
	}
	
	public BoundaryContainer getCleanupRange() {
		return cleanupRange;
	}

	/**
	 * Sets the EditorKit.
	 * This method overrides EditOperation#setEditorKit(XMLEditorKit)
	 * in order to inform nested operations.
	 * 
	 * @param editorKit XMLEditorKit to set
	 */
	public void setEditorKit(XMLEditorKit editorKit) {
		super.setEditorKit(editorKit);
		if (textMerge != null) {
			textMerge.setEditorKit(editorKit);
		}
	}

	// ------------------------------------------------------ EditOperation API

	/**
	 * Rearrange text.
	 * This searches for text nodes before and after the set node
	 * and if found merges them.
	 */
	public void performEditOperation() {
		beginCleanup();
		try {
			if (block != null) {
				// The merge scope is the cleanup range when set, else the whole block; siblings
				// outside it are never merged.
				scope = (cleanupRange != null ? cleanupRange : block);
				// Lock types are saved and restored because block.lock(false) changes them,
				// leaving the caller's locking intact afterwards.
				byte saveStartLock = block.getStartLockType();
				byte saveEndLock = block.getEndLockType();
				block.lock(false);
				if (range != null) {
					CharacterData startNode = findAdjacentText(range.getStartContainer(), range.getStartOffset());
					CharacterData endNode = findAdjacentText(range.getEndContainer(), range.getEndOffset());
					// Merging around the start may already have absorbed the end node, which
					// mergeAround checks before acting.
					mergeAround(startNode);
					mergeAround(endNode);
				}
				else if (node != null) {
					mergeAround(node);
				}
				block.setStartLockType(saveStartLock);
				block.setEndLockType(saveEndLock);
			}
		}
		finally {
			endCleanup();
		}
	}
	
	private void mergeAround(CharacterData startNode) {
		// may already have been removed, so don't call 'merge around'
		if (RangeToolkit.containsNode(scope, startNode)) {
			CharacterData firstSibling = findPreviousMergeable(startNode);
			if (firstSibling != null) {
				// Merging starts from the outermost previous mergeable sibling and absorbs
				// forward, which also takes in startNode and its following text.
				mergeSiblings(firstSibling, true);
			}
			else {
				CharacterData lastSibling = findNextMergeable(startNode);
				if (lastSibling != null) {
					mergeSiblings(lastSibling, false);
				}
			}
		}
	}

	/**
	 * Returns the farthest contiguous mergeable previous sibling, or null when the immediate
	 * previous sibling is not mergeable.
	 */
	private CharacterData findPreviousMergeable(CharacterData node) {
		if (node == null) {
			return null;
		}
		Node first = null;
		for (Node cand = node.getPreviousSibling(); isMergeable(cand); cand = cand.getPreviousSibling()) {
			first = cand;
		}
		return (CharacterData) first;
	}
	
	private CharacterData findNextMergeable(CharacterData node) {
		if (node == null) {
			return null;
		}
		Node last = null;
		for (Node cand = node.getNextSibling(); isMergeable(cand); cand = cand.getNextSibling()) {
			last = cand;
		}
		return (CharacterData) last;
	}

	private void mergeSiblings(CharacterData first, boolean forwards) {
		if (first == null || first.getParentNode() == null) {
			return;
		}
		if (!forwards) {
			Node secondPrev = first.getPreviousSibling();
			while (isMergeable(secondPrev)) {
				// The next sibling is saved before merging because merging removes secondPrev from
				// the tree.
				Node nextSecondPrev = secondPrev.getPreviousSibling();
				mergeKeepingSecond((CharacterData) secondPrev, first);
				secondPrev = nextSecondPrev;
			}
		}
		else {
			Node secondNext = first.getNextSibling();
			while (isMergeable(secondNext)) {
				Node nextSecondNext = secondNext.getNextSibling();
				mergeKeepingFirst(first, (CharacterData) secondNext);
				secondNext = nextSecondNext;
			}
		}
	}
	
	private boolean isMergeable(Node node) {
		// text nodes are merged if they are mergeable AND inside the current cleanup scope
		return DOMToolkit.isTextOrCDATANode(node) && RangeToolkit.containsNode(scope, node);
	}

	private void mergeKeepingSecond(CharacterData first, CharacterData second) {
		ensureTextMerge();
		textMerge.setBoundaryContainerList(getBoundaryContainerList());
		textMerge.setFirstNode(first);
		textMerge.setSecondNode(second);
		textMerge.setPreserveFirst(false);
		textMerge.performEditOperation();
	}
	
	private void mergeKeepingFirst(CharacterData first, CharacterData second) {
		ensureTextMerge();
		textMerge.setBoundaryContainerList(getBoundaryContainerList());
		textMerge.setFirstNode(first);
		textMerge.setSecondNode(second);
		textMerge.setPreserveFirst(true);
		textMerge.performEditOperation();
	}

	private CharacterData findAdjacentText(Node startNode, int startOffset) {
		// The node after the boundary is preferred; the one before is used only if the following
		// node is not text.
		Node nextSibling = BoundaryPoint.getFirstNodeAfter(startNode, startOffset);
		if (DOMToolkit.isTextOrCDATANode(nextSibling)) {
			return (CharacterData) nextSibling;
		}
		Node previousSibling = BoundaryPoint.getFirstNodeBefore(startNode, startOffset);
		if (DOMToolkit.isTextOrCDATANode(previousSibling)) {
			return (CharacterData) previousSibling;
		}
		return null;
	}

	private void beginCleanup() {
	}

	private void endCleanup() {
		// Scope is valid only during a run; clearing it releases the range or block reference.
		scope = null;
	}

	private void ensureTextMerge() {
		if (textMerge == null) {
			textMerge = new TextMerge(getEditorKit());
			// merges are performed regardless of read-only restrictions
			textMerge.setIgnoreReadOnly(true);
		}
	}
	
}
