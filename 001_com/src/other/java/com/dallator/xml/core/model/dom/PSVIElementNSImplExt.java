/*
 * Schema-aware DOM element that answers editing-validation queries from its PSVI type definition
 * and guards each change with a trial run. Text and attribute edits are first tried on a
 * validation clone of the owner document: the matching element in the clone is found and changed,
 * then the whole clone is validated. When the owner document has continuous validity checking on
 * and that trial returns 6, the real change is refused with a VALIDATION_ERR DOMException. Child
 * insertion, removal and replacement, plus style, class list, default and enumerated values, are
 * handed to the owner document, which must be a PSVIDocumentImplExt for the casts to succeed.
 */
package com.dallator.xml.core.model.dom;

import com.dallator.apache.xerces.dom.CoreDocumentImpl;
import com.dallator.apache.xerces.dom.PSVIElementNSImpl;
import com.dallator.apache.xerces.xs.XSAttributeDeclaration;
import com.dallator.apache.xerces.xs.XSAttributeUse;
import com.dallator.apache.xerces.xs.XSComplexTypeDefinition;
import com.dallator.apache.xerces.xs.XSObjectList;
import com.dallator.apache.xerces.xs.XSParticle;
import com.dallator.apache.xerces.xs.XSTerm;
import com.dallator.apache.xerces.xs.XSTypeDefinition;
import com.dallator.apache.xerces.xs.XSWildcard;

import java.lang.ref.WeakReference;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMStringList;
import org.w3c.dom.Element;
import org.w3c.dom.NameList;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.ElementCSSInlineStyle;
import org.w3c.dom.validation.DocumentEditVAL;
import org.w3c.dom.validation.ElementEditVAL;

/**
 * PSVI element node implementation with editing validation support.
 */
