/*
 * Operations for adding a style's attributes to an AttributedString or clearing them, either over
 * the whole string or over the range from start to end.
 */
package com.dallator.xml.core.view.css.textstyle;

import java.text.AttributedString;

public interface TextStyle {
	
	public abstract void apply(AttributedString string);
	
	public abstract void remove(AttributedString string, int start, int end);
	
	public abstract void remove(AttributedString string);
	
	public abstract void apply(AttributedString string, int start, int end);
	
}
