package com.dallator.edf.container;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.edf.BaseToolkit;
import com.dallator.edf.BlockLevelCollector;
import com.dallator.edf.BlockLevelConfig;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.ContextHandler;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.ElementEditabilityRequirement;
import com.dallator.edf.action.ElementListRequirement;
import com.dallator.edf.action.FormatIterationAction;
import com.dallator.edf.action.FormattingAction;
import com.dallator.edf.block.Block;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretEvent;
import com.dallator.edf.caret.CaretListener;
import com.dallator.edf.editop.ElementFormattingOperation;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.NodeFormatProvider;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.format.FormatList;
import com.dallator.edf.format.FormatProvider;
import com.dallator.edf.format.NameFormatDescriptor;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.css.properties.ReplacedElementProperty;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.xml.core.model.style.StyleResolver;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * A toolkit class wrapping core functions for container handling. A container
 * is that type of element that is used only to group the content together
 * without normally having any visual effects. In contrast to blocks, a container
 * can have other containers as children.
 */
public class ContainerToolkit extends BaseToolkit {
    public static final String CONTAINER_CONFIG_PROPERTY_NAME = "config";
    public static final String EDITORS_ENABLED_PROPERTY_NAME = "editorsEnabled";
    public static final boolean EDITORS_ENABLED_DEFAULT_VALUE = false;
    public static final String CURRENT_CONTAINERS_PROPERTY_NAME = "currentContainers";
    public static final String CURRENT_SPLIT_POSITIONS_PROPERTY_NAME = "currentSplitPositions";

    XMLEditorKit editorKit16;

    private ContainerConfig config;
    private BlockLevelCollector containerCollector;
    private NodeFormatProvider containerFormatProvider = new NodeFormatProvider();
    private String[] containerElements = StringToolkit.EMPTY_STRING_ARRAY;
    private String defaultContainerElement;
    private ContainerElementList containers = new ContainerElementList();
    private ContainerSplitPositionList splitPositions = new ContainerSplitPositionList();
    private FormatList containerFormats = new FormatList();
    private boolean editorsEnabled = EDITORS_ENABLED_DEFAULT_VALUE;

    public ContainerToolkit(XMLEditorKit editorKit16) {
        super(editorKit16);
        // With a null editor kit, the collector is never created and the lists get no editor kit.
        // Only the bare defaults of the fields remain.
        if (editorKit16 != null) {
            this.editorKit16 = editorKit16;
            this.containerCollector = new BlockLevelCollector(editorKit16);
            this.containerCollector.setElementConfig(BlockLevelConfig.CONTAINERS);
            this.containers.setEditorKit(editorKit16);
            this.splitPositions.setEditorKit(editorKit16);
            // The format list works on the same caret-driven container list that getContainers
            // returns, so format lookups follow the current selection.
            this.containerFormats.setElementList(containers);
            this.containerFormats.setFormatProvider(containerFormatProvider);
        }
    }

    public void setConfig(ContainerConfig container_config) {
        // The guard uses objectEquals, so setting an equal config, or null twice, neither reloads
        // the element names nor fires an event.
        if (!SystemToolkit.objectEquals(container_config, config)) {
            ContainerConfig oldConfig = config;
            config = container_config;

            try {
                if (config != null) {
                    containerElements = config.getContainerElements();
                    defaultContainerElement = config.getDefaultContainerElement();
                } else {
                    containerElements = null;
                    defaultContainerElement = null;
                }
                // A null from the config, or a null config, becomes an empty array. This keeps the
                // loop in hasContainerName free of a null check.
                if (containerElements == null) {
                    containerElements = StringToolkit.EMPTY_STRING_ARRAY;
                }
            } catch (Throwable e) {
                getLog().throwable(e);
            }

            // Listeners see the config change only after the element names and default element
            // have been updated.
            firePropertyChange(CONTAINER_CONFIG_PROPERTY_NAME, oldConfig, config);
        }
    }

    public ContainerConfig getConfig() {
        return config;
    }

    public FormatProvider getContainerFormatProvider() {
        return containerFormatProvider;
    }

    public String[] getContainerElements() {
        return containerElements;
    }

    public String getDefaultContainerElement() {
        return defaultContainerElement;
    }

    /**
     * Sets the flag for editor availability and fires a property change if
     * the flag changes.
     */
    public void setEditorsEnabled(boolean enabled) {
        if (enabled != editorsEnabled) {
            editorsEnabled = enabled;
            // After the assignment, !editorsEnabled is the previous value, so the event carries
            // the old and new flag in the right order.
            firePropertyChange(EDITORS_ENABLED_PROPERTY_NAME, !editorsEnabled, editorsEnabled);
        }
    }

    /** Gets the flag for editor availability. */
    public boolean getEditorsEnabled() {
        return editorsEnabled;
    }

    /** Adds a format to the container formats list. */
    public void addContainerFormat(Format format) {
        containerFormats.addFormat(format);
    }

    /** Removes a format from the container formats list. */
    public void removeContainerFormat(Format format) {
        containerFormats.removeFormat(format);
    }

