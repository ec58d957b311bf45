package com.dallator.pdfreactor.annotation;

import com.dallator.lowagie.text.pdf.LibraryAccess;
import com.dallator.lowagie.text.Rectangle;
import com.dallator.lowagie.text.pdf.BaseFont;
import com.dallator.lowagie.text.pdf.GrayColor;
import com.dallator.lowagie.text.pdf.PdfArray;
import com.dallator.lowagie.text.pdf.PdfContentByte;
import com.dallator.lowagie.text.pdf.PdfDictionary;
import com.dallator.lowagie.text.pdf.PdfFunction;
import com.dallator.lowagie.text.pdf.PdfGState;
import com.dallator.lowagie.text.pdf.PdfName;
import com.dallator.lowagie.text.pdf.PdfObject;
import com.dallator.lowagie.text.pdf.PdfShading;
import com.dallator.lowagie.text.pdf.PdfString;
import com.dallator.lowagie.text.pdf.PdfTemplate;
import com.dallator.lowagie.text.pdf.PdfTransparencyGroup;
import com.dallator.lowagie.text.pdf.PdfWriter;
import com.dallator.security.SecureObjectFactory;
import com.dallator.util.TextUtils;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.core.util.CssFontUtil;
import com.dallator.xml.core.util.FontFace2;
import com.dallator.xml.htmlmodel.SourceLoader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The PdfPaintUtils class contains helper methods that are relevant for the PdfGraphics2D
 * class.
 */
public class PdfPaintUtils {

	/**
	 * The default Domain value for gradients, which is {0, 1}.
	 */
	public static final float[] DOMAIN_UNIT = {0f, 1f};

	/**
	 * The default Extend value for gradients, which is {true, true}.
	 */
	public static final boolean[] EXTEND_BOTH = {true, true};

	/**
	 * Used when computing the Encode array for forward-oriented gradients.
	 */
	private static final float[] ENCODE_FORWARD = {0f, 1f};

	/**
	 * Used when computing the Encode array for reflected gradients.
	 */
	private static final float[] ENCODE_REFLECT = {0f, 1f, 1f, 0f};

	/** The RDF namespace */
	private static final String RDF_NAMESPACE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

	/** The RDF tag */
	private static final String RDF_TAG = "RDF";

	/** The RDF description tag */
	private static final String DESCRIPTION_TAG = "Description";


	/**
	 * Returns a matrix, representing the concatenation of the specified matrices.
	 */
	public static double[] computeMatrix(Graphics2D g2, PdfContentByte cb, double dx,
	                                     double dy, double sx, double sy) {
		// No extra transform, and the one-unit shift is applied.
		return computeMatrix(g2, cb, dx, dy, sx, sy, null, false);
	}

	/**
	 * Returns a matrix, representing the concatenation of the specified matrices.
	 */
	public static double[] computeMatrix(Graphics2D g2, PdfContentByte cb, double dx,
	                                     double dy, double sx, double sy, AffineTransform at, boolean definedParallel) {
		// The matrix flips the y axis.
		double page[] = {1d, 0d, 0d, -1d, 0d, cb.getPdfDocument().getPageSize().getHeight()};

		// The base matrix is concatenated with the transform of g2
		AffineTransform base = new AffineTransform(page);
		// Order matters: the page flip comes first, then the g2 transform, at, translate and
		// scale, and finally the shift and the flip back.
		base.concatenate(g2.getTransform());

		// Transform matrix
		if (at != null && !at.isIdentity()) {
			base.concatenate(at);
		}

		// Translate matrix
		// The transform is necessary only if dx and dy are not 0.
		if (dx != 0 || dy != 0) {
			base.translate(dx, dy);
		}

		// Scale matrix
		// The transform is necessary only if sx and sy are not 1.
		if (sx != 1 || sy != 1) {
			base.scale(sx, sy);
		}

		// Shift by one unit unless the pattern is defined parallel.
		if (!definedParallel) {
			base.translate(0, 1);
		}

		// Example: page height 800 with everything else identity gives {1,0,0,1,0,800} when
		// parallel, and {1,0,0,1,0,799} otherwise.
		base.scale(1, -1);

		// The six entries are written back into page, which is reused as the result.
		base.getMatrix(page);

		return page;
	}

	public static AffineTransform getPageTransform(PdfGraphics2D g2, AffineTransform backupTransform) {
		AffineTransform trans = getPageTransform(g2);

		// backupTransform is concatenated last, so it acts on points first.
		if (backupTransform != null) {
			trans.concatenate(backupTransform);
		}

		return trans;
	}

