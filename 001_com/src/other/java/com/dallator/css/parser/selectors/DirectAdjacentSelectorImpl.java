package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import org.w3c.b.b.ab;
import org.w3c.b.b.cb;
import org.w3c.b.b.q;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * An implementation class for 'adjacent sibling' combinators.
 * 
 */
public final class DirectAdjacentSelectorImpl extends RelationshipSelector
  implements ab, Serializable {

    /**
     * The <code>Node.nodeType</code> whose sibling will be considered by the
     * secondary CSS selector.
     */
    private final short nodeType;

    /**
     * Creates a new combined CSS selector.
     * 
     * @param nodeType
     *          the <code>Node.ELEMENT_NODE</code> for which the secondary
     *          selector shall be applied.
     * @param siblingSelector
     *          the CSS selector for the implied sibling.
     * @param selector
     *          the main CSS selector matching the context node of this
     *          combination.
     */
    public DirectAdjacentSelectorImpl(short nodeType, q siblingSelector,
      cb selector) {
        // The sibling selector is stored as the related selector and the main selector matches the
        // context element, so the getters below swap the two back.
        super(siblingSelector, selector);
        this.nodeType = nodeType;
    }

    // ab

    /**
     * {@inheritDoc}
     */
    public short getNodeType() {
        return nodeType;
    }

    /**
     * {@inheritDoc}
     */
    public short getSelectorType() {
        return 12;
    }

    /**
     * {@inheritDoc}
     */
    public final q getSelector() {
        // Returns the related (preceding sibling) selector, which the base class keeps in the
        // related slot.
        return getRelatedSelector();
    }

    /**
     * {@inheritDoc}
     */
    public final cb getSiblingSelector() {
        // Returns the main selector, the one that must cover the element that follows the sibling.
        return getMainSelector();
    }

    /**
     * {@inheritDoc}
     */
    public final boolean isContextDependentSelector() {
        // Always true, because a match depends on the element's preceding sibling and not only on
        // the element itself.
        return true;
    }

    // Methods

    /**
     * {@inheritDoc}
     */
    final boolean matchesRelated(Element element, MutationEvent modification,
      CSSConfiguration configuration, Map namespaceMap, String defaultLanguage) {
        // Only the nearest preceding element sibling counts; text and comment nodes between the
        // two are skipped.
        return matchesPreviousElementSibling(element, modification,
          configuration, namespaceMap, defaultLanguage);
    }

    /**
     * This is a helper method which will be used for matching the related CSS
     * selector against a potential previous sibling.
     * 
     * @param element
     *          the context element.
     * @param modification
     *          Mutation event data if the operation is preceding a DOM
     *          modification, or <code>null</code>.
     * @param configuration
     *          The initial configuration object as it was used for parsing the
     *          containing style sheet.
     * @param namespaceMap
     *          the actual mapping of namespace prefixes to URIs valid for this
     *          selector.
     * @param defaultLanguage
     *          the default language to be used as the value of the resolved
     *          <code>xml:lang</code> attribute for this selector.
     * @return <code>true</code> if and only if in the current DOM or the
     *         modified DOM the given <code>element</code> has a previous
     *         sibling element that is matched by the related CSS selector.
     */
    private final boolean matchesPreviousElementSibling(Element element,
      MutationEvent modification, CSSConfiguration configuration,
      Map namespaceMap, String defaultLanguage) {
        // The walk starts at the context element itself, so the first step already moves to a
        // sibling.
        Node sibling = element;
        do {
            // Siblings are read through the modification, so the result reflects the DOM as it
            // will be after the pending change when one is given.
            sibling = ModificationData.getPreviousSibling(modification, sibling);
        } while ((sibling != null)
          && (sibling.getNodeType() != Node.ELEMENT_NODE));
        // No preceding element sibling means no match, and the related selector is never
        // evaluated.
        return (sibling != null)
          && getRelatedSelector().coversNode((Element) sibling, modification,
            configuration, namespaceMap, defaultLanguage);
    }

    /**
     * {@inheritDoc}
     */
    final Set collectMatches(Element element, MutationEvent modification,
      CSSConfiguration configuration, Map namespaceMap, String defaultLanguage,
      Set matches) {

        // skip the current node plus all text and comments ...
        Node after = element;
        // ... by selecting the next element, if it exists ...
        do {
            // This walk reads the current DOM directly and ignores the modification, unlike
            // matchesPreviousElementSibling.
            after = after.getNextSibling();
        } while ((after != null) && (after.getNodeType() != Node.ELEMENT_NODE));

        // ... that is not yet contained in the matches set ...
        if ((after != null)
          && ((matches == null) || !matches.contains(after))
          // ... and still covered by the primary selector.
          && getMainSelector().coversNode((Element) after, modification,
            configuration, namespaceMap, defaultLanguage)) {
            // A set is created only when a match is found, so the caller gets null back if it
            // passed null and nothing matched.
            matches = ensureSet(matches);
            matches.add(after);
        }

        // Returns the same set that was passed in, or a new one, or null; callers must use the
        // return value.
        return matches;
    }

    /**
     * {@inheritDoc}
     */
    String getCombinator() {
        return " + ";
    }

}
