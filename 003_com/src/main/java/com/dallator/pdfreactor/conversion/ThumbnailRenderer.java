/*
 * Paints nothing into page content. When a page box is painted as an overlay on a PDF graphics
 * context, it renders that page into a small RGB bitmap, encodes it as PNG and hands it to the PDF
 * writer as the page thumbnail. renderToBitmap picks the bitmap size and scale, createThumbnail
 * encodes the result, and paintOverlay ties the two to the writer.
 */
package com.dallator.pdfreactor.conversion;

import com.dallator.lowagie.text.BadElementException;
import com.dallator.lowagie.text.DocumentException;
import com.dallator.lowagie.text.Image;
import com.dallator.lowagie.text.pdf.PdfException;
import com.dallator.pdfreactor.annotation.PdfGraphics2D;
import com.dallator.util.awt.GraphicsUtil;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.effect.Painter;
import com.dallator.xml.core.view.page.PageBox;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ThumbnailRenderer implements Painter {

	public final static float THUMBNAIL_SCALE = .1f;
	private static final int SIZE_FROM_SCALE = 0;
	private static final int FIT_WIDTH  = 1;
	private static final int FIT_HEIGHT = 2;

	@Override
	public PaintScope getScope() {
		return PaintScope.NONE;
	}

	@Override
	public void paintContent(LayoutBox box, Graphics2D g) {
		return;
	}

	@Override
	public void paintOverlay(LayoutBox box, Graphics2D g) {
		// Only page boxes drawn into a PdfGraphics2D have a writer to attach the thumbnail to;
		// other boxes and graphics are left untouched.
		if (box.isPage2() && (g instanceof PdfGraphics2D)) {
			try {
				((PdfGraphics2D)g).getContentByte().getPdfWriter().setThumbnail(createThumbnail((PageBox)box));
			} catch (PdfException pdfex) {
				// ignore
			} catch (DocumentException de) {
				return;
			}
		}
	}
	
	/**
	 *  Render the page into a bitmap fitting the given box. If neither box dimension is at least 1, the page is
	 *  rendered at a fixed scale.
	 * 
	 */
	private BufferedImage renderToBitmap(PageBox page, float availableWidth, float availableHeight) {
		float width = page.getOuterWidth2();
		float height = page.getOuterHeight();

		// Use the fixed scale unless a box dimension is usable, otherwise fit to width or height
		int fit = SIZE_FROM_SCALE;
		// A dimension below 1 counts as unusable; if both are unusable the page is scaled by
		// THUMBNAIL_SCALE, so a 600x800 page becomes 60x80.
		if ((availableWidth >= 1f) || (availableHeight >= 1f)) {
			if (availableWidth < 1f) {
				fit = FIT_HEIGHT;
			}
			else if (availableHeight < 1f) {
				fit = FIT_WIDTH;
			}
			else {
				float rectRatio = availableWidth / availableHeight;
				float rendBoxRatio = width / height;
				// Fit to the side that limits first: for a 106x106 box and a 600x800 page, 1 >
				// 0.75 picks FIT_HEIGHT, giving 106 high and round(600*106/800) = 80 wide.
				fit = (rectRatio > rendBoxRatio) ? FIT_HEIGHT : FIT_WIDTH; 
			}
		}

		// Determine thumbnail dimension
		int bboxWidth;
		int bboxHeight;
		switch (fit) {
			case FIT_WIDTH:
				bboxWidth = Math.round(availableWidth);
				bboxHeight = Math.round(height * availableWidth / width);
				break;
	
			case FIT_HEIGHT:
				bboxHeight = Math.round(availableHeight);
				bboxWidth = Math.round(width * availableHeight / height);
				break;
	
			case SIZE_FROM_SCALE:
			default:
				bboxWidth = Math.round(width * THUMBNAIL_SCALE);
				bboxHeight = Math.round(height * THUMBNAIL_SCALE);
				break;
		}

		// Create and prepare image
		BufferedImage thumbnail = new BufferedImage(bboxWidth, bboxHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D bitmapContext = thumbnail.createGraphics();
		GraphicsUtil.applyDefaultRenderHints(bitmapContext);
	
		// A new TYPE_INT_RGB image starts black, so it is cleared to white before the page is
		// drawn.
		bitmapContext.setBackground(Color.WHITE);
		bitmapContext.clearRect(0, 0, thumbnail.getWidth(), thumbnail.getHeight());
		bitmapContext.setClip(0, 0, thumbnail.getWidth(), thumbnail.getHeight());
	
		// Adapt rendering, if necessary
		if ((bboxWidth != width) || (bboxHeight != height)) {
			bitmapContext.scale((double) bboxWidth / width, (double) bboxHeight / height);
		}

		// Render the page
		bitmapContext.translate(-page.getPositionX(), -page.getPositionY());
		page.getLayoutContext().getSectionManager().paintPage(page, bitmapContext);
	
		bitmapContext.dispose();
	
		return thumbnail;
	}

	private Image createThumbnail(PageBox page) {
		// Both bounds are 106, so the thumbnail fits in a 106x106 square and keeps the page's
		// aspect ratio.
		BufferedImage thumbnail = renderToBitmap(page, 106, 106);
		ByteArrayOutputStream stream = null;
		try {
			stream = new ByteArrayOutputStream();
			ImageIO.write(thumbnail, "png", stream);

			return Image.getInstance(stream.toByteArray());
		} catch (IOException | BadElementException e) {
			// ignore
			return null;
		}
	}
}
