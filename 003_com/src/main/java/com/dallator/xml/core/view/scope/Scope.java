package com.dallator.xml.core.view.scope;

import com.dallator.util.ClassNames;
import com.dallator.xml.core.view.layout.LayoutBox;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link Scope} represents a property whose values apply over ranges of
 * styled elements. It holds the value ranges of the property and the
 * users, sub scopes and target users that depend on it.
 */
public abstract class Scope<V extends ValueRange<O>, O> {
	protected ScopeManager ranges = null;
	protected String name = null;
	protected LayoutBox range = null;
	protected LayoutBox creator = null;

	protected OrderedItemList<V, O> valueRanges = null;
	protected ScopeUserContainer userContainer = null;
	
	protected Scope<V, O> parent = null;
	 
	/**
	 * Instantiates a new {@link Scope}.
	 *
	 * @param name 
	 * @param range 
	 * @param creator 
	 */
	public Scope(String name, LayoutBox range, LayoutBox creator) {
		this.range = range;
		this.name = name;
		this.creator = creator;

		userContainer = new ScopeUserContainer(this);
		valueRanges = new OrderedItemList<V, O>(this);
	}

	/**
	 * Dispose a {@link Scope}.
	 */
	public void dispose() {
		userContainer.clear();
		valueRanges.compact();
		
		ranges = null;

		if (parent != null) {
			parent.removeSubScope(this);
			parent = null;
		}
	}
	
	/**
	 * @return userContainer
	 */
	ScopeUserContainer getUserContainer() {
		return userContainer;
	}
	
	/**
	 * @return value ranges
	 */
	public OrderedItemList<V, O> getValueRanges() {
		return valueRanges;
	}
	
	/**
	 * @param value
	 */
	public abstract void applyValue(O value);
	
	/**
	 * The default value is the value that a given scope
	 * should have when no value range entries are present.
	 */
	public abstract O defaultValue();
	
	/**
	 * @param node
	 * @return O
	 */
	public abstract O computeValue(LayoutBox node);
	
	/**
	 * Adds a value range to the value ranges of this {@link Scope}.
	 * 
	 * @param vRange
	 *            the value range (child range)
	 * @param isTransient
	 * @return true if container changes
	 */
	public boolean addValue(V vRange, boolean isTransient) {
		return valueRanges.addItem(vRange, isTransient);
	}
	
	/**
	 * Removes the value range corresponding to the given node, found by looking up the index
	 * of the scope value and then comparing against the node.
	 *
	 * @param node
	 * @return
	 * 		the removed ValueRange,
	 * 	<code>null</code> 
	 * 		if no corresponding scope value exists
	 */
	protected ValueRange<O> findNode(LayoutBox node) {
		// findValueIndex() may point at a neighbouring value range. The node check ensures only an
		// exact match is removed.
		int index = findValueIndex(node);
		
		if (index >= 0 && valueRanges.getItemAt(index).getNode().equals(node)) {
			return valueRanges.removeItemAt(index);
		}
		else {
			return null;
		}
	}
	
	/**
	 * @param subScope
	 */
	void addSubScope(Scope subScope) {
		userContainer.addChild(this, subScope);		
	}
	
	Scope removeSubScopeAt(int index) {
		return userContainer.removeChildAt(index);
	}
	
	/**
	 * @param subScope
	 */
	void removeSubScope(Scope subScope) {
		userContainer.removeChild(subScope);
	}
	
	/**
	 * @param obj
	 */
	void setParent(Scope<V, O> obj) {
		this.parent = obj;
	}
	
	public Scope<V, O> getParent() {
		return parent;
	}
	
	/**
	 * @param box
	 */
	public void addUser(LayoutBox box) {
		userContainer.addUser(box);
	}
	
	/**
	 * @param box
	 */
	public void removeUser(LayoutBox box) {
		userContainer.removeUser(box);
	}
	
	/**
	 * A {@link Scope} needs to be updated, when applying changes on
	 * the style tree and its shape. 
	 * 
	 * @param range
	 */
	public void setRange(LayoutBox range) {
		this.range = range;
	}

	/**
	 * A {@link Scope} needs to be updated, when applying changes on
	 * the style tree and its shape. 
	 *
	 * @param creator
	 */
	public void setCreator(LayoutBox creator) {
		this.creator = creator;
	}
	
	/**
	 * @param ranges
	 */
	<S extends Scope<V, O>> void setRanges(ScopeManager<S> ranges) {
		boolean first = this.ranges == null;
		this.ranges = ranges;
		// ranges added before the scope had a manager are indexed now
		for (int i = 0; first && ranges != null && i < valueRanges.size(); i++) {
			valueRanges.getItemAt(i).register();
		}
	}

	public LayoutBox getRange() {
		return range;
	}
	
	/**
	 * @return element
	 */
	public LayoutBox getCreator() {
		return creator;
	}	

	/**
	 * @return ranges
	 * 		the scope ranges
	 */
	public ScopeManager getRanges() {
		return ranges;
	}	

	/**
	 * @return name
	 */
	public String getName() {
		return name;
	}

	public O getCurrentValue() {
		V aValueRange = valueRanges.isEmpty() ? null : valueRanges.getItemAt(valueRanges.size() - 1);
		if (aValueRange == null) {
			return defaultValue();
		}
		else {
			return aValueRange.getValue();			
		}
	}
	
