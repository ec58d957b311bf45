/*
 * Turns a computed CSS shape value into a java.awt Shape placed in the layout box's coordinate
 * space. shapeFromValue dispatches on the value's form: a URI goes to an SVG outline lookup, a
 * bare box keyword to one of the box's own outlines, and a function (alone or paired with a box
 * keyword) to shapeFromBox, which resolves it against a reference rectangle. Circle and ellipse
 * positions are kept as offsets from the reference box centre and only become absolute coordinates
 * when the Ellipse2D is built. Lengths are resolved through the layout context's length factory,
 * and each caller chooses the basis: reference width, reference height, or the diagonal figure for
 * circles. Parse failures yield null rather than an exception, while an inset that does not fit or
 * a polygon with too few points yields an empty shape.
 */
package com.dallator.xml.core.view.marker;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.support.CssValueUtils;
import com.dallator.security.SecurityContext;
import com.dallator.util.CollectionUtils;
import com.dallator.util.awt.GraphicsUtil;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.background.BorderRadii;
import com.dallator.xml.core.view.image.SvgImage;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * Builds a Shape for the CSS basic shape functions inset, circle, ellipse and polygon,
 * for reference boxes, as well as for references to other shapes via an element id ref.
 */
public class BasicShapeBuilder {

    /**
     * Only static methods are offered, and the private constructor keeps the class from being
     * instantiated.
     */
    private BasicShapeBuilder() {
    }

    /**
     * Used to derive the circle percentage basis, which is the reference box diagonal divided by
     * √2.
     */
    private static final float SQRT_2 = (float) Math.sqrt(2);

    /**
     * Tolerance for treating two consecutive polygon edge slopes as equal in approxEqual.
     */
    private static final float EPSILON = 0.00001f;

    /**
     * Shape of display box region. This may refer to the content, padding, border or margin box, as specified.
     * If the referenced box does not exist, then the border box is used instead.
     */
    public static Shape shapeFromValue(ComputedValue cv, LayoutBox box) {
        // One item may be a URI, a function or a box keyword. Two items must be a box keyword and
        // a function in either order. Any other count, or two items of other types, falls through
        // to null.
        int numItems = cv.getItemCount();
        FloatRect referenceBox = null;
        ComputedValue functionValue = null;
        if (numItems == 1) {
            // A URI names an element whose outline is looked up by fragment id and sized against
            // the margin rectangle.
            if (cv.isURI()) {
                // ref to svg id
                return shapeFromReference(box.getLayoutContext(), cv, box.getMarginRectangle());

            } else if (cv.isFunction()) {
                // A lone function resolves against the rectangle returned by getMarginRectangle.
                return shapeFromBox(cv, box.getMarginRectangle(), box);

            } else if (cv.isIdent()) {
                // A lone keyword selects one of the box's cached outlines rather than a plain
                // rectangle.
                return shapeForBox(cv, box);
            }
        } else if (numItems == 2) {
            if (cv.getItemAt(0).isIdent() && cv.getItemAt(1).isFunction()) {
                referenceBox = referenceBox(cv.getItemAt(0), box);
                functionValue = cv.getItemAt(1);

            } else if (cv.getItemAt(1).isIdent() && cv.getItemAt(0).isFunction()) {
                referenceBox = referenceBox(cv.getItemAt(1), box);
                functionValue = cv.getItemAt(0);
            }
            // referenceBox stays null when neither item order matched, so two keywords or two
            // functions give null.
            if (referenceBox != null) {
                return shapeFromBox(functionValue, referenceBox, box);
            }
        }
        return null;
    }

