/*
 * Contract for turning a language and a word into indexed hyphenation points, with the text before
 * and after each point.
 */
package com.dallator.xml.core.view.hyphenation;

public interface HyphenationService
{
	public static interface HyphenationResult
	{
		public int size();
		public int getPoint(int index);
		public String getPreText(int index);
		public String getPostText(int index);
	}

	public HyphenationResult hyphenate(String language, String text);
}
