/*
 * A Swing component that hands its scrolling to a ScrollSupport bound to it. It re-fires that
 * helper's viewport and scroll pane changes as its own property changes, so listeners only need to
 * watch this component. Unit, block, offset and mouse-wheel scrolls pass straight to
 * ScrollSupport. The overloads without an animate argument always pass false, and the others
 * animate only when both the argument and the constructor's flag are true. Two bound properties
 * change local behaviour: passing mouse-wheel events on after handling them, and clipping scroll
 * requests to the component's own bounds.
 */
package com.dallator.util.swing;

import com.dallator.util.SystemUtils;
import com.dallator.util.awt.AwtUtils;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class ScrollableComponent
		extends JComponent
{
	public static final String VIEWPORT_PROPERTY = "viewport";
	public static final JViewport EMPTY_VIEWPORT = null;

	public static final String SCROLL_PANE_PROPERTY = "scrollPane";
	public static final JScrollPane EMPTY_SCROLL_PANE = null;

	public static final String REDISPATCH_MOUSE_WHEEL_PROPERTY = "redispatchMouseWheelEvents";
	public static final boolean DEFAULT_REDISPATCH_MOUSE_WHEEL_EVENTS = false;

	public static final String CLIP_SCROLL_REQUESTS_PROPERTY = "clipScrollRequests";
	public static final boolean DEFAULT_CLIP_SCROLL_REQUESTS = false;

	/**
	 * Created once in the constructor and bound to this component; every scroll, viewport and
	 * scroll pane call goes through it.
	 */
	private final ScrollSupport scrollSupport;

	/** False turns the animate flags of the scroll methods off: they then scroll at once. */
	private final boolean animated;

	private boolean redispatchMouseWheelEvents = DEFAULT_REDISPATCH_MOUSE_WHEEL_EVENTS;
	private boolean clipScrollRequests = DEFAULT_CLIP_SCROLL_REQUESTS;

	public ScrollableComponent()
	{
		// Defaults to allowing animated scrolls.
		this(true);
	}

	public ScrollableComponent(boolean autoScrollToPoint)
	{
		animated = autoScrollToPoint;
		scrollSupport = new ScrollSupport();
		scrollSupport.setComponent(this);
		// Each listener re-fires one ScrollSupport property from this component under the same
		// property name.
		scrollSupport.addPropertyChangeListener(VIEWPORT_PROPERTY, new ViewportListener());
		scrollSupport.addPropertyChangeListener(SCROLL_PANE_PROPERTY, new ScrollPaneListener());
	}

	public final ScrollSupport getScrollableSupport()
	{
		return scrollSupport;
	}

	@Override
	public void setCursor(Cursor cursor)
	{
		// Skips super.setCursor when SystemUtils.areEqual reports that the new cursor matches the
		// current one, so repeated calls with the same cursor do no work.
		if (!SystemUtils.areEqual(cursor, getCursor()))
		{
			super.setCursor(cursor);
		}
	}

	public void setCursorLater(Cursor cursor)
	{
		AwtUtils.setCursorDeferred(this, cursor);
	}

	public void requestFocusInWindowLater()
	{
		AwtUtils.requestFocusInWindowLater(this);
	}

	public void setRedispatchMouseWheelEvents(boolean newValue)
	{
		// A change event is fired only when the value actually changes, so setting the same value
		// again does nothing.
		if (redispatchMouseWheelEvents != newValue)
		{
			boolean oldValue = redispatchMouseWheelEvents;
			redispatchMouseWheelEvents = newValue;
			firePropertyChange(REDISPATCH_MOUSE_WHEEL_PROPERTY, oldValue, newValue);
		}
	}

	public boolean isRedispatchMouseWheelEvents()
	{
		return redispatchMouseWheelEvents;
	}

	public void setClipScrollRequests(boolean newValue)
	{
		// Same change-only rule as setRedispatchMouseWheelEvents.
		if (clipScrollRequests != newValue)
		{
			boolean oldValue = clipScrollRequests;
			clipScrollRequests = newValue;
			firePropertyChange(CLIP_SCROLL_REQUESTS_PROPERTY, oldValue, newValue);
		}
	}

	public boolean isClipScrollRequests()
	{
		return clipScrollRequests;
	}

	// Viewport Methods

	final class ViewportListener
			implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent event)
		{
			onViewportChanged(event);
		}
	}

	final void onViewportChanged(PropertyChangeEvent event)
	{
		// Passes ScrollSupport's old and new viewport through unchanged, so listeners on this
		// component receive the same values under VIEWPORT_PROPERTY.
		firePropertyChange(VIEWPORT_PROPERTY, event.getOldValue(), event.getNewValue());
	}

	public JViewport getViewport()
	{
		return scrollSupport.getViewport();
	}

	public boolean hasViewport()
	{
		return scrollSupport.hasViewport();
	}

	public void setViewportScrollMode(int scrollMode)
	{
		JViewport viewport = scrollSupport.getViewport();
		// Does nothing when no viewport is attached.
		if (viewport != null)
		{
			viewport.setScrollMode(scrollMode);
		}
	}

	public Rectangle getViewPortRectangle()
	{
		JViewport viewport = scrollSupport.getViewport();
		if (viewport != null)
		{
			// The view rectangle is in the coordinates of the viewport's view. Converting it to
			// this component's coordinates gives the visible part even when this component sits
			// nested inside the view instead of being the view itself.
			return SwingUtilities.convertRectangle(viewport.getView(), viewport.getViewRect(), this);
		}
		else
		{
			// Without a viewport, this component's own visible rectangle is returned instead.
			return getVisibleRect();
		}
	}

	// Scroll Pane Methods

	final class ScrollPaneListener
			implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent event)
		{
			onScrollPaneChanged(event);
		}
	}

	final void onScrollPaneChanged(PropertyChangeEvent event)
	{
		// Same pass-through as onViewportChanged, under SCROLL_PANE_PROPERTY.
		firePropertyChange(SCROLL_PANE_PROPERTY, event.getOldValue(), event.getNewValue());
	}

	public JScrollPane getScrollPane()
	{
		return scrollSupport.getScrollPane();
	}

	public boolean hasScrollPane()
	{
		return scrollSupport.hasScrollPane();
	}

	// Validate Methods

	public JComponent getValidateRoot()
	{
		return ScrollUtils.getValidateRoot(this);
	}
	
	// Geometry Methods

	public Point2D.Double getPoint(int x, int y)
	{
		return AwtUtils.toRelativePoint(this, x, y);
	}

	public Point2D.Double getPoint(Point point)
	{
		return AwtUtils.toRelativePoint(this, point);
	}

	public Point getPoint(Point2D.Double position)
	{
		return AwtUtils.fromRelativePoint(this, position);
	}

	public Point2D.Double getPoint(Rectangle boundingBox, double relativeX, double relativeY)
	{
		return AwtUtils.relativePointInRectangle(this, boundingBox, relativeX, relativeY);
	}

	// Scroll Methods

	public void scrollToViewport(Point2D.Double destination, Point2D.Double alignmentPoint)
	{
		// These three overloads and the two scroll forms below without an animate argument never
		// animate, whatever the constructor flag says.
		scrollSupport.scrollToViewport(destination, alignmentPoint, false);
	}

	public void scrollToViewport(Point2D.Double destination, int xInViewport, int yInViewport)
	{
		scrollSupport.scrollToViewport(destination, xInViewport, yInViewport, false);
	}

	public void scrollToViewport(int xInViewport, int yInViewport, int width, int height)
	{
		scrollSupport.scrollToViewport(xInViewport, yInViewport, width, height, false);
	}

	public void scroll(Point offset)
	{
		scrollSupport.scroll(offset, false);
	}

	public void scroll(int offsetX, int offsetY)
	{
		scrollSupport.scroll(offsetX, offsetY, false);
	}

	public void scroll(Point offset, boolean animate)
	{
		// Animates only when the caller asks and the component was built with animation on. For
		// example, scroll(p, true) on a ScrollableComponent(false) scrolls at once.
		scrollSupport.scroll(offset, animate && animated);
	}

	public void scroll(int offsetX, int offsetY, boolean animate)
	{
		scrollSupport.scroll(offsetX, offsetY, animate && animated);
	}

	public void scrollByMouseWheelEvent(MouseWheelEvent event, boolean animate)
	{
		scrollSupport.scrollByMouseWheelEvent(event, animate && animated);
	}

	public int getUnitIncrementUp()
	{
		// Increments are read from ScrollUtils, while the matching scroll methods go through
		// ScrollSupport.
		return ScrollUtils.getUnitIncrementUp(this);
	}

	public void scrollUnitUp()
	{
		// The no-argument forms pass an amount of 1 without animation, and the two-argument forms
		// pass the caller's amount.
		scrollSupport.scrollUnitUp(1, false);
	}

	public void scrollUnitUp(int amount, boolean animate)
	{
		scrollSupport.scrollUnitUp(amount, animate && animated);
	}

	public int getBlockIncrementUp()
	{
		return ScrollUtils.getBlockIncrementUp(this);
	}

	public void scrollBlockUp()
	{
		scrollSupport.scrollBlockUp(1, false);
	}

	public void scrollBlockUp(int amount, boolean animate)
	{
		scrollSupport.scrollBlockUp(amount, animate && animated);
	}

	public int getUnitIncrementDown()
	{
		return ScrollUtils.getUnitIncrementDown(this);
	}

	public void scrollUnitDown()
	{
		scrollSupport.scrollUnitDown(1, false);
	}

	public void scrollUnitDown(int amount, boolean animate)
	{
		scrollSupport.scrollUnitDown(amount, animate && animated);
	}

	public int getBlockIncrementDown()
	{
		return ScrollUtils.getBlockIncrementDown(this);
	}

	public void scrollBlockDown()
	{
		scrollSupport.scrollBlockDown(1, false);
	}

	public void scrollBlockDown(int amount, boolean animate)
	{
		scrollSupport.scrollBlockDown(amount, animate && animated);
	}

	public int getUnitIncrementLeft()
	{
		return ScrollUtils.getUnitIncrementLeft(this);
	}

	public void scrollUnitLeft()
	{
		scrollSupport.scrollUnitLeft(1, false);
	}

	public void scrollUnitLeft(int amount, boolean animate)
	{
		scrollSupport.scrollUnitLeft(amount, animate && animated);
	}

	public int getBlockIncrementLeft()
	{
		return ScrollUtils.getBlockIncrementLeft(this);
	}

	public void scrollBlockLeft()
	{
		scrollSupport.scrollBlockLeft(1, false);
	}

	public void scrollBlockLeft(int amount, boolean animate)
	{
		scrollSupport.scrollBlockLeft(amount, animate && animated);
	}

	public int getUnitIncrementRight()
	{
		return ScrollUtils.getUnitIncrementRight(this);
	}

	public void scrollUnitRight()
	{
		scrollSupport.scrollUnitRight(1, false);
	}

	public void scrollUnitRight(int amount, boolean animate)
	{
		scrollSupport.scrollUnitRight(amount, animate && animated);
	}

	public int getBlockIncrementRight()
	{
		return ScrollUtils.getBlockIncrementRight(this);
	}

	public void scrollBlockRight()
	{
		scrollSupport.scrollBlockRight(1, false);
	}

	public void scrollBlockRight(int amount, boolean animate)
	{
		scrollSupport.scrollBlockRight(amount, animate && animated);
	}

	// Event Handling Methods

	public void processKeyStroke(KeyStroke keyStroke)
	{
		if (keyStroke != null)
		{
			// Builds a synthetic KeyEvent from the stroke's type, modifiers, code and char,
			// stamped with the current time. It runs through processKeyEvent, so this component's
			// key listeners and bindings handle it like a real key event. A null stroke is
			// ignored.
			processKeyEvent(new KeyEvent(this, keyStroke.getKeyEventType(), System.currentTimeMillis(), keyStroke.getModifiers(), keyStroke.getKeyCode(), keyStroke.getKeyChar()));
		}
	}

	@Override
	protected void processMouseWheelEvent(MouseWheelEvent event)
	{
		// The component handles the wheel event first. Only afterwards, and only when the property
		// is on, is the same event handed to AwtUtils.redispatchMouseEvent.
		super.processMouseWheelEvent(event);

		if (redispatchMouseWheelEvents)
		{
			AwtUtils.redispatchMouseEvent(this, event);
		}
	}

	@Override
	public void scrollRectToVisible(Rectangle aRect)
	{
		if (clipScrollRequests && aRect != null)
		{
			// This component's bounds in its own coordinates, from 0,0 to its current size.
			Rectangle bounds = new Rectangle(0, 0, getWidth(), getHeight());
			// Writes the intersection into bounds. For example, a 100 by 50 component and a
			// request at x 80, y 40, width 50, height 50 yields x 80, y 40, width 20, height 10.
			Rectangle.intersect(aRect, bounds, bounds);
			aRect = bounds;
		}
		// A null rectangle, or a request made with clipping switched off, is passed on unchanged.
		super.scrollRectToVisible(aRect);
	}

}
