/*
 * Turns one DOM mutation event into the elements that stop matching a selector and those that
 * start matching it, filling two caller-supplied sets through the helpers of DomChangeProcessor.
 * processDomMutation installs the event, event type and namespaces, runs collectMutations and
 * restores the previous state. collectMutations recurses through conditional and relationship
 * selectors, taking condition changes from collectConditionMutations, which hands pseudo-classes
 * to their own evaluators. For relationships the related side is collected into private sets,
 * expanded to main-side candidates by collectRelated, then reconciled with removeCommon and
 * updateRelationshipMatches.
 */
package com.dallator.css.parser.selectors;

import com.dallator.w3c.css.sac.Condition;
import com.dallator.w3c.css.sac.Selector;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

public class DomMutationProcessor extends DomChangeProcessor
{

    public DomMutationProcessor(final SelectorEvaluator evaluator)
    {
        super(evaluator);
    }

    /**
     * Results go into removedElements and addedElements in place; nothing is returned. The state
     * swap mirrors process in the base class.
     */
    public void processDomMutation(final ExtendedSimpleSelector selector, final MutationEvent evt, final Map<String, String> namespaces,
                                   final Set<Element> removedElements, final Set<Element> addedElements)
    {
        final int currentEventType = this.eventType;
        this.eventType = evt.getType().hashCode();
        final MutationEvent currentMutationEvent = this.evaluator.setMutationEvent(evt);
        final Map currentNamespaces = this.evaluator.setNamespaces(namespaces);
        collectMutations(selector, evt, removedElements, addedElements);
        this.eventType = currentEventType;
        this.evaluator.setMutationEvent(currentMutationEvent);
        this.evaluator.setNamespaces(currentNamespaces);
    }

    /**
     * Handles conditional and relationship selectors; any other selector kind, such as a plain
     * element selector, adds nothing.
     */
    private void collectMutations(final Selector selector, final MutationEvent evt,
                                   final Set<Element> removedElements, final Set<Element> addedElements)
	{
		if (selector instanceof ConditionalSelectorImpl)
		{
			final ConditionalSelectorImpl condSelector = (ConditionalSelectorImpl) selector;
			collectConditionMutations(condSelector.getCondition(), evt, removedElements, addedElements);
			// Filtering then keeps removed elements that match the whole selector without the
			// event and added elements that match it with the event.
			removeNonMatching(condSelector, null, removedElements);
            removeNonMatching(condSelector, evt, addedElements);
		}
		else if (selector instanceof RelationshipSelector)
		{
			final RelationshipSelector relation = (RelationshipSelector) selector;
			// The main selector's changes go straight into the caller's sets.
			collectMutations(relation.getMainSelector(), evt, removedElements, addedElements);

		    // The related selector's changes are gathered separately so they can be expanded to
		    // the nodes they relate to before merging.
		    final Set<Element> prevRemoved = new HashSet<Element>();
		    final Set<Element> newRemoved = new HashSet<Element>();

			collectMutations(relation.getRelatedSelector(), evt, prevRemoved, newRemoved);

			// collectRelated returns null when nothing is found, which removeCommon and
			// updateRelationshipMatches accept as an absent set.
			Set<Element> prevElems = collectRelated(relation, null, prevRemoved);
			Set<Element> newElems = collectRelated(relation, evt, newRemoved);

			// Only for selectors reporting type 12 is the element following the mutated node
			// rechecked against the relationship.
			if (relation.getSelectorType() == 12)
			{
				// Check the element that follows the mutated node against the relation

                final Node target = ModificationData.affectedNode(evt);
				if (target != null && target.getNodeType() == Node.ELEMENT_NODE)
				{
					Node nextSibling = target;
					final Node relatedNode = ModificationData.affectedParent(evt);
					// Advances with ModificationData.getNextSibling relative to the affected
					// parent until an element or the end is reached.
					do
					{

                        nextSibling = ModificationData.getNextSibling(evt,
                                nextSibling, relatedNode);
					}
					while (nextSibling != null && nextSibling.getNodeType() != Node.ELEMENT_NODE);
					if (nextSibling != null)
					{
						final Element relatedSibling = (Element)nextSibling;
						if (relatedSibling != null)
						{
							final SelectorEvaluator.RelationshipType type = SelectorEvaluator.RelationshipType.fromSelector(relation);
							// The relationship is evaluated with and without the event; a result
							// of 1 adds the sibling to removedElements, -1 to addedElements. A
							// null prevElems or newElems is then replaced by the cleared private
							// set so the reconciliation below gets a set.
							switch (compareFlags(this.evaluator.matchesRelationship(relation, relatedSibling, evt, type),
                                                       this.evaluator.matchesRelationship(relation, relatedSibling, null, type)))
							{
								case 1:
									if (prevElems == null)
									{
										prevRemoved.clear();
										prevElems = prevRemoved;
									}
									removedElements.add(relatedSibling);
									break;

								case -1:
									if (newElems == null)
									{
										newRemoved.clear();
										newElems = newRemoved;
									}
									addedElements.add(relatedSibling);
									break;

								// No change when 0
							}
						}
					}
				}
			}

			// Elements that moved in opposite directions on the main and related sides cancel out
			// of both sets.
			removeCommon(removedElements, newElems);
			removeCommon(prevElems, addedElements);

			// Removed elements are checked without the event, added ones with it.
			updateRelationshipMatches(relation, null, removedElements, prevElems);
			updateRelationshipMatches(relation, evt, addedElements, newElems);
		}
	}

