/*
 * Text node that can test an edit against validation before applying it. Each can* data method
 * clones the owner document, locates the matching text node in the clone, applies the edit there
 * and returns the clone's validateDocument result, leaving the live node unchanged. The overriding
 * edit methods run that trial only while the document reports continuous validity checking, and
 * they refuse the edit when it yields 6. Child-related checks go straight to the owner document's
 * validate* and check* methods.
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

public class TextImplExt
extends TextImpl
implements CharacterDataEditVAL {

  public TextImplExt() {
  }

  public TextImplExt(CoreDocumentImpl coreDocumentImpl, String data) {
    super(coreDocumentImpl, data);
  }

  /**
   * Scans from the end and returns 6 at the first character that is not a space, newline, carriage
   * return, tab or form feed. Data with no such character, including the empty string, returns 5.
   */
  public short isWhitespaceOnly() {
    String data = getData();
    for (int i=data.length()-1; i>=0; i--) {
      char ch = data.charAt(i);
      if (ch != ' '  // space
        &&  ch != '\n'  // new line
        &&  ch != '\r'  // carriage return
        &&  ch != '\t'  // tab
        &&  ch != '\f') {  // form feed
        return 6;  // false
      }
    }

    return 5;  // true
  }


  /**
   * The owner document must be a PSVIDocumentImplExt, or the cast throws ClassCastException. Any
   * exception the trial edit raises on the cloned node propagates to the caller.
   */
  public short canSetData(String data) {
    PSVIDocumentImplExt d = (PSVIDocumentImplExt)getOwnerDocument();
    PSVIDocumentImplExt copy = d.cloneDocument();
    Text n = (Text)d.mapNodeToDocument(copy, this);
    n.setData(data);
    return copy.validateDocument();
  }


  public void setData(String data) {
    DocumentEditVAL d = (DocumentEditVAL)getOwnerDocument();
    if (d.getContinuousValidityChecking()) {
      // Only a result of 6 blocks the change; any other value lets it through. The check runs
      // before super.setData, so a rejected edit leaves the node unchanged.
      if (canSetData(data) == 6) {
        throw new DOMException(DOMException.VALIDATION_ERR, "validity: can not set data \""+data+"\" on text node "+this);
      }
    }
    super.setData(data);
  }


  public short canAppendData(String data) {
    PSVIDocumentImplExt d = (PSVIDocumentImplExt)getOwnerDocument();
    PSVIDocumentImplExt copy = d.cloneDocument();
    Text n = (Text)d.mapNodeToDocument(copy, this);
    n.appendData(data);
    return copy.validateDocument();
  }


  public void appendData(String data) {
    DocumentEditVAL d = (DocumentEditVAL)getOwnerDocument();
    if (d.getContinuousValidityChecking()) {
      if (canAppendData(data) == 6) {
        throw new DOMException(DOMException.VALIDATION_ERR, "validity: can not append data \""+data+"\" after text node "+this);
      }
    }
    super.appendData(data);
  }


  /**
   * Same clone-and-validate trial as canSetData. Any DOMException from the trial edit, such as one
   * for a bad offset or count, surfaces from this check before the live data changes.
   */
  public short canReplaceData(int offset, int count, String data) throws DOMException {
    PSVIDocumentImplExt d = (PSVIDocumentImplExt)getOwnerDocument();
    PSVIDocumentImplExt copy = d.cloneDocument();
    Text n = (Text)d.mapNodeToDocument(copy, this);
    n.replaceData(offset, count, data);
    return copy.validateDocument();
  }


  public void replaceData(int offset, int count, String data) {
    DocumentEditVAL d = (DocumentEditVAL)getOwnerDocument();
    if (d.getContinuousValidityChecking()) {
      if (canReplaceData(offset, count, data) == 6) {
        throw new DOMException(DOMException.VALIDATION_ERR, "validity: can not replace data \""+data+"\" in text node "+this);
      }
    }
    super.replaceData(offset, count, data);
  }


  public short canInsertData(int offset, String data) throws DOMException {
    PSVIDocumentImplExt d = (PSVIDocumentImplExt)getOwnerDocument();
    PSVIDocumentImplExt copy = d.cloneDocument();
    Text n = (Text)d.mapNodeToDocument(copy, this);
    n.insertData(offset, data);
    return copy.validateDocument();
  }


  public void insertData(int offset, String data) {
    DocumentEditVAL d = (DocumentEditVAL)getOwnerDocument();
    if (d.getContinuousValidityChecking()) {
      if (canInsertData(offset, data) == 6) {
        throw new DOMException(DOMException.VALIDATION_ERR, "validity: can not insert data \""+data+"\" into text node "+this);
      }
    }
    super.insertData(offset, data);
  }


  public short canDeleteData(int offset, int count) throws DOMException {
    PSVIDocumentImplExt d = (PSVIDocumentImplExt)getOwnerDocument();
    PSVIDocumentImplExt copy = d.cloneDocument();
    Text n = (Text)d.mapNodeToDocument(copy, this);
    n.deleteData(offset, count);
    return copy.validateDocument();
  }


  public void deleteData(int offset, int count) {
    DocumentEditVAL d = (DocumentEditVAL)getOwnerDocument();
    if (d.getContinuousValidityChecking()) {
      if (canDeleteData(offset, count) == 6) {
        throw new DOMException(DOMException.VALIDATION_ERR, "validity: can not delete data from text node "+this);
      }
    }
    super.deleteData(offset, count);
  }


  /**
   * Text content offers no default value and no enumerated values, so both queries return null.
   */
  public String getDefaultValue() {
    return null;
  }


  public DOMStringList getEnumeratedValues() {
    return null;
  }


  /**
   * Child checks ask the owner document directly instead of cloning, passing this node as the
   * parent.
   */
  public short canInsertBefore(Node newChild, Node refChild) {
    PSVIDocumentImplExt d = (PSVIDocumentImplExt)getOwnerDocument();
    return d.validateInsertion(this, newChild, refChild);
  }


  /**
   * checkInsertion runs before the superclass insertion, so an exception from it stops the change.
   * This method itself does not consult getContinuousValidityChecking, unlike the data edits.
   */
  public Node insertBefore(Node newChild, Node refChild) {
    PSVIDocumentImplExt d = (PSVIDocumentImplExt)getOwnerDocument();
    d.checkInsertion(this, newChild, refChild);
    return super.insertBefore(newChild, refChild);
  }


  public short canRemoveChild(Node oldChild) {
    PSVIDocumentImplExt d = (PSVIDocumentImplExt)getOwnerDocument();
    return d.validateRemoval(this, oldChild);
  }


  public Node removeChild(Node oldChild) {
    PSVIDocumentImplExt d = (PSVIDocumentImplExt)getOwnerDocument();
    d.checkRemoval(this, oldChild);
    return super.removeChild(oldChild);
  }


  public short canReplaceChild(Node newChild, Node oldChild) {
    PSVIDocumentImplExt d = (PSVIDocumentImplExt)getOwnerDocument();
    return d.validateReplacement(this, newChild, oldChild);
  }


  public Node replaceChild(Node newChild, Node oldChild) {
    PSVIDocumentImplExt d = (PSVIDocumentImplExt)getOwnerDocument();
    d.checkReplacement(this, newChild, oldChild);
    return super.replaceChild(newChild, oldChild);
  }


  public short canAppendChild(Node newChild) {
    PSVIDocumentImplExt d = (PSVIDocumentImplExt)getOwnerDocument();
    return d.validateAppend(this, newChild);
  }


  public Node appendChild(Node newChild) {
    PSVIDocumentImplExt d = (PSVIDocumentImplExt)getOwnerDocument();
    d.checkAppend(this, newChild);
    return super.appendChild(newChild);
  }


  /**
   * Unlike the data checks, node validity is computed by the owner document directly, without
   * cloning.
   */
  public short nodeValidity(short type) {
    PSVIDocumentImplExt d = (PSVIDocumentImplExt)getOwnerDocument();
    return d.validateNodeValidity(this, type);
  }
}
