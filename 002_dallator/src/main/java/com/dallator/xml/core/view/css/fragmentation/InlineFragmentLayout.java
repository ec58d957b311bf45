/*
 * Finds the first in-flow box at the start of a box's next twin, for inline content. If the source
 * has a next twin, its first child after skipNonFlowBoxes becomes the result. When that box
 * exists, a NextTwinLayout also runs on a ColumnBoxContext built from the source. With no next
 * twin the result is null.
 */
package com.dallator.xml.core.view.css.fragmentation;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.LineBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.floating.InlineFormatter;

class InlineFragmentLayout extends LayoutBase {

  private LineBox cursor;

  public InlineFragmentLayout(ViewRoot root) {
    super(root);
  }

  @Override
  public void performLayout() {

    if (source.hasNextTwin()) {
      Box box;
      box = source.getNextTwin().getFirstChild();
      // The source's formatter must be an InlineFormatter; non-flow boxes at the start of the twin
      // are skipped.
      box = ((InlineFormatter)source.getFormatter()).skipNonFlowBoxes(box, false);
      if (box != null) {
        assert (box.isInline());
        NextTwinLayout layout = new NextTwinLayout(getViewRoot());
        layout.setView(new ColumnBoxContext(source));
        layout.execute();
      }
      // The result is null when the twin holds only non-flow children.
      result = box;
    } else {
      result = null;
    }
  }


  public LineBox getCursor() {
    return cursor;
  }

  public void setCursor(LineBox cursor) {
    this.cursor = cursor;
  }

  public Box getSource() {
    return source;
  }

  public void setSource(Box source) {
    this.source = source;
  }

  public Box getResult() {
    return result;
  }
}
