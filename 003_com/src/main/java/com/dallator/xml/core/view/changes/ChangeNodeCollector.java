package com.dallator.xml.core.view.changes;

import com.dallator.util.dom.RangeLocation;
import com.dallator.util.dom.MarkMatcher;
import com.dallator.util.dom.BoundaryRelation;
import com.dallator.util.dom.NodeRange;
import com.dallator.util.dom.RangeQuery;
import com.dallator.w3c.dom.html.HTMLDocument;
import com.dallator.xml.htmlmodel.XhtmlDocuments;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Collector for nodes in a CoreChangeList matching specific targets, based on the CoreChangeList DOM iterator.
 */
public class ChangeNodeCollector extends RangeQuery {

    /** Filter used when no filter is given */
    private static final ChangeFilter DEFAULT_CONTEXT = ChangeFilter.createSection();

    /** The change collection the associated context collects nodes from */
    final CoreChangeList changeList;

    /** Current search parameters */
    ChangeFilter context;

    /** Filter collecting the matched sections */
    MarkMatcher collector;

    /** Result selector of the current context */
    int mode;

    /** Configuration for current change collection */
    ChangeConfig config;

    /** Result buffer of the current search */
    Collection results;

    /** Objects already collected in the current search, to avoid duplicates */
    HashSet collected;

    /** Flags if the iteration should stop after the first search result */
    boolean singleResult;

    /**
     * Constructs a builder from the given change collection.
     * 
     * @exception IllegalArgumentException
     *                if the change collection is <code>null</code>
     */
    public ChangeNodeCollector(CoreChangeList changeList) {
        // Rejected here, so changeList is never null for an instance.
        if (changeList == null) {
            throw new IllegalArgumentException("changeList may not be null");
        }
        this.changeList = changeList;
    }

    /**
     * Returns the change list this result collector processes.
     * 
     * @return The change list to be collected from
     */
    public final CoreChangeList getChangeList() {
        return changeList;
    }

    @Override
    public Collection collectRange(Range range, boolean trimContents, Collection resultList, boolean reset, Object context) {
        // The given list is cleared only on request; otherwise results are appended to what it
        // already holds.
        if (reset && (resultList != null)) {
            resultList.clear();
        }
        try {
            // All search state lives in fields, so an instance runs one search at a time and a
            // nested search would overwrite it.
            results = resultList;
            if (changeList != null) {
                // The context must be a ChangeFilter or null; anything else fails with a
                // ClassCastException.
                this.context = (ChangeFilter) context;
                prepare();
                changeList.iterate(range, collector, trimContents, RangeLocation.BEFORE_AFTER, resolveSpan());
            }
            // A null result list stays null when nothing matched, because the buffer is only
            // created on the first hit.
            return results;
        } finally {
            // Always clears the search state, also on exceptions, so nothing carries over into the
            // next search.
            reset();
        }
    }

    @Override
    public Collection collectRanges(Range[] ranges, boolean stripContents, Collection resultList, boolean reset, Object context) {
        if (reset && (resultList != null)) {
            resultList.clear();
        }
        try {
            results = resultList;
            if (changeList != null) {
                this.context = (ChangeFilter) context;
                prepare();
                changeList.iterate(ranges, collector, stripContents, RangeLocation.BEFORE_AFTER, resolveSpan());
            }
            return results;
        } finally {
            reset();
        }
    }

    @Override
    public Object selectRange(Range range, boolean stripContents, Object context) {
        try {
            if (changeList == null) {
                return null;
            }
            // Makes the collecting filter stop the iteration after the first accepted section.
            singleResult = true;
            this.context = (ChangeFilter) context;
            prepare();
            changeList.iterate(range, collector, stripContents, RangeLocation.BEFORE_AFTER, resolveSpan());
            if (results == null) {
                return null;
            } else {
                // In mode 4 both boundaries are collected and the start node is returned.
                return ((ArrayList)results).get(0);
            }
        } finally {
            singleResult = false;
            reset();
        }
    }

    @Override
    public Object selectRanges(Range[] ranges, boolean stripContents, Object context) {
        try {
            if (changeList == null) {
                return null;
            }
            singleResult = true;
            this.context = (ChangeFilter) context;
            prepare();
            changeList.iterate(ranges, collector, stripContents, RangeLocation.BEFORE_AFTER, resolveSpan());
            if (results == null) {
                return null;
            } else {
                return ((ArrayList)results).get(0);
            }
        } finally {
            singleResult = false;
            reset();
        }
    }

    @Override
    public Node rootNode() {
        if (changeList != null) {
            Document document = changeList.getDocument();
            if (document != null) {
                if (document instanceof HTMLDocument) {
                    // HTML documents are searched from their body, other documents from their root
                    // element.
                    return XhtmlDocuments.getBody(document);
                } else {
                    return document.getDocumentElement();
                }
            }
        }
        return null;
    }

    /**
     * Prepares the collecting filter, the result mode and the configuration for a search.
     */
    private void prepare() {
        if (collector == null) {
            // Created once and reused by later searches.
            collector = new NodeCollectingFilter();
        }
        mode = resolveMode();
        // Read per search, so the current configuration of the list applies.
        config = (ChangeConfig) changeList.getSectionConfig();
    }

    /**
     * Resets the search context and disposes associated resources.
     * 
     * @see #prepare
     */
    private void reset() {
        context = null;
        results = null;
        config = null;
        if (collected != null) {
            collected.clear();
        }
    }

    /**
     * @see #prepare
     */
    private BoundaryRelation resolveSpan() {
        if (context != null) {
            return context.getRangeRelation();
        }
        // Without a context the range relation of the default section filter applies.
        return DEFAULT_CONTEXT.getRangeRelation();
    }

    /**
     * @see #prepare
     */
    private int resolveMode() {
        if (context != null) {
            int result = context.getReturnType();
            // A return type of 0 means unset and falls back to the default filter.
            if (result != 0) {
                return result;
            }
        }
        return DEFAULT_CONTEXT.getReturnType();
    }

    /** Tool visitor implementation to gather matched nodes into a result set */
    final class NodeCollectingFilter implements MarkMatcher {

        /**
         * Collects according to the current search mode and returns whether the iteration should stop.
         */
        @Override
        public boolean matches(NodeRange section) {
            // skip sections matched by the context's change filter
            if ((context != null) && context.matches(section)) {
                // Skipped sections never stop the iteration, even in single result mode.
                return false;
            }
            switch (mode) {
            // Modes: 1 section, 2 start node, 3 end node, 4 both nodes, 5 author, 6 date, 7 type
            // of the section.
            case 1:
                collect(section);
                break;
            case 2:
                collect(section.getStart());
                break;
            case 3:
                collect(section.getEnd());
                break;
            case 4:
                collect(section.getStart());
                collect(section.getEnd());
                break;
            case 5:
                collect(config.getAuthor(section));
                break;
            case 6:
                collect(config.getDate(section));
                break;
            case 7:
                collect(config.getType(section));
                break;
            default:
                // Any other mode collects nothing but still ends a single result search.
                break;
            }
            // True only for findFirst, which stops after the first accepted section.
            return singleResult;
        }

        /**
         * Adds the given object to the results unless it was collected before.
         */
        private void collect(Object candidate) {
            if (collected == null) {
                collected = new HashSet<>();
            }
            // Duplicate values, such as the same author for several sections, are added only once;
            // null is kept like any other value.
            if (collected.add(candidate)) {
                if (results == null) {
                    results = new ArrayList<>();
                }
                results.add(candidate);
            }
        }

    }

}
