package com.dallator.pdfreactor.color;

import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.annotation.conformance.PdfConformance;
import com.dallator.xml.core.color.ColorSpaces2.ColorSpaceType;
import com.dallator.xml.core.color.ColorSpaces2.RenderingIntent;
import com.dallator.xml.core.color.OutputColorConfig;

import java.awt.color.ICC_Profile;

/**
 * The output color settings of a PDF conversion together with the conformance they serve.
 */
public class ColorSettings extends OutputColorConfig {

	private final PdfConformance conformance;

	/**
	 * The defaults of {@link OutputColorConfig} for a plain PDF.
	 */
	ColorSettings() {
		conformance = PdfConformance.NONE;
	}

	/**
	 * @param outputSpace the output color space (sRGB or CMYK)
	 * @param outputSpaceOnly whether the conformance allows device colors of the output space only,
	 *            so that every color is converted into it
	 * @param cmykProfile the CMYK profile of the conversion, or null
	 * @param convertColors whether colors are converted to the output space
	 * @param conformance the conformance of the document, or null
	 * @param intent the conversion intent, or null for perceptual conversion
	 */
	public ColorSettings(ColorSpaceType outputSpace, boolean outputSpaceOnly, ICC_Profile cmykProfile,
			boolean convertColors, PdfConformance conformance, Configuration.ColorConversionIntent intent) {
		super(outputSpace, convertColors, cmykProfile, outputSpaceOnly,
				intent == null ? null : RenderingIntent.valueOf(intent.name()));
		this.conformance = conformance;
	}

	/**
	 * The conformance of the document, or null.
	 */
	public PdfConformance getColorSpace2() {
		return conformance;
	}
}
