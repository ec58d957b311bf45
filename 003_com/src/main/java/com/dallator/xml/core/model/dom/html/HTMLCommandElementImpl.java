/*
 * Maps the attributes of a command element onto properties. Type, label, icon and radiogroup are
 * plain text attributes. Disabled and checked are boolean attributes that read as true whenever
 * the attribute is present, regardless of its value, and are written through setBooleanAttribute.
 */
package com.dallator.xml.core.model.dom.html;

public class HTMLCommandElementImpl extends HTMLElementImpl
{	
	public HTMLCommandElementImpl(final HTMLDocumentImpl ownerDocumentImpl,final String nameSpaceURI,final String qualifiedNameArg)
	{
		super(ownerDocumentImpl, nameSpaceURI, qualifiedNameArg);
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
	
	/**
	 * Presence only, so disabled="false" still reads as true.
	 */
	public boolean getDisabled()
	{
		return hasNamedAttribute("disabled");
	}
	
	public void setChecked(boolean checked)
	{
		setBooleanAttribute("checked", checked);
	}
	
	public boolean getChecked()
	{
		return hasNamedAttribute("checked");
	}
	
	public void setRadiogroup(String radiogroup)
	{
		setAttribute("radiogroup", radiogroup);
	}
	
	public String getRadiogroup()
	{
		return getAttribute("radiogroup");
	}
}
