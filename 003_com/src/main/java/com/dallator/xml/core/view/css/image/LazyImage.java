package com.dallator.xml.core.view.css.image;

import com.dallator.util.ResourceType;
import com.dallator.util.BytesResult;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.util.IoUtils;
import com.dallator.util.StringUtils;
import com.dallator.util.StreamLoader;
import com.dallator.util.awt.ImageUtil2;
import com.dallator.xml.core.util.NamedMutex;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.image.RenderedImage;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * A LoadedImage that is loaded and decoded asynchronously. If blocking,
 * accessors wait until the required information is available.
 *
 */
public class LazyImage implements LoadedImage {

  private final NamedMutex mutex = new NamedMutex.ImageImplMutex();

  /**
   * Whether onLoaded() or onFailed() have already been called.
   */
  private volatile boolean complete;

  /**
   * Whether onFailed() has been called.
   */
  private boolean failed;

  /**
   * Whether accessors wait until the image has been loaded.
   */
  private final boolean blocking;

  /**
   * Whether the final image is only softly referenced and can be reloaded on demand.
   */
  private boolean reloadable;

  /**
   * The fully loaded image as passed to onLoaded, or null if onFailed was
   * called or a reloadable one.
   */
  private LoadedImage loaded;

  /**
   * The fully loaded image as passed to onLoaded, or null if onFailed was
   * called or a non-reloadable one.
   */
  private SoftReference<LoadedImage> cachedImage;

  /**
   * The url to be used when reloading the image.
   */
  private URL url;

  /**
   * The context to be used when reloading the image.
   */
  private ViewRoot loadContext;

  private volatile boolean dimensionsKnown;
  private float width = -1;
  private float height = -1;
  private boolean opaque = true;
  private boolean displayable = true;
  private boolean vector;
  private boolean animated;
  private Shape clip = null;
  private ImageOrientation metadata = null;
  private ImageDecoder decoder;

  /**
   * Null if no listeners were ever added.
   */
  private ArrayList<ImageListener> listeners;

  /**
   * Loads the image from the given URL via the stream loader.
   */
  public LazyImage(URL url, StreamLoader streamLoader, ImageDecoder[] decoders, boolean blocking, ViewRoot loadContext, boolean reloadable) {
    this.blocking = blocking;
    this.reloadable = reloadable;
    streamLoader.loadUrl(url, new LoadCallback(loadContext, url, decoders));
  }

  /**
   * Decodes pre-loaded bytes.
   */
  public LazyImage(byte[] data, ImageDecoder[] decoders, boolean blocking, ViewRoot loadContext, boolean reloadable) {
    this.blocking = blocking;
    this.reloadable = reloadable;
    new LoadCallback(loadContext, null, decoders).onLoaded(new BytesResult(data));
  }

  /**
   * Called when loading of the image was successful.
   *
   * @param loadedImage the loaded and decoded image
   */
  final void onLoaded(URL url, byte[] data, LoadedImage loadedImage, ViewRoot loadContext) {
    // All state changes and listener callbacks run under the mutex, so onLoaded and onFailed
    // cannot interleave.
    synchronized (mutex) {
      // Only the first completion counts; a later onLoaded or onFailed call is ignored.
      if (!complete) {
        try {
          // uncacheable images are never reloaded
          reloadable = reloadable && url != null && !(loadedImage instanceof Uncacheable);

          if (reloadable) {
            // keep a reloadable image only softly referenced
            this.loaded = null;
            this.cachedImage = new SoftReference<LoadedImage>(loadedImage);
            this.url = url;
            this.loadContext = loadContext;
          } else {
            this.loaded = loadedImage;
            this.cachedImage = null;
          }

          // Final sizes overwrite any early values from ImageInfoSink; a decoder reporting a
          // negative width makes resolve return null.
          this.width = loadedImage.getWidth2();
          this.height = loadedImage.getHeight2();
          this.opaque = loadedImage.isOpaque();
          this.displayable = loadedImage.isDisplayable();
          this.vector = loadedImage instanceof VectorImage;
          this.animated = loadedImage instanceof PagedImage;

          notifyListenersLoaded();
        } finally {
          // Completion is set in finally so waiting threads are released even if a listener
          // throws.
          this.complete = true;
          this.failed = false;
          if (blocking) {
            mutex.notifyAll();
          }
        }
      }
    }
  }

