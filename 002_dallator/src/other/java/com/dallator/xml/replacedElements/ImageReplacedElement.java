/*
 * Replaced element for images. updateStyle loads the image once through the view root's image
 * factory and stores the -ro-image-width and -ro-image-height lengths in the explicit size fields.
 * The media size getters report the loaded image's pixel size. Painting draws that image, or
 * defers to the parent when nothing usable was loaded. Generated CSS content supplies the source
 * in place of the element's own. release disposes the image before the parent's release runs.
 */
package com.dallator.xml.replacedElements;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.StringUtil;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.CssLength;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.raster.GenericBox;
import com.dallator.xml.core.view.css.raster.LoadedImage;
import com.dallator.xml.core.view.css.raster.RasterizationHints;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;

public class ImageReplacedElement extends MediaReplacedElement {

    //-----------------------------------------------------------------------------------------
    // Constants:

    public static final String RO_IMAGE_WIDTH_PROPERTY = "-ro-image-width";
    public static final String RO_IMAGE_HEIGHT_PROPERTY = "-ro-image-height";

    //-----------------------------------------------------------------------------------------
    // Members:

    protected GenericBox imageResource;

    //-----------------------------------------------------------------------------------------
    // Overridden methods:

    @Override
    public void release() {
        if (imageResource != null) {
            imageResource.dispose();
            imageResource = null;
        }
        super.release();
    }

    @Override
    public void updateStyle() {
        super.updateStyle();

        // The image is loaded only on the first style update; later updates keep the same resource
        // until release clears it.
        if (imageResource == null) {
            imageResource = createImageResource();
        }

        ViewRoot viewRoot = getViewRoot();
        final int resolution = viewRoot.getCssPixelResolution();
        final float pixelConversionFactor = viewRoot.getPixelConversionFactor();

        // Handle intrinsic width
        CSSValueImpl cssValue = getCssValue(RO_IMAGE_WIDTH_PROPERTY);
        // Only absolute lengths are accepted. Any other value, or no value, clears the explicit
        // size field.
        if (cssValue != null && cssValue.isAbsoluteLength()) {
            // An existing CssLength is reused and overwritten rather than replaced.
            if (explicitWidthProperty == null) {
                explicitWidthProperty = new CssLength();
            }
            explicitWidthProperty.set(cssValue, resolution, pixelConversionFactor);
        } else {
            explicitWidthProperty = null;
        }

        // Handle intrinsic height
        cssValue = getCssValue(RO_IMAGE_HEIGHT_PROPERTY);
        if (cssValue != null && cssValue.isAbsoluteLength()) {
            if (explicitHeightProperty == null) {
                explicitHeightProperty = new CssLength();
            }
            explicitHeightProperty.set(cssValue, resolution, pixelConversionFactor);
        } else {
            explicitHeightProperty = null;
        }
    }

    @Override
    protected CSSValueImpl getSourceValue() {
        BoxView boxView = getBoxView();
        if (boxView.isGeneratedContent()) { // handle CSS content
            return boxView.getCSSContent();
        } else {
            return super.getSourceValue();
        }
    }

    protected GenericBox createImageResource() {
        BoxView boxView = getBoxView();
        CSSValueImpl value = getSourceValue();
        // A missing or empty source gives null, which leaves hasResource false and hands painting
        // to the parent.
        if (value != null && !StringUtil.isEmpty((CharSequence) value.getStringValue())) {
            return boxView.getViewRoot().getImageFactory().loadImage(boxView, imageResource, value, true, 5);
        } else {
            return null;
        }
    }

    @Override
    protected int getDefaultWidth() {
        // -1 means no default width, so only the image or CSS can size this element.
        return -1;
    }

    @Override
    protected int getSourceSize() {
        return -1;
    }

    @Override
    protected int getMediaWidth() {
        // Before loading, or after a failed load, the media size is reported as -1.
        if (imageResource != null) {
            return imageResource.getWidth();
        } else {
            return -1;
        }
    }

    @Override
    protected int getMediaHeight() {
        if (imageResource != null) {
            return imageResource.getHeight();
        } else {
            return -1;
        }
    }

    @Override
    public void paintContent(final Graphics2D graphics2D) {
        if (hasResource()) {
            paintImage(graphics2D);
        } else {
            super.paintContent(graphics2D);
        }
    }

    protected boolean hasResource() {
        // A loaded image with zero width or height counts as absent.
        return imageResource != null && imageResource.getWidth() > 0 && imageResource.getHeight() > 0;
    }

    protected void paintImage(final Graphics2D graphics2D) {
        // The image is stretched to the intrinsic size at the origin of the content area.
        RasterizationHints.paintWithHints(imageResource.getImage(), getBoxView(), graphics2D, 0, 0, getIntrinsicWidth(), getIntrinsicHeight());
    }

    @Override
    public boolean supportsPreview() {
        return imageResource != null;
    }

    @Override
    public void paintPreview(Graphics2D g2d, int x, int y, int width, int height, float alpha) {
        if (imageResource != null) {
            LoadedImage preview = imageResource.getImage();
            if (preview != null) {
                Composite oldComposite = g2d.getComposite();
                // SRC_ATOP with the given alpha blends the preview over existing pixels; the
                // previous composite is restored afterwards so later painting is unaffected.
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, alpha));
                RasterizationHints.paintWithHints(preview, getBoxView(), g2d, x, y, width, height);
                g2d.setComposite(oldComposite);
            }

        }
    }


    /**
     * Returns null when no image resource exists; the resource itself may also return null.
     */
    public LoadedImage getImage() {
        if (imageResource != null) {
            return imageResource.getImage();
        }
        return null;
    }
}
