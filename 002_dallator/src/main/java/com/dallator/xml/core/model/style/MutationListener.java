/*
 * Receives DOM mutation events and style-change events for a ComputedStyleView owner and turns
 * each into a set of nodes whose style must be recomputed. handleEvent sends each mutation by its
 * type string to a handler. Each handler fills the owner's shared changed-node set from the
 * owner's dependency queries and then passes it to owner.refreshNodes. Text and insertion or
 * removal changes also climb the element ancestors to find the outermost one whose style depends
 * on element content. Style-change events only refresh the owner's print flag.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.dom.event.StyleChangeEvent;
import com.dallator.css.dom.event.StyleChangeListener;
import com.dallator.css.parser.selectors.ModificationData;
import com.dallator.css.parser.selectors.PseudoClassConditionImpl;
import com.dallator.util.dom.DomUtil;

import java.util.Set;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.MutationEvent;
import com.dallator.w3c.dom.events.MutationNameEvent;

/**
 * Mutation listener that receives the DOM changes relevant for style
 * invalidation and passes the affected nodes to its owner for refresh.
 */
class MutationListener implements EventListener, StyleChangeListener {

	private static final boolean enabled = false;


	/**
	 * Event type names, matching the strings compared in dispatchMutation.
	 */
	public static final String[] eventTypes = {
	    "DOMCharacterDataModified",
	    "DOMNodeInserted",
	    "DOMNodeIsRemoved",
	    "DOMAttrModified",
	    "DOMElementNameChanged"
	};

	private ComputedStyleView owner;

	private MatchingNodesCollector refresher;

	public MutationListener(ComputedStyleView owner) {
		this.owner = owner;
		// The collector is built once per listener and bound to the same owner.
		refresher = new MatchingNodesCollector(owner);
	}

	@Override
	public final void handleEvent(Event evt) {
		// Every Throwable, including a ClassCastException from a non-mutation event, is logged
		// through the owner and not rethrown, so DOM event dispatch never sees a failure from
		// style invalidation.
		try {
			MutationEvent mutationEvent = (MutationEvent) evt;
			dispatchMutation(mutationEvent);
		} catch (Throwable t) {
			owner.getLog().throwable(t);
		}
	}

	private void dispatchMutation(MutationEvent mutationEvent) {
		String type = mutationEvent.getType();
		// Types other than the five listed are ignored.
		if (type.equals("DOMCharacterDataModified"))
			onCharacterDataModified(mutationEvent);
		else if (type.equals("DOMNodeInserted"))
			onNodeInserted(mutationEvent);
		else if (type.equals("DOMNodeIsRemoved"))
			onNodeRemoved(mutationEvent);
		else if (type.equals("DOMAttrModified"))
			onAttributeModified(mutationEvent);
		else if (type.equals("DOMElementNameChanged"))
			onElementRenamed((MutationNameEvent)mutationEvent);
	}

	@Override
	public void styleChanged(StyleChangeEvent event) {
		onStyleChange(event);
	}

	private void onStyleChange(StyleChangeEvent event) {
		switch (event.getType()) {
		// Event types 0 and 8 cause no work; any other type refreshes the owner's print flag.
		case 0:
		case 8:
			break;
		default:
			owner.updatePrintFlag();
			break;
		}
	}


	private void onAttributeModified(MutationEvent evt) {
		Element element = ModificationData.attributeOwnerElement(evt);
		// Each handler expects the owner's shared changed-node set to be empty on entry, because
		// it fills that set and hands it to refreshNodes.
		assert owner.getChangedNodes().isEmpty();
		Set<Node> changes = owner.getChangedNodes();
		changes = owner.getStyleDependencyManager().getAttr(element, evt.getAttrName(), changes);
		// The element itself is restyled when the changed attribute is a style attribute or the
		// owner reports a style change caused by it, on top of any registered attribute
		// dependents.
		if (owner.getConfiguration().isStyleAttribute(ModificationData.changedAttribute(evt)) || owner.changedStyleByAttribute(evt))
			changes.add(element);
		changes = owner.collectAttributeChanges(evt, changes);
		owner.refreshNodes(changes);
	}

	private void onCharacterDataModified(MutationEvent event) {
		CharacterData target = (CharacterData) event.getTarget();
		if (DomUtil.isTextNode(target)) {
			// determine whether empty element state changes (remaining white space not significant)
			String oldValue = event.getPrevValue();
			String newValue = event.getNewValue();
			// Only a change in content state between the old and new text counts: "" to "x" shifts
			// it, while "x" to "y" does not, so only the first pays for
			// collectCharacterDataChanges.
			boolean emptyShift = PseudoClassConditionImpl.pseudoClassContentState(oldValue) != PseudoClassConditionImpl.pseudoClassContentState(newValue);
			invalidateForNode(target, event, emptyShift);
		}
	}

