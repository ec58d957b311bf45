/*
 * Creates PDF link annotations and named destinations while boxes are painted. Each call to
 * paintBackground with PDF graphics gets the page transform and runs three passes: CSS and
 * replaced-element links with anchor destinations, links inside SVG content, and HTML image maps.
 * Every pass hands shapes to addShapeAnnotations, which turns them into quad points through
 * collectPolygons, subdivideTriangle and appendQuadPoints, and writes one annotation whose action
 * comes from createAction. The anchorIndices and pendingAnchors fields carry state across boxes
 * and pages, so reportMissingAnchors is meant to run once after all painting.
 */
package com.dallator.pdfreactor.support;

import com.dallator.lowagie.text.pdf.LibraryAccess;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.lowagie.text.pdf.PdfAction;
import com.dallator.lowagie.text.pdf.PdfAnnotation;
import com.dallator.lowagie.text.pdf.PdfArray;
import com.dallator.lowagie.text.pdf.PdfContentByte;
import com.dallator.lowagie.text.pdf.PdfDestination;
import com.dallator.lowagie.text.pdf.PdfGraphics2D;
import com.dallator.lowagie.text.pdf.PdfName;
import com.dallator.lowagie.text.pdf.PdfNumber;
import com.dallator.lowagie.text.pdf.PdfXConformanceException;
import com.dallator.pdfreactor.Exceptions.PDFreactorPDFConformanceException;
import com.dallator.pdfreactor.support.geom.Triangulator;
import com.dallator.security.SecurityContext;
import com.dallator.util.FloatUtils;
import com.dallator.util.Log;
import com.dallator.util.StringUtils;
import com.dallator.util.CollectionUtils;
import com.dallator.util.awt.AwtUtils;
import com.dallator.pdfreactor.annotation.PdfUtil;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.dom.html.HTMLElementImpl;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.util.InlineShapes;
import com.dallator.xml.core.view.css.BaseFragment;
import com.dallator.xml.core.view.css.BoxLayoutInfo;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.boxgroup.AnchorBoxGroup;
import com.dallator.xml.core.view.css.image.LazyImage;
import com.dallator.xml.core.view.css.image.LoadedImage;
import com.dallator.xml.core.view.css.image.SvgImageRenderer;
import com.dallator.xml.core.view.css.paint.PaintGroupPainter;
import com.dallator.xml.replacedElements.AbstractReplacedElement;
import com.dallator.xml.replacedElements.ImageReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;
import com.dallator.xml.replacedElements.SVGReplacedElement;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts as a paint group painter that draws nothing. It only uses background painting as a hook to
 * emit annotations and destinations for the box being painted.
 */
public class HyperlinkAnnotator extends AbstractLinkHandler implements PaintGroupPainter{

	/**
	 * Receives each annotation that addShapeAnnotations adds to the writer, together with the box
	 * it was made for, through notifyAnnotation.
	 */
	public interface AnnotationCallback {
		void onAnnotation(BlockBox box, PdfAnnotation annotation);
	}

	/**
	 * A target starting with this character is treated as internal by createAction and is returned
	 * unresolved by resolveUrl.
	 */
	private static char anchorPrefix = '#';

	private Log log = new Log(); 

	/**
	 * deferAnchorCheck decides how missing internal anchors are reported. When false, createAction
	 * warns at once and sets no link. When true, the names are collected and reportMissingAnchors
	 * checks them later.
	 */
	public HyperlinkAnnotator(Logger logger, ViewRoot renderContext, final PdfContentByte pdfContent, boolean deferAnchorCheck) {
		log.setLogger(logger);
		this.renderContext = renderContext;
		this.pdfContent = pdfContent;
		this.deferAnchorCheck = deferAnchorCheck;
	}

	/**
	 * Maps each anchor name to the document position of the box whose destination currently
	 * defines it. A lower position replaces a higher one, so the box earliest in document order
	 * wins even if it is painted later.
	 */
	private HashMap<String, Integer> anchorIndices = new HashMap<>();
	
	private ViewRoot renderContext;
	private PdfContentByte pdfContent;
	private final boolean deferAnchorCheck;
	/**
	 * Created lazily in createAction, and only when deferAnchorCheck is set. The TreeSet drops
	 * duplicate names and makes the final warnings come out sorted.
	 */
	private TreeSet<String> pendingAnchors; 

	

	@Override
	public BookmarkMode getBookmarkMode() {
		return BookmarkMode.ALL;
	}
	
	@Override
	public void paintBackground(final BlockBox box, final Graphics2D g) {
		// Only PDF graphics provide a page device transform, so painting to any other Graphics2D
		// yields no annotations.
		if (g instanceof PdfGraphics2D) {
			AffineTransform pageDeviceSpaceTransformation = PdfUtil.getPageTransform((PdfGraphics2D)g);
			annotateLinks(box, pageDeviceSpaceTransformation);
			annotateSvgLinks(box, pageDeviceSpaceTransformation);
			annotateImageMap(box, pageDeviceSpaceTransformation);
		}
	}

