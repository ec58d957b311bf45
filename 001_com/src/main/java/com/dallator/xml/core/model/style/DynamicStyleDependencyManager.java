package com.dallator.xml.core.model.style;

import com.dallator.util.WeakHashSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.w3c.dom.Element;

/**
 * Style dependency manager that maintains dependency information between
 * elements.
 */
final class DynamicStyleDependencyManager extends CSSStyledObject.StyleDependencyManager {

  //======================================================================
  // Member Variables

  /**
   * Dependencies between elements based on attributes. The key is the styled
   * element, the value map holds per attribute name the controlling elements
   * that depend on its values.
   */
  private final WeakHashMap/*<Element,Map<String,Set<Element>>*/ dependenciesByElement = new WeakHashMap/*<Element,Map<String,Set<Element>>*/ ();

  /**
   * Content dependents.
   */
  private WeakHashSet/*<Element>*/ contentDependents = null;

  /**
   * Attribute dependents.
   */
  private WeakHashSet/*<Element>*/ attributeDependents = null;

  /**
   * Element with named attribute set dependencies.
   */
  private HashMap /*<String, WeakHashSet<Element>>*/namedDependents = null;

  /**
   * For each element, the sets it has been added to.
   */
  private final WeakHashMap/*<Element,Set<Set<Element>>>*/ elementSetReferences = new WeakHashMap/*<Element,Set<Set<Element>>>*/();

  //======================================================================
  // "Structors

  /**
   * Constructs instance.
   */
  DynamicStyleDependencyManager() {
  }

  //======================================================================
  // Public Methods - Implements

  /**
   * Record an attribute style dependency between {@code styledElement} and
   * {@code controllingElement}.
   * @param controllingElement controlling element.
   * @param attrName attribute name.
   * @param styledElement element with dependency.
   */
  void recordAttributeDependency(Element controllingElement, String attrName, Element styledElement) {
    assert controllingElement != null;
    assert attrName != null;
    assert styledElement != null;

    WeakHashSet dependencies = null;
    // A styled element gets its per-attribute map on first use; an existing map is only consulted
    // for the attribute's set.
    HashMap elementDependencies = (HashMap) dependenciesByElement.get(styledElement);
    if (elementDependencies == null) {
      elementDependencies = new HashMap/*<String,Set<Element>>*/();
      dependenciesByElement.put(styledElement, elementDependencies);
    } else {
      dependencies = (WeakHashSet/*<Element>*/) elementDependencies.get(attrName);
    }
    // Covers both a brand-new map and an existing map without an entry for this attribute.
    if (dependencies == null) {
      dependencies = new WeakHashSet/*<Element>*/();
      elementDependencies.put(attrName, dependencies);
    }
    // Goes through addToSet so the controlling element's set membership is tracked for
    // removeElement.
    addToSet(dependencies, controllingElement);
  }

  /**
   * Get all controlling elements that declare a style dependent on the value of
   * {@code styledElement.getAttr(attrName)}.
   * @param styledElement element with dependency.
   * @param attrName element attribute name.
   * @param dependencies optional set to supply results to add results to.
   * @return the set of all controlling elements (or the {@code dependencies}
   * argument if supplied).
   */
  Set/*<Element>*/ getDependencies(Element styledElement, String attrName, Set/*<Element>*/ dependencies) {
    assert styledElement != null;
    assert attrName != null;

    // Cheap early exit: with no recorded dependencies the supplied set, possibly null, is returned
    // unchanged.
    if (!dependenciesByElement.isEmpty()) {
      Map/*<String,Set<Element>>*/ elementDependencies = (Map/*<String,Set<Element>>*/) dependenciesByElement.get(styledElement);
      if (isNonEmptyMap(elementDependencies)) {
        Set/*<Element>*/ attrDependencies = (Set/*<Element>*/) elementDependencies.get(attrName);
        if (isNonEmptySet(attrDependencies)) {
          // Without a caller set a copy is made, so callers never receive the live weak set.
          if (dependencies == null) {
            dependencies = new HashSet/*<Element>*/(attrDependencies);
          } else {
            dependencies.addAll(attrDependencies);
          }
        }
      }
    }
    // May be null when no set was supplied and nothing matched.
    return dependencies;
  }

  /**
   * Record that the style of {@code element} is dependent on its document
   * children content.
   * @param element dependent element.
   */
  void recordElementDependency(Element element) {
    // Created lazily; until the first record, isContentDependent answers false through the null
    // check in containsElement.
    if (contentDependents == null) {
      contentDependents = new WeakHashSet/*<Element>*/();
    }
    addToSet(contentDependents, element);
  }

  /**
   * Return {@code true} if {@code element} has document content tree
   * dependencies.
   * @param element element to check.
   * @return {@code true} if {@code element} has document content tree
   * dependencies.
   */
  boolean isContentDependent(Element element) {
    return containsElement(element, contentDependents);
  }

  /**
   * Record that the style of {@code element} is dependent on its set value
   * attribute as calculated using the {@code attr()} function.
   * @param element dependent element.
   */
  void recordContentDependency(Element element) {
    // Lazily created like contentDependents; hasAttributeDependents stays false until the first
    // record.
    if (attributeDependents == null) {
      attributeDependents = new WeakHashSet/*<Element>*/();
    }
    addToSet(attributeDependents, element);
  }

