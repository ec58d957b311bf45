package com.dallator.util.image;

import com.dallator.util.BytesResult;
import com.dallator.util.LoadCallback;
import com.dallator.util.StreamLoader;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Graphics2D;
import java.net.URL;

/**
 * <p>Base image implementation.</p>
 *
 */
public class ImageImpl extends AbstractImage implements LoadCallback {

	/**
	 * Holds the decoder that accepted the data; it stays null until decoding succeeds, so draw
	 * does nothing before then.
	 */
	private AbstractImage internalImage = null;

	/** Ordered list of class-names of image-implementations. */
	private String[] classNames = null;

	private boolean failed = false;

	private URL url = null;

	private ViewRoot root = null;

	/**
	 * Construct an image from an url, using a loader-object. The image will be
	 * loaded later by the loader (asynchronously)!
	 * 
	 * @param imageURL
	 * @param loader
	 * @param classNames
	 * @param synchronousLoading
	 * @param root
	 */
	public ImageImpl(URL imageURL, StreamLoader loader, String[] classNames,
			boolean synchronousLoading, ViewRoot root) {
		super();
		this.url = imageURL;
		this.root = root;
		this.classNames = classNames;
		this.synchronousLoading = synchronousLoading;

		// Loading starts in the constructor, so completed or aborted may run before the caller's
		// reference is used.
		loader.loadUrl(imageURL, this);
	}

	/**
	 * 
	 * @see com.dallator.util.image.AbstractImage#createImage(java.net.URL,
	 *      byte[], com.dallator.xml.core.view.css.ViewRoot)
	 */
	public void createImage(URL baseURL, byte[] data, ViewRoot root) {
		// Decoders are tried in array order, and the first one that yields a valid image wins.
		for (int i = 0; (i < classNames.length) && !validImage; i++) {
			try {
				// A class that is missing or fails to load is skipped by the Throwable catch
				// below, so optional decoders need not be on the classpath.
				Class cls = Class.forName(classNames[i]);
				internalImage = (AbstractImage) cls.newInstance();
				internalImage.createImage(baseURL, data, root);
				if (internalImage.isValidImage()) {
					width = internalImage.getWidth();
					height = internalImage.getHeight();
					validImage = true;
					this.fireChanged(true, true, true, false);
				} else {
					internalImage = null;
					// On abort this marks the load as failed and wakes threads waiting in awaitLoad
					// before returning.
					if (root.isAborted()) {
						failed = true;
						synchronized (this) {
							notifyAll();
						}
						return;		// loading was aborted
					}
				}
			} catch (Throwable t) {
				internalImage = null;
			}
		}
		if (!validImage) {
			// loading and creating the image failed completely
			if (root.getLog() != null) {
				root.getLog().resourceWarning(
						"Image %%url%% (" + data.length
								+ " bytes) could not be decoded.",
						url.toString(), null);
			}
			// Setting failed before waking waiters keeps awaitLoad from blocking again after the
			// wake-up.
			failed = true;
			this.fireAborted();
		}

		// unblock waiting threads:
		if (synchronousLoading) {
			try {
				synchronized (this) {
					// Wakes every thread blocked in awaitLoad once the result, valid or failed, is
					// known.
					notifyAll();
				}
			} catch (Exception e) {
				root.logException(e, null);
			}
		}
	}

	/**
	 * Draw the image with specified width and height.
	 * 
	 * @see com.dallator.util.image.Image#draw(java.awt.Graphics2D, float,
	 *      float, float, float)
	 */
	public void draw(Graphics2D g, float left, float top, float width,
			float height) {
		if (internalImage != null) {
			// Draw is reached only when internalImage is set, so this wait returns at once once
			// decoding has succeeded.
			this.awaitLoad();
			internalImage.draw(g, left, top, width, height);
		}
	}

	private void awaitLoad() {
		// The wait applies only to synchronous loading; with asynchronous loading the getters
		// return -1 or false until decoding has finished.
		if (synchronousLoading && !validImage && !failed) {
			try {
				synchronized (this) {
					while (!validImage && !failed) {
						wait();
					}
				}
			} catch (Exception e) {
				// Object.wait may throw InterruptedException
				this.root.logException(e, null);
			}
		}
	}

	/**
	 * Get valid-image-indicator.
	 * 
	 * @return
	 * @see com.dallator.util.image.AbstractImage#isValidImage()
	 */
	public boolean isValidImage() {
		this.awaitLoad();
		return validImage;
	}

	/**
	 * Get image-width.
	 * 
	 * @return
	 * @see com.dallator.util.image.AbstractImage#getWidth()
	 */
	public int getWidth() {
		this.awaitLoad();
		return width;
	}

	/**
	 * Get image-height.
	 * 
	 * @return
	 * @see com.dallator.util.image.AbstractImage#getHeight()
	 */
	public int getHeight() {
		this.awaitLoad();
		return height;
	}

	/**
	 * 
	 * @see com.dallator.util.LoadCallback#onError(java.lang.Throwable)
	 */
	public void onError(Throwable cause) {
		if (this.root.getLog() != null) {
			this.root.getLog().resourceWarning(
					"Image %%url%% could not be loaded", url.toString(), cause);
		}
		// Marks the load as finished so later calls to awaitLoad return at once.
		failed = true;
		this.fireAborted();

		// unblock waiting threads:
		if (synchronousLoading) {
			try {
				synchronized (this) {
					notifyAll();
				}
			} catch (Exception e) {
				this.root.logException(e, null);
			}
		}
	}

	/**
	 * 
	 * @see com.dallator.util.LoadCallback#onLoaded(com.dallator.util.BytesResult)
	 */
	public void onLoaded(BytesResult evt) {
		this.createImage(this.url, evt.getBytes(), this.root);
	}

	/**
	 * @return Returns the internalImage.
	 */
	public AbstractImage getInternalImage() {
		return internalImage;
	}
}
