package com.dallator.xml.core.model.style;

import com.dallator.util.WeakHashSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Keeps track of node style dependencies and provides means to retrieve them.
 */
final class StyleDependencyManager {

    /**
     * Keeps maps from node attribute names to node sets which depend on an attribute.
     * If no entry is stored for a node, then it has no attribute dependencies. If no
     * entry is stored for a node and attribute name, then none of the nodes depend
     * on that attribute. If an entry exists for a node and attribute, then all the
     * nodes in the node set depend on the specified attribute of the node.
     */
    private final WeakHashMap<Node,Map<String,WeakHashSet<Node>>> attributeDependencies = new WeakHashMap<Node,Map<String,WeakHashSet<Node>>>();

    /**
     * Set of nodes which have to be rematched when style selectors by element name
     * apply. May be null.
     */
    private WeakHashSet<Node> elementNameNodes = null;

    /**
     * Set of nodes which have to be rematched when style selectors by element
     * content apply. May be null.
     */
    private WeakHashSet<Node> elementContentNodes = null;

    /**
     * Maps from application value names to sets of nodes which depend
     * on them.
     */
    private HashMap<String,WeakHashSet<Node>> applicationValueNodes = null;

    /**
     * Keeps reverse links from each node to the node sets it has been added to,
     * so that the node can be removed from all of them.
     */
    private final WeakHashMap<Node,Set<Set<Node>>> reverseLinks = new WeakHashMap<Node,Set<Set<Node>>>();

    /**
     * Sets that the specified element depends on the specified attribute name of the specified attribute node.
     * @param depending The element which depends on the specified attribute.
     * @param name The name of the depended on attribute.
     * @param dependOn The node which the dependency is on. Must be an element or text node, otherwise nothing is put into the dependency table.
     */
    public void setAttr(Element depending, String name, Node dependOn) {
        // A null or non-stylable target is dropped silently, so the asserts below only run for
        // element and text nodes.
        if (!isStylableNode(dependOn)) {
            return;
        }

        assert depending != null;
        assert name != null;
        assert dependOn != null;

        WeakHashSet<Node>     nodes    = null;
        // The per-node attribute map is created lazily, so a node with no attribute dependencies
        // has no entry at all.
        Map<String,WeakHashSet<Node>> attrs    = attributeDependencies.get(dependOn);
        if (attrs == null) {
            attrs = new HashMap<String,WeakHashSet<Node>>();
            attributeDependencies.put(dependOn, attrs);
        } else {
            nodes = attrs.get(name);
        }
        if (nodes == null) {
            nodes = new WeakHashSet<Node>();
            attrs.put(name, nodes);
        }
        // Going through addDependency records the reverse link that remove(Node) later uses to
        // take the depending element out of this set.
        addDependency(nodes, depending);
    }

    /**
     * Retrieves the set of all elements which are dependent on the specified attribute of the
     * specified dependOnNode and adds them to the specified collectTo set. If the collectTo
     * set is null, a new set will be created, filled, and returned. If the collectTo set
     * is not null, it will be used directly and not cleared beforehand. If no set was passed
     * in and no dependent nodes were found, null will be returned.
     *
     * @param dependOnNode The node which was modified.
     * @param attribute The name of the modified attribute.
     * @param collectTo The set to use for gathering the dependent nodes. May be null
     * to indicate none was created yet.
     * @return The new or reused set collectTo, for convenience. Might be null if no set
     * was passed in and no dependent nodes were found.
     */
    public Set<Node> getAttr(Element dependOnNode, String attribute, Set<Node> collectTo) {
        assert dependOnNode != null;
        assert attribute != null;
        final WeakHashSet<Node> nodes;
        // An empty table short-cuts the lookup; the caller's collectTo is handed back unchanged,
        // which may be null.
        if (!attributeDependencies.isEmpty()) {
            Map<String,WeakHashSet<Node>> attrs = attributeDependencies.get(dependOnNode);
            if (!isNonEmpty(attrs)) {
                return collectTo;
            }

            nodes = attrs.get(attribute);
        } else {
            return collectTo;
        }

        if (isNonEmpty(nodes)) {
            if (collectTo == null) {
                // A fresh copy is returned so that callers never get the live weak set and cannot
                // change the dependency table through it.
                return new HashSet<Node>((Set<Node>) nodes);
            } else {
                // collectTo is not cleared first, so results from several lookups can be merged
                // into one set.
                collectTo.addAll(nodes);
            }
        }
        return collectTo;
    }

