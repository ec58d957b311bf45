/*
 * Combines two selectors joined by a combinator into one compound selector. The main selector is
 * the right side and the subject; the related selector is the left side and is reached through the
 * subclass hooks matchesElement and collectRelated. coversNode first checks that the main selector
 * covers an element, then checks the relationship. For incremental updates, collectChanges and the
 * affected-nodes methods keep the main selector's own changes directly. Changes on the related
 * side are mapped through collectRelated onto the elements that depend on them and reconciled
 * against the relationship. Direct adjacent selectors also re-check the element that follows the
 * affected node.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SimpleSelector;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.events.MutationNameEvent;

public abstract class RelationshipSelector extends ExtendedSimpleSelector {
    protected RelationshipSelector(Selector first, SimpleSelector second) {
        // The compound selector takes its local name and pseudo-class from the main selector, so
        // it reports itself as the subject element. Both arguments must be ExtendedSimpleSelector
        // instances, or the casts throw ClassCastException.
        super(((ExtendedSimpleSelector)second).getLocalName(), ((ExtendedSimpleSelector)second).getPseudoClass());
        this.f_relatedSelector = (ExtendedSimpleSelector)first;
        this.f_mainSelector = (ExtendedSimpleSelector)second;
    }

    @Override
    final public boolean isRelationshipSelector() {
        return true;
    }

    @Override
    final public boolean isAttributeSelector() {
        return f_mainSelector.isAttributeSelector() || f_relatedSelector.isAttributeSelector();
    }

    @Override
    final public boolean isAttributedRelationshipSelector() {
        // True only for attributes on the related side, unlike isAttributeSelector, which counts
        // both sides.
        return f_relatedSelector.isAttributeSelector();
    }

    @Override
    final public SpecificityImpl getSpecificity() {
        // add changes the specificity it is called on and returns it, so the sum of both sides is
        // written into the object that the main selector's getSpecificity returns.
        return getMainSelector().getSpecificity().add(getRelatedSelector().getSpecificity());
    }

    public final ExtendedSimpleSelector getRelatedSelector() {
        return f_relatedSelector;
    }

    public final ExtendedSimpleSelector getMainSelector() {
        return f_mainSelector;
    }

    @Override
    final public boolean isCharacterDataDependentSelector() {
        return getMainSelector().isCharacterDataDependentSelector() || getRelatedSelector().isCharacterDataDependentSelector();
    }

    /**
     * Subclass hook that tests only the relationship part for e. Callers here pass either the
     * reference mutation or null, and collectChanges compares the two answers.
     */
    abstract boolean matchesElement(Element e, MutationEvent referenceMutation, CSSConfiguration config, Map identifiers, String pseudoElement);

    @Override
    final public boolean coversNode(Element base, MutationEvent referenceMutation, CSSConfiguration config, Map identifiers, String pseudoElement) {
        // && short-circuits, so the relationship test in matchesElement runs only for elements the
        // main selector already covers.
        return getMainSelector().coversNode(base, referenceMutation, config, identifiers, pseudoElement) && matchesElement(base, referenceMutation, config, identifiers, pseudoElement);
    }

    @Override
    void collectChanges(MutationEvent referenceMutation, CSSConfiguration config, Map identifiers, String pseudoElement, Set renameResult, Set deleteResult) {
        // Both output sets must arrive empty. The main selector writes its own changes straight
        // into them, while the related side uses separate chain sets so its elements can be mapped
        // to their dependents first.
        assert renameResult.isEmpty();
        assert deleteResult.isEmpty();
        f_mainSelector.collectChanges(referenceMutation, config, identifiers, pseudoElement, renameResult, deleteResult);
        Set renameChainResult = ensureSet(null);
        Set deleteChainResult = ensureSet(null);
        f_relatedSelector.collectChanges(referenceMutation, config, identifiers, pseudoElement, renameChainResult, deleteChainResult);
        // get the dependent parent element
        Set renameParents = filterElements(null, config, identifiers, pseudoElement, renameChainResult);
        // Renamed elements are mapped with no mutation and deleted ones with the reference
        // mutation. filterElements returns null for an empty set, which the code below checks
        // before adding.
        Set deleteParents = filterElements(referenceMutation, config, identifiers, pseudoElement, deleteChainResult);
        // For a direct adjacent selector, the element that follows the affected node is probed
        // explicitly, whether or not either side reported it.
        if (getSelectorType() == Selector.SAC_DIRECT_ADJACENT_SELECTOR) {
            Node affected = ModificationData.affectedNode(referenceMutation);
            if (affected != null && affected.getNodeType() == Node.ELEMENT_NODE) {
                Element next = null;
                Node probe = affected;
                // Walks siblings through ModificationData with the mutation in view, skips
                // non-element nodes, and stops at the first element or at the end of the list.
                while (true) {
                    probe = ModificationData.getNextSibling(referenceMutation, probe);
                    if (probe != null && probe.getNodeType() == Node.ELEMENT_NODE) {
                        next = (Element)probe;
                        break;
                    }
                    if (probe == null) {
                        break;
                    }
                }
                
                if (next != null) {
                    boolean match = matchesElement(next, referenceMutation, config, identifiers, pseudoElement);
                    // The same element is tested once with the reference mutation and once with
                    // null. compareBooleans then routes it to the rename set on 1 or the delete
                    // set on -1; on 0 it is left out.
                    boolean matchActual = matchesElement(next, null, config, identifiers, pseudoElement);
                    switch (compareBooleans(match, matchActual)) {
                        case 1:
                            // The chain sets were already consumed by filterElements, so one is
                            // cleared and reused as the container when no parent set exists yet.
                            if (renameParents == null) {
                                renameChainResult.clear();
                                renameParents = renameChainResult;
                            }
                            renameParents.add(next);
                            break;
                            
                        case -1:
                            if (deleteParents == null) {
                                deleteChainResult.clear();
                                deleteParents = deleteChainResult;
                            }
                            deleteParents.add(next);
                            break;
                    }
                }
            }
        }
        // Each main-side result set is paired with the opposite related-side set in removeCommon.
        // Then renames are reconciled against the current state (null) and deletions against the
        // reference mutation.
        AndConditionImpl.removeCommon(renameResult, deleteParents);
        AndConditionImpl.removeCommon(renameParents, deleteResult);
        reconcileElements(null, config, identifiers, pseudoElement, renameResult, renameParents);
        reconcileElements(referenceMutation, config, identifiers, pseudoElement, deleteResult, deleteParents);
    }

    /**
     * Maps every element reported on the related side to its dependents via collectRelated,
     * accumulating into one set that starts as null. Returns null for empty input, and may also
     * return null if collectRelated adds nothing.
     */
    private Set filterElements(MutationEvent referenceMutation, CSSConfiguration config, Map identifiers, String pseudoElement, Set result) {
        if (result.isEmpty()) {
            return null;
        }
        Set parents = null;
        for (Iterator it = result.iterator(); it.hasNext();) {
            Element base = (Element)it.next();
            parents = collectRelated(base, referenceMutation, config, identifiers, pseudoElement, parents);
        }
        return parents;
    }

    private void reconcileElements(MutationEvent referenceMutation, CSSConfiguration config, Map identifiers, String pseudoElement, Set directElements, Set parentElements) {
        // First pass: an element found in both sets stays in directElements and is dropped from
        // parentElements. Any other direct element stays only if the relationship still holds for
        // it.
        if (!directElements.isEmpty()) {
            for (Iterator it = directElements.iterator(); it.hasNext();) {
                Element base = (Element)it.next();
                if (parentElements != null && parentElements.remove(base)) {
                    continue;
                }
                if (!matchesElement(base, referenceMutation, config, identifiers, pseudoElement)) {
                    it.remove();
                }
            }
        }
        if (parentElements != null && !parentElements.isEmpty()) {
            for (Iterator it = parentElements.iterator(); it.hasNext();) {
                Element base = (Element)it.next();
                // Holds because the first pass removed every element shared with directElements,
                // and an empty directElements contains nothing.
                assert !directElements.contains(base);
                // A dependent element is added only when the full selector, main side and
                // relationship, does not cover it.
                if (!coversNode(base, referenceMutation, config, identifiers, pseudoElement)) {
                    directElements.add(base);
                }
            }
        }
    }

    @Override
    final int renameChangeValue(MutationNameEvent renameEvent, CSSConfiguration _config, Map identifiers, String pseudoElement) {
        // A nonzero change from the main selector counts only if the renamed element also
        // satisfies the relationship in the current state (null mutation); otherwise 0 is
        // returned.
        int result = f_mainSelector.renameChangeValue(renameEvent, _config, identifiers, pseudoElement);
        if (result != 0 && matchesElement(ModificationData.renamedElement(renameEvent), null, _config, identifiers, pseudoElement)) {
            return result;
        }
        return 0;
    }

    @Override
    final int attributeChangeValue(MutationEvent m, CSSConfiguration _config, Map identifiers, String pseudoElement) {
        // Applies the same rule as renameChangeValue to the element that owns the changed
        // attribute.
        int result = f_mainSelector.attributeChangeValue(m, _config, identifiers, pseudoElement);
        if (result != 0 && matchesElement(ModificationData.attributeOwnerElement(m), null, _config, identifiers, pseudoElement)) {
            return result;
        }
        return 0;
    }

    @Override
    final Set renameAffectedNodes(MutationNameEvent renameEvent, CSSConfiguration _config, Map identifiers, String pseudoElement, Set result) {
        return affectedNodesByMutation(renameEvent, ModificationData.RENAME_ELEMENT, _config, identifiers, pseudoElement, result);
    }

    @Override
    final Set attributeAffectedNodes(MutationEvent m, CSSConfiguration _config, Map identifiers, String pseudoElement, Set result) {
        return affectedNodesByMutation(m, ModificationData.ATTRIBUTE_CHANGED, _config, identifiers, pseudoElement, result);
    }

    @Override
    final Set affectedNodesByMutation(MutationEvent m, int modificationType, CSSConfiguration _config, Map identifiers, String pseudoElement, Set result) {
        // The mutation target is cast to Element. fromMain marks a target that is already in the
        // incoming result.
        Element targetElement = (Element)m.getTarget();
        boolean fromMain = result != null && result.contains(targetElement);
        // When the main selector is affected and the relationship holds now, the target itself is
        // added.
        if (!fromMain && f_mainSelector.isAffectedByMutation(m, modificationType, _config, identifiers, pseudoElement)
                && matchesElement(targetElement, null, _config, identifiers, pseudoElement)) {
            result = ensureSet(result);
            result.add(targetElement);
        } else if (!fromMain || getSelectorType() == Selector.SAC_DIRECT_ADJACENT_SELECTOR) {
            Set related = f_relatedSelector.affectedNodesByMutation(m, modificationType, _config, identifiers, pseudoElement, null);
            if (related != null) {
                // get the dependent parent element
                for (Iterator it = related.iterator(); it.hasNext();) {
                    Element base = (Element)it.next();
                    result = collectRelated(base, null, _config, identifiers, pseudoElement, result);
                }
            }
        }
        return result;
    }

    /**
     * Subclass hook that adds the elements depending on base to result and returns the set; a new
     * set may be returned when result is null.
     */
    abstract Set collectRelated(Element base, MutationEvent referenceMutation, CSSConfiguration config, Map identifiers, String pseudoElement, Set result);

    /**
     * Returns the CSS combinator character(s) (td+, td>, td ...) of the receiver.
     * 
     * @return String the combinator
     */
    abstract String getCombinator();

    @Override
    final void appendSelectorText(StringBuffer sb) {
        // Prints the related side, then the combinator, then the main side, following CSS source
        // order.
        getRelatedSelector().appendSelectorText(sb);
        sb.append(getCombinator());
        getMainSelector().appendSelectorText(sb);
    }

    /**
     * Left-hand selector of the combinator, checked through matchesElement and collectRelated.
     */
    private final ExtendedSimpleSelector f_relatedSelector;

    /**
     * Right-hand selector, the subject whose elements the compound selector covers.
     */
    private final ExtendedSimpleSelector f_mainSelector;
}
