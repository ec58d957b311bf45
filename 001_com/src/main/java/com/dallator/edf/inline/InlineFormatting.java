/*
 * Applies an inline format to, or removes it from, the part of a block that a DOM range covers.
 * Formats can be elements or inline styles. The caller sets the block, range, format and type,
 * then calls performEditOperation. That method shrinks the range, locks the block, chooses apply,
 * surround or remove from the format's state and the type, records a change when the tree was
 * edited, and clears its per-run state in a finally block. The actual tree edits go to small DOM
 * operations (text split, path split, node strip, isolation, cutting, injection, renaming) and to
 * two cleanup operations. Each is created on first use, and all of them share one list of tracked
 * boundary containers, so the range and the fragments stay valid while nodes move.
 */
package com.dallator.edf.inline;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.edf.EditableElementConfig;
import com.dallator.edf.MarkupLanguageConfig;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFragment;
import com.dallator.edf.changes.ChangeInsertion;
import com.dallator.edf.changes.Recorder;
import com.dallator.edf.dom.NodeCutting;
import com.dallator.edf.dom.NodeInjection;
import com.dallator.edf.dom.NodeRenaming;
import com.dallator.edf.dom.NodeStrip;
import com.dallator.edf.dom.PathIsolation;
import com.dallator.edf.dom.PathSplit;
import com.dallator.edf.dom.TextSplit;
import com.dallator.edf.editop.AbstractFormatting;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatTransition;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import com.dallator.w3c.dom.css.CSSValue;
import org.w3c.dom.ranges.Range;

/**
 * The InlineFormatting class is responsible for the application
 * and removal of inline formattings. Both formats represented by
 * elements and inline css styles are processed.
 * <p>
 * This operation supports three different modes of operation:
 * <ul>
 * <li>Applying a formatting to the current fragments of a range.
 * <li>Applying a formatting by surrounding an existing selection.
 * <li>Removing a formatting from the fragments of a range.
 * </ul>
 * <p>
 * If a format does not define a node name, the default inline element
 * of the editor's <code>MarkupLanguageConfig</code> is used.
 * <p>
 * Format Application:<br>
 * During format application it will not be allowed to apply a format
 * on a fragment that has already a mathing format applied.
 * <p>
 * Format Removal:<br>
 * The processing consists of scanning the fragments of the selection
 * and removing the format from each fragment. The rules of the inline
 * formatting rule list are applied to each fragment as well.
 */
public class InlineFormatting extends AbstractFormatting {
	/**
	 * Auto mode handles each collected fragment on its own: it wraps the fragment or adds the
	 * format to a suitable ancestor.
	 */
	public static final int TYPE_AUTO = 0;
	/**
	 * Surround mode tries to cover the whole selection with a single formatted element.
	 */
	public static final int TYPE_SURROUND = 1;

	public static final int TYPE_DEFAULT_VALUE = TYPE_AUTO;

	/**
	 * The block whose inline content is edited; performEditOperation does nothing while it is
	 * null.
	 */
	private Block block;
	/**
	 * The caller's range. It is shrunk in place and is also tracked, so the sub-operations adjust
	 * its boundaries as they split and move nodes.
	 */
	private Range range;
	private int type = TYPE_AUTO;
	/**
	 * Set by every branch that changes the tree. hasBeenPerformed reads it, and it decides whether
	 * a change is recorded.
	 */
	private boolean performed;
	/**
	 * Per-run copies of the kit, toolkit and block container node. clearState resets them to null
	 * after each run.
	 */
	private XMLEditorKit activeKit;
	private InlineToolkit inlineToolkit;
	private Node blockContainerNode;
	/**
	 * Wraps the range for boundary queries. The same object is reused across runs and is
	 * re-pointed at the range at the start of each run.
	 */
	private BoundaryContainer rangeContainer = new BoundaryContainer();
	// boundary containers kept up to date by the sub-operations
	private ArrayList trackedContainers;
	/**
	 * Fragments collected for the current run. They are cleared when the run ends.
	 */
	private ArrayList fragments = new ArrayList();
	/**
	 * Scratch list of high-cohesion nodes, innermost first. It stays null until the first such
	 * node is found.
	 */
	private ArrayList cohesionAncestors;
	/**
	 * The sub-operations below are created on demand by the ensure methods, using the kit that is
	 * active at creation time. setEditorKit passes later kits on to them.
	 */
	private InlineElementCleanup inlineElementCleanup;
	private TextCleanup textCleanup;
	private PathIsolation pathIsolation;
	private NodeCutting nodeCutting;
	private TextSplit textSplit;
	private PathSplit pathSplit;
	private NodeRenaming nodeRenaming;
	private NodeInjection nodeInjection;
	private NodeStrip nodeStrip;
	private ChangeInsertion changeInsertion;

	public InlineFormatting() {
		// The kit may be null here and supplied later through setEditorKit.
		this(null);
	}

	public InlineFormatting(final XMLEditorKit editorKit) {
		super(editorKit, "Inline Formatting");
	}

	public void setBlock(final Block block) {
		this.block = block;
	}

	public Block getBlock() {
		return block;
	}

	public void setRange(final Range range) {
		this.range = range;
	}

	public Range getRange() {
		return range;
	}

	public void setBlockAndRange(final BlockFragment blockFragment) {
		// A null fragment leaves both the block and the range unchanged.
		if (blockFragment != null) {
			setBlock(blockFragment.getBlock());
			setRange(blockFragment.getFragment());
		}
	}

