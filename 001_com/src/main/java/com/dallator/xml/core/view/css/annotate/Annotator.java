package com.dallator.xml.core.view.css.annotate;

import com.dallator.xml.core.view.css.textstyle.TextStyle;

import java.text.AttributedString;

/**
 * Implemented by classes (or more likely instances of class) that have the
 * ability to decorate text.  This is an adaptable interface that allows 
 * any type of annotatior to be added to an attributed string. <p>
 * 
 * An annotator is a text style of the view under the editor's names: apply and remove are
 * annotate and unannotate.
 *  */
public interface Annotator extends TextStyle {
	/**
	 * Annotates the entire region of this AttributedString with the 
	 * attributes of this annotator.
	 * 
	 * @param target
	 */
	public void annotate(AttributedString target);
	/**
	 * Annotates the region between start to end (exclusive) with the 
	 * attributes of this annotator.
	 * 
	 * @param target
	 * @param start
	 * @param end
	 */
	public void annotate(AttributedString target, int start, int end);

	/**
	 * Unannotates the entire region of this AttributedString with the 
	 * attributes of this annotator.
	 * 
	 * @param target
	 */
	public void unannotate(AttributedString target);
	/**
	 * Unannotates the region between start to end (exclusive) with the 
	 * attributes of this annotator.
	 * 
	 * @param target
	 * @param start
	 * @param end
	 */
	public void unannotate(AttributedString target, int start, int end);

	default void apply(AttributedString string) {
		annotate(string);
	}

	default void apply(AttributedString string, int start, int end) {
		annotate(string, start, end);
	}

	default void remove(AttributedString string) {
		unannotate(string);
	}

	default void remove(AttributedString string, int start, int end) {
		unannotate(string, start, end);
	}

}
