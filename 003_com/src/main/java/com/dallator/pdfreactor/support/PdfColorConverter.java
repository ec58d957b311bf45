/*
 * Adapts the CSS color converter for PDF output. CMYK and spot colors are built with the PDF color
 * classes and passed through interners. Parsed CSS colors are checked against the document color
 * mode and the conformance level. Conformance exceptions are turned into a terminating exception
 * on the view root, with the element path appended. passThroughColor and needsConversion decide
 * whether a color must move into the configured color mode. Static helpers read the conformance
 * level from a view root's converter and test whether an image mask can be converted under a
 * strict level.
 */
package com.dallator.pdfreactor.support;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.lowagie.text.Image;
import com.dallator.lowagie.text.ImgCCITT;
import com.dallator.lowagie.text.pdf.CMYKColor;
import com.dallator.lowagie.text.pdf.PdfName;
import com.dallator.lowagie.text.pdf.PdfSpotColor;
import com.dallator.lowagie.text.pdf.SpotColor;
import com.dallator.pdfreactor.Exceptions.PDFreactorPDFConformanceException;
import com.dallator.pdfreactor.pdf.conformance.ConformanceLevel;
import com.dallator.util.Interner;
import com.dallator.util.awt.color.CmykColorSpace;
import com.dallator.util.css.CssValueUtil;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.xml.core.util.CssColorConverter;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;

import org.w3c.dom.Node;

public class PdfColorConverter extends CssColorConverter {

  /**
   * Shared interner for the CMYK colors from createIccColor and the tinted spot colors from
   * getSpotColor.
   */
  private final Interner<Color> colorCache2 = new Interner<Color>();
  /**
   * Interns PdfSpotColor definitions before a tinted SpotColor is built on top of them.
   */
  private final Interner<PdfSpotColor> spotColorCache = new Interner<PdfSpotColor>();
  private final ConformanceLevel conformance;
  private final boolean warnOnTransparency;

  /**
   * Uses color mode 0 (RGB, per the note in parseCssValueInContext), no conformance level, and
   * exceptions rather than warnings for transparency.
   */
  public PdfColorConverter() {
    this(0, ConformanceLevel.NONE, false);
  }

  public PdfColorConverter(int colorMode, ConformanceLevel conformance, boolean warnOnTransparency) {
    this(colorMode, conformance, warnOnTransparency, null, false);
  }

  public PdfColorConverter(int colorMode, ConformanceLevel conformance, boolean warnOnTransparency, ICC_Profile iccProfile, boolean enableIccGlobally) {
    // The conformance level decides the alpha flag kept by the parent, and that flag later gates
    // the color-space match check.
    super(colorMode, conformance.isAlphaEnabled(), iccProfile, enableIccGlobally);
    this.conformance = conformance;
    this.warnOnTransparency = warnOnTransparency;
  }

  /**
   * Converts the given color to a {@link CMYKColor} regardless of the current
   * mode.
   */
  static CMYKColor toCmyk(final Color color) {
    if (color == null) {
      return null;
    }

    if (color instanceof com.dallator.lowagie.text.pdf.CMYKColor) {
      return (com.dallator.lowagie.text.pdf.CMYKColor) color;
    }

    // CMYK sources keep their components and CMY sources are converted from a four-slot array.
    // Every other space goes through its 0–255 RGB values scaled to 0–1, so a red of 255 becomes
    // 1.0f before rgbToCmyk.
    float[] components = null;
    switch (color.getColorSpace().getType()) {
      case ColorSpace.TYPE_CMYK: {
        components = color.getColorComponents(null);
        break;
      }
      case ColorSpace.TYPE_CMY: {
        components = color.getColorComponents(new float[4]);
        components = CmykColorSpace.toCmyk(components);
        break;
      }
      default: {
        components = CmykColorSpace.rgbToCmyk(color.getRed() / 255.0f, //
            color.getGreen() / 255.0f, //
            color.getBlue() / 255.0f);
        break;
      }
    }
    // Black at or above 1 drops cyan, magenta and yellow, so (0.2, 0.3, 0.1, 1.0) becomes (0, 0,
    // 0, 1).
    if (components[3] >= 1) {
      components[0] = 0;
      components[1] = 0;
      components[2] = 0;
      components[3] = 1;
    }
    return new com.dallator.lowagie.text.pdf.CMYKColor(components[0], components[1], components[2], //
        components[3]);
  }

