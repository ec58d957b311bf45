package com.dallator.edf.block;

import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractCollector;
import com.dallator.edf.editop.ElementFragmentHandler;
import com.dallator.edf.editop.ElementFragmentHandlerList;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatSet;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Walks block fragments in ranges and gathers matching ones in the form chosen by the return type.
 */
public final class BlockFragmentCollector extends AbstractCollector {

	public static final int RETURN_TYPE_BLOCK            = 0;
	public static final int RETURN_TYPE_BLOCK_AS_NODE    = 1;
	public static final int RETURN_TYPE_BLOCK_FRAGMENT   = 2;
	public static final int RETURN_TYPE_BLOCK_FRAGMENT_LIST   = 3;
	public static final int RETURN_TYPE_FORMAT           = 4;
	public static final int RETURN_TYPE_STRING           = 5;

	//--------------------------------------------------------------------------
	// Information
	ElementFragmentHandlerList handlers;
	FormatSet                  formatSet;
	/**
	 * RETURN_TYPE_FORMAT and RETURN_TYPE_STRING yield results only when a format set is
	 * configured.
	 */
	int                        returnType = RETURN_TYPE_BLOCK_FRAGMENT;

	//--------------------------------------------------------------------------
	// Operation State
	BlockLevelIterator         blockLevelIterator;
	private ElementFragmentHandler      fragmentHandler;
	Collection                 results;
	boolean                    findFirstMode;

	//--------------------------------------------------------------------------
	// Creation
	public BlockFragmentCollector() {
	}

	public BlockFragmentCollector(XMLEditorKit kit) {
		setEditorKit(kit);
	}

	/**
	 * Copies settings but not operation state, so a clone starts with no results.
	 */
	public BlockFragmentCollector(BlockFragmentCollector collector) {
		setEditorKit(collector.getEditorKit());
		setBackwards(collector.getBackwards());
		for (int i=0, c=collector.getBlockFragmentFilterCount(); i<c; i++) {
			addBlockFragmentFilter(collector.getBlockFragmentFilter(i));
		}
		setBlockFragmentFormatSet(collector.getBlockFragmentFormatSet());
		setReturnType(collector.getReturnType());
	}

  // Overridden: AbstractCollector

  protected void setEditorKitImpl(XMLEditorKit kit) {
    super.setEditorKitImpl(kit);
    if (kit != null) {
      blockLevelIterator = kit.getBlockLevelIterator();
    } else {
      blockLevelIterator = null;
    }
  }

	//--------------------------------------------------------------------------
	// API

	public boolean addBlockFragmentFilter(ElementFragmentHandler filter) {
		if (filter != null) {
			if (handlers == null) {
				handlers = new ElementFragmentHandlerList();
			}
			return handlers.add(filter);
		} else {
			return false;
		}
	}

	public boolean removeBlockFragmentFilter(ElementFragmentHandler filter) {
		if (handlers != null) {
			return handlers.remove(filter);
		} else {
			return false;
		}
	}

	public boolean removeAllBlockFragmentFilters() {
		if (handlers != null) {
			return handlers.removeAll();
		} else {
			return false;
		}
	}

	public int getBlockFragmentFilterCount() {
		if (handlers != null) {
			return handlers.getSize();
		} else {
			return 0;
		}
	}

	public ElementFragmentHandler getBlockFragmentFilter(int index) {
		if (handlers != null) {
			return handlers.get(index);
		} else {
			return null;
		}
	}

	public void setBlockFragmentFormatSet(FormatSet formatSet) {
		this.formatSet = formatSet;
	}

	public FormatSet getBlockFragmentFormatSet() {
		return formatSet;
	}

	public void setReturnType(int returnType) {
		this.returnType = returnType;
	}

	public int getReturnType() {
		return returnType;
	}

	/**
	 * Collects all blocks within range that have fragments meeting the criteria
	 * specified by this collector in the return type specified by the return type.
	 *
	 * @param range The range of nodes in which to collect BlockFragment objects.
	 * @param results Results of this operation are added to this collection. May
	 * 								be null, in which case a new ArrayList gets created.
	 * @param reset If true, the results collection gets cleared before objects
	 * 							 are added to it.
	 *
	 * @return The collection to which all edit fragments have been added.
	 */
	public Collection collect(Range range, Collection results, boolean reset) {
		// A null results collection is not cleared; a new ArrayList is created on the first match.
		if (reset && (results != null)) {
			results.clear();
		}
		try {
			this.results = results;
			ensureFragmentHandler();
			blockLevelIterator.iterateBlockFragments(
				range,
				fragmentHandler,
				getBackwards());
			return this.results;
		} finally {
			// The collection is released after each call so the next call starts without results.
			this.results = null;
		}
	}

	/**
	 * Collects all block fragments within the given ranges meeting the criteria
	 * specified by this collector in the return type specified by the return type.
	 *
	 * @param ranges The array of ranges in which to collect.
	 * @param results Results of this operation are added to this collection. May
	 * 								be null, in which case a new ArrayList gets created.
	 * @param reset If true, the results collection gets cleared before objects
	 * 							 are added to it.
	 *
	 * @return The collection to which all edit fragments have been added.
	 */
	public Collection collect(Range[] ranges, Collection results, boolean reset) {
		if (reset && (results != null)) {
			results.clear();
		}
		try {
			this.results = results;
			ensureFragmentHandler();
			blockLevelIterator.iterateBlockFragments(ranges, fragmentHandler, getBackwards());
			return this.results;
		} finally {
			this.results = null;
		}
	}

