/*
 * Holds the geometry of one piece of an InlineBoxView. computeRectangles derives a content and a
 * border rectangle from the box's containing block, this fragment's left and border-width values,
 * any positioning offsets, and the box's surrounding and margin edges. Two flags, for the start
 * and end surrounding, decide which horizontal edges belong to this piece, and the rectangle
 * getters and the width helper all consult them. Hit tests and repainting use the border
 * rectangle, while parent and next links let fragments be chained. Concrete fragments supply the
 * width, height, left and border-width values.
 */
package com.dallator.xml.core.view.css;

import com.dallator.util.awt.AwtUtils;
import com.dallator.xml.core.view.css.floating.Formattable;

import java.awt.Rectangle;

/** 
 * Fragment of an InlineBoxView.
 */ 
public abstract class InlineFragment implements BoxModel {

   //------------------------------------------------------------------------| Fields

   /** 
    * The inline box view this fragment belongs to.
    */ 
   final InlineBoxView box;
   
   /** 
    * Whether the start surrounding area of the box belongs to this fragment.
    */ 
   boolean hasStartSurrounding;
   
   /** 
    * Whether the end surrounding area of the box belongs to this fragment.
    */ 
   boolean hasEndSurrounding;
   
   /**
    * Parent and next links are set from outside; both stay null until their setters are called.
    */
   private BoxModel parentFragment;
   private BoxModel nextFragment;
   
   /**
    * Cleared by markDirty and by InlineDelegateFragment.setDisplay; otherwise only read back
    * through getWrappedFragment.
    */
   protected InlineFragment wrappedFragment;

   /**
    * Filled in place by computeRectangles. The getters return copies, while repaintBorder and the
    * hit tests pass the border rectangle object itself.
    */
   protected final Rectangle contentRectangle = new Rectangle();
   protected final Rectangle borderRectangle  = new Rectangle();

   //------------------------------------------------------------------------| Construction

   public InlineFragment(InlineBoxView boxView) {
      box = boxView;
   }

   //------------------------------------------------------------------------| Methods

   protected void computeRectangles() {
      // Example: containing block x 10, getLeft 5 and getBorderWidth 7 give x 15 and y = block y +
      // 7; a positioned box with left and top offsets of 3 and 2 then gets x 18 and y + 2.
      Rectangle cb = box.getContainingBlock();
      int x = cb.x + getLeft();
      int y = cb.y + getBorderWidth();
      if (box.isPositioned()) {
         x += box.getPositionValues().left.value;
         y += box.getPositionValues().top.value;
      }
      contentRectangle.x = x;
      contentRectangle.y = y;
      contentRectangle.width = getWidth();
      contentRectangle.height = getContentHeight();
      // With the start surrounding, content begins after its left surrounding area: width 100 and
      // a left area of 8 move x by 8 and leave width 92. With the end surrounding as well, a right
      // area of 6 leaves 86.
      if (isFloated()) {
         contentRectangle.x += box.getSurroundingAreaLeft();
         contentRectangle.width -= box.getSurroundingAreaLeft();
      }
      if (isVisible()) {
         contentRectangle.width -= box.getSurroundingAreaRight();
      }
      borderRectangle.x = x;
      // The border top is the content top moved up by the surrounding top and back down by the top
      // margin. Example: content height 20, surrounding height 14 and margins of 2 top and 3
      // bottom give a border height of 29.
      borderRectangle.y = y - box.getSurroundingAreaTop() + box.marginEdge.top.value;
      borderRectangle.width = getWidth();
      borderRectangle.height = contentRectangle.height
            + box.getSurroundingAreaHeight() - box.marginEdge.top.value
            - box.marginEdge.bottom.value;
      // Horizontally, only edges owned by this fragment lose their margin, so a middle fragment
      // keeps the full width.
      if (isFloated()) {
         borderRectangle.x += box.marginEdge.left.value;
         borderRectangle.width -= box.marginEdge.left.value;
      }
      if (isVisible()) {
         borderRectangle.width -= box.marginEdge.right.value;
      }
   }

   /**
    * Answers if the fragment's border bounds contain the specified position.
    */
   public final boolean containsPoint(int x, int y) {
      return AwtUtils.rectangleContainsPoint(borderRectangle, x, y);
   }
   
   /**
    * Answers if the fragment's border bounds intersect with the specified area.
    */
   final boolean intersectsRegion(int x, int y, int width, int height) {
      return AwtUtils.rectangleIntersects(borderRectangle, x, y, width, height);
   }
   
