/*
 * Loads an SVG logo from resources located relative to ResourceAnchor during construction, taking
 * a CMYK variant when the color space is CMYK. On draw it paints the logo at a fixed 800 by 800
 * size, 500 units in from the area's right edge and bottom coordinate, inside a Pagination tag
 * when a tagger is set. If loading fails or yields no image, draw paints nothing.
 */
package com.dallator.pdfreactor.overlay;

import com.dallator.lowagie.text.Rectangle;
import com.dallator.pdfreactor.render.StructureTagger;
import com.dallator.pdfreactor.resources.ResourceAnchor;
import com.dallator.util.StreamUtils;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.xml.core.util.ColorConverter;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.raster.SvgDocuments;
import com.dallator.xml.core.view.css.raster.SvgRasterizer;

import java.awt.Graphics2D;
import java.io.IOException;
import java.net.URL;

public class LogoOverlay implements Overlay {

	private static final String LOGO_NAME = "pdfreactor-logo";

	private static final int MARGIN = 500;

	private static final int LOGO_WIDTH = 800;

	private static final int LOGO_HEIGHT = 800;

	private Rectangle area;

	private Graphics2D graphics;

	private float scale = 1.0f;

	private ViewRoot styleContext;

	private StructureTagger listener;

	private boolean cmyk = false;

	private SvgRasterizer svgDocument = null;

	public LogoOverlay(final Graphics2D graphics, final float scale, final Rectangle area, final int colorSpace, final ViewRoot styleContext, final StructureTagger listener) {
		this.area = area;
		this.graphics = graphics;
		this.scale = scale;
		this.styleContext = styleContext;
		this.listener = listener;
		this.cmyk = colorSpace == ColorConverter.CMYK;
		loadLogo();
	}

	@Override
	public void draw() {
		if (area != null && graphics != null && svgDocument != null) {
			// For example, left 0, width 2000 and scale 1 give x = 2000 - 500 - 800 = 700.
			final int x = (int) (area.getLeft() / scale + area.getWidth() / scale) - MARGIN - LOGO_WIDTH;
			final int y = (int) (area.getBottom() / scale) + MARGIN;

			if (listener != null) {
				listener.startTag("Pagination", null, graphics);
			}

			svgDocument.paint(graphics, x, y, LOGO_WIDTH, LOGO_HEIGHT);

			if (listener != null) {
				listener.endTag(graphics);
			}
		}
	}

	/**
	 * Builds the base name, adding -cmyk for CMYK output, then the .svg extension.
	 */
	private String logoFileName() {
		final StringBuilder builder = new StringBuilder();
		builder.append(LOGO_NAME);
		if (cmyk) {
			builder.append("-cmyk");
		}
		builder.append(".svg");
		return builder.toString();
	}

	private void loadLogo() {
		try {
			final URL url = UrlUtil.findResource(ResourceAnchor.class, logoFileName());
			final byte[] bytes = StreamUtils.readFully(url.openStream());
			// Only IOException is caught, so any other exception thrown while loading propagates
			// out of the constructor.
			svgDocument = (SvgRasterizer) new SvgDocuments().load(url, bytes, styleContext);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
