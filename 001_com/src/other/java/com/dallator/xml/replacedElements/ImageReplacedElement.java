package com.dallator.xml.replacedElements;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.util.image.Image;
import com.dallator.xml.core.util.ImageWrapper;
import com.dallator.xml.core.view.css.Formatter;
import com.dallator.xml.core.view.css.LengthProperty;
import com.dallator.xml.core.view.css.ReplacedElementObjectFormatter;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;

import org.w3c.dom.e.k;

/**
 * A replaced element for images.
 */
public class ImageReplacedElement extends AbstractReplacedElement
{
    /**
     * CSS property holding the image source, also read by InnerXHTMLReplacedElement.
     */
    public static final String SOURCE_PROPERTY = "-ro-source";
    public static final String RO_IMAGE_WIDTH_PROPERTY = "-ro-image-width";
    public static final String RO_IMAGE_HEIGHT_PROPERTY = "-ro-image-height";

    private ImageWrapper imageWrapper = null;
    private LengthProperty widthProperty;
    private LengthProperty heightProperty;

    /**
     * Unregisters the shared image wrapper before dropping it, so the wrapper no longer holds this
     * element.
     */
    public void release()
    {
        if (imageWrapper!=null)
            imageWrapper.unregister();
        imageWrapper = null;
        super.release();
    }

    private final ComputedCSSStyleDeclaration computedStyle()
    {
        return getReplacedElementView().getComputedStyle();
    }

    private static final CSSValueImpl propertyValue(ComputedCSSStyleDeclaration style, final String propertyName)
    {
        final PropertyInterface property = style.getPropertyDeclarationSimple(propertyName);
        return property != null ? property.getValue() : null;
    }

    /**
     * Loads the image on first call only, then rebuilds the width and height overrides. A value
     * that is not an absolute length clears the override, so the image's own size applies again.
     */
    public void updateStyle()
    {
        if (imageWrapper==null)
            loadImage();

        ComputedCSSStyleDeclaration style = computedStyle();
        ViewRoot viewRoot = ((ReplacedElementObjectFormatter)getReplacedElementView()).getBoxView().getViewRoot();
        final int cssPixelResolution = viewRoot.getCssPixelResolution();
        final float pixelConversionFactor = viewRoot.getPixelConversionFactor();

        CSSValueImpl imageWidthValue = propertyValue(style, RO_IMAGE_WIDTH_PROPERTY);
        if (imageWidthValue!=null && imageWidthValue.isAbsoluteLength()) {
            // Reuses the existing LengthProperty so a restyle does not allocate a new one.
            if (widthProperty==null)
                widthProperty = new LengthProperty();
            widthProperty.setFromCSSValue(imageWidthValue, cssPixelResolution, pixelConversionFactor);
        }
        else {
            widthProperty = null;
        }
        CSSValueImpl imageHeightValue = propertyValue(style, RO_IMAGE_HEIGHT_PROPERTY);
        if (imageHeightValue!=null && imageHeightValue.isAbsoluteLength()) {
            if (heightProperty==null)
                heightProperty = new LengthProperty();
            heightProperty.setFromCSSValue(imageHeightValue, cssPixelResolution, pixelConversionFactor);
        }
        else {
            heightProperty = null;
        }
    }

    /**
     * Order of precedence: -ro-image-height, then the image's CSS height, then the formatter width
     * converted to CSS pixels, then the superclass default. A negative value at any step means
     * "unknown" and passes to the next.
     */
    public int getIntrinsicHeight()
    {
        if (heightProperty!=null) {
            final int pixel = heightProperty.getPixel();
            if (pixel>=0)
                return pixel;
        }
        if (imageWrapper!=null) {
            int cssHeight = imageWrapper.getCssHeight();
            if (cssHeight>=0)
                return cssHeight;
        }
        // fall back to containing width
        Formatter replacedElementView = (Formatter)getReplacedElementView();
        // The height also falls back to the formatter's width, the same as getIntrinsicWidth.
        int width = replacedElementView.getWidth();
        if (width>0)
            return Math.round(replacedElementView.getView().getViewRoot().getCssPixel(width));
        // fall back to standard intrinsic size otherwise
        return super.getIntrinsicHeight();
    }

    public int getIntrinsicWidth()
    {
        if (widthProperty!=null) {
            final int pixel = widthProperty.getPixel();
            if (pixel>=0)
                return pixel;
        }
        if (imageWrapper!=null) {
            int cssWidth = imageWrapper.getCssWidth();
            if (cssWidth>=0)
                return cssWidth;
        }
        // fall back to containing width
        Formatter replacedElementView = (Formatter)getReplacedElementView();
        int width = replacedElementView.getWidth();
        if (width>0)
            return Math.round(replacedElementView.getView().getViewRoot().getCssPixel(width));
        // fall back to standard intrinsic size otherwise
        return super.getIntrinsicWidth();
    }

    public void paintContent(Graphics2D g2d)
    {
        // Draws only when both image dimensions are known (-1 means unknown) and the image is
        // valid. Otherwise the superclass placeholder is painted.
        if (imageWrapper!=null && imageWrapper.getCssWidth()!=-1 && imageWrapper.getCssHeight()!=-1 && imageWrapper.getImage().isValidImage()) {
            imageWrapper.getImage().draw(g2d, 0.0f, 0.0f, getIntrinsicWidth(), getIntrinsicHeight());
        }
        else {
            super.paintContent(g2d);
        }
    }

	public boolean supportsPreview()
	{
		return imageWrapper != null;
	}

    /**
     * Paints a preview rendering of the object in the given rectangle.<BR>
     * The advantage of a preview is that it does not need to look like the
     * real final rendering. It's e.g. much more desirable to get a functional
     * and fast preview of formulas instead of an exact visual rendering.
     * @param g2d Graphics to paint on.
     * @param x, y, width, height Rectangle in which to paint.
     */
    public void paintPreview(Graphics2D g2d, int x, int y, int width, int height, float alpha)
    {
    	if (imageWrapper != null)
    	{
    		Image image = imageWrapper.getImage();
    		if (image != null)
    		{
	    		// The previous composite is restored after drawing so the alpha does not leak into
	    		// later painting.
	    		Composite composite = g2d.getComposite();
	    		g2d.setComposite(
	    		    AlphaComposite.getInstance(
	    		        AlphaComposite.SRC_ATOP,
	    		        alpha
	    		    ));

	    		image.draw(g2d, x, y, width, height);
	    		
	    		g2d.setComposite(composite);
    		}
    	}
    }

	/**
	 * Returns the CSS value of the source of the image. For images this value can be overridden by
	 * descendants to return different values being processed in updateStyle().
	 */
    protected k getImageCSSSource()
    {
        return computedStyle().getPropertyCSSValueSimple(SOURCE_PROPERTY);
    }

    void loadImage()
    {
        // Passes the existing wrapper so the box view can update or replace it. The result may be
        // null if nothing loads.
        imageWrapper = ((ReplacedElementObjectFormatter)getReplacedElementView()).getBoxView().updateImage(imageWrapper, (CSSValueImpl)getImageCSSSource(), true, true);
    }
}
