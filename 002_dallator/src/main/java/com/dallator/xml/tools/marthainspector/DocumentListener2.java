/*
 * Callback interface through which listeners receive each document event object.
 */
package com.dallator.xml.tools.marthainspector;

public interface DocumentListener2 {

  public void onDocumentEvent(DocumentEvent2 event);

}
