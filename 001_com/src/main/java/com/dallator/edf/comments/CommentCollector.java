package com.dallator.edf.comments;

import com.dallator.util.dom.Collector;
import com.dallator.util.dom.RangeLocation;
import com.dallator.util.dom.BoundaryRelation;
import com.dallator.util.dom.NodeRange;
import com.dallator.util.dom.MarkMatcher;
import com.dallator.xml.sourceloader.XHTMLToolkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import com.dallator.w3c.dom.html.HTMLDocument;
import org.w3c.dom.ranges.Range;

/**
 * CommentCollector supports collection and searching of comments in the comment
 * list. The comments in the given ranges are iterated using the range relation
 * and return type of the specified CommentCollectorConfig.
 */
public class CommentCollector extends Collector {

  /**
   * Default CommentCollectorConfig instance returned, if no
   * CommentCollectorConfig instance is specified
   */
  private static final CommentCollectorConfig DEFAULT_CONFIG = CommentCollectorConfig.createDefaultConfig();

  /**
   * The comment list of this collector
   */
  final CommentList commentList;

  /**
   * Current CommentCollectorConfig instance for the next collect- or find-
   * operation
   */
  CommentCollectorConfig filterConfig;

  /**
   * Current MarkMatcher instance for the next collect- or find-operation to
   * be called when iterating the comments
   */
  MarkMatcher sectionHandler;

  /**
   * Current return type for the next collect- or find-operation
   */
  int returnType;

  /**
   * Current comment configuration
   */
  CommentConfig commentConfig;

  /**
   * Current set of collected results
   */
  Collection results;

  /**
   * Already seen entries set. This set is useful, if the same result object can
   * be reached from several NodeRange instances.
   */
  HashSet seenItems;

  /**
   * Flag indicating "find-mode"
   */
  boolean findMode;

  /**
   * Construct new CommentCollector instance to search the comment tree of the
   * associated document
   * 
   * @param commentList the comment list
   */
  public CommentCollector(CommentList commentList) {
    super();
    if (commentList == null) {
      throw new IllegalArgumentException("commentList may not be null");
    }
    this.commentList = commentList;
  }

  /**
   * Get comment list for which this CommentCollector holds results
   * 
   * @return the comment list
   */
  public final CommentList getCommentList() {
    return this.commentList;
  }

  /**
   * @see Collector#collect
   */
  public Collection collect(Range range, boolean includeCloseRanges, Collection previousResult, boolean resetResult, Object query) {
    // The clear happens before the try block, so the caller's collection is emptied even if the
    // collection fails afterward.
    if (resetResult && (previousResult != null)) {
      previousResult.clear();
    }
    try {
      // When the previous result is null, addResult creates a new ArrayList lazily; with no
      // matches at all, null is returned.
      this.results = previousResult;
      // Do collection only if a comment list is available
      if (this.commentList != null) {
        // The query must be a CommentCollectorConfig or null, otherwise this cast throws; null
        // falls back to DEFAULT_CONFIG.
        this.filterConfig = (CommentCollectorConfig) query;
        // Get the current config information
        prepare();
        // Collect results
        this.commentList.iterate(range, this.sectionHandler, includeCloseRanges, RangeLocation.BEFORE_AFTER, resolveRangeRelation());
      }
      return this.results;
    }
    finally {
      // Reset runs in finally so the per-call state is never left over into the next call; the
      // instance is not re-entrant.
      reset();
    }
  }

  /**
   * @see Collector#collect
   */
  public Collection collect(Range[] ranges, boolean includeCloseRanges, Collection previousResult, boolean resetResult, Object query) {
    if (resetResult && (previousResult != null)) {
      previousResult.clear();
    }
    try {
      this.results = previousResult;
      // Do collection only if a comment list is available
      if (this.commentList != null) {
        this.filterConfig = (CommentCollectorConfig) query;
        // Get the current config information
        prepare();
        // Collect results
        this.commentList.iterate(ranges, this.sectionHandler, includeCloseRanges, RangeLocation.BEFORE_AFTER, resolveRangeRelation());
      }
      return this.results;
    }
    finally {
      reset();
    }
  }

  /**
   * @see Collector#find
   */
  public Object find(Range range, boolean findBreakingRanges, Object query) {
    try {
      // Return null if no comment list is available
      if (this.commentList == null) {
        return null;
      }
      // In find mode the handler returns true, which presumably tells the iteration to stop after
      // the first comment.
      this.findMode = true;
      this.filterConfig = (CommentCollectorConfig) query;
      // Get the current config information
      prepare();
      // Collect a result
      this.commentList.iterate(range, this.sectionHandler, findBreakingRanges, RangeLocation.BEFORE_AFTER, resolveRangeRelation());
      // Return the first entry in the collector list or null, if still not
      // set
      return (this.results == null) ? null : ((ArrayList) this.results).get(0);
    }
    finally {
      this.findMode = false;
      reset();
    }
  }

