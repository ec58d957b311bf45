/*
 * Turns parsed CSS color values and AWT colors into strings. toCssString writes lab, lch, oklab
 * and oklch functions back from their own parameters, turning percentage components into plain
 * numbers. Every other value goes through the context's color factory and converter to an AWT
 * Color, which appendColor writes as cmyk(), rgb() or rgba(). toColorName and appendColorSpaceName
 * give shorter labels: a keyword when the exact color is in the name map, otherwise hex, or the
 * space name with its components. The only state is the ColorContext passed in, which supplies the
 * factory and converter.
 */
package com.dallator.xml.core.color;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.CssValueExt;
import com.dallator.util.awt.color.CmykColorSpace;
import com.dallator.util.css.CssValues;
import com.dallator.xml.core.view.layout.LayoutBox;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.util.Arrays;

public class ColorFormatter {

  /**
   * Supplies the color factory and converter used by toCssString; only the constructor assigns it.
   */
  private ColorContext settings;

  public ColorFormatter(ColorContext settings) {
    this.settings = settings;
  }


  public String toCssString(CssValueExt value, LayoutBox context) {
    CssFunction fn = value.getFunctionType();
    // Lab-family functions are written back without any color conversion, so their values are not
    // limited to what an AWT Color can hold. The && binds tighter than the ||, but a null fn fails
    // every equality test, so null still reaches the parse path below.
    if (fn != null && fn
        == CssFunction.LAB || fn
        == CssFunction.LCH || fn
        == CssFunction.OKLAB || fn
        == CssFunction.OKLCH) {
      StringBuilder sb = new StringBuilder();
      sb.append(fn.name()).append('(');
      appendFunctionComponents(sb, value.getFunctionParams(), fn);
      sb.append(')');
      return sb.toString();
    }

    try {
      // Parses at a scale of 1 in the layout context and maps the result to an AWT Color. A null
      // result becomes transparent, and any exception while parsing or converting returns the
      // value's own text instead.
      SpotColor2 color = settings.getColorFactory().parseScaledValue(value, context, 1);
      Color result = settings.getColorConverter().cachedColor(color);
      if (result == null) {
        result = ColorConstants.transparentColor;
      }
      return appendColor(result, null).toString();
    }
    catch (Exception e) {
      return value.toString();
    }
  }

  /**
   * Appends to sb, or to a new builder when sb is null, and returns the builder so calls can
   * chain. Colors in the CMYK space become cmyk(); every other color becomes rgb() or rgba() with
   * 0 to 255 channels, so opaque red gives rgb(255, 0, 0).
   */
  public StringBuilder appendColor(Color color, StringBuilder sb) {
    if (sb == null) {
      sb = new StringBuilder();
    }
    float[] colorComponents = getCustomSpaceComponents(color);
    if (colorComponents != null) {
      sb.append("cmyk(");
      sb.append(CssValues.formatFloat(colorComponents[0]));
      sb.append(", ");
      sb.append(CssValues.formatFloat(colorComponents[1]));
      sb.append(", ");
      sb.append(CssValues.formatFloat(colorComponents[2]));
      sb.append(", ");
      sb.append(CssValues.formatFloat(colorComponents[3]));
      // getComponents puts alpha after the four ink values, so index 4 is alpha; it is left out
      // when the color is fully opaque.
      if (colorComponents[4] < 1) {
        sb.append(", ");
        sb.append(CssValues.formatFloat(colorComponents[4]));
      }
      sb.append(")");
      return sb;
    }

    // Only alpha below 1 switches to rgba, so opaque colors keep the shorter rgb form.
    float alpha = getAlphaValue(color);
    boolean useAlpha = alpha < 1;
    if (useAlpha) {
      sb.append("rgba(");
    }
    else {
      sb.append("rgb(");
    }
    sb.append(color.getRed());
    sb.append(", ");
    sb.append(color.getGreen());
    sb.append(", ");
    sb.append(color.getBlue());
    if (useAlpha) {
      sb.append(", ");
      sb.append(CssValues.formatFloat(alpha));
    }
    sb.append(")");
    return sb;
  }

  /**
   * Returns the keyword when the color is an exact key in the name map, otherwise the hex form
   * from ColorUtils; a null color gives null.
   */
  public String toColorName(Color color) {
    if (color != null) {
      CssKeyword keyword = ColorConstants.ColorToNameMap.nameByColor.get(color);
      if (keyword != null) {
        return keyword.toString();
      }
      else {
        return ColorUtils.toHex(color);
      }
    }
    return null;
  }

