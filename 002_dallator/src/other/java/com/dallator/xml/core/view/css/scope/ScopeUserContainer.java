package com.dallator.xml.core.view.css.scope;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.scope.namedStrings.NamedStringEntry;
import com.dallator.xml.core.view.css.targets.TargetMap;

import java.util.ArrayList;
import java.util.List;

/**
 * This container manages boxes and scopes that refer to the scope.
 */
public class ScopeUserContainer {

	/** used to store boxes whose update depend on the scope */
	protected List<Box> users = null;

	/** used to store scopes whose update depend on the scope */
	protected List<Scope> subScopes = null;

	/** used to store boxes with targetProperty whose update depend on this scope */
	protected TargetMap targetUsers = null;

	/** scope that owns this container */
	protected Scope owner = null;

	public ScopeUserContainer(Scope owner) {
		this.owner = owner;
	}

	/**
	 * Clear all users, subscopes and targets
	 */
	void clear() {
		users = null;
		if (subScopes != null) {
			for (int i = 0; i < subScopes.size(); i++) {
				Scope scope = subScopes.get(i);
				scope.getParentScope().removeSubScope(scope);
			}
			subScopes = null;
		}
		targetUsers = null;
	}

	/**
	 * @return <code>true</code> when nothing uses this scope and
	 *         <code>false</code> otherwise
	 */
	public boolean isEmpty() {
		return (users == null || users.isEmpty())
				&& (subScopes == null || subScopes.isEmpty())
				&& (targetUsers == null || targetUsers.isEmpty());
	}

	/**
	 * add another user to this scope
	 * 
	 * @param box
	 */
	public void addUser(Box box) {
		// Users stay sorted by Box.compareTo, without duplicates. The box's content is invalidated
		// only when it was actually inserted.
		boolean success = false;
		if (users == null) {
			users = new ArrayList<Box>();
		}
		if (users.isEmpty()) {
			success = users.add(box);
		} else if (!users.contains(box)) {
			int index = findInsertIndex(box);
			int originSize = users.size();
			users.add(index, box);
			success = originSize < users.size();
		}

		if (success) {
			if (isInvalidationEnabled()) {
				ScopeHelper.invalidateContent(box);
			}
		}
	}

	/**
	 * get the index where a new element should be added, or the index of an
	 * equal element
	 * 
	 * @param box
	 * @return the index in the users list
	 */
	private int findInsertIndex(Box box) {
		// Binary search. For users [a, c, e] and box d: mid 1 gives c < d, so min becomes 2; mid 2
		// gives e > d with mid == min, so it returns 2.
		int min = 0;
		int max = users.size();
		while (min < max) {
			int mid = min + ((max - min) / 2);
			int diff = box.compareTo(users.get(mid));
			if (diff > 0) {
				if (mid == max) {
					return max + 1;
				} else {
					min = mid + 1;
				}
			} else if (diff < 0) {
				if (mid == min) {
					return min;
				} else {
					max = mid;
				}
			} else {
				return mid;
			}
		}
		return max;
	}

	/**
	 * remove a user from this scope
	 * 
	 * @param box
	 */
	public void removeUser(Box box) {
		if (users != null && !users.isEmpty()) {
			users.remove(box);
		}
	}

	/**
	 * handle a change in style code of another user
	 * 
	 * @param event
	 */
	@SuppressWarnings("unchecked")
	public void handleChange(ScopeEvent event) {
		if (isAutoUpdateEnabled()) {
			if (users != null && !users.isEmpty()) {
				ValueRange<?> valueRange = event.getHandle();
				if (valueRange.hasChanged() || valueRange.isRegistered()) {

					int min;
					int max;
					// A named string entry invalidates all users. Other ranges invalidate only the
					// users from the range's start box up to its computed end.
					if (valueRange.getClass() == NamedStringEntry.class) {
						min = 0;
						max = users.size() - 1;
					} else {
						Box start = valueRange.getBox();
						Box end = findRangeEnd(valueRange);

						min = findInsertIndex(start);
						max = findInsertIndex(end);
					}
					
					if (min > -1) {
						// max can equal the list size when the end lies after every user, so the
						// index is also checked against the size.
						for (int i = min; i <= max && i < users.size(); i++) {
							Box targetBox = users.get(i);
							if (targetBox != null) {
								if (isInvalidationEnabled()) {
									ScopeHelper.invalidateContent(targetBox);
								}
							}
						}
					}
				}
			}

			if (targetUsers != null && !targetUsers.isEmpty()) {
				targetUsers.refreshAll();
			}
		}

		// Sub-scopes are notified even when auto-update is off, each with its current value range.
		if (subScopes != null && !subScopes.isEmpty()) {
			int count = subScopes.size();
			for (int i = 0; i < count; i++) {
				Scope subScope = subScopes.get(i);
				SortedScopeList<?, ?> list = subScope.getValueRanges();
				ValueRange<?> valueRange = list.current;
				ScopeEvent subEvent = new ScopeEvent(subScope, valueRange);
				subScope.getUserContainer().handleChange(subEvent);
			}
		}

		finishChange(event);
	}

