/*
 * Wraps a PDF font built from raw font bytes as a TextFont, so layout code can measure text with
 * the PDF font's own metrics. Drawing goes either straight to a PDF graphics target or through an
 * AWT Font built from the same bytes. Each instance is immutable apart from a lazily built AWT
 * Font, and every derive method creates a new instance that shares the same FontSource. Widths,
 * kerning, heights and line metrics are computed from the source's base font and scaled by the
 * point size. FontSource holds the bytes and two font objects, one loaded eagerly and one loaded
 * on first request.
 */
package com.dallator.pdfreactor.font;

import com.dallator.lowagie.text.pdf.LibraryAccess;
import com.ibm.icu.lang.UCharacter;
import com.dallator.lowagie.text.DocumentException;
import com.dallator.lowagie.text.pdf.BaseFont;
import com.dallator.pdfreactor.annotation.PdfGraphics2D;
import com.dallator.pdfreactor.annotation.PdfUtil;
import com.dallator.util.Log;
import com.dallator.util.awt.ForwardingGraphics2D;
import com.dallator.util.font.TextFont;
import com.dallator.util.StringUtils;
import com.dallator.xml.core.util.FontFace;
import com.dallator.xml.core.util.FontLoader2;
import com.dallator.xml.core.util.NamedMutex;
import com.dallator.xml.core.view.css.paint.RenderingHintKeys;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Style fields are fixed at construction. isBold is derived from weight, not from the bold field,
 * so equals, hashCode and matchesSize compare weight and leave bold out.
 */
public class ReplacedFont implements TextFont {
    private final FontSource source;
    private final float size;
    private final float weight;
    private final boolean bold;
    private final boolean italic;
    private final FontFace.FontStretch widthClass;
    /**
     * Extra advance per visible character, as a fraction of the size: getStringWidth multiplies it
     * by size, so 0.05 at 20pt adds one point per character.
     */
    private final float tracking;
    private final boolean kerning;
    private final Log log;

    /**
     * Guards only the first build of awtFont; awtFont is volatile, so the unlocked null check in
     * getFont sees a fully built Font.
     */
    private final NamedMutex mutex = new NamedMutex.RoFontPdfMutex();
    private volatile Font awtFont;

    public ReplacedFont(FontSource source, float size, float weight, boolean bold, boolean italic, FontFace.FontStretch widthClass, float tracking, boolean kerning, Log log) {
        this.source = source;
        this.size = size;
        // A non-positive weight counts as not given, and the weight is then read from the base
        // font's descriptor, so passing 0 yields the font's own weight.
        if (weight > 0) {
            this.weight = weight;
        } else {
            // descriptor key 23: font weight
            this.weight = source.baseFont.getFontDescriptor(23, 0);
        }
        this.bold = bold;
        this.italic = italic || PdfUtil.isFixedPitch(source.baseFont);
        // A null width class is filled in from the base font rather than stored as null.
        if (widthClass != null) {
            this.widthClass = widthClass;
        } else {
            this.widthClass = PdfUtil.getFontFamilyClass(source.baseFont);
        }
        this.tracking = tracking;
        this.kerning = kerning;
        this.log = log;
    }

    /**
     * Builds the AWT Font once, under the mutex with a second null check, so concurrent callers
     * load the font bytes only once; later calls return the cached instance.
     */
    @Override public Font getFont() {
        if (awtFont == null)
            synchronized (mutex) {
                if (awtFont == null) {
                    // Only attributes that differ from plain text are added, so a regular,
                    // untracked, unkerned font gets just its size.
                    Map<TextAttribute, Object> m = new HashMap();
                    m.put(TextAttribute.SIZE, size);
                    if (isBold()) {
                        m.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
                    }
                    if (isItalic()) {
                        m.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
                    }
                    if (tracking != 0f) {
                        m.put(TextAttribute.TRACKING, tracking);
                    }
                    if (isKerning()) {
                        m.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
                    }
                    Font font;
                    try {
                        font = FontLoader2.loadFont(source.data, source.name, source.index);
                    } catch (Exception e) {
                        log.warningNonRepeating("Could not use font \"" + getName() + "\" in replaced element: " + e, this);

                        // On a load failure a serif font with the matching style is used instead;
                        // its size of 16 is overridden by the SIZE attribute in deriveFont below,
                        // so the fallback still has the requested size.
                        int style = (isBold() ? Font.BOLD : 0) | (isItalic() ? Font.ITALIC : 0);
                        font = new Font("serif", style, 16);

                    }

                    awtFont = font.deriveFont(m);
                }
            }

        return awtFont;
    }

