/*
 * Static helpers for PDF output: page-space transforms that undo Java2D's downward y axis, a
 * recursive keyword search over PDF object trees, bit and PANOSE tests on font descriptors, axial
 * and radial shadings built from Java2D gradient paints, and validation of custom XMP. The shading
 * builders share createGradientFunction, which turns a paint's stops into per-segment
 * interpolation functions and joins them through createStitchFunction, once per period for
 * repeated gradients. No method keeps state; the public arrays serve as shared function domains
 * and extend flags.
 */
package com.dallator.pdfreactor.annotation;

import com.dallator.lowagie.text.pdf.LibraryAccess;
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
import com.dallator.security.SecureObjectFactory;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.core.util.FontEngine;
import com.dallator.xml.core.util.FontFace;
import com.dallator.xml.html.DocumentLoader2;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility methods for PDF-related operations.
 */
public class PdfUtil {

    /**
     * Domain values used for shadings and gradient functions.
     */
    public static final float[] UNIT_FRACTIONS = { 0f, 1f };

    /**
     * Extend flags used for shadings with more than two stops.
     */
    public static final boolean[] ENABLED_FLAGS = { true, true };

    /**
     * The tolerance factor used by {@link #isBelowTolerance(double, double)}.
     */
    public static final double TOLERANCE = 0.01;

    /**
     * The namespace of the root element of custom XMP metadata.
     */
    private static final String RDF_NAMESPACE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

    /**
     * The root element of custom XMP metadata.
     */
    private static final String RDF_ELEMENT = "RDF";

    /**
     * The only child element allowed inside the RDF element.
     */
    private static final String DESCRIPTION_ELEMENT = "Description";

    /**
     * Computes the matrix mapping the unit square at the given offset and scale into page coordinates.
     */
    public static double[] computePageMatrix(Graphics2D graphics2D, PdfContentByte cb, double offsetX, double offsetY, double scaleX, double scaleY) {
        // The starting matrix flips y about the page height, turning Java2D's top-left origin into
        // PDF's bottom-left origin; the graphics transform is then applied inside that flip.
        double[] matrix = new double[] { 1, 0, 0, -1, 0, cb.getPdfDocument().getPageSize().getHeight() };
        AffineTransform transform = new AffineTransform(matrix);
    	transform.concatenate(graphics2D.getTransform());

        // Offset and scale are skipped only when they would be identity, which leaves the result
        // the same.
        if (offsetX != 0.0d || offsetY != 0.0d) {
            transform.translate(offsetX, offsetY);
        }
        if (scaleX != 1.0d || scaleY != 1.0d) {
            transform.scale(scaleX, scaleY);
        }
        // The closing flip turns the unit square upside down so that unit y=1 lands at the top of
        // the drawn box. Example: page height 800, identity graphics transform, offset (10,20),
        // scale (100,50) map unit (0,0) to (10,730) and unit (0,1) to (10,780).
        transform.translate(0, 1);
        transform.scale(1, -1);
        // The input array is reused for the output, in AffineTransform's order m00, m10, m01, m11,
        // m02, m12.
        transform.getMatrix(matrix);

        return matrix;
    }

    public static AffineTransform getPageTransformWith(PdfGraphics2D g, AffineTransform at) {
        // A null extra transform returns the plain page transform; otherwise at is applied
        // innermost, before the graphics transform and the page flip.
        AffineTransform t = getPageTransform(g);
        if (at != null) {
            t.concatenate(at);
        }
        return t;
    }

    public static AffineTransform getPageTransform(PdfGraphics2D g) {
        // Same page flip as the first step of computePageMatrix, built from the content's page
        // height; a new transform is created on each call, so callers may modify it.
        AffineTransform t = AffineTransform.getTranslateInstance(0, g.getContent().getPdfDocument().getPageSize().getHeight());
        t.scale(1, -1);
        t.concatenate(g.getTransform());
        return t;
    }

    /**
     * Recursively searches the object for a name or string containing one of the keywords.
     */
    public static String findMatchingValue(PdfObject object, String[] keywords) {
        // The search is depth-first and returns the first hit in array order or in the
        // dictionary's key iteration order; a null object or no match gives null.
        String result = null;
        if (object == null) {
            return result;
        }

        if (object instanceof PdfArray) {
            PdfArray arr = (PdfArray)object;
            for (int i = 0; i < arr.length(); i++) {
                result = findMatchingValue(arr.getPdfObject(i), keywords);
                if (result != null) {
                    return result;
                }
            }
        } else if (object instanceof PdfDictionary) {
            PdfDictionary dict = (PdfDictionary)object;
            for (PdfName key : dict.getKeys()) {
                result = findMatchingValue(dict.get(key), keywords);
                if (result != null) {
                    return result;
                }
            }
        } else if (object instanceof PdfName || object instanceof PdfString) {
            // Matching is a case-sensitive substring test on toString, so a name or string is
            // returned whole when any keyword occurs inside it; other object kinds never match.
            String text = object.toString();
            for (int i = 0; i < keywords.length; i++) {
                if (text.indexOf(keywords[i]) > -1) {
                    result = text;
                    break;
                }
            }
        }

        return result;
    }

