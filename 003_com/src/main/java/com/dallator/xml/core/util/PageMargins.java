/*
 * Layout info for one page: it holds the layout of the page content and a map from each margin
 * type to that margin box's layout. Two pages compare equal when their base data, content and
 * margin boxes all match.
 */
package com.dallator.xml.core.util;

import com.dallator.css.dom.CSSMarginRuleImpl.PageMarginType;
import com.dallator.util.ClassNames;

import java.awt.Rectangle;
import java.util.Map;

/**
 * ElementLayoutInfo for the page's content, as well as the optional
 * margin boxes.
 */
public class PageMargins extends ElementLayoutInfo {

  private ElementLayoutInfo content;
  private Map<PageMarginType, ElementLayoutInfo> marginBoxes;

  public PageMargins(Rectangle[] lines, ElementLayoutInfo content,
      Map<PageMarginType, ElementLayoutInfo> marginBoxes, int page) {
    // The base class gets null for its first two arguments; only the line rectangles and the page
    // number are passed on.
    super(null, null, lines, page);

    this.content = content;
    this.marginBoxes = marginBoxes;
  }

  public ElementLayoutInfo getContent() {
    return this.content;
  }

  public ElementLayoutInfo getMarginBox(PageMarginType type) {
    // Null when the map has no entry for that type.
    return this.marginBoxes.get(type);
  }

  @Override
  public boolean equals(Object o) {
    // The cast relies on super.equals having returned true for o.
    if (super.equals(o)) {
      PageMargins margins = (PageMargins) o;
      if (margins.getContent().equals(this.content)) {
        return marginBoxesEqual(margins);
      }
    }
    return false;
  }

  private boolean marginBoxesEqual(PageMargins margins) {
    Map<PageMarginType, ElementLayoutInfo> otherBoxes = margins.marginBoxes;
    // The maps are equal when their sizes match and every key of the other map has an equal value
    // here; a key missing here yields null, which is then compared against the other map's value.
    if (otherBoxes.size() == this.marginBoxes.size()) {
      for (PageMarginType t : otherBoxes.keySet()) {
        ElementLayoutInfo other = otherBoxes.get(t);
        ElementLayoutInfo own = this.marginBoxes.get(t);
        if (!ClassNames.areEqual(own, other)) {
          return false;
        }
      }
      return true;
    }
    return false;
  }
}
