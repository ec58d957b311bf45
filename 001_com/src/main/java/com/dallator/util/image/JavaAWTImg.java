/*
 * Decodes image bytes with the AWT toolkit rather than ImageIO, and waits until the toolkit has
 * finished loading the pixels so that width and height are known.
 */
package com.dallator.util.image;

import java.awt.Component;
import java.awt.MediaTracker;
import java.awt.Toolkit;

/**
 * <p>java.awt.Image handling.</p>
 *
 */
public class JavaAWTImg extends JavaImg {

	/**
	 * Decode image-data to a Java-AWT-Image.
	 * 
	 * @see com.dallator.util.image.JavaImg#decode(byte[])
	 */
	java.awt.Image decode(final byte[] data) throws Exception {
		java.awt.Image img = Toolkit.getDefaultToolkit().createImage(data);
		Toolkit.getDefaultToolkit().prepareImage(img, -1, -1, null);
		MediaTracker tracker = new MediaTracker(new Component() {
		});
		tracker.addImage(img, 1);
		// Blocks the decoding thread until loading ends or fails.
		tracker.waitForAll();
		return img;
	}
}