	/**
	 * The type of the formatting operation to be performed. Possible
	 * values are defined as integer constants in this class.
	 * 
	 * @param type		The type of the formatting operation.
	 */
	public void setType(final int type) {
		// With any value other than the two constants, a valid format causes no edit and the
		// performed flag stays false.
		this.type = type;
	}

	/**
	 * Get the type of the formatting operation to be performed.
	 * 
	 * @return			The formatting operation type.
	 */
	public int getType() {
		return type;
	}

	public void setEditorKit(final XMLEditorKit editorKit) {
		// Only sub-operations that already exist are updated. Ones created later receive the kit
		// that is active at that time.
		super.setEditorKit(editorKit);
		if (inlineElementCleanup != null) {
			inlineElementCleanup.setEditorKit(editorKit);
		}
		if (textCleanup != null) {
			textCleanup.setEditorKit(editorKit);
		}
		if (pathIsolation != null) {
			pathIsolation.setEditorKit(editorKit);
		}
		if (nodeCutting != null) {
			nodeCutting.setEditorKit(editorKit);
		}
		if (textSplit != null) {
			textSplit.setEditorKit(editorKit);
		}
		if (pathSplit != null) {
			pathSplit.setEditorKit(editorKit);
		}
		if (nodeRenaming != null) {
			nodeRenaming.setEditorKit(editorKit);
		}
		if (nodeInjection != null) {
			nodeInjection.setEditorKit(editorKit);
		}
		if (nodeStrip != null) {
			nodeStrip.setEditorKit(editorKit);
		}
		if (changeInsertion != null) {
			changeInsertion.setEditorKit(editorKit);
		}
	}

	/**
	 * Check whether a change occured during the last edit operation. This
	 * function is only valid after <code>performEditOperation()</code>
	 * has been called.
	 *
	 * @return		true if something was changed, else false.
	 */
	public boolean hasBeenPerformed() {
		return performed;
	}

	public void performEditOperation() {
		// The flag is reset first, so that a run which edits nothing reports false even if an
		// earlier run succeeded.
		resetPerformed();
		try {
			final Format format = getFormat();
			if (block != null && range != null && format != null && block.hasInlineContent()) {
				activeKit = getEditorKit();
				inlineToolkit = getInlineToolkit();
				blockContainerNode = block.getBlockContainer();
				rangeContainer.setRange(range);
				inlineToolkit.isLineBreakNBSP(block, rangeContainer);
				// The range is shrunk in place before any fragments are collected, so the
				// fragments reflect the tightened boundaries.
				inlineToolkit.minimizeRange(range, block, true, true);
				// This must follow the re-pointing of rangeContainer, because both the range and
				// its container are added to the tracked list here.
				initBoundaryLists();
				// The block is locked for the duration of the edits and unlocked only after the
				// change has been recorded.
				block.lock(false);
				// A valid format is applied, and an empty format is removed. A format that is
				// neither leaves the tree unchanged.
				if (format.isValid()) {
					if (type == TYPE_AUTO) {
						applyToFragments(format);
					} else if (type == TYPE_SURROUND) {
						insertFormatAtRange(format);
					}
				} else if (format.isEmpty()) {
					// The whole block serves as the cleanup range in plain removal, whereas
					// surround mode passes the range container.
					removeFormatFromFragments(format, block);
				}
				if (performed) {
					recordChange();
				}
				block.unlock();
			}
		} finally {
			// Runs even if an edit throws. It drops the per-run references and empties the shared
			// lists so nothing carries over into the next run.
			clearState();
		}
	}

	private void applyToFragments(final Format format) {
		// Collects the fragments, drops those restricted against formatting unless read-only is
		// ignored, locks the rest, then formats each one.
		inlineToolkit.collectFragments(block, rangeContainer, fragments, true);
		if (!getIgnoreReadOnly()) {
			inlineToolkit.removeRestrictedFragments(fragments, RestrictionSet.NO_FORMATTING);
		}
		activeKit.lockElements(fragments);
		applyToEachFragment(format);
	}

	private void applyToEachFragment(final Format format) {
		// Only text or CDATA fragments and single-node fragments are processed. Fragments of any
		// other kind are skipped.
		int size = fragments.size();
		for (int i = 0; i < size; i++) {
			final BoundaryContainer fragment = (BoundaryContainer) fragments.get(i);
			if (fragment.isTextOrCDATAFragment()) {
				formatTextFragment(fragment, format);
			} else if (fragment.isSingleNodeFragment()) {
				formatElementFragment(fragment, format);
			}
		}
	}

	private void formatTextFragment(final BoundaryContainer fragment, final Format format) {
		final CharacterData textNode = fragment.getTextOrCDATAFragmentNode();
		if (textNode != null) {
			final int length = textNode.getData().length();
			final int startOffset = fragment.getStartOffset();
			final int endOffset = fragment.getEndOffset();
			// Skips empty or out-of-range fragments, such as start equal to end, or a start at or
			// past the text length. Example: text "hello world" with fragment 6..11 passes, and
			// splitText returns the new node "world".
			if (startOffset < endOffset && startOffset < length && endOffset > 0) {
				// Text already under an ancestor carrying this format is left alone, and the
				// performed flag is not set.
				if (!isInsideFormatted(textNode, format)) {
					final Node node = splitText(textNode, startOffset, endOffset, length);
					formatNode(node, format);
					performed = true;
				}
			}
		}
	}

	private void formatElementFragment(final BoundaryContainer fragment, final Format format) {
		final Node node = fragment.getSingleNodeFragmentNode();
		if (node != null) {
			if (!isInsideFormatted(node, format)) {
				formatNode(node, format);
				performed = true;
			}
		}
	}