	/**
	 * Handles the usemap attribute of replaced HTML elements. It finds the map by id or name and
	 * builds one shape per area, offset by the border box origin, so area coordinates are relative
	 * to the image's border box.
	 */
	private void annotateImageMap(final BlockBox box, final AffineTransform pageDeviceSpaceTransformation) {
		if (!box.isReplacedElement() || !(box.getNode() instanceof HTMLElementImpl)) {
			return;
		}
		HTMLElementImpl elem = (HTMLElementImpl)box.getNode();
		String mapId = elem.getAttribute("usemap");
		// The value must be "#" followed by at least one character; for "#nav", the string "nav"
		// is matched against both the id and the name of map elements.
		if (mapId == null || mapId.length() <= 1 || !mapId.startsWith("#")) {
			return;
		}
		// find map
		HTMLElementImpl map = (HTMLElementImpl)((HTMLDocumentImpl)elem.getOwnerDocument()).querySelector("map[id=\""+mapId.substring(1)+"\"], map[name=\""+mapId.substring(1)+"\"]");
		if (map instanceof HTMLElementImpl == false) {
			return;
		}
		// annotate map areas
		BoxRect borderBox = box.getBorderBox();
		NodeList areas = ((HTMLElementImpl)map).getElementsByTagName("area");
		// Areas are visited from last to first, and each area with a non-empty href gets its own
		// annotation.
		for (int areaNo = areas.getLength()-1; areaNo >= 0; areaNo--) {
			HTMLElementImpl area = (HTMLElementImpl) areas.item(areaNo);
			String linkTo = area.getAttribute("href");
			if (!StringUtils.isEmpty(linkTo)) {
				String coordsStr = StringUtils.toStringOrEmpty(area.getAttribute("coords"));
				// Coordinates are split on runs of commas, semicolons and spaces, so "10, 20;30
				// 40" gives four values. Unparsable entries become 0 through parseFloatOrZero.
				String[] coordsArr = coordsStr.split("[,; ]+");
				// This stays null when there are too few coordinates or the radius is not
				// positive. collectPolygons then ignores it, and addShapeAnnotations adds nothing
				// for that area.
				Shape areaShape = null;
				// A missing or unknown shape falls into the rectangle branch through the default
				// label. The literal value "default" has its own case and covers the whole border
				// box.
				switch (StringUtils.toStringOrEmpty(area.getAttribute("shape"))) {
					case "rect":
					case "rectangle":
					default:
						if (coordsArr.length >= 4) {
							float x1 = parseFloatOrZero(coordsArr[0]);
							float y1 = parseFloatOrZero(coordsArr[1]);
							float x2 = parseFloatOrZero(coordsArr[2]);
							float y2 = parseFloatOrZero(coordsArr[3]);
							// Corners are swapped so that width and height are never negative;
							// coords "50,40,10,20" give a 40 by 20 rectangle at (10,20) from the
							// border box origin.
							if (x1 > x2) {
								float t = x1; x1 = x2; x2 = t;
							}
							if (y1 > y2) {
								float t = y1; y1 = y2; y2 = t;
							}
							areaShape = new Rectangle2D.Float(borderBox.x + x1, borderBox.y + y1, x2 - x1, y2 - y1);
						}
						break;
					case "circle":
					case "circ":
						if (coordsArr.length >= 3) {
							float r = parseFloatOrZero(coordsArr[2]);
							if (r > 0.0f) {
								areaShape = new Ellipse2D.Float(
										borderBox.x + (parseFloatOrZero(coordsArr[0]) - r),
										borderBox.y + (parseFloatOrZero(coordsArr[1]) - r),
										2 * r,
										2 * r
								);
							}
						}
						break;
					case "poly":
					case "polygon":
						// At least three points are needed. A trailing odd value is ignored by the
						// loop condition: seven values give three points and the seventh is
						// dropped.
						if (coordsArr.length >= 6) {
							java.awt.geom.Path2D.Float polygon = new java.awt.geom.Path2D.Float(Path2D.WIND_EVEN_ODD);
							polygon.moveTo(borderBox.x + parseFloatOrZero(coordsArr[0]), borderBox.y + parseFloatOrZero(coordsArr[1]));
							for (int c=2; (c+1) < coordsArr.length; c+=2) {
								polygon.lineTo(borderBox.x + parseFloatOrZero(coordsArr[c]), borderBox.y + parseFloatOrZero(coordsArr[c+1]));
							}
							polygon.closePath();
							areaShape = polygon;
						}
						break;
					case "default":
						areaShape = new Rectangle2D.Float(borderBox.x, borderBox.y, borderBox.width, borderBox.height);
						break;
				}
				// add annotations
				addShapeAnnotations(Collections.singleton(areaShape), pageDeviceSpaceTransformation, box.getBorderBox(), resolveUrl(linkTo, area.getBaseURI()), box);
			}
		}
	}

