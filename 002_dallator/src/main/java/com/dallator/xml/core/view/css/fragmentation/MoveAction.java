/*
 * Base for actions that move a run of sibling boxes into firstBox. collectBoxes gathers the
 * siblings from lastParentBox through lastBox. moveChildren then appends, prepends or inserts them
 * in DOM order, and it passes each moved box to the subclass hook handleMovedBox. finish
 * invalidates firstBox's page when the moved content reaches a different page name, and it relays
 * out the footnotes of the source page.
 */
package com.dallator.xml.core.view.css.fragmentation;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.FootnoteManager;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.TableRowGroupBox;

import java.util.ArrayList;
import java.util.List;

abstract class MoveAction extends LayoutAction {
  
  protected Box firstBox;
  
  protected Box lastParentBox;
  
  protected Box lastBox;
  
  /**
   * The page of lastParentBox is captured only in the constructor, before any move.
   * setLastParentBox does not update it, so finish lays out the footnotes of the original page.
   */
  protected PageBox enclosingPage = null;

  public MoveAction(final Box firstBox, final Box lastParentBox, final Box lastBox) {
    super(firstBox.getViewRoot());
    this.firstBox = firstBox;
    this.lastParentBox = lastParentBox;
    this.lastBox = lastBox;
    if (lastParentBox.getPageBox() != null) {
      enclosingPage = lastParentBox.getPageBox();
    }
  }
  
  /**
   * Walks next siblings from lastParentBox and stops after lastBox. If lastBox is never reached,
   * every sibling to the end is collected. Table header and footer row groups are skipped and stay
   * where they are.
   */
  protected List collectBoxes(final Box lastParentBox, final Box lastBox) {
    Box current = lastParentBox;
    final List boxesToMove = new ArrayList();
    do {
      if (current.isTableRowGroup()) {
        TableRowGroupBox group = (TableRowGroupBox) current;
        if (!group.isTableHeaderGroup() && !group.isTableFooterGroup()) {
          boxesToMove.add(current);
        }
      } else {
        boxesToMove.add(current);
      }
      if (current == lastBox) {
        return boxesToMove;
      }
      
      current = current.getNextSibling();
    } while (current != null);
    return boxesToMove;
  }

  protected void moveChildren(final Box firstBox,
                              final Box lastParentBox,
                              final Box lastBox,
                              final List boxesToMove) {
    // If firstBox is empty, or lastParentBox compares greater than its last child, the boxes are
    // appended. If firstBox's first child compares greater than the last moved content (lastBox's
    // last child, or lastBox when it has none), they are prepended. Otherwise each box is inserted
    // in DOM order.
    if (!firstBox.hasChildren()
        || lastParentBox.compareBoxDomOrder(firstBox.getLastChild()) > 0) {
      appendBoxes(firstBox, boxesToMove);
    } else if (lastBox.hasChildren()
               && firstBox.getFirstChild().compareBoxDomOrder(lastBox.getLastChild()) > 0
               || !lastBox.hasChildren()
               && firstBox.getFirstChild().compareBoxDomOrder(lastBox) > 0) {
      prependBoxes(firstBox, boxesToMove);
    } else {
      insertBoxesInOrder(firstBox, boxesToMove);
    }
  }
  
  protected void appendBoxes(final Box firstBox, final List boxesToMove) {
    for (int i = 0; i < boxesToMove.size(); i++) {
      final Box b = (Box) boxesToMove.get(i);
      firstBox.appendChild(b);
      handleMovedBox(b);
    }
  }

  protected void prependBoxes(final Box firstBox, final List boxesToMove) {
    // The reference is taken once, so each box lands directly before the original first child and
    // the list order is kept.
    final Box refBox = firstBox.getFirstChild();
    for (int i = 0; i < boxesToMove.size(); i++) {
      firstBox.insertBefore((Box) boxesToMove.get(i), refBox);
      handleMovedBox((Box) boxesToMove.get(i));
    }
  }
  
  private void insertBoxesInOrder(final Box firstBox, final List boxesToMove) {
    for (int i = boxesToMove.size() - 1; i >= 0; i--) {
      firstBox.insertInDomOrder((Box) boxesToMove.get(i), true);
      handleMovedBox((Box) boxesToMove.get(i));
    }
  }
  
  protected abstract void handleMovedBox(Box box);
  
  @Override
  protected void finish() {
    // Descends from lastParentBox's first child while each box has the same page name as
    // firstBox's page. Reaching a box with another page name invalidates that page with state 2.
    PageBox pbox = firstBox.getPageBox();
    if (pbox != null) {
      BoxView fbox = (BoxView) lastParentBox.getFirstChild();
      while (fbox != null && pbox.getPageName().equals(fbox.getPageName())) { 
        fbox = (BoxView) fbox.getFirstChild();
      }
      if (fbox != null) {
        pbox.invalidate((short) 2);
      }
    }
    if (enclosingPage != null) {
      FootnoteManager fb = enclosingPage.getFootnoteBox();
      if (fb != null) {
        fb.layoutFootnotes();
      }
    }
  }

  public Box getLastParentBox() {
    return lastParentBox;
  }

  public void setLastParentBox(final Box lastParentBox) {
    this.lastParentBox = lastParentBox;
  }
  
  public Box getLastBox() {
    return lastBox;
  }

  public void setLastBox(final Box lastBox) {
    this.lastBox = lastBox;
  }
  
  public Box getFirstBox() {
    return firstBox;
  }

  public void setFirstBox(final Box firstBox) {
    this.firstBox = firstBox;
  }
}
