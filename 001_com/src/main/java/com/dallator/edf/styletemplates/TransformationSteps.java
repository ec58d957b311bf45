package com.dallator.edf.styletemplates;

import com.dallator.util.StringToolkit;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Class <code>TransformationSteps</code> encapsulates the (custom) transformation
 * steps that will be applied by a <code>StyleTemplate</code>.<br>
 * A <code>TransformationSteps</code> object might contain one or several steps
 * possible to be applied in any combination. These steps are:<br/>
 * <ul>
 * <li>set one or several attribute values</li>
 * <li>add values to one or several attribute</li>
 * <li>change the name of the element</li>
 * </ul>
 */
public class TransformationSteps {
	
	private HashMap setAttributeSettings = null;
	private HashMap addAttributeValueSettings = null;
	private String elementName = null;
	private String elementNameSpace = null;
	
	
	/**
	 * Creates a new <code>TransformationSteps</code> object without any steps.
	 */
	public TransformationSteps() {
		super();
	}
	
	/**
	 * Mirrors param transformationSteps. 
	 * Note that afterwards the same objects are hold by this transformationSteps
	 * and the param transformationSteps. 
	 * Copies step settings (i.e. references to internal datastructures) of the 
	 * parameter transformationSteps to the calling one. Which property will be
	 * copied is determined by the three booleans that each one stands for one
	 * possible transformation step: copySetAttributes == true transfers the
	 * setAttributeSettings, copyAddAttributes == true transfers the
	 * addAttributeValueSettings and copyElement == true transfers the element
	 * name and namespace.
	 * @param transformationSteps
	 * @param copySetAttributes
	 * @param copyAddAttributes
	 * @param copyElement
	 */
	public void mirror(TransformationSteps transformationSteps, boolean copySetAttributes, boolean copyAddAttributes, boolean copyElement) {
		// References are shared, not copied: later changes through either object are seen by both.
		if (copySetAttributes) {
			this.setAttributeSettings = transformationSteps.getSetAttributeSettings();
		}
		if (copyAddAttributes) {
			this.addAttributeValueSettings = transformationSteps.getAddAttributeValueSettings();
		}
		// Name and namespace travel together, so a null namespace from the source overwrites this
		// one.
		if (copyElement) {
			this.elementName = transformationSteps.getElementName();
			this.elementNameSpace = transformationSteps.getElementNameSpace();
		}
	}
	
	/**
	 * Stores the value to set for an attribute. If the attribute name
	 * is null or empty, the attributename and -value will not be stored.
	 * @param attributeName
	 * @param attributeValue
	 */
	public void addSetAttributeValue (String attributeName, String attributeValue) {
		// A null value is still stored under a valid name.
		if (attributeName != null && attributeName.length() > 0) {
			if (setAttributeSettings == null) {
				setAttributeSettings = new HashMap();
			}
			setAttributeSettings.put(attributeName, attributeValue);
		}
	}

	
	/**
	 * Adds the value to the set of values to add for the attribute. If
	 * attributename is null or empty, attributename and -value will not be
	 * stored.
	 * @param attributeName
	 * @param attributeValue
	 */
	public void addAddAttributeValue (String attributeName, String attributeValue) {
		if (attributeName != null && attributeName.length() > 0) {
			HashSet currentHash = null;
			// The map is created lazily on first use; a fresh map has no set to look up yet.
			if (addAttributeValueSettings == null) {
				addAttributeValueSettings = new HashMap();
			} else {
				currentHash = (HashSet)addAttributeValueSettings.get(attributeName);
			}
			
			if (currentHash == null) {
				currentHash = new HashSet();
				addAttributeValueSettings.put(attributeName, currentHash);
			}
			// Duplicate values for one attribute collapse because they are kept in a set.
			currentHash.add(attributeValue);
			
		}
	}

	
	/**
	 * Sets the name for the new element. Empty names are ignored.
	 * @param attributeName
	 */
	public void setElementName(String attributeName) {
		// Empty or null names leave the current name unchanged, so a name once set cannot be
		// cleared here.
		if (!StringToolkit.isEmpty(attributeName)) {
			this.elementName = attributeName;
		}
	}


	/**
	 * Sets the namespace that will be used for the result of the transformation
	 * steps.
	 * @param nameSpace
	 */
	public void setElementNameSpace(String nameSpace) {
		// Unlike the element name, null or empty namespaces are stored as given.
		this.elementNameSpace = nameSpace;
	}
	
	
	
	
	/**
	 * Returns whether or not there are any transformation steps set or not.
	 * @return
	 */
	public boolean hasSteps() {
		// The namespace alone does not count as a step.
		boolean nameEmpty = StringToolkit.isEmpty(elementName);
		boolean setEmpty = ((setAttributeSettings == null) || (setAttributeSettings.isEmpty()));
		boolean addEmpty = ((addAttributeValueSettings == null) || (addAttributeValueSettings.isEmpty()));

		return !nameEmpty | !setEmpty | !addEmpty;
	}

	/**
	 * Returns the internal map itself, which may be null when no value was ever set.
	 */
	public HashMap getSetAttributeSettings() {
		return setAttributeSettings;
	}

	public HashMap getAddAttributeValueSettings() {
		return addAttributeValueSettings;
	}

	public String getElementName() {
		return elementName;
	}

	public String getElementNameSpace() {
		return elementNameSpace;
	}

}
