/*
 * Measures one run of column boxes and decides whether a balancer should rebalance them. A run is
 * the boxes that follow firstBox and share its spanning flag. The constructor copies the context,
 * the first box and the min and max heights from a ColumnBalancer. measure() must run before
 * needsBalancing, fitsWithin, hasOverflow or the getters, because it fills the heights and
 * remainders arrays. ColumnBalancer calls measure() again during its search, so each call
 * overwrites the earlier figures.
 */
package com.dallator.xml.core.view.b.column;

import com.dallator.css.CssKeyword;
import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.inline.BlockBox;

class BalanceState {

   /**
    * Number of boxes the context counts from firstBox; it sets the size of heights.
    */
   private int boxCount;
   /**
    * Column count taken from the context.
    */
   private int maxBoxCount;
   private float totalHeight = 0;
   private float minimum = 0;
   private float maxFragmentHeight;
   /**
    * Required height of each box in the run, in sibling order; slots past the end of the run stay
    * 0.
    */
   private float[] heights;
   /**
    * Maximum height minus each entry of heights, so no entry is negative.
    */
   private float[] remainders;
   private float overflow;
   private float bound;
   private final float height;
   private final MultiColumnFormatter context;
   private final ColumnBox firstBox;
   /**
    * Null until needsBalancing reaches chooseMode.
    */
   private ColumnBalancer.BalancingMode mode;

   public BalanceState(ColumnBalancer balancer) {
      this.context = balancer.getContext();
      this.firstBox = balancer.getFirstBox();
      this.bound = balancer.getMinHeight();
      this.height = balancer.getMaxHeight();
   }

   void measure() {

      // ColumnBalancer.balance skips all balancing when this is not positive.
      totalHeight = context.clampedRemaining(height, bound);
      boxCount = context.countBoxes(firstBox);
      maxBoxCount = context.getColumnCount();
      heights = fragmentHeights(boxCount);
      maxFragmentHeight = maxOf(heights);
      remainders = remainingHeights(heights, maxFragmentHeight);
      overflow = overflowHeight();
   }

   /**
    * Sums boxExtent over the run and clamps the result at 0, since negative margins can pull the
    * sum below zero; the balancer uses overflow divided by the column count as the low end of its
    * search.
    */
   private float overflowHeight() {
      ColumnBox current = firstBox;
      boolean isSpanning = current.isSpanning();
      float h = 0;
      while (current != null && current.isSpanning() == isSpanning) {
         h += boxExtent(current);
         current = (ColumnBox) current.getNextSibling();
      }
      return Math.max(h, 0);
   }

   /**
    * Starts from the footnote and float space and adds every negative top or bottom margin,
    * including margins of boxes outside normal flow. Out-of-flow boxes are then skipped. Blocks
    * with children that are unbreakable or outside float flow move on via getNextAfterChildren and
    * add no height of their own. All other boxes add their margin-box height. A box with no child
    * yields 0.
    */
   private float boxExtent(ColumnBox box) {
      LayoutBox first = box.getFirstChildBox();
      if (first == null) return 0;
      float height = box.getFootnoteAndFloatSpace();
      LayoutBox current = first;
      LayoutBox end = box.getNextAfterChildren();
      // The walk stops at the box's own getNextAfterChildren, so it stays inside this column.
      while (current != null && current != end) {
         float bottom = current.getMarginBottomValue();
         if (bottom < 0) {
            height += bottom;
         }
         float top = current.getMarginTopValue();
         if (top < 0) {
            height += top;
         }
         if (!current.isNormalFlow()) {
            current = current.findNextWithContent();
            continue;
         }
         if (current.isBlock2() && (!current.isBreakable() || !((BlockBox) current).isInFloatFlow()) && current.hasChildren()) {
            current = current.getNextAfterChildren();
            continue;
         }
         height += current.getMarginBoxHeight();
         current = current.findNextWithContent();
      }
      return height;
   }

   private float[] fragmentHeights(int count) {
      float[] result = new float[count];
      ColumnBox current = firstBox;
      boolean currentSpanning = current.isSpanning();
      int position = 0;
      // Stops at the first box whose spanning flag differs, at the end of the siblings, or when
      // count slots are filled, whichever comes first.
      while (current != null && current.isSpanning() == currentSpanning && position < result.length) {
         result[position] = current.getRequiredHeight();
         current = (ColumnBox) current.getNextSibling();
         position++;
      }
      return result;
   }

