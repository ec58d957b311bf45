package com.dallator.edf.block;

import com.dallator.editor.BlockRangeFinder;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.CompositeRangeMatcher;
import com.dallator.edf.editop.RangeMatcher;
import com.dallator.edf.editop.RangeScanner;
import com.dallator.edf.format.FormatSet;
import com.dallator.edf.format.FormatValue;
import com.dallator.util.GeneralUtils;
import com.dallator.util.dom.CaretRange;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Collect block fragments matching format descriptions.
 * 
 */
public final class BlockCollector extends RangeScanner {

	/**
	 * The edit mode: return the block range.
	 */
	public final static int MODE_RANGE = 0;

	/**
	 * The edit mode: return the block element.
	 */
	public final static int MODE_BLOCK_NODE = 1;

	/**
	 * The edit mode: return block fragment.
	 */
	public final static int MODE_FRAGMENT = 2;

	/**
	 * The edit mode: return collection of internal fragments.
	 */
	public final static int MODE_FRAGMENT_LIST = 3;
	
	/**
	 * The edit mode: return a formatValue
	 */
	public final static int MODE_FORMAT = 4;
	
	/**
	 * The edit mode: return formats as Strings
	 */
	public final static int MODE_FORMAT_BLOCK = 5;

	/**
	 * Filters exclude: a range that matches any filter is never collected.
	 */
	CompositeRangeMatcher filters;

	FormatSet format;

	int mode = MODE_FRAGMENT;

	BlockRangeFinder blockIterator;

	private RangeMatcher matcher;

	Collection collected;
	
	boolean singleResult;

	/**
	 * Creates a new undefined block collector.
	 */
	public BlockCollector() {
		super();
	}

	/**
	 * 
	 * Creates a new block collector for the specified editor kit.
	 * 
	 * @param editorKit
	 *           the edit kit to operate on.
	 */
	public BlockCollector(XMLEditorKit editorKit) {
		super();
		setKitIfChanged(editorKit);
	}

	/**
	 * Creates a new block collector on the basis of the other one.
	 * 
	 * @param collector
	 *           the collector object to copy configuration from.
	 */
	public BlockCollector(BlockCollector collector) {
		super();
		setKitIfChanged(collector.getEditorKit());
		setBackward(collector.isBackward());
		int count = collector.filterCount();
		for (int i = 0; i < count; i++) {
			addFilter(collector.getFilter(i));
		}
		setFormat(collector.getFormat());
		setMode(collector.getMode());
	}

	@Override
	protected void setEditorKit(XMLEditorKit editorKit) {
		super.setEditorKit(editorKit);
		if (editorKit != null) {
			blockIterator = editorKit.getBlockLevelIterator();
		} else {
			blockIterator = null;
		}
	}

	/**
	 * Adds a filter description to the object.
	 * <p>
	 * All ranges that match one or more of the defined filters will not be added
	 * to the result.
	 * 
	 * @param filter
	 *           the filter to exclude ranges.
	 * @return return true if the filter was added successfully.
	 */
	public boolean addFilter(RangeMatcher filter) {
		if (filter != null) {
			if (filters == null) {
				filters = new CompositeRangeMatcher();
			}
			return filters.add(filter);
		} else {
			return false;
		}
	}

	/**
	 * Removes an existing filter from the collector.
	 * 
	 * @param filter
	 *           the filter to remove.
	 * @return return true if the filter was found and remove successfully.
	 */
	public boolean removeFilter(RangeMatcher filter) {
		if (filters != null) {
			return filters.remove(filter);
		} else {
			return false;
		}
	}

	/**
	 * Returns true if one or more filter are added to the collector.
	 * 
	 * @return returns the filter existance state.
	 */
	public boolean hasFilters() {
		if (filters != null) {
			// True when the composite holds one or more filters.
			return filters.size() > 0;
		} else {
			return false;
		}
	}

	/**
	 * Return the number of defined filters.
	 * 
	 * @return the number of added and defined filters.
	 */
	public int filterCount() {
		if (filters != null) {
			return filters.size();
		} else {
			return 0;
		}
	}

	/**
	 * Gets the filter at the specified index.
	 * 
	 * @param index
	 *           the filter index to retrieve.
	 * @return the filter that matches the specified index.
	 */
	public RangeMatcher getFilter(int index) {
		if (filters != null) {
			return filters.get(index);
		} else {
			return null;
		}
	}

	/**
	 * Sets the format value to collect.
	 * 
	 * @param format
	 *           sets the format descriptor to collect.
	 */
	public void setFormat(FormatSet format) {
		this.format = format;
	}

	/**
	 * Returns the format value that should be collected.
	 * 
	 * @return the format value to be collected.
	 */
	public FormatSet getFormat() {
		return format;
	}

	/**
	 * Sets the edit mode of the collector.
	 * 
	 * @param mode
	 *           the edit mode to set.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Returns the edit mode of the collector.
	 * 
	 * @return the edit mode.
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * Collects the block fragments.
	 */
	@Override
	public Collection collect(Range range, Collection target, boolean reset) {
		// When reset is false, results are added to the given target. With a null target a new
		// list is made on the first match.
		if (reset && target != null) {
			target.clear();
		}
		try {
			collected = target;
			initMatcher();
			blockIterator.applyEditOnRange(range, matcher, isBackward());
			return collected;
		} finally {
			// collected is only valid during the walk; it is cleared so the next call does not
			// reuse it.
			collected = null;
		}
	}

