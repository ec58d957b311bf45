package com.dallator.util.swing;

import com.dallator.util.GeneralUtils;
import com.dallator.util.ObserverList;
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
 * The ScrollSupport class provides support for animated scrolling.
 */
public class ScrollSupport extends BeanObject {

    // STATIC VARIABLES

    /**
     * The name of the viewport property.
     */
    public static final String VIEWPORT_PROPERTY = "viewport";

    /**
     * The name of the scrollPane property.
     */
    public static final String SCROLL_PANE_PROPERTY = "scrollPane";

    /**
     * Shared, stateless dispatchers used to turn ObserverList callbacks into typed listener calls.
     */
    static final ChangeEventDispatcher changeDispatcher = new ChangeEventDispatcher();

    static final ScrollStartDispatcher scrollStartDispatcher = new ScrollStartDispatcher();

    static final ScrollEndDispatcher scrollEndDispatcher = new ScrollEndDispatcher();

    // INSTANCE VARIABLES

    /**
     * The component whose scroll support is provided by this instance.
     */
    JComponent component;

    /**
     * The number of animation steps performed to achieve an animated scroll.
     */
    int animationSteps = 11;

    /**
     * The granularity used for x-axis scroll animations.
     */
    int animationGranularityX = 1;

    /**
     * The granularity used for y-axis scroll animations.
     */
    int animationGranularityY = 1;

    private JViewport viewport;

    private JScrollPane scrollPane;

    ObserverList scrollListeners;

    ObserverList viewportListeners;

    private HierarchyWatcher hierarchyWatcher;

    private ViewportChangeWatcher viewportChangeWatcher;

    /**
     * The animation timer.
     */
    Timer animationTimer = new Timer(1, new AnimationTicker());

    /**
     * The animation flag that indicates that an animation is in progress.
     */
    boolean animating;

    /**
     * An array containing x-axis scroll offsets for each animation step that constitute the current animation.
     */
    int[] xSteps;

    /**
     * The residual x-axis scroll offset, resulting from animations with a granularity greater than 1.
     */
    int residualX;

    /**
     * An array containing y-axis scroll offsets for each animation step that constitute the current animation.
     */
    int[] ySteps;

    /**
     * The residual y-axis scroll offset, resulting from animations with a granularity greater than 1.
     */
    int residualY;

    /**
     * The index of the current animation step.
     */
    int stepIndex;

    // CONSTRUCTORS

    public ScrollSupport() {
    }

    public ScrollSupport(JComponent component) {
        setComponent(component);
    }

    // ACCESSORS

    /**
     * Sets the component whose scroll support is provided by this instance.
     *
     * @param component the component whose scroll support is provided by this instance.
     */
    public void setComponent(JComponent component) {
        // Setting the same component again keeps the current animation and listeners untouched.
        if ( component != this.component ) {
            // Settles any running animation on the old component before the reference changes.
            finishAnimation();

            if ( this.component != null ) {
                this.component.removeHierarchyListener(hierarchyWatcher);
            }

            this.component = component;

            if ( component != null ) {
                if ( hierarchyWatcher == null ) {
                    hierarchyWatcher = new HierarchyWatcher();
                }
                component.addHierarchyListener(hierarchyWatcher);
            } else {
                // The watcher is dropped when there is no component, and a new one is created on
                // the next non-null component.
                hierarchyWatcher = null;
            }

            // The viewport and scroll pane are looked up again, and are null if the component has
            // no such ancestors; property change events fire only when they differ.
            setViewport(ScrollHelper.findViewport(component));
            setScrollPane(ScrollHelper.findScrollPane(component));
        }
    }

    /**
     * Gets the component whose scroll support is provided by this instance.
     *
     * @return the component whose scroll support is provided by this instance.
     */
    public JComponent getComponent() {
        return component;
    }

    /**
     * Sets the number of animation steps performed to achieve an animated scroll. The default value is 11.
     *
     * @param steps the number of animation steps performed to achieve an animated scroll.
     * @see #getAnimationSteps
     */
    public void setAnimationSteps(int steps) {
        animationSteps = steps;
    }

