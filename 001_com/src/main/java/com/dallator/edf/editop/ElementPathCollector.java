package com.dallator.edf.editop;

import com.dallator.edf.BlockLevelConfig;
import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatSet;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.RangeToolkit;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * A ElementPathCollector is used to collect elements on an ancestor path
 * based on a set of element filters.
 */
public class ElementPathCollector extends AbstractCollector {

	// return type
	public static final int RETURN_TYPE_ELEMENT = 0;
	public static final int RETURN_TYPE_ELEMENT_AS_NODE = 1;
	public static final int RETURN_TYPE_FORMAT = 2;
	public static final int RETURN_TYPE_STRING = 3;

	// members
	BlockLevelConfig elementConfig = BlockLevelConfig.ALL;
	ElementFragmentHandlerList elementFilters;
	FormatSet elementFormatSet;
	boolean useInlineFragments;
	int returnType = RETURN_TYPE_ELEMENT;
	BlockLevelIterator blockLevelIterator;

	// temp members
	private ElementFragmentHandler elementHandler;
	/**
	 * Result of a running collect or findFirst. It is set for the call and cleared in finally, so
	 * an instance is not reentrant and must not be shared across threads.
	 */
	Collection collection; // result
	/**
	 * When true, addResult returns true after the first hit, and the iteration stops there.
	 */
	boolean stopAtFirst; // only for findFirst()

	/**
	 * Ctor
	 */
	public ElementPathCollector() {
	}

	/**
	 * Derived ctor
	 */
	public ElementPathCollector(XMLEditorKit editorKit) {
		setEditorKit(editorKit);
	}

	/**
	 * Copy Ctor
	 */
	public ElementPathCollector(ElementPathCollector elementPathCollector) {
		// The filter list is rebuilt item by item, so the copy shares the filter objects but not
		// the list. The format set and config are shared references.
		setEditorKit(elementPathCollector.getEditorKit());
		setBackwards(elementPathCollector.getBackwards());
		setElementConfig(elementPathCollector.getElementConfig());
		int elementFilterCount = elementPathCollector.getElementFilterCount();
		for (int i = 0; i < elementFilterCount; i++)
			addElementFilter(elementPathCollector.getElementFilter(i));
		setElementFormatSet(elementPathCollector.getElementFormatSet());
		setUseInlineFragments(elementPathCollector.getUseInlineFragments());
		setReturnType(elementPathCollector.getReturnType());
	}

	/**
	 * An editor kit is available. Validate internal attributes.
	 */
	protected void setEditorKitImpl(XMLEditorKit editorKit) {
		super.setEditorKitImpl(editorKit);
		if (editorKit != null)
			blockLevelIterator = editorKit.getBlockLevelIterator();
		else
			blockLevelIterator = null;
	}

	/**
	 * Set the element configuration which will be used for the collect() method.
	 */
	public void setElementConfig(BlockLevelConfig blockLevelConfig) {
		this.elementConfig = blockLevelConfig;
	}

	/**
	 * Return the element configuration which will be used for the collect() method.
	 */
	public BlockLevelConfig getElementConfig() {
		return elementConfig;
	}

	/**
	 * Add an element filter.
	 */
	public boolean addElementFilter(ElementFragmentHandler elementFilter) {
		if (elementFilter != null) {
			if (elementFilters == null)
				elementFilters = new ElementFragmentHandlerList();
			return elementFilters.add(elementFilter);
		} else
			return false;
	}

	/**
	 * Remove a particular filter element.
	 */
	public boolean removeElementFilter(ElementFragmentHandler elementFilter) {
		if (elementFilters != null)
			return elementFilters.remove(elementFilter);
		else
			return false;
	}

	/**
	 * Remove all filter elements.
	 */
	public boolean removeAllElementFilters() {
		if (elementFilters != null)
			return elementFilters.removeAll();
		else
			return false;
	}

	/**
	 * Return the number of currently registered element filters.
	 */
	public int getElementFilterCount() {
		if (elementFilters != null)
			return elementFilters.getSize();
		else
			return 0;
	}

	/**
	 * Return the specified filter element.
	 */
	public ElementFragmentHandler getElementFilter(int i) {
		if (elementFilters != null)
			return elementFilters.get(i);
		else
			return null;
	}

	/**
	 * Set the element format set which will be used for the collect() method.
	 */
	public void setElementFormatSet(FormatSet elementFormatSet) {
		this.elementFormatSet = elementFormatSet;
	}

