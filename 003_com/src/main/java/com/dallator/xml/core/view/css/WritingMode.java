package com.dallator.xml.core.view.css;

/**
 * Values of the CSS {@code writing-mode} property.
 */
public enum WritingMode {
	/**
	 * Horizontal lines, stacked top to bottom.
	 */
	HORIZONTAL_TB,
	/**
	 * Vertical lines, stacked right to left.
	 */
	VERTICAL_RL,
	/**
	 * Vertical lines, stacked left to right.
	 */
	VERTICAL_LR;

	/**
	 * @return true if this is {@link #HORIZONTAL_TB}
	 */
	public boolean isHorizontalTb () {
		return this == HORIZONTAL_TB;
	}

	/**
	 * @return true if this is {@link #VERTICAL_RL}
	 */
	public boolean isVerticalRl () {
		return this == VERTICAL_RL;
	}

	/**
	 * @return true if this is {@link #VERTICAL_LR}
	 */
	public boolean isVerticalLr () {
		return this == VERTICAL_LR;
	}
}
