/*
 * Decides which DOM nodes count as containers, answers questions about how containers nest, and
 * tracks the containers and split positions at the current caret. A node is a container if its
 * element name matches a configured name, or if its computed float or position style qualifies and
 * it is not a table, list, replaced element or document root. Two inner caret-driven lists collect
 * containers and boundary points and republish each change as a property change event. The static
 * action classes add a listener for those events in beginUpdate, remove it in endUpdate, and
 * recompute their enabled state from helper objects. Two conditions check whether the caret is at
 * the edge of a container and, if so, invoke a named editor action to leave it.
 */
package com.dallator.edf.container;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.editor.BaseToolkit;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.action.BooleanCondition;
import com.dallator.edf.action.EditorAction;
import com.dallator.edf.action.ElementEditabilityRequirement;
import com.dallator.edf.action.ElementListRequirement;
import com.dallator.edf.action.FormatAction;
import com.dallator.edf.action.ListBackedAction;
import com.dallator.edf.block.BlockRange;
import com.dallator.editor.BlockRangeFinder;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretState;
import com.dallator.edf.caret.CaretStateListener;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.ElementFormattingOperation;
import com.dallator.edf.editop.ObjectFormatResolver;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.editor.EditOpRangeCollector;
import com.dallator.editor.EditOptions;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatFactory;
import com.dallator.edf.format.FormatManager;
import com.dallator.edf.format.FormatMapper;
import com.dallator.edf.format.FormatValue;
import com.dallator.edf.format.NodeNameMatcher;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.GeneralUtils;
import com.dallator.util.StringUtils;
import com.dallator.util.styles.properties.ReplacedElementProperty;
import com.dallator.xml.core.model.style.ComputedStyleView;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Toolkit for container elements: elements with a configured container name, or floated or positioned blocks that are
 * not tables, lists, replaced elements or document roots.
 */
public class ContainerToolkit extends BaseToolkit {

    // +-------------------------------------------------------------------
    // | STATIC MEMBERS
    // +------------------------------------------

    public static final String CONFIG_PROPERTY = "config";
    /**
     * Fired by setEditorsEnabled; the flag starts out false.
     */
    public static final String EDITORS_ENABLED_PROPERTY = "editorsEnabled";
    public static final boolean DEFAULT_EDITORS_ENABLED = false;

    /**
     * fireContainersChanged and fireSplitPositionsChanged fire these two names with a null old
     * value; ContainerStateAction and its subclasses listen on them.
     */
    public static final String CURRENT_CONTAINERS_PROPERTY = "currentContainers";
    public static final String CURRENT_SPLIT_POSITIONS_PROPERTY = "currentSplitPositions";

    // +-------------------------------------------------------------------
    // | DATA MEMBERS
    // +------------------------------------------

    XMLEditorKit editorKit;
    /**
     * The current configuration; setConfig replaces it only when the new value differs by
     * GeneralUtils.isEqual.
     */
    private ContainerInfo config;
    /**
     * Created only when a kit is supplied. collectContainer delegates to it, and
     * createContainerCollector hands out clones of it.
     */
    private EditOpRangeCollector containerCollector;
    /**
     * The one resolver instance that containerFormats uses and getContainerFormatProvider exposes.
     */
    private ObjectFormatResolver containerFormatProvider = new ObjectFormatResolver();

    /**
     * Configured container names, compared case-insensitively by hasContainerName; it starts
     * empty, so before configuration only style can make a node a container.
     */
    private String[] containerElements = StringUtils.EMPTY_STRINGS;
    /**
     * The single default name from the config; getDefaultContainerFormat returns null while this
     * is null.
     */
    private String defaultContainerElement;

    /**
     * Caret-driven list of the containers at the caret; it is also the selection that
     * containerFormats resolves formats against.
     */
    private ContainerElementList containerElementList = new ContainerElementList();
    /**
     * Caret-driven list of BoundaryPoint objects where the current container could be split.
     */
    private ContainerSplitPositionList splitPositionList = new ContainerSplitPositionList();

    /**
     * Registered container formats, resolved against containerElementList through
     * containerFormatProvider.
     */
    private FormatManager containerFormats = new FormatManager();

    private boolean editorsEnabled = DEFAULT_EDITORS_ENABLED;

    // +-------------------------------------------------------------------
    // | CONSTRUCTORS
    // +------------------------------------------