	public static AffineTransform getPageTransform(PdfGraphics2D g2) {
		double height = g2.getContentByte().getPdfDocument().getPageSize().getHeight();

		// Flips y so that a user y of 0 lands at the page height, for example 800.
		AffineTransform trans = AffineTransform.getTranslateInstance(0, height);
		trans.scale(1, -1);

		trans.concatenate(g2.getTransform());

		return trans;
	}

	/**
	 * Checks the name or names of an Dictionary/Name or a String against a list on display
	 * name options.
	 */
	public static String findMatchingString(PdfObject obj, String[] options) {

		// Depth-first: arrays in index order, dictionaries in key order. The first name or string
		// containing any option as a substring is returned whole, and a null obj gives null.
		String match = null;

		if (obj == null) {
			return match;
		}

		if (obj instanceof PdfArray) {
			PdfArray array = (PdfArray)obj;
			for (int i = 0; i < array.length(); i++) {
				match = findMatchingString(array.getPdfObject(i), options);
				if (match != null) {
					return match;
				}
			}
		} else if (obj instanceof PdfDictionary) {
			PdfDictionary d = (PdfDictionary)obj;
			for (PdfName name : (java.util.Set<PdfName>) d.getKeys()) {
				match = findMatchingString(d.get(name), options);
				if (match != null) {
					return match;
				}
			}
		} else if (obj instanceof PdfName || obj instanceof PdfString) {
			String name = obj.toString();
			for (int i = 0; i < options.length; i++) {
				if (name.indexOf(options[i]) > -1) {
					return name;
				}
			}
		}

		return match;
	}

	/**
	 * Checks if the non-symbolic flag of a BaseFont is set or its weight is bold.
	 */
	public static final boolean isNonSymbolic(BaseFont base) {
		// 1 << 5 is 32, the sixth bit counting from 1. Either this bit or a bold weight makes the
		// result true.
		int flags = (int)LibraryAccess.getFontDescriptor(base, 21, 0);

		// bit 6
		if ((flags & (1 << 5)) != 0) {
			return true;
		}

		// A bold weight also counts.
		int weight = (int)LibraryAccess.getFontDescriptor(base, 23, 0);
		if (CssFontUtil.isBoldWeight(weight)) {
			return true;
		}

		return false;
	}

	/**
	 * Checks if a BaseFont a sans serif like font.
	 */
	public static final boolean isSansSerifLike(BaseFont base) {
		// It is non symbolic.
		return PdfPaintUtils.isNonSymbolic(base)
		// Or its Panose value at index 2 lies between 7 and 11
				|| (LibraryAccess.getPanose(base, 2) >= 7 &&
				LibraryAccess.getPanose(base, 2) <= 11);
	}

	/**
	 * Checks if a BaseFont is a fixed size font.
	 */
	public static final boolean isFixedPitch(BaseFont base) {

		// 1 << 0 is 1, the lowest bit.
		int flags = (int)LibraryAccess.getFontDescriptor(base, 21, 0);

		// bit 1
		return ((flags & (1 << 0)) != 0);
	}

	/**
	 * Return the PDF font stretch of a font.
	 */
	public static FontFace2.FontStretch getFontStretch(BaseFont base) {

		// The value is 1-based and rounded, so 2.6 gives index 2. A value of 0 or one past the
		// last constant falls back to NORMAL.
		int index = Math.round(LibraryAccess.getFontDescriptor(base, 24, 0)) - 1;

		FontFace2.FontStretch[] vals = FontFace2.FontStretch.values();

		return (index >= 0 && index < vals.length) ? vals[index] : FontFace2.FontStretch.NORMAL;
	}

	/**
	 * Creates a PDF shading from a linear gradient.
	 *
	 * @param gradient the java shading
	 * @param writer   the content writer
	 * @param colors   the colors of the gradient stops
	 * @return a PDF shading
	 */
	public static PdfShading createLinearShading(LinearGradientPaint gradient, PdfWriter writer, Color[] colors) {

		float[] fractions = gradient.getFractions();
		Point2D start = gradient.getStartPoint();
		Point2D end = gradient.getEndPoint();

		PdfShading shading = null;

		// Two stops give a simple axial shading and more stops give a stitched function. Fewer
		// than two stops return null. colors needs at least as many entries as fractions.
		if (fractions.length == 2) {
			shading = PdfShading.simpleAxial(writer,
					(float)start.getX(), (float)start.getY(),
					(float)end.getX(), (float)end.getY(),
					colors[0], colors[1]);
		} else if (fractions.length > 2) {
			PdfFunction function = createFunction(gradient, 1, writer, colors);

			shading = PdfShading.type2(writer, colors[0],
					new float[]{
							(float)start.getX(), (float)start.getY(),
							(float)end.getX(), (float)end.getY()
					}, DOMAIN_UNIT, function, EXTEND_BOTH);
		}

		return shading;
	}

