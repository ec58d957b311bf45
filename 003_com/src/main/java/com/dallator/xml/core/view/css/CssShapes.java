/*
 * Turns a computed CSS shape value into a java.awt Shape that clips a BlockBox. clipShape
 * dispatches on the number and kind of values. A lone function goes to shapeFromFunction with the
 * border box as the reference box. A lone identifier goes to geometryBoxShape, and a URI goes to
 * referenceShape. A function paired with an identifier first picks a reference box through
 * referenceBox and then calls shapeFromFunction. shapeFromFunction resolves lengths through the
 * view root's length factory against the reference box and builds a rectangle, ellipse or Path2D;
 * circle and ellipse centres come from ellipseOffset as displacements from the box centre. Every
 * method is static and shares no state, and unsupported input generally yields null.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.security.SecurityContext;
import com.dallator.util.CollectionUtils;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.css.CssValueUtil;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.border.BorderRadius;
import com.dallator.xml.core.view.css.image.SvgImageRenderer;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Resolves the shape of a {@link BlockBox} from a computed CSS
 * {@code shape} property value.
 * <p>
 * Handles geometry boxes ({@code margin-box}, {@code border-box},
 * {@code padding-box}, {@code content-box}), basic shapes
 * ({@code inset()}, {@code circle()}, {@code ellipse()},
 * {@code polygon()}) and shape references by URI.
 */
public class CssShapes {

	/**
	 * The private constructor keeps the class a holder of static helpers only.
	 */
	private CssShapes() {

	}

	/**
	 * Used by radiusValue as a divisor for the percentage base sqrt(w²+h²)/√2; a 100x100 box gives
	 * 100.
	 */
	private static final float SQRT_2 = (float) Math.sqrt(2.0);
	/**
	 * Tolerance used by sameSlope when comparing the float slopes of adjacent polygon edges.
	 */
	private static final float EPSILON = 0.00001f;

	/**
	 * Resolves the shape resulting from the {@code shape} property for the
	 * given layout box.
	 *
	 * @param shapeValue
	 *            computed {@code shape} property value
	 * @param layoutBox
	 *            {@link BlockBox} to calculate the shape for
	 *
	 * @return the resolved shape or null if the value is not supported
	 */
	public static Shape clipShape(CSSValueImpl shapeValue, BlockBox layoutBox) {
		// One value is a basic shape, a geometry box or a URI, and two values are a basic shape
		// plus a box; any other count falls through to null at the end.
		if (CssValueUtil.getValueCount(shapeValue) == 1) {
			// single value: basic shape, geometry box or reference
			if (shapeValue.isFunction()) {
				// A basic shape given alone is laid out against the border box.
				return shapeFromFunction(shapeValue, layoutBox.getBorderBox(), layoutBox);
			} else if (shapeValue.isIdentifier()) {
				return geometryBoxShape(shapeValue, layoutBox);
			} else if (shapeValue.isURI()) {
				// The border box is passed as the bounding box in which the referenced element's
				// shape is placed.
				return referenceShape(layoutBox.getViewRoot(), shapeValue, layoutBox.getBorderBox());
			}
		} else if (CssValueUtil.getValueCount(shapeValue) == 2) {
			// basic shape plus geometry box
			BoxRect box = null;
			CSSValueImpl shapeFunction = null;
			// Either order of identifier and function is accepted; two functions or two
			// identifiers return null.
			if (CssValueUtil.getValueAt(shapeValue, 0).isIdentifier() && CssValueUtil.getValueAt(shapeValue, 1).isFunction()) {
				// box first, then the basic shape function
				box = referenceBox(CssValueUtil.getValueAt(shapeValue, 0), layoutBox);
				shapeFunction = CssValueUtil.getValueAt(shapeValue, 1);
			} else if (CssValueUtil.getValueAt(shapeValue, 1).isIdentifier() && CssValueUtil.getValueAt(shapeValue, 0).isFunction()) {
				// shape first, then the box
				box = referenceBox(CssValueUtil.getValueAt(shapeValue, 1), layoutBox);
				shapeFunction = CssValueUtil.getValueAt(shapeValue, 0);
			} else {
				return null;
			}
			// referenceBox falls back to the border box for unknown identifiers, and this check
			// keeps a null box from reaching shapeFromFunction.
			if (box != null) {
				return shapeFromFunction(shapeFunction, box, layoutBox);
			}
		}
		return null;
	}