    /**
     * Shape of function cv.
     */
    public static Shape shapeFromBox(ComputedValue cv, FloatRect refbox, LayoutBox box) {
        if (cv == null || !cv.isFunction()) {
            return null;
        }
        // height and width hold the reference rectangle's y and x origin, not its size. Every
        // shape below adds them to place its coordinates absolutely, while refw and refh carry the
        // size.
        float height = (float) refbox.getY();
        float width = (float) refbox.getX();
        float refw = (float) refbox.getWidth();
        float refh = (float) refbox.getHeight();
        ComputedValue parms = cv.getFunctionParams();

        if (cv.isFunction(CssFunction.INSET)) {
            if (parms != null) {
                // op is the index of the round keyword in the params, or -1 when it is absent. It
                // only decides whether a rounded outline is built.
                int op = CssValueUtils.findIdentIndex(parms, CssKeyword.ROUND);
                float[] offsets = insetsFromValue(parms, refw, refh, box);
                // Insets whose opposite pairs exceed the reference size give an empty rectangle.
                // For example, top 60 plus bottom 50 in a 100-high box does not fit.
                if (!fitsWithin(offsets, refw, refh)) {
                    return new Rectangle2D.Float();
                }
                // With round, the params are parsed as a border-radius shorthand and resolved
                // against the reference size. If that parse yields null, the method falls through
                // to null.
                if (op != -1) {
                    // rounded corners
                    BorderRadii br = BorderRadii.parseShorthand(parms, box);
                    if (br != null && offsets != null) {
                        float[][] corners = br.resolveRadii(refw, refh);
                        return polygonOutlineWithInsets(offsets, corners, refw, refh, width, height);
                    }

                } else if (offsets != null) {
                    // Offsets are top, right, bottom, left. Example: a reference at (10,20) sized
                    // 200x100 with insets 10 20 30 40 gives a rectangle at (50,30) sized 140x60.
                    return new Rectangle2D.Float(width + offsets[3], height + offsets[0],
                            refw - (offsets[3] + offsets[1]), refh - (offsets[0] + offsets[2]));
                }
            }
            return null;

        } else if (cv.isFunction(CssFunction.CIRCLE)) {
            // The position is an offset from the reference centre. The radius is computed only
            // once the position has parsed, since closest-side and farthest-side depend on it.
            float[] pos = parsePosition(parms, refw, refh, box);
            Float rad = pos != null ? circleRadius(parms, refw, refh, box, pos) : null;
            if (pos != null && rad != null) {
                // Example: a 200x100 reference at the origin with centre offset (0,0) and radius
                // 50 gives bounds starting at (100-50, 50-50), 100 square.
                return new Ellipse2D.Float(width + refw / 2 - rad + pos[0], height + refh / 2 - rad + pos[1], 2 * rad, 2 * rad);
            } else return null;

        } else if (cv.isFunction(CssFunction.ELLIPSE)) {
            float[] pos = parsePosition(parms, refw, refh, box);
            // Uses the same centre convention as circle, but with independent horizontal and
            // vertical radii in rads[0] and rads[1].
            Float[] rads = pos != null ? ellipseRadii(parms, refw, refh, box, pos) : null;
            if (pos != null && rads != null) {
                return new Ellipse2D.Float(width + refw / 2 - rads[0] + pos[0], height + refh / 2 - rads[1] + pos[1],
                        2 * rads[0], 2 * rads[1]);
            } else return null;

        } else if (cv.isFunction(CssFunction.POLYGON)) {
            int fillRule = Path2D.WIND_NON_ZERO;
            int from = 0;
            if (parms != null) {
                // A leading non-length item is taken as the fill-rule keyword followed by its
                // separator item, so point pairs start at index 2. Only evenodd changes the rule;
                // any other keyword keeps nonzero winding.
                if (!isLengthOrCalc(parms.getItemAt(0))) {
                    if (parms.getItemAt(0).getIdentValue() == CssKeyword.EVENODD) {
                        fillRule = Path2D.WIND_EVEN_ODD;
                    }
                    from = 2;
                }
                ArrayList<float[]> points = polygonPoints(parms, from, box, refw, refh, width, height);
                // Dropping repeated and collinear vertices can leave fewer than three points.
                // removeCollinearPoints then returns null, and polygonPath passes that null on.
                points = removeCollinearPoints(points);
                return polygonPath(points, fillRule);
            }
        }
        return null;
    }

    /**
     * Builds a rounded outline with zero insets, so the corners sit on the edges of the given
     * rectangle.
     */
    private static Shape polygonOutline(float[][] radii, float refw, float refh, float width, float height) {
        return polygonOutlineWithInsets(new float[]{0, 0, 0, 0}, radii, refw, refh, width, height);
    }

