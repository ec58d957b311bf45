package com.dallator.xml.core.view.changes;

import com.dallator.util.dom.NodeUtils;
import com.dallator.util.dom.NodeRange;
import com.dallator.util.swing.ListElementChangeEvent;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.core.view.layout.LayoutListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.w3c.dom.Node;

/**
 * Binds a change list to a EditDisplayFormatter layout context.
 */
final class ChangeListBinding {
    /** Switch that is not read in this class */
    private static final boolean TRACK_ENABLED = true;

    /** The layouter rendering the data */
    private final EditDisplayFormatter formatter;

    /** The range controlling the style of the modifications */
    final CoreChangeListStyleRange changeRange;

    /** The list of all changes (including the deletions) */
    CoreChangeList changeList;

    /** Change list tracking for invalidation */
    private final SectionChangeMonitor monitor;

    /** Currently active style object managing and resolving the style map */
    CSSStyledDocument renderer;

    /** Style resolve strategy for a specific change range */
    ChangeDisplayResolver binding;

    /** Listener registered on the current change list */
    private ListDataHandler listDataListener;

    /**
     * Constructs a binding for the given change range.
     * 
     * @param formatter
     *            the formatter whose layouts render the changes
     * @param changeRange
     *            the range to bind the style for
     */
    public ChangeListBinding(EditDisplayFormatter formatter, CoreChangeListStyleRange changeRange) {
        this.monitor = new SectionChangeMonitor();
        this.formatter = formatter;
        // The renderer is only bound while a layout runs, through this listener.
        formatter.getContext().addLayoutListener(new DocumentBindingListener());
        this.changeRange = changeRange;
        // A change list swap on the range rebinds this binding and its monitor.
        changeRange.addPropertyChangeListener("changeList", new ChangeListSourceListener());
        DisplayModeListener modeListener = new DisplayModeListener();
        // Both display modes share one listener, as either change affects the visibility of all
        // sections.
        changeRange.addPropertyChangeListener("insertionDisplayMode", modeListener);
        changeRange.addPropertyChangeListener("deletionDisplayMode", modeListener);
        // DOM changes inside the monitored sections reach the renderer through this handler.
        monitor.addListener(new ChangeRangeHandler());
    }

    /**
     * Returns the formatter of this binding.
     * 
     * @return the formatter.
     */
    EditDisplayFormatter getFormatter() {
        return formatter;
    }

    /**
     * Returns the change range associated with this binding.
     * 
     * @return the range.
     */
    CoreChangeListStyleRange getChangeRange() {
        return changeRange;
    }

    /**
     * Sets the change list to monitor
     */
    void setChangeList(CoreChangeList newChangeList) {
        if (newChangeList != changeList) {
            if (changeList != null) {
                // Detach from the old list before replacing it, so its events no longer invalidate
                // this renderer.
                changeList.removeListDataListener(listDataListener);
                listDataListener = null;
            }
            changeList = newChangeList;
            if (changeList != null) {
                listDataListener = new ListDataHandler();
                changeList.addListDataListener(listDataListener);
            }
            // The monitor follows the same list, so its DOM tracking always matches the current
            // changes.
            monitor.setSectionList(changeList);
        }
    }

    /**
     * Returns the change list the range is bound to.
     * 
     * @return the change list.
     */
    CoreChangeList getChangeList() {
        return changeList;
    }

    /**
     * Adds the contained nodes of the given section to the given set, if the section is visible.
     * 
     * @param section
     *            the section to collect nodes from
     * @param nodes
     *            the set to collect into. Will be created if <code>null</code>
     */
    Set<Node> collectNodes(NodeRange section, Set<Node> nodes) {
        if (!isVisible(section)) {
            // Invisible sections leave the set untouched, so it may still be null on return.
            return nodes;
        } else {
            Node startNode = section.getStart();
            Node endNode = section.getEnd();
            Node startParent = startNode.getParentNode();
            Node endParent = endNode.getParentNode();
            if (nodes == null) {
                // Insertion ordered and free of duplicates, so shared nodes of several sections
                // are invalidated once.
                nodes = new LinkedHashSet<>();
            }
            nodes.add(startNode);
            if (startParent == endParent) {
                for(Node inbetween = startNode.getNextSibling() ;
                     (inbetween != endNode) && (inbetween != null) ; inbetween = inbetween.getNextSibling()) { 
                    nodes.add(inbetween);
                }
            } else {
                Node ancestor = NodeUtils.getCommonAncestor(startNode, endNode);
                // Without a common ancestor only the two boundary nodes are added.
                if (ancestor != null) {
                    // With different parents the children of the common ancestor are added, from
                    // the branch holding the start through the branch holding the end.
                    Node commonStart = NodeUtils.getChildOfAncestor(startNode, ancestor, true);
                    Node commonEnd = NodeUtils.getChildOfAncestor(endNode, ancestor, true);
                    Node inbetweenNode = commonStart;
                    for(;inbetweenNode != null; inbetweenNode = inbetweenNode.getNextSibling()) {
                        nodes.add(inbetweenNode);
                        if (inbetweenNode == commonEnd) {
                            break;
                        }
                    }
                }
            }
            nodes.add(endNode);
            return nodes;
        }
    }

