/*
 * Attribute condition for the *= operator. It passes all its state to the parent and fixes only
 * the condition type code, the operator, and a toString that calls getCssText with no writer.
 */
package com.dallator.selector.impl;

import com.dallator.cssom.output.CssSerializable;
import com.dallator.cssom.output.CssWriter;
import com.dallator.w3c.css.sac.AttributeCondition;

import java.io.Serializable;

public class SubstringAttributeCondition extends AbstractAttributeCondition implements AttributeCondition, CssSerializable, Serializable
{
  private static final long SERIAL_VERSION = 7628763646156568710L;

  public SubstringAttributeCondition(final String localName, final String namespaceURI, final String value, final boolean specified, final Boolean ignoreCase)
  {
    super(localName, namespaceURI, value, specified, ignoreCase);
  }

  @Override
  public short getConditionType()
  {
    return 4;
  }

  @Override
  public String toString()
  {
    return getCssText((CssWriter) null);
  }

  @Override
  protected String comparisonOperator()
  {
    return "*=";
  }

}
