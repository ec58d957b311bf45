/*
 * Tracks which layout boxes, sub scopes and dependency-registry targets rely on a scope, and
 * releases them when one of its value ranges changes. Users are kept ordered by compareToByOrder
 * through a binary search, so a change spanning two nodes maps to a span of user indices. dispatch
 * collects the affected laid-out boxes in deferredBoxes and releases them straight away only while
 * transiting; otherwise they wait for flushPending. Target users are notified through the
 * registry, and each sub scope is sent a fresh Change built from its own current value range.
 * Updating and dispatching depend on the owner's manager being valid or enabled, with a fallback
 * to the parent scope's manager.
 */
package com.dallator.xml.core.view.scope;

import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.inline.ContentGenerator;
import com.dallator.xml.core.view.pseudocontent.DependencyRegistry;
import com.dallator.xml.core.view.stringset.StringSetEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the user boxes, the sub scopes and the target users of a {@link Scope}.
 */
public class ScopeUserContainer {
	/**
	 * An insertion-ordered set, so a box deferred by several dispatches is released once per
	 * flush, in the order it was first deferred.
	 */
	private Set<LayoutBox> deferredBoxes = new LinkedHashSet<LayoutBox>(); 

	/**
	 * Kept sorted by compareToByOrder, which findInsertIndex and the index span in dispatch rely
	 * on; created lazily by the first addUser.
	 */
	protected List<LayoutBox> userBoxes = null;
	protected List<Scope> subScopes = null;
	protected DependencyRegistry targetUsers = null;
	
	protected Scope owner = null;
	
	/**
	 * @param owner
	 */
	public ScopeUserContainer(Scope owner) {
		this.owner = owner;
	}

	void clear() {
		if (userBoxes != null) {
			userBoxes = null;
		}
		
		if (subScopes != null) {
			for (int i=0; i<subScopes.size(); i++) {
				Scope aScope = subScopes.get(i);
				aScope.getParent().removeSubScope(aScope);
			}
			subScopes = null;
		}
		
		if (targetUsers != null) {
			targetUsers = null;
		}
	}

	public boolean isUnused() {
		return (userBoxes == null || userBoxes.isEmpty())
			&& (subScopes == null || subScopes.isEmpty()) 
			&& (targetUsers == null || targetUsers.isEmpty()); 
	}
	
	/**
	 * Add a single box to the list of users of
	 * this scope using a sorted insert.
	 */
	public void addUser(LayoutBox box) {
		// A box that is already listed is not added again, so changed stays false and the box is
		// not released.
		boolean changed = false;
		if (userBoxes == null) {
			userBoxes = new ArrayList<LayoutBox>();
		}
		
		if (userBoxes.isEmpty()) {
			changed = userBoxes.add(box);
		}
		else {
			if (!userBoxes.contains(box)) {
				// get the sorted insertion index
				int idx = findInsertIndex(box);
				int size = userBoxes.size();
				userBoxes.add(idx, box);
				changed = (size < userBoxes.size());
			}
		}

		// When neither the owner's manager nor the parent's is valid, the box is only recorded and
		// is released by a later dispatch.
		if (changed && canUpdate()) {
			BoxReleaser.release(box);
		}
	}
	
	/*
	 * Binary search for the position of the box in the user boxes, ordered by compareToByOrder().
	 */
	private int findInsertIndex(LayoutBox box) {
		// Binary search over the half-open range [min, max). Example: users at orders 10, 20 and
		// 30 and a box at 25: mid=1 (20) gives c>0, so min=2; mid=2 (30) gives c<0 with mid==min,
		// so 2 is returned and the box goes between 20 and 30. An equal box returns its own index.
		int min = 0;
		int max = size();

		while (min < max) {
			int mid = min + (max-min)/2;
			LayoutBox aBox = userBoxes.get(mid);
			int c = box.compareToByOrder(aBox);
			
			if (c > 0) {
				if (mid == max) {
					return max + 1;					
				}
				min = mid + 1;
			}
			else if (c < 0) {
				if (mid == min) {
					return min;
				}
				max = mid;
			}
			else {
				return mid;					
			}
		}

		// Here min equals max, the position after every smaller box; for an empty list this is 0.
		return max;
	}	

	public void removeUser(LayoutBox box) {
		if (userBoxes != null && !userBoxes.isEmpty()) {
			userBoxes.remove(box);
		}
	}

