/*
 * Carries out a DOM2 Range extract, clone or delete on the nodes and text between the range's two
 * boundaries. performEditOperation reads the boundaries, creates a DocumentFragment unless
 * deleting, and then picks one of four shapes: both ends in one container, the end under the start
 * container, the start under the end container, or both ends under a common ancestor. Partly
 * selected character nodes go through a shared TextDeletion, and whole nodes go through a
 * ChildDeletion or a deep clone. On the start and end sides, shallow clones of each ancestor are
 * nested so the fragment keeps the tree shape. For extract only, adjustBoundary uses the inner
 * Adjustment to move tracked boundaries from getBoundaryContainerList into the fragment.
 */
package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractAdjustment;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.CharacterData;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Provides support for DOM2-Range operations.
 */
public class RangeOperation extends EditOperation {

	/** Type option value for the extract operation.
	 * @see #setType */
	public static final int TYPE_EXTRACT = 0;
	/** Type option value for the clone operation.
	 * @see #setType */
	public static final int TYPE_CLONE = 1;
	/** Type option value for the delete operation.
	 * @see #setType */
	public static final int TYPE_DELETE = 2;

	/** Collapse transfer option value for no data transfer.
	 * @see #setCollapseTransfer */
	public static final int TRANSFER_NONE = 0;
	/** Collapse transfer option value for data transfer in both directions.
	 * @see #setCollapseTransfer */
	public static final int TRANSFER_ALL = 1;
	/** Collapse transfer option value for data transfer in the forward direction.
	 * @see #setCollapseTransfer */
	public static final int TRANSFER_FORWARDS = 2;
	/** Collapse transfer option value for data transfer in the backward direction.
	 * @see #setCollapseTransfer */
	public static final int TRANSFER_BACKWARDS = 3;


	// ========== Constants ==========

	private static final int MODE_NONE = 0;
	/**
	 * The MODE values are passed as the replacement offset to adjustBoundary, so a moved boundary
	 * lands after that many children of the replacement node; MODE_ONE, for example, places it
	 * after the fragment's first child.
	 */
	private static final int MODE_ONE = 1;
	private static final int MODE_TWO = 2;

	/**
	 * In adjustBoundary, sameDir DIR_START or DIR_END skips a point equal to that range boundary.
	 * For otherDir, DIR_END ignores direction unless the point is the range start, DIR_BOTH
	 * ignores it unless the point is the range end, DIR_NONE always ignores it, and DIR_START
	 * makes direction count.
	 */
	private static final int DIR_NONE = 0;
	private static final int DIR_START = 1;
	private static final int DIR_END = 2;
	private static final int DIR_BOTH = 3;


	// ========== Instance Variables ==========

	private Range range;
	private int type = TYPE_EXTRACT;
	private int collapseTransfer = TRANSFER_NONE;

	/**
	 * This is replaced on every run and stays null for TYPE_DELETE, so every path that appends to
	 * it first checks the type.
	 */
	private DocumentFragment documentFragment;

	/**
	 * These helpers are created lazily and reused across calls, and every field they read is set
	 * again before each use.
	 */
	private TextDeletion textDeletion;
	private ChildDeletion childDeletion;
	private Adjustment adjustment;

	/**
	 * Cached only while performEditOperation runs; the containers are cleared in its finally
	 * block, but the offsets keep their last values.
	 */
	private Node startContainer;
	private int startOffset;
	private Node endContainer;
	private int endOffset;


	// ========== Methods ==========

	/**
	 * Constructor with no editor kit. The editor kit must be set before
	 * executing the edit operation.
	 */
	public RangeOperation() {
		this(null);
	}

	/**
	 * Constructor with editor kit.
	 * @param editorKit the editor kit controlling this operation.
	 */
	public RangeOperation(XMLEditorKit editorKit) {
		super(editorKit, "Range Operation");
	}

