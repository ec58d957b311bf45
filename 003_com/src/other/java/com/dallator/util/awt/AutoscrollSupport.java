package com.dallator.util.awt;

import com.dallator.util.SystemUtils;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.swing.ScrollUtils;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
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
 * Utility class that adds automatic scrolling to a component.
 * <p>
 * The underlying swing component must implement the {@link Autoscroll} interface. The corresponding
 * <code>autoscroll(Point)</code> method is called by {@code AutoscrollSupport}, if it is enabled, which depends on the
 * user's mouse position and some configurable parameters. Both as well as the timer can be enabled independently from
 * each other. However, if the timer is disabled and not periodically called otherwise,
 * {@code autoscroll(Point)} will never be called and no autoscrolling will occur.
 * </p>
 * <p>
 * Note that the receiving component is not resized when autoscrolling begins or ends, thus requiring a
 * {@link JViewport} as an ancestor.
 * </p>
 * 
 * @see Autoscroll
 * @see AutoscrollMouseEvent
 */
public class AutoscrollSupport extends BeanObject {

	/** The bound "autoscrolls" property name of this autoscroll adapter. */
	public static final String AUTOSCROLLS_PROPERTY = "autoscrolls";

	/** The default value of the "autoscrolls" property. */
	public static final boolean DEFAULT_AUTOSCROLLS = true;

	/** The bound "autoscrollInsets" property name of this autoscroll adapter. */
	public static final String AUTOSCROLL_INSETS_PROPERTY = "autoscrollInsets";

	/** The default autoscroll insets. */
	public static final Insets DEFAULT_AUTOSCROLL_INSETS = new Insets(4, 16, 32, 16);

	/** The component this adapter is assigned to. */
	final JComponent component;

	/** Whether autoscrolling is enabled. */
	private boolean autoscrolls = DEFAULT_AUTOSCROLLS;

	/** The insets regulating when to autoscroll. */
	private Insets autoscrollInsets = DEFAULT_AUTOSCROLL_INSETS;

	/** The timer that periodically dispatches an AutoscrollMouseEvent built from <code>pendingEvent</code>. */
	final Timer autoscrollTimer;

	/** The last drag event outside of the autoscroll area, in screen coordinates. */
	MouseEvent pendingEvent;

	/**
	 * Creates a new autoscroll utility for the given component.
	 * <p>
	 * The specified component must implement the {@link Autoscroll} interface. If the timer is not set, no autoscrolling
	 * will occur until the component's <code>autoscroll()</code> method is manually called.
	 * </p>
	 * 
	 * @param component
	 *          the component this adapter is for, which must implement the Autoscroll interface
	 * @param useTimer
	 *          true if the internal timer should be used for periodic autoscrolling callbacks
	 * @throws RuntimeException
	 *           if the given component does not implement the Autoscroll interface
	 */
	public AutoscrollSupport(JComponent component, boolean useTimer) {
		// The check runs before any field is set, so a component that cannot autoscroll fails at
		// construction rather than on the first timer tick; a null component also fails here,
		// since instanceof is false for null.
		if (!(component instanceof Autoscroll))
			throw new RuntimeException("Component: " + component
					+ " is not an instance of java.awt.dnd.Autoscroll.");
		this.component = component;
		if (useTimer) {
			// The delay follows the platform's drag-and-drop autoscroll interval; together with the
			// step sizes in autoscroll(Point) it governs the scroll speed.
			autoscrollTimer = new Timer(autoscrollInterval(), new AutoscrollTimerListener());
			// Listeners are only installed when the timer exists, so without a timer no drag ever
			// records a pending event and scrolling depends on outside calls to autoscroll.
			component.addMouseListener(new MouseReleaseListener());
			component.addMouseMotionListener(new MouseDragListener());
		} else
			autoscrollTimer = null;
	}

	/**
	 * Returns the platform's autoscroll interval in milliseconds, or the platform's usual default if it is not set.
	 * 
	 * @return the autoscroll timer delay in milliseconds
	 */
	private static int autoscrollInterval() {
		Object interval = Toolkit.getDefaultToolkit().getDesktopProperty("DnD.Autoscroll.interval");
		return (interval instanceof Integer) ? ((Integer) interval).intValue() : 100;
	}

	/**
	 * Enables or disables autoscrolling.
	 * 
	 * @param newAutoscrolls
	 *          <code>true</code> if autoscrolling should be enabled, <code>false</code> otherwise
	 */
	public void setAutoscrolls(boolean newAutoscrolls) {
		// Equal values fire no property change, so listeners only see real transitions.
		if (newAutoscrolls != autoscrolls) {
			boolean oldAutoscrolls = autoscrolls;
			this.autoscrolls = newAutoscrolls;
			firePropertyChange(AUTOSCROLLS_PROPERTY, oldAutoscrolls, newAutoscrolls);
		}
	}

