package com.dallator.w3c.dom.validation;

import org.w3c.dom.DOMStringList;
import org.w3c.dom.Node;

/**
 * Validation queries common to every editable node (DOM Level 3 Validation). Each check returns a
 * short result code (6 meaning invalid, see the callers) and never changes the node.
 */
public interface NodeEditVAL {

  public String getDefaultValue();

  public DOMStringList getEnumeratedValues();

  public short canInsertBefore(Node newChild, Node refChild);

  public short canRemoveChild(Node oldChild);

  public short canReplaceChild(Node newChild, Node oldChild);

  public short canAppendChild(Node newChild);

  public short nodeValidity(short valType);
}
