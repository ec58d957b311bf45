/*
 * Draws a red left-bracket shape sized from the element's font. init computes a scale from CSS
 * pixel resolution to output device resolution. The intrinsic height is the scaled font size and
 * the width is a fifth of it, and paintContent strokes three lines inside that box.
 */
package com.dallator.xml.replacedElements;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.ReplacedElementObjectFormatter;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Color;
import java.awt.Graphics2D;

public class LeftBracketReplacedElement extends AbstractReplacedElement  {



	protected final int hightDivider = 4;
	protected final int hightDividerMinusOne = hightDivider-1; // calculated here
	protected final int aspectRatio = 5;

	protected double scaleFactor = 1.0;


	public LeftBracketReplacedElement() {
		super();

	}
	/*
	 * @see com.dallator.xml.replacedElements.ReplacedElement#init()
	 */
	public void init() {

		// retrieve the boxview
		BoxViewNode view = ((ReplacedElementObjectFormatter)getReplacedElementView()).getBoxView();

		// get the css pixel resolution
		int resolution = view.getViewRoot().getViewRoot().getCssPixelResolution();

		// With a CSS resolution of 96 and an output resolution of 72, this gives about 1.33, which
		// multiplies the font size in getIntrinsicHeight.
		scaleFactor = (double)resolution / view.getViewRoot().getOutputDeviceResolution();

	}

	/*
	 * @see com.dallator.xml.replacedElements.ReplacedElement#paintContent(java.awt.Graphics2D)
	 */
	public void paintContent(Graphics2D g) {

		int w = getIntrinsicWidth();
		int h = getIntrinsicHeight();
		Graphics2D g2d = (Graphics2D)g.create();

		g2d.setColor(Color.RED);

		// line 1
		g2d.drawLine(0, (h*hightDividerMinusOne) / hightDivider , 0, h/hightDivider);

		// line 2
		g2d.drawLine(0, (h*hightDividerMinusOne) / hightDivider , w, h);

		// line 3
		g2d.drawLine(0, h/hightDivider , w, 0);



	}

	/*
	 * @see com.dallator.xml.replacedElements.ReplacedElement#getIntrinsicWidth()
	 */
	public int getIntrinsicWidth() {

		// Integer division truncates: a height of 12 gives width 2, and heights below 5 give width
		// 0.
		return getIntrinsicHeight()/aspectRatio;

	}

	/*
	 * @see com.dallator.xml.replacedElements.ReplacedElement#getIntrinsicHeight()
	 */
	public int getIntrinsicHeight() {

		// Floors font size times scaleFactor, which stays 1.0 until init runs.
		int fontSize = (int)Math.floor(((ReplacedElementObjectFormatter)getReplacedElementView()).getFont().getSize() * scaleFactor);

		return fontSize;
	}
}
