package com.dallator.util.swing;

import com.dallator.util.ListenerList;
import com.dallator.util.SystemUtils;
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

/**
 * <code>ScrollSupport</code> provides a means for scrolling to be (optionally) animated. 
 * 
 */
public class ScrollSupport extends BeanObject {

    /** The bean-style property name of the <i>viewport</i> property. */
    public static final String VIEWPORT_PROPERTY = "viewport";
    /** The bean-style property name of the <i>scroll pane</i> property. */
    public static final String SCROLL_PANE_PROPERTY = "scrollPane";

    /** Flag indicating whether scrolling happens in an animated way. */
    private final boolean animated;

    /** The component that is scrolled. */
    JComponent component;
    /** How many steps when animating a (newly started) scrolling trip.  
     * The higher, the smoother the scroll, but the longer it takes. 
     */
    int animationSteps = 11;
    /** The step width for a horizontal scrolling step (multiple of 1). */
    int animationGranularityX = 1;
    /** The step width for a vertical scrolling step (multiple of 1). */
    int animationGranularityY = 1;

    /** A JViewport instance if the component is displayed within a scrollable view, or <code>null</code>. */
    private JViewport viewport;
    /** A JScrollPane instance if the component is displayed within a scrollable view, or <code>null</code>. */
    private JScrollPane scrollPane;

    /**
     * Created lazily by addScrollSupportListener; stays null until the first listener is added, so
     * every fire site checks for null first.
     */
    ListenerList<ScrollListener> scrollSupportListeners;
    /**
     * Created lazily by addViewportChangeListener; ViewportWatcher forwards to it only when it is
     * not null.
     */
    ListenerList<ChangeListener> viewportChangeListeners;
    /**
     * Non-null exactly while a component is set; setComponent uses it to detach the listener from
     * the old component.
     */
    private HierarchyWatcher hierarchyWatcher;
    /**
     * Non-null exactly while a viewport is cached; setViewport uses it to detach from the old
     * viewport.
     */
    private ViewportWatcher viewportWatcher;

    /**
     * Only created for animated instances; it stays null otherwise, and every start and stop
     * checks for that.
     */
    Timer animationTimer;
    /**
     * True from startAnimation until finishAnimation or cancelAnimation; a new animation cannot
     * start while this is set.
     */
    boolean animating;
    /**
     * Per-step increments along x, with one entry per animation step; the entries add up to the
     * whole distance, for example 100 pixels over 4 steps.
     */
    int[] xSteps;
    /**
     * Pixels that finishAnimation held back (the multiple of the granularity) and that are added
     * to the next animation in the same direction.
     */
    int residualX;
    int[] ySteps;
    int residualY;
    /**
     * Index of the next step to apply; it runs from 0 up to animationSteps.
     */
    int stepIndex;

    /**
     * Constructs a ScrollSupport that is <em>not</em> associated with a 
     * JComponent instance yet, and which is <em>animated</em>
     * (i.e. scrolling is spread across multiple steps). Please note that
     * {@link #setComponent(JComponent) the component has to be set first}
     * before a change event may occur.
     */
    public ScrollSupport() {
        // A no-argument instance is animated by default.
        this(true);
    }

    /**
      * Constructs a ScrollSupport that is <em>not</em> associated with a 
      * JComponent instance yet, and which is either animated
      * (i.e. scrolling is spread across multiple steps), or not.
      * Please note that
     * {@link #setComponent(JComponent) the component has to be set first}
     * before a change event may occur.
      * @param animated if animated or not.
     */
    public ScrollSupport(boolean animated) {
        super();
        this.animated = animated;
        if(animated) {
                // A 1 ms delay requests steps as fast as the event queue delivers them, so the
                // step count, not the delay, sets the pacing.
                animationTimer = new Timer(1, new AnimationTimerListener());
        }
    }
    
    /**
     * Constructs an animating scrolling support for the specified Swing component.
     * @param component the Swing component that is scrolled.
     */
    public ScrollSupport(JComponent component) {
        this(true);
        setComponent(component);
    }
    
