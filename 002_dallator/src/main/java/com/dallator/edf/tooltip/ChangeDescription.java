/*
 * Holds one provider's tooltip fragment as an HTML string.
 */
package com.dallator.edf.tooltip;

public class ChangeDescription
{
	private final String html;

	public ChangeDescription(String html)
	{
		this.html = html;
	}

	public String getHtml()
	{
		return html;
	}
}
