package com.dallator.xml.core.view.changes;

import com.dallator.util.dom.NodeRange;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.view.layout.BoxContextHolder;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.util.Collection;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Full DOM formatting implementation for CoreChangeList visualisation.
 */
public final class EditDisplayFormatter extends BoxContextHolder {

    /** Type name of markups for insertions */
    public static final String INSERTION_TYPE = "ro-edf-insertion";

    /** Type name of markups for deletions */
    public static final String DELETION_TYPE = "ro-edf-deletion";

    /** Type name of markups for inline formatting changes */
    public static final String INLINE_FORMAT_TYPE = "ro-edf-inline-formatting";

    /** Type name of markups for block formatting changes */
    public static final String BLOCK_FORMAT_TYPE = "ro-edf-block-formatting";

    /** Type name of markups for changes */
    public static final String CHANGE_TYPE = "ro-edf-change";

    /** Change range */
    private CoreChangeListStyleRange changeRange;

    /** Markup helper, never <code>null</code> */
    private ChangeDescriber marker;

    /**
     * Constructs a formatter.
     * 
     * @param context
     *            the view root.
     */
    public EditDisplayFormatter(ViewRoot context) {
        super(context);
        // A null marker installs a default ChangeDescriber, so the marker is set right away and
        // never null.
        setMarker((ChangeDescriber) null);
    }

    /**
     * Sets the given document on the change list of the change range, if there is one.
     */
    public void setDocument(Document srcDocument) {
        CoreChangeList changeList = (changeRange != null) ? changeRange.getChangeList() : null;
        if (changeList != null) {
            changeList.setDocument(srcDocument);
        }
    }

    /**
     * Clear change list document
     */
    public void clearDocument() {
        CoreChangeList changeList = (changeRange != null) ? changeRange.getChangeList() : null;
        if (changeList != null) {
            changeList.setDocument(null);
        }
    }

    /**
     * Sets the source change range to apply the display for.
     * 
     * @param changeRange
     *            the change range to set
     */
    public void setChangeRange(CoreChangeListStyleRange changeRange) {
        this.changeRange = changeRange;
    }

    /**
     * Returns the source change range to apply the display for.
     * 
     * @return the change range
     */
    public CoreChangeListStyleRange getChangeRange() {
        return changeRange;
    }

    /**
     * Refresh style table of change range
     */
    public void refreshChangeRange() {
        if (changeRange != null) {
            changeRange.updateColorTable();
        }
    }

    public void setMarker(ChangeDescriber marker) {
        // Null falls back to a new default describer bound to this formatter.
        this.marker = marker != null ? marker : new ChangeDescriber(this);
    }

    public ChangeDescriber getMarker() {
        return marker;
    }

    public void apply(ViewRoot context) {
        // Processes the whole view tree starting at the root.
        applyRecursive(context);
    }

    private void applyRecursive(LayoutBox root) {
        // Already laid out elements are skipped together with their whole subtree.
        if (!root.isLayouted()) {
            for (LayoutBox child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
                // Children are processed before their parent, so inner inline elements are marked
                // first.
                applyRecursive(child);
            }
            // Only inline elements that are still attached are marked; the abort check runs once
            // per such element.
            if (root.isInline2() && !root.isDetached()) {
                getContext().checkAborted();
                if (markNode(root)) {
                    // A marked element loses its style info, so its styles are resolved again with
                    // the new mark.
                    root.invalidateStyleTree();
                    root.clearStyleInfo();
                }
            }
        }
    }