    /**
     * Returns the number of animation steps performed to achieve an animated scroll.
     *
     * @return the number of animation steps performed to achieve an animated scroll.
     * @see #setAnimationSteps
     */
    public int getAnimationSteps() {
        return animationSteps;
    }

    /**
     * Sets the x-axis granularity for animated scrolls. The default value is 1; values below 1 are raised to 1.
     *
     * @param granularity the x-axis granularity for animated scrolls.
     * @see #getAnimationGranularityX
     */
    public void setAnimationGranularityX(int granularity) {
        animationGranularityX = Math.max(granularity, 1);
    }

    /**
     * Returns the x-axis granularity for animated scrolls.
     *
     * @return the x-axis granularity for animated scrolls.
     * @see #setAnimationGranularityX
     */
    public int getAnimationGranularityX() {
        return animationGranularityX;
    }

    /**
     * Sets the y-axis granularity for animated scrolls. The default value is 1; values below 1 are raised to 1.
     *
     * @param granularity the y-axis granularity for animated scrolls.
     * @see #getAnimationGranularityY
     */
    public void setAnimationGranularityY(int granularity) {
        animationGranularityY = Math.max(granularity, 1);
    }

    /**
     * Returns the y-axis granularity for animated scrolls.
     *
     * @return the y-axis granularity for animated scrolls.
     * @see #setAnimationGranularityY
     */
    public int getAnimationGranularityY() {
        return animationGranularityY;
    }

    /**
     * Adds a {@link ScrollListener}.
     *
     * @param listener the {@link ScrollListener} to add.
     */
    public void addScrollSupportListener(ScrollListener listener) {
        if ( listener != null ) {
            if ( scrollListeners == null ) {
                scrollListeners = new ObserverList();
            }
            scrollListeners.add(listener);
        }
    }

    /**
     * Removes a {@link ScrollListener}.
     *
     * @param listener the {@link ScrollListener} to remove.
     */
    public void removeScrollSupportListener(ScrollListener listener) {
        if ( ( scrollListeners != null ) && ( listener != null ) ) {
            scrollListeners.remove(listener);
        }
    }

    void setViewport(JViewport viewport) {
        if ( viewport != this.viewport ) {
            // The old viewport is kept so its listener can be removed and it can be reported in
            // the property change event.
            JViewport oldViewport = this.viewport;
            this.viewport = viewport;

            if ( oldViewport != null ) {
                oldViewport.removeChangeListener(viewportChangeWatcher);
            }

            if ( viewport != null ) {
                if ( viewportChangeWatcher == null ) {
                    viewportChangeWatcher = new ViewportChangeWatcher();
                }
                viewport.addChangeListener(viewportChangeWatcher);
            } else {
                // The watcher is discarded when there is no viewport; the ChangeListeners added
                // through addViewportChangeListener stay registered.
                viewportChangeWatcher = null;
            }

            firePropertyChange(VIEWPORT_PROPERTY, oldViewport, viewport);
        }
    }

    /**
     * Returns the viewport of the component whose scroll support is provided by this instance. This property is read-only.
     *
     * @return the viewport of the component whose scroll support is provided by this instance.
     */
    public JViewport getViewport() {
        return viewport;
    }

    /**
     * Returns true if the component whose scroll support is provided by this instance has a viewport. This property is read-only.
     *
     * @return true if the component whose scroll support is provided by this instance has a viewport, otherwise false.
     */
    public boolean hasViewport() {
        return viewport != null;
    }

    /**
     * Adds a ChangeEvent listener that is notified when the viewport's state changes.
     *
     * @param listener the ChangeEvent listener that is notified when the viewport's state changes.
     */
    public void addViewportChangeListener(ChangeListener listener) {
        if ( listener != null ) {
            if ( viewportListeners == null ) {
                viewportListeners = new ObserverList();
            }
            viewportListeners.add(listener);
        }
    }

    /**
     * Removes a ChangeEvent listener that is notified when the viewport's state changes.
     *
     * @param listener the ChangeEvent listener that is notified when the viewport's state changes.
     */
    public void removeViewportChangeListener(ChangeListener listener) {
        if ( viewportListeners != null ) {
            viewportListeners.remove(listener);
        }
    }

