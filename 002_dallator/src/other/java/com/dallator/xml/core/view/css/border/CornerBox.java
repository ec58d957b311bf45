package com.dallator.xml.core.view.css.border;

/**
 * Filled directly by callers. A deltaX or deltaY of zero makes BorderEdge produce a plain
 * rectangle.
 */
final class CornerBox {
  /**
   * The x position of the corner location.
   */
  float targetX;

  /**
   * The y position of the corner location.
   */
  float targetY;

  /**
   * The horizontal extent of the corner; its sign selects the corner
   * orientation.
   */
  float deltaX;

  /**
   * The vertical extent of the corner; its sign selects the corner
   * orientation.
   */
  float deltaY;

  public CornerBox() {
  }
}
