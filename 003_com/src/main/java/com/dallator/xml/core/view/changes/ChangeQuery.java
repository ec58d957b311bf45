package com.dallator.xml.core.view.changes;

import com.dallator.util.SystemUtils;
import com.dallator.util.dom.BoundaryRelation;
import com.dallator.util.dom.HandlerList;
import com.dallator.util.dom.MarkMatcher;
import com.dallator.util.dom.NodeRange;

/**
 * The mutable parameters of a query against a change collector: a range relation, a return type and optional
 * change filters.
 */
public class ChangeQuery {

  /**
   * Return types; setReturnType accepts only the range 0 to 7 they cover.
   */
  public static final int UNDEFINED = 0;
  public static final int SECTION = 1;
  public static final int SECTION_START_NODE = 2;
  public static final int SECTION_END_NODE = 3;
  public static final int SECTION_NODES = 4;
  public static final int AUTHOR = 5;
  public static final int DATE = 6;
  public static final int TYPE = 7;

  private BoundaryRelation rangeRelation = BoundaryRelation.PRECEDING;
  private int returnType = UNDEFINED;
  private HandlerList changeFilter;

  public ChangeQuery() {
  }

  /**
   * Copy constructor. The filters are added one by one, so the copy gets its own filter list, but
   * the filter objects themselves are shared.
   */
  public ChangeQuery(final ChangeQuery query) {
    setRangeRelation(query.getRangeRelation());
    setReturnType(query.getReturnType());
    final int count = query.getFilterCount();
    for (int index = 0; index < count; index++) {
      addFilter(query.getFilter(index));
    }
  }

  public final void setRangeRelation(final BoundaryRelation relation) {
    rangeRelation = relation;
  }

  public final BoundaryRelation getRangeRelation() {
    return rangeRelation;
  }

  public final void setReturnType(final int type) {
    // A value outside 0 to 7 is rejected and leaves the current return type unchanged.
    if (type >= 0 && type <= 7) {
      returnType = type;
    } else {
      throw new IllegalArgumentException("Invalid return type: " + type);
    }
  }

  public final int getReturnType() {
    return returnType;
  }

  /**
   * Add a filter to be used to filter change-ranges during this query.
   * Returns false if the filter is null.
   */
  public final boolean addFilter(final MarkMatcher filter) {
    if (filter != null) {
      // The filter list is created on first use, so a query with no filters has a null list.
      if (changeFilter == null) {
        changeFilter = new HandlerList();
      }
      return changeFilter.addHandler(filter);
    }
    return false;
  }

  /**
   * Removes a previously added filter.
   */
  public final boolean hasFilter(final MarkMatcher filter) {
    // Despite its name, this removes the filter and reports the result of the removal.
    if (changeFilter != null) {
      return changeFilter.removeHandler(filter);
    }
    return false;
  }

  /**
   * Removes all previously added filters.
   */
  public final boolean hasFilters() {
    // Despite its name, this clears every filter. With no list yet it returns false.
    if (changeFilter != null) {
      return changeFilter.clearHandlers();
    }
    return false;
  }

  /**
   * Returns the number of filters.
   */
  public final int getFilterCount() {
    if (changeFilter != null) {
      return changeFilter.handlerCount();
    }
    return 0;
  }

  /**
   * Returns the filter at the specified index.
   */
  public final MarkMatcher getFilter(final int index) {
    if (changeFilter != null) {
      return changeFilter.getHandler(index);
    }
    return null;
  }

  /**
   * Returns whether the change matches the filters of this query; false if no filter was added.
   * The range-relation is not checked here.
   */
  public final boolean matchesChange(final NodeRange change) {
    // With no filters it returns false, so an unfiltered query matches nothing here.
    if (changeFilter != null) {
      return changeFilter.matches(change);
    }
    return false;
  }


  //-------------------------------------------------------------------------------
  // OBJECT - METHODS
  //-------------------------------------------------------------------------------


  @Override
  public boolean equals(final Object object) {
    // Two queries are equal when their return type, range relation and filter list are all equal;
    // the filter lists are compared by their own equality.
    if (object == this) {
      return true;
    }
    if (object instanceof ChangeQuery) {
      final ChangeQuery query = (ChangeQuery)object;
      return
              query.returnType == returnType &&
              SystemUtils.areEqual(query.rangeRelation, rangeRelation) &&
              SystemUtils.areEqual(query.changeFilter, changeFilter);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Stays consistent with equals because it uses the same three fields, and a null field adds
    // nothing.
    int code = returnType * 9371;
    if (rangeRelation != null) {
      code += rangeRelation.hashCode();
    }
    if (changeFilter != null) {
      code += changeFilter.hashCode();
    }
    return code;
  }

  @Override
  public Object clone() {
    // Returns a copy made by the copy constructor rather than by Object.clone.
    return new ChangeQuery(this);
  }

  @Override
  public String toString() {
    final StringBuffer buffer = new StringBuffer();
    buffer.append(SystemUtils.getClassSimpleName(getClass()));
    buffer.append("[rangeRelation=\"");
    buffer.append(rangeRelation);
    buffer.append("\",returnType=\"");
    buffer.append(getReturnTypeName(returnType));
    buffer.append("\",changeFilter=");
    // An empty filter list prints the same as no list at all.
    if (changeFilter != null && changeFilter.handlerCount() > 0) {
      buffer.append(changeFilter.toString());
    }
    buffer.append("]");
    return buffer.toString();
  }


  //-------------------------------------------------------------------------------
  // STATIC METHODS
  //-------------------------------------------------------------------------------


  /**
   * Returns a query for retrieving the selected <i>change-section</i>. This is equivalent
   * to creating a <code>ChangeQuery</code> instance then setting its return-type to 
   * <code>ChangeQuery.SECTION</code>.
   */
  public static ChangeQuery createSectionQuery() {
    final ChangeQuery query = new ChangeQuery();
    query.setReturnType(SECTION);
    return query;
  }

  /**
   * Returns a query with the specified return-type. 
   */
  public static ChangeQuery createQuery(final int returnType) {
    final ChangeQuery query = new ChangeQuery();
    query.setReturnType(returnType);
    return query;
  }

  /**
   * Returns null for a value outside the defined constants.
   */
  private static final String getReturnTypeName(final int type) {
    switch (type) {
      case SECTION:
        return "SECTION";
      case SECTION_START_NODE:
        return "SECTION_START_NODE";
      case SECTION_END_NODE:
        return "SECTION_END_NODE";
      case SECTION_NODES:
        return "SECTION_NODES";
      case AUTHOR:
        return "AUTHOR";
      case DATE:
        return "DATE";
      case TYPE:
        return "TYPE";
      case UNDEFINED:
        return "UNDEFINED";
    }
    return null;
  }

}
