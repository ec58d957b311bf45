/*
 * Callback asked for a tip on each hover; returning null contributes nothing.
 */
package com.dallator.edf.tooltip;

public interface ToolTipHandler
{
  public ToolTipDescriptor getToolTip(ToolTipContext toolTipContext);
}
