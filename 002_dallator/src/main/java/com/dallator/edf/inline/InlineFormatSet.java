/*
 * Holds a format, a format transition, a fragment filter and an ordered list of FormatValue
 * entries, all supplied by callers; nothing is computed here. The value list is created on the
 * first add and set back to null when its last entry is removed.
 */
package com.dallator.edf.inline;

import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatTransition;
import com.dallator.edf.format.FormatValue;

import java.util.ArrayList;

public class InlineFormatSet
{
  private FormatBase format;
  private FormatTransition formatSpec;
  private InlineFragmentFilter fragments;
  private ArrayList formats;

  public void setFormat(FormatBase format)
  {
    this.format = format;
  }


  public FormatBase getFormat()
  {
    return format;
  }


  public void setFormatSpec(FormatTransition formatSpec)
  {
    this.formatSpec = formatSpec;
  }


  public FormatTransition getFormatSpec()
  {
    return formatSpec;
  }


  public void setFragments(InlineFragmentFilter fragments)
  {
    this.fragments = fragments;
  }


  public InlineFragmentFilter getFragments()
  {
    return fragments;
  }


  public void addFormat(FormatValue value)
  {
    // Null values are ignored; equal values may be added more than once.
    if (value != null)
    {
      if (formats == null)
      {
        formats = new ArrayList(3);
      }

      formats.add(value);
    }
  }


  public void removeFormat(FormatValue value)
  {
    if ((value != null) && (formats != null))
    {
      // Removes the first entry equal to the value; if that empties the list, it is dropped.
      formats.remove(value);

      // clear if empty
      if (formats.isEmpty())
      {
        formats = null;
      }
    }
  }


  public int formatCount()
  {
    if (formats != null)
      return formats.size();
    else
      return 0;
  }


  /**
   * With no values, any index gives null; otherwise an index outside 0..count-1 throws
   * IndexOutOfBoundsException.
   */
  public FormatValue getFormatAt(int i)
  {
    if (formats != null)
    {
      return (FormatValue) formats.get(i);
    }
    else
    {
      return null;
    }
  }
}