    public ContainerToolkit(XMLEditorKit editorKit) {
        // With a null kit none of the wiring below runs, so the collector stays null and the lists
        // and format manager stay unbound.
        super(editorKit);
        if (editorKit != null) {
            this.editorKit = editorKit;
            containerCollector = new EditOpRangeCollector(editorKit);
            // Restricts what the collector gathers to the TABLE_OPTIONS bounds.
            containerCollector.setBounds(EditOptions.TABLE_OPTIONS);
            containerElementList.setEditorKit(editorKit);
            splitPositionList.setEditorKit(editorKit);
            // Binds format resolution to the live caret container list, so format queries reflect
            // the current containers without extra calls.
            containerFormats.setSelection(containerElementList);
            containerFormats.setResolver(containerFormatProvider);
        }
    }

    // +-------------------------------------------------------------------
    // | ACCESSORS
    // +------------------------------------------

    public void setConfig(ContainerInfo config) {
        // No-op when the config is unchanged. A null config, or a null result from getNames,
        // leaves an empty name array so the loop in hasContainerName can run. Exceptions from the
        // config getters are logged, and the change event still fires with the new config.
        if (!GeneralUtils.isEqual(config, this.config)) {
            ContainerInfo oldConfig = this.config;
            this.config = config;
            try {
                if (this.config != null) {
                    // getNames supplies every matching name, and getName supplies the default that
                    // getDefaultContainerFormat builds from.
                    containerElements = this.config.getNames();
                    defaultContainerElement = this.config.getName();
                } else {
                    containerElements = null;
                    defaultContainerElement = null;
                }
                if (containerElements == null) {
                    containerElements = StringUtils.EMPTY_STRINGS;
                }
            } catch (Throwable t) {
                getLog().throwable(t);
            }

            firePropertyChange(CONFIG_PROPERTY, oldConfig, config);
        }
    }

    public ContainerInfo getConfig() {
        return config;
    }

    public FormatFactory getContainerFormatProvider() {
        return containerFormatProvider;
    }

    /**
     * Returns the array held by the toolkit itself.
     */
    public String[] getContainerElements() {
        return containerElements;
    }

    public String getDefaultContainerElement() {
        return defaultContainerElement;
    }

    public void setEditorsEnabled(boolean enabled) {
        if (enabled != editorsEnabled) {
            editorsEnabled = enabled;
            // The field is already updated here, so its negation is the old value; for example,
            // switching to true fires false then true.
            firePropertyChange(EDITORS_ENABLED_PROPERTY, !editorsEnabled, editorsEnabled);
        }
    }

    public boolean getEditorsEnabled() {
        return editorsEnabled;
    }

    // +-------------------------------------------------------------------
    // | CONTAINERS
    // +------------------------------------------

    public void addContainerFormat(FormatValue format) {
        containerFormats.addFormat(format);
    }

    public void removeContainerFormat(FormatValue format) {
        containerFormats.removeFormat(format);
    }

    public int getContainerFormatCount() {
        return containerFormats.getFormatCount();
    }

    public FormatValue getContainerFormat(int index) {
        return containerFormats.getFormat(index);
    }

    /**
     * Delegates to the editor kit for the single node, so the formats registered through
     * addContainerFormat are not consulted here.
     */
    public FormatValue getFormatForContainer(Node container, FormatBase defaultFormat) {
    	return editorKit.getFormatForNode(container, defaultFormat); 
    }
    
    /**
     * Resolves against the registered container formats for an explicit list; the overload below
     * does the same for a selection model.
     */
    public FormatValue getFormatForContainerList(List containers, FormatBase defaultFormat) {
        return containerFormats.resolveFromList(containers, defaultFormat);
    }

    public FormatValue getFormatForContainerList(SelectionListModel containers, FormatBase defaultFormat) {
        return containerFormats.resolveFromSelection(containers, defaultFormat);
    }

    public FormatValue getDefaultContainerFormat() {
        if (defaultContainerElement != null) {
            // Builds a name matcher for the default element and asks it for the format matching
            // that same name.
            return new NodeNameMatcher(defaultContainerElement).fromValue(defaultContainerElement);
        }
        return null;
    }

    public boolean hasContainerName(Range range) {
        return hasContainerName(DomDisplayUtils.getRangeNode(range));
    }