    void setScrollPane(JScrollPane scrollPane) {
        if ( scrollPane != this.scrollPane ) {
            JScrollPane oldScrollPane = this.scrollPane;
            this.scrollPane = scrollPane;

            firePropertyChange(SCROLL_PANE_PROPERTY, oldScrollPane, scrollPane);
        }
    }

    /**
     * Returns the {@link JScrollPane} that is an ancestor of the the component whose scroll support is provided by this instance.
     *
     * @return the {@link JScrollPane} that is an ancestor of the the component whose scroll support is provided by this instance.
     */
    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    /**
     * Returns true if the component whose scroll support is provided by this instance has a {@link JScrollPane} ancestor.
     *
     * @return true if the component whose scroll support is provided by this instance has a {@link JScrollPane} ancestor, otherwise false.
     * @see #getScrollPane
     */
    public boolean hasScrollPane() {
        return scrollPane != null;
    }

    // PUBLIC API

    /**
     * Scrolls the viewport of the component whose scroll support is provided by this instance to the requested scroll location.
     * Nothing happens if either ratio is null.
     *
     * @param componentRatio a Point2D.Double, in relative coordinates (from 0 to 1) representing a location within the component.
     * @param viewportRatio  a Point2D.Double, in relative coordinates (from 0 to 1) representing a location within the viewport.
     * @param animate        if true, the scroll is animated, otherwise the scroll is immediate.
     */
    public void scrollToViewport(Point2D.Double componentRatio, Point2D.Double viewportRatio, boolean animate) {
        if ( ( viewportRatio != null ) && ( viewport != null ) ) {
            // The viewport ratio becomes a pixel offset within the viewport. Example: a 400-wide
            // viewport with ratio 0.5 gives an offset of 200.
            scrollToViewport(componentRatio, (int)Math.round(viewport.getWidth() * viewportRatio.x), (int)Math.round(viewport.getHeight() * viewportRatio.y), animate);
        }
    }

    /**
     * Scrolls the viewport of the component whose scroll support is provided by this instance to the requested scroll location.
     * Nothing happens if the component ratio is null.
     *
     * @param componentRatio a Point2D.Double, in relative coordinates (from 0 to 1) representing a location within the component.
     * @param offsetX        a horizontal offset by which to move the scroll location towards the right.
     * @param offsetY        a vertical offset by which to move the scroll location towards the bottom.
     * @param animate        if true, the scroll is animated, otherwise the scroll is immediate.
     */
    public void scrollToViewport(Point2D.Double componentRatio, int offsetX, int offsetY, boolean animate) {
        if ( ( componentRatio != null ) && ( viewport != null ) ) {
            // Assumes a component is set whenever a viewport is present, which setComponent
            // ensures.
            scrollToViewport((int)Math.round(component.getWidth() * componentRatio.x), (int)Math.round(component.getHeight() * componentRatio.y), offsetX, offsetY, animate);
        }
    }

    /**
     * Scrolls the viewport of the component whose scroll support is provided by this instance to the requested scroll location.
     *
     * @param x       a horizontal position within the component.
     * @param y       a vertical position within the component.
     * @param offsetX a horizontal offset by which to move the scroll location towards the right.
     * @param offsetY a vertical offset by which to move the scroll location towards the bottom.
     * @param animate if true, the scroll is animated, otherwise the scroll is immediate.
     */
    public void scrollToViewport(int x, int y, int offsetX, int offsetY, boolean animate) {
        if ( viewport != null ) {
            Point viewPosition = viewport.getViewPosition();
            // The target point is converted into view coordinates, then the current view position
            // and the offset are subtracted, giving the delta that puts the point at the offset
            // within the viewport.
            Point point = SwingUtilities.convertPoint(component, x, y, viewport.getView());
            scroll(point.x - viewPosition.x - offsetX, point.y - viewPosition.y - offsetY, animate);
        }
    }

    /**
     * Scrolls the viewport of the component whose scroll support is provided by this instance up by the given number of units.
     *
     * @param units   the distance to scroll up.
     * @param animate if true, the scroll is animated, otherwise the scroll is immediate.
     */
    public void scrollUnitUp(int units, boolean animate) {
        if ( units != 0 ) {
            finishAnimation();
            // The increment helpers return a signed value, negative for up or left, so units here
            // are a positive count.
            scroll(0, ScrollHelper.getUnitIncrementUp(component) * units, animate);
        }
    }

