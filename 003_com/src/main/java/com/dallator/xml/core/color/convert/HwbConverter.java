package com.dallator.xml.core.color.convert;

import com.dallator.xml.core.color.ColorSpaces2.ColorSpaceType;
import com.dallator.xml.core.color.SpotColor2;

/**
 * Converts into HWB: hue in degrees, whiteness and blackness from 0 to 1; every type other than
 * sRGB is first brought to sRGB.
 */
public class HwbConverter extends ColorConverter {

  public HwbConverter() {
    targetSpace = ColorSpaceType.HWB;
  }

  @Override
  public SpotColor2 convert(SpotColor2 color) {
    switch (color.getType()) {
      case HWB -> {
        return color;
      }
      case SRGB -> {
        float[] c = color.getComponents();
        float max = Math.max(Math.max(c[0], c[1]), c[2]);
        float min = Math.min(Math.min(c[0], c[1]), c[2]);
        float[] hwb = new float[] { ColorMath.hue(c), min, 1 - max };
        return colorManager.getSettings().getColorFactory().createColor(ColorSpaceType.HWB, hwb, color.getAlpha());
      }
      case CMYK, LINEAR_SRGB, HSL, GRAY, LAB, LCH, OKLAB, OKLCH, XYZ_D50, XYZ_D65 -> {
        return convert(colorManager.convertTo(color, ColorSpaceType.SRGB));
      }
      case SPOT -> {
        return color.withFallback(convert(color.getFallback()));
      }
      default -> {
        throw new IllegalArgumentException(conversionError(color));
      }
    }
  }
}
