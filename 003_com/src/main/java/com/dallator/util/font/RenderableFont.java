package com.dallator.util.font;

import com.ibm.icu.lang.UCharacter;
import com.dallator.xml.core.util.FontFace2;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * A font used to measure, break and draw text. It is implemented over AWT fonts and over
 * image-based color fonts.
 */
public interface RenderableFont {

    /**
     * Creates a new font with the specified attributes.
     *
     * @param attributes the attributes to assign to the new
     * <code>RenderableFont</code>
     */
    public RenderableFont deriveWithAttributes(Map<? extends AttributedCharacterIterator.Attribute, ?> attributes);

    /**
     * Returns a <code>RenderableFont</code> with a new style and size.
     *
     * @param weight the weight of the new font
     * @param bold whether the new font is bold
     * @param italic whether the new font is italic
     * @param widthClass the width of the new font
     * @param newSize the size of the new font
     * @return a <code>RenderableFont</code> object with a new style and size
     */
    public RenderableFont deriveStyle(float weight, boolean bold, boolean italic, FontFace2.FontStretch widthClass, float newSize);

    /**
     * Returns a new RenderableFont object with the same style and
     * attributes as this RenderableFont object but with a new size.
     *
     * @param newSize the size of the new font
     * @return a new <code>RenderableFont</code> object with the specified
     * size
     */
    public RenderableFont deriveSize(float newSize);

    /**
     * @return Whether the character can be displayed by this font.
     */
    public boolean canDisplay2(int code);

    /**
     * Tests that all characters are displayable by this font.
     *
     * @return -1 if all characters are displayable, the index of the
     * first not displayable character otherwise.
     */
    default int findFirstMissingGlyph(String s) {
        // Steps by code point so that a surrogate pair is tested as one character. The returned
        // index is a char index, and an empty string gives -1.
        for (int i = 0; i < s.length(); i += UCharacter.charCount(UCharacter.codePointAt(s, i))) {
            if (!canDisplay2(UCharacter.codePointAt(s, i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return The nominal font size.
     */
    public float getSize();

    /**
     * A combination of the isBold and isItalic flags, compatible with the java.awt.Font style constants.
     */
    public default int getStyleFlags() {
        // For example, a bold italic font gives Font.BOLD | Font.ITALIC, which is 3.
        return (isItalic() ? Font.ITALIC : 0) | (isBold() ? Font.BOLD : 0);
    }

    /**
     * Whether the character weight should be classified as bold.
     */
    public boolean isBold();

    /**
     * Whether the character style should be classified as "small caps", if applicable.
     */
    public boolean isSmallCaps();

    /**
     * Whether the character style should be classified as italic.
     */
    public boolean isItalic();

    /**
     * Whether the character style should be classified as underline, if applicable.
     */
    public boolean isUnderlined();

    /**
     * @return The width of the font, affecting all characters.
     */
    public FontFace2.FontStretch getWidthClass();

    /**
     * @return The full name of this font.
     */
    public String getFullName();

    /**
     * @return The family name of this font.
     */
    String getFamilyName();

    /**
     * @return The PostScript name of this font.
     */
    public String getPostScriptName();

    /**
     * @return The {@link java.awt.Font} implementation.
     */
    public Font getFont();

    Rectangle2D getLineBounds(String line, FontRenderContext fontRenderContext);

    LineMetrics getLineMetrics(String line, FontRenderContext fontRenderContext);

    /**
     * Font.createGlyphVector maps characters to glyphs without complex layout, unlike
     * layoutString.
     */
    default GlyphVector createGlyphVector2(FontRenderContext frc, String str) {
        return getFont().createGlyphVector(frc, str);
    }

    default GlyphVector layoutString(FontRenderContext frc, String str) {
        // Always lays out the whole string left to right, whatever the script.
        return layoutChars(frc, str.toCharArray(), 0, str.length(), java.awt.Font.LAYOUT_LEFT_TO_RIGHT);
    }

    default GlyphVector layoutChars(FontRenderContext frc, char[] chars, int start, int limit, int layoutFlags) {
        return getFont().layoutGlyphVector(frc, chars, start, limit, layoutFlags);
    }

    void applyFont(Graphics2D g2d);
    
    float measureWidth(String text, FontRenderContext fontRenderContext);

    float measureRange(String text, int from, int to, FontRenderContext fontRenderContext);

    int findBreakIndex(String text, double maxLineWidth, FontRenderContext fontRenderContext);
    
    float getSpacing(int from, int to, FontRenderContext fontRenderContext);
    
    float getXHeight(FontRenderContext fontRenderContext);

    float getCapHeight(FontRenderContext fontRenderContext);

    float getAverageCharWidth(FontRenderContext fontRenderContext);

    float getIdeographicHeight(FontRenderContext fontRenderContext);
    
    boolean isColorFont(Graphics2D g);
    
    boolean isSameFont(RenderableFont other);

    /**
     * Draws with whatever font is currently set on g2d, so applyFont must run first for this font
     * to take effect.
     */
    default void drawString(Graphics2D g2d, String text, float x, float y) {
        g2d.drawString(text, x, y);
    }

    /**
     * Implementations that provide outline glyphs override this.
     */
    default boolean hasOutlines() {
        return false;
    }

    /**
     * Implementations that provide bitmap glyphs override this.
     */
    default boolean hasBitmaps() {
        return false;
    }

    /**
     * @return whether the glyphs are drawn through g's own (AWT) font, which may be scaled on g
     * (e.g. stretched to a laid-out width): {@link #isColorFont} under the name its callers use;
     * false where g draws the font itself (a PDF font set as font info)
     */
    default boolean isScalable(Graphics2D g) {
        return isColorFont(g);
    }

    /**
     * Implementations that draw invisible characters (format controls) themselves override this;
     * for the others those characters are removed before drawing.
     */
    default boolean rendersInvisible() {
        return false;
    }

    /**
     * Implementations that draw their glyphs themselves in {@link #drawString} override this, so
     * that their text is not drawn through a {@link java.awt.font.TextLayout}.
     */
    default boolean bypassesTextLayout() {
        return false;
    }

    /**
     * @return {@code true} if the font is an emoji font; by default if its full name contains "emoji".
     */
    default boolean isEmojiFont() {
        return getFullName().toLowerCase().contains("emoji");
    }

    /**
     * @return {@code true} if the font is a symbol font whose glyphs carry no text meaning; by
     * default if its full name names one of the symbol or dingbat families.
     */
    default boolean isSymbolFont() {
        String name = getFullName().toLowerCase();
        return name.contains("symbol") || name.contains("dingbat") || name.contains("wingding") || name.contains("webding");
    }

    public enum FontSubsetting {

        SUBSET,
        ALL,
        NONE;
    }
}
