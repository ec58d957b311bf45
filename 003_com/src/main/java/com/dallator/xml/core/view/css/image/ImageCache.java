/*
 * Hands out one LazyImage per resolved image URL, so repeated references to the same address share
 * one loading entry. loadResource resolves and cleans the URL through the untrusted security
 * context and keys the map by its external form; loadImage then resolves that entry and unwraps
 * raster results. New entries capture the decoder array, tracker, settings and strict flag current
 * at creation, so later setter calls affect only later entries.
 */
package com.dallator.xml.core.view.css.image;

import com.dallator.apache.xerces.util.WeakValueHashMap;
import com.dallator.security.SecurityContext;
import com.dallator.util.ResourceType;
import com.dallator.util.StreamLoader;
import com.dallator.util.awt.ImageUtil2;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.image.RasterImage.RasterImageFactory;

import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageCache {

  private static final ImageDecoder[] defaultLoaders = createDefaultLoaders();

  private final ViewRoot settings;

  /**
   * Weak-valued unless the settings ask for a normal map, so entries nothing else references may
   * drop out and be recreated on the next request.
   */
  private final Map<String, LazyImage> cache;

  private final StreamLoader sizeTracker = new StreamLoader();

  /**
   * A clone, so changes to this cache's array never reach the shared defaults.
   */
  private ImageDecoder[] loaders = defaultLoaders.clone();

  private boolean strictMode = false;

  public ImageCache(ViewRoot viewSettings) {
    settings = viewSettings;
    if (settings.getUseNonWeakImageMap()) {
      cache = new HashMap<>();
    } else {
      cache = new WeakValueHashMap();
    }
  }

  public void setLimit(final int byteLimit) {
    sizeTracker.setMaxThreads(byteLimit);
  }

  public int getLimit() {
    return sizeTracker.getMaxThreads();
  }

  public void setLoaders(final ImageDecoder[] newLoaders) {
    // Null restores a fresh copy of the defaults.
    this.loaders = (newLoaders != null) ? newLoaders : defaultLoaders.clone();
  }

  public ImageDecoder[] getLoaders() {
    return loaders;
  }

  public void setStrictMode(boolean newStrictMode) {
    strictMode = newStrictMode;
  }

  /**
   * A relative url is resolved against baseUrl when one is given; if cleaning yields null, nothing
   * is cached and null is returned. A hit returns the existing entry even when isImage differs
   * from the first request.
   */
  public LazyImage loadResource(String baseUrl, String url, boolean isImage) throws MalformedURLException {
    final URLStreamHandler urlStreamHandler = settings.getURLStreamHandler();
    URL sourceUrl = SecurityContext.untrusted().withResourceType(ResourceType.IMAGE).getCleanURL(
            SecurityContext.untrusted().newURL(baseUrl != null ? SecurityContext.untrusted().newURL(baseUrl, urlStreamHandler) : null, url, urlStreamHandler),
            urlStreamHandler
    );
    if (sourceUrl != null) {
      String key = sourceUrl.toExternalForm();
      LazyImage entry = getEntry(key);
      if (entry == null) {
        entry = new LazyImage(sourceUrl, sizeTracker, loaders, isImage, settings, strictMode);
        cache.put(key, entry);
      }
      return entry;
    } else {
      return null;
    }
  }

  public LazyImage getEntry(String url) {
    return cache.get(url);
  }

  public void clear() {
    cache.clear();
  }

  public void addAll(ImageCache other) {
    // Entries from other replace entries here that have the same key.
    cache.putAll(other.cache);
  }

  /**
   * A null or empty url, a URL that cleans to null, or any result that is not a RasterImage gives
   * null; a malformed URL is printed rather than thrown.
   */
  public Image loadImage(String baseUrl, String url) {
    if (url != null && url.length() > 0) {
      try {
        LazyImage resource = loadResource(baseUrl, url, true);
        if (resource == null) {
          return null;
        }
        LoadedImage info = resource.resolve();
        return (info instanceof RasterImage) ? ((RasterImage)info).getImage() : null;
      } catch (MalformedURLException e) {
        e.printStackTrace();
        return null;
      }
    } else {
      return null;
    }
  }

  public void releaseAll() {
    for (LazyImage image : cache.values()) {
      image.getWidth2();
    }
  }
  
  /**
   * Decoders appear in the order added here. The native decoder is added only with native support.
   * Any decoder whose construction throws or fails to link is skipped, while ImageIOLoader is
   * always added last.
   */
  private static ImageDecoder[] createDefaultLoaders() {
    final List<ImageDecoder> list = new ArrayList<>();
    if (ImageUtil2.isNativeAvailable()) {
      try {
        list.add(new StandardImageDecoder(StandardImageDecoder.OutputMode.GUI, RasterImageFactory.PLAIN));
      } catch (Exception | LinkageError ignore) {
        // do nothing
      }
    }
    try {
      list.add(new SvgImageLoader());
    } catch (Exception | LinkageError ignore) {
      // do nothing
    }
    try {
      list.add(new PdfImageLoader());
    } catch (Exception | LinkageError ignore) {
      // do nothing
    }
    list.add(new ImageIOLoader(RasterImageFactory.PLAIN));
    return list.toArray(new ImageDecoder[0]);
  }
}
