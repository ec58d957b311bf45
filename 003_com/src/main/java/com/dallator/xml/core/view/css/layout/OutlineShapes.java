/*
 * Builds and caches the outline shapes of a block box, which are a stroked (and possibly filled)
 * outline for an SVG replaced element, or otherwise the outer shape of the box border. getShapes
 * computes the list lazily while the instance is not valid, and getCombinedShape unions the list
 * into one shape and caches it. invalidate drops both caches, so the next call to either getter
 * recomputes.
 */
package com.dallator.xml.core.view.css.layout;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.border.BorderPainter;
import com.dallator.xml.replacedElements.SVGReplacedElement;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.css.CSSPrimitiveValue;

/**
 * Shapes describing the outline of an entity.
 */
public class OutlineShapes {

	private final BlockBox box;
	private boolean valid;
	private List<Shape> shapes;
	private Shape combinedShape;

	public OutlineShapes(BlockBox box) {
		this.box = box;
	}

	public boolean isValid() {
		return valid;
	}

	public void invalidate() {
		this.valid = false;
		this.combinedShape = null;
	}

	public List<Shape> getShapes() {
		if (!valid) {
			computeShapes();
		}
		return shapes;
	}

	/**
	 * When the list is empty, null is returned and nothing is cached, so every later call checks
	 * again.
	 */
	public Shape getCombinedShape() {
		if (combinedShape == null) {
			List<Shape> shapes = getShapes();
			int size = shapes.size();
			if (size == 1) {
				combinedShape = shapes.get(0);
			} else if (size > 1) {
				Area area = new Area(shapes.get(0));
				for (int i = 1; i < size; ++i) {
					area.add(new Area(shapes.get(i)));
				}
				combinedShape = area;
			}
		}
		return combinedShape;
	}

	public void computeShapes() {
		valid = true;
		// The same list instance is reused and cleared, so a list obtained earlier from getShapes
		// changes with each recompute.
		shapes = shapes != null ? shapes : new ArrayList<Shape>();
		shapes.clear();
		combinedShape = null;

		if (box.getReplacedElement() instanceof SVGReplacedElement) {
			SVGReplacedElement repl = (SVGReplacedElement) box
					.getReplacedElement();
			final Shape outline = repl.getOutline();
			if (outline == null) {
				// Returning here still leaves valid set with an empty list, so no retry happens
				// until invalidate is called.
				return;
			}

			// stroke.
			CSSValueImpl strokeWidthValue = (CSSValueImpl) box
					.getComputedStyle().getPropertyCSSValue(
							"stroke-width");
			int strokeWidth = strokeWidthValue != null ? Math
					.round(strokeWidthValue.getFloatValue(
							CSSPrimitiveValue.CSS_PX, box.getViewRoot()
									.getCssPixelResolution())) : 0;

			// minimal stroke width even when unspecified
			int minStrokeWidth = 4;
			// The stroke width gets 4 added and is held to at least 8: stroke-width 3px gives
			// max(7, 8) = 8, 6px gives max(10, 8) = 10, and no value gives 8.
			strokeWidth = Math.max(strokeWidth + minStrokeWidth, 8);

			BasicStroke strokeShape = new BasicStroke(strokeWidth);
			Shape stroke = strokeShape.createStrokedShape(outline);

			BoxRect bb = box.getBorderBox();

			double tx = bb.getX();
			double ty = bb.getY();
			// translate is applied before scale, so outline points are scaled first and then moved
			// to the border box origin: the point (10, 5) with scale 2 and box origin (100, 50)
			// becomes (120, 60).
			AffineTransform at = new AffineTransform();
			at.translate(tx, ty);
			float scale = box.getViewRoot().getPixelConversionFactor();
			at.scale(scale, scale);

			// fill
			CSSValueImpl fill = (CSSValueImpl) box.getComputedStyle()
					.getPropertyCSSValue("fill");
			if (fill != null && fill.isColor()) {
				// A colour fill adds the filled outline before the stroke, so the list holds
				// either [fill, stroke] or just [stroke].
				shapes.add(at.createTransformedShape(outline));
			}

			// stroke
			shapes.add(at.createTransformedShape(stroke));
		} else { // non-replaced
			BorderPainter border = box.getBorder();
			if (border != null) {
				shapes.add(border.getOuterShape());
			}
		}
	}
}
