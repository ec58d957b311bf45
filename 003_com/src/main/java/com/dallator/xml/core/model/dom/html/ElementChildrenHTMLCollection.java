/*
 * Exposes the element children of one node as a live HTMLCollection. Text, comment and other
 * non-element children are skipped, and each call walks the child list again from the start, so
 * nothing is cached.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLCollection;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ElementChildrenHTMLCollection implements HTMLCollection
//*******************************************************************
{
	public ElementChildrenHTMLCollection (Node rootNode)
	//==================================================
	{
		root = rootNode;
	}


	@Override
	public int getLength ()
	//=====================
	{
		// Counting is linear in the number of children, and item() is linear in the index, so
		// iterating through every index costs quadratic time overall.
		int length = 0;
		Element e = firstElementChild (root);
		while (e != null)
		{
			length++;
			e = nextElementSibling (e);
		}
		return length;
	}


	@Override
	public Node item (int index)
	//==========================
	{
		Element e = firstElementChild (root);
		int pos = 0;
		while ((pos < index) && (e != null))
		{
			pos++;
			e = nextElementSibling (e);
		}
		// An index past the last element child leaves e as null, so null is returned.
		return e;
	}


	@Override
	public Node namedItem (String name)
	//=================================
	{
		Element e = firstElementChild (root);
		while (e != null)
		{
			// A matching id wins for any element. For example, a div with id "x" is returned for
			// "x", but a div with only name "x" is skipped.
			if (e.getAttribute ("id").equals (name))
			{
				return e;
			}
			else if (e.getAttribute ("name").equals (name))
			{
				// A name match counts only for the element names listed below. The comparison is
				// case-sensitive against lowercase names.
				String elemName = e.getNodeName ();
				if (elemName.equals ("a") || elemName.equals ("applet") || elemName.equals ("area") || 
						elemName.equals ("embed") || elemName.equals ("form") || elemName.equals ("frame") ||
						elemName.equals ("frameset") || elemName.equals ("iframe") || elemName.equals ("img") ||
						elemName.equals ("object"))
				{
					return e;
				}
			}
			e = nextElementSibling (e);
		}
		return null;
	}



	/**
	 * Both helpers return null when no further element node exists, which ends the loops above.
	 */
	private static Element firstElementChild (Node node)
	//==================================================
	{
		Node child = node.getFirstChild ();
		while ((child != null) && (child.getNodeType () != Node.ELEMENT_NODE))
		{
			child = child.getNextSibling ();
		}
		return (Element) child;
	}

	private static Element nextElementSibling (Node node)
	//===================================================
	{
		Node child = node.getNextSibling ();
		while ((child != null) && (child.getNodeType () != Node.ELEMENT_NODE))
		{
			child = child.getNextSibling ();
		}
		return (Element) child;
	}

	private final Node root;
}
