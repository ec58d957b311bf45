package com.dallator.edf.inline;

import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.EditableElementConfig;
import com.dallator.edf.EditableElementIterator;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.editop.AbstractCollector;
import com.dallator.edf.editop.ElementFragmentHandler;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatSet;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * This class fulfils all tasks related to the collection of inline node
 * fragments associated to a given text range. Different sets of filters can be
 * applied to identify nodes and also the format of nodes can be acquired.
 * Moreover, depending on the return type the returned collection
 * contains entities of different type:
 * <ul>
 * <li>{@link BoundaryContainer}</li>
 * <li>Inline Nodes</li>
 * <li>{@link BoundaryContainer} representing inline nodes</li>
 * <li>Formats</li>
 * <li>Strings containing the format values of inline nodes.</li>
 * </ul>
 */
public final class InlineFragmentCollector extends AbstractCollector {

    /**
     * Return type for fragments.
     */
    public static final int RETURN_TYPE_FRAGMENT = 0;

    /**
     * Return type for nodes.
     */
    public static final int RETURN_TYPE_NODE = 1;

    /**
     * Return type for nodes as ranges.
     */
    public static final int RETURN_TYPE_NODE_AS_RANGE = 2;

    /**
     * Return type for formats.
     */
    public static final int RETURN_TYPE_FORMAT = 3;

    /**
     * Return type for strings.
     */
    public static final int RETURN_TYPE_STRING = 4;

    /**
     * Indicates, which type of entity is returned. Default is
     * RETURN_TYPE_FRAGMENT.
     */
    int returnType = RETURN_TYPE_FRAGMENT;

    /**
     * Indicates, which node types are considered. DEFAULT is
     * FRAGMENTS_INLINE_ONLY.
     */
    EditableElementConfig inlineFragmentConfig = EditableElementConfig.FRAGMENTS_INLINE_ONLY;

    /**
     * Set of filters to be applied to all nodes visited during iteration
     */
    InlineFragmentHandlerList inlineFragmentFilters;

    /**
     * Format required on inline nodes.
     */
    FormatDescriptor inlineNodeDescriptor;

    /**
     * Format required on value of inline nodes. If set, works in conjunction
     * with parameter <code>nodeValueSet</code>.
     */
    FormatDescriptor nodeValueDescriptor;

    /**
     * Set of formats; value of inline nodes must be part of this set. Works
     * only in conjunction with parameter <code>nodeValueDescriptor</code>.
     * Default is <code>null</code>, i.e. any format can be used on inline nodes.
     */
    FormatSet nodeValueSet;

    /**
     * Currently active block level iterator.
     */
    BlockLevelIterator blockLevelIterator;

    /**
     * Currently active block level fragment handler.
     */
    ElementFragmentHandler blockFragmentHandler;

    /**
     * Inline toolkit of the current editor kit.
     */
    InlineToolkit inlineToolkit;

    /**
     * Currently active iterator.
     */
    EditableElementIterator editableElementIterator;

    /**
     * Collects the results of inline node iteration operations.
     */
    Collection results;

    /**
     * If set to <code>true</code> then the inline node iteration operation
     * stops after the first node is found.
     */
    boolean stopAfterFirst;

    /**
     * Visited nodes.
     */
    HashSet visitedNodes;

    /**
     * Handler that process the results of inline node iteration.
     */
    InlineFragmentHandler inlineNodeHandler;

    /**
     * Constructor.
     */
    public InlineFragmentCollector() {
	super();
    }

    /**
     * Constructor.
     *
     * @param editorKit
     *            Editor kit.
     */
    public InlineFragmentCollector(final XMLEditorKit editorKit) {
	super();
	// Routed through setEditorKit so the cached inline toolkit and both iterators are taken from
	// the kit; the collect and findFirst methods use them without null checks.
	setEditorKit(editorKit);
    }