	private void formatNode(final Node node, final Format format) {
		// The search starts at the parent. Because node names are checked, an ancestor with the
		// format's element name also matches even if its attributes differ.
		Node ancestorElement = findFormattedAncestor(node, format, true, true);
		if (ancestorElement != null) {
			////////////////////////////////////////////////////////////////////////////////////
			// The ancestor element may not be completely inside the inline range.
			// Split the ancestor element path to create a new element comprising only the range fragment.
			////////////////////////////////////////////////////////////////////////////////
			ancestorElement = isolateFormatAncestor(node, ancestorElement, format);
			// If the descriptor uses node names and the isolated ancestor already counts as the
			// same format, it is renamed to the element name. Later steps must use the renamed
			// node that NodeRenaming returns.
			if (format.getFormatDescriptor().usesNodeName() && format.isSameFormat(ancestorElement)) {
				// we need to rename the node.
				ensureNodeRenaming();
				nodeRenaming.setNode(ancestorElement);
				nodeRenaming.setNodeName(getElementName(format));
				nodeRenaming.performEditOperation();
				ancestorElement = nodeRenaming.getRenamedNode();
			}
			// The format's attributes or style are added to the ancestor, then element cleanup
			// runs on it and text cleanup runs on the formatted node.
			format.addFormat(ancestorElement);
			cleanupAfterRemoval(ancestorElement, node, block);
		} else {
			String elementName;
			elementName = getElementName(format);
			// decide whether to change an existing or to surround the node
			if (format.getFormatDescriptor().usesAttributesOnly()) {
				final Node foundNode = findAncestorNamed(node, elementName);
				if (foundNode != null) {
					// Apply style to ancestor with same node name
					format.addFormat(foundNode);
					cleanupAfterRemoval(foundNode, node, block);
				} else {
					// Surround node with inserted element containing style
					wrapNodeInElement(node, format, elementName);
				}
			} else {
				wrapNodeInElement(node, format, elementName);
			}
		}
	}

	/**
	 * Surround mode. If every fragment shares one formatted ancestor, the format is set on that
	 * node. Otherwise the format is stripped from the fragments and the span between the split
	 * boundaries is wrapped in one new element.
	 */
	private void insertFormatAtRange(final Format format) {
		// if all fragments share one formatted ancestor, the format is set on this node
		inlineToolkit.collectFragments(block, rangeContainer, fragments, true);
		// Nothing to format: the method returns with the performed flag still false.
		if (fragments.isEmpty()) {
			return;
		}
		if (!getIgnoreReadOnly()) {
			// Unlike auto mode, which drops restricted fragments, here a single restricted
			// fragment cancels the whole operation.
			if (inlineToolkit.containsRestrictedFragment(block, fragments, RestrictionSet.NO_FORMATTING)) {
				return;
			}
		}
		activeKit.lockElements(fragments);
		// A shared ancestor is reused when it only matches by name. If it already has exactly this
		// format, it is reused only when no inline editable content lies between its start and the
		// range start, or between the range end and its end.
		final Node commonNode = findCommonFormattedNode(format);
		if (commonNode != null && (!format.isSameFormat(commonNode) || (
				!hasInlineBoundaryNeighbor(commonNode, rangeContainer.getStartBoundaryPoint(), true) &&
				!hasInlineBoundaryNeighbor(commonNode, rangeContainer.getEndBoundaryPoint(), false)))) {
			format.addFormat(commonNode);
			cleanupAfterRemoval(commonNode, null, block);
			performed = true;
			return;
		}
		///////////////////////////////////
		// 1. Remove format from fragments
		removeFormatFromEachFragment(format, true, rangeContainer);
		///////////////////////////////////
		// 2. isolate the range beginning and end boundary (path split, node strip)
		// below the common ancestor element, then move the nodes between
		// the split points into a new element carrying the format
		///////////////////////////////////
		final Node commonAncestor = commonAncestorElement();
		// Both boundaries are split up to the common ancestor element, so that they become offsets
		// between that element's children.
		final BoundaryPoint startPoint = splitAtBoundary(rangeContainer.getStartBoundaryPoint(), true, commonAncestor);
		final BoundaryPoint endPoint = splitAtBoundary(rangeContainer.getEndBoundaryPoint(), false, commonAncestor);
		if (startPoint != null && endPoint != null) {
			final Node startContainer = startPoint.getContainer();
			final Node endContainer = endPoint.getContainer();
			// A wrapper is injected only when both split points land in the common ancestor with
			// start before end. Otherwise nothing is wrapped, but the earlier removal may still
			// have changed the tree.
			if (startContainer == commonAncestor && startContainer == endContainer &&
					startPoint.getOffset() < endPoint.getOffset()) {
				// wrap the nodes between the split points into a new element
				ensureNodeInjection();
				nodeInjection.setParent(commonAncestor);
				// The children from the first node after the start point through the last node
				// before the end point are moved into the new element.
				nodeInjection.setStartChild(BoundaryPoint.getFirstNodeAfter(startPoint));
				nodeInjection.setEndChild(BoundaryPoint.getFirstNodeBefore(endPoint));
				final Document document = commonAncestor.getOwnerDocument();
				final Element element = document.createElement(getElementName(format));
				format.addFormat(element);
				nodeInjection.setNewParent(element);
				nodeInjection.performEditOperation();
			}
		}
		// Set whether or not the wrapper was injected.
		performed = true;
	}

