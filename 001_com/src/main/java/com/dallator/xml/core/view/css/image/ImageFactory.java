package com.dallator.xml.core.view.css.image;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.FunctionImpl;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.gradients.GradientDescriptor;
import com.dallator.xml.core.view.css.gradients.LinearGradientDescriptor;
import com.dallator.xml.core.view.css.gradients.LinearGradientParser;
import com.dallator.xml.core.view.css.gradients.RadialGradientDescriptor;
import com.dallator.xml.core.view.css.gradients.RadialGradientParser;

import java.net.MalformedURLException;

/**
 * The <code>ImageFactory</code> is for creating Image wrappers and gradients
 * from CSS property values.
 * 
 * @see ImageWrapper
 * 
 */
public class ImageFactory {

	/** The <code>ViewRoot</code> of the current GUI level. */
	private final ViewRoot viewRoot;

	/**
	 * Constructs an image factory.
	 * 
	 * @param viewRoot
	 *            The <code>ViewRoot</code> of the current GUI level.
	 */
	public ImageFactory(ViewRoot viewRoot) {
		this.viewRoot = viewRoot;
	}

	/**
	 * <code>updateImage</code> takes a CSS image value and loads it into an
	 * <code>ImageWrapper</code> and returns it.
	 * 
	 * @param box
	 *            The <code>BoxView</code> for which the {@link Image} to be
	 *            loaded is.
	 * @param previousImg
	 *            The previous <code>ImageWrapper</code> for this
	 *            <code>BoxView</code>, if any.
	 * @param imgValue
	 *            The CSS value representing the image. If the
	 *            value does not represent an {@link Image},
	 *            <code>null</code> is returned.
	 * @param isBlockingImages
	 *            Whether images should be blocking.
	 * 
	 * @param imageInstance
	 *            the image instance index passed to a new wrapper.
	 * @return The loaded <code>ImageWrapper</code>, or
	 *         <code>null</code> if the URL is malformed or the given
	 *         value does not represent an image.
	 */
	public ImageWrapper updateImage(BoxView box, ImageWrapper previousImg,
			CSSValueImpl imgValue, boolean isBlockingImages, int imageInstance) {
		// Only URL-like values and function values are loaded; everything else clears the previous
		// image.
		if (imgValue.isLoadableDestination()
				|| imgValue.getFunctionValue() != null) {
			try {
				// An existing wrapper is reused after unregistering it, keeping its instance
				// index; a new one gets imageInstance.
				if (previousImg == null) {
					previousImg = new ImageWrapper(box, imageInstance);
				} else {
					// Need to unregister the image before reloading it.

					previousImg.unregister();
				}
				previousImg.load(imgValue, isBlockingImages);
				// A wrapper that ends up with no image is reported as null, not returned empty.
				if (previousImg.getImage() == null) {
					previousImg = null;
				}
				return previousImg;
			} catch (MalformedURLException ex) {
				viewRoot.getLog().resourceWarning(
						"Image URL %%url%% is invalid", imgValue.toString(), ex);
			}

		}
		if (previousImg != null) {
			previousImg.unregister();
		}
		return null;
	}

	public GradientDescriptor createGradient(BoxView box,
			CSSValueImpl imgValue) {

		if(imgValue != null) {
			FunctionImpl imgFunctionValue = imgValue.getFunctionValue();
			
			//is a function value
			if(imgFunctionValue != null) {
				//if is a function and has values
				if(imgFunctionValue.getLength() > 0) {
					// Function names are matched case-insensitively; any other function yields no
					// gradient.
					String functionName = imgFunctionValue.getFunctionName();
					
					//it should be a gradient function
					if(functionName != null) {
						//check for linear
						if("-ro-linear-gradient".equalsIgnoreCase(functionName)) {
							return createLinearGradient(box, imgFunctionValue, false);
						} else if("-ro-radial-gradient".equalsIgnoreCase(functionName)) {
							return createRadialGradient(box, imgFunctionValue, false);
						} else if("-ro-repeating-linear-gradient".equalsIgnoreCase(functionName)) {
							return createLinearGradient(box, imgFunctionValue, true);
						} else if("-ro-repeating-radial-gradient".equalsIgnoreCase(functionName)) {
							return createRadialGradient(box, imgFunctionValue, true);
						}
					}
				}
			}
		}
		
		return null;
	}
	
	private LinearGradientDescriptor createLinearGradient(BoxView box, FunctionImpl function, boolean repeat) {
		CSSValueImpl[] gradientParameters = this.toValueArray(function);
		if(gradientParameters != null) {
			LinearGradientDescriptor gradient = new LinearGradientDescriptor();
			gradient.setRepeat(repeat);
			
			LinearGradientParser parser = new LinearGradientParser(gradientParameters, box, gradient);
			// A parser result of 0 or less means nothing was consumed, so the gradient is
			// rejected.
			if(parser.parseLinearGradient(0) > 0) {
				return gradient;
			}
		}
		return null;
	}
	
	private RadialGradientDescriptor createRadialGradient(BoxView box, FunctionImpl function, boolean repeat) {
		CSSValueImpl[] gradientParameters = this.toValueArray(function);
		if(gradientParameters != null) {
			RadialGradientDescriptor gradient = new RadialGradientDescriptor();
			gradient.setRepeat(repeat);
			
			RadialGradientParser parser = new RadialGradientParser(gradientParameters, box, gradient);
			if(parser.parseRadialGradient(0) > 0) {
				return gradient;
			}
		}
		return null;
	}
	
	/**
	 * Returns null for a missing or empty function, so gradient creation stops early.
	 */
	private CSSValueImpl[] toValueArray(FunctionImpl function) {
		if(function != null) {
			int length = function.getLength();
			if(length > 0) {
				CSSValueImpl[] values = new CSSValueImpl[length];
				for(int iValue = 0; iValue < length; iValue++) {
					values[iValue] = (CSSValueImpl) function.item(iValue);
				}
				
				return values;
			}
		}
		return null;
	}

	
}
