/*
 * Class selector condition, stored as a one-of attribute condition with no attribute name,
 * specified set to true and a null case flag, and written as a dot followed by the class name.
 */
package com.dallator.selector.impl;

import com.dallator.cssom.output.CssSerializable;
import com.dallator.cssom.output.CssWriter;
import com.dallator.w3c.css.sac.AttributeCondition;
import com.dallator.w3c.css.sac.Condition;

import java.io.Serializable;

public class ClassCondition extends OneOfAttributeCondition implements AttributeCondition, CssSerializable, Serializable
{
  private static final long SERIAL_VERSION = -2216489300949054242L;

  public ClassCondition(String value, String namespaceURI)
  {
    super(null, namespaceURI, value, true, null);
  }

  @Override
  public short getConditionType()
  {
    return Condition.SAC_CLASS_CONDITION;
  }

  @Override
  public void appendCssText(final StringBuilder output, CssWriter writer)
  {
    output.append(".");
    if (getValue() != null)
    {
      output.append(getValue());
    }
  }

  /**
   * Replaces the inherited "~=" with an empty operator, since appendCssText above writes the class
   * form itself.
   */
  @Override
  protected String comparisonOperator()
  {
    return "";
  }

}
