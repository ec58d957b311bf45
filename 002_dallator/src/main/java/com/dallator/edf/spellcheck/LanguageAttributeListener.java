/*
 * Keeps spell checking in step with language changes. While the task is active it listens for
 * DOMAttrModified on the document. Each change to a language attribute rechecks either the changed
 * element or a narrowed ticker range.
 */
package com.dallator.edf.spellcheck;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.MutationEvent;

/**
 * This AbstractSpellCheckTask listens to changes of language attributes.
 */
public class LanguageAttributeListener
  extends AbstractSpellCheckTask
  implements EventListener {

  /**
   * Adding and removing use the same event type, listener and capture flag, because removal only
   * matches an identical registration. A null document does nothing.
   */
  @Override
  public void onActiveChanged(boolean activeState) {
    PSVIDocumentImplExt doc = (PSVIDocumentImplExt)getDocument3();
    if (doc != null) {
      if (activeState) {
        doc.addEventListener("DOMAttrModified", this, false);
      }
      else {
        doc.removeEventListener("DOMAttrModified", this, false);
      }
    }
  }


  public void handleEvent(Event evt) {
    if (evt.getType().equals("DOMAttrModified")) {
      Element el = (Element) evt.getTarget();
      MutationEvent mutEvt = (MutationEvent) evt;

      // The related node of an attribute mutation is the changed Attr. Only attributes that the
      // CSS configuration treats as language attributes trigger a recheck.
      if (((PSVIDocumentImplExt)el.getOwnerDocument())
          .getCSSConfiguration()
          .isLanguageAttribute((Attr) mutEvt.getRelatedNode())) {
        // Recheck the area affected by the changed language attribute.
        CaretRange tickerRange = (CaretRange) getSpellChecker().getTicker().
          getRange(getPriority());
        CaretRange caretRange = new CaretRange(el);
        // Results 1 and 2 queue the whole element. Result 3 shrinks the ticker's range by one
        // point at each end. Any other result leaves the ticker alone.
        switch (DomDisplayUtils.compareRanges(tickerRange, caretRange)) {
          case 1:
          case 2: {
            updateTickerForNode(el);
            break;
          }
          case 3: {
            BoundaryPoint endPoint = tickerRange.getEndPoint();
            BoundaryPoint startPoint = tickerRange.getStartPoint();
            CaretRange newRange =
              new CaretRange(startPoint.getNextPoint(), endPoint.getPreviousPoint());
            updateTicker(newRange);
            break;
          }
          default:
            break;
        }
      }
    }
  }

}
