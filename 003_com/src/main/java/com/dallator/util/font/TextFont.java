package com.dallator.util.font;

import com.dallator.xml.core.util.FontFace.FontStretch;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * The <code>TextFont</code> interface represents fonts and their styling, and
 * provides more API than the underlying <code>java.awt.Font</code>.
 */
public interface TextFont {

    /**
     * How much of a font to embed: a subset, all of it, or none.
     */
    public enum EmbedMode {
        SUBSET, ALL, NONE;
    }

    /*
     * First: Regular Java font calls:
     */
    public Font getFont( );
    public String getFamily( );
    public String getName( );
    public String getFontName( );
    public float getSize2D( );
    public int getSize( );
    public int getStyle( );
    public boolean isBold( );
    public boolean isSmallCaps( );
    public boolean isItalic( );
    public boolean isUnderline( );
    public FontStretch getVariant( );

    /*
     * Second: Derivation from font attributes:
     */
    public TextFont deriveFont2( Map<? extends AttributedCharacterIterator.Attribute, ?> attributes );

    /*
     * Third: Derivation from style and size, and display checks:
     */
    public TextFont deriveStyled( float weight, boolean italic, boolean smallCaps, FontStretch variant, float sizePoints );
    public TextFont deriveSize( float sizePoints );
    /**
     * Takes a full code point, so supplementary characters can be checked too.
     */
    public boolean canDisplayChar( final int codepoint );
    /**
     * Returns the index of the first character that cannot be shown, or -1 if all can.
     */
    public int canDisplayUpTo( String text );

    public Rectangle2D getStringBounds( String text, FontRenderContext ctx );

    public LineMetrics getLineMetrics( String text, FontRenderContext ctx );

    public GlyphVector createGlyphVector2( FontRenderContext ctx, String text );

    public void applyTo( Graphics2D g );

    public float getStringWidth( String text, FontRenderContext frc );

    public float getSubstringWidth( String text, int from, int to, FontRenderContext frc );

    /**
     * Longest prefix of text whose width stays within the given width.
     */
    public int charCountFitting( String text, double width, FontRenderContext frc );

    /**
     * Extra advance between two glyphs; 0 when kerning is off.
     */
    public float getKerning( int glyphId1, int glyphId2, FontRenderContext frc );

    public float getXHeight( FontRenderContext frc );

    public float getCapHeight( FontRenderContext frc );

    public float getDigitHeight( FontRenderContext frc );

    public float getCjkHeight( FontRenderContext frc );

    /**
     * Whether drawing with g needs a substitute font.
     */
    public boolean needsFallback( Graphics2D g );

    /**
     * Calculate whether another font equals this one once brought to this font's size.
     *
     * @param that The other font to compare against.
     * @return true if the fonts match regardless of their sizes
     */
    public boolean matchesSize( TextFont that );

}
