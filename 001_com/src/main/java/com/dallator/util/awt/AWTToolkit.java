/*
 * Static helpers for Swing and AWT code. They place windows relative to an owner or the screen,
 * choose a text antialiasing hint, build cubic circle arcs, read the modifiers of the event being
 * dispatched, translate and forward mouse events, convert between pixel and relative component
 * coordinates, do rectangle arithmetic and resize an editor rectangle under constraints. Focus and
 * cursor changes are deferred with SwingUtilities.invokeLater, and cursor requests made before the
 * queued task runs are coalesced through the shared pendingCursorEvent. A key listener installed
 * and removed by setDialogClosingOnEscape disposes the focused enclosing JDialog on Escape. The
 * static fields are read and written without synchronization.
 */
package com.dallator.util.awt;

import com.dallator.util.SystemToolkit;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuDragMouseEvent;

/**
 * Useful tool kit methods for AWT related tasks.
 */
public class AWTToolkit {

  /**
   * Resolved once at class initialization through reflection. When LCD text is not allowed or the
   * field cannot be read, it falls back to RenderingHints.VALUE_TEXT_ANTIALIAS_ON, so the value is
   * never null.
   */
  public static final Object VALUE_TEXT_ANTIALIAS_LCD_HRGB = getRenderingHintValue("VALUE_TEXT_ANTIALIAS_LCD_HRGB");
  /**
   * About 0.5523, the usual control-point distance, as a fraction of the radius, for approximating
   * a quarter circle with one cubic Bézier curve; used by circleArcTo.
   */
  private static final float circleControlRatio = (float) (4 * ((Math.sqrt(2) - 1) / 3));
  /**
   * Non-null exactly while the Escape listener is registered with the default Toolkit. It keeps a
   * second enable from adding a second listener and lets disable remove the same instance.
   */
  private static DialogEscapeListener escapeListener;

  /**
   * Used to have ESCAPE close Dialogs.
   */
  public static void setDialogClosingOnEscape(boolean enabled) {
    if (enabled) {
      if (escapeListener == null) {
        escapeListener = new DialogEscapeListener();
        Toolkit.getDefaultToolkit().addAWTEventListener(escapeListener, AWTEvent.KEY_EVENT_MASK);
      }
    } else {
      if (escapeListener != null) {
        Toolkit.getDefaultToolkit().removeAWTEventListener(escapeListener);
        escapeListener = null;
      }
    }
  }

  /**
   * Get default initial bounds of a screen.
   */
  public static Rectangle getInitialBounds() {
    // Width is 8/10 and height 13/20 of the screen. x is centred, while y is 7/10 of the centred
    // offset, so the window sits above centre. For a 1920x1080 screen the size is 1536x702, x =
    // 192 and y = (378/2*7)/10 = 132, with integer division at each step.
    Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension initialSize = new Dimension((8 * size.width) / 10, (13 * size.height) / 20);
    return new Rectangle((size.width - initialSize.width) / 2, ((size.height - initialSize.height) / 2 * 7) / 10,
            initialSize.width, initialSize.height);
  }

  /**
   * Utility function to center a window.
   */
  public static void center(Window window) {
    if (window != null) {
      // pack() comes first so the preferred size reflects the laid-out contents before it is used
      // as the centred size.
      window.pack();
      Dimension size = window.getPreferredSize();
      center(window, size.width, size.height);
    }
  }

  /**
   * Utility function to center a window with size (width, height).
   */
  public static void center(Window window, int width, int height) {
    if (window != null) {
      // Centres on the owner, or on the whole screen when there is no owner. Example: an owner at
      // (100,100) sized 800x600 and a 200x100 window give bounds (400,350,200,100).
      Rectangle rcRelative = getWindowBounds(window.getOwner());
      window.setBounds(rcRelative.x + rcRelative.width / 2 - width / 2,
              rcRelative.y + rcRelative.height / 2 - height / 2,
              width, height);
    }
  }