    /**
     * Copy constructor.
     *
     * @param collector
     *            Collector to copy from.
     */
    public InlineFragmentCollector(final InlineFragmentCollector collector) {
	super();
	// The editor kit is set first so the cached toolkit and iterators exist before any other
	// setting is copied.
	setEditorKit(collector.getEditorKit());
	setBackwards(collector.getBackwards());
	setInlineFragmentConfig(collector.getInlineFragmentConfig());
	final int size = collector.getInlineFragmentFilterCount();
	InlineFragmentHandler handler;
	// Filters are added one by one into a new list owned by this instance, so later adds or
	// removes on either collector leave the other's list unchanged. The handler objects themselves
	// are shared, not duplicated.
	for (int i = 0; i < size; i++) {
	    handler = collector.getInlineFragmentFilter(i);
	    addInlineFragmentFilter(handler);
	}
	// Descriptors and the format set are shared by reference; both collectors see any change made
	// to one of these objects.
	setInlineNodeDescriptor(collector.getInlineNodeDescriptor());
	setNodeValueDescriptor(collector.getNodeValueDescriptor());
	setNodeValueSet(collector.getNodeValueSet());
	setReturnType(collector.getReturnType());
    }

    /**
     * This methods is invoked when being associated with a new editor kit.
     *
     * @param editorKit
     *            Editor kit.
     */
    protected void setEditorKitImpl(final XMLEditorKit editorKit) {
	super.setEditorKitImpl(editorKit);
	if (editorKit != null) {
	    // These three are read by every collect and findFirst call, so they must follow the kit. A
	    // later kit change replaces them and clearing the kit sets them to null.
	    inlineToolkit = editorKit.getInlineToolkit();
	    editableElementIterator = editorKit.getEditableElementIterator();
	    blockLevelIterator = editorKit.getBlockLevelIterator();
	} else {
	    inlineToolkit = null;
	    editableElementIterator = null;
	    blockLevelIterator = null;
	}
    }

    /**
     * Allows to define which types of nodes are handled during iteration.
     *
     * @param fragmentConfig
     *            Fragment config.
     */
    public void setInlineFragmentConfig(
	    final EditableElementConfig fragmentConfig) {
	inlineFragmentConfig = fragmentConfig;
    }

    /**
     * @return Fragment config.
     */
    public EditableElementConfig getInlineFragmentConfig() {
	return inlineFragmentConfig;
    }

    /**
     * Allows to add an inline node filters that is applied to all nodes visited
     * during iteration.
     *
     * @param filter
     *            Filter to add.
     * @return <code>true</code> if the specified value has been added.
     */
    public boolean addInlineFragmentFilter(final InlineFragmentHandler filter) {
	// A null filter is ignored and the list is only created on the first real add, so a collector
	// without filters keeps inlineFragmentFilters null and skips filtering entirely.
	if (filter != null) {
	    if (inlineFragmentFilters == null) {
		inlineFragmentFilters = new InlineFragmentHandlerList();
	    }
	    return inlineFragmentFilters.add(filter);
	}
	return false;
    }

    /**
     * Removes the specified inline node filter.
     *
     * @param filter
     *            Filter to remove.
     * @return <code>true</code> if the specified value has been removed.
     */
    public boolean removeInlineFragmentFilter(final InlineFragmentHandler filter) {
	if (inlineFragmentFilters != null) {
	    // Removal goes by identity in the list, so an equal but different handler instance is not
	    // removed.
	    return inlineFragmentFilters.remove(filter);
	}
	return false;
    }

    /**
     * Removes all filters.
     *
     * @return <code>true</code> if at least one filter has been removed.
     */
    public boolean removeAllInlineFragmentFilters() {
	if (inlineFragmentFilters != null) {
	    return inlineFragmentFilters.removeAll();
	}
	return false;
    }

    /**
     * @return Number of inline node filters.
     */
    public int getInlineFragmentFilterCount() {
	if (inlineFragmentFilters != null) {
	    return inlineFragmentFilters.getSize();
	}
	return 0;
    }

