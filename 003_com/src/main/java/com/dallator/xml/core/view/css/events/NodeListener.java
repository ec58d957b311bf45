/*
 * Callback pair told when a block box is added or removed.
 */
package com.dallator.xml.core.view.css.events;

import com.dallator.xml.core.view.css.BlockBox;

public interface NodeListener
{
  public void onAdded(BlockBox box);
  public void onRemoved(BlockBox box);
}
