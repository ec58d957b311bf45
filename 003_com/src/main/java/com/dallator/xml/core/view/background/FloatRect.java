package com.dallator.xml.core.view.background;

/**
 * Rectangle held as four public edge coordinates that are written directly.
 */
final class FloatRect {
  public float left;
  public float top;
  public float right;
  public float bottom;
}
