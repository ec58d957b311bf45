package com.dallator.edf.tables;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockInsertion;
import com.dallator.edf.caret.CaretEditObserver;
import com.dallator.edf.caret.CaretSelectionOperation;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryPoint;

import java.util.List;

/**
 * Split tables operation.
 */
public class TableMultiSplit extends EditOperation {

    /**
     * Table nodes to be split
     */
    private List nodes;

    /**
     * If true, blocks are created after rows were split. Otherwise no blocking takes place at all.
     * Default is true.
     */
    private boolean createBlocks = true;

    /**
     * The edit kit for the edit operations.
     */
    private XMLEditorKit editKit;

    /**
     * Used for row splits
     */
    private TableRowSplit rowSplitter;
    /**
     * Used to create blocks after rows were split.
     */
    private BlockInsertion blockSplitter;
    /**
     * Was something modified?
     */
    private boolean modified;

    /**
     * Empty constructor.
     */
    public TableMultiSplit() {
        // Without a kit, setEditorKit must be called before doEdit or canSplit.
        this(null);
    }

    /**
     * Constructor with editor kit.
     */
    public TableMultiSplit(XMLEditorKit editorKit) {
        super(editorKit, "Table Multi Split");
    }

    /**
     * Sets the nodes. May be containing only one node.
     */
    public void setNodes(List nodes) {
        this.nodes = nodes;
    }

    /**
     * Returns the nodes.
     */
    public List getNodes() {
        return nodes;
    }

    /**
     * After the split has been executed, blocks are created or not.
     */
    public void setCreateBlocks(boolean value) {
        this.createBlocks = value;
    }

    /**
     * After the split has been executed, blocks are created or not.
     */
    public boolean getCreateBlocks() {
        return createBlocks;
    }

    /**
     * Sets the editor kit.
     */
    @Override
    public void setEditorKit(XMLEditorKit editorKit) {
        super.setEditorKit(editorKit);
        // The splitters are created lazily, so either may still be null here. Those already built
        // must get the new kit, because they keep the kit they were created with.
        if (rowSplitter != null) {
            rowSplitter.setEditorKit(editorKit);
        }
        if (blockSplitter != null) {
            blockSplitter.setEditorKit(editorKit);
        }
    }

    /**
     * Was there something modified?
     */
    public boolean getModified() {
        return modified;
    }

    /**
     * Splits all rows one after the other.
     */
    @Override
    public void doEdit() {
        resetModified();
        try {
            editKit = getEditorKit();
            splitNodes(nodes);
        } finally {
            // Dropping the kit reference in finally keeps the operation from holding it between
            // runs, even when a split throws. The splitters keep their own kit and are updated in
            // setEditorKit.
            clearKit();
        }
    }

    /**
     * Checks if any split is necessary.
     */
    public boolean canSplit() {
        try {
            editKit = getEditorKit();
            return needsSplit(nodes);
        } finally {
            clearKit();
        }
    }

    /**
     * Splits the items.
     */
    private void splitNodes(List items) {
        // A null or empty list is a no-op and leaves modified false.
        if (items != null && !items.isEmpty()) {
            ensureRowSplitter();
            rowSplitter.setReadItems(readItems());
            rowSplitter.setSilent(isSilent());
            int itemCount = items.size();
            for (int count = 0; count < itemCount; count++) {
                // Every element of the list must be a BoundaryPoint, or the cast throws
                // ClassCastException.
                rowSplitter.setBoundaryPoint((BoundaryPoint)items.get(count));
                rowSplitter.doEdit();
                if (rowSplitter.wasSplit()) {
                    // rows were split, create blocks if requested
                    if (createBlocks) {
                        ensureBlockSplitter();
                        blockSplitter.setContent(rowSplitter.getSplitContent());
                        // A single BlockInsertion is reused for every split item, so its state
                        // from the previous item is cleared before the new content is applied.
                        blockSplitter.reset();
                        // Block creation leaves the caret where it is; the caret link from
                        // createCaretLink handles caret placement for the whole operation.
                        blockSplitter.setMoveCaret(false);
                        blockSplitter.setReadItems(readItems());
                        blockSplitter.setSilent(isSilent());
                        blockSplitter.doEdit();
                    }
                    // The flag is set only when at least one item actually split. resetModified
                    // clears it at the start of each doEdit.
                    modified = true;
                }
            }
        }
    }

    /**
     * Check if the rows need to be split at all.
     */
    private boolean needsSplit(List items) {
        if (items != null && !items.isEmpty()) {
            ensureRowSplitter();
            // This check stops at the first item that needs a split and never runs an edit. An
            // empty or null list yields false.
            rowSplitter.setSilent(isSilent());
            int itemCount = items.size();
            for (int count = 0; count < itemCount; count++) {
                rowSplitter.setBoundaryPoint((BoundaryPoint)items.get(count));
                if (rowSplitter.isSplitNeeded()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Creates a caret link for the operation.
     */
    @Override
    protected CaretEditObserver createCaretLink() {
        return new CaretSelectionOperation();
    }

    /**
     * Sets the modified flag to false.
     */
    private final void resetModified() {
        modified = false;
    }

    /**
     * Releases the editor kit.
     */
    private final void clearKit() {
        editKit = null;
    }

    /**
     * If necessary, instantiate row splitter.
     */
    private final void ensureRowSplitter() {
        if (rowSplitter == null) {
            // The splitter is built only once and keeps the kit that is current at that moment.
            // Later kit changes reach it only through setEditorKit.
            rowSplitter = new TableRowSplit(editKit);
        }
    }

    /**
     * If necessary, instantiate block splitter.
     */
    private final void ensureBlockSplitter() {
        if (blockSplitter == null) {
            blockSplitter = new BlockInsertion(editKit);
        }
    }
}
