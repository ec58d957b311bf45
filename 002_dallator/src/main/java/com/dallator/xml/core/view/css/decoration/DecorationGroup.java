package com.dallator.xml.core.view.css.decoration;

import com.dallator.util.awt.Paintable;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;

/**
 * Internal representation of text decorations. This class caches the drawing
 * operations needed to render the <b>CSS text-decoration</b> and the
 * <b>CSS text-shadow</b> property.
 *
 */
public class DecorationGroup implements Paintable {
	private final float originX;
	private final float originY;
	private final float extentWidth;
	private final float extentHeight;
	private final DecorationItem[] shapes;

	private final FontRenderContext fontRenderContext;
	private final ShadowBuilder shadowRenderer;

	/**
	 * Cached shadow image.
	 */
	private TransformedImagePainter cachedImage;

	/**
	 * An empty shape list is stored as null, and paint then draws nothing.
	 */
	public DecorationGroup(final float originX, final float originY, final float extentWidth, final float extentHeight, final ArrayList<DecorationItem> shapes, final FontRenderContext fontRenderContext,
			final ShadowBuilder shadowRenderer) {
		super();
		this.originX = originX;
		this.originY = originY;
		this.extentWidth = extentWidth;
		this.extentHeight = extentHeight;
		this.shapes = toShapeArray(shapes);
		this.fontRenderContext = fontRenderContext;
		this.shadowRenderer = shadowRenderer;
	}

	/**
	 * Paints this text-decoration, possibly calling the
	 * {@link ShadowBuilder#renderShadow(float, float, float, float, Paintable[], FontRenderContext, int, int, int, Color)}
	 * method when text-shadow is defined.
	 *
	 * @see com.dallator.util.awt.Paintable#paint(java.awt.Graphics)
	 */
	@Override
	public void paint(Graphics g) {
		if (shapes != null && shapes.length > 0) {
			// Shadow settings come from the first shape only, and that shape must have a shadow.
			TextShadow descriptor = shapes[0].getShadow();
			int xOffset = descriptor.getOffsetX();
			int yOffset = descriptor.getOffsetY();
			int radius = descriptor.getBlur();
			Color color = descriptor.getColor();
			// Without blur, each shape is drawn directly, shifted by the offset, in the shadow
			// color, with no image built.
			if (radius == 0) {
				for (int i = 0; i < shapes.length; i++) {
					shapes[i].drawTo(g, xOffset, yOffset, color);
				}
			} else {
				// The blurred image is rendered once and reused on every later paint. Since all
				// inputs are final, it is never rebuilt.
				if (cachedImage == null) {
					cachedImage = shadowRenderer.renderShadow(originX, originY, extentWidth, extentHeight, shapes, fontRenderContext, radius, xOffset, yOffset, color);
				}
				cachedImage.paint(g);
			}
		}
	}

	private DecorationItem[] toShapeArray(final ArrayList<DecorationItem> shapes) {
		final int size = shapes.size();
		if (size > 0) {
			return shapes.toArray(new DecorationItem[size]);
		}
		return null;
	}
}
