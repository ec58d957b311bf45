package com.dallator.edf.comments;

import com.dallator.util.GeneralUtils;
import com.dallator.util.dom.DomNodeTypes;
import com.dallator.util.dom.NodeAcceptor;
import com.dallator.util.dom.NodeAcceptorList;
import com.dallator.util.dom.Section;

/**
 * Encapsulates a set of the comment search options 
 * that controls the iteration process when searching
 * a comment.
 */
public class CommentSearchOptions {
	
	/**
	 * Set to denote an undefined return type; the default
	 * return type is used instead.
	 */
	public static final int UNDEFINED = 0;

  /**
   * Set to denote the section should be returned during
   * the iteration process.
   */
  public static final int SECTION = 1;
  /**
   * Set to denote the start node should be returned during
   * the iteration process.
   */
  public static final int SECTION_START_NODE = 2;
  /**
   * Set to denote the end node should be returned during
   * the iteration process.
   */
  public static final int SECTION_END_NODE = 3;
  /**
   * Set to denote the start and end nodes should be returned
   * during the iteration process.
   */
  public static final int SECTION_NODES = 4;
  /**
   * Set to denote the author string should be returned during
   * the iteration process.
   */
  public static final int AUTHOR = 5;
  /**
   * Set to denote the date string should be returned during
   * the iteration process.
   */
  public static final int DATE = 6;
  /**
   * Set to denote the content string should be returned during
   * the iteration process.
   */
  public static final int TEXT = 7;

  public CommentSearchOptions(){
  }

  /**
   * Creates a copy of the given search options.
   * 
   * @param other The search options to copy
   */
  public CommentSearchOptions(final CommentSearchOptions other){
    setRangeRelation(other.getRangeRelation());
    setReturnType(other.getReturnType());
    int count = other.getFilterCount();
    for(int i = 0; i < count; i++){
      addFilter(other.getFilter(i));
    }
  }

// Bounding range
  
  private DomNodeTypes rangeRelation = DomNodeTypes.DEFAULT;

  /**
   * Sets the range relation between the comments and the
   * searched range.
   * 
   * @param rangeRelation The range relation between the
   *   comments and the searched range
   *   
   * @see #getRangeRelation()
   */
  public final void setRangeRelation(final DomNodeTypes rangeRelation){
    this.rangeRelation = rangeRelation;
  }
  
  /**
   * Returns the range relation between the comments and the
   * searched range.
   * 
   * @return The range relation between the comments and the
   *   searched range
   *   
   * @see #setRangeRelation(DomNodeTypes)
   */
  public final DomNodeTypes getRangeRelation(){
    return this.rangeRelation;
  }

  // Return type policy
  
  private int returnType = UNDEFINED;
  
  /**
   * Sets the specific data type to be returned from the 
   * search. The default value is {@link #UNDEFINED}.
   * 
   * @param returnType The specific data type to be returned
   *   from the search; one of:
   *   {@link #UNDEFINED},
   *   {@link #SECTION},
   *   {@link #SECTION_START_NODE},
   *   {@link #SECTION_END_NODE},
   *   {@link #SECTION_NODES},
   *   {@link #AUTHOR},
   *   {@link #DATE}, or
   *   {@link #TEXT}.
   *        
   * @see #getReturnType()
   */
	public final void setReturnType(final int returnType){
		// Only 0 through 7 are accepted, UNDEFINED through TEXT.
		if(returnType < UNDEFINED || returnType > TEXT){
			throw new IllegalArgumentException("Invalid return type: " + returnType);
		}
    this.returnType = returnType;
  }
	
  /**
   * Returns the specific data type to be returned from the 
   * search.
   * 
   * @return The specific data type to be returned from the 
   *   search
   *        
   * @see #setReturnType(int)
   */
  public final int getReturnType(){
    return this.returnType;
  }

  // Filter policy
  
  private NodeAcceptorList commentFilter;
  
  /**
   * Adds the comment node filter to the filter list.
   * Sections matching one of the filters are skipped
   * by the search.
   * 
   * @param filter The filter to add; null values are
   *   silently ignored.
   *   
   * @return A boolean value indicating whether the
   *   filter list is modified by this method call.
   */
  public final boolean addFilter(final NodeAcceptor filter){
    // The filter list is created only when the first non-null filter is added.
    if(filter != null){
      if(this.commentFilter == null){
        this.commentFilter = new NodeAcceptorList();
      }
      return this.commentFilter.add(filter);
    }
    return false;
  }

