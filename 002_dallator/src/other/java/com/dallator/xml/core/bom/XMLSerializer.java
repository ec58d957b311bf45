/*
 * Exposes to scripts a serializeToString function that unwraps its argument, serializes the node
 * with XhtmlSerializer and wraps the resulting string back for the script.
 */
package com.dallator.xml.core.bom;

import com.dallator.xml.load.XhtmlSerializer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Converts DOM subtree into string.
 *
 * @see WrappingScriptableObject
 */
public class XMLSerializer extends WrappingScriptableObject
{
    private final XhtmlSerializer serializer = new XhtmlSerializer();

    @Override
    public String getClassName()
    {
        return "XMLSerializer";
    }

    public Object jsFunction_serializeToString(final Object forObject)
    {
        Object node = unwrap(forObject);
        if (node instanceof Document)
        {
            // A Document is replaced by its root element, so nodes outside the root are not passed
            // to the serializer.
            node = ((Document)node).getDocumentElement();
        }

        if (node instanceof Node)
        {
            return wrap(serializeNode((Node)node));
        }
        else
        {
            // Any argument that does not unwrap to a Node ends here with a RuntimeException.
            throw new RuntimeException("invalid parameter value for XMLSerializer.serializeToString");
        }
    }

    private String serializeNode(final Node node)
    {
        return serializer.serializeToString(node);
    }

}
