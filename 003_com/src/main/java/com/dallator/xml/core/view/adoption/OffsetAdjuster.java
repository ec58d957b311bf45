package com.dallator.xml.core.view.adoption;

import com.dallator.xml.core.view.inline.TextWrapper;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;

/**
 * Moves the boundary between a text box and its twin that continues it to another offset of the
 * text: the box ends and the twin starts there. A twin left without text is detached.
 */
final class OffsetAdjuster extends BreakAction {

  private TextWrapper wrapper;

  private int offset;

  public OffsetAdjuster(ViewRoot context) {
    super(context);
  }

  public void setWrapper(TextWrapper wrapper) {
    this.wrapper = wrapper;
  }

  /** The same as {@link #setWrapper(TextWrapper)}. */
  public void setText(TextWrapper text) {
    setWrapper(text);
  }

  public TextWrapper getWrapper() {
    return wrapper;
  }

  public void setOffset(int offset) {
    this.offset = offset;
  }

  public int getOffset() {
    return offset;
  }

  @Override
  public void apply() {
    LayoutBox box = wrapper.getHost();
    LayoutBox twin = box.getNextTwin();
    box.getPseudoContent().setEnd(offset);
    box.invalidateLayoutUpward();
    if (twin == null) {
      return;
    }
    int twinEnd = twin.getPseudoContent().getEnd();
    if (twinEnd >= 0 && offset >= twinEnd) {
      // the box takes the whole text of the twin
      box.getPseudoContent().setEnd(twinEnd);
      twin.detachFromParent();
    } else {
      twin.getPseudoContent().setStart(offset);
      twin.invalidateLayoutUpward();
    }
  }
}