	/** Sets the range to operate on.
	 * @param range */
	public void setRange(Range range) {
		this.range = range;
	}

	/** Returns the range operated upon.
	 * @return the range to operate on. */
	public Range getRange() {
		return range;
	}

	/** Sets the type of operation (TYPE_EXTRACT, TYPE_CLONE, or TYPE_DELETE).*/
	public void setType(int type) {
		this.type = type;
	}

	/** Returns the type of operation. */
	public int getType() {
		return type;
	}

	/** Sets the collapse transfer option to use. */
	public void setCollapseTransfer(int direction) {
		collapseTransfer = direction;
	}

	/** Returns the collapse transfer option used. */
	public int getCollapseTransfer() {
		return collapseTransfer;
	}

	/**
	 * Helpers that already exist are updated here; helpers created later get getEditorKit() when
	 * they are built.
	 */
	public void setEditorKit(XMLEditorKit editorKit) {
		super.setEditorKit(editorKit);
		if (textDeletion != null) textDeletion.setEditorKit(editorKit);
		if (childDeletion != null) childDeletion.setEditorKit(editorKit);
	}

	/**
	 * Returns the DocumentFragment created and filled by this operation,
	 * or null if the operation has not been performed.
	 * @return the document fragment created during this operation, or null.
	 */
	public DocumentFragment getDocumentFragment() {
		return documentFragment;
	}

	public void performEditOperation() {
		// Clearing this first means an early return (null range or container) leaves
		// getDocumentFragment returning null.
		documentFragment = null;
		try {
			if (range == null) return;
			startContainer = range.getStartContainer();
			endContainer = range.getEndContainer();
			if (startContainer == null || endContainer == null) return;
			startOffset = range.getStartOffset();
			endOffset = range.getEndOffset();
			if (type != TYPE_DELETE)
				documentFragment = startContainer.getOwnerDocument().createDocumentFragment();

			// start and end are in the same container
			if (startContainer == endContainer) {
				// Offsets count characters in a character node and children otherwise, so
				// performSameContainer handles both cases.
				performSameContainer();
				return;
			}

			// Walks up from the end container, counting ancestors. If the start container is
			// found, afterEnd is its child that holds the end point.
			int parentCountEnd = 0;
			Node afterEnd = endContainer;
			Node parentEnd = afterEnd.getParentNode();
			while (parentEnd != null) {
				if (parentEnd == startContainer) {
					processStartAncestor(afterEnd);
					return;
				}
				parentCountEnd++;
				afterEnd = parentEnd;
				parentEnd = parentEnd.getParentNode();
			}

			// Same walk from the start side. Both loops must fail before the common-ancestor case
			// below applies.
			int parentCountStart = 0;
			Node afterStart = startContainer;
			Node parentStart = afterStart.getParentNode();
			while (parentStart != null) {
				if (parentStart == endContainer) {
					processEndAncestor(afterStart);
					return;
				}
				parentCountStart++;
				afterStart = parentStart;
				parentStart = parentStart.getParentNode();
			}

			// Lifts the deeper side to the same depth. For example, with 3 ancestors above the
			// start and 1 above the end, diff is 2 and beforeStart climbs two levels.
			int diff = parentCountStart - parentCountEnd;
			Node beforeStart = startContainer;
			while (diff > 0) {
				beforeStart = beforeStart.getParentNode();
				diff--;
			}
			Node beforeEnd = endContainer;
			while (diff < 0) {
				beforeEnd = beforeEnd.getParentNode();
				diff++;
			}

			parentStart = beforeStart.getParentNode();
			parentEnd = beforeEnd.getParentNode();
			// Climbs both sides in step until they share a parent, leaving beforeStart and
			// beforeEnd as siblings under the common ancestor.
			while (parentStart != parentEnd) {
				beforeStart = parentStart;
				beforeEnd = parentEnd;
				parentStart = parentStart.getParentNode();
				parentEnd = parentEnd.getParentNode();
			}

			processSiblingRange(beforeStart, beforeEnd);

		} finally {
			// Cleared even when an exception escapes, so the operation holds no references into
			// the document between calls.
			startContainer = null;
			endContainer = null;
		}
	}

