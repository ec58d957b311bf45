package com.dallator.xml.core.view.css.border;

import com.dallator.util.awt.AwtUtils;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * Creates paths for borders and background graphics.
 */
public class PathFactory {
  /**
   * True iff trapezoids with matching left and right bounds are created as
   * rectangles.
   */
  private boolean collapseDegenerate = true;

  /**
   * True iff rectangles are created as beveled.
   */
  private boolean beveled;

  /**
   * Sets whether trapezoids with matching left and right bounds are created
   * as rectangles.
   *
   * @param flag collapse iff true
   */
  public void setCollapseDegenerate(final boolean flag) {
    collapseDegenerate = flag;
  }

  /**
   * Returns whether trapezoids with matching left and right bounds are
   * created as rectangles.
   *
   * @return collapse iff true
   */
  public boolean getCollapseDegenerate() {
    return collapseDegenerate;
  }

  /**
   * Sets whether rectangles are created as beveled.
   *
   * @param flag render beveled iff true
   */
  public void setBeveled(final boolean flag) {
    beveled = flag;
  }

  /**
   * Returns whether rectangles are created as beveled.
   *
   * @return true iff beveled
   */
  public boolean getBeveled() {
    return beveled;
  }

  /**
   * Creates a rectangle that possibly is beveled.
   *
   * @param xmin left bound
   * @param ymin top bound
   * @param xmax right bound
   * @param ymax bottom bound
   * @return the shape
   */
  public Shape rectangle(float xmin, float ymin, float xmax, float ymax) {
    if (xmin > xmax) {
      final float swap = xmin;
      xmin = xmax;
      xmax = swap;
    }
    if (ymin > ymax) {
      final float swap = ymin;
      ymin = ymax;
      ymax = swap;
    }
    if (beveled) {
      final float width = xmax - xmin;
      final float height = ymax - ymin;
      if (width >= height) {
        final float xcenter = width / 2f;
        final float ioffset = height / 4f;
        final float itop = xmin + xcenter - ioffset;
        final float ibottom = xmin + xcenter + ioffset;
        final GeneralPath path = new GeneralPath();
        path.moveTo(xmin, ymin);
        path.lineTo(itop, ymin);
        path.lineTo(ibottom, ymax);
        path.lineTo(xmin, ymax);
        path.closePath();
        path.moveTo(itop, ymin);
        path.lineTo(xmax, ymin);
        path.lineTo(xmax, ymax);
        path.lineTo(ibottom, ymax);
        path.closePath();
        return path;
      } else {
        final float ycenter = height / 2f;
        final float hoffset = width / 4f;
        final float left = ymin + ycenter - hoffset;
        final float right = ymin + ycenter + hoffset;
        final GeneralPath path = new GeneralPath();
        path.moveTo(xmin, ymin);
        path.lineTo(xmax, ymin);
        path.lineTo(xmax, left);
        path.lineTo(xmin, right);
        path.closePath();
        path.moveTo(xmin, right);
        path.lineTo(xmax, left);
        path.lineTo(xmax, ymax);
        path.lineTo(xmin, ymax);
        path.closePath();
        return path;
      }
    } else {
      return new Rectangle2D.Float(xmin, ymin, xmax - xmin, ymax - ymin);
    }
  }
  
  /**
   * Creates a trapezoid with horizontal upper and lower edges.
   *
   * @param ltminx top left bound
   * @param rtmax top right bound
   * @param lbminx bottom left bound
   * @param rbmax bottom right bound
   * @param tmin top bound
   * @param bmax bottom bound
   * @return the shape
   */
  public Shape trapezoidHorizontal(float ltminx, float rtmax, float lbminx,
                               float rbmax, float tmin, float bmax) {
    // Exact float equality is required. The collapsed shape goes through rectangle(), so the
    // beveled setting applies to it.
    if (collapseDegenerate && (ltminx == lbminx) && (rtmax == rbmax)) {
      return rectangle(ltminx, tmin, rtmax, bmax);
    } else {
      final GeneralPath path = new GeneralPath();
      path.moveTo(ltminx, tmin);
      path.lineTo(rtmax, tmin);
      path.lineTo(rbmax, bmax);
      path.lineTo(lbminx, bmax);
      path.closePath();
      return path;
    }
  }

  /**
   * Creates a trapezoid with vertical left and right edges.
   *
   * @param lmin left bound
   * @param rmax right bound
   * @param ltmax left top bound
   * @param rtmin right top bound
   * @param lbmax left bottom bound
   * @param rbmin right bottom bound
   * @return the shape
   */
  public Shape trapezoidVertical(float lmin, float rmax, float ltmax,
                                 float rtmin, float lbmax, float rbmin) {
    if (collapseDegenerate && (ltmax == rtmin) && (lbmax == rbmin)) {
      return rectangle(lmin, ltmax, rmax, lbmax);
    } else {
      final GeneralPath path = new GeneralPath();
      path.moveTo(lmin, ltmax);
      path.lineTo(rmax, rtmin);
      path.lineTo(rmax, rbmin);
      path.lineTo(lmin, lbmax);
      path.closePath();
      return path;
    }
  }

