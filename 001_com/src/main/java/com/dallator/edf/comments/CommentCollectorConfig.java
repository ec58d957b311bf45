package com.dallator.edf.comments;

import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryRelation;
import com.dallator.util.dom.NodeRange;
import com.dallator.util.dom.MarkMatcher;
import com.dallator.util.dom.HandlerList;

/**
 * CommentCollectorConfig is used to define the configuration for the
 * CommentCollector. This config consists of a range relation and a return type.
 * <p>
 * Range relation determines the strategy how the collection strategy for
 * "search-close-range"-comments shall apply. See <code>BoundaryRelation</code> for
 * details.
 * <p>
 * The return type defines what will be reported during the collect- or find-
 * operation. The default return type is RETURN_TYPE_SECTION, which effectively
 * reports the comment section, but other values are also defined. Specifically
 * RETURN_TYPE_AUTHOR, RETURN_TYPE_DATE and RETURN_TYPE_TEXT evaluate the value
 * of the core comment property and return this value.
 * <p>
 * The CommentCollectorConfig also may reference several <i>comment
 * filters</i>, that will be notified before collecting/finding the comment.
 * <i>Comment filters</i> can "disallow" a certain comment by returning
 * <code>true</code> after inspecting the comment section.
 */
public class CommentCollectorConfig {

  /**
   * The "undefined return type" value
   */
  public static final int RETURN_TYPE_UNDEFINED = 0;

  /**
   * The "return the comment section" value
   */
  public static final int RETURN_TYPE_SECTION = 1;

  /**
   * The "return the comment start node" value
   */
  public static final int RETURN_TYPE_SECTION_START_NODE = 2;

  /**
   * The "return the comment end node" value
   */
  public static final int RETURN_TYPE_SECTION_END_NODE = 3;

  /**
   * The "return the comment start- and end nodes" value
   */
  public static final int RETURN_TYPE_SECTION_NODES = 4;

  /**
   * The "return the comment author" value
   */
  public static final int RETURN_TYPE_AUTHOR = 5;

  /**
   * The "return the comment date" value
   */
  public static final int RETURN_TYPE_DATE = 6;

  /**
   * The "return the comment text" value
   */
  public static final int RETURN_TYPE_TEXT = 7;

  /**
   * The range relation to be used for each range to collect.
   */
  private BoundaryRelation rangeRelation = BoundaryRelation.PRECEDING;

  /**
   * The return type.
   * 
   * @see #RETURN_TYPE_UNDEFINED
   * @see #RETURN_TYPE_SECTION
   * @see #RETURN_TYPE_SECTION_START_NODE
   * @see #RETURN_TYPE_SECTION_END_NODE
   * @see #RETURN_TYPE_SECTION_NODES
   * @see #RETURN_TYPE_AUTHOR
   * @see #RETURN_TYPE_DATE
   * @see #RETURN_TYPE_TEXT
   * @see #setReturnType
   * @see #getReturnType
   */
  private int returnType = RETURN_TYPE_UNDEFINED;

  /**
   * HandlerList holding CommentFilter instances that will be notified
   * before collecting/finding comments.
   */
  private HandlerList commentFilters;

  /**
   * Create new empty CommentCollectorConfig instance
   */
  public CommentCollectorConfig() {
    super();
  }

  /**
   * Copy Constructor.
   * 
   * @param source Source config to copy
   */
  public CommentCollectorConfig(CommentCollectorConfig source) {
    super();
    // Filters are shared by reference, not copied, so the copy and the source notify the same
    // filter objects.
    this.setRangeRelation(source.getRangeRelation());
    this.setReturnType(source.getReturnType());
    int sourceFilterCount = source.getCommentFilterCount();
    for (int i = 0; i < sourceFilterCount; i++) {
      this.addCommentFilter(source.getCommentFilter(i));
    }
  }

  /**
   * Set single range relation to be applied for all ranges to collect
   * 
   * @param rangeRelation the range relation, must not be {@code null}
   */
  public final void setRangeRelation(BoundaryRelation rangeRelation) {
    this.rangeRelation = rangeRelation;
  }

  /**
   * Get current range relation.
   * 
   * @return the current range relation
   */
  public final BoundaryRelation getRangeRelation() {
    return this.rangeRelation;
  }

  /**
   * Sets the return type.
   * 
   * @param returnType the return type, be one of {@link #RETURN_TYPE_UNDEFINED},
   * {@link #RETURN_TYPE_SECTION}, {@link #RETURN_TYPE_SECTION_START_NODE},
   * {@link #RETURN_TYPE_SECTION_END_NODE}, {@link #RETURN_TYPE_SECTION_NODES},
   * {@link #RETURN_TYPE_AUTHOR}, {@link #RETURN_TYPE_DATE} or
   * {@link #RETURN_TYPE_TEXT}.
   * @throws IllegalArgumentException if the specified value is not one of
   * the values listed above.
   * @see #getReturnType
   */
  public final void setReturnType(int returnType) {
    // This check relies on the constants being contiguous from 0 to 7; adding a type beyond TEXT
    // requires updating this bound.
    if ((returnType < 0) || (returnType > RETURN_TYPE_TEXT)) {
      throw new IllegalArgumentException("Invalid return type: " + returnType);
    }
    this.returnType = returnType;
  }

  /**
   * Get current return type.
   * 
   * @return current return type
   * @see #setReturnType
   */
  public final int getReturnType() {
    return this.returnType;
  }

