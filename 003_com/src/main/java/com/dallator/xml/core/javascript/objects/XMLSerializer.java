/*
 * Implements a script-facing serializeToString that writes a DOM node out through NodeUtils,
 * choosing the output style by whether the node's owner document counts as XML.
 */
package com.dallator.xml.core.javascript.objects;

import com.dallator.util.TextUtils;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.javascript.dom.XMLSerializerProto;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLSerializer implements XMLSerializerProto {

    @Override
    public String serializeToString(Object root) {
        if (root instanceof Node) {
            // The last flag is true when the owning document is not XML; a non-Node argument
            // raises a RuntimeException.
            return NodeUtils.serializeNode((Node)root, false, !isXmlDocument((Node)root));
        } else {
            throw new RuntimeException("invalid parameter value for XMLSerializer.serializeToString");
        }
    }

    // A document counts as XML unless it is an HTML document that is not XHTML.
    private boolean isXmlDocument(Node n) {
        Document document = NodeUtils.getOwnerDocumentOrSelf(n);
        // A node without an owner document is treated as not XML.
        if (document == null) return false;
        DocumentType docType = document.getDoctype();
        if (docType != null) {
            // A public id containing "XHTML" makes an html doctype count as XML, while a doctype
            // with no public id does not.
            return !"html".equalsIgnoreCase(docType.getName()) || TextUtils.toStringOrEmpty((Object) docType.getPublicId()).toUpperCase().contains("XHTML");
        } else {
            Element docElement = document.getDocumentElement();
            // With no doctype the root element decides: "svg" counts as XML, "HTML" does not.
            return (docElement != null) &&
                    !"html".equalsIgnoreCase(docElement.getNodeName());
        }
    }

}
