/*
 * Moves a run of siblings from lastParentBox through lastBox into firstBox. Afterward it marks the
 * old parent's ancestors, firstBox's ancestors and each moved subtree with layout state 1. Twins
 * that end up beside each other are laid out again with NextTwinLayout. This happens once in
 * handleMovedBox and again in relayoutMovedBoxes for next twins that share a parent.
 */
package com.dallator.xml.core.view.css.fragmentation;

import com.dallator.xml.core.view.css.Box;

import java.util.List;

class TwinMoveAction extends MoveAction {

  public TwinMoveAction(final Box firstBox, final Box lastParentBox, final Box lastBox) {
    super(firstBox, lastParentBox, lastBox);
  }

  /**
   * Moves the siblings from lastParentBox to lastBox into firstBox.
   */
  @Override
  public void doRun() {
    final List boxesToMove = collectBoxes(lastParentBox, lastBox);
    if (boxesToMove == null || boxesToMove.isEmpty()) {
      return;
    }
    assert lastParentBox == boxesToMove.get(0);
    assert lastBox == boxesToMove.get(boxesToMove.size() - 1);

    // The source parent is read before the move, because afterward lastParentBox is a child of
    // firstBox.
    Box fromBox = lastParentBox.getParent();

    // move boxes
    moveBoxes(firstBox, boxesToMove);

    // make sure the layout knows we moved things
    setLayoutStateUpwards(fromBox, (short) 1);

    relayoutMovedBoxes(boxesToMove);
  }

  private void moveBoxes(final Box firstBox, final List boxesToMove) {
    final Box lastParentBox = (Box) boxesToMove.get(0);
    final Box lastBox = (Box) boxesToMove.get(boxesToMove.size() - 1);
    // Column boxes moved into column content are always appended, without the DOM-order checks.
    if (firstBox.isContentColumns() && lastParentBox.isColumnBox()) {
      appendBoxes(firstBox, boxesToMove);
    } else {
      moveChildren(firstBox, lastParentBox, lastBox, boxesToMove);
    }
  }

  private void relayoutMovedBoxes(final List boxesToMove) {
    setLayoutStateUpwards(firstBox, (short) 1);
    for (int i = 0; i < boxesToMove.size(); i++) {
      final Box b = (Box) boxesToMove.get(i);
      // lay out the next twin when it shares the parent
      Box nextTwin = b.getNextTwin();
      // Only doRun is called here, so this NextTwinLayout's finish step is not run.
      if (nextTwin != null && nextTwin.getParent() == b.getParent()) {
        ColumnBoxContext ctx = new ColumnBoxContext(b);
        NextTwinLayout nextTwinLayout = new NextTwinLayout(b.getViewRoot());
        nextTwinLayout.setView(ctx);
        nextTwinLayout.doRun();
      }
      b.setLayoutStateInSubtree((short) 1);
      // Block and table row-group content are marked only in their subtree. Other boxes also mark
      // every ancestor.
      if (!b.isContentBlock() && !b.isContentTableRowGroups()) {
        setLayoutStateUpwards(b, (short) 1);
      }
    }
  }

  @Override
  protected void handleMovedBox(Box b) {
    // A moved box that is not a table row and now shares a parent with its previous twin has that
    // twin laid out again and set to state 1.
    if (b.hasPreviousTwin() &&
        !b.isTableRowBoxView() &&
        b.hasPreviousTwin() &&
        b.getParent() == b.getPreviousTwin()
            .getParent()) {
      Box prev = b.getPreviousTwin();
      NextTwinLayout nextTwinLayout = new NextTwinLayout(b.getViewRoot());
      nextTwinLayout.setView(new ColumnBoxContext(prev));
      nextTwinLayout.run();
      prev.setLayoutState((short) 1);
    }
  }

}
