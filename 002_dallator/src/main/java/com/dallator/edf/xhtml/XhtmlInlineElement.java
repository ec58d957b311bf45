package com.dallator.edf.xhtml;

import com.dallator.edf.inline.InlineDescriptor;

/**
 * the inline descriptor for XHTML
 *
 */
public class XhtmlInlineElement extends InlineDescriptor {
  /**
   * constructor
   */
  public XhtmlInlineElement() {
  }

}
