/*
 * Forwards added and removed events for a block box to registered NodeListener objects. Each fire
 * method goes through a shared stateless notifier that calls onAdded or onRemoved.
 */
package com.dallator.xml.core.view.css.events;

import com.dallator.util.ListenerList;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;

public class NodeChangeNotifier {
    private final ViewRoot owner;
    /**
     * Created on the first addListener and set back to null when the last listener is removed, so
     * null means no listeners and the fire methods skip the call.
     */
    private ListenerList listeners;
    /**
     * Stateless notifiers shared by all instances; each one casts the target and calls the
     * matching callback.
     */
    private static final AddNotifier addedNotifier = new AddNotifier();
    private static final RemoveNotifier removedNotifier = new RemoveNotifier();

    static final class AddNotifier implements ListenerList.Notifier
    {
        @Override
        public void handleEvent(final Object target, final Object argument)
        {
            ((NodeListener)target).onAdded((BlockBox)argument);
        }
    }

    static final class RemoveNotifier implements ListenerList.Notifier
    {
        @Override
        public void handleEvent(final Object target, final Object argument)
        {
            ((NodeListener)target).onRemoved((BlockBox)argument);
        }
    }

    public NodeChangeNotifier(final ViewRoot owner)
    {
        this.owner = owner;
    }

    /**
     * Null listeners are ignored.
     */
    public void addListener(final NodeListener listener)
    {
        if (listener != null)
        {
            if (this.listeners == null)
                this.listeners = new ListenerList();
            this.listeners.add(listener);
        }
    }

    /**
     * Removing from a notifier that has no list does nothing.
     */
    public void removeListener(final NodeListener listener)
    {
        if (this.listeners != null)
        {
            this.listeners.remove(listener);
            if (this.listeners.isEmpty())
                this.listeners = null;
        }
    }

    public void fireAdded(final BlockBox box)
    {
        if (this.listeners != null)
            this.listeners.fireEvent(box, NodeChangeNotifier.addedNotifier);
    }

    public void fireRemoved(final BlockBox box)
    {
        if (this.listeners != null)
            this.listeners.fireEvent(box, NodeChangeNotifier.removedNotifier);
    }
}
