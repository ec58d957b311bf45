package com.dallator.xml.core.color.convert;

import com.dallator.xml.core.color.ColorSpaces2;

/**
 * Formulas shared by the converters (CSS Color 4): the hue of an RGB color, the polar and
 * rectangular forms of Lab-like spaces and CIE Lab to XYZ.
 */
final class ColorMath {

  private ColorMath() {
  }

  /**
   * The hue in degrees (0 to below 360) of red, green and blue; 0 for a gray.
   */
  static float hue(float[] rgb) {
    float r = rgb[0], g = rgb[1], b = rgb[2];
    float max = Math.max(Math.max(r, g), b);
    float min = Math.min(Math.min(r, g), b);
    float d = max - min;
    if (d == 0) {
      return 0;
    }
    float hue;
    if (max == r) {
      hue = (g - b) / d + (g < b ? 6 : 0);
    } else if (max == g) {
      hue = (b - r) / d + 2;
    } else {
      hue = (r - g) / d + 4;
    }
    return hue * 60;
  }

  /**
   * Lightness, a and b to lightness, chroma and hue in radians (0 to below 2 pi), as ColorFactory
   * stores the hue of lch() and oklch().
   */
  static float[] labToLch(float[] lab) {
    float chroma = (float) Math.sqrt(lab[1] * lab[1] + lab[2] * lab[2]);
    float hue = (float) Math.atan2(lab[2], lab[1]);
    if (hue < 0) {
      hue += (float) (2 * Math.PI);
    }
    return new float[] { lab[0], chroma, hue };
  }

  /**
   * Lightness, chroma and hue in radians to lightness, a and b.
   */
  static float[] lchToLab(float[] lch) {
    double h = lch[2];
    return new float[] { lch[0], (float) (lch[1] * Math.cos(h)), (float) (lch[1] * Math.sin(h)) };
  }

  /**
   * CIE Lab (lightness 0 to 100) to XYZ relative to the reference white, which the caller
   * multiplies in.
   */
  static float[] labToXyz(float[] lab) {
    float fy = (lab[0] + 16) / 116;
    float fx = fy + lab[1] / 500;
    float fz = fy - lab[2] / 200;
    float x = cube(fx) > ColorSpaces2.LAB_EPSILON ? cube(fx) : (116 * fx - 16) / ColorSpaces2.LAB_KAPPA;
    float y = lab[0] > ColorSpaces2.LAB_KAPPA * ColorSpaces2.LAB_EPSILON ? cube(fy) : lab[0] / ColorSpaces2.LAB_KAPPA;
    float z = cube(fz) > ColorSpaces2.LAB_EPSILON ? cube(fz) : (116 * fz - 16) / ColorSpaces2.LAB_KAPPA;
    return new float[] { x, y, z };
  }

  private static float cube(float v) {
    return v * v * v;
  }
}