    /**
     * Sets the component whose scrolling is controlled.
     * @param newComponent the component to be scrolled; may be <code>null</code>.
     */
    public void setComponent(JComponent newComponent) {
        // Setting the same component again is a no-op, so running animations and listeners are
        // left untouched.
        if(newComponent != this.component) {
            // first of all, halt any scrolling 
            cancelAnimation();
            
            // Dropping the old viewport first detaches its change listener and fires a change to
            // null before the new value is reported.
            setViewport(null);
            setScrollPane((JScrollPane)null);
            // only when the component in 'our' view is actually changed
            // we need to cleanup resource (i.e. listeners).
            if(this.component != null) {
                if(hierarchyWatcher != null) {
                    this.component.removeHierarchyListener(hierarchyWatcher);
                    hierarchyWatcher = null;
                }
            }
            
            // The watcher is replaced here so that re-parenting the new component refreshes the
            // cached viewport and scroll pane.
            this.component = newComponent;
            if(newComponent != null) {
                if(hierarchyWatcher == null) {
                    hierarchyWatcher = new HierarchyWatcher();
                    newComponent.addHierarchyListener(hierarchyWatcher);
                }
            }
            // Null-safe: a null component yields null for both, so the cache ends up cleared.
            setViewport(ScrollUtils.getAncestorViewport(newComponent));
            setScrollPane(ScrollUtils.getAncestorScrollPane(newComponent));
        }
    }

    /**
     * Returns the component whose scrolling is controlled.
     * @return the scrolled component; may be <code>null</code>.
     */
    public JComponent getComponent() {
        return component;
    }
    
    /**
     * Specifies how many steps to take on an animated scrolling.
     * @param animationSteps the number of animation steps.
     */
    public void setAnimationSteps(int animationSteps) {
        this.animationSteps = animationSteps;
    }

    /**
     * Returns the number of animation steps used by this ScrollSupport instance.
     * @return the number of animation steps to perform on animated scrolling.
     */
    public int getAnimationSteps() {
        return animationSteps;
    }
    
    /**
     * Specifies what horizontal step sizes to apply during scrolling (in pixels).
     * @param granularity the number of pixels to twitch in a single step (minimum 1).
     */
    public void setAnimationGranularityX(int granularity) {
        // Values below 1 are raised to 1, which keeps the modulo in finishAnimation from dividing
        // by zero.
        this.animationGranularityX = Math.max(granularity, 1);
    }

    /**
     * Returns what horizontal step sizes are applied during scrolling (in pixels).
     * @return the animation step size in pixels (a multiple of 1).
     */
    public int getAnimationGranularityX() {
        return animationGranularityX;
    }
    
    /**
     * Specifies what vertical step sizes to apply during scrolling (in pixels).
     * @param granularity the number of pixels to twitch in a single step (minimum 1).
     */
    public void setAnimationGranularityY(int granularity) {
        // Values below 1 are raised to 1, which keeps the modulo in finishAnimation from dividing
        // by zero.
        this.animationGranularityY = Math.max(granularity, 1);
    }

    /**
     * Returns what vertical step sizes are applied during scrolling (in pixels).
     * @return the animation step size in pixels (a multiple of 1).
     */
    public int getAnimationGranularityY() {
        return animationGranularityY;
    }
    
    /**
     * Adds the specified listener to receive scroll events from this ScrollSupport instance.
     * Nothing happens if the listener is <code>null</code>.
     * @param scrollListener the <code>ScrollListener</code> to add.
     */
    public void addScrollSupportListener(ScrollListener scrollListener) {
        if(scrollListener != null) {
            if(scrollSupportListeners == null) {
                scrollSupportListeners = new ListenerList<>();
            }
            scrollSupportListeners.add(scrollListener);
        }
    }

    /**
     * Removes the specified listener from receiving scroll events from this ScrollSupport instance.
     * @param scrollListener the <code>ScrollListener</code> to remove.
     */
    public void removeScrollSupportListener(ScrollListener scrollListener) {
        if(scrollSupportListeners != null && (scrollListener != null)) {
            scrollSupportListeners.remove(scrollListener);
        }
    }
    
