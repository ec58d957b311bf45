package com.dallator.css.dom.util;

import com.dallator.css.exposer.CSSStyledDocumentExposer;
import com.dallator.css.exposer.PSVIDocumentImplExtExposer;
import com.dallator.util.DependencySet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Manager class to keep track of dependencies between dom nodes, attributes, application values, etc.
 */
public final class StyleDependencyManager {
	/**
	 * Holds for each node a map from attribute name to the nodes that depend on this attribute.
	 * 
	 * Note: use of weak keys
	 */
	private final WeakHashMap<Node, Map<String, DependencySet<Node>>> attributeDependencies = new WeakHashMap<Node, Map<String, DependencySet<Node>>>();

	/**
	 * Holds the nodes whose tagnames are needed.
	 */
	private DependencySet<Node> elementNameDependencies = null;

	/**
	 * Holds the nodes whose content is needed.
	 */
	private DependencySet<Node> elementContentDependencies = null;

	/**
	 * Holds for each application value (name as key) the nodes that depend on this value.
	 */
	private HashMap<String, DependencySet<Node>> applicationValueDependencies;

	/**
	 * The current application properties.
	 */
	private HashMap<String, Object> applicationProperties = null;

	/**
	 * Maps nodes to the dependency sets they are contained in. Used by {@link #remove(Node)}.
	 */
	private final WeakHashMap<Node, Set<Set<Node>>> nodeDependentSets = new WeakHashMap<Node, Set<Set<Node>>>();

	/**
	 * Creates a new manager with the given application properties.
	 */
	public StyleDependencyManager(HashMap<String, Object> applicationProperties) {
		this.applicationProperties = applicationProperties;
	}

	/**
	 * Records that the owner depends on the given attribute of the node.
	 * 
	 * Does nothing if the node is not a ELEMENT_NODE or TEXT_NODE
	 * 
	 * @param owner the node that depends.
	 * @param attr the name of the attribute needed
	 * @param node the node that holds the attribute
	 */
	public void setAttr(Element owner, String attr, Node node) {
		// Only element and text nodes are recorded; any other node, including null, leaves the
		// manager unchanged.
		if (!isStylableNode(node))
			return;

		DependencySet<Node> nodesWithAttr = null;
		// Keyed weakly by the node holding the attribute, so the per-attribute map goes away once
		// that node is no longer referenced elsewhere.
		Map<String, DependencySet<Node>> ownerMap = attributeDependencies.get(node);
		if (ownerMap == null)
		{
			ownerMap = new HashMap<String, DependencySet<Node>>();
			attributeDependencies.put(node, ownerMap);
		}
		else
		{
			// A freshly created map has no entries yet, so the attribute lookup is skipped on that
			// branch.
			nodesWithAttr = ownerMap.get(attr);
		}
		if (nodesWithAttr == null)
		{
			nodesWithAttr = new DependencySet<Node>();
			ownerMap.put(attr, nodesWithAttr);
		}

		// Adding the same owner twice for one attribute is ignored by addDependency, which also
		// records the set for later removal.
		addDependency(nodesWithAttr, owner);
	}

	/**
	 * Retrieves the nodes that depend on the given attribute of the given element.
	 * 
	 * @param nodeThatDepends the element that holds the attribute
	 * @param attributeName the name of the attribute
	 * @param handledNodes set to add the found nodes to, or null
	 * @return the given set (or a new one, if null was given and nodes were found) with the dependent nodes added
	 */
	public Set<Node> getAttr(Element nodeThatDepends, String attributeName, Set<Node> handledNodes) {
		// Cheap early exit: no attribute dependency was ever recorded, or all were removed or
		// collected.
		if (!attributeDependencies.isEmpty()) {
			Map<String, DependencySet<Node>> ownerMap = attributeDependencies.get(nodeThatDepends);
			if (isMapPopulated(ownerMap)) {
				DependencySet<Node> nodesWithAttr = ownerMap.get(attributeName);
				if (isSetPopulated(nodesWithAttr)) {
					// A new set is only created when dependents exist; with none found, a null
					// argument is returned as null.
					if (handledNodes == null)
						handledNodes = new HashSet<Node>(nodesWithAttr);
					else
						handledNodes.addAll(nodesWithAttr);
				}
			}
		}
		return handledNodes;
	}

	/**
	 * Reaches the manager through the owner document, so it answers false for elements whose
	 * document does not expose a styled CSS document.
	 */
	public static boolean hasAttr(final Element element) {
		if (element == null)
			return false;
		final org.w3c.dom.Document ownerDocument = element.getOwnerDocument();
		if (ownerDocument instanceof PSVIDocumentImplExtExposer == false)
			return false;

		final CSSStyledDocumentExposer cssStyledDocument = ((PSVIDocumentImplExtExposer) ownerDocument).getCSSStyledDocument();
		if (cssStyledDocument == null)
			return false;

		// True when some node depends on any attribute of this element, even if the per-attribute
		// sets have since been emptied by remove.
		return cssStyledDocument.getStyleDependencyManager().attributeDependencies.containsKey(element);
	}

	public void setElementName(Node nodeToCheckOnly) {
		if (!isStylableNode(nodeToCheckOnly))
			return;
		// Created lazily so documents without such dependencies keep this field null.
		if (elementNameDependencies == null)
			elementNameDependencies = new DependencySet<Node>();

		addDependency(elementNameDependencies, nodeToCheckOnly);
	}

