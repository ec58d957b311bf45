/*
 * Matches a class name within a class attribute, written as ".name". The condition has no local
 * name; when a configuration is given, it decides which attribute counts as the class attribute.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.io.Serializable;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.Condition;
import org.w3c.dom.Attr;

public final class ClassConditionImpl extends OneOfAttributeConditionImpl implements AttributeCondition, Serializable {

  public static final String DEFAULT_CLASS_ATTRIBUTE_NAME = "class";


  // constructors
  public ClassConditionImpl(String namespaceUri, String value) {
    super(namespaceUri, null, value);
  }

  public short getConditionType() {
    return Condition.SAC_CLASS_CONDITION;
  }

  boolean nameMatches(Attr attr, CSSConfiguration cfg) {
    return cfg != null ? cfg.isClassAttribute(attr) : super.nameMatches(attr, null);
  }

  void appendSelectorText(StringBuffer text) {
    text.append('.')
        .append(getValue());
  }


}
