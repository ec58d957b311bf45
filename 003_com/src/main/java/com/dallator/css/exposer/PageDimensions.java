package com.dallator.css.exposer;

import java.awt.geom.Rectangle2D;

/**
 * The sizes of a page: its content area, the page box inside its margins' outer edge and the page
 * with its bleed.
 */
public class PageDimensions {

	public final Rectangle2D.Float pageContent;
	public final Rectangle2D.Float pageMargin;
	public final Rectangle2D.Float pageBleed;

	public PageDimensions(Rectangle2D.Float pageContent, Rectangle2D.Float pageMargin, Rectangle2D.Float pageBleed) {
		this.pageContent = pageContent;
		this.pageMargin = pageMargin;
		this.pageBleed = pageBleed;
	}
}