	/**
	 * Merges all shapes into one quad point array and one union bounding box in output space, then
	 * writes one annotation. border clips the shapes in their own space before mapToBox is
	 * applied. If the shapes produce fewer than eight numbers (one quad), or the bounds are empty
	 * in either direction, nothing is written.
	 */
	private void addShapeAnnotations(Collection<Shape> shapes, AffineTransform mapToBox, Shape borderBox, String resolvedLinkTarget, BlockBox box) {
		if (CollectionUtils.isEmpty(shapes)) {
			return;
		}
		PdfArray quadPoints = new PdfArray();
		Rectangle2D.Double outerBox = new Rectangle2D.Double();
		for (Shape shape : shapes) {
			collectPolygons(shape, mapToBox, borderBox, quadPoints, outerBox);
		}
		if (quadPoints.size() < 8 || !(outerBox.width > 0) || !(outerBox.height > 0)) {
			return;
		}
		// detect if we have a rectangle
		boolean rectangle = quadPoints.size() == 8;
		if (rectangle) {
			float minX = (float)outerBox.getMinX();
			float maxX = (float)outerBox.getMaxX();
			float minY = (float)outerBox.getMinY();
			float maxY = (float)outerBox.getMaxY();
			float p0x = quadPoints.getAsNumber(0).floatValue();
			float p0y = quadPoints.getAsNumber(1).floatValue();
			float p1x = quadPoints.getAsNumber(2).floatValue();
			float p1y = quadPoints.getAsNumber(3).floatValue();
			float p2x = quadPoints.getAsNumber(4).floatValue();
			float p2y = quadPoints.getAsNumber(5).floatValue();
			float p3x = quadPoints.getAsNumber(6).floatValue();
			float p3y = quadPoints.getAsNumber(7).floatValue();
			// We have a rectangle if every X coordinate equals minX or maxX, every Y coordinate equals minY or maxY,
			// and opposite corners differ in both coordinates.
			rectangle = rectangle &&
					(p0x == minX || p0x == maxX) && (p1x == minX || p1x == maxX) && (p2x == minX || p2x == maxX) && (p3x == minX || p3x == maxX) &&
					(p0y == minY || p0y == maxY) && (p1y == minY || p1y == maxY) && (p2y == minY || p2y == maxY) && (p3y == minY || p3y == maxY) &&
					p0x != p2x && p0y != p2y && p1x != p3x && p1y != p3y;
		}
		if (rectangle) {
			// A plain rectangle needs no quad points
			quadPoints = null;
		} else {
			// Otherwise widen the outer box by 2 points
			AwtUtils.inflateRectangle(outerBox, 2);
		}
		try {
			PdfAnnotation annotation = new PdfAnnotation(
					pdfContent.getPdfWriter(),
					(float) outerBox.getX(),
					(float) outerBox.getY(),
					(float) outerBox.getX() + (float) outerBox.getWidth(),
					(float) outerBox.getY() + (float) outerBox.getHeight(),
					createAction(resolvedLinkTarget)
			);
			annotation.remove(PdfName.C);
			annotation.setFlags(4);
			if (quadPoints != null) {
				annotation.put(PdfName.QUADPOINTS, quadPoints);
				// With quad points present, the highlight mode entry H is set to I, which is
				// invert in the PDF annotation model.
				annotation.put(PdfName.H, PdfName.I);
			}
			pdfContent.getPdfWriter().addAnnotation(annotation);
			notifyAnnotation(box, annotation);
		} catch (PdfXConformanceException e) {
			box.getViewRoot().setTerminatingException(new PDFreactorPDFConformanceException(e));
		}
	}

	/**
	 * Converts the shape to an Area, flattens curves, clips it to border, and walks its subpaths.
	 * Each polygon is appended to quadPoints as one or more quads, and outerBox grows by the
	 * transformed area bounds. Through subdivideTriangle it may call itself on quadrants of the
	 * same area.
	 */
	private void collectPolygons(Shape shape, AffineTransform shapeToOut, Shape border, PdfArray quadPoints, Rectangle2D.Double outerBox) {
		if (shape == null) {
			return;
		}
		// Only polygons are used for the quad points, flatten any curves
		Area area = null;
		if (shape instanceof Area) {
			area = (Area) shape;
		} else {
			area = new Area(shape);
		}
		if (!area.isPolygonal()) {
			// With flatness 0, each curve is split up to the recursion limit of 2, so every curve
			// segment becomes at most four line segments.
			FlatteningPathIterator flattener = new FlatteningPathIterator(area.getPathIterator(null), 0, 2);
			java.awt.geom.Path2D.Double flat = new java.awt.geom.Path2D.Double(flattener.getWindingRule());
			flat.append(flattener, false);
			area = new Area(flat);
		}
		// Crop shapes to border
		if (border != null) {
			// A copy is made before intersect so that a caller's Area is not changed.
			// subdivideTriangle passes the same area for all four quadrants, and mutating it would
			// spoil the later ones.
			if (area == shape) {
				area = new Area(area);
			}
			area.intersect(new Area(border));
		}
		if (area.isEmpty()) {
			return;
		}
		// Collect the polygons of all subpaths, triangulating where needed
		ArrayList<double[]> solids = new ArrayList<>(16);
		// Holds the x,y pairs of the current subpath while writeIdx counts its points. The array
		// starts with room for 8 points and doubles, so a 9th point grows it to 32 values.
		double[] polyline = new double[16];
		for (PathIterator it = area.getPathIterator(null); !it.isDone(); ) {
			int writeIdx = 1;
			double[] coords = new double[6];
			it.currentSegment(coords);
			polyline[0] = coords[0];
			polyline[1] = coords[1];
			// The first segment of each subpath is its starting point
			it.next();
			while (!it.isDone()) {
				int ty = it.currentSegment(coords);
				if (ty == PathIterator.SEG_CLOSE) {
					break;
				} else {
					if (writeIdx*2 >= polyline.length) {
						polyline = Arrays.copyOf(polyline, polyline.length * 2);
					}
					// Only the first coordinate pair is read. After the polygonal check, the area
					// contains only straight segments, so that pair is the segment's end point.
					polyline[writeIdx*2 + 0] = coords[0];
					polyline[writeIdx*2 + 1] = coords[1];
					writeIdx++;
					it.next();
				}
			}
			// skip the close segment
			it.next();
			// An area with one subpath of at most four points becomes a single quad, and the
			// method returns at once. A triangle repeats its first corner as the fourth point.
			if (writeIdx <= 4 && area.isSingular()) {
				// The whole area is a simple Quad, output directly
				appendQuadPoints(polyline, writeIdx, shapeToOut, quadPoints);

				AwtUtils.addNonEmptyRectangle(outerBox, shapeToOut.createTransformedShape(area).getBounds2D());
				return;
			}
			// For a triangle in a multi-part area, a true result means the quadrant recursion has
			// already emitted the whole area. The method therefore stops, and the solids gathered
			// so far are not written.
			if (writeIdx == 3) {
				if (subdivideTriangle(polyline, area, shapeToOut, quadPoints, outerBox)) {
					return;
				}
				solids.add(Arrays.copyOf(polyline, 6));
			} else {
				// More than a triangle: triangulate and handle each triangle
				List<Integer> triangles = Triangulator.triangulate(Arrays.copyOf(polyline, writeIdx*2));
				for (int t = 0; t < triangles.size(); t += 3) {
					double[] subTri = new double[6];
					subTri[0] = polyline[triangles.get(t + 0) * 2 + 0];
					subTri[1] = polyline[triangles.get(t + 0) * 2 + 1];
					subTri[2] = polyline[triangles.get(t + 1) * 2 + 0];
					subTri[3] = polyline[triangles.get(t + 1) * 2 + 1];
					subTri[4] = polyline[triangles.get(t + 2) * 2 + 0];
					subTri[5] = polyline[triangles.get(t + 2) * 2 + 1];
					if (subdivideTriangle(subTri, area, shapeToOut, quadPoints, outerBox)) {
						return;
					}
					solids.add(subTri);
				}
			}
		}
		// Output triangles
		for (double[] solid : solids) {
			appendQuadPoints(solid, 3, shapeToOut, quadPoints);
		}
		AwtUtils.addNonEmptyRectangle(outerBox, shapeToOut.createTransformedShape(area).getBounds2D());
	}

