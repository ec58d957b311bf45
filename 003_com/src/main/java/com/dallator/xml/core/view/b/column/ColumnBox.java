/*
 * A column container in multi-column layout; its parent's layout node is the MultiColumnFormatter.
 * addChild keeps children sorted by ChildKind. The spanning flag divides sibling columns into
 * runs, and the navigation helpers walk siblings while respecting that flag. getRequiredHeight
 * feeds the measurements that BalanceState and ColumnBalancer make. The stored box height serves
 * as the width, and also as the rectangle height while balancing. Clip bounds depend on the
 * column-clip value that applyStyles reads from the parent.
 */
package com.dallator.xml.core.view.b.column;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.BoxType2;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.TypedContainer;

public final class ColumnBox extends Container2 {

   
   /** All children of a column box must be ordered in the following manner.
    *  Some of the child kinds may be missing completely.
    *  - The main content, good old boxes
    *  - page float areas
    *  - footnote areas<br>
    *  
    *  The ordinal values of the enum are used to sort the children.
    */
    public enum ChildKind {
      CONTENT_CONTAINER,
      PAGE_FLOAT_AREA,
      FOOTNOTE_AREA,
   }
    
   /**
    * Replaced in applyStyles; only AUTO changes how getClipBounds works.
    */
   private CssKeyword overflowClip = CssKeyword.NONE;

   /**
    * Set by setSpanning or updateSpanning.
    */
   private boolean spanning = false;
   private float extraHeight2;
   /**
    * Returned by getWidth, which getMaxWidth2 and getMinWidth2 build on.
    */
   private float boxHeight = 0;

   public ColumnBox(ViewRoot parent, PseudoClassCombination combinableState) {

      super(parent, combinableState);

   }

   /**
    * Returns the content container of this column, the box its content goes into.
    */
   public TypedContainer getContentRoot() {

      return (TypedContainer) getFirstChildBox();
   }

   public LayoutBox getBox() {

      return getParent();
   }

   public MultiColumnFormatter getColumnBox() {

      LayoutBox box = getBox();
      // Null when the column has no parent.
      return box != null ? (MultiColumnFormatter) box.getLayoutNode() : null;
   }

   public boolean isPlain() {

      return !hasVisibleContent() && !hasPageFloatContent() && !hasFootnoteLayout();
   }

   @Override
   public void addChild(LayoutBox child) {
      // Children are sorted by ChildKind ordinal, so content containers come before page float
      // areas, and those come before footnote areas.
      insertChildOrdered(child, ChildKind.CONTENT_CONTAINER.ordinal(), ColumnBox::childKindOrdinal);
   }
    public static int childKindOrdinal(LayoutBox child) {
       return childKindOf(child).ordinal();
    }

    /**
     * The tests run in this order, so a box that answers true to several is classed by the first
     * match; a box that matches none throws.
     */
    public static ChildKind childKindOf(LayoutBox child) {
       if(child.isContentContainer()) {
          return ChildKind.CONTENT_CONTAINER;
       }
       if(child.isPageFloatArea()) {
          return ChildKind.PAGE_FLOAT_AREA;
       }
       if(child.isFootnoteArea()) {
          return ChildKind.FOOTNOTE_AREA;
       }
       throw new IllegalArgumentException("invalid child box");
    }

   @Override
   public float getWidth() {
      return getBoxHeight();
   }

   /**
    * Example: a box height of 500 with 120 of footnote and float space gives 380.
    */
   @Override
   public float getMaxWidth2() {
      return getWidth() - getFootnoteAndFloatSpace();
   }

   @Override
   public float getMinWidth2() {
      // A spanning column takes its minimum from the region container instead of its own height.
      if (isSpanning()) {
         return findRegionContainer(false).getMinWidth2();
      } else {
         return getBoxHeight();
      }
   }

   /**
    * True when this box has no previous sibling or its previous sibling is spanning.
    */
   public boolean isLast() {

      ColumnBox prev = getPreviousSibling();
      return prev == null || prev.isSpanning();
   }

   /**
    * A non-spanning box walks backward and returns the earliest non-spanning box before a spanning
    * one; for siblings S, A, B, C with S spanning, calling it on C returns A.
    */
   public ColumnBox getLastSpanning() {

      if (isSpanning())
         return this;

      ColumnBox prev = this;
      ColumnBox cur = getPreviousSibling();

      while (cur != null && !cur.isSpanning()) {
         prev = cur;
         cur = cur.getPreviousSibling();
      }

      return prev;
   }

   public void updateSpanning() {

      LayoutBox first = getFirstChildBox();

      if (first != null) {
         first = first.getFirstVisibleChild();

         // Only a breakable first visible child is consulted. A null answer from
         // resolveBreakParity keeps the current flag.
         if (first != null && first.isBreakable()) {
            Boolean forceType = getContextFragmentBreaker().resolveBreakParity(first);
            if (forceType != null && forceType.booleanValue() != isSpanning()) {
               setSpanning(forceType.booleanValue());
            }
         }
      }
   }