    public static final boolean isNonSymbolic(BaseFont baseFont) {
        // Bit 5 (value 32) of the descriptor value queried with 21 is tested first; otherwise the
        // value queried with 23 is passed to FontEngine.isTextFamily.
        return ((int)baseFont.getFontDescriptor(21, 0) >> 5 & 1) != 0 || FontEngine.isTextFamily((int)baseFont.getFontDescriptor(23, 0));
    }

    public static final boolean isLatinTextFont(BaseFont baseFont) {
        // Falls back to PANOSE byte 2 lying in the inclusive range 7 to 11 when the descriptor
        // tests fail.
        return isNonSymbolic(baseFont) || LibraryAccess.getPanose(baseFont, 2) >= 0x07 && LibraryAccess.getPanose(baseFont, 2) <= 0x0b;
    }

    public static final boolean isFixedPitch(BaseFont baseFont) {
        // Only bit 0 of the same descriptor value is tested.
        return ((int)baseFont.getFontDescriptor(21, 0) >> 0 & 1) != 0;
    }

    public static FontFace.FontStretch getFontFamilyClass(BaseFont font) {
        // The descriptor value is rounded and made zero-based. Example: 5.0 selects the fifth
        // FontStretch constant, while 0 or anything past the last constant gives NORMAL.
        final int index = (int)Math.round(font.getFontDescriptor(24, 0)) - 1;
        if (index >= 0 && index < FontFace.FontStretch.values().length) {
            return FontFace.FontStretch.values()[index];
        }
        return FontFace.FontStretch.NORMAL;
    }

    public static PdfShading createLinearShading(LinearGradientPaint paint, PdfWriter writer, Color[] cols) {

        final float[] fractions = paint.getFractions();
        final Point2D sp = paint.getStartPoint();
        final Point2D ep = paint.getEndPoint();

        PdfShading result = null;

        // Two stops use the simple axial shading from cols[0] to cols[1]; more stops use a
        // stitched function extended past both ends; fewer than two return null.
        if (fractions.length == 2) {
            //Simple shading
            result = PdfShading.simpleAxial(writer, (float)sp.getX(), (float)sp.getY(), (float)ep.getX(), (float)ep.getY(), cols[0], cols[1]);
        } else if (fractions.length > 2) {
            PdfFunction fcn = createGradientFunction(paint, 1, writer);
            result = PdfShading.type2(writer, cols[0], new float[] { (float)sp.getX(), (float)sp.getY(), (float)ep.getX(), (float)ep.getY() }, UNIT_FRACTIONS, fcn, ENABLED_FLAGS);
        }

        return result;
    }

    public static PdfShading createLinearRepeatShading(LinearGradientPaint paint, int repeats, PdfWriter writer, Color[] cols) {
        final Point2D sp = paint.getStartPoint();
        final Point2D ep = paint.getEndPoint();
        final PdfFunction fcn = createGradientFunction(paint, repeats, writer);

        // The axis end is pushed out by repeats-1 more copies of the start-to-end vector, so one
        // stitched period spans each copy. Example: start (0,0), end (10,0) and repeats 3 give the
        // axis (0,0)-(30,0) with periods at thirds. Extend is passed as null here.
        return PdfShading.type2(writer, cols[0],
            new float[] { (float)sp.getX(), (float)sp.getY(), (float)ep.getX() + ((float)ep.getX() - (float)sp.getX()) * (repeats - 1),
                (float)ep.getY() + ((float)ep.getY() - (float)sp.getY()) * (repeats - 1) }, UNIT_FRACTIONS, fcn, null);
    }

