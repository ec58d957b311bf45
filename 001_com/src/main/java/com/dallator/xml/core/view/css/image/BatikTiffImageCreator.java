package com.dallator.xml.core.view.css.image;

import com.dallator.xml.core.view.css.ViewRoot;

import java.io.ByteArrayInputStream;
import java.net.URL;

import com.dallator.apache.xmlgraphics.image.codec.tiff.TIFFImage;
import com.dallator.apache.xmlgraphics.image.codec.util.MemoryCacheSeekableStream;

/**
 * This {@link ImageCreator} is used to get an {@link Image} object from a
 * {@link URL} with raw TIFF image data.
 * 
 */
public class BatikTiffImageCreator implements ImageCreator {

	/**
	 * Decodes only the first TIFF page (index 0) with no decode parameters; any failure yields
	 * null.
	 */
	public Image createImage(URL url, byte[] imageData, ViewRoot viewRoot) {
		try {
			return new TiffBatikImg(new TIFFImage(
					new MemoryCacheSeekableStream(new ByteArrayInputStream(
							imageData)), null, 0));
		} catch (Exception e) {
			return null;
		}
	}

}
