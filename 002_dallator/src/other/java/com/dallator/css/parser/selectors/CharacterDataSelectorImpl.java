/*
 * Holds a character-data string for a selector of CDATA section node type; its text form is the
 * data itself, so null data gives a null string.
 */
package com.dallator.css.parser.selectors;

import java.io.Serializable;

import org.w3c.css.sac.CharacterDataSelector;
import org.w3c.css.sac.Selector;

public class CharacterDataSelectorImpl implements CharacterDataSelector, Serializable {
  private String data;

  public CharacterDataSelectorImpl(String data) {
    this.data = data;
  }

  public short getSelectorType() {
    return Selector.SAC_CDATA_SECTION_NODE_SELECTOR;
  }

  public String getData() {
    return data;
  }

  public String toString() {
    return getData();
  }

}
