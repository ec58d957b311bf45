package com.dallator.edf.changes;

import com.dallator.edf.BaseToolkit;
import com.dallator.edf.EditableElementConfig;
import com.dallator.edf.EditableElementIterator;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.BooleanPropertyAction;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.ElementListRequirement;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.ElementList;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.BoundaryRelation;
import com.dallator.util.dom.NodeRange;
import com.dallator.util.dom.MarkMatcher;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;

import javax.swing.ListModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * A <CODE>ChangeToolkit</CODE> realizes common functionality used to work with change tracking information.
 */
public class ChangeToolkit extends BaseToolkit {

    /**
     * Undefined finalization type.
     */
    public static final int FINALIZATION_TYPE_UNDEFINED = 0;

    /**
     * Accept finalization type.
     */
    public static final int FINALIZATION_TYPE_ACCEPT = 1;

    /**
     * Reject finalization type.
     */
    public static final int FINALIZATION_TYPE_REJECT = 2;

    /**
     * Deletion change type id.
     */
    public static final String RO_EDF_DELETION = "ro-edf-deletion";

    /**
     * Insertion change type id.
     */
    public static final String RO_EDF_INSERTION = "ro-edf-insertion";

    /**
     * Change type id.
     */
    public static final String RO_EDF_CHANGE = "ro-edf-change";

    private DefaultRecorder recorder;

    ChangeList changeList;

    ChangeConfig changeConfig;

    private HashMap finalizationHandlers;

    private ChangeConfigListener changeConfigListener;

    private CurrentChangesElementList currentChangesList = new CurrentChangesElementList();

    XMLEditorKit editorKit;

    /**
     * Instantiates a new <code>ChangeToolkit</code> for the specified <code>XMLEditorKit</code>.
     *
     * @param editorKit the <code>XMLEditorKit</code>
     */
    public ChangeToolkit(XMLEditorKit editorKit) {
        super(editorKit);
        if (editorKit != null) {
            this.editorKit = editorKit;
            currentChangesList.setEditorKit(editorKit);
        }
    }

    /**
     * Sets a new <CODE>ChangeList</CODE>.
     * Note that the typical use of this toolkit means that a unique <CODE>ChangeList</CODE>
     * is specified to register the change tracking information posted upon changes during the editing session.
     *
     * @param changeList the <CODE>ChangeList</CODE> to register
     */
    public final void setChangeList(ChangeList changeList) {
        // The listener is moved from the old list to the new one so that only the registered list
        // can change the config; setting the same list again does nothing.
        if (!SystemToolkit.objectEquals(changeList, this.changeList)) {
            if (this.changeList != null) {
                this.changeList.removePropertyChangeListener("sectionConfig", changeConfigListener);
            }
            this.changeList = changeList;
            if (this.changeList != null) {
                if (changeConfigListener == null) {
                    changeConfigListener = new ChangeConfigListener();
                }
                this.changeList.addPropertyChangeListener("sectionConfig", changeConfigListener);
            } else {
                // With no list there is nothing to listen to, so the listener is dropped and
                // recreated on the next non-null list.
                changeConfigListener = null;
            }
            // The config always follows the list's section config, and becomes null when the list
            // is removed.
            updateChangeConfig();
        }
    }

    /**
     * Returns the registred <CODE>ChangeList</CODE>.
     *
     * @return the <CODE>ChangeList</CODE> set
     */
    public final ChangeList getChangeList() {
        return changeList;
    }

    /**
     * A null config turns off recording because no change type can be resolved without it;
     * enabling is left to the caller.
     */
    final void setChangeConfig(ChangeConfig changeConfig) {
        if (!SystemToolkit.objectEquals(changeConfig, this.changeConfig)) {
            ChangeConfig oldConfig = this.changeConfig;
            this.changeConfig = changeConfig;
            if ((this.changeConfig == null) && (recorder != null)) {
                recorder.setEnabled(false);
            }

            // Fired only when the config really changes, so listeners never see equal old and new
            // values.
            firePropertyChange("changeConfig", oldConfig, changeConfig);
        }
    }

