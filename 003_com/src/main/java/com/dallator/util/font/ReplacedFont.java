/*
 * Draws a color font's glyphs as images instead of outlines. Text becomes glyph ids through an AWT
 * Font loaded lazily from the same bytes, and drawGlyph paints each id from its bitmap bytes or
 * SVG document, decoding it once into a map shared with every size-derived copy. Metrics and
 * widths come from base class values scaled to fontSize, with fixed fractions of the size where
 * the font gives none. Restyling runs from deriveWithAttributes through deriveStyle to deriveSize,
 * each step yielding a new instance rather than changing this one.
 */
package com.dallator.util.font;

import com.ibm.icu.lang.UCharacter;
import com.dallator.util.Log;
import com.dallator.util.TextUtils;
import com.dallator.xml.core.util.FontFace2;
import com.dallator.xml.core.util.FontLoader;
import com.dallator.xml.core.util.CssFontUtil;
import com.dallator.xml.core.util.NamedMutex;
import com.dallator.xml.core.view.image.ImageContent;
import com.dallator.xml.core.view.image.LoadedImage;
import com.dallator.xml.core.view.image.SvgImage;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.svg.bridge.ViewportSize;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReplacedFont extends AbstractBitmapFont implements RenderableFont {

    /**
     * Size that every metric and glyph is scaled to; it is fixed per instance, so each size change
     * makes a new ReplacedFont.
     */
    private final float fontSize;
    /**
     * Decoded glyph images by glyph id; the same map object is passed to every copy made by
     * deriveSize, so a font and its copies share decoded images.
     */
    private final HashMap<Integer, ImageContent> glyphImages;

    /**
     * Built lazily by getFont; volatile so the unlocked null check in getFont sees a fully built
     * Font published by another thread.
     */
    private volatile Font font;

    private final NamedMutex lock = new NamedMutex.RoFontCbdtMutex();

    private final String fontName;

    private final ViewRoot context;

    /**
     * Weight on the CSS scale, 400 by default; isBold reads this field rather than the bold flag.
     */
    private float weight = 400.0F;

    private boolean bold = false;

    private boolean italic = false;

    private FontFace2.FontStretch widthClass = FontFace2.FontStretch.NORMAL;

    public ReplacedFont(byte[] buf, float fontSize, String fontName, ViewRoot context) {
        super(buf);
        this.fontSize = fontSize;
        this.fontName = fontName;
        this.context = context;
        this.glyphImages = new HashMap<>();
    }

    /**
     * Copies the font data through the base class and shares name, context and image map; the AWT
     * font is not copied and is rebuilt lazily at the new size, and weight, italic and width class
     * keep their defaults until deriveStyle sets them.
     */
    private ReplacedFont(ReplacedFont that, float fontSize) {
        super(that);
        this.fontSize = fontSize;
        this.fontName = that.fontName;
        this.context = that.context;
        this.glyphImages = that.glyphImages;
    }

    @Override
    public Font getFont() {
        // Double-checked locking: the second null check inside the lock keeps two threads from
        // both loading the font.
        if (font == null) {
            synchronized (lock) {
                if (font == null) {
                    Map<TextAttribute, Object> attrs = new HashMap<>();
                    attrs.put(TextAttribute.SIZE, fontSize);
                    Font loaded;
                    try {
                        loaded = FontLoader.loadFont(getFontData(), fontName, -1);
                    } catch (Exception e) {
                        // A failed load logs a non-repeating warning when a log exists and falls
                        // back to a serif font with this font's bold and italic style, so getFont
                        // does not throw here.
                        Log log = context.getLog();
                        if (log != null) {
                            log.warnNonRepeating("[Font] Could not use font \"" + getFullName() + "\" in replaced element: " + e, this);
                        }
                        // create dummy font
                        loaded = new Font("serif", (isBold() ? 1 : 0) | (isItalic() ? 2 : 0), 16);
                    }
                    // Applying the SIZE attribute gives both the loaded and the fallback font this
                    // instance's fontSize, replacing the fallback's 16.
                    font = loaded.deriveFont(attrs);
                }
            }
        }
        return font;
    }

    @Override
    public float getSize() {
        return fontSize;
    }

    @Override
    public boolean isBold() {
        return FontFace2.FontWeight.isBoldValue(weight);
    }

    @Override
    public boolean isSmallCaps() {
        return false;
    }

    @Override
    public boolean isItalic() {
        return italic;
    }

    @Override
    public boolean isUnderlined() {
        return false;
    }

    @Override
    public FontFace2.FontStretch getWidthClass() {
        return widthClass;
    }

    /**
     * Size, weight, posture and width are each read as a Float or parsed from their string form; a
     * value that fails to parse keeps the current setting instead of throwing.
     */
    @Override
    public RenderableFont deriveWithAttributes(Map<? extends AttributedCharacterIterator.Attribute, ?> attributes) {
        float newSize = this.fontSize;
        float newWeight = weight;
        boolean newItalic = italic;
        boolean newBold = bold;
        FontFace2.FontStretch newWidthClass = widthClass;
        if (attributes.containsKey(TextAttribute.SIZE)) {
            try {
                Object sizeObj = attributes.get(TextAttribute.SIZE);
                if (sizeObj instanceof Float) {
                    newSize = (Float) sizeObj;
                } else {
                    newSize = Float.parseFloat(sizeObj + "");
                }
            } catch (Exception e) {
                // ignore
            }
        }
        if (attributes.containsKey(TextAttribute.WEIGHT)) {
            try {
                Object weightObj = attributes.get(TextAttribute.WEIGHT);
                float midValue = (float) TextAttribute.WEIGHT_MEDIUM;
                if (weightObj instanceof Float) {
                    newWeight = (Float) weightObj;
                } else {
                    newWeight = Float.parseFloat(weightObj + "");
                }
                // Bold follows the parsed weight through isBoldValue, keeping the two consistent.
                newBold = FontFace2.FontWeight.isBoldValue(newWeight);
            } catch (Exception e) {
                // ignore
            }
        }
        if (attributes.containsKey(TextAttribute.POSTURE)) {
            try {
                Object postureObj = attributes.get(TextAttribute.POSTURE);
                float midValue = (float) TextAttribute.POSTURE_REGULAR;
                float italicnumber;
                if (postureObj instanceof Float) {
                    italicnumber = (Float) postureObj;
                } else {
                    italicnumber = Float.parseFloat(postureObj + "");
                }
                // Any posture above POSTURE_REGULAR (0) counts as italic, so POSTURE_OBLIQUE (0.2)
                // gives true and 0 gives false.
                newItalic = italicnumber > TextAttribute.POSTURE_REGULAR;
            } catch (Exception e) {
                // ignore
            }
        }
        if (attributes.containsKey(TextAttribute.WIDTH)) {
            try {
                Object widthObj = attributes.get(TextAttribute.WIDTH);
                float midValue = (float) TextAttribute.WIDTH_REGULAR;
                float widthnumber;
                if (widthObj instanceof Float) {
                    widthnumber = (Float) widthObj;
                } else {
                    widthnumber = Float.parseFloat(widthObj + "");
                }
                newWidthClass = CssFontUtil.getStretch(widthnumber);
            } catch (Exception e) {
                // ignore
            }
        }
        return deriveStyle(newWeight, newBold, newItalic, newWidthClass, newSize);
    }

    @Override
    public RenderableFont deriveStyle(float weight, final boolean bold, final boolean italic, FontFace2.FontStretch widthClass, final float size) {
        // deriveSize makes a fresh copy, so the style fields are written onto that copy and this
        // instance stays unchanged.
        ReplacedFont newFont = (ReplacedFont) deriveSize(size);
        newFont.weight = weight;
        newFont.bold = bold;
        newFont.italic = italic;
        newFont.widthClass = widthClass;
        return newFont;
    }

    @Override
    public RenderableFont deriveSize(float size) {
        return new ReplacedFont(this, size);
    }

    @Override
    public Rectangle2D getLineBounds(String line, FontRenderContext context) {
        // The baseline sits at y = 0, so the box starts at -ascent; descent is taken as an
        // absolute value so a negative table descent still adds to the height.
        float ascent = getAscent2(fontSize);
        float descent = Math.abs(getDescent2(fontSize));
        float height = ascent + descent + getLineGap(fontSize);
        return new Rectangle2D.Float(0, -ascent, measureWidth(line, context), height);
    }

    @Override
    public LineMetrics getLineMetrics(String line, FontRenderContext context) {
        return new ReplacedLineMetrics(line, this, fontSize);
    }

    @Override
    public void applyFont(Graphics2D g) {
        g.setFont(getFont());
    }

    @Override
    public float measureWidth(final String text, final FontRenderContext fontRenderContext) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        } else {
            // The FontRenderContext is not used; the width comes from the base class scaled to
            // fontSize, and Math.max keeps a negative result at 0.
            return Math.max(0, 0 + measureTextScaled(text, fontSize));
        }
    }

    @Override
    public float measureRange(String text, int from, int to, final FontRenderContext fontRenderContext) {
        // from and to must satisfy 0 <= from <= to <= length, or substring throws
        // StringIndexOutOfBoundsException.
        final String sub = text.substring(from, to);
        return measureWidth(sub, fontRenderContext);
    }

    @Override
    public int findBreakIndex(String text, final double maxLineWidth, final FontRenderContext fontRenderContext) {
        // A non-positive width or empty text returns 0, meaning nothing fits.
        if (maxLineWidth <= 0 || TextUtils.isEmpty(text)) {
            return 0;
        }

        int len = text.length();
        float width = 0;
        // Widths are summed one code point at a time, so a surrogate pair is measured as one
        // character and never split.
        for (int i = 0; i != len; i += UCharacter.charCount(UCharacter.codePointAt(text, i))) {
            String sub = UCharacter.toString(UCharacter.codePointAt(text, i));
            width += measureWidth(sub, fontRenderContext);
            // Returns the index of the first code point that overflows: with widths of 10 each and
            // maxLineWidth 25, the sum reaches 30 at i = 2, so 2 is returned; len means all the
            // text fits.
            if (width > maxLineWidth) {
                return i;
            }
        }
        return len;
    }

    @Override
    public float getSpacing(int from, int to, final FontRenderContext fontRenderContext) {
        return 0;
    }

    @Override
    public float getXHeight(final FontRenderContext fontRenderContext) {
        // A non-positive x-height from the font falls back to half the size, 6 for a 12-point
        // font.
        float xHeight = getXHeight(fontSize);
        if (xHeight > 0) {
            return xHeight;
        }
        return fontSize * 0.5f;
    }

    @Override
    public float getCapHeight(final FontRenderContext fontRenderContext) {
        // The same fallback pattern with two thirds of the size, 8 for a 12-point font.
        float capHeight = getCapHeight(fontSize);
        if (capHeight > 0) {
            return capHeight;
        }
        return fontSize * 2f / 3f;
    }

    @Override
    public float getAverageCharWidth(final FontRenderContext fontRenderContext) {
        // Average width is the advance of the digit zero, or half the size when the font has no
        // glyph for it.
        if (!canDisplay2('0')) {
            return fontSize / 2f;
        }
        return getScaledAdvance('0', fontSize);
    }

    @Override
    public float getIdeographicHeight(final FontRenderContext fontRenderContext) {
        // Uses the advance of the CJK ideograph U+6C34 as the ideographic height, or the full size
        // when the font cannot display it.
        if (!canDisplay2('\u6C34')) {
            return fontSize;
        }
        return getScaledAdvance('\u6C34', fontSize);
    }

    @Override
    public boolean isColorFont(final Graphics2D g) {
        return false;
    }

    @Override
    public boolean isSameFont(RenderableFont other) {
        if (other instanceof ReplacedFont) {
            // Only the font bytes are compared, so copies of one font at different sizes or styles
            // count as the same font.
            return Arrays.equals(((ReplacedFont) other).getFontData(), getFontData());
        } else {
            return false;
        }
    }

    @Override
    public boolean hasOutlines() {
        return true;
    }

    @Override
    public boolean hasBitmaps() {
        return true;
    }

    @Override
    public boolean isEmojiFont() {
        return true;
    }

    @Override
    public void drawString(Graphics2D g2d, String text, float x, float y) {
        // Painting is left to the base class's drawText at fontSize; bypassesTextLayout returns
        // true so that such text is sent here rather than to a TextLayout.
        drawText(g2d, text, x, y, fontSize);
    }

    @Override
    public boolean bypassesTextLayout() {
        return true;
    }

    @Override
    protected ArrayList<Integer> toGlyphIds(String text) {
        // Glyph ids come from laying the text out left to right with the AWT font, an identity
        // transform, no antialiasing and no fractional metrics.
        FontRenderContext frc = new FontRenderContext(null, false, false);
        GlyphVector gv = layoutString(frc, text);
        int gvLen = gv.getNumGlyphs();
        ArrayList<Integer> indexed = new ArrayList<>();
        for (int i = 0; i < gvLen; i++) {
            // Glyph code 0 is the OpenType missing glyph, so characters the font lacks are dropped
            // rather than drawn.
            if (gv.getGlyphCode(i) != 0) {
                indexed.add(gv.getGlyphCode(i));
            }
        }
        return indexed;
    }

    @Override
    public boolean canDisplay2(int codePoint) {
        // Coverage is judged by the AWT font, so after a failed load the serif fallback answers
        // instead.
        return getFont().canDisplay(codePoint);
    }

    @Override
    protected void drawGlyph(byte[] buf, Document replClone, Graphics2D g, AffineTransform transform, int glyphId) {
        // With neither bitmap bytes nor an SVG document there is nothing to paint, so the glyph is
        // skipped after a warning.
        if (buf == null && replClone == null) {
            context.getLog().warnNonRepeating("Could not load image for glyphcode " + glyphId + " in font \""
                    + getPostScriptName() + "\".", "COULD NOT LOAD GLYPHCODE " + getPostScriptName());
            return;
        }
        // Each glyph id is decoded once: SVG glyphs become an SvgImage over the shared document
        // with a GlyphIdPredicate for this id, and other kinds go through the ViewRoot's image
        // pool. A null result is not stored, so a failed decode is tried again on the next draw.
        ImageContent img = glyphImages.computeIfAbsent(glyphId, (gid) -> {
            if (GlyphTableType.SVG.equals(getKind())) {
                Element documentElement = replClone.getDocumentElement();
                ViewportSize defaultSize = new ViewportSize(documentElement, null);
                return new SvgImage(replClone, context, null, null, defaultSize, new GlyphIdPredicate(glyphId));
            } else {
                return context.getImagePool().decodeImage(buf);
            }
        });
        if (img == null) {
            context.getLog().warnNonRepeating("Could not decode image for glyphcode " + glyphId + " in font \""
                    + getPostScriptName() + "\".", "COULD NOT DECODE GLYPHCODE " + getPostScriptName());
            return;
        }

        float drawWidth = img.getWidth();
        float drawHeight = img.getHeight();
        // Only sbix and SVG glyphs are shifted up by their height, so the bottom of the image
        // lands on the baseline held in transform; other kinds draw at the transform's origin as
        // is.
        if (GlyphTableType.SBIX.equals(getKind()) || GlyphTableType.SVG.equals(getKind())) {
            ImageContent loadedImg = img instanceof LoadedImage ? ((LoadedImage) img).getWrapped() : img;
            if (loadedImg instanceof SvgImage) {
                // An SVG image is drawn at the ppem size in both axes and asked to render at twice
                // fontSize but at least 16: 24 for a 12-point font, 16 for a 5-point one.
                drawWidth = ppemX;
                drawHeight = ppemY;
                ((SvgImage) loadedImg).setTargetSize(Math.max(this.fontSize * 2, 16.0f));
            }
            // Glyphs use baseline on bottom left corner, images top left
            transform.translate(0, -drawHeight);
        }

        // The caller's transform object, shifted above, replaces the graphics transform and is not
        // restored here.
        g.setTransform(transform);
        img.paint(g, 0, 0, drawWidth, drawHeight);
    }

    @Override
    public String toString() {
        return getFullName() + " (" + getKind() + ')';
    }

    /**
     * Accepts elements whose id is glyph followed by digits other than this glyph's own number:
     * for glyph 42, glyph7 passes, while glyph42, glyphA and a bare glyph are rejected.
     */
    private static final class GlyphIdPredicate implements Predicate<Element> {

        private final String idText;

        public GlyphIdPredicate(int glyphId) {
            this.idText = Integer.toString(glyphId);
        }

        @Override
        public boolean test(Element t) {
            String id = t.getAttribute("id");
            if (id.length() <= 5 /* 'glyph' */ || !id.startsWith("glyph")) {
                return false;
            }
            String indexStr = id.substring(5);
            if (indexStr.equals(idText)) {
                // Do not return the glyph itself
                return false;
            }
            for (char c : indexStr.toCharArray()) {
                if (c < '0' || c > '9') {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Line metrics built from base class values at a fixed size; the text only supplies
     * getNumChars.
     */
    private static final class ReplacedLineMetrics extends LineMetrics {

        private final String text;
        private final AbstractBitmapFont font;
        private final float size;

        private ReplacedLineMetrics(String text, AbstractBitmapFont font, float size) {
            this.text = text;
            this.font = font;
            this.size = size;
        }

        @Override
        public float getAscent() {
            return font.getAscent2(size);
        }

        @Override
        public float getDescent() {
            return Math.abs(font.getDescent2(size));
        }

        @Override
        public float getLeading() {
            return font.getLineGap(size);
        }

        @Override
        public float getHeight() {
            return getAscent() + getDescent() + getLeading();
        }

        @Override
        public float getUnderlineThickness() {
            return font.getUnderlineThickness2(size);
        }

        @Override
        public float getUnderlineOffset() {
            // Negates the centre of the underline: position 1.5 and thickness 1 give -(1.5 + 0.5)
            // = -2.
            return -(font.getUnderlinePosition(size) + getUnderlineThickness() / 2f);
        }

        @Override
        public float getStrikethroughThickness() {
            return font.getStrikeoutWidth(size);
        }

        @Override
        public float getStrikethroughOffset() {
            return -font.getStrikeoutPosition(size);
        }

        @Override
        public int getNumChars() {
            return text.length();
        }

        @Override
        public int getBaselineIndex() {
            return 0;
        }

        @Override
        public float[] getBaselineOffsets() {
            // Offsets for the roman, centre and hanging baselines, in that index order and
            // relative to roman: ascent 10 and descent 2 give 0, (1 - 10) / 2 = -4.5 and -10.
            return new float[]{0f, (getDescent() / 2f - getAscent()) / 2f, -getAscent()};
        }
    }
}