	/**
	 * Checks whether a triangle really lies in the area by testing its centroid. For example,
	 * (0,0),(6,0),(0,3) has centroid (2,1). If the centroid is outside, as over a hole, the area's
	 * bounds are cut into four rectangles meeting at the centroid, and each clipped part is
	 * collected again. Returning true means the area's output is complete.
	 */
	private boolean subdivideTriangle(double[] polyline, Area area, AffineTransform shapeToOut, PdfArray quadPoints, Rectangle2D.Double outerBox) {
		double meanX = (polyline[0] + polyline[2] + polyline[4]) / 3;
		double meanY = (polyline[1] + polyline[3] + polyline[5]) / 3;
		if (area.contains(meanX, meanY)) {
			// triangle actually inside area
			return false;
		}
		Rectangle2D areaBounds = area.getBounds2D();
		Rectangle2D.Double topLeft  = new Rectangle2D.Double(areaBounds.getX(), areaBounds.getY(), meanX - areaBounds.getMinX(), meanY - areaBounds.getMinY());
		Rectangle2D.Double topRight = new Rectangle2D.Double(meanX, areaBounds.getY(), areaBounds.getMaxX() - meanX, meanY - areaBounds.getMinY());
		Rectangle2D.Double botLeft  = new Rectangle2D.Double(areaBounds.getX(), meanY, meanX - areaBounds.getMinX(), areaBounds.getMaxY() - meanY);
		Rectangle2D.Double botRight = new Rectangle2D.Double(meanX, meanY, areaBounds.getMaxX() - meanX, areaBounds.getMaxY() - meanY);
		// A quadrant thinner than 1e-7 in either direction counts as degenerate. With three or
		// more degenerate quadrants, the centroid sits on a corner of the bounds and splitting
		// cannot shrink the problem, so the caller keeps the triangle as it is.
		int badRects = (Math.min(topLeft.width, topLeft.height) < 1.0E-7d ? 1 : 0) +
					   (Math.min(topRight.width, topRight.height) < 1.0E-7d ? 1 : 0) +
					   (Math.min(botLeft.width, botLeft.height) < 1.0E-7d ? 1 : 0) +
					   (Math.min(botRight.width, botRight.height) < 1.0E-7d ? 1 : 0);
		if (badRects >= 3) {
			// Subdivision would not help -> give up
			// No output done, bounds not extended
			return false;
		}
		// Subdivide the area into four quadrants around the triangle's center
		try {
			collectPolygons(area, shapeToOut, topLeft, quadPoints, outerBox);
			collectPolygons(area, shapeToOut, topRight, quadPoints, outerBox);
			collectPolygons(area, shapeToOut, botLeft, quadPoints, outerBox);
			collectPolygons(area, shapeToOut, botRight, quadPoints, outerBox);
			return true;
		} catch (StackOverflowError e) {
			// fall back silently
			return false;
		}
	}

	/**
	 * Always writes four transformed points, or eight numbers. Indices wrap modulo polyN*2, so a
	 * triangle's fourth point is its first: i=6 reads index 6 % 6 = 0.
	 */
	private void appendQuadPoints(double[] points, int polyN, AffineTransform product, PdfArray quadPoints) {
		for (int i = 0; i < 4*2; i+=2) {
			// Wrap around when the polygon has fewer than four points
			Point2D.Double corner = new Point2D.Double(points[(i + 0) % (polyN * 2)], points[(i + 1) % (polyN * 2)]);
			product.transform(corner, corner);
			quadPoints.add(new PdfNumber(corner.getX()));
			quadPoints.add(new PdfNumber(corner.getY()));
		}
	}

	/**
	 * Any parse failure, including a null or empty string, yields 0.
	 */
	private float parseFloatOrZero(final String coord) {
		try {
			return Float.parseFloat(coord);
		} catch (Exception ex) { }
		return 0.0f;
	}