	/**
	 * Creates a PDF shading from a repeated linear gradient.
	 *
	 * @param gradient the java shading
	 * @param sweep    number of sections
	 * @param writer   the content writer
	 * @param colors   the colors of the gradient stops
	 * @return a PDF shading
	 */
	public static PdfShading createLinearShading(LinearGradientPaint gradient, int sweep, PdfWriter writer,
	                                             Color[] colors) {

		// The function repeats the stops 2*sweep times. Example: x from 0 to 10 with sweep 3 gives
		// spX 20 and epX 30, an axis from -20 to 40: six segments of 10, matching the function
		// count.
		PdfFunction function = createFunction(gradient, 2 * sweep, writer, colors);

		Point2D start = gradient.getStartPoint();
		Point2D end = gradient.getEndPoint();

		// Extend the axis backwards and forwards by the repeated sections.
		float spX = ((float)end.getX() - (float)start.getX()) * (sweep - 1);
		float spY = ((float)end.getY() - (float)start.getY()) * (sweep - 1);
		float epX = ((float)end.getX() - (float)start.getX()) * sweep;
		float epY = ((float)end.getY() - (float)start.getY()) * sweep;

		return PdfShading.type2(
				writer,
				colors[0],
				new float[]{
						(float)start.getX() - spX,
						(float)start.getY() - spY,
						(float)end.getX() + epX,
						(float)end.getY() + epY
				},
				DOMAIN_UNIT, function, null);
	}

	/**
	 * Creates a PDF shading from a radial gradient.
	 *
	 * @param gradient the java shading
	 * @param writer   the content writer
	 * @param colors   the colors of the gradient stops
	 * @return a PDF shading
	 */
	public static PdfShading createRadialShading(RadialGradientPaint gradient, PdfWriter writer, Color[] colors) {

		float[] fractions = gradient.getFractions();
		Point2D center = gradient.getCenterPoint();
		Point2D focus = gradient.getFocusPoint();
		float radius = gradient.getRadius();

		PdfShading shading = null;

		// Same stop-count rule as the linear case; the inner circle has radius 0 at the focus.
		if (fractions.length == 2) {
			shading = PdfShading.simpleRadial(writer,
					(float)focus.getX(), (float)focus.getY(), 0f,
					(float)center.getX(), (float)center.getY(), radius,
					colors[0], colors[1]);
		} else if (fractions.length > 2) {
			PdfFunction function = createFunction(gradient, 1, writer, colors);

			shading = PdfShading.type3(writer, colors[0],
					new float[]{
							(float)focus.getX(), (float)focus.getY(), 0f,
							(float)center.getX(), (float)center.getY(), radius
					}, DOMAIN_UNIT, function, EXTEND_BOTH);
		}

		return shading;
	}

	/**
	 * Creates a PDF shading from a repeated radial gradient.
	 *
	 * @param gradient the java shading
	 * @param sweep    number of sections
	 * @param writer   the content writer
	 * @param colors   the colors of the gradient stops
	 * @return a PDF shading
	 */
	public static PdfShading createRadialShading(RadialGradientPaint gradient, int sweep, PdfWriter writer,
	                                             Color[] colors) {

		Point2D center = gradient.getCenterPoint();
		Point2D focus = gradient.getFocusPoint();
		float radius = gradient.getRadius();

		// There are sweep copies over radius*sweep. Example: radius 10 and sweep 3 give 30, with
		// each copy spanning 10. There is no backward extension because radii start at 0.
		PdfFunction function = createFunction(gradient, sweep, writer, colors);

		return PdfShading.type3(writer, colors[0],
				new float[]{
						(float)focus.getX(), (float)focus.getY(), 0f,
						(float)center.getX(), (float)center.getY(), radius * sweep
				}, DOMAIN_UNIT, function, null);
	}