    /**
     * Picks which of the source's two fonts draws the text: the eagerly loaded base font for CFF
     * fonts or for text with any character flagged by containsNonLatin1, otherwise
     * FontSource.getFont, which itself returns the base font when its own load fails.
     */
    public BaseFont selectBaseFont(String text) {
        if (LibraryAccess.isCff(source.baseFont) || containsNonLatin1(text)) {
            return source.baseFont;
        } else {
            return source.getFont();
        }
    }

    // true for characters beyond Latin-1 and for control or otherwise unprintable characters
    private static final boolean containsNonLatin1(String text) {
        // Example: "café" passes every test because é is 233 and not listed, so the result is
        // false; "a\tb" returns true at the tab (9 < 32), and the euro sign (8364) returns true as
        // 256 or above.
        char[] chars = StringUtils.toStringOrEmpty(text).toCharArray();
        for (char aChar : chars) {
            if (aChar >= 256) {
                return true;
            }
            if (aChar < 32 || aChar == 127 || aChar == 129 || aChar == 141 || aChar == 143 || aChar == 144 || aChar == 157 || aChar == 160 || aChar == 173) {
                return true;
            }
        }
        return false;
    }

    @Override public String getFamily() {
        return LibraryAccess.getFamilyFontNameEngl(source.baseFont);
    }

    @Override public String getName() {
        return LibraryAccess.getFullFontNameEngl(source.baseFont);
    }

    @Override public String getFontName() {
        return LibraryAccess.getFullFontNameEngl(source.baseFont);
    }

    @Override public float getSize2D() {
        return size;
    }

    /**
     * Rounds half up, so 10.5 gives 11.
     */
    @Override public int getSize() {
        return Math.round(size);
    }

    public float getTracking() {
        return tracking;
    }

    public boolean isKerning() {
        return kerning;
    }

    @Override public int getStyle() {
        return (isItalic() ? Font.ITALIC : 0) | (isBold() ? Font.BOLD : 0);
    }

    @Override public boolean isBold() {
        return FontFace.FontWeight.isBoldWeight(weight);
    }

    @Override public boolean isSmallCaps() {
        return isBold() && !PdfUtil.isLatinTextFont(source.baseFont);
    }

    @Override public boolean isItalic() {
        return italic;
    }

    @Override public boolean isUnderline() {
        return isItalic() && !PdfUtil.isFixedPitch(source.baseFont);
    }

    /**
     * Width attribute levels in ascending order; insertion order matters because deriveFont2 takes
     * the first key that is not below the requested width.
     */
    private static final LinkedHashMap<Float, FontFace.FontStretch> WIDTH_CLASSES = createWidthClassMap();

    private static LinkedHashMap<Float, FontFace.FontStretch> createWidthClassMap() {
        LinkedHashMap<Float, FontFace.FontStretch> res = new LinkedHashMap<Float, FontFace.FontStretch>();
        res.put(TextAttribute.WIDTH_CONDENSED, FontFace.FontStretch.CONDENSED);
        res.put(TextAttribute.WIDTH_SEMI_CONDENSED, FontFace.FontStretch.SEMI_CONDENSED);
        res.put(TextAttribute.WIDTH_REGULAR, FontFace.FontStretch.NORMAL);
        res.put(TextAttribute.WIDTH_SEMI_EXTENDED, FontFace.FontStretch.SEMI_EXPANDED);
        res.put(TextAttribute.WIDTH_EXTENDED, FontFace.FontStretch.EXPANDED);
        return res;
    }

    @Override public FontFace.FontStretch getVariant() {
        return widthClass;
    }

