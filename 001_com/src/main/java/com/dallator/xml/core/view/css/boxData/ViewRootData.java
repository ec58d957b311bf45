package com.dallator.xml.core.view.css.boxData;

/**
 * Holds an x and a y integer for a view root, both 0 until set, with no checks.
 */
public class ViewRootData {

	private int xValue;

	private int yValue;

	public void setXValue(int xValue) {
		this.xValue = xValue;
	}

	public int getXValue() {
		return xValue;
	}

	public void setYValue(int yValue) {
		this.yValue = yValue;
	}

	public int getYValue() {
		return yValue;
	}
	
}