	/**
	 * Returns the shared formatted ancestor only if every fragment has one and it is the same
	 * node. A fragment with no match, or with a different one, yields null. Here the fragment's
	 * parent node itself can match.
	 */
	private Node findCommonFormattedNode(final Format format) {
		final int size = fragments.size();
		Node foundAncestor = null;
		for (int i = 0; i < size; i++) {
			final Node fragmentNode = inlineToolkit.getFragmentParentNode((BoundaryContainer) fragments.get(i));
			final Node ancestor = findFormattedAncestor(fragmentNode, format, true, false);
			if (ancestor == null) {
				return null;
			}
			if (foundAncestor == null) {
				foundAncestor = ancestor;
			} else if (ancestor != foundAncestor) {
				return null;
			}
		}
		return foundAncestor;
	}

	/**
	 * Looks backwards from the position to offset 0 of the node, or forwards to the node's maximum
	 * offset, for an inline-only editable element. It returns false for a null node or position.
	 */
	private boolean hasInlineBoundaryNeighbor(
			final Node node, final BoundaryPoint position, final boolean backwards) {
		if (node == null || position == null) {
			return false;
		}
		if (backwards) {
			return activeKit.getEditableElementIterator().previous(
					position.getContainer(), position.getOffset(),
					EditableElementConfig.INLINE_ONLY, null, node, 0) != null;
		}
		return activeKit.getEditableElementIterator().next(
				position.getContainer(), position.getOffset(),
				EditableElementConfig.INLINE_ONLY, null, node, BoundaryPoint.getMaxOffset(node)) != null;
	}

	private Node commonAncestorElement() {
		Node commonAncestor = rangeContainer.getCommonAncestorContainer();
		// A text or CDATA container is replaced by its parent, because the splits and the
		// injection work on element children.
		if (DOMToolkit.isTextOrCDATANode(commonAncestor)) {
			commonAncestor = commonAncestor.getParentNode();
		}
		return commonAncestor;
	}

	/**
	 * Handles each high-cohesion node between the point's container and the ancestor, innermost
	 * first. For each one it splits the path up to that node, then strips it at the resulting
	 * boundary, and the next step continues from the new position. A last path split reaches the
	 * ancestor. Any null boundary stops the process and returns null.
	 */
	private BoundaryPoint splitAtBoundary(final BoundaryPoint point, final boolean insertAfter, final Node ancestor) {
		// collect all high-cohesion nodes between the point and the ancestor
		collectCohesionAncestors(point.getContainer(), ancestor);
		BoundaryPoint splitPosition = point;
		if (cohesionAncestors != null && !cohesionAncestors.isEmpty()) {
			///////////////////////////////////////////////////
			// obtain a boundary point for the ancestor-node
			///////////////////////////////////////////////////
			final int size = cohesionAncestors.size();
			for (int i = 0; i < size; i++) {
				final Node currentAncestor = (Node) cohesionAncestors.get(i);
				// path split
				ensurePathSplit();
				pathSplit.setAncestor(currentAncestor);
				pathSplit.setPosition(splitPosition);
				pathSplit.setInsertAfter(insertAfter);
				pathSplit.performEditOperation();
				BoundaryPoint secondPosition = pathSplit.getSplitBoundary();
				if (secondPosition == null) {
					return null;
				}
				// node strip
				ensureNodeStrip();
				nodeStrip.setPosition(secondPosition);
				nodeStrip.setInsertAfter(insertAfter);
				nodeStrip.performEditOperation();
				secondPosition = nodeStrip.getSplitBoundary();
				if (secondPosition == null) {
					return null;
				}
				splitPosition = secondPosition;
			}
		}
		ensurePathSplit();
		pathSplit.setAncestor(ancestor);
		pathSplit.setPosition(splitPosition);
		pathSplit.setInsertAfter(insertAfter);
		pathSplit.performEditOperation();
		return pathSplit.getSplitBoundary();
	}

	private void removeFormatFromFragments(final Format format, final BoundaryContainer cleanupRange) {
		// Plain removal. Restricted fragments are dropped rather than cancelling the operation.
		inlineToolkit.collectFragments(block, rangeContainer, fragments, true);
		if (!getIgnoreReadOnly()) {
			inlineToolkit.removeRestrictedFragments(fragments, RestrictionSet.NO_FORMATTING);
		}
		activeKit.lockElements(fragments);
		removeFormatFromEachFragment(format, false, cleanupRange);
	}
	
	private void removeFormatFromEachFragment(
			final Format format, final boolean removeFragment, final BoundaryContainer cleanupRange) {
		final int size = fragments.size();
		for (int i = 0; i < size; i++) {
			final BoundaryContainer fragment = (BoundaryContainer) fragments.get(i);
			// Each fragment is tracked while it is processed, so the splits and cuts it causes
			// keep its offsets valid. It is untracked afterwards.
			trackedContainers.add(fragment);
			// The fragment's current format is read before removal, so that format transitions in
			// the rules compare the state before and after.
			final Format targetFormat = inlineToolkit.getFormatForBlockFragment(fragment, block, format.getFormatDescriptor());
			removeFormatFromFragment(fragment, format, removeFragment, cleanupRange);
			applyFormattingRules(fragment, targetFormat, format, removeFragment, cleanupRange);
			SystemToolkit.removeObject(trackedContainers, fragment);
		}
	}

