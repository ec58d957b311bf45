package com.dallator.xml.core.view.css.image;

import com.dallator.util.StreamEvent;
import com.dallator.util.StreamListener;
import com.dallator.util.StreamLoader;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Graphics2D;
import java.net.URL;

/**
 * An <code>ImageImpl</code> is an image loaded asynchronously through a
 * <code>StreamLoader</code> and decoded by a list of
 * <code>ImageCreator</code>s.
 * 
 */
public class ImageImpl implements Image {

	/**
	 * A lock/monitor for synchronization of the load state.
	 */
	private final Object lock = new Object();

	/**
	 * Should the size getters block until the image is loaded?
	 */
	private final boolean blocking;

	/** Has the image been fully retrieved? */
	private boolean loaded;

	/**
	 * The instantiated <code>Image</code> object. It is set directly after
	 * {@link #loaded} flag set.
	 */
	private Image image;

	/** The image's intrinsic width. */
	private int intrinsicWidth = -1;

	/** The image's intrinsic height. */
	private int intrinsicHeight = -1;

	/**
	 * ImageLoadListener is on any load success/failure notified. There is only
	 * one listener to one image at a time.
	 */
	private volatile ImageLoadListener loadListener;

	/**
	 * Called with the decoded image after the image data has been fully
	 * retrieved.
	 * 
	 * @param url
	 *            the url of this request.
	 * @param data
	 *            the image data array.
	 * @param image
	 *            the decoded image.
	 */
	final void onLoaded(URL url, byte[] data, Image image) {
		// The loaded flag makes the first callback win; any later success or failure is ignored.
		synchronized (lock) {
			if (!loaded) {
				// set the loader flag and the image in one atomic step (used
				// transitively through draw())
				loaded = true;

				try {
					this.image = image;

					// Sizes are read inside the lock before waiters wake, so blocked size getters
					// never see -1 after success.
					this.intrinsicWidth = image.getIntrinsicWidth();
					this.intrinsicHeight = image.getIntrinsicHeight();

					if (loadListener != null)
						loadListener.changed();

				} finally {
					if (blocking)
						lock.notifyAll();
				}
			}
		}
	}

	/**
	 * Called on any failure.
	 * 
	 * @param url
	 *            the url of this request.
	 * @param t
	 *            Throwable in case of any errors during loading.
	 * @param data
	 *            the image data array, if any.
	 * @param root
	 *            the root instance associated with the load.
	 */
	final void onLoadFailed(URL url, Throwable t, byte[] data,
			ViewRoot root) {
		synchronized (lock) {
			if (!loaded) {
				// set the loader flag and the image in one atomic step (used
				// transitively through draw())
				loaded = true;

				try {
					image = null;
					intrinsicWidth = -1;
					intrinsicHeight = -1;

					if (t != null) {
						root.getLog().resourceWarning(
								"Image %%url%% could not be loaded",
								url.toString(), t);

						// Non-Exception throwables (Errors) also terminate the whole root, beyond
						// the warning.
						if (!(t instanceof Exception))
							root.setTerminatingException(new DallaTorException(
									"Error during image loading: " + t, t));
					} else {
						// A null throwable means the data arrived but no creator could decode it.
						root
								.getLog()
								.resourceWarning(
										"Image %%url%% ("
												+ (data != null ? Integer
														.toString(data.length)
														: "0")
												+ " bytes) could not be decoded.",
										url.toString(), null);
					}

					if (loadListener != null)
						loadListener.aborted();
				} finally {
					if (blocking)
						lock.notifyAll();
				}
			}
		}
	}

	/**
	 * Blocks the calling thread while this image has not completed loading,
	 * if blocking is enabled.
	 */
	private void awaitLoaded() {
		if (blocking) {
			synchronized (lock) {
				// Loops to guard against spurious wakeups; interrupts are swallowed, so the wait
				// ends only once loaded.
				while (!loaded) {
					try {
						lock.wait();
					} catch (InterruptedException x) {
						// keep waiting
					}
				}
			}
		}
	}

	/**
	 * Constructs an image instance for an {@link URL} and a
	 * <code>StreamLoader</code>. This method initiates the
	 * <code>StreamLoader</code> to load the given <code>URL</code>.
	 * 
	 * @param url
	 *            The {@link URL} to be loaded.
	 * @param loader
	 *            The <code>StreamLoader</code> to "execute" that <code>URL</code>.
	 * @param imageCreators
	 *            An array of <code>ImageCreator</code> instances that serve
	 *            to create <code>Image</code>s from the raw image data
	 *            retrieved.
	 * @param blocking
	 *            Whether size getter calls should block, until the
	 *            <code>Image</code> data has been fully retrieved.
	 * @param viewRoot
	 *            The root instance associated with the load.
	 */
	public ImageImpl(URL url, StreamLoader loader, ImageCreator[] imageCreators,
			boolean blocking, ViewRoot viewRoot) {
		this.blocking = blocking;
		// Loading starts in the constructor; a callback may arrive before the constructor returns.
		loader.load(url, new StreamLoaderListener(viewRoot, url, imageCreators));
	}

