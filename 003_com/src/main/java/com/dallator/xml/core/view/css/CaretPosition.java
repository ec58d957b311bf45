package com.dallator.xml.core.view.css;

import com.dallator.util.dom.DomPosition;

import java.awt.geom.Point2D;

import org.w3c.dom.Node;

/**
 * A boundary point that the caret can take: the DOM position together with the box it lies in
 * and its point in the view. The preferred point keeps the horizontal position that moving up and
 * down between lines aims for.
 */
public final class CaretPosition extends DomPosition {

    /**
     * The box that holds the position.
     */
    private final BlockBox box;

    /**
     * The point of the caret in the view, or null if it is not known.
     */
    private final Point2D.Float caretPoint;

    /**
     * The point that line-wise navigation aims for; at first the caret point.
     */
    private Point2D.Float preferredPoint;

    public CaretPosition(BlockBox box, Node node, int offset, Point2D.Float caretPoint) {
        this(box, node, offset, false, caretPoint);
    }

    public CaretPosition(BlockBox box, Node node, int offset, boolean preferEnd, Point2D.Float caretPoint) {
        super(node, offset, preferEnd);
        this.box = box;
        this.caretPoint = caretPoint;
        this.preferredPoint = caretPoint;
    }

    public BlockBox getBox() {
        return box;
    }

    /**
     * Returns the index of this position in the text of the view root, or a negative value if
     * the view root's text doesn't hold it.
     */
    public int getIndex() {
        return box.getViewRoot().getViewCharSequence().indexOfPoint(this);
    }

    public Point2D.Float getCaretPoint() {
        return caretPoint;
    }

    public Point2D.Float getPreferredPoint() {
        return preferredPoint;
    }

    public void setPreferredPoint(Point2D.Float preferredPoint) {
        this.preferredPoint = preferredPoint;
    }
}