    /**
     * Scrolls the viewport of the component whose scroll support is provided by this instance up by the given number of blocks.
     *
     * @param blocks  the distance to scroll up.
     * @param animate if true, the scroll is animated, otherwise the scroll is immediate.
     */
    public void scrollBlockUp(int blocks, boolean animate) {
        if ( blocks != 0 ) {
            finishAnimation();
            scroll(0, ScrollHelper.getBlockIncrementUp(component) * blocks, animate);
        }
    }

    /**
     * Scrolls the viewport of the component whose scroll support is provided by this instance down by the given number of units.
     *
     * @param units   the distance to scroll down.
     * @param animate if true, the scroll is animated, otherwise the scroll is immediate.
     */
    public void scrollUnitDown(int units, boolean animate) {
        if ( units != 0 ) {
            finishAnimation();
            scroll(0, ScrollHelper.getUnitIncrementDown(component) * units, animate);
        }
    }

    /**
     * Scrolls the viewport of the component whose scroll support is provided by this instance down by the given number of blocks.
     *
     * @param blocks  the distance to scroll down.
     * @param animate if true, the scroll is animated, otherwise the scroll is immediate.
     */
    public void scrollBlockDown(int blocks, boolean animate) {
        if ( blocks != 0 ) {
            finishAnimation();
            scroll(0, ScrollHelper.getBlockIncrementDown(component) * blocks, animate);
        }
    }

    /**
     * Scrolls the viewport of the component whose scroll support is provided by this instance left by the given number of units.
     *
     * @param units   the distance to scroll left.
     * @param animate if true, the scroll is animated, otherwise the scroll is immediate.
     */
    public void scrollUnitLeft(int units, boolean animate) {
        if ( units != 0 ) {
            finishAnimation();
            scroll(ScrollHelper.getUnitIncrementLeft(component) * units, 0, animate);
        }
    }

    /**
     * Scrolls the viewport of the component whose scroll support is provided by this instance left by the given number of blocks.
     *
     * @param blocks  the distance to scroll left.
     * @param animate if true, the scroll is animated, otherwise the scroll is immediate.
     */
    public void scrollBlockLeft(int blocks, boolean animate) {
        if ( blocks != 0 ) {
            finishAnimation();
            scroll(ScrollHelper.getBlockIncrementLeft(component) * blocks, 0, animate);
        }
    }

    /**
     * Scrolls the viewport of the component whose scroll support is provided by this instance right by the given number of units.
     *
     * @param units   the distance to scroll right.
     * @param animate if true, the scroll is animated, otherwise the scroll is immediate.
     */
    public void scrollUnitRight(int units, boolean animate) {
        if ( units != 0 ) {
            finishAnimation();
            scroll(ScrollHelper.getUnitIncrementRight(component) * units, 0, animate);
        }
    }

    /**
     * Scrolls the viewport of the component whose scroll support is provided by this instance right by the given number of blocks.
     *
     * @param blocks  the distance to scroll right.
     * @param animate if true, the scroll is animated, otherwise the scroll is immediate.
     */
    public void scrollBlockRight(int blocks, boolean animate) {
        if ( blocks != 0 ) {
            finishAnimation();
            scroll(ScrollHelper.getBlockIncrementRight(component) * blocks, 0, animate);
        }
    }

