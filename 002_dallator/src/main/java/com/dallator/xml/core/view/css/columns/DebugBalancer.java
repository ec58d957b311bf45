/*
 * Runs a fixed diagnostic pass in place of the binary search of SearchBalancer. For each of two
 * hard-coded trial heights, it prints the column count and the height, sets the layout's column
 * offset to that height and reruns the column layout. It then returns the largest content height
 * among the columns left by the last trial.
 */
package com.dallator.xml.core.view.css.columns;

import com.dallator.xml.core.view.css.floating.MultiColumnFormatter;

/**
 * Used by the ColumnBalancer in the "debug" mode<br>
 * ------------------------------------------------<br>
 * Applies a fixed series of offsets to maxHeight
 * and prints the results of each step.<br>
 * -------------------------------------------------<br>
 */
public class DebugBalancer extends SearchBalancer {
    public DebugBalancer(MultiColumnFormatter layout) {
        super(layout);
    }
 
    @Override
    protected int searchBalance() {
        // Each trial adds ITEST0 to one entry, giving offsets -193 and -192, so a maxHeight of 500
        // tries 307, then 308.
        int[] ITESTS = {-70, -69};
        int ITEST0 = -123;

        System.out.println("==================================");
        System.out.println("Debug Balancing Results:");

        int lineCount = getLineCount();
        int maxHeight = getMaxHeight();

        int spacing = getSpacing();
        logSteps(ITESTS, ITEST0, lineCount, spacing, maxHeight);

        // Columns are recounted after the last trial, because that layout can change their number
        // and the height array must match it.
        int columns = layout.countMatchingSiblings(container);
        int[] columnHeights = collectColumnHeights(columns);
        int updatedMaxHeight = maxValue(columnHeights);
        System.out.println("==================================");
        return updatedMaxHeight;
    }

    private void logSteps(int[] steps, int base, int lineCount, int spacing, int maxHeight) {
        for (int i = 0; i < steps.length; i++) {
            int offset = steps[i] + base;
            System.out.println("----------------------------------");
            System.out.println("Step " +  i + ":");
            int columns  = layout.countMatchingSiblings(container);
            System.out.println("\tcolumn count: " + columns);
            System.out.println("\tbalancing mod: " + (maxHeight + offset));
            layout.setColumnOffset(maxHeight + offset);

             applyColumns(lineCount, spacing);
        }
    }

}
