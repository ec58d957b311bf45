/*
 * Paints a page ruler for the page box at the caret: the margin span, the content span over it, a
 * border, and unit ticks with numbers counted outward from the content edge, all multiplied by the
 * editor component's zoom. A caret listener re-reads the page box on each caret update, and
 * setPageBox repaints the ruler when the box changes. During paint, paintPage lays out the span,
 * adjustTickLevel picks how dense ticks and labels can be from the unit's on-screen width and the
 * current labelSpacing, and the drawing loop then places numbers, half ticks and subdivision
 * ticks. labelSpacing is recomputed at the end of each paint and feeds the next paint's density
 * choice.
 */
package com.dallator.edf.swing;

import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretEvent;
import com.dallator.edf.caret.CaretListener;
import com.dallator.util.ObjectUtils;
import com.dallator.util.swing.ruler.Ruler;
import com.dallator.util.swing.ruler.RulerExtension;
import com.dallator.xml.core.util.BoxRectangle;
import com.dallator.xml.core.view.css.PageBox;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import javax.swing.UIManager;

public class PageExtension extends RulerExtension {
  private Caret caret;
  /**
   * Both backgrounds start from the same UI default, so the margins look like the content until
   * setMarginBgColor is called.
   */
  private Color bgColor = UIManager.getDefaults().getColor("EditorPane.background");
  private Color marginBgColor = UIManager.getDefaults().getColor("EditorPane.background");
  private Color fontColor = UIManager.getDefaults().getColor("EditorPane.foreground");
  private Color borderColor = UIManager.getDefaults().getColor("EditorPane.foreground");
  private String numberFontName = "sans-serif";
  private int numberFontSize;
  private boolean antialiased = true;
  /**
   * 0 means unset; the first paint derives it from the font size.
   */
  private int labelSpacing = 0;
  private PageBox pageBox;
  private PageCaretListener caretListener;
  /**
   * Length of one ruler unit before zoom, used as the step between numbered ticks.
   */
  private float rulerUnitPixels = defaultUnitPixels;
  private short rulerUnit = 6;
  /**
   * A positive k labels every kth unit with no minor ticks; -1 labels every unit, -2 adds
   * half-unit ticks, and -3 adds subdivision ticks as well.
   */
  private int tickLevel = 1;
  int subdivisions = 4;
	private static final float defaultUnitPixels;
	
	static{
		// Converts one unit of code 6, the default rulerUnit, to code 5 at screen resolution;
		// rulerUnitPixels starts from this value, and static initialization runs it before any
		// instance is built.
		defaultUnitPixels = CSSUnitConversion.convertUnit(1.0F, (short) 6, (short) 5, ObjectUtils.SCREEN_RESOLUTION);
	}

  public PageExtension(Caret caret) {
    setCaret(caret);
  }

  void setCaret(Caret caret) {
    // Moves the listener from the old caret to the new one and reads the page box right away, so
    // the ruler knows its page without waiting for a caret move.
    if (caret != this.caret) {
      if (this.caret != null) {
        this.caret.removeCaretListener(caretListener);
        caretListener = null;
      }

      this.caret = caret;
      updatePageBox();

      if (this.caret != null) {
        caretListener = new PageCaretListener();
        this.caret.addCaretListener(caretListener);
      }
    }
  }

  void updatePageBox() {
    // Keeps the previous page box when the caret has no box view.
    if (caret.getDotBoxView() != null) {
      setPageBox(caret.getDotBoxView().getPageBox());
    }
  }

  public void setBgColor(Color color) {
    // Each colour setter fires a property change only when the value actually differs.
    if (!ObjectUtils.areEqual(bgColor, color)) {
      Color oldColor = bgColor;
      bgColor = color;
      firePropertyChange("bgColor", oldColor, bgColor);
    }
  }

  public Color getBgColor() {
    return bgColor;
  }

  public void setMarginBgColor(Color marginBgColor) {
    if (!ObjectUtils.areEqual(this.marginBgColor, marginBgColor)) {
      Color oldValue = this.marginBgColor;
      this.marginBgColor = marginBgColor;
      firePropertyChange("marginBgColor", oldValue, this.marginBgColor);
    }
  }

