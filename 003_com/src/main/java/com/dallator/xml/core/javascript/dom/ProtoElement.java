/*
 * Declares Element-named signatures on top of NodeProto: attribute access by name, by namespace
 * and by Attr node, id marking, tag and selector lookups, adjacent insertion, edits relative to
 * siblings such as before, after, remove and replaceWith, and a group of can* and
 * isElementDefined* queries. Each method with validCounts has a count equal to its parameter list,
 * and each of those taking a namespace URI first also lists index 0 as nullable. All the other
 * methods are flagged nonIdl.
 */
package com.dallator.xml.core.javascript.dom;

import com.dallator.xml.core.bom.script.annotations.IdlParams;
import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@ProtoInterface("Element")
public interface ProtoElement extends NodeProto {
    @IdlParams(validCounts = 1)
    String getAttribute(String name);

    /**
     * DOMException is unchecked, so this throws clause, like the others here, documents the
     * failure without forcing callers to catch it.
     */
    @IdlParams(validCounts = 2)
    void setAttribute(String name, String value) throws DOMException;

    @IdlParams(validCounts = 1)
    void removeAttribute(String name) throws DOMException;

    @IdlParams(validCounts = 1)
    Attr getAttributeNode(String name);

    @IdlParams(validCounts = 1)
    Attr setAttributeNode(Attr newAttr) throws DOMException;

    @IdlParams(validCounts = 1)
    Attr removeAttributeNode(Attr oldAttr) throws DOMException;

    @IdlParams(validCounts = 1)
    NodeList getElementsByTagName(String name);

    @IdlParams(validCounts = 2, nullables = { 0 })
    String getAttributeNS(String namespaceURI, String localName) throws DOMException;

    @IdlParams(validCounts = 3, nullables = { 0 })
    void setAttributeNS(String namespaceURI, String qualifiedName, String value) throws DOMException;

    @IdlParams(validCounts = 2, nullables = { 0 })
    void removeAttributeNS(String namespaceURI, String localName) throws DOMException;

    @IdlParams(validCounts = 2, nullables = { 0 })
    Attr getAttributeNodeNS(String namespaceURI, String localName) throws DOMException;

    @IdlParams(validCounts = 1)
    Attr setAttributeNodeNS(Attr newAttr) throws DOMException;

    @IdlParams(validCounts = 2, nullables = { 0 })
    NodeList getElementsByTagNameNS(String namespaceURI, String localName) throws DOMException;

    @IdlParams(validCounts = 1)
    boolean hasAttribute(String name);

    @IdlParams(validCounts = 2, nullables = { 0 })
    boolean hasAttributeNS(String namespaceURI, String localName) throws DOMException;

    @IdlParams(nonIdl = true)
    void setIdAttribute(String name, boolean isId) throws DOMException;

    @IdlParams(nonIdl = true)
    void setIdAttributeNS(String namespaceURI, String localName, boolean isId) throws DOMException;

    @IdlParams(nonIdl = true)
    void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException;

    @IdlParams(validCounts = 0)
    String[] getAttributeNames();

    @IdlParams(validCounts = 1)
    boolean matches(String selectors);

    @IdlParams(validCounts = 2)
    Element insertAdjacentElement(String where, Element element);

    @IdlParams(validCounts = 2)
    void insertAdjacentText(String where, String data);

    @IdlParams(validCounts = 2)
    void insertAdjacentHTML(String position, String text);

    /**
     * Each can* method returns a short and mirrors the arguments of the call it is named after;
     * canSetAttributeNS, for instance, takes the same three strings as setAttributeNS.
     */
    @IdlParams(nonIdl = true)
    short canSetTextContent(String data);

    @IdlParams(nonIdl = true)
    short canSetAttribute(String qualifiedname, String value);

    @IdlParams(nonIdl = true)
    short canSetAttributeNode(Attr other);

    @IdlParams(nonIdl = true)
    short canSetAttributeNS(String namespace, String qualifiedNameStr, String value);

    @IdlParams(nonIdl = true)
    short canRemoveAttribute(String qualifiedName);

    @IdlParams(nonIdl = true)
    short canRemoveAttributeNS(String namespace, String localName);

    @IdlParams(nonIdl = true)
    short canRemoveAttributeNode(Node node);

    @IdlParams(nonIdl = true)
    short isElementDefined(String name);

    @IdlParams(nonIdl = true)
    short isElementDefinedNS(String namespace, String name);

    @IdlParams(nonIdl = true)
    boolean matchesSelector(String slectors);

    /**
     * before, after and replaceWith each have a Node overload and a String overload, and Java
     * picks by static type; a bare null literal matches both and does not compile, so a caller
     * writes before((Node) null).
     */
    @IdlParams(nonIdl = true)
    Node before(Node node);

    @IdlParams(nonIdl = true)
    Node before(String node);

    @IdlParams(nonIdl = true)
    Node after(Node node);

    @IdlParams(nonIdl = true)
    Node after(String node);

    @IdlParams(nonIdl = true)
    void remove();

    @IdlParams(nonIdl = true)
    void replaceWith(Node node);

    @IdlParams(nonIdl = true)
    void replaceWith(String node);

    /**
     * Object varargs let one call mix argument kinds, and a call with no arguments passes an empty
     * array.
     */
    @IdlParams(nonIdl = true)
    void prepend(Object... node);

    @IdlParams(nonIdl = true)
    void append(Object... node);

    /**
     * querySelector and querySelectorAll repeat the ProtoDocument declarations, with the same
     * validCounts 1.
     */
    @IdlParams(validCounts = 1)
    Element querySelector(String selectors);

    @IdlParams(validCounts = 1)
    NodeList querySelectorAll(String selectors);
}
