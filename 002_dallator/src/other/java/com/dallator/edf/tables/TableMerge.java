/*
 * Merges a chain of table nodes pair by pair through one reused TableMerge2 helper. The tables
 * come from an explicit node list, or are collected from one range or an array of ranges, and each
 * setter clears the other two sources. doEdit and canMerge store the editor kit in a field only
 * for the length of the call and clear it in a finally block. ensureMerger reads that field when
 * it first builds the helper. The failed flag is reset at the start of each doEdit run and is set
 * whenever a pair in the chain does not merge.
 */
package com.dallator.edf.tables;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.caret.CaretEditObserver;
import com.dallator.edf.caret.CaretSelectionOperation;
import com.dallator.edf.editop.EditOperation;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * This class implements merging of two or more table nodes. It has two
 * operation modes: <LI><I>range mode:</I> whenever the range property is
 * assigned, the node list is collected automatically by determining the tables
 * which intersect with the selected range</LI><LI><I>nodelist mode:</I> when
 * the nodes property is assigned, the merge operation is performed for all
 * tables that are passed to this method.</LI><BR>
 */
public class TableMerge extends EditOperation {
    private Range range;
    private List nodes;
    private Range[] ranges;
    private boolean keepContent;
    private boolean failed;
    /**
     * Direction of the chain walk. When true, the walk starts with the first list entry as source
     * and moves the target upward. When false, it starts with the last entry as target and moves
     * the source downward.
     */
    private boolean forward = true;
    /**
     * Set only during doEdit or canMerge and cleared afterwards, so no kit reference is kept
     * between calls.
     */
    private XMLEditorKit kit;
    /**
     * Created lazily and reused across runs; setEditorKit passes later kit changes on to it once
     * it exists.
     */
    private TableMerge2 merger;
    /**
     * Scratch list reused for tables collected from range or ranges; it is cleared instead of
     * reallocated on each run.
     */
    private ArrayList collected;

    public TableMerge() {
        this(null);
    }

    public TableMerge(XMLEditorKit editorKit) {
        super(editorKit, "Table Merge");
    }

    /**
     * Switches to node-list mode; range and ranges are nulled so doEdit takes this list.
     */
    public void setNodes(List nodes) {
        range = null;
        ranges = null;
        this.nodes = nodes;
    }

    public List getNodes() {
        return nodes;
    }

    public void setRange(Range range) {
        nodes = null;
        ranges = null;
        this.range = range;
    }

    public Range getRange() {
        return range;
    }

    public void setRanges(Range[] ranges) {
        nodes = null;
        range = null;
        this.ranges = ranges;
    }

    public Range[] getRanges() {
        return ranges;
    }

    public void setForward(boolean forward) {
        this.forward = forward;
    }

    public boolean isForward() {
        return forward;
    }

    public void setKeepContent(boolean b) {
        keepContent = b;
    }

    public boolean isKeepContent() {
        return keepContent;
    }

    @Override
    public void setEditorKit(XMLEditorKit kit) {
        super.setEditorKit(kit);
        if (merger != null) merger.setEditorKit(kit);
    }

    public boolean isFailed() {
        return failed;
    }

    @Override
    public void doEdit() {
        // Cleared first so isFailed reflects only this run. It stays false when there is no kit or
        // no source.
        resetFailed();
        try {
            kit = getEditorKit();
            if (kit != null) {
                // Because the setters leave at most one source non-null, only one of these
                // branches can apply.
                if (nodes != null) {
                    mergeList(nodes);
                } else if (range != null) {
                    resetCollected();
                    getTableToolkit().collectTables(range, collected);
                    mergeList(collected);
                } else if (ranges != null) {
                    resetCollected();
                    getTableToolkit().collectTables(ranges, collected);
                    mergeList(collected);
                }
            }
        } finally {
            clearKit();
        }
    }

