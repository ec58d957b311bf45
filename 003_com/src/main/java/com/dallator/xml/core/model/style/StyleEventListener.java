package com.dallator.xml.core.model.style;

import com.dallator.css.dom.event.StyleChangeEvent;
import com.dallator.css.dom.event.StyleChangeListener;
import com.dallator.css.parser.selectors.ModificationData;
import com.dallator.css.parser.selectors.PseudoClassConditionImpl;
import com.dallator.util.dom.NodeUtils;
import com.dallator.w3c.dom.events.MutationNameEvent;

import java.util.Set;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.MutationEvent;

/**
 * An event listener handling mutation and style change events and collecting the nodes
 * affected by the corresponding changes.
 */
class StyleEventListener implements EventListener, StyleChangeListener {
	/**
	 * DEBUG is a compile-time constant set to false.
	 */
	private static final boolean DEBUG = false;

	/**
	 * The event types signaling relevant changes.
	 */
	public static final String[] CHANGE_EVENT_TYPES = new String[] {
		"DOMCharacterDataModified",
		"DOMNodeInserted",
		"DOMNodeIsRemoved",
		"DOMAttrModified",
		"DOMElementNameChanged"
	};
	
	private StyleResolver engine;
	private MatchingNodeCollector matcher;

	/*
	 * Constructor
	 */

	/**
	 * Constructs a new instance of StyleEventListener.
	 * @param engine the style engine to be notified about changes.
	 */
	public StyleEventListener(StyleResolver engine) {
		this.engine = engine;
		// The collector shares the engine passed in, so both see the same configuration and
		// language.
		this.matcher = new MatchingNodeCollector(engine);
	}


	/*
	 * Handle events
	 */

	/**
	 * Event handler receiving the generated {@link MutationEvent mutation events}.
	 * The event will be dispatched based on the event type to its corresponding
	 * handler.
	 * @param event the event being handled.
	 * 
	 * @see org.w3c.dom.events.EventListener#handleEvent(org.w3c.dom.events.Event) (EventListener)
	 */
	@Override
	public final void handleEvent(Event event) {
		// Every exception from a handler is logged instead of propagated, so a failing style
		// update does not interrupt the DOM mutation dispatch. A ClassCastException from an event
		// that is not a MutationEvent is logged here as well.
		try {
			dispatchMutation((MutationEvent)event);
		} catch (Exception ex) {
			engine.getErrorLog().throwable(ex, "Unable to handle event in ChangeHandler");
		}
	}
	/**
	 * Dispatch received mutation events.
	 *
	 */
	private void dispatchMutation(MutationEvent event) {
		// Only the types in CHANGE_EVENT_TYPES are handled. Any other type falls through without
		// effect.
		String action = event.getType();
		if (action.equals("DOMCharacterDataModified")) {
			handleCharacterDataChange(event);

		} else if (action.equals("DOMNodeInserted")) {
			handleNodeInsertion(event);

		} else if (action.equals("DOMNodeIsRemoved")) {
			handleNodeRemoval(event);

		} else if (action.equals("DOMAttrModified")) {
			handleAttributeChange(event);

		} else if (action.equals("DOMElementNameChanged")) {
			// Events of this type are expected to be MutationNameEvent instances. Any other
			// instance fails the cast, and handleEvent logs the error.
			handleElementRename((MutationNameEvent)event);

		}
	}
	/**
	 * Event handler receiving the generated {@link com.dallator.css.dom.event.StyleChangeEvent style change events}.
	 * @param event the style change event.
	 * 
	 * @see com.dallator.css.dom.event.StyleChangeListener#styleChanged(com.dallator.css.dom.event.StyleChangeEvent) (StyleChangeListener)
	 */
	@Override
	public void styleChanged(StyleChangeEvent event) {
		handleStyleChange(event);
	}
	/**
	 * Handler of style change events.
	 * @param event the style change event.
	 */
	private void handleStyleChange(StyleChangeEvent event) {
		// Mutation types 0 and 8 are ignored. Every other type invalidates all styles.
		switch (event.getType()) {
		case 0:
		case 8:
			break;
		default:
			engine.updatePrintFlag();
			break;
		}
	}