	private void removeFormatFromFragment(
			final BoundaryContainer fragment, final Format format,
			final boolean removeFragment, final BoundaryContainer cleanupRange) {
		if (fragment.isTextOrCDATAFragment()) {
			removeFormatFromText(fragment, format, removeFragment, cleanupRange);
		} else if (fragment.isSingleNodeFragment()) {
			removeFormatFromElement(fragment, format, removeFragment, cleanupRange);
		}
	}

	private void removeFormatFromText(
			final BoundaryContainer fragment, final Format format,
			final boolean removeFragment, final BoundaryContainer cleanupRange) {
		// Each pass removes the nearest matching ancestor, so two nested matching elements take
		// two passes. The node and offsets are re-read because the edits update the tracked
		// fragment. Meeting the same element again ends the loop.
		Node lastRemoved = null;
		while (true) {
			final CharacterData textNode = fragment.getTextOrCDATAFragmentNode();
			if (textNode == null) {
				break;
			}
			final int length = textNode.getData().length();
			final int startOffset = fragment.getStartOffset();
			final int endOffset = fragment.getEndOffset();
			if (startOffset >= endOffset || startOffset >= length || endOffset <= 0) {
				break;
			}
			// removeFragment doubles as the name check: in surround mode an element with the
			// format's name matches too, while plain removal needs the same format.
			final Node removalElement = findFormattedAncestor(textNode, format, removeFragment, true);
			if (removalElement != null && removalElement != lastRemoved) {
				performed = true;
				lastRemoved = removalElement;
				final Node node = splitText(textNode, startOffset, endOffset, length);
				removeFormatFromNode(node, removalElement, format, removeFragment, cleanupRange);
			} else {
				break;
			}
		}
	}

	private void removeFormatFromElement(
			final BoundaryContainer fragment, final Format format,
			final boolean removeFragment, final BoundaryContainer cleanupRange) {
		// Same loop as for text, but without the offset checks or the text split.
		Node lastRemoved = null;
		while (true) {
			final Node node = fragment.getSingleNodeFragmentNode();
			if (node == null) {
				break;
			}
			final Node removalElement = findFormattedAncestor(node, format, removeFragment, true);
			if (removalElement != null && removalElement != lastRemoved) {
				performed = true;
				lastRemoved = removalElement;
				removeFormatFromNode(node, removalElement, format, removeFragment, cleanupRange);
			} else {
				break;
			}
		}
	}

	private void removeFormatFromNode(
			final Node node, final Node removalElement, final Format format,
			final boolean removeFragment, final BoundaryContainer cleanupRange) {
		/////////////////////////////////////
		// The removal element may not be completely inside the inline range.
		// So isolate the part of the old element comprising only the range fragment
		// and remove the format from it.
		/////////////////////////////////////
		final Node removalNode = isolateFormatAncestor(node, removalElement, format);
		// The isolated copy, not the original ancestor, loses the format, so the parts of the
		// element outside the range keep it.
		format.removeFormat(removalNode);
		// The whole element is cut when the fragment is being removed, when no attributes remain,
		// or when the format is expressed by the node name alone. Otherwise the element stays with
		// its remaining attributes.
		if (removeFragment || !removalNode.hasAttributes() || format.getFormatDescriptor().usesNodeNameOnly()) {
			// remove the complete node
			final Node cleanupAncestor = getAdjacentSibling(removalNode);
			ensureNodeCutting();
			nodeCutting.setNode(removalNode);
			nodeCutting.performEditOperation();
			cleanupAfterRemoval(cleanupAncestor, node, cleanupRange);
		} else {
			cleanupAfterRemoval(removalNode, node, cleanupRange);
		}
	}

	private CharacterData splitText(
			final CharacterData textNode, final int startOffset, final int endOffset, final int length) {
		/////////////////////////////////////////////////////
		// split off the range portions of the text node
		// and return the node holding the range text
		/////////////////////////////////////////////////////
		if (startOffset > 0 && endOffset < length) {
			// split two times
			ensureTextSplit();
			textSplit.setPosition(textNode, endOffset);
			textSplit.performEditOperation();
			textSplit.setPosition(textNode, startOffset);
			textSplit.performEditOperation();
			return textSplit.getNewNode();
		} else if (startOffset > 0) {
			// split at start of range
			ensureTextSplit();
			textSplit.setPosition(textNode, startOffset);
			textSplit.performEditOperation();
			return textSplit.getNewNode();
		} else if (endOffset < length) {
			// split at end of range
			ensureTextSplit();
			// Only the tail is split off, so the original node keeps characters 0 to end and is
			// itself the range portion.
			textSplit.setPosition(textNode, endOffset);
			textSplit.performEditOperation();
			return textNode;
		} else {
			// all text is contained in node
			return textNode;
		}
	}

	/**
	 * Uses isFormatted, a looser test than isSameFormat, walking from the parent up to the block
	 * container. A match counts only if it really lies under the block container.
	 */
	private boolean isInsideFormatted(final Node node, final Format format) {
		if (node == null) {
			return false;
		}
		Node ancestor = node.getParentNode();
		while (ancestor != null && ancestor != blockContainerNode) {
			if (format.isFormatted(ancestor)) {
				return DOMToolkit.hasAncestorNode(ancestor, blockContainerNode);
			}
			ancestor = ancestor.getParentNode();
		}
		return false;
	}
	
