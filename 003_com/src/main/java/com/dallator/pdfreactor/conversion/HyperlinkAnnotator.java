/*
 * Turns painted layout boxes into PDF link annotations and named destinations. For each box
 * painted through a PdfGraphics2D, paintContent takes the page transform and runs three sources in
 * turn: anchor destinations and CSS links, links inside SVG replaced elements, and HTML image
 * maps. Each source gathers shapes in layout coordinates and hands them to addLinkAnnotation. That
 * method turns them into quad points and a bounding box in page coordinates, attaches an action
 * from createAction, adds the annotation to the writer and notifies listeners. anchorPositions
 * records the page of each destination already set, and pendingAnchors collects fragment targets
 * in deferred mode, so reportUnresolvedAnchors must run after every box has been painted.
 */
package com.dallator.pdfreactor.conversion;

import com.dallator.lowagie.text.pdf.LibraryAccess;
import com.dallator.lowagie.text.pdf.PdfAction;
import com.dallator.lowagie.text.pdf.PdfAnnotation;
import com.dallator.lowagie.text.pdf.PdfArray;
import com.dallator.lowagie.text.pdf.PdfContentByte;
import com.dallator.lowagie.text.pdf.PdfDestination;
import com.dallator.lowagie.text.pdf.PdfName;
import com.dallator.lowagie.text.pdf.PdfNumber;
import com.dallator.lowagie.text.pdf.PdfXConformanceException;
import com.dallator.pdfreactor.Exceptions.PDFreactorPDFConformanceException;
import com.dallator.pdfreactor.annotation.PdfGraphics2D;
import com.dallator.pdfreactor.annotation.PdfPaintUtils;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.security.SecurityContext;
import com.dallator.util.FloatTolerance;
import com.dallator.util.CollectionUtils;
import com.dallator.util.Log;
import com.dallator.util.TextUtils;
import com.dallator.util.awt.GraphicsUtil;
import com.dallator.util.css.CssValues;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.dom.html.HTMLElementImpl;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.util.ViewUtils;
import com.dallator.xml.core.view.layout.hover.HrefGroup;
import com.dallator.xml.core.view.image.ImageRenderingHints;
import com.dallator.xml.core.view.image.ImageContent;
import com.dallator.xml.core.view.image.LoadedImage;
import com.dallator.xml.core.view.image.SvgImage;
import com.dallator.xml.core.view.inline.AbstractLayoutBox;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.effect.Painter;
import com.dallator.xml.replacedElements.BaseReplacedElement;
import com.dallator.xml.replacedElements.EmbeddedSvgReplacedElement;
import com.dallator.xml.replacedElements.ImageReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;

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

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import earcut4j.Earcut;

/**
 * Creates link annotations and local destinations for the painted boxes.
 */
public class HyperlinkAnnotator extends AnnotationNotifier implements Painter {

    /**
     * Wraps the first specific failure text; these warnings are issued through warnNonRepeating.
     */
    private static final String HYPERLINK_FAILED_MESSAGE = "One or more hyperlinks could not be created. First offending message: %s";
    private static final String ANCHOR_MISSING_MESSAGE = "Anchor \"%s\" does not exist in document.";
    private static final String ANCHOR_SET_FAILED_MESSAGE = "Anchor \"%s\" could not be set.%s";

    /**
     * Marks fragment hrefs that become local goto actions, and is also prefixed by resolveUrl to
     * same-document references so that they reach the same branch.
     */
    private static char ANCHOR_PREFIX = '#';
    private Log log = new Log("Hyperlink");
    /**
     * Anchor name to page index of the destination already set for it; a box on an earlier page
     * replaces it, and the keys are removed from pendingAnchors when reporting.
     */
    private HashMap<String, Integer> anchorPositions = new HashMap<>();
    /**
     * Supplies the href group, the model used for page indices and link URIs, and the length
     * scaling for SVG links.
     */
    private ViewRoot layoutContext;
    private PdfContentByte pdfContent;
    /**
     * When false, createAction checks each fragment against the href group at once; when true, the
     * names are collected and checked later in reportUnresolvedAnchors.
     */
    private final boolean deferAnchorCheck;
    /**
     * Created lazily by the first deferred fragment link; it stays null when no such link exists.
     */
    private TreeSet<String> pendingAnchors;

    public HyperlinkAnnotator(Logger logger, ViewRoot layoutContext, PdfContentByte pdfContent, boolean deferAnchorCheck) {
        this.log.setLogger(logger);
        this.layoutContext = layoutContext;
        this.pdfContent = pdfContent;
        this.deferAnchorCheck = deferAnchorCheck;
    }

    @Override
    public PaintScope getScope() {
        return PaintScope.ALL;
    }

    @Override
    public void paintContent(LayoutBox box, Graphics2D g2d) {
        // Other graphics targets produce no annotations; anchor destinations are registered before
        // this box's own links are added.
        if (g2d instanceof PdfGraphics2D) {
            // Each helper applies this transform to layout-space shapes when it builds PDF
            // rectangles and quad points.
            AffineTransform transform = PdfPaintUtils.getPageTransform((PdfGraphics2D) g2d);
            this.addAnchorLinks(box, transform);
            this.addReplacedElementLinks(box, transform);
            this.addImageMapLinks(box, transform);
        }
    }

