package com.dallator.util.charset;

import com.dallator.css.dom.CSSCharsetRuleImpl;
import com.dallator.css.parser.CssParser;
import com.dallator.util.css.CssUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

import com.dallator.w3c.css.sac.InputSource;
import com.dallator.w3c.dom.css.CSSRule;

public class CssCharsetDetector
{

	/**
	 * Detect the charset (if defined explicitly in a "@charset" string at the beginning of a CSS
	 * style sheet file).
	 * <p>
	 * Example:
	 * 
	 * <pre>
	 * &#064;charset &quot;ISO-8859-15&quot;;
	 * body 
	 * {
	 *   color:white; 
	 *   background:url(&quot;foo.png&quot;);
	 * }
	 * </pre>
	 * 
	 * @param bytes
	 *            The bytes to check.
	 * @return The detected charset, or <code>null</code> if none available.
	 */
	public Charset detectFromBytes (byte[] bytes)
	{
		if (bytes != null)
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			InputSource in = new InputSource();
			in.setByteStream(bais);
			return parseCharset(in);
		}

		return null;
	}

	/**
	 * Detect the charset (if defined explicitly in a "@charset" string at the beginning of a CSS
	 * style sheet).
	 * <p>
	 * Example:
	 * 
	 * <pre>
	 * &#064;charset &quot;ISO-8859-15&quot;;
	 * body 
	 * {
	 *   color:white; 
	 *   background:url(&quot;foo.png&quot;);
	 * }
	 * </pre>
	 * 
	 * @param s
	 *            The String to check.
	 * @return The detected charset, or <code>null</code> if none available.
	 */
	public Charset detectFromString (String s)
	{
		if (s != null)
		{
			InputSource in = CssUtil.toInputSource(s);
			return parseCharset(in);
		}

		return null;
	}

	private Charset parseCharset (InputSource in)
	{

		// Parse errors and unknown or illegal charset names surface as exceptions here. They are
		// printed to standard error and turned into null instead of reaching the caller.
		try
		{
			CssParser parser = new CssParser();
			CSSRule rule = parser.parseRule(in);
			String encoding = null;

			if (rule != null && rule.getType() == CSSRule.CHARSET_RULE)
			{
				encoding = ((CSSCharsetRuleImpl)rule).getEncoding();
			}

			if (encoding == null)
			{
				return null;
			}
			else
			{
				return CharsetLookup.forName(encoding);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}

	}

}
