/*
 * Declares how a replaced element is attached to its box, sized, restyled, laid out and painted,
 * either directly or as a preview.
 */
package com.dallator.xml.replacedElements;

import java.awt.Graphics2D;

public interface ReplacedElement {
  
  /**
   * Origin codes, presumably returned by getOrigin.
   */
  public static final int ORIGIN_CONTENT = 0;
  public static final int ORIGIN_PADDING = 1;
  public static final int ORIGIN_BORDER = 2;
  
  public void init();
  
  public void release();

  public void setReplacedElementView( ReplacedElementBox replacedElementBox );
  
  public int getOrigin();
  
  public boolean hasIntrinsicWidth();
  
  public boolean hasIntrinsicHeight();
  
  /**
   * MediaReplacedElement tries, in order, the empty-source size, CSS width, source width, laid-out
   * box width and a default.
   */
  public int getIntrinsicWidth();
  
  public int getIntrinsicHeight();
    
  public void updateStyle();
  
  public void layout( int availableWidth, int availableHeight );
  
  public void paintContent( Graphics2D g );
  
  public boolean supportsPreview();
  
  public void paintPreview( Graphics2D g, int width, int height, int compInWidth, int compInHeight, float alpha );
}