	private void onElementRenamed(MutationNameEvent evt) {
		Element ele = ModificationData.renamedElement(evt);
		assert owner.getChangedNodes().isEmpty();

		// Only events whose related node is the renamed element are handled.
		if (ele == evt.getRelatedNode()) {
			Set<Node> nodes = owner.getChangedNodes();
			// Both the new and the previous name are checked, because a rule may have matched the
			// old name or may match the new one.
			if (owner.hasProperty(ele.getNodeName())
			        || owner.hasProperty(evt.getPrevNodeName())
			        || owner.getStyleDependencyManager().isElementName(ele))
				nodes.add(ele);
			nodes = owner.collectNameChanges(evt, ele.getLocalName(), nodes);
			nodes = owner.collectNameChanges(evt, evt.getPrevNodeName(), nodes);

			owner.refreshNodes(nodes);
		}
	}


	private void onNodeInserted(MutationEvent evt) {
		Node node = ModificationData.insertedNode(evt);
		// The inserted node is invalidated before any collection, whatever its node type.
		owner.invalidateNode(node);

		if (node.getNodeType() == Node.ELEMENT_NODE) {
			onElementStructureChanged(evt);
		} else if (DomUtil.isTextNode(node)) {
			// determine whether empty element state changes
			boolean emptyShift = !PseudoClassConditionImpl.isEmptyWhiteSpace(node);
			invalidateForNode(node, evt, emptyShift);
		}
	}

	private void onNodeRemoved(MutationEvent event) {
		Node node = ModificationData.removedNode(event);

		if (node.getNodeType() == Node.ELEMENT_NODE)
			onElementStructureChanged(event);
		else if (DomUtil.isTextNode(node)) {
			// determine whether empty element state changes
			boolean emptyShift = !PseudoClassConditionImpl.isEmptyWhiteSpace(node);
			Node parent = ModificationData.removedParent(event);
			// A removed text node is detached, so its recorded former parent is used as the
			// starting point for the ancestor search.
			invalidateForNode(parent, event, emptyShift);
		}
	}

	private void invalidateForNode(Node node, MutationEvent event, boolean emptyShift) {
		assert owner.getChangedNodes().isEmpty();
		Set<Node> changes = owner.getChangedNodes();
		if (emptyShift)
			changes = owner.collectCharacterDataChanges(event, owner.getChangedNodes(), owner.getLanguage());
		changes = collectAffectedAncestor(node, changes);
		owner.refreshNodes(changes);
	}

	private final Set<Node> collectAffectedAncestor(Node node, Set<Node> changes) {
		if (owner.getStyleDependencyManager().hasElementContents()) {
			assert node != null;
			// find ancestor Element
			if (node.getNodeType() != Node.ELEMENT_NODE)
				node = node.getParentNode();
			assert node != null && node.getNodeType() == Node.ELEMENT_NODE;
			if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
				Node affected = findAffectedNode(node, changes);
				if (affected != null)
					changes.add(affected);
			}
		}
		return changes;
	}

	/**
	 * Return the outermost node among this node and its element ancestors
	 * that is either contained in changes or a content dependent, or null if
	 * none is found.
	 *
	 * @param node
	 *            -- we check this Node and all its element ancestors
	 * @param changes
	 *            -- all dependent and changed nodes
	 * @return the outermost affected node or null if none found
	 */
	private final Node findAffectedNode(Node node, Set<Node> changes) {
		// Recursion reaches the topmost element ancestor first, so the outermost match wins: for
		// text in span inside div, with both registered as content dependents, div is returned.
		Node newChild, ancestor = node.getParentNode();
		if (ancestor != null && ancestor.getNodeType() == Node.ELEMENT_NODE) {
			newChild = findAffectedNode((Element) ancestor, changes);
			if (newChild != null)
				return newChild;
		}
		if (changes.contains(node) || owner.getStyleDependencyManager().isElementContent(node))
			return node;
		else
			return null;
	}

	private void onElementStructureChanged(MutationEvent event) {
		assert owner.getChangedNodes().isEmpty();
		// Inserting or removing an element can change selector context for other nodes, so the
		// owner collects those context changes.
		Set<Node> changes = owner.collectContextChanges(event, owner.getChangedNodes(), owner.getLanguage());
		owner.refreshNodes(changes);
	}

}
