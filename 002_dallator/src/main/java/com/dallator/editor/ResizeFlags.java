/*
 * Immutable set of resize permissions: which of the four edges may be dragged, whether width and
 * height may change, and a kind code for the sort of box being resized. Shared constants cover the
 * usual combinations.
 */
package com.dallator.editor;

public final class ResizeFlags {
  
  /**
   * Values for the kind field; the six-argument constructor always picks KIND_BLOCK.
   */
  public final static int KIND_NONE = 0;
  public final static int KIND_BLOCK = 1;
  public final static int KIND_INLINE = 2;
  public final static int KIND_TABLE = 3;
  public final static int KIND_CELL = 4;

  /**
   * Arguments run left, top, right, bottom, resizeWidth, resizeHeight, so this allows every edge
   * but the left and both dimensions.
   */
  public final static ResizeFlags STANDARD =
      new ResizeFlags(false, true, true, true, true, true);
  /**
   * Same edges as STANDARD, but neither dimension flag is set.
   */
  public final static ResizeFlags NO_LEFT =
      new ResizeFlags(false, true, true, true, false, false);
  /**
   * All four edges, with neither dimension flag set.
   */
  public final static ResizeFlags LEFT_ALIGNED =
      new ResizeFlags(true, true, true, true, false, false);
  /**
   * Only the right and bottom edges, with neither dimension flag set.
   */
  public final static ResizeFlags NO_RIGHT =
      new ResizeFlags(false, false, true, true, false, false);
  /**
   * No edges at all, only the two dimension flags.
   */
  public final static ResizeFlags ADJUST_ONLY =
      new ResizeFlags(false, false, false, false, true, true);

  /**
   * The TABLE_KIND constants share STANDARD's flags and differ only in kind: table, cell and
   * inline.
   */
  public final static ResizeFlags TABLE_KIND3 =
      new ResizeFlags(false, true, true, true, true, true, KIND_TABLE);
  public final static ResizeFlags TABLE_KIND4 =
        new ResizeFlags(false, true, true, true, true, true, KIND_CELL);

  public final static ResizeFlags TABLE_KIND2 =
      new ResizeFlags(false, true, true, true, true, true, KIND_INLINE);
  
  public final boolean allowLeft;
  public final boolean allowTop;
  public final boolean allowRight;
  public final boolean allowBottom;
  public final boolean resizeWidth;
  public final boolean resizeHeight;
  public final int kind;
      
  public ResizeFlags(boolean allowLeft, boolean allowTop, boolean allowRight,
                     boolean allowBottom, boolean resizeWidth, boolean resizeHeight) {
    this.allowLeft = allowLeft;
    this.allowTop = allowTop;
    this.allowRight = allowRight;
    this.allowBottom = allowBottom;
    this.resizeWidth = resizeWidth;
    this.resizeHeight = resizeHeight;
    kind = KIND_BLOCK;
  }

  public ResizeFlags(boolean allowLeft, boolean allowTop, boolean allowRight,
      boolean allowBottom, boolean resizeWidth, boolean resizeHeight,
      int kind) {
    this.allowLeft = allowLeft;
    this.allowTop = allowTop;
    this.allowRight = allowRight;
    this.allowBottom = allowBottom;
    this.resizeWidth = resizeWidth;
    this.resizeHeight = resizeHeight;
    this.kind = kind;
  }

}
