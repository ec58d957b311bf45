package com.dallator.xml.core.view.image;

import com.dallator.util.BytesResult;
import com.dallator.util.IoUtils;
import com.dallator.util.ResourceType;
import com.dallator.util.StreamLoader;
import com.dallator.util.StringUtils;
import com.dallator.util.awt.ImageUtil2;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.image.RenderedImage;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.ArrayList;

/**
 * An image that is loaded from a URL (through the pool's stream loader) or from bytes, and decoded
 * by the first of the given decoders that accepts the data. Until then it reports no size; a
 * blocking image makes its readers wait for the load. A reloadable image keeps its decoded content
 * only softly and decodes it again from its URL when it was dropped.
 */
public class LoadedImage implements ImageContent {

    private final Object mutex = new Object();
    private final boolean blocking;
    private boolean reloadable;

    private volatile boolean complete;
    private boolean failed;
    private volatile boolean dimensionsKnown;
    private float width = -1;
    private float height = -1;

    /** The decoded content when it is not reloadable. */
    private ImageContent loaded;
    /** The decoded content of a reloadable image. */
    private SoftReference<ImageContent> cached;
    private URL url;
    private ViewRoot loadContext;
    private ImageDecoder decoder;
    /** The clipping path embedded in the image data, or null. */
    private Shape clip;
    /** Null while no listener was added. */
    private ArrayList<ImageListener> listeners;

    /**
     * Loads the image from the given URL via the stream loader.
     */
    public LoadedImage(URL url, StreamLoader streamLoader, ImageDecoder[] decoders, boolean blocking, ViewRoot loadContext, boolean reloadable) {
        this.blocking = blocking;
        this.reloadable = reloadable;
        streamLoader.loadUrl(url, new LoadCallback(loadContext, url, decoders));
    }

    /**
     * Decodes bytes that are already loaded.
     */
    public LoadedImage(byte[] data, ImageDecoder[] decoders, boolean blocking, ViewRoot loadContext, boolean reloadable) {
        this.blocking = blocking;
        this.reloadable = reloadable;
        new LoadCallback(loadContext, null, decoders).onLoaded(new BytesResult(data));
    }

    final void onLoaded(URL url, ImageContent content, ViewRoot loadContext) {
        synchronized (this.mutex) {
            if (!this.complete) {
                try {
                    if (this.reloadable && url != null) {
                        this.loaded = null;
                        this.cached = new SoftReference<>(content);
                        this.url = url;
                        this.loadContext = loadContext;
                    } else {
                        this.reloadable = false;
                        this.loaded = content;
                    }
                    this.width = content.getWidth();
                    this.height = content.getHeight();
                    notifyLoaded();
                } finally {
                    this.complete = true;
                    this.failed = false;
                    this.mutex.notifyAll();
                }
            }
        }
    }

    final void onFailed(URL url, Throwable e, byte[] data, ViewRoot loadContext) {
        synchronized (this.mutex) {
            if (!this.complete) {
                try {
                    this.loaded = null;
                    this.cached = null;
                    if (e != null) {
                        loadContext.getLog().resourceWarning(ResourceType.IMAGE, "Image %%url%% could not be loaded", StringUtils.toStringOrNull(url), e);
                        if (!(e instanceof Exception)) {
                            loadContext.setTerminatingException(new DallaTorException("Error during image loading: " + e, e));
                        }
                    } else {
                        loadContext.getLog().resourceWarning(ResourceType.IMAGE, "Image %%url%% (" + (data != null ? data.length : 0) + " bytes) could not be decoded.", StringUtils.toStringOrNull(url), null);
                    }
                    notifyFailed();
                } finally {
                    this.complete = true;
                    this.failed = true;
                    this.mutex.notifyAll();
                }
            }
        }
    }

