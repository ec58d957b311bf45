/*
 * Sorts boxes to paint into four lists, each created only on its first add, so a bucket that
 * received nothing stays null. The two sorted buckets use StackOrderComparator: lower stack level
 * first, and on equal levels page margin boxes, ranked -3, -2 or -1 by margin type, ahead of other
 * boxes at 0.
 */
package com.dallator.xml.core.view.css.paint;

import com.dallator.util.SortedList;
import com.dallator.xml.core.view.css.BoxView;

import java.util.ArrayList;

/**
 * Collection of box buckets, holding the boxes to paint sorted into
 * different buckets.
 */
final class BoxBuckets {

  public SortedList<BoxView> sortedBoxes;

  public ArrayList<BoxView> backgroundBoxes;

  public ArrayList<BoxView> foregroundBoxes;

  public SortedList<BoxView> sortedMarginBoxes;

  public void addSortedBox(BoxView boxView) {
    if (sortedBoxes == null) {
      sortedBoxes = new SortedList<BoxView>(StackOrderComparator.INSTANCE);
    }
    sortedBoxes.add(boxView);
  }

  public void addBackgroundBox(BoxView boxView) {
    if (backgroundBoxes == null) {
      backgroundBoxes = new ArrayList<BoxView>();
    }
    backgroundBoxes.add(boxView);
  }

  public void addForegroundBox(BoxView boxView) {
    if (foregroundBoxes == null) {
      foregroundBoxes = new ArrayList<BoxView>();
    }
    foregroundBoxes.add(boxView);
  }

  public void addMarginBox(BoxView boxView) {
    if (sortedMarginBoxes == null) {
      sortedMarginBoxes = new SortedList<BoxView>(StackOrderComparator.INSTANCE);
    }
    sortedMarginBoxes.add(boxView);
  }
}
