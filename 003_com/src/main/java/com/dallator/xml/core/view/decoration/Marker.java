/*
 * Describes a decoration marker as either a literal text glyph or a geometric kind (circle, square
 * or one of three arrows) with an open or filled flag. The constants hold the shared instances
 * that both factories hand out for common markers. fromText returns a constant for a recognised
 * one-character string, and forKind returns the constant for each listed kind. Instances are
 * immutable, since all fields are final.
 */
package com.dallator.xml.core.view.decoration;

public class Marker {

  public static enum MarkerKind { CIRCLE, SQUARE, ARROW_LEFT, ARROW_RIGHT, ARROW_DOWN }

  public final static Marker BULLET = new Marker("·");
  public final static Marker NEGATION = new Marker("¬");
  public final static Marker OPEN_CIRCLE = new Marker(MarkerKind.CIRCLE, false);
  public final static Marker FILLED_CIRCLE = new Marker(MarkerKind.CIRCLE, true);
  public final static Marker OPEN_SQUARE = new Marker(MarkerKind.SQUARE, false);
  public final static Marker FILLED_SQUARE = new Marker(MarkerKind.SQUARE, true);
  public final static Marker OPEN_ARROW_LEFT = new Marker(MarkerKind.ARROW_LEFT, false);
  public final static Marker FILLED_ARROW_LEFT = new Marker(MarkerKind.ARROW_LEFT, true);
  public final static Marker OPEN_ARROW_RIGHT = new Marker(MarkerKind.ARROW_RIGHT, false);
  public final static Marker FILLED_ARROW_RIGHT = new Marker(MarkerKind.ARROW_RIGHT, true);
  public final static Marker OPEN_ARROW_DOWN = new Marker(MarkerKind.ARROW_DOWN, false);
  public final static Marker FILLED_ARROW_DOWN = new Marker(MarkerKind.ARROW_DOWN, true);

  /**
   * Non-null only for text markers; shape markers use kind and filled instead, and text markers
   * keep kind null and filled false.
   */
  public final String text;
  public final MarkerKind kind;
  public final boolean filled;

  private Marker(String text) {
    this.text = text;
    kind = null;
    filled = false;
  }

  private Marker(boolean rectangular, boolean filled) {
    text = null;
    kind = rectangular ? MarkerKind.SQUARE : MarkerKind.CIRCLE;
    this.filled = filled;
  }

  private Marker(MarkerKind kind, boolean filled) {
    text = null;
    this.kind = kind;
    this.filled = filled;
  }

  /**
   * Only the two one-character strings that match a constant return that constant; any other text,
   * including the empty string, gets a new instance, and a null argument throws at length().
   */
  public static Marker fromText(String text) {
    if (text.length() == 1) {
      switch (text.charAt(0)) {
        case '·': return BULLET;
        case '¬': return NEGATION;
      }
    }
    return new Marker(text);
  }

  /**
   * Every listed kind maps to its open or filled constant; the default branch builds a new
   * instance only for a kind not covered above, and a null kind throws NullPointerException at the
   * switch.
   */
  public static Marker forKind(MarkerKind kind, boolean filled) {
    switch (kind) {
      case CIRCLE: return filled ? FILLED_CIRCLE : OPEN_CIRCLE;
      case SQUARE: return filled ? FILLED_SQUARE : OPEN_SQUARE;
      case ARROW_LEFT: return filled ? FILLED_ARROW_LEFT: OPEN_ARROW_LEFT;
      case ARROW_RIGHT: return filled ? FILLED_ARROW_RIGHT : OPEN_ARROW_RIGHT;
      case ARROW_DOWN: return filled ? FILLED_ARROW_DOWN : OPEN_ARROW_DOWN;
      default: return new Marker(kind, filled);
    }
  }

}
