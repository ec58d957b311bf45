package com.dallator.pdfreactor.graphics;

import com.dallator.lowagie.text.pdf.BaseFont;
import com.dallator.lowagie.text.pdf.PdfArray;
import com.dallator.lowagie.text.pdf.PdfContentByte;
import com.dallator.lowagie.text.pdf.PdfDictionary;
import com.dallator.lowagie.text.pdf.PdfFunction;
import com.dallator.lowagie.text.pdf.PdfGraphics2D;
import com.dallator.lowagie.text.pdf.PdfName;
import com.dallator.lowagie.text.pdf.PdfObject;
import com.dallator.lowagie.text.pdf.PdfShading;
import com.dallator.lowagie.text.pdf.PdfString;
import com.dallator.lowagie.text.pdf.PdfWriter;
import com.dallator.util.StringUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Set;

/**
 * Provides static utility methods for painting into PDF content.
 */
public class PdfPaintUtil {

  /**
   * Domain of every shading and gradient function built here; the function input runs from 0 at
   * the start point or center to 1 at the end or outer radius.
   */
  public static final float[] DEFAULT_DOMAIN = {0, 1};

  /**
   * Defines the extend attribute of a gradient.
   */
  public static final boolean[] DEFAULT_EXTEND = {true, true};
  /**
   * One percent, used as a relative factor by isBelowThreshold.
   */
  public static final double EPSILON = 0.01;

  /**
   * Computes the page matrix. Starts with a matrix which aligns the pdf
   * coordinate space with the page and concatenates a given matrix to that one.
   * 
   * @param g2d
   *            the graphics context
   * @param cb
   *            the PdfContentByte whose page height is used
   * @param elementOffsetX
   *            the x offset of the element
   * @param elementOffsetY
   *            the y offset of the element
   * @param scaleX
   *            the amount to scale in x direction
   * @param scaleY
   *            the amount to scale in y direction
   * @return ret a 6 element array containing the resulting matrix
   */
  public static double[] computePageMatrix(Graphics2D g2d, PdfContentByte cb, double elementOffsetX, double elementOffsetY, double scaleX, double scaleY) {
    // Base matrix flips y and moves the origin to the top of the page, so y grows downward as in
    // Java2D. For a page height of 842 it is [1 0 0 -1 0 842].
    double[] ret = new double[]{1, 0, 0, -1, 0, cb.getPdfDocument().getPageSize().getHeight()};
    AffineTransform at = new AffineTransform(ret);

    // concatenate the current g2d transfrom
    at.concatenate(g2d.getTransform());

    // translation for the element
    if (elementOffsetX != 0 || elementOffsetY != 0) {
      at.translate(elementOffsetX, elementOffsetY);
    }

    // scaling
    if (scaleX != 1 || scaleY != 1) {
      at.scale(scaleX, scaleY);
    }

    // flipping
    at.translate(0, 1);
    at.scale(1, -1);

    at.getMatrix(ret);
    return ret;
  }

  /**
   * Creates an {@link AffineTransform} which will be added to the current page matrix.
   * 
   * @param g2d
   *            the graphics context
   * @param at
   *            the {@link AffineTransform} to be added
   * @return the {@link AffineTransform}
   */
  public static AffineTransform createPageTransform(PdfGraphics2D g2d, final AffineTransform at) {
    AffineTransform pageTransform = createBasePageTransform(g2d);
    if (at != null) {
      pageTransform.concatenate(at);
    }
    return pageTransform;
  }

  /**
   * Creates the basic {@link AffineTransform} for the page matrix.
   * 
   * @param g2d
   *            the graphics context
   * @return the {@link AffineTransform}
   */
  public static AffineTransform createBasePageTransform(PdfGraphics2D g2d) {
    final double pageHeight = g2d.getContent().getPdfDocument().getPageSize().getHeight();
    // The order matters: translate by the page height first, then flip, then apply the graphics
    // transform, so that user space maps onto the page with y pointing down.
    AffineTransform ret = AffineTransform.getTranslateInstance(0, pageHeight);
    ret.scale(1, -1);
    ret.concatenate(g2d.getTransform());
    return ret;
  }

