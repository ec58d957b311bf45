/*
 * Turns a set of paintable shapes into a blurred shadow image. renderShadow paints the shapes into
 * a padded ARGB image at device scale and keeps only their alpha. It blurs that alpha
 * horizontally, then vertically, with operators from the GaussianBlurCache and tints it with the
 * shadow color. It returns the image with a transform back to user space that includes the shadow
 * offset.
 */
package com.dallator.xml.core.view.css.decoration;

import com.dallator.util.awt.Paintable;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;

/**
 * Creates drop shadows for text.
 *
 */
public final class ShadowBuilder {
	private AffineTransform transform;
	private final GaussianBlurCache blurCache = new GaussianBlurCache();

	public ShadowBuilder() {
		super();
	}

	public TransformedImagePainter renderShadow(final float originX, final float originY, final float extentWidth, final float extentHeight, final Paintable[] shapes, final FontRenderContext fontRenderContext,
			final int radius, final int xOffset, final int yOffset, final Color shadowColor) {
		// The extents act as right and bottom coordinates: originX 10 and extentWidth 50 give a
		// base width of 41. Radius 3 adds 7 on each side, for 55 pixels at scale 1.
		final int baseWidth = (int) Math.ceil(extentWidth - originX + 1f);
		final int baseHeight = (int) Math.ceil(extentHeight - originY + 1f);
		final int baseBoundary = radius * 2 + 1;
		double scaleX = 1f;
		double scaleY = 1f;
		if (transform != null) {
			scaleX = transform.getScaleX();
			scaleY = transform.getScaleY();
		} else {
			// Without a set transform the scale comes from the font render context, so the image
			// is rendered at that context's scale.
			final AffineTransform trans = fontRenderContext.getTransform();
			scaleX = trans.getScaleX();
			scaleY = trans.getScaleY();
		}
		final int scaledWidth = (int) Math.ceil((baseWidth + baseBoundary * 2) * scaleX);
		final int scaledHeight = (int) Math.ceil((baseHeight + baseBoundary * 2) * scaleY);
		BufferedImage scaledImage = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g2d = (Graphics2D) scaledImage.getGraphics();
		final AffineTransform originalTransform = g2d.getTransform();
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, fontRenderContext.getAntiAliasingHint());
		g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, fontRenderContext.getFractionalMetricsHint());
		g2d.scale(scaleX, scaleY);
		g2d.translate(baseBoundary, baseBoundary);
		g2d.translate(-originX, -originY);
		for (int i = 0; i < shapes.length; i++) {
			shapes[i].paint(g2d);
		}
		g2d.setTransform(originalTransform);
		BufferedImage shadow = new BufferedImage(scaledImage.getWidth(), scaledImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
		// Copies only the alpha channel, so the shadow starts as a mask whose color channels are
		// zero.
		shadow.getAlphaRaster().setRect(0, 0, scaledImage.getAlphaRaster());
		final int blurRadiusX;
		final int blurRadiusY;
		blurRadiusX = radius;
		blurRadiusY = radius;
		final int horRadius = (int) Math.round(blurRadiusX * scaleX);
		final int verRadius = (int) Math.round(blurRadiusY * scaleY);
		// The kernel half-width, radius times scale, stays below the scaled padding of 2*radius+1,
		// so blur from shapes inside the base area does not reach the image border. Each
		// destination is cleared first so no earlier pixels remain in it.
		if (radius > 0) {
			clearImage(scaledImage);
			ConvolveOp hor = blurCache.getHorizontalBlur(horRadius);
			hor.filter(shadow, scaledImage);
			clearImage(shadow);
			ConvolveOp ver = blurCache.getVerticalBlur(verRadius);
			ver.filter(scaledImage, shadow);
		}
		Graphics2D g2d1 = (Graphics2D) shadow.getGraphics();
		// SrcIn keeps the blurred alpha and replaces the color with the shadow color.
		g2d1.setComposite(AlphaComposite.SrcIn);
		Object oldHint = g2d1.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g2d1.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g2d1.setColor(shadowColor);
		g2d1.fillRect(0, 0, shadow.getWidth(), shadow.getHeight());
		g2d1.setComposite(AlphaComposite.Src);
		g2d1.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
		AffineTransform final3 = new AffineTransform();
		final3.translate(originX, originY);
		final3.translate(-baseBoundary, -baseBoundary);
		final3.translate(xOffset, yOffset);
		// Inverts the drawing transform: with radius 3 a pixel px maps to px/scaleX - 7 + originX
		// + xOffset, so at scale 2 pixel 14 lands on originX + xOffset.
		final3.scale(1f / scaleX, 1f / scaleY);
		return new TransformedImagePainter(shadow, final3);
	}

	/**
	 * Erases the given image.
	 */
	private void clearImage(final BufferedImage image) {
		Graphics2D graphics = image.createGraphics();
		graphics.setComposite(AlphaComposite.Clear);
		graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
		graphics.setComposite(AlphaComposite.Src);
	}
}
