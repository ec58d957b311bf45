package com.dallator.pdfreactor.image;

import com.dallator.lowagie.text.pdf.PdfAnnotation;
import com.dallator.lowagie.text.pdf.PdfArray;
import com.dallator.lowagie.text.pdf.PdfDictionary;
import com.dallator.lowagie.text.pdf.PdfIndirectReference;
import com.dallator.lowagie.text.pdf.PdfName;
import com.dallator.lowagie.text.pdf.PdfNumber;
import com.dallator.lowagie.text.pdf.PdfObject;
import com.dallator.lowagie.text.pdf.PdfReader;
import com.dallator.lowagie.text.pdf.PdfRectangle;
import com.dallator.lowagie.text.pdf.PdfWriter;
import com.dallator.util.Log;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * Copies external URI link annotations from a page of a read PDF into the writer. Their
 * coordinates are mapped with the same matrix that placed the page, so the links land on the drawn
 * content.
 */
public class LinkImporter {

  private LinkImporter() {
  }

  public static void importLinks(final PdfReader reader,
      final PdfWriter writer, final int pageNumber, final float m00,
      final float m10, final float m01, final float m11, final float m02,
      final float m12, final Log log) {
    final ArrayList<PdfAnnotation.PdfImportedLink> links = getLinks(reader, pageNumber);
    for (final PdfAnnotation.PdfImportedLink link : links) {
      // Internal links are skipped; only external targets are imported.
      if (!link.isInternal()) {
        try {
          // An IllegalArgumentException is dropped silently, which also covers structures rejected
          // by the nesting limit in copyObject. Any other failure is only logged, and only if a
          // log was given.
          importLink(link, writer, pageNumber, m00, m10, m01, m11, m02, m12);
        } catch (IllegalArgumentException e) {
          // ignore invalid coordinate arrays
        } catch (Exception e) {
          if (log != null) {
            log.throwable(e, "Unexpected error importing PDF link.");
          }
        }
      }
    }
  }

  private static void importLink(final PdfAnnotation.PdfImportedLink link,
      final PdfWriter writer, final int pageNumber, final float m00,
      final float m10, final float m01, final float m11, final float m02,
      final float m12) {
    final PdfAnnotation annotation = link.createAnnotation(writer);
    // The annotation is created before the check, but non-URI links are never added to the writer.
    if (!isUriLink(annotation)) {
      return;
    }
    transformAnnotation(annotation, m00, m10, m01, m11, m02, m12);
    // The return value is not needed: PdfAnnotation is not exactly PdfDictionary, so
    // copyObjectDepth resolves its entries in place.
    copyObject(annotation);
    writer.addAnnotation(annotation);
  }

  /**
   * Loosely checks for a URI action dictionary with a URI string value.
   * 
   * @param annotation
   *          the annotation link dictionary
   * @return whether the link is an external URI link
   */
  private static boolean isUriLink(final PdfDictionary annotation) {
    final PdfDictionary actionDict = annotation.getAsDict(PdfName.A);
    return actionDict != null
        && PdfName.URI.equals(actionDict.getAsName(PdfName.S))
        && actionDict.getAsString(PdfName.URI) != null;
  }

