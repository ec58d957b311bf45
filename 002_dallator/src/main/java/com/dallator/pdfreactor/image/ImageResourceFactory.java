package com.dallator.pdfreactor.image;

import com.dallator.lowagie.text.Image;
import com.dallator.util.ObjectUtils;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.image.ImageCache;
import com.dallator.xml.core.view.css.image.ImageDecoder;
import com.dallator.xml.core.view.css.image.LazyImage;
import com.dallator.xml.core.view.css.image.LoadedImage;

import java.net.URL;

public class ImageResourceFactory implements ImageDecoder {

	private final boolean keepDecoded;

	/**
	 * @param keepDecoded
	 *            true to drop the decoded image and load it again from its URL
	 *            when it is first painted, false to keep the decoded image
	 */
	public ImageResourceFactory(boolean keepDecoded) {
		this.keepDecoded = keepDecoded;
	}

	@Override
	public LoadedImage decode(URL url, byte[] content, ViewRoot styleContext, LazyImage.ImageInfoSink infoSink) {
		// Null means the bytes are not an image this decoder handles, so another decoder may try.
		try {
			final Image image = Image.getInstance(content);
			if (image == null) {
				return null;
			}
			return new PdfImageResource(keepDecoded, url, image, styleContext);
		} catch (Exception e) {
			return null;
		}
	}

	public static final void registerFactory(ImageCache svgFactory) {
		// Appends this decoder after the existing ones, so earlier decoders get the first try at
		// each image.
		svgFactory.setLoaders(ObjectUtils.concat(svgFactory.getLoaders(), new ImageDecoder[] { new ImageResourceFactory(true) }));
	}

}
