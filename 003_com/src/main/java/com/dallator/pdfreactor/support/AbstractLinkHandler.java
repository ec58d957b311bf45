/*
 * Keeps an optional list of annotation callbacks; subclasses call notifyListeners after creating a
 * PDF annotation for a block box, and each registered callback receives the box and the
 * annotation.
 */
package com.dallator.pdfreactor.support;

import com.dallator.lowagie.text.pdf.PdfAnnotation;
import com.dallator.xml.core.view.css.BlockBox;

import java.util.LinkedList;

public abstract class AbstractLinkHandler {

  /**
   * Created by the first addListener call; while it is null, removeListener and notifyListeners
   * return at once.
   */
  private LinkedList<HyperlinkAnnotator.AnnotationCallback> listeners = null;

  public void addListener(HyperlinkAnnotator.AnnotationCallback listener) {
    if (listeners == null) {
      listeners = new LinkedList<HyperlinkAnnotator.AnnotationCallback>();
    }
    listeners.add(listener);
  }

  public void removeListener(HyperlinkAnnotator.AnnotationCallback listener) {
    if (listeners == null) {
      return;
    }
    listeners.remove(listener);
  }

  protected void notifyListeners(BlockBox box, PdfAnnotation annotation) {
    if (listeners == null) {
      return;
    }
    // Callbacks run in the order they were added, and a listener added twice is called twice.
    for (HyperlinkAnnotator.AnnotationCallback listener: listeners) {
      listener.annotationCreated(box, annotation);
    }
  }

}