  /**
   * Utility function to center a window with size (width, height) relative to relativeTo.
   */
  public static void center(Window window, int width, int height, Window relativeTo) {
    if (window != null) {
      // Same arithmetic as above, but relative to an explicit window; a null relativeTo centres on
      // the screen.
      Rectangle rcRelative = getWindowBounds(relativeTo);
      window.setBounds(rcRelative.x + rcRelative.width / 2 - width / 2,
              rcRelative.y + rcRelative.height / 2 - height / 2,
              width, height);
    }
  }

  /**
   * Return the bounds of window or screen if window is null.
   */
  private static Rectangle getWindowBounds(Window window) {
    if (window != null) {
      return window.getBounds();
    } else {
      // Uses the full screen size at origin 0,0; nothing such as a task bar is subtracted.
      Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
      return new Rectangle(0, 0, dim.width, dim.height);
    }
  }

  /**
   * Caches the loaded RenderingHints class. It has no initializer, so the value assigned while the
   * VALUE_TEXT_ANTIALIAS_LCD_HRGB initializer runs is not reset when this declaration is reached.
   */
  static Class renderingHintsClass;

  private static Object getRenderingHintValue(String hintName) {
    Object hintValue;
    if (isLcdTextAllowed()) {
      try {
        // Looks the hint up by name, so the constant is read from the RenderingHints class present
        // at run time. A missing field, a loading failure or an access error is caught below and
        // falls back to the plain antialias hint.
        Field keyField =
                (renderingHintsClass == null ? renderingHintsClass = loadClass("java.awt.RenderingHints") : renderingHintsClass).getField(hintName);
        // A field holding null also falls through to the fallback value.
        if ((keyField != null) && ((hintValue = keyField.get(null)) != null)) {
          return hintValue;
        }
      } catch (Throwable ignore) {
      }
    }
    return RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
  }

  private static boolean isLcdTextAllowed() {

    // Returns false only when java.version contains "1.6" on Windows and the text after the first
    // underscore parses as a build from 10 to 20. Every other case allows LCD text, including a
    // missing or non-numeric build part.
    String jreVersion = System.getProperty("java.version");
    if ((jreVersion != null) &&
            (jreVersion.indexOf("1.6") != -1) && // JRE version 1.6
            SystemToolkit.isWindows() // Only on Windows platform
            ) {

      // Check the build number after the underscore:
      int jreBuild;
      int buildIndex = jreVersion.indexOf('_');
      if (buildIndex != -1) {
        String buildStr = jreVersion.substring(buildIndex + 1);
        if (buildStr.length() > 0) {
          try {
            jreBuild = Integer.parseInt(buildStr.trim());
            // Example: "1.6.0_14" parses build 14 and returns false; "1.6.0_07" parses 7 and
            // returns true.
            return ((jreBuild < 10) || (jreBuild > 20)); // builds 10 to 20 are excluded
          }
          catch (NumberFormatException ignore) {
          }
        }
      }

    }
    return true;
  }

  /**
   * Compute an accurate approximation for drawing circles.
   * The path must already start with the right coordinates.
   * This method starts from the coordinates of the path and
   * leaves the coordinates x1,y1 for further drawing.
   *
   * @param x0     starting x-coordinate (current x-coordinate of path)
   * @param y0     starting y-coordinate (current y-coordinate of the path)
   * @param x1     end x coordinate
   * @param y1     end y coordinate
   * @param cw     if true the arc leaves the start point vertically, else horizontally
   * @param path   the path the curve is added to
   */
  public static void circleArcTo(float x0, float y0, float x1, float y1, boolean cw, GeneralPath path) {
    // With cw set, the first control point lies straight above or below the start and the second
    // lies level with the end, each pulled in by the ratio. Example from (0,0) to (10,10): the
    // controls are (0, 5.52) and (4.48, 10).
    if (cw) {
      path.curveTo(x0, y0 + circleControlRatio * (y1 - y0), x1 - circleControlRatio * (x1 - x0), y1, x1, y1);
    } else {
      // The other case swaps this: the first control lies level with the start and the second
      // straight beside the end, so the arc leaves horizontally and arrives vertically.
      path.curveTo(x0 + circleControlRatio * (x1 - x0), y0, x1, y1 - circleControlRatio * (y1 - y0), x1, y1);
    }
  }

