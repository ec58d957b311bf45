/*
 * Draws a page-shaped ruler for the page box at the caret: margin area, content area, border, and
 * numbered unit marks counted from the start of the content box. Each caret update re-reads the
 * page box, and setPageBox repaints the ruler only when that box changes. paintExtension computes
 * the ruler's inner bounds and hands off to paintPage, which scales page coordinates by the caret
 * component's zoom through toZoomedPixels. Tick density comes from chooseTickStep, which compares
 * the on-screen unit span with labelSpacing. labelSpacing is recomputed at the end of every paint
 * and carried into the next one. tickStep is positive for "label every n units"; -1, -2 and -3
 * mean every unit is labelled, with no extra ticks, half ticks, or half and subdivision ticks.
 */
package com.dallator.edf.swing;

import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretEvent;
import com.dallator.edf.caret.CaretListener;
import com.dallator.util.SystemToolkit;
import com.dallator.util.swing.ruler.Ruler;
import com.dallator.util.swing.ruler.RulerExtension;
import com.dallator.xml.core.view.css.PageBox;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

import javax.swing.UIManager;

public class PageExtension extends RulerExtension {

	// one unit of type 6 converted to unit type 5 (pixels) at screen resolution
	private static final float DEFAULT_RULER_UNIT_PIXELS = CSSUnitConversion.convertUnit(1, (short) 6, (short) 5, SystemToolkit.SCREEN_RESOLUTION);
  /**
   * Supplies both the page box (through its dot box view) and the zoom used by toZoomedPixels, so
   * painting needs a caret.
   */
  private Caret caret;

  /**
   * The margin starts with the same colour as the page, so margins are only visible once
   * marginBgColor is changed.
   */
  private Color bgColor = UIManager.getDefaults().getColor("EditorPane.background");
  private Color marginBgColor = UIManager.getDefaults().getColor("EditorPane.background");
	private Color fontColor = UIManager.getDefaults().getColor("EditorPane.foreground");
  private Color borderColor = UIManager.getDefaults().getColor("EditorPane.foreground");

	private String numberFontName = "sans-serif";
  private boolean antialiasText = true;

  private float rulerUnitPixels = DEFAULT_RULER_UNIT_PIXELS;
  /**
   * Matches DEFAULT_RULER_UNIT_PIXELS, which is converted from the same unit type 6.
   */
  private short rulerUnit = 6;

	private PageBox pageBox = null;
  private ExtensionCaretListener caretListener;

	private int numberFontSize;
	private int labelSpacing = 0;
	private int tickStep = 1;
	/**
	 * Number of subticks per unit; setRulerUnit picks 4 or 10.
	 */
	int subdivisions = 4;


  public PageExtension(Caret caret) {
    super();
    setCaret(caret);
  }

  /**
   * The order matters: the old listener is detached, the field is set, the page box is refreshed,
   * and only then is the new listener attached. If the caret is null, pageBox keeps its previous
   * value.
   */
  void setCaret(Caret caret) {

    if ( caret != this.caret ) {

      if ( this.caret != null ) {
        this.caret.removeCaretListener(caretListener);
        caretListener = null;
      }

      this.caret = caret;

      updatePageBox();

      if ( this.caret != null ) {
        caretListener = new ExtensionCaretListener();
        this.caret.addCaretListener(caretListener);
      }
    }
  }

  void updatePageBox() {

    // Page box stays unchanged while there is no caret or the caret has no box view.
    if ( caret != null && caret.getDotBoxView() != null ) {
      setPageBox(caret.getDotBoxView().getPageBox());
    }
  }

  /**
   * Sets the bgColor.
   * @param bgColor The bgColor to set
   */
  public void setBgColor(Color bgColor) {

    // A property change is fired only when objectEquals reports a difference.
    if ( !SystemToolkit.objectEquals(this.bgColor, bgColor) ) {

      Color oldBgColor = this.bgColor;
      this.bgColor = bgColor;

      firePropertyChange("bgColor", oldBgColor, this.bgColor);
    }
  }

