/*
 * Callbacks a canvas uses to report bitmap changes and scroll requests.
 */
package com.dallator.xml.replacedElements.canvas;

import java.awt.Rectangle;

public interface CanvasListener {
  
  void bitmapChanged();
  
  void scrollRectToVisible(Rectangle rectangle);

}