  public static int getPrimaryKeyMask() {
    // The menu shortcut mask comes from the Toolkit, which is unavailable in headless mode, so
    // CTRL_MASK is used there instead.
    if (!SystemToolkit.isHeadless()) {
      return Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    } else {
      return InputEvent.CTRL_MASK;
    }
  }

  public static boolean isPrimaryKeyDown(InputEvent ev) {
    // Tests the old-style modifier bits against the platform shortcut key; a null event counts as
    // not pressed.
    return (ev != null) && ((ev.getModifiers() & getPrimaryKeyMask()) != 0);
  }

  public static int getCurrentEventModifiers() {
    // EventQueue.getCurrentEvent returns null off the event dispatch thread. That case, and any
    // event type other than InputEvent or ActionEvent, yields 0.
    AWTEvent curEv = EventQueue.getCurrentEvent();
    if (curEv instanceof InputEvent) {
      return ((InputEvent) curEv).getModifiers();
    } else if (curEv instanceof ActionEvent) {
      return ((ActionEvent) curEv).getModifiers();
    } else {
      return 0;
    }
  }

  public static ActionEvent createActionEvent(Object source, String command) {
    // Time and modifiers come from the event being dispatched, so listeners can tell which keys
    // were held when the action was triggered.
    return new ActionEvent(source, ActionEvent.ACTION_PERFORMED, command,
            EventQueue.getMostRecentEventTime(), getCurrentEventModifiers());
  }

  public static MouseEvent convertMouseEvent(Component src, MouseEvent ev, Component tar) {
    if ((src != null) && (ev != null) && (tar != null)) {
      // Only the location is translated into the target's coordinate space. Id, time, modifiers,
      // click count and popup flag are copied unchanged, and the target becomes the source.
      Point pt = SwingUtilities.convertPoint(src, new Point(ev.getX(), ev.getY()), tar);
      if (ev instanceof MouseWheelEvent) {
        return new MouseWheelEvent(tar, ev.getID(), ev.getWhen(), ev.getModifiers(),
                pt.x, pt.y, ev.getClickCount(), ev.isPopupTrigger(),
                ((MouseWheelEvent) ev).getScrollType(), ((MouseWheelEvent) ev).getScrollAmount(),
                ((MouseWheelEvent) ev).getWheelRotation());
      } else if (ev instanceof MenuDragMouseEvent) {
        return new MenuDragMouseEvent(tar, ev.getID(), ev.getWhen(), ev.getModifiers(),
                pt.x, pt.y, ev.getClickCount(), ev.isPopupTrigger(),
                ((MenuDragMouseEvent) ev).getPath(), ((MenuDragMouseEvent) ev).getMenuSelectionManager());
      } else {
        // The plain case passes NOBUTTON, so the button of the original event is not carried over.
        return new MouseEvent(tar, ev.getID(), ev.getWhen(), ev.getModifiers(),
                pt.x, pt.y, ev.getClickCount(), ev.isPopupTrigger(), MouseEvent.NOBUTTON);
      }
    }
    // Any null argument yields null.
    return null;
  }

  public static void redispatchMouseEvent(Component src, MouseEvent e) {
    try {
      // Consumed events are not forwarded. The converted event goes to the immediate parent only,
      // in the parent's coordinates.
      if ((src != null) && (e != null) && !e.isConsumed()) {
        Container parent = src.getParent();
        if (parent != null) {
          parent.dispatchEvent(convertMouseEvent(src, e, parent));
        }
      }
    } catch (Throwable t) {
      // Failures during dispatch are printed and swallowed, so the caller's own event handling
      // continues.
      t.printStackTrace();
    }
  }

