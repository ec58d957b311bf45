/*
 * Adapts one AWT Font to the TextFont interface, and the wrapped font is never replaced after
 * construction. Most queries pass straight to that font, and each derive method returns a new
 * wrapper around a derived font. Widths come from string bounds obtained through AwtUtils. Fitting
 * and kerning are built on those widths, while x-height and cap height are measured from glyph
 * vectors at 1000 points. Small caps, underline and fallback always report false, the variant is
 * always NORMAL, and equality and hashing follow the wrapped font.
 */
package com.dallator.util.font;

import com.ibm.icu.lang.UCharacter;
import com.dallator.util.StringUtils;
import com.dallator.util.awt.AwtUtils;
import com.dallator.xml.core.util.FontFace.FontStretch;
import com.dallator.xml.core.view.css.paint.RenderingHintKeys;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.util.Collections;
import java.util.Map;

/**
 * Wraps a <code>java.awt.Font</code> and provides API defined in
 * {@link TextFont}.
 */
public class AwtTextFont implements TextFont {

    /**
     * We encapsulate a AWT font instance.
     */
    private final Font font;

    /**
     * The font must be non-null, because every method dereferences it; code outside the package
     * creates instances through wrap.
     */
    AwtTextFont( final Font font ) {
        this.font = font;
    }

    public static TextFont wrap( final Font contents ) {
        return new AwtTextFont( contents );
    }

    /* (non-Javadoc)
     * @see com.dallator.util.font.TextFont#getFont()
     */
    @Override
    public Font getFont( ) {
        return this.font;
    }

    /* (non-Javadoc)
     * @see com.dallator.util.font.TextFont#getFamily()
     */
    @Override
    public String getFamily( ) {
        return this.font.getFamily( );
    }

    /* (non-Javadoc)
     * @see com.dallator.util.font.TextFont#getName()
     */
    @Override
    public String getName( ) {
        return this.font.getName( );
    }

    /* (non-Javadoc)
     * @see com.dallator.util.font.TextFont#getFontName()
     */
    @Override
    public String getFontName( ) {
        return this.font.getFontName( );
    }

    /* (non-Javadoc)
     * @see com.dallator.util.font.TextFont#getSize2D()
     */
    @Override
    public float getSize2D( ) {
        return this.font.getSize2D( );
    }

    /* (non-Javadoc)
     * @see com.dallator.util.font.TextFont#getSize()
     */
    @Override
    public int getSize( ) {
        return this.font.getSize( );
    }

    /* (non-Javadoc)
     * @see com.dallator.util.font.TextFont#getStyle()
     */
    @Override
    public int getStyle( ) {
        return this.font.getStyle( );
    }

    /* (non-Javadoc)
     * @see com.dallator.util.font.TextFont#isBold()
     */
    @Override
    public boolean isBold( ) {
        return this.font.isBold( );
    }

    /* (non-Javadoc)
     * @see com.dallator.util.font.TextFont#isSmallCaps()
     */
    @Override
    public boolean isSmallCaps( ) {
        return false;
    }

    /* (non-Javadoc)
     * @see com.dallator.util.font.TextFont#isItalic()
     */
    @Override
    public boolean isItalic( ) {
        return this.font.isItalic( );
    }

    /* (non-Javadoc)
     * @see com.dallator.util.font.TextFont#isUnderline()
     */
    @Override
    public boolean isUnderline( ) {
        return false;
    }

    /* (non-Javadoc)
     * @see com.dallator.util.font.TextFont#getVariant()
     */
    @Override
    public FontStretch getVariant( ) {
        return FontStretch.NORMAL;
    }

    /* (non-Javadoc)
     * @see com.dallator.util.font.TextFont#deriveFont2(java.util.Map)
     */
    @Override
    public TextFont deriveFont2( final Map<? extends AttributedCharacterIterator.Attribute, ?> attributes ) {
        return new AwtTextFont( this.font.deriveFont( attributes ) );
    }

