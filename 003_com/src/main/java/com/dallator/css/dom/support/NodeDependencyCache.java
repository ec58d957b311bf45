package com.dallator.css.dom.support;

import com.dallator.css.dom2.ValidationContext;
import com.dallator.css.dom2.ValueResolver;
import com.dallator.util.CanonicalSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Caches node dependencies.
 */
public final class NodeDependencyCache {

	/**
	 * Node mapped to a map of dependent nodes keyed on attribute names. 
	 */
	private final WeakHashMap<Node, Map<String, CanonicalSet<Node>>> nodeAttributeSets = new WeakHashMap<Node, Map<String, CanonicalSet<Node>>>();

	/**
	 * First set of registered nodes.
	 */
	private CanonicalSet<Node> firstNodeSet = null;

	/**
	 * Second set of registered nodes.
	 */
	private CanonicalSet<Node> secondNodeSet = null;

	/**
	 * Sets of nodes keyed on names.
	 */
	private HashMap<String, CanonicalSet<Node>> namedNodeSets;
	
	/**
	 * Properties looked up by name. This map is not cleared by {@link #clear()}.
	 */
	private HashMap<String, Object> properties = null;

	/**
	 * Map of nodes to the sets they belong to.  Used for updating the cache when nodes are removed.
	 */
	private final WeakHashMap<Node, Set<Set<Node>>> nodeToSets = new WeakHashMap<Node, Set<Set<Node>>>();

	public NodeDependencyCache(HashMap<String, Object> properties) {
		this.properties = properties;
	}

	/**
	 * Registers an element as depending on an attribute of another node.
	 * @param element the dependent element
	 * @param attribute the attribute name
	 * @param aNode the node the element depends on
	 */
	public void registerElement(Element element, String attribute, Node aNode) {
		// Only element and text nodes are recorded as targets; other node types are ignored. The
		// dependent element itself is not checked.
		if(!isElementOrText(aNode)) {
			return;
		}
		CanonicalSet<Node> elementNodes = null;
		Map<String, CanonicalSet<Node>> attributeSets = nodeAttributeSets.get(aNode);
		if (attributeSets == null) {
			attributeSets = new HashMap<String, CanonicalSet<Node>>();
			nodeAttributeSets.put(aNode, attributeSets);
		} else {
			elementNodes = attributeSets.get(attribute);
		}
		if (elementNodes == null) {
			elementNodes = new CanonicalSet<Node>();
			attributeSets.put(attribute, elementNodes);
		}
		// Adding through addNodeToSet records the set in nodeToSets, so removeNode can later drop
		// the element from it.
		addNodeToSet(elementNodes, element);
	}

	/**
	 * Adds the nodes registered as depending on the given attribute of element to elementNodes.
	 * @param element
	 * @param nodeName the attribute name
	 * @param elementNodes the set to add to, or null to create a new one if needed
	 * @return the resulting set, possibly null
	 */
	public Set<Node> getRegisteredElements(Element element, String nodeName, Set<Node> elementNodes) {
		// The internal set is never returned: either the caller's set is extended or a new copy is
		// made, so callers may modify the result. When nothing is registered, elementNodes is
		// returned as passed, possibly null.
		if(!nodeAttributeSets.isEmpty()) {
			Map<String, CanonicalSet<Node>> attributeSets = nodeAttributeSets.get(element);
			if (isNonEmptyMap(attributeSets)) {
				Set<Node> nodes = attributeSets.get(nodeName);
				if(isNonEmptySet(nodes)) {
					if (elementNodes == null) {
						elementNodes = new HashSet<Node>(nodes);
					} else {
						elementNodes.addAll(nodes);
					}
				}
			}
		}

		return elementNodes;
	}
	
	/**
	 * True only when the element's document is a ValidationContext whose styled document's cache
	 * has dependencies registered on this element.
	 */
	public static boolean isStyledElement(Element element) {
		if(element == null) {
			return false;
		}
		Document doc = element.getOwnerDocument();
		if(!(doc instanceof ValidationContext)) {
			return false;
		}
		ValueResolver cssStyledDoc = ((ValidationContext)doc).getCSSStyledDocument();
		if(cssStyledDoc == null) {
			return false;
		}
		return cssStyledDoc.getDomStyleContext().nodeAttributeSets.containsKey(element);
	}

	public void addToFirstSet(Node node) {
		if(!isElementOrText(node)) {
			return;
		}
		if (firstNodeSet == null) {
			firstNodeSet = new CanonicalSet<Node>();
		}
		addNodeToSet(firstNodeSet, node);
	}
	
