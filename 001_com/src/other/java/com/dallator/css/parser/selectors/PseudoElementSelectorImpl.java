package com.dallator.css.parser.selectors;

import java.io.Serializable;

import org.w3c.b.b.j;

/**
 * Represents a pseudo-element selector.
 * 
 * @see j
 */
public class PseudoElementSelectorImpl implements j, Serializable {

  private String localName;

  /**
   * Create a new pseudo-element selector.
   */
  public PseudoElementSelectorImpl(String localName) {
    this.localName = localName;
  }

  /**
   * Always return the selector type code of a pseudo-element selector.
   * 
   * @return the selector type code of a pseudo-element selector
   */
  public short getSelectorType() {
    // Fixed type code for a pseudo-element selector.
    return 9;
  }

  /**
   * Return the namespace URI of this selector.
   * 
   * @return <code>null</code> always
   */
  public String getNamespaceURI() {
    return null;
  }

  /**
   * Return the local name of this selector.
   * 
   * @return the local name of this selector
   */
  public String getLocalName() {
    return this.localName;
  }
}
