package com.dallator.util.image;

import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Graphics2D;
import java.net.URL;

/**
 * <p>Implementation of Tiff-Image handling.</p>
 *
 */
public class TiffJAIImg extends AbstractImage {

	/**
	 * 
	 * @see com.dallator.util.image.AbstractImage#createImage(java.net.URL,
	 *      byte[], com.dallator.xml.core.view.css.ViewRoot)
	 */
	public void createImage(URL baseURL, byte[] data, ViewRoot root) {
	}

	/**
	 * 
	 * @see com.dallator.util.image.AbstractImage#draw(java.awt.Graphics2D,
	 *      float, float, float, float)
	 */
	public void draw(Graphics2D g, float left, float top, float width,
			float height) {
	}


}
