package com.dallator.util.swing;

import com.dallator.util.GeneralUtils;
import com.dallator.util.awt.ArrowPainter;
import com.dallator.util.awt.ComponentPainter;
import com.dallator.util.beans.BeanObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Ellipse2D;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The middle mouse button drag scrolling helper for any {@link javax.swing.JComponent}.
 * <p>
 * This helper is using the {@link com.dallator.util.swing.ScrollHelper} utility class to find the viewport of
 * the controlled component and to scroll the component. The helper paints an indicator at the scroll anchor while
 * scrolling is active.
 * </p>
 * 
 */
public class ComponentScroller extends BeanObject implements ComponentPainter {

	/**
	 * Colors carry alpha 127 or 31, so the indicator stays partly see-through over the content.
	 */
	private final static Color		lightColor			= new Color(255, 255, 255, 127);
	private final static Color		inactiveArrowColor	= new Color(63, 63, 63, 31);
	private final static Color		ringColor			= new Color(127, 127, 127, 127);
	private final static BasicStroke	ringStroke			= new BasicStroke(1f);

	private JComponent			component;
	private boolean				enabled;
	/**
	 * True between startScrolling and stopScrolling; timer is non-null exactly while it is true.
	 */
	private boolean				scrolling;

	private int					size				= 15;
	private float					speed				= 1;
	/**
	 * Anchor and delta are in viewport coordinates, so they stay put while the view scrolls under
	 * them.
	 */
	private int					anchorX;
	private int					anchorY;
	private int					deltaX;
	private int					deltaY;
	private float					shadowOffsetX		= 1f;
	private float					shadowOffsetY		= 1f;

	private Timer					timer;

	private EscapeKeyListener		escapeKeyListener;
	private MouseButtonListener		mouseButtonListener;
	private MouseMotionHandler	mouseMotionListener;
	private MouseWheelHandler		mouseWheelListener;

	/**
	 * Creates a component scroller not managing any component at all.
	 */
	public ComponentScroller() {
	}

	/**
	 * Creates a component scroller managing the given component.
	 * @param	component			The new managed component.
	 */
	public ComponentScroller(JComponent component) {
		setComponent(component);
	}

