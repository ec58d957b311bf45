package com.dallator.util;

import java.util.ArrayList;

/**
 * Position mapper based on a sorted list of stop positions. Positions before
 * the first stop are shifted by the leading shift (but not beyond the first
 * stop), positions at or after the last stop are shifted by the trailing
 * shift, and positions in between snap to the next stop.
 */
public class StopPositionMapper implements PositionMapper {

  private ArrayList stops;
  private int trailingShift;
  private int leadingShift;

  public StopPositionMapper() {
    this.stops = new ArrayList();
    this.trailingShift = 1;
    this.leadingShift = 1;
  }

  public void addStop(int position) {
    this.stops.add(new Integer(position));
  }

  public int getStop(int index) {
    return ((Integer)this.stops.get(index)).intValue();
  }

  public void clearStops() {
    this.stops.clear();
  }

  public void setTrailingShift(int trailingShift) {
    this.trailingShift = trailingShift;
  }

  public int getTrailingShift() {
    return this.trailingShift;
  }

  public void setLeadingShift(int leadingShift) {
    this.leadingShift = leadingShift;
  }

  public int getLeadingShift() {
    return this.leadingShift;
  }

  @Override
  public int map(int position) {
    int stopCount = this.stops.size();
    if (stopCount > 0) { // Ignore this position mapper if there are no stops.
      int firstStop = getStop(0);
      int lastStop = getStop(stopCount - 1);

      if (position < firstStop) {
        position += this.leadingShift;
        return position <= firstStop ? position : firstStop;
      }

      if (position >= lastStop) {
        return position + this.trailingShift;
      }

      // search
      for (int i = stopCount - 2; i >= 0; i--) {

        if (position >= getStop(i)) {
          return getStop(i+1);
        }
      }
    } // else there are no stops, and the position remains unmapped.

    return position;
  }

  @Override
  public int unmap(int position) {
    int stopCount = this.stops.size();
    if (stopCount > 0) {
      int firstStop = getStop(0);
      int lastStop = getStop(stopCount - 1);

      if (position > lastStop) {
        position -= this.trailingShift;
        return position >= lastStop ? position : lastStop;
      }

      if (position <= firstStop) {
        return position - this.leadingShift;
      }

      // search
      for (int i = 1; i < stopCount; i++) {
        if (position <= getStop(i)) {
          return getStop(i - 1);
        }
      }
    } // else there are no stops, and the position remains unmapped.

    return position;
  }

}
