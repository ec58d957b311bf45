/*
 * Sizes a scroll pane so that its preferred width fits a set number of characters in the view's
 * font, while its height comes from the view's preferred viewport size. The minimum size is the
 * same as the preferred size. When no column count is set, or the parent is not a scroll pane with
 * a view, sizing falls back to the standard ScrollPaneLayout.
 */
package com.dallator.util.swing;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneLayout;
import javax.swing.Scrollable;

public class ColumnScrollPaneLayout extends ScrollPaneLayout {

	private int columns;

	public ColumnScrollPaneLayout() {
	}

	public ColumnScrollPaneLayout(int columns) {
		setColumns(columns);
	}

	public void setColumns(int columns) {
		this.columns = columns;
	}

	public int getColumns() {
		return columns;
	}

	public Dimension preferredLayoutSize(Container parent) {

		// A columns value of zero or below, which is the default, turns column sizing off.
		if (parent instanceof JScrollPane && columns > 0) {
			JScrollPane scrollPane = (JScrollPane)parent;
			JViewport viewport = scrollPane.getViewport();
			if (viewport != null) {
				JComponent view = (JComponent)viewport.getView();
				if (view != null) {
					Dimension pref = viewportPreferredSize(view);
					// The width counts the advance of 'm' in the view's font, so with 'm' 7 pixels
					// wide and 20 columns the content width is 140, before the scroll pane insets
					// are added.
					int width = view.getFontMetrics(view.getFont()).charWidth('m') * columns;
					Insets insets = scrollPane.getInsets();
					return new Dimension(width + insets.left + insets.right, pref.height + insets.top + insets.bottom);
				}
			}
		}
		return super.preferredLayoutSize(parent);
	}

	public Dimension minimumLayoutSize(Container parent) {
		// Reports the preferred size, so a layout that honours minimum sizes will not shrink the
		// pane below the column width.
		return preferredLayoutSize(parent);
	}

	private Dimension viewportPreferredSize(JComponent view) {
		if (view instanceof Scrollable) {
			return ((Scrollable)view).getPreferredScrollableViewportSize();
		} else {
			return view.getPreferredSize();
		}
	}
}