  /**
   * Checks whether one of the strings in <code>shouldCheckFor</code> is
   * contained in the given {@link PdfObject}.
   * 
   * @param pdfObject
   *            the object to be inspected
   * @param shouldCheckFor
   *            array with the strings to be checked
   * @return the text of the first name or string containing one of the
   *         strings, or <code>null</code>, if not found
   */
  public static String findMatchingString(PdfObject pdfObject, String[] shouldCheckFor) {
    String ret = null;
    if (pdfObject == null) {
      return ret;
    }

    // The search is depth first and stops at the first hit. For dictionaries the hit depends on
    // the key iteration order of getKeys. Other object types, such as numbers, never match.
    if (pdfObject instanceof PdfArray) {
      PdfArray array = (PdfArray) pdfObject;
      for (int i = 0; i < array.length(); i++) {
        ret = findMatchingString(array.getPdfObject(i), shouldCheckFor);
        if (ret != null) {
          break;
        }
      }

    } else if (pdfObject instanceof PdfDictionary) {
      PdfDictionary dict = (PdfDictionary) pdfObject;
      Set<PdfName> keys = dict.getKeys();
      for (PdfName key : keys) {
        PdfObject obj = dict.get(key);
        ret = findMatchingString(obj, shouldCheckFor);
        if (ret != null) {
          break;
        }

      }

    } else if (pdfObject instanceof PdfName || pdfObject instanceof PdfString) {
      String objectString = pdfObject.toString();
      for (int i = 0; i < shouldCheckFor.length; i++) {
        // A plain substring test that is case sensitive. The whole text of the name or string is
        // returned, not just the matched part.
        if (objectString.indexOf(shouldCheckFor[i]) > -1) {
          ret = objectString;
          break;
        }
      }
    }
    return ret;
  }

  /**
   * Checks if the given {@link BaseFont} is non-symbolic.
   * 
   * @param baseFont
   *            the {@link BaseFont} to be checked
   * @return <code>true</code>, if the font is non-symbolic
   */
  public static final boolean isNonSymbolic(BaseFont baseFont) {
    // Reads the font descriptor flags as an integer; bit 0x20 is tested here and bit 1 in
    // isFixedPitch.
    return ((int) baseFont.getFontDescriptor(21, 0.0F) & 0x20) != 0;
  }

  /**
   * Checks, if the given font is a fixed pitch font.
   * 
   * @param baseFont
   *            the {@link BaseFont} to be inspected
   * @return <code>true</code>, if the font is a fixed pitch font
   */
  public static final boolean isFixedPitch(BaseFont baseFont) {
    return ((int) baseFont.getFontDescriptor(21, 0.0F) & 1) != 0;
  }

  /**
   * Searches for the English name for a font in the names array
   **/
  public static String findEnglishName(String[][] names) {
    String englishName = null;
    if (names != null) {
      // Walks the list backwards. The first nonempty entry whose column 2 is "1033" wins. If there
      // is none, the name left over is from the lowest-indexed entry that had a name. Entries need
      // more than 3 columns to count.
      for (int i = names.length - 1; i > -1; i--) {
        String[] nameEntry = names[i];
        if (nameEntry.length > 3 && !StringUtils.isEmpty((CharSequence) nameEntry[3])) {
          englishName = nameEntry[3];
          if (nameEntry[2].equals("1033")) {
            break;
          }
        }
      }
    }
    return englishName;
  }

  /**
   * Creates a PdfShading for the given LinearGradientPaint.
   * 
   * @param lgp
   *            the paint to use for the shading
   * @param writer
   *            the writer to which the shading will be added
   * @return the shading
   */
  public static PdfShading createLinearShading(LinearGradientPaint lgp, PdfWriter writer) {
    float[] fractions = lgp.getFractions();
    Color[] colors = lgp.getColors();
    Point2D start = lgp.getStartPoint();
    Point2D end = lgp.getEndPoint();

    PdfShading gradient = null;
    // Two stops use the simple axial form with the two end colors. Fewer than two stops leaves the
    // result null.
    if (fractions.length == 2) {
      gradient = PdfShading.simpleAxial(writer, (float) start.getX(), (float) start.getY(), (float) end.getX(), (float) end.getY(), colors[0], colors[1]);
    } else if (fractions.length > 2) {
      PdfFunction function = createGradientFunction(lgp, 1, writer);
      float[] coords = new float[]{(float) start.getX(), (float) start.getY(), (float) end.getX(), (float) end.getY()};
      // Stops are mapped by a stitching function over the domain, and both ends extend past the
      // start and end points.
      gradient = PdfShading.type2(writer, colors[0], coords, DEFAULT_DOMAIN, function, DEFAULT_EXTEND);
    }
    return gradient;
  }