	/**
	 * <code>hasIntrinsicWidth</code> always returns <code>true</code>.
	 * 
	 * @return <code>true</code>.
	 */
	public boolean hasIntrinsicWidth() {
		return true;
	}

	/**
	 * <code>hasIntrinsicHeight</code> always returns <code>true</code>.
	 * 
	 * @return <code>true</code>.
	 */
	public boolean hasIntrinsicHeight() {
		return true;
	}

	/**
	 * <code>getIntrinsicWidth</code> returns the image's intrinsic width. If
	 * the {@link #blocking} flag is <code>true</code>, the call waits until
	 * the image is loaded.
	 * 
	 * @return <code>intrinsicWidth</code>, or -1 if not loaded.
	 */
	public int getIntrinsicWidth() {
		awaitLoaded();

		// Without blocking this may be -1 while loading or after a failure.
		return intrinsicWidth;
	}

	/**
	 * <code>getIntrinsicHeight</code> returns the image's intrinsic height. If
	 * the {@link #blocking} flag is <code>true</code>, the call waits until
	 * the image is loaded.
	 * 
	 * @return <code>intrinsicHeight</code>, or -1 if not loaded.
	 */
	public int getIntrinsicHeight() {
		awaitLoaded();

		return intrinsicHeight;
	}

	public Image getInternalImage() {
		return image;
	}

	/**
	 * <code>draw</code> paints the loaded image, if any.
	 * 
	 * @param g
	 *            A <code>java.awt.Graphics2D</code> object to render all
	 *            drawings required.
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	public void draw(Graphics2D g, float x, float y, float w, float h) {
		// Before load or after failure nothing is drawn.
		if (image != null)
			image.draw(g, x, y, w, h);
	}

	/**
	 * Sets a new or replaces the previous ImageLoadListener with a new. The
	 * image load listener is called, when load, failure or abort to load is
	 * signaled by the loader.
	 * 
	 * @param il
	 *            The ImageLoadListener called when load, failure or abort of
	 *            the image is signalled.
	 */
	final void setLoadListener(ImageLoadListener il) {
		loadListener = il;
	}

	/**
	 * StreamLoaderListener deals with what is to do after loading the
	 * content with the StreamLoader.
	 * 
	 * 
	 */
	final class StreamLoaderListener implements StreamListener {
		private final ViewRoot viewRoot;
		private final URL url;
		private final ImageCreator[] creators;

		/**
		 * Constructs an instance of an <code>StreamLoaderListener</code>.
		 * 
		 * @param viewRoot
		 *            The <code>root</code> instance for which the stream is
		 *            to be retrieved.
		 * @param url
		 *            The {@link URL} of the stream.
		 * @param creators
		 *            An array of <code>ImageCreator</code> instances that
		 *            serve to create <code>Image</code>s from the raw image
		 *            data retrieved.
		 */
		public StreamLoaderListener(ViewRoot viewRoot, URL url,
				ImageCreator[] creators) {
			this.viewRoot = viewRoot;
			this.url = url;
			this.creators = creators;
		}

		/**
		 * In completed, the creators are used to instantiate an image object
		 * from the given data.
		 * 
		 * @see com.dallator.util.StreamListener#completed(com.dallator.util.StreamEvent)
		 */
		public void completed(StreamEvent event) {
			byte[] data = event.getData();
			Image image = decodeImage(data);
			if (image != null)
				ImageImpl.this.onLoaded(url, data, image);
			else
				ImageImpl.this.onLoadFailed(url, null, data, viewRoot);
		}

		/**
		 * If a stream loading was aborted, this method calls the appropriate
		 * {@link ImageImpl#onLoadFailed(URL, Throwable, byte[], ViewRoot)}
		 * method.
		 * 
		 * @see com.dallator.util.StreamListener#aborted(java.lang.Throwable)
		 */
		public void aborted(/*@Nullable*/
		Throwable t) {
			ImageImpl.this.onLoadFailed(url, t, null, viewRoot);
		}

		/**
		 * Try to decode the raw <code>imageData</code> into an instance of
		 * <code>Image</code>.
		 * 
		 * @param imageData
		 *            The raw data to be decoded.
		 * @return The <code>Image</code> object instance, or <code>null</code>
		 *         if the decoding process fails.
		 */
		private Image decodeImage(byte[] imageData) {
			for (int i = 0; i < creators.length; i++) {
				try {
					Image image = creators[i].createImage(url, imageData,
							viewRoot);
					// A creator result counts only with positive width and height; otherwise the
					// next creator is tried.
					if (image != null && image.getIntrinsicWidth() > 0
							&& image.getIntrinsicHeight() > 0)
						return image;
				} catch (Exception ex) {
					// try the next creator
				} catch (Throwable t) {
					viewRoot.setTerminatingException(new DallaTorException(
							"Error during image decoding: " + t, t));
				}
			}
			return null;
		}
	}
}