	/**
	 * Calculates the shape from the given shape function.
	 *
	 * @param shapeFunction
	 *            shape function
	 * @param box
	 *            reference box
	 * @return shape to clip with
	 */
	public static Shape shapeFromFunction(CSSValueImpl shapeFunction, BoxRect box, BlockBox layoutBox) {
		if (shapeFunction == null || !shapeFunction.isFunction()) {
			return null;
		}
		// Each shape is positioned by adding this origin to values resolved relative to the
		// reference box's width and height.
		float y = (float) box.getY();
		float x = (float) box.getX();
		float width = (float) box.getWidth();
		float height = (float) box.getHeight();
		CSSValueImpl functionParams = shapeFunction.getFunctionParams();
		if (shapeFunction.isFunction("inset")) {
			if (functionParams != null) {
				// index of the "round" keyword
				int round = CssValueUtil.indexOfUnit(functionParams, (short) 183);
				float[] insets = insetsOf(functionParams, width, height, layoutBox);
				// Overlapping insets or an unsupported count give an empty rectangle rather than
				// null, so everything is clipped away; in a box of height 100, insets of 60 top
				// and 50 bottom add up to 110 and take this branch.
				if (!fitsInsets(insets, width, height)) {
					return new Rectangle2D.Float();
				}
				if (round != -1) {
					BorderRadius roundRadius = BorderRadius.parseShorthand(functionParams, layoutBox);
					if (roundRadius != null && insets != null) {
						// Corner radii are resolved against the box width and height and passed,
						// together with the insets, to roundedCorners.
						return roundedCorners(insets, roundRadius.resolveRadii(width, height), width, height, x, y);
					}
				} else {
					if (insets != null) {
						// The insets are ordered top, right, bottom, left; for a 200x100 box at
						// the origin, inset(10px 20px) gives the rectangle (20, 10, 160, 80).
						return new Rectangle2D.Float(x + insets[3], y + insets[0], (width - (insets[3] + insets[1])), (height - (insets[0] + insets[2])));
					}
				}
			}
		} else if (shapeFunction.isFunction("circle")) {
			// The offset moves the centre away from the box centre; it is null when the position
			// can't be read.
			float[] offset = ellipseOffset(functionParams, width, height, layoutBox);
			if (offset != null) {
				Float radius = radiusValue(functionParams, width, height, layoutBox, offset);
				if (radius != null) {
					// The bounding square is centred on the box centre plus the offset; a 200x100
					// box at the origin with zero offset and radius 50 gives (50, 0, 100, 100).
					return new Ellipse2D.Float(x + width / 2 - radius + offset[0], y + height / 2 - radius + offset[1], 2 * radius, 2 * radius);
				}
			}
		} else if (shapeFunction.isFunction("ellipse")) {
			float[] offset = ellipseOffset(functionParams, width, height, layoutBox);
			if (offset != null) {
				// The two radii are horizontal then vertical; the ellipse is placed like the
				// circle but with a separate radius on each axis.
				Float[] radii = radiiValues(functionParams, width, height, layoutBox, offset);
				if (radii != null) {
					return new Ellipse2D.Float(x + width / 2 - radii[0] + offset[0], y + height / 2 - radii[1] + offset[1], 2 * radii[0], 2 * radii[1]);
				}
			}
		} else if (shapeFunction.isFunction("polygon")) {
			int integerRule = Path2D.WIND_NON_ZERO;
			int indexOfPoints = 0;
			if (functionParams != null) {
				// A first parameter that is not a length is taken as the fill-rule keyword and
				// skipped, so the points start at index 1.
				if (!isLengthLike(CssValueUtil.getValueAt(functionParams, 0))) {
					// leading fill rule keyword
					if (CssValueUtil.getValueAt(functionParams, 0).getNumericalStringValue() == 495) {
						integerRule = Path2D.WIND_EVEN_ODD;
					}
					indexOfPoints = 1;
				}
				// Points are resolved to absolute coordinates, cleaned, then joined into a path; a
				// null at any stage yields null.
				return polygonPath(removeRedundantPoints(polygonPoints(functionParams, indexOfPoints, layoutBox, width, height, x, y)), integerRule);
			}
		}
		return null;
	}

	/**
	 * Builds a rounded rectangle with zero insets; geometryBoxShape uses it for a margin box with
	 * border radii.
	 */
	private static Shape roundedRect(float[][] radii, float width, float height, float x, float y) {
		return roundedCorners(new float[] { 0, 0, 0, 0 }, radii, width, height, x, y);
	}

