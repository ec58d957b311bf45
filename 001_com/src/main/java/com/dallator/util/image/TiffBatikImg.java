/*
 * Decodes the first image of TIFF data with Batik's TIFF codec and draws the resulting rendered
 * image scaled into a target box. The pixel size of the decoded image becomes width and height,
 * and the image counts as valid only when both are positive. One colour model combination is
 * rejected outright, and any decoding exception leaves the image null and invalid.
 */
package com.dallator.util.image;

import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.ColorModel;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.net.URL;

import com.dallator.apache.batik.ext.awt.image.codec.MemoryCacheSeekableStream;
import com.dallator.apache.batik.ext.awt.image.codec.tiff.TIFFImage;

/**
 * <p>
 * Implementation of Tiff-Image handling.</p>
 * 
 */
public class TiffBatikImg extends AbstractImage {

	/**
	 * Indicates if debug-information should be printed.
	 */
	private final static boolean DEBUG = false;

	/**
	 * Represents the tiff-image.
	 */
	protected TIFFImage image = null;

	/**
	 * Represents the Java-AWT-Image.
	 */
	private java.awt.Image awtImage = null;

	/**
	 * 
	 * @see com.dallator.util.image.AbstractImage#createImage(java.net.URL,
	 *      byte[], com.dallator.xml.core.view.css.ViewRoot)
	 */
	public void createImage(URL baseURL, byte[] data, ViewRoot root) {
		try {
			// Wraps the bytes in a seekable stream, as the decoder needs random access; null
			// decode parameters and index 0 select the first image directory.
			image = new TIFFImage(new MemoryCacheSeekableStream(
					new ByteArrayInputStream(data)), null, 0);

			if ((image.getColorModel().getNumColorComponents() == 1)
					&& (image.getSampleModel().getNumBands() == 4)) {
				// unsupported combination of one color component and four bands
				image = null;
			} else {
				// Skipped for rejected images, so width and height keep their initial -1 and
				// validImage stays false.
				width = image.getWidth();
				height = image.getHeight();
				validImage = (width > 0) && (height > 0);
			}
		} catch (Exception e) {
			// A decoding exception leaves validImage at false.
			image = null;
			awtImage = null;
		}
	}

	/**
	 * 
	 * @see com.dallator.util.image.AbstractImage#draw(java.awt.Graphics2D,
	 *      float, float, float, float)
	 */
	public void draw(Graphics2D g, float left, float top, float width,
			float height) {
		AffineTransform at = AffineTransform.getTranslateInstance(left, top);
		// Scales from the decoded pixel size to the requested box, e.g. a 300x150 image drawn at
		// 150x150 gets factors 0.5 and 1.
		at.scale((double) width / this.getWidth(), (double) height / this.getHeight());
		if (image != null) {
			g.drawRenderedImage(image, at);
		}
		if (awtImage != null) {
			g.drawImage(awtImage, at, null);
		}
	}

	/**
	 * Create an image producer from the samples of the tiff-image.
	 * 
	 * @return
	 */
	private ImageProducer createImageProducer() {
		if (image != null && validImage) {
			ColorModel colorModel = image.getColorModel();
			Raster data = image.getData();
			int width = image.getWidth();
			int height = image.getHeight();

			MemoryImageSource source = new MemoryImageSource(width, height,
					colorModel, data.getSamples(0, 0, width, height, 0,
							(int[]) null), 0, width);
			return source;
		} else {
			return null;
		}
	}
}
