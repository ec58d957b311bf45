/*
 * Lays out a strip along a scroll pane's view, horizontal or vertical. Its length follows the
 * width or height of the component shown in the viewport, and its thickness is the ruler size or
 * the largest size any extension asks for. It tracks that component through a chain of listeners:
 * a scrollPane property change swaps the viewport, a viewport property change or a child added or
 * removed swaps the view component, and a resize of that component updates the cached view size.
 * At each step the listener added to the old target is removed before one is attached to the new
 * target. Drawing is left to the attached RulerExtension objects, called from paintComponent.
 */
package com.dallator.util.swing.ruler;

import com.dallator.util.GeneralUtils;
import com.dallator.util.ObserverList;
import com.dallator.util.swing.ComponentBase;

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

public class Ruler extends ComponentBase implements Scrollable {

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	public static final String ORIENTATION_PROPERTY = "orientation";
	public static final int DEFAULT_ORIENTATION = HORIZONTAL;

	public static final String RULER_SIZE_PROPERTY = "rulerSize";
	/**
	 * Taken from the look and feel's scroll bar width, read once when the class loads.
	 */
	public static final int DEFAULT_RULER_SIZE = UIManager.getInt("ScrollBar.width");

	public static final String MARGIN_PROPERTY = "margin";
	public static final int DEFAULT_MARGIN = 6;

	public static final String VIEWPORT_VIEW_PROPERTY = "viewportView";

	private static final ExtensionPainter EXTENSION_PAINTER = new ExtensionPainter();

	private int orientation = DEFAULT_ORIENTATION;
	private int rulerSize = DEFAULT_RULER_SIZE;
	private int margin = DEFAULT_MARGIN;
	private ObserverList extensions;
	/**
	 * The listener fields are kept so that each listener can be removed from the object it was
	 * added to once that object is replaced.
	 */
	ViewportPropertyListener viewportPropertyListener;
	private JViewport viewport;
	ViewportContainerListener viewportContainerListener;
	Component viewportComponent;
	/**
	 * The last seen size of the viewport's view. Only the dimension along the orientation affects
	 * layout.
	 */
	private int viewWidth;
	private int viewHeight;
	private ViewportResizeListener viewportResizeListener;

	public Ruler() {
		addPropertyChangeListener("scrollPane", new ScrollPaneListener());
	}

	public Ruler(int orientation) {
		this();
		setOrientation(orientation);
	}

	public void setOrientation(int orientation) {
		// Each of the three setters ignores an unchanged value, and otherwise revalidates and
		// repaints before firing its property change.
		if (orientation != this.orientation) {
			int oldOrientation = this.orientation;
			this.orientation = orientation;
			invalidate();
			revalidate();
			repaint();
			firePropertyChange(ORIENTATION_PROPERTY, oldOrientation, this.orientation);
		}
	}

	public int getOrientation() {
		return orientation;
	}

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

	public int getRulerSize() {
		return rulerSize;
	}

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

	public int getMargin() {
		return margin;
	}

	final void setViewport(JViewport viewport) {
		// Detaches from the old viewport first, clearing the view component so its resize listener
		// goes too. Then attaches to the new viewport and picks up its current view.
		if (!GeneralUtils.isEqual(viewport, this.viewport)) {
			if (this.viewport != null) {
				setViewportComponent(null);
				this.viewport.removeContainerListener(viewportContainerListener);
				viewportContainerListener = null;
			}
			this.viewport = viewport;
			if (this.viewport != null) {
				setViewportComponent(this.viewport.getView());
				viewportContainerListener = new ViewportContainerListener();
				this.viewport.addContainerListener(viewportContainerListener);
			}
		}
	}

	final void setViewportComponent(Component viewportComponent) {
		if (!GeneralUtils.isEqual(viewportComponent, this.viewportComponent)) {
			Component oldComponent = this.viewportComponent;
			this.viewportComponent = viewportComponent;
			if (oldComponent != null) {
				oldComponent.removeComponentListener(viewportResizeListener);
				viewportResizeListener = null;
			}
			if (viewportComponent != null) {
				viewportResizeListener = new ViewportResizeListener();
				viewportComponent.addComponentListener(viewportResizeListener);
				// Reads the current size now, because the resize listener only reports later
				// changes.
				updateViewSize(viewportComponent.getWidth(), viewportComponent.getHeight());
			} else {
				// With no view the ruler's length drops to zero, plus its insets.
				updateViewSize(0, 0);
			}
			firePropertyChange(VIEWPORT_VIEW_PROPERTY, oldComponent, viewportComponent);
		}
	}

	public Component getViewportComponent() {
		return viewportComponent;
	}

	final void updateViewSize(int width, int height) {
		boolean widthChanged = width != viewWidth;
		boolean heightChanged = height != viewHeight;
		if (widthChanged || heightChanged) {
			viewWidth = width;
			viewHeight = height;

			// A horizontal ruler relays out only when the width changes and a vertical one only
			// when the height changes. The other dimension is still stored, so after an
			// orientation switch the revalidation uses a current value.
			if (orientation == HORIZONTAL && widthChanged || orientation == VERTICAL && heightChanged) {
				invalidate();
				revalidate();
				repaint();
			}
		}
	}

	public void addExtension(RulerExtension extension) {
		// An extension already attached to this ruler is ignored, so it is never listed twice. The
		// list is created on first use.
		if (extension != null && extension.getRuler() != this) {
			extension.setRuler(this);
			if (extensions == null) {
				extensions = new ObserverList();
			}
			extensions.add(extension);
		}
	}

