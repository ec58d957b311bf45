/*
 * Declares the drawing operations a renderer supplies for a box view: styled text with optional
 * background and border, block boxes, plain text, and a frame.
 */
package com.dallator.xml.core.util;

import com.dallator.xml.core.view.css.BoxView;

import java.awt.Graphics2D;

public interface ContentPainter {

	public void drawStyledText(String pText, BoxView pBoxView, boolean paintBackground, boolean paintBorder, Graphics2D g);

	public void drawBlock(BoxView pBoxView, Graphics2D g);

	public void drawPlainText(String pContent, BoxView pBoxView, Graphics2D g);

	public void drawFrame(Graphics2D g);

}
