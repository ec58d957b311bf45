/*
 * Groups container elements by the flow named in their -ro-flow-from or -ro-flow-into attribute,
 * where a container is an element whose local name matches the name given to setContainerName,
 * ignoring case. Both lazily built ContainerMap instances share one ElementCollection. That
 * collection is first rooted at the editor kit's document and is re-rooted whenever the kit fires
 * a "document" property change. The collect methods instead walk a given subtree directly,
 * building a map from each flow name to its container nodes.
 */
package com.dallator.edf.regions;

import com.dallator.edf.BaseToolkit;
import com.dallator.edf.XMLEditorKit;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.dom.ElementCollection;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Manages ro-flow-attributes and maintains maps of all flows, i.e. the
 * sets of regions and corresponding containers.
 */
public class RegionToolkit extends BaseToolkit {

	private static final String REGION_FLOW_ATTRIBUTE = "-ro-flow-from";
	private static final String CONTENT_FLOW_ATTRIBUTE = "-ro-flow-into";
	
	/**
	 * Stays null until a map is first requested, so setContainerName before then only stores the
	 * filter for later use.
	 */
	private ElementCollection elementCollection;
	private NodeFilter containerFilter;
	
	private ContainerMap regionContainerMap;
	
	private ContainerMap contentContainerMap;

	public RegionToolkit(XMLEditorKit editorKit) {
		super(editorKit);
	}

	/**
	 * A null name removes the filter, which also makes both collect methods return null.
	 */
	public void setContainerName(String containerName) {
		containerFilter = (containerName == null)
			? null
			: new ContainerNameFilter(containerName)
			;
		if (elementCollection != null) {
			elementCollection.setElementFilter(containerFilter);
		}
	}
	
	/**
	 * The document listener is added only here, after the collection exists, so setCollectionRoot
	 * is never reached through it while the collection is null.
	 */
	private ElementCollection ensureElementCollection() {
		if (elementCollection == null) {
			elementCollection = new ElementCollection();
			elementCollection.setElementFilter(containerFilter);
			setCollectionRoot(getEditorKit().getDocument());			
			getEditorKit().addPropertyChangeListener("document", new DocumentChangeListener());
		}
		return elementCollection;
	}

	final void setCollectionRoot(Node newRoot) {
		elementCollection.setRoot(newRoot);
	}

	public final ContainerMap getRegionContainerMap() {
		if (regionContainerMap == null) {
			regionContainerMap = new ContainerMap(
				ensureElementCollection(), REGION_FLOW_ATTRIBUTE);
		}
		return regionContainerMap;
	}
	
	public final ContainerMap getContentContainerMap() {
		if (contentContainerMap == null) {
			contentContainerMap = new ContainerMap(
				ensureElementCollection(), CONTENT_FLOW_ATTRIBUTE);
		}
		return contentContainerMap;
	}
	public final Map<String,Set<Node>> collectRegionContainers(Node subtreeRoot, Map<String,Set<Node>> returnValue) {
		return (subtreeRoot == null || containerFilter == null)
			? null
			: collectContainers(subtreeRoot, REGION_FLOW_ATTRIBUTE, returnValue);
	}
	public final Map<String,Set<Node>> collectContentContainers(Node subtreeRoot, Map<String,Set<Node>> returnValue) {
		return (subtreeRoot == null || containerFilter == null)
			? null
			: collectContainers(
				subtreeRoot, CONTENT_FLOW_ATTRIBUTE, returnValue);
	}
	/**
	 * Visits the node before its children, depth first, and walks the children even when their
	 * parent is rejected, so nested containers are still found. The map is created only on the
	 * first match, so a null map with no matches yields null. For example, two matching div
	 * elements with -ro-flow-into="main" give {"main": {div1, div2}}.
	 */
	private Map<String,Set<Node>> collectContainers(Node subtreeRoot, String attributeName, Map<String,Set<Node>> returnValue) {
		if (containerFilter.acceptNode(subtreeRoot) == NodeFilter.FILTER_ACCEPT) {
			String flowName = DomUtil.getAttributeValue(subtreeRoot, attributeName);
			if (flowName != null) {
				if (returnValue == null) {
					returnValue = new HashMap<String, Set<Node>>();
				}
				Set<Node> flowSet = returnValue.get(flowName);
				if (flowSet == null) {
					flowSet = new HashSet<Node>();
					returnValue.put(flowName, flowSet);
				}
				flowSet.add(subtreeRoot);
			}
		}
		// The returned map is fed back in, so a map created inside one branch is reused by later
		// siblings.
		for (Node child = subtreeRoot.getFirstChild(); child != null; child = child.getNextSibling()) {
			returnValue = collectContainers(child, attributeName, returnValue);
		}
		return returnValue;
	}
	
	final class DocumentChangeListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			setCollectionRoot((Node)evt.getNewValue());
		}
	}
	
	static final class ContainerNameFilter implements NodeFilter {
		private final String containerName;
		public ContainerNameFilter(String containerName) {
			this.containerName = containerName;
		}
		public short acceptNode(Node node) {
			return DomUtil.getLocalName(node).equalsIgnoreCase(containerName)
					? FILTER_ACCEPT
					: FILTER_REJECT;
		}
	}

}
