package com.dallator.util.swing.ruler;

import com.dallator.util.ListenerList;
import com.dallator.util.SystemUtils;
import com.dallator.util.swing.ScrollableComponent;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * A ruler component which follows the size of the view of the scroll pane's
 * viewport it belongs to.
 */
public class Ruler
extends ScrollableComponent
implements Scrollable
{
	//
	////////////////////////////////////////////////////////////////////////////
	//                          Constants
	////////////////////////////////////////////////////////////////////////////

	/**
	 * The enumeration constant for horizontal orientation, i.e., for top and bottom orientation.
	 */
	public static final int HORIZONTAL = 0;

	/**
	 * The enumeration constant for vertical orientation, i.e., for left and right orientation.
	 */
	public static final int VERTICAL = 1;

	/**
	 * The bean property for the ruler's orientation.
	 */
	public static final String ORIENTATION_PROPERTY = "orientation";

	/**
	 * The ruler's default orientation.
	 */
	public static final int DEFAULT_ORIENTATION = HORIZONTAL;

	/**
	 * The bean property for the ruler's size.
	 */
	public static final String RULER_SIZE_PROPERTY = "rulerSize";

	/**
	 * The width of a scroll bar which is used as default ruler size.
	 */
	public static final int SCROLL_BAR_WIDTH = UIManager.getInt("ScrollBar.width");

	/**
	 * The bean property for the ruler's margin.
	 */
	public static final String MARGIN_PROPERTY = "margin";

	/**
	 * The default margin.
	 */
	public static final int DEFAULT_MARGIN = 6;

	/**
	 * The bean property for the ruler's viewport view.
	 */
	public static final String VIEWPORT_VIEW_PROPERTY = "viewportView";

	/** The extension painter. */
	private static final ExtensionPainter PAINTER = new ExtensionPainter();

	//
	////////////////////////////////////////////////////////////////////////////
	//                          Members
	////////////////////////////////////////////////////////////////////////////

	/** The thickness orientation of the ruler, i.e. horizontal or vertical. */
	private int orientation;

	/**
	 * The size of the ruler: The height - for horizontal orientation - or width
	 * - for vertical orientation.
	 */
	private int rulerSize;

	/** The margin on both sides of the ruler across its orientation. */
	private int margin;

	/** The ruler extensions. */
	private ListenerList extensions;

	/** The viewport listener. */
	ViewportListener viewportListener;

	/** The viewport when the ruler is added to a scroll pane. */
	private JViewport viewport;

	/** The viewport's container listener. */
	ViewportContainerListener containerListener;

	/** The viewport's view component. */
	Component viewportView;

	/** The width of the viewport's view. */
	private int componentWidth;

	/** The height of the viewport's view. */
	private int componentHeight;

	/** The view's resize listener. */
	private ViewportResizeListener resizeListener;

	//
	////////////////////////////////////////////////////////////////////////////
	//                          Methods
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Create a horizontal ruler.
	 */
	public Ruler() {
		// The scroll pane listener is the only hook that wires the ruler to a viewport, so it must
		// be registered here before the ruler is placed into a scroll pane.
		orientation = DEFAULT_ORIENTATION;
		rulerSize = SCROLL_BAR_WIDTH;
		margin = DEFAULT_MARGIN;
		addPropertyChangeListener("scrollPane", new ScrollPaneListener());
	}

	/**
	 * Create a ruler with the specified orientation.
	 * @param orientation The orientation, i.e. HORIZONTAL or VERTICAL
	 * @see #setOrientation
	 */
	public Ruler(int orientation) {
		this();
		// The value is not range checked; any int other than HORIZONTAL or VERTICAL leaves the
		// insets margin-free and the preferred size zero.
		setOrientation(orientation);
	}

	/**
	 * Set the orientation of this ruler: HORIZONTAL or VERTICAL.
	 * @param orientation The orientation: HORIZONTAL or VERTICAL
	 * @see #getOrientation
	 */
	public void setOrientation(int orientation) {
		if (orientation != this.orientation) {
			int oldOrientation = this.orientation;
			this.orientation = orientation;
			// Orientation decides which view dimension the ruler follows, so layout must be redone
			// and the change event is fired last, after the state is consistent.
			invalidate();
			revalidate();
			repaint();
			firePropertyChange(ORIENTATION_PROPERTY, oldOrientation, this.orientation);
		}
	}

	/**
	 * Get the orientation of this ruler: HORIZONTAL or VERTICAL.
	 * @return The orientation: HORIZONTAL or VERTICAL
	 * @see #setOrientation
	 */
	public int getOrientation() {
		return orientation;
	}

	/**
	 * Set the normal size of the ruler. This is only necessary if the default
	 * size doesn't fit.
	 * @param rulerSize The ruler size
	 * @see #getRulerSize
	 */
	public void setRulerSize(int rulerSize) {
		if (rulerSize != this.rulerSize) {
			int oldRulerSize = this.rulerSize;
			this.rulerSize = rulerSize;
			invalidate();
			revalidate();
			repaint();
			firePropertyChange(RULER_SIZE_PROPERTY, oldRulerSize, this.rulerSize);
		}
	}

	/**
	 * Get the normal size of the ruler, i.e. the height or width.
	 * @return The ruler size
	 * @see #setRulerSize
	 */
	public int getRulerSize() {
		return rulerSize;
	}

	/**
	 * Set the margin before and after the ruler across its orientation.
	 * @param margin The margin
	 * @see #getMargin
	 */
	public void setMargin(int margin) {
		if (margin != this.margin) {
			int oldMargin = this.margin;
			this.margin = margin;
			invalidate();
			revalidate();
			repaint();
			firePropertyChange(MARGIN_PROPERTY, oldMargin, this.margin);
		}
	}

	/**
	 * Get the margin before and after the ruler across its orientation.
	 * @return The margin
	 * @see #setMargin
	 */
	public int getMargin() {
		return margin;
	}

	/**
	 * Set the viewport containing the view and this ruler.
	 * @param viewport The viewport
	 */
	final void setViewport(JViewport viewport) {
		if (!SystemUtils.areEqual(viewport, this.viewport)) {
			if (this.viewport != null) {
				// Detaching the view first removes the resize listener from the old view before
				// the container listener goes, so no stale listener keeps the old view's size
				// flowing in.
				setViewportView(null);
				this.viewport.removeContainerListener(containerListener);
				containerListener = null;
			}
			this.viewport = viewport;
			if (this.viewport != null) {
				// The current view is read immediately because the container listener only reports
				// later additions and removals.
				setViewportView(this.viewport.getView());
				containerListener = new ViewportContainerListener();
				this.viewport.addContainerListener(containerListener);
			}
		}
	}

	/**
	 * Set the view of the viewport.
	 * @param view The view which provides scrolling
	 * @see #getViewportView
	 */
	final void setViewportView(Component view) {
		// Null is allowed and resets the stored size to 0 by 0, so a ruler without a view prefers
		// only its thickness plus insets.
		if (!SystemUtils.areEqual(view, this.viewportView)) {
			Component oldViewportView = this.viewportView;
			this.viewportView = view;
			if (oldViewportView != null) {
				// The resize listener belongs to the old view; it is dropped before a new one is
				// made so each view carries at most one ruler listener.
				oldViewportView.removeComponentListener(resizeListener);
				resizeListener = null;
			}
			if (view != null) {
				resizeListener = new ViewportResizeListener();
				view.addComponentListener(resizeListener);
				setComponentSize(view.getWidth(), view.getHeight());
			} else {
				setComponentSize(0, 0);
			}
			firePropertyChange(VIEWPORT_VIEW_PROPERTY, oldViewportView, view);
		}
	}

	/**
	 * Get the view of the viewport.
	 * @return The viewport view
	 * @see #setViewportView
	 */
	public Component getViewportView() {
		return viewportView;
	}

	/**
	 * Store the size of the view and relayout if the size along the ruler's
	 * orientation changed.
	 * @param width The view width
	 * @param height The view height
	 */
	final void setComponentSize(int width, int height) {
		boolean widthChanged = width != this.componentWidth;
		boolean heightChanged = height != this.componentHeight;
		if (widthChanged || heightChanged) {
			this.componentWidth = width;
			this.componentHeight = height;
			// Only the size along the ruler matters; for example a horizontal ruler ignores a
			// height change of the view but relayouts when its width goes from 400 to 500.
			if (orientation == HORIZONTAL && widthChanged || orientation == VERTICAL && heightChanged) {
				invalidate();
				revalidate();
				repaint();
			}
		}
	}

	/**
	 * Add an extension to add extra labels to the ruler.
	 * @param extension The extension
	 * @see #removeExtension
	 */
	public void addExtension(RulerExtension extension) {
		// Null and an extension already on this ruler are ignored, so the same extension is never
		// listed twice here.
		if (extension != null && extension.getRuler() != this) {
			extension.setRuler(this);
			if (extensions == null) {
				extensions = new ListenerList();
			}
			extensions.add(extension);
		}
	}

	/**
	 * Remove the specified extension.
	 * @param extension The extension
	 * @see #addExtension
	 */
	public void removeExtension(RulerExtension extension) {
		if (extensions != null) {
			// A null extension throws here once any extension was added; before that the call does
			// nothing.
			extension.setRuler(null);
			extensions.remove(extension);
		}
	}

	/** {@inheritDoc} */
	public final void setBorder(Border border) {
		if (border != null) {
			// Borders would shift the ticks against the view, so only null is accepted; margins
			// come from getInsets instead.
			throw new IllegalArgumentException("JRuler.setBorder() not supported");
		}
	}

	/** {@inheritDoc} */
	public Insets getInsets() {
		// Across the ruler the margin pads both sides; along it the viewport border insets are
		// copied so the ruler lines up with the bordered view.
		Insets insets = new Insets(0, 0, 0, 0);
		switch (orientation) {
			case HORIZONTAL: {
				insets.top = margin;
				insets.bottom = margin;
				break;
			}
			case VERTICAL: {
				insets.left = margin;
				insets.right = margin;
				break;
			}
		}
		JScrollPane scrollPane = getScrollPane();
		if (scrollPane != null) {
			JViewport viewport = scrollPane.getViewport();
			Border border = scrollPane.getViewportBorder();
			if (viewport != null && border != null) {
				Insets borderInsets = border.getBorderInsets(viewport);
				if (borderInsets != null) {
					switch (orientation) {
						case HORIZONTAL: {
							insets.left = borderInsets.left;
							insets.right = borderInsets.right;
							break;
						}
						case VERTICAL: {
							insets.top = borderInsets.top;
							insets.bottom = borderInsets.bottom;
							break;
						}
					}
				}
			}
		}
		return insets;
	}

	/** {@inheritDoc} */
	public Dimension getPreferredSize() {
		Dimension dimension = new Dimension();
		// The thickest extension wins; for example extensions preferring 12 and 20 give 20, and
		// with none reporting a size the ruler size is used.
		int preferredSize = preferredExtensionSize();
		if (preferredSize == -1) {
			preferredSize = rulerSize;
		}
		switch (orientation) {
			case HORIZONTAL: {
				dimension.setSize(componentWidth, preferredSize);
				break;
			}
			case VERTICAL: {
				dimension.setSize(preferredSize, componentHeight);
				break;
			}
		}
		Insets insets = getInsets();
		// Insets are added on top, so a horizontal ruler of size 15 with margin 6 prefers a height
		// of 27.
		dimension.width += (insets.left + insets.right);
		dimension.height += (insets.top + insets.bottom);
		return dimension;
	}

	/**
	 * Return the extended preferred size derived from the ruler extensions. This is the
	 * largest preferred ruler size of all extensions.
	 * @return The preferred size or -1 if unknown
	 */
	private int preferredExtensionSize() {
		int size = -1;
		if (extensions != null) {
			int count = extensions.size();
			for (int i = 0; i < count; i++) {
				RulerExtension extension =
				  (RulerExtension) extensions.get(i);
				int extensionSize = extension.getPreferredRulerSize();
				// Negative sizes count as unknown and never lower the result below -1.
				if (extensionSize >= 0) {
					if (extensionSize > size) {
						size = extensionSize;
					}
				}
			}
		}
		return size;
	}

	/** {@inheritDoc} */
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (extensions != null) {
			// Each extension paints in list order with the same graphics, after the background, so
			// later extensions draw over earlier ones.
			extensions.fireEvent(g, PAINTER);
		}
	}

	//
	//-------------------------------------------------------------------------
	// Scrollable.
	//-------------------------------------------------------------------------
	//

	/**
	 * The scrollable viewport size.
	 * @return The viewport size
	 * @see Scrollable#getPreferredScrollableViewportSize
	 */
	public Dimension getPreferredScrollableViewportSize() {
		// The ruler always asks for its full preferred size; it is scrolled only by the scroll
		// pane alongside the view.
		return getPreferredSize();
	}

	/**
	 * The ruler has no block increment.
	 * @return 0
	 * @see Scrollable#getScrollableBlockIncrement
	 */
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		// Zero increments leave scrolling entirely to the view's scroll bars.
		return 0;
	}

	/**
	 * The ruler has no unit increment.
	 * @return 0
	 * @see Scrollable#getScrollableUnitIncrement
	 */
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return 0;
	}

	/**
	 * Doesn't track the viewport's width.
	 * @return False
	 * @see Scrollable#getScrollableTracksViewportWidth
	 */
	public boolean getScrollableTracksViewportWidth() {
		return false;
	}

	/**
	 * Doesn't track the viewport's height.
	 * @return False
	 * @see Scrollable#getScrollableTracksViewportHeight
	 */
	public boolean getScrollableTracksViewportHeight() {
		return false;
	}

	//
	////////////////////////////////////////////////////////////////////////////
	//                         Inner Classes
	////////////////////////////////////////////////////////////////////////////

	/**
	 * A listener to detect changes of the ruler's scroll pane.
	 */
	final class ScrollPaneListener
	implements PropertyChangeListener
	{

		/**
		 * Create a listener to detect changes of the ruler's scroll pane.
		 */
		ScrollPaneListener() {
		}

		/** {@inheritDoc} */
		public void propertyChange(PropertyChangeEvent e) {
			// The old and new values are the scroll pane the ruler left and entered; either may be
			// null when the ruler is removed or first added.
			JScrollPane oldScrollPane = (JScrollPane) e.getOldValue();
			JScrollPane scrollPane = (JScrollPane) e.getNewValue();
			if (oldScrollPane != null) {
				setViewport(null);
				oldScrollPane.removePropertyChangeListener("viewport", viewportListener);
				viewportListener = null;
			}
			if (scrollPane != null) {
				setViewport(scrollPane.getViewport());
				viewportListener = new ViewportListener();
				scrollPane.addPropertyChangeListener("viewport", viewportListener);
			}
		}
	}

	/**
	 * Listener to detect viewport changes for a scroll pane.
	 */
	final class ViewportListener
	implements PropertyChangeListener
	{

		/**
		 * Create a listener to detect viewport changes for a scroll pane.
		 */
		ViewportListener() {
		}

		/**
		 * Handle a change of the viewport.
		 * @param e The event
		 */
		public void propertyChange(PropertyChangeEvent e) {
			// The new viewport may be null, which detaches the ruler from any view.
			setViewport((JViewport) e.getNewValue());
		}
	}

	/**
	 * Tracks changes of the viewport's view through its container events.
	 */
	final class ViewportContainerListener
	implements ContainerListener
	{
		/**
		 * Create a listener to detect view changes of the viewport.
		 */
		ViewportContainerListener() {
		}

		/** {@inheritDoc} */
		public void componentAdded(ContainerEvent e) {
			// Both events read the viewport's current view instead of the event child, so a
			// replaced view is tracked the same way as an added one.
			setViewportView(((JViewport) e.getComponent()).getView());
		}

		/** {@inheritDoc} */
		public void componentRemoved(ContainerEvent e) {
			setViewportView(((JViewport) e.getComponent()).getView());
		}
	}

	/**
	 * This listener analyses all viewport view resize events.
	 */
	final class ViewportResizeListener
	extends ComponentAdapter
	{

		/**
		 * Create a view resize listener.
		 */
		ViewportResizeListener() {
		}

		/** {@inheritDoc} */
		public void componentResized(ComponentEvent e) {
			// Reads the stored view rather than the event source; this listener is attached only
			// to that view.
			setComponentSize(viewportView.getWidth(), viewportView.getHeight());
		}
	}

	/**
	 * The ruler extension painter.
	 */
	static final class ExtensionPainter
	implements ListenerList.Notifier
	{
		/**
		 * Create a ruler extension painter.
		 */
		ExtensionPainter() {
		}

		/** {@inheritDoc} */
		@Override
		public void notifyListener(Object listener, Object graphics) {
			((RulerExtension) listener).paintExtension((Graphics2D) graphics);
		}
	}
}