    /**
     * For a replaced element with usemap="#name", looks up the map by id or name and makes one
     * annotation per area that has a non-empty href, with coordinates relative to the border box.
     */
    private void addImageMapLinks(LayoutBox box, AffineTransform transform) {
        if (box.isReplacedElement() && box.getElement() instanceof HTMLElementImpl) {
            HTMLElementImpl img = (HTMLElementImpl) box.getElement();
            String mapRef = img.getAttribute("usemap");
            // Needs at least one character after '#', so a bare "#" is skipped.
            if (mapRef != null && mapRef.length() > 1 && mapRef.startsWith("#")) {
                Element map = ((HTMLDocumentImpl) img.getOwnerDocument()).querySelector("map" + CssValues.attributeSelector("id", mapRef.substring(1)) + ", " + "map" + CssValues.attributeSelector("name", mapRef.substring(1)));

                if (map instanceof HTMLElementImpl) {
                    FloatRect borderRect = box.getBorderRectangle();
                    NodeList areas = ((HTMLElementImpl) map).getElementsByTagName("area");
                    // Areas are added in reverse document order, so the first area of the map ends
                    // up last among this element's annotations.
                    for (int i = areas.getLength() - 1; i >= 0; i--) {
                        HTMLElementImpl area = (HTMLElementImpl) areas.item(i);
                        String href = area.getAttribute("href");
                        if (!TextUtils.isEmpty(href)) {
                            String coords = TextUtils.toStringOrEmpty(area.getAttribute("coords"));
                            // Commas, semicolons and spaces all separate values, so "10, 20 30"
                            // gives three entries; a leading separator yields an empty first
                            // entry, which parseCoordinate reads as 0.
                            String[] coordinates = coords.split("[,; ]+");
                            Shape shape = null;
                            // A missing shape attribute becomes "" and falls through to the
                            // rectangle branch.
                            switch (TextUtils.toStringOrEmpty(area.getAttribute("shape"))) {
                                case "circle":
                                case "circ":
                                    // Circle coordinates are centre x, centre y and radius; for
                                    // 50,40,10 on a border box at (100,200) the ellipse spans
                                    // 140..160 by 230..250. A radius of 0 or less leaves shape
                                    // null.
                                    if (coordinates.length >= 3) {
                                        float radius = this.parseCoordinate(coordinates[2]);
                                        if (radius > 0) {
                                            shape = new Ellipse2D.Float(
                                                    borderRect.x + (this.parseCoordinate(coordinates[0]) - radius),
                                                    borderRect.y + (this.parseCoordinate(coordinates[1]) - radius),
                                                    radius * 2, radius * 2);
                                        }
                                    }
                                    break;
                                case "poly":
                                case "polygon":
                                    // At least three points are needed; a trailing odd coordinate
                                    // is ignored by the c + 1 bound.
                                    if (coordinates.length >= 6) {
                                        Path2D.Float path = new Path2D.Float(Path2D.WIND_EVEN_ODD);
                                        path.moveTo(borderRect.x + this.parseCoordinate(coordinates[0]), borderRect.y + this.parseCoordinate(coordinates[1]));
                                        for (int c = 2; c + 1 < coordinates.length; c += 2) {
                                            path.lineTo(borderRect.x + this.parseCoordinate(coordinates[c]), borderRect.y + this.parseCoordinate(coordinates[c + 1]));
                                        }
                                        path.closePath();
                                        shape = path;
                                    }
                                    break;
                                // The "default" shape covers the whole border rectangle.
                                case "default":
                                    shape = new Rectangle2D.Float(borderRect.x, borderRect.y, borderRect.width, borderRect.height);
                                    break;
                                case "rect":
                                case "rectangle":
                                default:
                                    // Reversed corners are swapped, so 30,40,10,20 gives x 10..30
                                    // and y 20..40, a 20 by 20 rectangle.
                                    if (coordinates.length >= 4) {
                                        float x1 = this.parseCoordinate(coordinates[0]);
                                        float y1 = this.parseCoordinate(coordinates[1]);
                                        float x2 = this.parseCoordinate(coordinates[2]);
                                        float y2 = this.parseCoordinate(coordinates[3]);
                                        if (x1 > x2) {
                                            float t = x1;
                                            x1 = x2;
                                            x2 = t;
                                        }
                                        if (y1 > y2) {
                                            float t = y1;
                                            y1 = y2;
                                            y2 = t;
                                        }
                                        shape = new Rectangle2D.Float(borderRect.x + x1, borderRect.y + y1, x2 - x1, y2 - y1);
                                    }
                                    break;
                            }
                            // A null shape (too few coordinates or no positive radius) adds no
                            // quads, so addLinkAnnotation creates nothing; each area is clipped to
                            // the border rectangle.
                            this.addLinkAnnotation(Collections.singleton(shape), transform, box.getBorderRectangle(),
                                    this.resolveUrl(href, area.getBaseURI(), box), box);
                        }
                    }
                }
            }
        }
    }