	/**
	 * Builds the outline clockwise, starting on the left edge just below the top-left corner, with
	 * one quarter ellipse per corner. radii[i] holds {horizontal, vertical} for the corners
	 * top-left, top-right, bottom-right and bottom-left. Where the radii of two adjoining corners
	 * meet or overlap, the straight edge is left out and the curve runs directly to the next
	 * corner's start point.
	 */
	private static Shape roundedCorners(float[] insets, float[][] radii, float width, float height, float x, float y) {
		Path2D.Float round = new Path2D.Float();
		float inTopX = x + insets[3];
		// The start point lies on the left inset edge, one top-left vertical radius below the top
		// inset.
		float inTopY = y + insets[0] + radii[0][1];
		float controlTopX = x + insets[3] + radii[0][0];
		float controlTopY = y + insets[0];
		float outTopX = x + width - (insets[1] + radii[1][0]);
		float outTopY = y + insets[0];
		float controlRightX = x + width - insets[1];
		float controlRightY = y + insets[0] + radii[1][1];
		float inBottomRightX = x + width - insets[1];
		float inBottomRightY = y + height - (insets[2] + radii[2][1]);
		float controlBottomRightX = x + width - (insets[1] + radii[2][0]);
		float controlBottomRightY = y + height - insets[2];
		float inBottomX = x + insets[3] + radii[3][0];
		float inBottomY = y + height - insets[2];
		float controlBottomX = x + insets[3];
		float controlBottomY = y + height - (insets[2] + radii[3][1]);

		round.moveTo(inTopX, inTopY);
		// A straight top edge is added only when the top-left curve ends to the left of where the
		// top-right curve begins.
		if (controlTopX < outTopX) {
			AwtUtils.appendQuarterEllipseCurve(inTopX, inTopY, controlTopX, controlTopY, true, round);
			round.lineTo(outTopX, outTopY);
		} else {
			AwtUtils.appendQuarterEllipseCurve(inTopX, inTopY, outTopX, outTopY, true, round);
		}
		if (controlRightY < inBottomRightY) {
			AwtUtils.appendQuarterEllipseCurve(outTopX, outTopY, controlRightX, controlRightY, false, round);
			round.lineTo(inBottomRightX, inBottomRightY);
		} else {
			AwtUtils.appendQuarterEllipseCurve(outTopX, outTopY, inBottomRightX, inBottomRightY, false, round);
		}
		if (controlBottomRightX > inBottomX) {
			AwtUtils.appendQuarterEllipseCurve(inBottomRightX, inBottomRightY, controlBottomRightX, controlBottomRightY, true, round);
			round.lineTo(inBottomX, inBottomY);
		} else {
			AwtUtils.appendQuarterEllipseCurve(inBottomRightX, inBottomRightY, inBottomX, inBottomY, true, round);
		}
		// No lineTo follows the last curve; the left edge comes from the implicit closing of the
		// subpath when the shape is filled or used as a clip.
		if (controlBottomY > inTopY) {
			AwtUtils.appendQuarterEllipseCurve(inBottomX, inBottomY, controlBottomX, controlBottomY, false, round);
		} else {
			AwtUtils.appendQuarterEllipseCurve(inBottomX, inBottomY, inTopX, inTopY, false, round);
		}
		return round;
	}

	/**
	 * Reads inset values from the css value.
	 *
	 * @param rect
	 *            inset values
	 * @param width
	 *            absolute width
	 * @param height
	 *            absolute height
	 * @return 4 element array containing the insets (top, right, bottom, left)
	 *         or null if the number of values is not supported
	 */
	private static float[] insetsOf(CSSValueImpl rect, float width, float height, BlockBox layoutBox) {
		// The insets default to zero and are returned only for one to four values.
		float[] insets = { 0, 0, 0, 0 };
		int indexOfRound = CssValueUtil.indexOfUnit(rect, (short) 183);
		// Values after the round keyword are radii read by BorderRadius, so only the values before
		// it count as insets; in inset(10px 20px round 5px) the keyword sits at index 2, giving
		// length 2.
		int length = indexOfRound != -1 ? indexOfRound : CssValueUtil.getValueCount(rect);
		switch (length) {
		// the inset values spread around all four sides
		case 1:
			// Vertical insets resolve percentages against the height and horizontal ones against
			// the width, so a single value is resolved twice.
			insets[0] = lengthValue(CssValueUtil.getValueAt(rect, 0), height, layoutBox);
			insets[1] = lengthValue(CssValueUtil.getValueAt(rect, 0), width, layoutBox);
			insets[2] = insets[0];
			insets[3] = insets[1];
			break;
		// Follows the margin shorthand: two values give top/bottom and right/left, and three give
		// top, right/left and bottom.
		case 2:
			insets[0] = lengthValue(CssValueUtil.getValueAt(rect, 0), height, layoutBox);
			insets[1] = lengthValue(CssValueUtil.getValueAt(rect, 1), width, layoutBox);
			insets[2] = insets[0];
			insets[3] = insets[1];
			break;
		case 3:
			insets[0] = lengthValue(CssValueUtil.getValueAt(rect, 0), height, layoutBox);
			insets[1] = lengthValue(CssValueUtil.getValueAt(rect, 1), width, layoutBox);
			insets[2] = lengthValue(CssValueUtil.getValueAt(rect, 2), height, layoutBox);
			insets[3] = insets[1];
			break;
		case 4:
			insets[0] = lengthValue(CssValueUtil.getValueAt(rect, 0), height, layoutBox);
			insets[1] = lengthValue(CssValueUtil.getValueAt(rect, 1), width, layoutBox);
			insets[2] = lengthValue(CssValueUtil.getValueAt(rect, 2), height, layoutBox);
			insets[3] = lengthValue(CssValueUtil.getValueAt(rect, 3), width, layoutBox);
			break;
		default:
			// Zero values or more than four return null; fitsInsets then reports false and the
			// caller returns an empty rectangle.
			return null;
		}
		return insets;
	}

