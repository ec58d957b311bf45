/*
 * Presents a delegate attributed iterator to AWT text code, with one change: a TextFont value of
 * TextAttribute.FONT is swapped for the AWT Font it wraps. The swap applies both to single lookups
 * and to attribute maps. Characters, cursor moves, run boundaries and attribute keys all come
 * straight from the delegate, which holds the only cursor state. Moving this iterator therefore
 * moves the delegate, and clone wraps a clone of the delegate.
 */
package com.dallator.util.font;

import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Wraps a standard Java {@link AttributedCharacterIterator} such that a {@link TextFont}
 * value of the FONT attribute is exposed as its AWT font.
 */
public class FontAttributeIterator implements AttributedCharacterIterator {

    private final AttributedCharacterIterator delegate;

    public FontAttributeIterator( final AttributedCharacterIterator delegate ) {
        this.delegate = delegate;
    }

    @Override
    public Object getAttribute( final Attribute attribute ) {
        final Object value = this.delegate.getAttribute( attribute );
        // The attribute is compared by identity with the constant; other attributes, and FONT
        // values that are not TextFont, pass through unchanged.
        if ( attribute == TextAttribute.FONT && value instanceof TextFont ) {
            return ( (TextFont) value ).getFont( );
        }
        return value;
    }

    @Override
    public Map<Attribute, Object> getAttributes( ) {
        // Entries are copied into a new map, so replacing the font value never writes into the map
        // the delegate returned.
        final Map<Attribute, Object> attrs = new HashMap<Attribute, Object>( );
        attrs.putAll( this.delegate.getAttributes( ) );
        final Object value = attrs.get( TextAttribute.FONT );
        if ( value instanceof TextFont ) {
            attrs.put( TextAttribute.FONT, ( (TextFont) value ).getFont( ) );
        }
        return attrs;
    }

    @Override
    public Object clone( ) {
        try {
            // Whatever the delegate's clone throws, including a ClassCastException if its copy is
            // not an AttributedCharacterIterator, is rethrown unchanged.
            return new FontAttributeIterator( (AttributedCharacterIterator) this.delegate.clone( ) );
        }
        catch ( final Throwable e ) {
            throw sneakyThrow( e );
        }
    }

    //<editor-fold defaultstate="collapsed" desc="...simple delegation stuff...">
    @Override
    public char first( ) {
        return this.delegate.first( );
    }

    @Override
    public char last( ) {
        return this.delegate.last( );
    }

    @Override
    public char current( ) {
        return this.delegate.current( );
    }

    @Override
    public char next( ) {
        return this.delegate.next( );
    }

    @Override
    public char previous( ) {
        return this.delegate.previous( );
    }

    @Override
    public char setIndex( final int position ) {
        return this.delegate.setIndex( position );
    }

    @Override
    public int getBeginIndex( ) {
        return this.delegate.getBeginIndex( );
    }

    @Override
    public int getEndIndex( ) {
        return this.delegate.getEndIndex( );
    }

    @Override
    public int getIndex( ) {
        return this.delegate.getIndex( );
    }

    @Override
    public int getRunStart( ) {
        return this.delegate.getRunStart( );
    }

    @Override
    public int getRunStart( final Attribute attribute ) {
        return this.delegate.getRunStart( attribute );
    }

    @Override
    public int getRunStart( final Set<? extends Attribute> attributes ) {
        return this.delegate.getRunStart( attributes );
    }

    @Override
    public int getRunLimit( ) {
        return this.delegate.getRunLimit( );
    }

    @Override
    public int getRunLimit( final Attribute attribute ) {
        return this.delegate.getRunLimit( attribute );
    }

    @Override
    public int getRunLimit( final Set<? extends Attribute> attributes ) {
        return this.delegate.getRunLimit( attributes );
    }

    /**
     * Keys are unchanged because only the value stored under FONT is replaced.
     */
    @Override
    public Set<Attribute> getAllAttributeKeys( ) {
        return this.delegate.getAllAttributeKeys( );
    }
    //</editor-fold>

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException sneakyThrow( final Throwable thrown ) throws T {
        // The cast is erased, so the original throwable propagates as is. The RuntimeException
        // return type lets callers write "throw sneakyThrow(e)" so the branch ends for the
        // compiler.
        throw (T) thrown;
    }
}
