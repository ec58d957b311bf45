package com.dallator.util.awt;

import com.dallator.util.SystemToolkit;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.swing.SwingToolkit;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.Autoscroll;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 *  A class that you can use to automatically scroll the contents of a
 *  component when the autoscroll method is invoked.
 *  Typically this class is attached to a component using composition in its
 *  constructor:
 * <pre>
 *  public MyComponent(...) {
 *      ...
 *      AutoscrollSupport support = new AutoscrollSupport(this);
 *      ...
 *  }
 * </pre>
 * In addition to this support the <code>autoscroll</code> method must be
 *  called by the Autoscroll.autoscroll method.
 * <pre>
 *  public void autoscroll(Point p) {
 *     support.autoscroll(p);
 *  }
 *
 *  public Insets getAutoscrollInsets() {
 *      return support.getAutoscrollInsets();
 *  }
 * </pre>
 */
public class AutoscrollSupport extends BeanObject {
    /**
     *  Name of 'Autoscrolls' property as used by Java beans infrastructure.
     */
    public static final String AUTOSCROLLS_PROPERTY_NAME = "autoscrolls";

    /**
     *  Initial value set for 'Autoscrolls' property.
     */
    public static final boolean AUTOSCROLLS_DEFAULT_VALUE = true;

    /**
     *  Name of 'Autoscroll Insets' property as used by Java beans infrastructure.
     */
    public static final String AUTOSCROLL_INSETS_PROPERTY_NAME = "autoscrollInsets";

    /**
     *  Initial value set for 'AutoscrollInsets' property:
     *  top 4, left 16, bottom 32, right 16.
     */
    public static final Insets AUTOSCROLL_INSETS_DEFAULT_VALUE = new Insets(4, 16, 32, 16);

    final JComponent component;
    private boolean autoscrolls = AUTOSCROLLS_DEFAULT_VALUE;
    private Insets autoscrollInsets = AUTOSCROLL_INSETS_DEFAULT_VALUE;
    /**
     * The timer uses a 100 ms delay, the same repeat rate as Swing's own drag autoscrolling.
     * Each tick replays the last drag to keep scrolling while the mouse is held still
     * outside the margins.
     */
    Timer autoScrollTimer = new Timer(100, new AutoScrollTimerAction());
    MouseEvent lastMouseEvent;

    /**
     * Create an AutoscrollSupport object for the specified component.
     */
    public AutoscrollSupport(JComponent component) {
        // The component must implement Autoscroll, because replayed drags are handed to its own
        // autoscroll method, which is expected to delegate back to this object.
        if (!(component instanceof Autoscroll)) {
            throw new RuntimeException("Component: " + component + " is not an "
                    + "instance of java.awt.dnd.Autoscroll.");
        }

        this.component = component;

        component.addMouseListener(new ComponentMouseListener());
        component.addMouseMotionListener(new ComponentMouseMotionListener());
    }

    /**
     * Change the autoscroll property
     *
     * @param autoscrolls true to autoscroll.
     */
    public void setAutoscrolls(boolean autoscrolls) {
        // A property change is fired only on an actual change, so listeners never see an event
        // whose old and new values are equal.
        if (autoscrolls != this.autoscrolls) {
            boolean previousAutoscrolls = this.autoscrolls;
            this.autoscrolls = autoscrolls;

            firePropertyChange(AUTOSCROLLS_PROPERTY_NAME, previousAutoscrolls, autoscrolls);
        }
    }

    /**
     * Return true if this component should autoscroll, false otherwise
     *
     * @return true if the component autoscrolls
     */
    public boolean getAutoscrolls() {
        return autoscrolls;
    }

    /**
     * Change the autoscrollInsets property. Specify the margins used
     * to trigger the Autoscroll event.
     */
    public void setAutoscrollInsets(Insets autoscrollInsets) {
        if (!SystemToolkit.objectEquals(autoscrollInsets, this.autoscrollInsets)) {
            Insets previousInsets = this.autoscrollInsets;

            this.autoscrollInsets = autoscrollInsets;

            firePropertyChange(AUTOSCROLL_INSETS_PROPERTY_NAME, previousInsets, autoscrollInsets);
        }
    }

