/*
 * Indexes boxes by the keys a subclass derives from each box, mapping every key to a SortedList of
 * the boxes that carry it, and notifies registered listeners after each add or remove.
 * BoxListManager drives it through boxAdded and boxRemoved; callers read it by key through
 * getBoxesForKey, getBoxesForKeys, getFirstBox and getLastBox. init must have run before any
 * listener call, because it creates the listener list and registers the group; the no-argument
 * constructor leaves both undone.
 */
package com.dallator.xml.core.view.css.lists;

import com.dallator.util.SortedList;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * This is the base boxgroup class for keyed boxes. It also holds a nice API for using listeners.
 * 
 * getBoxesForKey() does not fail if no box has the key, but just returns null.
 * 
 */
public abstract class AbstractMapBoxGroup implements BoxGroup {

	/**
	 * The manager this group registered with in init; release unregisters from it.
	 */
	private BoxListManager boxListManager;

	/**
	 * Key to SortedList of boxes, created on the first box that has a non-null key; lists that
	 * become empty are removed, so a present key always has at least one box.
	 */
	private Map keyedBoxes = null;

	public AbstractMapBoxGroup() {
	}

	public AbstractMapBoxGroup(BoxListManager boxListManager) {
		init(boxListManager);
	}

	/**
	 * Registration key with the manager; a null result registers the group by object only.
	 */
	protected abstract Object getIdentifier();

	/**
	 * Runs from the constructor, so getIdentifier is called before subclass fields are initialized
	 * and must not depend on them.
	 */
	public void init(BoxListManager boxListManager) {
		listenerList = new ArrayList();
		this.boxListManager = boxListManager;
		this.boxListManager.addBoxGroup(this, getIdentifier());
	}

	/**
	 * Unregisters the same way init registered: by identifier when there is one, otherwise by the
	 * group object itself.
	 */
	public void release() {
		listenerList = null;

		Object identifier = getIdentifier();
		if (identifier != null) {
			boxListManager.removeBoxGroup(identifier);
		} else {
			boxListManager.removeBoxGroup(this);
		}
	}

	/**
	 * Keys come from getKeys at the moment of the call. With keys {"a", "b"} the box is appended
	 * to both lists and one event carrying both keys is sent; a box with no keys is neither stored
	 * nor reported.
	 */
	public void boxAdded(BoxViewNode box) {
		Object[] keys = getKeys((BoxView) box);

		if (keys != null && keys.length > 0) {
			if (keyedBoxes == null) {
				keyedBoxes = new HashMap();
			}

			for (int i = 0; i < keys.length; i++) {
				Object key = keys[i];
				if (key != null) {
					Collection boxesForKey = getBoxesForKey(key);

					if (boxesForKey == null) {
						// getFirstBox and getLastBox read the ends of this list.
						boxesForKey = new SortedList();
						keyedBoxes.put(key, boxesForKey);
					}

					boxesForKey.add(box);
				}
			}

			notifyListener(true, box, keys);
		}
	}

	/**
	 * Keys are computed again from the box, so the box leaves the lists of its current keys; an
	 * event is sent whenever the key array is non-null, even if the box was in no list.
	 */
	public void boxRemoved(BoxViewNode box) {
		Object[] keys = getKeys((BoxView) box);

		if (keys != null) {
			for (int i = 0; i < keys.length; i++) {
				Object key = keys[i];

				Collection boxesForKey = getBoxesForKey(key);
				if (boxesForKey != null) {
					if (!boxesForKey.contains(box)) {
						boxesForKey.contains(box);
					}

					boxesForKey.remove(box);

					// Drops emptied lists so getBoxesForKey returns null rather than an empty
					// collection.
					if (boxesForKey.isEmpty()) {
						keyedBoxes.remove(key);
					}
				}
			}

			notifyListener(false, box, keys);
		}
	}

	public void modificationEnd() {
	}

	public boolean contains(BoxViewNode box) {
		return BoxListManager.isGroupMember(box, this);
	}

	/**
	 * Returns null when nothing is indexed or the key has no list.
	 */
	public final BoxView getFirstBox(Object key) {
		if (keyedBoxes == null) {
			return null;
		}

		SortedList list = (SortedList) keyedBoxes.get(key);
		if (list != null) {
			BoxView box = (BoxView) list.first();
			return box;
		}

		return null;
	}