    /**
     * Adds all preceding or all following siblings of the given node to the given set.
     * 
     * @param node
     *            the node to traverse from
     * @param preceding
     *            <code>true</code> to process nodes in 'preceding sibling' order, <code>false</code> for 'following sibling' order
     * @param siblings
     *            the set to add the siblings to.
     */
    private void collectSiblings(Node node, boolean preceding, Set<Node> siblings) {
        if (preceding) {
            for(Node inspect = node.getPreviousSibling(); inspect != null; inspect = inspect.getPreviousSibling()) {
                siblings.add(inspect);
            }
        } else {
            for(Node inspect = node.getNextSibling(); inspect != null; inspect = inspect.getNextSibling()) {
                siblings.add(inspect);
            }
        }
    }

    /**
     * Returns if the given section is visible with regard to the change settings.
     * 
     * @param section
     *            the section to check for visibility
     * @return <code>true</code> if the section is visible with regard to the associated display mode settings
     */
    private boolean isVisible(NodeRange section) {
        ChangeConfig config = getChangeConfig();
        if (config != null) {
            // Only insertion and deletion sections can be visible; untyped and other sections, and
            // a missing configuration, give false.
            String type = config.getType(section);
            if (type != null) {
                if (type.equals(EditDisplayFormatter.INSERTION_TYPE)) {
                    return isInsertionVisible();
                } else if (type.equals(EditDisplayFormatter.DELETION_TYPE)) {
                    return isDeletionVisible();
                }
            }
        }
        return false;
    }

    /**
     * Checks if insertions are displayed according to the related change range's display mode.
     * 
     * @return <code>true</code> if insertions are visible
     */
    private boolean isInsertionVisible() {
        // Display modes 3 and 4 show the changes; any other mode hides them.
        switch (changeRange.getInsertionDisplayMode()) {
        case 3:
        case 4:
            return true;
        default:
            return false;
        }
    }

    /**
     * Checks if deletions are displayed according to the related change range's display mode.
     * 
     * @return <code>true</code> if deletions are visible
     */
    private boolean isDeletionVisible() {
        switch (changeRange.getDeletionDisplayMode()) {
        case 3:
        case 4:
            return true;
        default:
            return false;
        }
    }

    /**
     * Invalidates the styles of all nodes in the given set, in order to create the resulting markup.
     * 
     * @param nodes
     *            the source node set to render
     * @param renderer
     *            the style resolver to render within
     */
    void renderNodes(Set<Node> nodes, CSSStyledDocument renderer) {
        if ((nodes != null) && !nodes.isEmpty()) {
            renderer.invalidateNodeSet(nodes);
        }
    }

    /**
     * Sets the renderer to create resulting markups.
     * 
     * @param newRenderer
     *            the style resolver to render within
     */
    void setRenderer(CSSStyledDocument newRenderer) {
        if (newRenderer != renderer) {
            // The style listener stays tied to the renderer it was added to, so it is removed
            // before switching.
            if (renderer != null) {
                renderer.removeStyleListener(binding);
                renderer = null;
                binding = null;
            }
            renderer = newRenderer;
            if (renderer != null) {
                binding = new ChangeDisplayResolver(this);
                renderer.addStyleListener(binding);
            }
        }
    }

    /**
     * Returns the associated display configuration.
     * 
     * @return The associated display configuration, or <code>null</code> if no list is bound.
     */
    ChangeConfig getChangeConfig() {
        if (changeList != null) {
            return changeList.getChangeConfig();
        }
        return null;
    }

    /* Listener for binding/unbinding a list to the change range */
    final class ChangeListSourceListener implements PropertyChangeListener {

