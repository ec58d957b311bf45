package com.dallator.xml.core.view.css.boxes;

/**
 * A ColumnBalancer helps implement the calculations necessary to balance
 * contents across multiple columns, which have a fixed maximum height, but
 * often show substantial difference in sizes on different columns.
 * The successful application of algorithms requires adjusting the height of
 * the de-facto used column height.
 */
public class ColumnBalancer {
	
	public final static short BALANCE_AUTO = -32768;
	
	private MultiColumnFormatter formatter;
	private float balancedHeight = 0.0f;
	private float totalHeight;
	private float maxHeight;
	private float columnHeight;
	private boolean balanced = false;
	private AbstractColumnBalancer strategy = null;
	private ColumnBox columnBox;
	private float columnSpacing = 0.0f;
	
	public ColumnBalancer(MultiColumnFormatter formatter) {
		this.formatter = formatter;
	}

	/**
	 * BALANCE_AUTO and 570 select the debug strategy; every other mode runs the binary search. The
	 * result replaces balancedHeight on each call.
	 */
	public void balanceColumns(short enabledMode) {
		switch (enabledMode) {
			case BALANCE_AUTO:
			// mode 570 selects the debug strategy as well
			case 570: {
				balancedHeight = balanceWithDebug();
				break;
			}
			default: {
				balancedHeight = balanceStandard();
			}
		}
	}

    private float balanceWithDebug() {
    	// The strategy instance is reused while its type matches, so switching modes discards the
    	// previous strategy and its state.
    	if (strategy == null || !(strategy instanceof DebugColumnBalancer)) {
    		strategy = new DebugColumnBalancer(formatter);
    	}
		DebugColumnBalancer theStrategy = (DebugColumnBalancer)strategy;
		theStrategy.setColumnBox(columnBox);
		theStrategy.setSpacing(columnSpacing);
		// totalHeight becomes the strategy's target height and columnHeight its gap height;
		// maxHeight is stored but never passed to either strategy.
		theStrategy.setTargetHeight(totalHeight);
    	theStrategy.setGapHeight(columnHeight);
    	theStrategy.balance();
    	// Copied after the run because balance() clears the strategy's flag first, so this
    	// reflects only the latest run.
    	balanced = theStrategy.getBalanced();
		return theStrategy.getBalancedHeight();
	}

	private float balanceStandard() {
		if (strategy == null || !(strategy instanceof BinaryColumnBalancer) || strategy instanceof DebugColumnBalancer) {
			strategy = new BinaryColumnBalancer(formatter);
    	}
    	BinaryColumnBalancer theStrategy = (BinaryColumnBalancer)strategy;
    	theStrategy.setColumnBox(columnBox);
    	theStrategy.setSpacing(columnSpacing);
    	theStrategy.setTargetHeight(totalHeight);
    	theStrategy.setGapHeight(columnHeight);
    	theStrategy.balance();
    	balanced = theStrategy.getBalanced();
		return theStrategy.getBalancedHeight();
	}

	public void setColumnBox(ColumnBox columnBox) {
		this.columnBox = columnBox;
	}

	public ColumnBox getColumnBox() {
		return columnBox;
	}

	public void setColumnSpacing(float spacing) {
		columnSpacing = spacing;
	}

	public float getColumnSpacing() {
		return(columnSpacing);
	}

	public void setTotalHeight(float totalHeight) {
		this.totalHeight = totalHeight;
	}

	public float getBalancedHeight() {
		return balancedHeight;
	}

	public void setMaxHeight(float maxHeight) {
		this.maxHeight = maxHeight;
	}

	public void setColumnHeight(float columnHeight) {
		this.columnHeight = columnHeight;
	}

	public float getColumnHeight() {
		return columnHeight;
	}
	
	/**
	 * Returns the flag reported by the last strategy run. The standard
	 * strategy sets it when it had to fall back to the unbalanced
	 * column height.
	 */
	public boolean getBalanced() {
		return(balanced);
	}

}
