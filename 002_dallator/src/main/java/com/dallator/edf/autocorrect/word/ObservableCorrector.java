package com.dallator.edf.autocorrect.word;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.autocorrect.listener.ActivatableEventHandler;
import com.dallator.util.ObserverList;

import java.awt.Event;

/**
 * Dispatches events to every handler in the list.
 */
public abstract class ObservableCorrector
        extends CorrectorBase {

    private ObserverList listeners = new ObserverList();

    /**
     * Creates a new corrector instance for the given input kit.
     */
    public ObservableCorrector(XMLEditorKit kit) {
        super(kit);
    }

    /**
     * Returns a list of listeners for the correction events fired by this instance. This is a simple observer list
     * instance.
     *
     * @return observer list of event listeners
     */
    public ObserverList getListeners() {
        return listeners;
    }

    @Override
    boolean hasListeners() {
        return !getListeners().isEmpty();
    }

    public void addEventHandler(ActivatableEventHandler listener) {
        getListeners().add(listener);
    }

    public void removeEventHandler(ActivatableEventHandler listener) {
        getListeners().remove(listener);
    }

    void dispatchEvent(Event evt) {
        ObserverList listeners = getListeners();

        // The size is read once before the loop. A failing handler is printed and skipped.
        int size = listeners.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                try {
                    ActivatableEventHandler listener = (ActivatableEventHandler) listeners.get(i);

                    listener.processEvent(evt);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

}
