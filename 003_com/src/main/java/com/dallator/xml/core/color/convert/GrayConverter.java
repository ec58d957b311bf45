package com.dallator.xml.core.color.convert;

import com.dallator.xml.core.color.ColorSpaces2.ColorSpaceType;
import com.dallator.xml.core.color.SpotColor2;

/**
 * Converts into gray: the luma of the sRGB components (so that a gray g, which sRGB reads as
 * (g, g, g), comes back unchanged); every other type goes through sRGB.
 */
public class GrayConverter extends ColorConverter {

  public GrayConverter() {
    targetSpace = ColorSpaceType.GRAY;
  }

  @Override
  public SpotColor2 convert(SpotColor2 color) {
    switch (color.getType()) {
      case GRAY -> {
        return color;
      }
      case SRGB -> {
        float[] c = color.getComponents();
        float gray = 0.2126f * c[0] + 0.7152f * c[1] + 0.0722f * c[2];
        return colorManager.getSettings().getColorFactory()
            .createColor(ColorSpaceType.GRAY, new float[] { gray }, color.getAlpha());
      }
      case CMYK, LINEAR_SRGB, HSL, HWB, LAB, LCH, OKLAB, OKLCH, XYZ_D50, XYZ_D65 -> {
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