	private static boolean fitsInsets(float[] insets, float width, float height) {
		if (insets != null) {
			// Equality is allowed, so insets that exactly meet give a zero-size rectangle.
			return (insets[0] + insets[2]) <= height && (insets[1] + insets[3]) <= width;
		} else {
			return false;
		}
	}

	private static Shape referenceShape(ViewRoot viewRoot, CSSValueImpl shapeValue, Rectangle2D boundingBox) {
		String reference = null;
		// The element is looked up through the view root that the box's view root reports.
		ViewRoot currentViewRoot = viewRoot.getViewRoot();
		try {
			// Only the fragment of the cleaned URI names the element; any failure leaves the
			// reference null, and it is passed on as it is.
			reference = SecurityContext.trusted().getCleanURI(shapeValue.getStringValue()).getFragment();
		} catch (Throwable t) {
			// ignore
		}
		// The referenced element's shape is fitted to the given bounding box.
		Shape shape = SvgImageRenderer.getElementShape(reference, currentViewRoot, boundingBox);
		if (shape != null) {
			return shape;
		} else {
			return null;
		}
	}

	private static Shape polygonPath(ArrayList<float[]> points, int rule) {
		if (points == null) {
			return null;
		}
		int indexOfSecondPoint = 1;
		int pointCount = points.size();
		// Fewer than three points enclose no area, so an empty path is returned instead of null.
		if (pointCount >= 3) {
			// The winding rule chosen in shapeFromFunction decides what counts as inside for a
			// self-intersecting polygon.
			Path2D.Float polygonPath = new Path2D.Float(rule);
			polygonPath.moveTo(points.get(0)[0], points.get(0)[1]);
			while (indexOfSecondPoint < pointCount) {
				polygonPath.lineTo(points.get(indexOfSecondPoint)[0], points.get(indexOfSecondPoint)[1]);
				indexOfSecondPoint++;
			}
			return polygonPath;
		} else {
			return new Path2D.Float();
		}
	}

	/**
	 * Edits the given list in place and returns it, or returns null when fewer than three points
	 * remain.
	 */
	private static ArrayList<float[]> removeRedundantPoints(ArrayList<float[]> points) {
		if (CollectionUtils.isEmpty(points)) {
			return null;
		}
		Float previousSlope = null;
		// a null slope stands for a vertical line, so track whether there is a previous line at all
		boolean hasPreviousSlope = false;
		// Iterating a snapshot lets points be removed from the list without disturbing the loop.
		Object[] nativePoints = points.toArray();
		// remove overlapping
		float[] currentPoint;
		float[] previousPoint = (float[]) nativePoints[0];
		for (int i = 1; i < nativePoints.length; i++) {
			currentPoint = (float[]) nativePoints[i];
			// remove duplicated points
			if (previousPoint[0] == currentPoint[0] && previousPoint[1] == currentPoint[1]) {
				// remove(Object) compares arrays by identity, so exactly the earlier duplicate
				// instance is dropped; previousSlope is kept, so the next segment is compared with
				// the segment before the duplicate.
				points.remove(previousPoint);
				previousPoint = currentPoint;
				continue;
			}

			// find overlapping lines (same slope and connected)
			float dx = currentPoint[0] - previousPoint[0];
			// A null slope marks a vertical segment (dx of 0).
			Float currentSlope = null;
			if (dx != 0) {
				currentSlope = (currentPoint[1] - previousPoint[1]) / dx;
			}
			// remove overlapping lines
			if (hasPreviousSlope && sameSlope(currentSlope, previousSlope)) {
				// The shared middle point of two collinear adjacent segments is dropped; for
				// (0,0), (5,5), (10,10) both slopes are 1 and (5,5) is removed.
				points.remove(previousPoint);
			}
			previousSlope = currentSlope;
			hasPreviousSlope = true;

			previousPoint = currentPoint;
		}
		// Three points are the least a polygon needs; the closing segment back to the first point
		// is not compared.
		if (points.size() > 2) {
			return points;
		} else {
			return null;
		}
	}

	/**
	 * Two vertical segments match, and a vertical segment never matches a sloped one.
	 */
	private static boolean sameSlope(Float firstSlope, Float secondSlope) {
		if (firstSlope == null && secondSlope == null) {
			return true;
		} else if ((firstSlope == null) != (secondSlope == null)) {
			return false;
		}
		// Slopes of 1.000001 and 1.0 differ by less than EPSILON and count as equal.
		if (Math.abs(firstSlope - secondSlope) < EPSILON) {
			return true;
		} else {
			return false;
		}
	}

