package com.dallator.xml.core.view.css.paint;

import com.dallator.xml.core.view.css.BlockBox;

import java.awt.Graphics2D;

/**
 * A {@link PaintGroupPainter} that paints below and above the base layer of a view.
 */
public interface LayerPainter extends PaintGroupPainter {
	/**
	 * Paints the content that should be painted below the base-layer.
	 * @param owner - owner view instance.
	 * @param g - graphics context.
	 */
	void paintUnder(BlockBox owner, Graphics2D g);

	/**
	 * Paints the content that should be painted above the base-layer.
	 * @param owner - owner view instance.
	 * @param g - graphics context.
	 */
	void paintOver(BlockBox owner, Graphics2D g);
}
