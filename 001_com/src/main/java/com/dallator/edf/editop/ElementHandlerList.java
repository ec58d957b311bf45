package com.dallator.edf.editop;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.ranges.Range;

/**
 * Is used to handle a (static) list of <code>ElementHandler</code>s
 */
public class ElementHandlerList implements ElementHandler {

	// members
	private ArrayList handlers;
	/**
	 * Cached immutable snapshot handed out by toElementHandler(); every change to handlers sets it
	 * back to null so the next call rebuilds it.
	 */
	private ConstElementHandlerList constHandlers;

	/**
	 * Add a handler to the end of the list.
	 */
	public boolean add(ElementHandler handler) {
		if (handler != null) {
			// A snapshot taken while the list was empty is cleared on the first add as well.
			if (handlers == null)
				handlers = new ArrayList();
			constHandlers = null;
			return handlers.add(handler);
		} else
			return false;
	}

	/**
	 * Append a whole list of handlers.
	 */
	public boolean addAll(ElementHandlerList handlerList) {
		boolean modified = false;
		int size = handlerList.getSize();
		for (int i = 0; i < size; i++)
			if (add(handlerList.get(i)))
				modified = true;
		return modified;
	}

	/**
	 * Remove a handler from this list.
	 */
	public boolean remove(ElementHandler handler) {
		// Matches by identity, not equals(), and removes only the first occurrence of a handler
		// added more than once.
		if (handlers != null && handler != null) {
			int size = handlers.size();
			for (int i = 0; i < size; i++) {
				if (handlers.get(i) == handler) {
					handlers.remove(i);
					// An empty list is dropped so that handlers stays null exactly when the list
					// has no entries, which getSize(), get() and handleElement() rely on.
					if (handlers.isEmpty())
						handlers = null;
					constHandlers = null;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Remove all handlers from this list.
	 */
	public boolean removeAll() {
		if (handlers != null) {
			handlers.clear();
			handlers = null;
			constHandlers = null;
			return true;
		} else
			return false;
	}

	/**
	 * Return the number of handlers.
	 */
	public int getSize() {
		if (handlers != null)
			return handlers.size();
		else
			return 0;
	}

	/**
	 * Return the handler at  position <code>i</code>.
	 */
	public ElementHandler get(int i) {
		if (handlers != null)
			return (ElementHandler)handlers.get(i);
		else
			return null;
	}

	/**
	 * Return a constant handler list.
	 */
	public ElementHandler toElementHandler() {
		// With no handlers the snapshot holds a null array and its handleElement always returns
		// false.
		if (constHandlers == null)
			constHandlers = new ConstElementHandlerList(handlers);
		return constHandlers;
	}

	/**
	 * Call each handler in the list until one of them returns <code>true</code> --- or no one is left.
	 * @param range is the range in question.
	 * @return true if any of the handlers return true, else false.
	 */
	public boolean handleElement(Range range) {
		// The first handler that returns true ends the loop, so the order of adds decides which
		// handler wins.
		if (range != null && handlers != null) {
			int size = handlers.size();
			for (int i = 0; i < size; i++)
				if (((ElementHandler)handlers.get(i)).handleElement(range))
					return true;
		}
		return false;
	}

	// ConstElementHandlerList
	private static final class ConstElementHandlerList implements ElementHandler {

		private final ElementHandler[] handlers;

		public ConstElementHandlerList(List handlerList) {
			// Copies into an array, so handlers added or removed later do not affect a snapshot
			// already handed out.
			if (handlerList != null)
				handlers = (ElementHandler[])handlerList.toArray(new ElementHandler[handlerList.size()]);
			else
				handlers = null;
		}

		public boolean handleElement(Range range) {
			if (range != null && handlers != null) {
				int size = handlers.length;
				for (int i = 0; i < size; i++)
					if (handlers[i].handleElement(range))
						return true;
			}
			return false;
		}

	}

}