    final void updateChangeConfig() {
        // The cast requires the list's section config to be a ChangeConfig or null.
        setChangeConfig(changeList != null ? (ChangeConfig)changeList.getSectionConfig() : null);
    }

    /**
     * Returns the registred <CODE>ChangeConfig</CODE>.
     *
     * @return the <CODE>ChangeConfig</CODE> set
     */
    public final ChangeConfig getChangeConfig() {
        return changeConfig;
    }

    /**
     * Returns the attached <CODE>ChangeCollector</CODE> of the registred <CODE>ChangeList</CODE>.
     *
     * @return the attached <CODE>ChangeCollector</CODE>, <CODE>null</CODE> if no change list is set
     */
    public final ChangeCollector getChangeCollector() {
        return changeList != null ? changeList.getChangeCollector() : null;
    }

    /**
     * Returns the section at the specified boundary point.
     * This requires a change list to be registered which manages a change collector.
     *
     * @param b the boundary point
     * @return the section at the boundary point, <CODE>null</CODE> otherwise
     */
    final NodeRange getSectionAt(BoundaryPoint b) {
        // Returns null when no list is registered, since all lookups go through its change
        // collector.
        if ((b != null) && (changeList != null)) {
            Range range = editorKit.getEditableBlockElement(b);
            if (range != null) {
                if (range instanceof Block) {
                    Block block = (Block)range;
                    // A space-only block has no inline content to ask, so the section of the block
                    // itself is used.
                    if (block.isSpaceOnly()) {                              // if block has space-only, return block section
                        return getBlockSection(block);
                    } else {
                        // The inline element before the point wins over the one after it, so a dot
                        // at the end of a change still finds that change.
                        BoundaryContainer pe = block.getPreviousEditableElement(b); // try previous editable (inline) element
                        if (pe != null) {
                            NodeRange section = (NodeRange)getChangeCollector().find(pe, true, null);
                            if (section != null) {
                                return section;
                            }
                        }

                        BoundaryContainer n = block.getNextEditableElement(b);      // try next editable (inline) element
                        // If there is a next element but it has no section, the method falls
                        // through to null instead of trying the block section.
                        if (n != null) {
                            NodeRange section = (NodeRange)getChangeCollector().find(n, true, null);
                            if (section != null) {
                                return section;
                            }
                        } else {
                            return getBlockSection(block);                      // if no inline element, return block section
                        }
                    }
                } else {
                    // Non-block editable ranges are looked up directly.
                    return (NodeRange)getChangeCollector().find(range, true, null);
                }
            }
        }

        return null;
    }


    /**
     * Looks up the section that covers the tail of the block element, which is where a block-level
     * change is anchored.
     */
    private NodeRange getBlockSection(Block block) {
        if (block != null) {
            Element blockElement = block.getBlockElement(); // get block element
            if (blockElement != null) {
                BoundaryContainer blockRange = new BoundaryContainer(); // adjust range to block
                blockRange.selectNodeTail(blockElement);

                return (NodeRange)getChangeCollector().find(blockRange, true, null);
            }
        }

        return null;
    }


    /**
     * Returns a <CODE>ElementList</CODE> which reflects those <CODE>NodeRange</CODE>s
     * which can be assumed as "current".
     * If there is a caret selection or caret selection list, the changes within the
     * selection are returned as list elements, otherwise the change located at the
     * caret dot, if any.
     *
     * @return the <CODE>ElementList</CODE> of the section information
     */
    public final ElementList getCurrentChangeList() {
        return currentChangesList;
    }

    /**
     * Returns the default recorder which provides information about content change
     * for the change tracking.
     *
     * @return the default <CODE>Recorder</CODE>
     */
    public final DefaultRecorder getRecorder() {
        // Created lazily, so the recorder exists even before a change list is set, but stays
        // disabled until a config exists.
        if (recorder == null) {
            recorder = new DefaultRecorderExt();
        }
        return recorder;
    }

