/*
 * Updates the anchor registry when an element's computed style changes. attach subscribes to
 * CSSStyleChanged on the document. Each event compares the running name from the event's before
 * style with the name from the element's current node style, then registers, drops or re-registers
 * the element accordingly. detach unsubscribes this same instance.
 */
package com.dallator.xml.core.view.css.anchors;

import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.model.dom.InlineStyleDeclaration;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.events.CSSStyleChangedEvent;
import com.dallator.xml.core.model.style.StyleResolver;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

class StyleChangeListener2 implements EventListener {
  private AnchorRegistry manager;

  public StyleChangeListener2(AnchorRegistry manager) {
    this.manager = manager;
  }

  public void attach() {
    PSVIDocumentImplExt document = manager.getOwner().getDocument();
    if (document != null) {
      document.addEventListener("CSSStyleChanged", this, false);
    }
  }

  public void detach() {
    PSVIDocumentImplExt document = manager.getOwner().getDocument();
    if (document != null) {
      document.removeEventListener("CSSStyleChanged", this, false);
    }
  }

  @Override
  public void handleEvent(Event event) {

    // Changes that InlineStyleDeclaration flags as not view-critical are ignored.
    if (InlineStyleDeclaration.isInNonViewCriticalChange(event)) {
      return;
    }

    // This is an exact class comparison, so subclasses of CSSStyleChangedEvent are not handled.
    if (event.getClass() == CSSStyleChangedEvent.class) {
      CSSStyleChangedEvent propertyEvent = (CSSStyleChangedEvent) event;

      EventTarget target = propertyEvent.getTarget();
      if (target != null && target instanceof Node) {
        if (NodeUtils.isElement((Node) target)) {
          Element element = (Element) target;

          RunningManager owner = manager.getOwner();
          StyleResolver cssStyledDocument = owner.getStyledDocument();

          ComputedCSSStyleDeclaration before = propertyEvent.getBeforeComputedStyle();
          // The after style is the element's current node style from the resolver, not a value
          // carried by the event.
          ComputedCSSStyleDeclaration after = cssStyledDocument.getNodeStyle(element);



          String before2 = null;
          String after2 = null;
          // A name is computed only from a style that exists, and a missing style counts as not
          // running.
          if (before != null) {
            if (after != null) {
              before2 = owner.getRunningName(before);
              after2 = owner.getRunningName(after);
            } else {
              before2 = owner.getRunningName(before);
            }
          } else if (after != null) {
            after2 = owner.getRunningName(after);
          }

          // addRunning forwards to manager.removeElement and removeRunning forwards to
          // manager.addElement, so in the branches below addRunning drops a name and removeRunning
          // registers one.
          if (before2 != null) {
            if (after2 != null) {
              if (before2.equals(after2)) {
//      same name, order change only
                updateRunning(element, before2);
              } else {
//      name changed: drop the old name, register the new one
                addRunning(element, before2);
                removeRunning(element, after2);
              }
            } else {
// no longer running: drop the old name
              addRunning(element, before2);
            }
          } else if (after2 != null) {
// newly running: register the new name
            removeRunning(element, after2);
          }

        }
      }

    }
  }

  private void removeRunning(Element element, String name) {
    manager.addElement(element, name);
  }

  private void addRunning(Element target, String runningName) {
    manager.removeElement(target, runningName);
  }



  /**
   * Drops the element under this name and then registers it again under the same name.
   */
  private void updateRunning(Element element, String name) {
    addRunning(element, name);
    removeRunning(element, name);
  }

}
