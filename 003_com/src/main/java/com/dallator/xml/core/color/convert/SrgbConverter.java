/*
 * Converts colors of any supported space to sRGB. Gray, HSL, HWB, CMYK and linear sRGB are handled
 * directly. Lab, lch, Oklab and XYZ D65 are first brought to XYZ D50 by the registry and then
 * converted here, and spot colors convert only their fallback. For CMYK and linear sRGB, the
 * configured rendering intent chooses between a direct RGB mapping and a path through CIE XYZ.
 */
package com.dallator.xml.core.color.convert;

import com.dallator.xml.core.color.ColorSpaces2;
import com.dallator.xml.core.color.SpotColor2;

import java.awt.color.ColorSpace;

public class SrgbConverter extends ColorConverter {

    public SrgbConverter() {
        this.targetSpace = ColorSpaces2.ColorSpaceType.SRGB;
    }

    @Override
    public SpotColor2 convert(SpotColor2 input) {
        switch (input.getType()) {
            case SRGB:
                return input;
            case CMYK:
                return fromCmyk(input);
            case GRAY:
                return fromGray(input);
            case HSL:
                return fromHsl(input);
            case HWB:
                return fromHwb(input);
            case LAB:
            case LCH:
            case OKLAB:
            case OKLCH:
            case XYZ_D65:
                // Relies on the registry returning XYZ D50, so the recursive call ends in the
                // XYZ_D50 case.
                return convert(colorManager.convertTo(input, ColorSpaces2.ColorSpaceType.XYZ_D50));
            case XYZ_D50:
                return fromXyzD50(input);
            case LINEAR_SRGB:
                return fromLinearSrgb(input);
            case SPOT:
                return input.withFallback(convert(input.getFallback()));
            default:
                throw new IllegalArgumentException(conversionError(input));
        }
    }

    private SpotColor2 fromXyzD50(SpotColor2 input) {
			float[] rgb = ColorSpaces2.SRGB.fromCIEXYZ(input.getComponents());
			return colorManager.getSettings().getColorFactory()
					.createColor(ColorSpaces2.ColorSpaceType.SRGB, rgb, input.getAlpha());
    }

    private SpotColor2 fromGray(SpotColor2 input) {
        float gray = input.getComponents()[0];
        float[] rgb = {gray, gray, gray};
        return colorManager.getSettings().getColorFactory()
                .createColor(ColorSpaces2.ColorSpaceType.SRGB, rgb, input.getAlpha());
    }

    private SpotColor2 fromCmyk(SpotColor2 input) {
			ColorSpace cmykSpace = colorManager.getSettings().getOptions().getColorSpace();
			float[] rgb;
            // A configured CMYK space other than the custom one, with a non-perceptive intent,
            // goes through XYZ D50 and the sRGB space; the custom space or the perceptive intent
            // uses the space's own toRGB.
            if (cmykSpace != ColorSpaces2.CUSTOM_SPACE && colorManager.getSettings().getOptions().getRenderingIntent() != ColorSpaces2.RenderingIntent.PERCEPTIVE) {
                float[] xyz = cmykSpace.toCIEXYZ(input.getComponents());
                SpotColor2 xyzColor = colorManager.getSettings().getColorFactory()
                        .createColor(ColorSpaces2.ColorSpaceType.XYZ_D50, xyz, input.getAlpha());
                return fromXyzD50(xyzColor);
            } else {
                rgb = cmykSpace.toRGB(input.getComponents());
                return colorManager.getSettings().getColorFactory()
                    .createColor(ColorSpaces2.ColorSpaceType.SRGB, rgb, input.getAlpha());
            }
    }

    private SpotColor2 fromLinearSrgb(SpotColor2 input) {
        ColorSpace linearRgb = ColorSpaces2.LINEAR_SRGB;
        float[] rgb;
        // Same choice as for CMYK: the perceptive intent maps straight to RGB, and other intents
        // go through CIE XYZ.
        if (colorManager.getSettings().getOptions().getRenderingIntent() == ColorSpaces2.RenderingIntent.PERCEPTIVE) {
			rgb = linearRgb.toRGB(input.getComponents());
        } else {
			float[] xyz = linearRgb.toCIEXYZ(input.getComponents());
			rgb = ColorSpaces2.SRGB.fromCIEXYZ(xyz);
        }
		return colorManager.getSettings().getColorFactory().createColor(ColorSpaces2.ColorSpaceType.SRGB, rgb, input.getAlpha());
    }

