package com.dallator.xml.replacedElements;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.text.XMLSource;

/**
 * A specialization of the internal standard XHTML handler, XHTML URL will only
 * load the document from the given URL, and will not regard anything else.
 * 
 */
public class InnerXHTMLURLReplacedElement extends InnerXHTMLReplacedElement {

  /**
   * Always forces override, so the content is treated as a URL even when it looks like inline
   * markup.
   */
  @Override
  protected XMLSource createXMLSource(CSSValueImpl url, boolean override) {
    return super.createXMLSource(url, true);
  }

}
