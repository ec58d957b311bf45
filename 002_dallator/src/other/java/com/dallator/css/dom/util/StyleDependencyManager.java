package com.dallator.css.dom.util;

import com.dallator.util.WeakObjectSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class keeps track of style dependencies for the nodes of a DOM. If
 * a node is deleted from the DOM, it should be removed from this manager, too.
 */
public final class StyleDependencyManager {

	// Maps target nodes with dependencies on their attributes.
	private final WeakHashMap<Node, Map<String, WeakObjectSet<Node>>> attributes = new WeakHashMap<Node, Map<String, WeakObjectSet<Node>>>();

	// Nodes registered via setElementName().
	private WeakObjectSet<Node> elementNames = null;
	/**
	 * Sets of nodes registered via setApplicationValue(), keyed by application value name; created
	 * lazily on first use.
	 */
	private HashMap<String, WeakObjectSet<Node>> attrs = null;
	
	/**
	 * Nodes registered via setElementContent(); stays null until the first registration.
	 */
	private WeakObjectSet<Node> elementContents = null;

	// Maps each node to the sets above that contain it, so it can be
	// removed from them easily when the node is deleted.
	private final WeakHashMap<Node, Set<Set<Node>>> nodeDependencies = new WeakHashMap<Node, Set<Set<Node>>>();

	
	/**
	 * Adds an attribute styling dependency.
	 * 
	 * @param key Element that depends on the attribute.
	 * @param attributeName Name of the attribute.
	 * @param styleColRule Node whose attribute is depended on.
	 */
	public void setAttr(Element key, final String attributeName,
			final Node styleColRule) {
		// Only elements and text nodes are tracked.
		if (isStylableNode(styleColRule)) {
			// The map for a node is created on first use, and the set for an attribute name is
			// created inside it on first use.
			Map<String, WeakObjectSet<Node>> map = null;
			WeakObjectSet<Node> set = null;
			if ((map = attributes.get(styleColRule)) == null)
				attributes.put(styleColRule, (map = new HashMap<String, WeakObjectSet<Node>>()));
			else
				set = map.get(attributeName);
			if (set == null)
				map.put(attributeName, (set = new WeakObjectSet<Node>()));
			// The dependent element is added, not the node whose attribute is depended on, so
			// getAttr() on that node returns its dependents.
			addDependency(set, key);
		}
	}
	
	/**
	 * Retrieves attribute-specific styling dependencies.
	 * 
	 * @param node DOM node.
	 * @param attributeName Name of the attribute.
	 * @param nodeSet Optional set that shall be filled and returned.
	 * @return Optional set of dependent nodes 
	 */
	public Set<Node> getAttr(final Element node, final String attributeName,
			final Set<Node> nodeSet) {
		// Skips the lookup when nothing was ever registered.
		if (!attributes.isEmpty()) {
			final Map<String, WeakObjectSet<Node>> map = attributes.get(node);
			Set<Node> set;
			if (hasEntries(map) && hasElements((set = map.get(attributeName)))) {
				// With no caller set, a fresh copy is returned, so callers can change it without
				// touching the tracked set.
				if (nodeSet == null)
					return new HashSet<Node>(set);
				nodeSet.addAll(set);
			}
		}
		// Returns the caller's set unchanged, or null if none was passed and nothing matched.
		return nodeSet;
	}

	
	/**
	 * Adds an element name styling dependency.
	 * 
	 * @param styleColRule Node to register.
	 */
	public void setElementName(final Node styleColRule) {
		// Only elements and text nodes are tracked.
		if (isStylableNode(styleColRule)) {
			if (elementNames == null)
				elementNames = new WeakObjectSet<Node>();
			addDependency(elementNames, styleColRule);
		}
	}

	/**
	 * Returns if an element name styling dependency exists for a node.
	 * 
	 * @param node DOM node to check.
	 * @return <code>true</code> if the node was registered via setElementName().
	 */
	public boolean isElementName(Node node) {
		// False when elementNames was never created.
		return containsNode(node, elementNames);
	}


	/**
	 * Adds an element content styling dependency.
	 * 
	 * @param node Element node.
	 */
	public void setElementContent(Node node) {
		// Only elements and text nodes are tracked.
		if (isStylableNode(node)) {
			if (elementContents == null)
				elementContents = new WeakObjectSet<Node>();
			addDependency(elementContents, node);
		}
	}


	/**
	 * Returns if an element content styling dependency exists for a node.
	 * 
	 * @param node DOM node to check.
	 * @return <code>true</code> if the node was registered via setElementContent().
	 */
	public boolean isElementContent(Node node) {
		return containsNode(node, elementContents);
	}


	/**
	 * Returns if any nodes with element content styling dependencies exist.
	 * 
	 * @return <code>true</code> if such node exist.
	 */
	public boolean hasElementContents() {
		// False both before the first registration and after every entry was removed or cleared.
		return hasElements(elementContents);
	}