    /**
     * Traces a rounded rectangle clockwise, starting on the left edge just below the top-left
     * corner. insets are top, right, bottom, left. radii holds {x, y} for top-left, top-right,
     * bottom-right and bottom-left. width and height are the origin x and y.
     */
    private static Shape polygonOutlineWithInsets(float[] insets, float[][] radii, float refw, float refh, float width, float height) {
        Path2D.Float path = new Path2D.Float();
        float startx = width + insets[3];
        float starty = height + insets[0] + radii[0][1];
        float x1 = width + insets[3] + radii[0][0];
        float y1 = height + insets[0];
        float x2 = width + refw - (insets[1] + radii[1][0]);
        float y2 = height + insets[0];
        float x3 = width + refw - insets[1];
        float y3 = height + insets[0] + radii[1][1];
        float x4 = width + refw - insets[1];
        float y4 = height + refh - (insets[2] + radii[2][1]);
        float x5 = width + refw - (insets[1] + radii[2][0]);
        float y5 = height + refh - insets[2];
        float x6 = width + insets[3] + radii[3][0];
        float y6 = height + refh - insets[2];
        float x7 = width + insets[3];
        float y7 = height + refh - (insets[2] + radii[3][1]);

        // Each side draws its corner curve and then a straight edge. When two corners' radii meet
        // or overlap on a side (for example x1 >= x2), the straight edge is skipped and the curve
        // runs directly to the next corner's start.
        path.moveTo(startx, starty);
        if (x1 < x2) {
            GraphicsUtil.appendBezierSegment(startx, starty, x1, y1, true, path);
            path.lineTo(x2, y2);
        } else {
            GraphicsUtil.appendBezierSegment(startx, starty, x2, y2, true, path);
        }
        if (y3 < y4) {
            GraphicsUtil.appendBezierSegment(x2, y2, x3, y3, false, path);
            path.lineTo(x4, y4);
        } else {
            GraphicsUtil.appendBezierSegment(x2, y2, x4, y4, false, path);
        }
        if (x5 > x6) {
            GraphicsUtil.appendBezierSegment(x4, y4, x5, y5, true, path);
            path.lineTo(x6, y6);
        } else {
            GraphicsUtil.appendBezierSegment(x4, y4, x6, y6, true, path);
        }
        // On the left side the curve stops at y7 when that lies below the start point; otherwise
        // it goes straight back to the start point.
        if (y7 > starty) {
            GraphicsUtil.appendBezierSegment(x6, y6, x7, y7, false, path);
        } else {
            GraphicsUtil.appendBezierSegment(x6, y6, startx, starty, false, path);
        }
        return path;
    }

    public static float[] insetsFromValue(ComputedValue parms, float refw, float refh, LayoutBox box) {
        // getBoxValues yields four values taken as top, right, bottom, left. Vertical insets
        // resolve against refh and horizontal ones against refw.
        CssValueExt[] insetvalues = CssValueUtils.getBoxValues(parms);
        return new float[]{resolveLength((ComputedValue) insetvalues[0], refh, box),
                resolveLength((ComputedValue) insetvalues[1], refw, box),
                resolveLength((ComputedValue) insetvalues[2], refh, box),
                resolveLength((ComputedValue) insetvalues[3], refw, box)};
    }

    /**
     * Null offsets count as not fitting.
     */
    private static boolean fitsWithin(float[] offsets, float refw, float refh) {
        if (offsets != null) {
            return (offsets[0] + offsets[2]) <= refh && (offsets[1] + offsets[3]) <= refw;
        }
        return false;
    }

    /**
     * Resolves the shape referenced by the fragment of the given URI.
     */
    private static Shape shapeFromReference(ViewRoot viewRoot, ComputedValue cv, Rectangle2D border) {
        // mask stays null when the value is of another type or its URI cannot be parsed. The
        // outline lookup then runs with a null id.
        String mask = null;
        // The context is taken from the passed root again via getLayoutContext, and border sizes
        // the SVG outline.
        ViewRoot lc = viewRoot.getLayoutContext();
        try {
            if (cv.isURI() || cv.isString() || cv.isIdent()) {
                String uri = cv.getStringValue();
                // Only the URI fragment is used as the element id.
                mask = SecurityContext.trusted().getCleanURI(uri).getFragment();
            }
        } catch (URISyntaxException e) {
        }

        Shape shape = SvgImage.getOutlineById(mask, lc, border);
        if (shape != null) {
            return shape;
        }
        return null;
    }

