package com.dallator.xml.core.view.css.groups;

import com.dallator.util.GeneralUtils;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public abstract class AbstractGroup implements StyleGroup {

	/**
	 * Created lazily by ensureBoxes(); null means no box was ever added, and the size queries
	 * treat it as empty.
	 */
	protected Collection boxes = null;
	protected Collection<BoxListener> listeners;


	public AbstractGroup() {
		super();
	}

	public AbstractGroup(ViewRoot owner) {
		super();
		// Joins the manager's group list without a key, so a later keyed registration cannot
		// replace this group.
		owner.getBoxListManager().addGroup(this);
	}

	public AbstractGroup(GroupManager owner, Object key) {
		super();
		// Registering under a key replaces any other group already held by the manager under that
		// key.
		owner.register(this, key);
	}

	/**
	 * Removes all boxes from this group.
	 */
	public void clear() {
		if (boxes != null) {
			boxes.clear();
		}
	}

	/**
	 * Creates and initializes a new collection of boxes on demand.
	 * @return collection
	 */
	public Collection createBoxes() {
		return new ArrayList();
	}

	/**
	 * Creates the collection of boxes held by this group if it does not exist yet.
	 */
	protected final void ensureBoxes() {
		if (boxes == null) {
			boxes = createBoxes();
		}
	}

	/**
	 * Returns the collection of boxes held by this group.
	 */
	public Collection getBoxes() {
		return boxes;
	}

	/**
	 * Indicates whether this group has not yet been assigned any boxes.
	 * @return <tt>true</tt> unless at least 1 box is  assigned to this group.
	 */
	public boolean isEmpty() {
		return (boxes == null || boxes.isEmpty());
	}

	/**
	 * Returns number of boxes held by this group at time of invokation.
	 */
	public int size() {
		if (boxes == null) {
			return 0;
		} else {
			return boxes.size();
		}
	}

	/**
	 * Gets a boolean indicating whether the specified box is a member of this group.
	 * @return <tt>true</tt> if the box is a member.
	 */
	public boolean contains2(Box box) {
		return GroupManager.isMember(box, this);
	}

	/**
	 * Assigns the specified box to this group and notifies the listeners.
	 */
	@Override
	public void add(Box box) {
		ensureBoxes();
		// Membership is tracked by the GroupManager through the box's group set, so a duplicate
		// add here means that bookkeeping went out of step.
		assert !boxes.contains(box);
		boxes.add(box);
		// Listeners are told only after the box is stored, so a callback sees the new member in
		// getBoxes().
		notifyListeners((BoxView)box, true);
	}
	
	/**
	 * Removes the specified box from this group.
	 */
	@Override
	public void remove(Box box) {
		assert boxes != null;
		// With assertions off, this creates the collection, so removing from an untouched group is
		// a silent no-op apart from the listener call.
		ensureBoxes();
		if (boxes != null) {
			boxes.remove(box);
			// Listeners are notified even when the box was not in the collection.
			notifyListeners((BoxView)box, false);
		}
	}


	/**
	 * Does nothing by default.
	 */
	@Override
	public void flush() {
	}
	
	
	/**
	 * Returns a textual representation of this group and its members, without recursion.
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(GeneralUtils.getClassSimpleName(getClass()));
		buffer.append("[");
		buffer.append(hashCode());
		buffer.append("] - size: ");
		buffer.append(size());
		buffer.append("\n");
		if (boxes != null && !boxes.isEmpty()) {
			Iterator iterator = boxes.iterator();
			Box box;
			while (iterator.hasNext()) {
				box = (Box)iterator.next();
				buffer.append(box);
				buffer.append("\n");
			}
		}
		return buffer.toString();
	}
	

	public boolean addListener(BoxListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<BoxListener>();
		}
		return listeners.add(listener);
	}


	public boolean removeListener(BoxListener listener) {
		if (listeners != null) {
			return listeners.remove(listener);
		} else {
			return false;
		}
	}

	
	public void notifyListeners(BoxView viewBox, boolean onAdd) {
		if (listeners != null) {
			// Listeners are called in the order they were added; adding or removing one from
			// inside a callback throws ConcurrentModificationException.
			for (BoxListener listener : listeners) {
				if (onAdd) {
					listener.onAdded(viewBox);
				} else {
					listener.onRemoved(viewBox);
				}
			}
		}
	}
	
	
	public interface BoxListener {
		void onAdded(BoxView viewBox);
		void onRemoved(BoxView viewBox);
	}
	
}
