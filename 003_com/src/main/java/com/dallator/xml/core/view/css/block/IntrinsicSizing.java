package com.dallator.xml.core.view.css.block;

/**
 * Selects how a box is measured: at its narrowest or widest intrinsic inline size, or at its
 * current laid-out size.
 */
public enum IntrinsicSizing {

	/**
	 * Measures a box minimum inline width.
	 */
	MIN_CONTENT, 

	/**
	 * Measures a box maximum inline width.
	 */
	MAX_CONTENT,

	/**
	 * Measures a box with respect to the current layouted size.
	 */
	LAYOUT;

	public boolean isMinContent() {
		return this == MIN_CONTENT;
	}

	public boolean isMaxContent() {
		return this == MAX_CONTENT;
	}

	public boolean isLayout() {
		return this == LAYOUT;
	}

}