    /**
     * Sets a finalization filter for the specified change type.
     *
     * @param changeType the change type id
     * @param filter the filter to set
     */
    public void putFinalizationHandler(String changeType, FinalizationHandler filter) {
        // Null handlers are ignored, so removeFinalizationHandler is the only way to clear a type.
        if ((filter != null)) {
            if (finalizationHandlers == null) {
                finalizationHandlers = new HashMap();
            }

            finalizationHandlers.put(changeType, filter);
        }
    }

    public void removeFinalizationHandler(String changeType) {
        if (finalizationHandlers != null) {
            finalizationHandlers.remove(changeType);
        }
    }

    /**
     * Returns a finalization filter specified for a change type.
     *
     * @param changeType the change type id
     * @return the filter responsible for the change type specified, <CODE>null</CODE> if none is defined
     */
    public FinalizationHandler getFinalizationHandler(String changeType) {
        if ((changeType != null) && (finalizationHandlers != null)) {
            return (FinalizationHandler)finalizationHandlers.get(changeType);
        }

        return null;
    }

    /**
     * Without a config no change type can be derived, so no handler is found.
     */
    public FinalizationHandler getFinalizationHandler(NodeRange change) {
        if (changeConfig != null) {
            return getFinalizationHandler(changeConfig.getType(change));
        }

        return null;
    }

    public String getPresentableType(NodeRange change) {
        if ((change != null) && (changeConfig != null)) {
            return getPresentableType(changeConfig.getType(change));
        }

        return null;
    }

    public String getPresentableType(String changeType) {
        if (changeType != null) {
            FinalizationHandler filter = getFinalizationHandler(changeType);
            if (filter != null) {
                return filter.getPresentableName();
            }

            // A known type with no registered handler still gets a name; only a null type yields
            // null.
            return "Unknown Change";
        }

        return null;
    }

    public boolean canBeFinalized(NodeRange change, int finalizationType) {
        FinalizationHandler filter = getFinalizationHandler(change);

        // Changes without a handler can never be finalized.
        return (filter != null) && filter.canBeFinalized(finalizationType);
    }

