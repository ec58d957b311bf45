package com.dallator.util.image;

import com.dallator.util.StreamLoader;
import com.dallator.xml.core.view.css.ViewRoot;

import java.net.URL;

/**
 * <p>Default implementation of the loading mechanism for image-data incl. image-decoding.</p>
 *
 */
public class ImageLoaderImpl implements ImagePool.ImageLoader {

	/**
	 * Decoder class names in the order they are tried; AWT decoding comes first.
	 */
	private static String[] DEFAULT_CLASSES = {
			"com.dallator.util.image.JavaAWTImg",
			"com.dallator.util.image.SVGImg",
			"com.dallator.util.image.TiffBatikImg",
			"com.dallator.pdfreactor.image.PDFImg" };
	
	/**
	 * The same order as the default list, but with the ImageIO-based volatile decoder in place of
	 * AWT.
	 */
	private static String[] IMAGEIO_CLASSES = {
		"com.dallator.util.image.JavaVImg",
		"com.dallator.util.image.SVGImg",
		"com.dallator.util.image.TiffBatikImg",
		"com.dallator.pdfreactor.image.PDFImg" };

	private String[] classes;

	private StreamLoader loader = null;

	/**
	 * Constructor with default classes for image decoding.
	 */
	public ImageLoaderImpl() {
		this(null);
	}

	/**
	 * Constructor with classes for image decoding.
	 */
	public ImageLoaderImpl(String[] classes) {
		// Uses four decoder threads when no count is given.
		this(classes, 4);
	}

	/**
	 * Constructor with classes for image decoding and decoder threads.
	 */
	public ImageLoaderImpl(String[] classes, int decoderThreads) {
		super();

		// A null list falls back to the AWT-first defaults.
		if (classes != null) {
			this.classes = classes;
		} else {
			this.classes = DEFAULT_CLASSES;
		}

		loader = new StreamLoader(decoderThreads);
	}

	/**
	 * 
	 * @see com.dallator.util.image.ImagePool.ImageLoader#loadImage(java.net.URL,
	 *      boolean, com.dallator.xml.core.view.css.ViewRoot)
	 */
	public Image loadImage(URL imageURL, boolean synchronous, ViewRoot root) {
		return new ImageImpl(imageURL, loader, this.getClasses(), synchronous, root);
	}

	/**
	 * @return Returns the classes.
	 */
	public String[] getClasses() {
		return classes;
	}

	/**
	 * @param classes
	 *            The classes to set.
	 */
	public void setClasses(String[] classes) {
		this.classes = classes;
	}
	
	public static String[] nativeImageClasses() throws CloneNotSupportedException {
		// The list is cloned so that callers cannot change the shared static array.
		return DEFAULT_CLASSES.clone();
	}
	
	public static String[] imageIOClasses() throws CloneNotSupportedException {
		return IMAGEIO_CLASSES.clone();
	}
}
