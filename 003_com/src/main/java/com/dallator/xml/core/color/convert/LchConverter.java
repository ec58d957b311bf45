package com.dallator.xml.core.color.convert;

import com.dallator.xml.core.color.ColorSpaces2.ColorSpaceType;
import com.dallator.xml.core.color.SpotColor2;

/**
 * Converts into CIE LCH, the polar form of Lab: every other type is first brought to Lab.
 */
public class LchConverter extends ColorConverter {

  public LchConverter() {
    targetSpace = ColorSpaceType.LCH;
  }

  @Override
  public SpotColor2 convert(SpotColor2 color) {
    switch (color.getType()) {
      case LCH -> {
        return color;
      }
      case LAB -> {
        return colorManager.getSettings().getColorFactory()
            .createColor(ColorSpaceType.LCH, ColorMath.labToLch(color.getComponents()), color.getAlpha());
      }
      case SRGB, LINEAR_SRGB, CMYK, GRAY, HSL, HWB, XYZ_D50, XYZ_D65, OKLAB, OKLCH -> {
        return convert(colorManager.convertTo(color, ColorSpaceType.LAB));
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
