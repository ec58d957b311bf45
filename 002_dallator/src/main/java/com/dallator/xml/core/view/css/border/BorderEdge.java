package com.dallator.xml.core.view.css.border;

import com.dallator.util.awt.AwtUtils;

import java.awt.Shape;
import java.awt.geom.GeneralPath;

/**
 * Outer and inner bounds of one border piece, plus the corner kind that createShape turns into a
 * path.
 */
final class BorderEdge {
  /**
   * The left offset on the outer edge.
   */
  public float outerLeft;

  /**
   * The top offset on the outer edge.
   */
  public float outerTop;

  /**
   * The right offset on the outer edge.
   */
  public float outerRight;

  /**
   * The bottom offset on the outer edge.
   */
  public float outerBottom;

  /**
   * The left offset on the inner edge.
   */
  public float innerLeft;

  /**
   * The top offset on the inner edge.
   */
  public float innerTop;

  /**
   * The right offset on the inner edge.
   */
  public float innerRight;

  /**
   * The bottom offset on the inner edge.
   */
  public float innerBottom;

  /**
   * The kind of corner shape.
   */
  public BorderCornerStyle kind;

  public BorderEdge() {
  }

  /**
   * A zero deltaX or deltaY means there is no corner, so both bounds equal the border area.
   * Otherwise a positive delta expects the target at a negative offset (sign -1), and a negative
   * delta expects a positive one.
   */
  public void configure(final float borderLeft, final float borderTop,
                        final float borderRight, final float borderBottom,
                        final CornerBox cb, final boolean allowCurves) {
    if ((cb.deltaX == 0f) || (cb.deltaY == 0f)) {
      outerLeft = borderLeft;
      outerTop = borderTop;
      outerRight = borderRight;
      outerBottom = borderBottom;
      innerLeft = borderLeft;
      innerTop = borderTop;
      innerRight = borderRight;
      innerBottom = borderBottom;
      kind = BorderCornerStyle.RECTANGULAR;
    } else if (cb.deltaX > 0f) {
      if (cb.deltaY > 0f) {
        configureCorner(borderLeft, borderTop, borderRight,
                               borderBottom, cb, allowCurves, -1f, -1f);
      } else {
        configureCorner(borderLeft, borderTop, borderRight,
                               borderBottom, cb, allowCurves, -1f, +1f);
      }
    } else {
      if (cb.deltaY > 0f) {
        configureCorner(borderLeft, borderTop, borderRight,
                               borderBottom, cb, allowCurves, +1f, -1f);
      } else {
        configureCorner(borderLeft, borderTop, borderRight,
                               borderBottom, cb, allowCurves, +1f, +1f);
      }
    }
  }

