package com.dallator.xml.core.view.css.annotate;

import java.text.AttributedString;

/**
 * Implemented by classes (or more likely instances of class) that have the
 * ability to decorate text.  This is an adaptable interface that allows 
 * any type of annotatior to be added to an attributed string. <p>
 * 
 *  */
public interface Annotator {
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

}