  @Override
  protected Color createIccColor(float... components) {
    com.dallator.lowagie.text.pdf.CMYKColor result;
    // A fifth component is passed on as the last argument; with only four components, 1F is used
    // instead.
    result = new com.dallator.lowagie.text.pdf.CMYKColor(components[0], components[1], components[2], //
        components[3], components.length == 5 ? components[4] : 1F);
    return colorCache2.intern(result);
  }

  public com.dallator.lowagie.text.pdf.SpotColor getSpotColor(String key, float tint, Color altCS) {
    // The definition is interned first, then the tinted color is interned in the shared color
    // interner, and the result is cast back to SpotColor.
    PdfSpotColor pdfSpotColor = new PdfSpotColor(key, altCS);
    pdfSpotColor = spotColorCache.intern(pdfSpotColor);
    com.dallator.lowagie.text.pdf.SpotColor spotColor = new com.dallator.lowagie.text.pdf.SpotColor(pdfSpotColor, tint);
    spotColor = (com.dallator.lowagie.text.pdf.SpotColor) colorCache2.intern(spotColor);
    return spotColor;
  }

  @Override
  protected Color applySpotColor(String name, float tint, Color altCS) {
    // Sends the parent's spot color handling through getSpotColor, so spot colors use the PDF
    // classes and both interners.
    return getSpotColor(name, tint, altCS);
  }

  /**
   * @throws PDFreactorPDFConformanceException when
   *           - the color space check is active and the color does not match
   *           the document color space
   *           - the conformance level is strict, the color is partly
   *           transparent and no warning is requested instead
   */
  @Override
  public Color parseCssValueInContext(CSSValueImpl value, BlockBox context) throws DallaTorException {
    Color color = super.parseCssValueInContext(value, context);
    Color origColor = color;

    // The checks below look at a spot color's alternative color, but the original spot color is
    // what gets returned.
    if (color instanceof SpotColor) {
      color = ((SpotColor) color).getPdfSpotColor().getAlternativeCS();
    }

    if (color == null) {
      return null;
    }

    // strictly throw exception when CSS colors don't match document
    // color space (mode 1 is CMYK, mode 0 is RGB)
    if (getAlphaEnabled() && (color instanceof CMYKColor) != (getColorMode() == 1)) {
      // Reached only when the alpha flag is set and the color's CMYK-ness disagrees with the mode,
      // for example an RGB color in mode 1; a mode other than 0 or 1 leaves the label empty.
      String colorTypeName = "";
      if (getColorMode() == 1) {
        colorTypeName = "(CMYK)";
      } else if (getColorMode() == 0) {
        colorTypeName = "(RGB)";
      }
      throw new PDFreactorPDFConformanceException("Found CSS color not matching the documents color space " + colorTypeName + ": " + value.getCssText());
    }

    // Only partial transparency counts, so alpha 0 and alpha 255 pass. Alpha 128 throws, unless
    // warnOnTransparency is set, in which case a non-repeating warning is logged instead.
    if (conformance.isStrict() && color.getAlpha() < 255 && color.getAlpha() > 0) {
      String msg = "Found CSS color containing transparency: " + value.getCssText();
      if (!warnOnTransparency) {
        throw new PDFreactorPDFConformanceException(msg);
      } else {
        context.getViewRoot().getLog().warningNonRepeating(msg);
      }
    }

    return origColor;
  }

