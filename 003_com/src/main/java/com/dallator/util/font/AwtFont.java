package com.dallator.util.font;

import com.dallator.xml.core.util.FontFace;
import com.dallator.xml.core.util.FontFace2;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * Wraps a <code>java.awt.Font</code> and provides API defined in
 * {@link RenderableFont}; it measures and styles as {@link AwtTextFont} does.
 */
public class AwtFont implements RenderableFont {

    private final AwtTextFont font;

    public AwtFont( final Font font ) {
        this.font = new AwtTextFont( font );
    }

    @Override
    public RenderableFont deriveWithAttributes( final Map<? extends AttributedCharacterIterator.Attribute, ?> attributes ) {
        return new AwtFont( this.font.deriveFont2( attributes ).getFont( ) );
    }

    @Override
    public RenderableFont deriveStyle( final float weight, final boolean bold, final boolean italic, final FontFace2.FontStretch widthClass, final float newSize ) {
        return new AwtFont( this.font.deriveStyled( weight, bold, italic, FontFace.FontStretch.NORMAL, newSize ).getFont( ) );
    }

    @Override
    public RenderableFont deriveSize( final float newSize ) {
        return new AwtFont( this.font.deriveSize( newSize ).getFont( ) );
    }

    @Override
    public boolean canDisplay2( final int code ) {
        return this.font.canDisplayChar( code );
    }

    @Override
    public float getSize( ) {
        return this.font.getSize2D( );
    }

    @Override
    public boolean isBold( ) {
        return this.font.isBold( );
    }

    @Override
    public boolean isSmallCaps( ) {
        return this.font.isSmallCaps( );
    }

    @Override
    public boolean isItalic( ) {
        return this.font.isItalic( );
    }

    @Override
    public boolean isUnderlined( ) {
        return this.font.isUnderline( );
    }

    @Override
    public FontFace2.FontStretch getWidthClass( ) {
        return FontFace2.FontStretch.NORMAL;
    }

    @Override
    public String getFullName( ) {
        return this.font.getFontName( );
    }

    @Override
    public String getFamilyName( ) {
        return this.font.getFamily( );
    }

    @Override
    public String getPostScriptName( ) {
        return getFont( ).getPSName( );
    }

    @Override
    public Font getFont( ) {
        return this.font.getFont( );
    }

    @Override
    public Rectangle2D getLineBounds( final String line, final FontRenderContext fontRenderContext ) {
        return this.font.getStringBounds( line, fontRenderContext );
    }

    @Override
    public LineMetrics getLineMetrics( final String line, final FontRenderContext fontRenderContext ) {
        return this.font.getLineMetrics( line, fontRenderContext );
    }

    @Override
    public void applyFont( final Graphics2D g2d ) {
        this.font.applyTo( g2d );
    }

    @Override
    public float measureWidth( final String text, final FontRenderContext fontRenderContext ) {
        return this.font.getStringWidth( text, fontRenderContext );
    }

    @Override
    public float measureRange( final String text, final int from, final int to, final FontRenderContext fontRenderContext ) {
        return this.font.getSubstringWidth( text, from, to, fontRenderContext );
    }

    @Override
    public int findBreakIndex( final String text, final double maxLineWidth, final FontRenderContext fontRenderContext ) {
        return this.font.charCountFitting( text, maxLineWidth, fontRenderContext );
    }

    @Override
    public float getSpacing( final int from, final int to, final FontRenderContext fontRenderContext ) {
        return this.font.getKerning( from, to, fontRenderContext );
    }

    @Override
    public float getXHeight( final FontRenderContext fontRenderContext ) {
        return this.font.getXHeight( fontRenderContext );
    }

    @Override
    public float getCapHeight( final FontRenderContext fontRenderContext ) {
        return this.font.getCapHeight( fontRenderContext );
    }

    @Override
    public float getAverageCharWidth( final FontRenderContext fontRenderContext ) {
        return this.font.getDigitHeight( fontRenderContext );
    }

    @Override
    public float getIdeographicHeight( final FontRenderContext fontRenderContext ) {
        return this.font.getCjkHeight( fontRenderContext );
    }

    @Override
    public boolean isColorFont( final Graphics2D g ) {
        return this.font.needsFallback( g );
    }

    @Override
    public boolean isSameFont( final RenderableFont other ) {
        return other instanceof AwtFont && this.font.matchesSize( ( (AwtFont) other ).font );
    }

    @Override
    public boolean hasOutlines( ) {
        return true;
    }

    @Override
    public int hashCode( ) {
        return this.font.hashCode( );
    }

    @Override
    public boolean equals( final Object obj ) {
        return obj == this || obj instanceof AwtFont && this.font.equals( ( (AwtFont) obj ).font );
    }

    @Override
    public String toString( ) {
        return this.font.toString( );
    }

}