	/*
	 * Attribute change
	 */

	/**
	 * An attribute mutation event occurred.
	 * Retrieves all relevant information from the event
	 * and identifies the nodes affected by the change.
	 * Once determined these nodes are sent to the style sheet
	 * to inject dependent recomputing of their styles.
	 * @param event the mutation event.
	 */
	private void handleAttributeChange(MutationEvent event) {
		Element element = ModificationData.attributeOwnerElement(event);
		Set<Node> nodes = engine.getChangedNodes();
		// The engine's changed-node set is handed in, and the returned set is extended below.
		Set<Node> mutated = engine.getStyleDependencyManager().getAttr(element, event.getAttrName(), nodes);
		// handleAttributeMutation is only called when the changed attribute is not a style
		// attribute.
		if (engine.getConfiguration().isStyleAttribute(ModificationData.changedAttribute(event)) || engine.changedStyleByAttribute(event)) {
			mutated.add(element);
		}
		nodes = engine.collectAttributeChanges(event, mutated);
		engine.refreshNodes(nodes);
	}


	/*
	 * Character data change (Text, CDData)
	 */

	/**
	 * A mutation changing the content of a character type node.
	 * Retrieves all relevant information from the event
	 * and identifies the nodes affected by the change.
	 * Once determined these nodes are sent to the style sheet
	 * to inject dependent recomputing of their styles.
	 * <p/>
	 * If the change modifies the content from or to the empty
	 * whitespace state dependent context selectors have to be
	 * checked for an (further) impact of the change.
	 * <p/>
	 * Note: a non empty string ensures not to be the empty whitespace.
	 * As a result a change from the empty string '' to a non empty string
	 * must not be misinterpreted as a change from empty whitespace to non empty.
	 * A change from '   ' to a non empty string '   x' have to be handled as
	 * a change from whitespace to non whitespace.
	 * It is therefore mandatory to take the before and after content
	 * when testing for a change of the empty whitespace state.
	 * <p/>
	 * @param event the mutation event.
	 */
	private void handleCharacterDataChange(MutationEvent event) {
		CharacterData data = (CharacterData)event.getTarget();
		if (NodeUtils.isTextOrCDATA(data)) {
			String prev = event.getPrevValue();
			String value = event.getNewValue();
			// Before and after states are both needed. '' to 'x' must not count as leaving empty
			// whitespace, while '   ' to '   x' must.
			handleContentChange(data, event, PseudoClassConditionImpl.pseudoClassContentState(prev) != PseudoClassConditionImpl.pseudoClassContentState(value));
		}
	}


	/*
	 * Element rename
	 */

	/**
	 * An element name has changed.
	 * Retrieves all relevant information from the event
	 * and identifies the nodes affected by the change.
	 * Once determined these nodes are sent to the style sheet
	 * to inject dependent recomputing of their styles.
	 * @param event the mutation event.
	 */
	private void handleElementRename(MutationNameEvent event) {
		Element element = ModificationData.renamedElement(event);
		
		
		// Only handle the event for the renamed node itself, i.e. the related node == target node.
		if (element != event.getRelatedNode()) {
			return;
		}
		
		Set<Node> changes = engine.getChangedNodes();
		// The element itself is restyled if its new or previous name is used as an identifier, or
		// if a style depends on its name.
		if (engine.hasProperty(element.getNodeName()) || 
			engine.hasProperty(event.getPrevNodeName()) || 
			engine.getStyleDependencyManager().isElementName(element)) {
			changes.add(element);
		}
		// Selectors matching the new local name or the previous name may both change their result,
		// so both are collected.
		changes = engine.collectNameChanges(event, element.getLocalName(), changes);
		changes = engine.collectNameChanges(event, event.getPrevNodeName(), changes);
		engine.refreshNodes(changes);
	}


	/*
	 * Node insertion
	 */

