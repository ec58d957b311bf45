package com.dallator.xml.core.view.css.border;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.util.CSSStyleDeclarationImplStatics;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.LengthProperty;
import com.dallator.xml.core.view.css.LineFragment;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.image.ImageWrapper;

import java.awt.Rectangle;

/**
 * A helper class that encapsulates the common background image features according to the 
 * CSS specification.
 * 
 *  */
public final class BackgroundImageData {
    
	private final BoxView boxView;

    private ImageWrapper backgroundImage;

    /**
     * Defaults remain in use until update() succeeds.
     */
    private short backgroundAttachment = 161;

    private short backgroundRepeat = 163;
 
    private LengthProperty backgroundPosX;

    private LengthProperty backgroundPosY;

    private short backgroundOrigin = 168;

    private LengthProperty backgroundSizeWidth;

    private LengthProperty backgroundSizeHeight;

    public BackgroundImageData(BoxView boxView) {
        this.boxView = boxView;
    }
    
    /**
     * Returns the BoxView that defines this image data.
     * @return The local box view.
     */
    public BoxView getBoxView() {
        return boxView;
    }

    public ImageWrapper getBackgroundImage() {
        return backgroundImage;
    }

    public short getBackgroundAttachment() {
        return backgroundAttachment;
    }

    public short getBackgroundRepeat() {
        return backgroundRepeat;
    }

    public LengthProperty getBackgroundPosX() {
        return backgroundPosX;
    }

    public LengthProperty getBackgroundPosY() {
        return backgroundPosY;
    }

    public short getBackgroundOrigin() {
        return backgroundOrigin;
    }

    public LengthProperty getBackgroundSizeWidth() {
        return backgroundSizeWidth;
    }

    public LengthProperty getBackgroundSizeHeight() {
        return backgroundSizeHeight;
    }
    
    /* -------------------- Update/Release Handling -------------------- */

    /**
     * Updates the local properties for the background image in so far
     * as they are intialized in the BoxView that this object represents.
     * @return <code>true</code> if a background image is available,
     *         <code>false</code> otherwise
     */
    public boolean update() {
        CSSValueImpl imageValue = (CSSValueImpl)
            boxView.getCSSValue("background-image");
        // Returns false, with no image loaded, for the 'none'-like value or when the value can
        // neither be loaded nor given as a function.
        if(imageValue.getNumericalStringValue()==1 || 
        		(!imageValue.isLoadableDestination() && imageValue.getFunctionValue()==null)
        ) {
            return false;
        }
        CSSValueImpl sizeValue = (CSSValueImpl)
            boxView.getCSSValue("background-size");
        CSSValueImpl sizeX = CSSStyleDeclarationImplStatics.VALUE_AUTO;
        CSSValueImpl sizeY = CSSStyleDeclarationImplStatics.VALUE_AUTO;
        // Two items give the width and height. A single plain value is used as the width, and the
        // height stays auto.
        if (sizeValue.getLength() >= 2) {
            sizeX = (CSSValueImpl) sizeValue.item(0);
            sizeY = (CSSValueImpl) sizeValue.item(1);
        } else if (sizeValue.getLength() == 0) {
            sizeX = sizeValue;
        }
        // A zero width or height means nothing can show, so no image is loaded.
        if (sizeX.isLengthOrPercentage()
         && sizeX.getFloatValue(
              sizeX.getPrimitiveType()
         ) == 0
        ) {
            return false;
        } else if (sizeY.isLengthOrPercentage()
                && sizeY.getFloatValue(
                   sizeY.getPrimitiveType()
                ) == 0
        ) {
            return false;
        }
        // Passes the old wrapper so the factory can update it instead of making a new one.
        backgroundImage = boxView.getViewRoot().getImageFactory()
            .updateImage(boxView, backgroundImage, imageValue, false, 1);
        if (backgroundImage == null) {
            return false;
        }
        backgroundAttachment = boxView.getCSSNumericalStringValue(
            "background-attachment");
        backgroundRepeat = boxView.getCSSNumericalStringValue(
            "background-repeat");
        ViewRoot viewRoot = boxView.getViewRoot();
        int defaultPixelSize = viewRoot.getCssPixelResolution();
        float pixPerEm = viewRoot.getPixelConversionFactor();
        CSSValueImpl positionValue = (CSSValueImpl)
            boxView.getCSSValue("background-position");
        // A two-part position sets each axis from its own part; any other value is applied to
        // both axes, so computeLayout always has position objects.
        if (positionValue.getLength() == 2) {
            if (backgroundPosX == null) {
                backgroundPosX = new LengthProperty();
                backgroundPosY = new LengthProperty();
            }
            backgroundPosX.setFromCSSValue(
                (CSSValueImpl) positionValue.item(0),
                defaultPixelSize, pixPerEm);
            backgroundPosY.setFromCSSValue(
                (CSSValueImpl) positionValue.item(1),
                defaultPixelSize, pixPerEm);
        } else {
            if (backgroundPosX == null) {
                backgroundPosX = new LengthProperty();
                backgroundPosY = new LengthProperty();
            }
            backgroundPosX.setFromCSSValue(positionValue,
                defaultPixelSize, pixPerEm);
            backgroundPosY.setFromCSSValue(positionValue,
                defaultPixelSize, pixPerEm);
        }
        backgroundOrigin = boxView.getCSSNumericalStringValue(
            "background-origin");
        boolean sizeXAuto = sizeX.isAutoBackgroundSize();
        boolean sizeYAuto = sizeY.isAutoBackgroundSize();
        // Both auto clears the size objects, so the factory falls back to the image's own size.
        if (sizeXAuto && sizeYAuto) {
            backgroundSizeWidth = null;
            backgroundSizeHeight = null;
        } else {
            if (backgroundSizeWidth == null) {
                backgroundSizeWidth = new LengthProperty();
                backgroundSizeHeight = new LengthProperty();
            }
            // Explicitly resets auto parts to the shared AUTO value before conversion.
            if (sizeXAuto) {
                sizeX = CSSStyleDeclarationImplStatics.VALUE_AUTO;
            }
            if (sizeYAuto) {
                sizeY = CSSStyleDeclarationImplStatics.VALUE_AUTO;
            }
            backgroundSizeWidth.setFromCSSValue(sizeX,
                defaultPixelSize, pixPerEm);
            backgroundSizeHeight.setFromCSSValue(sizeY,
                defaultPixelSize, pixPerEm);
        }
        return true;
    }

