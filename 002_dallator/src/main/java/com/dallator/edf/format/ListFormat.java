/*
 * Holds a chosen node name for a format whose descriptor is a NodeNameMatcher, and keeps it in one
 * of three match states. Every constructor and setValueText pass the text through updateValue. It
 * maps null to state 0 and empty text or "[Default]" to state 1. Text the descriptor lists, or any
 * text when the descriptor lists no names, goes to state 2. setState changes the fields only when
 * the state or name differs, clears the cached hash, and notifies listeners only for changes made
 * through setValueText.
 */
package com.dallator.edf.format;

import com.dallator.util.GeneralUtils;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.DomUtil;

import org.w3c.dom.Node;

public class ListFormat
	extends FormatValue
	{

	/***************************************************************
	 *   Class Definition
	 ***************************************************************/

	final NodeNameMatcher descriptor;

	String name;

	// 0: no value, 1: default value, 2: matching node name
	int matchState=0;

	/**
	 *   Constructors
	 */


	public ListFormat(ListFormat ref)
		{
		this(ref, "[Default]");
		}

	/**
	 * Copies descriptor, name and state from ref before applying name, so setState compares the
	 * new name against ref's values; constructors pass isModification false, so no listeners are
	 * notified.
	 */
	public ListFormat(ListFormat ref, String name)
		{
		this.descriptor=ref.descriptor;

		this.name=ref.name;
		this.matchState=ref.matchState;

		updateValue(name, false);
		}


	public ListFormat(String className)
		{
		this(className, "[Default]");
		}

	public ListFormat(String className, String name)
		{
		this.descriptor=new NodeNameMatcher(className);

		updateValue(name, false);
		}


	public ListFormat(String[] classNames)
		{
		this(classNames, "[Default]");
		}

	public ListFormat(String[] classNames, String name)
		{
		this.descriptor=new NodeNameMatcher(classNames);

		updateValue(name, false);
		}

	public ListFormat(NodeNameMatcher descriptor)
		{
		this(descriptor, "[Default]");
		}

	public ListFormat(NodeNameMatcher descriptor, String name)
		{
		this.descriptor=descriptor;

		updateValue(name, false);
		}


	/**
	 *   Accessors
	 */

	public FormatBase getFormatDescriptor()
		{
		return descriptor;
		}


	public NodeNameMatcher getDescriptor()
		{
		return descriptor;
		}

	public String getName()
		{
		return name;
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
		// Only state 2 can match, so a format holding "[Default]" matches no node, not even one
		// named "[Default]"; the comparison follows the descriptor's ignoreCase.
		return matchState==2 && StringUtils.stringsEqual(DomUtil.getNodeName(node), name, descriptor.ignoreCase);
		}


	public void removeAttributes(Node node)
		{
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
			// Example: with nodeNames {"ul","ol"} and ignoreCase true, "OL" reaches state 2 and is
			// stored as given, "OL" rather than the listed "ol", while "dl" falls back to state 1.
			String[] nodeNames=descriptor.nodeNames;

			if(nodeNames!=null)
				{
				int cc=nodeNames.length;

				for(int i=0; i<cc; i++)
					if(StringUtils.stringsEqual(text, nodeNames[i], descriptor.ignoreCase))
						{
						setState(2, text, isModification);

						return;
						}

				setState(1, "[Default]", isModification);
				}
			else
				setState(2, text, isModification);
			}
		}


	private void setState(int state, String value, boolean isModification)
		{
		// The name test uses the descriptor's case rule, so under ignoreCase a case-only change in
		// the same state leaves the fields as they are and fires no event.
		if((state!=matchState) || !StringUtils.stringsEqualOrSame(value, name, descriptor.ignoreCase))
			{
			matchState=state;
			name=value;
			// Zero clears the hashCode cache, so the next hashCode call recomputes from the new
			// name.
			hashValue=0;

			if(isModification)
				notifyListeners(new EmptyEvent());
			}
		}



	public String getValueText()
		{
		return name;
		}

	public String getAddedDescription()
		{
		if(isValid())
			return describe("Added Format");
		else if(isEmpty())
			return describe("Removed Format");
		else
			return super.getAddedDescription();
		}

	private String describe(String prefix)
		{
		String singleName=getSingleName();

		if(StringUtils.isNotEmpty(singleName))
			{
			StringBuffer buffer=new StringBuffer(prefix);
			buffer.append(" \"");
			buffer.append(singleName);
			buffer.append("\"");

			return buffer.toString();
			}
		else
			return prefix;
		}


	/**
	 * Prefers the descriptor's only listed name over the current name; with several or no listed
	 * names it falls back to name, which is null in state 0.
	 */
	private String getSingleName()
		{
		String[] nodeNames=descriptor.nodeNames;

		if(nodeNames!=null && nodeNames.length==1)
			return nodeNames[0];
		else if(name!=null)
			return name;
		else
			return null;
		}

	/**
	 *   General Methods
	 */

	public boolean equals(Object other)
		{
		if(other==this)
			return true;
		else if(other instanceof ListFormat)
			{
			ListFormat otherName=(ListFormat)other;

			// matchState is not compared directly, but each state stores a different kind of name
			// (null, "[Default]" or a node name), so the states still separate.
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
			// In state 0, where name is null, only the descriptor's hash is used. A result of 0 is
			// changed to 1, because 0 means "not computed".
			int value=(name==null ? 0 : descriptor.ignoreCase ? name.toLowerCase().hashCode() : name.hashCode()) ^ descriptor.hashCode();

			if(value==0)
				value=1;

			hashValue=value;
			}

		return hashValue;
		}


	}
