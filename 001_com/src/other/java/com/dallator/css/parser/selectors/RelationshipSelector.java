package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.b.b.cb;
import org.w3c.b.b.q;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.d.b_2;
import org.w3c.dom.events.MutationEvent;

/**
 * Represents a selector that combines a related selector with a main selector.
 * 
 * @see q
 */
public abstract class RelationshipSelector extends ExtendedSimpleSelector {

  /**
   * The selector appearing on the left side of a selector combination; e.g.,
   * "<code>ol</code>" in "
   * <code>ol &gt; li</code>".
   */
  private final ExtendedSimpleSelector relatedSelector;

  /**
   * The selector appearing on the right side of a selector combination; e.g.,
   * "<code>li</code>" in "
   * <code>ol &gt; li</code>".
   */
  private final ExtendedSimpleSelector mainSelector;

  /**
   * Creates a new RelationshipSelector.
   * 
   * @param descendant
   *          the related selector, on the left side of the combination
   * @param ancestor
   *          the main selector, on the right side of the combination
   */
  protected RelationshipSelector(final q descendant, final cb ancestor) {
    // The main (right-hand) selector supplies the name and pseudo-class of the whole combination.
    super(((ExtendedSimpleSelector) ancestor).getLocalName(), ((ExtendedSimpleSelector) ancestor).getPseudoClass());
    this.relatedSelector = (ExtendedSimpleSelector) descendant;
    this.mainSelector = (ExtendedSimpleSelector) ancestor;
  }

  /**
   * Return <code>true</code> always.
   * 
   * @return <code>true</code>
   */
  public final boolean isRelationshipSelector() {
    return true;
  }

  /**
   * Return <code>true</code> if either component is an attribute selector.
   * 
   * @return <code>true</code> if either component is an attribute selector
   */
  public final boolean isAttributeSelector() {
    return this.mainSelector.isAttributeSelector() || this.relatedSelector.isAttributeSelector();
  }

  /**
   * Return <code>true</code> if the related selector is an attribute selector.
   * 
   * @return <code>true</code> if the related selector is an attribute selector
   */
  public final boolean isAttributedRelationshipSelector() {
    return this.relatedSelector.isAttributeSelector();
  }

  /**
   * Return the sum of the specificities of the components this selector.
   * 
   * @return main selector specificity + related selector specificity
   */
  public final SpecificityImpl getSpecificity() {
    // For example, a main selector of 1 and a related selector of 256 give 257.
    return getMainSelector().getSpecificity().add(getRelatedSelector().getSpecificity());
  }

  /*
   * Comparison support
   */

  /**
   * Return the selector on the left side of the combination.
   * 
   * @return the related selector
   * @see #getMainSelector()
   */
  public final ExtendedSimpleSelector getRelatedSelector() {
    return this.relatedSelector;
  }

  /**
   * Return the selector on the right side of the combination.
   * 
   * @return the main selector
   */
  public final ExtendedSimpleSelector getMainSelector() {
    return this.mainSelector;
  }

  /**
   * Return <code>true</code> if either component of the selector is dependent
   * on the contents of a CharacterData descendant.
   * 
   * @return <code>true</code> if either component is character-dependent
   */
  public final boolean isCharacterDataDependentSelector() {
    return getMainSelector().isCharacterDataDependentSelector()
            || getRelatedSelector().isCharacterDataDependentSelector();
  }

  /*
   * CollectChangedStyles() support
   */

  /**
   * Determine whether the given {@link Element} has the relation required by
   * this selector to an element matched by the related selector.
   * 
   * @param traverse
   *          the element to test
   * @param change
   *          an optional mutation to take into account
   * @param configuration
   *          the CSS configuration
   * @param currentAttributeValues
   *          attribute value information
   * @param signature
   *          the key used with <code>currentAttributeValues</code>
   * @return <code>true</code> if the relation holds
   */
  abstract boolean matchesRelated(Element traverse, MutationEvent change, CSSConfiguration configuration,
          Map currentAttributeValues, String signature);

  /**
   * Determine whether this selector covers the given element.
   * 
   * @param element
   *          an element node in a document
   * @param change
   *          an optional mutation to take into account
   * @param configuration
   *          the CSS configuration
   * @param currentAttributeValues
   *          attribute value information
   * @param signature
   *          the key used with <code>currentAttributeValues</code>
   * @return <code>true</code> if the main selector covers <code>element</code>
   *         and the relation holds
   */
  public final boolean coversNode(final Element element, final MutationEvent change,
          final CSSConfiguration configuration, final Map currentAttributeValues, final String signature) {
    return this.getMainSelector().coversNode(element, change, configuration, currentAttributeValues,
            signature)
            && matchesRelated(element, change, configuration, currentAttributeValues, signature);
  }

