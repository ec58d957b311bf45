/*
 * Moves table caption nodes out of the operation's content and inserts them at the current
 * position. doEdit pulls the captions into their own fragment, finds the enclosing block and picks
 * one of three paths. If the caret is inside an existing caption, a copy is inserted at the
 * position. If the caret is inside a table cell, the captions go to that cell's table. For any
 * other caret, a copy is inserted at the position. Whichever delegate insertion runs supplies the
 * before and after ranges, and the two range getters hand these out as clones. The kit and table
 * toolkit are captured when doEdit starts and dropped in a finally block; the delegates are
 * created lazily and kept.
 */
package com.dallator.edf.tables;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockInsertion;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.editop.FragmentInsertion;
import com.dallator.edf.editop.PositionedEditOperation;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

public class TableRowInserter extends PositionedEditOperation {

    public TableRowInserter() {
        this(null);
    }

    public TableRowInserter(XMLEditorKit kit) {
        super(kit, "Table Caption Insertion");
    }

    /**
     * Forwards a new kit to whichever of the two insertion operations already exist.
     */
    @Override
    public void setEditorKit(XMLEditorKit editorKit) {
        super.setEditorKit(editorKit);
        if (captionOp != null) {
            captionOp.setEditorKit(editorKit);
        }
        if (blockCaptionOp != null) {
            blockCaptionOp.setEditorKit(editorKit);
        }
    }

    /**
     * @return a copy of the range before the insertion or <code>null</code>
     */
    @Override
    public CaretRange computeBlockRange() {
        if (beforeRange != null) {
            return (CaretRange) beforeRange.cloneRange();
        }
        return null;
    }

    /**
     * @return a copy of the range after the insertion or <code>null</code>
     */
    @Override
    public CaretRange getBlockRangeOrDefault() {
        if (afterRange != null) {
            return (CaretRange) afterRange.cloneRange();
        }
        return null;
    }

    @Override
    public void doEdit() {
        // Clearing first means a run that inserts nothing reports null for both ranges.
        resetRanges();
        try {
            editorKit = getEditorKit();
            tableToolkit = editorKit.getTableToolkit();

            BoundaryPoint pos = getPositionValue();
            Node src = getTextNode();
            // Both the position and the content are required; otherwise the edit does nothing.
            if ((pos != null) && (src != null)) {
                // extract captions from source
                DocumentFragment captions = extractCaptions(src);
                // A null result means the content has no caption at its top level or has no owner
                // document, so nothing is inserted.
                if (captions != null) {
                    // find enclosing block
                    BlockRange block = editorKit.getBlockToolkit().determineBlock(pos);
                    if (block != null) {
                        // check whether caret is inside existing caption
                        Node existingCaption = block.getCaptionNode();
                        if (existingCaption != null) {
                            insertCaptionAtRange(existingCaption, pos, captions);
                        }
                        else {

                            // get table
                            Node existingTable = block.getCellNode();
                            // Inside a table cell, the captions go to the cell's table rather than
                            // to the caret. Outside any cell, they go to the caret position.
                            if (existingTable != null) {
                                Node table = tableToolkit.getTableForCell(existingTable);
                                if (table != null) {
                                    insertCaptionInTable(table, captions);
                                }
                            }
                            else {
                                insertCaptionAtPosition(pos, captions);
                            }
                        }
                    }
                }
            }
        }
        finally {
            // Runs even on failure: it drops the kit and toolkit references and empties the
            // collected item lists.
            releaseState();
        }
    }

    /**
     * Inserts a copy of the captions at the given position.
     */
    private void insertCaptionAtRange(Node caption, BoundaryPoint pos, DocumentFragment src) {
        // Records the current items before the delegate is created, so a new delegate starts with
        // them. The delegate receives a deep copy of the captions, and its before and after ranges
        // become this operation's results.
        beginEdit();
        ensureCaptionOp();
        captionOp.setInsertionPoint(pos);
        captionOp.setContent(cloneFragment(src));
        captionOp.setInsertMode(getInsertMode());
        captionOp.setSilent(isSilent());
        captionOp.doEdit();
        beforeRange = captionOp.computeBlockRange();
        afterRange = captionOp.getBlockRangeOrDefault();
    }