	public static double getTransformedRadius(RadialGradientPaint gradient, AffineTransform gp) {

		float radius = gradient.getRadius();

		Point2D centerPoint = gradient.getCenterPoint();
		Point2D rightPoint = new Point2D.Double(
				centerPoint.getX() + radius, centerPoint.getY());
		Point2D upperPoint = new Point2D.Double(
				centerPoint.getX(), centerPoint.getY() + radius);

		// The points are transformed in place.
		gp.transform(centerPoint, centerPoint);
		gp.transform(rightPoint, rightPoint);
		gp.transform(upperPoint, upperPoint);

		// Measures the transformed lengths of both radius vectors, taking the smaller. A scale of
		// (2,3) on radius 10 gives 20, and a 90° rotation leaves it at 10.
		return Math.min(rightPoint.distance(centerPoint),
				upperPoint.distance(centerPoint));
	}

	/**
	 * Compute the number of segments/shadings needed for certain mesh shadings.
	 *
	 * @param threshold    the distance at which the sweep has a valid value.
	 * @param circumfrence the length of the line to sweep.
	 * @return number of segments, at least 2.
	 */
	public static int computeSegmentCount(double threshold, double circumfrence) {
		// Example: threshold 5 and length 12 give ceil(2.4), which is 3. A zero length gives 2. A
		// zero threshold gives infinity, which the cast turns into Integer.MAX_VALUE.
		double sweep = Math.ceil(circumfrence / threshold);

		return Math.max(2, (int)sweep);
	}


	/**
	 * Converts the alpha values of the given colors to gray colors.
	 */
	public static Color[] toGrayColors(Color[] colors) {
		Color[] grays = new Color[colors.length];

		for (int i = 0; i < colors.length; i++) {
			// Only alpha is kept and the RGB values are dropped. The result is meant for a
			// luminosity mask like the one applySoftMask builds.
			grays[i] = new GrayColor(colors[i].getAlpha());
		}

		return grays;
	}

	/**
	 * Applies a soft mask to the current graphics state based on transparency values in the
	 * specified shading, with luminosity calculation.
	 *
	 * @param shading           the shading defining the mask
	 * @param shadingToUserTrans transform applied to the shading coordinates
	 * @param cb                the content byte to apply the mask to
	 */
	public static void applySoftMask(PdfShading shading, AffineTransform shadingToUserTrans, PdfContentByte cb) {

		PdfTransparencyGroup group = new PdfTransparencyGroup();

		// The isolated gray group is sized to the page; under a Luminosity mask, the painted gray
		// values act as opacity.
		group.setIsolated(true);
		group.put(PdfName.CS, PdfName.DEVICEGRAY);

		Rectangle bBox = cb.getPdfWriter().getPageSize();
		PdfTemplate transparency = cb.createTemplate(bBox.getWidth(), bBox.getHeight());
		transparency.transform(shadingToUserTrans);
		transparency.paintShading(shading);
		transparency.setGroup(group);

		PdfDictionary maskDict = new PdfDictionary(PdfName.MASK);
		maskDict.put(PdfName.S, new PdfName("Luminosity"));
		maskDict.put(new PdfName("G"), transparency.getIndirectReference());

		PdfGState gstate = new PdfGState();

		gstate.put(PdfName.SMASK, maskDict);

		// Replaces the graphics state, so the mask affects what is painted after this call.
		cb.setGState(gstate);
	}

	/**
	 * Validate the given XMP.
	 */
	public static String validateXmp(String xmp) {

		// Returns null when the XMP is valid and an error message otherwise.
		String errorPrefix = "Custom XMP is invalid: ";

		if (TextUtils.isEmpty(xmp)) {
			return errorPrefix + "Content is empty.";
		}

		Document doc = null;
		try {
			XMLSource source = new XMLSource();
			source.setDocument(xmp);
			SourceLoader xmlProcessor = SecureObjectFactory.createXmlProcessor();
			xmlProcessor.setInputType(SourceLoader.DocumentType2.XML);
			Document xmpDoc = xmlProcessor.process(source).getDocument();

			doc = xmpDoc;

		} catch (Exception ex) {
			// Any exception from parsing becomes a message instead of being thrown.
			return errorPrefix + "Could not be parsed as XML: " + ex.getMessage();
		}

		NodeList rdfList = doc.getElementsByTagNameNS(RDF_NAMESPACE, RDF_TAG);

		if (rdfList.getLength() == 0) {
			TextUtils.collapseSpaces(xmp);
			return errorPrefix + "No RDF element found.";
		}

		// Check for errors in the RDF elements
		for (int n = 0; n < rdfList.getLength(); n++) {
			// Every element child of every rdf:RDF element must be an rdf:Description. The first
			// one that is not is reported, shortened to 100 characters.
			Element rdf = NodeUtils.firstElementChild(rdfList.item(n));
			while (rdf != null) {

				if (!rdf.getLocalName().equals(DESCRIPTION_TAG) ||
						!RDF_NAMESPACE.equals(rdf.getNamespaceURI())) {
					String rdfString = TextUtils.abbreviateMiddle(
							TextUtils.collapseSpaces(NodeUtils.toXmlString(rdf)), 100);

					return errorPrefix + "RDF element contains invalid child element: " + rdfString;
				}

				rdf = NodeUtils.nextElementSibling(rdf);
			}
		}

		return null;
	}


