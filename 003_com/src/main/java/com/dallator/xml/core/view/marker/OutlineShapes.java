package com.dallator.xml.core.view.marker;

import com.dallator.css.CssUnit;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.background.PaintShapes;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.replacedElements.EmbeddedSvgReplacedElement;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.List;

/**
 * Shapes of a box: the outline of an embedded SVG replaced element, or else the border box.
 */
public class OutlineShapes {
  /** The box this collection belongs to */
  private final LayoutBox box;
  
  /** Whether the shapes have been built */
  private boolean dirty;
  
  /** The shapes */
  private List<Shape> shapes;
  
  /** The combined shape, lazily created */
  private Shape combinedShape;

  /** Creates a new OutlineShapes for the given box */
  public OutlineShapes(LayoutBox box) {
    this.box = box;
  }
  
  /** Returns whether the shapes have been built */
  public boolean isDirty() {
    // Here true means the shapes are built and current; invalidate() sets it back to false.
    return dirty;
  }
  
  /** Call this to mark this object invalid and discard the combined shape */
  public void invalidate() {
    // Forces a rebuild on the next getShapes. The list object is reused, so a list returned
    // earlier changes on rebuild.
    this.dirty = false;
    this.combinedShape = null;
    // Keep shapes, simply reuse them
  }
  
  /** Returns the shapes, building them if needed */ 
  public List<Shape> getShapes() {
    if (!dirty) {
      rebuildShapes();
    }
    return shapes;
  }
  
  /** Returns the union of all shapes */ 
  public Shape getShape() {
    // With an empty list combinedShape stays null. getShape then returns null and retries on every
    // call.
    if (combinedShape == null) {
      List list = getShapes();
      int size = list.size();
      if (size == 1) {
        combinedShape = (Shape) list.get(0);
      } else if (size > 1) {
        // Area union merges the overlapping fill and stroke outlines into one shape.
        Area area = new Area((Shape) list.get(0));
        for (int i = 1; i < size; i++) {
          area.add(new Area((Shape) list.get(i)));
        }
        combinedShape = area;
      }
    }
    return combinedShape;
  }

  public void rebuildShapes() {
    dirty = true;
    if (shapes == null) {
      shapes = new ArrayList<Shape>();
    }
    shapes.clear();
    combinedShape = null;
    
    // Check if we are an SVG image
    if (box.getReplacedElementImage() instanceof EmbeddedSvgReplacedElement) {
      EmbeddedSvgReplacedElement bean = (EmbeddedSvgReplacedElement) box.getReplacedElementImage();
      
      Shape outline = bean.getOutline();
      if (outline == null) {
        // With no outline the list stays empty, yet it counts as built until invalidate().
        return;
      }
      
      // Stroke width plus 4, but at least 8
      ComputedValue sw = box.getCssProperty("stroke-width");
      int additionalStrokeWidth = sw != null && sw.isAbsoluteLength() ? Math.round(sw.getFloatValue(CssUnit.PX, box.getLayoutContext().getDpi())) : 0;
      // E.g. stroke-width 2px gives max(6, 8) = 8, 6px gives 10, and a missing or relative width
      // gives 8.
      additionalStrokeWidth = Math.max(4 + additionalStrokeWidth, 8);
      
      Shape outlineStrokedShape = new BasicStroke(additionalStrokeWidth).createStrokedShape(outline);
      
      // Transform to document absolute position
      FloatRect rectangle0 = box.getMarginRectangle();
      double rectangleX0 = rectangle0.getX();
      double rectangleY0 = rectangle0.getY();
      AffineTransform transform = new AffineTransform();
      // Translate then scale: points are scaled first, then moved to the margin rectangle origin.
      transform.translate(rectangleX0, rectangleY0);
      float scaleX = box.getLayoutContext().getScaleFactor();
      float scaleY = scaleX;
      transform.scale(scaleX, scaleY);
      
      // Add fill shape, if there is a fill
      ComputedValue fill = box.getCssProperty("fill");
      // The filled outline is added only for a color fill; the stroke shape is always added.
      if (fill != null && fill.isColor()) {
        shapes.add(transform.createTransformedShape(outline));
      }
      
      // Add stroke shape
      shapes.add(transform.createTransformedShape(outlineStrokedShape));
    } else {
      // Just add the existing borderbox shape
      PaintShapes paintShapes = box.getCachedPaint();
      if (paintShapes != null) {
        shapes.add(paintShapes.getBorderBox());
      }
    }
  }
}
