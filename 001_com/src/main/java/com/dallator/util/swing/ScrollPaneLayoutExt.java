/*
 * Scroll pane layout that can size its preferred width in text columns instead of by the view's
 * preferred width. When visibleColumnCount is positive and the pane has a view, the width is that
 * count times the width of 'm' in the view's font. The height comes from the view's preferred
 * scrollable viewport size. Both are increased by the pane's insets; in every other case
 * ScrollPaneLayout decides. The minimum size is the same value as the preferred size.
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

public class ScrollPaneLayoutExt extends ScrollPaneLayout {

  //--------------------------------------------------------------------------
  // attributes
  //--------------------------------------------------------------------------

  private int visibleColumnCount; // to compute preferred width

  //--------------------------------------------------------------------------
  // constructors
  //--------------------------------------------------------------------------

  public ScrollPaneLayoutExt() {
    super();
  }

  public ScrollPaneLayoutExt(int visibleColumnCount) {
    super();

    setVisibleColumnCount(visibleColumnCount);
  }

  //--------------------------------------------------------------------------
  // public methods
  //--------------------------------------------------------------------------

  public void setVisibleColumnCount(int visibleColumnCount) {
    // Zero or a negative count turns column sizing off.
    this.visibleColumnCount = visibleColumnCount;
  }

  public int getVisibleColumnCount() {
    return visibleColumnCount;
  }

  //--------------------------------------------------------------------------
  // overridden methods
  //--------------------------------------------------------------------------

  public Dimension preferredLayoutSize(Container parent) {
    if ((parent instanceof JScrollPane) && (visibleColumnCount > 0)) {
      JScrollPane scrollPane = (JScrollPane)parent;

      JViewport viewport = scrollPane.getViewport();
      if (viewport != null) {
        // The view must be a JComponent for this cast to succeed.
        JComponent viewComponent = (JComponent)viewport.getView();
        if (viewComponent != null) {
          // Calculate preferred viewport size
          Dimension preferredViewportSize = getPreferredViewportSize(viewComponent);

          // Adjust width
          int charWidth = viewComponent.getFontMetrics(viewComponent.getFont()).charWidth('m');
          // Example: 20 columns with an 'm' 7 pixels wide and insets of 1 on each side give 140 +
          // 2 = 142 pixels.
          int width = visibleColumnCount * charWidth;

          Insets insets = scrollPane.getInsets();

          // Only the insets are added; scroll bar and header sizes are not part of this result.
          return new Dimension(width + insets.left + insets.right, preferredViewportSize.height + insets.top + insets.bottom);
        }
      }
    }

    return super.preferredLayoutSize(parent);
  }

  public Dimension minimumLayoutSize(Container parent) {
    // Minimum equals preferred, so the pane asks for its full column width even when space is
    // short.
    return preferredLayoutSize(parent);
  }

  //--------------------------------------------------------------------------
  // private methods
  //--------------------------------------------------------------------------

  private Dimension getPreferredViewportSize(JComponent viewComponent) {
    // Scrollable views report the viewport size they want; others fall back to their preferred
    // size.
    return viewComponent instanceof Scrollable ? ((Scrollable)viewComponent).getPreferredScrollableViewportSize() : viewComponent.getPreferredSize();
  }
}
