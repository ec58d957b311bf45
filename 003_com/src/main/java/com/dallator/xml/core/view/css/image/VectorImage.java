/*
 * Declares labelled, counted, offset and flag setters. LazyImage records any loaded image
 * implementing this interface as vector.
 */
package com.dallator.xml.core.view.css.image;

public interface VectorImage {
  
  public void setLabel(String label);
  
  public void setCount(int offset);
  
  public void setOffset(long offset);
  
  public void setValue(String value);  
  
  public boolean isClosed();
  
  public void setFlag(boolean value);
}