  /**
   * Transforms the QUADPOINTS or RECT coordinates of a link annotation and also
   * updates the RECT value accordingly.
   * 
   * @param annotation
   *          the PDF annotation
   * @param m00
   *          the transformation matrix value
   * @param m10
   *          the transformation matrix value
   * @param m01
   *          the transformation matrix value
   * @param m11
   *          the transformation matrix value
   * @param m02
   *          the transformation matrix value
   * @param m12
   *          the transformation matrix value
   */
  private static void transformAnnotation(final PdfAnnotation annotation,
      final float m00, final float m10, final float m01, final float m11,
      final float m02, final float m12) {
    final PdfArray rect = annotation.getAsArray(PdfName.RECT);
    final PdfArray quadPoints = annotation.getAsArray(PdfName.QUADPOINTS);
    if (rect == null
        || rect.size() != 4
        || (quadPoints != null && (quadPoints.size() % 8) != 0)) {
      throw new IllegalArgumentException(
          "Illegal coordinate count in array.");
    }
    // Without rotation or shear, transforming the two RECT corners keeps the rectangle
    // axis-aligned. Otherwise the four corners become QuadPoints and RECT becomes their bounding
    // box.
    if (quadPoints == null && m10 == 0 && m01 == 0) {
      transformCoordinates(rect, m00, m10, m01, m11, m02, m12);
      annotation.put(PdfName.RECT, rect);
    } else {
      final PdfArray newQuadPoints;
      // An empty QuadPoints array passes the size check (0 % 8 == 0), so it is treated as absent
      // and rebuilt from RECT.
      if (quadPoints != null && !quadPoints.isEmpty()) {
        newQuadPoints = new PdfArray(quadPoints.getArrayList());
      } else {
        newQuadPoints = quadPointsFromRect(rect);
      }

      transformCoordinates(newQuadPoints, m00, m10, m01, m11, m02, m12);

      annotation.put(PdfName.QUADPOINTS, newQuadPoints);
      annotation.put(PdfName.RECT, boundingRectangle(newQuadPoints));
    }
  }

  /**
   * Transforms the given coordinate array by the given transformation matrix in
   * place.
   * 
   * @param array
   *          coordinates
   * @param m00
   *          the transformation matrix value
   * @param m10
   *          the transformation matrix value
   * @param m01
   *          the transformation matrix value
   * @param m11
   *          the transformation matrix value
   * @param m02
   *          the transformation matrix value
   * @param m12
   *          the transformation matrix value
   * @throws IllegalArgumentException
   *           a non-number value in the array
   */
  private static void transformCoordinates(final PdfArray array,
      final float m00, final float m10, final float m01, final float m11,
      final float m02, final float m12) throws IllegalArgumentException {
    // The float[] order follows java.awt.geom.AffineTransform, so x' = m00*x + m01*y + m02 and y'
    // = m10*x + m11*y + m12.
    final Point2D p = new Point2D.Double();
    final AffineTransform at = new AffineTransform(new float[] { m00, m10,
        m01, m11, m02, m12 });

    // Steps in pairs. RECT has exactly 4 entries and QuadPoints a multiple of 8, so the length is
    // always even.
    for (int i = 0; i < array.size(); i+=2) {
      final PdfNumber x = array.getAsNumber(i + 0);
      final PdfNumber y = array.getAsNumber(i + 1);

      if (x == null || y == null) {
        throwNonNumber();
      }
      p.setLocation(x.doubleValue(), y.doubleValue());
      at.transform(p, p);

      array.set(i + 0, new PdfNumber(p.getX()));
      array.set(i + 1, new PdfNumber(p.getY()));
    }
  }

  /**
   * Creates a QUADPOINTS array from RECT coordinates.
   * 
   * @param rect
   *          the four RECT coordinates
   * @return an array with four QUAD points representing the same rectangle.
   * @throws IllegalArgumentException
   *           a non-number value in the array.
   */
  private static PdfArray quadPointsFromRect(final PdfArray rect) {
    final PdfNumber x1 = rect.getAsNumber(0);
    final PdfNumber y1 = rect.getAsNumber(1);
    final PdfNumber x2 = rect.getAsNumber(2);
    final PdfNumber y2 = rect.getAsNumber(3);

    if (x1 == null || y1 == null || x2 == null || y2 == null) {
      throwNonNumber();
    }

    // The corners run (x1,y1), (x2,y1), (x2,y2), (x1,y2) around the perimeter. For example, RECT
    // [0 0 10 5] gives 0 0 10 0 10 5 0 5.
    final PdfArray quadPoints = new PdfArray();
    quadPoints.add(x1);
    quadPoints.add(y1);
    quadPoints.add(x2);
    quadPoints.add(y1);
    quadPoints.add(x2);
    quadPoints.add(y2);
    quadPoints.add(x1);
    quadPoints.add(y2);
    return quadPoints;
  }

