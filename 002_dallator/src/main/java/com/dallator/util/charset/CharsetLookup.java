/*
 * Serialises Charset.forName lookups made through this class on one static lock. Exceptions for
 * illegal or unsupported names pass through unchanged.
 */
package com.dallator.util.charset;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

public class CharsetLookup
{
	private static Object lock = new Object();

	public static Charset forName (String n) throws UnsupportedCharsetException, IllegalCharsetNameException
	{
		synchronized (lock)
		{
			return Charset.forName(n);
		}
	}
}
