/*
 * Removes a list item from its list: each element-boundary block inside the item gets the default
 * paragraph format, the item's child nodes are recorded, and the item node is then cut through a
 * NodeCutting operation. getChildren returns the recorded nodes afterwards. The item must be set,
 * by setListItem or the two-argument constructor, before doEdit runs.
 */
package com.dallator.edf.lists;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockFormatAction;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.nodeedit.NodeCutting;
import com.dallator.util.dom.CaretRange;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Edit operation responsible for unwrapping list items.
 */
public class ListItemUnwrapper extends EditOperation {


    // Fields ---------------------------------------------

    private Node listItem = null;
    /**
     * Stays null until a doEdit call reaches the copy step; an early return leaves any earlier
     * value in place.
     */
    private Node[] children = null;


    // Constructors ---------------------------------------------

    /** Constructs a list item unwrapper */
    public ListItemUnwrapper(XMLEditorKit editKit) {

        super(editKit, "ListItem Uncasement");
    }


    /**
     * Creates a new ListItemUnwrapper
     */
    public ListItemUnwrapper(XMLEditorKit editKit, Node item) {

        this(editKit);
        setListItem(item);
    }



    // Properties ---------------------------------------------

    /**
     * Specifies the list item to remove.
     */
    public void setListItem(Node node) {
        listItem = node;
    }


    /**
     * After executing doEdit this method returns the list items children.
     */
    public Node[] getChildren() {
        return children;
    }



    // Editing ---------------------------------------------

    @Override
    public void doEdit() {

        XMLEditorKit editKit = getEditorKit();
        ListToolkit toolkit = getListToolkit();
        // Without an editor kit or list toolkit nothing is changed.
        if (editKit == null || toolkit == null) {
            return;
        }

        Node list = toolkit.getListForListItem(listItem);
        // A node that belongs to no list is left untouched.
        if (list == null) {
            return;
        }
        // Apply the default paragraph format to the item's blocks before the item is removed.
        CaretRange li = editKit.getBlockLevelIterator().firstIn(listItem);
        while (li != null) {
            unwrapBlocks(li);
            li = editKit.getBlockLevelIterator().next(li);
        }

        // The NodeList is live, so its entries are copied into a fixed array before NodeCutting
        // changes the tree.
        NodeList nodeList = listItem.getChildNodes();
        children = new Node[nodeList.getLength()];
        for (int x = 0; x < children.length; x++) {
            children[x] = nodeList.item(x);
        }
        NodeCutting nc = new NodeCutting(editKit);
        nc.setCutNode(listItem);
        // Passes on this operation's read items, as the block format step does too.
        nc.setReadItems(readItems());
        nc.doEdit();
    }


    private void unwrapBlocks(CaretRange r) {

        // Only BlockRange results on an element boundary are reformatted; any other range from the
        // iterator is skipped.
        if (r instanceof BlockRange) {
            BlockRange bl = (BlockRange) r;
            if (bl.isElementBoundary()) {
                BlockFormatAction blo = new BlockFormatAction(getEditorKit());
                blo.setBlock(bl);
                blo.setFormat(getBlockToolkit().getDefaultParagraphFormat());
                blo.setReadItems(readItems());
                blo.doEdit();
            }
        }
    }
}