    /**
     * @param index
     *            Index.
     * @return Filter at the specified index.
     */
    public InlineFragmentHandler getInlineFragmentFilter(final int index) {
	if (inlineFragmentFilters != null) {
	    return inlineFragmentFilters.get(index);
	}
	return null;
    }

    /**
     * Allows to specify the format of acceptable inline nodes. Nodes that do
     * not match the specified format requirements are discarded. The default is
     * <code>null</code> meaning any inline node is accepted.
     *
     * @param descriptor
     *            Format to set.
     */
    public void setInlineNodeDescriptor(final FormatDescriptor descriptor) {
	inlineNodeDescriptor = descriptor;
    }

    /**
     * @return Format.
     */
    public FormatDescriptor getInlineNodeDescriptor() {
	return inlineNodeDescriptor;
    }

    /**
     * Allows to specify a format descriptor. This object allows to acquire the
     * format of a specified nodes value.
     *
     * @param descriptor
     *            Descriptor
     */
    public void setNodeValueDescriptor(final FormatDescriptor descriptor) {
	nodeValueDescriptor = descriptor;
    }

    /**
     * @return Node value descriptor.
     */
    public FormatDescriptor getNodeValueDescriptor() {
	return nodeValueDescriptor;
    }

    /**
     * Allows to set a set of formats that constrains the formats of accepted
     * nodes. Use in conjunction with parameter <code>nodeValueDescriptor</code>.
     *
     * @param set
     *            Format set.
     */
    public void setNodeValueSet(final FormatSet set) {
	nodeValueSet = set;
    }

    /**
     * @return Format set.
     */
    public FormatSet getNodeValueSet() {
	return nodeValueSet;
    }

    /**
     * Allows to set the way inline nodes are processed. Possible values are:
     * <ul>
     * <li><code>RETURN_TYPE_FRAGMENT</code>: node entries encountered
     * during iteration are copied as {@link BoundaryContainer}</li>
     * <li><code>RETURN_TYPE_NODE</code>: node entries encountered during
     * iteration are copied in their original form</li>
     * <li><code>RETURN_TYPE_NODE_AS_RANGE</code>: node entries encountered
     * during iteration are transformed to a {@link BoundaryContainer} that
     * represents the node</li>
     * <li><code>RETURN_TYPE_FORMAT</code> : nodes entries encountered during
     * iteration are transformed to format objects. Note that
     * <code>nodeValueDescriptor</code> has to be specified accordingly</li>
     * <li><code>RETURN_TYPE_STRING</code>: node entries encountered during
     * iteration are transformed to strings. Note that
     * <code>nodeValueDescriptor</code> has to be specified accordingly</li>
     * </ul>
     * The default is <code>RETURN_TYPE_FRAGMENT</code>.
     *
     * @param returnType
     *            Return type.
     */
    public void setReturnType(final int returnType) {
	this.returnType = returnType;
    }

    /**
     * @return Return type.
     */
    public int getReturnType() {
	return returnType;
    }

    /**
     * Fills a collection with the block node entries within a given range.
     * These block node entries might be in form of block, editable fragments
     * and inline formatted entities.
     *
     * @param range
     *            Range to analyze.
     * @param collection
     *            Collection to be filled. If <code>null</code> then a new
     *            {@link ArrayList} will be created as soon as a result is
     *            found.
     * @param resetCollection
     *            Reset the collection prior to iterating.
     * @return The filled collection, or <code>null</code> if
     *         <code>null</code> was passed and no results were found.
     * @see #setEditorKit(XMLEditorKit)
     */
    public Collection collect(final Range range, final Collection collection,
	    final boolean resetCollection) {
	// With resetCollection false, matches are appended after any entries the caller already put in
	// the collection.
	if (resetCollection && (collection != null)) {
	    collection.clear();
	}
	try {
	    // results is the shared sink the inner handlers append to; a null collection stays null
	    // until addResult creates an ArrayList for the first match, which is why null can come
	    // back.
	    results = collection;
	    // The block handler is created lazily once and reused; it forwards every block fragment to
	    // the same inline handler and shared state.
	    initBlockFragmentHandler();
	    blockLevelIterator.iterateBlockFragments(range,
		    blockFragmentHandler, getBackwards());
	    return results;
	} finally {
	    // Cleared in finally so a later call never writes into this caller's collection, even if
	    // iteration throws. The collector is not reentrant, since results, stopAfterFirst and
	    // visitedNodes are instance fields shared by every call.
	    results = null;
	    if (visitedNodes != null) {
		// visitedNodes keeps a node from being reported twice within one call. It must be emptied
		// between calls or nodes from an earlier call would be skipped.
		visitedNodes.clear();
	    }
	}
    }