    /**
     * Accumulates the quads of all shapes in one PdfArray and their union bounds, then creates a
     * single annotation, but only when there is at least one quad (8 numbers) and the bounds have
     * positive width and height.
     */
    private void addLinkAnnotation(Collection<Shape> areas, AffineTransform transform, Shape outerClip, String urlString, LayoutBox box) {
        if (!CollectionUtils.isNullOrEmpty(areas)) {
            PdfArray area = new PdfArray();
            Rectangle2D.Double boundingBox = new Rectangle2D.Double();
            for (Shape shape : areas) {
                this.collectQuadPoints(shape, transform, outerClip, area, boundingBox);
            }
            if (area.size() >= 8 && boundingBox.width > 0 && boundingBox.height > 0) {

                // a single quad that is an axis-aligned rectangle needs no quad points
                boolean isRect = area.size() == 8;
                if (isRect) {
                    float bbLeft = (float) boundingBox.getMinX();
                    float bbRight = (float) boundingBox.getMaxX();
                    float bbBottom = (float) boundingBox.getMinY();
                    float bbTop = (float) boundingBox.getMaxY();
                    // Exact float comparison is used; when rounding makes a coordinate differ from
                    // the bounds, the quad points are simply kept, and they describe the same
                    // area.
                    float a0 = area.getAsNumber(0).floatValue(), a1 = area.getAsNumber(1).floatValue();
                    float a2 = area.getAsNumber(2).floatValue(), a3 = area.getAsNumber(3).floatValue();
                    float a4 = area.getAsNumber(4).floatValue(), a5 = area.getAsNumber(5).floatValue();
                    float a6 = area.getAsNumber(6).floatValue(), a7 = area.getAsNumber(7).floatValue();

                    isRect &= (a0 == bbLeft || a0 == bbRight) && (a2 == bbLeft || a2 == bbRight) && (a4 == bbLeft || a4 == bbRight) && (a6 == bbLeft || a6 == bbRight); // x-coords are on left or right bbox boundary
                    isRect &= (a1 == bbBottom || a1 == bbTop) && (a3 == bbBottom || a3 == bbTop) && (a5 == bbBottom || a5 == bbTop) && (a7 == bbBottom || a7 == bbTop); // y-coords are on top or bottom bbox boundary
                    // For corners (0,0),(10,0),(10,5),(0,5), points one and three differ in both x
                    // and y, as do points two and four, so the quad counts as a rectangle.
                    isRect &= a0 != a4 && a1 != a5 && a2 != a6 && a3 != a7; // opposite points have different x- and y-coordinates
                }
                // otherwise keep the quad points and enlarge the bounding box slightly
                if (isRect) {
                    // Without a QuadPoints entry the annotation rectangle alone defines the
                    // clickable area.
                    area = null;
                } else {
                    // Enlarges the rectangle by 2 page units.
                    GraphicsUtil.inflateRect(boundingBox, 2);
                }
                try {
                    float bbLeft = (float) boundingBox.getX();
                    float bbBottom = (float) boundingBox.getY();
                    float bbRight = bbLeft + (float) boundingBox.getWidth();
                    float bbTop = bbBottom + (float) boundingBox.getHeight();
                    PdfAnnotation annotation = new PdfAnnotation(this.pdfContent.getPdfWriter(), bbLeft, bbBottom, bbRight, bbTop, this.createAction(urlString, box));
                    // Removes any /C (colour) entry from the annotation dictionary.
                    annotation.remove(PdfName.C);
                    // print flag
                    annotation.setFlags(4);
                    if (area != null) {
                        annotation.put(PdfName.QUADPOINTS, area);
                        // /H /I selects the PDF "invert" highlight mode for the clickable quads.
                        annotation.put(PdfName.H, PdfName.I);
                    }
                    this.pdfContent.getPdfWriter().addAnnotation(annotation);
                    this.notifyListeners(box, annotation);
                } catch (PdfXConformanceException e) {
                    box.getLayoutContext().setTerminatingException(new PDFreactorPDFConformanceException(e));
                }
            }
        }
    }

    /**
     * Appends quads in page coordinates for one shape and grows boundingBox. Curves are flattened,
     * the shape is clipped, and each subpath is then emitted as one quad when the whole shape is a
     * single polygon of up to four points. Otherwise it is split into triangles, each written as a
     * quad whose last point repeats its first. splitTriangle may recurse back here with the
     * quadrant rectangles as clips.
     */
    private void collectQuadPoints(Shape area, AffineTransform transform, Shape outerClip, PdfArray pointsArray, Rectangle2D.Double boundingBox) {
        if (area == null) return;
        Shape clip = null;
        Area shape;
        if (area instanceof Area) {
            shape = (Area) area;
        } else {
            shape = new Area(area);
        }
        if (!shape.isPolygonal()) {
            // With flatness 0, every curve is subdivided the full two levels, so each curve
            // becomes four line segments.
            FlatteningPathIterator approximator = new FlatteningPathIterator(shape.getPathIterator(null), 0, 2);
            Path2D.Double polygon = new Path2D.Double(approximator.getWindingRule());
            polygon.append(approximator, false);
            shape = new Area(polygon);
        }
        if (outerClip != null) {
            // Copies before intersecting so that a caller's Area is not changed; splitTriangle
            // passes in the same Area its caller is still iterating.
            if (shape == area) shape = new Area(shape);
            shape.intersect(new Area(outerClip));
        }
        if (shape.isEmpty()) {
            return;
        }
        // Triangles are held back until the whole path has been read, because a successful split
        // already covers the entire shape and makes them unnecessary.
        ArrayList<double[]> triangles = new ArrayList<>(16);
        double[] coords = new double[16];
        PathIterator path = shape.getPathIterator(null);
        while (!path.isDone()) {
            // Each pass reads one subpath: the first point, then points up to SEG_CLOSE. The
            // buffer doubles when needed, so the ninth point grows it from 16 to 32 entries.
            int pointCount = 1;
            double[] point = new double[6];
            path.currentSegment(point);
            coords[0] = point[0];
            coords[1] = point[1];
            path.next();
            while (!path.isDone() && path.currentSegment(point) != PathIterator.SEG_CLOSE) {
                if (2 * pointCount >= coords.length) {
                    coords = Arrays.copyOf(coords, coords.length * 2);
                }
                coords[2 * pointCount + 0] = point[0];
                coords[2 * pointCount + 1] = point[1];
                pointCount++;
                path.next();
            }
            // Steps past the closing segment so the next pass starts at the next subpath.
            path.next();
            // A single closed subpath of at most four points, such as a clipped rectangle, needs
            // just one quad, and there are no further subpaths to read.
            if (pointCount <= 4 && shape.isSingular()) {
                this.appendQuadPoints(coords, pointCount, transform, pointsArray);
                GraphicsUtil.addNonEmpty(boundingBox, transform.createTransformedShape(shape).getBounds2D());

                // no more work to do!
                return;
            }
            if (pointCount == 3) {
                if (this.splitTriangle(coords, shape, transform, pointsArray, boundingBox)) {
                    // no more work to do!
                    return;
                }
                // Copied because coords is reused for the next subpath.
                triangles.add(Arrays.copyOf(coords, 6));
                continue;
            }
            // triangulate the polygon; the result holds three point indices per triangle
            List<Integer> result = Earcut.earcut(Arrays.copyOf(coords, pointCount * 2));
            for (int t = 0; t < result.size(); t += 3) {
                double[] triangle = new double[6];
                triangle[0] = coords[result.get(t + 0) * 2 + 0];
                triangle[1] = coords[result.get(t + 0) * 2 + 1];
                triangle[2] = coords[result.get(t + 1) * 2 + 0];
                triangle[3] = coords[result.get(t + 1) * 2 + 1];
                triangle[4] = coords[result.get(t + 2) * 2 + 0];
                triangle[5] = coords[result.get(t + 2) * 2 + 1];
                if (this.splitTriangle(triangle, shape, transform, pointsArray, boundingBox)) {
                    // no more work to do!
                    return;
                }
                triangles.add(triangle);
            }
        }
        // Every triangle becomes a quad whose fourth point repeats the first (see
        // appendQuadPoints).
        for (double[] triangle : triangles) {
            this.appendQuadPoints(triangle, 3, transform, pointsArray);
        }
        // The bounds of the whole transformed shape, not of the individual quads, extend the
        // annotation rectangle.
        GraphicsUtil.addNonEmpty(boundingBox, transform.createTransformedShape(shape).getBounds2D());
    }