  @Override
  public StringBuilder appendColorString(final Color paramColor, StringBuilder result) {
    if (paramColor instanceof com.dallator.lowagie.text.pdf.SpotColor) {
      if (result == null) {
        result = new StringBuilder();
      }
      com.dallator.lowagie.text.pdf.SpotColor col = (com.dallator.lowagie.text.pdf.SpotColor) paramColor;
      PdfSpotColor pdfSpotColor = col.getPdfSpotColor();
      // Writes -ro-spot("name", tint, alternative). The name is decoded first, and the alternative
      // color is added by a recursive call, so it gets the usual formatting.
      result.append("-ro-spot").append("(").append("\"")//
          .append(PdfName.decodeName(pdfSpotColor.name.toString())) //
          .append("\", ")//
          .append(CssValueUtil.formatFloat(col.getTint()))//
          .append(", ");
      appendColorString(pdfSpotColor.getAlternativeCS(), result);
      result.append(")");
      return result;
    }
    return super.appendColorString(paramColor, result);
  }

  @Override
  protected float[] toCmykComponents(Color color) {
    if (color instanceof com.dallator.lowagie.text.pdf.CMYKColor) {
      final com.dallator.lowagie.text.pdf.CMYKColor cmyk = (com.dallator.lowagie.text.pdf.CMYKColor) color;
      return new float[]{cmyk.getCyan(), cmyk.getMagenta(), cmyk.getYellow(), cmyk.getBlack(), cmyk.getComponents(null)[3]};
    } else {
      return super.toCmykComponents(color);
    }
  }

  public ConformanceLevel getConformance() {
    return conformance;
  }

  @Override
  public void reportException(final BlockBox context, final DallaTorException exception) {

    // Only conformance exceptions that come with a box context are rewritten. They become the view
    // root's terminating exception, with the location added to the message and the original stack
    // trace kept.
    if (context != null && exception instanceof PDFreactorPDFConformanceException) {
      Node node = context.getNode();
      Node parent = node;
      String location;
      if (node == null) {
        location = "";
      } else {
        // Climbs from a text or other non-element node to its nearest element before the path is
        // built.
        while (parent != null && parent.getNodeType() != Node.ELEMENT_NODE) {
          parent = parent.getParentNode();
        }
        StringBuffer positionBuffer = new StringBuffer(" at ");
        // Walks from the element up to the document. Each name gets its 1-based position among
        // element siblings when that position is above 1, and names are joined by '<', for example
        // " at td(2)<tr<tbody<table<body(2)<html".
        while (parent != null && parent.getNodeType() != Node.DOCUMENT_NODE) {
          positionBuffer.append(parent.getNodeName());
          Node i = parent.getPreviousSibling();
          int index = 1;
          while (i != null) {
            if (i.getNodeType() == Node.ELEMENT_NODE) {
              index++;
            }
            i = i.getPreviousSibling();
          }
          if (index > 1) {
            positionBuffer.append('(').append(index).append(')');
          }
          if (parent.getParentNode().getNodeType() != Node.DOCUMENT_NODE) {
            positionBuffer.append('<');
          }
          parent = parent.getParentNode();
        }
        location = positionBuffer.toString();
      }

      final PDFreactorPDFConformanceException upperLevel = new PDFreactorPDFConformanceException(exception.getMessage() + " " + location);
      upperLevel.setStackTrace(exception.getStackTrace());
      context.getViewRoot().setTerminatingException(upperLevel);
    } else {
      super.reportException(context, exception);
    }
  }