    /**
     * True as soon as one section in the list can be finalized; an empty or null list gives false.
     */
    public boolean canBeFinalized(ListModel list, int finalizationType) {
        if (list != null) {
            for (int i = 0, n = list.getSize(); i < n; i++) {
                if (canBeFinalized((NodeRange)list.getElementAt(i), finalizationType)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Accepts all changes of the change sets within the current selection.
     * Changes outside the current selection are not affected.
     *
     * @see #getCurrentChangeList
     */
    public void acceptCurrentChanges() {
        acceptChangeList(getCurrentChangeList());
    }

    /**
     * Rejects all changes of the change sets within the current selection.
     * Changes outside the current selection are not affected.
     *
     * @see #getCurrentChangeList
     */
    public void rejectCurrentChanges() {
        rejectChangeList(getCurrentChangeList());
    }

    /**
     * Accepts all changes of all change sets included in the change list set for the editor kit.
     */
    public void acceptAllChanges() {
        acceptChangeList(getChangeList());
    }

    /**
     * Rejects all changes of all change sets included in the change list set for the editor kit.
     */
    public void rejectAllChanges() {
        rejectChangeList(getChangeList());
    }

    /**
     * Accepts change sets included in the specified list.
     * This method utilizes <CODE>ChangeFinalization</CODE>.
     *
     * @param changeList the change sets to accept
     */
    public void acceptChangeList(ListModel changeList) {
        // Empty lists are skipped so no finalization is started without work.
        if ((changeList != null) && (changeList.getSize() > 0)) {
            ChangeFinalization fin = new ChangeFinalization(getEditorKit());
            fin.setChangeList(changeList);
            fin.setMode(FINALIZATION_TYPE_ACCEPT);
            fin.perform();
        }
    }

    /**
     * Rejects change sets included in the specified list.
     * This method utilizes <CODE>ChangeFinalization</CODE>.
     *
     * @param changeList the change sets to reject
     */
    public void rejectChangeList(ListModel changeList) {
        if ((changeList != null) && (changeList.getSize() > 0)) {
            ChangeFinalization fin = new ChangeFinalization(getEditorKit());
            fin.setChangeList(changeList);
            fin.setMode(FINALIZATION_TYPE_REJECT);
            fin.perform();
        }
    }

    /**
     * Accepts the specified change.
     * This method utilizes <CODE>ChangeFinalization</CODE>.
     *
     * @param change the change to accept
     */
    public void acceptSingleChange(NodeRange change) {
        if (change != null) {
            ChangeFinalization fin = new ChangeFinalization(getEditorKit());
            fin.setChange(change);
            fin.setMode(FINALIZATION_TYPE_ACCEPT);
            fin.perform();
        }
    }

    /**
     * Rejects the specified change.
     * This method utilizes <CODE>ChangeFinalization</CODE>.
     *
     * @param change the change to reject
     */
    public void rejectSingleChange(NodeRange change) {
        if (change != null) {
            ChangeFinalization fin = new ChangeFinalization(getEditorKit());
            fin.setChange(change);
            fin.setMode(FINALIZATION_TYPE_REJECT);
            fin.perform();
        }
    }

    /**
     * Selects the previous or next change relative to the caret's minimum boundary point.
     *
     * @param backward if <CODE>true</CODE> the previous change is selected, else the next one
     */
    public void selectChange(boolean backward) {
        selectChange(backward, FINALIZATION_TYPE_UNDEFINED);
    }

    /**
     * Selects the previous or next change relative to the caret's minimum boundary point.
     *
     * @param backward if <CODE>true</CODE> the previous change is selected, else the next one
     * @param finalizationMode if not undefined, only changes which can be finalized in this mode are selected
     */
    public void selectChange(boolean backward, int finalizationMode) {
        ChangeCollector collector = getChangeCollector();
        Caret caret = getCaret();
        if ((collector != null) && (caret != null)) {
            // The caret's minimum point is used, so with a selection the search starts from its
            // start.
            BoundaryPoint adjusted = getAdjustedBoundaryPoint(caret);
            NodeRange section = (NodeRange)collector.findInDocument(adjusted, backward, createChangeCollectorConfig(finalizationMode));
            selectSingleChange(section);
        }
    }

    /**
     * This changes the caret's boundary point object in place; it is not copied here.
     */
    private BoundaryPoint getAdjustedBoundaryPoint(Caret caret) {
        final BoundaryPoint b = caret.getMinBoundaryPoint();
        if (b != null) {
            Node parent = b.getContainer();
            // At the very end of a container, a section starting right after it would otherwise
            // count as behind the point and be skipped by a forward search.
            if ((b.getOffset() == BoundaryPoint.getMaxOffset(parent)) && (parent != null)) {
                // at the end of the container, move before a directly following section node
                Node next = parent.getNextSibling();
                // Requires a non-null changeConfig; selectChange only reaches here when a
                // collector exists.
                if (changeConfig.isStartOrEndNode(next)) {
                    b.setBefore(next);
                }
            }
        }

        return b;
    }

    private ChangeCollectorConfig createChangeCollectorConfig(int filterMode) {
        ChangeCollectorConfig p = new ChangeCollectorConfig();
        // Only sections whose start lies inside the searched range are matched.
        p.setRangeRelation(BoundaryRelation.CONTAINS_START);

        // With a finalization mode, only sections that can be finalized in that mode are matched,
        // so the search lands on ones still pending after accept or reject.
        if (filterMode != FINALIZATION_TYPE_UNDEFINED) {
            p.addChangeFilter(new FinalizationModeFilter(filterMode));
        }

        return p;
    }

    /**
     * Selects all ranges corresponding to the specified change sets.
     * 
     * @param changeList the change sets to select
     */
    public void selectChangeList(ListModel changeList) {
        if (changeList != null) {
            int n = changeList.getSize();
            if (n > 0) {
                Caret caret = getCaret();
                if (caret != null) {
                    // A null section leaves a null entry in the array, so the array length always
                    // equals the list size.
                    BoundaryContainer[] selection = new BoundaryContainer[n];
                    for (int i = 0; i < n; i++) {
                        NodeRange section = (NodeRange)changeList.getElementAt(i);
                        if (section != null) {
                            selection[i] = section.applyToRange(new BoundaryContainer(), false, false);
                        }
                    }

                    caret.select(selection);
                }
            }
        }
    }

    /**
     * Selects the range of the specified change.
     *
     * @param change the change to select
     */
    public void selectSingleChange(NodeRange change) {
        if (change != null) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.select(change.applyToRange(new BoundaryContainer(), false, false));
            }
        }
    }

    /**
     * Checks whether the specified change sets contain any content.
     *
     * @param section the change sets to check
     * @return <CODE>true</CODE> if empty, <CODE>false</CODE> otherwise
     */
    public final boolean isEmpty(NodeRange section) {
        // A null section is not called empty; only an existing section without content is.
        return (section != null) && !hasContent(section);
    }

    private boolean hasContent(NodeRange section) {
        // A collapsed section has no content.
        if ((section != null) && !section.isAdjacent()) {
            Range wrapper = section.applyToRange(new BoundaryContainer(), true, true);
            Node endContainer = wrapper.getEndContainer();
            int endOffset = wrapper.getEndOffset();

            BoundaryContainer range = getNextElement(wrapper.getStartContainer(), wrapper.getStartOffset(), endContainer, endOffset);
            if (range != null) {
                // A single non-breaking space alone does not count as content; a second element
                // after it does.
                return editorKit.getInlineToolkit().isSingleNBSP(range)
                    ? (getNextElement(range.getEndContainer(), range.getEndOffset(), endContainer, endOffset) != null)
                    : true;
            }
        }

        return false;
    }

    /**
     * Returns the next <CODE>BoundaryContainer</CODE> within the range specified.
     * @param container the boundary point's container
     * @param offset the boundary point's offset
     * @param containerLimit the range limit's container
     * @param offsetLimit the range limit's offset
     * @return the next <CODE>BoundaryContainer</CODE>
     */
    public final BoundaryContainer getNextElement(Node container, int offset, Node containerLimit, int offsetLimit) {
        EditableElementIterator iter = editorKit.getEditableElementIterator();
        // The next element is looked for without limit; the limit is only applied to the result.
        BoundaryContainer nextElement = iter.next(container, offset, EditableElementConfig.ALL, null, null, 0);
        if (nextElement != null) {
            if (!editorKit.isEmptyBlockElement(nextElement)) {
                BoundaryContainer previousElement = iter.previous(container, offset, EditableElementConfig.ALL, null, null, 0);
                if ((previousElement != null) && !editorKit.isEmptyBlockElement(previousElement)) {
                    // Between two non-empty elements the gap can hold a block boundary; that gap
                    // is returned as its own range when it starts at or after the point and ends
                    // within the limit.
                    BoundaryContainer blockRange = getBlockGapRange(previousElement, nextElement);
                    if ((blockRange != null) &&
                        (BoundaryPoint.compareBoundaryPoints(blockRange.getStartContainer(), blockRange.getStartOffset(),
                                                             container, offset) >= 0) &&
                        ((containerLimit == null) || (BoundaryPoint.compareBoundaryPoints(containerLimit, offsetLimit,
                                                                                         blockRange.getEndContainer(),
                                                                                         blockRange.getEndOffset()) >= 0))) {
                        return blockRange;
                    }
                }
            }

            // A null limit container means no limit.
            if ((containerLimit == null) ||
                (BoundaryPoint.compareBoundaryPoints(containerLimit, offsetLimit,
                                                     nextElement.getEndContainer(), nextElement.getEndOffset()) >= 0)) {
                return nextElement;
            }
        }

        return null;
    }

    /**
     * Returns the previous <CODE>BoundaryContainer</CODE> within the range specified.
     * @param container the boundary point's container
     * @param offset the boundary point's offset
     * @param containerLimit the range limit's container
     * @param offsetLimit the range limit's offset
     * @return the previous <CODE>BoundaryContainer</CODE>
     */
    public final BoundaryContainer getPreviousElement(Node container, int offset, Node containerLimit, int offsetLimit) {
        EditableElementIterator iter = editorKit.getEditableElementIterator();
        // Mirrors getNextElement in reverse: here nextElement holds the preceding element and
        // previousElement the following one.
        BoundaryContainer nextElement = iter.previous(container, offset, EditableElementConfig.ALL, null, null, 0);
        if (nextElement != null) {
            if (!editorKit.isEmptyBlockElement(nextElement)) {
                BoundaryContainer previousElement = iter.next(container, offset, EditableElementConfig.ALL, null, null, 0);
                if ((previousElement != null) && !editorKit.isEmptyBlockElement(previousElement)) {
                    BoundaryContainer blockRange = getBlockGapRange(nextElement, previousElement);
                    // The gap must end at or before the point and start at or after the limit.
                    if ((blockRange != null) &&
                        (BoundaryPoint.compareBoundaryPoints(container, offset, blockRange.getEndContainer(),
                                                             blockRange.getEndOffset()) >= 0) &&
                        ((containerLimit == null) || (BoundaryPoint.compareBoundaryPoints(blockRange.getStartContainer(),
                                                                                         blockRange.getStartOffset(), containerLimit,
                                                                                         offsetLimit) >= 0))) {
                        return blockRange;
                    }
                }
            }

            if ((containerLimit == null) ||
                (BoundaryPoint.compareBoundaryPoints(nextElement.getStartContainer(), nextElement.getStartOffset(),
                                                     containerLimit, offsetLimit) >= 0)) {
                return nextElement;
            }
        }

        return null;
    }

    /**
     * Both boundaries must exist; if the block toolkit finds no boundary between the two ranges,
     * there is no gap and null is returned.
     */
    private BoundaryContainer getBlockGapRange(BoundaryContainer r1, BoundaryContainer r2) {
        if ((r1 != null) && (r2 != null)) {
            BlockToolkit blockTools = editorKit.getBlockToolkit();
            BoundaryPoint b1 = blockTools.getNextBlockBoundary(r1.getEndContainer(), r1.getEndOffset(),
                                                              r2.getStartContainer(), r2.getStartOffset(),
                                                              null);
            BoundaryPoint b2 = blockTools.getPreviousBlockBoundary(r2.getStartContainer(), r2.getStartOffset(),
                                                                  r1.getEndContainer(), r1.getEndOffset(),
                                                                  null);
            if ((b1 != null) && (b2 != null)) {
                return new BoundaryContainer(b1, b2);
            }
        }

        return null;
    }

    /**
     * Returns a range normalized to the innermost inline elements within the specified boundaries.
     * @param range the range to normalized
     * @return the normalized <CODE>BoundaryContainer</CODE>
     */
    public final BoundaryContainer getNormalizedRange(Range range) {
        // Starts as a copy of the range; each side moves only if a neighbouring element is found.
        BoundaryContainer normalized = new BoundaryContainer(range);

        BoundaryContainer r = getPreviousElement(range.getStartContainer(), range.getStartOffset(), null, 0);
        if (r != null) {
            // The start moves to the end of the preceding element and the end to the start of the
            // following one.
            normalized.setStart(r.getEndContainer(), r.getEndOffset());
        }

        r = getNextElement(range.getEndContainer(), range.getEndOffset(), null, 0);
        if (r != null) {
            normalized.setEnd(r.getStartContainer(), r.getStartOffset());
        }

        return normalized;
    }

    /**
     * Returns ranges of an array of ranges normalized to the innermost inline elements
     * within the specified boundaries.
     * @param ranges the ranges to normalized
     * @return the normalized ranges
     */
    public final Range[] getNormalizedRanges(Range[] ranges) {
        // Throws NullPointerException on a null array; the result has the same length and order.
        Range[] result = new Range[ranges.length];
        for (int i = 0; i < ranges.length; i++) {
            result[i] = getNormalizedRange(ranges[i]);
        }

        return result;
    }

    final class ChangeConfigListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent e) {
            updateChangeConfig();
        }
    }