    /** Gets the number of formats in the container formats list. */
    public int getContainerFormatCount() {
        return containerFormats.getFormatCount();
    }

    /** Gets a format of the container formats list by its index. */
    public Format getContainerFormat(int index) {
        return containerFormats.getFormat(index);
    }

    /**
     * Finds a format representation for the given container node through the
     * editor kit.
     */
    public Format getFormatForContainer(Node container, FormatDescriptor additional_descriptor) {
        return editorKit16.getFormatForNode(container, additional_descriptor);
    }

    /** Gets the format for a list of containers from the container format list. */
    public Format getFormatForContainerList(List containers, FormatDescriptor additional_descriptor) {
        return containerFormats.getFormat(containers, additional_descriptor);
    }

    /** Gets the format for an element list from the container format list. */
    public Format getFormatForContainerList(ElementList containers, FormatDescriptor additional_descriptor) {
        return containerFormats.getFormat(containers, additional_descriptor);
    }

    /** Gets the format for the default container element from the container config. */
    public Format getDefaultContainerFormat() {
        if (defaultContainerElement != null) {
            return new NameFormatDescriptor(defaultContainerElement).getFormat(defaultContainerElement);
        }
        return null;
    }

    /**
     * Determines whether the single node covered by the given range has a
     * container element name.
     */
    public boolean hasContainerName(Range range) {
        return hasContainerName(RangeToolkit.getSingleNodeFragmentNode(range));
    }