	private static ArrayList<float[]> polygonPoints(CSSValueImpl points, int pointsOffset, BlockBox layoutBox, float width, float height, float x, float y) {
		int length = points.getLength();
		// After the fill rule, the coordinates must come in x/y pairs; an odd count returns null.
		if ((length - pointsOffset) % 2 == 0) {
			ArrayList<float[]> readPoints = new ArrayList<float[]>();
			for (int i = pointsOffset; i < length; i += 2) {
				float[] point = pointAt(points, i, layoutBox, width, height, x, y);
				// One non-length coordinate discards the whole polygon.
				if (point == null) {
					return null;
				} else {
					readPoints.add(point);
				}
			}
			return readPoints;
		}
		return null;
	}

	private static BoxRect referenceBox(CSSValueImpl referenceBox, BlockBox box) {
		// Unknown identifiers fall back to the border box; the unlabelled constant shares the
		// content-box branch.
		switch (referenceBox.getNumericalStringValue()) {
		case 188: // margin-box
			return marginBox(box);
		case 185: // border-box
			return box.getBorderBox();
		case 186: // padding-box
			return box.getPaddingBox();
		case 187: // content-box
		case 189:
			return box.getContentBox();
		default:
			return box.getBorderBox();
		}
	}

	private static BoxRect marginBox(BlockBox layoutBox) {
		// All four margins, including top and bottom, resolve percentages against the containing
		// block width.
		float containingBlockWidth = (float) layoutBox.getContainingBlock().getWidth();
		// The border box is grown outward: x and y move by the left and top margins, and width and
		// height grow by both opposite margins.
		BoxRect marginBox = layoutBox.getBorderBox();
		marginBox.x -= layoutBox.getMarginLeftLength().resolve(containingBlockWidth);
		marginBox.y -= layoutBox.getMarginTopLength().resolve(containingBlockWidth);
		marginBox.width += layoutBox.getMarginLeftLength().resolve(containingBlockWidth) + layoutBox.getMarginRightLength().resolve(containingBlockWidth);
		marginBox.height += layoutBox.getMarginTopLength().resolve(containingBlockWidth) + layoutBox.getMarginBottomLength().resolve(containingBlockWidth);
		return marginBox;
	}

	private static Shape geometryBoxShape(CSSValueImpl clipValue, BlockBox layoutBox) {
		// Three of the boxes reuse the border's shapes, which already carry the corner rounding;
		// the margin box is computed here.
		switch (clipValue.getNumericalStringValue()) {
		case 188: // margin-box
			BorderRadius borderRadius = layoutBox.getBorderRadii();
			if (borderRadius == null) {
				// Without border radii the margin box is a plain rectangle.
				return marginBox(layoutBox);
			} else {
				float layoutBoxWidth = layoutBox.getWidth();
				float layoutBoxHeight = layoutBox.getHeight();
				// These margins resolve against this box's own width and height, unlike in
				// marginBox; the order top, right, bottom, left matches the margin index in
				// cornerRadii.
				float[] margins = new float[] { layoutBox.getMarginTopLength().resolve(layoutBoxHeight), layoutBox.getMarginRightLength().resolve(layoutBoxWidth),
						layoutBox.getMarginBottomLength().resolve(layoutBoxHeight), layoutBox.getMarginLeftLength().resolve(layoutBoxWidth) };
				float marginBoxX = layoutBox.getMarginBoxX();
				float marginBoxY = layoutBox.getMarginBoxY();
				float marginBoxWidth = layoutBox.getMarginBoxWidth();
				float marginBoxHeight = layoutBox.getMarginBoxHeight();
				// The radii are enlarged by the margins so the corners stay rounded along the
				// margin edge.
				return roundedRect(cornerRadii(borderRadius, margins, layoutBoxWidth, layoutBoxHeight), marginBoxWidth, marginBoxHeight, marginBoxX, marginBoxY);
			}
		case 185: // border-box
			return layoutBox.getBorder().getOuterShape();
		case 186: // padding-box
			return layoutBox.getBorder().getBorderShape();
		case 187: // content-box
		case 189:
			return layoutBox.getBorder().getPaddingShape();
		default:
			return layoutBox.getBorder().getOuterShape();
		}
	}