  /**
   * Called when the image could not be loaded or decoded.
   *
   * @param e    the throwable that caused load or decode to fail, or null if
   *             the content could not be decoded as an image
   * @param data the raw image data (or null if load failed)
   */
  final void onFailed(URL url, Throwable e, byte[] data, ViewRoot loadContext) {
    synchronized (mutex) {
      if (!complete) {
        try {
          this.loaded = null;
          this.cachedImage = null;
          if (e != null) {
            loadContext.getLog().resourceWarning(ResourceType.IMAGE, "Image %%url%% could not be loaded", StringUtils.toStringOrNull(url), e);
            // Errors such as OutOfMemoryError are not merely logged; they also end the whole load.
            if (!(e instanceof Exception)) {
              // a really critical problem
              loadContext.setTerminatingException(new DallaTorException("Error during image loading: " + e, e));
            }
          } else {
            loadContext.getLog().resourceWarning(ResourceType.IMAGE, "Image %%url%% (" + (data != null ? data.length : 0) + " bytes) could not be decoded.", StringUtils.toStringOrNull(url), null);
          }
          notifyListenersFailed();
        } finally {
          this.complete = true;
          this.failed = true;
          if (blocking) {
            mutex.notifyAll();
          }
        }
      }
    }
  }

  /**
   * Non-blocking instances never wait and may return defaults such as width -1.
   */
  private void awaitLoad(boolean waitUntilComplete) {
    if (blocking && !isReady(waitUntilComplete)) {
      synchronized (mutex) {
        // The loop re-checks after each wakeup, since notifyAll also fires for early size reports
        // and spurious wakeups can occur.
        while (!isReady(waitUntilComplete)) {
          // wait for completion
          try {
            mutex.wait();
          } catch (InterruptedException ex) {
            // stop waiting, but leave the image to its loader
            Thread.currentThread().interrupt();
            return;
          }
        }
      }
    }
  }

  private boolean isReady(boolean waitUntilComplete) {
    // With waitUntilComplete false, early sizes from ImageInfoSink are enough; clip, metadata and
    // drawing wait for completion.
    return complete || (!waitUntilComplete && dimensionsKnown);
  }

  @Override
  public boolean isOpaque() {
    awaitLoad(false);
    return opaque;
  }

  @Override
  public boolean isDisplayable() {
    awaitLoad(false);
    return displayable;
  }

  @Override
  public float getWidth2() {
    awaitLoad(false);
    return this.width;
  }

  @Override
  public float getHeight2() {
    awaitLoad(false);
    return this.height;
  }

  public boolean isVector() {
    awaitLoad(false);
    return vector;
  }

  public boolean isAnimated() {
    awaitLoad(false);
    return this.animated;
  }

  public boolean hasClip() {
    awaitLoad(true);
    return clip != null;
  }

  @Override
  public RenderedImage getRenderedImage() {
    LoadedImage validImage = resolve();
    if (validImage != null) {
      return validImage.getRenderedImage();
    } else {
      return null;
    }
  }

  /**
   * Resolves the image. In case the image needs to be recreated, it is
   * reloaded from its URL and decoded with the decoder that decoded it
   * originally. Note that the resulting image may still be incomplete.
   *
   * @return the resolved image; may be incomplete
   */
  public LoadedImage resolve() {
    awaitLoad(true);
    // A negative width means no size was ever set, for example in non-blocking mode before
    // loading.
    if (failed || width < 0) {
      // failed or not yet loaded
      return null;
    } else if (!reloadable) {
      return loaded;
    } else {
      // The soft reference may have been cleared under memory pressure; the image is then fetched
      // and decoded again.
      if (cachedImage != null) {
        LoadedImage cached = cachedImage.get();
        if (cached != null) {
          return cached;
        }
      }

      // recreate image
      try {
        byte[] imageData = null;
        try {
          // load image again
          imageData = IoUtils.readBytes(url);
        } catch (Exception e) {
          loadContext.getLog().resourceWarning(ResourceType.IMAGE, "Image %%url%% could not be loaded repeatedly", url + "", e);
        }
        if (imageData == null) {
          return null;
        }
        try {
          // Reuses the decoder that first succeeded; a null result is cached as well and returned
          // as-is.
          LoadedImage ret = decoder.decode(url, imageData, loadContext, new ImageInfoSink());
          this.cachedImage = new SoftReference<LoadedImage>(ret);
          return ret;
        } catch (Exception e) {
          loadContext.getLog().resourceWarning(ResourceType.IMAGE, "Image %%url%% (" + imageData.length + " bytes) could not be decoded repeatedly.", url + "", null);
          return null;
        }
      } catch (Error e) {
        loadContext.setTerminatingException(new DallaTorException("Error during repeated image loading and decoding: " + e, e));
        throw e;
      }
    }
  }

  @Override
  public void draw(Graphics2D g, float x, float y, float w, float h) {
    awaitLoad(true);
    LoadedImage loadedImage = resolve();
    if (loadedImage != null) {
      loadedImage.draw(g, x, y, w, h);
    }
  }

  public void applyClip(Graphics2D g, float x, float y, float xscale, float yscale) {
    awaitLoad(true);
    if (clip != null) {
      g.translate(x, y);
      g.scale(xscale, yscale);
      g.clip(clip);
      g.scale(1 / xscale, 1 / yscale);
      g.translate(-x, -y);
    }
  }