    /**
     * Package-private setter that moves the change listener to the new viewport and fires a
     * property change only on an actual change.
     */
    void setViewport(JViewport newViewport) {
        if(newViewport != viewport) {
            // only when the viewport is actually changed
            // we need to cleanup resource (i.e. listeners).
            if(viewport != null) {
                if(viewportWatcher != null) {
                    viewport.removeChangeListener(viewportWatcher);
                    viewportWatcher = null;
                }
            }
            
            JViewport oldViewport = viewport;
            viewport = newViewport;
            if(newViewport != null) {
                if(viewportWatcher == null) {
                    viewportWatcher = new ViewportWatcher();
                    newViewport.addChangeListener(viewportWatcher);
                }
            }
            
            // Fired after the field is updated, so listeners that read getViewport() see the new
            // value.
            firePropertyChange(VIEWPORT_PROPERTY, oldViewport, newViewport);
        }
    }
    
    /**
     * Returns the <em>cached</em> JViewport instance that is ancestor of the current component.
     * @return a JViewport instance, or <code>null</code>, if the component is not displayed within a scrollable view.
     * @see #hasViewport()
     */
    public JViewport getViewport() {
        return viewport;
    }
    
    /**
     * Returns whether this ScrollSupport is associated with a scrolling view port.
     * @return <code>true</code>, if this ScrollSupport is associated with a scrolling view port.
     * @see #getViewport()
     */
    public boolean hasViewport() {
        return viewport != null;
    }
    
    /**
     * Adds a specified listener to the viewport of this ScrollSupport.
     * @param listener the listener.
     */
    public void addViewportChangeListener(ChangeListener listener) {
        if(listener != null) {
            if(viewportChangeListeners == null) {
                viewportChangeListeners = new ListenerList<>();
            }
            viewportChangeListeners.add(listener);
        }
    }
    
    /**
     * Removes a specified listener from the viewport of this ScrollSupport.
     * @param listener the listener.
     */
    public void removeViewportChangeListener(ChangeListener listener) {
        if((viewportChangeListeners != null) && (listener != null)) {
            viewportChangeListeners.remove(listener);
        }
    }
    
    /**
     * Unlike the viewport, no listener is attached to the scroll pane; only the cached reference
     * and the event change.
     */
    void setScrollPane(JScrollPane newScrollPane) {
        if(newScrollPane != scrollPane) {
            JScrollPane oldScrollPane = scrollPane;
            scrollPane = newScrollPane;
            // Fired after the field is updated, so listeners that read getScrollPane() see the new
            // value.
            firePropertyChange(SCROLL_PANE_PROPERTY, oldScrollPane, newScrollPane);
        }
    }
    
    /**
     * Returns the <em>cached</em> JScrollPane instance that is ancestor of the current component.
     * @return a JScrollPane instance, or <code>null</code>, if the component shown is not
     * contained in a scrollable view.
     * @see #hasScrollPane()
     */
    public JScrollPane getScrollPane() {
        return scrollPane;
    }
    
    /**
     * Returns whether this ScrollSupport is associated with a scrolling scrolling container.
     * @return <code>true</code>, if this ScrollSupport is associated with a scrolling scrolling container.
     * @see #getScrollPane()
     */
    public boolean hasScrollPane() {
        return scrollPane != null;
    }

    /**
     * Scrolls such that the point at the given relative position inside the component
     * ends up at the given relative position inside the viewport.
     * @param componentRatio a relative offset inside the component; may be <code>null</code>.
     * @param viewportRatio a relative offset relative to the viewport; may be <code>null</code>.
     * @param animate should the scrolling step be interpolated or applied at once?
     */
    public void scrollToViewport(Point2D.Double componentRatio, Point2D.Double viewportRatio, boolean animate) {
        if((viewportRatio != null) && (viewport != null)) {
            // Ratios are scaled by the current viewport size, for example 0.5 of a 400-pixel-wide
            // viewport gives offset 200.
            scrollToViewport(componentRatio,
                             (int)Math.round(viewport.getWidth() * viewportRatio.x),
                             (int)Math.round(viewport.getHeight() * viewportRatio.y),
                             animate);
        }
    }
    
