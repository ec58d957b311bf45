/*
 * Element type selector with an optional namespace prefix and a local name. A null local name
 * stands for the universal selector, which is written as * and gets null specificity.
 */
package com.dallator.selector.impl;

import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.cssom.output.CssSerializable;
import com.dallator.cssom.output.CssWriter;
import com.dallator.w3c.css.sac.ElementSelector;
import com.dallator.w3c.css.sac.Selector;

import java.io.Serializable;

public class TypeSelector extends AbstractSimpleSelector implements ElementSelector, CssSerializable, Serializable
{
  private static final long SERIAL_VERSION = 7507121069969409061L;

  private String namespacePrefix;

  private String localName;

  public TypeSelector(String localName, String namespacePrefix)
  {
    this.localName = localName;
    this.namespacePrefix = namespacePrefix;
  }

  public void setLocalName(String localName)
  {
    this.localName = localName;
  }

  @Override
  public short getSelectorType()
  {
    return Selector.SAC_ELEMENT_NODE_SELECTOR;
  }

  @Override
  public String getNamespaceURI()
  {
    return getNamespacePrefix();
  }

  @Override
  public String getLocalName()
  {
    return localName;
  }

  @Override
  public void appendCssText(StringBuilder output, CssWriter writer)
  {
    // A null prefix writes no bar, an empty prefix writes only '|', and any other prefix writes
    // the prefix and then '|'. For example, prefix svg with name rect gives "svg|rect", and prefix
    // "" with a null name gives "|*".
    if (namespacePrefix != null)
    {
      if (namespacePrefix.length() > 0)
      {
        output.append(namespacePrefix);
      }
      output.append('|');
    }
    if (localName != null)
    {
      output.append(localName);
    }
    else
    {
      output.append('*');
    }
  }

  @Override
  public SpecificityImpl specificity()
  {
    // A named element adds one C unit; * adds nothing. For example, div gives SPECIFICITY_C.
    return (getLocalName() != null) ? SpecificityImpl.SPECIFICITY_C : SpecificityImpl.SPECIFICITY_NULL;
  }

  final String getNamespacePrefix()
  {
    return namespacePrefix;
  }

}
