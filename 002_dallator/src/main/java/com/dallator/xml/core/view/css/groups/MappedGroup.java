package com.dallator.xml.core.view.css.groups;

import com.dallator.util.RangeList;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Indexes boxes by one or more keys derived from each box; every key holds an ordered RangeList of
 * its boxes.
 */
public abstract class MappedGroup implements StyleGroup {

	private Map boxesByKey = null;

	private GroupManager owner;

	protected ArrayList listeners;

	
	public MappedGroup() {
		super();
	}

	public MappedGroup(GroupManager owner) {
		super();
		attach(owner);
	}

	
	/**
	 * Gets the key that will be used when registering
	 * this group within the specified {@code GroupManager}.
	 * @return key identifying this group, or <tt>null</tt>
	 */
	protected abstract Object getKey();
	
	
	/**
	 * Attaches this group to the specified {@code GroupManager} and registers
	 * by the result of {@code getKey()} for later reference.
	 * @param owner
	 */
	public void attach(GroupManager owner) {
		// Listeners must be created before any add or remove, because fireEvent dereferences the
		// list; a group built without attach() throws there.
		listeners = new ArrayList();
		this.owner = owner;
		this.owner.register(this, getKey());
	}
	
	
	/**
	 * Detaches the previously registered group from underlying manager.
	 */
	public void detach() {
		// After detach, any later add or remove throws in fireEvent until attach() is called
		// again.
		listeners = null;
		final Object key = getKey();
		if (key != null) {
			// Unregistering by key removes whatever group currently holds that key, which may not
			// be this one.
			this.owner.unregister(key);
		} else {
			this.owner.removeGroup(this);
		}
	}

	
	@Override
	public void add(Box box) {
		// Keys are derived from the box's current style, so they must be the same as at the time
		// of remove(), or the box stays filed under its old keys.
		final Object[] keys = getKeys((BoxView) box);
		if (keys != null && keys.length > 0) {
			if (boxesByKey == null) {
				boxesByKey = new HashMap();
			}
			Object key;
			Collection boxes;
			for (int k = 0; k < keys.length; k++) {
				key = keys[k]; 
				// Null keys are skipped, but the event still reports the full array.
				if (key != null) {
					boxes = getBoxes(key);
					if (boxes == null) {
						boxes = new RangeList();
						boxesByKey.put(key, boxes);
					}
					// A box with a repeated key is added once for each occurrence.
					boxes.add(box);
				}
			}
			fireEvent(true, box, keys);
		}
	}


	@Override
	public void remove(Box box) {
		final Object[] keys = getKeys((BoxView) box);
		if (keys != null) {
			Object key;
			Collection boxes;
			for (int i = 0; i < keys.length; i++) {
				key = keys[i];
				boxes = getBoxes(key);
				if (boxes != null) {
					// This branch has no effect; it only calls contains again.
					if (!boxes.contains(box)) {
						boxes.contains(box);
					}
					boxes.remove(box);
					if (boxes.isEmpty()) {
						// Empty key buckets are dropped so getBoxes(key) returns null rather than
						// an empty collection.
						boxesByKey.remove(key);
					}
				}
			}
			// Fired for any non-null array, even an empty one, unlike add() which fires only when
			// at least one key exists.
			fireEvent(false, box, keys);
		}
	}


	@Override
	public void flush() {
	}


	/**
	 * Gets a boolean indicating whether the given box is recorded as a member of this group.
	 * @param box box to look up
	 * @return <tt>true</tt> if the box is a member of this group.
	 */
	public boolean isMember(Box box) {
		return GroupManager.isMember(box, this);
	}


	/**
	 * Returns the <b>first</b> {@code BoxView} associated with the specified
	 * key, or null.
	 * @param key key to retrieve {@code Box} for
	 * @return <tt>BoxView</tt> or <code>null</code>, depending on prior calls
	 * to add() and remove().
	 */
	public final BoxView getFirstBox(Object key) {
		if (boxesByKey == null) {
			return null;
		} else {
			BoxView boxView;
			// The cast depends on add() storing every bucket as a RangeList.
			RangeList boxes = (RangeList)boxesByKey.get(key);
			if (boxes != null) {
				boxView = (BoxView) boxes.first();
			} else {
				boxView = null;
			}
			return boxView;
		}
	}
	
	/**
	 * Returns the <b>last</b> {@code BoxView} associated with the specified
	 * key, or null.
	 * @param key key to retrieve {@code Box} for
	 * @return <tt>BoxView</tt> or <code>null</code>, depending on prior calls
	 * to add() and remove().
	 */
	public final BoxView getLastBox(Object key) {
		if (boxesByKey == null) {
			return null;
		} else {
			BoxView boxView;
			RangeList boxes = (RangeList)boxesByKey.get(key);
			if (boxes != null) {
				boxView = (BoxView) boxes.last();
			} else {
				boxView = null;
			}
			return boxView;
		}
	}


