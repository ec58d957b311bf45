package com.dallator.util.image;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;

/**
 * <p>java.awt.Image subclass for using VolatileImages for better rendering performance.</p>
 *
 */
public class JavaVImg extends JavaImg {

	/**
	 * Cached volatile copy of the image.
	 */
	private VolatileImage v = null;

	/**
	 * Whether the decoded image has no alpha channel.
	 */
	private boolean opaque = false;

	/**
	 * 
	 * @see com.dallator.util.image.JavaImg#decode(byte[])
	 */
	java.awt.Image decode(final byte[] data) throws Exception {
		java.awt.Image ret = super.decode(data);
		// Only opaque images go through the volatile cache; a null result counts as opaque, but
		// draw still never runs for it, since the image is invalid.
		opaque = ((ret == null) || !((BufferedImage) ret).getColorModel()
				.hasAlpha());
		return ret;
	}

	/**
	 * 
	 * @see com.dallator.util.image.JavaImg#draw(java.awt.Graphics2D, float,
	 *      float, float, float)
	 */
	public void draw(Graphics2D g, float left, float top, float width,
			float height) {
		// The volatile path is used only for opaque images; images with alpha are drawn directly.
		if (opaque) {
			int w = this.getWidth();
			int h = this.getHeight();

			int returnCode;
			do {
				GraphicsConfiguration gc = g.getDeviceConfiguration();
				if (v == null) {
					v = this.createVolatileImage(gc, w, h);
				} else {
					// A restored surface has lost its contents and must be redrawn, and an
					// incompatible one must be recreated for the new device.
					returnCode = v.validate(gc);
					switch (returnCode) {
					case VolatileImage.IMAGE_RESTORED:
						this.renderInto(v, w, h);
						break;
					case VolatileImage.IMAGE_INCOMPATIBLE:
						v.flush();
						v = this.createVolatileImage(gc, w, h);
						break;
					}
				}
				AffineTransform at = new AffineTransform();
				at.translate(left, top);
				at.scale(width / v.getWidth(null), height / v.getHeight(null));
				g.drawImage(v, at, null);
			} while (v.contentsLost());
		} else {
			super.draw(g, left, top, width, height);
		}
	}

	/**
	 * Create a volatile image of the given size and render the image into it.
	 * 
	 * @param gc
	 * @param w
	 * @param h
	 * @return
	 */
	private VolatileImage createVolatileImage(GraphicsConfiguration gc, int w,
			int h) {
		VolatileImage image = gc.createCompatibleVolatileImage(w, h);
		this.renderInto(image, w, h);
		return image;
	}

	/**
	 * Render the image into the given volatile image.
	 * 
	 * @param image
	 * @param width
	 * @param height
	 */
	private void renderInto(VolatileImage image, int width, int height) {
		Graphics2D g = image.createGraphics();
		super.draw(g, 0, 0, width, height);
		g.dispose();
	}
}
