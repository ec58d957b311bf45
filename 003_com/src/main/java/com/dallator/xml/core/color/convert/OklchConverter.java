/*
 * Converts colors to Oklch by first bringing every other supported space to Oklab through the
 * registry, then turning lab into lch with the shared math; spot colors convert only their
 * fallback, and alpha is kept.
 */
package com.dallator.xml.core.color.convert;

import com.dallator.xml.core.color.ColorSpaces2;
import com.dallator.xml.core.color.SpotColor2;

public class OklchConverter extends ColorConverter {
	public OklchConverter() {
		this.targetSpace = ColorSpaces2.ColorSpaceType.OKLCH;
	}

	@Override
	public SpotColor2 convert(SpotColor2 input) {
		switch (input.getType()) {
			case OKLCH:
                return input;
			case CMYK:
			case HSL:
			case HWB:
			case GRAY:
			case LAB:
			case LCH:
			case LINEAR_SRGB:
			case SRGB:
			case XYZ_D50:
			case XYZ_D65:
				// Expects an Oklab result, so the recursive call ends in the OKLAB case.
				return convert(colorManager.convertTo(input, ColorSpaces2.ColorSpaceType.OKLAB));
			case OKLAB:
				return fromOklab(input);
			case SPOT:
				return input.withFallback(convert(input.getFallback()));
			default:
				throw new IllegalArgumentException(conversionError(input));
		}
	}

	private SpotColor2 fromOklab(SpotColor2 input) {
		float[] components = ColorMath.labToLch(input.getComponents());
		return colorManager.getSettings().getColorFactory()
				.createColor(ColorSpaces2.ColorSpaceType.OKLCH, components, input.getAlpha());
	}

}