	/**
	 * Releases the user boxes that are affected by a value range change and passes the
	 * change on to the target users and the sub scopes.
	 */
	public void dispatch(Change change, boolean isTransiting) {
		if (canDispatch()) {
			if (userBoxes != null && !userBoxes.isEmpty()) {
				ValueRange from = change.getFrom();
				
				// Ranges that are neither changed nor marked release no user boxes but still reach
				// notifyTarget and the sub scopes.
				if (from.isChanged() || from.isMarked()) {
					int fidx = 0;
					int tidx = 0;
					// The class is compared exactly, so a subclass of StringSetEntry takes the
					// node-span branch.
					if (from.getClass() == StringSetEntry.class) {
						/*
						 * String set entries affect all user boxes.
						 */
						fidx = 0;
						tidx = userBoxes.size() - 1; 
					}
					else {
						/*
						 * Without a target range, the end node is resolved
						 * from the neighbour of the changed value range.
						 */
						ValueRange to = change.getTo();
						LayoutBox fnode = from.getNode();
						LayoutBox tnode = to != null ? to.getNode() : resolveNeighbour(from);

						// findInsertIndex returns a position rather than a match: a user equal to
						// the node is found at its own index, otherwise the index of the first
						// user after it.
						fidx = findInsertIndex(fnode);
						if (fnode == tnode) {	
							tidx = fidx;
						}
						else {
							tidx = findInsertIndex(tnode);
						}
					}
					
					if (fidx > -1 && canUpdate()) {
						// Also bounded by the list size, because tidx can equal size when tnode
						// lies after every user.
						for (int i=fidx; i<=tidx && i<userBoxes.size(); i++) {
							LayoutBox uBox = userBoxes.get(i);

							if (uBox != null) {
								// Laid-out boxes are deferred for a refresh; the others are not
								// refreshed, and generated text among them only has its text
								// cleared.
								if (uBox.isLayouted() && !uBox.isLayoutSuppressed()) {
									deferredBoxes.add(uBox);
								}
								else {
									if (uBox.isGeneratedText()) {
										((ContentGenerator) uBox.getLayoutNode()).clearText();
									}
								}
							}							
						}
						
						// Without transiting, the deferred boxes stay in the set until
						// flushPending is called.
						if (isTransiting) {
							flushPending();							
						}
					}
				}
			}
			
			notifyTarget(change);
		}
		
		// Sub scopes are visited even when this container cannot dispatch; each child's dispatch
		// checks its own gating.
		if (subScopes != null && !subScopes.isEmpty()) {
			int size = subScopes.size();
			
			for (int i=0; i<size; i++) {
				Scope aScope = subScopes.get(i);

				// The Change has no target range, so each child finds its end node with
				// resolveNeighbour.
				ValueRange vRange = aScope.getValueRanges().current; 
				Change vRangeChange = new Change(aScope, vRange, null);
				
				aScope.getUserContainer().dispatch(vRangeChange, isTransiting);
			}
		}
	}
	
	public void flushPending() {
		if (deferredBoxes.isEmpty()) {
			return;
		}
		else {
			Iterator<LayoutBox> it = deferredBoxes.iterator();
			
			while (it.hasNext()) {
				LayoutBox aUBox = it.next();
				// The box is removed through the iterator before it is released, so the set is
				// emptied as the loop goes.
				it.remove();
				BoxReleaser.release(aUBox);
			}			
		}
	}
	
	public void notifyTarget(Change change) {
		if (targetUsers != null && !targetUsers.isEmpty()) {
			targetUsers.releaseRange(change.getFrom(), change.getTo());
		}
	}
	
	/**
	 * The default end is the last leaf of the owner range's tail. If a later value range exists
	 * and its node lies before that end, the end moves to the box just before that range's twin
	 * head: the last leaf of the previous sibling's tail, or the parent's tail when there is no
	 * previous sibling.
	 */
	private LayoutBox resolveNeighbour(ValueRange vRange) {
		LayoutBox range = owner.getRange().getTwinTail().getLastLeaf();
		OrderedItemList ranges = owner.getValueRanges();

		int count = ranges.size();
		int idx = ranges.indexOfItem(vRange);
		
		if (idx > -1 && idx < count) {
			ValueRange vXRange = ranges.getItemAt(idx);
			
			if (idx+1 < count) {
				vXRange = ranges.getItemAt(idx+1);
				
				if (range.compareToByOrder(vXRange.getNode()) > 0) {
					LayoutBox nextBox = vXRange.getNode().getTwinHead();
					
					if (nextBox.getPrevSibling() != null) {
						nextBox = nextBox.getPrevSibling().getTwinTail().getLastLeaf();
					}
					else {
						nextBox = nextBox.getParent().getTwinTail();
					}
					
					range = nextBox; 
				}
			}
		}
		
		return range;
	}
	
