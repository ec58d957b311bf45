/*
 * Ties a DOM position (container node, offset and prefer-end flag) to the LayoutBox that shows it,
 * together with a view point. The point is fixed after construction; when the caller gives none,
 * it is looked up through the CaretPositioner. A separate adjusted point starts as a copy of it
 * and may be replaced later. Every point getter and setter copies, so callers never share the
 * stored Point2D objects.
 */
package com.dallator.xml.core.view.layout;

import com.dallator.util.dom.DomPosition;
import com.dallator.xml.core.view.caret.CaretPositioner;
import com.dallator.xml.core.view.layout.text.AbstractTextSequence;

import java.awt.Point;
import java.awt.geom.Point2D;

import org.w3c.dom.Node;

public final class BoxPosition extends DomPosition {
    
    private final LayoutBox box;
    private final Point2D.Float point;
    /**
     * Starts equal to point and changes only through setAdjustedPoint; point itself never changes.
     */
    private Point2D.Float adjustedPoint;

    public BoxPosition(LayoutBox box, Node container, int offset, Point2D.Float point) {
        this(box, container, offset, false, point);
    }
    
    
    public BoxPosition(LayoutBox box, Node container, int offset, boolean after, Point2D.Float point) {
        super(container, offset, after);
        // box must be assigned before the point is computed, because findPoint reads it. Either a
        // point is passed or some box from here up to, but not including, the view root must yield
        // one, since the clone below needs a non-null point.
        this.box = box;
        // If the caller did not specify an explicit point, compute it here
        this.point = point != null ? point : findPoint();
        adjustedPoint = (Point2D.Float) this.point.clone();
    }
    
    public BoxPosition(BoxPosition that) {
        // The copy takes that position's point but not its adjusted point, which starts over equal
        // to the point.
        this(that.box, that.getNode(), that.getOffset(), that.isPreferEnd(), that.getPoint());
    }
    
    /**
     * Walks from the position's box up through its parents, asking the CaretPositioner at each
     * step, and returns the first non-null answer. The view root is never asked, and null means no
     * box gave a point.
     */
    private Point2D.Float findPoint() {
        CaretPositioner positioner = box.getLayoutContext().getCaretPositioner();
        LayoutBox curBox = box;
        while (curBox != null && !curBox.isViewRoot()) {
            Point2D.Float point = positioner.pointForPosition(curBox, this);
            if (point != null) {
                return point;
            }
            curBox = curBox.getParent();
        }
        return null;
    }
    
    public LayoutBox getBox() {
        return box;
    }
    
    public Point getRoundedPoint() {
        // Math.round rounds halves upward, so (3.5, -2.5) becomes (4, -2).
        return new Point((int) Math.round(this.point.getX()), (int) Math.round(this.point.getY()));
    }
    
    public Point2D.Float getPoint() {
        return new Point2D.Float(point.x, point.y);


    }    
    
    // The offset of this position in the text sequence, or of an equal neighbouring twin position
    // of the same anonymous box
    public int getTwinOffset() {
        // The ViewRoot's style info must be an AbstractTextSequence here, otherwise the cast
        // throws ClassCastException.
        AbstractTextSequence seq = (AbstractTextSequence) this.box.getLayoutContext().getStyleInfo();
        int offset = seq.offsetOf(this);
        if (this.box != null && this.box.isAnonymous()) {
            // The backward neighbour is checked first, so offset - 1 wins when both neighbours
            // match. A neighbour counts only if it equals this position and refers to the very
            // same box object.
            if (offset > 0) { // look back
                BoxPosition before = seq.nodeBefore(offset - 1);
                if (before.equals(this) && before.box == this.box) return offset - 1;
            }
            if (offset < seq.length()) { // look forward
                BoxPosition after = seq.nodeBefore(offset + 1);
                if (after.equals(this) && after.box == this.box) return offset + 1;
            }
        }
        return offset;
    }
    
    public void setAdjustedPoint(Point2D.Float point) {
        // Copies the argument, so later changes to the caller's object do not leak in. A null
        // point throws NullPointerException.
        adjustedPoint = new Point2D.Float(point.x, point.y);
    }
    
    public Point2D.Float getAdjustedPoint() {
        return new Point2D.Float(adjustedPoint.x, adjustedPoint.y);
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append("[offset=");
        sb.append(getOffset());
        sb.append(",container=");
        sb.append(getNode());
        sb.append(",box=");
        sb.append(this.box);
        sb.append("]");
        return sb.toString();
    }
    
}