    /**
     * Matches, and so filters out, a section that has no handler or cannot be finalized in the
     * given mode.
     */
    final class FinalizationModeFilter implements MarkMatcher {
        private final int filterMode;

        public FinalizationModeFilter(int filterMode) {
            this.filterMode = filterMode;
        }

        public boolean matches(NodeRange section) {
            FinalizationHandler filter = getFinalizationHandler(section);

            return (filter == null) || !filter.canBeFinalized(filterMode);
        }
    }

    final class CurrentChangesElementList extends AbstractCaretElementList {

        /**
         * With no selection only the section at the caret dot is current.
         */
        protected void collectForDot(Caret caret, List target) {
            NodeRange section = getSectionAt(caret.getDot());
            if (section != null) {
                target.add(section);
            }
        }

        protected void collectForSelection(Caret caret, List target) {
            ChangeCollector collector = getChangeCollector();

            if (collector != null) {
                // Each selection range is minimized in place before collecting, so touching but
                // outside changes are not included.
                if (caret.hasSelectionList()) {
                    BoundaryContainer[] multiSelection = caret.getSelectionList();
                    if (multiSelection != null) {
                        for (int i = 0, n = multiSelection.length; i < n; i++) {
                            ChangeToolkit.this.editorKit.getInlineToolkit().minimizeRange(multiSelection[i]);
                        }

                        collector.collect(multiSelection, false, target, false, null);
                    }
                } else if (caret.hasSelection()) {
                    BoundaryContainer selection = caret.getSelection();

                    ChangeToolkit.this.editorKit.getInlineToolkit().minimizeRange(selection);

                    collector.collect(selection, false, target, false, null);
                }
            }
        }