	/**
	 * And-conditions send the first condition's changes into the caller's sets and the second's
	 * into private sets, then apply the same cancel-and-reconcile steps as relationships, through
	 * updateConditionMatches.
	 */
	@SuppressWarnings("unchecked")
	private void collectConditionMutations(final Condition condition, final MutationEvent evt,
                                             final Set<Element> removedElements, final Set<Element> addedElements)
	{
		if (condition instanceof AndConditionImpl)
		{
			final AndConditionImpl andCondition = (AndConditionImpl) condition;
			collectConditionMutations(andCondition.getFirstCondition(), evt, removedElements, addedElements);
			final HashSet<Element> prevRemoved = new HashSet<Element>();
			final HashSet<Element> newRemoved = new HashSet<Element>();
			collectConditionMutations(andCondition.getSecondCondition(), evt, prevRemoved, newRemoved);
			removeCommon(removedElements, newRemoved);
			removeCommon(prevRemoved, addedElements);
			updateConditionMatches(andCondition.getFirstCondition(), andCondition.getSecondCondition(), null,
			        removedElements, prevRemoved);
			updateConditionMatches(andCondition.getFirstCondition(), andCondition.getSecondCondition(), evt,
                    addedElements, newRemoved);
		}
		else if (condition instanceof NegativeConditionImpl)
		{
			final NegativeConditionImpl negatedCondition = (NegativeConditionImpl) condition;
			for (int i = 0; i < negatedCondition.selectors.length; i++)
			{
				final ExtendedSelector selector = negatedCondition.selectors[i];
				if (selector instanceof Selector)
				{
					// Set arguments are swapped: an element that stops matching a negated member
					// starts matching the negation, and the reverse.
					collectMutations((Selector) selector, evt, addedElements, removedElements);
				}
				else if (selector instanceof Condition)
				{
					collectConditionMutations((Condition) selector, evt, addedElements, removedElements);
				}
			}
		}
		else if (condition instanceof PseudoClassConditionImpl)
		{
			// Call corresponding pseudo class evaluator
			((PseudoClassConditionImpl)condition).evaluator.collectChanges(evt, this.evaluator.getConfig(),
                    namespaces(), this.evaluator.getDefaultLanguage(), removedElements, addedElements);
		}
		//IdConditionImpl, AttributeConditionImpl, BeginHyphenAttributeConditionImpl,
		//ClassConditionImpl, IsConditionImpl, MatchesConditionImpl, OneOfAttributeConditionImpl
	}

	/**
	 * Expands base elements into main-selector matches by relationship type: children,
	 * descendants, the next element sibling or all following siblings. Returns null for an empty
	 * input or when nothing matches.
	 */
	private Set<Element> collectRelated(final RelationshipSelector relation, final MutationEvent evt,
                                         final Set<Element> baseElementNodes)
	{
	    if (baseElementNodes.isEmpty())
	    {
	        return null;
	    }
		final Iterator iter = baseElementNodes.iterator();
		Set<Node> elems = null;
		final SelectorEvaluator.RelationshipType type = SelectorEvaluator.RelationshipType.fromSelector(relation);

		while (iter.hasNext())
		{
			switch (type)
			{
				case CHILD :
					elems = addMatchingChildren(relation, (Node)iter.next(), evt, elems, true);
					break;

				case DESCENDANT :
					elems = addMatchingChildren(relation, (Node)iter.next(), evt, elems, false);
					break;

				case DIRECT_ADJACENT :
					elems = addMatchingSiblings(relation, (Element)iter.next(), evt, elems, true);
					break;

				case GENERAL_ADJACENT :
					elems = addMatchingSiblings(relation, (Element)iter.next(), evt, elems, false);
					break;
			}
		}
		// The walkers collect Nodes; only Element instances are copied into the returned set.
		if (elems != null)
		{
			final Set<Element> collector = new HashSet<Element>();
			for (Node elem1 : elems)
			{
				if (elem1 instanceof Element)
				{
					collector.add((Element) elem1);
				}
			}
			return collector;
		}
		return null;
	}
}
