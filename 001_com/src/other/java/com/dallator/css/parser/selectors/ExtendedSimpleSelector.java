package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.parser.SelectorListImpl;

import java.util.Map;
import java.util.Set;

import org.w3c.b.b.cb;
import org.w3c.dom.d.b_2;
import org.w3c.dom.events.MutationEvent;

/**
 * Base implementation class for simple selectors, holding a local name, a
 * <em>pseudo-class combination</em> and the selector list containing the
 * selector.
 *
 */
public abstract class ExtendedSimpleSelector extends ExtendedSelector
  implements cb {


  /**
   * The local name to match, or <code>null</code> for any element.
   * @serial
   */
  final String localName;

  /**
   * The <em>pseudo-class combination</em> of this selector.
   */
  final PseudoClassCombination pseudoClass;

  /**
   * The selector list containing this selector.
   */
  private SelectorListImpl selectorList;


  // Constructor


  /**
   * Create a new selector with a local name and a <em>pseudo-class
   * combination</em>.
   * @param localName
   *          the local name to match.
   * @param condition
   *          The <em>pseudo-class combination</em> of this selector.
   */
  public ExtendedSimpleSelector(String localName, PseudoClassCombination condition) {
    // Subclasses pass an interned name or null, and other code compares it by reference.
    this.localName = localName;
    this.pseudoClass = condition;
  }


  // Readers


  /**
   * Returns the internal <em>pseudo-class combination</em>.
   */
  public final PseudoClassCombination getPseudoClass() {
    return pseudoClass;
  }

  /**
   * Returns the local name to match.
   */
  public final String getLocalName() {
    return localName;
  }


  /**
   * Returns the selector list containing this selector.
   *
   * @return the <code>selectorList</code> containing this selector.
   */
  public SelectorListImpl getSelectorList() {
    return selectorList;
  }

  /**
   * Stores a reference to the selector list containing this selector.
   *
   * @param parentList
   *          the <code>selectorList</code> containing this selector.
   */
  public void setSelectorList(SelectorListImpl parentList) {
    // This must be set before any call that needs the namespace map, or getNamespacePrefixMap
    // fails on a null list.
    selectorList = parentList;
  }

  /**
   * Returns the namespace mapping of prefixes of the style rule containing
   * this selector.
   *
   * @return A {@link Map} of namespace prefixes to URIs.
   */
  public final Map getNamespacePrefixMap() {
    // get the style rule of the containing selector list ...
    // ... and use its namespace map.
    return getSelectorList() .
      getParentStyleRule().getNamespacePrefixMap();
  }


  // Methods


  /**
   * Collects the styles changed by a DOM modification.
   *
   * @param modification
   *          Mutation <code>Event</code> which describes the modification.
   * @param configuration
   *          The initial configuration object as it was used for parsing the
   *          containing style sheet.
   * @param defaultLanguage
   *          the default language to be used as the value of the resolved
   *          <code>xml:lang</code> attribute for this selector.
   * @param affectedStyles
   *          the set of affected styles.
   * @param effectedDependentStyles
   *          the set of affected dependent styles.
   * @see #collectChangedStyles
   */
  public final void changedStylesByDomMutation(MutationEvent modification,
    CSSConfiguration configuration, String defaultLanguage,
    Set affectedStyles, Set effectedDependentStyles) {

    // The namespace map is looked up on each call, so changes to the rule's map are seen without
    // storing a copy here.
    collectChangedStyles(modification, configuration,
      getNamespacePrefixMap(), defaultLanguage, affectedStyles,
      effectedDependentStyles);

  }


  /**
   * Determines whether an attribute modification changes the coverage of
   * this selector.
   */
  public final boolean changedStyleByAttributeMutation(
    MutationEvent modification, CSSConfiguration configuration,
    String defaultLanguage) {

    // Uses the prefix map of the containing rule, so the selector must already be attached to a
    // list.
    return changesAttributeCoverage(modification, configuration,
      getNamespacePrefixMap(), defaultLanguage);

  }

  /**
   * Collects the nodes whose coverage changes by an element rename.
   */
  abstract Set collectRenamedNodes(b_2 modification,
    CSSConfiguration configuration, Map namespaceMap, String defaultLanguage,
    Set matches);

  /**
   * Collects the nodes whose coverage changes by an attribute modification.
   */
  abstract Set collectMutatedNodes(MutationEvent modification,
    CSSConfiguration configuration, Map namespaceMap, String defaultLanguage,
    Set matches);


  /**
   * Collects changed nodes, either for an attribute change or for an element
   * rename, depending on the mutation type.
   */
  Set collectByMutationType(MutationEvent modification, int mutationType,
    CSSConfiguration configuration, Map namespaceMap, String defaultLanguage,
    Set modified) {

    // attribute modifications:
    if (mutationType == ModificationData.ATTRIBUTE_CHANGED) {
      // An attribute change is passed on without a cast; a rename needs the b_2 cast below.
      return collectMutatedNodes(modification, configuration, namespaceMap,
        defaultLanguage, modified);
    }

    // DOM rename element:
    assert ModificationData.renamedElement(modification) == modification.getRelatedNode();
    // The assert checks that the renamed element is the event's related node before the event is
    // treated as a b_2.
    return collectRenamedNodes((b_2) modification,
      configuration, namespaceMap, defaultLanguage, modified);

  }

  /**
   * Collects the nodes whose styles are changed by the given mutation.
   */
  public final Set changedStylesByMutation(
    MutationEvent modification, CSSConfiguration configuration,
    String defaultLanguage, Set affectedStyles) {


    // The event type's hash code selects the mutation type.
    return collectByMutationType(modification, modification.getType().hashCode(),
      configuration, getNamespacePrefixMap(), defaultLanguage, affectedStyles);

  }

}