    /**
     * When a triangle's centroid lies outside the shape, the triangle covers area the shape does
     * not (for example across a hole). The shape is then cut into four rectangles that meet at the
     * centroid, and each piece is processed again; true tells the caller the whole shape has been
     * covered. For a triangle (0,0),(6,0),(0,6) in bounds 0..10, the centroid is (2,2) and the
     * pieces are 2x2, 8x2, 2x8 and 8x8.
     */
    private boolean splitTriangle(double[] coords, Area shape, AffineTransform transform, PdfArray pointsArray, Rectangle2D.Double boundingBox) {
        // when the centroid lies outside the shape, split the shape into four quadrants around it
        double centerX = (coords[0] + coords[2] + coords[4]) / 3;
        double centerY = (coords[1] + coords[3] + coords[5]) / 3;
        if (!shape.contains(centerX, centerY)) {
            Rectangle2D bbox = shape.getBounds2D();
            Rectangle2D.Double bl = new Rectangle2D.Double(bbox.getX(), bbox.getY(), centerX - bbox.getMinX(), centerY - bbox.getMinY());
            Rectangle2D.Double br = new Rectangle2D.Double(centerX, bbox.getY(), bbox.getMaxX() - centerX, centerY - bbox.getMinY());
            Rectangle2D.Double tl = new Rectangle2D.Double(bbox.getX(), centerY, centerX - bbox.getMinX(), bbox.getMaxY() - centerY);
            Rectangle2D.Double tr = new Rectangle2D.Double(centerX, centerY, bbox.getMaxX() - centerX, bbox.getMaxY() - centerY);
            int degenerate = 0;
            // A piece counts as degenerate when its smaller side is below 1e-7, which happens when
            // the centroid lies on an edge of the bounds. With three or more such pieces,
            // splitting would make no progress.
            degenerate += (Math.min(bl.width, bl.height) < 1e-7) ? 1 : 0;
            degenerate += (Math.min(br.width, br.height) < 1e-7) ? 1 : 0;
            degenerate += (Math.min(tl.width, tl.height) < 1e-7) ? 1 : 0;
            degenerate += (Math.min(tr.width, tr.height) < 1e-7) ? 1 : 0;
            if (degenerate < 3) {
                try {
                    this.collectQuadPoints(shape, transform, bl, pointsArray, boundingBox);
                    this.collectQuadPoints(shape, transform, br, pointsArray, boundingBox);
                    this.collectQuadPoints(shape, transform, tl, pointsArray, boundingBox);
                    this.collectQuadPoints(shape, transform, tr, pointsArray, boundingBox);
                    return true;
                } catch (StackOverflowError ignored) {
                }
            }
        }
        return false;
    }

    /**
     * Always writes exactly four transformed points (8 numbers). Indices wrap modulo the point
     * count, so with three points the x indices are 0,2,4,0 and the fourth point repeats the
     * first.
     */
    private void appendQuadPoints(double[] coords, int points, AffineTransform transform, PdfArray pointsArray) {
        for (int c = 0; c < 8; c += 2) {
            Point2D.Double point = new Point2D.Double(coords[(c + 0) % (points * 2)], coords[(c + 1) % (points * 2)]);
            transform.transform(point, point);
            pointsArray.add(new PdfNumber(point.getX()));
            pointsArray.add(new PdfNumber(point.getY()));
        }

    }

