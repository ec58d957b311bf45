/*
 * Walks the comment list over one or more DOM ranges and gathers, for each visited comment
 * section, either the section, its start or end node, or its author, date or text, as chosen by a
 * CommentSearchOptions object. Each public entry point stores the caller's collection and options
 * in fields, calls prepare() to build the filter, resolve the return type and fetch the comment
 * config, then passes the inner CommentNodeFilter to CommentList.iterate, which calls accept for
 * each section. The per-call fields are shared instance state, and each entry point clears them in
 * a finally block through reset().
 */
package com.dallator.edf.comments;

import com.dallator.util.dom.DomFlags;
import com.dallator.util.dom.DomNodeTypes;
import com.dallator.util.dom.NodeAcceptor;
import com.dallator.util.dom.RangeIterator;
import com.dallator.util.dom.Section;
import com.dallator.xml.load.XhtmlUtils;
import com.dallator.xml.core.view.comments.CommentConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.ranges.Range;

/**
 * Implements the algorithm for iterating over the 
 * comment list to collect comments or data of them
 * depending on the comment search options.
 */
public class CommentCollector extends RangeIterator {
	
	// Default search options to be used
	private static final CommentSearchOptions DEFAULT_OPTIONS = CommentSearchOptions.defaultOptions();

  final CommentList commentList;

  public CommentCollector(final CommentList commentList){
    super();
    // Rejecting null here lets every later method use the list without checks.
    if(commentList == null){
      throw new IllegalArgumentException("comment list may not be null");
    }
    this.commentList = commentList;
  }

  /**
   * Returns the comment list used by this collector.
   * 
   * @return The comment list used by this collector
   */
  public final CommentList getCommentList(){
    return this.commentList;
  }

  @Override
  public Collection collectNodes(final Range range, final boolean forward, final Collection comments, final boolean clear, final Object searchOptions) {
    // When comments is null, a list is created lazily in addResult, so null is returned if no
    // section was recorded.
    if(clear && comments != null){
      comments.clear();
    }
    try {
      // Duplicates are checked only against items added during this call, not against entries
      // already in a collection passed with clear set to false.
      this.results = comments;
      this.options = (CommentSearchOptions) searchOptions;
      prepare();
      // The range relation comes from the options, or from the defaults when no options were
      // given.
      this.commentList.iterate(range, this.nodeFilter, forward, DomFlags.DEFAULT, getRangeRelation());
      return this.results;
    }
    finally {
      reset();
    }
  }

  @Override
  public Collection collectNodesFromRanges(final Range[] rangeList, final boolean forward, final Collection comments, final boolean clear, final Object searchOptions) {
    if(clear && comments != null){
      comments.clear();
    }
    try {
      this.results = comments;
      this.options = (CommentSearchOptions) searchOptions;
      prepare();
      this.commentList.iterate(rangeList, this.nodeFilter, forward, DomFlags.DEFAULT, getRangeRelation());
      return this.results;
    }
    finally {
      reset();
    }
  }

  @Override
  public Object findFirstNode(final Range range, final boolean forward, final Object searchOptions){
    try {
      // singleResult makes accept return true after the first recorded section, which stops the
      // iteration.
      this.singleResult = true;
      this.options = (CommentSearchOptions) searchOptions;
      prepare();
      this.commentList.iterate(range, this.nodeFilter, forward, DomFlags.DEFAULT, getRangeRelation());
      // Here results can only be the ArrayList created in addResult, hence the cast; with
      // SECTION_NODES the first element is the start node.
      return this.results == null ? null : ((ArrayList) this.results).get(0);
    }
    finally {
      // Cleared in finally so that later collect calls do not stop after one match.
      this.singleResult = false;
      reset();
    }
  }

  @Override
  public Object findFirstNodeInRanges(final Range[] rangeList, final boolean forward, final Object searchOptions){
    try {
      this.singleResult = true;
      this.options = (CommentSearchOptions) searchOptions;
      prepare();
      this.commentList.iterate(rangeList, this.nodeFilter, forward, DomFlags.DEFAULT, getRangeRelation());
      return this.results == null ? null : ((ArrayList) this.results).get(0);
    }
    finally {
      this.singleResult = false;
      reset();
    }
  }