  /**
   * Returns the bgColor.
   * @return Color
   */
  public Color getBgColor() {
    return bgColor;
  }

  /**
   * Sets the marginBgColor.
   * @param marginBgColor The marginBgColor to set
   */
  public void setMarginBgColor(Color marginBgColor) {

    if ( !SystemToolkit.objectEquals(bgColor, marginBgColor) ) {

      Color oldMarginBgColor = this.marginBgColor;
      this.marginBgColor = marginBgColor;

      firePropertyChange("marginBgColor", oldMarginBgColor, this.marginBgColor);
    }
  }

  /**
   * Returns the marginBgColor.
   * @return Color
   */
  public Color getMarginBgColor() {
    return marginBgColor;
  }

  /**
   * Sets the fontColor.
   * @param fontColor The fontColor to set
   */
  public void setFontColor(Color fontColor) {

    if ( !SystemToolkit.objectEquals(bgColor, fontColor) ) {

      Color oldFontColor = this.fontColor;
      this.fontColor = fontColor;

      firePropertyChange("fontColor", oldFontColor, this.fontColor);
    }
  }

  /**
   * Returns the fontColor.
   * @return Color
   */
  public Color getFontColor() {
    return fontColor;
  }

  /**
   * Sets the borderColor.
   * @param borderColor The borderColor to set
   */
  public void setBorderColor(Color borderColor) {

    // Like setBgColor, this fires "borderColor" only on an actual change.
    if ( !SystemToolkit.objectEquals(borderColor, this.borderColor) ) {

      Color oldBorderColor = this.borderColor;
      this.borderColor = borderColor;

      firePropertyChange("borderColor", oldBorderColor, this.borderColor);
    }
  }

  /**
   * Returns the borderColor.
   * @return Color
   */
  public Color getBorderColor() {
    return borderColor;
  }

  public void setRulerUnit(short unit) {

    this.rulerUnit = unit;
    // Unit type 5 is pixels, as in DEFAULT_RULER_UNIT_PIXELS. Units wider than 64 px get 10
    // subticks, smaller ones 4. This setter fires no event and requests no repaint.
    this.rulerUnitPixels = CSSUnitConversion.convertUnit(1, unit, (short) 5, SystemToolkit.SCREEN_RESOLUTION);

    if ( rulerUnitPixels > 64f ) {
      subdivisions = 10;
    }
    else {
      subdivisions = 4;
    }
  }

  public short getRulerUnit() {
    return rulerUnit;
  }

  public float getRulerUnitPixels() {
    return rulerUnitPixels;
  }

  /**
   * Sets the numberFontName.
   * @param numberFontName The numberFontName to set
   */
  public void setNumberFontName(String numberFontName) {

    // No event is fired; drawLabel builds its Font from this name on every label, so the change
    // shows on the next paint.
    if ( !SystemToolkit.objectEquals(this.numberFontName, numberFontName) ) {
      this.numberFontName = numberFontName;
    }
  }

  /**
   * Returns the numberFontName.
   * @return String
   */
  public String getNumberFontName() {
    return numberFontName;
  }

  public void paintExtension(Graphics2D g) {

    Ruler ruler = getRuler();
    Insets rulerInsets = ruler.getInsets();
    // The ruler's drawable area inside its insets; it supplies the ruler-thickness side of the
    // page rectangle.
    Rectangle rulerBounds = new Rectangle(
        rulerInsets.left,
        rulerInsets.top,
        ruler.getWidth() - rulerInsets.left - rulerInsets.right,
        ruler.getHeight() - rulerInsets.top - rulerInsets.bottom
    );

    // Nothing is painted until a page box has been found through the caret.
    if ( pageBox != null ) {
      // get page margin rectangle
      Rectangle pageMarginBounds = pageBox.getMarginBox().toRectangle();
      // get content rectangle
      Rectangle pageContentBounds = pageBox.getContentBox().toRectangle();

      if ( antialiasText ) {
        // The hint is added to the passed Graphics2D, so it stays in effect for everything drawn
        // with it afterwards.
        g.addRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
      }
      else {
        g.addRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF));
      }

