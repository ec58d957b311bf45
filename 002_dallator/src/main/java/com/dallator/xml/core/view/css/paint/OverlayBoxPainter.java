package com.dallator.xml.core.view.css.paint;

import com.dallator.xml.core.view.css.BoxView;

import java.awt.Graphics2D;

/**
 * Box painter that additionally paints an underlay and an overlay of a box.
 */
public interface OverlayBoxPainter extends BoxPainter2 {
  
  /**
   * Paints the underlay of the box view.
   * @param box The box to paint. 
   * @param g The paint target.
   */
  void paintUnderlay(BoxView box, Graphics2D g);

  /**
   * Paints the overlay of the box view.
   * @param box The box to paint. 
   * @param g The paint target.
   */
  void paintOverlay(BoxView box, Graphics2D g);
}