  /**
   * Computes the corner shape from the position of the corner target
   * relative to the border area.
   * 
   * @param borderLeft x of left edge of the border area
   * @param borderTop y of upper edge of the border area
   * @param borderRight x of right edge of the border area
   * @param borderBottom y of lower edge of the border area
   * @param cb supposed corner
   * @param allowCurves selects END_ROUNDED instead of CURVE
   * @param dx expected horizontal sign of the target offset
   * @param dy expected vertical sign of the target offset
   */
  private void configureCorner(final float borderLeft, final float borderTop,
                               final float borderRight,
                               final float borderBottom, final CornerBox cb,
                               final boolean allowCurves, final float dx,
                               final float dy) {
    // signum gives 0 for a target lying exactly on an edge, which never matches the expected sign
    // of +1 or -1.
    final float horizontalDirection = Math.signum(cb.targetX - borderRight);
    final float verticalDirection = Math.signum(cb.targetY - borderBottom);

    // The target lies on the expected side of the right and bottom edges
    if ((horizontalDirection == dx) && (verticalDirection == dy)) {
      outerLeft = borderLeft;
      outerTop = borderTop;
      outerRight = cb.targetX;
      outerBottom = cb.targetY;
      innerLeft = cb.targetX;
      innerTop = cb.targetY;
      innerRight = borderRight;
      innerBottom = borderBottom;
      kind = (allowCurves) ? BorderCornerStyle.END_ROUNDED
                             : BorderCornerStyle.CURVE;
      return;
    }

    // Otherwise compare the target against the left and top edges
    final float horizontalDirectionTwo = Math.signum(
      cb.targetX - borderLeft);
    final float verticalDirectionTwo = Math.signum(cb.targetY - borderTop);
    if ((horizontalDirectionTwo == dx) && (verticalDirectionTwo == dy)) {
      // The outer bounds are clipped to the target only on the axis whose right or bottom test
      // already matched. If neither matched, the full area is kept.
      if (horizontalDirection == dx) {
        outerLeft = borderLeft;
        outerTop = borderTop;
        outerRight = cb.targetX;
        outerBottom = borderBottom;
        innerLeft = cb.targetX;
        innerTop = cb.targetY;
        innerRight = borderRight;
        innerBottom = borderBottom;
        kind = BorderCornerStyle.START_ROUNDED;
      } else if (verticalDirection == dy) {
        outerLeft = borderLeft;
        outerTop = borderTop;
        outerRight = borderRight;
        outerBottom = cb.targetY;
        innerLeft = cb.targetX;
        innerTop = cb.targetY;
        innerRight = borderRight;
        innerBottom = borderBottom;
        kind = BorderCornerStyle.START_ROUNDED;
      } else {
        outerLeft = borderLeft;
        outerTop = borderTop;
        outerRight = borderRight;
        outerBottom = borderBottom;
        innerLeft = cb.targetX;
        innerTop = cb.targetY;
        innerRight = borderRight;
        innerBottom = borderBottom;
        kind = BorderCornerStyle.START_ROUNDED;
      }
    } else {
      outerLeft = borderLeft;
      outerTop = borderTop;
      outerRight = borderRight;
      outerBottom = borderBottom;
      innerLeft = borderLeft;
      innerTop = borderTop;
      innerRight = borderRight;
      innerBottom = borderBottom;
      kind = BorderCornerStyle.RECTANGULAR;
    }
  }

  public boolean isRounded() {
    return kind != BorderCornerStyle.RECTANGULAR;
  }

  /**
   * configure must run first, because switching on a null kind throws NullPointerException.
   */
  public Shape createShape(final PathFactory factory) {
    switch (kind) {
      case RECTANGULAR:
        return factory.rectangle(outerLeft, outerTop, outerRight,
                                      outerBottom);
      case START_ROUNDED: {
        // Runs up the left edge to innerTop, rounds over to innerLeft on the top edge, then closes
        // along the outer right and bottom.
        final GeneralPath path = new GeneralPath();
        path.moveTo(outerLeft, outerBottom);
        path.lineTo(outerLeft, innerTop);
        AwtUtils.appendRoundedCorner(outerLeft, innerTop, innerLeft, outerTop,
          true, path);
        path.lineTo(outerRight, outerTop);
        path.lineTo(outerRight, outerBottom);
        path.closePath();
        return path;
      }
      case END_ROUNDED: {
        final GeneralPath path = new GeneralPath();
        path.moveTo(outerLeft, outerTop);
        path.lineTo(outerRight, outerTop);
        path.lineTo(outerRight, innerBottom);
        AwtUtils.appendRoundedCorner(outerRight, innerBottom, innerRight,
          outerBottom, false, path);
        path.lineTo(outerLeft, outerBottom);
        path.closePath();
        return path;
      }
      // Two rounded corners: bottom-left to top-right, then from innerBottom on the right edge
      // back to the bottom.
      case CURVE: {
        final GeneralPath path = new GeneralPath();
        path.moveTo(outerLeft, outerBottom);
        AwtUtils.appendRoundedCorner(outerLeft, outerBottom, outerRight,
          outerTop, true, path);
        path.lineTo(outerRight, innerBottom);
        AwtUtils.appendRoundedCorner(outerRight, innerBottom, innerRight,
          outerBottom, false, path);
        path.closePath();
        return path;
      }
    }
    return null;
  }
}
