package com.dallator.xml.core.color.convert;

import com.dallator.xml.core.color.ColorSpaces2;
import com.dallator.xml.core.color.ColorSpaces2.ColorSpaceType;
import com.dallator.xml.core.color.ColorUtils;
import com.dallator.xml.core.color.SpotColor2;

/**
 * Brings colors outside the sRGB gamut into it as CSS Color 4 does: the Oklch chroma is reduced
 * (keeping lightness and hue) until clipping the color into sRGB changes it by less than a just
 * noticeable difference in Oklab.
 */
public class GamutMapper {

  /** The just noticeable difference (deltaE OK). */
  private static final float JND = ColorSpaces2.CHROMA_THRESHOLD;

  private final ColorConverterRegistry registry;
  private final ColorUtils colorUtils;

  public GamutMapper(ColorConverterRegistry registry, ColorUtils colorUtils) {
    this.registry = registry;
    this.colorUtils = colorUtils;
  }

  /**
   * Whether the color lies inside the bounded space, so that converting it there and back gives the
   * same color: its components in that space stay within 0..1 (the hue of HSL and HWB aside). Only
   * the one conversion is made, since the converters check the gamut of their own intermediate steps.
   */
  public boolean isRoundTripExact(SpotColor2 color, ColorSpaceType colorSpaceType) {
    float[] components = registry.convertWithGamutCheck(color, colorSpaceType, true).getComponents();
    int first = colorSpaceType == ColorSpaceType.HSL || colorSpaceType == ColorSpaceType.HWB ? 1 : 0;
    for (int i = first; i < components.length; i++) {
      if (components[i] < -ColorSpaces2.TOLERANCE || components[i] > 1 + ColorSpaces2.TOLERANCE) {
        return false;
      }
    }
    return true;
  }

  /**
   * The color in sRGB: unchanged when it lies in the gamut, else with the chroma reduced as
   * little as needed.
   */
  public SpotColor2 mapToGamut(SpotColor2 color) {
    float[] lch = registry.convertWithGamutCheck(color, ColorSpaceType.OKLCH, true).getComponents();
    float alpha = color.getAlpha();
    if (lch[0] >= 1) {
      return srgb(new float[] { 1, 1, 1 }, alpha);
    }
    if (lch[0] <= 0) {
      return srgb(new float[] { 0, 0, 0 }, alpha);
    }
    float[] current = lch.clone();
    if (inGamut(current)) {
      return registry.convertWithGamutCheck(color, ColorSpaceType.SRGB, true);
    }
    float[] clipped = clipOklch(current);
    if (deltaEOK(ColorMath.lchToLab(current), toOklab(srgb(clipped, alpha))) < JND) {
      return srgb(clipped, alpha);
    }
    float min = 0;
    float max = lch[1];
    boolean minInGamut = true;
    while (max - min > ColorSpaces2.TOLERANCE) {
      float chroma = (min + max) / 2;
      current[1] = chroma;
      if (minInGamut && inGamut(current)) {
        min = chroma;
        continue;
      }
      clipped = clipOklch(current);
      float e = deltaEOK(ColorMath.lchToLab(current), toOklab(srgb(clipped, alpha)));
      if (e < JND) {
        if (JND - e < ColorSpaces2.TOLERANCE) {
          return srgb(clipped, alpha);
        }
        minInGamut = false;
        min = chroma;
      } else {
        max = chroma;
      }
    }
    return srgb(clipOklch(current), alpha);
  }

  private boolean inGamut(float[] oklch) {
    for (float v : oklabToLinearSrgb(ColorMath.lchToLab(oklch))) {
      if (v < -ColorSpaces2.TOLERANCE || v > 1 + ColorSpaces2.TOLERANCE) {
        return false;
      }
    }
    return true;
  }

  private float[] clipOklch(float[] oklch) {
    return clip(linearToSrgb(oklabToLinearSrgb(ColorMath.lchToLab(oklch))));
  }

  private float[] toOklab(SpotColor2 color) {
    return registry.convertWithGamutCheck(color, ColorSpaceType.OKLAB, true).getComponents();
  }

  private SpotColor2 srgb(float[] components, float alpha) {
    return registry.getSettings().getColorFactory().createColor(ColorSpaceType.SRGB, components, alpha);
  }

  private static float deltaEOK(float[] a, float[] b) {
    float dl = a[0] - b[0], da = a[1] - b[1], db = a[2] - b[2];
    return (float) Math.sqrt(dl * dl + da * da + db * db);
  }

  private static float[] clip(float[] rgb) {
    return new float[] { clamp(rgb[0]), clamp(rgb[1]), clamp(rgb[2]) };
  }

  private static float clamp(float v) {
    return Math.max(0, Math.min(1, v));
  }

  /** Oklab to linear-light sRGB, unclamped. */
  private static float[] oklabToLinearSrgb(float[] lab) {
    double l_ = lab[0] + 0.3963377774 * lab[1] + 0.2158037573 * lab[2];
    double m_ = lab[0] - 0.1055613458 * lab[1] - 0.0638541728 * lab[2];
    double s_ = lab[0] - 0.0894841775 * lab[1] - 1.2914855480 * lab[2];
    double l = l_ * l_ * l_;
    double m = m_ * m_ * m_;
    double s = s_ * s_ * s_;
    return new float[] {
        (float) (4.0767416621 * l - 3.3077115913 * m + 0.2309699292 * s),
        (float) (-1.2684380046 * l + 2.6097574011 * m - 0.3413193965 * s),
        (float) (-0.0041960863 * l - 0.7034186147 * m + 1.7076147010 * s) };
  }

  /** The sRGB transfer function, applied to each channel (sign kept). */
  private static float[] linearToSrgb(float[] linear) {
    float[] out = new float[3];
    for (int i = 0; i < 3; i++) {
      double v = Math.abs(linear[i]);
      double e = v <= 0.0031308 ? 12.92 * v : 1.055 * Math.pow(v, 1 / 2.4) - 0.055;
      out[i] = (float) Math.copySign(e, linear[i]);
    }
    return out;
  }
}