    /**
     * Joins the points with straight lines under the chosen winding rule. Fewer than three points
     * give an empty path rather than null.
     */
    private static Shape polygonPath(ArrayList<float[]> points, int fillRule) {
        if (points == null) {
            return null;
        }
        int sz = points.size();
        if (sz >= 3) {
            Path2D.Float pg = new Path2D.Float(fillRule);
            pg.moveTo(points.get(0)[0], points.get(0)[1]);
            for (int i = 1; i < sz; i++) {
                pg.lineTo(points.get(i)[0], points.get(i)[1]);
            }
            return pg;

        } else {
            return new Path2D.Float();
        }
    }

    /**
     * Walks a snapshot array while removing from the live list, so the loop's indices never shift.
     * A point equal to its predecessor drops the earlier copy and keeps the last slope. Otherwise,
     * the middle of three points whose two consecutive edge slopes match within EPSILON is
     * removed.
     */
    private static ArrayList<float[]> removeCollinearPoints(ArrayList<float[]> points) {
        if (CollectionUtils.isNullOrEmpty(points)) {
            return null;
        }
        // NaN marks that there is no previous slope, so the first edge never matches.
        float oslope = Float.NaN;
        Object[] points1 = points.toArray();
        float[] prevp = (float[]) points1[0];
        for (int i = 1; i < points1.length; i++) {
            float[] p = (float[]) points1[i];
            if ((prevp[0] == p[0]) && (prevp[1] == p[1])) {
                points.remove(prevp);
                prevp = p;
            } else {
                float dx = p[0] - prevp[0];
                float slope;
                if (dx != 0) {
                    slope = (p[1] - prevp[1]) / dx;
                } else {
                    // Every vertical edge gets positive infinity whatever its direction, so any
                    // two consecutive vertical edges compare equal.
                    slope = Float.POSITIVE_INFINITY;
                }
                // Example: (0,0), (1,1), (2,2) gives slope 1 twice, so (1,1) is removed and the
                // list keeps the other two.
                if (approxEqual(slope, oslope)) {
                    points.remove(prevp);
                }
                oslope = slope;
                prevp = p;
            }
        }
        // Two or fewer surviving points cannot enclose an area, so null is returned.
        if (points.size() > 2) {
            return points;
        } else {
            return null;
        }
    }

    private static boolean approxEqual(Float f1, Float f2) {
        // f2 is the previous slope, and NaN there means there is none yet.
        if (Float.isNaN(f2)) {
            return false;
        }
        // Two infinities always match here, because vertical slopes are only ever stored as
        // positive infinity.
        if (Float.isInfinite(f1) && Float.isInfinite(f2)) {
            return true;
        }
        if (Float.isInfinite(f1) != Float.isInfinite(f2)) {
            return false;
        }
        if (Math.abs(f1 - f2) < EPSILON) {
            return true;
        }
        return false;
    }

    private static ArrayList<float[]> polygonPoints(ComputedValue parms, int from, LayoutBox box, float refw, float refh, float width, float height) {
        // TODO Handle ids and keywords for pairs -- lengths only currently supported
        int n = parms.getItemCount();
        // Items alternate between two coordinate items and a separator item whose operator is
        // COMMA. Any of these makes the whole list null: a comma where a coordinate is due, a
        // missing comma, an odd trailing coordinate, or a single item. Example: 0 0 , 100 0 gives
        // two points.
        if (n > 1) {
            ArrayList<float[]> points = new ArrayList<float[]>();
            boolean expectcomma = false;
            for (int j = from; j < n; j++) {
                ComputedValue w = parms.getItemAt(j);
                if (expectcomma != (w.getOperator() == CssValueExt.OperatorType.COMMA)) {
                    return null;
                }
                if (expectcomma) {
                    expectcomma = false;
                    continue;
                }
                // The pre-increment consumes the y item, so the loop's own increment lands on the
                // expected separator.
                if (++j < n) {
                    float[] pair = resolvePoint(w, parms.getItemAt(j), box, refw, refh, width, height);
                    if (pair != null) {
                        points.add(pair);
                        expectcomma = true;
                    } else return null;
                } else {
                    return null;
                }
            }
            return points;
        } else return null;
    }

