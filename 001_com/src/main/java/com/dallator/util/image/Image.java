package com.dallator.util.image;

import java.awt.Graphics2D;

/**
 * <p>Interface for images (raster- and vector-graphics).</p>
 *
 */
public interface Image {

	/**
	 * Whether it is a valid image.
	 * 
	 * @return boolean
	 */
	public boolean isValidImage();

	/**
	 * Draw the image, using a specified *drawn* width and height.
	 * 
	 * @param g
	 *            the Graphics2D-object that represents the drawing destination.
	 * @param left
	 *            (starting-)x-position in the drawing destination
	 * @param top
	 *            (starting-)y-position in the drawing destination
	 * @param width
	 *            width in the drawing destination
	 * @param height
	 *            height in the drawing destination
	 */
	public void draw(Graphics2D g, float left, float top, float width,
			float height);

	/**
	 * Draw the image, using its own width and height.
	 * 
	 * @param g
	 *            the Graphics2D-object that represents the drawing destination.
	 * @param left
	 *            (starting-)x-position in the drawing destination
	 * @param top
	 *            (starting-)y-position in the drawing destination
	 */
	public void draw(Graphics2D g, float left, float top);

	/**
	 * Get the image's width (that was determined when loading the data).
	 */
	public int getWidth();

	/**
	 * Get the image's height (that was determined when loading the data).
	 */
	public int getHeight();

	/**
	 * Add a ImageLoadListener.
	 * 
	 * @param l
	 */
	public void addImageLoadListener(ImageLoadListener l);

	/**
	 * Remove a ImageLoadListener.
	 * 
	 * @param l
	 */
	public void removeImageLoadListener(ImageLoadListener l);

	/**
	 * <p>Listener interface for observing the changes of an image.</p>
	 *
	 */
	public static interface ImageLoadListener {

		/**
		 * Fired if the loading of the image has been aborted
		 */
		public void aborted();

		/**
		 * Fired when the dimensions or the image-readiness changed or if the
		 * image is completely loaded.
		 * 
		 * @param widthChanged
		 *            whether the width has changed
		 * @param heightChanged
		 *            whether the height has changed
		 * @param validChanged
		 *            whether valid has changed
		 * @param complete
		 *            whether the loading of the image is complete
		 */
		public void changed(boolean widthChanged, boolean heightChanged,
				boolean validChanged, boolean complete);

	}

}
