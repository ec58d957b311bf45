/*
 * Declares Document-named signatures on top of NodeProto: tag-name and id lookups; factories for
 * fragments, text, CDATA, comments, processing instructions, attributes, events and ranges; node
 * import and adoption; and selector queries. Return types are the standard org.w3c.dom interfaces,
 * so results can be handled with the plain W3C DOM API.
 */
package com.dallator.xml.core.javascript.dom;

import com.dallator.xml.core.bom.script.annotations.IdlParams;
import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.events.Event;
import org.w3c.dom.ranges.Range;

@ProtoInterface("Document")
public interface ProtoDocument extends NodeProto {
    @IdlParams(validCounts = 1)
    NodeList getElementsByTagName(String tagname);

    /**
     * nullables = 0 is Java shorthand for the one-element array {0}, the same value
     * createAttributeNS writes as { 0 }; 0 is the position of namespaceURI.
     */
    @IdlParams(validCounts = 2, nullables = 0)
    NodeList getElementsByTagNameNS(String namespaceURI, String localName);

    @IdlParams(validCounts = 0)
    DocumentFragment createDocumentFragment();

    @IdlParams(validCounts = 1)
    Text createTextNode(String data);

    @IdlParams(validCounts = 1)
    CDATASection createCDATASection(String data);

    @IdlParams(validCounts = 1)
    Comment createComment(String data);

    @IdlParams(validCounts = 2)
    ProcessingInstruction createProcessingInstruction(String target, String data);

    /**
     * deep is the one parameter past nonOptionalCount 1; as a primitive boolean it always holds a
     * value.
     */
    @IdlParams(validCounts = {1, 2}, nonOptionalCount = 1)
    Node importNode(Node importedNode, boolean deep);

    @IdlParams(validCounts = 1)
    Node adoptNode(Node source);

    @IdlParams(validCounts = 1)
    Attr createAttribute(String localName);

    @IdlParams(validCounts = 2, nullables = { 0 })
    Attr createAttributeNS(String namespaceURI, String qualifiedName);

    @IdlParams(validCounts = 1)
    Event createEvent(String eventName);

    @IdlParams(validCounts = 0)
    Range createRange();

    @IdlParams(validCounts = 1)
    Element getElementById(String elementId);

    // ParentNode methods
    @IdlParams(nonIdl = true)
    void prepend(Object... nodes);

    /**
     * prepend and append, like their ProtoElement counterparts, take Object varargs and are
     * flagged nonIdl.
     */
    @IdlParams(nonIdl = true)
    void append(Object... nodes);

    @IdlParams(validCounts = 1)
    Element querySelector(String selectors);

    @IdlParams(validCounts = 1)
    NodeList querySelectorAll(String selectors);
}
