package com.dallator.xml.core.view.image;

import com.dallator.security.SecurityContext;
import com.dallator.util.ResourceType;
import com.dallator.util.StreamLoader;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.Map;

/**
 * The images of a layout root: each absolute URL is loaded once, by a stream loader with a
 * limited number of threads, and decoded by the pool's decoders.
 */
public class ImagePool {

    private final ViewRoot context;
    private final Map<String, LoadedImage> images = new HashMap<>();
    private final StreamLoader loader = new StreamLoader();
    private ImageDecoder[] decoders = createDefaultDecoders();
    private boolean sharedEnabled;

    public ImagePool(ViewRoot context) {
        this.context = context;
    }

    private static ImageDecoder[] createDefaultDecoders() {
        return new ImageDecoder[] {
            new AwtDecoder(AwtDecoder.Mode.IMAGE, BitmapImage.Factory.DEFAULT),
            new ImageIoDecoder(BitmapImage.Factory.DEFAULT),
            new SvgLoader(DallaTorException::new),
            new PdfLoader()
        };
    }

    /**
     * Resolves the URL against the base and returns the image loaded for it, loading it first when
     * the pool doesn't hold it yet. The pool shares its images with or without cacheBypass, the
     * view's option that only keeps a loaded image from scheduling a relayout.
     *
     * @return the image, or null when the URL is refused
     */
    public LoadedImage loadSource(String baseUri, String url, boolean cacheBypass) throws MalformedURLException {
        URLStreamHandler handler = this.context.getURLStreamHandler();
        SecurityContext.UntrustedSecurityContext security = SecurityContext.untrusted();
        URL base = baseUri != null ? security.newURL(baseUri, handler) : null;
        URL source = security.withResourceType(ResourceType.IMAGE).getCleanURL(security.newURL(base, url, handler), handler);
        if (source == null) {
            return null;
        }
        String key = source.toExternalForm();
        synchronized (this.images) {
            LoadedImage image = this.images.get(key);
            if (image == null) {
                image = new LoadedImage(source, this.loader, this.decoders, true, this.context, false);
                this.images.put(key, image);
            }
            return image;
        }
    }

    /**
     * @return the decoded AWT image of the URL, or null when it is no bitmap or can't be loaded
     */
    public Image getImage(String baseUri, String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        try {
            LoadedImage image = loadSource(baseUri, url, false);
            ImageContent content = image != null ? image.getWrapped() : null;
            return content instanceof BitmapImage ? ((BitmapImage) content).getImage() : null;
        } catch (MalformedURLException e) {
            this.context.getLog().resourceWarning(ResourceType.IMAGE, "Image %%url%% could not be loaded", url, e);
            return null;
        }
    }

    /**
     * Decodes image data that came without a URL.
     *
     * @return the image, or null when no decoder accepts the data
     */
    public ImageContent decodeImage(byte[] data) {
        LoadedImage image = new LoadedImage(data, this.decoders, true, this.context, false);
        return image.getWrapped() != null ? image : null;
    }

    public ImageDecoder[] getDecoders() {
        return this.decoders;
    }

    public void setDecoders(ImageDecoder[] decoders) {
        this.decoders = decoders != null ? decoders : createDefaultDecoders();
    }

    public StreamLoader getLoader() {
        return this.loader;
    }

    /**
     * @param size the number of images loaded at once
     */
    public void setPoolSize(int size) {
        this.loader.setMaxThreads(size);
    }

    public void setSharedEnabled(boolean sharedEnabled) {
        this.sharedEnabled = sharedEnabled;
    }

    /**
     * @return true when the images of this pool may be shared with other roots
     */
    public boolean isSharedEnabled() {
        return this.sharedEnabled;
    }

    /**
     * Forgets every image, so the next use loads it again.
     */
    public void flush() {
        synchronized (this.images) {
            this.images.clear();
        }
    }
}
