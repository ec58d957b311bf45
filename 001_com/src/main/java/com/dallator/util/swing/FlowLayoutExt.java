package com.dallator.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * FlowLayout that wraps according to the parent's width instead of its own. Its preferred height
 * therefore grows with the rows needed when the parent narrows.
 */
public class FlowLayoutExt extends FlowLayout {
	public FlowLayoutExt() {
		super();
	}

	public FlowLayoutExt(int align) {
		super(align);
	}

	public FlowLayoutExt(int align, int hgap, int vgap) {
		super(align, hgap, vgap);
	}

	/**
	 * Reports the parent's available width minus two gaps, not the components' combined width, so
	 * the container fills its parent and only the height varies.
	 */
	public Dimension preferredLayoutSize(Container target) {

		int hgap = getHgap();
		int vgap = getVgap();
		Dimension dim = new Dimension(0, 0);
		Insets insets = target.getInsets();
		// Example: parent 300 wide with no insets and hgap 5 gives rows at most 290 wide.
		int maxWidth = availableWidth(target) - hgap * 2;
		int nmembers = target.getComponentCount();
		int rowWidth = 0;
		dim.height = insets.top + vgap;
		int rowHeight = 0;

		for (int i = 0; i < nmembers; i++) {
			Component c = target.getComponent(i);
			if (c.isVisible()) {
				Dimension d = c.getPreferredSize();
				// A component that is alone on a row is never wrapped, even if it is wider than
				// maxWidth.
				if ((rowWidth != 0) && (rowWidth + d.width > maxWidth)) {
					// Start new row
					dim.height += vgap + rowHeight;
					// On a wrap, rowHeight starts again from the new row's first component.
					rowWidth = d.width;
					rowHeight = d.height;
				} else {
					if (rowWidth > 0) {
						rowWidth += hgap;
					}
					rowWidth += d.width;
					rowHeight = Math.max(rowHeight, d.height);
				}
			}
		}
		dim.width = maxWidth;
		dim.height += vgap + rowHeight;
		dim.height += insets.bottom;
		return dim;
	}

	/**
	 * Same as the preferred size, so the container never shrinks below the height its wrapped rows
	 * need.
	 */
	public Dimension minimumLayoutSize(Container target) {
		return preferredLayoutSize(target);
	}

	/**
	 * Positions the visible components of one row, shifting them by the
	 * remaining row width according to the alignment.
	 */
	private void layoutRow(Container target, int x, int y, int diffWidth, int height, int first, int last, boolean ltr) {
		// diffWidth is the unused width of the row. In right-to-left mode, x is mirrored against
		// the target's width when each component is placed.
		synchronized (target.getTreeLock()) {
			switch (getAlignment()) {
			case FlowLayout.LEFT:
				x += ltr ? 0 : (diffWidth);
				break;
			case FlowLayout.RIGHT:
				x += ltr ? (diffWidth) : 0;
				break;
			case FlowLayout.CENTER:
				x += diffWidth / 2;
				break;
			case FlowLayout.TRAILING:
				x += diffWidth;
				break;
			}
			for (int i = first; i < last; i++) {
				Component c = target.getComponent(i);
				if (c.isVisible()) {
					if (ltr) {
						// Centers each component vertically within the row height.
						c.setLocation(x, y + (height - c.getHeight()) / 2);
					}
					else {
						c.setLocation((target.getWidth() - x - c.getWidth()), y + (height - c.getHeight()) / 2);
					}
					x += c.getWidth() + getHgap();
				}
			}
		}
	}

  /**
   * Lays out the container. This method lets each
   * <i>visible</i> component take
   * its preferred size by reshaping the components in the
   * target container in order to satisfy the alignment of
   * this <code>FlowLayout</code> object.
   *
   * @param target the specified component being laid out
   * @see Container
   * @see java.awt.Container#doLayout
   */
  public void layoutContainer(Container target) {
    synchronized (target.getTreeLock()) {
      Insets insets = target.getInsets();
      int maxWidth = availableWidth(target) - this.getHgap() * 2;
      int nmembers = target.getComponentCount();
      int rowWidth = 0;
      int y = insets.top + this.getVgap();
      int rowHeight = 0;
      int start = 0;

      boolean leftToRight = target.getComponentOrientation().isLeftToRight();

      for (int i = 0 ; i < nmembers ; i++) {
        Component c = target.getComponent(i);
        if (c.isVisible()) {
          Dimension d = c.getPreferredSize();
          if (rowWidth != 0 && rowWidth + d.width > maxWidth) {
// Next row needed
            layoutRow(target, 
                insets.left + this.getHgap(), 
                y, 
                maxWidth - rowWidth,
                rowHeight, 
                start, 
                i, 
                leftToRight);
            rowWidth = d.width;
            y += this.getVgap() + rowHeight;
            start = i;
            rowHeight = d.height;
          }            
          else { 
            if (rowWidth > 0) {
              rowWidth += this.getHgap(); 
            }
            rowWidth += d.width;
            rowHeight = Math.max(rowHeight, d.height);
          }            
          // The component height is the current row height, which includes components seen
          // earlier in the same row.
          c.setSize(d.width,rowHeight);
        }
      }
      layoutRow(target, 
          insets.left + this.getHgap(), 
          y, 
          maxWidth - rowWidth,
          rowHeight, 
          start, 
          nmembers, 
          leftToRight);      
    } 
  }

  /**
   * Returns the width available for laying out components, that is, the
   * parent's width minus the parent's and the target's insets.
   *
   * @param target the Container holding the components to be laid out
   * @return Available row width
   */

  private int availableWidth(Container target) {
    int width = 0;
    if (target != null) {
      Container parent = target.getParent();
      if (parent != null) {
        Insets childInsets = target.getInsets();
        Insets parentInsets = parent.getInsets();
        width = parent.getWidth() - parentInsets.left -  parentInsets.right  - childInsets.left - childInsets.right;
      }
    }
    
    return width;
  }  
  
 
}
