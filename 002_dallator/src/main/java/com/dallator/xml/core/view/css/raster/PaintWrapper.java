/*
 * Stands in for an image whose bytes are fetched and decoded in the background. The constructor
 * hands a DecodeTask to the ResourceLoader; the task tries each decoder in order and reports
 * through onDecoded or onDecodeFailed. Those methods record the outcome once under a lock, notify
 * registered LoadListeners and, in waiting mode, wake threads blocked in awaitLoaded. When
 * waitForLoad is set, size queries and getImage block until the outcome is known; otherwise they
 * return -1 or null until decoding ends.
 */
package com.dallator.xml.core.view.css.raster;

import com.dallator.util.Result;
import com.dallator.util.Callback;
import com.dallator.util.ResourceLoader;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Graphics2D;
import java.net.URL;
import java.util.ArrayList;

public class PaintWrapper implements LoadedImage {

    /**
     * Guards done, failed, image and listeners, and is the monitor for wait and notifyAll.
     */
    private final Object lock = new Object();
    /**
     * When false, queries never block and see -1 or null until decoding ends.
     */
    private final boolean waitForLoad;
    /**
     * Set once by whichever of onDecoded and onDecodeFailed runs first; later reports are ignored.
     */
    private boolean done;
    private boolean failed;
    private LoadedImage image;
    /**
     * Created lazily; only listeners added before completion are kept here.
     */
    private ArrayList<LoadListener> listeners;

    public PaintWrapper(URL url, ResourceLoader loader, ImageDecoder[] decoders, boolean waitForLoad, ViewRoot viewRoot) {
        this.waitForLoad = waitForLoad;
        // Loading starts as soon as the wrapper is built, and its outcome comes back through
        // DecodeTask.
        loader.load(url, new DecodeTask(viewRoot, url, decoders));
    }

    final void onDecoded(URL url, byte[] data, LoadedImage image) {
        synchronized (lock) {
            // The done guard makes completion one-shot, so a second report is dropped.
            if (!done) {
                done = true;
                failed = false;
                try {
                    this.image = image;
                    // Listeners run while the lock is held; because notifyAll sits in the finally
                    // block, a throwing listener still wakes the waiters.
                    notifyLoaded();
                } finally {
                    if (waitForLoad) {
                        // wake up threads waiting in awaitLoaded()
                        lock.notifyAll();
                    }
                }
            }
        }
    }

    final void onDecodeFailed(URL url, Throwable failure, byte[] data, ViewRoot viewRoot) {
        synchronized (lock) {
            if (!done) {
                done = true;
                failed = true;
                try {
                    this.image = null;
                    // A thrown failure is logged, and any Throwable that is not an Exception also
                    // becomes the view root's terminating exception. A null failure means the
                    // bytes arrived but no decoder accepted them, and the log reports their
                    // length, or 0 without data.
                    if (failure != null) {
                        viewRoot.getLog().resourceWarning(
                                "Image %%url%% could not be loaded", url.toString(), failure);
                        if (!(failure instanceof Exception)) { // likely a Java error
                            viewRoot.setTerminatingException(new DallaTorException("Error during image loading: " + failure, failure));
                        }
                    } else {
                        viewRoot.getLog().resourceWarning(
                                "Image %%url%% (" + ((data != null ? Integer.toString(data.length) : "0")) + " bytes) could not be decoded.",
                                url.toString(), null);
                    }
                    notifyFailed();
                } finally {
                    if (waitForLoad) {
                        // wake up threads waiting in awaitLoaded()
                        lock.notifyAll();
                    }
                }
            }
        }
    }

