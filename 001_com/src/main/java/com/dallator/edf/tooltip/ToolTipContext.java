/*
 * Bundle passed to every tool tip handler: the mouse event, the block box found under it, and the
 * normalized point that was used to find that box.
 */
package com.dallator.edf.tooltip;

import com.dallator.xml.core.view.css.BlockBox;

import java.awt.event.MouseEvent;

public class ToolTipContext
{
  private MouseEvent mouseEvent;
  private BlockBox boxView;
  private int boxViewX;
  private int boxViewY;

  public ToolTipContext(MouseEvent mouseEvent, BlockBox boxView, int boxViewX, int boxViewY)
  {
    super();
    this.mouseEvent = mouseEvent;
    this.boxView = boxView;
    this.boxViewX = boxViewX;
    this.boxViewY = boxViewY;
  }

  public MouseEvent getMouseEvent()
  {
    return mouseEvent;
  }

  public BlockBox getBoxView()
  {
    return boxView;
  }

  public int getBoxViewX()
  {
    return boxViewX;
  }

  public int getBoxViewY()
  {
    return boxViewY;
  }

  /**
   * Package-private. Drops the event and box references but keeps the coordinates, which are
   * primitives.
   */
  final void clear()
  {
    mouseEvent = null;
    boxView = null;
  }
}
