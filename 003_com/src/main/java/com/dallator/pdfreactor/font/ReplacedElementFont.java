/*
 * Implements RenderableFont on top of BaseFont objects, so text is measured with PDF font metrics
 * in points scaled by the font size. Each instance holds immutable style values plus a FontSource.
 * The FontSource owns the bytes, an eagerly built Identity-H font and a lazily built Cp1252 font.
 * The derive methods return new instances that share the same FontSource, so the BaseFonts are
 * built once per source. Measurement, line metrics, heights and kerning all read the BaseFont. An
 * AWT Font is created lazily, only when text is applied to graphics that are not PdfGraphics2D.
 * Lazy fields use double-checked locking on named mutexes, with volatile fields.
 */
package com.dallator.pdfreactor.font;

import com.dallator.lowagie.text.pdf.LibraryAccess;
import com.ibm.icu.lang.UCharacter;
import com.dallator.lowagie.text.DocumentException;
import com.dallator.lowagie.text.pdf.BaseFont;
import com.dallator.pdfreactor.annotation.PdfGraphics2D;
import com.dallator.pdfreactor.annotation.PdfPaintUtils;
import com.dallator.util.Log;
import com.dallator.util.TextUtils;
import com.dallator.util.awt.ForwardingGraphics2D;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.util.CssFontUtil;
import com.dallator.xml.core.util.FontFace2.FontStretch;
import com.dallator.xml.core.util.FontFace2.FontWeight;
import com.dallator.xml.core.util.FontLoader;
import com.dallator.xml.core.util.NamedMutex;
import com.dallator.xml.core.view.effect.RenderingHintKeys;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ReplacedElementFont implements RenderableFont {
    /**
     * Shared with every instance derived from this one; never replaced.
     */
    private final FontSource source;
    private final float size;
    /**
     * Positive values are kept as given; zero or negative values are replaced by a value read from
     * the font's descriptor.
     */
    private final float weight;
    /**
     * Stored and passed on by the derive methods; isBold, equals and hashCode use weight instead.
     */
    private final boolean bold;
    private final boolean italic;
    private final FontStretch width;
    /**
     * Extra advance per visible character, as a fraction of the size; 0 means no tracking.
     */
    private final float tracking;
    private final boolean kerning;
    private final Log log;

    private final NamedMutex mutex = new NamedMutex.RoFontPdfMutex();
    /**
     * Lazily built AWT font; volatile so the double-checked read in getFont sees a fully derived
     * font.
     */
    private volatile Font font;

    public ReplacedElementFont(FontSource source, float size, float weight, boolean bold, boolean italic, FontStretch width, float tracking, boolean kerning, Log log) {
        this.source = source;
        this.size = size;
        if (weight > 0) {
            this.weight = weight;
        } else {
            this.weight = LibraryAccess.getFontDescriptor(source.font, 23, 0);
        }
        this.bold = bold;
        this.italic = italic || PdfPaintUtils.isFixedPitch(source.font);
        if (width != null) {
            this.width = width;
        } else {
            this.width = PdfPaintUtils.getFontStretch(source.font);
        }
        this.tracking = tracking;
        this.kerning = kerning;
        this.log = log;
    }

    @Override
    public Font getFont() {
        // First check without locking; the second check inside the mutex stops two threads from
        // loading the font twice.
        if (font == null) {
            synchronized (this.mutex){
                if (font == null){
                    Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>();
                    // Always set, so the derived font takes this size rather than the loaded
                    // font's default size.
                    attributes.put(TextAttribute.SIZE, size);
                    if (isSmallCaps()) {
                        attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
                    }
                    if (isUnderlined()) {
                        attributes.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
                    }
                    if (tracking != 0) {
                        attributes.put(TextAttribute.TRACKING, tracking);
                    }
                    if (getKerning()) {
                        attributes.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
                    }

                    Font loaded;
                    try {
                        // The bytes are parsed again by the AWT loader; the BaseFont objects are
                        // not reused for this.
                        loaded = FontLoader.loadFont(this.source.data, this.source.name, this.source.fontIndex);
                    } catch (Exception e) {
                        log.warnNonRepeating("[Font] Could not use font \"" + getFullName() + "\" in replaced element: " + e, this);
                        // When loading fails the fallback is a generic serif font carrying the
                        // bold and italic flags; its 16pt size is then overridden by the SIZE
                        // attribute.
                        loaded = new Font("serif", (isBold() ? Font.BOLD : 0) | (isItalic() ? Font.ITALIC : 0), 16);
                    }

                    // only the fully derived font becomes visible to other threads
                    this.font = loaded.deriveFont(attributes);
                }
            }
        }
        return font;
    }

    public BaseFont selectFont(String sequence) {
        BaseFont font = this.source.font;
        // the single-byte encoded font is only usable for non-CFF fonts and text within the safe range
        if (!LibraryAccess.isCff(font) && !hasUnsafeChars(sequence)) {
            // For safe text this returns the Cp1252 font, or the Identity-H font if that one could
            // not be built; an empty string has no unsafe characters and takes this branch.
            return this.source.getFullFont();
        } else {
            return font;
        }
    }

    /**
     * Treats a char as safe only if it lies between 0x20 and 0xFF and is not one of the listed
     * exceptions. For example, "Café" is safe, while a tab (0x09) or U+2013 is unsafe. Any unsafe
     * char makes the whole string unsafe.
     */
    private static final boolean hasUnsafeChars(String s) {
        char[] characters = TextUtils.toStringOrEmpty((Object) s).toCharArray();
        for (char ch : characters) {
            if (ch < 0x0100 && ch >= 0x0020 && ch != 0x007F && ch != 0x0081 && ch != 0x008D && ch != 0x008F && ch != 0x0090 && ch != 0x009D && ch != 0x00A0) {
                continue;
            }
            return true;
        }
        return false;
    }

    @Override
    public String getFamilyName() {
        return LibraryAccess.getFamilyFontNameEngl(this.source.font);
    }

    @Override
    public String getFullName() {
        return LibraryAccess.getFullFontNameEngl(this.source.font);
    }

    @Override
    public String getPostScriptName() {
        return LibraryAccess.getFullFontNameEngl(this.source.font);
    }

    @Override
    public float getSize() {
        return size;
    }

    public float getTracking() {
        return this.tracking;
    }

    public boolean getKerning() {
        return this.kerning;
    }

    @Override
    public boolean isBold() {
        return FontWeight.isBoldValue(this.weight);
    }

    @Override
    public boolean isSmallCaps() {
        return isBold() && !PdfPaintUtils.isSansSerifLike(this.source.font);
    }

    @Override
    public boolean isItalic() {
        return this.italic;
    }

    @Override
    public boolean isUnderlined() {
        return isItalic() && !PdfPaintUtils.isFixedPitch(this.source.font);
    }

    @Override
    public FontStretch getWidthClass() {
        return this.width;
    }

    @Override
    public RenderableFont deriveWithAttributes(Map<? extends AttributedCharacterIterator.Attribute, ?> attributes) {
        // Each value starts from the current one and is replaced only when its attribute is
        // present and parses; a parse failure silently keeps the old value.
        float newSize = size;
        float newWeight = weight;
        boolean newItalic = italic;
        boolean newBold = bold;
        FontStretch newWidth = width;
        float newTracking = tracking;
        boolean newKerning = kerning;

        if (attributes.containsKey(TextAttribute.SIZE)) {
            try {
                Object value = attributes.get(TextAttribute.SIZE);
                if (value instanceof Float) {
                    newSize = (Float) value;
                } else {
                    // Values that are not Float are parsed from their string form, so a Double or
                    // numeric String is also accepted.
                    newSize = Float.parseFloat(value + "");
                }
            } catch (Exception ignore) {
            }
        }
        if (attributes.containsKey(TextAttribute.WEIGHT)) {
            try {
                Object value = attributes.get(TextAttribute.WEIGHT);
                float defaultweight = TextAttribute.WEIGHT_MEDIUM.floatValue();
                newWeight = (value instanceof Float) ? (Float) value : Float.parseFloat(value + "");
                // Bold is recomputed from the new weight; without a WEIGHT attribute the old bold
                // flag is carried over.
                newBold = FontWeight.isBoldValue(newWeight);
            } catch (Exception ignore) {
            }
        }
        if (attributes.containsKey(TextAttribute.POSTURE)) {
            try {
                Object value = attributes.get(TextAttribute.POSTURE);
                float defaultPosture = TextAttribute.POSTURE_REGULAR.floatValue();
                float posture = (value instanceof Float) ? (Float) value : Float.parseFloat(value + "");
                // Any posture above regular (0) counts as italic; for example, POSTURE_OBLIQUE
                // (0.2) gives true.
                newItalic = posture > defaultPosture;
            } catch (Exception ignore) {
            }
        }
        if (attributes.containsKey(TextAttribute.WIDTH)) {
            try {
                Object value = attributes.get(TextAttribute.WIDTH);
                float defaultwidth = TextAttribute.WIDTH_REGULAR.floatValue();
                float width = (value instanceof Float) ? (Float) value : Float.parseFloat(value + "");
                // The numeric width is mapped to a FontStretch class through CssFontUtil.
                newWidth = CssFontUtil.getStretch(width);
            } catch (Exception ignore) {
            }
        }
        if (attributes.containsKey(TextAttribute.TRACKING)) {
            try {
                Object value = attributes.get(TextAttribute.TRACKING);
                newTracking = (value instanceof Float) ? (Float) value : Float.parseFloat(value + "");
            } catch (Exception ignore) {
            }
        }
        if (attributes.containsKey(TextAttribute.KERNING)) {
            try {
                Object value = attributes.get(TextAttribute.KERNING);
                int on = (value instanceof Integer) ? (Integer) value : Integer.parseInt(value + "");
                // Kerning is on only for exactly KERNING_ON; any other integer turns it off.
                newKerning = on == TextAttribute.KERNING_ON;
            } catch (Exception ignore) {
            }
        }
        // The constructor still applies its defaults, so a non-positive weight is again replaced
        // from the font.
        return new ReplacedElementFont(this.source, newSize, newWeight, newBold, newItalic, newWidth, newTracking, newKerning, this.log);
    }

    @Override
    public RenderableFont deriveStyle(float newWeight, boolean newBold, boolean newItalic, FontStretch newWidth, float newSize) {
        // Tracking and kerning are kept; only the style values given here change.
        return new ReplacedElementFont(this.source, newSize, newWeight, newBold, newItalic, newWidth, this.tracking, this.kerning, this.log);
    }

    @Override
    public RenderableFont deriveSize(float newSize) {
        return new ReplacedElementFont(this.source, newSize, this.weight, this.bold, this.italic, this.width, this.tracking, this.kerning, this.log);
    }

    @Override
    public boolean canDisplay2(int codepoint) {
        // Uses the Identity-H font, so any code point the font has a glyph for counts as
        // displayable.
        return source.font.charExists(codepoint);
    }

    @Override
    public Rectangle2D getLineBounds(String s, FontRenderContext frc) {
        // Baseline at y = 0, so the box starts at -ascent and spans ascent, descent and leading;
        // abs makes descent positive whatever sign the descriptor uses.
        float ascent = this.source.font.getFontDescriptor(BaseFont.AWT_ASCENT, this.size);
        float descent = Math.abs(this.source.font.getFontDescriptor(BaseFont.AWT_DESCENT, this.size));
        float leading = this.source.font.getFontDescriptor(BaseFont.AWT_LEADING, this.size);
        return new Rectangle2D.Float(0, -ascent, measureWidth(s, frc), ascent + descent + leading);
    }

    @Override
    public float measureWidth(String s, FontRenderContext frc) {
        // Null or empty text measures 0 without touching the font.
        if (TextUtils.isEmpty((CharSequence) s)) {
            return 0f;
        }
        float w = (this.kerning) ? this.source.font.getWidthPointKerned(s, this.size) : this.source.font.getWidthPoint(s, this.size);
        float t = 0f;
        if (this.tracking != 0) {
            // Tracking adds tracking × size per visible character. For example, 10 visible chars
            // with tracking 0.05 at size 12 add 6pt.
            t = TextUtils.removeInvisible(s).length() * this.tracking * size;
        }
        float width = w + t;
        // Clamped so negative tracking can never yield a negative width.
        return Math.max(0f, width);
    }

    @Override
    public float measureRange(String s, int start, int end, FontRenderContext frc) {
        // Measures the half-open range [start, end) as its own string, so kerning across the range
        // edges is not counted.
        return this.measureWidth(s.substring(start, end), frc);
    }

    /**
     * Greedily adds the width of each code point, measured alone, plus the kerning to the next
     * one. It returns the char index of the first code point that would exceed the width, or the
     * length if everything fits. Stepping by charCount keeps surrogate pairs whole. For example,
     * three glyphs of 5pt with width 12 give 5, 10, then 15 > 12, so the result is 2.
     */
    @Override
    public int findBreakIndex(String s, double width, FontRenderContext frc) {
        if (width <= 0 || TextUtils.isEmpty((CharSequence) s)) {
            return 0;
        }
        int len = s.length();
        float totalWidth = 0;
        for (int i = 0; ; ) {
            final int cp = UCharacter.codePointAt(s, i);
            final float charWidth = this.measureWidth(UCharacter.toString(cp), frc);
            final float newWidth = totalWidth + charWidth;
            if (newWidth > width) {
                return i;
            }
            i += UCharacter.charCount(cp);
            if (i == len) {
                return i;
            }
            // Kerning to the next code point is added only after the bounds check above, so the
            // lookahead never reads past the end.
            totalWidth = newWidth + this.getSpacing(UCharacter.codePointBefore(s, i), UCharacter.codePointAt(s, i), frc);
        }
    }

    @Override
    public float getSpacing(int codePoint1, int codePoint2, FontRenderContext frc) {
        if (!this.getKerning()) {
            return 0f;
        }
        // Kerning pairs are in thousandths of an em. For example, -80 at size 12 gives -0.96pt.
        return this.source.font.getKerning(codePoint1, codePoint2) * size / 1000f;
    }

    @Override
    public LineMetrics getLineMetrics(String s, FontRenderContext frc) {
        // A fresh metrics object that reads the descriptors on each call; the text is kept only
        // for getNumChars.
        return new FontLineMetrics(s, source, size);
    }

    @Override
    public float getXHeight(FontRenderContext frc) {
        final float descriptor = this.source.font.getFontDescriptor(22, this.size);
        // A positive descriptor value wins; otherwise the height is taken from the glyph's
        // bounding box, and then from a typical ratio.
        if (descriptor > 0) {
            return descriptor;
        }
        final int symbol = 'x';
        if (canDisplay2(symbol)) {
            final int[] bbox = this.source.font.getCharBBox(symbol);
            if (bbox != null) {
                // The top of the bounding box in glyph units divided by 1000, times the size. For
                // example, 500 at size 10 gives 5pt.
                return (bbox[3] * 0.001f) * this.size;
            }
        }
        return size * /* typical */ 0.5f;
    }

    @Override
    public float getCapHeight(FontRenderContext frc) {
        final float descriptor = this.source.font.getFontDescriptor(2, this.size);
        if (descriptor > 0) {
            return descriptor;
        }
        final int symbols = 'M'; // typical uppercase letter
        if (canDisplay2(symbols)) {
            final int[] bbox = this.source.font.getCharBBox(symbols);
            if (bbox != null) {
                return (bbox[3] * 0.001f) * this.size;
            }
        }
        // Same fallback chain as getXHeight, using 'M' and two thirds of the size.
        return size * /* typical */ (2f / 3f);
    }

    @Override
    public float getAverageCharWidth(FontRenderContext frc) {
        final char average = /* width of the digit zero */ '0';
        if (!canDisplay2(average)) {
            return size / 2; // typical
        }
        // The advance width of '0' at the current size, in points.
        return this.source.font.getWidthPoint(average, this.size);
    }

    @Override
    public float getIdeographicHeight(FontRenderContext frc) {
        final char han = /* U+6C34 */ '\u6C34';
        if (!canDisplay2(han)) {
            return size; // typical
        }
        // Returns the advance width of the ideograph at the current size, or the size itself when
        // the glyph is missing.
        return this.source.font.getWidthPoint(han, this.size);
    }

    @Override
    public boolean isColorFont(Graphics2D graphics) {
        final Graphics2D implementation = ForwardingGraphics2D.unwrap(graphics);
        // Wrappers are removed first, so any graphics that is not PdfGraphics2D underneath reports
        // true.
        return !(implementation instanceof PdfGraphics2D);
    }

    @Override
    public void applyFont(Graphics2D graphics) {
        final Graphics2D implementation = ForwardingGraphics2D.unwrap(graphics);
        if (implementation instanceof PdfGraphics2D) {
            final PdfGraphics2D pdf = ((PdfGraphics2D) implementation);
            // PDF graphics receives this font object itself and draws with its BaseFonts; the AWT
            // font is never loaded on this path.
            pdf.setFontInfo(this);
        } else {
            final Object useDefaults = graphics.getRenderingHint(RenderingHintKeys.BOOLEAN_KEY_ONE);
            // A Boolean true under this rendering hint turns on ligatures in the AWT font; any
            // other value uses the plain derived font.
            if (useDefaults instanceof Boolean && (Boolean) useDefaults) {
                final Font theFont = this.getFont();
                final Font newFont = theFont.deriveFont(Collections.singletonMap(
                        TextAttribute.LIGATURES, TextAttribute.LIGATURES_ON
                ));
                graphics.setFont(newFont);
            } else {
                graphics.setFont(this.getFont());
            }
        }
    }

    /**
     * Line metrics computed on demand from the shared BaseFont descriptors at a fixed size.
     */
    private static final class FontLineMetrics extends LineMetrics {
        private final String text;
        private final FontSource source;
        private final float size;

        private FontLineMetrics(final String text, final FontSource source, final float size) {
            super();
            this.text = text;
            this.source = source;
            this.size = size;
        }

        @Override
        public float getAscent() {
            return this.source.font.getFontDescriptor(BaseFont.AWT_ASCENT, this.size);
        }

        @Override
        public float getDescent() {
            return Math.abs(this.source.font.getFontDescriptor(BaseFont.AWT_DESCENT, this.size));
        }

        @Override
        public float getLeading() {
            return this.source.font.getFontDescriptor(BaseFont.AWT_LEADING, this.size);
        }

        @Override
        public float getHeight() {
            final float displayAscent = this.getAscent();
            final float displayDescent = this.getDescent();
            final float leading = this.getLeading();
            final float height = displayAscent + displayDescent + leading;
            return height;
        }

        @Override
        public float getUnderlineThickness() {
            float underlineWidth = this.source.font.getFontDescriptor(14, this.size);
            return underlineWidth;
        }

        @Override
        public float getUnderlineOffset() {
            // Negates the descriptor value and subtracts half the thickness. For example, a
            // descriptor of -1.2 with thickness 0.6 gives 1.2 - 0.3 = 0.9.
            final float underlinePosition = -(this.source.font.getFontDescriptor(13, this.size)) - this.getUnderlineThickness() / 2f;
            return underlinePosition;
        }

        @Override
        public float getStrikethroughThickness() {
            return this.source.font.getFontDescriptor(16, this.size);
        }

        @Override
        public float getStrikethroughOffset() {
            return -this.source.font.getFontDescriptor(15, this.size);
        }

        @Override
        public int getNumChars() {
            return this.text.length();
        }

        @Override
        public int getBaselineIndex() {
            return 0; // assume latin
        }

        /**
         * Offsets relative to the roman baseline. Center is halfway between half the descent and
         * -ascent, and hanging is -ascent. For example, ascent 9 and descent 3 give center (1.5 -
         * 9) / 2 = -3.75.
         */
        @Override
        public float[] getBaselineOffsets() {
            final float assumedLevel = this.getDescent() / 2f;
            final float thirds = (assumedLevel - this.getAscent()) / 2f;
            return new float[]{
                    0 /* roman */,
                    thirds /* center */,
                    -this.getAscent() /* hanging */
            };
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (this.italic ? 1231 : 1237);
        result = prime * result + (this.kerning ? 1231 : 1237);
        result = prime * result + Float.floatToIntBits(this.tracking);
        result = prime * result + Float.floatToIntBits(this.size);
        result = prime * result + ((this.width == null) ? 0 : this.width.hashCode());
        result = prime * result + Float.floatToIntBits(this.weight);
        result = prime * result + ((source.font == null) ? 0 : source.font.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ReplacedElementFont other = (ReplacedElementFont) obj;
        // Weight is compared with a float !=, while size and tracking are compared by bit pattern.
        if (this.weight != other.weight) {
            return false;
        }
        if (this.italic != other.italic) {
            return false;
        }
        // FontStretch values are compared by identity.
        if (this.width != other.width) {
            return false;
        }
        if (this.kerning != other.kerning) {
            return false;
        }
        if (Float.floatToIntBits(this.size) != Float.floatToIntBits(other.size)) {
            return false;
        }
        if (Float.floatToIntBits(this.tracking) != Float.floatToIntBits(other.tracking)) {
            return false;
        }
        if (this.source.font == null) {
            if (other.source.font != null) {
                return false;
            }
        } else if (!this.source.font.equals(other.source.font)) {
            return false;
        }

        return true;
    }

    @Override
    public boolean isSameFont(RenderableFont other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (getClass() != other.getClass()) {
            return false;
        }
        ReplacedElementFont otherAwt = (ReplacedElementFont) other;
        if (this.weight != otherAwt.weight) {
            return false;
        }
        if (this.italic != otherAwt.italic) {
            return false;
        }
        if (this.width != otherAwt.width) {
            return false;
        }
        if (this.kerning != otherAwt.kerning) {
            return false;
        }
        if (Float.floatToIntBits(this.tracking) != Float.floatToIntBits(otherAwt.tracking)) {
            return false;
        }
        if (source.font == null) {
            if (otherAwt.source.font != null) {
                return false;
            }
        } else if (!this.source.font.equals(otherAwt.source.font)) {
            return false;
        }

        return true;
    }

    /**
     * Holds one font's bytes and the BaseFonts built from them, and is shared by every
     * ReplacedElementFont derived from the same createFont call. The Identity-H font is built in
     * the constructor and is always present. The Cp1252 font is built on first use by getFullFont.
     */
    static class FontSource {
        public final int fontIndex;
        public final String name;
        public final byte[] data;
        public final BaseFont font;
        private final NamedMutex mutex = new NamedMutex.RoFontPdfInternalMutex();
        /**
         * Cp1252 font; null until it is first requested, and it stays null if building it fails.
         */
        private volatile BaseFont fullFont = null;
        private final boolean subsetting;
        private final FontSubsetting subsetMode;

        public FontSource(byte[] data, int fontIndex, String name, boolean subsetting, FontSubsetting subsetMode) throws DocumentException, IOException {
            // Subsetting happens only when the factory allows it and the requested mode is not
            // NONE; a null mode does not disable it.
            this.subsetting = subsetting && subsetMode != FontSubsetting.NONE;
            // Building the Identity-H font can throw here, and PdfFontFactory.createFont turns
            // that into its error handling.
            this.font = PdfFontFactory.createBaseFont(data, fontIndex, true, this.subsetting);
            this.data = data;
            this.fontIndex = fontIndex;
            this.name = name;
            this.subsetMode = subsetMode;
            // The mode is applied after creation, so SUBSET and ALL override the flag passed to
            // createBaseFont.
            applySubset(subsetMode, this.font);
        }

        public BaseFont getFullFont() {
            // A failed build leaves the field null, so every later call locks and tries again.
            if (this.fullFont == null) {
                synchronized (this.mutex) {
                    if (this.fullFont == null) {
                        try {
                            BaseFont created = PdfFontFactory.createBaseFont(this.data, this.fontIndex, false, this.subsetting);
                            applySubset(subsetMode, created);
                            this.fullFont = created;
                        } catch (Exception e) {
                            // fall back to the Identity-H encoded font
                        }
                    }
                }
            }
            return this.fullFont != null ? this.fullFont : this.font;
        }

        /**
         * SUBSET turns subsetting on and ALL turns it off; a null mode or any other mode leaves
         * the value set at creation.
         */
        private void applySubset(FontSubsetting subsettingMode, BaseFont baseFont) {
            if (subsettingMode != null) {
                if (subsettingMode.equals(FontSubsetting.SUBSET)) {
                    baseFont.setSubset(true);
                } else if (subsettingMode.equals(FontSubsetting.ALL)) {
                    baseFont.setSubset(false);
                }
            }
        }
    }

}
