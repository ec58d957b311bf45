/*
 * Records one running element under its name within a group, with a cache of the box it was laid
 * out into and that box's page number. Entries order themselves by DOM document position, and
 * RunningEntryCollection uses this to sort them.
 */
package com.dallator.xml.core.view.css.anchors;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageBox;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class RunningEntry implements Comparable<RunningEntry> {

  private RunningGroup group;

  private Element element;
  private String name;

  // cache for page number access
  private BlockBox pageBox;
  /**
   * Stays -1 until updatePageNumber finds a page. RunningManager.onPageChanged passes this value
   * to invalidateRange as the old page, so a first placement on page 4 restyles the group's margin
   * boxes from the start up to page 4.
   */
  private int pageNumber = -1;

  RunningEntry(RunningGroup group, Element element, String name) {
    this.group = group;
    this.element = element;
    this.name = name;
  }

  public Element getElement() {
    return element;
  }

  public String getName() {
    return name;
  }

  /**
   * A new box can change which entry each margin box of the group selects, so the group's margin
   * boxes are restyled before the cached page number is refreshed.
   */
  public void setPageBox(BlockBox pageBox) {
    if (pageBox != this.pageBox) {
      this.pageBox = pageBox;
      group.invalidatePageBoxes();
      updatePageNumber();
    }
  }

  public BlockBox getPageBox() {
    return pageBox;
  }

  public int getPageNumber() {
    return pageNumber;
  }

  /**
   * Returns false and keeps the old cached number when there is no box or the box is not yet on a
   * page.
   */
  public boolean updatePageNumber() {
    if (pageBox != null) {
      PageBox parentPageBox = pageBox.getPageBox();
      if (parentPageBox != null) {
        pageNumber = parentPageBox.getPageNumber();
        return true;
      }
    }
    return false;
  }


  public RunningGroup getGroup() {
    return group;
  }

  @Override
  public int compareTo(RunningEntry o) {

    // compareDocumentPosition describes the argument relative to this element. If the argument
    // precedes or contains this element, this one sorts after it; if it follows or is contained by
    // it, this one sorts before. The same node, a disconnected node or any other flag combination
    // compares equal.
    switch (element.compareDocumentPosition(o.getElement())) {
      case Node.DOCUMENT_POSITION_PRECEDING:
        return 1;

      case Node.DOCUMENT_POSITION_FOLLOWING:
        return -1;

      case Node.DOCUMENT_POSITION_CONTAINS | Node.DOCUMENT_POSITION_PRECEDING:
        return 1;

      case Node.DOCUMENT_POSITION_CONTAINED_BY | Node.DOCUMENT_POSITION_FOLLOWING:
        return -1;


    }

    return 0;
  }
}