	/**
	 * Return the element format set which will be used for the collect() method.
	 */
	public FormatSet getElementFormatSet() {
		return elementFormatSet;
	}

	/**
	 * Usually one element corresponds to one fragment. It might be interesting to know
	 * what are the inline fragments within a block. If <code>useInlineFragments</code> is true
	 * then <code>collect()</code> will return <code>BlockFragmentList</code>s instead of <code>Block</code>s.
	 */
	public void setUseInlineFragments(boolean useInlineFragments) {
		this.useInlineFragments = useInlineFragments;
	}

	/**
	 * See <code>setUseInlineFragments()</code> for details.
	 */
	public boolean getUseInlineFragments() {
		return useInlineFragments;
	}

	/**
	 * The return type specifies what to return during collection: <code>RETURN_TYPE_ELEMENT</code>,
	 * <code>RETURN_TYPE_ELEMENT_AS_NODE</code>, <code>RETURN_TYPE_FORMAT</code> or <code>RETURN_TYPE_STRING</code>.
	 * <code>RETURN_TYPE_ELEMENT is default.</code>
	 */
	public void setReturnType(int returnType) {
		this.returnType = returnType;
	}

	/**
	 * See <code>setReturnType()</code>.
	 */
	public int getReturnType() {
		return returnType;
	}

	/**
	 * Collect elements based on the given values.
	 */
	public Collection collect(Range range, Collection collection, boolean reset) {
		// With reset false, results are appended to what the caller's collection already holds. A
		// null collection is created on the first hit.
		if (reset && collection != null)
			collection.clear();
		try {
			this.collection = collection;
			ensureElementHandler();
			// Throws if no editor kit has been set, because blockLevelIterator is null until then.
			blockLevelIterator.iterateAncestorPath(range, elementConfig, elementHandler, getBackwards());
			return this.collection;
		} finally {
			this.collection = null;
		}
	}

	/**
	 * Collect elements based on the given values.
	 */
	public Collection collect(Range[] ranges, Collection collection, boolean reset) {
		if (reset && collection != null)
			collection.clear();
		try {
			this.collection = collection;
			if (ranges != null) {
				int size = ranges.length;
				for (int i = 0; i < size; i++) {
					ensureElementHandler();
					blockLevelIterator.iterateAncestorPath(ranges[i], elementConfig, elementHandler, getBackwards());
				}
			}
			return this.collection;
		} finally {
			this.collection = null;
		}
	}

	// Collector
	
	/**
	 * This convenience method iterates the specified <code>Range</code>s and returns the first
	 * <code>Object</code> that meets the criteria of the collector implementation.
	 */
	public Object findFirst(Range range) {
		try {
			stopAtFirst = true;
			ensureElementHandler();
			blockLevelIterator.iterateAncestorPath(range, elementConfig, elementHandler, getBackwards());
			// The collection is only created by addResult, so null means no match. Otherwise it is
			// an ArrayList whose first entry is the match.
			if (collection == null)
				return null;
			else
				return ((ArrayList)collection).get(0);
		} finally {
			stopAtFirst = false;
			collection = null;
		}
	}

	/**
	 * This convenience method iterates the specified <code>Range</code>s and returns the first
	 * <code>Object</code> that meets the criteria of the collector implementation.
	 */
	public Object findFirst(Range[] ranges) {
		try {
			stopAtFirst = true;
			if (ranges != null) {
				int size = ranges.length;
				for (int i = 0; i < size; i++) {
					ensureElementHandler();
					blockLevelIterator.iterateAncestorPath(ranges[i], elementConfig, elementHandler, getBackwards());
					// Stops at the first range that yields a hit. Later ranges are not visited.
					if (collection != null)
						return ((ArrayList)collection).get(0);
				}
			}
			return null;
		} finally {
			stopAtFirst = false;
			collection = null;
		}
	}

	// private

	void ensureElementHandler() {
		if (elementHandler == null)
			elementHandler = new ElementHandlerImpl();
	}

	// Object

	public boolean equals(Object object) {
		if (object == this)
			return true;
		else if (object instanceof ElementPathCollector) {
			ElementPathCollector other = (ElementPathCollector)object;
			// The editor kit is compared by identity and the other fields by value. The handler
			// and the temporary fields are ignored.
			return other.getEditorKit() == getEditorKit() &&
			           other.getBackwards() == getBackwards() &&
			           other.returnType == returnType &&
			           other.useInlineFragments == useInlineFragments &&
			           SystemToolkit.objectEquals(other.elementConfig, elementConfig) &&
				   SystemToolkit.objectEquals(other.elementFilters, elementFilters) &&
		   	  SystemToolkit.objectEquals(other.elementFormatSet, elementFormatSet);
		} else
			return false;
	}