  /**
   * Collect the elements whose matching state changes because of the given
   * change.
   */
  void collectChangedStyles(final MutationEvent change, final CSSConfiguration configuration,
          final Map currentAttributeValues, final String signature, final Set allMatched,
          final Set allUnmatched) {
    // The caller must pass empty sets; the main selector's results are added to them directly.
    assert allMatched.isEmpty();
    assert allUnmatched.isEmpty();

    this.mainSelector.collectChangedStyles(change, configuration, currentAttributeValues, signature,
            allMatched, allUnmatched);

    final Set relatedMatched = this.ensureSet((Set) null);
    final Set relatedUnmatched = this.ensureSet((Set) null);
    this.relatedSelector.collectChangedStyles(change, configuration, currentAttributeValues, signature,
            relatedMatched, relatedUnmatched);
    // coverage holds the elements related to newly matching related elements in the current state.
    // coverageSuperset holds those related to no-longer-matching ones with the change applied.
    // Either is null when its input set is empty.
    Set coverage = this.collectRelated(null, configuration, currentAttributeValues, signature, relatedMatched);
    Set coverageSuperset = this.collectRelated(change, configuration, currentAttributeValues, signature,
            relatedUnmatched);

    // For selector type 12 the element following the mutated node may change
    // its relation as well
    if (this.getSelectorType() == 12) {
      final Node mutationTarget = ModificationData.getMutatedNode(change);
      if (mutationTarget != null && mutationTarget.getNodeType() == Node.ELEMENT_NODE) {
        Node nextSibling = mutationTarget;
        do {
          nextSibling = ModificationData.getNextSibling(change, nextSibling);
        } while (nextSibling != null && nextSibling.getNodeType() != Node.ELEMENT_NODE);

        if (nextSibling != null) {
          final Element mainElement = (Element) nextSibling;
          if (mainElement != null) {
            switch (compareBooleans(this.matchesRelated(mainElement, change, configuration,
                    currentAttributeValues, signature), this.matchesRelated(mainElement, null, configuration,
                    currentAttributeValues, signature))) {
              case -1:
                if (coverageSuperset == null) {
                  // The emptied set is reused as the non-null target for reconcile.
                  relatedUnmatched.clear();
                  coverageSuperset = relatedUnmatched;
                }
                allUnmatched.add(mainElement);
                break;
              case 1:
                if (coverage == null) {
                  relatedMatched.clear();
                  coverage = relatedMatched;
                }
                allMatched.add(mainElement);
                break;
              default:
                break;
            }
          }
        }
      }
    }

    // Overlaps between the main selector's results and the related coverage are resolved before
    // reconcile filters each set by the relation.
    AndConditionImpl.reconcileSets(allMatched, coverageSuperset);
    AndConditionImpl.reconcileSets(coverage, allUnmatched);
    this.reconcile(null, configuration, currentAttributeValues, signature, allMatched, coverage);
    this.reconcile(change, configuration, currentAttributeValues, signature, allUnmatched, coverageSuperset);
  }

  /**
   * Collect the elements related to the elements of the given set.
   * 
   * @param change
   *          an optional mutation to take into account
   * @param configuration
   *          the CSS configuration
   * @param currentAttributeValues
   *          attribute value information
   * @param signature
   *          the key used with <code>currentAttributeValues</code>
   * @param set
   *          the elements matched by the related selector
   * @return the related elements, or <code>null</code> if <code>set</code> is
   *         empty
   */
  private Set collectRelated(final MutationEvent change, final CSSConfiguration configuration,
          final Map currentAttributeValues, final String signature, final Set set) {
    if (set.isEmpty()) {
      return null;
    } else {
      Set coverage = null;
      for (final Iterator j = set.iterator(); j.hasNext();) {
        coverage = this.collectMatches((Element) j.next(), change, configuration,
                currentAttributeValues, signature, coverage);
      }
      return coverage;
    }
  }

