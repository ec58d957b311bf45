package com.dallator.util.dom.xpath;

import java.util.Iterator;
import java.util.regex.Pattern;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XpathJava15
{

   /**
    * Maps any prefix to one URI and any URI to one prefix, whatever argument is given.
    */
   private static class NamespaceContextImpl implements NamespaceContext
   {
	   String namespaceUri = null;
	   String prefix = null;

	   public NamespaceContextImpl(String prefix, String namespaceUri){
	   	   this.prefix = prefix;
		   this.namespaceUri = namespaceUri;
	   }

	   public String getNamespaceURI(String prefixArg)
	   {
		  return namespaceUri;
	   }

	   public String getPrefix(String namespaceArg)
	   {
		  return prefix;
	   }

	   public Iterator getPrefixes(String namespaceArg)
	   {
		  // Prefix enumeration is not supported; the XPath evaluator does not need it for plain
		  // lookups.
		  return null;
	   }
	}

   /** Executes an XPATH query using the javax.xml.xpath support of the
	* Java class library. If no namespace prefix is given, one is derived
	* from the element names in the hierarchy of the context node. */
   public static NodeList xpath(Node ctx, String xpath, String namespace)
	  throws Exception
   {
	  Node doc = ctx;
	  if (doc.getNodeType() == org.w3c.dom.Node.TEXT_NODE) // text nodes are queried from their parent
	  {
		 doc = doc.getParentNode();
	  }

	  Node c = doc;
	  boolean autoSetNamespace = (namespace == null || namespace.trim().length() < 1);
	  String r = null;
	  String nsUri = null;

	  String namespaceUri = null;

	  // look for namespace from the document set
	  if (doc.getNodeType() == Node.DOCUMENT_NODE)
	  {
		 // Assumes a document element exists; the prefix comes from its node name when none was
		 // given.
		 namespaceUri = ((Document) doc).getDocumentElement().getNamespaceURI();
		 if (autoSetNamespace)
		 {
			namespace = ((Document) doc).getDocumentElement().getNodeName();
		 }
	  }
	  else // Look for a namespace
	  {
		 // Runs up to and including the document node, which the prefix step below skips.
		 while (c != null )
		 {
			if (r == null || r.trim().length() < 1)
			{
			   nsUri = c.getNamespaceURI();
			   if (nsUri != null && nsUri.trim().length() > 0)
			   {
				  r = nsUri;
			   }
			}
			// derive the prefix from the element names on the way up
			if (autoSetNamespace && c.getNodeType() != Node.DOCUMENT_NODE && r == nsUri)
			{
			   namespace = c.getNodeName();
			}

			c = c.getParentNode();
		 }
		 namespaceUri = r;
	  }

	  // create the XPath evaluator
	  XPath xp = XPathFactory.newInstance().newXPath();

	  // Is there a namespace mapping?
	  boolean setNamespaceContext = (namespace != null && namespace.trim().length() > 0 && namespaceUri!= null && namespaceUri.trim().length() > 0);
	  if (setNamespaceContext)
	  {
		 xp.setNamespaceContext(new NamespaceContextImpl(namespace, namespaceUri));
	  }
	  else if (!autoSetNamespace)
	  {
		 // The elements have no namespace (an HTML document), so the given prefix binds to none:
		 // a path written with it (such as the editor's caret paths) names them without it.
		 xpath = xpath.replaceAll("(?<![\\w.-])" + Pattern.quote(namespace.trim()) + ":(?=[\\w*])", "");
	  }

	  // Evaluates against the parent for text nodes, but against ctx itself for other types,
	  // without climbing to the document.
	  NodeList returnValue = (NodeList) xp.evaluate(xpath, doc, XPathConstants.NODESET);

	  return returnValue;
   }

}