	/**
	 * Collects link areas either from inline SVG or from an image that resolves to an SVG
	 * renderer. Lazy images are resolved repeatedly until a concrete image appears. For SVG used
	 * as an image, the base URI becomes the image source resolved against the element's base, so
	 * relative hrefs resolve against the SVG itself.
	 */
	private void annotateSvgLinks(BlockBox box, final AffineTransform pageDeviceSpaceTransformation) {
		Collection<SvgImageRenderer.LinkArea> links = null;
		String baseUri = null;
		ReplacedElement re = box.getReplacedElement();
		if (re instanceof SVGReplacedElement) {
			links = ((SVGReplacedElement)re).getLinks();
			baseUri = box.getElementNode().getBaseURI();
		} else if (re instanceof ImageReplacedElement) {
			LoadedImage image = ((ImageReplacedElement)re).getImage();
			while (image instanceof LazyImage) {
				image = ((LazyImage)image).resolve();
			}
			if (image instanceof SvgImageRenderer) {
				links = ((SvgImageRenderer)image).getLinkAreas();
				baseUri = box.getNodeOrAnonymousNode().getBaseURI();
				if (!StringUtils.isEmpty(((ImageReplacedElement)re).getSource())) {
					baseUri = resolveUrl(((ImageReplacedElement)re).getSource(), baseUri);
				}
			}
		}
		if (CollectionUtils.isEmpty(links)) {
			return;
		}
		BoxRect contentBox = box.getContentBox();
		double dx = contentBox.getX();
		double dy = contentBox.getY();
		// Applied to a point, the transforms run from last to first. Shape coordinates are first
		// scaled from intrinsic to content box size (content width 200 over intrinsic width 100
		// doubles x), then converted by pxToPt, then moved to the content box origin, and finally
		// mapped to the page. No border clipping is passed.
		final float pxToPt = renderContext.getCorePixel(1);
		for (SvgImageRenderer.LinkArea link : links) {
			Shape shape = link.getShape();
			AffineTransform outToPage = new AffineTransform(pageDeviceSpaceTransformation);
			outToPage.translate(dx, dy);
			outToPage.scale(pxToPt, pxToPt);
			// Scale from the image's intrinsic size to the content box
			outToPage.scale(
					contentBox.getWidth() / re.getIntrinsicWidth(),
					contentBox.getHeight() / re.getIntrinsicHeight()
			);
			addShapeAnnotations(Collections.singleton(shape), outToPage, null, resolveUrl(link.getHref2(), baseUri), box);
		}
	}

	@Override
	public void paintForeground(final BlockBox box, final Graphics2D g) {
		// Do not paint anything.
	}
    
    /**
     * Meant to be called after all pages are painted. It does anything only when deferAnchorCheck
     * is set and at least one internal link was created. Anchors whose destinations were set are
     * removed from pendingAnchors, and each remaining name is logged once, in sorted order.
     */
    public void reportMissingAnchors() {
		if (deferAnchorCheck && pendingAnchors != null) {
			pendingAnchors.removeAll(anchorIndices.keySet());
			if (!pendingAnchors.isEmpty()) {
				for (String anchor : pendingAnchors) {
					log.warning("Hyperlink: Anchor \"" + anchor + "\" does not exist in document.");
				}
			}
		}		
	}

    /**
     * Does two independent jobs for a box. First, if the box is an anchor target, it sets or
     * replaces the named destination. Second, if the box carries a link target, it collects the
     * box's shapes and writes a link annotation for them.
     */
    private void annotateLinks(final BlockBox box, final AffineTransform pageDeviceSpaceTransformation) {
		final AnchorBoxGroup linkTargetsGroup = (AnchorBoxGroup)renderContext.getBoxGroup(AnchorBoxGroup.GROUP_KEY);
		if(linkTargetsGroup.hasAnchor(box)) {
			String anchor = (String)linkTargetsGroup.getAnchor(box);
			int boxPosition = renderContext.getCSSStyledDocument().getDocumentPosition(InlineShapes.getSourceNode(box));
			// An anchor seen for the first time gets MAX_VALUE, so its first box always sets the
			// destination. A box at position 40 painted after the holder at 120 replaces it. Equal
			// positions, such as later fragments of the same node, leave the first one in place.
			int destOrder = (anchorIndices.getOrDefault(anchor, Integer.MAX_VALUE)).intValue();
			if (boxPosition < destOrder) {
				boolean destSet = setLocalDestination(anchor, box, pageDeviceSpaceTransformation);
				if (destSet) {
					anchorIndices.put(anchor, boxPosition);
				} else {
					String message = "Hyperlink: Anchor \"" + anchor + "\" could not be set";
					log.warning(message);
				}
			} 
		}

        String linkTarget = null;

        CSSStyleDeclarationImpl boxDecl = box.getComputedStyle();
        CSSValueImpl pdflink = (CSSValueImpl) boxDecl
                .getPropertyCSSValueSimple(CssProperty.RO_LINK);
        // When RO_LINK is absent or has value 2, only a replaced element's own link target is
        // used. Value 1 yields no link. Any other value resolves the target from the computed
        // style.
        if (pdflink == null || pdflink.isNumericalStringValue((short) 2)) {
            if (box.isReplacedElement()){
                ReplacedElement re = box.getReplacedElement();
                if (re instanceof AbstractReplacedElement) {
                    AbstractReplacedElement are = (AbstractReplacedElement) re;
                    linkTarget = are.getLinkTarget();
                }
            }
        } else if (!pdflink.isNumericalStringValue((short) 1)) {
            linkTarget = renderContext.getCSSStyledDocument().resolveLinkTarget(boxDecl);
        }

        if (linkTarget != null) {
			// A box without a node falls back to the document node, so the base URI for resolving
			// the link still exists.
			Node node = box.getNodeOrAnonymousNode();
			if ( node == null) {
				node = (Node) renderContext.getDocument();
			}
			boolean shrink = false;
			boolean innerContent = false;
			boolean nestedBoxes = false;

			CSSValueImpl linkAreaValue = box.getCSSValue(CssProperty.RO_LINK_AREA);
			if (linkAreaValue != null) {
				// Each recognised keyword sets a fixed combination of flags, and unknown values
				// leave all three false. shrink makes addShape keep one union rectangle, and
				// nestedBoxes stops collectShapes from descending into children.
				switch (linkAreaValue.getNumericalStringValue()) {
					case 231:
						shrink = true;
						nestedBoxes = true;
						break;
					case 452:
						innerContent = true;
						break;
					case 534:
						shrink = true;
						break;
					case 535:
						shrink = true;
						innerContent = true;
						break;
				}
			}

			LinkedList<Shape> shapes = collectShapes(box, shrink, innerContent, nestedBoxes);

			addShapeAnnotations(shapes, pageDeviceSpaceTransformation, null, resolveUrl(linkTarget, node.getBaseURI()), box);
		}
    }

