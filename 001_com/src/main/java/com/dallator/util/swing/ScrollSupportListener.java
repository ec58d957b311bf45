/*
 * Callback pair for when scrolling starts, with its deltas, and ends.
 */
package com.dallator.util.swing;

public interface ScrollSupportListener {

  void scrollingStart(ScrollSupportStartEvent event);
  
  void scrollingEnd();

}