public class PSVIElementNSImplExt extends PSVIElementNSImpl implements ElementCSSInlineStyle,
		ElementEditVAL, ElementDOMClass {

	WeakReference styleRef = null;
	WeakReference classListRef = null;

	public PSVIElementNSImplExt(CoreDocumentImpl ownerDocument,
			String namespaceURI, String qualifiedName, String localName) {
		super(ownerDocument, namespaceURI, qualifiedName, localName);
	}

	public PSVIElementNSImplExt(CoreDocumentImpl ownerDocument,
			String xmlName, String xmlns) {
		super(ownerDocument, xmlName, xmlns);
	}

	/**
	 * The style object is looked up for this element through the owner document's inline-style
	 * extension, so each call goes through the document. An owner of another class makes the cast
	 * throw ClassCastException.
	 */
	public CSSStyleDeclaration getStyle() {
		return (CSSStyleDeclaration) ((PSVIDocumentImplExt) getOwnerDocument())
				.getInlineStyleExtension().getExtension(this);
	}

	/**
	 * Same lookup as getStyle, but through the document's class-list extension.
	 */
	public ClassList getClassList() {
		return (ClassList) ((PSVIDocumentImplExt) getOwnerDocument())
				.getClassListExtension().getExtension(this);
	}

	protected Object clone() throws CloneNotSupportedException {
		// The superclass clone is taken first; both weak references are then reset so the copy
		// does not carry the source element's style and class-list references.
		Object result = super.clone();

		((PSVIElementNSImplExt) result).styleRef = null;
		((PSVIElementNSImplExt) result).classListRef = null;

		return result;
	}

	public NameList getAllowedChildren() {
		return null;
	}

	private static NameList collectTermNames(XSTerm term) {
		term.getType();
		return null;
	}

	private static NameList collectTypeNames(XSTypeDefinition type) {
		short typeCategory = type.getTypeCategory();

		switch (typeCategory) {
		case XSTypeDefinition.COMPLEX_TYPE:
			XSComplexTypeDefinition complexTypeDecl = (XSComplexTypeDefinition) type;

			switch (complexTypeDecl.getContentType()) {
			case XSComplexTypeDefinition.CONTENTTYPE_ELEMENT:
			case XSComplexTypeDefinition.CONTENTTYPE_MIXED:
				NameListImpl result = new NameListImpl();

				// The particle is fetched once, whatever its minOccurs.
				XSParticle particle = complexTypeDecl.getParticle();
				result.addNames(collectTermNames(particle.getTerm()));
				break;

			case XSComplexTypeDefinition.CONTENTTYPE_SIMPLE:
				break;
			}
			break;

		case XSTypeDefinition.SIMPLE_TYPE:
			break;
		}

		return null;
	}

	public NameList getAllowedFirstChildren() {
		return collectTypeNames(getTypeDefinition());
	}

	public NameList getAllowedParents() {
		return null;
	}

	public NameList getAllowedNextSiblings() {
		return null;
	}

	public NameList getAllowedPreviousSiblings() {
		return null;
	}

	/**
	 * Attribute uses are returned for complex types of any content type; simple types give null.
	 */
	private XSObjectList getAttributeUses() {
		// The element must carry a type definition, since its category is read without a null
		// test.
		XSTypeDefinition nodeType = getTypeDefinition();

		if (nodeType.getTypeCategory() == XSTypeDefinition.SIMPLE_TYPE)
			return null;

		XSComplexTypeDefinition nodeTypeDecl = (XSComplexTypeDefinition) getTypeDefinition();

		switch (nodeTypeDecl.getContentType()) {
		case XSComplexTypeDefinition.CONTENTTYPE_EMPTY:
		case XSComplexTypeDefinition.CONTENTTYPE_SIMPLE:

		case XSComplexTypeDefinition.CONTENTTYPE_ELEMENT:
		case XSComplexTypeDefinition.CONTENTTYPE_MIXED:
			return nodeTypeDecl.getAttributeUses();
		}

		return null;
	}

	/**
	 * Collects the attribute declaration of each attribute use, then adds the attribute wildcard
	 * if there is one. A complex type with no uses and no wildcard gives an empty list, not null;
	 * null comes only from a simple type.
	 */
	public NameList getAllowedAttributes() {
		XSObjectList attributeUses = getAttributeUses();

		if (attributeUses == null)
			return null;

		// The cast holds because getAttributeUses returns null for a simple type, and that case
		// left above.
		XSComplexTypeDefinition nodeTypeDecl = (XSComplexTypeDefinition) getTypeDefinition();
		NameListImpl result = new NameListImpl();

		for (int i = 0; i < attributeUses.getLength(); i++)
			result
					.addXSObject(((XSAttributeUse) attributeUses.item(i))
							.getAttrDeclaration());

		XSWildcard wildcard = nodeTypeDecl.getAttributeWildcard();
		if (wildcard != null)
			result.addXSObject(wildcard);

		return result;
	}

	/**
	 * Keeps only uses whose required flag is set, adding each as namespace plus local name.
	 * Example: uses a (required) and b (optional) give the list {a}; when no use is required, the
	 * empty list is turned into null.
	 */
	public NameList getRequiredAttributes() {
		XSObjectList attributeUses = getAttributeUses();

		if (attributeUses == null)
			return null;

		NameListImpl result = new NameListImpl();

		for (int i = 0; i < attributeUses.getLength(); i++) {
			XSAttributeUse use = (XSAttributeUse) attributeUses.item(i);
			if (use.getRequired()) {
				XSAttributeDeclaration declaration = use.getAttrDeclaration();
				result.addName(declaration.getNamespace(), declaration.getName());
			}
		}

		return result.getLength() > 0 ? result : null;
	}

	/**
	 * The content type is read from the element's own type. Simple types
	 * and simple content both map to 5, empty to 1, element-only to 4, mixed to 3, and anything
	 * else to -1.
	 */
	public short getContentType() {
		XSTypeDefinition type = getTypeDefinition();

		if(type.getTypeCategory() == XSTypeDefinition.SIMPLE_TYPE) 
			return 5;
		
		XSTypeDefinition baseType = type.getBaseType(); 
		
		// The type is complex here, since simple types returned above.
		XSComplexTypeDefinition nodeTypeDecl = (XSComplexTypeDefinition) type;

		switch (nodeTypeDecl.getContentType()) {
		case XSComplexTypeDefinition.CONTENTTYPE_EMPTY:
			return 1;

		case XSComplexTypeDefinition.CONTENTTYPE_SIMPLE:
			return 5;

		case XSComplexTypeDefinition.CONTENTTYPE_ELEMENT:
			return 4;

		case XSComplexTypeDefinition.CONTENTTYPE_MIXED:
			return 3;
		}
		return -1;
	}

	public short canSetTextContent(String text) {
		// the change is tried on a copy of the document, which is then validated
		PSVIDocumentImplExt ownerDocument = (PSVIDocumentImplExt) getOwnerDocument();
		PSVIDocumentImplExt clonedDocument = ownerDocument
				.createValidationClone();

		// getClonedNode maps this element to its counterpart in the clone, so the edit lands on
		// the copy and not on this node.
		Node clonedElement = ownerDocument.getClonedNode(clonedDocument,
				this);

		((PSVIElementNSImplExt) clonedElement).setTextContent(text);

		// The clone's validation result is returned unchanged; setTextContent treats 6 as a
		// refusal.
		return clonedDocument.validateDocument();
	}

	public void setTextContent(String text) {
		// With continuous validity checking off, no trial is made and the text is set directly.
		// With it on, a trial result of 6 throws before super.setTextContent runs, so this element
		// keeps its old content; any other result lets the change through.
		if (((DocumentEditVAL) getOwnerDocument()).getContinuousValidityChecking()) {
			if (canSetTextContent(text) == 6)
				throw new DOMException(
						DOMException.VALIDATION_ERR,
						"validity: can not set text content \"" + text + "\""
								+ " on node " + this);
		}

		super.setTextContent(text);
	}

	/**
	 * Same trial as canSetTextContent, but it sets the attribute by qualified name on the cloned
	 * element.
	 */
	public short canSetAttribute(String name, String value) {
		PSVIDocumentImplExt ownerDocument = (PSVIDocumentImplExt) getOwnerDocument();
		PSVIDocumentImplExt clonedDocument = ownerDocument
				.createValidationClone();

		Element clonedElement = (Element) ownerDocument.getClonedNode(
				clonedDocument, this);

		clonedElement.setAttribute(name, value);

		return clonedDocument.validateDocument();
	}

	public void setAttribute(String name, String value) {
		// Same gate as setTextContent: only a trial result of 6 blocks the attribute change.
		if (((DocumentEditVAL) getOwnerDocument()).getContinuousValidityChecking()) {
			if (canSetAttribute(name, value) == 6)
				throw new DOMException(
						DOMException.VALIDATION_ERR,
						"validity: can not set attribute value \"" + value
								+ "\"" + " on attribute \"" + name + "\""
								+ " on node " + this);
		}

		super.setAttribute(name, value);
	}

	/**
	 * A copy of the given Attr, imported into the cloned document, is attached to the cloned
	 * element.
	 */
	public short canSetAttributeNode(Attr newAttr) {
		PSVIDocumentImplExt ownerDocument = (PSVIDocumentImplExt) getOwnerDocument();
		PSVIDocumentImplExt clonedDocument = ownerDocument
				.createValidationClone();

		Element clonedElement = (Element) ownerDocument.getClonedNode(
				clonedDocument, this);

		// The given Attr belongs to the real document, and DOM does not accept an attribute owned
		// by another document, so it must be imported before it is attached.
		clonedElement.setAttributeNode((Attr) clonedDocument.importNode(newAttr, true));

		return clonedDocument.validateDocument();
	}

	public Attr setAttributeNode(Attr attr) {
		// The trial attaches an imported copy; only after it passes is attr itself handed to the
		// superclass.
		if (((DocumentEditVAL) getOwnerDocument()).getContinuousValidityChecking()) {
			if (canSetAttributeNode(attr) == 6)
				throw new DOMException(
						DOMException.VALIDATION_ERR,
						"validity: can not add attribute \"" + attr + "\""
								+ " on node " + this);
		}

		return super.setAttributeNode(attr);
	}

	public short canSetAttributeNS(String namespaceURI, String qualifiedName,
			String value) {
		// Namespace-aware form of the same trial: the clone gets the attribute by namespace URI
		// and qualified name.
		PSVIDocumentImplExt ownerDocument = (PSVIDocumentImplExt) getOwnerDocument();
		PSVIDocumentImplExt clonedDocument = ownerDocument
				.createValidationClone();

		Element clonedElement = (Element) ownerDocument.getClonedNode(
				clonedDocument, this);

		clonedElement.setAttributeNS(namespaceURI, qualifiedName, value);

		return clonedDocument.validateDocument();
	}

	public void setAttributeNS(String namespaceURI, String qualifiedName,
			String value) {
		if (((DocumentEditVAL) getOwnerDocument()).getContinuousValidityChecking()) {
			if (canSetAttributeNS(namespaceURI, qualifiedName, value) == 6)
				throw new DOMException(
						DOMException.VALIDATION_ERR,
						"validity: can not set attribute value \"" + value
								+ "\"" + " on attribute \"" + namespaceURI
								+ ":" + qualifiedName + "\"" + " on node "
								+ this);
		}

		super.setAttributeNS(namespaceURI, qualifiedName, value);
	}

	public short canRemoveAttribute(String name) {
		// Trial removal by qualified name on the cloned element, validated like the other trials.
		PSVIDocumentImplExt ownerDocument = (PSVIDocumentImplExt) getOwnerDocument();
		PSVIDocumentImplExt clonedDocument = ownerDocument
				.createValidationClone();

		Element clonedElement = (Element) ownerDocument.getClonedNode(
				clonedDocument, this);

		clonedElement.removeAttribute(name);

		return clonedDocument.validateDocument();
	}

	public void removeAttribute(String name) {
		if (((DocumentEditVAL) getOwnerDocument()).getContinuousValidityChecking()) {
			if (canRemoveAttribute(name) == 6)
				throw new DOMException(
						DOMException.VALIDATION_ERR,
						"validity: can not remove attribute \"" + name + "\""
								+ " on node " + this);
		}

		super.removeAttribute(name);
	}

	public short canRemoveAttributeNS(String namespaceURI, String qualifiedName) {
		PSVIDocumentImplExt ownerDocument = (PSVIDocumentImplExt) getOwnerDocument();
		PSVIDocumentImplExt clonedDocument = ownerDocument
				.createValidationClone();

		Element clonedElement = (Element) ownerDocument.getClonedNode(
				clonedDocument, this);

		clonedElement.removeAttributeNS(namespaceURI, qualifiedName);

		return clonedDocument.validateDocument();
	}

	public void removeAttributeNS(String namespaceURI, String qualifiedName) {
		if (((DocumentEditVAL) getOwnerDocument()).getContinuousValidityChecking()) {
			if (canRemoveAttributeNS(namespaceURI, qualifiedName) == 6)
				throw new DOMException(
						DOMException.VALIDATION_ERR,
						"validity: can not remove attribute \"" + namespaceURI
								+ ":" + qualifiedName + "\"" + " on node "
								+ this);
		}

		super.removeAttributeNS(namespaceURI, qualifiedName);
	}

	public short canRemoveAttributeNode(Node oldAttr) {
		PSVIDocumentImplExt ownerDocument = (PSVIDocumentImplExt) getOwnerDocument();
		PSVIDocumentImplExt clonedDocument = ownerDocument
				.createValidationClone();

		Element clonedElement = (Element) ownerDocument.getClonedNode(
				clonedDocument, this);

		Attr attr = (Attr) oldAttr;
		// The passed Attr belongs to this document, so its counterpart on the clone is found by
		// name. A namespace-aware attribute (non-null local name) is looked up by namespace URI
		// and local name; any other attribute is looked up by its qualified name.
		Attr clonedAttr = attr.getLocalName() != null ? clonedElement.getAttributeNodeNS(
				attr.getNamespaceURI(), attr.getLocalName()) : clonedElement
				.getAttributeNode(attr.getName());
		clonedElement.removeAttributeNode(clonedAttr);

		return clonedDocument.validateDocument();
	}

	public Attr removeAttributeNode(Attr attr) {
		if (((DocumentEditVAL) getOwnerDocument()).getContinuousValidityChecking()) {
			if (canRemoveAttributeNode(attr) == 6)
				throw new DOMException(
						DOMException.VALIDATION_ERR,
						"validity: can not remove attribute \"" + attr + "\""
								+ " on node " + this);
		}

		return super.removeAttributeNode(attr);
	}

	public short isElementDefined(String name) {
		return 0;
	}

	public short isElementDefinedNS(String namespaceURI, String localName) {
		return 0;
	}

	/**
	 * Default and enumerated values come from the owner document's schema lookups for this
	 * element.
	 */
	public String getDefaultValue() {
		return ((PSVIDocumentImplExt) getOwnerDocument())
				.getDefaultValueOf(this);
	}

	public DOMStringList getEnumeratedValues() {
		return ((PSVIDocumentImplExt) getOwnerDocument())
				.getEnumeratedValuesOf(this);
	}

	/**
	 * Child edits are judged by the owner document, not by a clone-and-validate trial in this
	 * class.
	 */
	public short canInsertBefore(Node newChild, Node refChild) {
		return ((PSVIDocumentImplExt) getOwnerDocument()).validateInsertBefore(
				this, newChild, refChild);
	}

	/**
	 * checkInsertBefore runs before the insertion, so if it throws, the child list stays as it
	 * was.
	 */
	public Node insertBefore(Node newChild, Node refChild) {
		((PSVIDocumentImplExt) getOwnerDocument()).checkInsertBefore(this,
				newChild, refChild);

		return super.insertBefore(newChild, refChild);
	}

	public short canRemoveChild(Node oldChild) {
		return ((PSVIDocumentImplExt) getOwnerDocument()).validateRemoveChild(
				this, oldChild);
	}

	/**
	 * As with insertBefore, the document's check comes first, and an exception from it stops the
	 * removal.
	 */
	public Node removeChild(Node oldChild) {
		((PSVIDocumentImplExt) getOwnerDocument()).checkRemoveChild(this,
				oldChild);

		return super.removeChild(oldChild);
	}

	public short canReplaceChild(Node newChild, Node oldChild) {
		return ((PSVIDocumentImplExt) getOwnerDocument()).validateReplaceChild(
				this, newChild, oldChild);
	}

	/**
	 * The document check runs before the replacement for the same reason.
	 */
	public Node replaceChild(Node newChild, Node oldChild) {
		((PSVIDocumentImplExt) getOwnerDocument()).checkReplaceChild(this,
				newChild, oldChild);

		return super.replaceChild(newChild, oldChild);
	}

	public short canAppendChild(Node newChild) {
		return ((PSVIDocumentImplExt) getOwnerDocument()).validateAppendChild(
				this, newChild);
	}

	/**
	 * The document check runs before the append for the same reason.
	 */
	public Node appendChild(Node newChild) {
		((PSVIDocumentImplExt) getOwnerDocument()).checkAppendChild(this,
				newChild);

		return super.appendChild(newChild);
	}

	/**
	 * Validity of this node is computed by the owner document for the node type the caller passes.
	 */
	public short nodeValidity(short underlyingNodeType) {
		return ((PSVIDocumentImplExt) getOwnerDocument()).validateNode(this,
				underlyingNodeType);
	}
}
