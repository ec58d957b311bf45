package com.dallator.pdfreactor.render;

import com.dallator.lowagie.text.pdf.PdfAnnotation;
import com.dallator.pdfreactor.render.PdfConverter.AnnotationListener;
import com.dallator.xml.core.view.css.BoxView;

import java.util.LinkedList;

/**
 * Keeps annotation listeners, creating the list on first registration. Listeners are called in
 * order of registration, and adding the same one twice makes it called twice.
 */
public abstract class AnnotationEventSource {

    /**
     * The registered listeners
     */
    private LinkedList<AnnotationListener> annotationListeners = null;

    /**
     * Registers the specified annotation listener.
     * 
     * @param listener listener, not <code>null</code>
     */
    public void addAnnotationListener(AnnotationListener listener) {
        if (annotationListeners == null) {
            annotationListeners = new LinkedList<AnnotationListener>();
        }

        annotationListeners.add(listener);
    }

    /**
     * Un-registers the specified annotation listener.
     * 
     * @param listener listener, not <code>null</code>
     */
    public void removeAnnotationListener(AnnotationListener listener) {
        if (annotationListeners == null) {
            return;
        }

        annotationListeners.remove(listener);
    }

    /**
     * Notifies all registered annotation listeners that the specified annotation has been added.
     * 
     * @param box source box, not <code>null</code>
     * @param annotation annotation added, not <code>null</code>
     */
    protected void notifyAnnotation(BoxView box, PdfAnnotation annotation) {
        if (annotationListeners == null) {
            return;
        }

        // A listener that adds or removes listeners during notification makes this iteration throw
        // ConcurrentModificationException.
        for (AnnotationListener listener: this.annotationListeners) {
            listener.onAnnotationAdded(box, annotation);
        }
    }

}