	public final BoxView getLastBox(Object key) {
		if (keyedBoxes == null) {
			return null;
		}

		SortedList list = (SortedList) keyedBoxes.get(key);
		if (list != null) {
			BoxView box = (BoxView) list.last();
			return box;
		}

		return null;
	}

	/**
	 * Clears the index only; listeners stay and no events are sent.
	 */
	public void reset() {
		if (keyedBoxes != null && !keyedBoxes.isEmpty()) {
			keyedBoxes.clear();
		}
	}

	public final Collection getBoxesForKey(Object key) {
		return (keyedBoxes != null) ? (Collection) keyedBoxes.get(key) : null;
	}

	/**
	 * Merges the lists into a HashSet, so a box under several keys appears once and list order is
	 * lost. Example: a maps to [x, y] and b to [y]; keys {a, b} give {x, y}. No matches give null,
	 * not an empty set.
	 */
	public Collection getBoxesForKeys(Object[] keys) {
		Collection result = new HashSet();
		for (int i = 0; i < keys.length; i++) {
			Collection boxesForKey = getBoxesForKey(keys[i]);
			if (boxesForKey != null && !boxesForKey.isEmpty()) {
				result.addAll(boxesForKey);
			}
		}

		if (result.isEmpty()) {
			return null;
		}

		return result;
	}

	/**
	 * Must be implemented by subclass
	 */
	public abstract Object[] getKeys(BoxView box);

	/**
	 * Created in init and set to null by release; listener calls in between only.
	 */
	protected ArrayList listenerList;

	public void addListener(MapBoxGroupEventListener listener) {
		listenerList.add(listener);
	}

	public void removeListener(MapBoxGroupEventListener listener) {
		listenerList.remove(listener);
	}

	/**
	 * Listeners run in registration order on the calling thread; one that throws stops the rest,
	 * and the exception reaches the caller of boxAdded or boxRemoved.
	 */
	protected void notifyListener(boolean add, BoxViewNode boxViewNode, Object[] keys) {
		MapBoxGroupEvent event = new MapBoxGroupEvent(this, boxViewNode, keys, add);
		for (int i = 0; i < listenerList.size(); i++) {
			MapBoxGroupEventListener listener = (MapBoxGroupEventListener) listenerList.get(i);
			listener.handleEvent(event);
		}
	}

	/**
	 * Listener interface for MapBoxGroupEvents
	 */
	public static interface MapBoxGroupEventListener {
		public void handleEvent(MapBoxGroupEvent event);
	}

	/**
	 * Helper class for events.
	 */
	public static class MapBoxGroupEvent {
		private AbstractMapBoxGroup source;
		private BoxViewNode boxNode;
		private Object[] keys;
		private boolean add;

		/**
		 * Constructor for the MapBoxGroupEvent object
		 */
		public MapBoxGroupEvent(AbstractMapBoxGroup source, BoxViewNode boxNode, Object[] keys, boolean add) {
			this.source = source;
			this.boxNode = boxNode;
			this.keys = keys;
			this.add = add;
		}

		/**
		 * Gets the source attribute of the MapBoxGroupEvent object
		 * 
		 */
		public AbstractMapBoxGroup getSource() {
			return source;
		}

		/**
		 * Gets the box view node attribute of the MapBoxGroupEvent object
		 * 
		 */
		public BoxViewNode getBoxViewNode() {
			return boxNode;
		}

		/**
		 * Gets the keys attribute of the MapBoxGroupEvent object
		 * 
		 * @return The keys value
		 */
		public Object[] getKeys() {
			return keys;
		}

		/**
		 * Gets the add attribute of the MapBoxGroupEvent object
		 * 
		 */
		public boolean isAdd() {
			return add;
		}

		/**
		 * Gets the string representation of the MapBoxGroupEvent object
		 * 
		 */
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("MapBoxGroupEvent: \n");

			sb.append("source: ");
			sb.append(source);
			sb.append("\n");

			sb.append("boxViewNode: ");
			sb.append(getBoxViewNode());
			sb.append("\n");

			sb.append("keys: ");
			// Events are built only where the key array was already checked for null, so keys is
			// non-null here.
			for (int i = 0; i < keys.length; i++) {
				sb.append(keys[i]);
				sb.append(", ");
			}
			sb.append("\n");

			sb.append("add?: ");
			sb.append(isAdd());
			sb.append("\n");

			return sb.toString();
		}
	}

}
