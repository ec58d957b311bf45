/*
 * Scrolls the viewport that encloses a component, either at once or as an eased animation driven
 * by a Swing Timer, and keeps track of which viewport and scroll pane currently enclose it.
 * setComponent attaches a hierarchy listener so that the viewport and scroll pane are found again
 * when the parent changes; viewport and scroll pane changes fire bean property changes, and
 * viewport change events are passed on to registered ChangeListeners. All scroll entry points
 * reach scroll(int,int,boolean), which finishes any running animation first; an animated scroll
 * precomputes per-step deltas, and ScrollListener applies one of them per timer tick until
 * finishAnimation stops it. The fields animating, stepIndex, xDeltas/yDeltas and pendingX/pendingY
 * are shared between these methods and the timer callback.
 */
package com.dallator.util.swing;

import com.dallator.util.ListenerList;
import com.dallator.util.SystemToolkit;
import com.dallator.util.beans.BeanObject;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ScrollSupport extends BeanObject {

   public static final String VIEWPORT_PROPERTY_NAME = "viewport";

   public static final String SCROLL_PANE_PROPERTY_NAME = "scrollPane";

   /**
    * These handlers hold no state, so one instance of each is shared by every ScrollSupport; each
    * one casts the listener and event to the types it dispatches to.
    */
   static final StateChangedHandler stateChangedHandler = new StateChangedHandler();

   static final ScrollingStartHandler scrollingStartHandler = new ScrollingStartHandler();

   static final ScrollingEndHandler scrollingEndHandler = new ScrollingEndHandler();

   JComponent component;

   /**
    * Number of timer ticks an animation is split into; computeDeltas makes arrays of this length
    * and remainingTotal reads them up to this bound.
    */
   int animationSteps = 11;

   /**
    * Granularity splits an interrupted animation's unscrolled rest: the part below the granularity
    * is scrolled at once, and the multiple of it is carried in pendingX/pendingY.
    */
   int animationGranularityX = 1;

   int animationGranularityY = 1;

   private JViewport viewport;

   private JScrollPane scrollPane;

   ListenerList scrollSupportListeners;

   ListenerList viewportChangeListeners;

   private ComponentHierarchyListener componentHierarchyListener;

   private ViewportChangeListener viewportChangeListener;

   /**
    * Repeating timer with a 1 ms delay; each tick applies one precomputed step through
    * ScrollListener.
    */
   Timer scrollTimer = new Timer(1, new ScrollListener());

   /**
    * True from startAnimation until finishAnimation; startAnimation ignores requests while it is
    * set, and ticks do nothing once it is cleared.
    */
   boolean animating;

   int[] xDeltas;

   /**
    * Distance carried over from an interrupted animation, added to the next animated scroll on the
    * same axis when the signs agree.
    */
   int pendingX;

   int[] yDeltas;

   int pendingY;

   /**
    * Index of the next delta to apply; remainingTotal sums the deltas from here onward.
    */
   int stepIndex;

   public ScrollSupport() {
      super();
   }

   public ScrollSupport(JComponent component) {
      super();
      setComponent(component);
   }

   /**
    * finishAnimation runs before the field is reassigned, so any leftover distance is scrolled
    * through the old component; pending distance is then dropped so it never carries over to the
    * new one.
    */
   public void setComponent(JComponent component) {
      if (component != this.component) {
         finishAnimation();
         pendingX = 0;
         pendingY = 0;
         if (this.component != null) this.component.removeHierarchyListener(componentHierarchyListener);
         this.component = component;
         if (component != null) {
            if (componentHierarchyListener == null) componentHierarchyListener = new ComponentHierarchyListener();
            component.addHierarchyListener(componentHierarchyListener);
         } else {
            // The listener is dropped with a null component, and the next non-null component gets
            // a new one.
            componentHierarchyListener = null;
         }
         setViewport(SwingToolkit.getViewport(component));
         setScrollPane(SwingToolkit.getScrollPane(component));
      }
   }

   public JComponent getComponent() {
      return component;
   }

   public void setAnimationSteps(int animationSteps) {
      this.animationSteps = animationSteps;
   }

   public int getAnimationSteps() {
      return animationSteps;
   }

   public void setAnimationGranularityX(int granularity) {
      // Clamped to at least 1 so the modulo in finishAnimation never divides by zero.
      animationGranularityX = Math.max(granularity, 1);
   }

   public int getAnimationGranularityX() {
      return animationGranularityX;
   }

   public void setAnimationGranularityY(int granularity) {
      animationGranularityY = Math.max(granularity, 1);
   }

   public int getAnimationGranularityY() {
      return animationGranularityY;
   }

   public void addScrollSupportListener(ScrollSupportListener listener) {
      if (listener != null) {
         if (scrollSupportListeners == null) scrollSupportListeners = new ListenerList();
         scrollSupportListeners.add(listener);
      }
   }

   public void removeScrollSupportListener(ScrollSupportListener listener) {
      if (scrollSupportListeners != null && listener != null) scrollSupportListeners.remove(listener);
   }

   /**
    * Moves the change listener from the old viewport to the new one before firing the property
    * change with both values.
    */
   void setViewport(JViewport viewport) {
      if (viewport != this.viewport) {
         JViewport oldViewport = this.viewport;
         this.viewport = viewport;
         if (oldViewport != null) oldViewport.removeChangeListener(viewportChangeListener);
         if (viewport != null) {
            if (viewportChangeListener == null) viewportChangeListener = new ViewportChangeListener();
            viewport.addChangeListener(viewportChangeListener);
         } else {
            viewportChangeListener = null;
         }
         firePropertyChange(VIEWPORT_PROPERTY_NAME, oldViewport, viewport);
      }
   }

   public JViewport getViewport() {
      return viewport;
   }

   public boolean hasViewport() {
      return viewport != null;
   }

   public void addViewportChangeListener(ChangeListener listener) {
      if (listener != null) {
         if (viewportChangeListeners == null) viewportChangeListeners = new ListenerList();
         viewportChangeListeners.add(listener);
      }
   }

   public void removeViewportChangeListener(ChangeListener listener) {
      if (viewportChangeListeners != null) viewportChangeListeners.remove(listener);
   }

   void setScrollPane(JScrollPane scrollPane) {
      if (scrollPane != this.scrollPane) {
         JScrollPane oldScrollPane = this.scrollPane;
         this.scrollPane = scrollPane;
         firePropertyChange(SCROLL_PANE_PROPERTY_NAME, oldScrollPane, scrollPane);
      }
   }

   public JScrollPane getScrollPane() {
      return scrollPane;
   }

   public boolean hasScrollPane() {
      return scrollPane != null;
   }

   /**
    * ratio is a fraction of the viewport size telling where the point should land; for a 400x300
    * viewport, ratio (0.5, 0.5) gives offset (200, 150), which centres the point.
    */
   public void scrollToViewport(Point2D.Double point, Point2D.Double ratio, boolean animate) {
      if (ratio != null && viewport != null) scrollToViewport(point, (int)Math.round(viewport.getWidth() * ratio.x), (int)Math.round(viewport.getHeight() * ratio.y), animate);
   }

   public void scrollToViewport(Point2D.Double point, int x, int y, boolean animate) {
      // point is a fraction of the component size; (0.25, 1.0) on an 800x600 component gives (200,
      // 600).
      if (point != null && viewport != null) scrollToViewport((int)Math.round(component.getWidth() * point.x), (int)Math.round(component.getHeight() * point.y), x, y, animate);
   }

   /**
    * The target is converted into view coordinates, and the current view position plus the offset
    * are subtracted to give a distance; for a view position (100, 0), a converted point (500, 40)
    * and an offset (200, 150), that is a scroll of (200, -110). Pending distance is cleared so the
    * absolute target is not overshot, and the view position is read after finishAnimation has
    * scrolled its remainder.
    */
   public void scrollToViewport(int x, int y, int offsetX, int offsetY, boolean animate) {
      if (viewport != null) {
         finishAnimation();
         pendingX = 0;
         pendingY = 0;
         final Point viewPosition = viewport.getViewPosition();
         final Point point = SwingUtilities.convertPoint(component, x, y, viewport.getView());
         scroll(point.x - viewPosition.x - offsetX, point.y - viewPosition.y - offsetY, animate);
      }
   }

   /**
    * A count of zero does nothing; otherwise the component's unit increment for this direction is
    * multiplied by the count.
    */
   public void scrollUnitUp(int units, boolean animate) {
      if (units != 0) {
         finishAnimation();
         scroll(0, SwingToolkit.getUnitIncrementUp(component) * units, animate);
      }
   }

   public void scrollBlockUp(int blocks, boolean animate) {
      if (blocks != 0) {
         finishAnimation();
         scroll(0, SwingToolkit.getBlockIncrementUp(component) * blocks, animate);
      }
   }

   public void scrollUnitDown(int units, boolean animate) {
      if (units != 0) {
         finishAnimation();
         scroll(0, SwingToolkit.getUnitIncrementDown(component) * units, animate);
      }
   }

   public void scrollBlockDown(int blocks, boolean animate) {
      if (blocks != 0) {
         finishAnimation();
         scroll(0, SwingToolkit.getBlockIncrementDown(component) * blocks, animate);
      }
   }

   public void scrollUnitLeft(int units, boolean animate) {
      if (units != 0) {
         finishAnimation();
         scroll(SwingToolkit.getUnitIncrementLeft(component) * units, 0, animate);
      }
   }

   public void scrollBlockLeft(int blocks, boolean animate) {
      if (blocks != 0) {
         finishAnimation();
         scroll(SwingToolkit.getBlockIncrementLeft(component) * blocks, 0, animate);
      }
   }

   public void scrollUnitRight(int units, boolean animate) {
      if (units != 0) {
         finishAnimation();
         scroll(SwingToolkit.getUnitIncrementRight(component) * units, 0, animate);
      }
   }

   public void scrollBlockRight(int blocks, boolean animate) {
      if (blocks != 0) {
         finishAnimation();
         scroll(SwingToolkit.getBlockIncrementRight(component) * blocks, 0, animate);
      }
   }

   /**
    * Unit wheel scrolls use the event's scroll amount as the unit count, and block scrolls always
    * move one block. The event is consumed only when a scroll was requested, so other scroll types
    * and a zero amount pass through to other handlers.
    */
   public void scrollByMouseWheelEvent(MouseWheelEvent event, boolean animate) {
      if (event != null) {
         final int rotation = event.getWheelRotation();
         if (rotation != 0) {
            switch (event.getScrollType()) {
               case MouseWheelEvent.WHEEL_UNIT_SCROLL:
                  final int scrollAmount = event.getScrollAmount();
                  if (scrollAmount != 0) {
                     finishAnimation();
                     if (rotation < 0)
                        scrollUnitUp(scrollAmount, animate);
                     else
                        scrollUnitDown(scrollAmount, animate);
                     event.consume();
                  }
                  break;
               case MouseWheelEvent.WHEEL_BLOCK_SCROLL:
                  finishAnimation();
                  if (rotation < 0)
                     scrollBlockUp(1, animate);
                  else
                     scrollBlockDown(1, animate);
                  event.consume();
            }
         }
      }
   }

   public void scroll(Point point, boolean animate) {
      if (point != null) scroll(point.x, point.y, animate);
   }

   /**
    * A zero distance on both axes does nothing and fires no events. Any running animation is
    * finished first, so its unscrolled remainder is either applied or carried into this request
    * when it is animated, and dropped otherwise.
    */
   public void scroll(int x, int y, boolean animate) {
      if (x != 0 || y != 0) {
         finishAnimation();
         if (animate) {
            startAnimation(x, y);
         } else {
            // An immediate scroll drops any carried distance. The end event sits in a finally
            // block so listeners get it even if scrolling throws.
            pendingX = 0;
            pendingY = 0;
            if (scrollSupportListeners != null && scrollSupportListeners.hasContent())
               scrollSupportListeners.fireEvent(new ScrollSupportStartEvent(x, y), scrollingStartHandler);
            try {
               SwingToolkit.scroll(component, x, y);
            } finally {
               if (scrollSupportListeners != null && scrollSupportListeners.hasContent())
                  scrollSupportListeners.fireEvent(scrollingEndHandler);
            }
         }
      }
   }

   /**
    * A pending distance whose sign, as given by SystemToolkit.sign, differs from the new request
    * is dropped; otherwise it is added to the request before the deltas are computed. The start
    * event reports only the requested x and y, and it is fired and the timer started even if
    * computing the deltas throws.
    */
   final void startAnimation(int x, int y) {
      if (!animating) {
         animating = true;
         try {
            stepIndex = 0;
            if (SystemToolkit.sign(pendingX) != SystemToolkit.sign(x)) pendingX = 0;
            xDeltas = computeDeltas(x + pendingX);
            pendingX = 0;
            if (SystemToolkit.sign(pendingY) != SystemToolkit.sign(y)) pendingY = 0;
            yDeltas = computeDeltas(y + pendingY);
            pendingY = 0;
         } finally {
            if (scrollSupportListeners != null && scrollSupportListeners.hasContent())
               scrollSupportListeners.fireEvent(new ScrollSupportStartEvent(x, y), scrollingStartHandler);
            scrollTimer.start();
         }
      }
   }

   /**
    * Java's % keeps the dividend's sign, so with 47 pixels left and a granularity of 10, 7 is
    * scrolled now and 40 is carried; with -47 the split is -7 and -40. With the default
    * granularity of 1, nothing is scrolled here and the whole rest is carried. Only a later
    * animated scroll uses the carried distance.
    */
   final void finishAnimation() {
      if (animating) {
         animating = false;
         try {
            scrollTimer.stop();
            // only the remainder below the granularity is scrolled now; the rest is carried into the next animation
            int x = remainingTotal(xDeltas);
            int remainderX = x % animationGranularityX;
            int y = remainingTotal(yDeltas);
            int remainderY = y % animationGranularityY;
            SwingToolkit.scroll(component, remainderX, remainderY);
            pendingX = x - remainderX;
            pendingY = y - remainderY;
         } finally {
            if (scrollSupportListeners != null && scrollSupportListeners.hasContent())
               scrollSupportListeners.fireEvent(scrollingEndHandler);
         }
      }
   }

   /**
    * Each delta is the rounded cumulative eased position minus the sum so far, so rounding errors
    * never add up and the deltas sum to round(total * easeCurve(1)), which is total. For total 10
    * and 2 steps, easeCurve(0.5) ≈ 0.6875 gives a cumulative 7, so the deltas are [7, 3].
    */
   private final int[] computeDeltas(int total) {
      final int[] result = new int[animationSteps];
      int previous = 0;
      for (int i = 1; i <= animationSteps; i++) {
         int delta = (int)Math.round(total * easeCurve((float)i / (float)animationSteps)) - previous;
         result[i - 1] = delta;
         previous += delta;
      }
      return result;
   }

   /**
    * Cubic Bézier in Bernstein form with control values 0, 0.50001, 0.99999 and 1; it gives 0 at t
    * = 0 and exactly 1 at t = 1.
    */
   private final double easeCurve(double t) {
      return 3 * Math.pow(1 - t, 2) * t * 0.50001 + 3 * (1 - t) * t * t * 0.99999 + t * t * t;
   }

   /**
    * Null deltas mean no animation has been computed yet, which counts as nothing left to scroll.
    */
   private final int remainingTotal(int[] deltas) {
      if (deltas != null) {
         int result = 0;
         for (int i = stepIndex; i < animationSteps; i++) result += deltas[i];
         return result;
      }
      return 0;
   }

   /**
    * Only parent changes cause a new lookup; any Throwable is printed instead of being passed up
    * through hierarchy event dispatch.
    */
   final class ComponentHierarchyListener implements HierarchyListener {
      public void hierarchyChanged(HierarchyEvent event) {
         if ((event.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0) {
            try {
               setViewport(SwingToolkit.getViewport(component));
               setScrollPane(SwingToolkit.getScrollPane(component));
            } catch (Throwable throwable) {
               throwable.printStackTrace();
            }
         }
      }
   }

   /**
    * Passes the viewport's own ChangeEvent on unchanged to the listeners registered through
    * addViewportChangeListener.
    */
   final class ViewportChangeListener implements ChangeListener {
      public void stateChanged(ChangeEvent event) {
         if (viewportChangeListeners != null) viewportChangeListeners.fireEvent(event, stateChangedHandler);
      }
   }

   /**
    * Each tick applies the current step and then advances; the finally block moves stepIndex
    * forward even if scrolling throws, and after the last step finishAnimation stops the timer
    * with nothing left to carry.
    */
   final class ScrollListener implements ActionListener {
      public void actionPerformed(ActionEvent event) {
         if (animating) {
            if (hasMoreSteps()) {
               try {
                  SwingToolkit.scroll(component, xDeltas[stepIndex], yDeltas[stepIndex]);
               } finally {
                  stepIndex++;
                  if (!hasMoreSteps()) finishAnimation();
               }
            } else {
               finishAnimation();
            }
         }
      }

      private final boolean hasMoreSteps() {
         return stepIndex < animationSteps;
      }
   }

   /**
    * The cast expects every listener in viewportChangeListeners to be a ChangeListener, which
    * addViewportChangeListener enforces by its parameter type.
    */
   static final class StateChangedHandler implements ListenerList.SingleParamHandler {
      public void handleEvent(Object listener, Object element) {
         ((ChangeListener)listener).stateChanged((ChangeEvent)element);
      }
   }

   /**
    * Called once per start event, with the ScrollSupportStartEvent passed to fireEvent as the
    * element.
    */
   static final class ScrollingStartHandler implements ListenerList.SingleParamHandler {
      public void handleEvent(Object listener, Object element) {
         ((ScrollSupportListener)listener).scrollingStart((ScrollSupportStartEvent)element);
      }
   }

   static final class ScrollingEndHandler implements ListenerList.ZeroParamHandler {
      public void handleEvent(Object listener) {
         ((ScrollSupportListener)listener).scrollingEnd();
      }
   }
}
