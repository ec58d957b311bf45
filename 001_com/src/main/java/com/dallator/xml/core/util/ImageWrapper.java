/*
 * Tracks the image drawn by one box view. load asks the view root's image cache for the image,
 * resolving the URI against the document's base URI, and registers this object as the image's
 * listener. Later change reports are queued on the Swing event thread. A size change either relays
 * out the box or repositions and repaints it, an appearance change repaints it, and both then
 * validate the view root. The size getters return -1 while no image is set.
 */
package com.dallator.xml.core.util;

import com.dallator.apache.xerces.dom.CoreDocumentImpl;
import com.dallator.util.image.Image;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;

import java.net.MalformedURLException;

import javax.swing.SwingUtilities;

public class ImageWrapper implements Image.ImageLoadListener {
    BoxView boxView;
    Image image = null;

    // flag to determine if layout must be revalidated after the image is loaded
    boolean revalidateOnLoad;

    public ImageWrapper(BoxView boxView) {
        this.boxView = boxView;
    }

    public Image getImage() {
        return image;
    }

    /**
     * Converts the image's CSS pixel width through the view root and rounds up, so a converted
     * 12.2 becomes 13.
     */
    public int getCoreWidth() {
        if (image == null)
            return -1;
        else
            return (int)Math.ceil(boxView.getViewRoot().getCorePixel(image.getWidth()));
    }

    public int getCoreHeight() {
        if (image == null)
            return -1;
        else
            return (int)Math.ceil(boxView.getViewRoot().getCorePixel(image.getHeight()));
    }

    /**
     * Unconverted CSS size; -1 means no image is set, so callers must check for it before using
     * the value.
     */
    public int getCssWidth() {
        if (image == null)
            return -1;
        else
            return image.getWidth();
    }

    public int getCssHeight() {
        if (image == null)
            return -1;
        else
            return image.getHeight();
    }

    public void load(String uriString, boolean revalidate) throws MalformedURLException {
        this.revalidateOnLoad = revalidate;

        // The old image stops notifying this wrapper before another is requested, so a replaced
        // image cannot update the box view.
        if (image != null)
            unregister();

        // uriString must not be null; an empty string requests no image and adds no listener.
        if (uriString.length() > 0) {
            CoreDocumentImpl document = (CoreDocumentImpl)boxView.getViewRoot().getDocument();
            // The cast requires the view root's document to be a CoreDocumentImpl.
            image = boxView.getViewRoot().getImageCache().readImage(document.getBaseURI(), uriString);
            image.addImageLoadListener(this);
        }
    }

    public void unregister() {
        if (image != null)
            image.removeImageLoadListener(this);
    }

    private void scheduleRevalidate() {
        try {
            // Deferred so that the box view is only touched on the Swing event thread, whatever
            // thread reports the change.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (image == null)
                        return;

                    try {
                        if (image != null) {
                            if (revalidateOnLoad) {
                                // revalidateOnLoad, fixed by load, decides whether a new image
                                // size lays the box out again or only moves its background image
                                // and repaints.
                                boxView.revalidate((short) 1);
                                boxView.validate();
                            } else {
                                boxView.computeBackgroundImagePosition();
                                boxView.repaint();
                            }
                        }
                    } catch (Exception e) {
                        boxView.logException(e);
                    } finally {
                        // Runs even when the update throws, and skips validation once the box has
                        // no view root.
                        ViewRoot viewRoot = boxView.getViewRoot();
                        if (viewRoot != null) {
                            viewRoot.validate();
                        }
                    }
                }
            });
        } catch (Exception e) {
            boxView.logException(e);
        }
    }

    private void scheduleRepaint() {
        try {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (image == null)
                        return;

                    try {
                        boxView.repaint();
                    } catch (Exception e) {
                        boxView.logException(e);
                    } finally {
                        ViewRoot viewRoot = boxView.getViewRoot();
                        if (viewRoot != null) {
                            viewRoot.validate();
                        }
                    }
                }
            });
        } catch (Exception e) {
            boxView.logException(e);
        }
    }

    public void aborted() {
        // loading failed, stop listening
        unregister();
    }

    public void changed(boolean sizeChanged, boolean appearanceChanged, boolean positionChanged, boolean visibilityChanged) {
        // ignore changes of images while synchronous loading
        if (!boxView.getViewRoot().isSynchronousImageLoading()) {
            // defer the update to the event dispatch thread
            if (sizeChanged) {
                // Size changes win over appearance changes; position or visibility flags alone
                // schedule nothing.
                scheduleRevalidate();
            } else if (appearanceChanged) {
                scheduleRepaint();
            }
        }
    }
}
