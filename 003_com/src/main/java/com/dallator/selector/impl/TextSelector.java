/*
 * Character-data selector holding a mutable text value, which it writes out unchanged. It extends
 * SacItem directly rather than AbstractSelector.
 */
package com.dallator.selector.impl;

import com.dallator.cssom.output.CssSerializable;
import com.dallator.cssom.output.CssWriter;
import com.dallator.cssom.selector.SacItem;
import com.dallator.w3c.css.sac.CharacterDataSelector;

import java.io.Serializable;

public class TextSelector extends SacItem implements CharacterDataSelector, CssSerializable, Serializable
{
  private static final long SERIAL_VERSION = 4635511567927852889L;

  private String data;

  public void setData(String data)
  {
    this.data = data;
  }

  public TextSelector(String data)
  {
    setData(data);
  }

  @Override
  public short getSelectorType()
  {
    return 6;
  }

  @Override
  public String getData()
  {
    return data;
  }

  @Override
  public String getCssText(CssWriter writer)
  {
    String data = getData();
    // Null data gives an empty string here and appends nothing in appendCssText, so both output
    // paths agree.
    if (data == null)
    {
      return "";
    }
    return data;
  }

  @Override
  public String toString()
  {
    return getCssText((CssWriter) null);
  }

  @Override
  public void appendCssText(StringBuilder output, CssWriter writer)
  {
    if (data != null)
    {
      output.append(data);
    }
  }
}