    /**
     * Reports through isBlocked whether at least one adjacent pair could be merged, without
     * editing anything. Returns false when there is no kit, no source, or fewer than two tables.
     */
    public boolean canMerge() {
        resetFailed();
        try {
            kit = getEditorKit();
            if (kit == null) return false;
            if (nodes != null) {
                return isBlocked(nodes);
            } else if (range != null) {
                resetCollected();
                getTableToolkit().collectTables(range, collected);
                return isBlocked(collected);
            } else if (ranges != null) {
                resetCollected();
                getTableToolkit().collectTables(ranges, collected);
                return isBlocked(collected);
            }
        } finally {
            clearKit();
        }
        return false;
    }

    /**
     * Walks the list as a chain of adjacent pairs. Example, forward with tables A, B, C: A is
     * source and B is target. If that merge fails, B becomes the source for C. A null or empty
     * list does nothing, and a one-element list configures the helper but runs no edit.
     */
    private void mergeList(List blocks) {
        if ((blocks != null) && (!blocks.isEmpty())) {
            ensureMerger();
            // These helper settings are copied on every call because items, silent, keepContent
            // and direction may change between runs.
            merger.inheritItems(readItems());
            merger.setSilent(isSilent());
            // keepContent is handed to the helper as its ignore-names flag.
            merger.setIgnoreNames(keepContent);
            merger.setForward(forward);
            int blockCount = blocks.size();
            if (forward) {
                merger.setSourceTable((Node) blocks.get(0));
                for (int i = 1; i < blockCount; i++) {
                    merger.setTargetTable((Node) blocks.get(i));
                    merger.doEdit();
                    // When isMerged is set the same source is kept for the next target; otherwise
                    // the pair is recorded as failed and the target becomes the next source, so
                    // the chain carries on from it.
                    if (!merger.isMerged()) {
                        failed = true;
                        merger.setSourceTable(merger.getTargetTable());
                    }
                }
            } else {
                // Mirror of the forward walk: the last table stays target while earlier tables are
                // tried as sources, and a source that fails to merge becomes the new target.
                merger.setTargetTable((Node) blocks.get(blockCount - 1));
                for (int i = blockCount - 2; i >= 0; i--) {
                    merger.setSourceTable((Node) blocks.get(i));
                    merger.doEdit();
                    if (!merger.isMerged()) {
                        failed = true;
                        merger.setTargetTable(merger.getSourceTable());
                    }
                }
            }
        }
    }

    /**
     * Dry run of the same chain walk as mergeList, using canMerge instead of doEdit. It returns
     * true at the first mergeable pair, and when a check fails it slides the chain along as
     * mergeList does. It never sets failed itself.
     */
    private boolean isBlocked(List blocks) {
        if ((blocks != null) && (!blocks.isEmpty())) {
            ensureMerger();
            merger.inheritItems(readItems());
            merger.setSilent(isSilent());
            merger.setIgnoreNames(keepContent);
            merger.setForward(forward);
            int blockCount = blocks.size();
            if (forward) {
                merger.setSourceTable((Node) blocks.get(0));
                for (int i = 1; i < blockCount; i++) {
                    merger.setTargetTable((Node) blocks.get(i));
                    if (merger.canMerge()) return true;
                    else merger.setSourceTable(merger.getTargetTable());
                }
            } else {
                merger.setTargetTable((Node) blocks.get(blockCount - 1));
                for (int i = blockCount - 2; i >= 0; i--) {
                    merger.setSourceTable((Node) blocks.get(i));
                    if (merger.canMerge()) return true;
                    else merger.setTargetTable(merger.getSourceTable());
                }
            }
        }
        return false;
    }

    @Override
    protected CaretEditObserver createCaretLink() {
        return new CaretSelectionOperation();
    }

    private final void resetFailed() {
        failed = false;
    }

    private final void clearKit() {
        kit = null;
    }

    private final void ensureMerger() {
        // Built with the kit current at first use; any later kit reaches it only through
        // setEditorKit.
        if (merger == null) merger = new TableMerge2(kit);
    }

    private final void resetCollected() {
        if (collected == null) collected = new ArrayList();
        else collected.clear();
    }
}
