/*
 * Callbacks for a box being added, updated or removed.
 */
package com.dallator.editor;

import com.dallator.xml.core.view.css.Box;

public interface BoxListener {
  
  void onBoxAdded(Box box);
  
  void onBoxUpdated(Box box);
  
  void onBoxRemoved(Box box);
  
}
