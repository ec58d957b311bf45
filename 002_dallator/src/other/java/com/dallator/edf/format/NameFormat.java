/*
 * Holds one class name chosen from a ClassSelector's list, optionally tied to an element name, and
 * applies it to the class lists of DOM nodes. updateValue puts null in state 0. It puts empty
 * text, "[Default]" or any unlisted text in state 1. A listed class goes to state 2, stored with
 * its listed spelling. When something changes, setState resets the cached index and hash, and it
 * notifies listeners only for setValueText calls. matchesNode and removeAttributes act only in
 * state 2.
 */
package com.dallator.edf.format;

import com.dallator.util.GeneralUtils;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.DomUtil;

import org.w3c.dom.Node;

public class NameFormat
	extends FormatValue
	{

	/***************************************************************
	 *   Class Definition
	 ***************************************************************/

	final ClassSelector descriptor;

	String name;

	// 0: no value, 1: default value, 2: value matching one of the class names
	int matchState=0;

	/**
	 *   Constructors
	 */

	public NameFormat(ClassSelector descriptor)
		{
		this(descriptor, "[Default]");
		}

	public NameFormat(ClassSelector descriptor, String name)
		{
		// Only this constructor checks for a null descriptor; the others build their own
		// ClassSelector.
		if(descriptor==null)
			throw new RuntimeException("format descriptor must be specified");

		this.descriptor=descriptor;

		updateValue(name, false);
		}

	public NameFormat(String className)
		{
		this(className, "[Default]");
		}

	public NameFormat(String className, String name)
		{
		this.descriptor=new ClassSelector(className);

		updateValue(name, false);
		}

	public NameFormat(String[] classNames)
		{
		this(classNames, "[Default]");
		}

	public NameFormat(String[] classNames, String name)
		{
		this(new ClassSelector(classNames), name);
		}

	public NameFormat(String[] classNames, String name, String elementName)
		{
		this.descriptor=new ClassSelector(elementName, classNames);

		updateValue(name, false);
		}


	/**
	 *   Accessors
	 */

	public FormatBase getFormatDescriptor()
		{
		return descriptor;
		}


	public ClassSelector getDescriptor()
		{
		return descriptor;
		}

	public int getNameCount()
		{
		return descriptor.classNames.length;
		}

	public String getNameAt(int position)
		{
		return descriptor.classNames[position];
		}

	public String[] getNames()
		{
		return descriptor.classNames;
		}

	/**
	 * Returns the descriptor's element name, not the chosen class; getValueText and getCurrentName
	 * return the class.
	 */
	public String getName()
		{
		return descriptor.nodeName;
		}


	public int getType()
		{
		return matchState;
		}


	/**
	 *   Node Misc
	 */

	public boolean matchesNode(Node node)
		{
		// Example: in state 2 with name "warn" and element name "div", a div with class warn
		// matches and a span with class warn does not; with no element name, any element carrying
		// the class matches.
		if(matchState==2 && DomUtil.hasClass(node, name))
			{
			if(descriptor.nodeName!=null)
				{
				String elementName=DomUtil.getNodeName(node);

				if(!StringUtils.stringsEqual(elementName, descriptor.nodeName, descriptor.ignoreCase))
					return false;
				}

			return true;
			}

		return false;
		}


	/**
	 * In state 2, removes every other listed class from the node and adds the chosen one, leaving
	 * unlisted classes alone. Example: listed {"a","b"}, chosen "b", node classes "a x" end up as
	 * x and b. States 0 and 1 leave the node untouched.
	 */
	public void removeAttributes(Node node)
		{
		if(matchState==2)
			{
			String[] classNames=descriptor.classNames;

			for(int i=0, cc=classNames.length; i<cc; i++)
				if(!classNames[i].equals(name))
					DomUtil.removeClass(node, classNames[i]);

			DomUtil.addClass(node, name);
			}
		}


	/**
	 *   Value Handling
	 */


	public void setValueText(String text)
		{
		updateValue(text, true);
		}


	private void updateValue(String text, boolean isModification)
		{
		if(text==null)
			setState(0, null, isModification);
		else if(text.equals("[Default]") || text.length()==0)
			setState(1, "[Default]", isModification);
		else
			{
			String[] classNames=descriptor.classNames;

			for(String className : classNames)
				if(StringUtils.stringsEqual(text, className, descriptor.ignoreCase))
					{
					// Stores the listed spelling rather than text, so "WARN" matched under
					// ignoreCase is kept as "warn". removeAttributes later relies on this when it
					// compares with exact equals.
					setState(2, className, isModification);

					return;
					}

			setState(1, "[Default]", isModification);
			}
		}


	private void setState(int state, String value, boolean isModification)
		{
		if((state!=matchState) || !StringUtils.stringsEqualOrSame(value, name, descriptor.ignoreCase))
			{
			matchState=state;
			name=value;
			// -2 makes getIndex look the new name up again.
			index=-2;
			hashValue=0;

			if(isModification)
				notifyListeners(new EmptyEvent());
			}
		}


	public String getValueText()
		{
		return name;
		}

	// -2 marks the index as not yet computed
	private int index=-2;

	public String getCurrentName()
		{
		return name;
		}

	/**
	 * Asks the descriptor for the name's position on first use after each change and caches the
	 * answer until setState changes the name.
	 */
	public int getIndex()
		{
		if(index==-2)
			index=descriptor.indexOfClassName(name);

		return index;
		}

	public String getAddedDescription()
		{
		if(isValid())
			return describe("Added Class");
		else if(isEmpty())
			return describe("Removed Class");
		else
			return super.getAddedDescription();
		}

	/**
	 * Uses the current class name, so in state 1 the result quotes "[Default]".
	 */
	private String describe(String prefix)
		{
		if(StringUtils.isNotEmpty(name))
			{
			StringBuffer buffer=new StringBuffer(prefix);
			buffer.append(" \"");
			buffer.append(name);
			buffer.append("\"");

			return buffer.toString();
			}
		else
			return prefix;
		}


	/**
	 *   General Methods
	 */

	public boolean equals(Object other)
		{
		if(other==this)
			return true;
		else if(other instanceof NameFormat)
			{
			NameFormat otherName=(NameFormat)other;

			// Names compare under the descriptor's case rule, and the descriptors must be equal as
			// well.
			return StringUtils.stringsEqualOrSame(name, otherName.name, descriptor.ignoreCase) && GeneralUtils.isEqual(descriptor, otherName.descriptor);
			}
		else
			return false;
		}

	private int hashValue;

	public int hashCode()
		{
		if(hashValue==0)
			{
			// Lowercasing under ignoreCase keeps the hash consistent with equals; as in the other
			// formats, 0 is reserved for "not computed".
			int value=(descriptor.ignoreCase ? name.toLowerCase().hashCode() : name.hashCode()) ^ descriptor.hashCode();

			if(value==0)
				value=1;

			hashValue=value;
			}

		return hashValue;
		}

	}