    /**
     * Waits in a loop until done, swallowing interrupts, and returns at once when waitForLoad is
     * false.
     */
    private void awaitLoaded() {
        if (waitForLoad) {
            synchronized (lock) {
                while (!done) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * Always true, even before loading ends or after a failure, when the getters give -1.
     */
    @Override
    public boolean hasIntrinsicWidth() {
        return true;
    }

    @Override
    public boolean hasIntrinsicHeight() {
        return true;
    }

    /**
     * In waiting mode this blocks until done; it gives -1 after a failure or while decoding is
     * still running without waiting.
     */
    @Override
    public int getIntrinsicWidth() {
        awaitLoaded();
        return (this.image != null) ? this.image.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        awaitLoaded();
        return (this.image != null) ? this.image.getIntrinsicHeight() : -1;
    }

    public LoadedImage getImage() {
        awaitLoaded();
        return image;
    }

    @Override
    public void paint(Graphics2D g, float x, float y, float width, float height) {
        // Never blocks, and draws nothing until an image has been decoded.
        if (this.image != null) {
            this.image.paint(g, x, y, width, height);
        }
    }

    /**
     * Runs under the lock, so a listener either gets the stored outcome at once or is queued
     * before completion; it cannot miss the notification.
     */
    final void addListener(LoadListener l) {
        synchronized (lock) {
            if (done) {
                if (failed) {
                    l.onFailed();
                } else {
                    l.onLoaded();
                }
            } else {
                if (listeners == null) {
                    listeners = new ArrayList<LoadListener>();
                }
                listeners.add(l);
            }
        }
    }

    /**
     * Removing a listener that was never added has no effect.
     */
    final void removeListener(LoadListener l) {
        synchronized (lock) {
            if (listeners != null) {
                listeners.remove(l);
            }
        }
    }

    private void notifyLoaded() {
        if (listeners != null) {
            // Iterates over a copy because a listener may remove itself while being notified, as
            // GenericBox.release does on failure.
            ArrayList<LoadListener> l = new ArrayList<LoadListener>(listeners);
            for (int i = 0, in = l.size(); i < in; i++) {
                l.get(i).onLoaded();
            }
        }
    }

    /**
     * Uses the same copy-then-iterate pattern as notifyLoaded, for the same reason.
     */
    private void notifyFailed() {
        if (listeners != null) {
            ArrayList l = new ArrayList(listeners);
            for (int i = 0, in = l.size(); i < in; i++) {
                ((LoadListener) l.get(i)).onFailed();
            }
        }
    }

    /**
     * Callback given to the ResourceLoader; turns the fetched bytes into a LoadedImage, or into a
     * failure report for the enclosing wrapper.
     */
    final class DecodeTask implements Callback {
        private final ViewRoot viewRoot;
        private final URL url;
        private final ImageDecoder[] decoders;

        public DecodeTask(ViewRoot viewRoot, URL url, ImageDecoder[] decoders) {
            this.viewRoot = viewRoot;
            this.url = url;
            this.decoders = decoders;
        }

        /**
         * Bytes that no decoder accepts are reported as a failure with no Throwable, which logs
         * their size.
         */
        @Override
        public void onSuccess(Result r) {
            byte[] data = r.getData();
            LoadedImage image = decode(data);
            if (image != null) {
                onDecoded(this.url, data, image);
            } else {
                onDecodeFailed(this.url, null, data, viewRoot);
            }
        }

        @Override
        public void onFailure(Throwable failure) {
            onDecodeFailed(this.url, failure, null, this.viewRoot);
        }

        /**
         * Tries decoders in array order, and the first result with positive width and height wins;
         * e.g. a Toolkit image whose width is still -1 is skipped. An Exception moves on to the
         * next decoder, while any other Throwable sets the terminating exception and then also
         * moves on. Gives null when no decoder fits.
         */
        private LoadedImage decode(byte[] data) {
            LoadedImage img;
            for (int i = 0; i < decoders.length; i++) {
                try {
                    img = decoders[i].decode(url, data, viewRoot);
                    // The size check also enforces the ImageDecoder rule that a result defines
                    // both intrinsic dimensions.
                    if (img != null && img.getIntrinsicWidth() > 0 && img.getIntrinsicHeight() > 0) {
                        return img;
                    }
                } catch (Exception e) {
                    // ignored, the next decoder is tried
                } catch (Throwable t) {
                    // errors are treated as unrecoverable
                    viewRoot.setTerminatingException(new DallaTorException("Error during image decoding: " + t, t));
                }
            }
            return null;
        }
    }
}