    /**
     * Fills a collection with the block node entries within a given range.
     * These block node entries might be in form of block, editable fragments
     * and inline formatted entities.
     *
     * @param ranges
     *            Ranges to analyze.
     * @param collection
     *            Collection to be filled. If <code>null</code> then a new
     *            {@link ArrayList} will be created as soon as a result is
     *            found.
     * @param resetCollection
     *            Reset the collection prior to iterating.
     * @return The filled collection, or <code>null</code> if
     *         <code>null</code> was passed and no results were found.
     * @see #setEditorKit(XMLEditorKit)
     */
    public Collection collect(final Range[] ranges, final Collection collection,
	    final boolean resetCollection) {
	if (resetCollection && (collection != null)) {
	    collection.clear();
	}
	try {
	    results = collection;
	    initBlockFragmentHandler();
	    blockLevelIterator.iterateBlockFragments(ranges,
		    blockFragmentHandler, getBackwards());
	    return results;
	} finally {
	    results = null;
	    if (visitedNodes != null) {
		visitedNodes.clear();
	    }
	}
    }

    /**
     * Returns the first node entry within a given range that meets the
     * requirements defined by this instance. These block node entries might be
     * in form of block, editable fragments and inline formatted entities.
     *
     * @param range
     *            Range to analyze.
     * @return Node entry matching the requirements.
     * @see #setEditorKit(XMLEditorKit)
     */
    public Object findFirst(final Range range) {
	try {
	    // With this flag addResult returns true after the first match, which tells the iterator to
	    // stop. Results therefore hold at most that single element.
	    stopAfterFirst = true;
	    initBlockFragmentHandler();
	    blockLevelIterator.iterateBlockFragments(range,
		    blockFragmentHandler, getBackwards());
	    // results starts null here because findFirst takes no collection, so a non-null value is
	    // always the ArrayList created by addResult with at least one element, making the cast and
	    // get(0) valid.
	    return results == null ? null : ((ArrayList) results).get(0);
	} finally {
	    // Reset in finally so a later collect call gathers all matches instead of stopping after
	    // the first.
	    stopAfterFirst = false;
	    results = null;
	    if (visitedNodes != null) {
		visitedNodes.clear();
	    }
	}
    }

    /**
     * Returns the first node entry within a given range that meets the
     * requirements defined by this instance. These block node entries might be
     * in form of block, editable fragments and inline formatted entities.
     *
     * @param ranges
     *            Ranges to analyze.
     * @return Node entry matching the requirements.
     * @see #setEditorKit(XMLEditorKit)
     */
    public Object findFirst(final Range[] ranges) {
	try {
	    stopAfterFirst = true;
	    initBlockFragmentHandler();
	    blockLevelIterator.iterateBlockFragments(ranges,
		    blockFragmentHandler, getBackwards());
	    return results == null ? null : ((ArrayList) results).get(0);
	} finally {
	    stopAfterFirst = false;
	    results = null;
	    if (visitedNodes != null) {
		visitedNodes.clear();
	    }
	}
    }

