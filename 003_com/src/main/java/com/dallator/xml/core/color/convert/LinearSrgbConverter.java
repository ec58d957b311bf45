/*
 * Converts colors to linear-light sRGB. sRGB and XYZ D50 values are converted with Java's built-in
 * linear RGB space. Every other space is first turned into XYZ D50 through the registry and then
 * converted again. A spot color keeps itself while its fallback is converted.
 */
package com.dallator.xml.core.color.convert;

import com.dallator.xml.core.color.ColorSpaces2;
import com.dallator.xml.core.color.ColorSpaces2.ColorSpaceType;
import com.dallator.xml.core.color.ColorSpaces2.RenderingIntent;
import com.dallator.xml.core.color.SpotColor2;

import java.awt.color.ColorSpace;

public class LinearSrgbConverter extends ColorConverter {

  public LinearSrgbConverter() {
    targetSpace = ColorSpaceType.LINEAR_SRGB;
  }

  @Override
  public SpotColor2 convert(SpotColor2 color) {
    switch (color.getType()) {
      case SRGB -> {
        return srgbToLinear(color);
      }
      case XYZ_D50 -> {
        return xyzD50ToLinear(color);
      }
      case LINEAR_SRGB -> {
        return color;
      }
      case XYZ_D65, LAB, LCH, HSL, HWB, CMYK, GRAY, OKLAB, OKLCH -> {
        color = colorManager.convertTo(color, ColorSpaceType.XYZ_D50);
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

  private SpotColor2 srgbToLinear(SpotColor2 color) {
    ColorSpace lcs = ColorSpaces2.LINEAR_SRGB;
    float[] cs;

    // The rendering intent from the output options chooses the path: PERCEPTIVE uses fromRGB, and
    // any other intent goes from sRGB to CIE XYZ and then into linear sRGB.
    if (colorManager.getSettings().getOptions().getRenderingIntent() == RenderingIntent.PERCEPTIVE) {
      cs = lcs.fromRGB(color.getComponents());
    } else {
      cs = lcs.fromCIEXYZ(ColorSpaces2.SRGB.toCIEXYZ(color.getComponents()));
    }

    return colorManager.getSettings().getColorFactory().createColor(ColorSpaceType.LINEAR_SRGB, cs, color.getAlpha());
  }

  private SpotColor2 xyzD50ToLinear(SpotColor2 color) {
    // Java's CIEXYZ connection space is D50-based, so D50 values feed fromCIEXYZ without any
    // adaptation.
    float[] cs = ColorSpaces2.LINEAR_SRGB.fromCIEXYZ(color.getComponents());
    return colorManager.getSettings().getColorFactory().createColor(ColorSpaceType.LINEAR_SRGB, cs, color.getAlpha());
  }
}