	public void removeExtension(RulerExtension extension) {
		if (extensions != null) {
			extension.setRuler(null);
			extensions.remove(extension);
		}
	}

	public final void setBorder(Border border) {
		// Only null is accepted, so the ruler never carries a border of its own; its spacing comes
		// from getInsets.
		if (border != null) {
			throw new IllegalArgumentException("JRuler.setBorder() not supported");
		}
	}

	public Insets getInsets() {
		// Across the ruler the insets are the margin on both sides. Along it they copy the scroll
		// pane's viewport border, so the ruler's length lines up with the view inside that border.
		// For example, a horizontal ruler with margin 6 and viewport border insets of 2 on each
		// side gets insets top 6, left 2, bottom 6, right 2.
		Insets insets = new Insets(0, 0, 0, 0);
		switch (orientation) {
			case HORIZONTAL:
				insets.top = insets.bottom = margin;
				break;
			case VERTICAL:
				insets.left = insets.right = margin;
				break;
		}
		JScrollPane scrollPane = getScrollPane();
		if (scrollPane != null) {
			JViewport viewport = scrollPane.getViewport();
			Border border = scrollPane.getViewportBorder();
			if (viewport != null && border != null) {
				Insets borderInsets = border.getBorderInsets(viewport);
				if (borderInsets != null) {
					switch (orientation) {
						case HORIZONTAL:
							insets.left = borderInsets.left;
							insets.right = borderInsets.right;
							break;
						case VERTICAL:
							insets.top = borderInsets.top;
							insets.bottom = borderInsets.bottom;
							break;
					}
				}
			}
		}
		return insets;
	}

	public Dimension getPreferredSize() {
		Dimension dim = new Dimension();
		// Extensions asking for -1, 10 and 14 give a thickness of 14, and with no non-negative
		// request the thickness falls back to rulerSize. The length is the cached view size, and
		// the insets are added to both dimensions.
		int size = getExtensionRulerSize();
		if (size == -1) {
			size = rulerSize;
		}
		switch (orientation) {
			case HORIZONTAL:
				dim.setSize(viewWidth, size);
				break;
			case VERTICAL:
				dim.setSize(size, viewHeight);
				break;
		}
		Insets insets = getInsets();
		dim.width += insets.left + insets.right;
		dim.height += insets.top + insets.bottom;
		return dim;
	}

	private int getExtensionRulerSize() {
		int size = -1;
		RulerExtension extension;
		if (extensions != null) {
			for (int i = 0, s = extensions.size(); i < s; i++) {
				extension = (RulerExtension)extensions.get(i);
				int extensionSize = extension.getPreferredRulerSize();
				if (extensionSize >= 0) {
					if (extensionSize > size) {
						size = extensionSize;
					}
				}
			}
		}
		return size;
	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (extensions != null) {
			// Each extension gets the same Graphics through the shared ExtensionPainter, after the
			// component's own painting.
			extensions.dispatchEvent(g, EXTENSION_PAINTER);
		}
	}

	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	/**
	 * Returns zero increments and tracks neither viewport dimension, so a viewport holding the
	 * ruler keeps it at its preferred size.
	 */
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		return 0;
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return 0;
	}

	public boolean getScrollableTracksViewportWidth() {
		return false;
	}

	public boolean getScrollableTracksViewportHeight() {
		return false;
	}

	final class ScrollPaneListener implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent event) {
			// The old scroll pane is released before the new one is joined, so at most one
			// viewport listener is registered at a time.
			JScrollPane oldScrollPane = (JScrollPane)event.getOldValue();
			JScrollPane newScrollPane = (JScrollPane)event.getNewValue();
			if (oldScrollPane != null) {
				setViewport(null);
				oldScrollPane.removePropertyChangeListener("viewport", viewportPropertyListener);
				viewportPropertyListener = null;
			}
			if (newScrollPane != null) {
				setViewport(newScrollPane.getViewport());
				viewportPropertyListener = new ViewportPropertyListener();
				newScrollPane.addPropertyChangeListener("viewport", viewportPropertyListener);
			}
		}
	}

	final class ViewportPropertyListener implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent event) {
			// A null new viewport simply detaches the ruler.
			setViewport((JViewport)event.getNewValue());
		}
	}

	final class ViewportContainerListener implements ContainerListener {

		public void componentAdded(ContainerEvent event) {
			// Both added and removed events read the viewport's current view rather than the
			// event's child, so swapping views, a remove followed by an add, ends on the component
			// now shown.
			setViewportComponent((((JViewport)event.getComponent()).getView()));
		}

		public void componentRemoved(ContainerEvent event) {
			setViewportComponent((((JViewport)event.getComponent()).getView()));
		}
	}

	final class ViewportResizeListener extends ComponentAdapter {

		public void componentResized(ComponentEvent event) {
			// Reads the tracked component rather than the event source; the two are the same while
			// this listener is registered.
			updateViewSize(viewportComponent.getWidth(), viewportComponent.getHeight());
		}
	}

	/**
	 * Adapter for ObserverList.dispatchEvent. The event object is the Graphics from
	 * paintComponent, cast to Graphics2D for each extension.
	 */
	static final class ExtensionPainter implements ObserverList.EventHandler {

		public void handleEvent(Object observer, Object eventObject) {
			((RulerExtension)observer).paintExtension((Graphics2D)eventObject);
		}
	}
}
