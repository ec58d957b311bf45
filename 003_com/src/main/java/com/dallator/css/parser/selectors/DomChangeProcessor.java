/*
 * Works out which DOM elements may start or stop matching a CSS selector after a DOM mutation
 * event. The entry points process and selectorAffectedByAttributeMutation store the event type in
 * a field and install the event and namespaces on the shared SelectorEvaluator, then put the
 * previous values back when done. findAffected branches on the selector class after mayBeAffected
 * prunes it, while compareMatch, compareAttributeMatch and compareCondition report match
 * transitions as -1, 0 or 1 through compareFlags. The tree walks addMatchingChildren and
 * addMatchingSiblings expand related matches, and protected set helpers reconcile before and after
 * sets for the DomMutationProcessor subclass.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.parser.SelectorListImpl;
import com.dallator.w3c.css.sac.Condition;
import com.dallator.w3c.css.sac.Selector;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

public class DomChangeProcessor
{

    /**
     * Shared evaluator whose mutation event and namespaces are swapped in for the length of one
     * entry call; namespaces() reads them back from it.
     */
    protected final SelectorEvaluator evaluator;
    /**
     * Hash code of the current event's type string, compared with ModificationData constants by
     * the pruning and comparison methods; saved and restored around process,
     * selectorAffectedByAttributeMutation and processDomMutation.
     */
    protected int eventType;


    public DomChangeProcessor(final SelectorEvaluator evaluator)
    {
        this.evaluator = evaluator;
    }


    /**
     * Returns the elements whose match may change: the passed changedElements when nothing new is
     * found (possibly null), that same set with elements added, or a new HashSet when it was null
     * and something matched.
     */
    public Set<Node> process(final Selector selector, final MutationEvent evt,
                                final Map<String, String> namespaces, Set<Node> changedElements)
    {
        // Previous state is captured first so it can be put back after findAffected, leaving the
        // evaluator and field as the caller had them; the setters return the value they replace.
        final int currentEventType = this.eventType;
        this.eventType = evt.getType().hashCode();
        final MutationEvent currentMutationEvent = this.evaluator.setMutationEvent(evt);
        final Map currentNamespaces = this.evaluator.setNamespaces(namespaces);
        final Set<Node> result = findAffected(selector, evt, changedElements);
        this.eventType = currentEventType;
        this.evaluator.setMutationEvent(currentMutationEvent);
        this.evaluator.setNamespaces(currentNamespaces);
        return result;
    }

	/**
	 * changedElements may be null on entry and is only created, through ensureSet, once an element
	 * is added. A selector class outside the handled kinds raises IllegalArgumentException, in
	 * practice already from mayBeAffected, which recognizes the same classes.
	 */
	@SuppressWarnings("unchecked")
	private Set<Node> findAffected(final Selector selector, final MutationEvent evt, Set<Node> changedElements)
	{
        // Structural pruning: for example an element-only selector during an attribute change
        // event gives false, so the input set comes back untouched without evaluating the DOM.
        if (! mayBeAffected(selector, this.eventType))
        {
           return changedElements;
        }
        if (selector instanceof ElementSelectorImpl)
        {
            // Elements already in the set are not evaluated again.
            final Element elem = ModificationData.renamedElement(evt);
            if (changedElements == null || !changedElements.contains(elem))
            {
                // Only the renamed element can change its match
                if (this.changesMatch(selector, elem, evt))
                {
                    // ensureSet may return a new set, so its result must be reassigned rather than
                    // discarded.
                    changedElements = ensureSet(changedElements);
                    changedElements.add(ModificationData.renamedElement(evt));
                }
            }
        } else if (selector instanceof ChildSelectorImpl)
        {
            // Child and descendant selectors share one routine; true limits the expansion to
            // immediate children, false walks the whole subtree.
            return processRelationship((RelationshipSelector)selector, evt, changedElements, true);
        }
        else if (selector instanceof DescendantSelectorImpl)
        {
            return processRelationship((RelationshipSelector)selector, evt, changedElements, false);
        }
        else if (selector instanceof ConditionalSelectorImpl)
        {
            final ConditionalSelectorImpl condSelector = (ConditionalSelectorImpl)selector;
            // For an attribute change the owner element is added only when it matches the simple
            // selector evaluated without the event and compareCondition reports a flip, e.g. an
            // attribute condition whose value test goes from false to true (1).
            if(this.eventType == ModificationData.ATTRIBUTE_CHANGED)
            {
                // Optimization for DOM attribute mutations: only the modified element could be affected
                final Element element = ModificationData.attributeOwnerElement(evt);
                if(element != null &&
                        (changedElements == null || !changedElements.contains(element)))
                {
                    if(this.evaluator.matches(condSelector.getSimpleSelector(), element, null, namespaces())
                        && compareCondition(condSelector.getCondition(), evt) != 0)
                    {
                        changedElements = ensureSet(changedElements);
                        changedElements.add(element);
                    }
                }
            }
            else
            {
                // Optimization for element name changes (rename)
                final Element element = ModificationData.renamedElement(evt);
                if (element != null && this.evaluator.matchesCondition(condSelector.getCondition(),
                        element, null, namespaces()))
                {
                    // The condition matches for the previous and the new too (name change).
                    changedElements = findAffected(condSelector.getSimpleSelector(), evt,changedElements);
                }
            }
        }
        else if (selector instanceof DirectAdjacentSelectorImpl)
        {
            // Direct and general sibling selectors share processAdjacent; true checks only the
            // first following element sibling.
            return processAdjacent((DirectAdjacentSelectorImpl)selector, evt, changedElements, true);
        }
        else if (selector instanceof FollowingSiblingSelectorImpl)
        {
            return processAdjacent((FollowingSiblingSelectorImpl)selector, evt, changedElements, false);
        }
        else
        {
            throw new IllegalArgumentException("Unknown Selector '"+selector.getClass().getCanonicalName()+"' can not be processed.");
        }
        return changedElements;
    }

	/**
	 * Decides from the selector structure and event type alone, without the DOM, whether a match
	 * could change. Compound selectors are affected when any part is; plain element selectors are
	 * treated as unaffected by character-data and attribute changes, which do not alter an element
	 * name.
	 */
	private boolean mayBeAffected(final Selector selector, final int eventType)
	{
		if (selector instanceof ElementSelectorImpl)
		{
			return this.eventType != ModificationData.CHARACTER_MODIFIED &&
					this.eventType != ModificationData.ATTRIBUTE_CHANGED;
		}
		else if (selector instanceof ChildSelectorImpl)
		{
			final ChildSelectorImpl child = (ChildSelectorImpl) selector;
            return mayBeAffected(child.getRelatedSelector(), eventType) || mayBeAffected(child.getMainSelector(), eventType);
		}
		else if (selector instanceof DescendantSelectorImpl)
		{
			final DescendantSelectorImpl descendant = (DescendantSelectorImpl) selector;
            return mayBeAffected(descendant.getRelatedSelector(), eventType) || mayBeAffected(descendant.getMainSelector(), eventType);
		}
		else if (selector instanceof ConditionalSelectorImpl)
		{
			final ConditionalSelectorImpl condSelector = (ConditionalSelectorImpl) selector;
            if (mayBeAffected(condSelector.getSimpleSelector(), eventType))
            {
                return true;
            }
            return conditionMayBeAffected(condSelector.getCondition(), eventType);
		}
		else if (selector instanceof DirectAdjacentSelectorImpl)
		{
			final DirectAdjacentSelectorImpl direct = (DirectAdjacentSelectorImpl) selector;
            return mayBeAffected(direct.getRelatedSelector(), eventType) || mayBeAffected(direct.getMainSelector(), eventType);
		}
		else if (selector instanceof FollowingSiblingSelectorImpl)
		{
			final FollowingSiblingSelectorImpl following = (FollowingSiblingSelectorImpl) selector;
            return mayBeAffected(following.getRelatedSelector(), eventType) || mayBeAffected(following.getMainSelector(), eventType);
		}
		else
		{
			throw new IllegalArgumentException("Unknown selector '" + selector.getClass().getSimpleName() + "'");
		}
	}

	/**
	 * Attribute-based conditions react only to attribute changes, an and-condition when either
	 * side does, selector lists and negations when any member does, and pseudo-classes according
	 * to their own evaluator's watchesChange.
	 */
	private boolean conditionMayBeAffected(final Condition condition, final int eventType)
	{
		if (condition instanceof AndConditionImpl)
		{
			final AndConditionImpl andCondition = (AndConditionImpl) condition;
			return conditionMayBeAffected(andCondition.getFirstCondition(), eventType)
					|| conditionMayBeAffected(andCondition.getSecondCondition(), eventType);
		}
		else if (condition instanceof BeginHyphenAttributeConditionImpl ||
				condition instanceof ClassConditionImpl             ||
				condition instanceof IdConditionImpl                ||
				condition instanceof OneOfAttributeConditionImpl    ||
				condition instanceof AttributeConditionImpl)
		{
			return eventType == ModificationData.ATTRIBUTE_CHANGED;
		}
		else if (condition instanceof IsConditionImpl   ||
				condition instanceof WhereConditionImpl ||
				condition instanceof MatchesConditionImpl)
		{
			final MatchesConditionImpl matches = (MatchesConditionImpl) condition;
			final SelectorListImpl selectors = matches.selectors;

            // Any of the listed selectors can be affected
            for (int i = 0; i < selectors.getLength(); i++)
            {
            	if (mayBeAffected(selectors.item(i), eventType))
            	{
            		return true;
            	}
            }
			return false;
		}
		else if (condition instanceof LangConditionImpl)
		{
			// The language may be inherited, so any change can affect it
			return true;
		}
		else if (condition instanceof NegativeConditionImpl)
		{
			final NegativeConditionImpl negatedCondition = (NegativeConditionImpl) condition;
			// Any of the negated selectors can be affected
            for (int i = 0; i < negatedCondition.selectors.length; i++)
            {
            	final ExtendedSelector selector = negatedCondition.selectors[i];
                if (selector instanceof Selector)
                {
                	if (mayBeAffected((Selector) selector, eventType))
                	{
                		return true;
                	}
                }
                else if (selector instanceof Condition)
                {
                	if (conditionMayBeAffected((Condition)selector, eventType))
                	{
                		return true;
                	}
                }
            }
            return false;
		}
		else if (condition instanceof PseudoClassConditionImpl)
		{
			// Call corresponding pseudo class evaluator
			return ((PseudoClassConditionImpl)condition).evaluator.watchesChange(eventType);

		}
		else
		{
			// Unknown conditions are treated as possibly affected
			return true;
		}
	}

	/**
	 * Handles child and descendant selectors. If the event target itself flips for the main
	 * selector and satisfies the relationship, it is added; otherwise the elements affected
	 * through the related (parent or ancestor) selector are found and their children or
	 * descendants that match the main selector are added.
	 */
	@SuppressWarnings("unchecked")
	private final Set<Node> processRelationship(final RelationshipSelector relation, final MutationEvent evt,
										  Set<Node> changedElements, final boolean directOnly)
	{
	    // The event target is cast to Element, so this path expects element targets.
	    final Element elemToBeChecked = (Element) evt.getTarget();
	    final boolean mainAlreadyMatched = changedElements != null && changedElements.contains(elemToBeChecked);
	    // Any of three conditions sends control to the related side: target already collected,
	    // main selector's match not flipped by this event, or relationship not holding when
	    // evaluated without the event.
	    if (mainAlreadyMatched ||
	    		!isAffectedBy(relation.getMainSelector(), evt, this.eventType) ||
	    		!this.evaluator.matchesRelationship(relation, elemToBeChecked, null,
                                SelectorEvaluator.RelationshipType.fromSelector(relation)))
	    {
			// When the target is already collected, nothing more is added.
			if (!mainAlreadyMatched)
			{
                // The related selector is evaluated against a fresh null set, so its hits serve
                // only as starting points for the walk and do not land in the result.
                Set<Node> affected = findAffected(relation.getRelatedSelector(), evt, null);
				if (affected != null)
				{
					for (Node node : affected)
					{
                        changedElements = addMatchingChildren(relation, node, null, changedElements, directOnly);
					}
				}
			}
		}
		else
		{
			// The target flips for the main selector and the relationship holds, so it alone is
			// added.
			changedElements = ensureSet(changedElements);
			changedElements.add(elemToBeChecked);
		}
		return changedElements;
	}

	/**
	 * Adds the matching children of the given node to the changed elements set.
	 *
	 * Returns the changed elements set, created if needed.
	 *
	 * @param relation The relationship selector to use.
     * @param elem The Parent node or Element.
	 * @param evt The DOM Mutation event to consider if given
     * @param changedElements The set of Elements that have modifications.
	 * @param directOnly Whether only immediate children should be considered. 
	 */
    @SuppressWarnings("unchecked")
	protected final Set<Node> addMatchingChildren(final RelationshipSelector relation, final Node elem, final MutationEvent evt, Set<Node> changedElements,
			final boolean directOnly)
	{
		// Walks children in document order. A matching child is added and its subtree is not
		// entered; a non-matching child is descended into only when directOnly is false. Example:
		// for a descendant walk with children A (matches) and B (no match, containing a matching
		// C), the result gains A and C.
		for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() != Node.ELEMENT_NODE)
			{
				continue;
			}

            // Already collected elements are skipped together with their subtrees.
            if (changedElements != null && changedElements.contains(child))
			{
				continue;
			}

			if(this.evaluator.matches(relation.getMainSelector(), (Element) child, evt, namespaces()))
			{
				changedElements = ensureSet(changedElements);
				changedElements.add((Element) child);
			}
			else
			{
				if (!directOnly)
				{
					changedElements = addMatchingChildren(relation, child, evt, changedElements, directOnly);
				}
			}
		}
		return changedElements;
	}

    /**
     * Sibling counterpart of processRelationship, with one difference: when directOnly is true the
     * related side is expanded even if the target was already collected.
     */
    @SuppressWarnings("unchecked")
	private final Set<Node> processAdjacent(final RelationshipSelector relation, final MutationEvent evt,
                                      Set<Node> changedElements,
									  final boolean directOnly)
	{
		final Element elemToBeChecked = (Element) evt.getTarget();
	    final boolean mainAlreadyMatched = changedElements != null && changedElements.contains(elemToBeChecked);
	    if (mainAlreadyMatched ||
	    		!isAffectedBy(relation.getMainSelector(), evt, this.eventType)
                || !this.evaluator.matchesRelationship(relation, elemToBeChecked, null,
                            SelectorEvaluator.RelationshipType.fromSelector(relation)))
	    {
		    if (!mainAlreadyMatched || directOnly)
		    {
                Set<Node> affected = findAffected(relation.getRelatedSelector(), evt, null);
		    	if (affected != null)
		    	{
		    		for (Node node : affected)
					{
			    		// Each affected node is cast to Element, since the sibling walk starts
			    		// from an element.
			    		Element elem = (Element) node;
                        changedElements = addMatchingSiblings(relation, elem, null, changedElements, directOnly);
					}
		    	}
		    }
		}
		else
		{
			changedElements = ensureSet(changedElements);
			changedElements.add(elemToBeChecked);
		}
		return changedElements;
	}

    /**
     * Walks the following siblings of elem and adds those that match the main selector and are not
     * yet collected. The loop advances first, so elem itself is never tested.
     */
    @SuppressWarnings("unchecked")
	protected final Set<Node> addMatchingSiblings(final RelationshipSelector relation,
            final Element elem, final MutationEvent evt, Set<Node> changedElements,
			final boolean directOnly)
	{
		for (Node sibling = elem;;)
		{
			sibling = sibling.getNextSibling();

			// Non-element siblings are skipped before the break check, so with directOnly the
			// first following element sibling is still reached across text or comment nodes.
			if (sibling != null && sibling.getNodeType() != Node.ELEMENT_NODE)
			{
				continue;
			}
			if (sibling != null && ( changedElements == null || changedElements.contains(sibling) == false))
			{
				if(this.evaluator.matches(relation.getMainSelector(), (Element) sibling, evt, namespaces()))
				{
					changedElements = ensureSet(changedElements);
					changedElements.add((Element) sibling);
				}

			}
			// Example with directOnly true and following siblings text, B, C: the text is skipped,
			// B is tested, then the loop stops without reaching C; with directOnly false it runs
			// until getNextSibling returns null.
			if (directOnly || sibling == null)
			{
				break;
			}
		}
		return changedElements;
	}

    /**
     * Reports whether the selector's match flips for an attribute change event, using the same
     * save, set and restore sequence as process around compareAttributeMatch.
     */
    @SuppressWarnings("unchecked")
	public boolean selectorAffectedByAttributeMutation(final Selector selector,
			final MutationEvent evt, final Map<String, String> namespaces)
	{
		final int currentEventType = this.eventType;
        this.eventType = evt.getType().hashCode();
        final MutationEvent currentMutationEvent = this.evaluator.setMutationEvent(evt);
        final Map currentNamespaces = this.evaluator.setNamespaces(namespaces);
        final boolean result = compareAttributeMatch(selector, evt) != 0;
        this.eventType = currentEventType;
        this.evaluator.setMutationEvent(currentMutationEvent);
        this.evaluator.setNamespaces(currentNamespaces);
        return result;
	}



	/**
	 * Picks the attribute-specific comparison for attribute change events and the rename-oriented
	 * compareMatch for everything else; only a non-zero result counts.
	 */
	private boolean isAffectedBy(final Selector selector, final MutationEvent evt, final int eventType)
	{
		if (eventType == ModificationData.ATTRIBUTE_CHANGED)
		{
			return compareAttributeMatch(selector, evt) != 0;
		}
		else
		{
			return compareMatch(selector, evt) != 0;
		}
	}

	/**
	 * Compares if the selector matches, doesn't match or could match in the
	 * future after the change described by the given event was made.
	 *
	 * Returns 0 if the change doesn't change the match result.
	 * Returns 1 if the change switches from no-match to match.
	 * Returns -1 if the change switches from match to no-match.
	 */
    @SuppressWarnings("unchecked")
	private int compareMatch(final Selector selector, final MutationEvent evt)
	{
		// Compares the element selector evaluated on the renamed element with the event against
		// the same evaluation without it.
		if (selector instanceof ElementSelectorImpl)
		{
			final Element elem = ModificationData.renamedElement(evt);
			return compareFlags(this.evaluator.matches(selector, elem, evt, namespaces()),
									  this.evaluator.matches(selector, elem, null, namespaces()));
		}
		else if (selector instanceof ConditionalSelectorImpl)
		{
			final ConditionalSelectorImpl condSelector = (ConditionalSelectorImpl) selector;
			// A flip of the simple selector counts only while the condition holds for the renamed
			// element with the event; otherwise control falls through to return 0.
			final int simpleCompValue = compareMatch(condSelector.getSimpleSelector(), evt);
			if (simpleCompValue != 0)
			{
				if (this.evaluator.matchesCondition(condSelector.getCondition(),
                        ModificationData.renamedElement(evt), evt, namespaces()))
				{
					return simpleCompValue;
				}
			}
		}
		else if (selector instanceof RelationshipSelector)
		{
			final RelationshipSelector relation = (RelationshipSelector) selector;
			// For relationships only the main selector's flip is measured, and it is passed on
			// only if the related selector matches the renamed element with the event.
			final int mainCompValue = compareMatch(relation.getMainSelector(), evt);
			if (mainCompValue != 0)
			{
				if (this.evaluator.matches(relation.getRelatedSelector(),
                        ModificationData.renamedElement(evt), evt, namespaces()))
				{
					return mainCompValue;
				}
			}
		}
		else if (selector instanceof NegativeConditionImpl)
		{
			final NegativeConditionImpl negat = (NegativeConditionImpl) selector;
			// Tracks whether some negated selector stopped matching. Example: sub-results 0 and -1
			// leave -1 here and the method returns 1, the negation now matches; a single 1 returns
			// -1 at once; all zeros return 0. Members that are not selectors are ignored.
			int allSubsWereFalse = 0;
			for (int i = 0; i < negat.selectors.length; i++)
			{
				final ExtendedSelector test = negat.selectors[i];
				if (test instanceof Selector)
				{
					switch (compareMatch((Selector) test, evt))
					{
						case -1:
							// A negated selector stopped matching
							allSubsWereFalse = -1;
							break;

						case 0:
							// No change, no affect
							break;

						case 1:
							// A negated selector matches now, so the negation no longer does
							return -1;
					}
				}
			}
			return -allSubsWereFalse;
		}
		return 0;
	}

	/**
	 * Compares if the selector matches, doesn't match or could match in the
	 * future after the change described by the given event was made.
	 *
	 * Returns 0 if the change doesn't change the match result.
	 * Returns 1 if the change switches from no-match to match.
	 * Returns -1 if the change switches from match to no-match.
	 */
    @SuppressWarnings("unchecked")
	private int compareAttributeMatch(final Selector selector, final MutationEvent evt)
	{
		// Attribute-oriented variant: conditional selectors combine simple-selector and condition
		// changes, relationships follow their main selector, and plain element selectors fall
		// through to 0.
		if (selector instanceof ConditionalSelectorImpl)
		{
			final ConditionalSelectorImpl condSelector = (ConditionalSelectorImpl) selector;
            return compareSelectorCondition(condSelector.getSimpleSelector(), condSelector.getCondition(), evt);
        }
        else if (selector instanceof RelationshipSelector)
		{
			final RelationshipSelector relation = (RelationshipSelector) selector;
			final int mainCompValue = compareAttributeMatch(relation.getMainSelector(), evt);

			if (mainCompValue != 0)
			{
			    // The main selector's flip counts only if the relationship holds for the
			    // attribute's owner element evaluated without the event.
			    return this.evaluator.matchesRelationship(relation, ModificationData.attributeOwnerElement(evt), null,
                        SelectorEvaluator.RelationshipType.fromSelector(relation)) ? mainCompValue : 0;
			}
		}
		return 0;
	}

    /**
     * Measures the simple selector and the condition separately for the attribute owner and lets
     * resolveMatch combine the two changes.
     */
    @SuppressWarnings( "unchecked")
	private int compareSelectorCondition(final Selector selector, final Condition condition, final MutationEvent evt)
    {
        return resolveMatch(ModificationData.attributeOwnerElement(evt), selector, condition,
                compareAttributeMatch(selector, evt),
                compareCondition(condition, evt));
    }

    @SuppressWarnings( "unchecked")
	private int resolveMatch(final Element element, final Selector selector, final Condition condition,
	                         final int selectorChange, final int conditionChange)
	{
	    // Example: selectorChange 0, conditionChange 1 and an element that matches the simple
	    // selector without the event gives 1; if it does not match, 0. Equal changes, including
	    // both 0, pass straight through; opposite non-zero changes such as 1 and -1 cancel to 0.
	    if (selectorChange == conditionChange)
	    {
	        return conditionChange;
	    }
	    if (selectorChange == 0)
	    {
	        return this.evaluator.matches(selector, element, null, namespaces()) ? conditionChange : 0;
	    }
	    else if (conditionChange == 0)
	    {
	        return this.evaluator.matchesCondition(condition, element, null, namespaces()) ? selectorChange : 0;
	    }
	    // Incompatible changes
	    return 0;
	}

	/**
	 * Compares if the selector matches, doesn't match or could match in the
	 * future after the change described by the given event was made.
     *
	 * Returns 0 if the change doesn't change the match result.
	 * Returns 1 if the change switches from no-match to match.
	 * Returns -1 if the change switches from match to no-match.
	 */
    @SuppressWarnings("unchecked")
	private int compareCondition(final Condition condition, final MutationEvent evt)
	{
		// Both halves are compared for the attribute owner and combined by resolveConditionMatch,
		// the condition-pair twin of resolveMatch.
		if (condition instanceof AndConditionImpl)
		{
			final AndConditionImpl andCondition = (AndConditionImpl) condition;
		    final Element element = ModificationData.attributeOwnerElement(evt);
		    final int firstCompMatch = compareCondition(andCondition.getFirstCondition(), evt);
            final int secondCompMatch = compareCondition(andCondition.getSecondCondition(), evt);
		    return resolveConditionMatch(element, andCondition.getFirstCondition(), andCondition.getSecondCondition(),
			        firstCompMatch, secondCompMatch);
		}
		else if (condition instanceof AttributeConditionImpl)
		{
			final AttributeConditionImpl attrCond = (AttributeConditionImpl) condition;
			final Attr modifiedAttr = ModificationData.changedAttribute(evt);
			// Only when the changed attribute is the one the condition names: the old and new
			// values are each tested with the condition's comparison kind, so a value going from
			// failing to passing yields 1.
			if (modifiedAttr != null && this.evaluator.matchesAttributeName(attrCond, attrCond.getNamespace(), modifiedAttr))
			{
				return compareFlags(this.evaluator.matchesAttributeValue(attrCond, evt.getPrevValue(), modifiedAttr,
                                            SelectorEvaluator.AttributeValueComparison.fromCondition(attrCond)),
								this.evaluator.matchesAttributeValue(attrCond, evt.getNewValue(), modifiedAttr,
                                            SelectorEvaluator.AttributeValueComparison.fromCondition(attrCond)));
			}
		}
		else if (condition instanceof LangConditionImpl)
		{
			final LangConditionImpl langCond = (LangConditionImpl) condition;
			// Test if it was the Generic Language Attribute
			if (this.evaluator.getConfig().isLanguageAttribute(ModificationData.changedAttribute(evt)))
			{
				String prevValue = evt.getPrevValue();
				String newValue = evt.getNewValue();

				final short changeType = evt.getAttrChange();
				// On addition the previous language is the one determined from the parent node
				// with the evaluator's config and default language; on removal that inherited
				// language becomes the new value. Other change types keep both event values.
				if (changeType == MutationEvent.ADDITION)
				{
					prevValue = SelectorEvaluationToolkit.determineLanguageOfNode(
                            ModificationData.attributeOwnerElement(evt).getParentNode(),
							this.evaluator.getConfig(), this.evaluator.getDefaultLanguage());
				}
				else if (changeType == MutationEvent.REMOVAL)
				{
					newValue = SelectorEvaluationToolkit.determineLanguageOfNode(
                            ModificationData.attributeOwnerElement(evt).getParentNode(),
							this.evaluator.getConfig(), this.evaluator.getDefaultLanguage());
				}

                if (prevValue == newValue)
				{
					// Same language before and after -> no change
					return 0;
				}
				// matchesPrefix is applied to both languages, and compareFlags turns the pair into
				// -1, 0 or 1.
				return compareFlags(this.evaluator.matchesPrefix(langCond.getLang(), prevValue),
								this.evaluator.matchesPrefix(langCond.getLang(), newValue));
			}
		}
		else if (condition instanceof NegativeConditionImpl)
		{
			final NegativeConditionImpl negat = (NegativeConditionImpl) condition;
			// Same sign logic as the negation branch of compareMatch, except that conditions go
			// through compareCondition and selectors through compareAttributeMatch; a sub-result
			// of 0 leaves the state as it is.
			int allSubsWereFalse = 0;
			for (int i = 0; i < negat.selectors.length; i++)
			{
				final ExtendedSelector test = negat.selectors[i];
				if (test instanceof Condition)
				{
					switch (compareCondition((Condition) test, evt))
					{
						case -1:
							// A negated condition stopped matching
							allSubsWereFalse = -1;
							break;

						case 1:
							// A negated condition matches now
							// => the whole :not can't match anymore.
							return -1;
					}
				}
				else if (test instanceof Selector)
				{
					switch (compareAttributeMatch((Selector) test, evt))
					{
						case -1:
							// A negated selector stopped matching
							allSubsWereFalse = -1;
							break;

						case 1:
							// A negated selector matches now
							// => the whole :not can't match anymore.
							return -1;
					}
				}
			}
			return -allSubsWereFalse;
		}
		// Other condition kinds report no change here.
		return 0;
	}

	/**
	 * Example: firstChange -1, secondChange 0 and the second condition holding without the event
	 * gives -1, as the pair stops matching; firstChange 1 with secondChange -1 gives 0.
	 */
	private int resolveConditionMatch(final Element element, final Condition first, final Condition second,
	                         final int firstChange, final int secondChange)
	{
	    if (firstChange == secondChange)
	    {
	        return secondChange;
	    }

	    if (firstChange == 0)
	    {
	        return this.evaluator.matchesCondition(first, element, null, namespaces()) ? secondChange : 0;
	    }
	    else
	    {
		    if (secondChange == 0)
		    {
		        return this.evaluator.matchesCondition(second, element, null, namespaces()) ? firstChange : 0;
		    }
	    }
	    // Incompatible changes
	    return 0;
	}

    /**
     * True when the selector's result for elem differs between evaluation with the event and
     * without it.
     */
    @SuppressWarnings("unchecked")
	private boolean changesMatch(final Selector selector, final Element elem, final MutationEvent evt)
	{
		return compareFlags(this.evaluator.matches(selector, elem, evt, namespaces()),
								  this.evaluator.matches(selector, elem, null, namespaces())) != 0;
	}

	/**
	 * Returns:
	 *  1: oldFlag false and newFlag true.
	 *  0: same result.
	 * -1: oldFlag true and newFlag false.
	 */
	static int compareFlags(final boolean oldFlag, final boolean newFlag)
	{
		if (oldFlag != newFlag)
		{
			return newFlag ? 1 : -1;
		}
		return 0;
	}

    /**
     * Reconciles affected in place against unchanged. Elements in both sets stay in affected and
     * are removed from unchanged; the rest of affected is kept only if the relationship matches
     * with evt. Then the leftovers of unchanged that match the selector are added. affected must
     * not be null; unchanged may be.
     */
    @SuppressWarnings("unchecked")
	protected void updateRelationshipMatches(final RelationshipSelector selector, final MutationEvent evt,
                                             final Set<Element> affected, final Set<Element> unchanged)
    {
	    // Test if the updated relation still matches
	    if (!affected.isEmpty())
	    {
		    final Iterator iter = affected.iterator();
            while (iter.hasNext())
		    {
	            final Element elem = (Element) iter.next();
               // remove doubles as the membership test, so the second loop no longer sees shared
               // elements.
               if (unchanged != null && unchanged.remove(elem))
                {
    			    continue;// contained in both sets, keep it
                }
				if(!this.evaluator.matchesRelationship(selector, elem, evt,
                        SelectorEvaluator.RelationshipType.fromSelector(selector)))
				{
					// Iterator removal filters the set in place without a
					// ConcurrentModificationException.
					iter.remove();
				}
		    }
	    }
	    // Add the remaining elements the selector matches
	    if (unchanged != null && !unchanged.isEmpty())
	    {
		    final Iterator iter = unchanged.iterator();
		    while (iter.hasNext())
		    {
	            final Element elem = (Element) iter.next();
	            if (this.evaluator.matches(selector, elem, evt, namespaces()))
	            {
	                affected.add(elem);
	            }
		    }
	    }
	}

    /**
     * Filters elems in place, keeping only elements the selector matches with the given event,
     * which may be null; elems must not be null.
     */
    @SuppressWarnings("unchecked")
	protected void removeNonMatching(final Selector selector, final MutationEvent evt, final Set<Element> elems)
	{
	    // Test if the element still matches, if not remove it from the affected set
	    if (!elems.isEmpty())
	    {
			final Iterator iter = elems.iterator();
		    while (iter.hasNext())
		    {
	            final Element elem = (Element) iter.next();
	            if (!this.evaluator.matches(selector, elem, evt, namespaces()))
	            {
                    iter.remove();
	            }
		    }
	    }
	}

	/**
	 * Creates a HashSet for a null argument and otherwise returns the same set, so callers
	 * reassign the result.
	 */
	@SuppressWarnings("unchecked")
	private Set<Node> ensureSet(Set<Node> nodes)
	{
		if (nodes == null)
		{
			nodes = new HashSet<>();
		}
		return nodes;
	}

	/**
	 * Reads the namespaces currently installed on the evaluator, which the entry methods replace
	 * for the length of a call.
	 */
	protected final Map<String, String> namespaces()
	{
		return this.evaluator.getNamespaces();
	}

    /**
     * Same reconciliation as updateRelationshipMatches for an and-condition: elems1 holds changes
     * of the first condition, elems2 of the second. Shared elements stay in elems1 and leave
     * elems2; an element only in elems1 stays if the second condition matches with evt; an element
     * left in elems2 joins elems1 if the first condition matches.
     */
    @SuppressWarnings("unchecked")
	protected void updateConditionMatches(final Condition first, final Condition second,
                                          final MutationEvent evt, final Set<Element> elems1,
                                          final Set<Element> elems2)
    {
        // Test if the element still matches, if not remove it from the affected set
       if (!elems1.isEmpty())
       {
       final Iterator iter = elems1.iterator();
           while (iter.hasNext())
           {
               final Element elem = (Element) iter.next();
               if (!elems2.remove(elem))
               {
                   // Element was in first set but not in second set
                   // => first condition still matches
                   // Test if the second condition matches now
                   if (!this.evaluator.matchesCondition(second, elem, evt, namespaces()))
                   {
                       iter.remove();
                   }
               }
           }
       }
       if (elems2 != null && !elems2.isEmpty())
       {
       final Iterator iter = elems2.iterator();
           while (iter.hasNext())
           {
               final Element elem = (Element) iter.next();
               if (this.evaluator.matchesCondition(first, elem, evt, namespaces()))
               {
                   elems1.add(elem);
               }
           }
       }
    }

	/**
	 * Removes elements that are contained in both given sets.
	 * @param set1 The first set, common Elements will be removed
	 * @param set2 The second set, common Elements will be removed
	 */
    @SuppressWarnings("unchecked")
	protected void removeCommon(final Set<Element> set1, final Set<Element> set2)
	{
		if (set1 == null || set2 == null)
		{
			return;
		}

		int size1 = set1.size();
		int size2 = set2.size();
		if (size1 == 0 || size2 == 0)
		{
			return;
		}

		final Iterator iter;
		final Set keepSet;
		// The smaller set is iterated and its elements removed from the other; with equal sizes
		// set2 is iterated. Example: set1 {a, b} and set2 {b, c, d} iterate set1, and b leaves
		// both, giving {a} and {c, d}. Null or empty sets were already a no-op above.
		if (size2 > size1)
		{
			// iterate the smaller set
			iter = set1.iterator();
			keepSet = set2;
		}
		else
		{
			iter = set2.iterator();
			keepSet = set1;
		}
		Object current;
		while (iter.hasNext())
		{
			current = iter.next();
			if (keepSet.remove(current))
			{
				iter.remove(); // remove from the iterated collection too
			}
		}
	}
}