	public boolean isInFirstSet(Node node) {
		return setContainsNode(node, firstNodeSet);
	}
	
	public void addToSecondSet(Node node) {
		if(!isElementOrText(node)) {
			return;
		}
		if(secondNodeSet == null) {
			secondNodeSet = new CanonicalSet<Node>();
		}
		addNodeToSet(secondNodeSet, node);
	}
	
	public boolean isInSecondSet(Node node) {
		return setContainsNode(node, secondNodeSet);
	}

	public boolean hasSecondSet() {
		return isNonEmptySet(secondNodeSet);
	}

	/**
	 * @param name
	 * @param node
	 */
	public void addToNamedSet(String name, Node node) {
		if(!isElementOrText(node)) {
			return;
		}
		CanonicalSet<Node> nodeSet = null;
		if (namedNodeSets == null) {
			namedNodeSets = new HashMap<String, CanonicalSet<Node>>();
		} else {
			nodeSet = namedNodeSets.get(name);
		}
		if (nodeSet == null) {
			nodeSet = new CanonicalSet<Node>();
			namedNodeSets.put(name, nodeSet);
		}
		addNodeToSet(nodeSet, node);
	}
	
	/**
	 * @param name
	 * @param result the set to add to, or null to create a new one if needed
	 * @return the resulting set, possibly null
	 */
	public Set<Node> getNamedSet(String name, Set<Node> result) {
		if (isNonEmptyMap(namedNodeSets)) {
			Set<Node> nodes = namedNodeSets.get(name);
			if(isNonEmptySet(nodes)) {
				// As in getRegisteredElements, the internal set is copied into result and never
				// handed out.
				result = (result == null ? new HashSet<Node>() : result);
				result.addAll(nodes);
			}
		}
		return result;
	}
	
	/**
	 * @param properties
	 */
	public void setProperties(HashMap<String, Object> properties) {
		this.properties = properties;
	}

	public Object getProperty(String propName) {
		return (properties != null ? properties.get(propName) : null);
	}

	/**
	 * Returns false and leaves nodeToSets unchanged when the node is already in the set.
	 */
	private boolean addNodeToSet(CanonicalSet<Node> nodeSet, Node node) {
		if(!nodeSet.add(node)) {
			return false;
		}
		Set<Set<Node>> cacheSets = nodeToSets.get(node);
		if(cacheSets == null) {
			cacheSets = new CanonicalSet<Set<Node>>();
			nodeToSets.put(node, cacheSets);
		}
		cacheSets.add(nodeSet);
		return true;
	}

	/**
	 * Besides dropping the sets keyed on the node itself, this uses nodeToSets to remove the node
	 * from every set it was added to, including named sets and the attribute sets of other nodes.
	 */
	public void removeNode(Node node) {
		if(!nodeAttributeSets.isEmpty()) {
			nodeAttributeSets.remove(node);
		}
		if(isNonEmptySet(firstNodeSet)) {
			firstNodeSet.remove(node);
		}
		if(isNonEmptySet(secondNodeSet)) {
			secondNodeSet.remove(node);
		}
		if(!nodeToSets.isEmpty()) {
			Set<Set<Node>> cacheSets = nodeToSets.remove(node);
			if(isNonEmptySet(cacheSets)) {
				for(Set<Node> set : cacheSets) {
					set.remove(node);
				}
			}
		}
	}

	/**
	 * Empties all node sets and the reverse index; properties are kept.
	 */
	public void clear() {
		if(!nodeAttributeSets.isEmpty()) {
			nodeAttributeSets.clear();
		}
		if(isNonEmptySet(firstNodeSet)) {
			firstNodeSet.clear();
		}
		if(isNonEmptySet(secondNodeSet)) {
			secondNodeSet.clear();
		}
		if (isNonEmptyMap(namedNodeSets)) {
			namedNodeSets.clear();
		}
		if(!nodeToSets.isEmpty()) {
			nodeToSets.clear();
		}
	}

	private final boolean setContainsNode(Node node, Set<?> set) {
		return isNonEmptySet(set) && set.contains(node);
	}
	private final boolean isNonEmptyMap(Map<?, ?> map) {
		return map != null && !map.isEmpty();
	}
	
	private final boolean isNonEmptySet(Set<?> set) {
		return set != null && !set.isEmpty();
	}
	
	/**
	 * Null and all other node types give false.
	 */
	public static final boolean isElementOrText(Node node) {
		if(node != null) {
			short t = node.getNodeType();
			return (t == Node.ELEMENT_NODE || t == Node.TEXT_NODE);
		}
		return false;
	}
}
