/*
 * Text item holding, in final fields, exactly one of three things: a plain string with its font,
 * an attributed character iterator, or a glyph vector. Which one it holds depends on the
 * constructor called. Its reported edges are the drawing origin shifted by the insets and then
 * extended by width and height, and DecorationBuilder uses them for bounds and shadow grouping.
 * Drawing turns antialiasing off for the text and puts the earlier hint back afterwards.
 */
package com.dallator.xml.core.view.css.decoration;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.font.GlyphVector;
import java.text.AttributedCharacterIterator;

public class TextDecorationItem implements DecorationItem {
    /**
     * Baseline origin passed to drawString or drawGlyphVector, not the top-left corner of the box.
     */
    final float x;
    final float y;
    final Font font;
    final Paint paint;
    final String text;
    final AttributedCharacterIterator attributedText;
    final GlyphVector glyphs;
    /**
     * Offsets from the origin to the top-left of the item's box, so getTop is y + topInset and
     * getBottom adds height to that.
     */
    final float leftInset;
    final float topInset;
    final float width;
    final float height;
    final TextShadow shadow;

    public TextDecorationItem(float x, float y, String text, Font font, Paint paint, float leftInset, float topInset, float width, float height, TextShadow shadow) {
        this.x = x;
        this.y = y;
        this.text = text;
        this.font = font;
        this.paint = paint;
        this.attributedText = null;
        this.glyphs = null;
        this.leftInset = leftInset;
        this.topInset = topInset;
        this.width = width;
        this.height = height;
        this.shadow = shadow;
    }
    
    /**
     * Font stays null because the iterator carries its own attributes.
     */
    public TextDecorationItem(float x, float y, AttributedCharacterIterator attributedText, Paint paint, float leftInset, float topInset, float width, float height, TextShadow shadow) {
        this.x = x;
        this.y = y;
        this.attributedText = attributedText;
        this.paint = paint;
        this.font = null;
        this.text = null;
        this.glyphs = null;
        this.leftInset = leftInset;
        this.topInset = topInset;
        this.width = width;
        this.height = height;
        this.shadow = shadow;
    }
    
    public TextDecorationItem(float x, float y, GlyphVector glyphs, Paint paint, float leftInset, float topInset, float width, float height, TextShadow shadow) {
        this.x = x;
        this.y = y;
        this.glyphs = glyphs;
        this.paint = paint;
        this.text = null;
        this.font = null;
        this.attributedText = null;
        this.leftInset = leftInset;
        this.topInset = topInset;
        this.width = width;
        this.height = height;
        this.shadow = shadow;
    }
    
    @Override
    public float getLeft() {
        return x + leftInset;
    }

    @Override
    public float getTop() {
        return y + topInset;
    }

    @Override
    public float getRight() {
        return x + leftInset + width;
    }
    
    @Override
    public float getBottom() {
        return y + topInset + height;
    }

    @Override
    public TextShadow getShadow() {
        return shadow;
    }
    
    /**
     * Draws with the item's own paint and no offset.
     */
    @Override
    public void paint(Graphics g) {
        drawTo(g, 0, 0, paint);
    }

    /**
     * The paint argument is used instead of the item's own, and the offsets shift the origin. g
     * must be a Graphics2D. The paint, and for plain text the font, stay set on g after return;
     * only the antialiasing hint is restored.
     */
    @Override
    public void drawTo(Graphics g, float offsetX, float offsetY, Paint paint) {
        Graphics2D g2 = (Graphics2D) g;
        Object hints = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g2.setPaint(paint);
        if (text != null) {
            g2.setFont(font);
            g2.drawString(text, x + offsetX, y + offsetY);
        } else if (attributedText != null) {
            g2.drawString(attributedText, x + offsetX, y + offsetY);
        } else if (glyphs != null) {
            g2.drawGlyphVector(glyphs, x + offsetX, y + offsetY);
        }
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, hints);
    }
}
