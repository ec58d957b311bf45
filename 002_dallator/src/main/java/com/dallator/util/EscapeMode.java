package com.dallator.util;

import java.nio.charset.Charset;

/**
 * Enumeration of different escaping required for specific technologies. The
 * methods {@link #needsEscape(char)} and {@link #escapeChar(char)} need to be
 * implemented by each technology on how to escape a character.
 */
public enum EscapeMode
{
	/**
	 * This escape mode prepares text for use in XML attribute values. Characters
	 * with special meaning in XML and all characters outside printable ASCII are
	 * written as numeric character references.
	 */
	XML
	{
		@Override
		protected boolean needsEscape(char c)
		{
			// Only these five characters are special here; escapeString adds everything outside
			// 0x20..0x7E. Decimal references, e.g. '<' becomes "&#60;".
			return c=='<' || c=='>' || c=='"' || c=='\'' || c=='&';
		}

		@Override
		protected String escapeChar(char c)
		{
			return "&#"+(int)c+";";
		}
	},
	/**
	 * This escape mode writes characters outside printable ASCII as CSS escapes
	 * with six hexadecimal digits.
	 */
	CSS_NON_ASCII
	{
		@Override
		protected boolean needsEscape(char c)
		{
			// Nothing in ASCII is escaped by this mode itself; escapeString still escapes
			// characters outside 0x20..0x7E.
			return false;
		}

		@Override
		protected String escapeChar(char c)
		{
			// Six digits are zero-padded, so no trailing space is needed to end the escape; e.g.
			// 'é' (0xE9) becomes "\0000e9".
			return "\\"+StringUtils.pad(Integer.toHexString(c), 6, '0', true);
		}
	},
	/**
	 * Escaping for JSON strings using four digit unicode escapes.
	 */
	JSON
	{
		@Override
		protected boolean needsEscape(char c)
		{
			return c=='"' || c=='\\';
		}

		@Override
		protected String escapeChar(char c)
		{
			return "\\u"+StringUtils.toHexPadded(c, 4);
		}
	},
	/**
	 * Percent encoding for URLs; characters other than letters and digits are
	 * encoded, non-ASCII characters as their UTF-8 bytes.
	 */
	URL
	{
		@Override
		protected boolean needsEscape(char c)
		{
			// Letters and digits beyond ASCII pass this check, but escapeString still encodes them
			// as UTF-8 bytes.
			return !Character.isLetterOrDigit(c);
		}

		@Override
		protected String escapeChar(char c)
		{
			if(c<128)
				return "%"+StringUtils.toHexPadded(c, 2);
			else
				// A lone surrogate cannot be encoded on its own, so getBytes writes the charset's
				// replacement bytes for it.
				return encodeUtf8(c+"");
		}
	};

	/**
	 * The charset to use for URLs.
	 */
	private final static Charset charset=Charset.forName("UTF-8");

	/**
	 * Checks whether a character needs escaping.
	 */
	protected abstract boolean needsEscape(char c);

	/**
	 * Escapes a character assuming it needs escaping.
	 */
	protected abstract String escapeChar(char c);

	/**
	 * Percent encodes the UTF-8 bytes of a string.
	 */
	private static String encodeUtf8(String s)
	{
		StringBuilder sb=new StringBuilder(16);
		for(byte b: s.getBytes(charset))
		{
			sb.append("%");
			// Masking with 0xff turns the signed byte into 0..255 before hex conversion;
			// e.g. byte -61 becomes 195, "C3".
			sb.append(StringUtils.toHexPadded(b&0xff, 2));
		}
		return sb.toString();
	}

	/**
	 * Prepares a character for use in this escaping. For example if the character
	 * is <code>&lt;</code> and the escaping is XML then <code>&#60;</code> will be
	 * returned, if the escaping is JSON then <code>\u003c</code> will be returned.
	 * 
	 * @param c          The character which is to be used as part of the escaped
	 *                   result.
	 * @param forceEsape if <code>true</code> then the character will be escaped
	 *                   even if it would not need escaping.
	 * @return the string that represents the escape sequence inline replacing the
	 *         character
	 */
	public String escape(char c, boolean forceEsape)
	{
		// Forcing uses escapeChar directly, so any character, even a letter, gets the mode's
		// escape form.
		if(forceEsape || needsEscape(c))
			return escapeChar(c);
		else
			return c+"";
	}

	/**
	 * Prepares a string. This will escape all non-ASCII characters and characters
	 * requiring escaping. The ASCII range is between 0x20 (new line and other
	 * non-printable characters are not included) and 0x7E (~).
	 * 
	 * @param s The string to be escaped.
	 * @return the escaped parameter string, never null.
	 */
	public String escapeString(String s)
	{
		if(StringUtils.isEmpty(s))
			return "";
		// Walk backwards so that replacements do not shift the indices still to be visited.
		StringBuilder replacement=null;
		for(int i=s.length()-1; i>-1; i--)
		{
			char c=s.charAt(i);
			// For URLs a surrogate pair is encoded as one character.
			boolean pair=this==URL && i>0 && Character.isLowSurrogate(c)
					&& Character.isHighSurrogate(s.charAt(i-1));
			// Characters below space or above '~' are always escaped, in addition to the mode's
			// own characters. This includes the low surrogate of a pair.
			if(c<' ' || c>'~' || needsEscape(c))
			{
				if(replacement==null)
				{
					// Reserve room for the escape sequences to be added.
					replacement=new StringBuilder(s.length()*5);
					replacement.append(s);
				}
				if(pair)
				{
					i--;
					replacement.replace(i, i+2, encodeUtf8(s.substring(i, i+2)));
				}
				else
					replacement.replace(i, i+1, escapeChar(c));
			}
		}
		// When nothing needed escaping the input string is returned as is.
		return (replacement!=null ? replacement : s).toString();
	}
}