    /**
     * Maps a box keyword to a rectangle. fill-box uses the content rectangle, while border-box and
     * any unlisted keyword use getMarginRectangle.
     */
    private static FloatRect referenceBox(ComputedValue cv, LayoutBox layoutBox) {
        CssKeyword box = cv.getIdentValue(CssKeyword.NONE);
        switch (box) {
            case PADDING_BOX:
                return layoutBox.getPaddingRectangle();
            case MARGIN_BOX:
                return marginBox(layoutBox);
            case CONTENT_BOX:
                return layoutBox.getContentRectangle();
            case FILL_BOX:
                return layoutBox.getContentRectangle();
            case BORDER_BOX:
                return layoutBox.getMarginRectangle();
            default:
                return layoutBox.getMarginRectangle();
        }
    }

    /**
     * Grows the margin rectangle outward by the resolved margins, all four resolved against the
     * bounds width. It adjusts the fields of the FloatRect that getMarginRectangle returned.
     * Example: (10,10) 100x50 with 5 on each side becomes (5,5) 110x60.
     */
    private static FloatRect marginBox(LayoutBox box) {
        float w = (float) box.getBounds2().getWidth();
        FloatRect mr = box.getMarginRectangle();
        mr.x -= box.getMarginLeft().resolve(w);
        mr.y -= box.getMarginTop().resolve(w);
        mr.width += box.getMarginLeft().resolve(w) + box.getMarginRight().resolve(w);
        mr.height += box.getMarginTop().resolve(w) + box.getMarginBottom().resolve(w);
        return mr;
    }

    private static Shape shapeForBox(ComputedValue cv, LayoutBox box) {
        // content-box and fill-box share the cached content outline. border-box and any other
        // keyword use the cached border outline.
        CssKeyword p = cv.getIdentValue(CssKeyword.NONE);
        switch (p) {
            case CONTENT_BOX:
            case FILL_BOX:
                return box.getCachedPaint().getContentBox();
            case PADDING_BOX:
                return box.getCachedPaint().getPaddingBox();
            case MARGIN_BOX: {
                BorderRadii brs = box.getBorderRadii();
                // Without radii, the margin box is just the expanded rectangle.
                if (brs == null) {
                    return marginBox(box);
                }
                float w = box.getComputedWidth();
                float h = box.getComputedHeight();
                // Here top and bottom margins resolve against the computed height and left and
                // right against the computed width, unlike marginBox.
                float[] offsets = new float[]{
                        box.getMarginTop().resolve(h), box.getMarginRight().resolve(w),
                        box.getMarginBottom().resolve(h), box.getMarginLeft().resolve(w)
                };
                float posx = box.getPositionX();
                float posy = box.getPositionY();
                float outerWidth = box.getOuterWidth2();
                float outerHeight = box.getOuterHeight();
                // The outer size serves as the reference extent and the position as the origin.
                // cornerCurves has already grown the radii by the margins.
                return polygonOutline(cornerCurves(brs, offsets, w, h), outerWidth, outerHeight, posx, posy);
            }
            case BORDER_BOX:
            default:
                return box.getCachedPaint().getBorderBox();
        }
    }

