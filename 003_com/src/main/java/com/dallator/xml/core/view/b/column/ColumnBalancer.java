package com.dallator.xml.core.view.b.column;

import com.dallator.util.FloatTolerance;

/**
 * Finds a column height by binary search, laying the columns out again for each trial height, so
 * that content fills the available column count at the lowest height found.
 */
public class ColumnBalancer {

   private final MultiColumnFormatter context;
   private final ColumnBox firstBox;
   private final float maxHeight;
   private final float minHeight;
   private final float height;
   private final boolean allowOverflow;
   private BalanceState state;

   enum BalancingMode {
      NO_BALANCING,
      LAST_FRAGMENT,
      BALANCE_ALL_FRAGMENT
   }

   private boolean balanced = false;

   public ColumnBalancer(MultiColumnFormatter context, ColumnBox firstBox, float maxHeight, float minHeight, float height, boolean allowOverflow) {

      this.context = context;
      this.firstBox = firstBox;
      this.maxHeight = maxHeight;
      this.minHeight = minHeight;
      this.height = height;
      this.allowOverflow = allowOverflow;
   }

   /**
    * Returns 0 and marks the result balanced when height is not positive or the measured total
    * height is 0. Otherwise it returns either the tallest current column or the searched height.
    */
   public float balance() {
      balanced = false;
      if (height > 0) {
         state = new BalanceState(this);
         state.measure();
         if (state.getTotalHeight()>0)
         {
         if (state.needsBalancing()) {
            return findBalancedHeight();
         } else {
            return state.getMaxFragmentHeight();
         }
         }
      }

      balanced = true;
      return 0;
   }

   protected float findBalancedHeight() {

      context.setBalanced(state.getMode() == BalancingMode.BALANCE_ALL_FRAGMENT);
      
      // todo
      // limit minimum to a reasonable value
      // to avoid an enormous number of iterations

      float low = state.getOverflow() / state.getMaxBoxCount();
      // The search never goes above the tallest current column or the total available height.
      float high = Math.min(state.getMaxFragmentHeight(), state.getTotalHeight());
      float mid = low + (high - low) / 2;

      // todo maybe check for a feasible solution first
      // by experimenting with a tolerance of 1px
      // to avoid many iterations

      int boxCount = -1;
      // Integer.MAX_VALUE means no candidate yet. The fallback after the loop tests for it.
      float bestCountHeight = Integer.MAX_VALUE;
      boolean bestCountOverflow = false;

      // All columns are used and the tallest fits: the search starts at high, and that height is
      // kept as a candidate. bestCountOverflow true makes the fallback apply it with overflowing
      // set to false.
      if (state.getBoxCount() == state.getMaxBoxCount()) {
         if (FloatTolerance.isNotGreaterThan(state.getMaxFragmentHeight(), state.getTotalHeight())) {
            // current fragment fits full height
            // no need to search for it again
            mid = high;
            boxCount = state.getBoxCount();
            bestCountHeight = high;
            bestCountOverflow = true;
         }

      }

      int count = 0;
      int run = 0;
      // After more than 5 runs, a last-column remainder under 5% of mid is accepted. After more
      // than 10 runs at full column count, the loop stops.
      int breakCheckRun = 5;
      int maxRun = 10;

      float previous = 0;
      float lastFit = -1;
      MultiColumnFormatter.ColumnRequest request = new MultiColumnFormatter.ColumnRequest(firstBox, maxHeight, height, 0);
      request.flush = allowOverflow;
      request.canSplit = false;
      // Trial layouts run with overflowing set. The normal exit clears it again.
      context.setOverflowing(true);

      // binary search for the lowest height that keeps the column count
      while (low < high && Math.abs(mid - previous) > 1) {

         // Each trial clears the chain before laying out, so one trial does not build on the
         // previous one.
         request.limit = mid;
         applyLayout(request);
         count = context.countBoxes(firstBox);

         // Fewer columns than available means mid is too tall. The candidate with the lowest
         // content height is kept, provided it has at least as many columns as the best so far.
         if (count < state.getMaxBoxCount()) {
            high = mid;
            // not too few columns
            if (count >= boxCount) {
               float h = totalContentHeight();
               if (h < bestCountHeight) {
                  bestCountHeight = h;
                  boxCount = count;
                  bestCountOverflow = false;
               }
            }
         } else if (count > state.getMaxBoxCount()) {
            // too many columns
            low = mid;
         } else {
            // max column count
            if (run > maxRun) {
               break;
            }
            // with desired column count: check if we have overflow
            state.measure();
            // maybe we are satisfied by having a small amount left
            if (run > breakCheckRun && state.fitsWithin(mid) || !state.hasOverflow()) {
               // && binds before ||: stop when the last column is as tall as the tallest, or after
               // 5 runs once the last column's remainder is under 5% of mid.
               break;
            }
            // currently still overflowing
            // try if we can lower
            high = mid;
            // The most recent height that produced the full column count.
            lastFit = mid;
            bestCountHeight = mid;
         }
         // The loop ends once mid moves by 1 or less between trials.
         previous = mid;
         mid = low + (high - low) / 2;

         run++;
      }

      // The last trial did not give the full column count, so the layout is redone at a remembered
      // height to match the result.
      if (count != state.getMaxBoxCount()) {

         // we did not find a good column height so far
         // either:
         if (lastFit > 0) {
            // 1) apply the last height that produced the full column count
            float fit = lastFit;
            request.limit = lastFit;
            applyLayout(request);
         } else if (bestCountHeight > 0 && bestCountHeight < Integer.MAX_VALUE) {
            // 2) apply best fit
            float best = bestCountHeight;
            context.setOverflowing(!bestCountOverflow);
            request.limit = bestCountHeight;
            applyLayout(request);
         } else {
            // 3) no usable height found, do not balance
            balanced = true;
            context.setOverflowing(false);
            context.setBalanced(false);
            return state.getMaxFragmentHeight();
         }

         context.countBoxes(firstBox);
      }
      context.setOverflowing(false);
      context.setBalanced(false);

      // The result is the tallest column after the final layout, not mid itself.
      return totalContentHeight();
   }

   private void applyLayout(MultiColumnFormatter.ColumnRequest request) {
      context.clearChain(request.box);
      context.layoutColumn(request, minHeight);
   }

   /**
    * The tallest required height among consecutive non-spanning boxes from firstBox. It is 0 if
    * firstBox is spanning.
    */
   private float totalContentHeight() {
      float total = 0;

      // take max height, as columns are not always
      // of equal height
      ColumnBox cur = firstBox;

      while (cur != null && !cur.isSpanning()) {
         total = Math.max(total, cur.getRequiredHeight());
         cur = (ColumnBox) cur.getNextSibling();
      }

      return total;
   }

   public ColumnBox getFirstBox() {
      return firstBox;
   }

   public float getMaxHeight() {
      return maxHeight;
   }

   public float getMinHeight() {
      return minHeight;
   }

   public boolean isBalanced() {
      return balanced;
   }

   public MultiColumnFormatter getContext() {
      return context;
   }
}
