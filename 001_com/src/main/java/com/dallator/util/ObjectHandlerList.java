/*
 * Dispatches an object to an ordered list of ObjectHandler instances, stopping at the first one
 * that reports it handled the object, and is itself an ObjectHandler so lists can nest. The
 * handler list is created lazily and set back to null when it becomes empty, so every method
 * checks for null first. toObjectHandler hands out an array-backed copy cached through a weak
 * reference, and each add, remove or removeAll discards that cache so the next call builds a copy
 * that reflects the change.
 */
package com.dallator.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * This class implements a simple helper class that maintains a list of
 * ObjectHandler objects and dispatches the <em>handleObject()</em> request to
 * the contained objects until one of them handles it.
 * 
 * @see ObjectHandler
 */
public class ObjectHandlerList implements ObjectHandler {

	private ArrayList handlers;

	/**
	 * Weak so an unused snapshot can be collected; a collected or cleared reference just makes
	 * toObjectHandler build a new one.
	 */
	private WeakReference cachedSnapshot;

	public ObjectHandlerList() {
		super();
	}

	public ObjectHandlerList(ObjectHandlerList handlerList) {
		super();
		// Copies the handlers one by one, so later changes to either list do not affect the other;
		// a null argument leaves this list empty.
		this.addAll(handlerList);
	}

	public boolean add(ObjectHandler handler) {
		if (handler != null) {
			if (handlers == null)
				handlers = new ArrayList();
			clearCache();
			return handlers.add(handler);
		} else {
			return false;
		}
	}

	public boolean addAll(ObjectHandlerList handlerList) {
		boolean modified = false;
		if (handlerList != null) {
			ObjectHandler handler;
			for (int index = 0, size = handlerList.getSize(); index < size; index++) {
				handler = handlerList.get(index);
				if (add(handler))
					modified = true;
			}
		}
		return modified;
	}

	public boolean remove(ObjectHandler handler) {
		if ((handlers != null) && (handler != null)) {
			// Matches by identity, not equals, and removes only the first occurrence when the same
			// handler was added twice.
			for (int index = 0, size = handlers.size(); index < size; index++) {
				if (handlers.get(index) == handler) {
					handlers.remove(index);
					if (handlers.isEmpty()) {
						// Returning to null makes the empty state identical to a freshly
						// constructed list.
						handlers = null;
					}
					clearCache();
					return true;
				}
			}
		}
		return false;
	}

	public boolean removeAll() {
		if (handlers != null) {
			handlers.clear();
			handlers = null;
			clearCache();
			return true;
		} else {
			return false;
		}
	}

	public int getSize() {
		if (handlers != null) {
			return handlers.size();
		} else {
			return 0;
		}
	}

	public ObjectHandler get(int index) {
		if (handlers != null && index >= 0 && index < handlers.size()) {
			return (ObjectHandler) handlers.get(index);
		} else {
			return null;
		}
	}

	public ObjectHandler toObjectHandler() {
		ObjectHandler snapshot = null;
		// Snapshots already handed out keep their old handlers; only calls made after a change see
		// the new ones.
		if (cachedSnapshot != null)
			snapshot = (ObjectHandler) cachedSnapshot.get();
		if (snapshot == null) {
			snapshot = new ConstObjectHandlerList(handlers);
			cachedSnapshot = new WeakReference(snapshot);
		}
		return snapshot;
	}

	public boolean handleObject(Object eventObject) {
		if (eventObject != null && handlers != null) {
			// The order of addition decides priority: with handlers A then B, an object that A
			// accepts never reaches B.
			for (int index = 0, size = handlers.size(); index < size; index++) {
				final ObjectHandler handler = (ObjectHandler) handlers
						.get(index);
				if (handler.handleObject(eventObject))
					return true;
			}
		}
		return false;
	}

	private final void clearCache() {
		if (cachedSnapshot != null) {
			cachedSnapshot.clear();
			cachedSnapshot = null;
		}
	}

	public boolean equals(Object obj) {
		// Equality stays identity-based, so two lists holding the same handlers are not equal.
		return super.equals(obj);
	}

	public int hashCode() {
		return super.hashCode();
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(SystemToolkit.getSimpleClassName(getClass()));
		buffer.append('[');
		buffer.append("handlerList=");
		// With no handlers the text ends in "handlerList=]".
		if (handlers != null)
			buffer.append(handlers);
		buffer.append(']');
		return buffer.toString();
	}

	private static final class ConstObjectHandlerList implements ObjectHandler {

		private final ObjectHandler[] handlers;

		public ConstObjectHandlerList(List sourceList) {
			super();

			// copy to a optimized array
			if (sourceList != null) {
				// A fixed array copy, so the snapshot is unaffected by later changes to the source
				// list.
				handlers = (ObjectHandler[]) sourceList
						.toArray(new ObjectHandler[sourceList.size()]);
			} else {
				handlers = null;
			}
		}

		// implementation of interface ObjectHandler

		public boolean handleObject(Object eventObject) {
			if (eventObject != null && handlers != null) {
				for (int index = 0, size = handlers.length; index < size; index++) {
					if (handlers[index].handleObject(eventObject))
						return true;
				}
			}
			return false;
		}

	}

}
