package com.dallator.xml.core.view.css.event;

import com.dallator.xml.core.view.css.ViewRoot;

import org.w3c.dom.Document;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.UIEvent;

/**
 * Listens for document style events that should be processed by the view tree
 * that owns this listener.
 * 
 */
public class DocumentStyleListener implements EventListener {
  
  /** View root. */
  private ViewRoot viewRoot;
  /** Document this listener is registered on. */
  private Document document;
  
  /**
   * Constructor.
   * 
   * @param vr     View root.
   */
  public DocumentStyleListener(ViewRoot vr) {
    this.viewRoot = vr;
    // The view root's node must be a Document; any other node fails this cast.
    this.document = (Document) vr.getNode();
    
    ((EventTarget) this.document).addEventListener("CSSStyleChanged", this, false);
  }
  
  /**
   * Detaches the listener.
   */
  public void detach() {
    ((EventTarget) this.document).removeEventListener("CSSStyleChanged", this, false);
  }
  
  /* (non-Javadoc)
   * @see org.w3c.dom.events.EventListener#handleEvent(org.w3c.dom.events.Event)
   */
  @Override
  public void handleEvent(Event evt) {
    try {
      // The pending event is skipped exactly once and then cleared, so a later event is never
      // matched by identity.
      if (this.viewRoot.getDOMViewTreeManager().pendingEvent == evt) {
        this.viewRoot.getDOMViewTreeManager().pendingEvent = null;
      }
      else if ((evt.getTarget() == this.document)
          	  && (((UIEvent) evt).getView() == this.viewRoot.getCSSStyledDocument())) {
        this.viewRoot.rebuildViewTree();
      }
    }
    catch (Exception e) {
      this.viewRoot.logException(e);
    }
  }
}
