package com.dallator.xml.core.model.style;

import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.parser.selectors.ExtendedSimpleSelector;
import com.dallator.w3c.css.sac.SelectorList;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSRuleList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * An index grouping selectors by element identifier.
 */
abstract class SelectorIndex2 {

	/*
	 * Member Fields
	 */

	private Map groupsByName;

	/*
	 * Constructor
	 */

	/**
	 * Constructs a SelectorIndex.
	 */
	public SelectorIndex2() {
		super();
		// Keys are lower-cased element names, or null for universal selectors. HashMap accepts the
		// null key.
		groupsByName = new HashMap(4);
	}

	/*
	 * Methods
	 */

	/**
	 * Clears all groups held by this index hereby discarding all internal
	 * structures.
	 */
	public void clear() {
		groupsByName.clear();
	}	

	/**
	 * Returns <code>true</code> if no groups are held by this selector index.
	 * @return if this index is empty.
	 */
	public boolean isEmpty() {
		return groupsByName.isEmpty();
	}

	/**
	 * Returns the number of groups held by this index.
	 * @return the number of groups held by this index.
	 */
	int size() {
		return groupsByName.size();
	}

	/**
	 * Clears this index and adds the selectors of all style rules
	 * using {@link #addRuleSelectors(CSSStyleRuleImpl)}.
	 * @param rules the original document order style rules, may be <code>null</code>.
	 */
	public final void loadFromRules(CSSRuleList rules) {
		// The index is cleared even when rules is null or empty, so loading nothing leaves only
		// what clear() keeps.
		clear();
		if (rules == null) {
			return;
		}
		int nrules = rules.getLength();
		if (nrules <= 0) {
			return;
		}
		CSSRule rule;
		for (int ru = 0; ru < nrules; ru++) {
			rule = rules.item(ru);
			// rule type 1: style rule
			if (rule.getType() == 1) {
				// Rules of any other type are skipped.
				addRuleSelectors((CSSStyleRuleImpl)rule);
			}
		}
	}

	/**
	 * Adds the rule's selectors.
	 * @param rule the style rule whose selector list is to be added.
	 */
	private void addRuleSelectors(CSSStyleRuleImpl rule) {
		SelectorList selectors = rule.getSelectorList();
		int size = selectors.getLength();
		for (int i = 0; i < size; i++) {
			// Every selector must be an ExtendedSimpleSelector, or this cast throws
			// ClassCastException.
			addSelector((ExtendedSimpleSelector)selectors.item(i));
		}
	}

	/**
	 * Clears this index and adds the given selectors
	 * using {@link #addSelector(ExtendedSimpleSelector)}.
	 * @param selectors the selector list, may be <code>null</code>.
	 * @throws ClassCastException if <code>selectors</code> contains other than
	 * instances of {@link ExtendedSimpleSelector}.
	 */
	public final void loadFromSelectors(SelectorList selectors) {
		clear();
		if (selectors == null) {
			return;
		}
		int size = selectors.getLength();
		if (size <= 0) {
			return;
		}
		for (int i = 0; i < size; i++) {
			addSelector((ExtendedSimpleSelector)selectors.item(i));
		}
	}

	/**
	 * Adds the given selector to the internally managed structures.
	 * @param selector the selector to be added
	 */
	abstract void addSelector(ExtendedSimpleSelector selector);

	/**
	 * Stores the given selector list <code>group</code> associated with
	 * <code>name</code> in the group registry replacing any registered
	 * group.
	 */
	void putGroup(String name, SelectorBucket group) {
		groupsByName.put(name, group);
	}

	/**
	 * Adds the given selector specifying an condition dependency on the element named <code>name</code>.
	 * @param name the element identifier mapped to this selector.
	 * @param selector the selector to be added.
	 */
	void addSelectorForName(String name, ExtendedSimpleSelector selector) {
		if (name != null) {
			// Names are stored lower-cased. getGroup does not lower-case its argument, so lookups
			// there must pass lower-case names.
			name = name.toLowerCase();
		}
		SelectorBucket group = (SelectorBucket)groupsByName.get(name);
		if (group == null) {
			// createGroup lets subclasses seed the new group before the selector is added.
			SelectorBucket newGroup = createGroup();
			putGroup(name, newGroup);
			newGroup.add(selector);
		} else {
			int size = group.getLength(); 
			// Skip the selector if it is already the last one of the group.
			if ((size <= 0) || (group.item(size - 1) != selector)) {
				// Only a consecutive duplicate (same reference) is suppressed. Adding A, B, A
				// keeps both A entries.
				group.add(selector);
			}
		}
	}

	/**
	 * Creates a new group.
	 * @return a new group.
	 */
	SelectorBucket createGroup() {
		return new SelectorBucket();
	}

	/**
	 * Returns an iterator over the keys of the associated selector groups.
	 * @return the key iterator.
	 */
	final Iterator keyIterator() {
		// The iterator is over the live key set. HashMap iterators are fail-fast, so no group may
		// be added while iterating.
		return groupsByName.keySet().iterator();
	}

	/**
	 * Returns the selectors associated with the given node's local name.
	 */
	public SelectorBucket getGroupForNode(Node node) {
		// The node must have a non-null local name.
		return getGroup(node.getLocalName().toLowerCase());
	}
	
	
	/**
	 * Returns the selectors associated with the given identifier,
	 * or <code>null</code> if there are none.
	 */
	public SelectorBucket getGroup(String name) {
		return (SelectorBucket)groupsByName.get(name);
	}
	
	public boolean hasName(String name) {
		// The name must not be null. It is lower-cased before the lookup.
		return groupsByName.containsKey(name.toLowerCase());
	}
}
