package com.dallator.xml.core.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.CssLength;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

/**
 * A circular marker with a cross, painted in a given color.
 */
public class ListMarker {

  public static final CSSValueImpl DEFAULT_SIZE = new CSSValueImpl("0.5cm");

  /**
   * A marker of type disc.
   */
  public static final short MARKER_DISC = 0;

  /**
   * A marker of type circle.
   */
  public static final short MARKER_CIRCLE = 1;

  /**
   * A marker of type square.
   */
  public static final short MARKER_SQUARE = 2;

  /**
   * A marker of type decimal.
   */
  public static final short MARKER_DECIMAL = 3;

  private CssLength style;

  private Color color = null;

  private float size = -1;

  private float strokeWidth = -1;

  private Area shape;

  /**
   * Sets the marker size and line width.
   *
   * @param size the marker size
   * @param strokeWidth the line width to use for the marker
   */
  public void setDimensions( final float size, final float strokeWidth) {
    this.size = size;
    this.strokeWidth = strokeWidth;
  }

  /**
   * The marker color.
   *
   * @param color the marker color
   */
  public void setColor(final Color color) {
    this.color = color;
  }

  /**
   * The length is created lazily. DEFAULT_SIZE is passed as the base value on every call.
   */
  public void setStyleProperty( final int property, final float value) {
    if (this.style == null) {
      this.style = new CssLength();
    }
    this.style.setFromValue( DEFAULT_SIZE, property, value);
  }

  public float getStyleValue() {
    if (this.style != null) {
      return this.style.getValue();
    } else {
      return 0;
    }
  }

  /**
   * setDimensions must be called first. The default size of -1 would give a negative geometry.
   */
  public void buildShape() {
    this.shape = createShape( 0, 0);
  }

  /**
   * Within a size-sized square at (x, y), an outer ring of stroke width is inset by size/12, and a
   * central disc of diameter size/2 is cut by a cross of stroke width. Bars of length size/4 reach
   * out to the edges. With size 12 the inset is 1 and the disc is 6 across.
   */
  private Area createShape( final float x, final float y) {
    final float halfsz = this.size / 2;
    final float quartersz = this.size / 4;
    final float center = quartersz / 3;
    final float doublecenter = 2 * center;
    final float halfline = this.strokeWidth / 2;

    final float centx = x + halfsz;
    final float centy = y + halfsz;
    final Area res = new Area();

    // create the outer circle
    final Shape outercircle = new Ellipse2D.Float( x + center, y + center,  // x,y
        this.size - doublecenter,                // w
        this.size - doublecenter);               // h
    res.add( new Area( outercircle));
    final Shape innercircle = new Ellipse2D.Float( x + center + this.strokeWidth, // x,y
        y + center + this.strokeWidth,
        this.size - doublecenter - 2 * this.strokeWidth,  // w
        this.size - doublecenter - 2 * this.strokeWidth);  // h
    res.subtract( new Area( innercircle));

    // create the middle circle
    final Shape middlecircle = new Ellipse2D.Float( centx - quartersz, centy - quartersz,  // x,y
        halfsz,                             // w
        halfsz);                            // h
    res.add( new Area( middlecircle));

    // create the strips to subtract from the middle circle
    final Shape horizontal = new Rectangle2D.Float( centx - halfline, centy - quartersz,  // x,y
        this.strokeWidth,                                              // width
        halfsz);                                                     // height
    res.subtract( new Area( horizontal));
    final Shape vertical = new Rectangle2D.Float( centx - quartersz, centy - halfline,  // x,y
        halfsz,                                                      // width
        this.strokeWidth);                                                     // height
    res.subtract( new Area( vertical));

    // create the strips from the middle circle out to the edges
    final Shape upper = new Rectangle2D.Float( centx - halfline, y,  // x,y
        this.strokeWidth, quartersz);                             // width,height
    res.add( new Area( upper));
    final Shape lower = new Rectangle2D.Float( centx - halfline, centy + quartersz,  // x,y
        this.strokeWidth, quartersz);                                     // width,height
    res.add( new Area( lower));
    final Shape left = new Rectangle2D.Float( x, centy - halfline,             // x,y
        quartersz, this.strokeWidth);   // width,height
    res.add( new Area( left));
    final Shape right = new Rectangle2D.Float( centx + quartersz, centy - halfline,  // x,y
        quartersz, this.strokeWidth);                                      // width,height
    res.add( new Area( right));

    return res;
  }

  /**
   * Nothing is painted until both the color and the shape are set.
   */
  public void paint( final Graphics2D g, final float x, final float y) {
    if (this.color == null || this.shape == null) {
      return;
    }

    final Color oldc = g.getColor();
    g.setColor( this.color);

    // The cached shape is translated into place and then translated back, so it stays at the
    // origin between calls. This is not thread-safe.
    final AffineTransform af = new AffineTransform();
    af.setToTranslation( x, y);
    this.shape.transform( af);
    g.fill( this.shape);
    af.setToTranslation( -x, -y);

    this.shape.transform( af);
    g.setColor( oldc);
  }

}