   private float maxOf(float[] values) {
      // Reads values[0] first, so at least one entry is expected.
      float max = values[0];
      if (values.length == 1) {
         return max;
      }
      for (int i = 1; i < values.length; i++) {
         max = Math.max(max, values[i]);
      }
      return max;
   }

   /**
    * Example: heights {100, 80, 60} with total 100 give {0, 20, 40}; only the last entry is read
    * later.
    */
   private float[] remainingHeights(float[] values, float total) {

      float[] remaining = new float[values.length];
      for (int i = 0; i < remaining.length; i++) {
         remaining[i] = total - values[i];
      }
      return remaining;
   }

   /**
    * The percentage is truncated to an int before the test. A last remainder of 4.9 against 100
    * gives 4, so it fits; 5 against 100 gives 5, so it does not.
    */
   public boolean fitsWithin(float available) {
      // if no height at all is available
      if (available <= 0)
         return true;
      else
         return (int) (remainders[remainders.length - 1] * 100 / available) < 5;
   }

   /**
    * True when the last box is shorter than the tallest box of the run.
    */
   public boolean hasOverflow() {
      return remainders[remainders.length - 1] > 0;
   }

   /**
    * Example with 3 columns and heights {100, 100, 50}: the remainder 50 is 50% of 100, so
    * fitsWithin fails; heights[2] is not 100, so isFragmentFull is false, and the height is
    * non-zero, so the method returns true. With heights {100, 100, 96}, 4% fits and the method
    * returns false.
    */
   public boolean needsBalancing() {
      // balancing only if all boxes fit into the available columns

      if (boxCount <= maxBoxCount) {

         // do not balance if mode is none

         mode = chooseMode();

         if (mode == ColumnBalancer.BalancingMode.NO_BALANCING) {
            return false;
         }

         // otherwise, balance if we cannot fill all columns with the current
         // fragment

         if (boxCount != maxBoxCount || !fitsWithin(maxFragmentHeight)) {
            // do not balance if all columns up to full height have been typeset
            if (boxCount == maxBoxCount && isFragmentFull(maxBoxCount)) {
               return false;
            }
            // do not balance if the columns have no height
            if (maxFragmentHeight == 0) {
               return false;
            }
            return true;
         }
      }

      return false;
   }

   /**
    * index is a 1-based count, so the method checks the box at index - 1 against the maximum
    * within FloatTolerance.
    */
   private boolean isFragmentFull(int index) {
      if (FloatTolerance.isEqual(heights[index - 1], maxFragmentHeight)) {
         return true;
      }
      return false;
   }

   /**
    * No next twin with children gives LAST_FRAGMENT. BALANCE_ALL_FRAGMENT is chosen only for
    * column-fill BALANCE_ALL, after both LAST_FRAGMENT checks fail.
    */
   private ColumnBalancer.BalancingMode chooseMode() {
      LayoutBox container = context.getHost();
      LayoutBox precisionTwin = container.getNextTwin();
      if (precisionTwin != null && precisionTwin.hasChildren()) {
         // A twin whose first child has no child of its own selects the last-fragment mode.
         if (precisionTwin.getFirstChild().getFirstChild() == null) {
            return ColumnBalancer.BalancingMode.LAST_FRAGMENT;
         }
         // A sibling after the run's last non-spanning box means a spanning box follows the run.
         if (firstBox.getLastNonSpanning().getNextSibling() != null) {
            return ColumnBalancer.BalancingMode.LAST_FRAGMENT;
         }
         if (container.getMultiColumnData().getColumnFill() == CssKeyword.BALANCE_ALL) {
            return ColumnBalancer.BalancingMode.BALANCE_ALL_FRAGMENT;
         }
      } else {
         return ColumnBalancer.BalancingMode.LAST_FRAGMENT;
      }
      return ColumnBalancer.BalancingMode.NO_BALANCING;
   }

   public int getBoxCount() {
      return boxCount;
   }

   public int getMaxBoxCount() {
      return maxBoxCount;
   }

   public float getTotalHeight() {
      return totalHeight;
   }

   public float getMinimum() {
      return minimum;
   }

   public float getMaxFragmentHeight() {
      return maxFragmentHeight;
   }

   public float[] getHeights() {
      return heights;
   }

   public float[] getRemainders() {
      return remainders;
   }

   public float getOverflow() {
      return overflow;
   }

   public float getBound() {
      return bound;
   }

   public MultiColumnFormatter getContext() {
      return context;
   }

   public ColumnBox getFirstBox() {
      return firstBox;
   }

   public ColumnBalancer.BalancingMode getMode() {
      return mode;
   }
}
