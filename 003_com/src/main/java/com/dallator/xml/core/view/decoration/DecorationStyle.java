package com.dallator.xml.core.view.decoration;

import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.view.css.decoration.LineStyle;

import java.awt.Color;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;

/**
 * The attributes of one run of text with a single style, as DecoratedTextLayout reads them from
 * the attributed text. fontName holds the run's text. Line metrics are measured on first use.
 */
final class DecorationStyle {

  String fontName;
  RenderableFont font;
  RenderableFont intendedFont;
  RenderableFont underlineFont;
  RenderableFont strikethroughFont;
  RenderableFont overlineFont;
  boolean rtl;

  float boundsX;
  float boundsY;
  float width;
  float height;

  Color background;
  Color foreground;

  Color underlineColor;
  LineStyle underlineStyle;
  Color secondaryUnderlineColor;
  LineStyle secondaryUnderlineStyle;
  float underlineOffset;
  float underlineThickness = -1;
  boolean underlineBelow;

  Color strikethroughColor;
  LineStyle strikethroughStyle;
  float strikethroughThickness = -1;

  Color overlineColor;
  LineStyle overlineStyle;
  float overlineThickness = -1;

  Marker marker;

  private LineMetrics metrics;
  private LineMetrics underlineMetrics;
  private LineMetrics strikeMetrics;
  private LineMetrics overlineMetrics;

  /** Metrics of the font the text was meant to have (the intended font, else the run's font). */
  LineMetrics getMetrics(FontRenderContext context) {
    if (metrics == null) {
      metrics = fontFor(null).getLineMetrics(fontName, context);
    }
    return metrics;
  }

  LineMetrics getUnderlineMetrics(FontRenderContext context) {
    if (underlineMetrics == null) {
      underlineMetrics = fontFor(underlineFont).getLineMetrics(fontName, context);
    }
    return underlineMetrics;
  }

  LineMetrics getStrikeMetrics(FontRenderContext context) {
    if (strikeMetrics == null) {
      strikeMetrics = fontFor(strikethroughFont).getLineMetrics(fontName, context);
    }
    return strikeMetrics;
  }

  LineMetrics getOverlineMetrics(FontRenderContext context) {
    if (overlineMetrics == null) {
      overlineMetrics = fontFor(overlineFont).getLineMetrics(fontName, context);
    }
    return overlineMetrics;
  }

  /** A decoration's own font wins, then the intended font, then the run's font. */
  private RenderableFont fontFor(RenderableFont decorationFont) {
    if (decorationFont != null) {
      return decorationFont;
    }
    return intendedFont != null ? intendedFont : font;
  }
}