    /**
     * Return the autoscrollInsets property.
     *
     * @return the insets
     */
    public Insets getAutoscrollInsets() {
        return autoscrollInsets;
    }

    /**
     * Auto scroll to reveal the specified MouseEvent point
     */
    public void autoscroll(Point point) {
        if (point != null) {
            JViewport viewport = SwingToolkit.getViewport(component);
            if (viewport != null) {
                int viewportWidth = viewport.getWidth();
                int viewportHeight = viewport.getHeight();
                // The insets are applied in viewport coordinates, not component coordinates, so
                // the margins stay relative to the visible window while the component scrolls.
                Point viewportPoint = SwingUtilities.convertPoint(component, point, viewport);

                float xScrolls = 0;
                float yScrolls = 0;
                float maxScrolls = 3;
                float xMaxOffset = 30;
                float yMaxOffset = 20;

                int top = 0;
                int bottom = 0;
                int left = 0;
                int right = 0;

                // A null insets value means no margin on any side, so scrolling only starts once
                // the point is outside the viewport itself. Negative sides are clamped to 0 for
                // the same reason.
                if (autoscrollInsets != null) {
                    top = Math.max(autoscrollInsets.top, 0);
                    bottom = Math.max(autoscrollInsets.bottom, 0);
                    left = Math.max(autoscrollInsets.left, 0);
                    right = Math.max(autoscrollInsets.right, 0);
                }

                // Past the right inset the scroll factor grows linearly to 1 across the inset
                // width, then by 1 per 30 pixels beyond it, capped at 3. Example: right 16, width
                // 400, x 392 gives outer 8 and 0.5 scrolls; x 430 gives outer 46 and 2.0 scrolls.
                // A right inset of 0 needs x at or beyond the width, so outer >= 0 always takes
                // the first branch and there is no division by zero.
                if (viewportPoint.x >= viewportWidth - right) {
                    float outer = viewportPoint.x - (viewportWidth - right);
                    float scrolls = outer >= right
                            ? 1 + ((outer - right) / xMaxOffset)
                            : outer / right;
                    xScrolls = Math.min(scrolls, maxScrolls);
                } else if (viewportPoint.x < left) {
                    // Distance is measured from the last pixel of the left inset, so x = left - 1
                    // yields 0. Example: left 16, x 7 gives outer 8 and 0.5 scrolls. The branch is
                    // only entered when left > 0, so the division by left is defined.
                    float outer = (left - 1) - viewportPoint.x;
                    float scrolls = outer >= left
                            ? 1 + ((outer - left) / xMaxOffset)
                            : outer / left;
                    xScrolls = -Math.min(scrolls, maxScrolls);
                }

                // The vertical factor uses the same rule as the horizontal one, but with 20 pixels
                // per extra step instead of 30. Example: bottom 32 and height 300 with y 316 gives
                // outer 48 and 1 + 16/20 = 1.8 scrolls.
                if (viewportPoint.y >= viewportHeight - bottom) {
                    float outer = viewportPoint.y - (viewportHeight - bottom);
                    float scrolls = outer >= bottom
                            ? 1 + ((outer - bottom) / yMaxOffset)
                            : outer / bottom;
                    yScrolls = Math.min(scrolls, maxScrolls);
                } else if (viewportPoint.y < top) {
                    float outer = (top - 1) - viewportPoint.y;
                    float scrolls = outer >= top
                            ? 1 + ((outer - top) / yMaxOffset)
                            : outer / top;
                    yScrolls = -Math.min(scrolls, maxScrolls);
                }

                // Horizontal steps are 22 pixels, enlarged when the component is more than ten
                // viewports wide. Example: width 8000 and viewport 400 multiply each step by 2.
                // Vertical steps are a fixed 14 pixels. The sum is rounded, so a factor under
                // about 1/44 horizontally or 1/28 vertically scrolls nothing.
                SwingToolkit.scroll(component,
                        Math.round(xScrolls * 22 * Math.max(1, (float) component.getWidth() / (viewportWidth * 10))),
                        Math.round(yScrolls * 14));
            }
        }
    }