	/**
	 * With ignoreNodeItself false, the node itself is tested first. With checkNodeName true, a
	 * case-insensitive match on the local name also counts.
	 */
	private Node findFormattedAncestor(
			final Node node, final Format format, final boolean checkNodeName, final boolean ignoreNodeItself) {
		if (node == null) {
			return null;
		}
		Node ancestor = ignoreNodeItself ? node.getParentNode() : node;
		String nodeName = null;
		if (checkNodeName) {
			nodeName = format.getNodeName();
		}
		while (ancestor != null && ancestor != blockContainerNode) {
			if (format.isSameFormat(ancestor) || (
					nodeName != null && ancestor.getLocalName().equalsIgnoreCase(nodeName))) {
				// check that this node actually belongs to the edited document
				return DOMToolkit.hasAncestorNode(ancestor, blockContainerNode) ? ancestor : null;
			}
			ancestor = ancestor.getParentNode();
		}
		return null;
	}

	private void cleanupAfterRemoval(
			final Node newNode, final Node oldNode, final BoundaryContainer cleanupRange) {
		// Element cleanup runs on the new node when it is an element. Text cleanup runs on the old
		// node when it is text or CDATA. A null argument skips that half.
		if (DOMToolkit.isElementNode(newNode)) {
			ensureElementCleanup();
			inlineElementCleanup.setBlock(block);
			inlineElementCleanup.setNode((Element) newNode);
			inlineElementCleanup.setCleanupRange(cleanupRange);
			inlineElementCleanup.setIgnoreReadOnly(getIgnoreReadOnly());
			inlineElementCleanup.performEditOperation();
		}
		if (DOMToolkit.isTextOrCDATANode(oldNode)) {
			ensureTextCleanup();
			textCleanup.setBlock(block);
			textCleanup.setNode((CharacterData) oldNode);
			textCleanup.setIgnoreReadOnly(getIgnoreReadOnly());
			textCleanup.performEditOperation();
		}
	}

	private Node getAdjacentSibling(final Node node) {
		if (node != null) {
			final Node nextNode = node.getNextSibling();
			// The next sibling is preferred, then the previous one. A node with no siblings yields
			// null.
			return nextNode != null ? nextNode : node.getPreviousSibling();
		} else {
			return null;
		}
	}

	/**
	 * Climbs from the node towards the block container. Auto mode continues only while each node
	 * is an only child. Surround mode also allows siblings, provided RangeToolkit.nodeRelated
	 * gives 1 or 2 for the parent. The first parent with the given local name is returned.
	 */
	private Node findAncestorNamed(final Node node, final String nodeName) {
		Node ancestor = node;
		while (ancestor != blockContainerNode) {
			final Node candidate = ancestor.getParentNode();
			if (type == TYPE_SURROUND) {
				if (candidate == null) {
					return null;
				}
				if (ancestor.getPreviousSibling() != null || ancestor.getNextSibling() != null) {
					final short relateation = RangeToolkit.nodeRelated(rangeContainer, candidate);
					if (relateation != 1 && relateation != 2) {
						return null;
					}
					if (candidate.getLocalName().equalsIgnoreCase(nodeName)) {
						return candidate;
					}
				} else {
					if (candidate.getLocalName().equalsIgnoreCase(nodeName)) {
						return candidate;
					}
				}
			} else {
				if (ancestor.getPreviousSibling() != null || ancestor.getNextSibling() != null ||
						candidate == null) {
					return null;
				}
				if (candidate.getLocalName().equalsIgnoreCase(nodeName)) {
					return candidate;
				}
			}
			ancestor = candidate;
		}
		return null;
	}

	/**
	 * Creates the formatted element, chooses how far up the tree to wrap, moves that single node
	 * into the element, then runs the cleanups.
	 */
	private void wrapNodeInElement(
			final Node node, final Format format, final String elementName) {
		final Document document = node.getOwnerDocument();
		final Element element = document.createElement(elementName);
		format.addFormat(element);
		// The chosen node may be an ancestor of the fragment node. Injection uses it as both the
		// start child and the end child.
		final Node firstSiblingNode = findOutermostFormattedNode(node, blockContainerNode, format);
		final Node parentNode = firstSiblingNode.getParentNode();
		ensureNodeInjection();
		nodeInjection.setParent(parentNode);
		nodeInjection.setStartChild(firstSiblingNode);
		nodeInjection.setEndChild(firstSiblingNode);
		nodeInjection.setNewParent(element);
		nodeInjection.performEditOperation();
		cleanupAfterRemoval(element, node, block);
	}

	/**
	 * Climbs from the node and stops at the first node whose previous or next sibling is already
	 * formatted, returning that node. Auto mode climbs while hasNoContentSiblings holds for the
	 * current node. Surround mode climbs while the parent's relation to the range is 1 or 2.
	 * Otherwise the last node it climbed to is returned.
	 */
	private Node findOutermostFormattedNode(
			final Node node, final Node startNode, final Format format) {
		if (node == null || startNode == null) {
			return node;
		}
		Node lastAncestor = node;
		Node currentNode = node;
		while (currentNode != null && currentNode != startNode) {
			final Node previousSibling = currentNode.getPreviousSibling();
			if (previousSibling != null && format.isFormatted(previousSibling)) {
				return currentNode;
			}
			final Node nextSibling = currentNode.getNextSibling();
			if (nextSibling != null && format.isFormatted(nextSibling)) {
				return currentNode;
			}
			lastAncestor = currentNode;
			if (type == TYPE_SURROUND) {
				currentNode = currentNode.getParentNode();
				final short relateation = RangeToolkit.nodeRelated(rangeContainer, currentNode);
				if (relateation != 1 && relateation != 2) {
					break;
				}
			} else {
				if (inlineToolkit.hasNoContentSiblings(currentNode)) {
					currentNode = currentNode.getParentNode();
				} else {
					break;
				}
			}
		}
		return lastAncestor;
	}

