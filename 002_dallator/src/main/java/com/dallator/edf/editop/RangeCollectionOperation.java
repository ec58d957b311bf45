/*
 * Walks the blocks of one or more DOM ranges with the kit's block iterator and collects what each
 * visited range yields: the range itself, a fragment list for a whole block, its single node, or
 * its format. Per-call state lives in the results and singleResult fields. The inner
 * MatchCollector reads and fills these while applyBlockEdit drives it, and finally blocks reset
 * them so nothing carries over into the next call. Configuration (direction, range mode, filters,
 * format filter, whole-block flag and result type) is copied by the copy constructor and compared
 * by equals. A kit must be set before collecting, because blockIterator comes from it.
 */
package com.dallator.edf.editop;

import com.dallator.editor.BlockRangeFinder;
import com.dallator.editor.IterationMode;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.format.FormatSet;
import com.dallator.edf.format.FormatValue;
import com.dallator.util.ObjectUtils;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class RangeCollectionOperation extends RangeScanner {
    /**
     * MODE_RANGE adds ranges or fragment lists, and MODE_NODE adds nodes. MODE_FORMAT adds a
     * FormatValue and MODE_FORMAT_INLINE adds its value text; these two format modes yield output
     * only when a format filter is set.
     */
    public static final int MODE_RANGE = 0;
    public static final int MODE_NODE = MODE_RANGE + 1;
    public static final int MODE_FORMAT = MODE_NODE + 1;
    public static final int MODE_FORMAT_INLINE = MODE_FORMAT + 1;

    /**
     * Passed unchanged to every applyBlockEdit call.
     */
    IterationMode rangeMode = IterationMode.NO_OPTIONS;
    /**
     * Any range this composite matches is skipped. Stays null until addFilter receives the first
     * non-null matcher.
     */
    CompositeRangeMatcher filter;
    FormatSet formatFilter;
    boolean wholeBlocks;
    int resultType = MODE_RANGE;

    BlockRangeFinder blockIterator;

    /**
     * Created once by ensureCollector and reused by every later call on this instance.
     */
    private RangeMatcher collector;
    /**
     * Output of the call in progress, null outside a call. While it is null, the first addResult
     * creates an ArrayList for it.
     */
    Collection results;
    /**
     * True only inside the firstResult methods, where it becomes the collector's answer after each
     * added result.
     */
    boolean singleResult;


    // ========================================================================
    // Construction
    // ========================================================================

    public RangeCollectionOperation() {
    }

    public RangeCollectionOperation(final XMLEditorKit kit) {
        setKitIfChanged(kit);
    }

    /**
     * Filters are re-added one by one, so the copy gets its own composite holding the same matcher
     * objects. The collector and any results are not copied.
     */
    public RangeCollectionOperation(final RangeCollectionOperation operation) {
        setKitIfChanged(operation.getEditorKit());
        setBackward(operation.isBackward());
        setRangeMode(operation.getRangeMode());

        for (int i = 0, f = operation.filterCount(); i < f; i++)
            addFilter(operation.getFilter(i));

        setFormatFilter(operation.getFormatFilter());
        setWholeBlocks(operation.isWholeBlocks());
        setResultType(operation.getResultType());
    }


    // ========================================================================
    // Basic access
    // ========================================================================

    @Override
    protected void setEditorKit(final XMLEditorKit kit) {
        super.setEditorKit(kit);

        // blockIterator follows the kit and becomes null when the kit is cleared.
        if (kit != null)
            blockIterator = kit.getBlockLevelIterator();
        else
            blockIterator = null;
    }

    public void setRangeMode(final IterationMode rangeMode) {
        this.rangeMode = rangeMode;
    }

    public IterationMode getRangeMode() {
        return rangeMode;
    }

    /**
     * A null filter is refused with false. Otherwise the return value is the composite's answer to
     * add.
     */
    public boolean addFilter(final RangeMatcher filter) {
        if (filter != null) {
            if (this.filter == null)
                this.filter = new CompositeRangeMatcher();

            return this.filter.add(filter);
        } else
            return false;
    }

    public boolean removeFilter(final RangeMatcher filter) {
        return this.filter != null ? this.filter.remove(filter) : false;
    }

    public boolean hasFilters() {
        return this.filter != null ? this.filter.hasMatchers() : false;
    }

    public int filterCount() {
        return this.filter != null ? this.filter.size() : 0;
    }

    public RangeMatcher getFilter(final int index) {
        return this.filter != null ? this.filter.get(index) : null;
    }

    public void setFormatFilter(final FormatSet formatFilter) {
        this.formatFilter = formatFilter;
    }

    public FormatSet getFormatFilter() {
        return formatFilter;
    }

    public void setWholeBlocks(final boolean wholeBlocks) {
        this.wholeBlocks = wholeBlocks;
    }

    public boolean isWholeBlocks() {
        return wholeBlocks;
    }

    public void setResultType(final int resultType) {
        this.resultType = resultType;
    }

    public int getResultType() {
        return resultType;
    }


    // ========================================================================
    // Collect
    // ========================================================================

    @Override
    public Collection collectRanges(final Range input, final Collection output, final boolean clear) {
        // With clear false, new results are appended to whatever output already holds. With a null
        // output, a fresh ArrayList is made on the first match and returned, and null comes back
        // when nothing matched.
        if (clear && output != null)
            output.clear();

        try {
            this.results = output;
            ensureCollector();
            blockIterator.applyBlockEdit(input, rangeMode, collector, isBackward());
            return results;
        }
        finally {
            // Drops the reference to the caller's collection even if the iterator throws.
            results = null;
        }
    }

    @Override
    public Collection collectRangeArray(final Range[] input, final Collection output, final boolean clear) {
        if (clear && output != null)
            output.clear();

        try {
            this.results = output;
            if (input != null) {
                // Every input range feeds the same results collection in array order, with no
                // reset between ranges.
                for (int i = 0, iMax = input.length; i < iMax; i++) {
                    ensureCollector();
                    blockIterator.applyBlockEdit(input[i], rangeMode, collector, isBackward());
                }
            }

            return results;
        }
        finally {
            results = null;
        }
    }


    // ========================================================================
    // Find first
    // ========================================================================

    @Override
    public Object firstResult(final Range input) {
        try {
            this.singleResult = true;
            ensureCollector();
            blockIterator.applyBlockEdit(input, rangeMode, collector, isBackward());
            // results is null at the start because every finally resets it, so here it can only be
            // the ArrayList that addResult creates. A non-null value therefore means at least one
            // match, and index 0 holds the first one.
            return results == null ? null : ((ArrayList) results).get(0);
        }
        finally {
            singleResult = false;
            results = null;
        }
    }

    @Override
    public Object firstResultOfArray(final Range[] input) {
        try {
            this.singleResult = true;
            if (input != null) {
                for (int i = 0, iMax = input.length; i < iMax; i++) {
                    ensureCollector();
                    blockIterator.applyBlockEdit(input[i], rangeMode, collector, isBackward());
                    // Returns at the first input range that produced a match; later ranges in the
                    // array are not visited.
                    if (results != null)
                        return ((ArrayList) results).get(0);
                }
            }

            return null;
        }
        finally {
            singleResult = false;
            results = null;
        }
    }


    // ========================================================================
    // Collector
    // ========================================================================

    void ensureCollector() {
        if (collector == null)
            collector = new MatchCollector();
    }


    // ========================================================================
    // Compare
    // ========================================================================

    /**
     * Indicates whether some other object is equal to this one.
     *
     * @param obj The reference object with which to compare.
     *
     * @return <tt>true</tt> if this object is the same as the obj argument; <tt>false</tt> otherwise.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this)
            return true;
        else if (obj instanceof RangeCollectionOperation) {
            final RangeCollectionOperation op = (RangeCollectionOperation) obj;

            // Compares configuration only: the kit by identity, flags and result type by value,
            // and the rest through ObjectUtils.isEqual. The collector, results and singleResult
            // are ignored.
            return op.getEditorKit() == getEditorKit() &&
                        op.isBackward() == isBackward() &&
                        op.resultType == resultType &&
                        op.wholeBlocks == wholeBlocks &&
                        ObjectUtils.isEqual(op.rangeMode, rangeMode) &&
                        ObjectUtils.isEqual(op.filter, filter) &&
                        ObjectUtils.isEqual(op.formatFilter, formatFilter);
        }

        return false;
    }

    /**
     * Creates a copy
     *
     * @return Object
     */
    @Override
    public Object clone() {
        // Copies through the copy constructor instead of Object.clone, so the clone has no
        // collector or results until it is used.
        return new RangeCollectionOperation(this);
    }


    // ========================================================================
    // Collector
    // ========================================================================

    final class MatchCollector implements RangeMatcher {

        /**
         * Creates an instance of MatchCollector
         */
        MatchCollector() {
        }

        /**
         * Returns false when the range is skipped or nothing is added, and otherwise returns
         * addResult's answer, which is true only in first-result mode.
         */
        @Override
        public boolean matches(final Range element, final Node rootNode, final int startOffset, final Node endNode, final int endOffset) {
            final Range input = resolveRange(element);

            // A match by the filters excludes the range: nothing is added and false is returned.
            if (filter != null &&
                    filter.matches(input, rootNode, startOffset, endNode, endOffset))
                return false;

            if (formatFilter == null) {
                switch (resultType) {
                    case MODE_RANGE:
                        // A fragment list is built only when whole blocks are wanted, the range is
                        // a BlockRange, and both boundary nodes came with the callback. Otherwise
                        // the resolved range itself is stored.
                        if (input instanceof BlockRange && rootNode != null && endNode != null && wholeBlocks)
                            return addResult(buildFragmentList((BlockRange) input, rootNode, startOffset, endNode, endOffset));
                        else
                            return addResult(input);

                    case MODE_NODE: {
                        final Node node = nodeOf(input);
                        // A null node breaks out of the switch and falls through to return false,
                        // so nothing is added.
                        if (node != null)
                            return addResult(node);
                        else
                            break;
                    }
                }
            } else {
                // The format is read for the resolved range using the filter's descriptor, and the
                // range is dropped unless the filter accepts that value.
                final FormatValue format = getEditorKit().getFormatForElement(input, formatFilter.getFormatDescriptor());

                if (formatFilter.matches(format))
                    switch (resultType) {
                        case MODE_RANGE:
                            if (input instanceof BlockRange && rootNode != null && endNode != null && wholeBlocks)
                                return addResult(
                                        buildFragmentList((BlockRange) input, rootNode, startOffset, endNode, endOffset));
                            else
                                return addResult(input);

                        case MODE_NODE: {
                            final Node node = nodeOf(input);
                            if (node != null)
                                return addResult(node);
                            else
                                break;
                        }

                        case MODE_FORMAT:
                            return addResult(format);

                        // Stores only the text form of the format, not the FormatValue object.
                        case MODE_FORMAT_INLINE:
                            return addResult(format.getValueText());
                    }
            }

            return false;
        }

        private Range resolveRange(final Range input) {
            // When whole blocks are off and the range lies within a block, it is replaced by the
            // block that findBlockMatching returns. If no block is found, the input range is kept.
            if (!wholeBlocks && blockIterator.isWithinBlock(input, IterationMode.NO_OPTIONS)) {
                final CaretRange block = blockIterator.findBlockMatching(input, IterationMode.TEXT_OPTIONS_INVERSE);
                if (block != null)
                    return block;
            }

            return input;
        }

        private BlockFragmentList buildFragmentList(final BlockRange input,
                                                    final Node startNode, final int startOffset,
                                                    final Node endNode, final int endOffset)
        {
            final BlockFragmentList result = new BlockFragmentList(new ArrayList());
            // The effective range comes from the callback's node and offset pairs, not from the
            // BlockRange's own bounds.
            final CaretRange effectiveRange = new CaretRange(startNode, startOffset, endNode, endOffset);
            result.setBlock(input);
            result.setRange(effectiveRange);
            getEditorKit().getInlineToolkit().collectFragments(input, effectiveRange, result, false);
            return result;
        }

        private Node nodeOf(final Range range) {
            if (range instanceof BlockRange) {
                final BlockRange blockRange = (BlockRange) range;
                // A BlockRange lying on an element boundary yields no node, so MODE_NODE skips it.
                if (!blockRange.isElementBoundary())
                    return blockRange.getSingleElement();
                else
                    return null;
            } else
                return DomDisplayUtils.getSelectedNode(range);
        }

        /**
         * Lazily creates the ArrayList that the firstResult methods later cast and index.
         */
        private boolean addResult(final Object result) {
            if (results == null)
                results = new ArrayList();
            results.add(result);
            return singleResult;
        }
    }
}
