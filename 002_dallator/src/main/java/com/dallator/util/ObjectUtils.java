package com.dallator.util;

/**
 * The general utilities of {@link GeneralUtils} under the name most callers use, with the
 * equality helpers they call under other names.
 */
public class ObjectUtils extends GeneralUtils
{
	/**
	 * Performs a NULL safe equals operation, see {@link GeneralUtils#isEqual(Object, Object)}.
	 */
	public static boolean areEqual(Object a, Object b)
	{
		return isEqual(a, b);
	}

	/**
	 * Performs a NULL safe equals operation, see {@link GeneralUtils#isEqual(Object, Object)}.
	 */
	public static boolean equals(Object a, Object b)
	{
		return isEqual(a, b);
	}
}
