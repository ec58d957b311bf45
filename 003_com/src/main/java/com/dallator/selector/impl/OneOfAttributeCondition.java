/*
 * Attribute condition for the ~= operator. It only fixes the condition type and the operator,
 * leaving name, namespace, value, the specified flag and the case flag to the parent.
 */
package com.dallator.selector.impl;

import com.dallator.cssom.output.CssSerializable;
import com.dallator.w3c.css.sac.AttributeCondition;
import com.dallator.w3c.css.sac.Condition;

import java.io.Serializable;

public class OneOfAttributeCondition extends AbstractAttributeCondition implements AttributeCondition, CssSerializable, Serializable
{
  private static final long SERIAL_VERSION = -1371164446179830634L;

  public OneOfAttributeCondition(String localName, String namespaceURI, String value, boolean specified, Boolean ignoreCase)
  {
    super(localName, namespaceURI, value, specified, ignoreCase);
  }

  @Override
  public short getConditionType()
  {
    return Condition.SAC_ONE_OF_ATTRIBUTE_CONDITION;
  }

  @Override
  protected String comparisonOperator()
  {
    // ClassCondition extends this type and replaces the operator with an empty one.
    return "~=";
  }

}