    /**
     * Builds a new font from this one, replacing only the attributes present in the map; each
     * value may be a Float (Integer for kerning) or anything whose string form parses as a number.
     * A value that fails to parse, including null whose string form "null" does not parse, prints
     * the stack trace and leaves that attribute unchanged while the others still apply.
     */
    @Override public TextFont deriveFont2(Map<? extends AttributedCharacterIterator.Attribute, ?> attributes) {
        float newSize = size;
        float newWeight = weight;
        boolean newBold = bold;
        boolean newItalic = italic;
        FontFace.FontStretch newWidthClass = widthClass;
        float newTracking = tracking;
        boolean newKerning = kerning;
        if (attributes.containsKey(TextAttribute.SIZE)) {
            try {
                Object s = attributes.get(TextAttribute.SIZE);
                if (s instanceof Float) {
                    newSize = ((Float) s).floatValue();
                } else {
                    newSize = Float.parseFloat(s + "");
                }
            } catch (Exception t) {
                t.printStackTrace(System.out);
            }
        }
        if (attributes.containsKey(TextAttribute.WEIGHT)) {
            try {
                Object w = attributes.get(TextAttribute.WEIGHT);
                float weightThreshold = TextAttribute.WEIGHT_MEDIUM.floatValue();
                float n;
                if (w instanceof Float) {
                    n = ((Float) w).floatValue();
                } else {
                    n = Float.parseFloat(w + "");
                }
                newWeight = n;
                // The bold flag follows the new weight, and the weight is passed on as given, so
                // an attribute weight of 0 reaches the constructor, which then reads the base
                // font's weight.
                newBold = FontFace.FontWeight.isBoldWeight(n);
            } catch (Exception t) {
                t.printStackTrace(System.out);
            }
        }
        if (attributes.containsKey(TextAttribute.POSTURE)) {
            try {
                Object s = attributes.get(TextAttribute.POSTURE);
                float postureThreshold = TextAttribute.POSTURE_REGULAR.floatValue();
                float n;
                if (s instanceof Float) {
                    n = ((Float) s).floatValue();
                } else {
                    n = Float.parseFloat(s + "");
                }
                // Any posture above regular counts as italic: POSTURE_OBLIQUE (0.2) sets it and 0
                // clears it.
                newItalic = n > postureThreshold;
            } catch (Exception t) {
                t.printStackTrace(System.out);
            }
        }
        if (attributes.containsKey(TextAttribute.WIDTH)) {
            try {
                Object s = attributes.get(TextAttribute.WIDTH);
                float widthThreshold = TextAttribute.WIDTH_REGULAR.floatValue();
                float n;
                if (s instanceof Float) {
                    n = ((Float) s).floatValue();
                } else {
                    n = Float.parseFloat(s + "");
                }
                // Widths above every key (over 1.5) keep EXPANDED; otherwise the first class whose
                // key is at least n wins, so 1.1 gives SEMI_EXPANDED (key 1.25) and 0.5 gives
                // CONDENSED (key 0.75). This runs only after parsing succeeds, so a bad value
                // keeps the old class.
                newWidthClass = FontFace.FontStretch.EXPANDED;
                for (float k : WIDTH_CLASSES.keySet()) {
                    if (k >= n) {
                        newWidthClass = WIDTH_CLASSES.get(k);
                        break;
                    }
                }
            } catch (Exception t) {
                t.printStackTrace(System.out);
            }
        }
        if (attributes.containsKey(TextAttribute.TRACKING)) {
            try {
                Object s = attributes.get(TextAttribute.TRACKING);
                if (s instanceof Float) {
                    newTracking = ((Float) s).floatValue();
                } else {
                    newTracking = Float.parseFloat(s + "");
                }
            } catch (Exception t) {
                t.printStackTrace(System.out);
            }
        }
        if (attributes.containsKey(TextAttribute.KERNING)) {
            try {
                Object s = attributes.get(TextAttribute.KERNING);
                int v;
                if (s instanceof Integer) {
                    v = ((Integer) s).intValue();
                } else {
                    v = Integer.parseInt(s + "");
                }
                // Only KERNING_ON (1) enables kerning; any other integer, including 0, disables
                // it.
                newKerning = v == TextAttribute.KERNING_ON.intValue();
            } catch (Exception t) {
                t.printStackTrace(System.out);
            }
        }
        return new ReplacedFont(source, newSize, newWeight, newBold, newItalic, newWidthClass, newTracking, newKerning, log);
    }

    /**
     * Keeps tracking and kerning from this font and takes the other style values from the
     * arguments; a weight of 0 or a null widthClass is resolved by the constructor as for a new
     * font.
     */
    @Override public TextFont deriveStyled(float weight, boolean bold, boolean italic, FontFace.FontStretch widthClass, float size) {
        return new ReplacedFont(source, size, weight, bold, italic, widthClass, tracking, kerning, log);
    }

    @Override public TextFont deriveSize(float size) {
        return new ReplacedFont(source, size, weight, bold, italic, widthClass, tracking, kerning, log);
    }

    /**
     * Whether a character can be shown is decided by the base font alone, not by the AWT Font used
     * for drawing on other targets.
     */
    @Override public boolean canDisplayChar(int c) {
        return source.baseFont.charExists(c);
    }

