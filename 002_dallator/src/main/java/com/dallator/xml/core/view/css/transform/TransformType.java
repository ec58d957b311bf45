package com.dallator.xml.core.view.css.transform;

/**
 * <p>
 * Purpose: enumeration for (low level) transformation characteristics of a box
 * </p>
 * 
 */
public enum TransformType {
    MATRIX, MATRIX3D, TRANSLATE, TRANSLATE3D, TRANSLATEX, TRANSLATEY, TRANSLATEZ, SCALE, SCALE3D, SCALEX, SCALEY, SCALEZ, ROTATE, ROTATE3D, ROTATEX, ROTATEY, ROTATEZ, SKEW, SKEWX, SKEWY, PERSPECTIVE;

    /**
     * resolve the transformation operation from a name
     * 
     * @param name the operation name
     * @return TransformType, or null if the name is unknown
     */
    public static TransformType fromName(final String name) {
        try {
            // Matching ignores case, so "translateX" maps to TRANSLATEX; a null name throws
            // NullPointerException, which is not caught here.
            return valueOf(name.toUpperCase());
        }
        catch (final IllegalArgumentException e) {
            return null;
        }
    }

}