  /**
   * Determines the bounding rectangle of the given coordinates. Also grows the
   * rectangle by two points in all directions.
   * 
   * @param array
   *          coordinates
   * @return a rectangle of the given coordinates
   * @throws IllegalArgumentException
   *           a non-number value in the array.
   */
  private static PdfRectangle boundingRectangle(final PdfArray array) {
    // The extremes start inverted so that the first pair sets all four. Callers always pass at
    // least one pair.
    double minx = Double.MAX_VALUE;
    double miny = Double.MAX_VALUE;
    double maxx = -Double.MAX_VALUE;
    double maxy = -Double.MAX_VALUE;

    for (int i = 0; i < array.size(); i+=2) {
      final PdfNumber x = array.getAsNumber(i);
      final PdfNumber y = array.getAsNumber(i + 1);

      if (x == null || y == null) {
        throwNonNumber();
      }
      final double dx = x.doubleValue();
      final double dy = y.doubleValue();

      minx = Math.min(minx, dx);
      miny = Math.min(miny, dy);
      maxx = Math.max(maxx, dx);
      maxy = Math.max(maxy, dy);
    }

    // The result is padded by 2 on every side; x values from 10 to 50 give 8 to 52. The entries
    // are then overwritten with values computed in double.
    final PdfRectangle rect = new PdfRectangle((float) minx - 2,
        (float) miny - 2, (float) maxx + 2, (float) maxy + 2);
    rect.set(0, new PdfNumber(minx - 2));
    rect.set(1, new PdfNumber(miny - 2));
    rect.set(2, new PdfNumber(maxx + 2));
    rect.set(3, new PdfNumber(maxy + 2));
    return rect;
  }

  /**
   * All indirect references get replaced with the real objects, so we can
   * replace them easily.
   * 
   * This method will only behave on {@link PdfDictionary} and {@link PdfArray},
   * all other objects get returned as they are.
   * 
   * @param in
   *          the read-only dictionary
   * @return a fully resolved version
   */
  private static PdfObject copyObject(final PdfObject in) {
    // The depth limit of 100 bounds recursion, including on reference cycles. Deeper structures
    // throw IllegalArgumentException.
    return copyObjectDepth(in, 100);
  }

  private static PdfObject copyObjectDepth(final PdfObject inO,
      final int depth) {
    if (depth < 1) {
      throw new IllegalArgumentException(
          "PDF structure too deeply nested");
    }
    final PdfObject object;
    if (inO instanceof PdfIndirectReference) {
      object = PdfReader.getPdfObject(inO);
    } else {
      object = inO;
    }
    if (object instanceof PdfDictionary) {
      final PdfDictionary in = (PdfDictionary) object;
      final PdfDictionary out;
      // Only an exact PdfDictionary gets a fresh copy; subclasses such as the annotation keep
      // their identity.
      if (object.getClass() == PdfDictionary.class) {
        out = new PdfDictionary();
      } else {
        // subclasses are updated in place
        out = in;
      }
      for (final PdfName key : (java.util.Set<PdfName>) in.getKeys()) {
        final PdfObject value = in.get(key);
        out.put(key, copyObjectDepth(value, depth - 1));
      }
      return out;
    }
    if (object instanceof PdfArray) {
      final PdfArray in = (PdfArray) object;
      final PdfArray out;
      if (object.getClass() == PdfArray.class) {
        out = new PdfArray();
        for (int i = 0; i < in.size(); i++) {
          out.add(copyObjectDepth(in.getPdfObject(i), depth - 1));
        }
      } else {
        // subclasses are updated in place
        out = in;
        for (int i = 0; i < in.size(); i++) {
          out.set(i, copyObjectDepth(in.getPdfObject(i), depth - 1));
        }
      }
      return out;
    }
    return object;
  }

  private static void throwNonNumber() {
    throw new IllegalArgumentException(
        "Array contains non number value.");
  }

  private static ArrayList<PdfAnnotation.PdfImportedLink> getLinks(final PdfReader reader,
      final int pageNumber) {
    return reader.getLinks(pageNumber);
  }
}