    /**
     * Marks the given node if it contains a boundary of a shown change section.
     * 
     * @param node
     *            the suspected node
     * 
     * @return <code>true</code> if the node was marked
     */
    private boolean markNode(LayoutBox node) {
        // excluded nodes: only check the children
        if (node.isReplacedElement() || containsExcluded(node)) {
            // Replaced elements and subtrees with blocks get no boundary mark; at most a generated
            // space inside them is detached.
            return markOneChild(node);
        } else {
            // get change list
            CoreChangeListStyleRange range = getChangeRange();
            // Without a change range, change list or configuration nothing can be marked.
            if (range == null) {
                return false;
            }
            CoreChangeList changeList = range.getChangeList();
            if (changeList == null) {
                return false;
            }
            // get config
            ChangeConfig config = changeList.getChangeConfig();
            if (config == null) {
                return false;
            }
            ChangeVisibilityFilter filter = new ChangeVisibilityFilter(isInsertionShown(range), isDeletionShown(range), config);
            Collection sections = changeList.getChangeCollector().collectNodeChildren(node.getElement(), false, filter);
            // A null result means no visible section lies within the element.
            if (sections == null) {
                return false;
            }
            // loop through change sections
            Iterator it = sections.iterator();
            while (it.hasNext()) {
                NodeRange section = (NodeRange) it.next();
                if (section == null) {
                    // Null entries in the collected sections are skipped.
                    continue;
                }
                // get boundaries
                Node outerNode = section.getStart();
                Node innerNode = section.getEnd();
                Node targetNode = null;
                // check boundaries
                if (NodeUtils.isDescendantOf(outerNode, node.getElement())) {
                    // The start boundary takes precedence; the end boundary is only considered
                    // when the start lies outside the element.
                    targetNode = outerNode;
                } else if (NodeUtils.isDescendantOf(innerNode, node.getElement())) {
                    targetNode = innerNode;
                }
                // mark the boundary
                if ((targetNode != null) && isMarkable(targetNode, outerNode, innerNode, node)) {
                    getBoxTreeBuilder().createChangeBlock(node, targetNode);
                    // Stops at the first marked section, so an element carries at most one block
                    // signature per pass.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks whether the node or a node of its visible subtree excludes the node from being marked.
     * 
     * @param node
     *            the node to check
     * @return <code>true</code> if the node or any node in its visible subtree is of the described type
     */
    private boolean containsExcluded(LayoutBox node) {
        // A block or replaced element excludes the subtree when it has no content, or when its
        // first child box is missing or not anonymous.
        if (node.isBlockOrReplaced()) {
            if (node.hasContent()) {
                LayoutBox child = node.findFirstChildBox();
                // A block whose first child box is anonymous does not exclude by itself; its
                // visible children are checked below.
                if ((child == null) || !child.isAnonymous()) {
                    return true;
                }
            } else {
                return true;
            }
        }
        // Otherwise the visible subtree is searched, so one excluding descendant at any depth
        // excludes the node.
        for (LayoutBox child = node.getFirstVisibleChild(); child != null; child = child.getNextVisibleSibling()) {
            if (containsExcluded(child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Detaches a generated non-breaking space from the visible subtree of the given node if the subtree also has other content.
     * 
     * @param node
     *            the LayoutBox to search
     * @return <code>true</code> if a generated space was detached
     */
    private boolean markOneChild(LayoutBox node) {
        boolean content = false;
        LayoutBox change = null;
        for (LayoutBox child = node.getFirstVisibleChild(); child != null; child = child.getNextVisibleSibling()) {
            // A child with children counts as content only if a generated space was detached
            // inside it.
            if (child.hasChildren()) {
                if (markOneChild(child)) {
                    content = true;
                    if (change != null) {
                        break;
                    }
                }
            } else if (child.isGeneratedNbsp()) {
                // A later generated space replaces an earlier one while no content has been seen
                // yet.
                change = child;
                if (content) {
                    break;
                }
            } else {
                content = true;
                if (change != null) {
                    break;
                }
            }
        }
        // Needs both a generated space and other content; for children [nbsp, text] or [text,
        // nbsp] the space is detached, for [nbsp] alone nothing changes.
        if (content && (change != null)) {
            change.detachChain();
            return true;
        }
        return false;
    }

    /**
     * Returns whether the given section boundary may be marked.
     * 
     * @param targetNode
     *            the section boundary to mark
     * @param outerNode
     *            the start boundary of the section
     * @param innerNode
     *            the end boundary of the section
     * @param context
     *            the element the boundary was found in
     * 
     * @return <code>true</code> if the boundary may store the context's block signature, <code>false</code> otherwise
     */
    private boolean isMarkable(Node targetNode, Node outerNode, Node innerNode, LayoutBox context) {
        // The target is either the start or the end node of the section, as chosen by the caller.
        boolean isTarget = outerNode.equals(targetNode);
        // A start boundary is markable when the end boundary also lies within the context element.
        if (isTarget && NodeUtils.isDescendantOf(isTarget ? innerNode : outerNode, context.getElement())) {
            return true;
        } else if (!isTarget && (innerNode.getNextSibling() == null) && (outerNode.getPreviousSibling() == null)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns whether insertions are shown by the insertion display mode of the given change range.
     * 
     * @param coreChangeList
     *            the related change range
     * @return true if insertions are shown, false otherwise.
     */
    private boolean isInsertionShown(CoreChangeListStyleRange coreChangeList) {
        // Only display modes 3 and 4 count as shown; every other mode does not.
        switch (coreChangeList.getInsertionDisplayMode()) {
        case 3:
        case 4:
            return true;
        }
        return false;
    }

    /**
     * Returns whether deletions are shown by the deletion display mode of the given change range.
     * 
     * @param coreChangeList
     *            the related change range
     * @return true if deletions are shown, false otherwise
     */
    private boolean isDeletionShown(CoreChangeListStyleRange coreChangeList) {
        switch (coreChangeList.getDeletionDisplayMode()) {
        case 3:
        case 4:
            return true;
        }
        return false;
    }

    public final ChangeConfig getChangeConfig() {
        if (changeRange != null) {
            CoreChangeList coreChangeList = changeRange.getChangeList();
            if (coreChangeList != null) {
                return coreChangeList.getChangeConfig();
            }
        }
        return null;
    }

    private final class ChangeVisibilityFilter extends ChangeFilter {

        private final boolean hideInsertions;

        private final boolean hideDeletions;

        private ChangeConfig config;

        /**
         * Constructs a visibility filter with the given conditions and registers itself as its filter.
         */
        public ChangeVisibilityFilter(boolean hideInsertions, boolean hideDeletions, ChangeConfig config) {
            super();
            this.hideInsertions = hideInsertions;
            this.hideDeletions = hideDeletions;
            this.config = config;
            // The filter registers its type test as one of its own change filters.
            addFilter(this::isVisible);
        }

        /**
         * Returns whether the given section is accepted according to its change type.
         * 
         * @param section
         *            the section to accept
         * @return true if the object should be included in a result set, false otherwise
         */
        private boolean isVisible(NodeRange section) {
            // Sections typed as insertion pass only when hideInsertions is false, deletions only
            // when hideDeletions is false.
            String type = config.getType(section);
            if (type != null) {
                if (type.equals(INSERTION_TYPE)) {
                    return !hideInsertions;
                } else if (type.equals(DELETION_TYPE)) {
                    return !hideDeletions;
                }
            }
            // Sections with no type or any other type always pass.
            return true;
        }
    }
}
