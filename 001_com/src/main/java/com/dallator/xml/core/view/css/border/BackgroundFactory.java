package com.dallator.xml.core.view.css.border;

import com.dallator.util.awt.Painter;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.LengthProperty;
import com.dallator.xml.core.view.css.LineFragment;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.image.ImageWrapper;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

/**
 * A factory class that provides methods for converting CSS property information into Paintable objects.
 * Because of the fact that BackgroundImages are provided relative to either an (abstract) box (defined in CSS regions)
 * and an LineFragment used for inline elements, the BackgroundFactory class provides a single API that can
 * accept either and use them. <p>
 * 
 *  */
public final class BackgroundFactory {

	AffineTransform transform;
	double offsetX;
	double offsetY;
	
	private final ArrayList<BackgroundElement> elements;
	
	/**
	 * Default constructor.
	 */
	public BackgroundFactory() {
		elements = new ArrayList<BackgroundElement>();
	}
	
	public void setTransform(AffineTransform transform) {
		this.transform = transform;
	}
	
	public AffineTransform getTransform() {
		return transform;
	}
	
	/**
	 * Creates a new background, which is a paintable object that can be added registered with any 
	 * paintable container to be rendered. The background factory pulls information from the BoxView
	 * and uses this information to create the correct style of background.  The LineFragment
	 * provides a reference to the coordinate used for the inline-level elements. If a these graphics
	 * elements are drawn during line-painting procedures, these parameters must be specified, otherwise
	 * they can be set to code <code>null</code>
	 * 
	 * @param boxView
	 * @param color
	 * @param border
	 * @param imageView
	 * @param lineFragment
	 * @return a combined background instance
	 */
    public Background create (
    	BoxView boxView, 
    	Color color,
    	Border border, 
    	BoxView imageView,
    	LineFragment lineFragment
    ) {
    	// The list is reused between calls, so this method is not safe to call from several
    	// threads at once.
    	elements.clear();
    	Shape clipShape = getClipShape(boxView, border);
    	if(clipShape!=null) {
	    	// Invisible colors add no fill element, so a box with only a transparent color gets no
	    	// Background.
	    	if(Painter.isVisibleColor(color)) {
	    		elements.add(new BackgroundElement(clipShape, color));	    		
	    	}
	    	if(imageView!=null) {
	    		BackgroundImageData imageData = imageView.getBackgroundImageData();
	    		ImageWrapper imageWrapper = imageData.getBackgroundImage(); 
	    		if(imageWrapper!=null) {
	    			// Must run before positions and sizes are read; it resolves the position and
	    			// any auto size against the origin rectangle.
	    			imageData.computeLayout(lineFragment);
	    			short repeat = imageData.getBackgroundRepeat();
	    			LengthProperty propertyX = imageData.getBackgroundPosX();
	    			LengthProperty propertyY = imageData.getBackgroundPosY();
	    			LengthProperty widthProperty = imageData.getBackgroundSizeWidth();
	    			LengthProperty heightProperty = imageData.getBackgroundSizeHeight();
	    			Rectangle originRect = imageData.getOriginRectangle(lineFragment);
	    			// 163 repeats in both directions, 164 horizontally only, 165 vertically only
	    			boolean repeatX = (repeat == 163) || (repeat == 164);
					boolean repeatY = (repeat == 163) || (repeat == 165);
					// Converts the CSS position to absolute coordinates by adding the origin
					// rectangle's corner.
					float positionX = originRect.x + propertyX.getPixel();
					float positionY = originRect.y + propertyY.getPixel();
					// An explicit background-size wins; otherwise the tile uses the image's own
					// size.
					int tileWidth = (widthProperty != null) 
				      	? widthProperty.pixel
				      	: imageWrapper.getCoreWidth();
					int tileHeight = (heightProperty != null) 
				        	? heightProperty.pixel
				        	: imageWrapper.getCoreHeight();
								
					elements.add(
						new BackgroundElement(
							clipShape, 
							imageWrapper,
							repeatX,
							repeatY,
							positionX,
							positionY,
							tileWidth,
							tileHeight
						)
					);	    				    				    				  
	    		}	    			    		
	    	}
	    	// Returns null, not an empty Background, when nothing will be painted.
	    	if(elements.size()>0) {
	    		return new Background(elements, border);	    		
	    	}
    	}
    	return null;
    }
    
    /**
     * Returns the correct clip path (Shape instance) for the clip properties of this BoxView
     * @param boxView 
     * @param border 
     * @return the clip path for this shape
     */
    private  Shape getClipShape(BoxView boxView, Border border) {
        if(boxView!=null) {
            // Canvas and page boxes clip to the whole canvas or bleed area, whatever the
            // background-clip value.
            if(boxView.isCanvasElement()) {
                return boxView.getViewRoot().getCanvasRectangle();
            } else if(boxView.isPageBox()) {
                return ((PageBox)boxView).getBleedRectangle();
            }
        }
        if(border!=null) {
            switch (getBackgroundClip(boxView)) {
                case 168: // padding box
                	return border.getPaddingShape();
                case 169: // content box
                    return border.getContentShape();
                default:
                	// By default clips to the border box, but uses the padding box when the border
                	// is fully opaque, since the border covers that region anyway.
                	return border.isOpaque()?
                		border.getPaddingShape():
                		border.getBorderShape();
            }
        }
        return null;
    }
    
    private short getBackgroundClip(BoxView boxView) {
    	if(boxView!=null) {
    		return boxView.getBackgroundClip();
    	} else {
    		// Without a box view, falls back to the border-box code.
    		return 167; // border box
    	}
    }


}