	private Node isolateFormatAncestor(
			final Node node, Node ancestorElement, final Format format) {
		/////////////////////////////////////////
		// isolate the range fragment portion of the format ancestor
		// unless the ancestor is completely inside the range
		/////////////////////////////////////////
		if (RangeToolkit.containsNode(rangeContainer, ancestorElement)) {
			return ancestorElement;
		}
		// High-cohesion nodes between the node's parent and the ancestor are gathered from the
		// bottom up.
		collectCohesionAncestors(node.getParentNode(), ancestorElement);
		if (cohesionAncestors != null && !cohesionAncestors.isEmpty()) {
			///////////////////////////////////////////////////////////////////
			// the cohesion ancestors are collected from the node upwards,
			// process them from the top down
			///////////////////////////////////////////////////////////////////
			for (int i = cohesionAncestors.size() - 1; i >= 0; i--) {
				final Node cohesionAncestor = (Node) cohesionAncestors.get(i);
				/////////////////////
				// isolate the cohesion ancestor node
				/////////////////////
				ensurePathIsolation();
				pathIsolation.setAncestor(ancestorElement);
				pathIsolation.setNode(cohesionAncestor);
				pathIsolation.setIsolationType(1);
				pathIsolation.performEditOperation();
				ancestorElement = pathIsolation.getIsolatedAncestor();
				//////////////////////
				// cut the isolated ancestor (intermediate step)
				//////////////////////
				ensureNodeCutting();
				nodeCutting.setNode(ancestorElement);
				nodeCutting.performEditOperation();
				////////////////////
				// move the children of the cohesion ancestor
				// into the isolated ancestor
				////////////////////
				ensureNodeInjection();
				nodeInjection.setParent(cohesionAncestor);
				nodeInjection.setStartChild(null);
				nodeInjection.setEndChild(null);
				nodeInjection.setNewParent(ancestorElement);
				nodeInjection.performEditOperation();
			}
		}
		/////////////////////
		// isolate the target node
		/////////////////////
		ensurePathIsolation();
		// The final isolation around the target node returns the element that the callers add the
		// format to or remove it from.
		pathIsolation.setAncestor(ancestorElement);
		pathIsolation.setNode(node);
		pathIsolation.setIsolationType(1);
		pathIsolation.performEditOperation();
		ancestorElement = pathIsolation.getIsolatedAncestor();
		return ancestorElement;
	}

	private void collectCohesionAncestors(final Node node, final Node ancestor) {
		// The list is cleared before the ancestor check, so a node outside the ancestor leaves it
		// empty rather than stale.
		if (cohesionAncestors != null) {
			cohesionAncestors.clear();
		}
		if (!DOMToolkit.hasAncestorNode(node, ancestor)) {
			return;
		}
		Node currentNode = node;
		// Walks upwards from the node itself, excluding the ancestor, so the list holds the
		// innermost node first.
		while (currentNode != null && currentNode != ancestor) {
			if (hasHighCohesion(currentNode)) {
				ensureAncestorList();
				cohesionAncestors.add(currentNode);
			}
			currentNode = currentNode.getParentNode();
		}
	}

	private boolean hasHighCohesion(final Node node) {
		// True only when the computed style gives the custom cohesion property the text "high". A
		// missing style, value or text gives false.
		final CSSStyleDeclarationImpl style = (CSSStyleDeclarationImpl) activeKit.getComputedStyle(node);
		if (style != null) {
			final CSSValue cohesionValue = style.getPropertyCSSValueSimple("-ro-formatting-cohesion");
			if (cohesionValue != null) {
				final String cohesion = cohesionValue.getCssText();
				if (cohesion != null) {
					return cohesion.equals("high");
				}
			}
		}
		return false;
	}

	private String getElementName(final Format format) {
		// The format's own node name wins. Otherwise the markup configuration's default inline
		// element is used. The result is null if neither is available.
		final String elementName = format.getNodeName();
		if (elementName != null) {
			return elementName;
		}
		final MarkupLanguageConfig languageConfig = activeKit.getMarkupLanguageConfig();
		if (languageConfig != null) {
			return languageConfig.getDefaultInlineElement();
		}
		return null;
	}

	private void applyFormattingRules(
			final BoundaryContainer fragment, final Format oldFormat, final Format format,
			final boolean removeFragment, final BoundaryContainer cleanupRange) {
		// Every rule that matches has its listed formats removed from the same fragment, in rule
		// order.
		final InlineFormattingRuleList ruleList = inlineToolkit.getInlineFormattingRuleList();
		final int ruleCount = ruleList.getRuleCount();
		for (int i = 0; i < ruleCount; i++) {
			final InlineFormattingRule rule = ruleList.getRule(i);
			if (ruleMatches(rule, fragment, oldFormat, format)) {
				applyRuleFormats(rule, fragment, removeFragment, cleanupRange);
			}
		}
	}

	private boolean ruleMatches(
			final InlineFormattingRule rule, final BoundaryContainer fragment,
			final Format oldFormat, final Format format) {
		final FormatDescriptor fragmentFormat = rule.getFormatDescriptor();
		// Each condition that is set must pass. A rule with no descriptor, transition or fragment
		// condition never matches, which the final return makes sure of.
		if (fragmentFormat != null && !fragmentFormat.equals(format.getFormatDescriptor())) {
			return false;
		}
		final FormatTransition formatTransition = rule.getFormatTransition();
		if (formatTransition != null && !formatTransition.accept(oldFormat,  format)) {
			return false;
		}
		final InlineFragmentHandler fragmentHandler = rule.getInlineFragmentCondition();
		if (fragmentHandler != null && !fragmentHandler.handleInlineFragment(block, fragment)) {
			return false;
		}
		return fragmentFormat != null || formatTransition != null || fragmentHandler != null;
	}