  /**
   * Adds a CommentFilter to be notified before collecting/finding comments.
   * 
   * @param commentFilter The section filter to be added, may be {@code null}
   * @return {@code true} if the comment filter was added, {@code false}
   * otherwise
   */
  public final boolean addCommentFilter(MarkMatcher commentFilter) {
    // Null filters are ignored and report false, so the list never holds a null entry through this
    // method.
    if (commentFilter != null) {
      if (this.commentFilters == null) {
        this.commentFilters = new HandlerList();
      }
      return this.commentFilters.addHandler(commentFilter);
    }
    return false;
  }

  /**
   * Remove specified CommentFilter
   * 
   * @param commentFilter The section filter to be removed
   * @return {@code true} if the comment filter was removed, {@code false}
   * otherwise
   */
  public final boolean removeCommentFilter(MarkMatcher commentFilter) {
    if (this.commentFilters != null) {
      return this.commentFilters.removeHandler(commentFilter);
    }
    return false;
  }

  /**
   * Remove all added comment filters
   * 
   * @return {@code true} if the comment filters were removed, {@code false}
   * otherwise
   */
  public final boolean removeAllCommentFilters() {
    if (this.commentFilters != null) {
      return this.commentFilters.clearHandlers();
    }
    return false;
  }

  /**
   * Get number of registered comment filters
   * 
   * @return the number of registered comment filters
   */
  public final int getCommentFilterCount() {
    if (this.commentFilters != null) {
      return this.commentFilters.handlerCount();
    }
    return 0;
  }

  /**
   * Get comment filter with given {@code index}
   * 
   * @param index the index of the comment filter
   * @return the comment filter, or {@code null} if no filters are registered
   */
  public final MarkMatcher getCommentFilter(int index) {
    if (this.commentFilters != null) {
      // With filters present, an out-of-range index is handled by HandlerList, not checked
      // here.
      return this.commentFilters.getHandler(index);
    }
    return null;
  }

  /**
   * Called by collectors to process current comment section by currently
   * registered comment filters
   * 
   * @param commentSection the comment section to filter
   * @return {@code true} if the comment does not match current collection
   * criteria and shall not be collected, {@code false} otherwise
   */
  public final boolean filterComment(NodeRange commentSection) {
    if (this.commentFilters != null) {
      // The list's combined answer decides the outcome; with no filters, every comment is
      // accepted.
      return this.commentFilters.matches(commentSection);
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  public boolean equals(Object otherObject) {
    if (otherObject == this) {
      return true;
    }
    if (otherObject instanceof CommentCollectorConfig) {
      CommentCollectorConfig other = (CommentCollectorConfig) otherObject;
      // A config with no filters list and one with an empty list compare by objectEquals on null
      // versus an empty list, which may count them as different.
      return ((other.returnType == this.returnType) && SystemToolkit.objectEquals(other.rangeRelation, this.rangeRelation)
              && SystemToolkit.objectEquals(other.commentFilters, this.commentFilters));
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  public int hashCode() {
    // Use returnType as factor and add up the hash codes of the range
    // relation and the comment filter list
    int hashCode = this.returnType * 9371;
    if (this.rangeRelation != null) {
      hashCode += this.rangeRelation.hashCode();
    }
    if (this.commentFilters != null) {
      hashCode += this.commentFilters.hashCode();
    }
    return hashCode;
  }

  /**
   * Clone method.
   * 
   * @return Clone of this CommentCollectorConfig instance
   */
  public Object clone() {
    // Clone goes through the copy constructor, so it never calls super.clone and shares filter
    // instances.
    return new CommentCollectorConfig(this);
  }

  /**
   * {@inheritDoc}
   */
  public String toString() {
    StringBuffer buffy = new StringBuffer();
    buffy.append(SystemToolkit.getSimpleClassName(this.getClass()));
    buffy.append("[rangeRelation=\"");
    buffy.append(this.rangeRelation);
    buffy.append("\",returnType=\"");
    buffy.append(returnTypeName(this.returnType));
    buffy.append("\",commentFilter=");
    // An empty or absent filter list prints nothing after "commentFilter=".
    if ((this.commentFilters != null) && (this.commentFilters.handlerCount() > 0)) {
      buffy.append(this.commentFilters.toString());
    }
    buffy.append("]");
    return buffy.toString();
  }

  /**
   * Create default configuration used for general collect/find operations
   * 
   * @return default config
   */
  public static CommentCollectorConfig createDefaultConfig() {
    CommentCollectorConfig config = new CommentCollectorConfig();
    config.setReturnType(RETURN_TYPE_SECTION);
    return config;
  }

  /**
   * Create an instance that returns the specified return type.
   * 
   * @param returnType the return type
   * @return the CommentCollectorConfig
   */
  public static CommentCollectorConfig createReturnTypeConfig(int returnType) {
    CommentCollectorConfig config = new CommentCollectorConfig();
    config.setReturnType(returnType);
    return config;
  }

  /**
   * Internal helper method to get string name representing the specified return
   * type value.
   * 
   * @param value return type value to get name of
   * @return string name of the specified value
   */
  private static final String returnTypeName(int value) {
    switch (value) {
      case RETURN_TYPE_UNDEFINED:
        return "UNDEFINED";
      case RETURN_TYPE_SECTION:
        return "SECTION";
      case RETURN_TYPE_SECTION_START_NODE:
        return "SECTION_START_NODE";
      case RETURN_TYPE_SECTION_END_NODE:
        return "SECTION_END_NODE";
      case RETURN_TYPE_SECTION_NODES:
        return "SECTION_NODES";
      case RETURN_TYPE_AUTHOR:
        return "AUTHOR";
      case RETURN_TYPE_DATE:
        return "DATE";
      case RETURN_TYPE_TEXT:
        return "TEXT";
    }
    // Values outside the defined range map to null, which is printed as "null" in toString.
    return null;
  }
}
