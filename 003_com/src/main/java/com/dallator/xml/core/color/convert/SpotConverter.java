package com.dallator.xml.core.color.convert;

import com.dallator.xml.core.color.ColorSpaces2.ColorSpaceType;
import com.dallator.xml.core.color.SpotColor2;

/**
 * A spot color is named, not computed: only a spot color converts into one (unchanged).
 */
public class SpotConverter extends ColorConverter {

  public SpotConverter() {
    targetSpace = ColorSpaceType.SPOT;
  }

  @Override
  public SpotColor2 convert(SpotColor2 color) {
    if (color.getType() == ColorSpaceType.SPOT) {
      return color;
    }
    throw new IllegalArgumentException(conversionError(color));
  }
}
