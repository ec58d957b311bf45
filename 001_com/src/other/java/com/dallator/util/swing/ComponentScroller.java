/*
 * Adds middle-button auto-scrolling to any JComponent by attaching key, mouse, motion and wheel
 * listeners to it. A middle press records an anchor point in viewport coordinates and starts a
 * repeating Timer. Each tick scrolls the view by the mouse's offset from the anchor beyond a small
 * dead zone, while mouse movement keeps that offset current. Escape, the wheel, any other press or
 * disabling the scroller stops it. paint draws the anchor indicator only while scrolling and is
 * not called anywhere in this class, so the host's own painting has to call it.
 */
package com.dallator.util.swing;

import com.dallator.util.SystemToolkit;
import com.dallator.util.awt.Paintable;
import com.dallator.util.awt.Painter;
import com.dallator.util.beans.BeanObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Ellipse2D;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Glue-in scrolling to any arbitrary component. Allows the middle-button
 * activated radial scrolling to be attached to anything (e.g. regular
 * JComponents, JPanels, JLabels, etc.).
 */
public class ComponentScroller extends BeanObject implements Paintable {
  /**
   * Translucent colors: alpha 127 is about half opaque, 31 nearly transparent.
   */
  private static final Color       highlightColor     = new Color(255, 255, 255, 127);
  private static final Color       arrowColor         = new Color(63, 63, 63, 31);
  private static final Color       ringColor          = new Color(127, 127, 127, 127);
  private static final BasicStroke outlineStroke      = new BasicStroke(1.0f);

  private JComponent               component;
  /**
   * False at construction, so middle clicks do nothing until setEnabled(true).
   */
  private boolean                  enabled;
  /**
   * True only between startScrolling and stopScrolling; anchor, delta and scrollTimer are
   * meaningful only while it is set.
   */
  private boolean                  scrolling;

  /**
   * Indicator radius in pixels; drawIndicator doubles it, so the default 15 gives a 30-pixel ring.
   */
  private int                      size               = 15;
  private float                    speed              = 1.0f;

  /**
   * Anchor in viewport coordinates, so it stays fixed on screen while the component scrolls
   * beneath it.
   */
  private int                      anchorX;
  private int                      anchorY;

  /**
   * Current mouse position minus the anchor, both in viewport coordinates.
   */
  private int                      deltaX;
  private int                      deltaY;
  /**
   * Drop shadows are drawn one pixel right and down from the shape they belong to.
   */
  private float                    shadowOffsetX      = 1.0f;
  private float                    shadowOffsetY      = 1.0f;
  private Timer                    scrollTimer;
  private ComponentKeyListener     keyListener;
  private ComponentMouseListener   mouseListener;
  private ComponentMouseMotionListener mouseMotionListener;
  private ComponentMouseWheelListener  wheelListener;

  public ComponentScroller() {
  }

  public ComponentScroller(JComponent c) {
    setComponent(c);
  }

  /**
   * When the value differs by SystemToolkit.objectEquals, the old component loses all four
   * listeners, the new one gets a fresh set, and a "component" property change carries old and new
   * values.
   */
  public void setComponent(JComponent value) {
    if (!SystemToolkit.objectEquals(value, component)) {
      try {
        if (component != null) {
          component.removeKeyListener(keyListener);
          keyListener = null;
          component.removeMouseListener(mouseListener);
          mouseListener = null;
          component.removeMouseMotionListener(mouseMotionListener);
          mouseMotionListener = null;
          component.removeMouseWheelListener(wheelListener);
          wheelListener = null;
        }
      }
      catch (Throwable throwable) {
        throwable.printStackTrace();
      }

      JComponent oldComponent = component;

      component = value;

      try {
        if (component != null) {
          keyListener = new ComponentKeyListener();
          component.addKeyListener(keyListener);
          mouseListener = new ComponentMouseListener();
          component.addMouseListener(mouseListener);
          mouseMotionListener = new ComponentMouseMotionListener();
          component.addMouseMotionListener(mouseMotionListener);
          wheelListener = new ComponentMouseWheelListener();
          component.addMouseWheelListener(wheelListener);
        }
      }
      catch (Throwable throwable) {
        throwable.printStackTrace();
      }

      firePropertyChange("component", oldComponent, component);
    }
  }

