/*
 * Collects inserted, changed and removed boxes in three pending sets and, on flush, delivers them
 * to listeners registered by event index: inserts first, then changes, then removes. Global
 * handlers live in `queues`, indexed by the CssChangeListener event constants, while change and
 * remove handlers can also be registered per box in `scopedQueues` and are dropped as that box's
 * removal is flushed. A shared `dispatching` flag makes flush and the begin/end dispatches return
 * without work when called during a running dispatch, and the insert and remove queue methods
 * assert it is off. CssNodeListener objects are served by one inner ListenerList that registers
 * itself for all five events while it has members.
 */
package com.dallator.xml.core.view.css.dispatch;

import com.dallator.util.ObserverList;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Dispatches change notifications to listeners.
 */
public class CssChangeDispatcher {
  
  /**
   * One list per event index 0 to 4, matching EVENT_INSERT through EVENT_END; addHandler and
   * removeHandler ignore any other index.
   */
  private final ObserverList[] queues = {
    new ObserverList(),
    new ObserverList(),
    new ObserverList(),
    new ObserverList(),
    new ObserverList()
    };
  
  /**
   * Indexed by event like queues, but only change (1) and remove (2) have maps; slot 0 is null, so
   * inserts never reach scoped listeners. Weak keys let an entry disappear once its Box is
   * otherwise unreachable.
   */
  private final Map[] scopedQueues = {
    null,
    new WeakHashMap(),
    new WeakHashMap()
    };
  
  /**
   * Insertion-ordered sets: each box is dispatched at most once per flush, in the order it was
   * first queued.
   */
  private final Set pendingInserts = new LinkedHashSet();
  private final Set pendingChanges = new LinkedHashSet();
  private final Set pendingRemoves = new LinkedHashSet();
  /**
   * True while flush or dispatchTo runs; a nested call to either returns without dispatching
   * anything.
   */
  private boolean dispatching = false;
  
  /**
   * Shared by all dispatches; its phase is overwritten before each batch so every listener
   * receives the current event index.
   */
  private final PhaseDispatcher phaseDispatcher = new PhaseDispatcher();
  
  public CssChangeDispatcher() {}

  public void onStart() {
    
  }
  
  /**
   * Flushing first delivers what is queued. If reset runs from a listener during a dispatch, flush
   * does nothing and the pending boxes are discarded by the clears below.
   */
  public void reset() {
    flush();
    dispatching = false;
    pendingInserts.clear();
    pendingChanges.clear();
    pendingRemoves.clear();
  }
  
  public final boolean isDispatching() {
    return dispatching;
  }

  // Listener API
  
  public void addListener(CssNodeListener listener) {
    // Created lazily; ListenerList.remove sets this back to null when its last member leaves, so
    // the next add builds a new adapter.
    if (listenerList == null) {
      listenerList = new ListenerList();
    }
    listenerList.add(listener);
  }
  
  public void removeListener(CssNodeListener listener) {
    if (listenerList != null) {
      listenerList.remove(listener);
    }
  }
  
  /**
   * A null listener or an index outside 0..4 is silently ignored.
   */
  public void addHandler(int event, CssChangeListener listener) {
    if (listener != null && event >= 0 && event <= 4) {
      queues[event].add(listener);
    }
  }
  
  public void removeHandler(int event, CssChangeListener listener) {
    if (listener != null && event >= 0 && event <= 4) {
      queues[event].remove(listener);
    }
  }
  
  /**
   * The box's list is created on first registration; only change (1) and remove (2) accept scoped
   * handlers.
   */
  public void addScopedHandler(int event, CssChangeListener listener, Box scope) {
    if (listener != null && scope != null && event >= 1 && event <= 2) {
      Map queue = scopedQueues[event];
      ObserverList listeners = (ObserverList) queue.get(scope);
      if (listeners == null) {
    	listeners = new ObserverList();
        queue.put(scope, listeners);
      }
      listeners.add(listener);
    }
  }
  