  /**
   * Creates stripes with vertical edges.
   *
   * @param xmin left bound
   * @param ymin top bound
   * @param xmax right bound
   * @param ymax bottom bound
   * @param dpi resolution the stripe count is derived from
   * @param alpha factor for the stripe width
   * @return the shape
   */
  public Shape horizontalStripes(final float xmin, final float ymin,
                                   final float xmax, final float ymax,
                                   final int dpi, final float alpha) {
    // The stripe width is round(width * alpha * 4). Stripes are drawn only when that width is
    // positive and smaller than the area; otherwise the whole area becomes one rectangle. There
    // are dpi / 8 stripes, at least 2. They are spread evenly, so the first starts at xmin and the
    // last ends at xmax. For example, width 100, alpha 0.05 and dpi 96 give 12 stripes of width
    // 20, with offsets round(i * 80 / 11).
    final float width = xmax - xmin;
    final float stripeMax = Math.round(width * alpha * 4f);
    if ((width > stripeMax) && (stripeMax > 0f)) {
      final GeneralPath path = new GeneralPath();
      int count = dpi / 8;
      if (count < 2) {
        count = 2;
      }
      for (int i = 0; i < count; i++) {
        final float startx = xmin
          + Math.round(i * (width - stripeMax) / (count - 1));
        path.moveTo(startx, ymin);
        path.lineTo(startx + stripeMax, ymin);
        path.lineTo(startx + stripeMax, ymax);
        path.lineTo(startx, ymax);
        path.closePath();
      }
      return path;
    }
    return rectangle(xmin, ymin, xmax, ymax);
  }

  /**
   * Creates stripes with horizontal edges.
   *
   * @param xmin left bound
   * @param ymin top bound
   * @param xmax right bound
   * @param ymax bottom bound
   * @param dpi resolution the stripe count is derived from
   * @param alpha factor for the stripe height
   * @return the shape
   */
  public Shape verticalStripes(final float xmin, final float ymin,
                                 final float xmax, final float ymax,
                                 final int dpi, final float alpha) {
    // Same rules as horizontalStripes, applied along the y axis to the height.
    final float height = ymax - ymin;
    final float stripeMax = Math.round(height * alpha * 4f);
    if ((height > stripeMax) && (stripeMax > 0f)) {
      final GeneralPath path = new GeneralPath();
      int count = dpi / 8;
      if (count < 2) {
        count = 2;
      }
      for (int i = 0; i < count; i++) {
        final float starty = ymin
          + Math.round(i * (height - stripeMax) / (count - 1));
        path.moveTo(xmin, starty);
        path.lineTo(xmax, starty);
        path.lineTo(xmax, starty + stripeMax);
        path.lineTo(xmin, starty + stripeMax);
        path.closePath();
      }
      return path;
    }
    return rectangle(xmin, ymin, xmax, ymax);
  }

  /**
   * Creates rounded shapes placed side by side horizontally.
   * 
   * @param xmin left bound
   * @param ymin top bound
   * @param xmax right bound
   * @param ymax bottom bound
   * @param dpi resolution the shape count is derived from
   * @return the shape
   */
  public Shape horizontalLozenges(final float xmin, final float ymin,
                                    final float xmax, final float ymax,
                                    final int dpi) {
    // Each lozenge is a height x height shape built from four rounded quarters. The area must be
    // wider than it is high and have a positive height. There are dpi / 3 lozenges, at least 2,
    // spread from xmin to xmax; dpi 96 gives 32. Otherwise the fallback rectangle is used.
    final float width = xmax - xmin;
    final float height = ymax - ymin;
    if ((width > height) && (height > 0f)) {
      final GeneralPath path = new GeneralPath();
      final float yCenter = height / 2f;
      int count = dpi / 3;
      if (count < 2) {
        count = 2;
      }
      for (int i = 0; i < count; i++) {
        final float startx = xmin
          + Math.round(i * (width - height) / (count - 1));
        path.moveTo(startx, ymin + yCenter);
        AwtUtils.appendRoundedCorner(startx, ymin + yCenter,
          startx + (height / 2f), ymin, true, path);
        AwtUtils.appendRoundedCorner(startx + (height / 2f), ymin,
          startx + height, ymin + yCenter, false, path);
        AwtUtils.appendRoundedCorner(startx + height, ymin + yCenter,
          startx + (height / 2f), ymin + height, true, path);
        AwtUtils.appendRoundedCorner(startx + (height / 2f), ymin + height,
          startx, ymin + yCenter, false, path);
        path.closePath();
      }
      return path;
    }
    return rectangle(xmin, ymin, xmax, ymax);
  }

  /**
   * Creates rounded shapes placed one below the other vertically.
   * 
   * @param xmin left bound
   * @param ymin top bound
   * @param xmax right bound
   * @param ymax bottom bound
   * @param dpi resolution the shape count is derived from
   * @return the shape
   */
  public Shape verticalLozenges(final float xmin, final float ymin,
                                  final float xmax, final float ymax,
                                  final int dpi) {
    // Same rules as horizontalLozenges with the axes swapped: each shape is width x width and the
    // area must be taller than wide.
    final float width = xmax - xmin;
    final float height = ymax - ymin;
    if ((height > width) && (width > 0f)) {
      final GeneralPath path = new GeneralPath();
      final float xCenter = width / 2f;
      int count = dpi / 3;
      if (count < 2) {
        count = 2;
      }
      for (int i = 0; i < count; i++) {
        final float starty = ymin
          + Math.round(i * (height - width) / (count - 1));
        path.moveTo(xmin, starty + (width / 2f));
        AwtUtils.appendRoundedCorner(xmin, starty + (width / 2f),
        xmin + xCenter, starty, true, path);
        AwtUtils.appendRoundedCorner(xmin + xCenter, starty, xmin + width,
          starty + (width / 2f), false, path);
        AwtUtils.appendRoundedCorner(xmin + width, starty + (width / 2f),
         xmin + xCenter, starty + width, true, path);
        AwtUtils.appendRoundedCorner(xmin + xCenter, starty + width, xmin,
          starty + (width / 2f), false, path);
        path.closePath();
      }
      return path;
    }
    return rectangle(xmin, ymin, xmax, ymax);
  }
}
