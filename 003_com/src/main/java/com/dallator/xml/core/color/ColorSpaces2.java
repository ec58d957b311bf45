/*
 * Holds shared color constants and two enums. The constants are the built-in sRGB and linear sRGB
 * spaces, the CMYK space instance, tolerances, white points and Lab constants. ColorSpaceType
 * names each supported space, marks whether its values are bounded, and maps CSS functions and
 * integer ids to spaces. RenderingIntent chooses between a colorimetric path and a perceptual
 * path.
 */
package com.dallator.xml.core.color;

import com.dallator.css.CssFunction;
import com.dallator.util.awt.color.CmykColorSpace;

import java.awt.color.ColorSpace;

public class ColorSpaces2 {

  public static final ColorSpace SRGB = ColorSpace.getInstance(ColorSpace.CS_sRGB);
  public static final ColorSpace LINEAR_SRGB = ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB);
  public static final ColorSpace CUSTOM_SPACE = CmykColorSpace.INSTANCE;

  public static final float CHROMA_THRESHOLD = 2f/100f;
  public static final float TOLERANCE = 1/10_000f;
  /**
   * XYZ of the D50 and D65 reference whites with Y scaled to 1; XyzD50Converter multiplies
   * Lab-derived values by the D50 one.
   */
  public static final float[] D50_WHITE_POINT = new float[] {0.9642956f, 1.0f, 0.82510453f};
  public static final float[] D65_WHITE_POINT = new float[]{0.95047f, 1.0f, 1.08883f};

  public static final float LAB_EPSILON = 0.008856452f;
  public static final float LAB_KAPPA = 903.2963f;

  /**
   * bounded marks spaces with a fixed value range; ColorConverterRegistry gamut-maps a color only
   * before converting it into a bounded space.
   */
  public enum ColorSpaceType {
    XYZ_D50(false),
    XYZ_D65(false),
    SRGB(true),
    LINEAR_SRGB(true),
    CMYK(true),
    LAB(false),
    LCH(false),
    OKLAB(false),
    OKLCH(false),
    HSL(true),
    HWB(true),
    GRAY(true),
    SPOT(false);

    private boolean bounded;

    private ColorSpaceType(boolean isBounded) {
      bounded = isBounded;
    }

    public boolean getBounded() {
      return bounded;
    }

    /**
     * Several CSS spellings share one space: rgb, rgba and RO_CONTEXTCOLOR all give SRGB, and hsl
     * and hsla both give HSL. Any function not listed throws IllegalArgumentException.
     */
    public static ColorSpaceType fromCssFunction(CssFunction cssFunction) {
      switch (cssFunction) {
        case RGB, RGBA, RO_CONTEXTCOLOR -> {
          return SRGB;
        }
        case LAB -> {
          return LAB;
        }
        case LCH -> {
          return LCH;
        }
        case OKLAB -> {
          return OKLAB;
        }
        case OKLCH -> {
          return OKLCH;
        }
        case RO_SEPARATION, RO_SPOT -> {
          return SPOT;
        }
        case CMYK -> {
          return CMYK;
        }
        case HSL, HSLA -> {
          return HSL;
        }
        case HWB -> {
          return HWB;
        }
        case GRAY, GREY -> {
          return GRAY;
        }
        default -> {
          throw new IllegalArgumentException(
              cssFunction.toString() + " is not a valid color space defining CSS function");
        }
      }
    }

    /**
     * Only SRGB (0) and CMYK (1) have integer ids, and toInteger is the exact inverse; any other
     * id or type throws IllegalArgumentException.
     */
    public static ColorSpaceType fromInteger(int profileID) {
      switch(profileID) {
        case 0: {
          return SRGB;
        }
        case 1: {
          return CMYK;
        }
        default: {
          throw new IllegalArgumentException(profileID + " does not represent a valid color space");
        }
      }
    }

    public int toInteger() {
      switch(this) {
        case SRGB: {
          return 0;
        }
        case CMYK: {
          return 1;
        }
        default: {
          throw new IllegalArgumentException("Color space " + this.toString() + " cannot be represented as an integer");
        }
      }
    }
  }

  /**
   * LinearSrgbConverter switches on this: PERCEPTIVE uses the space's fromRGB, and any other
   * intent goes through CIE XYZ.
   */
  public enum RenderingIntent {
    RELATIVE_COLORIMETRIC,
    PERCEPTIVE
  }

}
