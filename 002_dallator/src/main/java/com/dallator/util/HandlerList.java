/*
 * Holds an ordered list of ObjectFilter handlers and is itself an ObjectFilter: accept returns
 * true as soon as any handler accepts a non-null object. The list is created on the first add and
 * set back to null when it becomes empty, so null means no handlers. snapshot hands out a fixed
 * array copy of the current handlers and caches it through a weak reference. Adding, removing or
 * clearing handlers discards that cache, so the next snapshot reflects the change.
 */
package com.dallator.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HandlerList implements ObjectFilter {

	/**
	 * Created on first use and null whenever there are no handlers; handlerCount, getHandler and
	 * accept treat null as an empty list.
	 */
	private ArrayList handlers = null;

	// just cached for improved access
	private WeakReference handlersRef = null;
	
	public HandlerList() {}

	/**
	 * Copies the other list's handlers one by one through addHandler; a null argument gives an
	 * empty list.
	 */
	public HandlerList(HandlerList handlers) {
		addAllHandlers(handlers);
	}

	/**
	 * A null filter is ignored and returns false. Duplicates are allowed, so a filter added twice
	 * is asked twice by accept.
	 */
	public boolean addHandler(ObjectFilter filter) {
		boolean changed = false;

		if (filter != null) {
			if (handlers == null) {
				handlers = new ArrayList();
			}
			clearCache();

			changed = handlers.add(filter);
		}

		return changed;
	}

	public boolean addAllHandlers(HandlerList handlerList) {
		boolean changed = false;

		if (handlerList != null) {
			int size = handlerList.handlerCount();
			for (int i = 0; i < size; i++) {
				if (addHandler(handlerList.getHandler(i))) {
					changed = true;
				}
			}
		}
		return changed;
	}

	/**
	 * Removes only the first entry that is the same instance (==, not equals). If that was the
	 * last entry, the list drops back to null.
	 */
	public boolean removeHandler(ObjectFilter filter) {
		boolean changed = false;

		if ((handlers != null) && (filter != null)) {
			int i = 0;
			int size = handlers.size();
			boolean found = false;
			while ((i < size) && !found) {
				if (handlers.get(i) == filter) {
					handlers.remove(i);
					found = true;

					if (handlers.isEmpty()) {
						handlers = null;
					}
					clearCache();

					changed = true;
				} else {
					i++;
				}
			}
		}
		return changed;
	}

	public boolean clearHandlers() {
		boolean changed = false;

		if (handlers != null) {
			handlers.clear();
			handlers = null;
			clearCache();

			changed = true;
		}

		return changed;
	}

	public int handlerCount() {
		int count = 0;

		if (handlers != null) {
			count = handlers.size();
		}

		return count;
	}

	public ObjectFilter getHandler(int index) {
		ObjectFilter filter = null;

		if ((handlers != null) && (index >= 0) && (index < handlers.size())) {
			filter = (ObjectFilter) handlers.get(index);
		}

		return filter;
	}

	/**
	 * Returns the cached array copy while the weak reference still holds it; otherwise builds a
	 * new one. Callers can iterate the result without seeing later changes to this list.
	 */
	public ObjectFilter snapshot() {
		ObjectFilter snapshot = ((handlersRef != null) ? ((ObjectFilter) handlersRef.get())
				: null);
		if (snapshot == null) {
			snapshot = new HandlerArray(handlers);
			handlersRef = new WeakReference(snapshot);
		}
		return snapshot;
	}

	/**
	 * @see com.dallator.util.ObjectFilter#accept(Object)
	 */
	@Override
	public boolean accept(Object obj) {
		boolean success = false;

		if ((obj != null) && (handlers != null)) {
			int size = handlers.size();
			int i = 0;
			while ((i < size) && !success) {
				// Stops at the first handler that accepts, so later handlers are not asked.
				success = ((ObjectFilter) handlers.get(i)).accept(obj);
				i++;
			}
		}

		return success;
	}

	private final void clearCache() {
		if (handlersRef != null) {
			handlersRef.clear();
			handlersRef = null;
		}
	}

	/**
	 * Identity equality: two lists holding the same handlers are still unequal.
	 */
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	public int hashCode() {
		return super.hashCode();
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append(GeneralUtils.getClassSimpleName(getClass()));
		buf.append("[handlerList=");
		if (handlers != null) {
			buf.append(handlers);
		}
		buf.append("]");

		return buf.toString();
	}

	// --------------------------------------------------------------------------------------------
	//
	// Inner Classes
	//
	// --------------------------------------------------------------------------------------------

	private static final class HandlerArray implements ObjectFilter {

		private final ObjectFilter[] handlers;

		/**
		 * A null list leaves the array null, and accept then returns false for every object.
		 */
		public HandlerArray(List list) {
			if (list != null) {
				handlers = (ObjectFilter[]) list.toArray(new ObjectFilter[list.size()]);
			} else {
				handlers = null;
			}
		}

		/**
		 * @see com.dallator.util.ObjectFilter#accept(Object)
		 */
		@Override
		public boolean accept(Object obj) {
			boolean success = false;

			if ((obj != null) && (handlers != null)) {
				int size = handlers.length;
				int i = 0;
				while ((i < size) && !success) {
					success = handlers[i].accept(obj);
					i++;
				}
			}

			return success;
		}
	}
}
