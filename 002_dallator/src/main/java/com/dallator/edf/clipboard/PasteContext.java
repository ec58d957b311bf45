/*
 * Bundles the state of one paste: the handler kit, the chosen flavor, the raw data, the parsed DOM
 * document, a lazily built computed style view and caret ranges. Replacing the document or calling
 * reset tears things down in a fixed order: the ranges are detached, the view is unhooked from the
 * document, and then the old document is disposed.
 */
package com.dallator.edf.clipboard;

import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.style.ComputedStyleView;

import java.awt.datatransfer.DataFlavor;

import org.w3c.dom.Document;
import org.w3c.dom.ranges.Range;

public class PasteContext {

  private FlavorHandler kit;

  private DataFlavor flavor;

  private Object data;

  private Document document;
  private ComputedStyleView view;
  private CaretRange[] ranges;

  public PasteContext() {
  }

  public PasteContext(FlavorHandler kit) {
    this.kit = kit;
  }

  public void setKit(FlavorHandler kit) {
    this.kit = kit;
  }

  public FlavorHandler getKit() {
    return kit;
  }

  public void setFlavor(DataFlavor flavor) {
    this.flavor = flavor;
  }

  public DataFlavor getFlavor() {
    return flavor;
  }

  public void setData(Object data) {
    this.data = data;
  }

  public Object getData() {
    return data;
  }

  /**
   * The check is by identity, so passing the current document again keeps its ranges and view. Any
   * other value, null included, first releases everything tied to the old document.
   */
  public void setDocument(Document document) {
    if (document != this.document) {
      detachRanges();
      releaseView();
      releaseDocument();
      this.document = document;
    }
  }

  private final void releaseDocument() {
    if (document != null) {
      DomUtil.disposeDocument(document);
      document = null;
    }
  }

  public Document getDocument() {
    return document;
  }

  /**
   * The view is created on the first call, and only when the document is a PSVIDocumentImplExt; it
   * is then registered as that document's default view. For any other document, or none, this
   * returns null.
   */
  public ComputedStyleView getView() {
    if (view == null && document instanceof PSVIDocumentImplExt) {
      PSVIDocumentImplExt psviDocument = (PSVIDocumentImplExt) document;
      view = new ComputedStyleView(psviDocument);
      psviDocument.setDefaultView(view);
    }
    return view;
  }

  /**
   * This must run before releaseDocument, because clearing the default view needs the document
   * still to be set.
   */
  final void releaseView() {
    if (view != null) {
      if (document instanceof PSVIDocumentImplExt) {
        ((PSVIDocumentImplExt) document).setDefaultView(null);
      }
      view.reset();
      view = null;
    }
  }

  public void setRanges(CaretRange[] ranges) {
    this.ranges = ranges;
  }

  /**
   * Entries are detached and set to null, but the array itself stays, so a caller still holding it
   * sees null slots afterwards.
   */
  private final void detachRanges() {
    if (ranges != null) {
      int length = ranges.length;
      for (int i = 0; i < length; i++) {
        Range range = ranges[i];
        if (range != null) {
          range.detach();
          ranges[i] = null;
        }
      }
    }
  }

  public CaretRange[] getRanges() {
    return ranges;
  }

  public void reset() {
    kit = null;
    flavor = null;
    data = null;
    detachRanges();
    releaseView();
    releaseDocument();
  }
}
