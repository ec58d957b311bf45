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
 * Listens to DOM mutation events and style changes of the observed document
 * and invalidates the styles of the affected nodes.
 */
final class ChangeHandler implements EventListener, StyleChangeListener {

	private static final boolean DEBUG = false;

	/**
	 * The same five types that dispatchMutation recognises. Any other type is ignored there.
	 */
	public static final String[] MUTATION_EVENT_NAMES = new String[] {"DOMCharacterDataModified", "DOMNodeInserted", "DOMNodeIsRemoved", "DOMAttrModified", "DOMElementNameChanged"};

	/** The document model to be observed. */
	private CSSStyledDocument context;

	/** Our tracker for matched nodes. */
	private NodeMatcher tracker;

	/**
	 * Create a mutation handler for the given observed document.
	 *
	 * @param context the observed document.
	 */
	public ChangeHandler(CSSStyledDocument context) {
		this.context = context;
		this.tracker = new NodeMatcher(context);
	}

	/**
	 * Dispatch the given mutation event; failures are logged.
	 *
	 * @param event the mutation event.
	 */
	@Override
	public final void handleEvent(Event event) {
		// A failure, including a ClassCastException from a non-mutation event, is logged instead
		// of being thrown back to whoever dispatched the DOM event.
		try {
			dispatchMutation((MutationEvent)event);
		} catch (Exception exc) {
			context.getLog().throwable(exc, "Unable to handle event in ChangeHandler");
		}
	}

	private void dispatchMutation(MutationEvent mutation) {
		final String type = mutation.getType();
		if (type.equals("DOMCharacterDataModified")) {
			handleCharacterData(mutation);
		} else if (type.equals("DOMNodeInserted")) {
			handleNodeInserted(mutation);
		} else if (type.equals("DOMNodeIsRemoved")) {
			handleNodeRemoved(mutation);
		} else if (type.equals("DOMAttrModified")) {
			handleAttributeChange(mutation);
		} else if (type.equals("DOMElementNameChanged")) {
			// Rename events must arrive as MutationNameEvent. Any other class fails the cast and
			// is logged by handleEvent.
			handleElementRename((MutationNameEvent)mutation);
		}
	}

	@Override
	public void styleChanged(StyleChangeEvent event) {
		handleStyleChange(event);
	}

	private void handleStyleChange(StyleChangeEvent event) {
		switch (event.getType()) {
			// These change types need no invalidation
			case 0:
			case 8:
				break;
			default:
				// Every other change type drops all styles of the document.
				context.invalidateAll();
		}
	}

	/**
	 * Handle a change to an attribute.<p>
	 *
	 * Changes to attributes can via attribute selectors affect the matching of elements.
	 * So match the mutation against all selectors to get the set of changed nodes that need
	 * to be invalidated.
	 *
	 * @param mutation type DOM_ATTR_MODIFIED.
	 */
	private void handleAttributeChange(MutationEvent mutation) {
		final Element element = ModificationData.attributeOwnerElement(mutation);
		final Set<Node> dirty = context.getDirtyNodes();
		// The returned set may be the dirty set itself and is extended further below.
		Set<Node> changes = context.getDomStyleContext().getRegisteredElements(element, mutation.getAttrName(), dirty);

		// The owner element is added only when the changed attribute is a style attribute or the
		// mutation affects it directly. Dependents found through selectors are already in the set.
		if (context.getConfiguration().isStyleAttribute(ModificationData.changedAttribute(mutation)) || context.isAffectedByAttributeMutation(mutation)) {
			changes.add(element);
		}
		changes = context.collectAttributeChanges(mutation, changes);
		context.invalidateNodeSet(changes);
	}

	private void handleCharacterData(MutationEvent mutation) {
		final CharacterData data = (CharacterData)mutation.getTarget();
		if (NodeUtils.isTextOrCDATA(data)) {
			final String prevValue = mutation.getPrevValue();
			final String newValue = mutation.getNewValue();
			// State candidates are re-examined only when the content state differs between old and
			// new text. Ancestors are still collected by invalidateNode either way.
			final boolean invalidate = PseudoClassConditionImpl.pseudoClassContentState(prevValue) != PseudoClassConditionImpl.pseudoClassContentState(newValue);
			invalidateNode(data, mutation, invalidate);
		}
	}