  public static final Point2D.Double getPoint(Component comp, int x, int y) {
    if (comp != null) {
      Point2D.Double res = new Point2D.Double();
      // The result is a fraction of the component size, 0 to 1 inside it; a zero width or height
      // gives an infinite or NaN coordinate.
      res.x = (double) x / comp.getWidth();
      res.y = (double) y / comp.getHeight();
      return res;
    } else {
      return null;
    }
  }

  public static final Point2D.Double getPoint(Component comp, Point pt) {
    if (pt != null) {
      return getPoint(comp, pt.x, pt.y);
    } else {
      return null;
    }
  }

  public static final Point getPoint(Component comp, Point2D.Double pt) {
    if (pt != null) {
      // Inverse of the relative conversion, rounding to the nearest pixel; comp must not be null.
      // Example: (0.25, 0.5) on a 200x100 component gives (50, 50).
      return new Point((int) Math.round((double) comp.getWidth() * pt.x),
              (int) Math.round((double) comp.getHeight() * pt.y));
    } else {
      return null;
    }
  }

  public static final Point2D.Double getPoint(Component comp, Rectangle bounds, double posX, double posY) {
    if (bounds != null) {
      // posX and posY from 0 to 1 pick a pixel from the first to the last column and row of
      // bounds. Example: bounds (10,20,101,51) with 0.5 and 0.5 picks pixel (60,45), which is then
      // made relative to comp.
      return getPoint(comp, bounds.x + (int) Math.round((bounds.width - 1) * posX), bounds.y + (int) Math.round((bounds.height - 1) * posY));
    } else {
      return null;
    }
  }

  public static final void intersect(Rectangle bounds, int x, int y, int width, int height) {
    if (bounds != null) {
      int dstx = Math.max(bounds.x, x);
      int dsty = Math.max(bounds.y, y);
      // Modifies bounds in place. When the rectangles do not overlap, the width or height turns
      // negative rather than being clamped. Example: (0,0,10,10) against x 20, width 5 gives x 20,
      // width -10.
      int dstw = Math.min(bounds.x + bounds.width, x + width) - dstx;
      int dsth = Math.min(bounds.y + bounds.height, y + height) - dsty;
      bounds.setBounds(dstx, dsty, dstw, dsth);
    }
  }

  public static final boolean intersects(Rectangle bounds, int x, int y, int width, int height) {
    return (bounds != null) && bounds.intersects(x, y, width, height);
  }

  public static final boolean intersects(Rectangle bounds, Rectangle origBounds) {
    return (bounds != null) && (origBounds != null) && bounds.intersects(origBounds);
  }

  public static final void union(Rectangle bounds, int x, int y, int width, int height) {
    if (bounds != null) {
      int dstx = Math.min(bounds.x, x);
      int dsty = Math.min(bounds.y, y);
      // Modifies bounds in place to the smallest rectangle covering both, with no special case for
      // empty rectangles.
      int dstw = Math.max(bounds.x + bounds.width, x + width) - dstx;
      int dsth = Math.max(bounds.y + bounds.height, y + height) - dsty;
      bounds.setBounds(dstx, dsty, dstw, dsth);
    }
  }

  public static final boolean contains(Rectangle bounds, int x, int y) {
    return (bounds != null) && bounds.contains(x, y);
  }