    /* (non-Javadoc)
     * @see com.dallator.util.font.TextFont#deriveStyled(float, boolean, boolean, FontStretch, float)
     */
    @Override
    public TextFont deriveStyled( final float boldness, final boolean bold, final boolean italic, final FontStretch variant, final float sizeInPoints ) {
        // Only the two boolean arguments and the size take effect: the first boolean selects BOLD
        // and the second ITALIC, while the float and the FontStretch argument are not used.
        final int style = styleBits( bold, italic );
        final Font derived = this.font.deriveFont( style, sizeInPoints );
        return new AwtTextFont( derived );
    }

    /**
     * Ors the AWT style flags onto PLAIN. For example, bold=true and italic=false gives BOLD (1),
     * and both true gives BOLD|ITALIC (3).
     */
    final static int styleBits( final boolean bold, final boolean italic ) {
        int result = Font.PLAIN;
        result |= ( bold ? Font.BOLD : 0 );
        result |= ( italic ? Font.ITALIC : 0 );
        return result;
    }

    /* (non-Javadoc)
     * @see com.dallator.util.font.TextFont#deriveSize(float)
     */
    @Override
    public TextFont deriveSize( final float sizeInPoints ) {
        return new AwtTextFont( this.font.deriveFont( sizeInPoints ) );
    }

    @Override
    public boolean canDisplayChar( final int codepoint ) {
        return this.font.canDisplay( codepoint );
    }

    @Override
    public int canDisplayUpTo( final String text ) {
        return this.font.canDisplayUpTo( text );
    }

    @Override
    public Rectangle2D getStringBounds( final String text, final FontRenderContext ctx ) {
        return AwtUtils.getSafeStringBounds( this.font, text, ctx );
    }

    @Override
    public LineMetrics getLineMetrics( final String text, final FontRenderContext ctx ) {
        return this.font.getLineMetrics( text, ctx );
    }

    @Override
    public GlyphVector createGlyphVector2( final FontRenderContext ctx, final String text ) {
        return this.font.createGlyphVector( ctx, text );
    }

    @Override
    public void applyTo( final Graphics2D g ) {
        Font newFont = this.font;
        // Ligatures are switched on only when this hint holds Boolean.TRUE; any other value, or no
        // hint, sets the wrapped font unchanged. The derived font is not kept, so each call
        // derives it again.
        final Object ligatures = g.getRenderingHint( RenderingHintKeys.booleanKey );
        if ( ligatures instanceof Boolean && ( (Boolean) ligatures ).booleanValue( ) ) {
            newFont = this.font.deriveFont( Collections.singletonMap( TextAttribute.LIGATURES, TextAttribute.LIGATURES_ON ) );
        }
        g.setFont( newFont );
    }

    //<editor-fold defaultstate="collapsed" desc="...metrics...">
    @Override
    public float getStringWidth( final String text, final FontRenderContext frc ) {
        // Goes through getStringBounds, so widths use the same AwtUtils bounds path as the other
        // measurements.
        return (float) getStringBounds( text, frc ).getWidth( );
    }

    @Override
    public float getSubstringWidth( final String text, final int from, final int to, final FontRenderContext frc ) {
        return (float) AwtUtils.getSubstringBounds( this.font, text, from, to, frc ).getWidth( );
    }

    @Override
    public int charCountFitting( final String text, final double width, final FontRenderContext frc ) {
        int result = 0;
        // Written as !(width <= 0), so a NaN width passes this test; every later "> NaN"
        // comparison is false, so NaN returns the full length.
        if ( !( width <= 0 ) && !StringUtils.isEmpty( text ) ) {
            result = text.length( );
            // Shrinks the prefix one char at a time from the full length until it fits. Example:
            // "abc" = 30, "ab" = 20, width 25 gives 3, then 2, and stops at 2. It returns 0 when
            // not even one char fits.
            while ( result > 0 && getSubstringWidth( text, 0, result, frc ) > width ) {
                --result;
            }
        }
        return result;
    }

