/*
 * Turns CSSStyleChanged events into add, remove or change calls on a subclass. computeValue maps a
 * computed style to a value, where null means none. It is applied to the style the event held from
 * before the change and to the element's current style from the StyleResolver. register and
 * unregister add and remove the one listener on the view's DomLayoutUpdater.
 */
package com.dallator.xml.core.view.css.listeners;

import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.xml.core.model.dom.InlineStyleDeclaration;
import com.dallator.xml.core.model.dom.events.CSSStyleChangedEvent;
import com.dallator.xml.core.model.style.StyleResolver;
import com.dallator.xml.core.view.css.invalidation.DomLayoutUpdater;

import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public abstract class StyleChangeListener2<S, T> implements EventListener {

    protected StyleListenerRegistry<S, T> owner;

    public StyleChangeListener2(StyleListenerRegistry<S, T> owner) {
        this.owner = owner;
    }

    public void register() {
        DomLayoutUpdater manager = owner.getView().getViewRoot().getDOMViewTreeManager();
        manager.addListener("CSSStyleChanged", this);
    }

    public void unregister() {
        DomLayoutUpdater manager = owner.getView().getViewRoot().getDOMViewTreeManager();
        manager.removeListener("CSSStyleChanged", this);
    }

    @Override
    public void handleEvent(Event evt) {
        // Changes flagged as not view-critical are dropped before any style is read.
        if (InlineStyleDeclaration.isInNonViewCriticalChange(evt)) {
            return;
        }
        // The exact class is compared, so subclasses of CSSStyleChangedEvent are ignored.
        if (evt.getClass() == CSSStyleChangedEvent.class) {
            CSSStyleChangedEvent elementEvent = (CSSStyleChangedEvent) evt;
            final EventTarget target = elementEvent.getTarget();
            if (target instanceof Element) {
                Element element = (Element) target;
                final StyleResolver cssStyledDocument = owner.getView().getViewRoot().getCSSStyledDocument();
                ComputedCSSStyleDeclaration beforeStyle = elementEvent.getBeforeComputedStyle();
                // The after style is read from the resolver when the event is handled, not taken
                // from the event itself.
                ComputedCSSStyleDeclaration afterStyle = cssStyledDocument.getNodeStyle(element);
                S beforeValue = null;
                S afterValue = null;
                // computeValue is only called with a non-null style.
                if (beforeStyle != null) {
                    if (afterStyle != null) {
                        beforeValue = computeValue(beforeStyle);
                        afterValue = computeValue(afterStyle);
                    } else {
                        beforeValue = computeValue(beforeStyle);
                    }
                } else {
                    if (afterStyle != null) {
                        afterValue = computeValue(afterStyle);
                    }
                }
                // Both values equal calls changeStyle; different values call removeStyle and then
                // addStyle; only a before value calls removeStyle; only an after value calls
                // addStyle; neither does nothing. For example, a value going from A to B removes A
                // before adding B.
                if (beforeValue != null) {
                    if (afterValue != null) {
                        if (beforeValue.equals(afterValue)) {
                            changeStyle(beforeValue, element);
                        } else {
                            removeStyle(beforeValue, element);
                            addStyle(afterValue, element);
                        }
                    } else {
                        removeStyle(beforeValue, element);
                    }
                } else {
                    if (afterValue != null) {
                        addStyle(afterValue, element);
                    }
                }
            }
        }
    }

    protected abstract void addStyle(S style, Element element);

    protected abstract void removeStyle(S style, Element element);

    protected abstract void changeStyle(S style, Element element);

    /**
     * May return null, meaning the style gives the element no value, which leads to the add-only
     * or remove-only cases.
     */
    protected abstract S computeValue(ComputedCSSStyleDeclaration style);
}