        /**
         * @see PropertyChangeListener#propertyChange
         */
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            setChangeList(changeRange.getChangeList());
        }
    }

    /* Binds the formatter's layout context as renderer when a layout begins and unbinds it when the layout ends */
    final class DocumentBindingListener implements LayoutListener {

        /**
         * @see LayoutListener#beginLayout
         */
        @Override
        public void beginLayout() {
            // Set at layout begin and cleared at layout end, so list and DOM changes outside a
            // layout invalidate nothing.
            setRenderer(formatter.getLayoutContext());
        }

        /**
         * @see LayoutListener#endLayout
         */
        @Override
        public void endLayout() {
            setRenderer((CSSStyledDocument) null);
        }
    }

    /* Change display settings listener, invalidates the renderer to reformat all change sections on conditions change */
    final class DisplayModeListener implements PropertyChangeListener {

        /**
         * @see PropertyChangeListener#propertyChange
         */
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            if (renderer != null) {
                // Every section may change visibility with a display mode, so all styles are
                // invalidated.
                renderer.invalidateAll();
            }
        }
    }

    /* Change set handler, invalidates the renderer to reformat all affected nodes on change set modifications */
    final class ListDataHandler implements ListDataListener {
        /**
         * @see ListDataListener#intervalAdded
         */
        @Override
        public void intervalAdded(ListDataEvent event) {
            if (renderer != null) {
                // Index range is inclusive; for an added interval 2 to 4 the sections at 2, 3 and
                // 4 are read from the current list.
                renderNodes(collectIndexNodes(event.getIndex0(), event.getIndex1(), null), renderer);
            }
        }

        /**
         * @see ListDataListener#intervalRemoved
         */
        @Override
        public void intervalRemoved(ListDataEvent event) {
            if (renderer != null) {
                // Removed sections are no longer in the list, so they are taken from the event.
                renderNodes(collectListNodes((ListElementChangeEvent) event, event.getIndex0(), event.getIndex1(), null), renderer);
            }
        }

        /**
         * @see ListDataListener#contentsChanged
         */
        @Override
        public void contentsChanged(ListDataEvent event) {
            if (renderer != null) {
                // Both the previous sections carried by the event and the current ones at those
                // indices are invalidated.
                renderNodes(collectIndexNodes(event.getIndex0(), event.getIndex1(),
                        collectListNodes((ListElementChangeEvent) event, event.getIndex0(), event.getIndex1(), null)), renderer);
            }
        }

        /**
         * Collects the nodes of the sections from the current list.
         * 
         * @param startIndex
         *            the index in the change list to start collecting from
         * @param endIndex
         *            the index in the change list to end collecting at
         * @param nodes
         *            the set to add the nodes to. Created if <code>null</code>.
         */
        private Set<Node> collectIndexNodes(int startIndex, int endIndex, Set<Node> nodes) {
            // Both indices are inclusive, and nothing happens when startIndex exceeds endIndex.
            for(; startIndex <= endIndex;) {
                nodes = collectNodes(changeList.getSection(startIndex), nodes);
                startIndex++;
            }
            return nodes;
        }

        /**
         * Collects the nodes of the sections carried by the given event.
         * 
         * @param source
         *            the list data event
         * @param startIndex
         *            the index in the change list to start collecting from
         * @param endIndex
         *            the index in the change list to end collecting at
         * @param nodes
         *            the set to add the nodes to. Created if <code>null</code>.
         */
        private Set<Node> collectListNodes(ListElementChangeEvent source, int startIndex, int endIndex, Set<Node> nodes) {
            for(; startIndex <= endIndex;) {
                nodes = collectNodes((NodeRange) source.getValueAt(startIndex), nodes);
                startIndex++;
            }
            return nodes;
        }
    }

    /**
     * Change set handler, invalidates the renderer to reformat all affected nodes on change set modifications.
     */
    final class ChangeRangeHandler implements ChangeVisitor {
        /**
         * @see ChangeVisitor#visit
         */
        @Override
        public void visit(SectionSelection affectedSections) {
            int count = affectedSections.size();
            // Only the boundary nodes of affected sections are invalidated here, without a
            // visibility check.
            if ((count > 0) && (renderer != null)) {
                Set<Node> nodes = new LinkedHashSet<>();
                for(int i = 0;i < count;i++) {
                    NodeRange section = affectedSections.get(i);
                    nodes.add(section.getStart());
                    nodes.add(section.getEnd());
                }
                renderNodes(nodes, renderer);
            }
        }
    }
}
