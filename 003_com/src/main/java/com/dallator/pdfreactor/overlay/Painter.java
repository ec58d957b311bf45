/*
 * Declares a single no-argument paint callback with no result.
 */
package com.dallator.pdfreactor.overlay;

public interface Painter {
  public void paint();
}
