/*
 * Three writing modes, where only HORIZONTAL_TB is horizontal, so both vertical modes answer true
 * to isVertical.
 */
package com.dallator.xml.core.view.layout;

public enum WritingMode {

	HORIZONTAL_TB, VERTICAL_RL, VERTICAL_LR;
	
	public boolean isHorizontal() {
	    return this == HORIZONTAL_TB;
	}
	
	public boolean isVertical() {
	    return !isHorizontal();
	}
	
	public boolean isVerticalRl() {
	    return this == VERTICAL_RL;
	}
	
	public boolean isVerticalLr() {
	    return this == VERTICAL_LR;
	}
	
}