  /**
   * @see Collector#find
   */
  public Object find(Range[] ranges, boolean findBreakingRanges, Object query) {
    try {
      // Return null if no comment list is available
      if (this.commentList == null) {
        return null;
      }
      this.findMode = true;
      this.filterConfig = (CommentCollectorConfig) query;
      // Get the current config information
      prepare();
      // Collect a result
      this.commentList.iterate(ranges, this.sectionHandler, findBreakingRanges, RangeLocation.BEFORE_AFTER, resolveRangeRelation());
      // Return the first entry in the collector list or null, if still not
      // set
      return (this.results == null) ? null : ((ArrayList) this.results).get(0);
    }
    finally {
      this.findMode = false;
      reset();
    }
  }

  /**
   * Get root node of the document contained in the comment list: the body for
   * HTML documents, the document element otherwise. If no document is
   * available, this method returns <code>null</code>.
   * 
   * @return document root node, may be <code>null</code>
   */
  public Node getDocumentRoot() {
    if (this.commentList != null) {
      Document document = this.commentList.getDocument();
      if (document != null) {
        // Determine root for XHTML and "normal" documents
        if (document instanceof HTMLDocument) {
          // HTML documents are rooted at the body, all other documents at the document element.
          return XHTMLToolkit.getBody(document);
        }
        return document.getDocumentElement();
      }
    }
    return null;
  }

  /**
   * Prepare current collect/find-operation. Specifically, this fills all instance
   * fields with the information for the next collection/find-operation.
   */
  private void prepare() {
    // Create comment handler
    if (this.sectionHandler == null) {
      // The handler is created once and reused; it reads the collector's current fields, so
      // prepare must run before iterating.
      this.sectionHandler = new CommentHandlerImpl();
    }
    // Check for config
    this.returnType = resolveReturnType();
    // Check comment configuration
    this.commentConfig = (CommentConfig) this.commentList.getSectionConfig();
  }

  /**
   * Clear all instance fields.
   */
  private void reset() {
    // Clear current config
    this.filterConfig = null;
    this.results = null;
    this.commentConfig = null;
    // Clear "seen items"
    if (this.seenItems != null) {
      // Seen items are cleared after each call, so de-duplication applies within one collect or
      // find only.
      this.seenItems.clear();
    }
  }

  /**
   * Resolve range relation to be applied for the next collection
   * 
   * @return range relation
   */
  private BoundaryRelation resolveRangeRelation() {
    if (this.filterConfig != null) {
      return this.filterConfig.getRangeRelation();
    }
    return DEFAULT_CONFIG.getRangeRelation();
  }

  /**
   * Resolve return type to be applied for the next collection
   * 
   * @return return type
   */
  private int resolveReturnType() {
    if (this.filterConfig != null) {
      int returnType = this.filterConfig.getReturnType();
      // An UNDEFINED return type in the query falls back to the default, SECTION.
      if (returnType != CommentCollectorConfig.RETURN_TYPE_UNDEFINED) {
        return returnType;
      }
    }
    return DEFAULT_CONFIG.getReturnType();
  }

  /**
   * MarkMatcher implementation that gathers the comment in the iterated range
   * and calls external section filters, if specified
   */
  final class CommentHandlerImpl implements MarkMatcher {

    /**
     * {@inheritDoc}
     */
    public boolean matches(NodeRange section) {
      // Check for section filter
      if (filterConfig != null) {
        // A filter returning true rejects the comment; returning false here keeps the iteration
        // going without adding anything.
        if (filterConfig.filterComment(section)) {
          return false;
        }
      }
      // Apply return type if no filtering occured
      switch (returnType) {
        case CommentCollectorConfig.RETURN_TYPE_SECTION:
          addResult(section);
          break;
        case CommentCollectorConfig.RETURN_TYPE_SECTION_START_NODE:
          addResult(section.getStart());
          break;
        case CommentCollectorConfig.RETURN_TYPE_SECTION_END_NODE:
          addResult(section.getEnd());
          break;
        case CommentCollectorConfig.RETURN_TYPE_SECTION_NODES:
          // For NODES, the start and end nodes are both added, each one de-duplicated separately.
          addResult(section.getStart());
          addResult(section.getEnd());
          break;
        case CommentCollectorConfig.RETURN_TYPE_AUTHOR:
          // A null author, date or text is added once at most, because the HashSet also
          // de-duplicates null.
          addResult(commentConfig.getAuthor(section));
          break;
        case CommentCollectorConfig.RETURN_TYPE_DATE:
          addResult(commentConfig.getDate(section));
          break;
        case CommentCollectorConfig.RETURN_TYPE_TEXT:
          addResult(commentConfig.getText(section));
          break;
      }
      // Return the find-mode flag to the iterating comment list
      return findMode;
    }

    /**
     * Add result to the results, if currently not contained.
     * 
     * @param result the result object
     */
    private void addResult(Object result) {
      // Check "seen items" set
      if (seenItems == null) {
        seenItems = new HashSet();
      }
      // Add the result, if not currently contained it the "seen items"
      // set
      if (seenItems.add(result)) {
        // Add to results
        if (results == null) {
          results = new ArrayList();
        }
        results.add(result);
      }
    }
  }
}
