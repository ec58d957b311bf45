/*
 * Holds the inputs of an insertion edit operation: where to insert, as a BoundaryPoint, what to
 * insert, as a Node or a NodeProvider, and flags for single-NBSP handling, inline formats,
 * position normalization, merging and adjustment direction. All position setters route through
 * setPositionImpl, so a subclass that overrides it sees each change of position. The caret update
 * code lives in one lazily created InsertionCaretUpdate, which setCaretUpdate and
 * createDefaultCaretUpdate share. Subclasses report the range the inserted node takes, and
 * getInsertionRange reuses that unless overridden.
 */
package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.caret.InsertionCaretUpdate;
import com.dallator.edf.caret.SelectionManager;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * This is the base class of edit-operations that insert a node of the document tree at a specific position.
 */
abstract public class AbstractInsertion extends EditOperation {

    /**
     * Insertion point; it is written only through setPositionImpl and read back by getPosition.
     */
    private BoundaryPoint position;
    private Node node;
    private NodeProvider nodeProvider;

    /**
     * considerSingleNBSP, normalizePosition and merge start true, applyInlineFormats starts false,
     * and adjustmentDirection starts as ADJUSTMENT_DIRECTION_AUTO.
     */
    private boolean considerSingleNBSP = true;
    private boolean applyInlineFormats;
    private boolean normalizePosition = true;
    private boolean merge = true;
    private int adjustmentDirection = ADJUSTMENT_DIRECTION_AUTO;
    
    private InsertionCaretUpdate caretUpdate2;

    public static final boolean ALLOW_EMPTY_ELEMENTS_DEFAULT_VALUE  = false;

    public static final int ADJUSTMENT_DIRECTION_AUTO       = 0;
    public static final int ADJUSTMENT_DIRECTION_FORWARD    = 1;
    public static final int ADJUSTMENT_DIRECTION_BACKWARD   = 2;

    public static final int CARET_UPDATE_NONE               = 0;

    public static final int CARET_UPDATE_DOT_START          = 2;
    public static final int CARET_UPDATE_DOT_END            = 3;
    public static final int CARET_UPDATE_DOT_PREVIOUS       = 4;
    public static final int CARET_UPDATE_DOT_NEXT           = 5;
    public static final int CARET_UPDATE_SELECTION_START    = 6;
    public static final int CARET_UPDATE_SELECTION_END      = 7;
    
    /**
     * getCaretUpdate reports this value until an InsertionCaretUpdate exists.
     */
    public static final int CARET_UPDATE_DEFAULT            = CARET_UPDATE_DOT_NEXT;

    public AbstractInsertion(XMLEditorKit editorKit, String name) {
        super(editorKit, name);
    }

    public void setPosition(BoundaryPoint position) {
        setPositionImpl(position);
    }

    protected void setPositionImpl(BoundaryPoint position) {
        this.position = position;
    }

    public void setPosition(Node node, int offset) {
        setPositionImpl(new BoundaryPoint(node, offset));
    }

    public void setPosition(Node node, boolean after) {
        if (after) {
            setPositionImpl(BoundaryPoint.createAfter(node));
        } else {
            setPositionImpl(BoundaryPoint.createBefore(node));
        }
    }

    public void setPosition(int viewPosition) {
        // The position is cleared first, so with no caret or no selection manager it ends up null
        // instead of keeping an earlier value.
        setPositionImpl(null);

        Caret caret = getCaret();
        if (caret != null) {
            SelectionManager selectionManager = caret.getSelectionManager();
            if (selectionManager != null) {
                // The selection manager turns the view offset into a caret dot boundary point.
                setPositionImpl(selectionManager.getCaretDot(viewPosition));
            }
        }
    }

    public BoundaryPoint setPositionToCaretDot() {
        // Like setPosition(int), this starts from null, so without a caret it stores and returns
        // null. Otherwise it stores and returns the caret's dot.
        setPositionImpl(null);

        Caret caret = getCaret();
        if (caret != null) {
            setPositionImpl(caret.getDot());
        }

        return getPosition();
    }

    public BoundaryPoint getPosition() {
        return position;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    public Text setNodeByString(String string) {
        // The node is cleared first, so a missing editor kit leaves no earlier node behind and the
        // method returns null.
        node = null;

        XMLEditorKit editorKit = getEditorKit();
        if (editorKit != null) {
            node = editorKit.createTextNode(string);
        }

        return (Text) node;
    }

    public Element setNodeToEmptyDefaultParagraph() {
        node = null;

        XMLEditorKit editorKit = getEditorKit();
        if (editorKit != null) {
            // The paragraph is created for the document root and returned cast to Element, or null
            // without an editor kit.
            node = editorKit.createEmptyDefaultParagraph(editorKit.getDocumentRoot());
        }

        return (Element) node;
    }

    public Node getNode() {
        return node;
    }

    public void setNodeProvider(NodeProvider nodeProvider) {
        this.nodeProvider = nodeProvider;
    }

    public NodeProvider getNodeProvider() {
        return nodeProvider;
    }

    public void setConsiderSingleNBSP(boolean considerSingleNBSP) {
        this.considerSingleNBSP = considerSingleNBSP;
    }

    public boolean getConsiderSingleNBSP() {
        return considerSingleNBSP;
    }

    public void setApplyInlineFormats(boolean applyInlineFormats) {
        this.applyInlineFormats = applyInlineFormats;
    }

    public boolean getApplyInlineFormats() {
        return applyInlineFormats;
    }

    public void setNormalizePosition(boolean normalizePosition) {
        this.normalizePosition = normalizePosition;
    }

    public boolean getNormalizePosition() {
        return normalizePosition;
    }

    public void setMerge(boolean merge) {
        this.merge = merge;
    }

    public boolean isMerge() {
        return merge;
    }

    public void setAdjustmentDirection(int adjustmentDirection) {
        this.adjustmentDirection = adjustmentDirection;
    }

    public int getAdjustmentDirection() {
        return adjustmentDirection;
    }

    /**
     * Returns the range the inserted node occupies.
     */
    abstract public BoundaryContainer getNodeRange();

    /**
     * Returns the insertion range affected by the insertion.
     */
    public BoundaryContainer getInsertionRange() {
        // By default the insertion range is the node range; a subclass may override this to report
        // a wider area.
        return getNodeRange();
    }

    public void setCaretUpdate(int caretUpdate) {
        if (caretUpdate2 == null) {
            caretUpdate2 = new InsertionCaretUpdate();
        }
        caretUpdate2.setCaretUpdate(caretUpdate);
    }

    public int getCaretUpdate() {
        return (caretUpdate2 != null) ? caretUpdate2.getCaretUpdate() : CARET_UPDATE_DEFAULT;
    }

    protected CaretUpdate createDefaultCaretUpdate() {
        if (caretUpdate2 == null) {
            caretUpdate2 = new InsertionCaretUpdate();
        }
        return caretUpdate2;
    }

}
