/*
 * Paints one text run in one of three ways. With layoutEnabled it shapes the text through
 * TextLayout, with bidi and ligatures taken from rendering hints. When spacing is non-zero and the
 * font needs a fallback or is an AwtTextFont, it uses drawString, stretched horizontally to fill
 * spacing. Otherwise it uses plain drawString at posX, posY. The first two paths translate to the
 * run's origin, apply AwtUtils.computeAndApplyScale, and put back the saved transform when they
 * finish.
 */
package com.dallator.xml.core.view.css.decoration;

import com.dallator.util.StringUtils;
import com.dallator.util.SystemUtils;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.font.AwtTextFont;
import com.dallator.util.font.TextFont;
import com.dallator.xml.core.view.css.paint.RenderingHintKeys;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.Map;

final class TextRun2 extends Decoration {

  // Kerning and ligatures off, used when measuring the soft hyphen
  private static final Map<TextAttribute, Integer> attributeDefaults = new HashMap<TextAttribute, Integer>();

  static {
    attributeDefaults.put(TextAttribute.KERNING, Integer.valueOf(0));
    attributeDefaults.put(TextAttribute.LIGATURES, Integer.valueOf(0));
  }

  private final float posX;
  private final float posY;
  private final TextFont fontSpec;
  private final Paint paint;
  private final String text;
  private final float width;
  private final float ascent;
  private final float spacing;
  private final float descent;
  private final boolean layoutEnabled;
  private final boolean stretchAllowed;

  public TextRun2(float posX, float posY, String text, TextFont fontSpec, Paint paint, float width, float ascent, float spacing, float descent, boolean layoutEnabled, boolean stretchAllowed) {
    this.posX = posX;
    this.posY = posY;
    this.text = text;
    this.fontSpec = fontSpec;
    this.paint = paint;
    this.width = width;
    this.ascent = ascent;
    this.spacing = spacing;
    this.descent = descent;
    this.layoutEnabled = layoutEnabled;
    this.stretchAllowed = stretchAllowed;
  }

  @Override
  public float getX() {
    return posX + width;
  }

  @Override
  public float getY() {
    return posY + ascent;
  }

  @Override
  public float getWidth4() {
    // The reported box spans from posX + width to posX + width + spacing across, and from posY +
    // ascent to posY + ascent + descent down.
    return posX + width + spacing;
  }

  @Override
  public float getHeight() {
    return posY + ascent + descent;
  }

