package com.dallator.util.image;

import com.dallator.apache.xerces.util.WeakValueHashMap;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.view.css.ViewRoot;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.Map;

/**
 * <p>Image pool for all kinds of images. This class knows the different supported image-types.</p>
 *
 */
public class ImagePool {

	/**
	 * Cache for decoded images: maps image-URLs (Strings of external form) to
	 * images
	 */
	private Map cache = new WeakValueHashMap();

	/**
	 * Loader used if no image loader has been set.
	 */
	private ImageLoader defaultLoader = null;

	/**
	 * Explicitly set image loader.
	 */
	private ImageLoader imageLoader = null;

	/**
	 * Whether the image will be loaded synchronously.
	 */
	private boolean synchronousLoading = false;

	private ViewRoot root = null;

	/**
	 * Constructor, passed with a ViewRoot for logging purposes.
	 * Images are loaded asynchronously by default.
	 */
	public ImagePool(ViewRoot root) {
		super();
		this.root = root;
	}

	/**
	 * Read an image from a path relative to an HMTL-document.
	 *
	 * @param documentPath
	 * @param imageSrc
	 * @return Image
	 * @throws MalformedURLException
	 */
	public Image readImage(String documentPath, String imageSrc)
			throws MalformedURLException {
		// A null document path gives a null base URL, so imageSrc must then be absolute.
		URL documentURL = (documentPath != null) ? URLToolkit.newURL(
				documentPath, this.getStreamHandler()) : null;
		return readImage(documentURL, imageSrc);
	}

	/**
	 * Read an image from an URL and a relative path.
	 *
	 * @param documentURL
	 * @param imageSrc
	 * @return Image
	 * @throws MalformedURLException
	 */
	public Image readImage(URL documentURL, String imageSrc)
			throws MalformedURLException {
		return readImage(this.resolveURL(documentURL, imageSrc));
	}

	/**
	 * Read an image from an absolute path (String).
	 *
	 * @param imageSrc
	 * @return Image
	 * @throws MalformedURLException
	 */
	public Image readImage(String imageSrc) throws MalformedURLException {
		return readImage(this.resolveURL(null, imageSrc));
	}

	/**
	 * Read an image from an absolute path (URL)
	 */
	public Image readImage(URL url) {
		if (url != null) {
			// The URL is normalized before its external form is used as the cache key, so
			// equivalent spellings share one entry.
			url = URLToolkit.getCleanURL(url, this.getStreamHandler());
		}
		if (url == null) {
			// in case of a null URL, no image will be loaded
			return null;
		}
		String urlStr = url.toExternalForm();
		// A cached image is returned even when its loading failed, so a failed URL is not fetched
		// again while the entry stays cached.
		Image img = this.getImage(urlStr);
		if (img == null) {
			// An explicitly set loader takes precedence; otherwise the default loader is created
			// on first use.
			img = (this.imageLoader != null ? this.imageLoader
					: this.getDefaultLoader()).loadImage(url,
					this.synchronousLoading, root);
			// Only non-null results are cached, so a loader returning null is asked again on the
			// next read.
			if (img != null) {
				this.putImage(urlStr, img);
			}
		}
		return img;
	}

	/**
	 * Get the image stored for the specified URL.
	 * 
	 * @param urlStr
	 *            external form of the image-URL
	 * 
	 * @return image
	 */
	public Image getImage(String urlStr) {
		// Values are weakly held, so an image no longer referenced elsewhere may disappear and
		// then be loaded again.
		return (Image) cache.get(urlStr);
	}

	/**
	 * Put the specified image in the pool.
	 * 
	 * @param urlStr
	 *            external form of the image-URL
	 * @param image
	 */
	public void putImage(String urlStr, Image image) {
		cache.put(urlStr, image);
	}

	/**
	 * Remove all images from the pool.
	 */
	public void clear() {
		cache.clear();
	}

	/**
	 * Take over the image-cache content of another Image-pool.
	 * 
	 * @param pool
	 */
	public void shareContent(ImagePool pool) {
		// Entries copied from the other pool replace entries here that have the same URL key.
		this.cache.putAll(pool.cache);
	}

	private final URLStreamHandler getStreamHandler() {
		// Without a root, URL handling uses the default stream handlers.
		return (this.root != null) ? this.root.getURLStreamHandler() : null;
	}

	private URL resolveURL(URL context, String imageSrc)
			throws MalformedURLException {
		return URLToolkit.newURL(context, imageSrc, this.getStreamHandler());
	}

	private ImageLoader getDefaultLoader() {
		if (this.defaultLoader == null) {
			this.defaultLoader = new ImageLoaderImpl();
		}
		return this.defaultLoader;
	}

	/**
	 * Get the object that will be used to load images.
	 * 
	 */
	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	/**
	 * Returns whether the image will be loaded synchronously.
	 * 
	 * @return whether loading is synchronous
	 */
	public boolean isSynchronousLoading() {
		return synchronousLoading;
	}

	/**
	 * Set whether the image will be loaded synchronously.
	 * 
	 * @param synchronousLoading
	 *            whether loading is synchronous
	 */
	public void setSynchronousLoading(boolean synchronousLoading) {
		this.synchronousLoading = synchronousLoading;
	}

	/**
	 * Log the stack trace of a throwable.
	 */
	public void logThrowable(Throwable t) {
		// Unlike the other methods, this one requires a non-null root.
		if (this.root.getLog() != null) {
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			t.printStackTrace(printWriter);
			this.root.getLog().finer(stringWriter.toString());
		}
		// The stack trace is always printed to standard error as well, whether or not a log
		// exists.
		t.printStackTrace();
	}

	/**
	 * <p>Loader to load an image from an URL.</p>
	 *
	 */
	public static interface ImageLoader {

		public Image loadImage(URL imageURL, boolean synchronous, ViewRoot root);
	}
}