    /**
     * Produces corner radii for an outline drawn outside the box by its margins. vs holds, in
     * order: top-left y, top-right y, top-right x, bottom-right x, bottom-left y, bottom-right y,
     * top-left x, bottom-left x. Each consecutive pair shares one margin, in the order top, right,
     * bottom, left.
     */
    private static float[][] cornerCurves(BorderRadii brs, float[] offsets, float w, float h) {
        float[] vs = new float[8];
        if (brs != null) {
            vs[0] = brs.topLeftY.resolve(h);
            vs[1] = brs.topRightY.resolve(h);
            vs[2] = brs.topRightX.resolve(w);
            vs[3] = brs.bottomRightX.resolve(w);
            vs[4] = brs.bottomLeftY.resolve(h);
            vs[5] = brs.bottomRightY.resolve(h);
            vs[6] = brs.topLeftX.resolve(w);
            vs[7] = brs.bottomLeftX.resolve(w);
        } else {
            int i = 0;
            while (i < vs.length) {
                vs[i] = 0;
                i++;
            }
        }
        // pdim advances after every odd index, pairing vs[0..1] with offsets[0], vs[2..3] with
        // offsets[1], and so on.
        int pdim = 0;
        for (int i = 0; i < vs.length; i++) {
            float sf = vs[i] / offsets[pdim];
            float newrad;
            // A radius at least as large as its margin grows by the full margin, as does a zero
            // radius over a zero margin (NaN). A non-zero radius over a zero margin gives infinity
            // and grows by zero.
            if (sf >= 1.0f || Float.isNaN(sf)) {
                vs[i] += offsets[pdim];
            } else  // scale back
            {
                // Smaller radii grow by margin times 1 + (sf - 1)^3. Example: radius 5 and margin
                // 10 give sf 0.5, factor 0.875 and radius 13.75. Radius 0 gives factor 0 and stays
                // 0.
                newrad = 1.0f + (sf - 1.0f) * (sf - 1.0f) * (sf - 1.0f);
                vs[i] += offsets[pdim] * newrad;
            }
            if ((i % 2) != 0) {
                pdim++;
            }
        }
        // Regroups the values into {x, y} per corner, in top-left, top-right, bottom-right,
        // bottom-left order, the layout polygonOutlineWithInsets reads.
        return new float[][]{
                {vs[6], vs[0]}, {vs[2], vs[1]}, {vs[3], vs[5]}, {vs[7], vs[4]}
        };
    }

    private static float[] resolvePoint(ComputedValue cv1, ComputedValue cv2, LayoutBox box, float refw, float refh, float width, float height) {
        float[] pair = new float[]{0, 0};
        // x resolves against refw and y against refh, then each is shifted by the reference
        // origin. Any non-length, such as a keyword, rejects the point.
        if (isLengthOrCalc(cv1) && isLengthOrCalc(cv2)) {
            pair[0] = resolveLength(cv1, refw, box) + width;
            pair[1] = resolveLength(cv2, refh, box) + height;
            return pair;

        } else return null;
    }

    /**
     * The float argument is the reference size the value is resolved against, chosen per axis by
     * each caller.
     */
    private static float resolveLength(ComputedValue cv1, float defaultv, LayoutBox box) {
        return box.getLayoutContext().getContextLengthFactory().resolveValue(cv1).resolve(defaultv);
    }

    /**
     * Returns radius, or NULL if css could not be properly parsed.
     */
    public static Float circleRadius(ComputedValue parms, float width, float height, LayoutBox box, float[] pos) {
        int op = CssValueUtils.findIdentIndex(parms, CssKeyword.AT);
        // This is the percentage basis for the radius. Example: 200x100 gives about 223.6 / 1.414
        // ≈ 158.1.
        float defRadius = (float) (Math.sqrt(width * width + height * height) / SQRT_2);
        float rad = -1;
        if (parms == null) {
            return closestSideRadius(pos, width, height);
        }
        // With at first there is no radius item, so closest-side is the default; otherwise the
        // first item is the radius. A negative length, or a keyword other than closest-side and
        // farthest-side, gives null.
        if (op == 0) {
            return closestSideRadius(pos, width, height);
        } else {
            ComputedValue cv1 = parms.getItemAt(0);
            if (!cv1.isIdent()) {
                rad = resolveLength(cv1, defRadius, box);
                if (rad >= 0) {
                    return rad;
                } else return null;
            } else if (cv1.getIdentValue() == CssKeyword.CLOSEST_SIDE) {
                return closestSideRadius(pos, width, height);
            } else if (cv1.getIdentValue() == CssKeyword.FARTHEST_SIDE) {
                return farthestSideRadius(pos, width, height);
            } else {
                return null;
            }
        }
    }