	/**
	 * Sets the component controlled by this may be <tt>null</tt>.
	 * @param	component			The new component.
	 * @bean.property				bound="true"
	 */
	public void setComponent(JComponent component) {
		// Setting the same component again keeps the current listeners and fires no change.
		if (!GeneralUtils.isEqual(component, this.component)) {
			// Errors while detaching are printed and swallowed, so the new component is still set.
			try {
				// remove the listeners from the current component
				if (this.component != null) {
					this.component.removeKeyListener(escapeKeyListener);
					escapeKeyListener = null;
					this.component.removeMouseListener(mouseButtonListener);
					mouseButtonListener = null;
					this.component.removeMouseMotionListener(mouseMotionListener);
					mouseMotionListener = null;
					this.component.removeMouseWheelListener(mouseWheelListener);
					mouseWheelListener = null;
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// The old value is kept for the property change fired below.
			JComponent previousComponent = this.component;
			this.component = component;
			try {
				// add the listeners to the new component
				if (this.component != null) {
					escapeKeyListener = new EscapeKeyListener();
					this.component.addKeyListener(escapeKeyListener);
					mouseButtonListener = new MouseButtonListener();
					this.component.addMouseListener(mouseButtonListener);
					mouseMotionListener = new MouseMotionHandler();
					this.component.addMouseMotionListener(mouseMotionListener);
					mouseWheelListener = new MouseWheelHandler();
					this.component.addMouseWheelListener(mouseWheelListener);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			firePropertyChange("component", previousComponent, this.component);
		}
	}

	/**
	 * Returns the component controlled by this.
	 * @return	The component.
	 */
	public JComponent getComponent() {
		return component;
	}

	/**
	 * Sets the scrolling speed.
	 * @param	speed				The speed.
	 */
	public void setSpeed(float speed) {
		// Negative speeds become 0, which leaves the indicator up but stops movement.
		this.speed = Math.max(0, speed);
	}

	/**
	 * Returns the scrolling speed.
	 * @return	The speed.
	 */
	public float getSpeed() {
		return speed;
	}

	/**
	 * Sets the scrollbar "helper" indicator size.
	 * @param	size				The new size.
	 */
	public void setSize(int size) {
		if (size != this.size) {
			this.size = size;
			if (component != null) {
				component.repaint();
			}
		}
	}

	/**
	 * Returns the scrollbar "helper" indicator size.
	 * @return	The size.
	 */
	public int getSize() {
		return size;
	}

	/**
	 * Sets if auto-scrolling is enabled.
	 * @param	enabled				Enable-flag.
	 */
	public void setEnabled(boolean enabled) {
		if (enabled != this.enabled) {
			this.enabled = enabled;
			if (!this.enabled) {
				stopScrolling();
			}
		}
	}

	/**
	 * Checks if auto-scrolling is enabled.
	 * @return	True if enabled. False if not.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Checks if auto-scrolling is active.
	 * @return	True if active. False if not.
	 */
	public boolean isScrollingEnabled() {
		return scrolling;
	}

	void startScrolling(MouseEvent event) {
		// A running scroll is ended first, so a new press only moves the anchor and no second
		// timer is left running.
		stopScrolling();
		if (!scrolling && enabled) {
			scrolling = true;
			Point point = SwingUtilities.convertPoint(component, event.getX(), event.getY(), ScrollHelper
				.findViewport(component));
			anchorX = point.x;
			anchorY = point.y;
			deltaX = 0;
			deltaY = 0;
			// A zero delay makes the timer fire as often as the event queue allows; each tick
			// calls scrollStep.
			timer = new Timer(0, new ScrollTimerListener());
			timer.setRepeats(true);
			timer.start();
			component.repaint();
		}
	}

	void stopScrolling() {
		if (scrolling) {
			scrolling = false;
			anchorX = 0;
			anchorY = 0;
			deltaX = 0;
			deltaY = 0;
			// timer is non-null here because scrolling was true, and only startScrolling sets
			// both.
			timer.stop();
			timer = null;
			component.repaint();
		}
	}

	void updateScrollDelta(MouseEvent event) {
		if (scrolling) {
			Point point = SwingUtilities.convertPoint(component, event.getX(), event.getY(), ScrollHelper
				.findViewport(component));
			deltaX = point.x - anchorX;
			deltaY = point.y - anchorY;
			component.repaint();
		}
	}

	void scrollStep() {
		if (component != null) {
			// Repainting each tick keeps the indicator drawn at the anchor while the view moves.
			component.repaint();
			// A dead zone of 11 pixels around the anchor: a delta of 30 leaves 19, and 19 / 5 *
			// speed 1 rounds to 4 pixels a tick.
			int step = 11;
			int dx = (deltaX > 0 ? Math.max(deltaX - step, 0) : Math.min(deltaX + step, 0));
			int dy = (deltaY > 0 ? Math.max(deltaY - step, 0) : Math.min(deltaY + step, 0));
			// Dividing by 5 and scaling by speed turns the distance past the dead zone into pixels
			// per tick; deltas inside it give 0.
			ScrollHelper.scrollViewBy(component, Math.round(dx / 5f * speed), Math.round(dy / 5f * speed));
		}
	}

	public void paint(Graphics graphics) {
		if (scrolling && component != null) {
			Point point = SwingUtilities.convertPoint(ScrollHelper.findViewport(component), anchorX, anchorY,
				component);
			// Adding 0.5 centers the antialiased shapes on the pixel, not on its corner.
			drawIndicator((Graphics2D)graphics, point.x + 0.5f, point.y + 0.5f);
		}
	}

	private void drawIndicator(Graphics2D g, float x, float y) {
		// get original values & initialize
		Object renderingHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		Stroke originalStroke = g.getStroke();
		Color originalColor = g.getColor();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// prepare
		float size = this.size * 2;
		float ringSize = size;
		float arrowGap = (size / 4.5f);
		float arrowSize = (size / 6f);
		float arrowWidth = (size / 3f);
		float dotSize = (size / 6f);
		// shapes
		Ellipse2D.Float dot = new Ellipse2D.Float(x - (dotSize / 2f), y - (dotSize / 2f), dotSize, dotSize);
		Ellipse2D.Float shadowDot = new Ellipse2D.Float(x - (dotSize / 2f) + shadowOffsetX, y
			- (dotSize / 2f)
			+ shadowOffsetY, dotSize, dotSize);
		Ellipse2D.Float ring = new Ellipse2D.Float(x - (ringSize / 2f), y - (ringSize / 2f), ringSize, ringSize);
		Ellipse2D.Float shadowRing = new Ellipse2D.Float(x - (ringSize / 2f) + shadowOffsetX, y
			- (ringSize / 2f)
			+ shadowOffsetY, ringSize, ringSize);
		// draw the dot and rings
		g.setStroke(ringStroke);
		g.setColor(ringColor);
		g.draw(shadowRing);
		g.setColor(lightColor);
		g.fill(ring);
		g.setColor(ringColor);
		g.fill(shadowDot);
		g.setColor(Color.BLACK);
		g.draw(ring);
		g.setColor(Color.BLACK);
		g.fill(dot);
		// draw the arrows
		boolean vertical = ScrollHelper.canScrollVertically(component);
		boolean horizontal = ScrollHelper.canScrollHorizontally(component);
		ArrowPainter arrowPainter = ArrowPainter.getInstance();
		drawUpArrow(g, x - (arrowWidth / 2f), y - arrowGap - arrowSize, arrowWidth, arrowSize, vertical, arrowPainter);
		drawDownArrow(g, x - (arrowWidth / 2f), y + arrowGap, arrowWidth, arrowSize, vertical, arrowPainter);
		drawLeftArrow(g, x - arrowGap - arrowSize, y - (arrowWidth / 2f), arrowSize, arrowWidth, horizontal, arrowPainter);
		drawRightArrow(g, x + arrowGap, y - (arrowWidth / 2f), arrowSize, arrowWidth, horizontal, arrowPainter);
		// reset values
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, renderingHint);
		g.setStroke(originalStroke);
		g.setColor(originalColor);
	}

	private Color arrowColor(boolean active) {
		if (active) {
			return Color.BLACK;
		} else {
			return inactiveArrowColor;
		}
	}

	private void drawUpArrow(Graphics2D g, float x, float y, float width, float height, boolean active,
			ArrowPainter arrowPainter) {
		if (active) {
			arrowPainter.paintUpArrow(g, x + shadowOffsetX, y + shadowOffsetY, width, height, ringColor);
		}
		arrowPainter.paintUpArrow(g, x, y, width, height, arrowColor(active));
	}

	private void drawDownArrow(Graphics2D g, float x, float y, float width, float height, boolean active,
			ArrowPainter arrowPainter) {
		if (active) {
			arrowPainter.paintDownArrow(g, x + shadowOffsetX, y + shadowOffsetY, width, height, ringColor);
		}
		arrowPainter.paintDownArrow(g, x, y, width, height, arrowColor(active));
	}

	private void drawLeftArrow(Graphics2D g, float x, float y, float width, float height, boolean active,
			ArrowPainter arrowPainter) {
		if (active) {
			arrowPainter.paintLeftArrow(g, x + shadowOffsetX, y + shadowOffsetY, width, height, ringColor);
		}
		arrowPainter.paintLeftArrow(g, x, y, width, height, arrowColor(active));
	}

	private void drawRightArrow(Graphics2D g, float x, float y, float width, float height, boolean active,
			ArrowPainter arrowPainter) {
		if (active) {
			arrowPainter.paintRightArrow(g, x + shadowOffsetX, y + shadowOffsetY, width, height, ringColor);
		}
		arrowPainter.paintRightArrow(g, x, y, width, height, arrowColor(active));
	}

	/**
	 * This class handles the ESC key to stop any active scrolling immediately.
	 */
	final class EscapeKeyListener extends KeyAdapter {

		public void keyPressed(KeyEvent event) {
			// Acts only while scrolling, so Escape goes on to other handlers at all other times.
			if (!event.isConsumed() && event.getKeyCode() == KeyEvent.VK_ESCAPE && isScrollingEnabled()) {
				stopScrolling();
				event.consume();
			}
		}

	}

	/**
	 * This class handles the mouse events to start and stop scrolling.
	 */
	final class MouseButtonListener extends MouseAdapter {

		/**
		 * Entering and leaving the component also update the delta, so the scroll speed follows
		 * the pointer outside.
		 */
		public void mouseEntered(MouseEvent event) {
			updateScrollDelta(event);
		}

		public void mouseExited(MouseEvent event) {
			updateScrollDelta(event);
		}

		public void mousePressed(MouseEvent event) {
			if (!event.isConsumed()) {
				// The middle button starts scrolling; any other button press during scrolling ends
				// it and is consumed.
				if (event.getButton() == MouseEvent.BUTTON2 && !isScrollingEnabled()) {
					if (!isScrollingEnabled()) {
						startScrolling(event);
						event.consume();
					}
				} else if (isScrollingEnabled()) {
					stopScrolling();
					event.consume();
				}
			}
		}

	}

	/**
	 * This class handles mouse motion for dragging.
	 */
	final class MouseMotionHandler extends MouseMotionAdapter {

		public void mouseDragged(MouseEvent event) {
			updateScrollDelta(event);
		}

		/**
		 * Plain moves count as well as drags, since scrolling carries on after the middle button
		 * is released.
		 */
		public void mouseMoved(MouseEvent event) {
			updateScrollDelta(event);
		}

	}

	/**
	 * This class handles the mouse wheel events to stop scrolling.
	 */
	final class MouseWheelHandler implements MouseWheelListener {

		public void mouseWheelMoved(MouseWheelEvent event) {
			// Any wheel turn during scrolling ends it and consumes the event, so the wheel does
			// not scroll the view as well.
			if (!event.isConsumed() && isScrollingEnabled()) {
				stopScrolling();
				event.consume();
			}
		}

	}

	/**
	 * This class handles the timed scrolling step.
	 */
	final class ScrollTimerListener implements ActionListener {

		public void actionPerformed(ActionEvent event) {
			scrollStep();
		}

	}

}
