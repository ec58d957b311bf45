package com.dallator.w3c.dom.validation;

import org.w3c.dom.Attr;
import org.w3c.dom.NameList;
import org.w3c.dom.Node;

/**
 * Validation queries of an element (DOM Level 3 Validation): the names its schema allows around it
 * and whether an attribute or text edit keeps it valid. getContentType returns 1 empty, 3 mixed,
 * 4 element-only, 5 simple content.
 */
public interface ElementEditVAL extends NodeEditVAL {

  public NameList getAllowedChildren();

  public NameList getAllowedFirstChildren();

  public NameList getAllowedParents();

  public NameList getAllowedNextSiblings();

  public NameList getAllowedPreviousSiblings();

  public NameList getAllowedAttributes();

  public NameList getRequiredAttributes();

  public short getContentType();

  public short canSetTextContent(String possibleTextContent);

  public short canSetAttribute(String attrname, String attrval);

  public short canSetAttributeNode(Attr attrNode);

  public short canSetAttributeNS(String namespaceURI, String qualifiedName, String value);

  public short canRemoveAttribute(String attrname);

  public short canRemoveAttributeNS(String namespaceURI, String localName);

  public short canRemoveAttributeNode(Node attrNode);

  public short isElementDefined(String name);

  public short isElementDefinedNS(String name, String namespaceURI);
}
