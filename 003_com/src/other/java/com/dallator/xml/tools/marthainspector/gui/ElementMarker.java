package com.dallator.xml.tools.marthainspector.gui;

import com.dallator.util.beans.BeanObject;
import com.dallator.util.ObjectUtils;
import com.dallator.xml.core.util.FloatRectangle;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.CaretLocation;
import com.dallator.xml.core.view.css.FragmentBox;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.ListIterator;

import javax.swing.Timer;

/**
 * Box view marker that uses a swing timer to make the element box view blink.
 */
public class ElementMarker 
  extends BeanObject {

  /***************************************************************************
   * Fields
   **************************************************************************/

  /** Component instance to be painted when the blinking changes. */
  private Component component;
  /** Box view being marked. */
  private BoxView box;
  /** Marker on/off state. */
  private boolean enabled;
  /** Content enable flag. */
  private boolean contentEnabled = true;
  /** Content color. */
  private Color contentColor = Color.RED;
  /** Padding enable flag. */
  private boolean paddingEnabled = true;
  /** Padding color. */
  private Color paddingColor = Color.YELLOW;
  /** Border enable flag. */
  private boolean borderEnabled = true;
  /** Border color. */
  private Color borderColor = Color.BLACK;
  /** Margin enable flag. */
  private boolean marginEnabled = true;
  /** Margin color. */
  private Color marginColor = Color.GREEN;
  /** Blinking on/off state. */
  private boolean blinkEnabled = true;
  /** List of content rectangles. */
  private ArrayList<FloatRectangle> contentRects = new ArrayList<FloatRectangle>();
  /** List of padding rectangles. */
  private ArrayList<FloatRectangle> paddingRects = new ArrayList<FloatRectangle>();
  /** List of border rectangles. */
  private ArrayList<FloatRectangle> borderRects = new ArrayList<FloatRectangle>();
  /** List of margin rectangles. */
  private ArrayList<FloatRectangle> marginRects = new ArrayList<FloatRectangle>();
  /** Surrounding rectangle. */
  private FloatRectangle surroundingRectangle = new FloatRectangle();
  /** Blink timer. */
  private Timer blinkTimer;
  /** Blink counter. */
  private int blinkCount;
  /** Blink limit. */
  private int blinkLimit;
  /** On/off blink state. */
  private boolean blinkOn;

  /***************************************************************************
   * Constructor
   **************************************************************************/

  /**
   * Constructor that initializes the Swing timer.
   */
  public ElementMarker() {
    // timer
    blinkTimer = new Timer(220, new BlinkListener());
    // The limit matches the default blink state: 4 when blinking is on, and 1 when off, where the
    // timer stops on the first tick after a visible phase. setBlinkEnabled resets the count and
    // limit the same way.
    blinkCount = 0;
    blinkLimit = blinkEnabled ? 4 : 1;
    blinkOn = true;
  }

  /***************************************************************************
   * Methods
   **************************************************************************/

  /**
   * Marker enabled state.
   * @param newEnabled New enabled state.
   */
  public void setEnabled(boolean newEnabled) {
    if (newEnabled != enabled) {
      enabled = newEnabled;
      update();
      repaintComponent();
      firePropertyChange("enabled", !enabled, enabled);
    }
  }

  /**
   * Marker enabled state.
   * @return Enabled state.
   */
  public boolean getEnabled() {
    return enabled;
  }

  /**
   * Content enabled state.
   * @param newEnabled New enabled state.
   */
  public void setContentEnabled(boolean newEnabled) {
    if (newEnabled != contentEnabled) {
      contentEnabled = newEnabled;
      repaintComponent();
      firePropertyChange("contentEnabled", !contentEnabled, contentEnabled);
    }
  }

  /**
   * Content enabled state.
   * @return Enabled state.
   */
  public boolean getContentEnabled() {
    return contentEnabled;
  }

  /**
   * Content color.
   * @param newColor Content color.
   */
  public void setContentColor(Color newColor) {
    if (ObjectUtils.isEqual(newColor, contentColor) == false) {
      Color oldColor = contentColor;
      contentColor = newColor;
      repaintComponent();
      firePropertyChange("contentColor", oldColor, contentColor);
    }
  }

  /**
   * Content color.
   * @return Content color.
   */
  public Color getContentColor() {
    return contentColor;
  }

  /**
   * Padding enabled state.
   * @param newEnabled New enabled state.
   */
  public void setPaddingEnabled(boolean newEnabled) {
    if (newEnabled != paddingEnabled) {
      paddingEnabled = newEnabled;
      repaintComponent();
      firePropertyChange("paddingEnabled", !paddingEnabled, paddingEnabled);
    }
  }

  /**
   * Padding enabled state.
   * @return Enabled state.
   */
  public boolean getPaddingEnabled() {
    return paddingEnabled;
  }

  /**
   * Padding color.
   * @param newColor Padding color.
   */
  public void setPaddingColor(Color newColor) {
    if (ObjectUtils.isEqual(newColor, paddingColor) == false) {
      Color oldColor = paddingColor;
      paddingColor = newColor;
      repaintComponent();
      firePropertyChange("paddingColor", oldColor, paddingColor);
    }
  }

  /**
   * Padding color.
   * @return Padding color.
   */
  public Color getPaddingColor() {
    return paddingColor;
  }

  /**
   * Border enabled state.
   * @param newEnabled New enabled state.
   */
  public void setBorderEnabled(boolean newEnabled) {
    if (newEnabled != borderEnabled) {
      borderEnabled = newEnabled;
      repaintComponent();
      firePropertyChange("borderEnabled", !borderEnabled, borderEnabled);
    }
  }

  /**
   * Border enabled state.
   * @return Enabled state.
   */
  public boolean getBorderEnabled() {
    return borderEnabled;
  }

  /**
   * Border color.
   * @param newColor Border color.
   */
  public void setBorderColor(Color newColor) {
    if (ObjectUtils.isEqual(newColor, borderColor) == false) {
      Color oldColor = borderColor;
      borderColor = newColor;
      repaintComponent();
      firePropertyChange("borderColor", oldColor, borderColor);
    }
  }

  /**
   * Border color.
   * @return Border color.
   */
  public Color getBorderColor() {
    return borderColor;
  }

  /**
   * Margin enabled state.
   * @param newEnabled New enabled state.
   */
  public void setMarginEnabled(boolean newEnabled) {
    if (newEnabled != marginEnabled) {
      marginEnabled = newEnabled;
      repaintComponent();
      firePropertyChange("marginEnabled", !marginEnabled, marginEnabled);
    }
  }

  /**
   * Margin enabled state.
   * @return Enabled state.
   */
  public boolean getMarginEnabled() {
    return marginEnabled;
  }

  /**
   * Margin color.
   * @param newColor Margin color.
   */
  public void setMarginColor(Color newColor) {
    if (ObjectUtils.isEqual(newColor, marginColor) == false) {
      Color oldColor = marginColor;
      marginColor = newColor;
      repaintComponent();
      firePropertyChange("marginColor", oldColor, marginColor);
    }
  }

  /**
   * Margin color.
   * @return Margin color.
   */
  public Color getMarginColor() {
    return marginColor;
  }

  /**
   * Blinking state.
   * @param newEnabled Blinking enabled state.
   */
  public void setBlinkEnabled(boolean newEnabled) {
    if (newEnabled != blinkEnabled) {
      blinkEnabled = newEnabled;
      // configure blink count and limit
      blinkCount = 0;
      if (blinkEnabled) {
        // With a limit of 4, the marker ends visible after four visible phases. At the default
        // delay of 220 ms, the full cycle takes roughly 1.5 seconds.
        blinkLimit = 4;
      } else {
        blinkLimit = 1;
      }
      // fire changed state
      firePropertyChange("blinkEnabled", !blinkEnabled, blinkEnabled);
    }
  }

  /**
   * Blinking state.
   * @return Blinking enabled state. 
   */
  public boolean getBlinkEnabled() {
    return blinkEnabled;
  }

  /**
   * Set the box to be marked and restart blinking.
   * If no component is defined, don't do anything. Also when no new box view
   * was passed, don't set it.
   * @param newBox Box view.
   */
  public void setBoxView(BoxView newBox) {
    // abort without a component or when the passed box wasn't a box view
    if ((component != null) && (newBox instanceof BoxView)) {
      // The instanceof test also rejects null, so setBoxView(null) never clears the box; clear()
      // does that.
      box = newBox;
      blinkCount = 0;
      // Restarting the timer and resetting the count starts a new blink sequence for each newly
      // selected box.
      blinkTimer.restart();
      update();
      component.repaint();
    }
  }

  /** Clear the rectangle list and stop the timer. */
  public void clear() {
    // clear all data
    box = null;
    blinkTimer.stop();
    // blinkOn is reset to true so the next marked box is shown at once instead of starting in the
    // hidden phase.
    blinkOn = true;
    // clear box data
    contentRects.clear();
    paddingRects.clear();
    borderRects.clear();
    marginRects.clear();
    blinkCount = 0;
    if (component != null) {
      component.repaint();
    }
  }

  /**
   * Update the internal bounds arrays used for drawing the element box
   * rectangles.
   */
  public void update() {
    // When the marker is disabled, the rectangle lists keep their old contents, and draw() skips
    // them because it checks enabled too.
    if (enabled) {
      // clear all rectangles
      contentRects.clear();
      paddingRects.clear();
      borderRects.clear();
      marginRects.clear();
      // create box rectangles
      if (box != null) {
        // add all inline fragment box rects
        if (box.isInline() && ((CaretLocation)box).hasFragments()) {
          FragmentBox frag = ((CaretLocation)box).getFirstFragment();
          while (frag != null) {
            contentRects.add(normalizeRect(frag.getContentRectangle()));
            paddingRects.add(normalizeRect(frag.getPaddingRectangle()));
            borderRects.add(normalizeRect(frag.getBorderRectangle()));
            marginRects.add(normalizeRect(frag.getMarginRectangle()));
            frag = frag.getNextFragment();
          }
        // add non-inline box rects
        } else {
          contentRects.add(normalizeRect(box.getContentRectangle()));
          paddingRects.add(normalizeRect(box.getPaddingRectangle()));
          borderRects.add(normalizeRect(box.getBorderRectangle()));
          marginRects.add(normalizeRect(box.getMarginRectangle()));
        }
      }
      // determine surrounding rectangle
      ListIterator it = contentRects.listIterator();
      // The surrounding rectangle resets to zero size. If the first content rectangle is null, it
      // stays empty even when other rectangles exist.
      surroundingRectangle.setRect(0.0F, 0.0F, 0.0F, 0.0F);
      if (it.hasNext()) {
        FloatRectangle rect = (FloatRectangle)it.next();
        if (rect != null) {
          surroundingRectangle.setRect(rect);
          // add other content rectangles if available
          while (it.hasNext()) {
            rect = (FloatRectangle)it.next();
            if (rect != null) {
              surroundingRectangle.add(rect);
            }
          }
          // add all padding areas
          it = paddingRects.listIterator();
          while (it.hasNext()) {
            rect = (FloatRectangle)it.next();
            if (rect != null) {
              surroundingRectangle.add(rect);
            }
          }
          // add all border areas
          it = borderRects.listIterator();
          while (it.hasNext()) {
            rect = (FloatRectangle)it.next();
            if (rect != null) {
              surroundingRectangle.add(rect);
            }
          }
          // add all margin areas
          it = marginRects.listIterator();
          while (it.hasNext()) {
            rect = (FloatRectangle)it.next();
            if (rect != null) {
              surroundingRectangle.add(rect);
            }
          }
        }
      }
    }
  }

  /**
   * Normalize a rectangle: negative dimensions are flipped, and positive
   * dimensions are made at least 2 units.
   * @param rect Rectangle to be normalized.
   * @return Normalized rectangle.
   */
  private FloatRectangle normalizeRect(FloatRectangle rect) {
    if (rect != null) {
      if (rect.width < 0) {
        // Flipping moves the origin to the far edge and one unit further. For example, x=10 with
        // width -4 becomes x=5 with width 4.
        rect.x += rect.width-1;
        rect.width = -rect.width;
      } else if (rect.width < 2) {
        // Widths and heights of 0 or 1 become 2, so collapsed boxes stay visible as a thin frame.
        rect.width = 2;
      }
      if (rect.height < 0) {
        rect.y += rect.height-1;
        rect.height = -rect.height;
      } else if (rect.height < 2) {
        rect.height = 2;
      }
    }
    return rect;
  }

  /** Draw the rectangles in the array list. */
  public void draw(Graphics2D g) {
    if (enabled && blinkOn) {
      if (contentEnabled) {
        drawRects(g, contentColor, contentRects);
      }
      if (paddingEnabled) {
        drawRects(g, paddingColor, paddingRects);
      }
      if (borderEnabled) {
        drawRects(g, borderColor, borderRects);
      }
      if (marginEnabled) {
        drawRects(g, marginColor, marginRects);
      }
    }
  }

  /** Draw the rectangles using a color. */
  private void drawRects(Graphics2D g, Color borderColor, ArrayList<FloatRectangle> rectList) {
    if ((g != null) && (rectList != null)) {
      // set drawing color
      g.setColor(borderColor);
      // draw rects
      ListIterator it = rectList.listIterator();
      while (it.hasNext()) {
        FloatRectangle rect = (FloatRectangle)it.next();
        // Rectangles outside the clip region are skipped. This assumes the graphics context has a
        // clip; a null clip bounds value is passed straight to intersects.
        if ((rect != null) && rect.intersects(g.getClipBounds())) {
          ViewRoot root = box.getViewRoot();
          if (root != null) {
            // The border thickness is one core pixel converted to device units and rounded up, so
            // it is at least one device pixel when the scale is positive.
            int border = (int)Math.ceil(root.getCorePixel(1));
            // draw the border twice, the second time inset by one border width
            fillBorder(g, rect.x, rect.y, rect.width, rect.height);
            // The second frame is inset by one border width, so the outline is two border widths
            // thick without filling the interior.
            fillBorder(g, rect.x + border, rect.y + border,
              rect.width - 2 * border, rect.height - 2 * border);
          }
        }
      }
    }
  }

  /** Helper function to draw border rectangle sides. */
  private void fillBorder(Graphics2D g, float x, float y, float width, float height) {
    if (g != null) {
      // Each of the four sides is a filled rectangle of the border thickness. The top and bottom
      // strips overlap the left and right strips at the corners.
      int border = (int)Math.ceil(box.getViewRoot().getCorePixel(1));
      Rectangle2D.Float shape = new Rectangle2D.Float();
      // top
      shape.setRect(x, y, width, border);
      g.fill(shape);
      // bottom
      shape.setRect(x, y + height - border, width, border);
      g.fill(shape);
      // left
      shape.setRect(x, y, border, height);
      g.fill(shape);
      // right
      shape.setRect(x + width - border, y, border, height);
      g.fill(shape);
    }
  }

  /** Box view. */
  public BoxView getBox() {
    return box;
  }

  /**
   * Set component that is painted on blink.
   * @param newComponent Component
   */
  public void setComponent(Component newComponent) {
    component = newComponent;
  }

  /**
   * Set blink timer speed.
   * @param speedMills Speed in milliseconds.
   */
  public void setBlinkSpeed(int speedMills) {
    blinkTimer.setDelay(speedMills);
  }

  /** Surrounding rectangle. */
  public FloatRectangle getSurroundingRectangle() {
    return surroundingRectangle;
  }

  /** Repaint component. */
  private void repaintComponent() {
    if (component != null) {
      component.repaint();
    }
  }

  /***************************************************************************
   * Inner classes
   **************************************************************************/

  /** Blink listener. */
  final class BlinkListener
    implements ActionListener {

    /** Toggle the blink state until the limit is reached, and repaint. */
    public void actionPerformed(ActionEvent event) {
        // The count rises only on ticks that end a visible phase, so it counts completed visible
        // phases. When the limit is reached, the timer stops with blinkOn still true, leaving the
        // marker shown.
        if (blinkOn) {
          blinkCount++;
        }
        if (blinkCount >= blinkLimit) {
          blinkTimer.stop();
        } else {
          blinkOn = !blinkOn;
        }
        // No null check is made here. The timer only starts through setBoxView, which requires a
        // component, but setComponent(null) afterwards would break this tick.
        component.repaint();
    } 
  } 

} /* ENDCLASS */
