/*
 * Provides the script-visible XMLSerializer: serializeToString unwraps its argument, replaces a
 * Document with its root element, and returns the wrapped markup produced by a per-instance
 * XhtmlSerializer set to HTML version 3.
 */
package com.dallator.xml.core.bom;

import com.dallator.xml.htmlmodel.XhtmlSerializer;
import com.dallator.xml.core.bom.script.JsToolkit;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XMLSerializer
	extends WrappingScriptableObject
{
	private final XhtmlSerializer serializer = new XhtmlSerializer();

	@Override
	public String getClassName()
	{
		return "XMLSerializer";
	}

	public Object jsFunction_serializeToString(Object arg0)
	{
		Object node = JsToolkit.unwrap(arg0);
		if (node instanceof Document)
		{
			node = ((Document)node).getDocumentElement();
		}
		if (node instanceof Node)
		{
			return wrap(serializeNode((Node)node));
		}
		// Reached for null, strings or any other non-node argument.
		throw new RuntimeException("invalid parameter value for XMLSerializer.serializeToString");
	}

	private String serializeNode(Node node)
	{
		serializer.setHtmlVersion(3);
		return serializer.serialize(node);
	}
}
