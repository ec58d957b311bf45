package com.dallator.xml.core.form;

import com.dallator.util.TextUtils;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.decoration.DecoratedTextLayout;
import com.dallator.xml.core.view.decoration.DecorationLayout;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

/**
 * Paints the text of a text field or text area when no Swing component is used: the text in lines
 * of the box width (broken at line feeds, and at the width when wrapping), inside the padding, on
 * an optional background. The size follows the columns and rows unless a width or height is given.
 */
public class TextBlock {

  private final DecoratedTextLayout textRenderer;

  private String text = "";
  private Color textColor;
  private Color backgroundColor;
  private RenderableFont font;
  private FontRenderContext fontRenderContext;
  private float availableWidth = -1;
  private float availableHeight = -1;
  private boolean autoWidth = true;
  private boolean autoHeight = true;
  private int columns = 20;
  private int rows = 1;
  private boolean wrapping;
  private float spacing;
  private Insets padding = new Insets(0, 0, 0, 0);

  private final List<String> lines = new ArrayList<String>();
  private float lineHeight;
  private float ascent;
  private float contentWidth;
  private float contentHeight;

  public TextBlock(FormElement element) {
    textRenderer = element.getPageContext().getLayoutContext().getDecoratedTextLayout();
  }

  public void setText(String text) {
    this.text = text != null ? text : "";
  }

  public void setTextColor(Color textColor) {
    this.textColor = textColor;
  }

  public void setBackgroundColor(Color backgroundColor) {
    this.backgroundColor = backgroundColor;
  }

  public void setFont(RenderableFont font) {
    this.font = font;
  }

  /** The context the text is measured with; painting uses the target graphics' context. */
  public void setRenderContext(FontRenderContext fontRenderContext, AffineTransform transform) {
    this.fontRenderContext = fontRenderContext;
  }

  /** The content width, or -1 to take it from the columns. */
  public void setAvailableWidth(float availableWidth) {
    this.availableWidth = availableWidth;
  }

  /** The content height, or -1 to take it from the rows. */
  public void setAvailableHeight(float availableHeight) {
    this.availableHeight = availableHeight;
  }

  public void setAutoWidth(boolean autoWidth) {
    this.autoWidth = autoWidth;
  }

  public void setAutoHeight(boolean autoHeight) {
    this.autoHeight = autoHeight;
  }

  public void setColumns(int columns) {
    this.columns = columns;
  }

  public void setRows(int rows) {
    this.rows = rows;
  }

  public void setWrapping(boolean wrapping) {
    this.wrapping = wrapping;
  }

  /** Extra space between two lines. */
  public void setSpacing(float spacing) {
    this.spacing = spacing;
  }

  public void setPadding(Insets padding) {
    this.padding = padding != null ? padding : new Insets(0, 0, 0, 0);
  }

  public float getTotalWidth() {
    return contentWidth + padding.left + padding.right;
  }

  public float getTotalHeight() {
    return contentHeight + padding.top + padding.bottom;
  }

  /**
   * Computes the line breaks and the size; the font, text and render context must be set. A
   * column is half the font size wide, as for the Swing text field.
   */
  public void layout() {
    LineMetrics metrics = font.getLineMetrics("m", fontRenderContext);
    ascent = metrics.getAscent();
    lineHeight = metrics.getHeight() + spacing;

    contentWidth = (autoWidth || availableWidth < 0) ? Math.max(1, columns) * font.getSize() / 2f : availableWidth;

    lines.clear();
    for (String paragraph : text.split("\n", -1)) {
      if (!wrapping) {
        lines.add(paragraph);
        continue;
      }
      String rest = paragraph;
      do {
        int end = rest.isEmpty() ? 0 : font.findBreakIndex(rest, contentWidth, fontRenderContext);
        // at least one character per line, so a narrow box still makes progress
        end = Math.max(end, Math.min(1, rest.length()));
        lines.add(rest.substring(0, end));
        rest = rest.substring(end);
      } while (!rest.isEmpty());
    }
    if (!wrapping && lines.size() > 1) {
      // a single-line field shows its text on one line
      String joined = String.join(" ", lines);
      lines.clear();
      lines.add(joined);
    }

    int shownRows = Math.max(1, rows);
    if (autoHeight || availableHeight < 0) {
      contentHeight = (wrapping ? Math.max(shownRows, lines.size()) : shownRows) * lineHeight - spacing;
    } else {
      contentHeight = availableHeight;
    }
  }

  public void paint(Graphics2D graphics) {
    paint(graphics, 0, 0);
  }

  /**
   * Paints the block with its top left corner at x, y; lines below the content area are clipped.
   * Like TextLabel, the text takes its render context from the target graphics.
   */
  public void paint(Graphics2D graphics, float x, float y) {
    Graphics2D copy = (Graphics2D) graphics.create();
    if (backgroundColor != null) {
      copy.setColor(backgroundColor);
      copy.fill(new FloatRect(x, y, getTotalWidth(), getTotalHeight()));
    }
    if (font != null && textColor != null) {
      copy.clip(new FloatRect(x + padding.left, y + padding.top, contentWidth, contentHeight));
      float baseline = y + padding.top + ascent;
      for (String line : lines) {
        if (!TextUtils.isEmpty((CharSequence) line)) {
          AttributedString string = new AttributedString(line);
          string.addAttribute(TextAttribute.FONT, font);
          string.addAttribute(TextAttribute.FOREGROUND, textColor);
          DecorationLayout layoutState = textRenderer.createLayoutState();
          layoutState.setText(string);
          layoutState.setRenderContext(graphics.getFontRenderContext(), graphics.getTransform());
          layoutState.setX(x + padding.left);
          layoutState.setY(baseline);
          layoutState.paint(copy);
        }
        baseline += lineHeight;
      }
    }
    copy.dispose();
  }
}