    /**
     * Fills a collection with the inline node entries within a given range of
     * a block.
     *
     * @param block
     *            Block within which the specified range is located.
     * @param range
     *            Range to analyze.
     * @param collection
     *            Collection to be filled. If <code>null</code> then a new
     *            ArrayList will be created as soon as a result is found.
     * @param resetCollection
     *            Reset the collection prior to iterating.
     * @return The filled collection, or <code>null</code> if
     *         <code>null</code> was passed and no results were found.
     * @see #setEditorKit(XMLEditorKit)
     */
    public Collection collect(final Block block, final Range range,
	    final Collection collection, final boolean resetCollection) {
	// The Range is split into its DOM boundary points, which are assumed to lie within the given
	// block.
	return collect(block, range.getStartContainer(), range.getStartOffset(),
		range.getEndContainer(), range.getEndOffset(), collection,
		resetCollection);
    }

    /**
     * Fills a collection with the inline node entries within a given range of
     * a block.
     *
     * @param block
     *            Block to iterate.
     * @param startNode
     *            Start node.
     * @param startOffset
     *            Start offset.
     * @param endNode
     *            End node.
     * @param endOffset
     *            End offset.
     * @param collection
     *            Collection to be filled. If <code>null</code> then a new
     *            ArrayList will be created as soon as a result is found.
     * @param resetCollection
     *            Reset the collection prior to iterating.
     * @return The filled collection, or <code>null</code> if
     *         <code>null</code> was passed and no results were found.
     * @see #setEditorKit(XMLEditorKit)
     */
    public Collection collect(final Block block, final Node startNode,
	    final int startOffset, final Node endNode, final int endOffset,
	    final Collection collection, final boolean resetCollection) {
	if (resetCollection && (collection != null)) {
	    collection.clear();
	}
	try {
	    results = collection;
	    initInlineNodeHandler();
	    // Unlike the Range-based overloads, this runs the inline iteration on one block directly
	    // and skips the block level iterator.
	    editableElementIterator.iterate(block, startNode, startOffset,
		    endNode, endOffset, inlineFragmentConfig, inlineNodeHandler,
		    getBackwards(), false);
	    return results;
	} finally {
	    results = null;
	    if (visitedNodes != null) {
		visitedNodes.clear();
	    }
	}
    }

    /**
     * Returns the first node entry within a given range. These block node
     * entries might be in form of block, editable fragments and inline
     * formatted entities.
     *
     * @param block
     *            Block to iterate.
     * @param range
     *            Range to analyze.
     * @return Node entry matching the requirements.
     * @see #setEditorKit(XMLEditorKit)
     */
    public Object findFirst(final Block block, final Range range) {
	return findFirst(block, range.getStartContainer(),
		range.getStartOffset(), range.getEndContainer(),
		range.getEndOffset());
    }

    /**
     * Returns the first node entry within a given range. These block node
     * entries might be in form of block, editable fragments and inline
     * formatted entities.
     *
     * @param block
     *            Block to iterate.
     * @param startNode
     *            Start node.
     * @param startOffset
     *            Start offset.
     * @param endNode
     *            End node.
     * @param endOffset
     *            End offset.
     * @return Node entry matching the requirements.
     * @see #setEditorKit(XMLEditorKit)
     */
    public Object findFirst(final Block block, final Node startNode,
	    final int startOffset, final Node endNode, final int endOffset) {
	try {
	    stopAfterFirst = true;
	    initInlineNodeHandler();
	    editableElementIterator.iterate(block, startNode, startOffset,
		    endNode, endOffset, inlineFragmentConfig, inlineNodeHandler,
		    getBackwards(), false);
	    // The same rule as the Range-based findFirst applies: a non-null results is always an
	    // ArrayList created by addResult with at least one element.
	    return results == null ? null : ((ArrayList) results).get(0);
	} finally {
	    stopAfterFirst = false;
	    results = null;
	    if (visitedNodes != null) {
		visitedNodes.clear();
	    }
	}
    }

