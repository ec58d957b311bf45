/*
 * Holds the parameters of a lookup in the change collector: how a change's range must relate to
 * the queried range, which kind of result to return, and an ordered list of node filters. The
 * filter list is created on the first non-null addChangeFilter, and accepts delegates to it. The
 * copy constructor, also used by clone, puts the source's relation, return type and filter objects
 * into a new list. Equality and hashing use the same three fields.
 */
package com.dallator.xml.core.view.changes;

import com.dallator.util.GeneralUtils;
import com.dallator.util.dom.DomNodeTypes;
import com.dallator.util.dom.NodeAcceptor;
import com.dallator.util.dom.NodeAcceptorList;
import com.dallator.util.dom.Section;

public class ChangeQuery
{
  /**
   * Return type codes. setReturnType accepts only UNDEFINED through TYPE, that is 0 to 7.
   */
  public static final int UNDEFINED = 0;
  public static final int SECTION = 1;
  public static final int SECTION_START_NODE = 2;
  public static final int SECTION_END_NODE = 3;
  public static final int SECTION_NODES = 4;
  public static final int AUTHOR = 5;
  public static final int DATE = 6;
  public static final int TYPE = 7;

  /**
   * A new query has the DEFAULT relation, the UNDEFINED return type and no filter list.
   */
  private DomNodeTypes rangeRelation = DomNodeTypes.DEFAULT;
  private int returnType = UNDEFINED;
  private NodeAcceptorList changeFilter;

  public ChangeQuery()
  {
  }

  public ChangeQuery(ChangeQuery src)
  {
    setRangeRelation(src.getRangeRelation());
    // Copying goes through the setter, so the return type range check also applies here.
    setReturnType(src.getReturnType());
    final int count = src.getChangeFilterCount();
    for (int i = 0; i < count; ++i)
    {
      // The same filter objects are added to this query's own new list, and addChangeFilter skips
      // null entries.
      addChangeFilter(src.getChangeFilter(i));
    }
  }

  public final void setRangeRelation(DomNodeTypes relation)
  {
    rangeRelation = relation;
  }

  public final DomNodeTypes getRangeRelation()
  {
    return rangeRelation;
  }

  public final void setReturnType(int type)
  {
    // Example: 8 or -1 throws IllegalArgumentException and leaves the current value unchanged.
    if (type < UNDEFINED || type > TYPE) throw new IllegalArgumentException("Invalid return type: " + type);
    returnType = type;
  }

  public final int getReturnType()
  {
    return returnType;
  }

  public final boolean addChangeFilter(NodeAcceptor changeFilter)
  {
    if (null != changeFilter)
    {
      // The list is created lazily, so a query that never gets a filter carries none.
      if (null == this.changeFilter) this.changeFilter = new NodeAcceptorList();
      return this.changeFilter.add(changeFilter);
    }
    return false;
  }

  public final boolean removeChangeFilter(NodeAcceptor changeFilter)
  {
    if (null != this.changeFilter) return this.changeFilter.remove(changeFilter);
    return false;
  }

  public final boolean hasChangeFilters()
  {
    if (null != changeFilter) return changeFilter.isNotEmpty();
    return false;
  }

  public final int getChangeFilterCount()
  {
    if (null != changeFilter) return changeFilter.size();
    return 0;
  }

  public final NodeAcceptor getChangeFilter(int index)
  {
    if (null != changeFilter) return changeFilter.get(index);
    return null;
  }

  public final boolean accepts(Section section)
  {
    // When no filter was ever added, the answer is false, so no section is accepted.
    if (null != changeFilter) return changeFilter.accepts(section);
    return false;
  }

  @Override
  public boolean equals(Object other)
  {
    if (other == this) return true;
    if (other instanceof ChangeQuery)
    {
      final ChangeQuery c = (ChangeQuery)other;
      // All three fields take part, the same ones that hashCode combines.
      return (c.returnType == returnType &&
              GeneralUtils.isEqual(c.rangeRelation, rangeRelation) &&
              GeneralUtils.isEqual(c.changeFilter, changeFilter));
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    // Example: return type SECTION gives 9371 before the relation and filter hashes are added.
    // Null fields add nothing.
    int hashCode = returnType * 9371;
    if (null != rangeRelation) hashCode += rangeRelation.hashCode();
    if (null != changeFilter) hashCode += changeFilter.hashCode();
    return hashCode;
  }

  @Override
  public Object clone()
  {
    // Uses the copy constructor rather than Object.clone, so filter objects are shared with the
    // source while the list holding them is new.
    return new ChangeQuery(this);
  }

  @Override
  public String toString()
  {
    final StringBuffer buffer = new StringBuffer();
    buffer.append(GeneralUtils.getClassSimpleName(getClass()));
    buffer.append("[rangeRelation=\"");
    buffer.append(rangeRelation);
    buffer.append("\",returnType=\"");
    buffer.append(returnTypeName(returnType));
    buffer.append("\",changeFilter=");
    // An absent or empty filter list prints nothing after changeFilter=.
    if (null != changeFilter && 0 < changeFilter.size()) buffer.append(changeFilter.toString());
    buffer.append("]");
    return buffer.toString();
  }

  /**
   * A query returning SECTION results, with the default relation and no filters.
   */
  public static ChangeQuery createSectionQuery()
  {
    final ChangeQuery query = new ChangeQuery();
    query.setReturnType(SECTION);
    return query;
  }

  /**
   * Throws IllegalArgumentException for codes outside 0 to 7.
   */
  public static ChangeQuery ofReturnType(int returnType)
  {
    final ChangeQuery query = new ChangeQuery();
    query.setReturnType(returnType);
    return query;
  }

  private static final String returnTypeName(int returnType)
  {
    // Null only for codes outside 0 to 7, which setReturnType keeps out of returnType.
    switch (returnType)
    {
      case UNDEFINED: return "UNDEFINED";
      case SECTION: return "SECTION";
      case SECTION_START_NODE: return "SECTION_START_NODE";
      case SECTION_END_NODE: return "SECTION_END_NODE";
      case SECTION_NODES: return "SECTION_NODES";
      case AUTHOR: return "AUTHOR";
      case DATE: return "DATE";
      case TYPE: return "TYPE";
    }
    return null;
  }
}