    @Override
    public float getKerning( final int glyphId1, final int glyphId2, final FontRenderContext frc ) {
        // Kerning is 0 unless the font's attribute map holds KERNING_ON; the two ints are treated
        // as code points, not glyph indices.
        if ( !TextAttribute.KERNING_ON.equals( this.font.getAttributes( ).get( TextAttribute.KERNING ) ) ) {
            return 0;
        }

        final String first = UCharacter.toString( glyphId1 );
        final String second = UCharacter.toString( glyphId2 );
        // Kerning is the pair width minus each char's own width. Example: pair 14.2, 7.5 and 7.3
        // gives -0.6.
        final float full = getStringWidth( first + second, frc );
        return full - getStringWidth( first, frc ) - getStringWidth( second, frc );
    }

    @Override
    public float getXHeight( final FontRenderContext frc ) {
        // Falls back to half the size, e.g. 6 for a 12-point font.
        if ( !canDisplayChar( 'x' ) ) {
            // Assume half the font size
            return getSize2D( ) / 2f;
        }
        /*
         * Measure at 1000 points for precision, then scale to this font's point size.
         */
        return (float) this.font.deriveFont( 1000f ).createGlyphVector( frc, "x" ).getVisualBounds( ).getY( ) / -1000f * this.font.getSize2D( );
    }

    /**
     * The visual bounds' y is negative above the baseline, so dividing by -1000 gives height per
     * point, which is then scaled to this size; for example, y = -700 at size 12 gives 8.4. When
     * 'M' cannot be shown, the fallback is two thirds of the size (8 for 12).
     */
    @Override
    public float getCapHeight( final FontRenderContext frc ) {
        if ( !canDisplayChar( 'M' ) ) {
            // Assume two thirds of the font size
            return 2 * getSize2D() / 3;
        }
        return (float) this.font.deriveFont( 1000f ).createGlyphVector( frc, "M" ).getVisualBounds( ).getY( ) / -1000f * this.font.getSize2D( );
    }

    @Override
    public float getDigitHeight( final FontRenderContext frc ) {
        // Returns the string-bounds width of "0", not a measured glyph height; the fallback is
        // half the size.
        return canDisplayChar( '0' ) ? getStringWidth( "0", frc ) : getSize2D( ) / 2f;
    }

    @Override
    public float getCjkHeight( final FontRenderContext frc ) {
        // 27700 is the decimal code point of U+6C34, the same character measured next; the
        // fallback is the full size.
        return canDisplayChar( 27700 )
        ? getStringWidth( "\u6c34", frc ) // '水' or water
        : getSize2D( );
    }
    //</editor-fold>

    @Override
    public boolean needsFallback( final Graphics2D g ) {
        return false;
    }

    @Override
    public int hashCode( ) {
        return this.font.hashCode( );
    }

    @Override
    public boolean equals( final Object obj ) {
        // Compares only the wrapped fonts, so two wrappers of equal fonts are equal, matching
        // hashCode above.
        return obj == this || obj instanceof AwtTextFont && this.font.equals( ( (AwtTextFont) obj ).font );
    }

    @Override
    public boolean matchesSize( TextFont that ) {
        if ( that == this ) {
            return true;
        }
        // Only another AwtTextFont can match. If its size differs, a copy at this size is
        // compared: for example, a 10pt Serif Bold against this 12pt Serif Bold derives a 12pt
        // copy and matches.
        if ( that instanceof AwtTextFont ) {
            // Compare at this font's size
            if ( ( (AwtTextFont) that ).getSize2D( ) != getSize2D( ) ) {
                that = that.deriveSize( getSize2D( ) );
            }
            return equals( that );
        }
        return false;
    }

    @Override
    public String toString( ) {
        return this.font.toString( );
    }

}
