/*
 * Registers the box groups of one view root and keeps each box's membership up to date.
 * checkBoxMemberships asks every group whether a box belongs, updates the box's own group set and
 * calls boxAdded or boxRemoved, marking that group changed. modificationEnd then calls each
 * changed group once and clears its flag. Exceptions from groups are logged through the view root
 * and do not stop the loop.
 */
package com.dallator.xml.core.view.css.lists;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.crossreferences.TargetCounterBoxGroup;
import com.dallator.xml.core.view.css.crossreferences.TargetTextBoxGroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class BoxListManager {

	ViewRoot viewRoot;

	public BoxListManager(ViewRoot viewRoot) {
		this.viewRoot = viewRoot;

		// Field initializers run before this body, so the maps exist when these groups register
		// themselves from their constructors.
		new AnchorBoxGroup(this);
		new TargetCounterBoxGroup(this);
		new TargetTextBoxGroup(this);
		new InnerViewRootBoxGroup(this);
	}

	/**
	 * Putting the same group again under the same identifier changes nothing; a different group
	 * under that identifier replaces the old one, which is unregistered first. A null identifier
	 * registers the group by object only.
	 */
	public void addBoxGroup(BoxGroup boxGroup, Object identifier) {
		if (boxGroup == null) {
			return;
		}

		BoxGroup old = null;

		if (identifier != null) {
			old = (BoxGroup) groupsByIdentifier.put(identifier, boxGroup);
		}

		if (boxGroup != null && boxGroup != old) {
			unregisterGroup(old);
			addBoxGroup(boxGroup);
		}
	}

	/**
	 * True only if a group was held under the identifier and was still registered.
	 */
	public boolean removeBoxGroup(Object identifier) {
		if (identifier != null) {
			BoxGroup old = (BoxGroup) groupsByIdentifier.remove(identifier);
			return unregisterGroup(old);
		} else {
			return false;
		}
	}

	public BoxGroup getBoxGroup(Object identifier) {
		return (BoxGroup) groupsByIdentifier.get(identifier);
	}

	/**
	 * New groups start with no pending change; adding a group again clears its flag.
	 */
	public void addBoxGroup(BoxGroup boxGroup) {
		if (boxGroup == null) {
			return;
		}

		changedFlags.put(boxGroup, Boolean.FALSE);
	}

	/**
	 * Removes every identifier entry that points to this group through the map's values view.
	 */
	public boolean removeBoxGroup(BoxGroup boxGroup) {
		if (boxGroup != null) {
			groupsByIdentifier.values().remove(boxGroup);
			return unregisterGroup(boxGroup);
		} else {
			return false;
		}
	}

	/**
	 * True only when the group was in the change-flag map.
	 */
	private boolean unregisterGroup(BoxGroup old) {
		boolean result = false;

		if (old != null) {
			result = changedFlags.remove(old) != null;
		}
		return result;
	}

	/**
	 * Checks the BoxGroup memberships of the given box and adds it to or removes it from the
	 * groups accordingly.
	 */
	public void checkBoxMemberships(BoxViewNode box) {
		if (changedFlags.isEmpty()) {
			return;
		}

		// Iterates in registration order, because changedFlags is a LinkedHashMap.
		Set entries = changedFlags.entrySet();
		for (Iterator entryIt = entries.iterator(); entryIt.hasNext();) {
			Map.Entry entry = (Map.Entry) entryIt.next();

			BoxGroup boxGroup = (BoxGroup) entry.getKey();
			// The group set lives on the box and is created on first membership, with room for 5
			// groups.
			HashSet groups = box.getGroups();

			boolean isMember = false;
			try {
				// If isMember throws, the box is treated as not a member, so it leaves the group
				// if it was in it.
				isMember = boxGroup.isMember(box);
			} catch (Throwable t) {
				viewRoot.logException(t, null);
			}
			if (isMember) {
				// add to group
				if (groups == null) {
					groups = new HashSet(5);
					box.setGroups(groups);
				}

				// check, if this is a new entry
				if (groups.add(boxGroup)) {
					try {
						boxGroup.boxAdded(box);
					} catch (Throwable t) {
						viewRoot.logException(t, null);
					}
					// Replacing an entry's value is not a structural change, so the iteration
					// stays valid.
					entry.setValue(Boolean.TRUE);
				}
			} else {
				// remove from membership, if necessary
				if (groups != null && groups.remove(boxGroup)) {
					try {
						boxGroup.boxRemoved(box);
					} catch (Throwable t) {
						viewRoot.logException(t, null);
					}
					entry.setValue(Boolean.TRUE);
				}
			}
		}
	}

	/**
	 * Removes a box/node from all its BoxGroups
	 */
	public void removeBoxMemberships(BoxViewNode box) {
		// Used when a box goes away: each of its groups gets boxRemoved and is marked changed,
		// then the box's set is dropped.
		Set groups = box.getGroups();
		if (groups == null || groups.isEmpty()) {
			return;
		}

		for (Iterator groupIt = groups.iterator(); groupIt.hasNext();) {
			BoxGroup group = (BoxGroup) groupIt.next();
			try {
				group.boxRemoved(box);
			} catch (Throwable t) {
				viewRoot.logException(t, null);
			}
			assert changedFlags.containsKey(group);
			changedFlags.put(group, Boolean.TRUE);

		}

		box.setGroups(null);
	}

	/**
	 * Shared membership test used by the groups' contains methods.
	 */
	static final boolean isGroupMember(BoxViewNode box, BoxGroup callingMapBoxGroup) {
		Set groups = box.getGroups();
		return (groups != null && groups.contains(callingMapBoxGroup));
	}

	/**
	 * Notifies all BoxGroups that changed since the last call, so they can do final modifications.
	 */
	public void modificationEnd() {
		// Each flag is reset before the group's callback runs, so a change made during that
		// callback stays pending for the next call.
		if (changedFlags.isEmpty()) {
			return;
		}

		Set entries = changedFlags.entrySet();
		for (Iterator entryIt = entries.iterator(); entryIt.hasNext();) {
			Map.Entry entry = (Map.Entry) entryIt.next();

			Boolean b = (Boolean) entry.getValue();
			if (b.booleanValue()) {
				entry.setValue(Boolean.FALSE);
				((BoxGroup) entry.getKey()).modificationEnd();
			}
		}

	}

	/**
	 * Debugging method to check that the collection based BoxGroups are cleared. Non-empty
	 * collection groups and all map groups are reset.
	 * 
	 * @return false if a collection based BoxGroup was not empty
	 */
	public boolean checkBoxGroupContentConsistency() {

		// Map groups are always reset and never affect the result; collection groups are reset
		// only when non-empty, and then the result becomes false.
		if (changedFlags.isEmpty()) {
			return true;
		}

		Set entries = changedFlags.entrySet();
		boolean result = true;
		for (Iterator entryIt = entries.iterator(); entryIt.hasNext();) {
			Map.Entry entry = (Map.Entry) entryIt.next();

			BoxGroup boxGroup = (BoxGroup) entry.getKey();
			if (boxGroup instanceof AbstractCollectionBoxGroup) {
				AbstractCollectionBoxGroup collection = (AbstractCollectionBoxGroup) boxGroup;
				if (collection.getBoxGroupCollection() != null && !collection.getBoxGroupCollection().isEmpty()) {
					collection.reset();
					result = false;
				}
			} else if (boxGroup instanceof AbstractMapBoxGroup) {
				((AbstractMapBoxGroup) boxGroup).reset();
			}
		}

		return result;
	}

	/**
	 * Every registered group mapped to TRUE if it changed since the last modificationEnd.
	 */
	private LinkedHashMap changedFlags = new LinkedHashMap();

	/**
	 * Identifier to group, for getBoxGroup and replacement on re-registration.
	 */
	private Map groupsByIdentifier = new HashMap();
}
