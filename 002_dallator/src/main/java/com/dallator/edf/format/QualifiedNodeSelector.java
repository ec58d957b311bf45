/*
 * Selects DOM nodes by node name and, optionally, by namespace URI; the selector's fields are
 * final and cannot change after construction. matches accepts a node when each criterion that is
 * set holds, and a null name or URI accepts any. enter and leave have empty bodies. equals and the
 * cached hashCode also take the prefix into account, though matches never consults it.
 */
package com.dallator.edf.format;

import com.dallator.util.GeneralUtils;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.DomUtil;

import org.w3c.dom.Node;

public final class QualifiedNodeSelector
	extends NodeProperty
	{

	private final String namespaceUri;
	private final String prefix;

	private final String nodeName;
	private final boolean ignoreCase;

	public QualifiedNodeSelector(String nodeName)
		{
		// Constructors that take no ignoreCase argument default it to true.
		this(nodeName, true);
		}

	public QualifiedNodeSelector(String nodeName, boolean ignoreCase)
		{
		this(nodeName, null, null, ignoreCase);
		}


	public QualifiedNodeSelector(String nodeName, String namespaceUri, String prefix)
		{
		this(nodeName, namespaceUri, prefix, true);
		}

	public QualifiedNodeSelector(String nodeName, String namespaceUri, String prefix, boolean ignoreCase)
		{
		super(1);

		this.nodeName=nodeName;

		this.namespaceUri=namespaceUri;
		this.prefix=prefix;

		this.ignoreCase=ignoreCase;
		}


	public String getNamespaceUri()
		{
		return namespaceUri;
		}

	public String getPrefix()
		{
		return prefix;
		}

	public String getNodeName()
		{
		return nodeName;
		}

	public boolean isIgnoreCase()
		{
		return ignoreCase;
		}


	public boolean matches(Node node)
		{
		// Example: a selector for "Para" with ignoreCase true and no URI matches an element "para"
		// in any namespace; when a URI is set it must be exactly equal, with no case folding.
		return node!=null && (nodeName==null || StringUtils.stringsEqual(DomUtil.getNodeName(node), nodeName, ignoreCase)) && (namespaceUri==null || GeneralUtils.isEqual(node.getNamespaceURI(), namespaceUri));
		}


	public void enter(Node node)
		{
		}


	public void leave(Node node)
		{
		}


	public boolean equals(Object other)
		{
		if(other==this)
			return true;
		else if(other instanceof QualifiedNodeSelector)
			{
			QualifiedNodeSelector otherSelector=(QualifiedNodeSelector)other;

			// ignoreCase itself must be equal, so selectors ("p", true) and ("p", false) are
			// unequal even though their names match.
			return otherSelector.ignoreCase==ignoreCase && StringUtils.stringsEqualOrSame(nodeName, otherSelector.nodeName, ignoreCase) && GeneralUtils.isEqual(namespaceUri, otherSelector.namespaceUri) && GeneralUtils.isEqual(prefix, otherSelector.prefix);
			}
		else
			return false;
	 	}

	private int hashValue;

	public int hashCode()
		{
		if(hashValue==0)
			{
			int value=0;

			if(nodeName!=null)
				{
				// Lowercasing under ignoreCase gives names that equals treats as the same an equal
				// hash.
				if(ignoreCase)
					value=nodeName.toLowerCase().hashCode();
				else
					value=nodeName.hashCode();
				}

			if(namespaceUri!=null)
				value=(value*2011)+namespaceUri.hashCode();

			if(prefix!=null)
				value=(value*2011)+prefix.hashCode();

			// A cached 0 means "not computed", so a result of 0 is stored as 1.
			if(value==0)
				value=1;

			hashValue=value;
			}

		return hashValue;
		}


	public String toString()
		{
		StringBuffer buffer=new StringBuffer();

		// nodeName is always printed, even when null; prefix and URI are printed only when set.
		buffer.append("[nodeName=\"");
		buffer.append(nodeName);
		buffer.append("\",ignoreCase=\"");
		buffer.append(ignoreCase);
		buffer.append("\"");

		if(prefix!=null)
			{
			buffer.append(",prefix=\"");
			buffer.append(prefix);
			buffer.append("\"");
			}

		if(namespaceUri!=null)
			{
			buffer.append(",uri=\"");
			buffer.append(namespaceUri);
			buffer.append("\"");
			}

		buffer.append("]");

		return buffer.toString();
		}

	}
