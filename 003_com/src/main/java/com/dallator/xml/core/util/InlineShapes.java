/*
 * Returns the border outline of a box as a list of shapes, and counts pages for a box. A box that
 * is not a line-split inline box yields its single border box or rounded outer shape. A line-split
 * inline box is walked fragment by fragment through getParentBox, and border boxes of consecutive
 * linked fragments are merged into one rectangle. A new rectangle starts wherever the chain stops
 * being linked. With border radii, which are used only when absolute is true, the first and last
 * fragments contribute their rounded shapes instead, and a zero-width sliver joins each of them to
 * the merged run next to it.
 */
package com.dallator.xml.core.util;

import com.dallator.util.awt.AwtUtils;
import com.dallator.xml.core.view.css.BoxLayoutInfo;
import com.dallator.xml.core.view.css.BaseFragment;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.border.BorderPainter;
import com.dallator.xml.core.view.css.border.BorderRadius;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A utility class to retrieve shapes belonging to inline-level elements.
 */
public class InlineShapes {

  private InlineShapes() {
  }

  /**
   * Without a page box, this recurses into the box of the view root's wrapper element, and falls
   * back to 1 when there is no wrapper.
   */
  public static int getPageCount(BlockBox box) {
    PageBox pageBox = box.getPageBox();
    if (pageBox != null) {
      return pageBox.getViewRoot().getPageCount();
    } else {
      InnerXHTMLReplacedElement vrw = box.getViewRoot().getViewRootWrapper();
      if (vrw != null) {
        return getPageCount(vrw.getBoxView());
      }
    }
    return 1;
  }

  public static List<Shape> getBorderShapes(BlockBox box, boolean absolute) {
    boolean hasBorderRadii;
    if (absolute) {
      BorderRadius borderRadii = box.getBorderRadii();
      hasBorderRadii = borderRadii != null && borderRadii.hasRadius();
    } else {
      hasBorderRadii = false;
    }
    if (box.isInline() && ((InlineBox)box).isLineSplitted()) {
      List<Shape> shapes = new ArrayList<Shape>(16);
      BoxRect boundsRect = new BoxRect();
      BaseFragment fragmentBox = ((InlineBox)box).getFirstFragment();
      BaseFragment previousFragmentBox = null;
      // A first fragment with no successor means the inline box was not really split, so it yields
      // one shape.
      if (fragmentBox.getParentBox() == null) {
        Shape shape;
        if (hasBorderRadii) {
          shape = BorderPainter.create(fragmentBox).getOuterShape();
        } else {
          shape = fragmentBox.getBorderBox();
        }
        return AwtUtils.isEmptyShape(shape) ? Collections.<Shape>emptyList() : Collections.singletonList(shape);
      } else {
        BaseFragment lastFragmentBox;
        if (hasBorderRadii) {
          previousFragmentBox = fragmentBox;
          fragmentBox = fragmentBox.getParentBox();
          Shape shape = BorderPainter.create(previousFragmentBox).getOuterShape();
          shapes.add(shape);
          if (areLinked(previousFragmentBox, fragmentBox)) {
            Rectangle2D rect = shape.getBounds2D();
            // The sliver sits on the edge that faces the next fragment, and its smallest positive
            // width keeps the rectangle non-empty, so the merge includes that edge.
            boundsRect.setRect(previousFragmentBox.getContainingInfo() == fragmentBox ? rect.getMaxX() : rect.getMinX(), rect.getMinY(), Math.nextUp(0), rect.getHeight());
          }
          lastFragmentBox = ((InlineBox)box).getLastFragment();
        } else {
          lastFragmentBox = null;
        }
        // With radii, the loop stops before the last fragment, which is drawn rounded below;
        // without radii lastFragmentBox is null, so the loop runs to the end of the chain.
        while (fragmentBox != lastFragmentBox) {
          AwtUtils.addNonEmptyRectangle(boundsRect, fragmentBox.getBorderBox());
          // A break in the chain closes the current merged rectangle; the final fragment always
          // does this because its successor is null.
          if (!areLinked(fragmentBox, fragmentBox.getParentBox())) {
            shapes.add(boundsRect);
            boundsRect = new BoxRect();
          }
          previousFragmentBox = fragmentBox;
          fragmentBox = fragmentBox.getParentBox();
        }
        if (hasBorderRadii) {
          Shape shape = BorderPainter.create(lastFragmentBox).getOuterShape();
          if (areLinked(previousFragmentBox, fragmentBox)) {
            Rectangle2D rect = shape.getBounds2D();
            AwtUtils.addNonEmptyRectangle(boundsRect, new Rectangle2D.Double(previousFragmentBox.getContainingInfo() == fragmentBox ? rect.getMinX() : rect.getMaxX(), rect.getMinY(), Math.nextUp(0), rect.getHeight()));
          }
          // An empty rectangle here means the merged run before the last fragment was already
          // added.
          if (!boundsRect.isEmpty()) {
            shapes.add(boundsRect);
          }
          shapes.add(shape);
        }
        return shapes;
      }
    } else {
      Shape shape = hasBorderRadii && box.getBorder() != null ? box.getBorder().getOuterShape() : box.getBorderBox();
      return AwtUtils.isEmptyShape(shape) ? Collections.<Shape>emptyList() : Collections.singletonList(shape);
    }
  }

  private static boolean areLinked(BoxLayoutInfo lbox1, BoxLayoutInfo box2) {
    // Two fragments are linked when either one is the other's containing info, and never when
    // either is null.
    return lbox1 != null && box2 != null && (lbox1.getContainingInfo() == box2 || box2.getContainingInfo() == lbox1);
  }

}
