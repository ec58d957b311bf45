/*
 * Converts colors of any supported space to Oklab. Most spaces are first turned into XYZ D65 by
 * the registry and then handled here again, and Oklch goes back through the shared lch-to-lab
 * math. A spot color keeps its identity while its fallback color is converted. Alpha is carried
 * over unchanged.
 */
package com.dallator.xml.core.color.convert;

import com.dallator.xml.core.color.ColorSpaces2;
import com.dallator.xml.core.color.SpotColor2;

public class OklabConverter extends ColorConverter {
	public OklabConverter() {
		this.targetSpace = ColorSpaces2.ColorSpaceType.OKLAB;
	}

	@Override
	public SpotColor2 convert(SpotColor2 input) {
		switch (input.getType()) {
			case OKLAB:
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
				// Relies on the registry returning an XYZ D65 color, so the recursive call ends in
				// the XYZ_D65 case.
				return convert(colorManager.convertTo(input, ColorSpaces2.ColorSpaceType.XYZ_D65));
			case XYZ_D65:
				return fromXyzD65(input);
			case OKLCH:
				return fromOklch(input);
			case SPOT:
				return input.withFallback(convert(input.getFallback()));
			default:
				throw new IllegalArgumentException(conversionError(input));
		}
	}

	private SpotColor2 fromOklch(SpotColor2 input) {
		float[] components = ColorMath.lchToLab(input.getComponents());
		return colorManager.getSettings().getColorFactory()
				.createColor(ColorSpaces2.ColorSpaceType.OKLAB, components, input.getAlpha());
	}


	private SpotColor2 fromXyzD65(SpotColor2 lab) {
		// XYZ (D65) to LMS, cube root, then LMS to Oklab
		float[] xyz = lab.getComponents();

		float l = 0.8189330101f * xyz[0] + 0.3618667424f * xyz[1] - 0.1288597137f * xyz[2];
		float m = 0.0329845436f * xyz[0] + 0.9293118715f * xyz[1] + 0.0361456387f * xyz[2];
		float s = 0.0482003018f * xyz[0] + 0.2643662691f * xyz[1] + 0.6338517070f * xyz[2];

		// Negative LMS values are clamped to zero before the cube root, since Math.pow of a
		// negative base with a fractional exponent gives NaN.
		float l_ = (float) Math.pow((l >= 0 ? l : 0), (1.0 / 3.0));
		float m_ = (float) Math.pow((m >= 0 ? m : 0), (1.0 / 3.0));
		float s_ = (float) Math.pow((s >= 0 ? s : 0), (1.0 / 3.0));

		float[] oklab = new float[]{0.2104542553f * l_ + 0.7936177850f * m_ - 0.0040720468f * s_,
				1.9779984951f * l_ - 2.4285922050f * m_ + 0.4505937099f * s_,
				0.0259040371f * l_ + 0.7827717662f * m_ - 0.8086757660f * s_};

		return colorManager.getSettings().getColorFactory()
				.createColor(ColorSpaces2.ColorSpaceType.OKLAB, oklab, lab.getAlpha());
	}


}
