package com.dallator.edf.lists;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.inline.SingleNbspCleanup;
import com.dallator.edf.nodeedit.ChildInsertion;
import com.dallator.util.Strings;
import com.dallator.util.dom.CaretRange;

import org.w3c.dom.Node;

/**
 * An edit operation that cleans up nbsp entities in a list or a list item.
 */
public class ListNbspCleanup extends EditOperation {


    // Fields ---------------------------------------------

    private XMLEditorKit editKit;
    private ListToolkit toolkit;
    private ChildInsertion blockEdit;
    private SingleNbspCleanup blockOp;
    private Node root;
    private boolean replaceNbsp;
    private Node item;


    // Constructors

    /**
     * Constructs a new ListNbspCleanup that operates on a list and its decendents.
     */
    public ListNbspCleanup() {
        this(null);
    }


    /**
     * Constructs a new ListNbspCleanup that operates on a list and its decendents.
     */
    public ListNbspCleanup(XMLEditorKit editor) {

        super(editor, "List NBSP Cleanup");

        // Replacement is on by default.
        replaceNbsp = true;
    }



    // Properties ---------------------------------------------

    /**
     * Sets the root node of a list. The children of the list are scanned/cleaned up for nbsp entities. If the list is
     * empty a new list item will be added.
     *
     * @see #setItem(Node)
     */
    public void setRoot(Node root) {
        this.root = root;
        item = null;
    }


    /**
     * Returns the root node of the list that is cleaned up.
     *
     * @see #setItem(Node)
     */
    public Node getRoot() {
        return root;
    }


    /**
     * Sets a list item whose content is analyzed/cleaned up for nbsp entities.
     *
     * @see #setRoot(Node)
     */
    public void setItem(Node n) {
        item = n;
        root = null;
    }


    /**
     * Returns the list item whose content is analyzed/cleaned up for nbsp entities.
     *
     * @see #setRoot(Node)
     */
    public Node getItem() {
        return item;
    }


    /**
     * Controls whether nbsp entities are replaced if possible.
     */
    public void setReplaceNbsp(boolean b) {
        replaceNbsp = b;
    }


    /**
     * Controls whether nbsp entities are replaced if possible.
     */
    public boolean getReplaceNbsp() {
        return replaceNbsp;
    }


    @Override
    public void setEditorKit(XMLEditorKit kit) {

        super.setEditorKit(kit);
        if (blockEdit != null) {
            blockEdit.setEditorKit(kit);
        }
        if (blockOp != null) {
            blockOp.setEditorKit(kit);
        }
    }



    @Override
    public void doEdit() {

        prepare();
        try {
            editKit = getEditorKit();
            toolkit = getListToolkit();
            // Root takes precedence; setting one of root and item clears the other, so only one is
            // normally set.
            if (root != null) {
                cleanList(root);
            } else if (item != null) {
                cleanItem(item);
            }
        } finally {
            releaseResources();
        }
    }


    /**
     * Every item of a non-empty list is cleaned; an empty list gets one default item holding a
     * non-breaking space so it stays editable.
     */
    private void cleanList(Node list) {

        if (list != null) {
            Node node = toolkit.getFirstListItem(list);
            if (node != null) {
                while (node != null) {
                    cleanItem(node);
                    node = toolkit.getNextListItem(node);
                }
            } else {
                // an empty list gets a default list item
                ensureBlockEdit();
                // Offset 0 inserts the new item as the list's first child.
                blockEdit.setPosition(list, 0);
                blockEdit.setTextNode(toolkit.createDefaultListItem(Strings.NBSP));
                blockEdit.setReadItems(readItems());
                blockEdit.setSilent(isSilent());
                blockEdit.doEdit();
            }
        }
    }


    /**
     * Only empty blocks are cleaned; an item with no blocks is treated as one empty block at
     * offset 0. Nested lists found among the blocks are cleaned recursively.
     */
    private void cleanItem(Node list) {

        if (list != null) {
            ensureBlockOp();
            blockOp.setReadItems(readItems());
            blockOp.setSilent(isSilent());
            blockOp.setPreserveSpacing(replaceNbsp);
            CaretRange range = editKit.getBlockLevelIterator().firstIn(list);
            if (range == null) {
                blockOp.setBlock(new BlockRange(list, 0, list, 0, editKit));
                blockOp.doEdit();
            } else {
                while (range != null) {
                    if (range instanceof BlockRange) {
                        if (((BlockRange) range).isEmptyBlock()) {
                            blockOp.setBlock((BlockRange) range);
                            blockOp.doEdit();
                        }
                    } else {
                        // If the range's node is a nested list, its items are cleaned up as well.
                        Node parent = range.getNode();
                        if (toolkit.isList(parent)) {
                            cleanList(parent);
                        }
                    }
                    range = editKit.getBlockLevelIterator().next(range);
                }
            }
        }
    }



    private final void prepare() {
    }


    private final void releaseResources() {
        editKit = null;
        toolkit = null;
    }


    // Service Methods

    private final void ensureBlockEdit() {
        if (blockEdit == null) {
            blockEdit = new ChildInsertion(editKit);
        }
    }


    private final void ensureBlockOp() {
        if (blockOp == null) {
            blockOp = new SingleNbspCleanup(editKit);
        }
    }
}
