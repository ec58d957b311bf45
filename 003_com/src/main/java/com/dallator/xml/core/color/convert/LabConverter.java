package com.dallator.xml.core.color.convert;

import com.dallator.xml.core.color.ColorSpaces2;
import com.dallator.xml.core.color.ColorSpaces2.ColorSpaceType;
import com.dallator.xml.core.color.SpotColor2;

/**
 * Converts into CIE Lab (D50). LCH is its polar form; every other type goes through XYZ D50.
 */
public class LabConverter extends ColorConverter {

  public LabConverter() {
    targetSpace = ColorSpaceType.LAB;
  }

  @Override
  public SpotColor2 convert(SpotColor2 color) {
    switch (color.getType()) {
      case LAB -> {
        return color;
      }
      case LCH -> {
        return create(ColorMath.lchToLab(color.getComponents()), color.getAlpha());
      }
      case XYZ_D50 -> {
        return fromXyzD50(color);
      }
      case SRGB, LINEAR_SRGB, CMYK, GRAY, HSL, HWB, XYZ_D65, OKLAB, OKLCH -> {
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
    float[] xyz = color.getComponents();
    float fx = f(xyz[0] / ColorSpaces2.D50_WHITE_POINT[0]);
    float fy = f(xyz[1] / ColorSpaces2.D50_WHITE_POINT[1]);
    float fz = f(xyz[2] / ColorSpaces2.D50_WHITE_POINT[2]);
    return create(new float[] { 116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz) }, color.getAlpha());
  }

  private static float f(float v) {
    return v > ColorSpaces2.LAB_EPSILON ? (float) Math.cbrt(v) : (ColorSpaces2.LAB_KAPPA * v + 16) / 116;
  }

  private SpotColor2 create(float[] components, float alpha) {
    return colorManager.getSettings().getColorFactory().createColor(ColorSpaceType.LAB, components, alpha);
  }
}
