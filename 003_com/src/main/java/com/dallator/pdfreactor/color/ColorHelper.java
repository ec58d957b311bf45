package com.dallator.pdfreactor.color;

import com.dallator.lowagie.text.Image;
import com.dallator.lowagie.text.ImgCCITT;
import com.dallator.pdfreactor.annotation.conformance.PdfConformance;
import com.dallator.xml.core.view.layout.ViewRoot;

/**
 * Asks the color context of a view root for the conformance of the PDF and what it means for
 * images.
 */
public final class ColorHelper {

	private ColorHelper() {
	}

	/**
	 * The conformance carried by the color context of a PDF conversion, or null for any other
	 * context.
	 */
	public static PdfConformance getConformance(ViewRoot context) {
		return context != null && context.getColorContext() instanceof ColorConversionContext
				? ((ColorSettings) context.getColorContext().getOptions()).getColorSpace2() : null;
	}

	/**
	 * Whether the conformance restricts images to the default rendering intent (PDF/A, PDF/X):
	 * no interpolation, alpha only as a 1-bit mask.
	 */
	public static boolean isColorSpaceEnabled(PdfConformance conformance) {
		return conformance != null && conformance.requiresDefaultIntent();
	}

	public static boolean isViewColorSpaceEnabled(ViewRoot context) {
		return isColorSpaceEnabled(getConformance(context));
	}

	/**
	 * Whether the image has a soft mask (not a 1-bit or CCITT stencil) that the conformance does
	 * not allow.
	 */
	public static boolean isImageMaskApplicable(Image image, PdfConformance conformance) {
		return conformance != null && conformance.forbidsTransparency() && image != null
				&& image.getImageMask() != null && image.getImageMask().getBpc() != 1
				&& !(image.getImageMask() instanceof ImgCCITT);
	}

	public static boolean isImageMaskApplicableFor(Image image, ViewRoot context) {
		return isImageMaskApplicable(image, getConformance(context));
	}
}