 /**
  * Returns a boolean value whether the set of the comment 
  * search options contains the specific node filter.
  * 
  * @param filter The filter to look for
  *   
  * @return A boolean value indicating whether the set of 
  *   the comment search options contains the node filter
  */
  public final boolean acceptsNode(final NodeAcceptor filter){
    if(this.commentFilter != null){
      return this.commentFilter.contains(filter);
    }
    return false;
  }

	/**
	 * Returns a boolean value indicating whether there
	 * is at least one comment node filter.
	 * 
	 * @return true, if there is at least one filter
	 */
  public final boolean hasFilters(){
    if(this.commentFilter != null){
      return this.commentFilter.hasItems();
    }
    return false;
  }
	
	/**
	 * Returns the current number of the comment node filters.
   * 
   * @return The current number of the comment node filters
	 */
  public final int getFilterCount(){
    if(this.commentFilter != null){
      return this.commentFilter.itemCount();
    }
    return 0;
  }
	
	/**
	 * Returns the comment node filter at the specified 
	 * position.
	 * 
   * @param index The position of the filter; must not be
   *   smaller than zero or greater or equal to 
   *   {@link #getFilterCount()}.
   *   
   * @return The comment node filter at the specified 
   *   position, or null if there are no filters
	 */
  public final NodeAcceptor getFilter(final int index){
    if(this.commentFilter != null){
      return this.commentFilter.getItem(index);
    }
    return null;
  }

	/**
	 * Returns a boolean value indicating whether the filters
	 * match the given section; false if there are no filters.
	 * 
	 * @param section The section to check
	 * 
   * @return A boolean value indicating whether the filters
   *   match the given section
   */
  public final boolean accepts(final Section section){
    if(this.commentFilter != null){
      return this.commentFilter.accepts(section);
    }
    return false;
  }

  // Standard methods

  @Override
  public boolean equals(final Object o){
    if(o == this){
      return true;
    }
    if(o instanceof CommentSearchOptions){
    	CommentSearchOptions cso = (CommentSearchOptions) o;
      // Equality covers return type, range relation and filter list, matching what hashCode uses.
      return cso.returnType == this.returnType &&
               GeneralUtils.isEqual(cso.rangeRelation, this.rangeRelation) && 
               GeneralUtils.isEqual(cso.commentFilter, this.commentFilter);
    }
    return false;
  }
  
  @Override
  public int hashCode(){
    int result = this.returnType * 9371;
    if(this.rangeRelation != null){
      result += this.rangeRelation.hashCode();
    }
    if(this.commentFilter != null){
      result += this.commentFilter.hashCode();
    }
    return result;
  }
  
  @Override
  public Object clone(){
    return new CommentSearchOptions(this);
  }
  
  @Override
  public String toString(){
    StringBuffer sb = new StringBuffer();
    sb.append(GeneralUtils.getClassSimpleName(getClass()));
    sb.append("[rangeRelation=\"");
    sb.append(this.rangeRelation);
    sb.append("\",returnType=\"");
    sb.append(returnTypeName(this.returnType));
    sb.append("\",commentFilter=");
    if(this.commentFilter != null && this.commentFilter.itemCount() > 0){
      sb.append(this.commentFilter.toString());
    }
    sb.append("]");
    return sb.toString();
  }
  
	// ---------------------------------------
	
	/**
	 * Returns CommentSearchOptions prefilled with the 
	 * {@link #SECTION} return type.
	 * 
	 * @return Prefilled CommentSearchOptions instance
	 */
	public static CommentSearchOptions defaultOptions() {
    CommentSearchOptions result = new CommentSearchOptions();
    result.setReturnType(SECTION);
    return result;
	}
	
	/**
	 * Returns CommentSearchOptions prefilled with the given
	 * return type.
	 * 
	 * @param returnType The specific data type to be returned
	 *   from the search
	 * 
   * @return Prefilled CommentSearchOptions instance
	 */
	public static CommentSearchOptions forReturnType(final int returnType) {
	  CommentSearchOptions result = new CommentSearchOptions();
	  result.setReturnType(returnType);
		return result;
	}

	// Returns return type name, for debugging purposes
	private static final String returnTypeName(final int returnType){
    switch(returnType){
      case UNDEFINED: {
      	return "UNDEFINED";
      }
      case SECTION: {
      	return "SECTION";
      }
      case SECTION_START_NODE: {
      	return "SECTION_START_NODE";
      }
      case SECTION_END_NODE: {
      	return "SECTION_END_NODE";
      }
      case SECTION_NODES: {
      	return "SECTION_NODES";
      }
      case AUTHOR: {
      	return "AUTHOR";
      }
      case DATE: {
      	return "DATE";
      }
      case TEXT: {
      	return "TEXT";
      }
		}
		return null;
	}
	
}