  public void removeScopedHandler(int event, CssChangeListener listener, Box scope) {
    if (listener != null && scope != null && event > 0 && event <= 2) {
      Map queue = scopedQueues[event];
      ObserverList listeners = (ObserverList) queue.get(scope);
      if (listeners != null) {
        listeners.remove(listener);
        // Empty lists are dropped so the map holds only boxes that still have scoped handlers.
        if (listeners.isEmpty()) {
          queue.remove(scope);
        }
      }
    }
  }
  
  // Change API
    
  public void queueInsert(Box box) {
    // Inserts must be queued outside a dispatch and before any change or removal of the same box.
    assert !dispatching;
    assert !pendingChanges.contains(box);
    assert !pendingRemoves.contains(box);
    pendingInserts.add(box);
  }
  
  public void queueChange(Box box) {
    assert !pendingRemoves.contains(box);
    // A box still pending insertion gets no separate change event; e.g. queueInsert(b) then
    // queueChange(b) dispatches only EVENT_INSERT for b.
    if (!pendingInserts.contains(box)) {
      pendingChanges.add(box);
    }
  }
  
  public void queueUpdate(Box box) {
    // Automatically detect when box was just inserted
    queueChange(box);
  }
  
  public void queueRemove(Box box) {
    assert !dispatching;
    // It may have never been inserted at all
    if (!pendingInserts.remove(box)) {
      pendingChanges.remove(box);
      pendingRemoves.add(box);
    }
    assert !pendingChanges.contains(box);
  }
    
  /**
   * The order gives listeners a box's insertion before its change and its change before its
   * removal. The finally block clears the flag even if a listener throws; sets not yet reached
   * stay queued.
   */
  public void flush() {
    if (!dispatching) {
      dispatching = true;
      try {
        dispatchQueue(pendingInserts, CssChangeListener.EVENT_INSERT);
        dispatchQueue(pendingChanges, CssChangeListener.EVENT_CHANGE);
        dispatchQueue(pendingRemoves, CssChangeListener.EVENT_REMOVE);
      } finally {
        dispatching = false;
      }
    }
  }
  
  private void dispatchQueue(Collection queue, int event) {
    if (!queue.isEmpty()) {
      final boolean remove = event == CssChangeListener.EVENT_REMOVE;
      final ObserverList listeners = queues[event];
      final Map scopedLists = scopedQueues[event];
      // A removal batch still purges the boxes' entries in both scoped maps here, because
      // change-scoped handlers may exist even when no remove listeners do.
      if (listeners.isEmpty() && (scopedLists == null || scopedLists.isEmpty())) {
        // Nothing to listen to; just clear
        if (remove) {
          assert scopedLists != null;
          // Make sure scoped listeners are properly cleared
          for (Iterator i = queue.iterator(); i.hasNext();) {
            final Object box = i.next();
            // Clear scoped listeners
            for (int scope = 1; scope <= 2; scope++) {
              scopedQueues[scope].remove(box);
            }
          }
        }
        queue.clear();
      } else {
        // Listeners must be dispatched; get local copy of affected items
        final Object[] boxes = queue.toArray();
        // Clearing before the loop means boxes queued by listeners during this batch go into an
        // empty set and are kept for later dispatch.
        queue.clear();
        // Dispatch to listeners
        phaseDispatcher.phase = event;
        for (int i = 0, n = boxes.length; i < n; i++) {
          final Box box = (Box) boxes[i];
          assert box != null;
          ObserverList scopedListeners = null;
          if (scopedLists != null) {
            // Look for scoped listeners
            if (remove) {
              // When removing, always remove any change listeners for the box
              scopedListeners = (ObserverList) scopedLists.remove(box);
              for (int scope = 1; scope < 2; scope++) {
                scopedQueues[scope].remove(box);
              }
            } else {
              scopedListeners = (ObserverList) scopedLists.get(box);
            }
          }
          // Dispatch to local and scoped listeners
          listeners.dispatchEvent(box, phaseDispatcher);
          if (scopedListeners != null) {
            scopedListeners.dispatchEvent(box, phaseDispatcher);
          }
        }
      }
    }
  }
  
  // Global API
  
  public final void dispatchBegin(ViewRoot root) {
    dispatchTo(CssChangeListener.EVENT_BEGIN, root);
  }
  