    /**
     * Scrolls such that the point at the given relative position inside the component
     * ends up at the given pixel offset inside the viewport.
     * @param componentRatio a relative offset inside the component; may be <code>null</code>.
     * @param offsetX the horizontal position inside the viewport.
     * @param offsetY the vertical position inside the viewport.
     * @param animate should the scrolling step be interpolated or applied at once?
     */
    public void scrollToViewport(Point2D.Double componentRatio, int offsetX, int offsetY, boolean animate) {
        if((componentRatio != null) && (component != null)) {
            scrollToViewport((int)Math.round(component.getWidth() * componentRatio.x),
                             (int)Math.round(component.getHeight() * componentRatio.y),
                             offsetX, offsetY,
                             animate);
        }
    }

    /**
     * Scrolls such that the given point of the component ends up at the given pixel offset
     * inside the viewport.
     * @param componentX the horizontal coordinate of a point related to the component.
     * @param componentY the vertical coordinate of a point related to the component.
     * @param offsetX the horizontal position inside the viewport.
     * @param offsetY the vertical position inside the viewport.
     * @param animate should the scrolling step be interpolated or applied at once?
     */
    public void scrollToViewport(int componentX, int componentY, int offsetX, int offsetY, boolean animate) {
        // this scrolls the component-relative 'pixel' to a specified place, moving
        // the view accordingly.
        if((viewport != null) && (component != null)) {
            
            
            // The delta is the target point in view coordinates, minus the current view position,
            // minus the wanted offset; a positive value scrolls down or right.
            Point viewPosition = viewport.getViewPosition();
            // Converting into the viewport's view handles components nested at any depth inside
            // the scrolled view.
            Point point = SwingUtilities.convertPoint(component,
                                                      componentX, componentY,
                                                      viewport.getView());
            scroll(point.x - viewPosition.x - offsetX,
                   point.y - viewPosition.y - offsetY,
                   animate);
        }
    }

    /**
     * Scrolls the component up by the specified number of (unit) increments.
     * @param units the number of increments to roll up (relative to the component-specific unit increment).
     * @param animate should the scrolling step be interpolated or applied at once?
     */
    public void scrollUnitUp(int units, boolean animate) {
        if(units != 0) {
            // The unit increment is measured from the visible rect, so the remaining steps are
            // settled first to measure from a consistent position.
            finishAnimation();  // prevent compounding jumps
            // The increment is already negative for up, so a positive units value scrolls up, and
            // a negative units value reverses the direction.
            scroll(0, ScrollUtils.getUnitIncrementUp(component)*units, animate);
        }
    }
    
    /**
     * Scrolls the component up by the specified number of (block) increments.
     * @param blocks the number of increments to roll up (relative to the component-specific block increment).
     * @param animate should the scrolling step be interpolated or applied at once?
     */
    public void scrollBlockUp(int blocks, boolean animate) {
        if(blocks != 0) {
            finishAnimation();  // prevent compounding jumps
            scroll(0, ScrollUtils.getBlockIncrementUp(component)*blocks, animate);
        }
    }
    
    /**
     * Scrolls the component down by the specified number of (unit) increments.
     * @param units the number of increments to roll down (relative to the component-specific unit increment).
     * @param animate should the scrolling step be interpolated or applied at once?
     */
    public void scrollUnitDown(int units, boolean animate) {
        if(units != 0) {
            finishAnimation();  // prevent compounding jumps
            scroll(0, ScrollUtils.getUnitIncrementDown(component)*units, animate);
        }
    }
    
    /**
     * Scrolls the component down by the specified number of (block) increments.
     * @param blocks the number of increments to roll down (relative to the component-specific block increment).
     * @param animate should the scrolling step be interpolated or applied at once?
     */
    public void scrollBlockDown(int blocks, boolean animate) {
        if(blocks != 0) {
            finishAnimation();  // prevent compounding jumps
            scroll(0, ScrollUtils.getBlockIncrementDown(component)*blocks, animate);
        }
    }
    
    /**
     * Scrolls the component left by the specified number of (unit) increments.
     * @param units the number of increments to roll left (relative to the component-specific unit increment).
     * @param animate should the scrolling step be interpolated or applied at once?
     */
    public void scrollUnitLeft(int units, boolean animate) {
        if(units != 0) {
            finishAnimation();  // prevent compounding jumps
            scroll(ScrollUtils.getUnitIncrementLeft(component)*units, 0, animate);
        }
    }
    
