/*
 * Splits a text box at splitOffset into itself and a clone, and places the clone directly after
 * the original. It then runs a BoxInsertAction in break mode 0 on the parent, so the clone moves
 * into the next fragment. getNewBox returns the clone, or null when splitOffset is not greater
 * than l() of the box's text data.
 */
package com.dallator.xml.core.view.css.fragmentation;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.ViewRoot;

public class TextSplitAction extends ConfigurableLayout {

  private int splitOffset;

  public TextSplitAction(final ViewRoot context) {
    super(context);
  }

  @Override
  public void doRun() {
    assert (node.getTextData().l() < splitOffset);
    if (node.getTextData().l() < splitOffset) {
      BoxCloneAction cloneAction = new BoxCloneAction(getContext());
      cloneAction.setSource(node);
      cloneAction.setKeepFraternalTwin(false);
      cloneAction.run();
      twin = cloneAction.getClone();

      // The offset is applied to both halves through their text data before the clone is inserted.
      node.getTextData().i(splitOffset);
      twin.getTextData().k(splitOffset);

      // The clone must be the original's next sibling before the insert action runs, because it is
      // passed as the box after the break.
      node.getParent().insert(twin, node, false);

      BoxInsertAction insertAction = new BoxInsertAction(getContext());
      insertAction.setBox(node.getParent());
      insertAction.setInsertedBox(twin);
      insertAction.setBreakMode((short) 0);
      insertAction.setContext(context);
      insertAction.run();
    } else
    {
      twin = null;
    }
  }

  public Box getTargetBox() {
    return node;
  }

  public void setTargetBox(final Box targetBox) {
    node = targetBox;
  }

  public int getSplitOffset() {
    return splitOffset;
  }

  public void setSplitOffset(final int splitOffset) {
    this.splitOffset = splitOffset;
  }

  public Box getNewBox() {
    return twin;
  }

}
