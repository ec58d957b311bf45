/*
 * Schema-aware attribute node that passes every validation query and child change to its owner
 * document, cast to PSVIDocumentImplExt. If the owner is of another type, each of these methods
 * throws ClassCastException. The can* methods only return the document's verdict and leave the
 * tree as it is. Each mutating method first calls the matching check* method on the document and
 * then runs the superclass change. If that check throws, the change does not take place.
 */
package com.dallator.xml.core.model.dom;

import com.dallator.apache.xerces.dom.CoreDocumentImpl;
import com.dallator.apache.xerces.dom.PSVIAttrNSImpl;

import org.w3c.dom.DOMStringList;
import org.w3c.dom.Node;
import org.w3c.dom.validation.NodeEditVAL;

public class PSVIAttrNSImplExt extends PSVIAttrNSImpl implements NodeEditVAL {
	public PSVIAttrNSImplExt(CoreDocumentImpl doc, String namespaceUri, String qualifiedName, String localName) {
		super(doc, namespaceUri, qualifiedName, localName);
	}
	public PSVIAttrNSImplExt(CoreDocumentImpl doc, String namespaceUri, String qualifiedName) {
		super(doc, namespaceUri, qualifiedName);
	}

	/**
	 * The document works out both the default value and the enumerated values for this attribute.
	 */
	public String getDefaultValue() {
		return ( (PSVIDocumentImplExt) getOwnerDocument()).getDefaultValueFor(this);
	}

	public DOMStringList getEnumeratedValues() {
		return ( (PSVIDocumentImplExt) getOwnerDocument()).getEnumeratedValuesFor(this);
	}

	public short canInsertBefore(Node newChild, Node refChild) {
		return ( (PSVIDocumentImplExt) getOwnerDocument()).validateInsertion(this, newChild, refChild);
	}
	/**
	 * The check comes before super.insertBefore, so it sees the tree before the insert.
	 */
	public Node insertBefore(Node newChild, Node refChild) {
		( (PSVIDocumentImplExt) getOwnerDocument()).checkInsertion(this, newChild, refChild);
		return super.insertBefore(newChild, refChild);
	}

	public short canRemoveChild(Node nd) {
		return ( (PSVIDocumentImplExt) getOwnerDocument()).validateRemoval(this, nd);
	}
	public Node removeChild(Node oldChild) {
		( (PSVIDocumentImplExt) getOwnerDocument()).checkRemoval(this, oldChild);
		return super.removeChild(oldChild);
	}

	public short canReplaceChild(Node newChild, Node nd) {
		return ( (PSVIDocumentImplExt) getOwnerDocument()).validateReplacement(this, newChild, nd);
	}
	public Node replaceChild(Node newChild, Node oldChild) {
		( (PSVIDocumentImplExt) getOwnerDocument()).checkReplacement(this, newChild, oldChild);
		return super.replaceChild(newChild, oldChild);
	}

	public short canAppendChild(Node nd) {
		return ( (PSVIDocumentImplExt) getOwnerDocument()).validateAppend(this, nd);
	}
	public Node appendChild(Node newChild) {
		( (PSVIDocumentImplExt) getOwnerDocument()).checkAppend(this, newChild);
		return super.appendChild(newChild);
	}

	/**
	 * The mode is passed to the document unchanged, and its result is returned as is.
	 */
	public short nodeValidity(short checkValidMode) {
		return ((PSVIDocumentImplExt) getOwnerDocument()).validateNodeValidity(this, checkValidMode);
	}
}