  /**
   * Adjust <code>target</code> and <code>superfluous</code>: keep elements in
   * <code>target</code> that are also in <code>superfluous</code> (removing
   * them from there) or that still have the relation, and then add the
   * remaining elements of <code>superfluous</code> that are covered.
   * 
   * @param change
   *          an optional mutation to take into account
   * @param configuration
   *          the CSS configuration
   * @param currentAttributeValues
   *          attribute value information
   * @param signature
   *          the key used with <code>currentAttributeValues</code>
   * @param target
   *          a non-null set of elements
   * @param superfluous
   *          a set of elements, or <code>null</code>
   */
  private void reconcile(final MutationEvent change, final CSSConfiguration configuration,
          final Map currentAttributeValues, final String signature, final Set target, final Set superfluous) {
    if (!target.isEmpty()) {
      for (final Iterator j = target.iterator(); j.hasNext();) {
        final Element element = (Element) j.next();
        // An element stays if it is also in superfluous (and is removed from there) or if the
        // relation still holds.
        if ((superfluous == null || !superfluous.remove(element))
                && !this.matchesRelated(element, change, configuration, currentAttributeValues, signature)) {
          j.remove();
        }
      }
    }
    if (superfluous != null && !superfluous.isEmpty()) {
      for (final Iterator j = superfluous.iterator(); j.hasNext();) {
        final Element element = (Element) j.next();
        assert !target.contains(element);
        // Leftover elements that the whole selector covers are added to target.
        if (this.coversNode(element, change, configuration, currentAttributeValues, signature)) {
          target.add(element);
        }
      }
    }
  }

  final int compareCoverage(final b_2 change, final CSSConfiguration configuration,
          final Map currentAttributeValues, final String signature) {
    final int coverage = this.mainSelector.compareCoverage(change, configuration, currentAttributeValues,
            signature);
    if (coverage != 0
            && this.matchesRelated(ModificationData.renamedElement(change), null, configuration,
                    currentAttributeValues, signature)) {
      return coverage;
    }
    return 0;
  }

  final int compareAttributeCoverage(final MutationEvent change, final CSSConfiguration configuration,
          final Map currentAttributeValues, final String signature) {
    final int coverage = this.mainSelector.compareAttributeCoverage(change, configuration,
            currentAttributeValues, signature);
    if (coverage != 0
            && this.matchesRelated(ModificationData.attributeOwnerElement(change), null, configuration,
                    currentAttributeValues, signature)) {
      return coverage;
    }
    return 0;
  }

  final Set collectRenamedNodes(final b_2 change, final CSSConfiguration configuration,
          final Map currentAttributeValues, final String signature, final Set set) {
    return this.collectByMutationType(change, ModificationData.RENAME_ELEMENT, configuration,
            currentAttributeValues, signature, set);
  }

  final Set collectMutatedNodes(final MutationEvent change, final CSSConfiguration configuration,
          final Map currentAttributeValues, final String signature, final Set set) {
    return this.collectByMutationType(change, ModificationData.ATTRIBUTE_CHANGED, configuration,
            currentAttributeValues, signature, set);
  }

  final Set collectByMutationType(final MutationEvent change, final int mutationType,
          final CSSConfiguration configuration, final Map currentAttributeValues, final String signature,
          Set set) {
    // The event target must be an Element, or the cast throws.
    final Element mainElement = (Element) change.getTarget();
    // If the main element is already collected, only type 12 goes on to gather through the related
    // selector.
    final boolean cmc = set != null && set.contains(mainElement);
    if (!cmc
            && this.mainSelector.changedByMutationType(change, mutationType, configuration,
                    currentAttributeValues, signature)
            && this.matchesRelated(mainElement, null, configuration, currentAttributeValues, signature)) {
      set = this.ensureSet(set);
      set.add(mainElement);
    } else if (!cmc || this.getSelectorType() == 12) {
      final Set bySet = this.relatedSelector.collectByMutationType(change, mutationType, configuration,
              currentAttributeValues, signature, null);
      if (bySet != null) {
        for (final Iterator k = bySet.iterator(); k.hasNext();) {
          set = this.collectMatches((Element) k.next(), null, configuration, currentAttributeValues, signature,
                  set);
        }
      }
    }
    return set;
  }

  /**
   * Update <code>set</code> to contain the elements related to
   * <code>related</code> by this selector.
   * 
   * @param related
   *          an element matched by the related selector
   * @param change
   *          an optional mutation to take into account
   * @param configuration
   *          the CSS configuration
   * @param currentAttributeValues
   *          attribute value information
   * @param signature
   *          the key used with <code>currentAttributeValues</code>
   * @param set
   *          the set to update; may be <code>null</code>
   * @return <code>set</code>, which may have been allocated by this method
   */
  abstract Set collectMatches(Element related, MutationEvent change, CSSConfiguration configuration,
          Map currentAttributeValues, String signature, Set set);

  /*
   * Serialization support
   */

  /**
   * Return the combinator text that joins the related and main selectors.
   * 
   * @return the combinator text
   */
  abstract String getCombinator();

  /**
   * Append the text of this selector to the given StringBuffer.
   * 
   * @param buffer
   *          an arbitrary, non-null StringBuffer
   */
  final void appendSelectorText(final StringBuffer buffer) {
    this.getRelatedSelector().appendSelectorText(buffer);
    buffer.append(this.getCombinator());
    this.getMainSelector().appendSelectorText(buffer);
  }

} // RelationshipSelector
