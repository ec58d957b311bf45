/*
 * Image content that paints a gradient descriptor over whatever rectangle it is given. It reports
 * no intrinsic width or height and no rendered image. paint asks the descriptor for a Paint sized
 * to that rectangle, which the descriptor caches per rectangle, and fills the rectangle with it.
 */
package com.dallator.xml.core.view.gradient;

import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.image.ImageContent;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.awt.image.RenderedImage;

public final class GradientRenderer implements ImageContent {

	private final LayoutBox boxView;

	private final GradientDescriptor gradient;

	public GradientRenderer(LayoutBox boxView, GradientDescriptor gradient) {
		if (boxView == null) {
			throw new IllegalArgumentException("box view may not be null");
		}
		if (gradient == null) {
			throw new IllegalArgumentException("gradient descriptor may not be null");
		}
		this.boxView = boxView;
		this.gradient = gradient;
	}

	@Override
	public boolean hasIntrinsicWidth() {
		return false;
	}

	@Override
	public boolean hasIntrinsicHeight() {
		return false;
	}

	@Override
	public float getWidth() {
		return -1.0f;
	}

	@Override
	public float getHeight() {
		return -1.0f;
	}

	@Override
	public RenderedImage getRenderedImage() {
		return null;
	}

	@Override
	public void paint(Graphics2D g2d, float left, float top, float width, float height) {
		try {
			// A null Paint, which the linear and radial descriptors return when they have no
			// stops, leaves the area unpainted.
			Paint paint = gradient.getPaint(left, top, width, height);
			if (paint != null) {
				g2d.setPaint(paint);
				g2d.fill(new Rectangle2D.Float(left, top, width, height));
			}
		} catch (java.lang.OutOfMemoryError e) {
			// An out-of-memory error while building or filling the gradient is swallowed with a
			// warning only when the layout context is fault tolerant. Otherwise it is logged as an
			// error and rethrown; with no layout context it is rethrown without logging.
			final ViewRoot root = boxView.getLayoutContext();
			if (root != null) {
				if (root.getContextWhitespaceRules().isFaultTolerant()) {
					root.getLog().warn("Gradient consumes too much memory and will be ignored");
				} else {
					root.getLog().error("Gradient consumes too much memory");
					throw e;
				}
			} else {
				throw e;
			}
		}
	}

}