      paintPage(g, rulerBounds, pageMarginBounds, pageContentBounds);
    }
  }

  private void paintPage(Graphics2D g, Rectangle rulerBounds, Rectangle pageMarginBounds, Rectangle pageContentBounds) {

    int pageX, pageY, pageWidth, pageHeight;

    // we determine if we are dealing with a horizontal or vertical ruler, necessary to translate the coordinates
    boolean vertical = getRuler().getOrientation() == 1;

    // set the page bounds depending on ruler orientation
    if ( vertical ) {
      // On a vertical ruler the page spans the full ruler width and runs along the zoomed margin
      // box vertically; a horizontal ruler swaps the roles.
      pageX = rulerBounds.x;
      pageY = toZoomedPixels(pageMarginBounds.y);
      pageWidth = rulerBounds.width;
      pageHeight = toZoomedPixels(pageMarginBounds.height);
    }
    else {
      pageX = toZoomedPixels(pageMarginBounds.x);
      pageY = rulerBounds.y;
      pageWidth = toZoomedPixels(pageMarginBounds.width);
      pageHeight = rulerBounds.height;
    }

    // draw margins
    g.setColor(getMarginBgColor());
    // The margin box is filled first and the content box is painted over it, so the margin colour
    // remains only outside the content.
    g.fillRect(pageX, pageY, pageWidth, pageHeight);

    // draw the page
    g.setColor(getBgColor());

    if ( vertical ) {
      g.fillRect(pageX, toZoomedPixels(pageContentBounds.y), pageWidth, toZoomedPixels(pageContentBounds.height));
    }
    else {
      g.fillRect(toZoomedPixels(pageContentBounds.x), pageY, toZoomedPixels(pageContentBounds.width), pageHeight);
    }

    // draw page border
    g.setColor(borderColor);
    // Width and height are reduced by 1 so the outline stays inside the filled area.
    g.drawRect(pageX, pageY, pageWidth - 1, pageHeight - 1);

    // paint the indices
    // first we have to set some variable synonyms depending on orientation
    int tickLength;
    int absoluteStart;       // origin of the measurement, start of the content area
    int relativeStart;       // start of the page margin area
    int endLimit;            // measurement end limit, right or bottom margin
    int startLimit;          // measurement start limit, left or top margin

    if ( vertical ) {
      // This is the ruler's centre line across its thickness rather than a length; drawTick and
      // drawLabel centre on it. For example, pageY 0 and height 20 give 10.
      tickLength = pageX + pageWidth / 2;
      endLimit = toZoomedPixels(pageMarginBounds.height + pageMarginBounds.y);
      absoluteStart = pageContentBounds.y;
      relativeStart = pageMarginBounds.y;
      startLimit = toZoomedPixels(pageMarginBounds.y);
      // The font size is two thirds of the ruler thickness, for example 24 px gives 16.
      numberFontSize = Math.round((float) rulerBounds.getWidth() / 1.5f);
    }
    else {
      tickLength = pageY + pageHeight / 2;
      endLimit = toZoomedPixels(pageMarginBounds.width + pageMarginBounds.x);
      absoluteStart = pageContentBounds.x;
      relativeStart = pageMarginBounds.x;
      startLimit = toZoomedPixels(pageMarginBounds.x);
      numberFontSize = Math.round((float) rulerBounds.getHeight() / 1.5f);
    }

    g.setColor(fontColor);

    // create a label spacing estimation
    if ( labelSpacing == 0 ) {
      // Only the first paint uses this estimate, or a paint after labelSpacing came out 0: a 16 px
      // font gives 21.
      labelSpacing = (int) ((12f / 9f) * numberFontSize);
    }

    // choose the tick step so that the ruler is not too crowded
    chooseTickStep(subdivisions, absoluteStart);

    // index of the first unit mark at the start of the page margin
    int iVal = (int) ((relativeStart - absoluteStart) / rulerUnitPixels);
    // Position of that unit mark before zoom, rounded, then zoomed. With the numbers above this is
    // round(−75.6 + 96) = 20.
    int zoomedAbsoluteStart = toZoomedPixels(Math.round((float) iVal * rulerUnitPixels + (float) absoluteStart));

    // Each pass handles one unit mark and advances until the mark passes the zoomed end of the
    // margin box.
    while ( zoomedAbsoluteStart < endLimit ) {

      // A label is drawn on every unit when the step is negative, or on multiples of a positive
      // step. Half the label spacing must fit inside both limits, and the content origin (index 0)
      // is never labelled.
      if ( (iVal % getTickStep() == 0 || getTickStep() < 0) && (zoomedAbsoluteStart + (labelSpacing / 2)) < endLimit && (zoomedAbsoluteStart - (labelSpacing / 2)) > startLimit && iVal != 0 ) {
        drawLabel(g, zoomedAbsoluteStart, tickLength, formatTickLabel(iVal));
      }

      // Steps -2 and -3 add a 10 px half-unit tick on the side away from the origin: after the
      // mark for positive indices, before it for negative ones. At the origin, ticks go on both
      // sides.
      if ( getTickStep() < -1 ) {
        int midTickPoint = 0;

        if ( iVal > 0 ) {
          midTickPoint = zoomedAbsoluteStart + toZoomedPixels(Math.round(rulerUnitPixels / 2f));
        }
        else {
          midTickPoint = zoomedAbsoluteStart - toZoomedPixels(Math.round(rulerUnitPixels / 2f));

          if ( iVal == 0 ) {
            drawTick(g, zoomedAbsoluteStart + toZoomedPixels(Math.round(rulerUnitPixels / 2f)), tickLength, 10);
          }
        }

        if ( midTickPoint < endLimit && midTickPoint > startLimit ) {
          drawTick(g, midTickPoint, tickLength, 10);
        }
      }

      // Step -3 adds 4 px subticks at i/subdivisions of a unit. The half position is skipped
      // because it already has the longer tick, and the loop stops at the first subtick outside
      // the limits.
      if ( getTickStep() < -2 ) {
        for (int i = 1; i < subdivisions; i++) {
          int subTickPoint = 0;

          if ( iVal < 0 ) {
            subTickPoint = zoomedAbsoluteStart - toZoomedPixels(Math.round(((float) i * rulerUnitPixels / (float) subdivisions)));
          }
          else {
            subTickPoint = zoomedAbsoluteStart + toZoomedPixels(Math.round(((float) i * rulerUnitPixels / (float) subdivisions)));
          }

          if ( iVal == 0 ) {
            // At the origin the subticks are mirrored onto the margin side, so both halves around
            // index 0 get them.
            int mirroredTickPoint = zoomedAbsoluteStart - toZoomedPixels(Math.round(((float) i * rulerUnitPixels / (float) subdivisions)));

            if ( mirroredTickPoint < endLimit && mirroredTickPoint > startLimit && i != (subdivisions / 2) ) {
              drawTick(g, mirroredTickPoint, tickLength, 4);
            }
          }

          if ( subTickPoint < endLimit && subTickPoint > startLimit ) {
            if ( i != (subdivisions / 2) ) {
              drawTick(g, subTickPoint, tickLength, 4);
            }
          }
          else {
            break;
          }
        }
      }

      iVal++;
      zoomedAbsoluteStart = toZoomedPixels(Math.round(iVal * rulerUnitPixels + absoluteStart));
    }

    // The next paint's spacing is the digit count of the last index times half the font size. For
    // example, index 21 and font 16 give ceil(1.32) × 8 = 16.
    labelSpacing = (int) Math.ceil(Math.log(iVal) / Math.log(10)) * (int) (numberFontSize / 2f);
  }

  private int measureTickSpan(int start, boolean scaled) {
    int tickStep;

    if ( getTickStep() > 0 && scaled ) {
      tickStep = getTickStep();
    }
    else {
      tickStep = 1;
    }

    // Zoomed distance from one unit past start to 2·step units past start, which is 2·step − 1
    // units. With start 96, 37.8 px units and zoom 1, step 1 gives 172 − 134 = 38.
    return toZoomedPixels(Math.round((float) start + 2f * (float) tickStep * rulerUnitPixels)) - toZoomedPixels(Math.round((float) start + rulerUnitPixels));
  }

  private void drawTick(Graphics2D g, int start, int middle, int length) {
    // The tick is centred on the ruler's middle line, for example length 10 runs from middle − 5
    // to middle + 5, across the ruler at position start.
    int tickStart = length / 2;

    if ( getRuler().getOrientation() == 1 ) {
      g.drawLine(middle - tickStart, start, middle + tickStart, start);
    }
    else {
      g.drawLine(start, middle - tickStart, start, middle + tickStart);
    }
  }

  private void drawLabel(Graphics2D g, int start, int middle, String text) {
    boolean vertical = getRuler().getOrientation() == 1;

    Font numberFont = new Font(numberFontName, Font.PLAIN, numberFontSize);
    g.setFont(numberFont);

    FontMetrics fontMetrics = g.getFontMetrics();

    // Half the text width centres the label on the unit position; a quarter of the font height
    // shifts the baseline so the text sits around the middle line.
    int stringSpan = Math.round((float) fontMetrics.stringWidth(text) / 2f);
    int stringMiddle = Math.round((float) fontMetrics.getHeight() / 4f);

    if ( vertical ) {
      AffineTransform labelRotation = new AffineTransform();
      // A −90° rotation makes the text run upward, so y = start + stringSpan centres it on the
      // unit position.
      labelRotation.rotate(-0.5 * Math.PI);

      g.setFont(numberFont.deriveFont(labelRotation));

      g.drawString(text, middle + stringMiddle, start + stringSpan);
    }
    else {
      g.drawString(text, start - stringSpan, middle + stringMiddle);
    }
  }

  private String formatTickLabel(int n) {
    // Units before the content origin show as positive numbers, so index −2 reads "2".
    return Integer.toString(Math.abs(n));
  }

  /**
   * For example, 96 at zoom 1.5 gives 144. The zoom is read from the caret's component on every
   * call.
   */
  private int toZoomedPixels(int n) {

  // the number of pixels is n multiplied with the current zoom, rounded
  return Math.round((float) n * caret.getComponent().getZoom());
  }

  private void setPageBox(PageBox pageBox) {

    // The ruler is repainted only when the box actually changes, which keeps frequent caret
    // updates cheap.
    if ( !SystemToolkit.objectEquals(pageBox, this.pageBox) ) {
      this.pageBox = pageBox;
      getRuler().repaint();
    }
  }

  private int getTickStep() {
    return tickStep;
  }

  private void setTickStep(int tickStep) {

    if ( tickStep != this.tickStep ) {
      this.tickStep = tickStep;
    }
  }

  private void chooseTickStep(int subdivisions, int start) {
    // The one-unit span decides the mode. With labelSpacing 21 and a 38 px span, 38 is not below
    // 31.5 but is below 42, so step −1 labels every unit.
    int tickGap = measureTickSpan(start, false);

    if ( tickGap < 1.5d * labelSpacing ) {
      setTickStep(1);

      // The step grows until the scaled span is at least 1.5 label spacings, so labels drop to
      // every n-th unit.
      while (measureTickSpan(start, true) < 1.5d * labelSpacing) {
        setTickStep(getTickStep() + 1);
      }
    }
    else if ( tickGap < 2 * labelSpacing ) {
      setTickStep(-1);
    }
    else if ( tickGap < (2 + subdivisions / 4) * labelSpacing ) {
      setTickStep(-2);
    }
    else {
      setTickStep(-3);
    }
  }

  final class ExtensionCaretListener implements CaretListener {

    public void caretUpdate(CaretEvent event) {
      // Every caret movement re-reads the page box; setPageBox repaints only if the box differs.
      updatePageBox();
    }
  }
}