	public Object clone() {
		return new ElementPathCollector(this);
	}

	// ElementHandlerImpl

	final class ElementHandlerImpl implements ElementFragmentHandler {

		public boolean handleElementFragment(Range contextRange, Node fragmentStart, int fragmentStartIndex, Node fragmentEnd, int fragmentEndIndex) {
			// A range that is the only child of its parent is replaced by that parent (never the
			// document root), so the enclosing element is what gets reported.
			Range range = unwrapOnlyChild(contextRange);
			// A filter that returns true vetoes the fragment. With no filters, every fragment goes
			// on to the format check.
			if (elementFilters == null || !elementFilters.handleElementFragment(range, fragmentStart, fragmentStartIndex, fragmentEnd, fragmentEndIndex)) {
				if (elementFormatSet == null) {
					switch (returnType) {
						case RETURN_TYPE_ELEMENT:
							// Inline fragments are only used when the fragment's bounds are known.
							// Otherwise the whole block is returned.
							if (range instanceof Block && fragmentStart != null && fragmentEnd != null && useInlineFragments)
								return addResult(createBlockFragmentList((Block)range, fragmentStart, fragmentStartIndex, fragmentEnd, fragmentEndIndex));
							else
								return addResult(range);
						case RETURN_TYPE_ELEMENT_AS_NODE:
							Node node = getElementNode(range);
							if (node != null)
								return addResult(node);
							// Anonymous blocks have no element to return and are skipped without
							// stopping the iteration.
							break;
					}
				} else { // elementFormatSet != null
					// With a format set, only elements whose format for its descriptor is in the
					// set are reported. The FORMAT and STRING return types work only in this
					// branch and return nothing without a set.
					Format format = getEditorKit().getFormatForElement(range, elementFormatSet.getFormatDescriptor());
					if (elementFormatSet.contains(format)) {
						switch (returnType) {
							case RETURN_TYPE_ELEMENT:
								if (range instanceof Block && fragmentStart != null && fragmentEnd != null && useInlineFragments)
									return addResult(createBlockFragmentList((Block)range, fragmentStart, fragmentStartIndex, fragmentEnd, fragmentEndIndex));
								else
									return addResult(range);
							case RETURN_TYPE_ELEMENT_AS_NODE:
								Node node = getElementNode(range);
								if (node != null)
									return addResult(node);
								break;
							case RETURN_TYPE_FORMAT:
								return addResult(format);
							case RETURN_TYPE_STRING:
								return addResult(format.getValueText());
						}
					}
				}
			}
			return false;
		}

		// helpers

		private Range unwrapOnlyChild(Range range) {
			if (blockLevelIterator.isOnlyChild(range, BlockLevelConfig.ALL)) {
				BoundaryContainer parent = blockLevelIterator.getParent(range, BlockLevelConfig.NO_DOCUMENT_ROOT);
				if (parent != null)
					return parent;
			}
			return range;
		}

		private BlockFragmentList createBlockFragmentList(Block block, Node fragmentStart, int fragmentStartIndex, Node fragmentEnd, int fragmentEndIndex) {
			// Starts with an empty list that collectFragments fills with the inline fragments of
			// the block inside the given bounds.
			BlockFragmentList fragmentList = new BlockFragmentList(new ArrayList());
			BoundaryContainer fragment = new BoundaryContainer(fragmentStart, fragmentStartIndex, fragmentEnd, fragmentEndIndex);
			fragmentList.setBlock(block);
			fragmentList.setFragment(fragment);
			getEditorKit().getInlineToolkit().collectFragments(block, fragment, fragmentList, false);
			return fragmentList;
		}

		private Node getElementNode(Range range) {
			if (range instanceof Block) {
				Block block = (Block)range;
				if (!block.isAnonymous())
					return block.getBlockElement();
				else
					return null;
			} else
				return RangeToolkit.getSingleNodeFragmentNode(range);
		}

		private boolean addResult(Object object) {
			if (collection == null)
				collection = new ArrayList();
			collection.add(object);
			// Returning true tells the iterator to stop, which only happens in findFirst mode.
			return stopAtFirst;
		}
	}
}
