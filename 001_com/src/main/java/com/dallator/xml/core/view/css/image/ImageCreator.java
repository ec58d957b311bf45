package com.dallator.xml.core.view.css.image;

import com.dallator.xml.core.view.css.ViewRoot;

import java.net.URL;

/**
 * An <code>ImageCreator</code> is a classification for an object capable of
 * taking raw image data and return a corresponding image object.
 * 
 */
public interface ImageCreator {

	/**
	 * Return an <code>Image</code> object for a given <code>URL</code> and the
	 * raw image data.
	 * 
	 * @param url
	 *            The image's {@link URL}
	 * @param imageData
	 *            The raw image data.
	 * @param root
	 *            The <code>root</code> requesting the <code>Image</code>.
	 * 
	 * @return An <code>Image</code> object, or <code>null</code> if the
	 *         image can't be decoded with the ImageCreator's strategy.
	 */
	Image createImage(URL url, byte[] imageData, ViewRoot root);
}
