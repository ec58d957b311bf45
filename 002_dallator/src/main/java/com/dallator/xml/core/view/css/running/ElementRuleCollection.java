/*
 * Keeps page rule entries in a list sorted by PageRuleEntry order, with a map from each entry's
 * element to its entry for lookup. Every add sorts the list again, while addAll sorts once after
 * inserting all entries; removals update both the list and the map.
 */
package com.dallator.xml.core.view.css.running;

import com.dallator.xml.core.view.css.PageBox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

class ElementRuleCollection implements Collection<PageRuleEntry> {
	private List<PageRuleEntry> rules = new ArrayList<>();
	private Map<Element, PageRuleEntry> rulesByElement = new HashMap<>();

	public ElementRuleCollection() {
	}

	public List<PageRuleEntry> matchRules(PageBox page) {
		return null;
	}

	private void sortRules() {
		Collections.sort(rules);
	}

	/**
	 * Returns the map's live key set, not a copy.
	 */
	public Set<Element> getElements() {
		return rulesByElement.keySet();
	}

	/**
	 * Returns the internal list itself; changes made through it do not update the map.
	 */
	public Collection<PageRuleEntry> getRules() {
		return rules;
	}

	public PageRuleEntry getRule(Element e) {
		return rulesByElement.get(e);
	}

	public PageRuleEntry getRuleAt(int i) {
		return rules.get(i);
	}

	/**
	 * If no entry exists for e, rule is null, no list entry is removed and null is returned.
	 */
	public PageRuleEntry removeRule(Element e) {
		PageRuleEntry rule = rulesByElement.remove(e);
		rules.remove(rule);
		return rule;
	}

	public int size() {
		return rules.size();
	}

	public boolean isEmpty() {
		return rules.isEmpty();
	}

	public boolean contains(Object o) {
		return rules.contains(o);
	}

	public Iterator<PageRuleEntry> iterator() {
		return rules.iterator();
	}

	public Object[] toArray() {
		return rules.toArray();
	}

	@SuppressWarnings("hiding")
	public <T> T[] toArray(T[] a) {
		return rules.toArray(a);
	}

	public boolean add(PageRuleEntry e) {
		boolean result = putRule(e);
		sortRules();
		return result;
	}

	/**
	 * A second entry for the same element replaces the first in the map, while the list keeps
	 * both.
	 */
	private boolean putRule(PageRuleEntry e) {
		rulesByElement.put(e.getElement(), e);
		return rules.add(e);
	}

	public boolean remove(Object o) {
		boolean result = rules.remove(o);
		// the map is keyed by element, not by entry
		if (o instanceof PageRuleEntry) {
			Element element = ((PageRuleEntry) o).getElement();
			// The map entry is dropped only when it is this very instance, so removing an older
			// duplicate leaves the newer mapping in place.
			if (rulesByElement.get(element) == o) {
				rulesByElement.remove(element);
			}
		}
		return result;
	}

	public boolean containsAll(Collection<?> c) {
		return rules.containsAll(c);
	}

	public boolean addAll(Collection<? extends PageRuleEntry> c) {
		boolean changed = false;
		Iterator<?> iter = c.iterator();
		while (iter.hasNext()) {
			PageRuleEntry e = (PageRuleEntry) iter.next();
			changed = putRule(e) || changed;
		}
		sortRules();
		return changed;
	}

	public boolean removeAll(Collection<?> c) {
		boolean changed = false;
		Iterator<?> iter = c.iterator();
		while (iter.hasNext()) {
			changed = remove(iter.next()) || changed;
		}
		return changed;
	}

	public boolean retainAll(Collection<?> c) {
		boolean result = rules.retainAll(c);
		// The map is rebuilt from the remaining list in order, so for duplicate elements the later
		// entry in the list wins.
		rulesByElement.clear();
		Iterator<PageRuleEntry> iter = rules.iterator();
		while (iter.hasNext()) {
			PageRuleEntry e = iter.next();
			rulesByElement.put(e.getElement(), e);
		}
		return result;
	}

	public void clear() {
		rulesByElement.clear();
		rules.clear();
	}
}