  final void addListener(ImageListener listener) {
    synchronized (mutex) {
      // A listener added after completion is called at once, so it cannot miss the outcome.
      if (complete) {
        if (failed) {
          listener.onImageFailed();
        } else {
          listener.onImageLoaded();
        }
      } else {
        if (listeners == null) {
          listeners = new ArrayList<ImageListener>();
        }
        listeners.add(listener);
      }
    }
  }

  final void removeListener(ImageListener listener) {
    synchronized (mutex) {
      if (listeners != null) {
        listeners.remove(listener);
      }
    }
  }

  /**
   * Called both on final load and on every early size report, so listeners may see onImageLoaded
   * more than once.
   */
  private void notifyListenersLoaded() {
    notifyListeners(ImageListener::onImageLoaded);
  }

  private void notifyListenersFailed() {
    notifyListeners(ImageListener::onImageFailed);
  }

  private void notifyListeners(Consumer<ImageListener> callback) {
    if (listeners != null) {
      // Iterates over a copy, so a listener can remove itself during the callback.
      ArrayList<ImageListener> listenersCopy = new ArrayList<ImageListener>(listeners);
      for (int i = 0; i < listenersCopy.size(); i++) {
        callback.accept(listenersCopy.get(i));
      }
    }
  }

  public static boolean hasTransparency(LoadedImage image) {
    RenderedImage reference = image.getRenderedImage();
    if (reference != null) {
      return reference.getColorModel().getTransparency() != Transparency.OPAQUE;
    } else {
      // Without a rendered image, transparency is assumed, which is the safer choice for drawing.
      return true;
    }
  }

  /**
   * Callback for the asynchronous image loading operation requested by the
   * StreamLoader instance.
   */
  final class LoadCallback implements com.dallator.util.LoadCallback {

    private final ViewRoot viewRoot;
    private final URL url;
    private final ImageDecoder[] decoders;

    public LoadCallback(ViewRoot viewRoot, URL url, ImageDecoder[] decoders) {
      this.viewRoot = viewRoot;
      this.url = url;
      this.decoders = decoders;
    }

    @Override
    public void onLoaded(final BytesResult result) {
      final byte[] bytes = result.getBytes();
      final LoadedImage image = tryDecoders(bytes);
      if (image != null) {
        LazyImage.this.onLoaded(url, bytes, image, viewRoot);
      } else {
        LazyImage.this.onFailed(url, null, bytes, viewRoot);
      }
    }

    @Override
    public void onError(Throwable ex) {
      LazyImage.this.onFailed(url, ex, null, viewRoot);
    }

    private LoadedImage tryDecoders(byte[] data) {
      for (int i = 0; i < decoders.length; i++) {
        try {
          final LoadedImage ret = decoders[i].decode(url, data, viewRoot, new ImageInfoSink());
          // Results with a zero or negative size are treated as failures, and the next decoder is
          // tried.
          if (ret != null && ret.getWidth2() > 0 && ret.getHeight2() > 0) {
            if (reloadable) {
              // remember the decoder for reloading
              decoder = decoders[i];
            }
            try {
              // Clip and orientation are read from the raw bytes only after a decoder succeeds; if
              // they fail, the image is still kept.
              clip = ImageUtil2.parseShape(data);
            } catch (Exception|LinkageError e) {
              viewRoot.getLog().resourceWarning(ResourceType.IMAGE, "Clipping path of image %%url%% could not be applied.", StringUtils.toStringOrNull(url), e);
            }
            try {
              metadata = ImageOrientation.fromBytes(data);
            } catch (Exception | LinkageError e) {
              // silent by intent
            }
            return ret;
          }
        } catch (Exception e) {
          // silent by intent
        } catch (Throwable th) {
          viewRoot.setTerminatingException(new DallaTorException("Error during image decoding: " + th, th));
          if (th instanceof Error) {
            throw (Error) th;
          }
        }
      }
      return null;
    }

  }

  @Override
  public ImageOrientation getMetadata() {
    awaitLoad(true);
    return metadata;
  }

  public class ImageInfoSink {

    private ImageInfoSink() {
      // only created by LazyImage
    }

    public void setImageInfo(int width, int height, boolean opaque, boolean displayable, boolean vector, boolean animated) {
      synchronized (mutex) {
        // Early sizes are written under the mutex but without notifyAll, so blocked readers wake
        // only when the image completes.
        LazyImage.this.width = width;
        LazyImage.this.height = height;
        LazyImage.this.opaque = opaque;
        LazyImage.this.displayable = displayable;
        LazyImage.this.vector = vector;
        LazyImage.this.animated = animated;
        LazyImage.this.dimensionsKnown = true;
        notifyListenersLoaded();
      }
    }

  }
}
