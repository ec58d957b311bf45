/*
 * Maps a point in a block box to a caret selection.
 */
package com.dallator.edf.caret;

import com.dallator.xml.core.view.css.BlockBox;

public interface PointHandler {
  public SelectionDescriptor getSelection(int x, int y, BlockBox boxNode);	
}
