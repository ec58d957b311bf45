package com.dallator.util.awt.color;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.util.Arrays;

/**
 * Color in a custom ColorSpace with value-based equality and a precomputed hash code.
 */
public final class CustomColor extends Color {

    /**
     * Computed once in the constructor; the color is immutable, so it never goes stale.
     */
    private final int hash;

    /**
     * Constructs a Color in a specified ColorSpace.
     * The elements of the array must be in the appropriate range for
     * the specified ColorSpace.
     *
     * @param cspace the <code>ColorSpace</code> for this color
     * @param components an array of components for this color.
     * @param alpha alpha value
     */
    public CustomColor( final ColorSpace cspace, final float[ ] components, final float alpha ) {
        super( cspace, components, alpha );
        // Mixes in the color space hash so equal components in different spaces usually differ.
        this.hash = computeHash( components, alpha ) + cspace.hashCode( );
    }

    /**
     * Indicates whether some other object is equal to this one.
     * The result is <code>true</code> if and only if the argument
     * is a <code>CustomColor</code> with the same hash, color space,
     * alpha and color components.
     *
     * @param obj the reference object with which to compare.
     * @return <code>true</code> if this object is the same as the obj
     *             argument; <code>false</code> otherwise.
     * @see java.awt.Color#hashCode()
     */
    @Override
    public boolean equals( final Object obj ) {
        boolean result = false;
        if ( obj == this ) {
            result = true;
        }
        else if ( obj instanceof CustomColor ) {
            final CustomColor that = (CustomColor) obj;
            // Comparing the cheap hash first rejects most unequal colors before arrays are copied;
            // color spaces must be the same instance.
            result = this.hash == that.hash
            && this.getColorSpace( ) == that.getColorSpace( )
            && this.getAlpha( ) == that.getAlpha( )
            && Arrays.equals( this.getColorComponents( null ), that.getColorComponents( null ) );
        }
        return result;
    }

    /**
     * Returns a hash code for this color.
     *
     * @return A hash code for this color.
     */
    @Override
    public int hashCode( ) {
        return this.hash;
    }

    private static final int computeHash( final float[ ] components, final float alpha ) {
        int result = Float.floatToIntBits( alpha );
        for ( int i = components.length - 1; i >= 0; i-- ) {
            // Shifting by the index makes swapped components hash differently; the arithmetic
            // shift keeps the sign bit.
            result = result ^ ( Float.floatToIntBits( components[ i ] ) >> i );
        }
        return result;
    }

    @Override
    public String toString( ) {
        final ColorSpace cspace = this.getColorSpace( );
        final float[ ] rgbArray = this.getColorComponents( null );
        final int n = cspace.getNumComponents( );

        final StringBuffer sb = new StringBuffer( "CustomColor" );
        sb.append( '[' );

        for ( int i = 0; i < n; i++ ) {
            // Uses only the first letter of each component name, for example "c=0.5".
            sb.append( cspace.getName( i ).charAt( 0 ) ).append( '=' ).append( rgbArray[ i ] );
        }
        sb.append( ']' );
        return sb.toString( );
    }

}