	/**
	 * An empty target or a lone "#" links to page 1. "#name" becomes a local goto: without
	 * deferral, a name with no anchor box is warned about and null is returned, while with
	 * deferral the name is queued for reportMissingAnchors. Anything else becomes a URI action.
	 */
	private PdfAction createAction(final String linkTarget) {
		if (linkTarget.length() == 0 || (linkTarget.length() == 1 && linkTarget.charAt(0) == anchorPrefix)) {
			// special case: #-link
			log.finest("Hyperlink: Creating internal link to first page ");
			return new PdfAction(1);
		} else if (linkTarget.charAt(0)==anchorPrefix) {
			// internal
			String anchor = linkTarget.substring(1, linkTarget.length());
			if (deferAnchorCheck) {
				if (pendingAnchors == null)
					pendingAnchors = new TreeSet<>();
				pendingAnchors.add(anchor);
			}
			else if (((AnchorBoxGroup)renderContext.getBoxGroup(AnchorBoxGroup.GROUP_KEY)).getAnchorBox(anchor) == null) {
				log.warning("Hyperlink: Anchor \"" + anchor + "\" does not exist in document - link not set.");
				return null;
			}
			log.finest(new StringBuffer("Hyperlink: Creating local goto to anchor \"").append(anchor).append('\"').toString());
			return LibraryAccess.getLocalGotoAction(pdfContent.getPdfDocument(), anchor);
		} else {
			// external
			log.finest(new StringBuffer("Hyperlink: Creating external link to destination \"").append(linkTarget).append('\"').toString());
			return new PdfAction(linkTarget);
		}
	}

	/**
	 * Starts the recursive collection with no transform, so the top box's shapes stay in its own
	 * space and only descendants get concatenated transformation matrices.
	 */
	private LinkedList<Shape> collectShapes(final BlockBox box, final boolean shrink, final boolean innerContent, final boolean nestedBoxes) {
		LinkedList<Shape> shapes = new LinkedList<>();
		collectShapes(box, shrink, innerContent, nestedBoxes, null, shapes);
		return shapes;
	}

	/**
	 * Adds the box's inline shapes and then recurses into its children, each with this box's
	 * transformation matrix appended to tx. If the parent box has no node, the parent's following
	 * siblings whose node is a child of this box's node are also collected, as is one preceding
	 * sibling that has a previous twin, both with the unchanged tx.
	 */
	private void collectShapes(final BlockBox box, final boolean shrink, final boolean innerContent, final boolean nestedBoxes, AffineTransform tx, final LinkedList<Shape> shapes) {
		Collection<Shape> result = InlineShapes.getShapes(box, true);
		for (Shape shape : result) {
			addShape(shape, shrink, tx, shapes);
		}

		if (nestedBoxes) {
			// do not add boxes recursively
			return;
		}

		BlockBox child = box.getFirstChild();
		while (child != null) {
			collectShapes(child, shrink, innerContent, nestedBoxes, AwtUtils.concatenateTransforms(tx, box.getTransformationMatrix()), shapes);
			child = child.getNextSibling();
		}

		Node node = box.getNode();
		if (node != null && box.getParent().getNode() == null) {
			// Following siblings of the anonymous parent that belong to the same node
			child = box.getParent().getNextSibling(); 
			
			while (child != null && child.getNode() != null && child.getNode().getParentNode() == node) {
				collectShapes(child, shrink, innerContent, nestedBoxes, tx, shapes);
				child = child.getNextSibling();
			}
			child = box.getParent().getPreviousSibling();
			if (child != null && child.hasPreviousTwin() && child.getNode() != null && child.getNode().getParentNode() == node) {
				// Add ##before Boxes which have anonymous parents
				collectShapes(child, shrink, innerContent, nestedBoxes, tx, shapes);
			}
		}

	}

