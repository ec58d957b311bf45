/*
 * Holds the boxes of one DOM node in two doubly linked lists, threaded through each box's own next
 * and previous entry fields. Boxes with a pseudo combination go to gcList and the rest go to
 * mainList. New boxes are pushed at the head. The pseudo combination picks the list in both add
 * and remove, so it must not change while the box is registered. Queries walk these lists, and
 * MAIN_AND_RO_GC further limits gc boxes to those with an edge pseudo.
 */
package com.dallator.xml.core.view.events;

import com.dallator.xml.core.view.layout.LayoutBox;

import java.util.ArrayList;

import org.w3c.dom.Node;

final class NodeBucket {

  /**
   * List heads. A null head means that list is empty.
   */
  private LayoutBox mainList;
  private LayoutBox gcList;


  /**
   * Constant-time push at the head. Because the link fields live in the box, a box can be in only
   * one list at a time.
   */
  public void add(LayoutBox box) {
    if (box.getPseudoCombination() != null) {
      if (gcList != null) {
        box.setNextEntry(gcList);
        gcList.setPreviousEntry(box);
      }
      gcList = box;
    } else {
      if (mainList != null) {
        box.setNextEntry(mainList);
        mainList.setPreviousEntry(box);
      }
      mainList = box;
    }
  }

  public void remove(LayoutBox box) {
    if (box.getPseudoCombination() != null) {
      // Removing the head promotes its successor and clears the new head's back link.
      if (box == gcList) {
        gcList = box.getNextEntry();
        if (gcList != null) {
          gcList.setPreviousEntry(null);
          box.setNextEntry(null);
        }
      } else {
        // A non-head box is unlinked through its previous entry. A non-head box without a previous
        // entry is left as it is.
        LayoutBox pred = box.getPreviousEntry();
        if (pred != null) {
          LayoutBox succ = box.getNextEntry();
          pred.setNextEntry(succ);
          if (succ != null) {
            succ.setPreviousEntry(pred);
            box.setNextEntry(null);
          }
          box.setPreviousEntry(null);
        }
      }
    } else {
      if (box == mainList) {
        mainList = box.getNextEntry();
        if (mainList != null) {
          mainList.setPreviousEntry(null);
          box.setNextEntry(null);
        }
      } else {
        LayoutBox pred = box.getPreviousEntry();
        if (pred != null) {
          LayoutBox succ = box.getNextEntry();
          pred.setNextEntry(succ);
          if (succ != null) {
            succ.setPreviousEntry(pred);
            box.setNextEntry(null);
          }
          box.setPreviousEntry(null);
        }
      }
    }
  }

  public boolean isEmpty() {
    return mainList == null && gcList == null;
  }

  /**
   * Any plain box satisfies a scope that includes main. For gc, MAIN_AND_RO_GC needs a gc box with
   * an edge pseudo, while GC and ALL need only a non-empty gcList. For example, MAIN on a bucket
   * holding only gc boxes gives false.
   */
  public boolean matchesScope(HitIndex.Scope scope) {

    if (scope.includesMain) {
      if (mainList != null) {
        return true;
      }
    }

    if (scope.includesGc) {
      if (scope == HitIndex.Scope.MAIN_AND_RO_GC) {
        for (LayoutBox box = gcList; box != null; box = box.getNextEntry()) {
          if (box.hasEdgePseudo()) {
            return true;
          }
        }
        return false;
      }
      return gcList != null;
    } else {
      return false;
    }
  }

  /**
   * Matches only pseudo-content boxes whose pseudo content belongs to the given node, under the
   * same scope rules as matchesScope.
   */
  public boolean containsNode(Node node, HitIndex.Scope scope) {
    if (scope.includesMain) {
      for (LayoutBox box = mainList; box != null; box = box.getNextEntry()) {
        if (matchesNode(box, node)) {
          return true;
        }
      }
    }
    if (scope.includesGc) {
      LayoutBox box = gcList;
      boolean restrict = scope == HitIndex.Scope.MAIN_AND_RO_GC;
      while (box != null) {
        if (matchesNode(box, node) && (!restrict || box.hasEdgePseudo())) {
          return true;
        }
        box = box.getNextEntry();
      }
    }
    return false;
  }

  private boolean matchesNode(LayoutBox box, Node node) {
    return box.isPseudoContent() && box.getPseudoContent().getNode() == node;
  }

  /**
   * Pushes plain boxes first, then gc boxes, each in list order (newest first). HitIndex sorts
   * afterwards.
   */
  public void collectTo(HitIndex.Scope scope, HitIndex index) {
    if (scope.includesMain) {
      for (LayoutBox box = mainList; box != null; box = box.getNextEntry()) {
        index.addScratch(box);
      }
    }
    if (scope.includesGc) {
      LayoutBox box = gcList;
      boolean restrict = scope == HitIndex.Scope.MAIN_AND_RO_GC;
      while (box != null) {
        if (!restrict || box.hasEdgePseudo()) {
          index.addScratch(box);
        }
        box = box.getNextEntry();
      }
    }
  }

  @Override
  public String toString() {
    final ArrayList<LayoutBox> boxes = new ArrayList<LayoutBox>();

    for (LayoutBox box = mainList; box != null; box = box.getNextEntry()) {
      boxes.add(box);
    }
    for (LayoutBox box = gcList; box != null; box = box.getNextEntry()) {
      boxes.add(box);
    }

    // A null comparator sorts by LayoutBox's natural order.
    boxes.sort(null);
    return boxes.toString();
  }
}
