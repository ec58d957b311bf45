/*
 * Names the transform functions this package recognises and maps a function name onto one of them,
 * ignoring letter case.
 */
package com.dallator.xml.core.view.css.transform;

public enum FunctionType
{

	MATRIX             ,
	MATRIX3D           ,
	TRANSLATE          ,
	TRANSLATE3D        ,
	TRANSLATEX         ,
	TRANSLATEY         ,
	TRANSLATEZ         ,
	SCALE              ,
	SCALE3D            ,
	SCALEX             ,
	SCALEY             ,
	SCALEZ             ,
	ROTATE             ,
	ROTATE3D           ,
	ROTATEX            ,
	ROTATEY            ,
	ROTATEZ            ,
	SKEWX              ,
	SKEWY              ,
	PERSPECTIVE        ;

	/**
	 * Returns null instead of throwing when the upper-cased name matches no constant, so callers
	 * can simply drop unknown functions.
	 */
	public static FunctionType valueOfSave(String value)
	{
		try
		{
			return valueOf(value.toUpperCase());
		}
		catch (IllegalArgumentException e)
		{ // Ignore
		}
		return null;
	}
}