	public boolean isElementName(Node nodeToCheckOnly) {
		return containsNode(nodeToCheckOnly, elementNameDependencies);
	}

	public void setElementContent(Node nodeToCheckOnly) {
		if (!isStylableNode(nodeToCheckOnly))
			return;
		if (elementContentDependencies == null)
			elementContentDependencies = new DependencySet<Node>();

		addDependency(elementContentDependencies, nodeToCheckOnly);
	}

	public boolean isElementContent(Node nodeToCheckOnly) {
		return containsNode(nodeToCheckOnly, elementContentDependencies);
	}

	/**
	 * False both when the set was never created and when every node has been removed from it.
	 */
	public boolean hasElementContents() {
		return isSetPopulated(elementContentDependencies);
	}

	public void setApplicationValue(String appId, Node dependentNode) {
		if (!isStylableNode(dependentNode))
			return;

		DependencySet<Node> nodesWithValue = null;
		// On first use the map is created empty, so there is nothing to look up yet.
		if (applicationValueDependencies == null)
			applicationValueDependencies = new HashMap<String, DependencySet<Node>>();
		else
			nodesWithValue = applicationValueDependencies.get(appId);

		if (nodesWithValue == null) {
			nodesWithValue = new DependencySet<Node>();
			applicationValueDependencies.put(appId, nodesWithValue);
		}

		addDependency(nodesWithValue, dependentNode);
	}

	public Set<Node> getApplicationValue(String appId, Set<Node> handledNodes) {
		if (isMapPopulated(applicationValueDependencies)) {
			DependencySet<Node> nodesWithValue = applicationValueDependencies.get(appId);
			if (isSetPopulated(nodesWithValue)) {
				// As with getAttr, a null argument stays null unless dependents were found.
				if (handledNodes == null)
					handledNodes = new HashSet<Node>();
				handledNodes.addAll(nodesWithValue);
			}
		}
		return handledNodes;
	}

	public void setApplicationProperties(HashMap<String, Object> applicationProperties) {
		this.applicationProperties = applicationProperties;
	}

	/**
	 * Returns null both for an unknown name and when no properties were set.
	 */
	public Object getApplicationProperty(String propertyName) {
		return applicationProperties != null ? applicationProperties.get(propertyName) : null;
	}

	/**
	 * Adds a dependent node to the given nodes-that-should-be-recalculated-when-key-changes.
	 * 
	 * @param nodesThatShouldBeRecalculatedWhenKeyChanges
	 * @param keyThatNeedsToBeWatched
	 * @return false if the node was already contained in the given set
	 */
	private boolean addDependency(final DependencySet<Node> nodesThatShouldBeRecalculatedWhenKeyChanges, final Node keyThatNeedsToBeWatched) {

		// A duplicate returns before touching nodeDependentSets, so each set is listed once per
		// node.
		if (!nodesThatShouldBeRecalculatedWhenKeyChanges.add(keyThatNeedsToBeWatched))
			return false;

		// remember the set the node was added to, so it can be removed again
		Set<Set<Node>> parentSets = this.nodeDependentSets.get(keyThatNeedsToBeWatched);
		if (parentSets == null) {
			parentSets = new DependencySet<Set<Node>>();
			this.nodeDependentSets.put(keyThatNeedsToBeWatched, parentSets);
		}
		// This back-reference lets remove(Node) take the node out of every attribute and
		// application-value set without scanning them all.
		parentSets.add(nodesThatShouldBeRecalculatedWhenKeyChanges);
		return true;
	}

	public void remove(Node element) {
		// Drops only the dependencies held on this node's attributes; its membership in other
		// nodes' sets is handled below.
		if (!attributeDependencies.isEmpty())
			attributeDependencies.remove(element);

		if (isSetPopulated(elementNameDependencies))
			elementNameDependencies.remove(element);

		if (isSetPopulated(elementContentDependencies))
			elementContentDependencies.remove(element);

		if (!nodeDependentSets.isEmpty()) {
			// clean up...
			Set<Set<Node>> parentSets = this.nodeDependentSets.remove(element);
			if (isSetPopulated(parentSets)) {
				for (Set<Node> parentSetsIterator : parentSets) {
					// Covers attribute and application-value sets, which are not otherwise
					// reachable from the node.
					parentSetsIterator.remove(element);
				}
			}
		}
	}

	/**
	 * Leaves applicationProperties untouched; only the recorded dependencies are discarded.
	 */
	public void clear() {
		if (!attributeDependencies.isEmpty())
			attributeDependencies.clear();
		if (isSetPopulated(elementNameDependencies))
			elementNameDependencies.clear();
		if (isSetPopulated(elementContentDependencies))
			elementContentDependencies.clear();
		if (isMapPopulated(applicationValueDependencies))
			applicationValueDependencies.clear();
		if (!nodeDependentSets.isEmpty())
			nodeDependentSets.clear();
	}

	private final boolean containsNode(Node nodesToCheckOnly, Set<?> dependentElements) {
		return isSetPopulated(dependentElements) && dependentElements.contains(nodesToCheckOnly);
	}

	private final boolean isMapPopulated(Map<?, ?> map) {
		return map != null && !map.isEmpty();
	}

	private final boolean isSetPopulated(Set<?> set) {
		return set != null && !set.isEmpty();
	}

	public static final boolean isStylableNode(final Node node) 
	{
		if (node != null)
		{
			final short nodeType = node.getNodeType();
			return nodeType == Node.ELEMENT_NODE || nodeType == Node.TEXT_NODE;
		}
		return false;
	}
}