    /**
     * Initializes inline node handler.
     */
    void initInlineNodeHandler() {
	if (inlineNodeHandler == null) {
	    inlineNodeHandler = new InlineNodeHandler();
	}
    }

    /**
     * Initializes block fragment handler.
     */
    void initBlockFragmentHandler() {
	if (blockFragmentHandler == null) {
	    blockFragmentHandler = new BlockFragmentDelegateHandler();
	}
    }

    /**
     * Used to compare to InlineFragmentCollector objects.
     *
     * @param object
     *            Object to compare to.
     * @return <code>true</code> if the given object is equal.
     */
    public boolean equals(final Object object) {
	if (object instanceof InlineFragmentCollector) {
	    final InlineFragmentCollector other = (InlineFragmentCollector) object;
	    // The editor kit is compared by identity while the other settings use objectEquals. The
	    // same filters in a different order make inlineFragmentFilters unequal only if that list's
	    // equals checks order. No hashCode is defined alongside this equals.
	    return ((other.getEditorKit() == getEditorKit())
		    && (other.getBackwards() == getBackwards())
		    && (other.returnType == returnType)
		    && SystemToolkit.objectEquals(other.inlineFragmentConfig,
			    inlineFragmentConfig)
		    && SystemToolkit.objectEquals(other.inlineFragmentFilters,
			    inlineFragmentFilters)
		    && SystemToolkit.objectEquals(other.inlineNodeDescriptor,
			    inlineNodeDescriptor)
		    && SystemToolkit.objectEquals(other.nodeValueDescriptor,
			    nodeValueDescriptor) && SystemToolkit
			    .objectEquals(other.nodeValueSet, nodeValueSet));
	}
	return false;
    }

    /**
     * Clones this instance by creating an InlineFragmentCollector object with
     * the same values of this one.
     *
     * @return Clone of this instance.
     */
    public Object clone() {
	// Cloning goes through the copy constructor, so per-call state such as results and
	// visitedNodes starts fresh.
	return new InlineFragmentCollector(this);
    }

    /**
     * Handler being applied to block level fragments. It delegates each block
     * fragment to the inline node iteration.
     */
    final class BlockFragmentDelegateHandler implements ElementFragmentHandler {

	/**
	 * Constructor.
	 */
	public BlockFragmentDelegateHandler() {
	    super();
	}

	/**
	 * Handler method.
	 *
	 * @param block
	 *            Current block.
	 * @param startNode
	 *            Start node.
	 * @param startOffset
	 *            Start offset.
	 * @param endNode
	 *            End node.
	 * @param endOffset
	 *            End offset.
	 * @return Result of the inline node iteration of the block.
	 */
	public boolean handleElementFragment(final Range block,
		final Node startNode, final int startOffset,
		final Node endNode, final int endOffset) {
	    initInlineNodeHandler();
	    // Block fragments come in as Range and are cast to Block, so the block level iterator must
	    // pass Block instances. The inline result becomes this handler's result, so a stop after
	    // the first match also ends block iteration.
	    return editableElementIterator.iterate(((Block) block), startNode,
		    startOffset, endNode, endOffset, inlineFragmentConfig,
		    inlineNodeHandler, getBackwards(), false);
	}

    }

    /**
     * Handles inline nodes encountered during iteration, decides whether the
     * current node is a candidate to be included in the result collection.
     * If so, it transforms it appropriate and putts it the container for
     * results.
     */
    final class InlineNodeHandler implements InlineFragmentHandler {

	/**
	 * Constructor.
	 */
	public InlineNodeHandler() {
	    super();
	}