    /**
     * Determines whether the local name of the given node is one of the
     * configured container element names (case-insensitive).
     */
    public boolean hasContainerName(Node node) {
        String name = DOMToolkit.getLocalName(node);
        if (name != null) {

            // Names are compared ignoring case. With no config, the array is empty and every node
            // fails this test.
            int k = containerElements.length;
            for (int i = 0; i < k; i++) {
                if (name.equalsIgnoreCase(containerElements[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Determines whether the given node is a container element. In contrast to
     * {@link #hasContainerName(Node)}, a requested node is not only tested for
     * its name, but also for its CSS styles. If the CSS properties <i>float </i>
     * or <i>position </i> cause the node to have no position in the normal flow
     * and if its name is not listed for tables or lists, the node is treated as
     * a container. Nodes with an associated class name for a replaced element
     * are not treated as containers by the style check.
     */
    public boolean isContainer(Node node) {
        // A configured name is enough. The style check below only runs for nodes whose name is not
        // configured.
        if (hasContainerName(node)) {
            return true;
        }

        StyleResolver styledDocument = editorKit16.getStyledDocument();
        if (styledDocument != null) {
            ComputedCSSStyleDeclaration style = styledDocument.getComputedStyle(node);
            // A node counts by style only if it is taken out of the normal flow, is not named as a
            // table or list, and carries no replaced-element class. Without a styled document,
            // only the name test applies.
            if ((isFloating(style) || isPositioned(style))
                    && !editorKit16.getTableToolkit().hasTableName(node)
                    && !editorKit16.getListToolkit().hasListName(node)
                    && ReplacedElementProperty.getClassString(style) == null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Determines whether an element has a float associated and thus is not
     * part of the (paragraph) flow.
     * 
     * @param style The computed style to check the CSS properties from.
     */
    private boolean isFloating(CSSStyleDeclarationImpl style) {
        // Only the two listed numeric keyword codes count as floating. Any other float value,
        // including none, returns false.
        short f = style.getPropertyDeclarationSimple("float").getNumericalStringValue();
        return (f == 166 || f == 164);
    }

    /**
     * Determines whether an element has a positional association and thus is
     * not part of the (paragraph) flow.
     * 
     * @param style The computed style to check the CSS properties from.
     */
    private boolean isPositioned(CSSStyleDeclarationImpl style) {
        // Only the two listed numeric keyword codes count as positioned. Any other position value
        // returns false.
        short f = style.getPropertyDeclarationSimple("position").getNumericalStringValue();
        return (f == 337 || f == 179);
    }

    /**
     * Determines whether the single node covered by the given range is a
     * container element.
     */
    public boolean isContainer(Range range) {
        return isContainer(RangeToolkit.getSingleNodeFragmentNode(range));
    }

    /**
     * Gets the container node associated with a given range. If the parent of
     * the given block or of the range's single node is a container, it is
     * returned. Otherwise, if the <i>includeAncestors </i> flag is set, the
     * ancestors of that parent are searched for the next container. If no
     * container can be found, <b>null </b> is returned.
     */
    public Node getContainerForElement(Range range, boolean includeAncestors) {
        if (range != null) {
            // A Block supplies its parent through getBlockParent instead of the DOM parent of a
            // single covered node.
            if (range instanceof Block) {
                Node parent = ((Block) range).getBlockParent();
                if (isContainer(parent)) {
                    return parent;
                }

                // The ancestor search starts above the parent, which has already been tested.
                if (includeAncestors) {
                    return findAncestorContainer(parent);
                }
            } else {
                // A range that does not cover exactly one node yields null here, and the method
                // then returns null.
                Node node = RangeToolkit.getSingleNodeFragmentNode(range);
                if (node != null) {
                    Node parent = node.getParentNode();
                    if (isContainer(parent)) {
                        return parent;
                    }

                    if (includeAncestors) {
                        return findAncestorContainer(parent);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Gets the first element of the given (container) range.
     * 
     * @return The container child at the start of the range.
     */
    public BoundaryContainer getFirstElement(Range container_range) {
        return editorKit16.getBlockLevelIterator().getFirstChild(container_range);
    }

    /**
     * Gets the first element of the given container.
     * 
     * @return The first child element of the given container node.
     */
    public BoundaryContainer getFirstElement(Node container_node) {
        return editorKit16.getBlockLevelIterator().getFirstChild(container_node);
    }

    /**
     * Gets the last element of the given container range.
     * 
     * @return The container child at the end of the range.
     */
    public BoundaryContainer getLastElement(Range container_range) {
        return editorKit16.getBlockLevelIterator().getLastChild(container_range);
    }

    /**
     * Gets the last element of the given container.
     * 
     * @return The last child element of the given container node.
     */
    public BoundaryContainer getLastElement(Node container_node) {
        return editorKit16.getBlockLevelIterator().getLastChild(container_node);
    }

    /**
     * Gets next container or block element of the given container range.
     * 
     * @return The next sibling element of the range.
     */
    public BoundaryContainer getNextElement(Range container_range) {
        return editorKit16.getBlockLevelIterator().getNextSibling(container_range);
    }

    /**
     * Gets previous container or block element of the given container range.
     * 
     * @return The previous sibling element of the range.
     */
    public BoundaryContainer getPreviousElement(Range container_range) {
        return editorKit16.getBlockLevelIterator().getPreviousSibling(container_range);
    }

    /** Gets the parent (hierarchical direct parent) container of the given node. */
    public Node getParentContainer(Node container) {
        // Returns null if the node itself is not a container, or if its direct DOM parent is not
        // one. A container nested inside a non-container wrapper therefore has no parent
        // container.
        if (isContainer(container)) {
            Node parent = container.getParentNode();
            if (isContainer(parent)) {
                return parent;
            }
        }
        return null;
    }

    /**
     * Scans the hierarchy of containers to get the uppermost parent, which may
     * be the container itself.
     */
    public Node getRootContainer(Node container) {
        // The walk stops at the first non-container DOM parent, so the root is the top of an
        // unbroken chain of directly nested containers.
        if (isContainer(container)) {
            Node parent = getParentContainer(container);
            while (parent != null) {
                container = parent;
                parent = getParentContainer(container);
            }

            return container;
        }
        return null;
    }

    /**
     * Determines the hierarchical distance between two containers, i.e. how
     * often the parent container hierarchy of the first node has to be
     * traversed to reach the second node. If one of the two nodes is not a
     * container (as per {@link #isContainer(Node)}) or the second node is not
     * reached, -1 is returned. If the two nodes are the same, zero is returned.
     */
    public int getContainerDistance(Node current_container, Node other) {
        // The walk follows direct container parents only. Example: for A > B > C, with all three
        // containers, the distance from C to A is 2 and from A to C is -1. If a non-container node
        // sits between B and C, the distance from C to A is -1.
        if ((isContainer(current_container)) && (isContainer(other))) {
            int rank = 0;

            // The rank counts the steps taken. Reaching a node with no container parent ends the
            // loop and gives -1.
            while (current_container != null) {
                if (current_container == other) {
                    return rank;
                }

                current_container = getParentContainer(current_container);
                rank++;
            }
        }

        return -1;
    }

    /**
     * Determines the hierarchical level of the given container. Since a
     * container can have other containers as parents, the whole hierarchy is
     * scanned. If the given node is not a container, <b>-1 </b> is returned.
     */
    public int getContainerLevel(Node container) {
        // Unlike getContainerDistance, the level counts every container ancestor, even across
        // non-container nodes. Example: container > div > container gives level 1 for the inner
        // one, while their distance is -1.
        if (isContainer(container)) {
            int level = 0;
            Node parent = container.getParentNode();

            // The walk runs up to the document node, so the level is 0 for a container with no
            // container ancestors.
            while (parent != null) {
                if (isContainer(parent)) {
                    level++;
                }
                parent = parent.getParentNode();
            }
            return level;
        }
        return -1;
    }

    /** Gets the element list of currently selected containers. */
    public final ElementList getContainers() {
        return containers;
    }

    /** Gets all currently selected containers. */
    public List getCurrentContainers() {
        return containers.getElements();
    }

    /**
     * Gets the number of currently selected containers. Returns the number of
     * containers as obtained from a call to {@link #getCurrentContainers()}.
     */
    public int getCurrentContainerCount() {
        return containers.getSize();
    }

    /** Gets a container by its index of the list of selected ones. */
    public Node getCurrentContainer(int index) {
        return (Node) containers.getElementAt(index);
    }

    /**
     * Gets the list of current split positions. The objects contained in the
     * list are boundary points.
     */
    public List getCurrentSplitPositions() {
        return splitPositions.getElements();
    }

    /** Gets the number of current split positions. */
    public int getCurrentSplitPositionCount() {
        return splitPositions.getSize();
    }

    /** Gets a split position indexed in the list of these positions. */
    public BoundaryPoint getCurrentSplitPosition(int index) {
        return (BoundaryPoint) splitPositions.getElementAt(index);
    }

    /** Creates a new container collector as a copy of the configured one. */
    public final BlockLevelCollector createContainerCollector() {
        // A clone lets callers change the collector's settings without touching the shared
        // collector used by collectContainer.
        return (BlockLevelCollector) containerCollector.clone();
    }

    /** Collects the containers of the given range into the target collection. */
    public void collectContainer(Range range, Collection target, boolean context_sensitive) {
        containerCollector.collect(range, target, context_sensitive);
    }

    /** Collects the containers of the given ranges into the target collection. */
    public void collectContainer(Range[] range_array, Collection target, boolean context_sensitive) {
        containerCollector.collect(range_array, target, context_sensitive);
    }

    /**
     * Searches the ancestors of the given node (excluding the node itself) for
     * the nearest container.
     */
    private Node findAncestorContainer(Node parent) {
        // The given node itself is skipped. Its parent already failed the isContainer test in
        // getContainerForElement.
        if (parent != null) {
            parent = parent.getParentNode();
            while (parent != null) {
                if (isContainer(parent)) {
                    return parent;
                }

                parent = parent.getParentNode();
            }
        }

        return null;
    }

    /** Fires the change on the property "currentContainers" and the new list. */
    void fireCurrentContainersChanged(List new_container_list) {
        // The old value is passed as null, so listeners receive only the new list.
        firePropertyChange(CURRENT_CONTAINERS_PROPERTY_NAME, null, new_container_list);
    }

    /**
     * Fires the change on the property "currentSplitPositions" and the new list.
     */
    void fireCurrentSplitPositionsChanged(List new_splitpos_list) {
        firePropertyChange(CURRENT_SPLIT_POSITIONS_PROPERTY_NAME, null, new_splitpos_list);
    }

    /**
     * The list is rebuilt from the caret. It holds the containers in the selection, or at the dot
     * if there is no selection. Each rebuild is reported through fireCurrentContainersChanged.
     */
    final class ContainerElementList extends AbstractCaretElementList {

        protected void collectForSelection(Caret caret, List target_list) {
            collectContainer(caret.getSelectionList(), target_list, false);
        }

        protected void collectForDot(Caret caret, List target_list) {
            collectContainer(caret.getDotElement(), target_list, false);
        }

        protected void listChanged(List new_list) {
            fireCurrentContainersChanged(new_list);
        }
    }

    final class ContainerSplitPositionList extends AbstractCaretElementList {

        /**
         * A selection yields up to two points: one before the fragment start and one after the
         * fragment end. Either can be missing if no sibling exists on that side.
         */
        protected void collectForSelection(Caret caret, List target_list) {
            // get split descriptor for fragment beginning
            BoundaryPoint point = createSplitPoint(editorKit16.getBlockLevelIterator().getElement(caret.getMinBoundaryPoint(),
                    false, false), true, false);
            if (point != null) {
                // Points taken from a selection are locked before they are stored. Points taken
                // from the dot are stored unlocked.
                point.lock(true);
                target_list.add(point);
            }

            // get split descriptor for fragment ending
            point = createSplitPoint(editorKit16.getBlockLevelIterator().getElement(caret.getMaxBoundaryPoint(), true, false),
                    false, true);
            if (point != null) {
                point.lock(true);
                target_list.add(point);
            }
        }

        protected void collectForDot(Caret caret, List target_list) {
            // With both flags set, the point before the dot element wins whenever it has a
            // previous sibling. The point after is only tried otherwise.
            BoundaryPoint point = createSplitPoint(caret.getDotElement(), true, true);
            if (point != null) {
                target_list.add(point);
            }
        }

        protected void listChanged(List new_list) {
            fireCurrentSplitPositionsChanged(new_list);
        }

        /**
         * Creates a split point before or after the range whose parent is a
         * container, if that range has a sibling on the requested side.
         */
        private BoundaryPoint createSplitPoint(Range range, boolean before, boolean after) {
            // The split happens at the level of the range whose parent is a container. This may be
            // an ancestor of the given range, not the range itself.
            range = findContainingRange(range);
            if (range != null) {
                // start point
                if (before) {
                    // A point is only produced if a sibling lies on that side. Splitting at the
                    // very start or end of a container would leave one part empty.
                    if (editorKit16.getBlockLevelIterator().getPreviousSibling(range) != null) {
                        return editorKit16.getBoundaryPoint(range, true, true);
                    }
                }

                // end point
                if (after) {
                    if (editorKit16.getBlockLevelIterator().getNextSibling(range) != null) {
                        return editorKit16.getBoundaryPoint(range, false, true);
                    }
                }
            }
            return null;
        }

        /**
         * Walks up from the given range until a range is found whose parent is
         * a container, stopping at the document root.
         */
        private Range findContainingRange(Range range) {
            // A range with no block-level parent returns null, so no split point is made for it.
            if (range != null) {
                BoundaryContainer parent = editorKit16.getBlockLevelIterator().getParent(range);
                if (parent != null) {
                    if (ContainerToolkit.this.isContainer(parent)) {
                        return range;
                    }

                    // hierarchy upwards from parent
                    BoundaryContainer higher_parent = editorKit16.getBlockLevelIterator().getParent(parent);
                    // The document root is never treated as a container's parent. The search gives
                    // up below it and returns null.
                    while (higher_parent != null && !editorKit16.isDocumentRoot(higher_parent)) {
                        if (ContainerToolkit.this.isContainer(higher_parent)) {
                            // The returned range is the child of the container found, which is the
                            // highest element passed on the way up, not the original range.
                            return parent;
                        }
                        parent = higher_parent;
                        higher_parent = editorKit16.getBlockLevelIterator().getParent(parent);
                    }
                }
            }
            return null;
        }
    }

    /**
     * Action object for containers. Subclasses may override the name of the
     * property change to check for action availability.
     * <p/>
     * The base action class is a {@link DefaultXMLAction}.
     */
    public static class ContainerAction extends DefaultXMLAction {
        /** The listener object observing the current container property changes. */
        private SelectedContainerListener containerListener;
        /**
         * The flag for keeping state of current container. This variable is set
         * by {@link #updateEnabledState()} and checked by
         * {@link #getEnabledState()}.
         */
        private boolean containersEnabled;

        /**
         * Constructor setting all parameters required in the super class.
         */
        public ContainerAction(String name, boolean enabled, XMLEditorKit editor_kit, String iconfile) {
            // The trailing number is passed unchanged to DefaultXMLAction. Its meaning is defined
            // there.
            super(name, enabled, editor_kit, iconfile, 39);
        }

        /**
         * Registers the container listener for the property returned by
         * {@link #getPropertyName()}.
         */
        public void init() {
            super.init();
            containerListener = new SelectedContainerListener();
            // The listener is registered under getPropertyName(), so a subclass that overrides it
            // listens to that property instead.
            getContainerToolkit().addPropertyChangeListener(getPropertyName(), containerListener);
            // The state is recomputed right away, so the action reflects the current containers
            // before any change event arrives.
            updateEnabledState();
        }

        /**
         * Deregisters the container listener.
         */
        public void release() {
            // Removal must use the same property name as init, so getPropertyName must not change
            // its result between the two calls.
            getContainerToolkit().removePropertyChangeListener(getPropertyName(), containerListener);
            containerListener = null;
            super.release();
            // The state is recomputed after release so the enabled flag no longer depends on a
            // listener that has been removed.
            updateEnabledState();
        }

        /**
         * Gets the property name for the change to listen on. Defaults to the
         * current containers property.
         */
        protected String getPropertyName() {
            return ContainerToolkit.CURRENT_CONTAINERS_PROPERTY_NAME;
        }

        /** Checks the enabled state of this action. */
        protected boolean getEnabledState() {
            // Both the container state and the base class requirements must hold for the action to
            // be enabled.
            return (containersEnabled && super.getEnabledState());
        }

        /** Determines the state, whether containers are selected. */
        protected boolean determineEnabledState() {
            // The base rule is that at least one container must be selected. Subclasses replace
            // this rule with their helper's check.
            return (getContainerToolkit().getCurrentContainerCount() > 0);
        }

        /** Updates the enabled state. */
        protected void updateEnabledState() {
            containersEnabled = determineEnabledState();
            setEnabled(getEnabledState());
        }

        /**
         * Class listening for changes in the observed container toolkit
         * property.
         */
        class SelectedContainerListener implements PropertyChangeListener {

            public void propertyChange(PropertyChangeEvent evt) {
                updateEnabledState();
            }
        }
    }

    /**
     * Action for inserting containers.
     * <p/>
     * The base action class for this action is the {@link ContainerAction}.
     */
    public static class InsertContainerAction extends ContainerAction {
        /** The helper for inserting a container. */
        private ContainerInsertion insertion;
        /** Listener to caret changes. */
        private CaretListener caretListener;
        /** Format to apply for the new container. */
        private Format format;

        /**
         * Constructor for an insert-container action.
         */
        public InsertContainerAction(String name, boolean enabled, XMLEditorKit editor_kit, String iconfile, Format format) {
            super(name, enabled, editor_kit, iconfile);
            this.format = format;
        }

        /**
         * Registers a caret listener as well as creating the content helper
         * object for actually inserting a new container element.
         */
        public void init() {
            super.init();
            // The helper is created after super.init. While super.init runs, determineEnabledState
            // sees a null helper and reports false, so the state is computed again at the end.
            insertion = new ContainerInsertion(getEditorKit());
            insertion.setFormat(format);
            insertion.setApplyInlineFormats(true);
            caretListener = new ContainerCaretListener();
            getCaret().addCaretListener(caretListener);
            updateEnabledState();
        }

        /**
         * Deregisters the caret listener as well as disposing the action
         * specific objects.
         */
        public void release() {
            getCaret().removeCaretListener(caretListener);
            caretListener = null;
            insertion.setEditorKit(null);
            insertion = null;
            super.release();
        }

        /**
         * Inserts a container around the current ancestor fragment if there is
         * a selection, or at the dot otherwise.
         */
        protected void actionPerformedImpl(ActionEvent evt) {
            XMLEditorKit editor_kit = getEditorKit();
            Caret caret = getCaret();

            if (editor_kit != null) {
                // initialize position and range
                insertion.setPosition(null);

                // get selection range as completely valid
                if (caret.hasSelection()) {
                    insertion.setRange(editor_kit.getCurrentAncestorFragment());
                    // The numbers passed to setCaretUpdate are handed to ContainerInsertion
                    // unchanged. Their meaning is defined there.
                    insertion.setCaretUpdate(7);
                    insertion.perform();
                } else if (caret.hasDot()) {
                    insertion.setPosition(caret.getDot());
                    insertion.setCaretUpdate(2);
                    insertion.perform();
                }
            }
        }

        /**
         * Prepares the insertion from the current selection or dot and
         * delegates the decision to it.
         */
        protected boolean determineEnabledState() {
            // Null while super.init runs and after release, which makes the action disabled at
            // those times.
            if (insertion != null) {
                XMLEditorKit editor_kit = getEditorKit();
                Caret caret = getCaret();

                if (editor_kit != null) {
                    // initialize position and range
                    insertion.setPosition(null);

                    // get selection range as completely valid
                    if (caret.hasSelection()) {
                        insertion.setRange(editor_kit.getCurrentAncestorFragment());
                    } else if (caret.hasDot()) {
                        insertion.setPosition(caret.getDot());
                    }
                    return insertion.canBePerformed();
                }
            }
            return false;
        }

        /**
         * Class listening for caret changes to update the enabled state.
         */
        class ContainerCaretListener implements CaretListener {

            public void caretUpdate(CaretEvent evt) {
                updateEnabledState();
            }
        }
    }

    /**
     * Action for deleting containers.
     * <p/>
     * The base action class for this action is the {@link ContainerAction}.
     */
    public static class DeleteContainerAction extends ContainerAction {
        /** The helper class executing the deletion of containers. */
        private ContainerMultiDeletion deletion;

        /**
         * Constructor for a delete-container action.
         */
        public DeleteContainerAction(String name, boolean enabled, XMLEditorKit editor_kit, String iconfile) {
            super(name, enabled, editor_kit, iconfile);
        }

        /** Creates and associates the deletion with the editor kit. */
        public void init() {
            super.init();
            // The helper is created after super.init. The enabled state computed during super.init
            // therefore sees a null helper and reports false.
            deletion = new ContainerMultiDeletion(getEditorKit());
        }

        /** Disassociates the deletion from the editor kit. */
        public void release() {
            deletion.setEditorKit(null);
            deletion = null;
            super.release();
        }

        /**
         * The action is performed by passing the currently selected containers
         * to the {@link ContainerMultiDeletion}.
         */
        protected void actionPerformedImpl(ActionEvent evt) {
            ContainerToolkit container_toolkit = getContainerToolkit();
            if (container_toolkit != null) {
                deletion.setList(container_toolkit.getCurrentContainers());
                deletion.perform();
            }
        }

        /** Truth is delegated to the enclosed container deletion. */
        protected boolean determineEnabledState() {
            // Null before init completes and after release. The action then reports disabled.
            if (deletion != null) {
                ContainerToolkit container_toolkit = getContainerToolkit();
                if (container_toolkit != null) {
                    deletion.setList(container_toolkit.getCurrentContainers());
                    return deletion.canBePerformed();
                }
            }
            return false;
        }
    }

    /**
     * Action for splitting containers.
     * <p/>
     * The base action class for this action is the {@link ContainerAction}.
     */
    public static class SplitContainerAction extends ContainerAction {
        /** The helper executing the container split. */
        private ContainerMultiSplit split;

        /**
         * Constructor for a split-container action.
         */
        public SplitContainerAction(String name, boolean enabled, XMLEditorKit editor_kit, String iconfile) {
            super(name, enabled, editor_kit, iconfile);
        }

        /**
         * Returns the name of the current split positions property.
         */
        protected String getPropertyName() {
            // Split actions follow the split positions instead of the selected containers, because
            // a dot can allow a split without any container being selected.
            return ContainerToolkit.CURRENT_SPLIT_POSITIONS_PROPERTY_NAME;
        }

        /** Creates the helper object for container split. */
        public void init() {
            super.init();
            split = new ContainerMultiSplit(getEditorKit());
        }

        /** Disposes the helper object for container split. */
        public void release() {
            split.setEditorKit(null);
            split = null;
            super.release();
        }

        /**
         * The container splitting is forwarded to the {@link ContainerMultiSplit},
         * which is passed the current split positions.
         */
        protected void actionPerformedImpl(ActionEvent evt) {
            ContainerToolkit container_toolkit = getContainerToolkit();
            if (container_toolkit != null) {
                split.setSplitPositions(container_toolkit.getCurrentSplitPositions());
                split.perform();
            }
        }

        /** Truth is delegated to the enclosed container split. */
        protected boolean determineEnabledState() {
            // Null before init completes and after release. The action then reports disabled.
            if (split != null) {
                ContainerToolkit container_toolkit = getContainerToolkit();
                if (container_toolkit != null) {
                    split.setSplitPositions(container_toolkit.getCurrentSplitPositions());
                    return split.canBePerformed();
                }
            }
            return false;
        }
    }

    /**
     * Action for merging containers.
     * <p/>
     * The base action class for this action is the {@link ContainerAction}.
     */
    public static class MergeContainerAction extends ContainerAction {
        /** The helper class executing the merge of a list of containers. */
        private ContainerMultiMerge merge;

        /**
         * Constructor for a merge-container action.
         */
        public MergeContainerAction(String name, boolean enabled, XMLEditorKit editor_kit, String iconfile) {
            super(name, enabled, editor_kit, iconfile);
        }

        /** Creates the helper object for container merges. */
        public void init() {
            super.init();
            merge = new ContainerMultiMerge(getEditorKit());
        }

        /** Disposes the helper object for container merges. */
        public void release() {
            merge.setEditorKit(null);
            merge = null;
            super.release();
        }

        /**
         * The container merging is forwarded to the {@link ContainerMultiMerge},
         * which is passed the currently selected containers.
         */
        protected void actionPerformedImpl(ActionEvent evt) {
            ContainerToolkit container_toolkit = getContainerToolkit();
            if (container_toolkit != null) {
                merge.setList(container_toolkit.getCurrentContainers());
                merge.perform();
            }
        }

        /** Truth is delegated to the enclosed container merge. */
        protected boolean determineEnabledState() {
            // Null before init completes and after release. The action then reports disabled.
            if (merge != null) {
                ContainerToolkit container_toolkit = getContainerToolkit();
                if (container_toolkit != null) {
                    merge.setList(container_toolkit.getCurrentContainers());
                    return merge.canBePerformed();
                }
            }
            return false;
        }
    }

    /**
     * Action for selecting all currently collected containers.
     * <p>
     * The base class for this action is the {@link DefaultXMLAction}. The
     * enabled state is handled by an {@link ElementListRequirement} object,
     * which receives the container {@link ElementList} of the toolkit object.
     */
    public static class SelectContainerAction extends DefaultXMLAction {
        /**
         * Requirement holding the container element list.
         */
        private ElementListRequirement elementListRequirement = new ElementListRequirement();

        /** Constructor for a select container action; it is always created enabled. */
        public SelectContainerAction(String name, boolean enabled, XMLEditorKit editor_kit, String iconfile) {
            // The enabled argument is ignored. Enablement comes only from the element list
            // requirement and the base class requirements.
            super(name, true, editor_kit, iconfile, 35);
            addEnabledStateRequirement(elementListRequirement);
        }

        /** Sets the current container list as element list to check. */
        public void init() {
            super.init();
            // The requirement reads the toolkit's live container list, so it follows caret changes
            // without a listener of its own.
            elementListRequirement.setElementList(getContainerToolkit().getContainers());
        }

        /** Disposes this container selection action. */
        public void release() {
            super.release();
            // The list is detached after super.release so the requirement keeps its list while the
            // base release runs.
            elementListRequirement.setElementList(null);
        }

        /** Selects all the containers of the enclosed element list. */
        protected void actionPerformedImpl(ActionEvent evt) {
            ContainerToolkit container_toolkit = getContainerToolkit();
            Caret caret = getCaret();
            if (container_toolkit != null && caret != null) {
                caret.selectNodes(container_toolkit.getContainers());
            }
        }
    }

    /**
     * Action for formatting selected containers.
     * <p/>
     * The base class for this action is the {@link FormattingAction}.
     */
    public static class ContainerFormattingAction extends FormattingAction {
        /** Required for requesting the editability of containers. */
        private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement();

        /**
         * Constructor for a formatting action. The action applies formats to
         * the currently selected containers of the editor kit's container
         * toolkit.
         */
        public ContainerFormattingAction(String name, boolean enabled, XMLEditorKit editor_kit, String iconfile, Format format,
                Format relativeFormat, boolean relativeFormatting) {
            // The element list given here is the same live container list the requirement receives
            // in init, so formatting and editability checks see the same elements.
            super(name, enabled, editor_kit, iconfile, format, relativeFormat, relativeFormatting, new ElementFormattingOperation(), editor_kit.getContainerToolkit().getContainers());
            editabilityRequirement.setEditorKit(editor_kit);
            addEnabledStateRequirement(editabilityRequirement);
        }

        public void init() {
            super.init();
            // The editability requirement only gets its list in init. Before init and after
            // release it holds no list.
            editabilityRequirement.setElementList(getContainerToolkit().getContainers());
        }

        public void release() {
            super.release();
            editabilityRequirement.setElementList(null);
        }
    }

    /**
     * Action for iterating the format of selected containers.
     * <p/>
     * The base class for this action is the {@link FormatIterationAction}.
     */
    public static class ContainerFormatIterationAction extends FormatIterationAction {
        /** Required for requesting the editability of containers. */
        private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement();

        /**
         * Constructor for a format iteration action. The action applies formats
         * to the currently selected containers of the editor kit's container
         * toolkit.
         */
        public ContainerFormatIterationAction(String name, boolean enabled, XMLEditorKit editor_kit, String iconfile,
                Format format, FormatIterator iterator) {
            // The element list given here is the same live container list the requirement receives
            // in init.
            super(name, enabled, editor_kit, iconfile, format, iterator, new ElementFormattingOperation(), editor_kit.getContainerToolkit().getContainers());
            editabilityRequirement.setEditorKit(editor_kit);
            addEnabledStateRequirement(editabilityRequirement);
        }

        public void init() {
            super.init();
            // The editability requirement only gets its list in init. Before init and after
            // release it holds no list.
            editabilityRequirement.setElementList(getContainerToolkit().getContainers());
        }

        public void release() {
            super.release();
            editabilityRequirement.setElementList(null);
        }
    }

    /**
     * Context handler that invokes the action for inserting a paragraph before
     * a container when the dot is at the first position of the container's
     * first block and no block precedes the container.
     */
    public static final class InsertParagraphBeforeContainerDotHandler extends ContextHandler {
        /** The editor kit to use. */
        private XMLEditorKit editorKit;

        /** Constructor initializing the editor kit to use. */
        public InsertParagraphBeforeContainerDotHandler(XMLEditorKit editorKit) {
            this.editorKit = editorKit;
        }

        /** Invokes the insert action if the dot is at the container start. */
        public boolean handle() {
            // Returning true tells the caller this handler consumed the event. Returning false
            // lets other handlers try.
            if (isDotAtContainerStart()) {
                editorKit.invokeAction("insert-paragraph-before-container");
                return true;
            }
            return false;
        }

        /**
         * Determines whether the text caret is at the first position of the
         * first block of a container that has no preceding block.
         */
        private boolean isDotAtContainerStart() {
            Caret caret = editorKit.getCaret();
            // Only a plain dot counts. An active selection always makes this false.
            if ((caret != null) && (caret.hasDotOnly())) {
                BoundaryPoint point = caret.getDot();
                Block parent = caret.getDotBlock();

                if ((point != null) && (parent != null)) {
                    BoundaryContainer container = editorKit.getBlockLevelIterator().getAncestor(parent,
                            BlockLevelConfig.NO_STRUCTURE_CHILDREN);
                    // All four conditions must hold: the nearest structural ancestor is a
                    // container, the dot block is its first child, the dot is at the block's first
                    // position, and the container is not preceded by a block. A preceding sibling
                    // that is a container, or no sibling at all, still passes.
                    return ((editorKit.isContainer(container)) && (parent.equals(editorKit.getBlockLevelIterator()
                            .getFirstChild(container))) && (parent.isFirstPosition(point)) && (!(editorKit
                            .getBlockLevelIterator().getPreviousSibling(container) instanceof Block)));
                }
            }
            return false;
        }
    }

    /**
     * Context handler that invokes the action for inserting a paragraph after
     * a container when the dot is in the container's last block and that block
     * is restricted against insertion or contains only space.
     */
    public static final class InsertParagraphAfterContainerDotHandler extends ContextHandler {
        /** The editor kit to use. */
        private XMLEditorKit editorKit;

        /** Constructor initializing the editor kit to use. */
        public InsertParagraphAfterContainerDotHandler(XMLEditorKit editorKit) {
            this.editorKit = editorKit;
        }

        /** Invokes the insert action if the dot is at the container end. */
        public boolean handle() {
            if (isDotAtContainerEnd()) {
                editorKit.invokeAction("insert-paragraph-after-container");
                return true;
            }
            return false;
        }

        /**
         * Determines whether the text caret is in the last block of a
         * container, that block being restricted or space only.
         */
        private boolean isDotAtContainerEnd() {
            Caret caret = editorKit.getCaret();
            if ((caret != null) && (caret.hasDotOnly())) {
                BoundaryPoint point = caret.getDot();
                Block parent = caret.getDotBlock();

                if ((point != null) && (parent != null)) {
                    BoundaryContainer container = editorKit.getBlockLevelIterator().getAncestor(parent,
                            BlockLevelConfig.NO_STRUCTURE_CHILDREN);
                    // The dot block must be the container's last child and must either forbid
                    // insertion or hold only whitespace. Unlike the before-handler, the position
                    // of the dot within the block does not matter.
                    return ((editorKit.isContainer(container)) && (parent.equals(editorKit.getBlockLevelIterator()
                            .getLastChild(container))) && (editorKit.isRestrictedElement(parent, false,
                            RestrictionSet.NO_INSERTION) || parent.isSpaceOnly()));
                }
            }
            return false;
        }
    }
}