	private void applyRuleFormats(
			final InlineFormattingRule rule, final BoundaryContainer fragment,
			final boolean removeFragment, final BoundaryContainer cleanupRange) {
		final int formatCount = rule.getFormatCount();
		for (int i = 0; i < formatCount; i++) {
			// This removes formats directly without consulting the rule list again, so rule
			// formats do not set off further rules.
			removeFormatFromFragment(fragment, rule.getFormat(i), removeFragment, cleanupRange);
		}
	}

	private void recordChange() {
		// Without a recorder nothing is recorded. The change covers a fresh container built from
		// the range, which has already been shrunk and adjusted by the edits.
		final Recorder recorder = determineRecorder();
		if (recorder != null) {
			// record report
			ensureChangeInsertion();
			changeInsertion.setRange(new BoundaryContainer(range));
			changeInsertion.setRecorder(recorder);
			changeInsertion.performEditOperation();
		}
	}
	
	private final void resetPerformed() {
		performed = false;
	}

	/**
	 * Only per-run data is reset. The sub-operations and the range container stay alive for the
	 * next run.
	 */
	private final void clearState() {
		activeKit = null;
		inlineToolkit = null;
		blockContainerNode = null;
		if (trackedContainers != null) {
			trackedContainers.clear();
		}
		if (cohesionAncestors != null) {
			cohesionAncestors.clear();
		}
		if (fragments != null) {
			fragments.clear();
		}
	}

	/**
	 * Builds the tracked list in this order: the external container list as a single entry, then
	 * the range, then its container. The list object is reused, so sub-operations created earlier
	 * still see these entries.
	 */
	private final void initBoundaryLists() {
		if (trackedContainers == null) {
			trackedContainers = new ArrayList();
		} else {
			trackedContainers.clear();
		}
		final List boundaryContainerList = getBoundaryContainerList();
		if (boundaryContainerList != null) {
			trackedContainers.add(boundaryContainerList);
		}
		trackedContainers.add(range);
		trackedContainers.add(rangeContainer);
	}

	private final void ensureAncestorList() {
		if (cohesionAncestors == null) {
			cohesionAncestors = new ArrayList();
		}
	}
	
	/**
	 * Each cleanup is created once and shares the tracked list, so its edits keep the fragment and
	 * range boundaries up to date.
	 */
	private final void ensureElementCleanup() {
		if (inlineElementCleanup == null) {
			inlineElementCleanup = new InlineElementCleanup(activeKit);
			inlineElementCleanup.setBoundaryContainerList(trackedContainers);
		}
	}

	private final void ensureTextCleanup() {
		if (textCleanup == null) {
			textCleanup = new TextCleanup(activeKit);
			textCleanup.setBoundaryContainerList(trackedContainers);
		}
	}

	/**
	 * The structural sub-operations skip read-only checks, because this class applies formatting
	 * restrictions to the fragments itself before editing.
	 */
	private final void ensurePathIsolation() {
		if (pathIsolation ==null) {
			pathIsolation = new PathIsolation(activeKit);
			pathIsolation.setBoundaryContainerList(trackedContainers);
			pathIsolation.setIgnoreReadOnly(true);
		}
	}

	private final void ensureNodeCutting() {
		if (nodeCutting == null) {
			nodeCutting = new NodeCutting(activeKit);
			nodeCutting.setBoundaryContainerList(trackedContainers);
			nodeCutting.setIgnoreReadOnly(true);
		}
	}

	private final void ensureTextSplit() {
		if (textSplit == null) {
			textSplit = new TextSplit(activeKit);
			textSplit.setBoundaryContainerList(trackedContainers);
			textSplit.setIgnoreReadOnly(true);
		}
	}

	private final void ensurePathSplit() {
		if (pathSplit == null) {
			pathSplit = new PathSplit(activeKit);
			pathSplit.setBoundaryContainerList(trackedContainers);
			pathSplit.setIgnoreReadOnly(true);
		}
	}
	
	private final void ensureNodeRenaming() {
		if (nodeRenaming == null) {
			nodeRenaming = new NodeRenaming(activeKit);
			nodeRenaming.setBoundaryContainerList(trackedContainers);
			nodeRenaming.setIgnoreReadOnly(true);
		}
	}
	private final void ensureNodeInjection() {
		if (nodeInjection == null) {
			nodeInjection = new NodeInjection(activeKit);
			nodeInjection.setBoundaryContainerList(trackedContainers);
			nodeInjection.setIgnoreReadOnly(true);
		}
	}
	private final void ensureNodeStrip() {
		if (nodeStrip == null) {
			nodeStrip = new NodeStrip(activeKit);
			nodeStrip.setBoundaryContainerList(trackedContainers);
			nodeStrip.setIgnoreReadOnly(true);
		}
	}
	/**
	 * The change insertion is created once with a fixed change type, and it tracks the same
	 * containers as the other sub-operations.
	 */
	private final void ensureChangeInsertion() {
		if (changeInsertion == null) {
			changeInsertion = new ChangeInsertion(activeKit);
			changeInsertion.setBoundaryContainerList(trackedContainers);
			changeInsertion.setIgnoreReadOnly(true);
			changeInsertion.setType("ro-edf-change");
		}
	}
}