  /**
   * Computes the resized bounds of an edited rectangle. The drag translation transX, transY times
   * resX, resY becomes a size delta that may not shrink the size below constrWidth x constrHeight.
   * With keepRatio the delta follows orig's aspect ratio, and with mirror it is applied to both
   * sides. bounds is reset to orig and then written; with no translation it is returned untouched.
   */
  public static Rectangle getEditorRectangle(Rectangle orig, Rectangle bounds, int transX, int transY, int resX, int resY, boolean keepRatio, boolean mirror, int constrWidth, int constrHeight) {
    if ((orig != null) && (bounds != null)) {
      if ((transX != 0) || (transY != 0)) {
        bounds.setBounds(orig);
        // Aspect ratio width/height of the original; a zero height makes it infinite.
        float ratio = ((float) (orig.width) / (float) (orig.height));

        int scaledX = transX * resX;
        int scaledY = transY * resY;
        // minW and minH are the smallest deltas that keep the size at the constraint. minX and
        // minY are thresholds below which a mirrored drag passes through zero size and is
        // reflected.
        int minW = constrWidth - orig.width;
        int minH = constrHeight - orig.height;
        int minX = (-constrWidth - orig.width) / 2;
        int minY = (-constrHeight - orig.height) / 2;
        if (mirror) {
          // In mirror mode the delta is applied on both sides, so half of it already reaches the
          // minimum.
          minW /= 2;
          minH /= 2;
        }

        if (keepRatio) {
          if (transY == 0) {
            //width mode
            int ratioW = Math.round((float) constrHeight * ratio) - orig.width;
            if (mirror) {
              ratioW /= 2;
            }
            if (ratioW > minW) {
              minW = ratioW;
            }

            int ratioX = (-Math.round((float) constrHeight * ratio) - orig.width) / 2;
            if (ratioX < minX) {
              minX = ratioX;
            }
          } else if (transX == 0) {
            //height mode
            int ratioH = Math.round((float) constrWidth / ratio) - orig.height;
            if (mirror) {
              ratioH /= 2;
            }
            if (ratioH > minH) {
              minH = ratioH;
            }

            int ratioY = (-Math.round((float) constrWidth / ratio) - orig.height) / 2;
            if (ratioY < minY) {
              minY = ratioY;
            }
          }
        }

        if (mirror) {
          //width limits
          if (scaledX < minX) {
            // A drag past the flip point is reflected, so the rectangle grows again on the other
            // side. Example: width 100 and constrWidth 10 give minX -55 and minW -45. Then scaledX
            // -70 becomes -30 (width 40), while -50 is clamped to -45 (width 10).
            scaledX = -orig.width - scaledX;
          } else if (scaledX < minW) {
            scaledX = minW;
          }
          //height limits
          if (scaledY < minY) {
            scaledY = -orig.height - scaledY;
          } else if (scaledY < minH) {
            scaledY = minH;
          }
        } else {
          //width limits
          if (scaledX < minW) {
            scaledX = minW;
          }
          //height limits
          if (scaledY < minH) {
            scaledY = minH;
          }
        }

        // With the ratio locked, the dragged axis drives the other one. When both axes moved, the
        // axis giving the larger size in ratio terms wins.
        if (keepRatio) {
          if (transY == 0) {
            //adjust height
            scaledY = Math.round(scaledX / ratio);
          } else if (transX == 0) {
            //adjust width
            scaledX = Math.round(scaledY * ratio);
          } else {
            //adjust to higher result
            if ((bounds.width + scaledX) > ((bounds.height + scaledY) * ratio)) {
              //adjust height
              scaledY = Math.round(scaledX / ratio);
            } else {
              //adjust width
              scaledX = Math.round(scaledY * ratio);
            }
          }
        }

        // Mirror grows both sides by the delta, keeping the centre fixed.
        if (mirror) {
          //width correction
          bounds.x -= scaledX;
          bounds.width += (2 * scaledX);
          //height correction
          bounds.y -= scaledY;
          bounds.height += (2 * scaledY);
        } else {
          if (transX < 0) {
            // For a negative drag, x moves by minus the delta while the width gains the delta, so
            // the right edge x + width stays fixed; the top edge is handled the same way.
            bounds.x -= scaledX;
          }
          bounds.width += scaledX;
          if (transY < 0) {
            bounds.y -= scaledY;
          }
          bounds.height += scaledY;
        }
      }
    }
    return bounds;
  }