	/**
	 * Create the PDF function to produce the right gradation color for the given offset.
	 *
	 * @param gradient the gradient paint.
	 * @param sweep    multiplier for repeat cycle.
	 * @param writer   the PDF writer.
	 * @param colors   the colors to paint
	 * @return a PDF function using stitching for the interval colors.
	 */
	private static PdfFunction createFunction(MultipleGradientPaint gradient, int sweep, PdfWriter writer,
	                                          Color[] colors) {

		// n colors give n-1 interpolation functions, bounded by the inner fractions. Example:
		// fractions {0, 0.3, 1} give bounds {0.3} and two functions. colors.length must match
		// fractions.length.
		if (sweep == 1) {
			float[] fractions = gradient.getFractions();

			// Compute list of stitching functions and function bounds
			PdfFunction[] functions = new PdfFunction[colors.length - 1];
			float[] bounds = Arrays.copyOfRange(fractions, 1, fractions.length - 1);

			for (int i = 0, len = functions.length; i < len; i++) {
				functions[i] = createColorFunction(colors[i], colors[i + 1], writer);
			}

			return createStitchedFunction(functions, bounds, writer, false);
		} else if (sweep > 1) {
			// One full cycle is repeated sweep times; with REFLECT, every other copy runs
			// backwards. A sweep below 1 returns null.
			PdfFunction function = createFunction(gradient, 1, writer, colors);

			PdfFunction[] functions = new PdfFunction[sweep];
			Arrays.fill(functions, function);

			return createStitchedFunction(functions, null, writer,
					(gradient.getCycleMethod() == MultipleGradientPaint.CycleMethod.REFLECT));
		}

		return null;
	}

	/**
	 * Create an interpolation PDF function from the given color values.
	 */
	private static PdfFunction createColorFunction(Color c0, Color c1, PdfWriter writer) {

		return PdfFunction.type2(writer, DOMAIN_UNIT, null,
				PdfShading.getColorArray(c0), PdfShading.getColorArray(c1), 1);
	}

	/**
	 * Create a stitching PDF function for the given list of PdfFunctions and bounds.
	 * With direction the range of the function as returned.
	 * The method returns null on errors.
	 */
	private static PdfFunction createStitchedFunction(PdfFunction[] functions, float[] bounds, PdfWriter writer,
	                                                  boolean fower) {

		// A single function needs no stitching
		if (functions != null && functions.length == 1) {
			// A single function is returned unwrapped, without a stitching wrapper.
			return functions[0];
		} else if (functions == null || functions.length < 2) {
			return null;
		}

		if (bounds == null) {
			// Default to equally spaced bounds
			bounds = new float[functions.length - 1];
			for (int i = 0; i < bounds.length; i++) {
				// Example: 4 functions give {0.25, 0.5, 0.75}.
				bounds[i] = 1.0f * (i + 1) / functions.length;
			}
		}

		// Move bounds lying very close to 0 or 1 to a minimum distance from them.
		for (int i = 0; i < bounds.length && bounds[i] > 0 && bounds[i] < 0.00002f; i++) {
			bounds[i] = 0.00002f;
		}
		for (int i = bounds.length - 1; i >= 0 && bounds[i] < 1 && bounds[i] > 0.99999f; i--) {
			bounds[i] = 0.99999f;
		}

		// Encode needs two entries per function. Example: reflecting 3 functions gives
		// {0,1,1,0,0,1}.
		float[] e = expandArray(functions.length * 2, fower ? ENCODE_REFLECT : ENCODE_FORWARD);

		// Returns null when the number of bounds is not one less than the number of functions.
		if (bounds.length == functions.length - 1) {
			return PdfFunction.type3(writer, DOMAIN_UNIT, null, functions, bounds, e);
		} else {
			return null;
		}
	}

	/**
	 * Returns an array of the given size filled by repeating the source values.
	 */
	private static float[] expandArray(int size, float... source) {

		float[] result = new float[size];

		// Repeat the source values cyclically
		for (int i = 0; i < size; i++) {
			// source must not be empty, or the modulo divides by zero.
			result[i] = source[i % source.length];
		}

		return result;
	}

}
