package com.dallator.xml.core.color.convert;

import com.dallator.xml.core.color.ColorSpaces2.ColorSpaceType;
import com.dallator.xml.core.color.SpotColor2;

/**
 * Converts into XYZ relative to D65: from XYZ D50 by chromatic adaptation, from Oklab by its
 * inverse transform; every other type goes through XYZ D50 (Oklch through Oklab).
 */
public class XyzConverter extends ColorConverter {

  public XyzConverter() {
    targetSpace = ColorSpaceType.XYZ_D65;
  }

  @Override
  public SpotColor2 convert(SpotColor2 color) {
    switch (color.getType()) {
      case XYZ_D65 -> {
        return color;
      }
      case XYZ_D50 -> {
        return fromXyzD50(color);
      }
      case OKLAB -> {
        return fromOklab(color);
      }
      case OKLCH -> {
        return convert(colorManager.convertTo(color, ColorSpaceType.OKLAB));
      }
      case SRGB, LINEAR_SRGB, CMYK, GRAY, HSL, HWB, LAB, LCH -> {
        return convert(colorManager.convertTo(color, ColorSpaceType.XYZ_D50));
      }
      case SPOT -> {
        return color.withFallback(convert(color.getFallback()));
      }
      default -> {
        throw new IllegalArgumentException(conversionError(color));
      }
    }
  }

  private SpotColor2 fromXyzD50(SpotColor2 color) {
    // Bradford adaptation from D50 to D65, the inverse of the matrix in XyzD50Converter.
    float[] c = color.getComponents();
    float x = c[0] * 0.9555766f + c[1] * -0.0230393f + c[2] * 0.0631636f;
    float y = c[0] * -0.0282895f + c[1] * 1.0099416f + c[2] * 0.0210077f;
    float z = c[0] * 0.0122982f + c[1] * -0.0204830f + c[2] * 1.3299098f;
    return create(new float[] { x, y, z }, color.getAlpha());
  }

  private SpotColor2 fromOklab(SpotColor2 color) {
    // Oklab to LMS, cubed, then LMS to XYZ D65: the inverse of OklabConverter's transform.
    float[] lab = color.getComponents();
    double l_ = lab[0] + 0.3963377774 * lab[1] + 0.2158037573 * lab[2];
    double m_ = lab[0] - 0.1055613458 * lab[1] - 0.0638541728 * lab[2];
    double s_ = lab[0] - 0.0894841775 * lab[1] - 1.2914855480 * lab[2];
    double l = l_ * l_ * l_;
    double m = m_ * m_ * m_;
    double s = s_ * s_ * s_;
    float x = (float) (1.2270138511 * l - 0.5577999807 * m + 0.2812561490 * s);
    float y = (float) (-0.0405801784 * l + 1.1122568696 * m - 0.0716766787 * s);
    float z = (float) (-0.0763812845 * l - 0.4214819784 * m + 1.5861632204 * s);
    return create(new float[] { x, y, z }, color.getAlpha());
  }

  private SpotColor2 create(float[] components, float alpha) {
    return colorManager.getSettings().getColorFactory().createColor(ColorSpaceType.XYZ_D65, components, alpha);
  }
}