	public Object findFirst(Range range) {
		try {
			findFirstMode = true;
			ensureFragmentHandler();
			blockLevelIterator.iterateBlockFragments(
				range,
				fragmentHandler,
				getBackwards());
			// Relies on results being null on entry; the first match creates an ArrayList, which
			// makes the cast safe.
			if (results == null) {
				return null;
			} else {
				return ((ArrayList)results).get(0);
			}
		} finally {
			findFirstMode = false;
			results = null;
		}
	}

	public Object findFirst(Range[] ranges) {
		try {
			findFirstMode = true;
			ensureFragmentHandler();
			blockLevelIterator.iterateBlockFragments(ranges, fragmentHandler, getBackwards());
			if (results == null) {
				return null;
			} else {
				return ((ArrayList)results).get(0);
			}
		} finally {
			findFirstMode = false;
			results = null;
		}
	}

	//--------------------------------------------------------------------------
	// BlockFragmentHandler collector routine
	final class BlockFragmentHandlerImpl implements ElementFragmentHandler {

		//----------------------------------------------------------------------
    // Implementation: ElementFragmentHandler

		public boolean handleElementFragment(Range range, Node startContainer, int startOffset, Node endContainer, int endOffset) {
			// Do element filtering...
			if (handlers != null) {
				// A filter that handles the fragment excludes it from the results, and iteration
				// continues.
				if (handlers.handleElementFragment(range, startContainer, startOffset, endContainer, endOffset)) {
					return false;
				}
			}

			// Check for fragment matching
			if (formatSet == null) {
				switch (returnType) {
				case RETURN_TYPE_BLOCK:
					return addResult(range);
				case RETURN_TYPE_BLOCK_AS_NODE:
					// Anonymous blocks have no element, so they add no result in this mode.
					Node node = getBlockNode((Block)range);
					if (node != null) {
						return addResult(node);
					}
					break;
				case RETURN_TYPE_BLOCK_FRAGMENT:
					return addResult(createBlockFragment((Block)range, startContainer, startOffset, endContainer, endOffset));
				case RETURN_TYPE_BLOCK_FRAGMENT_LIST:
					return addResult(createBlockFragmentList((Block) range, startContainer, startOffset, endContainer, endOffset));
				}
			} else {
				Format format =
					getEditorKit().getFormatForBlock((Block)range, formatSet.getFormatDescriptor());

					// Only blocks whose current format is in the format set are collected.
					if (formatSet.contains(format)) {
						switch (returnType) {
						case RETURN_TYPE_BLOCK:
							return addResult(range);
						case RETURN_TYPE_BLOCK_AS_NODE:
							Node node = getBlockNode((Block)range);
							if (node != null) {
								return addResult(node);
							}
							break;
						case RETURN_TYPE_BLOCK_FRAGMENT:
							return addResult(createBlockFragment((Block)range, startContainer, startOffset, endContainer, endOffset));
						case RETURN_TYPE_BLOCK_FRAGMENT_LIST:
							return addResult(createBlockFragmentList((Block) range, startContainer, startOffset, endContainer, endOffset));
						case RETURN_TYPE_FORMAT:
							return addResult(format);
						case RETURN_TYPE_STRING:
							return addResult(format.getValueText());
						}
					}
			}

			// Unmatched fragments and unknown return types let the iteration continue.
			return false;
		}

		private Node getBlockNode(Block block) {
			if (!block.isAnonymous()) {
				return block.getBlockElement();
			} else {
				return null;
			}
		}

		private BlockFragment createBlockFragment(
			Block block,
			Node startContainer,
			int startOffset,
			Node endContainer,
			int endOffset) {
			return
				new BlockFragment(
					block,
					new BoundaryContainer(startContainer, startOffset, endContainer, endOffset));
		}

		private BlockFragmentList createBlockFragmentList(
				Block block,
				Node startContainer,
				int startOffset,
				Node endContainer,
				int endOffset) {
				BlockFragmentList blockFragments = new BlockFragmentList(new ArrayList());
				BoundaryContainer boundaryContainer = new BoundaryContainer(startContainer, startOffset, endContainer, endOffset);
				blockFragments.setBlock(block);
				blockFragments.setFragment(boundaryContainer);
				getEditorKit().getInlineToolkit().collectFragments(block, boundaryContainer, blockFragments, false);
				return blockFragments;
			}

		private boolean addResult(Object result) {
			if (results == null) {
				results = new ArrayList();
			}
			results.add(result);
			// Returning true in find-first mode stops the iteration after the first match;
			// otherwise iteration continues.
			return findFirstMode;
		}
	}

	//--------------------------------------------------------------------------
	// Utilities
	void ensureFragmentHandler() {
		if (fragmentHandler == null) {
			fragmentHandler = new BlockFragmentHandlerImpl();
		}
	}

  /**
   * Compares on equality every property separately.
   */
	public boolean equals(Object object) {
		if (object instanceof BlockFragmentCollector) {
			BlockFragmentCollector other = (BlockFragmentCollector)object;
			return (other.getEditorKit() == getEditorKit()) &&
				(other.getBackwards() == getBackwards()) &&
				(other.returnType == returnType) &&
				SystemToolkit.objectEquals(other.handlers, handlers) &&
				SystemToolkit.objectEquals(other.formatSet, formatSet);
		} else {
			return false;
		}
	}

	public Object clone() {
		return new BlockFragmentCollector(this);
	}
}