	/**
	 * Returns <code>true</code> if autoscrolling is enabled, <code>false</code> otherwise.
	 * 
	 * @return <code>true</code> if autoscrolling is enabled, <code>false</code> otherwise
	 */
	public boolean getAutoscrolls() {
		return autoscrolls;
	}

	/**
	 * Specifies this autoscroll adapter's autoscroll insets. If the mouse is dragged outside of the component's visible
	 * area reduced by these insets, autoscrolling is initiated.
	 * 
	 * @param newAutoscrollInsets
	 *          the new autoscroll insets that are used to trigger autoscrolling; <code>null</code> is treated as empty
	 *          insets
	 * @see #getAutoscrollInsets
	 */
	public void setAutoscrollInsets(Insets newAutoscrollInsets) {
		// Comparison goes through SystemUtils.areEqual so that null on either side does not throw;
		// null is stored as is and later read as empty insets.
		if (!SystemUtils.areEqual(newAutoscrollInsets, autoscrollInsets)) {
			Insets oldAutoscrollInsets = autoscrollInsets;
			this.autoscrollInsets = newAutoscrollInsets;
			firePropertyChange(AUTOSCROLL_INSETS_PROPERTY, oldAutoscrollInsets, newAutoscrollInsets);
		}
	}

	/**
	 * Returns the adapter's autoscroll insets.
	 * 
	 * @return the component's autoscroll insets
	 * @see #setAutoscrollInsets
	 */
	public Insets getAutoscrollInsets() {
		return autoscrollInsets;
	}

	/**
	 * Checks if the mouse is close to the component's boundaries and scrolls accordingly if necessary.
	 * <p>
	 * Note that autoscrolling requires the component to have a JViewport ancestor.
	 * </p>
	 * 
	 * @param point
	 *          the mouse location in the coordinates of the component
	 */
	public void autoscroll(Point point) {
		if (point != null) {

			// Without a viewport ancestor there is nothing to scroll, so the call silently does
			// nothing.
			JViewport viewport = ScrollUtils.getAncestorViewport(component);
			if (viewport != null) {
				int viewportWidth = viewport.getWidth();
				int viewportHeight = viewport.getHeight();

				/*
				 * Convert the mouse location to the viewport's coordinate system and compute the distance to the viewport's
				 * edge.
				 */
				Point pointInViewport = SwingUtilities.convertPoint(component, point, viewport);

				/*
				 * Scroll factors for both, x and y axis, derived from the distance into the band along each edge and
				 * beyond it.
				 */
				float xFactor = 0;
				float yFactor = 0;

				// Beyond the band the factor grows by 1 per 30 pixels horizontally (20
				// vertically), so scrolling speeds up the further the mouse is dragged past the
				// edge.
				final float bandToMarginXFactor = 30;
				final float bandToMarginYFactor = 20;

				// Caps the speed at three steps per tick, i.e. at most 66 pixels horizontally and
				// 42 vertically before width compensation.
				final float maxFactor = 3;
				final float xStep = 22;
				final float yStep = 14;

				/*
				 * The edges of the viewable area.
				 */
				final int maxX = viewportWidth, minX = 0;
				final int maxY = viewportHeight, minY = 0;

				/*
				 * The width of the autoscroll band along each edge; negative insets count as zero.
				 */
				int leftAutoscrollInset, rightAutoscrollInset, topAutoscrollInset, bottomAutoscrollInset;
				// Null insets leave every band at zero width, so only points at or outside the
				// viewport edges trigger scrolling.
				leftAutoscrollInset = rightAutoscrollInset = topAutoscrollInset = bottomAutoscrollInset = 0;
				if (autoscrollInsets != null) {
					topAutoscrollInset = Math.max(autoscrollInsets.top, 0);
					bottomAutoscrollInset = Math.max(autoscrollInsets.bottom, 0);
					leftAutoscrollInset = Math.max(autoscrollInsets.left, 0);
					rightAutoscrollInset = Math.max(autoscrollInsets.right, 0);
				}
				// Example with the default insets (4, 16, 32, 16) and a 400 x 300 viewport: the
				// right band starts at x = 384, the left band ends below x = 16, the bottom band
				// starts at y = 268, the top band ends below y = 4.
				final int maxXBand = maxX - rightAutoscrollInset, minXBand = minX + leftAutoscrollInset;
				final int maxYBand = maxY - bottomAutoscrollInset, minYBand = minY + topAutoscrollInset;

				/*
				 * Only if the x/y coordinate lies inside a band or beyond it compute the factor.
				 */
				float band;
				float factor;
				// Right edge: inside the band the factor rises linearly from 0 to 1; past it, it
				// grows by 1/30 per pixel. With a 16 pixel inset, x = 392 gives 8/16 = 0.5 and x =
				// 430 gives 1 + (46 - 16) / 30 = 2. A zero-width band always takes the first
				// branch, so the division by the inset never happens with a zero inset.
				if (pointInViewport.x >= maxXBand) { // right band
					band = pointInViewport.x - maxXBand;
					factor = (band >= rightAutoscrollInset) ? 1 + ((band - rightAutoscrollInset) / bandToMarginXFactor)
							: band / rightAutoscrollInset;
					xFactor = Math.min(factor, maxFactor);
				} else if (pointInViewport.x < minXBand) { // left band
					// The minus one makes the pixel just inside the left band count as distance 0,
					// mirroring the right side where the band's first pixel also yields 0.
					band = minXBand - 1 - pointInViewport.x;
					factor = (band >= leftAutoscrollInset) ? 1 + ((band - leftAutoscrollInset) / bandToMarginXFactor)
							: band / leftAutoscrollInset;
					xFactor = -Math.min(factor, maxFactor);
				}
				// The vertical factor is computed independently, so a drag into a corner scrolls
				// diagonally.
				if (pointInViewport.y >= maxYBand) { // bottom band
					band = pointInViewport.y - maxYBand;
					factor = (band >= bottomAutoscrollInset) ? 1 + ((band - bottomAutoscrollInset) / bandToMarginYFactor)
							: band / bottomAutoscrollInset;
					yFactor = Math.min(factor, maxFactor);
				} else if (pointInViewport.y < minYBand) { // top band
					band = minYBand - 1 - pointInViewport.y;
					factor = (band >= topAutoscrollInset) ? 1 + ((band - topAutoscrollInset) / bandToMarginYFactor)
							: band / topAutoscrollInset;
					yFactor = -Math.min(factor, maxFactor);
				}

				/*
				 * Compute a component dependant compensation factor.
				 */
				float widthCompensation = (float) component.getWidth() / Math.max(10, viewportWidth * 10);

				// Negative factors scroll left or up; rounding can turn a very small factor into a
				// zero scroll.
				ScrollUtils.scrollViewBy(component, Math.round(xFactor * xStep * Math.max(1, widthCompensation)),
						Math.round(yFactor * yStep));
			}
		}
	}

