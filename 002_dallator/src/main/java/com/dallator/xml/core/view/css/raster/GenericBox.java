/*
 * Holds the image or gradient used by a BoxView and reports its size both in core pixels, via the
 * view root's conversion, and in CSS pixels. load() first asks the image factory for a gradient
 * and otherwise fetches a URL image through the image pool, registering a LoadCallback; release()
 * drops the image and detaches that callback. When an asynchronous load ends, the callback queues
 * a RevalidateTask on the Swing event thread to revalidate or repaint the box. When the image has
 * no intrinsic width or height, sizeMode selects a fallback size.
 */
package com.dallator.xml.core.view.css.raster;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ListItemMarker;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.gradient.BoxGradientPaint;
import com.dallator.xml.core.view.css.gradient.Gradient;

import java.awt.Font;
import java.net.MalformedURLException;

import javax.swing.SwingUtilities;

public class GenericBox {

    /**
     * The size-mode constants pick the fallback size used when the image lacks an intrinsic
     * dimension; AUTO_SIZE matches no case and gives -1.
     */
    public static final int AUTO_SIZE =0;

    public static final int PADDING_BOX =1;

    public static final int LIST_MARKER =2;

    public static final int BORDER_BOX =3;
    /**
     * The fixed fallbacks are in CSS pixels: FIXED_SMALL is 32 by 32 and FIXED_LARGE is 300 by
     * 150.
     */
    public static final int FIXED_SMALL = 4;
    public static final int FIXED_LARGE = 5;

    final BoxView box;

    final int sizeMode;


    /**
     * Null until load() finds something and again after release(); otherwise either a
     * BoxGradientPaint or a PaintWrapper from the image pool.
     */
    protected LoadedImage image;


    /**
     * Decides in RevalidateTask between a full revalidation, where layout may change, and a plain
     * repaint.
     */
    boolean revalidateOnLoad;


    /**
     * Set only for URL images, so that release() can detach it from the PaintWrapper.
     */
    LoadCallback loadCallback;

    public GenericBox(BoxView box, int sizeMode) {
        this.box = box;
        this.sizeMode =sizeMode;
    }


    public BoxView getBox() {
        return box;
    }

    public int getSizeMode() {
        return sizeMode;
    }


    public LoadedImage getImage() {
        return image;
    }


    /**
     * Gives the width in core pixels: the intrinsic width converted from CSS pixels, or else the
     * size-mode fallback, or -1 when nothing is loaded.
     */
    public int getWidth() {
        if (image !=null) {
            if (image.hasIntrinsicWidth()) {
                return toCorePixels(image.getIntrinsicWidth());
            } else {
                return getModeWidth();
            }
        } else {
            return -1;
        }
    }

    public int getHeight() {
        if (image !=null) {
            if (image.hasIntrinsicHeight()) {
                return toCorePixels(image.getIntrinsicHeight());
            } else {
                return getModeHeight();
            }
        } else {
            return -1;
        }
    }

    
    /**
     * Works like getWidth but in CSS pixels: the intrinsic width is returned without conversion,
     * and box-based fallbacks are converted back.
     */
    public int getBaseWidth() {
        if (image !=null) {
            if (image.hasIntrinsicWidth()) {
                return image.getIntrinsicWidth();
            } else {
                return getModeCssWidth();
            }
        } else {
            return -1;
        }
    }

    public int getBaseHeight() {
        if (image !=null) {
            if (image.hasIntrinsicHeight()) {
                return image.getIntrinsicHeight();
            } else {
                return getModeCssHeight();
            }
        } else {
            return -1;
        }
    }

    /**
     * Box sizes are already core pixels and are returned as they are, while the fixed CSS sizes
     * are converted with toCorePixels.
     */
    private int getModeWidth() {
        switch (sizeMode) {
            case BORDER_BOX:
                return box.getBorderBoxWidth();
            case PADDING_BOX:
                return box.getPaddingBoxWidth();
            case LIST_MARKER:
                return getListMarkerSize();
            case FIXED_LARGE:
                return toCorePixels(300);
            case FIXED_SMALL:
                return toCorePixels(32);
            default:
                return -1;
        }
    }

    /**
     * This is the CSS-pixel counterpart, so it applies the inverse conversion: box sizes go
     * through toCssPixels and the fixed sizes are returned raw.
     */
    private int getModeCssWidth() {
        switch (sizeMode) {
            case BORDER_BOX:
                return toCssPixels(box.getBorderBoxWidth());
            case PADDING_BOX:
                return toCssPixels(box.getPaddingBoxWidth());
            case LIST_MARKER:
                return toCssPixels(getListMarkerSize());
            case FIXED_LARGE:
                return 300;
            case FIXED_SMALL:
                return 32;
            default:
                return -1;
        }
    }
    /**
     * Height differs from width only for FIXED_LARGE, which gives 150 instead of 300.
     */
    private int getModeHeight() {
        switch (sizeMode) {
            case BORDER_BOX:
                return box.getBorderBoxHeight();
            case PADDING_BOX:
                return box.getPaddingBoxHeight();
            case LIST_MARKER:
                return getListMarkerSize();
            case FIXED_LARGE:
                return toCorePixels(150);
            case FIXED_SMALL:
                return toCorePixels(32);
            default:
                return -1;
        }
    }

