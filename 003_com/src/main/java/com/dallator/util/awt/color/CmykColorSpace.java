package com.dallator.util.awt.color;

import java.awt.color.ColorSpace;

/**
 * Four-component CMYK color space with simple conversions to and from RGB.
 * The CIEXYZ conversions only return zero-filled arrays.
 */
public class CmykColorSpace extends ColorSpace {

    /**
     * Shared singleton; the constructor is private, so all CMYK colors use this one instance.
     */
    public static final ColorSpace INSTANCE = new CmykColorSpace( );

    public static final int CYAN    = 0;
    public static final int MAGENTA = 1;
    public static final int YELLOW  = 2;
    public static final int BLACK   = 3;

    private final String[ ] componentNames = { "cyan", "magenta", "yellow", "black" };

    private CmykColorSpace( ) {
        // Four components, one per index constant below.
        super( ColorSpace.TYPE_CMYK, 4 );
    }

    /**
     * @see ColorSpace#fromCIEXYZ(float[] )
     */
    @Override
    public float[ ] fromCIEXYZ( final float[ ] colorvalue ) {
        // Returns zeros whatever the input, one per component, so XYZ-based conversions lose the
        // color.
        return new float[ getNumComponents( ) ];
    }

    /**
     * @see ColorSpace#toCIEXYZ(float[] )
     */
    @Override
    public float[ ] toCIEXYZ( final float[ ] colorvalue ) {
        // Returns a zero array of the component count.
        return new float[ getNumComponents( ) ];
    }

    @Override
    public String getName( final int idx ) {
        // Indices outside 0..3 go to the superclass.
        if ( idx >= 0 && idx < getNumComponents( ) ) {
            return componentNames[ idx ];
        }
        else {
            return super.getName( idx );
        }
    }

    @Override
    public float[ ] fromRGB( final float[ ] rgbvalue ) {
        return rgbToCmyk( rgbvalue[ 0 ], rgbvalue[ 1 ], rgbvalue[ 2 ] );
    }

    @Override
    public float[ ] toRGB( final float[ ] cmykVal ) {
        return cmykToRgb( cmykVal[ 0 ], cmykVal[ 1 ], cmykVal[ 2 ], cmykVal[ 3 ] );
    }

    /**
     * Each channel is (1 - k) * (1 - x); for example c = 0.5 and k = 0.2 give 0.8 - 0.4 = 0.4.
     */
    public static float[ ] cmykToRgb( final float c, final float m, final float y, final float k ) {
        final float mk = 1.0F - k;
        return new float[ ] { mk - c * mk, mk - m * mk, mk - y * mk };
    }

    public static float[ ] rgbToCmyk( final float r, final float g, final float b ) {
        // Inverts RGB to CMY with black 0, then lets the normalizer pull the shared part into
        // black, so a new array is always returned.
        return toCmykInto( null, 1.0F - r, 1.0F - g, 1.0F - b, 0 );
    }

    /**
     * Writes the RGB bytes of the given CMYK color into <code>rgb</code>, starting at <code>offset</code>.
     */
    public static void cmykToRgbBytes(
        final float c,
        final float m,
        final float y,
        final float k,
        final byte[ ] rgb,
        final int offset ) {
        final float mk = 1.0F - k;
        // Half a step added for rounding
        final float rounded = mk + 0.5F / 255F;
        // The byte cast truncates, so the half step rounds to nearest; values above 127 wrap to
        // negative bytes, which is the usual unsigned byte pattern.
        rgb[ offset ] = (byte) ( ( rounded - c * mk ) * 255F );
        rgb[ offset + 1 ] = (byte) ( ( rounded - m * mk ) * 255F );
        rgb[ offset + 2 ] = (byte) ( ( rounded - y * mk ) * 255F );
    }