	/**
	 * Sent when handling of updating scopes completes.
	 * 
	 * This allows for an extended class to act on all changes regardless if it
	 * has direct users.
	 * 
	 * @param event
	 */
	public void finishChange(ScopeEvent event) {
		if (targetUsers != null && !targetUsers.isEmpty()) {
			targetUsers.refreshAll();
		}
	}

	/**
	 * @param range
	 * @return the last box affected by the given value range
	 */
	private Box findRangeEnd(ValueRange<?> range) {
		// By default the end is the last descendant of the scope range's last twin. It is narrowed
		// when a later value range exists.
		Box end = owner.getRange().getLastTwin().getLastDescendant();
		SortedScopeList scopeList = owner.getValueRanges();
		int count = scopeList.size();
		int position = scopeList.findNextRelevant(range);
		if (position > -1 && position < count) {
			ValueRange<?> result = scopeList.get(position);
			end = result.getBox().getLastTwin().getLastDescendant();
			if (position + 1 < count) {
				ValueRange<?> next = scopeList.get(position + 1);
				// If the next range starts before the end found so far, the end becomes the box
				// just before it: the previous sibling's last descendant, or otherwise the
				// parent's last twin.
				if (end.compareTo(next.getBox()) > 0) {
					Box nextStart = next.getBox().getFirstTwin();
					if (nextStart.getPreviousSibling() != null) {
						end = nextStart.getPreviousSibling().getLastTwin().getLastDescendant();
					} else {
						end = nextStart.getParent().getLastTwin();
					}
				}
			}
		}
		return end;
	}

	/**
	 * add another scope that depends on this scope to this scope
	 * 
	 * @param parentScope
	 * @param subScope
	 */
	void addSubScope(Scope parentScope, Scope subScope) {
		if (subScopes == null) {
			subScopes = new ArrayList<Scope>();
		}
		if (!subScopes.contains(subScope)) {
			subScopes.add(subScope);
			subScope.setParentScope(parentScope);
		}
	}

	/**
	 * remove a scope from this scope
	 * 
	 * @param index
	 */
	Scope removeSubScopeAt(int index) {
		// The index must be valid. The sub-scope is unlinked from its parent and, if it has a
		// manager, removed from that manager too.
		Scope subScope = subScopes.remove(index);
		subScope.setParentScope((Scope) null);
		if (subScope.getScopeManager() != null) {
			subScope.getScopeManager().removeScope(subScope);
		}
		return subScope;
	}

	/**
	 * @param subScope
	 */
	Scope removeSubScope(Scope subScope) {
		if (subScopes != null) {
			int index = subScopes.indexOf(subScope);
			if (index >= 0) {
				return removeSubScopeAt(index);
			}
		}
		return null;
	}

	public TargetMap getTargetUsers() {
		if (targetUsers == null) {
			targetUsers = new TargetMap();
		}
		return targetUsers;
	}

	/**
	 * virtual flag that indicates whether this scope can be dropped
	 */
	public boolean isIdle() {
		return (users == null || users.isEmpty())
				&& (subScopes == null || subScopes.isEmpty())
				&& (targetUsers == null || targetUsers.isEmpty());
	}

	/**
	 * When this scope's manager has invalidation off, the parent scope's manager decides. With no
	 * parent it is off.
	 */
	private boolean isInvalidationEnabled() {
		if (!owner.getScopeManager().isInvalidationEnabled()) {
      Scope parent = owner.getParentScope();
      if (parent != null) {
        return parent.getScopeManager().isInvalidationEnabled();
      } else {
        return false;
      }
    } else {
      return true;
    }
	}

	/**
	 * When auto-update is off here, the parent scope's manager decides. With no parent it is off.
	 */
	private boolean isAutoUpdateEnabled() {
		if (!owner.getScopeManager().isAutoUpdateEnabled()) {
      Scope parent = owner.getParentScope();
      if (parent != null) {
        return parent.getScopeManager().isAutoUpdateEnabled();
      } else {
        return false;
      }
    } else {
      return true;
    }
	}

	public List<Box> getUsers() {
		return users;
	}

	public List<Scope> getSubScopes() {
		return subScopes;
	}

	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append("ScopeUserContainer [");
		b.append(hashCode());
		b.append("] : size = ");
		b.append(users.size());
		b.append("\nregistered user boxes");
		for (int i = 0; i < users.size(); i++) {
			b.append("\n\t");
			b.append(users.get(i));
		}
		b.append("\nregistered target user boxes");
		b.append("\n\t not available yet");
		b.append("\nregistered sub scopes");
		b.append("\n\t not available yet");
		return b.toString();
	}

	/**
	 * Throws when there are no users.
	 */
	public Box getFirstUser() {
		return users.get(0);
	}

	public int getUserCount() {
		return (users == null) ? 0 : users.size();
	}

	public Box getUser(int pos) {
		if (users == null) {
			return null;
		} else {
			return (pos < users.size()) ? users.get(pos) : null;
		}
	}

	/**
	 * Returns -1 when empty, so the entry counts as being before every user.
	 */
	int compareToFirstUser(Box entry) {
		if (users == null || users.isEmpty()) {
			return -1;
		} else {
			return entry.compareTo(getUser(0));
		}
	}
}
