/*
 * Replaces the search of MultiLayoutBalancer with two fixed trial layouts, printing each step to
 * standard output, and returns the tallest column left by the last trial.
 */
package com.dallator.xml.core.view.css.multicolumn;

import com.dallator.xml.core.view.css.MultiColumnFormatter;

/**
 * Extends MultiLayoutBalancer to introduce debug code during the different balancemnt trials.
 */
public class DebugBalancer extends MultiLayoutBalancer {

    /** Creates a new DebugBalancer.
     * @param formatter
     */
    public DebugBalancer(MultiColumnFormatter formatter) {
        super(formatter);
    }

    /**
     * Runs only when doBalance found balancing needed; width, tallest height and consumed height
     * come from the metrics computed just before.
     */
    protected int balanceInternal(){
        System.out.println("==================================");
        System.out.println("Debug Balancing Results:");
        int maxAvailableWidth=super.getMaxAvailableWidth();
        int maxUsedHeight=super.getMaxUsedHeight();
        int consumedHeight=super.getConsumedHeight();

        // With maxUsedHeight 600 the steps pass 600 - 123 - 26 = 451 and then 455 as the balancing
        // modification.
        int[] displacements= new int[]{-26,-22} ;
        int baseMod=-123;
        runBalancingSteps(displacements, baseMod, maxAvailableWidth, consumedHeight, maxUsedHeight);


        // getHeights sizes its array by the view's current child count, so the column count of the
        // last trial decides the result.
        int[] colHeights=getHeights(getColCount());
        int balancedHeight=getMaxValue(colHeights);
        System.out.println("==================================");

        return (balancedHeight);
    }

    private void runBalancingSteps(int[] displacements, int baseMod, int maxAvailableWidth, int consumedHeight, int maxUsedHeight) {
        for (int i=0; i < displacements.length; i++) {
            int mod= baseMod + displacements[i];
            System.out.println("----------------------------------");
            System.out.println("Step " + i + ":");
            System.out.println("\tcolumn count: "+formatter.getView().getChildCount());
            System.out.println("\tbalancing mod: " + (maxUsedHeight + mod));

            formatter.setBalancingModification(maxUsedHeight + mod);
            layout(maxAvailableWidth, consumedHeight);
        }
    }



}
