package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.io.Serializable;

import org.w3c.b.b.v;
import org.w3c.dom.Attr;

/**
 * Implements the "#" ID condition.
 *
 */
public final class IdConditionImpl extends AttributeConditionImpl
  implements v, Serializable {

  /**
   * The name of the ID attribute used when no configuration is given.
   */
  public final static String DEFAULT_ID_ATTRIBUTE_NAME = "id";

  /**
   * Creates a condition matching elements whose ID has the given value.
   *
   * @param value
   *     the ID value to match.
   */
  public IdConditionImpl(String value) {
    // Only the value is stored; the attribute to test is picked per node by matchesIdAttribute and
    // not by name.
    super(null, null, value);
  }

  // v

  public short getConditionType() {
    return 5;
  }

  /**
   * {@inheritDoc}
   */
  public final SpecificityImpl getSpecificity() {
    // ID specificity is weighted above class (256) and type (1), so one ID outweighs any practical
    // number of those.
    return new SpecificityImpl(65536);
  }


  // Methods

  boolean matchesIdAttribute(Attr attr, CSSConfiguration configuration) {
    if (configuration != null) {
      // A given configuration decides which attributes count as IDs; otherwise only "id" counts.
      return configuration.isIdAttribute(attr);
    } else {
      return matchString(IdConditionImpl.DEFAULT_ID_ATTRIBUTE_NAME, attr, null);
    }
  }

  void appendSelectorText(StringBuffer text) {
    text.append('#').append(getValue());
  }

}