  public JComponent getComponent() {
    return(component);
  }

  public void setSpeed(float value) {
    // Negative speeds clamp to 0, at which scrollStep always scrolls by 0.
    speed = Math.max(0.0f, value);
  }

  /**
   * Returns the scrolling speed.
   *
   * @return the speed of scrolling
   */
  public float getSpeed() {
    return speed;
  }

  public void setSize(int value) {
    if (value != size) {
      size = value;

      // Repaint so the indicator is redrawn at the new size.
      if (component != null) {
        component.repaint();
      }
    }
  }

  /**
   * Returns the size of the indicator graphics.
   *
   * @return the size of the indicator.
   */
  public int getSize() {
    return size;
  }

  /**
   * Sets whether or not this scroller is enabled.
   *
   * @param value
   *          true to enable the scroller, false to disable the scroller.
   */
  public void setEnabled(boolean value) {
    if (value != enabled) {
      enabled = value;

      // Disabling mid-scroll stops the timer and removes the indicator at once.
      if (!enabled) {
        stopScrolling();
      }
    }
  }

  /**
   * Returns whether or not this scroller is enabled.
   *
   * @return true if enabled, false otherwise.
   */
  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Checks if this scroller is currently scrolling.
   *
   * @return true if scrolling in progress, false otherwise.
   */
  public boolean isScrollingEnabled() {
    return scrolling;
  }

  /**
   * Starts scrolling if possible.
   *
   * @param event
   *          the event that triggered the scrolling.
   */
  void startScrolling(MouseEvent event) {
    // Resets any running scroll first, so from here on scrolling is false and only enabled decides
    // whether to start.
    stopScrolling();

    if (!scrolling && enabled) {
      scrolling = true;

      // The press point is converted into the coordinates of the viewport that
      // SwingToolkit.getViewport returns for the component.
      Point point = SwingUtilities.convertPoint(component, event.getX(), event.getY(), SwingToolkit.getViewport(component));

      anchorX = point.x;
      anchorY = point.y;
      deltaX = 0;
      deltaY = 0;
      // With a delay of 0 and repeats on, the timer keeps firing on the event thread, one
      // scrollStep per tick.
      scrollTimer = new Timer(0, new TimerListener());
      scrollTimer.setRepeats(true);
      scrollTimer.start();
      component.repaint();
    }
  }

  /**
   * Stops scrolling.
   */
  void stopScrolling() {
    if (scrolling) {
      scrolling = false;
      anchorX = 0;
      anchorY = 0;
      deltaX = 0;
      deltaY = 0;
      // scrollTimer is non-null here because only startScrolling sets scrolling and it creates the
      // timer in the same step.
      scrollTimer.stop();
      scrollTimer = null;
      component.repaint();
    }
  }

  /**
   * Updates the delta based on this event.
   *
   * @param event
   */
  void updateDelta(MouseEvent event) {
    // Ignored unless scrolling, so ordinary mouse movement only feeds the delta during a scroll.
    if (scrolling) {
      Point point = SwingUtilities.convertPoint(component, event.getX(), event.getY(), SwingToolkit.getViewport(component));

      deltaX = point.x - anchorX;
      deltaY = point.y - anchorY;
      component.repaint();
    }
  }

  /**
   * Scrolls the viewport to the current relative delta position.
   */
  void scrollStep() {
    if (component != null) {
      component.repaint();

      // Offsets within 11 pixels of the anchor are a dead zone; beyond it the magnitude shrinks by
      // 11 and the sign is kept. With deltaY 31 and speed 1, accelY is 20 and the view moves
      // round(20 / 5) = 4 pixels per tick; with deltaY -8, accelY is min(3, 0) = 0 and nothing
      // moves.
      int brakeThreshhold = 11;

      // A delta of 0 takes the second branch and gives min(11, 0) = 0.
      int accelX = deltaX > 0 ? Math.max(deltaX - brakeThreshhold, 0) : Math.min(deltaX + brakeThreshhold, 0);
      int accelY = deltaY > 0 ? Math.max(deltaY - brakeThreshhold, 0) : Math.min(deltaY + brakeThreshhold, 0);

      SwingToolkit.scroll(component, Math.round(accelX / 5.0f * speed),
          Math.round(accelY / 5.0f * speed));
    }
  }