	/**
	 * Handle a change to the name of an element in a namespace.
	 *
	 * @param mutation mutation with type DOM_ELEMENT_NAME_CHANGED.
	 */
	private void handleElementRename(MutationNameEvent mutation) {
		final Element element = ModificationData.renamedElement(mutation);
		// Events whose related node is not the renamed element are ignored.
		if (element == mutation.getRelatedNode()) {
			final Set<Node> dirty = context.getDirtyNodes();
			// Both the new and the previous name are checked, since a sheet id may match either.
			if (context.hasSheetWithId(element.getNodeName()) || context.hasSheetWithId(mutation.getPrevNodeName()) || context.getDomStyleContext().isInFirstSet(element)) {
				dirty.add(element);
			}
			Set<Node> changes = context.collectNameChanges(mutation, element.getLocalName(), dirty);
			// Matches under the old name can be lost and matches under the new name gained, so
			// both names are collected.
			changes = context.collectNameChanges(mutation, mutation.getPrevNodeName(), changes);
			context.invalidateNodeSet(changes);
		}
	}

	private void handleNodeInserted(MutationEvent mutation) {
		final Node node = ModificationData.insertedNode(mutation);
		// The inserted subtree is invalidated for every node type, before the type is checked.
		context.invalidateSubtree(node);

		if (node.getNodeType() == Node.ELEMENT_NODE) {
			handleElementChange(mutation);
		} else	if (NodeUtils.isTextOrCDATA(node)) {
			// Whitespace-only text does not trigger re-examination of state candidates.
			final boolean invalidate = !PseudoClassConditionImpl.isEmptyWhiteSpace(node);
			invalidateNode(node, mutation, invalidate);
		}
	}

	private void handleNodeRemoved(MutationEvent mutation) {
		final Node node = ModificationData.removedNode(mutation);
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			handleElementChange(mutation);
		} else if (NodeUtils.isTextOrCDATA(node)) {
			final boolean invalidate = !PseudoClassConditionImpl.isEmptyWhiteSpace(node);
			// The parent comes from the mutation rather than from the removed node.
			invalidateNode(ModificationData.removedParent(mutation), mutation, invalidate);
		}
	}

	/**
	 * Invalidate information for the given node and its ancestors.
	 *
	 * @param changedNode a node that should be invalidated.
	 * @param mutation the relevant mutation.
	 * @param invalidate whether to invalidate elements collected as candidates for state matches.
	 */
	private void invalidateNode(Node changedNode, MutationEvent mutation, boolean invalidate) {
		Set<Node> changes = context.getDirtyNodes();
		if (invalidate) {
			changes = context.collectCharacterDataChanges(mutation, context.getDirtyNodes(), context.getDocumentMediaType());
		}

		changes = collectInvalidated(changedNode, changes);
		context.invalidateNodeSet(changes);
	}

	private final Set<Node> collectInvalidated(Node relevant, Set<Node> result) {
		// Does nothing unless some style depends on content.
		if (context.getDomStyleContext().hasSecondSet()) {
			if (relevant.getNodeType() != Node.ELEMENT_NODE) {
				relevant = relevant.getParentNode();
			}
			// A text node whose parent is not an element, such as the document, adds nothing.
			if (relevant != null && relevant.getNodeType() == Node.ELEMENT_NODE) {
				final Node first = findInvalidationAncestor(relevant, result);
				if (first != null) {
					result.add(first);
				}
			}
		}
		return result;
	}

	// Returns the outermost element ancestor (or the node itself) that is already dirty or depends on content
	private final Node findInvalidationAncestor(Node current, Set<Node> existing) {
		// Ancestors are tested before the node itself. The recursion is as deep as the chain of
		// element ancestors.
		final Node parent = current.getParentNode();
		if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {
			final Node ancestor = findInvalidationAncestor(parent, existing);
			if (ancestor != null)
				return ancestor;
		}
		if (existing.contains(current) || context.getDomStyleContext().isInSecondSet(current)) {
			return current;
		}
		return null;
	}

	private void handleElementChange(MutationEvent mutation) {
		Set<Node> changes = context.getDirtyNodes();
		changes = context.collectContextChanges(mutation, changes, context.getDocumentMediaType());
		context.invalidateNodeSet(changes);
	}

}