    /**
     * Scrolls the viewport of the component whose scroll support is provided by this instance to reflect the given {@link MouseWheelEvent}.
     *
     * @param e       the optional {@link MouseWheelEvent} used to scroll the viewport.
     * @param animate if true, the scroll is animated, otherwise the scroll is immediate.
     */
    public void scrollByMouseWheelEvent(MouseWheelEvent e, boolean animate) {
        if ( e != null ) {
            int rotation = e.getWheelRotation();
            if ( rotation != 0 ) {
                switch ( e.getScrollType() ) {
                    case MouseWheelEvent.WHEEL_UNIT_SCROLL:
                        int amount = e.getScrollAmount();
                        if ( amount != 0 ) {
                            finishAnimation();
                            // Negative wheel rotation means up. The absolute scroll amount is used
                            // and the rotation's size is ignored.
                            if ( rotation < 0 ) {
                                scrollUnitUp(amount, animate);
                            } else {
                                scrollUnitDown(amount, animate);
                            }
                            // The event is consumed only when a scroll was requested, so a zero
                            // amount still reaches other handlers.
                            e.consume();
                        }
                        break;
                    case MouseWheelEvent.WHEEL_BLOCK_SCROLL:
                        finishAnimation();
                        if ( rotation < 0 ) {
                            scrollBlockUp(1, animate);
                        } else {
                            scrollBlockDown(1, animate);
                        }
                        e.consume();
                        break;
                }
            }
        }
    }

    /**
     * Scrolls the viewport of the component whose scroll support is provided by this instance by the given offset.
     *
     * @param p       the scroll offset.
     * @param animate if true, the scroll is animated, otherwise the scroll is immediate.
     */
    public void scroll(Point p, boolean animate) {
        if ( p != null ) {
            scroll(p.x, p.y, animate);
        }
    }

    /**
     * Scrolls the viewport of the component whose scroll support is provided by this instance by the given x and y offsets.
     *
     * @param deltaX  the horizontal scroll offset.
     * @param deltaY  the vertical scroll offset.
     * @param animate if true, the scroll is animated, otherwise the scroll is immediate.
     */
    public void scroll(int deltaX, int deltaY, boolean animate) {
        // A zero offset on both axes is a no-op and fires no listener events.
        if ( ( deltaX != 0 ) || ( deltaY != 0 ) ) {
            // Any running animation is settled first so its remaining distance is applied or
            // carried before the new scroll begins.
            finishAnimation();
            if ( animate ) {
                startAnimation(deltaX, deltaY);
            } else {
                if ( ( scrollListeners != null ) && scrollListeners.isNotEmpty() ) {
                    scrollListeners.dispatchEvent(new ScrollOffset(deltaX, deltaY), scrollStartDispatcher);
                }
                // scrollFinished is sent even if the scroll throws, so listeners always see a
                // start and finish pair.
                try {
                    ScrollHelper.scrollViewBy(component, deltaX, deltaY);
                } finally {
                    if ( ( scrollListeners != null ) && scrollListeners.isNotEmpty() ) {
                        scrollListeners.notifyEach(scrollEndDispatcher);
                    }
                }
            }
        }
    }

    // IMPLEMENTATION

    final void startAnimation(int deltaX, int deltaY) {
        // A second start while animating is ignored; callers run finishAnimation first, so the new
        // distance is never lost.
        if ( !animating ) {
            animating = true;
            try {
                stepIndex = 0;

                // A residual pointing the other way from the new scroll is dropped, so reversing
                // direction does not first finish the old movement. A zero delta has signum 0, so
                // a nonzero residual on that axis is also dropped.
                if ( GeneralUtils.signum(residualX) != GeneralUtils.signum(deltaX) ) {
                    residualX = 0;
                }
                xSteps = computeSteps(deltaX + residualX);
                // Cleared after being folded into the steps so that it is applied only once.
                residualX = 0;

                if ( GeneralUtils.signum(residualY) != GeneralUtils.signum(deltaY) ) {
                    residualY = 0;
                }
                ySteps = computeSteps(deltaY + residualY);
                residualY = 0;
            } finally {
                if ( ( scrollListeners != null ) && scrollListeners.isNotEmpty() ) {
                    scrollListeners.dispatchEvent(new ScrollOffset(deltaX, deltaY), scrollStartDispatcher);
                }
                animationTimer.start();
            }
        }
    }