	/**
	 * A node insertion has occurred.
	 * Retrieves all relevant information from the event
	 * and identifies the nodes affected by the change.
	 * Once determined these nodes are sent to the style sheet
	 * to inject dependent recomputing of their styles.
	 * @param event the mutation event.
	 */
	private void handleNodeInsertion(MutationEvent event) {
		Node node = ModificationData.insertedNode(event);
		// The inserted node's own style is invalidated whatever its type. Further collection
		// happens only for elements and text or CDATA nodes.
		engine.invalidateNode(node);
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			handleElementChange(event);
		} else if (NodeUtils.isTextOrCDATA(node)) {
			// Inserted text can only change content-dependent pseudo class results when it is not
			// empty whitespace.
			handleContentChange(node, event, !PseudoClassConditionImpl.isEmptyWhiteSpace(node));
		}
	}


	/*
	 * Node removal
	 */

	/**
	 * A node removal has occurred.
	 * Retrieves all relevant information from the event
	 * and identifies the nodes affected by the change.
	 * Once determined these nodes are sent to the style sheet
	 * to inject dependent recomputing of their styles.
	 * @param event the mutation event.
	 */
	private void handleNodeRemoval(MutationEvent event) {
		Node node = ModificationData.removedNode(event);
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			handleElementChange(event);
		} else if (NodeUtils.isTextOrCDATA(node)) {
			// For removed text the former parent taken from the event is evaluated, not the text
			// node itself.
			handleContentChange(ModificationData.removedParent(event), event, !PseudoClassConditionImpl.isEmptyWhiteSpace(node));
		}
	}


	/*
	 * Change of sibling context
	 */
	/**
	 * Content text mutation event. A mutation caused by content text change, node insertion
	 * or node removal is now being handled. The affected nodes are collected and
	 * forwarded to the style engine.
	 * @param node the node to be evaluated.
	 * @param event the original mutation event.
	 * @param hasConditionalZone <code>true</code> if the change may affect content dependent
	 * pseudo class conditions.
	 */
	private void handleContentChange(Node node, MutationEvent event, boolean hasConditionalZone) {
		Set<Node> change = engine.getChangedNodes();
		if (hasConditionalZone) {
			// When content state may change, the result of collectAffectedCharacter replaces the
			// set fetched above.
			change = engine.collectCharacterDataChanges(event, engine.getChangedNodes(), engine.getLanguage());
		}
		// Content dependents are collected whether or not the content state changed.
		change = collectContentDependents(node, change);
		engine.refreshNodes(change);
	}


	/**
	 * Determines the nodes possibly affected by changing child content.
	 * If element contents are used within content styles, the outermost
	 * ancestor depending on that content is added to the given set.
	 */
	private final Set<Node> collectContentDependents(Node node, Set<Node> change) {
		// Nothing is added unless some style depends on element contents. A non-element node
		// starts at its parent, and a node whose parent is missing or is not an element adds
		// nothing.
		if (engine.getStyleDependencyManager().hasElementContents()) {
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				node = node.getParentNode();
			}
			if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
				Node ancestor = findContentAncestor(node, change);
				if (ancestor != null) {
					change.add(ancestor);
				}
			}
		}
		return change;
	}
	/**
	 * Finds the outermost ancestor of a content dependent node.
	 */
	private final Node findContentAncestor(Node node, Set<Node> change) {
		// Recursion climbs to the top element ancestor first, so the outermost qualifying ancestor
		// wins. For html/body/p, with both body and p content dependent, body is returned.
		// Recursion depth equals the tree depth.
		Node parent = node.getParentNode();
		if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {
			Node ancestor = findContentAncestor(parent, change);
			if (ancestor != null) {
				return ancestor;
			}
		}
		// A node qualifies if it is already in the change set or is marked as element content.
		if (change.contains(node) || engine.getStyleDependencyManager().isElementContent(node)) {
			return node;
		}
		return null;
	}

	/**
	 * An element has been added or removed.
	 * It collects all relevant dependencies to be evaluated and sent to the style sheet
	 * to inject dependent recomputing of their styles.
	 * @param event the mutation event.
	 */
	private void handleElementChange(MutationEvent event) {
		// Inserting or removing an element can change context (sibling and ancestor) selector
		// results, so those dependents are collected.
		Set<Node> change = engine.collectContextChanges(event, engine.getChangedNodes(), engine.getLanguage());
		engine.refreshNodes(change);
	}
}
