/*
 * Defines a query over DOM ranges whose subclasses supply collectRange, collectRanges,
 * selectRange, selectRanges and rootNode; every final method here only reshapes its arguments into
 * calls on those. Collect methods gather results into a Collection, while select methods return a
 * single Object. The reverse-order flag, target container, duplicate flag and filter are passed
 * through without being read here. Input can be a Range, an array, a RangeSet, a Collection or
 * ListModel of ranges, a node whose contents become a LazyRange, or the node rootNode returns.
 * Span and located variants cut the reference range at a position and query the two sides one
 * after the other.
 */
package com.dallator.util.dom;

import com.dallator.util.SystemUtils;

import java.util.Collection;

import javax.swing.ListModel;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public abstract class RangeQuery {

    /*
     * Collecting method.
     */

    public abstract Collection collectRange(Range aRange, boolean aReverseOrder,
                                            Collection anIntoContainer, boolean aWithDuplicates, Object aFilter);

    /**
     * Array counterpart of collectRange; the RangeSet, Collection and ListModel variants below all
     * turn their input into a Range[] and call this.
     */
    public abstract Collection collectRanges(Range[] aRangeArray, boolean aReverseOrder,
                                             Collection anIntoContainer, boolean aWithDuplicates, Object aFilter);

    /**
     * Defaults: forward order, a null container (the choice is left to the implementation), no
     * duplicates and no filter.
     */
    public final Collection collectWholeRange(Range aRange) {
        return collectRange(aRange, false, null, false, null);
    }

    /**
     * Same defaults as collectWholeRange except for the caller's order and filter.
     */
    public final Collection collectRangeFrom(Range aRange, boolean aReverseOrder, Object aFilter) {
        return collectRange(aRange, aReverseOrder, null, false, aFilter);
    }

    public final Collection collectWholeRanges(Range[] aRangeArray) {
        return collectRanges(aRangeArray, false, null, false, null);
    }

    public final Collection collectRangesFrom(Range[] aRangeArray, boolean aReverseOrder, Object aFilter) {
        return collectRanges(aRangeArray, aReverseOrder, null, false, aFilter);
    }

    /**
     * A null RangeSet returns null without calling collectRanges.
     */
    public final Collection collectBoundary(RangeSet aBoundary, boolean aReverseOrder,
                                            Collection anIntoContainer, boolean aWithDuplicates, Object aFilter) {
        if (aBoundary != null) {
            return collectRanges(aBoundary.toArray(), aReverseOrder, anIntoContainer, aWithDuplicates, aFilter);
        }
        return null;
    }

    public final Collection collectCollection(Collection aRangeCollection, boolean aReverseOrder,
                                              Collection anIntoContainer, boolean aWithDuplicates, Object aFilter) {
        if (aRangeCollection != null) {
            // Copying into a sized Range[] throws ArrayStoreException if any element is not a
            // Range.
            return collectRanges((Range[])aRangeCollection.toArray(new Range[aRangeCollection.size()]),
                    aReverseOrder, anIntoContainer, aWithDuplicates, aFilter);
        }
        return null;
    }

    public final Collection collectModel(ListModel aRangeModel, boolean aReverseOrder,
                                         Collection anIntoContainer, boolean aWithDuplicates, Object aFilter) {
        if (aRangeModel != null) {
            // The model's size fixes the length of the Range[] that SystemUtils.toArray fills, and
            // its result goes on to collectRanges.
            return collectRanges((Range[])SystemUtils.toArray(aRangeModel, new Range[aRangeModel.getSize()]),
                    aReverseOrder, anIntoContainer, aWithDuplicates, aFilter);
        }
        return null;
    }

    /**
     * The first argument serves as the reference range. The point becomes a collapsed LazyRange
     * with equal start and end, so both passes of collectBetween cut at the same place.
     */
    public final Collection collectSpan(Range aSpanRange, DomPosition aSpanPoint, boolean aReverseSearch,
                                        Collection anIntoContainer, boolean aWithDuplicates, Object aFilter) {
        if ((aSpanRange != null) && (aSpanPoint != null)) {
            return collectBetween(aSpanRange, new LazyRange(aSpanPoint, aSpanPoint), aReverseSearch, anIntoContainer, aWithDuplicates, aFilter);
        }
        return null;
    }

    /**
     * Searches in two passes split at aSpanRange. The first pass takes the endpoint
     * DomPosition.positionFor picks for aReverseSearch and uses the caller's container and
     * duplicate flag. The second pass takes the other endpoint, flips aFirstEndpoint and always
     * passes false for duplicates. Both passes use aReverseSearch as the order. Example with
     * aReverseSearch false: the first pass sets the end boundary and keeps aRefRange's end, and
     * the second keeps aRefRange's start and sets the start boundary.
     */
    public final Collection collectBetween(Range aRefRange, Range aSpanRange, boolean aReverseSearch,
                                           Collection anIntoContainer, boolean aWithDuplicates, Object aFilter) {
        if ((aRefRange != null) && (aSpanRange != null)) {
            Collection firstResult
                    = collectLocated(aRefRange, DomPosition.positionFor(aSpanRange, aReverseSearch), aReverseSearch,
                    aReverseSearch, anIntoContainer, aWithDuplicates, aFilter);
            // Passing firstResult as the container makes the second pass add to the first pass's
            // collection.
            return collectLocated(aRefRange, DomPosition.positionFor(aSpanRange, !aReverseSearch), !aReverseSearch,
                    aReverseSearch, firstResult, false, aFilter);
        }
        return null;
    }

    // Limits the reference range on one side by the given position before collecting.
    public final Collection collectLocated(Range aRefRange, DomPosition aSpanPoint,
                                           boolean aFirstEndpoint, boolean aReverseOrder,
                                           Collection anIntoContainer, boolean aWithDuplicates, Object aFilter) {
        // With aFirstEndpoint, the new LazyRange takes aRefRange's start and then the span point
        // through setStartBoundary; otherwise the span point goes to setEndBoundary before
        // aRefRange's end is set. aRefRange is only read, never changed.
        if ((aRefRange != null) && (aSpanPoint != null)) {
            LazyRange range = new LazyRange();
            if (aFirstEndpoint) {
                range.setStart(aRefRange.getStartContainer(), aRefRange.getStartOffset());
                range.setStartBoundary(aSpanPoint);
            } else {
                range.setEndBoundary(aSpanPoint);
                range.setEnd(aRefRange.getEndContainer(), aRefRange.getEndOffset());
            }
            return collectRange(range, aReverseOrder, anIntoContainer, aWithDuplicates, aFilter);
        }
        return null;
    }

    /*
     * Selecting method.
     */

    public abstract Object selectRange(Range aRange, boolean aReverseOrder, Object aFilter);

    /**
     * Array counterpart of selectRange, which the RangeSet, Collection and ListModel select
     * variants below feed.
     */
    public abstract Object selectRanges(Range[] aRangeArray, boolean aReverseOrder, Object aFilter);

    public final Object selectRangeValue(Range aRange) {
        return selectRange(aRange, false, null);
    }

    public final Object selectRangesValue(Range[] aRangeArray) {
        return selectRanges(aRangeArray, false, null);
    }

    public final Object selectBoundary(RangeSet aBoundary, boolean aReverseOrder, Object aFilter) {
        if (aBoundary != null) {
            return selectRanges(aBoundary.toArray(), aReverseOrder, aFilter);
        }
        return null;
    }

    public final Object selectCollection(Collection aRangeCollection, boolean aReverseOrder, Object aFilter) {
        if (aRangeCollection != null) {
            // The same ArrayStoreException applies here if an element is not a Range.
            return selectRanges((Range[])aRangeCollection.toArray(new Range[aRangeCollection.size()]), aReverseOrder, aFilter);
        }
        return null;
    }

    public final Object selectModel(ListModel aRangeModel, boolean aReverseOrder, Object aFilter) {
        if (aRangeModel != null) {
            return selectRanges((Range[])SystemUtils.toArray(aRangeModel, new Range[aRangeModel.getSize()]), aReverseOrder, aFilter);
        }
        return null;
    }

    public final Object selectSpan(Range aSpanRange, DomPosition aSpanPoint,
                                   boolean aReverseSearch, Object aFilter) {
        if ((aSpanRange != null) && (aSpanPoint != null)) {
            // The point is wrapped as a collapsed LazyRange, as in collectSpan, so selectBetween
            // cuts both passes at that one position.
            return selectBetween(aSpanRange, new LazyRange(aSpanPoint, aSpanPoint), aReverseSearch, aFilter);
        }
        return null;
    }

    /**
     * A non-null result from the first pass is returned at once, so the other side is queried only
     * when the first pass finds nothing.
     */
    public final Object selectBetween(Range aRefRange, Range aSpanRange,
                                      boolean aReverseSearch, Object aFilter) {
        if ((aRefRange != null) && (aSpanRange != null)) {
            Object foundValue
                    = selectLocated(aRefRange, DomPosition.positionFor(aSpanRange, aReverseSearch), aReverseSearch,
                    aReverseSearch, aFilter);
            if (foundValue != null) {
                return foundValue;
            }
            return selectLocated(aRefRange, DomPosition.positionFor(aSpanRange, !aReverseSearch), !aReverseSearch,
                    aReverseSearch, aFilter);
        }
        return null;
    }

    /**
     * Builds the same one-side-limited LazyRange as collectLocated, then selects from it.
     */
    public final Object selectLocated(Range aRefRange, DomPosition aSpanPoint,
                                      boolean aFirstEndpoint, boolean aReverseOrder, Object aFilter) {
        if ((aRefRange != null) && (aSpanPoint != null)) {
            LazyRange range = new LazyRange();
            if (aFirstEndpoint) {
                range.setStart(aRefRange.getStartContainer(), aRefRange.getStartOffset());
                range.setStartBoundary(aSpanPoint);
            } else {
                range.setEndBoundary(aSpanPoint);
                range.setEnd(aRefRange.getEndContainer(), aRefRange.getEndOffset());
            }
            return selectRange(range, aReverseOrder, aFilter);
        }
        return null;
    }

    /*
     * Node-referring methods
     */

    public abstract Node rootNode();

    /**
     * Shorthand for collectNodeChildren in forward order with no filter.
     */
    public final Collection collectNode(Node aRefNode) {
        return collectNodeChildren(aRefNode, false, null);
    }

    /**
     * A null or childless node yields null without calling collectRange; otherwise the node's
     * contents become the range.
     */
    public final Collection collectNodeChildren(Node aRefNode, boolean aReverseOrder, Object aFilter) {
        if ((aRefNode != null) && aRefNode.hasChildNodes()) {
            return collectRange(LazyRange.forNodeContents(aRefNode), aReverseOrder, null, false, aFilter);
        }
        return null;
    }

    /**
     * Unlike collectNodeChildren, this returns anIntoContainer unchanged, possibly null, when the
     * node is null or has no children.
     */
    public final Collection collectNodeChildrenInto(Node aRefNode, boolean aReverseOrder, Collection anIntoContainer,
                                                    boolean aWithDuplicates, Object aFilter) {
        if ((aRefNode != null) && aRefNode.hasChildNodes()) {
            return collectRange(LazyRange.forNodeContents(aRefNode), aReverseOrder, anIntoContainer, aWithDuplicates, aFilter);
        }
        return anIntoContainer;
    }

    /**
     * Works like collectSpan, but the reference range is the node's contents, reached through
     * collectNodeRange.
     */
    public final Collection collectNodeSpan(Node aRefNode, DomPosition aSpanPoint, boolean aReverseSearch,
                                            Collection anIntoContainer, boolean aWithDuplicates, Object aFilter) {
        if ((aRefNode != null) && aRefNode.hasChildNodes() && (aSpanPoint != null)) {
            return collectNodeRange(aRefNode, new LazyRange(aSpanPoint, aSpanPoint), aReverseSearch,
                    anIntoContainer, aWithDuplicates, aFilter);
        }
        return null;
    }

    public final Collection collectNodeRange(Node aRefNode, Range aSpanRange, boolean aReverseSearch,
                                             Collection anIntoContainer, boolean aWithDuplicates, Object aFilter) {
        if ((aRefNode != null) && aRefNode.hasChildNodes() && (aSpanRange != null)) {
            return collectBetween(LazyRange.forNodeContents(aRefNode), aSpanRange,
                    aReverseSearch, anIntoContainer, aWithDuplicates, aFilter);
        }
        return null;
    }

    /**
     * Checks only the node, so aSpanPoint goes to LazyRange.fromBoundary as given. A null or
     * childless node returns anIntoContainer, as collectNodeChildrenInto does.
     */
    public final Collection collectNodeLocated(Node aRefNode, DomPosition aSpanPoint,
                                               boolean aFirstEndpoint, boolean aReverseOrder,
                                               Collection anIntoContainer, boolean aWithDuplicates, Object aFilter) {
        if ((aRefNode != null) && aRefNode.hasChildNodes()) {
            return collectRange(LazyRange.fromBoundary(aRefNode, aSpanPoint, aFirstEndpoint), aReverseOrder,
                    anIntoContainer, aWithDuplicates, aFilter);
        }
        return anIntoContainer;
    }

    public final Object selectNodeValue(Node aRefNode) {
        return selectNodeChildren(aRefNode, false, null);
    }

    public final Object selectNodeChildren(Node aRefNode, boolean aReverseOrder, Object aFilter) {
        if ((aRefNode != null) && aRefNode.hasChildNodes()) {
            return selectRange(LazyRange.forNodeContents(aRefNode), aReverseOrder, aFilter);
        }
        return null;
    }

    /**
     * Select counterpart of collectNodeSpan, with the same checks on the node and the point.
     */
    public final Object selectNodeSpan(Node aRefNode, DomPosition aSpanPoint, boolean aReverseSearch, Object aFilter) {
        if ((aRefNode != null) && aRefNode.hasChildNodes() && (aSpanPoint != null)) {
            return selectNodeRange(aRefNode, new LazyRange(aSpanPoint, aSpanPoint), aReverseSearch, aFilter);
        }
        return null;
    }

    public final Object selectNodeRange(Node aRefNode, Range aSpanRange, boolean aReverseSearch, Object aFilter) {
        if ((aRefNode != null) && aRefNode.hasChildNodes() && (aSpanRange != null)) {
            return selectBetween(LazyRange.forNodeContents(aRefNode),
                    aSpanRange, aReverseSearch, aFilter);
        }
        return null;
    }

    /**
     * Unlike the other select node methods, aSpanPoint is not checked here before
     * LazyRange.fromBoundary receives it.
     */
    public final Object selectNodeLocated(Node aRefNode, DomPosition aSpanPoint,
                                          boolean aFirstEndpoint, boolean aReverseOrder, Object aFilter) {
        if ((aRefNode != null) && aRefNode.hasChildNodes()) {
            return selectRange(LazyRange.fromBoundary(aRefNode, aSpanPoint, aFirstEndpoint), aReverseOrder, aFilter);
        }
        return null;
    }

    /*
     * Root-node-soliciting methods
     */

    public final Collection collectRoot() {
        // A null or childless root yields null through collectNode.
        return collectNode(rootNode());
    }

    public final Collection collectRootChildren(boolean aReverseOrder, Object aFilter) {
        return collectNodeChildren(rootNode(), aReverseOrder, aFilter);
    }

    public final Collection collectRootInto(boolean aReverseOrder, Collection anIntoContainer,
                                            boolean aWithDuplicates, Object aFilter) {
        return collectNodeChildrenInto(rootNode(), aReverseOrder, anIntoContainer, aWithDuplicates, aFilter);
    }

    /**
     * The point reaches the LazyRange constructor without a null check; collectNodeRange then
     * applies its node and range checks.
     */
    public final Collection collectRootSpan(DomPosition aSpanPoint, boolean aReverseSearch,
                                            Collection anIntoContainer, boolean aWithDuplicates, Object aFilter) {
        return collectNodeRange(rootNode(), new LazyRange(aSpanPoint, aSpanPoint), aReverseSearch,
                anIntoContainer, aWithDuplicates, aFilter);
    }

    public final Collection collectRootRange(Range aSpanRange, boolean aReverseSearch,
                                             Collection anIntoContainer, boolean aWithDuplicates, Object aFilter) {
        // Goes straight to collectBetween, so unlike collectNodeRange, no null or child check is
        // made and forNodeContents receives rootNode() as returned.
        return collectBetween(LazyRange.forNodeContents(rootNode()), aSpanRange,
                aReverseSearch, anIntoContainer, aWithDuplicates, aFilter);
    }

    public final Collection collectRootLocated(DomPosition aSpanPoint,
                                               boolean aFirstEndpoint, boolean aReverseOrder,
                                               Collection anIntoContainer, boolean aWithDuplicates, Object aFilter) {
        return collectNodeLocated(rootNode(), aSpanPoint, aFirstEndpoint, aReverseOrder, anIntoContainer, aWithDuplicates, aFilter);
    }

    /**
     * Same as selectNodeValue on the root.
     */
    public final Object selectRoot() {
        return selectNodeChildren(rootNode(), false, null);
    }

    public final Object selectRootChildren(boolean aReverseOrder, Object aFilter) {
        return selectNodeChildren(rootNode(), aReverseOrder, aFilter);
    }

    public final Object selectRootSpan(DomPosition aSpanPoint, boolean aReverseSearch, Object aFilter) {
        return selectNodeSpan(rootNode(), aSpanPoint, aReverseSearch, aFilter);
    }

    public final Object selectRootRange(Range aSpanRange, boolean aReverseSearch, Object aFilter) {
        return selectNodeRange(rootNode(), aSpanRange, aReverseSearch, aFilter);
    }

    public final Object selectRootLocated(DomPosition aSpanPoint,
                                          boolean aFirstEndpoint, boolean aReverseOrder, Object aFilter) {
        return selectNodeLocated(rootNode(), aSpanPoint, aFirstEndpoint, aReverseOrder, aFilter);
    }

}
