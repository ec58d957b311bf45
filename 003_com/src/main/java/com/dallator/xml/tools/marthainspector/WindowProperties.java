/*
 * Mirrors a Window's bounds as a bean property and syncs them both ways. setWindow attaches a
 * component listener that copies the window's bounds into the bean on each move or resize.
 * setBounds writes a new rectangle back to the window when it differs. Both setters fire property
 * change events only when the value changes, so the window-to-bean-to-window round trip stops once
 * the bounds match.
 */
package com.dallator.xml.tools.marthainspector;

import com.dallator.util.beans.BeanObject;
import com.dallator.util.ObjectUtils;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

public class WindowProperties extends BeanObject {

  private Window window;
  /**
   * Created on first attach and reused for later windows; dropped only when the window is set to
   * null.
   */
  private WindowBoundsListener windowListener;

  private Rectangle bounds;


  public WindowProperties() {
    super();
  }


  public WindowProperties(Window source) {
    super();
    setWindow(source);
  }


  public void setWindow(Window source) {
    // Identity comparison: passing the same window again does nothing and fires no event.
    if (source != this.window) {
      Window oldWindow= this.window;
      this.window= source;

      try {
        if (oldWindow != null) {
          oldWindow.removeComponentListener(this.windowListener);
          if (this.window == null) {
            this.windowListener= null;
          }
        }
        if (this.window != null) {
          if (this.windowListener == null) {
            this.windowListener= new WindowBoundsListener();
          }
          this.window.addComponentListener(this.windowListener);
        }
        // Copies the new window's bounds into the bean. With a null window, bounds keep their last
        // value.
        updateBounds();
      } catch (Throwable t) {
        t.printStackTrace();
      }

      firePropertyChange("window", oldWindow, this.window);
    }
  }


  public Window getWindow() {
    return this.window;
  }


  void updateBounds() {
    if (this.window != null) {
      setBounds(this.window.getBounds());
    }
  }


  public void setBounds(Rectangle newBounds) {
    if (!ObjectUtils.equals(newBounds, this.bounds)) {
      Rectangle oldBounds= this.bounds;
      this.bounds= newBounds;

      try {
        if (this.window != null && this.bounds != null) {
          // Pushes to the window only when a coordinate differs. A listener-driven update already
          // matches the window, so it does not call window.setBounds again.
          if (this.window.getX() != this.bounds.x || this.window.getY() != this.bounds.y || this.window.getWidth() != bounds.width || this.window.getHeight() != bounds.height) {
            this.window.setBounds(this.bounds);
          }
        }
      } catch (Throwable t) {
        t.printStackTrace();
      }

      firePropertyChange("bounds", oldBounds, this.bounds);
    }
  }


  public Rectangle getBounds() {
    return this.bounds;
  }


  private class WindowBoundsListener implements ComponentListener {

    public WindowBoundsListener() {
      super();
    }


    public void componentHidden(ComponentEvent e) {
    }

    public void componentMoved(ComponentEvent e) {
      updateBounds();
    }

    public void componentResized(ComponentEvent e) {
      updateBounds();
    }

    public void componentShown(ComponentEvent e) {
    }

  }

}
