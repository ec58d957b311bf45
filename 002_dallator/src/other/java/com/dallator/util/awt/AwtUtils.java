package com.dallator.util.awt;

import com.dallator.util.GeneralUtils;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.color.ColorSpace;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorMap;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuDragMouseEvent;

/**
 * The {@code AwtUtils} utility class provides {@code static} methods for dealing with AWT related tasks.
 */
public class AwtUtils {
  /**
   * The best AA hint for text rendering. May be the desktop's text AA hint,
   * {@code RenderingHints#VALUE_TEXT_ANTIALIAS_LCD_HRGB} or {@code RenderingHints#VALUE_TEXT_ANTIALIAS_ON}.
   * @see #applyLcdContrast(Graphics2D)
   */
  public static final Object textAntialiasHint  = getTextAntialiasHint();

  private static final int   lcdContrast        = getLcdContrastHint();

  /**
   * The Bezier control-point distance factor for approximating a quarter circle, about 0.5523 of
   * the radius.
   */
  private static final float bezierKappa        = (float) (4.0 * ((Math.sqrt(2.0) - 1.0) / 3.0));

  private static EscapeKeyListener escapeListener;

  /**
   * Registers the listener only once and removes only the instance it added, so repeated calls in
   * either direction have no further effect.
   */
  public static void setEscapeListenerEnabled(boolean enabled) {
    if (enabled) {
      if (escapeListener == null) {
        escapeListener = new EscapeKeyListener();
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
   * Registers several native clipboard flavors in the system flavor map.
   */
  public static void registerNativeFlavors() {
    try {
      FlavorMap fm = SystemFlavorMap.getDefaultFlavorMap();
      if (fm instanceof SystemFlavorMap) {
        SystemFlavorMap sfm = (SystemFlavorMap) fm;

        if (GeneralUtils.isWindows()) {
          sfm.setFlavorsForNative("msSourceUrl", new DataFlavor[] { new DataFlavor("text/x-msSourceUrl; charset=utf-16le") });
        }

        sfm.setFlavorsForNative("text/x-moz-url-priv", new DataFlavor[] { new DataFlavor("text/x-moz-url-priv; charset=utf-16le") });
      }
    } catch (ClassNotFoundException exception) {
      throw new RuntimeException(exception);
    }
  }

  /**
   * Gets the default bounds of a scaled default screen. The screen bounds are scaled to 80% width and 65% height.
   * @return The scaled bounds.
   */
  public static Rectangle getDefaultScaledScreenBounds() {
    return getScaledScreenBounds(0.8f, 0.65f);
  }

  /**
   * Gets the bounds of a scaled default screen.
   * @param scale The scale factor to scale the screen bounds with.
   * @return The scaled bounds.
   */
  public static Rectangle getScaledScreenBounds(double scale) {
    return getScaledScreenBounds(scale, scale);
  }

  /**
   * Gets the bounds of a scaled default screen.
   * @param widthScale The factor to scale the screen width with.
   * @param heightScale The factor to scale the screen height with.
   * @return The scaled bounds.
   */
  public static Rectangle getScaledScreenBounds(double widthScale, double heightScale) {
    // Prefers the screen at origin (0,0) with a non-empty size as the default screen; if none is
    // found the toolkit's screen size is used, and the insets come from the first device.
    Rectangle screenBounds = null;
    Insets screenInsets = null;
    Toolkit defaultToolkit = Toolkit.getDefaultToolkit();
    GraphicsDevice[] screenDevices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
    for (GraphicsDevice device : screenDevices) {
      GraphicsConfiguration config = device.getDefaultConfiguration();
      Rectangle currentBounds = config.getBounds();
      if (currentBounds.x == 0 && currentBounds.y == 0 && currentBounds.width > 0 && currentBounds.height > 0) {
        screenBounds = currentBounds;
        screenInsets = defaultToolkit.getScreenInsets(config);
        break;
      }
    }
    if (screenBounds == null) {
      screenBounds = new Rectangle(defaultToolkit.getScreenSize());
    }
    if (screenInsets == null && screenDevices.length > 0) {
      screenInsets = defaultToolkit.getScreenInsets(screenDevices[0].getDefaultConfiguration());
    }
    if (screenInsets != null) {
      screenBounds.x += screenInsets.left;
      screenBounds.y += screenInsets.top;
      screenBounds.width  -= screenInsets.left + screenInsets.right;
      screenBounds.height -= screenInsets.top  + screenInsets.bottom;
    }
    // Centers the scaled area inside the usable area; width 1000 at scale 0.8 moves x by 100 and
    // leaves width 800.
    screenBounds.x      += (screenBounds.width  * (1.0 - widthScale))  / 2;
    screenBounds.y      += (screenBounds.height * (1.0 - heightScale)) / 2;
    screenBounds.width  *= widthScale;
    screenBounds.height *= heightScale;
    return screenBounds;
  }

  /**
   * Packs the window and centers it.
   * @param window The window to pack and center.
   */
  public static void packAndCenter(Window window) {
    if (window != null) {
      window.pack();
      Dimension size = window.getPreferredSize();
      centerWindow(window, size.width, size.height);
    }
  }

  /**
   * Centers the window on its owner, or on the screen if it has no owner.
   * @param window The window to center.
   * @param width The width of the frame.
   * @param height The height of the frame.
   */
  public static void centerWindow(Window window, int width, int height) {
    if (window != null) {
      Rectangle bounds = getWindowBoundsOrScreen(window.getOwner());
      window.setBounds(
          bounds.x + bounds.width / 2 - width / 2,
          bounds.y + bounds.height / 2 - height / 2,
          width,
          height);
    }
  }

  /**
   * Centers the window on another window, or on the screen if that window is {@code null}.
   * @param window The window to center.
   * @param width The width of the frame.
   * @param height The height of the frame.
   * @param centerWindow A window to center the window on.
   */
  public static void centerWindowOn(Window window, int width, int height, Window centerWindow) {
    if (window != null) {
      Rectangle bounds = getWindowBoundsOrScreen(centerWindow);
      window.setBounds(
          bounds.x + bounds.width / 2 - width / 2,
          bounds.y + bounds.height / 2 - height / 2,
          width,
          height);
    }
  }

  private static Rectangle getWindowBoundsOrScreen(Window owner) {
    if (owner != null) {
      return owner.getBounds();
    }
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    return new Rectangle(0, 0, screenSize.width, screenSize.height);
  }

  /**
   * Blends or "mixes" two colors by calculating a linear interpolation.
   * The result color will be in the color space of the first color.
   * @param c1 The first color.
   * @param c2 The second color.
   * @param blendFactor The blend factor where 0 means take the first color and 1 means take the second color.
   * @return The blended color, or {@code null} if one of the parameter colors is {@code null}.
   */
  public static Color blendColors(Color c1, Color c2, float blendFactor) {
    if (c1 != null && c2 != null) {
      ColorSpace s1 = c1.getColorSpace();
      ColorSpace s2 = c2.getColorSpace();
      float[] v1 = c1.getColorComponents(null);
      float[] v2 = c2.getColorComponents(null);
      // Components of differing color spaces are converted through CIE XYZ so they can be
      // interpolated one by one in the first color's space.
      if (!s1.equals(s2)) {
        v2 = s1.fromCIEXYZ(s2.toCIEXYZ(v2));
      }
      // The factor is clamped to 0..1 so the result never moves outside the two input colors.
      blendFactor = Math.min(Math.max(blendFactor, 0f), 1f);
      for (int i = 0; i < v1.length; i++) {
        v1[i] += (v2[i] - v1[i]) * blendFactor;
      }
      int a1 = c1.getAlpha();
      int a2 = c2.getAlpha();
      // Alpha is interpolated on the 0..255 scale and then mapped to the 0..1 float range expected
      // by this constructor.
      return new Color(s1, v1, (a1 + (a2 - a1) * blendFactor) / 255f);
    }
    return null;
  }

  /**
   * Gets the AA hint for text rendering: the desktop's text AA hint or LCD AA if the workaround applies,
   * plain AA otherwise.
   * @return The desired AA hint value.
   */
  private static Object getTextAntialiasHint() {
    if (needsLcdHintWorkaround()) {
      Object hint = Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
      if (hint instanceof Map) {
        Object aaHint = ((Map) hint).get(RenderingHints.KEY_TEXT_ANTIALIASING);
        if (aaHint != null) {
          return aaHint;
        }
      }
      return RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB;
    }
    return RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
  }

  /**
   * Determines whether we need a workaround for LCD rendering. Only Java 1.6 update 10 to 20 on Windows does not.
   */
  private static boolean needsLcdHintWorkaround() {
    // Only a Java 1.6 update level 10 through 20 on Windows returns false; any other or unparsable
    // version string, or a missing one, takes the workaround.
    String version = System.getProperty("java.version");
    if (version != null) {
      if (version.indexOf("1.6") != -1 && GeneralUtils.isWindows()) {
        int us = version.indexOf('_');
        if (us != -1) {
          version = version.substring(us + 1);
          if (version.length() > 0) {
            try {
              int updateLevel = Integer.parseInt(version.trim());
              return updateLevel < 10 || updateLevel > 20;
            } catch (NumberFormatException exception) {
              return true;
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * Retrieves the LCD contrast hint from the desktop properties. If no valid hint value was found, {@code -1} is
   * returned.
   * @return An integer in the range 100..250, or -1.
   */
  private static int getLcdContrastHint() {
    // Values outside 100..250 are dropped, so applyLcdContrast only ever sets a value in that
    // range.
    Object hint = Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
    if (hint instanceof Map) {
      hint = ((Map) hint).get(RenderingHints.KEY_TEXT_LCD_CONTRAST);
      if (hint instanceof Number) {
        int contrast = ((Number) hint).intValue();
        if (contrast >= 100 && contrast <= 250) {
          return contrast;
        }
      }
    }
    return -1;
  }

  /**
   * Applies the desktop LCD contrast hint value on a graphics context, if it was found.
   * This method does nothing if no valid hint was found or the graphics context is {@code null}.
   * @param g2d The graphics context to apply the hint to.
   */
  public static void applyLcdContrast(Graphics2D g2d) {
    if (lcdContrast > -1 && g2d != null) {
      g2d.setRenderingHint(RenderingHints.KEY_TEXT_LCD_CONTRAST, lcdContrast);
    }
  }

  /**
   * Appends a rounded corner continuing at a specified point and ending at a destination point. The path must already
   * have a current point.
   * @param startX The X coordinate of the start point, given as pixel coordinate.
   * @param startY The Y coordinate of the start point, given as pixel coordinate.
   * @param endX The X coordinate of the destination point, given as pixel coordinate.
   * @param endY The Y coordinate of the destination point, given as pixel coordinate.
   * @param vertical Whether to create a vertically oriented corner as opposed to a (default) horizontally oriented
   *          one.
   * @param path The path to append the corner to.
   */
  public static void appendRoundedCorner(float startX, float startY, float endX, float endY, boolean vertical,
      GeneralPath path) {
    if (vertical) {
      // A vertical corner leaves the start point vertically and reaches the end point
      // horizontally; the horizontal case is the reverse; both use the quarter-circle factor.
      path.curveTo(
          startX, startY + (endY - startY) * bezierKappa,
          endX - (endX - startX) * bezierKappa, endY,
          endX, endY);
    } else {
      path.curveTo(
          startX + (endX - startX) * bezierKappa, startY,
          endX, endY - (endY - startY) * bezierKappa,
          endX, endY);
    }
  }

  /**
   * Returns the modifiers for menu shortcut keys, or CTRL in a headless environment.
   */
  public static int getMenuShortcutKeyMask2() {
    // The toolkit cannot be queried for the key mask in a headless environment, so CTRL is used
    // there.
    return !GeneralUtils.isHeadless()
        ? Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()
        : InputEvent.CTRL_MASK;
  }

  /**
   * Determines whether the system's platform dependent menu shortcut modifiers are pressed in an event.
   * @param event The event to check.
   * @return {@code true} iff the events shortcut modifier is down.
   * @see Toolkit#getMenuShortcutKeyMask()
   */
  public static boolean isShortcutDown(InputEvent event) {
    return event != null && (event.getModifiers() & getMenuShortcutKeyMask2()) != 0;
  }

  /**
   * Gets the current modifiers from the current event, if any.
   */
  public static int getCurrentModifiers() {
    AWTEvent event = EventQueue.getCurrentEvent();
    if (event instanceof InputEvent) {
      return ((InputEvent) event).getModifiers();
    }
    // ActionEvent is not an InputEvent, so its modifiers need a separate check; any other event,
    // or none, gives 0.
    if (event instanceof ActionEvent) {
      return ((ActionEvent) event).getModifiers();
    }
    return 0;
  }

  /**
   * Creates an action event with the current modifiers.
   */
  public static ActionEvent createActionEvent(Object source, String command) {
    return new ActionEvent(
        source,
        ActionEvent.ACTION_PERFORMED,
        command,
        EventQueue.getMostRecentEventTime(),
        getCurrentModifiers());
  }

  /**
   * Creates a mouse event retargeted from a source component to a target component.
   * @param sourceComponent The component that the original event happened on.
   * @param event The native event to retarget.
   * @param retarget The new, retargeted component to use.
   * @return The new, retargeted event that can be posted on the target component as is, or {@code null} if any
   *         parameter is {@code null}.
   */
  public static MouseEvent retargetMouseEvent(Component sourceComponent, MouseEvent event, Component retarget) {
    if (sourceComponent != null && event != null && retarget != null) {
      // The point is converted between the two components' coordinate spaces so the new event hits
      // the same screen location.
      Point retargetPoint = SwingUtilities.convertPoint(sourceComponent, new Point(event.getX(), event.getY()), retarget);
      if (event instanceof MouseWheelEvent) {
        return new MouseWheelEvent(
            retarget, event.getID(), event.getWhen(), event.getModifiers(), retargetPoint.x, retargetPoint.y,
            event.getClickCount(), event.isPopupTrigger(), ((MouseWheelEvent) event).getScrollType(),
            ((MouseWheelEvent) event).getScrollAmount(), ((MouseWheelEvent) event).getWheelRotation());
      }
      if (event instanceof MenuDragMouseEvent) {
        return new MenuDragMouseEvent(
            retarget, event.getID(), event.getWhen(), event.getModifiers(), retargetPoint.x, retargetPoint.y,
            event.getClickCount(), event.isPopupTrigger(), ((MenuDragMouseEvent) event).getPath(),
            ((MenuDragMouseEvent) event).getMenuSelectionManager());
      }
      // Plain mouse events are created with NOBUTTON, so the button of the original event is not
      // carried over.
      return new MouseEvent(
          retarget, event.getID(), event.getWhen(), event.getModifiers(), retargetPoint.x, retargetPoint.y,
          event.getClickCount(), event.isPopupTrigger(), MouseEvent.NOBUTTON);
    }
    return null;
  }

  /**
   * Forwards an event to the sources component parent. The original event needs to originate somewhere on the source
   * component. The forwarded event has the coordinates translated to the target component.
   * @param sourceComponent The component that the original event happened on.
   * @param e The native event to redirect.
   */
  public static void forwardMouseEvent(Component sourceComponent, MouseEvent e) {
    // Any exception while dispatching to the parent is printed and swallowed, so the caller's own
    // handling continues.
    try {
      // A consumed event is not forwarded, so a handler on the source can stop propagation to the
      // parent.
      if (sourceComponent != null && e != null && !e.isConsumed()) {
        Container sourceParent = sourceComponent.getParent();
        if (sourceParent != null) {
          sourceParent.dispatchEvent(retargetMouseEvent(sourceComponent, e, sourceParent));
        }
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  public final static Point2D.Double toRelativePoint(Component relativeTo, int x, int y) {
    if (relativeTo != null) {
      final Point2D.Double result = new Point2D.Double();
      // The result is a fraction of the component's size; x = 50 in a width of 200 gives 0.25.
      result.x = (double) x / relativeTo.getWidth();
      result.y = (double) y / relativeTo.getHeight();
      return result;
    }
    return null;
  }

  /**
   * Converts a point to a relative point
   *
   * @param relativeTo component the point is relative to
   * @param p absolute point
   * @return coordinates relative to the <code>relativeTo</code> component or null if <code>relativeTo</code> or
   *         <code>p</code> is null.
   */
  public final static Point2D.Double toRelativePoint(Component relativeTo, Point p) {
    if (p != null) {
      return toRelativePoint(relativeTo, p.x, p.y);
    }
    return null;
  }

  public final static Point toAbsolutePoint(Component relativeTo, Point2D.Double p) {
    if (p != null) {
      // Inverse of toRelativePoint with rounding; 0.25 of width 200 gives 50.
      return new Point((int) Math.round(relativeTo.getWidth() * p.x), (int) Math.round(relativeTo.getHeight() * p.y));
    }
    return null;
  }

  public static final Point2D.Double getRelativePointInBounds(Component relativeTo, Rectangle componentBounds,
      double relX, double relY) {
    if (componentBounds != null) {
      // Using width - 1 maps relX = 1 to the last pixel inside the bounds rather than one past it.
      int absX = componentBounds.x + (int) Math.round((componentBounds.width - 1) * relX);
      int absY = componentBounds.y + (int) Math.round((componentBounds.height - 1) * relY);
      return toRelativePoint(relativeTo, absX, absY);
    }
    return null;
  }

  /**
   * Intersects the given rectangle <var>r</var> with another rectangle (given as source coordinates) and stores the
   * result in <var>r</var>.
   * @param r The rectangle whose bounds should be intersected with another rectangle.
   * @param srcX The source rectangle's X coordinate.
   * @param srcY The source rectangle's Y coordinate.
   * @param srcWidth The source rectangle's width.
   * @param srcHeight The source rectangle's height.
   * @see Rectangle#intersection(Rectangle)
   */
  public static final void intersectInto(final Rectangle r, int srcX, int srcY, int srcWidth, int srcHeight) {
    if (r != null) {
      int x = Math.max(r.x, srcX);
      int y = Math.max(r.y, srcY);
      // Empty or disjoint inputs leave a zero or negative width or height rather than an empty
      // rectangle at a fixed place.
      r.setBounds(x, y, Math.min(r.x + r.width, srcX + srcWidth) - x, Math.min(r.y + r.height, srcY + srcHeight) - y);
    }
  }

  /**
   * Intersects two shapes.
   * @param s1 The first shape.
   * @param s2 The second shape.
   * @return The intersection of the two shapes, or {@code null} if at least one of the shapes was {@code null}.
   */
  public static Shape intersectShapes(Shape s1, Shape s2) {
    if (s1 == null || s2 == null) {
      return null;
    }
    if (s1 instanceof Rectangle2D && s2 instanceof Rectangle2D) {
      return ((Rectangle2D) s1).createIntersection((Rectangle2D) s2);
    }
    Area b1;
    Area b2;
    // An existing Area operand is reused as the argument and a new Area is built from the other
    // shape, so the caller's Area itself is not modified.
    if (s1 instanceof Area) {
      b1 = new Area(s2);
      b2 = (Area) s1;
    } else if (s2 instanceof Area) {
      b1 = new Area(s1);
      b2 = (Area) s2;
    } else {
      b1 = new Area(s1);
      b2 = new Area(s2);
    }
    b1.intersect(b2);
    // A rectangular intersection is returned as a plain rectangle, which is cheaper for later
    // operations than an Area.
    if (b1.isRectangular()) {
      return b1.getBounds2D();
    }
    return b1;
  }

  public static final boolean rectangleIntersects(final Rectangle r, int srcX, int srcY, int srcWidth, int srcHeight) {
    return r != null && r.intersects(srcX, srcY, srcWidth, srcHeight);
  }

  public static final boolean rectanglesIntersect(final Rectangle r1, final Rectangle r2) {
    return r1 != null && r2 != null && r1.intersects(r2);
  }

  /**
   * Unites the given rectangle <var>r</var> with another rectangle (given as source coordinates) and stores the
   * result in <var>r</var>.
   * @param r The rectangle whose bounds should be united with another rectangle.
   * @param srcX The source rectangle's X coordinate.
   * @param srcY The source rectangle's Y coordinate.
   * @param srcWidth The source rectangle's width.
   * @param srcHeight The source rectangle's height.
   * @see Rectangle#union(Rectangle)
   */
  public static final void unionInto(final Rectangle r, int srcX, int srcY, int srcWidth, int srcHeight) {
    if (r != null) {
      int x = Math.min(r.x, srcX);
      int y = Math.min(r.y, srcY);
      r.setBounds(x, y, Math.max(r.x + r.width, srcX + srcWidth) - x, Math.max(r.y + r.height, srcY + srcHeight) - y);
    }
  }

  /**
   * Determines if a given point is inside a rectangle.
   * @param r The rectangle to check for.
   * @param x The X coordinate of the point.
   * @param y The Y coordinate of the point.
   * @return {@code true} iff <var>r</var> is non-{@code null} and contains the given point.
   */
  public static final boolean rectangleContainsPoint(final Rectangle r, int x, int y) {
    return r != null && r.contains(x, y);
  }

  /**
   * Computes the resized bounds of an entity under consideration of resizing constraints.
   * @param entityBounds The entity bounds to compute the new bounds from.
   * @param targetBounds The target bounds to set the computed resized bounds on. The given value will be overwritten
   *          with the new bounds.
   * @param handleX The current horizontal handle drag direction, i. e. either <0, 0, or >0.
   * @param handleY The current vertical handle drag direction, i. e. either <0, 0, or >0.
   * @param dX The current drag offset X.
   * @param dY The current drag offset Y.
   * @param keepAspect Whether to keep the aspect ratio.
   * @param resizeByCenter Whether to resize the bounds by the bounds' center.
   * @param minWidth The minimum width of the entity.
   * @param minHeight The minimum height of the entity.
   * @return {@code targetBounds}, unchanged if either bounds is {@code null} or both handle directions are 0.
   */
  public static Rectangle computeResizedBounds(Rectangle entityBounds, Rectangle targetBounds, int handleX,
      int handleY, int dX, int dY, boolean keepAspect, boolean resizeByCenter, int minWidth, int minHeight) {
    if (entityBounds != null && targetBounds != null && (handleX != 0 || handleY != 0)) {
      targetBounds.setBounds(entityBounds);
      // A zero-height entity gives an infinite or NaN ratio here; the aspect-keeping branches
      // below then round against that value.
      float aspectRatio = (float) entityBounds.width / (float) entityBounds.height;

      // Multiplying by the handle direction turns a drag toward the outside of the handle into
      // growth; for example dX = -5 on a left handle (handleX = -1) gives dw = 5.
      int dw = dX * handleX;
      int dh = dY * handleY;

      // Smallest allowed change: shrinking below the minimum size is not allowed, so dw may not
      // drop under minWidth - width; width 100 and minWidth 20 give min_dw = -80.
      int min_dw = minWidth - entityBounds.width;
      int min_dh = minHeight - entityBounds.height;
      // Threshold for flipping when resizing by center; width 100 and minWidth 20 give (-20 - 100)
      // / 2 = -60, past which the drag has crossed the center.
      int max_dw = (-minWidth - entityBounds.width) / 2;
      int max_dh = (-minHeight - entityBounds.height) / 2;

      // With center resizing each side moves by dw, so the total change is twice dw and the lower
      // bound is halved.
      if (resizeByCenter) {
        min_dw /= 2;
        min_dh /= 2;
      }

      if (keepAspect) {
        // For a purely horizontal drag the height follows the width, so the minimum height also
        // limits the width through the aspect ratio; for example minHeight 30 at ratio 2 requires
        // width 60.
        if (handleY == 0) {
          int calc_min_dw = Math.round(minHeight * aspectRatio) - entityBounds.width;
          if (resizeByCenter) {
            calc_min_dw /= 2;
          }
          if (calc_min_dw > min_dw) {
            min_dw = calc_min_dw;
          }

          int calc_max_dw = (-Math.round(minHeight * aspectRatio) - entityBounds.width) / 2;
          if (calc_max_dw < max_dw) {
            max_dw = calc_max_dw;
          }
        } else if (handleX == 0) {
          // For a purely vertical drag the width follows the height, so minWidth / aspectRatio is
          // the height below which the width would fall under its minimum.
          int calc_min_dh = Math.round(minWidth / aspectRatio) - entityBounds.height;
          if (resizeByCenter) {
            calc_min_dh /= 2;
          }
          if (calc_min_dh > min_dh) {
            min_dh = calc_min_dh;
          }

          int calc_max_dh = (-Math.round(minWidth / aspectRatio) - entityBounds.height) / 2;
          if (calc_max_dh < max_dh) {
            max_dh = calc_max_dh;
          }
        }
      }

      if (resizeByCenter) {
        // dragging far enough past the center flips the bounds
        if (dw < max_dw) {
          dw = -entityBounds.width - dw;
        } else if (dw < min_dw) {
          dw = min_dw;
        }
        if (dh < max_dh) {
          dh = -entityBounds.height - dh;
        } else if (dh < min_dh) {
          dh = min_dh;
        }
      } else {
        if (dw < min_dw) {
          dw = min_dw;
        }
        if (dh < min_dh) {
          dh = min_dh;
        }
      }

      // A one-direction drag derives the other offset from it; a corner drag lets the larger
      // proportional change win and derives the other offset from that, so the aspect ratio is
      // kept.
      if (keepAspect) {
        if (handleY == 0) {
          dh = Math.round(dw / aspectRatio);
        } else if (handleX == 0) {
          dw = Math.round(dh * aspectRatio);
        } else {
          if (targetBounds.width + dw > (targetBounds.height + dh) * aspectRatio) {
            dh = Math.round(dw / aspectRatio);
          } else {
            dw = Math.round(dh * aspectRatio);
          }
        }
      }

      if (resizeByCenter) {
        // Each side moves by the full offset, so x moves left by dw and the width grows by 2 * dw,
        // keeping the center fixed.
        targetBounds.x -= dw;
        targetBounds.width += 2 * dw;

        targetBounds.y -= dh;
        targetBounds.height += 2 * dh;
      } else {
        // Only a left or top handle moves the origin; a right or bottom handle keeps it and
        // changes only the size.
        if (handleX < 0) {
          targetBounds.x -= dw;
        }
        targetBounds.width += dw;

        if (handleY < 0) {
          targetBounds.y -= dh;
        }
        targetBounds.height += dh;
      }
    }
    return targetBounds;
  }

  /**
   * Requests the keyboard focus to a specific component in the event queue.
   * @param component The component that should be given the focus later, may be {@code null} to do nothing.
   * @see java.awt.Component#requestFocus()
   */
  public static void requestFocusLater(final Component component) {
    if (component != null) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          component.requestFocus();
        }
      });
    }
  }

  /**
   * Requests the keyboard focus to a specific component in the event queue.
   * @param component The component that should be given the focus later with the requirement that the component's
   *          window is already the focused window.
   * @see java.awt.Component#requestFocusInWindow()
   */
  public static void requestFocusInWindowLater(final Component component) {
    if (component != null) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          component.requestFocusInWindow();
        }
      });
    }
  }

  /**
   * Moves the keyboard focus to the next component in the event queue.
   * @param component The component that should lose the focus and hand it over to his next sibling.
   * @see Component#transferFocus()
   */
  public static void transferFocusLater(final Component component) {
    if (component != null) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          component.transferFocus();
        }
      });
    }
  }