	/**
	 * Each radius grows by its margin: by the full margin when radius/margin is at least 1,
	 * otherwise by margin*(1+(r-1)³) with r the ratio. With radius 5 and margin 10, r is 0.5, the
	 * factor is 0.875 and the result is 13.75; a radius of 0 stays 0.
	 */
	private static float[][] cornerRadii(BorderRadius borderRadius, float[] margins, float areaWidth, float areaHeight) {
        // The eight slots hold vertical and horizontal radii in a fixed order that the return
        // statement regroups per corner.
        float[] flatRadii = new float[8];
        if(borderRadius!=null) {
            flatRadii[0] = borderRadius.topLeftVertical.resolve(areaHeight); flatRadii[1] = borderRadius.topRightVertical.resolve(areaHeight);
            flatRadii[2] = borderRadius.topRightHorizontal.resolve(areaWidth); flatRadii[3] = borderRadius.bottomRightHorizontal.resolve(areaWidth);
            flatRadii[4] = borderRadius.bottomLeftVertical.resolve(areaHeight); flatRadii[5] = borderRadius.bottomRightVertical.resolve(areaHeight);
            flatRadii[6] = borderRadius.topLeftHorizontal.resolve(areaWidth); flatRadii[7] = borderRadius.bottomLeftHorizontal.resolve(areaWidth);
        } else {
            for (int i = 0; i < flatRadii.length; i++) {
                flatRadii[i] = 0;
            }
        }
        // j grows after each odd i, so slots 0–1 use margins[0], 2–3 use margins[1], 4–5 use
        // margins[2] and 6–7 use margins[3].
        float wf;
        // every two radii share one margin (top, right, bottom, left)
        for (int i = 0, j = 0; i < flatRadii.length; j+=i%2, i++) {
            // A zero margin gives an infinite or NaN ratio; either ratio takes the first
            // branch and adds nothing.
            wf = flatRadii[i]/margins[j];
            if(wf >= 1 || Float.isNaN(wf)) {
                flatRadii[i] = flatRadii[i]+margins[j];
            } else {
                flatRadii[i] = flatRadii[i]+margins[j]*(1+(wf-1)*(wf-1)*(wf-1));
            }
        }
        // Regroups the radii into {horizontal, vertical} per corner in the order top-left,
        // top-right, bottom-right, bottom-left that roundedCorners expects.
        return new float[][] { {flatRadii[6], flatRadii[0]}, {flatRadii[2], flatRadii[1]}, {flatRadii[3], flatRadii[5]}, {flatRadii[7], flatRadii[4]} };
    }

    /**
     * Reads the pair at index and index+1, resolving x against the width and y against the height,
     * then adds the box origin; 50% 25% in a 200x100 box at (10,10) gives (110, 35).
     */
    private static float[] pointAt(CSSValueImpl points, int index, BlockBox layoutBox, float width, float height, float x, float y) {
        float[] point = new float[] { 0, 0 };
        CSSValueImpl xValue = CssValueUtil.getValueAt(points, index);
        CSSValueImpl yValue = CssValueUtil.getValueAt(points, index + 1);
        if (isLengthLike(xValue) && isLengthLike(yValue)) {
            point[0] = lengthValue(xValue, width, layoutBox) + x;
            point[1] = lengthValue(yValue, height, layoutBox) + y;
            return point;
        }
        return null;
    }

	private static float lengthValue(CSSValueImpl lengthValue, float baseline, BlockBox layoutBox) {
		// The baseline is what percentages resolve against; calc values go through the same length
		// factory.
		return layoutBox.getViewRoot().getLengthFactory().createLength(lengthValue).resolve(baseline);
	}

	/**
	 * Calculates the value of the given radius. The offset is used to
	 * calculate the radius if it is relative to the distance from center to
	 * specific sides.
	 */
	private static Float radiusValue(CSSValueImpl radius, float nominalWidth, float nominalHeight, BlockBox layoutBox, float[] offset) {
		// When this unit comes first, no radius was given and the closest-side default applies.
		int indexOfSlash = CssValueUtil.indexOfUnit(radius, (short) 515);
		// The base for percentage radii is the diagonal divided by √2; a 300x400 box gives
		// 500/1.414 ≈ 353.6.
		float defaultDimension = (float) (Math.sqrt(nominalWidth * nominalWidth + nominalHeight * nominalHeight) / SQRT_2);
		float invalidRadius = -1;
		if (radius == null) {
			return closestSideRadius(offset, nominalWidth, nominalHeight);
		} else if (indexOfSlash != 0) {
			CSSValueImpl valueBeforeSlash = CssValueUtil.getValueAt(radius, 0);
			if (valueBeforeSlash.isIdentifier()) {
				// closest-side or farthest side of circle or ellipse
				if (valueBeforeSlash.getNumericalStringValue() == 492) {
					return closestSideRadius(offset, nominalWidth, nominalHeight);
				} else if (valueBeforeSlash.getNumericalStringValue() == 493) {
					return farthestSideRadius(offset, nominalWidth, nominalHeight);
				} else {
					// invalid
					return null;
				}
			} else {
				float lengthValue = lengthValue(valueBeforeSlash, defaultDimension, layoutBox);
				// A negative radius gives null, and circle then yields null.
				if (lengthValue >= 0) {
					return lengthValue;
				} else {
					return null;
				}
			}
		}
		// Reached when the unit comes first; the default is the closest side.
		return closestSideRadius(offset, nominalWidth, nominalHeight);
	}

