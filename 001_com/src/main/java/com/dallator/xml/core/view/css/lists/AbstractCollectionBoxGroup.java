/*
 * Keeps the boxes of one group in a plain collection that is created only when the first box
 * arrives. The constructors register the group with a BoxListManager, which then calls boxAdded
 * and boxRemoved as each box's membership changes; subclasses decide membership through isMember.
 * Membership tests go through the group set stored on each box, not through the collection.
 */
package com.dallator.xml.core.view.css.lists;

import com.dallator.util.SystemToolkit;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public abstract class AbstractCollectionBoxGroup implements BoxGroup {

	protected Collection boxGroupCollection = null;

	public AbstractCollectionBoxGroup() {

	}

	public AbstractCollectionBoxGroup(ViewRoot viewRoot) {
		// Registered without an identifier, so the manager tracks it for change flags but
		// getBoxGroup cannot find it.
		BoxListManager boxListManager = viewRoot.getBoxListManager();
		boxListManager.addBoxGroup(this);
	}

	public AbstractCollectionBoxGroup(BoxListManager boxListManager, Object identifier) {
		// Keyed registration; a different group already held under the same identifier is
		// unregistered by the manager.
		boxListManager.addBoxGroup(this, identifier);
	}

	/**
	 * Empties the collection but keeps the same collection object for reuse.
	 */
	public void reset() {
		if (boxGroupCollection != null) {
			boxGroupCollection.clear();
		}
	}

	/**
	 * @return a new, empty collection for the boxes of this group.
	 */
	public Collection initCollection() {
		return new ArrayList();
	}

	/**
	 * Every addition goes through here, so overriding initCollection only changes the collection
	 * type, never when it is created.
	 */
	protected final void ensureCollection() {
		if (boxGroupCollection == null) {
			boxGroupCollection = initCollection();
		}
	}

	public Collection getBoxGroupCollection() {
		return boxGroupCollection;
	}

	/**
	 * A group that never received a box has a null collection and still counts as empty.
	 */
	public boolean isEmpty() {
		return boxGroupCollection == null || boxGroupCollection.isEmpty();
	}

	public int size() {
		if (boxGroupCollection == null) {
			return 0;
		}
		return boxGroupCollection.size();
	}

	/**
	 * Answers from the box's group set kept by BoxListManager, so it does not scan the collection.
	 */
	public boolean contains(BoxViewNode box) {
		return BoxListManager.isGroupMember(box, this);
	}

	public void boxAdded(BoxViewNode box) {
		ensureCollection();
		// The manager calls boxAdded only when the box's group set newly gains this group, so a
		// duplicate here means the two records disagree.
		assert !boxGroupCollection.contains(box);
		boxGroupCollection.add(box);
	}

	public void boxRemoved(BoxViewNode box) {
		assert boxGroupCollection != null;
		// If no box was ever added, this creates an empty collection and the remove below does
		// nothing.
		ensureCollection();

		if (boxGroupCollection != null) {
			boxGroupCollection.remove(box);
		}
	}

	public void modificationEnd() {
	}

	/**
	 * Prints class name, hash code and size, then one box per line.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append(SystemToolkit.getSimpleClassName(getClass()));
		sb.append("[");
		sb.append(hashCode());
		sb.append("]");
		sb.append(" - size: ");
		sb.append(size());
		sb.append("\n");
		
		if (boxGroupCollection != null && !boxGroupCollection.isEmpty()) {
			for (Iterator it = boxGroupCollection.iterator(); it.hasNext();) {
				BoxViewNode boxNode = (BoxViewNode) it.next();
				sb.append(boxNode);
				sb.append("\n");
			}
		}

		return sb.toString();
	}

}