    private int getModeCssHeight() {
        switch (sizeMode) {
            case BORDER_BOX:
                return toCssPixels(box.getBorderBoxHeight());
            case PADDING_BOX:
                return toCssPixels(box.getPaddingBoxHeight());
            case LIST_MARKER:
                return toCssPixels(getListMarkerSize());
            case FIXED_LARGE:
                return 150;
            case FIXED_SMALL:
                return 32;
            default:
                return -1;
        }
    }






    /**
     * The marker size is three quarters of the marker font size, rounded; e.g. a font of size 16
     * gives 12. It is -1 when there is no marker or no font.
     */
    private int getListMarkerSize() {
        ListItemMarker marker =box.getListItemMarker();
        if (marker!=null) {
            Font font =marker.getFont();
            if (font!=null)
                return Math.round(0.75f *font.getSize2D());
        }
        return -1;
    }


    /**
     * The view root's conversion returns a fractional value, which is rounded here to whole
     * pixels.
     */
    private int toCorePixels(int cssPixels) {
        return Math.round(box.getViewRoot().getCorePixel(cssPixels));
    }

    private int toCssPixels(int corePixels) {
        return Math.round(box.getViewRoot().getCssPixel(corePixels));
    }


    /**
     * A gradient function takes precedence over a URL. If the value is neither, image stays null,
     * and ImageReferenceFactory treats that as no image.
     */
    public void load(CSSValueImpl val, boolean revalidateOnLoad) throws MalformedURLException {
        this.revalidateOnLoad =revalidateOnLoad;
        // Releasing first detaches the previous callback, so an old PaintWrapper can no longer
        // refresh this box.
        release();

        // The factory returns null for anything that is not a recognised gradient function.
        Gradient paint =box.getViewRoot().getImageFactory().createBackgroundImage(box, val);
        if (paint !=null) {
            image =new BoxGradientPaint(box, paint);
        } else {
            if (val.isLoadableDestination()) {
                ViewRoot viewRoot =box.getViewRoot();
                image = viewRoot.getImagePool().loadImage(
                    box.getNodeOrAnonymousNode().getBaseURI(), val.getStringValue(),
                    viewRoot.isSynchronousImageLoading());
                // The callback is stored before it is added because addListener reports at once
                // for a wrapper that is already done; a cached failed image therefore runs
                // release() immediately and leaves image null.
                loadCallback =new LoadCallback();
                ((PaintWrapper) image).addListener(loadCallback);
            }
        }
    }

    /**
     * Can be called repeatedly; the callback is detached only when the image is a PaintWrapper and
     * a callback is registered.
     */
    public void release() {
        if (image !=null) {
            if (image instanceof PaintWrapper) {
                if (loadCallback !=null) {
                    PaintWrapper temp = (PaintWrapper) image;
                    temp.removeListener(loadCallback);
                    loadCallback =null;
                }
            }
            image =null;
        }
    }

    
    /**
     * Runs on whichever thread completes the PaintWrapper, or on the caller of addListener when
     * the wrapper is already done.
     */
    final class LoadCallback implements LoadListener {

        @Override
        public void onLoaded() {
            ViewRoot viewRoot =box.getViewRoot();
            if (viewRoot!=null) {
                // In synchronous loading the caller itself waits for the image, so no deferred
                // refresh is queued; otherwise the refresh is moved to the Swing event thread.
                if (!viewRoot.isSynchronousImageLoading()) {
                    SwingUtilities.invokeLater(new RevalidateTask());
                }
            }
        }

        @Override
        public void onFailed() {
            // A failed load clears the image, so getWidth and getHeight fall back to -1.
            release();
        }
    }

    final class RevalidateTask implements Runnable {

        @Override
        public void run() {
            // Does nothing if release() cleared the image before the task ran.
            if (GenericBox.this.image!=null) {
                try {
                    // Revalidating and then validating lets the box's layout follow the newly
                    // known intrinsic size; without that flag only a repaint is needed.
                    if (revalidateOnLoad) {
                        GenericBox.this.box.revalidate((short) 1);
                        GenericBox.this.box.validate();
                    } else {
                        GenericBox.this.box.repaint();
                    }
                } catch (Exception e) {
                    GenericBox.this.box.logException(e);
                } finally {
                    // The view root is validated even after a logged exception, so the whole view
                    // is brought up to date.
                    ViewRoot viewRoot = GenericBox.this.box.getViewRoot();
                    if (viewRoot != null) {
                        viewRoot.validate();
                    }
                }
            }
        }
    }
}