    /**
     * Returns Float array of length = 2 for x,y radius, or null if css parms could not be parsed.
     */
    public static Float[] ellipseRadii(ComputedValue parms, float width, float height, LayoutBox box, float[] pos) {
        Float[] rads = new Float[]{0f, 0f};
        // With null params or at first, each axis uses closest-side. Example: width 200 with x
        // offset -40 gives 100 - 40 = 60.
        int op = CssValueUtils.findIdentIndex(parms, CssKeyword.AT);
        if ((parms == null || op == 0)) {
            rads[0] = closestSideDistance(pos[0], width);
            rads[1] = closestSideDistance(pos[1], height);
            return rads;
        }
        // Two radii are read when they precede at or make up all the params. Any other layout
        // keeps the initial zero radii.
        if ((op == 2) || (op == -1 && parms.getItemCount() == 2)) {
            ComputedValue cv1 = parms.getItemAt(0);
            ComputedValue cv2 = parms.getItemAt(1);
            // check for allowable types:
            if (!isLengthOrIdent(cv1) || !isLengthOrIdent(cv2)) {
                return null;
            }
            rads[0] = ellipseRadius(cv1, true, pos[0], width, height, box);
            rads[1] = ellipseRadius(cv2, false, pos[1], width, height, box);
        }
        // ellipseRadius yields null for an unsupported keyword, which rejects the whole ellipse.
        if ((rads[0] != null) && (rads[1] != null)) {
            return rads;
        } else {
            return null;
        }
    }

    private static Float ellipseRadius(ComputedValue cv, boolean horizAxis, float ofs, float width, float height, LayoutBox box) {
        // The axis length is both the resolution basis for lengths and the span used for
        // closest-side and farthest-side.
        float axisLength = 0;
        if (horizAxis) {
            axisLength = width;
        } else {
            axisLength = height;
        }
        if (isLengthOrCalc(cv)) {
            return resolveLength(cv, axisLength, box);
        } else if (cv.isIdent()) {
            if (cv.getIdentValue() == CssKeyword.CLOSEST_SIDE) {
                return closestSideDistance(ofs, axisLength);
            } else if (cv.getIdentValue() == CssKeyword.FARTHEST_SIDE) {
                return farthestSideDistance(ofs, axisLength);
            }
        }
        return null;
    }

    /**
     * Returns float array of 2 elements to hold x and y position, or null if the position could not be parsed.
     */
    public static float[] parsePosition(ComputedValue cv, float width, float height, LayoutBox box) {
        // Without at, the centre offset stays (0,0). posn counts at plus the position items: up to
        // two items are read one by one, four items must run keyword length keyword length, and
        // any other count fails.
        int op = CssValueUtils.findIdentIndex(cv, CssKeyword.AT);
        float[] pos = new float[]{0f, 0f};
        if (op != -1) {
            int cvc = cv.getItemCount();
            int posn = cvc - op;
            if (posn <= 3) {
                // Keywords set an edge at ±half the size from centre. center sets x in the first
                // slot and y after it. Lengths measure from the left or top edge. Example: 200x100
                // with at 50px 20% gives x = -100 + 50 = -50 and y = -50 + 20 = -30.
                for (int i = op + 1; i < cvc; i++) {
                    ComputedValue cv1 = cv.getItemAt(i);
                    if (cv1.isIdent()) {
                        if (cv1.getIdentValue() == CssKeyword.LEFT) {
                            pos[0] = -(width / 2f);
                        } else if ((i == op + 1) && (cv1.getIdentValue() == CssKeyword.CENTER)) {
                            pos[0] = 0;
                        } else if (cv1.getIdentValue() == CssKeyword.RIGHT) {
                            pos[0] = (width / 2f);
                        } else if (cv1.getIdentValue() == CssKeyword.TOP) {
                            pos[1] = -(height / 2f);
                        } else if ((i > op + 1) && (cv1.getIdentValue() == CssKeyword.CENTER)) {
                            pos[1] = 0;
                        } else if (cv1.getIdentValue() == CssKeyword.BOTTOM) {
                            pos[1] = height / 2f;
                        }
                    } else if (isLengthOrCalc(cv1)) {
                        if (i == op + 1) {
                            pos[0] = -(width / 2f) + resolveLength(cv1, width, box);
                        } else if (i == op + 2) {
                            pos[1] = -(height / 2f) + resolveLength(cv1, height, box);
                        }
                    } else {
                        return null;
                    }
                }
            } else if (posn == 5) {
                CssKeyword kw1, kw2;
                ComputedValue cv1, cv2, cv3, cv4;
                kw1 = (cv1 = cv.getItemAt(op + 1)).getIdentValue();
                cv2 = cv.getItemAt(op + 2);
                kw2 = (cv3 = cv.getItemAt(op + 3)).getIdentValue();
                cv4 = cv.getItemAt(op + 4);
                // The four items are accepted when their types match with a horizontal keyword
                // first and a vertical second, or whenever the first keyword is vertical and the
                // second horizontal.
                if ((!cv1.isIdent() || !isLengthOrCalc(cv2) || !cv3.isIdent()
                        || !isLengthOrCalc(cv4) || !isHorizontalSide(kw1) || !isVerticalSide(kw2))
                        && (!isHorizontalSide(kw2) || !isVerticalSide(kw1))) {
                    return null;
                }
                applyPositionKeyword(pos, kw1, cv2, box, width, height);
                applyPositionKeyword(pos, kw2, cv4, box, width, height);
            } else return null;
        }
        return pos;
    }

