/*
 * Paints the shadow of an inline text box. It renders the text through the section manager at the
 * host's content position and feeds the result through the text-shadow filter. The cached painter
 * lives on the host box rather than on this effect, and opacity is always 1.
 */
package com.dallator.xml.core.view.effect;

import com.dallator.css.CssProperty;
import com.dallator.util.awt.GraphicsUtil;
import com.dallator.util.awt.Paintable;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.inline.LayoutBox;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Collections;
import java.util.List;

public class BoxShadow extends BoxEffect {

  private final LayoutBox host;

  public BoxShadow(LayoutBox box, InlineTextBox owner) {
    super(owner);
    host = box;
  }

  @Override
  public Paintable getCachedPainter() {
    return host.getCachedImage();
  }

  @Override
  public void setCachedPainter(Paintable shadow) {
    host.setCachedBitmap(shadow);
  }

  @Override
  public void clearCachedPainter() {
    host.setCachedBitmap(null);
  }

  @Override
  public float getOpacity() {
    return 1;
  }

  @Override
  public void paint(Graphics g) {
    // The content rectangle's x and y give the text origin. The cast requires the inherited box to
    // be an InlineTextBox.
    host.getOwner().getLayoutContext().getSectionManager()
      .paintText((InlineTextBox) box, (Graphics2D) g, host, host.getContentRectCopy().x, host.getContentRectCopy().y, true);
  }

  @Override
  public boolean hasFilter() {
    return true;
  }

  @Override
  public List<EffectRenderer.Filter> getFilterList() {
    // When the text-shadow value parses to nothing, the filter list is empty instead of null.
    EffectRenderer.ShadowList l = parseShadowList(host.getOwner().getCssValue(CssProperty.TEXT_SHADOW), box,
      getPixelScale(), 0.5f, null);
    return (l == null) ? Collections.<EffectRenderer.Filter>emptyList() : Collections.<EffectRenderer.Filter>singletonList(l);
  }

  @Override
  public FloatRect getLayoutBounds() {
    final FloatRect contentRect = host.getContentRectCopy();
    FloatRect clip;
    // Paginated layouts clip to the page's bleed area; continuous layouts clip to the container's
    // rectangle.
    if (box.getLayoutContext().isPaginated()) {
      clip = box.getPageArea().getBleedArea();
    } else {
      clip = box.getContinuousContainer().getRectangle();
    }
    FloatRect r = contentRect.intersectWith(clip);

    if (r.isEmpty()) {
      return r;
    }

    // The margin is padded by 6 beyond the filter outset, then scaled. With an outset of 4 and a
    // supersample scale of 2, each side grows by 20. An empty intersection returns earlier,
    // unpadded.
    GraphicsUtil.inflateRect(r, (getFilterOutset() + 6) * getSupersampleScale());
    return r;
  }
}
