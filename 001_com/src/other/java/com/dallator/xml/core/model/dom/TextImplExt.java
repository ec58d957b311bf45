/*
 * Text node whose edits can be checked for validity before they happen. Each can-method builds a
 * validation clone of the owner document, finds this node's counterpart in it, applies the same
 * edit there and returns the clone's validation result, leaving this node unchanged. When
 * continuous validity checking is on, each data-edit method first runs the matching can-method and
 * throws a validation DOMException if the result is 6. Child operations instead hand the check to
 * the owner document. The owner document must be a PSVIDocumentImplExt.
 */
package com.dallator.xml.core.model.dom;

import com.dallator.apache.xerces.dom.CoreDocumentImpl;
import com.dallator.apache.xerces.dom.TextImpl;

import org.w3c.dom.DOMException;
import org.w3c.dom.DOMStringList;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.validation.CharacterDataEditVAL;
import org.w3c.dom.validation.DocumentEditVAL;

public class TextImplExt extends TextImpl implements CharacterDataEditVAL {
  public TextImplExt() {}

  public TextImplExt(CoreDocumentImpl ownerDocument, String data) {
    super(ownerDocument, data);
  }

  /**
   * Returns 5 if the data consists of whitespace only, otherwise 6.
   */
  public short isWhitespaceOnly() {
    // An empty string skips the loop and gives 5. Scanning runs from the end: for the data "a"
    // followed by a space, the space passes and 'a' returns 6.
    String data = getData();
    for (int i = data.length() - 1; i >= 0; --i) {
      char ch = data.charAt(i);
      // Indicates that there is a non-whitespace character. No need to carry on scanning the remaining list
      if (ch != 0x20 && ch != 0x0A && ch != 0x0D && ch != 0x09 && ch != 0x0C) {
        return 6;
      }
    }
    return 5;
  }

  /**
   * Applies the change to a validation copy of the owner document and validates that copy.
   */
  public short canSetData(String data) {
    // Both casts require a PSVIDocumentImplExt owner. The edit is applied to the clone's
    // counterpart of this node, not to this node.
    PSVIDocumentImplExt owner = (PSVIDocumentImplExt) getOwnerDocument();
    PSVIDocumentImplExt clone = owner.createValidationClone();
    ((Text) owner.findCorresponding(clone, this)).setData(data);

    return clone.validateDocument();
  }

  public void setData(String data) {
    // The && short-circuits, so no clone is built when checking is off. When the check passes, the
    // real edit follows, so the edit runs twice: once on the clone and once here.
    if (((DocumentEditVAL) getOwnerDocument()).getContinuousValidityChecking() && canSetData(data) == 6) {
      throw new DOMException(DOMException.VALIDATION_ERR, "validity: can not set data \"" + data + "\" on text node " + this);
    }

    super.setData(data);
  }

  public short canAppendData(String data) {
    PSVIDocumentImplExt owner = (PSVIDocumentImplExt) getOwnerDocument();
    PSVIDocumentImplExt clone = owner.createValidationClone();
    ((Text) owner.findCorresponding(clone, this)).appendData(data);

    return clone.validateDocument();
  }

  public void appendData(String data) {
    if (((DocumentEditVAL) getOwnerDocument()).getContinuousValidityChecking() && canAppendData(data) == 6) {
      throw new DOMException(DOMException.VALIDATION_ERR, "validity: can not append data \"" + data + "\" after text node " + this);
    }

    super.appendData(data);
  }

  /**
   * Offset and count are passed unchanged to the counterpart, so if the clone's replaceData
   * throws, the exception leaves this method before the real node is touched.
   */
  public short canReplaceData(int offset, int count, String data) throws DOMException {
    PSVIDocumentImplExt owner = (PSVIDocumentImplExt) getOwnerDocument();
    PSVIDocumentImplExt clone = owner.createValidationClone();
    ((Text) owner.findCorresponding(clone, this)).replaceData(offset, count, data);

    return clone.validateDocument();
  }

  public void replaceData(int offset, int count, String data) {
    if (((DocumentEditVAL) getOwnerDocument()).getContinuousValidityChecking() && canReplaceData(offset, count, data) == 6) {
      throw new DOMException(DOMException.VALIDATION_ERR, "validity: can not replace data \"" + data + "\" in text node " + this);
    }

    super.replaceData(offset, count, data);
  }

  public short canInsertData(int offset, String data) throws DOMException {
    PSVIDocumentImplExt owner = (PSVIDocumentImplExt) getOwnerDocument();
    PSVIDocumentImplExt clone = owner.createValidationClone();
    ((Text) owner.findCorresponding(clone, this)).insertData(offset, data);

    return clone.validateDocument();
  }

  public void insertData(int offset, String data) {
    if (((DocumentEditVAL) getOwnerDocument()).getContinuousValidityChecking() && canInsertData(offset, data) == 6) {
      throw new DOMException(DOMException.VALIDATION_ERR, "validity: can not insert data \"" + data + "\" into text node " + this);
    }

    super.insertData(offset, data);
  }

  public short canDeleteData(int offset, int count) throws DOMException {
    PSVIDocumentImplExt owner = (PSVIDocumentImplExt) getOwnerDocument();
    PSVIDocumentImplExt clone = owner.createValidationClone();
    ((Text) owner.findCorresponding(clone, this)).deleteData(offset, count);

    return clone.validateDocument();
  }

  public void deleteData(int offset, int count) {
    if (((DocumentEditVAL) getOwnerDocument()).getContinuousValidityChecking() && canDeleteData(offset, count) == 6) {
      throw new DOMException(DOMException.VALIDATION_ERR, "validity: can not delete data from text node " + this);
    }

    super.deleteData(offset, count);
  }

  /**
   * Always null: no default value is offered for text data.
   */
  public String getDefaultValue() {
    return null;
  }

  public DOMStringList getEnumeratedValues() {
    return null;
  }

  /**
   * Only reports the owner's verdict; nothing in the tree changes.
   */
  public short canInsertBefore(Node newChild, Node refChild) {
    return ((PSVIDocumentImplExt) getOwnerDocument()).validateInsertBefore(this, newChild, refChild);
  }

  public Node insertBefore(Node newChild, Node refChild) {
    ((PSVIDocumentImplExt) getOwnerDocument()).checkInsertBefore(this, newChild, refChild);
    // The owner's check runs first, so the insertion is reached only after that check returns
    // normally.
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
   * Delegates to the owner, passing this node and the requested node type.
   */
  public short nodeValidity(short nodeType) {
    return ((PSVIDocumentImplExt) getOwnerDocument()).validateNode(this, nodeType);
  }
}