	/**
	 * Applies tx to an Area copy, then skips any shape whose bounds lie inside an already
	 * collected shape. With shrink, the list keeps a single growing bounding rectangle. Otherwise
	 * a Float rectangle is merged with the first stored rectangle that shares its left and right
	 * edges and touches it vertically, or shares its top and bottom and touches it horizontally.
	 * For example, (0,10,50,10) and (0,0,50,10) become (0,0,50,20).
	 */
	private void addShape(Shape shape, boolean shrink, final AffineTransform tx, final LinkedList<Shape> shapes) {
		if (tx != null) {
			shape = new Area(shape);
			((Area)shape).transform(tx);
		}

		if (shapes.isEmpty()) {
			shapes.add((shrink)?shape.getBounds2D():shape);
		} else {
			Rectangle2D box = shape.getBounds2D();
			boolean containing = false;
			for (Shape s : shapes) {
				if (s.contains(box)) {
					containing = true;
					break;
				}
			}
			if (!containing) {
				if (shrink) {
					// With shrink, the list always holds exactly one rectangle, so removing index
					// 0 and appending the union keeps it at one element.
					Shape lastShape = shapes.remove(0);
					shapes.add(lastShape.getBounds2D().createUnion(box));
				} else {
					if (shape instanceof Rectangle2D.Float) {
						// Merge with an adjacent rectangle of the same width or height
						Rectangle2D.Float last = (Rectangle2D.Float) shape;

						for (Shape item : shapes) {
							if (!(item instanceof Rectangle2D.Float)) {
								continue;
							}
							Rectangle2D.Float oldbox = (Rectangle2D.Float) item;
							if (FloatUtils.isEqual( last.x, oldbox.x )
									&& FloatUtils.isEqual( last.x+last.width, oldbox.x+oldbox.width )
									&& (FloatUtils.isLessOrEqual( last.y, oldbox.y+oldbox.height ) && FloatUtils.isGreaterOrEqual( last.y, oldbox.y )
									|| FloatUtils.isLessOrEqual( oldbox.y, last.y+last.height ) && FloatUtils.isGreaterOrEqual( oldbox.y, last.y ))
									|| FloatUtils.isEqual( last.y, oldbox.y )
									&& FloatUtils.isEqual( last.y+last.height, oldbox.y+oldbox.height )
									&& (FloatUtils.isLessOrEqual( last.x, oldbox.x+oldbox.width ) && FloatUtils.isGreaterOrEqual( last.x, oldbox.x )
									|| FloatUtils.isLessOrEqual( oldbox.x, last.x+last.width ) && FloatUtils.isGreaterOrEqual( oldbox.x, last.x ))) {
								shapes.remove(oldbox);
								shape = last.createUnion(oldbox);

								break;
							}

						}
					}
					shapes.add(shape);
				}
			}
		}
	}
	
	/**
	 * Reads RO_DESTINATION_AREA items. Identifiers pick the reference box and the area mode; the
	 * first length sets the horizontal offset and the second the vertical one, which defaults to
	 * the horizontal. It chooses a box for x (contentLeaf) and a box for y (leaf), maps their
	 * reference boxes to device space, and returns coordinates clamped at zero. With no lengths,
	 * both offsets are 8, so a reference x of 100 gives 100 - 8*0.75 = 94.
	 */
	static PdfDestination destinationFor(PdfContentByte pcb, BlockBox box, AffineTransform pageDeviceSpaceTransformation) {
		short areaValue = 514;
		short areaRefBox = 2;
		float zoomH = Float.NaN;
		float zoomV = Float.NaN;
		CSSValueImpl linkAreaValue = box.getCSSValue(CssProperty.RO_DESTINATION_AREA);
		for (int i = 0; i < linkAreaValue.getItemCount(); i++) {
			CSSValueImpl item = linkAreaValue.getItemAt(i);
			if (item.isIdentifier()) {
				short value = item.getNumericalStringValue();
				switch (value) {
					case 2:
					case 575:
					case 186:
					case 187:
					case 576:
					case 188:
					case 185:
						areaRefBox = value;
						break;
					case 405:
					case 409:
					case 514:
						areaValue = value;
						break;
				}
			} else if (item.isLength()) {
				if (Float.isNaN(zoomH)) {
					zoomH = item.getFloatValue((short) 5);
				} else if (Float.isNaN(zoomV)) {
					zoomV = item.getFloatValue((short) 5);
				}
			}
		}
		
		BlockBox contentLeaf = null;
		BlockBox leaf = null;
		// Walks up the ancestors until both boxes are found. A non-root block box becomes leaf
		// when a sibling matching the condition exists. A non-root inline box becomes contentLeaf
		// the same way, and also leaf when its line is not the last line of its formatting
		// context. Any other box fills whichever of the two is still unset.
		if (areaValue == 514) {
			while (contentLeaf == null || leaf == null) {
				if ((box.isBlock() || box.isInline()) && !box.isFormattingContextRoot() && !box.getEstablishesStackingContext()) {
					if (box.isBlock()) {
						BlockBox p = box;
						if (box.getSiblingWithCondition((sib)->{ return sib.getNode() != null && sib.getBorderBoxHeight() > 0 && sib.isNormalFlow() && !sib.isGeneratedContent(); }, true, false) != null) {
							if (leaf == null) leaf = p;
						}
					} else { // inline
						if (box.getSiblingWithCondition((sib)->{ return sib.getNode() != null && sib.isNormalFlow() && !sib.isGeneratedContent(); }, true, false) != null) {
							if (contentLeaf == null) contentLeaf = box;
							BoxLayoutInfo p = (box instanceof InlineBox && ((InlineBox)box).hasFragment())?((InlineBox)box).getFragment():(BoxLayoutInfo)box;
							if (p.getLine() != box.getInlineFormattingContext().getInlineFormattingData().getLastLine() && leaf == null) {
								leaf = box;
							}
						}
					} 
				} else {
					if (contentLeaf == null) {
						contentLeaf = box;
					}
					if (leaf == null) {
						leaf = box;
					}
				}
				box = box.getParent();
			}
		} else if (areaValue == 409) {
			// Uses the page box and undoes the transformation matrices of the boxes between it and
			// the page box. The transform is copied before the first change, so the caller's
			// object is never altered. If any matrix is not invertible, the original transform is
			// used.
			BlockBox pageBox = box.getPageBox();
			if (pageBox == null) {
				pageBox = box;
			} else {
				// Undo the transformations between the box and its page box
				try {
					AffineTransform a = pageDeviceSpaceTransformation;
					for (BlockBox w = box; w != pageBox; w = w.getParent()) {
						AffineTransform b = w.getTransformationMatrix();
						if (b != null) {
							if (a == pageDeviceSpaceTransformation) a = new AffineTransform(a);
							a.concatenate(b.createInverse());
						}
					}
					pageDeviceSpaceTransformation = a;
				} catch (NoninvertibleTransformException ex) {
					// ignore
				}
			}
			contentLeaf = pageBox;
			leaf = pageBox;
		} else {
			contentLeaf = box;
			leaf = box;
		}
		// Picks 575 for a page box and 185 otherwise. boxForReference has no case for 185, so that
		// value takes its default border box branch.
		if (areaRefBox == 2) {
			areaRefBox = (contentLeaf.isPageBox()) ? (short) 575 : (short) 185;
		}
		BoxRect contentLeafRefBox = boxForReference(contentLeaf, areaRefBox);
		BoxRect leafRefBox = (contentLeaf == leaf) ? contentLeafRefBox : boxForReference(leaf, areaRefBox);
		// The bounds of the transformed rectangle are used, so a rotated or skewed box still gives
		// an axis-aligned area to read x and y from.
		contentLeafRefBox = new BoxRect(pageDeviceSpaceTransformation.createTransformedShape(contentLeafRefBox).getBounds2D());
		leafRefBox = (contentLeaf == leaf) ? contentLeafRefBox : new BoxRect(pageDeviceSpaceTransformation.createTransformedShape(leafRefBox).getBounds2D());
		if (Float.isNaN(zoomH)) {
			zoomH = 8;
		}
		if (Float.isNaN(zoomV)) {
			zoomV = zoomH;
		}
		return new PdfDestination(
			0,
			Math.max( (contentLeafRefBox.x - (zoomH * 0.75f)), 0),
			Math.max( (leafRefBox.y + leafRefBox.height + (zoomV * 0.75f)), 0),
			0
		);
	}