    public static PdfShading createRadialShading(RadialGradientPaint paint, PdfWriter writer, Color[] cols) {

        final float[] fractions = paint.getFractions();
        final Point2D cp = paint.getCenterPoint();
        final float radius = paint.getRadius();

        PdfShading result = null;

        // Both circles share the center; the inner one has radius 0 and the outer one the paint
        // radius.
        if (fractions.length == 2) {
            //Simple shading
            result = PdfShading.simpleRadial(writer, (float)cp.getX(), (float)cp.getY(), 0, (float)cp.getX(), (float)cp.getY(), radius, cols[0], cols[1]);
        } else if (fractions.length > 2) {
            final PdfFunction fcn = createGradientFunction(paint, 1, writer);
            result = PdfShading.type3(writer, cols[0],
                new float[] { (float)cp.getX(), (float)cp.getY(), 0, (float)cp.getX(), (float)cp.getY(), radius }, UNIT_FRACTIONS, fcn, ENABLED_FLAGS);
        }

        return result;
    }

    public static PdfShading createRadialRepeatShading(RadialGradientPaint paint, int repeats, PdfWriter writer, Color[] cols) {
        final Point2D cp = paint.getCenterPoint();
        final float radius = paint.getRadius();
        final PdfFunction fcn = createGradientFunction(paint, repeats, writer);


        // The outer radius grows to radius*repeats, so each stitched period covers one ring as
        // wide as the original radius.
        return PdfShading.type3(writer, cols[0], 
                new float[] { (float)cp.getX(), (float)cp.getY(), 0, (float)cp.getX(), (float)cp.getY(), radius * repeats }, UNIT_FRACTIONS, fcn, null);
}

    /**
     * Calculates the transformed radius along both principal axes.
     * Finds the minimum radius if these lengths differ.
     *
     * @param paint the Graphics2D paint to check
     * @param transform the transformation applied to the specified Paint
     *
     * @return the minimum radius
     */
    public static double getTransformedRadius(RadialGradientPaint paint, AffineTransform transform) {
        final float radius = paint.getRadius();
        final Point2D c = paint.getCenterPoint();
        // Points one radius along x and along y from the center are transformed together with it,
        // and the shorter transformed distance is returned. Example: scale (2,0.5) with radius 10
        // gives distances 20 and 5, so 5.
        final Point2D rx = new Point2D.Double(c.getX() + radius, c.getY());
        final Point2D ry = new Point2D.Double(c.getX(), c.getY() + radius);
        transform.transform(c, c);
        transform.transform(rx, rx);
        transform.transform(ry, ry);
        return Math.min(rx.distance(c), ry.distance(c));
    }

    /**
     * Returns true if the specified value is considered negligible.
     *
     * @param value the value to validate
     * @param reference the reference value
     *
     * @return the evaluation result
     *
     * @see #TOLERANCE
     */
    public static boolean isBelowTolerance(double value, double reference) {
        // The threshold is one percent of the reference and the comparison is strict. Example:
        // reference 200 makes values below 2 negligible, but exactly 2 is not.
        return value < reference * TOLERANCE;
    }

    public static int countStepsToReach(double distance, double offset) {
        // Returns the smallest n of at least 1 with n*distance >= offset. Example: distance 3 and
        // offset 10 accumulate 3, 6, 9, 12 and return 4. The loop ends only once the sum reaches
        // offset, so a positive distance is needed whenever offset exceeds it.
        int result = 1;
        double acc = distance;
        while (acc < offset) {
            acc += distance;
            result++;
        }
        return result;
    }
    
    /**
     * Validates custom XMP metadata.
     *
     * @return an error message, or null if the metadata is valid
     */
    public static String validateCustomXmp(String customXmp) {
        // Every error message shares this prefix; null is returned only after all checks pass.
        String pre = "Custom XMP is invalid: ";

        if (StringUtils.isEmpty(customXmp)) {
            return pre + "Content is empty.";
        }
        
        Document document = null;

        try {
            XMLSource s = new XMLSource();
            s.setDocument(customXmp);

            // The document comes from the processor supplied by SecureObjectFactory; any exception
            // while loading becomes an error message carrying the exception text.
            DocumentLoader2 dl = SecureObjectFactory.createXmlProcessor();
            dl.setPrimaryMode(1);
            document = dl.loadDocument(s).getDocument();
            
        } catch (Exception ex) {
            return pre + "Could not be parsed as XML: " + ex.getMessage();
        }

        // RDF elements are matched by namespace and local name, so any prefix is accepted; several
        // may appear and each is checked.
        NodeList allRdfElements = document.getElementsByTagNameNS(RDF_NAMESPACE, RDF_ELEMENT);
        if (allRdfElements.getLength() == 0) {
            
            String s = StringUtils.collapseSpaces(customXmp);
            return pre + "No RDF element found.";
        }

        // Only rdf:Description elements are allowed as children of rdf:RDF
        for(int i=0; i<allRdfElements.getLength(); i++){
            // This holds the first element child of the RDF element; when there is none, the loop
            // below does not run and the element passes.
            Element rdfElement = toElement(allRdfElements.item(i));

            Element child = rdfElement;
            while (child != null) {
                // Each element child in turn must be an RDF-namespaced Description. The first one
                // that is not is serialized, whitespace-collapsed and shortened to 100 characters
                // for the message.
                if (child.getLocalName().equals(DESCRIPTION_ELEMENT)
                        && RDF_NAMESPACE.equals(child.getNamespaceURI())) {
                    child = nextElementSibling(child);
                } else {
                    String str = StringUtils.collapseSpaces(NodeUtils.toXmlString(child));
                    String subtext = StringUtils.abbreviateMiddle(str, 100);
                    return pre + "RDF element contains invalid child element: " + subtext;
                }
            }           
        }
                
        return null;
    }

