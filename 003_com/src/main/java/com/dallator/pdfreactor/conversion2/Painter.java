package com.dallator.pdfreactor.conversion2;

/**
 * An interface for objects that can paint.
 */
public interface Painter {

  /**
   * Performs the painting.
   */
  public void paint();

}