  @Override
  public void paint(Graphics2D g) {

    // A null text paints nothing, and the graphics state is left unchanged.
    if (text == null) return;
    g.setPaint(paint);
    // The font has to be applied first, because the layout attributes read it back from
    // g.getFont().
    fontSpec.applyTo(g);

    if (layoutEnabled) {

      // Rendering through TextLayout

      AffineTransform oldTransform = g.getTransform();
      g.translate(posX, posY);
      AwtUtils.computeAndApplyScale(g);

      Map<TextAttribute, Object> attrs = new HashMap<TextAttribute, Object>(4, 1);
      attrs.put(TextAttribute.FONT, g.getFont());
      // A negative BIDI_EMBEDDING is an override: -2 forces left-to-right and -1 forces
      // right-to-left, whatever the characters' own direction.
      attrs.put(TextAttribute.BIDI_EMBEDDING, -2);
      attrs.put(TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_LTR);
      attrs.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);

      // Ligatures, and the right-to-left override, apply only when the booleanKey hint is TRUE;
      // the flagKey hint matters only inside that case.
      if (g.getRenderingHint(RenderingHintKeys.booleanKey) == Boolean.TRUE) {

        attrs.put(TextAttribute.LIGATURES, TextAttribute.LIGATURES_ON);

        // right-to-left run
        if (g.getRenderingHint(RenderingHintKeys.flagKey) == Boolean.TRUE) {
          attrs.put(TextAttribute.BIDI_EMBEDDING, -1);
          attrs.put(TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_RTL);
        }
      }

      TextLayout layout = new TextLayout(text, attrs, g.getFontRenderContext());

      double scaleH = 1;
      // For small caps the bold advance is compared with the non-bold advance. Example: a bold
      // advance of 110 and a non-bold advance of 100 give scaleH of about 0.909, so the text is
      // narrowed to the non-bold width. The text is only ever narrowed, never widened.
      if (fontSpec.isSmallCaps()) {
        // measure the text without bold
        attrs.put(TextAttribute.FONT, g.getFont().deriveFont(g.getFont().getStyle() & ~Font.BOLD));
        TextLayout nonBoldLayout = new TextLayout(text, attrs, g.getFontRenderContext());
        scaleH = nonBoldLayout.getAdvance() / layout.getAdvance();
        // reduce scaling of width
        if (scaleH < 0.999) {
          g.scale(scaleH, 1.0);
        }
      }
      layout.draw(g, 0.0f, 0.0f);
      g.setTransform(oldTransform);

    } else if (spacing != 0f && (fontSpec.needsFallback(g) || (fontSpec instanceof AwtTextFont))) {

      // Rendering through drawString, stretched to the requested spacing

      boolean stripSoftHyphen = SystemUtils.isJavaVersionAtLeast(9) && text.endsWith(StringUtils.SOFT_HYPHEN);

      // Save the transform; it is restored after drawing
      AffineTransform oldTransform = g.getTransform();
      g.translate(posX, posY);
      float scale = AwtUtils.computeAndApplyScale(g);
      String term;
      double hyphenWidth;
      // On Java 9 and later, a trailing soft hyphen is cut off and measured on its own, with
      // kerning and ligatures off and an identity font transform.
      if (stripSoftHyphen) {
        term = text.substring(0, text.length() - 1);
        hyphenWidth = AwtUtils.getSafeStringBounds(fontSpec.getFont().deriveFont(attributeDefaults), StringUtils.SOFT_HYPHEN, new FontRenderContext(null, g.getFontRenderContext().getAntiAliasingHint(), g.getFontRenderContext().getFractionalMetricsHint())).getWidth();
      } else {
        term = text;
        hyphenWidth = 0.0;
      }

      // termWidth stays equal to spacing unless the term is measured, so with no hyphen stretch is
      // 1 and no scaling happens.
      double termWidth = spacing;
      if ((stripSoftHyphen || (!stretchAllowed && (fontSpec.needsFallback(g)))) && g.getRenderingHint(RenderingHintKeys.booleanKey) != Boolean.TRUE) {
        termWidth = AwtUtils.getSafeStringBounds(fontSpec.getFont(), term, new FontRenderContext(null, g.getFontRenderContext().getAntiAliasingHint(), g.getFontRenderContext().getFractionalMetricsHint())).getWidth();
      }

      // Example: spacing 50, a measured term of 40 and a hyphen of 5 give 50 / 45, about 1.11, so
      // the text is widened by 11%.
      double stretch = spacing / (hyphenWidth + termWidth);
      // Stretch horizontally when the measured width differs from the requested spacing
      if (Math.abs(stretch - 1) > 0.001) {
        g.scale(stretch, 1.0);
      }
      Font oldFont = null;
      // Only on runtimes from 9 up to but not including 12, and only when fontSpec.isUnderline():
      // the italic style is dropped and replaced by a shear and a 0.97 narrowing. The previous
      // font is restored after drawing, but the transform keeps the shear until it is reset.
      if (SystemUtils.isJavaVersionAtLeast(9) && !SystemUtils.isJavaVersionAtLeast(12) && fontSpec.isUnderline()) {
        oldFont = g.getFont();
        Font derived = g.getFont().deriveFont((g.getFont().getStyle() & ~Font.ITALIC));
        g.setFont(derived);
        // apply synthetic italic instead of the italic style
        g.shear(-0.18, 0.0);
        g.scale(0.97, 1.0);
      }
      g.drawString(term, 0, 0);
      if (oldFont != null) {
        g.setFont(oldFont);
      }
      if (stripSoftHyphen) {
        // The hyphen is drawn after the term: the offset is multiplied by the factor
        // computeAndApplyScale returned, and the stretch already on g applies to it as well.
        g.translate(termWidth * scale, 0.0);
        g.drawGlyphVector(g.getFont().createGlyphVector(g.getFontRenderContext(), StringUtils.SOFT_HYPHEN.toCharArray()), 0.0f, 0.0f);
      }
      // Restore the old transformation
      g.setTransform(oldTransform);
    } else {
      // Reached when layout is off and either spacing is zero, or the font needs no fallback and
      // is not an AwtTextFont; the text is drawn with no translation, scaling or stretch.
      g.drawString(text, posX, posY);
    }
  }

}
