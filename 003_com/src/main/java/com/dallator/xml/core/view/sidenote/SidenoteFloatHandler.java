package com.dallator.xml.core.view.sidenote;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.xml.core.view.layout.BoxContextHolder;
import com.dallator.xml.core.view.layout.BoxTreeBuilder;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.page.PageBox;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Side notes of the layout root: tells which elements are floated as side notes, places a side
 * note in the side-note area of its page and takes it out again when its content changes.
 */
public final class SidenoteFloatHandler extends BoxContextHolder {

  public SidenoteFloatHandler(ViewRoot context) {
    super(context);
  }

  /** @return whether the node is an element floated with {@code -ro-sidenote()} */
  public static boolean isSidenoteNode(Node node, ViewRoot root) {
    if (!(node instanceof Element)) {
      return false;
    }
    CascadedStyle style = root.getModel().getComputedStyle2((Element) node);
    return style != null && style.getValue(CssProperty.FLOAT).isFunction(CssFunction.RO_SIDENOTE);
  }

  /**
   * Places the side note whose call is the box in the side-note area of the page, on the side the
   * note asks for (the other side when the page has no side-note area there): the note's element
   * gets a block box at the end of the area's content container, linked to the note's data as the
   * box it was placed in. A note already placed on this page stays; one placed elsewhere is taken
   * out there first.
   */
  public void moveToPage(PageBox page, LayoutBox box) {
    SidenoteBox data = box.getSidenoteOwnerData();
    if (data == null || !(data.getBox().getElement() instanceof Element)) {
      return;
    }
    LayoutBox placed = data.getParent();
    if (placed != null && placed != box && !placed.isDetached()) {
      if (placed.getPageBox() == page) {
        return;
      }
      removeSidenote(box);
    }
    boolean left = isLeftSide(data.getSide(), page);
    BoxTreeBuilder builder = getBoxTreeBuilder();
    if (!builder.needsSideNoteArea(page, left)) {
      if (!builder.needsSideNoteArea(page, !left)) {
        return;
      }
      left = !left;
    }
    LayoutBox container = page.getSideNote(left).getFirstChildBox();
    if (container == null) {
      return;
    }
    LayoutBox note = builder.createBox(data.getBox().getElement(), container, BoxTreeBuilder.appendLinker);
    if (note == null) {
      return;
    }
    note.setSidenoteData(data);
    data.setParent(note);
    data.setPlaced(true);
    container.invalidateLayoutUpward();
  }

  /**
   * @return whether a note of the given side goes into the left margin of the page: left and verso
   *         name it, inside is the left margin of a right page, outside the one of a left page;
   *         right, recto and anything else give the right margin
   */
  private static boolean isLeftSide(CssKeyword side, PageBox page) {
    if (side == null) {
      return false;
    }
    switch (side) {
      case LEFT:
      case VERSO:
        return true;
      case INSIDE:
        return !page.isLeftPage();
      case OUTSIDE:
        return page.isLeftPage();
      default:
        return false;
    }
  }

  /**
   * Unlinks the side note of the box from the box it was placed in, removes that placed box and
   * invalidates the layout of the area it sat in and of the box itself.
   */
  public void removeSidenote(LayoutBox box) {
    SidenoteBox data = box.getSidenoteOwnerData();
    if (data == null) {
      return;
    }
    LayoutBox placed = data.getParent();
    data.setParent((LayoutBox) null);
    data.setPlaced(false);
    if (placed != null && placed != box && !placed.isDetached()) {
      SidenoteBox placedData = placed.getSidenoteOwnerData();
      if (placedData != null) {
        placedData.setParent((LayoutBox) null);
      }
      LayoutBox area = placed.getParent();
      placed.detachChain();
      placed.setSidenoteData((Sidenote) null);
      if (area != null && !area.isDetached()) {
        area.invalidateLayoutUpward();
      }
    }
    if (!box.isDetached()) {
      box.invalidateLayoutUpward();
    }
  }
}