	private void performSameContainer() {
		// A collapsed range selects nothing. Only extract with a transfer option does anything
		// here: it moves boundaries at the point to offset 0 of the fragment. TRANSFER_ALL moves
		// them in either direction; FORWARDS or BACKWARDS moves only boundaries whose direction
		// matches.
		if (startOffset == endOffset) {
			if (type != TYPE_EXTRACT || collapseTransfer == TRANSFER_NONE) return;
			adjustBoundary(startContainer,
			               startOffset,
			               DIR_NONE,
			               collapseTransfer == TRANSFER_ALL ? DIR_NONE : DIR_START,
			               collapseTransfer == TRANSFER_FORWARDS,
			               documentFragment,
			               MODE_NONE);
			return;
		}
		if (isCharacterNode(startContainer)) { // only for character nodes
			if (type == TYPE_CLONE) {
				// For text "abcdef" with offsets 1 and 4, the fragment receives a copy holding
				// "bcd", and the source text is left unchanged.
				documentFragment.appendChild(cloneText(startContainer, startOffset, endOffset));
				return;
			}
			ensureTextDeletion();
			textDeletion.setText((CharacterData) startContainer);
			textDeletion.setOffset(startOffset);
			// Deletes endOffset - startOffset characters. For extract, TextDeletion appends the
			// removed part to the fragment as a shallow clone of the node.
			textDeletion.setCount(endOffset - startOffset);
			if (type == TYPE_EXTRACT) {
				textDeletion.setNewParent(documentFragment);
				textDeletion.setInsertAtStart(false);
				textDeletion.setIgnoreStartDirection(false);
				textDeletion.setIgnoreEndDirection(false);
			} else {
				textDeletion.setNewParent(null);
			}
			textDeletion.setBoundaryContainerList(getBoundaryContainerList());
			textDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
			textDeletion.performEditOperation();
			// Extract and delete leave the range collapsed at its start, where the removed text
			// was.
			range.collapse(true);
		} else {
			// Here the offsets are child indices: offsets 1 and 3 process children 1 and 2.
			processNodes(startContainer.getChildNodes().item(startOffset),
			             endOffset - startOffset,
			             documentFragment);
			if (type != TYPE_CLONE) range.collapse(true);
		}
	}

	/**
	 * The start lies inside fullyContained, a child of endContainer. The start side is split off
	 * first, and then the children after fullyContained up to endOffset are processed. For
	 * example, index 2 and endOffset 5 give 5 - 2 - 1 = 2 nodes.
	 */
	private void processEndAncestor(Node fullyContained) {
		// clone and copy parents of start node
		extractStartSide(fullyContained);
		// transfer the siblings after the fully contained node
		processNodes(fullyContained.getNextSibling(),
		             endOffset - DOMToolkit.indexOf(fullyContained) - 1,
		             documentFragment);
		if (type != TYPE_CLONE) {
			// fullyContained stays in the tree and keeps only its unselected part, so the range
			// collapses to just after it.
			range.setStartAfter(fullyContained);
			range.collapse(true);
		}
	}

	/**
	 * The end lies inside fullyContained, a child of startContainer. Nodes from startOffset up to
	 * fullyContained are processed first; for example, startOffset 1 and index 4 give 3 nodes. The
	 * end side is split off after that.
	 */
	private void processStartAncestor(Node fullyContained) {
		// transfer the siblings before the fully contained node
		processNodes(startContainer.getChildNodes().item(startOffset),
		             DOMToolkit.indexOf(fullyContained) - startOffset,
		             documentFragment);
		// clone and copy parents of end node
		extractEndSide(fullyContained);
		if (type != TYPE_CLONE) {
			range.setEndBefore(fullyContained);
			range.collapse(false);
		}
	}

