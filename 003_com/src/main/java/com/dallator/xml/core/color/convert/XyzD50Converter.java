/*
 * Converts colors to CIE XYZ relative to the D50 white. sRGB, linear sRGB and CMYK go through
 * ColorSpace.toCIEXYZ, Lab goes through ColorMath.labToXyz scaled by the white point, and XYZ D65
 * goes through a fixed 3x3 adaptation matrix. Other spaces are first moved to a space with a
 * direct path and then handled again: LCH to Lab, OKLab and OKLCH to XYZ D65, and gray, HSL and
 * HWB to sRGB. A spot color converts only its fallback.
 */
package com.dallator.xml.core.color.convert;

import com.dallator.xml.core.color.ColorSpaces2;
import com.dallator.xml.core.color.ColorSpaces2.ColorSpaceType;
import com.dallator.xml.core.color.SpotColor2;

import java.awt.color.ColorSpace;

public class XyzD50Converter extends ColorConverter {
  public XyzD50Converter() {
    targetSpace = ColorSpaceType.XYZ_D50;
  }

  @Override
  public SpotColor2 convert(SpotColor2 color) {
    switch (color.getType()) {
      case SRGB -> {
        return srgbToXyzD50(color);
      }
      case XYZ_D50 -> {
        return color;
      }
      case XYZ_D65 -> {
        return xyzD65ToXyzD50(color);
      }
      case LCH -> {
        color = colorManager.convertTo(color, ColorSpaceType.LAB);
        return convert(color);
      }
      case LINEAR_SRGB -> {
        return linearToXyzD50(color);
      }
      case OKLAB, OKLCH -> {
        color = colorManager.convertTo(color, ColorSpaceType.XYZ_D65);
        return convert(color);
      }
      case LAB -> {
        return labToXyzD50(color);
      }
      case GRAY, HSL, HWB -> {
        color = colorManager.convertTo(color, ColorSpaceType.SRGB);
        return convert(color);
      }
      case CMYK -> {
        return cmykToXyzD50(color);
      }
      case SPOT -> {
        return color.withFallback(convert(color.getFallback()));
      }
      default -> {
        throw new IllegalArgumentException(conversionError(color));
      }
    }
  }

  private SpotColor2 cmykToXyzD50(SpotColor2 color) {
    // The CMYK profile comes from the output options, so the same ink values give different XYZ
    // under a different profile.
    ColorSpace cmykProfile = colorManager.getSettings().getOptions().getColorSpace();
    float[] cs = cmykProfile.toCIEXYZ(color.getComponents());
    return colorManager.getSettings().getColorFactory().createColor(ColorSpaceType.XYZ_D50, cs, color.getAlpha());
  }

  private SpotColor2 srgbToXyzD50(SpotColor2 color) {
    float[] cs = ColorSpaces2.SRGB.toCIEXYZ(color.getComponents());
    return colorManager.getSettings().getColorFactory().createColor(ColorSpaceType.XYZ_D50, cs, color.getAlpha());
  }

  private SpotColor2 linearToXyzD50(SpotColor2 color) {
    float[] cs = ColorSpaces2.LINEAR_SRGB.toCIEXYZ(color.getComponents());
    return colorManager.getSettings().getColorFactory().createColor(ColorSpaceType.XYZ_D50, cs, color.getAlpha());
  }

  private SpotColor2 labToXyzD50(SpotColor2 color) {
    // labToXyz gives values relative to the reference white, and multiplying each axis by the D50
    // white point turns them into XYZ.
    float[] cs = ColorMath.labToXyz(color.getComponents());
    cs[0] *= ColorSpaces2.D50_WHITE_POINT[0];
    cs[1] *= ColorSpaces2.D50_WHITE_POINT[1];
    cs[2] *= ColorSpaces2.D50_WHITE_POINT[2];

    return colorManager.getSettings().getColorFactory().createColor(ColorSpaceType.XYZ_D50, cs, color.getAlpha());
  }

  private SpotColor2 xyzD65ToXyzD50(SpotColor2 color) {
    float[] c = color.getComponents();
    float[] cs = new float[3];

    // These are the rows of the D65-to-D50 matrix. The D65 white (0.95047, 1, 1.08883) maps to
    // about (0.9642, 1.0000, 0.8252), which matches D50_WHITE_POINT.
    float x = c[0] * 1.0478112f + c[1] * 0.0228866f + c[2] * -0.0501270f;
    float y = c[0] * 0.0295424f + c[1] * 0.9904844f + c[2] * -0.0170491f;
    float z = c[0] * -0.0092345f + c[1] * 0.0150436f + c[2] * 0.7521316f;

    cs[0] = x;
    cs[1] = y;
    cs[2] = z;
    return colorManager.getSettings().getColorFactory().createColor(ColorSpaceType.XYZ_D50, cs, color.getAlpha());
  }
}
