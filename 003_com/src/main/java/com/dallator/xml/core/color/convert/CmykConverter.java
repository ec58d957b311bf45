package com.dallator.xml.core.color.convert;

import com.dallator.xml.core.color.ColorSpaces2.ColorSpaceType;
import com.dallator.xml.core.color.SpotColor2;

import java.awt.color.ColorSpace;

/**
 * Converts into CMYK through the CMYK color space of the output settings (the given ICC profile,
 * or the built-in CMYK space): from sRGB with its fromRGB, from XYZ D50 with its fromCIEXYZ; every
 * other type goes through sRGB.
 */
public class CmykConverter extends ColorConverter {

  public CmykConverter() {
    targetSpace = ColorSpaceType.CMYK;
  }

  @Override
  public SpotColor2 convert(SpotColor2 color) {
    switch (color.getType()) {
      case CMYK -> {
        return color;
      }
      case SRGB -> {
        return create(cmykSpace().fromRGB(color.getComponents()), color.getAlpha());
      }
      case GRAY -> {
        // A gray is printed with black ink alone.
        return create(new float[] { 0, 0, 0, 1 - color.getComponents()[0] }, color.getAlpha());
      }
      case XYZ_D50 -> {
        return create(cmykSpace().fromCIEXYZ(color.getComponents()), color.getAlpha());
      }
      case LINEAR_SRGB, HSL, HWB, LAB, LCH, OKLAB, OKLCH, XYZ_D65 -> {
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

  private ColorSpace cmykSpace() {
    return colorManager.getSettings().getOptions().getColorSpace();
  }

  private SpotColor2 create(float[] components, float alpha) {
    return colorManager.getSettings().getColorFactory().createColor(ColorSpaceType.CMYK, components, alpha);
  }
}
