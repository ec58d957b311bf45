/*
 * Scans document ranges for inline fragments and collects those whose element carries a configured
 * format, returning each match as a range, node, wrapped node, format value or value text. A scan
 * runs from the block-level iterator through RangeHandler into the editable-element iterator,
 * which hands each fragment to NodeSelector. NodeSelector applies the exclusion filters and the
 * element and node formats, then appends to the shared results collection. The results,
 * singleResult and visitedNodes fields hold per-call state that every public scanning method
 * resets in its finally block, so scans on one instance must not overlap. An editor kit must be
 * set before scanning, since the iterators and toolkit come from it.
 */
package com.dallator.edf.inline;

import com.dallator.editor.BlockRangeFinder;
import com.dallator.editor.RangeFinder;
import com.dallator.editor.ResizeFlags;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.editop.RangeMatcher;
import com.dallator.edf.editop.RangeScanner;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatSet;
import com.dallator.edf.format.FormatValue;
import com.dallator.util.GeneralUtils;
import com.dallator.util.dom.CaretRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Inline format operation - finds nodes with particular inline format.
 *
 */
public final class InlineFormatOperation extends RangeScanner {

	/**
	 * Selects what is added to the results for a matching fragment: the fragment's caret range,
	 * the formatted node, a caret range spanning that node, the node's format value, or that
	 * value's text; the last two need a node format.
	 */
	public static final int TARGET_RANGE = 0;
	public static final int TARGET_NODE = 1;
	public static final int TARGET_DOM_NODE = 2;
	public static final int TARGET_FORMAT = 3;
	public static final int TARGET_FORMAT_VALUE = 4;

	/**
	 * Resize flags passed unchanged to every matchesBetween call.
	 */
	ResizeFlags formatType = ResizeFlags.DEFAULT;
	/**
	 * Fragments accepted by this group are excluded from the results; null means no exclusion.
	 */
	FragmentGroup filters;
	FormatBase elementFormat;
	FormatBase nodeFormat;
	FormatSet formatCondition;
	int targetKind = TARGET_RANGE;

	InlineToolkit inlineToolkit;
	RangeFinder editableElementIterator;
	InlineFragmentFilter nodeSelector;

	BlockRangeFinder blockLevelIterator;
	RangeMatcher rangeHandler;

	/**
	 * Output of the running scan: either the caller's collection or an ArrayList created on the
	 * first match; it is reset to null after each call.
	 */
	Collection results;

	/**
	 * Nodes already reported in the running scan, so a node reached through several fragments
	 * yields one result.
	 */
	HashSet visitedNodes;

	/**
	 * True only during the find-first methods; addResult then returns true for the match.
	 */
	boolean singleResult;

	public InlineFormatOperation() {
	}

	public InlineFormatOperation(XMLEditorKit kit) {
		setKitIfChanged(kit);
	}

	/**
	 * Copies configuration only: the same filter instances are added to a new group, while results
	 * and visited nodes start empty.
	 */
	public InlineFormatOperation(InlineFormatOperation original) {
		setKitIfChanged(original.getEditorKit());
		setBackward(original.isBackward());

		setFormatType(original.getFormatType());
		int count = original.filterCount();
		for (int idx = 0; idx < count; ++idx) {
			addFilter(original.getFilter(idx));
		}
		setElementFormat(original.getElementFormat());
		setNodeFormat(original.getNodeFormat());
		setFormatCondition(original.getFormatCondition());

		setTargetKind(original.getTargetKind());
	}

	@Override
	protected void setEditorKit(XMLEditorKit kit) {
		super.setEditorKit(kit);
		if (kit != null) {
			inlineToolkit = kit.getInlineToolkit();
			editableElementIterator = kit.getEditableElementIterator();
			blockLevelIterator = kit.getBlockLevelIterator();
		} else {
			inlineToolkit = null;
			editableElementIterator = null;
			blockLevelIterator = null;
		}
	}

	public void setFormatType(ResizeFlags resizeFlags) {
		formatType = resizeFlags;
	}

	public ResizeFlags getFormatType() {
		return formatType;
	}

	/**
	 * Null is rejected with false; otherwise the group is created lazily and its own add result is
	 * returned.
	 */
	public boolean addFilter(InlineFragmentFilter filter) {
		if (filter != null) {
			if (filters == null) {
				filters = new FragmentGroup();
			}
			return filters.addFragment(filter);
		}
		return false;
	}

	public boolean removeFilter(InlineFragmentFilter filter) {
		return (filters != null)
				? filters.removeFragment(filter)
				: false;
	}

	public boolean hasFilters() {
		// This returns true when the filter group exists and has entries, and false when it is
		// empty or was never created.
		return (filters != null)
				? filters.size() > 0
				: false;
	}

