/*
 * Decodes image bytes into an AWT image and draws it scaled into a target box. createImage runs
 * decode, records the pixel size and sets validImage only when both sides are positive, so
 * subclasses can change the decoder by overriding decode alone.
 */
package com.dallator.util.image;

import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * <p>java.awt.Image handling.</p>
 *
 */
public class JavaImg extends AbstractImage {

	private java.awt.Image javaImage = null;

	/**
	 * Decode image-data to a Java-AWT-Image.
	 */
	java.awt.Image decode(final byte[] data) throws Exception {
		// ImageIO.read returns null when no reader recognises the data; the getWidth call then
		// throws, the catch resets the image and validImage stays false.
		return ImageIO.read(new ByteArrayInputStream(data));
	}

	/**
	 * 
	 * @see com.dallator.util.image.AbstractImage#createImage(java.net.URL,
	 *      byte[], com.dallator.xml.core.view.css.ViewRoot)
	 */
	public void createImage(URL baseURL, byte[] data, ViewRoot root) {
		try {
			javaImage = this.decode(data);
			width = javaImage.getWidth(null);
			height = javaImage.getHeight(null);
			validImage = (width > 0) && (height > 0);
		} catch (Exception e) {
			javaImage = null;
		}
	}

	/**
	 * 
	 * @see com.dallator.util.image.AbstractImage#draw(java.awt.Graphics2D,
	 *      float, float, float, float)
	 */
	public void draw(Graphics2D g, float left, float top, float width,
			float height) {
		if (javaImage != null) {
			AffineTransform at = new AffineTransform();
			at.translate(left, top);
			// Maps the pixel size onto the requested box: a 100x50 image drawn at 200x25 gets
			// scale factors 2 and 0.5.
			at.scale(width / javaImage.getWidth(null), height
					/ javaImage.getHeight(null));
			g.drawImage(this.javaImage, at, null);
		}
	}

	/**
	 * @return Returns the javaImage.
	 */
	public java.awt.Image getJavaImage() {
		return javaImage;
	}

}