  /**
   * Moves the keyboard focus to the previous component in the event queue.
   * @param component The component that should lose the focus and hand it over to his previous sibling.
   * @see Component#transferFocusBackward()
   */
  public static void transferFocusBackwardLater(final Component component) {
    if (component != null) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          component.transferFocusBackward();
        }
      });
    }
  }

  /**
   * Moves the keyboard focus downward in order to transfer the focus from a traversal cycle to its first subcomponent
   * in the event queue.
   * @param container The container that should hand the focus to its first subcomponent.
   * @see Container#transferFocusDownCycle()
   */
  public static void transferFocusDownCycleLater(final Container container) {
    if (container != null) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          container.transferFocusDownCycle();
        }
      });
    }
  }

  /**
   * Moves the keyboard focus upward in order to transfer the focus from a traversal cycle to its parent in the event
   * queue.
   * @param container The component that should hand the focus to its parent.
   * @see Container#transferFocusUpCycle()
   */
  public static void transferFocusUpCycleLater(final Container container) {
    if (container != null) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          container.transferFocusUpCycle();
        }
      });
    }
  }

  /**
   * Sets the cursor of a component in the event queue.
   * @param component The component to set the cursor on, or {@code null} to do nothing.
   * @param cursor The cursor to set.
   */
  public static void setCursorLater(Component component, Cursor cursor) {
    if (component != null && cursor != null && !GeneralUtils.isEqual(cursor, component.getCursor())) {
      // Requests are coalesced: while one update is queued, later calls only add to its map, so a
      // component set several times before the run gets just the last cursor.
      if (cursorUpdater == null) {
        cursorUpdater = new PendingCursorUpdate(component, cursor);
        SwingUtilities.invokeLater(cursorUpdater);
      } else {
        cursorUpdater.putCursor(component, cursor);
      }
    }
  }

  static PendingCursorUpdate cursorUpdater;

  static final class PendingCursorUpdate implements Runnable {

    private HashMap cursorMap;

    public PendingCursorUpdate(Component component, Cursor cursor) {
      putCursor(component, cursor);
    }

    public void putCursor(Component component, Cursor cursor) {
      if (cursorMap == null) {
        cursorMap = new HashMap();
      }
      cursorMap.put(component, cursor);
    }

    /**
     * It clears the {@link AwtUtils#cursorUpdater} field and iterates the cursor map, updating all cursors of the mapped components.
     * @see java.lang.Runnable#run()
     */
    public void run() {
      // The field is cleared before the loop so any call made from here on queues a fresh update
      // instead of adding to this map while it is being iterated.
      cursorUpdater = null;
      for (Iterator it = cursorMap.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry) it.next();
        Component component = (Component) entry.getKey();
        Cursor cursor = (Cursor) entry.getValue();
        // The cursor is compared again because it may have changed between the request and this
        // run.
        if (!GeneralUtils.isEqual(component.getCursor(), cursor)) {
          component.setCursor(cursor);
        }
      }
    }
  }

  /**
   * Creates a validated copy of the default page format for a specified printer job, with the imageable area
   * spanning the whole paper.
   * @param printerJob The job object to get the page format from.
   */
  public static PageFormat validatePageFormat(PrinterJob printerJob) {
    PageFormat defPf = printerJob.defaultPage();
    PageFormat pf = (PageFormat) defPf.clone();

    // The imageable area is widened to the whole paper before validation; the printer job may then
    // shrink it to the printable area.
    Paper paper = defPf.getPaper();
    paper.setImageableArea(0, 0, defPf.getWidth(), defPf.getHeight());
    pf.setPaper(paper);

    return printerJob.validatePage(pf);
  }

  /**
   * Determines whether a given font render context has a transform with NaN coordinate elements.
   * @param frc The render context to check.
   */
  public static boolean hasNaNTransform(FontRenderContext frc) {
    if (frc.getTransform() == null) {
      return false;
    } else {
      // An affine transform holds six matrix elements, all of which are checked.
      double[] m = new double[6];
      frc.getTransform().getMatrix(m);
      for (int i = 0; i < m.length; i++) {
        if (Double.isNaN(m[i])) {
          return true;
        }
      }
      return false;
    }
  }

  static final class EscapeKeyListener implements AWTEventListener {

    public void eventDispatched(AWTEvent event) {
      if (event instanceof KeyEvent && event.getID() == KeyEvent.KEY_PRESSED
          && ((KeyEvent) event).getKeyCode() == KeyEvent.VK_ESCAPE) {
        Object source = event.getSource();
        // Only key events whose source is a Swing component are checked; a focused, visible
        // enclosing JDialog is disposed on Escape.
        if (source instanceof JComponent) {
          JDialog dialog = findEnclosingDialog((Container) source);
          if (dialog != null && dialog.isFocused() && dialog.isVisible()) {
            dialog.dispose();
          }
        }
      }
    }

    private JDialog findEnclosingDialog(Container c) {
      while (c != null) {
        if (c instanceof JDialog) {
          return (JDialog) c;
        }
        c = c.getParent();
      }
      return null;
    }
  }
}