    final class ComponentMouseListener extends MouseAdapter {
        public void mouseReleased(MouseEvent event) {
            try {
                // A button release always ends timed scrolling. The stored drag is kept, but it is
                // not replayed until a new drag outside the margins restarts the timer.
                autoScrollTimer.stop();
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    final class ComponentMouseMotionListener extends MouseMotionAdapter {
        private final Rectangle visibleArea = new Rectangle();

        public void mouseDragged(MouseEvent event) {
            try {
                updateAutoscrollTimer(event);
                autoscrollComponent(event);
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }

        private void updateAutoscrollTimer(MouseEvent event) {
            // Generate a synthetic drag gesture when the mouse is dragged
            // outside of the components visible area.

            component.computeVisibleRect(visibleArea);

            Insets insets = getAutoscrollInsets();

            visibleArea.x += insets.left;
            visibleArea.width -= insets.left + insets.right;
            visibleArea.y += insets.top;
            visibleArea.height -= insets.top + insets.bottom;

            // Inside the inset-reduced visible rectangle the replay stops, so scrolling ends as
            // soon as the pointer moves back in. Unlike autoscroll, this reads the insets
            // directly, so a null insets value throws here and is only printed by the catch in
            // mouseDragged.
            if (visibleArea.contains(event.getX(), event.getY())) {
                if (autoScrollTimer.isRunning()) {
                    autoScrollTimer.stop();
                    lastMouseEvent = null;
                }
            }
            else {
                Point locationOnScreen = component.getLocationOnScreen();
                // The drag is stored in screen coordinates. When the timer converts it back
                // against the component's location at that moment, the point stays under the
                // stationary mouse even after scrolling has moved the component.
                lastMouseEvent = new MouseEvent(
                        component, event.getID(), event.getWhen(), event.getModifiers(),
                        event.getX() + locationOnScreen.x, event.getY() + locationOnScreen.y, event.getClickCount(),
                        event.isPopupTrigger());
                if (!autoScrollTimer.isRunning()) {
                    autoScrollTimer.start();
                }
            }
        }

        private void autoscrollComponent(MouseEvent event) {
            if (getAutoscrolls()) {
                // Only replayed timer events scroll. Real drags merely arm or disarm the timer, so
                // the scroll rate does not depend on how often the mouse moves.
                if (event instanceof AutoScrollMouseEvent) {
                    ((Autoscroll) component).autoscroll(event.getPoint());
                }
            }
        }
    }

    final class AutoScrollTimerAction implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            try {
                // Stopping when the component is hidden keeps the timer from firing forever;
                // getLocationOnScreen throws on a component that is not showing.
                if (component.isShowing() && (lastMouseEvent != null)) {
                    Point locationOnScreen = component.getLocationOnScreen();
                    AutoScrollMouseEvent newMouseEvent =
                            new AutoScrollMouseEvent(
                                    component, lastMouseEvent.getID(), lastMouseEvent.getWhen(), lastMouseEvent.getModifiers(),
                                    lastMouseEvent.getX() - locationOnScreen.x, lastMouseEvent.getY() - locationOnScreen.y,
                                    lastMouseEvent.getClickCount(), lastMouseEvent.isPopupTrigger());
                    // The synthetic drag goes back through the component's own listeners,
                    // including mouseDragged above. That re-runs the inside/outside test and then
                    // scrolls.
                    component.dispatchEvent(newMouseEvent);
                }
                else {
                    autoScrollTimer.stop();
                }
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }


    // Allows us to identify a MouseEvent as one being generated
    // by the autoscroll timer.

    static final class AutoScrollMouseEvent extends MouseEvent {
        public AutoScrollMouseEvent(
                Component component, int id, long when, int modifiers, int x, int y,
                int clickCount, boolean popupTrigger) {
            super(component, id, when, modifiers, x, y, clickCount, popupTrigger);
        }
    }


}
