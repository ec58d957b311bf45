package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.events.MutationNameEvent;

/**
 * Extends the selector hierarchy of SAC.
 * A selector handles incremental update of changes
 * when {@link MutationEvent}s occur in the containing document.
 *
 */
public abstract class ExtendedSelector
{
    /**
     * Return the given set, or a new one if it is null.
     */
    final static Set ensureSet(Set set)
    {
        // A small HashSet is enough, since usually only a few elements are affected.
        return set != null ? set : new HashSet(4);
    }    // ensureSet(Set)

    /**
     * Return 1 if the match was gained, -1 if it was lost, 0 if unchanged.
     */
    final static int compareBooleans(boolean oldValue, boolean newValue)
    {
        // Example: false then true gives 1, true then false gives -1.
        if (oldValue != newValue)
            return newValue ? 1 : -1;
        else return 0;
    }    // compareBooleans(boolean, boolean)

    /**
     * Determine, if matching depends on character data of the document.
     */
    public boolean isCharacterDataDependentSelector()
    {
        return false;
    }    // isCharacterDataDependentSelector()

    /**
     * Denies dependence on attribute names.
     */
    public boolean isAttributeSelector()
    {
        return false;
    }    // isAttributeSelector()

    public boolean isRelationshipSelector()
    {
        return false;
    }    // isRelationshipSelector()

    public boolean isAttributedRelationshipSelector()
    {
        return false;
    }    // isAttributedRelationshipSelector()

    /**
     * Return true, if this selector depends on the context's node order (above all preceding siblings).
     */
    public boolean isContextDependentSelector()
    {
        return false;
    }

    /**
     * Return the selector's specificity triplet.
     *
     * @see SpecificityImpl
     */
    public abstract SpecificityImpl getSpecificity();

    public abstract boolean coversNode(Element element, MutationEvent mutation,
            CSSConfiguration config, Map namespaces, String baseURI);

    /**
     * @see #coversNode(Element, MutationEvent, CSSConfiguration, Map, String)
     */
    public final boolean coversNode(Element element,
            CSSConfiguration config, Map namespaces, String baseURI)
    {
        // A null mutation means matching against the current document state.
        return coversNode(element, null, config, namespaces, baseURI);
    }    // coversNode(Element, CSSConfiguration, Map, String)

    final boolean changesOnMutation(MutationEvent mutation, int precomputedEventType,
            CSSConfiguration config, Map namespaces, String baseURI)
    {
        // Only attribute changes and renames are expected here; any other type is treated as a
        // rename and the cast fails.
        if (precomputedEventType == ModificationData.ATTRIBUTE_CHANGED)
            return changesOnAttribute(mutation, config, namespaces, baseURI);
        else
        {
           // The assertion holds the rename path to element renames.
           assert precomputedEventType == ModificationData.RENAME_ELEMENT;
           return changesOnRename((MutationNameEvent) mutation, config, namespaces, baseURI);
        }
    }    // changesOnMutation(MutationEvent, int, CSSConfiguration, Map, String)

    /**
     * Get the set of nodes in <code>mutatedDocument</code>
     * that are either added or removed by this change.
     * Must not alter the tree structure.
     * The default implementation does nothing;
     * it is useful in the condition case where no such changes occur.
     */
    void collectChanges(MutationEvent mutation,
                        CSSConfiguration config, Map namespaces, String baseURI,
                        Set nodesIn, Set nodesOut)
    {
        // this default implementation remains empty
    }    // collectChanges(MutationEvent, Set)

    /**
     * Return true, if the match of this selector changes by the rename of an element.
     *
     */
    final boolean changesOnRename(MutationNameEvent event, CSSConfiguration config, Map namespaces, String baseURI)
    {
        return renameChangeValue(event, config, namespaces, baseURI) != 0;
    }    // changesOnRename(MutationNameEvent)

    /**
     * By default renaming never changes a match; selectors that depend on names override this.
     */
    int renameChangeValue(MutationNameEvent renamed, CSSConfiguration config, Map namespaces, String baseURI)
    {
        return 0;
    }    // renameChangeValue(MutationNameEvent)

    final boolean changesOnAttribute(MutationEvent event, CSSConfiguration config, Map namespaces, String baseURI)
    {
        return attributeChangeValue(event, config, namespaces, baseURI) != 0;
    }    // changesOnAttribute(MutationEvent)

    /**
     * Selectors that depend on attributes must override this, which the assertion enforces.
     */
    int attributeChangeValue(MutationEvent event, CSSConfiguration config, Map namespaces, String baseURI)
    {
        assert !isAttributeSelector();
        return 0;
    }    // attributeChangeValue(MutationEvent)

    /**
     * Append the concrete selector type and its contents to a string buffer.
     */
    abstract void appendSelectorText(StringBuffer stringBuffer);

    @Override
    public final String toString()
    {
        StringBuffer result = new StringBuffer();
        // Each subclass writes its own text, so toString reproduces the selector source form.
        appendSelectorText(result);
        return result.toString();
    }    // toString()

}  // class ExtendedSelector
