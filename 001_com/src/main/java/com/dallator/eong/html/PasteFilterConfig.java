package com.dallator.eong.html;

import com.dallator.edf.format.FormatRuleList;

public interface PasteFilterConfig
{
	void setName(String inName);
	
	String getName();

	/**
	 * Sets the description of the filter configuration.
	 */
	void setDescription(String inDescription);

	/**
	 * Returns the description of the filter configuration.
	 */
	String getDescription();

	/**
	 * Returns the format rule list.
	 */
	FormatRuleList getRules();

	/**
	 * Returns the mode of the filter.
	 * @return one of the <code>MODE_* </code> constants
	 */
	short getMode();

	/**
	 * Paste filter mode constant.
	 */
	short MODE_OFF = 0;
	/**
	 * Paste filter mode constant.
	 */
	short MODE_BASIC = 1;
	/**
	 * Paste filter mode constant.
	 */
	short MODE_STRUCTURED = 2;
	/**
	 * Paste filter mode constant.
	 */
	short MODE_FULL = 3;

}
