/*
 * Paints a fixed image through a fixed affine transform that maps image pixels to target
 * coordinates; the graphics passed in must be a Graphics2D.
 */
package com.dallator.xml.core.view.css.decoration;

import com.dallator.util.awt.Paintable;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

final class TransformedImagePainter implements Paintable {
	private final BufferedImage image;
	private final AffineTransform transform;

	public TransformedImagePainter(BufferedImage image, AffineTransform transform) {
		super();
		this.image = image;
		this.transform = transform;
	}

	@Override
	public void paint(Graphics graphics) {
		Graphics2D g2d = (Graphics2D) graphics;
		g2d.drawImage(image, transform, null);
	}
}