  /**
   * Creates a repeated PdfShading for the given {@link LinearGradientPaint} with
   * the given cycle count.
   * 
   * @param lgp
   *            the paint to use
   * @param cycleCount
   *            the desired number of cycles
   * @param writer
   *            the writer to which the shading will be added
   * @return the shading
   */
  public static PdfShading createRepeatedLinearShading(LinearGradientPaint lgp, int cycleCount, PdfWriter writer) {
    Color[] colors = lgp.getColors();
    Point2D start = lgp.getStartPoint();
    Point2D end = lgp.getEndPoint();

    PdfFunction function = createGradientFunction(lgp, cycleCount, writer);
    // The axis is lengthened to cycleCount times the start-to-end vector, and the function repeats
    // one cycle per part. Example: start 0, end 10, 3 cycles gives an end of 30. No extend is
    // used, so the shading stops at the last cycle.
    float[] coords = new float[]{
        (float) start.getX(),
        (float) start.getY(),
        (float) end.getX() + (((float) end.getX() - (float) start.getX()) * (cycleCount - 1)),
        (float) end.getY() + (((float) end.getY() - (float) start.getY()) * (cycleCount - 1))};

    return PdfShading.type2(writer, colors[0], coords, DEFAULT_DOMAIN, function, null);
  }

  /**
   * Creates a PdfShading for the given RadialGradientPaint.
   * 
   * @param rgp
   *            the paint to use for the shading
   * @param writer
   *            the writer to which the shading will be added
   * @return the shading
   */
  public static PdfShading createRadialShading(RadialGradientPaint rgp, PdfWriter writer) {
    float[] fractions = rgp.getFractions();
    Color[] colors = rgp.getColors();
    Point2D center = rgp.getCenterPoint();
    float radius = rgp.getRadius();

    PdfShading gradient = null;
    if (fractions.length == 2) {
      // Inner circle radius 0 at the same center as the outer one, so the colors spread outward
      // from the center point. Any focus point of the paint is not used.
      gradient = PdfShading.simpleRadial(writer, (float) center.getX(), (float) center.getY(), 0f, (float) center.getX(), (float) center.getY(), radius, colors[0], colors[1]);
    } else if (fractions.length > 2) {
      PdfFunction function = createGradientFunction(rgp, 1, writer);
      float[] coords = new float[]{
          (float) center.getX(),
          (float) center.getY(),
          0f,
          (float) center.getX(),
          (float) center.getY(),
          radius};
      gradient = PdfShading.type3(writer, colors[0], coords, DEFAULT_DOMAIN, function, DEFAULT_EXTEND);
    }
    return gradient;
  }

  /**
   * Creates a repeated PdfShading for the given {@link RadialGradientPaint}
   * with the given cycle count.
   * 
   * @param rgp
   *            the paint to use
   * @param cycleCount
   *            the desired number of cycles
   * @param writer
   *            the writer to which the shading will be added
   * @return the shading
   */
  public static PdfShading createRepeatedRadialShading(RadialGradientPaint rgp, int cycleCount, PdfWriter writer) {
    Color[] colors = rgp.getColors();
    Point2D center = rgp.getCenterPoint();
    float radius = rgp.getRadius();

    PdfFunction function = createGradientFunction(rgp, cycleCount, writer);
    float[] coords = new float[]{
        (float) center.getX(),
        (float) center.getY(),
        0f,
        (float) center.getX(),
        (float) center.getY(),
        radius * cycleCount};

    return PdfShading.type3(writer, colors[0], coords, DEFAULT_DOMAIN, function, null);
  }

  /**
   * Calculates the transformed radius of a {@link RadialGradientPaint}.
   * 
   * @param rgp
   *            the paint to inspect
   * @param at
   *            the Affine Transform to apply
   * @return the new radius
   */
  public static double measureTransformedRadius(RadialGradientPaint rgp, AffineTransform at) {

    float radius = rgp.getRadius();
    Point2D center = rgp.getCenterPoint();

    Point2D p1 = new Point2D.Double(center.getX() + radius, center.getY());
    Point2D p2 = new Point2D.Double(center.getX(), center.getY() + radius);
    // This overwrites the point returned by getCenterPoint in place. The outer radius points are
    // built before this from the untransformed center.
    at.transform(center, center);
    at.transform(p1, p1);
    at.transform(p2, p2);

    double l1 = Math.abs(p1.getX() - center.getX());
    double l2 = Math.abs(p2.getY() - center.getY());
    // Takes the smaller of the x-stretch and y-stretch of the radius. Under a scale of 2 by 3, a
    // radius of 10 gives 20. Rotation or shear is only reflected along the axes.
    return Math.min(l1, l2);
  }

