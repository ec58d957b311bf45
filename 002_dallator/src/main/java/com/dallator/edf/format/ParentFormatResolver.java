/*
 * Maps a valid format to its descriptor's default format, and any empty or undefined format to
 * null.
 */
package com.dallator.edf.format;

public class ParentFormatResolver implements FormatMapper
{
  public FormatValue map(FormatValue format)
  {
    if (format.isValid())
    {
      return format.getParentFormat();
    }
    return null;
  }
}