    /**
     * Gets a true result when the element name equals any configured name ignoring case; for
     * example, names {"div", "aside"} and element "DIV" give true. A node with no element name
     * gives false.
     */
    public boolean hasContainerName(Node node) {
        String elementName = DomUtil.getElementName(node);
        if (elementName != null) {
            for (int i = 0, length = containerElements.length; i < length; ++i) {
                if (elementName.equalsIgnoreCase(containerElements[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The configured name wins first, and only then is computed style checked. A floated or
     * positioned node is still rejected when it has a table or list name, has a replaced element
     * type, or has a document root name.
     */
    public boolean isContainer(Node node) {
        if (hasContainerName(node)) {
            return true;
        }
        // Without a styled document, only configured names make a node a container.
        ComputedStyleView styleSheet = editorKit.getStyledDocument();
        if (styleSheet != null) {
            ComputedCSSStyleDeclaration style = styleSheet.getNodeStyle(node);
            if (isFloatingStyle(style) || isPositionedStyle(style)) {
                return !(
                    // specific elements already handled
                    editorKit.getTableToolkit().hasTableName(node) || editorKit.getListToolkit().hasListName(node) ||
                    // images are replaced elements and should not be containers
                    ReplacedElementProperty.getReplacedElementType(style) != null ||
                    // document root elements are excluded
                    editorKit.hasDocumentRootName(node)
                );
            }
        }
        return false;
    }

    /**
     * Reads the numeric code of the float declaration and accepts either of two values;
     * isPositionedStyle applies the same kind of test to position.
     */
    private boolean isFloatingStyle(CSSStyleDeclarationImpl style) {
        short floatStyle = style.getPropertyDeclarationSimple("float").getNumericalStringValue();
        return (floatStyle == 162 || floatStyle == 160);
    }

    private boolean isPositionedStyle(CSSStyleDeclarationImpl style) {
        short positionStyle = style.getPropertyDeclarationSimple("position").getNumericalStringValue();
        return (positionStyle == 310 || positionStyle == 165);
    }

    public boolean isContainer(Range range) {
        return isContainer(DomDisplayUtils.getRangeNode(range));
    }

    /**
     * For a BlockRange the enclosing block itself is tested, and for any other range the parent of
     * the range node is tested. With checkAncestors false only that one node is checked. With it
     * true, findAncestorContainer searches further up, starting above the tested node so it is not
     * checked twice.
     */
    public Node getContainerForElement(Range range, boolean checkAncestors) {
        if (range != null) {
            Node container;
            if (range instanceof BlockRange) {
                container = ((BlockRange) range).getEnclosingBlock();
                if (isContainer(container)) {
                    return container;
                } else if (checkAncestors) {
                    return findAncestorContainer(container);
                }
            } else {
                container = DomDisplayUtils.getRangeNode(range);
                if (container != null) {
                    Node parent = container.getParentNode();
                    if (isContainer(parent)) {
                        return parent;
                    } else if (checkAncestors) {
                        return findAncestorContainer(parent);
                    }
                }
            }
        }
        return null;
    }

    /**
     * The first, last, next and previous lookups below all delegate to the kit's block-level
     * iterator and return whatever it finds.
     */
    public CaretRange getFirstElement(Range container) {
        return editorKit.getBlockLevelIterator().findFirstChildBlock(container);
    }

    public CaretRange getFirstElement(Node container) {
        return editorKit.getBlockLevelIterator().findFirstChildBlock(container);
    }

    public CaretRange getLastElement(Range container) {
        return editorKit.getBlockLevelIterator().findLastChildBlock(container);
    }

    public CaretRange getLastElement(Node container) {
        return editorKit.getBlockLevelIterator().findLastChildBlock(container);
    }

    public CaretRange getNextElement(Range element) {
        return editorKit.getBlockLevelIterator().findNextBlock(element);
    }

    public CaretRange getPreviousElement(Range element) {
        return editorKit.getBlockLevelIterator().findPreviousBlock(element);
    }

    // +-------------------------------------------------------------------
    // | QUERIES
    // +------------------------------------------

    public Node getParentContainer(Node container) {
        if (isContainer(container)) {
            Node parent = container.getParentNode();
            if (isContainer(parent)) {
                return parent;
            }
        }
        return null;
    }

    /**
     * Climbs through getParentContainer until a parent is not a container, so it stops at the
     * first non-container gap rather than at the outermost container in the tree. A non-container
     * argument gives null.
     */
    public Node getRootContainer(Node container) {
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
     * Counts steps along the direct-parent container chain. For C inside B inside A, all direct
     * children, distance(C, A) is 2 and distance(C, C) is 0. The result is -1 if either node is
     * not a container or A is not reached before a gap.
     */
    public int getContainerDistance(Node container, Node parent) {
        if (isContainer(container) && isContainer(parent)) {
            int distance = 0;
            Node currentParent = container;
            while (currentParent != null) {
                if (currentParent == parent) {
                    return distance;
                }
                currentParent = getParentContainer(currentParent);
                distance++;
            }
        }
        return -1;
    }

    /**
     * Counts every container ancestor, including ones separated by non-container elements. For C
     * inside a plain wrapper inside container A, the level is 1 while getParentContainer(C) is
     * null; a non-container argument gives -1.
     */
    public int getContainerLevel(Node container) {
        if (isContainer(container)) {
            int level = 0;
            Node node = container.getParentNode();
            while (node != null) {
                if (isContainer(node)) {
                    level++;
                }
                node = node.getParentNode();
            }
            return level;
        }
        return -1;
    }

    /**
     * Exposes the live caret container list; the accessors below read its current elements or
     * size, or cast an entry at an index.
     */
    public final SelectionListModel getContainers() {
        return containerElementList;
    }

    public List getCurrentContainers() {
        return containerElementList.getElements();
    }

    public int getCurrentContainerCount() {
        return containerElementList.getSize();
    }

    public Node getCurrentContainer(int index) {
        return (Node) containerElementList.getElementAt(index);
    }

    public List getCurrentSplitPositions() {
        return splitPositionList.getElements();
    }

    public int getCurrentSplitPositionCount() {
        return splitPositionList.getSize();
    }

    public BoundaryPoint getCurrentSplitPosition(int index) {
        return (BoundaryPoint) splitPositionList.getElementAt(index);
    }

    // +-------------------------------------------------------------------
    // | COLLECTION
    // +------------------------------------------

    public final EditOpRangeCollector createContainerCollector() {
        // Returns a clone so that callers can work with their own collector instance instead of
        // the shared one.
        return (EditOpRangeCollector) containerCollector.clone();
    }

    /**
     * includeIncompleteBoundaries is passed straight to the collector; the caret lists below pass
     * false.
     */
    public void collectContainer(Range range, Collection containers, boolean includeIncompleteBoundaries) {
        containerCollector.collect(range, containers, includeIncompleteBoundaries);
    }

    public void collectContainer(Range[] ranges, Collection containers, boolean includeIncompleteBoundaries) {
        containerCollector.collect(ranges, containers, includeIncompleteBoundaries);
    }

    // +-------------------------------------------------------------------
    // | INTERNAL RANGE QUERIES
    // +------------------------------------------

    private Node findAncestorContainer(Node node) {
        if (node != null) {
            Node parent = node.getParentNode();
            while (parent != null) {
                if (isContainer(parent)) {
                    return parent;
                } else {
                    parent = parent.getParentNode();
                }
            }
        }
        return null;
    }

    // +-------------------------------------------------------------------
    // | LIST NOTIFICATIONS
    // +------------------------------------------

    void fireContainersChanged(List containers) {
        // Fired with a null old value together with the whole current list; listeners re-read
        // state rather than diffing.
        firePropertyChange(CURRENT_CONTAINERS_PROPERTY, null, containers);
    }

    void fireSplitPositionsChanged(List splitPositions) {
        firePropertyChange(CURRENT_SPLIT_POSITIONS_PROPERTY, null, splitPositions);
    }

    // +-------------------------------------------------------------------
    // | INNER CLASSES
    // +------------------------------------------

    final class ContainerElementList extends AbstractCaretElementList {

        /**
         * With a selection, containers are collected from every selected range; with only a dot,
         * from the dot element. In both cases containers cut by the selection boundaries are
         * excluded.
         */
        @Override
        protected void collectForSelection(Caret caret, List elements) {
            collectContainer(caret.getSelectionList(), elements, false);
        }

        @Override
        protected void collectForDot(Caret caret, List elements) {
            collectContainer(caret.getDotElement(), elements, false);
        }

        @Override
        protected void listChanged(List elements) {
            // Propagates every list change as CURRENT_CONTAINERS_PROPERTY so that actions refresh
            // their enabled state.
            fireContainersChanged(elements);
        }

    }

    /**
     * Produces split points: up to two for a selection, one for a dot. Points found for a
     * selection are marked as selection boundaries.
     */
    final class ContainerSplitPositionList extends AbstractCaretElementList {

        @Override
        protected void collectForSelection(Caret caret, List elements) {
            // The block at the selection start is asked only for a point before its container
            // range, and the block at the selection end only for a point after it.
            BoundaryPoint boundaryPoint = findBoundaryPoint(ContainerToolkit.this.editorKit.getBlockLevelIterator().findBlockAtPosition(caret.getMinBoundaryPoint(), false, false), true, false);
            if (boundaryPoint != null) {
                boundaryPoint.setSelectionBoundary(true);
                elements.add(boundaryPoint);
            }
            boundaryPoint = findBoundaryPoint(ContainerToolkit.this.editorKit.getBlockLevelIterator().findBlockAtPosition(caret.getMaxBoundaryPoint(), true, false), false, true);
            if (boundaryPoint != null) {
                boundaryPoint.setSelectionBoundary(true);
                elements.add(boundaryPoint);
            }
        }

        @Override
        protected void collectForDot(Caret caret, List elements) {
            // For a dot, the point before is preferred, and the point after is used only when no
            // block precedes the container range.
            BoundaryPoint boundaryPoint = findBoundaryPoint(caret.getDotElement(), true, true);
            if (boundaryPoint != null) {
                elements.add(boundaryPoint);
            }
        }

        /**
         * Propagates every change as CURRENT_SPLIT_POSITIONS_PROPERTY, which SplitPositionAction
         * listens to.
         */
        @Override
        protected void listChanged(List elements) {
            fireSplitPositionsChanged(elements);
        }

        /**
         * Gives a point only when another block exists on the requested side of the container
         * range, so a split would leave blocks on both sides. The first matching side in argument
         * order wins.
         */
        private BoundaryPoint findBoundaryPoint(Range element, boolean checkBefore, boolean checkAfter) {
            Range container = findContainerRange(element);
            if (container != null) {
                if (checkBefore && ContainerToolkit.this.editorKit.getBlockLevelIterator().findPreviousBlock(container) != null) {
                    return ContainerToolkit.this.editorKit.getBoundaryPoint(container, true, true);
                } else if (checkAfter && ContainerToolkit.this.editorKit.getBlockLevelIterator().findNextBlock(container) != null) {
                    return ContainerToolkit.this.editorKit.getBoundaryPoint(container, false, true);
                }
            }
            return null;
        }

        /**
         * Climbs block ranges until reaching one whose enclosing block is a container, and returns
         * the child block directly below it. For text in paragraph P inside container D,
         * getBlockOf gives P, P is not a container, the next step gives D, D is a container, and P
         * is returned. If the first block is itself a container, the element is returned. The
         * climb stops at the document root and gives null there.
         */
        private Range findContainerRange(Range element) {
            if (element != null) {
                CaretRange range = ContainerToolkit.this.editorKit.getBlockLevelIterator().getBlockOf(element);
                if (range != null) {
                    if (isContainer(range)) {
                        return element;
                    }
                    CaretRange ancestor = ContainerToolkit.this.editorKit.getBlockLevelIterator().getBlockOf(range);
                    while (ancestor != null && !ContainerToolkit.this.editorKit.isDocumentRoot(ancestor)) {
                        if (isContainer(ancestor)) {
                            return range;
                        } else {
                            range = ancestor;
                            ancestor = ContainerToolkit.this.editorKit.getBlockLevelIterator().getBlockOf(ancestor);
                        }
                    }
                }
            }
            return null;
        }

    }

    /**
     * Base for actions enabled only while the toolkit reports relevant current elements. It
     * listens for the property named by getPropertyName and caches the result of hasContainers in
     * containersPresent.
     */
    public static class ContainerStateAction extends EditorAction {

        private ContainerPropertyListener containerListener;
        private boolean containersPresent;

        public ContainerStateAction(String name, boolean initiallyEnabled, XMLEditorKit editorKit, String caption) {
            super(name, initiallyEnabled, editorKit, caption, 39);
        }

        @Override
        public void beginUpdate() {
            super.beginUpdate();
            // A new listener is registered on each beginUpdate, and endUpdate removes that same
            // instance, so the two calls must pair.
            containerListener = new ContainerPropertyListener();
            getContainerToolkit().addPropertyChangeListener(getPropertyName(), containerListener);
            refreshEnabled();
        }

        @Override
        public void endUpdate() {
            getContainerToolkit().removePropertyChangeListener(getPropertyName(), containerListener);
            containerListener = null;
            super.endUpdate();
            // Recomputes the enabled state once the listener is gone and the base update has
            // ended.
            refreshEnabled();
        }

        /**
         * Subclasses override this to listen for a different toolkit property, as
         * SplitPositionAction does for split positions.
         */
        protected String getPropertyName() {
            return CURRENT_CONTAINERS_PROPERTY;
        }

        @Override
        protected boolean shouldBeEnabled() {
            // Both the cached container check and the base class conditions must hold.
            return containersPresent && super.shouldBeEnabled();
        }

        /**
         * The base rule is a non-empty current container list; subclasses replace it with checks
         * by their helpers.
         */
        protected boolean hasContainers() {
            return (getContainerToolkit().getCurrentContainerCount() > 0);
        }

        /**
         * The flag must be cached first, because shouldBeEnabled reads containersPresent rather
         * than calling hasContainers.
         */
        protected void refreshEnabled() {
            containersPresent = hasContainers();
            setEnabled(shouldBeEnabled());
        }

        class ContainerPropertyListener implements PropertyChangeListener {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                refreshEnabled();
            }
        }
    }

    /**
     * Inserts a container with a fixed format at the caret. Whether insertion is possible depends
     * on the caret, so this action also listens for caret state changes.
     */
    public static class ContainerFormatAction extends ContainerStateAction {

        private ContainerInsertion formatter;
        private CaretStateListener caretListener;
        private FormatValue format;

        public ContainerFormatAction(String name, boolean initiallyEnabled, XMLEditorKit editorKit, String caption, FormatValue format) {
            super(name, initiallyEnabled, editorKit, caption);
            this.format = format;
        }

        @Override
        public void beginUpdate() {
            // super.beginUpdate already refreshes while formatter is still null, which makes
            // hasContainers false at that point; the refresh below repeats it once the formatter
            // and caret listener exist.
            super.beginUpdate();
            this.formatter = new ContainerInsertion(getEditorKit());
            formatter.setFormat(format);
            formatter.setAutoUpdate(true);
            caretListener = new CaretChangeListener();
            getCaret().addCaretListener(caretListener);
            refreshEnabled();
        }

        @Override
        public void endUpdate() {
            getCaret().removeCaretListener(caretListener);
            caretListener = null;
            // Detaches the formatter from the kit before dropping the reference.
            formatter.setEditorKit((XMLEditorKit) null);
            formatter = null;
            super.endUpdate();
        }

        @Override
        protected void performAction(ActionEvent event) {
            XMLEditorKit editorKit = getEditorKit();
            Caret caret = getCaret();
            if (editorKit != null) {
                // Clears any earlier dot position so that a selection insert does not carry it
                // over. Selection and dot use different insertion modes.
                formatter.setPosition(null);
                if (caret.hasSelection()) {
                    formatter.setRange(editorKit.getCurrentAncestorFragment());
                    formatter.setInsertionMode(7);
                    formatter.execute();
                } else if (caret.hasDot()) {
                    formatter.setPosition(caret.getDot());
                    formatter.setInsertionMode(2);
                    formatter.execute();
                }
            }
        }

        /**
         * Sets up the formatter the same way performAction does but asks canInsert instead of
         * executing, so the enabled state matches what a click would do. The range or position it
         * sets stays on the formatter.
         */
        @Override
        protected boolean hasContainers() {
            if (formatter != null) {
                XMLEditorKit editorKit = getEditorKit();
                Caret caret = getCaret();
                if (editorKit != null) {
                    formatter.setPosition(null);
                    if (caret.hasSelection()) {
                        formatter.setRange(editorKit.getCurrentAncestorFragment());
                    } else if (caret.hasDot()) {
                        formatter.setPosition(caret.getDot());
                    }
                    return formatter.canInsert();
                }
            }
            return false;
        }

        class CaretChangeListener implements CaretStateListener {
            @Override
            public void onCaretStateChanged(CaretState caretState) {
                refreshEnabled();
            }
        }
    }

    /**
     * Deletes the current containers through ContainerMultiDelete, and is enabled only when that
     * helper reports something deletable.
     */
    public static class ContainerListAction extends ContainerStateAction {

        private ContainerMultiDelete containerHelper;

        public ContainerListAction(String name, boolean initiallyEnabled, XMLEditorKit editorKit, String caption) {
            super(name, initiallyEnabled, editorKit, caption);
        }

        @Override
        public void beginUpdate() {
            super.beginUpdate();
            // The helper is bound to the kit only between beginUpdate and endUpdate; outside that
            // window hasContainers gives false.
            this.containerHelper = new ContainerMultiDelete(getEditorKit());
        }

        @Override
        public void endUpdate() {
            containerHelper.setEditorKit((XMLEditorKit) null);
            containerHelper = null;
            super.endUpdate();
        }

        @Override
        protected void performAction(ActionEvent event) {
            ContainerToolkit toolkit = getContainerToolkit();
            if (toolkit != null) {
                // Passes the live current container list so that the delete acts on the containers
                // at the caret when the action runs.
                containerHelper.setNodes(toolkit.getCurrentContainers());
                containerHelper.execute();
            }
        }

        @Override
        protected boolean hasContainers() {
            if (containerHelper != null) {
                ContainerToolkit toolkit = getContainerToolkit();
                if (toolkit != null) {
                    containerHelper.setNodes(toolkit.getCurrentContainers());
                    return containerHelper.hasDeletable();
                }
            }
            return false;
        }
    }

    /**
     * Splits containers at the current split positions through ContainerMultiSplit, and is enabled
     * only when canSplit holds.
     */
    public static class SplitPositionAction extends ContainerStateAction {

        private ContainerMultiSplit splitPositionHelper;

        public SplitPositionAction(String name, boolean initiallyEnabled, XMLEditorKit editorKit, String caption) {
            super(name, initiallyEnabled, editorKit, caption);
        }

        @Override
        protected String getPropertyName() {
            return CURRENT_SPLIT_POSITIONS_PROPERTY;
        }

        @Override
        public void beginUpdate() {
            super.beginUpdate();
            this.splitPositionHelper = new ContainerMultiSplit(getEditorKit());
        }

        @Override
        public void endUpdate() {
            splitPositionHelper.setEditorKit((XMLEditorKit) null);
            splitPositionHelper = null;
            super.endUpdate();
        }

        @Override
        protected void performAction(ActionEvent event) {
            ContainerToolkit toolkit = getContainerToolkit();
            if (toolkit != null) {
                // Uses the boundary points gathered by ContainerSplitPositionList at the moment of
                // the action.
                splitPositionHelper.setNodes(toolkit.getCurrentSplitPositions());
                splitPositionHelper.execute();
            }
        }

        @Override
        protected boolean hasContainers() {
            if (splitPositionHelper != null) {
                ContainerToolkit toolkit = getContainerToolkit();
                if (toolkit != null) {
                    splitPositionHelper.setNodes(toolkit.getCurrentSplitPositions());
                    return splitPositionHelper.canSplit();
                }
            }
            return false;
        }
    }

    /**
     * Merges the current containers through ContainerMerge2, and is enabled only when canMerge
     * holds for them.
     */
    public static class ContainerElementAction extends ContainerStateAction {

        private ContainerMerge2 elementHelper;

        public ContainerElementAction(String name, boolean initiallyEnabled, XMLEditorKit editorKit, String caption) {
            super(name, initiallyEnabled, editorKit, caption);
        }

        @Override
        public void beginUpdate() {
            super.beginUpdate();
            this.elementHelper = new ContainerMerge2(getEditorKit());
        }

        @Override
        public void endUpdate() {
            elementHelper.setEditorKit((XMLEditorKit) null);
            elementHelper = null;
            super.endUpdate();
        }

        @Override
        protected void performAction(ActionEvent event) {
            ContainerToolkit toolkit = getContainerToolkit();
            if (toolkit != null) {
                // Hands over the current containers before executing, the same way hasContainers
                // does before canMerge.
                elementHelper.setNodes(toolkit.getCurrentContainers());
                elementHelper.execute();
            }
        }

        @Override
        protected boolean hasContainers() {
            if (elementHelper != null) {
                ContainerToolkit toolkit = getContainerToolkit();
                if (toolkit != null) {
                    elementHelper.setNodes(toolkit.getCurrentContainers());
                    return elementHelper.canMerge();
                }
            }
            return false;
        }
    }

    /**
     * Selects every current container at the caret. Enablement comes from an
     * ElementListRequirement bound to the container list only during an update.
     */
    public static class SelectContainersAction extends EditorAction {

        private ElementListRequirement elementList = new ElementListRequirement();

        public SelectContainersAction(String name, boolean initiallyEnabled, XMLEditorKit editorKit, String caption) {
            super(name, true, editorKit, caption, 35);
            addRequirement(elementList);
        }

        @Override
        public void beginUpdate() {
            super.beginUpdate();
            elementList.setElementList(getContainerToolkit().getContainers());
        }

        @Override
        public void endUpdate() {
            super.endUpdate();
            elementList.setElementList(null);
        }

        @Override
        protected void performAction(ActionEvent event) {
            ContainerToolkit toolkit = getContainerToolkit();
            Caret caret = getCaret();
            if (toolkit != null && caret != null) {
                // Replaces the caret selection with the nodes in the live container list.
                caret.selectNodes(toolkit.getContainers());
            }
        }
    }

    /**
     * Applies a format to the current containers through ElementFormattingOperation. An
     * editability requirement must also pass, and its element list is bound only between
     * beginUpdate and endUpdate.
     */
    public static class EditableContainerAction extends ListBackedAction {

        private ElementEditabilityRequirement elementEditability = new ElementEditabilityRequirement();

        public EditableContainerAction(String name, boolean initiallyEnabled, XMLEditorKit editorKit, String caption, FormatValue format, FormatValue useFormat, boolean exact) {
            super(
                name,
                initiallyEnabled,
                editorKit,
                caption,
                format,
                useFormat,
                exact,
                new ElementFormattingOperation(),
                editorKit.getContainerToolkit().getContainers()
            );
            // The kit is given to the requirement once here, while its list is attached in
            // beginUpdate and cleared in endUpdate.
            elementEditability.setEditorKit(editorKit);
            addRequirement(elementEditability);
        }

        @Override
        public void beginUpdate() {
            super.beginUpdate();
            elementEditability.setElementList(getContainerToolkit().getContainers());
        }

        @Override
        public void endUpdate() {
            super.endUpdate();
            elementEditability.setElementList(null);
        }

    }

    /**
     * Applies a format with a FormatMapper to the current containers, under the same editability
     * requirement as EditableContainerAction.
     */
    public static class EditableContainerFormatAction extends FormatAction {

        private ElementEditabilityRequirement elementEditability = new ElementEditabilityRequirement();

        public EditableContainerFormatAction(String name, boolean initiallyEnabled, XMLEditorKit editorKit, String caption, FormatValue format, FormatMapper mapper) {
            super(name, initiallyEnabled, editorKit, caption, format, mapper, new ElementFormattingOperation(), editorKit.getContainerToolkit().getContainers());
            elementEditability.setEditorKit(editorKit);
            addRequirement(elementEditability);
        }

        @Override
        public void beginUpdate() {
            super.beginUpdate();
            elementEditability.setElementList(getContainerToolkit().getContainers());
        }

        @Override
        public void endUpdate() {
            super.endUpdate();
            elementEditability.setElementList(null);
        }

    }

    /**
     * Condition that runs "leave-element-before" and returns true only when the caret can leave
     * the container at its start; otherwise it does nothing and returns false.
     */
    public final static class LeaveContainerBeforeAction extends BooleanCondition {

        private final XMLEditorKit editorKit;

        public LeaveContainerBeforeAction(XMLEditorKit editorKit) {
            this.editorKit = editorKit;
        }

        @Override
        public boolean evaluate() {
            if (canLeaveBefore()) {
                editorKit.invokeAction("leave-element-before");
                return true;
            }
            return false;
        }

        /**
         * Every test must pass. The caret must be a dot with no selection at the first position of
         * its block. The nearest ancestor block found with COPY_OPTIONS must be a container
         * holding the block. The block must be restricted or outside a list item. No BlockRange
         * may precede the container; a null result passes because null is not an instance.
         */
        private boolean canLeaveBefore() {
            Caret caret = editorKit.getCaret();
            if (caret != null && caret.hasDotOnly()) {
                BlockRange block = caret.getDotBlock();
                if (block != null && block.isAtFirstPosition(caret.getDot())) {
                    BlockRangeFinder blocks = editorKit.getBlockLevelIterator();
                    ContainerToolkit containers = editorKit.getContainerToolkit();
                    CaretRange container = blocks.findAncestorBlock(block, EditOptions.COPY_OPTIONS);
                    if (containers.isContainer(container)) {
                        if (blocks.containsRangeInBlock((Range) block, (Range) container, false)) {
                            if (editorKit.isRestrictedElement(block, false, CssFlagMatcher.DEFAULT_RESTRICTION) || block.getListItem() == null) {
                                if (!(editorKit.getBlockLevelIterator().findPreviousBlock(container) instanceof BlockRange)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            return false;
        }

    }

    /**
     * Mirror of LeaveContainerBeforeAction for the container end; it runs "leave-element-after"
     * and returns true only when it acts.
     */
    public final static class LeaveContainerAfterAction extends BooleanCondition {

        private final XMLEditorKit editorKit;

        public LeaveContainerAfterAction(XMLEditorKit editorKit) {
            this.editorKit = editorKit;
        }

        @Override
        public boolean evaluate() {
            if (canLeaveAfter()) {
                editorKit.invokeAction("leave-element-after");
                return true;
            }
            return false;
        }

        /**
         * Unlike canLeaveBefore, the dot's position inside the block is not checked, and
         * containment is tested with true. An unrestricted block qualifies only when it is outside
         * a list item and isSingleNBSP2 holds. Leaving is allowed only when no BlockRange follows
         * the container.
         */
        private boolean canLeaveAfter() {
            Caret caret = editorKit.getCaret();
            if (caret != null && caret.hasDotOnly()) {
                BlockRange block = caret.getDotBlock();
                if (block != null) {
                    BlockRangeFinder blocks = editorKit.getBlockLevelIterator();
                    ContainerToolkit containers = editorKit.getContainerToolkit();
                    CaretRange container = blocks.findAncestorBlock(block, EditOptions.COPY_OPTIONS);
                    if (containers.isContainer(container)) {
                        if (blocks.containsRangeInBlock((Range) block, (Range) container, true)) {
                            if (editorKit.isRestrictedElement(block, false, CssFlagMatcher.DEFAULT_RESTRICTION) || (block.getListItem() == null && block.isSingleNBSP2())) {
                                if (!(editorKit.getBlockLevelIterator().findNextBlock(container) instanceof BlockRange)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            return false;
        }

    }

}