    private static Element toElement(Node node) {
        // Returns the first child node of element type, cast to Element.
        return (Element)NodeUtils.findFirstChildOfType(node, Node.ELEMENT_NODE);
    }

    private static Element nextElementSibling(Node node) {
        // The search starts at the following sibling, so the given node itself is not returned.
        return (Element)DomUtil.nextOfType(node.getNextSibling(), Node.ELEMENT_NODE);
    }

    private static PdfFunction createGradientFunction(MultipleGradientPaint paint, int repeats, PdfWriter pdfWriter) {

        PdfFunction result = null;

        final Color[] cols = paint.getColors();
        final float[] fractions = paint.getFractions();

        // For n fractions there are n-1 color segments and n-2 interior stops. Example: fractions
        // {0, 0.3, 1} give two segments joined at 0.3.
        final float[] stops = new float[fractions.length - 2];
        final float[] encode = new float[(fractions.length - 1) * 2];
        final PdfFunction[] funcs = new PdfFunction[cols.length - 1];

        for (int i = 0; i < (fractions.length - 1); i++) {
            // Each segment is an exponential function with exponent 1, that is linear
            // interpolation from color i to color i+1 over [0,1]; the colors come from the paint
            // itself, not from the cols arrays callers pass.
            funcs[i] = PdfFunction.type2(pdfWriter, UNIT_FRACTIONS, null, PdfShading.getColorArray(cols[i], false), PdfShading.getColorArray(cols[i + 1], false), 1.0f);
            if (i < (fractions.length - 2)) {
                stops[i] = fractions[i + 1];
            }
            encode[2 * i] = 0f;
            encode[2 * i + 1] = 1f;
        }

        // One repeat stitches the segments at the paint's fractions. More repeats first build that
        // single period recursively and then stitch repeats copies at even spacing. Zero or
        // negative repeats yield null.
        if (repeats == 1) {
            result = createStitchFunction(funcs, stops, pdfWriter);
        } else if (repeats > 1) {
            PdfFunction single = createGradientFunction(paint, 1, pdfWriter);
            PdfFunction[] functions = new PdfFunction[repeats];
            for (int i = 0; i < repeats; i++) {
                functions[i] = single;
            }
            result = createStitchFunction(functions, null, pdfWriter);
        }

        return result;
    }

    private static PdfFunction createStitchFunction(PdfFunction[] functions, float[] stops, PdfWriter pdfWriter) {
        if ((functions != null) && functions.length == 1) {
            // A single function needs no stitching and is returned as is; two-stop paints produce
            // this case.
            return functions[0];
        }

        if ((functions != null) && functions.length >= 2) {
            if (stops == null) {
                // Missing stops are spread evenly. Example: four functions give stops 0.25, 0.5
                // and 0.75.
                stops = new float[functions.length - 1];
                for (int i = 0; i < stops.length; i++) {
                    stops[i] = (float)(i + 1) / functions.length;
                }
            }

            final float[] encode = new float[functions.length * 2];

            // Each sub-function gets the encode pair 0 to 1, so it runs over its whole domain
            // within its own interval.
            for (int i = 0; i < encode.length; i += 2) {
                encode[i] = 0;
                encode[i + 1] = 1.0F;
            }

            // Supplied stops of the wrong length make the method return null instead of building
            // the function.
            if (stops.length != functions.length - 1 || encode.length != functions.length * 2) {
                return null;
            }

            return PdfFunction.type3(pdfWriter, UNIT_FRACTIONS, null, functions, stops, encode);
        } else {
            // Null or empty input gives null.
            return null;
        }
    }

}
