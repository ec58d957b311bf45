/*
 * Holds the content property's name, value type code and the shared empty media list from CssUtil,
 * with no tests.
 */
package com.dallator.util.styles.properties;

import com.dallator.util.css.CssUtil;

import com.dallator.w3c.dom.stylesheets.MediaList;

public class ContentProperty
{
	public static final String propertyName = "content";
	public static final short valueType = 4;

	public static final MediaList mediaList = CssUtil.emptyMedia;
}
