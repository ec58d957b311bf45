package com.dallator.xml.core.view.css.columns;

import com.dallator.xml.core.view.css.ColumnBox;
import com.dallator.xml.core.view.css.floating.MultiColumnFormatter;

/**
 * Balances column boxes
 */
public class ColumnBalancer {

    /** Balancing style that selects the debug balancer */
    public static final short UNSET = -0x8000;

    /** Column layout state */
    private MultiColumnFormatter layout;

    /** Balanced column height found by the last balancing run */
    private int balanceResult = 0;

    /** Current balancing state */
    private boolean balanced = false;

    /** Algorithm to execute to do the actual balancing */
    private AbstractBalancer balancer = null;

    /** Multicolumn container to estimate height for */
    private ColumnBox container;

    /** Style mode to use during balancing */
    private int balanceMode = 0;

    /** Number of total columns to balance */
    private int columnCount;

    /** Height of a single page */
    private int pageHeight;

    /** Space between columns */
    private int columnGap;
    
	public ColumnBalancer(MultiColumnFormatter layout) {
		this.layout = layout;
	}

	public void balance(short style) {
		// Style 446 and UNSET both select the debug balancer; every other value runs the binary
		// search.
		switch (style) {
			case 446:
			case UNSET:
                balanceResult = balanceDebug();
				break;
			default:
                balanceResult = balanceStandard();
				break;
		}
	}

	private int balanceStandard() {
		// The balancer instance is reused across runs while it has the matching kind, so switching
		// style replaces it and discards its state.
		if (balancer == null || !(balancer instanceof SearchBalancer)) {
			balancer = new SearchBalancer(layout);
		}
        SearchBalancer standard = (SearchBalancer) balancer;
        standard.setContainer(container);
        standard.setBalanceMode(balanceMode);
        standard.setLineCount(columnCount);
        // The page height is passed as the balancer's spacing; the column gap is never forwarded
        // to the balancer.
        standard.setSpacing(pageHeight);
        standard.run();
		// Copied after the run so isBalanced reflects only the most recent call to balance.
		balanced = standard.isDone();
		return standard.getResult();
	}

	private int balanceDebug() {
		if (balancer == null || !(balancer instanceof DebugBalancer)) {
			balancer = new DebugBalancer(layout);
		}
        DebugBalancer debug = (DebugBalancer) balancer;
        debug.setContainer(container);
        debug.setBalanceMode(balanceMode);
        debug.setLineCount(columnCount);
        debug.setSpacing(pageHeight);
        debug.run();
		balanced = debug.isDone();
		return debug.getResult();
	}

    /**
     * Defines multicolumn container to calculate height for
     */
    public void setContainer(ColumnBox container) {
        this.container = container;
    }

    /** Retrieve the container **/
    public ColumnBox getContainer() {
        return container;
    }

    /** Width of gap between columns */
    public void setColumnGap(int lineGap) {
        this.columnGap = lineGap;
    }

    /**
     * Determines which style values to use for layout
     */
    public void setBalanceMode(int mode) {
        this.balanceMode = mode;
    }

    /** Return current layout mode **/
    public int getBalanceMode() {
        return balanceMode;
    }

    /** Set height for a single page */
	public void setPageHeight(int mostRecentPageHeight) {
		pageHeight = mostRecentPageHeight;
	}

    /** Return height for a single page **/
    public int getPageHeight() {
        return pageHeight;
    }

    /** Defines the intended number of columns to be laid out */
    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    /** True if the balancer marked its result as done */
    public boolean isBalanced() {
        return balanced;
    }

    /** The balanced column height found by the last balancing run */
    public int getBalancedCount() {
        return balanceResult;
    }
}