    /**
     * Offsets here resolve against the reference box's width and height.
     * RIGHT and BOTTOM measure from the far edge: width 200 with "right 30px" gives 100 - 30 = 70.
     */
    private static float[] applyPositionKeyword(float[] pos, CssKeyword kw, ComputedValue lenval, LayoutBox box,
            float w, float h) {
        // LEFT and TOP measure from the near edge, so left 30px in width 200 gives -100 + 30 =
        // -70.
        if (kw == CssKeyword.LEFT) {
            pos[0] = -(w / 2f) + resolveLength(lenval, w, box);
        } else if (kw == CssKeyword.RIGHT) {
            pos[0] = w / 2f - resolveLength(lenval, w, box);
        } else if (kw == CssKeyword.TOP) {
            pos[1] = -(h / 2f) + resolveLength(lenval, h, box);
        } else if (kw == CssKeyword.BOTTOM) {
            pos[1] = h / 2f - resolveLength(lenval, h, box);
        }
        return pos;
    }

    /**
     * Gives the distance from a centre offset to the nearer edge along one axis. Example: 200 wide
     * at offset 30 gives 70.
     */
    private static float closestSideDistance(float pos, float width) {
        return width / 2f - Math.abs(pos);
    }

    /**
     * Gives the distance to the farther edge. Example: 200 wide at offset 30 gives 130.
     */
    private static float farthestSideDistance(float pos, float width) {
        return width / 2f + Math.abs(pos);
    }

    /**
     * Takes the smaller of the two nearest-edge distances, so the circle touches the closest side.
     * Example: 200x100 at the centre gives min(100, 50) = 50.
     */
    private static float closestSideRadius(float[] pos, float width, float height) {
        float rx = width / 2f - Math.abs(pos[0]);
        float ry = height / 2f - Math.abs(pos[1]);
        return Math.min(rx, ry);
    }

    /**
     * Takes the larger of the two far-edge distances. Example: 200x100 at the centre gives 100.
     */
    private static float farthestSideRadius(float[] pos, float width, float height) {
        float rx = width / 2f + Math.abs(pos[0]);
        float ry = height / 2f + Math.abs(pos[1]);
        return Math.max(rx, ry);
    }

    /**
     * calc() counts as a length, so computed expressions are accepted wherever plain lengths are.
     */
    private static boolean isLengthOrCalc(ComputedValue cv) {
        return cv.isLengthOrPercentage() || cv.isCalcFunction();
    }

    private static final boolean isLengthOrIdent(ComputedValue cv) {
        return isLengthOrCalc(cv) || cv.isIdent();
    }

    private static final boolean isHorizontalSide(CssKeyword kw) {
        // True only for LEFT or RIGHT.
        return !(kw != CssKeyword.LEFT && kw != CssKeyword.RIGHT);
    }

    private static final boolean isVerticalSide(CssKeyword kw) {
        // True only for TOP or BOTTOM.
        return !(kw != CssKeyword.TOP && kw != CssKeyword.BOTTOM);
    }
}