	/**
	 * Adds an application value styling dependency.
	 * 
	 * @param attributeName Name of the application value.
	 * @param styleColRule Node that depends on the value.
	 */
	public void setApplicationValue(final String attributeName,
			final Node styleColRule) {
		// Only elements and text nodes are tracked.
		if (isStylableNode(styleColRule)) {
			// The first call creates the map, so there is nothing to look up yet and set stays
			// null.
			WeakObjectSet<Node> set = null;
			if (attrs == null)
				attrs = new HashMap<String, WeakObjectSet<Node>>();
			else
				set = attrs.get(attributeName);
			if (set == null)
				attrs.put(attributeName, (set = new WeakObjectSet<Node>()));
            // The dependency is recorded in nodeDependencies too, so remove() can take the node
            // back out of this set.
            addDependency(set, styleColRule);
		}
	}

    /**
     * Returns application value-specific styling dependencies.
     *
     * @param attributeName Name of the application value.
     * @param nodeSet Optional set that shall be filled and returned.
     * @return Optional set of dependent nodes
     */
    public Set<Node> getApplicationValue(final String attributeName, Set<Node> nodeSet) {
        Set<Node> set;
        if (hasEntries(attrs) && hasElements((set = attrs.get(attributeName)))) {
            // Unlike getAttr(), a new set is only created when there are matches, and the caller's
            // set is filled in place.
            if (nodeSet == null)
                nodeSet = new HashSet<Node>();
            nodeSet.addAll(set);
        }
        // Null when no set was passed and nothing matched.
        return nodeSet;
    }


	/**
	 * Adds a styling dependency to a set of nodes.
	 * 
	 * @param set Set of nodes.
	 * @param node Node to add.
	 * @return <code>true</code> if the dependency could be added. 
	 */
	private boolean addDependency(final WeakObjectSet<Node> set, Node node) {
		// A node that is already in the set is not recorded again, so each set appears once per
		// node in nodeDependencies.
		if (!set.add(node))
			return false;
		// Keeps the reverse index of every set holding this node, so remove() need not search all
		// the sets.
		Set<Set<Node>> sets = nodeDependencies.get(node);
		if (sets == null)
			nodeDependencies.put(node, (sets = new WeakObjectSet<Set<Node>>()));
		sets.add(set);
		return true;
	}
	

	/**
	 * Removes all dependencies of a node that is about to be removed.
	 * 
	 * @param node A node in the DOM that will be removed.
	 */
	public void remove(final Node node) {
		// Removes the node's own attribute map, which covers its role as a node whose attribute is
		// depended on.
		if (!attributes.isEmpty())
			attributes.remove(node);
		if (hasElements(elementNames))
			elementNames.remove(node);
		if (hasElements(elementContents))
			elementContents.remove(node);
		if (!nodeDependencies.isEmpty()) {
			// Through the reverse index the node is also taken out of attribute and application
			// value sets, where it is a dependent.
			Set<Set<Node>> sets = nodeDependencies.remove(node);
			if (hasElements(sets)) {
				for (Iterator<Set<Node>> i = sets.iterator(); i.hasNext();)
					i.next().remove(node);
			}
		}
	}


	/**
	 * Removes all dependencies.
	 */
	public void clear() {
		// Each collection is only cleared when it exists and holds entries; the lazy fields stay
		// allocated.
		if (!attributes.isEmpty())
			attributes.clear();
		if (hasElements(elementNames))
			elementNames.clear();
		if (hasElements(elementContents))
			elementContents.clear();
		if (hasEntries(attrs))
			attrs.clear();
		if (!nodeDependencies.isEmpty())
			nodeDependencies.clear();
	}


	/**
	 * Returns whether a node is contained in a set.
	 * 
	 * @param node Node to check.
	 * @param set Optional set in which to look.
	 * @return <code>true</code> if the node is within the set.
	 */
	private final boolean containsNode(Node node, Set<?> set) {
		// A null or empty set never contains the node, so no lookup is needed.
		return hasElements(set) && set.contains(node);
	}


	/**
	 * Returns whether a map exists and is not empty.
	 * 
	 * @param map Map to check.
	 * @return <code>true</code> if the map is not <code>null</code> and contains entries.
	 */
	private final boolean hasEntries(Map<?, ?> map) {
		return (map != null) && !map.isEmpty();
	}


	/**
	 * Returns whether a set exists and is not empty.
	 * 
	 * @param set Set to check.
	 * @return <code>true</code> if the set is not <code>null</code> and contains elements.
	 */
	private final boolean hasElements(final Set<?> set) {
		return (set != null) && !set.isEmpty();
	}

	
	/**
	 * Returns if the instance of a node can have style dependencies.
	 * 
	 * @param node Node to check.
	 * @return <code>true</code> if the node is an element or a text node.
	 */
	public static final boolean isStylableNode(final Node node) {
		// Null counts as not stylable, so the set methods silently ignore null nodes.
		if (node != null) {
			switch (node.getNodeType()) {
				case Node.ELEMENT_NODE:
				case Node.TEXT_NODE:
					return true;
			}
		}
		return false;
	}

}