	public int filterCount() {
		return (filters != null)
				? filters.size()
				: 0;
	}

	public InlineFragmentFilter getFilter(int idx) {
		return (filters != null)
				? filters.getFragment(idx)
				: null;
	}

	public void setElementFormat(FormatBase elementFormat) {
		this.elementFormat = elementFormat;
	}

	public FormatBase getElementFormat() {
		return elementFormat;
	}

	public void setNodeFormat(FormatBase nodeFormat) {
		this.nodeFormat = nodeFormat;
	}

	public FormatBase getNodeFormat() {
		return nodeFormat;
	}

	public void setFormatCondition(FormatSet formatCondition) {
		this.formatCondition = formatCondition;
	}

	public FormatSet getFormatCondition() {
		return formatCondition;
	}

	public void setTargetKind(int targetKind) {
		this.targetKind = targetKind;
	}

	public int getTargetKind() {
		return targetKind;
	}

	@Override
	public Collection collectInRange(Range range, Collection target, boolean ignoreOverlaps) {
		if (ignoreOverlaps && (target != null)) {
			target.clear();
		}
		try {
			results = target;
			ensureRangeHandler();
			blockLevelIterator.applyEditOnRange(range, rangeHandler, isBackward());
			return results;
		} finally {
			results = null;
			if (visitedNodes != null) {
				visitedNodes.clear();
			}
		}
	}

	@Override
	public Collection collectInRanges(Range[] ranges, Collection target, boolean ignoreOverlaps) {
		if (ignoreOverlaps && (target != null)) {
			target.clear();
		}
		try {
			results = target;
			ensureRangeHandler();
			blockLevelIterator.applyEditOnRanges(ranges, rangeHandler, isBackward());
			return results;
		} finally {
			results = null;
			if (visitedNodes != null) {
				visitedNodes.clear();
			}
		}
	}

	@Override
	public Object findFirstInRange(Range range) {
		try {
			singleResult = true;
			ensureRangeHandler();
			blockLevelIterator.applyEditOnRange(range, rangeHandler, isBackward());
			return (results == null)
					? null
					: ((ArrayList) results).get(0);
		} finally {
			singleResult = false;
			results = null;
			if (visitedNodes != null) {
				visitedNodes.clear();
			}
		}
	}

	@Override
	public Object findFirstInRanges(Range[] ranges) {
		try {
			singleResult = true;
			ensureRangeHandler();
			blockLevelIterator.applyEditOnRanges(ranges, rangeHandler, isBackward());
			return (results == null)
					? null
					: ((ArrayList) results).get(0);
		} finally {
			singleResult = false;
			results = null;
			if (visitedNodes != null) {
				visitedNodes.clear();
			}
		}
	}

	/**
	 * Unpacks the DOM range boundaries and delegates to collectNodes within the given block.
	 */
	public Collection collectRange(BlockRange blockRange, Range range,
								   Collection target, boolean ignoreOverlaps) {
		return collectNodes(blockRange, range.getStartContainer(),
				range.getStartOffset(), range.getEndContainer(), range.getEndOffset(),
				target, ignoreOverlaps);
	}

	public Collection collectNodes(BlockRange blockRange, Node startNode,
								   int startOffset, Node endNode, int endOffset,
								   Collection target, boolean ignoreOverlaps) {
		if (ignoreOverlaps && (target != null)) {
			target.clear();
		}
		try {
			results = target;
			ensureNodeSelector();
			// Scans one block directly, bypassing the block-level iterator.
			editableElementIterator.matchesBetween(blockRange,
					startNode, startOffset, endNode, endOffset, formatType,
					nodeSelector, isBackward(), false);
			return results;
		} finally {
			results = null;
			if (visitedNodes != null) {
				visitedNodes.clear();
			}
		}
	}

	public Object getFirstRange(BlockRange blockRange, Range range) {
		return getFirstNode(blockRange, range.getStartContainer(),
				range.getStartOffset(), range.getEndContainer(), range.getEndOffset());
	}

	public Object getFirstNode(BlockRange blockRange, Node startNode,
							   int startOffset, Node endNode, int endOffset) {
		try {
			singleResult = true;
			ensureNodeSelector();
			editableElementIterator.matchesBetween(blockRange,
					startNode, startOffset, endNode, endOffset, formatType,
					nodeSelector, isBackward(), false);
			return (results == null)
					? null
					: ((ArrayList) results).get(0);
		} finally {
			singleResult = false;
			results = null;
			if (visitedNodes != null) {
				visitedNodes.clear();
			}
		}
	}

	void ensureNodeSelector() {
		if (nodeSelector == null) {
			nodeSelector = new NodeSelector();
		}
	}