	/**
	 * countSiblingsUntil minus one counts the nodes strictly between the two split siblings, so
	 * adjacent siblings give 0. If beforeEnd is not found, the count is -1 and processNodes does
	 * nothing.
	 */
	private void processSiblingRange(Node beforeStart, Node beforeEnd) {
		// clone and copy parents of start node
		extractStartSide(beforeStart);
		// transfer the siblings between start node and end node
		processNodes(beforeStart.getNextSibling(),
		             countSiblingsUntil(beforeStart, beforeEnd) - 1,
		             documentFragment);
		// clone and copy parents of end node
		extractEndSide(beforeEnd);
		if (type != TYPE_CLONE) {
			range.setStartAfter(beforeStart);
			range.collapse(true);
		}
	}

	/**
	 * Splits from the start point up to beforeStart. At each level, every node after the split
	 * goes into a shallow clone, and that clone is then wrapped in a clone of the next ancestor.
	 * At beforeStart the nest is appended to the fragment.
	 */
	private void extractStartSide(Node beforeStart) {
		Node startNode;
		Node node;
		Node startNodeParent;
		Node startClone;
		if (isCharacterNode(startContainer)) { // only for character nodes
			startNodeParent = startContainer.getParentNode();
			startNode = startContainer.getNextSibling();
			startClone = cloneParentOrFragment(startContainer,
			                                   startNodeParent,
			                                   beforeStart);
			processPartialText(startContainer, true, startClone);
			// The start text node is itself the top of the split, so its tail already sits
			// directly in the fragment. Boundaries just after the text node move to fragment
			// offset 1, after that text.
			if (startContainer == beforeStart) {
				adjustBoundary(startNodeParent,
				               DOMToolkit.indexOf(startContainer) + 1,
				               DIR_NONE,
				               DIR_BOTH,
				               false,
				               documentFragment,
				               MODE_ONE);
				return;
			}
		} else {
			startNodeParent = startContainer;
			startNode = startContainer.getChildNodes().item(startOffset);
			// For delete no clone is built; processNodes never reads the parent argument in that
			// case.
			startClone = (type != TYPE_DELETE)
			    ? startContainer.cloneNode(false)
			    : null;
		}
		while (startNodeParent != null) {
			if (startNode != null) {
				int startNodeIndex = DOMToolkit.indexOf(startNode);
				// Backward-facing boundaries at the split point, other than the range start
				// itself, move to the clone's offset before nodes are added to it.
				adjustBoundary(startNodeParent,
				               startNodeIndex,
				               DIR_START,
				               DIR_START,
				               false,
				               startClone,
				               BoundaryPoint.getMaxOffset(startClone));
				// The child count is read before processNodes, which shrinks the parent during
				// extract. With 5 children and startNodeIndex 2, nodes 2 to 4 are processed (5 - 2
				// = 3).
				int maxOffset = BoundaryPoint.getMaxOffset(startNodeParent);
				processNodes(startNode,
				             maxOffset - startNodeIndex,
				             startClone);
				// Any boundary still at the old end offset, whatever its direction, moves to the
				// end of startClone.
				adjustBoundary(startNodeParent,
				               maxOffset,
				               DIR_NONE,
				               DIR_NONE,
				               true,
				               startClone,
				               BoundaryPoint.getMaxOffset(startClone));
			} else {
				adjustBoundary(startNodeParent,
				               BoundaryPoint.getMaxOffset(startNodeParent),
				               DIR_NONE,
				               DIR_END,
				               true,
				               startClone,
				               1);
			}
			// Climbing one level: the next start node is the following sibling of the node just
			// handled.
			if (startNodeParent != beforeStart) {
				startNode = startNodeParent.getNextSibling();
				startNodeParent = startNodeParent.getParentNode();
				if (type != TYPE_DELETE) {
					node = startNodeParent.cloneNode(false);
					node.appendChild(startClone);
					startClone = node;
				}
			} else {
				if (type != TYPE_DELETE) {
					// Boundaries just after beforeStart in its parent move to fragment offset 1,
					// after the nest that was just appended.
					documentFragment.appendChild(startClone);
					adjustBoundary(startNodeParent.getParentNode(),
					               DOMToolkit.indexOf(startNodeParent) + 1,
					               DIR_NONE,
					               DIR_BOTH,
					               false,
					               documentFragment,
					               MODE_ONE);
				}
				break;
			}
		}
	}