  public void paint(Graphics g) {
    if (scrolling && (component != null)) {
      // The anchor is stored in viewport coordinates, so it is converted back into the component's
      // current coordinates; the 0.5 offset centers drawing on the pixel.
      Point point = SwingUtilities.convertPoint(SwingToolkit.getViewport(component), anchorX, anchorY, component);

      drawIndicator((Graphics2D)g, point.x + 0.5f, point.y + 0.5f);
    }
  }

  /**
   * Draws the scroll indicator at specified coordinates.
   */
  private void drawIndicator(Graphics2D g, float x, float y) {
    // Hint, stroke and color are saved so the shared Graphics is left as found after the indicator
    // is drawn.
    Object antialiasHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    Stroke stroke = g.getStroke();
    Color color = g.getColor();

    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                       RenderingHints.VALUE_ANTIALIAS_ON);

    // All parts scale with size; for size 15: diameter 30, arrowOffset about 6.67, arrow 10 by 5,
    // center dot 5.
    float diameter = size * 2;
    float outerDiameter = diameter;
    float arrowOffset = diameter / 4.5f;
    float arrowMinorDiameter = diameter / 6.0f;
    float arrowMajorDiameter = diameter / 3.0f;
    float centerDiameter = diameter / 6.0f;
    Ellipse2D.Float centerDot =
      new Ellipse2D.Float(x - centerDiameter / 2.0f,
                          y - centerDiameter / 2.0f, centerDiameter,
                          centerDiameter);
    Ellipse2D.Float centerDotShadow =
      new Ellipse2D.Float(x - centerDiameter / 2.0f + shadowOffsetX,
                          y - centerDiameter / 2.0f + shadowOffsetY,
                          centerDiameter, centerDiameter);
    Ellipse2D.Float outerCircle =
      new Ellipse2D.Float(x - outerDiameter / 2.0f,
                          y - outerDiameter / 2.0f, outerDiameter,
                          outerDiameter);
    Ellipse2D.Float outerCircleShadow =
      new Ellipse2D.Float(x - outerDiameter / 2.0f + shadowOffsetX,
                          y - outerDiameter / 2.0f + shadowOffsetY,
                          outerDiameter, outerDiameter);

    // Painting order matters: ring shadow, translucent fill, dot shadow, black ring, black dot,
    // each later shape covering the earlier ones.
    g.setStroke(outlineStroke);
    g.setColor(ringColor);
    g.draw(outerCircleShadow);
    g.setColor(highlightColor);
    g.fill(outerCircle);
    g.setColor(ringColor);
    g.fill(centerDotShadow);
    g.setColor(Color.BLACK);
    g.draw(outerCircle);
    g.setColor(Color.BLACK);
    g.fill(centerDot);

    // Arrows are solid black with a shadow only in directions the component can scroll; otherwise
    // they are faint and shadowless.
    boolean verticallyScrollable =
      SwingToolkit.canBeScrolledVertically(component);
    boolean horizontallyScrollable =
      SwingToolkit.canBeScrolledHorizontally(component);

    Painter painter = Painter.getPainter();

