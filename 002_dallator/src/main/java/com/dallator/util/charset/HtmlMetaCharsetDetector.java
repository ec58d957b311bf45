package com.dallator.util.charset;

import com.dallator.util.Log;

import info.monitorenter.cpdetector.io.parser.EncodingLexer;
import info.monitorenter.cpdetector.io.parser.EncodingParser;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Reads the encoding declared in an HTML meta tag using the cpdetector EncodingParser.
 */
public class HtmlMetaCharsetDetector
{
	/**
	 * Detect the charset defined in an HTML <code>&lt;meta&gt;</code> tag.
	 * 
	 * @param bytes
	 *            The bytes to check.
	 * @param log
	 *            A log for warning reporting.
	 * @return The best candidate for the charset, or <code>null</code> if none available.
	 */
	public Charset detectFromBytes (byte[] bytes, Log log)
	{
		// log is only used on failure, but it must then be non-null; any parsing exception is
		// logged and null is returned.
		try
		{
			if (bytes == null)
			{
				return null;
			}

			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			// Decoded as US-ASCII because the real encoding is not known yet. Non-ASCII bytes
			// become replacement characters, while ASCII markup such as the meta tag stays
			// readable.
			InputStreamReader reader = new InputStreamReader(bais, "US-ASCII");
			EncodingLexer lexer = new EncodingLexer(reader);
			EncodingParser parser = new EncodingParser(lexer);
			String encoding = parser.htmlDocument();

			if (encoding != null)
			{
				// An illegal or unsupported name is logged as a warning and leads to null, not an
				// exception.
				try
				{
					// make sure that the name is correct
					return CharsetLookup.forName(encoding);
				}
				catch (IllegalCharsetNameException e)
				{
					log.warning("\"" + encoding + "\" is not a legal name for an encoding");
				}
				catch (UnsupportedCharsetException e)
				{
					log.warning("Encoding \"" + encoding + "\" is not supported");
				}
			}
			else
			{
				return null;
			}
		}
		catch (Exception e)
		{
			log.throwable(e);
		}

		return null;
	}

	/**
	 * Detect the charset defined in an HTML <code>&lt;meta&gt;</code> tag.
	 * 
	 * @param s
	 *            The String to check.
	 * @param log
	 *            A log for warning reporting.
	 * @return The best candidate for the charset, or <code>null</code> if none available.
	 */
	public Charset detectFromString (String s, Log log)
	{
		try
		{
			if (s == null)
			{
				return null;
			}

			// The text is already decoded, so no provisional charset is needed.
			Reader r = new StringReader(s);
			EncodingLexer lexer = new EncodingLexer(r);
			EncodingParser parser = new EncodingParser(lexer);
			String encoding = parser.htmlDocument();

			if (encoding != null)
			{
				try
				{
					// make sure that the name is correct
					return CharsetLookup.forName(encoding);
				}
				catch (IllegalCharsetNameException e)
				{
					log.warning("\"" + encoding + "\" is not a legal name for an encoding");
				}
				catch (UnsupportedCharsetException e)
				{
					log.warning("Encoding \"" + encoding + "\" is not supported");
				}
			}
			else
			{
				return null;
			}
		}
		catch (Exception e)
		{
			log.throwable(e);
		}

		return null;
	}

}
