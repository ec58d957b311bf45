/*
 * A FlowLayout that wraps visible components into rows bounded by the width the parent's parent
 * gives this container, and reports a preferred height that covers every row. preferredLayoutSize
 * and layoutContainer run the same row-breaking pass. layoutContainer hands each finished row to
 * layoutRow, which applies the alignment offset, sizes each component to its preferred width and
 * the row height, and places it, mirrored for right-to-left orientation. minimumLayoutSize simply
 * returns the preferred size.
 */
package com.dallator.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

public class WrapFlowLayout
	extends java.awt.FlowLayout
{
	
	public WrapFlowLayout()
	{
		super();
	}
	
	public WrapFlowLayout(int alignment)
	{
		super(alignment);
	}
	
	public WrapFlowLayout(int alignment, int hgap, int vgap)
	{
		super(alignment, hgap, vgap);
	}
	
	public Dimension preferredLayoutSize(Container parent)
	{
     Insets     insets            = parent.getInsets();
     int        hGap              = getHgap();
     int        vGap              = getVgap();
     // A gap is kept on each side. For example, a parent 400 pixels wide with no insets and an
     // hgap of 5 gives a maxWidth of 390.
     int        maxWidth          = availableWidth(parent) - hGap * 2;
     int        componentCount    = parent.getComponentCount();
     Component  component;
     Dimension  preferredSize;
     int        curWidth          = 0;
     int        curHeight         = insets.top + vGap;
     int        maxRowHeight      = 0;
    for (int componentIndex = 0; componentIndex < componentCount; componentIndex++)
    {
      component = parent.getComponent(componentIndex);
      if (component.isVisible())
      {
        preferredSize = component.getPreferredSize();
        // A row breaks only when it already holds something and the gap plus this width would
        // overflow. A component wider than maxWidth therefore sits alone on its row instead of
        // looping. With maxWidth 100 and hgap 5, widths 60 then 40 give 60+5+40=105, so the 40
        // wraps.
        if (  curWidth != 0
            &&   (curWidth + preferredSize.width + hGap) 
               > maxWidth)
        {
          curWidth    = preferredSize.width;
          // The finished row's tallest height plus one gap moves the next row down.
          curHeight += vGap + maxRowHeight;
          maxRowHeight  = preferredSize.height;
        } 
        else
        {
          if (curWidth > 0) 
          {
            curWidth += hGap;
          }
          curWidth    += preferredSize.width;
          maxRowHeight = Math.max(maxRowHeight, preferredSize.height);
        }
      }
    }
     // The width is maxWidth itself, whatever the contents. The height adds the last row, a gap
     // and the bottom inset, so with no visible components it is top inset + 2*vgap + bottom
     // inset.
     Dimension result  = new Dimension(  maxWidth
                                       , curHeight + vGap + maxRowHeight 
                                         + insets.bottom);
    return result;
	}
	
	public Dimension minimumLayoutSize(Container container)
  {
    return preferredLayoutSize(container);
  }

  public void layoutContainer(Container container)
  {
    // The tree lock is held while components are read and moved, so the child list cannot change
    // mid-layout.
    synchronized (container.getTreeLock())
    {
       int            hGap            = getHgap();
       int            vGap            = getVgap();
       Insets         insets          = container.getInsets();
       int            maxWidth        = availableWidth(container) - hGap * 2;
       int            componentCount  = container.getComponentCount();
      int             curX            = 0;
      int             curY            = insets.top + vGap;
      int             maxRowHeight    = 0;
      int             rowStart        = 0;
       Component      component;
       Dimension      preferredSize;
       boolean        leftToRight     = container.getComponentOrientation().isLeftToRight();
      
      for (int componentIndex = 0; componentIndex < componentCount; componentIndex++)
      {
        component = container.getComponent(componentIndex);
        if (component.isVisible())
        {
          preferredSize = component.getPreferredSize();
          if (  curX != 0
              &&   (curX + preferredSize.width + hGap) 
                 > maxWidth)
          {
            // leftOver is computed before curX is reset, so it is the free width of the row just
            // closed.
            layoutRow(  container, insets.left + hGap, curY, maxWidth - curX
                      , maxRowHeight, rowStart, componentIndex, leftToRight);
            curX          = preferredSize.width;
            curY         += vGap + maxRowHeight;
            maxRowHeight  = preferredSize.height;
            rowStart      = componentIndex;
          } 
          else
          {
            if (curX > 0)
            {
              curX += hGap;
            }
            curX         += preferredSize.width;
            maxRowHeight  = Math.max(maxRowHeight, preferredSize.height);
          }
        }
      }
      // The last row is never closed inside the loop, so it is flushed here, with the component
      // count as its exclusive end.
      layoutRow(  container, insets.left + hGap, curY, maxWidth - curX
                 , maxRowHeight, rowStart, componentCount, leftToRight);
    }
  }
  
  private void layoutRow( Container container, int xStart, int yStart, int leftOver
                         , int rowHeight, int firstIndex, int lastIndex
                         , boolean leftToRight)
  {
    synchronized (container.getTreeLock())
    {
       Component  component;
       Dimension  preferredSize;
      
      int xOffset = 0;
      switch (getAlignment())
      {
        case FlowLayout.LEFT:
          // In right-to-left mode x is measured from the right edge, so LEFT pushes the row away
          // from that edge by the leftover space.
          xOffset   = leftToRight ? 0 : leftOver;
          break;
        case FlowLayout.CENTER:
          // Integer division rounds down; 31 pixels left over gives an offset of 15.
          xOffset   = leftOver / 2;
          break;
        case FlowLayout.RIGHT:
          xOffset   = leftToRight ? leftOver : 0;
          break;
        // LEADING keeps an offset of 0, hugging the start edge in either orientation.
        case FlowLayout.LEADING:
          break;
        case FlowLayout.TRAILING:
          xOffset   = leftOver;
          break;
      }
      xStart += xOffset;
      for (int componentIndex = firstIndex; componentIndex < lastIndex; componentIndex++)
      {
        component = container.getComponent(componentIndex);
        if (component.isVisible())
        {
          preferredSize = component.getPreferredSize();
          component.setSize(preferredSize.width, rowHeight);
          if (leftToRight)
          {
            component.setLocation(  xStart
                                  , yStart + (rowHeight - component.getHeight()) / 2);
          }
          else
          {
            // x is mirrored against the container's width, so xStart counts from the right edge.
            component.setLocation(  container.getWidth() - xStart - component.getWidth()
                                  , yStart + (rowHeight - component.getHeight()) / 2);
          }
          xStart += component.getWidth() + getHgap();
        }
      }
    }
  }

  /**
   * The width is the parent's width less the parent's insets and this container's own insets.
   * Without a container or parent it returns 0, making maxWidth -2*hgap, so each visible component
   * lands on its own row.
   */
  private int availableWidth(Container container)
  {
    if (container != null)
    {
       Container parent = container.getParent();
      if (parent != null)
      {
        Insets insets         = container.getInsets();
        
         return  parent.getWidth()
               - parent.getInsets().left - parent.getInsets().right
               - insets.left - insets.right;
      }
    }
    return 0;
  }

}
