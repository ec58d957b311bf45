/*
 * Immutable holder of the X and Y deltas handed to ScrollSupportListener.scrollingStart; both are
 * fixed at construction and only read afterwards.
 */
package com.dallator.util.swing;

public class ScrollSupportStartEvent {

  // ===========================================
  // Member Variables
  // ===========================================

  private final int deltaX;
  
  private final int deltaY;


  // ===========================================
  // Constructors
  // ===========================================

  public ScrollSupportStartEvent(final int deltaX, final int deltaY) {
    super();
    
    // Values are stored as given, with no range check, so zero or negative deltas pass through
    // unchanged.
    this.deltaX = deltaX;
    this.deltaY = deltaY;
  }

  
  // ===========================================
  // Methods
  // ===========================================

  public final int getDeltaX() {
    return( deltaX);
  }
  
  public final int getDeltaY() {
    return( deltaY);
  }
  
  
}
