/*
 * Paints a string at an origin inside a content box whose extent comes from the given insets and
 * size, not from measuring the text. paint drops invisible characters when the painter does not
 * render them. It then takes one of two paths: a TextLayout path with bidi, kerning and ligature
 * attributes, or a direct drawString path that may drop bold or italic, shear for synthetic italic
 * and stretch the text to the content width. Each path that changes the transform saves it first
 * and restores it after drawing.
 */
package com.dallator.xml.core.view.decoration;

import com.dallator.util.ClassNames;
import com.dallator.util.TextUtils;
import com.dallator.util.awt.GraphicsUtil;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.view.effect.RenderingHintKeys;
import com.dallator.xml.core.view.font.VisibilityState;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.Map;

final class TextRun extends DecorationShape {
  /**
   * Holds kerning and ligatures set to 0, which turns both off.
   */
  private static final Map<TextAttribute, Integer> DEFAULT_ATTRIBUTES = new HashMap<TextAttribute, Integer>();

  /**
   * True only when ClassNames.isVersionAtLeast accepts 9 but not 12 and
   * GraphicsUtil.NATIVE_OBLIQUE is false; italic text is then sheared by hand in paint.
   */
  private static final boolean SYNTHETIC_ITALIC = ClassNames.isVersionAtLeast(9)
      && !ClassNames.isVersionAtLeast(12)
      && !GraphicsUtil.NATIVE_OBLIQUE;

  static {
    DEFAULT_ATTRIBUTES.put(TextAttribute.KERNING, 0);
    DEFAULT_ATTRIBUTES.put(TextAttribute.LIGATURES, 0);
  }

  /**
   * The getters add origin, inset and content size; for example originX 10, leftInset 2 and
   * contentWidth 30 give minX 12 and maxX 42.
   */
  private final float originX;
  private final float originY;
  private final String text;
  private final RenderableFont painter;
  private final Color color;
  private final float leftInset;
  private final float topInset;
  private final float contentWidth;
  private final float contentHeight;
  private final boolean useTextLayout;
  private final boolean fixedWidth;

  public TextRun(float originX, float originY, String text, RenderableFont painter, Color color, float leftInset,
                 float topInset, float contentWidth, float contentHeight, boolean useTextLayout,
                 boolean fixedWidth) {
    this.originX = originX;
    this.originY = originY;
    this.text = text;
    this.painter = painter;
    this.color = color;
    this.leftInset = leftInset;
    this.topInset = topInset;
    this.contentWidth = contentWidth;
    this.contentHeight = contentHeight;
    this.useTextLayout = useTextLayout;
    this.fixedWidth = fixedWidth;
  }

  @Override
  public float getMinX() {
    return originX + leftInset;
  }

  @Override
  public float getMinY() {
    return originY + topInset;
  }

  @Override
  public float getMaxX() {
    return originX + leftInset + contentWidth;
  }

  @Override
  public float getMaxY() {
    return originY + topInset + contentHeight;
  }

  @Override
  public final boolean isShape() {
    return false;
  }