  public static void requestFocusLater(final Component c) {
    if (c != null) {
      // Deferred with invokeLater, so the request runs after events already queued; the other
      // focus helpers below work the same way.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          c.requestFocus();
        }
      });
    }
  }

  public static void requestFocusInWindowLater(final Component c) {
    if (c != null) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          c.requestFocusInWindow();
        }
      });
    }
  }

  public static void transferFocusLater(final Component c) {
    if (c != null) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          c.transferFocus();
        }
      });
    }
  }

  public static void transferFocusBackwardLater(final Component c) {
    if (c != null) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          c.transferFocusBackward();
        }
      });
    }
  }

  public static void transferFocusDownCycleLater(final Container cont) {
    if (cont != null) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          cont.transferFocusDownCycle();
        }
      });
    }
  }

  public static void transferFocusUpCyleLater(final Container cont) {
    if (cont != null) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          cont.transferFocusUpCycle();
        }
      });
    }
  }

  /**
   * The single queued cursor task, or null when none is pending. Requests that arrive before it
   * runs are added to it instead of queueing another task.
   */
  static CursorSetEvent pendingCursorEvent;

  public static void setCursorLater(Component c, Cursor cursor) {
    // Requests that match the component's current cursor are skipped.
    if ((c != null) && (cursor != null) && !SystemToolkit.objectEquals(cursor, c.getCursor())) {
      if (pendingCursorEvent == null) {
        pendingCursorEvent = new CursorSetEvent(c, cursor);
        SwingUtilities.invokeLater(pendingCursorEvent);
      } else {
        // For each component, the last cursor requested before the task runs wins.
        pendingCursorEvent.setCursor(c, cursor);
      }
    }
  }

  //inner classes
  static final class CursorSetEvent implements Runnable {
    /**
     * Maps component to cursor and is created on first use; a second request for the same
     * component replaces the earlier cursor.
     */
    private HashMap cursors;

    public CursorSetEvent(Component c, Cursor cursor) {
      setCursor(c, cursor);
    }

    public void setCursor(Component c, Cursor cursor) {
      if (cursors == null) {
        cursors = new HashMap();
      }
      cursors.put(c, cursor);
    }

    public void run() {
      // Cleared before applying, so requests made from here on queue a fresh task rather than
      // joining one that has already run.
      pendingCursorEvent = null;
      for (Iterator i = cursors.entrySet().iterator(); i.hasNext();) {
        Map.Entry entry = (Map.Entry) i.next();
        Component c = (Component) entry.getKey();
        Cursor cursor = (Cursor) entry.getValue();
        // Compared again because the cursor may have changed since the request was queued.
        if (!SystemToolkit.objectEquals(c.getCursor(), cursor)) {
          c.setCursor(cursor);
        }
      }
    }
  }

  /**
   * Is closing dialogs on escape.
   */
  static final class DialogEscapeListener implements AWTEventListener {
    public void eventDispatched(AWTEvent e) {
      // KEY_TYPED events carry VK_UNDEFINED, so only the press and release of Escape match. Once
      // the press has disposed the dialog, it is no longer visible and the release does nothing.
      if ((e instanceof KeyEvent) && (((KeyEvent) e).getKeyCode() == KeyEvent.VK_ESCAPE)) {
        Object source = e.getSource();
        // Only Swing component sources count; the nearest JDialog ancestor must be focused and
        // visible.
        if (source instanceof JComponent) {
          JDialog dlg = findEnclosingDialog((Container) source);
          if (dlg != null && dlg.isFocused() && dlg.isVisible()) {
            dlg.dispose();
          }
        }
      }
    }

    private JDialog findEnclosingDialog(Container child) {
      while (child != null) {
        if (child instanceof JDialog) {
          return (JDialog) child;
        }
        child = child.getParent();
      }
      return null;
    }
  }

  static Class loadClass(String name) throws Throwable {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // A missing class is rethrown as NoClassDefFoundError with the original as cause;
      // getRenderingHintValue catches any Throwable from it.
      Throwable x = new NoClassDefFoundError();
      x.initCause(e);
      throw x;
    }
  }
}
