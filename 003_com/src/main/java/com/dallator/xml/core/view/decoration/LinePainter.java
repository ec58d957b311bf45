package com.dallator.xml.core.view.decoration;

import com.dallator.util.awt.PixelSnapper;
import com.dallator.xml.core.view.css.decoration.LineStyle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.LineMetrics;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

/**
 * Draws one kind of text decoration line (underline, secondary underline, strikethrough or
 * overline) under a group of runs. A forced style, when given, wins over the runs' styles.
 */
final class LinePainter extends DecorationPainter {

  private final DecorationType type;
  private final LineStyle forcedStyle;

  LinePainter(DecoratedTextLayout owner, DecorationType type, LineStyle forcedStyle) {
    super(owner);
    this.type = type;
    this.forcedStyle = forcedStyle;
  }

  @Override
  Color getColor(DecorationStyle run) {
    switch (type) {
      case UNDERLINE: return run.underlineColor;
      case SECONDARY_UNDERLINE: return run.secondaryUnderlineColor;
      case STRIKETHROUGH: return run.strikethroughColor;
      case OVERLINE: return run.overlineColor;
      default: return null;
    }
  }

  private LineStyle styleOf(DecorationStyle run) {
    if (forcedStyle != null) {
      return forcedStyle;
    }
    LineStyle style;
    switch (type) {
      case UNDERLINE: style = run.underlineStyle; break;
      case SECONDARY_UNDERLINE: style = run.secondaryUnderlineStyle; break;
      case STRIKETHROUGH: style = run.strikethroughStyle; break;
      case OVERLINE: style = run.overlineStyle; break;
      default: style = null;
    }
    return style != null ? style : LineStyle.SOLID;
  }

  /** Wavy lines are 3 device pixels thick; other lines take the run's thickness or the font's. */
  private float thicknessOf(DecorationStyle run, LineStyle style) {
    if (style == LineStyle.WAVY || style == LineStyle.WIGGLY) {
      double scaleY = owner.transform != null ? owner.transform.getScaleY() : 1.0;
      return (float) (3f * owner.viewContext.getPixelScale() / scaleY);
    }
    switch (type) {
      case UNDERLINE:
      case SECONDARY_UNDERLINE:
        return run.underlineThickness >= 0 ? run.underlineThickness
            : run.getUnderlineMetrics(owner.renderContext).getUnderlineThickness();
      case STRIKETHROUGH:
        return run.strikethroughThickness >= 0 ? run.strikethroughThickness
            : run.getStrikeMetrics(owner.renderContext).getStrikethroughThickness();
      case OVERLINE:
        return run.overlineThickness >= 0 ? run.overlineThickness
            : run.getOverlineMetrics(owner.renderContext).getUnderlineThickness();
      default:
        return 0;
    }
  }

  /** Distance of the line's middle from the baseline (positive downwards). */
  private float offsetOf(DecorationStyle run) {
    switch (type) {
      case UNDERLINE:
      case SECONDARY_UNDERLINE: {
        LineMetrics metrics = run.getUnderlineMetrics(owner.renderContext);
        // an underline "under" the text sits below the descenders
        float offset = run.underlineBelow ? metrics.getDescent() : metrics.getUnderlineOffset();
        return offset + run.underlineOffset;
      }
      case STRIKETHROUGH:
        return run.getStrikeMetrics(owner.renderContext).getStrikethroughOffset();
      case OVERLINE:
        return -run.getOverlineMetrics(owner.renderContext).getAscent();
      default:
        return 0;
    }
  }

  private boolean continuesAtStart() {
    DecorationLayout request = owner.request;
    switch (type) {
      case UNDERLINE: return request.underlineStart;
      case STRIKETHROUGH: return request.strikethroughStart;
      case OVERLINE: return request.overlineStart;
      default: return false;
    }
  }

  private boolean continuesAtEnd() {
    DecorationLayout request = owner.request;
    switch (type) {
      case UNDERLINE: return request.underlineEnd;
      case STRIKETHROUGH: return request.strikethroughEnd;
      case OVERLINE: return request.overlineEnd;
      default: return false;
    }
  }

  @Override
  DecorationShape createShape(DecorationStyle run, float x, float y, float width, Color color, boolean first,
      boolean last) {
    DecorationLayout request = owner.request;
    LineStyle style = styleOf(run);
    float thickness = thicknessOf(run, style);
    float midY = y + offsetOf(run);
    float startX = first && continuesAtStart() && !Float.isNaN(request.leftLimit) ? request.leftLimit : x;
    float endX = last && continuesAtEnd() && !Float.isNaN(request.rightLimit) ? request.rightLimit : x + width;

    // a piece narrower than a quarter of the thickness is left out, a short one is widened
    if (endX - startX < thickness / 4f) {
      return null;
    }
    if (endX - startX < 2f * thickness) {
      float delta = (2f * thickness - (endX - startX)) / 2f;
      startX -= delta;
      endX += delta;
    }
    if (owner.isScaled()) {
      PixelSnapper snapper = owner.transformer;
      float deviceThickness = snapper.applyRounding(thickness, PixelSnapper.ZERO_SNAP, true, true, owner.transform);
      thickness = snapper.untransformValue(deviceThickness, true, true, owner.transform);
      startX = snapper.roundX(startX, owner.transform);
      endX = snapper.roundX(endX, owner.transform);
      midY = snapper.roundY(midY, owner.transform);
    }

    boolean wavy = style == LineStyle.WAVY || style == LineStyle.WIGGLY;
    // solid and double lines are stroked with square ends pulled in by half the thickness
    float inset = wavy || style == LineStyle.DOTTED || style == LineStyle.DASHED ? 0f : thickness / 2f;
    float left = startX + inset;
    float right = endX - inset;
    Shape shape;
    Stroke stroke;
    switch (style) {
      case WAVY:
      case WIGGLY:
        shape = new Rectangle2D.Float(startX, midY - thickness / 2f, endX - startX, thickness);
        stroke = null;
        break;
      case DOUBLE: {
        Path2D.Float path = new Path2D.Float();
        path.moveTo(left, midY - thickness);
        path.lineTo(right, midY - thickness);
        path.moveTo(left, midY + thickness);
        path.lineTo(right, midY + thickness);
        shape = path;
        stroke = new BasicStroke(thickness);
        break;
      }
      case DOTTED:
        shape = new Line2D.Float(left, midY, right, midY);
        stroke = new BasicStroke(thickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f,
            new float[] {thickness, thickness}, 0f);
        break;
      case DASHED:
        shape = new Line2D.Float(left, midY, right, midY);
        stroke = new BasicStroke(thickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f,
            new float[] {4 * thickness, 4 * thickness}, 0f);
        break;
      default:
        shape = new Line2D.Float(left, midY, right, midY);
        stroke = new BasicStroke(thickness);
    }
    if (wavy) {
      Paint paint = owner.createTexturePaint(startX, midY - thickness / 2f, color);
      return new ShapeRun(shape, paint);
    }
    return new ShapeRun(shape, color, stroke);
  }
}
