/*
 * Tracks page margin boxes whose content uses element(). matches decides which boxes belong to the
 * group, and each added or removed margin box is registered with, or dropped from, the anchor
 * registry as a user of its name and selector.
 */
package com.dallator.xml.core.view.css.anchors;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.MarginBox;
import com.dallator.xml.core.view.css.boxgroup.BoxGroup;

class MarginBoxListener extends BoxGroup {
  private AnchorRegistry manager = null;

  public MarginBoxListener(AnchorRegistry manager) {
    this.manager = manager;
  }

  @Override
  public boolean matches(BlockBox box) {
    if (box.isPageMarginBox()) {
      // The cast relies on the isPageMarginBox check above. A margin box without an element()
      // content spec does not join the group.
      String[] spec = manager.getOwner().getElementSpec((MarginBox) box);
      return spec != null;
    }
    else {
      return false;
    }
  }

  @Override
  public void onBoxAdded(BlockBox box) {
    super.onBoxAdded(box);
    MarginBox marginBox = (MarginBox) box;
    String[] spec = manager.getOwner().getElementSpec(marginBox);
    manager.addUser(marginBox, spec);
  }

  @Override
  public void onBoxRemoved(BlockBox box) {
    super.onBoxRemoved(box);
    MarginBox marginBox = (MarginBox) box;
    // The spec is read again from the box's current content, not remembered from onBoxAdded.
    String[] spec = manager.getOwner().getElementSpec(marginBox);
    manager.removeUsers(marginBox, spec);

  }

}
