/*
 * Holds the text that one handler adds to the combined tool tip.
 */
package com.dallator.edf.tooltip;

public class ToolTipDescriptor
{
  private String text;

  public ToolTipDescriptor(String text)
  {
    super();
    this.text = text;
  }

  public String getText()
  {
    return text;
  }
}