  @Override
  public void paint(Graphics2D g) {
    // Empty text returns before the graphics are touched; the same holds when only invisible
    // characters were present and the painter does not render them.
    if (TextUtils.isEmpty(text)) {
      return;
    }
    String text = this.text;
    if (!painter.rendersInvisible()) {
      text = TextUtils.removeInvisible(text);
      if (TextUtils.isEmpty(text)) {
        return;
      }
    }
    g.setColor(color);
    painter.applyFont(g);


    if (useTextLayout && !painter.bypassesTextLayout()) {
      AffineTransform transform = g.getTransform();
      g.translate(originX, originY);

      GraphicsUtil.normalizeGraphicsScale(g);

      // Negative BIDI_EMBEDDING values are override levels, so -2 forces left-to-right and -1, set
      // below, forces right-to-left.
      HashMap<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>(4, 1F);
      attributes.put(TextAttribute.FONT, g.getFont());
      attributes.put(TextAttribute.BIDI_EMBEDDING, -2);
      attributes.put(TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_LTR);
      attributes.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);

      // The hints are compared by reference, so only the Boolean.TRUE instance enables ligatures,
      // and right-to-left also needs the second key to be TRUE.
      if (g.getRenderingHint(RenderingHintKeys.BOOLEAN_KEY_ONE) == Boolean.TRUE) {
        attributes.put(TextAttribute.LIGATURES, TextAttribute.LIGATURES_ON);
        if (g.getRenderingHint(RenderingHintKeys.BOOLEAN_KEY_TWO) == Boolean.TRUE) {
          attributes.put(TextAttribute.BIDI_EMBEDDING, -1);
          attributes.put(TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_RTL);
        }
      }

      TextLayout layout = new TextLayout(text, attributes, g.getFontRenderContext());

      // shrink the layout horizontally to the advance of the non-bold font
      boolean smallCaps = painter.isSmallCaps();
      if (smallCaps) {
        // Small caps are dropped here when a color mode is set and not displayed, which is the
        // opposite of the drawString path below.
        VisibilityState mode = (VisibilityState) g.getRenderingHint(RenderingHintKeys.COLOR_MODE_KEY);
        if (mode != null && !mode.getDisplayed()) {
          smallCaps = false;
        }
      }
      if (smallCaps) {
        attributes.put(TextAttribute.FONT, g.getFont().deriveFont(g.getFont().getStyle() & ~Font.BOLD));
        TextLayout smallCapsLayout = new TextLayout(text, attributes, g.getFontRenderContext());
        // If the bold layout advances 110 and the non-bold one 100, the factor is about 0.909 and
        // the x scale makes the bold text fill 100; a zero layout advance yields Infinity or NaN,
        // which fails the test and leaves the scale as it is.
        double factor = smallCapsLayout.getAdvance() / layout.getAdvance();
        if (factor < 0.999) {
          g.scale(factor, 1.0);
        }
      }

      layout.draw(g, 0, 0);

      // Restoring the saved transform undoes both the translation and any small-caps scaling.
      g.setTransform(transform);
    } else {
      // Without a width, or for a painter that is neither scalable nor outline-based, the text is
      // drawn at the origin with no style or width changes.
      if (contentWidth != 0 && (painter.isScalable(g) || painter.hasOutlines())) {

        AffineTransform transform = g.getTransform();
        g.translate(originX, originY);
        boolean restoreFont = false;
        Font oldFont = null;
        Font font = g.getFont();
        VisibilityState mode = (VisibilityState) g.getRenderingHint(RenderingHintKeys.COLOR_MODE_KEY);
        // Both style changes apply only when a color mode is present, small caps when it is not
        // displayed and oblique when it is not printable; synthetic italic adds the oblique case
        // for italic painters otherwise.
        boolean smallCaps = painter.isSmallCaps() && mode != null && !mode.getDisplayed();
        boolean oblique = painter.isItalic() && mode != null && !mode.getPrintable();
        boolean syntheticItalic = SYNTHETIC_ITALIC && !oblique && painter.isItalic();
        oblique = oblique || syntheticItalic;
        if (smallCaps || oblique) {
          int style = g.getFont().getStyle();
          if (smallCaps) {
            style &= ~Font.BOLD;
          }
          if (oblique) {
            style &= ~Font.ITALIC;

            if (syntheticItalic) {
                // With x' = x + shx * y, a glyph point 10 units above the baseline (y = -10) moves
                // 1.8 right, slanting the text, and the 0.97 scale narrows it slightly.
                final double factor = 0.18;
                g.shear(-1 * factor, 0.0);
                g.scale(0.97, 1.0);
            }
          }
          // The old font is saved only when the style changed, so restoreFont guards the reset
          // below.
          oldFont = g.getFont();
          font = g.getFont().deriveFont(style);
          g.setFont(font);
          restoreFont = true;
        }

        GraphicsUtil.normalizeGraphicsScale(g);

        // stretch the text to the laid out content width
        if (!fixedWidth && painter.isScalable(g) && g.getRenderingHint(RenderingHintKeys.BOOLEAN_KEY_ONE) != Boolean.TRUE) {
          double width = GraphicsUtil.getStringBoundsSafe(
              font,
              text,
              new FontRenderContext(null, g.getFontRenderContext().getAntiAliasingHint(),
                  g.getFontRenderContext().getFractionalMetricsHint())).getWidth();
          double factor = contentWidth / width;
          if (Math.abs(factor - 1.0) > 0.001) {
            g.scale(factor, 1.0);
          }
        }

        // Drawn at 0,0 because the origin was applied to the transform above.
        painter.drawString(g, text, 0, 0);

        if (restoreFont) {
          g.setFont(oldFont);
        }
        g.setTransform(transform);
      } else {
        // Draws at the origin in the caller's transform, with the color and font set above.
        painter.drawString(g, text, originX, originY);
      }
    }
  }

}