    /**
     * Waits (blocking images only) until the image is decoded, or only until its size is known.
     */
    private void awaitLoad(boolean untilComplete) {
        if (this.blocking && !isReady(untilComplete)) {
            synchronized (this.mutex) {
                while (!isReady(untilComplete)) {
                    try {
                        this.mutex.wait();
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    private boolean isReady(boolean untilComplete) {
        return this.complete || (!untilComplete && this.dimensionsKnown);
    }

    @Override
    public float getWidth() {
        awaitLoad(false);
        return this.width;
    }

    @Override
    public float getHeight() {
        awaitLoad(false);
        return this.height;
    }

    @Override
    public boolean isPending() {
        return !this.complete;
    }

    @Override
    public boolean isBroken() {
        return this.complete && this.failed;
    }

    /**
     * @return the decoded content, or null while it failed or has no size
     */
    public ImageContent getWrapped() {
        awaitLoad(true);
        if (this.failed || this.width < 0) {
            return null;
        }
        if (!this.reloadable) {
            return this.loaded;
        }
        ImageContent content = this.cached != null ? this.cached.get() : null;
        if (content == null) {
            content = reload();
        }
        return content;
    }

    private ImageContent reload() {
        byte[] data;
        try {
            data = IoUtils.readBytes(this.url);
        } catch (Exception e) {
            this.loadContext.getLog().resourceWarning(ResourceType.IMAGE, "Image %%url%% could not be loaded repeatedly", String.valueOf(this.url), e);
            return null;
        }
        try {
            ImageContent content = this.decoder.load(this.url, data, this.loadContext, new LoadContext());
            if (content != null) {
                this.cached = new SoftReference<>(content);
            }
            return content;
        } catch (Error e) {
            this.loadContext.setTerminatingException(new DallaTorException("Error during repeated image loading and decoding: " + e, e));
            throw e;
        } catch (Exception e) {
            this.loadContext.getLog().resourceWarning(ResourceType.IMAGE, "Image %%url%% (" + data.length + " bytes) could not be decoded repeatedly.", String.valueOf(this.url), null);
            return null;
        }
    }

    /**
     * @return true when the decoded content is a paged image (a PDF)
     */
    public boolean isPaged() {
        return getWrapped() instanceof PagedImage;
    }

    /**
     * @return true when the decoded content takes render settings (an SVG image)
     */
    public boolean wrapsRenderControl() {
        return getWrapped() instanceof RenderControl;
    }

    @Override
    public RenderedImage getRenderedImage() {
        ImageContent content = getWrapped();
        return content != null ? content.getRenderedImage() : null;
    }

    @Override
    public void paint(Graphics2D g, float x, float y, float w, float h) {
        ImageContent content = getWrapped();
        if (content != null) {
            content.paint(g, x, y, w, h);
        }
    }

    /**
     * @return true when the image data holds a clipping path
     */
    public boolean needsClipping() {
        awaitLoad(true);
        return this.clip != null;
    }

    /**
     * Clips the graphics to the image's clipping path scaled to the painted rectangle, unless the
     * clip mode is NONE.
     */
    public void paint(Graphics2D g, float x, float y, float w, float h, ImageHolder.ClipMode clipMode) {
        awaitLoad(true);
        if (this.clip != null && clipMode != ImageHolder.ClipMode.NONE && this.width > 0 && this.height > 0) {
            float scaleX = w / this.width;
            float scaleY = h / this.height;
            g.translate(x, y);
            g.scale(scaleX, scaleY);
            g.clip(this.clip);
            g.scale(1 / scaleX, 1 / scaleY);
            g.translate(-x, -y);
        }
    }

    /**
     * The listener is called at once when the image is already loaded or failed.
     */
    public void addListener(ImageListener listener) {
        synchronized (this.mutex) {
            if (this.complete) {
                if (this.failed) {
                    listener.onError();
                } else {
                    listener.onLoad();
                }
            } else {
                if (this.listeners == null) {
                    this.listeners = new ArrayList<>();
                }
                this.listeners.add(listener);
            }
        }
    }

    public void removeListener(ImageListener listener) {
        synchronized (this.mutex) {
            if (this.listeners != null) {
                this.listeners.remove(listener);
            }
        }
    }

    private void notifyLoaded() {
        if (this.listeners != null) {
            for (ImageListener listener : new ArrayList<>(this.listeners)) {
                listener.onLoad();
            }
        }
    }

    private void notifyFailed() {
        if (this.listeners != null) {
            for (ImageListener listener : new ArrayList<>(this.listeners)) {
                listener.onError();
            }
        }
    }

    /**
     * Handed to the decoders: a decoder that knows the size before it has decoded the pixels
     * reports it here, so waiting readers go on.
     */
    public class LoadContext {

        public void setImageInfo(int width, int height) {
            synchronized (LoadedImage.this.mutex) {
                LoadedImage.this.width = width;
                LoadedImage.this.height = height;
                LoadedImage.this.dimensionsKnown = true;
                LoadedImage.this.mutex.notifyAll();
                notifyLoaded();
            }
        }
    }

    final class LoadCallback implements com.dallator.util.LoadCallback {

        private final ViewRoot viewRoot;
        private final URL url;
        private final ImageDecoder[] decoders;

        LoadCallback(ViewRoot viewRoot, URL url, ImageDecoder[] decoders) {
            this.viewRoot = viewRoot;
            this.url = url;
            this.decoders = decoders;
        }

        @Override
        public void onLoaded(BytesResult result) {
            byte[] bytes = result.getBytes();
            ImageContent content = bytes != null ? decode(bytes) : null;
            if (content != null) {
                LoadedImage.this.onLoaded(this.url, content, this.viewRoot);
            } else {
                LoadedImage.this.onFailed(this.url, null, bytes, this.viewRoot);
            }
        }

        @Override
        public void onError(Throwable ex) {
            LoadedImage.this.onFailed(this.url, ex, null, this.viewRoot);
        }

        /**
         * The first decoder whose content has a positive size wins.
         */
        private ImageContent decode(byte[] data) {
            for (ImageDecoder candidate : this.decoders) {
                try {
                    ImageContent content = candidate.load(this.url, data, this.viewRoot, new LoadContext());
                    if (content != null && content.getWidth() > 0 && content.getHeight() > 0) {
                        LoadedImage.this.decoder = candidate;
                        try {
                            LoadedImage.this.clip = ImageUtil2.parseShape(data);
                        } catch (Exception | LinkageError e) {
                            this.viewRoot.getLog().resourceWarning(ResourceType.IMAGE, "Clipping path of image %%url%% could not be applied.", StringUtils.toStringOrNull(this.url), e);
                        }
                        return content;
                    }
                } catch (Exception e) {
                    // this decoder declines the data
                } catch (Error e) {
                    this.viewRoot.setTerminatingException(new DallaTorException("Error during image decoding: " + e, e));
                    throw e;
                }
            }
            return null;
        }
    }
}