  @Override
  public Node getDocumentRoot(){
    // For an HTML document the body element is the root, otherwise the document element; null when
    // the list has no document.
    Node result = null;
    Document doc = this.commentList.getDocument();
    if(doc != null){
      if(doc instanceof HTMLDocument){
        result = XhtmlUtils.getBodyElement(doc);
      }
      else{
        result = doc.getDocumentElement();
      }
    }
    return result;
  }

// Result operation
  
  Collection results;
	/**
	 * Matches by equals, so with the AUTHOR return type two comments by the same author yield one
	 * entry; emptied by reset() after every call.
	 */
	HashSet seenNodes;
  /**
   * Only valid shortly before/during the iterate step
   */
  int returnType;
  /**
   * Only valid shortly before/during the iterate step
   */
  boolean singleResult;

  /**
   * Only valid shortly before/during the iterate step
   */
  CommentSearchOptions options;

  /**
   * accept reads the filter, returnType and commentConfig, so all three must be set before iterate
   * runs.
   */
  private void prepare(){
    // Create node filter
  	if(this.nodeFilter == null){
  		this.nodeFilter = new CommentNodeFilter();
  	}
  	// Prepare return type
    this.returnType = resolveReturnType();
  	// Prepare node config
  	this.commentConfig = (CommentConfig) this.commentList.getSectionConfig();
  }

  /**
   * returnType and nodeFilter are left as they are; the next prepare() overwrites the return type
   * and reuses the filter.
   */
  private void reset(){
  	this.options = null;
  	this.results = null;
  	this.commentConfig = null;
  	if(this.seenNodes != null){
  		this.seenNodes.clear();
  	}
  }
  
  private DomNodeTypes getRangeRelation(){
    if(this.options!=null){
      return this.options.getRangeRelation();
    }
    return DEFAULT_OPTIONS.getRangeRelation();
  }

  /**
   * An UNDEFINED or missing return type falls back to the defaults, which are SECTION, so such a
   * search collects Section objects.
   */
  private int resolveReturnType(){
    if(this.options!=null){
      int result = this.options.getReturnType();
      if(result != CommentSearchOptions.UNDEFINED){
        return result;
      }
    }
    return DEFAULT_OPTIONS.getReturnType();
  }

	// ------------------------------
  
  final class CommentNodeFilter implements NodeAcceptor {
    /**
     * Returns false to advance or true to stop the range iteration.
     */
    @Override
    public boolean accept(Section section){
    	// A section matching one of the option filters returns false: iteration continues without
    	// recording it, so a filtered section does not end a single-result search.
    	if(CommentCollector.this.options != null){
        if(CommentCollector.this.options.accepts(section)){
          return false;
        }
    	}
      // Apply return type (attach node as another result)
      switch(returnType){
        case CommentSearchOptions.SECTION:{
          addResult(section);
          break;
        }
        case CommentSearchOptions.SECTION_START_NODE:{
          addResult(section.getStartNode());
          break;
        }
        case CommentSearchOptions.SECTION_END_NODE:{
          addResult(section.getEndNode());
          break;
        }
        case CommentSearchOptions.SECTION_NODES:{
          addResult(section.getStartNode());
          addResult(section.getEndNode());
          break;
        }
        // AUTHOR, DATE and TEXT read through the comment config that prepare() took from the
        // list's section config.
        case CommentSearchOptions.AUTHOR:{
          addResult(commentConfig.getAuthor(section));
          break;
        }
        case CommentSearchOptions.DATE:{
          addResult(commentConfig.getDate(section));
          break;
        }
        case CommentSearchOptions.TEXT:{
          addResult(commentConfig.getText(section));
          break;
        }
        default:{
          break;
       }
      }
      // Stop the iteration for single uses, e.g. getFirst-comment
      return CommentCollector.this.singleResult;
    }
    
    /**
     * The seen set is checked before the result list is touched, so a value is appended only the
     * first time it appears in this call.
     */
    private void addResult(final Object result){
    	if(seenNodes == null){
    		seenNodes = new HashSet();
    	}
    	if(seenNodes.add(result)){
        if(results == null){
          results = new ArrayList();
        }
        results.add(result);
    	}
    }
  }

  /**
   * Only valid shortly before/during the iterate step
   */
  NodeAcceptor nodeFilter;
  /**
   * Only valid shortly before/during the iterate step
   */
  CommentConfig commentConfig;

}
