/*
 * Maps positions through a list of interval points, snapping a position to a neighbouring point
 * going forward and reversing that going backward. Positions outside the first and last points
 * shift by the before and after offsets, and an empty list leaves every position unchanged. The
 * first and last points are taken as the bounds, so the points are expected in ascending order.
 */
package com.dallator.util;

import java.util.ArrayList;

public class IntervalMapper implements Mapper {

  private ArrayList points     = new ArrayList();
  private int       afterOffset  = 1;
  private int       beforeOffset = 1;

  public void addPoint(int position) {
    points.add(new Integer(position));
  }

  public int getPoint(int index) {
    return ((Integer) points.get(index)).intValue();
  }

  public void clearPoints() {
    points.clear();
  }

  public void setAfterOffset(int offset) {
    afterOffset = offset;
  }

  public int getAfterOffset() {
    return afterOffset;
  }

  public void setBeforeOffset(int offset) {
    beforeOffset = offset;
  }

  public int getBeforeOffset() {
    return beforeOffset;
  }

  // 
  // Mapper
  //
  
  @Override
  public int mapForward(int pos) {
    int len = points.size();
    if (len > 0) {
      int start = getPoint(0);
      int end = getPoint(len - 1);

      if (pos < start) {
        int newPos = pos + beforeOffset;
        if (newPos <= start) {
          return newPos;
        } else {
          return start;
        }
      }

      if (pos >= end) {
        return pos + afterOffset;
      }

      // Finds the last point at or below pos and returns the point after it. Example: with points
      // 10, 20, 30, the position 15 maps to 20 and 20 maps to 30. The position 5 with a before
      // offset of 1 maps to 6, and the result is never above 10.
      for (int i = len - 2; i >= 0; i--) {
        int point = getPoint(i); // interval point
        if (pos >= point) {
          return getPoint(i + 1);
        }
      }
    }
    return pos;
  }
  
  @Override
  public int mapBackward(int pos) {
    int len = points.size();
    if (len > 0) {
      int start = getPoint(0);
      int end = getPoint(len - 1);

      if (pos > end) {
        int newPos = pos - afterOffset;
        if (newPos >= end) {
          return newPos;
        } else {
          return end;
        }
      }

      if (pos <= start) {
        return pos - beforeOffset;
      }

      // Finds the first point at or above pos and returns the point before it. Example: with
      // points 10, 20, 30, the position 25 maps to 20, and 31 with an after offset of 1 maps to
      // 30.
      for (int i = 1; i < len; i++) {
        int point = getPoint(i); // interval point
        if (pos <= point) {
          return getPoint(i - 1);
        }
      }
    }
    return pos;
  }
}
