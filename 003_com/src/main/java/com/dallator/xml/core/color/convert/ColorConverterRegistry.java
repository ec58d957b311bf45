/*
 * Holds one converter per target color space and routes conversions through them.
 * convertWithGamutCheck picks the converter for the target and, in some cases, maps an
 * out-of-gamut color first. Converters get a reference back to the registry when they are
 * registered, so a converter that cannot reach its target directly calls convertTo again for an
 * intermediate space. toDisplayColor and toDefaultSpace choose the target from the context's
 * output options, and intern hands out shared instances of equal SpotColor2 values.
 */
package com.dallator.xml.core.color.convert;

import com.dallator.util.WeakCanonicalSet;
import com.dallator.xml.core.color.ColorContext;
import com.dallator.xml.core.color.ColorSpaces2.ColorSpaceType;
import com.dallator.xml.core.color.OutputColorConfig;
import com.dallator.xml.core.color.SpotColor2;

import java.util.HashMap;
import java.util.logging.Logger;

public class ColorConverterRegistry {

  private ColorContext settings;
  /**
   * Keyed by each converter's targetSpace; a second converter with the same target would replace
   * the first.
   */
  private HashMap<ColorSpaceType, ColorConverter> converters;
  private GamutMapper gamutMapper;
  private final WeakCanonicalSet<SpotColor2> canonicalColors = new WeakCanonicalSet<SpotColor2>();

  public ColorConverterRegistry(ColorContext settings) {
    this.settings = settings;
    converters = new HashMap<>();
    gamutMapper = new GamutMapper(this, this.settings.getColorUtils());

    registerConverter(new LabConverter());
    registerConverter(new LchConverter());
    registerConverter(new XyzD50Converter());
    registerConverter(new XyzConverter());
    registerConverter(new CmykConverter());
    registerConverter(new GrayConverter());
    registerConverter(new HslConverter());
    registerConverter(new HwbConverter());
    registerConverter(new LinearSrgbConverter());
    registerConverter(new OklabConverter());
    registerConverter(new OklchConverter());
    registerConverter(new SpotConverter());
    registerConverter(new SrgbConverter());
  }

  /**
   * Must run before the converter is used, because convert calls back into colorManager to reach
   * intermediate spaces.
   */
  private void registerConverter(ColorConverter converter) {
    converter.setColorManager(this);
    converters.put(converter.targetSpace, converter);
  }

  /**
   * Without an embedded profile, HSL and HWB become sRGB, and sRGB and CMYK colors are returned
   * unchanged. Everything else, and every color when a profile is included, goes to the configured
   * output space.
   */
  public SpotColor2 toDisplayColor(SpotColor2 color) {
    OutputColorConfig opts = settings.getOptions();
    if (!opts.isIncludeProfile() &&
        (color.getType() == ColorSpaceType.HSL || color.getType() == ColorSpaceType.HWB)) {
      return convertTo(color, ColorSpaceType.SRGB);
    } else if (!opts.isIncludeProfile() && (
        color.getType() == ColorSpaceType.SRGB ||
            color.getType() == ColorSpaceType.CMYK)) {
      return color;
    } else {
      return toDefaultSpace(color);
    }
  }

  public SpotColor2 toDefaultSpace(SpotColor2 color) {
    return convertTo(color, settings.getOptions().getOutputSpace());
  }

  public SpotColor2 convertTo(SpotColor2 color, ColorSpaceType colorSpaceType) {
    return convertWithGamutCheck(color, colorSpaceType, false);
  }

  /**
   * A color already in the target type comes back as the same instance with no gamut check, and
   * null gives null. A target with no converter throws IllegalArgumentException. Gamut mapping
   * happens only when ignoreGamut is false, the output space is sRGB, the target is bounded, the
   * color is not paintable and GamutMapper reports that the round trip is not exact. A warning is
   * logged first when a logger is set, and then the mapped color is converted.
   */
  public SpotColor2 convertWithGamutCheck(SpotColor2 color, ColorSpaceType colorSpaceType, boolean ignoreGamut) {
    if (color != null) {
      if (color.getType() == colorSpaceType) {
        return color;
      }
      ColorConverter converter = converters.get(colorSpaceType);
      if (converter == null) {
        throw new IllegalArgumentException("There is no converter for color space " + colorSpaceType.toString());
      }
      OutputColorConfig config = settings.getOptions();
      if (!ignoreGamut && 
          config.getOutputSpace() == ColorSpaceType.SRGB &&
          color.getType() != colorSpaceType &&
          colorSpaceType.getBounded() &&
          !color.isPaintable() &&
          !gamutMapper.isRoundTripExact(color, colorSpaceType)) {
        if (settings.getLogger() != null) {
          settings.getLogger().warning("Color " + color.toCssString() +
              " is outside of the destination color space " + colorSpaceType.toString());
        }
        color = gamutMapper.mapToGamut(color);
      }
      return converter.convert(color);
    }
    return null;
  }

  /**
   * The one shared instance equal to the color (the color itself the first time). The instance
   * must not change afterwards.
   */
  public SpotColor2 intern(SpotColor2 color) {
    return canonicalColors.intern(color);
  }

  protected ColorContext getSettings() {
    return settings;
  }

  protected Logger getLogger() {
    return settings.getLogger();
  }

}
