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
 * Schema aware element implementing ElementCSSInlineStyle, ElementEditVAL
 * and ElementDOMClass.
 */
public class PSVIElementNSImplExt extends PSVIElementNSImpl 
                                  implements ElementCSSInlineStyle
                                           , ElementEditVAL
                                           , ElementDOMClass {

  /**
   * Weak references to the element's style and class-list objects, so the cache never keeps them
   * alive on its own. A clone must not share them, see clone().
   */
  WeakReference styleCache;
  WeakReference classListCache;

  public PSVIElementNSImplExt(CoreDocumentImpl ownerDocument,
                              String namespaceURI,
                              String qualifiedName,
                              String localpart) {
    super(ownerDocument, namespaceURI, qualifiedName, localpart);
  }

  public PSVIElementNSImplExt(CoreDocumentImpl ownerDocument, String namespaceURI, String qualifiedName) {
    super(ownerDocument, namespaceURI, qualifiedName);
  }

  /**
   * The style object is supplied by the owner document's inline-style extension. This requires the
   * owner document to be a PSVIDocumentImplExt; any other owner fails with a ClassCastException.
   */
  public CSSStyleDeclaration getStyle() {
    return (CSSStyleDeclaration)((PSVIDocumentImplExt)getOwnerDocument()).getInlineStyleExtension().getExtension(this);
  }

  /**
   * Like getStyle(), this asks the owner document's class-list extension and assumes a
   * PSVIDocumentImplExt owner.
   */
  public ClassList getClassList() {
    return (ClassList)((PSVIDocumentImplExt)getOwnerDocument()).getClassListExtension().getExtension(this);
  }
   
  /**
   * The cached style and class-list references are cleared so the copy does not point at objects
   * that belong to the original element.
   */
  protected Object clone() throws CloneNotSupportedException {
    PSVIElementNSImplExt o = (PSVIElementNSImplExt)super.clone();
    o.styleCache = null;
    o.classListCache = null;
    return o;
  }

  //
  // ElementEditVAL implementation
  //

  /**
   * Always null.
   */
  public NameList getAllowedChildren() {
    return null;
  }
  
  /**
   * Returns null for every term, so callers that collect names from it gain nothing from this
   * step.
   */
  private NameList getTermNames(XSTerm term) {
    return null;
  }

  /**
   * Returns null for a missing type and for a simple type. For element or mixed content it reads
   * the particle once, and whatever it gathers is not returned: every path ends in null.
   */
  private NameList getContentNames(XSTypeDefinition typeDef) {
    if (typeDef == null || typeDef.getTypeCategory() == XSTypeDefinition.SIMPLE_TYPE)
      return null;
    
    XSComplexTypeDefinition ctd = (XSComplexTypeDefinition) typeDef;
    if (ctd.getContentType() == XSComplexTypeDefinition.CONTENTTYPE_ELEMENT
      || ctd.getContentType() == XSComplexTypeDefinition.CONTENTTYPE_MIXED)
    {
      NameListImpl nl = new NameListImpl();
      XSParticle p;
      {
        p = ctd.getParticle();
        XSTerm t = p.getTerm();
        nl.addNames(getTermNames(t));
      }
    }
    
    return null;
  }
  
  /**
   * Collects the names from the content model of this element's type
   * definition.
   */
  public NameList getAllowedFirstChildren() {
    // Passes through whatever getContentNames yields for this element's type definition.
    return getContentNames(getTypeDefinition());
  }

  /**
   * Always null.
   */
  public NameList getAllowedParents() {
    return null;
  }

  /**
   * Always null.
   */
  public NameList getAllowedNextSiblings() {
    return null;
  }

  /**
   * Always null.
   */
  public NameList getAllowedPreviousSiblings() {
    return null;
  }

  /**
   * The attribute uses of a complex type,
   * otherwise null.
   */
  private XSObjectList getAttributeUses() {
    // Complex types of every content type yield their attribute uses. Simple types and any other
    // content category give null.
    XSTypeDefinition st = getTypeDefinition();
    
    if (st == null || st.getTypeCategory() == XSTypeDefinition.SIMPLE_TYPE)
      return null;
    XSComplexTypeDefinition ctd = (XSComplexTypeDefinition) st;
    switch (ctd.getContentType()) {
      case XSComplexTypeDefinition.CONTENTTYPE_EMPTY:
        return ctd.getAttributeUses();
      case XSComplexTypeDefinition.CONTENTTYPE_SIMPLE:
        return ctd.getAttributeUses();
      case XSComplexTypeDefinition.CONTENTTYPE_ELEMENT:
      case XSComplexTypeDefinition.CONTENTTYPE_MIXED:
        return ctd.getAttributeUses();
      default:
        return null;
    }
  }
  
  /**
   * Obtain the declared attributes and the attribute wildcard of this 
   * element's type.
   * @return The list of allowed attributes or null, if there are no 
   *   attribute uses.
   */
  public NameList getAllowedAttributes() {
    XSObjectList al = getAttributeUses();
    
    if (al == null) return null;
    
    // getAttributeUses already rejected a null or simple type, so this cast holds whenever al is
    // non-null.
    XSComplexTypeDefinition ctd = (XSComplexTypeDefinition) getTypeDefinition();
    
    if (ctd == null) return null;
    
    NameListImpl result = new NameListImpl();
    
    for (int i=0; i < al.getLength(); i++) {
      XSAttributeUse au = (XSAttributeUse)al.item(i);
      XSAttributeDeclaration ad = au.getAttrDeclaration();
      // The declaration itself is stored, not just its name, so the list can carry the
      // declaration's namespace and name together.
      result.addXSObject(ad);
    }
    
    // The wildcard is added after the declared attributes, so it is always the last entry when
    // present.
    XSWildcard wc = ctd.getAttributeWildcard();
    if (wc != null) {
      result.addXSObject(wc);
    }
    
    return result;
  }

   
  /**
   * Obtain the namespaces and names of the required attributes of this 
   * element's type.
   * @return The list of required attribute names or null, if it is 
   *   empty. 
   */
  public NameList getRequiredAttributes() {
    XSObjectList al = getAttributeUses();
    
    if (al == null) return null;
    
    NameListImpl result = new NameListImpl();
    
    for (int i=0; i < al.getLength(); i++) {
      XSAttributeUse au = (XSAttributeUse)al.item(i);
      // Only uses marked as required are listed, keyed by the declaration's namespace and name.
      if (au.getRequired()) {
        XSAttributeDeclaration ad = au.getAttrDeclaration();
        result.addName(ad.getNamespace(), ad.getName());
      }
    }
    // An empty result is reported as null rather than as an empty list.
    return (result.getLength() > 0)? result : null;
  }

  /**
   * Obtain the content type of this element, derived from the content type 
   * of its type definition.
   * @return A constant defining the content type of the element, or -1 if 
   *   the element has no type definition.
   */
  public short getContentType() {
      XSTypeDefinition typeDefinition = getTypeDefinition();
      
      if (typeDefinition != null) {
          if (typeDefinition.getTypeCategory() == XSTypeDefinition.SIMPLE_TYPE) {
              // A simple type maps to the same value, 5, as complex simple content.
              return 5;
          } else {
              // The content type is read from this complex type. If its content type matches
              // none of the cases, the method falls through to -1.
              XSComplexTypeDefinition complexTypeDefinition = (XSComplexTypeDefinition)typeDefinition;
              switch (complexTypeDefinition.getContentType()) {
                  case XSComplexTypeDefinition.CONTENTTYPE_EMPTY:
                      return 1;
                  case XSComplexTypeDefinition.CONTENTTYPE_SIMPLE:
                      return 5;
                  case XSComplexTypeDefinition.CONTENTTYPE_ELEMENT:
                      return 4;
                  case XSComplexTypeDefinition.CONTENTTYPE_MIXED:
                      return 3;
              }
          }
      }
      return -1;
  }

  /**
   * Sets the text content on the matching node of a copy of the document 
   * and validates that copy.
   * @param textContents   The new <code>textContent</code> to set for this node. 
   * @return The validation result of the copy.
   */
  public short canSetTextContent(String textContents) {
      PSVIDocumentImplExt document = (PSVIDocumentImplExt) getOwnerDocument();
      // The change is tried on a clone of the whole document, so the live document stays untouched
      // whatever the validation result.
      PSVIDocumentImplExt documentCopy = document.cloneDocument();
      // Locates the element in the copy that corresponds to this element.
      PSVIElementNSImplExt nodeInCopy = (PSVIElementNSImplExt) document.mapNodeToDocument(documentCopy,this);
      // This runs setTextContent on the copy. If the copy also has continuous checking enabled,
      // the call first runs its own canSetTextContent check inside the copy.
      nodeInCopy.setTextContent(textContents);
      return documentCopy.validateDocument();
  }

  /**
   * Sets the text content. With continuous validity checking on, the change 
   * is rejected if it would make the document invalid.
   * @param textContents   The new <code>textContent</code> to set for this node. 
   * @exception DOMException VALIDATION_ERR: Raised if the change would make 
   *   the document invalid.
   */
  public void setTextContent(String textContents) {
    boolean canChange = ((DocumentEditVAL)getOwnerDocument()).getContinuousValidityChecking();
    // A validation result of 6 is treated as rejection. Every other result lets the change
    // through. When checking is off, no copy is made and nothing is validated.
    if (canChange && canSetTextContent(textContents) == 6)
    throw new DOMException
        (DOMException.VALIDATION_ERR,
         "validity: can not set text content \"" + textContents + "\""
         + " on node " + this);
    // Reached only after the check passed or was skipped.
    super.setTextContent(textContents);
  }

  /**
   * Sets the attribute on the matching element of a copy of the document 
   * and validates that copy.
   * @param name The name of the attribute.
   * @param value  The value of the attribute
   * @return The validation result of the copy.
   */
  public short canSetAttribute(String name, String value) {
      PSVIDocumentImplExt document = (PSVIDocumentImplExt) getOwnerDocument();
      PSVIDocumentImplExt documentCopy = document.cloneDocument();
      Element nodeInCopy = (Element) document.mapNodeToDocument(documentCopy,this);
      nodeInCopy.setAttribute(name, value);
      return documentCopy.validateDocument();
  }

  /**
   * Sets an attribute. With continuous validity checking on, the change is 
   * rejected if it would make the document invalid.
   * @param name the attribute name
   * @param value  The attribute value.
   * @exception DOMException VALIDATION_ERR: Raised if the change would make 
   *   the document invalid.
   */
  public void setAttribute(String name, String value) {
    boolean canChange = ((DocumentEditVAL)getOwnerDocument()).getContinuousValidityChecking();
    // The same guard as setTextContent: the change is refused only when canSetAttribute returns 6.
    if (canChange && canSetAttribute(name, value) == 6)
    throw new DOMException
        (DOMException.VALIDATION_ERR,
         "validity: can not set attribute value \"" + value + "\""
         + " on attribute \"" + name + "\""
         + " on node " + this);
    super.setAttribute(name, value);
  }

  /**
   * Adds the attribute node to the matching element of a copy of the 
   * document and validates that copy.
   * @param newAttr  The attribute <code>Node</code> to add to the attribute 
   *   list. 
   * @return The validation result of the copy.
   */
  public short canSetAttributeNode(Attr newAttr) {
      PSVIDocumentImplExt document = (PSVIDocumentImplExt) getOwnerDocument();
      PSVIDocumentImplExt documentCopy = document.cloneDocument();
      Element nodeInCopy = (Element) document.mapNodeToDocument(documentCopy,this);
      // A copy of the given Attr node, imported into the document copy, is attached to the element
      // in the copy, not to this element.
      nodeInCopy.setAttributeNode((Attr) documentCopy.importNode(newAttr, true));
      return documentCopy.validateDocument();
  }

  /**
   * Adds an attribute node. With continuous validity checking on, the 
   * change is rejected if it would make the document invalid.
   * @param newAttr  The <code>Attr</code> node to add to the attribute list.
   * @exception DOMException VALIDATION_ERR: Raised if the change would make 
   *   the document invalid.
   */
  public Attr setAttributeNode(Attr newAttr) {
    boolean canChange = ((DocumentEditVAL)getOwnerDocument()).getContinuousValidityChecking();
    // Rejection happens only on a result of 6, and only while continuous validity checking is on.
    if (canChange && canSetAttributeNode(newAttr) == 6)
    throw new DOMException
        (DOMException.VALIDATION_ERR,
         "validity: can not add attribute \"" + newAttr + "\"" 
         + " on node " + this);
    return super.setAttributeNode(newAttr);
  }

  /**
   * Sets the namespaced attribute on the matching element of a copy of the 
   * document and validates that copy.
   * @param namespaceURI The namespace URI of the attribute to create or 
   *   replace.
   * @param qualifiedName The qualified name of the attribute to create or 
   *   replace.
   * @param value The attribute value.
   * @return The validation result of the copy.
   */
  public short canSetAttributeNS(String namespaceURI, String qualifiedName, String value) {
      PSVIDocumentImplExt document = (PSVIDocumentImplExt) getOwnerDocument();
      PSVIDocumentImplExt documentCopy = document.cloneDocument();
      Element nodeInCopy = (Element) document.mapNodeToDocument(documentCopy,this);
      nodeInCopy.setAttributeNS(namespaceURI, qualifiedName, value);
      return documentCopy.validateDocument();
  }

  /**
   * Sets a namespaced attribute. With continuous validity checking on, the 
   * change is rejected if it would make the document invalid.
   * @param namespaceURI The namespace URI of the attribute to create or 
   *   replace.
   * @param qualifiedName The qualified name of the attribute to create or 
   *   replace.
   * @param value The value to set in string form.
   * @exception DOMException VALIDATION_ERR: Raised if the change would make 
   *   the document invalid.
   */
  public void setAttributeNS(String namespaceURI, String qualifiedName, String value) {
    boolean canChange = ((DocumentEditVAL)getOwnerDocument()).getContinuousValidityChecking();
    // Rejection happens only on a result of 6, and only while continuous validity checking is on.
    if (canChange && 
       canSetAttributeNS(namespaceURI, qualifiedName, value) == 6)
    throw new DOMException
        (DOMException.VALIDATION_ERR,
         "validity: can not set attribute value \"" + value + "\""
         + " on attribute \"" + namespaceURI + ":" + qualifiedName + "\""
         + " on node " + this);
    super.setAttributeNS(namespaceURI, qualifiedName, value);
  }

  /**
   * Removes the attribute from the matching element of a copy of the 
   * document and validates that copy.
   * @param name The name of the attribute to remove.
   * @return The validation result of the copy.
   */
  public short canRemoveAttribute(String name) {
      PSVIDocumentImplExt document = (PSVIDocumentImplExt) getOwnerDocument();
      PSVIDocumentImplExt documentCopy = document.cloneDocument();
      Element nodeInCopy = (Element) document.mapNodeToDocument(documentCopy,this);
      nodeInCopy.removeAttribute(name);
      return documentCopy.validateDocument();
  }

  /**
   * Removes an attribute by name. With continuous validity checking on, the 
   * change is rejected if it would make the document invalid.
   * @param name The name of the attribute to remove.
   * @exception DOMException VALIDATION_ERR: Raised if the change would make 
   *   the document invalid.
   */
  public void removeAttribute(String name) {
    boolean canChange = ((DocumentEditVAL)getOwnerDocument()).getContinuousValidityChecking();
    // Rejection happens only on a result of 6, and only while continuous validity checking is on.
    if (canChange && 
        canRemoveAttribute(name) == 6)
    throw new DOMException
        (DOMException.VALIDATION_ERR,
         "validity: can not remove attribute \"" + name + "\""
         + " on node " + this);
    super.removeAttribute(name);
  }

  /**
   * Removes the namespaced attribute from the matching element of a copy of 
   * the document and validates that copy.
   * @param namespaceURI The namespace URI of the attribute to remove.
   * @param localName The local name of the attribute to remove.
   * @return The validation result of the copy.
   */
  public short canRemoveAttributeNS(String namespaceURI, String localName) {
      PSVIDocumentImplExt document = (PSVIDocumentImplExt) getOwnerDocument();
      PSVIDocumentImplExt documentCopy = document.cloneDocument();
      Element nodeInCopy = (Element) document.mapNodeToDocument(documentCopy,this);
      nodeInCopy.removeAttributeNS(namespaceURI, localName);
      return documentCopy.validateDocument();
  }

  /**
   * Removes an attribute by local name and namespace URI. With continuous 
   * validity checking on, the change is rejected if it would make the 
   * document invalid.
   * @param namespaceURI The namespace URI of the attribute to remove.
   * @param localName The local name of the attribute to remove.
   * @exception DOMException VALIDATION_ERR: Raised if the change would make 
   *   the document invalid.
   */
  public void removeAttributeNS(String namespaceURI, String localName) {
    boolean canChange = ((DocumentEditVAL)getOwnerDocument()).getContinuousValidityChecking();
    // Rejection happens only on a result of 6, and only while continuous validity checking is on.
    if (canChange && canRemoveAttributeNS(namespaceURI,localName) == 6)
    throw new DOMException
        (DOMException.VALIDATION_ERR,
         "validity: can not remove attribute \"" 
         + namespaceURI + ":" + localName + "\""
         + " on node " + this);
    super.removeAttributeNS(namespaceURI, localName);
  }

  /**
   * Removes the attribute node from the matching element of a copy of the 
   * document and validates that copy.
   * @param oldAttr The attribute node being removed.
   * @return The validation result of the copy.
   */
  public short canRemoveAttributeNode(Node oldAttr) {
      PSVIDocumentImplExt document = (PSVIDocumentImplExt) getOwnerDocument();
      PSVIDocumentImplExt documentCopy = document.cloneDocument();
      Element nodeInCopy = (Element) document.mapNodeToDocument(documentCopy,this);
      // The cast to Attr fails with a ClassCastException if oldAttr is not an attribute node.
      Attr attr = (Attr)oldAttr;
      nodeInCopy.removeAttributeNode(attr.getLocalName() == null
          ? nodeInCopy.getAttributeNode(attr.getNodeName())
          : nodeInCopy.getAttributeNodeNS(attr.getNamespaceURI(), attr.getLocalName()));
      return documentCopy.validateDocument();
  }

  /**
   * Removes an attribute node. With continuous validity checking on, the 
   * change is rejected if it would make the document invalid.
   * @param oldAttr The attribute node being removed.
   * @return The removed node.
   * @exception DOMException VALIDATION_ERR: Raised if the change would make 
   *   the document invalid.
   */
  public Attr removeAttributeNode(Attr oldAttr) {
    boolean canChange = ((DocumentEditVAL)getOwnerDocument()).getContinuousValidityChecking();
    // Rejection happens only on a result of 6, and only while continuous validity checking is on.
    if (canChange && canRemoveAttributeNode(oldAttr) == 6)
    throw new DOMException
        (DOMException.VALIDATION_ERR,
         "validity: can not remove attribute \"" + oldAttr + "\""
         + " on node " + this);
    return super.removeAttributeNode(oldAttr);
  }

  /**
   * Always 0.
   * @param tagname an XML 1.0 conforming Name token
   */
  public short isElementDefined(String tagname) 
  {
      return 0;
  }

  /**
   * Always 0.
   * @param namespaceURI A Namespace URI value.
   * @param localName A local part of a QName value.
   */
  public short isElementDefinedNS(String namespaceURI, String localName) 
  {
      return 0;
  }

  /**
   * Obtain the default value of this element from the owner document.
   */
  public String getDefaultValue() 
  {
      return ((PSVIDocumentImplExt) getOwnerDocument()).getDefaultValueFor(this);
  }  

  /**
   * Obtain the enumerated values of this element from the owner document.
   */
  public DOMStringList getEnumeratedValues() 
  {
      return ((PSVIDocumentImplExt) getOwnerDocument()).getEnumeratedValuesFor(this);
  }

  /**
   * Report if the node can be inserted before the reference node, as 
   * decided by the owner document.
   * @param newChild The node to insert.
   * @param refChild The reference node.
   */
  public short canInsertBefore(Node newChild, Node refChild) 
  {
    return ((PSVIDocumentImplExt)getOwnerDocument()).validateInsertion(this,newChild,refChild);
  }

  /**
   * Lets the owner document check the insertion, then inserts 
   * <code>newChild</code> before <code>refChild</code>.
   * @param newChild The node to insert.
   * @param refChild The reference node, i.e., the node before which the new 
   *   node must be inserted.
   * @return The node being inserted.
   */
  public Node insertBefore(Node newChild, Node refChild) 
  {
      ((PSVIDocumentImplExt) getOwnerDocument()).checkInsertion(this,newChild,refChild);
      // The owner document's check runs before the DOM change, so a check that throws leaves the
      // children unchanged.
      return super.insertBefore(newChild,refChild);
  }

  /**
   * Report if the child can be removed, as decided by the owner document.
   * @param oldChild The node to remove.
   */
  public short canRemoveChild(Node oldChild) 
  {
      return ((PSVIDocumentImplExt)getOwnerDocument()).validateRemoval(this,oldChild);
  }

  /**
   * Lets the owner document check the removal, then removes 
   * <code>oldChild</code>.
   * @param oldChild The node being removed.
   * @return The node removed.
   */
  public Node removeChild(Node oldChild) 
  {
      ((PSVIDocumentImplExt) getOwnerDocument()).checkRemoval(this,oldChild);
      // The check runs before the child is removed, so a throwing check leaves the child list
      // unchanged.
      return super.removeChild(oldChild);
  }

  /**
   * Report if the child can be replaced, as decided by the owner document.
   * @param newChild The new node.
   * @param oldChild The node to replace.
   */
  public short canReplaceChild(Node newChild, Node oldChild)  
  {
      return ((PSVIDocumentImplExt)getOwnerDocument()).validateReplacement(this,newChild,oldChild);
  }

  /**
   * Lets the owner document check the replacement, then replaces 
   * <code>oldChild</code> with <code>newChild</code>.
   * @param newChild The new node to put in the child list.
   * @param oldChild The node being replaced in the list.
   * @return The node replaced.
   */
  public Node replaceChild(Node newChild, Node oldChild) 
  {
      ((PSVIDocumentImplExt) getOwnerDocument()).checkReplacement(this,newChild,oldChild);
      // The check runs before the replacement, so a throwing check leaves the child list
      // unchanged.
      return super.replaceChild(newChild,oldChild);
  }

  /**
   * Report if the node can be appended, as decided by the owner document.
   * @param newChild The node which will be appended.
   */
  public short canAppendChild(Node newChild) 
  {
      return ((PSVIDocumentImplExt) getOwnerDocument()).validateAppend(this,newChild);
  }

  /**
   * Lets the owner document check the append, then appends 
   * <code>newChild</code>.
   * @param newChild The node to add.
   * @return The node added.
   */
  public Node appendChild(Node newChild) 
  {
      ((PSVIDocumentImplExt) getOwnerDocument()).checkAppend(this,newChild);
      // The check runs before the append, so a throwing check leaves the child list unchanged.
      return super.appendChild(newChild);
  }

  /**
   * Obtain the validity of this node from the owner document.
   */  
  public short nodeValidity(short deepValidation)
  {
      return ((PSVIDocumentImplExt) getOwnerDocument()).validateNodeValidity(this,deepValidation);
  }
}
