package com.dallator.xml.core.view.table2;

/**
 * Types of the stretching of row groups: a group takes its share of extra height.
 */
final class Stretcher {

  private Stretcher() {
  }

  interface Stretchable {

    boolean hasEmptyHeight();

    float getStretchAmount();

    void addStretch(float delta);

    void finishStretch();
  }
}
