/*
 * Lays out a box that has nothing to format. An inline box gets a zero-size content area. A block
 * box is sized only when it carries a list-item marker, taking the full width and one normal line
 * of height. A block without a marker keeps its content size untouched. Cloning installs the new
 * formatter on the target box.
 */
package com.dallator.xml.core.view.css.formatter;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ListItemMarker;

import java.awt.Rectangle;

public class EmptyFormatter
  extends Formatter {
  public EmptyFormatter(BoxView box) {
    super(box);
  }

  @Override
  public boolean isEmptyFormatter() {
    return true;
  }

  @Override
  public void layout(int width, int height) {
    BoxView box = getView();
    Rectangle boxContent = box.getContent();
    if (box.isInline()) {
      boxContent.width = 0;
      boxContent.height = 0;
    }
    else {
      ListItemMarker marker = box.getListItemMarker();
      if (marker != null) {
        marker.layout();

        // An empty block with a marker takes the full width:
        boxContent.width = width;
        // and the height of one normal line:
        float fontSize = box.getFontData().getFontSize();
        // For example, a font size of 12 with a normal line-height value of 1.2 gives 14.4, which
        // rounds to a height of 14.
        boxContent.height = Math.round(fontSize * box.getViewRoot().getLineHeightNormalValue());
      }
    }
  }

  @Override
  public Formatter cloneFormatter(BoxView box) {
    EmptyFormatter formatter = new EmptyFormatter(box);
    // The clone is installed on the given box before it is returned, so callers need not call
    // setFormatter themselves.
    box.setFormatter(formatter);
    return formatter;
  }
}
