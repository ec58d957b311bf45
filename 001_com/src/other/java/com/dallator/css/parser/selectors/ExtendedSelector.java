package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.d.b_2;
import org.w3c.dom.events.MutationEvent;

/**
 * Base class for all selector implementations.
 * 
 */
public abstract class ExtendedSelector {

    // Helper methods

    /**
     * Creates a new set for storing nodes, if the given
     * <code>set</code> is <code>null</code>. Returns the unchanged
     * <code>set</code> if it existed before calling this method.
     * 
     * @param set
     *            an existing set, or <code>null</code>.
     * @return a <code>Set</code> that can be modified to add matching nodes to
     *         it.
     */
    static final Set ensureSet(Set set) {
        // The small initial capacity fits this use, where usually only a few nodes are collected
        // per call.
        return (set != null) ? set : new HashSet(4);
    }

    /**
     * Returns <code>0</code> if <code>before==after</code>, <code>1</code> if
     * <code>after</code> is <code>true</code> instead of <code>before</code>,
     * and <code>-1</code> if <code>before</code> is <code>true</code> instead of
     * <code>after</code>.
     * 
     * @param before
     * @param after
     * @return <code>0</code> if <code>before==after</code>, <code>1</code> if
     *         <code>after</code> is <code>true</code> instead of
     *         <code>before</code>, and <code>-1</code> if <code>before</code> is
     *         <code>true</code> instead of <code>after</code>.
     */
    static final int compareBooleans(boolean before, boolean after) {
        if (before != after) {
            // Evaluates to 1 when only after is true and to -1 when only before is true; for
            // example (false, true) gives 1.
            return after ? -1 + 2 : -1;
        }
        return 0;
    }

    // Metadata methods

    /**
     * Determines whether the coverage of this selector depends on the containing
     * document tree, rather than solely on the marked node itself.
     * 
     * @return <code>true</code> if and only if the coverage of this selector
     *         depends on a DOM tree context.
     * @see #isCharacterDataDependentSelector
     * @see #isRelationshipSelector
     * @see #isAttributeSelector
     * @see #isAttributedRelationshipSelector
     */
    public boolean isContextDependentSelector() {
        // Defaults to false; selectors whose match depends on surrounding nodes override this.
        return false;
    }

    /**
     * Determines whether the coverage of this selector depends on character data.
     * 
     * @return <code>true</code> if and only if the coverage of this selector
     *         depends on character data.
     * @see #isContextDependentSelector
     * @see #isRelationshipSelector
     * @see #isAttributeSelector
     * @see #isAttributedRelationshipSelector
     */
    public boolean isCharacterDataDependentSelector() {
        return false;
    }

    /**
     * Determines whether this selector relates to further selectors.
     * 
     * @return <code>true</code> if this selector is a relationship selector.
     * @see #isContextDependentSelector()
     * @see #isCharacterDataDependentSelector
     * @see #isAttributeSelector
     * @see #isAttributedRelationshipSelector
     */
    public boolean isRelationshipSelector() {
        return false;
    }

    /**
     * Determines whether this selector may match an attribute.
     * 
     * @return <code>true</code> if and only if an
     *         {@link #changedByMutationType attribute change may alter} the
     *         coverage of this selector.
     * @see #isContextDependentSelector
     * @see #isCharacterDataDependentSelector
     * @see #isRelationshipSelector
     * @see #isAttributedRelationshipSelector
     */
    public boolean isAttributeSelector() {
        // Callers rely on this to decide whether an attribute change needs to be evaluated, and
        // the asserts in compareAttributeCoverage depend on it.
        return false;
    }

    /**
     * Determines whether the given selector matches conditions on the
     * attribute(s) of the context nodes of their related selectors.
     *
     * @return <code>true</code> if this is an attributed relationship selector.
     * @see #isRelationshipSelector
     * @see #isAttributeSelector
     */
    public boolean isAttributedRelationshipSelector() {
        return false;
    }

