package com.dallator.xml.core.view.css.events;

import com.dallator.xml.core.view.css.LayoutBox;

/**
 * Callback for boxes added to or removed from a view.
 */
public interface NodeListener
{
  public void onAdded(LayoutBox box);
  public void onRemoved(LayoutBox box);
}
