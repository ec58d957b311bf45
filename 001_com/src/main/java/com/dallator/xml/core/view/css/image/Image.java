package com.dallator.xml.core.view.css.image;

import java.awt.Graphics2D;

/**
 * An <code>Image</code> is an abstract image object independent of the image's
 * implementation. It has the ability to take little drawing commands that draw
 * to a given canvas and a fixed size (dependent on the appropriate decoder).
 * 
 */
public interface Image {

	/**
	 * Determine, if the image has a natural width
	 * 
	 * @return true, if the image has an intrinsic image width.
	 */
	boolean hasIntrinsicWidth();

	/**
	 * Determine, if the image has a natural height
	 * 
	 * @return true, if the image has an intrinsic image heigth.
	 */
	boolean hasIntrinsicHeight();

	/**
	 * Return the intrinsic width of the image.
	 * 
	 * @return As described above.
	 */
	int getIntrinsicWidth();

	/**
	 * Return the intrinsic height of the image.
	 * 
	 * @return As described above.
	 */
	int getIntrinsicHeight();

	/**
	 * Draws the image into the given <code>java.awt.Graphics2D</code> object.
	 * The <code>Graphics2D</code> makes it possible to draw the image
	 * independent of the output medium.
	 * 
	 * @param g
	 *            A <code>java.awt.Graphics2D</code> object to render all
	 *            drawings required.
	 * @param x
	 *            The x location of the image.
	 * @param y
	 *            The y location of the image.
	 * @param width
	 *            The width of the image.
	 * @param height
	 *            The height of the image.
	 */
	void draw(Graphics2D g, float x, float y, float width, float height);
}
