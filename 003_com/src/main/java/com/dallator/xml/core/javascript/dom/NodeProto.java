package com.dallator.xml.core.javascript.dom;

import com.dallator.xml.core.bom.script.annotations.IdlParams;
import com.dallator.xml.core.bom.script.annotations.ProtoInterface;
import com.dallator.xml.core.bom.script.proto.ProtoEventTarget;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

/**
 * The Interface NodeProto.
 */
@ProtoInterface("Node")
public interface NodeProto extends ProtoEventTarget {

    /**
     * The Constant ELEMENT_NODE.
     */
    public short ELEMENT_NODE = org.w3c.dom.Node.ELEMENT_NODE;

    /**
     * The Constant ATTRIBUTE_NODE.
     */
    public short ATTRIBUTE_NODE = org.w3c.dom.Node.ATTRIBUTE_NODE;

    /**
     * The Constant TEXT_NODE.
     */
    public short TEXT_NODE = org.w3c.dom.Node.TEXT_NODE;

    /**
     * The Constant CDATA_SECTION_NODE.
     */
    public short CDATA_SECTION_NODE = org.w3c.dom.Node.CDATA_SECTION_NODE;

    /**
     * The Constant ENTITY_REFERENCE_NODE.
     */
    public short ENTITY_REFERENCE_NODE = org.w3c.dom.Node.ENTITY_REFERENCE_NODE;

    /**
     * The Constant ENTITY_NODE.
     */
    public short ENTITY_NODE = org.w3c.dom.Node.ENTITY_NODE;

    /**
     * The Constant PROCESSING_INSTRUCTION_NODE.
     */
    public short PROCESSING_INSTRUCTION_NODE = org.w3c.dom.Node.PROCESSING_INSTRUCTION_NODE;

    /**
     * The Constant COMMENT_NODE.
     */
    public short COMMENT_NODE = org.w3c.dom.Node.COMMENT_NODE;

    /**
     * The Constant DOCUMENT_NODE.
     */
    public short DOCUMENT_NODE = org.w3c.dom.Node.DOCUMENT_NODE;

    /**
     * The Constant DOCUMENT_TYPE_NODE.
     */
    public short DOCUMENT_TYPE_NODE = org.w3c.dom.Node.DOCUMENT_TYPE_NODE;

    /**
     * The Constant DOCUMENT_FRAGMENT_NODE.
     */
    public short DOCUMENT_FRAGMENT_NODE = org.w3c.dom.Node.DOCUMENT_FRAGMENT_NODE;

    /**
     * The Constant NOTATION_NODE.
     */
    public short NOTATION_NODE = org.w3c.dom.Node.NOTATION_NODE;

    /**
     * Insert before.
     *
     * @param newChild the new child
     * @param refChild the ref child
     * @return the node
     * @throws DOMException the DOM exception
     */
    @IdlParams(validCounts = 2)
    public Node insertBefore(Node newChild, Node refChild) throws DOMException;

    /**
     * Replace child.
     *
     * @param newChild the new child
     * @param oldChild the old child
     * @return the node
     * @throws DOMException the DOM exception
     */
    @IdlParams(validCounts = 2)
    public Node replaceChild(Node newChild, Node oldChild) throws DOMException;

    /**
     * Removes the child.
     *
     * @param oldChild the old child
     * @return the node
     * @throws DOMException the DOM exception
     */
    @IdlParams(validCounts = 1)
    public Node removeChild(Node oldChild) throws DOMException;

    /**
     * Append child.
     *
     * @param newChild the new child
     * @return the node
     * @throws DOMException the DOM exception
     */
    @IdlParams(validCounts = 1)
    public Node appendChild(Node newChild) throws DOMException;

    /**
     * Checks for child nodes.
     *
     * @return true, if successful
     */
    @IdlParams(validCounts = 0)
    public boolean hasChildNodes();

    /**
     * Clone node.
     *
     * @param deep the deep
     * @return the node
     */
    @IdlParams(validCounts = {0, 1}, nonOptionalCount = 0)
    public Node cloneNode(boolean deep);

    /**
     * Normalize.
     */
    @IdlParams(validCounts = 0)
    public void normalize();

    /**
     * Checks if is supported.
     *
     * @param feature the feature
     * @param version the version
     * @return true, if is supported
     */
    @IdlParams(nonIdl = true)
    public boolean isSupported(String feature, String version);

    /**
     * Checks for attributes.
     *
     * @return true, if successful
     */
    @IdlParams(nonIdl = true)
    public boolean hasAttributes();

    /**
     * Compare document position.
     *
     * @param other the other
     * @return the short
     * @throws DOMException the DOM exception
     */
    @IdlParams(validCounts = 1)
    public short compareDocumentPosition(Node other) throws DOMException;

    /**
     * Checks if is same node.
     *
     * @param other the other
     * @return true, if is same node
     */
    @IdlParams(validCounts = 1)
    public boolean isSameNode(Node other);

    /**
     * Lookup prefix.
     *
     * @param namespaceURI the namespace uri
     * @return the string
     */
    @IdlParams(validCounts = 1)
    public String lookupPrefix(String namespaceURI);

    /**
     * Checks if is default namespace.
     *
     * @param namespaceURI the namespace uri
     * @return true, if is default namespace
     */
    @IdlParams(validCounts = 1)
    public boolean isDefaultNamespace(String namespaceURI);

    /**
     * Lookup namespace uri.
     *
     * @param prefix the prefix
     * @return the string
     */
    @IdlParams(validCounts = 1)
    public String lookupNamespaceURI(String prefix);

    /**
     * Checks if is equal node.
     *
     * @param arg the arg
     * @return true, if is equal node
     */
    @IdlParams(validCounts = 1)
    public boolean isEqualNode(Node arg);

    /**
     * Gets the feature.
     *
     * @param feature the feature
     * @param version the version
     * @return the feature
     */
    @IdlParams(nonIdl = true)
    public Object getFeature(String feature, String version);

    /**
     * Sets the user data.
     *
     * @param key the key
     * @param data the data
     * @param handler the handler
     * @return the object
     */
    @IdlParams(nonIdl = true)
    public Object setUserData(String key, Object data, UserDataHandler handler);

    /**
     * Gets the user data.
     *
     * @param key the key
     * @return the user data
     */
    @IdlParams(nonIdl = true)
    public Object getUserData(String key);

	/**
	 * Gets the root node.
	 *
	 * @param options the options
	 * @return the root node
	 */
	@IdlParams(validCounts={0, 1}, nonOptionalCount = 0)
	public Node getRootNode(Object options);

	/**
	 * Contains.
	 *
	 * @param other the other
	 * @return true, if successful
	 */
	@IdlParams(validCounts = 1)
	public boolean contains(Node other);

}
