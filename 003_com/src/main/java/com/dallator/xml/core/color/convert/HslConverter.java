/*
 * Converts colors to HSL. sRGB is computed directly, and every other space is first turned into
 * sRGB through the registry and then handled again. A spot color keeps itself while its fallback
 * is converted.
 */
package com.dallator.xml.core.color.convert;

import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.color.ColorSpaces2.ColorSpaceType;
import com.dallator.xml.core.color.SpotColor2;

public class HslConverter extends ColorConverter {

  public HslConverter() {
    targetSpace = ColorSpaceType.HSL;
  }

  @Override
  public SpotColor2 convert(SpotColor2 color) {
    switch (color.getType()) {
      case SRGB -> {
        return srgbToHsl(color);
      }
      case HSL -> {
        return color;
      }
      case CMYK, LAB, LCH, OKLAB, OKLCH, GRAY, XYZ_D65, XYZ_D50, LINEAR_SRGB, HWB -> {
        color = colorManager.convertTo(color, ColorSpaceType.SRGB);
        return convert(color);
      }
      case SPOT -> {
        return color.withFallback(convert(color.getFallback()));
      }
      default -> {
        throw new IllegalArgumentException(conversionError(color));
      }
    }
  }

  /**
   * Lightness is the mean of the largest and smallest channel, and saturation is the distance from
   * max to lightness over the distance from lightness to the nearer of 0 and 1. For (1, 0.5, 0),
   * max 1 and min 0 give lightness 0.5 and saturation 0.5 / 0.5 = 1.
   */
  private SpotColor2 srgbToHsl(SpotColor2 color) {
    float[] c = color.getComponents();
    float max = Math.max(Math.max(c[0], c[1]), c[2]);
    float min = Math.min(Math.min(c[0], c[1]), c[2]);
    float chroma = max - min;
    float luma = (max + min) / 2;
    float sat = 0;
    float hue = ColorMath.hue(c);

    // Grays, and lightness of 0 or 1, keep saturation 0, which also avoids dividing by zero.
    if (!(FloatTolerance.isEqual(chroma, 0) || FloatTolerance.isEqual(luma, 0) || FloatTolerance.isEqual(luma, 1))) {
      sat = (max - luma) / Math.min(luma, 1 - luma);
    }

    // Saturation turns negative only when lightness lies outside 0 to 1, as for out-of-gamut
    // input. It is made positive and the hue is turned half way round; the single wrap below
    // brings, e.g., 270 + 180 = 450 back to 90.
    if (sat < 0) {
      hue += 180;
      sat = Math.abs(sat);
    }

    if (hue >= 360.0f) {
      hue -= 360.0f;
    }

    float[] cs = new float[]{hue, sat, luma};
    return colorManager.getSettings().getColorFactory().createColor(ColorSpaceType.HSL, cs, color.getAlpha());
  }
}
