/*
 * Keeps the state needed to put the view back in place around a context-menu run that removes the
 * editor's zoom. begin opens a run with a fresh token. Once per zoom-free period, it also removes
 * zoom and records an anchor: a document boundary near the caret and its block's offset in the
 * viewport. end, given the same token, scrolls so that block returns to that offset and then
 * records the component size and view rectangle. Listeners on the component, the caret and the
 * current viewport call reset, which clears the saved state only while no run is active: always on
 * a caret change, and on resize or viewport events only if the size or view rectangle differ from
 * what was saved.
 */
package com.dallator.edf;

import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretEvent;
import com.dallator.edf.caret.CaretListener;
import com.dallator.edf.caret.SelectionManager;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.BoxViewBoundary;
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
 * Makes context menu specific preparations.
 */
class ContextInfo {

  private EditorComponent component;

  private Caret caret;

  /**
   * Set only by ViewportChangedListener, so it stays null until the component reports a "viewport"
   * property change, and zoom removal is skipped while it is null.
   */
  JViewport viewport;

  // Listener installed on the current viewport.
  ViewportListener viewportListener;

  // The token for runs of the manager.
  Object runToken;

  /**
   * True from the removal of zoom until reset, so zoom is removed and the anchor captured only
   * once per period.
   */
  private boolean zoomRemoved;

  // Boundary point representing the position where the popup has been posted.
  private BoundaryPoint anchorPoint;

  // Position of the anchor's block in viewport coordinates.
  private Point savedOffset;

  // Baseline of the anchor position.
  private int savedBaseline;

  // Component size before running the menu.
  private Dimension savedSize;

  // Viewport position before running the menu.
  private Rectangle savedViewRect;

  /**
   * Creates a context information object holding
   * state required for running a context menu.
   */
  public ContextInfo(EditorComponent component) {
    // With a null component no listeners are installed and caret stays null.
    this.component = component;
    if (this.component != null) {
      this.caret = this.component.getCaret();
      this.component.addComponentListener(new ComponentComponentListener());
      this.component.addPropertyChangeListener("viewport",
          new ViewportChangedListener());
    }
    if (caret != null) {
      caret.addCaretListener(new ComponentCaretListener());
    }
  }

  // Setup for the context menu.
  public Object begin() {
    // Returns null if a run is already active or the component is not initialized. The caller must
    // pass the returned token to end. A failure while removing zoom is logged, but the run still
    // starts.
    if (this.runToken == null && this.component.isInitialized()) {
      this.runToken = new Object();
      try {
        removeZoomOnce();
      } catch (Throwable t) {
        if (this.component != null) {
          this.component.getLog().throwable(t);
        }
      }
      return this.runToken;
    }
    else {
      return null;
    }
  }

  // Cleanup at close of context menu.
  public void end(Object token) {
    // Tokens are compared by identity, so a null or stale token is ignored. The token is cleared
    // even when scrolling fails.
    if (this.runToken != null && token == this.runToken) {
      try {
        // runToken is still set while scrolling, so viewport events caused by the scroll do not
        // reset anything. Saving afterwards means later events are compared against the view as it
        // is after the scroll.
        scrollToCaret();
        saveViewportState();
      } catch (Throwable t) {
        if (this.component != null) {
          this.component.getLog().throwable(t);
        }
      }
      this.runToken = null;
    }
  }

  // Determine whether this object is inside a run.
  public boolean isRunning() {
    return this.runToken != null;
  }

  /**
   * The component removes the zoom for the current view rectangle, and the rectangle it returns is
   * used to find the anchor.
   */
  private void removeZoomOnce() {
    if (!zoomRemoved && caret != null && viewport != null) {
      Rectangle viewBounds = this.component.getViewPortRectangle();
      captureAnchor(this.component.removeZoom(viewBounds));
      zoomRemoved = true;
    }
  }

  /**
   * Recomputes where the anchor's block lies at the current zoom and scrolls so it lands at
   * savedOffset in the viewport. anchorPoint is always set whenever savedOffset is, because
   * captureAnchor sets both and reset clears both.
   */
  private void scrollToCaret() {
    if (zoomRemoved && savedOffset != null) {
      SelectionManager manager = caret.getSelectionManager();
      if (manager != null) {
        BoxViewBoundary boundary = manager.getCaretDot(anchorPoint.getContainer(),
            anchorPoint.getOffset());
        Point p = computeZoomedPoint(boundary);
        if (p != null) {
          this.component.scrollToViewport(p.x, p.y, savedOffset.x,
              savedOffset.y);
        }
      }
    }
  }

  private void saveViewportState() {
    if (zoomRemoved) {
      savedSize = this.component.getSize();
      savedViewRect = this.viewport.getViewRect();
    }
  }

  /**
   * force is true for caret updates and false for viewport and resize events, which clear the
   * state only when the size or view rectangle has changed. During a run nothing is cleared.
   */
  void reset(boolean force) {
    if (!isRunning() && zoomRemoved && (force || viewportChanged())) {
      zoomRemoved = false;
      anchorPoint = null;
      savedOffset = null;
      savedBaseline = 0;
      savedSize = null;
      savedViewRect = null;
    }
  }

  private boolean viewportChanged() {
    return !SystemToolkit.objectEquals(component.getSize(), savedSize)
        || !SystemToolkit.objectEquals(viewport.getViewRect(), savedViewRect);
  }