    // Each arrow sits arrowOffset from the center on its side, major size across and minor size
    // along its direction.
    drawUpArrow(g, x - arrowMajorDiameter / 2.0f,
                y - arrowOffset - arrowMinorDiameter, arrowMajorDiameter,
                arrowMinorDiameter, verticallyScrollable, painter);
    drawDownArrow(g, x - arrowMajorDiameter / 2.0f, y + arrowOffset,
                  arrowMajorDiameter, arrowMinorDiameter,
                  verticallyScrollable, painter);
    drawLeftArrow(g, x - arrowOffset - arrowMinorDiameter,
                  y - arrowMajorDiameter / 2.0f, arrowMinorDiameter,
                  arrowMajorDiameter, horizontallyScrollable, painter);
    drawRightArrow(g, x + arrowOffset, y - arrowMajorDiameter / 2.0f,
                   arrowMinorDiameter, arrowMajorDiameter,
                   horizontallyScrollable, painter);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasHint);
    g.setStroke(stroke);
    g.setColor(color);
  }

  private Color pickArrowColor(boolean flag) {
    return flag ? Color.BLACK : arrowColor;
  }

  /**
   * Draws the up arrow.
   */
  private void drawUpArrow(Graphics2D g, float x, float y, float w, float h,
                           boolean scrollEnabled, Painter painter) {
    // The shadow goes first, one pixel offset, so the arrow itself lands on top.
    if (scrollEnabled) {
      painter.drawArrowUp(g, x + shadowOffsetX, y + shadowOffsetY, w, h, ringColor);
    }

    painter.drawArrowUp(g, x, y, w, h, pickArrowColor(scrollEnabled));
  }

  /**
   * Draws the down arrow.
   */
  private void drawDownArrow(Graphics2D g, float x, float y, float w,
                             float h, boolean scrollEnabled, Painter painter) {
    if (scrollEnabled) {
      painter.drawArrowDown(g, x + shadowOffsetX, y + shadowOffsetY, w, h, ringColor);
    }

    painter.drawArrowDown(g, x, y, w, h, pickArrowColor(scrollEnabled));
  }

  /**
   * Draws the left arrow.
   */
  private void drawLeftArrow(Graphics2D g, float x, float y, float w, float h,
                             boolean scrollEnabled, Painter painter) {
    if (scrollEnabled) {
      painter.drawArrowLeft(g, x + shadowOffsetX, y + shadowOffsetY, w, h, ringColor);
    }

    painter.drawArrowLeft(g, x, y, w, h, pickArrowColor(scrollEnabled));
  }

  /**
   * Draws the right arrow.
   */
  private void drawRightArrow(Graphics2D g, float x, float y, float w, float h,
                              boolean scrollEnabled, Painter painter) {
    if (scrollEnabled) {
      painter.drawArrowRight(g, x + shadowOffsetX, y + shadowOffsetY, w, h, ringColor);
    }

    painter.drawArrowRight(g, x, y, w, h, pickArrowColor(scrollEnabled));
  }

  final class ComponentKeyListener extends KeyAdapter {
    public void keyPressed(KeyEvent event) {
      // Only delivered while the component has keyboard focus.
      if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
        stopScrolling();
      }
    }
  }

  final class ComponentMouseListener extends MouseAdapter {
    public void mouseEntered(MouseEvent event) {
      updateDelta(event);
    }

    public void mouseExited(MouseEvent event) {
      updateDelta(event);
    }

    /**
     * A middle press while idle starts scrolling; any other press, including a second middle
     * press, stops it.
     */
    public void mousePressed(MouseEvent event) {
      if (event.getButton() == MouseEvent.BUTTON2
          && !isScrollingEnabled()) {
        startScrolling(event);
      }
      else {
        stopScrolling();
      }
    }
  }

  final class ComponentMouseMotionListener extends MouseMotionAdapter {
    public void mouseDragged(MouseEvent event) {
      // Both drag and plain move update the delta, so scrolling follows the mouse whether or not a
      // button is held.
      updateDelta(event);
    }

    public void mouseMoved(MouseEvent event) {
      updateDelta(event);
    }
  }

  final class ComponentMouseWheelListener implements MouseWheelListener {
    public void mouseWheelMoved(MouseWheelEvent event) {
      // Turning the wheel cancels auto-scrolling so the two scroll methods do not compete.
      stopScrolling();
    }
  }

  final class TimerListener implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      scrollStep();
    }
  }
}