  public final void dispatchEnd(ViewRoot root) {
    dispatchTo(CssChangeListener.EVENT_END, root);
  }
  
  /**
   * Begin and end reach only global handlers, with the box argument set to the view root; sharing
   * the dispatching guard with flush means calling them from a listener mid-dispatch does nothing.
   */
  private final void dispatchTo(int event, Box master) {
    if (!dispatching) {
      dispatching = true;
      try {
        final ObserverList listeners = queues[event];
        if (!listeners.isEmpty()) {
          phaseDispatcher.phase = event;
          listeners.dispatchEvent(master, phaseDispatcher);
        }
      } finally {
        dispatching = false;
      }
    }
  }
  
  /**
   * The cast in handleEvent requires every handler in queues and scopedQueues to be a
   * CssChangeListener.
   */
  private static final class PhaseDispatcher implements ObserverList.EventHandler {
    int phase;
    
    public void handleEvent(Object target, Object item) {
      ((CssChangeListener) target).onEvent(phase, (Box) item);
    }
  }
  
  /**
   * Null while no CssNodeListener is registered.
   */
  private ListenerList listenerList = null;

  /**
   * Adapts index-based events to CssNodeListener: registered as one CssChangeListener for all five
   * events, it fans each event out to its members through DISPATCHERS.
   */
  final class ListenerList implements CssChangeListener {
    
    final ObserverList listeners = new ObserverList();
    
    final void add(CssNodeListener listener) {
      // Registers only when going from zero to one member, so it sits once in each global queue.
      if (listeners.isEmpty()) {
        // Add global listeners
        addHandler(CssChangeListener.EVENT_INSERT, this);
        addHandler(CssChangeListener.EVENT_CHANGE, this);
        addHandler(CssChangeListener.EVENT_REMOVE, this);
        addHandler(CssChangeListener.EVENT_BEGIN, this);
        addHandler(CssChangeListener.EVENT_END, this);
      }
      listeners.add(listener);
    }
    
    void remove(CssNodeListener listener) {
      listeners.remove(listener);
      // After the last member leaves it unregisters from every queue and clears the outer
      // reference, so addListener creates a fresh adapter next time.
      if (listeners.isEmpty()) {
        // Remove global listeners
        removeHandler(CssChangeListener.EVENT_INSERT, this);
        removeHandler(CssChangeListener.EVENT_CHANGE, this);
        removeHandler(CssChangeListener.EVENT_REMOVE, this);
        removeHandler(CssChangeListener.EVENT_BEGIN, this);
        removeHandler(CssChangeListener.EVENT_END, this);
        listenerList = null;
      }
    }
    
    public final void onEvent(int event, Box box) {
      // DISPATCHERS is indexed by the event value, so its entry order must match the constants 0
      // to 4.
      listeners.dispatchEvent(box, DISPATCHERS[event]);
    }
  }
  
  // Dispatchers for CssNodeListener events
  
  static final ObserverList.EventHandler[] DISPATCHERS = {
    new ObserverList.EventHandler() {
      // Position 0 equals EVENT_INSERT, so this entry calls onInsert; each following entry
      // likewise matches its constant.
      public final void handleEvent(Object listener, Object box) {
        ((CssNodeListener) listener).onInsert((Box) box);
      }
    },
    new ObserverList.EventHandler() {
      public final void handleEvent(Object listener, Object box) {
        ((CssNodeListener) listener).onChange((Box) box);
      }
    },
    new ObserverList.EventHandler() {
      public final void handleEvent(Object listener, Object box) {
        ((CssNodeListener) listener).onRemove((Box) box);
      }
    },
    new ObserverList.EventHandler() {
      // Begin and end ignore the box argument, which for them is the view root given to
      // dispatchTo.
      public final void handleEvent(Object listener, Object box) {
        ((CssNodeListener) listener).onBegin();
      }
    },
    new ObserverList.EventHandler() {
      public final void handleEvent(Object listener, Object box) {
        ((CssNodeListener) listener).onEnd();
      }
    },
    };

}
