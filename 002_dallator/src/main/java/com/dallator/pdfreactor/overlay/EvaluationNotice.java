/*
 * Writes a fixed evaluation notice twice on a page, horizontally centered, once at the area's
 * bottom coordinate and once at its top coordinate, in black with the given font. Area coordinates
 * are divided by scale to get graphics coordinates. If area or graphics is null, nothing is drawn.
 * When a structure tagger is present, each string gets its own start and end Pagination tag pair.
 */
package com.dallator.pdfreactor.overlay;

import com.dallator.lowagie.text.Rectangle;
import com.dallator.pdfreactor.render.ColorFactory;
import com.dallator.pdfreactor.render.StructureTagger;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public class EvaluationNotice implements Overlay {

	private static final String CREATED_WITH = "Created with";

	private static final String EVALUATION_VERSION = "Evaluation Version";

	private static final String PDFREACTOR_NOTICE = CREATED_WITH + " Examplesoft PDFreactor(R) " + EVALUATION_VERSION;

	private static final String NIMBUDOCS_NOTICE = CREATED_WITH + " Examplesoft Nimbudocs(R) Editor " + EVALUATION_VERSION;

	private Rectangle area;

	private Graphics2D graphics;

	private float scale = 1.0f;

	private Font font;

	private ColorFactory colorPalette;

	private StructureTagger listener;

	private boolean nimbudocs;

	public EvaluationNotice(final Graphics2D graphics, final float scale, final Rectangle area, final Font font, final ColorFactory colorPalette, final StructureTagger listener, final boolean nimbudocs) {
		this.area = area;
		this.graphics = graphics;
		this.scale = scale;
		this.font = font;
		this.colorPalette = colorPalette;
		this.listener = listener;
		this.nimbudocs = nimbudocs;
	}

	@Override
	public void draw() {
		// The flag only selects which of the two notice texts is drawn.
		String notice = nimbudocs ? NIMBUDOCS_NOTICE : PDFREACTOR_NOTICE;
		if ((area != null) && (graphics != null)) {
			final FontMetrics fontMetrics = graphics.getFontMetrics(font);
			final Rectangle2D noticeBounds = fontMetrics.getStringBounds(notice, graphics);

			// Centers the text in the scaled area, e.g. left 0, width 600, scale 2 and text width
			// 100 give 0 + 150 - 50 = 100.
			final float lowerNoticeX = (float) (area.getLeft() / scale + area.getWidth() / (scale * 2.0f) - noticeBounds.getWidth() / 2.0);
			// Adding the ascent and subtracting the descent keep both strings inside the span
			// between the two edge coordinates.
			final float lowerNoticeY = area.getBottom() / scale + (float) fontMetrics.getAscent();
			final float upperNoticeY = area.getTop() / scale - (float) fontMetrics.getDescent();

			graphics.setFont(font);
			graphics.setColor(colorPalette.getColor("black"));

			if (listener != null) {
				listener.startTag("Pagination", null, graphics);
			}
			graphics.drawString(notice, lowerNoticeX, lowerNoticeY);

			// The first tag is closed before the second opens, so each string is tagged on its
			// own.
			if (listener != null) {
				listener.endTag(graphics);

				listener.startTag("Pagination", null, graphics);
			}

			graphics.drawString(notice, lowerNoticeX, upperNoticeY);

			if (listener != null) {
				listener.endTag(graphics);
			}
		}
	}
}
