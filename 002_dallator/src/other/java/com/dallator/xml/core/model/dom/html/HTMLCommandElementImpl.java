/*
 * Exposes the type, label, icon, disabled, checked and radiogroup attributes of a command element
 * as getters and setters that read and write those attributes directly.
 */
package com.dallator.xml.core.model.dom.html;

public class HTMLCommandElementImpl extends HTMLElementImpl 
{
  
  public HTMLCommandElementImpl(HTMLDocumentImpl owner, final String ns, final String localName) 
  {
    super(owner, ns, localName);
  }

  public void setType(String type)
  {
    setAttribute("type", type);
  }

  public String getType()
  {
    return getAttribute("type");
  }

  public void setLabel(String label)
  {
    setAttribute("label", label);
  }

  public String getLabel()
  {
    return getAttribute("label");
  }

  public void setIcon(String icon)
  {
    setAttribute("icon", icon);
  }

  public String getIcon()
  {
    return getAttribute("icon");
  }

  public void setDisabled(boolean disabled)
  {
    setBooleanAttribute("disabled", disabled);
  }

  public boolean getDisabled()
  {
    // Boolean state means only that the attribute is present. disabled="false" still reads as
    // true, and only removing the attribute gives false.
    return hasAttributeNode("disabled");
  }

  public void setChecked(boolean checked)
  {
    setBooleanAttribute("checked", checked);
  }

  public boolean getChecked()
  {
    return hasAttributeNode("checked");
  }

  public void setRadiogroup(String radioGroup)
  {
    setAttribute("radiogroup", radioGroup);
  }

  public String getRadiogroup()
  {
    return getAttribute("radiogroup");
  }

}
