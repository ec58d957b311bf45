package com.dallator.xml.core.view.css.columns;

import com.dallator.xml.core.view.css.ColumnBox;
import com.dallator.xml.core.view.css.floating.MultiColumnFormatter;

/**
 * Base class for column balancing algorithms
 */
abstract class AbstractBalancer {
    protected MultiColumnFormatter layout;
    /** Balanced column height */
    protected int result;
    /** Algorithm has found an ideal value */
    private boolean done = false;
    /** Multicolumn container to calculate the column height for */
    protected ColumnBox container;
    /** Style mode to use for balancing */
    protected int balanceMode;

    public AbstractBalancer(MultiColumnFormatter layout) {
        this.layout = layout;
    }


    /** The actual execution of the balancing algorithm */
    public final void run() {
        // The done flag is cleared before each run, so only doBalance can set it again.
        done = false;
        doBalance();
    }

    /**
     * Runs the balancing algorithm and stores its result
     */
    abstract protected void doBalance();

    /**
     * The balanced column height
     */
    public int getResult() {
        return result;
    }

    /** A value has been calculated */
    public void setDone(boolean done) {
        this.done = done;
    }

    /**
     * A value has been calculated
     * use getResult to fetch it
     */
    public boolean isDone() {
        return done;
    }


    /**
     * Defines multi column container that height is calculated for
     */
    public void setContainer(ColumnBox container) {
        this.container = container;
    }

    /**
     * Fetches multi column container
     */
    public ColumnBox getContainer() {
        return container;
    }

    /** Style mode to use */
    public void setBalanceMode(int mode) {
        this.balanceMode = mode;
    }

    /** Fetches style mode to use when balancing **/
    public int getBalanceMode() {
        return balanceMode;
    }

    /** Run multicolumn algorithm for positioning the column boxes */
    protected void applyColumns(int lineCount, int spacing) {
        // The layout state is set to 1 before measuring the column content.
        layout.applyLayoutState(container, (short) 1);

        layout.measureColumnContent(container, balanceMode, lineCount, spacing, false);
       
    }
}
