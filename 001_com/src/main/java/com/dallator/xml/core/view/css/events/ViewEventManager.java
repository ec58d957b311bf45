package com.dallator.xml.core.view.css.events;

import com.dallator.util.ListenerList;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class ViewEventManager {

	/**
	 * The array of {@link ListenerList}s for event listeners. Indexed by event type.
	 */
	private final ListenerList[] listenerLists = {
			new ListenerList(), //BOX_ADDED
			new ListenerList(), //BOX_CHANGED
			new ListenerList(), //BOX_REMOVED
			new ListenerList(), //BOX_MODIFICATION_START
			new ListenerList()};//BOX_MODIFICATION_END

	/**
	 * Per-node listener lists, only for the changed (1) and removed (2) event types.
	 */
	private final Map[] nodeListenerMaps = {
			null,
			new WeakHashMap(),
			new WeakHashMap()};
	private final Set addedNodes = new LinkedHashSet();
	private final Set changedNodes = new LinkedHashSet();
	private final Set removedNodes = new LinkedHashSet();
	private boolean dispatching = false;
	private final ViewEventHandler handler = new ViewEventHandler();
	private BoxModifiedConverter modifiedConverter = null;

	public void init() {

	}

	/**
	 * Pending events are flushed to the listeners first; only then is the node bookkeeping
	 * dropped.
	 */
	public void release() {
		notifyModified();
		dispatching = false;
		//Drop node meta info
		addedNodes.clear();
		changedNodes.clear();
		removedNodes.clear();
	}

	public final boolean isDispatching() {
		return dispatching;
	}

	public void addBoxModifiedListener(BoxModifiedListener listener) {
		if (modifiedConverter == null) {
			modifiedConverter = new BoxModifiedConverter();
		}
		modifiedConverter.addListener(listener);
	}

	public void removeBoxModifiedListener(BoxModifiedListener listener) {
		if (modifiedConverter != null) {
			modifiedConverter.removeListener(listener);
		}
	}

	/**
	 * Registers a ViewEventListener.
	 *
	 * @param eventType the event type to listen to, from 0 to 4.
	 * @param listener the listener to register
	 */
	public void addViewEventListener(int eventType, ViewEventListener listener) {
		if (listener != null) {
			// Out-of-range event types are silently ignored, so every index into listenerLists
			// stays within 0..4.
			if (eventType < 0 || eventType > 4) {
				return;
			}
			listenerLists[eventType].add(listener);
		}
	}

	/**
	 * Unregisters a ViewEventListener.
	 *
	 * @param eventType the event type to unregister listener from
	 * @param listener the listener to unregister
	 */
	public void removeViewEventListener(int eventType, ViewEventListener listener) {
		if (listener != null) {
			if (eventType < 0 || eventType > 4) {
				return;
			}
			listenerLists[eventType].remove(listener);
		}
	}

	/**
	 * Registers a ViewEventListener for a specific node.
	 *
	 * @param eventType the event type to listen to, either 1 (changed) or 2 (removed).
	 * @param listener the listener to register
	 * @param node the particular node the listeners listens to
	 */
	public void addViewEventListener(int eventType, ViewEventListener listener, BoxViewNode node) {
		if (listener != null && node != null) {
			// Only changed (1) and removed (2) have per-node maps; any other type returns without
			// effect.
			if (eventType < 1 || eventType > 2) {
				return;
			}
			final Map map = nodeListenerMaps[eventType];
			ListenerList list = (ListenerList) map.get(node);
			if (list == null) {
				list = new ListenerList();
				map.put(node, list);
			}
			list.add(listener);
		}
	}

	/**
	 * Unregisters a ViewEventListener for a specific node.
	 *
	 * @param eventType the event type to unregister listener from
	 * @param listener the listener to unregister
	 * @param node the particular node the listeners listens to
	 */
	public void removeViewEventListener(int eventType, ViewEventListener listener, BoxViewNode node) {
			if (listener != null && node != null) {
			if (eventType < 1 || eventType > 2) {
				return;
			}
			final Map map = nodeListenerMaps[eventType];
			ListenerList list = (ListenerList) map.get(node);
			if (list != null) {
				list.remove(listener);
				// The map entry is dropped once its list is empty, so the map holds only nodes
				// that still have listeners.
				if (list.isEmpty()) {
					map.remove(node);
				}
			}
		}
	}

	/**
	 * Marks the BoxViewNode as added.
	 *
	 * @param node the BoxViewNode to mark
	 */
	public void markBoxAdded(BoxViewNode node) {
		// Adds must not be marked during dispatch, and a node marked as added may not already be
		// pending as changed or removed.
		assert !dispatching;
		assert !changedNodes.contains(node);
		assert !removedNodes.contains(node);

		addedNodes.add(node);
	}

	/**
	 * Marks the BoxViewNode as changed.
	 *
	 * @param node the BoxViewNode to mark
	 */
	public void markBoxChanged(BoxViewNode node) {
		assert !removedNodes.contains(node);
		//Even if the node was also modified, we only report it as added.
		if (!addedNodes.contains(node)) {
			changedNodes.add(node);
		}
	}

	/**
	 * Marks the BoxViewNode as moved.
	 *
	 * @param node the BoxViewNode to mark
	 */
	public void markBoxMoved(BoxViewNode node) {
		markBoxChanged(node);
	}

	/**
	 * Marks the BoxViewNode as removed.
	 *
	 * @param node the BoxViewNode to mark
	 */
	public void markBoxRemoved(BoxViewNode node) {
		assert !dispatching;
		// Removing a node added in the same batch cancels both events, so neither is reported.
		// Otherwise any pending change is dropped and only the removal is reported.
		if (!addedNodes.remove(node)) {
			changedNodes.remove(node);
			removedNodes.add(node);
		}
		assert !changedNodes.contains(node);
	}

	/**
	 * Dispatch pending modifications (add, remove and change) to registered listeners.
	 */
	public void notifyModified() {
		// This guard makes dispatch non-reentrant: a call made by a listener while events are
		// firing returns at once. Events marked meanwhile stay pending until the next call.
		if (dispatching) {
			return;
		}
		dispatching = true;
		try {
			// Added events go first, then changed, then removed. The int passed is the index into
			// listenerLists and nodeListenerMaps.
			dispatchNodes(addedNodes, 0);
			dispatchNodes(changedNodes, 1);
			dispatchNodes(removedNodes, 2);
		} finally {
			dispatching = false;
		}
	}

	private void dispatchNodes(Collection nodes, int eventType) {
		if (!nodes.isEmpty()) {
			final boolean removing = eventType == 2;

			final ListenerList list = listenerLists[eventType];
			final Map map = nodeListenerMaps[eventType];

			//Don't bother firing events when there are no listeners.
			if (list.isEmpty() && (map == null || map.isEmpty())) {
				//Drop all pending events if no one listens to
				if (removing) {
					assert map != null;
					for (Iterator iter = nodes.iterator(); iter.hasNext();) {
						Object node = iter.next();
						for (int i = 1; i <= 2; i++) {
							nodeListenerMaps[i].remove(node);
						}
					}
				}
				nodes.clear();
			} else {
				// The batch is copied and the set cleared before firing, so nodes a listener marks
				// during firing land in a fresh set.
				final Object[] listenerList = nodes.toArray();
				nodes.clear();

				// The handler is shared, and its event type is overwritten here. That is safe only
				// because the dispatching flag prevents nested dispatch.
				handler.eventType = eventType;
				final int max = listenerList.length;
				for (int i = 0; i < max; i++) {
					final BoxViewNode node = (BoxViewNode) listenerList[i];
					assert node != null;
					ListenerList l = null;
					if (map != null) {
						if (removing) {
							//Node has been removed, so there's no use in having any further
							//listeners to it.
							l = (ListenerList) map.remove(node);
							for (int j = 1; j < 2; j++) {
								nodeListenerMaps[j].remove(node);
							}
						} else {
							//Use the current listeners only.
							//Also, it is legal to *add* listeners during the firing of the event.
							l = (ListenerList) map.get(node);
						}
					}
					// Global listeners are always notified before the node's own listeners.
					list.fireEvent(node, handler);
					if (l != null) {
						l.fireEvent(node, handler);
					}
				}
			}
		}
	}

	/**
	 * Notify listeners that layout (or other manipulations) are about to start. Fires the
	 * modification start event to the listeners.
	 * @param root the ViewRoot of the View tree which starts modification
	 */
	public final void notifyStart(ViewRoot root) {
		dispatchEvent(3, root);
	}

	/**
	 * Notify listeners that layout (or other manipulations) have ended. Fires the
	 * modification end event to the listeners.
	 * @param root the ViewRoot of the View tree on which manipulation has finished
	 */
	public final void notifyEnd(ViewRoot root) {
		dispatchEvent(4, root);
	}

	private final void dispatchEvent(int eventType, BoxViewNode node) {
		// While a batch is being dispatched, start and end events are dropped rather than queued.
		if (!dispatching) {
			dispatching = true;
			try {
				final ListenerList list = listenerLists[eventType];
				if (!list.isEmpty()) {
					handler.eventType = eventType;
					list.fireEvent(node, handler);
				}
			} finally {
				dispatching = false;
			}
		}
	}

	/**
	 * Helper to convert BoxModifiedListener events to the scheme of ViewEventListeners.
	 *
	 * @see BoxModifiedListener
	 */
	final class BoxModifiedConverter implements ViewEventListener {

		final ListenerList listeners = new ListenerList();

		final void addListener(BoxModifiedListener listener) {
			// The converter registers itself for all five event types on the first listener and
			// unregisters on the last.
			if (listeners.isEmpty()) {
				ViewEventManager.this.addViewEventListener(0, this);
				ViewEventManager.this.addViewEventListener(1, this);
				ViewEventManager.this.addViewEventListener(2, this);
				ViewEventManager.this.addViewEventListener(3, this);
				ViewEventManager.this.addViewEventListener(4, this);
			}
			listeners.add(listener);
		}

		void removeListener(BoxModifiedListener listener) {
			listeners.remove(listener);
			if (listeners.isEmpty()) {
				ViewEventManager.this.removeViewEventListener(0, this);
				ViewEventManager.this.removeViewEventListener(1, this);
				ViewEventManager.this.removeViewEventListener(2, this);
				ViewEventManager.this.removeViewEventListener(3, this);
				ViewEventManager.this.removeViewEventListener(4, this);
				// Clearing the field makes the next addBoxModifiedListener build a fresh
				// converter.
				modifiedConverter = null;
			}
		}

		/**
		 * @see com.dallator.xml.core.view.css.events.ViewEventListener#handleViewEvent(int, com.dallator.xml.core.view.css.BoxViewNode)
		 */
		public final void handleViewEvent(int eventType, BoxViewNode node) {
			// eventType indexes modifiedHandlers directly, so that array's order must match the
			// event type numbers 0..4.
			listeners.fireEvent(node, modifiedHandlers[eventType]);
		}
	}

	private static final class ViewEventHandler implements ListenerList.SingleParamHandler {

		int eventType;

		public void handleEvent(Object listener, Object node) {
			((ViewEventListener) listener).handleViewEvent(eventType, (BoxViewNode) node);
		}
	}

	/**
	 * Order is fixed by event type: added, changed, removed, modification start, modification end.
	 */
	static final ListenerList.SingleParamHandler[] modifiedHandlers = {
			new ListenerList.SingleParamHandler() {
		public final void handleEvent(Object listener, Object node) {
			((BoxModifiedListener) listener).boxAdded((BoxViewNode) node);
		}
	},
	new ListenerList.SingleParamHandler() {
		public final void handleEvent(Object listener, Object node) {
			((BoxModifiedListener) listener).boxChanged((BoxViewNode) node);
		}
	},
	new ListenerList.SingleParamHandler() {
		public final void handleEvent(Object listener, Object node) {
			((BoxModifiedListener) listener).boxRemoved((BoxViewNode) node);
		}
	},
	new ListenerList.SingleParamHandler() {
		public final void handleEvent(Object listener, Object node) {
			((BoxModifiedListener) listener).modificationStart();
		}
	},
	new ListenerList.SingleParamHandler() {
		public final void handleEvent(Object listener, Object node) {
			((BoxModifiedListener) listener).modificationEnd();
		}
	}
	};
}
