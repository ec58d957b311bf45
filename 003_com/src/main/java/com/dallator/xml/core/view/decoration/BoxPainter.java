package com.dallator.xml.core.view.decoration;

import java.awt.Color;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

/**
 * Fills the background of runs over the line height (or the font's ascent and descent when the
 * layout has no line top/bottom), reaching the layout's limits where the box continues.
 */
final class BoxPainter extends DecorationPainter {

  BoxPainter(DecoratedTextLayout owner) {
    super(owner);
  }

  @Override
  Color getColor(DecorationStyle run) {
    return run.background;
  }

  @Override
  DecorationShape createShape(DecorationStyle run, float x, float y, float width, Color color, boolean first,
      boolean last) {
    DecorationLayout request = owner.request;
    LineMetrics metrics = run.getMetrics(owner.renderContext);
    float left = first && request.backgroundStart && !Float.isNaN(request.leftLimit) ? request.leftLimit : x;
    float right = last && request.backgroundEnd && !Float.isNaN(request.rightLimit) ? request.rightLimit : x + width;
    float top = Float.isNaN(request.lineTop) ? y - metrics.getAscent() : request.lineTop;
    // an explicit bottom is the last row covered, hence the + 1
    float bottom = Float.isNaN(request.lineBottom)
        ? y + metrics.getDescent() + metrics.getLeading() : request.lineBottom + 1;
    if (owner.isScaled()) {
      // snapping every edge lets neighbouring boxes meet without gaps
      left = owner.transformer.roundX(left, owner.transform);
      right = owner.transformer.roundX(right, owner.transform);
      top = owner.transformer.roundY(top, owner.transform);
      bottom = owner.transformer.roundY(bottom, owner.transform);
    }
    if (right <= left || bottom <= top) {
      return null;
    }
    return new ShapeRun(new Rectangle2D.Float(left, top, right - left, bottom - top), color);
  }
}