    /**
     * Scrolls the component left by the specified number of (block) increments.
     * @param blocks the number of increments to roll left (relative to the component-specific block increment).
     * @param animate should the scrolling step be interpolated or applied at once?
     */
    public void scrollBlockLeft(int blocks, boolean animate) {
        if(blocks != 0) {
            finishAnimation();  // prevent compounding jumps
            scroll(ScrollUtils.getBlockIncrementLeft(component)*blocks, 0, animate);
        }
    }
    
    /**
     * Scrolls the component right by the specified number of (unit) increments.
     * @param units the number of increments to roll right (relative to the component-specific unit increment).
     * @param animate should the scrolling step be interpolated or applied at once?
     */
    public void scrollUnitRight(int units, boolean animate) {
        if(units != 0) {
            finishAnimation();  // prevent compounding jumps
            scroll(ScrollUtils.getUnitIncrementRight(component)*units, 0, animate);
        }
    }
    
    /**
     * Scrolls the component right by the specified number of (block) increments.
     * @param blocks the number of increments to roll right (relative to the component-specific block increment).
     * @param animate should the scrolling step be interpolated or applied at once?
     */
    public void scrollBlockRight(int blocks, boolean animate) {
        if(blocks != 0) {
            finishAnimation();  // prevent compounding jumps
            scroll(ScrollUtils.getBlockIncrementRight(component)*blocks, 0, animate);
        }
    }
    
    /**
     * Scrolls the component up or down according to the specified mouse wheel event.
     * @param event the mouse wheel event.
     * @param animate should the scrolling step be interpolated or applied at once?
     */
    public void scrollByMouseWheelEvent(MouseWheelEvent event, boolean animate) {
        if(event != null) {
            // a negative rotation means "up", i.e. "top"
            int wheelRotation = event.getWheelRotation();
            if(wheelRotation != 0) {
                switch(event.getScrollType()) {
                case MouseWheelEvent.WHEEL_UNIT_SCROLL:
                    int scrollAmount = event.getScrollAmount();
                    if(scrollAmount != 0) {
                        // This settles the pending steps before scrollUnitUp and scrollUnitDown
                        // run, which settle them again; the second call finds nothing animating.
                        finishAnimation();  // prevent compounding jumps
                        if(wheelRotation < 0) {
                            // The rotation magnitude is ignored; only its sign and the platform
                            // scroll amount decide the distance.
                            scrollUnitUp(scrollAmount, animate);
                        }
                        else {
                            scrollUnitDown(scrollAmount, animate);
                        }
                        // The event is consumed only when scrolling was attempted, so a zero
                        // amount lets it reach outer scroll panes.
                        event.consume();
                    }
                    break;
                case MouseWheelEvent.WHEEL_BLOCK_SCROLL:
                    finishAnimation();  // prevent compounding jumps
                    if(wheelRotation < 0) {
                        // Block scrolling always moves exactly one block, whatever the rotation
                        // magnitude.
                        scrollBlockUp(1, animate);
                    }
                    else {
                        scrollBlockDown(1, animate);
                    }
                    event.consume();
                    break;
                }
            }
        }
    }

    /**
     * Scrolls the component by the specified step deltas.
     * @param point the two-dimensional scrolling step; may be <code>null</code> (nothing happens then).
     * @param animate should the scrolling step be interpolated or applied at once?
     */
    public void scroll(Point point, boolean animate) {
        if(point != null) {
            scroll(point.x, point.y, animate);
        }
    }
    