        protected void listChanged(List modifiedList) {}

    }

    final class DefaultRecorderExt extends DefaultRecorder {

        public void setEnabled(boolean enabled) {
            // Enabling is ignored while no config exists; disabling always works.
            if (!enabled || (changeConfig != null)) {
                super.setEnabled(enabled);
            }
        }

    }

    // *** ACTIONS ***

    public static class TrackChangesAction extends BooleanPropertyAction {
        public TrackChangesAction(String name, XMLEditorKit editorKit, String iconUrl) {
            // The action toggles the recorder's enabled property.
            super(name, true, editorKit, iconUrl, 3, DefaultRecorder.ENABLED_PROPERTY_NAME, false);
        }

        protected Object getPropertyObject() {
            return getChangeToolkit().getRecorder();
        }
    }

    public static class AcceptChangeAction extends DefaultXMLAction {
        public AcceptChangeAction(String name, boolean enabled, XMLEditorKit editorKit, String iconUrl) {
            super(name, enabled, editorKit, iconUrl, 39);

            ChangeToolkit ct = editorKit.getChangeToolkit();
            // Enabled only when a current change can be accepted.
            addEnabledStateRequirement(new FinalizationRequirement(editorKit, ct.getCurrentChangeList(), ChangeToolkit.FINALIZATION_TYPE_ACCEPT));
        }