	/**
	 * Listens for mouse releases, so we know when automatic scrolling should stop.
	 */
	final class MouseReleaseListener extends MouseAdapter {

		/**
		 * Stops the autoscrolling timer, since it is not required any longer.
		 * 
		 * @param e
		 *          the mouse event
		 */
		@Override
		public void mouseReleased(MouseEvent e) {
			// Releasing the mouse ends the drag, so the timer stops even if the pointer is still
			// outside the inner area; pendingEvent is kept but unused until the next drag outside.
			if (autoscrollTimer != null)
				autoscrollTimer.stop();
		}

	}

	/**
	 * Listens for mouse dragged events to initiate or shutdown automatic scrolling. Only when the mouse is dragged
	 * outside of the usable part (excluding the set autoscroll insets) autoscrolling is started.
	 */
	final class MouseDragListener extends MouseMotionAdapter {

		/** Temporary rectangle to store the visible area. */
		private final Rectangle visibleRect = new Rectangle();

		/**
		 * Handles automatic scrolling of managed components while the user drags the mouse cursor.
		 * 
		 * @param mouseEvent
		 *          the mouse event
		 */
		@Override
		public void mouseDragged(MouseEvent mouseEvent) {
			// The state update must come first so that a drag back inside stops the timer before
			// any further scrolling is dispatched.
			updateAutoscrollState(mouseEvent);
			autoscrollIfDragging(mouseEvent);
		}

