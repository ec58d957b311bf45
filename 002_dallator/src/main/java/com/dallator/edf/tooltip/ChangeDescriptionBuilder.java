/*
 * Builds small HTML tooltip fragments in which text is escaped and wrapped in span elements whose
 * inline style comes from a string of one-letter codes. The current style stays until it changes.
 * A change closes any open span and the next text opens a new one, so runs with the same style
 * share one span. Line breaks close the span, and build closes it before returning the markup, or
 * returns null if nothing was appended.
 */
package com.dallator.edf.tooltip;

import com.dallator.util.GeneralUtils;

/**
 * Not thread safe.
 */
public final class ChangeDescriptionBuilder
{
	private StringBuilder buffer;

	private String styleCodes;
	private boolean spanOpen;
	
	public void setStyle(String codes)
	{
		if (!GeneralUtils.isEqual(codes, styleCodes))
		{
			closeSpan();
			styleCodes = codes;
		}		
	}
	
	public String getStyle()
	{
		return styleCodes;
	}
	
	private void openSpan()
	{
		// A null or empty style opens no span, and unknown letters are skipped. Example: "ci"
		// produces style 'color: blue;font-style: italic;'.
		if (!spanOpen && styleCodes != null && !styleCodes.isEmpty())
		{
			spanOpen = true;
			buffer.append("<span style='");
			int length = styleCodes.length();
			for (int i = 0; i < length; i++)
			{
				switch (styleCodes.charAt(i))
				{
					case 'b' :
					{
						buffer.append("font-weight: bold;");
						break;
					}
					case 'i' :
					{
						buffer.append("font-style: italic;");
						break;
					}
					case 'u' :
					{
						buffer.append("text-decoration: underline;");
						break;
					}
					case 'c' :
					{
						buffer.append("color: blue;");
						break;
					}
					default :
					{
						break;
					}
				}
			}
			buffer.append("'>");
		}		
	}
	
	private void closeSpan()
	{
		if (spanOpen)
		{
			spanOpen = false;
			buffer.append("</span>");
		}
	}
	
	public void appendText(String text)
	{
		// Null or empty text is skipped entirely, so it neither creates the buffer nor opens a
		// span.
		if (text != null && !text.isEmpty())
		{
			ensureBuffer();
			openSpan();
			buffer.append(escape(text));
		}
	}
	
	public void appendStyled(String style, String text)
	{
		setStyle(style);
		appendText(text);
	}
	
	public void appendInt(int value)
	{
		ensureBuffer();
		openSpan();
		buffer.append(value);
	}

	public void appendLineBreak()
	{
		ensureBuffer();
		closeSpan();
		buffer.append("<br/>");
	}
	
	public String build()
	{
		if (buffer != null)
		{
			closeSpan();
			return buffer.toString();
		}
		return null;
	}
	
	private void ensureBuffer()
	{
		if (buffer == null)
		{
			buffer = new StringBuilder();
		}
	}
	
	private String escape(String text)
	{
		// Each of the five markup-significant characters is replaced. Example: a<b & 'c' becomes
		// a&lt;b &amp; &#39;c&#39;.
		StringBuilder escaped = new StringBuilder(text.length());
		int length = text.length();
		for (int i = 0; i < length; i++)
		{
			char ch = text.charAt(i);
			switch (ch)
			{
				case '&' :
				{
					escaped.append("&amp;");
					break;
				}
				case '<' :
				{
					escaped.append("&lt;");
					break;
				}
				case '>' :
				{
					escaped.append("&gt;");
					break;
				}
				case '"' :
				{
					escaped.append("&quot;");
					break;
				}
				case '\'' :
				{
					escaped.append("&#39;");
					break;
				}
				default :
				{
					escaped.append(ch);
					break;
				}
			}
		}
		return escaped.toString();
	}
}
