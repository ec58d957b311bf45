package com.dallator.edf.spellcheck;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

abstract class RangeTable
{
  /**
   * Each index is a category; a null slot means that category is not tracked, and every method but
   * clear expects this array to be set.
   */
  protected UncheckedRangeList[] entries = null;
  
 void clear()
  {
    if (entries!=null)
    { 
      for (int i=0; i<entries.length; i++)
      { 
        UncheckedRangeList urs = entries[i];
        if (urs!=null) 
        {
          urs.dispose();
          // Slots are disposed and cleared one by one but the array is kept, so the same
          // categories can be used again.
          entries[i] = null;
  } } } }

  boolean containsNode( Node node,  int category )
  {
    // category must be a valid index, or this throws ArrayIndexOutOfBoundsException.
    UncheckedRangeList urs = entries[category];
    return ((urs!=null)&&(urs.contains(node)));
  }

  public void addRangeAt(  Range range, int category )
  {
    UncheckedRangeList urs = entries[category];
    if (urs != null) urs.addRange( range );
  }

  public void addRange( Range range )
  {
    for (int i=0; i<entries.length; i++) addRangeAt( range, i ); 
  }
  
  public void addTextRange( CaretRange range )
  {
    for (int i=0; i<entries.length; i++) addTextRangeAt( range, i ); 
  }
  
  public void addTextRangeAt( CaretRange range, int category )
  {
    UncheckedRangeList rl = entries[category];
    // Do not add ranges for empty range lists
    if ((rl!=null) && !rl.isEmpty())
    rl.addValidRange( range );
  }

  Range getRangeAt( short category )
  {
    UncheckedRangeList list = entries[category];
    if (list != null) return list.getDocumentRange();
    else return null;
  }


  /**
   * The category order gives priority: the first non-empty list wins, even if a later list has an
   * earlier range.
   */
  CaretRange getFirstRange()
  {
    for (int i=0; i<this.entries.length; i++)
    {
      UncheckedRangeList list = entries[i];
      // Do not call first range for empty range lists
      if ((list != null) &&(!list.isEmpty()))
      return (CaretRange)(list.firstRange());
    } 
    return null;
  } // end of getFirstRange

  // Return the last range of the first non-empty list that has one
  CaretRange getFirstEnd()
  {
    for (int i=0; i<this.entries.length; i++)
    {
      UncheckedRangeList list = entries[i];
      // Do not call last range for empty range lists
      if ((list != null) &&(!list.isEmpty()))
      {
        CaretRange range = (CaretRange)list.lastRange();
        if (range != null) return range;
      } // end if index valid
    } 
    return null;
  } // end of getFirstEnd
  
  CaretRange findStartAt( BoundaryPoint pos )
  {
    for (int i=0; i<this.entries.length; i++)
    {
      UncheckedRangeList list = entries[i];
      // Do not look up ranges in empty range lists
      if ((list != null) &&(!list.isEmpty()))
      return (CaretRange)(list.rangeAt(pos));
    } 
    return null;
  }

 
  CaretRange findEndAt( BoundaryPoint pos )
  {
    for (int i=0; i<this.entries.length; i++)
    {
      UncheckedRangeList list = entries[i];
      // Do not look up ranges in empty range lists
      if ((list != null) &&(!list.isEmpty()))
        {
          // Unlike findStartAt, a miss here moves on to the next non-empty list.
          CaretRange range = (CaretRange)list.rangeBefore(pos);
          if (range != null) return range;
        } // end if-rangelist-missing
    } 
    return null;
  }

} // end of class RangeTable
// end of RangeTable.java
