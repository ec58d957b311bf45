/*
 * Moves the caret, or extends the selection while the extending flag is set, in response to
 * navigation events raised during autoscrolling. remove() records an anchor for a caret that is
 * currently visible: its horizontal position and its vertical distance from the top of the
 * viewport. reset() later puts the caret back at that same on-screen offset after the view has
 * scrolled, and clear() drops the anchor. While no anchor is active, notify() pulls a caret that
 * lies outside the visible rectangle back inside it, and add() jumps to the document start or end.
 * The active flag and the two anchor fields are the state these methods share.
 */
package com.dallator.edf.caret;

import com.dallator.editor.XMLDocumentView;
import com.dallator.util.swing.ClipboardListener;
import com.dallator.util.swing.NavigationEvent;
import com.dallator.xml.core.view.css.CaretPosition;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JViewport;

/**
 * Handler implementation that moves or extends the caret while
 * autoscrolling. It remembers an anchor point whose vertical
 * offset is relative to the viewport, not the component.
 *
 */
class CaretDragHandler implements ClipboardListener {

    private Caret caret;
    private boolean extending;
    /**
     * True only between a remove() that found the caret inside the view rectangle and the next
     * clear(); while it is set, notify() and remove() do nothing and reset() acts.
     */
    private boolean active;
    private float anchorX;
    /**
     * Caret y minus the viewport's view position y, so the anchor keeps its place on screen
     * however far the view scrolls.
     */
    private int anchorOffsetY;
    
    /**
     * Constructs a new instance.
     * @param caret the caret to move
     */
    public CaretDragHandler(Caret caret) {
        this.caret = caret;
    }

    public void setExtending(boolean extending) {
        this.extending = extending;
    }

    public boolean isExtending() {
        return extending;
    }

    public void notify(NavigationEvent event) {
        if (!active) {
            CaretPosition startPos = caret.caretForEvent(!event.isStart());
            XMLDocumentView component = caret.getComponent();
            ViewRoot vr = component.getViewRoot();
            JViewport comp = component.getViewport();
            if (startPos != null && comp != null) {
                Rectangle outer = component.removeZoom(comp.getViewRect());
                java.awt.Point point = vr.getCssPoint(startPos.getOriginalPoint());
                // A zero outcode means the caret point lies inside the visible rectangle, and then
                // nothing is moved.
                int outcode = outer.outcode(point.x, point.y);
                if (outcode != 0) {
                    boolean left = (outcode & Rectangle2D.OUT_LEFT) != 0;
                    boolean right = (outcode & Rectangle2D.OUT_RIGHT) != 0;
                    // Each axis gets its own fraction of the rectangle. With outer x = 100 and
                    // width = 600, a caret off the left edge gives 1/6 and lands at 100 + 100 =
                    // 200. A caret off the right edge gives about 5/6 and lands at 600. An axis
                    // the caret did not leave gets 0.5 and lands at 400.
                    float scaleX = edgeFraction(left, right);
                    boolean top = (outcode & Rectangle2D.OUT_TOP) != 0;
                    boolean bottom = (outcode & Rectangle2D.OUT_BOTTOM) != 0;
                    float scaleY = edgeFraction(top, bottom);
                    double x = outer.getX() + (outer.getWidth() * scaleX);
                    int pixelX = (int) Math.round(x);
                    double y = outer.getY() + (outer.getHeight() * scaleY);
                    int pixelY = (int) Math.round(y);
                    // The target is computed in the unzoomed rectangle's space and converted back
                    // with getCorePixel, rounding down, before the caret is moved.
                    pixelX = (int) Math.floor(vr.getCorePixel(pixelX));
                    pixelY = (int) Math.floor(vr.getCorePixel(pixelY));
                    if (!extending) {
                        caret.moveToPoint(pixelX, pixelY);
                    } else {
                        caret.selectToPoint(pixelX, pixelY);
                    }
                }
            }
        }
    }

    public void clear() {
        if (active) {
            active = false;
            anchorX = 0;
            anchorOffsetY = 0;
        }
    }

    /**
     * The anchor is taken only when the caret's absolute point is inside the view rectangle.
     * Otherwise the handler stays inactive, and notify() keeps pulling the caret into view.
     */
    public void remove(NavigationEvent e) {
        if (!active) {
            CaretPosition startPos = caret.caretForEvent(!e.isStart());
            XMLDocumentView component = caret.getComponent();
            JViewport viewport = component.getViewport();
            if (startPos != null && viewport != null) {
                Rectangle rect = viewport.getViewRect();
                Point pt = viewport.getViewPosition();
                Point cp = component.makeAbsolute(startPos.getOriginalPoint());
                if (rect.contains(cp)) {
                    anchorX = (float) component.getPoint(cp).x;
                    // For example, a caret at y = 950 with the view position at y = 800 stores an
                    // offset of 150.
                    anchorOffsetY = cp.y - pt.y;
                    active = true;
                }
            }
        }
    }

    public void reset() {
        if (active) {
            XMLDocumentView component = caret.getComponent();
            JViewport comp = component.getViewport();
            if (comp != null) {
                // Only the x of the converted point is used, so y is passed as 0. The vertical
                // position is rebuilt from the current viewport instead: with the view now at y =
                // 1000 and an offset of 150, the target y is 1150 before normalize.
                java.awt.Point point = component.getPoint(new Point2D.Double(anchorX, 0));
                Point viewport = comp.getViewPosition();
                int x = component.normalize(point.x);
                int y = component.normalize(viewport.y + anchorOffsetY);
                if (!extending) {
                    caret.moveToPoint(x, y);
                } else {
                    caret.selectToPoint(x, y);
                }
            }
        }
    }

    /**
     * Works whether or not an anchor is active; a start event goes to the document start and any
     * other event goes to the end.
     */
    public void add(NavigationEvent e) {
        if (e.isStart()) {
            if (extending) {
                caret.selectDocumentStart(false);
            } else {
                caret.moveDocumentStart(false);
            }
        } else {
            if (extending) {
                caret.selectDocumentEnd(false);
            } else {
                caret.moveDocumentEnd(false);
            }
        }
    }

    /**
     * Returns 1/6 when the first flag is set, about 5/6 when only the second is set, and 0.5
     * otherwise; the first flag wins if both are set.
     */
    private final float edgeFraction(boolean on, boolean outer) {
        if (on) {
            return 1f/6f;
        } else if (outer) {
            return 0.8333334f;
        } else {
            return 0.5f;
        }
    }

}