	public void clear() {
		if (boxesByKey != null && !boxesByKey.isEmpty()) {
			boxesByKey.clear();
		}
	}


	/**
	 * Returns a Collection of assigned boxes mapped directly to the
	 * specified key, or <tt>null</tt>.
	 */
	public final Collection getBoxes(Object key) {
		return boxesByKey != null ? (Collection) boxesByKey.get(key) : null;
	}


	public Collection collectBoxes(Object[] keys) {
		Collection _boxes;
		HashSet result;
		result = new HashSet();
		for (int c = 0; c < keys.length; c++) {
			_boxes = getBoxes(keys[c]);
			if (_boxes != null && !_boxes.isEmpty()) {
				result.addAll(_boxes);
			}
		}
		// Merges the buckets into a set, so a box filed under several of the keys appears once;
		// null means no key matched any box.
		return result.isEmpty() ? null : result;
	}


	/**
	 * Gets the associated key(s) for a {@code BoxView} in this group.
	 * <br>
	 * <b>Note:</b> This method is also called when removing a {@code Box}
	 * from this group.
	 * @param box {@code Box} to get key(s) for
	 */
	public abstract Object[] getKeys(BoxView box);

	
	//------------------------------------------------------------------------------------------------------
	// event mechanism
	//------------------------------------------------------------------------------------------------------

	
	/**
	 * Registers the specified listener to be notified when 
	 * a BoxView is added to or removed from this group. 
	 * @param listener GroupListener implementation
	 */
	public void addListener(GroupListener listener) {
		listeners.add(listener);
	}

	
	public void removeListener(GroupListener listener) {
		listeners.remove(listener);
	}

	
	protected void fireEvent(boolean add, Box box, Object[] keys) {
		final MappedGroupEvent event = new MappedGroupEvent(this, box, keys, add);
		// Index-based iteration means a listener added during dispatch is also notified of this
		// event.
		for (int e = 0; e < listeners.size(); e++) {
			((GroupListener) listeners.get(e)).onEvent(event);
		}
	}

	
	//------------------------------------------------------------------------------------------------------
	// event related sub types
	//------------------------------------------------------------------------------------------------------

	
	/**
	 * Interface implemented by listeners that handle events fired when 
	 * BoxViews are added to or removed from a MappedGroup.
	 */
	public interface GroupListener {
		
		public void onEvent(MappedGroupEvent event);
		
	}

	
	/**
	 * Event fired when a BoxView is added to or removed from a MappedGroup.
	 */
	public static class MappedGroupEvent {

		private MappedGroup source;
		private Box box;
		private Object[] keys;
		private boolean add;
		
		
		/**
		 * Constructs an event object with the specified group, box, keys and kind.
		 * @param source group object that fired the event.
		 * @param box {@code Box} that was added or removed.
		 * @param keys key(s) used internally to address the specified {@code Box}.
		 * @param add <tt>true</tt> to indicate an add event, false to indicate a remove event.
		 */
		public MappedGroupEvent(MappedGroup source, Box box, Object[] keys, boolean add) {
			this.source = source;
			this.box = box;
			this.keys = keys;
			this.add = add;
		}


		/**
		 * Gets the source object of this event.
		 * @return MappedGroup implementation that fired this event.
		 */
		public MappedGroup getSource() {
			return source;
		}

		
		/**
		 * Gets the {@code Box} encapsulated by this event.
		 * @return Box that was added to or removed from the underlying group.
		 */
		public Box getBox() {
			return box;
		}

		/**
		 * Gets the keys encapsulated by this event.
		 * @return keys of the box that was added to or removed from the underlying group.
		 */
		public Object[] getKeys() {
			return keys;
		}

		/**
		 * Gets a boolean indicating whether the event is an add event or a remove event.
		 * @return <tt>true</tt> to indicate a add event, false to indicate a remove event.
		 */
		public boolean isAdd() {
			return add;
		}

		
		/**
		 * Gets a String representation of this event.
		 * @return String with parameter values printed out.
		 */
		@Override
		public String toString() {
			final StringBuffer s = new StringBuffer();
			s.append("MapBoxGroupEvent: \n");
			s.append("source: ");
			s.append(source);
			s.append("\n");
			s.append("boxViewNode: ");
			s.append(getBox());
			s.append("\n");
			s.append("keys: ");
			// Throws if the event was built with a null keys array; every key is followed by ", ",
			// including the last.
			for (int k = 0; k < keys.length; k++) {
				s.append(keys[k]);
				s.append(", ");
			}
			s.append("\n");
			s.append("add?: ");
			s.append(isAdd());
			s.append("\n");
			return s.toString();
		}
		
	}
	
}
