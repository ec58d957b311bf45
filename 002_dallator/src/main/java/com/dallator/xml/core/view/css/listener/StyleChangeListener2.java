/*
 * Listens on the document for CSSStyleChanged events and turns each element's style transition
 * into added, removed or unchanged callbacks on a value S extracted by the subclass. The before
 * style comes from the event and the after style from the view's computed style for the element;
 * each side that exists is reduced with extractStyle and the two results are compared with equals.
 * attach and detach both go through owner.getDocument(), so they reach the same document only
 * while the owner's view is unchanged.
 */
package com.dallator.xml.core.view.css.listener;

import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.model.style.ComputedStyleView;
import com.dallator.xml.core.model.dom.events.CSSStyleChangedEvent;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public abstract class StyleChangeListener2<S, T> implements EventListener {

  protected CssIndexCache<S, T> owner;

  public StyleChangeListener2(CssIndexCache<S, T> owner) {
    this.owner = owner;
  }

  public void attach() {
    owner.getDocument().addEventListener("CSSStyleChanged", this, false);
  }

  public void detach() {
    owner.getDocument().removeEventListener("CSSStyleChanged", this, false);
  }

  public void handleEvent(Event event) {
    // Exact class match: subclasses of CSSStyleChangedEvent are ignored.
    if (event.getClass() == CSSStyleChangedEvent.class) {
      CSSStyleChangedEvent styleEvent = (CSSStyleChangedEvent)event;
      EventTarget eventTarget = styleEvent.getTarget();
      if (eventTarget != null && eventTarget instanceof Node) {
        Node node = (Node)eventTarget;
        if (DomUtil.isElement(node)) {
          Element element = (Element)node;
          ComputedStyleView doc =
              owner.getContext().getView().getCSSStyledDocument();
          ComputedCSSStyleDeclaration beforeStyle =
              styleEvent.getBeforeStyle();
          ComputedCSSStyleDeclaration afterStyle = doc.getComputedStyle((Node)element);
          S sBefore = null;
          S sAfter = null;
          // extractStyle may return null, which is treated the same as a missing style.
          if (beforeStyle != null) {
            if (afterStyle != null) {
              sBefore = extractStyle(beforeStyle);
              sAfter = extractStyle(afterStyle);
            }
            else {
              sBefore = extractStyle(beforeStyle);
            }
          }
          else if (afterStyle != null) {
            sAfter = extractStyle(afterStyle);
          }
          // Equal values give onStyleUnchanged; different values give onStyleRemoved then
          // onStyleAdded, e.g. before "a", after "b" calls onStyleRemoved("a") then
          // onStyleAdded("b"). Only a before value gives a removal, only an after value an
          // addition, and neither gives no callback.
          if (sBefore != null) {
            if (sAfter != null) {
              if (sBefore.equals(sAfter)) {
                onStyleUnchanged(sBefore, element);
              }
              else {
                onStyleRemoved(sBefore, element);
                onStyleAdded(sAfter, element);
              }
            }
            else {
              onStyleRemoved(sBefore, element);
            }
          }
          else if (sAfter != null) {
            onStyleAdded(sAfter, element);
          }
        }
      }
    }
  }

  protected abstract void onStyleAdded(S style, Element element);

  protected abstract void onStyleRemoved(S style, Element element);

  protected abstract void onStyleUnchanged(S style, Element element);

  protected abstract S extractStyle(ComputedCSSStyleDeclaration style);

}