  /**
   * The chosen view point is converted to core pixels by the view root before the box boundary
   * under it is looked up.
   */
  private void captureAnchor(Rectangle view) {
    Point p = findAnchorPoint(view);
    if (p != null) {
      ViewRoot root = component.getViewRoot();
      BoxViewBoundary boundary = caret.getSelectionManager().getBoxViewBoundary(
          (int) root.getCorePixel(p.x),
          (int) root.getCorePixel(p.y));
      if (boundary != null) {
        anchorPoint = new BoundaryPoint(boundary);
        savedOffset = computeScrollTarget(boundary);
        savedBaseline = computeBaseline(boundary);
      }
    }
  }

  /**
   * Uses the caret position if it lies in the view. Otherwise it uses the top-left of the caret's
   * block if that block intersects the view. Otherwise it uses a point centred horizontally, 32
   * pixels below the view top. Example: view (0,100,800,600) gives (400,132).
   */
  private Point findAnchorPoint(Rectangle view) {
    BoxViewBoundary boundary = getCaretBoundary();
    if (boundary != null) {
      Point position = boundary.getPosition();
      if (view.contains(position)) {
        return position; 
      }
      Rectangle candidate = getViewCssRectangle(boundary.getView());
      if (candidate != null && view.intersects(candidate)) {
        return candidate.getLocation();
      }
    }
    return new Point(view.x + view.width / 2, view.y + 32);
  }

  /**
   * With a selection and no dot, the selection's minimum boundary point stands in for the caret.
   */
  private BoxViewBoundary getCaretBoundary() {
    if (caret.hasDot()) {
      BoundaryPoint dot = caret.getDot();
      SelectionManager manager = caret.getSelectionManager();
      if (dot != null && manager != null) {
        return manager.getCaretDot(dot.getContainer(), dot.getOffset());
      }
    }
    else if (caret.hasSelection()) {
      BoundaryPoint p = caret.getMinBoundaryPoint();
      SelectionManager manager = caret.getSelectionManager();
      if (p != null && manager != null) {
        return manager.getCaretDot(p.getContainer(), p.getOffset());
      }
    }
    return null;
  }

  // Compute the scroll target for the specified boundary point.
  private Point computeScrollTarget(BoxViewBoundary dot) {
    // When no block point can be found, it falls back to (32,32) in viewport coordinates.
    Point p = computeZoomedPoint(dot);
    if (p != null) {
      return SwingUtilities.convertPoint(component, p, viewport);
    }
    else {
      return new Point(32, 32);
    }
  }

  private int computeBaseline(BoxViewBoundary dot) {
    // XXX - implement
    return 0;
  }

  /**
   * CSS coordinates are scaled by the current zoom and rounded. Example: (100,250) at zoom 1.5
   * gives (150,375).
   */
  private Point computeZoomedPoint(BoxViewBoundary boundary) {
    if (boundary != null) {
      BlockBox block = getBlockForInline(boundary.getView());
      Point p = getViewCssPoint(block);
      if (p != null) {
        float zoom = this.component.getZoom();
        p.x = Math.round(p.x * zoom);
        p.y = Math.round(p.y * zoom);
        return p;
      }
    }
    return null;
  }

  /**
   * An inline box is replaced by its containing block box. The instanceof check fails for null, so
   * a missing container falls back to the box itself.
   */
  private BlockBox getBlockForInline(BlockBox view) {
    if (view != null && view.isInline()) {
      BlockBox p = view.getContainingBlockBox();
      if (p instanceof BlockBox) {
        return p;
      }
    }
    return view;
  }

  /**
   * Returns the padding box's top-left corner for left-to-right blocks, and its top-right corner
   * (x+width-1) for right-to-left ones, so the anchor follows the block's start edge.
   */
  private Point getViewCssPoint(BlockBox view) {
    if (view != null) {
      Rectangle r =
          component.getViewRoot().getCssRectangle(view.getPaddingBox().toRectangle());
      if (view.isLeftToRightDirection()) {
        return new Point(r.x, r.y);
      }
      else {
        return new Point(r.x + r.width - 1, r.y);
      }
    }
    return null;
  }

  private Rectangle getViewCssRectangle(BlockBox view) {
    if (view != null) {
      BlockBox blockView = getBlockForInline(view);
      if (blockView != null) {
        return component.getViewRoot().getCssRectangle(
            blockView.getPaddingBox().toRectangle());
      }
    }
    return null;
  }

  // Listen for viewport changes on our component.
  class  ViewportChangedListener implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent evt) {
      // The new value may be null. The old viewport's listener is removed first, so only one
      // viewport is listened to at a time.
      JViewport vp = (JViewport) evt.getNewValue();
      if (!SystemToolkit.objectEquals(vp, viewport)) {
        // Uninstall last.
        if (viewport != null) {
          viewport.removeChangeListener(viewportListener);
          viewport = null;
          viewportListener = null;
        }
        // Install viewport.
        if (vp != null) {
          viewport = vp;
          viewportListener = new ViewportListener();
          viewport.addChangeListener(viewportListener);
        }
      }
    }
  }

  // Listen for events on viewport
  class ViewportListener implements ChangeListener {
    public void stateChanged(ChangeEvent evt) {
      // A scroll or view change clears the saved state only if the view differs from the state
      // recorded by end.
      reset(false);
    }
  }

  /**
   * Listens to component change.
   */
  class ComponentComponentListener extends ComponentAdapter {
    public ComponentComponentListener() {
    }
    public void componentResized(ComponentEvent evt) {
      reset(false);
    }
  }

  // Listen for caret changes on our component
  class ComponentCaretListener implements CaretListener {
    public void caretUpdate(CaretEvent evt) {
      // Any caret movement outside a run discards the anchor, so the next run captures a new one.
      reset(true);
    }
  }
}
