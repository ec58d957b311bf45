/*
 * Caches, for one view tree, a SortedList of the boxes whose getFloatType(true) returns 1, and
 * rebuilds it only when asked. The constructor registers a tree listener, so every box added or
 * removed calls invalidate. That drops the list and notifies InvalidationListener objects, and the
 * next getFloatSet call recomputes it by walking the tree.
 */
package com.dallator.xml.core.view.css.floats;

import com.dallator.util.ListenerList;
import com.dallator.util.SortedList;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.events.TreeStructureListener;

import java.util.ArrayList;

public class FloatCache {

	private ViewRoot viewRoot;
	private ListenerList listeners;
	private SortedList floatSet;
	/**
	 * Only invalidate sets this, and only getFloatSet clears it after recomputing; while it is
	 * true, floatSet is null.
	 */
	private boolean invalid;

	public FloatCache(ViewRoot viewRoot) {
		super();
		this.viewRoot = viewRoot;
		viewRoot.getTreeStructureManager().addTreeStructureListener(
				new ViewTreeListener());
	}

	public ViewRoot getViewRoot() {
		return viewRoot;
	}

	// General float invalidation handling
	public void invalidate() {
		// Listeners are told only when the cache goes from valid to invalid, so three boxes added
		// before the next getFloatSet call notify them once.
		if (!invalid) {
			invalid = true;
			floatSet = null;
			notifyListeners();
		}
	}

	public boolean isInvalid() {
		return invalid;
	}

	public void addListener(InvalidationListener listener) {
		if (listeners == null) {
			listeners = new ListenerList();
		}
		listeners.add(listener);

	}

	public void removeListener(InvalidationListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	private void notifyListeners() {
		if (listeners != null) {
			int size = listeners.size();
			if (size > 0) {
				// Copying the listeners lets a callback add or remove listeners without disturbing
				// this loop.
				Object[] listenerList = listeners.toArray();
				for (int i = 0; i < size; i++) {
					InvalidationListener current
							= (InvalidationListener) listenerList[i];
					try {
						current.cacheChanged();
					} catch (Throwable e) {
						viewRoot.logException(e, null);
					}
				}
			}
		}
	}

	//Float view caching - for get left- or rightFloat
	public SortedList getFloatSet() {
		if (invalid) {
			floatSet = computeFloatSet();
			invalid = false;
		}
		return floatSet;
	}

	private SortedList computeFloatSet() {
		int floats = viewRoot.getFloatsInDocument();
		// When getFloatsInDocument returns zero or less, the method returns null, and getFloatSet
		// caches that null instead of an empty list.
		if (floats > 0) {
			BoxViewNode node = viewRoot;
			//Capacity is the number of floats in the document
			ArrayList list = new ArrayList(floats);
			while (node != null) {
				if (node.getFloatType(true) == 1) {
					list.add(node);
				}
				node = node.iterateNextBoxViewNode();
			}
			return new SortedList(list);
		} else {
			return null;
		}
	}

	final class ViewTreeListener implements TreeStructureListener {

		public void boxAdded(BoxView node) {
			invalidate();
		}

		public void boxRemoved(BoxView node) {
			invalidate();
		}
	}

	/**
	 * External float cache listener. Listeners will be notified on the invalidation of the cache,
	 * which happens when boxes are added to or removed from the View tree.
	 */
	public interface InvalidationListener {

		public void cacheChanged();
	}
}
