/*
 * Schema-aware attribute node that defers its validation-related behaviour to the owning document,
 * which must be a PSVIDocumentImplExt for the casts to succeed. Default values, enumerated values
 * and node validity come from the document. Each canX method returns the document's verdict as a
 * short code without changing the node. Each mutating child operation first passes the same
 * arguments to the document's matching check method and only then performs the change in the
 * superclass.
 */
package com.dallator.xml.core.model.dom;

import com.dallator.apache.xerces.dom.CoreDocumentImpl;
import com.dallator.apache.xerces.dom.PSVIAttrNSImpl;

import org.w3c.dom.DOMStringList;
import org.w3c.dom.Node;
import org.w3c.dom.b.d;

/**
 * An attribute node that delegates its validation queries and checks to
 * its owning document.
 */
public class PSVIAttrNSImplExt extends PSVIAttrNSImpl implements d {

    public PSVIAttrNSImplExt(CoreDocumentImpl ownerDoc, String namespaceURI, String qualifiedName, String localName) {
        super(ownerDoc, namespaceURI, qualifiedName, localName);
    }

    public PSVIAttrNSImplExt(CoreDocumentImpl ownerDoc, String namespaceURI, String qualifiedName) {
        super(ownerDoc, namespaceURI, qualifiedName);
    }

    /**
     * Returns the default value of this attribute as provided by the
     * owning document.
     */
    public String getDefaultValue() {
        return ((PSVIDocumentImplExt) getOwnerDocument()).getDefaultValueOf(this);
    }

    /**
     * Returns the enumerated values of this attribute as provided by the
     * owning document.
     */
    public DOMStringList getEnumeratedValues() {
        return ((PSVIDocumentImplExt) getOwnerDocument()).getEnumeratedValuesOf(this);
    }

    /**
     * Query only: the children are left as they are, unlike insertBefore below.
     */
    public short canInsertBefore(Node newChild, Node refChild) {
        return ((PSVIDocumentImplExt) getOwnerDocument()).validateInsertBefore(this, newChild, refChild);
    }

    /**
     * The check runs before the insert, so if it throws, the children stay unchanged; removeChild,
     * replaceChild and appendChild keep the same order.
     */
    public Node insertBefore(Node newChild, Node refChild) {
        ((PSVIDocumentImplExt) getOwnerDocument()).checkInsertBefore(
                this, newChild,
                refChild);
        return super.insertBefore(newChild, refChild);
    }

    public short canRemoveChild(Node oldChild) {
        return ((PSVIDocumentImplExt) getOwnerDocument()).validateRemoveChild(this, oldChild);
    }

    public Node removeChild(Node oldChild) {
        ((PSVIDocumentImplExt) getOwnerDocument()).checkRemoveChild(this, oldChild);
        return super.removeChild(oldChild);
    }

    public short canReplaceChild(Node newChild, Node oldChild) {
        return ((PSVIDocumentImplExt) getOwnerDocument()).validateReplaceChild(this, newChild, oldChild);
    }

    public Node replaceChild(Node newChild, Node oldChild) {
        ((PSVIDocumentImplExt) getOwnerDocument()).checkReplaceChild(this, newChild, oldChild);
        return super.replaceChild(newChild, oldChild);
    }

    public short canAppendChild(Node newChild) {
        return ((PSVIDocumentImplExt) getOwnerDocument()).validateAppendChild(this, newChild);
    }

    public Node appendChild(Node newChild) {
        ((PSVIDocumentImplExt) getOwnerDocument()).checkAppendChild(this, newChild);
        return super.appendChild(newChild);
    }

    /**
     * The level code is passed through unchanged, and its meaning is set by the document's
     * validateNode.
     */
    public short nodeValidity(short levelCode) {
        return ((PSVIDocumentImplExt) getOwnerDocument()).validateNode(this, levelCode);
    }
}
