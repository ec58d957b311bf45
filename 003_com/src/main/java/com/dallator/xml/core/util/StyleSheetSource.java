package com.dallator.xml.core.util;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.util.beans.JavaBean;

/**
 * A bean whose bound "styleSheet" property holds the style sheet it has loaded: the user agent
 * sheets of the view root and of the editor component, as BubbleStyleSheetManager uses them.
 */
public interface StyleSheetSource extends JavaBean {

	CSSStyleSheetImpl getStyleSheet();
}
