package com.dallator.xml.core.model.style;

import com.dallator.util.WeakCanonicalSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reverse index from DOM changes to the nodes whose computed style used them. Weak keys and sets
 * let removed nodes be collected without explicit cleanup.
 */
final class StyleDependencies {

	private final WeakHashMap<Node, Map<String, WeakCanonicalSet<Node>>> attributeDependents = new WeakHashMap<Node, Map<String, WeakCanonicalSet<Node>>>();
	private WeakCanonicalSet<Node> structureDependents = null;
	private WeakCanonicalSet<Node> contentDependents = null;
	private HashMap<String, WeakCanonicalSet<Node>> nameDependents = null;
	private final WeakHashMap<Node, Set<Set<Node>>> reverseIndex = new WeakHashMap<Node, Set<Set<Node>>>();


	/**
	 * Add an attribute dependency.
	 *
	 * The dependency is stored under attrEle (=ele or another element if
	 * given), so a change of the attribute on attrEle finds ele as dependent.
	 *
	 * @param ele
	 * @param attr
	 * @param attrEle
	 */
	public void addAttrDependency(Element ele, String attr, Node attrEle) {
		// Dependencies keyed on nodes other than elements or text are silently dropped.
		if (isElementOrText(attrEle)) {
			assert ele != null;
			assert attr != null;
			assert attrEle != null;
			Map<String, WeakCanonicalSet<Node>> attributes = null;
			WeakCanonicalSet<Node> dependents = null;
			attributes = attributeDependents.get(attrEle);
			if (attributes == null) {
				attributes = new HashMap<String, WeakCanonicalSet<Node>>();
				attributeDependents.put(attrEle, attributes);
			} else {
				dependents = attributes.get(attr);
			}
			if (dependents == null) {
				dependents = new WeakCanonicalSet<Node>();
				attributes.put(attr, dependents);
			}
			addToIndex(dependents, ele);
		}
	}

	/**
	 * Collect and return nodes which are dependent of a changed attribute value
	 * for ele.
	 *
	 * @param ele
	 *            The changed element.
	 * @param attr
	 *            The changed attribute.
	 * @param dependents
	 *            Add nodes to this given set and return this set. May be null,
	 *            in which case a new set gets created.
	 * @return the given dependents set with added nodes or a new set containing
	 *         added nodes, or null if no dependents were found.
	 */
	public Set<Node> collectAttrDependents(Element ele, String attr, Set<Node> dependents) {
		assert ele != null;
		assert attr != null;
		if (! attributeDependents.isEmpty()) {
			Map<String, WeakCanonicalSet<Node>> attributes = attributeDependents.get(ele);
			if (isNonEmptyMap(attributes)) {
				WeakCanonicalSet<Node> changed = attributes.get(attr);
				if (isNonEmptySet(changed))
					if (dependents == null)
						dependents = new HashSet<Node>(changed);
					else
						dependents.addAll(changed);
			}
		}
		return dependents;
	}

	public void addStructureDependency(Node node) {
		if (isElementOrText(node)) {
			if (structureDependents == null)
				structureDependents = new WeakCanonicalSet<Node>();
			addToIndex(structureDependents, node );
		}
	}

	public boolean isStructureDependent(Node node) {
		return containsNode(node, structureDependents);
	}


	public void addContentDependency(Node node) {
		if (isElementOrText(node)) {
			if (contentDependents == null)
				contentDependents = new WeakCanonicalSet<Node>();
			addToIndex(contentDependents, node);
		}
	}

	public boolean isContentDependent(Node node) {
		return containsNode(node, contentDependents);
	}

	public boolean hasContentDependents() {
		return isNonEmptySet(contentDependents);
	}

	public void addNameDependency(String key, Node node) {
		if (isElementOrText(node)) {
			assert key != null;
			assert node != null;
			WeakCanonicalSet<Node> dependents = null;
			if (nameDependents == null)
				nameDependents = new HashMap<String, WeakCanonicalSet<Node>>();
			else 
				dependents = nameDependents.get(key);
			if (dependents == null) {
				dependents = new WeakCanonicalSet<Node>();
				nameDependents.put(key, dependents);
			}
			addToIndex(dependents, node);
		}
	}

	/**
	 * Collect and return nodes which are dependent of a change for key.
	 *
	 * @param key
	 *            The changed key.
	 * @param dependents
	 *            Add nodes to this given set and return this set. May be null,
	 *            in which case a new set gets created.
	 * @return the given dependents set with added nodes or a new set containing
	 *         added nodes, or null if no dependents were found.
	 */
	public Set<Node> collectNameDependents(String key, Set<Node> dependents) {
		if (isNonEmptyMap(nameDependents)) {
			WeakCanonicalSet<Node> changed = nameDependents.get(key);
			if (isNonEmptySet(changed)) {
				if (dependents == null)
					dependents = new HashSet<Node>();
				dependents.addAll(changed);
			}
		}
		return dependents;
	}


	/**
	 * reverseIndex records every set that holds node, so removeNode can take it out of the name
	 * and attribute sets without scanning them. Returns false if node was already present.
	 */
	private boolean addToIndex(WeakCanonicalSet<Node> dependenceSet, Node node) {
		if (! dependenceSet.add(node))
			return false;
		Set<Set<Node>> pointers = reverseIndex.get(node);
		if (pointers == null) {
			pointers = new WeakCanonicalSet<Set<Node>>();
			reverseIndex.put(node, pointers);
		}
		pointers.add(dependenceSet);
		return true;
	}

	/**
	 * Removes node as both a key and a dependent. Name-dependency keys are strings and are only
	 * cleaned up through the reverse index.
	 */
	public void removeNode(Node node) {
		// Check and remove all dependencies relevant to node.
		if (! attributeDependents.isEmpty())
			attributeDependents.remove(node);
		if (isNonEmptySet(structureDependents))
			structureDependents.remove(node);
		if (isNonEmptySet(contentDependents))
			contentDependents.remove(node);
		if (! reverseIndex.isEmpty()) {
			Set<Set<Node>> dependents = reverseIndex.remove(node);
			if (isNonEmptySet(dependents))
				for (Set<Node> dependent : dependents)
					dependent.remove(node);
		}
	}

	public void clearAll() {
		if (!attributeDependents.isEmpty())
			attributeDependents.clear();
		if (isNonEmptySet(structureDependents))
			structureDependents.clear();
		if (isNonEmptySet(contentDependents))
			contentDependents.clear();
		if (isNonEmptyMap(nameDependents))
			nameDependents.clear();
		if (! reverseIndex.isEmpty())
			reverseIndex.clear();
	}


	private final boolean containsNode(Node node, Set<Node> set) {
		return isNonEmptySet(set) && set.contains(node);
	}
	
	private final boolean isNonEmptyMap(Map<?, ?> map) {
		return map != null && ! map.isEmpty();
	}

	private final boolean isNonEmptySet(Set<?> set) {
		return set != null && ! set.isEmpty();
	}

	/**
	 * @param node
	 * @return Whether node is of type Element or Text.
	 */
	public final static boolean isElementOrText(Node node) {
		if (node != null) {
			short type = node.getNodeType();
			return type == Node.ELEMENT_NODE || type == Node.TEXT_NODE;
		}
		return false;
	}

}