	/**
	 * This is the callback method invoked by {@link EditableElementIterator} during
	 * iteration of a specified block.
	 *
	 * @param block
	 *            Block being iterated.
	 * @param fragmentContainer
	 *            Inline fragment being iterated.
	 * @return <code>true</code> iff iteration of the current block should
	 *         stop.
	 */
	public boolean handleInlineFragment(final Block block,
		final BoundaryContainer fragmentContainer) {
	    // Apply filters.
	    if ((inlineFragmentFilters != null)
		    && inlineFragmentFilters.handleInlineFragment(block,
			    fragmentContainer)) {
		// Do not consider this node.
		return false;
	    }
	    // With no inline descriptor every unfiltered fragment is added as is, whatever returnType
	    // and nodeValueDescriptor say, and no duplicate check is made.
	    if (inlineNodeDescriptor == null) {
		return addResult(fragmentContainer);
	    }
	    // Get node within node container.
	    final Node node = inlineToolkit.getFragmentNode(fragmentContainer);
	    if ((node != null) && inlineNodeDescriptor.isSameFormat(node)) {
		return handleFormattedNode(fragmentContainer, node);
	    }
	    // Retrieve the node which has the same format.
	    final Node parentNode = inlineToolkit.getNodeWithSameFormat(
		    fragmentContainer, block, inlineNodeDescriptor);
	    if (parentNode != null) {
		return handleFormattedNode(fragmentContainer, parentNode);
	    }
	    return false;
	}

	/**
	 * Handles the final decision whether inline node being encountered is
	 * in fact contained within the result set.
	 *
	 * @param cntr
	 *            Boundary container equivalent to iterated inline node.
	 * @param node
	 *            Node.
	 * @return <code>true</code> iff iteration of the current block should
	 *         stop.
	 * @see #handleInlineFragment(Block, BoundaryContainer)
	 */
	private boolean handleFormattedNode(final BoundaryContainer cntr,
		final Node node) {
	    if (visitedNodes == null) {
		visitedNodes = new HashSet();
	    }
	    // Several fragments can resolve to the same formatted node, for example text pieces inside
	    // one element. Only the first of them is handled, so each node appears at most once per
	    // call.
	    if (visitedNodes.add(node)) {
		// Without a value descriptor no Format exists, so RETURN_TYPE_FORMAT and
		// RETURN_TYPE_STRING add nothing. The node is still marked as visited.
		if (nodeValueDescriptor == null) {
		    switch (returnType) {
		    case RETURN_TYPE_FRAGMENT:
			return addResult(cntr);
		    case RETURN_TYPE_NODE:
			return addResult(node);
		    case RETURN_TYPE_NODE_AS_RANGE:
			return addResult((new BoundaryContainer(node)));
		    }
		} else {
		    final Format format = nodeValueDescriptor.getFormat(node);
		    // A node whose value has no format is skipped. A null nodeValueSet accepts any
		    // non-null format.
		    if ((format != null)
			    && ((nodeValueSet == null) || nodeValueSet
				    .contains(format))) {
			switch (returnType) {
			case RETURN_TYPE_FRAGMENT:
			    return addResult(cntr);
			case RETURN_TYPE_NODE:
			    return addResult(node);
			case RETURN_TYPE_NODE_AS_RANGE:
			    return addResult((new BoundaryContainer(node)));
			case RETURN_TYPE_FORMAT:
			    return addResult(format);
			case RETURN_TYPE_STRING:
			    return addResult(format.getValueText());
			}
		    }
		}
	    }
	    // Reached for duplicates, rejected formats and return types that produce no result;
	    // iteration continues.
	    return false;
	}

	/**
	 * Adds the given result object to the result set.
	 *
	 * @param result
	 *            Result to add.
	 * @return <code>true</code> iff <code>stopAfterFirst</code> is
	 *         <code>true</code>.
	 */
	private boolean addResult(final Object result) {
	    // The ArrayList is created lazily, so callers passing null get null back when nothing
	    // matched.
	    if (results == null) {
		results = new ArrayList();
	    }
	    results.add(result);
	    // Returning stopAfterFirst makes the first added result end iteration only in findFirst;
	    // collect keeps going.
	    return stopAfterFirst;
	}

    }

}
