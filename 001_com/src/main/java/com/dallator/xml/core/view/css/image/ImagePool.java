/*
 * Caches images by the text form of their resolved, cleaned URL in a weak-value map, so an entry
 * lives only while something still holds its ImageImpl. readImage resolves a URI against an
 * optional base using the view root's stream handler. It then returns the cached image, or creates
 * an ImageImpl that shares this pool's stream loader and creator array. getAWTImg adds a
 * synchronous read on top and unwraps the AWT image from the loaded content. The default creator
 * list is built once for the class, and each pool starts with its own copy of it.
 */
package com.dallator.xml.core.view.css.image;

import com.dallator.apache.xerces.util.WeakValueHashMap;
import com.dallator.util.StreamLoader;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.view.css.ViewRoot;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.ArrayList;

public class ImagePool {

  private static final ImageCreator[] defaultImageCreators = createDefaultImageCreators();

  private final ViewRoot viewRoot;

  private final WeakValueHashMap imageCache = new WeakValueHashMap();

  private final StreamLoader streamLoader = new StreamLoader();

  /**
   * clone makes a new array, so replacing elements here leaves the static defaults untouched.
   */
  private ImageCreator[] imageCreators = (ImageCreator[])defaultImageCreators.clone();

  public ImagePool(final ViewRoot viewRoot) {
    this.viewRoot = viewRoot;
  }

  public void setMaxThreads(final int maxThreads) {
    streamLoader.setMaxThreads(maxThreads);
  }

  public int getMaxThreads() {
    return streamLoader.getMaxThreads();
  }

  public void setImageCreators(final ImageCreator[] imageCreators) {
    // Null restores a fresh copy of the defaults; a non-null array is kept as given and is the
    // same array getImageClasses returns.
    this.imageCreators = imageCreators != null ? imageCreators : (ImageCreator[])defaultImageCreators.clone();
  }

  public ImageCreator[] getImageClasses() {
    return imageCreators;
  }

  public ImageImpl readImage(final String baseURI, final String uri, final boolean synchron) throws MalformedURLException {
    final URLStreamHandler handler = viewRoot.getURLStreamHandler();

    URL base = null;
    if (baseURI != null) {
      base = URLToolkit.newURL(baseURI, handler);
    }

    // A null URL means the URI could not be turned into a usable URL, and the caller gets null.
    final URL url = URLToolkit.getCleanURL(URLToolkit.newURL(base, uri, handler), handler);
    if (url != null) {
      final String key = url.toExternalForm();
      ImageImpl image = getImage(key);
      // On a cache hit the existing image is returned as is, so the synchron flag of this call
      // does not apply to it.
      if (image == null) {
        image = new ImageImpl(url, streamLoader, imageCreators, synchron, viewRoot);
        imageCache.put(key, image);
      }
      return image;
    } else {
      return null;
    }
  }

  public ImageImpl getImage(final String urlKey) {
    return (ImageImpl)imageCache.get(urlKey);
  }

  public void clear() {
    imageCache.clear();
  }

  public void shareContent(ImagePool imagePool) {
    // Afterwards both pools hand out the same ImageImpl objects for the copied keys.
    imageCache.putAll(imagePool.imageCache);
  }

  public java.awt.Image getAWTImg(final String baseURI, final String spec) {
    java.awt.Image awtImage = null;
    // A null or empty spec yields null without touching the cache; a malformed URL is printed and
    // also yields null.
    if (spec != null && spec.length() > 0) {
      try {
        final ImageImpl image = readImage(baseURI, spec, true);
        if (image == null) {
          return null;
        }
        // result unused; called before accessing the internal image
        image.getIntrinsicWidth();
        final JavaImg img = (JavaImg)image.getInternalImage();
        if (img != null) {
          awtImage = img.getJavaImage();
        }
      } catch (final MalformedURLException e) {
        e.printStackTrace();
      }
    }
    return awtImage;
  }

  private static ImageCreator[] createDefaultImageCreators() {
    final ArrayList result = new ArrayList();
    result.add(new AWTImageCreator(false));
    // try to add svg image creator
    try {
      result.add(new SVGImageCreator());
    } catch (Throwable e) {
      // ignore if batik is not available
    }
    // try to add batik tiff image creator
    try {
      result.add(new BatikTiffImageCreator());
    } catch (Throwable e) {
      // ignore if batik is not available
    }
    return (ImageCreator[])result.toArray(new ImageCreator[0]);
  }
}