  /**
   * Writes the three components separated by spaces in the function's own order, converting
   * percentages according to the function. When the parameter list holds more than three items, an
   * alpha follows after " / ".
   */
  private StringBuilder appendFunctionComponents(StringBuilder sb, CssValueExt params, CssFunction fn) {
    // Lab-like functions list lightness and two axes, Lch-like functions list lightness, chroma and hue
    switch (fn) {
      case LAB -> {
        appendLightnessComponent(sb, params.getItemAt(0), fn).append(' ');
        appendAxisComponent(sb, params.getItemAt(1), fn).append(' ');
        appendAxisComponent(sb, params.getItemAt(2), fn);
      }
      case LCH -> {
        appendLightnessComponent(sb, params.getItemAt(0), fn).append(' ');
        appendChromaComponent(sb, params.getItemAt(1), fn).append(' ');
        appendConvertedValue(sb, params.getItemAt(2));
      }
      case OKLAB -> {
        appendLightnessComponent(sb, params.getItemAt(0), fn).append(' ');
        appendAxisComponent(sb, params.getItemAt(1), fn).append(' ');
        appendAxisComponent(sb, params.getItemAt(2), fn);
      }
      case OKLCH -> {
        appendLightnessComponent(sb, params.getItemAt(0), fn).append(' ');
        appendChromaComponent(sb, params.getItemAt(1), fn).append(' ');
        appendConvertedValue(sb, params.getItemAt(2));
      }
    }

    if (params.getItemCount() > 3) {
      sb.append(" / ");
      appendNumeric(sb, params.getItemAt(4));
    }

    return sb;
  }

  /**
   * Writes a debug label. An RGB color that matches a named keyword is written as just the keyword
   * and returns early, with no components. Any other color gets the space type name, or the Color
   * subclass name for an unlisted type, followed by its color components in brackets, e.g.
   * RGB[0.2, 0.4, 0.6] for an opaque color.
   */
  public void appendColorSpaceName(Color color, StringBuffer sb) {
    switch (color.getColorSpace().getType()) {
      case ColorSpace.TYPE_RGB: {
        Color nameColor = color;
        CssKeyword keyword = ColorConstants.ColorToNameMap.nameByColor.get(nameColor);
        if (keyword != null) {
          sb.append(keyword.toString());
          return;
        }
        sb.append("RGB");
        break;
      }
      case ColorSpace.TYPE_XYZ: {
        sb.append("XYZ");
        break;
      }
      case ColorSpace.TYPE_Lab: {
        sb.append("Lab");
        break;
      }
      case ColorSpace.TYPE_Luv: {
        sb.append("Luv");
        break;
      }
      case ColorSpace.TYPE_HLS: {
        sb.append("HLS");
        break;
      }
      case ColorSpace.TYPE_CMY: {
        sb.append("CMY");
        break;
      }
      case ColorSpace.TYPE_HSV: {
        sb.append("HSV");
        break;
      }
      case ColorSpace.TYPE_YCbCr: {
        sb.append("YCbCr");
        break;
      }
      case ColorSpace.TYPE_Yxy: {
        sb.append("Yxy");
        break;
      }
      case ColorSpace.TYPE_CMYK: {
        sb.append("CMYK");
        break;
      }
      case ColorSpace.TYPE_GRAY: {
        sb.append("GRAY");
        break;
      }
      case ColorSpace.TYPE_2CLR: {
        sb.append("2CLR");
        break;
      }
      case ColorSpace.TYPE_3CLR: {
        sb.append("3CLR");
        break;
      }
      case ColorSpace.TYPE_4CLR: {
        sb.append("4CLR");
        break;
      }
      case ColorSpace.TYPE_5CLR: {
        sb.append("5CLR");
        break;
      }
      case ColorSpace.TYPE_6CLR: {
        sb.append("6CLR");
        break;
      }
      case ColorSpace.TYPE_7CLR: {
        sb.append("7CLR");
        break;
      }
      case ColorSpace.TYPE_8CLR: {
        sb.append("8CLR");
        break;
      }
      case ColorSpace.TYPE_9CLR: {
        sb.append("9CLR");
        break;
      }
      case ColorSpace.TYPE_ACLR: {
        sb.append("ACLR");
        break;
      }
      case ColorSpace.TYPE_BCLR: {
        sb.append("BCLR");
        break;
      }
      case ColorSpace.TYPE_CCLR: {
        sb.append("CCLR");
        break;
      }
      case ColorSpace.TYPE_DCLR: {
        sb.append("DCLR");
        break;
      }
      case ColorSpace.TYPE_ECLR: {
        sb.append("ECLR");
        break;
      }
      case ColorSpace.TYPE_FCLR: {
        sb.append("FCLR");
        break;
      }
      default: {
        sb.append(color.getClass().getSimpleName());
        break;
      }
    }
    // Arrays.toString ends with ']', which is cut off so that the alpha can go inside the brackets
    // before the closing bracket is added back.
    String componentString = Arrays.toString(color.getColorComponents(null));
    sb.append(componentString.substring(0, componentString.length() - 1));

    // Alpha is written as a 0 to 1 fraction, so an alpha of 128 gives about 0.502.
    if (color.getAlpha() != 255) {
      sb.append('/').append(color.getAlpha()/(float)255);
    }
    sb.append("]");
  }