		/**
		 * Initiates and aborts autoscrolling depending on the current drag location.
		 * 
		 * @param mouseEvent
		 *          the mouse motion event
		 */
		private void updateAutoscrollState(MouseEvent mouseEvent) {
			/*
			 * Initiate or abort autoscrolling depending on the drag location.
			 */
			component.computeVisibleRect(visibleRect);

			Insets autoscrollInsets = getAutoscrollInsets();
			if (autoscrollInsets != null) {
				int left = Math.max(autoscrollInsets.left, 0);
				int right = Math.max(autoscrollInsets.right, 0);
				int top = Math.max(autoscrollInsets.top, 0);
				int bottom = Math.max(autoscrollInsets.bottom, 0);
				// Shrinks the visible rectangle by the non-negative insets to form the inner area;
				// a drag outside it, including into the inset bands, starts the timer.
				visibleRect.x += left;
				visibleRect.width -= left + right;
				visibleRect.y += top;
				visibleRect.height -= top + bottom;
			}

			// Events are in component coordinates, which match those of computeVisibleRect.
			if (visibleRect.contains(mouseEvent.getX(), mouseEvent.getY())) {
				if (autoscrollTimer != null && autoscrollTimer.isRunning()) {
					autoscrollTimer.stop();
					pendingEvent = null;
				}
			} else {

				/*
				 * Keep the event in screen coordinates; the timer converts it back relative to the component's location
				 * on the screen at that time.
				 */
				Point p = component.getLocationOnScreen();
				// Screen coordinates are stored because the component moves while scrolling; the
				// timer converts back against the current position, so the pointer keeps its place
				// on screen as the content scrolls beneath it.
				pendingEvent = new MouseEvent(component, mouseEvent.getID(), mouseEvent.getWhen(), mouseEvent
						.getModifiers(), mouseEvent.getX() + p.x, mouseEvent.getY() + p.y, mouseEvent
						.getClickCount(), mouseEvent.isPopupTrigger());

				if (autoscrollTimer != null && !autoscrollTimer.isRunning())
					autoscrollTimer.start();
			}
		}

		/**
		 * If autoscrolling is enabled and the event was dispatched by the autoscroll timer, scrolls the underlying
		 * component depending on the mouse's proximity to the component's borders.
		 * 
		 * @param mouseEvent
		 *          the mouse event
		 */
		private void autoscrollIfDragging(MouseEvent mouseEvent) {
			// Only timer-generated events scroll, so ordinary drags just update state and do not
			// scroll twice per move.
			if (getAutoscrolls() && (mouseEvent instanceof AutoscrollMouseEvent))
				((Autoscroll) component).autoscroll(mouseEvent.getPoint());
		}

	}

	/**
	 * Listener of the internal autoscroll timer that periodically dispatches an {@link AutoscrollMouseEvent} to the
	 * managed component.
	 * <p>
	 * If either the managed component is not visible on the screen or the {@code pendingEvent} is <code>null</code>, the
	 * autoscroll timer is stopped.
	 * </p>
	 */
	final class AutoscrollTimerListener implements ActionListener {

		/**
		 * Invoked by the autoscroll timer periodically.
		 * 
		 * @param actionEvent
		 *          The time-based action event
		 */
		public void actionPerformed(ActionEvent actionEvent) {
			// A hidden component has no screen location (getLocationOnScreen would throw), and a
			// cleared pending event means the drag returned inside; both end the timer.
			if (component.isShowing() && pendingEvent != null) {
				Point p = component.getLocationOnScreen();

				AutoscrollMouseEvent autoscrollEvent = new AutoscrollMouseEvent(component, pendingEvent.getID(),
						pendingEvent.getWhen(), pendingEvent.getModifiers(), pendingEvent.getX() - p.x, pendingEvent.getY()
								- p.y, pendingEvent.getClickCount(), pendingEvent.isPopupTrigger());

				// Dispatching through the component runs the event through its mouse-motion
				// listeners, including MouseDragListener, which then recognises it by type and
				// calls autoscroll.
				component.dispatchEvent(autoscrollEvent);
			} else if (autoscrollTimer != null) {
				autoscrollTimer.stop();
			}
		}
	}

	/**
	 * Event representing a mouse movement that is outside of the view of the viewport. This class is to differentiate
	 * between mouse events that are within the visible area and those that signal outside the visible area.
	 */
	static final class AutoscrollMouseEvent extends MouseEvent {

		/**
		 * Constructs an AutoscrollMouseEvent object from the given MouseEvent details.
		 * 
		 * @param source
		 *          the source component
		 * @param mouseEventId
		 *          the mouse event id
		 * @param when
		 *          the time the event occurred
		 * @param modifiers
		 *          the input/action modifiers by the user
		 * @param mouseEventX
		 *          the X location of the event relative to the source component
		 * @param mouseEventY
		 *          the Y location of the event relative to the source component
		 * @param clickCount
		 *          the number of clicks in a row
		 * @param popupTrigger
		 *          true if a popup should be triggered, false otherwise
		 */
		public AutoscrollMouseEvent(Component source, int mouseEventId, long when, int modifiers, int mouseEventX,
				int mouseEventY, int clickCount, boolean popupTrigger) {
			super(source, mouseEventId, when, modifiers, mouseEventX, mouseEventY, clickCount, popupTrigger);
		}

	}

}