    /**
     * Steps by code point, so a supplementary character advances two UTF-16 units. The result is
     * the UTF-16 index of the first missing code point, or -1 when all are present, including for
     * the empty string.
     */
    @Override public int canDisplayUpTo(String text) {
        for (int i = 0; i < text.length(); i += UCharacter.charCount(UCharacter.codePointAt(text, i))) {
            int codePoint = UCharacter.codePointAt(text, i);
            if (!canDisplayChar(codePoint)) {
                return i;
            }
        }
        return -1;
    }

    // descriptor keys: 26 ascent, 27 descent, 28 leading
    @Override public Rectangle2D getStringBounds(String s, FontRenderContext x) {
        // The box's top sits at -ascent above the baseline. Its height adds the absolute descent,
        // since the descriptor may be negative, and the leading, so ascent 9, descent -3 and
        // leading 1 give a height of 13.
        float ascent = source.baseFont.getFontDescriptor(26, size);
        return new Rectangle2D.Float(0, -ascent, getStringWidth(s, x), ascent + Math.abs(source.baseFont.getFontDescriptor(27, size)) + source.baseFont.getFontDescriptor(28, size));
    }

    @Override public float getStringWidth(String s, FontRenderContext x) {
        if (StringUtils.isEmpty(s)) {
            return 0;
        }
        // Widths come from the base font at this size; the kerned variant includes the font's pair
        // adjustments.
        float stringWidth = kerning ? source.baseFont.getWidthPointKerned(s, size) : source.baseFont.getWidthPoint(s, size);
        // Tracking counts only the characters that StringUtils.removeInvisible keeps; tracking 0.1
        // at size 10 on three visible characters adds 3 points. Negative tracking can push the sum
        // below zero, which the max clamps to 0.
        float trackingWidth = tracking == 0f ? 0f : StringUtils.removeInvisible(s).length() * tracking * size;
        return Math.max(0f, stringWidth + trackingWidth);
    }

    @Override public float getSubstringWidth(String s, int start, int end, FontRenderContext x) {
        return getStringWidth(s.substring(start, end), x);
    }

    /**
     * Adds code points one at a time, each measured by getStringWidth (so tracking is included per
     * character) plus the kerning to the next, and returns how many UTF-16 units fit. Example:
     * three characters 4 points wide, no kerning, maxWidth 10: two characters make 8, the third
     * makes 12 > 10, so 2 is returned.
     */
    @Override public int charCountFitting(String key, double maxWidth, FontRenderContext x) {
        if (maxWidth <= 0 || StringUtils.isEmpty(key)) {
            return 0;
        }

        int keyLength = key.length();
        float width = 0;
        for (int i = 0; ; ) {
            int codePoint = UCharacter.codePointAt(key, i);
            float charWidth = getStringWidth(UCharacter.toString(codePoint), x);
            width += charWidth;
            // Exceeding the limit returns the index before this code point, so a first character
            // wider than maxWidth yields 0.
            if (width > maxWidth) {
                return i;
            }
            i += UCharacter.charCount(codePoint);
            // Reaching the end returns the full length; checking here, before the kerning step,
            // avoids reading a code point past the end.
            if (i == keyLength) {
                return i;
            }
            width += getKerning(UCharacter.codePointBefore(key, i), UCharacter.codePointAt(key, i), x);
        }
    }


    @Override public float getKerning(int c1, int c2, FontRenderContext x) {
        if (!isKerning()) {
            return 0;
        } else {
            // Base font kerning is in thousandths of the size; -50 at size 12 gives -0.6 points.
            return source.baseFont.getKerning(c1, c2) * size / 1000f;
        }
    }

    @Override public LineMetrics getLineMetrics(String s, FontRenderContext x) {
        return new FontLineMetrics(s, source, size);
    }

    @Override public GlyphVector createGlyphVector2(FontRenderContext x, String key) {
        return getFont().createGlyphVector(x, key);
    }

    /**
     * Prefers the descriptor value. If it is not positive, the top of the 'x' glyph box is used in
     * thousandths of the size, so a box top of 500 at 12pt gives 6. If neither is available, half
     * the size is returned.
     */
    @Override public float getXHeight(FontRenderContext x) {
        float xHeight = source.baseFont.getFontDescriptor(22, size);
        if (xHeight > 0f) {
            return xHeight;
        }
        if (canDisplayChar('x')) {
            int[] box = source.baseFont.getCharBBox('x');
            if (box != null) {
                return 0.001f * box[3] * size;
            }
        }
        return size / 2;
    }