   /**
    * Counts previous siblings, stopping at a spanning one when spanning is true. For siblings S,
    * A, B, X with S spanning, X gives 2 and A gives 0; with spanning false, X gives 3.
    */
   public int indexAmongSpanning(boolean spanning) {
      if (spanning && isSpanning()) {
         return 0;
      }
      int index = -1;
      ColumnBox box = this;
      do {
         index++;
         box = (ColumnBox) box.getPrevSibling();
      } while (box != null && !(spanning && box.isSpanning()));
      return index;
   }

   @Override
   public BoxType2 getBoxType() {

      return BoxType2.COLUMN;
   }

   public void setSpanning(boolean spanning) {

      this.spanning = spanning;
   }

   public boolean isSpanning() {

      return spanning;
   }

   /**
    * Adds the first child's content height, if there is a child, to the footnote bottom space and
    * the footnote float height.
    */
   public float getRequiredHeight() {

      float height = 0;
      LayoutBox first = getFirstChildBox();

      if (first != null) {
         height += first.getContentHeight();
      }
      height += getFootnoteBottomSpace();
      height += getFootnoteFloatHeight();
      return height;
   }

   public float getBoxHeight() {

      return boxHeight;
   }

   public void setBoxHeight(float height) {

      this.boxHeight = height;
   }

   @Override
   public ContainerKind getKind() {

      return ContainerKind.COLUMN;
   }

   @Override
   public FloatRect getClipBounds() {

      // Any value other than AUTO uses the superclass bounds.
      if (overflowClip != CssKeyword.AUTO) {
         return super.getClipBounds();
      } else {
         FloatRect clipBounds;
         // Paged layout clips to the page area and continuous layout to the container rectangle;
         // the formatter then derives this column's clip from that.
         if (getLayoutContext().isPaged()) {
            clipBounds = getPageArea().getPageArea2();
         } else {
            clipBounds = getContinuousContainer().getRectangle();
         }

         return getColumnBox().getClip(clipBounds, this);
      }
   }

   @Override
   protected void applyStyles() {

      super.applyStyles();
      // Read from the parent after the superclass has applied its own styles.
      overflowClip = getParent().getIdentValueOrInitial(CssProperty.RO_COLUMN_CLIP);
   }

   public FloatRect getColumnRect(boolean balancing) {

      FloatRect rect = getContentRectangle();
      // While balancing, the rectangle uses the stored box height. Otherwise it takes the parent's
      // content height when that is definite, and 0 when it is not.
      if (balancing) {
         rect.height = getBoxHeight();
      } else {
         LayoutBox parent = getParent();
         if (parent.isDefiniteAlongAxis(false)) {
            rect.height = parent.getContentHeight();
         } else {
            rect.height = 0;
         }
      }
      return rect;
   }

   // traversal

   @Override
   public ColumnBox getNextContainer() {
      LayoutBox next = getNextSibling();
      // At the end of the siblings, traversal continues at the first child of the parent's
      // next twin. A non-ColumnBox fails the cast.
      if (next == null && getParent().hasNextTwin()) {
         next = getParent().getNextTwin().getFirstChild();
      }
      return (ColumnBox) next;
   }

   @Override
   public ColumnBox getPreviousContainer() {
      LayoutBox prev = getPrevSibling();
      // Mirrors getNextContainer, using the last child of the parent's previous twin.
      if (prev == null && getParent().hasPrevTwin()) {
         prev = getParent().getPrevTwin2().getLastChild();
      }
      return (ColumnBox) prev;
   }

   public ColumnBox getNextSibling2() {
      return (ColumnBox) getNextSibling();
   }

   public ColumnBox getPreviousSibling() {
      return (ColumnBox) getPrevSibling();
   }

   /**
    * Null for a spanning box, and null when the next sibling is missing or spanning.
    */
   public ColumnBox getNextNonSpanning() {
      if (isSpanning()) {
         return null;
      }
      ColumnBox next = (ColumnBox) getNextSibling();
      if (next != null && next.isSpanning()) {
         next = null;
      }
      return next;
   }

   public ColumnBox getPreviousNonSpanning() {
      if (isSpanning()) {
         return null;
      }
      ColumnBox prev = (ColumnBox) getPrevSibling();
      if (prev != null && prev.isSpanning()) {
         prev = null;
      }
      return prev;
   }

   /**
    * A spanning box returns itself. Otherwise the walk goes forward to the last box before a
    * spanning sibling or the end; for A, B, C, S with S spanning, A gives C.
    */
   public ColumnBox getLastNonSpanning() {
      if (isSpanning()) {
         return this;
      }
      ColumnBox prev;
      ColumnBox cur = this;
      do {
         prev = cur;
         cur = cur.getNextSibling2();
      } while (cur != null && !cur.isSpanning());
      return prev;
   }

   public float getExtraHeight2() {

      return extraHeight2;
   }

   public void setExtraHeight2(float extraHeight) {

      this.extraHeight2 = extraHeight;
   }
}
