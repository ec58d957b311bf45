package com.dallator.pdfreactor.conversion;

import com.dallator.lowagie.text.pdf.PdfAnnotation;
import com.dallator.xml.core.view.layout.LayoutBox;

import java.util.LinkedList;

/**
 * Adds support to add/remove listeners ({@link HyperlinkAnnotator.AnnotationListener}).
 *
 */
public abstract class AnnotationNotifier {

	/**
	 * The list is created on the first add, so a notifier without listeners holds no list. Every
	 * access therefore checks for null.
	 */
	private LinkedList<HyperlinkAnnotator.AnnotationListener> listeners = null;

	/**
	 * Add an annotation listener
	 *
	 * @param listener [HyperlinkAnnotator.AnnotationListener] The listener to add
	 */
	public void addListener(HyperlinkAnnotator.AnnotationListener listener) {
		if (listeners == null) {
			listeners = new LinkedList<>();
		}

		listeners.add(listener);
	}

	/**
	 * Remove an annotation listener
	 *
	 * @param listener [HyperlinkAnnotator.AnnotationListener] The listener to remove
	 */
	public void removeListener(HyperlinkAnnotator.AnnotationListener listener) {
		if (listeners == null) {
			return;
		}

		// Only the first equal entry is removed, so a listener added twice stays registered once.
		listeners.remove(listener);
	}

	/**
	 * Notify all registered listeners
	 *
	 * @param annotationBox	[LayoutBox] The box representing the element with the annotation
	 * @param annotation	[PdfAnnotation] The annotation
	 */
	protected void notifyListeners(LayoutBox annotationBox, PdfAnnotation annotation) {
		if (listeners == null) {
			return;
		}

		// Listeners are called in registration order. Adding or removing a listener inside a
		// callback makes this iteration throw ConcurrentModificationException.
		for (HyperlinkAnnotator.AnnotationListener listener : listeners) {
			listener.onAnnotationAdded(annotationBox, annotation);
		}
	}

}