  /**
   * Checks, if the given radius is smaller than one percent of the given
   * reference value.
   * 
   * @param radius
   *            the radius to check
   * @param min
   *            the reference value
   * @return <code>true</code>, if the radius is smaller than one percent of
   *         the reference value
   */
  public static boolean isBelowThreshold(double radius, double min) {

    // Example: a reference of 500 gives a limit of 5, so a radius of 4.9 is below the threshold.
    return radius < EPSILON * min;
  }

  /**
   * Counts the number of steps in a gradient with cycle count greater than one.
   * 
   * @param radius
   *            The radius to count.
   * @param distance
   *            The distance to which the steps should be counted.
   * @return Number of steps that fit into the distance.
   */
  public static int countSteps(double radius, double distance) {
    // The result is always at least 1. It is the smallest n with n times radius at least distance:
    // radius 3 and distance 10 gives 4. A radius of 0 or less with a positive distance never ends.
    double radiusSum = radius;
    int steps = 1;
    while (radiusSum < distance) {
      radiusSum += radius;
      steps++;
    }
    return steps;
  }

  /**
   * Needs at least two stops and one color per stop. The bounds are the inner stop fractions, and
   * each segment fades linearly (exponent 1) from one color to the next. A cycle count of 0 or
   * less returns null.
   */
  private static PdfFunction createGradientFunction(MultipleGradientPaint mgp, int cycleCount, PdfWriter writer) {
    PdfFunction ret = null;
    Color[] colors = mgp.getColors();
    float[] fractions = mgp.getFractions();
    float[] bounds = new float[fractions.length - 2];
    float[] encode = new float[(fractions.length - 1) * 2];

    // build single direction functions:

    PdfFunction[] singleDirection = new PdfFunction[colors.length - 1];
    for (int i = 0; i < fractions.length - 1; i++) {
      singleDirection[i] = PdfFunction.type2(writer, DEFAULT_DOMAIN, null, PdfShading.getColorArray(colors[i]), PdfShading.getColorArray(colors[i + 1]), 1f);
      if (i < fractions.length - 2) {
        bounds[i] = fractions[i + 1];
      }
      encode[2 * i] = 0f;
      encode[(2 * i + 1)] = 1f;
    }

    if (cycleCount == 1) {
      ret = createStitchingFunction(singleDirection, bounds, writer);
    } else if (cycleCount > 1) {

      // the function of a single cycle is referenced cycleCount times in the
      // stitching function
      PdfFunction reversed = createGradientFunction(mgp, 1, writer);
      PdfFunction[] array = new PdfFunction[cycleCount];
      for (int i = 0; i < cycleCount; i++) {
        array[i] = reversed;

      }
      ret = createStitchingFunction(array, null, writer);
    }
    return ret;

  }

  private static PdfFunction createStitchingFunction(PdfFunction[] functions, float[] bounds, PdfWriter writer) {
    // A single function needs no stitching and is returned unchanged. An empty or null array gives
    // null.
    if (functions != null && functions.length == 1) {
      return functions[0];
    } else if (functions == null || functions.length < 2) {
      return null;
    }
    // create bounds if the parameter is null
    if (bounds == null) {
      bounds = new float[functions.length - 1];
      for (int i = 0; i < bounds.length; i++) {
        // Even splits: 4 functions give the bounds 0.25, 0.5 and 0.75.
        bounds[i] = (float) (i + 1) / functions.length;
      }
    }

    // create encode
    float[] encode = new float[functions.length * 2];
    for (int i = 0; i < encode.length; i += 2) {
      encode[i] = 0f;
      encode[i + 1] = 1f;
    }

    // Returns null if the bounds passed in do not have exactly one fewer entry than the functions.
    if (bounds.length == functions.length - 1 && encode.length == functions.length * 2) {
      return PdfFunction.type3(writer, PdfPaintUtil.DEFAULT_DOMAIN, null, functions, bounds, encode);
    }
    return null;
  }
}
