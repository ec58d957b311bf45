/*
 * Holds the inputs of a split edit operation: the boundary point to split at, plus flags for
 * normalizing that position, allowing empty elements and inserting after, and an adjustment
 * direction. This class only stores these values. Subclasses supply getSplitBoundary.
 */
package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.util.dom.BoundaryPoint;

import org.w3c.dom.Node;

public abstract class AbstractSplit extends EditOperation {

    /**
     * Split point as given; the normalization and adjustment settings are stored beside it, not
     * applied here.
     */
    private BoundaryPoint position;

    /**
     * Defaults come from the constants below: normalize true, empty elements not allowed, insert
     * after true, direction AUTO.
     */
    private boolean normalizePosition   = NORMALIZE_POSITION_DEFAULT_VALUE;
    private boolean allowEmptyElements  = ALLOW_EMPTY_ELEMENTS_DEFAULT_VALUE;
    private boolean insertAfter         = INSERT_AFTER_DEFAULT_VALUE;
    private int adjustmentDirection = ADJUSTMENT_DIRECTION_DEFAULT_VALUE;

    public static final int ADJUSTMENT_DIRECTION_AUTO       = 0;
    public static final int ADJUSTMENT_DIRECTION_FORWARD    = 1;
    public static final int ADJUSTMENT_DIRECTION_BACKWARD   = 2;

    public static final int ADJUSTMENT_DIRECTION_DEFAULT_VALUE          = ADJUSTMENT_DIRECTION_AUTO;
    public static final boolean NORMALIZE_POSITION_DEFAULT_VALUE  = true;
    public static final boolean ALLOW_EMPTY_ELEMENTS_DEFAULT_VALUE = false;
    public static final boolean INSERT_AFTER_DEFAULT_VALUE = true;

    public AbstractSplit(XMLEditorKit editorKit, String name) {
        super(editorKit, name);
    }

    public void setPosition(BoundaryPoint position) {
        this.position = position;
    }

    public void setPosition(Node node, int offset) {
        setPosition(new BoundaryPoint(node, offset));
    }

    public void setPosition(Node node, boolean after) {
        // Leaves the before-or-after choice to BoundaryPoint.create.
        setPosition(BoundaryPoint.create(node, after));
    }

    /**
     * The old position is not cleared. With no caret the call leaves the position as it was and
     * returns it, which is null if none was ever set.
     */
    public BoundaryPoint setPositionToCaretDot() {
        Caret caret = getCaret();
        if (caret != null) {
            setPosition(caret.getDot());
        }
        return getPosition();
    }

    public BoundaryPoint getPosition() {
        return position;
    }

    public void setNormalizePosition(boolean normalizePosition) {
        this.normalizePosition = normalizePosition;
    }
    public boolean isNormalizePosition() {
        return normalizePosition;
    }

    public void setAllowEmptyElements(boolean allowEmptyElements) {
        this.allowEmptyElements = allowEmptyElements;
    }

    public boolean isAllowEmptyElements() {
        return allowEmptyElements;
    }

    public void setInsertAfter(boolean insertAfter) {
        this.insertAfter = insertAfter;
    }

    public boolean isInsertAfter() {
        return insertAfter;
    }

    public void setAdjustmentDirection(int adjustmentDirection) {
        this.adjustmentDirection = adjustmentDirection;
    }

    public int getAdjustmentDirection() {
        return adjustmentDirection;
    }

    /**
     * Returns the position the split will be performed at.
     */
    abstract public BoundaryPoint getSplitBoundary();

}
