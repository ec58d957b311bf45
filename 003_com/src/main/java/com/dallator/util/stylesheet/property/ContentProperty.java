/*
 * Holds static constants for the content property: the name taken from CssProperty, a default type
 * code and CssValueUtil's default media list.
 */
package com.dallator.util.stylesheet.property;

import com.dallator.css.CssProperty;
import com.dallator.util.css.CssValueUtil;
import com.dallator.w3c.dom.stylesheets.MediaList;

public class ContentProperty {

    public static final String CONTENT_NAME = CssProperty.CONTENT.toString();
    public static final short defaultType = 6;
    public static final MediaList mediaList = CssValueUtil.defaultMedia;

}
