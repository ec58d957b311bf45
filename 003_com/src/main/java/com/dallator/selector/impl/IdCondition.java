/*
 * Id selector condition holding one mutable value. It has no namespace or local name, always
 * counts as specified, and is written as '#' plus the value. It carries the A specificity constant
 * and reports itself as id-like, so an AndCondition containing it is id-like too.
 */
package com.dallator.selector.impl;

import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.cssom.output.CssSerializable;
import com.dallator.cssom.output.CssWriter;
import com.dallator.w3c.css.sac.AttributeCondition;
import com.dallator.w3c.css.sac.Condition;

import java.io.Serializable;

public class IdCondition extends AbstractCondition implements AttributeCondition, CssSerializable, Serializable
{
  private static final long SERIAL_VERSION = 5955662524656167683L;

  private String value;

  public IdCondition(final String value)
  {
    setValue(value);
  }

  public void setValue(String value)
  {
    this.value = value;
  }

  @Override
  public short getConditionType()
  {
    return Condition.SAC_ID_CONDITION;
  }

  @Override
  public String getNamespaceURI()
  {
    // IdCondition has only the null namespace
    return null;
  }

  @Override
  public String getLocalName()
  {
    // IdCondition has no local name
    return null;
  }

  @Override
  public boolean getSpecified()
  {
    return true;
  }

  @Override
  public String getValue()
  {
    return value;
  }

  /**
   * Builds the text directly instead of through appendCssText; both give "#main" for the value
   * main and "#" for a null value, so keep them in step.
   */
  @Override
  public String getCssText(CssWriter writer)
  {
    String value = getValue();
    if (value != null)
    {
      return "#" + value;
    }
    else
    {
      return "#";
    }
  }

  @Override
  public String toString()
  {
    return getCssText((CssWriter) null);
  }

  @Override
  public void appendCssText(final StringBuilder output, CssWriter writer)
  {
    output.append("#");
    if (getValue() != null)
    {
      output.append(getValue());
    }
  }

  @Override
  public SpecificityImpl specificity()
  {
    return SpecificityImpl.SPECIFICITY_A;
  }

  @Override
  public boolean isIdLike()
  {
    // Read by AndCondition.isIdLike, which is true if either of its parts is id-like.
    return true;
  }

}
