/*
 * Rechecks a node's spelling when its computed -ro-spellcheck value changes, by listening for
 * CSSStyleChanged events on the spell checker's document. setEnabled adds or removes the listener.
 * handleEvent compares the event's before-style with the node's current computed style and calls
 * the inherited recheck when one style is missing or the property's CSS text differs.
 */
package com.dallator.edf.spellcheck;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.events.CSSStyleChangedEvent;

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class SpellCheckNoneStyleListener extends ReSpellCheckListener implements EventListener {

	public SpellCheckNoneStyleListener(){
		super();
	}


	//Registers or unregisters this listener on the document
	public void setEnabled(boolean enable) {
		// Without a spell checker or document this does nothing; under the DOM events standard,
		// adding the same listener again for the same type and capture flag has no effect.
		if (getSpellChecker() == null)
			return;

		PSVIDocumentImplExt doc = (PSVIDocumentImplExt)getDocument();
		if (doc == null)
			return;

		if (enable) {
			doc.addEventListener("CSSStyleChanged", this, false);

		}
		else{
			doc.removeEventListener("CSSStyleChanged", this, false);
		}
	}


	/**
	 * The exact-class test means subclasses of CSSStyleChangedEvent are not handled.
	 */
	public void handleEvent(Event event) {

		//rechecks the affected node when its -ro-spellcheck value changed
		if(event.getClass() == CSSStyleChangedEvent.class) {
			CSSStyleChangedEvent styleEvent = (CSSStyleChangedEvent) event;

			//nothing to do without a spell checker
			SpellChecker checker = getSpellChecker();
			if (checker == null)
				return;

			EventTarget target = styleEvent.getTarget();
			Node affectedNode = target != null && target instanceof Node ? (Node)target : null;
			if (affectedNode == null) return;

			ComputedCSSStyleDeclaration beforeStyle = styleEvent.getBeforeComputedStyle();
			// The after-style is computed now, so it reflects the node's style once the change has
			// applied.
			ComputedCSSStyleDeclaration afterStyle = checker.getEditorKit().getStyledDocument().getComputedStyle(affectedNode);

			if (beforeStyle == null && afterStyle == null)
				return;

			// A style appearing or disappearing counts as a change and triggers a recheck without
			// looking at the property.
			if (beforeStyle == null || afterStyle == null)
				recheck(affectedNode);
			else {
				if ((beforeStyle != null) && (afterStyle != null)) {
					CSSValueImpl beforeSpellCheckValue = getSpellCheckValue(beforeStyle);
					CSSValueImpl afterSpellCheckValue = getSpellCheckValue(afterStyle);

					if ((beforeSpellCheckValue != null) || (afterSpellCheckValue != null)) {
						if ((beforeSpellCheckValue == null) || (afterSpellCheckValue == null)) {
							recheck(affectedNode);
						}
						else {
							// Values are compared by CSS text, so identical text leaves the node
							// unchecked.
							if (!beforeSpellCheckValue.getCssText().equals(afterSpellCheckValue.getCssText())) {
								recheck(affectedNode);
							}
						}
					}
				}
			}

		}

	}


	private CSSValueImpl getSpellCheckValue(ComputedCSSStyleDeclaration spellCheckStyle) {
		return spellCheckStyle != null ? (CSSValueImpl)spellCheckStyle.getPropertyCSSValue("-ro-spellcheck") : null;
	}

}
