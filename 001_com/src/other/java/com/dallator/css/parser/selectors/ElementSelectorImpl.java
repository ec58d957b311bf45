package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.util.Map;
import java.util.Set;

import org.w3c.b.b.j;
import org.w3c.dom.Element;
import org.w3c.dom.d.b_2;
import org.w3c.dom.events.MutationEvent;

/**
 * An implementation of an elemen type name selector, qualified with a namespace
 * prefix,
 * <p>
 * 
 * NOTE: This implementation is <i>NOT</i> for the universal selector <b>*</b>!
 * 
 */
public final class ElementSelectorImpl extends ExtendedSimpleSelector
  implements j {

    private final String namespaceURI;

    // Constructor

    /**
     * Creates a new element selector with a specified namespace and a local
     * name.
     * 
     * @param namespaceURI
     *          The namespace to match elements against, or <code>null</code>
     *          if the element selector does not specify a namespace.
     * @param localName
     *          the local name of an element.
     */
    public ElementSelectorImpl(String namespaceURI, String localName) {
        // Names are interned so that later comparisons can use reference equality; a null name
        // stands for any element.
        super((localName != null) ? localName.intern() : null, null);
        this.namespaceURI = (namespaceURI != null)
          ? namespaceURI.intern()
          : null;
        // The universal selector must not reach this class; that check relies on the name being
        // interned.
        assert this.localName != "*";
    }

    // j

    /**
     * {@inheritDoc}
     */
    public short getSelectorType() {
        // A null local name reports type 1 and a named element reports type 4.
        return (localName != null)
          ? (short) 4
          : (short) 1;
    }

    /**
     * {@inheritDoc}
     */
    public final String getNamespaceURI() {
        return getStoredNamespaceURI();
    }

    /**
     * Returns the stored namespace of this selector.
     * 
     * @return the value that has been stored to the internal
     *         <code>namespaceURI</code> field, which can be
     *         <code>null</code> indicating that no namespace is bounded to this
     *         selector.
     */
    private final String getStoredNamespaceURI() {
        return namespaceURI;
    }

    /**
     * {@inheritDoc}
     */
    public final SpecificityImpl getSpecificity() {
        // Only a named element adds specificity; a null name adds 0.
        return new SpecificityImpl((getLocalName() != null) ? 1 : 0);
    }

    // Methods

    /**
     * Determines if the namespace to match matches a specific
     * <code>element</code>.
     * 
     * @param element
     *          the element to check
     * @param modification
     *          Mutation event data if the operation is preceding a DOM
     *          modification, or <code>null</code>.
     * @param namespaceMap
     *          the actual mapping of namespace prefixes to URIs valid for this
     *          selector.
     * @return <code>true</code> if and only if the actual namespace URI of the
     *         given <code>element</code> matches the namespace set for this
     *         element selector.
     */
    private final boolean matchesNamespace(Element element,
      MutationEvent modification, Map namespaceMap) {

        // no namespace URI to match?
        if (namespaceURI == "*") {
            // This field holds a prefix or a marker and not a resolved URI, and it is compared by
            // reference, which works because the constructor interns it.
            return true;
        } else if (namespaceURI == "") {
            // The empty marker matches only elements that have no namespace, whether it is null or
            // empty.
            String elementNamespaceURI = ModificationData.getElementNamespace(
              modification, element);
            return (elementNamespaceURI == null)
              || (elementNamespaceURI.length() == 0);
        }

        // no namespace map to resolve prefix?
        if (namespaceMap == null) {

            // to be matched namespace prefix is considered the default:
            return namespaceURI == null;

        }

        // look for a namespace URI...
        String mappedURI = (String) namespaceMap.get(namespaceURI);

        // ... associated with this namespace prefix.
        if (mappedURI == null) {
            // the namespace has not been declared: match only without namespace.
            return namespaceURI == null;
        }

        // Read only after the prefix has resolved, so elements are not inspected for an undeclared
        // prefix.
        String elementNamespaceURI = ModificationData.getElementNamespace(
          modification, element);

        // no namespace URI specified?
        if (mappedURI.length() == 0) {

            // then match the given element if and only if it does not have a
            // namespace.
            return (elementNamespaceURI == null)
              || (elementNamespaceURI.length() == 0);
        }

        // A resolved, non-empty URI has to match exactly; an element with a null namespace never
        // matches here.
        return mappedURI.equals(elementNamespaceURI);

    }

    /**
     * Determines if the local name to match matches a specific
     * <code>element</code>.
     * 
     * @param element
     *          the element to check
     * @param modification
     *          Mutation event data if the operation is preceding a DOM
     *          modification, or <code>null</code>.
     * @param configuration
     *          The initial configuration object as it was used for parsing the
     *          containing style sheet.
     * @return <code>true</code> if and only if the actual local name of the
     *         given <code>element</code> matches the local name set for this
     *         element selector.
     */
    private final boolean matchesLocalName(Element element,
      MutationEvent modification, CSSConfiguration configuration) {

        // no local name to match?
        if (localName == null) {
            // A missing local name accepts any element, and then only the namespace decides.
            return true;
        }

        // get the element node's local name ...
        String elementName = ModificationData.getElementLocalName(modification,
          element);

        // ... and match it against the current element selector.
        return AttributeConditionImpl.matchesName(elementName, localName, element,
          configuration);

    }

    /**
     * {@inheritDoc}
     */
    public final boolean coversNode(Element element,
      MutationEvent modification, CSSConfiguration configuration,
      Map namespaceMap, String defaultLanguage) {
        // The local name has to be matched ...
        return matchesLocalName(element, modification, configuration)
          // ... as well as the namespace URI.
          && matchesNamespace(element, modification, namespaceMap);
    }

    /**
     * {@inheritDoc}
     */
    final int compareCoverage(b_2 modification,
      CSSConfiguration configuration, Map namespaceMap, String defaultLanguage) {
        // get the new element replacing the old one ...
        Element element = ModificationData.renamedElement(modification);
        // ... to match the element alone.
        return compareBooleans(coversNode(element, modification,
          configuration, namespaceMap, defaultLanguage), coversNode(
          element, null, configuration, namespaceMap, defaultLanguage));
    }

    /**
     * {@inheritDoc}
     */
    final Set collectRenamedNodes(b_2 modification,
      CSSConfiguration configuration, Map namespaceMap, String defaultLanguage,
      Set modifiedSubTree) {

        // The renamed element is added only when its coverage flips between the DOM before and
        // after the rename.
        if (changesCoverage(modification, configuration, namespaceMap,
          defaultLanguage)) {
            modifiedSubTree = ensureSet(modifiedSubTree);
            modifiedSubTree.add(ModificationData.renamedElement(modification));
        }

        return modifiedSubTree;

    }

    /**
     * {@inheritDoc}
     */
    final Set collectMutatedNodes(MutationEvent modification,
      CSSConfiguration configuration, Map namespaceMap, String defaultLanguage,
      Set modifiedSubTree) {
        // Element selectors do not depend on attributes, so attribute changes leave the set
        // unchanged.
        assert !isAttributeSelector();
        return modifiedSubTree;
    }

    /**
     * {@inheritDoc}
     */
    void appendSelectorText(StringBuffer text) {
        // The stored value is the prefix text as written, so it is printed as-is; an empty prefix
        // prints as "|name".
        String namespacePrefix = getStoredNamespaceURI();
        if (namespacePrefix != null) {
            if (namespacePrefix.length() > 0) {
                text.append(namespacePrefix);
            }
            text.append('|');
        }
        String tagName = getLocalName();
        if (tagName != null) {
            text.append(tagName);
        } else {
            // A null local name is written as "*", so the text reads back as a universal type
            // selector.
            text.append('*');
        }
    }

}