    /**
     * Adds an elementName dependency for the specified type of node.
     * @param depending The node which depends on the element name.
     */
    public void setElementName(Node depending) {
        // A null or non-stylable node is ignored, so isElementName always returns false for it.
        if (!isStylableNode(depending)) {
            return;
        }

        // The set is created on first use; containsNode and isNonEmpty treat the null field as
        // empty.
        if (elementNameNodes ==  null) {
            elementNameNodes = new WeakHashSet<Node>();
        }
        addDependency(elementNameNodes, depending);
    }

    /**
     * Determines whether the specified node depends on the element name.
     * @param depending The node which is tested for an elementName dependency.
     * @return true if the specified node depends on its element name, false otherwise.
     */
    public boolean isElementName(Node depending) {
        // A null set gives false.
        return containsNode(depending, elementNameNodes);
    }

    /**
     * Adds an elementContent dependency for the specified type of node.
     * @param depending The node which depends on the element content.
     */
    public void setElementContent(Node depending) {
        // Non-stylable nodes are ignored in the same way as in setElementName.
        if (!isStylableNode(depending)) {
            return;
        }

        if (elementContentNodes ==  null) {
            elementContentNodes = new WeakHashSet<Node>();
        }
        addDependency(elementContentNodes, depending);
    }

    /**
     * Determines whether the specified node depends on the element content.
     * @param depending The node which is tested for an elementContent dependency.
     * @return true if the specified node depends on its element content, false otherwise.
     */
    public boolean isElementContent(Node depending) {
        return containsNode(depending, elementContentNodes);
    }

    /**
     * Checks whether any element content dependencies are tracked.
     * @return true if this manager tracks element content, false if not.
     */
    public boolean hasElementContents() {
        // This is false both before the first registration and after every entry has been removed
        // or cleared.
        return isNonEmpty(elementContentNodes);
    }

    /**
     * Sets that the specified node depends on the application value of the specified name.
     * @param name The name of the depended on value.
     * @param dependOn The node which depends on the application value, must
     * not be null.
     */
    public void setApplicationValue(String name, Node dependOn) {
        // The check returns before the asserts, so a null dependOn never trips an assertion.
        if (!isStylableNode(dependOn)) {
            return;
        }

        assert name != null;
        assert dependOn != null;

        WeakHashSet<Node>     nodes;
        // The map is created lazily on the first registration. A new map cannot hold the name yet,
        // so nodes starts as null.
        if (applicationValueNodes == null) {
            applicationValueNodes = new HashMap<String,WeakHashSet<Node>>();
            nodes = null;
        } else {
            nodes = applicationValueNodes.get(name);
        }
        if (nodes == null) {
            nodes = new WeakHashSet<Node>();
            applicationValueNodes.put(name, nodes);
        }
        addDependency(nodes, dependOn);
    }

    /**
     * Retrieves the set of all nodes which are dependent on the specified application value
     * and adds them to the specified collectTo set. If the collectTo
     * set is null, a new set will be created, filled, and returned. If the collectTo set
     * is not null, it will be used directly and not cleared beforehand. If no set was passed
     * in and no dependent nodes were found, null will be returned.
     *
     * @param name The name of the application value that potentially triggers an
     * update.
     * @param collectTo The set to use for gathering the dependent nodes. May be null
     * to indicate none was created yet.
     * @return The new or reused set collectTo, for convenience. Might be null if no set
     * was passed in and no dependent nodes were found.
     */
    public Set<Node> getApplicationValue(String name, Set<Node> collectTo) {
        // A null or empty table returns collectTo unchanged, which may be null.
        if (!isNonEmpty(applicationValueNodes)) {
            return collectTo;
        }

        WeakHashSet<Node> nodes = applicationValueNodes.get(name);
        if (isNonEmpty(nodes)) {
            if (collectTo == null) {
                collectTo = new HashSet<Node>();
            }
            // When collectTo was null it has just been created here, so a non-null set is returned
            // whenever dependents exist.
            collectTo.addAll(nodes);
        }

        return collectTo;
    }

