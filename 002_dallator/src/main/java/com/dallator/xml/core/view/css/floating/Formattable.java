/*
 * Declares a line-layout contract: lay out one line at a given y, finish the layout, and report
 * width, vertical position, pending floats and line breaks.
 */
package com.dallator.xml.core.view.css.floating;

import com.dallator.xml.core.view.css.BoxModel;
import com.dallator.xml.core.view.css.InlineFragment;

public interface Formattable {

  BoxModel layoutLine(int extraWidth, boolean flush, int y, byte align);

  void finishLayout();

  int getAvailableWidth();

  boolean isFloatPending();

  boolean hasLineBreak();

  InlineFragment getFloatManager();

  int getCurrentY();


}
