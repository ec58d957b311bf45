/*
 * Orders layout boxes by z-index, lowest first, and breaks some ties between page margin boxes.
 */
package com.dallator.xml.core.view.effect;

import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.page.PageBox;

import java.util.Comparator;

final class LayerOrder implements Comparator<LayoutBox> {

  static final LayerOrder INSTANCE = new LayerOrder();

  public int compare(LayoutBox a, LayoutBox b) {
    final int za = a.getZIndex();
    final int zb = b.getZIndex();
    final int compareByZ = Integer.compare(za, zb);
    if (compareByZ != 0) {
      return compareByZ;
    }
    final LayoutBox parent = a.getParent();
    // On a page whose direction is not left-to-right, siblings that are margin boxes of different
    // kinds are ordered by the ordinal of their page area type. All other ties compare as equal.
    if (parent != null && parent.isPage2() && b.getParent() == parent) {
      final PageBox page = (PageBox) parent;
      if (!page.isDirectionLtr()) {
        final PageBox.MarginBoxKind aa = PageBox.getMarginBoxKind(a);
        final PageBox.MarginBoxKind ab = PageBox.getMarginBoxKind(b);
        if (aa != null && ab != null && ab != aa) {
          return aa.getPageAreaType().ordinal() - ab.getPageAreaType().ordinal();
        }
      }
    }
    return 0;
  }
}
