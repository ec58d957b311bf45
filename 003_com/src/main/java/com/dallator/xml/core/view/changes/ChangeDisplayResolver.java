/*
 * Decides whether a tracked-change node gets hidden and supplies descriptive text for change
 * markers, using the change list, config, display modes and formatter it reads from the owning
 * binding on every call. getStyle collects changes around a node's range and returns a style with
 * ro-display set to none when an insertion or deletion is set to display mode 3 or 4. resolve
 * answers the four change attributes only for tracked start or end nodes, selecting a change of
 * that type and describing it. getRange turns a node and an optional generated-content pseudo into
 * the range that both queries use.
 */
package com.dallator.xml.core.view.changes;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CssValueFactory;
import com.dallator.css.dom.Property;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.dom.ReadOnlyRange;
import com.dallator.util.dom.BoundaryRelation;
import com.dallator.util.dom.NodeRange;
import com.dallator.xml.core.model.style.StyleProvider;
import com.dallator.xml.core.model.style.StyleResolver;
import com.dallator.xml.core.view.layout.GeneratedContent;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

final class ChangeDisplayResolver implements StyleProvider, StyleResolver.FunctionResolver {

    /**
     * Nothing here is cached: the change list, config, change range and formatter are all fetched
     * from this binding each time, so they can change between calls.
     */
    private final ChangeListBinding owner;

    public ChangeDisplayResolver(ChangeListBinding owner) {
        this.owner = owner;
    }

    @Override
    public CSSStyleDeclarationImpl getStyle(Node node, PseudoClassCombination pseudoClasses) {
        CSSStyleDeclarationImpl result = null;
        CoreChangeList list = this.owner.getChangeList();
        ChangeConfig config = this.owner.getChangeConfig();
        // Tracked start and end nodes get no style here, and a missing list, config or node also
        // yields null, so this provider contributes nothing.
        if (list != null && config != null && node != null && !config.isStartOrEndNode(node)) {
            // Look up the changes related to the node
            ChangeFilter query = new ChangeFilter();
            // Only changes whose range relates to the query range as ENDS_AT_END are collected,
            // after the type filter for "ro-edf-change" is applied.
            query.setRangeRelation(BoundaryRelation.ENDS_AT_END);
            query.addFilter(new ChangeConfig.TypeFilter(config, "ro-edf-change", false));
            ArrayList<NodeRange> changes = (ArrayList<NodeRange>) list.getChangeCollector().collectRangeFrom(getRange(node, pseudoClasses), false, query);
            if (changes != null) {
                // Changes are checked in collection order, and the first insertion or deletion
                // whose display mode hides it returns at once. Other types, or a null type, are
                // skipped and leave the result null.
                for (int i = 0, size = changes.size(); i < size; i++) {
                    String changeType = config.getType(changes.get(i));
                    if (changeType != null) {
                        if (changeType.equals("ro-edf-insertion")) {
                            // Check if insertions are hidden
                            if (isInsertionBlockShown()) {
                                return createHiddenStyle();
                            }
                        } else if (changeType.equals("ro-edf-deletion")) {
                            // Check if deletions are hidden
                            if (isDeletionBlockShown()) {
                                return createHiddenStyle();
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    private boolean isInsertionBlockShown() {
        // Only display modes 3 and 4 return true. Every other mode leaves the node without the
        // hidden style.
        switch (this.owner.getChangeRange().getInsertionDisplayMode()) {
        case 3:
        case 4:
            return true;
        }
        return false;
    }


    private boolean isDeletionBlockShown() {
        switch (this.owner.getChangeRange().getDeletionDisplayMode()) {
        case 3:
        case 4:
            return true;
        }
        return false;
    }



    /**
     * A new declaration is built on every call, holding the single ro-display property with the
     * keyword none.
     */
    private CSSStyleDeclarationImpl createHiddenStyle() {
        CSSStyleDeclarationImpl result = new CSSStyleDeclarationImpl();
        result.addProperty(new Property(CssProperty.RO_DISPLAY.toString(), CssProperty.RO_DISPLAY, CssValueFactory.INSTANCE.createIdent(CssKeyword.NONE), false));
        return result;
    }



    /**
     * {@inheritDoc}
     */
    @Override
    public String resolve(Node node, String attributeName) {
        String result = null;

        CoreChangeList list = this.owner.getChangeList();
        ChangeConfig config = this.owner.getChangeConfig();
        // A null attribute name returns null, as do names other than the four change types.
        if (list != null && config != null && node != null && attributeName != null) {
            // Only tracked nodes resolve change attributes
            if (config.isStartOrEndNode(node)) {
                if (attributeName.equals("ro-edf-insertion")
                    || attributeName.equals("ro-edf-deletion")
                    || attributeName.equals("ro-edf-inline-formatting")
                    || attributeName.equals("ro-edf-block-formatting")) {
                    // For example, "ro-edf-deletion" on a start node builds a PRECEDING query
                    // filtered to that type, then selects one matching change over the range of
                    // the whole node, because no pseudo is passed.
                    NodeRange change = findChange(node, list, createQuery(config, attributeName));
                    result = getChangeText(change);
                }
            }
        }
        return result;
    }

    private ChangeFilter createQuery(ChangeConfig config, String attributeName) {
        ChangeFilter query = new ChangeFilter();
        query.setRangeRelation(BoundaryRelation.PRECEDING);
        query.addFilter(new ChangeConfig.TypeFilter(config, attributeName, true));
        return query;
    }

    private NodeRange findChange(Node node, CoreChangeList list, ChangeFilter query) {
        return (NodeRange)list.getChangeCollector().selectRange(getRange(node, null), false, query);
    }

    private String getChangeText(NodeRange change) {
        if (change != null) {
            ChangeDescriber formatter = this.owner.getFormatter().getMarker();
            // Returns null when there is no change or when the formatter has no marker, so the
            // attribute stays unresolved.
            return formatter != null ? formatter.describe(change) : null;
        }
        return null;
    }

    private Range getRange(Node node, PseudoClassCombination pseudoClasses) {
        if (pseudoClasses != null) {
            // Pseudo-class combinations are compared by reference against the shared pseudo
            // constants. "Before" pseudos map to the start of the node, "after", footnote-call and
            // list-item marker pseudos to its end, and anything else, including null, to the whole node.
            if (pseudoClasses == GeneratedContent.BEFORE ||
                pseudoClasses == GeneratedContent.RO_BEFORE_PSEUDO) {
                return ReadOnlyRange.ofNodeStart(node);
            } else if (pseudoClasses == GeneratedContent.AFTER ||
                       pseudoClasses == GeneratedContent.FOOTNOTE_CALL || pseudoClasses == GeneratedContent.MARKER ||
                       pseudoClasses == GeneratedContent.RO_AFTER_PSEUDO) {
                return ReadOnlyRange.ofNodeEnd(node);
            }
        }
        return ReadOnlyRange.ofNode(node);
    }

}