    /**
     * Inserts the captions into the table, at its first caption if there is one.
     */
    private void insertCaptionInTable(Node table, DocumentFragment src) {
        Node caption = tableToolkit.getFirstCaption(table);
        // With an existing caption, the insertion lands at that caption's boundary point.
        // Otherwise, all captions are merged into one and inserted as a block at offset 0 of the
        // table node.
        if (caption != null) {
            insertCaptionAtRange(caption, BoundaryPoint.of(caption), src);
        }
        else {
            beginEdit();
            mergeCaptionContent(src);
            ensureBlockCaptionOp();
            blockCaptionOp.setInsertionPoint(new BoundaryPoint(table, 0));
            // The merged fragment itself is handed over here, not a copy.
            blockCaptionOp.setContent(src);
            blockCaptionOp.setInsertMode(getInsertMode());
            blockCaptionOp.setSilent(isSilent());
            blockCaptionOp.doEdit();
            beforeRange = blockCaptionOp.computeBlockRange();
            afterRange = blockCaptionOp.getBlockRangeOrDefault();
        }
    }

    /**
     * merge all captions into first one..
     * @param src
     */
    private void mergeCaptionContent(DocumentFragment src) {
        // Example: a fragment holding captions A, B and C ends up holding only A, whose children
        // are followed by deep copies of B and C. The next sibling is read before removeChild
        // detaches the current one.
        Node mainCell = src.getFirstChild();
        if (mainCell != null) {
            Node remainingCell = mainCell.getNextSibling();
            while (remainingCell != null) {
                mainCell.appendChild(DomUtil.deepCopy(remainingCell));
                Node next = remainingCell.getNextSibling();
                src.removeChild(remainingCell);
                remainingCell = next;
            }
        }
    }

    private void insertCaptionAtPosition(BoundaryPoint pos, DocumentFragment src) {
        beginEdit();
        ensureCaptionOp();
        captionOp.setInsertionPoint(pos);
        captionOp.setContent(cloneFragment(src));
        captionOp.setInsertMode(getInsertMode());
        captionOp.setSilent(isSilent());
        captionOp.doEdit();
        beforeRange = captionOp.computeBlockRange();
        afterRange = captionOp.getBlockRangeOrDefault();
    }

    private DocumentFragment extractCaptions(Node src) {
        DocumentFragment captions = null;
        Document doc = DomUtil.getOwnerDocument(src);
        if (doc != null) {
            if (src.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
                Node child = src.getFirstChild();
                while (child != null) {
                    // The next sibling is read first because appendChild moves the child out of
                    // src, after which its sibling link no longer points into src.
                    Node next = child.getNextSibling();
                    if (tableToolkit.isTableCaption(child)) {
                        // move caption into separate fragment
                        if (captions == null) {
                            captions = doc.createDocumentFragment();
                        }
                        captions.appendChild(child);
                    }
                    child = next;
                }
            }
            else if (tableToolkit.isTableCaption(src)) {
                // create fragment containing src
                captions = doc.createDocumentFragment();
                // A lone caption node is itself moved into the new fragment; any other
                // non-fragment node leaves the result null.
                captions.appendChild(src);
            }
        }

        return captions;
    }

    private DocumentFragment cloneFragment(DocumentFragment frag) {
        // Deep-copies each top-level child into a new fragment of the same owner document, leaving
        // frag unchanged.
        Document doc = DomUtil.getOwnerDocument(frag);
        DocumentFragment copy = doc.createDocumentFragment();
        for (Node child = frag.getFirstChild(); child != null; child = child
                .getNextSibling()) {
            copy.appendChild(DomUtil.deepCopy(child));
        }

        return copy;
    }

    private final void resetRanges() {
        beforeRange = null;
        afterRange = null;
    }

    private final void releaseState() {
        editorKit = null;
        tableToolkit = null;
        if (pendingLists != null) {
            pendingLists.clear();
        }
    }

    private final void beginEdit() {
        // Each call appends the current item list, so pendingLists grows by one entry per call
        // until releaseState empties it after the edit.
        if (pendingLists == null) {
            pendingLists = new ArrayList();
        }
        List items = readItems();
        if (items != null) {
            pendingLists.add(items);
        }
    }

    private final void ensureCaptionOp() {
        // Created once per instance with the kit captured at the start of doEdit, and reused by
        // later runs.
        if (captionOp == null) {
            captionOp = new FragmentInsertion(editorKit);
            captionOp.updateItems(pendingLists);
        }
    }

    private final void ensureBlockCaptionOp() {
        if (blockCaptionOp == null) {
            blockCaptionOp = new BlockInsertion(editorKit);
            blockCaptionOp.updateItems(pendingLists);
        }
    }

    private BlockInsertion blockCaptionOp;

    private XMLEditorKit editorKit;

    private FragmentInsertion captionOp;

    /**
     * Item lists gathered by beginEdit. The same list object is given to each delegate when the
     * delegate is created.
     */
    private ArrayList pendingLists;

    /**
     * Range reported by the delegate that performed the last insertion; cleared at the start of
     * each run.
     */
    private CaretRange beforeRange;

    private CaretRange afterRange;

    private TableToolkit tableToolkit;

}