        protected void actionPerformedImpl(ActionEvent e) {
            ChangeToolkit ct = getChangeToolkit();
            if (ct != null) {
                ct.acceptCurrentChanges();
            }
        }
    }

    public static class RejectChangeAction extends DefaultXMLAction {
        public RejectChangeAction(String name, boolean enabled, XMLEditorKit editorKit, String iconUrl) {
            super(name, enabled, editorKit, iconUrl, 39);

            ChangeToolkit ct = editorKit.getChangeToolkit();
            addEnabledStateRequirement(new FinalizationRequirement(editorKit, ct.getCurrentChangeList(), ChangeToolkit.FINALIZATION_TYPE_REJECT));
        }

        protected void actionPerformedImpl(ActionEvent e) {
            ChangeToolkit ct = getChangeToolkit();
            if (ct != null) {
                ct.rejectCurrentChanges();
            }
        }
    }

    public static class AcceptAllChangesAction extends DefaultXMLAction {
        public AcceptAllChangesAction(String name, boolean enabled, XMLEditorKit editorKit, String iconUrl) {
            super(name, enabled, editorKit, iconUrl, 39);

            ChangeToolkit ct = editorKit.getChangeToolkit();
            addEnabledStateRequirement(new FinalizationRequirement(editorKit, ct.getChangeList(), ChangeToolkit.FINALIZATION_TYPE_ACCEPT));
        }