    /**
     * Text that cannot be parsed, including "" and "10px", yields 0; "12.5" yields 12.5.
     */
    private float parseCoordinate(String text) {
        try {
            return Float.parseFloat(text);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Adds the links of an SVG image, either embedded or loaded as image content with its
     * LoadedImage wrappers removed, when interactivity is enabled for the box.
     */
    private void addReplacedElementLinks(LayoutBox box, AffineTransform transform) {
        if (!ImageRenderingHints.isInteractivityEnabled(box)) {
            return;
        }
        Collection<SvgImage.LinkArea> links = null;
        String baseUrl = null;
        ReplacedElement element = box.getReplacedElementImage();
        if (element instanceof EmbeddedSvgReplacedElement) {
            links = ((EmbeddedSvgReplacedElement) element).getLinks();
            baseUrl = box.getBaseURI();
        } else if (element instanceof ImageReplacedElement) {
            ImageContent content = ((ImageReplacedElement) element).getImageData();
            while (content instanceof LoadedImage) {
                content = ((LoadedImage) content).getWrapped();
            }
            if (content instanceof SvgImage) {
                links = ((SvgImage) content).getLinkAreas();
                baseUrl = box.getBaseURI();
                // For an SVG loaded from a source, relative hrefs inside it resolve against that
                // source, which is itself resolved against the box's base URI.
                if (!TextUtils.isEmpty(((ImageReplacedElement) element).getSource())) {
                    baseUrl = this.resolveUrl(((ImageReplacedElement) element).getSource(), baseUrl, null);
                }
            }
        }
        if (!CollectionUtils.isNullOrEmpty(links)) {
            // SVG link areas are laid over the content rectangle, not the border rectangle.
            FloatRect borderRect = box.getContentRectangle();
            double borderLeftX = borderRect.getX();
            double borderBottomY = borderRect.getY();
            // layout units per CSS pixel (the SVG's user unit) at the root's resolution
            float pageScale = this.layoutContext.scaleLength(1.0f);
            for (SvgImage.LinkArea link : links) {
                Shape shape = link.getArea();
                // map the shape from image coordinates onto the content box
                AffineTransform scaling = new AffineTransform(transform);
                scaling.translate(borderLeftX, borderBottomY);
                scaling.scale(pageScale, pageScale);
                scaling.scale(borderRect.getWidth() / element.getIntrinsicWidth(), borderRect.getHeight() / element.getIntrinsicHeight());
                // No outer clip is given, so SVG link areas are not clipped to the box.
                this.addLinkAnnotation(Collections.singleton(shape), scaling, null, this.resolveUrl(link.getHref(), baseUrl, box), box);
            }
        }
    }

    @Override
    public void paintOverlay(LayoutBox box, Graphics2D g2d) {
    }

    /**
     * Only in deferred mode: once every box is painted, names still pending after removing those
     * that got a destination each produce a warning and a debug message. This removes the resolved
     * names from pendingAnchors.
     */
    public void reportUnresolvedAnchors() {
        if (this.deferAnchorCheck && this.pendingAnchors != null) {
            this.pendingAnchors.removeAll(this.anchorPositions.keySet());
            if (!this.pendingAnchors.isEmpty()) {
                for (String anchor : this.pendingAnchors) {
                    String text = String.format(ANCHOR_MISSING_MESSAGE, anchor);
                    log.warnNonRepeating(String.format(HYPERLINK_FAILED_MESSAGE, text), this);
                    log.debug(text);
                }
            }
        }
    }

    /**
     * First registers a destination when the box is an anchor target, then adds the box's outgoing
     * link taken from the RO_LINK property.
     */
    private void addAnchorLinks(LayoutBox box, AffineTransform transform) {
        HrefGroup hrefGroup = layoutContext.getHrefGroup();
        if (hrefGroup.isMember(box)) {
            String anchor = hrefGroup.hrefOf(box);
            // A destination is set only for a page earlier than the one recorded; an unrecorded
            // anchor compares with Integer.MAX_VALUE and is always set. If "a" was set on index 4,
            // a box on index 2 replaces it, while one on 4 or 5 does not.
            int position = this.layoutContext.getModel().toPageIndex(ViewUtils.getNextPageNumber(box));
            if (position < this.anchorPositions.getOrDefault(anchor, Integer.MAX_VALUE)) {
                // On failure no position is recorded, so a later box with the same anchor can try
                // again.
                if (this.addLocalDestination(anchor, box, transform)) {
                    this.anchorPositions.put(anchor, position);
                } else {
                    String text = String.format(ANCHOR_SET_FAILED_MESSAGE, anchor, ViewUtils.describeView(box));
                    this.log.warnNonRepeating(String.format(HYPERLINK_FAILED_MESSAGE, text), this);
                    this.log.debug(text);
                }
            }
        }

        String href = null;
        CascadedStyle style = box.getBoxInfo();
        ComputedValue linkValue = style.getValue(CssProperty.RO_LINK);
        // Without a value, or with auto, only a replaced element supplies a link, taken from its
        // BaseReplacedElement getAltText.
        if (linkValue == null || linkValue.isIdentValue(CssKeyword.AUTO)) {
            if (box.isReplacedElement()) {
                ReplacedElement element = box.getReplacedElementImage();
                if (element instanceof BaseReplacedElement) {
                    href = ((BaseReplacedElement) element).getAltText();
                }
            }
        } else if (linkValue.isIdentValue(CssKeyword.NONE)) {
            href = null;
        } else {
            // Any other value is turned into a URI by the model.
            href = this.layoutContext.getModel().getLinkUriOf(style);
        }
        if (href != null) {
            String refUrl = box.getBaseURI();
            boolean block = false;
            boolean labelledLink = false;
            boolean targetLink = false;
            // Chooses how areas are gathered: block collapses them into one bounding rectangle,
            // and targetLink limits them to the box's own shapes; the ALL case and unlisted
            // keywords leave all flags false.
            ComputedValue area = box.getCssValue(CssProperty.RO_LINK_AREA);
            if (area != null) {
                switch (area.getIdentValue(CssKeyword.ALL)) {
                    case ALL_BLOCK:
                        block = true;
                        labelledLink = false;
                        targetLink = false;
                        break;
                    case CONTENT:
                        block = false;
                        labelledLink = true;
                        targetLink = false;
                        break;
                    case CONTENT_BLOCK:
                        block = true;
                        labelledLink = true;
                        targetLink = false;
                        break;
                    case BLOCK:
                        block = true;
                        labelledLink = false;
                        targetLink = true;
                        break;
                    case ALL:
                    default:
                        break;
                }

            }
            // Link areas have descendant transforms applied but no outer clip.
            this.addLinkAnnotation(this.collectLinkAreas(box, block, labelledLink, targetLink), transform, null, this.resolveUrl(href, refUrl, box), box);
        }
    }

    /**
     * An empty href or "#" becomes a GoTo to page 1, "#name" a local goto by name, and anything
     * else a URI action; resolveUrl already rewrites same-document URLs to "#name".
     */
    private PdfAction createAction(String urlString, LayoutBox pageBox) {
        PdfAction action;
        if (urlString.length() == 0 || (urlString.length() == 1 && urlString.charAt(0) == ANCHOR_PREFIX)) {
            // link to the top of the document: use the first page
            this.log.trace("Creating internal link to first page ");
            action = new PdfAction(1);
        } else if (urlString.charAt(0) == ANCHOR_PREFIX) {
            String anchor = urlString.substring(1, urlString.length());
            if (!this.deferAnchorCheck) {
                // When no box carries the anchor, a warning is logged and null is returned instead
                // of an action.
                if (this.layoutContext.getHrefGroup().boxesFor(anchor) == null) {
                    String text = String.format(ANCHOR_MISSING_MESSAGE, anchor);
                    this.log.warnNonRepeating(String.format(HYPERLINK_FAILED_MESSAGE, text), this);
                    this.log.debug(text);
                    return null;
                }
            } else {
                // A sorted set collapses repeated names, so reportUnresolvedAnchors warns once per
                // name, in name order.
                if (this.pendingAnchors == null) this.pendingAnchors = new TreeSet<>();
                this.pendingAnchors.add(anchor);
            }
            this.log.trace("Creating local goto to anchor \"" + anchor + "\"");
            action = LibraryAccess.getLocalGotoAction(this.pdfContent.getPdfDocument(), anchor);
        } else {
            this.log.trace("Creating external link to destination \"" + urlString + "\"");
            action = new PdfAction(urlString);
        }
        return action;
    }

    /**
     * Starts with a null transform, so the link box's own shapes stay in its coordinate space,
     * while its descendants get their ancestors' transforms.
     */
    private LinkedList<Shape> collectLinkAreas(LayoutBox box, boolean blockLink, boolean labelledLink, boolean targetLink) {
        LinkedList<Shape> areas = new LinkedList<>();
        this.collectAreasRecursive(box, blockLink, labelledLink, targetLink, null, areas);
        return areas;
    }

    private void collectAreasRecursive(LayoutBox box, boolean blockLink, boolean labelledLink, boolean targetLink, AffineTransform transform, LinkedList<Shape> areas) {
        for (Shape area : ViewUtils.getShapes(box, true)) {
            this.addLinkArea(area, blockLink, transform, areas);
        }
        // only the box's own shapes are used
        if (targetLink) {
            return;
        }
        // collect the areas for each child box
        for (LayoutBox node = box.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Each child receives the accumulated transform of its ancestors up to and including
            // this box.
            this.collectAreasRecursive(node, blockLink, labelledLink, targetLink, GraphicsUtil.concatTransforms(transform, box.getTransform()), areas);
        }
        // Under an element-less parent, the element's content may continue in the parent's
        // following siblings and in a previous sibling that has a previous twin; those are collected
        // as well.
        if (box.getElement() != null && box.getParent().getElement() == null) {
            Element element = box.getElement();

            // following siblings of the parent that belong to the element
            for (LayoutBox child = box.getParent().getNextSibling(); child != null && child.getElement() != null && child.getElement().getParentNode() == element; child = child.getNextSibling()) {
                this.collectAreasRecursive(child, blockLink, labelledLink, targetLink, transform, areas);
            }

            // previous sibling of the parent that belongs to the element
            LayoutBox prevSibling = box.getParent().getPrevSibling();
            // Only the one immediately preceding sibling is checked, and only when it has a
            // previous twin.
            if (prevSibling != null && prevSibling.hasPrevTwin() && prevSibling.getElement() != null && prevSibling.getElement().getParentNode() == element) {
                this.collectAreasRecursive(prevSibling, blockLink, labelledLink, targetLink, transform, areas);
            }
        }
    }

    /**
     * In order to avoid annotation areas overlapping too much, we merge areas if possible
     */
    private void addLinkArea(Shape area, boolean blockLink, AffineTransform transform, LinkedList<Shape> areas) {
        // A transformed area becomes an Area, so it no longer takes part in the rectangle merging
        // below.
        if (transform != null) {
            area = new Area(area);
            ((Area) area).transform(transform);
        }
        if (areas.isEmpty()) {
            // In block mode the list only ever holds one rectangle, the union of all bounds added
            // so far.
            areas.add(blockLink ? area.getBounds2D() : area);
        } else {
            Rectangle2D rectArea = area.getBounds2D();
            boolean contained = false;
            for (Shape shape : areas) {
                // An area whose bounds already lie inside an existing shape adds nothing.
                if (shape.contains(rectArea)) {
                    contained = true;
                    break;
                }
            }
            if (!contained) {
                if (blockLink) {
                    areas.add(areas.remove(0).getBounds2D().createUnion(rectArea));
                    return;
                }
                // join rectangles that are aligned and adjacent or overlapping
                if (area instanceof Rectangle2D.Float) {
                    Rectangle2D.Float rectArea2D = (Rectangle2D.Float) area;
                    for (Shape shape : areas) {
                        if (shape instanceof Rectangle2D.Float) {
                            Rectangle2D.Float rectShape = (Rectangle2D.Float) shape;
                            if ((FloatTolerance.isEqual(rectArea2D.x, rectShape.x) && FloatTolerance.isEqual(rectArea2D.x + rectArea2D.width, rectShape.x + rectShape.width)) &&
                                    ((FloatTolerance.isNotGreaterThan(rectArea2D.y, rectShape.y + rectShape.height) && FloatTolerance.isNotLessThan(rectArea2D.y, rectShape.y)) ||
                                            (FloatTolerance.isNotGreaterThan(rectShape.y, rectArea2D.y + rectArea2D.height) && FloatTolerance.isNotLessThan(rectShape.y, rectArea2D.y)))
                                    ||
                                    (FloatTolerance.isEqual(rectArea2D.y, rectShape.y) && FloatTolerance.isEqual(rectArea2D.y + rectArea2D.height, rectShape.y + rectShape.height)) &&
                                            ((FloatTolerance.isNotGreaterThan(rectArea2D.x, rectShape.x + rectShape.width) && FloatTolerance.isNotLessThan(rectArea2D.x, rectShape.x)) ||
                                                    (FloatTolerance.isNotGreaterThan(rectShape.x, rectArea2D.x + rectArea2D.width) && FloatTolerance.isNotLessThan(rectShape.x, rectArea2D.x)))) {
                                areas.remove(rectShape);
                                area = rectArea2D.createUnion(rectShape);
                                break;
                            }
                        }
                    }
                }
                areas.add(area);
            }
        }
    }

    /**
     * Builds the destination for an anchor box from RO_DESTINATION_AREA. A self keyword picks the
     * box (SELF, EXPAND or PAGE), an area keyword picks its rectangle, and up to two absolute
     * lengths give left and top offsets in px. The result has type 0 and zoom 0, with left from
     * the first box and top from the last.
     */
    static PdfDestination createDestination(PdfContentByte pdfContent, LayoutBox box, AffineTransform transform) {
        CssKeyword self = CssKeyword.EXPAND;
        CssKeyword area = CssKeyword.AUTO;
        float left = Float.NaN;
        float top = Float.NaN;
        ComputedValue value = box.getCssValue(CssProperty.RO_DESTINATION_AREA);

        // Later keywords override earlier ones; the first absolute length is left, the second top,
        // and any more are ignored.
        for (int i = 0; i < value.getItemCount(); ++i) {
            ComputedValue item = value.getItemAt(i);
            if (item.isIdent()) {
                CssKeyword ident = item.getIdentValue();
                if (ident != null) {
                    switch (ident) {
                        case SELF:
                        case EXPAND:
                        case PAGE:
                            self = ident;
                            break;

                        case AUTO:
                        case CONTENT_BOX:
                        case PADDING_BOX:
                        case BORDER_BOX:
                        case MARGIN_BOX:
                        case RO_PAGE_BOX:
                        case RO_BLEED_BOX:
                            area = ident;
                    }
                }
            } else if (item.isAbsoluteLength()) {
                if (Float.isNaN(left)) {
                    left = item.getFloatValue(CssUnit.PX);
                } else if (Float.isNaN(top)) {
                    top = item.getFloatValue(CssUnit.PX);
                }
            }
        }

        LayoutBox firstBox = null;
        LayoutBox lastBox = null;
        // Walks up from the box; each ancestor that is neither anonymous nor inline, or that is a
        // container root or creates a stacking context, fills whichever of firstBox and lastBox is
        // still empty. The loop therefore ends at the first such ancestor. firstBox supplies the
        // left edge and lastBox the top.
        if (self == CssKeyword.EXPAND) {
            // use the box or one of its ancestors as the destination
            while (firstBox == null || lastBox == null) {
                if ((box.isAnonymous() || box.isInline()) && !box.isContainerRoot() && !box.createsStackingContext()) {
                    if (box.isAnonymous()) {
                        // anonymous boxes only count when a previous sibling has a height
                        if (box.findPrevSibling(candidate -> candidate.getMarginBoxHeight() > 0 && candidate.isNormalFlow() && !candidate.hasContent()) != null && lastBox == null) {
                            lastBox = box;
                        }
                    } else if (box.findPrevSibling(candidate -> candidate.isNormalFlow() && !candidate.hasContent()) != null) {
                        if (firstBox == null) {
                            firstBox = box;
                        }
                        com.dallator.xml.core.view.inline.LayoutBox thisBox = (com.dallator.xml.core.view.inline.LayoutBox) box;
                        if (thisBox instanceof InlineTextBox && ((InlineTextBox) thisBox).isLineSplitted()) {
                            thisBox = ((InlineTextBox) thisBox).getFirstFragment();
                        }
                        if (thisBox.getLineBreakState() != box.getTopBox().getInlineFormattingData().getFirstBox() && lastBox == null) {
                            lastBox = box;
                        }
                    }
                } else {
                    if (firstBox == null) {
                        firstBox = box;
                    }
                    if (lastBox == null) {
                        lastBox = box;
                    }
                }
                box = box.getParent();
            }
        } else if (self == CssKeyword.PAGE) {
            // use the box's page area, or the page box itself
            LayoutBox pageArea = box.getPageArea();
            if (pageArea == null) {
                pageArea = box;
            } else {
                // calculate the transformation that would be applied to the page area
                try {
                    AffineTransform inverse = transform;
                    for (LayoutBox node = box; node != pageArea; node = node.getParent()) {
                        AffineTransform boxTransform = node.getTransform();
                        if (boxTransform != null) {
                            if (inverse == transform) {
                                inverse = new AffineTransform(inverse);
                            }
                            inverse.concatenate(boxTransform.createInverse());
                        }
                    }
                    transform = inverse;
                } catch (NoninvertibleTransformException ignored) {
                }
            }
            firstBox = pageArea;
            lastBox = pageArea;
        } else { // CssKeyword.SELF:
            firstBox = box;
            lastBox = box;
        }

        if (area == CssKeyword.AUTO) {
            // With auto, a page box uses its page box area and any other box its border box.
            area = firstBox.isPageBox() ? CssKeyword.RO_PAGE_BOX : CssKeyword.BORDER_BOX;
        }
        FloatRect firstRect = getBox(firstBox, area);
        FloatRect lastRect = (firstBox == lastBox) ? firstRect : getBox(lastBox, area);

        // convert the boxes to the final rectangles
        firstRect = new FloatRect(transform.createTransformedShape(firstRect).getBounds2D());
        lastRect = (firstBox == lastBox) ? firstRect : new FloatRect(transform.createTransformedShape(lastRect).getBounds2D());

        // calculate the default dimensions
        if (Float.isNaN(left)) left = 8; // = 6pt
        if (Float.isNaN(top)) top = left;

        return new PdfDestination(0, Math.max(firstRect.x - left * 0.75f, 0), Math.max(lastRect.y + lastRect.height + top * 0.75f, 0), 0);
    }

    /**
     * For a split inline text box, its first fragment provides the rectangle, and the page, bleed
     * and margin areas all fall back to that fragment's margin rectangle. Otherwise the page and
     * bleed areas step up to a parent page box and use its trim or bleed area, and a page box's
     * margin area is its trim area.
     */
    private static FloatRect getBox(LayoutBox box, CssKeyword area) {
        if (box.isInline() && ((InlineTextBox) box).isLineSplitted()) {
            AbstractLayoutBox thisBox = ((InlineTextBox) box).getFirstFragment();
            switch (area) {
                case CONTENT_BOX:
                    return thisBox.getContentRectCopy();
                case PADDING_BOX:
                    return thisBox.getPaddedRect();
                case MARGIN_BOX:
                    return thisBox.getMarginRect();
                case RO_PAGE_BOX:
                    return thisBox.getMarginRect();
                case RO_BLEED_BOX:
                    return thisBox.getMarginRect();
                default:
                    return thisBox.getBorderRectCopy();
            }
        } else {
            switch (area) {
                case CONTENT_BOX:
                    return box.getContentRectangle();
                case PADDING_BOX:
                    return box.getPaddingRectangle();
                case MARGIN_BOX:
                    if (box.isPageBox()) {
                        return ((PageBox) box).getTrimArea();
                    }
                    return box.getMarginRectangle();
                case RO_PAGE_BOX:
                    if (box.getParent().isPageBox()) {
                        box = box.getParent();
                    }
                    if (box.isPageBox()) {
                        return ((PageBox) box).getTrimArea();
                    }
                    return box.getMarginRectangle();
                case RO_BLEED_BOX:
                    if (box.getParent().isPageBox()) {
                        box = box.getParent();
                    }
                    if (box.isPageBox()) {
                        return ((PageBox) box).getBleedArea();
                    }
                    return box.getMarginRectangle();
                default:
                    return box.getBorderRectangle();
            }
        }
    }

    /**
     * The library's result is returned; false makes addAnchorLinks log a warning and leave the
     * anchor unrecorded.
     */
    private boolean addLocalDestination(String destination, LayoutBox box, AffineTransform transform) {
        return this.pdfContent.localDestination(destination, createDestination(this.pdfContent, box, transform));
    }

    /**
     * Empty and fragment hrefs are returned unchanged. A base that cannot be parsed is dropped,
     * and an href that cannot be resolved is logged and returned unchanged. A result that is the
     * same file as the base and has a fragment becomes "#fragment", so "page.html#sec" on
     * page.html yields "#sec"; other results are the absolute external form.
     */
    private String resolveUrl(String href, String baseUrlStr, LayoutBox box) {
        if (href.length() == 0 || href.charAt(0) == ANCHOR_PREFIX) {
            return href;
        }
        URL baseUrl = null;
        try {
            if (baseUrlStr != null && baseUrlStr.length() > 0) {
                baseUrl = SecurityContext.inert().newURL(baseUrlStr);
            }
        } catch (Exception e1) {
        }

        URL url;
        try {
            url = SecurityContext.inert().newURL(baseUrl, href);
        } catch (Exception e1) {
            this.log.debug("Malformed URL (hyperlink may not work): " + (baseUrl != null ? "\"" + baseUrl + "\", " : "") + "\"" + href + "\"." + ViewUtils.describeView(box));
            return href;
        }

        // local destinations
        if (baseUrl != null && url.getRef() != null && url.sameFile(baseUrl)) {
            return ANCHOR_PREFIX + url.getRef();
        }
        String text = url.toExternalForm();
        // Only relative hrefs (no colon) with a box are traced.
        if (box != null && href.indexOf(':') < 0) {
            this.log.trace("URL resolved from \"" + href + "\" to \"" + text + "\"." + ViewUtils.describeView(box));
        }
        return text;
    }

    /**
     * Receives each annotation that addLinkAnnotation passes to notifyListeners right after adding
     * it to the writer, together with the box it was created for.
     */
    public interface AnnotationListener {
        void onAnnotationAdded(LayoutBox box, PdfAnnotation annotation);
    }

}
