/*
 * Lists the recognised CSS transform function names; fromCssName matches a name by upper-casing it
 * and returns null when no constant fits.
 */
package com.dallator.xml.core.view.css.transform;

public enum TransformFunction {

	MATRIX, MATRIX3D, TRANSLATE, TRANSLATE3D, TRANSLATEX, TRANSLATEY, TRANSLATEZ, SCALE, SCALE3D, SCALEX, SCALEY, SCALEZ, ROTATE, ROTATE3D, ROTATEX, ROTATEY, ROTATEZ, SKEW, SKEWX, SKEWY, PERSPECTIVE;

	public static TransformFunction fromCssName(final String name) {
		try {
			return valueOf(name.toUpperCase());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

}