	/**
	 * Inline boxes with a fragment use the fragment's boxes, and there 188, 575 and 576 all return
	 * the margin box. For other boxes, 575 and 576 first step up to a page box parent. They return
	 * the page or bleed area when the result is a page box, and the margin box otherwise.
	 */
	private static BoxRect boxForReference(BlockBox leaf, short areaRefBox) {
		if (leaf.isInline() && ((InlineBox)leaf).hasFragment()) {
			BaseFragment p = ((InlineBox)leaf).getFragment();
			switch (areaRefBox) {
				default:
					return p.getBorderBox();
				case 186:
					return p.getPaddingBox();
				case 187:
					return p.getContentBox();
				case 188:
					return p.getMarginBox();
				case 575:
					return p.getMarginBox();
				case 576:
					return p.getMarginBox();
			} // end of switch
		}
		switch (areaRefBox) {
			default: // BorderBox
                return leaf.getBorderBox();
            case 186: // PaddingBox
                return leaf.getPaddingBox();
            case 187: // ContentBox
                return leaf.getContentBox();
            case 188: // Margin
                if (leaf.isPageBox()) {
                    return ((PageBox) leaf).getPageArea();
                }
                return leaf.getMarginBox();
            case 575: // PageArea
                if (leaf.getParent().isPageBox()) {
                    leaf = leaf.getParent();
                }
                if (leaf.isPageBox()) {
                    return ((PageBox) leaf).getPageArea();
                }
                return leaf.getMarginBox();
            case 576: // PageBleed
                if (leaf.getParent().isPageBox()) {
                    leaf = leaf.getParent();
                }
                if (leaf.isPageBox()) {
                    return ((PageBox) leaf).getBleedArea();
                }
                return leaf.getMarginBox();
        }
    }

	/**
	 * The boolean result comes from localDestination, and annotateLinks logs a warning when it is
	 * false.
	 */
	private boolean setLocalDestination(final String anchor, final BlockBox box, AffineTransform pageDeviceSpaceTransformation) {
		return pdfContent.localDestination(anchor, destinationFor(pdfContent, box, pageDeviceSpaceTransformation), true);
	}

	/**
	 * Empty and "#" targets are returned unchanged. Other targets are resolved against the base. A
	 * malformed base is logged and replaced by no base, and a target that still fails to resolve
	 * is returned raw. A target such as "a.html#sec" that points to the same file as the base
	 * becomes "#sec", so it turns into an internal link.
	 */
	private String resolveUrl(final String linkTarget, final String baseUrlString) {
		if (linkTarget.length() == 0 || linkTarget.charAt(0)==anchorPrefix) {
			return linkTarget;
		}

		URL hrefURL = null;
		URL baseURL = null;
		try {
			if ((baseUrlString != null) && (baseUrlString.length() > 0)) {
				baseURL = new URL(baseUrlString);
			}
		} catch (Exception ex) {
			log.warning(new StringBuffer("Hyperlink: Malformed BaseURL: \"").append(baseUrlString).append('\"').toString());
		}

		try {
			hrefURL = SecurityContext.trusted().newURL(baseURL, linkTarget);
		} catch (Exception ex) {
			log.warning(new StringBuffer("Hyperlink: Malformed URL: \"").append(baseURL).append("\" , \"").append(linkTarget).append('\"').toString());
			return linkTarget;
		}

		if (baseURL != null && hrefURL.getRef() != null && hrefURL.sameFile(baseURL)) {
			// Links into the same file become local anchors
			return anchorPrefix + hrefURL.getRef();
		} else {
			String expandedUrl = hrefURL.toExternalForm();
			// Only targets without a colon, which are relative, get the finer log line showing the
			// expanded form.
			if (linkTarget.indexOf(':') < 0) {
				log.finer("Hyperlink: URL expanded: " + expandedUrl);
			}
			return expandedUrl;
		}
	}
}