    /**
     * Scrolls the component by the specified step deltas.
     * @param dx the horizontal scrolling step.
     * @param dy the vertical scrolling step.
     * @param animate should the scrolling step be interpolated or applied at once?
     */
    public void scroll(int dx, int dy, boolean animate) {
        if((dx != 0) || (dy != 0)) {
            // Any running animation is settled first, which leaves its held-back multiple in
            // residualX and residualY for startAnimation to add on.
            finishAnimation();  // prevent compounding jumps
            
            // Both the caller and the constructor flag have to allow animation, since instances
            // built without animation have no timer.
            if(animate && animated) {
                startAnimation(dx, dy);
            }
            else {
                if ( scrollSupportListeners != null && scrollSupportListeners.hasListeners() ) {
                    scrollSupportListeners.fireWith( new ScrollDelta( dx, dy ), ( listener, delta ) -> listener.scrollStarted( delta ) );
                }

                // scrollFinished is fired even when scrolling throws, so listeners always receive
                // a finished event after a started one.
                try {
                    ScrollUtils.scrollViewBy(this.component, dx, dy);
                }
                finally {
                    if ( scrollSupportListeners != null && scrollSupportListeners.hasListeners() ) {
                        scrollSupportListeners.fire( listener -> listener.scrollFinished() );
                    }
                }
            }
            
        }
    }
    
    /**
     * This does nothing while an animation runs; callers call finishAnimation first so that this
     * guard does not drop the new delta.
     */
    final void startAnimation(int dx, int dy) {
        if(!animating) {
            animating = true;
            try {
                stepIndex=0;
                // must spread the increments, and make sure to add up any remnants
                // from the previous pass!
                // X:
                // if we go into a DIFFERENT direction now, any residual from the
                // previous pass is to be ignored!
                if(SystemUtils.signum(residualX) != SystemUtils.signum(dx)) {
                    residualX = 0;
                }
                xSteps = computeSteps(dx+residualX);
                // The residual is used up by this pass; finishAnimation may set it again.
                residualX = 0;
                // Y
                // if we go into a DIFFERENT direction now, any residual from the
                // previous pass is to be ignored!
                if(SystemUtils.signum(residualY) != SystemUtils.signum(dy)) {
                    residualY = 0;
                }
                ySteps = computeSteps(dy+residualY);
                residualY = 0;
            }
            finally {
                // In finally, so that listeners are told and the timer starts even if step
                // computation throws.
                if ( scrollSupportListeners != null && scrollSupportListeners.hasListeners() ) {
                    scrollSupportListeners.fireWith( new ScrollDelta( dx, dy ), ( listener, delta ) -> listener.scrollStarted( delta ) );
                }

                if(animationTimer != null) {
                    animationTimer.start();
                }
            }
        }
    }
    
    /**
     * This stops early by scrolling only the remainder modulo the granularity and keeps the rest
     * as residual, so the total distance is carried into the next scroll.
     */
    final void finishAnimation() {
        if(animating) {
            animating = false;
            try {
                // stop the timer, if there is one ...
                if(animationTimer != null) {
                    animationTimer.stop();
                }
                // the remaining 'pending' increments are split by the animation
                // granularity: the remainder of the division is scrolled now,
                // the rest is kept as residual for the next pass.
                int remainingX = remainingDistance(xSteps);
                // Java's % keeps the sign of the dividend, for example −23 % 10 = −3, so the
                // residual −20 is a multiple of the granularity in the same direction.
                int pixelsX = remainingX % animationGranularityX;
                int remainingY = remainingDistance(ySteps);
                int pixelsY = remainingY % animationGranularityY;
                
                ScrollUtils.scrollViewBy(this.component, pixelsX, pixelsY);
                // The residual is stored only after the partial scroll, so an exception in
                // scrollViewBy leaves the previous residual in place.
                residualX = remainingX - pixelsX;
                residualY = remainingY - pixelsY;
            }
            finally {
                if ( scrollSupportListeners != null && scrollSupportListeners.hasListeners() ) {
                    scrollSupportListeners.fire( listener -> listener.scrollFinished() );
                }
            }
        }
    }
    
    /**
     * Unlike finishAnimation, this drops all pending steps and residuals without scrolling, as is
     * needed when the component is replaced.
     */
    final void cancelAnimation() {
        if(animating) {
            animating = false;
            try {
                xSteps = null;
                ySteps = null;
                residualX = residualY = 0;
                stepIndex = 0;
                
                if(animationTimer != null) {
                    animationTimer.stop();
                }
            }
            finally {
                if ( scrollSupportListeners != null && scrollSupportListeners.hasListeners() ) {
                    scrollSupportListeners.fire( listener -> listener.scrollFinished() );
                }
            }
        }
    }