	void ensureRangeHandler() {
		if (rangeHandler == null) {
			rangeHandler = new RangeHandler();
		}
	}

	/**
	 * Compares the kit by identity and the other settings by value; scan state is not compared.
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof InlineFormatOperation) {
			InlineFormatOperation otherOp = (InlineFormatOperation) other;
			return (otherOp.getEditorKit() == getEditorKit())
					&& (otherOp.isBackward() == isBackward())
					&& (otherOp.targetKind == targetKind)
					&& GeneralUtils.isEqual(otherOp.formatType, formatType)
					&& GeneralUtils.isEqual(otherOp.filters, filters)
					&& GeneralUtils.isEqual(otherOp.elementFormat, elementFormat)
					&& GeneralUtils.isEqual(otherOp.nodeFormat, nodeFormat)
					&& GeneralUtils.isEqual(otherOp.formatCondition, formatCondition);
		}
		return false;
	}

	@Override
	public Object clone() {
		return new InlineFormatOperation(this);
	}

	// Inner classes

	final class RangeHandler implements RangeMatcher {

		/**
		 * Called by the block-level iterator for each block; it assumes the range given is a
		 * BlockRange, as the cast requires, and returns the fragment walk's result.
		 */
		@Override
		public boolean handleRange(Range range, Node startNode,
							int startOffset, Node endNode, int endOffset) {
			ensureNodeSelector();
			return editableElementIterator.matchesBetween((BlockRange) range,
					startNode, startOffset, endNode, endOffset, formatType, nodeSelector,
					isBackward(), false);
		}
	}

	/**
	 * Decides for each fragment whether it matches and records it; its boolean return is true only
	 * when singleResult is set and a result was added.
	 */
	final class NodeSelector implements InlineFragmentFilter {

		@Override
		public boolean accepts(BlockRange blockRange, CaretRange nodeRange) {
			// A fragment the filter group accepts is skipped, so filters act as exclusions.
			if ((filters != null) && (filters.accepts(blockRange, nodeRange))) {
				return false;
			}
			// Without an element format every surviving fragment is recorded as its caret range,
			// whatever targetKind says, and without duplicate checks.
			if (elementFormat == null) {
				return addResult(nodeRange);
			}

			// First tries the fragment's own element reference node; if it does not carry the
			// format, the toolkit searches for a node with the same format around the fragment
			// within the block.
			Node elementRefNode = inlineToolkit.determineElementRefNode(nodeRange);
			if ((elementRefNode != null) && elementFormat.matches(elementRefNode)) {
				return addFormatted(nodeRange, elementRefNode);
			}

			Node targetNode = inlineToolkit.getNodeWithSameFormat(nodeRange,
					blockRange, elementFormat);
			if (targetNode != null) {
				return addFormatted(nodeRange, targetNode);
			}

			return false;
		}

		private boolean addFormatted(CaretRange nodeRange, Node targetNode) {
			if (visitedNodes == null) {
				visitedNodes = new HashSet();
			}
			// A node seen earlier in this scan adds nothing; for example, with TARGET_NODE, two
			// fragments resolving to the same node yield one entry.
			if (visitedNodes.add(targetNode)) {
				FormatValue nodeFormatValue;
				if (nodeFormat == null) {
					// With no node format, only the range and node kinds produce a result;
					// TARGET_FORMAT and TARGET_FORMAT_VALUE fall through to false.
					switch (targetKind) {
						case TARGET_RANGE:
							return addResult(nodeRange);
						case TARGET_NODE:
							return addResult(targetNode);
						case TARGET_DOM_NODE:
							return addResult(new CaretRange(targetNode));
						default:
							break;
					}
				} else if (((nodeFormatValue = nodeFormat.fromNode(targetNode)) != null)
						&& ((formatCondition == null) || formatCondition.matches(nodeFormatValue))) {
					// Reached only when the node yields a format value and any condition matches
					// that value.
					switch (targetKind) {
						case TARGET_RANGE:
							return addResult(nodeRange);
						case TARGET_NODE:
							return addResult(targetNode);
						case TARGET_DOM_NODE:
							return addResult(new CaretRange(targetNode));
						case TARGET_FORMAT:
							return addResult(nodeFormatValue);
						case TARGET_FORMAT_VALUE:
							return addResult(nodeFormatValue.getValueText());
						default:
							break;
					}
				}
			}
			return false;
		}

		/**
		 * Creates the list lazily, which is why results may still be null after a scan with no
		 * match.
		 */
		private boolean addResult(Object result) {
			if (results == null) {
				results = new ArrayList();
			}
			results.add(result);
			return singleResult;
		}
	}

}
