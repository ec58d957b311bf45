package com.dallator.xml.core.view.sidenote;

import com.dallator.css.CssFunction;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.xml.core.view.layout.BoxContextHolder;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Side notes of the layout root: tells which elements are floated as side notes and takes a side
 * note out of the box where it was placed when its content changes.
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
