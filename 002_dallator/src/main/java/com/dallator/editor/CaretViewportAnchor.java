package com.dallator.editor;

import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretNavigator2;
import com.dallator.edf.caret.CaretState;
import com.dallator.edf.caret.CaretStateListener;
import com.dallator.util.GeneralUtils;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.CaretPosition;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Keeps the caret's place in the viewport while the view is changed. The anchor point is the dot insertion point
 * unless there is a selection, in which case the start of the selection is used. If that point is not visible
 * but its box intersects the visible viewport rectangle, the box location becomes the anchor.
 */

class CaretViewportAnchor {
    // // //  fields  // // //

    /**
     * The component we're observing
     */
    private ComponentHost host;
    /**
     * The caret we're listening to
     */
    private Caret caret;
    /**
     * The viewport to monitor. If this is reallocated, this object makes a new registration.
     */
    JViewport viewport;
    /**
     * Viewport scroll listener. This is null until there is a viewport.
     */
    ViewportScrollListener scrollListener;
    /**
     * The active anchor. This is null whenever we're not acquiring the anchor.
     */
    Object anchor;
    /**
     * This is set to true when an anchor is captured and until the view changes,
     * clearing various calculated anchor data fields.
     */
    private boolean anchored;
    /**
     * The position in the document that defines the caret to be restored.
     * Lazy allocated on demand.
     */
    private BoundaryPoint anchorPosition;
    /**
     * The point in the viewrect where the anchorPosition should be pinned. Lazy allocated on demand.
     */
    private Point anchorPoint;
    /**
     * The offset of the anchor point within the anchor box. Currently always zero.
     */
    private int anchorOffset;
    /**
     * Component size. If this changes, the anchor is discarded
     */
    private Dimension savedSize;
    /**
     * The last view rectangle. If this changes, the anchor is discarded
     */
    private Rectangle savedViewRect;

    /**
     * Listeners are registered once here and never removed, so this object lives as long as the
     * host. A null host leaves the caret null and the anchor inert.
     */
    public CaretViewportAnchor(ComponentHost host) {
        this.host = host;
        if (host != null) {
            caret = host.getCaret();
            host.addComponentListener(new ResizeListener());
            host.addPropertyChangeListener("viewport", new ViewportTracker());
        }
        if (caret != null) {
            caret.addCaretListener(new CaretListener());
        }
    }

    // // //  operations  // // //

    /**
     * Initiate the anchor mechanism, saving the current state. A non-null value is
     * returned if no anchor is active and the host is initialized. The call must be later paired, by passing this
     * value to releaseAnchor()
     */
    public Object acquireAnchor() {
        // host is dereferenced before the null check below, so a null host fails here. The fresh
        // Object is a token: only the identical instance releases the anchor.
        if (anchor == null && host.isInitialized()) {
            anchor = new Object();
            try {
                // A failure while capturing is logged, but the token is still returned so the
                // caller's paired release stays balanced.
                captureAnchor();
            } catch (Throwable e) {
                if (host != null) {
                    host.getLog().throwable(e);
                }
            }
            return anchor;
        }
        return null;
    }

    /**
     * Ends the anchor mechanism, restoring the anchor to the viewport. The anchor must be
     * non-null and provided by a previous call to acquireAnchor
     */
    public void releaseAnchor(Object anchor) {
        // Identity comparison means a stale or foreign token is ignored; nested acquire calls get
        // null and cannot release the outer anchor.
        if (anchor != null && anchor == this.anchor) {
            try {
                restoreAnchor();
                // The size and view rect are recorded after scrolling, so the scroll this method
                // causes does not count as a view change in reset.
                recordViewState();
            } catch (Throwable e) {
                if (host != null) {
                    host.getLog().throwable(e);
                }
            }
            // Cleared even when restoring failed, so a later acquire can start again.
            this.anchor = null;
        }
    }

    /**
     * Returns true if currently working on an anchor. The anchor variable is not equal to null.
     */
    public boolean isAnchored() {
        return anchor != null;
    }