    /**
     * Hue is a fraction of a turn, and saturation and lightness lie in 0 to 1; values outside are
     * clamped, and hue wraps so -0.25 becomes 0.75. The clamping writes into the array returned by
     * getComponents.
     */
    private SpotColor2 fromHsl(SpotColor2 input) {
        float[] hsl = input.getComponents();
        if (hsl[1] < 0) {
            hsl[1] = 0;
        }
        if (hsl[1] > 1) {
            hsl[1] = 1;
        }
        if (hsl[2] < 0) {
            hsl[2] = 0;
        }
        if (hsl[2] > 1) {
            hsl[2] = 1;
        }
        hsl[0] = hsl[0] % 1.0f;
        if (hsl[0] < 0) {
            hsl[0] += 1.0f;
        }

        float temp2;
        // With lightness 0.5 and saturation 1, temp2 is 1 and temp1 is 0; hue 0 then gives red 1,
        // green 0, blue 0 through hueToRgb.
        if (hsl[2] < 0.5) {
            temp2 = hsl[2] * (1.0f + hsl[1]);
        } else {
            temp2 = hsl[2] + hsl[1] - hsl[1] * hsl[2];
        }
        float temp1 = 2 * hsl[2] - temp2;

        float[] rgb = new float[3];
        // Each channel samples the ramp at the hue shifted by a third of a turn, and Math.max
        // keeps it from going below zero.
        rgb[0] = Math.max(0, hueToRgb(temp1, temp2, hsl[0] + (1.0f / 3.0f)));
        rgb[1] = Math.max(0, hueToRgb(temp1, temp2, hsl[0]));
        rgb[2] = Math.max(0, hueToRgb(temp1, temp2, hsl[0] - (1.0f / 3.0f)));

        return colorManager.getSettings().getColorFactory()
                .createColor(ColorSpaces2.ColorSpaceType.SRGB, rgb, input.getAlpha());
    }

    /**
     * Maps one channel's shifted hue onto the ramp between temp1 and temp2, after wrapping it by
     * one turn. The ramp rises below 1/6, holds temp2 up to 1/2, falls up to 2/3, and stays at
     * temp1 after that.
     */
    private float hueToRgb(float temp1, float temp2, float hue) {
        float result = temp1;
        if (hue < 0) {
            hue = hue + 1.0f;
        }
        if (hue > 1) {
            hue = hue - 1.0f;
        }
        if (6.0f * hue < 1) {
            result = temp1 + (temp2 - temp1) * hue * 6.0f;
        } else if (2 * hue < 1) {
            result = temp2;
        } else if (3 * hue < 2) {
            result = temp1 + (temp2 - temp1) * ((2.0f / 3.0f) - hue) * 6.0f;
        }
        return result;
    }

    private SpotColor2 fromHwb(SpotColor2 input) {
        float[] hwb = input.getComponents();
        float[] rgb = new float[3];
        float tempFactor;

        // When whiteness and blackness together reach 1 the color is a gray of w/(w+b); w 0.6 and
        // b 0.6 give 0.5.
        if (hwb[1] + hwb[2] >= 1.0f) {
            tempFactor = hwb[1] / (hwb[1] + hwb[2]);
            return colorManager.getSettings().getColorFactory()
                    .createColor(ColorSpaces2.ColorSpaceType.SRGB, new float[]{tempFactor, tempFactor, tempFactor}, input.getAlpha());
        }

        // Otherwise the pure hue is built as HSL from the hue in degrees divided by 360, then
        // scaled by 1-w-b and lifted by w; hue 0 with w 0.2 and b 0.3 turns red 1,0,0 into
        // 0.7,0.2,0.2.
        tempFactor = 1 - hwb[1] - hwb[2];
        SpotColor2 pure = colorManager.getSettings().getColorFactory().createColor(ColorSpaces2.ColorSpaceType.HSL, new float[]{hwb[0] / 360.0f, 1.0f, 0.5f}, input.getAlpha());
        pure = fromHsl(pure);
        rgb = pure.getComponents();
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] *= tempFactor;
            rgb[i] += hwb[1];
        }

        return colorManager.getSettings().getColorFactory()
                .createColor(ColorSpaces2.ColorSpaceType.SRGB, rgb, input.getAlpha());
    }
}
