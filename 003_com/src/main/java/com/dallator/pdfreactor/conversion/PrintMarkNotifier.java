package com.dallator.pdfreactor.conversion;

import com.dallator.xml.core.view.effect.Painter;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.page.PageBox;

import java.awt.Graphics2D;

/**
 * Painter that marks the areas of each page (page, bleed, margin, trim, art and crop area) over its
 * content, drawn by the layout root's {@link com.dallator.xml.core.view.page.ColorSwatchPainter}.
 */
public class PrintMarkNotifier implements Painter {

  @Override
  public void paintContent(LayoutBox node, Graphics2D g) {
    // the marks go over the content
  }

  @Override
  public void paintOverlay(LayoutBox node, Graphics2D g) {
    if (node instanceof PageBox) {
      node.getLayoutContext().getColorSwatchPainter().paint(g, (PageBox) node);
    }
  }

  /** The marks belong to the pages of the document, not to the views of embedded documents. */
  @Override
  public PaintScope getScope() {
    return PaintScope.NONE;
  }
}
