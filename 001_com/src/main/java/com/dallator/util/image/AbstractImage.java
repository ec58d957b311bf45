package com.dallator.util.image;

import com.dallator.util.ListenerList;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Graphics2D;
import java.net.URL;

/**
 * <p>Base Image object. Specific methods have to be provided by subclasses.</p>
 *
 */
public abstract class AbstractImage implements Image {

	/**
	 * Whether the image will be loaded synchronously.
	 */
	protected boolean synchronousLoading = true;

	/**
	 * Indicates that the image is valid.
	 */
	protected boolean validImage = false;

	/**
	 * Get valid-image-indicator.
	 * 
	 * @return
	 * @see com.dallator.util.image.Image#isValidImage()
	 */
	public boolean isValidImage() {
		// Stays false until a decoder reports a usable image; subclasses set it only when both
		// dimensions are positive.
		return validImage;
	}

	/**
	 * Width of image.
	 */
	protected int width = -1;

	/**
	 * Height of image.
	 */
	protected int height = -1;

	/**
	 * Get width of image.
	 * 
	 * @return
	 * @see com.dallator.util.image.Image#getWidth()
	 */
	public int getWidth() {
		// Returns -1 until a decoder has set the width.
		return width;
	}

	/**
	 * Get height of image.
	 * 
	 * @return
	 * @see com.dallator.util.image.Image#getHeight()
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Method to be implemented by subclasses, responsible for creating the image
	 * object.
	 * 
	 * param data the image data
	 */
	public abstract void createImage(URL baseURL, byte[] data, ViewRoot root);

	/**
	 * Draw the image with pre defined width and height.
	 * 
	 * @see com.dallator.util.image.Image#draw(java.awt.Graphics2D, float,
	 *      float)
	 */
	public void draw(Graphics2D g, float left, float top) {
		// Draws at the image's own size, so an undecoded image is drawn with width and height of
		// -1.
		draw(g, left, top, getWidth(), getHeight());
	}

	/**
	 * List of listeners.
	 */
	protected ListenerList listenerList = new ListenerList();

	/**
	 * Add an image-load-listener.
	 */
	public void addImageLoadListener(ImageLoadListener l) {
		// Null listeners are dropped here, so the fire methods never have to check for null.
		synchronized (listenerList) {
			if (l != null)
				listenerList.add(l);
		}
	}

	/**
	 * Remove an image-load-listener.
	 */
	public void removeImageLoadListener(ImageLoadListener l) {
		synchronized (listenerList) {
			listenerList.remove(l);
		}
	}

	/**
	 * Fire the aborted(...) -method of all Listeners
	 */
	protected void fireAborted() {
		// The listeners are copied under the lock and called outside it, so a listener may add or
		// remove listeners without deadlock or concurrent modification.
		final int length;
		final Object listenerArray[];
		synchronized (listenerList) {
			length = listenerList.size();
			if (length == 0)
				return;
			listenerArray = listenerList.toArray();
		}
		for (int i = 0; i < length; i++) {
			// An exception in one listener is swallowed so the remaining listeners are still
			// notified.
			try {
				((ImageLoadListener) listenerArray[i]).aborted();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Fire the changed(...)-method of all Listeners
	 * 
	 * @param widthChanged
	 * @param heightChanged
	 * @param validImageChanged
	 * @param imageComplete
	 */
	protected void fireChanged(boolean widthChanged, boolean heightChanged,
			boolean validImageChanged, boolean imageComplete) {
		final int length;
		final Object listenerArray[];
		synchronized (listenerList) {
			length = listenerList.size();
			if (length == 0)
				return;
			listenerArray = listenerList.toArray();
		}
		for (int i = 0; i < length; i++) {
			try {
				((ImageLoadListener) listenerArray[i]).changed(widthChanged,
						heightChanged, validImageChanged, imageComplete);
			} catch (Exception e) {
			}
		}
	}

}
