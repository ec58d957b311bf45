/*
 * Queues block boxes as added, changed or removed and delivers them to PhasedListener objects held
 * in five priority slots. Slots 3 and 4 are fired at once for before- and after-layout calls on a
 * ViewRoot. The mark methods cancel or merge some sequences of marks on one box before delivery.
 * flush drains the sets in added, changed, removed order. A single dispatching flag makes any
 * flush or layout call made during delivery return without doing anything.
 */
package com.dallator.xml.core.view.css.events;

import com.dallator.util.ListenerList;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ChangeDispatcher {
    /**
     * One listener list per priority, indexed by the PhasedListener constants 0 to 4. flush uses
     * slots 0 to 2; the layout calls use 3 and 4.
     */
    private final ListenerList[] priorityQueues = new ListenerList[] { new ListenerList(), new ListenerList(), new ListenerList(), new ListenerList(), new ListenerList() };
    /**
     * Linked hash sets keep the order of marking and ignore repeated marks of the same box.
     */
    private final Set<BlockBox> pendingAdded = new LinkedHashSet<BlockBox>();
    private final Set<BlockBox> pendingChanged = new LinkedHashSet<BlockBox>();
    private final Set<BlockBox> pendingRemoved = new LinkedHashSet<BlockBox>();
    private boolean dispatching;
    private final CallbackAdapter callbackAdapter = new CallbackAdapter();

    public void start() {
    }

    /**
     * Pending boxes are delivered first. If a dispatch is already running, flush returns at once,
     * the clears discard the pending boxes and the flag is forced off.
     */
    public void reset() {
        flush();
        pendingAdded.clear();
        this.pendingChanged.clear();
        this.pendingRemoved.clear();
        this.dispatching = false;
    }

    public final boolean isDispatching() {
        return this.dispatching;
    }

    /**
     * A null listener or a priority outside 0 to 4 is ignored without error.
     */
    public void addListener(final int priority, final PhasedListener listener) {
        if (listener != null && priority >= 0 && priority <= 4) {
            this.priorityQueues[priority].add(listener);
        }
    }

    public void removeListener(final int priority, final PhasedListener listener) {
        if (listener != null && priority >= 0 && priority <= 4) {
            this.priorityQueues[priority].remove(listener);
        }
    }

    /**
     * A box that was removed and then re-added before a flush is reported once as changed, not as
     * removed and added.
     */
    public void markAdded(final BlockBox box) {
        if (this.pendingRemoved.remove(box)) {
            this.pendingChanged.add(box);
        }
        else {
            this.pendingAdded.add(box);
        }
    }

    /**
     * A box still pending as added gets no separate change event.
     */
    public void markChanged(final BlockBox box) {
        if (!this.pendingAdded.contains(box)) {
            this.pendingChanged.add(box);
        }
    }

    /**
     * A box added and then removed before a flush produces no event at all. Otherwise any pending
     * change is replaced by the removal.
     */
    public void markRemoved(final BlockBox box) {
        if (!this.pendingAdded.remove(box)) {
            this.pendingChanged.remove(box);
            this.pendingRemoved.add(box);
        }
    }

    public void flush() {
        // Calls made while already dispatching are ignored.
        if (this.dispatching) {
            return;
        }
        this.dispatching = true;
        try {
            this.dispatchQueue(this.pendingAdded, 0);
            this.dispatchQueue(this.pendingChanged, 1);
            this.dispatchQueue(this.pendingRemoved, 2);
        }
        finally {
            this.dispatching = false;
        }
    }

    /**
     * The set is copied and cleared before firing, so boxes marked by listeners land in a fresh
     * pending set. For example, a box marked changed while the added queue fires is still
     * delivered in the same flush. With no listener at this priority, the pending boxes are
     * discarded.
     */
    private void dispatchQueue(final Collection<BlockBox> queue, final int priority) {
        if (queue.isEmpty()) {
            return;
        }
        final ListenerList listeners = this.priorityQueues[priority];
        if (listeners.isEmpty()) {
            queue.clear();
            return;
        }
        final BlockBox[] snapshot = queue.toArray(new BlockBox[queue.size()]);
        queue.clear();
        this.callbackAdapter.priority = priority;
        for (final BlockBox layoutBox : snapshot) {
            listeners.fireEvent(layoutBox, this.callbackAdapter);
        }
    }

    public final void notifyAfterLayout(final ViewRoot viewRoot) {
        this.dispatchOne(3, viewRoot);
    }

    public final void notifyBeforeLayout(final ViewRoot viewRoot) {
        this.dispatchOne(4, viewRoot);
    }

    /**
     * Like flush, this does nothing while another dispatch is running, so a layout call made from
     * inside a listener is not delivered.
     */
    private final void dispatchOne(final int priority, final BlockBox box) {
        if (this.dispatching) {
            return;
        }
        this.dispatching = true;
        try {
            final ListenerList listeners = this.priorityQueues[priority];
            if (!listeners.isEmpty()) {
                this.callbackAdapter.priority = priority;
                listeners.fireEvent(box, this.callbackAdapter);
            }
        }
        finally {
            this.dispatching = false;
        }
    }

    private static final class CallbackAdapter implements ListenerList.Notifier {
        int priority;

        @Override
        public void handleEvent(final Object target, final Object argument) {
            ((PhasedListener)target).onEvent(this.priority, (BlockBox)argument);
        }
    }
}