    /**
     * Writes the CMYK bytes of the given RGB color into <code>cmyk</code>, starting at <code>offset</code>.
     */
    public static void rgbToCmykBytes( final float r, final float g, final float b, final byte[ ] cmyk, final int offset ) {
        // The brightest channel sets black as 1 - m; m = 0 divides by zero and gives an infinite
        // scale.
        final float m = Math.max( Math.max( r, g ), b );
        final float s = 255.0F / m;
        // Each color is the gap to the brightest channel, stretched to 0..255; for r = 0.5, g = b
        // = 1, cyan is 0.5 * 255 + 0.5, about 128.
        cmyk[ offset ] = (byte) ( ( m - r ) * s + 0.5F );
        cmyk[ offset + 1 ] = (byte) ( ( m - g ) * s + 0.5F );
        cmyk[ offset + 2 ] = (byte) ( ( m - b ) * s + 0.5F );
        cmyk[ offset + 3 ] = (byte) ( ( 1.0F - m ) * 255.0F + 0.5F );
    }

    /**
     * Normalizes an array of three color components and an optional black component.
     *
     * @param rgba The components, each in the range 0 - 1.0; a missing fourth component counts as 0.
     * @return The normalized cyan, magenta, yellow, black values, written into the given array if it
     * has four slots. The given array itself is returned if it is null or has fewer than three entries.
     */
    public static float[ ] toCmyk( final float[ ] rgba ) {
        // Arrays shorter than three are returned unchanged, without copying.
        if ( rgba == null || rgba.length < 3 ) {
            return rgba;
        }
        // A three-slot input is not reused, because the target needs four slots.
        return toCmykInto( rgba, rgba[ 0 ], rgba[ 1 ], rgba[ 2 ], rgba.length > 3 ? rgba[ 3 ] : 0f );
    }

    /**
     * Normalizes three color components and a black component so that black holds the part
     * common to all three colors.
     * 
     * @param cmyk An instance of a float[4] which has a slot for each component. If an array whose length is <4 is given the method creates a new float[4] array and returns it.
     * This permits the re-use of cmyk array.
     * @param r The first (cyan) component.
     * @param g The second (magenta) component.
     * @param b The third (yellow) component.
     * @param alpha The black component.
     * @return The filled cmyk array.
     */
    public static float[ ] toCmykInto( float[ ] cmyk, float r, float g, float b, float alpha ) {
        if ( cmyk == null || cmyk.length < 4 ) {
           cmyk = new float[ 4 ];
        }
        // Full black, or all three colors at or above 1, collapse to pure black; this also avoids
        // dividing by zero when k reaches 1.
        if ( alpha >= 1.0f || ( r >= 1.0f && g >= 1.0f && b >= 1.0f ) ) {
            cmyk[0] = 0.0f;
            cmyk[1] = 0.0f;
            cmyk[2] = 0.0f;
            cmyk[3] = 1.0f;
        }
        else {
            // No ink at all gives all zeros, skipping the division.
            if ( alpha <= 0 && ( r <= 0 && g <= 0 && b <= 0 ) ) {
                cmyk[0] = 0.0f;
                cmyk[1] = 0.0f;
                cmyk[2] = 0.0f;
                cmyk[3] = 0.0f;
            }
            else {
                // Fold the black component into the colors, then take their common part as black
                if ( alpha > 0 ) {
                    final float alphaEffect = 1.0f - alpha;
                    // Mixes black into each color as x * (1 - a) + a; for x = 0.5 and a = 0.5 this
                    // gives 0.75.
                    r = r * alphaEffect + alpha;
                    g = g * alphaEffect + alpha;
                    b = b * alphaEffect + alpha;
                }
                // The smallest color is the part shared by all three, which becomes black.
                final float k = Math.min( Math.min( r, g ), b );
                final float k1 = 1.0f - k;
                // Rescales what is left to 0..1; k1 is above 0 here because the all-ones case
                // returned earlier.
                cmyk[0] = ( r - k ) / k1;
                cmyk[1] = ( g - k ) / k1;
                cmyk[2] = ( b - k ) / k1;
                cmyk[3] = k;
            }
        }
        return cmyk;
    }

}
