package com.dallator.util.swing;

import com.dallator.util.awt.ClipShape;
import com.dallator.util.awt.PaintHelper;
import com.dallator.util.awt.Paintable;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.SystemUtils;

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
 * Scrolls the view around a component while the middle mouse button scroll mode is active, and
 * paints the scroll indicator through ClipShape.
 */
public class ComponentScroller
	extends BeanObject
	implements ClipShape, Paintable
{
	/**
	 * These colors have alpha values, so the indicator blends with the content beneath it.
	 */
	private static final Color highlightColor = new Color(255, 255, 255, 127);
	private static final Color shadowColor = new Color(63, 63, 63, 31);
	private static final Color ringColor = new Color(127, 127, 127, 127);
	private static final BasicStroke ringStroke = new BasicStroke(1.0f);

	/**
	* The component the scroller is attached to.
	*/
	private JComponent component;
	/**
	* The relative speed of the scrolling.
	*/
	private float speed = 1.0f;
	/**
	* The indicator size.
	*/
	private int indicatorSize = 15;

	/**
	* Whether scrolling is supported.
	*/
	private boolean enabled;
	/**
	* Whether a scroll is currently in progress.
	*/
	private boolean scrolling;
	/** The point in the documents coordinate system where scroll was started. */
	private int anchorX;
	/** The point in the documents coordinate system where scroll was started. */
	private int anchorY;
	/** The relative position in from the anchor. */
	private int deltaX;
	/** The relative position in from the anchor. */
	private int deltaY;

	/**
	 * Shadows are drawn one pixel right and one pixel down from the shape they belong to.
	 */
	private float shadowOffsetX = 1;
	private float shadowOffsetY = 1;

	/** Fires the scroll ticks while scrolling. */
	private Timer scrollTimer;

	/** Registered to check for and handle the scroll keys. */
	private ScrollKeyListener keyListener;
	/** Registered to check for and handle the scroll clicks. */
	private ScrollMouseListener mouseListener;
	/** Registered to update the scroll position. */
	private ScrollMouseMotionListener mouseMotionListener;
	/** Registered to stop the scroll. */
	private ScrollWheelListener wheelListener;

	/** Registered on the scroll timer to perform the scroll ticks. */
	private ScrollTimerListener timerListener;

	/**
	* Creates a new scroller.
	*/
	public ComponentScroller()
	{
	}
	/**
	* Creates a new scroller.
	* @param component the controlling component.
	*/
	public ComponentScroller(final JComponent component)
	{
		setComponent(component);
	}

	public void setComponent(final JComponent component)
	{
		// Setting the same component again does nothing, so it cannot add listeners twice or fire
		// a needless event.
		if (!SystemUtils.areEqual(component, this.component))
		{
			// Removing Listeners
			if (this.component != null)
			{
				// Each listener is removed from the old component and cleared, so the null checks
				// below create fresh listeners for the new one.
				if (keyListener != null)
				{
					this.component.removeKeyListener(keyListener);
					keyListener = null;
				}
				if (mouseListener != null)
				{
					this.component.removeMouseListener(mouseListener);
					mouseListener = null;
				}
				if (mouseMotionListener != null)
				{
					this.component.removeMouseMotionListener(mouseMotionListener);
					mouseMotionListener = null;
				}
				if (wheelListener != null)
				{
					this.component.removeMouseWheelListener(wheelListener);
					wheelListener = null;
				}
			}

			// revert current scroll
			stopScroll();

			// Store old value
			final JComponent oldComponent = this.component;

			// Store new value
			this.component = component;

			// Adding Listeners
			if (this.component != null)
			{
				if (keyListener == null)
				{
					keyListener = new ScrollKeyListener();
					this.component.addKeyListener(keyListener);
				}
				if (mouseListener == null)
				{
					mouseListener = new ScrollMouseListener();
					this.component.addMouseListener(mouseListener);
				}
				if (mouseMotionListener == null)
				{
					mouseMotionListener = new ScrollMouseMotionListener();
					this.component.addMouseMotionListener(mouseMotionListener);
				}
				if (wheelListener == null)
				{
					wheelListener = new ScrollWheelListener();
					this.component.addMouseWheelListener(wheelListener);
				}
			}

			// Send notification
			firePropertyChange("component", oldComponent, this.component);
		}
	}
	public JComponent getComponent()
	{
		return component;
	}

	/**
	* Sets the relative speed, not smaller than 0.
	* @param speed relative speed.
	*/
	public void setSpeed(final float speed)
	{
		// Negative speeds are clamped to 0, which stops the movement but keeps scrolling mode
		// active.
		this.speed = Math.max(0.0f, speed);
	}
	/**
	* Returns the relative speed.
	* @return the relative speed.
	*/
	public float getSpeed()
	{
		return speed;
	}

	/**
	* Sets the half size of the scroll indicator.
	* @param size the half size.
	*/
	public void setSize(final int size)
	{
		if (size != indicatorSize)
		{
			// The indicator's size and placement are based on this value, so a change needs a
			// repaint.
			indicatorSize = size;

			if (component != null)
			{
				component.repaint();
			}
		}
	}
	/**
	* Returns the size of the scroll indicator.
	* @return the size of the scroll indicator.
	*/
	public int getSize()
	{
		return indicatorSize;
	}

	/**
	* Sets whether scrolling is supported.
	* @param state whether scrolling is supported.
	*/
	public void setEnabled(final boolean state)
	{
		if (state != enabled)
		{
			enabled = state;

			// Disabling in the middle of a scroll ends the scroll right away.
			if (!enabled)
			{
				stopScroll();
			}
		}
	}
	/**
	* Return whether scrolling is supported.
	* @return whether scrolling is supported.
	*/
	public boolean isEnabled()
	{
		return enabled;
	}
	/**
	* Return whether the controlled component is in a scrolling state.
	* @return whether the controlled component is in a scrolling state.
	*/
	public boolean isScrollingEnabled()
	{
		return scrolling;
	}

	// ----------------------------------------------------------------------
	//	Scrolling
	// ----------------------------------------------------------------------
	/**
	* Try to start a scroll.
	* @param event the mouse event triggering the scrolling.
	*/
	void startScroll(final MouseEvent event)
	{
		// Any scroll that is still running is ended first, so each start begins with a fresh
		// anchor and timer.
		stopScroll();

		if (!scrolling && enabled && (component != null))
		{
			// set up
			component.repaint();

			// The anchor is kept in viewport coordinates, so it stays put on screen while the view
			// moves under it.
			final Point position = SwingUtilities.convertPoint(component, event.getX(), event.getY(), ScrollUtils.getAncestorViewport(component));
			anchorX = position.x;
			anchorY = position.y;
			deltaX = 0;
			deltaY = 0;

			// The timer fires every 1 ms and repeats; Swing runs its ticks on the event thread.
			if ((scrollTimer == null) && (timerListener == null))
			{
				timerListener = new ScrollTimerListener();
				scrollTimer = new Timer(1, timerListener);
				scrollTimer.setRepeats(true);
				scrollTimer.start();
			}

			// done
			scrolling = true;
		}
		// else: do nothing
	}
	/**
	* Terminate a scroll.
	*/
	void stopScroll()
	{
		// Calling this when no scroll is running does nothing, so it can be called freely from
		// setters and listeners.
		if (scrolling)
		{
			// clear up
			anchorX = 0;
			anchorY = 0;
			deltaX = 0;
			deltaY = 0;

			if (scrollTimer != null)
			{
				if (timerListener != null)
				{
					// The listener is detached before the timer stops, so a tick that is already
					// queued finds no listener to call.
					scrollTimer.removeActionListener(timerListener);
					timerListener = null;
				}
				// end the timer
				scrollTimer.stop();
				scrollTimer = null;
			}

			// done
			scrolling = false;

			if (component != null)
			{
				component.repaint();
			}
		}
	}
	/**
	* Update the scroll anchor.
	* @param event the mouse event used to eventually update the scroll anchor.
	*/
	void updateScroll(final MouseEvent event)
	{
		if (scrolling)
		{
			// Deltas are measured in the same viewport coordinates as the anchor.
			final Point position = SwingUtilities.convertPoint(component, event.getX(), event.getY(), ScrollUtils.getAncestorViewport(component));
			deltaX = position.x - anchorX;
			deltaY = position.y - anchorY;

			component.repaint();
		}
	}
	/**
	* Tick.  Actually perform the scroll.
	*/
	void scrollTick()
	{
		if (null != component)
		{
			component.repaint();

			// offsets within the trough around the anchor do not scroll
			final int troughSize = 11;
			// Movement within the 11 pixel trough does nothing. For example, a deltaX of 31 gives
			// a dx of 20, a deltaX of -5 gives 0, and a deltaX of -20 gives -9.
			final int dx = ((deltaX > 0) ? Math.max(deltaX - troughSize, 0) : Math.min(deltaX + troughSize, 0));
			final int dy = ((deltaY > 0) ? Math.max(deltaY - troughSize, 0) : Math.min(deltaY + troughSize, 0));
			final float factor = 5.0f;
			// At a speed of 1, a dx of 20 scrolls 20 / 5 = 4 pixels per tick. Math.round turns
			// small steps into 0, so a dx of 2 gives 0.4, which rounds to 0.
			ScrollUtils.scrollViewBy(component, Math.round(dx / factor * speed), Math.round(dy / factor * speed));
		}
	}

	// ----------------------------------------------------------------------
	//	Painting
	// ----------------------------------------------------------------------
	/**
	* Paints the scroll indicator while scrolling.
	* @param graphics the graphics to paint on.
	*/
	@Override
	public void paint(final Graphics graphics)
	{
		if (scrolling && (null != component))
		{
			// The anchor is converted back from viewport coordinates into component coordinates.
			// The 0.5 offset centers the strokes on pixel centers.
			final Point position = SwingUtilities.convertPoint(ScrollUtils.getAncestorViewport(component), anchorX, anchorY, component);
			paintIndicator((Graphics2D)graphics, position.x + 0.5f, position.y + 0.5f);
		}
	}

	// Paints the scroll indicator centred at the given point.
	private void paintIndicator(final Graphics2D g, final float anchorX, final float anchorY)
	{
		// setup for high quality shapes
		final Object oldAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		// Every graphics setting changed below is saved here and restored at the end, so the
		// painting leaves no changed state behind.
		final Object oldStrokeControl = g.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
		final Stroke oldStroke = g.getStroke();
		final Color oldColor = g.getColor();

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

		// For the default indicatorSize of 15, this gives a ring 30 wide, arrows 10 wide and 5
		// long at an offset of about 6.7, and a dot 5 across.
		final float sensorSize = indicatorSize * 2;
		final float ringDiameter = sensorSize;
		final float ringOffset = sensorSize / 4.5f;
		final float arrowLength = sensorSize / 6.0f;
		final float arrowWidth = sensorSize / 3.0f;
		final float dotDiameter = sensorSize / 6.0f;

		final Ellipse2D.Float circle = new Ellipse2D.Float(anchorX - (dotDiameter / 2.0f),
										   anchorY - (dotDiameter / 2.0f),
										   dotDiameter,
										   dotDiameter);
		final Ellipse2D.Float shadow = new Ellipse2D.Float(anchorX - (dotDiameter / 2.0f) + shadowOffsetX,
										   anchorY - (dotDiameter / 2.0f) + shadowOffsetY,
										   dotDiameter,
										   dotDiameter);
		final Ellipse2D.Float outerRing = new Ellipse2D.Float(anchorX - (ringDiameter / 2.0f),
											  anchorY - (ringDiameter / 2.0f),
											  ringDiameter,
											  ringDiameter);
		final Ellipse2D.Float outerRingShadow = new Ellipse2D.Float(anchorX - (ringDiameter / 2.0f) + shadowOffsetX,
												anchorY - (ringDiameter / 2.0f) + shadowOffsetY,
												ringDiameter,
												ringDiameter);

		// Paint order matters: the shadows and the filled ring are painted first, and the black
		// outline and the dot are painted over them.
		g.setStroke(ringStroke);
		g.setColor(ringColor);
		g.draw(outerRingShadow);
		g.setColor(highlightColor);
		g.fill(outerRing);
		g.setColor(ringColor);
		g.fill(shadow);
		g.setColor(Color.BLACK);
		g.draw(outerRing);
		g.setColor(Color.BLACK);
		g.fill(circle);

		// Each axis that can scroll gets solid black arrows with shadows; an axis that cannot
		// scroll gets faint arrows.
		final boolean inverseNorth = ScrollUtils.isVerticallyScrollable(component);
		final boolean inverseWest = ScrollUtils.isHorizontallyScrollable(component);
		final PaintHelper painter = PaintHelper.getInstance();
		paintUpArrow(g, anchorX - (arrowWidth / 2.0f), anchorY - ringOffset - arrowLength, arrowWidth, arrowLength, inverseNorth, painter);
		paintDownArrow(g, anchorX - (arrowWidth / 2.0f), anchorY + ringOffset, arrowWidth, arrowLength, inverseNorth, painter);
		paintLeftArrow(g, anchorX - ringOffset - arrowLength, anchorY - (arrowWidth / 2.0f), arrowLength, arrowWidth, inverseWest, painter);
		paintRightArrow(g, anchorX + ringOffset, anchorY - (arrowWidth / 2.0f), arrowLength, arrowWidth, inverseWest, painter);

		// restore
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
		g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, oldStrokeControl);
		g.setStroke(oldStroke);
		g.setColor(oldColor);
	}
	private Color arrowColor(final boolean inverse)
	{
		if (inverse)
		{
			return Color.BLACK;
		}
		return shadowColor;
	}
	private void paintUpArrow(final Graphics2D g, final float x, final float y, final float width, final float height, final boolean isInverted, final PaintHelper painter)
	{
		if (isInverted)
		{
			painter.fillUpTriangle(g, x + shadowOffsetX, y + shadowOffsetY, width, height, ringColor);
		}
		painter.fillUpTriangle(g, x, y, width, height, arrowColor(isInverted));
	}
	private void paintDownArrow(final Graphics2D g, final float x, final float y, final float width, final float height, final boolean isInverted, final PaintHelper painter)
	{
		if (isInverted)
		{
			painter.fillDownTriangle(g, x + shadowOffsetX, y + shadowOffsetY, width, height, ringColor);
		}
		painter.fillDownTriangle(g, x, y, width, height, arrowColor(isInverted));
	}
	private void paintLeftArrow(final Graphics2D g, final float x, final float y, final float width, final float height, final boolean isInverted, final PaintHelper painter)
	{
		if (isInverted)
		{
			painter.fillLeftTriangle(g, x + shadowOffsetX, y + shadowOffsetY, width, height, ringColor);
		}
		painter.fillLeftTriangle(g, x, y, width, height, arrowColor(isInverted));
	}
	private void paintRightArrow(final Graphics2D g, final float x, final float y, final float width, final float height, final boolean isInverted, final PaintHelper painter)
	{
		if (isInverted)
		{
			painter.fillRightTriangle(g, x + shadowOffsetX, y + shadowOffsetY, width, height, ringColor);
		}
		painter.fillRightTriangle(g, x, y, width, height, arrowColor(isInverted));
	}

	// ----------------------------------------------------------------------
	//	Key Listeners
	// ----------------------------------------------------------------------
	final class ScrollKeyListener
		extends KeyAdapter
	{
		public void keyPressed(final KeyEvent event)
		{
			// Escape ends only a scroll that is running and consumes the key, so other handlers do
			// not act on it too.
			if (!event.isConsumed() && (event.getKeyCode() == KeyEvent.VK_ESCAPE) && isScrollingEnabled())
			{
				stopScroll();
				event.consume();
			}
		}
	}

	// ----------------------------------------------------------------------
	//	Mouse Listeners
	// ----------------------------------------------------------------------
	final class ScrollMouseListener
		extends MouseAdapter
	{
		public void mouseEntered(final MouseEvent event)
		{
			updateScroll(event);
		}

		public void mouseExited(final MouseEvent event)
		{
			updateScroll(event);
		}
		public void mousePressed(final MouseEvent event)
		{
			if (!event.isConsumed())
			{
				// The middle button starts a scroll. Any button pressed during a scroll, including
				// the middle one, ends it instead.
				if ((event.getButton() == MouseEvent.BUTTON2) && !isScrollingEnabled())
				{
					startScroll(event);
					event.consume();
				}
				else if (isScrollingEnabled())
				{
					stopScroll();
					event.consume();
				}
			}
		}
	}
	final class ScrollMouseMotionListener
		extends MouseMotionAdapter
	{
		public void mouseDragged(final MouseEvent event)
		{
			updateScroll(event);
		}
		public void mouseMoved(final MouseEvent event)
		{
			updateScroll(event);
		}
	}
	final class ScrollWheelListener
		implements MouseWheelListener
	{
		public void mouseWheelMoved(final MouseWheelEvent event)
		{
			// Turning the wheel ends a scroll that is running and consumes the event, so the wheel
			// does not also scroll the view.
			if (!event.isConsumed() && isScrollingEnabled())
			{
				stopScroll();
				event.consume();
			}
		}
	}
	/**
	* Listener to trigger the scroll ticks.
	*/
	final class ScrollTimerListener
		implements ActionListener
	{
		/**
		* Performs one scroll tick.
		* @param event the timer event.
		*/
		public void actionPerformed(final ActionEvent event)
		{
			scrollTick();
		}
	}

}
