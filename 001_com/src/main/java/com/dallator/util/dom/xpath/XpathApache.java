package com.dallator.util.dom.xpath;

import java.util.List;
import java.util.Vector;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.ri.JXPathContextReferenceImpl;
import org.apache.commons.jxpath.ri.model.dom.DOMNodePointer;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XpathApache
{

	/**
	 * Utility class to wrap a List in a NodeList.
	 */
	private static class ArrayNodeList implements NodeList
	{
	   List nodes = null;

	   public ArrayNodeList(List nodes)
	   {
		  this.nodes = nodes;
	   }

	   /*
		* (non-Javadoc)
		*
		* @see org.w3c.dom.NodeList#getLength()
		*/
	   public int getLength()
	   {
		  return nodes.size();
	   }

	   /*
		* (non-Javadoc)
		*
		* @see org.w3c.dom.NodeList#item(int)
		*/
	   public Node item(int index)
	   {
		  return (Node) nodes.get(index);
	   }
	}


	/**
	  * Performs an XPATH query using the Apache Commons JXPath package.
	  * If no namespace prefix is given, one is derived from the element names
	  * in the hierarchy of the context node.
	  * @param ctx the context node
	  * @param xpath the XPATH expression
	  * @param namespace the namespace prefix, may be null
	  * @return a single scalar result, a NodeList, or null if nothing matched
	  * @throws Exception
	  */
	 public static Object xpath(Node ctx, String xpath, String namespace)
		throws Exception
	 {
		// ctx must not be null; its node type is read at once.
		Node c = ctx;
		if (c.getNodeType() == Node.TEXT_NODE) // text nodes are queried from their parent
		{
		   c = c.getParentNode();
		}

		// A null or blank prefix lets the loop below choose one from element names.
		boolean autoSetNamespace =
		   (namespace == null || namespace.trim().length() < 1);
		String namespaceUri = null;
		JXPathContext jx = null;

		List xpaths = new Vector();
		Node parent = null;
		Object child = null;
		if (c.getNodeType() != Node.DOCUMENT_NODE)
		{
		   // r stores the first non-empty namespace URI found on the way up
		   String r = null;
		   // Put the xml elements in the hierarchy
		   while (c != null && c.getNodeType() != Node.DOCUMENT_NODE)
		   {
			  String nsUri = c.getNamespaceURI();
			  // Keeps only the first non-blank URI met going up from the context node.
			  if ((r == null || r.trim().length() < 1)
				 && (nsUri != null && nsUri.trim().length() > 0))
			  {
				 r = nsUri;
			  }
			  // Each ancestor in that namespace overwrites the prefix, so the outermost one's node
			  // name wins.
			  if (autoSetNamespace && r != null && r.trim().length() > 0
				 && r.equals(nsUri))
			  {
				 namespace = c.getNodeName();
			  }
			  xpaths.add(c);
			  c = c.getParentNode();
		   }

		   if (c != null && c.getNodeType() == Node.DOCUMENT_NODE)
		   {
			  xpaths.add(c);
		   }

		   namespaceUri = r;

		   int xsize = xpaths.size();
		   // The last list entry is the topmost node, the document when one was found, and becomes
		   // the base context.
		   DOMNodePointer root = new DOMNodePointer((Node) xpaths.get(--xsize), null);
		   jx = new JXPathContextReferenceImpl(null, root.getNode(), root);

		   // Put the rest of the hierarchy in this reference object
		   DOMNodePointer current = root;
		   // Nests a context per level downwards so the innermost context sits at the original
		   // node.
		   while (xsize > 0)
		   {
			  current =
				 new DOMNodePointer(current, (Node) xpaths.get(--xsize));
			  jx = new JXPathContextReferenceImpl(jx, current.getNode(), current);
		   }
		}
		else // document node: take the namespace from the document element
		{
		   // Assumes the document has a document element; a document without one fails here.
		   namespaceUri = ((Document) c).getDocumentElement().getNamespaceURI();
		   if (namespace == null || namespace.trim().length() < 1)
		   {
			  namespace = ((Document) c).getDocumentElement().getNodeName();
		   }
		   DOMNodePointer root = new DOMNodePointer(c, null);
		   jx = new JXPathContextReferenceImpl(null, root.getNode(), root);
		}

		// A prefix is registered only if both it and a URI are non-blank; otherwise unprefixed
		// queries run without any mapping.
		if (namespace != null
		   && namespace.trim().length() > 0
		   && namespaceUri != null
		   && namespaceUri.trim().length() > 0)
		{
		   jx.registerNamespace(namespace, namespaceUri);
		}

		List nodeList = jx.selectNodes(xpath);
		if ((nodeList != null) && (nodeList.size() >= 1))
		{
		   /* If the list is a size of 1, and the object was a scalar, then return object as such
			* Otherwise, place results in a node list for further document traversal. */
		   if ((nodeList.size() == 1)
			  && !(nodeList.get(0) instanceof org.w3c.dom.Node))
		   {
			  return nodeList.get(0);
		   }
		   else
		   {
			  return (Object) (new ArrayNodeList(nodeList));
		   }
		}

		// Both an empty and a null result come back as null.
		return null;
	 }
}
