/*
 * Resolves image URLs against a document base and shares one PaintWrapper per normalized URL
 * through a WeakValueHashMap keyed by the URL's external form. New wrappers start loading at once
 * through this cache's ResourceLoader, whose load limit can be set, and decode with this cache's
 * decoder array. Other caches can be seeded from this one with copyCacheFrom.
 */
package com.dallator.xml.core.view.css.raster;

import com.dallator.apache.xerces.util.WeakValueHashMap;
import com.dallator.util.ResourceLoader;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.ArrayList;

public class ImageCache {


    /**
     * PaintWrapper tries decoders in array order: the Toolkit-based ImageIoDecoder first, then
     * SVG, TIFF and the Imaging library.
     */
    private static final ImageDecoder[] DEFAULT_DECODERS = createDefaultDecoders();

    private final ViewRoot viewRoot;
    private final WeakValueHashMap imageMap = new WeakValueHashMap();
    private final ResourceLoader loader = new ResourceLoader();

    /**
     * A clone, so that changes to this array never alter the shared defaults.
     */
    private ImageDecoder[] decoders = (ImageDecoder[]) DEFAULT_DECODERS.clone();

    public ImageCache(ViewRoot viewRoot) {
        this.viewRoot = viewRoot;
    }


    public void setLoadLimit(int loadLimit) {
        loader.setLoadLimit(loadLimit);
    }


    public int getLoadLimit() {
        return loader.getLoadLimit();
    }


    public void setDecoders(ImageDecoder[] dec) {
        // Null restores a fresh copy of the defaults; a non-null array is stored as given.
        decoders = (dec != null) ? dec : (ImageDecoder[]) DEFAULT_DECODERS.clone();
    }

    public ImageDecoder[] getDecoders() {
        return decoders;
    }

    /**
     * Gives null when normalization yields no URL. waitForLoad affects only a newly created
     * wrapper, because a cached one keeps the mode it was built with.
     */
    public PaintWrapper loadImage(String docBase, String url, boolean waitForLoad)
            throws MalformedURLException
    {
        URL image;

        URLStreamHandler urlStreamHandler = viewRoot.getURLStreamHandler();
        URL base = docBase != null ? UrlUtil.parseUrl(docBase, urlStreamHandler) : null;
        URL u = UrlUtil.resolve(base, url, urlStreamHandler);
        image = UrlUtil.normalizeUrl(u, urlStreamHandler);

        if (image!=null) {
            String key =image.toExternalForm();
            PaintWrapper png = getCachedImage(key);
            if (png==null) {
                // Building the wrapper starts the load immediately.
                png =new PaintWrapper(image, loader, decoders, waitForLoad, viewRoot);
                imageMap.put(key, png);
            }
            return png;
        }
        return null;
    }


    public PaintWrapper getCachedImage(String key) {
        return (PaintWrapper)imageMap.get(key);
    }



    public void clearCache() {
        imageMap.clear();
    }

    
    /**
     * Copies every entry of the template; keys already present are replaced by the template's
     * wrappers.
     */
    public void copyCacheFrom(ImageCache templateCache) {
        imageMap.putAll(templateCache.imageMap);
    }

    /**
     * Gives the AWT image only when the decoded result is an AwtImage, otherwise null. For a new
     * wrapper, getImage() blocks because waitForLoad is true.
     */
    public Image loadAwtImage(String docBase, String url) {
        Image ret =null;
        if (url != null && url.length() > 0) {
            try {
                LoadedImage li = loadImage(docBase, url, true).getImage();
                if (li instanceof AwtImage) {
                    ret = ((AwtImage) li).getImage();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }


    /**
     * Each optional decoder is added in its own try block, so a missing class or failing
     * constructor only leaves that decoder out and does not break class initialization.
     */
    private static ImageDecoder[] createDefaultDecoders() {
        ArrayList decoders = new ArrayList();
        decoders.add(new ImageIoDecoder(false));
        try{ decoders.add(new SvgDocuments()); } catch(Throwable ignore){}
        try{ decoders.add(new TiffImageLoader()); } catch(Throwable ignore){}
        try{ decoders.add(new CommonsImageDecoder()); } catch(Throwable ignore){}
        return (ImageDecoder[]) decoders.toArray(new ImageDecoder[0]);
    }
}
