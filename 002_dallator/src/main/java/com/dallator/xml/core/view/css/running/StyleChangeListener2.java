/*
 * Keeps the running element manager in step with style changes. On each CSSStyleChanged event for
 * an element, it compares the running name of the event's previous style with that of the
 * element's current computed style. It then removes or adds the element under those names.
 * register and unregister attach and detach the listener on the document in the bubbling phase,
 * and do nothing when there is no document.
 */
package com.dallator.xml.core.view.css.running;

import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.events.CSSStyleChangedEvent;
import com.dallator.xml.core.model.style.ComputedStyleView;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

class StyleChangeListener2 implements EventListener {
	private RunningElementManager owner;

	public StyleChangeListener2(RunningElementManager owner) {
		this.owner = owner;
	}

	public void register() {
		PSVIDocumentImplExt doc = owner.getContext().getDocument();
		if (doc != null) {
			doc.addEventListener("CSSStyleChanged", this, false);
		}
	}

	public void unregister() {
		PSVIDocumentImplExt doc = owner.getContext().getDocument();
		if (doc != null) {
			doc.removeEventListener("CSSStyleChanged", this, false);
		}
	}

	@Override
	public void handleEvent(Event evt) {
		// Only the exact event class is handled; subclasses are ignored.
		if (evt.getClass() == CSSStyleChangedEvent.class) {
			CSSStyleChangedEvent event = (CSSStyleChangedEvent) evt;
			EventTarget eventTarget = event.getTarget();
			if (eventTarget != null && eventTarget instanceof Node) {
				if (DomUtil.isElement((Node) eventTarget)) {
					Element element = (Element) eventTarget;
					RunningElementResolver resolver = owner.getContext();
					ComputedStyleView vw = resolver.getStyledDocument();
					ComputedCSSStyleDeclaration before = event.getBeforeStyle();
					ComputedCSSStyleDeclaration after = vw.getComputedStyle((Node) element);
					String name0 = null;
					String name1 = null;
					if (before != null) {
						if (after != null) {
							name0 = resolver.getRunningNameFromStyle(before);
							name1 = resolver.getRunningNameFromStyle(after);
						} else {
							name0 = resolver.getRunningNameFromStyle(before);
						}
					} else {
						if (after != null) {
							name1 = resolver.getRunningNameFromStyle(after);
						}
					}
					// Example: header before and none after removes the element under header; none
					// then footer adds it under footer; header both times removes it and adds it
					// again.
					if (name0 != null) {
						if (name1 != null) {
							if (name0.equals(name1)) {
								replaceStyle(element, name0);
							} else {
								removeOldStyle(element, name0);
								applyNewStyle(element, name1);
							}
						} else {
							removeOldStyle(element, name0);
						}
					} else if (name1 != null) {
						applyNewStyle(element, name1);
					}
				}
			}
		}
	}

	private void applyNewStyle(Element element, String name) {
		owner.addElement(element, name);
	}

	private void removeOldStyle(Element element, String name) {
		owner.removeElement(element, name);
	}

	/**
	 * Removal comes first so the add registers the element anew under the same name.
	 */
	private void replaceStyle(Element element, String name) {
		removeOldStyle(element, name);
		applyNewStyle(element, name);
	}
}