    final void finishAnimation() {
        if ( animating ) {
            // Cleared before the timer stops and listeners are called, so a reentrant call from a
            // listener or a late tick does nothing.
            animating = false;

            try {
                animationTimer.stop();

                // Sums the steps not yet applied when the animation is cut short; stepIndex marks
                // the first step that has not been scrolled.
                int rx = sumRemaining(xSteps);
                // Only the part below one granularity unit is scrolled now; whole multiples are
                // kept as residual for the next animation. Example: 37 pixels left with
                // granularity 10 scrolls 7 now and keeps 30 as residual.
                int dx = rx % animationGranularityX;

                int ry = sumRemaining(ySteps);
                int dy = ry % animationGranularityY;

                ScrollHelper.scrollViewBy(component, dx, dy);

                residualX = rx - dx;
                residualY = ry - dy;
            } finally {
                if ( ( scrollListeners != null ) && scrollListeners.isNotEmpty() ) {
                    scrollListeners.notifyEach(scrollEndDispatcher);
                }
            }
        }
    }

    private final int[] computeSteps(int distance) {
        int[] steps = new int[animationSteps];

        int sum = 0;
        int index = 1;
        while ( index <= animationSteps ) {
            // Each step is the eased position at step index minus the running sum of earlier
            // steps, so rounding never accumulates and the steps always add up to exactly the
            // distance. Example: distance 100 over 11 steps gives steps summing to 100 even though
            // each position is rounded.
            int value = (int)Math.round(distance * bezier((float)index / animationSteps)) - sum;
            steps[index - 1] = value;
            sum += value;
            index++;
        }

        return steps;
    }

    /**
     * Cubic Bezier easing from 0 to 1 with inner control points near 0.5 and 1.0, so the motion
     * starts fast and slows towards the end. bezier(0) is 0 and bezier(1) is 1, which pins the
     * final cumulative step to the full distance.
     */
    private final double bezier(double t) {
        return 3 * Math.pow(1 - t, 2) * t * .50001 + 3 * (1 - t) * t * t * .99999 + t * t * t;
    }

    private final int sumRemaining(int[] steps) {
        if ( steps != null ) {
            int sum = 0;

            for ( int i = stepIndex; i < animationSteps; i++ ) {
                sum += steps[i];
            }

            return sum;
        } else {
            return 0;
        }
    }

    // INNER CLASSES

    final class HierarchyWatcher implements HierarchyListener {

        @Override
        public void hierarchyChanged(HierarchyEvent e) {
            // Only parent changes matter, because they can add or remove an ancestor viewport or
            // scroll pane.
            if ( ( e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED ) != 0 ) {
                try {
                    setViewport(ScrollHelper.findViewport(component));
                    setScrollPane(ScrollHelper.findScrollPane(component));
                } catch ( Throwable t ) {
                    t.printStackTrace();
                }
            }
        }

    }

    final class ViewportChangeWatcher implements ChangeListener {

        @Override
        public void stateChanged(ChangeEvent e) {
            if ( viewportListeners != null ) {
                viewportListeners.dispatchEvent(e, changeDispatcher);
            }
        }

    }

    final class AnimationTicker implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            if ( animating ) {
                if ( hasRemainingSteps() ) {
                    try {
                        // stepIndex is advanced even if the scroll throws, so a failing step
                        // cannot repeat on every tick.
                        ScrollHelper.scrollViewBy(component, xSteps[stepIndex], ySteps[stepIndex]);
                    } finally {
                        stepIndex++;
                        if ( !hasRemainingSteps() ) {
                            // The last tick calls finishAnimation, which stops the timer and sends
                            // scrollFinished; no steps remain, so no residual is added.
                            finishAnimation();
                        }
                    }
                } else {
                    finishAnimation();
                }
            }
        }

        private final boolean hasRemainingSteps() {
            return stepIndex < animationSteps;
        }

    }

    static final class ChangeEventDispatcher implements ObserverList.EventHandler {

        @Override
        public void handleEvent(Object listener, Object event) {
            ( (ChangeListener)listener ).stateChanged((ChangeEvent)event);
        }

    }

    static final class ScrollStartDispatcher implements ObserverList.EventHandler {

        @Override
        public void handleEvent(Object listener, Object event) {
            ( (ScrollListener)listener ).scrollStarting((ScrollOffset)event);
        }

    }

    static final class ScrollEndDispatcher implements ObserverList.ItemVisitor {

        @Override
        public void accept(Object o) {
            ( (ScrollListener)o ).scrollFinished();
        }

    }

}
