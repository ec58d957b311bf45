package com.dallator.xml.core.view.css.image;

import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Component;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * This {@link ImageCreator} is used to get an {@link Image} object from a
 * {@link URL} with raw image data.
 * 
 */
public class AWTImageCreator implements ImageCreator {

	/**
	 * Fixed at construction: true decodes with ImageIO, false with the AWT Toolkit.
	 */
	private final boolean useImageIO;

	/**
	 * @param useImageIO
	 *            Whether to use the standard Java Image decoder or the ImageIO
	 *            based version
	 */
	public AWTImageCreator(boolean useImageIO) {
		super();
		this.useImageIO = useImageIO;
	}

	/**
	 * @see com.dallator.xml.core.view.css.image.ImageCreator#createImage(java.net.URL,
	 *      byte[], com.dallator.xml.core.view.css.ViewRoot)
	 */
	public Image createImage(URL url, byte[] imageData, ViewRoot viewRoot) {
		try {
			if (useImageIO)
				return decodeWithImageIO(imageData);
			else
				return decodeWithToolkit(imageData);
		} catch (Exception e) {
			return null;
		}
	}

	private JavaImg decodeWithToolkit(byte[] imageData) throws Exception {
		java.awt.Image img = Toolkit.getDefaultToolkit().createImage(imageData);
		if (img != null) {
			Toolkit.getDefaultToolkit().prepareImage(img, -1, -1, null);
			// MediaTracker needs a Component; an empty anonymous one is enough to wait on the
			// image.
			MediaTracker tracker = new MediaTracker(new Component() {
			});
			tracker.addImage(img, 1);
			// Blocks until the Toolkit has decoded the image, so the returned wrapper sees final
			// dimensions.
			tracker.waitForAll();
			return new JavaImg(img);
		} else
			return null;
	}

	private JavaImg decodeWithImageIO(byte[] imageData) throws Exception {
		// ImageIO.read returns null when no registered reader accepts the bytes.
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(imageData));
		if (img != null) {
			return new JavaImg(img);
		} else
			return null;
	}
}