	/**
	 * The offset contains the x and y translation to phrase the radius from the
	 * center of the shape. The method returns an array of two radii parameters.
	 * The offset is used to calculate the radius if it is relative to the
	 * distance from center to specific sides.
	 */
	private static Float[] radiiValues(CSSValueImpl radius, float nominalWidth, float nominalHeight,
			BlockBox layoutBox, float[] offset) {
		// Both radii start at zero.
		Float[] parameters = new Float[] { 0F, 0F };
		int indexOfSlash = CssValueUtil.indexOfUnit(radius, (short) 515);
		// Without a given radius, each radius is the distance from the offset centre to the nearer
		// side along its axis.
		if (radius == null || indexOfSlash == 0) {
			parameters[0] = insetFromCenter(offset[0], nominalWidth);
			parameters[1] = insetFromCenter(offset[1], nominalHeight);
			return parameters;
		}
		// Needs exactly two values before the unit, or two values in total without it; any other
		// list leaves both radii at 0, and they are returned as such.
		if ((indexOfSlash == 2) || (indexOfSlash == -1 && radius.getLength() == 2)) {
			CSSValueImpl valueBeforeSlash = CssValueUtil.getValueAt(radius, 0);
			CSSValueImpl valueAfterSlash = CssValueUtil.getValueAt(radius, 1);
			if (isLengthOrKeyword(valueBeforeSlash) && isLengthOrKeyword(valueAfterSlash)) {
				// The first value is the horizontal radius and the second the vertical one, each
				// resolved against the layout box's width or height.
				parameters[0] = radiusComponent(valueBeforeSlash, true, offset[0], layoutBox);
				parameters[1] = radiusComponent(valueAfterSlash, false, offset[1], layoutBox);
			} else {
				return null;
			}
		}
		// radiusComponent returns null for unrecognised identifiers.
		if (parameters[0] == null || parameters[1] == null) {
			return null;
		}
		return parameters;
	}

	/**
	 * Calculates the length or percentage of the given value. Percentage is
	 * relative to calculated width or height of layout box. Values
	 * {@code closest-side} and {@code farthest-side} are also calculated.
	 */
	private static Float radiusComponent(CSSValueImpl value, boolean isHorizontal, float offset, BlockBox layoutBox) {
		// Percentages here resolve against the layout box's own size, not the reference box passed
		// to shapeFromFunction.
		float layoutBoxDimension = 0;
		if (isHorizontal) {
			layoutBoxDimension = layoutBox.getWidth();
		} else {
			layoutBoxDimension = layoutBox.getHeight();
		}
		if (isLengthLike(value)) {
			return lengthValue(value, layoutBoxDimension, layoutBox);
		} else if (value.isIdentifier()) {
			if (value.getNumericalStringValue() == 492) {
				// These are the same keyword constants as in radiusValue; one measures to the
				// nearer side and the other to the farther side along the axis.
				return insetFromCenter(offset, layoutBoxDimension);
			} else if (value.getNumericalStringValue() == 493) {
				return extentFromCenter(offset, layoutBoxDimension);
			}
		}
		return null;
	}