    /**
     * Capture the current state as an anchor. Do nothing if already anchored or if there is no caret or viewport.
     */
    private void captureAnchor() {
        if (!anchored && caret != null && viewport != null) {
            // The viewport rectangle has zoom removed first so the anchor point is found in
            // unzoomed coordinates.
            captureAnchorPoint(host.removeZoom(host.getViewPortRectangle()));
            // Set even when no position was found; restoreAnchor then does nothing because
            // anchorPoint stays null.
            anchored = true;
        }
    }

    /**
     * Scroll the viewport so that the anchorposition is at the anchor point.
     * Do nothing if not anchored or anchor does not exist
     */
    private void restoreAnchor() {
        if (anchored && anchorPoint != null) {
            CaretNavigator2 selectionManager = caret.getSelectionManager();
            if (selectionManager != null) {
                // The position is looked up again from the saved boundary point because the boxes
                // may have been rebuilt since capture.
                CaretPosition position = selectionManager.caretAt(anchorPosition.getContainer(),
                        anchorPosition.getOffset());
                Point anchorLoc = getAbsoluteLocation(position);
                if (anchorLoc != null) {
                    /* Scroll the anchor position back to the anchor point. */
                    host.scrollToViewport(anchorLoc.x, anchorLoc.y,
                            anchorPoint.x, anchorPoint.y);
                }
            }
        }
    }

    /**
     * Record the current window size and view rectangle
     */
    private void recordViewState() {
        if (anchored) {
            savedSize = host.getSize();
            savedViewRect = viewport.getViewRect();
        }
    }

    /**
     * Removes any existing anchor point data unless an anchor is active. Without force, the data is
     * only removed if the component was resized or the view rectangle changed.
     */
    void reset(boolean force) {
        // Never clears while a token is outstanding, so scrolls and resizes during an
        // acquire/release pair keep the captured anchor.
        if (!isAnchored() && anchored && (force || viewChanged())) {
            anchored = false;
            anchorPosition = null;
            anchorPoint = null;
            anchorOffset = 0;
            savedSize = null;
            savedViewRect = null;
        }
    }

    /**
     * Returns true if the viewport or size changed since last capturing an anchor
     */
    private boolean viewChanged() {
        // Both saved values are null until release records them, so any non-null size or view rect
        // counts as a change then.
        return !GeneralUtils.isEqual(host.getSize(), savedSize) ||
               !GeneralUtils.isEqual(viewport.getViewRect(), savedViewRect);
    }

    // // //  worker methods  // // //

    /**
     * Given the current state, find the anchor point and record the caret position and location there.
     */
    private void captureAnchorPoint(Rectangle viewRect) {
        Point point = findAnchorPoint(viewRect);
        if (point != null) {
            ViewRoot viewRoot = host.getViewRoot();
            CaretPosition position =
                    caret.getSelectionManager().caretAtPoint((int) viewRoot.getCorePixel(point.x),
                            (int) viewRoot.getCorePixel(point.y));
            if (position != null) {
                anchorPosition = new BoundaryPoint(position);
                anchorPoint = getAnchorLocation(position);
                anchorOffset = getAnchorOffset(position);
            }
        }
    }

    /**
     * Find the first visible point in terms of our viewRect
     */
    private Point findAnchorPoint(Rectangle viewRect) {
        CaretPosition caret = findSelectionBox();
        if (caret != null) {
            /* Use the caret point itself if it is visible */
            Point point = caret.getOriginalPoint();
            // The caret point is compared directly with the unzoomed view rectangle.
            if (viewRect.contains(point)) {
                return point;
            }
            /* Otherwise anchor at the start of the caret's block box */
            Rectangle rect = getBoxRectangle(caret.getView());
            if (rect != null && viewRect.intersects(rect)) {
                return rect.getLocation();
            }
        }
        /* No caret or no visible box. Use a point near the top center of the view */
        return new Point(viewRect.x + (viewRect.width / 2), viewRect.y + 32);
    }

