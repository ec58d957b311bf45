/*
 * Defines a canvas context with named properties and a reset operation.
 */
package com.dallator.xml.replacedElements.canvas;

public interface CanvasContext {

  public void putProperty(String name, Object value);
  
  public Object getProperty(String name);

  /**
   * Resets the context.
   */
  public void reset();
  
}