    /**
     * Determines how far an animated scrolling will still scroll the component.
     * @return the (cumulative scroll amount) for the remaining increments.
     */
    private final int remainingDistance(int[] increments) {
        // The loop bound is animationSteps, so changing it during an animation can go past the end
        // of the array.
        if(increments != null) {
            int sum = 0;
            for(int index=stepIndex; index < animationSteps; index++) {
                sum += increments[index];
            }
            return sum;
        }
        return 0;
    }
    
    /**
     * Computes the increments, for scrolling across a distance <code>distance</code>,
     * for a scrolling sequence of <code>#animationSteps</code> steps.
     * @return an int array of scrolling increments to be applied in sequence. 
     */
    private final int[] computeSteps(int distance) {
        // The easing values are rounded cumulatively and differenced, so the steps always add up
        // to exactly distance with no rounding drift, for example 10 over 3 steps.
        int[] steps = new int[animationSteps];
        
        int prevTotal = 0;
        for(int step=1; step <= animationSteps; step++) {
            // Progress runs from 1/n up to exactly 1, so the last cumulative total equals
            // distance, since easing(1) = 1.
            double x = (float)step/animationSteps;
            int stepTotal = (int)Math.round(easing(x)*distance);
            int stepDelta = stepTotal-prevTotal;
            steps[step-1] = stepDelta;
            prevTotal += stepDelta;
        }
        
        return steps;
    }
    
    /**
     * Maps 0 to 0 and 1 to 1; the control values near 0.5 and 1 make the motion fast at first and
     * slow at the end (ease-out).
     */
    private final double easing(double x) {
        // cubic Bezier easing from 0 to 1 with inner control values .50001 and .99999
        return                  3d*Math.pow(1d-x, 2d)*x *.50001d
                + 3d*(1d-x)*x*x *.99999d
                + x*x*x;
    }
    
    /**
     * Listen to hierarchy changes, updating the cached viewport and scroll pane
     * whenever the parent of the component changes.
     */
    final class HierarchyWatcher
    implements HierarchyListener {
        /** {@inheritDoc} */
        public void hierarchyChanged(HierarchyEvent hierarchyEvent) {
            // Only parent changes matter, because they are what move the component into or out of
            // a viewport.
            if((hierarchyEvent.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0) {
                setViewport(ScrollUtils.getAncestorViewport(component));
                setScrollPane(ScrollUtils.getAncestorScrollPane(component));
            }
        }
    }
    
    /**
     * Forwards viewport change events to the registered viewport change listeners.
     */
    final class ViewportWatcher
    implements ChangeListener {
        /** {@inheritDoc} */
        public void stateChanged(ChangeEvent changeEvent) {
            if(viewportChangeListeners != null) {
                viewportChangeListeners.fireWith(changeEvent, (listener, evt) -> listener.stateChanged(evt));
            }
        }
    }
    
    /**
     * Handle the timer events to perform scrolling steps until the destination has
     * finally been reached.
     */
    final class AnimationTimerListener 
    implements ActionListener {
        /** {@inheritDoc} */
        public void actionPerformed(ActionEvent actionEvent) {
            // Timer events that are still queued after stop() are ignored through this flag.
            if(animating) {
                if(hasRemainingSteps()) {
                    try {
                        // we don't want an exception preventing the 'finishing scroll' sequence;
                        // performing the delta of this iteration...
                        ScrollUtils.scrollViewBy(ScrollSupport.this.component, xSteps[stepIndex], ySteps[stepIndex]);
                    }
                    finally {
                        // consume the increment...
                        stepIndex++;
                        // Ending right after the last step stops the timer at once instead of one
                        // tick later.
                        if(!hasRemainingSteps()) {
                            // end the scrolling sequence, and
                            // make sure to finally execute the timer stop.
                            finishAnimation();
                        }
                    }
                }
                else {
                    // Reached if animationSteps was lowered during an animation.
                    finishAnimation();
                }
            }
        }
        
        private final boolean hasRemainingSteps() {
            return ScrollSupport.this.stepIndex < animationSteps;
        }
    }
    

}