  /**
   * Return {@code true} if {@code element} has attribute value dependencies.
   * @param element element to check.
   * @return {@code true} if {@code element} has attribute value dependencies.
   */
  boolean isAttributeDependent(Element element) {
    return containsElement(element, attributeDependents);
  }

  /**
   * Return {@code true} if housing document has elements with attribute
   * dependencies.
   */
  boolean hasAttributeDependents() {
    return isNonEmptySet(attributeDependents);
  }

  /**
   * Record a dependency for the style of {@code element} based on the existence
   * of the element attribute key {@code attrName} in the housing document.
   * @param attrName attribute key to track.
   * @param element element with style dependency.
   */
  void recordApplicationDependency(String attrName, Element element) {
    assert attrName != null;
    assert element != null;
    WeakHashSet/*<Element>*/ elementSet = null;
    // A freshly created map cannot hold the attribute yet, so the lookup is skipped in that
    // branch.
    if (namedDependents == null) {
      namedDependents = new HashMap/*<String, WeakHashSet<Element>>*/();
    } else {
      elementSet = (WeakHashSet/*<Element>*/) namedDependents.get(attrName);
    }
    if (elementSet == null) {
      elementSet = new WeakHashSet/*<Element>*/();
      namedDependents.put(attrName, elementSet);
    }
    addToSet(elementSet, element);
  }

  /**
   * Get all elements that have a style dependency on the named attribute.
   * @param attrName name of the attribute to query for.
   * @param toSet optional set to use to put in the data. If none, a new set is
   * created and returned.
   * @return the set containing the attribute {@code attrName} dependent
   * elements.
   */
  Set/*<Element>*/ getNamedDependents(String attrName, Set/*<Element>*/ toSet) {
    // Returns toSet unchanged, possibly null, when nothing is recorded for attrName.
    if (isNonEmptyMap(namedDependents)) {
      Set/*<Element>*/ elementSet = (Set/*<Element>*/) namedDependents.get(attrName);
      if (isNonEmptySet(elementSet)) {
        if (toSet == null) {
          toSet = new HashSet/*<Element>*/();
        }
        toSet.addAll(elementSet);
      }
    }
    return toSet;
  }

  /**
   * Adds element to set and remembers the set in elementSetReferences so removeElement can purge
   * it from every set. Returns false on duplicates, leaving the references untouched.
   */
  private boolean addToSet(WeakHashSet/*<Element>*/ set, Element element) {
    if (!set.add(element)) {
      return false;
    }
    // References are held in a weak set, so a dependency set that is no longer reachable drops out
    // without explicit cleanup.
    Set/*<Set<Element>*/ references = (Set/*<Set<Element>*/) elementSetReferences.get(element);
    if (references == null) {
      references = new WeakHashSet/*<Set<Element>*/();
      elementSetReferences.put(element, references);
    }
    references.add(set);
    return true;
  }

  /**
   * Inform manager that {@code element} is being removed.
   * @param element element being removed.
   */
  void removeElement(Element element) {
    // Drops the element's own attribute dependency map; its appearances as a controlling element
    // inside other maps are removed through elementSetReferences below.
    if (!dependenciesByElement.isEmpty()) {
      dependenciesByElement.remove(element);
    }
    if (isNonEmptySet(contentDependents)) {
      contentDependents.remove(element);
    }
    if (isNonEmptySet(attributeDependents)) {
      attributeDependents.remove(element);
    }
    // Removing the reference entry first and then iterating it removes the element from every set
    // addToSet put it in, including named and attribute sets.
    if (!elementSetReferences.isEmpty()) {
      Set/*<Set<Element>>*/ references = (Set/*<Set<Element>>*/) this.elementSetReferences.remove(element);
      if (isNonEmptySet(references)) {
        for (Iterator/*<Set<Element>>*/ iter = references.iterator(); iter.hasNext();) {
          Set/*<Element>*/ set = (Set/*<Element>*/) iter.next();
          set.remove(element);
        }
      }
    }
  }

  /**
   * Clear all dependency references.
   */
  void clear() {
    // Each container is cleared only when present and non-empty; the lazily created sets stay
    // allocated and are not reset to null.
    if (!dependenciesByElement.isEmpty()) {
      dependenciesByElement.clear();
    }
    if (isNonEmptySet(contentDependents)) {
      contentDependents.clear();
    }
    if (isNonEmptySet(attributeDependents)) {
      attributeDependents.clear();
    }
    if (isNonEmptyMap(namedDependents)) {
      namedDependents.clear();
    }
    if (!elementSetReferences.isEmpty()) {
      elementSetReferences.clear();
    }
  }


  //======================================================================
  // Private Methods

  private static final boolean containsElement(Element element, Set/*<Element>*/ set) {
    // Accepts a null set, which stands for "nothing recorded yet".
    return isNonEmptySet(set) && set.contains(element);
  }

  private static final boolean isNonEmptyMap(Map map) {
    return map != null && !map.isEmpty();
  }

  private static final boolean isNonEmptySet(Set set) {
    return set != null && !set.isEmpty();
  }

}
