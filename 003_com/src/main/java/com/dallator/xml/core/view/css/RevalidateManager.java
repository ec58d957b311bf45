/*
 * Keeps an optional list of ViewChangeListener objects and passes each change notification to
 * every one of them through a shared stateless callback. The list is created on the first non-null
 * add, so until then notifyListeners does nothing and hasListeners returns false.
 */
package com.dallator.xml.core.view.css;

import com.dallator.util.ListenerList;

public class RevalidateManager {

    static final NotifyCallback CALLBACK = new NotifyCallback();
    private ListenerList listeners;

    public void addListener(ViewChangeListener listener) {
        if (listener != null) {
            if (listeners == null)
                listeners = new ListenerList<ViewChangeListener>();
            listeners.add(listener);
        }
    }

    public void removeListener(ViewChangeListener listener) {
        if (listeners != null)
            listeners.remove(listener);
    }

    public boolean hasListeners() {
        return listeners != null && listeners.hasContent();
    }

    public void notifyListeners(FlagHolder flagHolder) {
        if (listeners != null) {
            listeners.fireEvent(flagHolder, CALLBACK);
        }
    }

    static final class NotifyCallback implements ListenerList.Notifier {

        @Override
        public void handleEvent(Object listener, Object param) {
            ((ViewChangeListener) listener).notifyChanged((FlagHolder) param);
        }
    }
}