    /**
     * Find the caret position of the dot, or of the start of the selection
     */
    private CaretPosition findSelectionBox() {
        BoundaryPoint point;
        CaretNavigator2 navigator;
        // A dot takes precedence; the selection start is used only when there is no dot.
        if (caret.hasDot()) {
            point = caret.getDot();
            navigator = caret.getSelectionManager();
            if (point != null && navigator != null) {
                return navigator.caretAt(point.getContainer(), point.getOffset());
            }
        } else if (caret.hasSelection()) {
            point = caret.getMinBoundaryPoint();
            navigator = caret.getSelectionManager();
            if (point != null && navigator != null) {
                return navigator.caretAt(point.getContainer(), point.getOffset());
            }
        }
        return null;
    }

    /**
     * Return the anchor point to remember, converted from the host to the viewport. If the position
     * has no box, (32, 32) is used.
     */
    private Point getAnchorLocation(CaretPosition position) {
        Point loc = getAbsoluteLocation(position);
        if (loc != null) {
            // Stored in viewport coordinates so it can be handed back to scrollToViewport as the
            // target point.
            return SwingUtilities.convertPoint(host, loc, viewport);
        } else {
            // Fixed fallback in viewport coordinates when the position has no block box.
            return new Point(32, 32);
        }
    }

    /**
     * Return the anchor offset to remember. This is currently always zero.
     */
    private int getAnchorOffset(CaretPosition position) {
        return 0;
    }

    /**
     * Return the absolute pixel location in the editor for the given position.
     */
    private Point getAbsoluteLocation(CaretPosition position) {
        if (position != null) {
            // Block boxes are used so anchoring stays stable when inline boxes reflow within the
            // line.
            BoxView blockBox = toBlockBox(position.getView());
            Point pt = getBoxPoint(blockBox);
            if (pt != null) {
                return host.makeAbsolute(pt);
            }
        }
        return null;
    }

    /**
     * If the box is inline, return its containing block box.
     */
    private BoxView toBlockBox(BoxView box) {
        if (box != null && box.isInline()) {
            return box.getContainingBlockBox();
        }
        return box;
    }

    /**
     * Return the location used to scroll the view so that the box is just inside the anchor point.
     * This returns the upper left of the block or the upper right for rtl blocks.
     */
    private Point getBoxPoint(BoxView box) {
        if (box != null) {
            Rectangle rect = box.getPaddingRectangle();
            if (box.isLeftToRightDirection()) {
                return new Point(rect.x, rect.y);
            } else {
                // For right-to-left blocks the last pixel column is used, e.g. x 10 and width 100
                // give x 109.
                return new Point(rect.x + rect.width - 1, rect.y);
            }
        }
        return null;
    }

    /**
     * Return the padding rectangle of the box's block box in CSS coordinates
     */
    private Rectangle getBoxRectangle(BoxView box) {
        if (box != null) {
            box = toBlockBox(box);
            if (box != null) {
                return host.getViewRoot().getCssRectangle(box.getPaddingRectangle());
            }
        }
        return null;
    }

    // // //  helper classes  // // //

    /**
     * Listens to changes in the component's viewport
     */
    class ViewportTracker implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            JViewport newPort = (JViewport) evt.getNewValue();
            // Swapping listeners only on a real change avoids a double registration on the same
            // viewport.
            if (!GeneralUtils.isEqual(newPort, viewport)) {
                if (viewport != null) {
                    viewport.removeChangeListener(scrollListener);
                    viewport = null;
                    scrollListener = null;
                }
                if (newPort != null) {
                    viewport = newPort;
                    scrollListener = new ViewportScrollListener();
                    viewport.addChangeListener(scrollListener);
                }
            }
        }
    }

    /**
     * Listens for scrolling in the viewport
     */
    class ViewportScrollListener implements ChangeListener {
        @Override
        public void stateChanged(ChangeEvent evt) {
            // Scrolling keeps the anchor unless the view rect actually differs from the recorded
            // one.
            reset(false);
        }
    }

    /**
     * Listens for resize events
     */
    class ResizeListener extends ComponentAdapter {
        @Override
        public void componentResized(ComponentEvent e) {
            reset(false);
        }
    }

    /**
     * Listens to caret events, discarding anchors when the selection changes
     */
    class CaretListener implements CaretStateListener {
        @Override
        public void onCaretStateChanged(CaretState state) {
            // Any caret change forces the anchor away, since the anchored position is no longer
            // the caret's.
            reset(true);
        }
    }
}