	private static float[] ellipseOffset(CSSValueImpl function, float width, float height, BlockBox layoutBox) {
		// A zero offset keeps the shape centred, which is the result when the unit is absent.
		int indexOfAt = CssValueUtil.indexOfUnit(function, (short) 515);
		float[] offset = new float[] { 0, 0 };
		if (indexOfAt == -1) {
			return offset;
		}
		int length = CssValueUtil.getValueCount(function);

		// either there are the 3 components of the position or the 5 here below
		// (<side-or-corner> <length-percentage>)[2]
		int countComponents = length - indexOfAt;
		CSSValueImpl current;
		if (countComponents <= 3) {
			// <position> case (no ordering restriction)
			for (int i = indexOfAt + 1; i < length; i++) {
				current = CssValueUtil.getValueAt(function, i);
				if (current.isIdentifier()) {
					// Keywords put an axis on a box edge (half the size either way) or at the
					// centre; one constant sets x when it comes first and y after that.
					if (current.getNumericalStringValue() == 166) {
						offset[0] = -width / 2;
					} else if (i == indexOfAt + 1 && current.getNumericalStringValue() == 167) {
						offset[0] = 0;
					} else if (current.getNumericalStringValue() == 164) {
						offset[0] = width / 2;
					} else if (current.getNumericalStringValue() == 163) {
						offset[1] = -height / 2;
					} else if (i > indexOfAt + 1 && current.getNumericalStringValue() == 167) {
						offset[1] = 0;
					} else if (current.getNumericalStringValue() == 165) {
						offset[1] = height / 2;
					}
				} else if (isLengthLike(current)) {
					if (i == indexOfAt + 1) {
						// Length positions are measured from the near edge: a width of 200 and an
						// x of 50 give an offset of -50.
						offset[0] = -width / 2 + lengthValue(current, width, layoutBox);
					} else if (i == indexOfAt + 2) {
						offset[1] = -height / 2 + lengthValue(current, height, layoutBox);
					}
				} else {
					// Any other kind of value makes the position unreadable.
					return null;
				}
			}
		} else if (countComponents == 5) {
			// a long <position> according to the combinations
			// (left|right) (top|bottom) or
			// (top|bottom) (left|right)
			short firstSide, secondSide;
			CSSValueImpl firstComponent, firstOffset, secondComponent, secondOffset;
			firstComponent = CssValueUtil.getValueAt(function, indexOfAt + 1);
			firstSide = firstComponent.getNumericalStringValue();
			firstOffset = CssValueUtil.getValueAt(function, indexOfAt + 2);
			secondComponent = CssValueUtil.getValueAt(function, indexOfAt + 3);
			secondSide = secondComponent.getNumericalStringValue();
			secondOffset = CssValueUtil.getValueAt(function, indexOfAt + 4);
			// Both pairs must be an identifier plus a length, one horizontal and one vertical, in
			// either order; applyPosition sets the matching axis, so the order doesn't matter.
			if (firstComponent.isIdentifier() && isLengthLike(firstOffset) && secondComponent.isIdentifier() && isLengthLike(secondOffset)) {
				if (isHorizontalSide(firstSide) && isVerticalSide(secondSide)) {
					applyPosition(offset, firstSide, firstOffset, layoutBox);
					applyPosition(offset, secondSide, secondOffset, layoutBox);
				} else if (isHorizontalSide(secondSide) && isVerticalSide(firstSide)) {
					applyPosition(offset, firstSide, firstOffset, layoutBox);
					applyPosition(offset, secondSide, secondOffset, layoutBox);
				} else {
					return null;
				}
			} else if (isHorizontalSide(secondSide) && isVerticalSide(firstSide)) {
				applyPosition(offset, firstSide, firstOffset, layoutBox);
				applyPosition(offset, secondSide, secondOffset, layoutBox);
			} else {
				return null;
			}
		} else {
			return null;
		}
		return offset;
	}

	/**
	 * Updates the offset of the referenceBox.
	 */
	private static float[] applyPosition(float[] offset, short side, CSSValueImpl length, BlockBox referenceBox) {
		// The layout box's size serves both as the centre base and as the percentage base.
		float width = referenceBox.getWidth();
		float height = referenceBox.getHeight();
		if (side == 166) {
			offset[0] = -width / 2 + lengthValue(length, width, referenceBox);
		} else if (side == 164) {
			// The other side of each axis measures inward from the far edge: a width of 200 and a
			// length of 30 give an offset of 70.
			offset[0] = width / 2 - lengthValue(length, width, referenceBox);
		} else if (side == 163) {
			offset[1] = -height / 2 + lengthValue(length, height, referenceBox);
		} else if (side == 165) {
			offset[1] = height / 2 - lengthValue(length, height, referenceBox);
		}
		return offset;
	}

	// radius value to inset edge
	private static float insetFromCenter(float centerOffset, float dimension) {
		// The distance from the offset centre to the nearer edge; a width of 200 with an offset of
		// -50 gives 50.
		return dimension / 2 - Math.abs(centerOffset);
	}

	// radius value to extend to be contained in referenceBox
	private static float extentFromCenter(float centerOffset, float dimension) {
		// The distance to the farther edge; the same numbers give 150.
		return dimension / 2 + Math.abs(centerOffset);
	}

	// radius value to closest side for circle
	private static float closestSideRadius(float[] offset, float width, float height) {
		// The smaller of the two axis distances, so the circle fits inside the box.
		return Math.min(insetFromCenter(offset[0], width), insetFromCenter(offset[1], height));
	}

	// radius value to farthest side for circle
	private static float farthestSideRadius(float[] offset, float width, float height) {
		return Math.max(extentFromCenter(offset[0], width), extentFromCenter(offset[1], height));
	}

	// checks for a length or calc function value
	private static boolean isLengthLike(CSSValueImpl value) {
		// calc() counts as a length and is resolved by the length factory.
		return value.isLengthOrPercentage() || value.isCalcFunction();
	}

	// checks for a length, calc function or identifier value
	private static final boolean isLengthOrKeyword(CSSValueImpl value) {
		// Any identifier passes here; radiusComponent later decides which ones are valid.
		return isLengthLike(value) || value.isIdentifier();
	}

	// left or right
	private static final boolean isHorizontalSide(short side) {
		// These side constants are shared by ellipseOffset and applyPosition.
		return side == 166 || side == 164;
	}

	// top or bottom
	private static final boolean isVerticalSide(short side) {
		return side == 163 || side == 165;
	}
}
