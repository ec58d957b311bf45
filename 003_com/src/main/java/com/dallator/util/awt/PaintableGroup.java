/*
 * Groups Paintable objects and paints them in turn onto one Graphics; the child list is created on
 * the first add and dropped once the last child is removed, so null stands for an empty group.
 */
package com.dallator.util.awt;

import com.dallator.util.CopyOnWriteList;

import java.awt.Graphics;

public class PaintableGroup implements Paintable {
  private boolean                 isolated;
  private CopyOnWriteList<Paintable> children;

  public void setIsolated(final boolean isolated) {
    this.isolated = isolated;
  }

  public boolean isIsolated() {
    return isolated;
  }

  public void addChild(final Paintable paintable) {
    // Null children are ignored rather than stored.
    if(paintable != null) {
      if(children == null) {
        children = new CopyOnWriteList<>();
      }

      children.add(paintable);
    }
  }

  public void removeChild(final Paintable paintable) {
    if(children != null) {
      children.remove(paintable);
      if(children.isEmpty()) {
        children = null;
      }
    }
  }

  @Override
  public void paint(final Graphics graphics) {
    if(children != null) {
      if(isolated) {
        // paint on a copy so children cannot alter the caller's graphics state
        final Graphics g = graphics.create();
        try {
          children.forEach(g, (c, graphics2) -> c.paint(graphics2));
        } finally {
          g.dispose();
        }
      } else {
        // Without isolation every child draws on the caller's Graphics, so a color or transform
        // set by one child carries over to the next child and back to the caller.
        children.forEach(graphics, (c, graphics2) -> c.paint(graphics2));
      }
    }
  }
}