  public Color getMarginBgColor() {
    return marginBgColor;
  }

  public void setFontColor(Color color) {
    if (!ObjectUtils.areEqual(fontColor, color)) {
      Color oldColor = fontColor;
      fontColor = color;
      firePropertyChange("fontColor", oldColor, fontColor);
    }
  }

  public Color getFontColor() {
    return fontColor;
  }

  public void setBorderColor(Color color) {
    if (!ObjectUtils.areEqual(color, borderColor)) {
      Color oldColor = borderColor;
      borderColor = color;
      firePropertyChange("borderColor", oldColor, borderColor);
    }
  }

  public Color getBorderColor() {
    return borderColor;
  }

  public void setRulerUnit(short unit) {
    // Does not repaint; the new unit applies at the next paint. Units wider than 64 pixels get ten
    // subdivisions, smaller ones get four.
    rulerUnit = unit;
    rulerUnitPixels = CSSUnitConversion.convertUnit(1.0F, unit, (short) 5, ObjectUtils.SCREEN_RESOLUTION);
    if (rulerUnitPixels > 2 * 32){
			subdivisions = 10;
		}
    else{
			subdivisions = 4;
		}
  }

  public short getRulerUnit() {
    return rulerUnit;
  }

  public float getRulerUnitPixels() {
    return rulerUnitPixels;
  }

  public void setNumberFontName(String fontName) {
    // No property change is fired; drawNumber reads the name each time it draws.
    if (!ObjectUtils.areEqual(numberFontName, fontName)) {
      numberFontName = fontName;
    }
  }

  public String getNumberFontName() {
    return numberFontName;
  }

  public void paintExtension(Graphics2D g) {
    Ruler ruler = getRuler();
    Insets rulerInsets = ruler.getInsets();

    // The ruler's area inside its insets:
    Rectangle clip = new Rectangle(rulerInsets.left, rulerInsets.top, ruler.getWidth() - rulerInsets.left - rulerInsets.right, ruler.getHeight() - rulerInsets.top - rulerInsets.bottom);

    // If a page box is set, draw all of the indicators:
    if (pageBox != null) {
      BoxRectangle margins = pageBox.getMarginRectangle();
      BoxRectangle content = pageBox.getContentRectangle();

      // Setup text-antialiasing:
      if (antialiased) {
        // Text antialiasing is set on the Graphics2D before drawNumber uses it.
        g.addRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
      } else {
        g.addRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF));
      }

