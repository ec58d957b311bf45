/*
 * Paints a video element as its poster image from -ro-poster, or else as a placeholder with a play
 * symbol, then adds an overlay from the nested VideoControlsPainter. Nothing is painted without a
 * source URL. The source is the inherited value, or the value built from the source child elements
 * when that string is empty. The media's own size is reported as -1, and the base size is 300 by
 * 150.
 */
package com.dallator.xml.replacedElements;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.css.CssValueUtil;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.util.StringUtils;
import com.dallator.util.font.TextFont;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.xml.core.util.CssColorConverter;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.image.CssImage;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.decoration.TextRun;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.text.AttributedString;

/**
 * HTML5 video element replacement.
 * 
 * Draws either the poster image ({@code -ro-poster}) or a media placeholder,
 * with an overlay painted by {@link VideoControlsPainter}.
 */
public class VideoReplacedElement extends ImageReplacedElement {
  /**
   * Returned by getBaseWidth and getBaseHeight, since the media reports no size of its own.
   */
  public static final float DEFAULT_INTRINSIC_WIDTH = 300;
  public static final float DEFAULT_INTRINSIC_HEIGHT = 150;

  /**
   * Takes this element as owner and draws the placeholder and overlays for paintContent.
   */
  private VideoControlsPainter controlsPainter = new VideoControlsPainter(this);

  @Override
  protected CSSValueImpl getSourceValue() {
    CSSValueImpl source = super.getSourceValue();

    // Only a string value with empty text is replaced; a null or non-string value is returned as
    // is.
    if (source != null && source.isString()) {
      if (StringUtils.isEmpty(source.getStringValue())) {
        // Empty source: use the value built from the source child elements
        source = buildSourceChildValue();
      }
    }
    return source;
  }

  @Override
  public String getLinkTarget() {
    // An empty source URL gives no link target.
    return StringUtils.isEmpty(sourceUrl) ? null : sourceUrl;
  }

  /**
   * Builds the displayed image from the poster, not from the video source; a numeric or empty
   * poster value gives no image.
   */
  @Override
  protected CssImage createImage() {
    BlockBox boxView = getBoxView();
    CSSValueImpl resource = getPosterValue();

    if (CssValueUtil.isNotNumber((CSSValue) resource) && !StringUtils.isEmpty(resource.getStringValue())) {
      return boxView.getViewRoot().getImageFactory().createImage(boxView, image, resource, true, CssImage.RenderContext.CONTEXT_REPLACED_ELEMENT);
    }
    return null;
  }

  /**
   * @return the value of the poster URL ({@code -ro-poster})
   */
  protected CSSValueImpl getPosterValue() {
    return getCssValue(CssProperty.RO_POSTER);
  }

  @Override
  protected float getMediaWidth() {
    // No known media width
    return -1;
  }

  @Override
  protected float getMediaHeight() {
    // No known media height
    return -1;
  }

  @Override
  protected float getDefaultWidth() {
    return super.getDefaultWidth();
  }

  @Override
  protected float getDefaultHeight() {
    return super.getDefaultHeight();
  }

  @Override
  protected float getBaseWidth() {
    return DEFAULT_INTRINSIC_WIDTH;
  }

  @Override
  protected float getBaseHeight() {
    return DEFAULT_INTRINSIC_HEIGHT;
  }

  @Override
  public void paintContent(Graphics2D g2d) {
    // Valid source required
    if (StringUtils.isEmpty(sourceUrl)) {
      // Without a source nothing is drawn at all, not even the poster.
      return;
    }

    // Paint image or placeholder
    if (isImagePaintable()) {
      drawImage(g2d);
    } else {
      controlsPainter.paintPlaceholder(g2d);
    }

    // Overlay player controls
    controlsPainter.paintMediaOVerlay(g2d);
  }

  /**
   * Paints the placeholder and the overlays for video content.
   */
  class VideoControlsPainter extends MediaReplacedElement.MediaPainter {

    public VideoControlsPainter(VideoReplacedElement owner) {
      super(owner);
    }

    /**
     * Draws a light gray circle centered in the box, with a diameter of one fifth of the width on
     * both axes so it stays round, then a translucent play triangle and outline. For 300 by 150:
     * center (150, 75), diameter 60, circle from (120, 45), triangle (142.5, 60), (165, 75),
     * (142.5, 90), stroke 6.
     */
    @Override
    protected void drawPlaceholderOverlay(Graphics2D g2d, float intrinsicWidth, float intrinsicHeight) {
      CssColorConverter cc = owner.getBoxView().getViewRoot().getColorConverter();

      float x = intrinsicWidth / 2;
      float y = intrinsicHeight / 2;
      float w = intrinsicWidth / 5;
      float h = intrinsicWidth / 5;
      float x0 = x - w / 2;
      float y0 = y - h / 2;

      // Play symbol
      GeneralPath symbol = new GeneralPath();
      symbol.moveTo(x - w / 8, y - w / 4);
      symbol.lineTo(x + w / 4, y);
      symbol.lineTo(x - w / 8, y + w / 4);

      g2d.setStroke(new BasicStroke(w / 10));

      g2d.setColor(cc.parseColor("lightgray"));
      g2d.fill(new Ellipse2D.Float(x0, y0, w, h));

      // An IOException leaves the current color, the light gray just used for the circle.
      try {
        // Semi-transparent black
        g2d.setColor(cc.parseColorStrict("gray(0,0.25)"));
      } catch (IOException e1) {
        // ignore
      } catch (DallaTorException e1) {
        // Fall back to solid
        g2d.setColor(cc.parseColor("black"));
      }
      g2d.fill(symbol);
      g2d.draw(new Ellipse2D.Float(x0, y0, w, h));
    }

    /**
     * Draws a translucent band across the top as tall as the font size plus a 5-pixel border on
     * each side, then the text in light gray with the font capped at 15. A 20-pixel font becomes
     * 15, which gives a 25-pixel band and a base size of 20.
     */
    @Override
    protected void drawSourceOverlay(Graphics2D g2d, float intrinsicWidth, float intrinsicHeight, String text) {
      BlockBox boxView = owner.getBoxView();
      ViewRoot viewRoot = boxView.getViewRoot();
      TextFont font = boxView.getFont();
      float fontSize = Math.min(font.getFontSize(), 15f);
      TextFont smallFont = font.withSize(fontSize);
      CssColorConverter cc = viewRoot.getColorConverter();
      int border = 5;

      // The text must not be empty, since addAttribute throws IllegalArgumentException on an empty
      // AttributedString.
      AttributedString txt = new AttributedString(text);
      txt.addAttribute(TextAttribute.FONT, smallFont);

      try {
        // 50% transparent black
        g2d.setColor(cc.parseColorStrict("gray(0,0.5)"));
      } catch (IOException e1) {
        // ignore
      } catch (DallaTorException e1) {
        // Fall back to solid
        g2d.setColor(cc.parseColor("black"));
      }
      g2d.fill(new BoxRect(0, 0, intrinsicWidth, fontSize + 2 * border));
      txt.addAttribute(TextAttribute.FOREGROUND, cc.parseColor("lightgray"));

      // The run takes the view root's font render context and transform, so its text metrics
      // follow the page's rendering.
      TextRun tr = viewRoot.getTextToolkit().createTextRun();
      tr.setText(txt);
      tr.setRenderingState(viewRoot.getFontRenderContext(), viewRoot.getTransform());
      tr.setFontSize(border);
      tr.setBaseSize(fontSize + border);
      tr.paint(g2d);
    };
  }
}