    /**
     * Returns the specificity of this selector, used for the cascading of
     * styles.
     * 
     * @return the specificity of this selector.
     */
    public abstract SpecificityImpl getSpecificity();

    /**
     * Tests whether the selector matches the given <code>element</code>.
     *
     * @param element
     *          the element to match against the selector.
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
     * @return <code>true</code> if and only if the selector covers
     *         <code>element</code>.
     */
    public abstract boolean coversNode(Element element,
      MutationEvent modification, CSSConfiguration configuration,
      Map namespaceMap, String defaultLanguage);

    /**
     * Tests whether the selector matches the given <code>element</code> in the
     * current DOM. Shorthand for calling
     * {@link #coversNode(Element,MutationEvent,CSSConfiguration,Map,String)}
     * without a modification.
     *
     * @param element
     *          The element to test.
     * @param configuration
     *          The initial configuration object as it was used for parsing the
     *          containing style sheet.
     * @param namespaceMap
     *          the actual mapping of namespace prefixes to URIs valid for this
     *          selector.
     * @param defaultLanguage
     *          the default language to be used as the value of the resolved
     *          <code>xml:lang</code> attribute for this selector.
     * @return <code>true</code> if and only if the selector covers the given
     *         <code>element</code> node in the current DOM.
     */
    public final boolean coversNode(Element element,
      CSSConfiguration configuration, Map namespaceMap, String defaultLanguage) {
        // A null modification means matching is done against the current, unmodified DOM.
        return coversNode(element, null, configuration, namespaceMap,
          defaultLanguage);
    }

    /**
     * Collects styles changed by a DOM modification. The default
     * implementation does nothing.
     *
     * @param modification
     *          Mutation event data when the operation is preceding a DOM
     *          modification.
     * @param configuration
     *          The initial configuration object as it was used for parsing the
     *          containing style sheet.
     * @param namespaceMap
     *          the actual mapping of namespace prefixes to URIs valid for this
     *          selector.
     * @param defaultLanguage
     *          the default language to be used as the value of the resolved
     *          <code>xml:lang</code> attribute for this selector.
     * @param affectedStyles
     *          the set of affected styles.
     * @param effectedDependentStyles
     *          the set of affected dependent styles.
     */
    void collectChangedStyles(MutationEvent modification,
      CSSConfiguration configuration, Map namespaceMap, String defaultLanguage,
      Set affectedStyles, Set effectedDependentStyles) {
    }

    // Modification methods

    /**
     * Determines how an element rename affects the coverage of the selector.
     * The default implementation returns 0.
     * 
     * @param modification
     *          The event which describes the rename.
     * @param configuration
     *          The initial configuration object as it was used for parsing the
     *          containing style sheet.
     * @param namespaceMap
     *          the actual mapping of namespace prefixes to URIs valid for this
     *          selector.
     * @param defaultLanguage
     *          the default language to be used as the value of the resolved
     *          <code>xml:lang</code> attribute for this selector.
     * @return 0 if the coverage does not change, otherwise 1 or -1.
     * @see #compareAttributeCoverage
     */
    int compareCoverage(b_2 modification,
      CSSConfiguration configuration, Map namespaceMap, String defaultLanguage) {
        // The default 0 means a rename never changes coverage; only name-sensitive selectors
        // override this.
        return 0;
    }

    /**
     * Determines if the selector's coverage changes by an element rename.
     * 
     * @param modification
     *          The event which describes the rename.
     * @param configuration
     *          The initial configuration object as it was used for parsing the
     *          containing style sheet.
     * @param namespaceMap
     *          the actual mapping of namespace prefixes to URIs valid for this
     *          selector.
     * @param defaultLanguage
     *          the default language to be used as the value of the resolved
     *          <code>xml:lang</code> attribute for this selector.
     * @return <code>true</code> if and only if {@link #compareCoverage}
     *         does not return 0.
     * @see #compareCoverage
     */
    final boolean changesCoverage(b_2 modification,
      CSSConfiguration configuration, Map namespaceMap, String defaultLanguage) {
        return compareCoverage(modification, configuration, namespaceMap,
          defaultLanguage) != 0;
    }