    /**
     * Adds the specified node to the node set, if not already in. Also
     * establishes the reverse link such that the specified
     * node can be removed from the set when necessary.
     * @param nodes The set to add to and establish reverse links for.
     * @param node The node to add to the set.
     * @return true if the specified node was added, false if it was already in the set.
     */
    private boolean addDependency(WeakHashSet<Node> nodes, Node node) {
        // A duplicate add returns early, so a node keeps exactly one reverse link per set.
        if (!nodes.add(node)) {
            // was already in, don't do anything
            return false;
        }
        Set<Set<Node>> links = reverseLinks.get(node);
        if (links ==  null) {
            // The reverse links are held weakly, so a dependency set that is dropped elsewhere
            // does not stay reachable through this node.
            links = new WeakHashSet<Set<Node>>();
            reverseLinks.put(node, links);
        }
        links.add(nodes);
        return true;
    }

    /**
     * Removes the specified node from all tables.
     * @param node The node which to remove.
     */
    public void remove(Node node) {
        // Only the node's own attribute map is dropped here. Its membership in other nodes'
        // attribute sets is undone through reverseLinks below.
        if (!attributeDependencies.isEmpty()) {
            attributeDependencies.remove(node);
        }

        if (isNonEmpty(elementNameNodes)) {
            elementNameNodes.remove(node);
        }

        if (isNonEmpty(elementContentNodes)) {
            elementContentNodes.remove(node);
        }

        if (!reverseLinks.isEmpty()) {
            // The entry is removed before the loop, so this node's reverse links are gone even if
            // the loop later fails.
            Set<Set<Node>> allSets = reverseLinks.remove(node);
            if (isNonEmpty(allSets)) {
                // This loop also covers application-value sets, which are not cleared above,
                // because addDependency linked every set the node joined.
                for (Set<Node> set : allSets) {
                    set.remove(node);
                }
            }
        }
    }

    /**
     * Clears all tables.
     */
    public void clear() {
        // The isEmpty guards only skip work. Lazily created fields stay allocated but empty
        // afterwards.
        if (!attributeDependencies.isEmpty()) {
            attributeDependencies.clear();
        }

        if (isNonEmpty(elementNameNodes)) {
            elementNameNodes.clear();
        }

        if (isNonEmpty(elementContentNodes)) {
            elementContentNodes.clear();
        }

        if (isNonEmpty(applicationValueNodes)) {
            applicationValueNodes.clear();
        }

        // reverseLinks is cleared as well, so no link can outlive the sets it points to.
        if (!reverseLinks.isEmpty()) {
            reverseLinks.clear();
        }
    }
    /**
     * Determines whether the specified nodes set is not null and contains the specified node.
     * @param node The node to look for.
     * @param nodes A possibly null set of nodes.
     * @return true if the specified set contains the node, false if it is either null, empty or does not contain it.
     */
    private final boolean containsNode(Node node, Set<Node> nodes) {
        // A null set counts as not containing the node, so the lazy fields need no check by the
        // caller.
        return isNonEmpty(nodes) && nodes.contains(node);
    }

    /**
     * Determines of the specified map is not null and not empty.
     * @param map A possibly null map of object values.
     * @return true if the specified map has at least one entry, false if it is either null or empty.
     */
    private final boolean isNonEmpty(Map map) {
        return map != null && !map.isEmpty();
    }

    /**
     * Determines of the specified set is not null and not empty.
     * @param set A possibly null set of objects.
     * @return true if the specified set has at least one element, false if it is either null or empty.
     */
    private final boolean isNonEmpty(Set set) {
        return set != null && !set.isEmpty();
    }

    /**
     * Tests if the specified node is a stylable node, ie. an Element or a Text node.
     * @param node The node to test.
     * @return false if the node is null or any other type of node not supported by this manager, true otherwise.
     */
    public static final boolean isStylableNode(Node node) {
        if (node != null) {
            // Only element and text nodes take part in dependency tracking. Attributes, comments
            // and other node types are always rejected.
            short nodeType = node.getNodeType();
            return nodeType == Node.ELEMENT_NODE || nodeType == Node.TEXT_NODE;
        } else {
            return false;
        }
    }

}