    /** Releases the background form the imageFactory and clears the properties. */
    public void release() {
        // unregister
        if (backgroundImage != null) {
            // Unregisters the image from the factory before dropping the reference.
            backgroundImage.unregister();
            backgroundImage = null;
        }
        // clean up
        backgroundPosX = null;
        backgroundPosY = null;
        backgroundSizeWidth = null;
        backgroundSizeHeight = null;
    }

    /* -------------------- Layout -------------------- */

    /** Executes a layout pass. */
    void computeLayout(
            LineFragment lineFragment) {
        if (backgroundImage == null) {
            return;
        }
        // computes the size of the image
        Rectangle origin = getOriginRectangle(lineFragment);
        int width = 0;
        int height = 0;
        // The size pair is either both null or both set, so checking only the width is enough.
        if (backgroundSizeWidth != null) {
            // has specified background size
            if ((!backgroundSizeWidth.isAuto()) && (!backgroundSizeHeight.isAuto())) {
                // : background-size: (absolute)
                //       width absolute
                //       height absolute
                width = backgroundSizeWidth.computeAbsolute(origin.width);
                height = backgroundSizeHeight.computeAbsolute(origin.height);
            } else if ((!backgroundSizeWidth.isAuto()) && (backgroundSizeHeight.isAuto())) {
                // background-size: (absolute, auto)
                //       width absolute
                //       height auto
                width = backgroundSizeWidth.computeAbsolute(origin.width);
                // Keeps the aspect ratio from the image's own size. Example: width 50 of a 100x40
                // image gives 50 * 0.4 = 20. It stores the result so the tile size no longer reads
                // as auto.
                height = Math.round(width 
                	* (backgroundImage.getCoreHeight() / (float)backgroundImage.getCoreWidth()));
                backgroundSizeHeight.setPixelValue(height);
            } else if ((backgroundSizeWidth.isAuto()) && (!backgroundSizeHeight.isAuto())) {
                height = backgroundSizeHeight.computeAbsolute(origin.height);
                width = Math.round(height 
                	* (backgroundImage.getCoreWidth() / (float)backgroundImage.getCoreHeight()));
                backgroundSizeWidth.setPixelValue(width);
            } else {
                // measure from intrinsics
                width = backgroundImage.getCoreWidth();
                height = backgroundImage.getCoreHeight();
            }
        } else {
            // measure from intrinsics
            width = backgroundImage.getCoreWidth();
            height = backgroundImage.getCoreHeight();
        }
        // compute initial position (needs final size data for that!)
        backgroundPosX.computeAbsolute(origin.width - width);
        // Positions use the free space left after the image size, which is why size is worked out
        // first. Example: origin 200 minus image 50 leaves 150, so 50% places it at 75.
        backgroundPosY.computeAbsolute(origin.height - height);
    }

    /**
     * Returns the <code>Rectangle</code> used as the origin for the
     * background-position layout.
     * @param lineFragment 
     * @return the rectangle for the origin
     */
    Rectangle getOriginRectangle(LineFragment lineFragment) {
        // Fixed attachment, or the default attachment on the canvas element, uses the page area in
        // paged media or the viewport on screen.
        if ((backgroundAttachment == 162)
         || (backgroundAttachment == 161 
            && boxView.isCanvasElement())
        ) {
            // fixed to the viewport
            ViewRoot viewRoot = boxView.getViewRoot();
            if(viewRoot.isPagedMedia()) {
            	 return boxView.getPageBox().getPageArea();
            } else {
            	return viewRoot.getViewport();            	
            }
        } else if (lineFragment!= null){
            // scroll with contents, origin is of type "padding, border, content"
            switch (backgroundOrigin) {
                case 167: // border box
                    return lineFragment.getBorderRectangle();
                case 169: // content box
                    return lineFragment.getContentRectangle();
                default:
                    return lineFragment.getPaddingRectangle();
            }        	
        } else {
            // no line fragment is available, so check the box view
            switch (backgroundOrigin) {
                case 167: // border box
                    return boxView.getBorderBounds();
                case 169: // content box
                    return boxView.getContentBounds();
                default:
                    return boxView.getPaddingBounds();
            }        	
        }
    }

}