  /**
   * Used for the alpha part: a percentage is divided by 100, so 50% prints as 0.5, and a plain
   * number is kept as it is.
   */
  private StringBuilder appendNumeric(StringBuilder sb, CssValueExt value) {
    float part = value.getRawFloatValue();
    if (value.getUnit() == CssUnit.PERCENTAGE) {
      part = part / 100;
    }
    return sb.append(CssValues.formatFloat(part));
  }

  /**
   * The hue is read through ColorUtils.parseHue instead of taking the raw float, so its unit is
   * handled there.
   */
  private StringBuilder appendConvertedValue(StringBuilder sb, CssValueExt value) {
    return sb.append(CssValues.formatFloat(ColorUtils.parseHue(value)));
  }

  /**
   * For lab, 100% means 125 on the a and b axes, so 40% gives 50; for oklab, 100% means 0.4, so
   * 50% gives 0.2. The lch and oklch branches leave the raw value, and those functions never call
   * this method for a component.
   */
  private StringBuilder appendAxisComponent(StringBuilder sb, CssValueExt value, CssFunction fn) {
    float part = value.getRawFloatValue();
    switch (fn) {
      case LCH -> {
      }
      case LAB -> {
        if (value.getUnit() == CssUnit.PERCENTAGE) {
          // 100% maps to 125
          part = part * 0.01f * 125f;
        }
      }
      case OKLCH -> {
      }
      case OKLAB -> {
        if (value.getUnit() == CssUnit.PERCENTAGE) {
          // 100% maps to 0.4
          part = part * 0.01f * 0.4f;
        }
      }
    }

    return sb.append(CssValues.formatFloat(part));
  }

  /**
   * Only lch and oklch rescale a percentage: 40% gives 60 in lch, and 50% gives 0.2 in oklch.
   * Numbers without a percent sign pass through unchanged.
   */
  private StringBuilder appendChromaComponent(StringBuilder sb, CssValueExt value, CssFunction fn) {
    float part = value.getRawFloatValue();
    switch (fn) {
      case LAB -> {
      }
      case LCH -> {
        if (value.getUnit() == CssUnit.PERCENTAGE) {
          // 100% maps to a chroma of 150
          part = part * 0.01f * 150f;
        }
      }
      case OKLAB -> {
      }
      case OKLCH -> {
        if (value.getUnit() == CssUnit.PERCENTAGE) {
          // 100% maps to a chroma of 0.4
          part = part * 0.01f * 0.4f;
        }
      }
    }

    return sb.append(CssValues.formatFloat(part));
  }

  /**
   * Lab and lch lightness keep the number of the percentage, so 75% gives 75, while oklab and
   * oklch use a 0 to 1 scale, so 75% gives 0.75.
   */
  private StringBuilder appendLightnessComponent(StringBuilder sb, CssValueExt value, CssFunction fn) {
    float part = value.getRawFloatValue();
    switch (fn) {
      case LAB, LCH -> {
        if (value.getUnit() == CssUnit.PERCENTAGE) {
          // 100% maps to a lightness of 100
          part = part * 0.01f * 100f;
        }
      }
      case OKLAB, OKLCH -> {
        if (value.getUnit() == CssUnit.PERCENTAGE) {
          // 100% maps to a lightness of 1
          part *= 0.01f;
        }
      }
    }

    return sb.append(CssValues.formatFloat(part));
  }


  /**
   * Returns the components followed by alpha for colors in the CMYK space, and null for any other
   * space, which makes appendColor write rgb or rgba instead. A subclass can override this to give
   * another space this output path.
   */
  protected float[] getCustomSpaceComponents(Color color) {
    if (color.getColorSpace() instanceof CmykColorSpace) {
      return color.getComponents(null);
    }
    else {
      return null;
    }
  }

  /**
   * Opaque colors return 1 at once. Otherwise index 3 of getComponents is read, which is alpha
   * only for spaces with three components; appendColor reaches this only for colors that are not
   * CMYK.
   */
  protected float getAlphaValue(Color color) {
    if (color.getAlpha() == 255) {
      return 1;
    }
    else {
      return color.getComponents(null)[3];
    }
  }
}
