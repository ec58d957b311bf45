/*
 * Gathers change sections from a CoreChangeList over one or more DOM ranges, and returns either
 * the sections themselves or values derived from them. Each collect method stores the caller's
 * query and result collection in fields. It then calls prepare to pick the return mode and section
 * config, and lets the change list iterate the range while the inner ChangeVisitor adds results.
 * reset, run in a finally block, clears that state, so one instance serves one collect call at a
 * time. A HashSet of values already added keeps each result once per call.
 */
package com.dallator.xml.core.view.changes;

import com.dallator.util.dom.DomFlags;
import com.dallator.util.dom.DomNodeTypes;
import com.dallator.util.dom.NodeAcceptor;
import com.dallator.util.dom.RangeIterator;
import com.dallator.util.dom.Section;
import com.dallator.xml.load.XhtmlUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.ranges.Range;

public class ChangeCollector extends RangeIterator {

  /**
   * Fallback used whenever the options argument is null: it supplies both the range relation
   * passed to iterate and the return mode.
   */
  private static final ChangeQuery defaultQuery = ChangeQuery.createSectionQuery();

  final CoreChangeList changeList;

  ChangeQuery options;
    NodeAcceptor visitor;
    /**
     * Return mode for the current call, matched against 1 to 7 in the visitor's switch; any other
     * value makes the visitor add nothing.
     */
    int mode;
    ChangeConfig sectionConfig;
    Collection results;
    /**
     * reset only empties this set and does not drop it, so deduplication covers one call and does
     * not consider items already in a caller-supplied collection.
     */
    HashSet seen; // skip duplicates
    /**
     * True only inside collectFirst and collectFirstInRanges; the visitor hands it back to the
     * iteration as its return value.
     */
    boolean findFirst;

    public ChangeCollector( CoreChangeList changes) {
        if ( changes == null ) {
            throw new IllegalArgumentException( "changeList may not be null" );
        }
        changeList = changes;
    }

    public final CoreChangeList getChangeList() { return changeList; }

    /**
     * Collects the sections in the range, or values taken from them according
     * to the query's return type.
     *
     * @param clear if true and collection is non-null, the collection is cleared first.
     * @param options [optional] a ChangeQuery. If null, the default query is used.
     * @param collection [optional].
     *        If NULL, a new list is allocated when the first result is found.
     *        If non-null, adds results to it and returns it
     * @return collection of results for this range
     */
    @Override
    public Collection collect(Range range, boolean inclusive, Collection collection, boolean clear, Object options) {
        if ( clear && collection != null ) {
            collection.clear();
        }
        try {
            // A null collection stays null until addResult finds the first value, so a call that
            // finds nothing returns null rather than an empty list.
            this.results = collection;
            if (changeList != null) {
               // The cast throws ClassCastException for any non-null options object that is not a
               // ChangeQuery.
               this.options = (ChangeQuery) options;
               prepare();
               changeList.iterate(range, visitor, inclusive, DomFlags.ALL, getFlags());
            }
            return this.results;
        } finally {
           reset();
        }
    }

    @Override
    public Collection collectInRanges(Range[] ranges, boolean inclusive, Collection collection, boolean clear, Object options) {
        if (clear && collection != null) {
            collection.clear();
        }
        try {
            this.results = collection;
            if (changeList != null) {
               this.options = (ChangeQuery) options;
               prepare();
               changeList.iterate(ranges, visitor, inclusive, DomFlags.ALL, getFlags());
            }
            return this.results;
        } finally {
           reset();
        }
    }

    @Override
    public Object collectFirst(Range range, boolean inclusive, Object options) {
       try {
            if (changeList == null) {
               return null;
            }
            findFirst = true;
            this.options = (ChangeQuery) options;
            prepare();
            changeList.iterate(range, visitor, inclusive, DomFlags.ALL, getFlags());
            // results is null here unless a value was added, and addResult creates it as an
            // ArrayList, so get(0) is the first value added.
            return results == null ? null : ((ArrayList) results).get(0);
        } finally {
           findFirst = false;
           reset();
        }
    }

    @Override
    public Object collectFirstInRanges(Range[] ranges, boolean inclusive, Object options) {
        try {
            if (changeList == null) {
               return null;
            }
            findFirst = true;
            this.options = (ChangeQuery) options;
            prepare();
            changeList.iterate(ranges, visitor, inclusive, DomFlags.ALL, getFlags());
            return results == null ? null : ((ArrayList) results).get(0);
        } finally {
           findFirst = false;
           reset();
        }
    }

    @Override
    public Node getRootNode() {
        if (changeList != null) {
            Document doc = changeList.getDocument();
            if (doc != null) {
                // HTML documents are rooted at their body element, other documents at their
                // document element.
                return doc instanceof HTMLDocument ? XhtmlUtils.getBodyElement(doc) : doc.getDocumentElement();
            }
        }
        return null;
    }

    private void prepare() {
        if (visitor == null) {
            this.visitor = new ChangeVisitor();
        }
        // The mode is resolved on every call because options differ per call, while the visitor is
        // created once and reused.
        this.mode = resolveMode();
        // Only modes 5 to 7 read this config.
        sectionConfig = (ChangeConfig)changeList.getSectionConfig();
    }
    private void reset() {
        this.options = null;
        this.results = null;
        sectionConfig = null;
        // The set is emptied rather than discarded, so the next call reuses the same instance.
        if (seen != null) {
           seen.clear();
		}
    }

    private DomNodeTypes getFlags() {
        return options != null ? options.getRangeRelation() :
                defaultQuery.getRangeRelation();
    }

    private int resolveMode() {
        int mode;
        // A query whose return type is 0 counts as unset and falls back to the default query, as a
        // null query does.
        if (options != null &&
                (mode = options.getReturnType()) != 0) {
            return mode;
        }
        return defaultQuery.getReturnType();
    }

    final class ChangeVisitor implements NodeAcceptor {
        @Override
        public boolean accept(Section section) {
            // A section for which the query's accepts returns true is skipped and yields false
            // without touching results.
            if (options != null && options.accepts(section)) {
                return false;
            }
            // Modes 2 to 4 add boundary nodes and 5 to 7 add values read from the section config;
            // in mode 4 a section whose start and end are the same node contributes it once,
            // because of the seen set.
            switch (mode) {
                case 1:
                    addResult(section);
                    break;
                case 2:
                    addResult(section.getStartNode());
                    break;
                case 3:
                    addResult(section.getEndNode());
                    break;
                case 4:
                    addResult(section.getStartNode());
                    addResult(section.getEndNode());
                    break;
                case 5:
                    addResult(sectionConfig.getAuthor(section));
                    break;
                case 6:
                    addResult(sectionConfig.getDateValue(section));
                    break;
                case 7:
                    addResult(sectionConfig.getTypeValue(section));
                    break;
                default:
                    break;
            }
            // Outside first-only calls this is false for every section.
            return findFirst;
        }

       private void addResult(Object node) {
          if (seen == null) {
             seen = new HashSet();
          }
          // HashSet.add returns false for a value already present, a second null included, so each
          // value appears at most once per call.
          if (seen.add(node)) {
             if (results == null) {
                results = new ArrayList();
             }
             results.add(node);
          }
       }
    }
}