    /**
     * Same fallback chain as getXHeight but using 'M', and ending at two thirds of the size, e.g.
     * 8 at 12pt.
     */
    @Override public float getCapHeight(FontRenderContext x) {
        float capHeight = source.baseFont.getFontDescriptor(2, size);
        if (capHeight > 0f) {
            return capHeight;
        }
        if (canDisplayChar('M')) {
            int[] box = source.baseFont.getCharBBox('M');
            if (box != null) {
                return 0.001f * box[3] * size;
            }
        }
        return 2f * size / 3f;
    }

    @Override public float getDigitHeight(FontRenderContext x) {
        if (!canDisplayChar('0')) {
            return size / 2f;
        }
        return source.baseFont.getWidthPoint('0', size);
    }

    @Override public float getCjkHeight(FontRenderContext x) {
        if (!canDisplayChar(0x6c34)) {
            return size;
        }
        return source.baseFont.getWidthPoint(0x6c34, size);
    }

    /**
     * Wrappers are unwrapped first, so a ForwardingGraphics2D around a PdfGraphics2D still needs
     * no fallback.
     */
    @Override public boolean needsFallback(Graphics2D g2d) {
        return !(ForwardingGraphics2D.unwrap(g2d) instanceof PdfGraphics2D);
    }

    /**
     * A PdfGraphics2D target receives this font directly; any other target gets the AWT Font, with
     * ligatures switched on only when the hint is Boolean true. The hint is read from g2d as
     * passed, not from the unwrapped target.
     */
    @Override public void applyTo(Graphics2D g2d) {
        Graphics2D target = ForwardingGraphics2D.unwrap(g2d);
        if (target instanceof PdfGraphics2D) {
            ((PdfGraphics2D) target).applyReplacedFont(this);
        } else {
            Object keepLigatures = g2d.getRenderingHint(RenderingHintKeys.booleanKey);
            if (keepLigatures instanceof Boolean && ((Boolean) keepLigatures).booleanValue()) {
                g2d.setFont(getFont().deriveFont(Collections.singletonMap(TextAttribute.LIGATURES, TextAttribute.LIGATURES_ON)));
            } else {
                g2d.setFont(getFont());
            }
        }
    }

    /**
     * Reads the base font descriptors at the given size on every call rather than caching them;
     * the text is kept only for getNumChars.
     */
    private final static class FontLineMetrics extends LineMetrics {
        private final String text;
        private final FontSource fontSource;
        private final float size;

        private FontLineMetrics(String text, FontSource fontSource, float size) {
            this.text = text;
            this.fontSource = fontSource;
            this.size = size;
        }

        @Override public float getAscent() {
            return fontSource.baseFont.getFontDescriptor(26, size);
        }

        @Override public float getDescent() {
            // Descent is returned as a positive distance whatever the descriptor's sign, as in
            // getStringBounds.
            return Math.abs(fontSource.baseFont.getFontDescriptor(27, size));
        }

        @Override public float getLeading() {
            return fontSource.baseFont.getFontDescriptor(28, size);
        }

        @Override public float getHeight() {
            return getAscent() + getDescent() + getLeading();
        }

        @Override public float getUnderlineThickness() {
            return fontSource.baseFont.getFontDescriptor(14, size);
        }

        @Override public float getUnderlineOffset() {
            // Half the thickness is added to the descriptor value and the sum is negated: a value
            // of -1.2 with thickness 0.6 gives -(-1.2 + 0.3) = 0.9.
            return -(fontSource.baseFont.getFontDescriptor(13, size) + getUnderlineThickness() / 2);
        }

        @Override public float getStrikethroughThickness() {
            return fontSource.baseFont.getFontDescriptor(16, size);
        }

        @Override public float getStrikethroughOffset() {
            return -fontSource.baseFont.getFontDescriptor(15, size);
        }

        @Override public int getNumChars() {
            return text.length();
        }

        @Override public int getBaselineIndex() {
            return 0;
        }

        @Override public float[] getBaselineOffsets() {
            // Offsets follow the AWT order of roman, center and hanging: roman at 0, hanging at
            // -ascent, and center derived from both, so ascent 8 and descent 2 give (1 - 8) / 2 =
            // -3.5.
            return new float[]{0, (getDescent() / 2 - getAscent()) / 2, -getAscent()};
        }
    }

