/*
 * Paints a red right bracket on a copy of the graphics: a vertical stroke at the right edge
 * between one and three quarters of the height, joined by diagonals to the bottom-left and
 * top-left corners. Any failure is logged.
 */
package com.dallator.xml.replacedElements;

import com.dallator.util.Log;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;

public class RightBracketReplacedElement extends LeftBracketReplacedElement {

  @Override
  public void paintContent(Graphics2D g) {
    try {
      float w = getIntrinsicWidth();
      float h = getIntrinsicHeight();

      // Copy graphics
      Graphics2D g2d = (Graphics2D) g.create();

      g2d.setColor(getViewRoot().getColorConverter().parseColor("red"));
      g2d.draw(new Line2D.Float(w - 1, 3 * h / 4, w - 1, h / 4));
      g2d.draw(new Line2D.Float(w - 1, 3 * h / 4, 0, h));
      g2d.draw(new Line2D.Float(w - 1, h / 4, 0, 0));
    } catch (Exception e) {
      Log.throwable(getViewRoot(), e, "Unable to paint RightBracket replaced element");
    }
  }
}