	@Override
	public Collection collect(Range[] ranges, Collection target, boolean reset) {
		if (reset && target != null) {
			target.clear();
		}
		try {
			collected = target;
			initMatcher();
			blockIterator.applyEditOnRanges(ranges, matcher, isBackward());
			return collected;
		} finally {
			collected = null;
		}
	}
	
	@Override
	public Object firstMatch(Range range) {
		try { 
			// singleResult makes addResult return true, which the walk takes as the signal to stop
			// after the first match.
			singleResult = true;
			initMatcher();
			blockIterator.applyEditOnRange(range, matcher, isBackward());
			if (collected == null) {
				return null;
			} else {
				// The cast only holds when collected was built by addResult; firstMatch never gets
				// a target from the caller.
				return ((ArrayList) collected).get(0);
			}
		} finally {
			singleResult = false;
			collected = null;
		}
	}
	
	@Override
	public Object firstMatch(Range[] ranges) {
		try { 
			singleResult = true;
			initMatcher();
			blockIterator.applyEditOnRanges(ranges, matcher, isBackward());
			if (collected == null) {
				return null;
			} else {
				return ((ArrayList) collected).get(0);
			}
		} finally {
			singleResult = false;
			collected = null;
		}
	}

	void initMatcher() {
		if (matcher == null) {
			matcher = new BlockMatcher();
		}
	}

	/**
	 * Compare block collectors for equality.
	 * 
	 * @param obj
	 *           the object to compare
	 * @return true if both collector objects have the same formats and
	 *         configuration.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof BlockCollector) {
			BlockCollector other = (BlockCollector) obj;
			return other.getEditorKit() == getEditorKit() && other.isBackward() == isBackward() && other.mode == mode && GeneralUtils.isEqual(other.filters, filters) && GeneralUtils.isEqual(other.format, format);
		} else {
			return false;
		}
	}

	/**
	 * Clones the collector object.
	 * 
	 * @return a copy of the collector.
	 */
	@Override
	public Object clone() {
		return new BlockCollector(this);
	}

	final class BlockMatcher implements RangeMatcher {

		@Override
		public boolean matches(Range range, Node start, int startOffset, Node end, int endOffset) {
			Node blockNode;
			if (filters != null && filters.matches(range, start, startOffset, end, endOffset)) {
				return false;
			}
			if (format == null) {
				// Without a format every block qualifies. The format modes need a format value and
				// so add nothing here.
				switch (mode) {
				case MODE_RANGE:
					return addResult(range);
				case MODE_BLOCK_NODE:
					blockNode = getBlockNode((BlockRange) range);
					if (blockNode != null) {
						return addResult(blockNode);
					}
					// A block with no own element adds nothing and the walk goes on.
					break;
				case MODE_FRAGMENT:
					return addResult(newBlockFragment((BlockRange) range, start, startOffset, end, endOffset));
				case MODE_FRAGMENT_LIST:
					return addResult(collectInlineFragments((BlockRange) range, start, startOffset, end, endOffset));
				}
			} else {
				FormatValue formatValue = getEditorKit().getFormatForBlock((BlockRange) range, format.getFormatDescriptor());
				if (format.matches(formatValue)) {
					switch (mode) {
					case MODE_RANGE:
						return addResult(range);
					case MODE_BLOCK_NODE:
						blockNode = getBlockNode((BlockRange) range);
						if (blockNode != null) {
							return addResult(blockNode);
						}
						break;
					case MODE_FRAGMENT:
						return addResult(newBlockFragment((BlockRange) range, start, startOffset, end, endOffset));
					case MODE_FRAGMENT_LIST:
						return addResult(collectInlineFragments((BlockRange) range, start, startOffset, end, endOffset));
					case MODE_FORMAT:
						return addResult(formatValue);
					case MODE_FORMAT_BLOCK:
						return addResult(formatValue.getValueText());
					}
				}
			}
			return false;
		}

		private Node getBlockNode(BlockRange block) {
			// Only blocks backed by a single element give a node; element-less paragraph ranges
			// give null.
			if (!block.isElementBoundary()) {
				return block.getSingleElement();
			} else {
				return null;
			}
		}

		private BlockFragment newBlockFragment(BlockRange block, Node start, int startOffset, Node end, int endOffset) {
			return new BlockFragment(block, new CaretRange(start, startOffset, end, endOffset));
		}

		private BlockFragmentList collectInlineFragments(BlockRange block, Node start, int startOffset, Node end, int endOffset) {
			BlockFragmentList list = new BlockFragmentList(new ArrayList());
			CaretRange range = new CaretRange(start, startOffset, end, endOffset);
			list.setBlock(block);
			list.setRange(range);
			getEditorKit().getInlineToolkit().collectFragments(block, range, list, false);
			return list;
		}

		/**
		 * Collects lazily and returns singleResult, so a true return stops the walk when one match
		 * is enough.
		 */
		private boolean addResult(Object result) {
			if (collected == null) {
				collected = new ArrayList<Object>();
			}
			collected.add(result);
			return singleResult;
		}
	}
}