   public final boolean intersects(Rectangle area) {
      return AwtUtils.rectanglesIntersect(borderRectangle, area);
   }

   @Override
   public BoxModel newBox(int lineabs, boolean top_of_page, 
         int remaining_height, byte pageState) {
      // The formattable decides the new box. A null result invalidates the box's computed position
      // and lowers its layout state to 0.
      BoxModel box2 = box.getFormattable().newBox(lineabs,
            top_of_page, remaining_height, pageState);
      if (box2 == null) {
         box.invalidateComputedPosition();
         box.decreaseLayoutState((short)0);
      }
      return box2;
   }

   /**
    * Extends the width by the start and end surrounding areas belonging to this fragment.
    */
   final int addSurroundingStart(int width) {
      // Example: width 40 with an owned start area of 5 and an owned end area of 4 gives 49; the
      // end side is read with getSurroundingAreaStart(false).
      if (hasStartSurrounding) {
         width += box.getSurroundingAreaStart(true);
      }
      if (hasEndSurrounding) {
         width += box.getSurroundingAreaStart(false);
      }
      return width;
   }

   //------------------------------------------------------------------------| BoxModel implementation

   @Override
   public final boolean isFloated() {
      // Answers from the start-surrounding flag alone, which decides the left edge in
      // computeRectangles and in the padding and margin rectangles.
      return hasStartSurrounding;
   }

   @Override
   public final boolean isVisible() {
      // Answers from the end-surrounding flag alone, which decides whether the right edge belongs
      // to this fragment.
      return hasEndSurrounding;
   }

   @Override
   public final boolean isInlineBoxView() {
      return false;
   }

   @Override
   public final int getIndex() {
      // A negative lookup falls back to the next normal-flow sibling, cast to InlineBoxView,
      // reset, and then asked for its index. With no such sibling, -1 is returned.
      final int index = box.getFormattable().lookupIndex();
      if (index >= 0) {
         return index;
      } else {
         InlineBoxView nextBox = (InlineBoxView)box.getNextNormalFlowSibling();
         if (nextBox != null) {
            nextBox.reset();
            return nextBox.getIndex();
         } else {
            return -1;
         }
      }
   }
   
   @Override
   public void setParentBox(BoxModel parentFragment) {
      this.parentFragment = parentFragment;
   }

   @Override
   public final BoxModel getParentBox() {
      return parentFragment;
   }

   @Override
   public void setNextFragment(BoxModel nextFragment) {
      this.nextFragment = nextFragment;
   }

   @Override
   public final BoxModel getNextFragment() {
      return nextFragment;
   }

   public final void repaintBorder() {
      box.getViewRoot().getRepaintManager().addDirtyRegion(borderRectangle);
   }

   public final void markDirty() {
      // Afterwards isVisible answers true, so the next computeRectangles trims the right
      // surrounding and the right margin.
      wrappedFragment = null;
      hasEndSurrounding = true;
   }

   @Override
   public final InlineBoxView getBox() {
      return box;
   }

   @Override
   public final Formattable getFormattable() {
      return box.getFormattable();
   }

   public final InlineFragment getWrappedFragment() {
      return wrappedFragment;
   }

   @Override
   public final Rectangle getContentRectangle() {
      // Returns a copy, so callers can change the result without moving the fragment.
      return new Rectangle(contentRectangle);
   }

   @Override
   public Rectangle getPaddingRectangle() {
      final Edge border = box.getBorderEdge();
      // On each side whose surrounding belongs to another fragment, the border width is added
      // back, so the padding rectangle reaches the border rectangle's edge there.
      final Rectangle inner = border.contract(borderRectangle);
      if (!isFloated()) {
         inner.x -= border.left.value;
         inner.width += border.left.value;
      }
      if (!isVisible()) {
         inner.width += border.right.value;
      }
      return inner;
   }

   @Override
   public final Rectangle getBorderRectangle() {
      return new Rectangle(borderRectangle);
   }

   @Override
   public Rectangle getMarginRectangle() {
      // Null when the box has no margin edge. Otherwise the border rectangle is expanded, and
      // sides not owned by this fragment take their margin back off, so margins appear only at the
      // owned ends.
      Rectangle outer = null;
      final Edge margin = box.getMarginEdge();
      if (margin != null) {
         outer = margin.expand(borderRectangle);
         if (!isFloated()) {
            outer.x += margin.left.value;
            outer.width -= margin.left.value;
         }
         if (!isVisible()) {
            outer.width -= margin.right.value;
         }
      }
      return outer;
   }

}