      // Paint ruler:
      paintPage(g, clip, margins, content);
    }
  }

  private void paintPage(Graphics2D g, Rectangle clip, BoxRectangle margins, BoxRectangle content) {
    // Orientation 1 is the vertical ruler; every other value is treated as horizontal.
    boolean horizontalRuler = (getRuler().getOrientation() != 1);

    // Adjust x/y, width and height for vertical/horizontal rulers:
    float x;
    float y;
    float width;
    float height;

    // Along the ruler, the page's margin box is used, scaled by zoom; across it, the full inner
    // thickness of the ruler is used.
    if (horizontalRuler) {
      x = scaleToZoom(margins.x);
      y = clip.y;
      width = scaleToZoom(margins.width);
      height = clip.height;
    } else {
      x = clip.x;
      y = scaleToZoom(margins.y);
      width = clip.width;
      height = scaleToZoom(margins.height);
    }

    Rectangle2D bounds = new Rectangle2D.Float();

    // Paint the page background:
    g.setColor(getMarginBgColor());
    bounds.setRect(x, y, width, height);
    g.fill(bounds);

    // The content background is painted over the margin background, so only the margin strips keep
    // marginBgColor.
    g.setColor(getBgColor());
    if (horizontalRuler) {
      bounds.setRect(scaleToZoom(content.x), y, scaleToZoom(content.width), height);
    } else {
      bounds.setRect(x, scaleToZoom(content.y), width, scaleToZoom(content.height));
    }
    g.fill(bounds);

    g.setColor(borderColor);
    // Width and height shrink by one so the right and bottom border edges land inside the filled
    // area.
    bounds.setRect(x, y, width - 1f, height - 1f);
    g.draw(bounds);

    float center;
    float rulerEnd;
    float origin;
    float marginStart;
    float rulerStart;

    // Set up the number font size relative to the ruler's thickness; units count from the content edge:
    if (horizontalRuler) {
      center = y + height / 2;
      rulerEnd = scaleToZoom(margins.x + margins.width);
      // origin stays unscaled because it is added to unscaled unit offsets before scaleToZoom is
      // applied below.
      origin = content.x;
      marginStart = margins.x;
      rulerStart = scaleToZoom(margins.x);
      // A ruler 18 pixels thick gets a number font of size 12.
      numberFontSize = Math.round((float)clip.getHeight() / 1.5f);
    } else {
      center = x + width / 2;
      rulerEnd = scaleToZoom(margins.y + margins.height);
      origin = content.y;
      marginStart = margins.y;
      rulerStart = scaleToZoom(margins.y);
      numberFontSize = Math.round((float)clip.getWidth() / 1.5f);
    }

    // Set ruler color
    g.setColor(fontColor);

    // Setup the label spacing (only on the first run)
    if (labelSpacing == 0) {
      // The first estimate is four thirds of the font size, so 16 for size 12.
      labelSpacing = (int)((float)numberFontSize * 1.3333334F);
    }

    // Adjust tick level according to available space
    adjustTickLevel(subdivisions, origin);

    // Draw ticks and numbers along the page
    int i = (int)((marginStart - origin) / rulerUnitPixels);
    // i counts units from the content edge and is negative in the leading margin; the cast
    // truncates toward zero, so with the margin at 0, the content at 96 and 37.8 per unit, i
    // starts at -2 and the first tick falls at 20.4 before zoom.
    float position = scaleToZoom(i * rulerUnitPixels + origin);

    while (position < rulerEnd) {
      // determine if we need to output the number & skip it when we are very close to either end
      if (((i % getTickLevel() == 0) || (getTickLevel() < 0)) && position + (labelSpacing / 2) < rulerEnd && position - (labelSpacing / 2) > rulerStart && i != 0) {
        drawNumber(g, position, center, formatTickNumber(i));
      }

      // Half-unit ticks go on the side away from the content edge: after the unit for i > 0,
      // before it for i < 0, and on both sides at i = 0.
      if (getTickLevel() < -1) {
        float nextPosition;
        if (i > 0) {
          nextPosition = position + scaleToZoom(rulerUnitPixels / 2f);
        } else {
          nextPosition = position - scaleToZoom(rulerUnitPixels / 2f);
          if (i == 0) {
            drawTick(g, position + scaleToZoom(rulerUnitPixels / 2f), center, 10);
          }
        }

        if (nextPosition < rulerEnd && nextPosition > rulerStart) {
          drawTick(g, nextPosition, center, 10);
        }
      }

      if (getTickLevel() < -2) {
        // Subdivision ticks skip m = subdivisions / 2 (2 of 4, 5 of 10), where the half-unit tick
        // already sits; positions move steadily away from the edge, so once one falls outside the
        // ruler the loop stops.
        for (int m = 1; m < subdivisions; m++) {
          float previousPosition;
          if (i < 0) {
            previousPosition = position - scaleToZoom(m * rulerUnitPixels / subdivisions);
          } else {
            previousPosition = position + scaleToZoom(m * rulerUnitPixels / subdivisions);
          }

          // At the content edge, subdivisions are also mirrored into the margin, because the i =
          // -1 pass ticks away from the edge and leaves the span between -1 and 0 empty.
          if (i == 0) {
            float nextPosition = position - scaleToZoom(m * rulerUnitPixels / subdivisions);
            if (nextPosition < rulerEnd && nextPosition > rulerStart) {
              if (m != subdivisions / 2) {
                drawTick(g, nextPosition, center, 4);
              }
            }
          }

          if (previousPosition < rulerEnd && previousPosition > rulerStart) {
            if (m != subdivisions / 2) {
              drawTick(g, previousPosition, center, 4);
            }
          } else {
            break;
          }
        }
      }

      i++;
      position = scaleToZoom(i * rulerUnitPixels + origin);
    }

    // Spacing for the next paint comes from the digit count of the last index: i = 22 gives
    // ceil(log10 22) = 2, times half of size 12, so 12.
    labelSpacing = (int)Math.ceil(Math.log(i) / Math.log(10)) * (int)((float)numberFontSize / 2f);
  }

  private float measureTick(float position, boolean bold) {
    // The bold measure uses the current positive level as the step; otherwise it uses one unit.
    int tickFactor = getTickLevel() > 0 && bold ? getTickLevel() : 1;

    // The difference of two zoomed positions works out to zoom times (2 × factor − 1) units: one
    // unit for factor 1, three units for level 2.
    return scaleToZoom(2 * tickFactor * rulerUnitPixels + position) - scaleToZoom(rulerUnitPixels + position);
  }

  private void drawTick(Graphics2D g, float x, float y, int size) {
    // x is the position along the ruler and y its centre line; the tick of size pixels is centred
    // across the ruler and is horizontal on the vertical ruler.
    int offset = size / 2;
    Line2D.Float line = new Line2D.Float();

    if (getRuler().getOrientation() == 1) {
      line.setLine(y - offset, x, y + offset, x);
    } else {
      line.setLine(x, y - offset, x, y + offset);
    }
    g.draw(line);
  }

  private void drawNumber(Graphics2D g, float x, float y, String label) {
    Font font = new Font(numberFontName, Font.PLAIN, numberFontSize);
    g.setFont(font);
    FontMetrics metrics = g.getFontMetrics();

    // Half the width centres the label on its tick; the baseline sits a quarter of the line height
    // below the centre.
    float widthOffset = (float)metrics.stringWidth(label) / 2;
    float heightOffset = (float)metrics.getHeight() / 4.0f;

    if (getRuler().getOrientation() == 1) {
      AffineTransform transform = new AffineTransform();
      // The rotated font reads bottom to top, so starting half the width below the tick centres
      // the label on it.
      transform.rotate(-Math.PI / 2);
      g.setFont(font.deriveFont(transform));
      g.drawString(label, y + heightOffset, x + widthOffset);
    } else {
      g.drawString(label, x - widthOffset, y + heightOffset);
    }
  }

  private String formatTickNumber(int number) {
    // Absolute value, so margin numbers count up away from the content edge just as content
    // numbers do.
    return (Integer.toString(Math.abs(number)));
  }

  private float scaleToZoom(float value) {
    // Every on-screen position passes through here and reads the zoom from the caret's component
    // at call time.
    return (value * caret.getComponent().getZoom());
  }

  private void setPageBox(PageBox pageBox) {
    // Repaints only on change, so caret moves within one page cause no repaint.
    if (!ObjectUtils.areEqual(pageBox, this.pageBox)) {
      this.pageBox = pageBox;
      getRuler().repaint();
    }
  }

  private int getTickLevel() {
    return (tickLevel);
  }

  private void setTickLevel(int level) {
    if (level != tickLevel) {
      tickLevel = level;
    }
  }

  private void adjustTickLevel(int pageSubdivs, float origin) {
    // Picks the densest level that fits. Below 1.5 label spacings per unit, labels are thinned to
    // every kth unit, with k raised until its bold measure fits; below 2, every unit is labelled;
    // below 2 + subdivisions / 4 (3 for 4 subdivisions, 4 for 10), half ticks are added; otherwise
    // subdivisions are added too. Spacing 16 with 37.8 pixels per unit gives -2.
    float unitWidth = measureTick(origin, false);
    if (unitWidth < 1.5 * labelSpacing) {
      setTickLevel(1);
      while (measureTick(origin, true) < 1.5 * labelSpacing) {
        setTickLevel(getTickLevel() + 1);
      }
    } else if (unitWidth < 2 * labelSpacing) {
      setTickLevel(-1);
    } else if (unitWidth < (2 + pageSubdivs / 4) * labelSpacing) {
      setTickLevel(-2);
    } else {
      setTickLevel(-3);
    }
  }

  /**
   * Handles the events coming from the <code>Caret</code> of this <code>PageExtension</code>.
   *
   * @see Caret
   */
  final class PageCaretListener implements CaretListener {

    /**
     * Updates the page box for the current caret position.
     *
     * @param e The <code>CaretEvent</code>.
     */
    @Override
    public void caretUpdate(CaretEvent e) {
      updatePageBox();
    }
  }
}