	/**
	 * Mirrors extractStartSide for the left-hand part. endNode is the last selected node at each
	 * level, beginning with child endOffset - 1 when the container is not a character node.
	 */
	private void extractEndSide(Node beforeEnd) {
		Node endNode;
		Node node;
		Node endNodeParent;
		Node endClone;
		if (isCharacterNode(endContainer)) { // only for character nodes
			endNodeParent = endContainer.getParentNode();
			endNode = endContainer.getPreviousSibling();
			endClone = cloneParentOrFragment(endContainer,
			                                  endNodeParent,
			                                  beforeEnd);
			processPartialText(endContainer, false, endClone);
			// The text node's head went straight into the fragment as its last child. Boundaries
			// just before the text node move to the position before that child.
			if (endContainer == beforeEnd) {
				adjustBoundary(endNodeParent,
				               DOMToolkit.indexOf(endContainer),
				               DIR_NONE,
				               DIR_END,
				               true,
				               documentFragment,
				               BoundaryPoint.getMaxOffset(documentFragment) - 1);
				return;
			}
		} else {
			endNodeParent = endContainer;
			endNode = endContainer.getChildNodes().item(endOffset - 1);
			endClone = (type != TYPE_DELETE)
			    ? endContainer.cloneNode(false)
			    : null;
		}
		while (endNodeParent != null) {
			if (endNode != null) {
				adjustBoundary(endNodeParent,
				               0,
				               DIR_NONE,
				               DIR_NONE,
				               false,
				               endClone,
				               0);
				// The clone's current first child (the nested clone or text from below) is
				// detached so this level's earlier siblings can be appended ahead of it. This
				// keeps document order, and the boundary offset below is measured without it.
				Node kept = (endClone != null) ? endClone.getFirstChild() : null;
				if (kept != null) endClone.removeChild(kept);
				// Processes the first indexOf(endNode) + 1 children, that is, every sibling up to
				// and including endNode.
				processNodes(endNodeParent.getFirstChild(),
				             DOMToolkit.indexOf(endNode) + 1,
				             endClone);
				// Forward-facing boundaries now at offset 0, other than the range end, move to the
				// end of the nodes just placed in endClone.
				adjustBoundary(endNodeParent,
				               0,
				               DIR_END,
				               DIR_START,
				               true,
				               endClone,
				               BoundaryPoint.getMaxOffset(endClone));
				if (kept != null) endClone.appendChild(kept);
			} else {
				adjustBoundary(endNodeParent,
				               0,
				               DIR_NONE,
				               DIR_BOTH,
				               false,
				               endClone,
				               0);
			}
			// Climbing one level: the next end node is the preceding sibling of the node just
			// handled.
			if (endNodeParent != beforeEnd) {
				endNode = endNodeParent.getPreviousSibling();
				endNodeParent = endNodeParent.getParentNode();
				if (type != TYPE_DELETE) {
					node = endNodeParent.cloneNode(false);
					node.appendChild(endClone);
					endClone = node;
				}
			} else {
				if (type != TYPE_DELETE) {
					// Boundaries just before beforeEnd move to the position before the fragment's
					// last child, the nest that was just appended.
					documentFragment.appendChild(endClone);
					adjustBoundary(endNodeParent.getParentNode(),
					               DOMToolkit.indexOf(endNodeParent),
					               DIR_NONE,
					               DIR_END,
					               true,
					               documentFragment,
					               BoundaryPoint.getMaxOffset(documentFragment) - 1);
				}
				break;
			}
		}
	}