    /**
     * Uses the same fields as equals, so fonts that are equal also hash alike.
     */
    @Override public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (italic ? 1231 : 1237);
        result = prime * result + (kerning ? 1231 : 1237);
        result = prime * result + Float.floatToIntBits(tracking);
        result = prime * result + Float.floatToIntBits(size);
        result = prime * result + ((widthClass == null) ? 0 : widthClass.hashCode());
        result = prime * result + Float.floatToIntBits(weight);
        result = prime * result + ((source.baseFont == null) ? 0 : source.baseFont.hashCode());
        return result;
    }

    @Override public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ReplacedFont other = (ReplacedFont) obj;
        if (weight != other.weight) {
            return false;
        }
        if (italic != other.italic) {
            return false;
        }
        if (widthClass != other.widthClass) {
            return false;
        }
        if (kerning != other.kerning) {
            return false;
        }
        if (Float.floatToIntBits(size) != Float.floatToIntBits(other.size)) {
            return false;
        }
        if (Float.floatToIntBits(tracking) != Float.floatToIntBits(other.tracking)) {
            return false;
        }

        if (source.baseFont == null) {
            if (other.source.baseFont != null) {
                return false;
            }
        } else if (!source.baseFont.equals(other.source.baseFont)) {
            return false;
        }
        return true;
    }

    /**
     * Same comparison as equals except that size is ignored, so two fonts that differ only in size
     * match.
     */
    @Override public boolean matchesSize(TextFont other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (getClass() != other.getClass()) {
            return false;
        }
        ReplacedFont that = (ReplacedFont) other;
        if (weight != that.weight) {
            return false;
        }
        if (italic != that.italic) {
            return false;
        }
        if (widthClass != that.widthClass) {
            return false;
        }
        if (kerning != that.kerning) {
            return false;
        }
        if (Float.floatToIntBits(tracking) != Float.floatToIntBits(that.tracking)) {
            return false;
        }
        if (source.baseFont == null) {
            if (that.source.baseFont != null) {
                return false;
            }
        } else if (!source.baseFont.equals(that.source.baseFont)) {
            return false;
        }
        return true;
    }

    /**
     * Holds the font bytes and two BaseFont objects built from them: baseFont, loaded in the
     * constructor, and subsetFont, loaded on demand; both get the same subset setting.
     */
    static class FontSource {
        public final int index;
        public final String name;
        public final byte[] data;
        public final BaseFont baseFont;
        private final NamedMutex mutex = new NamedMutex.RoFontPdfInternalMutex();
        private BaseFont subsetFont = null;
        private final boolean usedSubsetting;
        private final TextFont.EmbedMode subsetMode;

        public FontSource(byte[] data, int index, String name, boolean useSubsetting, TextFont.EmbedMode subsetMode) throws DocumentException, IOException {
            // Subsetting is passed to the loader only when it is requested and the mode is not
            // NONE.
            this.usedSubsetting = useSubsetting && subsetMode != TextFont.EmbedMode.NONE;
            this.baseFont = PdfFontFactory.loadBaseFont(data, index, true, usedSubsetting);
            this.data = data;
            this.index = index;
            this.name = name;
            this.subsetMode = subsetMode;
            applySubsetMode(subsetMode, baseFont);
        }

        /**
         * Double-checked lazy load under this source's own mutex. If the load throws, the
         * exception is dropped, subsetFont stays null and baseFont is returned, so the next call
         * tries the load again.
         */
        public BaseFont getFont() {
            if (subsetFont == null)
                synchronized (mutex) {
                    if (subsetFont == null) {
                        try {
                            subsetFont = PdfFontFactory.loadBaseFont(data, index, false, usedSubsetting);
                            applySubsetMode(subsetMode, subsetFont);
                        } catch (Exception ignored) {
                            // ignore
                        }
                    }
                }

            return subsetFont != null ? subsetFont : baseFont;
        }

        /**
         * SUBSET turns subsetting on and ALL turns it off; NONE or null leaves the font's own
         * setting.
         */
        private void applySubsetMode(TextFont.EmbedMode subsetMode, BaseFont font) {
            if (subsetMode != null) {
                if (subsetMode.equals(TextFont.EmbedMode.SUBSET)) {
                    font.setSubset(true);
                } else if (subsetMode.equals(TextFont.EmbedMode.ALL)) {
                    font.setSubset(false);
                }
            }
        }
    }
}
