/*
 * Draws a red bracket-like glyph whose size comes from the font: a vertical stroke at the left
 * edge and two diagonals to the right corners. The height is the font size times pixelScale, which
 * init sets, and the width is a fifth of that height.
 */
package com.dallator.xml.replacedElements;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;

public class LeftBracketReplacedElement extends AbstractReplacedElement
{

	protected final int tipRatioNumerator = 4, tipRatioDenominator = 3;
	protected final float lineWidth = 5;
	protected double pixelScale = 1.0;	// CSS pixel resolution relative to 96 dpi


  @Override
  public void init()
  {
	  pixelScale = getBoxView().getViewRoot().getCssPixelResolution() / 96.0;
  }

  @Override
  public void paintContent(Graphics2D graphics)
  {
	 
	float w = getIntrinsicWidth();
	float h = getIntrinsicHeight();
	  
	Graphics2D g = (Graphics2D)graphics.create();
	
	   g.setColor(getViewRoot().getColorConverter().parseColor("red"));
       // With h = 12, the vertical runs from y = 9 to y = 3, and the diagonals go from those ends
       // to (w, 12) and to (w, 0).
       g.draw(new Line2D.Float(0.0f, h * tipRatioDenominator / tipRatioNumerator, 0.0f, h / tipRatioNumerator));
       g.draw(new Line2D.Float(0, h * tipRatioDenominator / tipRatioNumerator , w,  h));
       g.draw(new Line2D.Float(0.0f, h / tipRatioNumerator, w, 0.0f));

	   
  }

  @Override
  public float getIntrinsicWidth()
  {
	  
	float result = getIntrinsicHeight() / (tipRatioNumerator + 1);
	return result;
  }

  @Override
  public float getIntrinsicHeight()
  {
	float h = (float)( getFont3().getSize()  *  pixelScale);
    return h;
  }
}