	/**
	 * @param node
	 * @return true if no scope value exists for the node
	 */
	public boolean isOutOfRange(LayoutBox node) {
		return valueRanges.searchNode(node) < 0;
	}
	
	/**
	 * Check whether {@link LayoutBox} can be added as a user of this {@link Scope}. For
	 * example, it needs to reside within the same structural scope as the {@link Scope}'s 
	 * container (see also {@link #getRange()}). 
	 * 
	 * @param box
	 * @return 
	 * 			true if {@link LayoutBox} matches the requirements for being an user
	 * 			of the scope, meaning it satisfies its the scoping rule
	 */
	public boolean isAttachable(LayoutBox box) {
		// a box before the scope's creator is not in it (a sibling's later reset of the name
		// opens a scope of its own)
		if (isOutOfRange(box) || creator.compareToByOrder(box) > 0) {
			return false;
		}
		else {
			// Besides having a value range, the box must not come after the last leaf of the
			// scope's range. A null last leaf puts no limit on the box.
			LayoutBox range = getRange().getTwinTail().getLastLeaf();
			return range == null || range.compareToByOrder(box) >= 0;
		}
	}
	
	
	/**
	 * A quick check whether the given box is bound to the users
	 * of this {@link Scope}.
	 * 
	 * @param box
	 * @return
	 * 		true if this {@link Scope} has no users or the box does not match them,
	 * 		false otherwise
	 */
	public boolean isUnbound(LayoutBox box) {
		return userContainer.userBoxes == null 
			|| userContainer.userBoxes.isEmpty() 
			|| userContainer.indexOfUser(box) == -1; 
	}
	
	/**
	 * True, if this {@link Scope#valueRanges} is empty.
	 *
	 * @return
	 */
	public boolean hasNoValues() {
		return valueRanges.isEmpty();
	}
	
	/**
	 * True, if the {@link Scope#userContainer} is empty.
	 *
	 * @return
	 */
	public boolean hasNoUsers() {
		return userContainer.isEmpty();
	}
	
	
	/**
	 * @param node
	 * @return indexOfNode
	 * 		the index of the scope value by the node
	 * 		<code>-1</code> if no scope value can be found for the node
	 */
	public int indexOfValue(LayoutBox node) {
		return valueRanges.searchNode(node);
	}
	
	/**
	 * Find the scope value index for the given node.
	 * <p>
	 * Note that the returned index might point to a scope value
	 * that does not match the given node.
	 * 
	 * @param node
	 * @return
	 * 		the index to insert or remove a given range of a node
	 */
	protected int findValueIndex(LayoutBox node) {
		return valueRanges.searchNode(node);
	}
	
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(ClassNames.getShortName(getClass()));
		buffer.append(" [");
		buffer.append(hashCode());
		buffer.append("]");
		
		buffer.append("\n\t");
		buffer.append("Name: ");
		buffer.append(name);
		
		buffer.append("\n\t");
		buffer.append("Range: ");
		buffer.append(range);
		
		buffer.append("\n\t");
		buffer.append("Creator: ");
		buffer.append(creator);
		
		buffer.append("\n\n");
		buffer.append("Value Ranges: \n");

		buffer.append("\t");
		buffer.append("Start Value: ");
		if (valueRanges.getCurrent() != null) {
			buffer.append((Object) valueRanges.getCurrent().getValue());
			buffer.append("\n\n");
		}
		
		int size = valueRanges.size();
		for (int i=0; i<size; i++) {
			buffer.append("\t");
			buffer.append(valueRanges.getItemAt(i));
			buffer.append("\n");
		}

		buffer.append("\n");
		
		List users = userContainer.userBoxes;
		if (users != null && !users.isEmpty()) {
			buffer.append("User: \n");
			
			for (int i=0; i<users.size(); i++) {
				buffer.append("\t");
				buffer.append(users.get(i));
				buffer.append("\n");
			}
			
			buffer.append("\n");		
		}
		
		if (userContainer.targetUsers != null) {
			Map targetUsers = userContainer.targetUsers.getDependents();

			if (targetUsers != null && !targetUsers.isEmpty()) {
				buffer.append("Target-User: \n");
				
				Set entries = targetUsers.entrySet();
				for (Iterator it = entries.iterator(); it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					buffer.append("\t");
					buffer.append(entry.getKey());
					buffer.append("\t");
					buffer.append(entry.getValue());
					buffer.append("\n");
				}
			}
		}

		List subScopes = userContainer.subScopes;
		if (subScopes != null && !subScopes.isEmpty()) {
			buffer.append("SubScopes: \n");
			
			for (int i=0; i<subScopes.size(); i++) {
				buffer.append("\t");
				Scope child = (Scope) subScopes.get(i);
				buffer.append("Scope [");
				buffer.append(child.getClass().getName());
				buffer.append(" - ");
				buffer.append(child.hashCode());
				buffer.append("]\n");
				buffer.append("\t\tscope name:\t");
				buffer.append(child.getName());
				buffer.append("\n");
				buffer.append("\t\tscope range:\t");
				buffer.append(child.getRange());
				buffer.append("\n");
			}			
		}		
		
		return buffer.toString();
	}

}