        protected void actionPerformedImpl(ActionEvent e) {
            ChangeToolkit ct = getChangeToolkit();
            if (ct != null) {
                ct.acceptAllChanges();
            }
        }
    }

    public static class RejectAllChangesAction extends DefaultXMLAction {
        public RejectAllChangesAction(String name, boolean enabled, XMLEditorKit editorKit, String iconUrl) {
            super(name, enabled, editorKit, iconUrl, 39);

            ChangeToolkit ct = editorKit.getChangeToolkit();
            addEnabledStateRequirement(new FinalizationRequirement(editorKit, ct.getChangeList(), ChangeToolkit.FINALIZATION_TYPE_REJECT));
        }

        protected void actionPerformedImpl(ActionEvent e) {
            ChangeToolkit ct = getChangeToolkit();
            if (ct != null) {
                ct.rejectAllChanges();
            }
        }
    }

    public static class MoveToNextChangeAction extends DefaultXMLAction {
        public MoveToNextChangeAction(String name, boolean enabled, XMLEditorKit editorKit, String iconUrl) {
            super(name, enabled, editorKit, iconUrl, 39);

            addEnabledStateRequirement(new ElementListRequirement(editorKit.getChangeToolkit().getChangeList()));
        }

        protected void actionPerformedImpl(ActionEvent e) {
            ChangeToolkit ct = getChangeToolkit();
            if (ct != null) {
                ct.selectChange(false);
            }
        }
    }

    public static class MoveToPreviousChangeAction extends DefaultXMLAction {
        public MoveToPreviousChangeAction(String name, boolean enabled, XMLEditorKit editorKit, String iconUrl) {
            super(name, enabled, editorKit, iconUrl, 39);

            addEnabledStateRequirement(new ElementListRequirement(editorKit.getChangeToolkit().getChangeList()));
        }

        protected void actionPerformedImpl(ActionEvent e) {
            ChangeToolkit ct = getChangeToolkit();
            if (ct != null) {
                ct.selectChange(true);
            }
        }
    }

    public static class AcceptAndMoveToNextChangeAction extends DefaultXMLAction {
        public AcceptAndMoveToNextChangeAction(String name, boolean enabled, XMLEditorKit editorKit, String iconUrl) {
            super(name, enabled, editorKit, iconUrl, 39);

            ChangeToolkit ct = editorKit.getChangeToolkit();
            addEnabledStateRequirement(new FinalizationRequirement(editorKit, ct.getChangeList(), ChangeToolkit.FINALIZATION_TYPE_ACCEPT));
        }

        protected void actionPerformedImpl(ActionEvent e) {
            ChangeToolkit ct = getChangeToolkit();
            if (ct != null) {
                // The next search skips changes that cannot be accepted, so the caret moves to
                // the next pending one.
                ct.acceptCurrentChanges();
                ct.selectChange(false, ChangeToolkit.FINALIZATION_TYPE_ACCEPT);
            }
        }
    }

    public static class RejectAndMoveToNextChangeAction extends DefaultXMLAction {
        public RejectAndMoveToNextChangeAction(String name, boolean enabled, XMLEditorKit editorKit, String iconUrl) {
            super(name, enabled, editorKit, iconUrl, 39);

            ChangeToolkit ct = editorKit.getChangeToolkit();
            addEnabledStateRequirement(new FinalizationRequirement(editorKit, ct.getChangeList(), ChangeToolkit.FINALIZATION_TYPE_REJECT));
        }

        protected void actionPerformedImpl(ActionEvent e) {
            ChangeToolkit ct = getChangeToolkit();
            if (ct != null) {
                ct.rejectCurrentChanges();
                ct.selectChange(false, ChangeToolkit.FINALIZATION_TYPE_REJECT);
            }
        }
    }

    public static class ReviewChangesAction extends DefaultXMLAction {
        public ReviewChangesAction(String name, boolean enabled, XMLEditorKit editorKit, String iconUrl) {
            super(name, enabled, editorKit, iconUrl, 39);

            addEnabledStateRequirement(new ElementListRequirement(editorKit.getChangeToolkit().getChangeList()));
        }
    }

}