    /**
     * Determines how an attribute modification affects the coverage of the
     * selector. The default implementation returns 0; attribute selectors
     * override it.
     * 
     * @param modification
     *          Mutation Event, which describes the modification.
     * @param configuration
     *          The initial configuration object as it was used for parsing the
     *          containing style sheet.
     * @param namespaceMap
     *          the actual mapping of namespace prefixes to URIs valid for this
     *          selector.
     * @param defaultLanguage
     *          the default language to be used as the value of the resolved
     *          <code>xml:lang</code> attribute for this selector.
     * @return 0 if the coverage does not change, otherwise 1 or -1.
     * @see #compareCoverage
     */
    int compareAttributeCoverage(MutationEvent modification,
      CSSConfiguration configuration, Map namespaceMap, String defaultLanguage) {
        assert !isAttributeSelector();
        // Reaching this for an attribute selector means a required override is missing, which the
        // assert catches.
        return 0;
    }

    /**
     * Determines if the selector's coverage changes by an attribute
     * modification.
     * 
     * @param modification Mutation <code>Event</code> which describes the
     *                     modification in the actual document tree.
     * @param configuration
     *          The initial configuration object as it was used for parsing the
     *          containing style sheet.
     * @param namespaceMap
     *          the actual mapping of namespace prefixes to URIs valid for this
     *          selector.
     * @param defaultLanguage
     *          the default language to be used as the value of the resolved
     *          <code>xml:lang</code> attribute for this selector.
     * @return <code>true</code> if and only if
     *         {@link #compareAttributeCoverage} does not return 0.
     * @see #compareAttributeCoverage
     */
    final boolean changesAttributeCoverage(MutationEvent modification,
      CSSConfiguration configuration, Map namespaceMap, String defaultLanguage) {
        return compareAttributeCoverage(modification, configuration,
          namespaceMap, defaultLanguage) != 0;
    }

    /**
     * Determines whether the coverage changes, either by an attribute change or
     * by an element rename, depending on the mutation type.
     *
     * @param modification
     *          Mutation <code>Event</code> which describes the modification
     *          in the actual document tree.
     * @param mutationType
     *          the type of the mutation.
     * @param configuration
     *          The initial configuration object as it was used for parsing the
     *          containing style sheet.
     * @param namespaceMap
     *          the actual mapping of namespace prefixes to URIs valid for this
     *          selector.
     * @param defaultLanguage
     *          the default language to be used as the value of the resolved
     *          <code>xml:lang</code> attribute for this selector.
     * @return <code>true</code> if the coverage changes.
     */
    final boolean changedByMutationType(MutationEvent modification,
      int mutationType, CSSConfiguration configuration, Map namespaceMap,
      String defaultLanguage) {

        // attribute modification:
        if (mutationType == ModificationData.ATTRIBUTE_CHANGED) {
            // The mutation type is compared against ModificationData constants; any other value is
            // taken to be a rename.
            return changesAttributeCoverage(modification, configuration,
              namespaceMap, defaultLanguage);
        }
        // DOM rename element:
        assert mutationType == ModificationData.RENAME_ELEMENT;
        // Casting to b_2 is valid only for rename events; the assert above guards this when
        // assertions are enabled.
        return changesCoverage((b_2) modification, configuration,
          namespaceMap, defaultLanguage);

    }

    /**
     * Appends the CSS text of this selector to the given buffer.
     *
     * @param text
     *          the buffer which the selectors CSS representation is to be
     *          appended to.
     */
    abstract void appendSelectorText(StringBuffer text);

    /**
     * Returns the CSS text of this selector.
     */
    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        // The text is built by the subclass so that nested selectors can be appended into one
        // shared buffer.
        appendSelectorText(buffer);
        return buffer.toString();
    }

}