	/**
	 * The next sibling is read before each step because extract and delete detach childNode. count
	 * must not exceed the siblings remaining from childNode; a count of zero or less does nothing.
	 */
	private void processNodes(Node childNode, int count, Node parentNode) {
		Node nextNode;
		while (count > 0) {
			nextNode = childNode.getNextSibling();
			switch (type) {
				case TYPE_CLONE:
					parentNode.appendChild(childNode.cloneNode(true));
					break;
				case TYPE_EXTRACT:
					extractFullySelected(childNode, parentNode, false);
					break;
				case TYPE_DELETE:
					deleteFullySelected(childNode);
					break;
			}
			childNode = nextNode;
			count--;
		}
	}

	/**
	 * ChildDeletion moves the whole child into the given parent and updates tracked boundaries,
	 * honouring the read-only setting.
	 */
	protected void extractFullySelected(Node child,
	                                    Node parent,
	                                    boolean insertAtStart) {
		ensureChildDeletion();
		childDeletion.setNode(child);
		childDeletion.setNewParent(parent);
		childDeletion.setInsertAtStart(insertAtStart);
		childDeletion.setBoundaryContainerList(getBoundaryContainerList());
		childDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
		childDeletion.performEditOperation();
	}

	/**
	 * A null new parent makes ChildDeletion remove the child without keeping it.
	 */
	protected void deleteFullySelected(Node child) {
		ensureChildDeletion();
		childDeletion.setNode(child);
		childDeletion.setNewParent(null);
		childDeletion.setBoundaryContainerList(getBoundaryContainerList());
		childDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
		childDeletion.performEditOperation();
	}

	/**
	 * Removes the selected part of a partly selected character node: from startOffset to the end
	 * at the start side, or from 0 to endOffset at the end side. Clone copies that part and leaves
	 * the text as it is.
	 */
	private void processPartialText(Node charNode,
	                                boolean atStart,
	                                Node charClone) {
		// The start side copies from startOffset to the end of the text, and the end side copies
		// from 0 to endOffset; for "hello" with startOffset 2, the copy holds "llo".
		if (type == TYPE_CLONE) {
			String value = charNode.getNodeValue();
			charClone.appendChild(cloneText(charNode,
			                                atStart ? startOffset : 0,
			                                atStart ? value.length() : endOffset));
			return;
		}
		ensureTextDeletion();
		textDeletion.setText((CharacterData) charNode);
		// The start side deletes up to the end of the text, so boundaries at that end move into
		// the extraction whatever their direction; the end side does the same for boundaries at
		// offset 0.
		textDeletion.setIgnoreStartDirection(!atStart);
		textDeletion.setIgnoreEndDirection(atStart);
		if (atStart) {
			textDeletion.setOffset(startOffset);
			// With length 5 and startOffset 2, this deletes 3 characters.
			textDeletion.setCount(charNode.getNodeValue().length() -
			                      startOffset);
		} else {
			textDeletion.setOffset(0);
			textDeletion.setCount(endOffset);
		}
		if (type == TYPE_EXTRACT) {
			textDeletion.setNewParent(charClone);
			// On the start side the text is inserted first in the clone, so siblings appended
			// later follow it in document order.
			textDeletion.setInsertAtStart(atStart);
		} else textDeletion.setNewParent(null);
		textDeletion.setBoundaryContainerList(getBoundaryContainerList());
		textDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
		textDeletion.performEditOperation();
	}