  @Override
  public Color passThroughColor(final Color color) {
    if (color == null) {
      return color;
    }

    // A spot color is converted through its alternative color. If that comes back as the same
    // instance, the spot color is returned unchanged. Otherwise a new spot color is made with the
    // same tint and the stored name minus its first character.
    if (color instanceof SpotColor) {
      final Color sourceAlt = ((SpotColor) color).getPdfSpotColor().altcs;
      final Color targetAlt = passThroughColor(sourceAlt);
      if (targetAlt == sourceAlt) {
        return color;
      }
      return applySpotColor(((SpotColor) color).getPdfSpotColor().name.toString().substring(1), ((SpotColor) color).getTint(), targetAlt);
    }

    final ColorSpace colorSpace = color.getColorSpace();
    final boolean isCmyk = (color instanceof CMYKColor);
    if (!needsConversion(colorSpace, isCmyk)) {
      return color;
    }
    final int targetCs;
    // A CMYK color targets TYPE_CMYK, and any other color uses the type of its own color space.
    // The switch below then chooses the builder from that type and keeps the alpha; unknown types
    // return the color unchanged.
    if (isCmyk) {
      targetCs = ColorSpace.TYPE_CMYK;
    } else {
      targetCs = colorSpace.getType();
    }

    // direct conversion
    float[] components = color.getColorComponents(null);
    switch (targetCs) {
      case ColorSpace.TYPE_RGB: {
        return colorFromCmykFloats(components[0], components[1], components[2], color.getAlpha());
      }
      case ColorSpace.TYPE_CMYK:
      case ColorSpace.TYPE_CMY: {
        // With fewer than four components, 0 stands in for the fourth value.
        return colorFromRgbaFloats(components[0], components[1], components[2], components.length > 3 ? components[3] : 0, color.getAlpha());
      }
      case ColorSpace.TYPE_GRAY: {
        return colorFromGray(components[0], color.getAlpha());
      }
      default: {
        return color;
      }
    }
  }

  /**
   * Maps RGB to 0 and CMYK or CMY to 1 to compare with colorMode. Conversion is needed only while
   * ICC is enabled and the modes differ. Gray and other spaces map to -1, so they always need
   * conversion when ICC is on, while a null color space never does.
   */
  public boolean needsConversion(ColorSpace colorSpace, boolean isCmyk) {
    if (colorSpace == null) {
      return false;
    }

    // 0 is RGB, 1 is CMYK
    final int sourceColorSpace;
    switch (isCmyk ? ColorSpace.TYPE_CMYK : colorSpace.getType()) {
      case ColorSpace.TYPE_RGB: {
        sourceColorSpace = 0;
        break;
      }
      case ColorSpace.TYPE_CMYK:
      case ColorSpace.TYPE_CMY: {
        sourceColorSpace = 1;
        break;
      }
      default: {
        sourceColorSpace = -1;
        break;
      }
    }

    if (sourceColorSpace == colorMode || !iccEnabled) {
      return false;
    }
    return true;
  }

  @Override
  public PdfColorConverter copy() {
    // The copy keeps the mode, conformance level and transparency choice, and carries an ICC
    // profile only when an ICC color space is set.
    return new PdfColorConverter(colorMode, conformance, warnOnTransparency, iccColorSpace != null ? iccColorSpace.getProfile() : null, iccEnabled);
  }

  /**
   * Gives null for a null root or a converter that is not a PdfColorConverter, and isStrict treats
   * null as not strict.
   */
  public static ConformanceLevel getConformanceFrom(ViewRoot root) {
    return root != null && root.getColorConverter() instanceof PdfColorConverter ? ((PdfColorConverter) root.getColorConverter()).getConformance() : null;
  }

  public static boolean isStrict(ConformanceLevel conformance) {
    return conformance != null && conformance.isStrict();
  }

  public static boolean isStrictContext(ViewRoot context) {
    return isStrict(getConformanceFrom(context));
  }

  public static boolean isConvertibleImage(Image image) {
    // Convertible only if the image has a mask that neither uses one bit per component nor is a
    // CCITT image.
    return image != null && image.getImageMask() != null && image.getImageMask().getBpc() != 1 && !(image.getImageMask() instanceof ImgCCITT);
  }

  public static boolean isConvertibleImageWith(Image image, ConformanceLevel conformance) {
    // Also requires a strict conformance level, so a null level gives false.
    return isStrict(conformance) && isConvertibleImage(image);
  }

  public static boolean isConvertibleImageIn(Image image, ViewRoot context) {
    return isConvertibleImageWith(image, getConformanceFrom(context));
  }

}