	/**
	 * @param scope the parent scope
	 * @param subScope
	 */
	void addChild(Scope scope, Scope subScope) {
		if (subScopes == null) {
			subScopes = new ArrayList<Scope>();
		}
		
		if (!subScopes.contains(subScope)) {
			subScopes.add(subScope);
			// The parent is set only for a newly added sub scope, so adding a duplicate changes
			// nothing.
			subScope.setParent(scope);
		}
	}
	
	Scope removeChildAt(int index) {
		Scope aScope = subScopes.remove(index);
		// The child is detached from its parent and, when it has a manager, also removed from that
		// manager.
		aScope.setParent((Scope) null);
		if (aScope.getRanges() != null) {
			aScope.getRanges().removeScope(aScope);
		}
		return aScope;
	}
	
	Scope removeChild(Scope subScope) {
		if (subScopes != null) {
			int idx = subScopes.indexOf(subScope);
			if (idx >= 0) {
				return removeChildAt(idx);
			}
		}
		
		return null;
	}
	
	public DependencyRegistry getTargetUsers() {
		// Created on first request; until then isEmpty and isUnused count a null registry as
		// empty.
		if (targetUsers == null) {
			targetUsers = new DependencyRegistry();
		}
		
		return targetUsers;
	}
	
	
	public boolean isEmpty() {
		return (userBoxes == null || userBoxes.isEmpty()) 
			&& (subScopes == null || subScopes.isEmpty()) 
			&& (targetUsers == null || targetUsers.isEmpty()) ;
	}

	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("ScopeUserContainer [");
		buffer.append(hashCode());
		buffer.append("] : size = ");
		buffer.append(size());
	
		buffer.append("\nregistered user boxes");
		for (int i=0; i<size(); i++) {
			buffer.append("\n\t");
			buffer.append(userBoxes.get(i));
		}		

		buffer.append("\nregistered target user boxes");
		buffer.append("\n\t not available yet");

		buffer.append("\nregistered sub scopes");
		buffer.append("\n\t not available yet");
		    
		return buffer.toString();
	}

	
	public LayoutBox getFirstUser() {
		return userBoxes == null || userBoxes.isEmpty() ? null : userBoxes.get(0);
	}
	
	public int size() {
		return userBoxes != null ? userBoxes.size() : 0;
	}
	
	public LayoutBox getUser(int idx) {
		if (userBoxes != null) {
			return idx < userBoxes.size() ? userBoxes.get(idx) : null;
		}
		else {
			return null;
		}
	}
	
	int indexOfUser(LayoutBox box) {
		if (size() == 0) {
			return -1;
		}
		return box.compareToByOrder(getUser(0));
	}
	
	private boolean canUpdate() {
		// A sub scope whose manager is invalid may still update while its parent's manager is
		// valid; a scope with no parent cannot.
		if (!owner.getRanges().isValid()) {
			Scope parent = owner.getParent();
			
			if (parent != null) {
				return parent.getRanges().isValid();
			}
			else {
				return false;
			}
		}
		else {
			return true;
		}
	}
	
	private boolean canDispatch() {
		// Same fallback as canUpdate, using the enabled state of the managers instead of their
		// validity.
		if (!owner.getRanges().isEnabled()) {
			Scope parent = owner.getParent();
			
			if (parent != null) {
				return parent.getRanges().isEnabled();
			}
			else {
				return false;
			}
		}
		else {
			return true;
		}
	}
	
	

	/**
	 * @return userBoxes
	 */
	public List<LayoutBox> getUserBoxes() {
		return userBoxes;
	}

	/**
	 * @return subScopes
	 */
	public List<Scope> getSubScopes() {
		return subScopes;
	}
	
}
