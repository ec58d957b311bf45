package com.dallator.xml.core.view.css.multicolumn;

import com.dallator.xml.core.view.css.ColumnBox;
import com.dallator.xml.core.view.css.MultiColumnFormatter;

/**
 * Base for column balancers. Subclasses set balancedHeight in doBalance and may flag the run as
 * aborted.
 */
abstract class AbstractBalancer {

    protected MultiColumnFormatter formatter;

    protected int balancedHeight;

    private boolean balancingAborted = false;

    /**
     * Creates a new AbstractBalancer.
     *
     * @param formatter the formatter requesting to balance the columns
     */
    public AbstractBalancer(MultiColumnFormatter formatter) {
        super();
        this.formatter = formatter;
    }

    /**
     * Resets the aborted state and balances the columns of the formatters view.
     */
    public final void balance() {
        // Clears the flag left by an earlier run before the new attempt.
        setBalancingAborted(false);
        doBalance();
    }

    /**
     * Performs the balancing and stores the result in balancedHeight.
     */
    protected abstract void doBalance();

    /**
     * @return the maximum height of all balanced columns
     */
    public int getBalancedHeight() {
        // Keeps the value of the previous run if doBalance left it unchanged.
        return balancedHeight;
    }

    /** Sets this balancing aborted settings.
     * @param balancingAborted the new balancing aborted settings
     */
    public void setBalancingAborted(boolean balancingAborted) {
        this.balancingAborted = balancingAborted;
    }

    /** Returns true, if balancing not succeded.
     * @return true, if balancing not succeded
     */
    public boolean isBalancingAborted() {
        return balancingAborted;
    }

    /**
     * Delivers new layout for all column boxes.
     *
     * @param maxAvailableWidth the max available width
     * @param consumedHeight the consumed height
     */
    protected void layout(int maxAvailableWidth, int consumedHeight) {
        // Marks every column subtree with layout state 1 so layoutColumns lays them out again.
        for (ColumnBox currentBox = (ColumnBox) formatter.getView().getFirstChild(); currentBox != null; currentBox = (ColumnBox) currentBox.getNextSibling()) {
            currentBox.setLayoutStateInSubtree((short) 1);
        }
        formatter.layoutColumns(maxAvailableWidth, consumedHeight, true);
    }

}