	private Node cloneParentOrFragment(Node textNode,
	                                   Node textNodeParent,
	                                   Node textNodeBoundary) {
		// When the text node is the topmost split node, its part goes directly into the fragment.
		// Otherwise it goes into a shallow clone of its parent, and for delete it goes nowhere
		// (null).
		if (textNode == textNodeBoundary)
			return documentFragment;
		if (type != TYPE_DELETE)
			return textNodeParent.cloneNode(false);
		return null;
	}

	private void adjustBoundary(Node container,
	                            int offset,
	                            int sameDir,
	                            int otherDir,
	                            boolean forwards,
	                            Node repl,
	                            int replAdjust) {
		// Only extract moves boundaries; clone leaves the document unchanged, and delete has no
		// fragment to move them into.
		if (type == TYPE_EXTRACT) {
			switch (sameDir) {
				case DIR_START:
					if (container == startContainer &&
					    offset == startOffset)
						return;
					break;
				case DIR_END:
					if (container == endContainer &&
					    offset == endOffset)
						return;
					break;
			}
			boolean ignoreDir;
			if (otherDir == DIR_END) {
				ignoreDir = (container != startContainer ||
				             offset != startOffset);
			} else if (otherDir == DIR_BOTH) {
				ignoreDir = (container != endContainer ||
				             offset != endOffset);
			} else {
				ignoreDir = (otherDir == DIR_NONE);
			}
			ensureAdjustment();
			adjustment.container = container;
			adjustment.offset = offset;
			adjustment.ignoreDirection = ignoreDir;
			adjustment.forwards = forwards;
			adjustment.replacementNode = repl;
			adjustment.replacementOffset = replAdjust;
			// Each boundary in the list is tested against the settings stored in adjustment and
			// moved if it matches.
			adjustment.check(getBoundaryContainerList());
		}
	}

	/**
	 * These node types hold character data, so range offsets inside them count characters, not
	 * children.
	 */
	private boolean isCharacterNode(Node node) {
		switch (node.getNodeType()) {
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
			case Node.PROCESSING_INSTRUCTION_NODE:
			case Node.COMMENT_NODE:
				return true;
		}
		return false;
	}

	private Node cloneText(Node charNode, int from, int to) {
		// A shallow clone keeps the node's type, and its value is then cut to the range from..to,
		// which must lie within the text.
		Node clone = charNode.cloneNode(false);
		clone.setNodeValue(charNode.getNodeValue().substring(from, to));
		return clone;
	}

	/**
	 * Returns how many steps apart the two siblings are: 1 for adjacent siblings, and 0 if
	 * beforeEnd is not reached.
	 */
	private int countSiblingsUntil(Node startNode, Node beforeEnd) {
		int count = 0;
		while (startNode != null) {
			if (startNode == beforeEnd) return count;
			startNode = startNode.getNextSibling();
			count++;
		}
		return 0;
	}

	/**
	 * Built with the editor kit current at first use; setEditorKit keeps it in step after that.
	 */
	private final void ensureTextDeletion() {
		if (textDeletion == null)
			textDeletion = new TextDeletion(getEditorKit());
	}

	private final void ensureChildDeletion() {
		if (childDeletion == null)
			childDeletion = new ChildDeletion(getEditorKit());
	}

	private final void ensureAdjustment() {
		if (adjustment == null)
			adjustment = new Adjustment();
	}

	/**
	 * A helper class that maintains a position and orientation value.
	 */
	final class Adjustment extends AbstractAdjustment {
		Node container;
		int offset;
		boolean ignoreDirection;
		boolean forwards;
		Node replacementNode;
		int replacementOffset;

		/**
		 * A boundary matches when its container and offset are equal to the stored ones and its
		 * direction either is ignored or equals forwards. A match is moved to replacementNode at
		 * replacementOffset.
		 */
		protected void adjust() {
			if (getContainer() == container && getOffset() == offset &&
			    (ignoreDirection || isForwards() == forwards)) {
				setValues(replacementNode, replacementOffset);
			}
		}
	}

}
