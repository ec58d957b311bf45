package com.dallator.xml.core.view.decoration;

import java.awt.Color;

/**
 * Builds the piece of one decoration kind for a group of neighbouring runs that share its color
 * (DecoratedTextLayout.addDecorator groups them).
 */
abstract class DecorationPainter {

  final DecoratedTextLayout owner;

  DecorationPainter(DecoratedTextLayout owner) {
    this.owner = owner;
  }

  /** The color of this decoration for the run, null when the run has none. */
  abstract Color getColor(DecorationStyle run);

  /**
   * The piece for a group starting at x on the baseline y, or null when nothing is drawn. first
   * and last tell whether the group holds the first or the last run of the text.
   */
  abstract DecorationShape createShape(DecorationStyle run, float x, float y, float width, Color color,
      boolean first, boolean last);
}
